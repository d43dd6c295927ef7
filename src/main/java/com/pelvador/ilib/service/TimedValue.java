/*
 * Holds a start time, an end time and a mean speed value.
 */
package com.pelvador.ilib.service;

class TimedValue {
    long startTime;
    long endTime;
    double meanSpeed;
}
