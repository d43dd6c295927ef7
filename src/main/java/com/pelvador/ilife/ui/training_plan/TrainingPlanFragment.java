/*
 * Shows one stored training plan as a scrollable day chart with eleven reusable item rows, and
 * lets the user open, edit and retype plan days. Each resume registers the fragment as the current
 * instance and starts a refresh: the plan is loaded into a fresh DayTable through PlanAttr's
 * worker handler, then the table is handed to the chart and the views are updated through the main
 * handler. A bound SensorService supplies the device state, and edits are refused while that state
 * reports a sync. Scroll position is shared between the ScrollView and PlanChartView and is kept
 * across pause and resume.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.CommonUtils;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilib.storage.TrainingPlan.DayData;
import com.pelvador.ilib.storage.TrainingPlan.PlanStep;
import com.pelvador.ilib.storage.TrainingPlan.TrainingItem;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilib.service.EventLoggerService;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.TimeViewUtils;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.history.WorkoutDetailsActivity;
import com.pelvador.ilife.ui.inspect.InspectUtils;
import com.pelvador.ilife.ui.training_plan.PlanAttr.Day;
import com.pelvador.ilife.ui.training_plan.PlanAttr.DayTable;
import com.pelvador.ilife.ui.workout.SportTypeDialog;
import com.pelvador.ilife.ui.workout.WorkoutTrackingFragment;
import com.pelvador.ilife.widget.MessageDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TrainingPlanFragment extends Fragment implements
        View.OnTouchListener, SportTypeDialog.OnSportTypeSelectedListener
{
	/**
	 * Stays null until the binding connects and again after a disconnect; isSyncBusy reads a null
	 * service as state 0, which is not busy.
	 */
	protected SensorService sensorService;

	private static final String TAG = TrainingPlanFragment.class.getName();

	/**
	 * Points at the most recently resumed fragment, so a refresh posted by a fragment that has
	 * since been replaced finds a different instance and does nothing.
	 */
	private static WeakReference<TrainingPlanFragment> instanceRef;
	private ViewTreeObserver.OnScrollChangedListener scrollListener;
	private View contentView;
	private ProgressBar progressBar;
	private long trainingInfoId;
	/**
	 * Set by startRefresh and cleared when loading begins; finishRefresh checks it after loading
	 * to see whether a newer refresh started meanwhile.
	 */
	private boolean refreshing;
	private int lastScrollY;

	ScrollView scrollView;
	private FrameLayout itemContainer;
	private View chartContainer;
	private PlanChartView chartView;
	TrainingPlan trainingPlan;
	/**
	 * The eleven row views created in onCreateView, indexed through dayNumberToIndex.
	 */
	View [] itemViews;
	int firstDayNumber;
	/**
	 * Chart scroll offset saved in onPause and applied to both the ScrollView and the chart in
	 * onResume.
	 */
	int scrollOffset;
	/**
	 * Blocks a second openWorkout call until the fragment resumes again.
	 */
	boolean openPending;

	boolean enabled = true;
	boolean dialogShowing;
	public Day pendingDay;

	private PlanAttr.ScrollState scrollState = PlanAttr.ScrollState.LM_IDLE;
	DayTable dayTable = new DayTable();
	/**
	 * The table built by the last loadDayData call, picked up by finishRefresh and published to
	 * the chart on the main handler.
	 */
	private DayTable loadingTable;
	private ServiceConnection sensorConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			sensorService = ((SensorService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sensorService = null;
		}
	};

	private void bindSensorService() {
		Intent intent = new Intent(getActivity(), SensorService.class);
		// Flags of 0 leave out BIND_AUTO_CREATE, so the connection is only delivered if
		// SensorService is already running.
		getActivity().bindService(intent,
				sensorConnection,
				0);
	}


	/**
	 * Builds one Day per day id from the plan's start to its end, adding a FOLDER entry at the
	 * start of each week. Stored days are matched in order with an index into the day list. Week
	 * summaries are taken from the stored week steps or recomputed, and any change is written back
	 * once after the loop.
	 */
	private void loadDayData() {
		DataManager helper = new DataManager(getContext());
		trainingPlan = helper.getDayStats(trainingInfoId);
		// With no plan, loadingTable keeps whatever it held before.
		if (trainingPlan == null)
			return;

		List<DayData> dayList = trainingPlan.getDayItems();
		ArrayList<PlanStep> planSteps = trainingPlan.getWeekItems();
		PlanStep stepInfo = null;
		long seconds, distance;
		int step, t_day = 0, t_dayId;
		int firstDay, lastDay;
		Day dayRec;
		Day groupItem = null;

		DayData sum = null;
		boolean sumChanged = false;
		boolean recalcSummary = false;
		boolean missingWorkout = false;

		// The new table is stored in loadingTable before the empty-list check, so a plan with no
		// days publishes an empty table.
		DayTable dayTable = loadingTable = new DayTable();
		if (dayList == null || dayList.size() == 0)
			return;

		firstDay = PlanAttr.planStart(trainingPlan);
		lastDay = PlanAttr.planEnd(trainingPlan);
		for (step = 0, t_dayId = firstDay; t_dayId <= lastDay; t_dayId++) {
			dayRec = new Day();
			dayRec.dayId = t_dayId;
			dayRec.plan = trainingPlan;
			// The first day always opens a group, even in mid-week, so the plan's first week may
			// be partial.
			if (groupItem == null || dayRec.getWeekDay() == 1) {
				groupItem = new Day();
				groupItem.type = PlanAttr.DayType.FOLDER;
				groupItem.dayId = t_dayId;
				groupItem.plan = trainingPlan;
				dayTable.add(groupItem);

				// Restore the summary infos, or recalculate them when they were not stored yet
				stepInfo = groupItem.getRecord();
				if (stepInfo != null) {
					seconds = stepInfo.duration;
					distance = stepInfo.distance;
					// A stored -1 in either field marks the week as not final, so it is summed
					// again from its days.
					if (seconds == -1 || distance == -1)
						recalcSummary = true;
					else {
						recalcSummary = false;
						groupItem.totalSeconds = (int) Math.max(0, seconds);
						groupItem.totalDistance = (int) Math.max(0, distance);
					}
				}
				else // a week with no stored summary (the plan's first, partial one) is summed on each load
					recalcSummary = true;
				// Reset for each week so one week's missing day does not keep later weeks unsaved.
				missingWorkout = false;
			}

			// Once the list is used up, sum stays null and t_day keeps the last stored day, so
			// every later day reaches setPlanDay with null.
			if (step < dayList.size()) {
				sum = dayList.get(step);
				t_day = CommonUtils.getDayNumber(sum);
			}

			// The next stored day comes after this one, so this day is a rest day and step is not
			// advanced; that entry is matched again on a later day.
			if (t_day > t_dayId) {
				dayRec.type = PlanAttr.DayType.REST;
				dayTable.add(dayRec);
				continue;
			}

			dayRec.setPlanDay(sum);
			long workoutId = dayRec.getWorkoutId();
			if (workoutId != -1) { // calculate week zone time
				List<Integer> zoneTimes = CalorieCalculator.loadHrZoneTimes(helper, workoutId, PlanAttr.dayNumberOf(workoutId));
				// Adds the heart-rate zone times at indices 3 to 6 to the day's week value; with
				// times 60, 120, 0 and 30 in those slots, week grows by 210.
				int zone = 3;
				while (zone < 7)
					dayRec.week += zoneTimes.get(zone++);
			}

			if (recalcSummary) {
				groupItem.totalSeconds += dayRec.totalSeconds;
				groupItem.totalDistance += dayRec.totalDistance;
				missingWorkout |= dayRec.isMissingWorkout() || dayRec.dayId >= CommonUtils.getTodayDayNumber();
				// While any day of the week is missing its workout or is still to come (today
				// included), the stored totals stay at -1, so the summary is recalculated on the
				// next load rather than saved as final. For example, if day 2 of 3 is missing, both
				// fields stay -1 even after day 3 adds its numbers.
				if (stepInfo != null) {
					stepInfo.duration = missingWorkout ? -1 : groupItem.totalSeconds;
					stepInfo.distance = missingWorkout ? -1 : groupItem.totalDistance;
					sumChanged = true;
				}
			}

			// A day whose entry has no units is shown as rest even though it consumed a stored
			// entry.
			if (dayRec.getTotalUnits() == 0)
				dayRec.type = PlanAttr.DayType.REST;
			dayTable.add(dayRec);
			sum = null;
			step++;
		}

		// addTraining saves the whole week step list, not only the steps that changed.
		if (sumChanged)
			helper.addTraining(planSteps);
	}

	private int dayNumberToIndex(int dayNumber) {
		// The plan's first day maps to row 0 and every other day to rows 1 to 10 by its day
		// number; for example, day 25 gives (24 % 10) + 1 = 5. Java's remainder keeps the sign, so
		// only negative day numbers give a negative index.
		return dayNumber == firstDayNumber? 0 : (dayNumber - 1) % 10 + 1;
	}

	private boolean isRefreshing() {
		return refreshing;
	}

	public static TrainingPlanFragment newInstance(long mTrainingInfoId) {
		TrainingPlanFragment f = new TrainingPlanFragment();
		f.trainingInfoId = mTrainingInfoId;
		return f;
	}

	private void startRefresh() {
		refreshing = true;
		setProgressVisible(true);
		// The runnable checks instanceRef, so it relies on onResume having set it before the first
		// refresh.
		CommonUtils.postRunnable(PlanAttr.getInstance().workerHandler, new Runnable() {
			@Override
			public void run() {
				TrainingPlanFragment fragment = instanceRef.get();
				if (fragment != TrainingPlanFragment.this)
					return;

				finishRefresh();
			}
		}, 0, true);
	}

	private void unbindSensorService() {
		getActivity().unbindService(sensorConnection);
	}

	/**
	 * Clears the flag before loading, so a startRefresh call made during the load sets it again
	 * and the stale result is not published.
	 */
	private void finishRefresh() {
		refreshing = false;
		loadDayData();
		if (isRefreshing())
			return;
		final DayTable table = loadingTable;

		// The UI fields are only replaced on the main handler, so the chart never sees a table
		// swapped in while it draws.
		CommonUtils.postAtTimeReplace(TimeViewUtils.mainHandler, new Runnable() {
			@Override
			public void run() {
				if (table != null) {
					dayTable = table;
					chartView.planItems = table;
				}
				updateViews();
			}
		}, "Update", 0, true);
	}

	private void updateViews() {
		// A refresh that finishes after the fragment paused does not touch the views; the next
		// resume starts another refresh.
		if (isResumed() == false)
			return;
		if (trainingPlan != null)
			((MainActivity) getActivity()).updateActionBar(true, trainingPlan.getName());

		// Plans with status 1 show the watch-sync guide; the flag is cleared right after, so the
		// guide appears once, and the tag lookup avoids a second copy while one is open.
		if (trainingPlan != null && trainingPlan.getStatus() == 1) {
			boolean showNow;

			WatchSettings settings = WatchSettings.getInstance(getContext());
			showNow = settings.isPlanGuideOnce();
			if (showNow) {
				FragmentManager manager = getFragmentManager();
				MessageDialog dialog = (MessageDialog) manager.findFragmentByTag("SHOW_GUIDE_ONCE");
				if (dialog == null) {
					DialogFragment guideDialog = MessageDialog.newInstance(0, R.drawable.ic_dialog_info
							, getString(R.string.text_important_guide), getString(R.string.label_guide_wear_sync), getString(android.R.string.ok)
							, null);
					guideDialog.setCancelable(false);
					guideDialog.show(manager, "SHOW_GUIDE_ONCE");
				}
				settings.setPlanGuideOnce(false);
			}
		}
		chartView.reload();
	}

	@Override
	public void onSportTypeSelected(int sportType, String sportText)
	{
		// pendingDay is set from outside before the sport type dialog opens and is cleared only
		// after a successful update.
		Day selectedDay = pendingDay;
		ArrayList<TrainingItem> children = selectedDay.planDay.items;
		TrainingItem child = selectedDay.getEntry();

		// Without an entry, pendingDay and dialogShowing are left as they were.
		if (child == null)
			return;
		child.workoutType = sportType;
		child.workoutTypeName = sportText;

		DataManager helper = new DataManager(getContext());
		// The day's whole item list is saved, then the refresh reloads the plan so the chart shows
		// the new type.
		helper.updateDay(children);

		pendingDay = null;
		startRefresh();
		dialogShowing = false;
	}

	protected void waitForScrollStop() {
		// Poll the scroll position until it stops changing, then refresh the chart
		final Runnable moveRun = new Runnable() {
			@Override
			public void run() {
				int scrollY;

				scrollY = scrollView.getScrollY();
				// The chart refreshes only after two reads 100 ms apart give the same position; a
				// scroll going 0, 300, 300 refreshes on the third read.
				if (lastScrollY == scrollY) {
					chartView.refresh();
					return;
				}
				lastScrollY = scrollY;
				TimeViewUtils.mainHandler.postDelayed(this, 100);
			}
		};
		lastScrollY = scrollView.getScrollY();
		TimeViewUtils.mainHandler.postDelayed(moveRun, 100);
	}

	void onDayClicked(Day day) {
		if (day == null)
			return;
		// Rest days and week folders do not react to clicks.
		if (day.type != PlanAttr.DayType.NORMAL)
			return;

		if (day.isMissingWorkout()) {
			Toast.makeText(getActivity(), R.string.error_no_device_connection_for_sync, Toast.LENGTH_LONG).show();
			return;
		}
		if (day.hasRecord()) {
			long workoutId = day.getWorkoutId();
			Intent intent = new Intent(getActivity(), WorkoutDetailsActivity.class);
			Bundle args = new Bundle();
			args.putLong("workout_id", workoutId);
			intent.putExtras(args);
			// Request code 300 marks a return from the workout details screen.
			startActivityForResult(intent, 300);
			return;
		}
		// When PlanAttr reports loaded, the day editor is not opened.
		if (PlanAttr.getInstance().loaded)
			return;
		TrainingDayFragment fragment;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		fragment = TrainingDayFragment.newInstance(trainingInfoId, day.dayId);
		ft.setCustomAnimations(R.anim.fade_in, 0);
		// Added to the back stack so Back returns to this plan view.
		ft.replace(R.id.plan_container, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	void openWorkout() {
		FragmentActivity activity;

		// The busy check comes first so a blocked attempt does not set openPending and the user
		// can retry after the sync.
		if (isSyncBusy() == true)
			return;
		if (openPending)
			return;

		openPending = true;
		activity = getActivity();
		if (activity instanceof MainActivity) {
			MainActivity main = (MainActivity) activity;
			PlanAttr.openWorkoutAsync(main, trainingPlan.getId());
		}
	}

	View getItemView(int dayNumber){
		int index = dayNumberToIndex(dayNumber);
		return index < 0 ? null : itemViews[index];
	}

	protected PlanAttr.ScrollState getScrollState() {
		return scrollState;
	}


	boolean isSyncBusy() {
		boolean writing;
		// Sensor states 3 and 5 block editing while the device syncs
		int state = sensorService != null ? sensorService.getSnrState() : 0;
		writing = state == 3 || state == 5;

		if (writing == true) {
			FragmentManager manager = getFragmentManager();
			MessageDialog dialog = (MessageDialog) manager.findFragmentByTag("DIALOG_WRITE_ERROR_IN_SYNC");
			// Looking up the tag first keeps repeated attempts from stacking several error
			// dialogs.
			if (dialog == null) {
				MessageDialog.newInstance(2, R.drawable.ic_dialog_warning
						, getString(R.string.error_sync_busy), getString(R.string.error), getString(android.R.string.ok), null)
						.show(manager, "DIALOG_WRITE_ERROR_IN_SYNC");
			}
			return true;
		}
		return false;
	}

	@Override
	public void onCustomDialogClosed()
	{
		dialogShowing = false;
	}


	/**
	 * Renumbers every non-folder day in table order so they run from the plan's first day without
	 * gaps, and saves the new dates of days that moved. orderId counts only days that have stored
	 * data, so rest days without data take no order slot.
	 */
	public void saveDayOrder() {
		PlanAttr.Day day;
		TrainingPlan.DayData child;
		DataManager helper = new DataManager(getContext());

		int dayNumber, todayNumber;
		long cd = 0;
		EventRecord dbEvent;

		// Despite the name, this is the day after today.
		todayNumber = CommonUtils.getTodayDayNumber() + 1;
		dayNumber = PlanAttr.planStart(trainingPlan);
		int size = dayTable.size();
		for (int n = 0; n < size; n++) {
			day = dayTable.getDay(n);
			child = day.planDay;
			if (day.type == PlanAttr.DayType.FOLDER)
				continue;
			if (day.dayId != dayNumber) {
				// A move into or out of that day sends event type 27 to the event logger.
				if (day.dayId == todayNumber
					||  dayNumber  == todayNumber)
				{
					dbEvent = new EventRecord();
					dbEvent.setType(27L);
					EventLoggerService.sendEventBroadcast(getActivity(), dbEvent);
				}
				day.dayId = dayNumber;
				if (child != null) {
					CommonUtils.fillDateFields(child, dayNumber);
					child.orderId = cd;
					helper.removeQuery(child);
				}
				day.clearTitle();
			}
			if (child != null)
				cd++;
			dayNumber++;
		}

		View [] views = itemViews;
		// Clearing the tags drops the link between rows and Day objects, so rows no longer report
		// a stale day until they are bound again.
		for (View v : views)
			v.setTag(null);
	}

	protected void setScrollState(PlanAttr.ScrollState state) {
		Day day;
		// While swapping, row backgrounds are left as they are; any other state resets all eleven
		// rows to either the today highlight or transparent.
		if (state != PlanAttr.ScrollState.LM_SWAPING) {
			boolean todayHighlight;
			View itemView, itemLayer;
			// Counts down through the eleven day numbers that map to rows 10 to 0.
			for (int c = firstDayNumber + 10; c >= firstDayNumber; c--) {
				itemView = getItemView(c);
				itemLayer = itemView.findViewById(R.id.layer);
				day = itemView.getTag() instanceof Day ? (Day) itemView.getTag() : null;
				todayHighlight = day == null ? false : day.isActiveToday();

                itemLayer.setBackgroundResource(todayHighlight ? R.color.today_highlight_dark_theme : android.R.color.transparent);
			}
		}
		scrollState = state;
	}

	protected void setContainerHeight(int height) {
		ViewGroup.LayoutParams param;
		param = chartContainer.getLayoutParams();
		param.height = height;
		chartContainer.setLayoutParams(param);
	}

    void setItemState(int dayNumber, PlanAttr.SelectState state)
	{
		View itemView, itemLayer;
		Day day;
		int res;

		itemView = getItemView(dayNumber);
		itemLayer = itemView.findViewById(R.id.layer);
		day = itemView.getTag() instanceof Day ? (Day) itemView.getTag() : null;
		switch (state) {
			case SELECT:
				res = R.color.selected_day_background;
				break;
			case UNSELECT:
				res = android.R.color.transparent;
				break;
			case TODAY:
                res = R.color.today_highlight_dark_theme;
				break;
			// Any other state leaves the row background unchanged.
			default:
				return;
		}
		itemLayer.setBackgroundResource(res);
	}

	void setProgressVisible(boolean enable) {
			// Content and progress bar share one visibility, so both are shown or hidden together.
			contentView.setVisibility(enable? View.VISIBLE: View.INVISIBLE);
			progressBar.setVisibility(enable? View.VISIBLE: View.INVISIBLE);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// newInstance sets the plan id only as a field, so after recreation it comes back from the
		// saved state under the same key.
		if (savedInstanceState != null)
			trainingInfoId = savedInstanceState.getLong("mTrainingInfoID");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item;
		int id;

		id = R.id.action_remove;
		// Hides the remove action that another screen may have added before this fragment's menu
		// is inflated.
		item = menu.findItem(id);
		if (item != null)
			item.setVisible(false);
		inflater.inflate(R.menu.menu_plan, menu);

		id = R.id.action_edit;
		item = menu.findItem(id);
		DeviceUtils.setMenuIcon(getActivity(), item, R.drawable.action_bar_edit);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);

		View rootView;

		rootView = inflater.inflate(R.layout.fragment_plan, container, false);
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
		scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					int scrollY;
					scrollY = scrollView.getScrollY();
					chartView.setScrollY(scrollY);
			}
		};
		scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		scrollView.setOnTouchListener(this);

		chartView = (PlanChartView) rootView.findViewById(R.id.chart);
		chartView.fragment = this;
		chartView.planItems = dayTable;

		chartContainer = rootView.findViewById(R.id.chart_layout);
		itemContainer = (FrameLayout) rootView.findViewById(R.id.items_layout);
		contentView = rootView.findViewById(R.id.content_view);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		itemViews = new View[11];
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		// Item heights depend on the measured container, so they are set after the first layout;
		// the listener removes itself so this runs only once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				int width;
				ViewGroup.LayoutParams param;

				// Get the root container width and calculate the chart height
				width = itemContainer.getWidth();
				// The container height minus one pixel is split into ten rows; 1001 pixels gives
				// rows of 100.
				PlanAttr.chartHeight = (itemContainer.getHeight() - 1) / 10; // The last 1 px is for boundary

				// Initialize the heights of the item views
				for (View itemView : itemViews) {
					param = itemView.getLayoutParams();
					param.width = width;
					param.height = PlanAttr.chartHeight;
					itemView.setLayoutParams(param);
				}
			}
		});
		// Create the item views
		for (int n = 0; n <= 10; n++) {
			View itemView;
			itemView = inflater.inflate(R.layout.plan_item, itemContainer, false);
			itemViews[n] = itemView;
			itemContainer.addView(itemView);
		}

		// Bound here and unbound in onDestroyView, so each view lifetime holds one binding.
		bindSensorService();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		unbindSensorService();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		switch (id) {
			case android.R.id.home:
				FragmentManager fm = ((MainActivity) getActivity()).getSupportFragmentManager();
				int entryCount = fm.getBackStackEntryCount();
				boolean workoutInProgress = false;
				// While a workout tracking screen is on the back stack, Up is not handled here,
				// which leaves it to other handlers instead of popping.
				if (entryCount > 0) {
					List<Fragment> fragments = fm.getFragments();
					if (fragments != null) {
						for (int i = 0; i < fragments.size(); i++) {
							Fragment fragment = fragments.get(i);
							if (fragment instanceof WorkoutTrackingFragment) {
								workoutInProgress = true;
								break;
							}
						}
					}
				}
				if (workoutInProgress) {
					return false;
				}
				fm.popBackStack();
				return true;

			case R.id.action_edit:
				fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				TrainingPlanDetailFragment fragment = TrainingPlanDetailFragment.newInstance(trainingInfoId);
				ft.setCustomAnimations(R.anim.fade_in, 0);
				ft.replace(R.id.plan_container, fragment);
				ft.addToBackStack(null);
				ft.commit();
				return true;

			default:
				;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (chartView != null)
			scrollOffset = chartView.getScrollOffset();
	}


	@Override
	public void onResume() {
		super.onResume();

		// Re-enables openWorkout and makes this the instance that refresh results are delivered
		// to.
		openPending = false;
		instanceRef = new WeakReference<TrainingPlanFragment>(this);
		if (chartView != null) {
			// Both views get the saved offset, because the scroll listener only copies later
			// scroll changes into the chart.
			scrollView.setScrollY(scrollOffset);
			chartView.setScrollY(scrollOffset);
		}
		startRefresh();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("mTrainingInfoID", trainingInfoId);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		boolean consume;
		int action = event.getAction();
		// Only down, move and up are passed to the chart; other actions are left to the
		// ScrollView.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			return false;
		}
		// When the chart consumes the event, the ScrollView does not scroll for it.
		consume = chartView.onTouchEvent(event);
		return consume;
	}
}
