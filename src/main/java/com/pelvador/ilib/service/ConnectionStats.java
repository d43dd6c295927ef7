/*
 * Collects connection statistics for one sensor at a time. onSensorState times each connect
 * attempt from its CONNECTING report to success or failure and keeps the figures in three
 * StatsBucket instances. onSensorStatus counts drops of a status value from 1 to 0, and
 * onBluetoothEvent counts adapter turn-ons or clears everything on a turn-off. A sensor id change
 * clears the per-sensor figures, and after a successful connect checkRunnable is posted for 30
 * seconds later to flush the buckets if the link is still up. The update methods and reset are
 * synchronized, and toString copies the fields under the same lock.
 */
package com.pelvador.ilib.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.SystemClock;

import app.util.DateTimeUtils;

import java.util.Locale;

/**
 * BLE connection statistic counter
 */
class ConnectionStats {
	private Handler handler;

	/**
	 * Counts adapter turn-ons reached from STATE_TURNING_ON; neither a forced reset nor a sensor
	 * id change clears it.
	 */
	int btResetCount;
	long lastResetTime;
	/**
	 * Realtime in ms when the current connect attempt began; a forced reset sets it to -1.
	 */
	long stateStart;
	/**
	 * Starts empty, so the first non-empty sensor id reported differs from it and triggers the
	 * reset in onSensorState.
	 */
	String sensorId = "";

	/** a {@link BluetoothProfile} connection state */
	int connState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * positiveStats times successful connects and their durations, while negativeStats and
	 * sensorStats both record each failed attempt and so hold the same figures.
	 */
	StatsBucket positiveStats = new StatsBucket();
	StatsBucket negativeStats = new StatsBucket();
	StatsBucket sensorStats = new StatsBucket();
	int lastStatus = -1;

	// number of times the status dropped from 1 to 0
	int unstableCount;
	private long createdAt, createdRealtime;

	ConnectionStats(Handler handler) {
		createdAt = System.currentTimeMillis();
		createdRealtime = SystemClock.elapsedRealtime();
		this.handler = handler != null ? handler : new Handler();
	}

	long elapsedSinceCreated() {
		return SystemClock.elapsedRealtime() - createdRealtime;
	}

	/**
	 * Only completed transitions count: ON reached from TURNING_ON is counted as an adapter
	 * restart, and OFF reached from TURNING_OFF clears all figures through a forced reset.
	 */
	synchronized void onBluetoothEvent(int state, int reason) {
		if (state == BluetoothAdapter.STATE_ON &&
				reason == BluetoothAdapter.STATE_TURNING_ON) {
			btResetCount++;
			lastResetTime = SystemClock.elapsedRealtime();
		} else if (state == BluetoothAdapter.STATE_OFF &&
				reason == BluetoothAdapter.STATE_TURNING_OFF) {
			reset(true);
		}
	}

	synchronized void onSensorState(String snr, int rssi, int status, int result) {
		if (!this.sensorId.equals(snr)) {
			// reset stats on sensor id change
			this.sensorId = snr;
			this.connState = BluetoothProfile.STATE_DISCONNECTED;
			positiveStats.reset();
			negativeStats.reset();
			sensorStats.reset();
			lastStatus = -1;
			unstableCount = 0;
		}

		int oldState = connState;
		long elapsedTime = SystemClock.elapsedRealtime();

		// A successful CONNECTING report opens an attempt and stamps its start, and a later report
		// from that state closes the attempt.
		if (status == BluetoothProfile.STATE_CONNECTING && result == BluetoothGatt.GATT_SUCCESS) {
			connState = status;
			stateStart = elapsedTime;
		} else if (oldState == BluetoothProfile.STATE_CONNECTING) {
			if (status == BluetoothProfile.STATE_CONNECTED && result == BluetoothGatt.GATT_SUCCESS) {
				// Example: CONNECTING at 1000 ms and CONNECTED at 3500 ms record a setup time of
				// 2500 ms, and the bucket's timestamp becomes 3500.
				long spend = elapsedTime - stateStart;
				positiveStats.record(elapsedTime, spend);
				// check the connection again after 30 seconds
				handler.postDelayed(checkRunnable, 30000);
			} else if (status == BluetoothProfile.STATE_DISCONNECTED && result != BluetoothGatt.GATT_SUCCESS) {
				// Only a DISCONNECTED report with a non-success result counts as a failed attempt;
				// any other report leaves the buckets alone.
				long spend = elapsedTime - stateStart;
				negativeStats.record(elapsedTime, spend);
				sensorStats.record(elapsedTime, spend);
			}
		} else if (oldState == BluetoothProfile.STATE_CONNECTED) {
			if (status == BluetoothProfile.STATE_DISCONNECTED) {
				// The duration runs from the successful connect's timestamp, so in the example a
				// disconnect at 20000 ms gives 16500 ms.
				positiveStats.updateDuration(elapsedTime - positiveStats.timestamp);
				// if disconnection occurs before the expiration of setup time checking callback
				checkRunnable.run();
			}
		}

		// Every report becomes the new connection state, whichever branch ran above.
		connState = status;
	}

	private final Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			// Drops any queued copy, since this also runs directly from onSensorState.
			handler.removeCallbacks(this);

			checkRunnable:
			if (connState == BluetoothProfile.STATE_CONNECTED) {
				long elapsed = SystemClock.elapsedRealtime();
				elapsed -= stateStart;
				// Less than 30 s from the attempt's start keeps the figures; in the example, 20000
				// - 1000 = 19000 ms is below the limit.
				if (elapsed < 30000) {
					break checkRunnable;
				}

				// flush
				reset(false);
			}
		}
	};

	/**
	 * A 1-to-0 drop adds to unstableCount, any status of 2 or more clears it, and any other change
	 * leaves it as it is.
	 */
	synchronized void onSensorStatus(int status) {
		int laststatus = lastStatus;
		if (status == 0 && laststatus == 1) {
			unstableCount++;
		} else if (status >= 2) {
			unstableCount = 0;
		}

		lastStatus = status;
	}

	/**
	 * force also clears the connection state, the attempt start and the status counters; every
	 * call clears the buckets and cancels a pending check.
	 */
	synchronized void reset(boolean force) {
		if (force) {
			connState = BluetoothProfile.STATE_DISCONNECTED;
			stateStart = -1;
			lastStatus = -1;
			unstableCount = 0;
		}
		positiveStats.reset();
		negativeStats.reset();
		sensorStats.reset();
		handler.removeCallbacks(checkRunnable);
	}

	@Override
	public String toString() {
		long stateStart;
		int connState, btResetCount;
		String sensorId, posStats, negStats;
		int lastStatus, unstableCount;
		// The fields are copied under the lock, so the formatting and date calls run outside it.
		synchronized (this) {
			stateStart = this.stateStart;
			connState = this.connState;
			btResetCount = this.btResetCount;
			sensorId = this.sensorId;
			posStats = positiveStats.toString();
			negStats = negativeStats.toString();
			lastStatus = this.lastStatus;
			unstableCount = this.unstableCount;
		}

		String duration = DateTimeUtils.formatDuration(0, elapsedSinceCreated());
		return String.format(Locale.US,
				"{startTime=%s (%s), btResetCount=%d, sensorID=%s, conState=%d, conSetupTimestamp=%d, conPositiveStat=%s, conNegativeStat=%s, snrState=%d, unstable=%d}",
				DateTimeUtils.formatTimestamp(createdAt), duration, btResetCount, sensorId,
				connState, stateStart, posStats, negStats, lastStatus, unstableCount);
	}

	/**
	 * Running totals for one kind of event; every figure reads -1 until it is first set.
	 */
	public class StatsBucket {
		/** total count of the event */
		int count;
		long timestamp;
		/** last elapsed milliseconds to set up the connection */
		long setupSpendL;
		/** average elapsed milliseconds to set up the connection */
		long setupSpendA;
		long durationL;
		/** average connection duration in milliseconds */
		long durationA;
		private long totalSetup;
		private long totalDuration;

		StatsBucket() {
			reset();
		}

		void reset() {
			count = 0;
			timestamp = -1;
			setupSpendL = setupSpendA = -1;
			durationL = durationA = -1;
			totalSetup = totalDuration = 0;
		}

		void updateDuration(long durationLast) {
			durationL = durationLast;
			totalDuration += durationL;
			// The average divides by the record count, not by how many durations were added, and
			// with no record yet the last duration stands in as the average.
			durationA = count > 0 ? totalDuration / count : durationLast;
		}

		void record(long time, long spend) {
			count++;
			timestamp = time;
			setupSpendL = spend;
			totalSetup += setupSpendL;
			// Integer division: setup times of 2000 and 3001 ms give an average of 2500.
			setupSpendA = totalSetup / count;
		}

		@Override
		public String toString() {
			return String.format(Locale.US,
					"{count=%d, timestamp=%d, setupSpendL=%d, setupSpendA=%d, durationL=%d, durationA=%d}",
					count, timestamp, setupSpendL, setupSpendA, durationL, durationA);
		}
	}
}
