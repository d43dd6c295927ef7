/*
 * Decodes a type-5 record holding two 16-bit values, appPanic and fwPanic, and, when present, a
 * device RTC reading paired with the host time it was synced to. Fields are read in order only
 * while enough payload remains, and the pair sets the record's time offset once both are known.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import static com.pelvador.bluetooth.le.ByteUtils.readUnsignedShort;

public class PanicRecord extends JPodRecord {
    private int appPanic;
    private int fwPanic;
    private long syncedRtcClock;
    private long syncedHostTime;

    PanicRecord(HeadInfo hi) {
        super(hi);
        // The all-ones 48-bit value marks an unread RTC, and -1 marks an unread host time.
        syncedRtcClock = 281474976710655L;
        syncedHostTime = -1;
    }

    static PanicRecord parse(HeadInfo hi, byte[] data) {
        if (hi == null || hi.getType() != 5 || data == null || data.length < 8)
            return null;
        PanicRecord rec = new PanicRecord(hi);
        rec.setPayload(data);

        // Payload after the 8-byte header is capped at 120 bytes; values the data is too short to
        // hold stay 0.
        int appPanic = 0, fwPanic = 0, left = Math.min(data.length - 8, 120), off = 8;
        if (left >= 2) {
            appPanic = readUnsignedShort(data, off);
            off += 2;
            left -= 2;
        }
        if (left >= 2) {
            fwPanic = readUnsignedShort(data, off);
            off += 2;
            left -= 2;
        }
        long rtc = 281474976710655L, panicT = -1;
        if (left >= 6) {
            rtc = readWideTimestamp(data, off);
            off += 6;
            left -= 6;
            if (JPodBleProfile.socType == ChipType.SOC_NRF && rtc != 281474976710655L) {
                // On nRF chips RTC ticks are scaled by PodClock.scale, e.g. 32768 ticks become
                // 1,000,000 µs.
                rtc = (long) (rtc * PodClock.scale);
            }
        }
        if (left >= 8) {
            // high 32 bits come first
            long panicH = readTimestamp(data, off);
            off += 4;
            panicT = readTimestamp(data, off) | (panicH << 32);
        }
        rec.appPanic = appPanic;
        rec.fwPanic = fwPanic;
        rec.syncedRtcClock = rtc;
        rec.syncedHostTime = panicT;
        // A missing RTC, or a host time that is missing or zero, means no time offset is set;
        // otherwise the offset is host time minus RTC.
        if (rtc != 281474976710655L && panicT != -1 && panicT != 0) {
            rec.setTimeOffset(panicT - rtc);
        }

        return rec;
    }

    @Override
    void setTimeOffset(long offset) {
        if (syncedRtcClock != 281474976710655L && syncedHostTime != -1) {
            long expected = syncedHostTime - syncedRtcClock;
            int cmp = Long.compare(offset, expected);
        }
        super.setTimeOffset(offset);
    }

    @Override
    public String toString() {
        String basic = super.toString();
        String s = String.format("{%s, appPanic=0x%x, fwPanic=0x%x, syncedRtcClock=0x%x, syncedHostTime=0x%x}", basic, appPanic, fwPanic, syncedRtcClock, syncedHostTime);
        return s;
    }
}
