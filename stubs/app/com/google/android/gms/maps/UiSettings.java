/* Stand-in for Google Maps (play-services-maps is not served): the map's control switches, kept. */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compass = true, myLocationButton = true, scroll = true, tilt = true, zoomControls = false, zoomGestures = true;

    public void setCompassEnabled(boolean b) { compass = b; }
    public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }
    public void setScrollGesturesEnabled(boolean b) { scroll = b; }
    public void setTiltGesturesEnabled(boolean b) { tilt = b; }
    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
    public void setZoomGesturesEnabled(boolean b) { zoomGestures = b; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
}
