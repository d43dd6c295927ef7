package com.pelvador.ilife.ui;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.pelvador.ilib.service.SensorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the launcher activity for a test, with the sensor service not running (the dashboard's
 * bind then waits for it, where Robolectric would connect it with no binder), and ends it after the
 * test: the dashboard re-binds the service from a timer until its view is destroyed, which would
 * otherwise run on into later tests.
 */
public final class LauncherHost {
	private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

	private LauncherHost() {
	}

	public static MainActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).declareComponentUnbindable(new ComponentName(app, SensorService.class));
		return started(Robolectric.buildActivity(MainActivity.class).setup());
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
