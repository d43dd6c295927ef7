package com.pelvador.ilife.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.ActivityRecorder;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilib.storage.WeightRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.dashboard.DateShiftFragment2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/** The history screens as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {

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
    private static long storeDay() {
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
                .saveDevice(new WatchSettings.BleDevice2(BleUuids.STYLE_DEVICE_UUID_1, "00:11:22:33:44:55", "Watch"));
        MainActivity activity = LauncherHost.start();
        shadowOf(Looper.getMainLooper()).idle();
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

    private static String shown(Activity activity, int tab) throws InterruptedException {
        if (tab != 0) {
            activity.findViewById(tab).performClick();
            settle(activity, 10);
        }
        return ((TextView) activity.findViewById(R.id.inspect_main_value)).getText().toString();
    }

    @After
    public void endLauncher() {
        LauncherHost.end();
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
    }

    @Test
    public void heartRateTabShowsTheZoneTimeOfTheDaysWorkouts() throws Exception {
        long day = storeDay();
        // that day's workout: 20 minutes at 160 bpm with a 190 maximum
        WorkoutPathTest.storeWorkout();
        MainActivity activity = openFromTile(day, R.id.menu_item1);
        assertEquals("20:00", shown(activity, R.id.container_5));
    }

    @Test
    public void weightTabShowsTheStoredWeightAndTheDaysBmi() throws Exception {
        long day = storeDay();
        // weights are kept per day index, in grams
        new DataStore(RuntimeEnvironment.getApplication()).saveWeight(new WeightRecord(CommonUtils.getDayIndex(day), 72500));
        MainActivity activity = openFromTile(day, R.id.menu_item1);
        assertEquals("72.5 kg", shown(activity, R.id.container_6));
        assertEquals("72.5 kg", ((TextView) activity.findViewById(R.id.trackerValue)).getText().toString());
        // the BMI of that past day, with the (default) profile height of 170 cm its stored record keeps
        assertEquals("25.1 (" + activity.getString(R.string.overweight) + ")",
                ((TextView) activity.findViewById(R.id.textBmiValue)).getText().toString());
    }
}
