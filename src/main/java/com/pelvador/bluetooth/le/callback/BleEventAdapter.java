/*
 * Gives every BleEventListener callback an empty body, so a subclass overrides only the events it
 * needs and ignores the rest.
 */
package com.pelvador.bluetooth.le.callback;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;

import java.util.UUID;

/**
 * Abstract, so it is used through a subclass rather than created directly.
 */
public abstract class BleEventAdapter implements BleEventListener {
	@Override
	public void onConnectionStateChanged(BleGattConnection bleConnection, BleDevice bleDevice, int status, int newState) {
		// Default do nothing
	}

	@Override
	public void onStatus(BleGattConnection bleConnection, int status) {
		// Default do nothing
	}

	@Override
	public void onCharacteristicValue(BleGattConnection bleConnection, UUID characteristicUuid, Object value) {
		// Default do nothing
	}

	@Override
	public void onDeviceInfo(BleGattConnection bleConnection, BleDeviceInfo deviceInfo) {
		// Default do nothing
	}
}
