/*
 * Leaves onCharacteristicRead empty; subclasses must still implement the other GattStateListener
 * and ResultListener methods.
 */
package com.pelvador.bluetooth.le.callback;

import com.pelvador.bluetooth.le.gatt.BleGattConnection;

public abstract class CharacteristicAdapter implements GattStateListener {
	@Override
	public void onCharacteristicRead(BleGattConnection bleConnection, int status, byte[] value) {
		// Default do nothing
	}
}
