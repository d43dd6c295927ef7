package com.pelvador.ilife.ui.training_plan;

import static com.pelvador.ilife.ui.LauncherHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.WatchStandIn;
import com.pelvador.ilib.StorageUtils;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.TTSService;
import com.pelvador.ilife.ui.workout.WorkoutTrackingFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;
import java.util.Locale;

/**
 * Today's training workout, opened as the plan screens open it: the voice coach announces the
 * day's first segment once the running workout's live totals reach it, and speaks when the paired
 * strap's heart rate enters and leaves the segment's zone, and speaks a distance segment's
 * checkpoint once the live distance reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class TrainingWorkoutTest {

    /** A GPS fix at this latitude, now. */
    public static Location fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(121.5);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private LocationManager lm;
    private ServiceController<SensorService> running;
    private MainActivity activity;
    private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();

    /** Stops the test's sensor service and drops the settings it keeps for the process. */
    @After
    public void stopService() {
        running.destroy();
        StorageUtils.instance = null;
        java.util.TimeZone.setDefault(ZONE);
    }

    /**
     * Starts today's plan workout as the plan list does, its segment ending at the given distance
     * (m) when that is above 0; returns the speech engine's shadow.
     */
    private ShadowTextToSpeech startTodaysWorkout(long metres) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // the phone's time zone (in whole minutes, as real ones are) puts it at noon: today stays the plan's day throughout
        LauncherHost.atNoon();
        // a plan from this week's Monday with every weekday a training day
        DataManager dm = new DataManager(app);
        TrainingPlan.PlanItem[] week = new TrainingPlan().build(0L, "Daily", 2, 1).items;
        for (TrainingPlan.PlanItem item : week) {
            item.checked = true;
            item.typeId = 4;
            item.typeName = "Run";
        }
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DAY_OF_MONTH, -CommonUtils.toMondayBasedDay(today.get(Calendar.DAY_OF_WEEK) - 1));
        PlanGenerateFragment generator = new PlanGenerateFragment();
        generator.planName = "Daily";
        generator.weekCount = 2;
        generator.dayCount = 1;
        generator.startDate = new int[] { today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH) };
        generator.startGeneration(week, app);
        TrainingPlan[] plan = new TrainingPlan[1];
        assertTrue(idleUntil(5000, () -> {
            for (TrainingPlan p : dm.getDays())
                if (p.getStatus() == 1)
                    plan[0] = p;
            return plan[0] != null;
        }));
        if (metres > 0) { // the wizard's days are timed: their action gets a distance target
            SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("q60_db_v01.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("UPDATE TrainingAction SET Condition2 = ?", new Object[] { metres });
            db.close();
            DataManager.resetService();
        }

        running = Robolectric.buildService(SensorService.class).create();
        SensorService sensors = running.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SensorService.class),
                new ComponentName(app, SensorService.class), sensors.onBind(new Intent()));
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        TTSService tts = Robolectric.buildService(TTSService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TTSService.class),
                new ComponentName(app, TTSService.class), tts.onBind(new Intent()));
        tts.onInit(TextToSpeech.SUCCESS); // the engine's answer

        // the plan page's first visit of the week, then the workout page's plan list starts today's workout
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openPlanPage();
        activity.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        LauncherHost.page(activity).getView().findViewById(R.id.btn_training_plan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View list = LauncherHost.page(activity).getView();
        ExpandableListView plans = list.findViewById(R.id.expandableList);
        assertTrue(idleUntil(5000, () -> plans.getExpandableListAdapter().getGroupCount() > 0));
        plans.getExpandableListAdapter().getChildView(0, 0, false, null, plans).findViewById(R.id.planStart).performClick();
        assertTrue(idleUntil(5000, () -> LauncherHost.page(activity) instanceof WorkoutTrackingFragment));
        WorkoutTrackingFragment workout = (WorkoutTrackingFragment) LauncherHost.page(activity);
        workout.getView().findViewById(R.id.btnWorkoutStart).performClick();
        assertTrue(idleUntil(5000, () -> sensors.getMeasureMode() == 1));

        java.lang.reflect.Field f = TTSService.class.getDeclaredField("engine");
        f.setAccessible(true);
        return shadowOf((TextToSpeech) f.get(tts));
    }

    @Test
    public void voiceCoachAnnouncesTheSegmentTheLiveTotalsReach() throws Exception {
        ShadowTextToSpeech engine = startTodaysWorkout(0);
        String cue = "Speed up: heart rate 137 to 155 for 30 min"; // the day's first segment
        assertFalse(engine.getSpokenTextList().contains(cue));

        // the first fix gives the session its live totals
        shadowOf(lm).simulateLocation(fix(25.0000));
        assertTrue(idleUntil(5000, () -> engine.getSpokenTextList().contains(cue)));
    }

    @Test
    public void stoppedWorkoutIsTheDaysRecordOfItsSportAndItsReportShowsTheTrainingAttainment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        WatchStandIn strap = new WatchStandIn(app, "00:22:D0:00:00:01", "HRM", 90);
        WatchSettings.getInstance(app).saveDevice(new WatchSettings.SavedDevice(BleUuids.HEART_RATE_DEVICE, strap.address, "HRM"));
        startTodaysWorkout(0); // the day's sport: 4 (Cycling); the workout page's is 0 (Running/walking)
        // its live cells are those of the day's sport (the page's sport has no "Calories (HR)")
        assertTrue(((android.widget.TextView) LauncherHost.page(activity).getView().findViewById(R.id.txtWorkoutCell2)).getText().toString().startsWith("Calories (HR)"));
        assertTrue(idleUntil(5000, () -> strap.gatt != null));
        for (int i = 0; i < 6; i++) { // the strap's rates, and a fix with every third
            strap.notify(0x2A37, new byte[]{0x00, (byte) (140 + i)});
            if (i % 3 == 0) shadowOf(lm).simulateLocation(fix(25.000 + i / 3 * 0.001));
            idleUntil(600, () -> false);
        }
        LauncherHost.page(activity).getView().findViewById(R.id.btnWorkoutStop).performClick();
        Intent[] report = new Intent[1];
        assertTrue(idleUntil(5000, () -> (report[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        com.pelvador.ilife.ui.history.WorkoutDetailsActivity details = Robolectric.buildActivity(com.pelvador.ilife.ui.history.WorkoutDetailsActivity.class, report[0]).setup().get();
        com.pelvador.ilife.ui.history.HistoryScreensTest.settle(details, 3);
        String shown = shadowOf(details.getWindow().getDecorView()).innerText();
        assertTrue(shown, shown.contains("Cycling") && !shown.contains("Running/walking"));
        // its training attainment tab opens the day's page, with its chart and the trace of the strap's rates
        assertTrue(details.findViewById(R.id.training_attainment).isShown());
        details.findViewById(R.id.training_attainment).performClick();
        com.pelvador.ilife.ui.history.HistoryScreensTest.settle(details, 3);
        assertEquals(2, details.viewPager.getCurrentItem());
        assertTrue(details.findViewById(R.id.heartZoneView).isShown());
        PlanAttr.DataPool trace = ((TrainingChartFragment) details.getSupportFragmentManager().getFragments().get(2)
                .getChildFragmentManager().findFragmentById(R.id.chart_fragment)).dataPool;
        assertTrue(trace.getFilteredCount() > 0 && trace.getFilteredPoint(0).value >= 140);

        // the plan page reads the day's distance and its week's totals
        TrainingPlanFragment page = openPlanPage();
        String week = null, day = null;
        for (int i = 0; i < 11; i++) {
            View row = page.getItemView(i);
            PlanAttr.Day tag = (PlanAttr.Day) row.getTag();
            if (tag != null && tag.type == PlanAttr.DayType.FOLDER && tag.dayId <= CommonUtils.getTodayDayNumber()) week = text(row, R.id.folder_detail_text);
            if (tag != null && tag.type == PlanAttr.DayType.NORMAL && tag.isToday()) day = text(row, R.id.plan_distance_view);
        }
        assertEquals("0.11 km", day);
        assertTrue(week, week.endsWith(" - 0.11 km") && !week.startsWith("00:00:00"));
    }

    /** Opens the plan's page from the workout page's plan list, its days loaded. */
    private TrainingPlanFragment openPlanPage() {
        activity.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_training_plan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment list = LauncherHost.page(activity);
        ExpandableListView plans = list.getView().findViewById(R.id.expandableList);
        assertTrue(idleUntil(5000, () -> plans.getExpandableListAdapter().getGroupCount() > 0));
        ((ExpandableListView.OnChildClickListener) list).onChildClick(plans, null, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TrainingPlanFragment page = (TrainingPlanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        assertTrue(idleUntil(5000, () -> page.getItemView(1).getTag() instanceof PlanAttr.Day));
        return page;
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void voiceCoachSpeaksWhenTheStrapsHeartRateEntersAndLeavesTheTargetZone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        WatchStandIn strap = new WatchStandIn(app, "00:22:D0:00:00:01", "HRM", 90);
        WatchSettings.getInstance(app).saveDevice(new WatchSettings.SavedDevice(BleUuids.HEART_RATE_DEVICE, strap.address, "HRM"));
        ShadowTextToSpeech engine = startTodaysWorkout(0);
        assertTrue(idleUntil(5000, () -> strap.gatt != null));
        shadowOf(lm).simulateLocation(fix(25.0000)); // the segment's heart-rate zone is 137 to 155
        idleUntil(500, () -> false);

        strap.notify(0x2A37, new byte[]{0x00, (byte) 145});
        assertTrue(idleUntil(5000, () -> engine.getSpokenTextList().contains("Heart rate 145. You are in the target zone.")));
        for (int i = 0; i < 4; i++) {
            strap.notify(0x2A37, new byte[]{0x00, (byte) 170});
            idleUntil(100, () -> false);
        }
        assertTrue(idleUntil(5000, () -> engine.getSpokenTextList().contains("Heart rate 170. Slow down.")));

        // back in the zone, three rates short of its cue: the Stop's pause sends the totals to the page, and the coach says nothing
        for (int i = 0; i < 3; i++) {
            strap.notify(0x2A37, new byte[]{0x00, (byte) 145});
            idleUntil(100, () -> false);
        }
        int spoken = engine.getSpokenTextList().size();
        LauncherHost.page(activity).getView().findViewById(R.id.btnWorkoutStop).performClick();
        assertTrue(idleUntil(5000, () -> running.get().getMeasureMode() == 0));
        assertEquals(engine.getSpokenTextList().toString(), spoken, engine.getSpokenTextList().size());
    }

    @Test
    public void voiceCoachSpeaksTheDistanceCheckpointOnceTheLiveDistanceReachesIt() throws Exception {
        ShadowTextToSpeech engine = startTodaysWorkout(2000); // one checkpoint, at 1 km
        String cue = "1.0 kilometers to go. Almost done.";
        shadowOf(lm).simulateLocation(fix(25.000));
        assertTrue(idleUntil(5000, () -> engine.getSpokenTextList().stream().anyMatch(t -> t.startsWith("Run "))));
        idleUntil(1000, () -> false); // the fixes are asked for a second apart
        shadowOf(lm).simulateLocation(fix(25.005)); // about 556 m
        idleUntil(1000, () -> false);
        assertFalse(engine.getSpokenTextList().contains(cue));

        shadowOf(lm).simulateLocation(fix(25.010)); // about 1112 m
        assertTrue(idleUntil(5000, () -> engine.getSpokenTextList().contains(cue)));
        idleUntil(1000, () -> false);
        shadowOf(lm).simulateLocation(fix(25.011));
        idleUntil(1000, () -> false);
        assertEquals(1, engine.getSpokenTextList().stream().filter(cue::equals).count());
    }
}
