/*
 * Mutable record of one fitness activity: its time span, type, steps, calories, distance and
 * heart-rate samples. Each setter except setHeartRates also ORs its own bit into flags, so flags
 * tells which fields were set explicitly rather than left at their Java defaults. HeartRateSample
 * is a plain holder for one BPM reading over a time span.
 */
package com.pelvador.ilib.googlefit;

import java.util.ArrayList;

public class ActivityRecord {

    private float calories;
    private double distance;
    /**
     * Bits are 1 type, 2 start time, 4 end time, 8 steps, 0x10 calories and 0x40 distance. For
     * example, setType then setSteps gives 1|8 = 9. Setters only add bits; only setFlags can clear
     * them.
     */
    private int flags;
    private ArrayList<HeartRateSample> heartRates;
    private int type;
    private long steps;
    private long startTime;
    private long endTime;

    public static class HeartRateSample {
        public float bpm;
        public long startTime;
        public long endTime;

        @Override
        public String toString() {
            return "HR info:\n" +
                "\tFrom:" + this.startTime + "\n" +
                "\tTo:" + this.endTime + "\n" +
                "\tBPM:" + this.bpm ;

        }
    }

    public ActivityRecord() {
        // Starts with no bits set and an empty heart-rate list, so getHeartRates() returns a list
        // until setHeartRates is given null.
        this.setFlags(0);
        this.heartRates = new ArrayList<>();
    }

    public float getCalories() {
        return this.calories;
    }

    public double getDistance() {
        return this.distance;
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * Returns the live list; adding samples to it changes this record and sets no flag bit.
     */
    public ArrayList<HeartRateSample> getHeartRates() {
        return this.heartRates;
    }

    public int getType() {
        return this.type;
    }

    public long getSteps() {
        return this.steps;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public void setCalories(final float value) {
        this.calories = value;
        this.setFlags(this.getFlags() | 0x10);
    }

    public void setDistance(final double value) {
        this.distance = value;
        this.setFlags(this.getFlags() | 0x40);
    }

    /**
     * Protected so subclasses can replace the whole bit set; the public setters use it only to OR
     * in their own bit.
     */
    protected void setFlags(final int value) {
        this.flags = value;
    }

    public void setHeartRates(ArrayList<HeartRateSample> list) {
        this.heartRates = list;
    }

    public void setType(final int value) {
        this.type = value;
        this.setFlags(this.getFlags() | 1);
    }

    public void setSteps(final long value) {
        this.steps = value;
        this.setFlags(this.getFlags() | (1 << 3));
    }

    public void setStartTime(final long value) {
        this.startTime = value;
        this.setFlags(this.getFlags() |(1 << 1));
    }

    public void setEndTime(final long value) {
        this.endTime = value;
        this.setFlags(this.getFlags() | (1 << 2));
    }

    private String description;

    @Override
    public String toString() {
        return
            "\n\tFrom:" + startTime + "\n" +
            "\tTo:" + endTime + "\n" +
            "\tType:" + type + "\n" +
            "\tSteps: " + steps + "\n" +
            "\tCalories: " + calories + "\n" +
            "\tDistance: " + distance + "\n" +
            "\tDescription: " + description;
    }
}
