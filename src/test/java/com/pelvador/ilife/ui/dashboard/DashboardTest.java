package com.pelvador.ilife.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.CommonUtils;

/** The app's start page is the dashboard, showing the day's totals from the database. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void startShowsTodaysStepsFromTheStoredDay() {
		Application app = RuntimeEnvironment.getApplication();
		DailyRecord today = new DailyRecord();
		today.setDate(CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000));
		today.setSteps(4321);
		today.setCalories(250000);
		assertTrue(new DataManager(app).saveRecord(today));

		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();

		DashboardFragment2 page = (DashboardFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		CircleFragment2 steps = (CircleFragment2) page.getChildFragmentManager().findFragmentById(R.id.daily_steps_circle);
		assertEquals("4,321", ((TextView) steps.getView().findViewById(R.id.txt_progress)).getText().toString());
	}

	@Test
	public void previousDayShowsThatDaysStoredSteps() {
		Application app = RuntimeEnvironment.getApplication();
		DailyRecord yesterday = new DailyRecord();
		yesterday.setDate(CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000 - 24 * 3600));
		yesterday.setSteps(1234);
		yesterday.setCompSteps(1234); // a past day shows its composite (synced) steps
		assertTrue(new DataManager(app).saveRecord(yesterday));

		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		DashboardFragment2 page = (DashboardFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		DateShiftFragment2 shift = (DateShiftFragment2) page.getChildFragmentManager().findFragmentById(R.id.date_shift);
		shift.getView().findViewById(R.id.buttonPrev).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		CircleFragment2 steps = (CircleFragment2) page.getChildFragmentManager().findFragmentById(R.id.daily_steps_circle);
		assertEquals("1,234", ((TextView) steps.getView().findViewById(R.id.txt_progress)).getText().toString());
	}

	@After
	public void endLauncher() {
		LauncherHost.end();
	}
}
