/*
 * Decodes heart rate history pages into a list of timed beats-per-minute items. parse picks a
 * decoder from the header type: type 8 stores one absolute byte per second, while types 9 and 11
 * store one absolute start value followed by packed 4-bit deltas, and type 11 also puts an
 * interval multiplier first. Each item keeps a microsecond offset from the record's clock, which
 * HeartRateItem turns into a device or local timestamp through the inherited clock methods. A
 * record with no items reports itself invalid.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import static com.pelvador.bluetooth.le.ByteUtils.readUnsignedByte;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.log.Logger;

public class HeartRateRecord extends JPodRecord {
    private static final String TAG = HeartRateRecord.class.getSimpleName();
    public class HeartRateItem {
        public long offset;
        public int bpm;
        HeartRateItem(long ts, int bpm) {
            this.offset = ts;
            this.bpm = bpm;
        }
        public long getTimestamp() {
            // The offset is in microseconds and is added to the record's clock.
            return getClockUs() + offset;
        }
        public long getLocalTime() {
            return adjustClock(getTimestamp());
        }
    }
    private List<HeartRateItem> items;

    HeartRateRecord(HeadInfo hi) {
        super(hi);
        items = new ArrayList<>(120);
    }

    static HeartRateRecord parse(HeadInfo hi, byte[] data) {
        // The first 8 bytes are the header and the payload starts at offset 8; any other type
        // gives null.
        if (hi != null && data != null && data.length >= 8) {
            int type = hi.getType();
            if (type == 8)
                return parseType8(hi, data);
            else if (type == 9)
                return parseType9(hi, data);
            else if (type == 11)
                return parseType11(hi, data);
        }
        return null;
    }

    private static HeartRateRecord parseType8(HeadInfo hi, byte[] data) {
        // Decoding stops after at most 120 payload bytes, so type 8 yields at most 120 samples.
        int off = 8,
            dend = 8 + Math.min(data.length - 8, 120),
            val;
        long offUs = 0;
        HeartRateRecord rec = new HeartRateRecord(hi);
        rec.setPayload(data);
        for (; off < dend; off++, offUs += 1000000) {
            // Zero and 0xff bytes are gaps: no item is added, but the one-second step still
            // advances.
            if ((val = readUnsignedByte(data, off)) != 0 && val != 0xff) {
                rec.items.add(rec.new HeartRateItem(offUs, val));
            }
        }
        return rec;
    }

    private static HeartRateRecord parseType9(HeadInfo hi, byte[] data) {
        return parseHeartRate(hi, data, false);
    }

    private static HeartRateRecord parseType11(HeadInfo hi, byte[] data) {
        return parseHeartRate(hi, data, true);
    }

    private static HeartRateRecord parseHeartRate(HeadInfo hi, byte[] data, boolean type11) {
        int off = 8,
            dend = 8 + Math.min(data.length - 8, 120),
            val, bpm, tmul = 1000000;
        long offUs = 0;
        HeartRateRecord rec = new HeartRateRecord(hi);
        rec.setPayload(data);
        if (off < dend) {
            if (type11) {
                // a non-zero first byte multiplies the sample interval
                int mul = readUnsignedByte(data, off++);
                if (mul != 0) {
                    // For example, mul 5 spaces samples 5,000,000 µs apart.
                    tmul = 1000000 * mul;
                }
            }
            // A zero or 0xff start value leaves the record empty and so invalid.
            if ((bpm = readUnsignedByte(data, off++)) != 0 && bpm != 0xff) {
                rec.items.add(rec.new HeartRateItem(0, bpm));
                // each following byte holds two 4-bit deltas biased by 7; 15 marks a missing sample
                for (int k = 2, n = 0x10, diffN, bpmNext; off < dend; off++) {
                    val = readUnsignedByte(data, off);
                    for (int idx = 0; idx < k; idx++) {
                        offUs += tmul;
                        // The low nibble comes first: with bpm 70 and byte 0x9A, nibble 10 gives
                        // 73 one step later, then nibble 9 gives 75 the step after.
                        diffN = (val >> idx * 4) & (n - 1);
                        if (diffN != n - 1) {
                            bpmNext = diffN - 7 + bpm;
                            // A negative result is logged and dropped; bpm keeps its last value
                            // while time still advances.
                            if (bpmNext < 0) {
                                Logger.logFormat(TAG, "Wrong HR delta at data[%dh%d], diffN=%d, bpmNext=%d", off + 1, idx, diffN, bpmNext);
                                continue;
                            }
                            bpm = bpmNext;
                            rec.items.add(rec.new HeartRateItem(offUs, bpm));
                        }
                    }
                }
            } else Logger.log(TAG, "Empty HR record! bpm=" + bpm);
        }
        return rec;
    }

    @Override
    public boolean isInvalid() {
        return items.isEmpty();
    }

    public List<HeartRateItem> getItems() {
        // Callers get a read-only view.
        return Collections.unmodifiableList(items);
    }

    @Override
    public String toString() {
        String s = super.toString();
        s = String.format(Locale.US, "{%s, items=%d}", s, items.size());
        return s;
    }
}
