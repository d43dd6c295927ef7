package com.pelvador.bluetooth.le.profile.jpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.gatt.ConnectionManager;
import com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage;
import com.pelvador.bluetooth.le.ResultCallback;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.epo.EpoManager;
import com.pelvador.ilib.epo.GpsTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchProfilesTest {
    static final String WATCH = "00:18:8C:54:10:00";

    final Context ctx = RuntimeEnvironment.getApplication();
    final List<JPodRecord> records = new ArrayList<>();
    final List<Integer> battery = new ArrayList<>();
    boolean finished, transferDone;

    final PodListener listener = new PodListener() {
        @Override public void onRecord(BleGattConnection c, JPodRecord rec, int status) {
            if (rec != null) records.add(rec);
        }

        @Override public void onFinish(BleGattConnection c) {
            finished = true;
        }

        @Override public void onBattery(BleGattConnection c, int status) {
            battery.add(status);
        }

        @Override public void onTransferDone(BleGattConnection c) {
            transferDone = true;
        }
    };

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    JPodWatch watch(int batteryLevel) {
        return new JPodWatch(ctx, WATCH, "Smartwatch S", batteryLevel,
                "Maker", "SN1", "HW1", "FW1", "1.0.1404.28C");
    }

    JPodProfile connect(JPodProfile conn) {
        conn.setListener(listener);
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.init();
        manager.addEntry(conn, new BleDevice(WATCH, null), 40000);
        manager.reconnectFirst();
        idle(5000);
        assertEquals(2, conn.getState());
        return conn;
    }

    @Test
    public void downloadGivesRecordsTimedByTheWatchClock() throws Exception {
        JPodWatch watch = watch(80);
        JPodProfile conn = new JPodProfile(ctx, "jpod", Looper.getMainLooper());
        conn.applyState(1);
        connect(conn);
        watch.recordBase = conn.layout.getRegionThree().span.start;

        long now = System.currentTimeMillis();
        // the watch clock (seconds) matches the phone now; records are 1000 s and later on it
        watch.clockSeconds = 4800;
        long c0 = 1000_000_000L;
        long t0 = now - 3800_000L;
        watch.writeRecord(5, 0, c0, com.pelvador.ilib.service.SensorServiceTest.panicPayload(watch, c0, t0 * 1000));
        watch.writeRecord(8, 0, c0 + 60_000_000L, new byte[]{70, 72, 0, 75});
        byte[] loc = new byte[30];
        loc[0] = 1; loc[2] = 24; loc[3] = 5;
        // the fix's time: the 7th, 10:30 and 45.5 s (second counts of 32.768 s and on read unsigned)
        loc[4] = (7 << 3) | (10 >> 2); loc[5] = (byte) (((10 & 3) << 6) | 30);
        JPodWatch.putLe(loc, 6, 45_500, 2);
        JPodWatch.putLe(loc, 10, 1, 4);
        JPodWatch.putLe(loc, 14, 473_000_000, 4);
        JPodWatch.putLe(loc, 18, 85_000_000, 4);
        watch.writeRecord(0xC, 0, c0 + 120_000_000L, loc);

        download(conn);
        assertEquals(3, records.size());
        assertEquals(5, records.get(0).getType());

        List<JPodRecord> orphans = new ArrayList<>();
        conn.processRecords(records, orphans);
        assertEquals(0, orphans.size());
        HeartRateRecord hr = (HeartRateRecord) records.get(1);
        assertEquals(3, hr.getItems().size());
        assertEquals(t0 + 60_000, hr.getTime(), 2000);
        assertEquals(t0 + 63_000, hr.getItems().get(2).getLocalTime(), 2000);
        LocationRecord location = (LocationRecord) records.get(2);
        assertEquals(47.3, location.getLocations().get(0).getLatitude(), 1e-6);
        assertEquals(java.time.Instant.parse("2024-05-07T10:30:45.500Z").toEpochMilli(),
                location.getLocations().get(0).getTime());
        assertEquals(t0 + 120_000, location.getTime(), 2000);
    }

    void download(JPodProfile conn) throws InterruptedException {
        conn.startDownload(null);
        for (int i = 0; i < 300 && !finished; i++) {
            idle(20);
            Thread.sleep(5);
        }
        assertTrue(finished);
    }

    @Test
    public void recordsBeforeTheFirstHeaderTakeItsTime() throws Exception {
        JPodWatch watch = watch(80);
        JPodProfile conn = new JPodProfile(ctx, "jpod", Looper.getMainLooper());
        conn.applyState(1);
        connect(conn);
        watch.recordBase = conn.layout.getRegionThree().span.start;
        long c0 = 1000_000_000L;
        long t0 = System.currentTimeMillis() - 3800_000L;
        // the watch clock was reset: it does not match the header's
        watch.clockSeconds = 2000;
        watch.writeRecord(8, 0, c0 - 60_000_000L, new byte[]{80});
        watch.writeRecord(5, 0, c0, com.pelvador.ilib.service.SensorServiceTest.panicPayload(watch, c0, t0 * 1000));
        watch.writeRecord(8, 0, c0 + 30_000_000L, new byte[]{90});

        download(conn);
        conn.processRecords(records, new ArrayList<>());
        assertEquals(3, records.size());
        assertEquals(t0 - 60_000, records.get(0).getTime());
        // the header keeps its own time; the rest of the newest group follows the watch clock now
        assertEquals(t0, records.get(1).getTime());
        assertEquals(System.currentTimeMillis() - 970_000, records.get(2).getTime(), 2000);
    }

    @Test
    public void mixedModelWithEmptyFirmwareVersionGetsItsRegions() {
        BleDevice device = new BleDevice(WATCH, com.pelvador.bluetooth.le.BleUuids.MIXED_FLASH_MODEL);
        device.setDeviceInfo(new com.pelvador.bluetooth.le.profile.BleDeviceInfo());
        JPodMemoryLayout layout = new JPodMemoryLayout(device);
        assertEquals(0x40000, layout.getRegionThree().span.start);
        assertEquals(0x80000, layout.getRegionNone().span.length);
    }

    @Test
    public void firmwareUpdateRefusedWithLowBattery() throws Exception {
        watch(50);
        JPodProfile conn = connect(new JPodProfile(ctx, "jpod", Looper.getMainLooper()));
        File fw = new File(ctx.getFilesDir(), "system_1.bin");
        try (FileOutputStream out = new FileOutputStream(fw)) {
            out.write(new byte[64]);
        }
        FirmwareImage image = new FirmwareImage("1.0.1405.01C", "en");
        image.addFile(fw);
        assertTrue(!image.isEmpty());

        conn.startTransfer(image, null);
        idle(100);
        assertEquals(List.of(303), battery);
    }

    @Test
    public void epoUploadWritesTheAppsEpoFilesToExpiredPages() throws Exception {
        // twelve 6-hour EPO records from the current block on, as the app keeps them (it reads the phone's clock again to
        // pick the records it writes and to check the pages: a block ending in less than half a minute is waited out first)
        while (System.currentTimeMillis() / 1000 % 21600 >= 21600 - 30) Thread.sleep(100);
        long gpsHour = GpsTimeUtils.unixToGpsSeconds(System.currentTimeMillis() / 1000) / 3600;
        long h0 = gpsHour - gpsHour % 6;
        byte[] file = new byte[12 * 2304];
        for (int i = 0; i < 12; i++) {
            JPodWatch.putLe(file, i * 2304, h0 + 6 * i, 3);
            Arrays.fill(file, i * 2304 + 3, (i + 1) * 2304, (byte) (i + 1));
        }
        File dir = new File(ctx.getFilesDir(), "gps_epo");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "EPO_GPS_3_1.DAT"))) {
            out.write(file);
        }
        // the manager is a process singleton: start from this test's files
        java.lang.reflect.Field single = EpoManager.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        EpoManager.getInstance(ctx, ctx.getFilesDir());

        JPodWatch watch = watch(80);
        JPodProfile conn = new JPodProfile(ctx, "jpod", Looper.getMainLooper());
        conn.applyState(1);
        connect(conn);
        final List<Integer> results = new ArrayList<>();
        ResultCallback cb = new ResultCallback() {
            @Override public void onResult(byte[] data, Object ctx, int status) {
                results.add(status);
            }
        };
        conn.updateEpo(false, cb);
        idle(5000);

        assertEquals(List.of(0), results);
        for (int i = 0; i < 12; i++) {
            int page = 0xB000 + i * 0x1000;
            assertEquals((byte) 0xA0, watch.flash[page]);
            long unixHour = GpsTimeUtils.gpsToUnixSeconds((h0 + 6 * i) * 3600) / 3600;
            assertEquals(unixHour, (watch.flash[page + 8] & 0xFF) | (watch.flash[page + 9] & 0xFF) << 8
                    | (watch.flash[page + 10] & 0xFF) << 16);
            assertTrue(Arrays.equals(Arrays.copyOfRange(file, i * 2304, (i + 1) * 2304),
                    Arrays.copyOfRange(watch.flash, page + 16, page + 16 + 2304)));
        }

        // pages still valid are kept
        int sent = watch.commands.size();
        conn.updateEpo(false, cb);
        idle(5000);
        assertEquals(List.of(0, 0), results);
        assertEquals(sent + 13, watch.commands.size());
    }

    @Test
    public void firmwareUpdateWritesTheImageAndTheWatchComesBackWithItsVersion() throws Exception {
        JPodWatch watch = watch(80);
        JPodProfile conn = new JPodProfile(ctx, "jpod", Looper.getMainLooper());
        conn.applyState(3);
        connect(conn);
        byte[] fw = new byte[5000];
        for (int i = 16; i < fw.length; i++) fw[i] = (byte) (i * 7);
        System.arraycopy("1.0.1405.01C".getBytes("US-ASCII"), 0, fw, 0, 12);
        File file = new File(ctx.getFilesDir(), "system_1.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(fw);
        }
        FirmwareImage image = new FirmwareImage("1.0.1405.01C", "en");
        image.addFile(file);

        conn.startTransfer(image, null);
        for (int i = 0; i < 120 && !transferDone; i++) idle(500);

        assertTrue(transferDone);
        assertEquals(1, watch.restarts);
        assertTrue(Arrays.equals(fw, Arrays.copyOf(watch.flash, fw.length)));
        assertEquals("1.0.1405.01C", conn.getDevice().getDeviceInfo().getFirmwareVersion());
        assertEquals(List.of(0), battery);
    }
}
