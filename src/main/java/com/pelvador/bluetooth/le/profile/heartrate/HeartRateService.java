/*
 * Handles the heart rate service's GATT events. Once the service reports status 0, it enables
 * measurement notifications and, 500 ms later on the handler, reads the control point
 * characteristic. That read fills controlStatus, which each later parsed measurement carries. Each
 * measurement notification is parsed, kept in lastData and passed on through writeValue.
 */
package com.pelvador.bluetooth.le.profile.heartrate;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.gatt.BleProfile;

import java.util.UUID;

public class HeartRateService extends BleProfile {
	public static final UUID SERVICE_UUID = BleUuids.HEART_RATE_SERVICE, MEASUREMENT_UUID;
	public static final UUID CONTROL_POINT_UUID;
	
	static {
		MEASUREMENT_UUID = BleUuids.buildUuid16(0x2A37);
		CONTROL_POINT_UUID = BleUuids.buildUuid16(0x2A38);
	}
	
	/**
	 * Stays -1 until a control point read returns at least one byte.
	 */
	int controlStatus = -1;
	HeartRateData lastData;

	public HeartRateService() {
		super(SERVICE_UUID);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGattCharacteristic chr) {

		UUID uuid = chr.getUuid();

		if (MEASUREMENT_UUID.equals(uuid)) {
			HeartRateData data = HeartRateData.parse(chr.getValue(), controlStatus, System.currentTimeMillis());
			// Packets that fail to parse are dropped, so lastData keeps the last good one.
			if (data == null) {
				return;
			}
			
			lastData = data;
			
			writeValue(MEASUREMENT_UUID, data);
		}
	}

	@Override
	public void onServiceStatus(int code) {
		if (code != 0) {
			return;
		}
		
		enableNotification(MEASUREMENT_UUID, true);

		Handler h = getHandler(false);
		h.postDelayed(new Runnable() {
			@Override public void run() {
				resetEnergy();
			}
		}, 500);
	}
	
	@Override
	public void onCharacteristicRead(BluetoothGattCharacteristic chr, Object arg1, int status) {
		
		UUID uuid = chr.getUuid();
		if (CONTROL_POINT_UUID.equals(uuid)) {
			byte[] b = chr.getValue();
			if (b != null && b.length > 0) {
				// The byte is signed, so values above 0x7F are stored as negatives.
				controlStatus = b[0];
			}
		}
	}
	
	@Override
	protected void onProfileStateChanged(int newState)
	{
		super.onProfileStateChanged(newState);
	}
	
	public boolean resetEnergy() {
		return readCharacteristicByUuid(CONTROL_POINT_UUID, null);
	}


}
