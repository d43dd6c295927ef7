package com.pelvador.ilife.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.ilib.service.EventLoggerService;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.LoggerServiceInfo;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** The dashboard's event card opens today's events as cards; closing the last one deletes it and closes the list. */
@RunWith(RobolectricTestRunner.class)
public class EventCardTest {

	@Test
	public void eventCardOpensAndItsEventIsDismissed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		EventLoggerService.sendEventAndSync(app, new DataStore(app), new LoggerServiceInfo(),
				System.currentTimeMillis() / 1000, 101, true, new ArrayList<String>(Collections.singletonList("value")),
				new ArrayList<Long>(Collections.singletonList(1L)));
		// a location the app keeps (blob type 8, as LocService stores it)
		long now = System.currentTimeMillis() / 1000;
		new DataManager(app).updateRecordByTimeAndType(now, 8, new byte[] {1}, false);

		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		DashboardFragment2 page = (DashboardFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		ImageCardFragment card = (ImageCardFragment) page.getChildFragmentManager().findFragmentById(R.id.feature1_area);
		assertEquals(app.getString(R.string.app_event_monitor_start), ((TextView) card.getView().findViewById(R.id.txt_label)).getText().toString());
		assertEquals("1", ((TextView) card.getView().findViewById(R.id.txt_number)).getText().toString());

		DashboardDialogFragment events = openEvents(page);
		ListView list = events.getDialog().findViewById(R.id.listView);
		assertEquals(1, list.getChildCount());
		assertEquals(1, new DataManager(app).getSummaries(now, now, 8).size()); // listing events deletes no stored data
		// the goal reminder's card says what it reminds of, and its close control is big enough to tap
		assertEquals("You haven't reached today's step and calorie goals yet.", ((TextView) list.getChildAt(0).findViewById(R.id.textView4)).getText().toString());
		assertTrue(list.getChildAt(0).findViewById(R.id.close_big).getHeight() >= 24);

		list.getChildAt(0).findViewById(R.id.close_big).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new DataManager(app).getAllEntries().isEmpty());
		assertFalse(events.getDialog() != null && events.getDialog().isShowing());
		card = (ImageCardFragment) page.getChildFragmentManager().findFragmentById(R.id.feature1_area);
		assertEquals(app.getString(R.string.app_event_no_desc), ((TextView) card.getView().findViewById(R.id.txt_label)).getText().toString());
	}

	/** Taps the event card's button; the events dialog, its list loaded. */
	private static DashboardDialogFragment openEvents(DashboardFragment2 page) throws InterruptedException {
		LauncherHost.tap(page.getChildFragmentManager().findFragmentById(R.id.feature1_area).getView().findViewById(R.id.btn_action));
		DashboardDialogFragment events = (DashboardDialogFragment) page.getChildFragmentManager().findFragmentByTag("DIALOG_EVENT_VIEW");
		ListView list = events.getDialog().findViewById(R.id.listView);
		long until = SystemClock.uptimeMillis() + 5000; // the events load on a background loader
		while (list.getChildCount() == 0 && SystemClock.uptimeMillis() < until) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return events;
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
	public void weeklyReportCardShowsItsTitleAndWordsAndClearAllSaysItIsDone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis() / 1000;
		ArrayList<String> keys = new ArrayList<>();
		for (String key : "begin_time end_time cal_total cal_average cal_best step_total step_average step_best dist_total dist_average dist_best sleep_average deeprem_average lite_average".split(" "))
			keys.add(key);
		EventLoggerService.sendEventAndSync(app, new DataStore(app), new LoggerServiceInfo(), now, 102, false, keys, new ArrayList<Long>(java.util.Arrays.asList(
				now - 7 * 86400, now - 1, 2100000L, 300000L, 450000L, 49000L, 7000L, 9100L, 35000L, 5000L, 7000L, 25200L, 7200L, 18000L)));
		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		DashboardDialogFragment events = openEvents((DashboardFragment2) LauncherHost.page(activity));
		android.view.View card = ((ListView) events.getDialog().findViewById(R.id.listView)).getChildAt(0);
		assertEquals("Weekly report", ((TextView) card.findViewById(R.id.titleSteps)).getText().toString());
		// each figure stands in a row that a word begins; the distance's figures in the distance group
		for (int figure : new int[] {R.id.weekly_steps_total, R.id.weekly_steps_average, R.id.weekly_steps_best, R.id.weekly_calories_total, R.id.weekly_calories_average, R.id.weekly_calories_best,
				R.id.weekly_sleep_hours, R.id.weekly_deep_sleep_hours, R.id.weekly_light_sleep_hours, R.id.weekly_distance_total, R.id.weekly_distance_average, R.id.weekly_distance_best}) {
			android.view.ViewGroup row = (android.view.ViewGroup) card.findViewById(figure).getParent();
			assertTrue(((TextView) row.getChildAt(0)).getText().toString().matches("[A-Za-z ]+"));
		}
		assertEquals("35.00", ((TextView) card.findViewById(R.id.weekly_distance_group).findViewById(R.id.weekly_distance_total)).getText().toString());

		LauncherHost.tap(((android.app.AlertDialog) events.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
		assertTrue(new DataManager(app).getAllEntries().isEmpty());
		assertEquals("Done", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@After
	public void endLauncher() {
		LauncherHost.end();
	}
}
