package com.pelvador.ilib.service;

import android.location.Location;

import com.pelvador.bluetooth.le.BleDevice;

import java.util.UUID;

/**
 * The sensor service delegate
 */
public interface ServiceListener extends TrackerListener {
	void onLocationChanged(final TrackingSession session, final Location location);
	void onProfileConnected(TrackingSession session, UUID serviceUUID, Object profile, BleDevice watchDevice);
	void onLocationFlagChanged(TrackingSession session, boolean locationFlag);
	void onSessionChanged(TrackingSession session);
	/**
	 * Lets the listener decide whether location should replace last for the session.
	 */
	boolean shouldUpdateLocation(TrackingSession session, Location location, Location last);
	/**
	 * Reports a type change for the session, with the previous type in from.
	 */
	void onTypeChanged(int type, int from);
}
