/*
 * Collects phone events from several sources into Event objects and hands each one to an
 * EventListener. Calls and SMS arrive through CallStateMonitor and SmsMonitor. App notification
 * broadcasts, date, time and time zone changes, shutdown and connectivity changes arrive through
 * eventReceiver. Call, SMS and notification events are also sent as an app-internal broadcast
 * carrying the parcelled Event, while time, shutdown and connectivity events go to the listener
 * only. start connects all three sources and stop removes them; the application context held by
 * smsMonitor is the context used throughout.
 */
package com.pelvador.ilib.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import app.util.DateTimeUtils;
import app.util.CommonUtils;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.receiver.CallStateMonitor.CallStateListener;
import com.pelvador.ilib.receiver.SmsMonitor.SmsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneEventDetecter {

	/**
	 * Maps call callbacks to call events: ringing is 0, answered is 1, ended is 2 and missed is 3.
	 * The outgoing and idle callbacks produce no event.
	 */
	private CallStateListener callStateListener = new CallStateListener() {

		@Override
		public void onCallStarted(String calleeNumber, boolean isRinging) {
			int event = isRinging ? 0 : 1;
			handleCall(calleeNumber, event);
		}

		@Override
		public void onMissedCall(String callerNumber) {
			handleCall(callerNumber, 3);
		}

		@Override
		public void onCallEnded() {
			handleCall("", 2);
		}
		
		@Override
		public void onOutgoingCall(String number) {
		}
		
		@Override
		public void onIdle() {
		}
	};
	
	private SmsListener smsListener = new SmsListener() {

		@Override
		public void onSmsReceived(String senderNumber, String message) {
			handleSms(senderNumber, message);
		}
		
	};
	
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A notification whose category is 0, or which has no category extra, is dropped.
			if ("com.pelvador.ilife.listener.ACTION_NOTIFICATION".equals(action)) {
				int type = intent.getIntExtra("NOTIF_CATEGORY", 0);
				if (type != 0)
					handleNotification(type, intent);
			} else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
				dispatchEvent(20, 0, false);
			} else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
				dispatchEvent(20, 1, false);
			} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				dispatchEvent(20, 2, false);
			} else if (Intent.ACTION_SHUTDOWN.equals(action)) {
				dispatchEvent(90, 2, false);
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				handleConnectivity(intent);
			}
		}
		
	};
	
	SmsMonitor smsMonitor;
	CallStateMonitor callMonitor;
	EventListener listener;
	boolean started;

	/**
	 * Fields are written to and read from the parcel in the same order. A new field must be added
	 * at the same position in both writeToParcel and the Parcel constructor.
	 */
	public static class Event implements Parcelable {

		public int category;
		public int event;
		public int srcApp;
		public long time;
		public long timestamp;
		public String senderName;
		public String senderNumber;
		public String packageName;
		public String title;
		public String subtitle;
		public String message;
		public String[] lackPerm;
		
		public Event(int category, int event) {
			// Records the creation time on the wall clock; handleNotification replaces it with the
			// notification's own time.
			time = System.currentTimeMillis();
			this.category = category;
			this.event = event;
		}

		private Event(Parcel in) {
			category = in.readInt();
			event = in.readInt();
			srcApp = in.readInt();
			time = in.readLong();
			timestamp = in.readLong();
			senderName = in.readString();
			senderNumber = in.readString();
			packageName = in.readString();
			title = in.readString();
			subtitle = in.readString();
			message = in.readString();
			lackPerm = in.createStringArray();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("category=").append(category);
			sb.append(", event=").append(event);
			sb.append(", srcApp=0x").append(Integer.toHexString(srcApp));
			sb.append(", time=").append(time).append(" (").append(DateTimeUtils.formatTimestamp(time)).append(')');
			sb.append(", timestamp=").append(timestamp);
			sb.append(", senderName=").append(senderName);
			sb.append(", senderNumber=").append(senderNumber);
			sb.append(", packageName=").append(packageName);
			sb.append(", title=").append(title);
			sb.append(", subtitle=").append(subtitle);
			sb.append(", message=").append(message);
			sb.append(", lackPerm=").append(Arrays.toString(lackPerm));
			sb.append('}');
			return sb.toString();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(category);
			out.writeInt(event);
			out.writeInt(srcApp);
			out.writeLong(time);
			out.writeLong(timestamp);
			out.writeString(senderName);
			out.writeString(senderNumber);
			out.writeString(packageName);
			out.writeString(title);
			out.writeString(subtitle);
			out.writeString(message);
			out.writeStringArray(lackPerm);
		}

		public static final Creator<Event> CREATOR = new Creator<Event>() {
			@Override
			public Event createFromParcel(Parcel in) {
				return new Event(in);
			}

			@Override
			public Event[] newArray(int size) {
				return new Event[size];
			}
		};
		
	}

	public abstract static class EventListener {
		
		public abstract void onEvent(Event e);
		
	}

	public PhoneEventDetecter(Context context, EventListener listener) {
		smsMonitor = new SmsMonitor(context);
		callMonitor = new CallStateMonitor(context);
		this.listener = listener;
	}
	
	private boolean isCategoryEnabled(int category) {
		// Returns true only when notifications are enabled globally and bit 0 of the reminder flag
		// for this category is set.
		WatchSettings settings = WatchSettings.getInstance(smsMonitor.context);
		return settings.isNotificationsEnabled() && 
				(settings.getReminder(category).flag & 1) != 0;
	}

	/**
	 * Every caller passes broadcast as false, so these events reach only the listener.
	 */
	private void dispatchEvent(int category, int event, boolean broadcast) {
		Event e = new Event(category, event);
		if (listener != null)
			listener.onEvent(e);
		if (broadcast)
			broadcastEvent(e);
	}
	
	private void handleCall(String number, int event) {
		// Call events use reminder setting 0. The event itself is delivered and broadcast whether
		// or not that setting is enabled; only the contact lookup and the permission check depend
		// on it.
		boolean enabled = isCategoryEnabled(0);
		Event e = new Event(1, event);
		if (!TextUtils.isEmpty(number)) {
			e.senderNumber = number;
			if (enabled)
				e.senderName = CommonUtils.lookupContactName(smsMonitor.context, number);
			// a lookup result with this prefix names the missing permission instead of a contact
			if (e.senderName != null && e.senderName.startsWith(CommonUtils.missingPermissionMessage)) {
				e.lackPerm = new String[] { e.senderName.substring(CommonUtils.missingPermissionMessage.length()) };
				e.senderName = null;
			}
		} else if (enabled && event == 0) {
			List<String> list = new ArrayList<>();
			if (Build.VERSION.SDK_INT >= 28) {
				if (PermissionChecker.checkSelfPermission(smsMonitor.context, Manifest.permission.READ_CALL_LOG) !=
						PermissionChecker.PERMISSION_GRANTED) {
					list.add(Manifest.permission.READ_CALL_LOG);
				}
			}
			if (PermissionChecker.checkSelfPermission(smsMonitor.context, Manifest.permission.READ_PHONE_STATE) !=
					PermissionChecker.PERMISSION_GRANTED) {
				list.add(Manifest.permission.READ_PHONE_STATE);
			}
			if (PermissionChecker.checkSelfPermission(smsMonitor.context, Manifest.permission.READ_CONTACTS) !=
					PermissionChecker.PERMISSION_GRANTED) {
				list.add(Manifest.permission.READ_CONTACTS);
			}
			if (list.size() != 0)
				e.lackPerm = list.toArray(new String[list.size()]);
		}
		if (listener != null)
			listener.onEvent(e);
		broadcastEvent(e);
	}

	private void handleConnectivity(Intent intent) {
		// The event is 1 when connected and 0 otherwise, and it is not broadcast.
		int ev = CommonUtils.isNetworkConnected(smsMonitor.context) ? 1 : 0;
		Event e = new Event(21, ev);
		if (listener != null)
			listener.onEvent(e);
	}

	private void handleSms(String number, String content) {
		// Unlike calls, an SMS whose category is disabled is dropped entirely, with no listener
		// call and no broadcast.
		if (!isCategoryEnabled(2))
			return;
		Event e = new Event(2, 0);
		e.senderNumber = number;
		e.senderName = CommonUtils.lookupContactName(smsMonitor.context, number);
		e.message = content;
		// Applies the same missing-permission handling as handleCall.
		if (e.senderName != null && e.senderName.startsWith(CommonUtils.missingPermissionMessage)) {
			e.lackPerm = new String[] { e.senderName.substring(CommonUtils.missingPermissionMessage.length()) };
			e.senderName = null;
		}
		if (listener != null)
			listener.onEvent(e);
		broadcastEvent(e);
	}

	private void handleNotification(int category, Intent intent) {
		Event e = new Event(category, 0);
		// Missing extras leave zero or null in the event.
		e.srcApp = intent.getIntExtra("NOTIF_SOURCEAPP", 0);
		e.time = intent.getLongExtra("NOTIF_TIME", 0);
		e.timestamp = intent.getLongExtra("NOTIF_TIMESTAMP", 0);
		e.packageName = intent.getStringExtra("NOTIF_PACKAGE");
		e.senderName = intent.getStringExtra("NOTIF_SENDER");
		e.title = intent.getStringExtra("NOTIF_TITLE");
		e.subtitle = intent.getStringExtra("NOTIF_SUBTITLE");
		e.message = intent.getStringExtra("NOTIF_MESSAGE");
		if (listener != null)
			listener.onEvent(e);
		broadcastEvent(e);
	}
	
	private void broadcastEvent(Event e) {
		Intent intent = new Intent("com.pelvador.detecter.ACTION_RECV_EVENT");
		// The timestamp is filled in here, after the listener has already received the same
		// object. The listener therefore sees 0 unless the notification supplied its own
		// timestamp.
		if (e.timestamp == 0)
			e.timestamp = SystemClock.elapsedRealtime();
		intent.putExtra("EVENT", e);
		// Setting the package restricts delivery to receivers in this app.
		intent.setPackage(smsMonitor.context.getPackageName());
		smsMonitor.context.sendBroadcast(intent);
	}
	
	public boolean start() {
		// Returns false, without registering anything again, when already started.
		if (started)
			return false;
		smsMonitor.register(smsListener);
		callMonitor.register(callStateListener);
		Context context = smsMonitor.context;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelvador.ilife.listener.ACTION_NOTIFICATION");
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// On API 33 and above the receiver is registered as not exported, so other apps cannot
		// deliver to it, while system broadcasts such as time changes still arrive.
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(eventReceiver, filter);
		started = true;
		return true;
	}
	
	public void stop() {
		if (!started)
			return;
		smsMonitor.unregister();
		callMonitor.unregister();
		smsMonitor.context.unregisterReceiver(eventReceiver);
		started = false;
	}
	
}
