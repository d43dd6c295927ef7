package com.pelvador.bluetooth.le;

import com.pelvador.ilib.DeviceCatalog;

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

    // Connection and service UUIDs of the profiles. The JPod service is the vendor service 0x2AFF.
    public static final UUID HEART_RATE_PROFILE = HEART_RATE_SERVICE_REF2;
    public static final UUID CYCLING_PROFILE = CYCLING_SPEED_SERVICE_REF2;
    public static final UUID CYCLING_SERVICE = VENDOR_SERVICE_REF;

    // Device types (BleDevice.resolver): sensors by their standard service, wearables by model
    // code; bit 0x1000 of the code marks heart rate, bit 0x2000 GPS.
    public static final UUID HRM = HEART_RATE_SERVICE_REF;
    public static final UUID CSC = CYCLING_SPEED_SERVICE_REF;
    public static final UUID FOOTPOD = RUNNING_SPEED_SERVICE_REF;
    public static final UUID WRIST_BAND = VENDOR_CHAR_0030;
    public static final UUID WRISTBAND_X = VENDOR_CHAR_0062;
    public static final UUID WRISTBAND_X_HR = VENDOR_CHAR_1062;
    public static final UUID WRISTBAND_XE = VENDOR_CHAR_0066;
    public static final UUID WRISTBAND_HR = VENDOR_CHAR_1066;
    public static final UUID WRISTBAND_X2 = VENDOR_CHAR_0068;
    public static final UUID WRISTBAND_HR2 = VENDOR_CHAR_1068;
    public static final UUID WRISTBAND_HR3 = VENDOR_CHAR_1069;
    public static final UUID SMARTWATCH_M = VENDOR_CHAR_0070;
    public static final UUID SMARTWATCH_MHR = VENDOR_CHAR_1070;
    public static final UUID SMARTWATCH_L = VENDOR_CHAR_0072;
    public static final UUID SMARTWATCH_LHR = VENDOR_CHAR_1072;
    public static final UUID SMARTWATCH_S = VENDOR_CHAR_0077;
    public static final UUID SMARTWATCH_SHR = VENDOR_CHAR_1077;
    public static final UUID SMARTWATCH_VHR = VENDOR_CHAR_1177;
    public static final UUID WRISTCARE_HR = VENDOR_CHAR_1080;
    public static final UUID FITNESSWATCH_R = VENDOR_CHAR_1082;
    public static final UUID GPS_WATCH_R = VENDOR_CHAR_3082;
    public static final UUID FITNESSWATCH_Z = VENDOR_CHAR_1090;
    public static final UUID GPS_WATCH_Z = VENDOR_CHAR_3090;

    // The same types under DeviceCatalog's names.
    public static final UUID SERVICE_HRM = HEART_RATE_SERVICE;
    public static final UUID SERVICE_WEARABLE = VENDOR_SERVICE;
    public static final UUID PROFILE_HRM = HRM;
    public static final UUID PROFILE_WRIST_BAND = WRIST_BAND;
    public static final UUID PROFILE_WRISTBAND_X = WRISTBAND_X;
    public static final UUID PROFILE_WRISTBAND_HR = WRISTBAND_X_HR;
    public static final UUID PROFILE_WRISTBAND_EX = WRISTBAND_XE;
    public static final UUID PROFILE_WRISTBAND_HR_EX = WRISTBAND_HR;
    public static final UUID PROFILE_WRISTBAND_X2 = WRISTBAND_X2;
    public static final UUID PROFILE_WRISTBAND_HR2 = WRISTBAND_HR2;
    public static final UUID PROFILE_WRISTBAND_HR3 = WRISTBAND_HR3;
    public static final UUID PROFILE_SMARTWATCH_M = SMARTWATCH_M;
    public static final UUID PROFILE_SMARTWATCH_MHR = SMARTWATCH_MHR;
    public static final UUID PROFILE_SMARTWATCH_L = SMARTWATCH_L;
    public static final UUID PROFILE_SMARTWATCH_LHR = SMARTWATCH_LHR;
    public static final UUID PROFILE_SMARTWATCH_S = SMARTWATCH_S;
    public static final UUID PROFILE_SMARTWATCH_SHR = SMARTWATCH_SHR;
    public static final UUID PROFILE_SMARTWATCH_VHR = SMARTWATCH_VHR;
    public static final UUID PROFILE_WRISTCARE_HR = WRISTCARE_HR;
    public static final UUID PROFILE_FITNESSWATCH_R = FITNESSWATCH_R;
    public static final UUID PROFILE_GPS_WATCH_R = GPS_WATCH_R;
    public static final UUID PROFILE_FITNESSWATCH_Z = FITNESSWATCH_Z;
    public static final UUID PROFILE_GPS_WATCH_Z = GPS_WATCH_Z;

    // Families the watch profiles test against. Flash size: the first band has the small flash
    // and the X band a mixed one; the 2 MB models are Wristcare HR and Smartwatch VHR (large) and
    // the R/Z watches (extended). These six are also the all-in-one models, which firmware images
    // and settings treat alike. Text pages: L and the R/Z watches are large, M medium, S small.
    public static final UUID SMALL_FLASH_MODEL = WRIST_BAND;
    public static final UUID MIXED_FLASH_MODEL = WRISTBAND_X;
    public static final UUID LARGE_FLASH_MODEL = WRISTCARE_HR;
    public static final UUID LARGE_FLASH_MODEL_2 = SMARTWATCH_VHR;
    public static final UUID EXTENDED_FLASH_MODEL_1 = FITNESSWATCH_R;
    public static final UUID EXTENDED_FLASH_MODEL_2 = GPS_WATCH_R;
    public static final UUID EXTENDED_FLASH_MODEL_3 = FITNESSWATCH_Z;
    public static final UUID EXTENDED_FLASH_MODEL_4 = GPS_WATCH_Z;
    public static final UUID FIRST_UUID = LARGE_FLASH_MODEL;
    public static final UUID SECOND_UUID = EXTENDED_FLASH_MODEL_1;
    public static final UUID THIRD_UUID = EXTENDED_FLASH_MODEL_2;
    public static final UUID FOURTH_UUID = EXTENDED_FLASH_MODEL_3;
    public static final UUID FIFTH_UUID = EXTENDED_FLASH_MODEL_4;
    public static final UUID ALL_IN_ONE_UUID_1 = LARGE_FLASH_MODEL;
    public static final UUID ALL_IN_ONE_UUID_2 = LARGE_FLASH_MODEL_2;
    public static final UUID ALL_IN_ONE_UUID_3 = EXTENDED_FLASH_MODEL_1;
    public static final UUID ALL_IN_ONE_UUID_4 = EXTENDED_FLASH_MODEL_2;
    public static final UUID ALL_IN_ONE_UUID_5 = EXTENDED_FLASH_MODEL_3;
    public static final UUID ALL_IN_ONE_UUID_6 = EXTENDED_FLASH_MODEL_4;
    public static final UUID PRIMARY_SERVICE = ALL_IN_ONE_UUID_1;
    public static final UUID SECONDARY_SERVICE = ALL_IN_ONE_UUID_2;
    public static final UUID TERTIARY_SERVICE = ALL_IN_ONE_UUID_3;
    public static final UUID QUATERNARY_SERVICE = ALL_IN_ONE_UUID_4;
    public static final UUID QUINARY_SERVICE = ALL_IN_ONE_UUID_5;
    public static final UUID SENARY_SERVICE = ALL_IN_ONE_UUID_6;
    public static final UUID LARGE_MODEL_1 = SMARTWATCH_L;
    public static final UUID LARGE_MODEL_2 = SMARTWATCH_LHR;
    public static final UUID LARGE_MODEL_3 = FITNESSWATCH_R;
    public static final UUID LARGE_MODEL_4 = GPS_WATCH_R;
    public static final UUID LARGE_MODEL_5 = FITNESSWATCH_Z;
    public static final UUID LARGE_MODEL_6 = GPS_WATCH_Z;
    public static final UUID MEDIUM_MODEL_1 = SMARTWATCH_M;
    public static final UUID MEDIUM_MODEL_2 = SMARTWATCH_MHR;
    public static final UUID SMALL_MODEL = SMARTWATCH_S;
    /** The band whose "M" firmware needs special handling (see JPodProfile.isMVersion). */
    public static final UUID PROFILE_UUID = WRIST_BAND;
    public static final UUID Q60_SERVICE = VENDOR_SERVICE;

    // The same models under the names the settings use: the first band is the default one, the
    // HR smartwatches pick heart rate automatically, the 2 MB models are the mini (Wristcare HR),
    // HR (VHR) and vertical (R/Z) watches, which also have the styled display.
    public static final UUID DEFAULT_BAND = WRIST_BAND;
    public static final UUID LEGACY_BAND = WRISTBAND_X;
    public static final UUID LED_BAND = WRISTBAND_X2;
    public static final UUID INTERNAL_HR_BAND = WRISTBAND_HR;
    public static final UUID INTERNAL_HR_BAND_2 = WRISTBAND_X_HR;
    public static final UUID INTERNAL_HR_BAND_3 = WRISTBAND_HR2;
    public static final UUID INTERNAL_HR_BAND_4 = WRISTBAND_HR3;
    public static final UUID AUTO_HR_BAND = SMARTWATCH_MHR;
    public static final UUID AUTO_HR_BAND_2 = SMARTWATCH_LHR;
    public static final UUID JPOD_WATCH = SMARTWATCH_SHR;
    public static final UUID MINI_WATCH = WRISTCARE_HR;
    public static final UUID HR_WATCH = SMARTWATCH_VHR;
    public static final UUID VERTICAL_WATCH = FITNESSWATCH_R;
    public static final UUID VERTICAL_WATCH_2 = GPS_WATCH_R;
    public static final UUID VERTICAL_WATCH_3 = FITNESSWATCH_Z;
    public static final UUID VERTICAL_WATCH_4 = GPS_WATCH_Z;
    public static final UUID STYLE_DEVICE_UUID_1 = VERTICAL_WATCH;
    public static final UUID STYLE_DEVICE_UUID_2 = VERTICAL_WATCH_2;
    public static final UUID STYLE_DEVICE_UUID_3 = VERTICAL_WATCH_3;
    public static final UUID STYLE_DEVICE_UUID_4 = VERTICAL_WATCH_4;
    public static final UUID MID_FIRMWARE_DEVICE_UUID = WRISTBAND_HR3;

    /** Devices kept in the main sensor slot: the wearables and the speed sensors, not the HRM. */
    public static boolean isSensorDevice(UUID uuid) {
        return isVendorUuid(uuid) || CSC.equals(uuid) || FOOTPOD.equals(uuid);
    }

    public static boolean isSupported(UUID uuid) {
        return isSensorDevice(uuid) || HRM.equals(uuid);
    }

    public static boolean isCompatible(UUID uuid) {
        return isVendorUuid(uuid);
    }

    /** Wearables of this vendor: their firmware sections and services are known. */
    public static boolean isKnown(UUID uuid) {
        return isVendorUuid(uuid);
    }

    public static boolean isKnownService(UUID uuid) {
        return isVendorUuid(uuid);
    }

    /** Models with a heart-rate sensor (bit 0x1000 of the model code). */
    public static boolean isFlare(UUID uuid) {
        return hasBit12Set(uuid);
    }

    /** GPS models (bit 0x2000), whose large firmware sections take the special write mode. */
    public static boolean isSpecialUuid(UUID uuid) {
        return isExtendedVendorUuid(uuid);
    }

    /** The all-in-one models keep a second text buffer. */
    public static boolean supportsTextBuffer(UUID uuid) {
        return ALL_IN_ONE_UUID_1.equals(uuid) || ALL_IN_ONE_UUID_2.equals(uuid) || ALL_IN_ONE_UUID_3.equals(uuid)
                || ALL_IN_ONE_UUID_4.equals(uuid) || ALL_IN_ONE_UUID_5.equals(uuid) || ALL_IN_ONE_UUID_6.equals(uuid);
    }

    /** Watch models with heart rate, by model name, e.g. "Smartwatch SHR", or the catalog's model of bit 0x1000. */
    public static boolean isQ6xModel(String model) {
        DeviceCatalog.DeviceModel known = DeviceCatalog.DEVICE_MATCHER.findMatch(null, null, model, null);
        return model != null && (model.contains("HR") || known != null && isFlare(known.profileUuid));
    }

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

    // The device-model numbers the screens use (DeviceUtils.getDeviceType): model n is the n-th
    // vendor model UUID above, in declaration order.
    public static final UUID DEVICE_UUID_0 = VENDOR_CHAR_0030;
    public static final UUID DEVICE_UUID_1 = VENDOR_CHAR_0062;
    public static final UUID DEVICE_UUID_2 = VENDOR_CHAR_1062;
    public static final UUID DEVICE_UUID_3 = VENDOR_CHAR_0066;
    public static final UUID DEVICE_UUID_4 = VENDOR_CHAR_1066;
    public static final UUID DEVICE_UUID_5 = VENDOR_CHAR_0068;
    public static final UUID DEVICE_UUID_6 = VENDOR_CHAR_1068;
    public static final UUID DEVICE_UUID_7 = VENDOR_CHAR_1069;
    public static final UUID DEVICE_UUID_8 = VENDOR_CHAR_0070;
    public static final UUID DEVICE_UUID_9 = VENDOR_CHAR_1070;
    public static final UUID DEVICE_UUID_10 = VENDOR_CHAR_0072;
    public static final UUID DEVICE_UUID_11 = VENDOR_CHAR_1072;
    public static final UUID DEVICE_UUID_12 = VENDOR_CHAR_0077;
    public static final UUID DEVICE_UUID_13 = VENDOR_CHAR_1077;
    public static final UUID DEVICE_UUID_14 = VENDOR_CHAR_1177;
    public static final UUID DEVICE_UUID_15 = VENDOR_CHAR_1080;
    public static final UUID DEVICE_UUID_16 = VENDOR_CHAR_1082;
    public static final UUID DEVICE_UUID_17 = VENDOR_CHAR_3082;
    public static final UUID DEVICE_UUID_18 = VENDOR_CHAR_1090;
    public static final UUID DEVICE_UUID_19 = VENDOR_CHAR_3090;
    // Models by the device-type number DeviceUtils.getDeviceType gives them (UUID_n has type n);
    // UUID_11_ALT is the model UUID getDeviceType leaves without a type of its own.
    public static final UUID UUID_11 = DEVICE_UUID_9;
    public static final UUID UUID_11_ALT = DEVICE_UUID_10;
    public static final UUID UUID_13 = DEVICE_UUID_14;
    public static final UUID UUID_14 = DEVICE_UUID_15;
    public static final UUID UUID_15 = DEVICE_UUID_16;
    public static final UUID UUID_16 = DEVICE_UUID_17;
    public static final UUID UUID_17 = DEVICE_UUID_18;
    public static final UUID UUID_18 = DEVICE_UUID_19;

    // Watch groups of the connecting dialog: types 15-18, types 13-14 and type 11.
    public static final UUID GROUP_ONE_UUID_1 = UUID_15;
    public static final UUID GROUP_ONE_UUID_2 = UUID_16;
    public static final UUID GROUP_ONE_UUID_3 = UUID_17;
    public static final UUID GROUP_ONE_UUID_4 = UUID_18;
    public static final UUID GROUP_TWO_UUID_1 = UUID_13;
    public static final UUID GROUP_TWO_UUID_2 = UUID_14;
    public static final UUID GROUP_THREE_UUID_1 = UUID_11;
    public static final UUID GROUP_THREE_UUID_2 = UUID_11_ALT;

    /** The models with the longer touch-tutorial cycle, those with a fifth sweep frame: device types 16 and 18. */
    public static boolean isEnhancedDevice(UUID uuid) {
        return GROUP_ONE_UUID_2.equals(uuid) || GROUP_ONE_UUID_4.equals(uuid);
    }

    // The workout screens: an external heart-rate sensor is stored and scanned under the HRM
    // profile; the watches with their own heart rate (the HR bands, then the HR smartwatches and
    // 2 MB models) count as supported; max heart rate goes to the all-in-one models.
    public static final UUID HEART_RATE = PROFILE_HRM;
    public static final UUID HEART_RATE_DEVICE = PROFILE_HRM;
    public static final UUID HEART_RATE_SCAN = PROFILE_HRM;
    public static final UUID HEART_RATE_SENSOR = PROFILE_HRM;
    public static final UUID LEGACY_HR_WATCH = INTERNAL_HR_BAND_2;
    public static final UUID SUPPORTED_WATCH_1 = INTERNAL_HR_BAND;
    public static final UUID SUPPORTED_WATCH_2 = INTERNAL_HR_BAND_2;
    public static final UUID SUPPORTED_WATCH_3 = INTERNAL_HR_BAND_3;
    public static final UUID SUPPORTED_WATCH_4 = INTERNAL_HR_BAND_4;
    public static final UUID SPECIAL_WATCH_1 = AUTO_HR_BAND;
    public static final UUID SPECIAL_WATCH_2 = AUTO_HR_BAND_2;
    public static final UUID SPECIAL_WATCH_3 = JPOD_WATCH;
    public static final UUID SPECIAL_WATCH_4 = MINI_WATCH;
    public static final UUID SPECIAL_WATCH_5 = HR_WATCH;
    public static final UUID SPECIAL_WATCH_6 = VERTICAL_WATCH;
    public static final UUID SPECIAL_WATCH_7 = VERTICAL_WATCH_2;
    public static final UUID SPECIAL_WATCH_8 = VERTICAL_WATCH_3;
    public static final UUID SPECIAL_WATCH_9 = VERTICAL_WATCH_4;
    public static final UUID JPOD_DEVICE_UUID = JPOD_WATCH;
    public static final UUID MAX_HR_DEVICE_UUID_1 = ALL_IN_ONE_UUID_1;
    public static final UUID MAX_HR_DEVICE_UUID_2 = ALL_IN_ONE_UUID_2;
    public static final UUID MAX_HR_DEVICE_UUID_3 = ALL_IN_ONE_UUID_3;
    public static final UUID MAX_HR_DEVICE_UUID_4 = ALL_IN_ONE_UUID_4;
    public static final UUID MAX_HR_DEVICE_UUID_5 = ALL_IN_ONE_UUID_5;
    public static final UUID MAX_HR_DEVICE_UUID_6 = ALL_IN_ONE_UUID_6;
    // Heart-rate watch modes: A are the smartwatches (A_3 the jpod watch, whose newer firmware has
    // the extended modes), C the HR watch, D and E the vertical R and Z watches.
    public static final UUID VARIANT_A_1 = AUTO_HR_BAND;
    public static final UUID VARIANT_A_2 = AUTO_HR_BAND_2;
    public static final UUID VARIANT_A_3 = JPOD_WATCH;
    public static final UUID VARIANT_A_4 = MINI_WATCH;
    public static final UUID VARIANT_C = HR_WATCH;
    public static final UUID VARIANT_D_1 = VERTICAL_WATCH;
    public static final UUID VARIANT_D_2 = VERTICAL_WATCH_2;
    public static final UUID VARIANT_E_1 = VERTICAL_WATCH_3;
    public static final UUID VARIANT_E_2 = VERTICAL_WATCH_4;

    // --- settings ---
    // The model groups the settings page shows its options for: the basic bands, the bands with
    // message display, the clock-face and mode-display watches, the watches with shake alerts, the
    // bands with gesture screen-on, and the fixed-wear (vertical) watches.
    public static final UUID BASIC_WATCH_1 = WRIST_BAND;
    public static final UUID BASIC_WATCH_2 = WRISTBAND_X;
    public static final UUID LEGACY_WATCH_1 = WRISTBAND_XE;
    public static final UUID LEGACY_WATCH_2 = WRISTBAND_HR;
    public static final UUID QUICK_LED_WATCH = WRIST_BAND;
    public static final UUID MESSAGE_WATCH_1 = WRISTBAND_X2;
    public static final UUID MESSAGE_WATCH_2 = WRISTBAND_HR2;
    public static final UUID MESSAGE_WATCH_3 = WRISTBAND_HR3;
    public static final UUID CLOCK_FACE_WATCH = SMARTWATCH_M;
    public static final UUID MODE_DISPLAY_WATCH = SMARTWATCH_SHR;
    public static final UUID SHAKE_WATCH_1 = SMARTWATCH_MHR;
    public static final UUID SHAKE_WATCH_2 = SMARTWATCH_L;
    public static final UUID SHAKE_WATCH_3 = SMARTWATCH_LHR;
    public static final UUID SHAKE_WATCH_4 = SMARTWATCH_S;
    public static final UUID FIXED_WEAR_UUID = FITNESSWATCH_R;
    public static final UUID FIXED_WEAR_ALT_UUID = FITNESSWATCH_Z;
    public static final UUID SPECIAL_WATCH_UUID = SMARTWATCH_VHR;
    public static final UUID LEGACY_WATCH_UUID_1 = WRIST_BAND;
    public static final UUID LEGACY_WATCH_UUID_2 = WRISTBAND_X;
    public static final UUID LEGACY_WATCH_UUID_3 = WRISTBAND_X_HR;
    public static final UUID LEGACY_WATCH_UUID_4 = WRISTBAND_XE;
    public static final UUID LEGACY_WATCH_UUID_5 = WRISTBAND_HR;
    public static final UUID LEGACY_WATCH_UUID_6 = WRISTBAND_X2;
    public static final UUID LEGACY_WATCH_UUID_7 = WRISTBAND_HR2;
    public static final UUID LEGACY_WATCH_UUID_8 = WRISTBAND_HR3;
    public static final UUID LEGACY_WATCH_UUID_9 = SMARTWATCH_M;
    public static final UUID LEGACY_WATCH_UUID_10 = SMARTWATCH_MHR;
    public static final UUID LEGACY_WATCH_UUID_11 = SMARTWATCH_L;
    public static final UUID GESTURE_BAND_UUID_1 = WRISTBAND_X2;
    public static final UUID GESTURE_BAND_UUID_2 = WRISTBAND_HR2;
    public static final UUID GESTURE_BAND_UUID_3 = WRISTBAND_HR3;
    public static final UUID GESTURE_BAND_UUID_4 = SMARTWATCH_M;
    public static final UUID GESTURE_BAND_UUID_5 = SMARTWATCH_MHR;
    public static final UUID GESTURE_BAND_UUID_6 = SMARTWATCH_L;
    public static final UUID GESTURE_BAND_UUID_7 = SMARTWATCH_LHR;

    // --- setup wizard ---
    // The models the wizard finishes without the touch-step tutorial: those outside
    // DeviceUtils.hasFeatureB (types 3, 4, 10, 11, 13-18). UUID_P is the default model the wizard's
    // strings name, as DEVICE_UUID_0 is for DeviceUtils.replaceDeviceNames.
    public static final UUID UUID_P = DEVICE_UUID_0;
    public static final UUID UUID_Q = DEVICE_UUID_1;
    public static final UUID UUID_R = DEVICE_UUID_4;
    public static final UUID UUID_X = DEVICE_UUID_5;
    public static final UUID UUID_Y = DEVICE_UUID_6;
    public static final UUID UUID_Z = DEVICE_UUID_7;
    public static final UUID UUID_A = DEVICE_UUID_10;
    public static final UUID UUID_B = DEVICE_UUID_11;
    public static final UUID UUID_C = DEVICE_UUID_12;
    public static final UUID UUID_D = DEVICE_UUID_13;
    // The wizard's scan lists watches by their wearable service, not by the heart-rate service
    // that HR watches and chest straps also advertise.
    public static final UUID IGNORED_SERVICE = SERVICE_HRM;
}
