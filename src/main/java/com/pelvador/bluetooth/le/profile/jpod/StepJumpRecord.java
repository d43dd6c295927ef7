/*
 * Decodes step and jump counters carried after a cycling-data record and turns consecutive records
 * into non-negative increments. create builds a record against the previous one, and parseRecord
 * runs parse, stamps the RTC time and computes deltas against that previous record.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import static com.pelvador.bluetooth.le.ByteUtils.readUnsignedInt;
import static com.pelvador.bluetooth.le.ByteUtils.readUnsignedShort;

import com.pelvador.bluetooth.le.profile.cycling.CyclingData;

public class StepJumpRecord extends CyclingData {
    private static final String TAG2 = StepJumpRecord.class.getSimpleName();
    private long steps;
    private int jumps;
    private int lastJumpAirTime = -1;

    private int stepsDelta;
    private int jumpsDelta;
    public static CyclingData create(byte[] data, int offset, long rtcTs, CyclingData prev) {
        // A previous record of another type is treated as absent, giving zero deltas; any
        // exception while parsing makes create return null.
        if (prev != null && !(prev instanceof StepJumpRecord))
            prev = null;
        try {
            StepJumpRecord obj = new StepJumpRecord();
            obj.parseRecord(data, offset, rtcTs, (StepJumpRecord) prev);
            return obj;
        }catch (Exception e){
            return null;
        }
    }

    @Override
    public boolean isCumulative() {
        return hasFlag(128);
    }

    @Override
    public int parse(byte[] data) {
        int read = super.parse(data), remains = data.length - read;
        int off = read;

        // The counters need the cumulative flag (128) and at least 6 bytes after the base fields;
        // otherwise they are cleared.
        if (remains < 4 + 2 || !isCumulative()) {
            steps = 0;
            jumps = 0;
            lastJumpAirTime = -1;
        }else {
            // With versionClass 0, parsing stops at the base fields and the counters keep their
            // prior values.
            if(JPodProfile.versionClass==0)
                return read;

            steps = readUnsignedInt(data, off) * JPodProfile.versionClass;
            off += 4;
            jumps = readUnsignedShort(data, off);
            off += 2;
            // Air time needs two more bytes, 8 in all.
            if (remains < 4 + 2 + 2) {
                lastJumpAirTime = -1;
            } else {
                lastJumpAirTime = readUnsignedShort(data, off);
                off += 2;
            }
        }
        return off;
    }

    public long getSteps(boolean total) {
        return total ? steps : stepsDelta;
    }

    public float progress = -1;

    protected int parseRecord(byte[] data, int offset, long rtcTs, StepJumpRecord prev) {
        int read = parse(data);
        timestamp = rtcTs;
        setSensorLocation(offset);

        if (prev != null) {
            long delta = steps - prev.steps;
            // A drop, such as a counter reset from 5000 to 20, yields 0 rather than a negative
            // increment.
            stepsDelta = (delta > 0) ? (int) delta : 0;
            delta = jumps - prev.jumps;
            jumpsDelta = (delta > 0) ? (int) delta : 0;
        } else {
            stepsDelta = jumpsDelta = 0;
        }
        return read;
    }

    @Override
    public String toString() {
        return "{" + super.toString() + ", steps=" + steps + " (+" + stepsDelta + "), jumps=" + jumps + " (+" + jumpsDelta + "), lastJumpAirTime=" + lastJumpAirTime + '}';
    }
}
