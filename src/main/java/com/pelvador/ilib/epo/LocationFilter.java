package com.pelvador.ilib.epo;

import android.location.Location;
import android.location.LocationManager;

/**
 * Filters locations based on a set of criteria. See {@link #accept(android.location.Location, android.location.Location)} for details.
 */
public class LocationFilter implements LocationAcceptor {
    public final static int OK = 0;
    public final static int INVALID_PROVIDER = 1;
    public final static int NO_ACCURACY = 2;
    public final static int NO_ALTITUDE = 3;

    public final static int NO_SPEED = 4;
    public final static int MIN_SPEED = 5;
    public final static int MAX_SPEED = 6;

    public final static int NO_TIME_DELTA = 7;
    public final static int TOO_SOON = 8;

    public final static int NO_DISTANCE_DELTA = 9;
    public final static int TOO_CLOSE = 10;

    private static final int REQUIRES_ACCURACY = 0x1;
    private static final int REQUIRES_ALTITUDE = 0x2;
    private static final int CHECKS_MIN_DISTANCE = 0x4;
    private static final int CHECKS_MIN_TIME = 0x8;
    private static final int CHECKS_MIN_SPEED = 0x10;
    private static final int CHECKS_MAX_SPEED = 0x20;


    private float maxSpeed;
    private float minSpeed;
    private long minTime;
    private int minDistance;
    private int minAccuracy;
    private int status;
    private int flags;

    /**
     * Checks if a given location is acceptable compared to the last location sampled so far.
     *
     * @param last The last reported location to use as a reference point.
     * @return true if the location should be reported; false, otherwise.
     */
    @Override
    public boolean accept(Location location, Location last) {
        if(!check(location)) {
            return false;
        }

        if(last == null) {
            return true;
        }

        long timeDelta = location.getTime() - last.getTime();
        // Equal or older timestamps are rejected, which also drops a repeated delivery of the same
        // fix.
        if(!(timeDelta > 0)) {
            status = NO_TIME_DELTA;
            return false;
        }

        if(checksMinTime() && timeDelta < getMinTime()) {
            status = TOO_SOON;
            return false;
        }

        // Distance is truncated to whole metres, so moves under one metre count as zero and are
        // rejected even without a minimum distance.
        long distanceDelta = (long) location.distanceTo(last);
        if(distanceDelta == 0) {
            status = NO_DISTANCE_DELTA;
            return false;
        }

        if(checksMinDistance()) {
            if(distanceDelta < getMinDistance()) {
                status = TOO_CLOSE;
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the minimum accuracy (in metres) of this filter.
     *
     * @return the minimum accuracy (in metres).
     */
    public final int getMinAccuracy() {
        return minAccuracy;
    }

    public int getStatus() {
        return status;
    }

    public final float getMaxSpeed() {
        return maxSpeed;
    }

    public final int getMinDistance() {
        return minDistance;
    }

    public final float getMinSpeed() {
        return minSpeed;
    }

    public final long getMinTime() {
        return minTime;
    }

    public final boolean requiresAccuracy() {
        return hasFlag(REQUIRES_ACCURACY);
    }

    public final boolean requiresAltitude() {
        return hasFlag(REQUIRES_ALTITUDE);
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Validates a single location against provider, accuracy, altitude and speed rules; status is
     * -1 until a result is reached and afterwards holds the reason code.
     */
    public boolean check(Location location) {
        status = -1;

        // Only GPS fixes pass; network or fused locations are always rejected.
        if(!LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            status = INVALID_PROVIDER;
            return false;
        }

        if(requiresAccuracy()) {
            if(!location.hasAccuracy()) {
                status = NO_ACCURACY;
                return false;
            }

            int accuracy = (int) location.getAccuracy();
            // Accuracy is truncated before comparison, so with a limit of 10 m a reported 10.9 m
            // still passes.
            if(accuracy - getMinAccuracy() > 0) {
                status = NO_ACCURACY;
                return false;
            }
        }

        if(requiresAltitude() && !location.hasAltitude()) {
            status = NO_ALTITUDE;
            return false;
        }

        // Without any speed bound, a location without speed is accepted.
        if(!checksMinSpeed() && !checksMaxSpeed()) {
            status = OK;
            return true;
        }

        if(!location.hasSpeed()) {
            status = NO_SPEED;
            return false;
        }

        float speed = location.getSpeed();
        if(checksMinSpeed()) {
            if(speed < getMinSpeed()) {
                status = MIN_SPEED;
                return false;
            }
        }
        if(checksMaxSpeed()) {
            if(speed > getMaxSpeed()) {
                status = MAX_SPEED;
                return false;
            }
        }
        status = OK;
        return true;
    }

    public final boolean checksMaxSpeed() {
        return hasFlag(CHECKS_MAX_SPEED);
    }

    public final boolean checksMinDistance() {
        return hasFlag(CHECKS_MIN_DISTANCE);
    }

    public final boolean checksMinSpeed() {
        return hasFlag(CHECKS_MIN_SPEED);
    }

    public final boolean checksMinTime() {
        return hasFlag(CHECKS_MIN_TIME);
    }

    /**
     * Sets the minimum accuracy (in metres) of the filter.
     * Values of 0 or less are ignored.
     */
    public final void setMinAccuracy(int metres) {
        if(metres > 0) {
            flags |= REQUIRES_ACCURACY;
            minAccuracy = metres;
        }
    }

    /**
     * Sets the minimum distance difference between two sampled locations before the new location is reported.
     * Values of 0 or less are ignored.
     */
    public final void setMinDistance(int metres) {
        if(metres > 0) {
            flags |= CHECKS_MIN_DISTANCE;
            minDistance = metres;
        }
    }

    /**
     * Sets the minimum time difference (in milliseconds) between two sampled locations before the new location is reported.
     * Values of 0 or less are ignored.
     */
    public final void setMinTime(long millis) {
        if(millis > 0L) {
            flags |= CHECKS_MIN_TIME;
            minTime = millis;
        }
    }

    /**
     * Sets the desired speed range (in metres/sec). Negative values are treated as 0 and the bounds are swapped
     * if the maximum is smaller than the minimum. A bound of 0 is not applied.
     *
     * @param minimum The minimum speed (in metres/sec) below which no location will be reported.
     * @param maximum The maximum speed (in metres/sec) above which no location will be reported.
     */
    public final void setSpeedRange(float minimum, float maximum) {
        // Example: (5, 2) becomes min 2, max 5; (-1, 3) becomes min 0 with only the maximum
        // applied. Flags are never cleared, so a later call with zero keeps an earlier bound.
        if(minimum < 0.0f) {
            minimum = 0.0f;
        }
        if(maximum < 0.0f) {
            maximum = 0.0f;
        }
        if(maximum < minimum) {
            float tmp = minimum;
            minimum = maximum;
            maximum = tmp;
        }

        if(minimum > 0.0f) {
            flags |= CHECKS_MIN_SPEED;
            minSpeed = minimum;
        }
        if(maximum > 0.0f) {
            flags |= CHECKS_MAX_SPEED;
            maxSpeed = maximum;
        }
    }
}
