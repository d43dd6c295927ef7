/*
 * Relays ProfileCallback events through the CallbackRegistry message path. Each callback method
 * packs its arguments into a message code from 20 to 24, two int arguments and one object, and
 * passes them to broadcast. dispatchMessage unpacks a message by the same code and calls the
 * matching method on the callback it is given. Codes and argument slots must change together on
 * both sides, or obj is cast to the wrong type.
 */
package com.pelvador.ilib.service;

import android.os.Message;

import app.util.CallbackRegistry;
import app.util.ProgressTracker;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;

public class ServiceMessageHandler extends CallbackRegistry<ProfileCallback> implements ProfileCallback {
    ServiceMessageHandler() {
    }

    @Override
    public void onCharacteristicChanged(BleGattConnection connection, Object characteristic, int index) {
        // Two objects need the one object slot, so the connection and the characteristic travel
        // together in a MessagePayload and the index goes in arg1.
        broadcast(21, index, 0, new CallbackRegistry.MessagePayload(connection, characteristic));
    }

    @Override
    public void onCharacteristicWrite(BleGattConnection connection, int status) {
        broadcast(22, status, 0, connection);
    }

    @Override
    public void onRemoteRssiRead(BleGattConnection connection, int rssi, int status) {
        broadcast(20, rssi, status, connection);
    }

    @Override
    public void onDataReceived(int what, Object data) {
        broadcast(24, what, 0, data);
    }

    @Override
    public void onResult(int status, ProgressTracker tracker) {
        broadcast(23, status, 0, tracker);
    }

    @Override
    protected boolean dispatchMessage(ProfileCallback callback, Message message) {
        switch (message.what) {
            case 20:
                callback.onRemoteRssiRead((BleGattConnection) message.obj, message.arg1, message.arg2);
                return true;
            case 21:
                CallbackRegistry.MessagePayload payload = (CallbackRegistry.MessagePayload) message.obj;
                callback.onCharacteristicChanged((BleGattConnection) payload.obj1, payload.obj2, message.arg1);
                return true;
            case 22:
                callback.onCharacteristicWrite((BleGattConnection) message.obj, message.arg1);
                return true;
            case 23:
                callback.onResult(message.arg1, (ProgressTracker) message.obj);
                return true;
            case 24:
                callback.onDataReceived(message.arg1, message.obj);
                return true;
            default:
                // Any other code returns false and leaves the message unhandled here.
                return false;
        }
    }
}
