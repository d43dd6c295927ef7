package com.pelvador.ilib.service;

import android.os.Message;

import app.util.CallbackRegistry;

import com.pelvador.bluetooth.le.callback.ServiceEventListener;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.jpod.LocationData;

/**
 * SensorService's registry of watch state listeners: the watch's events (sensor state, time
 * sync, counters, settings ack, data) are posted to each listener on its own thread.
 */
class SnrStateCallbacks extends CallbackRegistry<ServiceEventListener> {
	private static final int SNR_STATE = 1, TIME_SYNC = 2, STEPS = 3, JUMPS = 4, REVOS = 5,
			DISCONNECTED = 6, DATA = 7, DEVICE = 8, ACK = 9;

	void notifySnrState(BleGattConnection conn, int state) {
		broadcast(SNR_STATE, state, 0, new MessagePayload(conn, null));
	}

	void onTimeSync(BleGattConnection conn, long value, int status) {
		broadcast(TIME_SYNC, status, 0, new MessagePayload(conn, value));
	}

	void onSteps(BleGattConnection conn, int value, int status) {
		broadcast(STEPS, value, status, new MessagePayload(conn, null));
	}

	void onJumps(BleGattConnection conn, int value, int status) {
		broadcast(JUMPS, value, status, new MessagePayload(conn, null));
	}

	void onRevos(BleGattConnection conn, int value, int status) {
		broadcast(REVOS, value, status, new MessagePayload(conn, null));
	}

	void onDisconnected(BleGattConnection conn, int reason) {
		broadcast(DISCONNECTED, reason, 0, new MessagePayload(conn, null));
	}

	void onData(BleGattConnection conn, Object data, int type) {
		broadcast(DATA, type, 0, new MessagePayload(conn, data));
	}

	void onDevice(BleGattConnection conn, LocationData value, int status) {
		broadcast(DEVICE, status, 0, new MessagePayload(conn, value));
	}

	void onAck(BleGattConnection conn, int token) {
		broadcast(ACK, token, 0, new MessagePayload(conn, null));
	}

	@Override
	protected boolean dispatchMessage(ServiceEventListener l, Message msg) {
		MessagePayload p = (MessagePayload) msg.obj;
		BleGattConnection conn = (BleGattConnection) p.obj1;
		switch (msg.what) {
			case SNR_STATE:
				l.onRssiRead(conn, msg.arg1);
				return true;
			case TIME_SYNC:
				l.onTimestampUpdated(conn, (Long) p.obj2, msg.arg1);
				return true;
			case STEPS:
				l.onPairingResult(conn, msg.arg1, msg.arg2);
				return true;
			case JUMPS:
				l.onTransferResult(conn, msg.arg1, msg.arg2);
				return true;
			case REVOS:
				l.onMtuChanged(conn, msg.arg1, msg.arg2);
				return true;
			case DISCONNECTED:
				l.onBondStateChanged(conn, msg.arg1);
				return true;
			case DATA:
				l.onNotify(conn, p.obj2, msg.arg1);
				return true;
			case DEVICE:
				l.onJpodDataReceived(conn, (LocationData) p.obj2, msg.arg1);
				return true;
			case ACK:
				l.onSignalChanged(conn, msg.arg1);
				return true;
			default:
				return false;
		}
	}
}
