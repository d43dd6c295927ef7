package com.pelvador.ilife.ui.inspect;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelvador.ilib.service.ActivityRecorder;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.TimeRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

/** The week chart's series: the period the inspected day falls in, one bar per day, its total and average. */
@RunWith(RobolectricTestRunner.class)
public class PeriodSummaryTest {

    private static long day(int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, dayOfMonth);
        return c.getTimeInMillis() / 1000;
    }

    private static void storeSteps(DataStore store, long day, int minutes) {
        ArrayList<TimeRange> steps = new ArrayList<>(), calories = new ArrayList<>();
        for (int m = 0; m < minutes; m++) {
            steps.add(new TimeRange(day + 8 * 3600 + m * 60, 50));
            calories.add(new TimeRange(day + 8 * 3600 + m * 60, 4));
        }
        store.saveChartPoints(104, steps);
        store.saveChartPoints(105, calories);
        ActivityRecorder.computeDailyRecord(store, day + 12 * 3600, 0, true, true);
    }

    private static InspectAttr.PeriodCache week(Context context, long inspected) {
        InspectAttr.initLabels(context);
        InspectFragment fragment = new InspectFragment();
        fragment.setInspectTime(inspected);
        InspectAttr attr = new InspectAttr();
        attr.pageType = InspectAttr.PageType.PAGE_STEP;
        attr.startTime = fragment.getPeriodStartFor(InspectAttr.PeriodUnit.Weeks);
        attr.endTime = fragment.getPeriodEndFor(InspectAttr.PeriodUnit.Weeks);
        attr.weekCache = new InspectAttr.PeriodCache();
        attr.weekCache.setPeriod(InspectAttr.PeriodUnit.Weeks);
        return InspectDetailFragment.buildSummary(new DataManager(context), attr);
    }

    @Test
    public void weekHasABarPerDayWithTheStoredStepsAndAnEmptyWeekHasNone() {
        Context context = RuntimeEnvironment.getApplication();
        DataStore store = new DataStore(context);
        // Monday 9 and Wednesday 11 March 2026; the week (Sunday first here) runs 8..14 March
        storeSteps(store, day(9), 60);
        storeSteps(store, day(11), 100);

        InspectAttr.PeriodCache week = week(context, day(11) + 15 * 3600);
        assertEquals(7, week.cachedKeys().size());
        assertEquals(day(8), week.getItem(0).startMillis);
        assertEquals(3000, week.getItem(1).total);
        assertEquals(0, week.getItem(2).total);
        assertEquals(5000, week.getItem(3).total);
        assertEquals(8000, week.maxIndex);
        // the average counts only the days with steps
        assertEquals(4000, week.minIndex);

        InspectAttr.PeriodCache next = week(context, day(16));
        for (Integer key : next.cachedKeys()) assertEquals(0, next.getItem(key).total);
        assertEquals(-1, next.minIndex);
    }
}
