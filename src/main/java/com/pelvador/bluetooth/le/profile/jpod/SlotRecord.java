/*
 * Decodes slot records that hold a three-axis vector per slot. Type 1 packs 25 slots as signed
 * bytes, then 25 value bytes, a position and a flag word; type 10 packs up to 20 slots as signed
 * 16-bit triples. The slot array is sized from the header type: 20 for type 10 and 25 otherwise.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import static com.pelvador.bluetooth.le.ByteUtils.readShort;
import static com.pelvador.bluetooth.le.ByteUtils.readUnsignedByte;
import static com.pelvador.bluetooth.le.ByteUtils.readUnsignedShort;

import java.util.Arrays;
import java.util.Locale;

public class SlotRecord extends JPodRecord {
    public static class Slot {
        public final int[] axes;
        public int value;
        Slot(int... colorXyz) {
            this.axes = colorXyz;
        }
    }
    private final Slot[] slots;
    private int position, flags2;

    SlotRecord(HeadInfo hi) {
        super(hi);
        slots = new Slot[hi.getType() == 10 ? 20 : 25];
    }

    static SlotRecord parse(HeadInfo hi, byte[] data) {
        if (hi != null && data != null && data.length >= 8) {
            int type = hi.getType();
            if (type == 1)
                return parseV1(hi, data);
            else if (type == 10)
                return parseV10(hi, data);
        }
        return null;
    }

    private static SlotRecord parseV1(HeadInfo hi, byte[] data) {
        if (hi == null || hi.getType() != 1 || data == null || data.length < 8)
            return null;
        SlotRecord rec = new SlotRecord(hi);
        if (data.length < 128) {
            // Short input is zero-padded to 128 bytes so every fixed-offset read below stays in
            // range.
            data = Arrays.copyOf(data, 128);
        }
        int off = 8, k = 0;
        while (k < 25) {
            //  slot size 3
            int xc = data[off++], yc = data[off++], zc = data[off++];
            // Each signed byte is moved to the high byte of a short, e.g. 0x10 becomes 4096 and -1
            // becomes -256.
            rec.slots[k] = new Slot((short) (xc << 8), (short) (yc << 8), (short) (zc << 8));
            k++;
        }
        for (k = 0; k < 25; off++, k++) {
            rec.slots[k].value = readUnsignedByte(data, off);
        }
        // After 8 header bytes, 75 axis bytes and 25 values, position sits at offset 108 and
        // flags2 at 110.
        rec.position = readUnsignedShort(data, off);
        off += 2;
        rec.flags2 = readUnsignedShort(data, off);
        return rec;
    }

    private static SlotRecord parseV10(HeadInfo hi, byte[] data) {
        int n = 3 * 2,
            dend = 8 + Math.min(data.length - 8, 120),
            k = 0;
        int off = 8;
        SlotRecord rec = new SlotRecord(hi);
        // With at most 120 payload bytes this loop reads at most 20 six-byte triples; a partial
        // triple at the end is skipped.
        for (; off + n <= dend; k++) {
            int xc = readShort(data, off); off += 2;
            int yc = readShort(data, off); off += 2;
            int zc = readShort(data, off); off += 2;
            if (k < rec.slots.length) {
                rec.slots[k] = new Slot(xc, yc, zc);
            }
        }
        return rec;
    }

    @Override
    public String toString() {
        String s = super.toString();
        s = String.format(Locale.US, "{%s, pos=%d, flags=%d}", s, position, flags2);
        return s;
    }
}
