package com.pelvador.ilib.storage;

/**
 * One day's body weight in grams; dayId is the day index of CommonUtils.getDayIndex.
 */
public class WeightRecord {
    private int dayId;
    private long weight;

    public WeightRecord(int dayId, long weight) {
        this.dayId = dayId;
        this.weight = weight;
    }

    public int getDayId() {
        return dayId;
    }

    public long getWeight() {
        return weight;
    }
}
