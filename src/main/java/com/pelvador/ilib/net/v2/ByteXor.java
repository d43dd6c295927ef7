/*
 * Applies an in-place XOR over data from offset for length bytes, cycling a 16-byte key whose
 * bytes 8 and 2 are adjusted by the length. It also holds a nested enum that maps string codes to
 * gender constants.
 */
package com.pelvador.ilib.net.v2;

public final class ByteXor {

    public static void xorBytes(byte[] data, int offset, int length) {
        // 16-byte key (placeholder)
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int lengthMod = (int) ((length % 255));
        key[8] = (byte) (key[8] ^ lengthMod);
        if (length >= 16)
            key[2] = (byte) (key[2] + length + key[8]);

        for (int j = 0; j < length; j++) {
            int k = offset + j;
            data[k] = (byte) (data[k] ^ key[j % 16]);
        }
    }

    public static enum Gender {
        FEMALE("0"), MALE("1"), UNKNOWN("3");

        private final String code;

        Gender(String s) {
            code = s;
        }

        /**
         * Any string other than the female or male code, including null, yields UNKNOWN.
         */
        public static Gender fromCode(String s) {
            if (FEMALE.code.equals(s))
                return FEMALE;
            if (MALE.code.equals(s))
                return MALE;
            return UNKNOWN;
        }

        public String getCode() {
            return code;
        }

        public String toString() {
            return String.format("{%s(%s)}", name(), code);
        }
    }
}
