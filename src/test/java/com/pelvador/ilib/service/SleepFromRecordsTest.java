package com.pelvador.ilib.service;

import static com.pelvador.ilib.service.SensorServiceTest.idleUntil;
import static com.pelvador.ilib.service.SensorServiceTest.panicPayload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.dashboard.DashboardDialogFragment;
import com.pelvador.ilife.ui.dashboard.DashboardFragment2;
import com.pelvador.ilife.ui.history.HistoryScreensTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import app.util.CommonUtils;

/** A night on the heart-rate watch, synced from the dashboard's sync button: the day gets its sleep and quality from the actions, its calories from the heart rates and its distance from the steps. */
@RunWith(RobolectricTestRunner.class)
public class SleepFromRecordsTest {
	private static final long C0 = 1000_000_000L;
	private static final TimeZone ZONE = TimeZone.getDefault();
	/** A live measure of the watch (totals): it streams. */
	private static final byte[] MEASURE = {(byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private JPodWatch watch;

	private static int number(View root, int id) {
		return Integer.parseInt(((TextView) root.findViewById(id)).getText().toString());
	}

	/**
	 * It is today's noon. The watch holds a clock mark at 22:00 yesterday and its actions (two steps
	 * each): every 3 seconds while awake (22:00-23:00, 06:00-06:59:30; the detector takes 100 in 5
	 * minutes as awake), a turn in bed every 40 minutes at night (23:00-05:40); a restless night
	 * moves every 2 minutes from 00:00 to 05:00 instead. From 23:00 it measured the heart rate once a
	 * minute, 58 up to 64 and down again. The watch's records reach the app through the dashboard's
	 * sync button.
	 */
	private long syncNight(boolean restless) {
		// the phone's time zone (in whole minutes, as real ones are) puts it at noon, the test's now (a whole minute: with
		// the watch's clock set as the sync starts and its last action half a minute before 07:00, its records keep their
		// minutes however long the app's start and the sync's reading of that clock take)
		long now = LauncherHost.atNoon();
		long day = CommonUtils.getDayStartTimestamp(now);
		Application ctx = RuntimeEnvironment.getApplication();
		Robolectric.buildService(EventLoggerService.class).create().startCommand(0, 1);
		watch = SensorServiceTest.watch(ctx, "Smartwatch SHR");
		SensorService service = SensorServiceTest.startWithWatch(watch, BleUuids.PROFILE_SMARTWATCH_SHR, "Smartwatch SHR");
		long t0 = day - 2 * 3600;
		watch.recordBase = SensorServiceTest.profile(service).getSpan().start;
		watch.writeRecord(5, 0, C0, panicPayload(watch, C0, t0 * 1000_000));
		// the watch writes its pages in time order
		TreeMap<Long, Runnable> pages = new TreeMap<>();
		// action records: 20 ms ticks, one byte a delta, 251 and three bytes for a longer one
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		long clock = 0, last = 0;
		for (long t = 3; t < 9 * 3600 - 30; ) {
			if (page.size() > 116) {
				byte[] actions = page.toByteArray();
				long at = C0 + clock * 1000_000;
				pages.put(at, () -> watch.writeRecord(4, 0, at, actions));
				page.reset();
				clock = last;
			}
			long ticks = (t - last) * 50;
			if (ticks <= 250) page.write((int) ticks);
			else page.write(new byte[]{(byte) 251, (byte) ticks, (byte) (ticks >> 8), (byte) (ticks >> 16)}, 0, 4);
			last = t;
			boolean night = t >= 3600 && t < 8 * 3600;
			t += !night ? 3 : restless && t >= 2 * 3600 && t < 7 * 3600 ? 120 : Math.min(2400, 8 * 3600 - t);
		}
		byte[] actions = page.toByteArray();
		long at = C0 + clock * 1000_000;
		pages.put(at, () -> watch.writeRecord(4, 0, at, actions));
		// heart-rate records from 23:00: 60 s a sample, the first rate, then two 4-bit steps a byte (7 is none)
		byte[] rates = new byte[120];
		rates[0] = 60;
		rates[1] = 58;
		for (int i = 2; i < 120; i++) rates[i] = (byte) ((i - 2) % 6 < 3 ? 0x88 : 0x66);
		for (long r = 0; r < 2; r++) {
			long hrAt = C0 + (3600 + r * 237 * 60) * 1000_000 + 1;
			pages.put(hrAt, () -> watch.writeRecord(11, 0, hrAt, rates));
		}
		pages.values().forEach(Runnable::run);
		watch.notifyMeasure(MEASURE);

		Button sync = LauncherHost.main().findViewById(R.id.sync_switch_btn);
		assertTrue(idleUntil(5000, sync::isEnabled));
		watch.clockSeconds = C0 / 1000_000 + System.currentTimeMillis() / 1000 - t0;
		sync.performClick();
		List<Intent> starts = shadowOf(ctx).getAllStartedServices();
		service.onStartCommand(starts.get(starts.size() - 1), 0, 2);
		DataManager dm = new DataManager(ctx);
		assertTrue(idleUntil(60000, () -> dm.getDailyRecord(day, 0) != null && dm.getDailyRecord(day, 0).getTotalSleepTime() > 0));
		return day;
	}

	@Test
	public void dashboardShowsTheSyncedNightsSleepCaloriesAndDistance() throws Exception {
		long day = syncNight(false);
		DailyRecord record = new DataManager(RuntimeEnvironment.getApplication()).getDailyRecord(day, 0);
		// two steps an action, 70 cm each (the profile's stride: 0.415 of 170 cm)
		assertEquals(record.getSteps() * 0.70, record.getDistance(), 0.01);
		// each minute from midnight to the last record (06:59) burns the resting energy of the profile's 60 kg, 170 cm
		// and 25 years, 1,071 cal: the night's 58-64 bpm burn less by the calorie model (none to 538 cal a minute)
		assertEquals(420 * 1071, record.getCalories(false));
		// the dashboard, opened again, shows today's sleep
		LauncherHost.pick(LauncherHost.main(), MainActivity.FUN_ABOUT);
		LauncherHost.pick(LauncherHost.main(), MainActivity.FUN_DASHBOARD);
		DashboardFragment2 page = (DashboardFragment2) LauncherHost.main().getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		View sleep = page.getChildFragmentManager().findFragmentById(R.id.sleep_circle).getView();
		// 7 h 5 min of sleep (from 23:00: the 5-minute end window reaches into the morning), 5 h 45 min
		// of it deep or REM (the inner figure)
		assertEquals(7, number(sleep, R.id.txt_hrs));
		assertEquals(5, number(sleep, R.id.txt_mins));
		assertEquals(5, number(sleep, R.id.txt_deep_sleep_hrs));
		assertEquals(45, number(sleep, R.id.txt_deep_sleep_mins));
		// the history's calories tab (from the steps tile) leaves the stored day, as the event logger reads it, its night
		page.getView().findViewById(R.id.menu_item1).performClick();
		HistoryScreensTest.settle(LauncherHost.main(), 20);
		LauncherHost.main().findViewById(R.id.container_2).performClick();
		HistoryScreensTest.settle(LauncherHost.main(), 10);
		assertEquals(record.getTotalSleepTime(), ActivityRecorder.loadDayDiaries(new DataStore(RuntimeEnvironment.getApplication()), day, day + 86399).get(0).getTotalSleepTime());
		// its fat combustion, the calories above the resting rate since midnight, is none: the profile's resting
		// 1,500 kcal a day come to some 750 kcal by noon, above the day's 450 kcal
		assertEquals(page.getString(R.string.activity_fat_combustion) + " 0 kcal", ((TextView) LauncherHost.main().findViewById(R.id.inspect_colorie_text)).getText().toString());
		assertEquals(page.getString(R.string.activity_fat_combustion) + " 0 kcal", ((TextView) LauncherHost.main().findViewById(R.id.inspect_stat_2_value)).getText().toString());
	}

	/** A restless night (under 40 % of it deep sleep) is of quality 2, which the daily sleep summary (205) reports at the sync's end. */
	@Test
	public void restlessNightsQualityRaisesTheDailySleepSummaryAtTheSyncEnd() throws Exception {
		syncNight(true);
		DataStore store = new DataStore(RuntimeEnvironment.getApplication());
		EventRecord[] summary = new EventRecord[1];
		assertTrue(idleUntil(10000, () -> {
			for (EventRecord e : store.getAllItems()) if (e.getType() == 205) summary[0] = e;
			return summary[0] != null;
		}));
		assertEquals(2, new JSONObject(summary[0].getTextValue()).getLong("qty_level"));
		// the dashboard's events card opens it, named as the night's sleep
		DashboardFragment2 page = (DashboardFragment2) LauncherHost.main().getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		page.getChildFragmentManager().findFragmentById(R.id.feature1_area).getView().findViewById(R.id.btn_action).performClick();
		assertTrue(idleUntil(5000, () -> page.getChildFragmentManager().findFragmentByTag("DIALOG_EVENT_VIEW") != null));
		ListView list = ((DashboardDialogFragment) page.getChildFragmentManager().findFragmentByTag("DIALOG_EVENT_VIEW")).getDialog().findViewById(R.id.listView);
		assertTrue(idleUntil(5000, () -> list.getChildCount() > 0));
		// its card (beside it the day's tip, when the event logger's 15 s round came in the sync): the stored night
		// (7 h 5 min, 1 h 45 min of it deep, no waking in it; the minutes before falling asleep are none of the
		// night) and its quality 2
		View card = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if ("Last night's sleep".equals(((TextView) list.getChildAt(i).findViewById(R.id.titleSteps)).getText().toString())) card = list.getChildAt(i);
		assertNotNull(card);
		assertEquals("Last night you slept 7 h 5 min: 1 h 45 min of deep sleep, 0 min awake. Sleep quality: Poor.",
				((TextView) card.findViewById(R.id.textView4)).getText().toString());
	}

	@After
	public void endLauncher() {
		LauncherHost.end();
		TimeZone.setDefault(ZONE);
	}
}
