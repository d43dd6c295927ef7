/*
 * Summarises one day of exercise entries: it loads the day's entries from DataManager, totals
 * distance, duration, calories and steps, and writes them into labelled text views with a colour
 * picked from the distance. newInstance stores the day's time in the arguments. onCreateView reads
 * it back, finds the views and then calls showDay, which needs those views assigned first. A
 * button asks the host MainActivity to switch to the workout function.
 */
package com.pelvador.ilife.ui.dashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class DaySummaryFragment extends Fragment {

	@SuppressWarnings("unused")
	private static final String TAG = DaySummaryFragment.class.getSimpleName();
	
	private View rootView;
	private TextView totalText;
	private TextView extraText;
	private TextView labelText;
	private TextView secondaryText;
	private TextView detailText;
	private long dayMillis;
	private DashboardCircleView circleView;

	/**
	 * Returns green for anything below 5, including zero and negatives, and orange from 5 up.
	 * showDay passes distance / 1000.0, so a total of 3200 gives 3.2 and green, while 7500 gives
	 * 7.5 and orange. A NaN input fails both tests and comes out orange.
	 */
	public static int colorForDifference(double distanceDifference)
	{
		if (distanceDifference <= 0) {
			return Color.parseColor("#289500");
		}
		if (distanceDifference >= 0 && distanceDifference < 5) {
			return Color.parseColor("#289500");
		}
		return Color.parseColor("#F85900");
	}

    public static DaySummaryFragment newInstance(long utcMillis) {
        DaySummaryFragment fragment = new DaySummaryFragment();
        Bundle args = new Bundle();
        args.putLong("m_utcMilliSeconds", utcMillis);
        fragment.setArguments(args);
        return fragment;
    }	
	
    public void showDay(long utcMillis)
    {
    	Date date = new Date(utcMillis);
    	// Workout type 0 picks the "walked" label below; any other type picks the "run" label.
    	boolean isWalking = com.pelvador.ilife.ui.workout.WorkoutPreferences.load(getActivity()).type == 0;
    	
    	DataManager entryDataMgr = new DataManager(getActivity());
    	
    	// The deprecated Date setters work in the default time zone, so the bounds are that zone's
    	// 00:00:00 and 23:59:59 of the given day. The millisecond part of the input is kept, but
    	// the divisions by 1000 below drop it, since getEntries takes seconds.
    	date.setHours(0);
    	date.setMinutes(0);
    	date.setSeconds(0);    	
    	long startTime = date.getTime();
    	date.setHours(23);
    	date.setMinutes(59);
    	date.setSeconds(59);    	
    	long endTime = date.getTime();
    	
    	ArrayList<ExerciseSummary> entries = entryDataMgr.getEntries(startTime / 1000, endTime / 1000);
    	ExerciseSummary activity = null;

        // Only the last entry is kept, and only to tell whether the day has any entries at all.
        if (entries.size() >= 1) {
        	activity = entries.get(entries.size() - 1);
        }
        
        double distance = 0;
        long duration = 0, calories = 0, inputStep = 0;
        
        if (entries.size() >= 1) {
	        for (int i = 0; i < entries.size(); i++) {
	        	ExerciseSummary summary = entries.get(i);
	        	
	        	distance += summary.getDistance();
	        	duration += summary.getDuration();
	        	calories += summary.getCalories();
	        	
	        	// A step count of -1 marks an entry without steps and is left out of the total,
	        	// not subtracted from it.
	        	if (summary.getSteps() != -1)
	        		inputStep += summary.getSteps();
	        }
        }
        
    	WorkoutFormatter unitFormatter = new WorkoutFormatter(getActivity());
        
        labelText.setText(getActivity().getString(isWalking ? R.string.activity_distance_walked_label : R.string.activity_distance_run_label));
        String distanceStr = unitFormatter.formatDistanceWithUnit((long)distance);
        totalText.setText(distanceStr);
        // The colour is chosen from the summed distance, after the distance text is set, and
        // applies to that same text view.
        int distanceColor = colorForDifference(distance / 1000.0);
        totalText.setTextColor(distanceColor);
        secondaryText.setText(String.format("%s", unitFormatter.formatHms(duration)));
        
        // With no entries the detail text is hidden, but the step text is not rewritten and keeps
        // whatever it held before.
        if (activity != null) {
        	detailText.setVisibility(View.VISIBLE);

        	unitFormatter = new WorkoutFormatter(getActivity());
        	// Calories are divided by 1000 with integer division, so 2499 shows as 2.
        	String calText = String.format("%d", calories / 1000);
	        detailText.setText(calText);     

	        DecimalFormat df = new DecimalFormat("#,###,###");
	        String step = String.format("%s", df.format(inputStep));
	        extraText.setText(step);
	        
        } else {
        	detailText.setVisibility(View.GONE);
        }        
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	Bundle extras = getArguments();
    	if (extras != null) {
			dayMillis = extras.getLong("m_utcMilliSeconds");
    	}

		rootView = inflater.inflate(R.layout.fragment_dashboard_day_summary, container, false);

	    circleView = (DashboardCircleView)rootView.findViewById(R.id.dashboardview6);
		
		Button buttonSeeHistory = (Button)rootView.findViewById(R.id.recent_activity_see_history_button);
        buttonSeeHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// getActivity is null once the fragment is detached, and the click is then
            	// ignored; the cast requires the host to be MainActivity.
            	MainActivity ma = (MainActivity)getActivity();
            	
            	if (ma != null) {
            		ma.selectFunction(MainActivity.FUN_WORKOUT);
            	}
            }
        });		
        
    	totalText = (TextView)rootView.findViewById(R.id.dsc_total_text);
    	extraText = (TextView)rootView.findViewById(R.id.dsc_extra_text);
    	labelText = (TextView)rootView.findViewById(R.id.dsc_label_text);
    	secondaryText = (TextView)rootView.findViewById(R.id.dsc_secondary_text);
    	detailText = (TextView)rootView.findViewById(R.id.dsc_focal_text);
    	
    	// This only skips when the caller passed -1; without arguments dayMillis stays 0 and the
    	// day of that instant is shown.
    	if (dayMillis != -1) {
    		showDay(dayMillis);
    	}

		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}	
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
