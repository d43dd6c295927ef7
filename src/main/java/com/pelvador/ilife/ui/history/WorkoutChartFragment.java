/*
 * Shows the charts for one workout: a child chart fragment, a child splits fragment, and four
 * option buttons that each open a choice dialog. The persisted ReportConfig is loaded in onCreate,
 * and its values rows drive everything: row 0 holds the split type and amount, and rows 1 to 3
 * hold an ApiValue in column 0. A button tap builds the dialog list from the option tables and
 * preselects the current row. The chosen index comes back through onSelectionItemChosen, which
 * writes the row, saves the config, and reruns setupChartSettings and applyChartSeries to refresh
 * the icons, splits and chart series.
 */
package com.pelvador.ilife.ui.history;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.chart.ChartAttr;
import com.pelvador.ilife.ui.chart.ChartFragment;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

public class WorkoutChartFragment extends Fragment implements
		ChoiceDialogFragment.SelectionCallback {
	private static final String TAG = WorkoutChartFragment.class
			.getSimpleName();
	private long workoutId;
	private View rootView;

	/**
	 * Stores the id under the "workoutId" argument key that onCreate reads back; a saved
	 * "m_workoutId" value later takes precedence over it.
	 */
	public static WorkoutChartFragment newInstance(long workoutId) {
		WorkoutChartFragment f = new WorkoutChartFragment();
		// Supply workoutId input as an argument.
		Bundle args = new Bundle();
		args.putLong("workoutId", workoutId);
		f.setArguments(args);
		return f;
	}

	/**
	 * [SplitType, NameResourceId, IconResourceId, ChoiceValue]. SplitType 1
	 * is distance (ChoiceValue in meters), 0 is time.
	 */
	private static final int[][] metricOptions = {
			{ 1, R.string.m_unit, R.drawable.bg,
					100 },
			{ 1, R.string.m_unit, R.drawable.bg,
					200 },
			{ 1, R.string.m_unit, R.drawable.bg,
					400 },
			{ 1, R.string.m_unit, R.drawable.bg,
					500 },
			{ 1, R.string.m_unit, R.drawable.bg,
					800 },
			{ 1, R.string.m_unit, R.drawable.bg,
					1000 },
			{ 1, R.string.m_unit, R.drawable.bg,
					2000 },
			{ 1, R.string.m_unit, R.drawable.bg,
					5000 },
			{ 1, R.string.m_unit, R.drawable.bg,
					10000 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					1 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					2 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					5 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					10 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					15 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					30 } };

	/**
	 * Same four-column layout as metricOptions, but distance rows hold thousandths of a mile: 1500
	 * is labelled 1.5 miles, and applyChartSeries turns it into 7920 feet. The time rows match the
	 * metric table's.
	 */
	private static final int[][] imperialOptions = {
			{ 1, R.string.m_unit, R.drawable.bg,
					500 },
			{ 1, R.string.m_unit, R.drawable.bg,
					1000 },
			{ 1, R.string.m_unit, R.drawable.bg,
					1500 },
			{ 1, R.string.m_unit, R.drawable.bg,
					2000 },
			{ 1, R.string.m_unit, R.drawable.bg,
					3000 },
			{ 1, R.string.m_unit, R.drawable.bg,
					5000 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					1 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					2 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					5 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					10 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					15 },
			{ 0, R.string.min_unit, R.drawable.ic_split_time,
					30 } };

	/**
	 * Three-column rows of [ApiValue, NameResourceId, IconResourceId] for the radioButton2 dialog;
	 * the ApiValues 3, 5, 11 and 6 are the ones applyChartSeries maps to SPEED, PACE, HEART_RATE
	 * and ALTITUDE, and a row's position is the index the dialog returns.
	 */
	private static final int[][] altitudeOptions = {
			{ 3, R.string.chart_option_speed, R.drawable.ic_chart_speed },
			{ 5, R.string.chart_option_pace, R.drawable.ic_chart_pace },
			{ 11, R.string.chart_option_heart_rate, R.drawable.ic_chart_heart_rate },
			{ 6, R.string.chart_option_altitude, R.drawable.ic_chart_altitude } };
	/**
	 * Same layout as altitudeOptions, used for the radioButton1 and radioButton3 dialogs; the
	 * index the dialog returns is read back against this same table in onSelectionItemChosen.
	 */
	private static final int[][] lineOptions = {
			{ 3, R.string.chart_option_speed, R.drawable.ic_chart_speed },
			{ 5, R.string.chart_option_pace, R.drawable.ic_chart_pace },
			{ 11, R.string.chart_option_heart_rate, R.drawable.ic_chart_heart_rate },
			{ 6, R.string.chart_option_altitude, R.drawable.ic_chart_altitude } };

	/**
	 * Shared by all four option buttons. It builds the labels and icons for the tapped button's
	 * dialog, finds the index of the current setting so the dialog can preselect it (-1 when
	 * nothing matches), and shows the dialog.
	 */
	private View.OnClickListener optionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WorkoutFormatter workoutFormatter = new WorkoutFormatter(
					getActivity());
			final int resourceId = v.getId();
			// The unit system is read on every tap, so the list follows the current preference;
			// onSelectionItemChosen picks the table the same way before indexing it.
			int[][] options = (workoutFormatter.isMetric() ? metricOptions
					: imperialOptions);
			int[] icons = null;
			String[] strings = null;
			int index = -1;
			int titleResourceId = R.string.chart_option_title;
			if (resourceId == R.id.radioButton0) {
				// A split row matches only when both the amount and the split type agree, because
				// time and distance rows share one table and matching on the amount alone could
				// select a row of the wrong type.
				for (int i = 0; i < options.length; ++i) {
					if (settings.values[0][1] == options[i][3]
							&& settings.values[0][0] == options[i][0]) {
						index = i;
						break;
					}
				}
				icons = new int[options.length];
				strings = new String[options.length];
				for (int i = 0; i < options.length; ++i) {
					icons[i] = options[i][2]; // IconResourceId
					if (1 == options[i][0]) { // distance split
						if (workoutFormatter.isMetric()) {
							String format = "%s - %.1f %s";
							// Only rows under 100 m take the two-decimal format, and every metric
							// row here is at least 100, so for example 400 prints as 0.4 with the
							// km unit.
							if (options[i][3] < 100) {
								format = "%s - %.2f %s (for debug)";
							}
							strings[i] = String
									.format(format, getString(options[i][1]),
											(float) options[i][3] / 1000.0f,
											getString(R.string.km_unit));
						} else {
							// Imperial amounts are thousandths of a mile, so dividing by 1000
							// gives miles: 1500 prints as 1.5 with the miles unit.
							strings[i] = String.format("%s - %.1f %s",
									getString(options[i][1]),
									(float) options[i][3] / 1000.0f,
									getString(R.string.miles_unit));
						}
					} else {
						// Time split values are printed as a whole number, so the 15 entry reads
						// as 15 followed by the minutes unit.
						strings[i] = String.format("%s - %d %s",
								getString(options[i][1]), options[i][3],
								getString(R.string.min_unit));
					}
				}
				titleResourceId = R.string.split;
			} else if (resourceId == R.id.radioButton1) {
				icons = new int[lineOptions.length];
				strings = new String[lineOptions.length];
				for (int i = 0; i < lineOptions.length; ++i) {
					icons[i] = lineOptions[i][2]; // IconResourceId
					strings[i] = getString(lineOptions[i][1]);
					// The loop does not break on a match, so the last matching row would be
					// preselected if two rows shared an ApiValue.
					if (settings.values[1][0] == lineOptions[i][0]) { // ApiValue
						index = i;
					}
				}
			} else if (resourceId == R.id.radioButton2) {
				icons = new int[altitudeOptions.length];
				strings = new String[altitudeOptions.length];
				for (int i = 0; i < altitudeOptions.length; ++i) {
					icons[i] = altitudeOptions[i][2]; // IconResourceId
					strings[i] = getString(altitudeOptions[i][1]);
					if (settings.values[2][0] == altitudeOptions[i][0]) { // ApiValue
						index = i;
					}
				}
			} else if (resourceId == R.id.radioButton3) {
				titleResourceId = R.string.display_alternate_factor;
				icons = new int[lineOptions.length];
				strings = new String[lineOptions.length];
				for (int i = 0; i < lineOptions.length; ++i) {
					icons[i] = lineOptions[i][2]; // IconResourceId
					strings[i] = getString(lineOptions[i][1]);
					if (settings.values[3][0] == lineOptions[i][0]) { // ApiValue
						index = i;
					}
				}
			} else {
				titleResourceId = 0;
			}
			// The child fragment manager plus the fixed tag means a second tap is ignored while a
			// dialog is already showing. The button id is passed as the dialog id, and
			// onSelectionItemChosen branches on that same id.
			FragmentManager fragmentManager = getChildFragmentManager();
			if (null == fragmentManager.findFragmentByTag("HEADER_OPTION_MENU")) {
				ChoiceDialogFragment fragment = ChoiceDialogFragment
						.newInstanceWithCheckBox(resourceId,
								getString(titleResourceId), strings, icons,
								true, "", true,
								index);
				fragment.show(fragmentManager, "HEADER_OPTION_MENU");
			}
		}
	};

	/**
	 * Loaded in onCreate, before any view reads it. values[0] is [split type, amount], and
	 * values[1] to values[3] carry an ApiValue in column 0. Changes are persisted by
	 * onSelectionItemChosen.
	 */
	private ReportConfig settings;

	/**
	 * Pushes the settings into the chart: row 0 sets the split, row 1 the primary series and row 2
	 * the secondary series; row 3 is not read here.
	 */
	private void applyChartSeries(ChartFragment chartFragment) {
		// Split type 1 maps to DISTANCE and 0 maps to TIME. Any other value passes null. The amount
		// goes in the unit the canvases read it, the rows' x as the axis scales it: minutes to
		// seconds, metres as they are, thousandths of a mile (the imperial table) to feet.
		int amount = settings.values[0][1];
		// For example, a 5-minute split becomes 300 seconds. An imperial 1500 becomes 1500 * 5280
		// / 1000 = 7920 feet, with the multiplication done first so integer division stays exact
		// for every amount in the table. A metric 400 stays 400.
		if (settings.values[0][0] == 0)
			amount *= 60;
		else if (!new WorkoutFormatter(getActivity()).isMetric())
			amount = amount * 5280 / 1000;
		chartFragment.setSplitUnit(
				(settings.values[0][0] == 1 ? ChartAttr.SplitType.DISTANCE
						: (settings.values[0][0] == 0 ? ChartAttr.SplitType.TIME
								: null)), amount);
		// Any ApiValue not listed in the switch leaves the default SPEED.
		ChartAttr.DataType2 type = ChartAttr.DataType2.SPEED;
		switch (settings.values[1][0]) { // ApiValue
		case 5:
			type = ChartAttr.DataType2.PACE;
			break;
		case 3:
			type = ChartAttr.DataType2.SPEED;
			break;
		case 11:
			type = ChartAttr.DataType2.HEART_RATE;
			break;
		case 6:
			type = ChartAttr.DataType2.ALTITUDE;
			break;
		}
		chartFragment.setPrimaryType(type);
		// Reset to SPEED so that a row-2 value outside the switch does not inherit the primary
		// type.
		type = ChartAttr.DataType2.SPEED;
		switch (settings.values[2][0]) { // ApiValue
		case 5:
			type = ChartAttr.DataType2.PACE;
			break;
		case 3:
			type = ChartAttr.DataType2.SPEED;
			break;
		case 11:
			type = ChartAttr.DataType2.HEART_RATE;
			break;
		case 6:
			type = ChartAttr.DataType2.ALTITUDE;
			break;
		}
		chartFragment.setSecondaryType(type, null);
	}

	/**
	 * Called from onCreateView and after every selection. It refreshes the four option icons from
	 * each row's column 0 through IconIdLookup. It then either adds the splits fragment or, if one
	 * already exists, restarts its loader with workoutId.
	 */
	private void setupChartSettings() {
		final int[][] widgetIds = { { R.id.chart_option_icon_0 },
				{ R.id.chart_option_icon_1 }, { R.id.chart_option_icon_2 },
				{ R.id.chart_option_icon_3 } };
		IconIdLookup lookup = new IconIdLookup(getActivity());
		// Row 0's column 0 is the split type, so the first icon is resolved from 0 or 1 rather
		// than from a series ApiValue.
		for (int i = 0; i < 4; ++i) {
			ImageView imageView = (ImageView) rootView
					.findViewById(widgetIds[i][0]);
			imageView.setImageResource(lookup
					.resolveResourceId(settings.values[i][0])); // ApiValue
		}
		{
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction transaction = fm
					.beginTransaction();
			WorkoutSplitsFragment splitsFragment = (WorkoutSplitsFragment) fm
					.findFragmentById(R.id.chartHistoryFragment);
			// Only the first call adds the fragment, and the transaction is committed only in this
			// branch.
			if (splitsFragment == null) {
				transaction.replace(
						R.id.chartHistoryFragment, WorkoutSplitsFragment
								.newInstance(workoutId));
				transaction.commit();
			} else {
				splitsFragment.restartLoader(workoutId);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		Log.v(TAG, "onAttach");
		super.onAttach(activity);
	}

	/**
	 * Saved state is read after the arguments, so a restored id overrides the one given at
	 * creation. The settings must be loaded here because onCreateView reads them straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			workoutId = getArguments().getLong("workoutId");
		}
		if (savedInstanceState != null) {
			workoutId = savedInstanceState.getLong("m_workoutId");
		}
		settings = ReportConfig.load(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_workout_chart, container,
				false);
		int[][] widgetIds = { { R.id.radioButton0 }, { R.id.radioButton1 },
				{ R.id.radioButton2 }, { R.id.radioButton3 } };
		IconIdLookup lookup = new IconIdLookup(getActivity());
		for (int i = 0; i < 4; ++i) {
			Button button = (Button) rootView.findViewById(widgetIds[i][0]);
			button.setOnClickListener(optionClickListener);
		}
		// After recreation the child fragment manager already holds the chart, so it is reused; a
		// new one is created and committed only the first time.
		FragmentManager fm = getChildFragmentManager();
		ChartFragment chartFragment = (ChartFragment) fm
				.findFragmentById(R.id.chartFragment);
		if (chartFragment == null) {
			chartFragment = ChartFragment.newInstance(getActivity());
			FragmentTransaction transaction = fm
					.beginTransaction();
			transaction.replace(R.id.chartFragment, chartFragment).commit();
		}
		// The workout id and the series are applied to either the new or the reused chart before
		// setupChartSettings runs.
		chartFragment.setWorkoutId(workoutId);
		applyChartSeries(chartFragment);
		setupChartSettings();
		return rootView;
	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putLong("m_workoutId", workoutId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Cancelling leaves the settings and the views unchanged.
	 */
	@Override
	public void onSelectionCancelled(int dialogId, String message) {
	}

	/**
	 * Receives the index chosen in a dialog opened by optionClickListener, writes it into the
	 * settings row for that button, then saves and refreshes.
	 */
	@Override
	public void onSelectionItemChosen(int dialogResourceId, int index,
			String value) {
		WorkoutFormatter workoutFormatter = new WorkoutFormatter(getActivity());
		int[][] options = (workoutFormatter.isMetric() ? metricOptions
				: imperialOptions);
		int[] lineResourceIds = new int[] { R.id.radioButton1,
				R.id.radioButton2, R.id.radioButton3 };
		// The table is picked again by isMetric, just as optionClickListener did when it built the
		// list; row 0 takes both the split type and the amount from the chosen row.
		if (dialogResourceId == R.id.radioButton0) {
			settings.values[0][0] = options[index][0];
			settings.values[0][1] = options[index][3];
		} else if (dialogResourceId == R.id.radioButton2) {
			// lineResourceIds maps button ids to rows: radioButton2 is found at i = 1, so it
			// writes row 2, and column 1 is reset to 0.
			for (int i = 0; i < lineResourceIds.length; ++i) {
				if (dialogResourceId == lineResourceIds[i]) { // Found
					settings.values[i + 1][0] = altitudeOptions[index][0];
					settings.values[i + 1][1] = 0;
					break;
				}
			}
		} else {
			// radioButton1 writes row 1 and radioButton3 writes row 3 from lineOptions. An id
			// matching none of the buttons changes no row, though the settings are still saved and
			// refreshed below.
			for (int i = 0; i < lineResourceIds.length; ++i) {
				if (dialogResourceId == lineResourceIds[i]) { // Found
					settings.values[i + 1][0] = lineOptions[index][0];
					settings.values[i + 1][1] = 0;
					break;
				}
			}
		}
		// The settings are saved first; then the icons, splits and chart series are refreshed from
		// the updated values.
		ReportConfig.save(getActivity(), settings);
		setupChartSettings();
		FragmentManager fm = getChildFragmentManager();
		ChartFragment chartFragment = (ChartFragment) fm
				.findFragmentById(R.id.chartFragment);
		if (chartFragment != null) { // Only apply the new series if the chart
										// fragment exists.
			applyChartSeries(chartFragment);
		}
	}
}
