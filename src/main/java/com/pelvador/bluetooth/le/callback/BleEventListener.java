/*
 * Joins the connection, device-info and characteristic listener interfaces into one listener type.
 */
package com.pelvador.bluetooth.le.callback;

import com.pelvador.bluetooth.le.gatt.CharacteristicListener;
import com.pelvador.bluetooth.le.gatt.ConnectionListener;
import com.pelvador.bluetooth.le.gatt.DeviceInfoListener;

public interface BleEventListener extends ConnectionListener, DeviceInfoListener, CharacteristicListener {
}
