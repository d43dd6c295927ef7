/*
 * Receives the results of queued GATT operations: each operation's complete calls the matching
 * read or write method with the target, the caller's tag for characteristics, and the status,
 * which may be 101 or 203 from the queue.
 */
package com.pelvador.bluetooth.le.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface GattCallback {

    void onServiceStatus(int status);

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Object tag, int status);

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, Object tag, int status);

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    void onDescriptorRead(BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status);
}
