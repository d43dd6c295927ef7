package com.pelvador.ilib.epo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** GPS route recording: fixes from the location manager pass the location filter into a GPX file. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackTest {

	private static Location fix(double lat, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(121.5);
		l.setTime(time);
		l.setElapsedRealtimeNanos(time * 1000000L);
		return l;
	}

	@Test
	public void routeKeepsFixesThatPassTheFilter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		final GpxWriter gpx = new GpxWriter("test", GpxWriter.FLAG_SPEED);
		gpx.open(new File(app.getCacheDir(), "route.gpx"));
		File file = gpx.getFile();
		LocationTracker tracker = new LocationTracker(app);
		tracker.setFilter(new LocationFilter());
		tracker.setCallback(new LocationTracker.Callback() {
			@Override
			public void onLocationChanged(Location location) {
				try {
					gpx.addPoint(location, 0);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}

			@Override
			public void onTimeout() {
			}

			@Override
			public void onGpsStatus(int event, GpsFixState state) {
			}
		}, Looper.getMainLooper());
		tracker.requestUpdates(LocationManager.GPS_PROVIDER, 0, 0, 0);

		shadowOf(lm).simulateLocation(fix(25.0000, 1000));
		shadowOf(lm).simulateLocation(fix(25.0010, 2000));  // 111 m later: kept
		shadowOf(lm).simulateLocation(fix(25.0020, 2000));  // no time passed: dropped
		shadowOf(lm).simulateLocation(fix(25.0000, 3000));  // back 111 m: kept
		shadowOf(lm).simulateLocation(fix(25.0000, 4000));  // did not move: dropped
		shadowOf(Looper.getMainLooper()).idle();
		gpx.close();

		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<trkpt").matcher(xml);
		int points = 0;
		while (m.find()) {
			points++;
		}
		assertEquals(3, points);
	}
}
