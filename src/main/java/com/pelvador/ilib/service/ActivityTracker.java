package com.pelvador.ilib.service;

import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.LoggerServiceInfo;
import com.pelvador.ilib.storage.PointData;

import java.util.ArrayList;

/**
 * The activity tracking state the event logger and the storage share: whether a tracker
 * connection is up, the event logger's stored state, and a workout's merged records.
 */
public class ActivityTracker {
	private static boolean ready;

	private ActivityTracker() {
	}

	/** True while a tracker connection is up; the event logger's checks wait while it is. */
	public static boolean isReady() {
		return ready;
	}

	/** Ends the tracker connection. */
	public static void disconnect() {
		ready = false;
	}

	/** The event logger's stored state (last reminder and sync times), or a new one. */
	public static LoggerServiceInfo getSummary(DataStore db) {
		LoggerServiceInfo info = db.getSetting();
		return info != null ? info : new LoggerServiceInfo();
	}

	/** The records of a workout (exerciseId) merged with those of the given key. */
	public static ArrayList<PointData> getMergedRecords(DataStore db, long exerciseId, long key) {
		return db.getDeviceEvents(exerciseId, key);
	}

	// --- settings ---
	/** Debug builds log where a device on/off change came from instead of the user-facing reason. */
	public static boolean debugMode = false;

	/** Logs a change of a device function (e.g. SOS) switched on or off from the app. */
	public static void logDeviceOnOff(android.content.Context context, String where, String message, boolean on) {
		app.log.Logger.info("ActivityTracker", where + ": " + message + (on ? " (on)" : " (off)"));
	}

	// --- workout ---
	/** A toast of a completed watch operation: its title and text, long when asked. */
	public static void showToast(android.content.Context context, String title, String text, boolean longDuration) {
		android.widget.Toast.makeText(context, title + "\n" + text,
				longDuration ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT).show();
	}

	// --- dashboard ---
	/** An event the tracker hands to its listeners. */
	public static class Event {
		// --- the setup wizard's firmware step reads the event's second time ---
		long time2;

		public long getTime2() {
			return time2;
		}
	}

	private static long lastRecordTime;
	private static int oneMinuteCount;
	private static int threeMinuteCount;

	/** The time of the last counted record (ms), 0 before any. */
	public static long getLastRecordTime() {
		return lastRecordTime;
	}

	public static int getOneMinuteCount() {
		return oneMinuteCount;
	}

	public static int getThreeMinuteCount() {
		return threeMinuteCount;
	}
}
