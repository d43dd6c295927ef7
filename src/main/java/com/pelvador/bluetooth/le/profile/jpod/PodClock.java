package com.pelvador.bluetooth.le.profile.jpod;

import static com.pelvador.bluetooth.le.ByteUtils.readUnsignedInt;
import static com.pelvador.bluetooth.le.ByteUtils.readUnsignedShort;

import java.util.UUID;

/**
    Track the relation between the device RTC and host time.
 */
class PodClock {

    private int lastJump = -1, seqNum;
    /**
     * scale and offset are static, shared by every PodClock instance; the last parsed timed sample
     * wins.
     */
    static double scale;
    private long rtcBase;
    static long offset;

    long lastTimestamp = -1;
    /** Host time (ms) of the last info reply, and the record page count it gave. */
    private long infoHostTime = -1;
    private int pageCount;
    int flags = 0;
    LocationData lastSeen = new LocationData();
    AccelSample lastSample = new AccelSample();

    static long toSeconds(long localTime) {
        return (localTime + offset) / 1000;
    }

    /**
     * Converts milliseconds to microseconds, then applies the shared offset.
     */
    static long toRtc(long ms) {
        return ms * 1000 - offset;
    }

    static long fromRtc(long clock) {
        long r = clock - offset;
        if (scale != 0)
            r = (long) (r / scale);
        return r;
    }

    PodClock() {
        setProfile(null);
    }

    long getOffset() {
        return offset;
    }

    long getRtcBase() {
        return rtcBase;
    }

    int getSeqNum() {
        return seqNum;
    }

    boolean isFirst() {
        return lastTimestamp == 0;
    }

    boolean hasFlag() {
        return flags != 0;
    }

    boolean parseInfo(byte[] data) {
        if (data == null || data.length < 5) return false;
        long ts = readUnsignedInt(data, 1);
        lastTimestamp = ts;
        int off = 5;
        // The flags byte is read only when the 8 bytes after the timestamp start with the expected
        // marker value.
        if (data.length - off >= 8 && readUnsignedInt(data, off) == 538248215L) {
            flags = (int) (0xff & readUnsignedInt(data, 9));
        }
        infoHostTime = System.currentTimeMillis();
        pageCount = data.length >= 15 ? readUnsignedShort(data, 13) : 0;
        return true;
    }

    boolean parseSample(byte[] data, long when) {
        if (data == null || data.length < 7) return false;
        int x, y, z;
        x = (short) readUnsignedShort(data, 1);
        y = (short) readUnsignedShort(data, 3);
        z = (short) readUnsignedShort(data, 5);
        // time 0 makes this untimed sample report invalid.
        lastSample.time = 0;
        lastSample.hostTime = when;
        lastSample.axes[0] = x;
        lastSample.axes[1] = y;
        lastSample.axes[2] = z;
        return true;
    }

    boolean parseTimedSample(byte[] data, long when) {
        if (data == null || data.length < 20) return false;
        int x, y, z;
        seqNum = readUnsignedShort(data, 1);
        // The 32-bit tick count is shifted left by 16 to place it on the same scale as the host
        // microseconds.
        long rawTs = readUnsignedInt(data, 3), ts = rawTs << 16, whenUs = when * 1000;
        rtcBase = ts;
        offset = whenUs - ts;
        int off = 7;
        x = (short) readUnsignedShort(data, off);
        off += 2;
        y = (short) readUnsignedShort(data, off);
        off += 2;
        z = (short) readUnsignedShort(data, off);
        off += 2;
        lastSample.time = ts;
        lastSample.hostTime = when;
        lastSample.axes[0] = x;
        lastSample.axes[1] = y;
        lastSample.axes[2] = z;
        if (data.length - off >= 2) {
            lastJump = readUnsignedShort(data, off);
            off += 2;
        }
        if (data.length - off < 2) {
            return true;
        }
        // When the extra high bits are present, this overrides the shifted value above, so rtcBase
        // and offset end up on the scaled path.
        if (JPodBleProfile.socType == ChipType.SOC_NRF) {
            // high 16 bits of the tick counter follow; ticks are scaled to microseconds
            long hi = readUnsignedShort(data, off), rtc = (hi << 32) | rawTs;
            off += 2;
            rtcBase = rtc = (long) (rtc * scale);
            offset = whenUs - rtc;
            lastSample.time = rtc;
        }
        return true;
    }

    void reset(boolean clearTimestamp) {
        seqNum = 0;
        rtcBase = 0;
        lastSample = new AccelSample();
        lastJump = -1;
        if (clearTimestamp) {
            lastTimestamp = -1;
            flags = 0;
        }
    }

    void setProfile(UUID uuid) {
        JPodBleProfile.socType = ChipType.fromUuid(uuid);
        // On CSR the scale is 1; otherwise 1000000/32768 ≈ 30.52 µs per tick of a 32768 Hz
        // counter.
        scale = (JPodBleProfile.socType == ChipType.SOC_CSR) ? 1. : (1000000. / (1 << 15));
    }



    /** Keeps a device reply received at host time when (ms). */
    void save(byte[] data, long when) {
        if (parseInfo(data)) {
            infoHostTime = when;
        }
    }

    /** Number of record pages written on the device; the newest is the last. */
    int getPageCount() {
        return pageCount;
    }

    /** Time (ms) given to records that carry none. */
    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Host time minus device clock, in microseconds, from the last info reply (whose clock is in
     * seconds), or -1 without one.
     */
    long getEpochTime() {
        if (lastTimestamp < 0 || infoHostTime < 0) return -1;
        return infoHostTime * 1000 - lastTimestamp * 1000000L;
    }

    /** Flag bit 0: the device records. */
    boolean isRecordingEnabled() {
        return (flags & 1) != 0;
    }

    /** Flag bit 1: the device holds settings. */
    boolean isConfigured() {
        return (flags & 2) != 0;
    }
}
