package com.pelvador.bluetooth.le.profile.sensor;

import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.bluetooth.le.profile.cycling.CyclingData;

/**
 * Live measure of a Q60 watch. After the CyclingData header it holds: steps u32, calories u16
 * (kcal, as in the watch's goals part; kept in the app's unit, 1/1000 kcal, as DailyRecord),
 * status u16 (device mode in the high byte, state bits in the low byte), UV index u8 (tenths),
 * sensor state u8, rate u8, SOS flags u8 and percent u8.
 */
public class Q60Measure extends CyclingData {
    static final int STATUS_COMPLETE = 0x01, STATUS_CALL_REJECTED = 0x02, STATUS_RECOVERY = 0x04,
            STATUS_USER_PROFILE = 0x08, STATUS_UV_ALARM = 0x10;

    private long steps;
    private int calories;
    private int status;
    private int uvIndex;
    private int sensorState;
    private int rate;
    private int sosFlags;
    private int percent;

    private int stepsDelta;
    private int caloriesDelta;

    /**
     * Parses a measure of the given class; deltas are taken against a previous Q60 measure only.
     * @return the measure, or null when the bytes are too short
     */
    public static CyclingData parse(Class<? extends Q60Measure> type, byte[] data, int location, long time, CyclingData prev) {
        Q60Measure obj = type == Q6xHRMeasure.class ? new Q6xHRMeasure() : new Q60Measure();
        try {
            obj.parse(data);
        } catch (Exception e) {
            return null;
        }
        obj.timestamp = time;
        obj.setSensorLocation(location);
        if (prev instanceof Q60Measure) {
            Q60Measure p = (Q60Measure) prev;
            obj.stepsDelta = (int) Math.max(0, obj.steps - p.steps);
            obj.caloriesDelta = Math.max(0, obj.calories - p.calories);
        }
        return obj;
    }

    @Override
    public int parse(byte[] data) {
        int off = super.parse(data);
        steps = ByteUtils.readUnsignedInt(data, off);
        off += 4;
        calories = ByteUtils.readUnsignedShort(data, off) * 1000;
        off += 2;
        status = ByteUtils.readUnsignedShort(data, off);
        off += 2;
        uvIndex = ByteUtils.readUnsignedByte(data, off++);
        sensorState = ByteUtils.readUnsignedByte(data, off++);
        rate = ByteUtils.readUnsignedByte(data, off++);
        sosFlags = ByteUtils.readUnsignedByte(data, off++);
        percent = ByteUtils.readUnsignedByte(data, off++);
        return off;
    }

    /** Its steps and calories are the watch's running totals: it is the baseline of the next measure's deltas. */
    @Override
    public boolean isCumulative() {
        return true;
    }

    public long getSteps(boolean total) {
        return total ? steps : stepsDelta;
    }

    public long getCalories(boolean total) {
        return total ? calories : caloriesDelta;
    }

    /** Status word: device mode in the high byte, state bits in the low byte. */
    public int getFlags() {
        return status;
    }

    public int getStatus() {
        return status;
    }

    public int getValue() {
        return status;
    }

    public float getUvIndex() {
        return uvIndex / 10f;
    }

    public int getSensorState() {
        return sensorState;
    }

    public int getRate() {
        return rate;
    }

    public int getSosFlags() {
        return sosFlags;
    }

    public int getPercent() {
        return percent;
    }

    public boolean isComplete() {
        return (status & STATUS_COMPLETE) != 0;
    }

    public boolean isCallRejected() {
        return (status & STATUS_CALL_REJECTED) != 0;
    }

    public boolean needsRecovery() {
        return (status & STATUS_RECOVERY) != 0;
    }

    public boolean needsUserProfile() {
        return (status & STATUS_USER_PROFILE) != 0;
    }

    public boolean isUvAlarm() {
        return (status & STATUS_UV_ALARM) != 0;
    }

    /** A measure with totals (cumulative) carries valid day values. */
    public boolean isValid() {
        return isCumulative();
    }

    @Override
    public String toString() {
        return "{" + super.toString() + ", steps=" + steps + ", calories=" + calories + ", status=0x"
                + Integer.toHexString(status) + ", uv=" + uvIndex + "}";
    }
}
