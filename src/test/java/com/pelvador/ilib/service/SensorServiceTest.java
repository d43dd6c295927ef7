package com.pelvador.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.WatchSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    static final String WATCH = "00:18:8C:54:10:00";

    /** Runs the main looper until the condition holds; TrackerHost works on its own thread. */
    static boolean waitFor(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException e) { }
        }
        return condition.getAsBoolean();
    }

    @Test
    public void startedServiceScansFindsAndConnectsTheRegisteredWatch() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        JPodWatch watch = new JPodWatch(ctx, WATCH, "Smartwatch S", 80,
                "Maker", "SN1", "HW1", "FW1", "3.3.1806.01P");
        // the watch as the setup wizard leaves it: registered and authorized
        final WatchSettings ws = WatchSettings.getInstance(ctx);
        WatchSettings.DeviceVersionInfo info = new WatchSettings.DeviceVersionInfo();
        info.devId = WATCH;
        info.fwVersion = "3.3.1806.01P";
        info.authCode = 1;
        ws.saveVersionInfo(info);
        ws.saveDevice(new WatchSettings.BleDevice2(BleUuids.PROFILE_SMARTWATCH_S, WATCH, "Smartwatch S"));

        // started as UhOhEventReceiver and DialogBTProblem start it
        Intent start = new Intent(ctx, SensorService.class).setAction("com.pelvador.ilib.service.ACTION_AUTO_START");
        final SensorService service = Robolectric.buildService(SensorService.class, start).create().startCommand(0, 1).get();
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue("scan started", waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 10000));

        // the watch advertises (flags: general discoverable; service 0x2AFF)
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(watch.device, -60,
                new byte[]{2, 1, 6, 3, 3, (byte) 0xFF, 0x2A});
        assertTrue("connected", waitFor(() -> service.getBleConnState() == 2 && service.getSnrState() == 1, 20000));
        // the device information read on connecting is stored
        assertTrue("device info", waitFor(() -> "FW1".equals(ws.getVersionInfo().fwVersion), 10000));
        assertEquals(WATCH, ws.getVersionInfo().devId);

        // a live measure puts the service into streaming state
        byte[] m = new byte[19];
        m[0] = (byte) 0x80;
        JPodWatch.putLe(m, 4, 1234, 4);
        m[17] = 72;
        watch.notifyMeasure(m);
        assertTrue("streaming", waitFor(() -> service.getSnrState() == 2, 10000));
    }
}
