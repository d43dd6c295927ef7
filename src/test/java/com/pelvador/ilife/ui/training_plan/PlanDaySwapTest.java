package com.pelvador.ilife.ui.training_plan;

import static com.pelvador.ilife.ui.LauncherHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;

/** The plan chart of a plan whose days may be reordered: it opens at its top, and a long press and drag on it swaps two days, stored. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class PlanDaySwapTest {

    @After
    public void dropCachedPlans() {
        DataManager.resetService();
    }

    private static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the window does on its next drawn frame (which Robolectric doesn't draw): tells the scroll listeners. */
    private static void scrolled(View v) {
        try {
            java.lang.reflect.Method m = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
            m.setAccessible(true);
            m.invoke(v.getViewTreeObserver());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores a plan of goal 1 (the one whose days may be reordered) from next Monday with every day
     * trained, and opens its chart from the workout page's plan list, waiting for its rows.
     */
    private static TrainingPlanFragment openPlanChart(int weeks) {
        Application app = RuntimeEnvironment.getApplication();
        DataManager dm = new DataManager(app);
        TrainingPlan.PlanItem[] week = new TrainingPlan().build(0L, "Swap", 1, weeks).items;
        for (TrainingPlan.PlanItem item : week)
            item.checked = true;
        Calendar monday = Calendar.getInstance();
        do monday.add(Calendar.DAY_OF_MONTH, 1); while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        PlanGenerateFragment generator = new PlanGenerateFragment();
        generator.planName = "Swap";
        generator.weekCount = 1; // the goal, as PlanWizardFragment hands it on
        generator.dayCount = weeks;
        generator.startDate = new int[] { monday.get(Calendar.YEAR), monday.get(Calendar.MONTH) + 1, monday.get(Calendar.DAY_OF_MONTH) };
        generator.startGeneration(week, app);
        assertTrue(idleUntil(5000, () -> !dm.getDays().isEmpty() && dm.getDays().get(0).getStatus() == 1));

        SensorService sensors = Robolectric.buildService(SensorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class), sensors.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_training_plan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        ExpandableListView plans = list.getView().findViewById(R.id.expandableList);
        assertTrue(idleUntil(5000, () -> plans.getExpandableListAdapter().getGroupCount() > 0));
        ((ExpandableListView.OnChildClickListener) list).onChildClick(plans, null, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TrainingPlanFragment chart = (TrainingPlanFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        assertTrue(idleUntil(5000, () -> chart.getItemView(1).getTag() instanceof PlanAttr.Day));
        return chart;
    }

    @Test
    public void aPlanShorterThanAPageOpensAtItsTop() {
        TrainingPlanFragment chart = openPlanChart(1);
        // the top rows show its week's header and first day
        assertEquals(PlanAttr.DayType.FOLDER, ((PlanAttr.Day) chart.getItemView(0).getTag()).type);
        assertEquals(PlanAttr.planStart(chart.trainingPlan), ((PlanAttr.Day) chart.getItemView(1).getTag()).dayId);
    }

    @Test
    public void dragSwapsTwoDaysAndTheOrderIsStored() {
        TrainingPlanFragment chart = openPlanChart(2);
        long planId = chart.trainingPlan.getId();
        // the second week's Tuesday and Wednesday, as stored (a copy apart from the chart's)
        DataManager.resetService();
        TrainingPlan before = new DataManager(RuntimeEnvironment.getApplication()).getDayStats(planId);
        TrainingPlan.DayData tue = before.getDayItems().get(8), wed = before.getDayItems().get(9);

        // rows: 0 the first week's header, 1-7 its days, 8 the second week's header, 9 Monday, 10 Tuesday, 11 Wednesday;
        // scrolled down six rows, hold Tuesday and drag it below Wednesday
        View page = chart.getView();
        View scroll = page.findViewById(R.id.scroll);
        int row = PlanAttr.chartHeight;
        assertTrue(idleUntil(5000, () -> page.findViewById(R.id.chart_layout).getHeight() > scroll.getHeight()));
        scroll.setScrollY(6 * row);
        scrolled(scroll);
        touch(page, MotionEvent.ACTION_DOWN, 4.5f * row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2 + 100));
        touch(page, MotionEvent.ACTION_MOVE, 5.2f * row);
        touch(page, MotionEvent.ACTION_UP, 5.2f * row);

        DataManager.resetService();
        TrainingPlan after = new DataManager(RuntimeEnvironment.getApplication()).getDayStats(planId);
        assertEquals(wed.id, after.getDayItems().get(8).id);
        assertEquals(tue.id, after.getDayItems().get(9).id);
        assertEquals(tue.day, after.getDayItems().get(8).day);
        assertEquals(wed.day, after.getDayItems().get(9).day);
    }
}
