/*
 * Service that, while it runs, listens for user-event broadcasts and handles each one. It looks up
 * the type in its own table, vibrates and posts a notification as configured, and records the last
 * notified event key. It then rebroadcasts the event to the dashboard. onCreate builds the table,
 * registers the receiver and starts a repeating timer; onDestroy unregisters the receiver.
 */
package com.pelvador.ilife.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEventService extends Service {
	private static final String TAG = UserEventService.class.getSimpleName();
	/**
	 * Non-null only while registered; the null checks keep register and unregister from running
	 * twice.
	 */
	private EventReceiver eventReceiver = null;
	private Timer timer;
	private ArrayList<EventConfig> events = new ArrayList<EventConfig>();
	/**
	 * Same key as UserEventListenReceiver, so both write the last notified event to one slot.
	 */
	public static String LAST_EVENT_ID_KEY = "MA_KEY_LAST_UPDATE_SYSTEM_EVENT_ID";
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		// The table is filled before the receiver is registered, so the first broadcast finds its
		// row.
		initEvents();
		registerEventReceiver();
		startTimer();
		super.onCreate();
	}

	/**
	 * Rows are event id, vibrate flag and notify flag. Types 108 and 109 have no row, so
	 * handleEvent ignores them. For 105 the first row, with both flags false, wins.
	 */
	private void initEvents() {
		// event id, vibrate, show notification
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
	}
	
	private void startTimer(){
		timer = new Timer();
		
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
			}
		};
		
		// Runs the task at once and then every 3000 ms on the Timer's own background thread.
		timer.schedule(task, 0, 3000);
	}
	
	/**
	 * Returns the first row whose id matches, or null for an unlisted type.
	 */
	private EventConfig findEvent(long type) {
		for(int i = 0; i < events.size(); i++){
			EventConfig ec = events.get(i);
			if(ec.eventId == type)
				return ec;
		}
		return null;
	}

	private JSONObject parseJson(String data){
		try {
			return new JSONObject(data);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Same type-to-text mapping as the receiver, but WatchSettings comes from the application's
	 * device manager, so getApplication must return an iLifeApp. Unlisted types, including 108 and
	 * 109, give an empty string.
	 */
	private String buildMessage(long type, String value) {
		WatchSettings gSet = ((iLifeApp)getApplication()).getDeviceManager();
		JSONObject json = null;
		if(value != null && value.length() > 0){
			json = parseJson(value);
		}
		
		String msg = "";
		
		if(type == 101)
			msg = getString(R.string.message_lamp_on);
		else if(type == 201)
			msg = getString(R.string.message_lamp_off);
		else if(type == 202)
			msg = getString(R.string.event_msg_step_goal_reached);
		else if(type == 102){
			String name = gSet.getProfileName();
			if(name == null || name.length() <= 0)
				name = getString(R.string.unknown);
			msg = String.format(getString(R.string.message_in_bed), name);
		}
		else if(type == 106){
			FitnessPalsSettings settings = FitnessPalsSettings.load(getBaseContext());
			if(!TextUtils.isEmpty(settings.userName)) {
				msg = String.format(getString(R.string.message_fitnesspals), settings.userName);
			} else {
				String name = gSet.getProfileName();
				if(name == null || name.length() <= 0)
					name = getString(R.string.unknown);
				msg = String.format(getString(R.string.message_fitnesspals), name);
			}
		}
		else if(type == 204){
			msg = "";
		}
		else if(type == 103)
			msg = getString(R.string.message_out_bed);
		else if(type == 203){
			msg = DeviceUtils.getStringForDevice(getBaseContext(), R.string.message_out_bed_device);
		}
		else if(type == 104)
			msg = getString(R.string.message_to_bed);
		else if(type == 205){
			msg = "";
		}
		else if(type == 105){
			msg = "";
		}
		else if(type == 206){
			try {
				if(json == null)
					throw new JSONException("no data");
				long uvval = json.getLong("current");
				// A current of 14 becomes 11 for both the shown number and the label lookup.
				if(uvval >= 11)
					uvval = 11;
				
				msg = String.format(getString(R.string.message_sun_alert), uvval, getApplicationContext().getString(SunscreenUtils.getUvLevelLabelRes((int)uvval)));
			} catch (JSONException e) {
				e.printStackTrace();
				msg = "";
			}
		}
		else if(type == 301){
			// The profile name goes in unchecked, with no unknown fallback.
			msg = String.format(getString(R.string.event_msg_good_morning_sync), gSet.getProfileName());
			msg = DeviceUtils.replaceDeviceNames(getApplicationContext(), msg);
		}
		else if(type == 107){
			try {
				if(json == null)
					throw new JSONException("no data");
				long begin_time = json.getLong("begin_time");
				long sedentariness_time = json.getLong("sedentariness_time");
				long reset_check = json.getLong("reset_check");
				long cur_time = json.getLong("cur_time");
				
				msg = String.format("%s: %s", getString(R.string.event_title_reminder), getString(R.string.move_notification_title));
			} catch (JSONException e) {
				e.printStackTrace();
				// Same text as the success path, so a missing or bad payload still notifies.
				msg = String.format("%s: %s", getString(R.string.event_title_reminder), getString(R.string.move_notification_title));
			}
		}
		return msg;
	}

	/**
	 * Two 200 ms pulses 500 ms apart. The Handler uses the calling thread's looper, the main
	 * thread that delivers broadcasts to the receiver.
	 */
	private void vibrateDevice() {
		final Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
		
		final android.os.Handler handler = new android.os.Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				vibrator.vibrate(200);
			}
		}, 500);
	}

	private void broadcastEventData(EventRecord evt){
		Intent intent = new Intent();
		intent.setAction("com.pelvador.ilife.ui.FragmentDashboard.data");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Limited to this package, so only the app's own receivers get the event JSON.
		intent.setPackage(getPackageName());

		intent.putExtra("MA_USER_EVENT_DATA", evt.toJson());

		sendBroadcast(intent);
	}
	
	/**
	 * Unknown types do nothing. The last-event key is written with a synchronous commit, and only
	 * when a notification is shown.
	 */
	private void handleEvent(EventRecord evt) {
		EventConfig ec = findEvent(evt.getType());
		if(ec == null)
			return;
		
		if(ec.vibrates)
			vibrateDevice();
		
		if(ec.notifies){
			String msg = buildMessage(evt.getType(), evt.getTextValue());
			showNotification(msg);
			
			// Update last message id.
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
			preference.edit().putLong(LAST_EVENT_ID_KEY, evt.getDbKey()).commit();
		}
	}

	private void registerEventReceiver() {
		if(eventReceiver == null){
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pelvador.ilife.USER_EVENT");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Orders this receiver against others for ordered broadcasts of this action.
			filter.setPriority(100);
			eventReceiver = new EventReceiver();
			registerReceiver(eventReceiver, filter);
		}
	}
	
	private void unregisterEventReceiver() {
		if(eventReceiver != null){
			// Cleared afterwards so a second call skips unregisterReceiver, which throws for a
			// receiver that is not registered.
			unregisterReceiver(eventReceiver);
			eventReceiver = null;
		}
	}
	
	/**
	 * Inner class so it can call the service's methods. Each event is alerted on before it is
	 * rebroadcast.
	 */
	public class EventReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if(intent.getAction().equals("com.pelvador.ilife.USER_EVENT")){
				String data = intent.getStringExtra("MA_USER_EVENT_DATA");
				EventRecord evt = new EventRecord();
				evt.fromJson(data);
				
				handleEvent(evt);
				
				broadcastEventData(evt);
			}
		}
		
	};
	
	private void showNotification(String message){
		DeviceUtils.showNotification(getBaseContext(), message);
	}

	@Override
	public void onDestroy() {
		unregisterEventReceiver();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns the base class's default restart mode.
		return super.onStartCommand(intent, flags, startId);
	}
	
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
