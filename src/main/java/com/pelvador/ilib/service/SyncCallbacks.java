package com.pelvador.ilib.service;

import android.os.Message;

import app.util.CallbackRegistry;

import com.pelvador.bluetooth.le.gatt.BleGattConnection;

import com.pelvador.ilib.storage.EventRecord;

/**
 * SensorService's registry of sync listeners; each event is posted to every listener.
 */
class SyncCallbacks extends CallbackRegistry<SyncListener> {
	private static final int UPDATE = 1, EVENT = 2, DATA = 3, STATE = 4, FINISHED = 5;

	void register(SyncListener listener, android.os.Looper looper) {
		registerWithLooper(listener, looper);
	}

	void notifyUpdate(int event, Object extra) {
		broadcast(UPDATE, event, 0, extra);
	}

	void notifyEvent(int event, EventRecord info) {
		broadcast(EVENT, event, 0, info);
	}

	void notifySyncData(BleGattConnection device, Object data, int type) {
		broadcast(DATA, type, 0, new MessagePayload(device, data));
	}

	void notifySyncState(BleGattConnection device, int type, int state) {
		broadcast(STATE, type, state, device);
	}

	void notifySyncFinished(BleGattConnection device, int type) {
		broadcast(FINISHED, type, 0, device);
	}

	@Override
	protected boolean dispatchMessage(SyncListener l, Message msg) {
		switch (msg.what) {
			case UPDATE:
				l.onSyncUpdate(msg.arg1, msg.obj);
				return true;
			case EVENT:
				l.onSyncEvent(msg.arg1, (EventRecord) msg.obj);
				return true;
			case DATA:
				MessagePayload p = (MessagePayload) msg.obj;
				l.onSyncData((BleGattConnection) p.obj1, p.obj2, msg.arg1);
				return true;
			case STATE:
				l.onSyncStateChanged((BleGattConnection) msg.obj, msg.arg1, msg.arg2);
				return true;
			case FINISHED:
				l.onSyncFinished((BleGattConnection) msg.obj, msg.arg1);
				return true;
			default:
				return false;
		}
	}
}
