/*
 * Smooths a stream of latitude/longitude fixes with a Kalman filter that uses one scalar variance
 * for both coordinates, and picks its process noise once from the speed given to the constructor.
 * update adopts the first fix as it is. On each later call it grows the variance with the elapsed
 * time and blends the new fix in by the Kalman gain. saveState and restoreState keep a single
 * snapshot of time, position and variance. getSpeedFactor and getGateDistance map the noise tier
 * to fixed constants.
 */
package com.pelvador.ilib.service;

import app.log.Logger;

class AdaptiveKalmanFilter {
    private static final Boolean DEBUG = false;
    private final float baseVariance = 1.0f;
    private long lastTime;
    private double latitude;
    private double longitude;
    private float processNoise;
    private long savedTime;
    private double savedLatitude;
    private double savedLongitude;
    private float savedVariance;
    private float variance;

    /**
     * Picks the noise tier from speed in metres per second: below 2.223 gives 1.5, below 4.167
     * gives 4, below 13.889 gives 10, otherwise 15, so 3.0 gives 4. A variance of -1 means no fix
     * yet.
     */
    public AdaptiveKalmanFilter(double speedMps) {
        float initParam;
        if (speedMps < 2.223d) {
            initParam = 1.5f;
        } else if (speedMps < 4.167d) {
            initParam = 4.0f;
        } else if (speedMps < 13.889d) {
            initParam = 10.0f;
        } else {
            initParam = 15.0f;
        }
        this.processNoise = initParam;
        if (DEBUG.booleanValue()) {
            Logger.log("KalmanDisAlt", "KalmanDisAlt() - speed: " + speedMps + "(m/s), init param: " + initParam);
        }
        this.variance = -1.0f;
    }

    /**
     * A second call overwrites the snapshot, and processNoise is not part of it.
     */
    public void saveState() {
        this.savedTime = this.lastTime;
        this.savedLatitude = this.latitude;
        this.savedLongitude = this.longitude;
        this.savedVariance = this.variance;
    }

    /**
     * Copies time, position and variance but keeps this filter's own noise tier; hasSameNoise
     * tells whether the two tiers match.
     */
    public void copyFrom(AdaptiveKalmanFilter other) {
        this.lastTime = other.getTime();
        this.latitude = other.getLatitude();
        this.longitude = other.getLongitude();
        this.variance = other.getVariance();
    }

    public void update(double lat, double lon, float accuracy, long timeMs) {
        float accVal = accuracy < 0.0f ? -accuracy : accuracy;
        // The measurement spread is the absolute accuracy times 125 plus 1, so an accuracy of 0.02
        // gives r = 3.5 and a measurement variance of 12.25.
        float r = ((float) ((accVal * 100.0f) * 1.25d)) + 1.0f;
        if (r < 1.0f) {
            r = 1.0f;
        }
        float currentVariance = this.variance;
        // With no fix yet, the fix is taken as it is and its variance is r squared.
        if (currentVariance < 0.0f) {
            this.lastTime = timeMs;
            this.latitude = lat;
            this.longitude = lon;
            this.variance = r * r;
        } else {
            long dt = timeMs - this.lastTime;
            // A fix with the same or an earlier time adds no uncertainty and leaves lastTime
            // alone, but it is still blended in.
            if (dt > 0) {
                // variance grows with the elapsed time in milliseconds
                float noise = this.processNoise;
                // For example, 2000 ms at noise 4 adds 2000 * 16 / 1000 = 32.
                this.variance = currentVariance + ((dt * noise) * noise) / 1000.0f;
                this.lastTime = timeMs;
            }
            float prior = this.variance;
            // With prior 32 and r squared 12.25 the gain is about 0.72. The estimate moves 72% of
            // the way to the fix and the variance falls to about 8.9.
            float kalmanGain = prior / (prior + (r * r));
            double prevLat = this.latitude;
            double gain = kalmanGain;
            this.latitude = prevLat + (lat - prevLat) * gain;
            double prevLon = this.longitude;
            this.longitude = prevLon + (gain * (lon - prevLon));
            this.variance = (1.0f - kalmanGain) * prior;
        }
    }

    public void restoreState() {
        this.lastTime = this.savedTime;
        this.latitude = this.savedLatitude;
        this.longitude = this.savedLongitude;
        this.variance = this.savedVariance;
    }

    public long getTime() {
        return this.lastTime;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getSpeedFactor() {
        float noise = this.processNoise;
        // Noise is compared exactly against the constructor's literals, so the 15 tier falls
        // through to the last value: 0.35 here and a gate distance of 0 below.
        return noise == 1.5f ? 0.6d : noise == 4.0f ? 0.5d : noise == 10.0f ? 0.4d : 0.35d;
    }

    public float getProcessNoise() {
        return this.processNoise;
    }

    public double getGateDistance() {
        float noise = this.processNoise;
        return noise == 1.5f ? 5.0d : noise == 4.0f ? 3.0d : noise == 10.0f ? 0.5d : 0.0d;
    }

    public float getVariance() {
        return this.variance;
    }

    public boolean hasSameNoise(AdaptiveKalmanFilter other) {
        return this.processNoise == other.getProcessNoise();
    }
}
