package com.pelvador.bluetooth.le.profile.jpod;

import android.content.Context;
import android.text.TextUtils;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.cycling.CyclingData;
import com.pelvador.bluetooth.le.profile.cycling.CyclingFeature;
import com.pelvador.bluetooth.le.profile.cycling.CyclingService;
import com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage;
import com.pelvador.bluetooth.le.profile.jpod.firmware.TransferController;
import com.pelvador.bluetooth.le.profile.sensor.DataBlock;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;

import app.util.ProgressTracker;

import java.util.UUID;

/**
 * JPod service handler, holding the features of the JPod device
 */
public class JPodServiceManager extends CyclingService implements DataBlock {
	public static final UUID SERVICE_UUID = BleUuids.buildUuid16(0x2aff);

	CyclingData data;
	PodCache cache = new PodCache();
	PodClock clock = new PodClock();
	JPodProfile.ItemFilter filter = JPodProfile.ACCEPT_ALL;

	Context context;

	/**
	 * Create the service
	 * @param context Application context to use services and storage
	 */
	public JPodServiceManager(Context context) {
		this.context = context;
		// Saved per-device values are loaded once when the service is built.
		cache.load(context);
	}

	/**
	 * @see JPodProfile#bindDevice(boolean)
	 */
	void selectDevice(BleDevice device) {
		String address = null;
		if (device != null) {
			address = device.getAddress();
		}
		// The entry for the given address is removed and the cache saved at once; with a null
		// device, null is passed as the key.
		cache.remove(address);
		cache.save(context);
	}
	
	/**
	 * Enable or disable device functions
	 * @param accel Accelerometer on/off
	 * @param rg RG-chip on/off
	 * @param gps GPS-chip on/off
	 * @param sleep Fourth function flag
	 */
	public boolean sendMask(boolean accel, boolean rg, boolean gps, boolean sleep) {
		// Any error, including no active feature or one of another type, is reported as false.
		try {
			JPodBleProfile bp = (JPodBleProfile)getActiveFeature();
			return bp.sendMask(accel, rg, gps, sleep);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Return the value saved for this device
	 * @return Saved value
	 */
	long getSavedValue() {
		BleDevice device = getProfile().getDevice();
		// Throws when there is no device, unlike saveValue, which skips that case.
		return cache.getLong(device.getAddress());
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Return the saved header of the downloader's device
	 * @return header
	 */
	JPodRecord.HeadInfo getHeadInfo() {
		// feature index 1 is the downloader
		RecordService downloader = (RecordService)getFeature(1);
		if (downloader != null) {
			return cache.getHeadInfo(downloader.deviceId);
		}
		return null;
	}


	/**
	 * Request the device to stop current task
	 * @return true if the request was sent
	 */
	boolean sendStop() {
		try {
			JPodBleProfile bp = (JPodBleProfile) getActiveFeature();
			return bp.sendStop();
		} catch (Exception e) {
		}
		return false;
	}

	/** Store the current header information in persistent storage. */
	void persistHeader() {
		RecordService feature = (RecordService)getFeature(1);
		if (feature == null) return;
		
		// Only a non-empty device id with a valid header is stored.
		if (!TextUtils.isEmpty(feature.deviceId) && feature.currentHeader != null && feature.currentHeader.isValid()) {
			cache.putHeadInfo(feature.deviceId, feature.currentHeader);
			cache.save(context);
		}
	}

	/**
	 * Update the value saved for this device
	 * @param val Value to save
	 */
	void saveValue(long val) {
		BleDevice device = getProfile().getDevice();
		if (device != null) {
			// The value is not saved to storage here; it is written on the next cache save.
			cache.putLong(device.getAddress(), val);
		}
	}
	
	/**
	 * Send base settings through the active feature
	 * @param sync Passed on to the base feature
	 * @return true if the request was accepted
	 */
	boolean configureBase(boolean sync) {
		try {
			BaseProfile bp = (BaseProfile) getActiveFeature();
			return bp.sendConfiguration(sync);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Start the download on the active feature
	 * @return 0 if started, 130 otherwise
	 */
	int startDownload(ProgressTracker progress) {
		try {
			// Works only when the downloader is the active feature; otherwise returns 130.
			RecordService downloader = (RecordService)getActiveFeature();
			downloader.start();
			return 0;
		} catch (Exception e) {
		}
		return 130;
	}


	/** Cancel the current request */
	void abort() {
		try {
			RecordService downloader = (RecordService)getActiveFeature();
			downloader.abort();
		} catch (Exception e) {
		}
	}
	
	/** Send date now, with the key from the server's check unless it is 0 */
	boolean sendDateNow(int key) {
		try {
			JPodBleProfile bp = (JPodBleProfile) getActiveFeature();
			return bp.sendDate(false, key);
		} catch (Exception e) {
		}
		return false;
	}
	
	/** Update the firmware */
	int startTransfer(FirmwareImage image, ProgressTracker progress) {
		try {
			// Only a wrong feature type is caught here; other exceptions reach the caller.
			TransferController transfer = (TransferController)getActiveFeature();
			return transfer.startCommand(image, progress);
		} catch (ClassCastException e) {
		}
		return 130;
	}
	
	/** Request the device to reset */
	boolean sendReset(int seek) {
		try {
			JPodBleProfile bp = (JPodBleProfile) getActiveFeature();
			return bp.sendReset(seek);
		} catch (Exception e) {
		}
		return false;
	}


	@Override
	protected CyclingFeature[] createFeatures() {
		// Array order fixes the feature indexes: 0 base, 1 downloader, 2 step action, 3 transfer;
		// getFeature(0) and getFeature(1) rely on it.
		CyclingFeature[] result = {
			new BaseProfile(this),
			new RecordService(this),
			new StepActionProfile(this),

			new TransferController(this),
		};
		return result;
	}

	public JPodProfile getProfile() {
		return (JPodProfile) getOwner();
	}

	public BleDeviceInfo getDeviceInfo() {
		return getOwner().getDeviceInfo();
	}

	/** Connection state of the owning connection (2 = connected). */
	public int getConnectionState() {
		return getOwner() != null ? getOwner().getState() : 0;
	}

	/** Live data go out as characteristic values of the measurement. */
	@Override
	public void postEvent(int what, Object obj) {
		if (what == BaseProfile.MSG_DATA) {
			writeValue(BaseProfile.MEASUREMENT_UUID, obj);
		} else {
			sendMessage(what, 0, 0, obj);
		}
	}

	@Override
	public void setLastMeasure(CyclingData measure) {
		data = measure;
	}

	/**
	 * Called when the connection is reset; the live data are dropped when connecting.
	 * @return true if the reset was taken
	 */
	public boolean onReset(boolean isConnecting, boolean forceDisconnect, boolean resetting, boolean unbinding) {
		if (isConnecting) {
			data = null;
		}
		return true;
	}
}
