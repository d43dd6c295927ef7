/*
 * Shows and changes the heart-rate measurement mode of the connected watch, in one of two layouts
 * picked by firmware version: buttons that open single-choice dialogs, or three check boxes. Each
 * choice becomes a stored UI mode code. applyMode turns that code into a wire status code, writes
 * it into the shared WatchSettings device manager and sends the rebuilt settings through the bound
 * SensorService. The preference is saved when the send is accepted, or when no UI rollback was
 * asked for. updateLabels derives label text and the dialog indices selectedIndex1-3 from a mode,
 * and computeAltModeCode and computeActiveCode turn those indices back into a mode. The service is
 * bound in onCreate and unbound in onDestroy, and the saved device UUID decides labels, icons,
 * banner text and whether a third workout option exists.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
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
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.ActivityTracker;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.util.DisplayUtils;

import java.util.UUID;

public class HeartRateWatchFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = HeartRateWatchFragment.class.getSimpleName();

    /**
     * Null until the connection delivers the binder and again after a disconnect; applyMode treats
     * null as a rejected send.
     */
    private SensorService sensorService;
    /**
     * Cached copy of the stored preferences, whose hrWatchStatus holds the UI mode code; applyMode
     * and modeFromWatchStatus reload it from storage.
     */
    private WorkoutPreferences settings;

    /**
     * One flag per check box in the check layout; the entry whose index equals a mode of 0-2 is
     * set, and syncCheckStates copies the flags onto the views.
     */
    private boolean[] optionStates;

    private View rootView;
    /**
     * True selects the button layout. onCreateView sets it from isFirmwareNewer, and onClick,
     * applyMode and the touch listener read it to know which views exist.
     */
    private boolean useButtonLayout = true;
    /**
     * Extended devices get the third workout slot, mode codes 9-20 and labelling through
     * updateLabelsForMode.
     */
    private boolean hasExtendedDevice = false;

    private TextView firstLabel;
    private TextView secondLabel;
    private TextView titleLabel;

    /**
     * Assigned only in the check layout and null in the button layout, so applyMode touches them
     * only when useButtonLayout is false.
     */
    private CheckedTextView checkedOption1;
    private CheckedTextView checkedOption2;
    private CheckedTextView checkedOption3;

    /**
     * Dialog selections: index1 picks continuous, primary label or off for measurement (0-2),
     * index2 continuous or off at night (0-1), index3 continuous or off during workouts (0-1); the
     * label updaters write them and the compute methods read them back as a mode.
     */
    private int selectedIndex1 = 0;
    private int selectedIndex2 = 0;
    private int selectedIndex3 = 0;

    /**
     * Receives the local binder of SensorService; bound with flags 0, so a binder only arrives
     * while the service is running.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName unused, IBinder service) {
            // If the fragment has already detached when the binder arrives, no service reference
            // is kept.
            if (getActivity() == null)
                return;

            SensorService.LocalBinder binder = (SensorService.LocalBinder) service;
            HeartRateWatchFragment.this.sensorService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName unused) {
            HeartRateWatchFragment.this.sensorService = null;
        }
    };

    // Maps the watch's status code back to the stored UI mode
    private int modeFromWatchStatus(int hrWatchStatus) {
        // Inverse of the wire codes chosen in applyMode: a watch status of 24 yields mode 4, which
        // applyMode sends back as 24. Status 0 yields 8, not 2, although both modes send 0, and
        // any unlisted status such as 20 falls through to mode 7.
        int mode;
        switch (hrWatchStatus) {
            case 4:
                mode = 3;
                break;
            case 8:
                mode = 5;
                break;
            case 16:
                mode = 6;
                break;
            case 24:
                mode = 4;
                break;
            case 96:
                mode = 20;
                break;
            case 100:
                mode = 16;
                break;
            case 104:
                mode = 18;
                break;
            case 112:
                mode = 19;
                break;
            case 116:
                mode = 9;
                break;
            case 120:
                mode = 17;
                break;
            case 0:
                mode = 8;
                break;
            default:
                mode = 7;
                break;
        }

        // Saves only a changed mode, then reloads so this.settings matches the stored copy.
        if (mode != this.settings.hrWatchStatus) {
            this.settings.hrWatchStatus = mode;
            WorkoutPreferences.save(getActivity(), this.settings);
            this.settings = WorkoutPreferences.load(getActivity());
        }

        return mode;
    }

    private void bindSensorService() {
        // Flags 0 leave out BIND_AUTO_CREATE, so this binding does not start the service itself.
        Intent intent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(intent, serviceConnection, 0);
    }

    /**
     * Returns true once the mode is stored. The fresh load discards unsaved edits to this.settings
     * before the new code is applied.
     */
    private boolean applyMode(int mode, boolean updateUi) {

        settings = WorkoutPreferences.load(getContext());

        // Default box for every mode other than 0 and 1, including 2; it is only used in the check
        // layout.
        CheckedTextView toggledView = checkedOption3;
        // Kept so that a rejected send can restore the labels of the previous mode.
        int previousMode = settings.hrWatchStatus;
        // Status code sent to the watch for the chosen mode
        int wireMode;
        // Each case pairs the stored UI code with the code sent to the watch; for example, mode 18
        // stores 18 and sends 104.
        switch (mode) {
            case 2:
                settings.hrWatchStatus = 2;
                wireMode = 0;
                break;
            case 3:
                settings.hrWatchStatus = 3;
                wireMode = 4;
                break;
            case 4:
                settings.hrWatchStatus = 4;
                wireMode = 24;
                break;
            case 5:
                settings.hrWatchStatus = 5;
                wireMode = 8;
                break;
            case 6:
                settings.hrWatchStatus = 6;
                wireMode = 16;
                break;
            case 7:
                settings.hrWatchStatus = 7;
                wireMode = 20;
                break;
            case 8:
                settings.hrWatchStatus = 8;
                wireMode = 0;
                break;
            case 9:
                settings.hrWatchStatus = 9;
                wireMode = 116;
                break;
            case 16:
                settings.hrWatchStatus = 16;
                wireMode = 100;
                break;
            case 17:
                settings.hrWatchStatus = 17;
                wireMode = 120;
                break;
            case 18:
                settings.hrWatchStatus = 18;
                wireMode = 104;
                break;
            case 19:
                settings.hrWatchStatus = 19;
                wireMode = 112;
                break;
            case 20:
                settings.hrWatchStatus = 20;
                wireMode = 96;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            // Codes with no case of their own, 21-31 and anything unlisted, send 1 and leave
            // hrWatchStatus at its loaded value.
            default:
                wireMode = 1;
                break;
            case 0:
                settings.hrWatchStatus = 0;
                toggledView = checkedOption1;
                wireMode = 2;
                break;
            case 1:
                settings.hrWatchStatus = 1;
                toggledView = checkedOption2;
                wireMode = 1;
                break;
        }

        // The old device status is kept so that it can be restored if the watch rejects the new
        // one.
        WatchSettings deviceManager = ((iLifeApp) getActivity().getApplicationContext()).getDeviceManager();
        int previousWatchMode = deviceManager.getWatchStatus();
        deviceManager.setWatchStatus(wireMode);

        // Built after setWatchStatus, so the packet carries wireMode.
        DeviceSettings deviceSettings = ((iLifeApp) getActivity().getApplication()).getDeviceManager().buildWatchInfo();
        boolean accepted = false;
        // With no bound service the send counts as rejected.
        if (this.sensorService != null) {
            accepted = this.sensorService.updateDeviceSettings(deviceSettings);
        }

        if (accepted) {
            // In debug mode the toast uses a fixed tag as its title; otherwise it uses the watch
            // settings title.
            if (ActivityTracker.debugMode) {
                ActivityTracker.showToast(
                        getActivity().getApplicationContext(),
                        "HRWatchStatusFragment-saveHRWatchStatus",
                        getString(R.string.hr_settings_sent),
                        true
                );
            } else {
                ActivityTracker.showToast(
                        getActivity().getApplicationContext(),
                        getString(R.string.watch_settings_title),
                        getString(R.string.hr_settings_sent),
                        true
                );
            }
            // An accepted send clears the main activity's pending-sync flag; other host activities
            // are left alone.
            FragmentActivity activity = getActivity();
            if (activity != null && (activity instanceof MainActivity)) {
                ((MainActivity) activity).setSyncPending(false);
            }
        }

        // Rollback happens only when updateUi is set. With updateUi false, a rejected send falls
        // through, and the mode is still saved and shown.
        if (!accepted && updateUi) {
            // Only the button layout relabels; the check boxes have not been changed yet at this
            // point.
            if (this.useButtonLayout) {
                updateLabels(previousMode);
            }

            // Restoring the manager status keeps the next buildWatchInfo from carrying the
            // rejected code.
            deviceManager.setWatchStatus(previousWatchMode);

            // An unbound service reads as state 0, which gives the busy message; states 3, 4 and 5
            // switch it to the write-failed text.
            int snrState = this.sensorService != null ? this.sensorService.getSnrState() : 0;
            String message = getString(R.string.hr_watch_busy);
            if (snrState == 3 || snrState == 4 || snrState == 5) {
                message = getString(R.string.hr_watch_write_failed);
            }
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            return false;
        }

        WorkoutPreferences.save(getActivity(), settings);

        // In the check layout the chosen box is ticked, and optionStates is rebuilt so that only
        // the entry at index mode is true before it is synced to the views.
        if (!this.useButtonLayout) {
            toggledView.setChecked(true);
            for (int i = 0; i < optionStates.length; ++i) {
                if (i == mode) {
                    optionStates[i] = true;
                } else {
                    optionStates[i] = false;
                }
            }
            syncCheckStates();
            return true;
        }
        // The button layout rewrites its labels and selection indices from the new mode.
        updateLabels(mode);
        return true;
    }

    /**
     * Order matters: D and E devices also pass isExtendedDevice, so the auto label is tested
     * first. Other extended devices get the interval label and the rest the periodic one.
     */
    private String getPrimaryLabel() {
        int labelRes;
        if (isHighGroupDevice()) {
            labelRes = R.string.hr_mode_auto;
        } else if (hasExtendedDevice) {
            labelRes = R.string.hr_mode_interval;
        } else {
            labelRes = R.string.hr_mode_periodic;
        }
        return getString(labelRes);
    }

    /**
     * Standard modes 3-8 map to a measurement and night pair. For example, mode 5 shows the
     * primary label and off with indices 1 and 1, which computeAltModeCode turns back into 5.
     */
    private void updateStandardLabels(int mode) {
        String mainText;
        String sideText = null;
        switch (mode) {
            case 3:
                mainText = getActivity().getResources().getString(R.string.hr_mode_continuous);
                sideText = getActivity().getResources().getString(R.string.hr_mode_off);
                selectedIndex1 = 0;
                selectedIndex2 = 1;
                break;
            case 4:
                mainText = getPrimaryLabel();
                sideText = getActivity().getResources().getString(R.string.hr_mode_continuous);
                selectedIndex1 = 1;
                selectedIndex2 = 0;
                break;
            case 5:
                mainText = getPrimaryLabel();
                sideText = getActivity().getResources().getString(R.string.hr_mode_off);
                selectedIndex1 = 1;
                selectedIndex2 = 1;
                break;
            case 6:
                mainText = getActivity().getResources().getString(R.string.hr_mode_off);
                sideText = getActivity().getResources().getString(R.string.hr_mode_continuous);
                selectedIndex1 = 2;
                selectedIndex2 = 0;
                break;
            case 7:
                mainText = getActivity().getResources().getString(R.string.hr_mode_continuous);
                sideText = getActivity().getResources().getString(R.string.hr_mode_continuous);
                selectedIndex1 = 0;
                selectedIndex2 = 0;
                break;
            case 8:
                mainText = getActivity().getResources().getString(R.string.hr_mode_off);
                sideText = getActivity().getResources().getString(R.string.hr_mode_off);
                selectedIndex1 = 2;
                selectedIndex2 = 1;
                break;
            // Codes outside 3-8, such as check-box modes 0-2, go to applyFallbackMode, which
            // converts them and re-applies them on standard devices; the labels are not touched
            // here.
            default:
                mainText = null;
                applyFallbackMode(mode);
                break;
        }

        if (mainText != null) {
            firstLabel.setText(mainText);
            secondLabel.setText(sideText);
        }
    }

    /**
     * Extended modes with workout measurement on. For example, 17 shows the primary label and
     * continuous with indices 1 and 0, and computeActiveCode with index3 0 turns that back into
     * 17.
     */
    private void updateExtendedLabels(int mode) {
        // Starts at off and off, which is what mode 20 and other unlisted codes end up showing.
        String[] colorMode = {getActivity().getResources().getString(R.string.hr_mode_off),
                getActivity().getResources().getString(R.string.hr_mode_off)};
        switch (mode) {
            case 9:
                colorMode[0] = getActivity().getResources().getString(R.string.hr_mode_continuous);
                colorMode[1] = getActivity().getResources().getString(R.string.hr_mode_continuous);
                selectedIndex1 = 0;
                selectedIndex2 = 0;
                break;
            case 16:
                colorMode[0] = getActivity().getResources().getString(R.string.hr_mode_continuous);
                colorMode[1] = getActivity().getResources().getString(R.string.hr_mode_off);
                selectedIndex1 = 0;
                selectedIndex2 = 1;
                break;
            case 17:
                colorMode[0] = getPrimaryLabel();
                colorMode[1] = getActivity().getResources().getString(R.string.hr_mode_continuous);
                selectedIndex1 = 1;
                selectedIndex2 = 0;
                break;
            case 18:
                colorMode[0] = getPrimaryLabel();
                colorMode[1] = getActivity().getResources().getString(R.string.hr_mode_off);
                selectedIndex1 = 1;
                selectedIndex2 = 1;
                break;
            case 19:
                colorMode[0] = getActivity().getResources().getString(R.string.hr_mode_off);
                colorMode[1] = getActivity().getResources().getString(R.string.hr_mode_continuous);
                selectedIndex1 = 2;
                selectedIndex2 = 0;
                break;
        }

        // Codes above 19, such as 20, select off and off; with index3 0, computeActiveCode reads
        // indices 2 and 1 back as 20.
        if (mode > 19) {
            selectedIndex1 = 2;
            selectedIndex2 = 1;
        }

        firstLabel.setText(colorMode[0]);
        secondLabel.setText(colorMode[1]);
    }

    private void updateLabels(int mode) {
        // Extended devices also get the workout title and index3 set, through updateLabelsForMode.
        if (hasExtendedDevice) {
            updateLabelsForMode(mode);
        } else {
            updateStandardLabels(mode);
        }
    }

    private int computeAltModeCode() {
        // Inverse of updateStandardLabels. With continuous at night (index2 0), measurement
        // continuous, primary or off gives 7, 4 or 6; with night off it gives 3, 5 or 8.
        if (selectedIndex2 == 0) {
            if (selectedIndex1 == 1) {
                return 4;
            } else {
                return selectedIndex1 == 2 ? 6 : 7;
            }
        } else if (selectedIndex1 == 0) {
            return 3;
        } else {
            return selectedIndex1 == 1 ? 5 : 8;
        }
    }

    private int computeActiveCode() {
        // With index3 0 (continuous during workouts) the extended codes are used, for example
        // indices 2, 1, 0 give 20; otherwise the standard codes from computeAltModeCode apply.
        if (selectedIndex3 == 0) {
            if (selectedIndex2 == 0) {
                return selectedIndex1 == 1 ? 17 : (selectedIndex1 == 2 ? 19 : 9);
            } else {
                return selectedIndex1 == 0 ? 16 : (selectedIndex1 == 1 ? 18 : 20);
            }
        } else {
            return computeAltModeCode();
        }
    }

    // --- Device type queries ---

    private boolean isHighGroupDevice() {
        // True only for the two D and two E UUIDs; false when no device is saved.
        WatchSettings.SavedDevice whichDevice = WatchSettings.getInstance(getContext()).getDeviceInfo();
        if (whichDevice != null) {
            UUID deviceId = whichDevice.uuid;
            return BleUuids.VARIANT_D_1.equals(deviceId)
                    || BleUuids.VARIANT_D_2.equals(deviceId)
                    || BleUuids.VARIANT_E_1.equals(deviceId)
                    || BleUuids.VARIANT_E_2.equals(deviceId);
        }
        return false;
    }

    public static boolean isExtendedDevice(Context context) {
        // Needs both version info and a saved device. A_3 qualifies only when compareVersions puts
        // its firmware above the fixed string; the other listed UUIDs qualify whatever their
        // firmware.
        boolean result = false;
        WatchSettings settings = WatchSettings.getInstance(context);
        WatchSettings.DeviceVersionInfo versionInfo = settings.getVersionInfo();
        WatchSettings.SavedDevice dev = settings.getDeviceInfo();
        if (versionInfo != null && dev != null) {
            String fw = versionInfo.fwVersion;
            UUID uuid = dev.uuid;
            result = BleUuids.VARIANT_C.equals(uuid)
                    || BleUuids.VARIANT_D_1.equals(uuid)
                    || BleUuids.VARIANT_D_2.equals(uuid)
                    || BleUuids.VARIANT_E_1.equals(uuid)
                    || BleUuids.VARIANT_E_2.equals(uuid)
                    || BleUuids.VARIANT_A_4.equals(uuid)
                    || (BleUuids.VARIANT_A_3.equals(uuid)
                        && JPodProfile.compareVersions(fw, "3.3.1804.09P") > 0);
        }
        return result;
    }

    private boolean isVariantB() {
        // Covers A_2, A_3, A_4 and C, so it overlaps isVariantA; it only picks the banner text.
        boolean result = false;
        WatchSettings.SavedDevice dev = WatchSettings.getInstance(getActivity()).getDeviceInfo();
        if (dev != null) {
            UUID uuid = dev.uuid;
            result = BleUuids.VARIANT_A_2.equals(uuid)
                    || BleUuids.VARIANT_A_3.equals(uuid)
                    || BleUuids.VARIANT_A_4.equals(uuid)
                    || BleUuids.VARIANT_C.equals(uuid);
        }
        return result;
    }

    private boolean isVariantA() {
        // Tested first in updateIcons, so A_2 to A_4 get the A icons even though they also pass
        // isVariantB.
        boolean result = false;
        WatchSettings.SavedDevice dev = WatchSettings.getInstance(getActivity()).getDeviceInfo();
        if (dev != null) {
            UUID uuid = dev.uuid;
            result = BleUuids.VARIANT_A_1.equals(uuid)
                    || BleUuids.VARIANT_A_2.equals(uuid)
                    || BleUuids.VARIANT_A_3.equals(uuid)
                    || BleUuids.VARIANT_A_4.equals(uuid);
        }
        return result;
    }

    private boolean isVariantC() {
        boolean result = false;
        WatchSettings.SavedDevice dev = WatchSettings.getInstance(getActivity()).getDeviceInfo();
        if (dev != null) {
            UUID uuid = dev.uuid;
            result = BleUuids.VARIANT_C.equals(uuid);
        }
        return result;
    }

    private boolean isVariantD() {
        boolean result = false;
        WatchSettings.SavedDevice dev = WatchSettings.getInstance(getActivity()).getDeviceInfo();
        if (dev != null) {
            UUID uuid = dev.uuid;
            result = BleUuids.VARIANT_D_1.equals(uuid)
                    || BleUuids.VARIANT_D_2.equals(uuid);
        }
        return result;
    }

    private boolean isVariantE() {
        boolean result = false;
        WatchSettings.SavedDevice dev = WatchSettings.getInstance(getActivity()).getDeviceInfo();
        if (dev != null) {
            UUID uuid = dev.uuid;
            result = BleUuids.VARIANT_E_1.equals(uuid)
                    || BleUuids.VARIANT_E_2.equals(uuid);
        }
        return result;
    }

    public static HeartRateWatchFragment newInstance() {

        // The arguments bundle is empty; the fragment reads its state from stored preferences and
        // WatchSettings instead.
        HeartRateWatchFragment hRWatchFragment = new HeartRateWatchFragment();
        Bundle args = new Bundle();
        hRWatchFragment.setArguments(args);

        return hRWatchFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View button) {
        // In the button layout each button opens its dialog slot. In the check layout a tap
        // applies mode 0-2 directly, and a view matching neither frame2 nor frame3 applies mode 0
        // without the wear note.
        int mode = 0;
        boolean warnForCont = false;

        if (this.useButtonLayout) {

            if (button == rootView.findViewById(R.id.button1)) {

                showOptionDialog(1);

            } else if (button == rootView.findViewById(R.id.button2)) {

                showOptionDialog(2);

            } else if (button == rootView.findViewById(R.id.button3)) {

                showOptionDialog(3);

            }

        } else {

            if (button == rootView.findViewById(R.id.frame1) || button == rootView.findViewById(R.id.checkbox_text1)) {
                // Only mode 0 is followed by the wear-note dialog, and only when applyMode stored
                // the change.
                if (applyMode(0, true)) {
                    warnForCont = true;
                }
            } else {
                if (button == rootView.findViewById(R.id.frame2) || button == rootView.findViewById(R.id.checkbox_text2)) {
                    mode = 1;
                } else if (button == rootView.findViewById(R.id.frame3) || button == rootView.findViewById(R.id.checkbox_text3)) {
                    mode = 2;
                }
                applyMode(mode, true);
            }

            if (warnForCont) {
                showInfoDialog(getActivity().getResources().getString(R.string.hr_wear_note),
                        R.string.hr_continuous_title);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound early so that the binder may be ready before the user makes a choice.
        bindSensorService();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When the superclass gives no animation, nextAnim is loaded directly; the attached
        // listener does nothing.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {}
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationStart(Animation animation) {}
                });
            }
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search action is hidden while this screen is shown.
        MenuItem menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Firmware above the fixed string gets the button layout; missing version info gives the
        // check layout.
        if (isFirmwareNewer(getActivity())) {
            useButtonLayout = true;
        } else {
            useButtonLayout = false;
        }

        hasExtendedDevice = isExtendedDevice(getActivity());

        setHasOptionsMenu(true);

        this.settings = WorkoutPreferences.load(getActivity());
        this.optionStates = new boolean[3];

        if (!this.useButtonLayout) {
            // Stored modes 0-2 are check-box codes and mark their box directly.
            int mode = this.settings.hrWatchStatus;
            if (mode <= 2) {
                for (int i = 0; i < optionStates.length; ++i) {
                    if (i == this.settings.hrWatchStatus) {
                        optionStates[i] = true;
                    } else {
                        optionStates[i] = false;
                    }
                }
                applyModeForDevice(inflater, container);
            } else {
                // The check boxes must exist before the stored mode is converted
                applyModeForDevice(inflater, container);
                // A button-layout code above 2 is converted back to a check-box mode and
                // re-applied without rollback.
                applyFallbackMode(mode);
            }
        } else {
            inflateButtonLayout(inflater, container);
        }

        // Both inflate paths assign rootView, which the icon and banner lookups below rely on.
        updateIcons();

        TextView textView = rootView.findViewById(R.id.banner);
        // Variant B is tested first, so C devices, which are also in B, get the "choose when"
        // banner; D and E get the "how often" banner and their own mode icon.
        if (isVariantB()) {
            textView.setText(R.string.hr_banner_choose_when);
        } else if (isVariantD()) {
            textView.setText(R.string.hr_banner_choose_how_often);
            ((ImageView) rootView.findViewById(R.id.mode_icon)).setImageResource(R.drawable.ic_hr_mode_variant_d);
        } else if (isVariantE()) {
            textView.setText(R.string.hr_banner_choose_how_often);
            ((ImageView) rootView.findViewById(R.id.mode_icon)).setImageResource(R.drawable.ic_hr_mode_variant_e);
        }

        return this.rootView;
    }

    private void updateIcons() {
        // Order is A, C, D, E, then the default pair; each branch sets the mode icon and its
        // matching check icon together.
        ImageView modeIcon = rootView.findViewById(R.id.mode_icon);
        ImageView modeCheckIcon = rootView.findViewById(R.id.mode_check_icon);

        int iconRes;
        int checkRes;
        if (isVariantA()) {
            iconRes = R.drawable.ic_hr_mode_variant_a;
            checkRes = R.drawable.ic_hr_mode_check;
        } else if (isVariantC()) {
            iconRes = R.drawable.ic_hr_mode_variant_c;
            checkRes = R.drawable.ic_hr_mode_check_variant_c;
        } else if (isVariantD()) {
            iconRes = R.drawable.ic_hr_mode_variant_d;
            checkRes = R.drawable.ic_hr_mode_check_variant_d;
        } else if (isVariantE()) {
            iconRes = R.drawable.ic_hr_mode_variant_e;
            checkRes = R.drawable.ic_hr_mode_check_variant_e;
        } else {
            iconRes = R.drawable.ic_hr_mode;
            checkRes = R.drawable.ic_hr_mode_check;
        }

        modeIcon.setImageResource(iconRes);
        modeCheckIcon.setImageResource(checkRes);
    }

    // Converts between the check box modes (0-2) and the button layout modes
    private void applyFallbackMode(int modeCode) {
        // Examples: check mode 0 becomes 7, 1 becomes 6 and 2 becomes 8; button mode 7 becomes 0,
        // 8 becomes 2, and any other code becomes 1.
        int fallbackMode;
        switch (modeCode) {
            case 0:
                fallbackMode = 7;
                break;
            case 1:
                fallbackMode = 6;
                break;
            case 2:
                fallbackMode = 8;
                break;
            case 7:
                fallbackMode = 0;
                break;
            case 8:
                fallbackMode = 2;
                break;
            default:
                fallbackMode = 1;
                break;
        }

        // Extended devices skip the re-apply, so on them the conversion has no effect.
        if (!hasExtendedDevice) {
            applyMode(fallbackMode, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the bind in onCreate.
        unbindSensorService();
    }

    private void inflateButtonLayout(LayoutInflater inflater, ViewGroup container) {
        // Button layout: the rows of this layout feed showOptionDialog through onClick.
        this.rootView = inflater.inflate(R.layout.fragment_heart_rate_watch_buttons, container, false);
        this.rootView.setFocusableInTouchMode(true);
        this.rootView.requestFocus();

        firstLabel = rootView.findViewById(R.id.text1);
        secondLabel = rootView.findViewById(R.id.text2);
        titleLabel = rootView.findViewById(R.id.text);

        LinearLayout row = rootView.findViewById(R.id.linearLayout);
        FrameLayout thirdWrapper = rootView.findViewById(R.id.frameLayout);
        View divider = rootView.findViewById(R.id.divider);
        Button btn1 = rootView.findViewById(R.id.button1);
        btn1.setOnTouchListener(this.touchListener);
        btn1.setOnClickListener(this);

        Button btn2 = rootView.findViewById(R.id.button2);
        btn2.setOnTouchListener(this.touchListener);
        btn2.setOnClickListener(this);

        Button btn3 = rootView.findViewById(R.id.button3);
        // The third workout slot and its divider appear only on extended devices.
        if (hasExtendedDevice) {
            thirdWrapper.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);

            btn3.setOnTouchListener(this.touchListener);
            btn3.setOnClickListener(this);

            ViewGroup.LayoutParams params = row.getLayoutParams();
            // Converted from dp with the screen density; at density 2.0 the row becomes 320 px
            // high.
            int heightDp = 160;
            params.height = (int) (getContext().getResources().getDisplayMetrics().density * heightDp);
            row.setLayoutParams(params);
        } else {
            thirdWrapper.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        // Initial labels come from the status held in WatchSettings, converted back to a UI mode
        // and saved if it differs, rather than from the stored preference.
        int mode = modeFromWatchStatus(WatchSettings.getInstance(getActivity()).getWatchStatus());
        updateLabels(mode);
    }

    private void applyModeForDevice(LayoutInflater inflater, ViewGroup container) {
        // Check layout: every frame and check box shares the click and touch listeners, and
        // syncCheckStates reads optionStates, so onCreateView must fill optionStates first.
        this.rootView = inflater.inflate(R.layout.fragment_heart_rate_watch_checks, container, false);
        this.rootView.setFocusableInTouchMode(true);
        this.rootView.requestFocus();

        Button btn1 = rootView.findViewById(R.id.frame1);
        btn1.setOnTouchListener(this.touchListener);
        btn1.setOnClickListener(this);

        Button btn2 = rootView.findViewById(R.id.frame2);
        btn2.setOnTouchListener(this.touchListener);
        btn2.setOnClickListener(this);

        Button btn3 = rootView.findViewById(R.id.frame3);
        btn3.setOnTouchListener(this.touchListener);
        btn3.setOnClickListener(this);

        checkedOption1 = rootView.findViewById(R.id.checkbox_text1);
        checkedOption1.setOnTouchListener(this.touchListener);
        checkedOption1.setOnClickListener(this);

        checkedOption2 = rootView.findViewById(R.id.checkbox_text2);
        checkedOption2.setOnTouchListener(this.touchListener);
        checkedOption2.setOnClickListener(this);

        checkedOption3 = rootView.findViewById(R.id.checkbox_text3);
        checkedOption3.setOnTouchListener(this.touchListener);
        checkedOption3.setOnClickListener(this);

        syncCheckStates();
    }

    private void updateLabelsForMode(int mode) {
        // Codes below 9 mean no measurement during workouts (index3 1) and use the standard
        // labels; 9 and above mean continuous during workouts.
        String line1 = getActivity().getResources().getString(R.string.hr_mode_continuous);
        selectedIndex3 = 0;
        if (mode < 9) {
            line1 = getActivity().getResources().getString(R.string.hr_mode_off);
            selectedIndex3 = 1;
            updateStandardLabels(mode);
        } else {
            updateExtendedLabels(mode);
        }
        titleLabel.setText(line1);
    }

    public static boolean isFirmwareNewer(Context context) {
        WatchSettings.DeviceVersionInfo ver = WatchSettings.getInstance(context).getVersionInfo();
        // False when no version info is stored; otherwise true only when compareVersions reports
        // the firmware above the fixed string.
        return ver != null && JPodProfile.compareVersions(ver.fwVersion, "1.0.1609.06P") > 0;
    }

    @Override
    public void onResume() {
        ((MainActivity) getActivity()).setTitleBar(true, getString(R.string.hr_monitor_title));
        super.onResume();
    }

    private void showInfoDialog(String message, int titleRes) {
        // A plain message dialog whose OK button only closes it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                });
        dialog.create();
        dialog.show();
    }

    private void unbindSensorService() {
        // Unbinds only while the fragment is still attached to an activity.
        if (this.serviceConnection != null) {
            if (getActivity() != null) {
                getActivity().unbindService(this.serviceConnection);
            }
        }
    }

    private void showWarningDialog(int titleRes) {
        // Builds the wear note, a blank line and the battery warning, with the warning part scaled
        // to 85% size.
        String warning = getString(R.string.hr_continuous_battery_warning);
        Spannable wordToSpan = new SpannableString(getString(R.string.hr_wear_note) + "\n\n" + warning);
        // indexOf finds the warning after the note and the two newlines, so the span covers
        // exactly the warning text.
        wordToSpan.setSpan(new RelativeSizeSpan(0.85f),
                (getString(R.string.hr_wear_note) + "\n\n" + warning).indexOf(warning),
                (getString(R.string.hr_wear_note) + "\n\n" + warning).indexOf(warning) + String.valueOf(warning).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // Extended devices see only the plain warning, without the wear note.
        dialog.setTitle(titleRes)
                .setMessage(hasExtendedDevice ? warning : wordToSpan)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                });
        dialog.create();
        dialog.show();
    }

    private void showOptionDialog(int slot) {
        // Slot 1 offers three measurement choices; slots 2 and 3 offer continuous or off. The
        // preselected item comes from the matching selection index.
        String caption = getActivity().getString(R.string.hr_option_measurement);
        CharSequence[] items;
        int checkedIndex;

        if (slot == 1) {
            checkedIndex = selectedIndex1;
            items = new CharSequence[]{getActivity().getString(R.string.hr_mode_continuous),
                            getPrimaryLabel(),
                            getActivity().getString(R.string.hr_mode_off)};
        } else if (slot == 2) {
            caption = getActivity().getString(R.string.hr_option_at_night);
            checkedIndex = selectedIndex2;
            items = new CharSequence[]{getActivity().getString(R.string.hr_mode_continuous),
                            getActivity().getString(R.string.hr_mode_off)};
        } else if (slot == 3) {
            caption = getActivity().getString(R.string.hr_option_during_workouts);
            checkedIndex = selectedIndex3;
            items = new CharSequence[]{getActivity().getString(R.string.hr_mode_continuous),
                            getActivity().getString(R.string.hr_mode_off)};
        } else {
            checkedIndex = selectedIndex2;
            items = new CharSequence[]{getActivity().getString(R.string.hr_mode_continuous),
                            getActivity().getString(R.string.hr_mode_off)};
        }

        new AlertDialog.Builder(getContext())
                .setTitle(caption)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setSingleChoiceItems(items, checkedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                int resolvedMode;
                                // The index is updated before the mode is computed. On a rejected
                                // send, applyMode relabels to the previous mode, which resets
                                // these indices.
                                if (slot == 1) {
                                    selectedIndex1 = i;
                                } else if (slot == 2) {
                                    selectedIndex2 = i;
                                } else if (slot == 3) {
                                    selectedIndex3 = i;
                                }

                                if (hasExtendedDevice) {
                                    resolvedMode = computeActiveCode();
                                } else {
                                    resolvedMode = computeAltModeCode();
                                }

                                // Follow-up dialogs appear only after an accepted change.
                                // Continuous measurement shows the battery warning, and the
                                // primary choice shows the auto or periodic description; other
                                // extended devices get no follow-up.
                                if (HeartRateWatchFragment.this.applyMode(resolvedMode, true)) {
                                    if (slot == 1) {
                                        if (i == 0) {
                                            showWarningDialog(R.string.hr_mode_continuous);
                                        } else if (i == 1) {
                                            if (isHighGroupDevice()) {
                                                showInfoDialog(getString(R.string.hr_auto_desc),
                                                        R.string.hr_mode_auto);
                                            } else if (!hasExtendedDevice) {
                                                String desc = getResources().getString(R.string.hr_periodic_desc)
                                                        + "\n("
                                                        + getResources().getString(R.string.hr_wear_note)
                                                        + ")";
                                                showInfoDialog(desc, R.string.hr_mode_periodic);
                                            }
                                        }
                                    }
                                }
                                dialogInterface.dismiss();
                            }
                        }
        ).show();
    }

    private void syncCheckStates() {
        // Requires the check-layout views; in the button layout these fields are null.
        checkedOption1.setChecked(optionStates[0]);
        checkedOption2.setChecked(optionStates[1]);
        checkedOption3.setChecked(optionStates[2]);
    }

    /**
     * On each touch-down, clears the pressed state of the other option views so that only the
     * touched one looks pressed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        public boolean onTouch(View touchedView, MotionEvent event) {
            int[] buttons = {
                    R.id.button1,
                    R.id.button2,
                    R.id.button3
            };
            if (!useButtonLayout) {
                buttons = new int[]{
                        R.id.frame1,
                        R.id.frame2,
                        R.id.frame3,
                        R.id.checkbox_text1,
                        R.id.checkbox_text2,
                        R.id.checkbox_text3
                };
            }

            // 0 is ACTION_DOWN; other actions change nothing.
            int action = (event.getAction() & MotionEvent.ACTION_MASK);
            if (action == 0) {
                for (int b : buttons) {
                    if (rootView.findViewById(b) != touchedView)
                        DisplayUtils.resetPressedState(rootView.findViewById(b));
                }
            }
            // Returning false lets the click listener still receive the tap.
            return false;
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public static void syncModeFromDevice(Context context) {
        // Stores a check-layout mode from the current watch status: 0 becomes 8, 1 becomes 1,
        // anything else becomes 6.
        int watchStatus = WatchSettings.getInstance(context).getWatchStatus();
        int mode;
        switch (watchStatus) {
            case 0: mode = 8; break;
            case 1: mode = 1; break;
            default: mode = 6; break;
        }
        WorkoutPreferences ws = WorkoutPreferences.load(context);
        ws.hrWatchStatus = mode;
        WorkoutPreferences.save(context, ws);
    }

    public static void cycleStoredMode(Context context) {
        // Converts stored check modes 0, 1 and 2 to 7, 6 and 8, as applyFallbackMode does; other
        // codes are left as they are, but the preferences are saved either way.
        WorkoutPreferences ws = WorkoutPreferences.load(context);
        switch (ws.hrWatchStatus) {
            case 0: ws.hrWatchStatus = 7; break;
            case 1: ws.hrWatchStatus = 6; break;
            case 2: ws.hrWatchStatus = 8; break;
            default: break;
        }
        WorkoutPreferences.save(context, ws);
    }
}
