/*
 * Shows a dashboard for one chosen day and the live status of a bound SensorService. The day's
 * step, calorie and sleep circles, a day-summary card, an events card and a UV circle are filled
 * from stored records, from live sensor counts, or from a cached snapshot kept in shared
 * preferences. A date change from the date shift fragment, the month calendar or a swipe lands in
 * onDateChanged or refreshDay, which reads DataManager and pushes values into the child fragments.
 * Sensor callbacks go through sendMessage to uiHandler, whose integer codes drive the status text,
 * battery, mode, step, calorie and UV views. onCreateView binds the service, registers a broadcast
 * receiver and starts a three-second rebind timer, and onDestroyView undoes all three; onResume
 * and onPause switch the resumed flag and save today's live counts.
 */
package com.pelvador.ilife.ui.dashboard;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import app.util.CommonUtils;
import app.util.ProgressTracker;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.callback.ServiceEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.jpod.LocationData;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.bluetooth.le.profile.sensor.Q60DeviceProfile;
import com.pelvador.bluetooth.le.profile.sensor.Q60Measure;
import com.pelvador.bluetooth.le.profile.sensor.Q6xHRMeasure;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.AbstractServiceListener;
import com.pelvador.ilib.service.ActivityTracker;
import com.pelvador.ilib.service.EventLoggerService;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.service.SyncListener;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.BleConnectDialog;
import com.pelvador.ilife.ui.CalendarIconIds;
import com.pelvador.ilife.ui.CalendarMonthFragment;
import com.pelvador.ilife.ui.ChoiceDialog;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.StatusReceiver2;
import com.pelvador.ilife.ui.UserEventService;
import com.pelvador.ilife.ui.SunscreenUtils;
import com.pelvador.ilife.ui.history.ActivityIconProvider;
import com.pelvador.ilife.ui.history.HistoryFragment;
import com.pelvador.ilife.ui.inspect.InspectAttr;
import com.pelvador.ilife.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment2 extends Fragment implements
	DateShiftFragment2.DateShiftListener,
	SwipeGestureDetector.SwipeListener,
	DashboardDialogFragment.DashboardCallback,
	ImageCardFragment.ActionListener,
	ChoiceDialog.ChoiceCallback,
	BleConnectDialog.DialogHost {
	static private final String TAG = DashboardFragment2.class.getSimpleName();
	/**
	 * The argument bundle stays empty, and nothing in this class reads arguments back, so every
	 * instance starts with the same defaults.
	 */
	static public DashboardFragment2 newInstance()
	{
		DashboardFragment2 fragment = new DashboardFragment2();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	private View					rootView = null;
	private TextView				timeText;
	private TextView				statusText;
	private ImageView				deviceImage;
	private ImageView				modeIcon;
	private ImageView				batteryIcon;
	private ImageView				heartIcon;
	private ViewGroup				pulseView;
	private TextView				heartRateText;
	private ViewGroup               transitionContainer;
    private Button measureButton;

	/**
	 * Mode constant from CalendarIconIds that picks the mode icon; it is restored from preferences
	 * in onCreateView, replaced by message 3, and written back in onDestroyView.
	 */
	private int						deviceMode = 0;
	/**
	 * Index 0 to 4 into batteryIconIds. Message 2 accepts only that range, so a converted battery
	 * level outside it leaves the icon unchanged.
	 */
	private int						batteryIndex = 4;
	/**
	 * Last UV reading, or -1 when there is none. The UV button shows a toast instead of opening
	 * the detail dialog while it is negative, and the connection states other than ready reset it
	 * to -1.
	 */
	private int						uvIndex = -1;
    /**
     * Set by refreshDay for the day on screen. It gates the live step and calorie messages in
     * onCharacteristicValue and survives recreation through the saved instance state.
     */
    private boolean                 isToday;
    /**
     * Day picked in the date shift fragment, in epoch milliseconds; 0 means no selection.
     * openDetail refuses page types 0 to 3 while it is 0 or lies in the future.
     */
    private long                    selectedMillis;
    /**
     * Live counts from the sensor and the second they were taken; -1 means no reading since the
     * view was created. onPause copies them into TodayInfoCache, and onDestroyView resets them to
     * -1.
     */
    private long                    todaySteps = -1, todayCalories = -1, todayTimeSecs = -1;
    /**
     * Mirrors which of the date shift and the month calendar is visible; it is also stored under
     * MA_LAST_CALENDAR_EXPAND so the next view starts the same way.
     */
    private boolean                 calendarExpanded;
    /**
     * True only between the end of onResume and onPause. It keeps event refreshes, child fragment
     * transactions and the profile toast from running while the fragment is not in front.
     */
    private boolean                 resumed;
    private LayoutTransition        layoutTransition;
    private DataReceiver            dataReceiver = null;
    private StatusReceiver2         calendarReceiver = null;
    /**
     * Pulse loop state owned by startPulse and stopPulse. The listener rebuilds pulseSet from the
     * two animators each time a beat ends.
     */
    private Animator.AnimatorListener pulseListener = null;
    private AnimatorSet pulseSet = null;
	private ObjectAnimator			pulseAnimator = null;
	private ObjectAnimator			pulseBackAnimator = null;
    private SensorService           sensorService = null;
    /**
     * Repeats ensureServiceBound every three seconds on the timer's own thread until cancelTimer
     * runs in onDestroyView.
     */
    private Timer                   timer;
    /**
     * Non-null while the delayed profile toast is pending, which blocks a second one from being
     * scheduled. The task clears it when it runs, and onDestroyView clears both fields.
     */
    private Handler                 delayHandler;
    private Runnable                hideMessageTask;

	//
	// CalendarMonthFragment.DateSelectionListener
	//

	private CalendarMonthFragment.DateSelectionListener calendarListener = new CalendarMonthFragment.DateSelectionListener() {
		// Receives picks from the month calendar, which onCreateView attaches on every view
		// creation. Paging the displayed month needs no action here.
		@Override
		public void onDisplayDateChanged(Date date) {
		}

		@Override
		public void onTitleClicked() {
            // Closing the calendar through its title brings the date shift back before the
            // selection is checked.
            setCalendarExpanded(false);

			// reset when no selection
            if (selectedMillis <= 0) {
                DateShiftFragment2 dateShiftFrag = (DateShiftFragment2) getChildFragmentManager()
                        .findFragmentById(R.id.date_shift);

                if (dateShiftFrag != null) {
                    dateShiftFrag.setShift(0);
                }
            }
		}

		@Override
		public void onDateSelected(Date date) {
			// dayOffset returns 1 for any date at or after the current instant, and zero or a
			// negative whole-day count for earlier ones.
			long offset = dayOffset(date);

            // A pick that is not in the past clears the selection and redraws through refreshDay
            // directly. The date shift fragment is not told in this branch.
            if (offset > 0) {
                selectedMillis = 0;
                refreshDay(0);
            }
            else {
                // Past picks go to the date shift fragment as a negative day offset and are not
                // redrawn here.
                DateShiftFragment2 dateShiftFrag = (DateShiftFragment2) getChildFragmentManager()
                        .findFragmentById(R.id.date_shift);

                if (dateShiftFrag != null) {
                    dateShiftFrag.setShift(offset);
                }
            }
		}
	};

    /**
     * Called from the timer thread. A null sensorService means either no connection has arrived
     * yet or onServiceDisconnected has cleared it, so bindService is tried again.
     */
    private void ensureServiceBound()
    {
        if (sensorService == null) {
            Logger.warn(TAG, "Service not exit, bind again...");
            bindSensor();
        }
    }

    private void cancelTimer()
    {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each call makes a new Timer. The first run is three seconds after the view is created, and
     * later runs follow every three seconds.
     */
    private void startTimer()
    {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run()
            {
                ensureServiceBound();
            }
        };
        timer.schedule(task, 3000, 3000);
    }

    //
    // utility methods
    //

    private long dayOffset(Date day)
    {
        // Counts only whole 86400-second blocks between now and the date. Example: at 10:00, a
        // date at 09:00 the day before is 90000 s back, giving -1, while 11:00 the day before is
        // 82800 s back, giving 0, the same offset as today.
        Date today = new Date(System.currentTimeMillis());
        Date date = day;
        long offset = 0;

        if (date.getTime() >= today.getTime())
            offset = 1;
        else {
            // Both times are truncated to seconds before subtracting, so sub-second parts cannot
            // change the day count.
            long diff = today.getTime() / 1000l - date.getTime() / 1000l;

            offset = -(diff / 86400l);
        }
        return offset;
    }

    /**
     * Expanding hides the date shift, the label row and the top chart and shows the month
     * calendar; collapsing does the reverse. It reads rootView and transitionContainer, so it can
     * only run after onCreateView has set them.
     */
    private void setCalendarExpanded(boolean expand)
    {
        calendarExpanded = expand;

        // A new LayoutTransition is installed before the visibility changes so the four views
        // animate over 500 ms.
        setupLayoutTransition();

        (rootView.findViewById(R.id.date_shift))
                .setVisibility(expand ? View.GONE : View.VISIBLE);
        (rootView.findViewById(R.id.date_clndr))
                .setVisibility(expand ? View.VISIBLE : View.GONE);
        (rootView.findViewById(R.id.labelLayout))
                .setVisibility(expand ? View.GONE : View.VISIBLE);
        (rootView.findViewById(R.id.top_chart))
                .setVisibility(expand ? View.GONE : View.VISIBLE);

        // commit writes synchronously, so the flag is already stored when onCreateView reads it on
        // the next view creation.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().putBoolean("MA_LAST_CALENDAR_EXPAND", calendarExpanded).commit();
    }

    /**
     * The null check makes repeated calls register only one receiver. Each matching broadcast goes
     * to DataReceiver, which refreshes the events card.
     */
    private void registerDataReceiver()
    {
        if (dataReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.pelvador.ilife.ui.FragmentDashboard.data");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Priority 100 only sets this receiver's place among receivers of an ordered
            // broadcast; it does not filter anything.
            filter.setPriority(100);
            dataReceiver = new DataReceiver();
            getActivity().registerReceiver(dataReceiver, filter);
        }
    }

    private void unregisterDataReceiver()
    {
        if (dataReceiver != null) {
            getActivity().unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
    }

    /**
     * Registered in onResume and removed in onPause, so status changes are only acted on while the
     * fragment is in front.
     */
    private void registerCalendarReceiver()
    {
        if (calendarReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction(StatusReceiver2.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            calendarReceiver = new StatusReceiver2(new StatusReceiver2.StatusListener() {
                @Override
                public void onStatusChanged(int status) {
                    // Only status 2 is acted on; it makes the activity rebuild its options menu.
                    // Every other status is ignored.
                    if (status == 2) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
            getActivity().registerReceiver(calendarReceiver, filter);
        }
    }

    private void unregisterCalendarReceiver()
    {
        if (calendarReceiver != null) {
            getActivity().unregisterReceiver(calendarReceiver);
            calendarReceiver = null;
        }
    }

    /**
     * Gates the heart-rate views, the heart-rate detail page and the HR reset calls made on RSSI
     * results.
     */
    private boolean isMeasureEnabled()
    {
        return DeviceUtils.hasCapabilityA(getActivity());
    }

    /**
     * Redraws the whole dashboard for the day that contains millis. It first zeroes the circles
     * and swaps the middle card, then works out local midnight for that day. Without a stored
     * daily record it shows live or cached counts; with one it shows the record's totals, which
     * live or cached counts can override.
     */
    private void refreshDay(long millis)
    {
        // Zeroing first keeps a day without data from showing the values of the day drawn before
        // it.
        refreshFragments();
        updateEventFragment(millis);

        Date aDate = new Date(millis);
        Date today = new Date(System.currentTimeMillis());

        // The year, month and day fields of java.util.Date use the default time zone, so "today"
        // follows the device clock's local date.
        isToday = (aDate.getYear() == today.getYear())
                && (aDate.getMonth() == today.getMonth()) && (aDate.getDate() == today.getDate());
        // Milliseconds are not cleared, but the divide by 1000 at the record lookup drops them, so
        // dateStart / 1000 is the local-midnight second.
        aDate.setHours(0);
        aDate.setMinutes(0);
        aDate.setSeconds(0);
        long dateStart = aDate.getTime();
        aDate.setHours(23);
        aDate.setMinutes(59);
        aDate.setSeconds(59);
        long dateEnd = aDate.getTime();
        // A new DataManager is built for each refresh.
        DataManager dm = new DataManager(getActivity());
        ArrayList<DailyRecord>	records = new ArrayList<DailyRecord>();
        DailyRecord	daily = dm.getDailyRecord(dateStart / 1000, 1);

        if (daily != null)
            records.add(daily);
        // No stored record: steps and calories come from live counts or the cache, and the sleep
        // circle keeps the empty state that refreshFragments set.
        if (records.size() <= 0) {
            TodayInfoCache todayInfo = TodayInfoCache.load(getActivity());
            long showSteps = 0, showCalori = 0;

            // Live counts are shown only when the day on screen is today and they were taken
            // today. Otherwise 0 is shown, and the cache is not consulted while live counts exist.
            if (todaySteps != -1 && todayCalories != -1) {
                if (isToday && DeviceUtils.isSameDay(todayTimeSecs,
                        System.currentTimeMillis() / 1000)) {
                    showSteps = todaySteps;
                    // diffCalories comes from the cache. TodayInfoCache.load sets it to 0 whenever
                    // the cache is not dated today.
                    showCalori = todayCalories + todayInfo.diffCalories;
                }
            } else if (todayInfo != null && todayInfo.timestampSec != -1) {
                // The cache is used only when its timestamp falls on the same local date as the
                // day on screen. A default cache has timestamp 0, which matches no current date.
                Date cacheDate = new Date(todayInfo.timestampSec * 1000);

                if (aDate.getYear() == cacheDate.getYear() && aDate.getMonth() == cacheDate.getMonth()
                        && aDate.getDate() == cacheDate.getDate()) {
                    showSteps = todayInfo.steps;
                    showCalori = todayInfo.calories + todayInfo.diffCalories;
                }
            }
            // tracking is false here, so redrawing a day never sends an event broadcast.
            updateSteps(showSteps, false);
            // Resting energy is the user's estimate treated as a per-second rate, multiplied by
            // the seconds since today's local midnight whatever day is on screen. Example: a rate
            // of 1.0 at 06:00 gives 21600, so 30000 shown calories leave 8400 as spent.
            long currTime = System.currentTimeMillis();
            Date currDay = new Date(currTime);
            currDay.setHours(0);
            currDay.setMinutes(0);
            currDay.setSeconds(0);
            dateStart = currDay.getTime();
            double estCalories = CommonUtils.getUserEnergyEstimate(getActivity());

            estCalories *= (double)((currTime - dateStart) / 1000);
            // updateTodayCard clamps the spent value to the range 0 to calories before drawing.
            updateTodayCard(showCalori, showCalori - (long)estCalories, false);
        } else {
            // A stored record exists: its totals are the base values, and live or cached counts
            // can still replace them below.
            daily = records.get(0);

            WatchSettings settings = ((iLifeApp)getActivity().getApplication()).getDeviceManager();
            int stepGoal = settings.getGoalSteps();
            int calorieGoal = settings.getGoalCalories();
            // The flag is whatever CommonUtils.isDifferentDay returns for now against the record's
            // date. When it is true, the compensated getters that read through DataManager are
            // used; otherwise the record's own totals are used.
            boolean isSyncToday = CommonUtils.isDifferentDay(today.getTime() / 1000, daily.getDate());
            long steps = 0;

            if (isSyncToday)
                steps = daily.getCompSteps(dm);
            else
                steps = daily.getSteps();
            // Negative totals from either getter are shown as 0.
            steps = (steps < 0)? 0 : steps;
            long calories = 0;

            if (isSyncToday)
                calories = daily.getCompCalories(dm);
            else
                calories = daily.getCalories(true);
            // The per-second calorie rate becomes a resting total: a full 86400-second day when
            // the flag is true, otherwise the seconds elapsed today. Example: 0.5 per second gives
            // 43200, or 21600 at 12:00.
            double caloRate = daily.getCalorieRate();

            // The cast truncates the full-day product to a whole number before it is stored back
            // in the double.
            if (isSyncToday)
                caloRate = (long)(caloRate * 86400.0);
            else {
                long currTime = System.currentTimeMillis();
                Date currDay = new Date(currTime);
                currDay.setHours(0);
                currDay.setMinutes(0);
                currDay.setSeconds(0);
                caloRate *= ((currTime - currDay.getTime()) / 1000);
            }
            // Clamped after reading the rate, and before the live or cache override, which may
            // bring back a different value.
            calories = (calories < 0)? 0 : calories;
            long	sleepTotal = daily.getTotalSleepTime();
            long	sleepDeep = daily.getDeepSleepTime();
            // The summary only feeds the sleep circle through updateChart.
            DailyRecord.Summary	summary = daily.toSummary();

            // load returns a fresh default cache when nothing is stored, so todayInfo is never
            // null and the debug log can dereference it.
            TodayInfoCache todayInfo = TodayInfoCache.load(getActivity());
            Logger.debug(TAG, "TodayInfoCache -> " + todayInfo.toString());
            long showSteps = steps, showCalori = calories;

            // In this branch, live counts replace the record whenever today is on screen, without
            // the same-day check on todayTimeSecs that the no-record branch makes.
            if ((todaySteps != -1 && todayCalories != -1)) {
                if (isToday) {
                    showSteps = todaySteps;
                    showCalori = todayCalories + todayInfo.diffCalories;
                }
            } else if (todayInfo.timestampSec != -1) {
                Date cacheDate = new Date(todayInfo.timestampSec * 1000);

                if (aDate.getYear() == cacheDate.getYear() && aDate.getMonth() == cacheDate.getMonth()
                        && aDate.getDate() == cacheDate.getDate()) {
                    showSteps = todayInfo.steps;
                    showCalori = todayInfo.calories + todayInfo.diffCalories;
                }
            }

            // Steps, calories and sleep are drawn only after the override, so the circles never
            // show the record values and then jump.
            updateSteps(showSteps, false);
            updateTodayCard(showCalori, showCalori - (long)caloRate, false);
            updateChart(summary);
        }
    }

    //
    // update cards
    //

    private void updateEventFragment(long millis)
    {
        // Does nothing unless resumed, so no child fragment transaction is committed while the
        // fragment is paused. There are three outcomes: NoRecordTodayFragment for today without
        // exercise, DaySummaryFragment for any day with exercise, and NoRecordFragment for a past
        // day without. A card that is already the right type is kept instead of being replaced.
        if (!resumed)
            return;
        Date aDate = new Date(millis);
        Date today = new Date(System.currentTimeMillis());
        boolean isToday = (aDate.getYear() == today.getYear())
                && (aDate.getMonth() == today.getMonth()) && (aDate.getDate() == today.getDate());
        FragmentManager fm = getChildFragmentManager();
        Fragment currFrag = fm.findFragmentById(R.id.middle_label);
        // Only the presence of a last exercise entry matters here; its contents are not read.
        ExerciseSummary rec = findLastEventOfDay(millis);
        DaySummaryFragment summaryFrag = null;

        // Today without exercise gets its own empty card, which the menu_item3 click handler
        // checks for to open the workout function instead.
        if (isToday && rec == null) {
            if (currFrag != null && (currFrag instanceof NoRecordTodayFragment))
                return;
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.middle_label, NoRecordTodayFragment.newInstance());
            ft.commit();
        } else if (rec != null) {
            // An existing summary card is told the new day through showDay instead of being
            // replaced.
            if (currFrag != null && (currFrag instanceof DaySummaryFragment)) {
                summaryFrag = (DaySummaryFragment)currFrag;
                summaryFrag.showDay(millis);
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                summaryFrag = DaySummaryFragment.newInstance(millis);
                ft.replace(R.id.middle_label, summaryFrag);
                ft.commit();
            }
        } else {
            if (currFrag != null && (currFrag instanceof NoRecordFragment))
                return;
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.middle_label, NoRecordFragment.newInstance());
            ft.commit();
        }
    }

    /**
     * Draws the steps circle against the device goal. Only message 5 passes tracking as true, so
     * each live step change is also broadcast as an EventRecord of type 2 stamped with the current
     * second.
     */
    private void updateSteps(long steps, boolean tracking)
    {
        int goalSteps = ((iLifeApp)getActivity().getApplication()).getDeviceManager().getGoalSteps();
        StepsCircleFragment circleFrag = null;

        circleFrag = (StepsCircleFragment)getChildFragmentManager().findFragmentById(R.id.daily_steps_circle);
        if (circleFrag != null)
            circleFrag.updateCircle(steps, goalSteps);

        // track steps event
        if (tracking) {
            // The record holds the current epoch second, the fixed type 2 and the step count.
            EventRecord	eventRec = new EventRecord((System.currentTimeMillis() / 1000), 2, steps);

            EventLoggerService.sendEventBroadcast(getActivity(), eventRec);
        }
    }

    /**
     * Draws the calorie circle from calories and spent calories, clamping spent to the range 0 to
     * calories. Example: 30000 with spent -500 draws 0 spent, and spent 40000 draws 30000. Live
     * updates also broadcast a type 1 event.
     */
    private void updateTodayCard(long calories, long spentCalories, boolean tracking)
    {
        WatchSettings settings = ((iLifeApp)getActivity().getApplication()).getDeviceManager();
        int calorieGoal = settings.getGoalCalories();

        // Negative spent values, which happen when the resting estimate exceeds the total, are
        // drawn as 0.
        spentCalories = (spentCalories > 0)? spentCalories : 0;

        spentCalories = (spentCalories < calories)? spentCalories : calories;
        CircleFragment	circleFrag = (CircleFragment)getChildFragmentManager().findFragmentById(R.id.daily_calories_circle);
        if (circleFrag != null) {
            // All three values are divided by 1000 using integer division before drawing. Example:
            // 30999 draws as 30, and a goal under 1000 draws as 0.
            circleFrag.setValues(calories / 1000, spentCalories / 1000, calorieGoal / 1000);
        }

        // track calories event
        if (tracking) {
            EventRecord	eventRec = new EventRecord((System.currentTimeMillis() / 1000), 1, calories);
            EventLoggerService.sendEventBroadcast(getActivity(),	eventRec);
        }
    }

    /**
     * A null summary, as passed by refreshFragments, is handed on unchanged to the sleep circle.
     */
    private void updateChart(DailyRecord.Summary summary)
    {
        FragmentManager				fm = getChildFragmentManager();
        SleepCircleFragment			sleepFrag = null;

        sleepFrag = (SleepCircleFragment)fm.findFragmentById(R.id.sleep_circle);
        if (sleepFrag != null)
            sleepFrag.setSleepData(summary);
    }

    /**
     * The UV circle sits in uv_col or uv_col_unlogin depending on which branch updateUvButtons
     * took. A UvCircleFragment in uv_col takes precedence, and if neither container holds one the
     * index is dropped.
     */
    private void updateUvIndex(int index)
    {
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentById(R.id.uv_col);
        UvCircleFragment f2;

        if (f != null && (f instanceof UvCircleFragment)) {
            f2 = (UvCircleFragment)f;
            f2.setUvIndex(index);
            return;
        }
        // With no UV circle in uv_col, the unlogin container is tried. That container holds a
        // PalsRankFragment2 when logged in, which the instanceof check skips.
        f = fm.findFragmentById(R.id.uv_col_unlogin);
        if (f != null && (f instanceof UvCircleFragment)) {
            f2 = (UvCircleFragment)f;
            f2.setUvIndex(index);
        }
    }

    /**
     * Resets the three circles before a day is redrawn. The steps and calorie goals are passed as
     * 1 instead of 0.
     */
    private void refreshFragments()
    {
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentById(R.id.daily_steps_circle);
        StepsCircleFragment stepsFrag;
        CircleFragment cf;
        SleepCircleFragment scf;

        if (f != null && (f instanceof StepsCircleFragment)) {
            stepsFrag = (StepsCircleFragment)f;
            stepsFrag.updateCircle(0, 1);
        }
        f = fm.findFragmentById(R.id.daily_calories_circle);
        if (f != null && (f instanceof CircleFragment)) {
            cf = (CircleFragment)f;
            cf.setValues(0, 0, 1);
        }
        f = fm.findFragmentById(R.id.sleep_circle);
        if (f != null && (f instanceof SleepCircleFragment)) {
            scf = (SleepCircleFragment)f;
            scf.setSleepData(null);
        }
    }

    /**
     * Rebuilds the events card from all stored entries and describes the first entry in the order
     * DataManager returns them. It then checks stored records up to now for user-info events, and
     * checks whether the last event id saved by UserEventService is still among the entries.
     */
    private void refreshEvents()
    {
        DataManager dm = new DataManager(getActivity());
        long now = System.currentTimeMillis() / 1000;

        ArrayList<EventRecord> records = dm.getAllEntries();
        int numEvents = 0;
        String eventDesc;

        // With no entries, the card gets the empty description and a count of -1 instead of 0.
        if (records != null && records.size() > 0) {
            EventRecord rec = records.get(0);

            eventDesc = describeEvent(rec);
            numEvents = records.size();
        } else {
            eventDesc = getString(R.string.app_event_no_desc);
            numEvents = -1;
        }

        ImageCardFragment frag;

        // A new card replaces the old one on every call, even when nothing has changed.
        frag = ImageCardFragment.newInstance(eventDesc, numEvents);
        // switch event frame contents
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        ft.replace(R.id.feature1_area, frag);
        ft.commit();
        // The query covers second 0 up to now, so every stored record up to the present is
        // scanned, not only today's.
        ArrayList<EventRecord> dayRecords = dm.queryItemRecords(0, now);
        // refresh the calendar date on user-info events
        for (int i = 0; i < dayRecords.size(); ++i) {
            EventRecord rec = dayRecords.get(i);

            // Types 201 and 202 are the two user-info types that describeEvent names; one match is
            // enough to re-sync the calendar.
            if (rec.getType() == 201
                || rec.getType() == 202) {
                refreshCalendarDate();
                break;
            }
        }
        // notify users when the latest event id is not in the list
        if (records != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            long latestEventId = prefs.getLong(UserEventService.LAST_EVENT_ID_KEY, -1);

            // -1 is the default when no id has been saved, and then no notification is shown.
            if (latestEventId != -1) {
                boolean pendingEvent = true;

                for (int i = 0; i < records.size(); ++i) {
                    EventRecord rec = records.get(i);
                    long dbId = rec.getDbKey();

                    if (dbId == latestEventId) {
                        pendingEvent = false;
                        break;
                    }
                }
                // This runs on every refreshEvents, so the notification is shown again each time
                // while the saved id stays missing.
                if (pendingEvent)
                    DeviceUtils.showNotification(getActivity(), getString(R.string.app_event_sync_notify));
            }
        }
    }

    /**
     * Moves the month calendar to the date shift fragment's selected time. It does nothing while
     * the date shift fragment is absent.
     */
    private void refreshCalendarDate()
    {
        FragmentManager fm;
        DateShiftFragment2 dateShiftFrag;
        fm = getChildFragmentManager();
        dateShiftFrag = (DateShiftFragment2) fm.findFragmentById(R.id.date_shift);

        if (dateShiftFrag != null) {
            long selected = dateShiftFrag.getSelectedTime();
            Date theDay = new Date(selected);
            CalendarMonthFragment calFrag = (CalendarMonthFragment)fm.findFragmentById(R.id.date_clndr);

            if (calFrag != null)
                calFrag.setDisplayDate(theDay, true);
        }
    }

    /**
     * Turns an event record into one line of card text according to its type. Unknown types and
     * failed lookups give an empty string. The text value is parsed as JSON only when it is
     * non-empty; a parse failure leaves extraJSON null.
     */
    private String describeEvent(EventRecord evt)
    {
        WatchSettings settings = ((iLifeApp)getActivity().getApplication()).getDeviceManager();
        String rawMsg = evt.getTextValue();

        // Types 105 and 206 read extraJSON. When it is null, getLong throws and the catch below
        // returns an empty string.
        JSONObject extraJSON = (rawMsg != null && rawMsg.length() > 0)? parseJson(rawMsg) : null;
        long value = evt.getLongValue();
        long eventType = evt.getType();

        if (eventType == 101)
            return getString(R.string.app_event_monitor_start);
        else if (eventType == 201)
            return getString(R.string.app_event_user_info_post);
        else if (eventType == 202)
            return getString(R.string.app_event_user_info_updated);
        else if (eventType == 102) {
            // An empty or missing profile name falls back to the default profile label.
            String deviceName = settings.getProfileName();

            if (deviceName == null || deviceName.length() <= 0)
                deviceName = getString(R.string.about_ilife_profile_default);
            return String.format(getString(R.string.app_event_profile_selected), deviceName);
        } else if (eventType == 106) {
            // The account user name is preferred; without one the profile name fills the same
            // format, with the default label as the last resort.
            FitnessPalsSettings accountSettings = FitnessPalsSettings.load(getActivity());
            String userName = accountSettings.userName;

            if (!TextUtils.isEmpty(userName))
                return String.format(getString(R.string.app_event_account_login),
                                     accountSettings.userName);
            String deviceName = settings.getProfileName();

            if (deviceName == null || deviceName.length() <= 0)
                deviceName = getString(R.string.about_ilife_profile_default);
            return String.format(getString(R.string.app_event_account_login), deviceName);
        }
        else if (eventType == 204)
            return DeviceUtils.replaceDeviceNames(getActivity(), getString(R.string.app_event_device_foreground_sync_done));
        else if (eventType == 103)
            return getString(R.string.app_event_sync_result);
        else if (eventType == 203)
            return DeviceUtils.getStringForDevice(getActivity(), R.string.app_event_sync_foreground);
        else if (eventType == 104)
            return getString(R.string.app_event_sync_acl_connected);
        else if (eventType == 205)
            return getString(R.string.app_event_install_info);
        else if (eventType == 105) {
            // The UV tip index comes from the JSON key "index"; a missing key or a null extraJSON
            // ends in the catch.
            try {
                long settingIdx = extraJSON.getLong("index");

                return UvAdvice.tipForIndex(getActivity(), settingIdx);
            } catch (Exception e) {
                return "";
            }
        }
        else if (eventType == 206) {
            try {
                long uvIndex = extraJSON.getLong("current");

                // Readings above 11 are shown as 11, and the level label is looked up for that
                // same clamped value. Example: 13 is shown as 11.
                if (uvIndex >= 11)
                    uvIndex = 11;
                return String.format(getString(R.string.app_event_uv_index),
                        uvIndex, getActivity().getString(SunscreenUtils.getUvLevelLabelRes((int)uvIndex)));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        else if (eventType == 301) {
            String fwRet = String.format(getString(R.string.app_event_fw_update), settings.getProfileName());
            fwRet = DeviceUtils.replaceDeviceNames(getActivity(), fwRet);

            return fwRet;
        }
        else if (eventType == 302) {
            // The message JSON is parsed from the record's text value, and the long value holds
            // the like count. When parsing gives null, control falls out of the chain to the final
            // empty string.
            FitnessPalsSettings.GcmMessage actMsg = FitnessPalsSettings.GcmMessage.parseFull(
                    getActivity(), evt.getTextValue());
            long likeCount = evt.getLongValue();

            if (actMsg != null) {
                // A count of 0 or 1 shows the sender and message as plain text, not the cheers
                // string.
                if (likeCount <= 1)
                    return String.format("%s : %s", actMsg.userName, actMsg.message);
                String successMsg = "";

                // The cheers format is tried with the count first and the name second. A format
                // whose placeholders run the other way throws, which the empty catch turns into an
                // empty string.
                try {
                    successMsg = String.format(getActivity().getString(R.string.app_event_receive_like_cheers), likeCount, actMsg.userName);
                } catch (Exception e) { }
                // An empty result triggers a second attempt with the name first. If that also
                // fails the empty string is returned.
                if (successMsg.isEmpty()) {
                    try {
                        successMsg = String.format(getActivity().getString(R.string.app_event_receive_like_cheers), actMsg.userName, likeCount);
                    } catch (Exception e) {
                    }
                }
                return successMsg;
            }
        }
        else if (eventType == 107) {
            String desc = String.format("%s: %s",
                    getString(R.string.event_newest_quest),
                    getString(R.string.event_receive_quest));

            return desc;
        }
        else if (eventType == 108) {
            String desc = String.format("%s: %s",
                    getString(R.string.event_newest_event),
                    getString(R.string.event_receive_event));

            return desc;
        }
        else if (eventType == 109)
            return getString(R.string.event_achieve_quest);
        return "";
    }

    /**
     * Returns null for any text JSONObject cannot parse, so callers must handle null.
     */
    private JSONObject parseJson(String raw)
    {
        JSONObject ret = null;

        try {
            ret = new JSONObject(raw);
        } catch (Exception e) {}
        return ret;
    }

    /**
     * Returns the last exercise entry, in the order DataManager returns them, whose time falls in
     * the local day containing millis, or null when there is none.
     */
    private ExerciseSummary findLastEventOfDay(long millis)
    {
        Date aDate = new Date(millis);
        WatchSettings settings = WatchSettings.getInstance(getActivity());
        boolean metric = settings.isMetric();
        DataManager dm = new DataManager(getActivity());
        ExerciseSummary lastEvent = null;
        // The day runs from local midnight to 23:59:59, and both ends are divided to seconds for
        // the query.
        aDate.setHours(0);
        aDate.setMinutes(0);
        aDate.setSeconds(0);
        long milliSec = aDate.getTime();
        long start = milliSec;
        aDate.setHours(23);
        aDate.setMinutes(59);
        aDate.setSeconds(59);
        milliSec = aDate.getTime();
        long end = milliSec;
        ArrayList<ExerciseSummary> eventList = dm.getEntries(start / 1000, end / 1000);

        // An empty list gives null, which updateEventFragment reads as no exercise that day.
        if (eventList.size() >= 1) {
            ExerciseSummary eventTmp = eventList.get(eventList.size() - 1);
            lastEvent = eventTmp;
        }
        return lastEvent;
    }

    //
    // state handler
    //

    private void startPulse(int bpm)
    {
        // Starts or retunes the beat animation on pulseView; it does nothing unless the fragment
        // is resumed. Each beat scales the view up in 50 ms and back over the rest of the beat,
        // and the listener chains beats until stopPulse cancels the set. showHeartRate calls it
        // only with a positive rate, so bpm is never 0 here.
        if (!isResumed())
            return;
        // Milliseconds per beat. Example: 75 bpm gives 1000 / 1.25 = 800 ms, so the scale-back
        // step lasts 750 ms.
        float interval = 1000.f / (bpm / 60.0f);

        // One listener drives the loop. Cancelling an Animator calls onAnimationCancel and then
        // onAnimationEnd, so after stopPulse the cancelled flag makes the end callback drop the
        // listener instead of starting another beat.
        if (pulseListener == null) {
            pulseListener = new Animator.AnimatorListener() {
                private boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Clearing the listener makes the next startPulse build a fresh one whose
                    // cancelled flag is false again.
                    if (cancelled)
                        pulseListener = null;
                    else {
                        // Each beat builds a new set from the current animator fields, so a
                        // duration set by a later startPulse call is used from the next beat on.
                        pulseSet = new AnimatorSet();
                        pulseSet.addListener(pulseListener);
                        pulseSet.play(pulseBackAnimator).after(pulseAnimator);
                        pulseSet.start();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    cancelled = true;
                }
            };
        }
        if (pulseAnimator == null) {
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(pulseView,
                    PropertyValuesHolder.ofFloat("scaleX", 1.15f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.15f));
            // The upward scale to 1.15 always lasts 50 ms; the beat length changes only the return
            // step.
            pulseAnimator.setDuration(50);
        }
        if (pulseBackAnimator == null) {
            pulseBackAnimator = ObjectAnimator.ofPropertyValuesHolder(pulseView,
                    PropertyValuesHolder.ofFloat("scaleX", 1.f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.f));
        }
        // Set on every call, not only when the animator is created, so each new heart-rate reading
        // updates the beat length.
        pulseBackAnimator.setDuration((long) interval - 50);
        // Only the first call after creation or after stopPulse starts the loop. Later calls only
        // retune the running one.
        if (pulseSet == null) {
            pulseSet = new AnimatorSet();
            pulseSet.addListener(pulseListener);
            pulseSet.play(pulseBackAnimator).after(pulseAnimator);
            pulseSet.start();
        }
    }

    /**
     * Cancels the running set, which also clears the listener through its cancel and end
     * callbacks. Nulling the animators makes the next startPulse rebuild them.
     */
    private void stopPulse()
    {
        if (pulseSet != null)
            pulseSet.cancel();
        // Cleared even when nothing was running, so the next startPulse always starts a new loop.
        pulseSet = null;
        pulseAnimator = null;
        pulseBackAnimator = null;
    }

	/**
	 * An empty message hides the text but keeps its layout space. message must not be null.
	 */
	private void setStatusText(String message)
	{
		if (statusText == null)
			return;
		// setStatusText("") is how callers clear the progress percentage shown by message 4.
		if (message.length() <= 0) {
			statusText.setVisibility(View.INVISIBLE);
		} else {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(message);
		}
	}

    /**
     * Opens the heart-rate page only for devices with the heart-rate capability that
     * isMeasureEnabled also checks.
     */
    private void onHeartRateClicked()
    {
        if (DeviceUtils.hasCapabilityA(getActivity()))
            openDetail(5, -1);
    }

	/**
	 * Puts a string resource into the status line and shows or hides the animated device image. It
	 * returns early while the view is gone or the fragment is detached.
	 */
	private void setTimeText(int msgResId, boolean enableFlag)
	{
		Context ctx = getActivity();
		// ctx is null once the fragment is detached, so late handler messages are dropped here.
		if (timeText == null || ctx == null)
			return;
		String message = ctx.getString(msgResId);

		timeText.setText(message);
		// Uses INVISIBLE rather than GONE, so the status line keeps its position.
		deviceImage.setVisibility((enableFlag)? View.VISIBLE : View.INVISIBLE);
	}

    /**
     * Every call installs a new LayoutTransition on the main layout with a 500 ms duration.
     */
    private void setupLayoutTransition()
    {
        layoutTransition = new LayoutTransition();
        transitionContainer.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
    }

    /**
     * Opens the events dialog only when stored records exist up to now; otherwise a toast says
     * there are none. The tag lookup stops a second dialog from stacking on an open one.
     */
    private void showEventDialog()
    {
        DataManager dataMgr = new DataManager(getActivity());
        ArrayList<EventRecord> eventList = dataMgr.queryItemRecords(0, System.currentTimeMillis() / 1000);

        if (eventList != null && eventList.size() > 0) {
            FragmentManager fm = getChildFragmentManager();
            DashboardDialogFragment f = (DashboardDialogFragment) fm.findFragmentByTag(
                    "DIALOG_EVENT_VIEW");
            if (f == null) {
                DashboardDialogFragment editDialog = DashboardDialogFragment.newInstance(
                        "");
                editDialog.show(fm, "DIALOG_EVENT_VIEW");
            }
        } else
            Toast.makeText(getActivity(), getString(R.string.app_event_no_desc), Toast.LENGTH_LONG).show();
    }

	/**
	 * Routes a detail request by type: 0 steps, 1 calories, 2 sleep and 5 heart rate open
	 * HistoryFragment pages, 3 opens the steps page with a final argument of 1, and 4 shows the UV
	 * dialog for the index in extra. It does nothing while the activity is gone, while the UV
	 * dialog is open, or while a HistoryFragment already fills the main frame.
	 */
	private void openDetail(int type, int extra)
	{
		HistoryFragment	historyFragment = null;
		MainActivity me = (MainActivity)getActivity();
		if (me == null)
			return;
        long sourceMillis = 0;

        // Types 0 to 3 need a past selected day. Example: with no selection, selectedMillis is 0
        // and the tap does nothing; types 4 and 5 skip this check.
        if ((type == 0 || type == 1 || type == 2 || type == 3) &&
                (selectedMillis == 0 || selectedMillis > System.currentTimeMillis())) {
            return;
        }
        // The history page opens at the date shift fragment's selected time, or at 0 when that
        // fragment is absent.
        FragmentManager fm = getChildFragmentManager();
        DateShiftFragment2 dateShiftFrag = (DateShiftFragment2) fm.findFragmentById(R.id.date_shift);

        if (dateShiftFrag != null)
            sourceMillis = dateShiftFrag.getSelectedTime();

        UvDetailDialogFragment successedTmp = null;

        // An open UV dialog blocks every type, not only type 4.
        successedTmp = (UvDetailDialogFragment) fm.findFragmentByTag(
                "DIALOG_UV_PROTECTION");
        if (successedTmp != null) {
            Logger.warn("DEBUG_TAG", "UV Protection existed!");
            return;
        }
        // The activity's main frame is checked, not this fragment's children, so a history page
        // pushed earlier blocks a second push.
        FragmentManager appActivitySuccessed = me.getSupportFragmentManager();
        Fragment fragment = appActivitySuccessed.findFragmentById(R.id.fragment_frame);
        if (fragment instanceof HistoryFragment) {
            Logger.warn("DEBUG_TAG", "WorkoutHistoryFragment existed!");
            return;
        }
		switch (type) {
		case 0:
		case 1:
		case 2:
        case 5:
        {
            InspectAttr.PageType shownType = InspectAttr.PageType.PAGE_STEP;

            switch (type) {
                case 0: {
                    shownType = InspectAttr.PageType.PAGE_STEP;
                    break;
                }

                case 1: {
                    shownType = InspectAttr.PageType.PAGE_COLORIE;
                    break;
                }

                case 2: {
                    shownType = InspectAttr.PageType.PAGE_SLEEP;
                    break;
                }

                case 5: {
                    shownType = InspectAttr.PageType.PAGE_HRATE;
                    break;
                }
            }
            historyFragment = HistoryFragment.newInstance(0, shownType, sourceMillis, 0);
            me.pushFragment(historyFragment);
        }
			return;

		// Same steps page as type 0, but with 1 instead of 0 as the final argument.
		case 3:
			{
				historyFragment = HistoryFragment.newInstance(0, InspectAttr.PageType.PAGE_STEP, sourceMillis, 1);
				me.pushFragment(historyFragment);
			}
			return;

		// extra is the current UV index; the UV button only gets here when that index is not
		// negative.
		case 4:
			UvDetailDialogFragment.newInstance(extra).show(fm, "DIALOG_UV_PROTECTION");
			break;
		}
	}

    /**
     * Shows the heart icon in every case. A null measure or a rate of 0 or less shows the grey
     * icon, clears the number and stops the pulse; a positive rate shows the number and starts or
     * retunes the pulse.
     */
    private void showHeartRate(Q6xHRMeasure data)
    {
        heartIcon.setVisibility(View.VISIBLE);
        if (data == null) {
            heartIcon.setImageResource(R.drawable.clnd_hrm_bk);
            heartRateText.setText("");
            stopPulse();
        } else {
            int heartRate = data.getHeartRate();

            if (heartRate > 0) {
                heartIcon.setImageResource(R.drawable.clnd_hrm);
                heartRateText.setText(String.format("%d", heartRate));
                startPulse(heartRate);
            } else {
                heartIcon.setImageResource(R.drawable.clnd_hrm_bk);
                heartRateText.setText("");
                stopPulse();
            }
            // The white text color is set only when a measure object arrives, including one with a
            // rate of 0.
            heartRateText.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * Flags 0 omit BIND_AUTO_CREATE, so binding does not start the service; onServiceConnected
     * only arrives once it is running by other means, which is why the timer keeps retrying.
     */
    private void bindSensor()
    {
        Intent intent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(intent, serviceConnection, 0);
    }

    /**
     * Called from onDestroyView only while sensorService is set.
     */
    private void unbindSensor()
    {
        getActivity().unbindService(serviceConnection);
    }

    /**
     * Arranges the UV and rank areas by device type and login. A legacy device without login puts
     * the UV circle in uv_col_unlogin, hides uv_frame and relabels menu_item5 as the UV button. A
     * legacy device with login puts it in uv_col, since the rank fragment holds uv_col_unlogin.
     * Non-legacy devices get no UV circle or UV button.
     */
    private void updateUvButtons()
    {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Button btn = null;
        final boolean isLegacyDevice	= DeviceUtils.isLegacyDevice(getActivity());
        boolean isPalsLogined = FitnessPalsSettings.load(getActivity()).isLoggedIn();

        // A UV circle is added only when the container is empty, so repeated onResume calls do not
        // replace it.
        if (isLegacyDevice && !isPalsLogined) {
            UvCircleFragment uvFrag;
            uvFrag = (UvCircleFragment)fm.findFragmentById(R.id.uv_col_unlogin);
            if (uvFrag == null)
                ft.replace(R.id.uv_col_unlogin, UvCircleFragment.newInstance(uvIndex));
            ft.commit();
            ((ViewGroup)rootView.findViewById(R.id.uv_frame))
                    .setVisibility(View.INVISIBLE);
            btn = (Button)rootView.findViewById(R.id.menu_item5);
            btn.setText(R.string.uv_index);
        } else if (!isLegacyDevice) {
            // Within this branch only the login state decides: without login the rank column is
            // removed, and with login the UV frame is hidden.
            if (!isLegacyDevice && !isPalsLogined)
                ((ViewGroup)rootView.findViewById(R.id.palsrank_col)).setVisibility(View.GONE);
            else
                ((ViewGroup)rootView.findViewById(R.id.uv_frame))
                        .setVisibility(View.INVISIBLE);
        } else {
            // Logged-in legacy device: the UV circle goes to uv_col and the dedicated uv_btn opens
            // its detail.
            UvCircleFragment uvFrag = null;

            uvFrag = (UvCircleFragment)fm.findFragmentById(R.id.uv_col);
            if (uvFrag == null)
                ft.replace(R.id.uv_col, UvCircleFragment.newInstance(uvIndex));
            ft.commit();
            btn = (Button)rootView.findViewById(R.id.uv_btn);
        }
        // btn is null for non-legacy devices, so no UV click handler is attached for them.
        if (btn != null) {
            btn.setOnTouchListener(touchListener);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative index means no reading yet, so a toast with device names filled
                    // in is shown instead of the dialog.
                    if (uvIndex < 0) {
                        String msg = DeviceUtils.replaceDeviceNames(
                                getActivity(),
                                getString(R.string.toast_no_uv_index));

                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    } else
                        openDetail(4, uvIndex);
                }
            });
        }
    }

	/**
	 * Five drawable ids loaded in onCreate from an array resource, indexed by batteryIndex. Ids
	 * missing from the array become 0.
	 */
	private int	batteryIconIds[] = new int[5];
	/**
	 * Created in onCreateView on the main thread, so every message is handled there; onDestroyView
	 * sets it to null.
	 */
	private Handler			uiHandler = null;

	/**
	 * Messages are dropped while uiHandler is null. The int value is widened and boxed as a Long,
	 * which each handler case unboxes. The handler also ignores everything until sensorService is
	 * set.
	 */
	private void sendMessage(int msgId, int value)
	{
		if (uiHandler != null) {
			Message	msg = new Message();
			msg.what = msgId;
			msg.obj = new Long((long)value);
			uiHandler.sendMessage(msg);
		}
	}

    /**
     * Registered as the service's HR listener and also fed by syncListener. Its results become
     * messages 1 and 4, and data arrivals redraw the selected day and the calendar.
     */
    private AbstractServiceListener sensorEventListener = new AbstractServiceListener() {
        @Override
        public void onDataReceived(int what, Object extra)
        {
            if (sensorService != null) {
                // Sensor state 2 becomes display state 2 and 0 becomes 0; every other state, busy
                // ones included, is shown as connected (1).
                int snrStauts = sensorService.getSnrState();
                if (snrStauts == 2)
                    sendMessage(1, 2);
                else if (snrStauts == 0)
                    sendMessage(1, 0);
                else
                    sendMessage(1, 1);
                // The measure button is enabled only in sensor state 2.
                measureButton.setEnabled((snrStauts == 2));
            }
            if (what == 0) {
                ActivityTracker.Event evt = (ActivityTracker.Event)extra;
            }
            FragmentManager fm = getChildFragmentManager();
            fm.beginTransaction();
            DateShiftFragment2 dateShiftFrag = (DateShiftFragment2) fm.findFragmentById(R.id.date_shift);

            // Redraws the date shift fragment's selected day and moves the calendar there, so
            // newly stored data appears at once.
            if (dateShiftFrag != null) {
                refreshDay(dateShiftFrag.getSelectedTime());
                long selected = dateShiftFrag.getSelectedTime();
                Date theDay = new Date(selected);
                CalendarMonthFragment calFrag = (CalendarMonthFragment) fm.findFragmentById(R.id.date_clndr);

                if (calFrag != null)
                    calFrag.setDisplayDate(theDay, true);
            }
            // The events card is rebuilt only while resumed, matching the guard in onUserEvent.
            if (resumed)
                refreshEvents();
        }

        // Code 1 shows the fetching state and code 100 the done state. Every result, whatever its
        // code, also sends the percentage.
        @Override
        public void onResult(int what, ProgressTracker progress)
        {
            // The percentage is truncated, not rounded. Example: 42.7 is sent as 42 and shown as
            // "42%".
            int progressInt = (int)progress.getPercent();

            if (what == 1) {
                sendMessage(1, 4);
            }
            else if (what == 100) {
                sendMessage(1, 5);
            }
            sendMessage(4, progressInt);
        }

        // Status 0 shows the fetching state; any other status shows the lost-connection state.
        @Override
        public void onCharacteristicChanged(BleGattConnection conn, Object data, int status)
        {
            boolean isValidHR = (status == 0);
            sendMessage(1, (isValidHR)? 4: 0);
        }

        // Only a status of 0 or below shows the ready state; positive statuses are ignored.
        @Override
        public void onCharacteristicWrite(BleGattConnection conn, int status)
        {
            if (status <= 0)
                sendMessage(1, 2);
        }

        // An rssi of exactly 0 shows the fetching state; any other value shows the lost-connection
        // state.
        @Override
        public void onRemoteRssiRead(BleGattConnection conn, int status, int rssi)
        {
            boolean connected = (rssi == 0);
            sendMessage(1, (connected)? 4 : 0);
        }
    };

    /** The record sync's updates: its progress as results, its end (records stored or failed) as data that refreshes the day. */
    private final SyncListener syncListener = new SyncListener() {
        // Dispatch depends on the runtime type of extra, and the event code is passed on
        // unchanged, so sync codes must match the values that onResult and onDataReceived test.
        @Override
        public void onSyncUpdate(int event, Object extra) {
            if (extra instanceof ProgressTracker)
                sensorEventListener.onResult(event, (ProgressTracker) extra);
            else
                sensorEventListener.onDataReceived(event, extra);
        }
    };

    /**
     * Only onRssiRead acts; the other callbacks are empty.
     */
    private ServiceEventAdapter sensorMeasureListener = new ServiceEventAdapter() {
        @Override
        public void onMtuChanged(BleGattConnection conn, int value, int extra) {
        }

        @Override
        public void onBondStateChanged(BleGattConnection conn, int status) {
        }

        @Override
        public void onTimestampUpdated(BleGattConnection conn, long time, int status) {
        }

        // Results 3 and 4 only clear the heart-rate display, 1 and 0 also show connected or lost,
        // and 2 shows ready and keeps the heart-rate display. Other results send nothing but still
        // update the button.
        @Override
        public void onRssiRead(BleGattConnection conn, int result) {
            switch (result) {
                case 3:
                case 4: {
                    if (isMeasureEnabled())
                        showHeartRate(null);
                    break;
                }

                case 1: {
                    sendMessage(1, 1);
                    if (isMeasureEnabled())
                        showHeartRate(null);
                    break;
                }

                case 0: {
                    sendMessage(1, 0);
                    if (isMeasureEnabled())
                        showHeartRate(null);
                    break;
                }

                case 2: {
                    sendMessage(1, 2);
                    break;
                }
            }

            // sensorService is dereferenced without a check; this listener is added only in
            // message 0, after the service is set, and removed in onDestroyView.
            measureButton.setEnabled((sensorService.getSnrState() == 2));
        }

        @Override
        public void onPairingResult(BleGattConnection conn, int setting, int value) {
        }

        @Override
        public void onTransferResult(BleGattConnection conn, int setting, int status) {
        }

        @Override
        public void onJpodDataReceived(BleGattConnection conn, LocationData location, int status) {
        }
    };

    /**
     * Maps the sensor state after a connection change to a display state: 3 and 6 to 9 show
     * receiving, 4 shows fetching, and 5 or unknown states send nothing.
     */
    private BleEventAdapter sensorStateListener = new BleEventAdapter() {
        @Override
        public void onConnectionStateChanged(BleGattConnection conn, BleDevice device, int state, int reason)
        {
            // The service's own state is read; the state and reason arguments of the callback are
            // not used.
            int snrState = sensorService.getSnrState();

            switch (snrState) {
                case 0:
                    sendMessage(1, 0);
                    break;
                case 1:
                    sendMessage(1, 1);
                    break;
                case 2:
                    sendMessage(1, 2);
                    break;
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                    sendMessage(1, 3);
                    break;
                case 4:
                    sendMessage(1, 4);
                    break;
                default:
                    break;
            }
            // As in the other listeners, only sensor state 2 enables the measure button.
            measureButton.setEnabled((snrState == 2));
        }

		// Battery status is accepted only from Q60DeviceProfile connections and converted to the 0
		// to 4 icon index.
		@Override
		public void onStatus(BleGattConnection gatt, int status)
		{
			if (gatt instanceof Q60DeviceProfile) {
				int batteryIndex = DeviceUtils.batteryLevelToIndex(status);

				sendMessage(2, batteryIndex);
			}
		}

        // Handles live measurements. Heart-rate values update the heart view; the main measure
        // then drives the profile toast, the mode icon, the battery icon, today's live counts and,
        // on legacy devices, the UV index. Values of any other type are ignored.
        @Override
        public void onCharacteristicValue(BleGattConnection conn, UUID characteristic, Object value)
        {
            if (!((value instanceof Q60Measure || (value instanceof Q6xHRMeasure)))) {
                return;
            }
            if (value instanceof Q6xHRMeasure) {
                Q6xHRMeasure hrData = (Q6xHRMeasure)value;

                showHeartRate(hrData);
            }
            Q60Measure data = (Q60Measure)value;
            if (resumed) {
                // When the device asks for a user profile, a toast is scheduled three seconds
                // later. Only one can be pending at a time, because delayHandler stays set until
                // the task runs.
                if (data.needsUserProfile()) {
                    if (delayHandler == null) {
                        if (hideMessageTask == null){
                        }

                        // The Runnable is created once and reused for later toasts until
                        // onDestroyView clears it.
                        if( hideMessageTask == null) {
                            hideMessageTask = new Runnable() {
                                @Override
                                public void run() {
                                    if (!resumed) return;
                                    String format = getString(R.string.dialog_select_message);
                                    String message = String.format(format, getString(R.string.logout_height_text), getString(R.string.logout_menu_weight), getString(R.string.logout_menu_age), getString(R.string.em_setting));
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                    // Clearing the handler after showing the toast lets a later
                                    // measurement schedule another one.
                                    delayHandler = null;
                                }
                            };
                        }

                        delayHandler = new Handler();
                        delayHandler.postDelayed(hideMessageTask, 3000);
                    }
                }
            }

            // The bits above the low 8 carry the mode. Example: a status of 0x0203 gives 0x02, and
            // a match with MODE_HEART_RATE asks the service for a PPG measurement.
            int state = data.getStatus();
            if ((state >> 8) == CalendarIconIds.MODE_HEART_RATE) {
                if (sensorService != null)
                    sensorService.requestPpgMeasure();
            }
            // The full status goes to message 3, which turns it into a mode with
            // CalendarIconIds.toMode.
            sendMessage(3, state);

            // The device's connectionState value goes through the same battery conversion as
            // onStatus.
            int batteryIndex = DeviceUtils.batteryLevelToIndex(conn.getDevice().connectionState);

            sendMessage(2, batteryIndex);

            // During sensor states 3 to 5 the live step, calorie and UV values are not updated.
            if (isSensorBusy())
                return;
            // Live counts are taken only while today is on screen, and a message is sent only when
            // a value changes, so repeated identical readings cost nothing.
            if (isToday) {
                long snrState = data.getSteps(true);
                long snrCalor = data.getCalories(true);
                if (todaySteps != snrState) {
                    sendMessage(5, (int) snrState);
                    todaySteps = snrState;
                    todayTimeSecs = System.currentTimeMillis() / 1000;
                }
                if (todayCalories != snrCalor) {
                    TodayInfoCache cache = TodayInfoCache.load(getActivity());
                    // The message carries the sensor value plus the cached difference, while
                    // todayCalories keeps the raw value; refreshDay adds the difference itself, so
                    // the two paths show the same total.
                    long goodValueCalories = (cache != null) ? snrCalor + cache.diffCalories : snrCalor;
                    sendMessage(6, (int) goodValueCalories);
                    todayCalories = snrCalor;
                    todayTimeSecs = System.currentTimeMillis() / 1000;
                }
            }
            // Only legacy devices report UV. Message 7 is sent only on change, and the field is
            // updated here, before the handler runs.
            if (DeviceUtils.isLegacyDevice(getContext())) {
                int uvIndex = (int) data.getUvIndex();
                if (uvIndex != DashboardFragment2.this.uvIndex) {
                    DashboardFragment2.this.uvIndex = uvIndex;
                    sendMessage(7, DashboardFragment2.this.uvIndex);
                }
            }
        }
	};

	/**
	 * The connection stores the service and sends message 0, which registers the listeners on the
	 * main thread. A disconnect only clears the field, and the timer's next run binds again.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			SensorService.LocalBinder binder = (SensorService.LocalBinder) service;

            // Set before message 0 is sent, because the handler drops every message while
            // sensorService is null.
            sensorService = binder.getService();
			sendMessage(0, 0);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			sensorService = null;
		}
	};

	/**
	 * States 3, 4 and 5 count as busy. An unbound service is never busy.
	 */
	private boolean isSensorBusy()
	{
		if (sensorService == null)
			return false;
		int snrState = sensorService.getSnrState();
		return (snrState == 3)
			|| (snrState == 4)
			|| (snrState == 5);
	}

	/**
	 * On a press, every other menu and UV button is reset through DisplayUtils. Returning false
	 * lets the click listener still fire.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			int ids[] = { R.id.menu_item1, R.id.menu_item2, R.id.menu_item4, R.id.menu_item3, R.id.uv_btn, R.id.menu_item5};

			// Masking the action keeps pointer-index bits from hiding ACTION_DOWN; every other
			// action is ignored.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				for (int i = 0; i < ids.length; ++i) {
					View view = rootView.findViewById(ids[i]);
					if (view != v && view != null)
						DisplayUtils.resetState(view);
				}
				break;
			}
			return false;
		}
	};

	//
	// Data objects
	//

    static public class TodayInfoCache {
        /**
         * Snapshot of today's live counts, stored as JSON under tocachekey in the default
         * preferences. steps and calories are raw sensor values, timestampSec is their epoch
         * second, and diffCalories is an offset that refreshDay and the live calorie message add
         * to calories. load resets the offset on any other day.
         */
        public long    timestampSec;
        public long    steps;
        public long    calories;
        public long    diffCalories;

        /**
         * A default cache is dated at second 0 rather than -1, so refreshDay's cache branch runs
         * but matches no current date.
         */
        public TodayInfoCache()
        {
            timestampSec = 0;
            steps = 0;
            calories = 0;
            diffCalories = 0;
        }

        /**
         * A missing or invalid dateTimeSec, steps or calories key marks the whole cache unreadable
         * with timestampSec -1. diff_calories is optional and stays 0 when absent.
         */
        public TodayInfoCache(String cache)
        {
            JSONObject  jobj;

            try {
                jobj = new JSONObject(cache);
                timestampSec = jobj.getInt("dateTimeSec");
                steps = jobj.getInt("steps");
                calories = jobj.getInt("calories");
            }
            catch (Exception e) {
                timestampSec = -1;
                return;
            }
            // The optional key is read only after the required ones parsed, so an unreadable cache
            // keeps a difference of 0.
            try {
                diffCalories = jobj.getInt("diff_calories");
            }
            catch (Exception e) {}
        }

        /**
         * Stores the JSON text with a synchronous commit. When toString fails it stores an empty
         * string, which load treats as no cache.
         */
        static public void save(Context ctx, TodayInfoCache data)
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

            sharedPref.edit().putString(tocachekey, data.toString()).commit();
        }

        /**
         * Never returns null: an empty stored value gives a default cache. A stored cache not
         * dated today keeps its counts but has its calorie difference set to 0.
         */
        static public TodayInfoCache load(Context ctx)
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            String dataStr = sharedPref.getString(tocachekey, "");
            TodayInfoCache cache;

            if (dataStr.length() > 0) {
                cache = new TodayInfoCache(dataStr);
                if (!DeviceUtils.isSameDay(cache.timestampSec, System.currentTimeMillis() / 1000))
                    cache.diffCalories = 0;
            }
            else
                cache = new TodayInfoCache();
            return cache;
        }

        /**
         * Writes the same keys the string constructor reads, and returns an empty string if any
         * put fails.
         */
        @Override
        public String toString()
        {
            String ret = "";
            JSONObject  jobj = new JSONObject();

            try {
                jobj.put("dateTimeSec", timestampSec);
                jobj.put("steps", steps);
                jobj.put("calories", calories);
                jobj.put("diff_calories", diffCalories);
                ret = jobj.toString();
            }
            catch (Exception e) {}
            return ret;
        }

        static private final String tocachekey = "MA_KEY_TODAY_INFO_CACHE";
    }

	/**
	 * Handles only the dashboard data action. The MA_USER_EVENT_DATA extra is parsed into an
	 * EventRecord, but onUserEvent uses it only as a signal to refresh.
	 */
	public class DataReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals("com.pelvador.ilife.ui.FragmentDashboard.data")) {
				String recJson = intent.getStringExtra("MA_USER_EVENT_DATA");
				EventRecord userEvent = new EventRecord();
				userEvent.fromJson(recJson);
				onUserEvent(userEvent);
			}
		}
	}

	/**
	 * Works only while resumed. It rebuilds the events card and reloads the events dialog if one
	 * is open.
	 */
	private void onUserEvent(EventRecord event)
	{
		if (resumed) {
			refreshEvents();
			FragmentManager fm = getChildFragmentManager();
			DashboardDialogFragment f = (DashboardDialogFragment)
				fm.findFragmentByTag("DIALOG_EVENT_VIEW");
			if (f != null)
				f.reloadItems();
		}
	}

	//
	// DashboardCallback
	//

	@Override
	public DeviceSettings getProfile()
	{
		// Builds the device settings the dashboard dialog asks for from the application's device
		// manager.
		WatchSettings settings = ((iLifeApp)getActivity().getApplication()).getDeviceManager();
		return settings.buildWatchInfo();
	}

	/**
	 * Closing the dialog may have changed what the card should show, so the events card is rebuilt
	 * while resumed.
	 */
	@Override
	public void onDismissed()
	{
		if (resumed)
			refreshEvents();
	}

    @Override
    public void onCancelled(int id) {
    }

	/**
	 * Choice dialog result. It acts only while the sensor is in state 2: choice 0 sets watch
	 * status 2, choice 1 sets 1 and any other sets 0, then pushes the new settings to the device.
	 * States 0 and 1 show a profile toast, and the rest a not-ready toast.
	 */
	@Override
    public void onSelected(int id, int value) {
        if (sensorService == null) {
            return;
        }
        int status = sensorService.getSnrState();
        if (status == 2) {
            WatchSettings settings = WatchSettings.getInstance(getContext());
            if (value == 0)
                settings.setWatchStatus(2);
            else if (value == 1)
                settings.setWatchStatus(1);
            else
                settings.setWatchStatus(0);
            DeviceSettings profile = settings.buildWatchInfo();
            // The device-on log entry is written only when the service accepts the update; a false
            // result is ignored silently.
            Boolean retCode = sensorService.updateDeviceSettings(profile);
            if (retCode) {
                if (ActivityTracker.debugMode)
                    ActivityTracker.logDeviceOnOff(getContext(), "FragmentDashboard(1)-onSelectDone", getString(R.string.start_measure), false);
                else
                    ActivityTracker.logDeviceOnOff(getContext(), getString(R.string.toast_measure_start), getString(R.string.start_measure), false);
            }
        } else if (status == 0 || status == 1) {
            // The sensor states 0 and 1 share a toast asking for the profile to be set up first.
            Toast.makeText(getContext(), getString(R.string.please_setup_profile_first), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.hr_device_not_ready), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Only a successful connection result is handled: the options menu is rebuilt and the
	 * activity's pending-sync flag is cleared.
	 */
	@Override
	public void onResultCode(int code) {
		if (code == BleConnectDialog.RESULT_SUCCESS) {
			getActivity().invalidateOptionsMenu();
			((MainActivity)getActivity()).setSyncPending(false);
		}
	}

	//
	// DateShiftFragment2.DateShiftListener
	//

	@Override
	public void onDateTextClicked()
	{
        // Opens the month calendar on the selected day, or on now when nothing is selected.
        setCalendarExpanded(true);
        CalendarMonthFragment calFrag = (CalendarMonthFragment)getChildFragmentManager().findFragmentById(R.id.date_clndr);
        if (calFrag != null) {
            calFrag.setCurrentDate(new Date(selectedMillis > 0 ? selectedMillis : System.currentTimeMillis()));
        }
    }

	@Override
	public void onDateChanged(long millis)
	{
        // The selection is stored before the redraw so that openDetail and the calendar see the
        // new day; the calendar then moves to it.
        selectedMillis = millis;
		refreshDay(millis);

		CalendarMonthFragment	monthFrag;
        monthFrag = (CalendarMonthFragment)getChildFragmentManager().findFragmentById(R.id.date_clndr);
		if (monthFrag != null) {
            monthFrag.setCurrentDate(new Date(millis));
		}
	}

    /**
     * Tapping the events card's action opens the events dialog, or a toast when there are no
     * events.
     */
    @Override
    public void onActionClick()
    {
        showEventDialog();
    }

	//
	// SwipeGestureDetector.SwipeListener
	//

	@Override
	public void onSwipeNext()
	{
        // Moving by day is left to the date shift fragment; nothing happens while it is absent.
        DateShiftFragment2 dateShiftFrag = (DateShiftFragment2) getChildFragmentManager()
                .findFragmentById(R.id.date_shift);

        if (dateShiftFrag != null) {
            dateShiftFrag.nextDay();
        }
	}

	@Override
	public void onSwipePrevious()
	{
        DateShiftFragment2 dateShiftFrag = (DateShiftFragment2) getChildFragmentManager()
                .findFragmentById(R.id.date_shift);

        if (dateShiftFrag != null) {
            dateShiftFrag.previousDay();
        }
	}

	//
	// lifecycle
	//

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restores the fields saved in onSaveInstanceState. The battery icon ids are loaded here
		// because onCreateView indexes them right away.
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
            isToday = savedInstanceState.getBoolean("m_isToday");
            todaySteps = savedInstanceState.getLong("m_todaySteps");
            todayCalories = savedInstanceState.getLong("m_todayCalories");
            todayTimeSecs = savedInstanceState.getLong("m_todayTimeSecs");
            selectedMillis = savedInstanceState.getLong("m_curDispMillisSec");
            uvIndex = savedInstanceState.getInt("m_uvIndex");
        }

		// The array resource must hold at least five entries, one for each battery index.
		TypedArray typedArray = getActivity().getResources().obtainTypedArray(R.array.clnd_hdr_batlevel_icon_ids);
		for (int i = 0; i < batteryIconIds.length; ++i)
			batteryIconIds[i] = typedArray.getResourceId(i, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Any stored value, or the default when nothing is stored, that is not one of the six mode
		// constants falls back to MODE_NORMAL.
		deviceMode = prefs.getInt("MA_LAST_DEVICE_MODE_IDX", 2131165727);
		if ((deviceMode != CalendarIconIds.MODE_NORMAL) && (deviceMode != CalendarIconIds.MODE_HEART_RATE) &&
				(deviceMode != CalendarIconIds.MODE_SLEEP) && (deviceMode != CalendarIconIds.MODE_WORKOUT) &&
				(deviceMode != CalendarIconIds.MODE_SWIM) && (deviceMode != CalendarIconIds.MODE_CYCLING))
			deviceMode = CalendarIconIds.MODE_NORMAL;
		// Index 4 is the default when nothing is stored.
		batteryIndex = prefs.getInt("MA_LAST_DEVICE_BATTERY_IDX", 4);

		// Created without a looper argument on the main thread, so every message runs on the main
		// thread. Cases 2 to 7 each unbox msg.obj as a Long before use.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
                // Every message is dropped until the service is connected, or once the fragment is
                // detached.
                if (sensorService == null || getActivity() == null) {
                    return;
                }
				int what = msg.what;
				switch (what) {
                    // Message 0 arrives once the service is connected. It registers all four
                    // listeners, then sets the status line from the sensor state. When the sensor
                    // is not busy it returns early; otherwise it shows the receiving text.
                    case 0: {
                        sensorService.addSnrListener(sensorMeasureListener);
                        sensorService.addBleListener(sensorStateListener);
                        sensorService.addHrListener(sensorEventListener);
                        sensorService.addSyncListener(syncListener);
                        // Any state other than 2 also resets the UV index, since a reading needs a
                        // streaming sensor.
                        if (!isSensorBusy()) {
                            int snrState = sensorService.getSnrState();
                            if (snrState == 2) {
                                setTimeText(R.string.ready_for_heart_rate, false);
                            } else {
                                if (snrState == 0)
                                    setTimeText(R.string.lost_connect_please_reconnect, false);
                                else
                                    setTimeText(R.string.on_connected_please_sync, true);
                                uvIndex = -1;
                                updateUvIndex(uvIndex);
                            }
                            measureButton.setEnabled((snrState == 2));
                            return;
                        }
                        // A busy sensor leaves the measure button as it was.
                        setTimeText(R.string.hr_device_is_receiving, true);
                        break;
                    }

                    // Message 1 carries a display state: 0 lost, 1 connected, 2 ready (streaming),
                    // 3 receiving, 4 fetching, 5 done, 100 debug counters. Only states 0 and 1 fall
                    // through to clear the status text and the UV index.
                    case 1: {
                        long SensorState = ((Long) msg.obj).longValue();
                        switch ((int) SensorState) {
                            case 0: {
                                setTimeText(R.string.lost_connect_please_reconnect, false);
                                break;
                            }

                            case 1: {
                                setTimeText(R.string.on_connected_please_sync, true);
                                break;
                            }

                            case 2: {
                                setTimeText(R.string.ready_for_heart_rate, false);
                                setStatusText("");
                                return;
                            }

                            case 3: {
                                uvIndex = -1;
                                updateUvIndex(uvIndex);
                                setTimeText(R.string.hr_device_is_receiving, true);
                                return;
                            }

                            case 4: {
                                uvIndex = -1;
                                updateUvIndex(uvIndex);
                                setTimeText(R.string.fetching_hr_record, true);
                                return;
                            }

                            case 5: {
                                uvIndex = -1;
                                updateUvIndex(uvIndex);
                                setTimeText(R.string.hr_device_recv_done, true);
                                return;
                            }

                            case 100: {
                                if (timeText == null)
                                    return;
                                CharSequence timeTextMessage = timeText.getText();
                                String messageString = timeTextMessage.toString();
                                String result = "";
                                // Text before the first '|' is kept, so repeated counter messages
                                // replace the appended counters instead of stacking; a '|' at
                                // position 0 is ignored and the whole text kept.
                                int splitPos = messageString.indexOf("|");
                                if (splitPos >= 1)
                                    result = messageString.substring(0, splitPos);
                                else
                                    result = messageString;
                                String securityCode = String.format("%s|T:%s|1ms:%d|3ms:%d\r\n1min->20 or 3min->40", result, new ActivityIconProvider(getActivity()).format(ActivityTracker.getLastRecordTime()), ActivityTracker.getOneMinuteCount(), ActivityTracker.getThreeMinuteCount());
                                timeText.setText(securityCode);
                                return;
                            }

                            default:
                                return;
                        }
                        setStatusText("");
                        uvIndex = -1;
                        updateUvIndex(uvIndex);
                        break;
                    }

                    // Only indices 0 to 4 are used, so batteryIconIds is never indexed out of
                    // range.
                    case 2: {
                        long SensorState = ((Long) msg.obj).longValue();
                        if (SensorState >= 0 && SensorState < 5) {
                            batteryIndex = (int) SensorState;
                            batteryIcon.setImageResource(batteryIconIds[batteryIndex]);
                        }
                        break;
                    }

                    // The progress value is shown as a whole percentage in the status line.
                    case 4: {
                        long SensorState = ((Long) msg.obj).longValue();
                        String statusText = String.format("%d%%", (int) SensorState);

                        setStatusText(statusText);
                        break;
                    }

                    // A mode with no icon (resource 0) leaves both deviceMode and the icon
                    // unchanged.
                    case 3: {
                        long SensorState = ((Long) msg.obj).longValue();
                        int deviceIconIndex = CalendarIconIds.toMode((int) SensorState);
                        int deviceIconRes = CalendarIconIds.getModeIcon(deviceIconIndex, getActivity());

                        if (deviceIconRes == 0)
                            break;
                        deviceMode = deviceIconIndex;
                        modeIcon.setImageResource(deviceIconRes);
                        break;
                    }

                    // The step count was narrowed to int in sendMessage; it is drawn and broadcast
                    // with tracking on.
                    case 5: {
                        int steps = (int) ((Long) msg.obj).longValue();

                        updateSteps(steps, true);
                        break;
                    }

                    case 6: {
                        int goodCalories = (int) ((Long) msg.obj).longValue();
                        long currTime = System.currentTimeMillis();
                        Date currDay = new Date(currTime);
                        currDay.setHours(0);
                        currDay.setMinutes(0);
                        currDay.setSeconds(0);
                        long dateStart = currDay.getTime();
                        double estCalories = CommonUtils.getUserEnergyEstimate(getActivity());

                        // Same resting estimate as refreshDay: the per-second rate times the
                        // seconds since local midnight, drawn and broadcast with tracking on.
                        estCalories *= (double) ((currTime - dateStart) / 1000);
                        updateTodayCard(goodCalories, goodCalories - (long) estCalories, true);
                        break;
                    }

                    // Draws the UV index stored by onCharacteristicValue.
                    case 7: {
                        int goodIndex = (int) ((Long) msg.obj).longValue();
                        updateUvIndex(goodIndex);
                        break;
                    }

                    default:
                        break;
				}
			}
		};

		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();

		FitnessPalsSettings userSettings = FitnessPalsSettings.load(getActivity());
		boolean isPalsLogined = userSettings.isLoggedIn();

		boolean isLegacyDevice	= DeviceUtils.isLegacyDevice(getActivity());

		timeText = (TextView)rootView.findViewById(R.id.time_text);
		statusText = (TextView)rootView.findViewById(R.id.status_text);

		rootView.findViewById(R.id.sync_toggle_btn);

		measureButton = (Button) rootView.findViewById(R.id.sync_switch_btn);
		// When the activity accepts the sync toggle, the receiving state is shown and the button
		// is disabled until a later state-2 callback enables it again.
		measureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (((MainActivity) getActivity()).handleSyncToggle()) {
					sendMessage(1, 3);
					view.setEnabled(false);
				}
			}
		});
		// On a first creation the service is not bound yet, so the button starts disabled.
		if (sensorService == null)
			measureButton.setEnabled(false);
		else
			measureButton.setEnabled((sensorService.getSnrState() == 2));

		// menu_item1 opens steps (0), menu_item2 calories (1), menu_item3 exercise (3) and
		// menu_item4 sleep (2). All share touchListener so only the pressed button keeps its
		// highlight.
		Button btn = (Button) rootView.findViewById(R.id.menu_item1);
		btn.setOnTouchListener(touchListener);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetail(0, -1);
			}
		});

		btn = (Button)rootView.findViewById(R.id.menu_item2);
		btn.setOnTouchListener(touchListener);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetail(1, -1);
			}
		});

		btn = (Button)rootView.findViewById(R.id.menu_item3);
		btn.setOnTouchListener(touchListener);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the middle card shows no exercise for today, the button opens the workout
				// function instead of an empty history.
				Fragment targetFrag = getChildFragmentManager().findFragmentById(R.id.middle_label);

				if (targetFrag != null && (targetFrag instanceof NoRecordTodayFragment)) {
					MainActivity ma = (MainActivity)getActivity();

					if (ma != null)
						ma.selectFunction(MainActivity.FUN_WORKOUT);
					return;
				}
				openDetail(3, -1);
			}
		});

		btn = (Button)rootView.findViewById(R.id.menu_item4);
		btn.setOnTouchListener(touchListener);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetail(2, -1);
			}
		});

		// Without login, menu_item5 gets its click handler from updateUvButtons, and only for
		// legacy devices.
		if (isPalsLogined) {
			btn = (Button)rootView.findViewById(R.id.menu_item5);
			btn.setOnTouchListener(touchListener);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity ma = (MainActivity)getActivity();
					if (ma != null)
						ma.selectFunction(MainActivity.FUN_PALS);
				}
			});
		}

		deviceImage = (ImageView)rootView.findViewById(R.id.device_image);
		modeIcon = (ImageView) rootView.findViewById(R.id.device_mode);
		batteryIcon = (ImageView)rootView.findViewById(R.id.battery_image);

		transitionContainer = (ViewGroup)rootView.findViewById(R.id.mainLayout);

		pulseView = (ViewGroup)rootView.findViewById(R.id.hr_pulse);
		heartIcon = (ImageView)rootView.findViewById(R.id.hr_icon);
		heartRateText = (TextView)rootView.findViewById(R.id.hr_text);
		// The heart-rate views exist only for devices with the capability; onResume checks again
		// in case the device changed.
		pulseView.setVisibility((isMeasureEnabled())? View.VISIBLE: View.GONE);
		heartRateText.setVisibility((isMeasureEnabled())? View.VISIBLE: View.GONE);
		heartRateText.setText("");
		pulseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                onHeartRateClicked();
			}
		});

		// The layout must give device_image an animation-list background, or this cast fails.
		AnimationDrawable animation = (AnimationDrawable)deviceImage.getBackground();
		animation.start();

		// Child fragments are created only when absent, so a recreated view keeps those restored
		// by the fragment manager. All additions go into one transaction committed below.
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		DateShiftFragment2 dateShiftFrag = (DateShiftFragment2) fm.findFragmentById(R.id.date_shift);
		if (dateShiftFrag == null) {
			dateShiftFrag = DateShiftFragment2.newInstance(0);
			ft.replace(R.id.date_shift, dateShiftFrag);
		}

		CalendarMonthFragment calFrag = (CalendarMonthFragment)fm.findFragmentById(R.id.date_clndr);
		if (calFrag == null) {
			// A new calendar starts on now; an existing one is moved to the selected day, or to
			// now when nothing is selected.
			calFrag = CalendarMonthFragment.newInstance(new Date(System.currentTimeMillis()));
			ft.replace(R.id.date_clndr, calFrag);
		} else {
            calFrag.setCurrentDate(new Date(selectedMillis > 0? selectedMillis : System.currentTimeMillis()));
		}
        // The listener is set again on each view creation because a restored calendar fragment
        // would otherwise have none.
        calFrag.setDateSelectionListener(calendarListener);

		StepsCircleFragment stepsCircleFrag;
		stepsCircleFrag = (StepsCircleFragment)fm.findFragmentById(R.id.daily_steps_circle);
		if (stepsCircleFrag == null) {
			stepsCircleFrag = StepsCircleFragment.newInstance();
			ft.replace(R.id.daily_steps_circle, stepsCircleFrag);
		}
		CircleFragment circleFrag = (CircleFragment)fm.findFragmentById(R.id.daily_calories_circle);
		if (circleFrag == null) {
			circleFrag = CircleFragment.newInstance();
			ft.replace(R.id.daily_calories_circle, circleFrag);
		}
		SleepCircleFragment sleepCircleFrag = (SleepCircleFragment)fm.findFragmentById(R.id.sleep_circle);
		if (sleepCircleFrag == null) {
			sleepCircleFrag = SleepCircleFragment.newInstance();
			ft.replace(R.id.sleep_circle, sleepCircleFrag);
		}

		// Login puts the rank fragment in uv_col_unlogin; without login, non-legacy devices lose
		// the bottom charts entirely.
		if (isPalsLogined) {
			PalsRankFragment2 rankFrag;
			rankFrag = (PalsRankFragment2)fm.findFragmentById(R.id.uv_col_unlogin);
			if (rankFrag == null) {
				rankFrag = PalsRankFragment2.newInstance();
				ft.replace(R.id.uv_col_unlogin, rankFrag);
			}
		} else {
			if (!isLegacyDevice)
                ((ViewGroup)rootView.findViewById(R.id.bottom_charts)).setVisibility(View.GONE);
		}

		ft.commit();

		// Placeholder status until message 0 sets the real one from the sensor state.
		setTimeText(R.string.on_connected_please_sync, true);
		// Dropped by the handler while the service is not bound, so the next lines set the mode
		// and battery icons directly.
		sendMessage(2, batteryIndex);
		modeIcon.setImageResource(CalendarIconIds.getModeIcon(deviceMode, getActivity()));
		batteryIcon.setImageResource(batteryIconIds[batteryIndex]);

        setCalendarExpanded(prefs.getBoolean("MA_LAST_CALENDAR_EXPAND", false));

		// isSensorBusy is false while unbound, so this only fires when a service connection
		// survived from an earlier view.
		if (isSensorBusy()) {
			sendMessage(1, 3);
		}
		// Resetting here overrides any UV index restored in onCreate until a new reading arrives.
		uvIndex = -1;
		// Binding, the receiver and the timer are started here and stopped in onDestroyView, so
		// each view has exactly one of each.
		bindSensor();
        registerDataReceiver();
        startTimer();
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

        // The timer is cancelled first so it cannot bind again while the rest is torn down.
        cancelTimer();
		unregisterDataReceiver();

		// Listeners are removed before unbinding so the service stops calling into a view that is
		// gone.
		if (sensorService != null) {
            sensorService.removeSnrListener(sensorMeasureListener);
			sensorService.removeBleListener(sensorStateListener);
            sensorService.removeHrListener(sensorEventListener);
            sensorService.removeSyncListener(syncListener);
			unbindSensor();
		}
        // A null handler makes any later sendMessage from listener callbacks a no-op.
        uiHandler = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Mode and battery are written back so the next onCreateView starts with the same icons.
		prefs.edit().putInt("MA_LAST_DEVICE_MODE_IDX", deviceMode).commit();
		prefs.edit().putInt("MA_LAST_DEVICE_BATTERY_IDX", batteryIndex).commit();
        // Live counts are cleared so a new view does not treat old readings as current.
        todaySteps = -1;
        todayCalories = -1;
        todayTimeSecs = -1;
        // A pending profile toast is removed before its handler is dropped, so it cannot fire
        // after the view is gone.
        if (delayHandler != null) {
            delayHandler.removeCallbacks(hideMessageTask);
            delayHandler = null;
            hideMessageTask = null;
        }
	}

	@Override
	public void onPause()
	{
		super.onPause();
        // Today's live counts are saved only if a reading exists and was taken today. The loaded
        // cache keeps its calorie difference.
        if (todaySteps != -1 && DeviceUtils.isSameDay(todayTimeSecs, System.currentTimeMillis() / 1000)) {
            TodayInfoCache cache = TodayInfoCache.load(getActivity());
            cache.steps = todaySteps;
            cache.calories = todayCalories;
            cache.timestampSec = System.currentTimeMillis() / 1000;

            TodayInfoCache.save(getActivity(), cache);
        }
        // Clearing the flag first makes the profile toast task and the event refreshes stop before
        // the receiver is removed.
        resumed = false;
        unregisterCalendarReceiver();

        stopPulse();
	}

	@Override
	public void onResume()
	{
		// Restores the action bar, the calendar receiver and the events card, then checks the
		// heart-rate views and the UV layout again.
		super.onResume();

		((MainActivity)getActivity()).updateActionBar(false, "");
        registerCalendarReceiver();
		refreshEvents();

        pulseView.setVisibility((isMeasureEnabled())? View.VISIBLE: View.GONE);
        heartRateText.setVisibility((isMeasureEnabled())? View.VISIBLE: View.GONE);
		updateUvButtons();
        // Set last, so updateEventFragment calls made during this method are skipped.
        resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys match those read in onCreate; the sensor-derived fields are saved so a
		// recreated view keeps today's live counts.
		super.onSaveInstanceState(outState);

        outState.putBoolean("m_isToday", isToday);
        outState.putLong("m_todaySteps", todaySteps);
        outState.putLong("m_todayCalories", todayCalories);
        outState.putLong("m_todayTimeSecs", todayTimeSecs);
        outState.putLong("m_curDispMillisSec", selectedMillis);
        outState.putInt("m_uvIndex", uvIndex);
	}
}
