/*
 * Runs a firmware or device-language update for a paired sensor inside a non-cancelable alert
 * dialog, driven by one integer state that updateUi both renders and records. Creating the dialog
 * binds the sensor service. Once the service connects, the code checks the network and the
 * sensor's readiness, asks the network service for an update, downloads a zip, unzips it into the
 * firmware directory and hands a loaded image to the service to send. BLE callbacks from the
 * service then move the state through sending (7, 9) to success (10), while negative states show
 * an error and detach the listeners. Two timers post ticks to a handler that ignores them while
 * the fragment is paused, and the result reaches the parent fragment or activity through
 * UpdateListener when the dialog closes.
 */
package com.pelvador.ilife.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.callback.CharacteristicAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.ilib.ErrorCodeException;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.WatchSettings.SavedDevice;
import com.pelvador.ilib.WatchSettings.DeviceVersionInfo;
import com.pelvador.ilib.download.ApiClient;
import com.pelvador.ilib.download.NetService;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.CircleProgressDrawable;

import app.util.CommonUtils;
import app.util.ProgressTracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Dialog fragment whose state field holds the current step of the flow, or the error being shown
 * when it is negative. Positive steps run 0, 1, 3, 4, 5, then 6 or straight to 7 (with 8 before 7
 * in language mode), then 9 and 10 on success.
 */
public class FirmwareUpdateDialog extends DialogFragment implements LanguageDialogFragment.LanguageCallback, BleConnectDialog.DialogHost
{
	/**
	 * Versions reported in the query when engineering mode is on. startTransfer picks one by
	 * hardware version "2.2", "3.3" or "4.0", and the first one is the fallback for any other
	 * value.
	 */
	private static String versionDefault = "1.0.1401.01A";
	private static String version22 = "1.0.1401.02A";
	private static String version33 = "1.0.1401.03A";
	private static String version40 = "1.0.1401.04A";

	/**
	 * startTimeoutTimer resets countdownSecs to this value on every start, so a count restored
	 * from saved state is replaced as soon as the timer restarts.
	 */
	private static int defaultTimeoutSecs = 30;
	private int countdownSecs = defaultTimeoutSecs;
	/**
	 * Seconds before state 10 shows the success text and enables OK. It is not reset when the
	 * delay timer restarts, so a second entry to state 10 resumes from the remaining count.
	 */
	private int delaySecs = 30;
	private static final String tag = FirmwareUpdateDialog.class.getSimpleName();
	private Timer timeoutTimer;
	private Timer delayTimer;
	/**
	 * StopUpdatePage reports this to a parent UpdateListener. updateUi sets it to 0 on success
	 * (state 10) and to -1 on any negative state; it keeps its default 0 before either.
	 */
	private int resultCode;
	private Dialog dialog;
	/**
	 * Device firmware version captured in initLanguageChange. It names the image that
	 * startLanguageUpdate loads and the version shown in the language success text.
	 */
	private String changeLngFwVersion;
	private android.view.View dialogView;
	private TextView messageView, percentView;
	private ProgressBar progressBar;
	private ViewGroup progressContainer;
	/**
	 * Current step. It is assigned only by updateUi, onCancelClicked and the saved-state restore.
	 */
	private int state;
	private String newVersion, url;
	private long length;
	/**
	 * Cloned from the query result's md5 and passed with url to uploadFile for the zip transfer.
	 */
	private byte[] checkSum;
	/**
	 * Non-null only while a NetService request runs, and the callbacks clear it when they finish.
	 * onStageUpdate ignores progress that arrives after it was cleared, for example after Cancel
	 * cancelled the task.
	 */
	private NetService transferTask;
	private SensorService sensorService;
	private CircleProgressDrawable progressDrawable;
	/**
	 * Receives one tick per second from each timer thread: what 0 counts down the sensor-ready
	 * timeout and shows -5 at zero, and what 1 counts down the success delay. Ticks that arrive
	 * while the fragment is not resumed are dropped, so both countdowns pause. The no-argument
	 * Handler binds to the looper of the thread that constructs the fragment, which is how the
	 * timer threads reach the views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!resumed) {
				return;
			}
			switch (msg.what) {
				case 0: // Timeout timer
					countdownSecs--;
					if ( countdownSecs <= 0) {
						cancelTimeoutTimer();
						updateUi(-5);
					}
					break;
				case 1: //Delay timer
					delaySecs--;
					// With delaySecs at 30 and the first tick sent at once, the count reaches 0 on
					// the thirtieth tick, about 29 seconds after entering state 10. If it was
					// already 0, the first tick takes it to -1, and it is clamped back to 0 so
					// later entries to state 10 also see it as done.
					if ( delaySecs <= 0) {
						delaySecs = 0;
						cancelDelayTimer();
						if ( changeLanguage ) {
							String version = String.format(getString(R.string.firmware_update_ok), changeLngFwVersion);
							messageView.setText(String.format("%s - %s", version, getLanguageName(selectedLanguage)));
						}
						else {
							messageView.setText(String.format(getString(R.string.firmware_update_ok), newVersion));
							saveLastFwUpdateCheckTime();
							// In engineering mode, a successful firmware update resets the saved
							// sensor device and stops scans. onDestroyView later clears the
							// engineering flag itself.
							if (isEngineeringMode()) {
								((iLifeApp) getActivity().getApplication()).getDeviceManager().resetSensorDevice();
								if ( sensorService != null ) {
									sensorService.stopAllScans();
								}
							}
						}
						progressBar.setVisibility(android.view.View.GONE);
						// OK is enabled only here; state 10 first shows it disabled until this
						// tick.
						setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), true, true);
					}
					break;
			}
		}
	};

	/**
	 * Maps the fragment number from onDescriptorWrite to a status line: 0 gives the preparing
	 * text, 1 the wait text and 3 the installing text. Every other number, including 2, gives an
	 * empty string, and the caller then leaves the message unchanged.
	 */
	private String getStatusText(int statusCode) {
		switch (statusCode)
		{
			case 0:
				return getString(R.string.firmware_update_preparing);
			case 1:
				return String.format("%s\n%s", getString(R.string.firmware_update_indicating_en), getString(R.string.firmware_update_wait_device_update));
			case 3:
				return getString(R.string.firmware_update_installing);
			default:
				return "";
		}
	}


	/**
	 * Target for the downloaded zip: fw.zip inside the firmware directory for newVersion.
	 * getFwZipPath builds the same location as a string for unzipFirmware, so the two must stay in
	 * step.
	 */
	private File getFwZipFile()
	{
		File file;
		iLifeApp iLife = (iLifeApp) getActivity().getApplication();
		WatchSettings manager = iLife.getDeviceManager();
		DeviceVersionInfo version = manager.getVersionInfo();
		file = new File(iLife.getFirmwareDir(newVersion, true), "fw.zip");

		return file;
	}
	private String getFwZipPath() {
		String firmwarepath;
		iLifeApp iLife = (iLifeApp) getActivity().getApplication();
		WatchSettings manager = iLife.getDeviceManager();
		DeviceVersionInfo version = manager.getVersionInfo();
		firmwarepath = String.format("%s/%s", iLife.getFirmwareDir(newVersion, true), "fw.zip");
		return firmwarepath;
	}

	/**
	 * Returns the first regular file directly inside the firmware directory whose name ends in
	 * .bin, in any letter case. listFiles gives null when the directory is missing; the resulting
	 * exception is swallowed and the method returns null.
	 */
	private File findBinFile()
	{
		File[] listFile;
		try {
			File dir = getFirmwareDir();
			if ( dir == null ) {
				return null;
			}
			listFile = dir.listFiles();
			for (File file : listFile) {
				if (!file.isDirectory() && file.getName().toLowerCase().endsWith(".bin")) {
					return file;
				}
			}
		} catch (Exception e) {

		}
		return null;
	}
	/**
	 * Same search one level down, in the subdirectory named by the devLng string resource, which
	 * follows the app's current locale.
	 */
	private File findBinInLangDir() {
		File[] listFile;
		String currLang = getActivity().getString(R.string.devLng);
		try {
			String langDir = this.getFirmwareDir() + "/" + currLang;
			listFile = new File(langDir).listFiles();
			for (File file : listFile) {
				if (!file.isDirectory() && file.getName().toLowerCase().endsWith(".bin")) {
					return file;
				}
			}
		} catch (Exception e) {

		}
		return null;
	}

	private File getFirmwareDir()
	{
		iLifeApp iLife = (iLifeApp)getActivity().getApplication();
		WatchSettings manager = iLife.getDeviceManager();
		DeviceVersionInfo version = manager.getVersionInfo();

		return iLife.getFirmwareDir(newVersion, true);
	}

	/**
	 * Read on every call rather than cached, because onDestroyView resets this preference to false
	 * when the view goes away.
	 */
	private boolean isEngineeringMode() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("about_engineering_mode", false);
	}

	/**
	 * Use this factory rather than the constructor. onCreate and onCreateDialog read the language
	 * flag from these arguments, and the dialog is made non-cancelable so outside touches and
	 * default back handling do not close it.
	 */
	public static FirmwareUpdateDialog newInstance(boolean changeLng) {
		FirmwareUpdateDialog dialog = new FirmwareUpdateDialog();
		Bundle args = new Bundle();
		args.putBoolean("m_changeDevLng", changeLng);
		dialog.setArguments(args);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * On any error state or on success (10), OK closes the dialog and reports the result. In state
	 * 3 it starts the download and in 8 it sends the language image; in any other state it does
	 * nothing.
	 */
	private void onOkClicked() {
		switch (state) {
			case -10:
			case -9:
			case -8:
			case -7:
			case -6:
			case -5:
			case -4:
			case -3:
			case -2:
			case -1:
				StopUpdatePage();
				break;
			case 3:
				sendFirmwareTransfer();
				updateUi(4);
				setButton(DialogInterface.BUTTON_POSITIVE, "", false, false);
				break;
			case 8:
				startLanguageUpdate();
				break;
			case 10:
				StopUpdatePage();
				break;
		}
	}

	/**
	 * Used by Cancel. It reports -2 to the parent fragment if that implements UpdateListener;
	 * otherwise it reports to the hosting activity, which is cast to MainActivity.
	 */
	private void replyResultToParent() {
		Fragment frgmt;
		UpdateListener listener;
		frgmt = getParentFragment();
		if (frgmt instanceof UpdateListener) {
			listener = (UpdateListener) frgmt;
			listener.onUpdateResult(-2);
		}
		else {
			listener = (MainActivity)getActivity();
			if (listener instanceof UpdateListener) {
				listener.onUpdateResult(-2);
			}
		}
		dialog.dismiss();
	}
	/**
	 * The parent fragment receives resultCode, while the activity instead receives -1 for a
	 * negative state and 0 otherwise. For example, after a timeout (state -5) both paths report
	 * -1.
	 */
	private void StopUpdatePage() {
		Fragment frgmt;
		UpdateListener listener;
		frgmt = getParentFragment();
		if (frgmt instanceof UpdateListener) {
			listener = (UpdateListener) frgmt;
			listener.onUpdateResult(resultCode);
		}
		else {
			listener = (MainActivity) getActivity();
			if (listener instanceof UpdateListener) {
				listener.onUpdateResult(state < 0 ? -1 : 0);
			}
		}
		dialog.dismiss();
	}

	/**
	 * With no network the flow ends at -8. Without stored device or version info the method
	 * returns and leaves the state unchanged.
	 */
	private void startTransfer() {
		iLifeApp iLife;
		WatchSettings settings;
		DeviceVersionInfo version;
		SavedDevice deviceInfo;
		String fwVersion;
		if (!CommonUtils.isNetworkConnected(getActivity())) {
			updateUi(-8);
			return;
		}

		iLife = (iLifeApp) getActivity().getApplication();
		settings = iLife.getDeviceManager();
		deviceInfo = settings.getDeviceInfo();
		version = settings.getVersionInfo();
		if (deviceInfo == null || version == null) {
			return;
		}

		// Example: hardware version "3.3" selects version33, while "1.0" or null falls back to
		// versionDefault. The chosen value is sent only in engineering mode.
		fwVersion = this.versionDefault;
		if (TextUtils.equals(version.hwVersion, "2.2")) {
			fwVersion = this.version22;
		} else if (TextUtils.equals(version.hwVersion, "3.3")) {
			fwVersion = this.version33;
		} else if (TextUtils.equals(version.hwVersion, "4.0")) {
			fwVersion = this.version40;
		}

		transferTask = new NetService(getActivity(), transferCallback);
		try {
			// Language mode asks for an update for the firmware already on the device, and an
			// incomplete earlier DFU asks with a null firmware version. Otherwise a query is sent.
			// All three report back through transferCallback.
			if ( changeLanguage ) {
				transferTask.sendUpdate(version.devId, version.model, version.hwVersion, version.fwVersion, version.authCode);
			}
			else if (settings.isDfuIncomplete()) {
				transferTask.sendUpdate(version.devId, version.model, version.hwVersion, null, version.authCode);
			}
			else {
				transferTask.sendQuery(version.devId, version.model, version.hwVersion, isEngineeringMode() ? fwVersion : version.fwVersion, version.authCode);
			}
		} catch (ErrorCodeException e) {
			transferTask = null;
		}
		// State 1 is shown even when the request could not start and transferTask was set back to
		// null.
		updateUi(1);
	}

	/**
	 * Runs after the download finishes (state 5): it unzips fw.zip, checks for the .bin files,
	 * then branches on the sensor state. State 2 starts at once, 0 or 1 waits in state 6 for a
	 * characteristic value, and 3 to 5 fail with -4. Any other sensor state leaves the dialog in
	 * state 5.
	 */
	private void prepareAndUpdate() {
		boolean unzip = unzipFirmware(getFirmwareDir(), getFwZipPath());
		if (unzip && hasFirmwareReady()) {
			int snrState = sensorService.getSnrState();
			if ( snrState == 2 ) {
				// Device is streaming: update the firmware right away.
				if ( changeLanguage ) {
					showLanguageSelectDialog();
				}
				else {
					startUpdateProcess();
				}
			} else if ( snrState == 0 ||
					snrState == 1 ) {
				// Device not ready yet: wait for it with a timeout.
				startTimeoutTimer();
				updateUi(6);
			} else if ( snrState == 3 ||
					snrState == 4 ||
					snrState == 5 ) {
				updateUi(-4);
			}

		}
		else {
			updateUi(-3);
		}
	}

	/**
	 * Hosted in the child fragment manager under a fixed tag. The tag check keeps a second copy
	 * from being shown when one already exists, for example after it was restored along with this
	 * fragment.
	 */
	private void showLanguageSelectDialog() {
		FragmentManager manager;
		iLifeApp iLife;
		WatchSettings settings;
		String dfuLanguage;
		DialogFragment dialog;

		iLife = (iLifeApp) getActivity().getApplication();
		settings = iLife.getDeviceManager();
		dfuLanguage = settings.getDfuLanguage();

		manager = getChildFragmentManager();
		if (manager.findFragmentByTag("SELECT_FW_LNG") == null) {
			dialog = LanguageDialogFragment.newInstance(dfuLanguage);
			dialog.setCancelable(false);
			dialog.show(manager, "SELECT_FW_LNG");
		}
	}

	/**
	 * getButton returns null until the AlertDialog's content has been created, which happens when
	 * it is shown, so this works only from onShow onward. An empty text with visible false hides a
	 * button.
	 */
	private void setButton(int whichButton, String text, boolean visible, boolean enable) {
		((AlertDialog) dialog).getButton(whichButton).setText(text);
		((AlertDialog) dialog).getButton(whichButton).setVisibility(visible ? View.VISIBLE : View.GONE);
		((AlertDialog) dialog).getButton(whichButton).setEnabled(enable);
	}

	/**
	 * The drawable gets the float while the label truncates it, so 42.7 shows as "42%".
	 */
	private void setProgress(float progress) {
		progressDrawable.setProgress(progress, false);
		percentView.setText(String.format("%d%%", (int) progress));
	}

	private void startDelayTimer() {
		delayTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// The first tick runs immediately, then one every 1000 ms on the timer's own thread, which
		// is why the task only posts a message.
		delayTimer.schedule(task, 0, 1000);
	}

	private void startTimeoutTimer() {
		// Every start resets the count to 30 seconds, so a restart never continues an earlier
		// countdown.
		countdownSecs = defaultTimeoutSecs;
		timeoutTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
			}
		};
		timeoutTimer.schedule(task, 0, 1000);
	}

	/**
	 * Pushes the downloaded image to the device and moves to state 7, or to -6 if no image can be
	 * loaded or sent.
	 */
	private void startUpdateProcess() {
		int nextState;

		iLifeApp iLife = (iLifeApp) getActivity().getApplication();
		FirmwareImage firm = null;

		if (isEngineeringMode()) {
			// In engineering mode the flags are set only on a loaded image; a null image is
			// handled by the null check below.
			firm = iLife.loadFirmware(newVersion, null, false);
			if ( firm != null ) {
				firm.setFlags(1090519040);
			}
		} else {
			firm = iLife.loadFirmware(newVersion, null, false);
		}
		if ( firm == null ) {
			nextState = -6;
		}
		else {
			// The boolean from sendFirmware decides between waiting for the device (7) and error
			// state -6.
			nextState = sensorService.sendFirmware(firm) ? 7 : -6;
		}
		updateUi(nextState);
	}

	/**
	 * Flag 0 binds only to a service that is already running. The listeners and the whole flow
	 * start in serviceConnection.onServiceConnected.
	 */
	private void bindSensorService() {
		Intent intent = new Intent(getActivity(), SensorService.class);
		getActivity().bindService(intent, serviceConnection, 0);
	}

	private void unbindSensorService() {
		getActivity().unbindService(serviceConnection);
	}

	/**
	 * Extracts every entry of the zip at unzip_path into outDir, creating outDir first. Any
	 * IOException, including a rejected entry, returns false, and prepareAndUpdate then shows -3.
	 */
	private boolean unzipFirmware(File outDir, String unzip_path)
	{
		int BUFFER = 1024;

		String entryname;
		try
		{
			outDir.mkdirs();

			FileInputStream fis = new FileInputStream(unzip_path);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null)
			{
				int count;
				byte data[] = new byte[BUFFER];
				entryname = entry.getName();

				// Reject entries that would be written outside the output directory
				File target = new File(outDir + "/" + entryname);
				// Example: an entry named "../x.bin" resolves to the parent of outDir, fails the
				// prefix test and aborts the whole extraction.
				if (!target.getCanonicalPath().startsWith(outDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid zip entry: " + entryname);
				}

				if(entry.isDirectory()) {
					new File(outDir + "/" + entryname).mkdirs();
					continue;
				}
				FileOutputStream fos = new FileOutputStream(outDir + "/" + entryname);
				while ((count = zis.read(data)) != -1)
				{
					fos.write(data, 0, count);
				}
				fos.close();
				zis.closeEntry();
			}
			zis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Stored in seconds since the epoch, the same unit onServiceConnected uses for
	 * MA_LAST_SYNC_OK_TIME.
	 */
	private void saveLastFwUpdateCheckTime()
	{
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putLong("MA_LAST_FW_UPDATE_CHECK_TIME", System.currentTimeMillis() / 1000L).commit();
	}

	/**
	 * Renders currentState and then records it in state, so the flow changes steps through here.
	 * Negative values skip the first switch and fall into the shared error handling below it.
	 */
	private void updateUi(int currentState) {
		switch (currentState) {
			// States 0, 1 and 2 show the same querying text; only 1 also hides the OK button.
			case 1:
				progressBar.setVisibility(View.VISIBLE);
				messageView.setText(R.string.firmware_update_querying);
				progressContainer.setVisibility(View.GONE);
				setButton(DialogInterface.BUTTON_POSITIVE, "", false, false);
				break;
			case 2:
				progressBar.setVisibility(View.VISIBLE);
				messageView.setText(R.string.firmware_update_querying);
				progressContainer.setVisibility(View.GONE);
				break;
			case 0:
				progressBar.setVisibility(View.VISIBLE);
				messageView.setText(R.string.firmware_update_querying);
				progressContainer.setVisibility(View.GONE);
				break;
			case 3:
				// Language mode has no confirmation step: the download starts at once. The
				// recursive call sets state to 4, and the early return skips the assignment at the
				// end so state stays 4.
				if ( changeLanguage ) {
					sendFirmwareTransfer();
					updateUi(4);
					setButton(DialogInterface.BUTTON_POSITIVE, "", false, false);
					return;
				} else {
					progressBar.setVisibility(View.GONE);
					messageView.setText(String.format(getString(R.string.firmware_update_confirm), newVersion));
					progressContainer.setVisibility(View.GONE);
					setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.firmware_update_begin), true, true);
				}
				break;
			case 4:
				progressBar.setVisibility(View.VISIBLE);
				messageView.setText(R.string.firmware_update_downloading);
				progressContainer.setVisibility(View.VISIBLE);
				setProgress(0);
				break;
			case 5:
				progressBar.setVisibility(View.GONE);
				messageView.setText(R.string.firmware_update_downloaded);
				progressContainer.setVisibility(View.VISIBLE);
				break;
			case 6:
				progressBar.setVisibility(View.VISIBLE);
				messageView.setText(R.string.firmware_update_config_device);
				progressContainer.setVisibility(View.GONE);
				setProgress(0);
				// While waiting for the sensor, OK is hidden and Cancel is the only way out until
				// a characteristic value or the timeout arrives.
				setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), false, false);
				setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), true, true);
				break;
			case 9:
			case 7:
				progressBar.setVisibility(View.VISIBLE);
				messageView.setText(String.format("%s\n%s", getString(R.string.firmware_update_indicating_en), getString(R.string.firmware_update_wait_device_update)));
				progressContainer.setVisibility(View.VISIBLE);
				setProgress(0);
				// While the device installs, Cancel is shown disabled, which also makes the
				// back-key handler ignore the back key.
				setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), false, false);
				setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), true, false);
				break;
			case 8:
				progressBar.setVisibility(View.GONE);
				String language = getLanguageName(selectedLanguage);
				messageView.setText(String.format(getString(R.string.firmware_language_confirm), language));
				progressContainer.setVisibility(View.GONE);
				setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.firmware_update_begin), true, true);
				break;
			case 10:
				progressContainer.setVisibility(View.VISIBLE);
				// Indicate wait.
				if ( delaySecs <= 0 ) {
					if (changeLanguage) {
						String version = String.format(getString(R.string.firmware_update_ok), changeLngFwVersion);
						messageView.setText(String.format("%s - %s", version, getLanguageName(selectedLanguage)));
					}
					else {
						messageView.setText(String.format(getString(R.string.firmware_update_ok), newVersion));
						saveLastFwUpdateCheckTime();
					}
					progressBar.setVisibility(android.view.View.GONE);
				}
				else {
					messageView.setText(String.format("%s\n%s", getString(R.string.firmware_update_indicating_en), getString(R.string.firmware_update_wait_device_update)));
				}
				setProgress(100.0f);
				setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), true, false);
				setButton(DialogInterface.BUTTON_NEGATIVE, "", false, false);
				resultCode = 0;

				// This runs on every entry to state 10, including the repeat entry from onShow. A
				// previous delay timer is cancelled before a new one starts.
				cancelDelayTimer();
				startDelayTimer();
				break;
		}

		// Every error state hides the progress views, offers only OK and marks resultCode as
		// failed. It also detaches the listeners so the service's callbacks stop reaching this
		// dialog. State -10 has no text of its own here and keeps the previous message.
		if (	currentState < 0 ) {
			progressBar.setVisibility(android.view.View.GONE);
			progressContainer.setVisibility(android.view.View.GONE);

			switch (currentState)
			{
				case -9:
					messageView.setText(R.string.firmware_update_device_timeout);
					break;
				case -8:
					messageView.setText(R.string.fw_network_not_available);
					break;
				case -7:
					messageView.setText(R.string.firmware_update_device_err);
					break;
				case -6:
					messageView.setText(R.string.firmware_update_device_connected);
					break;
				case -5:
					messageView.setText(R.string.firmware_update_device_timeout);
					break;
				case -4:
					messageView.setText(R.string.firmware_update_device_not_ready);
					break;
				case -3:
					messageView.setText(R.string.firmware_update_download_error);
					break;
				case -2:
					messageView.setText(R.string.firmware_update_download_error);
					break;
				case -1:
					messageView.setText(R.string.firmware_update_query_error);
					break;
			}
			setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), true, true);
			setButton(DialogInterface.BUTTON_NEGATIVE, "", false, false);
			resultCode = -1;

			if ( sensorService != null ) {
				sensorService.setUiConfigMode(false);
				sensorService.removeBleListener(deviceListener);
				sensorService.removeSosListener(bleListener);
			}
		}

		state = currentState;
	}

	/**
	 * Engineering mode skips the .bin check. Otherwise a .bin must exist both in the firmware
	 * directory and in its current-language subdirectory.
	 */
	private boolean hasFirmwareReady() {
		if (this.isEngineeringMode()) {
			return true;
		}
		File binInFirmware = this.findBinFile();
		File binInLangDir = this.findBinInLangDir();
		return binInFirmware != null && binInLangDir != null;
	}

	/**
	 * Results of the query and of the zip transfer arrive here; onLoaded and onSent are left
	 * empty.
	 */
	private final NetService.Listener transferCallback = new NetService.Listener() {

		@Override
		public void onLoaded(int statusCode, ApiClient.CheckResult result) {

		}

		@Override
		public void onSent(URI url, String file, int statusCode) {
		}

		// Stage 3 with status 0 marks the transfer complete. Unpacking starts only if the dialog
		// is still in state 4, so a transfer that finishes after the flow left that state is not
		// acted on. Any non-zero status shows -2.
		@Override
		public void onStageUpdate(URI url, int stage, ProgressTracker progress, int statusCode) {
			if (transferTask == null) {
				return;
			}
			if (statusCode == 0) {
				float percent = progress.getPercent();
				setProgress(percent);

				if (stage == 3) {
					if (state == 4) {
						updateUi(5);
						prepareAndUpdate();
					}
					transferTask = null;
				}
			}
			else {
				updateUi(-2);
			}
		}

		// A result with success and a non-empty url moves to state 3 and keeps its version,
		// length, url and checksum. An unsuccessful result or an empty url gives -1, and a null
		// result gives -2.
		@Override
		public void onSaved(int statusCode, ApiClient.RomResult result) {
			int nextState = 2;
			if (result != null) {
				if (result.success && result.url.length() > 0) {
					nextState = 3;
					newVersion = result.version;
					length = result.length;
					url = result.url;
					checkSum = result.md5.clone();
				}
				else {
					nextState = -1;
				}
			}
			else {
				nextState = -2;
			}
			updateUi(nextState);
			transferTask = null;
		}

		// Handled exactly like onSaved, so a result delivered here can still lead to state 3.
		@Override
		public void onFailed(int statusCode, ApiClient.RomResult result) {
			int nextState = 2;
			transferTask = null;

			if (result != null) {
				if (result.success && result.url.length() > 0) {
					nextState = 3;
					newVersion = result.version;
					length = result.length;
					url = result.url;
					checkSum = result.md5.clone();
				}
				else {
					nextState = -1;
				}
			}
			else {
				nextState = -2;
			}
			updateUi(nextState);
		}
	};

	/**
	 * After a rebind with a non-zero state, this only re-adds the listeners and redraws the
	 * current step.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			sensorService = ((SensorService.LocalBinder) binder).getService();

			int snrState = sensorService.getSnrState();

			// These checks run only on the first connection (state 0). No network gives -8, sensor
			// state 0 gives -9 and states 3 to 5 give -4; each returns before any listener is
			// added. Sensor state 1 passes without entering config mode, and prepareAndUpdate
			// later waits for it in state 6.
			if ( state == 0 ) {
				if ( !CommonUtils.isNetworkConnected(getActivity())) {
					updateUi(-8);
					return;
				}
				else if ( snrState == 0 ) {
					updateUi(-9);
					return;
				}
				else if ( snrState == 5 ||
						snrState == 3 ||
						snrState == 4 ) {
					updateUi(-4);
					return;
				}
				else if ( snrState == 2 ) {
					final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
					long lastTs = pref.getLong("MA_LAST_SYNC_OK_TIME", 0);
					long now = System.currentTimeMillis()/1000L;
					long delta = now - lastTs;
					// Example: with MA_LAST_SYNC_OK_TIME three hours old, delta is 10800 s, above
					// 7200, so requestPpgMeasure is called and the update stops at -4. With a
					// value one hour old, the flow continues.
					if ( delta > 3600*2 ) {
						sensorService.requestPpgMeasure();
						updateUi(-4);
						return;
					}
					sensorService.setUiConfigMode(true);
				}
			}

			sensorService.addSosListener(bleListener);
			sensorService.addBleListener(deviceListener);

			if ( state == 0 ) {
				if ( changeLanguage ) {
					initLanguageChange();
				}
				else {
					startTransfer();
				}
			}
			else {
				updateUi(state);
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Callers that check sensorService for null, such as updateUi's error path,
			// onDestroyView and the delay tick, skip the service after this.
			sensorService = null;
		}
	};

	@Override
	public DeviceSettings getProfile() {
		return null;
	}

	/**
	 * Callback from BleConnectDialog. On success the query restarts from startTransfer; otherwise
	 * only a toast is shown and the state stays as it was.
	 */
	@Override
	public void onResultCode(int resultCode) {
		if ( resultCode == BleConnectDialog.RESULT_SUCCESS ) {
			startTransfer();
		}
		else {
			Toast.makeText(getActivity(), "Clear Device Error!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * resetFirmwareDir runs before every transfer, then url, the fw.zip target and the checksum go
	 * to uploadFile. If that throws, transferTask stays null, so onStageUpdate ignores any later
	 * progress and the dialog remains in state 4.
	 */
	private void sendFirmwareTransfer() {
		iLifeApp iLife = (iLifeApp) getActivity().getApplication();
		iLife.resetFirmwareDir();

		transferTask = new NetService(getActivity(), transferCallback);
		try {
			transferTask.uploadFile(url, getFwZipFile(), checkSum);
		}
		catch (ErrorCodeException e) {
			transferTask = null;
		}
	}


	/**
	 * FW update procedures
	 */
	private BleEventAdapter deviceListener = new BleEventAdapter() {
		@Override
		public void onConnectionStateChanged(BleGattConnection conn, BleDevice device, int oldState, int newState) {
		}

		// In state 6, any characteristic value ends the wait and starts the language choice or the
		// firmware send. In state 9 it counts as success. Other states ignore it.
		@Override
		public void onCharacteristicValue(BleGattConnection conn, UUID uuid, Object v) {
			if ( state == 6 ) {
				cancelTimeoutTimer();
				sensorService.setUiConfigMode(true);
				if ( changeLanguage ) {
					showLanguageSelectDialog();
				}
				else {
					startUpdateProcess();
				}
			}
			else if ( state == 9 ) {
				updateUi(10);
			}
		}
	};

	/**
	 * Receives device state, service discovery, progress and descriptor-write events.
	 * onDeviceState's parameter named state hides the fragment's state field.
	 */
	private CharacteristicAdapter bleListener = new CharacteristicAdapter() {
		@Override
		public void onDeviceState(BleGattConnection conn, int state) {
			// Here state is the value the device reports: 0 moves to 9, 303 to -7 and any other
			// value to -6, whatever step the dialog is in.
			if ( state == 0 ) {
				updateUi(9);
			}
			else {
				if ( state == 303 ) {
					updateUi(-7);
				}
				else {
					updateUi(-6);
				}
			}
		}
		@Override
		public void onServicesDiscovered(BleGattConnection conn) {
			// Rediscovering services after the update counts as success. It only counts once the
			// firmware has been sent (states 7 and 9).
			if ( state == 7 || state == 9 ) {
				updateUi(10);
			}
		}

		@Override
		public void onResult(int fragment, ProgressTracker progress) {
			// Like the timer ticks, progress is dropped while paused. The text is set again on
			// each call so it replaces any status line from onDescriptorWrite.
			if (!resumed) {
				return;
			}
			String message = String.format("%s\n%s", getString(R.string.firmware_update_indicating_en), getString(R.string.firmware_update_wait_device_update));
			messageView.setText(message);
			setProgress(progress.getPercent());
		}

		@Override
        public void onDescriptorWrite(BleGattConnection conn, int fragment, int status) {
			// A failed descriptor write ends the update with -6. On success, the fragment number
			// may replace the message with a status line.
			if ( status != BluetoothGatt.GATT_SUCCESS ) {
				updateUi(-6);
			}
			else {
				String statusText = getStatusText(fragment);
				if ( !statusText.isEmpty() && statusText.length() > 0) {
					messageView.setText(getStatusText(fragment));
				}
			}
		}
	};

	/**
	 * Maps a language code to its display name by position: the code's index in cdlist indexes the
	 * language_array resource, so both lists must keep the same order. Example: "fr" is index 4
	 * and gives the fifth name. An unknown code falls back to index 0, and a null code throws from
	 * contentEquals.
	 */
	private String getLanguageName(String lnfCode) {
		int index;
		int realIndex = 0;
		String[] cdlist = {"en", "rTW", "rCN", "nl", "fr", "de", "it", "ja", "es", "ko", "ru", "rTH", "vi", "pl", "sk", "hr", "cs"};
		String[] lngNames = getActivity().getResources().getStringArray(R.array.language_array);

		for (index = 0; index < cdlist.length; index++) {
			String cd = cdlist[index];
			if ( lnfCode.contentEquals(cd) ) {
				realIndex = index;
				break;
			}
		}
		return lngNames[realIndex];
	}

	/**
	 * The chosen code is kept, and state 8 asks the user to confirm before OK runs
	 * startLanguageUpdate.
	 */
	@Override
	public void onLanguageConfirmed(String selectedCode) {
		selectedLanguage = selectedCode;
		updateUi(8);
	}

	/**
	 * Restores the flow from saved state, including the chosen language and the captured firmware
	 * version, which onCreateDialog does not restore. The arguments are read first, so the saved
	 * flag wins when both exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) {
			changeLanguage = arguments.getBoolean("m_changeDevLng");
		}

		if ( savedInstanceState != null ) {
			state = savedInstanceState.getInt("mState");
			newVersion = savedInstanceState.getString("m_newVersion");
			length = savedInstanceState.getLong("m_length");
			url = savedInstanceState.getString("m_url");
			checkSum = savedInstanceState.getByteArray("m_checkSum");

			countdownSecs = savedInstanceState.getInt("mTimeoutSeconds");
			delaySecs = savedInstanceState.getInt("m_defDelaySecs");
			changeLanguage = savedInstanceState.getBoolean("m_changeDevLng");
			selectedLanguage = savedInstanceState.getString("m_userSelLng");
			changeLngFwVersion = savedInstanceState.getString("m_changeLngFWVer");
		}

	}

	/**
	 * Builds the alert dialog and its views, restores part of the saved fields again and binds the
	 * sensor service, which starts the flow once connected. Button handling and the first render
	 * wait for onShow, when the buttons exist.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		String message = null;

		Bundle arguments = getArguments();
		if (arguments != null) {
			message = arguments.getString("message");
			changeLanguage = arguments.getBoolean("m_changeDevLng");
		}

		if (savedInstanceState != null) {
			message = savedInstanceState.getString("message");
			state = savedInstanceState.getInt("mState");
			newVersion = savedInstanceState.getString("m_newVersion");
			length = savedInstanceState.getLong("m_length");
			url = savedInstanceState.getString("m_url");
			checkSum = savedInstanceState.getByteArray("m_checkSum");
			countdownSecs = savedInstanceState.getInt("mTimeoutSeconds");
			delaySecs = savedInstanceState.getInt("m_defDelaySecs");
			changeLanguage = savedInstanceState.getBoolean("m_changeDevLng");
		}

		dialogView = getActivity().getLayoutInflater().inflate(R.layout.popup_firmware_progress, null);
		AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(changeLanguage ? R.string.firmware_language_update : R.string.firmware_update)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					// Workaround to override onClickListener, to prevent from calling dismiss().
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancels a running request and reports -2 to a parent UpdateListener.
						// Once onShow has set its own click listeners, the Cancel button calls
						// onCancelClicked instead.
						if (transferTask != null) {
							transferTask.cancel(true);
							transferTask = null;
						}

						Fragment f = getParentFragment();
						if (f instanceof UpdateListener) {
							((UpdateListener) f).onUpdateResult(-2);
						}
					}
				})
				.create();

		messageView = (TextView) dialogView.findViewById(R.id.fw_resp_message);
		percentView = (TextView) dialogView.findViewById(R.id.fw_percent);

		// The ring's stroke is half the pixel width that dpToPx gives for 14.
		NinePatchDrawable background = (NinePatchDrawable)getResources().getDrawable(R.drawable.progress_background_android5);
		Bitmap foreground = BitmapFactory.decodeResource(getResources(), R.drawable.progress_foreground_android5);
		float strokeWidth = DisplayUtils.dpToPx(14, getActivity());
		progressDrawable = new CircleProgressDrawable(getActivity(), foreground, background, strokeWidth / 2);
		((ImageView)dialogView.findViewById(R.id.fw_img)).setImageDrawable(progressDrawable);
		progressDrawable.start();

		progressBar = (ProgressBar) dialogView.findViewById(R.id.fw_progress);
		progressContainer = (ViewGroup) dialogView.findViewById(R.id.download_progress_container);
		progressContainer.setVisibility(android.view.View.GONE);

		alertDialog.setView(dialogView);
		dialog = alertDialog;

		// add a animation when show and hide dialog
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

		// keep screen on
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Back key cancels only while the cancel button is enabled
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				// The Cancel button's enabled state is the gate: it stays enabled until a step
				// disables it, as states 7, 9, 10 and the errors do. Returning false lets the
				// dialog's own key handling continue.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					if (((AlertDialog) FirmwareUpdateDialog.this.dialog).getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled())
						FirmwareUpdateDialog.this.dialog.cancel();
				return false;
			}
		});

		// Workaround to override onClickListener, to prevent from calling dismiss().
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				((AlertDialog) FirmwareUpdateDialog.this.dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onOkClicked();
					}
				});
				((AlertDialog) FirmwareUpdateDialog.this.dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onCancelClicked();
					}
				});

				// Renders the current step once the buttons exist. A restored dialog redraws this
				// way too, and if restored in state 10 it re-enters that state with a fresh delay
				// timer.
				updateUi(state);
			}
		});

		bindSensorService();
		return dialog;
	}

	/**
	 * Sets -10 directly without updateUi, so the listeners are not detached here; onDestroyView
	 * does that once the view is gone.
	 */
	private void onCancelClicked() {
		state = -10;
		replyResultToParent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The transfer and the delay timer are stopped here, while the timeout timer and the
		// service binding are released earlier in onDestroyView.
		if (transferTask != null) {
			transferTask.cancel(true);
			transferTask = null;
		}

		cancelDelayTimer();
		progressDrawable.release();
	}

	private void cancelDelayTimer() {
		if ( delayTimer != null ) {
			delayTimer.cancel();
			delayTimer = null;
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		cancelTimeoutTimer();

		if ( sensorService != null ) {
			sensorService.setUiConfigMode(false);
			sensorService.removeBleListener(deviceListener);
			sensorService.removeSosListener(bleListener);
			unbindSensorService();
		}

		// Engineering mode lasts for one dialog: the flag is cleared whenever the view is
		// destroyed.
		if ( isEngineeringMode()) {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putBoolean("about_engineering_mode", false).commit();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	private void cancelTimeoutTimer() {
		if ( timeoutTimer != null ) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * True only between onResume and onPause. The handler and onResult drop updates while it is
	 * false.
	 */
	private boolean resumed;

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		resumed = true;
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Everything onCreate restores is written here under the same keys, so a new field that
		// must survive recreation needs both sides.
		outState.putInt("mState", state);
		outState.putString("m_newVersion", newVersion);
		outState.putLong("m_length", length);
		outState.putString("m_url", url);
		outState.putByteArray("m_checkSum", checkSum);
		outState.putInt("mTimeoutSeconds", countdownSecs);
		outState.putInt("m_defDelaySecs", delaySecs);
		outState.putBoolean("m_changeDevLng", changeLanguage);
		outState.putString("m_userSelLng", selectedLanguage);
		outState.putString("m_changeLngFWVer", changeLngFwVersion);
	}

	/**
	 * Receives -2 on Cancel. On OK after an error or success, it receives resultCode when
	 * implemented by the parent fragment, or -1 or 0 when implemented by the activity.
	 */
	public interface UpdateListener {
		public void onUpdateResult(int resultCode);
	}

	/**
	 * Set from the m_changeDevLng argument. When true, the flow requests an image for the firmware
	 * already on the device and asks for a language instead of confirming a version.
	 */
	private boolean changeLanguage = false;
	private String selectedLanguage = "en";
	/**
	 * Captures the device's current firmware version for startLanguageUpdate and calls
	 * resetFirmwareDir. It then runs the same request path as a firmware update, where
	 * changeLanguage selects sendUpdate.
	 */
	private void initLanguageChange() {
		iLifeApp iLife;
		WatchSettings settings;
		DeviceVersionInfo version;
		SavedDevice deviceInfo;
		String dfuLanguage;

		iLife = (iLifeApp) getActivity().getApplication();
		settings = iLife.getDeviceManager();
		deviceInfo = settings.getDeviceInfo();
		version = settings.getVersionInfo();
		dfuLanguage = settings.getDfuLanguage();


		changeLngFwVersion = version.fwVersion;
		iLife.resetFirmwareDir();

		startTransfer();
	}

	/**
	 * Loads the image for the captured version and the chosen language, and sends it only when the
	 * sensor state is 2. A null or empty image, any other sensor state or a failed send gives -6;
	 * a successful send waits in state 7.
	 */
	private void startLanguageUpdate() {
		iLifeApp iLife = (iLifeApp) getActivity().getApplication();
		FirmwareImage firm = iLife.loadFirmware(changeLngFwVersion, selectedLanguage, true);
		if ( firm == null || firm.isEmpty() ) {
			updateUi(-6);
			return;
		}

		int snrState = sensorService.getSnrState();
		if ( snrState != 2 ) {
			updateUi(-6);
			return;
		}

		sensorService.setUiConfigMode(true);
		boolean ok = sensorService.sendFirmware(firm);
		if ( ! ok ) {
			updateUi(-6);
		}
		else {
			updateUi(7);
		}
	}
}
