/*
 * Shows the workout maximum heart rate and five heart-rate zone ranges, and lets the user change
 * the maximum through a dialog when the paired device supports it. The fragment binds to
 * SensorService while it lives. onConfirmed stores the new value in WatchSettings, pushes the
 * rebuilt device settings through the bound service, and restores the old maximum and auto-HR flag
 * if sending fails. Zone labels are redrawn from the threshold table after each confirmation, and
 * on first show default heart-rate alert limits are seeded in WorkoutPreferences.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.ActivityTracker;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MainActivity;

import java.util.UUID;

public class WorkoutMaxHRFragment extends Fragment implements StrideLengthDialogFragment.StrideLengthListener {

	public static final String TAG = WorkoutMaxHRFragment.class.getSimpleName();
	private View rootView;
	private TextView maxHrText;


	public WorkoutMaxHRFragment() {
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * When the base class supplies no animation but a resource id is given, the animation is
	 * loaded from that id; the attached listener has empty callbacks.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
		if (anim == null && nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			if (anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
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
		return anim;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);

		// set Layout
		rootView = inflater.inflate(R.layout.settings_max_hr, container, false);
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();

		// Settings
		WorkoutPreferences settings = WorkoutPreferences.load(getActivity());
		WatchSettings watchSettings = WatchSettings.getInstance(getActivity());

		Button button = (Button)rootView.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMaxHrDialog();
			}
		});

		ImageView iconMaxHr = (ImageView)rootView.findViewById(R.id.imageView1);
		// Unsupported devices hide the icon and button, which leaves the value read-only, and have
		// auto HR switched on.
		if (supportsMaxHr()) {
			iconMaxHr.setVisibility(View.VISIBLE);
			button.setVisibility(View.VISIBLE);
		} else {
			iconMaxHr.setVisibility(View.INVISIBLE);
			button.setVisibility(View.INVISIBLE);
			watchSettings.setWorkoutAutoHr(true);
		}

		// MaxHR
		maxHrText = (TextView) rootView.findViewById(R.id.maxHrTxt);
		maxHrText.setText(String.format("%d %s", watchSettings.getMaxHr(), getString(R.string.BPM)));

		// HR Zone labels
		updateHrZoneLabels();

		// HR Alerts
		if (settings.heartRateAlertMax == -1) {
			// A stored alert maximum of -1 marks the alert limits as unset, so they are seeded
			// once and saved. The maximum is the upper bound for index 5, and the minimum is the
			// lower bound for index 1 less a tenth of that maximum, rounded half up. For example,
			// bounds of 175 and 100 give 100 - 17.5 = 82.5, stored as 83.
			final int[] hrwBounds = DeviceUtils.getThresholdBounds(5, getActivity());
			final int[] cooldownBounds = DeviceUtils.getThresholdBounds(1, getActivity());
			final float hrrMin = cooldownBounds[0] - hrwBounds[1] * 0.1F;

			settings.heartRateAlertMax = hrwBounds[1];
			settings.heartRateAlertMin = (int)(hrrMin + 0.5F);

			WorkoutPreferences.save(this.getActivity(), settings);
		}
		// Labels the five zones with the zone-name string and the numbers 1 to 5.
		final int[] zoneLabelIds = {R.id.mhrz1Label, R.id.mhrz2Label, R.id.mhrz3Label, R.id.mhrz4Label, R.id.mhrz5Label};
		for (int i = 0; i < 5; ++i) {
			TextView alert = (TextView)rootView.findViewById(zoneLabelIds[i]);
			alert.setText(String.format("%s %d", getString(R.string.MAHeaderHRWorkoutZoneName), i + 1));
		}

		bindSensorService();
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		MenuItem itemShare = menu.findItem(R.id.menu_workout_share);
		if (itemShare != null)
			itemShare.setVisible(false);
	}

	@Override
	public void onDestroy() {
		// Unbinds before the base teardown, pairing with the bind made in onCreateView.
		this.unbindSensorService();
		super.onDestroy();
	}


	@Override
    public void onResume() {
		String title = getActivity().getResources().getString(R.string.settings);
		((MainActivity) getActivity()).updateActionBar(true, title);

		super.onResume();
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	

	public static WorkoutMaxHRFragment newInstance() {
		WorkoutMaxHRFragment fragment = new WorkoutMaxHRFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}


	/**
	 * Returns true only when the bound service accepts the settings; with no service the value is
	 * still written to WatchSettings and false is returned, leaving the caller to restore it.
	 */
	private boolean saveMaxHrToDevice(int maxHr) {
		// send to band
		WatchSettings ws = ((iLifeApp) getActivity().getApplicationContext()).getWatchSettings();
		ws.setWorkoutMaxHr(maxHr);

		// The settings are built after setWorkoutMaxHr, so they carry the new maximum.
		final DeviceSettings settings = ((iLifeApp) getActivity().getApplication()).getWatchSettings().buildWatchInfo();
		boolean smsSent = false;
		if (null != sensorService) {
			smsSent = sensorService.updateDeviceSettings(settings);
			if (smsSent) {
				String toastTitle, toastText;
				// Debug mode changes only the toast title, to the class and method name.
				if (ActivityTracker.debugMode) {
					toastTitle = "WorkoutMaxHRFragment-saveMaxHRToDevice";
					toastText = getString(R.string.ble_operation_complete);
					ActivityTracker.showToast(getActivity().getApplicationContext(), toastTitle, toastText, true);
				} else {
					toastTitle = getString(R.string.watch_settings_title);
					toastText = getString(R.string.ble_operation_complete);
					ActivityTracker.showToast(getActivity().getApplicationContext(), toastTitle, toastText, true);
				}

				// the new settings were sent, so no sync is pending
                final FragmentActivity fa = getActivity();
                // A successful send clears the pending-sync flag when the host is MainActivity.
                if (null != fa && fa instanceof MainActivity) {
                    ((MainActivity) fa).setSyncPending(false);
                }
			}
		}
		return smsSent;

	}


	/**
	 * Sets and clears the service field as the binding connects and drops; saveMaxHrToDevice and
	 * onConfirmed read it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			sensorService = ((SensorService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			sensorService = null;
		}
	};
	private SensorService sensorService;
	
	private void bindSensorService() {
		Intent intent = new Intent(getActivity(), SensorService.class);
		// Flag 0 binds without auto-creating the service, so sensorService stays null unless
		// SensorService is already running.
		getActivity().bindService(intent, serviceConnection, 0);
	}

	private void unbindSensorService() {
		getActivity().unbindService(serviceConnection);
	}

	/**
	 * True only when version info exists and its firmware version compares strictly greater than
	 * the fixed version string.
	 */
	public static boolean isFirmwareNewerThanMaxHrLimit(Context context) {
        WatchSettings.DeviceVersionInfo vi = WatchSettings.getInstance(context).getVersionInfo();
		return ( null != vi && JPodProfile.compareVersions(vi.fwVersion, "2.0.1707.06P") > 0 );
	}

	private boolean supportsMaxHr() {
		WatchSettings ws = ((iLifeApp) getActivity().getApplicationContext()).getWatchSettings();
		WatchSettings.SavedDevice devInfo = ws.getDeviceInfo();
		if (null != devInfo) {
			final UUID uTarget = devInfo.uuid;
			// && binds tighter than ||, so the firmware check applies only to the JPod UUID, and
			// the six other UUIDs qualify on any firmware.
			return BleUuids.JPOD_DEVICE_UUID.equals(uTarget) && isFirmwareNewerThanMaxHrLimit(getActivity())
					|| BleUuids.MAX_HR_DEVICE_UUID_1.equals(uTarget)
					|| BleUuids.MAX_HR_DEVICE_UUID_2.equals(uTarget)
					|| BleUuids.MAX_HR_DEVICE_UUID_3.equals(uTarget)
					|| BleUuids.MAX_HR_DEVICE_UUID_4.equals(uTarget)
					|| BleUuids.MAX_HR_DEVICE_UUID_5.equals(uTarget)
					|| BleUuids.MAX_HR_DEVICE_UUID_6.equals(uTarget);
		}
		return false;
	}

	private void showMaxHrDialog() {
		final FragmentManager fm = getChildFragmentManager();
		// The tag guard prevents stacking a second dialog on repeated clicks.
		if (fm.findFragmentByTag("DIALOG_MAX_HR") == null) {
			DialogFragment dlg = StrideLengthDialogFragment.newInstance();
			dlg.show(fm, "DIALOG_MAX_HR");
		}
	}

	private void updateHrZoneLabels() {
		// Zone i spans thresholds i to i+1, with 1 added to the lower end except for the first
		// zone so adjacent ranges do not overlap; the table needs at least six entries. For
		// thresholds 95, 114, 133, 152, 171 and 190, the labels read 95-114, 115-133 and so on.
		DeviceUtils.ThresholdTable thrTable = DeviceUtils.createThresholdTable(this.getActivity());
		final int[] alertTextIds = {R.id.mhrzValue1, R.id.mhrzValue2, R.id.mhrzValue3, R.id.mhrzValue4, R.id.mhrzValue5};
		for (int i = 0; i < 5; ++i) {
			Integer min = thrTable.thresholds.get(i) + (i == 0 ? 0 : 1);
			Integer max = thrTable.thresholds.get(i + 1);
			TextView alert = (TextView) rootView.findViewById(alertTextIds[i]);
			alert.setText(String.format("%d-%d %s", min.intValue(), max.intValue(), getString(R.string.BPM)));
		}
	}

	@Override
	public void onCancelled() {
	}

	/**
	 * arg is the new maximum and async the auto-HR choice; auto HR is set before sending so the
	 * rebuilt device settings include it.
	 */
	@Override
	public void onConfirmed(int arg, boolean async) {
		// attributes
		final Context appContext = getActivity().getApplicationContext();
		final WatchSettings ws = ((iLifeApp) appContext).getWatchSettings();
		// The old values are kept so a failed send can be rolled back.
		int oldValue = ws.getMaxHr();
		final boolean oldAutoHrEnabled = ws.isAutoHr();
		ws.setWorkoutAutoHr(async);

		// update state
		if (oldValue != arg) {
			// Only a changed maximum is sent, and the displayed value updates only on success.
			if (saveMaxHrToDevice(arg)) {
				maxHrText.setText(String.format("%d %s", arg, getString(R.string.BPM)));
			} else {
				 // failure
				int snrState = null != sensorService ? sensorService.getSnrState() : -1;
				String errText = getString(R.string.ble_service_busy);
				// Service states 3, 4 and 5 choose the write-failed text; any other state,
				// including -1 for no service, shows the busy text.
				if (3 == snrState || 4 == snrState || 5 == snrState) {
					errText = getString(R.string.ble_write_failed);
				}
				Toast.makeText(getActivity(), errText, Toast.LENGTH_LONG).show();

				// will need to revert data
				ws.setWorkoutMaxHr(oldValue);
				ws.setWorkoutAutoHr(oldAutoHrEnabled);
			}
		} else {
			// With an unchanged maximum nothing is sent, and the value is rewritten only when auto
			// HR is off.
			if (!async) {
				ws.setWorkoutMaxHr(arg);
			}
		}
		
		// Runs on every outcome, including a failed send.
		updateHrZoneLabels();
	}
}
