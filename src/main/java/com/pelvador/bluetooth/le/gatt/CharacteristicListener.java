package com.pelvador.bluetooth.le.gatt;

import java.util.UUID;

/**
 * Listener for characteristic values.
 *
 */
public interface CharacteristicListener {

    /**
     * Invoked when a characteristic value is received.
     *
     * @param conn the connection session
     * @param uuid the characteristic UUID
     * @param value the corresponding value
     */
    void onCharacteristicValue(BleGattConnection conn, UUID uuid, Object value);
}
