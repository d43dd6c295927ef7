/*
 * Runs as a started Android service that turns watch data and a 15-second timer into user events
 * such as goal reminders, bedtime and sync reminders, weekly reports, tips and care-user reports.
 * Each timer tick runs a fixed chain of check methods; a broadcast receiver takes JSON event
 * records (current calories, steps, battery, UV, sync finished, reset requests) and runs the
 * matching checks right away. All checks share the static DataStore and LoggerServiceInfo; the
 * info object keeps a per-event "last sent" mark that keeps a reminder from repeating. Every event
 * goes through sendUserEvent, which saves the event, writes the info object back to the store and
 * broadcasts the event within the app package.
 */
package com.pelvador.ilib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import app.util.CommonUtils;
import app.util.DateTimeUtils;
import com.pelvador.ilib.ActivityGoal;
import com.pelvador.ilib.ActivityStore;
import com.pelvador.ilib.AlarmItem;
import com.pelvador.ilib.CareUserList;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.SilentAlarmSettings;
import com.pelvador.ilib.UserInfo;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.storage.LoggerServiceInfo;
import com.pelvador.ilib.storage.TrainingPlan;

public class EventLoggerService extends Service {
	
	private static final String TAG = EventLoggerService.class.getSimpleName();
	
	/**
	 * Interval in milliseconds between timer ticks; onStartCommand sets it back to 15 s.
	 */
	private long mTimerValue = 15 * 1000;
	private Handler mHandler = new Handler();
	private EventReceiver mEventReceiver = null;
	/**
	 * Static so the static event helpers and the receiver work on the same store and info object;
	 * both are created in onStartCommand and cleared in onDestroy, so no check may run before the
	 * service has been started.
	 */
	private static DataStore sDataStore = null;
	/**
	 * Holds the per-event marks (last sync time, last reminder times, shown tips) that the checks
	 * compare against and update before each event is saved.
	 */
	private static LoggerServiceInfo sLsInfo = null;
	/**
	 * Lock shared by sendUserEvent, persistSettings and checkBatteryLevel around reads and changes
	 * of the stored event list.
	 */
	private static Object mSyncObj = new Object();
	
	private Context mContext = null;
	
	/**
	 * Long.MAX_VALUE stands for "no value received yet"; the goal checks skip or zero it instead
	 * of treating it as a huge reading.
	 */
	public long mCurCalories;
	public long mCurSteps;
	public long mBatteryLevel;
	
	/**
	 * Periodic tick; it reposts itself after each run, so the chain keeps running until onDestroy
	 * removes the callback.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			long time = System.currentTimeMillis() / 1000;
			Date date = new Date(time * 1000);
			// The checks run only while ActivityTracker.isReady() returns false, and only when
			// WatchSettings can be loaded; the tick is rescheduled either way. The order matters
			// where a check reads a mark written by an earlier one in the same pass.
			if (ActivityTracker.isReady() == false) {
				WatchSettings settings = WatchSettings.getInstance(mContext);
				if (settings != null) {
					checkCalorieGoal(settings, time);
					checkStepGoal(settings, time);
					sendWeeklySummary(time);
					checkSyncDue(settings, time);
					checkSleepAlarm(settings, time);
					checkSleepReminder(settings, time);
					showTipIfDue(time);
					checkTrainingSchedule(settings, time);
					requestDataCheck(time);
					checkReminderTime(settings, time);
					logDailyEvents(time);
					logHourlyEvents(time);
				}
			}
			// loop
			mHandler.postDelayed(this, mTimerValue);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		
		registerEventReceiver();
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The receiver is unregistered and the pending tick removed before the static store and
		// info are cleared, so no callback runs against null statics afterwards.
		unregisterEventReceiver();
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
		sDataStore = null;
		sLsInfo = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Loads the store and the saved marks, resets the live readings to their "unknown" values
		// and schedules the first tick 15 s later.
		mContext = this.getApplicationContext();
		sDataStore = new DataStore(mContext);
		sLsInfo = ActivityTracker.getSummary(sDataStore);
		// Start with no known calorie or step count, so a goal is not reported reached until the
		// watch sends a value.
		mCurCalories = Long.MAX_VALUE;
		mCurSteps = Long.MAX_VALUE;
		mBatteryLevel = 100;
		mTimerValue = 15 * 1000;
		mHandler.postDelayed(mRunnable, 15 * 1000);
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Registers the receiver only once; a second call is a no-op while mEventReceiver is set.
	 */
	private void registerEventReceiver() {
		if (mEventReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pelvador.ilife.service.EventLoggerService.data1");
			filter.addCategory("android.intent.category.DEFAULT");
			filter.setPriority(100);
			mEventReceiver = new EventReceiver();
			// From API 33 a runtime receiver must state whether other apps may send to it;
			// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, which matches
			// sendEventBroadcast setting its own package.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mEventReceiver, filter);
			}
		}
	}
	
	private void unregisterEventReceiver() {
		// Clearing the field after unregistering lets registerEventReceiver register a new
		// receiver later and keeps a second unregister from being attempted.
		EventReceiver receiver = mEventReceiver;
		if (receiver != null) {
			unregisterReceiver(receiver);
			mEventReceiver = null;
		}
	}
	
	// user events sent by this service
	// 101: calorie and step goal reminder (settings)
	// 102: weekly report
	// 103: watch not synced for one day
	// 104: time to go to bed (settings)
	// 105: tip
	// 106: weekly report for fitness pals
	// 108: weight record reminder (settings)
	// 109: training plan reminder
	// 110-112: sleep report for care users
	// 113-114: activity report for care users
	// 201: calories daily target achieved (settings)
	// 202: steps daily target achieved (settings)
	// 203: battery level is too low
	// 204: sleep data is missing
	// 205: daily sleep data changed
	// 206: UV level is high (settings)
	// 301: sync reminder after waking up

	/***
	 * received event types:
	 * 1: current calories
	 * 2: current steps
	 * 3: battery level
	 * 4: UV index
	 * 11: data sync finished
	 * 20-24, 26, 27: clear the mark of a reminder
	 * 25: reset all marks
	 * 99: clear the marks of care user reports
	 */
	public class EventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Accepts only the action used by sendEventBroadcast; the payload is an EventRecord
			// JSON string under the MA_EVENT_LOGGER_DATA extra.
			if (intent == null || !intent.getAction().equals("com.pelvador.ilife.service.EventLoggerService.data1")) {
				return;
			}
			String msg = intent.getStringExtra("MA_EVENT_LOGGER_DATA");
			if (msg == null) {
				return;
			}
			EventRecord event = new EventRecord();
			// Input that fromJson rejects is dropped silently; a type not listed in the switch is
			// ignored as well.
			if (event.fromJson(msg)) {
				long time = event.getTime();
				Date date = new Date(time * 1000);
				
				long value = event.getLongValue();
				int type = (int) event.getType();
				switch (type) {
					case 1: // calories
						// The goal check runs only when the reading changed, so repeated identical
						// broadcasts do no work.
						if (mCurCalories != value) {
							mCurCalories = value;
							checkCalorieGoalReached(time);
						}
						break;
					case 2: // steps
						if (mCurSteps != value) {
							mCurSteps = value;
							checkStepGoalReached(time);
						}
						break;
					case 3: // battery
						checkBatteryLevel(time, value);
						break;
					case 4: // UV index
						checkUvAlert(time, value);
						break;
					// Saving the sync time first matters: checkDailySummary, the weekly reports,
					// the sync-due check and the care-user reports all read getLastSyncTime.
					case 11: // data sync finished
						sLsInfo.setLastSyncTime(time);
						sDataStore.updateSetting(sLsInfo);
						checkDailySummary(time);
						break;
					// Clears the care-user report marks so logHourlyEvents and logDailyEvents may
					// report again; resetEventFlag itself does not write to the store.
					case 99:
						for (int i=110;i<=114;i++) {
							resetEventFlag(i);
						}
						break;
					case 20:
						sLsInfo.setArchiveSportsCaloriesTime(0);
						sDataStore.updateSetting(sLsInfo);
						break;
					case 21:
						sLsInfo.setArchiveSportsStepsTime(0);
						sDataStore.updateSetting(sLsInfo);
						break;
					case 22:
						sLsInfo.setRemindSportTimeA(0);
						sLsInfo.setRemindSportTimeB(0);
						sDataStore.updateSetting(sLsInfo);
						break;
					case 23:
						sLsInfo.setRemindGoToBedTimeAuto(0);
						sDataStore.updateSetting(sLsInfo);
						break;
					case 24:
						sLsInfo.setArchiveUvAlertTime(0);
						sDataStore.updateSetting(sLsInfo);
						break;
					// Full reset: every mark is cleared and the live readings go back to their
					// "unknown" values, so all reminders can fire again.
					case 25:
						sLsInfo.reset();
						sDataStore.updateSetting(sLsInfo);
						mCurCalories = Long.MAX_VALUE;
						mCurSteps = Long.MAX_VALUE;
						mBatteryLevel = 100;
						break;
					case 26:
						sLsInfo.setRemindWeightRecordTime(0);
						sDataStore.updateSetting(sLsInfo);
						break;
					case 27:
						sLsInfo.setRemindTrainingTime(0);
						sDataStore.updateSetting(sLsInfo);
						break;
				}
			}
		}
	}
	
	/**
	 * Sends the daily goal reminder (event 101) when the tick falls in the minute after the
	 * configured reminder time and the calorie or step goal is still open.
	 */
	private void checkCalorieGoal(WatchSettings settings, long time) {
		if (!settings.isGoalReminderA()) {
			return;
		}
		
		long targetTime = -1;
		Date date = new Date(time*1000);
		// Seconds since local midnight; subtracting it from time gives today's midnight as epoch
		// seconds, the base for every clock time in this class.
		long offset = date.getHours()*3600 + date.getMinutes()*60 + date.getSeconds();
		long timeofday = time - offset;
		
		int[] cAlarmTime = settings.getGoalReminderA();
		int hour = cAlarmTime[0];
		int minute = cAlarmTime[1];
		
		// within one minute after the reminder time
		targetTime = timeofday + hour*3600 + minute*60;
		// The window is [target, target+60] seconds; with 15 s ticks up to five ticks can land
		// inside it, so the once-per-day mark below is what keeps it to one reminder.
		if (targetTime > time || time > targetTime+60) {
			return;
		}

		if (targetTime == 0) {
			return;
		}
		
		// avoid this on current day
		if (!CommonUtils.isDifferentDay(time, sLsInfo.getRemindSportTimeA())) {
			return;
		}
				
		// target and current value
		long cal_goal = settings.getGoalCalories();
		// Reached only when getRemindSportTimeA is on a different day than now, so the reminder is
		// sent at most once per day.
		long steps_goal = settings.getGoalSteps();
		long cal_value = mCurCalories;
		long steps_value = mCurSteps;

		// both goals are already achieved
		if (cal_value >= cal_goal && steps_value >= steps_goal && cal_value != Long.MAX_VALUE && steps_value != Long.MAX_VALUE) {
			return;
		}
		// A missing reading counts as 0 in the payload; the test above makes sure an unknown value
		// never counts as "goal reached".
		if (cal_value == Long.MAX_VALUE) {
			cal_value = 0;
		}
		if (steps_value == Long.MAX_VALUE) {
			steps_value = 0;
		}
		
		// The mark is set before sending so sendUserEvent saves it together with the event.
		sLsInfo.setRemindSportTimeA(time);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("cur_calorie");
		values.add(cal_value);
		keys.add("goal_calorie");
		values.add(cal_goal);
		keys.add("cur_steps");
		values.add(steps_value);
		keys.add("goal_steps");
		values.add(steps_goal);
		keys.add("check_time");
		values.add(targetTime);
		// reset is true, so older stored events of type 101 are passed to isSet before the new one
		// is queued.
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 101, true, keys, values);
	}
	
	/**
	 * Same check as checkCalorieGoal but driven by reminder B and its own mark; it sends the same
	 * event type 101 with the same payload fields.
	 */
	private void checkStepGoal(WatchSettings settings, long time) {
		if (!settings.isGoalReminderB()) {
			return;
		}
		
		long targetTime = -1;
		Date date = new Date(time*1000);
		long offset = date.getHours()*3600 + date.getMinutes()*60 + date.getSeconds();
		long timeofday = time - offset;
		
		int[] cAlarmTime = settings.getGoalReminderB();
		int hour = cAlarmTime[0];
		int minute = cAlarmTime[1];
		
		// within one minute after the reminder time
		targetTime = timeofday + hour*3600 + minute*60;
		if (targetTime > time || time > targetTime+60) {
			return;
		}

		if (targetTime == 0) {
			return;
		}
		
		// avoid this on current day
		if (!CommonUtils.isDifferentDay(time, sLsInfo.getRemindSportTimeB())) {
			return;
		}
				
		// target and current value
		long cal_goal = settings.getGoalCalories();
		long steps_goal = settings.getGoalSteps();
		long cal_value = mCurCalories;
		long steps_value = mCurSteps;

		// both goals are already achieved
		if (cal_value >= cal_goal && steps_value >= steps_goal && cal_value != Long.MAX_VALUE && steps_value != Long.MAX_VALUE) {
			return;
		}
		if (cal_value == Long.MAX_VALUE) {
			cal_value = 0;
		}
		if (steps_value == Long.MAX_VALUE) {
			steps_value = 0;
		}
		
		sLsInfo.setRemindSportTimeB(time);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("cur_calorie");
		values.add(cal_value);
		keys.add("goal_calorie");
		values.add(cal_goal);
		keys.add("cur_steps");
		values.add(steps_value);
		keys.add("goal_steps");
		values.add(steps_goal);
		keys.add("check_time");
		values.add(targetTime);
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 101, true, keys, values);
	}
	
	/**
	 * Sends the bedtime reminder (event 104) during the 15 minutes before the configured automatic
	 * sleep start.
	 */
	private void checkSleepAlarm(WatchSettings settings, long time) {
		Date now = new Date(time*1000);
		
		if (!settings.isAutoSleepEnabled()) {
			return;
		}

		long beforeVal = 0;
		long sleepVal = 0;
		long wakeupVal = 0;
		long isAutoVal = 1;
		long alarmId = -1;
		long targetTime = -1;
		boolean tomorrowNoon = false;
		
		// Today's midnight, used to turn the hour and minute settings into epoch seconds.
		long offset = now.getHours()*3600 + now.getMinutes()*60 + now.getSeconds();
		long timeofday = time - offset;
		
		int[] cSleepTime = settings.getAutoSleepStart();
		int hour = cSleepTime[0];
		int minute = cSleepTime[1];
		// today sleep?
		targetTime = timeofday + hour*3600 + minute*60;
		// Example: start 22:30, now 22:20 gives 600 seconds; at 22:50 today's target has passed
		// and the result is -1.
		beforeVal = secondsBefore(time, targetTime);
		// Covers a start shortly after midnight: with start 00:10 and now 23:58, today's 00:10 is
		// long past, but tomorrow's is 720 s away, so that one is used.
		if (beforeVal < 0) {
			// tomorrow sleep?
			targetTime = timeofday + 86400 + hour*3600 + minute*60;
			beforeVal = secondsBefore(time, targetTime);
			tomorrowNoon = true;
		}
		
		// not within 15 min before going to bed
		if (beforeVal < 0) {
			return;
		}

		// already reminded for this time
		if (targetTime == sLsInfo.getRemindGoToBedTimeAuto()) {
			// The mark holds the exact sleep time reminded for, not a day, so each ticking minute
			// inside the 15-minute window sees the same target and sends nothing.
			return;
		}
		
		// prepare value		
		sleepVal = targetTime;
		int[] cWakeupTime = settings.getAutoSleepEnd();
		hour = cWakeupTime[0];
		minute = cWakeupTime[1];
		wakeupVal = timeofday + hour*3600 + minute*60;
		// When the sleep start was taken from tomorrow, the wake-up time must be moved to tomorrow
		// too.
		if (tomorrowNoon) {
			wakeupVal += 86400;
		}
				
		sLsInfo.setRemindGoToBedTimeAuto(targetTime);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("before_sleep_sec");
		values.add(beforeVal);
		keys.add("sleep_time");
		values.add(sleepVal);
		keys.add("wakeup_time");
		values.add(wakeupVal);
		keys.add("is_auto");
		values.add(isAutoVal);
		keys.add("alarm_id");
		values.add(alarmId);
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 104, true, keys, values);
	}
	
	// seconds left until the target time when it is at most 15 min away, else -1
	private long secondsBefore(long time, long target) {
		// Returns the seconds left only when target-900 <= time <= target; e.g. time 1000 and
		// target 1600 give 600, target 2000 gives -1.
		return (target - 900 <= time && time <= target) ? target - time : -1;
	}
	
	// the target time when the time is within one minute after it, else 0
	private long withinMinuteWindow(long time, long target) {
		// Returns target when target <= time <= target+60, else 0; callers treat 0 as "not now".
		return (target > time || time > target + 60) ? 0 : target;
	}
	
	// reminds to sync 30 min after the morning wake-up or alarm time
	private void checkSleepReminder(WatchSettings settings, long time) {
		// Picks the earliest morning wake time between 04:00 and 11:00 and, if the watch has not
		// synced within 30 minutes after it, sends event 301 in the minute after that point, once
		// per day.
		long targetTime = -1;
		Date now = new Date(time*1000);
		long offset = now.getHours()*3600 + now.getMinutes()*60 + now.getSeconds();
		long timeofday = time - offset;
		long[] popupTime = new long[5];

		// Only wake times in this morning range count; times outside it are ignored.
		long beforeTime = timeofday + 4*3600 + 0*60; // a.m. 4:00
		long afterTime = timeofday + 11*3600 + 0*60; // a.m. 11:00

		for (int i=0;i<5;i++) {
			popupTime[i] = 0;
		}
		
		LoggerServiceInfo ls = sLsInfo;
				
		// The automatic sleep end is taken first; the four alarms are looked at only when it is
		// off or outside the range.
		if (settings.isAutoSleepEnabled()) {
			int[] cWakeupTime = settings.getAutoSleepEnd();
			int hour = cWakeupTime[0]; 
			int minute = cWakeupTime[1];
			targetTime = timeofday + hour*3600 + minute*60;
			if (beforeTime <= targetTime && targetTime <= afterTime) {
				popupTime[0] = targetTime;
			}
		}
		// Slots 1 to 4 match alarms 0 to 3; an alarm's minutes-after-midnight value becomes
		// today's epoch time.
		if (popupTime[0] == 0) {
			SilentAlarmSettings sas = settings.getSensorManager();
			for (int i=0;i<4;i++) {
				AlarmItem ai = sas.getAlarm(i);
				if (ai.enabled) {
					// timeMinutes is minutes after midnight, so 450 gives 07:30.
					targetTime = timeofday + 0*3600 + ai.timeMinutes*60;
					if (beforeTime <= targetTime && targetTime <= afterTime) {
						popupTime[i+1] = targetTime;
					}
				}
			}
		}
		
		// take the earliest time in the morning range
		long targetMin = afterTime-beforeTime;
		// Picks the smallest offset from 04:00; because the start value is the full 7-hour span
		// and the test is strict, a time of exactly 11:00 is never chosen.
		targetTime = 0;
		for (int i=0;i<5;i++) {
			if (popupTime[i] != 0) {
				long min = popupTime[i]-beforeTime;
				if (min < targetMin) {
					targetTime = popupTime[i];
					targetMin = min;
				}
			}
		}
		
		if (targetTime == 0) {
			return;
		}
		
		// A sync between the wake time and 30 minutes later means the reminder is not needed.
		long stepMeasureBgnTime = ls.getLastSyncTime();
		// already synced within 30 min after the target time
		if (targetTime <= stepMeasureBgnTime && stepMeasureBgnTime <= targetTime + 1800) {
			return;
		}

		// set 30 min delay
		targetTime = withinMinuteWindow(time, targetTime + 1800);
		// Example: wake 07:30 gives the point 08:00; the event is sent only on a tick between
		// 08:00:00 and 08:01:00.
		if (targetTime == 0) {
			return;
		}
		// Reminds only once per day, judged by isDifferentDay against the stored sync-reminder
		// mark.
		if (CommonUtils.isDifferentDay(time, ls.getReminderSyncTime()) == false) {
			return;
		}
		ls.setReminderSyncTime(time);

		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("check_time");
		values.add(targetTime);
		sendEventAndSync(mContext, sDataStore, ls, time, 301, true, keys, values);
	}
	
	/**
	 * Sends the weight record reminder (event 108) in the minute after the configured time, at
	 * most once per day; the window test matches checkCalorieGoal written the other way round.
	 */
	private void checkReminderTime(WatchSettings settings, long time) {
		if (!settings.isWeightReminder()) {
			return;
		}
		
		long targetTime = -1;
		Date date = new Date(time*1000);
		long offset = date.getHours()*3600 + date.getMinutes()*60 + date.getSeconds();
		long timeofday = time - offset;
		
		int[] cCheckTime = settings.getWeightReminderTime();
		int hour = cCheckTime[0];
		int minute = cCheckTime[1];
		
		// within one minute after the reminder time
		targetTime = timeofday + hour*3600 + minute*60;
		if (targetTime + 60 < time || time < targetTime) {
			return;
		}

		if (targetTime == 0) {
			return;
		}
		
		// avoid this on current day
		if (!CommonUtils.isDifferentDay(time, sLsInfo.getRemindWeightRecordTime())) {
			return;
		}
				
		sLsInfo.setRemindWeightRecordTime(time);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("cur_time");
		values.add(time);
		keys.add("check_time");
		values.add(targetTime);
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 108, true, keys, values);
	}
	
	/**
	 * Sends a training reminder (event 109) for the first open day of the active plan that starts
	 * within the next 14 hours, at most once per day.
	 */
	private void checkTrainingSchedule(WatchSettings settings, long time) {
		if (!settings.isWearableProfile()) {
			return;
		}
		
		// avoid this on current day
		if (CommonUtils.isDifferentDay(time, sLsInfo.getRemindTrainingTime()) == false) {
			// getQuery(1) yields the plan in use; null means no plan and nothing to remind.
			return;
		}
		
		// training plan in use
		TrainingPlan plan = sDataStore.getQuery(1);
		if (plan == null) {
			return;
		}
		long planId = plan.getId();
		// The day list is read from the plan looked up again by its id, and days are scanned in
		// list order.
		ArrayList<TrainingPlan.DayData> days = sDataStore.getQueryById(planId).getDayItems();
		int max = days.size();
		long duedate = -1;
		long day_y = -1;
		long day_m = -1;
		long day_d = -1;
		Date date = new Date(0);
		date.setHours(0);
		boolean find = false;
		TrainingPlan.DayData dd = null;
		for (int i=0;i<max;i++) {
			dd = days.get(i);
			// Days already finished or with id 0 are skipped.
			if (!dd.finished && dd.getId() != 0) {
				day_y = dd.year;
				day_m = dd.month;
				day_d = dd.day;
				// The day is set to 1 before year and month so that a day such as 31 cannot roll
				// over into the next month while the month is being changed.
				date.setDate(1);
				date.setYear((int)day_y - 1900);
				date.setMonth((int)day_m - 1);
				date.setDate((int)day_d);
				// Seconds from now until that day's midnight in local time.
				duedate = date.getTime()/1000 - time;
				// Example: at 20:00, tomorrow's midnight is 14400 s away and counts; at 08:00 it
				// is 57600 s away and does not. Today's midnight is negative and never counts.
				if (0 < duedate && duedate < 50400) { // due within the next 14 hours
					find = true;
					break;
				}
			}
		}
		
		if (find == false) {
			return;
		}
				
		// Set only when a day was found, so no training on the list leaves the mark unchanged and
		// the check runs again next tick.
		sLsInfo.setRemindTrainingTime(time);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("training_id");
		values.add(planId);
		keys.add("training_yyy");
		values.add(day_y);
		keys.add("training_mm");
		values.add(day_m);
		keys.add("training_dd");
		values.add(day_d);
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 109, true, keys, values);
	}

	/**
	 * Sends one tip (event 105) per day, picking an index from 0 to 36 and steering away from tips
	 * already shown.
	 */
	private void showTipIfDue(long time) {
		
		// avoid this on current day
		if (CommonUtils.isDifferentDay(time, sLsInfo.getShowTipMessageTime()) == false) {
			return;
		}
		
		// The current millisecond clock modulo 37 gives a start index from 0 to 36; the
		// shown-flags array is read up to index 36.
		long id = System.currentTimeMillis() % 37;
		int idx = (int) id;
		boolean[] idx_array = sLsInfo.getShowTipMessageIndex();
		
		// the picked tip was already shown
		if (idx_array[idx] == true) {
			// search next to start
			int j;
			// First looks for an unshown tip at or after the picked index.
			for (j=idx;j<37;j++) {
				if (idx_array[j] == false) {
					break;
				}
			}
			if (j >= 37) {
				// If none is found forward, it looks backward from the picked index; e.g. start 30
				// with 0 to 20 unshown and 21 to 36 shown picks 20.
				for (j=idx;j>=0;j--) {
					if (idx_array[j] == false) {
						break;
					}
				}
				// All 37 tips were shown: every flag is cleared and tip 0 is used, starting a new
				// round.
				if (j < 0) {
					j = 0;
					for (int i=0;i<37;i++) {
						idx_array[i] = false;
					}
				}
				idx = j;
			} else {
				idx = j;
			}
		}
		
		// mark current index
		idx_array[idx] = true;
		// Time and flags are set before sending so sendUserEvent saves them with the event.
		sLsInfo.setShowTipMessageTime(time);
		sLsInfo.setShowTipMessageIndex(idx_array);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("show_tip_time");
		values.add(sLsInfo.getShowTipMessageTime());
		keys.add("index");
		values.add((long) idx);
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 105, false, keys, values);
	}
	
	/**
	 * Sends event 103 when the last sync is 24 hours or more ago, at most once per day.
	 */
	private void checkSyncDue(WatchSettings settings, long time) {
		// Needs a non-negative install time and a recorded sync; before the first sync there is no
		// time to measure from.
		if (settings.getInstallTime() < 0 || sLsInfo.getLastSyncTime() <= 0) {
			return;
		}
		
		// not synced for one day
		if ( (time-sLsInfo.getLastSyncTime()) < (24 * 3600) ) {
			return;
		}
		
		if (CommonUtils.isDifferentDay(time, sLsInfo.getUnableSyncDevTime()) == false) {
			return;
		}

		// reset is true, so any older 103 events stored are passed to isSet and only the newest
		// stays.
		sLsInfo.setUnableSyncDevTime(time);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("cur_time");
		values.add(time);
		keys.add("last_sync_time");
		values.add(sLsInfo.getLastSyncTime());
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 103, true, keys, values);
	}
	
	/**
	 * Runs after each finished sync. It reports missing sleep data for the last days (event 204)
	 * and a changed sleep total for today (event 205), then goes over the stored 103 events since
	 * the sync has happened.
	 */
	private void checkDailySummary(long time) {
		WatchSettings settings = WatchSettings.getInstance(mContext);
		
		Date date = new Date(time*1000);
		long installTime = settings.getInstallTime();
		long offset;

		// The no-sleep check starts only three days after install, and at most once per day.
		if (installTime < 0) {
			// do nothing
		} else if ( (time-installTime) < (3 * 86400)) {
			// wait to have enough days if there is no old user data
		} else if (CommonUtils.isDifferentDay(time, sLsInfo.getNoSleepDataTime()) == true) {
			// Range from three days before today's midnight to the end of today, in epoch seconds.
			offset = date.getHours()*3600 + date.getMinutes()*60 + date.getSeconds();
			long schedule = time - offset;
			long scheduleBegin = schedule - (3*86400);
			long scheduleEnd = schedule + 86400 - 1;
			ArrayList<DailyRecord> dayryRecords = ActivityRecorder.loadDayDiaries(sDataStore, scheduleBegin, scheduleEnd);
			long totalTime = 0;
			while (dayryRecords.size() > 0) {
				DailyRecord day = dayryRecords.remove(0);
				if (day == null) {
					continue;
				}
				// Only records with non-zero compare flags add their sleep time; a range with no
				// such records counts as a total of 0.
				if (day.getCompareFlags() != 0) {
					day.getTotalSleepTime();
					totalTime += day.getTotalSleepTime();
				}
			}

			// No sleep at all in the range sends event 204 with the checked range.
			if (totalTime == 0) {
				sLsInfo.setNoSleepDataTime(time);
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<Long> values = new ArrayList<Long>();
				keys.add("check_bgn_time");
				values.add(scheduleBegin);
				keys.add("check_end_time");
				values.add(scheduleEnd);
				sendEventAndSync(mContext, sDataStore, sLsInfo, time, 204, false, keys, values);
			}
		}

		// Today's midnight again; the first record loaded for today is the one compared.
		offset = date.getHours()*3600 + date.getMinutes()*60 + date.getSeconds();
		long schedule = time - offset;
		ArrayList<DailyRecord> dayDiaries = ActivityRecorder.loadDiariesWithin(sDataStore, schedule, schedule + 86400-1, 1L);
		int sleepQuality = 0;
		DailyRecord dailyRecord = null;
		if (dayDiaries.size() > 0) {
			dailyRecord = dayDiaries.remove(0);
			sleepQuality = (int) dailyRecord.getSleepQuality();
		}

		if (dailyRecord != null) {
			// report when the daily sleep total has changed
			if (dailyRecord.getTotalSleepTime() != sLsInfo.getSleepQtyFairTotalTime()) {
				sLsInfo.setSleepQtyFairTotalTime(dailyRecord.getTotalSleepTime());
				sDataStore.updateSetting(sLsInfo);

				// The stored total is updated on every change, but the event is sent only for
				// quality levels 1 and 2.
				if (sleepQuality == 2 || sleepQuality == 1) {
					ArrayList<String> keys = new ArrayList<String>();
					ArrayList<Long> values = new ArrayList<Long>();
					keys.add("total"); values.add(dailyRecord.getTotalSleepTime());
					keys.add("deep"); values.add(dailyRecord.getDeepSleepTime());
					keys.add("rem"); values.add(dailyRecord.getRemSleepTime());
					keys.add("lite"); values.add(dailyRecord.getLiteSleepTime());
					keys.add("restless"); values.add(dailyRecord.getInsomniaTime());
					keys.add("qty_level"); values.add(dailyRecord.getSleepQuality());
					sendEventAndSync(mContext, sDataStore, sLsInfo, time, 205, false, keys, values);
				}
			}
		}

		// drop the "not synced" events
		ArrayList<EventRecord> items = sDataStore.getItemsInRange(0, time+1);
		// Each stored event up to now of type 103 has its key passed to isSet.
		while (items.isEmpty() == false) {
			EventRecord item = items.remove(0);
			if (item.getType() == 103) {
				sDataStore.isSet(item.getDbKey());
			}
		}
	}
	
	/**
	 * Sends last week's report (event 102) after the first sync that follows the end of that week,
	 * once per week start.
	 */
	private void sendWeeklySummary(long time) {
		
		Date date = new Date(time*1000);
		// getDay is 0 for Sunday to 6 for Saturday, used to step back to the start of the current
		// week.
		long sunday = date.getDay();
		long offset = date.getHours()*3600 + date.getMinutes()*60 + date.getSeconds();
		long timeofday = time - offset;
		// time of end of week is latest date end
		if (DateTimeUtils.getFirstDayOfWeek() == 2) {
			// With Monday as first day: Wednesday (3) steps back 2 days, Sunday (0) steps back 6.
			if (sunday == 0) {
				offset = 6 * 86400; // back to monday from sunday
			} else {
				offset = (sunday-1) * 86400; // back to monday time
			}
			timeofday -= offset;
		} else if (sunday != 0) {
			offset = sunday * 86400;
			timeofday -= offset;
		}
		
		long endTime = timeofday - 1 - 0; // end of last week
		long durationTime = 7*86400;
		// endTime is the last second before this week began, startTime exactly 7 days earlier;
		// e.g. with Monday weeks, startTime is last Monday 00:00 and endTime last Sunday 23:59:59.
		long startTime = endTime+1 - durationTime;
	
		long sendTime  = -1;
		
		long lastSyncTime = sLsInfo.getLastSyncTime();
		long curWeekTime = sLsInfo.getOneWeekReportTime();
		// Requires a sync after the week ended and a report mark on a different day than
		// startTime, so each week is reported once.
		if (lastSyncTime > endTime && CommonUtils.isDifferentDay(startTime, curWeekTime)) { 
			sendTime  = startTime;
		} else {
			return;
		}

		// An empty list means last week had no data in any category; then nothing is sent and the
		// mark stays unchanged.
		ArrayList<Long> values = buildWeeklyStats(startTime, endTime);
		if (values.size() == 0) {
			return;
		}
		// The mark stores the start of the reported week, which is what the test above compares
		// against.
		sLsInfo.setOneWeekReportTime(sendTime);
				
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("begin_time");
		keys.add("end_time");
		keys.add("cal_total");
		keys.add("cal_average");
		keys.add("cal_best");
		keys.add("cal_best_day");
		keys.add("step_total");
		keys.add("step_average");
		keys.add("step_best");
		keys.add("step_best_day");
		keys.add("dist_total");
		keys.add("dist_average");
		keys.add("dist_best");
		keys.add("dist_best_day");
		keys.add("sleep_total");
		keys.add("sleep_average");
		keys.add("deeprem_average");
		keys.add("lite_average");
		
		// last week report
		ArrayList<Long> values2 = buildWeeklyStats(startTime - durationTime, endTime - durationTime);
		// The previous-week keys are added only when that week has data, so keys and values always
		// have the same count (18 or 36); a mismatch would make sendUserEvent return without
		// sending.
		if (values2.size() != 0) {
			keys.add("prev_begin_time");
			keys.add("prev_end_time");
			keys.add("prev_cal_total");
			keys.add("prev_cal_average");
			keys.add("prev_cal_best");
			keys.add("prev_cal_best_day");
			keys.add("prev_step_total");
			keys.add("prev_step_average");
			keys.add("prev_step_best");
			keys.add("prev_step_best_day");
			keys.add("prev_dist_total");
			keys.add("prev_dist_average");
			keys.add("prev_dist_best");
			keys.add("prev_dist_best_day");
			keys.add("prev_sleep_total");
			keys.add("prev_sleep_average");
			keys.add("prev_deeprem_average");
			keys.add("prev_lite_average");
			
			values.addAll(values2);
		}
		
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 102, false, keys, values);
	}
	
	/**
	 * Sends the fitness pals weekly event (event 106) with its own mark, using the same week
	 * bounds and sync test as sendWeeklySummary.
	 */
	private void requestDataCheck(long time) {
		Date date = new Date(time*1000);
		long sunday = date.getDay();
		long offset = date.getHours()*3600 + date.getMinutes()*60 + date.getSeconds();
		long timeofday = time - offset;
		// time of end of week is latest date end
		if (DateTimeUtils.getFirstDayOfWeek() == 2) {
			if (sunday == 0) {
				offset = 6 * 86400; // back to monday from sunday
			} else {
				offset = (sunday-1) * 86400; // back to monday time
			}
			timeofday -= offset;
		} else if (sunday != 0) {
			offset = sunday * 86400;
			timeofday -= offset;
		}
		
		// end of last week
		long endTime = timeofday - 1 - 0;
		long startTime = endTime + 1 - 7*24*3600;
		
		long sendTime  = -1;
		long lastSyncTime = sLsInfo.getLastSyncTime();
		long curWeekTime = sLsInfo.getPalOneWeekReportTime();
		// Uses the pal report mark, so this event and the own weekly report are tracked apart.
		if (lastSyncTime > endTime && CommonUtils.isDifferentDay(startTime, curWeekTime)) { 
			sendTime = startTime;
		} else {
			return;
		}

		FitnessPalsSettings fpInfo = FitnessPalsSettings.load(mContext);
		// Offset -1 gives the previous week as computed by getWeekDatesOffset; day records in that
		// range must exist.
		Date[] weekRange = getWeekDatesOffset(0-1);
		ArrayList<DailyRecord> diaries = ActivityRecorder.loadDayDiaries(sDataStore, weekRange[0].getTime()/1000, weekRange[1].getTime()/1000-1);
		// Without day records or without a logged-in fitness pals account nothing is sent and the
		// mark stays, so later ticks try again.
		if (diaries.size() <= 0 || fpInfo.isLoggedIn() == false) {
			return;
		}
		
		// set to new time
		sLsInfo.setPalOneWeekReportTime(sendTime);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("begin_time");
		values.add(sendTime);
		keys.add("end_time");
		values.add(endTime);
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 106, true, keys, values);
	}
		
	/**
	 * Returns 18 values in the order of the weekly report keys, or an empty list when the range
	 * has no day with non-zero calories, steps, distance or sleep.
	 */
	private ArrayList<Long> buildWeeklyStats(long startTime, long endTime) {
		
		// compute the whole values
		long sum_cal = 0;
		long sum_cal_round = 0;
		long cal_cnt = 0;
		long sum_steps = 0;
		long step_cnt = 0;
		long sum_dist = 0;
		long dist_cnt = 0;
		long sum_sleep = 0;
		long sleep_cnt = 0;
		long sum_dpsleep = 0;
		long sum_litesleep = 0;
		
		long cal_best = 0;
		long cal_best_day = 0;
		long step_best = 0;
		long step_best_day = 0;
		long dist_best = 0;
		long dist_best_day = 0;
		
		// Loads the day records of the range; each zero value is left out of its own count, so
		// averages cover only days with data.
		ArrayList<DailyRecord> dayryRecords = ActivityRecorder.loadDiariesWithin(sDataStore, startTime, endTime, 1L);
		while (dayryRecords.size() > 0) {
			DailyRecord dayRecord = dayryRecords.remove(0);
			if (dayRecord == null) {
				continue;
			}
			
			// Daily calories, steps and distance come from sumDayHistory with the given history
			// type numbers.
			long cal = ActivityRecorder.sumDayHistory(sDataStore, dayRecord, 105);
			long steps = ActivityRecorder.sumDayHistory(sDataStore, dayRecord, 104);
			long walk = ActivityRecorder.sumDayHistory(sDataStore, dayRecord, 109);
			long sleep = dayRecord.getTotalSleepTime();
			Date date = new Date (dayRecord.getDate()*1000);
			if (cal != 0) {
				// The plain sum feeds the average, while the rounded sum is what goes out as the
				// total; e.g. 2345 and 1999 give 4344 and 3000.
				sum_cal += cal;
				// the total sums the calories rounded down to thousands
				sum_cal_round += (cal/1000) * 1000;
				if (cal > cal_best) {
					cal_best = cal;
					// The best day is stored as a weekday, 0 for Sunday to 6 for Saturday; ties
					// keep the earlier record.
					cal_best_day = date.getDay();	
				}
				cal_cnt++;
			}
			if (steps != 0) {
				sum_steps += steps;
				if (steps > step_best) {
					step_best = steps;
					step_best_day = date.getDay();
				}
				step_cnt++;
			}
			if (walk != 0) {
				sum_dist += walk;
				if (walk > dist_best) {
					dist_best = walk;
					dist_best_day = date.getDay();
				}
				dist_cnt++;
			}
			if (sleep != 0) {
				sum_sleep += sleep;
				sum_dpsleep += dayRecord.getDeepSleepTime()+dayRecord.getRemSleepTime();
				sum_litesleep += dayRecord.getLiteSleepTime();
				sleep_cnt++;
			}
		}

		// distance is reported in units of 100
		sum_dist = sum_dist/100;
		// The best value and the sum are divided after summing, and the average comes from the
		// divided sum; e.g. sums of 150 and 260 give 4 rather than 1 + 2.
		dist_best = dist_best/100;
		
		// compute average
		long avg_cal = (cal_cnt != 0) ? (sum_cal / cal_cnt) : 0;
		// Counts of zero give averages of 0 instead of dividing by zero.
		long avg_steps = (step_cnt != 0) ? (sum_steps / step_cnt) : 0;
		long avg_dist = (dist_cnt != 0) ? (sum_dist / dist_cnt) : 0;
		long avg_sleep = 0;
		long avg_dpsleep = 0;
		long avg_litesleep = 0;
		if (sleep_cnt != 0) {
			avg_sleep = sum_sleep / sleep_cnt;
			avg_dpsleep = sum_dpsleep / sleep_cnt;
			avg_litesleep = sum_litesleep / sleep_cnt;
		}
		
		// pack into event data
		ArrayList<Long> values = new ArrayList<Long>();
		// When all counts are 0 the list stays empty, which callers read as "no data".
		if (cal_cnt != 0 || step_cnt != 0 || dist_cnt != 0 || sleep_cnt != 0) {
			values.add(startTime);
			values.add(endTime);
			values.add(sum_cal_round);
			values.add(avg_cal);
			values.add(cal_best);
			values.add(cal_best_day);
			values.add(sum_steps);
			values.add(avg_steps);
			values.add(step_best);
			values.add(step_best_day);
			values.add(sum_dist);
			values.add(avg_dist);
			values.add(dist_best);
			values.add(dist_best_day);
			values.add(sum_sleep);
			values.add(avg_sleep);
			values.add(avg_dpsleep);
			values.add(avg_litesleep);
		}
		
		return values;
	}
	
	/**
	 * Sends event 201 once per day when the latest calorie reading reaches the goal and the goal
	 * alert is on.
	 */
	private void checkCalorieGoalReached(long time) {
		// avoid this on current day
		if (!CommonUtils.isDifferentDay(time, sLsInfo.getArchiveSportsCaloriesTime())) {
			return;
		}
		
		// target and current value
		WatchSettings settings = WatchSettings.getInstance(mContext);
		if (!settings.isGoalCaloriesSwitch()) {
			return;
		}
		long target_value = settings.getGoalCalories();
		
		// Still unknown after start or reset; no goal can be judged yet.
		if (mCurCalories == Long.MAX_VALUE) { // not record yet
			return;
		}

		if (mCurCalories < target_value) {
			return;
		}
		
		// The once-per-day mark is set only when the event is sent; receiver type 20 clears it.
		sLsInfo.setArchiveSportsCaloriesTime(time);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("current");
		values.add(mCurCalories);
		keys.add("goal");
		values.add(target_value);
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 201, false, keys, values);
	}
	
	/**
	 * Same as checkCalorieGoalReached for steps, with event 202, its own switch and its own mark.
	 */
	private void checkStepGoalReached(long time) {
		// avoid this on current day
		if (!CommonUtils.isDifferentDay(time, sLsInfo.getArchiveSportsStepsTime())) {
			return;
		}
		
		// target and current value
		WatchSettings settings = WatchSettings.getInstance(mContext);
		if (!settings.isGoalStepsSwitch()) {
			return;
		}
		long target_value = settings.getGoalSteps();
		
		if (mCurSteps == Long.MAX_VALUE) { // not record yet
			return;
		}

		if (mCurSteps < target_value) {
			return;
		}
		
		sLsInfo.setArchiveSportsStepsTime(time);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("current");
		values.add(mCurSteps);
		keys.add("goal");
		values.add(target_value);
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 202, false, keys, values);
	}

	/**
	 * A level of 0 or less sends event 203; any higher level instead goes over the stored 203
	 * events.
	 */
	private void checkBatteryLevel(long time, long battery) {
		// reset is true, so a new low-battery event passes all older ones to isSet before being
		// queued.
		if (battery <= 0) {
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<Long> values = new ArrayList<Long>();
			keys.add("battery_level");
			values.add(battery);
			sendEventAndSync(mContext, sDataStore, sLsInfo, time, 203, true, keys, values);
		} else {
			// Holds the shared lock while reading and changing the stored list, like sendUserEvent
			// does.
			synchronized (mSyncObj) {
				ArrayList<EventRecord> items = sDataStore.getItemsInRange(0, time+1);
				while (items.isEmpty() == false) {
					EventRecord item = items.remove(0);
					long idx = item.getDbKey();
					if (item.getType() == 203) {
						sDataStore.isSet(idx); // clear the low battery alerts once the level is above 0
					}
				}
			}
		}
	}
	
	/**
	 * Sends event 206 when the UV index reaches the configured level and the alert is on, at most
	 * once per minute.
	 */
	private void checkUvAlert(long time, long uv) {
		WatchSettings settings = WatchSettings.getInstance(mContext);
		boolean uvSwitch = settings.isUvAlert();
		long uvLevel = settings.getUvLevel();
		
		// A reading equal to the level already counts as high.
		if (!uvSwitch || uv < uvLevel) {
			return;
		}

		// avoid repeated alerts within one minute
		if (!isIntervalElapsed(time, sLsInfo.getArchiveUvAlertTime())) {
			return;
		}
		sLsInfo.setArchiveUvAlertTime(time);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		keys.add("current");
		values.add(uv);
		keys.add("uv_alert");
		values.add(uvLevel);
		sendEventAndSync(mContext, sDataStore, sLsInfo, time, 206, true, keys, values);
	}
	
	// at least one minute between two events
	private boolean isIntervalElapsed(long time, long old) {
		// Example: last alert at 1000 allows the next one from 1060 on.
		long internal = 1 * 60;
		return (time >= old+internal) ? true : false;
	}

	/**
	 * Returns the first instant of the given week and the last second before the next week, as the
	 * default Calendar counts weeks.
	 */
	public Date[] getWeekDates(int weekNumber, int yearNumber) {
		Calendar cal = Calendar.getInstance();
		// clear removes today's fields, so only week and year decide the date and its time is
		// midnight.
		cal.clear();
		cal.set(Calendar.WEEK_OF_YEAR, weekNumber);
		cal.set(Calendar.YEAR, yearNumber);
		Date[] dd = new Date[2];
		dd[0] = cal.getTime(); // first date of week
		// 7 days later, minus one second, gives the last second of the week.
		cal.add(Calendar.DATE, 7);
		long time = cal.getTime().getTime()/1000-1;
		dd[1] = new Date(time*1000);
		return dd;
	}

	/**
	 * Uses the current week of the year and moves both bounds by whole weeks: 0 this week, 1 next
	 * week, -1 the previous week.
	 */
	public Date[] getWeekDatesOffset(int offset) { // 0: this week, 1: next week, 0-1: previous week
		Calendar cal = Calendar.getInstance();
		int curWeek = cal.get(Calendar.WEEK_OF_YEAR);
		int curYear = cal.get(Calendar.YEAR);
		// Late in the year the Calendar can call the last days week 1 of the next year; from March
		// on such a week is taken as week 53 of the current year instead.
		if (cal.get(Calendar.MONTH) > 1 && curWeek <= 1) {
			curWeek = 53;
		}
		Date[] weekDay = getWeekDates(curWeek, curYear);
		// Both bounds move by 7 days times offset in seconds, so -1 gives the week before.
		if (offset != 0) {
			long week = 7*24*3600L * offset;
			long bgn = weekDay[0].getTime()/1000 + week;
			long end = weekDay[1].getTime()/1000 + week;
			
			weekDay[0] = new Date(bgn*1000);
			weekDay[1] = new Date(end*1000);
		}
		return weekDay;
	}		
	
	// send broadcast event
	public static void sendEventBroadcast(Context context, EventRecord event) {
		// Wraps the record as JSON in the action and extra that EventReceiver reads.
		String eventdata = event.toJson();		
		Intent intent = new Intent();
		intent.setAction("com.pelvador.ilife.service.EventLoggerService.data1");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("MA_EVENT_LOGGER_DATA", eventdata);
		// The package limit keeps the broadcast within this app on every API level.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
	
	// send user action event to user event queue and broadcast
	public static EventRecord sendUserEvent(Context context, DataStore sDataStore, LoggerServiceInfo sLsInfo, long time, int type, boolean reset, ArrayList<String> keys, ArrayList<Long> values, boolean sasave) {
		// Keys and values are paired by index; different sizes return null and nothing is saved or
		// sent.
		int key = keys.size();
		int value = values.size();
		if (value != key) {
			return null;
		}
		
		EventRecord event = null;
		JSONObject jObject = new JSONObject();
		String jMsg = "";
		// Any failure while building the JSON leaves the message empty, and the event is still
		// created with it.
		try {
			for (int i=0;i<key;i++) {
				jObject.put(keys.get(i), values.get(i));
			}
			jMsg = jObject.toString();
		}  catch (Exception e) {
		}
		// Time is in epoch seconds like all event times here.
		event = new EventRecord(time, type, jMsg);
				
		synchronized (mSyncObj) {
			// Only the sync path saves the event; sendEventNoSync skips storage but still writes
			// the settings and broadcasts.
			if (sasave == true) {
				if (reset) { // remove the older items with the same type
					// With reset, every stored item of the same type has its key passed to isSet
					// before the new one is added.
					ArrayList<EventRecord> items = sDataStore.getAllItems();
					while (items.isEmpty() == false) {
						EventRecord item = items.remove(0);
						long idx = item.getDbKey();
						if (item.getType() == type) {
							sDataStore.isSet(idx);
						}
					}
				}
				 
				// cut out of old items
				int idx;
				// When the list holds 100 or more items, items are taken from its end until 99
				// remain; e.g. 105 items pass six keys, those at indices 104 down to 99, to isSet,
				// and the new item makes 100.
				ArrayList<EventRecord> items = sDataStore.getAllItems();
				int itemCount = items.size();
				for (idx = itemCount;idx >= 100;idx--) {
					EventRecord item = items.remove(idx-1);
					sDataStore.isSet(item.getDbKey());
				}
				
				// queue in new item
				sDataStore.addItem(event);
			}
					
			// Writes the info object under the same lock, so marks set by the caller are saved
			// together with the event.
			persistSettings(sDataStore, sLsInfo, false, type);
		}
		
		// Broadcast on the user-event action within the app package; it is sent even when the
		// event was not saved.
		Intent intent = new Intent();
		intent.setAction("com.pelvador.ilife.USER_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("MA_USER_EVENT_DATA", event.toJson());
		context.sendBroadcast(intent);
		return event;
	}
	
	/**
	 * Saves the event in the store as well as broadcasting it; the timer and receiver checks use
	 * this path.
	 */
	public static void sendEventAndSync(Context context, DataStore sDataStore, LoggerServiceInfo sLsInfo, long time, int type, boolean reset, ArrayList<String> keys, ArrayList<Long> values) {
		sendUserEvent(context, sDataStore, sLsInfo, time, type, reset, keys, values, true);
	}
	
	/**
	 * Broadcasts without storing and returns the event, so the care-user reports can put its JSON
	 * into their blob.
	 */
	public static EventRecord sendEventNoSync(Context context, DataStore sDataStore, LoggerServiceInfo sLsInfo, long time, int type, boolean reset, ArrayList<String> keys, ArrayList<Long> values) {
		return sendUserEvent(context, sDataStore, sLsInfo, time, type, reset, keys, values, false);
	}
	
	/**
	 * The reset flag only picks whether the lock is taken here; sendUserEvent calls it with false
	 * while already holding the lock.
	 */
	public static void persistSettings(DataStore sDataStore, LoggerServiceInfo sLsInfo, boolean reset, int type) {
		if (reset) {
			synchronized (mSyncObj) {
				sDataStore.updateSetting(sLsInfo);
			}
		} else {
			sDataStore.updateSetting(sLsInfo);
		}
	}

	/**
	 * Clears the care-user report mark for the given event type in memory; types outside 110 to
	 * 114 are ignored, and nothing is written to the store here.
	 */
	public void resetEventFlag(int type) {
		if (sLsInfo == null) {
			return;
		}
		switch (type) {
		case 110:
		case 111:
		case 112:
			sLsInfo.setHealthSleepTotalTime(0);
			break;
		case 113:
		case 114:
			sLsInfo.setHealthSportReportTime(0);
			break;
		default:
			return;
		}
	}
	
	// reports the sleep data of today to the care users
	private void logHourlyEvents(long time) {
		// verify time
		Date date = new Date(time*1000);
		// Today's midnight; the report is about today's day record.
		long offset = date.getHours()*3600 + date.getMinutes()*60 + date.getSeconds();
		long timeofday = time - offset;
		
		long lastSyncTime = sLsInfo.getLastSyncTime();
		long oldTotalSleepTime = sLsInfo.getHealthSleepTotalTime();
		
		// get the day record
		long totalTime = 0;
		long restingTime = 0;
		long deepTime = 0;
		DailyRecord dailyRecord = null;
		// May return null when today has no record; then nothing is reported.
		dailyRecord = ActivityRecorder.getDiaryOfDay(sDataStore, timeofday);

		long newTotalTime = 0;
		if (dailyRecord != null) {
			totalTime = dailyRecord.getTotalSleepTime();
			// The day value times one million plus the total sleep seconds gives one number for
			// "this day with this total", e.g. 15 and 25200 give 15025200, so a new day or a new
			// total both count as a change.
			newTotalTime = dailyRecord.getDay() * 1000000 + totalTime;
		}

		// wait the sync complete to avoid several reporting at a while time
		if (dailyRecord != null && lastSyncTime > (timeofday+10*3600) && oldTotalSleepTime != newTotalTime) { // after a.m. 10:00
			// Reports only after a sync past 10:00 and only when day or total changed since the
			// last report.
			Date date0 = new Date(dailyRecord.getDate()*1000);
			long yy = date0.getYear() + 1900;
			long mm = date0.getMonth() + 1;
			long dd = date0.getDate();
			// Resting heart rate and deep sleep hours are rounded to the nearest whole number by
			// adding 0.5 before the cast.
			restingTime = (long) (dailyRecord.getRestingHrValue() + .5d);
			long deepTimeLong = (long) (dailyRecord.getDeepSleepHours() + 0.5);
			deepTime = dailyRecord.getDeepSleepTime();
			
			CareUserList userList = CareUserList.load(mContext);
			ActivityStore goalStore = ActivityStore.load(mContext);
			FitnessPalsSettings fpInfo = FitnessPalsSettings.load(mContext);
			
			// the bounds are kept from the previous goals of the same type
			long restingLess = -1;
			// Declared outside the user loop, so a bound left at -1 by one goal may show a value
			// set by an earlier goal, even of another care user.
			long restingGreat = -1;
			long deepHoursLess = -1;
			long deepHoursGreat = -1;
			long deepTimeLess = -1;
			long deepTimeGreat = -1;
			
			int eventCount = 0;
			JSONObject jObject = new JSONObject();
			// For each care user, every flagged goal of types 0 to 2 makes one event; other goal
			// types are skipped.
			int max = userList.size();
			for (int j=0;j<max;j++){
				long uid = userList.get(j).uid;
				ArrayList<ActivityGoal> items = goalStore.getList(uid);
				int itemSize = items.size();
				
				int restingFlag = 0;
				int deepHoursFlag = 0;
				int deepTimeFlag = 0;
				for(int i = 0; i < itemSize; i++){
					ActivityGoal goal = items.get(i);
					// Goals whose flag is not set are skipped.
					if (!goal.isFlagSet()) {
						continue;
					}
					
					int eventType;
					long less;
					long great;
					long report;
					long resultFlag;
					// Bit 0x01 of the result is set when the value is below greaterThan or above
					// lessThan, where the bound is not -1; e.g. greaterThan 50 and resting rate 45
					// give 1.
					switch(goal.type) {
						case 0: // resting HR
							if(goal.greaterThan != -1){
								resultFlag = 0;
								restingFlag |= (restingTime < goal.greaterThan) ? 0x01 : 0x00;
								restingLess = goal.greaterThan;
							}
							if(goal.lessThan != -1){
								restingGreat = goal.lessThan;
								restingFlag |= (restingTime > goal.lessThan) ? 0x01 : 0x00;
							}
							eventType = 110;
							less = restingLess;
							great = restingGreat;
							report = restingTime;
							resultFlag = restingFlag;
							break;
						case 1: // deep sleep hours
							if(goal.greaterThan != -1){
								deepHoursFlag |= (deepTimeLong < goal.greaterThan) ? 0x01 : 0x00;
								deepHoursLess = goal.greaterThan;
							}
							if(goal.lessThan != -1){
								deepHoursGreat = goal.lessThan;
								deepHoursFlag |= (deepTimeLong > goal.lessThan) ? 0x01 : 0x00;
							}
							eventType = 111;
							less = deepHoursLess;
							great = deepHoursGreat;
							report = deepTimeLong;
							resultFlag = deepHoursFlag;
							break;
						case 2: // deep sleep time, goal in minutes
							// Goal bounds are in minutes and are compared with the deep sleep time
							// after being multiplied by 60.
							if(goal.greaterThan != -1){
								deepTimeLess = goal.greaterThan;
								deepTimeLess = deepTimeLess * 60;
								deepTimeFlag |= (deepTime < deepTimeLess) ? 0x01 : 0x00;
							}
							if(goal.lessThan != -1){
								deepTimeGreat = goal.lessThan;
								deepTimeGreat = deepTimeGreat * 60;
								deepTimeFlag |= (deepTime > deepTimeGreat) ? 0x01 : 0x00;
							}
							eventType = 112;
							less = deepTimeLess;
							great = deepTimeGreat;
							report = deepTime;
							resultFlag = deepTimeFlag;
							break;
						default:
							continue;
					}// switch
					
					// The mark is set when a goal is reported, so a care list with no flagged
					// goals leaves it unchanged and the check runs again next tick.
					sLsInfo.setHealthSleepTotalTime(newTotalTime);
					
					// leave a record
					ArrayList<String> keys = new ArrayList<String>();
					ArrayList<Long> values = new ArrayList<Long>();
					keys.add("report_time");
					values.add(time);
					keys.add("yyyy");
					values.add(yy);
					keys.add("mm");
					values.add(mm);
					keys.add("dd");
					values.add(dd);
					keys.add("usr_uid");
					values.add(uid);
					keys.add("less");
					values.add(less);
					keys.add("greater");
					values.add(great);
					keys.add("value");
					values.add(report);
					keys.add("result");
					values.add(resultFlag);
											
					// Not stored in the event queue; with reset true, older stored items of this
					// type still have their keys passed to isSet.
					EventRecord event = sendEventNoSync(mContext, sDataStore, sLsInfo, time, eventType, true, keys, values);
					if (event != null) {
						try {
							String jtemp = event.toJson();
							// Numbered fields group each event with the account id and the care
							// user id under the same index.
							String jname1 = String.format("evt_%d", eventCount);
							String jname2 = String.format("usr_%d", eventCount);
							String jname3 = String.format("care_%d", eventCount);
							jObject.put(jname1, jtemp);
							jObject.put(jname2, fpInfo.userId);
							jObject.put(jname3, uid);
							eventCount++;
						} catch (Exception e) {
						}
					}
				} // items iteration
			} // care users
					
			// All events of this pass go into one blob with their count; a JSON or store failure
			// is ignored.
			if (eventCount > 0) {
				try {
					jObject.put("evt_count", eventCount);
					byte[] bytes = jObject.toString().getBytes();
					sDataStore.saveBlob(time, 13L, bytes, false);
				} catch (Exception e) {
					
				}
			}
		}
	}

	// reports the activity data of yesterday to the care users
	private void logDailyEvents(long time) {
		// verify time
		Date date = new Date(time*1000);
		// Reports yesterday's steps and high zone time to care users after the first sync past
		// 10:00 today, once per day.
		long offset = date.getHours()*3600 + date.getMinutes()*60 + date.getSeconds();
		long timeofday = time - offset;
		long oneDayTime = 24 * 3600;
		// Midnight at the start of yesterday, the day that is reported and stored as the mark.
		long theDayTime = timeofday - oneDayTime;
		
		long lastSyncTime = sLsInfo.getLastSyncTime();
		long oldSportTime = sLsInfo.getHealthSportReportTime();
		Date sportDate = new Date(oldSportTime*1000);
						
		// wait the sync complete to avoid several reporting at a while time
		if (lastSyncTime > (timeofday+10*3600) // after a.m. 10:00 in current day
				&& CommonUtils.isDifferentDay(theDayTime, oldSportTime)) { // report yesterday's data once
			// get last day record
			DailyRecord dailyRecord = ActivityRecorder.getDiaryOfDay(sDataStore, theDayTime);
			// With no record for yesterday the method returns before setting the mark, so it tries
			// again on later ticks.
			if (dailyRecord == null) {
				return;
			}
			
			Date date0 = new Date(dailyRecord.getDate()*1000);
			long yy = date0.getYear() + 1900;
			long mm = date0.getMonth() + 1;
			long dd = date0.getDate();
			// Zones must be computed before their times are read; zones 3 to 6 together give the
			// reported zone time.
			long steps = dailyRecord.getCompSteps(null);
			dailyRecord.computeZones(mContext);
			long zoneTime = (dailyRecord.getZone3Time()+dailyRecord.getZone4Time()+dailyRecord.getZone5Time()+dailyRecord.getZone6Time());
			
			FitnessPalsSettings fpInfo = FitnessPalsSettings.load(mContext);
			CareUserList userList = CareUserList.load(mContext);
			ActivityStore goalStore = ActivityStore.load(mContext);
			
			// the bounds are kept from the previous goals of the same type
			long stepsLess = -1;
			long stepsGreat = -1;
			long zoneLess = -1;
			long zoneGreat = -1;
			
			int eventCount = 0;
			JSONObject jObject = new JSONObject();
			int max = userList.size();
			// Users paired after yesterday's midnight are skipped, since the reported day comes
			// before their pairing day.
			for (int j=0;j<max;j++){
				UserInfo userInfo = userList.get(j);
				long uid = userInfo.uid;
				ArrayList<ActivityGoal> items = goalStore.getList(uid);
				int itemSize = items.size();

				// The pairing time is cut to the midnight of its local day so the comparison is by
				// whole days.
				long pairTime = userInfo.pairedTime;
				Date pairDate = new Date(pairTime*1000);
				long pairOffset = pairDate.getHours()*3600 + pairDate.getMinutes()*60 + pairDate.getSeconds();
				long pairDay = pairTime - pairOffset;
				if (theDayTime < pairDay) { // the day is not activated
					continue;
				}
				
				int stepsFlag = 0;
				int zoneFlag = 0;
				for(int i = 0; i < itemSize; i++){
					ActivityGoal goal = items.get(i);
					if (!goal.isFlagSet()) {
						continue;
					}
					
					int eventType;
					long less;
					long great;
					long report;
					long resultFlag;
					switch(goal.type) {
						case 3: // steps
							if(goal.greaterThan != -1){
								stepsLess = goal.greaterThan;
								stepsFlag |= (steps < goal.greaterThan) ? 0x01 : 0x00;
							}
							if(goal.lessThan != -1){
								stepsGreat = goal.lessThan;
								stepsFlag |= (steps > goal.lessThan) ? 0x01 : 0x00;
							}
							eventType = 113;
							less = stepsLess;
							great = stepsGreat;
							report = steps;
							resultFlag = stepsFlag;
							break;
						case 4: // workout zone time, goal in minutes
							// Zone goals are in minutes and are multiplied by 60 before being
							// compared with the zone time.
							if(goal.greaterThan != -1){
								zoneLess = goal.greaterThan;
								zoneLess = zoneLess * 60;
								zoneFlag |= (zoneTime < zoneLess) ? 0x01 : 0x00;
							}
							if(goal.lessThan != -1){
								zoneGreat = goal.lessThan;
								zoneGreat = zoneGreat * 60;
								zoneFlag |= (zoneTime > zoneGreat) ? 0x01 : 0x00;
							}
							eventType = 114;
							less = zoneLess;
							great = zoneGreat;
							report = zoneTime;
							resultFlag = zoneFlag;
							break;
						default:
							continue;
					}// switch
					
					// Stores yesterday as the mark, which the isDifferentDay test above compares
					// against so the same day is not reported twice.
					sLsInfo.setHealthSportReportTime(theDayTime);
					
					// leave a record
					ArrayList<String> keys = new ArrayList<String>();
					ArrayList<Long> values = new ArrayList<Long>();
					keys.add("report_time");
					values.add(time);
					keys.add("yyyy");
					values.add(yy);
					keys.add("mm");
					values.add(mm);
					keys.add("dd");
					values.add(dd);
					keys.add("usr_uid");
					values.add(uid);
					keys.add("less");
					values.add(less);
					keys.add("greater");
					values.add(great);
					keys.add("value");
					values.add(report);
					keys.add("result");
					values.add(resultFlag);
					
					EventRecord event = sendEventNoSync(mContext, sDataStore, sLsInfo, time, eventType, true, keys, values);
					if (event != null) {
						try {
							String jtemp = event.toJson();
							String jname1 = String.format("evt_%d", eventCount);
							String jname2 = String.format("usr_%d", eventCount);
							String jname3 = String.format("care_%d", eventCount);
							jObject.put(jname1, jtemp);
							jObject.put(jname2, fpInfo.userId);
							jObject.put(jname3, uid);

							eventCount++;
						} catch (Exception e) {
						}
					}
				}// items iteration
			}// care users

			// Same packing as in logHourlyEvents, saved with a different blob type constant.
			if (eventCount > 0) {
				try {
					jObject.put("evt_count", eventCount);
					byte[] bytes = jObject.toString().getBytes();
					sDataStore.saveBlob(time, 14L, bytes, false);
				} catch (Exception e) {
					
				}
			}
		}
	}

}
