/*
 * Callbacks for a GATT connection's device state, service discovery, characteristic reads and
 * descriptor writes, plus onResult from ResultListener.
 */
package com.pelvador.bluetooth.le.callback;

import com.pelvador.bluetooth.le.gatt.BleGattConnection;

public interface GattStateListener extends ResultListener {
	void onDeviceState(BleGattConnection bleConnection, int state);

	void onServicesDiscovered(BleGattConnection bleConnection);

	void onCharacteristicRead(BleGattConnection bleConnection, int status, byte[] value);

	void onDescriptorWrite(BleGattConnection bleConnection, int status, int value);
}
