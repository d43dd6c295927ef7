package com.pelvador.ilife.ui.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.GeocodeServer;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.ActivityStats;
import com.pelvador.ilib.storage.CacheItem;
import com.pelvador.ilib.storage.ChartStats;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.HeartRateEntry;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilib.storage.WorkoutSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.workout.WorkoutRouteView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** Workout list -> details of the stored workout -> its route, as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkoutPathTest.PlayServicesPresent.class)
public class WorkoutPathTest {
    /** The phone has Play services (the maps themselves run on the stand-in in stubs/app). */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    static WorkoutSummary waypoint(long time, double lat, double lng, double distance, long duration) {
        WorkoutSummary w = new WorkoutSummary();
        w.setStartTime(time);
        w.setAvgSpeed(lat);
        w.setMaxSpeed(lng);
        w.setDistance(distance);
        w.setDuration(duration);
        return w;
    }

    /** 10 March 2026, 08:00 on this machine's clock. */
    private static final long START = new java.util.GregorianCalendar(2026, java.util.Calendar.MARCH, 10, 8, 0).getTimeInMillis() / 1000;

    static long storeWorkout() {
        return storeWorkout(START, 190);
    }

    /** A synced workout at start (host s), its user's maximum heart rate maxHr: summary, three GPS fixes, heart rates of its HR sensor, two laps. */
    static long storeWorkout(long start, int maxHr) {
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        long workoutId = store.addWorkout(start, 1);
        ExerciseSummary summary = store.getRecordFor(workoutId);
        summary.setDuration(1800);
        summary.setDistance(5000);
        summary.setMaxHeartRate((short) 170);
        summary.setUserMaxHeartRate((short) maxHr);
        store.saveTimedRecord(workoutId, summary, 0);
        store.saveWaypoints(workoutId, new ArrayList<WorkoutSummary>(Arrays.asList(
                waypoint(start, 25.0, 121.5, 0, 0),
                waypoint(start + 600, 25.01, 121.51, 2000, 600),
                waypoint(start + 1800, 25.02, 121.53, 5000, 1800))));
        // a heart-rate sensor took part (flag 0x04): 20 min at 160 bpm (zone 4 of a 190 max), sampled every 10 s
        CacheItem sensor = new CacheItem();
        sensor.setCreatedAt(0x04);
        store.saveWorkoutDevice(workoutId, sensor);
        ArrayList<HeartRateEntry> rates = new ArrayList<>();
        for (long t = start; t <= start + 1200; t += 10) {
            HeartRateEntry e = new HeartRateEntry();
            e.setTime(t);
            e.setHeartRate(160);
            rates.add(e);
        }
        store.saveHeartRates(workoutId, rates);
        store.saveGroups(workoutId, new ArrayList<ChartStats>(Arrays.asList(new ChartStats(), new ChartStats())));
        WatchSettings.getInstance(RuntimeEnvironment.getApplication())
                .saveDevice(new WatchSettings.SavedDevice(BleUuids.STYLE_DEVICE_UUID_1, "00:11:22:33:44:55", "Watch"));
        return workoutId;
    }

    private GeocodeServer geocoder;

    @After
    public void stopGeocoder() {
        if (geocoder != null) geocoder.stop();
        com.pelvador.ilife.ui.LauncherHost.end();
    }

    @Test
    public void workoutListOpensDetailsWithLapsAndZonesThenTheRoute() throws Exception {
        long start = START;
        long workoutId = storeWorkout();
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        // its graph rows' intervals, and the training plan day it was done for (Tuesday 10 March)
        ActivityStats intervals = new ActivityStats();
        intervals.setIntervalDist((short) 100);
        intervals.setIntervalTime((short) 60);
        store.saveStats(workoutId, intervals);
        TrainingPlan plan = new TrainingPlan();
        TrainingPlan.PlanSummary week = plan.build(0, "Plan", 1, 1);
        week.items[2].checked = true;
        plan.applySchedule(2026, 3, 10, week.items, 0);
        plan.getDayItems().get(0).items.get(0).workoutBgnTime = start;
        store.addQuery(plan);
        // the street-name lookup of the workout's first fix (25.0, 121.5) answers the nearest registered place
        geocoder = new GeocodeServer().addPlace("Far Harbour Road 1", 22.6, 120.3).addPlace("Near Street 7", 25.001, 121.499).start();
        // the dashboard's workout tile: the history host in workout mode lists the workout under its day
        MainActivity activity = HistoryScreensTest.openFromTile(start, R.id.menu_item3);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list_history);
        // its day's row and its own row give its distance with the distance unit
        assertTrue(((android.widget.TextView) list.getChildAt(0).findViewById(R.id.text_summary)).getText().toString().contains(" 5.00km "));
        assertEquals("5.00 km", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.text_distance)).getText().toString());
        // and the HRM mark of its heart-rate sensor's device row
        assertTrue(list.getChildAt(1).findViewById(R.id.image_sensors).isShown());
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(workoutId, details.getLongExtra("workout_id", -1));

        WorkoutDetailsActivity detailsScreen = Robolectric.buildActivity(WorkoutDetailsActivity.class, details).setup().get();
        HistoryScreensTest.settle(detailsScreen, 20);
        // the summary tab: its map with the route and its start/end markers, and its rows
        androidx.fragment.app.FragmentManager summaryTab = detailsScreen.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager();
        final com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) summaryTab.findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, map[0].getPolylines().get(0).getPoints().size());
        assertEquals(2, map[0].getMarkers().size());
        ListFragment rows = (ListFragment) summaryTab.findFragmentById(R.id.workoutHistoryFragment);
        ListAdapter adapter = rows.getListAdapter();
        String laps = null, zoneTime = null, location = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            HistoryRow row = ((HistoryEntry) adapter.getItem(i)).getRow();
            if (row.typeId == 23) laps = row.value;
            if (row.typeId == 14) location = row.title;
            if (row.typeId == 15) zoneTime = row.value;
        }
        assertEquals("2", laps);
        assertEquals("00:20:00", zoneTime);
        assertEquals("Near Street 7", location);
        assertEquals("Near Street 7", store.getRecordFor(workoutId).getLocation());
        // the graph tab: its split rows, one per km of the 5 km
        detailsScreen.findViewById(R.id.graph).performClick();
        HistoryScreensTest.settle(detailsScreen, 5);
        androidx.fragment.app.Fragment graphTab = detailsScreen.getSupportFragmentManager().getFragments().get(1);
        assertEquals(5, ((ListFragment) graphTab.getChildFragmentManager().findFragmentById(R.id.chartHistoryFragment)).getListAdapter().getCount());
        // and its plot, speed at the default split (no speed rows stored), reads No data
        android.graphics.Canvas plot = new android.graphics.Canvas();
        detailsScreen.findViewById(R.id.chart_primary).draw(plot);
        assertEquals("No data", shadowOf(plot).getDrawnTextEvent(0).text);
        // nor, with no heart-rate rows either, a zone band or bpm figure under it
        detailsScreen.findViewById(R.id.chart_rainbow).draw(plot = new android.graphics.Canvas());
        assertEquals(0, shadowOf(plot).getRectPaintHistoryCount() + shadowOf(plot).getTextHistoryCount());
        // the training day tab: the plan day's zone bars hold the workout's 20 minutes in zone 4
        detailsScreen.findViewById(R.id.training_attainment).performClick();
        HistoryScreensTest.settle(detailsScreen, 5);
        androidx.fragment.app.Fragment dayChart = detailsScreen.getSupportFragmentManager().getFragments().get(2)
                .getChildFragmentManager().findFragmentById(R.id.chart_fragment);
        Field zones = dayChart.getClass().getDeclaredField("zoneDurations");
        zones.setAccessible(true);
        assertArrayEquals(new long[] {0, 0, 0, 1200, 0}, (long[]) zones.get(dayChart));

        detailsScreen.findViewById(R.id.routeButton).performClick();
        Intent route = shadowOf(detailsScreen).getNextStartedActivity();
        WorkoutRouteActivity routeScreen = Robolectric.buildActivity(WorkoutRouteActivity.class, route).setup().get();
        HistoryScreensTest.settle(routeScreen, 20);
        Field f = WorkoutRouteView.class.getDeclaredField("points");
        f.setAccessible(true);
        Point[] line = (Point[]) f.get(routeScreen.findViewById(R.id.route_view));
        assertEquals(3, line.length);
        // its map's camera shows the whole route, centred on it
        androidx.fragment.app.Fragment routeMap = routeScreen.getSupportFragmentManager().findFragmentById(R.id.route)
                .getChildFragmentManager().findFragmentById(R.id.route_map);
        ((com.google.android.gms.maps.SupportMapFragment) routeMap).getMapAsync(m -> map[0] = m);
        com.google.android.gms.maps.model.LatLng center = map[0].getCameraPosition().target;
        assertEquals(25.01, center.latitude, 1e-3);
        assertEquals(121.515, center.longitude, 1e-3);
        com.google.android.gms.maps.model.LatLngBounds shown = map[0].getProjection().getVisibleRegion().latLngBounds;
        assertTrue(shown.contains(new com.google.android.gms.maps.model.LatLng(25.0, 121.5)));
        assertTrue(shown.contains(new com.google.android.gms.maps.model.LatLng(25.02, 121.53)));
        // the route's start, its lower end, has its pin above the panel of the point's texts and slider, not under it
        int[] pin = new int[2], panel = new int[2];
        routeScreen.findViewById(R.id.start_pin).getLocationInWindow(pin);
        routeScreen.findViewById(R.id.clickGroup).getLocationInWindow(panel);
        assertTrue(pin[1] + routeScreen.findViewById(R.id.start_pin).getHeight() <= panel[1]);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void routePageShowsItsSliderAndPointInfoAndADragPicksAnotherPoint() throws Exception {
        Intent report = HistoryScreensTest.recordOnTheWorkoutPage(com.pelvador.ilife.ui.LauncherHost.start());
        WorkoutDetailsActivity detailsScreen = Robolectric.buildActivity(WorkoutDetailsActivity.class, report).setup().get();
        HistoryScreensTest.settle(detailsScreen, 5);
        com.pelvador.ilife.ui.LauncherHost.tap(detailsScreen.findViewById(R.id.routeButton));
        WorkoutRouteActivity routeScreen = Robolectric.buildActivity(WorkoutRouteActivity.class,
                shadowOf(detailsScreen).getNextStartedActivity()).setup().get();
        HistoryScreensTest.settle(routeScreen, 20);
        // the slider, the point's bubble (time, value, unit) and its texts show whole in the window
        for (int id : new int[] {R.id.slider_thumb, R.id.move_next_button, R.id.time_text, R.id.value_text, R.id.title_text,
                R.id.time_text_view, R.id.speed_text_view, R.id.length_title_text_view, R.id.hr_text_view})
            assertTrue(com.pelvador.ilife.ui.LauncherHost.shownWhole(routeScreen.findViewById(id)));
        // the bubble's background fills it out to its corners, under its texts
        assertEquals(0xFF, android.graphics.Color.alpha(((android.graphics.drawable.BitmapDrawable) routeScreen.findViewById(R.id.info_bubble).getBackground()).getBitmap().getPixel(0, 0)));
        // the bubble's value is the point's speed in km/h (updateInfoBubble), its unit beside it says so
        assertEquals("km/h", ((android.widget.TextView) routeScreen.findViewById(R.id.title_text)).getText().toString());
        // the other figure, the point's altitude (m in metric units), is labelled as such
        assertEquals("Altitude (m)", ((android.widget.TextView) routeScreen.findViewById(R.id.extra_value_text_label)).getText().toString());
        // the thumb dragged by a finger to the slider's end: the first fix's distance gives way to the last one's
        android.widget.TextView distance = routeScreen.findViewById(R.id.speed_text_view);
        assertEquals("0.00", distance.getText().toString());
        android.view.View thumb = routeScreen.findViewById(R.id.slider_thumb), frame = routeScreen.findViewById(R.id.slider_frame);
        int[] at = new int[2], end = new int[2];
        thumb.getLocationInWindow(at);
        frame.getLocationInWindow(end);
        float y = at[1] + thumb.getHeight() / 2f;
        float[] xs = {at[0] + thumb.getWidth() / 2f, end[0] + frame.getWidth() / 2f, end[0] + frame.getWidth()};
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            thumb.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, i * 100, actions[i], xs[i], y, 0));
        HistoryScreensTest.settle(routeScreen, 1);
        assertEquals("0.11", distance.getText().toString());
    }

    /** The route page's point buttons tapped as it opens, before its map is ready: no point is picked, and the page then shows its first one. */
    @Test
    public void routePointButtonsTappedBeforeTheMapIsReadyPickNoPoint() throws Exception {
        Intent route = new Intent(RuntimeEnvironment.getApplication(), WorkoutRouteActivity.class).putExtra("workout_id", storeWorkout());
        org.robolectric.android.controller.ActivityController<WorkoutRouteActivity> controller =
                Robolectric.buildActivity(WorkoutRouteActivity.class, route).create().start().resume();
        WorkoutRouteActivity routeScreen = controller.get();
        routeScreen.findViewById(R.id.move_next_button).performClick();
        routeScreen.findViewById(R.id.move_last_button).performClick();
        controller.visible();
        HistoryScreensTest.settle(routeScreen, 20);
        assertEquals("0.00", ((android.widget.TextView) routeScreen.findViewById(R.id.speed_text_view)).getText().toString());
    }

    /** The route page left and come back to: its zoom button still stops short of the map's closest zoom. */
    @Test
    public void routeZoomStaysLimitedAfterThePageResumes() throws Exception {
        Intent route = new Intent(RuntimeEnvironment.getApplication(), WorkoutRouteActivity.class).putExtra("workout_id", storeWorkout());
        org.robolectric.android.controller.ActivityController<WorkoutRouteActivity> controller =
                Robolectric.buildActivity(WorkoutRouteActivity.class, route).setup();
        WorkoutRouteActivity routeScreen = controller.get();
        HistoryScreensTest.settle(routeScreen, 20);
        controller.pause().resume();
        HistoryScreensTest.settle(routeScreen, 5);
        for (int i = 0; i < 10; i++) {
            routeScreen.findViewById(R.id.zoomin_button).performClick();
            HistoryScreensTest.settle(routeScreen, 2);
        }
        final com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) routeScreen.getSupportFragmentManager().findFragmentById(R.id.route)
                .getChildFragmentManager().findFragmentById(R.id.route_map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map[0].getCameraPosition().zoom <= map[0].getMaxZoomLevel() - 3);
    }

    @Test
    public void detailsShareMenuOpensTheShareScreenWhichSharesTheWorkoutImage() throws Exception {
        long workoutId = storeWorkout();
        Intent details = new Intent(RuntimeEnvironment.getApplication(), WorkoutDetailsActivity.class).putExtra("workout_id", workoutId);
        WorkoutDetailsActivity detailsScreen = Robolectric.buildActivity(WorkoutDetailsActivity.class, details).setup().get();
        HistoryScreensTest.settle(detailsScreen, 5);
        shadowOf(detailsScreen).clickMenuItem(R.id.action_share);
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1);
        Intent share = shadowOf(detailsScreen).getNextStartedActivity();
        assertEquals(workoutId, share.getLongExtra("workout_id", -1));
        WorkoutShareActivity shareScreen = Robolectric.buildActivity(WorkoutShareActivity.class, share).setup().get();
        HistoryScreensTest.settle(shareScreen, 10);
        // the two labels drawn into the image: the workout's time and distance
        assertEquals("30′ 00″", ((android.widget.TextView) shareScreen.findViewById(R.id.avg_label)).getText().toString());
        assertEquals("5.00 km", ((android.widget.TextView) shareScreen.findViewById(R.id.bottom_unit)).getText().toString());
        shadowOf(shareScreen).clickMenuItem(R.id.menu_confirm);
        HistoryScreensTest.settle(shareScreen, 5);
        Intent chooser = shadowOf(shareScreen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the map snapshot with the workout's labels, as a 1024 px square image behind the app's file provider
        android.net.Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelvador.ilife.provider", image.getAuthority());
        android.graphics.Bitmap shared = android.graphics.BitmapFactory.decodeStream(shareScreen.getContentResolver().openInputStream(image));
        assertEquals(1024, shared.getWidth());
        // the picture's camera, once the user allows it when asked, takes the photo
        shareScreen.findViewById(R.id.button_image).performClick();
        HistoryScreensTest.settle(shareScreen, 2);
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0);
        com.pelvador.ilife.ui.LauncherHost.answerPermissions(shareScreen, true);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(shareScreen).getNextStartedActivity().getAction());
    }

    @Test
    public void detailsShareMenuStravaRowUploadsTheWorkoutTrackToStrava() throws Exception {
        long workoutId = storeWorkout();
        String track = stravaUpload(new Intent(RuntimeEnvironment.getApplication(), WorkoutDetailsActivity.class).putExtra("workout_id", workoutId));
        assertEquals(3, track.split("<trkpt ").length - 1);
        assertTrue(track.contains("lat=\"25.01"));
    }

    /** The share screen left while Strava takes the upload: its late answer is dropped, not posted again each second. */
    @Test
    public void stravaShareLeftBeforeItsAnswerPostsNothingAfterward() throws Exception {
        com.pelvador.host.StravaServer strava = new com.pelvador.host.StravaServer();
        try {
            org.robolectric.android.controller.ActivityController<DirectShareActivity> share = Robolectric.buildActivity(DirectShareActivity.class,
                    stravaShare(strava, new Intent(RuntimeEnvironment.getApplication(), WorkoutDetailsActivity.class).putExtra("workout_id", storeWorkout()))).setup();
            androidx.fragment.app.Fragment fragment = share.get().getSupportFragmentManager().findFragmentByTag("DIALOG_FB_REQUEST");
            // the screen runs until Strava has the upload, then the user leaves before its answer is handled
            org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
            for (int i = 0; i < 1000 && strava.uploads.isEmpty(); i++) {
                if (main.getNextScheduledTaskTime().isZero()) Thread.sleep(10); else main.runOneTask();
            }
            Thread.sleep(500);
            share.pause().stop().destroy();
            main.idleFor(java.time.Duration.ofSeconds(5));
            Field handler = fragment.getClass().getDeclaredField("handler");
            handler.setAccessible(true);
            assertTrue(!((android.os.Handler) handler.get(fragment)).hasMessages(1));
        } finally {
            strava.stop();
        }
    }

    /** The form fields (activity type, description) of the last upload. */
    public static java.util.Map<String, String> stravaFields;

    /**
     * The workout's report (details) shares it from its share menu's Strava row, signed in earlier:
     * the GPX track uploaded to the local Strava server.
     */
    public static String stravaUpload(Intent details) throws Exception {
        com.pelvador.host.StravaServer strava = new com.pelvador.host.StravaServer();
        try {
            DirectShareActivity share = Robolectric.buildActivity(DirectShareActivity.class, stravaShare(strava, details)).setup().get();
            for (int i = 0; i < 40 && !share.isFinishing(); i++) HistoryScreensTest.settle(share, 1);

            assertEquals(1, strava.uploads.size());
            assertTrue(share.isFinishing());
            stravaFields = strava.uploads.get(0).fields;
            java.io.InputStream gpx = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(strava.uploads.get(0).file));
            return new String(gpx.readAllBytes(), "UTF-8");
        } finally {
            strava.stop();
        }
    }

    /** Signed in to Strava earlier (a token still valid for an hour), the report's share menu's Strava row: the share screen's intent. */
    private static Intent stravaShare(com.pelvador.host.StravaServer strava, Intent details) throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sns.strava.KEY_SAVED_TOKEN",
                "{\"accToken\":{\"access_token\":\"" + strava.newAccessToken(3600) + "\",\"refresh_token\":\"r1\",\"expires_at\":"
                        + (System.currentTimeMillis() / 1000 + 3600) + ",\"scopes\":[\"read\",\"activity:write\"]},\"athlete\":{\"id\":"
                        + strava.athleteId + "}}").commit();
        WorkoutDetailsActivity detailsScreen = Robolectric.buildActivity(WorkoutDetailsActivity.class, details).setup().get();
        HistoryScreensTest.settle(detailsScreen, 5);
        shadowOf(detailsScreen).clickMenuItem(R.id.action_share);
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0);
        return shadowOf(detailsScreen).getNextStartedActivity();
    }
}
