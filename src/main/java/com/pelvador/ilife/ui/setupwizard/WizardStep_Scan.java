/*
 * Scans for Bluetooth LE devices that the device catalog recognises, lists them, and hands the one
 * the user taps to the hosting SetupWizardActivity to connect. On entering the step,
 * checkPrerequisites asks in turn for Bluetooth, location permission and location service, and
 * then a click on the scan button starts startScan. BleScanner results come in through
 * scanCallback and scanFilter and are added to DeviceListAdapter. Once a device is selected,
 * gattCallback follows the connection and moves to the confirm step after device info and then a
 * characteristic value arrive. mBleState drives the widgets and a 60 s timeout, and on failure the
 * step moves to the ScanProblem or Reset step with mBleResultCode set to 1 or 2.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleScanner;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.ilib.DeviceCatalog;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.PersistProperty;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 搜尋裝置
 */
public class WizardStep_Scan extends WizardStep
{
	@SuppressWarnings("unused")
	private static final String TAG = WizardStep_Scan.class.getSimpleName();

	/** set when a running scan was stopped before it finished */
	@PersistProperty
	private boolean mIsScanInterrupted;

	/**
	 * Created in onViewCreated and shut down in onDestroyView, so it lives exactly as long as the
	 * view; every scan start, stop and adapter check goes through it.
	 */
	private BleScanner bleScanner;

	private TextView titleView;
	private TextView subtitleView;
	private Button scanButton;
	private ProgressBar progressBar;
	private ListView deviceListView;
	private DeviceListAdapter deviceAdapter;

	/**
	 * Counts disconnects that reported a non-zero fail reason since onEnterStep last zeroed it;
	 * scanTimeoutTask compares it against MAX_CONNECT_FAIL_COUNT_BEFORE_RESET.
	 */
	private int failedConnectCount;

	// Go to the reset step if connecting fails more than 5 times.
	private static final int MAX_CONNECT_FAIL_COUNT_BEFORE_RESET = 5;

	/** 1: no device found, 2: connection timed out */
	@PersistProperty
	private int mBleResultCode;

	/**
	 * A state machine.
	 */
	private static final int BLE_STATE_NOT_READY = 1;
	/**
	 * The numeric order matters: onLeaveStep treats any state >= BLE_STATE_SELECTED as "a device
	 * was picked", so SELECTED, CONNECTED, INFO_RECEIVED and DONE all count.
	 */
	private static final int BLE_STATE_READY = 2;
	private static final int BLE_STATE_SCANNING = 3;
	private static final int BLE_STATE_SELECTED = 4;
	private static final int BLE_STATE_CONNECTED = 5;
	private static final int BLE_STATE_INFO_RECEIVED = 6;
	private static final int BLE_STATE_DONE = 7;

	/** 目前的BLE ready 狀態 */
	@PersistProperty
	private int mBleState;

	/**
	 * Reset to false in onEnterStep; while true, checkPrerequisites skips the location-service
	 * check entirely.
	 */
	private boolean locationDialogShown;

	/** whether to explain the location permission before asking for it */
	private static boolean showPermissionRationale = true;

	/**
	 * Request codes that onActivityResult uses to tell which screen returned;
	 * REQUEST_LOCATION_PERMISSION is used both for the runtime permission request and for the
	 * app-details settings screen, so either route ends in a permission recheck.
	 */
	private static final int REQUEST_ENABLE_BLE = 100;
	private static final int REQUEST_LOCATION_PERMISSION = 101;
	private static final int REQUEST_LOCATION_SOURCE_SETTINGS = 102;

	/**
	 * Token passed to CommonUtils.postAtTimeOrReplace for every delayed startScan, identifying
	 * those posts on the shared handler.
	 */
	private final Object scanToken = new Object();

	/** 強迫停止 Scan task 的 timeout (超過時表示 不成功) */
	private static final int FORCE_STOP_BLE_SCAN_TIMEOUT = 60000;

	/**
	 * Posted by setBleState on entering BLE_STATE_SELECTED and removed on DONE or when leaving the
	 * step, so it runs only if 60000 ms pass after selection without reaching DONE. The failure
	 * count is strictly greater than 5: for example, 6 failed connects go to the Reset step, while
	 * 5 go to ScanProblem.
	 */
	private final Runnable scanTimeoutTask = new Runnable() {
		@Override
		public void run() {
			SetupWizardActivity wizard = (SetupWizardActivity) getActivity();
			mBleResultCode = 2;
			wizard.stopScan(false);
			moveToStep(failedConnectCount > MAX_CONNECT_FAIL_COUNT_BEFORE_RESET
					? WizardStep_Reset.class : WizardStep_ScanProblem.class);
		}
	};

	private final BleScanner.ScanListener scanCallback = new BleScanner.ScanListener() {
		@Override
		public void onStateChanged(int newState, int oldState) {
			// Forced so the widgets refresh and the list empties even if the state was already
			// NOT_READY.
			if (newState == BluetoothAdapter.STATE_OFF) {
				setBleState(BLE_STATE_NOT_READY, true);

				// go back to the scan step when Bluetooth is turned off
				Class<?> current = getCurrentStep().getClass();
				// Steps that do not depend on the Bluetooth link are left alone; every other step
				// is pulled back here.
				if (current != WizardStep_Welcome.class
						&& current != WizardStep_CheckPower.class
						&& current != WizardStep_SetNotification.class
						&& current != WizardStep_Finished.class
						&& current != WizardStep_Dfu.class
						&& current != WizardStep_DfuFailed.class) {
					moveToStep(WizardStep_Scan.class);
				}
			} else if (newState == BluetoothAdapter.STATE_ON) {
				// Rescans only when this step is on screen, after a 300 ms delay that goes through
				// the token-based post.
				if (getCurrentStep() == WizardStep_Scan.this) {
					startScan(300);
				}
			}
		}

		@Override
		public void onDeviceFound(BluetoothDevice device, int rssi, List<UUID> hintUuids) {
			// The adapter drops repeat reports of the same address, so a device advertising many
			// times appears once.
			deviceAdapter.addScannedDevice(device);
		}

		@Override
		public void onScanStopped() {
			setBleState(BLE_STATE_READY, false);
			// A scan stopped by onStop or onLeaveStep sets mIsScanInterrupted, so only a scan that
			// ends by itself with an empty list is reported as "no devices found".
			if (!mIsScanInterrupted && deviceAdapter.getCount() == 0) {
				showNoDevicesFound();
			}
		}

		@Override
		public void onScanStarted() {
			setBleState(BLE_STATE_SCANNING, false);
			// Each new scan starts from an empty list.
			deviceAdapter.clear();
		}
	};

	private final BleScanner.ScanFilter scanFilter = new BleScanner.ScanFilter() {
		@Override
		public boolean matches(String btDeviceName, String btDeviceAddress, List<UUID> hintUuids) {
			// A device passes if any advertised service UUID other than IGNORED_SERVICE is
			// recognised by the catalog matcher together with the device name; an empty UUID list
			// never matches.
			for (UUID uuid : hintUuids) {
				if (!uuid.equals(BleUuids.IGNORED_SERVICE)) {
					Object match = DeviceCatalog.DEVICE_MATCHER.findMatch(
							null, uuid, btDeviceName, null);
					if (match != null) {
						return true;
					}
				}
			}
			return false;
		}
	};

	private final BleEventAdapter gattCallback = new BleEventAdapter()
	{
		@Override
		public void onConnectionStateChanged(BleGattConnection connection, BleDevice device, int failReason, int state) {
			// The row is updated before the switch, so its connecting or connected label shows
			// even when the step state does not change.
			deviceAdapter.updateDevice(device, state);

			switch (state) {
				// State 0 with a non-zero failReason counts as a failed attempt; state 0 with
				// failReason 0 is not counted.
				case 0:
					if (failReason != 0) {
						failedConnectCount++;
					}
					break;
				case 1:
				// States 1 and 2 move to SELECTED. Because force is false, this does nothing if
				// the state is already SELECTED, so the 60 s timeout is not restarted by repeated
				// callbacks.
				case 2:
					setBleState(BLE_STATE_SELECTED, false);
					break;
			}
		}

		@Override
		public void onCharacteristicValue(BleGattConnection connection, UUID charUuid, Object value) {
			// Requires onDeviceInfo to have run first. The first characteristic value after that
			// completes the step: DONE cancels the timeout before the move to the confirm step.
			if (getCurrentStep() == WizardStep_Scan.this && mBleState == BLE_STATE_INFO_RECEIVED) {
				setBleState(BLE_STATE_DONE, false);
				moveToStep(WizardStep_Confirm.class);
				deviceAdapter.clear();
			}
		}

		@Override
		public void onDeviceInfo(BleGattConnection connection, BleDeviceInfo info) {
			BleDevice d = connection.getDevice();
			setBleState(BLE_STATE_INFO_RECEIVED, false);
			// The serial number and firmware version are kept in the fields declared at the end of
			// the class.
			mDeviceSerialNo = new String(info.getSerialNumber());
			mDeviceSwVersion = new String(info.getFirmwareVersion());
			// Re-passes the device's own connection state, so only the row's info and rssi are
			// refreshed.
			deviceAdapter.updateDevice(connection.getDevice(), d.connectionState);
		}
	};

	/** MUST-HAVE constructor for reflection creation */
	@Keep
	public WizardStep_Scan() {
	}

	@Override
	public void onLeaveStep(int reason) {
		// For reason 0, an active scan is stopped and marked interrupted so onScanStopped does not
		// report an empty result. If a device had already been selected, the activity's scan is
		// stopped instead, and any pending matcher replaces the active one. For every reason, the
		// list is cleared, the GATT callback is unregistered and the timeout is cancelled.
		SetupWizardActivity w = (SetupWizardActivity) getActivity();
		if (reason == 0) {
			if (bleScanner.isScanning(true)) {
				mIsScanInterrupted = true;
				bleScanner.stopScan();
			} else if (mBleState >= BLE_STATE_SELECTED) {
				w.stopScan(false);
			}

			if (w.pendingMatcher != null) {
				w.deviceMatcher = w.pendingMatcher;
			}
		}

		deviceAdapter.clear();
		w.setProfileCallback(null);

		getHandler().removeCallbacks(scanTimeoutTask);
	}

	@Override
	public void onEnterStep() {
		// Registers gattCallback so the activity's connection events reach this step; onLeaveStep
		// removes it again.
		SetupWizardActivity w = (SetupWizardActivity) getActivity();
		w.setCancelEnabled(true);
		w.setProfileCallback(gattCallback);

		WizardButtonStep wizardButtonFragment = (SetupWizardFragment) getWizardFragment();
		wizardButtonFragment.setButtonStates(4, 4);
		wizardButtonFragment.updateButtons();

		titleView.setText(getString(R.string.pair_title));
		subtitleView.setText(getString(R.string.pair_desc_scan));

		// Each visit starts with a fresh failure count and result code.
		failedConnectCount = 0;
		mBleResultCode = 0;
		deviceAdapter.clear();

		locationDialogShown = false;

		// Back leads to the power-check step if the activity reports deviceReady, otherwise to the
		// Reset step.
		setBackStep(w.deviceReady ? WizardStep_CheckPower.class : WizardStep_Reset.class, null);

		w.stopScan(true);

		// If any prerequisite is missing, checkPrerequisites has already shown its prompt, and the
		// scan is retried from onActivityResult or onRequestPermissionsResult when that prompt
		// returns.
		if (checkPrerequisites(true)) {
			setBleState(BLE_STATE_READY, true);

			// performClick goes through the scan button listener, so the scan starts after the
			// same 100 ms delay as a manual tap.
			if (deviceAdapter.getCount() == 0 || mIsScanInterrupted) {
				// trigger scan, then display a spinner
				scanButton.performClick();
			}
		} else {
			setBleState(BLE_STATE_NOT_READY, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the title and subtitle are bound here; the remaining views and the scanner are set
		// up in onViewCreated.
		View view = inflater.inflate(R.layout.layout_fragment_scan, container, false);
		titleView = view.findViewById(R.id.title);
		subtitleView = view.findViewById(R.id.message);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each returning screen clears the interrupted flag. After the enable-Bluetooth request,
		// the scan waits 300 ms and only runs on RESULT_OK; the location screens rescan at once,
		// but only if the condition is now satisfied.
		if (requestCode == REQUEST_ENABLE_BLE) {
			mIsScanInterrupted = false;

			if (resultCode == FragmentActivity.RESULT_OK) {
				startScan(300);
			}
		} else if (requestCode == REQUEST_LOCATION_PERMISSION) {
			mIsScanInterrupted = false;

			if (ByteUtils.hasLocationPermission(getActivity())) {
				startScan(0);
			}
		} else if (requestCode == REQUEST_LOCATION_SOURCE_SETTINGS) {
			mIsScanInterrupted = false;

			if (ByteUtils.isLocationEnabled(getActivity())) {
				startScan(0);
			}
		}
	}

	@Override
	public void onDestroyView() {
		if (bleScanner != null) {
			bleScanner.shutdown();
		}
		super.onDestroyView();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		FragmentActivity activity = (FragmentActivity) getActivity();
		if (requestCode == REQUEST_LOCATION_PERMISSION) {
			// An empty result means the request was cancelled, and nothing else happens.
			if (grantResults.length <= 0) {
				// interrupted
			} else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mIsScanInterrupted = false;
				startScan(0);
			} else {
				// 使用者若按永不詢問, 下次 requestPermissions() 不彈 dialog 直接 fail
				showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
						activity, Manifest.permission.ACCESS_COARSE_LOCATION);

				// The denial dialog's Settings button opens the app-details screen with
				// REQUEST_LOCATION_PERMISSION, so on return onActivityResult rechecks the
				// permission and scans if it was granted.
				StringBuffer b = new StringBuffer()
						.append(getString(R.string.permission_location_deny)).append("\n\n")
						.append(getString(R.string.permission_location_reason));

				new AlertDialog.Builder(new ContextThemeWrapper(
						getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert))
						.setIcon(R.drawable.icon)
						.setTitle(R.string.permission_location_title)
						.setMessage(b.toString())
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// nothing
									}
								})
						.setPositiveButton(R.string.settings,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String packageName = getActivity().getPackageName();
										Intent intent = new Intent(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
												Uri.parse("package:" + packageName));
										startActivityForResult(intent, REQUEST_LOCATION_PERMISSION);
									}
								}).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-runs the whole entry sequence only when this step is current and a scan was cut
		// short, for example by onStop.
		if (getCurrentStep() == this && mIsScanInterrupted) {
			onEnterStep();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the listed devices under "device-list" so the adapter constructor can restore
		// them.
		deviceAdapter.saveState(savedInstanceState);
	}

	@Override
	public void onStop() {
		// Marking the scan interrupted makes onResume restart it and keeps onScanStopped from
		// treating the stop as "nothing found".
		if (bleScanner.isScanning(true)) {
			mIsScanInterrupted = true;
			bleScanner.stopScan();
		}
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bleScanner = new BleScanner(getActivity());
		bleScanner.setListener(scanCallback);

		scanButton = view.findViewById(R.id.scan_button);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A manual tap rescans after 100 ms.
				startScan(100);
			}
		});

		progressBar = view.findViewById(R.id.scan_progress);
		deviceListView = view.findViewById(R.id.device_list);
		// Restores the list from savedInstanceState when there is one.
		deviceAdapter = new DeviceListAdapter(getActivity(), savedInstanceState);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onDeviceClicked(view);
			}
		});

		// Forced so the widgets are set even though mBleState may already hold the same value.
		setBleState(bleScanner.isAdapterEnabled() ? BLE_STATE_READY : BLE_STATE_NOT_READY, true);
	}

	/**
	 * Checks run in the order Bluetooth, location permission, location service, and return false
	 * at the first that fails; with prompt set, only that one prompt is shown. The permission
	 * rationale dialog appears only while showPermissionRationale is true, which
	 * onRequestPermissionsResult updates after a denial.
	 */
	private boolean checkPrerequisites(boolean prompt) {
		FragmentActivity activity = (FragmentActivity) getActivity();

		// checking BLE
		if (!bleScanner.isAdapterEnabled()) {
			if (prompt) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, REQUEST_ENABLE_BLE);
			}
			return false;
		}

		// checking location service permission
		if (!ByteUtils.hasLocationPermission(activity)) {
			if (prompt) {
				if (showPermissionRationale) {
					new AlertDialog.Builder(new ContextThemeWrapper(activity,
							android.R.style.Theme_DeviceDefault_Light_Dialog_Alert))
							.setTitle(R.string.permission_location_title)
							.setMessage(R.string.permission_location_reason)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
													REQUEST_LOCATION_PERMISSION);
										}
									}).show();
				} else {
					requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
							REQUEST_LOCATION_PERMISSION);
				}
			}
			return false;
		}

		// checking location service on status
		if (!ByteUtils.isLocationEnabled(activity) && !locationDialogShown) {
			if (prompt) {
				new AlertDialog.Builder(new ContextThemeWrapper(activity,
						android.R.style.Theme_DeviceDefault_Light_Dialog_Alert))
						.setTitle(R.string.location_service)
						.setMessage(R.string.location_service_off_desc)
						.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(intent, REQUEST_LOCATION_SOURCE_SETTINGS);
							}
						})
						.show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Hands the device to the activity, then moves to SELECTED, which starts the 60 s timeout.
	 */
	private void connectDevice(BleDevice device) {
		SetupWizardActivity w = (SetupWizardActivity) getActivity();

		w.selectDevice(device, 100);

		setBleState(BLE_STATE_SELECTED, false);
	}

	private void onDeviceClicked(View itemView) {
		// getView stores each row's BleDevice as the view tag.
		BleDevice device = (BleDevice) itemView.getTag();
		// Stops only a scan that is still running, before connecting.
		stopScan();
		connectDevice(device);
	}

	private android.os.Handler getHandler() {
		// The activity's handler is shared, so the timeout and delayed scans posted here can be
		// removed by onLeaveStep through the same handler.
		return ((SetupWizardActivity)getActivity()).handler;
	}

	/**
	 * Shows info of having no device found.
	 */
	private void showNoDevicesFound() {
		mBleResultCode = 1;
		moveToStep(WizardStep_ScanProblem.class);
	}

	/**
	 * Returns early on an unchanged state unless forced; force is used when the widgets must be
	 * refreshed anyway. Only SELECTED and DONE touch the timer. SELECTED removes any pending
	 * timeout and posts a new one, so it never stacks.
	 */
	private void setBleState(int newState, boolean force) {
		int oldState = mBleState;
		if (!force && newState == oldState) {
			return;
		}

		Handler h = getHandler();
		mBleState = newState;
		updateScanUi();

		// apply state machine
		switch (newState)
		{
			case BLE_STATE_SELECTED:
				h.removeCallbacks(scanTimeoutTask);
				h.postDelayed(scanTimeoutTask, FORCE_STOP_BLE_SCAN_TIMEOUT);
				break;
			case BLE_STATE_DONE:
				h.removeCallbacks(scanTimeoutTask);
				break;
		}
	}

	private void startScan(int delay) {
		// With delay > 0, the method posts itself again with delay 0; only that call checks
		// prerequisites and starts BleScanner. Either way, the interrupted flag is cleared and the
		// activity's own scan is stopped first.
		mIsScanInterrupted = false;

		((SetupWizardActivity) getActivity()).stopScan(false);

		if (delay > 0) {
			CommonUtils.postAtTimeOrReplace(getHandler(), new Runnable() {
				@Override
				public void run() {
					startScan(0);
				}
			}, scanToken, delay, true);
		} else if (checkPrerequisites(true)) {
			if (bleScanner.startScan(0, scanFilter)) {
				// onScanStarted also sets SCANNING; because force is false, whichever call comes
				// second does nothing.
				setBleState(BLE_STATE_SCANNING, false);
			}
		}
	}

	private void stopScan() {
		if (mBleState == BLE_STATE_SCANNING) {
			bleScanner.stopScan();
		}
	}

	/**
	 * INFO_RECEIVED and DONE have no case, so the widgets keep the settings of the previous state.
	 */
	private void updateScanUi() {
		switch (mBleState) {
			case BLE_STATE_NOT_READY:
				deviceAdapter.clear();
				scanButton.setEnabled(true);
				progressBar.setVisibility(View.GONE);
				deviceListView.setEnabled(false);
				break;

			case BLE_STATE_READY:
				scanButton.setEnabled(true);
				progressBar.setVisibility(View.INVISIBLE);
				deviceListView.setEnabled(true);
				break;

			case BLE_STATE_SCANNING:
				scanButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				deviceListView.setEnabled(true);
				break;

			case BLE_STATE_SELECTED:
				scanButton.setEnabled(false);
				progressBar.setVisibility(View.INVISIBLE);
				deviceListView.setEnabled(false);
				break;

			case BLE_STATE_CONNECTED:
				scanButton.setEnabled(true);
				progressBar.setVisibility(View.INVISIBLE);
				deviceListView.setEnabled(false);
				break;
		}
	}

	/**
	 * devices is the same ArrayList handed to ArrayAdapter, so findByAddress, saveState and
	 * restoreState work on the adapter's live contents. Entries are unique by address and sorted
	 * by display name.
	 */
	private class DeviceListAdapter extends ArrayAdapter<BleDevice>
	{
		private final Context context;
		private final List<BleDevice> devices;
		/**
		 * Icons cached per device UUID and created lazily in getView.
		 */
		private Map<UUID, Drawable> iconCache;

		final Comparator<BleDevice> nameComparator = new Comparator<BleDevice>() {
			@Override
			public int compare(BleDevice lhs, BleDevice rhs) {
				// Plain String.compareTo, so the order is case-sensitive.
				return lhs.getDisplayName().compareTo(rhs.getDisplayName());
			}
		};

		public DeviceListAdapter(Context context, int resource, ArrayList<BleDevice> objects) {
			super(context, resource, objects);
			this.context = context;
			this.devices = objects;
		}

		public DeviceListAdapter(Context context, Bundle savedInstanceState) {
			this(context, R.layout.item_device, new ArrayList<BleDevice>());
			restoreState(savedInstanceState);
		}

		/**
		 * Adds a scanned device unless it is already listed.
		 *
		 * @param device raw Bluetooth device
		 */
		public void addScannedDevice(BluetoothDevice device) {
			// Only unknown addresses are wrapped as BleDevice and added.
			BleDevice saved = findByAddress(device.getAddress());
			if (saved == null) {
				saved = BleDevice.create(device, DeviceCatalog.DEVICE_MATCHER);
				add(saved);
			}
		}

		@Override
		public void add(BleDevice object) {
			// The address check is repeated here so direct add calls stay duplicate-free. A
			// display name from the matcher's table, keyed by Bluetooth name, overrides the shown
			// name. Notification is suppressed during super.add, so the following sort produces
			// the single list refresh.
			BleDevice saved = findByAddress(object.getAddress());
			if (saved == null) {
				String name = DeviceCatalog.DEVICE_MATCHER.displayNames.get(object.getBluetoothName());
				if (name != null) {
					object.setCustomName(name);
				}

				setNotifyOnChange(false);
				super.add(object);
				setNotifyOnChange(true);

				// 加入後排序
				sort(nameComparator);
			}
		}

		/**
		 * Linear search by address; returns null when the device is not listed.
		 */
		public BleDevice findByAddress(String address) {
			for (BleDevice device : devices) {
				if (device.getAddress().equals(address)) {
					return device;
				}
			}
			return null;
		}

		/**
		 * A null bundle leaves the list empty. Saved items go straight into the backing list,
		 * without the add path's rename and sort, because they were saved after both had been
		 * applied.
		 */
		public void restoreState(Bundle savedInstanceState) {
			if (savedInstanceState == null) {
				return;
			}

			clear();

			ArrayList<BleDevice> items = savedInstanceState.getParcelableArrayList("device-list");
			if (items != null) {
				devices.addAll(items);
				notifyDataSetChanged();
			}
		}

		public void saveState(Bundle outState) {
			// The cast holds because devices is always the ArrayList built by the second
			// constructor.
			outState.putParcelableArrayList("device-list", (ArrayList<BleDevice>) devices);
		}

		/**
		 * Updates Bluetooth device info in list.
		 *
		 * @param device Bluetooth device
		 */
		public void updateDevice(BleDevice device, int connectionState) {
			// Devices not in the list are ignored. State and rssi are always copied, but device
			// info only when present, so a null never wipes earlier info.
			BleDevice saved = findByAddress(device.getAddress());
			if (saved == null) {
				return;
			}

			// overwrite device info data
			BleDeviceInfo info = device.getDeviceInfo();
			saved.connectionState = connectionState;
			saved.rssi = device.rssi;
			if (info != null) {
				saved.setDeviceInfo(info);
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through convertView, and icons come from the activity once per
			// UUID. States 0 and 3 render alike, 1 shows a spinner with the connecting label, and
			// 2 shows the connected label. The tag is set last so onDeviceClicked can read the
			// row's device.
			SetupWizardActivity activity = (SetupWizardActivity) getActivity();
			View view;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_device, parent, false);
			} else {
				view = convertView;
			}

			if (iconCache == null) {
				iconCache = new HashMap<>();
			}

			BleDevice device = getItem(position);
			ImageView image = view.findViewById(R.id.item_imageview);
			TextView name = view.findViewById(R.id.item_textview);
			TextView state = view.findViewById(R.id.item_state_textview);
			TextView address = view.findViewById(R.id.item_address_textview);
			ImageView next = view.findViewById(R.id.item_next_step_imageview);
			ProgressBar progress = view.findViewById(R.id.item_progressbar);

			Drawable drawable = iconCache.get(device.uuid);
			if (drawable == null) {
				drawable = activity.getStepDrawable(device.uuid);
				iconCache.put(device.uuid, drawable);
			}

			image.setImageDrawable(drawable);
			name.setText(device.getDisplayName());
			address.setText(device.getAddress());

			switch (device.connectionState) {
				case 0:
					state.setText("");
					next.setVisibility(View.VISIBLE);
					progress.setVisibility(View.INVISIBLE);
					break;
				case 1:
					state.setText(R.string.device_connecting);
					state.setTextColor(Color.BLUE);
					next.setVisibility(View.INVISIBLE);
					progress.setVisibility(View.VISIBLE);
					break;
				case 2:
					state.setText(R.string.device_connected);
					state.setTextColor(Color.BLUE);
					next.setVisibility(View.VISIBLE);
					progress.setVisibility(View.INVISIBLE);
					break;
				case 3:
					state.setText("");
					next.setVisibility(View.VISIBLE);
					progress.setVisibility(View.INVISIBLE);
					break;
			}

			view.setTag(device);

			return view;
		}
	}

	/**
	 * This field and mDeviceSwVersion are filled by gattCallback.onDeviceInfo.
	 */
	@PersistProperty
	private String mDeviceSerialNo;

	@PersistProperty
	private String mDeviceSwVersion;
}
