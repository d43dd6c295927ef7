package com.pelvador.bluetooth.le.profile.sensor;

import com.pelvador.bluetooth.le.ByteUtils;

/**
 * Q60 measure of a watch with a heart-rate sensor: the Q60 fields are followed by the heart rate
 * u8 (0 = none) and HR flags u8 (bit 0 sensing on, bit 1 skin contact).
 */
public class Q6xHRMeasure extends Q60Measure {
    private int heartRate = -1;
    private int hrFlags;

    @Override
    public int parse(byte[] data) {
        int off = super.parse(data);
        if (data.length - off >= 2) {
            int hr = ByteUtils.readUnsignedByte(data, off++);
            heartRate = hr == 0 ? -1 : hr;
            hrFlags = ByteUtils.readUnsignedByte(data, off++);
        }
        return off;
    }

    /** Heart rate in bpm, or -1 when there is none. */
    public int getHeartRate() {
        return heartRate;
    }

    public boolean isHeartRateOn() {
        return (hrFlags & 1) != 0;
    }

    public boolean isHrmOn() {
        return (hrFlags & 2) != 0;
    }
}
