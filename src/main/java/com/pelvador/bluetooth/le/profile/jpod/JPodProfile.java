package com.pelvador.bluetooth.le.profile.jpod;

import android.content.Context;
import android.nfc.FormatException;
import android.os.Looper;
import android.os.Message;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleSupport;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.ResultCallback;
import com.pelvador.bluetooth.le.callback.BleEventListener;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.gatt.BleProfile;
import com.pelvador.bluetooth.le.gatt.ConnectionManager;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.cycling.CyclingFeature;
import com.pelvador.bluetooth.le.profile.cycling.CyclingProfile;
import com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage;

import app.util.ProgressTracker;
import app.util.Span;

import java.util.List;
import java.util.UUID;

/**
 * Implementation of JPod Bluetooth profile
 */
public class JPodProfile extends CyclingProfile {
	/**
	 * Default filter that keeps every record; setFilter falls back to it when given null, so the
	 * service's filter field never holds null.
	 */
	static final ItemFilter ACCEPT_ALL = new ItemFilter() {
		@Override
		public boolean accept(int type, long timestamp) {
			return true;
		}
	};
	
	static int versionClass = 1;

	/**
	 * Only the trailing letter is compared, so a valid version ending in 'P' or any later letter
	 * passes; an invalid version gives false.
	 */
	public static boolean isAtLeastP(String version) {
		if (!isValidVersion(version)) return false;
		return version.charAt(version.length() - 1) >= 'P';
	}
	
	public static boolean isMVersion(String version) {
		if (!isValidVersion(version)) return false;
		return version.charAt(version.length() - 1) == 'M';
	}

	public static interface ItemFilter {
		boolean accept(int type, long timestamp);
	}

	private EpoUpdater updater;

	public int flag;

	private int currentState = 0;

	public static int mode = 2;

	/** 0 leaves the watch's live measures unparsed; nothing sets it, so they are parsed. */
	static int enabledMode = 1;

	/** Steps per counted action in activity records; 0 means the default of 2. */
	static int defaultStepSize;

	/**
	 * 
	 * @param context Application context
	 * @param address MAC address of remote device
	 * @param looper Handler {@link Looper} of the caller thread, for posting callback events
	 */
	public JPodProfile(Context context, String address, Looper looper) {
		super(context, address, looper);
	}
	
	/**
	 * Returns negative, zero or positive like a comparator, or Integer.MIN_VALUE when either
	 * string is not a valid version (a null argument also ends here, since split throws outside
	 * the try).
	 */
	public static int compareVersions(String vA, String vB) {
		// Splits on dots and capital letters, so "1.0.1404.28C" gives the four numbers 1, 0, 1404,
		// 28.
		String[] p1 = vA.split("[\\.[A-Z]]");
		String[] p2 = vB.split("[\\.[A-Z]]");
		try {
			if (!isValidVersion(vA)) throw new FormatException("Invalid JPod version " + vA);
			if (!isValidVersion(vB)) throw new FormatException("Invalid JPod version " + vB);
			for (int i=0; i<4; i++) {
				int iA = Integer.valueOf(p1[i]);
				int iB = Integer.valueOf(p2[i]);
				if (iA == iB) continue;
				// Difference of the first unequal part, e.g. 1404 vs 1410 gives -6.
				return iA - iB;
			}
			// compare last level
			return vA.charAt(vA.length()-1) - vB.charAt(vB.length()-1);
		} catch (Exception e) {
			return Integer.MIN_VALUE;
		}
	}

	public static boolean isValidVersion(String version) {
		// Accepted form is one or two digits, one digit, four digits, two digits, then one capital
		// letter, e.g. "1.0.1404.28C".
		return version.matches("^\\d{1,2}\\.\\d\\.\\d{4}\\.\\d{2}[A-Z]$");
	}

	/**
	 * Verify that a feature index is in range
	 * @param level Feature index
	 * @return true if level is valid
	 */
	static boolean isValidLevel(int level) {
		return level >= 0 && level < 4;
	}

	/**
	 * Determine algorithm version class for the device firmware version
	 * @param info Extended information instance
	 */
	private void setVersionClass(BleDeviceInfo info) {
		// identify device class, by its firmware revision
		versionClass = compareVersions(info.getFirmwareVersion(), "1.0.1404.28C") >= 0 ? 1 : 2;
	}

	protected JPodMemoryLayout layout = new JPodMemoryLayout(null);

	@Override
	protected boolean handleGattMessage(Message msg) {
		BleEventListener listener = getListener();
		if (listener == null) {
			return false;
		}

        if (listener instanceof PodListener) {
        	boolean handled = true;
        	PodListener cb = (PodListener) getListener();

	        switch (msg.what) {
	        // Device info arrived: the parent handles it first, then the layout is rebuilt for the
	        // device and, on the small flash model, the version class is set.
	        case 2: {
	        	handled = super.handleGattMessage(msg);
	        	BleDevice device = getDevice();
	        	BleDeviceInfo devInfo = (BleDeviceInfo)msg.obj;
	        	layout.configure(getDevice());
	        	if (BleUuids.SMALL_FLASH_MODEL.equals(device.uuid)) {
	        		setVersionClass(devInfo);
	        	}
	        	break;
	        }
	        case 10:
	        	cb.onConnected(this, msg.arg1);
	        	break;
	        case 11:
	        	cb.onSteps(this, msg.arg1, msg.arg2);
	        	break;
	        case 100:
	        	cb.onTimeSync(this, (Long) msg.obj, msg.arg1);
	        	break;
	        case 101:
	        	cb.onDisconnected(this, msg.arg1);
	        	break;
	        case 102: {
	        	LocationData location = (LocationData)msg.obj;
	        	cb.onDevice(this, location, msg.arg1);
	        	if (mode == 0) {
	        		int value = location.location;
	        	}
	        	break;
	        }
	        case 103:
	        	cb.onDaySummary(this, msg.arg1, (DaySummary)msg.obj, msg.arg2);
	        	break;
	        case 104:
	        	cb.onJumps(this, msg.arg1, msg.arg2);
	        	break;
	        case 105:
	        	cb.onData(this, msg.obj, msg.arg1);
	        	break;
	        case 106:
	        	cb.onAck(this, msg.arg1);
	        	break;
	        case 109:
	        	cb.onRevos(this, msg.arg1, msg.arg2);
	        	break;
	        case 110:
	        	cb.onStatus(this, msg.arg1, msg.arg2);
	        	break;
	        case 111:
	        	cb.onRecord(this, (JPodRecord)msg.obj, msg.arg1);
	        	break;
	        case 112:
	        	cb.onFinish(this);
	        	break;
	        case 120:
	        	cb.onSensorStatus(this, msg.arg1);
	        	break;
	        case 121:
	        	cb.onPosition(this, (AccelSample)msg.obj);
	        	break;
	        case 122:
	        	cb.onReset(this);
	        	break;
	        case 130:
	        	cb.onError(this, msg.arg1, (ProgressTracker)msg.obj);
	        	break;
	        case 140:
	        	cb.onBattery(this, msg.arg1);
	        	break;
	        case 141:
	        	cb.onProgress(this, msg.arg1, msg.arg2);
	        	break;
	        case 142:
	        	cb.onRawData(this, msg.arg1, (byte[])msg.obj);
	        	break;
	        case 143:
	        	cb.onTransferDone(this);
	        	break;
	        // Codes not listed fall back to the parent so its own events still reach the listener.
	        default:
	        	handled = super.handleGattMessage(msg);
	        }
	        return handled;
        }

        // Listeners that are not a PodListener only get the parent's handling.
        return super.handleGattMessage(msg);
	}

	@Override
	protected void createProfiles() {
		service = new JPodServiceManager(context);
		initProfiles(new BleProfile[] {
			service
		}, 3);
	}

	/**
	 * Process a series of raw records to normalise
	 * @param records Records to be added
	 * @param list A resulting list
	 */
	public void processRecords(List<JPodRecord> records, List<JPodRecord> list) {
		try {
			// feature index 1 is the downloader
			RecordService downloader = (RecordService)((JPodServiceManager)service).getFeature(1);
			downloader.processRecords(records, list);
		} catch (Exception e) {
		}
	}

	/**
	 * Refresh update for EPO data
	 * @param force Ignores expiration time if true
	 * @param callback Callback to receive result
	 */
	public void updateEpo(boolean force, ResultCallback callback) {
		RecordService downloader = (RecordService)((JPodServiceManager)service).getFeature(1);
		// When the downloader is not ready or already busy, the callback gets the profile
		// validation result instead of an update.
		if (!downloader.isReady() || downloader.isActive()) {
			if (callback != null) {
				callback.onResult(null, null, validateProfile(service));
			}
			return;
		}

		// The updater is made once and tied to the downloader found at first use.
		if (updater == null) {
			updater = new EpoUpdater(downloader);
		}
		updater.checkAndUpdateEpoData(force, callback);
	}

	/**
	 * Enable or disable RG/GPS functions
	 * @param rg RG-chip on/off
	 * @param gps GPS-chip on/off
	 */
	public void requestFlags(boolean rg, boolean gps) {
		// The accelerometer is always switched on and the fourth flag off here.
		requestMask(true, rg, gps, false);
	}
	
	/**
	 * Request the device to switch its functions on or off.
	 * Error 200 is reported when not connected, 101 when the command was not sent.
	 */
	public void requestMask(boolean accel, boolean rg, boolean gps, boolean gsm) {
		JPodServiceManager svc = (JPodServiceManager)service;

        int errCode = 0;
        PodListener cb = (PodListener)getListener();

        // State 2 counts as connected; this check, the 200/101 codes and the listener report
        // repeat in requestStop, resetTo and syncDate, each through a different callback.
        boolean connected = getState() == 2;
        if (!connected) errCode = 200;
		else if (svc.sendMask(accel, rg, gps, gsm)) {
		} else errCode = 101;
        if (errCode != 0) {
			if (cb != null) {
				// Failure is reported through onRevos with 22 as the first argument.
				cb.onRevos(this, 22, errCode);
			}
        }
	}

	/**
	 * Select active device, or unselect all devices.
	 * @param select Device is selected if true, or unselect otherwise
	 */
	public void bindDevice(boolean select) {
		JPodServiceManager svc = (JPodServiceManager)service;
		BleDevice device = null;
		if (select) {
			device = getDevice();
			if (device == null) return;
		}

		// A null device is passed on when unselecting.
		svc.selectDevice(device);
	}

	@Override
	public void onConnectionStateChanged(BleGattConnection connection, BleDevice device, int status, int newState) {
		JPodServiceManager svc = (JPodServiceManager)service;
		switch (newState) {
		// On state 1 the clock is reset before the feature is picked, and the stored feature index
		// is selected only when status is 0.
		case 1:
			svc.clock.reset(true);
			svc.clock.setProfile(device.uuid);
			JPodBleProfile.resetState();
			if (status == 0) {
				svc.selectFeature(currentState, true);
			}
			break;
		case 0:
			// Live data is dropped on state 0 only while flag is 0.
			if (flag == 0) {
				svc.data = null;
			}
			break;
		}

		super.onConnectionStateChanged(connection, device, status, newState);
	}

	public int getActiveIndex() {
		JPodServiceManager svc = (JPodServiceManager)service;
		CyclingFeature feature = svc.getActiveFeature();
		if (feature != null) return feature.getIndex();
		// Without an active feature the stored index is returned, which may be one not yet
		// applied.
		return currentState;
	}

	/** Abort the current process */
	public void requestStop() {
		JPodServiceManager svc = (JPodServiceManager)service;

        int errCode = 0;
        PodListener cb = (PodListener)getListener();

        boolean connected = getState() == 2;
        if (!connected) errCode = 200;
		else if (svc.sendStop()) {
		} else errCode = 101;
        if (errCode != 0) {
			if (cb != null) {
				cb.onTimeSync(this, -1L, errCode);
			}
        }
	}

	public int getDelay() {
		BleDevice device = getDevice();
		UUID serviceUuid = device != null ? device.uuid : null;
		if (BleUuids.LARGE_FLASH_MODEL.equals(serviceUuid)
 || BleUuids.LARGE_FLASH_MODEL_2.equals(serviceUuid)
 || BleUuids.EXTENDED_FLASH_MODEL_1.equals(serviceUuid)
 || BleUuids.EXTENDED_FLASH_MODEL_2.equals(serviceUuid)
 || BleUuids.EXTENDED_FLASH_MODEL_3.equals(serviceUuid)
 || BleUuids.EXTENDED_FLASH_MODEL_4.equals(serviceUuid)) {
			// Large and extended flash models need a higher level (90) than the others (70); in
			// forced mode both drop to 40.
			return BleSupport.isForced() ? 40 : 90;
		}

		return BleSupport.isForced() ? 40 : 70;
	}

	/**
	 * Get address span of live data
	 * @return Data address span
	 */
	public Span getSpan() {
		BleDevice device = getDevice();
		if (device == null || device.getDeviceInfo() == null) {
			return Span.EMPTY;
		}
		// Reading rssi against 2 gates the span; an empty firmware string also gives an empty
		// span.
		if (device.rssi != 2
				|| device.getDeviceInfo().getFirmwareVersion().length() == 0) {
			return Span.EMPTY;
		}

		return layout.getRegionThree().span;
	}

	/**
	 * Verify that settings were transmitted to the device since connection occurred
	 * @return true if settings were sent
	 */
	public boolean isSettingsReady() {
		JPodServiceManager svc = (JPodServiceManager)service;
		return svc.clock.isConfigured();
	}

	/**
	 * Verify that basic settings were written to the device
	 * @return true if base settings are configured
	 */
	public boolean isBaseReady() {
		BaseProfile base = (BaseProfile)(((JPodServiceManager)this.service).getFeature(0));
		return base.isBaseConfigured();
	}

	/** Store the current header information in persistent storage. */
	public void persist() {
		((JPodServiceManager)service).persistHeader();
	}

	/**
	 * Switch operation mode, reconnecting if the device is connected
	 * @param state New feature index
	 * @return true if successful
	 */
	public boolean switchFeature(int state) {
		boolean connected = getState() == 2;
		if (connected) {
			boolean active = getActiveIndex() == state;
			// Asking for the feature already active does nothing and needs no reconnect.
			if (active) return true;
			// The index is stored before reconnecting so the connection handler selects it; an
			// invalid index is ignored and the reconnect still happens.
			applyState(state);
			return ConnectionManager.getInstance().resetAndConnect(this) == 0;
		}
		return applyState(state);
	}

	/**
	 * Request remote device to reset to the specified mode
	 * @param seek operating mode to activate
	 */
	public void resetTo(int seek) {
		JPodServiceManager svc = (JPodServiceManager)service;

        int errCode = 0;
        PodListener cb = (PodListener)getListener();

        boolean connected = getState() == 2;
        if (!connected) errCode = 200;
		else if (svc.sendReset(seek)) {
		} else errCode = 101;
        if (errCode != 0) {
			if (cb != null) {
				cb.onDisconnected(this, errCode);
			}
        }
	}

	/**
	 * @see #switchFeature(int)
	 */
	public boolean applyState(int state) {
		if (isValidLevel(state)) {
			// Only indexes 0 to 3 are stored, matching the four features the service creates.
			currentState = state;
			return true;
		}
		return false;
	}

	/**
	 * Set current record filter
	 * @param filter Interface for filter, or null to accept all records
	 */
	public void setFilter(ItemFilter filter) {
		JPodServiceManager svc = (JPodServiceManager)service;
		svc.filter = filter != null ? filter : ACCEPT_ALL;
	}

	/**
	 * Send base settings to the remote device
	 * @param sync Passed on to the base feature
	 * @return true if tasks were scheduled
	 */
	public boolean configure(boolean sync) {
		// Settings are sent only while the profile state is 22.
		if (getProfileState() != 22) {
			return false;
		}
		JPodServiceManager svc = (JPodServiceManager) service;
		return svc.configureBase(sync);
	}

	public void startDownload(ProgressTracker progress) {
		int errCode = 0;
		boolean connected = getState() == 2;

		JPodServiceManager svc = (JPodServiceManager)service;
		PodListener cb = (PodListener)getListener();

		if (connected) {
			errCode = svc.startDownload(progress);
		} else {
			errCode = 200;
		}

		if (errCode != 0) {
			if (cb != null) {
				cb.onStatus(this, 0, errCode);
			}
		}
	}

	public void abortDownload() {
		JPodServiceManager svc = (JPodServiceManager)service;
		svc.abort();
	}
	
	/** Perform a Date sync */
	public void syncDate() {
		syncDate(0);
	}

	/** Perform a Date sync that hands the watch the key from the server's check (0: none) */
	public void syncDate(int key) {
		JPodServiceManager svc = (JPodServiceManager)service;
		
        int errCode = 0;
        PodListener cb = (PodListener)getListener();
        
        boolean connected = getState() == 2;
        if (!connected) errCode = 200;
		else if (svc.sendDateNow(key)) {
		} else errCode = 101;
        if (errCode != 0) {
			if (cb != null) {
				cb.onRevos(this, 21, errCode);
			}
        }
	}

	/** Update the firmware; refused (303) when the battery level is below the required level */
	public void startTransfer(FirmwareImage image, ProgressTracker progress) {
		int errCode = 0;
		if (image.isEmpty()) {
			errCode = 306;
		} else if (getState() == 2) {
			// Required level is the model delay plus the image's battery bias; e.g. 70 + 10 needs
			// at least 80.
			int delay = getDelay() + image.getBatBias();
			if (delay > 0) {
				int level = readProfileValue(false);
				if (level == -1) {
					// When the profile value reads -1, the device's connectionState is used as the
					// level instead.
					level = getDevice().connectionState;
				}
				if (level < delay) {
					errCode = 303;
				}
			}

			if (errCode == 0) {
				JPodServiceManager svc = (JPodServiceManager)service;
				errCode = svc.startTransfer(image, progress);
			}
		} else errCode = 200;

		PodListener cb = (PodListener)getListener();
		if (errCode != 0) {
			if (cb != null) {
				// All transfer errors, not only battery ones, go through onBattery.
				cb.onBattery(this, errCode);
			}
		}
	}

	/**
	 * Whether the device firmware takes a fragmented update (firmware level P or later).
	 */
	public boolean isUpdateAllowed() {
		BleDeviceInfo info = getDeviceInfo();
		return info != null && isAtLeastP(info.getFirmwareVersion());
	}

	/** The measure mode GpsTracker last set (1 while a workout records, 0 once it stops). */
	public int getMeasureMode() {
		return mode;
	}

	/**
	 * The build number of the firmware revision, e.g. 1404 for "1.0.1404.28C"; 0 when unknown.
	 */
	public int getFirmwareBuild() {
		BleDeviceInfo info = getDeviceInfo();
		if (info == null || info.getFirmwareVersion() == null || !isValidVersion(info.getFirmwareVersion())) return 0;
		return Integer.parseInt(info.getFirmwareVersion().split("\\.")[2]);
	}

	/** Hook for subclasses, called with a firmware image whose settings were loaded. */
	public void onSettingsLoaded(FirmwareImage image, ProgressTracker progress) {
	}
}
