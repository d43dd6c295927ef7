package app.util;

/**
 * Hex helpers: byte arrays as two-digit hex joined by a separator, and hex text back to bytes.
 * The tree calls this one helper under several names (toHexString, join).
 */
public final class HexUtils {

    private HexUtils() {
    }

    /** Bytes as lowercase two-digit hex, joined by separator; null for null. */
    public static String toHexString(byte[] data, String separator) {
        if (data == null) return null;
        StringBuilder sb = new StringBuilder(data.length * (2 + separator.length()));
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
        }
        return sb.toString();
    }

    public static String join(byte[] data, String separator) {
        return toHexString(data, separator);
    }

    /** Hex text (two digits a byte, any case) as bytes; null for null or empty text. */
    public static byte[] toBytes(String hex) {
        if (hex == null || hex.isEmpty()) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
