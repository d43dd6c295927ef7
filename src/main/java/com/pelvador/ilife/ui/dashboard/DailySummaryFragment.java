/*
 * Shows one day's exercise totals. onCreateView reads the day from the arguments and finds the
 * views, and showDay then runs on that day. showDay queries the stored exercise summaries between
 * that day's local 00:00:00 and 23:59:59, sums distance, duration, calories and steps, and fills
 * the views with formatted text. showDay uses the view fields set in onCreateView, so it can only
 * run after the view exists. A button switches the main activity to its workout function.
 */
package com.pelvador.ilife.ui.dashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class DailySummaryFragment extends Fragment {

    private static final String TAG = DailySummaryFragment.class.getSimpleName();

    private View rootView;

    /**
     * Milliseconds since the epoch. The value stays 0 when there are no arguments, because
     * onCreateView only skips loading for -1.
     */
    private long dayMillis;     // <- the day to show

    private TextView valueText;
    private TextView secondaryText;
    private TextView labelText;
    private TextView averageText;
    private TextView detailText;
    private ImageView iconView;
	private ViewGroup detailLayout;
    

    /**
     * Returns the text color for a distance.
     */
    public static int pickColor(double distance) {
        String color;
        // The colour is picked from three bands of distance: zero or less, from 0 up to but not
        // including 5, and 5 or more. The caller passes the total divided by 1000, so a total of
        // 4200 falls in the middle band.
        if (distance <= 0) {
            color = "";
        } else if (distance >= 0 && distance < 5) {
            color = "";
        } else {
            color = "";
        }
        return Color.parseColor(color);
    }

	public static DailySummaryFragment newInstance(long utcSeconds) {
        DailySummaryFragment f = new DailySummaryFragment();

		Bundle args = new Bundle();
        // The key is read back in onCreateView as dayMillis, and showDay treats that value as
        // milliseconds.
        args.putLong("m_utcMilliSeconds", utcSeconds);
        f.setArguments(args);
        return f;
    }

	// show the day
	public void showDay(long utcMilliSeconds) {
		Date day = new Date(utcMilliSeconds);

        boolean isMetric = ((iLifeApp)getActivity().getApplication()).getSettings().isMetric();

		DataManager db = new DataManager(getActivity());
		long min;
		long max;
		// Date's setters work in the default time zone, so min and max bound the local calendar
		// day. Milliseconds are not cleared, so both values keep the input's millisecond part
		// until the division by 1000 drops it.
		day.setHours(0);
		day.setMinutes(0);
		day.setSeconds(0);
		min = day.getTime();
		day.setHours(23);
		day.setMinutes(59);
		day.setSeconds(59);
		max = day.getTime();
		// getEntries is given seconds, so both bounds are divided by 1000.
		ArrayList<ExerciseSummary> records = db.getEntries(min / 1000, max / 1000);
		long totalDurationSeconds = 0;
		long totalCalories = 0;
		long totalSteps = 0;
		double totalDistance = 0;
		ExerciseSummary lastRecord = null;
		// lastRecord is only checked later to tell whether the day had any records.
		if (records.size() >= 1) {
			lastRecord = records.get(records.size() - 1);
			for (int i = 0; i < records.size(); i++) {
				ExerciseSummary record = records.get(i);
				totalDistance += record.getDistance();
				totalDurationSeconds += record.getDuration();
				totalCalories += record.getCalories();
                // A step count of -1 is counted as 0, so it cannot lower the total.
                totalSteps += record.getSteps() != -1 ? record.getSteps() : 0;
			}
		}

        // formats distances, durations and units
        com.pelvador.ilife.ui.workout.WorkoutFormatter formatter = new com.pelvador.ilife.ui.workout.WorkoutFormatter(getActivity());

        iconView.setImageResource(R.drawable.dashboard_ic_walking_black_24dp);
        labelText.setText(getActivity().getString(isMetric ? R.string.sporty_km : R.string.sporty_mile));
        // The double total is truncated to a long before formatting.
        String value = formatter.formatDistance((long) totalDistance);
		valueText.setText(value);
        valueText.setTextColor(pickColor(totalDistance / 1000.0));
        averageText.setText(String.format("",formatter.formatHms(totalDurationSeconds)));
        if (lastRecord != null) {
            detailText.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);

            WorkoutFormatter f = new WorkoutFormatter(getActivity());
            // Integer division drops the remainder, so 2500 gives 2.
            value = String.format("", totalCalories / 1000, f.getUnit(7));
            detailText.setText(value);
            // The pattern groups digits in thousands with the locale's separator, so 12345 steps
            // shows as 12,345 where the separator is a comma.
            DecimalFormat df = new DecimalFormat("#,###,###");
            value = String.format("", df.format(totalSteps), f.getUnit(13));
            secondaryText.setText(value);
        } else {
            // With no records the calories and details views are hidden, while secondaryText keeps
            // whatever text it already had.
            detailText.setVisibility(View.GONE);
			detailLayout.setVisibility(View.GONE);
        }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
		if (args != null) {
            // getLong returns 0 when the key is missing.
            dayMillis = args.getLong("m_utcMilliSeconds");
        }
		rootView = inflater.inflate(R.layout.dashboard_fragment_daily_summary, container, false);
        iconView = (ImageView) rootView.findViewById(R.id.icon);

		Button startWorkoutButton = (Button) rootView.findViewById(R.id.start_workout_button);
        startWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is null once the fragment is detached, hence the check; the cast
                // expects the host to be MainActivity.
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    activity.selectFunction(MainActivity.FUN_WORKOUT);
                }
            }
        });
		valueText = (TextView)rootView.findViewById(R.id.value);
        secondaryText = (TextView)rootView.findViewById(R.id.secondary_value);
        labelText = (TextView) rootView.findViewById(R.id.value_text);
        averageText = (TextView)rootView.findViewById(R.id.average_time);
        detailText = (TextView)rootView.findViewById(R.id.calories);
		detailLayout = (ViewGroup)rootView.findViewById(R.id.details_layout);

		// This runs after every view field above is assigned, which showDay depends on.
		if (dayMillis != -1)
			showDay(dayMillis);

        return rootView;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

    @Override
    public void onResume() {
        super.onResume();
    }

}
