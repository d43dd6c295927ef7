package com.pelvador.ilife.ui.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.history.HistoryScreensTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The workout goal screen, pushed on the main screen: the chosen goal and auto stop are kept; its distance page reads the recorded workouts. */
@RunWith(RobolectricTestRunner.class)
public class GoalFragmentTest {
    @org.junit.After
    public void endLauncher() {
        com.pelvador.ilife.ui.LauncherHost.end();
    }

    @Test
    public void chosenGoalAndAutoStopPersist() {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        // the workout page's goal button
        activity.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_target_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GoalFragment goal = (GoalFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        View root = goal.getView();

        root.findViewById(R.id.sw_time_goal).performClick();
        assertEquals(1, WorkoutPreferences.load(activity).goalType);

        root.findViewById(R.id.sw_calories_goal).performClick();
        root.findViewById(R.id.sw_auto_pause).performClick();
        WorkoutPreferences saved = WorkoutPreferences.load(activity);
        assertEquals(3, saved.goalType);
        assertTrue(saved.goalAutoStop);
    }

    @Test
    public void distancePagesBestIsTheLongestWorkoutAndItsLastTheLatest() {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        // a 222 m workout, then a 111 m one, each recorded on the workout page with the phone's GPS
        HistoryScreensTest.recordOnTheWorkoutPage(activity, 25.000, 25.001, 25.002);
        HistoryScreensTest.recordOnTheWorkoutPage(activity);
        // the workout page's goal button, then its distance page
        activity.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_target_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.sw_distance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getView();
        assertEquals("0.2 km", ((TextView) root.findViewById(R.id.sw_record_best)).getText().toString());
        assertEquals("0.1 km", ((TextView) root.findViewById(R.id.sw_record_last)).getText().toString());
        // Best sets the longest workout's distance as the goal
        root.findViewById(R.id.sw_best).performClick();
        int goal = WorkoutPreferences.load(activity).goalDistance;
        assertTrue(goal + " m", goal > 200 && goal < 250);
    }
}
