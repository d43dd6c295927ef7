/*
 * Runs the firmware upgrade as a state machine driven by callbacks. beginUpdate either reuses an
 * unpacked package or downloads one; then prepareFirmwareImage unzips and loads it,
 * waitForBluetooth polls the sensor service until it is ready, and startTransfer hands the image
 * over. Each stage reports through handleResult, which reads the current mDfuState and subState to
 * choose the next call, or stores any non-zero code and moves to the failure step. setStep changes
 * state and sub-state, updates the texts and re-arms the single timeoutTask, which reports 203
 * when it fires. The three listeners are registered in onStepEnter and removed in onStepLeave and
 * onDestroyView.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.bluetooth.BluetoothAdapter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.util.CommonUtils;
import app.util.ProgressTracker;

import com.pelvador.bluetooth.le.callback.CharacteristicAdapter;
import com.pelvador.bluetooth.le.callback.ServiceEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage;
import com.pelvador.ilib.download.NetService;
import com.pelvador.ilib.service.AbstractServiceListener;
import com.pelvador.ilib.service.ActivityTracker;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.setupwizard.wizardcore.PersistProperty;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.CircleProgressDrawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Wizard step to handle the firmware upgrade.
 */
public class WizardStep_Dfu extends WizardStep {

	////////////////////////////////////////////////////////////////////////////
	private static final String PACKED_FW_NAME = "fw.zip";

	/**
	 * Values of mDfuState. handleResult switches on them to pick the next stage, and setStep on
	 * them to pick the title and timeout.
	 */
	private static final int STATE_START = 0;
	private static final int STATE_SEARCH_DEVICE = 1;
	private static final int STATE_DOWNLOAD_FW = 2;
	private static final int STATE_PREPARE = 3;
	private static final int STATE_WAIT_BLUETOOTH = 4;
	private static final int STATE_TRANSFER_FW = 5;
	private static final int STATE_SET_NOTIFICATION = 6;

	////////////////////////////////////////////////////////////////////////////
	private static final int WAIT_TIMEOUT = 10000;
	/**
	 * Delays in milliseconds. TASK_TIMEOUT (2 minutes) covers searching, downloading, waiting for
	 * Bluetooth and transferring, WAIT_TIMEOUT (10 s) covers unpacking, REBOOT_TIMEOUT (30 s)
	 * covers a device restart, and RESTART_DELAY (4 s) is the pause before leaving after success.
	 */
	private static final int TASK_TIMEOUT = 120000;
	private static final int REBOOT_TIMEOUT = 30000;
	private static final int RESTART_DELAY = 4000;

	private static final String logTag = WizardStep_Dfu.class.getSimpleName();

	////////////////////////////////////////////////////////////////////////////
	// Persistent properties
	////////////////////////////////////////////////////////////////////////////

	/** DFU State machine */
	@PersistProperty private int mDfuState;

	/** DFU State machine - Sub state */
	private int subState;


	/** DFU upgrade type */
	@PersistProperty private int mDfuUpgradeType;

	/** Whether a new firmware is available */
	@PersistProperty private boolean mHasNewFirmware;

	/** Firmware version */
	@PersistProperty private String mNewFirmwareVer;

	/** Previous firmware version */
	@PersistProperty private String mOldFirmwareVer;

	/** Firmware URL */
	@PersistProperty private String mNewFirmwareUrl;

	/** The checksum of the firmware */
	@PersistProperty private byte[] mNewFirmwareChecksum;

	/** Firmware size */
	@PersistProperty private int mNewFirmwareSize;

	/** Force upgrade or not */
	@PersistProperty private boolean mIsForceUpdate;

	/** Whether the firmware package is already downloaded and unpacked */
	@PersistProperty private boolean mDfuFwPackageDownloaded;

	/** Whether backup is needed */
	@PersistProperty private boolean mDfuBackupNeeded;

	/** Fail counts of DFU */
	@PersistProperty private int mDfuFailCount;

	/** DFU result status */
	@PersistProperty private int mDfuResultStatus;

	////////////////////////////////////////////////////////////////////////////
	// UI components
	////////////////////////////////////////////////////////////////////////////
	private TextView statusTitleView;
	private TextView statusDetailView;
	private TextView percentText;
	private ImageView iconView;
	private CircleProgressDrawable progressDrawable;

	// Other data
	private File firmwareFile;
	private FirmwareImage firmwareImage;
	/**
	 * Last event id seen by dfuListener.onResult. onStepEnter sets it to -1 so that the first
	 * event always resets the progress bar.
	 */
	private int lastReportedValue;
	private long startTime;
	/**
	 * Status code shared by the listeners. One callback stores it, and a later one reads it to
	 * decide between success and failure.
	 */
	private int deviceStatus;
	private NetService downloadTask;
	private SensorService sensorService;

	////////////////////////////////////////////////////////////////////////////
	// Event Handlers
	////////////////////////////////////////////////////////////////////////////
	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			// A stage did not finish before its timeout. This is reported as failure code 203,
			// which ends the upgrade.
			handleResult(203);
		}
	};

	// Listener for the Download task
	private final NetService.Listener downloadListener = new NetService.Listener() {

		@Override
		public void onSent(final URI uri, final String uploadPath, final int result) {
		}

		@Override
		public void onStageUpdate(URI uri, int method, ProgressTracker progress, int result) {
			int resultCode;
			// A zero result whose method is not 3 is an in-between stage and only moves the bar. A
			// zero result with method 3 completes the download. Any non-zero result fails with
			// 503.
			if (result == 0) {
				if (method != 3){
					updateProgress(progress);
					return;
				}
				resultCode = 0;
			} else {
				resultCode = 503;
			}
			handleResult(resultCode);
		}
	};

	// BLE Event Listener
	private final ServiceEventAdapter bleConnectionListener = new ServiceEventAdapter() {
		@Override
		public void onRssiRead(BleGattConnection conn, int state) {
			// Only states 4 and 5 are handled; both keep the search state but change the detail
			// text (sub-state 1 or 5).
			switch (state) {
				case 4:
					setStep(STATE_SEARCH_DEVICE, 1, false);
					break;

				case 5:
					setStep(STATE_SEARCH_DEVICE, 5, false);
					break;
			}
		}
	};

	// Listener for DFU service events
	private final AbstractServiceListener dfuListener = new AbstractServiceListener() {

		// Set when the device reports a zero status in onRemoteRssiRead. While it is set, each
		// progress event in the search state pushes the reboot timeout out again.
		boolean restartPending = false;

		@Override
		public void onCharacteristicChanged(BleGattConnection conn, Object result, int value) {
			deviceStatus = value;
		}

		@Override
		public void onRemoteRssiRead(BleGattConnection conn, int event, int value) {
			setStep(STATE_SEARCH_DEVICE, 1, false);

			// The value indicates the error code
			deviceStatus = value;

			// Zero starts waiting for the device to come back, allowing REBOOT_TIMEOUT. Any other
			// value ends the upgrade with code 504, with the device's own value kept only in
			// deviceStatus.
			if (value == 0) {
				restartPending = true;
				CommonUtils.postRunnable(getHandler(), timeoutTask, REBOOT_TIMEOUT, true);
			} else {
				restartPending = false;
				value = 504;
				handleResult(value);
			}
		}

		@Override
		public void onCharacteristicWrite(BleGattConnection conn, int value) {
			// The write ends the restart wait. A non-zero status stored earlier by another
			// callback turns into failure 504; otherwise only the timeout is cancelled, and the
			// outcome comes from a later event.
			restartPending = false;

			// Check the result
			if (deviceStatus != 0) {
				value = 504;
				deviceStatus = value;
				handleResult(value);
			} else {
				// Don't handle the result here. Wait for event
				getHandler().removeCallbacks(timeoutTask);
			}
		}

		@Override
		public void onResult(int event, ProgressTracker progress) {
			// Progress events during a device restart keep re-arming the reboot timeout, so the
			// timeout only fires if the device goes quiet.
			if (mDfuState == STATE_SEARCH_DEVICE && restartPending) {
				CommonUtils.postRunnable(getHandler(), timeoutTask, REBOOT_TIMEOUT, true);
			}
			// A change of event id starts a new phase, so the bar drops to 0% before the new
			// progress is drawn.
			if (lastReportedValue != event) {
				lastReportedValue = event;
				// New event, reset the progress
				updateProgress(null);
			}
			updateProgress(progress);
		}

		@Override
		public void onDataReceived(int event, Object value) {
			ActivityTracker.Event event_data;
			event_data = (ActivityTracker.Event) value;
			event_data.getTime2();

			// Clear the error flag
			deviceStatus = 0;

			// Reports success with the current state. In STATE_SEARCH_DEVICE, sub-states 3 or 4
			// lead to connectDevice and any other sub-state starts the download.
			mDfuBackupNeeded = false;
			handleResult(deviceStatus);
		}
	};

	// Listener for DFU transfer events
	private final CharacteristicAdapter dfuStatusListener = new CharacteristicAdapter() {

		@Override
		public void onDescriptorWrite(BleGattConnection conn, int event, int value) {
			// Only a zero value with event 4 changes the display. The value is stored whether or
			// not it is zero, for onServicesDiscovered to read.
			if (value == 0) {
				if (event == 5) {
					// Nothing to do
				} else if (event == 4) {
					setStep(STATE_TRANSFER_FW, 14, false);
				}
			}

			// Set the status code
			deviceStatus = value;
		}

		@Override
		public void onDeviceState(BleGattConnection conn, int value) {
			// Stops the timeout before reporting. A non-zero value fails at once; a zero value
			// waits for onServicesDiscovered.
			getHandler().removeCallbacks(timeoutTask);

			setStep(STATE_TRANSFER_FW, 11, false);
			// Set the status code
			deviceStatus = value;
			if (value != 0) {
				handleResult(value);
			}
		}

		@Override
		public void onServicesDiscovered(BleGattConnection conn) {
			// Transfer finished
			if (deviceStatus == 0) {
				// The force flag makes sure the timeout is cancelled even if the state was already
				// STATE_SET_NOTIFICATION. handleResult then schedules the move to the next step.
				setStep(STATE_SET_NOTIFICATION, 0, true);
				SystemClock.elapsedRealtime();
			}

			// Report the status code
			handleResult(deviceStatus);
		}

		@Override
		public void onResult(int event, ProgressTracker progress) {
			dfuListener.onResult(event, progress);
		}
	};

	/**
	 * Wait until the sensor is ready, then go on with the given state.
	 */
	private void waitForBluetooth(final int nextState) {
		// Sub-state 4 is shown when the sensor state is 0, and 3 otherwise. Entering
		// STATE_WAIT_BLUETOOTH arms the 2-minute timeout, which bounds the polling below.
		int state = sensorService.getSnrState();
		setStep(STATE_WAIT_BLUETOOTH, state == 0 ? 4 : 3, false);

		// Sensor states 1 and 2 count as ready. For example, with nextState STATE_TRANSFER_FW and
		// sub-state 3, handleResult(0) calls startTransfer.
		if (state == 2 || state == 1) {
			// The sensor is ready
			setStep(nextState, 3, false);
			handleResult(0);
			return;
		}

		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth on, the check repeats every 2 s until the sensor is ready or timeoutTask
		// fires. With Bluetooth off, the upgrade fails at once with 308.
		if (bluetooth.isEnabled()) {
			// Check again after some while
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					waitForBluetooth(nextState);
				}
			}, 2000L);
		} else {
			// Bluetooth is disabled, fail
			int errorCode = 308;
			handleResult(errorCode);
		}
	}

	private void startFirmwareDownload() {
		// Any exception from preparing, building the path or starting the request becomes failure
		// 500; network failures after the start arrive later as 503.
		try {
			// Prepare the application for the upgrade
			iLifeApp app = (iLifeApp) getActivity().getApplication();
			app.prepareForUpgrade();

			// Reset the progress
			setStep(STATE_DOWNLOAD_FW, 2, false);
			// Clears the bar so that the download progress starts from 0%.
			updateProgress(null);

			// Download the firmware package
			firmwareFile = getFirmwareZip(mNewFirmwareVer);
			downloadTask = new NetService(getActivity(), downloadListener);
			downloadTask.uploadFile(mNewFirmwareUrl, firmwareFile, mNewFirmwareChecksum);
		} catch (Exception e) {
			// The download could not be started
			handleResult(500);
		}
	}

	private void beginUpdate() {
		if (!mDfuFwPackageDownloaded) {
			// Prepare the application for the upgrade
			iLifeApp app = (iLifeApp) getActivity().getApplication();
			app.prepareForUpgrade();
		}

		// Set the result status to default OK (Reset to zero for simplicity)
		mDfuResultStatus = 0;

		// Update the progress
		setStep(STATE_START, 0, true);
		updateProgress(null);

		// Update temporary variables
		mDfuBackupNeeded = false;
		// The image field is not a persisted property, so after the step is recreated only the
		// flag survives. If reloading fails, the flag is cleared and the package is downloaded
		// again.
		if (mDfuFwPackageDownloaded && firmwareImage == null) {
			// The image is not kept across recreation; load it again from the unpacked package
			iLifeApp app = (iLifeApp) getActivity().getApplication();
			firmwareImage = app.loadFirmware(mNewFirmwareVer, null, false);
			if (firmwareImage != null) {
				int upgradeType = mDfuUpgradeType;
				// Upgrade types 1 and 2 give 16777219 | 0x10000 = 16842755; any other type gives 3
				// | 0x10000 = 65539.
				firmwareImage.setFlags((upgradeType == 1 || upgradeType == 2 ? 16777219 : 3) | 0x10000);
				firmwareImage.tag = "-SWZ";
			} else {
				mDfuFwPackageDownloaded = false;
			}
		}
		// A package that is already unpacked skips both the download and the unzip and goes
		// straight to waiting for the sensor.
		if (mDfuFwPackageDownloaded) {
			// The firmware is already downloaded. No need to download again
			waitForBluetooth(STATE_TRANSFER_FW);
		} else {
			startFirmwareDownload();
		}
	}

	private void connectDevice() {
		// Reconnect to sensor. Reset the progress
		setStep(STATE_SEARCH_DEVICE, 3, false);
		updateProgress(null);

		SensorService service = sensorService;
		// If the sensor service does not restart the connection, the upgrade fails with code 1. On
		// success, the next step comes from a listener callback.
		if (!service.restartPpgIfNeeded()) {
			int errorCode = 1;
			handleResult(errorCode);
		}
	}

	private void startTransfer() {

		// Wait for next update
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Resets the bar one second after the transfer starts, so progress from an earlier
				// stage is cleared.
				updateProgress(null);
			}
		}, 1000L);

		// Start using the command
		setStep(STATE_TRANSFER_FW, 3, true);

		// Send request to device
		if (!sensorService.sendFirmware(firmwareImage)) {
			// The transfer could not be requested, so the upgrade fails with 301. Otherwise the
			// result arrives through dfuStatusListener.
			handleResult(301);
		} else {
			// Save the start time
			startTime = SystemClock.elapsedRealtime();
		}
	}

	private void prepareFirmwareImage() {
		// Forcing the state arms the 10-second WAIT_TIMEOUT for unpacking and shows the searching
		// text (sub-state 3).
		setStep(STATE_PREPARE, 3, true);

		// Unpack and load the downloaded firmware
		FirmwareImage image = loadFirmwareImage(firmwareFile);
		firmwareImage = image;
		if (image != null) {
			int upgradeType = mDfuUpgradeType;
			// Uses the same flag rule as beginUpdate, so a freshly unpacked image and a reloaded
			// one get identical flags.
			image.setFlags((upgradeType == 1 || upgradeType == 2 ? 16777219 : 3) | 0x10000);
			firmwareImage.tag = "-SWZ";
			mDfuFwPackageDownloaded = true;
			handleResult(0);
		} else {
			handleResult(1);
		}
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * Public constructor. Do nothing.
	 */
	@Keep
	public WizardStep_Dfu() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view lookups happen in onViewCreated, once the inflated layout exists.
		return inflater.inflate(R.layout.wizard_step_dfu, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Retrieve UI components
		statusTitleView = view.findViewById(R.id.setupwizard_title);
		statusDetailView = view.findViewById(R.id.setupwizard_message);
		percentText = view.findViewById(R.id.setupwizard_percent);
		iconView = view.findViewById(R.id.setupwizard_icon);

		// Create drawable objects
		Resources res = getResources();
		NinePatchDrawable emptyCircle = (NinePatchDrawable) res.getDrawable(R.drawable.ip_circle_resid);
		Bitmap fullCircle = BitmapFactory.decodeResource(res, R.drawable.ip_circle_fill);
		// The progress ring is 14 dp wide; half of it in pixels is passed to the drawable, which
		// uses the two images as the empty and the filled ring.
		float rim = DisplayUtils.dpToPx(14.0F, getActivity());
		progressDrawable = new CircleProgressDrawable(getActivity(), fullCircle, emptyCircle, rim / 2);

		ImageView progressButton = view.findViewById(R.id.setupwizard_progress);
		progressButton.setImageDrawable(progressDrawable);
	}

	@Override
	public void onStepEnter() {

		SetupWizardActivity activity = (SetupWizardActivity) getActivity();

		// Disable the back button
		activity.setCancelEnabled(false);

		// Update the step indicator
		((SetupWizardFragment) getWizardFragment()).updateStepIndicator(4, 4);

		// Load the icon
		Drawable icon = activity.getDrawable(R.drawable.icon_dfu_scale, null, 2);
		iconView.setImageDrawable(icon);

		SensorService service = activity.sensorService;
		sensorService = service;
		// Keeps its own reference to the sensor service so that onStepLeave and onDestroyView can
		// remove the same three listeners.
		service.addSnrListener(bleConnectionListener);
		service.addHrListener(dfuListener);
		service.addSosListener(dfuStatusListener);

		progressDrawable.start();
		lastReportedValue = -1;
		beginUpdate();
	}

	@Override
	public void onStepLeave(int event) {
		// Destroy objects
		getHandler().removeCallbacks(timeoutTask);

		// Cancelling the download here stops downloadListener from driving handleResult after the
		// step is gone.
		progressDrawable.stop();

		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		sensorService.removeSnrListener(bleConnectionListener);
		sensorService.removeHrListener(dfuListener);
		sensorService.removeSosListener(dfuStatusListener);

		iconView.setImageDrawable(null);
	}

	@Override
	public void onDestroyView() {
		SensorService service = sensorService;
		// The service is still null if the view is destroyed before the step was ever entered.
		if (service != null) {
			service.removeSnrListener(bleConnectionListener);
			service.removeHrListener(dfuListener);
			service.removeSosListener(dfuStatusListener);
		}

		progressDrawable.stop();
		progressDrawable.setCallback(null);

		super.onDestroyView();
	}

	private Handler getHandler() {
		SetupWizardActivity activity = (SetupWizardActivity) getActivity();
		return activity.handler;
	}

	private void handleResult(int resultCode) {
		// The state is read before any new call can change it, and handleResult is called only
		// after setStep has moved the state to the stage that just ended.
		final int state = mDfuState;
		final int subState = this.subState;

		// Cancel all pending tasks
		getHandler().removeCallbacksAndMessages(null);

		// Any non-zero code ends the upgrade. Posting the step change delays it to a later handler
		// turn, after the current callback has returned.
		if (resultCode != 0) {
			// DFU failed. Update the error status.
			mDfuResultStatus = resultCode;
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					goToStep(WizardStep_DfuFailed.class);
				}
			});
			return;
		}

		// On success the next action depends on the stage that just ended. For example,
		// STATE_DOWNLOAD_FW leads to unpacking, and STATE_PREPARE leads to waiting for the sensor.
		switch (state) {
			case STATE_SEARCH_DEVICE:
				// Sub-states 3 and 4 mean the device is still being searched for, so it is
				// connected again. Any other sub-state starts the download from the top.
				if (subState == 3 || subState == 4) {
					connectDevice();
				} else {
					mDfuBackupNeeded = false;
					startFirmwareDownload();
				}
				break;

			case STATE_DOWNLOAD_FW:
				prepareFirmwareImage();
				break;

			case STATE_PREPARE:
				waitForBluetooth(STATE_TRANSFER_FW);
				break;

			case STATE_TRANSFER_FW:
				// Only the searching sub-states start the transfer; other zero results in this
				// state are ignored.
				if (subState == 3 || subState == 4) {
					startTransfer();
				}
				break;

			case STATE_SET_NOTIFICATION:
				// Cancels the timeout again, because handleResult cleared it, and waits 4 s so the
				// user can read the result before moving on.
				setStep(STATE_SET_NOTIFICATION, 0, false);

				// Give some time for user to read
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						goToStep(WizardStep_SetNotification.class);
					}
				}, RESTART_DELAY);
				break;
		}
	}

	private void setStep(int state, int subState, boolean force) {

		// Fix the state
		final int oldState = mDfuState;
		final int oldSubState = this.subState;

		int msgid;
		// Title and timeout change only when the state changes, unless the call is forced.
		// Re-entering the same state without force keeps the timeout already running.
		if (force || state != oldState) {
			// Update the state
			mDfuState = state;

			// State change, update the UI text
			switch (state) {
				case STATE_START:
					break;

				case STATE_SEARCH_DEVICE:
					statusTitleView.setText(R.string.ui_upgrading_reconnect);
					break;

				case STATE_DOWNLOAD_FW:
					statusTitleView.setText(R.string.ui_upgrading_download);
					break;

				case STATE_PREPARE:
					break;

				case STATE_TRANSFER_FW:
					break;

				case STATE_SET_NOTIFICATION:
					break;
			}

			// Set the timeout
			switch (state) {
				// STATE_START and STATE_SET_NOTIFICATION have no timeout. STATE_PREPARE gets 10 s,
				// and every other state gets 2 minutes.
				case STATE_START:
				case STATE_SET_NOTIFICATION:
					getHandler().removeCallbacks(timeoutTask);
					break;

				case STATE_SEARCH_DEVICE:
				case STATE_DOWNLOAD_FW:
					CommonUtils.postRunnable(getHandler(), timeoutTask, TASK_TIMEOUT, true);
					break;

				case STATE_PREPARE:
					CommonUtils.postRunnable(getHandler(), timeoutTask, WAIT_TIMEOUT, true);
					break;

				case STATE_WAIT_BLUETOOTH:
				case STATE_TRANSFER_FW:
					CommonUtils.postRunnable(getHandler(), timeoutTask, TASK_TIMEOUT, true);
					break;
			}
		}

		// The detail text changes only when the sub-state changes, unless the call is forced.
		if (force || subState != oldSubState) {
			// Update the sub-state
			this.subState = subState;

			switch (subState) {
				case 1:
					msgid = R.string.ui_start_upgrading;
					break;
				case 2:
					msgid = R.string.ui_upgrading_downloading;
					break;
				case 3:
					msgid = R.string.ui_searching_spot;
					break;
				case 4:
					msgid = R.string.msg_ping_spot;
					break;
				case 5:
					msgid = R.string.msg_validate_fw;
					break;
				case 11:
					msgid = R.string.ui_upgrading_service_error;
					break;
				case 14:
					statusTitleView.setText(R.string.msg_error);
					msgid = R.string.ui_upgrading_service_error;
					break;
				// Sub-state 0, or any value not listed, clears the detail text and returns before
				// the setText below.
				default:
					statusDetailView.setText("");
					return;
			}
			statusDetailView.setText(msgid);
		}
	}

	////////////////////////////////////////////////////////////////////////
	private FirmwareImage loadFirmwareImage(File packageFile) {
		iLifeApp app = (iLifeApp) ((SetupWizardActivity) getActivity()).getApplication();
		// The package is unpacked into the same version directory that holds fw.zip, and
		// loadFirmware then reads it from there.
		File destinationDir = getFirmwareDir(mNewFirmwareVer);
		if (unzipFirmware(destinationDir, packageFile)) {
			return app.loadFirmware(mNewFirmwareVer, null, false);
		} else {
			return null;
		}
	}

	private boolean unzipFirmware(File destDir, File packageFile) {
		// Create the target directory if not exists
		destDir.mkdirs();

		ZipInputStream zipInput = null;
		try {
			zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream(packageFile)));

			// Entries are copied in 1024-byte chunks. Any IOException, including one from
			// resolveEntry, makes the whole unpack return false.
			byte[] buf = new byte[1024];
			while (true) {
				ZipEntry entry = zipInput.getNextEntry();
				if (entry == null) break;

				String path = entry.getName();
				// resolveEntry throws if the entry's canonical path is not the target directory
				// itself or inside it, so every file is written under destDir.
				File target = resolveEntry(destDir, path);
				if (entry.isDirectory()) {
					// Create the directory
					target.mkdirs();
				} else {
					// Extract the file
					FileOutputStream output = new FileOutputStream(target);
					int n;
					while ((n = zipInput.read(buf)) != -1) {
						output.write(buf, 0, n);
					}
					output.flush();
					output.close();
					zipInput.closeEntry();
				}
			}
		} catch (IOException e) {
			return false;
		} finally {
			CommonUtils.closeQuietly(zipInput);
		}
		return true;
	}

	private static File resolveEntry(File destDir, String name) throws IOException {
		File target = new File(destDir, name);
		String base = destDir.getCanonicalPath();
		String path = target.getCanonicalPath();
		// The separator is appended so that a sibling directory sharing a name prefix with base
		// does not count as inside it.
		if (!path.equals(base) && !path.startsWith(base + File.separator)) {
			throw new IOException("Zip entry outside of target directory: " + name);
		}
		return target;
	}

	////////////////////////////////////////////////////////////////////////
	private File getFirmwareDir(String version) {
		SetupWizardActivity activity = (SetupWizardActivity) getActivity();
		iLifeApp app = (iLifeApp) activity.getApplication();
		return app.getFirmwareDir(version, true);
	}

	private File getFirmwareZip(String version) {
		File dir = getFirmwareDir(version);
		// The download target is fw.zip inside the directory for the given version.
		return new File(dir, PACKED_FW_NAME);
	}

	private void updateProgress(ProgressTracker progress) {
		// Update the progress bar
		float percent = progress != null ? progress.getPercent() : 0;
		progressDrawable.setProgress(percent, false);

		// A null tracker shows 0%. Otherwise the percent is cut to a whole number, so 42.7 is
		// shown as "42%".
		percentText.setText(String.format("%d%%", (int) percent));
	}
}
