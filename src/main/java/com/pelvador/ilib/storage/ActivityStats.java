/*
 * A plain mutable holder for one workout's summary figures: laps, speed, heart-rate bounds,
 * cadence, calories, steps, distance and duration, plus a workout id, heart-rate and history
 * counts, and paired time and distance count/interval/bound values. Each field is read and written
 * only through its own getter and setter, and no setter validates or relates its value to any
 * other field. Callers fill an instance field by field.
 */
package com.pelvador.ilib.storage;

public class ActivityStats {
    private int laps;
    /**
     * Speed, heart rates and cadence are shorts, so callers holding int values must cast, and Java
     * keeps only the low 16 bits; for example, (short)40000 stores -25536.
     */
    private short speed;
    private short minHeartRate;
    private short cadence;
    private short maxHeartRate;
    private int calories;
    private long steps;
    private long distance;
    private long duration;
    private long workoutId;
    private int maxHistDataCount;
    private int heartRateCount;
    /**
     * The time fields and the distance fields below form parallel triples of count, interval and
     * bound. This class never checks one against another, so keeping them consistent is the
     * caller's job.
     */
    private short histCountTime;
    private short intervalTime;
    private long rawBoundTime;
    private short histCountDist;
    private short intervalDist;
    private long rawBoundDist;

    /**
     * Zeroes eight of the eighteen fields explicitly. Java already initialises every field to
     * zero, so a new instance has all eighteen values at zero, including duration, workoutId and
     * the six history fields.
     */
    public ActivityStats() {
        this.setCalories(0);
        this.setMinHeartRate((short)0);
        this.setDistance(0L);
        this.setMaxHeartRate((short)0);
        this.setSpeed((short)0);
        this.setSteps(0L);
        this.setCadence((short)0);
        this.setLaps(0);
    }

    public int getLaps() {
        return this.laps;
    }

    public short getSpeed() {
        return this.speed;
    }

    public short getMinHeartRate() {
        return this.minHeartRate;
    }

    public short getCadence() {
        return this.cadence;
    }

    public short getMaxHeartRate() {
        return this.maxHeartRate;
    }

    public int getCalories() {
        return this.calories;
    }

    public long getSteps() {
        return this.steps;
    }

    public long getDistance() {
        return this.distance;
    }

    /**
     * Duration is the only value with protected accessors, so only this package and subclasses can
     * read or set it.
     */
    protected long getDuration() {
        return this.duration;
    }

    public void setLaps(int laps) {
        this.laps = laps;
    }

    public void setSpeed(short speed) {
        this.speed = speed;
    }

    public void setMinHeartRate(short minHeartRate) {
        this.minHeartRate = minHeartRate;
    }

    public void setCadence(short cadence) {
        this.cadence = cadence;
    }

    public void setMaxHeartRate(short maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    protected void setDuration(long duration) {
        this.duration = duration;
    }

    public long getWorkoutId() {
        return this.workoutId;
    }

    public void setWorkoutId(long workoutId) {
        this.workoutId = workoutId;
    }

    public int getMaxHistDataCount() {
        return this.maxHistDataCount;
    }

    public void setMaxHistDataCount(int maxHistDataCount) {
        this.maxHistDataCount = maxHistDataCount;
    }

    public int getHeartRateCount() {
        return this.heartRateCount;
    }

    public void setHeartRateCount(int heartRateCount) {
        this.heartRateCount = heartRateCount;
    }

    public short getHistCountTime() {
        return this.histCountTime;
    }

    public void setHistCountTime(short histCountTime) {
        this.histCountTime = histCountTime;
    }

    public short getIntervalTime() {
        return this.intervalTime;
    }

    public void setIntervalTime(short intervalTime) {
        this.intervalTime = intervalTime;
    }

    public long getRawBoundTime() {
        return this.rawBoundTime;
    }

    public void setRawBoundTime(long rawBoundTime) {
        this.rawBoundTime = rawBoundTime;
    }

    public short getHistCountDist() {
        return this.histCountDist;
    }

    public void setHistCountDist(short histCountDist) {
        this.histCountDist = histCountDist;
    }

    public short getIntervalDist() {
        return this.intervalDist;
    }

    public void setIntervalDist(short intervalDist) {
        this.intervalDist = intervalDist;
    }

    public long getRawBoundDist() {
        return this.rawBoundDist;
    }

    public void setRawBoundDist(long rawBoundDist) {
        this.rawBoundDist = rawBoundDist;
    }
}
