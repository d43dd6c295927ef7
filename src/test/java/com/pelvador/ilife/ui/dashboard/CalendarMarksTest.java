package com.pelvador.ilife.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.CalendarMonthFragment;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;

import app.util.CommonUtils;

/**
 * The dashboard's date text opens the month calendar, which marks the days whose stored record
 * counts workouts. A dense screen: Robolectric's stand-in font metrics don't shrink with the text
 * size, so the calendar's text fitting needs cells at least that tall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CalendarMarksTest {
	private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();

	@Test
	public void monthCalendarMarksTheDaysWithRecords() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the phone's time zone (in whole minutes, as real ones are) puts it at noon: the day, and so the month, the
		// calendar opens on is the record's
		LauncherHost.atNoon();
		Calendar now = Calendar.getInstance();
		int marked = now.get(Calendar.DAY_OF_MONTH);
		int unmarked = marked == 1 ? 2 : 1;
		DailyRecord day = new DailyRecord();
		day.setDate(CommonUtils.getDayStartTimestamp(now.getTimeInMillis() / 1000));
		day.setSteps(800);
		day.setCompCalories(1);
		assertTrue(new DataManager(app).saveRecord(day));

		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		DashboardFragment2 page = (DashboardFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		DateShiftFragment2 shift = (DateShiftFragment2) page.getChildFragmentManager().findFragmentById(R.id.date_shift);
		shift.getView().findViewById(R.id.show_date).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		View calendar = page.getView().findViewById(R.id.date_clndr);
		assertEquals(View.VISIBLE, calendar.getVisibility());
		GridView grid = calendar.findViewById(R.id.grid_weekday);
		int highlighted = app.getResources().getColor(R.color.calendar_highlighted_day);
		long until = SystemClock.uptimeMillis() + 5000; // marks load on the calendar's own thread
		while (dayCell(grid, marked).getCurrentTextColor() != highlighted && SystemClock.uptimeMillis() < until) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(highlighted, dayCell(grid, marked).getCurrentTextColor());
		assertNotEquals(highlighted, dayCell(grid, unmarked).getCurrentTextColor());
	}

	/** The calendar turned to the next month, and another page picked before that month's marks have loaded: their arrival doesn't crash the app, and the calendar's thread ends. */
	@Test
	public void leavingTheDashboardWhileMarksLoad() throws Exception {
		MainActivity activity = LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		DashboardFragment2 page = (DashboardFragment2) LauncherHost.page(activity);
		DateShiftFragment2 shift = (DateShiftFragment2) page.getChildFragmentManager().findFragmentById(R.id.date_shift);
		shift.getView().findViewById(R.id.show_date).performClick();
		View calendar = page.getView().findViewById(R.id.date_clndr);
		View loading = calendar.findViewById(R.id.loadingProgressBar);
		GridView grid = calendar.findViewById(R.id.grid_weekday);
		assertTrue(LauncherHost.idleUntil(5000, () -> grid.getChildCount() > 7 && loading.getVisibility() != View.VISIBLE));

		Thread worker = ReflectionHelpers.getField(page.getChildFragmentManager().findFragmentById(R.id.date_clndr), "workerThread");
		calendar.findViewById(R.id.dateNextArrow).performClick();
		androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(android.view.Gravity.START, false);
		((android.widget.ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, MainActivity.FUN_ABOUT, MainActivity.FUN_ABOUT);
		drawer.closeDrawer(android.view.Gravity.START, false);
		activity.getSupportFragmentManager().executePendingTransactions();
		assertTrue(!page.isAdded() && LauncherHost.idleUntil(5000, () -> loading.getVisibility() != View.VISIBLE));
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	/** The calendar's month picker, its year and month set, then the phone turned while it shows, and OK: the calendar shows that month. */
	@Test
	public void monthPickerKeepsItsChoiceWhenTurnedAndMovesTheCalendar() {
		org.robolectric.android.controller.ActivityController<MainActivity> controller =
				LauncherHost.setup(org.robolectric.Robolectric.buildActivity(MainActivity.class));
		MainActivity activity = LauncherHost.started(controller);
		shadowOf(Looper.getMainLooper()).idle();
		CalendarMonthFragment calendar = (CalendarMonthFragment) LauncherHost.page(activity).getChildFragmentManager().findFragmentById(R.id.date_clndr);
		CalendarMonthFragment.MonthPickerDialog picker = new CalendarMonthFragment.MonthPickerDialog();
		ReflectionHelpers.callInstanceMethod(picker, "attachTo", ReflectionHelpers.ClassParameter.from(CalendarMonthFragment.class, calendar));
		picker.show(activity.getSupportFragmentManager(), "MonthPicker");
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup spinners = (ViewGroup) ((ViewGroup) picker.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
		((NumberPicker) spinners.getChildAt(0)).setValue(2020);
		((NumberPicker) spinners.getChildAt(1)).setValue(3);

		MainActivity turned = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment shown = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("MonthPicker");
		((AlertDialog) shown.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView month = LauncherHost.page(turned).getView().findViewById(R.id.date_clndr).findViewById(R.id.monthText);
		assertEquals("2020-03", month.getText().toString());
	}

	private static Button dayCell(GridView grid, int dayOfMonth) {
		for (int i = 7; i < grid.getChildCount(); i++) {
			Button cell = grid.getChildAt(i).findViewById(R.id.textday);
			Date date = (Date) cell.getTag();
			if (date != null && CommonUtils.getDayOfMonth(date) == dayOfMonth) {
				return cell;
			}
		}
		throw new AssertionError("no cell for day " + dayOfMonth);
	}

	@After
	public void endLauncher() {
		LauncherHost.end();
		java.util.TimeZone.setDefault(ZONE);
	}
}
