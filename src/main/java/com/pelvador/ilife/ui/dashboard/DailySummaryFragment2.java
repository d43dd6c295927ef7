/*
 * Shows one local day's exercise totals. The logic matches DailySummaryCardFragment, but this
 * class inflates oneall_layout_v2. The timestamp goes from newInstance through the arguments to
 * onCreateView. onCreateView binds the views and then calls updateSummary, which sums the day's
 * DataManager entries into them. updateSummary depends on those view fields already being set.
 */
package com.pelvador.ilife.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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

/**
 * Daily activity summary fragment.
 */
public class DailySummaryFragment2 extends Fragment {
	private static final String TAG = DailySummaryFragment2.class.getSimpleName();
	/**
	 * Bundle key used both to store and to read the day's timestamp.
	 */
	private static final String ARG_UTC_MILLI = "m_utcMilliSeconds";

	private View rootView;
	private TextView valueText;	
	private TextView secondaryText; 
	private TextView titleLabel;
	private TextView durationText;
	private TextView calorieText;
	private ImageView iconView;
	/**
	 * Left at 0 when there are no arguments, which still passes the -1 check in onCreateView.
	 */
	private long utcMillis;
	
	public static DailySummaryFragment2 newInstance(long utcMilliSeconds) {
		DailySummaryFragment2 f = new DailySummaryFragment2();
		Bundle args = new Bundle();
		args.putLong(ARG_UTC_MILLI, utcMilliSeconds);
		f.setArguments(args);
		return f;
	}
	
	public void updateSummary(long utcMilliSeconds) {
		Date date = new Date(utcMilliSeconds);
		DataManager dm = new DataManager(getActivity());
		//	Set it to midnight
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		utcMilliSeconds = date.getTime();
		//	Last second of the day
		date.setHours(23);
		date.setMinutes(59);
		date.setSeconds(59);
		long endMilliSeconds = date.getTime();			
		// The bounds go to getEntries in seconds, since the Date values are milliseconds divided
		// by 1000.
		ArrayList<ExerciseSummary> summaries = dm.getEntries(utcMilliSeconds/1000, endMilliSeconds/1000);

		double distance = 0; 
		long duration = 0;
		long calorie = 0;
		long step = 0; 
		ExerciseSummary summary = null;		
		
		if(summaries.size() >= 1) {
			// The last entry is kept only so that the check below can tell an empty day from a
			// non-empty one.
			summary = summaries.get(summaries.size()-1);
			for(int i=0; i<summaries.size(); i++) {
				ExerciseSummary item = summaries.get(i);
				distance += item.getDistance();
				duration += item.getDuration();
				calorie += item.getCalories();
				// Entries reporting -1 steps are counted as 0 steps.
				step += item.getSteps() != -1 ? item.getSteps() : 0;
			}	
		}
		
		WorkoutFormatter fmt = new WorkoutFormatter(getActivity());
		titleLabel.setText(getActivity().getString(fmt.isMetric() ? R.string.daily_activity_card_2_title_km : R.string.daily_activity_card_2_title_miles));
		// The double distance is cast to long, truncating any fraction before the formatter sees
		// it.
		String distanceStr = fmt.formatDistance((long)distance);
		valueText.setText(distanceStr);
		durationText.setText(String.format("%s", fmt.formatHms(duration)));

		if(summary != null) {
			calorieText.setVisibility(View.VISIBLE);
			// KCAL
			WorkoutFormatter formatter = new WorkoutFormatter(getActivity());
			DecimalFormat f = new DecimalFormat("#,###,###");
			// The total is divided by 1000 with integer division. For example, 1,234,999 becomes
			// 1,234 and is shown as "1,234".
			String str = f.format(calorie/1000);    		
			calorieText.setText(str);
			// STEPS
			str = String.format("%s", f.format(step));			
			secondaryText.setText(str);
		} else {
			// With no entries only the calorie view is hidden. The distance and duration still
			// show zero totals.
			calorieText.setVisibility(View.GONE);
		}
	}
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        Bundle args = getArguments();
        if (args != null) {
            utcMillis = args.getLong(ARG_UTC_MILLI);            
        }
    	                       	                 
        rootView = inflater.inflate(R.layout.oneall_layout_v2, container, false);
        
        iconView = (ImageView) rootView.findViewById(R.id.icon);
        Button oneall_more = (Button) rootView.findViewById(R.id.oneall_more);
        oneall_more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Null when the fragment is no longer attached, in which case the click does
				// nothing.
				MainActivity a = (MainActivity)getActivity();
				if (a != null) {
					a.switchFunction(MainActivity.FUN_WORKOUT);
				}
				
			}
		});
        
    	// Text views
        valueText = (TextView) rootView.findViewById(R.id.value);
        secondaryText = (TextView) rootView.findViewById(R.id.secondaryInfo); 
        titleLabel = (TextView) rootView.findViewById(R.id.title_top);
        durationText = (TextView) rootView.findViewById(R.id.minutesAndSeconds);
        calorieText = (TextView) rootView.findViewById(R.id.secondaryInfo2);
    	
        if(utcMillis != -1) {
        	// A timestamp of -1 means no initial summary is drawn.
        	updateSummary(utcMillis);
        }
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();        
    }  	    
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);        
    }
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();	
	}
}
