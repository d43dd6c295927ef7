package com.pelvador.bluetooth.le;

import java.util.UUID;

public abstract class BleUuids {
    public static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");
    public static final UUID CLIENT_CONFIG = buildUuid16(0x2902);
    public static final UUID HEART_RATE_SERVICE = buildUuid16(0x180D);
    public static final UUID CYCLING_SPEED_SERVICE = buildUuid16(0x1816);
    public static final UUID RUNNING_SPEED_SERVICE = buildUuid16(0x1814);
    public static final UUID VENDOR_SERVICE = buildUuid16(0x2AFF);
    public static final UUID HEART_RATE_SERVICE_REF = HEART_RATE_SERVICE;
    public static final UUID CYCLING_SPEED_SERVICE_REF = CYCLING_SPEED_SERVICE;
    public static final UUID RUNNING_SPEED_SERVICE_REF = RUNNING_SPEED_SERVICE;
    public static final UUID RUNNING_SPEED_SERVICE_REF2 = RUNNING_SPEED_SERVICE_REF;
    public static final UUID VENDOR_SERVICE_ALIAS = VENDOR_SERVICE;
    public static final UUID HEART_RATE_SERVICE_REF2 = HEART_RATE_SERVICE_REF;
    public static final UUID CYCLING_SPEED_SERVICE_REF2 = CYCLING_SPEED_SERVICE_REF;
    public static final UUID VENDOR_CHAR_0030 = buildVendorUuid(0x2AFF, 0x30);
    @Deprecated
    public static final UUID VENDOR_CHAR_0030_DEPRECATED = VENDOR_CHAR_0030;
    public static final UUID VENDOR_SERVICE_REF = VENDOR_SERVICE_ALIAS;
    public static final UUID VENDOR_CHAR_0062 = buildVendorUuid(0x2AFF, 0x62);
    public static final UUID VENDOR_CHAR_1062 = buildVendorUuid(0x2AFF, 0x1062);
    public static final UUID VENDOR_CHAR_0066 = buildVendorUuid(0x2AFF, 0x66);
    public static final UUID VENDOR_CHAR_1066 = buildVendorUuid(0x2AFF, 0x1066);
    public static final UUID VENDOR_CHAR_0068 = buildVendorUuid(0x2AFF, 0x68);
    public static final UUID VENDOR_CHAR_1068 = buildVendorUuid(0x2AFF, 0x1068);
    public static final UUID VENDOR_CHAR_1069 = buildVendorUuid(0x2AFF, 0x1069);
    public static final UUID VENDOR_CHAR_0070 = buildVendorUuid(0x2AFF, 0x70);
    public static final UUID VENDOR_CHAR_1070 = buildVendorUuid(0x2AFF, 0x1070);
    public static final UUID VENDOR_CHAR_0072 = buildVendorUuid(0x2AFF, 0x72);
    public static final UUID VENDOR_CHAR_1072 = buildVendorUuid(0x2AFF, 0x1072);
    public static final UUID VENDOR_CHAR_0077 = buildVendorUuid(0x2AFF, 0x77);
    public static final UUID VENDOR_CHAR_1077 = buildVendorUuid(0x2AFF, 0x1077);
    public static final UUID VENDOR_CHAR_1177 = buildVendorUuid(0x2AFF, 0x1177);
    public static final UUID VENDOR_CHAR_1080 = buildVendorUuid(0x2AFF, 0x1080);
    public static final UUID VENDOR_CHAR_1082 = buildVendorUuid(0x2AFF, 0x1082);
    public static final UUID VENDOR_CHAR_3082 = buildVendorUuid(0x2AFF, 0x3082);
    public static final UUID VENDOR_CHAR_1090 = buildVendorUuid(0x2AFF, 0x1090);
    public static final UUID VENDOR_CHAR_3090 = buildVendorUuid(0x2AFF, 0x3090);

    /**
     * Tests bit 0x2000 of the second field, so 0x3082 matches and 0x1082 does not.
     */
    public static boolean isExtendedVendorUuid(UUID uuid) {
        return isVendorUuid(uuid) && (parseUuidField(uuid.toString(), 2) & 0x2000) != 0;
    }

    public static boolean isVendorUuid(UUID uuid) {
        return uuid != null && parseUuidField(uuid.toString(), 1) == 0x2aff;
    }

    /**
     * Tests bit 0x1000 of the second field: set for 0x1062 and 0x3082, clear for 0x0062.
     */
    public static boolean hasBit12Set(UUID uuid) {
        return isVendorUuid(uuid) && ((parseUuidField(uuid.toString(), 2) & 0x1000) != 0);
    }

    /**
     * Puts uuid16 in the first field and lowValue in the second. (0x2AFF, 0x1062) gives
     * 00002aff-1062-1000-8000-00805f9b34fb.
     */
    private static UUID buildVendorUuid(int uuid16, int lowValue) {
        return UUID.fromString(String.format("%08x-%04x-1000-8000-00805f9b34fb", uuid16, lowValue));
    }

    /**
     * Places a 16-bit value on the base UUID, e.g. 0x180D gives
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    public static UUID buildUuid16(int uuid16) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
    }

    /**
     * Reads the idx-th group of four hex digits. For idx 2 and up, dashes are removed first so
     * that idx 2 gives "1062", not "-106". A parse or range failure returns -1.
     */
    public static int parseUuidField(String str, int idx) {
        int begin = idx * 4;
        int end = begin + 4;
        String s = idx >= 2 ? str.replace("-", "") : str;
        try {
            return Integer.parseInt(s.substring(begin, end), 16);
        } catch (Exception ex) {
            // ignore
        }
        return -1;
    }

    /**
     * Returns the low 16 bits of the first field, e.g. 0x180D for HEART_RATE_SERVICE.
     */
    public static int getServiceId(UUID uuid) {
        return parseUuidField(uuid.toString(), 1);
    }
}
