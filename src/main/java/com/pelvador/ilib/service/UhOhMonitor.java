/*
 * Watches whether the sensor service runs, whether the notification listener responds and how the
 * BLE sensor connection behaves, and broadcasts UhOhEvent issues with suggested remedies inside
 * the app's own package. start() takes over the AlarmScheduler listener and registers for replies;
 * each UHOH_CHECK alarm runs runHealthCheck, whose findings go through dispatch. dispatch lets
 * tryRecover hand a BLE reset to the Policy first, and otherwise sends only while the issue's
 * category awaits a reply and the Policy accepts. Replies mark categories answered or move the
 * next check along backoffDelays.
 */
package com.pelvador.ilib.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Debug;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleScanner;
import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.bluetooth.le.profile.jpod.ChipType;
import com.pelvador.bluetooth.le.profile.jpod.JPodBleProfile;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.receiver.AlarmScheduler;

import java.util.Arrays;
import java.util.List;

/**
 * 앱의 유의상태를 감시하는 감시자.  BLE 연결의 유의성도 감시
 */
class UhOhMonitor {
	private static final String TAG = "o0";
	
	
	/**
	 * Default hooks: canRecover refuses, so tryRecover never takes over an event; accept passes
	 * every event; onSent and onHandled do nothing. The constructor uses this default when it gets
	 * no Policy.
	 */
	public static class Policy {
		boolean canRecover(final boolean forced) {
			return false;
		}

		boolean accept(final UhOhEvent e) {
			return true;
		}

		void onSent(final UhOhEvent e) {
		}

		void onHandled(final UhOhEvent e) {
		}
	}

	
	private final int[] backoffDelays = {
			3000,			// First try
			1 * 60000,		// Second try with 1 minute backoff
			3 * 60000,		// Third try with 3 minute backoff
			5 * 60000,		// Fourth try with 5 minute backoff
			10 * 60000,		// Fifth try with 10 minute backoff
			30 * 60000,		// Sixth try with 30 minute backoff
	};

	
	private ConnectionStats stats;
	private Context appContext;
	private AlarmScheduler receiverManager;
	private Handler handler;
	private Policy policy;

	/**
	 * One flag per issue category, true while that category awaits a reply. The constructor sets
	 * all but index 0 and nothing sets a flag back to true, so category 0 events are never
	 * broadcast.
	 */
	private boolean[] pendingReplies = new boolean[4];
	private boolean checkPending;

	private AlarmScheduler.AlarmListener externalReceiver;

	private boolean started;

	private PowerManager.WakeLock wakeLock;
	private int checkCount;
	private int bleRecoveryCount;
	private int backoffIndex;	// index of backoffDelays[]
	/**
	 * Set once a reply requests a delay; from then on startCheck leaves a pending UHOH_CHECK alarm
	 * in place.
	 */
	private boolean forceCheck;
	private int resetCount;
	private int connectFailCount;
	/**
	 * elapsedRealtime of the last listener result 4, or 0 for none; checkNotificationListener
	 * waits 20 seconds from it.
	 */
	private long lastNlsEventTime;

	
	/**
	 * After start() every alarm arrives here. A UHOH_CHECK alarm runs a health check and, while
	 * checkPending holds, steps the backoff and reschedules: backoffIndex 2 becomes 3, so the next
	 * check is in 5 minutes.
	 */
	private final AlarmScheduler.AlarmListener checkReceiver = new AlarmScheduler.AlarmListener() {
		@Override
		public void onAlarm(Context context, String action, int id) {
			if ("UHOH_CHECK".equals(action)) {
				runHealthCheck(context);
				if (checkPending) {
					// We have not received positive comment. Try again later with backoff
					backoffIndex = Math.min(backoffIndex + 1, backoffDelays.length - 1);
					scheduleUhOhCheck(backoffDelays[backoffIndex]);
				}
			} else {
				if (externalReceiver != null) {
					externalReceiver.onAlarm(context, action, id);
				}
			}
		}
	};

	
	/**
	 * Only ACTION_REPLY is acted on, though the filter also admits ACTION_TEST_CHECK. A replyCode
	 * of 1 answers the event's category, 5000 or more is the next check's delay in milliseconds,
	 * and other codes only reach policy.onHandled.
	 */
	private final BroadcastReceiver replyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ("com.pelvador.uhoh.ACTION_REPLY".equals(intent.getAction())) {
				final UhOhEvent event = UhOhEvent.fromIntent(intent);
				final int w = event.replyCode;
				
				if (w == 1) {
					// This category is answered; stop checking when no category is pending
					pendingReplies[event.issue.getCategory()] = false;
					if (nextPendingReply() == 0) {
						cancelCheck();
					}
				} else if (w >= 5000) {
					/**
					 * Asking again, needs updated delay
					 */
					for (int asked = backoffIndex + 1; asked < backoffDelays.length; asked++) {
						// Move the backoff up to the requested delay
						if (w >= backoffDelays[asked]) {
							// Stops at the largest later entry not above the request: 200000 from
							// index 0 passes 60000 and 180000 and lands on 2, while this check
							// still runs after exactly 200000 ms.
							backoffIndex = asked;
						}
					}

					forceCheck = true;
					scheduleUhOhCheck(w);
				}

				policy.onHandled(event);
			}
		}
	};

	
	private final Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			checkNotificationListener(appContext);
		}
	};
	

	/**
	 * Maps notification listener results to remedies; every second failure is reported.
	 */
	private final NotificationListener.ResultCallback nlsCallback = new NotificationListener.ResultCallback() {
		@Override
		public void onResult(int err) {
			// With notifications off, the counters, the throttle time and any queued retry are
			// cleared and nothing is reported.
			if (WatchSettings.getInstance(appContext).isNotificationsEnabled()) {
				UhOhEvent.Remedy remedy = null;

				// -1 and 0 map to SET_ENABLED, 2 to RESET_NLS and 3 to RESTART_PHONE; 4 only
				// stamps the throttle time; any other result leaves remedy null and ends in the
				// reset below.
				switch (err) {
				case -1:
				case 0:
					remedy = UhOhEvent.Remedy.SET_ENABLED;
					break;

				case 2:
					remedy = UhOhEvent.Remedy.RESET_NLS;
					break;

				case 3:
					remedy = UhOhEvent.Remedy.RESTART_PHONE;
					break;

				case 4:
					lastNlsEventTime = SystemClock.elapsedRealtime();
					break;
				}

				if (remedy != null) {
					resetCount = 0;
					lastNlsEventTime = 0;

					// Give second chance to work out by just retry
					if ((++connectFailCount % 2) == 0) {
						final UhOhEvent e = new UhOhEvent(UhOhEvent.Issue.NLS_SERVICE_INCONSISTENT, remedy);
						e.srcHint = err != -1 ? 1 : 0;
						dispatch(e, 5);
					} else {
						// Check again after 2 seconds
						CommonUtils.postRunnable(handler, checkRunnable, 2000, true);
					}
					return;

				} else if (err == 4) {
					if ((++resetCount % 2) == 0) {
						lastNlsEventTime = 0;
						
						// Give second chance to work out by just retry
						final UhOhEvent e = new UhOhEvent(UhOhEvent.Issue.NLS_SERVICE_INCONSISTENT, UhOhEvent.Remedy.RESTART_PHONE);
						e.srcHint = 1;
						dispatch(e, 5);
						
					} else {
						// Check again after 20 seconds
						CommonUtils.postRunnable(handler, checkRunnable, 20000, true);
					}
					return;
				}
			} else {
				connectFailCount = resetCount = 0;
				lastNlsEventTime = 0;
				handler.removeCallbacks(checkRunnable);
				return;
			}

			connectFailCount = resetCount = 0;
			lastNlsEventTime = 0;
		}
	};

	
	/**
	 * A null Handler becomes one on the calling thread's Looper, shared with ConnectionStats;
	 * every category but 0 starts out awaiting a reply.
	 */
	UhOhMonitor(Context context, AlarmScheduler am, Handler h, UhOhMonitor.Policy p) {
		appContext = context.getApplicationContext();
		receiverManager = am;

		handler = (h != null) ? h : new Handler();
		stats = new ConnectionStats(handler);

		Arrays.fill(pendingReplies, true);
		pendingReplies[0] = false;
		policy = (p != null) ? p : new UhOhMonitor.Policy();
	}
	
	
	/**
	 * If SensorService is not running, it holds the CPU for 50 seconds, reports
	 * APP_SERVICE_NOT_RUNNING at once and checks nothing more. Otherwise it holds the CPU for 30
	 * seconds when the listener or an unconnected sensor needs work, asks the notification
	 * listener, then applies the BLE rules.
	 */
	void runHealthCheck(final Context context) {
		Debug.isDebuggerConnected();

		final Context ctx = (context != null) ? context.getApplicationContext() : appContext;
		
		final long now = SystemClock.elapsedRealtime();
		checkCount++;

		if (ctx == null) {
			return;
		}

		if (!SensorService.isRunning(ctx)) {
			acquireWakeLock(50 * 1000);
			reportDelayed(UhOhEvent.Issue.APP_SERVICE_NOT_RUNNING, UhOhEvent.Remedy.RESTART_APP, 0);
			return;
		}
		
		final WatchSettings cfg = WatchSettings.getInstance(ctx);
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final boolean hasWatch = cfg.hasSensorDevice();
		final boolean nlsEnabled = cfg.isNotificationsEnabled();
		final boolean bleOn = hasWatch && adapter != null && adapter.isEnabled();
		final boolean bleConnected = (stats.connState == 2);

		if (nlsEnabled || (bleOn && !bleConnected)) {
			acquireWakeLock(30 * 1000);
		}

		if (nlsEnabled) {
			checkNotificationListener(ctx);
		}

		if (bleOn) {
			final boolean csr = ChipType.SOC_CSR == JPodBleProfile.getSocType();
			UhOhEvent.Issue u = null;
			UhOhEvent.Remedy r = null;
			boolean lbs = false;

			// Rules run in order and the first match wins: not connected for 180 seconds gives
			// APP_SENSOR_CONNECTOR_STOP; six negativeStats with no recovery yet and the sensor
			// reachable give RESET_BLE; on CSR chips a gap of 30 between the positiveStats and
			// negativeStats counts, with short durationA or setupSpendA, gives RESET_QBAND; six
			// negativeStats with setupSpendA of 4000 or more give RESET_BLE. Non-CSR chips with
			// unstableCount of 10 or more go straight to RESET_BLE.
			if (csr || stats.unstableCount < 10) {
				if (!bleConnected) {
					if (stats.stateStart != -1 && (SystemClock.elapsedRealtime() - stats.stateStart >= 180 * 1000)) {
						u = UhOhEvent.Issue.APP_SENSOR_CONNECTOR_STOP;
						r = UhOhEvent.Remedy.NOP;

					} else if (bleRecoveryCount == 0 && stats.negativeStats.count >= 6 && isDeviceConnected(ctx)) {
						u = UhOhEvent.Issue.BLE_CONNECT_FAILED;
						r = UhOhEvent.Remedy.RESET_BLE;
						
					} else if (csr && ((stats.positiveStats.count - stats.negativeStats.count >= 30) &&
							stats.positiveStats.durationA < 5000)) {
						u = UhOhEvent.Issue.BLE_CONNECT_FAILED;
						r = UhOhEvent.Remedy.RESET_QBAND;
						
					} else if (csr && ((stats.negativeStats.count - stats.positiveStats.count >= 30) &&
							stats.negativeStats.setupSpendA < 1000)) {
						u = UhOhEvent.Issue.BLE_CONNECT_FAILED;
						r = UhOhEvent.Remedy.RESET_QBAND;
						
					} else if (stats.negativeStats.count >= 6 && stats.negativeStats.setupSpendA >= 4000) {
						u = UhOhEvent.Issue.BLE_CONNECT_FAILED;
						r = UhOhEvent.Remedy.RESET_BLE;
						lbs = ByteUtils.isBleScanDisabled(appContext);
					}

				} else if (csr && (now - stats.positiveStats.timestamp <= 5 * 1000)) {
					if ((stats.positiveStats.count - stats.negativeStats.count >= 30) && stats.positiveStats.durationA < 5000) {
						u = UhOhEvent.Issue.BLE_CONNECT_FAILED;
						r = UhOhEvent.Remedy.RESET_QBAND;
					}
				}

			} else {
				u = UhOhEvent.Issue.BLE_CONNECT_FAILED;
				r = UhOhEvent.Remedy.RESET_BLE;
			}

			// negativeStats is reset whether or not dispatch sent the event, so the same counts
			// cannot fire again on the next check.
			if (u != null) {
				final UhOhEvent e = new UhOhEvent(u, r);
				e.lbs = lbs;
				dispatch(e, 0);
				stats.negativeStats.reset();
			}
		}
	}

	
	/**
	 * Begins the backoff at entry backoff clamped to 0..5, so 9 gives a first check in 30 minutes.
	 * Nothing is scheduled when categories 1 to 3 are all answered or a reply-requested alarm is
	 * still pending.
	 */
	void startCheck(final int backoff) {
		if (nextPendingReply() == 0) {
			return;
		}

		// If a follow up query asked by the server is already pending, then ignore this
		if (forceCheck && receiverManager.isPending("UHOH_CHECK")) {
			return;
		}

		final int asked = Math.min(Math.max(backoff, 0), backoffDelays.length - 1);
		backoffIndex = asked;
		final int defaultDelay = backoffDelays[backoffIndex];

		checkPending = true;

		if (defaultDelay == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					checkReceiver.onAlarm(appContext, "UHOH_CHECK", 0);
				}
			});

		} else {
			scheduleUhOhCheck(defaultDelay);
		}
	}

	
	boolean isCheckPending() {
		return checkPending;
	}

	
	/**
	 * Never recovers while connState is 2. A BLE_CONNECT_FAILED/RESET_BLE event qualifies at once
	 * for the first recovery. Later ones, and statistics-only calls from recordStat, need at least
	 * 20 sensorStats with setupSpendA of 4000 or more, or an NRF chip with unstableCount of 10 or
	 * more, plus 2 hours since lastResetTime. A true result means the Policy took over and
	 * dispatch sends nothing.
	 */
	private boolean tryRecover(final UhOhEvent event) {
		if (stats.connState == 2) {
			return false;
		}

		boolean checkStats;
		boolean eligible;

		if (event != null) {
			if (event.issue != UhOhEvent.Issue.BLE_CONNECT_FAILED || event.remedy != UhOhEvent.Remedy.RESET_BLE) {
				checkStats = false;
				eligible = false;
			} else if (bleRecoveryCount == 0) {
				checkStats = false;
				eligible = true;
			} else {
				checkStats = true;
				eligible = false;
			}
		} else {
			checkStats = true;
			eligible = false;
		}

		if (checkStats) {
			final boolean stalled = stats.sensorStats.count >= 20 && stats.sensorStats.setupSpendA >= 4000;
			final boolean aged = SystemClock.elapsedRealtime() - stats.lastResetTime >= 2 * 60 * 60 * 1000;
			final boolean nrfRetrying = ChipType.SOC_NRF == JPodBleProfile.getSocType() && stats.unstableCount >= 10;
			eligible = (nrfRetrying || stalled) && aged;
		}

		if (eligible) {
			acquireWakeLock(40 * 1000);

			if (policy.canRecover(false)) {
				bleRecoveryCount++;
				return true;
			}

			releaseWakeLock(false);
		}

		return false;
	}

	
	/**
	 * Matches stats.sensorId against GATT-connected devices, then against BleScanner's scanned
	 * list; runHealthCheck needs a match before proposing a BLE reset on six negative attempts.
	 */
	private boolean isDeviceConnected(final Context ctx) {
		final BluetoothManager manager = (BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		final List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothProfile.GATT);
		final String address = stats.sensorId;
		boolean found = false;
		
		for (BluetoothDevice d : devices) {
			if (d.getAddress().equals(address)) {
				found = true;
				break;
			}
		}
		
		if (!found) {
			final BluetoothDevice[] scanned = BleScanner.getScannedDevices();
			for (final BluetoothDevice scannedDevice : scanned) {
				if (scannedDevice.getAddress().equals(address)) {
					found = true;
					break;
				}
			}
		}
		
		return found;
	}
	
	
	/**
	 * stats sees every change; only ON to TURNING_OFF and OFF to TURNING_ON are reported, each
	 * without a remedy.
	 */
	void onBluetoothStateChanged(int prevState, int state) {
		stats.onBluetoothEvent(state, prevState);
		
		if (prevState == BluetoothAdapter.STATE_ON && state == BluetoothAdapter.STATE_TURNING_OFF) {
			report(UhOhEvent.Issue.BLE_CANNOT_DISABLE_BLUETOOTH);

		} else if (prevState == BluetoothAdapter.STATE_OFF && state == BluetoothAdapter.STATE_TURNING_ON) {
			report(UhOhEvent.Issue.BLE_CANNOT_ENABLE_BLUETOOTH);
		}
	}

	
	void recordStat(final String event, final int idle, final int duration, final int count) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				stats.onSensorState(event, idle, duration, count);
				tryRecover(null);
			}
		});
	}
	
	
	void setMode(int state) {
		stats.onSensorStatus(state);
	}
	
	
	/**
	 * A repeated call does nothing, and the previous alarm listener is kept for forwarding unless
	 * it is already checkReceiver. With a sensor device, a watchdog time already positive here
	 * reports APP_KILLED_BY_SYSTEM after 1 second unless a debugger is attached, then the time is
	 * set to 1; without a device it becomes -1.
	 */
	void start() {
		if (started) {
			return;
		}

		externalReceiver = (receiverManager.listener != checkReceiver) ? receiverManager.listener : null;
		receiverManager.listener = checkReceiver;

		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelvador.uhoh.ACTION_REPLY");

		filter.addAction("com.pelvador.uhoh.ACTION_TEST_CHECK");

		LocalBroadcastManager.getInstance(appContext).registerReceiver(replyReceiver, filter);
		started = true;

		bleRecoveryCount = resetCount = connectFailCount = 0;
		lastNlsEventTime = 0;

		WatchSettings cfg = WatchSettings.getInstance(appContext);
		if (cfg.hasSensorDevice()) {
			if (cfg.getAppWatchdogTime(-1) > 0 && !Debug.isDebuggerConnected()) {
				reportDelayed(UhOhEvent.Issue.APP_KILLED_BY_SYSTEM, UhOhEvent.Remedy.SET_DISABLED, 1000);
			}

			cfg.setAppWatchdogTime(1);

		} else {
			cfg.setAppWatchdogTime(-1);
		}
	}

	
	/**
	 * Releases every wake lock hold and clears checkPending so no later alarm reschedules.
	 */
	void stop() {
		if (started) {
			cancelCheck();
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(replyReceiver);
			releaseWakeLock(true);
			checkPending = false;
			started = false;
		}
	}

	
	boolean report(UhOhEvent.Issue issue) {
		return dispatch(new UhOhEvent(issue, null), 0);
	}
	
	
	boolean reportDelayed(UhOhEvent.Issue issue, UhOhEvent.Remedy remedy, int delay) {
		return dispatch(new UhOhEvent(issue, remedy), delay);
	}
	

	/**
	 * Returns true only when the event is broadcast now. A positive delay reposts with delay 0 and
	 * returns false, so callers never learn the outcome; a null event or negative delay is
	 * dropped. At delay 0, tryRecover may take the event first.
	 */
	boolean dispatch(final UhOhEvent event, final int delay) {
		if ((event == null) || (delay < 0)) {
			return false;

		} else if (delay > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dispatch(event, 0);
				}
			}, delay);

			return false;
		}

		if (tryRecover(event)) {
			return false;
		}

		final boolean available = pendingReplies[event.issue.getCategory()];
		boolean ok = policy.accept(event);

		if (available && ok) {
			final Intent b = event.toIntent(true);
			b.setPackage(appContext.getPackageName());

			appContext.sendBroadcast(b);
			policy.onSent(event);

			return true;
		}

		return false;
	}

	
	private int nextPendingReply() {
		for (int i = 1; i < pendingReplies.length; i++) {
			if (pendingReplies[i]) {
				return i;
			}
		}

		return 0;
	}

	
	/**
	 * A result of 4 five seconds ago reposts the check 15 seconds later instead of asking now.
	 */
	private void checkNotificationListener(final Context ctx) {
		// Wait 20 seconds after an invalid callback before asking again
		if (lastNlsEventTime != 0) {
			final long elapsed = SystemClock.elapsedRealtime() - lastNlsEventTime;
			if (elapsed < 20000) {
				final int delay = (int)(20000 - elapsed);
				CommonUtils.postRunnable(handler, checkRunnable, delay, true);
				return;
			}
		}

		try {
			NotificationListener.requestAccess(ctx, nlsCallback);
		} catch (Exception err) {
		}
	}


	private void cancelCheck() {
		receiverManager.cancel("UHOH_CHECK");
	}
	

	private void scheduleUhOhCheck(final long delay) {
		receiverManager.scheduleInternal("UHOH_CHECK", true, true, 1, delay);
	}
	
	
	private void releaseWakeLock(boolean all) {
		if (wakeLock != null && wakeLock.isHeld()) {
			try {
				if (all) {
					do {
						wakeLock.release();
					} while (wakeLock.isHeld());

				} else {
					wakeLock.release();
				}
			} catch (Exception err) {
			}
		}
	}

	
	/**
	 * The lock is created once and reference counted, so each call adds a hold that ends on
	 * release or after timeout ms.
	 */
	private void acquireWakeLock(final int timeout) {
		if (wakeLock == null) {
			final PowerManager pm = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wakeLock.setReferenceCounted(true);
		}

		wakeLock.acquire(timeout);
	}

}
