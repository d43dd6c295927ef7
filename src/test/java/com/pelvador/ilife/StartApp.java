package com.pelvador.ilife;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: Robolectric launches the application and the launcher activity
 * named by the manifest, prints the texts on the screen and writes a screenshot to
 * target/start-screen.png. Run: mvn -o -q test -Dtest=StartApp
 * With -Dscreen=NAME it first opens that drawer page (dashboard, workout, pals, settings, notification,
 * about, backup, account, debug), the dashboard's month calendar (calendar) or the UV tile (uv), and
 * writes target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(app, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// the sensor service runs from the start intent the launcher sends, as on a phone
		Activity activity = com.pelvador.ilife.ui.LauncherHost.setup(Robolectric.buildActivity(launcherClass, launcher)).get();
		System.out.println("Activity: " + activity.getClass().getName());
		System.out.println("Service: " + com.pelvador.ilife.ui.LauncherHost.service().getClass().getName());
		if (activity.getActionBar() != null) {
			System.out.println("Action bar title: " + activity.getActionBar().getTitle());
		}

		String screen = System.getProperty("screen");
		if (screen != null) {
			open((com.pelvador.ilife.ui.MainActivity) activity, screen);
		}

		View decor = activity.getWindow().getDecorView();
		System.out.println("Texts on the screen:");
		printTexts(decor);

		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(screen == null ? "target/start-screen.png" : "target/screen-" + screen + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void open(com.pelvador.ilife.ui.MainActivity main, String screen) {
		java.util.List<String> pages = java.util.Arrays.asList("dashboard", "workout", "pals", "settings",
				"notification", "about", "backup", "account", "debug");
		if (pages.contains(screen)) {
			main.selectFunction(pages.indexOf(screen));
		}
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		if (screen.equals("calendar")) {
			main.findViewById(com.pelvador.ilife.R.id.show_date).performClick();
		} else if (screen.equals("uv")) {
			com.pelvador.ilife.ui.dashboard.UvIconFragment tile = com.pelvador.ilife.ui.dashboard.UvIconFragment.newInstance(7);
			main.pushFragment(tile);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			tile.setUvIndex(7);
		}
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println("  " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
