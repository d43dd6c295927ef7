package com.pelvador.bluetooth.le.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleUuids;

import java.util.List;
import java.util.UUID;

/**
 * Base class for one GATT service used by a BleGattConnection. A profile must be added through
 * initProfiles before use, since most methods dereference owner.
 */
public abstract class BleProfile implements GattCallback  {

    /**
     * {@link BluetoothGattService} instance of this profile
     */
    protected BluetoothGattService service;

    /**
     * callback listener for GATT events, by default this is the profile it self so that subclass can
     * receive callback events.
     */
    public GattCallback listener;

    private BleGattConnection owner;
    private final UUID uuid;

    protected BleProfile(UUID uuid) {
        this.uuid = uuid;
        this.listener = this;
    }

    /**
     * helper method to retrieve characteristic by uuid. does NOT throw exception but rather
     * returns null if characteristic is not found.
     * @param characteristicUuid UUID of the characteristic.
     * @return {@link BluetoothGattCharacteristic} instance.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID characteristicUuid) {
        return service != null ? service.getCharacteristic(characteristicUuid) : null;
    }

    /* implements GattCallback for child profile to ignore what they are not interested in */

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) { }

    @Override
    public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) { }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) { }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, Object signature, int status) { }

    @Override
    public void onServiceStatus(int status) { }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Object signature, int status) { }

    /**
     * get all characteristics supported by this service if the service is discovered.
     * @return list of {@link BluetoothGattCharacteristic} under this service, null if service is not discovered
     */
    public List<BluetoothGattCharacteristic> getCharacteristics() {
        return service != null ? service.getCharacteristics(): null;
    }

    public BleGattConnection getOwner() {
        return owner;
    }

    /**
     * true gives the client callback handler; false gives the connection's internal handler.
     */
    public Handler getHandler(boolean forCallback) {
        return forCallback ? owner.callbackHandler : owner.handler;
    }

    /**
     * Returns the owner's profile state: 22 means services are resolved and 0 means disconnected.
     */
    public int getOwnerState() {
        return owner.getProfileState();
    }

    public BleDevice getDevice() {
        return owner.getDevice();
    }

    public UUID getUuid() {
        return uuid;
    }

    /*
        call 'writeValue' to allow write to similar 'characteristics'.
        for example, battery level should sync with device so battery profile can update this local value
     */
    public void writeValue(UUID characteristicUuid, Object value) {
        owner.writeProfileValue(this, characteristicUuid, value);
    }

    public void sendMessage(int op, int arg1, int arg2, Object obj) {
        CommonUtils.sendMessageWithDelay(getHandler(true), op, arg1, arg2, obj, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void onProfileStateChanged(int state) { }

    /** initiate read from GATT queue, profile needs to handle 'onCharacteristicRead' */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, Object signature) {
        // True only when the queue returns GATT_SUCCESS; 200 is returned while disconnected.
        return owner.readCharacteristic(this, characteristic, signature) == BluetoothGatt.GATT_SUCCESS;
    }

    /** initiate read from GATT queue, profile needs to handle 'onCharacteristicRead' */
    public boolean readCharacteristicByUuid(UUID charUuid, Object signature) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(charUuid);
        return characteristic != null ? readCharacteristic(characteristic, signature) : false;
    }

    /**
     * checks the current GATT status of this profile.
     * @return the status code reported by the owning connection
     */
    @SuppressWarnings("UnusedDeclaration")
    public int checkStatus() {
        return owner.validateProfile(this);
    }

    /**
     * Enables or disables notification for a given characteristic.
     * @param chUuid Characteristic to act on
     * @param enable If true, enable notification.  False otherwise.
     * @param value specify value to write the descriptor
     * @return true if operation is enqueued successfully
     */
    public boolean setNotification(UUID chUuid, boolean enable, byte[] value) {
        final BluetoothGattCharacteristic ch = getCharacteristic(chUuid);
        final BluetoothGatt gatt = owner.getGatt();
        if (ch != null && gatt != null) {
            if (enable) {
                return gatt.setCharacteristicNotification(ch, true) && writeDescriptorValue(chUuid, value);
            } else if (writeDescriptorValue(chUuid, value)) {
                return gatt.setCharacteristicNotification(ch, false);
            }
        }
        return false;
    }

    /**
     * Enables or disables notification for a given characteristic.
     * @param chUuid Characteristic to act on
     * @param enable If true, enable notification.  False otherwise.
     * @return true if operation is enqueued successfully
     */
    public boolean enableNotification(UUID chUuid, boolean enable) {
        return setNotification(chUuid, enable, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    void setOwner(BleGattConnection owner) {
        this.owner = owner;
    }

    /** initiate write from GATT queue, profile needs to handle 'onCharacteristicWrite' */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, Object signature, byte[] value, boolean callWriteType) {
        return owner.writeCharacteristic(this, characteristic, signature, value, callWriteType) == BluetoothGatt.GATT_SUCCESS;
    }

    /** initiate write from GATT queue, profile needs to handle 'onDescriptorWrite' */
    protected boolean writeDescriptorValue(UUID charUuid, byte[] value) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(charUuid);
        if (characteristic == null) {
            return false;
        }
        // Only the client characteristic configuration descriptor is written here; without it the
        // call returns false.
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG);
        return cccd != null? writeDescriptor(cccd, value) : false;
    }

    /** initiate write from GATT queue, profile needs to handle 'onDescriptorWrite' */
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        return owner.writeDescriptor(this, descriptor, value) == BluetoothGatt.GATT_SUCCESS;
    }
}
