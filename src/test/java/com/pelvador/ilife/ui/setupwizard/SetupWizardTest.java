package com.pelvador.ilife.ui.setupwizard;

import static com.pelvador.ilib.service.SensorServiceTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.CloudServer;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    static final String WATCH = "00:18:8C:54:10:00";


    static Class<?> current(SetupWizardActivity a) {
        SetupWizardFragment f = (SetupWizardFragment) a.getFragmentManager().findFragmentById(R.id.wizard_fragment);
        return f.getCurrentStep() == null ? null : f.getCurrentStep().getClass();
    }

    static void next(SetupWizardActivity a) {
        a.findViewById(R.id.button_bar_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advertise(JPodWatch watch) {
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            cb.onLeScan(watch.device, -60, new byte[]{2, 1, 6, 3, 3, (byte) 0xFF, 0x2A});
    }

    @org.junit.After
    public void endLauncher() {
        com.pelvador.ilife.ui.LauncherHost.end();
    }

    @Test
    public void wizardFindsConnectsAndRegistersTheWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        JPodWatch watch = new JPodWatch(app, WATCH, "Smartwatch S", 80,
                "Maker", "SN1", "HW1", "FW1", "1.0.1404.28C");
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "phone-1");
        CloudServer server = CloudServer.startWhenFree();
        try {
            run(app, watch, server);
        } finally {
            server.stop();
        }
    }

    private void run(Application app, JPodWatch watch, CloudServer server) {
        // from the app's start: the settings page's "Set up a watch"
        com.pelvador.ilife.ui.MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        com.pelvador.ilife.ui.settings.SettingsFragment page = com.pelvador.ilife.ui.settings.SettingsPageTest.openSettings(main);
        com.pelvador.ilife.ui.settings.SettingsPageTest.tap(page, "setting_wizard");
        Intent wizard = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<SetupWizardActivity> c = Robolectric.buildActivity(SetupWizardActivity.class, wizard).setup();
        SetupWizardActivity a = c.get();
        idleUntil(200, () -> false);
        assertEquals(WizardStep_Welcome2.class, current(a));
        while (current(a) != WizardStep_Scan.class) {
            Class<?> was = current(a);
            next(a);
            assertTrue("stuck at " + was, current(a) != was);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(idleUntil(3000, () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        advertise(watch);
        ListView list = a.findViewById(R.id.device_list);
        assertTrue(idleUntil(3000, () -> list.getAdapter().getCount() == 1));
        View item = list.getAdapter().getView(0, null, list);
        list.performItemClick(item, 0, 0);
        // the service scans for the chosen watch and connects it
        assertTrue(idleUntil(5000, () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        advertise(watch);
        // the watch's live measure: flags 0x80, status (byte 10) complete once it is worn
        byte[] m = new byte[19];
        m[0] = (byte) 0x80;
        m[10] = 1;
        assertTrue("at " + current(a), idleUntil(20000, () -> {
            if (watch.gatt != null) watch.notifyMeasure(m);
            return current(a) == WizardStep_Connected.class;
        }));
        next(a);
        assertEquals(WizardStep_UserInfo.class, current(a));
        next(a);
        assertEquals(WizardStep_SetDevice.class, current(a));
        // the device step reads the watch's handle (its date sync) and has the server check it
        WatchSettings ws = WatchSettings.getInstance(app);
        assertTrue(idleUntil(10000, () -> ws.getVersionInfo() != null && ws.getVersionInfo().authCode > 0));
        assertEquals(WATCH, ws.getVersionInfo().devId);
        assertEquals(WATCH, ws.getDeviceInfo().address);
        assertEquals(BleUuids.SMARTWATCH_SHR, ws.getDeviceInfo().uuid);
        assertTrue("at " + current(a), idleUntil(40000, () -> current(a) != WizardStep_SetDevice.class));
        // the watch took the server's key (its date sync answers 0 then) and the firmware is current
        assertEquals(WizardStep_SetNotification.class, current(a));
        assertTrue(watch.key > 0);
        a.findViewById(R.id.button_notificationSettings).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, asked.getAction());
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + com.pelvador.ilib.service.NotificationListener.class.getName());
        shadowOf(a).receiveResult(asked, android.app.Activity.RESULT_OK, null);
        assertTrue(idleUntil(1000, () -> current(a) == WizardStep_Finished.class));
        next(a);
        assertTrue(a.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).getResultCode());
        // back on the settings page, the screen-on time row reads the registered watch's
        shadowOf(main).receiveResult(wizard, android.app.Activity.RESULT_OK, null);
        assertEquals("5 s", page.findPreference("setting_device_led_sec").getSummary().toString());
        c.destroy();
        idleUntil(1000, () -> false);
        assertEquals(WATCH, WatchSettings.getInstance(app).getDeviceInfo().address);
        // the keyed watch's date sync answers 0: no server check is due any more
        assertEquals(0, WatchSettings.getInstance(app).getVersionInfo().authCode);
    }
}
