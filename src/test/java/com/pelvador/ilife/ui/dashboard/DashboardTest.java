package com.pelvador.ilife.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.ExerciseSummary;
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
	private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();

	@Test
	public void startShowsTodaysTotalsFromTheStoredDay() {
		LauncherHost.atNoon();
		Application app = RuntimeEnvironment.getApplication();
		DailyRecord today = new DailyRecord();
		long dayStart = CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000);
		today.setDate(dayStart);
		today.setSteps(4321);
		today.setCalories(250000);
		today.setTotalSleepTime(27300); // sleep in seconds: 7 h 35 m, of it 30 m deep and 95 m REM
		today.setDeepSleepTime(1800);
		today.setRemSleepTime(5700);
		assertTrue(new DataManager(app).saveRecord(today));
		// the distance tile sums the day's workouts
		DataStore store = new DataStore(app);
		long workoutId = store.addWorkout(dayStart + 3600, 1);
		ExerciseSummary workout = store.getRecordFor(workoutId);
		workout.setDuration(1800);
		workout.setDistance(5000);
		assertTrue(new DataManager(app).updateEntry(workoutId, workout, 0));

		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();

		DashboardFragment2 page = (DashboardFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		StepsCircleFragment steps = (StepsCircleFragment) page.getChildFragmentManager().findFragmentById(R.id.daily_steps_circle);
		assertEquals("4,321", ((TextView) steps.getView().findViewById(R.id.txt_progress)).getText().toString());
		View calories = page.getChildFragmentManager().findFragmentById(R.id.daily_calories_circle).getView();
		assertEquals("250", ((TextView) calories.findViewById(R.id.tv_value)).getText().toString());
		View distance = page.getChildFragmentManager().findFragmentById(R.id.middle_label).getView();
		// the workouts' figures, each in a row with its words (metric by default)
		StringBuilder rows = new StringBuilder();
		for (int id : new int[] { R.id.dsc_total_text, R.id.dsc_secondary_text, R.id.dsc_focal_text, R.id.dsc_extra_text }) {
			android.view.ViewGroup row = (android.view.ViewGroup) distance.findViewById(id).getParent();
			for (int i = 0; i < row.getChildCount(); i++)
				if (row.getChildAt(i) instanceof TextView && !(row.getChildAt(i) instanceof android.widget.Button))
					rows.append(((TextView) row.getChildAt(i)).getText()).append(i + 1 < row.getChildCount() ? " " : "; ");
		}
		assertEquals("Distance walked 5.00 km; Duration 00:30:00; 0 kcal; 0 steps; ", rows.toString());
		// the workouts' ring is drawn whole: its widest stroke ends within the ring view's height
		android.graphics.Canvas canvas = new android.graphics.Canvas();
		View ring = distance.findViewById(R.id.dashboardview6);
		ring.draw(canvas);
		org.robolectric.shadows.ShadowCanvas.ArcPaintHistoryEvent arc = shadowOf(canvas).getDrawnArc(0);
		assertTrue(arc.oval.bottom + arc.paint.getStrokeWidth() / 2 <= ring.getHeight());
		View sleep = page.getChildFragmentManager().findFragmentById(R.id.sleep_circle).getView();
		assertEquals("7:35 2:5", text(sleep, R.id.txt_hrs) + ":" + text(sleep, R.id.txt_mins) + " "
				+ text(sleep, R.id.txt_deep_sleep_hrs) + ":" + text(sleep, R.id.txt_deep_sleep_mins));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void previousDayShowsThatDaysStoredSteps() {
		LauncherHost.atNoon();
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

		StepsCircleFragment steps = (StepsCircleFragment) page.getChildFragmentManager().findFragmentById(R.id.daily_steps_circle);
		assertEquals("1,234", ((TextView) steps.getView().findViewById(R.id.txt_progress)).getText().toString());
	}

	@Test
	public void dailyCardTitlesItsDistanceInTheUnitsSetNotByTheClock() {
		// the default metric units on a 12-hour clock
		android.provider.Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.System.TIME_12_24, "12");
		MainActivity activity = LauncherHost.start();
		DailySummaryCardFragment card = DailySummaryCardFragment.newInstance(System.currentTimeMillis());
		activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_frame, card).commitNow();
		assertEquals("Distance (km)", text(card.getView(), R.id.title_top));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
	public void signedOutWithNoWatchTheUvIndexButtonTellsOfTheUvAndNoPalsButtonShows() {
		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		View page = LauncherHost.page(activity).getView();
		java.util.ArrayList<View> uv = new java.util.ArrayList<>(), pals = new java.util.ArrayList<>();
		page.findViewsWithText(uv, "UV index", View.FIND_VIEWS_WITH_TEXT);
		page.findViewsWithText(pals, "Pals", View.FIND_VIEWS_WITH_TEXT);
		uv.removeIf(v -> !v.isShown());
		pals.removeIf(v -> !v.isShown());
		assertEquals(0, pals.size());
		assertEquals(1, uv.size());
		LauncherHost.tap(uv.get(0));
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("No UV index yet"));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
	public void signedOutWithAWatchThatShowsNoUvNeitherUvIndexNorPalsButtonShows() {
		com.pelvador.ilib.WatchSettings.getInstance(RuntimeEnvironment.getApplication()).saveDevice(new com.pelvador.ilib.WatchSettings.SavedDevice(
				com.pelvador.bluetooth.le.BleUuids.PROFILE_SMARTWATCH_SHR, "00:11:22:33:44:55", "Smartwatch SHR"));
		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		// the UV index button would do nothing here (no UV circle), and the pals column is hidden
		assertTrue(!activity.findViewById(R.id.uv_btn).isShown() && !activity.findViewById(R.id.menu_item5).isShown());
	}

	@After
	public void endLauncher() {
		LauncherHost.end();
		java.util.TimeZone.setDefault(ZONE);
	}
}
