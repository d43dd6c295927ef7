package com.pelvador.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.dashboard.DashboardFragment2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.util.CommonUtils;

/** The dashboard's day is built from the stored history: the night's sleep and its quality are detected from its motion events. */
@RunWith(RobolectricTestRunner.class)
public class SleepFromRecordsTest {

	private static int number(View root, int id) {
		return Integer.parseInt(((TextView) root.findViewById(id)).getText().toString());
	}

	/**
	 * Today's steps: an active evening (18:00-22:00) and morning (07:00-11:00), 30 a minute. The
	 * night's movements (kind 0): every 3 seconds while awake (18:00-23:00, 06:00-11:00; the
	 * detector takes 100 in 5 minutes as awake), a turn in bed every 40 minutes at night
	 * (23:00-05:40); a restless night moves every 2 minutes from 00:00 to 05:00 instead.
	 */
	private static void storeNight(boolean restless) {
		DataStore db = new DataStore(RuntimeEnvironment.getApplication());
		long day = CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000);
		ArrayList<TimeRange> steps = new ArrayList<>();
		for (long t = day - 6 * 3600; t < day - 2 * 3600; t += 60) {
			steps.add(new TimeRange(t, 30));
		}
		for (long t = day + 7 * 3600; t < day + 11 * 3600; t += 60) {
			steps.add(new TimeRange(t, 30));
		}
		ArrayList<TimeRange> moves = new ArrayList<>();
		for (long t = day - 6 * 3600; t < day + 11 * 3600; ) {
			moves.add(new TimeRange(t, 0));
			boolean night = t >= day - 3600 && t < day + 6 * 3600;
			t += !night ? 3 : restless && t >= day && t < day + 5 * 3600 ? 120 : Math.min(2400, day + 6 * 3600 - t);
		}
		db.saveChartPoints(104, steps);
		db.saveChartPoints(107, moves);
	}

	@Test
	public void dashboardShowsTheNightsSleepFromStoredMotion() {
		storeNight(false);
		// the app's start page shows today's sleep
		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		DashboardFragment2 page = (DashboardFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		View sleep = page.getChildFragmentManager().findFragmentById(R.id.sleep_circle).getView();
		// 7 h 5 min of sleep (23:00:01-06:04:55: the 5-minute end window reaches into the morning),
		// 5 h 44 min of it deep or REM (the inner figure)
		assertEquals(7, number(sleep, R.id.txt_hrs));
		assertEquals(5, number(sleep, R.id.txt_mins));
		assertEquals(5, number(sleep, R.id.txt_deep_sleep_hrs));
		assertEquals(44, number(sleep, R.id.txt_deep_sleep_mins));
	}

	/** A restless night (under 40 % of it deep sleep) is of quality 2, which the daily sleep summary (205) reports at the sync's end. */
	@Test
	public void restlessNightsQualityRaisesTheDailySleepSummaryAtTheSyncEnd() throws Exception {
		storeNight(true);
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(EventLoggerService.class).create().startCommand(0, 1);
		// the sync's end as the record sync tells the event logger
		EventLoggerService.sendEventBroadcast(app, new EventRecord(System.currentTimeMillis() / 1000, 11, 1));
		shadowOf(Looper.getMainLooper()).idle();
		EventRecord summary = null;
		for (EventRecord e : new DataStore(app).getAllItems()) {
			if (e.getType() == 205) summary = e;
		}
		assertEquals(2, new JSONObject(summary.getTextValue()).getLong("qty_level"));
	}

	@After
	public void endLauncher() {
		LauncherHost.end();
	}
}
