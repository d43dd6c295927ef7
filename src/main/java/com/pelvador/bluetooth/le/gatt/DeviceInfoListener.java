package com.pelvador.bluetooth.le.gatt;

import com.pelvador.bluetooth.le.profile.BleDeviceInfo;

/**
 * Callback interface for device status and information.
 *
 */
public interface DeviceInfoListener {

    /**
     * Invoked with a status of the connection.
     *
     * @param conn the connection session
     * @param status the returned status
     */
    void onStatus(BleGattConnection conn, int status);

    /**
     * Invoked with the device info.
     *
     * @param conn the connection session
     * @param info the remote device's information
     */
    void onDeviceInfo(BleGattConnection conn, BleDeviceInfo info);
}
