package com.pelvador.ilife.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's usage counters since the last usage upload (epoch seconds), kept in the app's
 * preferences. ServerCheckTask reads them; PalsHelper records a successful upload.
 */
public class AppUsage {

	private static final String PREFS = "app_usage";
	private static final String KEY_LAST_UPLOAD = "last_upload_time";
	private static final String KEY_ACTIVE_DURATION = "active_duration";
	private static final String KEY_SYNC_COUNT = "sync_count";

	public long lastUploadTime;
	public int activeDuration;
	public int syncCount;

	public static AppUsage load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		AppUsage usage = new AppUsage();
		usage.lastUploadTime = prefs.getLong(KEY_LAST_UPLOAD, 0);
		usage.activeDuration = prefs.getInt(KEY_ACTIVE_DURATION, 0);
		usage.syncCount = prefs.getInt(KEY_SYNC_COUNT, 0);
		return usage;
	}

	/** The counters were sent with this upload, so they start again from it. */
	public static void recordUploadTime(Context context, long timeSecs) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putLong(KEY_LAST_UPLOAD, timeSecs)
				.putInt(KEY_ACTIVE_DURATION, 0)
				.putInt(KEY_SYNC_COUNT, 0)
				.apply();
	}
}
