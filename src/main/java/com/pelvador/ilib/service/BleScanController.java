package com.pelvador.ilib.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.CommonUtils;
import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleScanner;
import com.pelvador.bluetooth.le.BleSupport;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.DeviceCatalog;
import com.pelvador.ilib.DeviceCatalog.DeviceModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scans for the configured devices through {@link BleScanner}.
 */
class BleScanController {
	/**
	 * Listener handed to the controller when the caller passes none; every callback it inherits is
	 * left as it is in BleScanner.ScanListener.
	 */
	public static class DefaultCallback extends BleScanner.ScanListener {
		/**
		 * Called when a pending scan command is cancelled.
		 */
		public void onPendingCancelled() {
		}
	}

	private static final int STATE_DISABLED = 0;
	private static final int STATE_IDLE = 1;
	private static final int STATE_SCANNING = 2;
	private static final int STATE_BUSY = 3;

	private Handler handler;
	private DefaultCallback callback;

	private BleScanner scanner;
	/**
	 * Can read as busy while getState() reports something else: suspend() writes STATE_BUSY
	 * directly, and getState() reports busy whenever transitioning is set.
	 */
	private int state; // 0: disabled, 1: idle, 2: scanning, 3: busy
	private boolean transitioning;
	private String lastAddress;
	private int connectCount;
	private long lastConnectTime;

	private List<BluetoothDevice> configuredDevices = new ArrayList<>();
	private List<BluetoothDevice> discoveredDevices = new ArrayList<>();

	/**
	 * Counts adapter toggle attempts; toggleAdapter(..., true) starts it at 1, and the state
	 * listener gives up after it passes 4, sending the controller to idle or disabled.
	 */
	private int retryCount;
	// scan with this token so we can cancel the pending command
	private final Object token = new Object();

	private final BleScanner.ScanListener scanListener = new BleScanner.ScanListener() {
		@Override
		public void onStateChanged(int state, int reason) {
			if (!BleSupport.isAvailable()) return;

			boolean restarting = false;
			if (state == BluetoothAdapter.STATE_OFF) {
				discoveredDevices.clear();
				handler.removeCallbacks(pollRunnable);

				if (BleScanController.this.state == STATE_BUSY) {
					// A STATE_OFF reached neither from TURNING_OFF nor from ON is treated as an
					// unexpected drop while toggling, so enabling is retried after one second.
					if (reason != BluetoothAdapter.STATE_TURNING_OFF && reason != BluetoothAdapter.STATE_ON) {
						if (retryCount++ < 4) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!toggleAdapter(true, false)) {
										setState(BleScanController.this.isEnabled() ? STATE_IDLE : STATE_DISABLED);
									}
								}
							}, 1000);
						} else {
							setState(STATE_DISABLED);
						}
					} else if (!toggleAdapter(true, true)) {
						// turn the adapter back on after it was disabled by suspend()
						setState(STATE_DISABLED);
					}
				} else {
					setState(STATE_DISABLED);
				}
			} else if (state == BluetoothAdapter.STATE_ON) {
				if (BleScanController.this.state == STATE_BUSY) {
					// The same retry rule applies to ON, but here the retried action is disabling
					// the adapter, and restarting keeps the rescan below from running.
					if (reason != BluetoothAdapter.STATE_TURNING_ON && reason != BluetoothAdapter.STATE_OFF) {
						if (retryCount++ < 4) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!toggleAdapter(false, false)) {
										setState(BleScanController.this.isEnabled() ? STATE_IDLE : STATE_DISABLED);
									}
								}
							}, 1000);
							restarting = true;
						} else {
							setState(STATE_IDLE);
						}
					} else {
						setState(STATE_IDLE);
						// A clean ON after a toggle counts as a completed reset and records its
						// time.
						++connectCount;
						lastConnectTime = SystemClock.elapsedRealtime();
					}
				}

				// Every ON outside a retry ends idle and starts polling one second later, because
				// a scan only starts once the adapter is usable.
				if (!restarting) {
					setState(STATE_IDLE);
					needsScan(null);
					// we need rescan when BT is re-enabled.
					handler.removeCallbacks(pollRunnable);
					handler.postDelayed(pollRunnable, 1000);
				}
			}

			callback.onStateChanged(state, reason);
		}

		@Override
		public void onBondStateChanged(BluetoothDevice d, int bondState, int prevBondState) {
			callback.onBondStateChanged(d, bondState, prevBondState);
		}

		@Override
		public void onDeviceFound(BluetoothDevice d, int rssi, List<UUID> uuids) {
			// Scanner events that arrive outside STATE_SCANNING are dropped, so a scan stopped by
			// suspend() or reset() cannot push the state back to idle.
			if (getState() != STATE_SCANNING) {
				return;
			}
			addDevice(discoveredDevices, d);
			callback.onDeviceFound(d, rssi, uuids);
			// The scan ends early once every configured address has been seen; with no configured
			// devices this is true at once.
			if (allConfiguredFound()) {
				stopScan();
			}
		}

		@Override
		public void onScanStopped() {
			if (getState() != STATE_SCANNING) {
				return;
			}
			callback.onScanStopped();
			setState(STATE_IDLE);
		}

		@Override
		public void onScanStarted() {
			if (getState() != STATE_SCANNING) {
				return;
			}
			refreshDevices();
			callback.onScanStarted();
		}

		@Override
		public void onPairingRequest(BluetoothDevice d, int type) {
			callback.onPairingRequest(d, type);
		}
	};

	private final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			// keep polling until the adapter is enabled and a scan has been started
			if (!isEnabled() || (isIdle() && !isScanning() && !startScan(0))) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	// runs 60 sec after the adapter has been toggled
	private final Runnable restartRunnable = new Runnable() {
		@Override
		public void run() {
			// This is the watchdog for a toggle that never reported back: after 60 s it forces
			// idle and a scan if the adapter is on, or disabled otherwise.
			if (scanner.getAdapterState() == BluetoothAdapter.STATE_ON) {
				if (isScanning()) {
					return;
				}

				setState(STATE_IDLE);
				startScan(1);
			} else {
				BleScanController.this.setState(STATE_DISABLED);
			}
		}
	};

	/**
	 * @param handler may be null to create a new one
	 * @param callback may be null to use a {@link DefaultCallback}
	 */
	public BleScanController(Context context, Handler handler, DefaultCallback callback) {
		this.handler = handler != null ? handler : new Handler();
		this.callback = callback != null ? callback : new DefaultCallback();
		this.scanner = new BleScanner(context);
		scanner.setListener(scanListener);
		setState(isEnabled() ? STATE_IDLE : STATE_DISABLED);
		loadSettings(false);
	}

	private boolean toggleAdapter(boolean enable, boolean restart) {
		if (restart) {
			// A fresh reset starts at 1, so the broadcast below fires only on the first disable
			// attempt and retries do not repeat it.
			retryCount = 1;
		}

		boolean ok;
		if (enable) {
			ok = scanner.enableAdapter();
		} else {
			ok = scanner.disableAdapter();
			// announce the reset on the first attempt
			if (ok && retryCount == 1) {
				Intent broadcastIntent = new Intent("ACTION_BLUETOOTH_RESET");
				LocalBroadcastManager.getInstance(scanner.context).sendBroadcastSync(broadcastIntent);
			}
		}

		if (ok) {
			// 60 sec to restart
			CommonUtils.postRunnable(handler, restartRunnable, 60000, true);
		}
		return ok;
	}

	private void setState(int newState) {
		// Repeating the current state is a no-op, so pending runnables are not cancelled a second
		// time.
		if (newState == state) return;

		state = newState;

		// reset counter and flags on idle and disabled
		if (newState == STATE_IDLE || newState == STATE_DISABLED) {
			retryCount = 0;
			transitioning = false;
			handler.removeCallbacks(pollRunnable);
			handler.removeCallbacks(restartRunnable);
		}
	}

	/**
	 * Rebuilds {@link #discoveredDevices} from connected, scanned and configured devices.
	 */
	private void refreshDevices() {
		// The list is rebuilt from scratch: GATT-connected devices first, then scanned ones, then
		// configured devices with a known name; addDevice() drops duplicates.
		discoveredDevices.clear();

		// add devices already connected over GATT
		if (scanner.isAdapterEnabled()) {
			BluetoothManager bt = (BluetoothManager) scanner.context.getSystemService(Context.BLUETOOTH_SERVICE);
			for (BluetoothDevice d : bt.getConnectedDevices(BluetoothProfile.GATT)) {
				addDevice(discoveredDevices, d);
			}
		}

		// add devices found by scanner
		for (BluetoothDevice d : BleScanner.getScannedDevices()) {
			addDevice(discoveredDevices, d);
		}

		// add configured devices that have a known name
		for (BluetoothDevice d : configuredDevices) {
			if (BleDevice.getNameOf(d) != null) {
				addDevice(discoveredDevices, d);
			}
		}
	}

	private void addDevice(List<BluetoothDevice> deviceList, BluetoothDevice d) {
		if (d == null) return;

		boolean exist = false;
		for (BluetoothDevice bd : deviceList) {
			if (bd.equals(d)) {
				exist = true;
				break;
			}
		}

		if (!exist) deviceList.add(d);
	}

	private boolean allConfiguredFound() {
		for (BluetoothDevice d : configuredDevices) {
			if (!isFound(d.getAddress())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param address MAC address
	 * @return true if device is found by address
	 */
	private boolean isFound(String address) {
		for (BluetoothDevice d : discoveredDevices) {
			// Matching is by exact string, so the address must use the same case as
			// BluetoothDevice.getAddress().
			if (address.equals(d.getAddress())) {
				return true;
			}
		}
		return false;
	}

	public void setAddresses(String[]addresses) {
		configuredDevices.clear();
		// Empty or null entries are skipped; a null addresses array throws.
		for (String address : addresses) {
			if (!TextUtils.isEmpty(address)) {
				BluetoothDevice d = scanner.getRemoteDevice(address);
				addDevice(configuredDevices, d);
			}
		}
		refreshDevices();
	}

	/**
	 * Starts scanning for the configured devices.
	 * @param delay delay in milliseconds which can be 0 to take effect immediately
	 * @return false if fail to start scan
	 */
	public boolean startScan(int delay) {
		if (delay > 0) {
			// A delayed start only schedules the poll under token, so stopScan() can detect and
			// cancel it; it returns true without checking state.
			CommonUtils.postAtTimeOrReplace(handler, pollRunnable, token, delay, true);
			return true;
		}

		// A missing permission only triggers a broadcast; the start still goes ahead on the state
		// check below.
		if (!ByteUtils.hasLocationPermission(scanner.context)) {
			Intent intent = new Intent("ACTION_CHECK_PERMISSIONS");
			intent.putExtra("EXTRA_HINT", 1);
			LocalBroadcastManager.getInstance(scanner.context).sendBroadcast(intent);
		}

		if (getState() != 1) {
			return false;
		}

		handler.removeCallbacks(pollRunnable);

		// scan with the service UUIDs of the configured devices
		List<UUID> list = new ArrayList<>();
		// Configured devices with no matching model add no UUID, so the filter can be empty.
		for (BluetoothDevice bd : configuredDevices) {
			DeviceModel dm = DeviceCatalog.DEVICE_MATCHER.findMatch(null, null, bd.getName(), bd.getAddress());
			if (dm != null) {
				list.add(dm.serviceUuid);
			}
		}

		// Scans for up to 50 s; success moves to scanning and failure back to idle.
		boolean ok = scanner.startScan(50000, list.toArray(new UUID[0]), null);

		if (ok) setState(STATE_SCANNING);
		else setState(STATE_IDLE);

		return ok;
	}

	/**
	 * Stops a running scan or cancels a pending one.
	 */
	public void stopScan() {
		if (state == STATE_SCANNING) scanner.stopScan();
		else if (handler.hasMessages(0, token)) {
			callback.onPendingCancelled();
		}
		handler.removeCallbacks(pollRunnable);
	}

	/**
	 * @param includeGatt true to also add the device registered for {@link BleUuids#TARGET_UUID}
	 */
	public void loadSettings(boolean includeGatt) {
		WatchSettings ws = WatchSettings.getInstance(scanner.context);
		ArrayList<String> addressList = new ArrayList<>();

		// The null-keyed device becomes lastAddress and is always listed first.
		WatchSettings.SavedDevice device = ws.getDeviceInfoFor(null);
		if (device != null) {
			lastAddress = device.address;
			addressList.add(lastAddress);
		}

		if (includeGatt) {
			device = ws.getDeviceInfoFor(BleUuids.HRM);
			if (device != null) {
				addressList.add(device.address);
			}
		}

		setAddresses(addressList.toArray(new String[0]));
	}

	/**
	 * Add an existing {@link BluetoothDevice} to the discovered devices.
	 * @param d the device to add
	 */
	void addDiscovered(BluetoothDevice d) {
		addDevice(discoveredDevices, d);
	}

	/**
	 * @return 0 when disabled, 1 when idle, 2 when scanning or 3 when busy
	 */
	public int getState() {
		// report busy while the adapter is being toggled
		return transitioning ? STATE_BUSY : state;
	}

	/**
	 * @return true if the adapter is enabled
	 */
	public boolean isEnabled() {
		return scanner.isAdapterEnabled();
	}

	/**
	 * @return true if the controller is idle
	 */
	public boolean isIdle() {
		return getState() == STATE_IDLE;
	}

	/**
	 * @return true if the last configured device still needs a scan
	 */
	public boolean hasPendingAddress() {
		return !TextUtils.isEmpty(lastAddress) && needsScan(lastAddress);
	}

	/**
	 * @return true if the scan controller is idle and device with address is not found.
	 */
	public boolean needsScan(String address) {
		// Returns false unless idle with devices configured and no scan running; an empty address
		// means any configured device that has not been found.
		if (!isIdle() || configuredDevices.isEmpty()) {
			return false;
		}

		if (isScanning()) {
			return false;
		}

		if (TextUtils.isEmpty(address)) {
			if (allConfiguredFound()) {
				return false;
			}
		} else if (isFound(address)) {
			return false;
		}

		return true;
	}

	/**
	 * @return true if the BLE scanner is in scanning state
	 */
	public boolean isScanning() {
		return scanner.isScanning(true);
	}

	/**
	 * Reset the associated scanner
	 */
	public void reset() {
		stopScan();
		setState(STATE_DISABLED);
		scanner.reset();
	}

	/**
	 * Toggles the adapter to reset it.
	 * @param disable true to proceed even while disabled
	 * @return true if the adapter toggle has been started
	 */
	boolean suspend(boolean disable) {
		int state = getState();
		// A toggle already in progress refuses a second one; without disable, an off adapter is
		// refused as well.
		if (state == STATE_BUSY) {
			return false;
		}

		if (!disable && state == STATE_DISABLED) {
			return false;
		}

		boolean isEnable = isEnabled();
		if (!disable && !isEnable) {
			return false;
		}

		// transitioning is set before stopScan() so scan callbacks fired by the stop are ignored.
		transitioning = true;
		stopScan();

		int originState = this.state;
		// state is written directly to bypass setState(), which would clear the flags just set.
		this.state = STATE_BUSY;

		// Turns the adapter off when it is on and on when it is off; on failure the previous state
		// comes back and its cleanup runs.
		boolean ok = toggleAdapter(!isEnable, true);
		if (!ok) {
			setState(originState == STATE_SCANNING ? STATE_IDLE : originState);
		}

		return ok;
	}

	/**
	 * A device connected: it counts as found, so scans no longer wait for it.
	 */
	public void onDeviceConnected(String address) {
		addDiscovered(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
	}

	/**
	 * @param address the device's address, or null for the watch
	 * @return true if that device has been found or connected
	 */
	public boolean isConnected(String address) {
		if (address == null) address = lastAddress;
		return !TextUtils.isEmpty(address) && isFound(address);
	}

	/**
	 * Forgets the found devices and scans again after delay ms, so the watch is found anew.
	 */
	public void reconnect(int delay) {
		discoveredDevices.clear();
		startScan(delay);
	}

	/**
	 * @return true if devices are configured, so a lost connection is recovered by scanning
	 */
	public boolean isAutoConnect() {
		return !configuredDevices.isEmpty();
	}
}
