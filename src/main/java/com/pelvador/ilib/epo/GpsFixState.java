/*
 * Tracks whether GPS has a usable fix from status events and location updates: onLocationChanged
 * marks a fix and stamps its time, and onGpsStatusChanged can later withdraw it when too few
 * satellites are used or updates stop.
 */
package com.pelvador.ilib.epo;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.SystemClock;

public class GpsFixState {
    private GpsStatus gpsStatus;
    private Location lastLocation;

    private boolean fixed;
    private long lastFixTime;
    private boolean gpsEnabled;

    public GpsStatus getGpsStatus() {
        return gpsStatus;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public boolean isFixed() {
        return fixed;
    }

    void setGpsEnabled(boolean enabled) {
        this.gpsEnabled = enabled;
    }

    /**
     * First-fix events set the flag and satellite-status events re-check it; other events only
     * store the status.
     */
    void onGpsStatusChanged(int event, GpsStatus status) {
        this.gpsStatus = status;

        switch(event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                fixed = true;
                return;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                break;
            default:
                return;
        }

        Iterable<GpsSatellite> satellites = status.getSatellites();
        int usedSatellites = 0;
        for(GpsSatellite satellite : satellites) {
            if(satellite.usedInFix()) {
                usedSatellites++;
            }
        }

        if(gpsEnabled) {
            // Checks apply only while gpsEnabled is set; fewer than 3 satellites in the fix clears
            // the flag at once.
            if(usedSatellites < 3) {
                fixed = false;
                return;
            }

            if(lastLocation != null && fixed) {
                long now = SystemClock.elapsedRealtime();
                // A fix survives only if the last location arrived within 4 seconds, e.g. one 5000
                // ms ago clears it.
                fixed = now - lastFixTime <= 4 * 1000;
            }
        }
    }

    void onLocationChanged(Location location) {
        this.lastLocation = location;
        if(lastLocation == null) {
            fixed = false;
        } else {
            fixed = true;
            // elapsedRealtime is monotonic, so the 4-second check is unaffected by wall-clock
            // changes.
            lastFixTime = SystemClock.elapsedRealtime();
        }
    }

    void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
