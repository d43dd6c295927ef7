/*
 * Shows one day of a training plan, identified by a plan id and a day number. It places a chart
 * fragment and a locked workout-day fragment as children, and offers a sync button that opens
 * today's workout. Each onResume queues a detail load on the PlanAttr worker handler. The result
 * is then posted to the main handler to refresh the title, the progress view and a missed-day
 * toast. A bound SensorService is used only to check its state, so clicks are refused during
 * states 3 or 5.
 */
package com.pelvador.ilife.ui.training_plan;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.CommonUtils;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.TimeViewUtils;
import com.pelvador.ilife.ui.workout.WorkoutDayFragment;
import com.pelvador.ilife.ui.workout.WorkoutTrackingFragment;
import com.pelvador.ilife.widget.MessageDialog;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class TrainingDayFragment extends Fragment implements android.view.View.OnClickListener
{
	private static final String TAG = TrainingDayFragment.class.getName();
	/**
	 * Reassigned in each onResume; until then scheduled updates do nothing.
	 */
	private WeakReference<TrainingDayFragment> weakSelf;

	private long trainingInfoId;
	private int dayId;
	private boolean updatePending;
	private View progressView;
	private View syncButton;

	PlanAttr.Day planDetail;

	protected SensorService sensorService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			sensorService = ((SensorService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sensorService = null;
		}
	};

	/**
	 * Flag 0 omits BIND_AUTO_CREATE, so this connects only when the service exists, and
	 * sensorService stays null otherwise.
	 */
	private void bindSensorService() {
		Intent serviceIntent = new Intent(getActivity(), SensorService.class);
		getActivity().bindService(serviceIntent, serviceConnection, 0);
	}

	private void loadPlanDetail() {
		planDetail = PlanAttr.findDay(trainingInfoId, dayId);
	}

	private boolean isUpdatePending() {
		return updatePending;
	}

	/**
	 * The ids are kept in fields only, so they survive recreation through onSaveInstanceState
	 * rather than fragment arguments.
	 */
	public static TrainingDayFragment newInstance(long planId, int dayId)
	{
		TrainingDayFragment fragment = new TrainingDayFragment();
		fragment.trainingInfoId = planId;
		fragment.dayId = dayId;
		// Sets the shared loaded flag, which onDestroy clears.
		PlanAttr.getInstance().loaded = true;
		return fragment;
	}

	/**
	 * The flag is raised before posting, so a refresh already loading sees it and leaves the UI
	 * update to this newer run.
	 */
	private void scheduleUpdate()
	{
		updatePending = true;
		CommonUtils.postRunnable(PlanAttr.getInstance().workerHandler, new Runnable()
		{
			@Override
			public void run() {
				if (weakSelf != null) {
					TrainingDayFragment self = weakSelf.get();
					// Runs refreshDetails only once onResume has set weakSelf and it still refers
					// to this fragment.
					if (self == TrainingDayFragment.this) {
						refreshDetails();
					}
				}
			}
		}, 0, true);
	}

	private void setProgressVisible(boolean visible) {
		progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void unbindSensorService() {
		getActivity().unbindService(serviceConnection);
	}

	/**
	 * The flag is cleared before loading. If scheduleUpdate runs during loadPlanDetail, the flag
	 * becomes true again and this stale result is dropped.
	 */
	private void refreshDetails() {
		updatePending = false;
		loadPlanDetail();
		if (isUpdatePending()) {
			return;
		}

		// Posted to the main handler under a fixed key, so updateUi runs on the UI thread.
		CommonUtils.postAtTimeOrReplace(TimeViewUtils.mainHandler, new Runnable() {
			@Override
			public void run() {
				updateUi();
			}
		}, "Update detail", 0, true);
	}

	private void updateUi() {
		// A missing day closes this screen, but only while resumed, since popping the back stack
		// needs an active fragment manager.
		if (planDetail == null) {
			if (isResumed()) {
				getFragmentManager().popBackStack();
			}
			return;
		}

		if (!isResumed()) {
			return;
		}

		if (getActivity() instanceof MainActivity) {
			String title = String.format("%d/%d/%d", planDetail.planDay.year, planDetail.planDay.month, planDetail.planDay.day);
			((MainActivity)getActivity()).updateActionBar(true, title);
		}

		getActivity().invalidateOptionsMenu();
		// The progress view shows only for a day active today with no record yet; for example, an
		// active day that already has a record hides it.
		final boolean needDetails = planDetail.isActiveToday() && !planDetail.hasRecord();
		setProgressVisible(needDetails);

		if (planDetail.isMissingWorkout()) {
			Toast.makeText(getActivity(), R.string.plan_day_missed, Toast.LENGTH_LONG).show();
		}
	}

	boolean showWriteErrorIfSyncing()
	{
		boolean syncing = false;
		// With no bound service the state counts as 0, so the click goes ahead.
		int state = sensorService != null ? sensorService.getSnrState() : 0;
		if (state == 3 || state == 5) {
			syncing = true;
		}
		if (syncing) {

			final String DIALOG_SYNCING = "DIALOG_WRITE_ERROR_IN_SYNC";
			FragmentManager fm = getFragmentManager();
			// Looking up the tag first keeps repeated clicks from stacking several copies of the
			// dialog.
			MessageDialog d = (MessageDialog) fm.findFragmentByTag(DIALOG_SYNCING);
			if (d == null) {
				MessageDialog.newInstance(2,
					R.drawable.icon_error,
					getString(R.string.error_title),
					getString(R.string.on_write_todo_error_msg),
					getString(android.R.string.ok),
					null
				).show(fm, DIALOG_SYNCING);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v)
	{
		if (showWriteErrorIfSyncing()) {
			return;
		}
		// Only today's day number opens a workout, and only from MainActivity.
		if (dayId == CommonUtils.getTodayDayNumber()) {
			FragmentActivity activity = getActivity();
			if (activity instanceof MainActivity) {
				PlanAttr.openWorkoutAsync((MainActivity)activity, trainingInfoId);
			}
		} else {
			// Hide progress
			setProgressVisible(false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		MenuItem item = menu.findItem(R.id.menu_trash);
		if (item != null) {
			item.setVisible(false);
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);

		// Restoring here covers a fragment recreated by the system without newInstance.
		if (savedInstanceState != null) {
			trainingInfoId = savedInstanceState.getLong("mTrainingInfoID");
			dayId          = savedInstanceState.getInt ("mDayID");
		}

		View root = inflater.inflate(R.layout.fragment_training_day, container, false);
		progressView = root.findViewById(R.id.progress_view);
		syncButton = root.findViewById(R.id.btn_sync);
		syncButton.setOnClickListener(this);

		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The child fragments are added only when absent; after recreation the child manager
		// restores them, and adding again would duplicate them.
		TrainingChartFragment tcf = (TrainingChartFragment)fragmentManager.findFragmentById(R.id.chart_fragment);
		if (tcf == null) {
			Fragment frag = TrainingChartFragment.newForDay(trainingInfoId, dayId);
			ft.replace(R.id.chart_fragment, frag);
		}
		WorkoutDayFragment wdf = (WorkoutDayFragment)fragmentManager.findFragmentById(R.id.workout_day_fragment);
		if (wdf == null) {
			// dayId is turned into a day timestamp and then a date, which gives the year, month
			// and day for the workout fragment.
			Date date = CommonUtils.toDate(CommonUtils.getDayTimestamp(dayId));
			int year  = CommonUtils.getYear(date);
			int month = CommonUtils.getMonthOfYear(date);
			int day   = CommonUtils.getDayOfMonth(date);
			ft.replace(R.id.workout_day_fragment,
				WorkoutDayFragment.newInstanceLockedDayMode(trainingInfoId,
					year, month, day, true, true));
		}
		ft.commit();

		// Paired with the unbind in onDestroyView, so each created view binds once.
		bindSensorService();

		return root;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		PlanAttr.getInstance().loaded = false;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		unbindSensorService();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Home pops the activity back stack unless a WorkoutTrackingFragment is present with a
			// non-empty stack. In that case it returns false so other handlers can act.
			FragmentManager fm = ((MainActivity)getActivity()).getSupportFragmentManager();
			boolean trackingActive = false;
			if (fm.getBackStackEntryCount() > 0) {
				List<Fragment> fl = fm.getFragments();
				if (fl != null)
					for (int i = 0; i < fl.size(); i++) {
						Fragment f = fl.get(i);
						if (f instanceof WorkoutTrackingFragment) {
							trackingActive = true;
							break;
						}
					}
			}
			if (!trackingActive) {
				fm.popBackStack();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Set before scheduleUpdate so the queued runnable finds it.
		weakSelf = new WeakReference<TrainingDayFragment>(this);
		scheduleUpdate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("mTrainingInfoID", trainingInfoId);
		outState.putInt ("mDayID", dayId);
	}
}
