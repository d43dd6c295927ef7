package com.pelvador.ilife.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.dashboard.DashboardFragment2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static MainActivity start() {
		return LauncherHost.start();
	}

	@After
	public void endLauncher() {
		LauncherHost.end();
	}

	@Test
	public void appStartsFromManifestWithDrawerAndDashboardPage() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof iLifeApp);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		assertEquals(MainActivity.class.getName(), info.activityInfo.name);

		MainActivity activity = start();
		assertTrue(activity.findViewById(R.id.drawer_layout) instanceof MaDrawerLayout);
		assertEquals(MainActivity.FUN_DEBUG, ((ListView) activity.findViewById(R.id.left_drawer)).getCount());
		assertTrue(LauncherHost.page(activity) instanceof DashboardFragment2);
		assertEquals("Dashboard", activity.getActionBar().getTitle().toString());
	}

	@Test
	public void pushedScreenIsPoppedByBackAndThenBackIsNotHandled() {
		MainActivity activity = start();
		FragmentManager fm = activity.getSupportFragmentManager();

		assertTrue(activity.pushFragment(new Fragment()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fm.getBackStackEntryCount());
		activity.updateActionBar(true, "Sub");
		assertEquals("Sub", activity.getActionBar().getTitle().toString());

		assertTrue(activity.handleBackPressed());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, fm.getBackStackEntryCount());
		assertTrue(LauncherHost.page(activity) instanceof DashboardFragment2);
		assertEquals("Dashboard", activity.getActionBar().getTitle().toString());
		assertFalse(activity.handleBackPressed());
	}

	@Test
	public void drawerTapSelectsTheFunctionOnlyAfterTheDrawerCloses() {
		MainActivity activity = start();
		activity.drawerLayout.openDrawer(Gravity.START, false);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);

		list.performItemClick(list.getChildAt(MainActivity.FUN_PALS), MainActivity.FUN_PALS, MainActivity.FUN_PALS);
		assertTrue(LauncherHost.page(activity) instanceof DashboardFragment2);

		// The close animation runs while drawing, which the host does not do: end it at once.
		activity.drawerLayout.closeDrawer(Gravity.START, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LauncherHost.page(activity) instanceof com.pelvador.ilife.ui.pals.PalsPageFragment);
		assertEquals(-1, activity.prePosition);
		String title = activity.getActionBar().getTitle().toString();

		// opened and closed again without a pick, the page keeps its title
		activity.drawerLayout.openDrawer(Gravity.START, false);
		shadowOf(Looper.getMainLooper()).idle();
		activity.drawerLayout.closeDrawer(Gravity.START, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LauncherHost.page(activity) instanceof com.pelvador.ilife.ui.pals.PalsPageFragment);
		assertEquals(title, activity.getActionBar().getTitle().toString());
	}

	/** The action bar's home button, found by the description it reads out. */
	private static android.view.View homeButton(MainActivity activity, String description) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, description, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(description, 1, found.size());
		return found.get(0);
	}

	@Test
	public void homeButtonIsDescribedByWhatItDoes() throws Exception {
		long day = com.pelvador.ilife.ui.history.HistoryScreensTest.storeDay();
		// a page from a dashboard tile: the up arrow goes back
		MainActivity activity = com.pelvador.ilife.ui.history.HistoryScreensTest.openFromTile(day, R.id.menu_item1);
		LauncherHost.tap(homeButton(activity, "Navigate up"));
		assertTrue(LauncherHost.page(activity) instanceof DashboardFragment2);
		// the drawer shut, the button opens it
		LauncherHost.tap(homeButton(activity, "Open navigation drawer"));
		drawFor(activity);
		assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.START));
		// the drawer open, the button closes it
		LauncherHost.tap(homeButton(activity, "Close navigation drawer"));
		drawFor(activity);
		assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.START));
		homeButton(activity, "Open navigation drawer");
	}

	/** The drawer's slide runs while drawing, which the host does not do: the window drawn for a second. */
	private static void drawFor(MainActivity activity) {
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(360, 640, android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
	public void workoutFunctionShowsTheWorkoutSettings() {
		MainActivity activity = start();
		activity.showWorkoutSettings();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment settings = LauncherHost.page(activity);
		assertTrue(settings instanceof com.pelvador.ilife.ui.workout.WorkoutSettings);
		assertTrue(((TextView) settings.getView().findViewById(R.id.tv_workout_status)).getText().length() > 0);
		// its last button, scrolled to on a 640 dp screen, shows whole
		android.view.View last = settings.getView().findViewById(R.id.btn_max_heart_rate);
		last.requestRectangleOnScreen(new android.graphics.Rect(0, 0, last.getWidth(), last.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		android.graphics.Rect shown = new android.graphics.Rect();
		assertTrue(last.getGlobalVisibleRect(shown) && last.getHeight() > 0 && shown.height() == last.getHeight());
	}
}
