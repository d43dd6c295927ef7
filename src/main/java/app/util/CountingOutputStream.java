/*
 * Counts the bytes passed to it and stores none of them. Every write overload adds to one running
 * total through addCount, and getCount reads that total.
 */
package app.util;

import java.io.OutputStream;

/** A counting output stream. */
public class CountingOutputStream extends OutputStream {

    private long count = 0L;

    /** Check the range of the array location is valid and in the correct range. */
    private static void checkBounds(int arrayLength, int offset, int count) {
        // OR-ing offset and count gives a negative value if either is negative. The subtraction
        // avoids the overflow that offset + count could cause. Example: length 10, offset 8, count
        // 5 gives 2 < 5, so it throws.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("arrayLength=%d, offset=%d, count=%d", arrayLength, offset, count));
        }
    }

    public long getCount() {
        return count;
    }

    protected void addCount(int byteCount) {
        count += byteCount;
    }

    @Override
    public void write(int b) {
        addCount(1);
    }

    @Override
    public void write(byte[] b) {
        addCount(b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        checkBounds(b.length, off, len);
        addCount(len);
    }
}
