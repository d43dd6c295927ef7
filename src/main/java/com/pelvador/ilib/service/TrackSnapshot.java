/*
 * Extends SequenceCounter with kind, flags, bearing, speed, satellite and event counts, and an
 * index range.
 */
package com.pelvador.ilib.service;

class TrackSnapshot extends SequenceCounter {
    short kind;
    short flags;
    float bearing;
    float speed;
    int satelliteCount;
    int eventCount;
    int startIndex;
    int endIndex;
}
