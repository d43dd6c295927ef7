/*
 * Drives the dashboard screen. It binds to SensorService and turns the service's BLE and status
 * callbacks into what-coded messages posted to mBleEventHandler. That handler updates the title
 * card, sync button, battery and mode icons, UV index, and the step and calorie widgets. A date
 * picked in the DateShiftFragment pager or the CalendarMonthFragment leads to refreshDay, which
 * loads that day's DailyRecord through DataManager, overlays live device readings or the
 * TodayInfoCache kept in shared preferences, and swaps the middle card fragment. onCreateView must
 * create the handler before binding, because onServiceConnected posts MSG_INIT_BLE to register the
 * listeners; onDestroyView removes them, unbinds and nulls the handler so later posts are dropped.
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

import app.log.Logger;
import app.util.CommonUtils;
import app.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment implements
        DateShiftFragment.DateChangeListener,
        SwipeGestureDetector.SwipeListener,
        DashboardDialogFragment.DashboardCallback,
        NumberCardFragment.ActionListener, ChoiceDialog.ChoiceCallback, BleConnectDialog.DialogHost {
    private static final String TAG = DashboardFragment.class.getSimpleName();

    // Delayed UV alarm toast
    private Handler  toastHandler;
    /**
     * A non-null toastHandler means an alarm toast is pending. The runnable sets it back to null
     * after showing the toast, and onDestroyView removes the pending callback and clears both
     * fields.
     */
    private Runnable toastRunnable;

    private TextView mTitleCardTextView;
    private TextView mCardTextView;
    private ImageView mDeviceIcon;
    private ImageView mBatteryIcon;
    private ImageView mModeIcon;
    private ViewGroup mPulseContainer;
    private ImageView mHeartRateIcon;
    private TextView mHeartRateTextView;
    /**
     * Receives a fresh LayoutTransition each time setCalendarExpanded runs, so the visibility
     * changes of the calendar toggle animate over 500 ms.
     */
    private ViewGroup mTransitionLayout;
    private LayoutTransition mLayoutTransition;

    /**
     * Set true as the last step of onResume and false in onPause. It gates event refreshes, the
     * middle-card swap in showDayFragment and the delayed UV alarm toast, so none of these touch
     * the child fragments while the page is paused.
     */
    private boolean mResumed;
    /**
     * Set by refreshDay from the displayed date's local year, month and day. Live step and calorie
     * values from the device are applied to the widgets, and reported, only while this is true.
     */
    private boolean mIsToday;
    /**
     * Last date reported through onDateChanged, in epoch milliseconds. A value of 0 means no
     * explicit date; onDateSelected sets it to 0 for future picks, and several callers then fall
     * back to the current time.
     */
    private long    mCurDispMillisSec;
    /**
     * Live readings from the device. A value of -1 means no reading has arrived since the view was
     * created, and onDestroyView resets them to -1. mTodayTimeSecs records the epoch seconds of
     * the last change and is checked with isSameDay before the live values are trusted.
     */
    private long    mTodaysteps = -1;
    private long    mTodayCalories = -1;
    private long    mTodayTimeSecs = -1;
    /**
     * Timer that re-binds the service every 3 s while sensorService is null. Created in
     * onCreateView and cancelled in onDestroyView.
     */
    private Timer   mTimer;

    /**
     * Enabled only when the service reports state 2, the connected state. Each state callback and
     * the MSG_INIT_BLE handling recompute this.
     */
    private Button  mSyncButton;

    /**
     * Creates the fragment with an empty arguments bundle; all state comes from preferences, saved
     * instance state and the service.
     */
    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens history page code 5, mapped to PAGE_HRATE in showHistory. Nothing happens when the
     * device lacks the capability checked by DeviceUtils.hasCapabilityA.
     */
    private void onHeartRateClick() {
        // use HR history page to show the measure page
        if (DeviceUtils.hasCapabilityA(getActivity())) {
            showHistory(5, -1);
        }
    }

    /// Service
    private SensorService sensorService;

    /**
     * Binds with flags 0, so Android does not create the service for this binding and the
     * connection only arrives once the service runs. The refresh timer calls this again every 3 s
     * until sensorService is set.
     */
    private void bindSensorService() {
        Intent intent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(intent, this.serviceConnection, 0);
    }

    /**
     * Called from onDestroyView only when sensorService is non-null, so it runs only after a
     * connection was delivered.
     */
    private void unbindSensorService() {
        getActivity().unbindService(serviceConnection);
    }

    /**
     * Nulls the field after cancelling, so a later startRefreshTimer always creates a new Timer; a
     * cancelled Timer cannot be scheduled again.
     */
    private void cancelRefreshTimer()
    {
        if ( mTimer != null ) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * The TimerTask runs on the Timer's own background thread, not the UI thread, so
     * ensureServiceBound and the bind call it makes happen off the main thread.
     */
    private void startRefreshTimer()
    {
        mTimer = new Timer();

        // run first in 3 seconds, and every 3 seconds
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ensureServiceBound();
            }
        }, 3000, 3000);
    }

    /**
     * Each tick while no service is connected issues another bindService with the same
     * ServiceConnection, so reaching the service depends on these repeated attempts.
     */
    private void ensureServiceBound() {
        if ( sensorService == null ) {
            Logger.release(TAG, "Service not exit, bind again...");
            bindSensorService();
        }
    }

    /**
     * Receives user events broadcast for the dashboard. The extra holds an EventRecord as JSON,
     * which is rebuilt with fromJson and passed to onUserEvent.
     */
    public class DataReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action is handled; it is the same string registerDataReceiver puts in the
            // filter.
            if ( action.equals("com.pelvador.ilife.ui.FragmentDashboard.data") ) {
                // add event
                String jsonStirng = intent.getStringExtra("MA_USER_EVENT_DATA");
                EventRecord evt = new EventRecord();
                evt.fromJson(jsonStirng);
                onUserEvent(evt);
            }
        }
    }
    /**
     * Null while not registered. registerDataReceiver and unregisterDataReceiver use it as the
     * guard, so repeated calls register or unregister at most once.
     */
    private DataReceiver mReceiver = null;
    /**
     * Listener shared by every pulse AnimatorSet. It loops the pulse and sets this field back to
     * null once a cancel has finished, so the next startPulse builds a new one with a cleared
     * cancel flag.
     */
    private Animator.AnimatorListener mHeartRateAnimatorListener = null;

    /**
     * Ignored while paused. onResume calls refreshEvents, so events that arrive while paused still
     * appear on return.
     */
    private void onUserEvent(EventRecord evt) {
        if ( mResumed ) {
            refreshEvents();

            // notify the dialog fragment if showing
            DashboardDialogFragment frag = (DashboardDialogFragment) getChildFragmentManager().findFragmentByTag("DIALOG_EVENT_VIEW");
            if ( frag != null ) {
                frag.reloadItems();
            }
        }
    }

    /**
     * Called once from onCreateView and paired with unregisterDataReceiver in onDestroyView, so
     * the receiver lives as long as the view.
     */
    private void registerDataReceiver() {
        if ( null == mReceiver ) {
            final String actionName = "com.pelvador.ilife.ui.FragmentDashboard.data";
            IntentFilter filter = new IntentFilter();
            filter.addAction(actionName);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);

            mReceiver = new DataReceiver();
            getActivity().registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so menu updates are only taken while the
     * page is visible.
     */
    private StatusReceiver2       mMenuStatusReceiver;

    /**
     * Status event 2 makes the activity rebuild its options menu; every other event is ignored.
     */
    private void registerMenuReceiver() {
        if ( null == mMenuStatusReceiver ) {
            final String actionName = StatusReceiver2.ACTION_RECEIVER;
            IntentFilter filter = new IntentFilter();
            filter.addAction(actionName);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);

            mMenuStatusReceiver = new StatusReceiver2(new StatusReceiver2.StatusListener() {
                @Override
                public void onStatusChanged(int event) {
                    switch(event) {
                        // menu item update
                        case 2:
                            getActivity().invalidateOptionsMenu();
                            break;
                        default:
                            break;
                    }
                }
            });
            getActivity().registerReceiver(mMenuStatusReceiver, filter);
        }
    }

    /**
     * Icon id of the current device mode. It is restored from preferences in onCreateView and
     * saved back in onDestroyView.
     */
    private int mDeviceMode = 0;
    /**
     * Index 0 to 4 into mBatteryIcons. The handler ignores any value outside that range, so the
     * index stays usable as an array subscript.
     */
    private int mBatteryIdx = 4;
    /**
     * UV index from the last reading, with -1 meaning no data. Connection changes other than
     * "connected" reset it to -1, and the UV button then shows a toast instead of the detail
     * dialog.
     */
    private int mUvIndex = -1;
    /**
     * Five battery drawable ids, filled in onCreate from R.array.dashboard_battery_resource.
     */
    private int[] mBatteryIcons = new int[5];
    /**
     * Built lazily in startPulse and nulled by stopPulse, so each new pulse run gets animators
     * with fresh durations.
     */
    private ObjectAnimator mScaleUpAnimator, mScaleDownAnimator;
    private AnimatorSet mPulseSet;

    /// Toggle between the card and the calendar
    private boolean mCalendarExpanded;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Restores the values written by onSaveInstanceState under the same keys. mUvIndex is
     * overwritten again with -1 later in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            mIsToday = savedInstanceState.getBoolean("m_isToday");
            mTodaysteps = savedInstanceState.getLong("m_todaySteps");
            mTodayCalories = savedInstanceState.getLong("m_todayCalories");
            mTodayTimeSecs = savedInstanceState.getLong("m_todayTimeSecs");
            mCurDispMillisSec = savedInstanceState.getLong("m_curDispMillisSec");
            mUvIndex = savedInstanceState.getInt("m_uvIndex");
        }

        // pre-load battery icons
        final TypedArray tArray = getActivity().getResources().obtainTypedArray(R.array.dashboard_battery_resource);
        // Only as many entries as mBatteryIcons holds (five) are read. A shorter resource array
        // yields 0 for the missing slots through the default passed to getResourceId.
        int uCount = mBatteryIcons.length;
        for ( int ii = 0; ii < uCount; ++ii ) {
            mBatteryIcons[ii] = tArray.getResourceId(ii, 0);
        }
    }

    /**
     * Builds the view, the message handler and the child fragments, then binds the service,
     * registers the data receiver and starts the rebind timer. The handler has to exist before
     * binding, because onServiceConnected delivers MSG_INIT_BLE through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default passed here is a drawable id. Any stored or default value that is not one of
        // the six DEVICE_MODE ids becomes DEVICE_MODE_DIS, so the icon lookup below always gets a
        // known mode.
        mDeviceMode = sharedPref.getInt("MA_LAST_DEVICE_MODE_IDX", R.drawable.dash_mode_default);
        if ( mDeviceMode != CalendarIconIds.DEVICE_MODE_DIS
                && mDeviceMode != CalendarIconIds.DEVICE_MODE_AP
                && mDeviceMode != CalendarIconIds.DEVICE_MODE_COL
                && mDeviceMode != CalendarIconIds.DEVICE_MODE_IN
                && mDeviceMode != CalendarIconIds.DEVICE_MODE_OUT
                && mDeviceMode != CalendarIconIds.DEVICE_MODE_STEP
                ) {
            mDeviceMode = CalendarIconIds.DEVICE_MODE_DIS;
        }

        // Restored battery index, default 4. The handler checks the range before it accepts new
        // values.
        mBatteryIdx = sharedPref.getInt("MA_LAST_DEVICE_BATTERY_IDX", 4);

        // Handler() binds to the looper of the thread running onCreateView, the main thread, so
        // service callbacks that call postMessage have their UI work run there.
        mBleEventHandler = new Handler () {
            @Override
            public void handleMessage(Message msg) {

                // service not ready or activity not ready, return
                if ( sensorService == null || getActivity() == null ) {
                    return;
                }

                int type = msg.what;

                switch(type) {

                    // Registers the three listeners only once the service is connected. Because
                    // onDestroyView removes the same three objects, adding and removing stay
                    // paired.
                    case MSG_INIT_BLE: {
                        sensorService.addSnrListener(mBleDeviceListener);
                        sensorService.addBleListener(mProfileCallback);
                        sensorService.addServiceListener(mSensorServiceListener);

                        // Update title
                        if (! isMeasuring()) {
                            // State 2 reads as connected and 0 as disconnected; any other value
                            // shows the in-progress title with the animated device icon.
                            int syncState = sensorService.getSnrState();
                            if (syncState == 2) {   // connected
                                setTitleText(R.string.Dashboard_Title_BT_Connect, false);
                            } else if (syncState == 0) {    // disconnected
                                setTitleText(R.string.Dashboard_Title_BT_DisConnect, false);
                            } else {
                                setTitleText(R.string.Dashboard_Title_BT_Ing, true);
                            }

                            mSyncButton.setEnabled(syncState == 2);
                        }
                        else {
                            setTitleText(R.string.Dashboard_Title_BT_Measure, true);
                        }

                    }
                    break;

                    // The Long built by postMessage is unboxed to long and narrowed to int. Every
                    // status except "connected" and the debug text resets the UV index to -1 and
                    // pushes that to the UV icon.
                    case MSG_CONNECTION_CHANGE: {
                        int status = (int)((long)msg.obj);
                        switch (status) {
                            case DEVICE_BOP_STATUS_DISCONNECTED:
                                setTitleText(R.string.Dashboard_Title_BT_DisConnect, false);
                                setStatusText("");
                                mUvIndex = -1;
                                updateUv(mUvIndex);
                                break;

                            case DEVICE_BOP_STATUS_CONNECTING:
                                setTitleText(R.string.Dashboard_Title_BT_Ing, true);
                                setStatusText("");
                                mUvIndex = -1;
                                updateUv(mUvIndex);
                                break;

                            case DEVICE_BOP_STATUS_CONNECTED:
                                setTitleText(R.string.Dashboard_Title_BT_Connect, false);
                                setStatusText("");
                                break;

                            case DEVICE_BOP_STATUS_MEASURING:
                                mUvIndex = -1;
                                updateUv(mUvIndex);
                                setTitleText(R.string.Dashboard_Title_BT_Measure, true);
                                break;

                            case DEVICE_BOP_STATUS_SYNCING:
                                mUvIndex = -1;
                                updateUv(mUvIndex);
                                setTitleText(R.string.Dashboard_Title_BT_Syncing, true);
                                break;

                            case DEVICE_BOP_STATUS_SYNC_DONE:
                                mUvIndex = -1;
                                updateUv(mUvIndex);
                                setTitleText(R.string.Dashboard_Title_BT_Complete, true);
                                break;

                            case DEVICE_BOP_STATUS_DEBUG_TEXT: {
                                if (mTitleCardTextView == null) {
                                    break;
                                }
                                // Keeps only the text before the first '|' and appends the tracker
                                // counters, so repeated debug messages replace the earlier suffix
                                // instead of stacking. A '|' at index 0 does not count, because
                                // idx must be at least 1.
                                String strTitle = mTitleCardTextView.getText().toString();
                                int idx = strTitle.indexOf("|");
                                if ( idx >= 1 ) {
                                    strTitle = strTitle.substring(0, idx);
                                }

                                strTitle = String.format("%s|T:%s|1ms:%d|3ms:%d\r\n1min->20 or 3min->40", strTitle,
                                        new ActivityIconProvider(getActivity()).format(ActivityTracker.getLastRecordTime()),
                                        ActivityTracker.getOneMinuteCount(),
                                        ActivityTracker.getThreeMinuteCount());

                                mTitleCardTextView.setText(strTitle);
                            }
                            break;

                            default:
                                break;
                        }
                    }
                    break;

                    // Shows the progress percentage, for example 42 becomes "42%".
                    case MSG_STATUS_PROGRESS: {
                        String huStirng = String.format("%d%%", (int)((long)msg.obj));
                        setStatusText(huStirng);
                    }
                    break;

                    // Passing true also broadcasts an EventRecord of type 2 with the step count.
                    case MSG_STEP_STAT: {
                        int steps = (int)(long)msg.obj;
                        updateSteps(steps, true);
                    }
                    break;

                    case MSG_CALORIE_STAT: {
                        // The second argument is the device calorie total minus resting calories
                        // since local midnight. Example: at 06:00 the elapsed time is 21600 s;
                        // with a rate of 10 per second, resting is 216000, so a total of 500000
                        // gives 284000. updateTodayStats clamps and scales both values.
                        int calorie = (int)(long)msg.obj;
                        long curMillisec = System.currentTimeMillis();
                        Date dtDest = new Date(curMillisec);
                        dtDest.setHours(0);
                        dtDest.setMinutes(0);
                        dtDest.setSeconds(0);

                        long ulMillis = dtDest.getTime();
                        double fDailyCalories = CommonUtils.restingCaloriesPerSecond(getActivity());
                        // The integer division happens before the double cast, so elapsed time is
                        // counted in whole seconds.
                        double fActualPass =  (double)((curMillisec - ulMillis)/1000); // seconds since midnight
                        fDailyCalories = fDailyCalories * fActualPass;  // current daily calories
                        updateTodayStats(calorie, calorie-(long)fDailyCalories, true);
                    }
                    break;

                    // Values outside 0 to 4 leave both the index and the icon unchanged.
                    case MSG_BATTERY_CHANGE: {
                        int batteryIdx = (int)((long)msg.obj);
                        if ( batteryIdx >= 0 && batteryIdx < 5 ) {
                            mBatteryIdx = batteryIdx;
                            mBatteryIcon.setImageResource(mBatteryIcons[mBatteryIdx]);
                        }
                    }
                    break;

                    case MSG_MODE_CHANGE: {
                        int deviceMode = (int)((long)msg.obj);
                        // The raw value from the device is converted to a mode id. A mode with no
                        // icon (resource id 0) is ignored, and mDeviceMode keeps its previous
                        // value.
                        deviceMode = CalendarIconIds.modeFromValue(deviceMode);
                        int iconResourceId = CalendarIconIds.iconFor(deviceMode, getActivity());
                        if ( iconResourceId == 0 ) {
                            break;
                        }
                        mDeviceMode = deviceMode;
                        mModeIcon.setImageResource(iconResourceId);
                    }
                    break;

                    case MSG_UV_DATA_UPDATE: {
                        // Only pushes the index to the UV icon; the caller has already stored it
                        // in mUvIndex.
                        int uvIdx = (int)((long)msg.obj);
                        updateUv(uvIdx);
                    }
                    break;
                }

            }
        };

        mRootView = inflater.inflate(R.layout.fragment_dash_board, container, false);
        // Lets the root view take focus in touch mode and requests it right after inflation.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();

        FitnessPalsSettings fpSettings = FitnessPalsSettings.load(getActivity());
        // The login state decides whether the rank button is wired and the rank card is shown; the
        // legacy flag decides whether the UV button is wired.
        final boolean needLogin = fpSettings.isLoggedIn();
        boolean isLegacy = DeviceUtils.isLegacyDevice(getActivity());

        // Card title view
        mTitleCardTextView = (TextView) mRootView.findViewById(R.id.cardtitle_head);
        mCardTextView = (TextView) mRootView.findViewById(R.id.cardtext_head);
        mRootView.findViewById(R.id.card_title_icon);

        // Sync now button
        mSyncButton = (Button) mRootView.findViewById(R.id.dashboard_sync);
        // When the activity accepts the sync toggle, the title switches to measuring and the
        // button is disabled. A later state callback re-enables it only once the state is 2 again.
        mSyncButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Perform action on click
                MainActivity mainAct;
                mainAct = (MainActivity)getActivity();
                if ( mainAct.handleSyncToggle() == true ) {
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_MEASURING);
                    v.setEnabled(false);
                }
            }
        });

        // sensorService is non-null here only when this fragment instance already held a
        // connection, as when the view is recreated. Otherwise the button stays disabled until a
        // state callback sets it.
        if(sensorService == null) {
            mSyncButton.setEnabled(false);
        }
        else {
            mSyncButton.setEnabled(sensorService.getSnrState() == 2);
        }

        // History buttons
        Button bStep = (Button)mRootView.findViewById(R.id.history_extra);
        bStep.setOnTouchListener(mTouchListener);
        bStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory(0, -1);
            }
        });
        Button bCalorie = (Button)mRootView.findViewById(R.id.history_gps_start);
        bCalorie.setOnTouchListener(mTouchListener);
        bCalorie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHistory(1, -1);
            }
        });
        Button bTraining = (Button)mRootView.findViewById(R.id.history_general);
        bTraining.setOnTouchListener(mTouchListener);
        bTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the middle pane shows NoRecordTodayFragment, the training button switches
                // the activity to the workout function instead of opening history page 3.
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.dashboard_middle_pager);
                if (fragment != null && fragment instanceof NoRecordTodayFragment) {
                    MainActivity mainAct = (MainActivity) getActivity();
                    if (mainAct != null) {
                        mainAct.switchFunction(MainActivity.FUN_WORKOUT);
                    }
                } else {
                    showHistory(3, -1);
                }
            }
        });
        Button bSleep = (Button)mRootView.findViewById(R.id.history_indor);
        bSleep.setOnTouchListener(mTouchListener);
        bSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHistory(2, -1);
            }
        });
        // The rank button is wired only for a logged-in user; otherwise it keeps no click handler
        // and its card is hidden further down.
        if ( needLogin == true ) {
            Button bRank = (Button)mRootView.findViewById(R.id.history_outdor);
            bRank.setOnTouchListener(mTouchListener);
            bRank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainAct = (MainActivity) getActivity();
                    if ( mainAct != null ) {
                        mainAct.switchFunction(MainActivity.FUN_PALS);
                    }
                }
            });
        }

        // On legacy devices the UV button opens the detail dialog with the current index, or shows
        // a "no UV data" toast while mUvIndex is negative.
        if(isLegacy == true) {
            // UV index
            Button bSummary = (Button)mRootView.findViewById(R.id.history_devices);
            bSummary.setOnTouchListener(mTouchListener);
            bSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mUvIndex < 0) {
                        Toast.makeText(getActivity(), DeviceUtils.replaceDeviceNames(getActivity(), getString(R.string.history_no_uv_data)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        showHistory(4, mUvIndex);
                    }
                }
            });
        }

        mDeviceIcon = (ImageView)mRootView.findViewById(R.id.pedo_connection_status);
        mModeIcon = (ImageView)mRootView.findViewById(R.id.pedo_status_icon);
        mBatteryIcon = (ImageView)mRootView.findViewById(R.id.battery_icon );
        mTransitionLayout = (ViewGroup)mRootView.findViewById(R.id.connect_note_layout);
        mPulseContainer = (ViewGroup)mRootView.findViewById(R.id.pulse_icon_container);
        mHeartRateIcon = (ImageView)mRootView.findViewById(R.id.heart_rate_icon);
        mHeartRateTextView = (TextView)mRootView.findViewById(R.id.heart_rate_text);
        // The pulse icon and the heart-rate text are shown only when DeviceUtils.hasCapabilityA
        // holds; onResume applies the same check again.
        mPulseContainer.setVisibility(isUvEnabled() ? View.VISIBLE : View.GONE);
        mHeartRateTextView.setVisibility(isUvEnabled() ? View.VISIBLE : View.GONE);
        mHeartRateTextView.setText("");
        mPulseContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeartRateClick();
            }
        });

        ((AnimationDrawable)mDeviceIcon.getBackground()).start();

        // The Card container
        FragmentManager fragmentManager = getChildFragmentManager();
        // One transaction collects every missing child fragment and is committed once at the end.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Date shift fragment
        DateShiftFragment dateShiftFragment = (DateShiftFragment)fragmentManager.findFragmentById(R.id.dashboard_date_pager);
        // Looking up the container first keeps child fragments restored by the FragmentManager
        // after recreation, instead of stacking a second instance.
        if ( dateShiftFragment == null ) { // there is not one before, we need to create the fragment
            dateShiftFragment = DateShiftFragment.newInstance(0);
            transaction.replace(R.id.dashboard_date_pager, dateShiftFragment);
        }
        // Calendar month fragment
        CalendarMonthFragment calMonthFragment = (CalendarMonthFragment)fragmentManager.findFragmentById(R.id.dashboard_calendar);
        if ( calMonthFragment == null ) { // there is not one before, we need to create the fragment
            // A new calendar starts on today. A reused one is moved to mCurDispMillisSec, or to
            // now when that is 0.
            calMonthFragment = CalendarMonthFragment.newInstance(new Date(System.currentTimeMillis()));
            transaction.replace(R.id.dashboard_calendar, calMonthFragment);
        }
        else {  // to update the calendar always
            long curMillisec = mCurDispMillisSec > 0 ? mCurDispMillisSec : System.currentTimeMillis();
            calMonthFragment.setCurrentDate(new Date(curMillisec));
        }
        // The listener is attached whether the calendar fragment is new or reused.
        calMonthFragment.setDateSelectionListener(
                new CalendarMonthFragment.DateSelectionListener() {
            @Override
            public void onDisplayDateChanged(Date date) {
            }

            @Override
            public void onDateSelected(Date date) {
                // date shift fragment that shares the same selection with this fragment
                long days = daysSince(date);
                if(days > 0) {
                    mCurDispMillisSec = 0;
                    refreshDay(mCurDispMillisSec); // refresh today when exceeding today
                } else {
                    DateShiftFragment dateShiftFragment = (DateShiftFragment)getChildFragmentManager().findFragmentById(R.id.dashboard_date_pager);
                    if (dateShiftFragment != null) {
                        dateShiftFragment.setDayShift(days);
                    }
                }
            }

            @Override
            public void onTitleClicked() {
                setCalendarExpanded(false);

                if ( mCurDispMillisSec <= 0 ) {
                    DateShiftFragment dateShiftFragment = (DateShiftFragment)getChildFragmentManager().findFragmentById(R.id.dashboard_date_pager);
                    if ( dateShiftFragment != null ) {
                        dateShiftFragment.setDayShift(0);
                    }
                }
            }
        });

        // The three stat widgets are added only when their containers are empty; updateSteps,
        // updateTodayStats and updateChart look them up by these ids.
        if ( (ProgressFragment) fragmentManager.findFragmentById(R.id.dashboard_col1_progress ) == null ) {
            transaction.replace(R.id.dashboard_col1_progress, ProgressFragment.newInstance());
        }
        if ( (ProgressRingFragment) fragmentManager.findFragmentById(R.id.dashboard_col1_icon) == null ) {
            transaction.replace(R.id.dashboard_col1_icon, ProgressRingFragment.newInstance());
        }
        if ( (SleepRingFragment) fragmentManager.findFragmentById(R.id.dashboard_col1_chart) == null ) {
            transaction.replace(R.id.dashboard_col1_chart, SleepRingFragment.newInstance());
        }
        // A logged-in user gets the rank fragment; otherwise the whole rank card is hidden.
        if ( needLogin == true ) {
            if ((PalsRankFragment) fragmentManager.findFragmentById(R.id.card_rank_fragment) == null) {
                transaction.replace(R.id.card_rank_fragment, PalsRankFragment.newInstance());
            }
        }
        else {
            ((ViewGroup)mRootView.findViewById(R.id.card_with_rank)).setVisibility(View.GONE);
        }
        transaction.commit();

        // The title starts in the in-progress state with the animated icon; service callbacks
        // replace it after connecting.
        setTitleText(R.string.Dashboard_Title_BT_Ing, true);
        postMessage(MSG_BATTERY_CHANGE, mBatteryIdx);
        mModeIcon.setImageResource(CalendarIconIds.iconFor(mDeviceMode,getActivity()));
        // The restored battery index is applied directly as well, because the MSG_BATTERY_CHANGE
        // posted above is dropped while the service is not yet bound.
        mBatteryIcon.setImageResource(mBatteryIcons[mBatteryIdx]);

        // Update the regular UI
        boolean expanded = sharedPref.getBoolean("MA_LAST_CALENDAR_EXPAND", false);
        // setCalendarExpanded writes the value straight back to preferences.
        setCalendarExpanded(mCalendarExpanded = expanded);

        if( isMeasuring() ) {
            postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_MEASURING);
        }

        // Discards any value restored in onCreate, so the UV button reports no data until a new
        // reading arrives.
        mUvIndex = -1;

        // Bind, receiver registration and timer start come after the handler exists. onDestroyView
        // undoes all three.
        bindSensorService();

        registerDataReceiver();

        startRefreshTimer();

        return mRootView;
    }

    /**
     * Null before onCreateView and after onDestroyView. postMessage checks it, so callbacks
     * arriving outside that window do nothing.
     */
    private Handler                         mBleEventHandler = null;
    /**
     * Message what codes for the handler. The obj of every message is the Long created by
     * postMessage.
     */
    static private final int                MSG_INIT_BLE = 0;
    static private final int                MSG_CONNECTION_CHANGE = 1;
    static private final int                MSG_BATTERY_CHANGE = 2;
    static private final int                MSG_MODE_CHANGE = 3;
    static private final int                MSG_STATUS_PROGRESS = 4;
    static private final int                MSG_STEP_STAT = 5;
    static private final int                MSG_CALORIE_STAT = 6;
    static private final int                MSG_UV_DATA_UPDATE = 7;

    private View mRootView;

    /**
     * Wraps the int argument in a Long, which the handler unboxes with (long) and then (int).
     * Callers that pass a long value, such as steps, narrow it to int before this call.
     * sendMessage queues the work on the handler's thread, whichever thread calls this.
     */
    private void postMessage(int type, int lParam) {

        if ( mBleEventHandler != null ) {
            Message msg = new Message();
            msg.what = type;
            msg.obj = new Long(lParam);
            mBleEventHandler.sendMessage(msg);
        }
    }

    /**
     * Guarded by the null check, so calling it again after unregistering does nothing.
     */
    private void unregisterDataReceiver() {
        if ( null != mReceiver ) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Same guard as the data receiver; onPause may run without a matching registration doing
     * anything twice.
     */
    private void unregisterMenuReceiver() {
        if ( null != mMenuStatusReceiver ) {
            getActivity().unregisterReceiver(mMenuStatusReceiver);
            mMenuStatusReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reverses onCreateView: stops the timer, unregisters the data receiver, removes the three
     * service listeners, unbinds, nulls the handler, saves the mode and battery index, resets the
     * live values and cancels a pending alarm toast.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelRefreshTimer();
        unregisterDataReceiver();

        if ( sensorService != null ) {
            sensorService.removeSnrListener(mBleDeviceListener);
            sensorService.removeBleListener(mProfileCallback);
            sensorService.removeServiceListener(mSensorServiceListener);

            unbindSensorService();
        }

        // Nulling the handler after unbinding makes any late callback's postMessage a no-op.
        mBleEventHandler = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPref.edit().putInt("MA_LAST_DEVICE_MODE_IDX", mDeviceMode).commit();
        sharedPref.edit().putInt("MA_LAST_DEVICE_BATTERY_IDX", mBatteryIdx).commit();

        // Back to -1, so the next view reads the database or the TodayInfoCache instead of stale
        // live values.
        mTodaysteps = -1;
        mTodayCalories = -1;
        mTodayTimeSecs = -1;

        // clean up the toast event
        if ( toastHandler != null ) {
            toastHandler.removeCallbacks(toastRunnable);  // Terminate the runnable
            toastHandler = null;
            toastRunnable = null;
        }
    }

    /**
     * Today's last known totals, stored as JSON in shared preferences under
     * MA_KEY_TODAY_INFO_CACHE: epoch seconds of the reading, steps, calories and an extra
     * diff_calories that is added on top of device calories.
     */
    public static class TodayInfoCache {
        public long dateTimeSec = 0;
        public long steps = 0;
        public long calories = 0;
        public long diffCalories = 0;

        public TodayInfoCache() {}
        /**
         * dateTimeSec -1 marks a record that could not be parsed; fields read before the failure
         * keep their values. diff_calories is optional and stays 0 when missing.
         */
        public TodayInfoCache(String jsonString) {
            JSONObject obj;
            try {
                obj = new JSONObject(jsonString);
                dateTimeSec = (long) obj.getInt("dateTimeSec");
                steps = (long)obj.getInt("steps");
                calories = (long)obj.getInt("calories");

            } catch(Exception e) {
                dateTimeSec = -1;
                return;
            }

            try {
                diffCalories = (long) obj.getInt("diff_calories");
            } catch(Exception e) {
                // let diffCalories be 0
            }
        }

        /**
         * An empty preference yields a cache with dateTimeSec 0. A cache from another day keeps
         * its steps and calories but loses diffCalories, so callers must still compare the date
         * themselves.
         */
        public static TodayInfoCache load(Context c) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
            String jsonString = sharedPref.getString("MA_KEY_TODAY_INFO_CACHE", "");
            TodayInfoCache cache;

            if(jsonString.length() > 0) {
                cache = new TodayInfoCache(jsonString);
                if (!DeviceUtils.isSameDay(cache.dateTimeSec, System.currentTimeMillis() / 1000)) {
                    // different day
                    cache.diffCalories = 0;
                }
            } else {
                cache = new TodayInfoCache();
            }

            return cache;
        }

        /**
         * commit() writes synchronously, so a load right after the save sees the new values.
         */
        public static void save(Context c, TodayInfoCache cache) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
            sharedPref.edit().putString("MA_KEY_TODAY_INFO_CACHE", cache.toString()).commit();
        }

        /**
         * Writes the same keys the JSON constructor reads, so a saved cache loads back unchanged;
         * "" on failure makes load return an empty cache.
         */
        @Override
        public String toString() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("dateTimeSec", dateTimeSec);
                obj.put("steps", steps);
                obj.put("calories", calories);
                obj.put("diff_calories", diffCalories);
                return obj.toString();
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("m_isToday", mIsToday);
        savedInstanceState.putLong("m_todaySteps", mTodaysteps);
        savedInstanceState.putLong("m_todayCalories", mTodayCalories);
        savedInstanceState.putLong("m_todayTimeSecs", mTodayTimeSecs);
        savedInstanceState.putLong("m_curDispMillisSec", mCurDispMillisSec);
        savedInstanceState.putInt("m_uvIndex", mUvIndex);
    }

    /**
     * Persists the live totals only when a reading exists and was taken today. The cache is loaded
     * first so its diffCalories survives, and its timestamp becomes now.
     */
    @Override
    public void onPause() {
        super.onPause();

        // persistent data
        if ( mTodaysteps != -1 && DeviceUtils.isSameDay(mTodayTimeSecs, System.currentTimeMillis()/1000) ) {
            TodayInfoCache todayCache = TodayInfoCache.load(getActivity());
            todayCache.steps = mTodaysteps;
            todayCache.calories = mTodayCalories;
            todayCache.dateTimeSec = System.currentTimeMillis()/1000;
            TodayInfoCache.save(getActivity(), todayCache);
        }

        // Cleared before the menu receiver goes, so user events arriving now skip refreshEvents.
        // stopPulse halts the heart-rate animation while hidden.
        mResumed = false;
        unregisterMenuReceiver();

        stopPulse();
    }

    /**
     * mResumed is set last, so showDayFragment, the alarm toast and onUserEvent stay inactive
     * until the toolbar, menu receiver, event card and layout are in place.
     */
    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.updateToolbar(false, "");

        registerMenuReceiver();
        refreshEvents();

        mPulseContainer.setVisibility(isUvEnabled() ? View.VISIBLE : View.GONE);
        mHeartRateTextView.setVisibility(isUvEnabled() ? View.VISIBLE : View.GONE);
        updateLayoutForMode();

        mResumed = true;
    }

    /**
     * On legacy devices the UV icon fragment is added once, seeded with mUvIndex. Other devices
     * hide the third column and the UV container entirely.
     */
    private void updateLayoutForMode() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if ( DeviceUtils.isLegacyDevice(getActivity()) ) {
            UvIconFragment uvFragment = (UvIconFragment) fragmentManager.findFragmentById(R.id.dashboard_col3_version);
            if ( uvFragment == null ) {
                transaction.replace(R.id.dashboard_col3_version, UvIconFragment.newInstance(mUvIndex));
                transaction.commit();
            }
        }
        else {
            ViewGroup col3 = (ViewGroup)mRootView.findViewById(R.id.dashboard_col3);
            col3.setVisibility(View.GONE);
            View uvContainer = mRootView.findViewById(R.id.dashboard_col1_uv);
            uvContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the date pager. It stores the date, reloads that day's data and keeps the
     * calendar's current date in step with the pager.
     */
    @Override
    public void onDateChanged(long milliSec) {
        mCurDispMillisSec = milliSec;

        refreshDay(milliSec);

        // Show the date in the calendar
        CalendarMonthFragment calMonthFragment = (CalendarMonthFragment)getChildFragmentManager().findFragmentById(R.id.dashboard_calendar);
        if ( calMonthFragment != null ) {
            calMonthFragment.setCurrentDate(new Date(milliSec));
        }
    }

    /**
     * Maps an event type code to display text; any code not listed gives "". The text value is
     * parsed as JSON only when non-empty, so types 105 and 206 fall into their catch blocks and
     * return "" when no JSON was stored.
     */
    private String eventText(EventRecord evt) {
        iLifeApp application = (iLifeApp) getActivity().getApplication();
        WatchSettings settings = application.getWatchSettings();
        String textValue = evt.getTextValue();
        evt.getLongValue();
        long ulType = evt.getType();
        String textToShow = "";
        JSONObject jInfo = null;

        if(textValue != null && textValue.length() > 0) {
            jInfo = parseJson(textValue);
        }

        if (ulType == 101) {
            textToShow = getString(R.string.fri_evt_show);
        }
        else if (ulType == 201) {
            textToShow = getString(R.string.fri_evt_start);
        }
        else if (ulType == 202) {
            textToShow = getString(R.string.fri_evt_stop);
        }
        else if (ulType == 102) {
            String userName = settings.getProfileName();
            if (null == userName || 0 >= userName.length()) {
                userName = getString(R.string.dash_name_default);
            }
            // Greeting uses the profile name, or the default name string when the profile name is
            // null or empty.
            textToShow = String.format(getString(R.string.fri_evt_hello_fmt), userName);
        }
        else if (ulType == 106) {
            FitnessPalsSettings palSettings = FitnessPalsSettings.load(getActivity());
            // The congratulation names the Fitness Pals nickname when set, otherwise the profile
            // name with the same default fallback.
            if(!TextUtils.isEmpty(palSettings.nickname)) {
                textToShow = String.format(getString(R.string.fri_evt_fitpals_congrats), palSettings.nickname);
            } else {
                String userName = settings.getProfileName();
                if (null == userName || 0 >= userName.length()) {
                    userName = getString(R.string.dash_name_default);
                }
                textToShow = String.format(getString(R.string.fri_evt_fitpals_congrats), userName);
            }
        }
        else if (ulType == 204) {
            textToShow = DeviceUtils.replaceDeviceNames(getActivity(), getString(R.string.fri_evt_start_sync));
        }
        else if (ulType == 103) {
            textToShow = getString(R.string.fri_evt_start_pairing);
        }
        else if (ulType == 203) {
            textToShow = DeviceUtils.getStringForDevice(getActivity(), R.string.fri_evt_pairing_suc);
        }
        else if (ulType == 104) {
            textToShow = getString(R.string.fri_evt_connect_suc);
        }
        else if (ulType == 205) {
            textToShow = getString(R.string.call_in_msg_prefix);
        }
        else if (ulType == 105) {
            try {
                long idx = jInfo.getLong("index");
                textToShow = UvAdvice.tipForIndex(getActivity(), idx);
            }
            catch (Exception e) {
                textToShow = "";
            }
        }
        else if (ulType == 206) {
            try {
                long mins = jInfo.getLong("current");
                // The value is capped at 11 for both the message and the label lookup, so a stored
                // 14 shows as 11.
                if(mins >= 11) {
                    mins = 11;
                }
                textToShow = String.format(getString(R.string.notification_sun_spf_msg_fmt),
                        mins,
                        getActivity().getString(SunscreenUtils.getUvLevelLabelRes((int)mins)));
            } catch (Exception e) {
                e.printStackTrace();
                textToShow = "";
            }
        }
        else if (ulType == 301) {
            String fmt = getString(R.string.user_event_team_invite_fmt);
            String inviter = settings.getProfileName();
            String text = String.format(fmt, inviter);
            textToShow = DeviceUtils.replaceDeviceNames(getActivity(), text);
        }
        else if(ulType == 302) {
            FitnessPalsSettings.GcmMessage msg = FitnessPalsSettings.GcmMessage.parse(getActivity(), evt.getTextValue());
            long rank = evt.getLongValue();
            if (null != msg) {
                // A rank of 1 or less shows "user : message". Higher ranks fill the rank format
                // with the rank and the user name.
                if ( rank <= 1 ) {
                    textToShow = String.format("%s : %s", msg.userName, msg.message);
                }
                else {
                    String fmt;
                    String text = "";
                    try {
                        fmt = getActivity().getString(R.string.fri_evt_rank);
                        text = String.format(fmt, rank, msg.userName );
                    }
                    catch (Exception e) {
                    }

                    // the translated format may expect the arguments swapped
                    if (TextUtils.isEmpty(text)) {
                        try {
                            fmt = getActivity().getString(R.string.fri_evt_rank);
                            text = String.format(fmt, msg.userName, rank);
                        }
                        catch (Exception e) {
                        }
                    }
                    textToShow = text;
                }
            }
        }
        else if(ulType == 107) {
            textToShow = String.format("%s: %s", getString(R.string.uv_rank_title), getString(R.string.uv_rank_exposure));
        }
        else if(ulType == 108) {
            textToShow = String.format("%s: %s", getString(R.string.step_rank_title), getString(R.string.uv_rank_step));
        }
        else if(ulType == 109) {
            textToShow = getString(R.string.fri_evt_test_available);
        }

        return textToShow;
    }

    /**
     * Returns null for any string that is not a JSON object, which eventText handles through its
     * catch blocks.
     */
    private JSONObject parseJson(String str) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(str);
        }
        catch (Exception e) {
        }
        return obj;
    }

    /**
     * Builds the local-day range from 00:00:00 to 23:59:59 in epoch seconds, asks DataManager for
     * exercise summaries in it, and returns the last element of the list, or null when the day has
     * none.
     */
    private ExerciseSummary latestEventForDay(long timeMillisec) {
        Date dtDest = new Date(timeMillisec);
        WatchSettings settings = WatchSettings.getInstance(getActivity());
        DataManager dm = new DataManager(getActivity());

        dtDest.setHours(0);
        dtDest.setMinutes(0);
        dtDest.setSeconds(0);
        timeMillisec = dtDest.getTime();
        long todayWatchOnSeconds = timeMillisec/1000;

        dtDest.setHours(23);
        dtDest.setMinutes(59);
        dtDest.setSeconds(59);
        timeMillisec = dtDest.getTime();
        long todayWatchDoneSeconds = timeMillisec/1000;

        ArrayList<ExerciseSummary> exerciseSummaries = dm.getEntries(todayWatchOnSeconds, todayWatchDoneSeconds);
        ExerciseSummary summary = null;
        if(exerciseSummaries.size() >= 1) {
            summary = exerciseSummaries.get(exerciseSummaries.size() - 1);
        }
        return summary;
    }

    /**
     * Clears the stat widgets to zero, picks the middle card, then fills steps, calories and sleep
     * either from the day's DailyRecord or, when none exists, from live values or the
     * TodayInfoCache.
     */
    private void refreshDay(long timeMillisec) {
        refreshFragments();
        showDayFragment(timeMillisec);

        Date dtDest = new Date(timeMillisec);
        Date curDate = new Date(System.currentTimeMillis());

        // set to today
        mIsToday = (dtDest.getYear() == curDate.getYear()) && (dtDest.getMonth() == curDate.getMonth()) && (dtDest.getDate() == curDate.getDate());

        dtDest.setHours(0);
        dtDest.setMinutes(0);
        dtDest.setSeconds(0);
        long ulDstStartMillisec = dtDest.getTime();

        dtDest.setHours(23);
        dtDest.setMinutes(59);
        dtDest.setSeconds(59);
        long ulDstEndMillisec = dtDest.getTime();

        DataManager dm = new DataManager(getActivity());
        ArrayList<DailyRecord> dailyList = new ArrayList<DailyRecord>();

        // Start of the local day in epoch seconds is the lookup key; when no record exists, the
        // cache branch below is used.
        DailyRecord dailyRecord = dm.getDailyRecord(ulDstStartMillisec/1000, 1);
        if ( dailyRecord != null ) {
            dailyList.add(dailyRecord);
        }

        // Without a record the precedence is live values, then the cache, then zero. Live values
        // count only when today is displayed and the reading is from today; a cache counts only
        // when its date matches the displayed day. Resting calories since midnight today are then
        // subtracted for the second ring value.
        if (dailyList.size() <= 0) {
            TodayInfoCache todayCache = TodayInfoCache.load(getActivity());
            long steps = 0;
            long exercise = 0;
            if(mTodaysteps != -1 && mTodayCalories != -1) {
                if(mIsToday && DeviceUtils.isSameDay(mTodayTimeSecs, System.currentTimeMillis() / 1000)) {
                    steps = mTodaysteps;
                    exercise = mTodayCalories + todayCache.diffCalories; // newly added today diff
                }
            }
            else if(todayCache != null && todayCache.dateTimeSec != -1) {
                Date d2 = new Date(todayCache.dateTimeSec * 1000);
                if (dtDest.getYear() == d2.getYear() && dtDest.getMonth() == d2.getMonth() && dtDest.getDate() == d2.getDate()) {
                    steps = todayCache.steps;
                    exercise = todayCache.calories + todayCache.diffCalories; // plus the diff from the latest
                }
            }

            updateSteps(steps, false);
            long curMillisec = System.currentTimeMillis();
            dtDest = new Date(curMillisec);
            dtDest.setHours(0);
            dtDest.setMinutes(0);
            dtDest.setSeconds(0);
            long ulMillis = dtDest.getTime();
            double fDailyCalories = CommonUtils.restingCaloriesPerSecond(getActivity());
            double fActualPass =  (double)((curMillisec - ulMillis)/1000);
            fDailyCalories = fDailyCalories * fActualPass;
            updateTodayStats(exercise, exercise-(long)fDailyCalories, false);
            return;
        }

        dailyRecord = dailyList.get(0);

        // update stat
        WatchSettings settings = ((iLifeApp)getActivity().getApplication()).getWatchSettings();
        settings.getGoalSteps();
        settings.getGoalCalories();
        long ulCurTimeSec = System.currentTimeMillis() / 1000;
        // steps
        long steps = 0;
        // For the current day the totals come from getCompSteps and getCompCalories with
        // DataManager; for other days the stored totals are used. Negative results are clamped to
        // 0.
        if ( CommonUtils.isSameDay(ulCurTimeSec, dailyRecord.getDate()) ) {
            steps = dailyRecord.getCompSteps(dm);
        }
        else {
            steps = dailyRecord.getSteps();
        }
        steps = steps < 0 ? 0 : steps;

        // calories
        long calories = 0;
        if ( CommonUtils.isSameDay(ulCurTimeSec, dailyRecord.getDate()) ) {
            calories = dailyRecord.getCompCalories(dm);
        }
        else {
            calories = dailyRecord.getCalories(true);
        }

        double ulDailyCalories = dailyRecord.getCalorieRate();
        double fActualPass = 0;

        // Resting calories to be taken out of the total
        if ( !CommonUtils.isSameDay(ulCurTimeSec, dailyRecord.getDate()) ) {
            // For a record on another day, the whole day's resting calories are subtracted,
            // i.e. rate × 86400. For the current day, the seconds elapsed since midnight today are
            // used. Note that fActualPass is truncated to a long in the first branch.
            fActualPass =  (long)(ulDailyCalories * 86400.0);    // resting calories of the whole day
        }
        else {
            long curMillisec = System.currentTimeMillis();
            Date dtNow = new Date(curMillisec);
            dtNow.setHours(0);
            dtNow.setMinutes(0);
            dtNow.setSeconds(0);
            long ulMillis = dtNow.getTime();
            // Current-day resting calories use the seconds since midnight. Example: at 12:00 that
            // is 43200 s, multiplied by the record's calorie rate.
            fActualPass =  (double)((curMillisec - ulMillis)/(1000));    // seconds since 00:00:00
            fActualPass = ulDailyCalories * fActualPass;    // calculate current calories
        }

        calories = calories < 0 ? 0 : calories;

        DailyRecord.Summary sleepSummary = dailyRecord.toSummary();

        TodayInfoCache cache = TodayInfoCache.load(getActivity());
        Logger.debug(TAG, "TodayInfoCache -> " + cache.toString());

        // Live values override the record only when today is displayed, and the cached
        // diffCalories is added back because mTodayCalories holds the device value without it.
        // Without live values the cache applies only to its own date.
        if(mTodaysteps != -1 && mTodayCalories != -1) {
            // use step and calorie if service is running
            if(mIsToday) {
                steps = mTodaysteps;
                calories = mTodayCalories + cache.diffCalories;
            }
        }
        else if(cache.dateTimeSec != -1) {
            // If service is not running, get the latest info from cache
            Date d2 = new Date(cache.dateTimeSec*1000);
            if (dtDest.getYear() == d2.getYear() && dtDest.getMonth() == d2.getMonth() && dtDest.getDate() == d2.getDate()) {
                steps = cache.steps;
                calories = cache.calories + cache.diffCalories; // plus the diff from the latest
            }
        }

        updateSteps(steps, false);
        // Calculate the exact exercise value
        updateTodayStats(calories, calories-(long)fActualPass, false);

        updateChart(sleepSummary);
    }

    /**
     * Clamps the second value into the range 0 to calories and divides all three by 1000 for the
     * ring. Example: calories 2345678 with daily 3000000 clamps to 2345678, giving 2345, 2345 and
     * goal/1000. When bUpdateDB is set, an EventRecord of type 1 is broadcast.
     */
    private void updateTodayStats(long calories, long daily, boolean bUpdateDB) {
        iLifeApp application = (iLifeApp) getActivity().getApplication();
        WatchSettings settings = application.getWatchSettings();
        int goalCal = settings.getGoalCalories();
        FragmentManager manager = getChildFragmentManager();
        long averageRate = daily;
        if(averageRate <= 0) {
            averageRate = 0;
        }
        if(averageRate >= calories) {
            averageRate = calories;
        }
        ProgressRingFragment iconFrag = (ProgressRingFragment)manager.findFragmentById(R.id.dashboard_col1_icon);
        if (iconFrag != null) {
            iconFrag.setProgress(calories / 1000, averageRate / 1000, goalCal / 1000);
        }

        if (bUpdateDB) {
            long seconds = System.currentTimeMillis() / 1000;
            EventRecord evt = new EventRecord(seconds, 1, calories);
            EventLoggerService.sendEventBroadcast(getActivity(), evt);
        }
    }

    /**
     * Passing null, as refreshFragments does, clears the sleep ring.
     */
    private void updateChart(DailyRecord.Summary summary) {
        SleepRingFragment sleepRingFragment = (SleepRingFragment)getChildFragmentManager().findFragmentById(R.id.dashboard_col1_chart);
        if ( sleepRingFragment != null ) {
            sleepRingFragment.setSleepData(summary);
        }
    }

    /**
     * Does nothing on non-legacy devices, where updateLayoutForMode never adds the UV icon
     * fragment.
     */
    private void updateUv(int uvi) {
        UvIconFragment uvIconFrag = (UvIconFragment)getChildFragmentManager().findFragmentById(R.id.dashboard_col3_version);
        if(uvIconFrag != null) {
            uvIconFrag.setUvIndex(uvi);
        }
    }

    /**
     * Draws steps against the goal from WatchSettings. When bUpdateDB is set, an EventRecord of
     * type 2 carrying the step count is broadcast.
     */
    private void updateSteps(long steps, boolean bUpdateDB) {
        iLifeApp application = (iLifeApp)getActivity().getApplication();
        WatchSettings settings = application.getWatchSettings();
        int goalStep = settings.getGoalSteps();

        ProgressFragment frag = (ProgressFragment)getChildFragmentManager().findFragmentById(R.id.dashboard_col1_progress);
        if ( frag != null ) {
            frag.updateProgress(steps, goalStep);
        }

        if (bUpdateDB) {
            long seconds = System.currentTimeMillis() / 1000;
            EventRecord evt = new EventRecord(seconds, 2, steps);
            EventLoggerService.sendEventBroadcast(getActivity(), evt);
        }
    }

    /**
     * Skips when the view or the activity is gone. INVISIBLE rather than GONE keeps the icon's
     * space, so the title does not shift.
     */
    private void setTitleText(int textId, boolean showIcon) {
        Context context = getActivity();
        if ( mTitleCardTextView == null || context == null )
            return;

        mTitleCardTextView.setText(context.getString(textId));
        mDeviceIcon.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * An empty string hides the status line; any other text shows it.
     */
    private void setStatusText(String msg) {
        if ( mCardTextView == null ) {
            return;
        }

        if ( msg.length() > 0 ) {
            mCardTextView.setVisibility(View.VISIBLE);
            mCardTextView.setText(msg);
        }
        else {
            mCardTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Service states 3, 4 and 5 count as measuring; with no service the answer is false.
     */
    private boolean isMeasuring()
    {
        if ( sensorService == null) {
            return false;
        }

        int syncState = sensorService.getSnrState();
        return syncState == 3 || syncState == 4 || syncState == 5;
    }

    /**
     * Rebuilds the event card on every call from all stored events: the first entry's text and the
     * total count, or the "no event" text with count -1. It also refreshes the calendar when a
     * type 201 or 202 event exists, and may raise a notification.
     */
    private void refreshEvents() {
        // refresh event message
        DataManager dm = new DataManager(getActivity());
        long curMillisec = System.currentTimeMillis();
        long curSeconds = curMillisec / 1000;

        int iconResId = R.string.ActionButton_NoEvent;
        int dispEvtCount = -1; // hide the number if not events

        ArrayList<EventRecord> evtList;
        String dispText = getString(iconResId);
        evtList = dm.getAllEntries();
        NumberCardFragment numCard;
        EventRecord evt;
        if ( evtList != null && evtList.size() > 0 ) {
            dispText = eventText(evtList.get(0));
            dispEvtCount = evtList.size();
        }

        numCard = NumberCardFragment.newInstance(dispText,dispEvtCount);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        int contentId = R.id.dashboard_col3_event;
        // replace() puts a new NumberCardFragment in the container each time rather than updating
        // the old one.
        ft.replace(contentId, numCard);
        ft.commit();

        // refresh the calendar when events of type 201 or 202 exist
        ArrayList<EventRecord> allEvents = dm.queryItemRecords(0, curSeconds);
        boolean needRefreshCalendar = false;
        for(int ii = 0; ii < allEvents.size(); ++ii) {
            evt = allEvents.get(ii);
            if(evt.getType() == 201
                    || evt.getType() == 202) {
                needRefreshCalendar = true;
                break;
            }
        }

        if(needRefreshCalendar) {
            refreshCalendarDay();
        }

        if (null != evtList) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            long idxEvt = pref.getLong(UserEventService.LAST_EVENT_ID_KEY, -1);
            if (-1 != idxEvt) {
                // A stored last-event id of -1 means none was recorded. Otherwise a notification
                // is shown when that id no longer matches any current event.
                boolean trigger = true;
                for (int ii = 0; ii < evtList.size(); ++ii) {
                    if (evtList.get(ii).getDbKey() == idxEvt) {
                        trigger = false;
                        break;
                    }
                }

                if (trigger) {
                    DeviceUtils.showNotification(getActivity(), getString(R.string.MainActivity_EventReceived));
                }
            }
        }
    }

    /**
     * Re-displays the pager's selected date in the calendar, with the second argument set to true.
     */
    private void refreshCalendarDay() {
        FragmentManager fragmentManager = getChildFragmentManager();
        DateShiftFragment dateShiftFragment = (DateShiftFragment)fragmentManager.findFragmentById(R.id.dashboard_date_pager);
        if ( dateShiftFragment != null ) {
            long dispMillisec = dateShiftFragment.getSelectedDate();
            Date curDate = new Date(dispMillisec);
            CalendarMonthFragment calMonthFragment = (CalendarMonthFragment)fragmentManager.findFragmentById(R.id.dashboard_calendar);
            if ( calMonthFragment != null ) {
                calMonthFragment.setDisplayDate(curDate, true);
            }
        }
    }

    /**
     * Zeroes the widgets before refreshDay fills them: steps 0 with a goal of 1, ring values 0, 0
     * and 1, and a null sleep summary.
     */
    private void refreshFragments() {
        FragmentManager manager = getChildFragmentManager();
        ProgressFragment progressFrag = ( ProgressFragment)manager.findFragmentById(R.id.dashboard_col1_progress);
        if(progressFrag != null) {
            progressFrag.updateProgress(0, 1);
        }

        ProgressRingFragment iconFrag = (ProgressRingFragment)manager.findFragmentById(R.id.dashboard_col1_icon);
        if ( iconFrag != null ) {
            iconFrag.setProgress(0, 0, 1);
        }

        SleepRingFragment ringFrag = (SleepRingFragment)manager.findFragmentById(R.id.dashboard_col1_chart);
        if ( ringFrag != null ) {
            ringFrag.setSleepData(null);
        }
    }

    /**
     * Expanded shows the calendar and hides the pager, both columns, the history title and the
     * history card; collapsed does the opposite. The state is saved to preferences each time.
     */
    private void setCalendarExpanded(boolean expand) {
        mCalendarExpanded = expand;

        resetLayoutTransition();

        ((ViewGroup)mRootView.findViewById(R.id.dashboard_date_pager)).setVisibility(expand ? View.GONE : View.VISIBLE);
        ((ViewGroup)mRootView.findViewById(R.id.dashboard_calendar)).setVisibility(expand ? View.VISIBLE : View.GONE);
        ((ViewGroup)mRootView.findViewById(R.id.dashboard_col1)).setVisibility(expand ? View.GONE : View.VISIBLE);
        ((ViewGroup)mRootView.findViewById(R.id.dashboard_col2)).setVisibility(expand ? View.GONE : View.VISIBLE);
        ((ImageView)mRootView.findViewById(R.id.history_title_bg)).setVisibility(expand ? View.GONE : View.VISIBLE);
        ((ViewGroup)mRootView.findViewById(R.id.card_history)).setVisibility(expand ? View.GONE : View.VISIBLE);

        // save state
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPref.edit().putBoolean("MA_LAST_CALENDAR_EXPAND", mCalendarExpanded).commit();
    }

    /**
     * A new transition per toggle, with a 500 ms duration, applied to the connect-note layout.
     */
    private void resetLayoutTransition() {
        mLayoutTransition = new LayoutTransition();
        mTransitionLayout.setLayoutTransition(mLayoutTransition);
        mLayoutTransition.setDuration(500);
    }

    /**
     * Returns 1 for a date at or after now. Otherwise it returns the negative count of whole
     * 86400-second spans back, so anything under a day ago gives 0.
     */
    private long daysSince(Date date) {
        Date dtNow = new Date(System.currentTimeMillis());
        if ( date.getTime() >= dtNow.getTime() ) {
            return 1;   // not in the past
        }

        long ulBase1Sec = dtNow.getTime()/1000;
        long ulBase2Sec = date.getTime()/1000;
        long days = (ulBase1Sec - ulBase2Sec)/86400;

        return -days;
    }

    @Override
    public void onSwipeNext() {
        DateShiftFragment dateShiftFragment = (DateShiftFragment)getChildFragmentManager().findFragmentById(R.id.dashboard_date_pager);
        if ( dateShiftFragment != null ) {
            dateShiftFragment.nextDay();
        }
    }

    @Override
    public void onSwipePrevious() {
        DateShiftFragment dateShiftFragment = (DateShiftFragment)getChildFragmentManager().findFragmentById(R.id.dashboard_date_pager);
        if ( dateShiftFragment != null ) {
            dateShiftFragment.previousDay();
        }
    }

    @Override
    public void onDateTextClick() {
        setCalendarExpanded(true);

        // We want to update the current date
        CalendarMonthFragment calMonthFragment = (CalendarMonthFragment)getChildFragmentManager().findFragmentById(R.id.dashboard_calendar);
        if ( calMonthFragment != null ) {
            long curMillisec = mCurDispMillisSec > 0 ? mCurDispMillisSec : System.currentTimeMillis();
            calMonthFragment.setCurrentDate(new Date(curMillisec));
        }

    }

    @Override
    public void onActionClick() {
        showEventDialog();
    }

    @Override
    public void onDismissed() {
        if ( mResumed ) {
            refreshEvents();
        }
    }

    @Override
    public void onResultCode(int dialogId) {
        if (dialogId == BleConnectDialog.RESULT_SUCCESS) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("MA_SYNC_PENDING", false)
                    .commit();
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onSelected(int callerId, int priority) {
        SensorService service = sensorService;
        if (service == null)
            return;
        int syncState = service.getSnrState();
        if (syncState == 2) {   // connected
            WatchSettings settings = WatchSettings.getInstance(getContext());
            if (priority == 0)
                settings.setWatchStatus(2);
            else if (priority == 1)
                settings.setWatchStatus(1);
            else
                settings.setWatchStatus(0);

            DeviceSettings deviceSettings = settings.buildWatchInfo();
            Boolean bRet = service.updateDeviceSettings(deviceSettings);
            if (bRet) {
                Context context;
                String title, body;
                if(ActivityTracker.debugMode) {
                    context = getContext();
                    body = getString(R.string.StatusReceiver_UV_Detect);
                    title = "FragmentDashboard-onSelectDone";
                }
                else {
                    context = getContext();
                    title = getString(R.string.title_notification_UV);
                    body = getString(R.string.StatusReceiver_UV_Detect);
                }
                ActivityTracker.logDeviceOnOff(context, title, body, false);
            }
            return;
        }

        if (syncState == 0 || syncState == 1) {
            Toast.makeText(getContext(), getString(R.string.StatusReceiver_BT_disconnected), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getContext(), getString(R.string.StatusReceiver_BT_Wait), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancelled(int button) {
    }

    private void showDayFragment(long dispTimeMillisec) {
        // Returns while paused, so a date change during that time leaves the middle card unchanged
        // until the next refresh.
        if(!mResumed) {
            return;
        }

        Date summmaryDate = new Date(dispTimeMillisec);
        Date curDate = new Date(System.currentTimeMillis());

        // set to today
        final boolean isToday = (summmaryDate.getYear() == curDate.getYear()) && (summmaryDate.getMonth() == curDate.getMonth()) && (summmaryDate.getDate() == curDate.getDate());

        // reset the middle fragment
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.dashboard_middle_pager);

        ExerciseSummary latestSummary = latestEventForDay(dispTimeMillisec);

        FragmentTransaction transaction;
        Fragment fragmentNext;
        // Today with no exercise shows NoRecordTodayFragment, any day with an exercise shows the
        // summary, and past days without one show NoRecordFragment. An existing fragment of the
        // right type is reused.
        if(isToday && latestSummary == null) {
            // show training fragment
            if(fragment != null && fragment instanceof NoRecordTodayFragment) {
                // showing the right fragment, take no action
            }
            else {
                transaction = fragmentManager.beginTransaction();
                fragmentNext = NoRecordTodayFragment.newInstance();
                transaction.replace(R.id.dashboard_middle_pager, fragmentNext);
                transaction.commit();
            }
        }
        else if(latestSummary != null) {
            // show summary fragment
            if(fragment != null && fragment instanceof DailySummaryFragment) {
                // refresh the date
                ((DailySummaryFragment) fragment).showDay(dispTimeMillisec);
            }
            else {
                transaction = fragmentManager.beginTransaction();
                fragmentNext = DailySummaryFragment.newInstance(dispTimeMillisec);
                transaction.replace(R.id.dashboard_middle_pager, fragmentNext);
                transaction.commit();
            }
        }
        else {
            // show item fragment
            if(fragment != null && fragment instanceof NoRecordFragment) {
                // no need to change
            }
            else {
                transaction = fragmentManager.beginTransaction();
                fragmentNext = NoRecordFragment.newInstance();
                transaction.replace(R.id.dashboard_middle_pager, fragmentNext);
                transaction.commit();
            }
        }
    }

    /**
     * Shows the event dialog only when events exist up to now and none is already open under the
     * same tag; otherwise it toasts "no event".
     */
    private void showEventDialog() {
        DataManager dm = new DataManager(getActivity());
        ArrayList<EventRecord> evtList;

        evtList = dm.queryItemRecords(0, System.currentTimeMillis() / 1000);
        if (evtList != null && evtList.size() > 0) {
            FragmentManager fm = getChildFragmentManager();
            DashboardDialogFragment frag = (DashboardDialogFragment) fm.findFragmentByTag("DIALOG_EVENT_VIEW");
            if (frag == null) {
                DashboardDialogFragment.newInstance("").show(fm, "DIALOG_EVENT_VIEW");
            }
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.ActionButton_NoEvent), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public DeviceSettings getProfile() {
        iLifeApp application = (iLifeApp) getActivity().getApplication();
        WatchSettings settings = application.getWatchSettings();
        return settings.buildWatchInfo();
    }

    /**
     * Same capability check as onHeartRateClick; it decides whether the pulse container and
     * heart-rate text are shown and reset.
     */
    private boolean isUvEnabled() {
        return DeviceUtils.hasCapabilityA(getActivity());
    }

    /**
     * On connect, stores the service and posts MSG_INIT_BLE so listener registration and the first
     * title update run on the handler's thread.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            sensorService = ((SensorService.LocalBinder)binder).getService();
            postMessage(MSG_INIT_BLE, 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sensorService = null;
        }
    };

    /**
     * Translates service callbacks into connection-status messages for the handler, and on
     * received data reloads the displayed day.
     */
    private AbstractServiceListener mSensorServiceListener = new AbstractServiceListener() {

        @Override
        public void onCharacteristicChanged(BleGattConnection connection, Object characteristic, int errorCode) {
            // Error code 0 means syncing; any other code is reported as disconnected.
            postMessage(MSG_CONNECTION_CHANGE, errorCode == 0 ? DEVICE_BOP_STATUS_SYNCING : DEVICE_BOP_STATUS_DISCONNECTED);
        }

        @Override
        public void onCharacteristicWrite(BleGattConnection connection, int failedReasonInt) {
            // A reason of 0 or less counts as success and shows the connected title; positive
            // values post nothing.
            if (failedReasonInt <= 0) {
                postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_CONNECTED);
            }
        }

        @Override
        public void onRemoteRssiRead(BleGattConnection connection, int evt, int error) {
            postMessage(MSG_CONNECTION_CHANGE, error == 0 ? DEVICE_BOP_STATUS_SYNCING : DEVICE_BOP_STATUS_DISCONNECTED);
        }

        // Derives the title from the service state (2 connected, 0 disconnected, otherwise
        // connecting), then reloads the pager's date, re-displays it in the calendar and, while
        // resumed, rebuilds the event card.
        @Override
        public void onDataReceived(int evt, Object value) {

            if ( sensorService != null ) {
                int syncState = sensorService.getSnrState();
                if(syncState == 2) {
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_CONNECTED);
                }
                else if(syncState == 0) {
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_DISCONNECTED);
                }
                else {
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_CONNECTING);
                }

                mSyncButton.setEnabled(syncState == 2);
            }

            if (evt == 0) {
                ActivityTracker.Event summary = (ActivityTracker.Event) value;
            }

            FragmentManager fragmentManager = getChildFragmentManager();
            fragmentManager.beginTransaction();
            DateShiftFragment dateShiftFragment = (DateShiftFragment)fragmentManager.findFragmentById(R.id.dashboard_date_pager);
            if ( dateShiftFragment != null ) {
                refreshDay(dateShiftFragment.getSelectedDate());
                long dispMillisec = dateShiftFragment.getSelectedDate();
                Date curDate = new Date(dispMillisec);
                CalendarMonthFragment calMonthFragment = (CalendarMonthFragment)fragmentManager.findFragmentById(R.id.dashboard_calendar);
                if ( calMonthFragment != null ) {
                    calMonthFragment.setDisplayDate(curDate, true);
                }
            }

            if ( mResumed ) {
                refreshEvents();
            }
        }

        @Override
        public void onResult(int bDataReceiveMode, ProgressTracker progress) {
            // Mode 1 marks syncing and 100 marks sync done; the percentage is posted in every
            // case.
            int percent = (int)progress.getPercent();

            if (bDataReceiveMode == 1) {
                postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_SYNCING);
            } else if (bDataReceiveMode == 100) {
                // 100 stands for sync is finished
                postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_SYNC_DONE);
            }

            postMessage(MSG_STATUS_PROGRESS, percent);
        }
    };

    // *** SensorService Methods ***
    private ServiceEventAdapter mBleDeviceListener = new ServiceEventAdapter() {

        @Override
        public void onMtuChanged(BleGattConnection connection, int error, int durationSec) {

        }

        @Override
        public void onBondStateChanged(BleGattConnection connection, int value) {

        }

        @Override
        public void onTimestampUpdated(BleGattConnection remoteDevice, long ulTimeSec, int dayStartSeconds) {

        }

        // The type argument is read as a connection state. States 0 and 1 also reset the
        // heart-rate display when capable, 2 posts connected, and 3 and 4 only reset the heart
        // rate. Finally the sync button follows the current service state.
        @Override
        public void onRssiRead(BleGattConnection connection, int type) {
            switch (type) {
                case 0:
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_DISCONNECTED);
                    if (isUvEnabled()) {
                        updateHeartRate(null);
                    }
                    break;

                case 1:
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_CONNECTING);
                    if (isUvEnabled()) {
                        updateHeartRate(null);
                    }
                    break;

                case 2:
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_CONNECTED);
                    break;

                case 3:
                case 4:
                    if (isUvEnabled()) {
                        updateHeartRate(null);
                    }
                    break;

                default:
                    break;
            }

            //update sync button
            mSyncButton.setEnabled(sensorService.getSnrState() == 2);
        }

        @Override
        public void onPairingResult(BleGattConnection connection, int syncRes, int errnum) {

        }

        @Override
        public void onTransferResult(BleGattConnection connection, int evt, int code) {

        }

        @Override
        public void onJpodDataReceived(BleGattConnection device, LocationData loc, int index) {

        }
    };

    /**
     * Maps the service state on each connection change: 0 disconnected, 1 connecting, 2 connected,
     * 3 and 6 to 9 measuring, 4 syncing. Other states post nothing but still update the sync
     * button.
     */
    private BleEventAdapter mProfileCallback = new BleEventAdapter() {
        @Override
        public void onConnectionStateChanged(BleGattConnection connection, BleDevice remoteDevice, int deviceState, int error) {

            int syncState = sensorService.getSnrState();

            switch (syncState) {
                case 0:
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_DISCONNECTED);
                    break;

                case 1:
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_CONNECTING);
                    break;

                case 2:
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_CONNECTED);
                    break;

                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_MEASURING);
                    break;

                case 4:
                    postMessage(MSG_CONNECTION_CHANGE, DEVICE_BOP_STATUS_SYNCING);
                    break;

                default:
                    break;
            }

            //update sync button
            mSyncButton.setEnabled(syncState == 2);
        }

        @Override
        public void onStatus(BleGattConnection connection, int level) {
            // Battery level is taken only from Q60DeviceProfile connections and converted to a 0
            // to 4 icon index.
            if (connection instanceof Q60DeviceProfile) {
                postMessage(MSG_BATTERY_CHANGE, DeviceUtils.batteryLevelToIndex(level));
            }
        }

        @Override
        public void onCharacteristicValue(BleGattConnection connection, UUID charac, Object charValue) {
            // Only Q60Measure and Q6xHRMeasure values are handled. A heart-rate measure updates
            // the pulse display before the value is treated as a Q60Measure.
            if (!(charValue instanceof Q60Measure) && !(charValue instanceof Q6xHRMeasure) )
                return;

            if (charValue instanceof Q6xHRMeasure) {
                final Q6xHRMeasure measure = (Q6xHRMeasure)charValue;
                updateHeartRate(measure);
            }

            final Q60Measure measure = (Q60Measure)charValue;

            // UV Alarm
            if (mResumed && measure.isUvAlarm()
                    && toastHandler == null) {
                if ( toastRunnable == null ) {
                    toastRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // the page may have been left meanwhile
                            if (!mResumed) {
                                return;
                            }

                            String msgGoExposure = String.format(getString(R.string.uv_detect_alarm_fmt),
                                    getString(R.string.pre_uv_protection),
                                    getString(R.string.title_SPF),
                                    getString(R.string.title_di49),
                                    getString(R.string.title_ui06_summ_uvp)
                            );

                            Toast.makeText(getActivity(), msgGoExposure, Toast.LENGTH_LONG).show();

                            toastHandler = null;
                        }
                    };
                }

                toastHandler = new Handler();
                toastHandler.postDelayed(toastRunnable, 3000);
            }

            // The mode sits in the bits above the low byte. For example, 0x0412 >> 8 gives 0x04,
            // and when that equals DEVICE_MODE_AP a PPG measurement is requested.
            int modeValue = measure.getValue();

            if ( modeValue >> 8 == CalendarIconIds.DEVICE_MODE_AP && sensorService != null ) {
                sensorService.requestPpgMeasure();
            }

            // The full value is posted; the handler converts it with modeFromValue.
            postMessage(MSG_MODE_CHANGE, modeValue);

            postMessage(MSG_BATTERY_CHANGE, DeviceUtils.batteryLevelToIndex(connection.getDevice().connectionState));

            // While not measuring and with today displayed, steps and calories are posted only
            // when they change. The posted calories add the cached diffCalories, while
            // mTodayCalories keeps the raw device value, which refreshDay adds the diff to later.
            if (isMeasuring() == false) {
                if(mIsToday)
                {
                    long steps = measure.getSteps(true);
                    long calorie = measure.getCalories(true);

                    if (mTodaysteps != steps) {
                        postMessage(MSG_STEP_STAT, (int) steps);
                        mTodaysteps = steps;
                        mTodayTimeSecs = System.currentTimeMillis()/1000;
                    }

                    if (mTodayCalories != calorie) {
                        // add the cached diff_calorie to the device calorie
                        TodayInfoCache todayCache = TodayInfoCache.load(getActivity());
                        long totalCalorie = todayCache != null ? todayCache.diffCalories + calorie : calorie;

                        postMessage(MSG_CALORIE_STAT, (int) totalCalorie);
                        mTodayCalories = calorie;
                        mTodayTimeSecs = System.currentTimeMillis()/1000;
                    }
                }

                // Legacy devices also report the UV index, posted only when it differs from the
                // stored one.
                if ( DeviceUtils.isLegacyDevice(getContext()) ) {
                    int uvIndex = (int) measure.getUvIndex();
                    if (uvIndex != mUvIndex) {
                        mUvIndex = uvIndex;
                        postMessage(MSG_UV_DATA_UPDATE, mUvIndex);
                    }
                }
            }
        }
    };

    /**
     * A null measure or a rate of 0 or less shows the "off" icon, clears the text and stops the
     * pulse; a positive rate shows it and starts or retimes the pulse.
     */
    private void updateHeartRate(Q6xHRMeasure measure) {
        mHeartRateIcon.setVisibility(View.VISIBLE);
        if(measure == null) {
            mHeartRateIcon.setImageResource(R.drawable.dash_smile_off);
            mHeartRateTextView.setText("");
            stopPulse();
        } else {
            int v = measure.getHeartRate();
            if(v > 0) {
                mHeartRateIcon.setImageResource(R.drawable.dash_smile);
                mHeartRateTextView.setText(String.format("%d", v));
                startPulse(v);
            } else {
                mHeartRateIcon.setImageResource(R.drawable.dash_smile_off);
                mHeartRateTextView.setText("");
                stopPulse();
            }
        }
    }

    /**
     * Beat period = 1000 / (bpm / 60) ms. Example: 75 bpm gives 1.25 beats per second, so 800 ms,
     * split into 50 ms up and 750 ms down. When a pulse set is already running, only the
     * scale-down duration changes, and the next loop picks it up.
     */
    private void startPulse(int value) {
        if(!isResumed()) {
            return;
        }

        final float ONE_SECOND = 1000;
        float HR = (float)value / 60;
        final int duration = (int)(ONE_SECOND / HR);
        final int upDuration = 50;
        final int downDuration = duration - 50;

        if(mHeartRateAnimatorListener == null) {
            // On each end the listener starts a new set replaying up then down, which loops the
            // pulse. A cancel sets the flag, so the following end stops the loop and drops this
            // listener.
            mHeartRateAnimatorListener = new Animator.AnimatorListener() {
                private boolean mCanceling = false;
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if(mCanceling) {
                        mHeartRateAnimatorListener = null;
                        return;
                    }

                    mPulseSet = new AnimatorSet();
                    mPulseSet.addListener(mHeartRateAnimatorListener);
                    mPulseSet.play(mScaleDownAnimator).after(mScaleUpAnimator);
                    mPulseSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    mCanceling = true;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            };
        }

        if(mScaleUpAnimator == null) {
            mScaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    mPulseContainer,
                    PropertyValuesHolder.ofFloat("scaleX", 1f+0.15f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f+0.15f)
            );
            mScaleUpAnimator.setDuration(upDuration);
        }

        if(mScaleDownAnimator == null) {
            mScaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    mPulseContainer,
                    PropertyValuesHolder.ofFloat("scaleX", 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f)
            );
        }
        mScaleDownAnimator.setDuration(downDuration);

        if(mPulseSet == null) {
            mPulseSet = new AnimatorSet();
            mPulseSet.addListener(mHeartRateAnimatorListener);
            mPulseSet.play(mScaleDownAnimator).after(mScaleUpAnimator);
            mPulseSet.start();
        }
    }

    /**
     * AnimatorSet.cancel() calls onAnimationCancel then onAnimationEnd, which ends the loop.
     * Nulling the animators makes the next startPulse rebuild them with durations for the new
     * rate.
     */
    private void stopPulse() {
        if(mPulseSet != null) {
            mPulseSet.cancel();
        }
        mPulseSet = null;
        mScaleUpAnimator = null;
        mScaleDownAnimator = null;
    }

    // values of MSG_CONNECTION_CHANGE
    private static final int                DEVICE_BOP_STATUS_DISCONNECTED = 0;
    private static final int                DEVICE_BOP_STATUS_CONNECTING = 1;
    private static final int                DEVICE_BOP_STATUS_CONNECTED = 2;
    private static final int                DEVICE_BOP_STATUS_MEASURING = 3;
    private static final int                DEVICE_BOP_STATUS_SYNCING = 4;
    private static final int                DEVICE_BOP_STATUS_SYNC_DONE = 5;
    /**
     * Debug status handled by appending ActivityTracker counters to the title text.
     */
    private static final int                DEVICE_BOP_STATUS_DEBUG_TEXT = 100;


    /**
     * On touch down, every other history button found in the view is made opaque with
     * DisplayUtils.setOpaque. Returning false lets the click listener still run.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int[] buttons = new int[] {R.id.history_extra, R.id.history_gps_start, R.id.history_indor, R.id.history_general, R.id.history_devices, R.id.history_outdor};

            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    for (final int buttonId : buttons) {
                        View button = mRootView.findViewById(buttonId);
                        if ( button != v && button != null ) { // Ignore the clicked button
                            DisplayUtils.setOpaque(button);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    break;
            }
            return false;
        }
    };

    /**
     * Page codes: 0 steps, 1 calories, 2 sleep, 5 heart rate, 3 training (step page with last
     * argument 1), and 4 the UV dialog with param as index. Codes 0 to 3 are ignored while
     * mCurDispMillisSec is 0 or in the future. The pager's selected date is used, and nothing
     * opens when a UV dialog or a HistoryFragment is already showing.
     */
    private void showHistory(int step, int param) {
        MainActivity mainAct = (MainActivity)getActivity();
        if(mainAct == null) {
            return;
        }

        if ( (step == 0 || step == 1 || step == 2 || step == 3)
                && (mCurDispMillisSec == 0 || mCurDispMillisSec > System.currentTimeMillis())) {
            return;
        }

        long curDispMillisSec = 0;
        FragmentManager fragmentManager = getChildFragmentManager();
        DateShiftFragment dateShiftFragment = (DateShiftFragment)fragmentManager.findFragmentById(R.id.dashboard_date_pager);
        if ( dateShiftFragment != null ) {
            curDispMillisSec = dateShiftFragment.getSelectedDate();
        }

        FragmentManager dialogManager = getChildFragmentManager();
        UvDetailDialogFragment frag = (UvDetailDialogFragment) fragmentManager.findFragmentByTag("DIALOG_UV_PROTECTION");
        if ( frag != null ) {
            Logger.release("DEBUG_TAG", "UV Protection existed!");
            return;
        }

        FragmentManager mang = mainAct.getSupportFragmentManager();
        if(mang.findFragmentById(R.id.content_root) instanceof HistoryFragment) {
            Logger.release("DEBUG_TAG", "WorkoutHistoryFragment existed!");
            return;
        }

        switch(step) {
            case 0:
            case 1:
            case 2:
            case 5:
            {
                HistoryFragment historyFragment;
                InspectAttr.PageType pageType =  InspectAttr.PageType.PAGE_STEP;

                if(step == 0) {
                    pageType = InspectAttr.PageType.PAGE_STEP;
                }
                else if(step == 1) {
                    pageType = InspectAttr.PageType.PAGE_COLORIE;
                }
                else if(step == 2) {
                    pageType = InspectAttr.PageType.PAGE_SLEEP;
                }
                else if(step == 5) {
                    pageType = InspectAttr.PageType.PAGE_HRATE;
                }

                historyFragment = HistoryFragment.newInstance(0, pageType, curDispMillisSec, 0);
                mainAct.showFragment(historyFragment);
            }
            break;

            case 3:
            {
                HistoryFragment historyFragment;
                historyFragment = HistoryFragment.newInstance(0, InspectAttr.PageType.PAGE_STEP, curDispMillisSec, 1);
                mainAct.showFragment(historyFragment);
                break;
            }

            case 4:
            {
                UvDetailDialogFragment.newInstance(param).show(dialogManager, "DIALOG_UV_PROTECTION");
            }
            break;

            default:
                break;
        }
    }
}
