package com.pelvador.ilife.ui.setupwizard;

import static com.pelvador.ilib.service.SensorServiceTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.CloudServer;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.HeartRateWatchSyncTest;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.service.SensorServiceTest;
import com.pelvador.ilife.ui.DeviceTouchStepActivity;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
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
        pair(SensorServiceTest.watch(RuntimeEnvironment.getApplication(), "Smartwatch S"), BleUuids.SMARTWATCH_SHR);
    }

    /** An R watch: the touch-step screen the wizard opens runs by the arrows to its end, and the dashboard's Sync then stores the day. */
    @Test
    public void anRWatchsTouchStepScreenRunsToItsEndAndSyncStoresTheDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JPodWatch watch = SensorServiceTest.watch(app, "Fitnesswatch R");
        SetupWizardActivity a = pair(watch, BleUuids.FITNESSWATCH_R);
        ActivityController<DeviceTouchStepActivity> c = Robolectric.buildActivity(DeviceTouchStepActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        View left = c.get().findViewById(R.id.ts2_arrow_image_left);
        TextView title = c.get().findViewById(R.id.ts2_title_text);
        assertEquals("Step 1", title.getText().toString());
        // a double tap, the arrow held for 3 s, a double tap of the right arrow moving the sweep back to its last frame, which stands 3 s
        LauncherHost.tap(left);
        LauncherHost.tap(left);
        assertEquals("Step 2", title.getText().toString());
        touch(left, MotionEvent.ACTION_DOWN);
        assertTrue(idleUntil(4000, () -> title.getText().toString().equals("Step 3")));
        touch(left, MotionEvent.ACTION_UP);
        View right = c.get().findViewById(R.id.ts2_arrow_image_right);
        LauncherHost.tap(right);
        LauncherHost.tap(right);
        View finish = c.get().findViewById(R.id.finishPanel);
        assertTrue(idleUntil(5000, finish::isShown));
        // the watch's frame it stood on shows (a Fitnesswatch R's sweep has four frames)
        assertTrue(((android.widget.ImageView) c.get().findViewById(R.id.ts2_step2_img)).getDrawable() != null);
        // its Set up button ends the screen and tells the app that setup is done
        java.util.List<Intent> done = new java.util.ArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                done.add(intent);
            }
        }, new android.content.IntentFilter("com.pelvador.ilife.ACTION_SETUPWIZARD_DONE"));
        LauncherHost.tap(c.get().findViewById(R.id.ts2_setup_device_btn));
        assertTrue(c.get().isFinishing());
        assertEquals(1, done.size());
        assertEquals(android.app.Activity.RESULT_OK, done.get(0).getIntExtra("RESULT", 0));
        c.pause().stop().destroy();

        // the dashboard's Sync stores the watch's day
        SensorService service = LauncherHost.service();
        long t0 = HeartRateWatchSyncTest.holdAnHour(watch, service);
        LauncherHost.pick(LauncherHost.main(), MainActivity.FUN_DASHBOARD);
        com.pelvador.ilife.ui.history.HistoryScreensTest.syncFromTheDashboard(watch, service, (t0 + 120_000) / 1000);
    }

    /** A touch of the view's middle, through its window. */
    static void touch(View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
        view.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    private SetupWizardActivity pair(JPodWatch watch, java.util.UUID uuid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CloudServer server = CloudServer.startWhenFree();
        try {
            return run(app, watch, server, uuid);
        } finally {
            server.stop();
        }
    }

    /** The phone turns once the watch is picked: the wizard keeps the picked watch, not the one it had before. */
    @Test
    public void aWatchPickedBeforeThePhoneTurnsStaysPicked() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        JPodWatch watch = SensorServiceTest.watch(app, "Smartwatch S");
        MainActivity main = LauncherHost.start();
        com.pelvador.ilife.ui.settings.SettingsPageTest.tap(com.pelvador.ilife.ui.settings.SettingsPageTest.openSettings(main), "setting_wizard");
        ActivityController<SetupWizardActivity> c = Robolectric.buildActivity(SetupWizardActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        pick(c.get(), watch);
        c.recreate();
        WatchSettings.SavedDevice picked = WatchSettings.getInstance(app).getDeviceInfo();
        assertTrue(picked != null && WATCH.equals(picked.address));
    }

    /** From the wizard's welcome step to its scan step, where the advertising watch is picked from the list. */
    private static void pick(SetupWizardActivity a, JPodWatch watch) {
        idleUntil(200, () -> false);
        assertEquals(WizardStep_Welcome.class, current(a));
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
    }

    private SetupWizardActivity run(Application app, JPodWatch watch, CloudServer server, java.util.UUID uuid) {
        // from the app's start: the settings page's "Set up a watch"
        com.pelvador.ilife.ui.MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        com.pelvador.ilife.ui.settings.SettingsFragment page = com.pelvador.ilife.ui.settings.SettingsPageTest.openSettings(main);
        com.pelvador.ilife.ui.settings.SettingsPageTest.tap(page, "setting_wizard");
        Intent wizard = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<SetupWizardActivity> c = Robolectric.buildActivity(SetupWizardActivity.class, wizard).setup();
        SetupWizardActivity a = c.get();
        pick(a, watch);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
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
        assertEquals(uuid, ws.getDeviceInfo().uuid);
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
        return a;
    }
}
