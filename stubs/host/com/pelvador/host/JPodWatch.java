/*
 * Stand-in for a JPod/Q60 watch (a device, which is not rebuilt): a GATT peer on Robolectric's
 * shadow Bluetooth classes. Besides Battery (0x180F) and Device Information (0x180A) it offers the
 * JPod service (0x2AFF) with the measurement (0x2A53, notify) and the command channel (0x2A55,
 * write/read/notify) and answers the command channel as the app's JPodBleProfile defines it: a
 * write is {cmd u8, arg u24 LE, data}, each read returns the next reply {status u8, payload}. It
 * keeps a flash memory (records, EPO pages, firmware), its clock and the settings parts written
 * to it; its live measures carry the day's steps of its action pages. Its clock runs on its
 * model's chip (the app's ChipType): a CSR watch counts microseconds and keeps a 32-bit time as two
 * 16-bit halves, high half first; an nRF watch counts 32768 Hz ticks and keeps it as one
 * little-endian word.
 */
package com.pelvador.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.profile.jpod.ChipType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class JPodWatch {
    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    public static final int MEASUREMENT = 0x2A53, COMMAND = 0x2A55;

    public final BluetoothDevice device;
    public final String address;
    /** An nRF watch (the app's ChipType for its model), else a CSR one. */
    public final boolean nrf;
    public BluetoothGatt gatt;

    /** Flash memory, erased (0xFF). */
    public final byte[] flash = new byte[0x200000];
    /** Record pages written; the newest is pageCount - 1. */
    public int pageCount;
    /** Device clock in seconds, sent with every info reply. */
    public long clockSeconds = 1000;
    /** Key handed over with a date sync (0: none); until it has one the watch answers its auth code. */
    public long key;
    public long authCode = 0x5A5A1234L;
    /** Info flags: bit 0 recording, bit 1 settings held. */
    public int flags = 3;
    /** Settings parts written (command 0x70..0x7B -> 16 bytes). */
    public final TreeMap<Integer, byte[]> settingParts = new TreeMap<>();
    /** Every command received, as written. */
    public final List<byte[]> commands = new ArrayList<>();
    /** Current function mask (MASK command); bit 2 restarts into the firmware in flash. */
    public int mask;
    /** Flash address of the firmware, whose 16-byte header starts with its version. */
    public int firmwareBase;
    public int restarts;
    /** When set, the watch refuses to erase or write its flash (status 1), as a failed transfer. */
    public boolean refuseFlash;
    /** Time-zone offset (minutes) of the last date sync. */
    public int zoneMinutes;

    private final BluetoothGattService battery, deviceInfo, jpod;
    private final BluetoothGattCharacteristic command;
    /** Flash address of record page 0. */
    public int recordBase;
    private int cursor = -1;
    private byte[] reply;

    /**
     * @param info Device Information strings: manufacturer (0x2A29), serial (0x2A25), hardware
     *             (0x2A27), firmware (0x2A26), software (0x2A28, the version the app reads)
     */
    public JPodWatch(Context ctx, String address, String name, int batteryLevel, String... info) {
        this.address = address;
        Arrays.fill(flash, (byte) 0xFF);
        BluetoothAdapter adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        nrf = ChipType.fromUuid(BleDevice.resolver.resolve(device)) == ChipType.SOC_NRF;

        battery = service(0x180F);
        characteristic(battery, 0x2A19, READ | NOTIFY, new byte[]{(byte) batteryLevel});
        deviceInfo = service(0x180A);
        int[] ids = {0x2A29, 0x2A25, 0x2A27, 0x2A26, 0x2A28};
        for (int i = 0; i < ids.length && i < info.length; i++)
            characteristic(deviceInfo, ids[i], READ, info[i].getBytes(StandardCharsets.US_ASCII));
        jpod = service(0x2AFF);
        characteristic(jpod, MEASUREMENT, NOTIFY, null);
        command = characteristic(jpod, COMMAND, READ | WRITE | NOTIFY, new byte[]{0});
    }

    public static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /** Writes a record page: type (low byte) and param, a 48-bit clock (us), then the payload. */
    public void writeRecord(int type, int param, long clock, byte[] payload) {
        int addr = recordBase + pageCount * 128;
        flash[addr] = (byte) type;
        flash[addr + 1] = (byte) param;
        putClock(flash, addr + 2, clock);
        System.arraycopy(payload, 0, flash, addr + 8, Math.min(payload.length, 120));
        pageCount++;
    }

    /** The chip's 48-bit clock of a time in us: 16 upper bits, then the low 32 bits as the chip keeps them. */
    public void putClock(byte[] b, int off, long us) {
        long clock = nrf ? us * 512 / 15625 : us;
        putLe(b, off, clock >>> 32, 2);
        putTime(b, off + 2, clock);
    }

    /** The low 32 bits of v as the chip keeps a 32-bit time. */
    public void putTime(byte[] b, int off, long v) {
        if (nrf) {
            putLe(b, off, v, 4);
        } else {
            putLe(b, off, v >>> 16 & 0xFFFF, 2);
            putLe(b, off + 2, v & 0xFFFF, 2);
        }
    }

    /** The time in us of the chip's 48-bit clock at off (putClock's inverse). */
    long getClock(byte[] b, int off) {
        long clock = getLe(b, off, 2) << 32 | getTime(b, off + 2);
        return nrf ? clock * 15625 / 512 : clock;
    }

    /** A 32-bit time as the chip keeps it (putTime's inverse). */
    long getTime(byte[] b, int off) {
        return nrf ? getLe(b, off, 4) : halves(b, off, 2);
    }

    public static void putLe(byte[] b, int off, long v, int len) {
        for (int i = 0; i < len; i++)
            b[off + i] = (byte) (v >>> (8 * i));
    }

    /**
     * Sends a notification of the measurement characteristic. A live measure (flags 0x80: steps u32
     * at 4) carries the day's steps the watch counted: those of its action pages (daySteps) on top
     * of the steps given, ones not yet paged.
     */
    public void notifyMeasure(byte[] value) {
        if ((value[0] & 0xC3) == 0x80 && value.length >= 8) {
            value = value.clone();
            putLe(value, 4, getLe(value, 4, 4) + daySteps(), 4);
        }
        BluetoothGattCharacteristic ch = jpod.getCharacteristic(uuid16(MEASUREMENT));
        ch.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
    }

    public static long getLe(byte[] b, int off, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--)
            v = v << 8 | (b[off + i] & 0xFF);
        return v;
    }

    /** u16 halves from off on, high half first (a wide clock: 3, a clock mark's phone time: 4). */
    static long halves(byte[] b, int off, int count) {
        long v = 0;
        for (int i = 0; i < count; i++)
            v = v << 16 | getLe(b, off + 2 * i, 2);
        return v;
    }

    /**
     * Steps of the watch's day, two a step action of its action pages (type 4), each placed by the
     * clock mark (type 5: its clock and the phone's time, us) before it; its day is that of its
     * clock at the last mark, both at the zone of the last date sync.
     */
    public long daySteps() {
        java.util.Map<Long, Long> days = new java.util.HashMap<>();
        long offset = Long.MIN_VALUE;
        for (int addr = recordBase; addr < recordBase + pageCount * 128; addr += 128) {
            if (flash[addr] == 5)
                offset = (getTime(flash, addr + 18) << 32 | getTime(flash, addr + 22)) - getClock(flash, addr + 12);
            if (flash[addr] != 4 || offset == Long.MIN_VALUE)
                continue;
            long t = getClock(flash, addr + 2), tick = 10_000_000L / (500 - (flash[addr + 1] & 0xFF));
            int type = 2;
            for (int p = addr + 8; p < addr + 128; p++) {
                int v = flash[p] & 0xFF;
                if (v == 0 || v >= 252) { // 252-254 tag the next action (253, 254 with a u16), 255 skips a u16
                    p += v > 252 ? 2 : 0;
                    type = v == 0 || v == 255 ? type : v;
                    continue;
                }
                if (v == 251) { // a 24-bit delta
                    v = (int) getLe(flash, p + 1, 3);
                    p += 3;
                }
                t += v * tick;
                if (type == 2)
                    days.merge(Math.floorDiv((t + offset) / 1000_000L + zoneMinutes * 60L, 86400), 2L, Long::sum);
                type = 2;
            }
        }
        long today = Math.floorDiv(offset / 1000_000L + clockSeconds + zoneMinutes * 60L, 86400);
        return offset == Long.MIN_VALUE ? 0 : days.getOrDefault(today, 0L);
    }

    /** 32-bit checksum of the 4 KiB block at addr: rotate left by one, add each byte. */
    public long blockCrc(int addr) {
        long crc = 0;
        for (int i = 0; i < 4096; i++) {
            crc = ((crc << 1) | (crc >>> 31 & 1)) + (flash[addr + i] & 0xFF);
            crc &= 0xFFFFFFFFL;
        }
        return crc;
    }

    private void onCommand(byte[] w) {
        commands.add(w);
        int cmd = w[0] & 0xFF;
        int arg = (w[1] & 0xFF) | (w[2] & 0xFF) << 8 | (w[3] & 0xFF) << 16;
        byte[] data = Arrays.copyOfRange(w, 4, w.length);
        cursor = -1;
        reply = new byte[]{0};
        switch (cmd) {
            case 2: case 16: // info
                reply = new byte[15];
                putLe(reply, 1, clockSeconds, 4);
                putLe(reply, 5, 0x20150417L, 4);
                putLe(reply, 9, flags, 4);
                putLe(reply, 13, pageCount, 2);
                break;
            case 3: // sample: seq, ticks, three axes, jumps, the ticks' upper 16 bits (nRF)
                reply = new byte[20];
                putLe(reply, 1, 1, 2);
                long ticks = nrf ? clockSeconds << 15 : clockSeconds * 1000000L >>> 16;
                putLe(reply, 3, ticks, 4);
                if (nrf)
                    putLe(reply, 15, ticks >>> 32, 2);
                break;
            case 6: // memory read from arg on
                cursor = arg;
                reply = null;
                break;
            case 8:
                mask = arg;
                if ((arg & 4) != 0)
                    new Handler(Looper.getMainLooper()).post(this::restart);
                break;
            case 10: // date sync: time u32, zone i16[, key u32]; answers the auth code, 0 once keyed
                zoneMinutes = (short) getLe(data, 4, 2);
                if (data.length >= 10)
                    key = (data[6] & 0xFF) | (data[7] & 0xFF) << 8 | (data[8] & 0xFF) << 16 | (long) (data[9] & 0xFF) << 24;
                reply = new byte[5];
                putLe(reply, 1, key != 0 ? 0 : authCode, 4);
                break;
            case 13: // checksum of a block
                reply = new byte[5];
                putLe(reply, 1, blockCrc(arg & ~0xFFF), 4);
                break;
            case 14: // prepare a block: erase it
                if (refuseFlash) {
                    reply[0] = 1;
                    break;
                }
                Arrays.fill(flash, arg & ~0xFFF, (arg & ~0xFFF) + 4096, (byte) 0xFF);
                break;
            case 15: // write data
                if (refuseFlash) {
                    reply[0] = 1;
                    break;
                }
                System.arraycopy(data, 0, flash, arg, data.length);
                break;
            default:
                if (cmd >= 0x70 && cmd <= 0x7B)
                    settingParts.put(cmd, data);
                break;
        }
    }

    /** Drops the link and boots the firmware in flash: Device Information then gives its version. */
    private void restart() {
        restarts++;
        int end = firmwareBase;
        while (end < firmwareBase + 16 && flash[end] != 0 && flash[end] != (byte) 0xFF)
            end++;
        String version = new String(flash, firmwareBase, end - firmwareBase, StandardCharsets.US_ASCII);
        deviceInfo.getCharacteristic(uuid16(0x2A28)).setValue(version.getBytes(StandardCharsets.US_ASCII));
        BluetoothManager manager = (BluetoothManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_DISCONNECTED, device);
        shadowOf(gatt).notifyDisconnection(address);
    }

    private byte[] nextReply() {
        if (cursor >= 0) {
            // a memory read crosses the radio link: it takes real time, as a watch's does, so the
            // app's threads run between the replies
            try { Thread.sleep(1); } catch (InterruptedException e) { }
            byte[] r = new byte[20];
            System.arraycopy(flash, cursor, r, 1, 19);
            cursor += 19;
            return r;
        }
        return reply != null ? reply : new byte[]{0};
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        for (BluetoothGattService s : new BluetoothGattService[]{battery, deviceInfo, jpod}) {
            shadowOf(newGatt).addDiscoverableService(s);
            for (BluetoothGattCharacteristic ch : s.getCharacteristics())
                if ((ch.getProperties() & NOTIFY) != 0)
                    shadowOf(newGatt).allowCharacteristicNotification(ch);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            shadowOf(newGatt).setGattCallback(new Peer(shadowOf(newGatt).getGattCallback()));
            BluetoothManager manager = (BluetoothManager) org.robolectric.RuntimeEnvironment
                    .getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    /** Sits between the shadow gatt and the app's callback to act on the command channel. */
    private class Peer extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Peer(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (ch == command && status == 0)
                onCommand(ch.getValue());
            app.onCharacteristicWrite(g, ch, status);
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            if (ch == command) {
                value = nextReply();
                ch.setValue(value);
            }
            app.onCharacteristicRead(g, ch, value, status);
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (ch == command)
                ch.setValue(nextReply());
            app.onCharacteristicRead(g, ch, status);
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(g, ch);
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }
    }

    private static BluetoothGattService service(int id) {
        return new BluetoothGattService(uuid16(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService s, int id, int props, byte[] value) {
        int perms = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid16(id), props, perms);
        if ((props & NOTIFY) != 0)
            ch.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        if (value != null)
            ch.setValue(value);
        s.addCharacteristic(ch);
        return ch;
    }
}
