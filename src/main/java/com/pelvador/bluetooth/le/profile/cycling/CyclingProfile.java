/*
 * GATT connection for the cycling profile that relies on a subclass's createProfiles to build its
 * CyclingService, then selects feature 0 without posting a selection message. Incoming messages
 * become CyclingListener callbacks when the registered listener is one; otherwise, and for codes
 * it does not know, the base connection handles them.
 */
package com.pelvador.bluetooth.le.profile.cycling;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.callback.BleEventListener;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;

import java.util.UUID;

/**
 * Speed & cadence service and profile.
 */
public class CyclingProfile extends BleGattConnection {
	public static final UUID SERVICE_UUID = BleUuids.CYCLING_PROFILE;
	public static final UUID MEASUREMENT_UUID = CyclingService.MEASUREMENT_UUID;
	
	protected CyclingService service;

	public CyclingProfile(Context ctx, String address, Looper listenerLooper) {
		super(ctx, address, SERVICE_UUID, listenerLooper);

		// An override must assign service here, because the next line dereferences it.
		createProfiles();

		service.selectFeature(0, false);
	}

	@Override
	protected boolean handleGattMessage(Message msg) {

		BleEventListener l = getListener();
		if (l == null) {
			return false;
		}

		// Listeners of other types get only the base handling and never the cycling callbacks.
		if (! (l instanceof CyclingListener)) {
			return super.handleGattMessage(msg);
		}

		CyclingListener listener = (CyclingListener) l;
		boolean handled = true;

		switch (msg.what) {
		case 13:
			listener.onShortResult(this, (short)msg.arg1, msg.arg2);
			break;
			
		case 14:
			listener.onShortArrayResult(this, (short[])msg.obj, msg.arg1);
			break;

		case 16:
			listener.onIntResult(this, msg.arg1);
			break;

		case 15:
			listener.onShortValue(this, (short)msg.arg1, msg.arg2);
			break;

		// Code 10 matches what CyclingService.selectFeature posts when its stop argument is true.
		case 10:
			listener.onFeatureSelected(this, msg.arg1);
			break;

		case 11:
			listener.onFeatureCleared(this, msg.arg1);
			break;
			
		default:
			handled = super.handleGattMessage(msg);
			break;
		}

		return handled;
	}

	protected void createProfiles() {
		// Must be overridden; this implementation always fails.
		throw null;
	}

}
