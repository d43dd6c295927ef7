package com.pelvador.ilife.ui.training_plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The wizard's path to a new plan: the preview's week pattern (TrainingPlan.build, as
 * PlanWizardFragment.savePlan shows it) handed to PlanGenerateFragment, which stores the plan
 * with its days from the chosen goal, weeks and start date.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanWizardTest {

    @Test
    public void wizardCreatesPlanWithItsDays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataManager dm = new DataManager(context); // the app opens its store before any screen
        TrainingPlan.PlanSummary preview = new TrainingPlan().build(0L, "2 weeks", 2, 2);
        assertEquals(6, preview.sessionCount);
        TrainingPlan.PlanItem[] week = preview.items;
        week[0].checked = true; // the user adds Sunday, running
        week[0].typeId = 1;
        week[0].typeName = "Run";

        PlanGenerateFragment generator = new PlanGenerateFragment();
        generator.planName = "2 weeks";
        generator.weekCount = 2; // the wizard passes its goal here
        generator.dayCount = 2; // and its weeks here
        generator.startDate = new int[] { 2027, 3, 1 }; // a Monday
        generator.startGeneration(week, context);

        TrainingPlan plan = null;
        for (int i = 0; i < 100 && plan == null; i++) {
            for (TrainingPlan p : dm.getDays())
                if (p.getStatus() == 1)
                    plan = p;
            if (plan == null)
                Thread.sleep(50);
        }
        assertNotNull("plan stored", plan);
        TrainingPlan stored = dm.getDayStats(plan.getId());
        assertEquals("2 weeks", stored.getName());
        assertEquals(2, stored.getGoal());
        ArrayList<TrainingPlan.DayData> days = stored.getDayItems();
        // Mon, Wed, Fri, Sun of two weeks from Monday 1 March; Friday is the hard day.
        int[] dates = { 1, 3, 5, 7, 8, 10, 12, 14 };
        assertEquals(dates.length, days.size());
        for (int i = 0; i < dates.length; i++) {
            TrainingPlan.DayData day = days.get(i);
            assertEquals(dates[i], day.day);
            assertEquals(day.day == 5 || day.day == 12, day.hardDay);
            TrainingPlan.TrainingItem item = day.items.get(0);
            assertEquals(day.hardDay ? 2700 : 1800, item.getDuration());
            assertEquals(70, item.actionItems.get(0).boundLower);
        }
        assertEquals("Run", days.get(3).items.get(0).workoutTypeName);
        assertEquals(14, stored.endDay);
        assertEquals(2, stored.getWeekItems().size());
    }
}
