package com.pelvador.ilib.service;

import android.location.Location;
import android.os.Message;

import app.util.CallbackRegistry;

import com.pelvador.ilib.epo.GpsFixState;

/**
 * SensorService's registry of tracking session listeners: GpsTracker reports each session
 * change to it, and it posts the change to every registered listener.
 */
class SampleCallbacks extends CallbackRegistry<TrackingSession.SampleListener> implements TrackingSession.SampleListener {
	private static final int DATA = 1, DURATION = 2, GPS_FIX = 3, PARAMETER = 4, LOCATION = 5, STOPPED = 6,
			STATE = 7, PROGRESS = 8, ABORT = 9;

	@Override
	public void onSampleData(TrackingSession session, int parameterId, Object data) {
		broadcast(DATA, parameterId, 0, new MessagePayload(session, data));
	}

	@Override
	public void onDurationChanged(TrackingSession ref, int duration) {
		broadcast(DURATION, duration, 0, new MessagePayload(ref, null));
	}

	@Override
	public void onGpsFixStateChanged(int port, GpsFixState state) {
		broadcast(GPS_FIX, port, 0, state);
	}

	@Override
	public void onParameterUpdated(TrackingSession ref, int parameterId, Object newvalue) {
		broadcast(PARAMETER, parameterId, 0, new MessagePayload(ref, newvalue));
	}

	@Override
	public void onLocationUpdated(TrackingSession ref, Location location, boolean bestLoc) {
		broadcast(LOCATION, bestLoc ? 1 : 0, 0, new MessagePayload(ref, location));
	}

	@Override
	public void onTrackingStopped(TrackingSession ref, int reason) {
		broadcast(STOPPED, reason, 0, new MessagePayload(ref, null));
	}

	@Override
	public void onAbort(TrackingSession ref, int reason) {
		broadcast(ABORT, reason, 0, new MessagePayload(ref, null));
	}

	@Override
	public void onStateChanged(TrackingSession ref, int state) {
		broadcast(STATE, state, 0, new MessagePayload(ref, null));
	}

	@Override
	public void onProgressUpdated(TrackingSession ref, int plan, int progress) {
		broadcast(PROGRESS, plan, progress, new MessagePayload(ref, null));
	}

	@Override
	protected boolean dispatchMessage(TrackingSession.SampleListener l, Message msg) {
		if (msg.what == GPS_FIX) {
			l.onGpsFixStateChanged(msg.arg1, (GpsFixState) msg.obj);
			return true;
		}
		MessagePayload p = (MessagePayload) msg.obj;
		TrackingSession session = (TrackingSession) p.obj1;
		switch (msg.what) {
			case DATA:
				l.onSampleData(session, msg.arg1, p.obj2);
				return true;
			case DURATION:
				l.onDurationChanged(session, msg.arg1);
				return true;
			case PARAMETER:
				l.onParameterUpdated(session, msg.arg1, p.obj2);
				return true;
			case LOCATION:
				l.onLocationUpdated(session, (Location) p.obj2, msg.arg1 != 0);
				return true;
			case STOPPED:
				l.onTrackingStopped(session, msg.arg1);
				return true;
			case ABORT:
				l.onAbort(session, msg.arg1);
				return true;
			case STATE:
				l.onStateChanged(session, msg.arg1);
				return true;
			case PROGRESS:
				l.onProgressUpdated(session, msg.arg1, msg.arg2);
				return true;
			default:
				return false;
		}
	}
}
