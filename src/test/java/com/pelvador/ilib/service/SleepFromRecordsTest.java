package com.pelvador.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.dashboard.DashboardFragment2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.util.CommonUtils;

/** The dashboard's day is built from the stored history: the night's sleep is detected from its motion events. */
@RunWith(RobolectricTestRunner.class)
public class SleepFromRecordsTest {

	private static int number(View root, int id) {
		return Integer.parseInt(((TextView) root.findViewById(id)).getText().toString());
	}

	@Test
	public void dashboardShowsTheNightsSleepFromStoredMotion() {
		DataStore db = new DataStore(RuntimeEnvironment.getApplication());
		long day = CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000);
		ArrayList<TimeRange> steps = new ArrayList<>();
		// Active evening (18:00-22:00) and morning (07:00-11:00): 30 steps a minute.
		for (long t = day - 6 * 3600; t < day - 2 * 3600; t += 60) {
			steps.add(new TimeRange(t, 30));
		}
		for (long t = day + 7 * 3600; t < day + 11 * 3600; t += 60) {
			steps.add(new TimeRange(t, 30));
		}
		// Movements (kind 0): every 3 seconds while awake (18:00-23:00, 06:00-11:00; the detector
		// takes 100 in 5 minutes as awake), a turn in bed every 40 minutes at night (23:00-05:40).
		ArrayList<TimeRange> moves = new ArrayList<>();
		for (long t = day - 6 * 3600; t < day + 11 * 3600; ) {
			moves.add(new TimeRange(t, 0));
			boolean night = t >= day - 3600 && t < day + 6 * 3600;
			t += night ? Math.min(2400, day + 6 * 3600 - t) : 3;
		}
		db.saveChartPoints(104, steps);
		db.saveChartPoints(107, moves);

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

	@After
	public void endLauncher() {
		LauncherHost.end();
	}
}
