package com.pelvador.ilib.service;

import android.location.Location;

import app.log.Logger;
import app.util.CommonUtils;
import app.util.ProgressTracker;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.heartrate.HeartRateData;
import com.pelvador.bluetooth.le.profile.jpod.ActionRecord;
import com.pelvador.bluetooth.le.profile.jpod.HeartRateRecord;
import com.pelvador.bluetooth.le.profile.jpod.JPodRecord;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.ilib.StorageUtils;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.epo.GpxWriter;
import com.pelvador.ilib.epo.LocationFilter;
import com.pelvador.ilib.storage.ActivityStats;
import com.pelvador.ilib.storage.CacheItem;
import com.pelvador.ilib.storage.ChartStats;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.HeartRateEntry;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilib.storage.WorkoutEntry;
import com.pelvador.ilib.storage.WorkoutSummary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Makes the controllers the service's workers run through: the record controller behind a GPS
 * workout (GpsTracker) and the session controller that stores the records downloaded from the
 * watch (EpoDownloadTask).
 */
class ServiceFactory {
	private static final String TAG = "ServiceFactory";

	private ServiceFactory() {
	}

	static ServiceListener createRecordController(SensorService service, ServiceCallback callback) {
		return new RecordController(service, callback);
	}

	static RecordListener createSessionController(SensorService service, ResultListener listener) {
		return new SessionController(service, listener);
	}

	/**
	 * Records a workout: a start command opens a session and its GPX file, each fix that passes
	 * the location filter is written as a track point and a route waypoint and adds to the
	 * distance, heart rates are kept while recording, each stretch between a start or resume and
	 * a pause is a lap, and the end of the session saves the workout summary with its heart-rate
	 * zone times, route, heart rates, laps and graph rows. Its duration is the laps' time (pauses left out),
	 * its calories (1/1000 kcal) those of the strap's rates, its average pace in s/km and speed in m/h.
	 */
	static class RecordController implements ServiceListener {
		private final SensorService service;
		private final ServiceCallback callback;
		private final LocationFilter filter = new LocationFilter();
		private GpxWriter gpx;
		private double distance, topSpeed;
		private int type;
		private final ArrayList<WorkoutSummary> route = new ArrayList<>();
		private final ArrayList<HeartRateEntry> heartRates = new ArrayList<>();
		private final ArrayList<ChartStats> laps = new ArrayList<>();
		/** The kept fixes' altitudes (m), of those that have one. */
		private final ArrayList<Long> altitudes = new ArrayList<>();
		/** The report graph's rows by chart code (ChartAttr's: 11xx against the recorded seconds, 12xx against the metres). */
		private final TreeMap<Integer, ArrayList<WorkoutEntry>> rows = new TreeMap<>();
		private ChartStats lap;
		private double lapStart;
		/** Milliseconds of the closed laps, the running lap's start, and the last strap rate and its time. */
		private long active, resumed, rateTime;
		private int rate;

		RecordController(SensorService service, ServiceCallback callback) {
			this.service = service;
			this.callback = callback;
		}

		/** A start command (type, source): opens the session and its GPX file. */
		@Override
		public void onTypeChanged(int type, int source) {
			long now = System.currentTimeMillis();
			TrackingSession session = new TrackingSession(type, now, source);
			this.type = type;
			distance = topSpeed = 0;
			route.clear();
			heartRates.clear();
			laps.clear();
			altitudes.clear();
			rows.clear();
			lap = null;
			active = 0;
			rate = 0;
			gpx = new GpxWriter(service.getPackageName(), GpxWriter.FLAG_SPEED);
			File dir = StorageUtils.getStorageDir(true);
			if (dir == null || !gpx.open(new File(dir, (now / 1000) + ".gpx"))) {
				gpx = null;
			} else {
				try {
					gpx.startTrack(null);
				} catch (IOException e) {
					Logger.error(TAG, "startTrack", e);
				}
			}
			callback.onStatusChanged(session, 0);
		}

		/** A fix is kept when it passes the location filter against the last kept fix. */
		@Override
		public boolean shouldUpdateLocation(TrackingSession session, Location location, Location last) {
			if (!filter.accept(location, last)) {
				return false;
			}
			if (last != null) {
				distance += location.distanceTo(last);
			}
			session.location = location;
			topSpeed = Math.max(topSpeed, location.getSpeed());
			session.extras.totalDistance = (long) distance;
			WorkoutSummary point = new WorkoutSummary();
			point.setStartTime(location.getTime() / 1000);
			point.setElapsedTime(activeSeconds());
			point.setAvgSpeed(location.getLatitude());
			point.setMaxSpeed(location.getLongitude());
			point.setDistance(distance);
			// the fix's speed (m/s) fills the Speed column: the route readers skip a waypoint whose value is -1 as one without a fix
			point.setDuration((long) location.getSpeed());
			point.setSportType((int) session.extras.currentHeartRate);
			route.add(point);
			// each kept fix's speed (m/h), pace (s/km), altitude (m) and rate (against the seconds, each strap rate gives its own); -10000 where it has none
			long speed = Math.round(location.getSpeed() * 3600), hr = session.extras.currentHeartRate;
			long[] values = {speed, speed > 0 ? 3600000 / speed : -10000, location.hasAltitude() ? Math.round(location.getAltitude()) : -10000, hr > 0 ? hr : -10000};
			if (location.hasAltitude()) altitudes.add(values[2]);
			for (int i = 0; i < 4; i++) {
				if (i < 3) addRow(1100 + i, activeSeconds(), values[i]);
				addRow(1200 + i, (long) distance, values[i]);
			}
			updateTotals(session);
			return true;
		}

		/** A row at x of a spacing of 1 (s or m, as the stats' intervals say); x 0 (the start) ends none, so it goes in the first spacing. */
		private void addRow(int chartCode, long x, long y) {
			rows.computeIfAbsent(chartCode, k -> new ArrayList<>()).add(new WorkoutEntry(Math.max(x, 1), y));
		}

		/** The session's live totals (elapsed seconds, distance, heart rate) go to the screens. */
		private void updateTotals(TrackingSession session) {
			session.extras.totalDuration = activeSeconds();
			callback.onSampleData(session, 0, session.extras);
		}

		/** Seconds recorded: the closed laps and the running one, paused time left out. */
		private long activeSeconds() {
			return (active + (lap != null ? System.currentTimeMillis() - resumed : 0)) / 1000;
		}

		/** The last rate's calories (the profile's sex, weight and age) and zone time up to now, none over a gap longer than MAX_SAMPLE_GAP (no data, as the stored zone times count it); then the new rate holds. */
		private void burn(TrackingSession session, int newRate) {
			long now = System.currentTimeMillis();
			if (rate > 0 && now / 1000 - rateTime / 1000 <= CalorieCalculator.MAX_SAMPLE_GAP) {
				WatchSettings profile = service.getSettings();
				session.extras.calories += (float) (CalorieCalculator.caloriesPerMinute(rate, "male".equalsIgnoreCase(profile.getProfileGender()),
						profile.getProfileWeight(), profile.getProfileAge()) * (now - rateTime) / 60000 / 1000);
				// whole seconds between the clock's seconds, so that the zones' times add up to the time with rates
				session.extras.zoneTimes[CalorieCalculator.findZone(CalorieCalculator.getHrZoneLimits(profile.getMaxHr()), rate)] += (int) (now / 1000 - rateTime / 1000);
			}
			rate = newRate;
			rateTime = now;
		}

		@Override
		public void onLocationChanged(TrackingSession session, Location location) {
			if (gpx != null) {
				try {
					gpx.addPoint(location, 0);
				} catch (IOException e) {
					Logger.error(TAG, "addPoint", e);
				}
			}
		}

		/** The end of the session: the GPX file is closed (or removed) and the workout saved. */
		@Override
		public void onLocationFlagChanged(TrackingSession session, boolean removeFiles) {
			File file = null;
			if (gpx != null) {
				file = gpx.getFile();
				gpx.close();
				gpx = null;
				if (removeFiles && file != null) {
					file.delete();
				}
			}
			int recordId = 0;
			if (!removeFiles) {
				long start = session.getStartTime() / 1000;
				ExerciseSummary summary = new ExerciseSummary();
				summary.setTime(start);
				summary.setDuration(activeSeconds());
				summary.setDistance(distance);
				summary.setCalories((long) (session.extras.calories * 1000));
				// the watch's steps over the workout and, with a distance, their stride (cm) as the live cell gives it
				summary.setSteps(session.extras.totalSteps);
				summary.setStrideLength(session.extras.totalSteps > 0 ? (float) (distance * 100 / session.extras.totalSteps) : -1);
				summary.setAvgPace(distance > 0 ? Math.round(summary.getDuration() * 1000 / distance) : -1);
				summary.setAvgSpeed(summary.getDuration() > 0 ? Math.round(distance * 3600 / summary.getDuration()) : -1);
				summary.setAvgMovingSpeed(summary.getAvgSpeed());
				// the kept fixes' top speed (m/s) in m/h and as the fastest pace in s/km; -1 when none had a speed
				summary.setMaxSpeed(topSpeed > 0 ? Math.round(topSpeed * 3600) : -1);
				summary.setMinPace(topSpeed > 0 ? Math.round(1000 / topSpeed) : -1);
				summary.setType(type);
				// the climbs and descents between the kept fixes' altitudes; -9999 for no highest or lowest one
				for (int i = 1; i < altitudes.size(); i++) {
					long step = altitudes.get(i) - altitudes.get(i - 1);
					summary.setRiseHeight(summary.getRiseHeight() + Math.max(step, 0));
					summary.setDropHeight(summary.getDropHeight() + Math.max(-step, 0));
				}
				summary.setMaxAltitude(altitudes.isEmpty() ? -9999 : Collections.max(altitudes));
				summary.setMinAltitude(altitudes.isEmpty() ? -9999 : Collections.min(altitudes));
				int maxHr = 0, sum = 0, count = 0; // a strap's 0 is no reading, as in the route rows and the zone times
				for (HeartRateEntry e : heartRates) {
					maxHr = Math.max(maxHr, e.getHeartRate());
					sum += e.getHeartRate();
					if (e.getHeartRate() > 0) count++;
				}
				if (count > 0) {
					summary.setMaxHeartRate((short) maxHr);
					summary.setAvgHeartRate((short) (sum / count));
				}
				// the workout's row is added first, then its route, heart rates and laps; the
				// summary with the zone times of those heart rates then updates it
				DataStore store = new DataStore(service);
				DataManager dm = new DataManager(service);
				long workoutId = store.addWorkout(start, type);
				if (workoutId > 0) {
					store.saveWaypoints(workoutId, route);
					store.saveHeartRates(workoutId, heartRates);
					store.saveGroups(workoutId, laps);
					ActivityStats stats = new ActivityStats();
					stats.setIntervalTime((short) 1);
					stats.setIntervalDist((short) 1);
					store.saveStats(workoutId, stats);
					if (!altitudes.isEmpty()) { // its device rows' types make its flags: 2, the GPS (TrackingSession.isLocationFlag), whose report rows are the altitudes
						CacheItem gps = new CacheItem();
						gps.setCreatedAt(2);
						store.saveWorkoutDevice(workoutId, gps);
					}
					if (count > 0) { // and 4, the heart-rate sensor (the history list's HRM mark), whose report row is the active zone time
						CacheItem hrm = new CacheItem();
						hrm.setCreatedAt(4);
						store.saveWorkoutDevice(workoutId, hrm);
					}
					for (Map.Entry<Integer, ArrayList<WorkoutEntry>> e : rows.entrySet()) {
						store.saveRows(workoutId, e.getKey(), e.getValue());
					}
					summary.setZones(CalorieCalculator.loadHrZoneTimes(dm, workoutId, service.getSettings().getMaxHr()));
					// the profile the zones are taken at, which the day's record takes them at again
					summary.setUserMaxHeartRate((short) service.getSettings().getMaxHr());
					summary.setAge(service.getSettings().getProfileAge());
					summary.setSex("male".equalsIgnoreCase(service.getSettings().getProfileGender()) ? 1 : 0);
				}
				if (workoutId > 0 && dm.updateEntry(workoutId, summary, 0)) {
					recordId = (int) workoutId;
				}
			}
			callback.onStatusReported(session, recordId);
		}

		@Override
		public void onSessionChanged(TrackingSession session) {
			long now = System.currentTimeMillis() / 1000;
			if (session.getState() == 1 && lap == null) {
				lap = new ChartStats();
				lap.maxValue = laps.size();
				lap.count = now;
				lapStart = distance;
				resumed = System.currentTimeMillis();
			} else if (session.getState() != 1 && lap != null) {
				active += System.currentTimeMillis() - resumed;
				burn(session, 0);
				// a 0 (no reading) ends the last rate's time here for the stored zone times too, as burn's does live: the paused time counts in none
				HeartRateEntry paused = new HeartRateEntry();
				paused.setTime(now);
				paused.setHeartRate(0);
				heartRates.add(paused);
				lap.average = now;
				lap.sumValue = (long) (distance - lapStart);
				laps.add(lap);
				lap = null;
				updateTotals(session); // the page shows the last rate's time up to the pause (or Stop)
			}
		}

		@Override
		public void onProfileConnected(TrackingSession session, UUID serviceUUID, Object profile, BleDevice watchDevice) {
			if (profile instanceof HeartRateData) {
				session.extras.currentHeartRate = ((HeartRateData) profile).getHeartRate();
				HeartRateEntry entry = new HeartRateEntry();
				entry.setTime(System.currentTimeMillis() / 1000);
				entry.setHeartRate(((HeartRateData) profile).getHeartRate());
				heartRates.add(entry);
				addRow(1103, activeSeconds(), entry.getHeartRate() > 0 ? entry.getHeartRate() : -10000);
				burn(session, entry.getHeartRate());
			}
			updateTotals(session);
		}

		@Override
		public void onConnectionStateChanged(BleGattConnection gatt, BleDevice device, int state, int newState) {
		}

		@Override
		public void onCharacteristicChanged(UUID uuid, Object value, BleDevice device) {
		}

		@Override
		public void onSyncStopped() {
		}

		@Override
		public void onSyncStarted() {
		}
	}

	/**
	 * Stores the records downloaded from the watch: heart-rate samples go into the heart-rate
	 * blobs (type 1) and, through the calorie model at the profile's weight and age, the calorie
	 * history (105, per minute, never below the resting energy that each minute of a synced day,
	 * today's up to the last record, burns); the steps of activity records into the step history
	 * (104, steps per minute) and, at the profile's stride, the distance history (109, cm); each action into
	 * the motion events (107, its kind: action types 2 to 5 as SleepDetector.MotionSample's kinds
	 * 0 to 3); and the daily record of each day they touch is rebuilt. Progress goes to the
	 * listener, and the end as its result: 0 once stored, 1 with the failure.
	 */
	static class SessionController implements RecordListener {
		private final SensorService service;
		private final ResultListener listener;

		SessionController(SensorService service, ResultListener listener) {
			this.service = service;
			this.listener = listener;
		}

		@Override
		public void onRecords(List<JPodRecord> list, BleDevice device) {
			try {
				DataStore db = new DataStore(service);
				HealthSyncRecord.IntervalBuffer heartRates = new HealthSyncRecord.IntervalBuffer();
				TreeMap<Long, Long> stepsPerMinute = new TreeMap<>();
				TreeMap<Long, long[]> heartRatePerMinute = new TreeMap<>();
				ArrayList<TimeRange> moves = new ArrayList<>();
				DeviceSettings.UserInfo profile = service.getSettings().applyPersonalProfile(new DeviceSettings()).getUserInfo();
				ProgressTracker progress = new ProgressTracker(0, list.size());
				for (JPodRecord record : list) {
					if (record instanceof HeartRateRecord) {
						for (HeartRateRecord.HeartRateItem item : ((HeartRateRecord) record).getItems()) {
							heartRates.addSample(db, 1, item.getLocalTime() / 1000L, item.bpm);
							long[] minute = heartRatePerMinute.computeIfAbsent(item.getLocalTime() / 60000L * 60, k -> new long[2]);
							minute[0] += item.bpm;
							minute[1]++;
						}
					} else if (record instanceof ActionRecord) {
						ActionRecord actions = (ActionRecord) record;
						for (int i = 0; i < actions.getActionCount(); i++) {
							ActionRecord.Action a = actions.getAction(i);
							moves.add(new TimeRange(actions.getAdjustedActionTime(a) / 1000L, a.type - 2));
							if (a.type == 2) {
								long minute = actions.getAdjustedActionTime(a) / 60000L * 60;
								Long steps = stepsPerMinute.get(minute);
								// a step size of 0 counts 2, as ActionRecord.getSteps counts
								stepsPerMinute.put(minute, (steps != null ? steps : 0) + (actions.stepSize != 0 ? actions.stepSize : 2));
							}
						}
					}
					progress.setPosition(progress.getPosition() + 1);
					listener.onProgress(progress);
				}
				heartRates.flush(db, 1);
				// a minute's calories are the resting energy (the profile's BMR), or its heart rate's by the calorie model when more
				long rest = (long) (CommonUtils.computeEnergyEstimate(profile.isMale, profile.weight, profile.height, profile.age) * 60);
				TreeMap<Long, Long> calories = new TreeMap<>();
				for (Map.Entry<Long, long[]> e : heartRatePerMinute.entrySet()) {
					calories.put(e.getKey(), Math.max(rest, (long) CalorieCalculator.caloriesPerMinute((int) (e.getValue()[0] / e.getValue()[1]), profile.isMale, profile.weight, profile.age)));
				}
				TreeSet<Long> days = new TreeSet<>();
				for (long minute : stepsPerMinute.keySet())
					days.add(CommonUtils.getDayStartTimestamp(minute));
				for (long minute : heartRatePerMinute.keySet())
					days.add(CommonUtils.getDayStartTimestamp(minute));
				// each synced day's minutes (today's up to the sync's last): those stored kept, the others at rest
				long last = Math.max(stepsPerMinute.isEmpty() ? 0 : stepsPerMinute.lastKey(), calories.isEmpty() ? 0 : calories.lastKey());
				for (long day : days) {
					long end = CommonUtils.getDayEndTimestamp(day);
					for (TimeRange p : db.getChartPoints(105, day, end))
						calories.putIfAbsent(p.getStart(), p.getEnd());
					for (long m = (day + 59) / 60 * 60; m <= (end < System.currentTimeMillis() / 1000 ? end : last); m += 60)
						calories.putIfAbsent(m, rest);
				}
				ArrayList<TimeRange> minutes = new ArrayList<>();
				for (Map.Entry<Long, Long> e : calories.entrySet())
					minutes.add(new TimeRange(e.getKey(), e.getValue()));
				db.saveChartPoints(105, minutes);
				if (!stepsPerMinute.isEmpty()) {
					ArrayList<TimeRange> points = new ArrayList<>();
					ArrayList<TimeRange> distances = new ArrayList<>();
					for (Map.Entry<Long, Long> e : stepsPerMinute.entrySet()) {
						// the watch sends each action once: a minute an earlier sync stored gets this sync's steps and distance added
						points.add(new TimeRange(e.getKey(), e.getValue() + db.countEntries(104, e.getKey(), e.getKey())));
						distances.add(new TimeRange(e.getKey(), (long) (e.getValue() * profile.strideLength) + db.countEntries(109, e.getKey(), e.getKey())));
					}
					db.saveChartPoints(104, points);
					db.saveChartPoints(109, distances);
				}
				moves.sort((x, y) -> Long.compare(x.getStart(), y.getStart()));
				db.saveChartPoints(107, moves);
				for (long day : days) {
					ActivityRecorder.computeDailyRecord(db, day, 0, true, true);
				}
				// the synced records join the carers' upload (net DB), which the cloud sync started after this result sends
				HealthSyncRecord.updateNetDb(service, db, service.getSettings(), System.currentTimeMillis() / 1000L);
				listener.onResult(0, null);
			} catch (RuntimeException e) {
				Logger.error(TAG, "onRecords", e);
				listener.onResult(1, e);
			}
		}
	}
}
