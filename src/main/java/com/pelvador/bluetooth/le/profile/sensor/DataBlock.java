package com.pelvador.bluetooth.le.profile.sensor;

import com.pelvador.bluetooth.le.profile.cycling.CyclingData;

/**
 * The owning service manager as seen by the Q60 measure parser: it keeps the last measure and posts
 * live data to the listener.
 */
public interface DataBlock {
    void postEvent(int what, Object obj);

    void setLastMeasure(CyclingData measure);
}
