/*
 * Base for one selectable cycling mode of a BleProfile service. activate runs the onActivate hook
 * and then installs the feature as the service's listener. deactivate hands the listener back to
 * the service only if this feature still holds it, so deactivating a feature that was already
 * replaced does not undo its successor. A service status of 0 triggers activate.
 */
package com.pelvador.bluetooth.le.profile.cycling;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.pelvador.bluetooth.le.gatt.BleProfile;
import com.pelvador.bluetooth.le.gatt.GattCallback;

import java.util.UUID;

public abstract class CyclingFeature implements GattCallback {
	protected final int index;
	protected final BleProfile service;
	protected boolean active;
	
	public CyclingFeature(int idx, BleProfile svc) {
		index = idx;
		service = svc;
	}

	@Override public void onCharacteristicChanged(
			BluetoothGattCharacteristic characteristic) {
		
	}

	@Override public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
		
	}

	@Override public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
		
	}

	@Override public void onServiceStatus(int status) {
		if (status != 0) {
			return;
		}
		activate();
	}

	public void deactivate() {
		
		if (service.listener == this) {
			service.listener = service;
		}
		active = false;
	}
	
	public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		return service.getCharacteristic(uuid);
	}
	
	public int getIndex() {
		return index;
	}
	
	protected void onActivate() {
		
	}
	
	public boolean activate() {
		
		onActivate();

		service.listener = this;
		return active = true;
	}
}
