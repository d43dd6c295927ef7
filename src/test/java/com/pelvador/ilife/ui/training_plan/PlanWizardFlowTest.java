package com.pelvador.ilife.ui.training_plan;

import static com.pelvador.ilife.ui.LauncherHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.TTSService;
import com.pelvador.ilife.ui.inspect.InspectUtils;
import com.pelvador.ilife.ui.workout.WorkoutTrackingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

/** The plan wizard from the plan list: the new plan is stored, its row drawn on the list, its days shown on its chart, a day opens, and its row starts today's workout with the day's plan chart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a 640 dp screen: the plan's ten rows fit their text
public class PlanWizardFlowTest {
    private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();

    @org.junit.After
    public void dropCachedPlans() {
        DataManager.resetService(); // its cache outlives each test's application
        java.util.TimeZone.setDefault(ZONE);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapRow(View page, View row, float x) {
        float y = row.getY() + row.getHeight() / 2f; // rows are placed by setY
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
            page.dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View planRow(ExpandableListView plans, String name) {
        for (int i = 0; i < plans.getChildCount(); i++) {
            TextView rowName = plans.getChildAt(i).findViewById(R.id.planName);
            if (rowName != null && name.equals(rowName.getText().toString()))
                return plans.getChildAt(i);
        }
        return null;
    }

    /** A two-week plan of one day a week from the given day, made by the plan generator as the wizard's last page does; as stored. */
    private static TrainingPlan generatedPlan(String name, Calendar start) {
        Application app = RuntimeEnvironment.getApplication();
        DataManager dm = new DataManager(app);
        PlanGenerateFragment generator = new PlanGenerateFragment();
        generator.planName = name;
        generator.weekCount = 2;
        generator.dayCount = 1;
        generator.startDate = new int[] { start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH) };
        generator.startGeneration(new TrainingPlan().build(0L, name, 2, 1).items, app);
        assertTrue(idleUntil(5000, () -> !dm.getDays().isEmpty() && dm.getDays().get(0).getStatus() == 1));
        return dm.getDays().get(0);
    }

    /** The main screen, its sensor service bound, with the workout page's training plan list open. */
    private static MainActivity planListScreen() {
        Application app = RuntimeEnvironment.getApplication();
        SensorService sensors = Robolectric.buildService(SensorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class), sensors.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.btn_training_plan);
        return main;
    }

    @Test
    public void wizardStoresAPlanThatTheListShowsWithItsDays() {
        Application app = RuntimeEnvironment.getApplication();
        // the phone's time zone (in whole minutes, as real ones are) puts it at noon: the plan's start stays today throughout
        LauncherHost.atNoon();
        SensorService sensors = Robolectric.buildService(SensorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SensorService.class), new ComponentName(app, SensorService.class), sensors.onBind(new Intent()));
        TTSService tts = Robolectric.buildService(TTSService.class).create().get(); // the plan workout's voice coach
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TTSService.class), new ComponentName(app, TTSService.class), tts.onBind(new Intent()));
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        main.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.btn_training_plan);
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        // no plan yet: the list says so above its +
        TextView empty = (TextView) ((ViewGroup) list.getView().findViewById(R.id.empty)).getChildAt(0);
        assertTrue(empty.isShown() && main.getString(R.string.plan_list_empty).equals(empty.getText().toString()));
        click(main, R.id.addPlan);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PlanWizardActivity.class.getName(), started.getComponent().getClassName());

        mc.pause();
        // agree, take the first plan and the endurance goal, keep the days and start today
        ActivityController<PlanWizardActivity> c = Robolectric.buildActivity(PlanWizardActivity.class, started).setup();
        PlanWizardActivity wizard = c.get();
        // Next stands below the pages, on the screen
        View pager = wizard.findViewById(R.id.view_pager), next = wizard.findViewById(R.id.viewpager_next_button);
        int[] pagerAt = new int[2], nextAt = new int[2];
        pager.getLocationInWindow(pagerAt);
        next.getLocationInWindow(nextAt);
        assertTrue(next.isShown() && pager.getHeight() > 0 && nextAt[1] >= pagerAt[1] + pager.getHeight()
                && nextAt[1] + next.getHeight() <= wizard.getWindow().getDecorView().getHeight());
        click(wizard, R.id.agreeCheckBox);
        click(wizard, R.id.viewpager_next_button);
        // the plan page's level descriptions are laid out inside its scroll view, within its reach
        ViewGroup levels = wizard.findViewById(R.id.training_plan_layout_3);
        for (int id : new int[] { R.id.tp3_begin_text_1, R.id.tp3_begin_text_2, R.id.tp3_begin_text_3, R.id.tp3_begin_text_4, R.id.tp3_begin_text_5, R.id.tp3_begin_text_6 }) {
            View text = wizard.findViewById(id);
            Rect place = new Rect(0, 0, text.getWidth(), text.getHeight());
            levels.offsetDescendantRectToMyCoords(text, place); // throws if the text is not in the scroll view
            assertTrue(place.height() > 0 && levels.getHeight() > 0 && place.bottom <= levels.getChildAt(0).getHeight());
        }
        click(wizard, R.id.tp3_begin_button_1);
        click(wizard, R.id.viewpager_next_button);
        click(wizard, R.id.goalOptionEndurance);
        click(wizard, R.id.viewpager_next_button);
        // the days page: name, start date and summary have height; the last day's check stands beside its TYPE button,
        // which scrolls into view above the footer
        for (int id : new int[] { R.id.plan_name_text, R.id.plan_start_date_text, R.id.plan_sessions_text })
            assertTrue(wizard.findViewById(id).getHeight() > 0);
        View satCheck = wizard.findViewById(R.id.day_type_grid).findViewById(R.id.day_saturday), satType = wizard.findViewById(R.id.day_type_button_saturday);
        satType.requestRectangleOnScreen(new Rect(0, 0, satType.getWidth(), satType.getHeight()), true);
        int[] checkAt = new int[2], typeAt = new int[2], footerAt = new int[2];
        satCheck.getLocationInWindow(checkAt);
        satType.getLocationInWindow(typeAt);
        wizard.findViewById(R.id.footer_layout).getLocationInWindow(footerAt);
        assertTrue(Math.abs(checkAt[1] + satCheck.getHeight() / 2 - typeAt[1] - satType.getHeight() / 2) <= 1 && typeAt[1] + satType.getHeight() <= footerAt[1]);
        // today's TYPE button opens the sport dialog, where Hiking (type 5) is picked by its row's label
        Calendar now = Calendar.getInstance();
        ((ViewGroup) wizard.findViewById(R.id.day_type_grid)).getChildAt(7 + now.get(Calendar.DAY_OF_WEEK) - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.ArrayList<View> labelled = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(labelled, "Hiking", View.FIND_VIEWS_WITH_TEXT);
        labelled.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // today is one of its training days
        CheckedTextView today = (CheckedTextView) ((ViewGroup) wizard.findViewById(R.id.day_type_grid)).getChildAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        if (!today.isChecked())
            today.performClick();
        click(wizard, R.id.viewpager_next_button);
        assertTrue(idleUntil(5000, wizard::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        long planId = shadowOf(wizard).getResultIntent().getLongExtra(PlanWizardActivity.EXTRA_PLAN_ID, -1);
        TrainingPlan plan = new DataManager(main).getDayStats(planId);
        assertTrue(plan.getDayItems().size() > 0);
        int todays = 0;
        for (TrainingPlan.DayData day : plan.getDayItems())
            if (day.year == now.get(Calendar.YEAR) && day.month == now.get(Calendar.MONTH) + 1 && day.day == now.get(Calendar.DAY_OF_MONTH)) {
                todays++;
                assertEquals(5, day.items.get(0).workoutType); // the sport picked for today
            }
        assertEquals(1, todays);

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        c.pause().stop().destroy();
        mc.resume();
        ExpandableListView plans = list.getView().findViewById(R.id.expandableList);
        assertTrue(idleUntil(5000, () -> plans.getExpandableListAdapter().getGroupCount() > 0));
        // the plan's row is drawn on the list, its name shown
        assertTrue(idleUntil(1000, () -> plans.getChildCount() > 1));
        View planRow = planRow(plans, plan.getName());
        TextView name = planRow.findViewById(R.id.planName);
        assertTrue(planRow.getHeight() > 0 && planRow.getBottom() <= plans.getHeight() && name.isShown() && name.getWidth() > 0 && name.getHeight() > 0);
        // its start and details icons are two images
        assertTrue(((android.widget.ImageView) planRow.findViewById(R.id.planStart)).getDrawable().getConstantState()
                != ((android.widget.ImageView) planRow.findViewById(R.id.planDetail)).getDrawable().getConstantState());
        ExpandableListView.OnChildClickListener rows = (ExpandableListView.OnChildClickListener) list;
        rows.onChildClick(plans, null, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = list.getFragmentManager().findFragmentById(R.id.contentLayout);
        // the plan page covers the list it opens over
        assertEquals(255, ((android.graphics.drawable.ColorDrawable) detail.getView().getBackground()).getAlpha());
        // the plan's chart shows a row for each of its training days
        Set<String> shown = new TreeSet<>();
        View otherDay = null, todayRow = null;
        ViewGroup dayRows = detail.getView().findViewById(R.id.items_layout);
        for (int i = 0; i < dayRows.getChildCount(); i++) {
            View row = dayRows.getChildAt(i);
            if (row.getTag() instanceof PlanAttr.Day && ((PlanAttr.Day) row.getTag()).type == PlanAttr.DayType.NORMAL) {
                if (!((PlanAttr.Day) row.getTag()).isActiveToday())
                    otherDay = row;
                else
                    todayRow = row;
                shown.add(((TextView) row.findViewById(R.id.custmize_linear).findViewById(R.id.plan_normal_title)).getText().toString());
                // the day's last line, its training's name, lies whole inside its row
                View label = row.findViewById(R.id.custmize_linear).findViewById(R.id.plan_normal_status);
                Rect place = new Rect(0, 0, label.getWidth(), label.getHeight());
                ((ViewGroup) row).offsetDescendantRectToMyCoords(label, place);
                assertTrue(label.getHeight() > 0 && place.bottom <= row.getHeight());
            }
        }
        Set<String> stored = new TreeSet<>();
        for (TrainingPlan.DayData day : plan.getDayItems())
            stored.add(String.valueOf(day.day));
        assertEquals(stored, shown);

        // a tap on a day to come's sport icon opens the sport dialog
        View sport = otherDay.findViewById(R.id.custmize_linear).findViewById(R.id.workout_ic);
        int[] sportAt = new int[2], pageAt = new int[2];
        sport.getLocationInWindow(sportAt);
        detail.getView().getLocationInWindow(pageAt);
        tapRow(detail.getView(), otherDay, sportAt[0] - pageAt[0] + sport.getWidth() / 2f);
        android.app.AlertDialog sports = (android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) detail.getChildFragmentManager().findFragmentByTag("DIALOG_WORK_TYPE")).getDialog();
        assertTrue(sports.isShowing());
        sports.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a tap on another day's row opens its page, whose chart and start button lie on the screen
        tapRow(detail.getView(), otherDay, detail.getView().getWidth() / 2f);
        Fragment day = main.getSupportFragmentManager().findFragmentById(R.id.plan_container);
        assertTrue(day instanceof TrainingDayFragment);
        assertTrue(day.getChildFragmentManager().findFragmentById(R.id.workout_day_fragment) instanceof com.pelvador.ilife.ui.workout.WorkoutDayFragment);
        int[] screen = new int[2], at = new int[2];
        day.getView().getLocationInWindow(screen);
        for (int id : new int[] { R.id.chart_fragment, R.id.btn_sync }) {
            View part = day.getView().findViewById(id);
            assertTrue(idleUntil(1000, () -> part.isShown() && part.getWidth() > 0 && part.getHeight() > 0));
            part.getLocationInWindow(at);
            assertTrue(at[1] >= screen[1] && at[1] + part.getHeight() <= screen[1] + day.getView().getHeight());
        }
        // below the chart, the day's workout list shows its rows
        android.widget.ListView workouts = ((androidx.fragment.app.ListFragment) day.getChildFragmentManager().findFragmentById(R.id.workout_day_fragment)
                .getChildFragmentManager().findFragmentById(R.id.fraContainerList)).getListView();
        assertTrue(idleUntil(5000, () -> workouts.isShown() && workouts.getHeight() > 0 && workouts.getChildCount() > 0 && workouts.getChildAt(0).getHeight() > 0));
        // a tap on today's row away from its start icon opens today's page
        main.getSupportFragmentManager().popBackStackImmediate();
        tapRow(detail.getView(), todayRow, detail.getView().getWidth() / 2f);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.plan_container) instanceof TrainingDayFragment);
        // and a tap on its start icon starts today's workout
        main.getSupportFragmentManager().popBackStackImmediate();
        View icon = todayRow.findViewById(R.id.panel_img);
        tapRow(detail.getView(), todayRow, icon.getLeft() + icon.getWidth() / 2f);
        assertTrue(idleUntil(5000, () -> LauncherHost.page(main) instanceof WorkoutTrackingFragment));

        // back from the workout and the plan, the list opens the wizard again
        main.getSupportFragmentManager().popBackStackImmediate();
        main.getSupportFragmentManager().popBackStackImmediate();
        click(main, R.id.addPlan);
        assertEquals(PlanWizardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // its row starts today's workout, whose screen shows its controls
        ExpandableListView shownPlans = list.getView().findViewById(R.id.expandableList);
        assertTrue(idleUntil(1000, () -> planRow(shownPlans, plan.getName()) != null));
        planRow(shownPlans, plan.getName()).findViewById(R.id.planStart).performClick();
        assertTrue(idleUntil(5000, () -> LauncherHost.page(main) instanceof WorkoutTrackingFragment));
        View workout = LauncherHost.page(main).getView();
        for (int id : new int[] { R.id.btnWorkoutStart, R.id.btnWorkoutPause, R.id.btnWorkoutLock, R.id.btnWorkoutStop }) {
            View button = workout.findViewById(id);
            assertTrue(idleUntil(1000, () -> button.isShown() && button.getHeight() > 0 && button.getBottom() <= ((View) button.getParent()).getHeight()
                    && ((View) button.getParent()).getBottom() <= workout.getHeight()));
        }
        // the day's plan page below them draws its chart and the zone times its code fills in
        View chart = LauncherHost.page(main).getChildFragmentManager().findFragmentById(R.id.workoutSmallPlanFrag).getView();
        TextView lastUnit = chart.findViewById(R.id.textView10);
        assertTrue(idleUntil(5000, () -> lastUnit.getText().length() > 0));
        assertEquals(InspectUtils.formatTimeUnit(0), lastUnit.getText().toString());
        workout.getLocationInWindow(screen);
        for (int id : new int[] { R.id.heartZoneView, R.id.textView1, R.id.textView2, R.id.textView10 }) {
            View part = chart.findViewById(id);
            part.getLocationInWindow(at);
            assertTrue(part.isShown() && part.getWidth() > 0 && part.getHeight() > 0 && at[0] + part.getWidth() <= screen[0] + workout.getWidth()
                    && at[1] >= screen[1] && at[1] + part.getHeight() <= screen[1] + workout.getHeight());
        }
    }

    @Test
    public void goalChosenAfterGoingBackToTheStartShowsAsChosen() {
        PlanWizardActivity wizard = Robolectric.buildActivity(PlanWizardActivity.class).setup().get();
        click(wizard, R.id.agreeCheckBox);
        click(wizard, R.id.viewpager_next_button);
        click(wizard, R.id.tp3_begin_button_1);
        click(wizard, R.id.viewpager_next_button);
        // back to the agreement, whose pager drops the goal page's view, and on to the goals again
        click(wizard, R.id.viewpager_back_button);
        click(wizard, R.id.viewpager_back_button);
        click(wizard, R.id.viewpager_next_button);
        click(wizard, R.id.viewpager_next_button);
        click(wizard, R.id.goalOptionFatLoss);
        assertTrue(wizard.findViewById(R.id.goalOptionFatLoss).isSelected());
    }

    @Test
    public void detailsOfAPlanStartingLaterSayItHasNotStarted() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 3);
        generatedPlan("Later", start);
        MainActivity main = planListScreen();
        ExpandableListView plans = main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getView().findViewById(R.id.expandableList);
        assertTrue(idleUntil(5000, () -> planRow(plans, "Later") != null));
        // the current plan's details button opens its chart and says that the plan starts later
        planRow(plans, "Later").findViewById(R.id.planDetail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof TrainingPlanFragment);
        assertEquals(main.getString(R.string.plan_detail_not_started_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedPlanResultsOpenWithItsNameAndDates() {
        DataManager dm = new DataManager(RuntimeEnvironment.getApplication());
        TrainingPlan plan = generatedPlan("Done", Calendar.getInstance());
        plan.setStatus(3); // finished
        dm.replaceDay(plan.getId(), plan);

        MainActivity main = planListScreen();
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        ExpandableListView plans = list.getView().findViewById(R.id.expandableList);
        assertTrue(idleUntil(5000, () -> plans.getExpandableListAdapter().getGroupCount() > 0));
        // no plan in progress: the current group's add-plan row says so, shows no plan's icons and opens the wizard
        assertTrue(idleUntil(1000, () -> plans.getChildCount() > 1));
        View addRow = plans.getChildAt(1);
        TextView add = addRow.findViewById(R.id.planItem);
        assertTrue(add.isShown() && main.getString(R.string.plan_list_add).equals(add.getText().toString()) && !addRow.findViewById(R.id.planStart).isShown());
        ((ExpandableListView.OnChildClickListener) list).onChildClick(plans, addRow, 0, 0, 0);
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(PlanWizardActivity.class.getName(), wizard.getComponent().getClassName());
        shadowOf(main).receiveResult(wizard, Activity.RESULT_CANCELED, null); // backed out of the wizard
        android.widget.ExpandableListAdapter rows = plans.getExpandableListAdapter();
        for (int g = 0; g < rows.getGroupCount(); g++)
            for (int c = 0; c < rows.getChildrenCount(g); c++)
                if (((TrainingPlan) rows.getChild(g, c)).getId() == plan.getId())
                    ((ExpandableListView.OnChildClickListener) list).onChildClick(plans, null, g, c, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        detail.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_edit));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment edit = main.getSupportFragmentManager().findFragmentById(R.id.plan_container);
        assertTrue(edit instanceof TrainingPlanDetailFragment);
        View result = edit.getView().findViewById(R.id.resultButton);
        assertEquals(View.VISIBLE, edit.getView().findViewById(R.id.Layout4).getVisibility());
        result.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TrainingResultActivity.class.getName(), started.getComponent().getClassName());

        TrainingResultActivity results = Robolectric.buildActivity(TrainingResultActivity.class, started).setup().get();
        assertEquals("Done", ((TextView) results.findViewById(R.id.plan_title)).getText().toString());
        TrainingPlan stored = dm.getDayStats(plan.getId());
        assertEquals(String.format("%d/%d/%d - %d/%d/%d", stored.startYear, stored.startMonth, stored.startDay,
                stored.endYear, stored.endMonth, stored.endDay),
                ((TextView) results.findViewById(R.id.date_interval)).getText().toString());
    }

    @Test
    public void renamedPlanShowsAndKeepsItsNewName() {
        long planId = generatedPlan("Old", Calendar.getInstance()).getId();
        MainActivity main = planListScreen();
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        ExpandableListView plans = list.getView().findViewById(R.id.expandableList);
        assertTrue(idleUntil(5000, () -> plans.getExpandableListAdapter().getGroupCount() > 0));
        ((ExpandableListView.OnChildClickListener) list).onChildClick(plans, null, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentById(R.id.contentLayout).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_edit));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment edit = main.getSupportFragmentManager().findFragmentById(R.id.plan_container);
        // the edit page's name button opens the name dialog, where a new name is typed and confirmed
        click(main, R.id.editName);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) edit.getChildFragmentManager()
                .findFragmentByTag("TAG_EDIT_NAME_DIALOG")).getDialog();
        ((TextView) dialog.findViewById(R.id.inputDialogEditText)).setText("New");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New", ((TextView) edit.getView().findViewById(R.id.plan_name)).getText().toString());
        DataManager.resetService();
        assertEquals("New", new DataManager(RuntimeEnvironment.getApplication()).getDayStats(planId).getName());
    }
}
