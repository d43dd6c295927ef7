package com.pelvador.ilib.service;

import com.pelvador.bluetooth.le.gatt.BleGattConnection;

import com.pelvador.ilib.storage.EventRecord;

/**
 * Listener of the record sync with the watch (SensorService.addSyncListener).
 */
public interface SyncListener {
	void onSyncUpdate(int event, Object extra);

	default void onSyncEvent(int event, EventRecord info) {
	}

	default void onSyncData(BleGattConnection device, Object data, int type) {
	}

	default void onSyncStateChanged(BleGattConnection device, int type, int state) {
	}

	default void onSyncFinished(BleGattConnection device, int type) {
	}
}
