package com.pelvador.ilife.ui.inspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.pelvador.ilib.service.ActivityRecorder;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.history.HistoryScreensTest;
import com.pelvador.ilife.ui.inspect.InspectAttr.PeriodCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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

    /** The bars of the history's period chart (one per day of the shown week or month). */
    private static PeriodCache bars(Activity activity, int period) throws Exception {
        activity.findViewById(period).performClick();
        HistoryScreensTest.settle(activity, 20);
        Field series = PeriodChartView.class.getDeclaredField("series");
        series.setAccessible(true);
        return (PeriodCache) series.get(activity.findViewById(R.id.daily_chart_view));
    }

    /** Drags the history's page to its foot by a finger, as far as it goes. */
    private static void dragToFoot(Activity activity) throws Exception {
        android.widget.ScrollView page = (android.widget.ScrollView) activity.findViewById(R.id.inspect_scroll_view);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        for (int drag = 0; drag < 5 && page.canScrollVertically(1); drag++) {
            for (int y = 0; y <= 300; y += 60) {
                int action = y == 0 ? android.view.MotionEvent.ACTION_DOWN : y == 300 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
                page.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, y, action, at[0] + 100, at[1] + 320 - y, 0));
            }
            HistoryScreensTest.settle(activity, 1);
        }
        assertTrue(page.getScrollY() > 0 && !page.canScrollVertically(1));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // a page scrolled away is not drawn
    public void historyWeekAndMonthShowTheStoredDaysOfThePeriod() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataStore store = new DataStore(context);
        storeSteps(store, day(10), 60);
        storeSteps(store, day(20), 100);
        Activity activity = HistoryScreensTest.openFromTile(day(10), R.id.menu_item1);
        TextView periodTotal = (TextView) activity.findViewById(R.id.trackerValue);

        // the week of Tuesday 10 March runs Sunday 8 .. Saturday 14: one bar, 3000 steps
        PeriodCache week = bars(activity, R.id.history_period_weeks);
        assertEquals(7, week.cachedKeys().size());
        assertEquals(day(8), week.getItem(0).startMillis);
        for (Integer key : week.cachedKeys()) assertEquals(key == 2 ? 3000 : 0, week.getItem(key).total);
        assertEquals("3,000 Steps", periodTotal.getText().toString());
        // and its chart of the week's days, under the weeks' bars, shows whole on the screen
        assertTrue(LauncherHost.shownWhole(activity.findViewById(R.id.daily_chart_view)));

        // from the Day page dragged to its foot, Month at once, while the page's fling runs: its bars load
        activity.findViewById(R.id.history_period_days).performClick();
        HistoryScreensTest.settle(activity, 5);
        dragToFoot(activity);
        PeriodCache month = bars(activity, R.id.history_period_months);
        assertTrue(month != null);
        assertEquals(31, month.cachedKeys().size());
        assertEquals(3000, month.getItem(9).total);
        assertEquals(5000, month.getItem(19).total);
        assertEquals("8,000 Steps", periodTotal.getText().toString());

        // heart rate's Day page dragged to its foot by a finger, then Week: both period charts load their points
        activity.findViewById(R.id.history_period_days).performClick();
        LauncherHost.tap(activity.findViewById(R.id.container_5));
        HistoryScreensTest.settle(activity, 10);
        dragToFoot(activity);
        activity.findViewById(R.id.history_period_weeks).performClick();
        HistoryScreensTest.settle(activity, 20);
        Field points = HRPeriodChartView.class.getDeclaredField("points");
        points.setAccessible(true);
        for (int panel : new int[] {R.id.panel_1, R.id.panel_2})
            assertTrue(points.get(activity.findViewById(panel).findViewById(R.id.chart)) != null);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void dayDetailLinesShowAndATapOnTheWeightOpensItsDial() throws Exception {
        Activity activity = HistoryScreensTest.openFromTile(HistoryScreensTest.storeDay(), R.id.menu_item1);
        // the night's sleep parts, then the calories' morning, afternoon and evening
        LauncherHost.tap(activity.findViewById(R.id.container_4));
        HistoryScreensTest.settle(activity, 10);
        for (int line : new int[] {R.id.textLeft, R.id.textRight, R.id.textBottomLeft, R.id.textBottomRight})
            assertTrue(LauncherHost.shownWhole(activity.findViewById(line)));
        assertTrue(((TextView) activity.findViewById(R.id.textBottomLeft)).getText().toString().startsWith(activity.getString(R.string.deep_sleep_detail)));
        LauncherHost.tap(activity.findViewById(R.id.container_2));
        HistoryScreensTest.settle(activity, 10);
        for (int line : new int[] {R.id.textLeft, R.id.textRight, R.id.textEnd})
            assertTrue(LauncherHost.shownWhole(activity.findViewById(line)));
        assertEquals(activity.getString(R.string.evening_detail), ((TextView) activity.findViewById(R.id.textEnd)).getText().toString());

        LauncherHost.tap(activity.findViewById(R.id.container_6));
        HistoryScreensTest.settle(activity, 10);
        LauncherHost.tap(activity.findViewById(R.id.inspect_main_value));
        HistoryScreensTest.settle(activity, 2);
        android.app.Dialog dial = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dial.isShowing());
        // a touch outside closes the dial, and the tabs answer again
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
            dial.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 5, -50, 0));
        HistoryScreensTest.settle(activity, 2);
        LauncherHost.tap(activity.findViewById(R.id.container_1));
        HistoryScreensTest.settle(activity, 10);
        assertEquals("5,400 steps", ((TextView) activity.findViewById(R.id.inspect_main_value)).getText().toString());
    }

    @After
    public void endLauncher() {
        LauncherHost.end();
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
