/*
 * Decodes one per-day activity total from a device reply: a tag byte, then steps, jumps, another
 * count and an optional bike revolution count, each read at a fixed offset as an unsigned value.
 * Whether a summary is valid depends only on its tag.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import static com.pelvador.bluetooth.le.ByteUtils.readUnsignedByte;
import static com.pelvador.bluetooth.le.ByteUtils.readUnsignedInt;
import static com.pelvador.bluetooth.le.ByteUtils.readUnsignedShort;

public class DaySummary {
    public final int dayTag;
    public final long steps;
    public final long jumps;
    public final long other;
    public final long bikeRevos;

    public DaySummary(int dayTag, long steps, long jumps, long other, long bikeRevos) {
        this.dayTag = dayTag;
        this.steps = steps;
        this.jumps = jumps;
        this.other = other;
        this.bikeRevos = bikeRevos;
    }

    public static DaySummary parse(byte[] data) {
        // Nine bytes cover tag, steps, jumps and other; shorter input yields null.
        if (data == null || data.length < 9) {
            return null;
        }
        int dayTag = readUnsignedByte(data, 0);
        int off = 1;
        // Raw steps are multiplied by JPodProfile.versionClass, e.g. 500 with class 2 gives 1000.
        long steps = readUnsignedInt(data, off) * JPodProfile.versionClass;
        off += 4;
        long jumps = readUnsignedShort(data, off);
        off += 2;
        long other = readUnsignedShort(data, off);
        off += 2;
        // bikeRevos needs four more bytes at offset 9, so it reads as 0 unless the data has 13 or
        // more bytes.
        long bikeRevos = (data.length - off < 4) ? 0 : readUnsignedInt(data, off);
        return new DaySummary(dayTag, steps, jumps, other, bikeRevos);
    }

    public static boolean isDayTag(int tag) {
        // Seven tags, 240 through 246, mark day summaries.
        return tag >= 240 && tag < 247;
    }

    public boolean isValid() {
        return isDayTag(dayTag);
    }

    @Override
    public String toString() {
        return "[" + "isValid=" + isValid() + ", dayTag=" + dayTag + ", steps=" + steps + ", jumps=" + jumps + ", other=" + other + ", bikeRevos" + bikeRevos + "]";
    }
}
