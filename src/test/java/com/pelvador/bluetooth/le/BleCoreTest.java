package com.pelvador.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.gatt.ConnectionManager;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.heartrate.HeartRateData;
import com.pelvador.bluetooth.le.profile.heartrate.HeartRateProfile;
import com.pelvador.host.WatchStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleCoreTest {
    static final String WATCH = "00:18:8C:54:10:00";

    Context ctx;
    final List<Integer> states = new ArrayList<>();
    final List<Integer> statuses = new ArrayList<>();
    final List<Object> values = new ArrayList<>();
    BleDeviceInfo info;

    final BleEventAdapter listener = new BleEventAdapter() {
        @Override
        public void onConnectionStateChanged(BleGattConnection c, BleDevice d, int status, int newState) {
            states.add(newState);
            statuses.add(status);
        }

        @Override
        public void onStatus(BleGattConnection c, int status) {
            values.add(status);
        }

        @Override
        public void onDeviceInfo(BleGattConnection c, BleDeviceInfo deviceInfo) {
            info = deviceInfo;
        }

        @Override
        public void onCharacteristicValue(BleGattConnection c, UUID uuid, Object value) {
            values.add(value);
        }
    };

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Connects a heart-rate connection to the watch the way the tracker host queues it. */
    HeartRateProfile connect(WatchStandIn watch) {
        HeartRateProfile conn = new HeartRateProfile(ctx, "hrm", Looper.getMainLooper());
        conn.setListener(listener);
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.init();
        manager.addEntry(conn, new BleDevice(watch.address, null), 40000);
        manager.reconnectFirst();
        return conn;
    }

    @Test
    public void scanFindsWatchAndDropsRecordWithoutFlags() {
        WatchStandIn watch = new WatchStandIn(ctx, WATCH, "Smartwatch S", 80);
        WatchStandIn hidden = new WatchStandIn(ctx, "00:18:8C:54:10:01", "Smartwatch S", 80);
        final List<BluetoothDevice> found = new ArrayList<>();
        final List<List<UUID>> uuids = new ArrayList<>();
        BleScanner scanner = new BleScanner(ctx);
        scanner.setListener(new BleScanner.ScanListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi, List<UUID> list) {
                found.add(device);
                uuids.add(list);
            }
        });
        assertTrue(scanner.startScan(10000, null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);

        hidden.advertise(false);
        watch.advertise(true);
        idle(100);

        assertEquals(1, found.size());
        assertEquals(WATCH, found.get(0).getAddress());
        assertEquals(BleUuids.HEART_RATE_SERVICE, uuids.get(0).get(0));
        assertEquals(BleUuids.SMARTWATCH_SHR, new BleDevice(found.get(0), null).uuid);
        // the scan ends by itself after its timeout
        idle(10000);
        assertTrue(!scanner.isScanning(true));
    }

    @Test
    public void connectReadsBatteryAndDeviceInfo() {
        WatchStandIn watch = new WatchStandIn(ctx, WATCH, "Smartwatch S", 77,
                "Maker", "SN123", "HW2", "FW3", "1.0.1404.28C");
        HeartRateProfile conn = connect(watch);
        idle(5000);

        assertEquals(2, conn.getState());
        assertTrue(values.contains(77));
        assertEquals(77, conn.readProfileValue(true));
        assertEquals("Maker", info.getManufacturer());
        // the address lies in the SHR range, whose name replaces the advertised one
        assertEquals("Smartwatch SHR", info.getModel());
        assertEquals("SN123", info.getSerialNumber());
        assertEquals("1.0.1404.28C", info.getFirmwareVersion());
        assertEquals("HW2", info.getHardwareRevision());
        assertEquals("1.0.1404.28C", conn.getDevice().getDeviceInfo().getFirmwareVersion());
    }

    @Test
    public void heartRateStrapNotificationsReachListener() {
        WatchStandIn watch = new WatchStandIn(ctx, WATCH, "HRM", 90,
                "Maker", "SN1", "HW", "FW", "SW");
        connect(watch);
        idle(5000);
        values.clear();

        // u8 rate 72
        watch.notify(0x2A37, new byte[]{0x00, 72});
        idle(100);
        // u16 rate 300, energy 5, two RR intervals of 512/1024 s and 1024/1024 s
        watch.notify(0x2A37, new byte[]{0x19, 0x2C, 0x01, 0x05, 0x00, 0x00, 0x02, 0x00, 0x04});
        idle(100);

        assertEquals(2, values.size());
        assertEquals(72, ((HeartRateData) values.get(0)).getHeartRate());
        HeartRateData data = (HeartRateData) values.get(1);
        assertEquals(300, data.getHeartRate());
        assertTrue(data.toString(), data.toString().contains("energyExp=5, RR-Interval=[0.5, 1.0]"));
    }

    @Test
    public void readStringPastTheEndOfAShortPacketGivesEmpty() {
        assertEquals("", ByteUtils.readString(new byte[]{'a', 'b'}, 1, 5));
        assertEquals("", ByteUtils.readString(new byte[]{'a', 'b'}, 4, 2));
    }

    @Test
    public void silentPeerTimesOutWith203AndRetries() {
        WatchStandIn watch = new WatchStandIn(ctx, WATCH, "Smartwatch S", 80);
        watch.silent = true;
        HeartRateProfile conn = connect(watch);
        idle(39000);
        assertEquals(1, conn.getState());

        idle(5000);
        assertTrue(statuses.contains(203));
        assertEquals(2, watch.connectAttempts);
        assertEquals(1, conn.getState());
    }
}
