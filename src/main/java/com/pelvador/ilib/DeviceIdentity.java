package com.pelvador.ilib;

import android.content.Context;

import app.util.CommonUtils;

/**
 * The phone's identity as the watch's authorization packet carries it.
 */
public class DeviceIdentity {

	private DeviceIdentity() {
	}

	/** The device id of this phone. */
	public static String get(Context context) {
		return CommonUtils.getDeviceId(context);
	}
}
