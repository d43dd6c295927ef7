package com.pelvador.ilife.ui.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.ActivityRecorder;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilib.storage.WeightRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.inspect.InspectAttr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/** The history screens as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {

    /** Lets the screen's worker threads post back, and draws it (the charts ask for their data on the first draw). */
    static void settle(Activity activity, int rounds) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            decor.draw(new Canvas(bitmap));
            Thread.sleep(50);
        }
    }

    /** The synced minutes of 10 March 2026 (45 steps and 4 calories a minute, 07:00-09:00), the day's record built from them. */
    private static long storeDay() {
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, 10);
        long day = c.getTimeInMillis() / 1000;
        ArrayList<TimeRange> steps = new ArrayList<>(), calories = new ArrayList<>();
        for (long t = day + 7 * 3600; t < day + 9 * 3600; t += 60) {
            steps.add(new TimeRange(t, 45));
            calories.add(new TimeRange(t, 4));
        }
        store.saveChartPoints(104, steps);
        store.saveChartPoints(105, calories);
        ActivityRecorder.computeDailyRecord(store, day + 12 * 3600, 0, true, true);
        WatchSettings.getInstance(RuntimeEnvironment.getApplication())
                .saveDevice(new WatchSettings.BleDevice2(BleUuids.STYLE_DEVICE_UUID_1, "00:11:22:33:44:55", "Watch"));
        return day;
    }

    @Test
    public void dashboardTileOpensTheHistoryHostWithTheStoredDaysSteps() throws Exception {
        long day = storeDay();
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        // what the dashboard's steps tile does (DashboardFragment2.openDetail)
        activity.pushFragment(HistoryFragment.newInstance(0, InspectAttr.PageType.PAGE_STEP, day * 1000, 0));
        settle(activity, 20);

        assertEquals("5,400 " + activity.getString(R.string.unit_steps),
                ((TextView) activity.findViewById(R.id.inspect_main_value)).getText().toString());
    }

    @Test
    public void heartRatePageShowsTheZoneTimeOfTheDaysWorkouts() throws Exception {
        long day = storeDay();
        // that day's workout: 20 minutes at 160 bpm with a 190 maximum
        WorkoutPathTest.storeWorkout();
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        activity.pushFragment(HistoryFragment.newInstance(0, InspectAttr.PageType.PAGE_HRATE, day * 1000, 0));
        settle(activity, 20);

        assertEquals("20:00", ((TextView) activity.findViewById(R.id.inspect_main_value)).getText().toString());
    }

    @Test
    public void weightPageShowsTheStoredWeight() throws Exception {
        long day = storeDay();
        // weights are kept per day index, in grams
        new DataStore(RuntimeEnvironment.getApplication()).saveWeight(new WeightRecord(CommonUtils.getDayIndex(day), 72500));
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        activity.pushFragment(HistoryFragment.newInstance(0, InspectAttr.PageType.PAGE_WEIGHT, day * 1000, 0));
        settle(activity, 20);
        assertEquals("72.5 kg", ((TextView) activity.findViewById(R.id.inspect_main_value)).getText().toString());
    }
}
