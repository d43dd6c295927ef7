package com.pelvador.bluetooth.le.profile.sensor;

/**
 * Reads unsigned values of up to 32 bits from a bit range of a byte array, most significant bit
 * first.
 */
class BitReader {
    private final byte[] data;
    private int position;
    private final int end;

    BitReader(byte[] data, int bitOffset, int bitLength) {
        this.data = data;
        this.position = bitOffset;
        this.end = Math.min(bitOffset + bitLength, data.length * 8);
    }

    void skipBits(int count) {
        position += count;
    }

    /** Bits past the end of the range read as 0. */
    int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++, position++) {
            int bit = 0;
            if (position < end) {
                bit = (data[position >> 3] >> (7 - (position & 7))) & 1;
            }
            value = (value << 1) | bit;
        }
        return value;
    }
}
