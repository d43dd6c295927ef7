package com.pelvador.ilife.ui.workout;

import static com.pelvador.ilife.ui.LauncherHost.idleUntil;
import static com.pelvador.ilife.ui.training_plan.TrainingWorkoutTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.util.CommonUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.JPodWatch;
import com.pelvador.host.WatchStandIn;
import com.pelvador.ilib.StorageUtils;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.service.SensorServiceTest;
import com.pelvador.ilib.storage.ChartStats;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.dashboard.DashboardFragment2;
import com.pelvador.ilife.ui.history.HistoryEntry;
import com.pelvador.ilife.ui.history.HistoryItem;
import com.pelvador.ilife.ui.history.HistoryRow;
import com.pelvador.ilife.ui.history.HistoryScreensTest;
import com.pelvador.ilife.ui.history.RouteLoader;
import com.pelvador.ilife.ui.history.WorkoutDetailsActivity;
import com.pelvador.ilife.ui.history.WorkoutPathTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.util.CommonUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A free workout (a sport picked by its row's label) as the user runs it from the workout page: start, location fixes and the paired
 * heart-rate strap's rates, a pause of 3 s and resume, lock and unlock, stop; the live cells show the
 * totals, the workout is stored with its route, laps, heart-rate zone times, its time without the
 * pause and the calories of the strap's rates, its report opens with its pace, top speed and sport and shares its route to Strava;
 * an outdoor sport's live map shows the route and the location dot at the fix, its route page the last point's zone and time; an indoor one's live map has no centre button and,
 * paused and stopped, its In zone reads the stored zone times' share;
 * with nothing paired and the location denied, Start reads Recording, the stopwatch moves and no fix is asked for; allowed at
 * Start's ask, fixes are asked for then and at a resume; the custom sport's name field;
 * a strap paired on its heart-rate page (the location, refused when the app asked at its scan and at the page's first scan, which times out with its dialog, asked again by the next connect and allowed 3 s on, its scan waiting for the answer), the user staying there past its scan with the watch linked, connects: the page reads its
 * rate and the workout records it; after that workout, the dashboard's sync stores the watch's day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkoutPathTest.PlayServicesPresent.class)
public class WorkoutRecordingTest {
    private static final String STRAP = "00:22:D0:00:00:01";

    private static void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix at the latitude with its speed (m/s), 14 m higher each 0.001 degree on from 408 m at 25. */
    private static Location moving(double lat, float speed) {
        Location l = fix(lat);
        l.setSpeed(speed);
        l.setAltitude(408 + Math.round((lat - 25) * 14000));
        return l;
    }

    private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();
    private Application app;
    private LocationManager lm;
    private WatchStandIn strap;
    private JPodWatch watch;
    private SensorService sensors;
    /** The strap is paired on the workout page's heart-rate page instead (a maker's strap, the only kind its scan lists). */
    private boolean pairOnPage;

    private WorkoutTrackingFragment startWorkout(String sport) throws Exception {
        return startWorkout(sport, 0);
    }

    /**
     * The live page of the sport picked on the workout page by its row's label, with a paired strap and watch; its workout started.
     */
    private WorkoutTrackingFragment startWorkout(String sport, int born) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the user grants what the app's manifest asks for, and no more (the strap's pairer, a new user, no location: the app asks)
        for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
            if (!pairOnPage || !p.endsWith("_LOCATION")) shadowOf(app).grantPermissions(p);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // a paired heart-rate strap, used for workouts
        strap = new WatchStandIn(app, pairOnPage ? "00:18:8C:00:00:02" : STRAP, "HRM", 90);
        if (!pairOnPage)
            WatchSettings.getInstance(app).saveDevice(new WatchSettings.SavedDevice(BleUuids.HEART_RATE_DEVICE, STRAP, "HRM"));

        // and the watch, whose live measures carry its step count, connected to the app's service
        watch = SensorServiceTest.watch(app);
        sensors = SensorServiceTest.startWithWatch(watch);
        if (pairOnPage) // the service's scan had no location, so the launcher asked for it; the user refuses it
            assertTrue(java.util.Arrays.asList(LauncherHost.answerPermissions(LauncherHost.main(), false).requestedPermissions).contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        WorkoutTrackingFragment workout = livePage(sport, born);
        click(workout, R.id.btnWorkoutStart);
        assertTrue(idleUntil(5000, () -> sensors.getMeasureMode() == 1));
        assertTrue(idleUntil(5000, () -> strap.gatt != null));
        idleUntil(500, () -> false);
        return workout;
    }

    /** The live page of the sport picked on the workout page by its row's label (a birth year given is typed on Settings first). */
    private WorkoutTrackingFragment livePage(String sport, int born) {
        MainActivity activity = LauncherHost.main();
        if (born > 0) {
            com.pelvador.ilife.ui.settings.SettingsFragment profile = com.pelvador.ilife.ui.settings.SettingsPageTest.openSettings(activity);
            com.pelvador.ilife.ui.settings.SettingsPageTest.tap(profile, "setting_profile_age");
            android.app.DatePickerDialog date = (android.app.DatePickerDialog) ((android.app.DialogFragment)
                    activity.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
            date.getDatePicker().updateDate(born, 0, 1);
            date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        // "Workout type" opens the sport dialog, where the sport is picked by its row's label
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        if (pairOnPage) {
            // the heart-rate button's page: its enable button scans, the advertising strap is paired, then back
            click(settings, R.id.btn_heart_rate);
            Fragment hr = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
            Object refused = shadowOf(activity).getLastRequestedPermission();
            click(hr, R.id.configEnableHrButton);
            // refused at the page's first ask, its scan finds nothing: timed out, its dialog says no strap was found; OK, connect again
            LauncherHost.answerPermissions(activity, false);
            idleUntil(30000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("No Bluetooth heart rate sensor found", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            click(hr, R.id.connectBtn);
            idleUntil(3000, () -> false); // the user reads its ask: no scan starts before the answer
            assertTrue(shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
            assertNotSame(refused, LauncherHost.answerPermissions(activity, true)); // its scan asks for the location again; the user allows it
            idleUntil(2500, () -> false); // the page's scan starts 2 s after the answer
            strap.advertise(true);
            TextView status = hr.getView().findViewById(R.id.heart_rate_status);
            assertTrue(idleUntil(3000, () -> "HRM-10".contentEquals(status.getText())));
            // the user stays on the page past its scan (the watch linked): the strap connects and the page reads its rate
            idleUntil(21000, () -> false);
            assertTrue(strap.gatt != null);
            strap.notify(0x2A37, new byte[]{0x00, 120});
            TextView rate = hr.getView().findViewById(R.id.heart_rate_text);
            assertTrue(idleUntil(1000, () -> "120 bpm".contentEquals(rate.getText())));
            activity.onBackPressed();
            idleUntil(3000, () -> false); // the user's moment before picking the sport
            settings = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        }
        click(settings, R.id.btn_mode_select);
        ArrayList<View> labelled = new ArrayList<>();
        AlertDialog types = (AlertDialog) ((DialogFragment) settings.getChildFragmentManager().findFragmentByTag("DIALOG_TYPE")).getDialog();
        types.getWindow().getDecorView().findViewsWithText(labelled, sport, View.FIND_VIEWS_WITH_TEXT);
        labelled.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the sport's heart-rate reminder's OK, then the dialog's
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(settings, R.id.btn_workout_start);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        assertTrue(page instanceof WorkoutTrackingFragment);
        return (WorkoutTrackingFragment) page;
    }

    /** The report the app opened for the last workout. */
    private Intent report;

    /** The workout stored, once its report opens. */
    private ExerciseSummary savedWorkout() {
        assertTrue(idleUntil(5000, () -> (report = shadowOf(app).getNextStartedActivity()) != null));
        return new DataStore(app).getRecordFor(report.getLongExtra("workout_id", -1));
    }

    /** The watch's live measure with its step count. */
    private void steps(long count) {
        byte[] m = new byte[19];
        m[0] = (byte) 0x80;
        JPodWatch.putLe(m, 4, count, 4);
        watch.notifyMeasure(m);
    }

    /** Picks a Graph tab button's option by its word: its dialog's title, then the chart's last value and its axis label (or none). */
    private static String lineOption(WorkoutDetailsActivity details, int button, int chartId, String word) throws InterruptedException {
        details.findViewById(button).performClick();
        HistoryScreensTest.settle(details, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView options = dialog.getListView();
        for (int i = 0; i < options.getCount(); i++)
            if (word.equals(((TextView) options.getAdapter().getView(i, null, options).findViewById(R.id.text_simple_text)).getText().toString()))
                options.performItemClick(null, i, i);
        HistoryScreensTest.settle(details, 3);
        View chart = details.findViewById(chartId);
        List<com.pelvador.ilib.storage.WorkoutEntry> points = ReflectionHelpers.getField(chart, "points");
        return shadowOf(dialog).getTitle() + ": " + (points.isEmpty() ? "none" : points.get(points.size() - 1).getY() + " " + ReflectionHelpers.getField(chart, "rangeLabel"));
    }

    /** The pixel x at which a graph's canvas draws the x value (its scroll taken off). */
    private static double plotX(View canvas, double x) {
        return ReflectionHelpers.<com.pelvador.ilife.ui.chart.ChartAttr.ChartPoint>callInstanceMethod(canvas, "toPoint",
                ReflectionHelpers.ClassParameter.from(double.class, x), ReflectionHelpers.ClassParameter.from(double.class, 0)).xValue;
    }

    /** The Graph tab's split rows' figures. */
    private static List<String> splitFigures(WorkoutDetailsActivity details, int figure) {
        android.widget.ListAdapter splits = ((androidx.fragment.app.ListFragment) details.getSupportFragmentManager().getFragments().get(1)
                .getChildFragmentManager().findFragmentById(R.id.chartHistoryFragment)).getListAdapter();
        List<String> figures = new ArrayList<>();
        for (int i = 0; i < splits.getCount(); i++) figures.add(((HistoryItem) splits.getItem(i)).getRowData().values.get(figure));
        return figures;
    }

    @After
    public void endLauncher() {
        LauncherHost.end();
        java.util.TimeZone.setDefault(ZONE);
    }

    /** The live page's map page. */
    private static Fragment liveMap(WorkoutTrackingFragment workout) {
        return workout.getChildFragmentManager().findFragmentById(R.id.fraWorkoutHost).getChildFragmentManager().findFragmentById(R.id.fraWorkoutMap);
    }

    @Test
    public void freeWorkoutIsStoredWithRouteLapsAndZonesAndItsReportOpens() throws Exception {
        long begun = System.currentTimeMillis();
        WorkoutTrackingFragment workout = startWorkout("Cycling");
        steps(5000);
        strap.notify(0x2A37, new byte[]{0x00, 100});
        shadowOf(lm).simulateLocation(moving(25.0000, 1.2f));
        idleUntil(1200, () -> false);
        strap.notify(0x2A37, new byte[]{0x00, (byte) 170});
        shadowOf(lm).simulateLocation(moving(25.0010, 1.5f));
        steps(5150);
        idleUntil(1200, () -> false);
        // the live cells of Cycling's mode: the stopwatch, the strap's calories and the average speed of the 111 m so far
        String[] cells = new String[4];
        int[] cellIds = {R.id.txtWorkoutCell1, R.id.txtWorkoutCell2, R.id.txtWorkoutCell3, R.id.txtWorkoutCell4};
        for (int i = 0; i < 4; i++) cells[i] = ((TextView) workout.getView().findViewById(cellIds[i])).getText().toString();
        assertTrue(cells[0], cells[0].matches("Stopwatch\n00:00:\\d\\d") && !cells[0].endsWith("00:00:00"));
        assertTrue(cells[1], cells[1].startsWith("Calories (HR) (kcal)\n") && Float.parseFloat(cells[1].split("\n")[1]) > 0);
        // the average stride (in-cm) of the 111 m over the watch's 150 steps
        assertTrue(cells[2], cells[2].startsWith("Avg stride length"));
        assertEquals(111 * 100 / 150, Integer.parseInt(cells[2].split("-")[2]), 1);
        assertTrue(cells[3], cells[3].startsWith("Avg speed (km/h)\n"));
        double metres = Double.parseDouble(cells[3].substring(17)) / 3.6 * Integer.parseInt(cells[0].substring(16));
        assertEquals(111, metres, 2);

        click(workout, R.id.btnWorkoutPause);
        assertTrue(idleUntil(5000, () -> sensors.getMeasureMode() == 2));
        idleUntil(3000, () -> false);
        click(workout, R.id.btnWorkoutStart);
        assertTrue(idleUntil(5000, () -> sensors.getMeasureMode() == 1));
        strap.notify(0x2A37, new byte[]{0x00, (byte) 170});
        steps(5300);
        shadowOf(lm).simulateLocation(moving(25.0020, 2.5f));
        idleUntil(1200, () -> false);
        Location last = moving(25.0030, 1.8f);
        shadowOf(lm).simulateLocation(last);
        idleUntil(1200, () -> false);
        Location stale = moving(25.0040, 9f);
        stale.setTime(last.getTime()); // no time passed: the location filter drops it
        shadowOf(lm).simulateLocation(stale);
        idleUntil(200, () -> false);
        // the live map, an outdoor sport's with its centre button, shows the route on to the last kept fix
        Fragment routeMap = liveMap(workout).getChildFragmentManager().findFragmentById(R.id.map);
        assertTrue(routeMap.getView().getHeight() > 100 && liveMap(workout).getView().findViewById(R.id.button_center).isShown());
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) routeMap).getMapAsync(m -> map[0] = m);
        assertTrue(idleUntil(3000, () -> map[0] != null && !map[0].getPolylines().isEmpty()));
        List<LatLng> line = map[0].getPolylines().get(0).getPoints();
        assertEquals(25.003, line.get(line.size() - 1).latitude, 1e-9);
        // its location dot stands centred on the phone's last fix (the dropped one), and the accuracy ripple drawn round it spans the map
        View dot = liveMap(workout).getView().findViewById(R.id.dot_map_myLocation);
        android.graphics.Point here = map[0].getProjection().toScreenLocation(new LatLng(stale.getLatitude(), stale.getLongitude()));
        assertEquals(here.x, dot.getX() + dot.getWidth() / 2f, 1);
        assertEquals(here.y, dot.getY() + dot.getHeight() / 2f, 1);
        assertTrue(liveMap(workout).getView().findViewById(R.id.rippleView).getWidth() > here.x);

        // locked, the slider's swipe unlocks
        click(workout, R.id.btnWorkoutLock);
        Fragment lock = workout.getChildFragmentManager().findFragmentById(R.id.fraWorkoutLock);
        assertTrue(lock instanceof WorkoutStatusLock);
        View slider = lock.getView().findViewById(R.id.lock_sider_holder);
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5000, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(workout.isLocked());
        assertEquals(null, workout.getChildFragmentManager().findFragmentById(R.id.fraWorkoutLock));
        strap.notify(0x2A37, new byte[]{0x00, 0}); // a 0 from the strap: no reading
        idleUntil(300, () -> false);

        click(workout, R.id.btnWorkoutStop);
        assertTrue(idleUntil(5000, () -> sensors.getMeasureMode() == 0));
        long wall = System.currentTimeMillis() - begun;
        Intent report = null;
        for (long waited = 0; report == null && waited < 5000; waited += 10) {
            idleUntil(10, () -> false);
            report = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(WorkoutDetailsActivity.class.getName(), report.getComponent().getClassName());
        long id = report.getLongExtra("workout_id", -1);

        DataStore db = new DataStore(app);
        ExerciseSummary saved = db.getRecordFor(id);
        assertEquals(222, saved.getDistance(), 2);
        assertEquals(170, saved.getMaxHeartRate());
        // the average of 100, 170 and 170 bpm, the strap's 0 left out, as in its rate rows against the seconds
        assertEquals(146, saved.getAvgHeartRate());
        assertTrue(new DataManager(app).getRecordsByDate(id, 1103).stream().noneMatch(e -> e.getY() == 0));
        // at least 5.5 s recorded; the 3 s pause is left out
        long seconds = saved.getDuration();
        assertTrue(seconds + " of " + wall, seconds >= 5 && seconds <= (wall - 3000) / 1000);
        // calories (1/1000 kcal) of the strap's rates at the default profile's (male, 60 kg, 25): about 6 kcal
        // a minute at 100 bpm, 16.5 at 170; 100 bpm held 1 s and 170 bpm 3.5 s at least, 170 bpm at most all along
        long cal = saved.getCalories();
        assertTrue(cal + " cal", cal >= 5.9 * 1.0 / 60 * 1000 + 16.4 * 3.5 / 60 * 1000 && cal <= 16.7 * (seconds + 1) / 60 * 1000);
        assertEquals(4, db.getWaypoints(id).size());
        // the report shows the average pace (min:s per km)
        WorkoutDetailsActivity details = Robolectric.buildActivity(WorkoutDetailsActivity.class, report).setup().get();
        HistoryScreensTest.settle(details, 3);
        long pace = Math.round(seconds * 1000 / saved.getDistance());
        assertEquals(String.format("%d:%02d", pace / 60, pace % 60), ((TextView) details.findViewById(R.id.paceTextView)).getText().toString());
        // and names the sport picked in the dialog, not the default (Running/walking)
        String shown = shadowOf(details.getWindow().getDecorView()).innerText();
        assertTrue(shown, shown.contains("Cycling") && !shown.contains("Running/walking"));
        // and its average speed (km/h)
        android.widget.ListAdapter rows = ((androidx.fragment.app.ListFragment) details.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.workoutHistoryFragment)).getListAdapter();
        String speed = null, top = null, fastest = null, high = null, steps = null, active = null;
        for (int i = 0; i < rows.getCount(); i++) {
            HistoryRow row = ((HistoryEntry) rows.getItem(i)).getRow();
            if (row.typeId == 6) steps = row.value;
            if (row.typeId == 3) speed = row.value;
            if (row.typeId == 4) top = row.value;
            if (row.typeId == 19) fastest = row.value;
            if (row.typeId == 11) high = row.value;
            if (row.typeId == 15) active = row.value;
        }
        assertEquals(saved.getDistance() * 3.6 / seconds, Double.parseDouble(speed), 0.01);
        // its max speed (km/h) and fastest pace are those of the fastest kept fix (2.5 m/s), not the dropped one's
        assertEquals("9.00", top);
        assertEquals("6:40", fastest);
        assertEquals("450", high); // the highest fix's altitude (m)
        // the watch's 300 steps while recording; their stride (cm) over the distance is kept (a cycling report shows none)
        assertEquals("300", steps);
        assertEquals(saved.getDistance() * 100 / 300, saved.getStrideLength(), 0.01);
        // its Graph tab charts the kept fixes' speeds (m/h) and the strap's rates at them against the distance
        details.findViewById(R.id.graph).performClick();
        HistoryScreensTest.settle(details, 3);
        List<com.pelvador.ilib.storage.WorkoutEntry> speeds = ReflectionHelpers.getField(details.findViewById(R.id.chart_primary), "points");
        List<com.pelvador.ilib.storage.WorkoutEntry> rates = ReflectionHelpers.getField(details.findViewById(R.id.chart_secondary), "points");
        assertEquals(1.8 * 3600, speeds.get(speeds.size() - 1).getY(), 1);
        assertEquals(170, rates.get(rates.size() - 1).getY());
        // its one split reads the average speed, the strap's average rate and the fixes' climb, 408 to 450 m, each with its unit
        assertEquals(String.format("%.1f km/h", saved.getAvgSpeed() / 1000f), splitFigures(details, 1).get(0));
        assertEquals(saved.getAvgHeartRate() + " bpm", splitFigures(details, 2).get(0));
        assertTrue(saved.getAvgHeartRate() >= 146 && "42 m".equals(splitFigures(details, 3).get(0)));
        // each Line option draws the series it names, under its unit
        assertEquals("Line chart: 170 Heart rate zone", lineOption(details, R.id.radioButton1, R.id.chart_primary, "Heart rate"));
        assertEquals("Line chart: 6480 km/h", lineOption(details, R.id.radioButton1, R.id.chart_primary, "Speed"));
        assertEquals("Line chart: 555 min/km", lineOption(details, R.id.radioButton1, R.id.chart_primary, "Pace"));
        // the Second line button's pick is the chart's second curve; the Third figure button's only each split's third figure
        assertEquals("Second line", ((TextView) details.findViewById(R.id.radioButton2)).getText().toString());
        assertEquals("Line chart: 450 m", lineOption(details, R.id.radioButton2, R.id.chart_secondary, "Altitude"));
        assertEquals("Third figure", ((TextView) details.findViewById(R.id.radioButton3)).getText().toString());
        assertEquals("Third figure of each split: 450 m", lineOption(details, R.id.radioButton3, R.id.chart_secondary, "Heart rate"));
        // in 0.1 km splits, paces (min/km), climbs from the first fix's 408 m that add up to the ascent, and rates (bpm)
        lineOption(details, R.id.radioButton0, R.id.chart_primary, "m - 0.1 km");
        assertEquals("[0 m, 28 m, 14 m]", splitFigures(details, 2).toString());
        assertEquals(42, saved.getRiseHeight());
        assertTrue(splitFigures(details, 1).get(1).endsWith(" min/km") && splitFigures(details, 3).get(1).endsWith(" bpm"));
        // the route reader gives its kept fixes with the strap's rate at each (the route page's zone-bpm), and its Strava share uploads them as GPX
        ArrayList<TrackPoint> route = new RouteLoader(app, id).loadInBackground();
        assertEquals(4, route.size());
        assertEquals(25.003, route.get(3).getLatitude(), 1e-9);
        assertEquals(170, route.get(3).getHeartRate());
        // the route page, from the report's Route button, at its last point: 170 bpm in zone 4 of the profile's maximum (195), not of the
        // workout's top rate, and the time recorded up to it, the pause left out (so under the workout's time)
        details.findViewById(R.id.routeButton).performClick();
        android.app.Activity routePage = Robolectric.buildActivity(com.pelvador.ilife.ui.history.WorkoutRouteActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        HistoryScreensTest.settle(routePage, 20);
        for (int i = 0; i < 3; i++) LauncherHost.tap(routePage.findViewById(R.id.move_next_button));
        assertEquals("4-170", ((TextView) routePage.findViewById(R.id.hr_text_view)).getText().toString());
        String upTo = ((TextView) routePage.findViewById(R.id.time_text_view)).getText().toString();
        assertTrue(upTo + " of " + seconds + " s", Integer.parseInt(upTo.substring(upTo.length() - 2)) < seconds);
        String track = WorkoutPathTest.stravaUpload(report);
        assertEquals(4, track.split("<trkpt ").length - 1);
        assertTrue(track, track.contains("lat=\"25.00"));
        // with the watch's steps and the calories in kcal in its description
        String description = WorkoutPathTest.stravaFields.get("description");
        assertTrue(description, description.startsWith("Steps:300") && description.contains(", Calories:" + cal / 1000 + "kcal, Duration:"));
        // the route's GPX file holds the kept fixes
        File[] gpx = StorageUtils.getStorageDir(false).listFiles((dir, name) -> name.endsWith(".gpx"));
        assertEquals(1, gpx.length);
        String written = new String(Files.readAllBytes(gpx[0].toPath()), StandardCharsets.UTF_8);
        assertEquals(4, written.split("<trkpt").length - 1);
        // a fix's elevation comes before its time, in GPX 1.1's order
        assertTrue(written, written.matches("(?s).*<trkpt [^>]*>\\s*<ele>[^<]*</ele>\\s*<time>.*"));
        // a lap before the pause and one after it
        ArrayList<ChartStats> laps = db.getWeightRecords(id);
        assertEquals(2, laps.size());
        assertEquals(111, laps.get(0).sumValue, 2);
        // 100 bpm lies in zone 1 and 170 in zone 4 of the default maximum (195)
        ArrayList<Integer> zones = saved.getZones();
        assertTrue(zones.toString(), zones.get(1) > 0 && zones.get(4) > 0 && zones.get(2) == 0 && zones.get(3) == 0);
        // its report's Active zone time reads the strap's time in zones 3 to 6 stored (170 bpm's, in zone 4)
        assertEquals(String.format("00:00:%02d", zones.get(4) + zones.get(5) + zones.get(6)), active);
    }

    @Test
    public void aLongWorkoutsGraphDrawsItsSplitsAcrossThePlotAndScrollsToItsEnd() throws Exception {
        WorkoutTrackingFragment workout = startWorkout("Cycling");
        // a 70 s ride: the strap's rate each second, 110, 134, 158 then 121 bpm held 18 s each, and a fix each 7 s, 0.001 degree (111 m) on
        int[] bpm = {110, 134, 158, 121};
        for (int s = 0; s < 70; s++) {
            if (s % 7 == 0) shadowOf(lm).simulateLocation(moving(25 + s / 7 * 0.001, 15.9f));
            strap.notify(0x2A37, new byte[]{0x00, (byte) bpm[s / 18]});
            idleUntil(1000, () -> false);
        }
        click(workout, R.id.btnWorkoutStop);
        assertEquals(997, savedWorkout().getDistance(), 2); // more than nine 0.1 km splits
        // its report's Graph (at first against the distance, in metres), at the 1-minute split, Line Heart rate
        WorkoutDetailsActivity details = Robolectric.buildActivity(WorkoutDetailsActivity.class, report).setup().get();
        HistoryScreensTest.settle(details, 3);
        details.findViewById(R.id.graph).performClick();
        HistoryScreensTest.settle(details, 3);
        lineOption(details, R.id.radioButton0, R.id.chart_primary, "min - 1 min");
        assertEquals("Line chart: 121 Heart rate zone", lineOption(details, R.id.radioButton1, R.id.chart_primary, "Heart rate"));
        // the hint over the plot reads the first rate with its unit
        assertEquals("110 bpm", ((TextView) details.findViewById(R.id.chart_hint)).getText().toString());
        // the rates are drawn across the plot, the first at its left, the last past its middle, none past its right edge
        View chart = details.findViewById(R.id.chart_primary);
        // its time axis is marked in minutes
        assertEquals("min", ReflectionHelpers.getField(chart, "unitLabel"));
        List<com.pelvador.ilib.storage.WorkoutEntry> rates = ReflectionHelpers.getField(chart, "points");
        double[] x = {plotX(chart, rates.get(0).getX()), plotX(chart, rates.get(rates.size() - 1).getX())};
        int left = ReflectionHelpers.callInstanceMethod(chart, "getPlotLeft"), right = ReflectionHelpers.callInstanceMethod(chart, "getPlotRight");
        assertTrue(left + " " + x[0] + " " + x[1] + " " + right, left <= x[0] && x[1] <= right && x[1] - x[0] > (right - left) / 2);
        // its span is its own series': two 1-minute splits for its 70 s, not the distance graph's metres shown before it
        assertEquals(120, ReflectionHelpers.<com.pelvador.ilife.ui.inspect.InspectUtils.ChartRange>getField(chart, "dataRange").maxTime, 0);
        // at the 0.1 km split its last rate lies past the plot's right edge; a finger's drag to the left on the graph brings it on, on all three canvases
        lineOption(details, R.id.radioButton0, R.id.chart_primary, "m - 0.1 km");
        rates = ReflectionHelpers.getField(chart, "points");
        double lastX = rates.get(rates.size() - 1).getX();
        java.util.function.ToDoubleFunction<Integer> at = id -> plotX(details.findViewById(id), lastX);
        assertTrue(at.applyAsDouble(R.id.chart_primary) + " of " + right, at.applyAsDouble(R.id.chart_primary) > right);
        int[] xy = new int[2];
        chart.getLocationInWindow(xy);
        View decor = details.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++)
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    xy[0] + right - 10 - Math.min(i, 10) * (right - left - 20) / 10f, xy[1] + chart.getHeight() / 2f, 0));
        HistoryScreensTest.settle(details, 3);
        ReflectionHelpers.callInstanceMethod(decor.getViewTreeObserver(), "dispatchOnScrollChanged"); // as the window's next frame (none drawn here)
        HistoryScreensTest.settle(details, 1);
        for (int id : new int[]{R.id.chart_primary, R.id.chart_secondary, R.id.chart_background})
            assertTrue(at.applyAsDouble(id) + " in " + left + ".." + right, at.applyAsDouble(id) >= left && at.applyAsDouble(id) <= right);
        // at Line Speed each 0.1 km split reads its fixes' 57.2 km/h, the last one's (0.9 km to the end at 996 m) too
        lineOption(details, R.id.radioButton1, R.id.chart_primary, "Speed");
        assertEquals(java.util.Collections.nCopies(10, "57.2 km/h"), splitFigures(details, 1));
        // in imperial units its Line Speed graph's hint reads the first fix's 57.24 km/h in mi/h
        WatchSettings.getInstance(app).setUnits("imperial");
        WorkoutDetailsActivity imperial = Robolectric.buildActivity(WorkoutDetailsActivity.class, report).setup().get();
        HistoryScreensTest.settle(imperial, 3);
        imperial.findViewById(R.id.graph).performClick();
        lineOption(imperial, R.id.radioButton1, R.id.chart_primary, "Speed");
        assertEquals("35 mi/h", ((TextView) imperial.findViewById(R.id.chart_hint)).getText().toString());
    }

    @Test
    public void indoorSportRecordsWithNoMapButtonAndFillsTheZoneCell() throws Exception {
        WorkoutTrackingFragment workout = startWorkout("Gym");
        // the live page names the sport
        TextView sport = workout.getView().findViewById(R.id.txtWorkoutSport);
        assertTrue(sport.isShown() && "Gym".equals(sport.getText().toString()));
        // an indoor sport asks for no GPS fixes (as its resume after a pause does not)
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // an indoor sport's live map has no centre button, nor a location dot with no fix
        assertFalse(liveMap(workout).getView().findViewById(R.id.button_center).isShown());
        assertFalse(liveMap(workout).getView().findViewById(R.id.dot_map_myLocation).isShown());
        strap.notify(0x2A37, new byte[]{0x00, (byte) 160});
        steps(800);
        idleUntil(2200, () -> false);
        strap.notify(0x2A37, new byte[]{0x00, (byte) 160});
        steps(880);
        idleUntil(300, () -> false);
        // its Strides cell counts the watch's 80 steps; with no distance indoors, no average stride
        assertTrue(((TextView) workout.getView().findViewById(R.id.txtWorkoutCell4)).getText().toString().endsWith("\n80"));
        assertTrue(((TextView) workout.getView().findViewById(R.id.txtWorkoutCell3)).getText().toString().endsWith("\n-----"));
        // Gym's cells give the share of the time in the fitness zone (zones 3 to 6): 160 bpm lies in it
        String zone = ((TextView) workout.getView().findViewById(R.id.txtWorkoutCell2)).getText().toString();
        assertTrue(zone, zone.startsWith("In zone (%)\n") && Float.parseFloat(zone.substring(12)) > 0);
        // paused 5 s, resumed with no rate for 2 s, then 2.2 s at 160 bpm and Stop: the cell reads the stored zone times' share of the
        // time recorded, the pause in none
        click(workout, R.id.btnWorkoutPause);
        assertTrue(idleUntil(5000, () -> sensors.getMeasureMode() == 2));
        idleUntil(5000, () -> false);
        click(workout, R.id.btnWorkoutStart);
        assertTrue(idleUntil(5000, () -> sensors.getMeasureMode() == 1));
        idleUntil(2000, () -> false);
        strap.notify(0x2A37, new byte[]{0x00, (byte) 160});
        idleUntil(2200, () -> false);
        click(workout, R.id.btnWorkoutStop);
        ExerciseSummary saved = savedWorkout();
        assertEquals(8, saved.getType());
        List<Integer> zones = saved.getZones();
        float share = Math.min(100f, (zones.get(3) + zones.get(4) + zones.get(5) + zones.get(6)) * 100f / saved.getDuration());
        assertEquals(String.format("In zone (%%)\n%.1f", share), ((TextView) workout.getView().findViewById(R.id.txtWorkoutCell2)).getText().toString());
        // its report's Graph at the 1-minute split: Line Heart rate's hint reads its first rate; Line Speed, none indoors, reads No data and no hint
        WorkoutDetailsActivity details = Robolectric.buildActivity(WorkoutDetailsActivity.class, report).setup().get();
        HistoryScreensTest.settle(details, 3);
        details.findViewById(R.id.graph).performClick();
        TextView hint = details.findViewById(R.id.chart_hint);
        lineOption(details, R.id.radioButton0, R.id.chart_primary, "min - 1 min");
        lineOption(details, R.id.radioButton1, R.id.chart_primary, "Heart rate");
        assertEquals("160 bpm", hint.getText().toString());
        assertEquals("Line chart: none", lineOption(details, R.id.radioButton1, R.id.chart_primary, "Speed"));
        assertEquals("", hint.getText().toString());
    }

    @Test
    public void workoutWithNothingPairedReadsRecordingAtStartAndItsStopwatchMoves() {
        app = RuntimeEnvironment.getApplication();
        MainActivity main = LauncherHost.start();
        sensors = LauncherHost.service();
        WorkoutTrackingFragment workout = livePage("Running", 0);
        // the outdoor sport's page asks for the location; the user denies it, and the workout asks for no fixes (a phone throws then)
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = LauncherHost.answerPermissions(main, false);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        TextView status = workout.getView().findViewById(R.id.txtWorkoutStatus);
        List<String> shown = new ArrayList<>();
        status.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(android.text.Editable s) { shown.add(s.toString()); }
        });
        long begun = System.currentTimeMillis();
        click(workout, R.id.btnWorkoutStart);
        assertTrue(idleUntil(5000, () -> sensors.getMeasureMode() == 1));
        idleUntil(3500, () -> false);
        // Start reads Recording, passing through no other status
        assertEquals(java.util.Arrays.asList("Recording"), shown);
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        // with no fix, strap or watch, the stopwatch reads the seconds recorded
        String clock = null;
        for (int id : new int[]{R.id.txtWorkoutCell1, R.id.txtWorkoutCell2, R.id.txtWorkoutCell3, R.id.txtWorkoutCell4}) {
            String cell = ((TextView) workout.getView().findViewById(id)).getText().toString();
            if (cell.startsWith("Stopwatch\n")) clock = cell.substring(10);
        }
        int seconds = Integer.parseInt(clock.substring(6)) + 60 * Integer.parseInt(clock.substring(3, 5));
        assertTrue(clock, clock.startsWith("00:") && seconds >= 3 && seconds <= (System.currentTimeMillis() - begun) / 1000);
        // Start's GPS had the launcher ask again; allowed now, the workout under way asks for fixes, and again at its resume after a pause
        assertNotSame(asked, LauncherHost.answerPermissions(main, true));
        org.robolectric.shadows.ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        assertTrue(idleUntil(2000, () -> !gps.getLocationUpdateListeners().isEmpty()));
        click(workout, R.id.btnWorkoutPause);
        assertTrue(idleUntil(5000, () -> sensors.getMeasureMode() == 2));
        click(workout, R.id.btnWorkoutStart);
        assertTrue(idleUntil(5000, () -> sensors.getMeasureMode() == 1 && !gps.getLocationUpdateListeners().isEmpty()));
    }

    @Test
    public void outdoorWorkoutWithNoGpsFixReadsRecordingPastTheFixTimeoutAndIsStored() throws Exception {
        // Cycling with the GPS on and no fix: past the location watchdog's 30 s it still records
        WorkoutTrackingFragment workout = startWorkout("Cycling");
        idleUntil(31500, () -> false);
        assertEquals("Recording", ((TextView) workout.getView().findViewById(R.id.txtWorkoutStatus)).getText().toString());
        click(workout, R.id.btnWorkoutStop);
        assertTrue(savedWorkout().getDuration() >= 31);
    }

    @Test
    public void outdoorWorkoutWhosePhoneLocationIsTurnedOffIsStoredAtStop() throws Exception {
        // the user turns the phone's location off mid-workout: recording goes on and Stop stores it
        WorkoutTrackingFragment workout = startWorkout("Cycling");
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idleUntil(1200, () -> false);
        click(workout, R.id.btnWorkoutStop);
        assertTrue(savedWorkout().getDuration() >= 1);
    }

    @Test
    public void afterAWorkoutWithAStrapPairedOnItsPageTheDashboardsSyncStoresTheWatchsDay() throws Exception {
        pairOnPage = true;
        LauncherHost.atNoon();
        WorkoutTrackingFragment workout = startWorkout("Gym");
        steps(100);
        strap.notify(0x2A37, new byte[]{0x00, (byte) 150});
        idleUntil(2200, () -> false);
        // the strap out of range for 58 s, over a minute between its rates: a connect is sent again, answered once it is back, and its rates count again
        int attempts = strap.connectAttempts;
        strap.outOfRange(true);
        idleUntil(5000, () -> false);
        assertTrue(strap.connectAttempts > attempts);
        idleUntil(53000, () -> false);
        strap.outOfRange(false);
        idleUntil(2000, () -> false);
        strap.notify(0x2A37, new byte[]{0x00, (byte) 170});
        idleUntil(300, () -> false);
        // its time away is no data (as the stored zone times count it), not 150 bpm's: none of it in the fitness zone
        String zone = ((TextView) workout.getView().findViewById(R.id.txtWorkoutCell2)).getText().toString();
        assertEquals("In zone (%)\n0.0", zone);
        idleUntil(1900, () -> false);
        click(workout, R.id.btnWorkoutStop);
        assertTrue(idleUntil(5000, () -> sensors.getMeasureMode() == 0));
        // the workout recorded the strap's rates, before the drop and after it
        ExerciseSummary saved = savedWorkout();
        assertEquals(160, saved.getAvgHeartRate());
        // and calories (1/1000 kcal) of 170 bpm's 2.2 s alone, 16.5 kcal a minute, none for the gap
        assertTrue(saved.getCalories() + " cal", saved.getCalories() < 16.7 * 5 / 60 * 1000);
        // the watch holds a clock mark and 11 step actions of yesterday noon
        watch.recordBase = SensorServiceTest.profile(sensors).getSpan().start;
        long now = System.currentTimeMillis();
        long t0 = CommonUtils.getDayStartTimestamp(now / 1000) * 1000 - 12 * 3600_000L;
        watch.clockSeconds = 1000 + (now - t0) / 1000;
        watch.writeRecord(5, 0, 1000_000_000L, SensorServiceTest.panicPayload(watch, 1000_000_000L, t0 * 1000));
        watch.writeRecord(4, 0, 1060_000_000L, new byte[]{50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50});

        // the dashboard's sync button, whose start intent Android hands to the running service
        MainActivity activity = LauncherHost.main();
        LauncherHost.pick(activity, 0);
        Button sync = activity.findViewById(R.id.sync_switch_btn);
        assertTrue(idleUntil(5000, sync::isEnabled));
        LauncherHost.tap(sync);
        List<Intent> starts = shadowOf(app).getAllStartedServices();
        sensors.onStartCommand(starts.get(starts.size() - 1), 0, 2);
        DataManager dm = new DataManager(app);
        assertTrue(idleUntil(40000, () -> dm.getDailyRecord(t0 / 1000 + 60, 0) != null));
        // the dashboard's previous day reads the synced steps (two an action)
        DashboardFragment2 dashboard = (DashboardFragment2) LauncherHost.page(activity);
        dashboard.getChildFragmentManager().findFragmentById(R.id.date_shift).getView().findViewById(R.id.buttonPrev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View circle = dashboard.getChildFragmentManager().findFragmentById(R.id.daily_steps_circle).getView();
        assertEquals("22", ((TextView) circle.findViewById(R.id.txt_progress)).getText().toString());
        // and its kcal, a day with no heart rate: the profile's (a man of 25, 60 kg, 170 cm) resting energy, none active
        assertEquals("1,542", ((TextView) dashboard.getChildFragmentManager().findFragmentById(R.id.daily_calories_circle).getView().findViewById(R.id.tv_value)).getText().toString());
        // back in its streaming role, the watch's measures enable the sync again
        assertTrue(idleUntil(30000, () -> {
            if (sensors.getBleConnState() == 2 && SensorServiceTest.profile(sensors).getActiveIndex() == 0)
                steps(100);
            return sync.isEnabled();
        }));
    }

    @Test
    public void customSportNameIsTypedInAFullWidthField() {
        MainActivity activity = LauncherHost.start();
        activity.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        click(settings, R.id.btn_mode_select);
        // the outdoor custom row's Edit, with no name kept yet, asks for one
        DialogFragment types = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("DIALOG_TYPE");
        types.getDialog().findViewById(R.id.workout_outdoor_custom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView field = ((DialogFragment) types.getChildFragmentManager().findFragmentByTag("EDIT_TYPE")).getDialog().findViewById(R.id.inputDialogEditText);
        assertTrue(field.getWidth() + " px", field.getWidth() > 200 && "Name".equals(field.getHint().toString()));
    }

    @Test
    public void workoutsZoneTimeShowsOnItsDayAtTheProfilesMaximumHeartRate() throws Exception {
        LauncherHost.atNoon();
        // a man of 30 on Settings: maximum heart rate 190, whose zone 3 (the fitness zone's first) 135 bpm lies in
        WorkoutTrackingFragment workout = startWorkout("Gym", java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 30);
        assertEquals(190, WatchSettings.getInstance(app).getMaxHr());
        strap.notify(0x2A37, new byte[]{0x00, (byte) 135});
        idleUntil(2200, () -> false);
        strap.notify(0x2A37, new byte[]{0x00, (byte) 135});
        idleUntil(300, () -> false);
        click(workout, R.id.btnWorkoutStop);
        List<Integer> zones = savedWorkout().getZones();
        int inZone = zones.get(3) + zones.get(4) + zones.get(5) + zones.get(6);
        assertTrue(zones.toString(), inZone >= 2);
        // the day's heart-rate tab reads the workout's time in zones 3 to 6
        LauncherHost.pick(LauncherHost.main(), MainActivity.FUN_DASHBOARD);
        MainActivity activity = HistoryScreensTest.openFromTile(LauncherHost.main(),
                CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000), R.id.menu_item1);
        assertEquals(String.format("%02d:%02d", inZone / 60, inZone % 60), HistoryScreensTest.shown(activity, R.id.container_5));
    }
}
