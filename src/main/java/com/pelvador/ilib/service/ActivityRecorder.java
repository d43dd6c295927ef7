package com.pelvador.ilib.service;

import app.log.Logger;
import app.util.CommonUtils;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.net.v2.NetSdk;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilib.storage.WeightRecord;

import java.util.ArrayList;

/**
 * The activity history over the data store: the history points the watch's records leave (each
 * a time and a value: 104 steps, 105 calories, 107 motion events (value: their kind), 109 distance
 * in cm), their sums,
 * and the daily records (diaries) built from them, sleep included (SleepDetector).
 */
public class ActivityRecorder {
	private static final String TAG = "ActivityRecorder";
	private static final long DAY = 86400;
	/** Sleep of a day is looked for from 18:00 the evening before to 12:00 of the day. */
	private static final long SLEEP_FROM = -6 * 3600, SLEEP_TO = 12 * 3600;

	private ActivityRecorder() {
	}

	/** The history points of a type from from to to (seconds), each as (time, value). */
	public static ArrayList<TimeRange> fetchHistory(DataStore db, int type, long from, long to) {
		return db.getChartPoints(type, from, to);
	}

	/**
	 * Null when there is no day record (the callers check for it). For 107 the day's night as the sleep
	 * chart reads it: the detector's segments over the night (applySleep's), each as (start, state: 0 deep,
	 * REM with it, 1 light, 2 awake, 3 no wear), closed by (end, -10000); the minutes before falling asleep
	 * are none of the night.
	 */
	public static ArrayList<TimeRange> fetchDayHistory(DataStore db, DailyRecord day, int type) {
		if (day == null) return null;
		long start = CommonUtils.getDayStartTimestamp(day.getDate());
		if (type != 107) return fetchHistory(db, type, start, start + DAY - 1);
		ArrayList<TimeRange> night = new ArrayList<>();
		SleepDetector.SleepResult result = detectSleep(db, start + SLEEP_FROM, start + SLEEP_TO);
		for (SleepDetector.SleepSegment s : result.segments) {
			if (s.start >= 0 && (s.state != 0 || s != result.segments.get(0))) {
				night.add(new TimeRange(s.start, new long[]{2, 1, 0, 0, 3}[s.state]));
				if (s == result.segments.get(result.segments.size() - 1)) night.add(new TimeRange(s.end, -10000));
			}
		}
		return night;
	}

	/** The sum of the history values of a type from from to to. */
	public static long sumHistory(DataStore db, long from, long to, int type) {
		return db.countEntries(type, from, to);
	}

	public static long sumDayHistory(DataStore db, DailyRecord day, int type) {
		long start = CommonUtils.getDayStartTimestamp(day.getDate());
		return sumHistory(db, start, start + DAY - 1, type);
	}

	/** Writes the history points to the log. */
	public static void discardItems(ArrayList<TimeRange> history) {
		for (TimeRange item : history) {
			Logger.debug(TAG, "time=%d, value=%d", item.getStart(), item.getEnd());
		}
	}

	/** The stored daily records from from to to. */
	public static ArrayList<DailyRecord> loadDayDiaries(DataStore db, long from, long to) {
		return db.listFilesInRange(from, to);
	}

	/**
	 * The daily records from from to to, each brought up to date from the history.
	 *
	 * @param calorieOffset added to each day's calories
	 */
	public static ArrayList<DailyRecord> loadDiariesWithin(DataStore db, long from, long to, long calorieOffset) {
		ArrayList<DailyRecord> diaries = new ArrayList<>();
		for (long day = CommonUtils.getDayStartTimestamp(from); day <= to; day += DAY) {
			DailyRecord diary = findDiaryOfDay(db, day, calorieOffset);
			if (diary != null) {
				diaries.add(diary);
			}
		}
		return diaries;
	}

	/** The stored daily record of the day that holds time, or null. */
	public static DailyRecord getDiaryOfDay(DataStore db, long time) {
		long start = CommonUtils.getDayStartTimestamp(time);
		return db.getMinimum(start, start + DAY - 1);
	}

	/**
	 * The daily record of the day that holds time, or null when that day has neither a record nor history.
	 * A day with history is brought up to date from it; a day kept only as its record (restored, or
	 * its history gone) is that record.
	 */
	public static DailyRecord findDiaryOfDay(DataStore db, long time, long calorieOffset) {
		long start = CommonUtils.getDayStartTimestamp(time);
		DailyRecord stored = getDiaryOfDay(db, start);
		if (fetchHistory(db, 104, start, start + DAY - 1).isEmpty()) {
			return stored;
		}
		return computeDailyRecord(db, start, calorieOffset, false, true);
	}

	/**
	 * Builds the daily record of the day that holds time from the history: steps, calories
	 * (plus calorieOffset), distance and, with sleep, the night's sleep from its motion.
	 *
	 * @param save  store the record
	 * @param sleep analyse the night's sleep
	 */
	public static DailyRecord computeDailyRecord(DataStore db, long time, long calorieOffset, boolean save, boolean sleep) {
		long start = CommonUtils.getDayStartTimestamp(time);
		long end = start + DAY - 1;
		DailyRecord diary = getDiaryOfDay(db, start);
		if (diary == null) {
			diary = new DailyRecord();
			diary.setDate(start);
			// the day's span, whose end the history page reads as recordTime + duration
			diary.setRecordTime(start);
			diary.setDuration(end - start);
		}
		diary.setSteps(sumHistory(db, start, end, 104));
		diary.setCalories(sumHistory(db, start, end, 105) + calorieOffset);
		diary.setDistance(sumHistory(db, start, end, 109) / 100.0);
		// the pages' counts of the history, kept in the record, are counted anew from it (a later sync adds to it)
		diary.setCompSteps(-1);
		diary.setCompCalories(-1);
		diary.setCompDistance(-1);
		if (sleep) {
			applySleep(db, diary, start + SLEEP_FROM, start + SLEEP_TO);
		}
		if (save) {
			if (diary.getHeight() <= 0) {
				// createForDay reads a past day's height from its stored record: the record keeps the
				// profile height and the day's weight (else the profile weight), as createForDay
				// gives them on the day itself
				WatchSettings settings = WatchSettings.getInstance(NetSdk.getAppContext());
				WeightRecord weight = db.getBackup(CommonUtils.getDayIndex(start));
				diary.setHeight(settings.getProfileHeight());
				diary.setSex(settings.getProfileGender().equals("male") ? 1 : 0);
				diary.setAge(settings.getProfileAge());
				diary.setWeight(weight != null ? weight.getWeight() / 1000f : settings.getProfileWeight());
			}
			db.saveEntry(diary);
		}
		return diary;
	}

	/**
	 * Runs the sleep detection over a night's motion events (history 107: time and kind, kinds 2
	 * and 3 being button presses) and heart rate.
	 */
	private static SleepDetector.SleepResult detectSleep(DataStore db, long from, long to) {
		ArrayList<SleepDetector.MotionSample> moves = new ArrayList<>();
		ArrayList<SleepDetector.MotionSample> buttons = new ArrayList<>();
		for (TimeRange event : fetchHistory(db, 107, from, to)) {
			long kind = event.getEnd();
			boolean button = kind == SleepDetector.MotionSample.TYPE_SHORT_PRESS_BUTTON
					|| kind == SleepDetector.MotionSample.TYPE_LONG_PRESS_BUTTON;
			(button ? buttons : moves).add(new SleepDetector.MotionSample(event.getStart(), button ? 0 : 1, kind, true));
		}
		ArrayList<TrackRecord> heartRates = HealthSyncRecord.collectRecordsCompact(db, 1, from, to);
		return SleepDetector.analyzeSleep(moves, buttons, heartRates);
	}

	/** Keeps the night's sleep (detectSleep) in the daily record: its parts and total, and its quality. */
	private static void applySleep(DataStore db, DailyRecord diary, long from, long to) {
		SleepDetector.SleepResult result = detectSleep(db, from, to);
		long awake = 0, light = 0, deep = 0, rem = 0;
		if (result != null && result.segments != null) {
			for (SleepDetector.SleepSegment s : result.segments) {
				// in whole minutes, as the pages show them, so the parts add up to the total
				long length = (s.end - s.start + 30) / 60 * 60;
				switch (s.state) {
					// the night's awake times; the first segment, before falling asleep, is none of them
					case 0: if (s != result.segments.get(0)) awake += length; break;
					case 1: light += length; break;
					case 2: deep += length; break;
					case 3: rem += length; break;
					default: break;
				}
			}
		}
		diary.setInsomniaTime(awake);
		diary.setLiteSleepTime(light);
		diary.setDeepSleepTime(deep);
		diary.setRemSleepTime(rem);
		// the night from falling asleep to waking, its awake times included (toSummary's awake part)
		diary.setTotalSleepTime(awake + light + deep + rem);
		// the detector's efficiency (the deep and REM share of the night, in %) in the five levels
		// that the sleep page names and the daily summary (205) reads; 0 without sleep
		diary.setSleepQuality(light + deep + rem > 0 ? Math.min(5, (long) (result.efficiency / 20) + 1) : 0);
	}
}
