package com.pelvador.ilife.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.ActivityRecorder;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.service.SensorServiceTest;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.dashboard.DateShiftFragment2;
import com.pelvador.ilife.ui.training_plan.TrainingWorkoutTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The history screens as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {
    private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();

    /** Lets the screen's worker threads post back, and draws it (the charts ask for their data on the first draw). */
    public static void settle(Activity activity, int rounds) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            decor.draw(new Canvas(bitmap));
            Thread.sleep(50);
        }
    }

    /**
     * The synced minutes of 10 March 2026 (45 steps, 4 kcal and 100 m a minute, 07:00-09:00; the
     * night's movements), the day's record built from them.
     */
    public static long storeDay() {
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, 10);
        long day = c.getTimeInMillis() / 1000;
        ArrayList<TimeRange> steps = new ArrayList<>(), calories = new ArrayList<>(), distance = new ArrayList<>(), moves = new ArrayList<>();
        for (long t = day + 7 * 3600; t < day + 9 * 3600; t += 60) {
            steps.add(new TimeRange(t, 45));
            calories.add(new TimeRange(t, 4000));
            distance.add(new TimeRange(t, 10000));
        }
        // movements: every 2 minutes in the evening, a turn in bed every 40 minutes at night (23:00-05:40),
        // every 3 seconds from 06:00 to 09:00 (the detector ends the night at 100 in 5 minutes)
        for (long t = day - 6 * 3600; t < day + 9 * 3600; t += t < day - 3600 ? 120 : t < day + 6 * 3600 ? Math.min(2400, day + 6 * 3600 - t) : 3)
            moves.add(new TimeRange(t, 0));
        store.saveChartPoints(104, steps);
        store.saveChartPoints(105, calories);
        store.saveChartPoints(109, distance);
        store.saveChartPoints(107, moves);
        ActivityRecorder.computeDailyRecord(store, day + 12 * 3600, 0, true, true);
        return day;
    }

    /** Starts the app, moves the dashboard to the day (as its calendar does) and taps a tile (menu_item1: steps, 3: workouts). */
    public static MainActivity openFromTile(long day, int tile) throws InterruptedException {
        WatchSettings.getInstance(RuntimeEnvironment.getApplication())
                .saveDevice(new WatchSettings.SavedDevice(BleUuids.STYLE_DEVICE_UUID_1, "00:11:22:33:44:55", "Watch"));
        MainActivity activity = LauncherHost.start();
        shadowOf(Looper.getMainLooper()).idle();
        return openFromTile(activity, day, tile);
    }

    /** The same on the started app's dashboard. */
    public static MainActivity openFromTile(MainActivity activity, long day, int tile) throws InterruptedException {
        Fragment dashboard = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        long today = CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000);
        ((DateShiftFragment2) dashboard.getChildFragmentManager().findFragmentById(R.id.date_shift))
                .setShift(-Math.round((today - day) / 86400.0));
        shadowOf(Looper.getMainLooper()).idle();
        dashboard.getView().findViewById(tile).performClick();
        settle(activity, 20);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof HistoryFragment);
        return activity;
    }

    public static String shown(Activity activity, int tab) throws InterruptedException {
        if (tab != 0) {
            activity.findViewById(tab).performClick();
            settle(activity, 10);
        }
        return ((TextView) activity.findViewById(R.id.inspect_main_value)).getText().toString();
    }

    /**
     * A free workout recorded on the started app's workout page with the phone's GPS alone (no
     * watch stored): Start, two fixes 111 m apart, Stop. Returns the report it opens.
     */
    public static Intent recordOnTheWorkoutPage(MainActivity activity) {
        return recordOnTheWorkoutPage(activity, 25.000, 25.001);
    }

    /** As above, with a fix at each latitude, a little over a second apart. */
    public static Intent recordOnTheWorkoutPage(MainActivity activity, double... lats) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        activity.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_workout_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnWorkoutStart).performClick();
        assertTrue(LauncherHost.idleUntil(5000, () -> LauncherHost.service().getMeasureMode() == 1));
        for (double lat : lats) {
            shadowOf(lm).simulateLocation(TrainingWorkoutTest.fix(lat));
            LauncherHost.idleUntil(1200, () -> false);
        }
        activity.findViewById(R.id.btnWorkoutStop).performClick();
        Intent[] report = new Intent[1];
        assertTrue(LauncherHost.idleUntil(5000, () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && WorkoutDetailsActivity.class.getName().equals(next.getComponent().getClassName()))
                report[0] = next;
            return report[0] != null;
        }));
        return report[0];
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void workoutRecordedWithNoWatchShowsInTheHistoryFromTheWorkoutPagesRecords() throws Exception {
        MainActivity activity = LauncherHost.start();
        recordOnTheWorkoutPage(activity);
        recordOnTheWorkoutPage(activity);
        assertEquals(null, WatchSettings.getInstance(activity).getDeviceInfo());
        activity.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_record_manager).performClick();
        settle(activity, 20);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof HistoryFragment);
        // the charts' summary shows whole above the list, down to its tracker icon and today's steps
        int screen = activity.getWindow().getDecorView().getHeight();
        for (int id : new int[] {R.id.accessoryIcon, R.id.trackerValue})
            assertWholeOnScreen(activity.findViewById(id), screen, 1);
        // today's row, then the workout's own with its distance
        android.widget.ExpandableListView list = activity.findViewById(R.id.list_history);
        assertEquals("0.11 km", ((TextView) list.getChildAt(1).findViewById(R.id.text_distance)).getText().toString());
        // today's row sums the calories (none without a strap) in kcal
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.text_summary)).getText().toString().endsWith(" 0kcal"));
        // named as the workout page names its sport
        assertEquals("Running/walking", ((TextView) list.getChildAt(1).findViewById(R.id.text_workout_name)).getText().toString());
        // scrolled to its end, its last row shows whole on the screen
        list.setSelection(list.getCount() - 1);
        settle(activity, 1);
        assertTrue(LauncherHost.shownWhole(list.getChildAt(list.getChildCount() - 1)));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void reportOfARecordedWorkoutShowsItsFiguresOnTheScreen() throws Exception {
        Intent report = recordOnTheWorkoutPage(LauncherHost.start());
        WorkoutDetailsActivity details = org.robolectric.Robolectric.buildActivity(WorkoutDetailsActivity.class, report).setup().get();
        settle(details, 5);
        // a free workout: no training attainment tab
        assertFalse(details.findViewById(R.id.training_attainment).isShown());
        // its title, the workout's date, in light text on the dark action bar
        TextView title = (TextView) details.getActionBar().getCustomView();
        assertTrue(title.getText().length() > 0 && android.graphics.Color.luminance(title.getCurrentTextColor()) > 0.5f);
        android.widget.ListView rows = ((androidx.fragment.app.ListFragment) details.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.workoutHistoryFragment)).getListView();
        int screen = details.getWindow().getDecorView().getHeight();
        // its fixes had no altitude: no altitude, ascent or descent rows
        for (int i = 0; i < rows.getCount(); i++)
            assertFalse(java.util.Arrays.asList(11, 18, 12, 13).contains(((HistoryEntry) rows.getItemAtPosition(i)).getRow().typeId));
        // calories, average and top speed, fastest pace: each row, scrolled to, lies whole inside the list and the screen
        for (int typeId : new int[] {7, 3, 4, 19}) {
            int at = 0;
            while (((HistoryEntry) rows.getItemAtPosition(at)).getRow().typeId != typeId) at++;
            rows.setSelection(at);
            settle(details, 1);
            View row = rows.getChildAt(at - rows.getFirstVisiblePosition());
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(typeId + " shown", row.getGlobalVisibleRect(shown));
            assertTrue(typeId + " at " + shown + " of " + screen, shown.height() == row.getHeight() && shown.bottom <= screen);
            assertTrue(((TextView) row.findViewById(R.id.leaderboardvalue)).getText().length() > 0);
        }
        // its Graph tab shows the chart and the figures' list on the screen
        details.findViewById(R.id.graph).performClick();
        settle(details, 3);
        for (int id : new int[] {R.id.chart_background, R.id.chartHistoryFragment})
            assertWholeOnScreen(details.findViewById(id), screen, 100);
        // with no strap its second line, Heart rate, holds no rate: no zone band or bpm figure under the plot
        android.graphics.Canvas plot = new android.graphics.Canvas();
        details.findViewById(R.id.chart_rainbow).draw(plot);
        assertEquals(0, shadowOf(plot).getRectPaintHistoryCount() + shadowOf(plot).getTextHistoryCount());
        // each split figure beside its column's word (the default report: speed, heart rate, climb)
        View split = ((androidx.fragment.app.ListFragment) details.getSupportFragmentManager().getFragments().get(1)
                .getChildFragmentManager().findFragmentById(R.id.chartHistoryFragment)).getListView().getChildAt(0);
        String[] words = {"Speed", "Heart rate", "Climb"};
        int[][] ids = {{R.id.textViewLabel1, R.id.textViewDuration}, {R.id.textViewLabel2, R.id.textViewCalOrHR}, {R.id.textViewLabel3, R.id.textViewDistance}};
        for (int i = 0; i < 3; i++) {
            TextView word = split.findViewById(ids[i][0]);
            View figure = split.findViewById(ids[i][1]);
            assertEquals(words[i], word.getText().toString());
            assertTrue(words[i], word.isShown() && figure.isShown() && word.getTop() == figure.getTop() && word.getRight() <= figure.getLeft());
        }
        // Share > Share image: its square preview, and the Photo, Left info and Right info buttons on the screen
        shadowOf(details).clickMenuItem(R.id.action_share);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Activity share = org.robolectric.Robolectric.buildActivity(WorkoutShareActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        settle(share, 3);
        for (int id : new int[] {R.id.button_image, R.id.button_info_left, R.id.button_info_right})
            assertWholeOnScreen(share.findViewById(id), screen, 10);
        assertTrue(share.findViewById(R.id.chart_frame).getHeight() >= share.findViewById(R.id.chart_frame).getWidth());
        // in imperial units (the settings page's Units) its average speed reads in mph
        double kmh = Double.parseDouble(((HistoryEntry) rows.getItemAtPosition(speedRow(rows))).getRow().value);
        WatchSettings.getInstance(details).setUnits("imperial");
        WorkoutDetailsActivity imperial = org.robolectric.Robolectric.buildActivity(WorkoutDetailsActivity.class, report).setup().get();
        settle(imperial, 3);
        android.widget.ListView miles = ((androidx.fragment.app.ListFragment) imperial.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.workoutHistoryFragment)).getListView();
        assertEquals(kmh * 0.621371, Double.parseDouble(((HistoryEntry) miles.getItemAtPosition(speedRow(miles))).getRow().value), 0.01);
        // and its Graph tab's chart, speed against the distance, reads miles and miles an hour
        imperial.findViewById(R.id.graph).performClick();
        settle(imperial, 3);
        Object chart = org.robolectric.util.ReflectionHelpers.getField(imperial.findViewById(R.id.chart_primary), "attr");
        org.robolectric.util.ReflectionHelpers.ClassParameter<Double> span = org.robolectric.util.ReflectionHelpers.ClassParameter.from(double.class, 1000.0);
        assertEquals("mi", org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.callInstanceMethod(chart, "formatValue",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(long.class, 1000L), span), "unit"));
        assertEquals("mi/h", org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.callInstanceMethod(chart, "formatYValue",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(double.class, 1000.0), span), "unit"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void workoutPagesRecordsWithNoWorkoutSaySo() throws Exception {
        MainActivity activity = LauncherHost.start();
        activity.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_record_manager).performClick();
        settle(activity, 20);
        TextView empty = activity.findViewById(R.id.empty_list_msg);
        assertEquals("No workouts yet.", empty.getText().toString());
        assertWholeOnScreen(empty, activity.getWindow().getDecorView().getHeight(), 1);
    }

    /** The view is shown, at least min px high, whole inside the screen. */
    private static void assertWholeOnScreen(View view, int screen, int min) {
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(view + " shown", view.isShown() && view.getGlobalVisibleRect(shown));
        assertTrue(view + " at " + shown + " of " + screen, shown.height() == view.getHeight() && view.getHeight() >= min && shown.bottom <= screen);
    }

    private static int speedRow(android.widget.ListView rows) {
        int at = 0;
        while (((HistoryEntry) rows.getItemAtPosition(at)).getRow().typeId != 3) at++;
        return at;
    }

    @After
    public void endLauncher() {
        LauncherHost.end();
        java.util.TimeZone.setDefault(ZONE);
    }

    @Test
    public void dashboardStepsTileOpensTheHistoryWhoseTabsShowTheStoredDay() throws Exception {
        long day = storeDay();
        MainActivity activity = openFromTile(day, R.id.menu_item1);

        assertEquals("5,400 " + activity.getString(R.string.unit_steps), shown(activity, 0));
        assertEquals("480 kcal", shown(activity, R.id.container_2));
        assertEquals("12 km", shown(activity, R.id.container_3));
        // the night's sleep, 23:00 to about 06:05
        assertEquals("7 h 5 min", shown(activity, R.id.container_4));
        // the page's title, and its up arrow goes back to the dashboard
        assertEquals("History", activity.getActionBar().getTitle().toString());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dashboard", activity.getActionBar().getTitle().toString());
        assertTrue(LauncherHost.page(activity) instanceof com.pelvador.ilife.ui.dashboard.DashboardFragment2);
    }

    @Test
    public void heartRateTabShowsTheZoneTimeOfTheDaysWorkouts() throws Exception {
        long day = storeDay();
        // that day's workout: 20 minutes at 160 bpm with a 190 maximum
        WorkoutPathTest.storeWorkout();
        MainActivity activity = openFromTile(day, R.id.menu_item1);
        // the calories tab's time in the fitness zone, before the heart-rate tab is opened, is the same
        shown(activity, R.id.container_2);
        assertEquals("20 min", ((TextView) activity.findViewById(R.id.inspect_stat_1_value)).getText().toString());
        assertEquals("20:00", shown(activity, R.id.container_5));
        // its Week page: a long press on the zone-time chart at the day (Tuesday 10 March, the week's third) puts the
        // marker on that day's column and the bubble reads its 20 minutes
        activity.findViewById(R.id.history_period_weeks).performClick();
        settle(activity, 20);
        View panel = activity.findViewById(R.id.panel_2), chart = panel.findViewById(R.id.chart), marker = panel.findViewById(R.id.marker);
        assertTrue(LauncherHost.shownWhole(chart));
        settle(activity, 2);
        java.util.function.DoubleUnaryOperator column = i -> ReflectionHelpers.<Double>callInstanceMethod(chart, "valueToX",
                ClassParameter.from(double.class, i), ClassParameter.from(boolean.class, false));
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        chart.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                at[0] + (float) column.applyAsDouble(2.25), at[1] + chart.getHeight() / 2f, 0));
        settle(activity, 3);
        assertTrue(marker.isShown());
        assertEquals(column.applyAsDouble(2), marker.getX() + marker.getWidth() / 2f, 2);
        assertTrue(marker.getBottom() < chart.getHeight());   // above the day labels, on the first press too
        assertEquals("20\u2032 0\u2033", ((TextView) panel.findViewById(R.id.bubble_label2)).getText().toString());
        // the bubble stands beside the marker, whole on the screen
        View bubble = panel.findViewById(R.id.simple_bubble);
        assertEquals(marker.getX() + 25, bubble.getX(), 1);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(bubble.getGlobalVisibleRect(shown) && shown.height() == bubble.getHeight());
    }

    @Test
    public void periodButtonsStillSwitchTheChartsAfterTheScreenIsRecreated() throws Exception {
        long day = storeDay();
        WatchSettings.getInstance(RuntimeEnvironment.getApplication())
                .saveDevice(new WatchSettings.SavedDevice(BleUuids.STYLE_DEVICE_UUID_1, "00:11:22:33:44:55", "Watch"));
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                LauncherHost.setup(org.robolectric.Robolectric.buildActivity(MainActivity.class));
        LauncherHost.started(controller);
        shadowOf(Looper.getMainLooper()).idle();
        openFromTile(controller.get(), day, R.id.menu_item1);
        // a configuration change (the phone turned) rebuilds the history's view, its charts kept
        MainActivity activity = controller.recreate().get();
        settle(activity, 10);
        activity.findViewById(R.id.history_period_weeks).performClick();
        settle(activity, 10);
        Fragment inspect = LauncherHost.page(activity).getChildFragmentManager().findFragmentById(R.id.inspacta_gmap_fragment);
        assertEquals(com.pelvador.ilife.ui.inspect.InspectAttr.PeriodUnit.Weeks, ReflectionHelpers.callInstanceMethod(inspect, "getCycleType"));
    }

    /** A live measure starts the watch's session; the dashboard's Sync then downloads its memory, up to today's day record. */
    public static void syncFromTheDashboard(JPodWatch watch, SensorService service, long now) {
        Context ctx = RuntimeEnvironment.getApplication();
        byte[] measure = new byte[19];
        measure[0] = (byte) 0x80;
        watch.notifyMeasure(measure);
        Button sync = LauncherHost.main().findViewById(R.id.sync_switch_btn);
        assertTrue(SensorServiceTest.idleUntil(5000, sync::isEnabled));
        sync.performClick();
        List<Intent> starts = shadowOf((Application) ctx).getAllStartedServices();
        service.onStartCommand(starts.get(starts.size() - 1), 0, 2);
        DataManager dm = new DataManager(ctx);
        long steps = dm.getDailyRecord(now, 0) != null ? dm.getDailyRecord(now, 0).getSteps() : 0;
        assertTrue(SensorServiceTest.idleUntil(60000, () -> dm.getDailyRecord(now, 0) != null && dm.getDailyRecord(now, 0).getSteps() > steps));
    }

    /** Action pages (each action 2 steps and a motion event) every every s from from to to (host s), the watch's clock c (us) at host time t. */
    private static void actions(JPodWatch watch, long c, long t, long from, long every, long to) {
        java.io.ByteArrayOutputStream page = new java.io.ByteArrayOutputStream();
        long start = from - every;
        for (long a = from; a <= to; a += every) {
            int ticks = (int) every * 50;
            if (ticks > 250)
                page.write(251);
            for (int i = 0; i < (ticks > 250 ? 3 : 1); i++)
                page.write(ticks >> 8 * i);
            if (page.size() > 116 || a + every > to) {
                watch.writeRecord(4, 0, c + (start - t) * 1000_000L, page.toByteArray());
                page.reset();
                start = a;
            }
        }
    }

    /** A heart-rate page: a rate each minute from t (host s), 1 + 2 * halves of them, the watch's clock c (us) at host time mark. */
    private static void minuteRates(JPodWatch watch, long c, long mark, long t, int bpm, int halves) {
        byte[] p = new byte[2 + halves];
        java.util.Arrays.fill(p, (byte) 0x77);
        p[0] = 60;
        p[1] = (byte) bpm;
        watch.writeRecord(11, 0, c + (t - mark) * 1000_000L, p);
    }

    @Test
    public void twoDaysOfTheWatchsMemoryShowEachOnItsOwnDay() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // the phone's time zone (in whole minutes, as real ones are) puts it at 15:00, the test's now (a whole minute: with
        // the watch's clock set as each sync starts, its records keep their minutes however long the app's start takes)
        long now = System.currentTimeMillis() / 60000 * 60;
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((int) ((15 * 3600 - now / 60 % 1440 * 60 + 129600) % 86400 - 43200) * 1000, "15:00"));
        JPodWatch watch = SensorServiceTest.watch(ctx, "Smartwatch SHR");
        SensorService service = SensorServiceTest.startWithWatch(watch, BleUuids.PROFILE_SMARTWATCH_SHR, "Smartwatch SHR");
        watch.recordBase = SensorServiceTest.profile(service).getSpan().start;
        long today = CommonUtils.getDayStartTimestamp(now), y = today - 86400;
        // a clock mark yesterday 21:00; a run (121 minutes at 180 bpm, zone 5 of a 25-year-old man's; 120 actions),
        // the evening, the night (turns every 40 minutes, a minute of moves at 02:00, the button pressed) and the morning from 06:00
        long c0 = 1000_000_000L, t0 = y + 21 * 3600;
        watch.writeRecord(5, 0, c0, SensorServiceTest.panicPayload(watch, c0, t0 * 1000_000L));
        minuteRates(watch, c0, t0, t0 + 60, 180, 60);
        actions(watch, c0, t0, t0 + 60, 1, t0 + 179);
        actions(watch, c0, t0, t0 + 300, 120, t0 + 7080);
        actions(watch, c0, t0, t0 + 7200, 2400, t0 + 16800);
        actions(watch, c0, t0, t0 + 18000, 5, t0 + 18060);
        // a press of the watch's button 30 s after them (type 252), in light sleep before 19 quiet minutes
        watch.writeRecord(4, 0, c0 + 18085 * 1000_000L, new byte[]{(byte) 252, (byte) 250});
        actions(watch, c0, t0, t0 + 19200, 2400, t0 + 31200);
        actions(watch, c0, t0, t0 + 32400, 3, t0 + 32760);
        // a clock mark at 12:30 (the watch's clock started anew); a run (151 minutes at 180 bpm, 120 actions),
        // synced in two: its first 91 minutes and 60 actions, then the rest (pages with no clock mark, the minute 91
        // again); the day's figures are the whole run's
        long c1 = 100_000_000L, t1 = now - 9000;
        watch.writeRecord(5, 0, c1, SensorServiceTest.panicPayload(watch, c1, t1 * 1000_000L));
        actions(watch, c1, t1, t1 + 60, 1, t1 + 119);
        minuteRates(watch, c1, t1, t1 + 60, 180, 45);
        watch.clockSeconds = 100 + System.currentTimeMillis() / 1000 - t1;
        syncFromTheDashboard(watch, service, now);
        // right after Sync the dashboard's sleep tile reads the synced night
        View sleep = LauncherHost.main().findViewById(R.id.sleep_circle);
        assertTrue(LauncherHost.idleUntil(5000, () -> (((TextView) sleep.findViewById(R.id.txt_hrs)).getText() + ":"
                + ((TextView) sleep.findViewById(R.id.txt_mins)).getText()).equals("7:5")));
        // today's tabs seen between the two syncs
        MainActivity activity = openFromTile(LauncherHost.main(), today, R.id.menu_item1);
        activity.onBackPressed();
        settle(activity, 3);
        actions(watch, c1, t1, t1 + 240, 1, t1 + 299);
        minuteRates(watch, c1, t1, t1 + 5460, 180, 30);
        watch.clockSeconds = 100 + System.currentTimeMillis() / 1000 - t1;
        syncFromTheDashboard(watch, service, now);

        // the dashboard: yesterday (Previous) with its steps and kcal active (the run's 2,181 kcal and the day's other
        // 1,319 minutes at rest, 3,594 kcal, less a 25-year-old man's resting 1,542), then today (Next) reads as before
        settle(activity, 5);
        TextView active = activity.findViewById(R.id.daily_calories_circle).findViewById(R.id.tv_value_no_bmr);
        String live = active.getText().toString();
        activity.findViewById(R.id.buttonPrev).performClick();
        settle(activity, 5);
        assertEquals("2,051", active.getText().toString());
        assertEquals("358", ((TextView) activity.findViewById(R.id.daily_steps_circle).findViewById(R.id.txt_progress)).getText().toString());
        activity.findViewById(R.id.buttonNext).performClick();
        settle(activity, 5);
        assertEquals(live, active.getText().toString());
        // with the watch's live steps of the day: those of its action pages of today, as synced
        assertEquals("526", ((TextView) activity.findViewById(R.id.daily_steps_circle).findViewById(R.id.txt_progress)).getText().toString());
        // a workout at 12:30 today: 20 minutes at 160 bpm, above its user's maximum of 155 (zone 6)
        WorkoutPathTest.storeWorkout(t1, 155);
        // each day's tabs: steps, calories (today's run's 2,722 kcal and its other 751 minutes up to 15:01 at rest) with
        // the time in the fitness zone (the day's workouts') and the fat figure, distance, sleep
        String[][] days = {{"358", "3,594 kcal", "0 min", "Fat combustion 2051 kcal", "0.25 km", "0 min"},
                {"526", "3,526 kcal", "20 min", null, "0.37 km", "7 h 5 min"}, {"0", "0 kcal", "0 min", "Fat combustion 0 kcal", "0 km", "0 min"}};
        for (int d = 0; d < 3; d++) {
            openFromTile(activity, new long[]{y, today, y - 86400}[d], R.id.menu_item1);
            assertEquals(days[d][0] + " " + activity.getString(R.string.unit_steps), shown(activity, 0));
            assertEquals(days[d][1], shown(activity, R.id.container_2));
            assertEquals(days[d][2], ((TextView) activity.findViewById(R.id.inspect_stat_1_value)).getText().toString());
            if (days[d][3] != null)
                assertEquals(days[d][3], ((TextView) activity.findViewById(R.id.inspect_stat_2_value)).getText().toString());
            assertEquals(days[d][4], shown(activity, R.id.container_3));
            assertEquals(days[d][5], shown(activity, R.id.container_4));
            // the heart-rate tab reads the same time, and the calories tab keeps it after
            assertEquals(days[d][2].equals("0 min") ? "00:00" : "20:00", shown(activity, R.id.container_5));
            shown(activity, R.id.container_2);
            assertEquals(days[d][2], ((TextView) activity.findViewById(R.id.inspect_stat_1_value)).getText().toString());
            activity.onBackPressed();
            settle(activity, 3);
        }
        // the night's awake time: the sleep tab's and the daily summary card's (205) are one
        openFromTile(activity, today, R.id.menu_item1);
        shown(activity, R.id.container_4);
        String awake = ((TextView) activity.findViewById(R.id.textLeft)).getText().toString().replaceAll(".*: ", "");
        assertTrue(awake, com.pelvador.ilife.ui.dashboard.UvAdvice.getSummary(ctx).contains(" " + awake + " awake"));
        // its chart: the night's parts, not the watch's actions: light sleep from 23:00, deep from 23:10 (the first
        // turn in bed), ... to 06:05; each part's blocks (0 deep, 1 light, 2 awake) add up to the legend's time
        List<TimeRange> night = ReflectionHelpers.getField(activity.findViewById(R.id.chartDetailPrimary), "records");
        assertEquals(t0 + 7200, night.get(0).getStart());
        assertEquals(1, night.get(0).getEnd());
        assertEquals(t0 + 7800, night.get(1).getStart());
        assertEquals(0, night.get(1).getEnd());
        assertEquals(t0 + 32700, night.get(night.size() - 1).getStart());
        assertEquals(-10000, night.get(night.size() - 1).getEnd());
        long[] parts = new long[3];
        for (int i = 1; i < night.size(); i++)
            parts[(int) night.get(i - 1).getEnd()] += night.get(i).getStart() - night.get(i - 1).getStart();
        int[] legend = {R.id.textBottomLeft, R.id.textRight, R.id.textLeft};
        for (int k = 0; k < 3; k++)
            assertEquals(((TextView) activity.findViewById(legend[k])).getText().toString().replaceAll(".*: ", ""),
                    com.pelvador.ilife.ui.TimeViewUtils.formatMinutesSeconds(parts[k] / 60));
        // each in its legend's colour
        for (int k = 0; k < 3; k++)
            assertEquals(((ShapeDrawable) ((TextView) activity.findViewById(legend[k])).getCompoundDrawables()[0]).getPaint().getColor(),
                    (int) ReflectionHelpers.callInstanceMethod(activity.findViewById(R.id.chartDetailPrimary), "pickColor",
                            ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, (long) k)));
    }

    @Test
    public void weightTypedOnASyncedPastDayShowsWithTheDaysBmi() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JPodWatch watch = SensorServiceTest.watch(ctx, "Smartwatch SHR");
        SensorService service = SensorServiceTest.startWithWatch(watch, BleUuids.PROFILE_SMARTWATCH_SHR, "Smartwatch SHR");
        // the watch holds a clock mark at noon two days ago and five step actions on each of three days:
        // that noon, yesterday's noon and today
        long now = System.currentTimeMillis() / 1000, today = CommonUtils.getDayStartTimestamp(now);
        long t0 = today - 2 * 86400 + 12 * 3600, c0 = 1000_000_000L;
        watch.recordBase = SensorServiceTest.profile(service).getSpan().start;
        watch.clockSeconds = 1000 + now - t0;
        watch.writeRecord(5, 0, c0, SensorServiceTest.panicPayload(watch, c0, t0 * 1000_000L));
        for (long t : new long[]{t0, t0 + 86400, today + (now - today) / 2})
            watch.writeRecord(4, 0, c0 + (t - t0) * 1000_000L, new byte[]{50, 50, 50, 50, 50});
        syncFromTheDashboard(watch, service, now);

        // yesterday's weight page; the weight typed in its dialog (kg and tenths) is that day's
        MainActivity activity = openFromTile(LauncherHost.main(), today - 86400, R.id.menu_item1);
        shown(activity, R.id.container_6);
        activity.findViewById(R.id.inspect_weight_row).performClick();
        settle(activity, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        com.pelvador.ilife.ui.settings.WeightSettingDialogTest.setWeight(dialog, 81, 6);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity, 10);
        assertEquals("81.6 kg", shown(activity, 0));
        assertEquals("81.6 kg", ((TextView) activity.findViewById(R.id.trackerValue)).getText().toString());
        // its BMI, with the (default) profile height of 170 cm that the synced day's record keeps
        assertEquals("28.2 (" + activity.getString(R.string.overweight) + ")",
                ((TextView) activity.findViewById(R.id.textBmiValue)).getText().toString());
    }

    @Test
    public void weightDialledForTodayShowsWithItsBmi() throws Exception {
        // the phone's time zone (in whole minutes, as real ones are) puts it at noon: its today stays today while the test runs
        LauncherHost.atNoon();
        // today's weight page at the profile's 170 cm; the dial sets 82.3, then 81.6 kg
        long today = CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000);
        MainActivity activity = openFromTile(today, R.id.menu_item1);
        shown(activity, R.id.container_6);
        for (int[] kg : new int[][]{{82, 3}, {81, 6}}) {
            activity.findViewById(R.id.inspect_weight_row).performClick();
            settle(activity, 2);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            com.pelvador.ilife.ui.settings.WeightSettingDialogTest.setWeight(dialog, kg[0], kg[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(activity, 10);
        }
        // the page's weight and BMI, also after the profile's page was opened (it stores the profile's weight as today's)
        for (int visit = 0; ; visit++) {
            assertEquals("81.6 kg", ((TextView) activity.findViewById(R.id.inspect_main_value)).getText().toString());
            assertEquals(activity.getString(R.string.weight_bmi_desc3), ((TextView) activity.findViewById(R.id.inspect_stat_1_value)).getText().toString());
            assertEquals("28.2 (" + activity.getString(R.string.overweight) + ")",
                    ((TextView) activity.findViewById(R.id.textBmiValue)).getText().toString());
            if (visit == 1)
                break;
            LauncherHost.pick(activity, MainActivity.FUN_SETTINGS);
            LauncherHost.pick(activity, MainActivity.FUN_DASHBOARD);
            // the changed profile weight is offered to the watch: later
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            settle(activity, 3);
            shown(openFromTile(activity, today, R.id.menu_item1), R.id.container_6);
        }
    }
}
