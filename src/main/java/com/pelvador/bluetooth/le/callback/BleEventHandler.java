/*
 * Turns each BleEventListener call into a message for every registered listener and later unpacks
 * it again. Each callback packs its arguments into a message code, two ints and one object and
 * hands them to the inherited broadcast. dispatchMessage then reads the code, casts the object
 * back and calls the same method on one listener. The packing in each callback and the unpacking
 * in dispatchMessage must stay in step, or the casts fail.
 */
package com.pelvador.bluetooth.le.callback;

import android.os.Message;

import app.util.CallbackRegistry;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;

import java.util.UUID;

public class BleEventHandler extends CallbackRegistry<BleEventListener> implements BleEventListener {
	/**
	 * Message codes must stay distinct, since dispatchMessage picks the listener method by this
	 * value alone.
	 */
	private static final int WHAT_CONNECTION_STATE_CHANGED = 0;
	private static final int WHAT_STATUS = 1;
	private static final int WHAT_DEVICE_INFO = 2;
	private static final int WHAT_CHARACTERISTIC_VALUE = 3;

	@Override
	protected boolean dispatchMessage(BleEventListener listener, Message message) {
		boolean dispatched = true;

		switch (message.what) {
			case WHAT_CONNECTION_STATE_CHANGED:
				MessagePayload payload = (MessagePayload) message.obj;
				listener.onConnectionStateChanged((BleGattConnection) payload.obj1, (BleDevice) payload.obj2, message.arg1, message.arg2);
				break;

			case WHAT_STATUS:
				// The status message carries the connection itself as obj, not a MessagePayload,
				// matching what onStatus packs.
				listener.onStatus((BleGattConnection) message.obj, message.arg1);
				break;

			case WHAT_DEVICE_INFO:
				payload = (MessagePayload) message.obj;
				listener.onDeviceInfo((BleGattConnection) payload.obj1, (BleDeviceInfo) payload.obj2);
				break;

			case WHAT_CHARACTERISTIC_VALUE:
				payload = (MessagePayload) message.obj;
				listener.onCharacteristicValue((BleGattConnection) payload.obj1, (UUID) payload.obj2, payload.obj3);
				break;

			// Returns false for a code outside the four above, so the caller knows this listener
			// got nothing.
			default:
				// Message not handled by this handler
				dispatched = false;
				break;
		}

		return dispatched;
	}

	@Override
	public void onConnectionStateChanged(BleGattConnection bleConnection, BleDevice bleDevice, int status, int newState) {
		final int what = WHAT_CONNECTION_STATE_CHANGED;
		final int arg0 = status;
		final int arg1 = newState;
		final Object msgObj = new MessagePayload(bleConnection, bleDevice);
		broadcast(what, arg0, arg1, msgObj);
	}

	@Override
	public void onStatus(BleGattConnection bleConnection, int status) {
		final int what = WHAT_STATUS;
		final int arg0 = status;
		final int arg1 = 0;
		final Object msgObj = bleConnection;
		broadcast(what, arg0, arg1, msgObj);
	}

	@Override
	public void onCharacteristicValue(BleGattConnection bleConnection, UUID characteristicUuid, Object value) {
		final int what = WHAT_CHARACTERISTIC_VALUE;
		// Unused ints are set to 0; all the data travels in the payload.
		final int arg0 = 0;
		final int arg1 = 0;
		final Object msgObj = new MessagePayload(bleConnection, characteristicUuid, value);
		broadcast(what, arg0, arg1, msgObj);
	}

	@Override
	public void onDeviceInfo(BleGattConnection bleConnection, BleDeviceInfo deviceInfo) {
		final int what = WHAT_DEVICE_INFO;
		final int arg0 = 0;
		final int arg1 = 0;
		final Object msgObj = new MessagePayload(bleConnection, deviceInfo);
		broadcast(what, arg0, arg1, msgObj);
	}
}
