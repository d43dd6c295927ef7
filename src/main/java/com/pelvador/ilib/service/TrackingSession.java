package com.pelvador.ilib.service;

import android.location.Location;

import com.pelvador.bluetooth.le.profile.cycling.CyclingData;
import com.pelvador.bluetooth.le.profile.heartrate.HeartRateData;
import com.pelvador.ilib.epo.GpsFixState;

public class TrackingSession {

    interface BaseSampleListener {
		void onSampleData(TrackingSession session, int parameterId, Object data);
	}
	
	/**
	 * Listener on tracking statistic
	 */
	public interface SampleListener extends BaseSampleListener {
		void onDurationChanged(TrackingSession ref, int duration);
		
		void onGpsFixStateChanged(int port, GpsFixState state);
	
		void onParameterUpdated(TrackingSession ref, int parameterId, Object newvalue);
		
		void onLocationUpdated(TrackingSession ref, Location location, boolean bestLoc);
	
		void onTrackingStopped(TrackingSession ref, int reason);

		/** A notice while recording, no stop: 203 is no GPS fix within the location watchdog's time. */
		void onAbort(TrackingSession ref, int reason);
		
		void onStateChanged(TrackingSession ref, int state);
		
		void onProgressUpdated(TrackingSession ref, int plan, int progress);
	}

	private int state;
	private int type;

	private int source;
	
	/** Elapsed time */
	private long duration;
	CalorieCalculator extras = new CalorieCalculator();
	/** The date when the session is started */
	private long startTime;
	/** The last known device position if applicable */
	Location location;

	HeartRateData sensorProfile = null;
	CyclingData extraProfile = null;
	
	
	/**
	 * sar becomes the start time; state and duration begin at 0.
	 */
	TrackingSession(int type, long sar, int source) {
		startTime = sar;
		this.type = type;
		this.source = source;
	}
	

	
	/** Does this session use GPS */
	public static boolean isLocationFlag(long mode) {
		// True when either bit 0x2 or bit 0x2000 of mode is set; for example mode 0x2001 gives
		// true and 0x1 gives false.
		return ((mode & 2L) == 2L)
				|| ((mode & 0x2000L) == 0x2000L);
	}
	
	
	/** Is active session type */
	public static boolean isActiveType(int type) {
		// Type 3 is both active and passive, and type 1 is both active and idle, so these checks
		// do not split types into exclusive groups.
		return type == 1
			  || type == 3
			  || type == 8
			  || type == 9;
	}
	
	
	/** Is passive session type */
	public static boolean isPassiveType(int type) {
		return (type == 2 || type == 3);
	}
	
	
	/** Is idle session type */
	public static boolean isIdleType(int type) {
		return  type == 0 ||
				type == 1 ||
				type == 5;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public CalorieCalculator getExtras() {
		return extras;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public HeartRateData getSensorProfile() {
		return sensorProfile;
	}

	public CyclingData getExtraProfile() {
		return extraProfile;
	}

	public int getSource() {
		return source;
	}

	public int getState() {
		return state;
	}

	public boolean isActive() {
		return isActiveType(type);
	}



	void setDuration(long l) {
		duration = l;
	}

	void setState(int state) {
		this.state = state;
	}
}
