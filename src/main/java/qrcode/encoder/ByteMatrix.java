/*
 * Holds a grid of byte cells stored row by row, so bytes[y][x] is the cell at column x and row y.
 * toString prints " 0" and " 1" for those values and two spaces for any other value.
 */
package qrcode.encoder;

public final class ByteMatrix {

    private final byte[][] bytes;
    private final int width;
    private final int height;

    public ByteMatrix(int width, int height) {
        bytes = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public void clear(byte value) {
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                bytes[y][x] = value;
            }
        }
    }

    public byte get(int x, int y) {
        return bytes[y][x];
    }

    /**
     * Returns the backing array itself, indexed [y][x], so writes to it change this matrix.
     */
    public byte[][] getArray() {
        return bytes;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void set(int x, int y, int value) {
        bytes[y][x] = (byte) value;
    }

    public void set(int x, int y, boolean value) {
        bytes[y][x] = (byte) (value ? 1 : 0);
    }

    @Override
    public String toString() {
        // The capacity allows two characters per cell.
        StringBuilder builder = new StringBuilder((2 * width * height) + 2);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                byte b = bytes[y][x];
                builder.append(b == 0 ? " 0" : b == 1 ? " 1" : "  ");
            }
            builder.append('\n');
        }
        return builder.toString();
    }
}
