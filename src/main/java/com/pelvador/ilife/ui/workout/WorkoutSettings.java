/*
 * Lets the user set up a workout before starting it: the workout type through a dialog, a goal
 * summary, heart-rate alert, auto-lap and auto-pause checkboxes, and buttons that push other
 * screens onto MainActivity. Each change reloads WorkoutPreferences, edits one field and saves at
 * once, so the workoutSettings field is only a recent copy of the store. Static helpers map
 * between workout types, dialog indices and labels, and between wearing modes, watch modes and
 * device modes, writing the last two to both WatchSettings and WorkoutPreferences. The saved
 * heart-rate device decides which option rows are shown and which workout HR type, from 16 to 19,
 * is stored on WatchSettings. onCreateView wires all of this, and onResume copies preferences back
 * into the checkboxes.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.ActivityTracker;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.dialog.AlarmTextFormatter;
import com.pelvador.ilife.ui.history.HistoryFragment;
import com.pelvador.ilife.ui.inspect.InspectAttr;
import com.pelvador.ilife.ui.steps.RemoteDisplayFragment;
import com.pelvador.ilife.ui.training_plan.PlanListFragment;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;

import app.log.Logger;

import java.util.UUID;

/**
 * Settings screen for a workout: picks the workout type and goal, heart-rate options, and opens
 * the related screens. Most settings are read from and written back to WorkoutPreferences on each
 * change, so the field workoutSettings is reloaded often and only holds the last loaded copy.
 */
public class WorkoutSettings extends Fragment implements MessageDialog.MessageDialogListener, SportTypeDialog.OnTypeEditListener {
    /**
     * Tag for the onCreate and onDestroy log lines.
     */
    private static final String TAG = WorkoutSettings.class.getSimpleName();

    /**
     * Inflated layout, assigned in onCreateView; the refresh helpers and the touch listener look
     * views up through it, so they must only run after onCreateView.
     */
    private View rootView;
    private WorkoutPreferences workoutSettings;
    /**
     * Shows the label of the current workout type; onModeSelected replaces it after a dialog pick.
     */
    private TextView statusTextView;
    private Button startWorkoutButton;
    private Button trainingPlanButton;
    private CheckBox vibrateCheckBox;
    private CheckBox autoLapCheckBox;
    private CheckBox keepScreenOnCheckBox;

    /**
     * Shows the goal text that formatStatValue builds from goalType.
     */
    private TextView summaryTextView;
    /**
     * Set to true just before the plan list or the tracking screen is pushed, and cleared on every
     * onResume.
     */
    private boolean navigatedToPlan;
    private boolean navigatedToWorkout;

    public WorkoutSettings() {
    }

    // Maps a wearing mode to the watch and device modes, saves them and returns the mode title
    public static String getModeTitle(int mode, Context context) {
        WatchSettings deviceInfo = WatchSettings.getInstance(context);
        // Defaults, used unchanged for mode 2: watch mode 8, device mode 0 and an empty title.
        // Modes 0 and 1 also keep the empty title, so only 7, 8 and unlisted modes return text.
        int watchMode = 8;
        int deviceMode = 0;
        String title = "";
        if (mode == 0) {
            deviceMode = 20;
            watchMode = 7;
        } else if (mode == 1) {
            deviceMode = 24;
            // For mode 1 the result depends on the stored watch status: 24 gives watch mode 4 and
            // device mode 24, and any other status gives watch mode 6 and device mode 16.
            if (deviceInfo.getWatchStatus() == 24) {
                watchMode = 4;
            } else {
                watchMode = 6;
                deviceMode = 16;
            }
        } else if (mode != 2) {
            if (mode == 7) {
                title = context.getResources().getString(R.string.label_poor_mode);
                watchMode = 0;
                deviceMode = 2;
            } else if (mode == 8) {
                title = context.getResources().getString(R.string.label_alert_mode);
                watchMode = 2;
            } else {
                title = context.getResources().getString(R.string.label_normal_mode);
                watchMode = 1;
                deviceMode = 1;
            }
        }
        // Runs on every call, including those that return an empty title, so a caller that only
        // wants the label still changes stored state.
        saveMode(watchMode, deviceMode, context);
        return title;
    }

    /**
     * Opens the type dialog preselected at the index of the saved type; the user's pick comes back
     * through onTypeEdited.
     */
    private void showModeDialog() {
        String string = getActivity().getResources().getString(R.string.txt_training_type);
        workoutSettings = WorkoutPreferences.load(getActivity());
        // A type with no dialog index gives -1 here.
        int spinnerIndex = toSpinnerIndex(workoutSettings.type);
        // The dialog is shown from the child fragment manager, cannot be cancelled, and is tagged
        // "DIALOG_TYPE".
        FragmentManager supportFragmentManager = getChildFragmentManager();
        DialogFragment newWorkoutInstance = SportTypeDialog.newWorkoutInstance(spinnerIndex, string);
        if (newWorkoutInstance != null && supportFragmentManager != null) {
            newWorkoutInstance.setCancelable(false);
            newWorkoutInstance.show(supportFragmentManager, "DIALOG_TYPE");
        }
    }

    /**
     * Inverse of toSpinnerIndex: turns a dialog index into a type code and the userCustom flag.
     * Indices 5 and 6 both give type 2, and 10 and 11 both give type 3, with userCustom telling
     * the custom entry apart; for example index 11 saves type 3 with userCustom true. An index
     * past 11 is stored as the type itself and leaves userCustom as it was loaded.
     */
    private void onModeSelected(int spinnerIndex) {
        // Reloaded so the save below keeps fields that other screens changed.
        workoutSettings = WorkoutPreferences.load(getActivity());
        int type = 0;
        switch (spinnerIndex) {
            case 0:
                type = 0;
                workoutSettings.userCustom = false;
                break;
            case 1:
                type = 4;
                workoutSettings.userCustom = false;
                break;
            case 2:
                type = 5;
                workoutSettings.userCustom = false;
                break;
            case 3:
                type = 6;
                workoutSettings.userCustom = false;
                break;
            case 4:
                type = 7;
                workoutSettings.userCustom = false;
                break;
            case 5:
                type = 2;
                workoutSettings.userCustom = false;
                break;
            case 6:
                type = 2;
                workoutSettings.userCustom = true;
                break;
            case 7:
                type = 1;
                workoutSettings.userCustom = false;
                break;
            case 8:
                type = 8;
                workoutSettings.userCustom = false;
                break;
            case 9:
                type = 9;
                workoutSettings.userCustom = false;
                break;
            case 10:
                type = 3;
                workoutSettings.userCustom = false;
                break;
            case 11:
                type = 3;
                workoutSettings.userCustom = true;
                break;
            default:
                type = spinnerIndex;
                break;
        }
        workoutSettings.type = type;
        WorkoutPreferences.save(getActivity(), workoutSettings);

        // getModeLabel reloads the store, so it sees the userCustom flag just saved and picks the
        // custom label for types 2 and 3.
        String resultType = getModeLabel(type, getActivity());
        // An empty label, which getModeLabel returns for an unknown type, leaves the previous
        // status text in place.
        if (!resultType.equals("")) {
            statusTextView.setText(resultType);
        }
    }

    /**
     * Maps a type code to its dialog index; types 2 and 3 each have two indices, chosen by the
     * freshly loaded userCustom flag. For example type 2 gives 5 when userCustom is false and 6
     * when it is true; an unknown type gives -1. Loading here also refreshes the shared field.
     */
    private int toSpinnerIndex(int workoutType) {
        workoutSettings = WorkoutPreferences.load(getActivity());

        if (workoutType == 0) {
            return 0;
        } else if (workoutType == 4) {
            return 1;
        } else if (workoutType == 5) {
            return 2;
        } else if (workoutType == 6) {
            return 3;
        } else if (workoutType == 7) {
            return 4;
        } else if (workoutType == 2) {
            return workoutSettings.userCustom ? 6 : 5;
        } else if (workoutType == 1) {
            return 7;
        } else if (workoutType == 8) {
            return 8;
        } else if (workoutType == 9) {
            return 9;
        } else if (workoutType == 3) {
            return workoutSettings.userCustom ? 11 : 10;
        }
        return -1;
    }

    /**
     * Builds the goal summary for goalType 0 to 4 from the workoutSettings field, so that field
     * must be loaded first; any other value gives an empty string.
     */
    private String formatStatValue(int spinnerIndex) {
        Resources resources;
        Object[] args;
        if (spinnerIndex == 0) {
            return GoalFragment.formatDistanceText(workoutSettings.goalDistance, getActivity());
        } else if (spinnerIndex == 1) {
            // goalTime is divided by 60 with integer division before formatting, so 5400 becomes
            // 90 and 119 becomes 1.
            return AlarmTextFormatter.formatMinutes(getActivity(), workoutSettings.goalTime/60);
        } else if (spinnerIndex == 2) {
            resources = getActivity().getResources();
            args = new Object[2];
            args[0] = Integer.valueOf(workoutSettings.goalStep);
            args[1] = resources.getString(R.string.txt_steps);
            return String.format("%d %s", args);
        } else if (spinnerIndex == 3) {
            resources = getActivity().getResources();
            args = new Object[2];
            // Calories are divided by 1000 and truncated, so 250000 shows as 250 and 1999 as 1,
            // followed by the kcal string.
            args[0] = Integer.valueOf(workoutSettings.goalCalories / 1000);
            args[1] = resources.getString(R.string.txt_kcal);
            return String.format("%d %s", args);
        } else if (spinnerIndex == 4) {
            return getActivity().getResources().getString(R.string.txt_none);
        }
        return "";
    }

    /**
     * The device mode goes to WatchSettings as the watch status. The watch mode goes to
     * WorkoutPreferences.hrWatchStatus. Both are written on every call, so a repeat call with the
     * same values rewrites them unchanged.
     */
    private static void saveMode(int watchMode, int deviceMode, Context context) {
        WatchSettings.getInstance(context).setWatchStatus(deviceMode);

        WorkoutPreferences ws = WorkoutPreferences.load(context);
        ws.hrWatchStatus = watchMode;
        WorkoutPreferences.save(context, ws);
    }

    /**
     * Statuses 0, 1 and 2 map straight to the poor, normal and alert labels. Any other status goes
     * through getModeTitle, which also saves modes: 7 and 8 give the poor and alert labels, and a
     * value such as 5 gives the normal label and saves watch mode 1 and device mode 1.
     */
    public static String getStatusLabel(int status, Context context) {
        String statusLabel;
        if (status == 0) {
            statusLabel = context.getResources().getString(R.string.label_poor_mode);
        } else if (status == 1) {
            statusLabel = context.getResources().getString(R.string.label_normal_mode);
        } else if (status != 2) {
            statusLabel = getModeTitle(status, context);
        } else {
            statusLabel = context.getResources().getString(R.string.label_alert_mode);
        }
        return statusLabel;
    }

    /**
     * Returns the label for ws.type through getModeLabel.
     */
    private String getCurrentLabel(WorkoutPreferences ws) {
        iLifeApp app = (iLifeApp) getActivity().getApplicationContext();
        app.getDeviceManager().getWorkoutTypeCustom();
        String modeLabel = getModeLabel(ws.type, getActivity());
        return modeLabel;
    }

    /**
     * Labels types 0 to 9 and returns an empty string for any other type. Preferences are loaded
     * only to read userCustom, which switches types 2 and 3 to the names kept by CustomItemStore.
     */
    public static String getModeLabel(int type, Context context) {
        WorkoutPreferences ws = WorkoutPreferences.load(context);
        if (type == 0) {
            return context.getResources().getString(R.string.txt_worktype_walking);
        } else if (type == 1) {
            return context.getResources().getString(R.string.txt_worktype_running);
        } else if (type == 2) {
            if (ws.userCustom) {
                return CustomItemStore.getCustomTrackedLabel(context);
            }
            return context.getResources().getString(R.string.txt_workcustom_tracked);
        } else if (type == 3) {
            if (ws.userCustom) {
                return CustomItemStore.getCustomCyclingLabel(context);
            }
            return context.getResources().getString(R.string.txt_worktype_cycling);
        } else if (type == 4) {
            return context.getResources().getString(R.string.txt_worktype_hiking);
        } else if (type == 5) {
            return context.getResources().getString(R.string.txt_worktype_treadmill);
        } else if (type == 6) {
            return context.getResources().getString(R.string.txt_worktype_stationary_bicycle);
        } else if (type == 7) {
            return context.getResources().getString(R.string.txt_worktype_workout);
        } else if (type == 8) {
            return context.getResources().getString(R.string.txt_worktype_swimming_pool);
        } else if (type == 9) {
            return context.getResources().getString(R.string.txt_worktype_tennis);
        }
        return "";
    }

    /**
     * Only for the legacy watch, copies the saved heartRate flag back into the alert checkbox;
     * with other devices the checkbox keeps its current state.
     */
    private void refreshVibrate() {
        if (isLegacyDevice(getActivity())) {
            boolean isChecked = WorkoutPreferences.load(getActivity()).heartRate;
            ((CheckBox) rootView.findViewById(R.id.heart_rate_alert_checkbox)).setChecked(isChecked);
        }
    }

    /**
     * Stores workout HR type 17, saves the new alert state, and then, when WatchSettings holds no
     * heart-rate sensor, pushes the heart-rate pairing screen. Saving comes before navigation so
     * the choice is kept whether or not pairing follows.
     */
    private void toggleVibrate(boolean vibrateOn) {
        // Check the current BLE HR device and route user to pairing if none
        iLifeApp app = (iLifeApp) getActivity().getApplicationContext();
        WatchSettings dm = app.getDeviceManager();
        dm.setWorkoutHrType(17);
        WatchSettings.SavedDevice deviceInfo = dm.getDeviceInfoFor(BleUuids.HEART_RATE_SENSOR);
        setVibrate(vibrateOn);
        if (deviceInfo == null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.pushFragment(WorkoutHeartRateFragment.newInstance());
            }
        }
    }

    /**
     * Saves heartRate through a reload and save. For a device outside isSupportedDevice the
     * checkbox is also set to match; onCreateView relies on this to uncheck it, so vibrateCheckBox
     * must be assigned before any call.
     */
    private void setVibrate(boolean isChecked) {
        WorkoutPreferences ws = WorkoutPreferences.load(getActivity());
        ws.heartRate = isChecked;
        WorkoutPreferences.save(getActivity(), ws);
        if (!isSupportedDevice(getActivity())) {
            vibrateCheckBox.setChecked(isChecked);
        }
    }

    /**
     * True only when a saved device exists and its UUID equals the legacy HR watch UUID; with no
     * saved device the result is false.
     */
    public static boolean isLegacyDevice(Context context) {
        WatchSettings dm = WatchSettings.getInstance(context);
        WatchSettings.SavedDevice info = dm.getDeviceInfo();
        if (info != null && BleUuids.LEGACY_HR_WATCH.equals(info.uuid)) {
            return true;
        }
        return false;
    }

    /**
     * True when the saved device UUID is one of thirteen listed: the nine SPECIAL_WATCH UUIDs and
     * the four SUPPORTED_WATCH ones. With no saved device the result is false.
     */
    public static boolean isSupportedDevice(Context context) {
        // Check the BLE HR device supported
        WatchSettings dm = WatchSettings.getInstance(context);
        WatchSettings.SavedDevice info = dm.getDeviceInfo();
        boolean supported = false;
        if (info != null) {
            UUID latest = info.uuid;
            if (BleUuids.SPECIAL_WATCH_1.equals(latest) || BleUuids.SPECIAL_WATCH_2.equals(latest)
                    || BleUuids.SPECIAL_WATCH_3.equals(latest) || BleUuids.SPECIAL_WATCH_4.equals(latest)
                    || BleUuids.SUPPORTED_WATCH_1.equals(latest) || BleUuids.SUPPORTED_WATCH_2.equals(latest)
                    || BleUuids.SUPPORTED_WATCH_3.equals(latest) || BleUuids.SUPPORTED_WATCH_4.equals(latest)
                    || BleUuids.SPECIAL_WATCH_5.equals(latest) || BleUuids.SPECIAL_WATCH_6.equals(latest)
                    || BleUuids.SPECIAL_WATCH_7.equals(latest) || BleUuids.SPECIAL_WATCH_8.equals(latest)
                    || BleUuids.SPECIAL_WATCH_9.equals(latest)) {
                supported = true;
            }
        }

        return supported;
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static WorkoutSettings newInstance() {
        // The arguments bundle is empty; nothing in this class reads it.
        WorkoutSettings fragment = new WorkoutSettings();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the saved audioFeedback flag into the auto-lap checkbox, the same flag that checkbox
     * writes on click.
     */
    private void refreshAutoLap() {
        workoutSettings = WorkoutPreferences.load(getActivity());
        boolean isChecked = workoutSettings.audioFeedback;
        ((CheckBox) rootView.findViewById(R.id.heart_rate_auto_lap_checkbox)).setChecked(isChecked);
    }

    /**
     * Stores workout HR type 17 before pushing the heart-rate pairing screen, the same type
     * toggleVibrate sets.
     */
    private void openDevicePairing() {
        iLifeApp app = (iLifeApp) getActivity().getApplicationContext();
        app.getDeviceManager().setWorkoutHrType(17);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.pushFragment(WorkoutHeartRateFragment.newInstance());
        }
    }

    /**
     * Compares the saved device UUID with the nine SPECIAL_WATCH UUIDs only, a subset of the
     * isSupportedDevice list; with no saved device the result is false.
     */
    private boolean isSpecialDeviceConnected() {
        WatchSettings dm = WatchSettings.getInstance(getActivity());
        WatchSettings.SavedDevice info = dm.getDeviceInfo();
        boolean supported = false;
        if (info != null) {
            UUID latest = info.uuid;
            if (BleUuids.SPECIAL_WATCH_1.equals(latest) || BleUuids.SPECIAL_WATCH_2.equals(latest)
                    || BleUuids.SPECIAL_WATCH_3.equals(latest) || BleUuids.SPECIAL_WATCH_4.equals(latest)
                    || BleUuids.SPECIAL_WATCH_5.equals(latest) || BleUuids.SPECIAL_WATCH_6.equals(latest)
                    || BleUuids.SPECIAL_WATCH_7.equals(latest) || BleUuids.SPECIAL_WATCH_8.equals(latest)
                    || BleUuids.SPECIAL_WATCH_9.equals(latest)) {
                supported = true;
            }
        }

        return supported;
    }

    /**
     * Stores workout HR type 19 for a special watch and 18 otherwise; with skipNav true it stops
     * there, with false it also pushes the heart-rate watch screen.
     */
    private void openSessionScreen(boolean skipNav) {
        WatchSettings.getInstance(getActivity()).setWorkoutHrType(isSpecialDeviceConnected() ? 19 : 18);

        if (!skipNav) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.pushFragment(HeartRateWatchFragment.newInstance());
            }
        }
    }

    // ---------------------------------------------------- Lifecycle ----------------------------------------------------

    public void onResume() {
        // The cast assumes the host activity is MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.updateActionBar(false, getString(R.string.title_activity_training));
        refreshVibrate();
        // Refreshes the shared field so later reads see values saved by the screens pushed from
        // here.
        reloadSettings();
        refreshAutoLap();
        // Both navigation flags are cleared each time this screen returns to the front.
        navigatedToPlan = false;
        navigatedToWorkout = false;
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

        // Loads nextAnim itself only when the superclass gave no animation and a resource id was
        // passed; with 0 the method returns null.
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                // The attached listener's callbacks are empty.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
            }
        }
        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the record menu, gives its record item a list icon, and hides the map item when
        // the menu has one.
        inflater.inflate(R.menu.actionbar_menu_record, menu);
        MenuItem listItem = menu.findItem(R.id.action_record);
        DeviceUtils.setMenuIcon(getActivity(), listItem, R.drawable.ic_list_36dp);
        MenuItem mapItem = menu.findItem(R.id.action_map);
        if (mapItem != null) {
            mapItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        workoutSettings = WorkoutPreferences.load(getActivity());
        // The label comes from the type saved in preferences.
        String modeTitle = getCurrentLabel(workoutSettings);
        rootView = inflater.inflate(R.layout.session_layout, container, false);

        // Enable touch mode for below button clicks
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        // A container of optional settings
        LinearLayout left = ((LinearLayout) rootView.findViewById(R.id.heart_rate_alert_layout));
        // Rows for the heart-rate alert and auto-pause options; the device check near the end
        // hides both for an unsupported device and shows both for a supported one.
        LinearLayout right = ((LinearLayout) rootView.findViewById(R.id.heart_rate_auto_pause_layout));

        statusTextView = ((TextView) rootView.findViewById(R.id.tv_workout_status));
        statusTextView.setText(modeTitle);

        summaryTextView = ((TextView) rootView.findViewById(R.id.tv_workout_summary));
        summaryTextView.setText(formatStatValue(workoutSettings.goalType));

        TextView t = (TextView) rootView.findViewById(R.id.txt_user_profile);
        // Three cases from the HeartRateWatchFragment device checks: in the first two the profile
        // text is hidden and the stored watch status may be changed, otherwise the status label is
        // shown.
        if (HeartRateWatchFragment.isExtendedDevice(getContext())) {
            t.setVisibility(View.INVISIBLE);
            // Statuses below 3 are cycled to another stored mode.
            if (workoutSettings.hrWatchStatus < 3) {
                HeartRateWatchFragment.cycleStoredMode(getContext());
            }
        } else if (HeartRateWatchFragment.isFirmwareNewer(getContext())) {
            t.setVisibility(View.INVISIBLE);
            // Above 8 the mode is read back from the device; below 3 getModeTitle is called only
            // to save the mapped watch and device modes, and its title is dropped. Statuses 3 to 8
            // are left as they are.
            if(workoutSettings.hrWatchStatus > 8) {
                HeartRateWatchFragment.syncModeFromDevice(getContext());
            } else if(workoutSettings.hrWatchStatus<3){
                getModeTitle(workoutSettings.hrWatchStatus, getContext());
            }
        } else {
            t.setVisibility(View.VISIBLE);
            // getStatusLabel may itself save modes for statuses other than 0, 1 and 2.
            t.setText(getStatusLabel(workoutSettings.hrWatchStatus, getContext()));
        }

        // Reloaded because getModeTitle or getStatusLabel above may have saved a new hrWatchStatus
        // through saveMode.
        workoutSettings = WorkoutPreferences.load(getActivity());

        // This checkbox reads and writes audioFeedback.
        autoLapCheckBox = (CheckBox) rootView.findViewById(R.id.heart_rate_auto_lap_checkbox);
        autoLapCheckBox.setChecked(workoutSettings.audioFeedback);
        autoLapCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean newState = autoLapCheckBox.isChecked();
                // Reloaded before the write so fields saved by other screens are not overwritten
                // by this older copy.
                workoutSettings = WorkoutPreferences.load(getActivity());
                workoutSettings.audioFeedback = newState;
                WorkoutPreferences.save(getActivity(), workoutSettings);
            }
        });

        // This checkbox reads and writes autoPause; the auto-pause button below toggles it as
        // well.
        keepScreenOnCheckBox = (CheckBox) rootView.findViewById(R.id.auto_pause_checkbox);
        keepScreenOnCheckBox.setChecked(workoutSettings.autoPause);
        keepScreenOnCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean newState = keepScreenOnCheckBox.isChecked();
                workoutSettings = WorkoutPreferences.load(getActivity());
                workoutSettings.autoPause = newState;
                WorkoutPreferences.save(getActivity(), workoutSettings);
            }
        });

        startWorkoutButton = ((Button) rootView.findViewById(R.id.btn_workout_start));
        // Every button shares touchListener, which clears the pressed state of the others on touch
        // down.
        startWorkoutButton.setOnTouchListener(touchListener);
        // While ActivityTracker.isReady() is true, a long toast is shown instead of opening the
        // tracking screen.
        startWorkoutButton.setOnClickListener(c -> {
            // Report user already in tracking
            if (ActivityTracker.isReady()) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.label_tracking_is_running), Toast.LENGTH_LONG).show();
            } else {
                // Mark we will pop up WorkoutTrackingFragment
                navigatedToPlan = true;
                navigatedToWorkout = true;

                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.pushFragment(WorkoutTrackingFragment.newInstance());
                }
            }
        });

        trainingPlanButton = ((Button) rootView.findViewById(R.id.btn_training_plan));
        trainingPlanButton.setOnTouchListener(touchListener);
        trainingPlanButton.setOnClickListener(c -> {
            // Mark we will pop up PlanListFragment
            navigatedToPlan = true;

            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.pushFragment(PlanListFragment.newInstance(getContext()));
                PlanListFragment.setListener(new PlanListFragment.PlanChangeListener() {
                });
            }
        });

        // Hide the bottom buttons when the new features are not available
        if (!DeviceUtils.hasNewFeatures(getContext())) {
            ViewGroup bottomBar = (ViewGroup) rootView.findViewById(R.id.two_bottom_button_layout);
            bottomBar.setVisibility(View.GONE);
        }

        Button heartRateButton = (Button) rootView.findViewById(R.id.btn_heart_rate);
        heartRateButton.setOnTouchListener(touchListener);
        heartRateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openDevicePairing();
            }
        });

        // Its state comes from heartRate; clicks go through toggleVibrate, which may open pairing.
        vibrateCheckBox = (CheckBox) rootView.findViewById(R.id.heart_rate_alert_checkbox);
        vibrateCheckBox.setChecked(workoutSettings.heartRate);
        vibrateCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleVibrate(((CheckBox) view).isChecked());
            }
        });

        Button sessionButton = (Button) rootView.findViewById(R.id.btn_session_screen);
        sessionButton.setOnTouchListener(touchListener);
        sessionButton.setOnClickListener(v -> {
            // Stores the workout HR type and then pushes the heart-rate watch screen.
            openSessionScreen(false);
        });
        Button workTypeButton = ((Button) rootView.findViewById(R.id.btn_mode_select));
        workTypeButton.setOnTouchListener(touchListener);
        workTypeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showModeDialog();
            }
        });

        Button goalButton = ((Button) rootView.findViewById(R.id.btn_target_select));

        goalButton.setOnTouchListener(touchListener);
        goalButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.pushFragment(GoalFragment.newInstance());
                }
            }
        });

        Button listButton = ((Button) rootView.findViewById(R.id.btn_record_manager));

        listButton.setOnTouchListener(touchListener);
        listButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    // Opens history with 0, PAGE_STEP, the current time and 1, the same call the
                    // record menu item makes.
                    mainActivity.pushFragment(HistoryFragment.newInstance(0, InspectAttr.PageType.PAGE_STEP, System.currentTimeMillis(), 1));
                }
            }
        });

        Button pauseButton = ((Button) rootView.findViewById(R.id.btn_auto_pause));
        pauseButton.setOnTouchListener(touchListener);
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the auto-pause checkbox and saves the new state, so the button and
                // checkbox stay in step.
                boolean newState = !keepScreenOnCheckBox.isChecked();
                keepScreenOnCheckBox.setChecked(newState);
                workoutSettings = WorkoutPreferences.load(getActivity());
                workoutSettings.autoPause = newState;
                WorkoutPreferences.save(getActivity(), workoutSettings);
            }
        });

        Button remoteButton = ((Button) rootView.findViewById(R.id.btn_remote_display));
        remoteButton.setOnTouchListener(touchListener);
        remoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.pushFragment(RemoteDisplayFragment.newInstance());
                }
            }
        });

        Button btn_max_heart = ((Button) rootView.findViewById(R.id.btn_max_heart_rate));
        btn_max_heart.setOnTouchListener(touchListener);
        btn_max_heart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.pushFragment(WorkoutMaxHRFragment.newInstance());
                }
            }
        });

        // Handle HR connection status change
        FrameLayout linearLayout1 = (FrameLayout) rootView.findViewById(R.id.frame_heart_rate_alert);
        FrameLayout linearLayout2 = (FrameLayout) rootView.findViewById(R.id.frame_heart_rate_pairing);

        // Sets row visibility and the stored workout HR type: supported devices get 18 or 19 as in
        // openSessionScreen, the legacy watch gets 17, and anything else gets 16.
        WatchSettings dm = WatchSettings.getInstance(getActivity());
        dm.getWorkoutHrType();
        if (!isSupportedDevice(getActivity())) {
            // The legacy UUID is not in the supported list, so it is checked inside this branch.
            if (isLegacyDevice(getActivity())) {
                dm.setWorkoutHrType(17);
                // Old HR watch
                linearLayout1.setVisibility(View.VISIBLE);
                // Legacy watch: the alert frame is shown and the pairing frame hidden.
                linearLayout2.setVisibility(View.GONE);

            } else {
                // Turns off and saves the heart-rate alert and unchecks its checkbox, which
                // setVibrate does for unsupported devices; vibrateCheckBox is assigned above, so
                // this block must stay after that line.
                setVibrate(false);

                // Not a supported device
                dm.setWorkoutHrType(16);

                left.setVisibility(View.GONE);
                right.setVisibility(View.GONE);

            }
        } else {
            // Both options are available
            dm.setWorkoutHrType(isSpecialDeviceConnected() ? 19 : 18);

            left.setVisibility(View.VISIBLE);
            right.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // The record item opens history and returns true to mark it handled; other items go to the
        // superclass.
        if (id == R.id.action_record) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {

                mainActivity.pushFragment(HistoryFragment.newInstance(0, InspectAttr.PageType.PAGE_STEP, System.currentTimeMillis(), 1));
            }

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }

    /**
     * Refreshes only the shared field; no view is updated.
     */
    private void reloadSettings() {
        workoutSettings = WorkoutPreferences.load(getActivity());
    }

    /**
     * Callback from SportTypeDialog; the value is the dialog index, not a type code, and
     * onModeSelected converts it.
     */
    @Override
    public void onTypeEdited(int watchType) {
        onModeSelected(watchType);
    }

    /**
     * The MessageDialog callbacks ignore the code.
     */
    @Override
    public void onCancel2(int code) {
    }

    @Override
    public void onConfirm(int code) {
    }

    private View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    // On touch down, reset the other buttons of this page
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The ten buttons that share this listener.
            int[] buttonIds = {
                    R.id.btn_workout_start,
                    R.id.btn_heart_rate,
                    R.id.btn_session_screen,
                    R.id.btn_mode_select,
                    R.id.btn_target_select,
                    R.id.btn_record_manager,
                    R.id.btn_auto_pause,
                    R.id.btn_remote_display,
                    R.id.btn_max_heart_rate,
                    R.id.btn_training_plan
            };
            // ACTION_MASK strips the pointer index bits, so the comparison uses only the action
            // code.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                for (int id : buttonIds) {
                    View button = rootView.findViewById(id);
                    // The touched button is skipped, and ids missing from the layout give null and
                    // are skipped too.
                    if (button != v && button != null) {
                        DisplayUtils.resetPressedState(button);
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the button's own press handling and
            // click listener still run.
            return false;
        }
    };
}
