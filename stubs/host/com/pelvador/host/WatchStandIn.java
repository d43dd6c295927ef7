/*
 * Stand-in for the watch (a device, which is not rebuilt): a GATT peer on Robolectric's shadow
 * Bluetooth classes. It advertises with a scan record (to an app allowed the location), offers
 * Battery (0x180F/0x2A19), Device Information (0x180A) and Heart Rate (0x180D/0x2A37) as the BLE
 * library reads them, answers reads with its stored values and sends heart-rate notifications. A
 * silent watch never answers a connect; one out of range drops its link and answers its last connect once back.
 */
package com.pelvador.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class WatchStandIn {
    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public final BluetoothDevice device;
    public final String address;
    public BluetoothGatt gatt;
    /** When set, connect attempts are never answered. */
    public boolean silent;
    public int connectAttempts;

    private final BluetoothGattService battery, deviceInfo, heartRate;

    /**
     * info holds the Device Information strings in the order manufacturer (0x2A29), serial
     * (0x2A25), hardware (0x2A27), firmware (0x2A26), software (0x2A28).
     */
    public WatchStandIn(Context ctx, String address, String name, int batteryLevel, String... info) {
        this.address = address;
        BluetoothAdapter adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);

        battery = service(0x180F);
        characteristic(battery, 0x2A19, READ | NOTIFY, new byte[]{(byte) batteryLevel});
        deviceInfo = service(0x180A);
        int[] ids = {0x2A29, 0x2A25, 0x2A27, 0x2A26, 0x2A28};
        for (int i = 0; i < ids.length && i < info.length; i++)
            characteristic(deviceInfo, ids[i], READ, info[i].getBytes(StandardCharsets.US_ASCII));
        heartRate = service(0x180D);
        characteristic(heartRate, 0x2A37, NOTIFY, null);
        characteristic(heartRate, 0x2A38, READ, new byte[]{2});
    }

    public static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /** Advertising data: flags (unless left out), then the complete list of 16-bit services. */
    public byte[] scanRecord(boolean withFlags) {
        byte[] uuids = {0x05, 0x03, 0x0D, 0x18, 0x0F, 0x18};
        if (!withFlags)
            return uuids;
        byte[] record = new byte[3 + uuids.length];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        System.arraycopy(uuids, 0, record, 3, uuids.length);
        return record;
    }

    /** Delivers one advertisement to the scan callback the app registered, as the phone (target 29) does only with the precise location allowed. */
    public void advertise(boolean withFlags) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (org.robolectric.RuntimeEnvironment.getApplication().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, scanRecord(withFlags));
    }

    /** Sends a notification of the given characteristic with a new value. */
    public void notify(int charId, byte[] value) {
        BluetoothGattCharacteristic ch = find(charId);
        ch.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
    }

    private BluetoothGattCharacteristic find(int charId) {
        for (BluetoothGattService s : new BluetoothGattService[]{battery, deviceInfo, heartRate}) {
            BluetoothGattCharacteristic ch = s.getCharacteristic(uuid16(charId));
            if (ch != null)
                return ch;
        }
        return null;
    }

    /** Out of range its link drops and connects go unanswered; back in range the last connect is answered. */
    public void outOfRange(boolean out) {
        silent = out;
        if (!out) {
            answer(gatt);
            return;
        }
        BluetoothManager manager = (BluetoothManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_DISCONNECTED, device);
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        connectAttempts++;
        gatt = newGatt;
        if (!silent)
            answer(newGatt);
    }

    private void answer(BluetoothGatt newGatt) {
        for (BluetoothGattService s : new BluetoothGattService[]{battery, deviceInfo, heartRate}) {
            shadowOf(newGatt).addDiscoverableService(s);
            for (BluetoothGattCharacteristic ch : s.getCharacteristics())
                if ((ch.getProperties() & NOTIFY) != 0)
                    shadowOf(newGatt).allowCharacteristicNotification(ch);
        }
        // The link comes up after connectGatt returns, as on a phone.
        new Handler(Looper.getMainLooper()).post(() -> {
            BluetoothManager manager = (BluetoothManager) org.robolectric.RuntimeEnvironment
                    .getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    private static BluetoothGattService service(int id) {
        return new BluetoothGattService(uuid16(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void characteristic(BluetoothGattService s, int id, int props, byte[] value) {
        int perms = BluetoothGattCharacteristic.PERMISSION_READ;
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid16(id), props, perms);
        if ((props & NOTIFY) != 0)
            ch.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        if (value != null)
            ch.setValue(value);
        s.addCharacteristic(ch);
    }
}
