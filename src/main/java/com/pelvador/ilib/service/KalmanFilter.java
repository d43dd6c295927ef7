/*
 * Smooths latitude/longitude fixes with the same scalar-variance Kalman step as
 * AdaptiveKalmanFilter. Here the process noise comes from the caller and the accuracy is used
 * directly as the measurement spread.
 */
package com.pelvador.ilib.service;

class KalmanFilter {
    private static final Boolean DEBUG = false;
    private final float baseVariance = 1.0f;
    private long lastTime;
    private double latitude;
    private double longitude;
    private float processNoise;
    private float variance;

    public KalmanFilter(float processNoise) {
        this.processNoise = processNoise;
        // A variance of -1 marks the filter as empty until the first update.
        this.variance = -1.0f;
    }

    public void update(double lat, double lon, float accuracy, long timeMs) {
        // Accuracy is used as r directly, with a floor of 1, so 0.4 becomes 1 and 5 stays 5 with a
        // measurement variance of 25.
        float r = accuracy;
        if (r < 1.0f) {
            r = 1.0f;
        }
        float currentVariance = this.variance;
        if (currentVariance < 0.0f) {
            this.lastTime = timeMs;
            this.latitude = lat;
            this.longitude = lon;
            this.variance = r * r;
        } else {
            long dt = timeMs - this.lastTime;
            // Zero or negative elapsed time adds no uncertainty and keeps lastTime, but the fix is
            // still blended in.
            if (dt > 0) {
                // variance grows with the elapsed time in milliseconds
                float noise = this.processNoise;
                this.variance = currentVariance + dt * noise * noise / 1000.0f;
                this.lastTime = timeMs;
            }
            float prior = this.variance;
            // With prior 25 and r = 5 the gain is 0.5, so the estimate lands halfway and the
            // variance halves to 12.5.
            float kalmanGain = prior / ((r * r) + prior);
            double prevLat = this.latitude;
            double gain = kalmanGain;
            this.latitude = prevLat + ((lat - prevLat) * gain);
            double prevLon = this.longitude;
            this.longitude = prevLon + (gain * (lon - prevLon));
            this.variance = (1.0f - kalmanGain) * prior;
        }
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }
}
