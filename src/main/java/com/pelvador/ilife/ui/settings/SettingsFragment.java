/*
 * Drives the watch app's settings screen. It seeds stored defaults, inflates the preference XML
 * and keeps each row's summary in step with WatchSettings and the default SharedPreferences. It
 * also shows or hides rows according to the UUID of the saved watch. onCreate wires every listener
 * once, with initState set to 1 so its own summary refresh does not count as an edit; onResume
 * re-runs the layout and summary updaters each time the screen returns. User edits flow through
 * summaryChangeListener or per-row listeners into WatchSettings and raise the modifying flag,
 * which shows the reset menu action and makes back navigation ask to sync first. Callbacks from
 * the implemented dialog interfaces drive the reset flow, sync errors, Google Fit linking and the
 * gesture prompt, routed by request codes.
 */
package com.pelvador.ilife.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;
import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.ilib.SilentAlarmSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.googlefit.GoogleFitCallback;
import com.pelvador.ilib.googlefit.GoogleFitManager;
import com.pelvador.ilib.googlefit.CountListener;
import com.pelvador.ilib.service.EventLoggerService;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.BleConnectDialog;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.FirmwareUpdateDialog;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.NumberedListDialog;
import com.pelvador.ilife.ui.StatusReceiver2;
import com.pelvador.ilife.ui.dialog.WakeupAlarmEditFragment;
import com.pelvador.ilife.ui.dialog2.ServiceWaitDialog;
import com.pelvador.ilife.ui.setupwizard.SetupWizardActivity;
import com.pelvador.ilife.ui.workout.HeartRateWatchFragment;
import com.pelvador.ilife.ui.workout.WorkoutHeartRateFragment;
import com.pelvador.ilife.ui.workout.WorkoutSettings;
import com.pelvador.ilife.ui.workout.WorkoutPreferences;
import com.pelvador.ilife.widget.MessageDialog;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Settings
 */
public class SettingsFragment extends BaseSettingsFragment implements MessageDialog.MessageDialogListener, BleConnectDialog.DialogHost, NumberedListDialog.NumberedListCallback, SettingAlertFragment.Callback, BrightnessScheduleDialog.ScheduleCallback, ServiceWaitDialog.StateListener
{
    /**
     * Also used as the fragment tag that the static helpers updateModifyState and showPowerHint
     * search for, so those helpers reach this screen only when it was added to the activity under
     * this tag.
     */
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Pattern used for the birthday summary of the age row; it is static and mutable, so changing
     * it affects every instance.
     */
    public static String dateFormat = "yyyy/MM/dd";
    public static final String tag = TAG;

    /**
     * modify mode
     */
    private final int modeNone;
    private final int modeOne;
    /**
     * resume time
     */
    private static int resumeCount = 0;

    /**
     * Static and shared by all instances; setGoogleFitOff2 and checkGoogleFitState2 re-fetch it
     * from the current screen before they use it.
     */
    private static SettingSwitchPreference googleFitPref;
    /**
     * Wait dialog shown while Google Fit is being linked; cancelDialogWaitGoogle2 clears this
     * field before it dismisses the dialog.
     */
    private static FitSyncDialog waitGoogleDialog;
    /**
     * Static so that showSyncWaitDialog can show the earlier instance again when a dialog under
     * its tag is already attached.
     */
    private static ServiceWaitDialog waitSyncDialog;

    /**
     * reset data
     */
    private SettingAlertFragment resetDialog;
    private SettingAlertFragment resetOkDialog;
    private String resetMessage;
    public static String resetDataKey = "RESET_DATA";
    public static String resetOkKey = "RESET_OK";
    public static String isResetKey = "IS_RESET";

    /**
     * Chooses how a weight change formats the weight and height pair in summaryChangeListener.
     * onCreate sets it true; onActivityResult sets it false after the setup wizard returns; the
     * next weight change then treats its value as metric to convert and sets it back to true.
     */
    private static boolean firstSetup = true;

    /**
     * Guards lastGoogleFitToggle so that reading the previous time and storing the new one happen
     * as one step across all instances.
     */
    private static Object lock = new Object();
    /**
     * Time in milliseconds of the most recent toggle event, whether it was acted on or ignored;
     * starting at zero lets the first toggle always pass the two-second check.
     */
    private static long lastGoogleFitToggle = 0L;

    /**
     * application context
     */
    private static Context appContext;
    /**
     * Restored from the mState key in onCreate and written back in onPause; nothing else in this
     * class changes it.
     */
    protected int state;
    // 1 while onCreate() is running
    private int initState;
    private boolean settingsEnabled;
    /**
     * The preference manager's SharedPreferences, assigned in onCreate. The reset flag, the Google
     * Fit flags and mState live here, so code that touches it must run after onCreate.
     */
    private SharedPreferences prefs;
    /**
     * Screen to open once the user leaves with unsynced edits; it is saved across recreation and
     * reset to the dashboard after onCreate2 uses it.
     */
    private int backPosition = MainActivity.FUN_DASHBOARD; // for on back pressed
    /**
     * Mirrors the isPermissionOK key. Together with GoogleFitManager.isReady it decides in
     * onCreate whether the Google Fit switch starts checked.
     */
    private boolean permissionOk;
    /**
     * Mirrors the isConnected key, which the Google Fit listener sets and the switch listener
     * clears.
     */
    private boolean googleFitConnected;
    /**
     * Non-null while a gesture prompt is open. The gesture row opens a new prompt only when this
     * is null, and the confirm and cancel callbacks clear it for non-reset request codes.
     */
    private SettingAlertFragment gestureDialog;
    /**
     * Registered in onResume and released in onPause. Null means not registered, which keeps
     * registration to a single receiver.
     */
    private StatusReceiver2 unitReceiver;

    /**
     * Goal Sliding Bar
     */
    private SettingSwitchPreference goalStepsSwitch;
    /**
     * Both goal switches are held so that the goal seekbars can refresh the matching switch
     * summary when a goal value changes.
     */
    private SettingSwitchPreference goalCaloriesSwitch;
    /**
     * goal alert message
     */
    private SettingSwitchPreference moveReminderPref;
    /**
     * Held alongside heartOpticalPref because updateHeartRateLayout empties the heart-rate
     * category and re-adds only one of the two. After that, findPreference could no longer return
     * the other one.
     */
    private SettingSwitchPreference hrm10Pref;

    /**
     * This row and the other display rows below are cached in onCreate before any layout updater
     * runs. The updaters remove rows from their category, and a removed row could not be found
     * again to re-add it.
     */
    private Preference clockFacePref;

    private Preference modeDisplayPref;

    private Preference wakeScreenPref;

    private Preference brightnessPref;

    private Preference uvAlertPref;

    private Preference messageDisplayPref;

    private Preference messageShakePref;

    /**
     * Held so the whole category can be put back on the screen after updateHeartRateLayout has
     * removed it.
     */
    private PreferenceCategory heartRateCategory;

    private PreferenceCategory careCategory;

    private Preference heartOpticalPref;

    /**
     * Pending choices of the connection-lost dialog. Item taps and checkbox changes update them,
     * and only the dialog's OK button writes them to WatchSettings.
     */
    private boolean connectionLostAlert;

    private boolean connectionLostTts;
    /**
     * Bound the first time the authorized-apps screen opens; the Strava session callback checks or
     * unchecks it.
     */
    private SettingSwitchPreference stravaPref;
    /**
     * SNS clients keyed by preference key. It stays null until the authorized-apps screen first
     * opens, and is then used by the Strava toggle, by onActivityResult forwarding and by
     * onDestroy cleanup.
     */
    private androidx.collection.SimpleArrayMap<String, SnsClient> snsClients;
    /**
     * True while settings have changed and are not yet synced. It controls the reset menu item and
     * back handling, and it is handed to MainActivity before the user leaves for a sub-screen.
     */
    private boolean modifying;

    private View rootView;

    /**
     * Only sets the mode constants, zeroes initState and state, and enables settings; all real
     * setup happens in onCreate.
     */
    public SettingsFragment()
    {
        modeNone = 0;
        modeOne = 1;
        initState = 0;
        state = 0;
        settingsEnabled = true;
    }


    /**
     * Adds the wake-screen row to the display category for heart-rate-capable watches and removes
     * it for all others. The prefs argument is not read. It returns early when the category or the
     * cached row is missing.
     */
    private void updateWakeScreenLayout2(WatchSettings prefs) {
        Logger.d(TAG, "updateWakeScreenLayout()");

        PreferenceCategory category = (PreferenceCategory) findPreference("pref_key_setting_display_header");
        if (category == null || wakeScreenPref == null) {
            return;
        }

        if (isHeartRateCapable()) {
            category.addPreference(wakeScreenPref);
        }
        else {
            category.removePreference(wakeScreenPref);
        }
    }


    /**
     * Clears the static field before dismissing, so a nested call made while the dialog closes
     * finds null and does nothing.
     */
    private void cancelDialogWaitGoogle2()
    {
        if (waitGoogleDialog != null)
        {
            FitSyncDialog dialog = waitGoogleDialog;
            waitGoogleDialog = null;
            Logger.d(TAG, "[DEV] %%% >>>");
            Logger.d(TAG, "[DEV] SettingsActivityF::cancelDialogWaitGoogle() ==> DISMISS dialogWaitGoogle");
            dialog.dismissDialog();
            Logger.d(TAG, "[DEV] %%% <<<");
        }
    }


    /**
     * Broadcasts an EventRecord with the given type and value through EventLoggerService. The goal
     * switches pass -1 as the value when a goal is turned off.
     */
    private void logGoalEvent(long type, long value)
    {
        EventRecord event = new EventRecord();
        event.setType(type);
        event.setLongValue(value);
        EventLoggerService.sendEventBroadcast(getActivity(), event);
    }


    /**
     * Does nothing while offline. Otherwise it registers the count listener and a connection
     * callback that turns Google Fit syncing on after a connect, but only when WatchSettings
     * reports isLegacyOnly.
     */
    private void initGoogleFit()
    {
        if (!CommonUtils.isNetworkConnected(getContext())) {
            return;
        }

        registerGoogleFitListener();
        GoogleFitManager.getInstance().setCallback(new GoogleFitCallback() {
            @Override
            public void onConnected() {
                WatchSettings prefs = WatchSettings.getInstance(getContext());
                if (prefs.isLegacyOnly()) {
                    GoogleFitManager.getInstance().setEnabled(true);
                }
            }

            @Override
            public void onDisconnected() {
            }
        });
    }


    /**
     * Brings the Google Fit switch and the WatchSettings flag in line with GoogleFitManager's live
     * connection state. onResume calls it from the second resume after creation onward.
     */
    private void checkGoogleFitState2()
    {
        googleFitPref = (SettingSwitchPreference) findPreference("setting_google_fit");
        if (googleFitPref != null)
        {
            boolean connected = GoogleFitManager.getInstance().isConnected();
            Logger.d(TAG, "[DEV] SettingsActivityF::checkGoogleFitState() ==> isConnected() " + ((connected) ? "ON" : "OFF"));

            WatchSettings prefs = WatchSettings.getInstance(getActivity());
            if (prefs != null)
                prefs.disableGoogleFit(connected);

            googleFitPref.setChecked(connected);
        }
    }


    /**
     * Creates a new wait dialog only when no fragment is attached under its tag; otherwise it
     * shows the static instance kept from an earlier call.
     */
    private void showSyncWaitDialog(int operation)
    {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DIALOG_WAIT_SYNC") == null) {
            waitSyncDialog = ServiceWaitDialog.newInstance(operation);
        }
        waitSyncDialog.show(fm, "DIALOG_WAIT_SYNC");
    }


    /**
     * Builds the gesture row summary. It shows the off text when gesture-screen is disabled, the
     * left-wrist text when the wear direction is OBVERSE, and the right-wrist text for any other
     * direction.
     */
    private String getGestureScreenSummary()
    {
        String summary = "";
        WatchSettings prefsSys = WatchSettings.getInstance(getActivity());
        if (prefsSys.isGestureScreenOn() == false) {
            summary = getActivity().getResources().getString(R.string.setting_gesture_screen_summary_off);
        }
        else {
            if (prefsSys.getWearDirection().equals("OBVERSE")) {
                summary = getActivity().getResources().getString(R.string.setting_gesture_screen_summary_left_wrist);
            }
            else {
                summary = getActivity().getResources().getString(R.string.setting_gesture_screen_summary_right_wrist);
            }
        }
        return summary;
    }


    /**
     * Joins the number and the unit word with a space. For example, isSteps true with 10000 gives
     * the number 10000 followed by the steps unit string.
     */
    public static String formatGoalSummary(Preference pref, boolean isSteps, int value)
    {
        String itemValue;
        String unitValue;
        if (isSteps) {
            //set steps goal value
            unitValue = pref.getContext().getResources().getString(R.string.setting_goal_step);
        }
        else {
            //set calories goal value
            unitValue = pref.getContext().getResources().getString(R.string.calories);
        }
        itemValue = value + " " + unitValue;
        return itemValue;
    }


    /**
     * Looks up a framework view id by name in the android package; getIdentifier returns 0 when no
     * such name exists.
     */
    private int getResourceId(String name)
    {
        int id = getActivity().getResources().getIdentifier(name, "id", "android");
        return id;
    }


    /**
     * Converts kilograms to pounds with one decimal. For example, 70 kg is 154.32 lb, so value is
     * 154, rounding 1543.2 gives 1543, and 1543 - 1540 = 3 adds 0.3, giving 154.3.
     */
    private static float toPoundsRounded(float kilos)
    {
        Float floatLb = kilos / 0.45359236f;
        int value = floatLb.intValue();
        float tens = 10.0f;
        return value + ((Math.round(floatLb * tens) - (value * (int)tens)) / tens);
    }


    /**
     * valueKind 1 formats a height, 32 is a second height path, and any other kind formats a
     * weight. isConvertedValue means the input is still metric and must be converted before an
     * imperial display.
     */
    public static String formatProfileSummary(Preference pref, Object newValue, int valueKind, boolean isImperialMode, boolean isConvertedValue)
    {
        String itemValue = new String();
        String unitValue;
        if (valueKind == 1)
        {
            //set height value
            if (isImperialMode)
            {
                // In imperial mode the value is read as inches, or as centimetres divided by 2.54
                // when converted. For example, 170 converted gives 66.93 in, so feet is 5 and
                // inches is 6, since the fraction is dropped.
                Float heightInches = new Float(newValue.toString());
                if (isConvertedValue) {
                    heightInches = heightInches / 2.54f;
                }

                int feet = Float.valueOf(heightInches.floatValue() / 12.0f).intValue();
                int inches = Float.valueOf(heightInches.floatValue() - feet * 12).intValue();
                String unitftStr = pref.getContext().getString(R.string.s_imperial_ft);
                String unitinStr = pref.getContext().getString(R.string.s_imperial_in);
                String both = pref.getContext().getString(R.string.s_height_imperial);
                // A whole number of feet drops the inch part, so 72 in prints as 6 with the feet
                // unit. A height under a foot prints only the inches.
                if (inches == 0) {
                    return String.format("%d %s", feet, unitftStr);
                }
                if (feet == 0) {
                    return String.format("%d %s", inches, unitinStr);
                }
                return String.format(both, feet, inches);
            }
            // Metric heights print with one decimal, so 170 becomes 170.0 followed by the metric
            // height unit.
            unitValue = pref.getContext().getString(R.string.s_height_metric);
            itemValue = String.format("%s %s", String.format("%.1f", Float.valueOf(newValue.toString())), unitValue);
        }
        else if (valueKind == 32)
        {
            if (isImperialMode)
            {
                Float heightin = new Float(newValue.toString()) / 2.54f;
                int intHeightFt = Float.valueOf(heightin.floatValue() / 12.0f).intValue();
                int intHeightin = Float.valueOf(heightin.floatValue() - (intHeightFt * 12)).intValue();
                if (intHeightFt < SettingSeekBarStep.imperialStepRange[2]) {
                    intHeightFt = SettingSeekBarStep.imperialStepRange[2];
                    intHeightin = 0;
                }
            }
            else
            {
                // In metric mode this path also prints one decimal with the metric height unit.
                unitValue = pref.getContext().getString(R.string.s_height_metric);
                itemValue = String.format("%s %s", String.format("%.1f", new Float(newValue.toString())), unitValue);
            }
        }
        else
        {
            Context context = pref.getContext();
            if (isImperialMode)
            {
                unitValue = context.getString(R.string.s_weight_imperial);
                Float weightLb = Float.valueOf(newValue.toString());
                if (isConvertedValue) {
                    weightLb = toPoundsRounded(weightLb);
                }
                // Imperial weights below 20 print as 20.0. For example, 70 converted from
                // kilograms prints as 154.3 with the pound unit.
                itemValue = String.format("%s %s", weightLb.floatValue() < 20.0f ? "20.0" : String.format("%.1f", weightLb), unitValue);
            }
            else
            {
                unitValue = context.getString(R.string.s_weight_metric);
                Float metricValue = Float.valueOf(newValue.toString());
                // Metric weights below 9 print as 9.0; larger ones print with one decimal.
                itemValue = String.format("%s %s", metricValue.floatValue() < 9.0f ? "9.0" : String.format("%.1f", metricValue), unitValue);
            }
        }
        return itemValue;
    }


    /**
     * In 24-hour mode the hour and minute are padded to two digits, so 7 and 5 give 07:05.
     * Otherwise a calendar set to that hour and minute is formatted with Constants.TIME_FORMAT;
     * its date part is fixed and plays no role.
     */
    public static String formatTime(int h, int m, boolean is24HMode)
    {
        String hours;
        String minutes;

        hours = String.format("%d", h);
        minutes = String.format("%d", m);
        GregorianCalendar gc = new GregorianCalendar(2000, 1, 1, h, m);
        if (h < 10) {
            hours = String.format("0%d", h);
        }
        else if (h == 0) {
            hours = "00";
        }
        if (m < 10) {
            minutes = String.format("0%d", m);
        }
        else if (m == 0) {
            minutes = "00";
        }
        if (is24HMode)
            return hours + ":" + minutes;
        return DateFormat.format(Constants.TIME_FORMAT, gc).toString();
    }


    /**
     * Shows the workout heart-rate screen through MainActivity. A failed cast or a null activity
     * ends the call without any effect.
     */
    private void openWorkoutScreen()
    {
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showFragment(WorkoutHeartRateFragment.newInstance());
        } catch (Exception e) {
            return;
        }
    }


    /**
     * True only when a saved device has a UUID among the ten listed watches. This decides whether
     * the wake-screen and brightness rows appear, and it also takes part in the LED row's layout
     * choice.
     */
    private boolean isHeartRateCapable()
    {
        WatchSettings prefs = ((iLifeApp) getActivity().getApplicationContext()).getWatchSettings();

        WatchSettings.SavedDevice deviceInfo = prefs.getDeviceInfo();
        if ((deviceInfo != null) && (deviceInfo.uuid != null)) {
            UUID uuid = deviceInfo.uuid;
            if (BleUuids.BASIC_WATCH_1.equals(uuid)
                    || BleUuids.BASIC_WATCH_2.equals(uuid)
                    || BleUuids.MESSAGE_WATCH_1.equals(uuid)
                    || BleUuids.MESSAGE_WATCH_2.equals(uuid)
                    || BleUuids.CLOCK_FACE_WATCH.equals(uuid)
                    || BleUuids.MESSAGE_WATCH_3.equals(uuid)
                    || BleUuids.SHAKE_WATCH_1.equals(uuid)
                    || BleUuids.SHAKE_WATCH_2.equals(uuid)
                    || BleUuids.SHAKE_WATCH_3.equals(uuid)
                    || BleUuids.SHAKE_WATCH_4.equals(uuid)) {
                return true;
            }
        }
        return false;
    }


    /**
     * True only when a saved device exists and its UUID is not CLOCK_FACE_WATCH. With no saved
     * device the clock-face row is kept.
     */
    private boolean shouldRemoveClock()
    {
        WatchSettings prefs = WatchSettings.getInstance(getActivity());
        WatchSettings.SavedDevice deviceInfo = prefs.getDeviceInfo();
        if (deviceInfo != null)
        {
            UUID uuid = deviceInfo.uuid;
            if (!BleUuids.CLOCK_FACE_WATCH.equals(uuid))
            {
                Logger.d(TAG, "isRemoveClock() -> true");
                return true;
            }
        }
        Logger.d(TAG, "isRemoveClock() -> false");
        return false;
    }

    /**
     * True only for the four SHAKE_WATCH UUIDs. updateMsgDisplayLayout2 uses it to keep the
     * shake-times row while dropping the message-display row.
     */
    private boolean isNewDeviceFamily()
    {
        WatchSettings prefs = WatchSettings.getInstance(getActivity());
        WatchSettings.SavedDevice deviceInfo = prefs.getDeviceInfo();
        if (deviceInfo != null) {
            UUID uuid = deviceInfo.uuid;
            if (BleUuids.SHAKE_WATCH_1.equals(uuid)
                    || BleUuids.SHAKE_WATCH_2.equals(uuid)
                    || BleUuids.SHAKE_WATCH_3.equals(uuid)
                    || BleUuids.SHAKE_WATCH_4.equals(uuid)) {
                return true;
            }
        }
        return false;
    }


    /**
     * True only when a saved device exists and its UUID is not MODE_DISPLAY_WATCH. With no saved
     * device the mode-display row is kept.
     */
    private boolean shouldRemoveModeDisplay()
    {
        WatchSettings prefs = WatchSettings.getInstance(getActivity());
        WatchSettings.SavedDevice deviceInfo = prefs.getDeviceInfo();
        if (deviceInfo != null)
        {
            UUID uuid = deviceInfo.uuid;
            if (!BleUuids.MODE_DISPLAY_WATCH.equals(uuid))
            {
                Logger.d(TAG, "isRemoveModeDisplay() -> true");
                return true;
            }
        }
        Logger.d(TAG, "isRemoveModeDisplay() -> false");
        return false;
    }


    /**
     * Unlike the other checks, this returns true, meaning remove, when no device is saved. It
     * returns false only for the eight listed UUIDs.
     */
    private boolean shouldRemoveMessageDisplay()
    {
        WatchSettings prefs = WatchSettings.getInstance(getActivity());
        WatchSettings.SavedDevice deviceInfo = prefs.getDeviceInfo();
        if (deviceInfo != null)
        {
            UUID uuid = deviceInfo.uuid;
            if (BleUuids.MESSAGE_WATCH_1.equals(uuid) ||
                BleUuids.MESSAGE_WATCH_2.equals(uuid) ||
                BleUuids.CLOCK_FACE_WATCH.equals(uuid) ||
                BleUuids.MESSAGE_WATCH_3.equals(uuid) ||
                BleUuids.SHAKE_WATCH_1.equals(uuid) ||
                BleUuids.SHAKE_WATCH_2.equals(uuid) ||
                BleUuids.SHAKE_WATCH_3.equals(uuid) ||
                BleUuids.SHAKE_WATCH_4.equals(uuid))
            {
                return false;
            }
        }
        return true;
    }


    /**
     * True only for a saved device among the twelve listed UUIDs; in every other case the UV alert
     * row stays.
     */
    private boolean shouldRemoveUVAlert()
    {
        WatchSettings prefs = WatchSettings.getInstance(getActivity());
        WatchSettings.SavedDevice deviceInfo = prefs.getDeviceInfo();
        if (deviceInfo != null)
        {
            UUID uuid = deviceInfo.uuid;
            if (BleUuids.BASIC_WATCH_1.equals(uuid) ||
                BleUuids.MESSAGE_WATCH_1.equals(uuid) ||
                BleUuids.LEGACY_WATCH_1.equals(uuid) ||
                BleUuids.BASIC_WATCH_2.equals(uuid) ||
                BleUuids.MESSAGE_WATCH_2.equals(uuid) ||
                BleUuids.CLOCK_FACE_WATCH.equals(uuid) ||
                BleUuids.LEGACY_WATCH_2.equals(uuid) ||
                BleUuids.MESSAGE_WATCH_3.equals(uuid) ||
                BleUuids.SHAKE_WATCH_1.equals(uuid) ||
                BleUuids.SHAKE_WATCH_2.equals(uuid) ||
                BleUuids.SHAKE_WATCH_3.equals(uuid) ||
                BleUuids.SHAKE_WATCH_4.equals(uuid))
            {
                Logger.d(TAG, "isRemoveUVAlert() -> true");
                return true;
            }
        }
        Logger.d(TAG, "isRemoveUVAlert() -> false");
        return false;
    }


    /**
     * Attaches an empty argument bundle; the fragment reads nothing from it.
     */
    public static Fragment newInstance()
    {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Asks whether to sync changed settings before leaving. An existing dialog under its tag
     * blocks a second one, and the answer arrives in onCancel2.
     */
    private void showSyncSettingDialog()
    {
        FragmentManager fm = getChildFragmentManager();
        MessageDialog mf = (MessageDialog) fm.findFragmentByTag("DIALOG_ASK_SYNC_SETTING");
        if (mf == null)
        {
            mf = MessageDialog.newInstance(0, R.drawable.alert_error_big,
                    getString(R.string.sync_setting_title), getString(R.string.alert_to_do),
                    getString(android.R.string.ok), getString(R.string.cancel));
            mf.show(fm, "DIALOG_ASK_SYNC_SETTING");
        }
    }


    /**
     * Listens for StatusReceiver2 broadcasts at priority 100; status 2 clears the modified state
     * through updateModifyState. The null check stops repeated onResume calls from registering
     * twice.
     */
    private void registerUnitReceiver()
    {
        if (unitReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter();
            receiverFilter.addAction(StatusReceiver2.ACTION_RECEIVER);
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiverFilter.setPriority(100);
            unitReceiver = new StatusReceiver2(new StatusReceiver2.StatusListener()
            {
                @Override
                public void onStatusChanged(int status)
                {
                    if (status == 2)
                    {
                        updateModifyState(false, getActivity());
                    }
                }
            });
            getActivity().registerReceiver(unitReceiver, receiverFilter);
        }
    }


    /**
     * Legacy devices never count as disabled; any other device counts as disabled when
     * WorkoutSettings does not list it as supported.
     */
    private boolean isHeartRateDisabled()
    {
        if (WorkoutSettings.isLegacyDevice(getActivity())) {
            return false;
        }
        return WorkoutSettings.isSupportedDevice(getActivity()) == false;
    }

    /**
     * Null arrays are replaced by the stored sleep start and end. Enabled auto sleep shows plain
     * times on both rows, and disabled auto sleep shows them dimmed. It stops when either row is
     * missing.
     */
    private void updateAutoSleepSummaries(boolean is24h, int[] start, int[] end)
    {
        WatchSettings prefs = WatchSettings.getInstance(getActivity());
        if (start == null) {
            start = prefs.getAutoSleepStart();
        }
        if (end == null) {
            end = prefs.getAutoSleepEnd();
        }

        String startTime = formatTime(start[0], start[1], is24h);
        String endTime = formatTime(end[0], end[1], is24h);
        Preference spref = findPreference("setting_auto_sleep_mode_start");
        Preference epref = findPreference("setting_auto_sleep_mode_end");
        if ((spref == null) || (epref == null)) {
            return;
        }

        boolean isEnable = prefs.isAutoSleepEnabled();
        SetTimePreference atPref = (SetTimePreference)spref;
        SetTimePreference autoPref = (SetTimePreference)epref;
        if (isEnable) {
            atPref.setSummary(startTime);
            autoPref.setSummary(endTime);
        }
        else
        {
            atPref.setSummary(colorSummary(startTime));
            autoPref.setSummary(colorSummary(endTime));
        }
    }


    /**
     * Each call adds another anonymous listener to GoogleFitManager. It updates the switch, the
     * WatchSettings flag, the stored permission and connection flags and the wait dialog as
     * operations start and stop.
     */
    private void registerGoogleFitListener()
    {
        GoogleFitManager.getInstance().addCountListener(new CountListener()
        {
            @Override
            public void onStart(int operation)
            {
                Logger.d(TAG, "[DEV] %%% >>>");
                switch (operation)
                {
                // Operation 5 marks Google Fit enabled in WatchSettings, closes the wait dialog,
                // stores both isPermissionOK and isConnected as true and sets waiting.
                case 5:
                {
                    WatchSettings settings = WatchSettings.getInstance(appContext);
                    Logger.d(TAG, "[DEV] SettingsActivityF::onPreferenceChange() ==> PrefSettings.setGoogleFitEnables() ... TRUE");
                    settings.disableGoogleFit(true);

                    cancelDialogWaitGoogle2();

                    permissionOk = true;
                    prefs.edit().putBoolean("isPermissionOK", true).commit();

                    prefs.edit().putBoolean("isConnected", true).commit();
                    googleFitConnected = true;

                    GoogleFitManager.getInstance().setWaiting(true);
                    break;
                }

                case 6:
                    cancelDialogWaitGoogle2();
                    GoogleFitManager.getInstance().setWaiting(true);
                    break;

                case 7:
                    break;

                // Operation 8 clears waiting, turns the feature off and closes the dialog.
                // Unlisted codes close the dialog and clear waiting; code 7 changes nothing.
                case 8:
                    GoogleFitManager.getInstance().setWaiting(false);
                    setGoogleFitOff2();
                    cancelDialogWaitGoogle2();
                    break;

                default:
                    cancelDialogWaitGoogle2();
                    GoogleFitManager.getInstance().setWaiting(false);
                    break;
                }
                Logger.d(TAG, "[DEV] %%% <<<");
            }

            @Override
            public void onStop(int operation)
            {
                Logger.d(TAG, "[DEV] %%% >>>");
                switch (operation)
                {
                // Operation 11 turns Google Fit off, 12 records permission as granted, and 13
                // turns it off and records permission as refused. Every stop, listed or not, then
                // closes the wait dialog.
                case 11:
                    setGoogleFitOff2();
                    break;

                case 12:
                    permissionOk = true;
                    prefs.edit().putBoolean("isPermissionOK", true).commit();
                    break;

                case 13:
                    setGoogleFitOff2();
                    permissionOk = false;
                    prefs.edit().putBoolean("isPermissionOK", false).commit();
                    break;

                default:
                    break;
                }
                cancelDialogWaitGoogle2();
                Logger.d(TAG, "[DEV] %%% <<<");
            }
        });
    }


    /**
     * Clears the WatchSettings flag, unchecks the switch and disables GoogleFitManager. It does
     * nothing when the switch row or the settings are missing.
     */
    private void setGoogleFitOff2()
    {
        googleFitPref = (SettingSwitchPreference) findPreference("setting_google_fit");
        if (googleFitPref != null)
        {
            WatchSettings prefs = WatchSettings.getInstance(getActivity());
            if (prefs != null)
            {
                Logger.d(TAG, "[DEV] SettingsActivityF::setGoogleFitOff() ==> PrefSettings.setGoogleFitEnables() ... FALSE");
                prefs.disableGoogleFit(false);
                googleFitPref.setChecked(false);
                GoogleFitManager.getInstance().setEnabled(false);
                Logger.d(TAG, "[DEV] SettingsActivityF::setGoogleFitOff() set Google Fit off = " + googleFitPref.isChecked());
            }
        }
    }


    /**
     * Chooses behaviour by firmware and device type. Newer firmware cycles the stored mode when
     * hrWatchStatus is below 3, and extended devices sync the mode from the device when it is
     * above 8; both paths end with an empty summary. Other devices show the label for the stored
     * status.
     */
    private void updateHeartOpticalSummary(Preference hrPref) {
        if (hrPref == null) {
            return;
        }

        WorkoutPreferences settings = WorkoutPreferences.load(getContext());

        if (HeartRateWatchFragment.isFirmwareNewer(getContext())) {
            if (settings.hrWatchStatus < 3) {
                HeartRateWatchFragment.cycleStoredMode(getContext());
            }
        }
        else if (HeartRateWatchFragment.isExtendedDevice(getContext())) {
            if (settings.hrWatchStatus > 8) {
                HeartRateWatchFragment.syncModeFromDevice(getContext());
            }
            else if (settings.hrWatchStatus < 3) {
                WorkoutSettings.getModeTitle(settings.hrWatchStatus, getContext());
            }
        }
        else {
            String label = WorkoutSettings.getStatusLabel(settings.hrWatchStatus, getContext());
            hrPref.setSummary(label);
            return;
        }

        hrPref.setSummary("");
    }


    /**
     * Fills in a default profile name when it is empty and re-saves gender, height and weight with
     * their current values. It then copies the birthday into three default-SharedPreferences keys;
     * while BirthdayFirstClick is unset or true, the month copied is 0.
     */
    public static void initBirthdayDefaults(Activity context)
    {
        WatchSettings prefs = WatchSettings.getInstance(context);
        if (prefs.getProfileName().equals(""))
            prefs.setProfileName(context.getString(R.string.s_default_name));
        prefs.setProfileGender(prefs.getProfileGender());
        prefs.setProfileHeight(prefs.getProfileHeight());
        prefs.setProfileWeight(prefs.getProfileWeight());
        int[] birthday = prefs.getBirthday();
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean firstClick = sprefs.getBoolean("BirthdayFirstClick", true);
        if (firstClick)
            birthday[1] = 0;
        sprefs.edit().putInt("setting_birthday_yy", birthday[0]).commit();
        sprefs.edit().putInt("setting_birthday_mm", birthday[1]).commit();
        sprefs.edit().putInt("setting_birthday_dd", birthday[2]).commit();
    }


    /**
     * Runs once per profile, since isProfileInit is set before any default is written. For each
     * setting it reads the default SharedPreferences with a sentinel such as -1 or empty. When the
     * sentinel comes back, it writes the default through WatchSettings; for the switch keys it
     * copies only a stored false.
     */
    public static void initDefaultPreferences(Activity context)
    {
        Boolean isFirstRun, isFirstUse;

        WatchSettings prefsSys = WatchSettings.getInstance(context);

        //add one time call init function
        if (prefsSys.isProfileInit())
            return;

        prefsSys.setProfileInit(true);


        //for SharedPreferences
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
        //for Setting default
        String units = sprefs.getString("setting_units", "");
        if (units.isEmpty())
            sprefs.edit().putString("setting_units", "metric").commit();

        isFirstUse = sprefs.getBoolean("setting_goal_steps_switch", true);
        // Only a stored false is copied across; a missing or true value leaves WatchSettings
        // unchanged.
        if (!isFirstUse)
            prefsSys.setGoalStepsSwitch(isFirstUse);

        int goalSteps = sprefs.getInt("setting_goal_steps", -1);
        if (goalSteps == -1)
            prefsSys.setGoalSteps(prefsSys.getGoalSteps());

        isFirstUse = sprefs.getBoolean("setting_goal_calories_switch", true);
        if (!isFirstUse)
            prefsSys.setGoalCaloriesSwitch(isFirstUse);

        // The calories goal is read with 2500000 as the fallback, so its default is written only
        // when -1 is actually stored.
        int goalCalories = sprefs.getInt("setting_goal_calories", 2500000);
        if (goalCalories == -1)
            prefsSys.setGoalCalories(prefsSys.getGoalCalories());

        isFirstRun = sprefs.getBoolean("setting_goal_reminder_a", true);
        if (!isFirstRun)
            prefsSys.setGoalReminderA(isFirstRun);

        // A missing hour or a missing minute each writes the whole default time of 16:00; the
        // reminder B and weight reminder blocks below follow the same rule.
        int hh = sprefs.getInt("setting_goal_reminder_a_hh", -1);
        if (hh == -1)
            prefsSys.setGoalReminderATime(16, 0);
        hh = sprefs.getInt("setting_goal_reminder_a_mm", -1);
        if (hh == -1)
            prefsSys.setGoalReminderATime(16, 0);

        isFirstRun = sprefs.getBoolean("setting_goal_reminder_b", true);
        if (!isFirstRun)
            prefsSys.setGoalReminderB(isFirstRun);

        hh = sprefs.getInt("setting_goal_reminder_b_hh", -1);
        if (hh == -1)
            prefsSys.setGoalReminderBTime(20, 0);
        hh = sprefs.getInt("setting_goal_reminder_b_mm", -1);
        if (hh == -1)
            prefsSys.setGoalReminderBTime(20, 0);

        isFirstRun = sprefs.getBoolean("setting_weight_reminder", true);
        if (!isFirstRun)
            prefsSys.setWeightReminder(isFirstRun);

        hh = sprefs.getInt("setting_weight_reminder_hh", -1);
        if (hh == -1)
            prefsSys.setWeightReminderTime(21, 0);
        hh = sprefs.getInt("setting_weight_reminder_mm", -1);
        if (hh == -1)
            prefsSys.setWeightReminderTime(21, 0);

        isFirstRun = sprefs.getBoolean("setting_clock_face", true);
        if (!isFirstRun)
            prefsSys.setClockFace(isFirstRun);

        isFirstRun = sprefs.getBoolean("setting_gesture_screen_on", true);
        if (!isFirstRun)
            prefsSys.setGestureScreenOn(isFirstRun);

        String defaultLocation = sprefs.getString("setting_wear_direction", "");
        if (defaultLocation.isEmpty()) prefsSys.setWearDirection(prefsSys.getWearDirection());

        // Unlike the switches above, auto sleep is copied across whether true or false, with true
        // as the fallback.
        boolean autoSleepMode = sprefs.getBoolean("setting_auto_sleep_mode", true);
        prefsSys.setAutoSleepMode(autoSleepMode);

        int value = sprefs.getInt("setting_auto_sleep_mode_start_hh", -1);
        if (value == -1)
            prefsSys.setSleepStartTime(22, 0);
        value = sprefs.getInt("setting_auto_sleep_mode_start_mm", -1);
        if (value == -1)
            prefsSys.setSleepStartTime(22, 0);
        value = sprefs.getInt("setting_auto_sleep_mode_end_hh", -1);
        if (value == -1)
            prefsSys.setSleepEndTime(7, 0);
        value = sprefs.getInt("setting_auto_sleep_mode_end_mm", -1);
        if (value == -1)
            prefsSys.setSleepEndTime(7, 0);

        prefsSys.setConnectionLostAlert(sprefs.getBoolean("setting_connection_lost_alert", true));

        prefsSys.setConnectionLostTts(sprefs.getBoolean("setting_connection_lost_tts", false));

        prefsSys.setUvAlert(sprefs.getBoolean("setting_uv_alert", true));

        value = sprefs.getInt("setting_uv_level", -1);
        if (value == -1) {
            prefsSys.setUvLevel(8);
        }

        prefsSys.setMoveReminder(sprefs.getBoolean("setting_move_reminder", true));

        value = sprefs.getInt("setting_move_reminder_time", -1);
        if (value == -1) {
            prefsSys.setMoveReminderTime(30);
        }

        prefsSys.setAutoStartApp(sprefs.getBoolean("setting_auto_start_app", true));

        prefsSys.setAutoResetBt(sprefs.getBoolean("KEY_AUTORESET_BT", true));

        // A resolved LED time of 20 is replaced per watch: QUICK_LED_WATCH gets 10, the eight
        // listed message and shake watches get 5, and any other saved watch gets 8. Without a
        // saved device the time is left as it is.
        int ledSecs = prefsSys.resolveLedSeconds();
        if (ledSecs == 20) {
            WatchSettings.SavedDevice device = prefsSys.getDeviceInfo();
            if (device != null) {
                if (BleUuids.QUICK_LED_WATCH.equals(device.uuid)) {
                    prefsSys.setLedSeconds(10);
                } else if ((BleUuids.MESSAGE_WATCH_1.equals(device.uuid))
                            || (BleUuids.MESSAGE_WATCH_2.equals(device.uuid))
                            || (BleUuids.CLOCK_FACE_WATCH.equals(device.uuid))
                            || (BleUuids.MESSAGE_WATCH_3.equals(device.uuid))
                            || (BleUuids.SHAKE_WATCH_1.equals(device.uuid))
                            || (BleUuids.SHAKE_WATCH_2.equals(device.uuid))
                            || (BleUuids.SHAKE_WATCH_3.equals(device.uuid))
                            || (BleUuids.SHAKE_WATCH_4.equals(device.uuid))) {
                    prefsSys.setLedSeconds(5);
                } else {
                    prefsSys.setLedSeconds(8);
                }
            }
        }

        String wakeScreen = sprefs.getString("setting_wake_screen", "");
        if (wakeScreen.isEmpty()) {
            prefsSys.setWakeScreen("SINGLE");
        }

        // A missing brightness start hour re-saves the schedule that WatchSettings currently
        // returns, so all four values reach storage together.
        value = sprefs.getInt("setting_bright_start_hh", -1);
        if (value == -1) {
            int[] brightness = prefsSys.getBrightSchedule();
            prefsSys.setBrightSchedule(brightness[0], brightness[1], brightness[2], brightness[3]);
        }
        value = sprefs.getInt("setting_bright_time_level", -1);
        if (value == -1)
            prefsSys.setBrightTime(5);
        value = sprefs.getInt("setting_bright_other_level", -1);
        if (value == -1)
            prefsSys.setBrightOther(5);
        value = sprefs.getInt("setting_bright_sport_level", -1);
        if (value == -1)
            prefsSys.setBrightSport(prefsSys.getBrightSport());
    }


    /**
     * Styles a nested PreferenceScreen's dialog with a centred custom title, which is the screen
     * title unless subTitle is given, plus the logo icon and no up arrow. It returns early when
     * the screen has no dialog.
     */
    private void setupActionBar(PreferenceScreen preferenceScreen, String subTitle)
    {
        Dialog dialog = preferenceScreen.getDialog();
        if (dialog == null) {
            return;
        }

        String title;
        if (subTitle == null) {
            title = preferenceScreen.getTitle().toString();
        } else {
            title = subTitle;
        }

        ActionBar bar = dialog.getActionBar();
        View customNav = getLayoutInflater().inflate(R.layout.settings_action_bar, null);
        ((TextView) customNav).setText(title);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);

        bar.setCustomView(customNav, layoutParams);
        // The view is set once so that it receives ActionBar LayoutParams, then set again with the
        // horizontal gravity bits replaced by CENTER_HORIZONTAL while vertical bits are kept.
        layoutParams = (ActionBar.LayoutParams) customNav.getLayoutParams();
        layoutParams.gravity = layoutParams.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.CENTER_HORIZONTAL;
        bar.setCustomView(customNav, layoutParams);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayUseLogoEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setIcon(R.drawable.ic_ila_black_logo_36dp);

        // Finds the framework action bar and its home view by name. If either is missing the
        // method stops; otherwise tapping home backs out of the nested screen's dialog.
        ViewGroup actionBar = (ViewGroup) dialog.getWindow().getDecorView().findViewById(getResourceId("action_bar"));
        View home = null;
        if (actionBar != null) {
            home = actionBar.findViewById(getResourceId("home"));
        }
        if (home == null) {
            return;
        }

        home.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.onBackPressed();
            }
        });
    }


    /**
     * which 0 updates reminder A and any other value updates B; a null reminder loads the stored
     * time. An enabled reminder shows the plain time as its on-summary, and a disabled one shows
     * the dimmed time as its off-summary.
     */
    private void updateGoalReminderSummary(boolean is24h, int which, int[] reminder)
    {
        WatchSettings prefs = WatchSettings.getInstance(getActivity());
        if (reminder == null) {
            if (which == 0) {
                reminder = prefs.getGoalReminderA();
            }
            else if (which == 1) {
                reminder = prefs.getGoalReminderB();
            }
        }

        String time = formatTime(reminder[0], reminder[1], is24h);
        Preference pref;
        if (which == 0)
        {
            pref = findPreference("setting_goal_reminder_a");
            if (pref == null) {
                return;
            }
            if (prefs.isGoalReminderA()) {
                ((SettingSwitchPreference) pref).setSummaryOn(time);
            } else {
                ((SettingSwitchPreference) pref).setSummaryOff(colorSummary(time));
            }
        }
        else
        {
            pref = findPreference("setting_goal_reminder_b");
            if (pref == null) {
                return;
            }
            if (prefs.isGoalReminderB()) {
                ((SettingSwitchPreference) pref).setSummaryOn(time);
            } else {
                ((SettingSwitchPreference) pref).setSummaryOff(colorSummary(time));
            }
        }
    }


    /**
     * Dims a summary with the darkSliverBlue color; rows use this text while their feature is
     * switched off.
     */
    private Spannable colorSummary(String s)
    {
        Spannable summary = colorText(s, getResources().getColor(R.color.darkSliverBlue));
        return summary;
    }


    /**
     * Static so that receivers and listeners can reach the fragment through the activity's support
     * FragmentManager. The context must be a FragmentActivity. Nothing happens when no fragment is
     * attached under TAG.
     */
    public static void updateModifyState(boolean isModify, Context context)
    {
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        SettingsFragment settingsFragment = (SettingsFragment) fm.findFragmentByTag(TAG);

        // Skipped while onCreate runs, because initPreference feeds every stored value through
        // summaryChangeListener, which calls this with true. Without the guard, simply opening the
        // screen would mark it modified and show the reset action.
        if (settingsFragment != null && settingsFragment.initState != 1) {
            settingsFragment.modifying = isModify;
            settingsFragment.getActivity().invalidateOptionsMenu();
        }
    }


    /**
     * Covers the whole string with a single foreground color span and no span flags.
     */
    public static Spannable colorText(String s, int color)
    {
        SpannableString summary = new SpannableString(s);
        ForegroundColorSpan fcs = new ForegroundColorSpan(color);
        summary.setSpan(fcs, 0, summary.length(), 0);
        return summary;
    }


    /**
     * Same on and off summary rule as the goal reminders, using the stored weight reminder time.
     */
    private void updateWeightReminderSummary(boolean is24h)
    {
        WatchSettings prefs = WatchSettings.getInstance(getActivity());
        int[] reminder = prefs.getWeightReminderTime();
        String time = formatTime(reminder[0], reminder[1], is24h);
        Preference pref = findPreference("setting_weight_reminder");
        if (prefs.isWeightReminder()) {
            ((SettingSwitchPreference) pref).setSummaryOn(time);
        } else {
            ((SettingSwitchPreference) pref).setSummaryOff(colorSummary(time));
        }
    }

    /**
     * Finds this fragment by TAG in the given activity and shows a one-button hint on its child
     * manager, unless a hint is already open. It does nothing when the fragment is not attached
     * under TAG.
     */
    public static void showPowerHint(String hint, Context context)
    {
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        SettingsFragment settingsFragment = (SettingsFragment) fm.findFragmentByTag(TAG);
        if (settingsFragment != null)
        {
            String msg = hint;
            String title = context.getString(R.string.hint);
            FragmentManager ft = settingsFragment.getChildFragmentManager();
            MessageDialog mf = (MessageDialog) ft.findFragmentByTag("SETTING_POWER_HINT");
            if (mf == null)
            {
                mf = MessageDialog.newInstance(3, 0,
                        msg, title, context.getString(android.R.string.ok), null);
                mf.show(ft, "SETTING_POWER_HINT");
            }
        }
    }


    /**
     * Always builds a fresh prompt, since the looked-up fragment is replaced at once. It stores
     * the prompt so that the gesture row's click handler can see one is open.
     */
    private void showGestureDialog(String tag, int requestCode)
    {
        String msg = getActivity().getResources().getString(R.string.setting_gesture_screen_dialog_message);
        String title = "";
        FragmentManager ft = getChildFragmentManager();
        gestureDialog = (SettingAlertFragment) ft.findFragmentByTag(tag);
        gestureDialog = SettingAlertFragment.newInstance(msg, title, requestCode);
        gestureDialog.show(ft, tag);
    }


    /**
     * Saves each time only when both its hour and minute are set, so an unset time of -1 is left
     * for the picker to fill in.
     */
    private static void applyAutoSleepTimes(SetTimePreference atPref, SetTimePreference autoPref, int[] start, int[] end)
    {
        if (start[0] != -1 && start[1] != -1) {
            atPref.saveTime(start[0], start[1]);
        }
        if (end[0] != -1 && end[1] != -1) {
            autoPref.saveTime(end[0], end[1]);
        }
    }


    /**
     * Sets the reset flag before opening the connect dialog in reset mode. onConfirmed and
     * onResultCode read this flag to learn that the running operation is a reset.
     */
    private void showResetDialog()
    {
        prefs.edit().putBoolean(isResetKey, true).commit();
        FragmentManager ft = getChildFragmentManager();
        if (ft.findFragmentByTag("DIALOG_CONFIG") == null) {
            BleConnectDialog.newResetInstance(getActivity().getString(R.string.ble_connect_title)).show(ft, "DIALOG_CONFIG");
        }
    }


    /**
     * Clears the reset flag and opens the connect dialog for a plain settings write; an existing
     * DIALOG_CONFIG fragment blocks a second dialog.
     */
    private void showResetNotice()
    {
        prefs.edit().putBoolean(isResetKey, false).commit();
        FragmentManager ft = getChildFragmentManager();
        if (ft.findFragmentByTag("DIALOG_CONFIG") == null) {
            BleConnectDialog.newInstance(getActivity().getString(R.string.ble_connect_title)).show(ft, "DIALOG_CONFIG");
        }
    }


    /**
     * Pairs with registerUnitReceiver; setting the field to null lets the next onResume register
     * again.
     */
    private void unregisterUnitReceiver()
    {
        if (unitReceiver != null)
        {
            getActivity().unregisterReceiver(unitReceiver);
            unitReceiver = null;
        }
    }


    /**
     * Shows the brightness row only on heart-rate-capable watches. It uses the icon-less layout
     * when the mode-display row is removed and the normal category layout otherwise; prefs is not
     * read.
     */
    private void updateBrightLayout2(WatchSettings prefs) {
        Logger.d(TAG, "updateBrightLayout()");

        PreferenceCategory category = (PreferenceCategory) findPreference("pref_key_setting_display_header");
        if (category == null || brightnessPref == null) {
            return;
        }

        if (isHeartRateCapable()) {
            category.addPreference(brightnessPref);
            if (shouldRemoveModeDisplay()) {
                brightnessPref.setLayoutResource(R.layout.preference_category_layout_no_icon);
            }
            else {
                brightnessPref.setLayoutResource(R.layout.preference_category_layout);
            }
        }
        else {
            category.removePreference(brightnessPref);
        }
    }


    /**
     * Removes the clock-face row for any saved watch other than CLOCK_FACE_WATCH and adds it back
     * otherwise; prefs is not read.
     */
    private void updateClockFaceLayout2(WatchSettings prefs)
    {
        Logger.d(TAG, "updateClockFaceLayout()");

        PreferenceCategory displayHeader = (PreferenceCategory) findPreference("pref_key_setting_display_header");
        if (displayHeader == null || clockFacePref == null) {
            return;
        }

        if (shouldRemoveClock()) {
            displayHeader.removePreference(clockFacePref);
        }
        else {
            displayHeader.addPreference(clockFacePref);
        }
    }


    /**
     * Shows the off summary only when both the alert and the spoken alert are off; either one
     * enabled gives the on summary.
     */
    private void updateConnectionLostSummary() {
        Logger.d(TAG, "updateConnectionLost()");

        WatchSettings prefs = WatchSettings.getInstance(getActivity());
        Preference clPref = findPreference("setting_connection_lost_alert");
        if (clPref != null) {
            boolean alert = prefs.isConnectionLostAlert();
            boolean sound = prefs.isConnectionLostTts();
            int res = R.string.setting_connection_lost_summary_on;
            if ((alert == false) && (sound == false)) {
                res = R.string.setting_connection_lost_summary_off;
            }
            clPref.setSummary(res);
        }
    }


    /**
     * Applies the category layout and the summary built by getGestureScreenSummary; prefs is not
     * read.
     */
    private void updateGestureLayout(WatchSettings prefs) {
        Preference gesturePref = findPreference("setting_gesture_screen_on");
        if (gesturePref == null) {
            return;
        }

        ((SettingSwitchPreference) gesturePref).setLayoutResource(R.layout.preference_category_layout);
        ((SettingSwitchPreference) gesturePref).setSummary(getGestureScreenSummary());
    }


    /**
     * When heart rate is disabled, the category is removed if it is on the screen. Otherwise a
     * missing category is added back, emptied, and given one row: the optical row with its summary
     * for supported devices, or the hrm10 switch checked from WorkoutPreferences.
     */
    private void updateHeartRateLayout() {
        boolean isSupported = WorkoutSettings.isSupportedDevice(getActivity());

        Preference heartPref = getPreferenceScreen().findPreference("pref_key_heart_rate_sensor");
        if (isHeartRateDisabled()) {
            if ((heartPref != null) && (heartRateCategory != null)) {
                getPreferenceScreen().removePreference(heartRateCategory);
            }
            return;
        }

        if (heartPref == null) {
            getPreferenceScreen().addPreference(heartRateCategory);
        }

        heartRateCategory.removeAll();
        if (isSupported) {
            heartRateCategory.addPreference(heartOpticalPref);
            updateHeartOpticalSummary(findPreference("setting_heart_optical"));
        }
        else {
            heartRateCategory.addPreference(hrm10Pref);
            WorkoutPreferences settings = WorkoutPreferences.load(getActivity());
            hrm10Pref.setChecked(settings.heartRate);
        }
    }


    /**
     * Removes the mode-display row when shouldRemoveModeDisplay is true and adds it otherwise;
     * prefs is not read.
     */
    private void updateModeDisplayLayout(WatchSettings prefs) {
        Logger.d(TAG, "updateModeDisplay()");

        PreferenceCategory category = (PreferenceCategory) findPreference("pref_key_setting_display_header");
        if (shouldRemoveModeDisplay()) {
            if ((category != null) && (modeDisplayPref != null)) {
                category.removePreference(modeDisplayPref);
            }
        }
        else {
            category.addPreference(modeDisplayPref);
        }
    }


    /**
     * Handles three cases. When the message rows are removed, the units row takes the plain end
     * layout. For the SHAKE_WATCH family, only the shake-times row stays and units takes end2. For
     * the other message watches, both rows stay and units takes end2. In each case the LED row's
     * layout follows the mode-display and heart-rate checks.
     */
    private void updateMsgDisplayLayout2() {

        Logger.d(TAG, "updateMsgDisplayLayout()");

        PreferenceCategory advanceHeader = (PreferenceCategory) findPreference("pref_key_setting_advance_header");
        PreferenceCategory displayHeader = (PreferenceCategory) findPreference("pref_key_setting_display_header");
        Preference units = findPreference("setting_units");
        Preference ledSec = findPreference("setting_device_led_sec");

        if ((advanceHeader == null) || (displayHeader == null)
                || (messageDisplayPref == null) || (messageShakePref == null)) {
            return;
        }

        if (shouldRemoveMessageDisplay()) {
            displayHeader.removePreference(messageDisplayPref);
            advanceHeader.removePreference(messageShakePref);

            // With no mode-display row and no heart-rate rows above it, the LED row takes the
            // layout without an icon.
            if (shouldRemoveModeDisplay() && !isHeartRateCapable()) {
                if (ledSec != null) {
                    ledSec.setLayoutResource(R.layout.preference_category_layout_no_icon);
                }
            }
            if (units != null) {
                units.setLayoutResource(R.layout.preference_category_layout_end);
            }
            return;
        }

        if (isNewDeviceFamily()) {
            displayHeader.removePreference(messageDisplayPref);
            advanceHeader.addPreference(messageShakePref);

            if (shouldRemoveModeDisplay() && !isHeartRateCapable()) {
                // if no mode or wake screen is present
                if (ledSec != null) {
                    ledSec.setLayoutResource(R.layout.preference_category_layout_no_icon);
                }
            }
            if (units == null) {
                return;
            }
            units.setLayoutResource(R.layout.preference_category_layout_end2);
        }
        else {
            displayHeader.addPreference(messageDisplayPref);
            advanceHeader.addPreference(messageShakePref);

            // The LED row gets its normal category layout back only when the mode-display row is
            // kept and the watch is heart-rate capable.
            if (!shouldRemoveModeDisplay() && isHeartRateCapable()) {
                if (ledSec != null) {
                    ledSec.setLayoutResource(R.layout.preference_category_layout);
                }
            }
            if (units == null) {
                return;
            }
            units.setLayoutResource(R.layout.preference_category_layout_end2);
        }
    }


    /**
     * Fills both note rows with the device-specific text from DeviceUtils; missing rows are
     * skipped.
     */
    private void updateNoteSummaries() {
        Preference beForegroundPref = findPreference("setting_goal_reminder_note");
        if (beForegroundPref != null) {
            beForegroundPref.setSummary(DeviceUtils.getStringForDevice(getActivity(), R.string.be_foreground_to_use));
        }

        beForegroundPref = findPreference("setting_auto_sleep_mode_note");
        if (beForegroundPref != null) {
            beForegroundPref.setSummary(DeviceUtils.getStringForDevice(getActivity(), R.string.auto_sleep_mode_note));
        }
    }


    /**
     * Adds or removes the UV alert row in the advanced category according to shouldRemoveUVAlert;
     * it does nothing if either is missing.
     */
    private void updateUVAlertLayout2() {
        Logger.d(TAG, "updateUVAlertLayout()");

        PreferenceCategory category = (PreferenceCategory) findPreference("pref_key_setting_advance_header");
        if ((category != null) && (uvAlertPref != null)) {
            if (shouldRemoveUVAlert()) {
                category.removePreference(uvAlertPref);
            } else {
                category.addPreference(uvAlertPref);
            }
        }
    }

    /**
     * initial preference
     * @param pref
     */
    public void  initPreference(Preference pref)
    {

        // Attaches summaryChangeListener, reads the stored value with a getter that matches the
        // row type, and runs the listener once so the summary reflects storage. Float seekbars
        // fall back to -1.0, int ones to -1, switches and checkboxes to false, and other rows to
        // an empty string. Goal seekbars with another extra or defaultScale keep the listener but
        // get no summary.
        if (null == pref)
            return;

        pref.setOnPreferenceChangeListener(summaryChangeListener);
        Object value = null;

        if (pref instanceof SettingSeekBar)
        {
            SettingSeekBar seekbar = ((SettingSeekBar) pref);
            if (seekbar.displayMode == 1 || seekbar.displayMode == 2)
                value = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getFloat(pref.getKey(), -1.0f);
            else
                value = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getInt(pref.getKey(), -1);
        }
        else if (pref instanceof SettingSeekBar2)
        {
            SettingSeekBar2 seekbar = (SettingSeekBar2) pref;
            if (seekbar.unitMode != 1)
                value = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getInt(pref.getKey(), -1);
            else
                value = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getFloat(pref.getKey(), -1.0f);
        }
        else if (pref instanceof SettingSeekBarStep)
        {
            SettingSeekBarStep seekbar = ((SettingSeekBarStep) pref);
            if (seekbar.valueKind == 1 || seekbar.valueKind == 2)
                value = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getFloat(pref.getKey(), -1.0f);
            else
                value = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getInt(pref.getKey(), -1);
        }
        else if (pref instanceof SettingSeekBarGoalStep)
        {
            SettingSeekBarGoalStep seekbar = ((SettingSeekBarGoalStep) pref);
            if (seekbar.extra == 11)
                value = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getInt(pref.getKey(), -1);
            else
                return;
        }
        else if (pref instanceof SettingSeekBarGoalCal)
        {
            SettingSeekBarGoalCal seekbar = ((SettingSeekBarGoalCal) pref);
            if (seekbar.defaultScale == 12)
                value = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getInt(pref.getKey(), -1);
            else
                return;
        }
        else if (pref instanceof SetDayPreference)
        {
            value = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getInt(pref.getKey(), -1);
        }
        else if ((pref instanceof SwitchPreference) || (pref instanceof CheckBoxPreference))
        {
            value = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getBoolean(pref.getKey(), false);
        }
        else
            value = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getString(pref.getKey(), "");

        // Calls the listener directly, so its side effects, such as updateModifyState and event
        // broadcasts, run too; see the initState guard.
        summaryChangeListener.onPreferenceChange(pref, value);
    }

    /**
     * preference listener
     */
    public Preference.OnPreferenceChangeListener summaryChangeListener
            = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            // Shared listener for most rows. It marks the screen modified, then turns the new
            // value into the row's summary by row type, in some cases writing through to
            // WatchSettings or broadcasting an event. Every path returns true, so the framework
            // always stores the value it was given.
            WatchSettings prefs = WatchSettings.getInstance(preference.getContext());

            // Runs before any summary work, so even a change that returns early marks the screen
            // modified, except while onCreate runs.
            updateModifyState(true, getActivity());
            String itemValue = newValue.toString();
            String unitValue;
            if (preference instanceof ListPreference)
            {
                ListPreference listPref = (ListPreference) preference;
                int index = listPref.findIndexOfValue(itemValue);
                String key = preference.getKey();
                // The wake-screen list keeps the summary that onCreate gave it; every other list
                // shows the chosen entry, or no summary for a value that is not in its entries.
                if (key.compareToIgnoreCase("setting_wake_screen") != 0) {
                    preference.setSummary(index >= 0 ? listPref.getEntries()[index] : null);
                }
                // Only the units list goes on to reformat the profile rows; every other list is
                // finished here.
                if (key.compareToIgnoreCase("setting_units") != 0) {
                    return true;
                }
                // progress is true when the chosen units differ from the stored units. The
                // imperial branch runs when progress is true and isImperial is false, or when
                // progress is false and isImperial is true.
                boolean progress = (itemValue.compareToIgnoreCase(prefs.getUnits()) != 0);
                boolean isImperialMode = SettingSeekBar.isImperial(preference.getContext());
                Float profileValue;
                if ((progress && !isImperialMode) || (!progress && isImperialMode))
                {
                    //re-calculate height and show height as Inches.
                    profileValue = prefs.getProfileHeight();
                    // Height is stored in centimetres and is saved back snapped to whole inches.
                    // For example, 170 cm is 66.93 in, with feet 5, whole inches 66, and 167.64 cm
                    // stored.
                    if (profileValue.floatValue() != -1.0) {
                        Float tempVal = profileValue / 2.54f;
                        Preference profHeightPref = preference.getPreferenceManager().findPreference("setting_profile_height");
                        profHeightPref.setSummary(SettingsFragment.formatProfileSummary(profHeightPref, tempVal, 1, true, false));

                        // Calculate FT-IN
                        int feet = Float.valueOf(tempVal.floatValue() / 12.0f).intValue();
                        float totalInch = tempVal;
                        int wholeFeetInches = feet * 12;

                        // Save current setting in Metric
                        double totalMetric = wholeFeetInches + Float.valueOf(totalInch - wholeFeetInches).intValue();
                        prefs.setProfileHeight((float) (totalMetric * 2.54));
                    }

                    //re-calculate weight and show weight as Pounds.
                    profileValue = prefs.getProfileWeight();
                    // With no weight stored (-1) only the height summary changes.
                    if (profileValue.floatValue() == -1.0)
                        return true;
                    profileValue = profileValue / 0.45359236f;
                    // The local preference now points at the weight row, so the setSummary at the
                    // end of the listener writes the weight text there rather than on the units
                    // row.
                    preference = preference.getPreferenceManager().findPreference("setting_profile_weight");
                    itemValue = SettingsFragment.formatProfileSummary(preference, profileValue, 0, true, false);
                }
                else
                {
                    // The metric branch shows the stored values unchanged, skipping height when it
                    // is not above -1 and stopping when weight is not above -1.
                    profileValue = prefs.getProfileHeight();
                    if (profileValue.floatValue() > -1.0) {
                        Preference profHeightPref = preference.getPreferenceManager().findPreference("setting_profile_height");
                        profHeightPref.setSummary(SettingsFragment.formatProfileSummary(profHeightPref, profileValue, 1, false, false));
                    }
                    profileValue = prefs.getProfileWeight();
                    if (!(profileValue.floatValue() > -1.0))
                        return true;
                    preference = preference.getPreferenceManager().findPreference("setting_profile_weight");
                    itemValue = SettingsFragment.formatProfileSummary(preference, profileValue, 0, false, false);
                }
            }
            else if (preference instanceof SettingSeekBar)
            {
                SettingSeekBar seek = ((SettingSeekBar) preference);
                String key = preference.getKey();
                // Display modes 1 and 2 hold float profile values. A height or weight change
                // refreshes both profile rows and the units row's summary; negative values leave
                // the summaries alone.
                if (seek.displayMode == 1 || seek.displayMode == 2) {
                    if (Float.valueOf(newValue.toString()) >= 0.0f) {
                        boolean isImperialUnit = SettingSeekBar.isImperial(preference.getContext());
                        Preference otherPref = null;
                        if (key.compareToIgnoreCase("setting_profile_height") == 0) {
                            preference.setSummary(SettingsFragment.formatProfileSummary(preference, newValue, 1, isImperialUnit, false));
                            otherPref = preference.getPreferenceManager().findPreference("setting_profile_weight");
                            // The stored weight is metric, so it is passed as a value still to be
                            // converted.
                            itemValue = SettingsFragment.formatProfileSummary(preference, prefs.getProfileWeight(), 0, isImperialUnit, true);
                        } else if (key.compareToIgnoreCase("setting_profile_weight") == 0) {
                            isImperialUnit = SettingSeekBar.isImperial(preference.getContext());
                            otherPref = preference.getPreferenceManager().findPreference("setting_profile_height");
                            String weightValue;
                            // While firstSetup is true the new weight is formatted as already in
                            // display units; after the wizard has set it false, one weight change
                            // formats it as metric to convert and restores the flag.
                            if (firstSetup) {
                                weightValue = formatProfileSummary(preference, newValue, 0, isImperialUnit, false);
                                itemValue = formatProfileSummary(preference, prefs.getProfileHeight(), 1, isImperialUnit, true);
                            } else {
                                weightValue = formatProfileSummary(preference, newValue, 0, isImperialUnit, true);
                                itemValue = formatProfileSummary(preference, prefs.getProfileHeight(), 1, isImperialUnit, true);
                                firstSetup = true;
                            }
                            preference.setSummary(weightValue);
                        }
                        otherPref.setSummary(itemValue);
                        Preference metricImperialPref = preference.getPreferenceManager().findPreference("setting_units");
                        metricImperialPref.setSummary(preference.getContext().getString(isImperialUnit ? R.string.s_attr_RIU_imperial_input : R.string.s_attr_RIU_metric_input));
                    }
                    return true;
                }
                // Other seekbar modes carry an Integer; negative values are ignored and the plain
                // value becomes the summary.
                if ((Integer) newValue < 0) {
                    return true;
                }
                preference.setSummary(itemValue);
                return true;
            }
            else if (preference instanceof SettingSeekBarGoalStep)
            {
                int vSteps;
                String key = preference.getKey();
                // Three rows share this seekbar type: the steps goal, the LED seconds and the
                // message-shake count. Negative values are ignored.
                vSteps = (Integer) newValue;
                if (vSteps < 0)
                    return true;

                if (key.compareToIgnoreCase("setting_goal_steps") == 0) {
                    //steps goal value
                    unitValue = preference.getContext().getString(R.string.setting_goal_step);
                    itemValue = String.format("%d %s", vSteps, unitValue);
                    // Refreshes the steps switch summary with the new goal and broadcasts event
                    // type 21 carrying the goal.
                    if (goalStepsSwitch != null) goalStepsSwitch.showGoalSummary(true, vSteps);
                    EventRecord event = new EventRecord();
                    event.setType(21);
                    event.setLongValue(vSteps);
                    EventLoggerService.sendEventBroadcast(preference.getContext(), event);
                } else if (key.compareToIgnoreCase("setting_device_led_sec") == 0) {
                    //set time value to preference display summary
                    unitValue = preference.getContext().getString(R.string.setting_led_unit);
                    itemValue = String.format("%d %s", vSteps, unitValue);
                    // LED seconds are written to WatchSettings at once. Any value above 8, for
                    // example 10, also opens the power hint.
                    prefs.setLedSeconds(vSteps);
                    if (vSteps > 8) {
                        showPowerHint(getString(R.string.setting_long_led), getContext());
                    }
                } else if (key.compareToIgnoreCase("setting_message_shake_times") == 0) {
                    itemValue = String.format(getString(R.string.setting_message_shake_times_summary), vSteps);
                    prefs.setMessageShakeTimes(vSteps);
                }
                preference.setSummary(itemValue);
                return true;
            }
            else if (preference instanceof SettingSeekBarGoalCal)
            {
                SettingSeekBarGoalCal seek = ((SettingSeekBarGoalCal) preference);
                int vCals;
                String key = preference.getKey();
                // Only defaultScale 12 is handled; other scales accept the value without a summary
                // or event.
                if (seek.defaultScale == 12)
                {
                    vCals = (Integer) newValue;
                    if (vCals >= 0)
                    {
                        if (key.compareToIgnoreCase("setting_goal_calories") == 0)
                        {
                            //calories goal value
                            unitValue = preference.getContext().getString(R.string.calories);
                            itemValue = String.format("%d %s", vCals, unitValue);
                            if (goalCaloriesSwitch != null) goalCaloriesSwitch.showGoalSummary(false, vCals);
                        }
                        preference.setSummary(itemValue);
                        EventRecord event = new EventRecord();
                        event.setType(20);
                        // The event carries the goal times 1000, so a goal of 2500 is sent as
                        // 2,500,000.
                        event.setLongValue(vCals * 1000);
                        EventLoggerService.sendEventBroadcast(preference.getContext(), event);
                        return true;
                    }
                }
                return true;
            }
            else if (preference instanceof SetDayPreference)
            {
                String key = preference.getKey();
                if (key.compareToIgnoreCase("setting_profile_age") != 0)
                    return true;

                // Only the age row is handled. syncAge returns a day count; zero or less leaves
                // the summary as it is, and otherwise the stored birthday is formatted with
                // dateFormat.
                int age = (Integer) newValue;
                SetDayPreference dlgAge = new SetDayPreference(preference.getContext());
                int lenDays = dlgAge.syncAge(age);
                if (lenDays <= 0)
                    return true;
                int[] birthday = prefs.getBirthday();
                // The stored month goes straight into GregorianCalendar, whose months count from
                // 0.
                GregorianCalendar gc = new GregorianCalendar(birthday[0], birthday[1], birthday[2]);
                itemValue = DateFormat.format(dateFormat, gc).toString();
            }
            else if (preference instanceof SettingSwitchPreference)
            {
                String keyBuf = String.valueOf(preference.getKey());
                // Turning reminder A off dims the stored time in the off-summary. Turning it on
                // from off opens the picker when no time is set, or otherwise broadcasts event 22,
                // and then shows the time. Turning it on while already on changes nothing.
                if (keyBuf.compareTo("setting_goal_reminder_a") == 0)
                {
                    int[] reminder = prefs.getGoalReminderA();
                    String time = formatTime(reminder[0], reminder[1], DateFormat.is24HourFormat(preference.getContext()));
                    if (!(Boolean) newValue)
                    {
                        ((SettingSwitchPreference) preference).setSummaryOff(colorSummary(time));
                        return true;
                    }
                    if (!prefs.isGoalReminderA())
                    {
                        if (reminder[0] == -1 || reminder[1] == -1)
                            ((SettingSwitchPreference) preference).showPicker();
                        else if ((reminder[0] != -1 && reminder[1] != -1))
                        {
                            EventRecord event = new EventRecord();
                            event.setType(22);
                            EventLoggerService.sendEventBroadcast(preference.getContext(), event);
                        }

                        ((SettingSwitchPreference) preference).setSummaryOn(time);
                    }
                    return true;
                }
                // Reminder B follows exactly the same flow as reminder A, reading its own stored
                // time and enabled state.
                if (keyBuf.compareTo("setting_goal_reminder_b") == 0)
                {
                    int[] reminder = prefs.getGoalReminderB();
                    String time = formatTime(reminder[0], reminder[1], DateFormat.is24HourFormat(preference.getContext()));
                    if (!(Boolean) newValue)
                    {
                        ((SettingSwitchPreference) preference).setSummaryOff(colorSummary(time));
                        return true;
                    }
                    if (!prefs.isGoalReminderB())
                    {
                        if (reminder[0] == -1 || reminder[1] == -1)
                        {
                            ((SettingSwitchPreference) preference).showPicker();
                        }
                        else if ((reminder[0] != -1 && reminder[1] != -1))
                        {
                            EventRecord event = new EventRecord();
                            event.setType(22);
                            EventLoggerService.sendEventBroadcast(preference.getContext(), event);
                        }
                        ((SettingSwitchPreference) preference).setSummaryOn(time);
                    }
                    return true;
                }
                // Turning auto sleep off dims both time rows. Turning it on from off first
                // collects any missing time, then saves the complete times and broadcasts event
                // 23.
                if (keyBuf.compareTo("setting_auto_sleep_mode") == 0)
                {
                    SetTimePreference atPref, autoPref;
                    atPref = (SetTimePreference) preference.getPreferenceManager().findPreference("setting_auto_sleep_mode_start");
                    autoPref = (SetTimePreference) preference.getPreferenceManager().findPreference("setting_auto_sleep_mode_end");
                    int[] start = prefs.getAutoSleepStart();
                    int[] end = prefs.getAutoSleepEnd();
                    if (!(Boolean) newValue)
                    {
                        ((SettingSwitchPreference) preference).setSummaryOff("");
                        String startTime12 = formatTime(start[0], start[1], DateFormat.is24HourFormat(preference.getContext()));
                        String autoTime12 = formatTime(end[0], end[1], DateFormat.is24HourFormat(preference.getContext()));
                        atPref.setSummary(colorSummary(startTime12));
                        autoPref.setSummary(colorSummary(autoTime12));
                        return true;
                    }
                    if (!prefs.isAutoSleepEnabled())
                    {
                        // Opens the start picker if the start is unset, or else the end picker if
                        // the end is unset, so at most one picker opens per toggle; pickerPending
                        // is set before the start picker opens.
                        if (start[0] == -1 || start[1] == -1)
                        {
                            if (atPref != null)
                            {
                                SetTimePreference.pickerPending = true;
                                atPref.showTimePicker();
                            }
                        }
                        else if ((end[0] == -1 || end[1] == -1) && (autoPref != null))
                        {
                            autoPref.showTimePicker();
                        }
                        // Complete times are saved to both rows. The toast appears when
                        // MainActivity.isWithinTimeWindow reports true for the stored window.
                        applyAutoSleepTimes(atPref, autoPref, start, end);
                        if (MainActivity.isWithinTimeWindow(start[0], start[1], end[0], end[1]))
                        {
                            Toast.makeText(appContext, R.string.toast_auto_sleep_mode_alert, Toast.LENGTH_SHORT).show();
                        }
                        EventRecord event = new EventRecord();
                        event.setType(23);
                        EventLoggerService.sendEventBroadcast(preference.getContext(), event);
                    }
                    return true;
                }
                // Turning the UV alert off shows the level dimmed. Turning it on from off opens
                // the picker when the level is -1 or shows the level otherwise, and broadcasts
                // event 24 either way.
                if (keyBuf.compareTo("setting_uv_alert") == 0)
                {
                    int level = prefs.getUvLevel();
                    if (!(Boolean) newValue)
                    {
                        ((SettingSwitchPreference) preference).setSummaryOff("");
                        preference.setSummary(colorSummary(String.valueOf(level)));
                        return true;
                    }
                    if (!prefs.isUvAlert())
                    {
                        if (level == -1) {
                            ((SettingSwitchPreference) preference).showPicker();
                        } else {
                            ((SettingSwitchPreference) preference).setSummary(String.valueOf(level));
                        }
                        EventRecord event = new EventRecord();
                        event.setType(24);
                        EventLoggerService.sendEventBroadcast(preference.getContext(), event);
                    }
                    return true;
                }
                return true;
            }
            else if (preference instanceof SetTimePreference) {
                String keyBuf = String.valueOf(preference.getKey());
                int[] time;
                // The start time is formatted whatever it holds, while an unset end time of -1
                // keeps the old summary. Keys other than the two sleep rows are logged as errors
                // and left unchanged.
                if (keyBuf.compareTo("setting_auto_sleep_mode_start") == 0)
                    time = prefs.getAutoSleepStart();
                else if (keyBuf.compareTo("setting_auto_sleep_mode_end") == 0) {
                    int[] tempTime = prefs.getAutoSleepEnd();
                    if (tempTime[0] == -1 || tempTime[1] == -1)
                        return true;
                    time = tempTime;
                }
                else {
                    Logger.e(TAG, "onPreferenceChange() UNKNOWN key = " + preference.getKey() + ", value = " + newValue);
                    return true;
                }
                itemValue = formatTime(time[0], time[1], DateFormat.is24HourFormat(preference.getContext()));
            }
            else
            {
                // Any other row type shows the raw value text as its summary.
                preference.setSummary(itemValue);
                return true;
            }

            preference.setSummary(itemValue);
            return true;
        }
    };


    /**
     * Sets the flag directly, without the initState guard, and refreshes the menu so the reset
     * action appears.
     */
    public void setModifying()
    {
        modifying = true;
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onScheduleChanged()
    {
    }


    /**
     * Hands the connect dialog a DeviceSettings built from the application's current
     * WatchSettings.
     */
    @Override
    public DeviceSettings getProfile()
    {
        return ((iLifeApp) getActivity().getApplication()).getWatchSettings().buildWatchInfo();
    }


    /**
     * Re-opens the connect dialog in the mode recorded by the reset flag: reset mode when it is
     * set, a plain write otherwise.
     */
    @Override
    public void onConfirmed()
    {
        if (prefs.getBoolean(isResetKey, false)) {
            showResetDialog();
        }
        else {
            showResetNotice();
        }
    }


    @Override
    public void onCancelled()
    {
    }


    /**
     * While the service is active, a one-button note dialog is shown once. When it is not, the
     * setup wizard starts with request code 2101, which onActivityResult handles.
     */
    @Override
    public void onStateChanged(boolean isActive, int state)
    {
        if (isActive) {
            String title = getActivity().getString(R.string.s_at_sync_progress_title) + "\n";
            FragmentManager fm = getChildFragmentManager();
            MessageDialog dialog = (MessageDialog) fm.findFragmentByTag("DIALOG_SYNC");
            if (dialog == null) {
                dialog = MessageDialog.newInstance(2, 0,
                        getString(R.string.note), title, getString(android.R.string.ok), null);
                dialog.show(fm, "DIALOG_SYNC");
            }
        }
        else {
            Intent intent = new Intent(getContext(), SetupWizardActivity.class);
            getActivity().startActivityForResult(intent, 2101);
        }
    }


    /**
     * reset res notice dialog callback
     *
     * @param requestCode
     */
    @Override
    public void onResultCode(int requestCode)
    {
        // Request code 0 is success. For a plain write it clears the modified state here and in
        // MainActivity. For a reset it stores reset_ok, lets MainActivity react and shows the
        // reset-done alert with code 1002 once. STEP_WAIT shows an in-sync error, and any other
        // code shows a numbered list of causes, with an extra item for STEP_FAILED.
        boolean isReset = prefs.getBoolean(SettingsFragment.isResetKey, false);

        FragmentManager fm;

        Logger.d(TAG, "Is Reset = " + isReset);
        if (requestCode == 0)
        {
            if (!isReset)
            {
                modifying = false;
                getActivity().invalidateOptionsMenu();
                ((MainActivity) getActivity()).setModified(false);
                return;
            }
            Logger.d(TAG, "Reset OK!");
            prefs.edit().putBoolean("reset_ok", true).commit();
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
                activity.onDeviceReset();

            fm = getChildFragmentManager();
            resetOkDialog = (SettingAlertFragment) fm.findFragmentByTag("ResetOK");
            if (resetOkDialog != null)
            {
                return;
            }
            resetOkDialog = SettingAlertFragment.newInstance("", resetMessage, 1002);
            resetOkDialog.show(fm, "ResetOK");
        }
        else if (requestCode != BleConnectDialog.STEP_WAIT)
        {
            fm = getChildFragmentManager();
            if (fm != null)
            {
                if (fm.findFragmentByTag("DIALOG_WRITE_ERROR") == null)
                {
                    ArrayList<String> failure = new ArrayList<String>();
                    failure.add(DeviceUtils.replaceDeviceNames(getActivity(), getActivity().getString(R.string.fail_reset_setting_1)));
                    failure.add(getActivity().getString(R.string.fail_reset_setting_2));
                    failure.add(DeviceUtils.replaceDeviceNames(getActivity(), getString(R.string.fail_reset_setting)));
                    if (requestCode == BleConnectDialog.STEP_FAILED)
                        failure.add(getActivity().getString(R.string.fail_reset_data));
                    NumberedListDialog dialog = NumberedListDialog.newInstance(
                            getActivity().getString(R.string.error_sync_title), failure);
                    dialog.show(fm, "DIALOG_WRITE_ERROR");
                }
            }
        }
        else
        {
            fm = getChildFragmentManager();
            MessageDialog mf = (MessageDialog) fm.findFragmentByTag("DIALOG_WRITE_ERROR_IN_SYNC");
            if (mf == null)
            {
                mf = MessageDialog.newInstance(2,
                        R.drawable.alert_error_big, getString(R.string.sync_setting_title), getString(R.string.s_at_sync_progress_title),
                        getString(android.R.string.ok), null);
                mf.show(fm, "DIALOG_WRITE_ERROR_IN_SYNC");
            }
        }
    }


    @Override
    public void onDialogCancelled(int requestCode)
    {
        // Codes 1001 and 1002 forget the reset dialogs; any other code is treated as the gesture
        // prompt.
        if (requestCode == 1001) {
            resetDialog = null;
        }
        else if (requestCode == 1002)
        {
            resetOkDialog = null;
        }
        else
        {
            gestureDialog = null;
        }
    }


    /**
     * pressed back key
     *
     * @param position
     * @return
     */
    @Override
    public boolean onBackPressedWhileModifying(int position)
    {
        // Returns false, so the back press is consumed, while there are unsynced edits. It stores
        // the target position and asks to sync; onCancel2 later navigates to that position.
        boolean result = true;
        if (modifying)
        {
            backPosition = position;
            showSyncSettingDialog();
            result = false;
        }
        return result;
    }

    /**
     * Called when a PreferenceScreen has been clicked.
     *
     * @param pref The PreferenceScreen object that was clicked.
     * @return true if the click was handled.
     */
    @Override
    public boolean onPreferenceScreenSelected(PreferenceScreen pref)
    {
        // Styles every nested screen. The first time the authorized-apps screen opens, it builds
        // the client map, checks the Strava switch when a token exists and attaches the toggle
        // listener. The session callback re-checks the switch when the result has a token and no
        // error.
        setupActionBar(pref, null);
        if ("setting_authorized_apps".equals(pref.getKey()) && snsClients == null) {
            snsClients = new androidx.collection.SimpleArrayMap<String, SnsClient>();
            stravaPref = (SettingSwitchPreference) findPreference("setting_apps_strava");
            SnsClient session = SnsManager.getSession(SnsType.STRAVA).getClient();
            snsClients.put(stravaPref.getKey(), session);
            session.setCallback(new SnsSession.SnsCallback() {
                @Override
                public void onResult(SnsSession.SnsResult result) {
                    boolean isConnected = result.token != null && result.error == null;
                    stravaPref.setChecked(isConnected);
                }
            });
            stravaPref.setChecked(session.getAccessToken() != null);
            stravaPref.setOnPreferenceChangeListener(stravaToggleListener);
        }
        return true;
    }

    @Override
    public void onConfirm(int flag) {
        // Closes the navigation drawer; flags 0 and 1 then start a plain settings write.
        DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawers();
        if ((flag == 0) || (flag == 1)) {
            showResetNotice();
        }
    }

    private final Preference.OnPreferenceChangeListener stravaToggleListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Turning the switch on starts the login and returns false, so it stays off until the
            // session callback checks it. Turning it off logs out and lets the switch change.
            SnsClient session = snsClients.get(preference.getKey());
            if ((Boolean) newValue) {
                session.login(SettingsFragment.this, 1);
                return false;
            } else {
                session.logout(SettingsFragment.this);
                return true;
            }
        }
    };

    public boolean handleBackPress() {
        // MainActivity handles back first. If it does not consume the press, pending edits open
        // the sync prompt and consume it; otherwise false is returned.
        boolean onTop = ((MainActivity) getActivity()).handleBackPressed();
        if (onTop) {
            return true;
        } else if (modifying) {
            showSyncSettingDialog();
            return true;
        }
        return false;
    }


    @Override
    public void onDialogConfirmed(int requestCode)
    {
        // Code 1001 opens the reset connect dialog, 1002 finishes the reset in MainActivity, 1003
        // turns gesture-screen on in both the switch and WatchSettings, and 1004 refreshes the
        // gesture summary and marks the screen modified.
        if (requestCode == 1001)
        {
            resetDialog = null;
            showResetDialog();
        }
        else if (requestCode == 1002)
        {
            resetOkDialog = null;
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
            {
                activity.finishReset();
            }
        }
        else if (requestCode == 1003)
        {
            gestureDialog = null;
            SettingSwitchPreference gesturePref = (SettingSwitchPreference) findPreference("setting_gesture_screen_on");
            if (gesturePref != null) {
                gesturePref.setChecked(true);
            }

            WatchSettings prefsSys = WatchSettings.getInstance(getActivity());
            if (prefsSys != null) {
                prefsSys.setGestureScreenOn(true);
            }
        }
        else if (requestCode == 1004)
        {
            SettingSwitchPreference gesturePref = (SettingSwitchPreference) findPreference("setting_gesture_screen_on");
            if (gesturePref != null) {
                gesturePref.setSummary(getGestureScreenSummary());
            }
            gestureDialog = null;
            updateModifyState(true, getActivity());
        }
        else
        {
            gestureDialog = null;
        }
    }


    //Overwrite all components' onActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Sends the result to each SNS client, to GoogleFitManager, to the setup-wizard handling
        // for code 2101 and then to every child fragment. Each child is wrapped so that one
        // failing child does not stop the rest.
        super.onActivityResult(requestCode, resultCode, data);
        if (snsClients != null) {
            for (int i = 0; i < snsClients.size(); i++) {
                snsClients.valueAt(i).onActivityResult(requestCode, resultCode, data);
            }
        }
        GoogleFitManager.getInstance().onActivityResult(requestCode, resultCode);

        if(resultCode== Activity.RESULT_OK
                && requestCode== 2101) {
            // With firstSetup false, the weight refresh just below treats the stored weight as
            // metric to convert, after which the listener sets the flag back to true.
            firstSetup = false;
            initPreference(findPreference("setting_profile_name"));
            initPreference(findPreference("setting_profile_gender"));
            initPreference(findPreference("setting_profile_height"));
            initPreference(findPreference("setting_profile_weight"));
            initPreference(findPreference("setting_profile_age"));
            // and the screen-on time, whose default follows the watch the wizard registered
            Preference ledPref = findPreference("setting_device_led_sec");
            if (ledPref != null)
                ledPref.setSummary(String.format("%d %s", WatchSettings.getInstance(getActivity()).resolveLedSeconds(), getString(R.string.setting_led_unit)));
            // Clears the modified state here and in MainActivity, then broadcasts event 25 stamped
            // with the current time in seconds.
            modifying = false;
            getActivity().invalidateOptionsMenu();
            MainActivity activity = (MainActivity) getActivity();
            activity.setModified(false);
            EventRecord event = new EventRecord(System.currentTimeMillis() / 1000, 25, 0);
            EventLoggerService.sendEventBroadcast(getActivity(), event);
        }

        for (Fragment fragment: getChildFragmentManager().getFragments()) {
            try {
                fragment.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Logger.e(TAG, "onActivityResult with exception "+ e);
            }
        }
    }


    /********************** Override Functions *********************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // initState 1 holds off updateModifyState until the end of this method, where it returns
        // to 0, because the summary refreshes below run the change listener.
        initState = 1;
        // A restored instance keeps its own modified flag and back target; a fresh one takes
        // MainActivity's modified flag.
        if (savedInstanceState != null)
        {
            modifying = savedInstanceState.getBoolean("mIsModify");
            backPosition = savedInstanceState.getInt("m_backPosition");
        }
        else
            modifying = ((MainActivity) getActivity()).isModified();

        // Resetting resumeCount makes the first onResume after creation skip checkGoogleFitState2.
        resumeCount = 0;
        firstSetup = true;
        prefs = getPreferenceManager().getSharedPreferences();
        state = prefs.getInt("mState", state);
        permissionOk = prefs.getBoolean("isPermissionOK", true);
        googleFitConnected = prefs.getBoolean("isConnected", false);

        // The activity becomes the static context used by the Google Fit listener and by the
        // auto-sleep toast.
        appContext = getActivity();
        // Defaults and birthday keys are written before the XML preferences are inflated.
        initDefaultPreferences(getActivity());
        WatchSettings prefsSys = WatchSettings.getInstance(appContext);

        initBirthdayDefaults(getActivity());

        addPreferencesFromResource(R.xml.app_preferences);

        // Row references are taken here, before any layout updater removes rows from their
        // category.
        clockFacePref = findPreference("setting_clock_face");

        modeDisplayPref = findPreference("setting_mode_display");

        wakeScreenPref = findPreference("setting_wake_screen");

        brightnessPref = findPreference("setting_brightness");

        uvAlertPref = findPreference("setting_uv_alert");

        messageDisplayPref = findPreference("setting_message_display");

        messageShakePref = findPreference("setting_message_shake_times");

        heartRateCategory = (PreferenceCategory) findPreference("pref_key_heart_rate_sensor");

        heartOpticalPref = findPreference("setting_heart_optical");

        hrm10Pref = (SettingSwitchPreference) findPreference("setting_hrm10");

        careCategory = (PreferenceCategory) findPreference("pref_key_setting_care_header");

        // When the inflated XML has no profile-name row, the setup wizard starts with code 2101.
        if (findPreference("setting_profile_name") == null){
            Intent intent = new Intent(getActivity(), SetupWizardActivity.class);
            getActivity().startActivityForResult(intent, 2101);
        }

        //Goal calories
        Preference calPref = findPreference("setting_goal_calories");
        // Reads the default preferences with 2500 as the fallback, independent of the one-time
        // calories default.
        int value = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("setting_goal_calories", 2500);
        String unit = getActivity().getString(R.string.calories);
        String summary = String.format("%d %s", value, unit);
        if (calPref != null) {
            calPref.setSummary(summary);
            calPref.setOnPreferenceChangeListener(summaryChangeListener);
        }

        //Goal steps
        Preference stepPref = findPreference("setting_goal_steps");
        value = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("setting_goal_steps", 10000);
        unit = getActivity().getString(R.string.setting_goal_step);
        summary = String.format("%d %s", value, unit);
        if (stepPref != null) {
            stepPref.setSummary(summary);
            stepPref.setOnPreferenceChangeListener(summaryChangeListener);
        }

        //LED time
        Preference timePref = findPreference("setting_device_led_sec");
        // LED seconds come from WatchSettings.resolveLedSeconds rather than from the preference
        // store.
        value = prefsSys.resolveLedSeconds();
        unit = getActivity().getString(R.string.setting_led_unit);
        summary = String.format("%d %s", value, unit);
        if (timePref != null) {
            timePref.setSummary(summary);
            timePref.setOnPreferenceChangeListener(summaryChangeListener);
        }

        //Profile
        initPreference(findPreference("setting_profile_name"));
        initPreference(findPreference("setting_profile_gender"));
        initPreference(findPreference("setting_profile_height"));
        initPreference(findPreference("setting_profile_weight"));
        initPreference(findPreference("setting_profile_age"));

        //GOAL
        initPreference(findPreference("setting_goal_reminder_a"));
        initPreference(findPreference("setting_goal_reminder_b"));

        //CARE
        initPreference(findPreference("setting_device_led_sec"));

        //SETTINGS
        initPreference(findPreference("setting_units"));
        initPreference(findPreference("setting_auto_sleep_mode"));

        initPreference(findPreference("setting_uv_alert"));

        Preference perf = findPreference("setting_style");
        if (perf != null) {
            String styleText = getActivity().getResources().getString(R.string.watch_style);
            String[] themes = getActivity().getResources().getStringArray(R.array.setting_style_list);
            for (int i = 0; i < themes.length; i++) {
                themes[i] = styleText + String.valueOf(i + 1);
            }

            // Style id 0 maps to the fourth entry and any other id to id - 1. For example, id 2
            // shows the second name, the watch-style text followed by 2.
            int id = prefsSys.getStyleId();
            id = id == 0 ? 3 : id - 1;

            SettingsListPreference stylePref = (SettingsListPreference) perf;
            stylePref.setEntries(themes);
            stylePref.setSummary(themes[id]);
        }

        // set workout and sync function
        Preference workoutPref = findPreference("setting_workout_setting");
        if (workoutPref != null) {
            // Before opening a sub-screen, the pending modified flag is handed to MainActivity and
            // cleared here; onResume ORs it back when the screen returns.
            workoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.setModified(modifying);
                        modifying = false;
                        mainActivity.showWorkoutSettings();
                    }
                    catch (Exception e) {
                        return true;
                    }
                    return true;
                }
            });
        }

        // each of the watch's wake-up alarms opens its edit screen
        for (int i = 0; i < 4; i++) {
            // A final copy of the loop index, so each click listener opens its own alarm with that
            // alarm's stored settings.
            final int alarmIndex = i;
            Preference alarmPref = findPreference("setting_wakeup_alarm_" + i);
            if (alarmPref != null) {
                alarmPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.setModified(modifying);
                        modifying = false;
                        mainActivity.pushFragment(WakeupAlarmEditFragment.newInstance(alarmIndex,
                                SilentAlarmSettings.load2(getActivity()).getAlarm(alarmIndex)));
                        return true;
                    }
                });
            }
        }

        Preference heartPref = findPreference("setting_heart_optical");
        if (heartPref != null) {
            updateHeartOpticalSummary(heartPref);
            heartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.setModified(modifying);
                        modifying = false;
                        mainActivity.showFragment(HeartRateWatchFragment.newInstance());
                    } catch (Exception e) {
                        return true;
                    }
                    return true;
                }
            });
        }

        // The hrm10 switch starts from WorkoutPreferences; a click opens the workout screen, and a
        // change saves the new state.
        if (hrm10Pref != null) {
            WorkoutPreferences settings = WorkoutPreferences.load(getContext());
            hrm10Pref.setChecked(settings.heartRate);

            hrm10Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openWorkoutScreen();
                    return true;
                }
            });

            hrm10Pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    boolean isChecked = (Boolean) o;

                    WorkoutPreferences settings = WorkoutPreferences.load(getContext());
                    settings.heartRate = isChecked;
                    WorkoutPreferences.save(getActivity(), settings);

                    // Checking the switch sets workout heart-rate type 17 and, when no
                    // HEART_RATE_SENSOR device is saved, also opens the workout screen.
                    if (isChecked) {
                        WatchSettings prefs = ((iLifeApp) getActivity().getApplicationContext()).getWatchSettings();
                        prefs.setWorkoutHrType(17);
                        if (prefs.getDeviceInfoFor(BleUuids.HEART_RATE_SENSOR) == null) {
                            openWorkoutScreen();
                        }
                    }
                    return true;
                }
            });
        }

        Preference remPreference = findPreference("setting_weight_reminder");
        if (remPreference != null) {
            // Turning off writes false and dims the time. Turning on from off opens the picker for
            // an unset time or broadcasts event 26, then checks the switch and shows the time.
            SwitchPreference swPref = (SettingSwitchPreference) remPreference;
            swPref.setTitle(R.string.weight_reminder_button);
            prefsSys = WatchSettings.getInstance(getActivity());
            int[] reminder = prefsSys.getWeightReminderTime();
            String time = formatTime(reminder[0], reminder[1], DateFormat.is24HourFormat(getActivity()));
            if (!prefsSys.isWeightReminder()) {
                swPref.setSummary(colorSummary(time));
            }
            remPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    WatchSettings prefs = WatchSettings.getInstance(preference.getContext());
                    int[] reminder = prefs.getWeightReminderTime();
                    String time = formatTime(reminder[0], reminder[1], DateFormat.is24HourFormat(getActivity()));
                    if (!(Boolean) newValue) {
                        SwitchPreference pref = (SettingSwitchPreference) preference;
                        pref.setChecked(false);
                        pref.setSummary(colorSummary(time));
                        prefs.setWeightReminder(false);
                    } else if (!prefs.isWeightReminder()) {
                        if (reminder[0] == -1 || reminder[1] == -1)
                            ((SettingSwitchPreference) preference).showPicker();
                        else if ((reminder[0] != -1 && reminder[1] != -1)) {
                            EventRecord event = new EventRecord();
                            event.setType(26);
                            EventLoggerService.sendEventBroadcast(preference.getContext(), event);
                        }
                        SwitchPreference pref = (SettingSwitchPreference) preference;
                        pref.setChecked(true);
                        pref.setSummaryOn(time);
                    }
                    return true;
                }
            });
        }

        Preference movePreference = findPreference("setting_move_reminder");
        if (movePreference != null)
        {
            // Same pattern with a time in minutes: off writes false and dims it, and on from off
            // opens the picker for -1 or checks the switch, then writes true.
            moveReminderPref = (SettingSwitchPreference) movePreference;
            moveReminderPref.setTitle(R.string.setting_move_reminder_title);
            prefsSys = WatchSettings.getInstance(getActivity());
            int remindTime = prefsSys.getMoveReminderTime();
            String time = remindTime + " " + getContext().getResources().getString(R.string.min);
            if (!prefsSys.isMoveReminder())
            {
                moveReminderPref.setSummary(colorSummary(time));
            }
            movePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    WatchSettings prefs = WatchSettings.getInstance(preference.getContext());
                    int mReminderTime = prefs.getMoveReminderTime();
                    String time = mReminderTime + " " + getContext().getResources().getString(R.string.min);
                    getActivity().getResources().getString(R.string.setting_move_reminder_title);
                    if (!(Boolean) newValue) {
                        SwitchPreference pref = (SettingSwitchPreference) preference;
                        pref.setChecked(false);
                        pref.setSummary(colorSummary(time));
                        prefs.setMoveReminder(false);
                    } else if (!prefs.isMoveReminder()) {
                        if (mReminderTime == -1)
                            ((SettingSwitchPreference) preference).showPicker();
                        else
                            ((SettingSwitchPreference) preference).setChecked(true);
                        ((SettingSwitchPreference) preference).setSummary(time);
                        prefs.setMoveReminder(true);
                    }
                    return true;
                }
            });
        }

        Preference googlePref = findPreference("setting_google_fit");
        if (googlePref != null)
        {
            // For legacy-only setups the switch starts on only when permission is recorded and
            // GoogleFitManager.isReady reports true; otherwise Google Fit is turned off.
            googleFitPref = (SettingSwitchPreference) googlePref;
            prefsSys = WatchSettings.getInstance(getActivity());
            boolean isGoogle = prefsSys.isLegacyOnly();
            Logger.d(TAG, "Google Fit in Setting = " + isGoogle);
            if (prefsSys.isLegacyOnly())
            {
                initGoogleFit();
                if (permissionOk && GoogleFitManager.getInstance().isReady())
                {
                    googleFitPref.setChecked(true);
                }
                else
                {
                    Logger.d(TAG, "[DEV] %%% >>>");
                    Logger.d(TAG, "[DEV] SettingActivityF::onCreate() ... isPermissionOK: " + permissionOk +
                            ", isConnected: " + GoogleFitManager.getInstance().isReady());
                    setGoogleFitOff2();
                    Logger.d(TAG, "[DEV] %%% <<<");
                }
            }
            googlePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    synchronized (lock) {
                        // Toggles within two seconds are ignored, and even an ignored toggle moves
                        // the timestamp. For example, taps at 0, 1500 and 3000 ms act only on the
                        // first, because each later gap is 1500.
                        long now = System.currentTimeMillis();
                        long diff = now - lastGoogleFitToggle;
                        lastGoogleFitToggle = now;

                        // ignore toggles within two seconds of the previous one
                        if (diff > 2000L) {
                            Boolean isEnable = (Boolean) newValue;

                            // Toggles made while offline are refused with a toast and change
                            // nothing.
                            if (CommonUtils.isNetworkConnected(getActivity()) == false) {
                                Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            WatchSettings.getInstance(getActivity()).disableGoogleFit((Boolean) newValue);

                            // Turning on clears isConnected and prepares a wait dialog. For
                            // operation 4 while connecting, its callback enables Google Fit if
                            // online; otherwise it turns Google Fit off and closes the dialog.
                            if (isEnable) {
                                prefs.edit().putBoolean("isConnected", false).commit();
                                FragmentManager fm = getChildFragmentManager();
                                if (fm.findFragmentByTag("DIALOG_CONFIG") == null) {
                                    FitSyncDialog dialog = FitSyncDialog.newInstance(getActivity().getString(R.string.ble_connect_title));
                                    dialog.callback = new CountListener() {
                                        @Override
                                        public void onStart(int operation) {
                                            if (operation == 4) {
                                                boolean isConnecting = GoogleFitManager.getInstance().isConnecting();
                                                if (isConnecting) {
                                                    boolean isConnect = CommonUtils.isNetworkConnected(getActivity());
                                                    if (isConnect) {
                                                        GoogleFitManager.getInstance().setWaiting(false);
                                                        GoogleFitManager.getInstance().setEnabled(true);
                                                        return;
                                                    }
                                                    setGoogleFitOff2();
                                                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                                                }
                                                GoogleFitManager.getInstance().setWaiting(false);
                                                setGoogleFitOff2();
                                                cancelDialogWaitGoogle2();
                                            }
                                        }

                                        @Override
                                        public void onStop(int operation) {
                                        }
                                    };

                                    cancelDialogWaitGoogle2();
                                    waitGoogleDialog = dialog;
                                }
                                // Connectivity is checked again before the wait dialog is shown; a
                                // lost connection turns Google Fit off.
                                boolean isConnected = CommonUtils.isNetworkConnected(getActivity());
                                if (isConnected == false) {
                                    setGoogleFitOff2();
                                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                                    return false;
                                }

                                waitGoogleDialog.show(fm, "DIALOG_CONFIG");
                                Logger.d(TAG, "Set Google Fit " + (Boolean) newValue);
                            }

                            // Each accepted toggle registers another count listener and then
                            // passes the new state to GoogleFitManager. Returning false leaves the
                            // switch state to setGoogleFitOff2 and checkGoogleFitState2.
                            registerGoogleFitListener();
                            GoogleFitManager.getInstance().setEnabled((Boolean) newValue);
                            if(isEnable)
                                Logger.d(TAG, "[DEV] %%% GoogleFit ON/OFF --> ON <<<");
                            else
                                Logger.d(TAG, "[DEV] %%% GoogleFit ON/OFF --> OFF <<<");

                            return false;
                        }
                    }
                    return false;
                }
            });
        }

        Preference appPref = findPreference("setting_auto_start_app");
        if (appPref != null)
        {
            appPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Writes the new value to WatchSettings and clears the on or off summary to
                    // match; the Bluetooth auto-reset row below works the same way.
                    WatchSettings prefs = WatchSettings.getInstance(preference.getContext());
                    Boolean isEnable = (Boolean) newValue;
                    prefs.setAutoStartApp(isEnable);
                    if (!isEnable)
                    {
                        ((SettingSwitchPreference) preference).setSummaryOff("");
                    }
                    else
                    {
                        ((SettingSwitchPreference) preference).setSummaryOn("");
                    }
                    return true;
                }
            });
        }

        Preference resetPref = findPreference("KEY_AUTORESET_BT");
        if (resetPref != null)
        {
            resetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    WatchSettings prefs = WatchSettings.getInstance(preference.getContext());
                    Boolean isReset = (Boolean) newValue;
                    prefs.setAutoResetBt(isReset);
                    if (!isReset)
                    {
                        ((SettingSwitchPreference) preference).setSummaryOff("");
                    }
                    else
                    {
                        ((SettingSwitchPreference) preference).setSummaryOn("");
                    }
                    return true;
                }
            });
        }

        Preference gesturePref = findPreference("setting_gesture_screen_on");
        if (gesturePref != null) {
            gesturePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the gesture prompt with code 1004 only when none is open; its result
                    // arrives in onDialogConfirmed.
                    if (gestureDialog == null) {
                        showGestureDialog("GestureQ70", 1004);
                    }
                    return true;
                }
            });
        }

        // DOUBLE shows the double-wake summary, and any other stored value shows the plain
        // double-wake text.
        if (wakeScreenPref != null && isHeartRateCapable()) {
            String strDouble = getActivity().getResources().getString(R.string.wake_screen_double);
            String result;
            if (prefsSys.getWakeScreen().equals("DOUBLE")) {
                result = getActivity().getResources().getString(R.string.wake_screen_summary_double);
            }
            else
            {
                result = strDouble;
            }
            ((SettingsListPreference) wakeScreenPref).setSummary(result);
            initPreference(wakeScreenPref);
        }

        if (messageShakePref != null) {
            // The shake count summary uses a format string with the stored count; later changes go
            // through the shared listener, which writes the count to WatchSettings.
            int shakeTimes = prefsSys.getMessageShakeTimes();
            messageShakePref.setSummary(String.format(getString(R.string.setting_message_shake_times_summary), shakeTimes));
            messageShakePref.setOnPreferenceChangeListener(summaryChangeListener);
        }

        if (messageDisplayPref != null) {
            // VERTICAL selects the vertical summary and any other value the horizontal one; the
            // stored value also becomes the row's default.
            String displayValue = prefsSys.getMessageDisplay();
            messageDisplayPref.setDefaultValue(displayValue);
            if (displayValue.equals("VERTICAL")) {
                ((SettingsListPreference) messageDisplayPref).setSummary(R.string.setting_message_display_vertical);
            }
            else {
                ((SettingsListPreference) messageDisplayPref).setSummary(R.string.setting_message_display_horizontal);
            }
        }

        if (brightnessPref != null) {
            brightnessPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentManager fm = getChildFragmentManager();
                    // Opens the brightness schedule dialog once; an existing fragment under the
                    // BRIGHTNESS tag blocks a second dialog.
                    if (fm.findFragmentByTag("BRIGHTNESS") == null) {
                        BrightnessScheduleDialog dialog = new BrightnessScheduleDialog();
                        dialog.show(fm, "BRIGHTNESS");
                    }
                    return true;
                }
            });
        }

        if (clockFacePref != null) {
            // Both the clock-face and mode-display switches start from WatchSettings, write each
            // change straight through and mark the screen modified.
            boolean isClock = prefsSys.isClockFace();
            ((SettingSwitchPreference)clockFacePref).setCheckedState(isClock);
            clockFacePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    WatchSettings prefs = WatchSettings.getInstance(preference.getContext());
                    prefs.setClockFace((Boolean)newValue);
                    updateModifyState(true, SettingsFragment.this.getActivity());
                    return true;
                }
            });
        }

        if (modeDisplayPref != null) {
            boolean isModeDisplay = prefsSys.isModeDisplay();
            ((SettingSwitchPreference)modeDisplayPref).setCheckedState(isModeDisplay);
            modeDisplayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    WatchSettings prefs = WatchSettings.getInstance(preference.getContext());
                    prefs.setModeDisplay((Boolean)newValue);
                    updateModifyState(true, SettingsFragment.this.getActivity());
                    return true;
                }
            });
        }

        Preference lostPref = findPreference("setting_connection_lost_alert");
        if (lostPref != null) {
            // Seeds the pending dialog flags from WatchSettings when the screen is created.
            connectionLostAlert = prefsSys.isConnectionLostAlert();
            connectionLostTts = prefsSys.isConnectionLostTts();
            updateConnectionLostSummary();
            lostPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String[] items = new String[2];
                    items[0] = getString(R.string.setting_connection_lost_alert);
                    items[1] = getString(R.string.setting_connection_lost_tts);
                    ConnectionLostAdapter adapter = new ConnectionLostAdapter(getContext(), items);

                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setTitle(R.string.setting_connection_lost_title)
                                .setAdapter(adapter, null)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        WatchSettings prefs = WatchSettings.getInstance(getContext());
                                        prefs.setConnectionLostAlert(connectionLostAlert);
                                        prefs.setConnectionLostTts(connectionLostTts);
                                        updateModifyState(true, getActivity());
                                        updateConnectionLostSummary();
                                    }
                                })
                                .show();

                    // Item taps flip the row's checkbox and its pending flag together. Only OK
                    // writes both flags, so closing the dialog without OK leaves WatchSettings
                    // unchanged.
                    ListView listView = dialog.getListView();
                    if (listView != null) {
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                CheckBox box = (CheckBox) view.findViewById(R.id.item_check);
                                boolean isChecked = box.isChecked();
                                box.setChecked(!isChecked);
                                if (position == 0) {
                                    connectionLostAlert = !isChecked;
                                }
                                else {
                                    connectionLostTts = !isChecked;
                                }
                            }
                        });
                    }
                    return true;
                }
            });
        }

        Preference languagePref = findPreference("setting_change_language");
        if (languagePref != null) {
            languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentManager fm = getChildFragmentManager();
                    // Opens FirmwareUpdateDialog.newInstance(true) once per tag.
                    if ((FirmwareUpdateDialog) fm.findFragmentByTag("DIALOG_UPDATE_FW_LNG") == null) {
                        FirmwareUpdateDialog dialog = FirmwareUpdateDialog.newInstance(true);
                        dialog.show(fm, "DIALOG_UPDATE_FW_LNG");
                    }
                    return true;
                }
            });
        }

        Preference resPreference = findPreference("setting_reset");
        if (resPreference != null) {
            resPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Shows the reset confirmation with code 1001 once, and prepares the
                    // device-specific text used by the reset-done alert in onResultCode.
                    String str = getActivity().getResources().getString(R.string.reset_alert_msg);
                    FragmentManager ft = getChildFragmentManager();
                    resetDialog = (SettingAlertFragment) ft.findFragmentByTag("Reset");
                    Logger.d("qa", "dialog = " + String.valueOf(resetDialog));
                    if (resetDialog != null) {
                        return true;
                    }

                    resetDialog = SettingAlertFragment.newInstance(str, "", 1001);
                    resetDialog.show(ft, "Reset");

                    resetMessage = DeviceUtils.getStringForDevice(getActivity(), R.string.reset_data_summary);
                    return true;
                }
            });
        }

        Preference wizardPref = findPreference("setting_wizard");
        if (wizardPref != null) {
            wizardPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Shows the sync wait dialog with operation 4386; its onStateChanged result
                    // decides whether the setup wizard starts.
                    showSyncWaitDialog(4386);
                    return true;
                }
            });
        }

        updateNoteSummaries();

        Preference stepsGoalPref = findPreference("setting_goal_steps_switch");

        if (stepsGoalPref != null) {
            // A disabled steps goal starts with its dimmed goal text as the off-summary.
            goalStepsSwitch = (SettingSwitchPreference) stepsGoalPref;
            WatchSettings stepSettings = WatchSettings.getInstance(getActivity());
            int goalSteps = stepSettings.getGoalSteps();
            if (!stepSettings.isGoalStepsSwitch()) {
                goalStepsSwitch.setSummaryOff(colorSummary(formatGoalSummary(stepsGoalPref, true, goalSteps)));
            }
            stepsGoalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    WatchSettings prefsSys = WatchSettings.getInstance(preference.getContext());
                    int goalSteps = prefsSys.getGoalSteps();
                    // At least one of the steps and calories goals must stay on. Turning off steps
                    // while calories is off re-checks steps, stores true and shows a toast.
                    if (!(Boolean) newValue) {
                        // at least one goal must stay enabled
                        if (!prefsSys.isGoalCaloriesSwitch()) {
                            if (goalStepsSwitch != null) {
                                goalStepsSwitch.setChecked(true);
                                goalStepsSwitch.setSummaryOn(formatGoalSummary(preference, true, goalSteps));
                                prefsSys.setGoalStepsSwitch(true);
                                Toast.makeText(preference.getContext(), R.string.setting_one_goal_at_least, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                        SwitchPreference pref = (SettingSwitchPreference) preference;
                        pref.setChecked(false);
                        pref.setSummaryOff(colorSummary(formatGoalSummary(preference, true, goalSteps)));
                        prefsSys.setGoalStepsSwitch(false);
                        logGoalEvent(21, -1);
                    } else {
                        // Turning on when already on does nothing. Otherwise it opens the picker
                        // for a goal of -1 or shows the goal, stores true and broadcasts event 21
                        // with the goal.
                        if (prefsSys.isGoalStepsSwitch())
                            return true;
                        if (goalSteps == -1)
                            ((SettingSwitchPreference) preference).showPicker();
                        else
                            ((SettingSwitchPreference) preference).setSummary(formatGoalSummary(preference, true, goalSteps));
                        ((SettingSwitchPreference) preference).setChecked(true);
                        prefsSys.setGoalStepsSwitch(true);
                        logGoalEvent(21, goalSteps);
                    }
                    updateModifyState(true, getActivity());
                    return true;
                }
            });
        }

        Preference caloriesGoalPref = findPreference("setting_goal_calories_switch");

        if (caloriesGoalPref != null) {
            goalCaloriesSwitch = (SettingSwitchPreference) caloriesGoalPref;
            WatchSettings calSettings = WatchSettings.getInstance(getActivity());
            int goalCalories = calSettings.getGoalCalories();
            // Stored calorie goals above 1000 are shown divided by 1000, so 2,500,000 shows as
            // 2500.
            if (goalCalories > 1000)
                goalCalories /= 1000;

            if (!calSettings.isGoalCaloriesSwitch()) {
                goalCaloriesSwitch.setSummaryOff(colorSummary(formatGoalSummary(caloriesGoalPref, false, goalCalories)));
            }
            caloriesGoalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    WatchSettings prefsSys = WatchSettings.getInstance(preference.getContext());
                    int goalCalories = prefsSys.getGoalCalories();
                    if (goalCalories > 1000)
                        goalCalories /= 1000;

                    if (!(Boolean) newValue) {
                        // at least one goal must stay enabled
                        if (!prefsSys.isGoalStepsSwitch()) {
                            if (goalCaloriesSwitch != null) {
                                goalCaloriesSwitch.setChecked(true);
                                goalCaloriesSwitch.setSummaryOn(formatGoalSummary(preference, false, goalCalories));
                                prefsSys.setGoalCaloriesSwitch(true);
                                Toast.makeText(preference.getContext(), R.string.setting_one_goal_at_least, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                        SwitchPreference pref = (SettingSwitchPreference) preference;
                        pref.setChecked(false);
                        pref.setSummaryOff(colorSummary(formatGoalSummary(preference, false, goalCalories)));
                        prefsSys.setGoalCaloriesSwitch(false);
                        logGoalEvent(20, -1);
                    } else {
                        if (prefsSys.isGoalCaloriesSwitch())
                            return true;
                        if (goalCalories == -1)
                            ((SettingSwitchPreference) preference).showPicker();
                        else
                            ((SettingSwitchPreference) preference).setSummary(formatGoalSummary(preference, false, goalCalories));
                        ((SettingSwitchPreference) preference).setChecked(true);
                        prefsSys.setGoalCaloriesSwitch(true);
                        // The event value is multiplied by 1000 again, so a shown 2500 is sent as
                        // 2,500,000.
                        logGoalEvent(20, goalCalories * 1000);
                    }
                    updateModifyState(true, getActivity());
                    return true;
                }
            });
        }

        // From here on, edits may mark the screen modified.
        initState = 0;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The reset action is visible only while modifying; each invalidateOptionsMenu call
        // re-runs this.
        MenuItem item = menu.findItem(R.id.action_reset);
        if (item != null)
            item.setVisible(modifying);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Registers for the options menu and makes the root view focusable in touch mode with
        // focus requested.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches every SNS session callback so that none can touch this fragment's switches
        // after destruction, then empties the map.
        if (snsClients != null) {
            for (int i = 0; i < snsClients.size(); i++) {
                SnsClient session = snsClients.valueAt(i);
                session.setCallback(null);
            }
            snsClients.clear();
        }
    }


    /***********************************************
     * HANDLE OPTION MENU ITEM SELECTED
     ***********************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The reset action starts a plain settings write through the connect dialog.
        if (id == R.id.action_reset) {
            showResetNotice();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Persists state under mState and releases the unit receiver registered in onResume.
        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
        editor.putInt("mState", state);
        editor.commit();
        unregisterUnitReceiver();
    }


    @Override
    public void onResume()
    {
        // resumeCount is static and is clamped back to 1, so it only tells the first resume after
        // onCreate apart from later ones.
        if (resumeCount > 1) {
            resumeCount = 1;
        }
        // ORs in MainActivity's flag, which the sub-screen click handlers set before leaving.
        modifying = ((MainActivity) getActivity()).isModified() | modifying;
        getActivity().invalidateOptionsMenu();

        super.onResume();
        boolean is24HMode = DateFormat.is24HourFormat(getActivity());
        // Summaries are rebuilt on every resume so that times edited in pickers or sub-screens and
        // the current 12- or 24-hour setting show up.
        updateGoalReminderSummary(is24HMode, 0, null);
        updateGoalReminderSummary(is24HMode, 1, null);
        updateAutoSleepSummaries(is24HMode, null, null);

        updateWeightReminderSummary(is24HMode);
        // each wake-up alarm row shows its stored time, also after its edit screen saved a new one
        SilentAlarmSettings alarms = SilentAlarmSettings.load2(getActivity());
        for (int i = 0; i < 4; i++) {
            Preference alarmPref = findPreference("setting_wakeup_alarm_" + i);
            if (alarmPref != null)
                alarmPref.setSummary(alarms.getAlarm(i).formatTime(getActivity()));
        }

        WatchSettings prefs = WatchSettings.getInstance(getActivity());

        // The layout updaters re-add or remove the cached rows for the saved watch, which may have
        // changed while the screen was away.
        updateModeDisplayLayout(prefs);
        updateBrightLayout2(prefs);
        updateMsgDisplayLayout2();
        updateWakeScreenLayout2(prefs);
        updateClockFaceLayout2(prefs);
        updateNoteSummaries();
        updateGestureLayout(prefs);
        updateUVAlertLayout2();
        updateHeartRateLayout();
        registerUnitReceiver();
        // Skips the Google Fit check on the first resume after creation, where onCreate already
        // set the switch.
        if (resumeCount > 0) {
            checkGoogleFitState2();
        }
        ((MainActivity) getActivity()).updateToolbar(false, "");
        resumeCount++;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so that a recreated screen keeps its unsynced state and back
        // target.
        outState.putBoolean("mIsModify", modifying);
        outState.putInt("m_backPosition", backPosition);
    }


    /**
     * sync setting dialog callback: cancel leaves without syncing
     *
     * @param which
     */
    @Override
    public void onCancel2(int which)
    {
        // Choice 0 marks the activity as modified, navigates to the saved back position and resets
        // that position to the dashboard.
        if (which == 0)
        {
            ((MainActivity) getActivity()).setModified(true);
            ((MainActivity) getActivity()).navigateTo(backPosition);
            backPosition = MainActivity.FUN_DASHBOARD;
        }
    }


    /**
     * Lists the two connection-lost options with checkboxes that feed the outer fragment's pending
     * flags.
     */
    private class ConnectionLostAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        private String[] items;
        private WatchSettings prefs;

        public ConnectionLostAdapter(Context context, String[] items)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            prefs = WatchSettings.getInstance(context);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are held; rows come only from positions.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call.
            View view = inflater.inflate(R.layout.settings_connection_lost_item, null);

            TextView nameView = (TextView) view.findViewById(R.id.item_text);
            nameView.setText(items[position]);

            CheckBox cbox = (CheckBox) view.findViewById(R.id.item_check);
            // The listener is attached before setChecked, so restoring a stored true also writes
            // it to the pending flag.
            cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (position == 0) {
                        connectionLostAlert = isChecked;
                    }
                    else if (position == 1) {
                        connectionLostTts = isChecked;
                    }
                }
            });

            prefs = WatchSettings.getInstance(context);
            if (position == 0) {
                boolean alert = prefs.isConnectionLostAlert();
                cbox.setChecked(alert);
            }
            else {
                boolean tts = prefs.isConnectionLostTts();
                cbox.setChecked(tts);
                // Only the spoken-alert row hides its description view.
                View desc = view.findViewById(R.id.item_descr);
                if (desc != null) {
                    desc.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }
}
