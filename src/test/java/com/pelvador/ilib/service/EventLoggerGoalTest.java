package com.pelvador.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilife.ui.LauncherHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event logger raises the steps-goal-reached event once a day, when the reported steps reach the goal, and the goal reminder at its time. */
@RunWith(RobolectricTestRunner.class)
public class EventLoggerGoalTest {
	private static final TimeZone ZONE = TimeZone.getDefault();

	/** The phone's time zone (in whole minutes, as real ones are) puts it at noon: its day doesn't end during the test. */
	@Before
	public void atNoon() {
		LauncherHost.atNoon();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(ZONE);
	}

	/** The day's steps as the dashboard reports them while it tracks the watch's live values. */
	private static void reportSteps(Application app, long time, long steps) {
		EventLoggerService.sendEventBroadcast(app, new EventRecord(time, 2, steps));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int countGoalEvents(Application app) {
		int n = 0;
		for (EventRecord e : new DataStore(app).getAllItems()) {
			if (e.getType() == 202) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void stepsGoalReachedOncePerDay() {
		Application app = RuntimeEnvironment.getApplication();
		WatchSettings settings = WatchSettings.getInstance(app);
		settings.setGoalSteps(1000);
		settings.setGoalStepsSwitch(true);
		Robolectric.buildService(EventLoggerService.class).create().startCommand(0, 1);
		long now = System.currentTimeMillis() / 1000;

		reportSteps(app, now, 900);
		assertEquals(0, countGoalEvents(app));
		reportSteps(app, now + 60, 1200);
		assertEquals(1, countGoalEvents(app));
		reportSteps(app, now + 120, 1500);
		assertEquals(1, countGoalEvents(app));
	}

	@Test
	public void goalReminderAtItsTimeTellsTheShortfall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the app's start (iLifeApp) runs the event logger
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(EventLoggerService.class.getName(), started.getComponent().getClassName());
		WatchSettings settings = WatchSettings.getInstance(app);
		// the check reads the clock a moment after the reminder's minute is read: not in that minute's last seconds
		while (System.currentTimeMillis() % 60000 > 50000)
			Thread.sleep(100);
		Calendar now = Calendar.getInstance();
		settings.setGoalReminderA(true);
		settings.setGoalReminderATime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		settings.setGoalSteps(1000);
		Robolectric.buildService(EventLoggerService.class, started).create().startCommand(0, 1);
		reportSteps(app, now.getTimeInMillis() / 1000, 300);

		// the 15 s check
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		EventRecord reminder = null;
		for (EventRecord e : new DataStore(app).getAllItems()) {
			if (e.getType() == 101) {
				reminder = e;
			}
		}
		assertNotNull(reminder);
		JSONObject values = new JSONObject(reminder.getTextValue());
		assertEquals(300, values.getLong("cur_steps"));
		assertEquals(1000, values.getLong("goal_steps"));
	}
}
