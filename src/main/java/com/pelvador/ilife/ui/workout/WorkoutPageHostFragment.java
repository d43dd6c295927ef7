/*
 * Hosts a WorkoutMapFragment in the fraWorkoutMap container and relays local broadcasts to it. It
 * also relays the map's workout start and stop callbacks up to its own parent fragment. The day
 * mode flag comes from the arguments, is replaced by saved state when present, and is handed to
 * the map only when the map is first created. The receiver is registered in onCreate and
 * unregistered in onDestroy. It uses the same action name, a string resource plus
 * PAGE_ACTION_COMMAND, that WorkoutDayFragment listens on.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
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
import com.pelvador.ilife.ui.MapHelper;

public class WorkoutPageHostFragment extends Fragment implements WorkoutMapFragment.WorkoutCallback {
	private static final String LOG_TAG = WorkoutPageHostFragment.class.getSimpleName();
	private boolean dayMode = false;
	private View rootView;

	public WorkoutPageHostFragment() {
	}

	/**
	 * Implemented by the parent fragment to learn when a workout starts (added) or stops
	 * (removed); the host passes itself as the argument.
	 */
	public interface FragmentChangeListener {
		void onFragmentAdded(Fragment parentFrag);

		void onFragmentRemoved(Fragment parentFrag);
	}

	public static WorkoutPageHostFragment newInstance(boolean dayMode) {
		WorkoutPageHostFragment fragment = new WorkoutPageHostFragment();
		// This is attached as the argument when getting recreated by the FragmentManager.
		Bundle args = new Bundle();
		args.putBoolean("m_bDayMode", dayMode);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onWorkoutStarted() {
		Fragment fragment = getParentFragment();
		if (fragment instanceof FragmentChangeListener) {
			((FragmentChangeListener) fragment).onFragmentAdded(this);
		}
	}

	@Override
	public void onWorkoutStopped() {
		Fragment fragment = getParentFragment();
		if (fragment instanceof FragmentChangeListener) {
			((FragmentChangeListener) fragment).onFragmentRemoved(this);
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

		if (getArguments() != null) {
			dayMode = getArguments().getBoolean("m_bDayMode");
		}

		// Saved state is read after the arguments, so a restored value replaces the one given to
		// newInstance.
		if (savedInstanceState != null) {
			// Restore saved state.
			dayMode = savedInstanceState.getBoolean("m_bDayMode");
		}

		// Registers a new IntentFilter. We only take care of ACTION_COMMAND
		String filterName = getString(R.string.applicationPackage) + "PAGE_ACTION_COMMAND";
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
				FragmentManager fm = getChildFragmentManager();
				Fragment fragment = fm.findFragmentById(R.id.fraWorkoutMap);
				// Broadcasts are dropped until a map exists, for example when the Play Services
				// check failed and no map was added.
				if (fragment == null || !(fragment instanceof WorkoutMapFragment))
					return;

				Bundle extras = intent.getExtras();
				// Each extra is checked on its own and in this fixed order, so one broadcast can
				// lock the map, add a location, report GPS loss, set the workout id and change
				// mode together.
				if (extras != null) {
					if (extras.containsKey("lock")) {
						boolean lock = extras.getBoolean("lock", false);
						((WorkoutMapFragment) fragment).setLocked(lock);
					}
					// The presence of add_loc triggers the update and its boolean becomes the
					// adjust flag, while the Location itself is read from the update_loc extra and
					// is null if that extra is absent.
					if (extras.containsKey("add_loc")) {
						Location location = extras.getParcelable("update_loc");
						boolean doAdjust = extras.getBoolean("add_loc");
						((WorkoutMapFragment) fragment).onLocationChanged(location, doAdjust);
					}
					// Only the key's presence matters; its value is never read.
					if (extras.containsKey("gps_disconnected")) {
						((WorkoutMapFragment) fragment).onGpsDisconnected();
					}
					if (extras.containsKey("set_workoutId")) {
						long workoutId = extras.getLong("set_workoutId");
						((WorkoutMapFragment) fragment).setWorkoutId(workoutId);
					}
					if (extras.containsKey("change_day_mode")) {
						boolean dayMode = extras.getBoolean("change_day_mode", false);
						((WorkoutMapFragment) fragment).setDayMode(dayMode);
					}
				}
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.workout_page_fragment, container, false);

		// Now create a WorkoutMapFragment if there is none yet
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The map is added only when this check returns true; otherwise no map fragment is created
		// and every later broadcast is ignored.
		if (MapHelper.checkPlayServicesWithDialog(getActivity(), false, 0)) {
			Fragment fragment = fm.findFragmentById(R.id.fraWorkoutMap);
			// A map restored by the child FragmentManager after recreation is kept, so only the
			// first creation adds one.
			if (fragment == null) {
				ft.replace(R.id.fraWorkoutMap, WorkoutMapFragment.newInstance(dayMode));
				ft.commit();
			}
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

		// Only the day mode is saved, under the key onCreate reads back.
		outState.putBoolean("m_bDayMode", dayMode);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
