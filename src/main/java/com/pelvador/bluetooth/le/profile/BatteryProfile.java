/*
 * Caches the battery level taken from the level characteristic and publishes each new value
 * through writeValue under the service UUID. When the service reports status 0, it reads the level
 * and, after a delay, enables notifications; read results and notifications both go through
 * parseLevel. A profile state of 0 clears the cache back to -1.
 */
package com.pelvador.bluetooth.le.profile;

import android.bluetooth.BluetoothGattCharacteristic;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.gatt.BleProfile;

import java.util.UUID;

public class BatteryProfile extends BleProfile {
	public static final UUID SERVICE_UUID = BleUuids.buildUuid16(0x180F);
	public static final UUID LEVEL_UUID = BleUuids.buildUuid16(0x2A19);

	private int level = -1;

	public BatteryProfile() {
		super(SERVICE_UUID);
	}

	protected void parseLevel(byte[] data) {
		// Takes the first byte as a signed value. Null or empty data yields -1, and so does a byte
		// of 0xFF, so both leave the cached level unchanged.
		final byte batteryLevel = ((data != null) && (data.length > 0)) ? data[0] : -1;
		if (batteryLevel != -1) {
			this.level = batteryLevel;
			writeValue(SERVICE_UUID, Integer.valueOf(level));
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		if (LEVEL_UUID.equals(characteristic.getUuid())) {
			parseLevel(characteristic.getValue());
		}
	}

	@Override
	public void onServiceStatus(int status) {
		if (status == 0) {
			// Start up process
			getLevel(true);

			CommonUtils.postAtTime(getHandler(false), new Runnable() {
				@Override
				public void run() {
					enableNotification(LEVEL_UUID, true);
				}
			}, null, 500);
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Object userData, int status) {
		if (status != 0) {
			return;
		}

		if (LEVEL_UUID.equals(characteristic.getUuid())) {
			parseLevel(characteristic.getValue());
		}
	}

	@Override
	protected void onProfileStateChanged(int state) {
		super.onProfileStateChanged(state);

		if (state == 0) {
			// Forget the cached level
			this.level = -1;
		}
	}

	/**
	 * Get battery level.
	 *
	 * @param forceUpdate Force to read BLE characteristic from device.
	 * @return If no battery level is available, return -1; otherwise return
	 * the last known battery level.
	 */
	public int getLevel(boolean forceUpdate) {
		// Returns the cached field; the read started here changes level only once its result
		// reaches parseLevel.
		if (forceUpdate || (level == -1)) {
			readCharacteristicByUuid(LEVEL_UUID, null);
		}
		return level;
	}
}
