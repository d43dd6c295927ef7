/*
 * Holds one recorded point of a workout route: time, elapsed time, position, distance, accuracy,
 * heart rate and a validity flag, all fixed at construction.
 */
package com.pelvador.ilife.ui.workout;

import com.google.android.gms.maps.model.LatLng;

public class TrackPoint {

	private LatLng location;
	private float accuracy;
	/**
	 * Not set by the constructor, so it stays 0.0 until setSpeed is called.
	 */
	private double speed;
	private double distance;
	private long timestamp;
	private int heartRate;
	private boolean valid;
	private long elapsedTime;

	public TrackPoint(long timestamp, long elapsedTime, LatLng location, double distance, float accuracy, int heartRate, boolean valid) {
	    this.location = location;
	    this.accuracy = accuracy;
	    this.timestamp = timestamp;
	    this.heartRate = heartRate;
	    this.valid = valid;
        this.elapsedTime = elapsedTime;
        this.distance = distance;
	}
	
	public double getDistance() {
		return distance;
	}

	public double getSpeed() {
		return speed;
	}
	
	public long getElapsedTime() {
		return elapsedTime;
	}

	public int getHeartRate() {
		return heartRate;
	}
	
	public LatLng getLocation() {
		return location;
	}

	/**
	 * Both coordinate getters read the LatLng directly, so they need a non-null location.
	 */
	public double getLatitude() {
		return location.latitude;
	}
	
	public double getLongitude() {
		return location.longitude;
	}
	
	public float getAccuracy() {
		return accuracy;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isValid() {
		return valid;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/** Altitude in metres; the stored route has none, which shows as -9999. */
	private double altitude = -9999;

	public double getAltitude() {
		return altitude;
	}

}
