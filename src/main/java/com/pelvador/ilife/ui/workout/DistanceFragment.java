/*
 * Lets the user pick a target distance for a workout in one of three ways: from a picker dialog,
 * from the best, average or last distance recorded from the start of the day six days ago through
 * the end of today, or from fixed 10.5 km, half marathon and marathon presets. onCreateView reads
 * the unit setting and the last picked distance, wires the buttons to onClick and then calls
 * loadRecords to fill the record texts and decide which record buttons respond. A choice ends in
 * startWorkout, which writes a goal distance in metres into the WorkoutPreferences passed in
 * through newInstance and asks MainActivity to go back. Distances are held in kilometres and
 * turned into miles only for display when the watch is not metric.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DistanceFragment extends Fragment implements DistancePickerDialog.DistanceListener, View.OnClickListener {
    private final static String TAG = DistanceFragment.class.getSimpleName();
    private TextView distanceText;
    private Button selectDistanceButton;

    private Button bestButton, averageButton, lastButton, tenPointFiveKmButton, halfMarathonButton, marathonButton;
    private TextView maxText, avgText, minText;
    private View rootView;

    private double [] recordList;
    private WorkoutPreferences settings;

    private float distance;

    private float maxDistance, avgDistance, minDistance;
    private SharedPreferences preferences;
    private boolean useMetric;
    private long lastClickTime = 0;

    /**
     * Multiplies by the kilometre-to-statute-mile factor, e.g. 10 km gives 6.21371.
     */
    public static float kmToMiles(float km){
        return km * 0.621371F;
    }
    /**
     * Rounds to one decimal after converting, e.g. 5000 m gives 5 km, then 3.106855, then 31.07
     * rounds to 31, so the result is 3.1.
     */
    public static float metersToMiles(int meters){
        return (float)Math.round(kmToMiles(meters/1000F) * 10F)/10F;
    }
    public static float milesToKm(float miles){
        return miles * 1.609344F;
    }
    /**
     * Runs the argument through milesToKm and converts to metres rounded to tenths, and the int
     * cast then truncates, e.g. 3.1 gives 4.9889664 km, 49889.664 rounds to 49890, /10 is 4989.0,
     * result 4989.
     */
    public static int kmToMeters(float miles){
        return (int)(Math.round(milesToKm(miles) * 1000F * 10F)/10F);
    }
    /**
     * Values of 0.05 km (50 m) or less count as no usable record.
     */
    private boolean isSignificant(float distance){
        return distance > 0.05;
    }

    /**
     * Takes kilometres. When not metric and keepMiles is true it converts to miles rounded to
     * tenths, e.g. 42.2 gives 26.22, shown as 26.2; with keepMiles false the number is printed
     * unchanged next to the miles label, so the caller must already hold miles. In metric the
     * shown value is capped at 200.9.
     */
    private String formatDistance(float distance, boolean keepMiles){
        String fmt;
        String unit = getActivity().getResources().getString(R.string.shared__km);
        if (!useMetric) {
            unit = getActivity().getResources().getString(R.string.shared__miles);
            if (keepMiles){
                distance = (float) Math.round(kmToMiles(distance) * 10F) / 10F;
            }
        }
        else {
            if (distance > 200.9F)
                distance = 200.9F;
        }
        // String.format uses the default locale, so the decimal separator follows the device
        // language.
        fmt = String.format("%.1f %s", distance, unit);
        return fmt;
    }

    /**
     * The settings travel as their string form under "setting"; onCreate reads them back with
     * WorkoutPreferences.fromJson.
     */
    public static DistanceFragment newInstance(WorkoutPreferences settings) {
        DistanceFragment f = new DistanceFragment();

        Bundle args = new Bundle();
        args.putString("setting", settings.toString());
        f.setArguments(args);

        return f;
    }
    /**
     * Sets goalType to 0 and goalDistance to the given metres, saves, and asks MainActivity to
     * handle back with -1; the back step is skipped if the fragment is no longer attached.
     */
    private void startWorkout(int distance){
        settings.goalType = 0;
        settings.goalDistance = distance;
        WorkoutPreferences.save(getActivity(), settings);

        MainActivity a = (MainActivity) getActivity();
        if (a != null)
            a.handleBack(-1);
    }

    /**
     * The end of the window is 23:59:59 today in local time; the start, six days (518400000 ms)
     * back, is set to 00:00:00. DataManager is queried in seconds, hence the division by 1000.
     */
    private void loadRecords() {
        Date date = new Date(System.currentTimeMillis());
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        long endTime = date.getTime();

        // start of the day six days ago
        date = new Date(System.currentTimeMillis() - 518400000L);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        long startTime = date.getTime();


        DataManager dm = new DataManager(getActivity());
        ArrayList<ExerciseSummary> tmpList = dm.getEntries(startTime / 1000, endTime / 1000);
        if (tmpList.size() > 0) {

            double distance, avgTotal = 0;
            int size = tmpList.size();
            recordList = new double[size];
            for (int i = 0; i < size; i++) {
                distance = tmpList.get(i).getDistance();
                // Each entry's distance is divided by 1000 so every record value is in kilometres.
                recordList[i] = distance / 1000;

                Logger.d(TAG, "Record List [" + i + "] = " + distance);
            }
            // Sorting puts the largest value last; the average sum that follows does not depend on
            // the order.
            Arrays.sort(recordList);
            for (int i = 0; i < size; i++) {
                avgTotal += recordList[i];
            }
            // The "best" value is the largest sorted record, in kilometres.
            maxDistance = (float) recordList[size - 1];
            // E.g. records of 2.0, 3.0 and 5.5 km give an average of 3.5 km.
            avgDistance = (float) (avgTotal / size);
            // The "last" value is the distance of the last entry in the list as it came back, not
            // the last value after sorting.
            minDistance = (float) (tmpList.get(size - 1).getDistance() / 1000.0);

            maxText.setText(formatDistance(maxDistance, true));
            avgText.setText(formatDistance(avgDistance, true));
            minText.setText(formatDistance(minDistance, true));

            // Only clickability changes, so a record button with a value of 50 m or less stays
            // visible but ignores taps.
            setButtonsEnabled(isSignificant(maxDistance), isSignificant(avgDistance), isSignificant(minDistance));

        } else {
            // With no entries the three record fields keep their earlier values (0 on a new
            // instance), and all three record buttons are made unclickable.
            String fmt = getActivity().getResources().getString(R.string.shared_message_no_data);
            maxText.setText(fmt);
            avgText.setText(fmt);
            minText.setText(fmt);
            setButtonsEnabled(false, false, false);
        }
    }
    private void setButtonsEnabled(boolean bestEnabled, boolean averageEnabled, boolean lastEnabled){
        bestButton.setClickable(bestEnabled);
        averageButton.setClickable(averageEnabled);
        lastButton.setClickable(lastEnabled);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // Taps within 1000 ms of the last accepted tap are dropped, so a double tap cannot open
        // two dialogs or start twice; elapsedRealtime is not affected by wall-clock changes.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        if (v == rootView.findViewById(R.id.sw_select_distance)){
            FragmentManager fm = getChildFragmentManager();
            // The dialog gets the stored kilometre value, turned into miles rounded to tenths when
            // not metric or capped at 200.9 in metric, which matches what formatDistance shows.
            distance = preferences.getFloat("select_distance", 3.0F);
            if (!useMetric) {
                distance = kmToMiles(distance);
                distance = (float) Math.round(distance * 10F) / 10F;
            }
            else {
                if (distance > 200.9F)
                    distance = 200.9F;
            }

            DialogFragment dialog = DistancePickerDialog.newInstance(0, distance, useMetric);
            // Not cancelable, so the result arrives only through this fragment's DistanceListener
            // methods.
            dialog.setCancelable(false);
            dialog.show(fm, "DIALOG_Distance");
        }
        else {
            int distanceValue;
            if (v == rootView.findViewById(R.id.sw_best)) {
                // Record values in kilometres become whole metres by truncation, e.g. 3.4567 gives
                // 3456.
                distanceValue = (int) (maxDistance* 1000);
            } else if (v == rootView.findViewById(R.id.sw_average)) {
                distanceValue = (int) (avgDistance* 1000);
            } else if (v == rootView.findViewById(R.id.sw_last)) {
                distanceValue = (int) (minDistance* 1000);
            } else if (v == rootView.findViewById(R.id.sw_ten_point_five)) {
                // Preset metres match the 10.5, 21.1 and 42.2 km labels set in onCreateView.
                distanceValue = 10500;
            } else if (v == rootView.findViewById(R.id.sw_half_marathon)) {
                distanceValue = 21100;
            } else if (v == rootView.findViewById(R.id.sw_marathon)) {
                distanceValue = 42200;
            } else {
                return;
            }

            startWorkout(distanceValue);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings are rebuilt from the arguments before super.onCreate; without arguments the
        // field stays null.
        if (getArguments() != null) {
            settings = WorkoutPreferences.fromJson(getArguments().getString("setting"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter,	int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // Loads the transition resource only when the framework supplied none and an id was given;
        // the listener does nothing.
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
        // Hides the settings menu item while this page is shown.
        MenuItem item = menu.findItem(R.id.menu_setting);
        if (item != null) item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The unit is read once per view creation, so a unit change shows on the next creation.
        useMetric = WatchSettings.getInstance(getActivity()).isMetric();
        rootView = inflater.inflate(R.layout.workout_distance, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The last picked distance, in kilometres, defaults to 3.0.
        distance = preferences.getFloat("select_distance", 3.0F);

        distanceText = (TextView)(rootView.findViewById(R.id.sw_selected_distance));
        distanceText.setText(formatDistance(distance, true));
        selectDistanceButton = (Button) rootView.findViewById(R.id.sw_select_distance);
        selectDistanceButton.setOnClickListener(this);
        bestButton = (Button) rootView.findViewById(R.id.sw_best);
        bestButton.setOnClickListener(this);
        averageButton = (Button) rootView.findViewById(R.id.sw_average);
        averageButton.setOnClickListener(this);
        lastButton = (Button) rootView.findViewById(R.id.sw_last);
        lastButton.setOnClickListener(this);
        tenPointFiveKmButton = (Button) rootView.findViewById(R.id.sw_ten_point_five);
        tenPointFiveKmButton.setOnClickListener(this);
        halfMarathonButton = (Button) rootView.findViewById(R.id.sw_half_marathon);
        halfMarathonButton.setOnClickListener(this);
        marathonButton = (Button) rootView.findViewById(R.id.sw_marathon);
        marathonButton.setOnClickListener(this);


        maxText = (TextView) rootView.findViewById(R.id.sw_record_best);
        avgText = (TextView) rootView.findViewById(R.id.sw_record_average);
        minText = (TextView) rootView.findViewById(R.id.sw_record_last);

        // Must run after the record buttons get their click listeners, because setOnClickListener
        // makes a view clickable again and would undo setButtonsEnabled.
        loadRecords();

        ((TextView)rootView.findViewById(R.id.sw_distance_ten_point_five)).setText(formatDistance(10.5F, true));
        ((TextView)rootView.findViewById(R.id.sw_distance_half_marathon)).setText(formatDistance(21.1F, true));
        ((TextView)rootView.findViewById(R.id.sw_distance_marathon)).setText(formatDistance(42.2F, true));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves the settings again on destroy, besides the save in startWorkout.
        WorkoutPreferences.save(getActivity(), settings);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The cast in the next line assumes the host is MainActivity.
        String fmt = getActivity().getResources().getString(R.string.shared__distance);
        ((MainActivity) getActivity()).updateActionBar(true, fmt);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the settings string under the same key the arguments use.
        outState.putString("setting", settings.toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDistanceCancelled() {
    }

    @Override
    public void onDistanceSelected(float distance, boolean keepMiles) {
        // The picked number is shown as given, since keepMiles false makes formatDistance skip
        // conversion.
        String fmt = formatDistance(distance, false);
        distanceText = (TextView)(rootView.findViewById(R.id.sw_selected_distance));
        distanceText.setText(fmt);
        int distanceValue = (int) (distance*1000F);

        // When keepMiles is false the value is taken as miles: 3.1 gives 4989 m and is kept as 5.0
        // km. When true, 5.0 gives 5000 m and stays 5.0.
        if (!keepMiles){
            distanceValue = kmToMeters(distance);
            distance = (float)Math.round((distanceValue/100F))/10F;
        }
        this.distance = distance;

        // commit writes synchronously, so the value is stored before startWorkout leaves the page
        // and the next onCreateView reads it.
        preferences.edit().putFloat("select_distance", this.distance).commit();
        startWorkout(distanceValue);
    }
}
