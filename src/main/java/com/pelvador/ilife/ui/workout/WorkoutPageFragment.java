/*
 * Hosts a live training chart inside a workout page and passes workout broadcasts on to it.
 * newInstance stores the training id and day mode as arguments, and onCreateView uses them to
 * build the chart in the workoutSmallPlanFrag container. onCreate registers a local broadcast
 * receiver that onDestroy unregisters. Between those two calls, each PAGE_ACTION_COMMAND intent is
 * turned into chart calls: a live data point, a day mode switch, or both.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.training_plan.TrainingChartFragment;

import java.util.ArrayList;

public class WorkoutPageFragment extends Fragment {

    private static final String logTag = WorkoutPageFragment.class.getSimpleName();
    private View rootView;
    /**
     * Tags every live point sent to the chart. An incoming "set_workoutId" extra can replace it,
     * and it is saved across recreation under "m_workoutId".
     */
    private long workoutId;
    private boolean dayMode;

    // Forwards live workout data and day mode changes to the embedded chart fragment.
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is built from the same namespace string and suffix as the filter in
            // onCreate, so only intents that filter admits are handled here.
            final String type_add = context.getString(R.string.broadcast_action_namespace) + "PAGE_ACTION_COMMAND";

            if (type_add.equals(action)) {
                Bundle bundle = intent.getExtras();

                if (bundle != null) {

                    // A missing "duration" extra leaves this at -1, and no live point is sent for
                    // that intent. Heart rate defaults to -1 and distance to 0 instead.
                    long duration = -1;
                    if (bundle.containsKey("duration")) {
                        duration = bundle.getLong("duration");
                    }
                    int heartRate = -1;
                    if (bundle.containsKey("heart_rate")) {
                        heartRate = bundle.getInt("heart_rate");
                    }
                    long distance = 0;
                    if (bundle.containsKey("distance")) {
                        distance = bundle.getLong("distance");
                    }

                    // This update runs before notifyPlanProgress, so a point arriving in the same
                    // intent already carries the new workout id.
                    if (bundle.containsKey("set_workoutId")) {
                        workoutId = bundle.getLong("set_workoutId");
                    }

                    // This is null when the extra is absent, and it is passed to the chart as is.
                    ArrayList<Integer> zoneDuration = bundle.getIntegerArrayList("zoneDuration");

                    if (duration >= 0){
                        notifyPlanProgress(duration, heartRate, distance, zoneDuration);
                    }

                    if (bundle.containsKey("change_day_mode")) {
                        // This local variable only reaches the chart. The dayMode field keeps the
                        // value read from the arguments.
                        boolean dayMode = bundle.getBoolean("change_day_mode", false);
                        notifyDayModeChanged(dayMode);
                    }
                }
            }
        }
    };

    private void notifyPlanProgress(long duration, int heartRate, long distance, ArrayList<Integer> zoneDuration) {
        final FragmentManager fm = getFragmentManager();
        // The chart is looked up by container id on every call. A null result fails the instanceof
        // check, so the data is dropped if no chart is attached.
        final Fragment fragment = fm.findFragmentById(R.id.workoutSmallPlanFrag);
        if (fragment instanceof TrainingChartFragment) {
            final TrainingChartFragment trainFragment = (TrainingChartFragment) fragment;
            // The duration is narrowed from long to int here.
            trainFragment.addLivePoint(workoutId, (int) duration, heartRate, distance, zoneDuration);
        }
    }

    private void notifyDayModeChanged(boolean dayMode) {
        final FragmentManager fm = getFragmentManager();
        final Fragment fragment = fm.findFragmentById(R.id.workoutSmallPlanFrag);
        if (fragment instanceof TrainingChartFragment) {
            final TrainingChartFragment trainFragment = (TrainingChartFragment) fragment;
            trainFragment.setDayMode(dayMode);
        }
    }

    /**
     * The arguments are read back in onCreateView under the keys "trainingID" and "dayMode".
     */
    public static WorkoutPageFragment newInstance(final long trainingID, boolean dayMode) {
        final WorkoutPageFragment fragment = new WorkoutPageFragment();

        Bundle args = new Bundle();
        args.putLong("trainingID", trainingID);
        args.putBoolean("dayMode", dayMode);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v(logTag, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (getArguments() != null) {
            workoutId = getArguments().getLong("workoutId");
        }

        // A saved state overrides any id taken from the arguments, so a recreated page keeps the
        // id it was using.
        if (bundle != null) {
            workoutId = bundle.getLong("m_workoutId");
        }

        String type_add = getString(R.string.broadcast_action_namespace) + "PAGE_ACTION_COMMAND";
        IntentFilter filter = new IntentFilter();
        filter.addAction(type_add);
        // The registration lasts until onDestroy. The receiver therefore still gets intents while
        // the view is destroyed or the page is paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commandReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.workout_page_layout, container, false);

        // Without arguments the chart is built with training id -1.
        long trainingID = -1;
        Bundle args = getArguments();
        if (args != null) {
            trainingID = args.getLong("trainingID");
            dayMode = args.getBoolean("dayMode");
        }

        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.workoutSmallPlanFrag);
        // After recreation the fragment manager may already hold the restored chart. A new one is
        // made only when the container has no chart, so two are never stacked.
        if (fragment == null || !(fragment instanceof TrainingChartFragment)) {
            final FragmentTransaction transaction = fm.beginTransaction();
            fragment = TrainingChartFragment.newLive(trainingID, dayMode);
            transaction.replace(R.id.workoutSmallPlanFrag, fragment);

            transaction.commit();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v(logTag, "onResume");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("m_workoutId", workoutId);
        outState.putBoolean("m_dayMode", dayMode);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
