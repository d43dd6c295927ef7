package com.pelvador.bluetooth.le.gatt;

import com.pelvador.bluetooth.le.BleDevice;

/**
 * The status may be rewritten to 133 before it reaches a listener.
 */
public interface ConnectionListener {

    /**
     * Invoked on connection result or when the connection is broken.
     *
     * @param conn   the connection session
     * @param device the remote device's details
     * @param status the connection result (or reason of disconnection)
     * @param newState the new connection state
     */
    void onConnectionStateChanged(BleGattConnection conn, BleDevice device, int status, int newState);
}
