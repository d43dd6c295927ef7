package com.pelvador.ilife.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pelvador.ilib.service.SensorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the launcher activity for a test as Android does: the sensor service is built from the
 * start intent that MainActivity sends, and the app's binds reach it. Ends both after the test:
 * the dashboard re-binds the service from a timer until its view is destroyed, which would
 * otherwise run on into later tests.
 */
public final class LauncherHost {
	private static final List<ActivityController<MainActivity>> started = new ArrayList<>();
	private static ServiceController<SensorService> service;

	private LauncherHost() {
	}

	/** Puts the phone at noon by its time zone (in whole minutes, as real ones are): its day doesn't end while a test runs. Returns that noon (s). */
	public static long atNoon() {
		long now = System.currentTimeMillis() / 60000 * 60;
		java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((int) (12 * 3600 - now % 86400) * 1000, "noon"));
		return now;
	}

	public static MainActivity start() {
		return started(setup(Robolectric.buildActivity(MainActivity.class)));
	}

	/** Runs an activity's start; once its onCreate has sent the service's start intent, the service runs. */
	public static <T extends Activity> ActivityController<T> setup(ActivityController<T> controller) {
		controller.create();
		service();
		return controller.start().postCreate(null).resume().visible().topActivityResumed(true);
	}

	/** The sensor service, built from the first start intent the app sent, its binder handed to binds. */
	public static SensorService service() {
		if (service == null) {
			Application app = RuntimeEnvironment.getApplication();
			for (Intent intent : Shadows.shadowOf(app).getAllStartedServices()) {
				if (SensorService.class.getName().equals(intent.getComponent().getClassName())) {
					service = Robolectric.buildService(SensorService.class, intent).create().startCommand(0, 1);
					Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SensorService.class),
							new ComponentName(app, SensorService.class), service.get().onBind(intent));
					break;
				}
			}
		}
		return service == null ? null : service.get();
	}

	/** An activity the test started itself, ended with the others. */
	public static MainActivity started(ActivityController<MainActivity> controller) {
		started.add(controller);
		return controller.get();
	}

	public static void end() {
		for (ActivityController<MainActivity> controller : started) {
			controller.pause().stop().destroy();
		}
		started.clear();
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** The launcher activity started last. */
	public static MainActivity main() {
		return started.get(started.size() - 1).get();
	}

	/** The page the launcher shows. */
	public static androidx.fragment.app.Fragment page(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(com.pelvador.ilife.R.id.fragment_frame);
	}

	/** Picks a page in the launcher's drawer, as the user does: open the drawer, tap the entry, close it. */
	public static void pick(MainActivity main, int function) {
		androidx.drawerlayout.widget.DrawerLayout drawer = main.findViewById(com.pelvador.ilife.R.id.drawer_layout);
		drawer.openDrawer(android.view.Gravity.START, false);
		((android.widget.ListView) main.findViewById(com.pelvador.ilife.R.id.left_drawer)).performItemClick(null, function, function);
		drawer.closeDrawer(android.view.Gravity.START, false);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the view on screen; true when it then shows whole, with a height. */
	public static boolean shownWhole(android.view.View view) {
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		android.graphics.Rect shown = new android.graphics.Rect();
		return view.isShown() && view.getGlobalVisibleRect(shown) && view.getHeight() > 0 && shown.height() == view.getHeight();
	}

	/** Scrolls the view on screen and taps its middle through its window, as a finger does. */
	public static void tap(android.view.View view) {
		shownWhole(view);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP }) {
			android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
			view.getRootView().dispatchTouchEvent(e);
			e.recycle();
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The user's answer to the activity's last permission request: its system dialog leaves the started screens, what it
	 * asked is granted (allow) or not, and the answer goes to the activity; the request is returned.
	 */
	public static org.robolectric.shadows.ShadowActivity.PermissionsRequest answerPermissions(Activity activity, boolean allow) {
		org.robolectric.shadows.ShadowActivity screens = Shadows.shadowOf(activity);
		Intent next = screens.peekNextStartedActivity();
		if (next != null && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()))
			screens.getNextStartedActivity();
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = screens.getLastRequestedPermission();
		if (allow)
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		int[] answers = new int[asked.requestedPermissions.length];
		java.util.Arrays.fill(answers, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
		return asked;
	}

	/** Runs the main looper (and lets background threads work) until done holds or ms have passed. */
	public static boolean idleUntil(long ms, BooleanSupplier done) {
		for (long t = 0; t < ms; t += 10) {
			if (done.getAsBoolean())
				return true;
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		return done.getAsBoolean();
	}
}
