/*
 * Manages a CPU wake lock and a screen wake lock, and can restore a saved WiFi sleep policy and
 * release a WiFi lock, all through the application context. The CPU lock is reference counted, so
 * each acquire needs a matching release. The screen lock is not reference counted. An inner
 * receiver tracks screen on/off, releases the screen lock after a delay and, while the lock is
 * held, checks every two seconds to re-acquire it if the screen went off. releaseAll restores the
 * WiFi policy when one is saved, drains the WiFi and CPU locks, and releases the screen lock and
 * unregisters the receiver.
 */
package com.pelvador.ilib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

public class ProgressListener {

	// ==============================================================
	//	Inner
	// ==============================================================

	/**
	 * Tracks screen on/off state and times the release of the screen wake lock
	 *
	 */
	class ScreenStateReceiver extends BroadcastReceiver {

		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (screenWakeLock == null || !screenWakeLock.isHeld()) {
					return;
				}

				if (screenOff) {
					screenWakeLock.acquire();
					scheduleRelease(-1);
				}

				sendDelayedRelease();
			}
		};

		Runnable releaseRunnable = new Runnable() {

			@Override
			public void run() {
				releaseNow();
			}
		};

		/**
		 * Updated only by onReceive.
		 */
		boolean screenOff;
		long delayMillis;
		boolean registered;

		/**
		 * Each call takes the lock, starts the polling loop at once and restarts the release
		 * timer.
		 */
		void acquire(long delayMillis) {
			if (screenWakeLock == null) {
				return;
			}

			screenWakeLock.acquire();
			handler.sendEmptyMessage(0);
			scheduleRelease(delayMillis);
		}

		/**
		 * 
		 * @param context context this to register
		 */
		void register(Context context) {
			if (registered) {
				return;
			}

			IntentFilter theFilter = new IntentFilter();

			theFilter.addAction(Intent.ACTION_SCREEN_ON);
			theFilter.addAction(Intent.ACTION_SCREEN_OFF);

			// A sticky broadcast returned by registration is handled at once so screenOff reflects
			// the current state; otherwise screenOff stays false until the next broadcast.
			Intent sticky = context.registerReceiver(this, theFilter);
			if (sticky != null) {
				onReceive(context, sticky);
			}

			registered = true;
		}

		/**
		 * A non-positive delay reuses the last one. For example, 5000 and then -1 both post the
		 * release at 5000 ms. Removing the earlier callback keeps at most one release pending.
		 */
		void scheduleRelease(long delayMillis) {
			if (delayMillis > 0) {
				this.delayMillis = delayMillis;
			}

			handler.removeCallbacks(releaseRunnable); 
			handler.postDelayed(releaseRunnable, this.delayMillis);
		}

		/**
		 * Clearing all callbacks and messages stops both the polling loop and any pending release.
		 */
		void releaseNow() {
			if (screenWakeLock != null) {
				screenWakeLock.release();
				handler.removeCallbacksAndMessages(null);
			}
		}

		void sendDelayedRelease() {
			handler.sendEmptyMessageDelayed(0, DELAYED_RELEASE_SCREEN_MILLIS);
		}

		void unregister(Context context) {
			if (registered) {
				// Clearing registered lets a later register call attach the receiver again.
				handler.removeMessages(0);
				context.unregisterReceiver(this);
				registered = false;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action other than ACTION_SCREEN_OFF, including screen on, sets screenOff to
			// false.
			screenOff = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
		}
	}

	// ==============================================================
	//	Variable
	// ==============================================================
	private static final String TAG = "j";

	/**
	 * Interval of the polling loop, 2000 ms.
	 */
	private static final long DELAYED_RELEASE_SCREEN_MILLIS = 1000 * 2;

	/** Saved WiFi sleep policy */
	private Integer savedWifiSleepPolicy;

	/** CPU Wake Lock */
	private PowerManager.WakeLock cpuWakeLock;

	/** Screen Wake Lock */
	private PowerManager.WakeLock screenWakeLock;

	/** WiFi Lock */
	private WifiManager.WifiLock wifiLock;

	/** Screen State Receiver.*/
	private ScreenStateReceiver screenStateReceiver;

	private Context context;

	// ==============================================================
	//	Constructor
	// ==============================================================
	/**
	 * Constructor
	 * 
	 * @param context a {@link Context} instance
	 */
	public ProgressListener(Context context) {
		// The application context is kept so this long-lived object does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
	}

	// ==============================================================
	//	Method
	// ==============================================================
	/**
	 * Acquire CPU Wakelock
	 * 
	 */
	public void acquireCpuWakeLock() {

		if (cpuWakeLock == null) {

			// Checked again under the lock so that two callers do not both create a wake lock.
			synchronized (PowerManager.WakeLock.class) {

				if (cpuWakeLock == null) {

					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
					// Each acquire adds one count, and the lock stays held until the same number
					// of releases.
					cpuWakeLock.setReferenceCounted(true);
				} //end if

			} //end sync
		} //end if

		cpuWakeLock.acquire();
	}

	/**
	 * Acquire Screen Wakelock
	 * 
	 * @param delayMillis delay for release
	 */
	public void acquireScreenWakeLock(long delayMillis) {

		if (screenWakeLock == null) {

			synchronized (PowerManager.WakeLock.class) {

				if (screenWakeLock == null) {

					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

					// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
					screenWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);

					// With reference counting off, repeated acquires are undone by a single
					// release.
					screenWakeLock.setReferenceCounted(false);

					// The receiver is created and registered once, together with the screen lock.
					screenStateReceiver = new ScreenStateReceiver();
					screenStateReceiver.register(context);
				} //end if

			} //end sync
		} //end if

		screenStateReceiver.acquire(delayMillis);
	}

	/**
	 * Release CPU Wakelock
	 * 
	 */
	public void releaseCpuWakeLock() {

		// Releases one count only. The isHeld check avoids releasing a lock that is not held.
		if (cpuWakeLock != null && cpuWakeLock.isHeld())
			cpuWakeLock.release();
	}

	/**
	 * Release Screen Wakelock
	 * 
	 * @param forceUnregister whether to also unregister the ScreenStateReceiver
	 */
	public void releaseScreenWakeLock(boolean forceUnregister) {

		if (screenStateReceiver != null) {
			screenStateReceiver.releaseNow();

			// Without forceUnregister, the receiver stays registered and later acquires reuse it.
			if (forceUnregister)
				screenStateReceiver.unregister(context);
		}
	}

	public void releaseAll() {

		if (savedWifiSleepPolicy != null) {
			Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, savedWifiSleepPolicy);
		}

		if (wifiLock != null) {

			try {

				// Releases repeatedly until isHeld is false, so every count taken on a
				// reference-counted lock is dropped. A RuntimeException ends the drain silently.
				while (wifiLock.isHeld()) {
					wifiLock.release();
				}

			} catch (RuntimeException e) { }
		}

		if (cpuWakeLock != null) {

			try {

				while (cpuWakeLock.isHeld()) {
					cpuWakeLock.release();
				}

			} catch (RuntimeException e) { }
		}

		releaseScreenWakeLock(true);
	}
}
