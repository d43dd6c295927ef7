/*
 * Handles two app broadcasts. A user event is decoded from JSON and, for checkpoint types, saved
 * as a daily record. It may then vibrate and notify as its type's table row says, and is finally
 * rebroadcast to the app. A hardware SOS event either refreshes the saved location or opens the
 * SOS screen. The event table is built on the first onReceive and kept by this instance, and a
 * user event always goes through the steps store, alert, rebroadcast in that order.
 */
package com.pelvador.ilife.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.BlobStore;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.sos.SOSActivity;
import com.pelvador.ilife.ui.sos.SOSActivityFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEventListenReceiver extends BroadcastReceiver {
	private static final String TAG = UserEventListenReceiver.class.getSimpleName();
	/**
	 * Holds the database key of the last event that showed a notification; UserEventService writes
	 * the same key.
	 */
	public static String LAST_EVENT_ID_KEY = "MA_KEY_LAST_UPDATE_SYSTEM_EVENT_ID";
	/**
	 * Stays null until the first onReceive fills it; findEvent searches it.
	 */
	private ArrayList<EventConfig> events = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(events == null)
			initEvents();
		if(intent.getAction().equals("com.pelvador.ilife.USER_EVENT")){
			String data = intent.getStringExtra("MA_USER_EVENT_DATA");
			EventRecord evt = new EventRecord();
			evt.fromJson(data);
			
			// Runs apart from the table, so a checkpoint result is saved even when its type has no
			// row.
			updateLastEventId(context, evt);
			
			handleEvent(context, evt);
			
			// Runs for every decoded user event, including ones with no row or no alert.
			broadcastEventData(context, evt);
		}
		else if(intent.getAction().equals("com.pelvador.ilife.SOS_EVENT")){
			Bundle bun = intent.getExtras();
			// Bundle.getInt yields 0 for an absent extra, which takes the else branch and opens
			// the SOS screen.
			int iFlags = bun.getInt("EXTRA_HWSOS_FLAGS");
			
			// Flag 4 only refreshes the stored location; every other value starts the SOS screen.
			if(iFlags == 4){
				SOSActivityFragment.updateLastLocation(context);
			}
			else{
				Intent sosIntent = new Intent(context, SOSActivity.class);
				// NEW_TASK is required because a receiver's context is not an activity.
				sosIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
				
				Bundle bundle = new Bundle();
				bundle.putBoolean("trigger_by_device", true);
				bundle.putInt("EXTRA_HWSOS_FLAGS", iFlags);			
				sosIntent.putExtras(bundle);	
				
				context.startActivity(sosIntent);
			}
		}
	}

	/**
	 * Unknown types get no vibration, notification or preference write. The last-event key is
	 * stored only for types whose notifies flag is set, and commit writes it synchronously.
	 */
	private void handleEvent(Context context, EventRecord evt) {
		EventConfig ec = findEvent(evt.getType());
		if(ec == null)
			return;
		
		if(ec.vibrates)
			vibrateDevice(context);
		
		if(ec.notifies){
			String msg = buildMessage(context, evt.getType(), evt.getTextValue());
			showNotification(context, msg);
			
			// Update last message id.
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
			preference.edit().putLong(LAST_EVENT_ID_KEY, evt.getDbKey()).commit();
		}
	}
	
	/**
	 * Two 200 ms pulses, the second posted 500 ms later, which leaves a 300 ms gap. The
	 * no-argument Handler binds to the calling thread's looper, the main thread that runs
	 * onReceive.
	 */
	private void vibrateDevice(Context context) {
		final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
		
		final android.os.Handler handler = new android.os.Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				vibrator.vibrate(200);
			}
		}, 500);
	}

	/**
	 * Returns the first matching row, so for 105, which is listed twice, the earlier row with both
	 * flags false is used.
	 */
	private EventConfig findEvent(long type) {
		for(int i = 0; i < events.size(); i++){
			EventConfig ec = events.get(i);
			if(ec.eventId == type)
				return ec;
		}
		return null;
	}

	/**
	 * Restricted to this app's package, so only its own receivers get the event JSON.
	 */
	private void broadcastEventData(Context context, EventRecord evt){
		Intent intent = new Intent();
		intent.setAction("com.pelvador.ilife.ui.FragmentDashboard.data");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(context.getPackageName());

		intent.putExtra("MA_USER_EVENT_DATA", evt.toJson());

		context.sendBroadcast(intent);
	}
	
	/**
	 * Unlisted types and 204, 205 and 105 give an empty string. The payload is parsed only when it
	 * is non-empty, and a parse failure leaves json null, which the JSON branches treat as no
	 * data.
	 */
	private String buildMessage(Context context, long type, String value) {
		WatchSettings gSet = WatchSettings.getInstance(context);
		JSONObject json = null;
		if(value != null && value.length() > 0){
			json = parseJson(value);
		}
		
		String msg = "";
		
		if(type == 101)
			msg = context.getString(R.string.message_lamp_on);
		else if(type == 201)
			msg = context.getString(R.string.message_lamp_off);
		else if(type == 202)
			msg = context.getString(R.string.event_msg_step_goal_reached);
		else if(type == 102){
			String name = gSet.getProfileName();
			if(name == null || name.length() <= 0)
				name = context.getString(R.string.unknown);
			msg = String.format(context.getString(R.string.message_in_bed), name);
		}
		else if(type == 106){
			FitnessPalsSettings settings = FitnessPalsSettings.load(context);
			// The FitnessPals user name comes first, then the watch profile name, then the unknown
			// string.
			if(!TextUtils.isEmpty(settings.userName)) {
				msg = String.format(context.getString(R.string.message_fitnesspals), settings.userName);
			} else {
				String name = gSet.getProfileName();
				if(name == null || name.length() <= 0)
					name = context.getString(R.string.unknown);
				msg = String.format(context.getString(R.string.message_fitnesspals), name);
			}
		}
		else if(type == 204){
			msg = "";
		}
		else if(type == 103)
			msg = context.getString(R.string.message_out_bed);
		else if(type == 203){
			msg = DeviceUtils.getStringForDevice(context, R.string.message_out_bed_device);
		}
		else if(type == 104)
			msg = context.getString(R.string.message_to_bed);
		else if(type == 205){
			msg = "";
		}
		else if(type == 105){
			msg = "";
		}
		else if(type == 206){
			try {
				if(json == null)
					throw new JSONException("no value");
				long uvval = json.getLong("current");
				// A current of 14 becomes 11 for both the shown number and the label lookup.
				if(uvval >= 11)
					uvval = 11;
				
				msg = String.format(context.getString(R.string.message_sun_alert), uvval, context.getString(SunscreenUtils.getUvLevelLabelRes((int)uvval)));
			} catch (JSONException e) {
				e.printStackTrace();
				msg = "";
			}
		}
		else if(type == 301){
			// The profile name goes in with no unknown fallback, and then
			// DeviceUtils.replaceDeviceNames rewrites the text.
			msg = String.format(context.getString(R.string.event_msg_good_morning_sync), gSet.getProfileName());
			msg = DeviceUtils.replaceDeviceNames(context, msg);
		}
		else if(type == 107){
			try {
				if(json == null)
					throw new JSONException("no value");
				long begin_time = json.getLong("begin_time");
				long sedentariness_time = json.getLong("sedentariness_time");
				long reset_check = json.getLong("reset_check");
				long cur_time = json.getLong("cur_time");
				
				msg = String.format("%s: %s", context.getString(R.string.event_title_reminder), context.getString(R.string.move_notification_title));
			} catch (JSONException e) {
				e.printStackTrace();
				// Same text as the success path, so a missing payload still yields a notification.
				msg = String.format("%s: %s", context.getString(R.string.event_title_reminder), context.getString(R.string.move_notification_title));
			}
		}
		else if(type == 108) {
			msg = String.format("%s: %s", context.getString(R.string.event_title_weight_reminder), context.getString(R.string.event_msg_record_weight));
		}
		else if(type == 109) {
			msg = context.getString(R.string.event_msg_watch_reminder);
		}
		
		return msg;
	}

	/**
	 * Each row is event id, vibrate flag and notify flag. Row order matters for repeated ids,
	 * because findEvent takes the first match.
	 */
	private void initEvents() {
		// event id, vibrate, show notification
		events = new ArrayList<EventConfig>();
		events.add(new EventConfig(101, true, true));
		events.add(new EventConfig(201, true, true));
		events.add(new EventConfig(202, true, true));
		events.add(new EventConfig(102, true, true));
		events.add(new EventConfig(204, false, false));
		events.add(new EventConfig(103, true, true));
		events.add(new EventConfig(203, true, true));
		events.add(new EventConfig(104, true, true));
		events.add(new EventConfig(205, false, false));
		events.add(new EventConfig(105, false, false));
		events.add(new EventConfig(206, true, true));
		events.add(new EventConfig(301, true, true));
		events.add(new EventConfig(302, true, false));
		events.add(new EventConfig(105, true, false));
		events.add(new EventConfig(106, true, true));
		events.add(new EventConfig(302, true, false));
		events.add(new EventConfig(107, true, true));
		events.add(new EventConfig(108, true, true));
		events.add(new EventConfig(109, true, true));
	}
	
	/**
	 * Any exception becomes null, so callers test for null instead of catching.
	 */
	private JSONObject parseJson(String data){
		try {
			return new JSONObject(data);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Only checkpoint events whose payload holds a positive result are stored; an unparsable
	 * payload or a result of zero or less is dropped. The record is a type 11 blob keyed by event
	 * time. If one already exists there, the new one goes one unit later, e.g. 1000 becomes 1001.
	 * Only that one offset is checked, so a third event at 1000 targets 1001 again.
	 */
	private void updateLastEventId(Context context, EventRecord evt){
		DataManager mgr = new DataManager(context);
		
		if(evt.isCheckpointType()){
			try{
				JSONObject json = new JSONObject(evt.getTextValue());
				long value = json.getLong("result");
				if(value <= 0)
					return;
			}
			catch (Exception e) {
				return;
			}
			
			// blob type 11 holds the checkpoint results
			long startOfDay = evt.getTime();
			ArrayList<BlobStore.BlobRecord> array = mgr.getSummaries(startOfDay, startOfDay, 11L);
			
			if(array != null && array.size() > 0)
				startOfDay++;
			
			mgr.updateRecordByTimeAndType(startOfDay, 11L, evt.toBytes(), false);
		}
	}

	private void showNotification(Context context, String message){
		DeviceUtils.showNotification(context, message);
	}
	
	/**
	 * Alert settings for one event type; notifies also controls the last-event key write.
	 */
	private class EventConfig{
		public EventConfig(int eventId, boolean vibrates, boolean notifies){
			this.eventId = eventId;
			this.vibrates = vibrates;
			this.notifies = notifies;
		}
		int eventId;
		boolean vibrates;
		boolean notifies;
	}
}
