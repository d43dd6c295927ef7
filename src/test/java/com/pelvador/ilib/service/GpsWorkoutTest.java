package com.pelvador.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pelvador.ilib.StorageUtils;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.ExerciseSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A GPS workout on the service: fixes that pass the location filter go into its GPX file and its stored distance. */
@RunWith(RobolectricTestRunner.class)
public class GpsWorkoutTest {

	private static Location fix(double lat, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(121.5);
		l.setTime(time);
		l.setElapsedRealtimeNanos(time * 1000000L);
		return l;
	}

	@Test
	public void workoutKeepsFixesThatPassTheFilter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ServiceController<SensorService> controller = Robolectric.buildService(SensorService.class).create();
		SensorService service = controller.get();

		// as the workout screen starts one: GPS on, then the measure
		assertTrue(service.startGps());
		assertTrue(service.toggleMeasure(1, 0));
		assertTrue(SensorServiceTest.idleUntil(5000, () -> service.getMeasureMode() == 1));
		long now = System.currentTimeMillis();
		Location[] fixes = {
				fix(25.0000, now), fix(25.0010, now + 1000),  // 111 m later: kept
				fix(25.0020, now + 1000),                     // no time passed: dropped
				fix(25.0000, now + 2000),                     // back 111 m: kept
				fix(25.0000, now + 3000) };                   // did not move: dropped
		for (Location f : fixes) {
			shadowOf(lm).simulateLocation(f);
			SensorServiceTest.idleUntil(100, () -> false);
		}
		assertTrue(service.leaveMeasure(false));
		assertTrue(SensorServiceTest.idleUntil(5000, () -> service.getMeasureMode() == 0));
		controller.destroy();

		File[] gpx = StorageUtils.getStorageDir(false).listFiles((dir, name) -> name.endsWith(".gpx"));
		assertEquals(1, gpx.length);
		Matcher m = Pattern.compile("<trkpt").matcher(new String(Files.readAllBytes(gpx[0].toPath()), StandardCharsets.UTF_8));
		int points = 0;
		while (m.find()) {
			points++;
		}
		assertEquals(3, points);
		ArrayList<ExerciseSummary> workouts = new DataStore(app).getRecordsFrom(now / 1000 - 60);
		assertEquals(1, workouts.size());
		assertEquals(222, workouts.get(0).getDistance(), 2);
	}
}
