/*
 * Adapter with empty defaults for the cycling events that CyclingProfile.handleGattMessage
 * dispatches; subclasses override only what they need, and the profile routes these message codes
 * here only when its listener extends this class.
 */
package com.pelvador.bluetooth.le.profile.cycling;

import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;

/**
 * Event listener adapter for {@link CyclingProfile}
 */
public abstract class CyclingListener extends BleEventAdapter {

	public void onFeatureSelected(BleGattConnection conn, int index) {
		
	}

	public void onFeatureCleared(BleGattConnection conn, int index) {
		
	}
	
	public void onShortResult(BleGattConnection gatt, short id, int result) {
		
	}
	
	public void onShortArrayResult(BleGattConnection gatt, short[] data, int flag) {

	}
	
	public void onIntResult(BleGattConnection gatt, int result) {

	}

	public void onShortValue(BleGattConnection gatt, short id, int value) {
		
	}
}
