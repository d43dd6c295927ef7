/*
 * Mutable record of a time span with a count and stay and active flags.
 */
package com.pelvador.ilib.service;

class StayRecord {
    public long startTime = 0;
    public long endTime = 0;
    public int count = 0;
    public boolean isStay = false;
    public boolean isActive = false;
}
