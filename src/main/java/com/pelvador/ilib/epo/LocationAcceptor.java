/*
 * Decides whether LocationTracker keeps a new fix, given the previously accepted one.
 */
package com.pelvador.ilib.epo;

import android.location.Location;

public interface LocationAcceptor
{
    boolean accept(Location location, Location last);
}
