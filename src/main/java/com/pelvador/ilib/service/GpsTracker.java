/*
 * Runs one tracking session at a time through its state values 1, 2 and 3, and feeds GPS fixes and
 * sensor values into it. start only hands the command to the record controller and sets
 * transitioning. The controller's answers come through sampleListener, posted to the host's
 * handler thread: one sets currentSample and calls finish to enter state 1, and onStatusReported
 * moves the session to 3 and clears it, while pauseSample moves it to 2. updateState applies state
 * changes, adds each closed running stretch to the session duration and drives the one-second
 * ticker. GPS updates are reference-counted through startGps and stopGps, and tracker fixes reach
 * the GPX writers and the controller only in state 1.
 */
package com.pelvador.ilib.service;

import android.location.Location;
import android.location.LocationManager;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.heartrate.HeartRateData;
import com.pelvador.bluetooth.le.profile.heartrate.HeartRateProfile;
import com.pelvador.bluetooth.le.profile.jpod.StepJumpRecord;
import com.pelvador.bluetooth.le.profile.sensor.Q60Measure;
import com.pelvador.ilib.StorageUtils;
import com.pelvador.ilib.epo.GpsFixState;
import com.pelvador.ilib.epo.GpxWriter;
import com.pelvador.ilib.epo.LocationAcceptor;
import com.pelvador.ilib.epo.LocationTracker;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

class GpsTracker implements MeasureController {
	/**
	 * Passed as the second argument of each syncService.sendAction call.
	 */
	private static final String TAG = "i0";

	private TrackerHost syncService;
	/**
	 * Captured at construction, while several callbacks below read sensorService.mMqCallbacks
	 * afresh on each call.
	 */
	private TrackingSession.SampleListener stateHandler;
	private ServiceListener listener;
	private LocationTracker locationTracker;
	/**
	 * Holds the host's syncing flag from before start disabled syncing, so that onStatusReported
	 * can restore it.
	 */
	private boolean syncEnabled;

	/**
	 * Null when no session runs; onStatusChanged sets it and onStatusReported clears it.
	 */
	private TrackingSession currentSample;
	/** GPX writers: index 0 is written from the filter, index 1 from location updates */
	private GpxWriter[] writers = new GpxWriter[2];

	/**
	 * Set by start and abort until the controller answers; while it is set, start, pauseSample,
	 * finish and abort all refuse to act.
	 */
	private boolean transitioning;
	boolean listening;
	/**
	 * Steps summed from step records during state 1; start sets it back to zero.
	 */
	private int stepTotal;
	/**
	 * Counts startGps calls that are still active; only the first call requests updates and only
	 * the drop to zero removes the provider.
	 */
	private int gpsUsers;
	/** The running stretch's start (ms); the session's duration holds its closed stretches' ms. */
	private long resumed;

	/** Each second while recording, the session's elapsed seconds (pauses left out) go to its totals and the listeners. */
	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (currentState() == 1) {
				// Example: closed stretches of 120000 ms plus a running stretch resumed 45000 ms
				// ago give (120000 + 45000) / 1000 = 165 s.
				currentSample.extras.totalDuration = (currentSample.getDuration() + System.currentTimeMillis() - resumed) / 1000;
				stateHandler.onDurationChanged(currentSample, (int) currentSample.extras.totalDuration);
				// Reposting only in state 1 ends the chain on its own once the session pauses or
				// stops.
				syncService.waitForHandler().postDelayed(this, 1000);
			}
		}
	};

	/**
	 * The record controller is built around sampleListener, so its answers come back through the
	 * callbacks below.
	 */
	GpsTracker(TrackerHost service) {
		syncService = service;
		SensorService sensorService = service.sensorService;
		stateHandler = sensorService.mMqCallbacks;
		syncEnabled = service.syncEnabled;
		listener = ServiceFactory.createRecordController(sensorService, sampleListener);
	}

	/**
	 * Filter for LocationTracker: it returns true only when the controller has presented the fix
	 * itself.
	 */
	private final LocationAcceptor filter = new LocationAcceptor() {
		@Override
		public boolean accept(Location location, Location last) {
			boolean presented = false;
			if (currentState() == 1) {
				// Slot 0 gets every fix seen by the filter in state 1, with flag 0, and write
				// errors are dropped.
				if (writers[0] != null) {
					try {
						writers[0].addPoint(location, 0);
					} catch (IOException e) {
						// ignore
					}
				}

				presented = listener.shouldUpdateLocation(currentSample, location, last);
			}

			TrackingSession.SampleListener cb = syncService.sensorService.mMqCallbacks;
			if (!presented) {
				// show the location when the listener didn't
				cb.onLocationUpdated(currentSample, location, false);
			}

			return presented;
		}
	};

	private final LocationTracker.Callback trackerCallback = new LocationTracker.Callback() {
		@Override
		public void onLocationChanged(Location location) {
			if (currentState() != 1) {
				return;
			}

			try {
				// The copy keeps the fix as it arrived, so the comparison after the controller's
				// call is made against it.
				Location oldLocation = writers[1] != null ? new Location(location) : null;

				currentSample.location = location;

				listener.onLocationChanged(currentSample, location);

				if (writers[1] != null) {
					int flag = LocationTracker.compareLocations(oldLocation, location, 95) ^ 0x5f;

					writers[1].addPoint(location, flag);
				}
			} catch (Exception e) {
				// ignore
			} finally {
				// Runs even when the controller or a writer throws, so the distance display still
				// sees every fix taken in state 1.
				TrackingSession.SampleListener cb = syncService.sensorService.mMqCallbacks;
				// update distance display
				cb.onLocationUpdated(currentSample, location, true);
			}
		}

		@Override
		public void onGpsStatus(int event, GpsFixState state) {
			TrackingSession.SampleListener cb = syncService.sensorService.mMqCallbacks;
			cb.onGpsFixStateChanged(event, state);
		}

		@Override
		public void onTimeout() {
			TrackingSession.SampleListener cb = syncService.sensorService.mMqCallbacks;
			// Reports the abort code 203 with the current sample, which is null when no session
			// runs.
			cb.onAbort(currentSample, 203);
		}
	};

	private final ServiceCallback sampleListener = new ServiceCallback() {
		@Override
		public void onStatusReported(final TrackingSession sample, final int recordId) {
			// Posted so that the state changes below run on the host's handler thread.
			syncService.waitForHandler().post(new Runnable() {
				@Override
				public void run() {
					transitioning = false;
					currentSample = sample;
					// Forcing state 2 first makes updateState see a change from 2 to 3, so no
					// running stretch is added to the duration here and the progress callback
					// reports 2 as the old state.
					currentSample.setState(2);
					updateState(3, true, false);

					// Source bit 4 sets the host timeout to 1 here, while finish sets it to 3.
					if ((currentSample.getSource() & 4) != 0) {
						syncService.setTimeout(1);
					}

					stateHandler.onStateChanged(sample, recordId);

					// Cleared only after the state listener has seen the sample; currentState then
					// returns 0.
					currentSample = null;
					syncService.setSyncing(syncEnabled);
					syncService.sendAction(-1, TAG);
				}
			});
		}

		@Override
		public void onSampleData(TrackingSession sample, int eventId, Object userdata) {
			stateHandler.onParameterUpdated(sample, eventId, userdata);
		}

		@Override
		public void onStatusChanged(final TrackingSession sample, final int status) {
			syncService.waitForHandler().post(new Runnable() {
				@Override
				public void run() {
					// Cleared before finish below, which returns early while transitioning is set.
					transitioning = false;
					// A null sample or non-zero status is only passed on, and no session starts.
					if (sample == null || status != 0) {
						stateHandler.onTrackingStopped(sample, status);
						return;
					}

					currentSample = sample;
					// Update is false, so state 2 on its way to 1 reaches the controller but not
					// the progress listeners.
					updateState(2, false, true);
					stateHandler.onTrackingStopped(sample, status);
					finish(true);
				}
			});
		}
	};

	/**
	 * Does nothing without a sample or when the state is unchanged; active tells the controller,
	 * and update tells the progress and measure listeners.
	 */
	private void updateState(int newState, boolean update, boolean active) {
		if (currentSample == null) {
			return;
		}

		int state = currentSample.getState();
		if (newState != state) {
			currentSample.setState(newState);
			long now = System.currentTimeMillis();
			// Only leaving state 1 closes a stretch: resumed at 10000 and paused at 70000 adds
			// 60000 ms to the duration.
			if (state == 1) currentSample.setDuration(currentSample.getDuration() + now - resumed);
			if (newState == 1) {
				// The ticker is removed before posting, so repeated entries to state 1 never run
				// two chains.
				resumed = now;
				syncService.waitForHandler().removeCallbacks(ticker);
				syncService.waitForHandler().postDelayed(ticker, 1000);
			}

			// state 3 is passed to the profile as 0
			int mode = newState == 3 ? 0 : newState;

			if (syncService.q60Profile != null) {
				syncService.q60Profile.mode = mode;
			}
			
			if(active)
				listener.onSessionChanged(currentSample);
			
			// the start's passing state (2 on its way to 1) is told to no one
			if (update) {
				stateHandler.onProgressUpdated(currentSample, newState, state);
				syncService.sensorService.mMeasureCallbacks.notifyState(getMeasureState());
			}
		}
	}

	/**
	 * Start logging on a start or reset command.
	 */
	public void start(int command, int which) {
		// A second start while a session exists or an answer is pending is refused with code 132.
		if (currentSample != null || transitioning) {
			stateHandler.onTrackingStopped(null, 132);
			return;
		}

		stepTotal = 0;
		syncEnabled = syncService.syncEnabled;
		syncService.setSyncing(false);

		listener.onTypeChanged(command, which);

		// Stays set until the controller answers through onStatusChanged.
		transitioning = true;

		StorageUtils.getStorageDir(false).exists();
	}

	/**
	 * Returns current sample.
	 *
	 * @return current sensor sample
	 */
	public TrackingSession getSample() {
		return currentSample;
	}

	@Override
	public MeasureState getMeasureState() {
		return new MeasureState(currentState());
	}

	/**
	 * Returns 0 with no sample or for a sample state of 3 or more, so a closed session reads as
	 * stopped.
	 */
	int currentState() {
		int state = 0; // stop
		if (currentSample != null) {
			int samplestate = currentSample.getState();
			if (samplestate < 3) {
				state = samplestate;
			}
		}
		return state;
	}

	/**
	 * Notification to start or stop syncing.
	 *
	 * @param connected true to start syncing
	 * @see #stopListening()
	 */
	void setListening(boolean connected, int state) {
		// The controller hears only actual changes, so repeated calls with the same value do
		// nothing.
		if (connected != listening) {
			listening = connected;

			if (listening) {
				listener.onSyncStarted();
			} else {
				listener.onSyncStopped();
			}
		}
	}

	void onConnectionStateChanged(final BleGattConnection gatt, final BleDevice device, final int newState, final int state) {
		syncService.waitForHandler().post(new Runnable() {
			@Override
			public void run() {
				listener.onConnectionStateChanged(gatt, device, state, newState);
			}
		});
	}

	/**
	 * Invoked when characteristic value is changed.
	 */
	void onCharacteristicChanged(final BleGattConnection gatt, final UUID uuid, final Object value) {
		final BleDevice device = gatt.getDevice();

		// Steps add up only in state 1; for example, records of 12 and 8 steps give totalSteps 20.
		if (currentState() == 1) {

			if (value instanceof StepJumpRecord) {
				StepJumpRecord jumpRecord = (StepJumpRecord)value;
				stepTotal += jumpRecord.getSteps(false);
				currentSample.extraProfile = jumpRecord;
			} else if (value instanceof Q60Measure) {
				Q60Measure sensorRecord = (Q60Measure) value;
				stepTotal += sensorRecord.getSteps(false);
				currentSample.extraProfile = sensorRecord;
			} else if (value instanceof HeartRateData) {
				currentSample.sensorProfile = (HeartRateData) value;

			}
			currentSample.extras.totalSteps = stepTotal;

			// Called on the caller's thread in state 1, while the characteristic callback below is
			// posted to the handler in every state.
			listener.onProfileConnected(currentSample, uuid, value, device);
		}

		// run listener on the handler thread
		syncService.waitForHandler().post(new Runnable() {
			@Override
			public void run() {
				listener.onCharacteristicChanged(uuid, value, device);
			}
		});
	}

	/**
	 * Pause sensor sampling for a later resume with {@link #finish(boolean)}.
	 *
	 * @param flags set to 1 to keep GPS location service on
	 */
	public void pauseSample(int flags) {
		if (currentSample == null || transitioning) {
			return;
		}

		updateState(2, true, true);

		// Without bit 1, stopGps(true) brings the user count to zero and turns GPS off whatever
		// the count was.
		if ((flags & 1) == 0) {
			stopGps(true);
		}
	}

	/**
	 * Stop syncing from monitor service. GPS service is unchanged.
	 *
	 * @see #setListening(boolean, int)
	 */
	void stopListening() {
		setListening(false, -1);
	}

	/**
	 * Resume sampling and start a new segment in the GPX files.
	 * @param updateUi true to update UI
	 */
	public void finish(boolean updateUi) {
		if (currentSample == null || transitioning) {
			return;
		}

		// Source bit 4 sets the host timeout to 3, and bit 1 starts GPS when the sample is not
		// active.
		int source = currentSample.getSource();
		if ((source & 4) != 0) {
			syncService.setTimeout(3);
		}

		// start location tracker if it hasn't been started
		if ((source & 1) != 0 && !currentSample.isActive()) {
			startGps();
		}

		if (updateUi) {
			SensorService service = syncService.sensorService;
			// A device connect is asked for unless the service is reconnecting or bleConnState is
			// 4.
			if (!service.reconnecting && service.bleConnState != 4) {
				syncService.connectDevice(null);
			}

			syncService.sendAction(1, TAG);
		}

		// Each open writer starts a new segment, and write errors are dropped.
		for (GpxWriter writer: writers) {
			if (writer != null) {
				try {
					writer.startSegment();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		// Entering state 1 stamps resumed and starts the ticker.
		updateState(1, true, true);
	}

	public void startGps() {
		// The tracker is created once and reused, and the user count starts at zero with it.
		if (locationTracker == null) {
			locationTracker = new LocationTracker(syncService.sensorService);
			locationTracker.setFilter(filter);
			locationTracker.setCallback(trackerCallback, syncService.getLooper());
			gpsUsers = 0;
		}

		// Only the first user requests updates; on failure the count is undone, so the next call
		// tries again.
		if (gpsUsers++ == 0) {
			boolean ok = locationTracker.requestUpdates(LocationManager.GPS_PROVIDER, 1000, 0, 30000);
			if (!ok) {
				gpsUsers--;
			}
		}
	}

	public void stopGps(boolean reset) {
		if (gpsUsers <= 0) {
			return;
		}

		// reset collapses the count to 1 so this call turns GPS off: 3 users with reset go to 0,
		// while without reset they go to 2 and GPS stays on.
		if (reset && gpsUsers > 1) gpsUsers = 1;
		if (--gpsUsers == 0) {
			locationTracker.removeProvider(LocationManager.GPS_PROVIDER);
		}
	}

	/**
	 * Cancel recording and destroy the running sensor
	 * @param removeFiles true to delete record files.
	 */
	public void abort(boolean removeFiles) {
		if (currentSample == null || transitioning) {
			return;
		}

		int source = currentSample.getSource();

		// Pausing with flags 0 also turns GPS off before the session is torn down.
		pauseSample(0);

		if ((source & 4) != 0) {
			syncService.setTimeout(1);
		}

		// Source bit 2 also drops the heart rate device connection.
		if ((source & 2) != 0) {
			syncService.disconnectDevice(HeartRateProfile.SERVICE_UUID);
		}

		listener.onLocationFlagChanged(currentSample, removeFiles);

		// Set before the writers close and stays set until the controller's next answer clears it.
		transitioning = true;
		// Each open writer is closed, its file is deleted when removeFiles is true, and its slot
		// is set to null.
		for (int i = 0; i < writers.length; i++) {
			GpxWriter writer = writers[i];

			if (writer != null) {
				File file = writer.getFile();
				writer.close();
				if (removeFiles && file != null) {
					file.delete();
				}
				writers[i] = null;
			}
		}
	}
}
