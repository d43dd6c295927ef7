package com.pelvador.ilib.service;

import static com.pelvador.ilib.service.SensorServiceTest.idleUntil;
import static com.pelvador.ilib.service.SensorServiceTest.panicPayload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.EpoServer;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.epo.EpoCacheTest;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.HeartRateEntry;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** A heart-rate watch's records, synced from the dashboard's sync button; its sync's end writes the EPO pages and lets the next sync run. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateWatchSyncTest {
    private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();

    @After
    public void endLauncher() {
        LauncherHost.end();
        java.util.TimeZone.setDefault(ZONE);
    }

    /**
     * The watch holds a clock mark on a whole minute (returned, ms), its clock running from it, heart rates 64, 66,
     * 68, 71, 69 a minute on and 11 step actions a second apart, in one minute, two minutes on.
     */
    public static long holdAnHour(JPodWatch watch, SensorService service) {
        watch.recordBase = SensorServiceTest.profile(service).getSpan().start;
        long now = System.currentTimeMillis();
        long c0 = 1000_000_000L;
        long t0 = (now - 3800_000L) / 60_000 * 60_000;
        watch.clockSeconds = 1000 + (now - t0) / 1000;
        watch.writeRecord(5, 0, c0, panicPayload(watch, c0, t0 * 1000));
        watch.writeRecord(8, 0, c0 + 60_000_000L, new byte[]{64, 66, 68, 71, 69});
        watch.writeRecord(4, 0, c0 + 120_000_000L, new byte[]{50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50});
        return t0;
    }

    @Test
    public void syncButtonStoresTheDayAndTheEpoPagesReachTheWatch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // the EPO host (the local replacement the app's setting names) serves the next 30 days
        File served = new File(ctx.getCacheDir(), "epo-host");
        served.mkdirs();
        EpoCacheTest.makeEpoFiles(served);
        EpoServer epoHost = new EpoServer(served).start();
        try {
            JPodWatch watch = SensorServiceTest.watch(ctx, "Smartwatch SHR");
            SensorService service = SensorServiceTest.startWithWatch(watch, BleUuids.PROFILE_SMARTWATCH_SHR, "Smartwatch SHR");

            // the watch holds a clock mark, heart rates 64, 66, 68, 71, 69 and 11 step actions of the last hour
            long c0 = 1000_000_000L, t0 = holdAnHour(watch, service);
            byte[] measure = new byte[19];
            measure[0] = (byte) 0x80;
            watch.notifyMeasure(measure);

            // the dashboard's sync button, whose start intent Android hands to the running service
            Button sync = LauncherHost.main().findViewById(R.id.sync_switch_btn);
            assertTrue(idleUntil(5000, sync::isEnabled));
            // while the watch streams the dashboard's status reads it ready
            assertEquals(ctx.getString(R.string.ready_for_heart_rate),
                    ((android.widget.TextView) LauncherHost.main().findViewById(R.id.time_text)).getText().toString());
            sync.performClick();
            List<Intent> starts = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
            Intent start = starts.get(starts.size() - 1);
            assertEquals("com.pelvador.ilib.service.ACTION_SYNC_SENSOR", start.getAction());
            service.onStartCommand(start, 0, 2);

            DataManager dm = new DataManager(ctx);
            long day = (t0 + 120_000) / 1000;
            assertTrue(idleUntil(60000, () -> dm.getDailyRecord(day, 0) != null));
            assertEquals(22, dm.getDailyRecord(day, 0).getSteps()); // two steps an action
            List<Integer> rates = new java.util.ArrayList<>();
            for (HeartRateEntry e : dm.getSegmentsByTime(day - 3600, day + 7200)) rates.add(e.getHeartRate());
            assertEquals(List.of(64, 66, 68, 71, 69), rates);
            // the sync's end writes the EPO pages (headed 0xA0) from 0xB000 on
            assertTrue(idleUntil(60000, () -> watch.flash[0xB000 + 11 * 0x1000] == (byte) 0xA0));

            // back in its streaming role the sync button is enabled again; a second sync stores only the new
            // pages: a clock mark and one more step action in the first sync's minute, a clock mark and heart rates 80, 82 of 90 s ago
            assertTrue(idleUntil(60000, () -> {
                if (service.getBleConnState() == 2 && SensorServiceTest.profile(service).getActiveIndex() == 0)
                    watch.notifyMeasure(measure);
                return sync.isEnabled();
            }));
            watch.writeRecord(5, 0, c0 + 135_000_000L, panicPayload(watch, c0 + 135_000_000L, (t0 + 135_000L) * 1000));
            watch.writeRecord(4, 0, c0 + 140_000_000L, new byte[]{50});
            long c1 = c0 + 3700_000_000L;
            watch.writeRecord(5, 0, c1, panicPayload(watch, c1, (t0 + 3700_000L) * 1000));
            watch.writeRecord(8, 0, c1 + 10_000_000L, new byte[]{80, 82});
            int sent = watch.commands.size();
            sync.performClick();
            starts = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
            service.onStartCommand(starts.get(starts.size() - 1), 0, 3);
            assertTrue(idleUntil(60000, () -> dm.getSegmentsByTime(day - 3600, day + 7200).size() >= 7 && dm.getDailyRecord(day, 0).getSteps() != 22));
            // the minute holds both syncs' steps
            assertEquals(24, dm.getDailyRecord(day, 0).getSteps());
            rates.clear();
            for (HeartRateEntry e : dm.getSegmentsByTime(day - 3600, day + 7200)) rates.add(e.getHeartRate());
            assertEquals(List.of(64, 66, 68, 71, 69, 80, 82), rates);
            // the first sync saved its end: the second reads from the watch's memory only after it, not page 0 again
            for (byte[] c : watch.commands.subList(sent, watch.commands.size()))
                assertTrue(c[0] != 6 || ((c[1] & 0xFF) | (c[2] & 0xFF) << 8 | (c[3] & 0xFF) << 16) != watch.recordBase);
        } finally {
            epoHost.stop();
        }
    }

    /** A sync of heart rates alone, with no step action, stores their day with its resting calories. */
    @Test
    public void aSyncOfHeartRatesAloneStoresTheirDay() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JPodWatch watch = SensorServiceTest.watch(ctx, "Smartwatch SHR");
        SensorService service = SensorServiceTest.startWithWatch(watch, BleUuids.PROFILE_SMARTWATCH_SHR, "Smartwatch SHR");
        // as in holdAnHour: a clock mark and heart rates 64, 66, 68, 71, 69 a minute on, but no step actions
        watch.recordBase = SensorServiceTest.profile(service).getSpan().start;
        long now = System.currentTimeMillis(), c0 = 1000_000_000L;
        long t0 = (now - 3800_000L) / 60_000 * 60_000;
        watch.clockSeconds = 1000 + (now - t0) / 1000;
        watch.writeRecord(5, 0, c0, panicPayload(watch, c0, t0 * 1000));
        watch.writeRecord(8, 0, c0 + 60_000_000L, new byte[]{64, 66, 68, 71, 69});
        byte[] measure = new byte[19];
        measure[0] = (byte) 0x80;
        watch.notifyMeasure(measure);
        Button sync = LauncherHost.main().findViewById(R.id.sync_switch_btn);
        assertTrue(idleUntil(5000, sync::isEnabled));
        sync.performClick();
        List<Intent> starts = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        service.onStartCommand(starts.get(starts.size() - 1), 0, 2);

        DataManager dm = new DataManager(ctx);
        long day = (t0 + 60_000) / 1000;
        assertTrue(idleUntil(60000, () -> dm.getDailyRecord(day, 0) != null));
        assertTrue(dm.getDailyRecord(day, 0).getCalories(false) > 0);
    }

    @Test
    public void anNrfWatchsSyncStoresTheDayAndItsHeartRateTileOpensItsPage() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // frames come as the looper's time runs: the tile's pulse, which starts its next beat as one ends, never stops
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // the phone's time zone (in whole minutes, as real ones are) puts it at noon: the watch's last hour is on the day the heart-rate page opens
        LauncherHost.atNoon();
        // a Fitnesswatch R: its chip (nRF) counts 32768 Hz ticks and keeps its times as little-endian words
        JPodWatch watch = SensorServiceTest.watch(ctx, "Fitnesswatch R");
        SensorService service = SensorServiceTest.startWithWatch(watch, BleUuids.PROFILE_FITNESSWATCH_R, "Fitnesswatch R");
        long t0 = holdAnHour(watch, service);
        byte[] measure = new byte[19];
        measure[0] = (byte) 0x80;
        measure[17] = 77; // its live heart rate
        watch.notifyMeasure(measure);
        Button sync = LauncherHost.main().findViewById(R.id.sync_switch_btn);
        assertTrue(idleUntil(5000, sync::isEnabled));
        // the dashboard's heart-rate tile shows the watch's live rate, readable on the tile's ground
        android.widget.TextView rate = LauncherHost.main().findViewById(R.id.hr_text);
        assertEquals("77", rate.getText().toString());
        assertTrue(rate.isShown());
        int ground = ((android.graphics.drawable.ColorDrawable) LauncherHost.main().findViewById(R.id.hr_pulse).getBackground()).getColor();
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(rate.getCurrentTextColor(), ground) >= 4.5);
        sync.performClick();
        List<Intent> starts = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        service.onStartCommand(starts.get(starts.size() - 1), 0, 2);

        // the day holds the watch's steps and heart rates
        DataManager dm = new DataManager(ctx);
        long day = (t0 + 120_000) / 1000;
        assertTrue(idleUntil(60000, () -> dm.getDailyRecord(day, 0) != null));
        assertEquals(22, dm.getDailyRecord(day, 0).getSteps());
        List<Integer> rates = new java.util.ArrayList<>();
        for (HeartRateEntry e : dm.getSegmentsByTime(day - 3600, day + 7200)) rates.add(e.getHeartRate());
        assertEquals(List.of(64, 66, 68, 71, 69), rates);
        // back in its streaming role after the sync, the watch's live rate shows on the tile again
        measure[17] = 90;
        assertTrue(idleUntil(60000, () -> {
            if (service.getBleConnState() == 2 && SensorServiceTest.profile(service).getActiveIndex() == 0)
                watch.notifyMeasure(measure);
            return rate.getText().toString().equals("90");
        }));

        // the dashboard's heart-rate tile (a Fitnesswatch R's) opens the heart-rate page
        LauncherHost.tap(LauncherHost.main().findViewById(R.id.hr_pulse));
        assertTrue(idleUntil(2000, () -> LauncherHost.page(LauncherHost.main()) instanceof com.pelvador.ilife.ui.history.HistoryFragment));
        // a long press on its day chart's left edge, the day's first rate next to it, and the cursor slid right (half a
        // pixel, about a minute, a step) reads the synced rates' average in its bubble
        com.pelvador.ilife.ui.history.HistoryScreensTest.settle(LauncherHost.main(), 10);
        android.view.View chart = LauncherHost.main().findViewById(R.id.chartHeartRate);
        assertTrue(LauncherHost.shownWhole(chart));
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        android.widget.TextView average = LauncherHost.main().findViewById(R.id.bubble_label1);
        for (int step = 0; step < 200 && !(average.isShown() && average.getText().toString().equals("Average 67 bpm")); step++) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, step == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE,
                    at[0] + step / 2f, at[1] + chart.getHeight() / 2f, 0);
            chart.getRootView().dispatchTouchEvent(e);
            e.recycle();
            if (step == 0)
                idleUntil(1000, () -> false);
        }
        assertEquals("Average 67 bpm", average.getText().toString());
        assertTrue(average.isShown());
        // under the chart its time option shows whole, its word readable on its ground
        android.widget.Button option = LauncherHost.main().findViewById(R.id.hrate_time_option);
        assertTrue(LauncherHost.shownWhole(option));
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(option.getCurrentTextColor(), ((android.graphics.drawable.ColorDrawable) option.getBackground()).getColor()) >= 4.5);
    }
}
