package com.pelvador.ilib.service;

import android.os.Message;

import app.util.CallbackRegistry;

import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.gatt.CharacteristicListener;

import java.util.UUID;

/**
 * SensorService's registry of characteristic value listeners (addHrListener).
 */
class CharacteristicCallbacks extends CallbackRegistry<CharacteristicListener> {

	void notifyValue(BleGattConnection conn, UUID uuid, Object value) {
		broadcast(1, 0, 0, new MessagePayload(conn, uuid, value));
	}

	@Override
	protected boolean dispatchMessage(CharacteristicListener l, Message msg) {
		MessagePayload p = (MessagePayload) msg.obj;
		l.onCharacteristicValue((BleGattConnection) p.obj1, (UUID) p.obj2, p.obj3);
		return true;
	}
}
