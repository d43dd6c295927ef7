/*
 * Detects which BLE stack the platform offers, and stores it along with whether BLE device checks
 * are forced once init runs. detectStack tries each BleStack in declaration order and loads its
 * class by name. It rejects stub classes and unsupported platforms, and otherwise falls back to
 * UNKNOWN. isAvailable then needs both a default adapter and a known stack. BleScanner reads
 * isForced to skip its vendor address checks.
 */
package com.pelvador.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

import com.pelvador.ilib.DeviceCatalog;

public final class BleSupport {
    private static boolean forced;
    /**
     * Null until init runs, which isAvailable treats as not available.
     */
    static BleStack stack;

    private BleSupport() {
    }

    /**
     * Only ANDROID43 has requirements: API 18 or newer and, when a context is given, the system LE
     * feature; a null context skips the feature check.
     */
    private static boolean isSupportedBy(Context context, BleStack bleStack) {

        if (bleStack == BleStack.ANDROID43) {
            if (Build.VERSION.SDK_INT < 18)
                return false;
            boolean hasBleFeature;
            if (context != null) {
                hasBleFeature = context.getPackageManager().
                        hasSystemFeature("android.hardware.bluetooth_le");
                if (!hasBleFeature) {
                    return false;
                }
            }
        }

        return true;
    }

    public static BleStack detectStack(Context context) {
        BleStack[] stacks = BleStack.values();
        int count = stacks.length;
        for (int j = 0; j < count; j++) {
            BleStack candidate = stacks[j];
            try {
                // UNKNOWN has an empty class name, so loading fails and it is skipped; the loop
                // then ends at the UNKNOWN fallback.
                Class stackClass = Class.forName(candidate.getClassName());
                try
                {
                    // A marker field identifies a stub class, which does not count as available.
                    stackClass.getDeclaredField("DUMMY_STUB_cLAss");

                    // Thrown inside the outer try so the generic catch skips this candidate.
                    RuntimeException stubException = new RuntimeException(
                            "<Stub>");
                    throw stubException;
                } catch (NoSuchFieldException e) {
                }
            } catch (Exception e) {
                continue;
            }

            if (!isSupportedBy(context, candidate)) {
                continue;
            }
            return candidate;
        }
        return BleStack.UNKNOWN;
    }

    public static void init(Context context) {
        init(context, false);
    }

    /**
     * Synchronized so concurrent calls do not interleave the stack, flag and name updates. For any
     * package not ending in "action.ilife", the display-name map is cleared and refilled, so
     * repeated calls leave the same three entries.
     */
    public static void init(Context context, boolean force) {
        synchronized (BleSupport.class) {
            stack = detectStack(context);
            forced = force;
            String packageName = context.getPackageName();
            if(!packageName.endsWith("action.ilife")) {
                DeviceCatalog.DeviceMatcher matcher = DeviceCatalog.DEVICE_MATCHER;
                matcher.displayNames.clear();
                matcher.displayNames.put("Q-Band", "Wristband");
                matcher.displayNames.put("Wrist Band", "Wristband");
                matcher.displayNames.put("Wristband HR2", "Wristband HR+");
            }
        }
    }

    /**
     * False before init, since stack is still null.
     */
    public static boolean isAvailable() {
        if (!hasAdapter()) {
            return false;
        }
        return (stack != null) && (stack != BleStack.UNKNOWN);
    }

    public static boolean hasAdapter() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isForced() {
        return forced;
    }

    public static enum BleStack {
        ANDROID43("android.bluetooth.BluetoothGatt"),
        UNKNOWN("");

        private final String className;

        private BleStack(String className) {
            this.className = className;
        }

        public String getClassName() {
            return this.className;
        }
    }
}
