package com.pelvador.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.CloudServer;
import com.pelvador.host.EpoServer;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.CareUserList;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiRequests;
import com.pelvador.ilib.net.v2.ByteXor;
import com.pelvador.ilib.net.v2.CareClaim;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.epo.EpoCacheTest;
import com.pelvador.ilib.epo.EpoManager;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilib.storage.HeartRateEntry;
import com.pelvador.ilife.ui.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    public static final String WATCH = "00:18:8C:54:10:00";

    /**
     * Runs the main looper in 10 ms steps, giving the service's own threads (loop thread, record
     * worker) as much real time, so the watch's timeouts keep pace on a slow machine.
     */
    public static boolean idleUntil(long ms, java.util.function.BooleanSupplier done) {
        for (long t = 0; t < ms; t += 10) {
            if (t % 200 == 0 && done.getAsBoolean())
                return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        return done.getAsBoolean();
    }

    /** A clock mark's payload: the watch's clock (us) and the host's time (us) at that moment, in the watch's chip's layout. */
    public static byte[] panicPayload(JPodWatch watch, long rtc, long hostUs) {
        byte[] p = new byte[20];
        watch.putClock(p, 4, rtc);
        watch.putTime(p, 10, hostUs >>> 32);
        watch.putTime(p, 14, hostUs);
        return p;
    }

    public static com.pelvador.bluetooth.le.profile.jpod.JPodProfile profile(SensorService service) {
        try {
            java.lang.reflect.Field f = SensorService.class.getDeclaredField("mLoopThread");
            f.setAccessible(true);
            return ((TrackerHost) f.get(service)).q60Profile;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The registered watch, the service as the app's start starts it, connected to the watch. */
    public static SensorService startWithWatch(JPodWatch watch) {
        return startWithWatch(watch, BleUuids.PROFILE_SMARTWATCH_S, "Smartwatch S");
    }

    /** The same, with the watch registered as the model the wizard found (its profile and name). */
    public static SensorService startWithWatch(JPodWatch watch, java.util.UUID profile, String name) {
        Context ctx = RuntimeEnvironment.getApplication();
        // the setup wizard leaves the watch registered with the auth code it read from it
        WatchSettings ws = WatchSettings.getInstance(ctx);
        WatchSettings.DeviceVersionInfo info = new WatchSettings.DeviceVersionInfo();
        info.devId = WATCH;
        info.authCode = 1;
        info.fwVersion = "1.0.1404.28C";
        ws.saveVersionInfo(info);
        ws.saveDevice(new WatchSettings.SavedDevice(profile, WATCH, name));

        // the app's start (MainActivity) starts the service
        com.pelvador.ilife.ui.LauncherHost.start();
        SensorService service = com.pelvador.ilife.ui.LauncherHost.service();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(idleUntil(10000, () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(watch.device, -60, new byte[]{2, 1, 6, 3, 3, (byte) 0xFF, 0x2A});
        assertTrue(idleUntil(20000, () -> service.bleConnState == 2));
        // the connect's date sync is answered: the watch's code is stored anew
        assertTrue(idleUntil(10000, () -> ws.getVersionInfo().authCode > 1));
        assertTrue(service.isBleUsable());
        return service;
    }

    /** The watch stand-in, and a phone with BLE and (as every phone) an ANDROID_ID. */
    public static JPodWatch watch(Context ctx) {
        return watch(ctx, "Smartwatch S");
    }

    /** The same, the watch advertising the given model name. */
    public static JPodWatch watch(Context ctx, String name) {
        shadowOf(ctx.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.provider.Settings.Secure.putString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "phone-1");
        return new JPodWatch(ctx, WATCH, name, 80, "Maker", "SN1", "HW1", "FW1", "1.0.1404.28C");
    }

    @Test
    public void serviceConnectsTheWatchAndSyncsItsRecordsIntoTheDayAndTheCloud() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        final CloudServer server = CloudServer.startWhenFree();
        try {
            syncIntoTheDayAndTheCloud(ctx, server);
        } finally {
            server.stop();
        }
    }

    private void syncIntoTheDayAndTheCloud(Context ctx, CloudServer server) throws Exception {
        // signed in to the pals, paired with a carer who entered this phone's pairing code
        assertNull(UserApiRequest.oneStepLogin("carer@example.test", "secret", "Bob", ByteXor.Gender.MALE, null).send().getError());
        NetAccessToken carer = NetAccessToken.load();
        assertNull(UserApiRequest.oneStepLogin("wearer@example.test", "secret", "Ann", ByteXor.Gender.FEMALE, null).send().getError());
        FitnessPalsSettings pals = FitnessPalsSettings.load(ctx);
        pals.userId = String.valueOf(NetAccessToken.load().getUserId());
        FitnessPalsSettings.saveSettings(ctx, pals);
        assertNull(CareClaim.claim(carer, UserApiRequest.initPairing(300, null).send().getJson().getString("pairing_key")));

        // the EPO host (the local replacement the app's setting names) serves the next 30 days
        File served = new File(ctx.getCacheDir(), "epo-host");
        served.mkdirs();
        EpoCacheTest.makeEpoFiles(served);
        EpoServer epoHost = new EpoServer(served).start();
        ShadowAlarmManager.setAutoSchedule(true);
        // the event logger runs (the app's start starts it); a day of last week is stored
        Robolectric.buildService(EventLoggerService.class).create().startCommand(0, 1);
        DataStore store = new DataStore(ctx);
        long lastWeek = CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000 - 7 * 86400) + 12 * 3600;
        store.saveChartPoints(104, new ArrayList<>(List.of(new TimeRange(lastWeek, 500))));
        ActivityRecorder.computeDailyRecord(store, lastWeek, 0, true, true);
        JPodWatch watch = watch(ctx);
        SensorService service = startWithWatch(watch);
        WatchSettings ws = WatchSettings.getInstance(ctx);

        // the watch holds a clock mark on a whole minute, heart rates and steps of the last hour (its steps in one minute,
        // two minutes on, whatever the wall clock's second)
        watch.recordBase = profile(service).getSpan().start;
        long now = System.currentTimeMillis();
        long c0 = 1000_000_000L;
        long t0 = (now - 3800_000L) / 60_000 * 60_000;
        watch.clockSeconds = 1000 + (now - t0) / 1000;
        watch.writeRecord(5, 0, c0, panicPayload(watch, c0, t0 * 1000));
        watch.writeRecord(8, 0, c0 + 60_000_000L, new byte[]{70, 72, 0, 75});
        watch.writeRecord(4, 0, c0 + 120_000_000L, new byte[]{50, 50, 50, 50, 50});

        // a live measure starts the session; the sync request then downloads the records
        byte[] m = new byte[19];
        m[0] = (byte) 0x80;
        watch.notifyMeasure(m);
        assertTrue(idleUntil(5000, () -> service.getSnrState() == 2));
        assertTrue(service.requestPpgMeasure());

        DataManager dm = new DataManager(ctx);
        long day = (t0 + 120_000) / 1000;
        // within the 40 s the service gives the download role
        assertTrue(idleUntil(40000, () -> dm.getDailyRecord(day, 0) != null));
        DailyRecord record = dm.getDailyRecord(day, 0);
        assertEquals(10, record.getSteps());
        List<HeartRateEntry> rates = dm.getSegmentsByTime(day - 3600, day + 7200);
        assertNotNull(rates);
        assertTrue(rates.size() > 0);
        // the sync's end tells the event logger (type 11): its daily summary finds no sleep in the last days (204)
        assertTrue(idleUntil(5000, () -> stored(store, 204)));
        // and records its time (after the broadcast, on the service's thread), which the firmware update dialog checks
        assertTrue(idleUntil(5000, () -> android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getLong("MA_LAST_SYNC_OK_TIME", 0) >= now / 1000));

        // after the sync the service syncs the cloud: the carer list, then the records' upload
        assertTrue(idleUntil(20000, () -> { synchronized (server) { return server.commands.contains("upload_file"); } }));
        assertEquals(carer.getUserId(), CareUserList.load(ctx).get(0).uid);
        // the server's latest time of the heart rates (SERVER_HRM) lies in the synced hour (windows start up to 10 min early);
        // the records go up one at a time, so the test waits for that marker
        StringBuilder markers = new StringBuilder();
        idleUntil(20000, () -> serverAnchor(3841, markers) >= 0);
        long hrAnchor = serverAnchor(3841, markers);
        assertTrue(markers.toString(), hrAnchor >= t0 / 1000 - 600 && hrAnchor <= now / 1000);

        // the sync timer set by the session checks the EPO cache: the files are downloaded and valid
        File cache = new File(ctx.getFilesDir(), "gps_epo");
        assertTrue(idleUntil(30000, () -> cache.list() != null && cache.list().length == 10
                && !EpoManager.getInstance().isDownloading()));
        assertTrue(EpoManager.getInstance().checkCacheValidity(false, null));
        epoHost.stop();
        // with the last sync in this week, the logger's check raises last week's pals report (106), the dashboard's competition card
        assertTrue(idleUntil(20000, () -> stored(store, 106)));
    }

    /** The server's latest time of a record type (get_file_latest_time), -1 while none is there; seen gets all the markers. */
    private static long serverAnchor(int type, StringBuilder seen) {
        try {
            JSONArray markers = ApiRequests.getFileLatestTime(0L, 128, null).send().getJson().getJSONArray("data");
            seen.setLength(0);
            seen.append(markers);
            for (int i = 0; i < markers.length(); i++) {
                if (markers.getJSONObject(i).getInt("type") == type) return markers.getJSONObject(i).getLong("time_anchor");
            }
            return -1;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean stored(DataStore store, int type) {
        for (EventRecord e : store.getAllItems())
            if (e.getType() == type) return true;
        return false;
    }
}
