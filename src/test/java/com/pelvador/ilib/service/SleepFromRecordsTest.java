package com.pelvador.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
		// Movements (kind 0): every 2 minutes while awake, a turn in bed every 40 minutes at night.
		ArrayList<TimeRange> moves = new ArrayList<>();
		for (long t = day - 6 * 3600; t < day + 11 * 3600; ) {
			moves.add(new TimeRange(t, 0));
			boolean night = t >= day - 3600 && t < day + 6 * 3600;
			t += night ? 2400 : 120;
		}
		db.saveChartPoints(104, steps);
		db.saveChartPoints(107, moves);

		// the app's start page shows today's sleep
		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		DashboardFragment2 page = (DashboardFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		View sleep = page.getChildFragmentManager().findFragmentById(R.id.sleep_circle).getView();
		// over 4 hours of sleep, some of it deep or REM (the inner figure)
		assertTrue(number(sleep, R.id.txt_hrs) >= 4);
		assertTrue(number(sleep, R.id.txt_deep_sleep_hrs) * 60 + number(sleep, R.id.txt_deep_sleep_mins) > 0);
	}

	@After
	public void endLauncher() {
		LauncherHost.end();
	}
}
