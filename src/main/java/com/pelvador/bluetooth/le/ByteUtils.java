/*
 * Little-endian helpers for the byte payloads of BLE packets, plus Android checks on location
 * permission and location services that decide whether BLE scanning can run. The integer readers
 * build on one another: readUnsignedShort joins two bytes, readInt joins two shorts,
 * readUnsignedInt masks readInt, readLong joins two unsigned ints, and readUint64 widens readLong
 * to a BigInteger. writeLittleEndian is the inverse of these readers, and readString decodes UTF-8
 * text that may end in a zero byte.
 */
package com.pelvador.bluetooth.le;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.math.BigInteger;

public final class ByteUtils {
    /**
     * Packs six colon-separated hex octets into the low 48 bits, first octet highest, e.g.
     * "01:02:03:04:05:06" gives 0x010203040506. Empty input or a part count other than six returns
     * 0, and a part that is not hex throws NumberFormatException.
     */
    public static long parseMacAddress(final String macAddress) {
        if (TextUtils.isEmpty(macAddress))
            return 0L;
        String[] tmp = TextUtils.split(macAddress, ":");
        if (tmp.length != 6)
            return 0L;
        long value = 0;
        for (int i = 0; i < 6; ++i)
            value = (value << 8) + Integer.valueOf(tmp[i], 16);
        return value;
    }

    /**
     * The cast to short sign-extends, so bytes FF 7F give 32767 and bytes 00 80 give -32768.
     */
    public static int readShort(byte[] data, int offset) {
        return (short) readUnsignedShort(data, offset);
    }

    public static int readInt(byte[] data, int offset) {
        // The low short comes from offset and the high short from offset + 2, so four bytes are
        // read; the result is negative when the last byte's top bit is set.
        return readUnsignedShort(data, offset) | (readUnsignedShort(data, offset + 2) << 16);
    }

    public static long readLong(byte[] data, int offset) {
        // Both halves are masked to unsigned values, so the low half cannot sign-extend into the
        // high 32 bits; eight bytes are read.
        return readUnsignedInt(data, offset) | (readUnsignedInt(data, offset + 4) << 32);
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xFF /*byte 0*/) | ((data[offset + 1] & 0xFF /*byte 1*/) << 8);
    }

    public static long readUnsignedInt(byte[] data, int offset) {
        return readInt(data, offset) & 0xFFFFFFFFL;
    }

    public static BigInteger readUint64(byte[] data, int offset) {
        BigInteger value = BigInteger.valueOf(readLong(data, offset));
        // A negative long means the top bit was set, and adding 2^64 restores the unsigned value,
        // e.g. -1 becomes 18446744073709551615.
        return value.signum() < 0 ? value.add(BigInteger.ONE.shiftLeft(64)) : value;
    }

    public static int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /**
     * True only when every bit of flag is set in value, so a flag of 0 always gives true.
     */
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    public static boolean hasLocationPermission(Context ctx) {
        // Runtime permissions start at API 23, so older releases pass without a check.
        if (android.os.Build.VERSION.SDK_INT < 23)
            return true;
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        // any one of the location permissions is enough
        return ctx.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || ctx.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || ctx.checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context ctx) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // A missing setting is treated as location off.
                return Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports scanning as disabled only when location is off, the stored preference is false or
     * absent, and BleScanner.getScanCount() returns 0.
     */
    public static boolean isBleScanDisabled(Context ctx) {
        ctx = ctx.getApplicationContext();
        if (isLocationEnabled(ctx))
            return false;
        if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("KEY_BLE_SCANWOLBS", false))
            return false;
        return BleScanner.getScanCount() == 0;
    }

    public static byte[] writeInt(int value, byte[] target) {
        return writeLittleEndian(value, 4, target, 0);
    }

    /**
     * If target is null or too short from offset, a new array of exactly length bytes is filled at
     * offset 0 instead, so callers must use the returned array. The lowest byte is written first,
     * e.g. writeInt(0x12345678) gives 78 56 34 12.
     */
    public static byte[] writeLittleEndian(long data, int length, byte[] target, int offset) {
        if (target == null || target.length - offset < length) {
            target = new byte[length];
            offset = 0;
        }
        for (int i = 0; i < length; ++i)
            target[offset + i] = (byte) ((data >>> (8 * i)) & 0xFF);
        return target;
    }

    public static String readString(byte[] data, int offset, int length) {
        // A length of zero or less means reading to the end of the array.
        if (length <= 0)
            length = data.length - offset;
        try {
            // Only one trailing zero byte is dropped as a terminator; any failure in indexing or
            // decoding falls through to the empty string.
            if (length > 0 && data[offset + length - 1] == 0)
                length -= 1;
            return new String(data, offset, length, "UTF-8");
        } catch (Exception ex) {
            // ignore
        }
        return "";
    }
}
