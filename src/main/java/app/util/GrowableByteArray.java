package app.util;

/** Wraps a resizing array. */
public final class GrowableByteArray {

    /** The internal data representation. */
    private byte[] data;

    /** The number of bytes used to store the internal data representation. */
    private int count;

    /**
     * Creates a new instance of the growable byte array holder.
     * @param capacity the initial capacity
     */
    public GrowableByteArray(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Buffer capacity may not be negative");
        }
        this.data = new byte[capacity];
    }

    /** Increases the capacity as need be. */
    private void grow(int minCapacity) {
        // Doubling keeps appends amortised linear. minCapacity covers an initial capacity of 0,
        // where doubling stays at 0, and writes larger than twice the buffer. Example: with length
        // 8 and a need of 20, the new length is 20.
        int newCapacity = Math.max(data.length << 1, minCapacity);
        byte[] newData = new byte[newCapacity];
        // Only the used prefix is copied; bytes beyond count are never read.
        System.arraycopy(data, 0, newData, 0, count);
        data = newData;
    }

    /**
     * Appends data to the byte array.
     * @param b the data to append
     * @param off the initial offset
     * @param len the count of bytes to write
     */
    public void write(byte[] b, int off, int len) {
        // A null source is ignored quietly rather than rejected.
        if (b == null) {
            return;
        }
        if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length)) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        int newCount = this.count + len;
        if (newCount > data.length) {
            grow(newCount);
        }
        System.arraycopy(b, off, data, this.count, len);
        this.count = newCount;
    }

    /** Clears the buffer and resets to zero-size. */
    public void reset() {
        // The backing array is kept, so capacity is never released and old bytes stay until
        // overwritten.
        this.count = 0;
    }

    /** Returns a viewable copy of this stream's bytes. */
    public byte[] toByteArray() {
        // The result is a fresh array of exactly count bytes, so changing it does not affect this
        // buffer.
        byte[] newData = new byte[count];
        if (count > 0) {
            System.arraycopy(data, 0, newData, 0, count);
        }
        return newData;
    }
}
