package com.pelvador.ilib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.pelvador.bluetooth.le.BleDevice;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Known device models and their display names. Resolves which profile UUID to use for a
 * Bluetooth device from its name and address. Also holds a few debugging helpers.
 */
public final class DeviceCatalog {
    /**
     * Static-only holder; it is never instantiated.
     */
    private DeviceCatalog () { }


    /**
     * Always null, so checkPackageFlag always takes its no-tag branch, and
     * DeviceMatcher.fallbackName is always null.
     */
    private static final String NO_TAG = null;

    private static String overrideText;


    /**
     * The shared DeviceMatcher instance.
     */
    public static final DeviceMatcher DEVICE_MATCHER;

    static {
        // Order matters: findMatch returns the first model that matches. Several models share
        // address prefixes, such as the X and HR models, and the names decide between them.
        // "Wristband HR" appears twice, so a name-only match for it always picks the X-address
        // model.
        DeviceModel[] models = new DeviceModel[]{

            // HRM
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_HRM, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_HRM,
                    new String[]{"HRM"},
                    new String[]{"00:18:8C:30", "00:18:8C:31"}),

            // Q-Band
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_WRIST_BAND, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Wrist Band", "Q-Band"},
                    new String[]{"00:18:8C:36"}),

            // Q-Band X
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_WRISTBAND_X, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Wristband X"},
                    new String[]{"00:18:8C:37", "00:18:8C:39"}),

            // Q-Band HR (X addresses)
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_WRISTBAND_HR, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Wristband HR"},
                    new String[]{"00:18:8C:37", "00:18:8C:39"}),

            // Q-Band EX
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_WRISTBAND_EX, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Wristband EX", "Wristband XE"},
                    new String[]{"00:18:8C:50", "00:18:8C:51"}),

            // Q-Band HR (EX addresses)
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_WRISTBAND_HR_EX, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Wristband HR"},
                    new String[]{"00:18:8C:50", "00:18:8C:51"}),

            // Q-Band X2
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_WRISTBAND_X2, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Wristband X2"},
                    new String[]{"00:18:8C:52", "00:18:8C:53", "00:18:8C:58", "00:18:8C:59"}),

            // Q-Band HR+
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_WRISTBAND_HR2, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Wristband HR2"},
                    new String[]{"00:18:8C:52", "00:18:8C:53", "00:18:8C:56", "00:18:8C:57"}),

            // Q-Band HR3
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_WRISTBAND_HR3, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Wristband HR3"},
                    new String[]{"00:18:8C:60", "00:18:8C:61"}),

            // Q-Watch M
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_SMARTWATCH_M, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Smartwatch M"},
                    new String[]{"00:18:8C:33"}),

            // Q-Watch MHR
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_SMARTWATCH_MHR, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Smartwatch MHR"},
                    new String[]{"00:18:8C:33"}),

            // Q-Watch L
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_SMARTWATCH_L, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Smartwatch L"},
                    new String[]{"00:18:8C:35"}),

            // Q-Watch LHR
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_SMARTWATCH_LHR, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Smartwatch LHR"},
                    new String[]{"00:18:8C:35"}),

            // Q-Watch S
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_SMARTWATCH_S, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Smartwatch S"},
                    new String[]{"00:18:8C:54"}),

            // Q-Watch SHR
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_SMARTWATCH_SHR, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Smartwatch SHR"},
                    new String[]{"00:18:8C:54"}),

            // Q-Watch VHR
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_SMARTWATCH_VHR, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Smartwatch VHR"},
                    new String[]{"00:18:8C:55"}),

            // Q-Band Care
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_WRISTCARE_HR, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Wristcare HR"},
                    new String[]{"00:18:8C:62"}),

            // Q-Watch R
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_FITNESSWATCH_R, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Fitnesswatch R"},
                    new String[]{"00:18:8C:63"}),

            // Q-Watch RG
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_GPS_WATCH_R, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"GPS Watch R"},
                    new String[]{"00:18:8C:66"}),

            // Q-Watch Z
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_FITNESSWATCH_Z, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"Fitnesswatch Z"},
                    new String[]{"00:18:8C:67"}),

            // Q-Watch ZG
            new DeviceModel(com.pelvador.bluetooth.le.BleUuids.PROFILE_GPS_WATCH_Z, com.pelvador.bluetooth.le
                    .BleUuids.SERVICE_WEARABLE,
                    new String[]{"GPS Watch Z"},
                    new String[]{"00:18:8C:68"}),

        };

        // Display names for the advertised model names.
        Map<String, String> m = new HashMap<>();

        m.put("Wrist Band", "Q-Band");
        m.put("Wristband X", "Q-Band X");
        m.put("Wristband XE", "Q-Band EX");
        m.put("Wristband EX", "Q-Band EX");
        m.put("Wristband X2", "Q-Band X2");
        m.put("Smartwatch M", "Q-Watch M");
        m.put("Smartwatch L", "Q-Watch L");
        m.put("Smartwatch S", "Q-Watch S");
        m.put("Wristband HR", "Q-Band HR");
        m.put("Wristband HR2", "Q-Band HR+");
        m.put("Wristband HR3", "Q-Band HR3");
        m.put("Smartwatch MHR", "Q-Watch MHR");
        m.put("Smartwatch LHR", "Q-Watch LHR");
        m.put("Smartwatch SHR", "Q-Watch SHR");
        m.put("Smartwatch VHR", "Q-Watch VHR");
        m.put("Wristcare HR", "Q-Band Care");
        m.put("Fitnesswatch R", "Q-Watch R");
        m.put("GPS Watch R", "Q-Watch RG");
        m.put("Fitnesswatch Z", "Q-Watch Z");
        m.put("GPS Watch Z", "Q-Watch ZG");

        DEVICE_MATCHER = new DeviceMatcher(models, m);
        // Loading this class installs the matcher as BleDevice's global resolver. Code that needs
        // resolution must touch DeviceCatalog first.
        BleDevice.resolver = DEVICE_MATCHER;
    }


    public static class DeviceModel {
        public final UUID profileUuid;
        public final UUID serviceUuid;
        public final String[] nameFilters;
        final String[] addressPrefixes;

        private DeviceModel(UUID profileUuid, UUID serviceUuid, String[] nameFilters,
                    String[] addressPrefixes) {
            this.profileUuid = profileUuid;
            this.serviceUuid = serviceUuid;
            this.nameFilters = nameFilters;
            this.addressPrefixes = addressPrefixes;
        }

        /**
         * A null argument means "don't care" for that criterion, but if all four are absent
         * nothing matches. An empty, non-null name fails the name check, because equals finds no
         * filter equal to "".
         */
        public boolean matches(UUID expectedProfile, UUID expectedService, String expectedName,
                    String expectedAddress) {
            // No data available.
            if (expectedProfile == null
                        && expectedService == null
                        && TextUtils.isEmpty(expectedName)
                        && TextUtils.isEmpty(expectedAddress)) {
                return false;
            }

            boolean matchProfile = (expectedProfile == null)
                        || profileUuid.equals(expectedProfile);

            boolean matchService = (expectedService == null)
                        || serviceUuid.equals(expectedService);

            boolean matchName = expectedName == null;
            for (String name : nameFilters) {
                if (name.equals(expectedName)) {
                    matchName = true;
                    break;
                }
            }

            // Address prefixes are compared case-sensitively with startsWith, so lowercase hex
            // addresses never match.
            boolean matchAddress = expectedAddress == null;
            if (expectedAddress != null) {
                for (String prefix : addressPrefixes) {
                    if (expectedAddress.startsWith(prefix)) {
                        matchAddress = true;
                        break;
                    }
                }
            }

            return matchProfile && matchService && matchName && matchAddress;
        }
    }

    /**
     * Resolver that helps the API to find the correct UUID to connect to.
     */
    public static class DeviceMatcher implements BleDevice.UuidResolver {
        public final int version = 1;
        public final String fallbackName = NO_TAG;

        public final DeviceModel[] models;
        public final Map<String, String> displayNames;

        public String lastName;
        public String nameHint;
        public String addressHint;
        public String displayNameOverride;

        public int matchCount;

        private DeviceMatcher(DeviceModel[] models, Map<String, String> displayNames) {
            this.models = models;
            this.displayNames = displayNames;
            this.lastName = "";
        }

        @Override
        public UUID resolve(BluetoothDevice device) {
            UUID result = null;
            String name = device.getName();
            String addr = device.getAddress();
            DeviceModel model = null;
            if (!TextUtils.isEmpty(name)) {
                model = findMatch(null, null, name, addr);
                // Retry skipping the address
                if (model == null) {
                    model = findMatch(null, null, name, null);
                }
            }
            if (model == null) {
                model = findMatch(null, null, null, addr);
            }
            if (model != null) {
                result = model.profileUuid;
            }
            return result;
        }

        /**
         * Unknown names are returned unchanged, and so is null.
         */
        public String displayName(String name) {
            String twin = displayNames.get(name);
            return twin != null ? twin : name;
        }

        public DeviceModel findMatch(UUID profileUuid, UUID serviceUuid, String name,
                    String address) {
            for (DeviceModel model : models) {
                if (model.matches(profileUuid, serviceUuid, name, address)) {
                    return model;
                }
            }
            return null;
        }
    }


    /** Record types whose bit is set here are skipped when records are downloaded. */
    public static final class ProductCatalog {
        public static int enabledMask;
    }

    /** The product code the server knows a model by. */
    public static final class Product {
        /** The model number of a vendor UUID (its second field, e.g. 0x1062), else 0. */
        public static int toCode(UUID type) {
            return com.pelvador.bluetooth.le.BleUuids.isVendorUuid(type)
                    ? com.pelvador.bluetooth.le.BleUuids.parseUuidField(type.toString(), 2) : 0;
        }
    }


    /**
     * Returns whether bit {@code flag} is enabled for this application: always when no tag is
     * configured, otherwise only when the package name is one of the listed ones.
     */
    public static boolean checkPackageFlag(Context context, int flag) {
        boolean result = false;
        String[] values = {"com.pelvador.ilife"};
        int bit = 0;
        if (NO_TAG != null) {
            String name = context.getPackageName();
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(name)) {
                    bit = 1;
                    break;
                }
            }
        } else {
            bit = 1;
        }
        // flag should be in 0..31; Java masks the shift count, so 33 acts like 1. With bit set,
        // any flag returns true.
        int mask = 1 << flag;
        result = ((bit != 0 ? mask : 0) & mask) != 0;

        return result;
    }


    /**
     * With slash true the suffix is appended to the current text, starting from "" if there is
     * none; otherwise it replaces the text. A null suffix is ignored.
     */
    public static void appendOverride(String suffix, boolean slash) {
        if (suffix != null) {
            synchronized (DeviceCatalog.class) {
                String text = overrideText;
                if (slash) {
                    if (text == null) {
                        text = "";
                    }
                    text += suffix;
                } else {
                    text = suffix;
                }
                overrideText = text;
            }
        }
    }

    public static void clearOverride() {
        synchronized (DeviceCatalog.class) {
            overrideText = null;
        }
    }

    /**
     * Never returns null; an unset override reads as "".
     */
    public static String getOverride() {
        synchronized (DeviceCatalog.class) {
            String text = overrideText;
            if (text == null) {
                text = "";
            }
            return text;
        }
    }

    /**
     * Whether the stage-test marker file exists in the storage directory. The result is cached
     * after the first check.
     */
    private static Boolean stageTestCache;

    /**
     * Double-checked caching. stageTestCache is not volatile, so another thread may still see null
     * and repeat the file check, which yields the same value. The marker is checked once per
     * process, so later creation or deletion is not seen.
     */
    public static boolean isStageTest() {
        Boolean cache = stageTestCache;
        if (cache == null) {
            synchronized (DeviceCatalog.class) {
                cache = stageTestCache;
                if (cache == null) {
                    File marker = new File(StorageUtils.getStorageDir(false), "@voiis.stage.test543");
                    cache = marker.exists();
                    stageTestCache = cache;
                }
            }
        }
        return cache;
    }
}
