package com.pelvador.ilife.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.WorkoutSummary;
import com.pelvador.ilife.ui.workout.TrackPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The workout history jobs through their loaders: the list, the details rows, the route. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutHistoryTest {
    private static final long START = 1700000000L;
    private Context context;
    private DataStore store;
    private long workoutId;

    @Before
    public void storeWorkout() {
        context = RuntimeEnvironment.getApplication();
        store = new DataStore(context);
        workoutId = store.addWorkout(START, 1);
        ExerciseSummary summary = store.getRecordFor(workoutId);
        summary.setDuration(1800);
        summary.setDistance(5000);
        store.saveTimedRecord(workoutId, summary, 0);
        store.saveWaypoints(workoutId, new ArrayList<WorkoutSummary>(Arrays.asList(
                WorkoutPathTest.waypoint(START, 25.0, 121.5, 0, 0),
                WorkoutPathTest.waypoint(START + 10, 0, 0, 20, -1), // no fix
                WorkoutPathTest.waypoint(START + 20, 25.001, 121.501, 100, 20))));
    }


    @Test
    public void routeHasTheStoredWaypointsWithFixAndTheirSpeed() {
        ArrayList<TrackPoint> route = new RouteLoader(context, workoutId).loadInBackground();
        assertEquals(2, route.size());
        assertEquals(25.0, route.get(0).getLatitude(), 1e-9);
        assertEquals(121.501, route.get(1).getLongitude(), 1e-9);
        // 100 m in 20 s
        assertEquals(5.0, route.get(1).getSpeed(), 1e-9);
        assertTrue(new CachedTeamListLoader(context, workoutId).loadInBackground().size() == 2);
    }

    @Test
    public void workoutListHoldsTheStoredWorkouts() {
        List<WorkoutHistoryItem> items = new ApiRequestList(context, HistoryDef.HISTORY_CATEGORY_DAYS).loadInBackground();
        assertEquals(1, items.size());
        assertEquals(workoutId, items.get(0).getAltitudeGain());
    }

    @Test
    public void detailsRowsStartWithTheTitleAndShowTheStoredValues() {
        List<HistoryEntry> rows = new HistoryLoader(context, workoutId).loadInBackground();
        assertEquals(HistoryRow.TYPE_TITLE, rows.get(0).getRow().type);
        boolean calories = false;
        for (HistoryEntry e : rows) {
            if (e.getRow().typeId == 7) calories = true;
        }
        assertTrue(calories);
    }

    @Test
    public void splitsCoverTheStoredDistanceKilometreByKilometre() {
        // 5000 m in 1 km splits (the default report), metric units
        List<HistoryItem> rows = new WorkoutSplitsLoader(context, workoutId).loadInBackground();
        assertEquals(5, rows.size());
        assertTrue(rows.get(0).getRowData().values.get(0).startsWith("1.0"));
        assertTrue(rows.get(4).getRowData().values.get(0).startsWith("5.0"));
    }

    @Test
    public void splitsAverageTheStoredGraphRowsOfEachKilometre() {
        // heart rate by distance (code 1203), sampled every 100 m (the graph's stored interval): 100, 101, ... bpm
        ArrayList<com.pelvador.ilib.storage.WorkoutEntry> rows = new ArrayList<>();
        for (int i = 0; i < 50; i++) rows.add(new com.pelvador.ilib.storage.WorkoutEntry((i + 1) * 100, 100 + i));
        store.saveRows(workoutId, 1203, rows);
        com.pelvador.ilib.storage.ActivityStats intervals = new com.pelvador.ilib.storage.ActivityStats();
        intervals.setIntervalDist((short) 100);
        intervals.setIntervalTime((short) 60);
        store.saveStats(workoutId, intervals);

        List<HistoryItem> splits = new WorkoutSplitsLoader(context, workoutId).loadInBackground();
        // the first kilometre holds 100..109 bpm, the last 140..149
        assertEquals("105 bpm", splits.get(0).getRowData().values.get(2));
        assertEquals("145 bpm", splits.get(4).getRowData().values.get(2));
    }
}
