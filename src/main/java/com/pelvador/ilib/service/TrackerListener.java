package com.pelvador.ilib.service;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;

import java.util.UUID;

/**
 * Receives connection and characteristic events on the service handler thread.
 */
public interface TrackerListener {
	/**
	 * Invoked when BLE connection state is changed.
	 *
	 * @param gatt {@link BleGattConnection} associated with {@link BleDevice}
	 * @param newState the new state
	 */
	void onConnectionStateChanged(BleGattConnection gatt, BleDevice device, int state, int newState);

	/**
	 * Invoked when characteristic value is changed.
	 *
	 * @param uuid the key of the characteristic
	 * @param value the parsed value
	 */
	void onCharacteristicChanged(UUID uuid, Object value, BleDevice device);

	/**
	 * Invoked when syncing stops.
	 */
	void onSyncStopped();

	/**
	 * Invoked when syncing starts.
	 */
	void onSyncStarted();
}
