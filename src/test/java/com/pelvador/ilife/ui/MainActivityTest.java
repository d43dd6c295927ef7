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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Fragment page(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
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
		assertEquals(activity.getResources().getStringArray(R.array.main_functions).length, ((ListView) activity.findViewById(R.id.left_drawer)).getCount());
		assertEquals("Dashboard", ((TextView) page(activity).getView().findViewById(R.id.function_text)).getText().toString());
		assertEquals("Dashboard", activity.getActionBar().getTitle().toString());
	}

	@Test
	public void pushedScreenIsPoppedByBackAndThenBackIsNotHandled() {
		MainActivity activity = start();
		Fragment first = page(activity);
		FragmentManager fm = activity.getSupportFragmentManager();

		assertTrue(activity.pushFragment(new Fragment()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fm.getBackStackEntryCount());
		activity.updateActionBar(true, "Sub");
		assertEquals("Sub", activity.getActionBar().getTitle().toString());

		assertTrue(activity.handleBackPressed());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, fm.getBackStackEntryCount());
		assertTrue(page(activity) instanceof MainActivity.FunctionPage);
		assertEquals(first.getArguments().getInt("function"), page(activity).getArguments().getInt("function"));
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
		assertEquals(MainActivity.FUN_DASHBOARD, page(activity).getArguments().getInt("function"));

		// The close animation runs while drawing, which the host does not do: end it at once.
		activity.drawerLayout.closeDrawer(Gravity.START, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(activity) instanceof com.pelvador.ilife.ui.pals.PalsFragment3);
		assertEquals(-1, activity.prePosition);
	}
}
