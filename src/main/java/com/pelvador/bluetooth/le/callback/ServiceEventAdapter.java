package com.pelvador.bluetooth.le.callback;

import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.jpod.LocationData;

/**
 * No-op base for ServiceEventListener; subclasses override only the events they handle, and
 * unhandled events are silently dropped.
 */
public abstract class ServiceEventAdapter implements ServiceEventListener {
	@Override
	public void onNotify(BleGattConnection bleGattConnection, Object characteristicUuid, int status) {
		// Default do nothing
	}

	@Override
	public void onMtuChanged(BleGattConnection gattConnection, int mtu, int status) {
		// Default do nothing
	}

	@Override
	public void onBondStateChanged(BleGattConnection gattConnection, int state) {
		// Default do nothing
	}

	@Override
	public void onSignalChanged(BleGattConnection gattConnection, int rssi) {
		// Default do nothing
	}

	@Override
	public void onTimestampUpdated(BleGattConnection gattConnection, long timestamp, int status) {
		// Default do nothing
	}

	@Override
	public void onRssiRead(BleGattConnection gattConnection, int rssi) {
		// Default do nothing
	}

	@Override
	public void onPairingResult(BleGattConnection gattConnection, int event, int status) {
		// Default do nothing
	}

	@Override
	public void onTransferResult(BleGattConnection gattConnection, int event, int status) {
		// Default do nothing
	}

	@Override
	public void onJpodDataReceived(BleGattConnection gattConnection, LocationData location, int status) {
		// Default do nothing
	}
}
