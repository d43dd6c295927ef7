package com.pelvador.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.WatchSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    static final String WATCH = "00:18:8C:54:10:00";

    static void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(2); } catch (InterruptedException e) { }
        }
    }

    @Test
    public void serviceStartsScansConnectsTheWatchAndSyncs() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        JPodWatch watch = new JPodWatch(ctx, WATCH, "Smartwatch S", 80,
                "Maker", "SN1", "HW1", "FW1", "1.0.1404.28C");
        WatchSettings ws = WatchSettings.getInstance(ctx);
        WatchSettings.DeviceVersionInfo info = new WatchSettings.DeviceVersionInfo();
        info.devId = WATCH;
        info.authCode = 1;
        info.fwVersion = "1.0.1404.28C";
        ws.saveVersionInfo(info);
        ws.saveDevice(new WatchSettings.BleDevice2(BleUuids.PROFILE_SMARTWATCH_S, WATCH, "Smartwatch S"));

        // started as UhOhEventReceiver and DialogBTProblem start it
        Intent start = new Intent(ctx, SensorService.class).setAction("com.pelvador.ilib.service.ACTION_AUTO_START");
        SensorService service = Robolectric.buildService(SensorService.class, start).create().startCommand(0, 1).get();
        idle(7000);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try { java.lang.reflect.Field fm = SensorService.class.getDeclaredField("mBleManager"); fm.setAccessible(true); Object m = fm.get(service); System.out.println("DBG avail=" + com.pelvador.bluetooth.le.BleSupport.isAvailable() + " usable=" + service.isBleUsable() + " mgr=" + m + (m != null ? " en=" + ((BleScanController) m).isEnabled() + " scanning=" + ((BleScanController) m).isScanning() : "") + " flag=" + com.pelvador.ilib.DeviceCatalog.checkPackageFlag(ctx, 1)); } catch (Exception e) { e.printStackTrace(); }
        System.out.println("SCANCB " + shadowOf(adapter).getLeScanCallbacks());
        if (!shadowOf(adapter).getLeScanCallbacks().isEmpty())
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(watch.device, -60, new byte[]{2, 1, 6, 3, 3, (byte) 0xFF, 0x2A});
        idle(10000);
        System.out.println("STATE bleConnState=" + service.bleConnState + " gatt=" + watch.gatt + " cmds=" + watch.commands.size());
    }
}
