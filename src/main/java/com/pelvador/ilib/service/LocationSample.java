/*
 * Extends TimedSample with one fix's coordinates, accuracy, sigma, bearing, speed and sample
 * count.
 */
package com.pelvador.ilib.service;

class LocationSample extends TimedSample {
    double accuracy;
    double latitude;
    double longitude;
    int sampleCount;
    float sigma;
    float bearing;
    double speed;
}
