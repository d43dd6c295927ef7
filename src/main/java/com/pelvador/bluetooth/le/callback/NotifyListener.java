/*
 * Callbacks for characteristic changes, characteristic write status and remote RSSI reads, plus
 * onResult from ResultListener.
 */
package com.pelvador.bluetooth.le.callback;

import com.pelvador.bluetooth.le.gatt.BleGattConnection;

public interface NotifyListener extends ResultListener {
	void onCharacteristicChanged(BleGattConnection bleConnection, Object characteristicUuid, int param);

	void onCharacteristicWrite(BleGattConnection bleConnection, int status);

	void onRemoteRssiRead(BleGattConnection bleConnection, int rssi, int status);
}
