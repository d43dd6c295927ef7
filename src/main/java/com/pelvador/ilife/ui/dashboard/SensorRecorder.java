/*
 * Shows one day's steps, calories, sleep, workout record, events, UV index, battery, device mode
 * and heart rate, using local storage and a bound sensor service. Service and BLE callbacks feed
 * the views through messageHandler, as numbered messages (what 0 to 7) or posted runnables. The
 * day shown comes from a compact day-shift fragment and a month calendar, and loadDayData redraws
 * it. Live step and calorie totals are kept in fields and saved across views through StatusCache
 * in the default shared preferences. onDestroyView nulls the handler, so callbacks that arrive
 * after the view is gone are dropped.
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
import com.pelvador.ilib.service.ActivityTracker;
import com.pelvador.ilib.service.EventLoggerService;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.service.AbstractServiceListener;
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
import com.pelvador.ilife.ui.SunscreenUtils;
import com.pelvador.ilife.ui.UserEventService;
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

/**
 * The fragment is its own listener for the day-shift fragment, swipes, the event dialog, the event
 * card, choice dialogs and the BLE connect dialog, so the hosting code can reach these callbacks
 * through this one object.
 */
public class SensorRecorder extends Fragment
    implements CompactDateShiftFragment.CompactDateShiftListener,
        SwipeGestureDetector.SwipeListener,
        DashboardDialogFragment.DashboardCallback,
        AltImageCardFragment.ActionListener,
        ChoiceDialog.ChoiceCallback,
    BleConnectDialog.DialogHost{
    private static final String TAG = SensorRecorder.class.getSimpleName();
    private View rootView;
    private TextView statusText;
    private TextView subStatusText;
    private ImageView  statusIcon;
    private ImageView  deviceModeImage;
    private ImageView  batteryImage;
    private ImageView  heartRateIcon;
    private TextView heartRateText;
    private ViewGroup transitionContainer;
    private Button syncButton;
    /**
     * A mode value from CalendarIconIds. It is restored from preferences in onCreateView, replaced
     * by handler message 3 and saved back in onDestroyView.
     */
    private int deviceModeIndex = 0;
    /**
     * Index into batteryIcons. It runs from 0 to 4 because batteryIcons holds five entries, and
     * handler message 2 ignores any index outside that range.
     */
    private int batteryIndex = 4;
    /**
     * -1 means no UV reading yet. The UV button's click handler then shows a "need sync" toast
     * instead of the detail dialog.
     */
    private int uvIndex = (-1);
    private int[] batteryIcons;
    /**
     * Created in onCreateView and set to null in onDestroyView. sendHandlerMessage and the posted
     * runnables check it, so nothing touches views after the view is destroyed.
     */
    private Handler messageHandler;

    private ViewGroup pulseContainer;
    private ObjectAnimator scaleUpAnimator;
    private ObjectAnimator scaleDownAnimator;
    private AnimatorSet pulseAnimatorSet;
    private LayoutTransition layoutTransition;
    /**
     * Not null only while a sunscreen toast is waiting to be shown. The runnable sets it back to
     * null after showing the toast, which lets the next valid measure schedule another one.
     */
    private Handler toastHandler;
    private Runnable toastRunnable;

    private boolean calendarExpanded;
    private boolean isToday;
    /**
     * Live totals from the device for today. -1 means unknown, and loadDayData then falls back to
     * StatusCache. todayTimeSecs records when either value last changed, in seconds.
     */
    private long todaySteps = -1;
    private long todayCalories = -1;
    private long todayTimeSecs = -1;
    /**
     * Start time of the day picked through the date controls. 0 means none has been picked (or a
     * future date was picked); showDetail refuses the step, calorie, sleep and record pages in
     * that case.
     */
    private long currentDisplayMillis;
    private EventDataReceiver eventReceiver;
    /**
     * True between the end of onResume and onPause. Event refreshes, record-card updates and the
     * sunscreen toast are skipped while it is false.
     */
    private boolean resumed;
    private StatusReceiver2 optionsMenuReceiver;
    /**
     * Runs on its own Timer thread and only calls ensureServiceBound, so it rebinds the service
     * every 3 seconds for as long as sensorService stays null.
     */
    private Timer refreshTimer;
    private SensorService sensorService;
    private Animator.AnimatorListener pulseListener;

    private CalendarMonthFragment.DateSelectionListener calendarListener = new CalendarMonthFragment.DateSelectionListener() {
        @Override
        public void onDisplayDateChanged(Date date) {}

        @Override
        public void onTitleClicked() {
            // Clicking the month title collapses the calendar back to the compact day strip. If no
            // day has been picked yet, the strip is reset to shift 0 so that it shows the current
            // day.
            setCalendarExpanded(false);
            if (currentDisplayMillis <= 0) {
                CompactDateShiftFragment dateShiftFragment = (CompactDateShiftFragment) getChildFragmentManager()
                    .findFragmentById(R.id.fragment_shift_calendar);
                if (dateShiftFragment != null) {
                    dateShiftFragment.setShift(0);
                }
            }
        }

        @Override
        public void onDateSelected(Date date) {
            // getDayOffset returns 1 for a date at or after now. Such a date is not passed to the
            // strip; instead the selection is cleared and the current day is reloaded.
            long dayOffset = getDayOffset(date);
            if (dayOffset > 0) {
                currentDisplayMillis = 0;
                loadDayData(System.currentTimeMillis());
                return;
            }
            CompactDateShiftFragment dateShiftFragment = (CompactDateShiftFragment) getChildFragmentManager()
                .findFragmentById(R.id.fragment_shift_calendar);
            if (dateShiftFragment != null) {
                // For a past date dayOffset is zero or negative, for example -3 for three whole
                // days ago, and the strip is moved by that many days.
                dateShiftFragment.setShift(dayOffset);
            }
        }
    };

    private void bindSensorService() {
        Intent svcIntent = new Intent(getActivity(), SensorService.class);
        // Flag 0 binds only to an already running service and does not create it. If the service
        // is not running, sensorService stays null and the refresh timer keeps retrying.
        getActivity().bindService(svcIntent, serviceConnection, 0);
    }

    private void cancelRefreshTimer() {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void ensureServiceBound() {
        if(sensorService == null){
            Logger.warn(TAG, "Service not exit, bind again...");
            bindSensorService();
        }
    }
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            SensorService.LocalBinder binder = (SensorService.LocalBinder)service;
            sensorService = binder.getService();
            // Message 0 is handled on the main thread, where it registers the three listeners and
            // sets the initial status text and sync button state.
            sendHandlerMessage(0,0);
        }

        public void onServiceDisconnected(ComponentName className) {
            // After this, the refresh timer sees null and binds again.
            sensorService  = null;
        }
    };

    public SensorRecorder() {
    }

    public static SensorRecorder newInstance() {
        SensorRecorder self = new SensorRecorder();
        Bundle args = new Bundle();
        self.setArguments(args);
        return self;
    }

    // 1 for a date at or after now, otherwise minus the number of whole days before now
    private long getDayOffset(Date date) {
        Date now = new Date(System.currentTimeMillis());
        if (date.getTime() >= now.getTime()) {
            return 1;
        }
        return -((now.getTime() / 1000 - date.getTime() / 1000) / 86400);
    }

    private boolean isHeartRateSupported() {
        return DeviceUtils.hasCapabilityA(getActivity());
    }

    /**
     * Service states 3, 4 and 5 count as syncing. While syncing, handler message 0 shows the sync
     * text instead of the connection text, and live step and calorie updates are skipped.
     */
    private boolean isSyncing() {
        if (sensorService == null) return false;
        int st = sensorService.getSnrState();
        switch(st) {
        case 3:
        case 4:
        case 5:
            return true;
        default:
            return false;
        }
    }

    /**
     * The argument is boxed as a Long in msg.obj. Each handler case unboxes it with ((Long)
     * msg.obj).longValue(). The message is dropped silently when the handler is null.
     */
    private void sendHandlerMessage(int what, int arg) {
        if(messageHandler != null){
            Message msg = new Message();
            msg.what = what;
            msg.obj = new Long(arg);
            messageHandler.sendMessage(msg);
        }
    }

    private void onEventReceived(EventRecord event) {
        // The received record itself is not used. The event card is rebuilt from storage, and an
        // event list dialog, if one is open, reloads its own items.
        if (!resumed) return;
        refreshEvents();
        DashboardDialogFragment dialog = (DashboardDialogFragment) getChildFragmentManager()
            .findFragmentByTag("DIALOG_EVENT_VIEW");
        if(dialog != null) {
            dialog.reloadItems();
        }
    }

    /**
     * The null check keeps the receiver from being registered twice. unregisterEventReceiver
     * clears the field so that a later registration can happen.
     */
    private void registerEventReceiver() {
        if(eventReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelvador.ilife.ui.FragmentDashboard.data");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            eventReceiver = new EventDataReceiver();
            getActivity().registerReceiver(eventReceiver, filter);
        }
    }

    private void registerStatusReceiver() {
        if(optionsMenuReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(StatusReceiver2.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            optionsMenuReceiver = new StatusReceiver2(new StatusReceiver2.StatusListener () {
                public void onStatusChanged(final int extentType) {
                    // Only status type 2 matters here. It makes the activity rebuild its options
                    // menu.
                    if(extentType == 2) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
            getActivity().registerReceiver(optionsMenuReceiver, filter);
        }
    }

    /**
     * Sets all three summary fragments to empty values (0 of 1 steps, 0 and 0 of 1 calories, no
     * sleep data) before loadDayData fills in the new day. The denominator of 1 keeps the
     * fragments from receiving a zero goal.
     */
    private void resetSummaryFragments() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_percentage);
        if (fragment != null && fragment instanceof StepsPercentageFragment) {
            StepsPercentageFragment percentage = (StepsPercentageFragment)fragment;
            percentage.setValues(0, 1);
        }

        fragment = fm.findFragmentById(R.id.fragment_Circle);
        if (fragment != null && fragment instanceof PercentageFragment) {
            PercentageFragment percentage = (PercentageFragment)fragment;
            percentage.setValues(0, 0, 1);
        }

        fragment = fm.findFragmentById(R.id.fragment_Sleep);
        if (fragment != null && fragment instanceof SleepPercentageFragment) {
            SleepPercentageFragment sleepFragment = (SleepPercentageFragment)fragment;
            sleepFragment.setSleepData(null);
        }
    }

    private void setupLayoutTransition() {
        layoutTransition = new LayoutTransition();
        transitionContainer.setLayoutTransition(layoutTransition);
        // A new LayoutTransition is made each time the calendar is expanded or collapsed, so the
        // 500 ms animation applies to the visibility changes that follow.
        layoutTransition.setDuration(500);
    }

    private void showEventDialog() {
        DataManager dm = new DataManager(getActivity());
        // Records from time 0 up to now in seconds, which covers all stored events up to the
        // present. With none, a toast replaces the dialog.
        ArrayList<EventRecord> todayEvents = dm.queryItemRecords(0, System
            .currentTimeMillis() / 1000);
        if (todayEvents == null || todayEvents.size() <= 0) {
            Toast.makeText(getActivity(), getString(R.string.str_EventList_Empty), Toast.LENGTH_LONG).show();
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        DashboardDialogFragment dialog = (DashboardDialogFragment) fm.findFragmentByTag("DIALOG_EVENT_VIEW");
        // The tag lookup keeps a second dialog from opening when one is already showing.
        if(dialog == null) {
            dialog = DashboardDialogFragment.newInstance("");
            dialog.show(fm, "DIALOG_EVENT_VIEW");
        }
    }

    /**
     * Scene selects the page: 0 steps, 1 calories, 2 sleep and 5 heart rate open a history page
     * with flag 0; 3 opens the step page with flag 1; 4 opens the UV dialog for measure. Any other
     * value does nothing.
     */
    private void showDetail(int scene, int measure) {
        MainActivity ma = (MainActivity) getActivity();
        if(ma == null) {
            return;
        }
        if(scene == 0 || scene == 1 || scene == 2 || scene == 3) {
            // Scenes 0 to 3 need a picked day that is not in the future. Right after start,
            // currentDisplayMillis is 0, so these buttons do nothing until the user changes the
            // date.
            if(currentDisplayMillis == 0 || currentDisplayMillis > System.currentTimeMillis()) {
                return;
            }
        }
        long timeMillis = 0;
        FragmentManager gfm = getChildFragmentManager();
        CompactDateShiftFragment dateShift = (CompactDateShiftFragment) gfm.findFragmentById(R.id.fragment_shift_calendar);
        if (dateShift != null) {
            // The history page opens at the time selected in the day strip, or at 0 when the strip
            // is missing.
            timeMillis = dateShift.getSelectedTime();
        }

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = (UvDetailDialogFragment) gfm.findFragmentByTag("DIALOG_UV_PROTECTION");
        // Opens nothing while the UV dialog is showing or a history page already fills the
        // activity container, so repeated taps do not stack screens.
        if (fragment != null) {
            Logger.warn("DEBUG_TAG", "UV Protection existed!");
            return;
        }
        fragment = ma.getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null && fragment instanceof HistoryFragment) {
            Logger.warn("DEBUG_TAG", "WorkoutHistoryFragment existed!");
            return;
        }

        if( scene == 0 || scene == 1 || scene == 2 || scene == 5 ) {
            InspectAttr.PageType pt = InspectAttr.PageType.PAGE_STEP;
            if( scene == 0 ) {
                pt = InspectAttr.PageType.PAGE_STEP;
            } else if( scene == 1 ) {
                pt = InspectAttr.PageType.PAGE_COLORIE;
            } else if( scene == 2 ) {
                pt = InspectAttr.PageType.PAGE_SLEEP;
            } else if( scene == 5 ) {
                pt = InspectAttr.PageType.PAGE_HRATE;
            }
            HistoryFragment hf = HistoryFragment.newInstance(0, pt, timeMillis, 0);
            ma.showFragment(hf);
            return;

        } else if( scene == 3 ) {
            HistoryFragment hf = HistoryFragment.newInstance(0, InspectAttr.PageType.PAGE_STEP, timeMillis, 1);
            ma.showFragment(hf);
            return;

        } else if( scene == 4 ) {
            UvDetailDialogFragment uv = UvDetailDialogFragment.newInstance(measure);
            uv.show(fm, "DIALOG_UV_PROTECTION");
            return;
        }

    }

    /**
     * Builds the one-line text shown on the event card from the event type, and uses the JSON in
     * the event's text value for some types. Types with no branch here produce an empty string.
     */
    private String getEventDescription(EventRecord event) {
        String res = "";
        WatchSettings settings = ((iLifeApp) getActivity().getApplication()).getDeviceManager();
        JSONObject jsoDetail = null;
        String debug = event.getTextValue();
        event.getLongValue();
        long eventType = event.getType();
        if( debug != null && debug.length() > 0 ) {
            // jsoDetail stays null when the text is empty or not valid JSON. The 105 branch
            // catches any exception, so the null case there leaves res empty.
            jsoDetail = parseJson(debug);
        }
        long integerValue = 0;
        if (eventType == 101) {
            res = getString(R.string.str_EventList_UnregDevice);
        } else if (eventType == 201) {
            res = getString(R.string.evt_Device_Free_Fall_Detected);
        } else if (eventType == 202) {
            res = getString(R.string.evt_Device_Fall_Detected_Ack_Timeout);
        } else if (eventType == 102) {
            // When the device profile has no name, the generic device string is used in its place.
            String devName = settings.getProfileName();
            if (devName == null || devName.length() <= 0) {
                devName = getString(R.string.iLIFE_v2);
            }
            res = String.format(getString(R.string.str_EventDetail_BleConnect), devName);
        } else if (eventType == 106) {
            FitnessPalsSettings fpSettings = FitnessPalsSettings.load(getActivity());
            // A logged-in user name is preferred over the device name in the message.
            if(!TextUtils.isEmpty(fpSettings.userName)) {
                res = String.format(getString(R.string.event_movip_not_paired), fpSettings.userName);
            }
            else {
                String devName = settings.getProfileName();
                if (devName == null || devName.length() <= 0) {
                    devName = getString(R.string.iLIFE_v2);
                }
                res = String.format(getString(R.string.event_movip_not_paired), devName);
            }
        } else if (eventType == 204) {
            res = DeviceUtils.replaceDeviceNames(getActivity(), getString(R.string.event_q50_rssi_alert));
        } else if (eventType == 103) {
            res = getString(R.string.str_View_QuickCard_InactivitiText);
        } else if (eventType == 203) {
            res = DeviceUtils.getStringForDevice(getActivity(), R.string.notification_fragment_over_inactive_subject);
        } else if (eventType == 104) {
            res = getString(R.string.str_BigMoveReminder_Text);
        } else if (eventType == 205) {
            res = getString(R.string.str_low_battery);
        } else if (eventType == 105) {
            try {
                integerValue = jsoDetail.getLong("index");
                // The stored UV index is turned into advice text by UvAdvice. Any failure,
                // including a missing "index" key, leaves res empty.
                res = UvAdvice.tipForIndex(getActivity(), integerValue);
            } catch (Exception e) {
            }
        } else if (eventType == 206) {
            try {
                integerValue = jsoDetail.getLong("current");
                // The level is capped at 11 before it picks the label. For example, "current": 14
                // shows as 11 with the label for level 11.
                if (integerValue >= 11) integerValue = 11;
                String modifiedRes = String.format(getString(R.string.str_sunscreen_startedetail_title),
                    integerValue, getActivity().getString(SunscreenUtils.getUvLevelLabelRes((int) integerValue)));
                res = modifiedRes;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (eventType == 301) {
            String modifiedRes = String.format(getString(R.string.str_EventDetail_BatteryStatus), settings.getProfileName());
            res = DeviceUtils.replaceDeviceNames(getActivity(), modifiedRes);
        } else if (eventType == 302) {
            FitnessPalsSettings.GcmMessage gcmMsg = FitnessPalsSettings.GcmMessage.parseFull(getActivity(), event.getTextValue());
            long messageCount = event.getLongValue();
            if(gcmMsg != null) {
                // A count of 0 or 1 shows one message as "title : message". Higher counts use the
                // str_gcm_message format.
                if (messageCount <= 1) { //Singular
                    res = String.format("%s : %s", gcmMsg.title, gcmMsg.message);
                } else { // Plural
                    try {
                        // The format string is first tried with (count, title). If that throws,
                        // res stays empty and the call is retried with the arguments swapped, so
                        // translations that order the placeholders either way can work. If both
                        // throw, res stays empty.
                        res = String.format(getActivity().getString(R.string.str_gcm_message), messageCount, gcmMsg.title);
                    } catch (Exception e) { }
                    if (res.isEmpty()) {
                        try {
                            res = String.format(getActivity().getString(R.string.str_gcm_message), gcmMsg.title, messageCount);
                        } catch (Exception e) { }
                    }
                }
            }
        } else if (eventType == 107) {
            res = String.format("%s: %s", getString(R.string.notification_timezone_title), getString(R.string.notification_timezone_change));
        } else if (eventType == 108) {
            res = String.format("%s: %s", getString(R.string.str_dashboard_msg_future_location),getString(R.string.str_dashboard_msg_future_location_desc));
        } else if (eventType == 109) {
            res = getString(R.string.notification_celsius_new_settings_title);

        } else {
            res = "";
        }
        return res;
    }

    private JSONObject parseJson(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the last entry getEntries gives for the local calendar day that contains ms, from
     * 00:00:00 to 23:59:59 in seconds, or null if the day has none. updateRecordCard uses it to
     * choose which record card to show.
     */
    private ExerciseSummary getLastExercise(long ms) {
        Date lastExerciseDate = new Date(ms);
        WatchSettings.getInstance(getActivity());

        DataManager dm = new DataManager(getActivity());

        // Milliseconds are not cleared, so startMs keeps the millisecond part of ms. The division
        // by 1000 below drops it.
        lastExerciseDate.setHours(0);
        lastExerciseDate.setMinutes(0);
        lastExerciseDate.setSeconds(0);
        long startMs = lastExerciseDate.getTime();
        lastExerciseDate.setHours(23);
        lastExerciseDate.setMinutes(59);
        lastExerciseDate.setSeconds(59);
        long endMs = lastExerciseDate.getTime();

        ArrayList<ExerciseSummary> exList = dm.getEntries(startMs / 1000, endMs / 1000);
        if (exList.size() >= 1) {
            ExerciseSummary ex = exList.get( exList.size() - 1 );
            return ex;
        }

        return null;
    }

    /**
     * One beat lasts 60000 / hrRate ms. The set grows the container to 1.15x in 50 ms and then
     * shrinks it back over the rest of the beat. Callers pass only positive rates.
     */
    private void startPulseAnimation(int hrRate) {
        if (isResumed() == false) return;

        // For example, 75 bpm gives 1000 / 1.25 = 800 ms per beat, so the shrink step lasts 750
        // ms.
        float ms = (1000) / (hrRate / 60.0f);

        if (pulseListener == null) {
            pulseListener = new Animator.AnimatorListener() {
                // Set when the set is cancelled. On the end callback that follows, the listener
                // removes itself instead of starting another cycle, so stopPulseAnimation really
                // stops the loop.
                private boolean cancel = false;

                public void onAnimationStart(Animator animation) {}
                public void onAnimationRepeat(Animator animation) {}
                public void onAnimationEnd(Animator animation) {
                    if(cancel) {
                        pulseListener = null;
                        return;
                    }
                    // Each cycle builds a new AnimatorSet around the same two animators. A new
                    // rate written into scaleDownAnimator's duration therefore takes effect on the
                    // next beat.
                    pulseAnimatorSet = new AnimatorSet();
                    pulseAnimatorSet.addListener(pulseListener);
                    pulseAnimatorSet.play(scaleDownAnimator).after(
                        scaleUpAnimator);
                    pulseAnimatorSet.start();
                }
                public void onAnimationCancel(Animator animation) {
                    cancel = true;
                }
            };
        }

        if (scaleUpAnimator == null) {
            scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(
                pulseContainer,
                PropertyValuesHolder.ofFloat("scaleX", 1.15f),
                PropertyValuesHolder.ofFloat("scaleY", 1.15f));
            scaleUpAnimator.setDuration(50);
        }
        if (scaleDownAnimator == null) {
            scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(
                pulseContainer,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f));
        }
        // Updated on every call, even while a cycle is running. A set is started only when none
        // exists, so repeated heart-rate readings only change the tempo.
        scaleDownAnimator.setDuration((long) ms - 50);
        if (pulseAnimatorSet == null) {
            pulseAnimatorSet = new AnimatorSet();
            pulseAnimatorSet.addListener(pulseListener);
            pulseAnimatorSet.play(scaleDownAnimator).after(scaleUpAnimator);
            pulseAnimatorSet.start();
        }
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                ensureServiceBound();
            }
        };
        // First run after 3 s, then every 3 s. The task runs on the Timer's background thread, not
        // on the main thread.
        refreshTimer.schedule(task, 3000, 3000);
    }

    /**
     * Cancelling triggers the listener's cancel callback and then its end callback, which drops
     * the listener. All animator fields are cleared so the next start builds fresh objects for the
     * current view.
     */
    private void stopPulseAnimation() {
        if (pulseAnimatorSet != null) {
            pulseAnimatorSet.cancel();
        }
        pulseAnimatorSet = null;
        scaleUpAnimator = null;
        scaleDownAnimator = null;
    }

    /**
     * Collapsed shows the compact strip and its content; expanded shows the month calendar and
     * hides the regular shift content. The choice is saved under MA_LAST_CALENDAR_EXPAND, and
     * onCreateView restores it.
     */
    private void setCalendarExpanded(boolean expand) {
        calendarExpanded = expand;
        setupLayoutTransition();

        ViewGroup  calendarContainer = (ViewGroup) rootView.findViewById(R.id.fragment_shift_calendar);
        calendarContainer.setVisibility( !expand ? View.VISIBLE : View.GONE);
        calendarContainer = (ViewGroup) rootView.findViewById(R.id.fragment_calendar);
        calendarContainer.setVisibility( expand ? View.VISIBLE : View.GONE);
        ViewGroup shiftContainer = (ViewGroup) rootView.findViewById(R.id.compact_shift_content);
        shiftContainer.setVisibility( !expand ? View.VISIBLE : View.GONE);
        shiftContainer = (ViewGroup) rootView.findViewById(R.id.shift_content);
        shiftContainer.setVisibility( expand ? View.GONE : View.VISIBLE);

        Context context = getActivity();
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putBoolean("MA_LAST_CALENDAR_EXPAND", calendarExpanded)
            .commit();
    }

    private void unregisterEventReceiver() {
        if (eventReceiver != null) {
            getActivity().unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
    }

    private void unregisterStatusReceiver() {
        if (optionsMenuReceiver != null) {
            getActivity().unregisterReceiver(optionsMenuReceiver);
            optionsMenuReceiver = null;
        }
    }

    private void unbindSensorService() {
        getActivity().unbindService(serviceConnection);
    }

    /**
     * todayCalories is the total for the day; diffCalories is that total minus the baseline burn
     * so far. diffCalories is clamped to between 0 and the total, and all three values are divided
     * by 1000 for the circle, so 1500 shows as 1.
     */
    private void updateCalories(long todayCalories, long diffCalories, boolean updateRecord) {
        Activity activity = getActivity();
        iLifeApp application = (iLifeApp) activity.getApplication();
        WatchSettings deviceManager = application.getDeviceManager();
        int goalCalories = deviceManager.getGoalCalories();

        if (diffCalories <= 0) diffCalories = 0;
        if (diffCalories >= todayCalories) diffCalories = todayCalories;

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_Circle);
        if (fragment != null) {
            PercentageFragment percentage = (PercentageFragment)fragment;
            percentage.setValues(todayCalories / 1000, diffCalories / 1000, goalCalories / 1000);
        }
        // Only live updates (handler message 6) pass true, which broadcasts an event record of
        // type 1 with the current calorie total.
        if (updateRecord) {
            long currentMs = System.currentTimeMillis();
            EventRecord eventRecord = new EventRecord(currentMs / 1000,
                1, todayCalories);
            EventLoggerService.sendEventBroadcast(activity, eventRecord);
        }
    }

    /**
     * Redraws the summaries for the local day that contains currentMs. The stored daily record
     * gives the base values; live fields or StatusCache then override steps and calories when they
     * belong to the same day.
     */
    private void loadDayData(long currentMs) {
        resetSummaryFragments();
        updateRecordCard(currentMs);

        Date currnetDate = new Date(currentMs);
        Date today = new Date(System.currentTimeMillis());
        long timeMs = System.currentTimeMillis();
        // Stored in the field, so the BLE listener pushes live step and calorie values only while
        // the current day is shown.
        this.isToday = currnetDate.getYear() == today.getYear()
            && currnetDate.getMonth() == today.getMonth()
            && currnetDate.getDate() == today.getDate();

        currnetDate.setHours(0);
        currnetDate.setMinutes(0);
        currnetDate.setSeconds(0);
        long startMs = currnetDate.getTime();

        currnetDate.setHours(23);
        currnetDate.setMinutes(59);
        currnetDate.setSeconds(59);
        // currnetDate is left at 23:59:59 of the displayed day. The year, month and day
        // comparisons with the cache date below still hold.
        currnetDate.getTime();

        DataManager dm = new DataManager(getActivity());
        ArrayList<DailyRecord> eventList = new ArrayList<DailyRecord>();
        DailyRecord dailyRecord = dm.getDailyRecord(startMs / 1000, 1);
        if (dailyRecord != null) {
            eventList.add(0, dailyRecord);
        }
        // There is no stored record for the day, so steps and calories come only from live values
        // or the cache, and both default to 0.
        if (eventList.size() <= 0) {
            long todaySteps = 0;
            long todayClories = 0;
            long diffClories = 0;

            StatusCache statusCache = StatusCache.load(getActivity());
            if (this.todaySteps != -1 && this.todayCalories != -1) {
                // Live values are used only when the current day is shown and they were recorded
                // today. The cached extra calories are added on top.
                if (isToday && DeviceUtils.isSameDay(todayTimeSecs, System.currentTimeMillis() / 1000)) {
                    todaySteps = this.todaySteps;
                    todayClories = this.todayCalories + statusCache.diffCalories;
                }
            } else if (statusCache != null && statusCache.dateTimeSec != -1) {
                Date chacheDate = new Date(statusCache.dateTimeSec * 1000);
                if (currnetDate.getYear() == chacheDate.getYear()
                    && currnetDate.getMonth() == chacheDate.getMonth()
                    && currnetDate.getDate() == chacheDate.getDate()) {
                    todaySteps = statusCache.steps;
                    todayClories = statusCache.calories + statusCache.diffCalories;
                }
            }
            updateSteps(todaySteps, false);

            timeMs = System.currentTimeMillis();
            currnetDate = new Date(timeMs);
            currnetDate.setHours(0);
            currnetDate.setMinutes(0);
            currnetDate.setSeconds(0);
            long todayZero = currnetDate.getTime();

            double secRateValue = (double) CommonUtils.getCalorieRatePerSecond(getActivity());

            long time = (timeMs - todayZero) / 1000;
            // The extra burn is the total minus the baseline so far today. At 12:00, 43200 s at
            // 0.02 per second gives 864, so a total of 1500 leaves 636. The baseline is always
            // measured against the current day, even when a past day is displayed.
            diffClories = todayClories - (long) (time * secRateValue);
            updateCalories(todayClories, diffClories, false);
            return;
        }

        DailyRecord event = eventList.get(0);
        long todaySteps = 0;
        long todayClories = 0;
        long diffClories = 0;

        WatchSettings settings = ((iLifeApp) getActivity().getApplication()).getDeviceManager();
        settings.getGoalSteps();
        settings.getGoalCalories();

        // For the current day the record supplies values computed from stored data through
        // getCompSteps and getCompCalories. A past day uses its stored totals.
        if (CommonUtils.isSameDay(timeMs / 1000, event.getDate())) {
            todaySteps = event.getCompSteps(dm);
        } else {
            todaySteps = event.getSteps();
        }
        todaySteps = todaySteps < 0 ? 0 : todaySteps;


        if (CommonUtils.isSameDay(timeMs / 1000, event.getDate())) {
            todayClories = event.getCompCalories(dm);
        } else {
            todayClories = event.getCalories(true);
        }

        double secRateValue = event.getCalorieRate();
        if (!CommonUtils.isSameDay(timeMs / 1000, event.getDate())) {
            // A finished day uses a full 86400 seconds of baseline. The current day uses the
            // seconds since local midnight.
            diffClories = (long) (86400 * secRateValue);
        } else {
            timeMs = System.currentTimeMillis();
            Date todayDate = new Date(timeMs);
            todayDate.setHours(0);
            todayDate.setMinutes(0);
            todayDate.setSeconds(0);
            long todayZero = todayDate.getTime();
            diffClories = (long) (((timeMs - todayZero) / 1000) * secRateValue);
        }

        todayClories = todayClories < 0 ? 0 : todayClories;

        long burnedCalories = diffClories;


        DailyRecord.Summary sleepSummary = event.toSummary();

        StatusCache statusCache = StatusCache.load(getActivity());
        Logger.debug(TAG,  "TodayInfoCache -> " + statusCache.toString());
        // Same override as in the branch above, but here the live values replace the record only
        // when isToday, with no check of todayTimeSecs.
        if (this.todaySteps != -1 && this.todayCalories != -1) {
            if (isToday) {
                todaySteps = this.todaySteps;
                todayClories = this.todayCalories + statusCache.diffCalories;
            }
        } else if (statusCache.dateTimeSec != -1) {
            Date chacheDate = new Date(statusCache.dateTimeSec * 1000);
            if (currnetDate.getYear() == chacheDate.getYear()
                && currnetDate.getMonth() == chacheDate.getMonth()
                && currnetDate.getDate() == chacheDate.getDate()) {
                todaySteps = statusCache.steps;
                todayClories = statusCache.calories + statusCache.diffCalories;
            }
        }
        updateSteps(todaySteps, false);
        // The calorie circle receives the total and the total minus the baseline. updateCalories
        // clamps the difference to between 0 and the total.
        updateCalories(todayClories, todayClories - burnedCalories, false);
        updateSleep(sleepSummary);
    }

    private void setSubStatusText(String text) {
        if (subStatusText == null)
            return;
        // An empty string hides the sub-status line but keeps its space, since INVISIBLE is used
        // rather than GONE.
        if(text.length() <= 0){
            subStatusText.setVisibility(View.INVISIBLE);
        }
        else {
            subStatusText.setVisibility(View.VISIBLE);
            subStatusText.setText(text);
        }
    }

    private void setStatusText(int resId, boolean anime) {
        Context context = getActivity();
        if (statusText != null && context != null) {
            String text = context.getString(resId);
            statusText.setText(text);
            // The animated status icon shows only when anime is true, for the waking and sync
            // states.
            statusIcon.setVisibility(anime ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void refreshEvents() {
        String text = "";
        // -1 tells the card that there are no events. Otherwise the card gets the total number of
        // events and the description of the first one.
        int count = -1;
        DataManager dataManager = new DataManager(getActivity());
        long nowSec = System.currentTimeMillis() / 1000;
        ArrayList<EventRecord> eventList = dataManager.getAllEntries();
        AltImageCardFragment fragment = null;
        if (eventList != null && eventList.size() > 0) {
            EventRecord event = eventList.get(0);
            text = getEventDescription(event);
            count = eventList.size();
        } else {
            text = getString(R.string.str_EventList_Empty);
        }

        fragment = AltImageCardFragment.newInstance(text, count);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.event_content, fragment);
        ft.commit();

        // A stored event of type 201 or 202 anywhere in the range redraws the month calendar.
        ArrayList<EventRecord> evList = dataManager.queryItemRecords(0, nowSec);
        for(int i = 0; i < evList.size(); i++){
            EventRecord ev = evList.get(i);
            if((ev.getType() == 201)
                || (ev.getType() == 202)){
                refreshCalendar();
                break;
            }
        }

        if(eventList != null) {
            Context context = getActivity();
            long lastEventId = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(UserEventService.LAST_EVENT_ID_KEY, -1);
            // If a last-event id was saved and no stored event has that key, a notification is
            // shown. -1 means no id was ever saved.
            if(lastEventId != -1){
                boolean notPacked = true;
                for(int i = 0; i < eventList.size(); i++){
                    EventRecord event = eventList.get(i);
                    if(event.getDbKey() == lastEventId){
                        notPacked = false;
                        break;
                    }
                }
                if(notPacked == true){
                    DeviceUtils.showNotification(getActivity(), getString(R.string.str_iLIFE_Sync_Failed_Lost));
                }
            }
        }
    }

    /**
     * Moves the month calendar to the day selected in the compact strip. The second argument to
     * setDisplayDate is passed as true.
     */
    private void refreshCalendar() {
        FragmentManager gfm = getChildFragmentManager();
        CompactDateShiftFragment dateShiftFragment = (CompactDateShiftFragment) gfm.findFragmentById(R.id.fragment_shift_calendar);
        if (dateShiftFragment != null) {
            long timeMillis = dateShiftFragment.getSelectedTime();
            Date date = new Date(timeMillis);

            CalendarMonthFragment calendarFragment = (CalendarMonthFragment) gfm.findFragmentById(R.id.fragment_calendar);
            if (calendarFragment != null) {
                calendarFragment.setDisplayDate(date, true);
            }
        }

    }

    private void updateSleep(DailyRecord.Summary summary) {
        FragmentManager fm = getChildFragmentManager();
        SleepPercentageFragment sleepFragment = (SleepPercentageFragment) fm.findFragmentById(R.id.fragment_Sleep);
        if (sleepFragment != null) {
            sleepFragment.setSleepData(summary);
        }
    }

    private void updateSteps(long todaysteps, boolean updateRecord) {
        Activity activity = getActivity();
        iLifeApp application = (iLifeApp) activity.getApplication();
        WatchSettings dm = application.getDeviceManager();
        // Like updateCalories: only live updates pass updateRecord, which broadcasts an event
        // record of type 2 holding the step count.
        int goalSteps = dm.getGoalSteps();

        FragmentManager fm = getChildFragmentManager();
        StepsPercentageFragment percentage = (StepsPercentageFragment) fm.findFragmentById(R.id.fragment_percentage);
        if (percentage != null) {
            percentage.setValues(todaysteps, goalSteps);
        }
        if (updateRecord) {
            long currentMs = System.currentTimeMillis();
            EventRecord eventRecord = new EventRecord(currentMs / 1000,
                2, todaysteps);
            EventLoggerService.sendEventBroadcast(getActivity(), eventRecord);
        }
    }

    /**
     * The UV fragment can sit in either the UV slot or the ranking slot, depending on which one
     * updateActionButtons filled. The UV slot is checked first.
     */
    private void updateUvIndex(int uvIndex) {

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_uv);
        UvIndexFragment2 uvFragment = null;

        if (fragment != null && fragment instanceof UvIndexFragment2) {
            uvFragment = (UvIndexFragment2) fragment;
            uvFragment.setUvIndex(uvIndex);
            return;
        }

        fragment = fm.findFragmentById(R.id.fragment_ranking);

        if(fragment != null && fragment instanceof UvIndexFragment2) {
            uvFragment = (UvIndexFragment2) fragment;
            uvFragment.setUvIndex(uvIndex);
        }
    }

    /**
     * Chooses the record card: no exercise today gives NoRecordTodayFragment; an exercise on the
     * day gives DailySummaryCardFragment; a past day with none gives NoRecordFragment. A card of
     * the right type is reused (the summary card is updated in place) rather than replaced.
     */
    private void updateRecordCard(long timeMillis) {
        if (!resumed) return;

        Date currentDate = new Date(timeMillis);
        Date today = new Date(System.currentTimeMillis());
        boolean isToday = currentDate.getYear() == today.getYear()
            && currentDate.getMonth() == today.getMonth()
            && currentDate.getDate() == today.getDate();

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.record_content);
        FragmentTransaction ft = null;
        ExerciseSummary lastSummary = getLastExercise(timeMillis);
        if (isToday && lastSummary == null) {
            if (fragment != null && fragment instanceof NoRecordTodayFragment) {
                // ignore
            } else {
                ft = fm.beginTransaction();
                fragment = NoRecordTodayFragment.newInstance();
                ft.replace(R.id.record_content, fragment);
                ft.commit();
            }
        } else if (lastSummary != null) {
            if (fragment != null && fragment instanceof DailySummaryCardFragment) {
                DailySummaryCardFragment daiFragment = (DailySummaryCardFragment) fragment;
                daiFragment.updateSummary(timeMillis);
            } else {
                ft = fm.beginTransaction();
                fragment = DailySummaryCardFragment.newInstance( timeMillis );
                ft.replace(R.id.record_content, fragment);
                ft.commit();
            }
        } else {
            if (fragment != null && fragment instanceof NoRecordFragment) {
                // ignore
            } else {
                ft = fm.beginTransaction();
                fragment = NoRecordFragment.newInstance();
                ft.replace(R.id.record_content, fragment);
                ft.commit();
            }
        }
    }

    @Override // DashboardCallback
    public void onDismissed() {
        if(resumed) {
            refreshEvents();
        }
    }

    @Override
    public void onDateTextClicked() {
        setCalendarExpanded(true);

        CalendarMonthFragment calendarFragment = (CalendarMonthFragment) getChildFragmentManager().findFragmentById(R.id.fragment_calendar);
        if (calendarFragment != null) {
            // When no day has been picked yet, the calendar opens at the current date.
            long selMs = currentDisplayMillis > 0 ? currentDisplayMillis : System.currentTimeMillis();

            Date selectedDate = new Date(selMs);
            calendarFragment.setCurrentDate(selectedDate);
        }
    }

    @Override
    public void onDateChanged(long timeMillis) {
        // Saving the time here is what lets showDetail open pages for the chosen day.
        this.currentDisplayMillis = timeMillis;
        loadDayData(timeMillis);

        CalendarMonthFragment calendarFragment = (CalendarMonthFragment) getChildFragmentManager()
            .findFragmentById(R.id.fragment_calendar);
        if (calendarFragment != null) {
            calendarFragment.setCurrentDate(new Date(timeMillis));
        }
    }

    @Override // ActionListener
    public void onActionClick() {
        showEventDialog();
    }

    @Override // DialogHost
    public DeviceSettings getProfile() {
        Activity activity = getActivity();
        iLifeApp application = (iLifeApp) activity.getApplication();
        return application.getDeviceManager().buildWatchInfo();
    }

    @Override // DialogHost
    public void onResultCode(int resultCode) {
        // Only a successful connection clears the pending-sync flag and rebuilds the options menu.
        // Other result codes change nothing.
        if(resultCode == BleConnectDialog.RESULT_SUCCESS) {
            Context context = getActivity();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean("MA_SYNC_PENDING", false).commit();
            getActivity().invalidateOptionsMenu();
        }
    }

    public class EventDataReceiver extends BroadcastReceiver {
        public EventDataReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The event arrives as JSON in the MA_USER_EVENT_DATA extra and is parsed into a
            // record before it is passed on.
            if (action.equals("com.pelvador.ilife.ui.FragmentDashboard.data")) {
                String eventData = intent.getStringExtra("MA_USER_EVENT_DATA");
                EventRecord event = new EventRecord();
                event.fromJson(eventData);
                onEventReceived(event);
            }
        }
    }

    /**
     * Snapshot of today's device totals, stored as JSON under MA_KEY_TODAY_INFO_CACHE. onPause
     * writes it and loadDayData reads it when no live values exist. diffCalories holds extra
     * calories added on top of the device total.
     */
    public static class StatusCache {
        public long dateTimeSec;
        public long steps;
        public long calories;
        public long diffCalories;

        /**
         * A new cache has dateTimeSec 0. Readers treat only -1 as invalid, so this one is checked
         * against its date like any other.
         */
        public StatusCache() {
            dateTimeSec = 0;
            steps = 0;
            calories = 0;
            diffCalories = 0;
        }

        public StatusCache(String cache) {
            JSONObject jso;
            try {
                jso = new JSONObject(cache);
                dateTimeSec = jso.getInt("dateTimeSec");
                steps = jso.getInt("steps");
                calories = jso.getInt("calories");
            } catch (Exception e) {
                // Unreadable JSON or a missing required key marks the cache invalid with -1, and
                // readers skip it.
                dateTimeSec = -1;
                return;
            }
            try {
                // diff_calories is optional. If it is missing, the value stays 0.
                diffCalories = jso.getInt("diff_calories");
            } catch (Exception e) {
            }
        }

        public static StatusCache load(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String cache = prefs.getString("MA_KEY_TODAY_INFO_CACHE", "");
            StatusCache statusCache;
            if (cache.length() <= 0)
                statusCache = new StatusCache();
            else {
                statusCache = new StatusCache(cache);
                long timeSec = System.currentTimeMillis() / 1000;
                // diffCalories applies only to the day the cache was written. On any other day it
                // is reset to 0, while steps and calories are kept for the date checks in
                // loadDayData.
                if (DeviceUtils.isSameDay(statusCache.dateTimeSec, timeSec) == false) {
                    statusCache.diffCalories = 0;
                }
            }
            return statusCache;
        }

        public static void save(Context context, StatusCache update) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("MA_KEY_TODAY_INFO_CACHE", update.toString())
                .commit();
        }

        public String toString() {
            JSONObject jso = new JSONObject();
            try {
                jso.put("dateTimeSec", dateTimeSec);
                jso.put("steps", steps);
                jso.put("calories", calories);
                jso.put("diff_calories", diffCalories);
                return jso.toString();
            } catch (Exception e) {
            }
            // Returned only if building the JSON fails. The load constructor then marks such a
            // cache invalid.
            return "";
        }
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the fields written by onSaveInstanceState, so live totals and the picked day
        // survive recreation.
        if(savedInstanceState != null) {
            isToday = savedInstanceState.getBoolean("m_isToday");
            todaySteps = savedInstanceState.getLong("m_todaySteps");
            todayCalories = savedInstanceState.getLong("m_todayCalories");
            todayTimeSecs = savedInstanceState.getLong("m_todayTimeSecs");
            currentDisplayMillis = savedInstanceState.getLong("m_curDispMillisSec");
            uvIndex = savedInstanceState.getInt("m_uvIndex");
        }

        // Reads five battery drawable ids from the resource array. Index 4 is the default level.
        batteryIcons = new int[5];
        TypedArray taDimen = getActivity().getResources().obtainTypedArray(
            R.array.MA_ARRAY_FRAGMENT_CALENDAR_DEVICE_BATTERY);
        for (int i = 0; i < batteryIcons.length; i++) {
            batteryIcons[i] = taDimen.getResourceId(i, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context context = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A key that was never saved falls back to a drawable id. Any value that is not one of the
        // six listed modes becomes MODE_DEFAULT.
        int modeIndex = prefs.getInt("MA_LAST_DEVICE_MODE_IDX", R.drawable.quick_car_ic_22);
        if (    modeIndex != CalendarIconIds.MODE_DEFAULT
            &&  modeIndex != CalendarIconIds.MODE_SYNC_REQUEST
            &&  modeIndex != CalendarIconIds.MODE_SECOND
            &&  modeIndex != CalendarIconIds.MODE_FOURTH
            &&  modeIndex != CalendarIconIds.MODE_FIFTH
            &&  modeIndex != CalendarIconIds.MODE_SIXTH) {
            modeIndex = CalendarIconIds.MODE_DEFAULT;
        }
        this.deviceModeIndex = modeIndex;
        this.batteryIndex = prefs.getInt("MA_LAST_DEVICE_BATTERY_IDX", 4);
        messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Messages are ignored until the service is bound and while the fragment is
                // detached. A status message sent before binding is therefore lost, not queued.
                if (sensorService == null) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                int what = msg.what;
                switch (what) {
                    // Sent when the service connects. It registers the three listeners, which
                    // onDestroyView removes again. The sync button is enabled only in state 2, and
                    // a sync in progress returns early and leaves it as it is.
                    case 0:
                        sensorService.addSnrListener(connectionListener);
                        sensorService.addBleListener(deviceListener);
                        sensorService.addHrListener(serviceCallback);
                        if (isSyncing() == true) {
                            setStatusText(R.string.ma_ble_device_sync, true);
                            return;
                        }
                        int state = sensorService.getSnrState();
                        if (state == 2) {
                            setStatusText(R.string.stat_connectedtext, false);
                        } else if (state == 0) {
                            setStatusText(R.string.stat_notconnectedtext, false);
                        } else {
                            setStatusText(R.string.stat_wakingtext, true);
                        }
                        syncButton.setEnabled(state == 2);
                        break;
                    // msg.obj holds a status code: 0, 1 and 2 set the connection text; 3, 4 and 5
                    // set the sync texts; 100 adds tracker counters. Codes 0, 1 and 3 to 5 also
                    // reset the UV index to -1.
                    case 1:
                        int pendingSync = (int) ((Long) msg.obj).longValue();
                        switch (pendingSync) {
                            case 0:
                                setStatusText(R.string.stat_notconnectedtext, false);
                                setSubStatusText("");
                                uvIndex = (-1);
                                updateUvIndex(uvIndex);
                                break;
                            case 1:
                                setStatusText(R.string.stat_wakingtext, true);
                                setSubStatusText("");
                                uvIndex = (-1);
                                updateUvIndex(uvIndex);
                                break;
                            case 2:
                                setStatusText(R.string.stat_connectedtext, false);
                                setSubStatusText("");
                                break;
                            case 3:
                                uvIndex = (-1);
                                updateUvIndex(uvIndex);
                                setStatusText(R.string.ma_ble_device_sync, true);
                                break;
                            case 4:
                                uvIndex = (-1);
                                updateUvIndex(uvIndex);
                                setStatusText(R.string.stat_end_synctext, true);
                                break;
                            case 5:
                                uvIndex = (-1);
                                updateUvIndex(uvIndex);
                                setStatusText(R.string.stat_continuing_synctext, true);
                                break;
                            case 100:
                                if(statusText != null) {
                                    final String cacheText = statusText.getText().toString();
                                    // Keeps the text before the first "|" so repeated updates do
                                    // not pile up. For example, "Syncing|T:..." becomes "Syncing".
                                    // A "|" at index 0 keeps the whole text.
                                    int ping = cacheText.indexOf("|");
                                    String sync = ping >= 1 ? cacheText.substring(0, ping) : cacheText;
                                    String front = new ActivityIconProvider(getActivity()).format(ActivityTracker.getLastRecordTime());
                                    String text = String.format("%s|T:%s|1ms:%d|3ms:%d\r\n1min->20 or 3min->40", sync, front, ActivityTracker.getOneMinuteCount(), ActivityTracker.getThreeMinuteCount());
                                    statusText.setText(text);
                                }
                                break;
                        }
                        break;
                    case 2:
                        int battery = (int) ((Long) msg.obj).longValue();
                        // Indices outside 0 to 4 are ignored, so a bad battery level cannot index
                        // past batteryIcons.
                        if (battery >= 0 && battery < batteryIcons.length) {
                            batteryIndex = battery;
                            batteryImage.setImageResource(batteryIcons[batteryIndex]);
                        }
                        break;
                    case 3:
                        int mode = (int) ((Long) msg.obj).longValue();
                        mode = CalendarIconIds.toMode(mode);
                        int iconId = CalendarIconIds.getModeIcon(mode, getActivity());
                        // An unknown mode maps to icon 0 and is dropped, which keeps the last
                        // valid mode and its icon.
                        if(iconId == 0) break;
                        deviceModeIndex = mode;
                        deviceModeImage.setImageResource(iconId);
                        break;
                    case 4:
                        // Sync progress as a percentage in the sub-status line. For example, 42
                        // shows as "42%".
                        String text = String.format("%d%%", (int) ((Long) msg.obj).longValue());
                        setSubStatusText(text);
                        break;
                    case 5:
                        int todaySteps = (int)((Long) msg.obj).longValue();
                        updateSteps(todaySteps, true);
                        break;
                    case 6:
                        int todayCalories = (int)((Long) msg.obj).longValue();
                        long timeMs = System.currentTimeMillis();
                        Date currnetDate = new Date(timeMs);
                        currnetDate.setHours(0);
                        currnetDate.setMinutes(0);
                        currnetDate.setSeconds(0);
                        long todayZero = currnetDate.getTime();

                        double secRateValue = (double) CommonUtils.getCalorieRatePerSecond(getActivity());
                        long time = (timeMs - todayZero) / 1000;
                        // Handled like loadDayData for the current day: the total minus the
                        // baseline burn since local midnight. The true flag also broadcasts the
                        // new total.
                        updateCalories(todayCalories, todayCalories- (long) (time * secRateValue), true);
                        break;
                    case 7:
                        int index = (int)((Long) msg.obj).longValue();
                        updateUvIndex(index);
                        break;
                }
            }
        };


        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        boolean isGCMRegistered = FitnessPalsSettings.load(getActivity()).isLoggedIn();
        boolean isQ8UV = DeviceUtils.isLegacyDevice(getActivity());

        statusText = (TextView) rootView.findViewById(R.id.status_text);
        subStatusText = (TextView) rootView.findViewById(R.id.substatus_text);
        rootView.findViewById(R.id.phone_text);

        this.syncButton = (Button) rootView.findViewById(R.id.sync_button);
        syncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View board) {
                MainActivity ma = (MainActivity)getActivity();
                // The sync status is shown and the button disabled only when the activity accepts
                // the toggle. Status updates enable it again when the state is 2.
                if (ma.handleSyncToggle()) {
                    sendHandlerMessage(1, 3);
                    board.setEnabled(false);
                }
            }
        });
        // The service is usually not bound yet on first creation, so the button starts disabled
        // until message 0 or a state callback arrives.
        if (this.sensorService == null)
            syncButton.setEnabled(false);
        else {
            int status = sensorService.getSnrState();
            syncButton.setEnabled(status == 2);
        }


        Button button = (Button) rootView.findViewById(R.id.today_step_btn);
        button.setOnTouchListener(buttonTouchListener);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View board) {
                showDetail(0, -1);
            }
        });

        button = (Button) rootView.findViewById(R.id.today_colorie_btn);
        button.setOnTouchListener(buttonTouchListener);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View board) {
                showDetail(1, -1);
            }
        });

        button = (Button) rootView.findViewById(R.id.fragment_sleep_btn);
        button.setOnTouchListener(buttonTouchListener);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View board) {
                FragmentManager fm = getChildFragmentManager();
                Fragment fragment = fm.findFragmentById(R.id.record_content);
                // While the no-record-today card is showing, this button opens the workout screen
                // instead of the record history.
                if (fragment != null && fragment instanceof NoRecordTodayFragment) {
                    MainActivity ma = (MainActivity) getActivity();
                    if(ma != null) {
                        ma.selectFunction(MainActivity.FUN_WORKOUT);
                    }
                }
                else{
                    showDetail(3, -1);
                }
            }
        });

        button = (Button) rootView.findViewById(R.id.last_record_btn);
        button.setOnTouchListener(buttonTouchListener);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View board) {
                showDetail(2, -1);
            }
        });

        if(isGCMRegistered) {
            button = (Button) rootView.findViewById(R.id.quick_ranking_btn);
            button.setOnTouchListener(buttonTouchListener);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View board) {
                    MainActivity ma = (MainActivity)getActivity();
                    if(ma != null) {
                        ma.selectFunction(MainActivity.FUN_PALS);
                    }
                }
            });
        }

        statusIcon = (ImageView) rootView.findViewById(R.id.status_icon);
        this.deviceModeImage = (ImageView) rootView.findViewById(R.id.device_mode);
        this.batteryImage = (ImageView) rootView.findViewById(R.id.device_battery);
        this.transitionContainer = (ViewGroup) rootView.findViewById(R.id.title_container);

        // for heart rate and pulse
        pulseContainer = (ViewGroup) rootView.findViewById(R.id.pulse_container);
        heartRateIcon = (ImageView) rootView.findViewById(R.id.heart_rate_icon);
        heartRateText = (TextView) rootView.findViewById(R.id.heart_rate_text);

        // The heart-rate area is shown only for devices with the capability, and onResume checks
        // again in case the device changed.
        pulseContainer.setVisibility(isHeartRateSupported() ? View.VISIBLE : View.GONE);
        heartRateText.setVisibility(isHeartRateSupported() ? View.VISIBLE : View.GONE);
        heartRateText.setText("");
        pulseContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onHeartRateClicked();
            }
        });

        AnimationDrawable animation = (AnimationDrawable) statusIcon
            .getBackground();
        animation.start();


        FragmentManager fm = getChildFragmentManager();
        // One transaction adds any child fragments that are not already restored. Existing ones
        // are kept, so recreation does not duplicate them.
        FragmentTransaction ft = fm.beginTransaction();

        CompactDateShiftFragment dateShiftFragment = (CompactDateShiftFragment) fm.findFragmentById(R.id.fragment_shift_calendar);
        if (dateShiftFragment == null) {
            dateShiftFragment = CompactDateShiftFragment.newInstance(0);
            ft.replace(R.id.fragment_shift_calendar, dateShiftFragment);
        }

        CalendarMonthFragment calendarFragment = (CalendarMonthFragment) fm.findFragmentById(R.id.fragment_calendar);
        if (calendarFragment == null) {
            calendarFragment = CalendarMonthFragment.newInstance(new Date(System.currentTimeMillis()));
            ft.replace(R.id.fragment_calendar, calendarFragment);
        } else {
            long selMs = currentDisplayMillis > 0 ? currentDisplayMillis : System.currentTimeMillis();
            Date selectedDate = new Date(selMs);
            calendarFragment.setCurrentDate(selectedDate);
        }
        // The listener is set on both new and restored calendars, because the listener field of a
        // restored fragment belongs to the earlier instance.
        calendarFragment.setDateSelectionListener(calendarListener);

        Fragment percentageFragment = fm.findFragmentById(R.id.fragment_percentage);
        if (percentageFragment == null) {
            percentageFragment = StepsPercentageFragment.newInstance();
            ft.replace(R.id.fragment_percentage, percentageFragment);
        }


        percentageFragment = fm.findFragmentById(R.id.fragment_Circle);
        if (percentageFragment == null) {
            percentageFragment = PercentageFragment.newInstance();
            ft.replace(R.id.fragment_Circle, percentageFragment);
        }

        percentageFragment = fm.findFragmentById(R.id.fragment_Sleep);
        if (percentageFragment == null) {
            percentageFragment = SleepPercentageFragment.newInstance();
            ft.replace(R.id.fragment_Sleep, percentageFragment);
        }

        if(isGCMRegistered) {
            Fragment rankingFragment = (PalsRankingAltFragment) fm.findFragmentById(R.id.fragment_ranking);
            if (rankingFragment == null) {
                rankingFragment = PalsRankingAltFragment.newInstance();
                ft.replace(R.id.fragment_ranking, rankingFragment);
            }
        } else {
            // Without a login, the ranking area is hidden except on legacy devices, where
            // updateActionButtons uses the slot for the UV fragment.
            if(!isQ8UV) {
                ViewGroup rankingContainer = (ViewGroup) rootView.findViewById(R.id.ranking_content);
                rankingContainer.setVisibility(View.INVISIBLE);
            }
        }
        ft.commit();

        setStatusText(R.string.stat_wakingtext, true);

        // Goes through the handler and is dropped because the service is not yet bound. The line
        // below sets the battery icon directly.
        sendHandlerMessage(2, this.batteryIndex);
        deviceModeImage.setImageResource(CalendarIconIds.getModeIcon(deviceModeIndex, getActivity()));
        batteryImage.setImageResource(batteryIcons[batteryIndex]);

        boolean expanded = prefs.getBoolean("MA_LAST_CALENDAR_EXPAND", false);
        // Restores the saved expanded or collapsed state, and setCalendarExpanded saves it again.
        setCalendarExpanded(calendarExpanded = expanded);

        if(isSyncing() == true){
            sendHandlerMessage(1, 3);
        }

        uvIndex = (-1);
        bindSensorService();
        registerEventReceiver();
        startRefreshTimer();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tears down in reverse of onCreateView: timer, receiver, listeners, binding. The handler
        // is nulled last so callbacks already queued find it null and return.
        cancelRefreshTimer();
        unregisterEventReceiver();
        if(sensorService != null){
            sensorService.removeSnrListener(connectionListener);
            sensorService.removeBleListener(deviceListener);
            sensorService.removeHrListener(serviceCallback);
        }
        unbindSensorService();

        this.messageHandler = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Mode and battery are saved so the next view can show them before the device reports
        // again.
        prefs.edit().putInt("MA_LAST_DEVICE_MODE_IDX", deviceModeIndex).commit();
        prefs.edit().putInt("MA_LAST_DEVICE_BATTERY_IDX", batteryIndex).commit();
        // Live totals are reset because onPause has already saved them to StatusCache. The next
        // view then reads the cache until the device reports.
        todaySteps = -1;
        todayCalories = -1;
        todayTimeSecs = -1;

        if(toastHandler != null) {
            toastHandler.removeCallbacks(toastRunnable);
            toastHandler = null;
            toastRunnable = null;
        }

        stopPulseAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the cache only when live steps exist and were recorded today, so a stale day never
        // overwrites it. diffCalories is kept from the loaded cache.
        if (this.todaySteps != -1 && DeviceUtils.isSameDay(todayTimeSecs, System.currentTimeMillis() / 1000)) {
            StatusCache statusCache = StatusCache.load(getActivity());
            statusCache.steps = this.todaySteps;
            statusCache.calories = this.todayCalories;
            statusCache.dateTimeSec = System.currentTimeMillis() / 1000;
            StatusCache.save(getActivity(), statusCache);
        }
        resumed = false;
        unregisterStatusReceiver();
        stopPulseAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).updateActionBar(false, "");
        registerStatusReceiver();
        // Runs before resumed is set to true, so the event card is filled here even though other
        // refreshes check resumed.
        refreshEvents();
        pulseContainer.setVisibility(isHeartRateSupported() ? View.VISIBLE : View.GONE);
        heartRateText.setVisibility(isHeartRateSupported() ? View.VISIBLE : View.GONE);
        updateActionButtons();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("m_isToday", isToday);
        outState.putLong("m_todaySteps", todaySteps);
        outState.putLong("m_todayCalories", todayCalories);
        outState.putLong("m_todayTimeSecs", todayTimeSecs);
        outState.putLong("m_curDispMillisSec", currentDisplayMillis);
        outState.putInt("m_uvIndex", uvIndex);
    }

    @Override // SwipeListener
    public void onSwipeNext() {
        FragmentManager fm = getChildFragmentManager();
        CompactDateShiftFragment currentFragment = (CompactDateShiftFragment) fm.findFragmentById(R.id.fragment_shift_calendar);
        if (currentFragment != null) {
            currentFragment.nextDay();
        }
    }

    @Override // SwipeListener
    public void onSwipePrevious() {
        FragmentManager fm = getChildFragmentManager();
        CompactDateShiftFragment currentFragment = (CompactDateShiftFragment) fm.findFragmentById(R.id.fragment_shift_calendar);
        if (currentFragment != null) {
            currentFragment.previousDay();
        }
    }

    @Override // ChoiceCallback
    public void onCancelled(int requestCode) {
    }

    @Override // ChoiceCallback
    public void onSelected(int selection, int requestCode) {
        if(sensorService == null)
            return;

        // Settings can be sent only in state 2. States 0 and 1 show the link-out message and any
        // other state shows the waiting message.
        int status = sensorService.getSnrState();
        if(status != 2){
            String button = ((status == 0) ||
                               (status == 1)) ?
                getString(R.string.str_Ble_Link_Out) : getString(R.string.str_Ble_Link_Waiting);
            Toast.makeText(getContext(), button, Toast.LENGTH_LONG).show();
            return;
        }

        WatchSettings settings = WatchSettings.getInstance(getContext());
        if(requestCode == 0) {
            // requestCode 0 sets watch status 2, 1 sets 1, and any other code sets 0. The rebuilt
            // settings are then sent through the service.
            settings.setWatchStatus(2);
        } else if(requestCode == 1) {
            settings.setWatchStatus(1);
        } else {
            settings.setWatchStatus(0);
        }
        DeviceSettings prof = settings.buildWatchInfo();
        Boolean pending = sensorService.updateDeviceSettings(prof);
        // True means the update is queued rather than applied, and that is logged. The Boolean is
        // unboxed here.
        if(pending){
            if(ActivityTracker.debugMode){
                ActivityTracker.logDeviceOnOff(getContext(), "FragmentDashboard(3)-onSelectDone", getString(R.string.str_Setting_Unit), false);
            } else {
                ActivityTracker.logDeviceOnOff(getContext(), getString(R.string.str_DeviceSettings_Pending), getString(R.string.str_Setting_Unit), false);
            }
        }
    }

    private final ServiceEventAdapter connectionListener = new ServiceEventAdapter() {
        @Override
        public void onMtuChanged(BleGattConnection connection, int command, int result) {}

        @Override
        public void onBondStateChanged(BleGattConnection connection, int state) {}

        @Override
        public void onTimestampUpdated(BleGattConnection connection, long time, int result) {}

        @Override
        public void onRssiRead(BleGattConnection connection, int state){
            // States 0 to 2 become status messages 0 to 2. The heart-rate readout is cleared when
            // the link is down or waking (0, 1) and also for 3 and 4, which send no status
            // message.
            if (state == 0) {
                sendHandlerMessage(1, 0);
                if (isHeartRateSupported()) {
                    updateHeartRate(null);
                }
            } else if (state == 1) {
                sendHandlerMessage(1, 1);
                if (isHeartRateSupported()) {
                    updateHeartRate(null);
                }
            } else if (state == 2) {
                sendHandlerMessage(1, 2);
            } else if ((state == 3 || state == 4) && isHeartRateSupported()) {
                updateHeartRate(null);
            }
            syncButton.setEnabled(sensorService.getSnrState() == 2);
        }

        @Override
        public void onPairingResult(BleGattConnection connection, int setting, int result) {}

        @Override
        public void onTransferResult(BleGattConnection connection, int current, int total) {}

        @Override
        public void onJpodDataReceived(BleGattConnection connection, LocationData location, int result) {}
    };

    private final AbstractServiceListener serviceCallback = new AbstractServiceListener() {
        @Override
        public void onCharacteristicChanged(BleGattConnection connection, Object result, int status) {
            // Status 0 shows the end-of-sync text (code 4); any other status shows not connected
            // (code 0).
            sendHandlerMessage(1, status == 0 ? 4 : 0);
        }

        @Override
        public void onCharacteristicWrite(BleGattConnection connection, int count) {
            // A count of 0 or less shows the connected text.
            if (count <= 0) {
                sendHandlerMessage(1, 2);
            }
        }

        @Override
        public void onRemoteRssiRead(BleGattConnection connection, int type, int status) {
            sendHandlerMessage(1, status == 0 ? 4 : 0);
        }

        @Override
        public void onDataReceived(int state, Object data) {
            // The status line and button follow the service state: 2 connected, 0 not connected,
            // any other value waking.
            if (sensorService != null) {
                int status = sensorService.getSnrState();
                if (status == 2) {
                    sendHandlerMessage(1, 2);
                } else if (status == 0) {
                    sendHandlerMessage(1, 0);
                } else {
                    sendHandlerMessage(1, 1);
                }
                syncButton.setEnabled(status == 2);
            }
            if (state == 0) {
                ActivityTracker.Event syncInfo = (ActivityTracker.Event) data;
            }
            Handler handler = messageHandler;
            if (handler == null) return;
            // The reload runs on the main thread because it touches fragments. It re-reads the day
            // selected in the strip so new data appears, and moves the month calendar to the same
            // day.
            handler.post(new Runnable() {
                public void run() {
                    if (messageHandler == null) return;
                    FragmentManager fm = getChildFragmentManager();
                    fm.beginTransaction();
                    CompactDateShiftFragment dateShiftFragment = (CompactDateShiftFragment) fm.findFragmentById(R.id.fragment_shift_calendar);
                    if (dateShiftFragment != null) {
                        loadDayData(dateShiftFragment.getSelectedTime());
                        long timeMillis = dateShiftFragment.getSelectedTime();
                        Date date = new Date(timeMillis);
                        CalendarMonthFragment calendarFragment = (CalendarMonthFragment) fm.findFragmentById(R.id.fragment_calendar);
                        if (calendarFragment != null) {
                            calendarFragment.setDisplayDate(date, true);
                        }
                    }
                    if (resumed) {
                        refreshEvents();
                    }
                }
            });
        }

        @Override
        public void onResult(int stateType, ProgressTracker data) {
            int value = (int)data.getPercent();
            // Type 1 shows the end-of-sync text and type 100 the continuing text. Every call also
            // posts the percentage as message 4.
            if(stateType == 1) {
                sendHandlerMessage(1, 4);
            }
            else
            if(stateType == 100) {
                sendHandlerMessage(1, 5);
            }
            sendHandlerMessage(4, value);
        }
    };

    private final BleEventAdapter deviceListener = new BleEventAdapter(){

        @Override
        public void onConnectionStateChanged(BleGattConnection connection, BleDevice device, int state, int reason){
            int status = sensorService.getSnrState();
            // Service states 3 and 6 to 9 all show the sync text, and 4 shows end of sync. Any
            // other value sends no status message.
            switch(status) {
            case 0:
                sendHandlerMessage(1, 0);
                break;
            case 1:
                sendHandlerMessage(1, 1);
                break;
            case 2:
                sendHandlerMessage(1, 2);
                break;
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
                sendHandlerMessage(1, 3);
                break;
            case 4:
                sendHandlerMessage(1, 4);
                break;
            }
            syncButton.setEnabled(status == 2);
        }

        @Override
        public void onStatus(BleGattConnection connection, int status){
            if(connection instanceof Q60DeviceProfile){
                // Only a Q60 profile connection reports battery through this callback, and the
                // level is turned into a 0 to 4 icon index.
                sendHandlerMessage(2, DeviceUtils.batteryLevelToIndex(status));
            }
        }

        @Override
        public void onCharacteristicValue(BleGattConnection connection, UUID charId, Object data){
            if(!(data instanceof Q60Measure) && !(data instanceof Q6xHRMeasure)){
                return;
            }
            // Heart-rate values are handed to the main thread because updateHeartRate changes
            // views and animations.
            if(data instanceof Q6xHRMeasure) {
                final Q6xHRMeasure hr = (Q6xHRMeasure)data;
                Handler handler = messageHandler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (messageHandler != null) updateHeartRate(hr);
                        }
                    });
                }
            }
            Q60Measure value = (Q60Measure)data;
            // At most one sunscreen toast is pending at a time. It shows 3 seconds after a valid
            // measure, and only if the fragment is still resumed then.
            if (resumed && value.isValid() && toastHandler == null) {
                if (toastRunnable == null) {
                    toastRunnable = new Runnable() {
                        public void run() {
                            if (!resumed)
                                return;
                            String info = String.format(getString(R.string.str_Message_Sunscreen_HiddenLater),
                                getString(R.string.str_Color_ED71D0), getString(R.string.str_Color_FFFFFF),
                                getString(R.string.str_Color_B3B8BC), getString(R.string.str_Color_46DEBC));
                            Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
                            toastHandler = null;
                        }
                    };
                }
                toastHandler = new Handler();
                toastHandler.postDelayed(toastRunnable, 3000);
            }
            int deviceStatus = value.getValue();
            // The high byte of the status value is the device state. For example, 0x0305 >> 8
            // gives 3. The full value is still sent as message 3 for the mode icon.
            int deviceState = deviceStatus >> 8;
            if(deviceState == CalendarIconIds.MODE_SYNC_REQUEST && sensorService != null) {
                sensorService.requestPpgMeasure();
            }
            sendHandlerMessage(3, deviceStatus);
            sendHandlerMessage(2, DeviceUtils.batteryLevelToIndex(connection.getDevice().connectionState));

            // Totals are not pushed during a sync. Each new value is sent only when it differs
            // from the stored field, and the time of change is recorded.
            if (isSyncing()) return;

            if (isToday) {
                long todaySteps = value.getSteps(true);
                long todayCalories = value.getCalories(true);
                if (SensorRecorder.this.todaySteps != todaySteps) {
                    sendHandlerMessage(5, (int) todaySteps);
                    SensorRecorder.this.todaySteps = todaySteps;
                    SensorRecorder.this.todayTimeSecs = System.currentTimeMillis() / 1000;
                }
                if (SensorRecorder.this.todayCalories != todayCalories) {
                    StatusCache statusCache = StatusCache.load(getActivity());
                    // The cache's extra calories are added to the device total before display. The
                    // field keeps the device total alone, so the next comparison is not affected.
                    long totalCalories = statusCache != null ? statusCache.diffCalories + todayCalories : todayCalories;

                    sendHandlerMessage(6, (int) totalCalories);

                    SensorRecorder.this.todayCalories = todayCalories;
                    SensorRecorder.this.todayTimeSecs = System.currentTimeMillis() / 1000;
                }
            }


            if (DeviceUtils.isLegacyDevice(getContext())) {
                int index = (int) value.getUvIndex();
                // The UV index is sent only when it changes, and only for legacy devices.
                if (index != uvIndex) {
                    uvIndex = index;
                    sendHandlerMessage(7, uvIndex);
                }
            }
        }
    };


    private final View.OnTouchListener buttonTouchListener = new View.OnTouchListener(){

        public boolean onTouch(View view, MotionEvent event) {
            int[] buttonIds = {R.id.today_step_btn, R.id.today_colorie_btn, R.id.last_record_btn,
                R.id.fragment_sleep_btn, R.id.uv_index_btn, R.id.quick_ranking_btn};
            // On a press, every other known dashboard button is returned to its unpressed look.
            // Returning false lets the normal click handling run.
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                // reset the pressed look of the other dashboard buttons
                for (int i = 0; i < buttonIds.length; i++) {
                    View other = rootView.findViewById(buttonIds[i]);
                    if (other != view && other != null) {
                        DisplayUtils.resetPressedState(other);
                    }
                }
            }
            return false;
        }
    };

    // update top menu
    private void updateActionButtons() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Button uvButton;
        boolean isQ8UV = DeviceUtils.isLegacyDevice(getActivity());
        boolean isGCMRegistered = FitnessPalsSettings.load(getActivity()).isLoggedIn();
        // Chooses where the UV fragment and button go: legacy devices without a login use the
        // ranking slot and its button; legacy devices with a login use the UV slot; other devices
        // get no UV button.
        if(isQ8UV && !isGCMRegistered) {
            if ((UvIndexFragment2) fm.findFragmentById(R.id.fragment_ranking) == null) {
                ft.replace(R.id.fragment_ranking, UvIndexFragment2.newInstance(uvIndex));
            }
            ft.commit();
            ViewGroup rankingContainer = (ViewGroup) rootView.findViewById(R.id.container_ranking);
            rankingContainer.setVisibility(View.INVISIBLE);
            uvButton = (Button) rootView.findViewById(R.id.quick_ranking_btn);
        } else
        if(!isQ8UV){
            // In this branch isQ8UV is false, so only the login state decides which container is
            // hidden.
            if(isQ8UV || isGCMRegistered) {
                ViewGroup container = (ViewGroup) rootView.findViewById(R.id.container_ranking);
                container.setVisibility(View.INVISIBLE);
            } else {
                ViewGroup container = (ViewGroup) rootView.findViewById(R.id.container_ranking_alt);
                container.setVisibility(View.GONE);
            }
            uvButton = null;
        } else {
            if ((UvIndexFragment2) fm.findFragmentById(R.id.fragment_uv) == null) {
                ft.replace(R.id.fragment_uv, UvIndexFragment2.newInstance(uvIndex));
            }
            ft.commit();
            uvButton = (Button)rootView.findViewById(R.id.uv_index_btn);
        }

        if(uvButton != null) {
            uvButton.setOnTouchListener(buttonTouchListener);
            uvButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View board) {
                    if(uvIndex < 0) {
                        Toast.makeText(getActivity(), DeviceUtils.replaceDeviceNames(getActivity(), getString(R.string.str_Message_Sunscreen_NeedSync)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    showDetail(4, uvIndex);
                }
            });
        }

    }

    private void updateHeartRate(Q6xHRMeasure hr){
        heartRateIcon.setVisibility(View.VISIBLE);
        // Null or a non-positive rate shows the idle icon, clears the number and stops the pulse.
        // A positive rate shows it and sets the pulse tempo.
        if(hr == null){
            heartRateIcon.setImageResource(R.drawable.message_card_q60_hr_ic_01);
            heartRateText.setText("");
            stopPulseAnimation();
        }
        else {
            int value = hr.getHeartRate();
            if(value > 0){
                heartRateIcon.setImageResource(R.drawable.message_card_q60_hr_ic_02);
                heartRateText.setText(String.format("%d", value));
                startPulseAnimation(value);
            }
            else {
                heartRateIcon.setImageResource(R.drawable.message_card_q60_hr_ic_01);
                heartRateText.setText("");
                stopPulseAnimation();
            }
            heartRateText.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    private void onHeartRateClicked() {
        if (DeviceUtils.hasCapabilityA(getActivity())) {
            showDetail(5, -1);
        }
    }
}
