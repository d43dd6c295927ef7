/*
 * Runs the sensor setup wizard. On a fresh start it remembers the stored sensor device and its
 * version info, backs them up, and binds SensorService. The wizard steps reach this activity
 * through package-level fields and helpers: selectDevice stores a new choice and restarts
 * scanning, setProfileCallback lets the current step receive the Q60 events that profileListener
 * filters out of the service, and loadAnimation, getDrawable and getFilteredString load
 * device-specific resources and text. Both cancelWizard and onDestroy end in finishWizard, which
 * either keeps the new device or restores the old one. Saved instance state carries the previous
 * device across recreation.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.callback.BleEventListener;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.sensor.Q60DeviceProfile;
import com.pelvador.bluetooth.le.profile.sensor.Q60Measure;
import com.pelvador.ilib.DeviceCatalog;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.DeviceTouchStepActivity;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.settings.SettingDatePickerFragment;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardActivity;
import com.pelvador.ilife.util.DisplayUtils;

import java.util.ArrayList;
import java.util.UUID;

public class SetupWizardActivity extends WizardActivity implements
		SettingDatePickerFragment.ResultListener {

	private static final String tag = SetupWizardActivity.class.getSimpleName();

	/**
	 * onDestroy removes every pending callback and message on this handler, so none of them runs
	 * after the activity is gone.
	 */
	Handler handler = new Handler();

	// sensor
	WatchSettings deviceController;
	private boolean serviceBound;
	/**
	 * Binding completes asynchronously, so sensorService stays null until onServiceConnected runs.
	 * Until then, selectDevice does nothing and stopScan skips the service.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			sensorService = ((SensorService.LocalBinder) service).getService();
			sensorService.addBleListener(profileListener);
			sensorService.setUiConfigMode(true);
			sensorService.updatePpgAsker(true, "SetupWizard");

			// The flag is set only after the listener, UI config mode and PPG registration are all
			// in place. onDestroy undoes those three steps only while the flag is true.
			serviceBound = true;
		}

		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes selectDevice and stopScan skip the service, and
			// finishWizard skips it too because serviceBound is also false.
			sensorService = null;
			serviceBound = false;
		}
	};

	// result of activity
	private boolean cancelled;
	/**
	 * Set once finishWizard has called setResult and finish. A later onDestroy then does not run
	 * finishWizard a second time.
	 */
	private boolean resultSent;
	// set when the touch step activity is started, keeps the UI config mode on
	private boolean launchingTouchStep;

	// initial values of sensor service
	WatchSettings.SavedDevice target;
	/**
	 * Version info of the previous device. It is written back by a cancelled finish and kept in
	 * saved state across recreation.
	 */
	private WatchSettings.DeviceVersionInfo versionInfo;
	DeviceCatalog.DeviceModel initialDeviceType;
	// values set up during execution of the wizard
	SensorService sensorService;
	BleDevice device;
	/**
	 * The catalog model used for device resources and for the device name in texts. It starts as
	 * the UUID_P model and selectDevice replaces it only when the catalog recognises the chosen
	 * uuid.
	 */
	DeviceCatalog.DeviceModel deviceType;
	// the matcher the scan step uses, and one it takes over when it is next left
	DeviceCatalog.DeviceMatcher deviceMatcher = DeviceCatalog.DEVICE_MATCHER;
	DeviceCatalog.DeviceMatcher pendingMatcher;
	/**
	 * Read by WizardStep_CheckPower to pick its animation and its next step.
	 */
	boolean deviceReady;

	// finish the wizard; a cancelled wizard restores the previous device
	private void finishWizard(int resultStatus, boolean isDestroyed) {
		cancelled = resultStatus == RESULT_CANCELED;

		// Cleared first, so the current step stops receiving Q60 events while the wizard winds
		// down.
		setProfileCallback(null);
		if (cancelled) {
			if (target != null) {
				// restore the previous device
				deviceController.saveDevice(target);
				if (versionInfo != null) {
					deviceController.saveVersionInfo(versionInfo);
				}
				if (serviceBound && sensorService != null) {
					sensorService.stopAllScans();
					// The previous device has already been saved back, so scanning is restarted
					// with startScan(1500) after all other scans are stopped.
					sensorService.startScan(1500);
				}
			} else {
				// no previous device
				deviceController.resetSensorDevice();
				if (serviceBound && sensorService != null) {
					sensorService.stopAllScans();
				}
			}
		} else {
			if (device != null) {
				deviceController.removeDfuIncomplete(device.getAddress());
				// Example: a new device with an unlisted uuid opens DeviceTouchStepActivity,
				// unless that uuid equals the previous target's uuid.
				if (isUnsupportedUuid(
						device.uuid,
						target != null ? target.uuid : null)) {
					// Tells onDestroy to leave the service's UI config mode on for the activity
					// being started.
					launchingTouchStep = true;
					startActivity(new Intent(this, DeviceTouchStepActivity.class));
				}
			}
		}
		// The backup made in onCreate is cleared on every path, whether the device was kept or
		// restored.
		deviceController.clearSensorDeviceBackup();
		// When called from onDestroy, the activity is already ending, so no result is set and no
		// done broadcast is sent.
		if (!isDestroyed) {
			resultSent = true;
			setResult(resultStatus);
			finish();

			// Sent after finish, with the result status in the RESULT extra.
			Intent localIntent = new Intent("com.pelvador.ilife.ACTION_SETUPWIZARD_DONE");
			localIntent.putExtra("RESULT", resultStatus);
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		}
	}

	// true when the device uuid is neither the previous target's uuid nor one of the listed uuids
	private static boolean isUnsupportedUuid(UUID phyUuid, UUID logicUuid) {
		// Either may be null: logicUuid then simply does not match, and a device without a uuid
		// matches neither the previous target nor a listed uuid.
		if (phyUuid != null && phyUuid.equals(logicUuid)) {
			return false;
		}
		// A device with any of these ten uuids counts as supported even when there is no previous
		// target.
		if (BleUuids.UUID_P.equals(phyUuid) || BleUuids.UUID_Q.equals(phyUuid) || BleUuids.UUID_R.equals(phyUuid)
		|| BleUuids.UUID_X.equals(phyUuid) || BleUuids.UUID_Y.equals(phyUuid) || BleUuids.UUID_Z.equals(phyUuid)
				|| BleUuids.UUID_A.equals(phyUuid)
				|| BleUuids.UUID_B.equals(phyUuid) || BleUuids.UUID_C.equals(phyUuid) || BleUuids.UUID_D.equals(phyUuid)) {
			return false;
		}
		return true;
	}

	// whether a setup wizard is currently running
	public static boolean isActive() {
		return SetupWizardActivity.active;
	}
	/**
	 * Set true in onCreate and false in onDestroy, and shared by every instance of the activity.
	 */
	private static boolean active = false;

	/**
	 * Replaces the action bar with a custom view holding one cancel button. Pressing the button
	 * finishes the wizard as cancelled.
	 */
	private void setupActionBar() {
		View customTitleView = getLayoutInflater().inflate(R.layout.wizard_custom_actionbar, null);
		Button cancel_button = (Button) customTitleView.findViewById(R.id.button_cancel);
		cancel_button.setText(android.R.string.cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelWizard(RESULT_CANCELED);
			}
		});

		ActionBar actionBar = getActionBar();

		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// Only the horizontal gravity bits are cleared and replaced with centring, so any vertical
		// gravity is kept.
		layoutParams.gravity &= ~Gravity.HORIZONTAL_GRAVITY_MASK;
		layoutParams.gravity |= Gravity.CENTER_HORIZONTAL;
		layoutParams.leftMargin = (int) DisplayUtils.dpToPixels(4.0f, this);

		actionBar.setCustomView(customTitleView, layoutParams);
		actionBar.setDisplayShowCustomEnabled(true);
		// With the title and home hidden, only the custom view is shown until setCancelEnabled
		// changes the home setting.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		FragmentManager fm = getFragmentManager();
		if (requestCode == SettingDatePickerFragment.REQUEST_CODE){
			// The user-info preferences are a child of the current step (WizardStep_UserInfo).
			Fragment step = ((SetupWizardFragment) fm.findFragmentById(R.id.wizard_fragment)).getCurrentStep();
			Fragment frag = step != null ? step.getChildFragmentManager().findFragmentByTag("UserSettings") : null;
			// A missing step or fragment leaves frag null; instanceof is then false and the result
			// is dropped.
			if (frag instanceof SettingDatePickerFragment.ResultListener){
				((SettingDatePickerFragment.ResultListener) frag).onResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Passes the status straight to finishWizard. RESULT_OK takes the keep-device path, and any
	 * other status is handled like RESULT_CANCELED.
	 */
	void cancelWizard(int resultStatus) {
		finishWizard(resultStatus, false);
	}

	/**
	 * Builds a looping animation from one group of frames in a typed array. Item 0 is a
	 * comma-separated list of frame counts per group, and the frames follow from item 1 on.
	 * Example: with "3,4" and group 1, startIndex is 1+3=4 and endIndex is 4+4=8, so items 4 to 7
	 * become frames. The method returns null when the device has no such resource or item 0 is
	 * missing.
	 */
	AnimationDrawable loadAnimation(int restype, UUID deviceUuid, int group, int drawableSize) {
		int rid = getResourceId(restype, deviceUuid);
		if (rid == -1) {
			return null;
		}
		TypedArray res = getResources().obtainTypedArray(rid);

		AnimationDrawable result = null;
		String grouping = res.getString(0);
		int[] slot = null;
		if (grouping != null) {
			String[] groupList = grouping.split(",");
			slot = new int[groupList.length];
			for (int i = 0; i < slot.length; i++) {
				slot[i] = Integer.valueOf(groupList[i]);
			}
		}
		
		if (slot != null) {
			int endIndex = slot[group];
			int startIndex = 1;
			for (int i = 0; i < group; i++) {
				startIndex += slot[i];
			}
			endIndex += startIndex;

			result = new AnimationDrawable();

			result.setOneShot(false);
			Drawable drawable;
			int resid;
			for (int i = startIndex; i < endIndex; i++) {
				resid = res.getResourceId(i, -1);
				// Items that are not resources, or that fail to load, are skipped instead of
				// adding an empty frame.
				drawable = resid != -1 ? DeviceUtils.loadScaledDrawable(this, resid, drawableSize) : null;
				if (drawable != null) {
					// Each frame is shown for 2000 before the next one.
					result.addFrame(drawable, 2000);
				}
			}
		}
		// The typed array is recycled on both paths, including when no grouping string was found.
		res.recycle();
		return result;
	}

	Drawable getStepDrawable(UUID deviceUuid) {
		return getDrawable(R.drawable.off_step, deviceUuid, 1);
	}

	/**
	 * The same lookup as loadAnimation. It returns null when the device model has no resource of
	 * this type.
	 */
	Drawable getDrawable(int restype, UUID deviceUuid, int drawableSize) {
		int rid = getResourceId(restype, deviceUuid);
		return rid != -1 ? DeviceUtils.loadScaledDrawable(this, rid, drawableSize) : null;
	}

	String getFilteredString(int resid) {
		return replaceDeviceName(getString(resid));
	}

	/**
	 * Texts name the UUID_P device by default. For another model, each occurrence of that name is
	 * replaced by the current model's name; null and empty messages come back unchanged.
	 */
	String replaceDeviceName(String message) {
		if (message != null && message.length() != 0
				&& !BleUuids.UUID_P.equals(deviceType.profileUuid)) {
			message = message.replace(DeviceUtils.getStringForUuid(this,
					BleUuids.UUID_P), DeviceUtils.getStringForUuid(this,
					deviceType.profileUuid));
		}
		return message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_activity);

		setupActionBar();

		// The keyboard neither resizes nor pans the wizard layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		// get device controller protocol using application
		deviceController = ((iLifeApp) getApplication()).getDeviceManager();

		resultSent = false;
		active = true;

		// Both start as the UUID_P model. initialDeviceType keeps this model, while deviceType may
		// change in selectDevice.
		this.deviceType = this.initialDeviceType = DeviceCatalog.DEVICE_MATCHER.findMatch(BleUuids.UUID_P, null, null, null);

		// After recreation the previous target's uuid, address, name and version info come back.
		// The temporary sensor copy is not saved again.
		if (savedInstanceState != null) {
			versionInfo = (WatchSettings.DeviceVersionInfo) savedInstanceState.getSerializable("old-version-info");
			String uuid = savedInstanceState.getString("old-target-uuid");
			String address = savedInstanceState.getString("old-target-addr");
			String name = savedInstanceState.getString("old-target-name");
			if (address != null) {
				target = new WatchSettings.SavedDevice(uuid, address, name);
			}
		} else {
			// A fresh start snapshots the current device and backs up the sensor. finishWizard
			// later restores or clears this backup.
			target = deviceController.getDeviceInfo();
			versionInfo = deviceController.getVersionInfo();
			deviceController.backupSensorDevice();
		}

		Intent i = new Intent(this, SensorService.class);
		bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// An activity destroyed without a result counts as cancelled, and the previous device is
		// restored; one destroyed to be recreated for a configuration change goes on.
		if (!resultSent && !isChangingConfigurations()) {
			finishWizard(RESULT_CANCELED, true);
		}
		if (serviceBound) {
			// When the touch step activity was started, UI config mode stays on for it.
			if (!launchingTouchStep) {
				sensorService.setUiConfigMode(false);
			}
			sensorService.updatePpgAsker(false, "SetupWizard");
			sensorService.removeBleListener(profileListener);
			unbindService(serviceConnection);
			serviceBound = false;
		}
		handler.removeCallbacksAndMessages(null);

		active = false;

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		ArrayList<String> grantedPermissions = new ArrayList<>();
		// permissions and grantResults are parallel arrays; only the granted entries are
		// collected.
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				grantedPermissions.add(permissions[i]);
			}
		}

		// Nothing is broadcast when every permission was denied or the request was interrupted
		// with empty arrays.
		if (grantedPermissions.size() != 0) {
			Intent localIntent = new Intent("ACTION_GRANTED_PERMISSIONS");
			localIntent.putStringArrayListExtra("EXTRA_PERMISSIONS", grantedPermissions);
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("old-version-info", versionInfo);
		// Without a target no keys are written, so onCreate after recreation leaves target null.
		if (target != null) {
			outState.putString("old-target-uuid", target.uuid.toString());
			outState.putString("old-target-addr", target.address);
			outState.putString("old-target-name", target.name);
		}
	}

	/**
	 * A null uuid falls back to the current device model. Callers treat -1 as "no resource".
	 */
	int getResourceId(int resType, UUID uuid) {
		if (uuid == null) {
			uuid = deviceType.profileUuid;
		}
		return DeviceUtils.getDeviceResourceId(this, resType, uuid);
	}

	/**
	 * Returns true only when a device is selected and the controller has a DFU-incomplete entry
	 * for its address.
	 */
	boolean isDeviceConnected() {
		return device != null ? deviceController.hasDfuIncomplete(device
				.getAddress()) : false;
	}

	/**
	 * Hiding the cancel button uses INVISIBLE, so the action bar layout keeps its space. The home
	 * display is turned on whenever cancel is off.
	 */
	void setCancelEnabled(boolean enabled) {
		ActionBar actionBar = getActionBar();
		Button cancel_button = (Button) actionBar.getCustomView().findViewById(R.id.button_cancel);
		cancel_button.setEnabled(enabled);
		cancel_button.setVisibility(
				enabled ? View.VISIBLE : View.INVISIBLE
		);

		actionBar.setDisplayShowHomeEnabled(!enabled);
	}

	/**
	 * Sets the one listener that profileListener forwards events to. Null stops forwarding.
	 */
	void setProfileCallback(BleEventListener callback) {
		profileCallback = callback;
	}

	// remember the chosen device and store it as the sensor target
	void selectDevice(BleDevice bd, int delay) {
		// Nothing is stored before the service is bound.
		if (sensorService == null) {
			return;
		}
		UUID uuid = bd.uuid;
		if (uuid != null) {
			DeviceCatalog.DeviceModel model = DeviceCatalog.DEVICE_MATCHER.findMatch(uuid, null, null, null);
			if (model != null) {
				deviceType = model;
			}
		}
		this.device = bd;
		// The chosen device becomes the stored sensor target at once. A cancelled finish later
		// overwrites or resets it.
		this.deviceController.saveDevice(new WatchSettings.SavedDevice(bd.uuid, bd.getAddress(), bd.getDisplayName()));
		sensorService.startScan(delay);
	}

	/**
	 * The stored sensor is reset only when resetDevice is true; scans stop whenever the service is
	 * present.
	 */
	void stopScan(boolean resetDevice) {
		if (sensorService != null) {
			sensorService.stopAllScans();
		}
		if (resetDevice) {
			deviceController.resetSensorDevice();
		}
	}

	/**
	 * Registered with the service in onServiceConnected and removed in onDestroy. It forwards only
	 * events from Q60DeviceProfile connections, and only while a profile callback is set.
	 */
	private final BleEventAdapter profileListener = new BleEventAdapter() {
		@Override
		public void onConnectionStateChanged(BleGattConnection connection, BleDevice bd, int state, int status) {
			if (connection instanceof Q60DeviceProfile && profileCallback != null
					&& bd != null) {
				profileCallback.onConnectionStateChanged(connection, bd, state, status);
			}
		}

		@Override
		public void onCharacteristicValue(BleGattConnection gatt, UUID charUuid, Object value) {
			if (gatt instanceof Q60DeviceProfile) {
				// Characteristic values are forwarded only when they are Q60Measure objects.
				if (value instanceof Q60Measure && profileCallback != null) {
					profileCallback.onCharacteristicValue(gatt, charUuid, value);
				}
			}
		}

		@Override
		public void onDeviceInfo(BleGattConnection gatt, BleDeviceInfo info) {
			if (gatt instanceof Q60DeviceProfile && profileCallback != null) {
				profileCallback.onDeviceInfo(gatt, info);
			}
		}
	};
	private BleEventListener profileCallback;
}
