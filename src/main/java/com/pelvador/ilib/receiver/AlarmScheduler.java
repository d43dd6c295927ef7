/*
 * Schedules wakeup alarms on the elapsed-realtime clock and turns them back into listener
 * callbacks. Each alarm is a broadcast PendingIntent identified by an alarm type and a request
 * code. The scheduler records which codes it set for each type so that cancel can clear all of
 * them, and it marks a registered type as active until that type's broadcast arrives. start
 * registers one receiver for the actions of every registered type, and onAlarm fires only after
 * start has been called; stop unregisters that receiver. The newer AlarmManager methods are called
 * through reflection when the lookup found them, and otherwise the code falls back to plain set.
 */
package com.pelvador.ilib.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import app.util.CommonUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

public class AlarmScheduler {

	/**
	 * These are looked up once, when the class loads. The code treats a null field as meaning the
	 * method is not available, and scheduleInternal then picks another branch.
	 */
	private static Method setExactMethod, setAndAllowWhileIdleMethod, setExactAndAllowWhileIdleMethod;
	static {
		setExactMethod = CommonUtils.findMethod(AlarmManager.class, "setExact",
				int.class, long.class, PendingIntent.class);
		setAndAllowWhileIdleMethod = CommonUtils.findMethod(AlarmManager.class, "setAndAllowWhileIdle", 
				int.class, long.class, PendingIntent.class);
		setExactAndAllowWhileIdleMethod = CommonUtils.findMethod(AlarmManager.class, "setExactAndAllowWhileIdle", 
				int.class, long.class, PendingIntent.class);
	}

	private Context context;
	private AlarmManager alarmManager;
	/**
	 * These types are fixed at construction. Only these types get receiver actions in start, and
	 * only these can become active.
	 */
	private List<String> registeredTypes = new ArrayList<>();
	/**
	 * Holds the registered types that have an alarm set and have not yet received it; isPending
	 * reads this list.
	 */
	private List<String> activeTypes = new ArrayList<>();
	/**
	 * Holds the request codes set for each type, so that cancel can rebuild and cancel each
	 * matching PendingIntent.
	 */
	private Map<String, List<Integer>> scheduledCodes = new HashMap<>();
	private boolean allowWhileIdleSupported;

	public static abstract class AlarmListener {

		public abstract void onAlarm(Context context, String alarmType, int requestCode);

	}

	public AlarmScheduler(Context context) {
		this(context, null);
	}

	public AlarmScheduler(Context context, String[] types) {
		this.context = context.getApplicationContext();
		alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		// Idle-mode scheduling is allowed only when the non-exact variant was found, even if a
		// caller asks for it.
		allowWhileIdleSupported = setAndAllowWhileIdleMethod != null;
		// When no types are given, the scheduler handles a single default type. cancel, isPending
		// and scheduleInternal substitute this same type for a null or empty one.
		if (types == null || types.length == 0) {
			types = new String[1];
			types[0] = "TYPE_USER_ALARM";
		}
		// Duplicates are dropped so that each action is added to the filter only once.
		for (String e : types) {
			if (!registeredTypes.contains(e))
				registeredTypes.add(e);
		}
	}

	private PendingIntent createPendingIntent(String alarmType, int requestCode) {
		String action;
		// An unregistered type that already starts with the package name is used as the action
		// itself. Every other type gets an action built from this instance, and only those intents
		// carry the type in an extra.
		if (!registeredTypes.contains(alarmType) && alarmType.startsWith(context.getPackageName()))
			action = alarmType;
		else
			action = buildAlarmAction(alarmType);
		Intent intent = new Intent(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (action != alarmType)
			intent.putExtra("ALM_TYPE", alarmType);
		intent.putExtra("USR_TAG", requestCode);
		// The request code is part of the PendingIntent's identity, so the same type scheduled
		// with two codes yields two separate alarms.
		return PendingIntent.getBroadcast(context, requestCode, intent, 0);
	}

	private String buildAlarmAction(String alarmType) {
		// The instance hash code makes the action differ between scheduler instances, so an alarm
		// set by one instance is received only by that instance's receiver. For example, type X
		// becomes the class name followed by the hash, an underscore and X.
		return String.format(Locale.US, "%s%d_%s", AlarmScheduler.class.getName(), hashCode(), alarmType);
	}

	public void cancel(String alarmType) {
		if (alarmType == null || alarmType.length() == 0)
			alarmType = "TYPE_USER_ALARM";
		// First cancels the alarm set with request code -1, then each recorded code, and finally
		// clears the pending mark.
		alarmManager.cancel(createPendingIntent(alarmType, -1));
		cancelScheduledCodes(alarmType);
		activeTypes.remove(alarmType);
	}

	private void cancelScheduledCodes(String alarmType) {
		List<Integer> codes = scheduledCodes.remove(alarmType);
		if (codes == null)
			return;
		for (int code : codes)
			alarmManager.cancel(createPendingIntent(alarmType, code));
	}

	public void cancelAll() {
		for (String e : registeredTypes) {
			alarmManager.cancel(createPendingIntent(e, -1));
		}
		// The key set is copied because cancelScheduledCodes removes map entries while this loop
		// runs.
		for (String e : new ArrayList<>(scheduledCodes.keySet())) {
			cancelScheduledCodes(e);
		}
		activeTypes.clear();
	}

	public boolean isPending(String alarmType) {
		if (alarmType == null || alarmType.length() == 0)
			alarmType = "TYPE_USER_ALARM";
		return activeTypes.contains(alarmType);
	}

	public void schedule(String alarmType, boolean allowWhileIdle, int requestCode, long delayMilli) {
		scheduleInternal(alarmType, allowWhileIdle, false, requestCode, delayMilli);
	}

	/**
	 * Example: a delayMilli of 5000 at elapsedRealtime 100000 gives a when of 105000. Exact plus
	 * idle uses setExactAndAllowWhileIdle, idle alone uses setAndAllowWhileIdle, and exact alone
	 * uses setExact. Anything else, including a case where the needed method was not found, falls
	 * through to set.
	 */
	public void scheduleInternal(String alarmType, boolean allowWhileIdle, boolean exact, int requestCode, long delayMilli) {
		if (alarmType == null || alarmType.length() == 0)
			alarmType = "TYPE_USER_ALARM";
		PendingIntent pendingIntent = createPendingIntent(alarmType, requestCode);
		long when = SystemClock.elapsedRealtime() + delayMilli;
		allowWhileIdle = allowWhileIdleSupported && allowWhileIdle;
		try {
			if (allowWhileIdle && exact && setExactAndAllowWhileIdleMethod != null) {
				setExactAndAllowWhileIdleMethod.invoke(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
						when, pendingIntent);
			} else if (allowWhileIdle && !exact && setAndAllowWhileIdleMethod != null) {
				setAndAllowWhileIdleMethod.invoke(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
						when, pendingIntent);
			} else if (exact && setExactMethod != null) {
				setExactMethod.invoke(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
						when, pendingIntent);
			} else {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingIntent);
			}
			// Bookkeeping runs only after the alarm call has returned. If any call throws, the
			// exception is swallowed and nothing is recorded.
			if (registeredTypes.contains(alarmType) && !activeTypes.contains(alarmType))
				activeTypes.add(alarmType);
			List<Integer> codes = scheduledCodes.get(alarmType);
			if (codes == null) {
				codes = new ArrayList<>();
				scheduledCodes.put(alarmType, codes);
			}
			if (!codes.contains(requestCode))
				codes.add(requestCode);
		} catch (Exception e) {
		}
	}

	public AlarmListener listener;
	private boolean registered;

	private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// alarmType is null when the ALM_TYPE extra is absent, and requestCode is -1 when the
			// USR_TAG extra is absent.
			String alarmType = intent.getStringExtra("ALM_TYPE");
			int requestCode = intent.getIntExtra("USR_TAG", -1);
			// Firing clears the pending mark, so isPending reports false once the alarm has been
			// delivered.
			if (alarmType != null)
				activeTypes.remove(alarmType);
			if (listener != null)
				listener.onAlarm(context, alarmType, requestCode);
		}

	};

	/**
	 * A second call is ignored while the receiver is registered, so its listener is not stored.
	 * The filter holds only the built actions of registered types.
	 */
	public void start(AlarmListener listener) {
		if (registered)
			return;
		IntentFilter intentFilter = new IntentFilter();
		for (String e : registeredTypes) {
			intentFilter.addAction(buildAlarmAction(e));
		}
		context.registerReceiver(alarmReceiver, intentFilter);
		registered = true;
		this.listener = listener;
	}

	public void stop() {
		if (!registered)
			return;
		registered = false;
		context.unregisterReceiver(alarmReceiver);
		listener = null;
	}

}
