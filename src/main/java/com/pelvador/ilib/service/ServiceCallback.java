/*
 * A sample listener that also hears status changes and status reports for a TrackingSession.
 */
package com.pelvador.ilib.service;

public interface ServiceCallback extends TrackingSession.BaseSampleListener {
	void onStatusChanged(TrackingSession sessionRef, int status);
	void onStatusReported(TrackingSession sessionRef, int status);
}
