/*
 * Shows the workout goal page, where one of five goal types (none, time, steps, calories,
 * distance) is chosen, targets are edited and auto pause is toggled. onCreateView loads
 * WorkoutPreferences, builds goalChecked with a single true slot for settings.goalType and wires
 * the views, and onClick then routes taps to selectGoalType, showGoalDialog or startDistancePage.
 * Picker results come back through onDurationSelected and onValueSet, which select the matching
 * type, update its text and save. Distance editing pushes DistanceFragment, and onResume reloads
 * the settings so its result is shown on return.
 */
package com.pelvador.ilife.ui.workout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.dialog.AlarmTextFormatter;
import com.pelvador.ilife.ui.dialog.MinutesPickerDialogFragment;
import com.pelvador.ilife.util.DisplayUtils;

public class GoalFragment extends Fragment implements MinutesPickerDialogFragment.MinutesPickerListener,
        DurationPickerDialog.DurationListener,
        NumberPickerDialogFragment.NumberPickerListener,
        View.OnClickListener {
    public final static String TAG = GoalFragment.class.getSimpleName();

    private CheckedTextView noGoalView, timeGoalView, stepsGoalView, caloriesGoalView, distanceGoalView;
    private CheckBox autoPauseBox;
    private TextView distanceText, timeText, stepsText, caloriesText;
    private View rootView;

    private WorkoutPreferences settings;
    private boolean[] goalChecked;
    /**
     * On touch down on any listed view, clears the highlight of every other listed view through
     * DisplayUtils.clearHighlight; it returns false so the click still goes through.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener(){

        @SuppressLint("NewApi")
        @Override
        public boolean onTouch(View v, MotionEvent motion) {
            int[] skip_menus={
                    R.id.sw_distance,
                    R.id.sw_duration,
                    R.id.sw_steps,
                    R.id.sw_calories,
                    R.id.sw_goal_distance,
                    R.id.sw_auto_pause,
                    R.id.sw_no_goal,
                    R.id.sw_time_goal,
                    R.id.sw_steps_goal,
                    R.id.sw_calories_goal,
                    R.id.sw_distance_goal};

            final int action = motion.getAction();
            // Masking drops the pointer index bits so only the kind of action is compared.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    for(int i=0; i<skip_menus.length; i++){
                        if(rootView.findViewById(skip_menus[i]) != v){
                            DisplayUtils.clearHighlight(rootView.findViewById(skip_menus[i]));
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Saves the current settings, reloads them through loadCopy, and hands that object to
     * DistanceFragment, which keeps it as a string in its arguments.
     */
    private void startDistancePage(){
        WorkoutPreferences.save(getActivity(), settings);
        settings.loadCopy(getActivity());

        MainActivity a = (MainActivity) getActivity();
        if (a != null)
            a.pushFragment(DistanceFragment.newInstance(settings));
    }

    /**
     * Turns a distance in metres into display text using the same rules as DistanceFragment, e.g.
     * 21100 m gives 21.1 km, shown as 13.1 miles when not metric; in metric, 250000 m is capped at
     * 200.9 km.
     */
    public static String formatDistanceText(int distance, Context context){
        float realDistance = (float)distance/1000F;
        String fmt;
        String unit = context.getResources().getString(R.string.shared__km);

        if(!WatchSettings.getInstance(context).isMetric()) {
            unit = context.getResources().getString(R.string.shared__miles);
            realDistance = (float)Math.round(DistanceFragment.kmToMiles(realDistance) * 10F) / 10F;
        }
        else {
            if (realDistance > 200.9F)
                realDistance = 200.9F;
        }
        fmt = String.format("%.1f %s", realDistance, unit);


        return fmt;
    }

    /**
     * Prints the whole number followed by the text of the given string resource.
     */
    private String formatValue(int value, int id){
        String fmt = getActivity().getResources().getString(id);

        fmt = String.format("%d %s", value, fmt);

        return fmt;
    }

    public static GoalFragment newInstance() {
        GoalFragment f = new GoalFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }
    /**
     * Leaves exactly one true slot at index; an index outside 0 to 4 leaves all five false. It
     * then pushes the result to the views.
     */
    private void setGoalSelection(int index){
        for (int i = 0; i < goalChecked.length; i++) {
            if (i == index)
                goalChecked[i] = true;
            else
                goalChecked[i] = false;
        }
        refreshCheckedState();
    }
    /**
     * Types 0 to 4 map to no goal, time, steps, calories and distance. It saves before calling
     * setGoalSelection, which resets all five check marks. An unknown type leaves goalType
     * unchanged, and setGoalSelection then unchecks all five, so noGoalView is not left checked.
     */
    private void selectGoalType(int type){
        CheckedTextView selectedCheck = noGoalView;

        if(type == 0){
            settings.goalType = 0;
        } else if (type == 1){
            settings.goalType = 1;
            selectedCheck = timeGoalView;
        } else if(type == 2){
            settings.goalType = 2;
            selectedCheck = stepsGoalView;
        } else if(type == 3){
            settings.goalType = 3;
            selectedCheck = caloriesGoalView;
        } else if(type == 4){
            settings.goalType = 4;
            selectedCheck = distanceGoalView;
        }
        selectedCheck.setChecked(true);

        WorkoutPreferences.save(getActivity(), settings);
        setGoalSelection(type);
    }
    private void showGoalDialog(int type, String selectTitle, String tag){
        // Replaces the settings field with the stored copy before reading the current targets, so
        // any unsaved changes in the field are dropped.
        settings = WorkoutPreferences.load(getActivity());
        FragmentManager fm = getChildFragmentManager();
        DialogFragment dialog = null;
        String title;
        int value;

        if(type == 1) {
            dialog = DurationPickerDialog.newInstance(settings.goalTime, selectTitle);
        } else if(type == 2){
            title = getActivity().getResources().getString(R.string.shared_steps);
            value = settings.goalStep;
            // Request codes 17 (steps) and 18 (calories) must match the ones onValueSet checks.
            dialog = NumberPickerDialogFragment.newInstance(17, value, selectTitle, title);
        } else if (type == 3) {
            title = getActivity().getResources().getString(R.string.shared_calories);
            // Calories are stored multiplied by 1000, e.g. a stored 350000 opens the picker at
            // 350.
            value = settings.goalCalories/1000;
            dialog = NumberPickerDialogFragment.newInstance(18, value, selectTitle, title);
        } else{
            return;
        }

        if(dialog != null){
            dialog.setCancelable(false);
            dialog.show(fm, tag);
        }


    }
    /**
     * goalChecked slots 0 to 4 map to none, time, steps, calories and distance, in that order.
     */
    private void refreshCheckedState(){
        noGoalView.setChecked(goalChecked[0]);
        timeGoalView.setChecked(goalChecked[1]);
        stepsGoalView.setChecked(goalChecked[2]);
        caloriesGoalView.setChecked(goalChecked[3]);
        distanceGoalView.setChecked(goalChecked[4]);
    }
    @Override
    public void onValueSet(int requestCode, float value) {

        if (requestCode == 17){
            selectGoalType(2);
            if(stepsText != null)
                stepsText.setText(formatValue((int)value, R.string.shared_steps));
            settings.goalStep = (int)value;

        } else if (requestCode == 18){
            selectGoalType(3);
            String title = getActivity().getResources().getString(R.string.shared_calories);
            if(caloriesText != null)
                caloriesText.setText(String.format("%d %s", (int)value, title));

            // The picked calories are stored times 1000, e.g. 350 becomes 350000.
            settings.goalCalories = (int)value*1000;
        }

        WorkoutPreferences.save(getActivity(), settings);
    }

    @Override
    public void onMinutesConfirmed(int selection) {}

    @Override
    public void onMinutesCancelled() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {

        // Each branch compares the clicked view by identity with the view of that id in rootView.
        if (v == rootView.findViewById(R.id.sw_distance)){
            startDistancePage();
        }else if (v == rootView.findViewById(R.id.sw_duration)){
            String selectTitle = getActivity().getResources().getString(R.string.shared_duration_time);
            showGoalDialog(1, selectTitle, "DIALOG_TIME");
        }else if (v == rootView.findViewById(R.id.sw_steps)){
            String selectTitle = getActivity().getResources().getString(R.string.shared_target_steps);
            showGoalDialog(2, selectTitle, "DIALOG_STEPS");
        }else if (v == rootView.findViewById(R.id.sw_calories)) {
            String selectTitle = getActivity().getResources().getString(R.string.shared_target_calories);
            showGoalDialog(3, selectTitle, "DIALOG_CALORIES");
        }else if (v == rootView.findViewById(R.id.sw_goal_distance) ||
                v == rootView.findViewById(R.id.sw_distance_goal)){
            selectGoalType(4);
        }else if (v == rootView.findViewById(R.id.sw_auto_pause)){
            // The row flips the checkbox itself, whereas a tap on the checkbox has already flipped
            // it, so that branch only reads the state.
            boolean isChecked = !autoPauseBox.isChecked();
            autoPauseBox.setChecked(isChecked);
            settings.goalAutoStop = isChecked;
            WorkoutPreferences.save(getActivity(), settings);
        }else if(v == rootView.findViewById(R.id.sw_no_goal)){
            selectGoalType(0);
        }else if(v == rootView.findViewById(R.id.sw_time_goal)){
            selectGoalType(1);
        }else if(v == rootView.findViewById(R.id.sw_steps_goal)){
            selectGoalType(2);
        }else if(v == rootView.findViewById(R.id.sw_calories_goal)){
            selectGoalType(3);
        }else if(v == rootView.findViewById(R.id.sw_auto_pause_checkbox)){
            boolean isChecked = autoPauseBox.isChecked();
            settings.goalAutoStop = isChecked;
            WorkoutPreferences.save(getActivity(), settings);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter,	int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        if (animation == null &&  nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {}
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationEnd(Animation animation) {
                    }
                });
            }
        }
        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.menu_setting);
        if (item != null) item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Settings are loaded from storage on every view creation, and goalChecked is rebuilt from
        // goalType.
        settings = WorkoutPreferences.load(getActivity());

        goalChecked = new boolean[5];
        int i;
        for (i=0; i < goalChecked.length; i++) {
            if (i == settings.goalType)
                goalChecked[i] = true;
            else
                goalChecked[i] = false;
        }

        rootView = inflater.inflate(R.layout.workout_goal, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();


        distanceText = (TextView)(rootView.findViewById(R.id.sw_selected_distance));
        distanceText.setText(formatDistanceText(settings.goalDistance, getActivity()));
        timeText = (TextView) (rootView.findViewById(R.id.sw_selected_time));
        // goalTime is divided by 60 before formatMinutes, e.g. 1800 is shown as 30 minutes.
        timeText.setText(AlarmTextFormatter.formatMinutes(getActivity(), settings.goalTime/60));
        stepsText = (TextView)(rootView.findViewById(R.id.sw_selected_steps));
        stepsText.setText(formatValue(settings.goalStep, R.string.shared_steps));
        caloriesText = (TextView)(rootView.findViewById(R.id.sw_selected_calories));
        caloriesText.setText(formatValue(settings.goalCalories/1000, R.string.shared_calories));
        TextView selectedDistanceText = (TextView)(rootView.findViewById(R.id.sw_selected_ten_point_five));

        Button sw = (Button)rootView.findViewById(R.id.sw_distance);
        sw.setOnTouchListener(touchListener);
        sw.setOnClickListener(this);
        sw = (Button)rootView.findViewById(R.id.sw_duration);
        sw.setOnTouchListener(touchListener);
        sw.setOnClickListener(this);
        sw = (Button)rootView.findViewById(R.id.sw_steps);
        sw.setOnTouchListener(touchListener);
        sw.setOnClickListener(this);
        sw = (Button)rootView.findViewById(R.id.sw_calories);
        sw.setOnTouchListener(touchListener);
        sw.setOnClickListener(this);
        sw = (Button)rootView.findViewById(R.id.sw_goal_distance);
        sw.setOnTouchListener(touchListener);
        sw.setOnClickListener(this);
        sw = (Button)rootView.findViewById(R.id.sw_auto_pause);
        sw.setOnTouchListener(touchListener);
        sw.setOnClickListener(this);



        noGoalView = (CheckedTextView)rootView.findViewById(R.id.sw_no_goal);
        noGoalView.setOnTouchListener(touchListener);
        noGoalView.setOnClickListener(this);
        timeGoalView = (CheckedTextView)rootView.findViewById(R.id.sw_time_goal);
        timeGoalView.setOnTouchListener(touchListener);
        timeGoalView.setOnClickListener(this);
        stepsGoalView = (CheckedTextView)rootView.findViewById(R.id.sw_steps_goal);
        stepsGoalView.setOnTouchListener(touchListener);
        stepsGoalView.setOnClickListener(this);
        caloriesGoalView = (CheckedTextView)rootView.findViewById(R.id.sw_calories_goal);
        caloriesGoalView.setOnTouchListener(touchListener);
        caloriesGoalView.setOnClickListener(this);
        distanceGoalView = (CheckedTextView)rootView.findViewById(R.id.sw_distance_goal);
        distanceGoalView.setOnTouchListener(touchListener);
        distanceGoalView.setOnClickListener(this);

        refreshCheckedState();

        autoPauseBox = (CheckBox)rootView.findViewById(R.id.sw_auto_pause_checkbox);
        autoPauseBox.setChecked(settings.goalAutoStop);
        // The checkbox gets no highlight-clearing touch listener, only the click handler.
        autoPauseBox.setOnTouchListener(null);
        autoPauseBox.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        String fmt = getActivity().getResources().getString(R.string.shared_workout_goal);
        ((MainActivity) getActivity()).updateActionBar(true, fmt);
        super.onResume();
        // Skipped until the view and settings exist; afterwards it reloads the stored settings so
        // a distance chosen in DistanceFragment and its goal type are shown on return.
        if(settings != null && distanceText != null) {
            settings.loadCopy(getActivity());
            distanceText.setText(formatDistanceText(settings.goalDistance, getActivity()));
            setGoalSelection(settings.goalType);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onDurationCancelled() {

        // A cancelled duration dialog restores the check marks from goalChecked without changing
        // settings.
        refreshCheckedState();
    }
    @Override
    public void onDurationSelected(int selection){
        // selection is divided by 60 for display and is stored unchanged in goalTime.
        selectGoalType(1);
        if (timeText != null) {
            timeText.setText(AlarmTextFormatter.formatMinutes(getActivity(), selection/60));
        }
        settings.goalTime = selection;
        WorkoutPreferences.save(getActivity(), settings);
    }

    @Override
    public void onCancelled(int request) {
        // A cancelled number picker only restores the check marks from goalChecked.
        refreshCheckedState();
    }
}
