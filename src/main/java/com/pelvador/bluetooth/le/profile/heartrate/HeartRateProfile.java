/*
 * Connection for the heart rate profile whose only profile object is a HeartRateService. The
 * constructor builds it through createProfiles right after the base connection is set up, and the
 * service field keeps a direct reference to that same instance.
 */
package com.pelvador.bluetooth.le.profile.heartrate;

import android.content.Context;
import android.os.Looper;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.gatt.BleProfile;

import java.util.UUID;

public class HeartRateProfile extends BleGattConnection {
	public static final UUID SERVICE_UUID = BleUuids.HEART_RATE_PROFILE;
	public static final UUID MEASUREMENT_UUID = HeartRateService.MEASUREMENT_UUID;
	
	private HeartRateService service;

	public HeartRateProfile(Context context, String address, Looper looper) {
		super(context, address, SERVICE_UUID, looper);

		createProfiles();
	}

	protected void createProfiles() {
		BleProfile[] profiles = new BleProfile[1];
		service = new HeartRateService();
		profiles[0] = service;

		initProfiles(profiles, 3);
	}
}
