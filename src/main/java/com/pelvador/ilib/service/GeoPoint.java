/*
 * Keeps the last fix (time, coordinates, accuracy) and measures the distance in meters from it to
 * another coordinate.
 */
package com.pelvador.ilib.service;

import android.location.Location;

// Geo points
class GeoPoint {
	public long fixTime = 0;
	public double latitude = 0;
	public double longitude = 0;
	public long accuracy = 0;

	void update(long timestamp, double latitude, double longitude, long accuracy) {
		this.fixTime = timestamp;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}

	double distanceTo(double latitude, double longitude) {
		// distanceBetween writes the distance into element 0; the float is widened to double.
		float[] distanceResult = new float[1];
		Location.distanceBetween(this.latitude, this.longitude, latitude,
				longitude, distanceResult);
		return distanceResult[0];
	}
}
