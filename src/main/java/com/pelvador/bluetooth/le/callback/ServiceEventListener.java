/*
 * Callbacks a service reports on a GATT connection: notifications, MTU, bond state, signal and
 * RSSI, timestamp updates, pairing and transfer results, and received location data.
 * ServiceEventAdapter gives each an empty body, so listeners can override just the ones they need.
 */
package com.pelvador.bluetooth.le.callback;

import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.jpod.LocationData;

public interface ServiceEventListener {
	void onNotify(BleGattConnection bleGattConnection, Object characteristicUuid, int status);

	void onMtuChanged(BleGattConnection gattConnection, int mtu, int status);

	void onBondStateChanged(BleGattConnection gattConnection, int state);

	void onSignalChanged(BleGattConnection gattConnection, int rssi);

	void onTimestampUpdated(BleGattConnection gattConnection, long timestamp, int status);

	void onRssiRead(BleGattConnection gattConnection, int rssi);

	void onPairingResult(BleGattConnection gattConnection, int event, int status);

	void onTransferResult(BleGattConnection gattConnection, int event, int status);

	void onJpodDataReceived(BleGattConnection gattConnection, LocationData location, int status);
}
