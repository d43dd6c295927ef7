package com.pelvador.ilife.ui.training_plan;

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
import java.util.function.BooleanSupplier;

/** A long press and drag on the plan chart swaps two days, and the new order is stored. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class PlanDaySwapTest {

    private static boolean idleUntil(long ms, BooleanSupplier done) {
        for (long t = 0; t < ms; t += 10) {
            if (done.getAsBoolean())
                return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        return done.getAsBoolean();
    }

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

    @Test
    public void dragSwapsTwoDaysAndTheOrderIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        DataManager dm = new DataManager(app);
        // a plan of goal 1 (the one whose days may be reordered) from next Monday, every day trained
        TrainingPlan.PlanItem[] week = new TrainingPlan().build(0L, "Swap", 1, 1).items;
        for (TrainingPlan.PlanItem item : week)
            item.checked = true;
        Calendar monday = Calendar.getInstance();
        do monday.add(Calendar.DAY_OF_MONTH, 1); while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        PlanGenerateFragment generator = new PlanGenerateFragment();
        generator.planName = "Swap";
        generator.weekCount = 1; // the goal, as PlanWizardFragment hands it on
        generator.dayCount = 2; // weeks
        generator.startDate = new int[] { monday.get(Calendar.YEAR), monday.get(Calendar.MONTH) + 1, monday.get(Calendar.DAY_OF_MONTH) };
        generator.startGeneration(week, app);
        assertTrue(idleUntil(5000, () -> !dm.getDays().isEmpty() && dm.getDays().get(0).getStatus() == 1));
        long planId = dm.getDays().get(0).getId();
        TrainingPlan before = dm.getDayStats(planId);
        TrainingPlan.DayData tue = before.getDayItems().get(1), wed = before.getDayItems().get(2);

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
        Fragment chart = main.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        android.view.ViewGroup rows = chart.getView().findViewById(R.id.items_layout);
        assertTrue(idleUntil(5000, () -> rows.getChildAt(2).getTag() instanceof PlanAttr.Day));

        // rows: 0 the week's header, 1 Monday, 2 Tuesday, 3 Wednesday; hold Tuesday, drag it below Wednesday
        View scroll = chart.getView().findViewById(R.id.scroll);
        float row = chart.getView().findViewById(R.id.chart).getHeight() / 10f;
        touch(scroll, MotionEvent.ACTION_DOWN, 2.5f * row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2 + 100));
        touch(scroll, MotionEvent.ACTION_MOVE, 3.2f * row);
        touch(scroll, MotionEvent.ACTION_UP, 3.2f * row);

        DataManager.resetService();
        TrainingPlan after = new DataManager(app).getDayStats(planId);
        assertEquals(wed.id, after.getDayItems().get(1).id);
        assertEquals(tue.id, after.getDayItems().get(2).id);
        assertEquals(tue.day, after.getDayItems().get(1).day);
        assertEquals(wed.day, after.getDayItems().get(2).day);
    }
}
