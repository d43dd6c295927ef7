/*
 * Shows one training day page: it hosts a TrainingDayListFragment in fraContainerList and a stop
 * panel that is hidden in day mode. The settings are trainingInfoId, the date, day mode, noFocus
 * and a day-mode lock. They travel in the arguments bundle, are replaced by saved state on
 * recreation, and are handed to the list fragment when it is first created. A local broadcast
 * receiver is registered in onCreate and removed in onDestroy. It listens for change_day_mode and
 * item_focus_changed extras and forwards them to the list through setDayMode and setFocusedItem.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvador.ilife.R;

public class WorkoutDayFragment extends Fragment
{
	private static final String LOG_TAG = WorkoutDayFragment.class.getSimpleName();
	private long trainingInfoId;
	private int year;
	private int month;
	private int day;
	/**
	 * True in day mode, in which the stop panel is invisible; pushed into the child list fragment
	 * whenever setDayMode accepts a change.
	 */
	private boolean dayMode;
	/**
	 * Last position received in an item_focus_changed broadcast; getInt falls back to 0 if the
	 * extra is not an int.
	 */
	private int focusedItem = 0;
	private boolean noFocus = false;
	/**
	 * Set only through newInstanceLockedDayMode or restored state; while true, setDayMode returns
	 * at once, so broadcasts cannot change the mode.
	 */
	private boolean noChangeDayMode = false;
	private View rootView;

	/**
	 * The -1 date fields mean no date until onCreate reads the arguments; newInstanceWithoutTarget
	 * stores the same -1 values explicitly.
	 */
	public WorkoutDayFragment() {
		year = -1;
		month = -1;
		day = -1;
	}

	/**
	 * m_noChangeDayMode is left out of this bundle, so onCreate keeps the lock at its false
	 * default.
	 */
	public static WorkoutDayFragment newInstance(long trainingInfoId, int year, int month, int day, boolean dayMode, boolean noFocus) {
		WorkoutDayFragment fragment = new WorkoutDayFragment();

		// This is attached as the argument when getting recreated by the FragmentManager.
		Bundle args = new Bundle();
		args.putLong("m_trainingInfoId", trainingInfoId);
		args.putBoolean("m_dayMode", dayMode);
		args.putBoolean("m_noFocus", noFocus);
		args.putInt("m_year", year);
		args.putInt("m_month", month);
		args.putInt("m_day", day);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Builds a page with no target: the id and every date part are -1 and noFocus is forced true,
	 * so the child list is created with nothing to focus.
	 */
	public static WorkoutDayFragment newInstanceWithoutTarget(boolean dayMode) {
		WorkoutDayFragment fragment = new WorkoutDayFragment();

		// This is attached as the argument when getting recreated by the FragmentManager.
		Bundle args = new Bundle();
		args.putLong("m_trainingInfoId", (long) -1);
		args.putBoolean("m_dayMode", dayMode);
		args.putBoolean("m_noFocus", true);
		args.putInt("m_year", -1);
		args.putInt("m_month", -1);
		args.putInt("m_day", -1);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Same bundle as newInstance plus m_noChangeDayMode set to true, which onCreate copies into
	 * noChangeDayMode.
	 */
	public static WorkoutDayFragment newInstanceLockedDayMode(long trainingInfoId, int year, int month, int day, boolean dayMode, boolean noFocus) {
		WorkoutDayFragment fragment = new WorkoutDayFragment();

		// This is attached as the argument when getting recreated by the FragmentManager.
		Bundle args = new Bundle();
		args.putLong("m_trainingInfoId", trainingInfoId);
		args.putBoolean("m_dayMode", dayMode);
		args.putBoolean("m_noFocus", noFocus);
		args.putBoolean("m_noChangeDayMode", true);
		args.putInt("m_year", year);
		args.putInt("m_month", month);
		args.putInt("m_day", day);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Applies the new mode in turn to the field, to the child list if one is attached to
	 * fraContainerList, and to the stop panel's visibility.
	 */
	public void setDayMode(boolean dayMode) {
		if (noChangeDayMode)
			return;

		this.dayMode = dayMode;
		// Let's the child fragment know
		TrainingDayListFragment childFrag = (TrainingDayListFragment) getChildFragmentManager().findFragmentById(R.id.fraContainerList);
		if (childFrag != null) {
			childFrag.setDayMode(dayMode);
		}
		// rootView is only assigned in onCreateView, so a broadcast arriving before the view
		// exists skips the panel here; onCreateView applies dayMode later.
		View stopPanel = rootView != null ? rootView.findViewById(R.id.grpStopPanel) : null;
		if (stopPanel != null) {
			stopPanel.setVisibility(dayMode ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Only forwards the position to the child list's scrollToDay; the receiver has already stored
	 * it in focusedItem before calling.
	 */
	public void setFocusedItem(int focusedItem) {
		// Let the child fragment know
		TrainingDayListFragment childFrag = (TrainingDayListFragment) getChildFragmentManager().findFragmentById(R.id.fraContainerList);
		if (childFrag != null) {
			childFrag.scrollToDay(focusedItem);
		}
	}
	
	@Override
	public void onAttach(Activity attachingActivity) {
		Log.v(LOG_TAG, "onAttach");
		super.onAttach(attachingActivity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read first and saved state second, so after recreation the saved values
		// win over the creation values.
		if (getArguments() != null) {
			trainingInfoId = getArguments().getLong("m_trainingInfoId");
			dayMode = getArguments().getBoolean("m_dayMode");
			noFocus = getArguments().getBoolean("m_noFocus");
			year = getArguments().getInt("m_year");
			month = getArguments().getInt("m_month");
			day = getArguments().getInt("m_day");
			// The key exists only for the locked variant; without it, noChangeDayMode keeps its
			// false default.
			if (getArguments().containsKey("m_noChangeDayMode"))
				noChangeDayMode = getArguments().getBoolean("m_noChangeDayMode");
		}

		if (savedInstanceState != null) {
			// Restore saved state.
			trainingInfoId = savedInstanceState.getLong("m_trainingInfoId");
			dayMode = savedInstanceState.getBoolean("m_dayMode");
			noFocus = savedInstanceState.getBoolean("m_noFocus");
			year = savedInstanceState.getInt("m_year");
			month = savedInstanceState.getInt("m_month");
			day = savedInstanceState.getInt("m_day");
			// onSaveInstanceState always writes this key, so it is present after any restore from
			// this class's saved state.
			if (savedInstanceState.containsKey("m_noChangeDayMode"))
				noChangeDayMode = savedInstanceState.getBoolean("m_noChangeDayMode");
		}

		// Registers a new IntentFilter. We only take care of ACTION_COMMAND
		String filterName = getString(R.string.applicationPackage) + "PAGE_ACTION_COMMAND";
		// Registration happens before any view exists, so broadcasts can arrive early; setDayMode
		// and setFocusedItem both handle a missing child, and setDayMode also handles a null
		// rootView.
		IntentFilter cmdFilter = new IntentFilter();
		cmdFilter.addAction(filterName);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commandReceiver, cmdFilter);
	}

	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			String filterName = context.getString(R.string.applicationPackage) + "PAGE_ACTION_COMMAND";
			if (filterName.equals(intentAction)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// One broadcast may carry both extras; the mode is applied before the scroll
					// position.
					if (extras.containsKey("change_day_mode")) {
						boolean dayMode = extras.getBoolean("change_day_mode", false);
						setDayMode(dayMode);
					}
					if (extras.containsKey("item_focus_changed")) {
						focusedItem = extras.getInt("item_focus_changed", 0);
						setFocusedItem(focusedItem);
					}
				}
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.workout_day_fragment, container, false);

		// Now create a TrainingDayListFragment we get by passing the required arguments
		FragmentManager fm = getChildFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fraContainerList);
		// After recreation the child FragmentManager restores the existing list, so a new one is
		// made only on first creation rather than replacing the restored list.
		if (fragment == null) {
			fragment = TrainingDayListFragment.newInstance(trainingInfoId, year, month, day, dayMode, noFocus);
			fm.beginTransaction().replace(R.id.fraContainerList, fragment).commit();
		}

		// The panel must be set here as well, because setDayMode skips it while rootView is still
		// null.
		View stopPanel = rootView.findViewById(R.id.grpStopPanel);
		if (stopPanel != null) {
			stopPanel.setVisibility(dayMode ? View.INVISIBLE : View.VISIBLE);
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
		Log.v(LOG_TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Every value read in onCreate is written back under the same key, including the lock
		// flag; focusedItem is not saved.
		outState.putLong("m_trainingInfoId", trainingInfoId);
		outState.putBoolean("m_dayMode", dayMode);
		outState.putBoolean("m_noFocus", noFocus);
		outState.putInt("m_year", year);
		outState.putInt("m_month", month);
		outState.putInt("m_day", day);
		outState.putBoolean("m_noChangeDayMode", noChangeDayMode);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
