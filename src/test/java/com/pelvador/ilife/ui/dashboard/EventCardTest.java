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

		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		DashboardFragment2 page = (DashboardFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		ImageCardFragment card = (ImageCardFragment) page.getChildFragmentManager().findFragmentById(R.id.feature1_area);
		assertEquals(app.getString(R.string.app_event_monitor_start), ((TextView) card.getView().findViewById(R.id.txt_label)).getText().toString());
		assertEquals("1", ((TextView) card.getView().findViewById(R.id.txt_number)).getText().toString());

		card.getView().findViewById(R.id.btn_action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DashboardDialogFragment events = (DashboardDialogFragment) page.getChildFragmentManager().findFragmentByTag("DIALOG_EVENT_VIEW");
		ListView list = events.getDialog().findViewById(R.id.listView);
		long until = SystemClock.uptimeMillis() + 5000; // the events load on a background loader
		while (list.getChildCount() == 0 && SystemClock.uptimeMillis() < until) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getChildCount());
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

	@After
	public void endLauncher() {
		LauncherHost.end();
	}
}
