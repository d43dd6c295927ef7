package com.pelvador.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.TimeRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

/** A day's record is built from the stored history: its steps, and the night's sleep detected from the motion events. */
@RunWith(RobolectricTestRunner.class)
public class SleepFromRecordsTest {

	@Test
	public void dailyRecordHasStepsAndNightSleep() {
		DataStore db = new DataStore(RuntimeEnvironment.getApplication());
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2026, Calendar.MARCH, 10);
		long day = c.getTimeInMillis() / 1000;
		ArrayList<TimeRange> steps = new ArrayList<>();
		long total = 0;
		// Active evening (18:00-22:00) and morning (07:00-11:00): 30 steps a minute.
		for (long t = day - 6 * 3600; t < day - 2 * 3600; t += 60) {
			steps.add(new TimeRange(t, 30));
		}
		for (long t = day + 7 * 3600; t < day + 11 * 3600; t += 60) {
			steps.add(new TimeRange(t, 30));
			total += 30;
		}
		// Movements (kind 0): every 2 minutes while awake, a turn in bed every 40 minutes at night.
		ArrayList<TimeRange> moves = new ArrayList<>();
		for (long t = day - 6 * 3600; t < day + 11 * 3600; ) {
			moves.add(new TimeRange(t, 0));
			boolean night = t >= day - 3600 && t < day + 6 * 3600;
			t += night ? 2400 : 120;
		}
		db.saveChartPoints(104, steps);
		db.saveChartPoints(107, moves);

		DailyRecord record = ActivityRecorder.computeDailyRecord(db, day + 12 * 3600, 0, true, true);
		assertEquals(total, record.getSteps());
		assertTrue(record.getTotalSleepTime() > 4 * 3600);
		assertTrue(record.getDeepSleepTime() > 0);
		// The record was stored for its day.
		assertEquals(total, ActivityRecorder.getDiaryOfDay(db, day).getSteps());
	}
}
