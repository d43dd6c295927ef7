package com.pelvador.ilib.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.util.CommonUtils;

/** The local database through the app's DataStore: schema, days, workouts, plans, weights, backup. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private static final long DAY = 1700000000L; // a time in a day, unix seconds
    private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();
    private Context context;
    private DataStore store;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        store = new DataStore(context);
    }

    @After
    public void restoreZone() {
        java.util.TimeZone.setDefault(ZONE);
    }

    private DailyRecord day(long time, long steps) {
        DailyRecord r = new DailyRecord();
        r.setDate(time);
        r.setSteps(steps);
        r.setCalories(1234);
        r.setDistance(5.5);
        r.setDeepSleepTime(90);
        r.setTotalSleepTime(420);
        return r;
    }

    @Test
    public void databaseIsCreatedAtItsVersionWithEveryTable() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("q60_db_v01.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(74, db.getVersion());
        Set<String> tables = new HashSet<String>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        db.close();
        assertTrue(tables.containsAll(Arrays.asList("DiaryInfo", "ChartInfo", "CombinedChartInfo", "DeviceInfo",
                "ChartExInfo", "DevEventInfo", "LoggerServiceInfo", "EventLoggerInfo", "SportDeviceInfo",
                "SportGraphInfoAccess", "SportGraphExInfo", "SportHeartRateInfo", "SportWaypointInfo",
                "SportWorkoutInfo", "FitPalsMsgInfo", "WeightInfo", "SportLapsInfo", "TrainingInfo",
                "TrainingDayData", "TrainingWeekData", "TrainingItem", "TrainingAction", "SportHRZoneInfo", "BlobInfo")));
    }

    @Test
    public void dailyRecordIsSavedOncePerDayAndReadBackForDayAndRange() {
        long start = CommonUtils.getDayStartTimestamp(DAY);
        long end = CommonUtils.getDayEndTimestamp(DAY);
        assertTrue(store.saveEntry(day(DAY, 8000)));
        // a second record without id of the same day (one built for a page) leaves the first
        assertFalse(store.saveEntry(day(DAY + 60, 9000)));

        DailyRecord read = store.getMinimum(start, end);
        assertEquals(8000, read.getSteps());
        assertEquals(1234, read.getCalories(false));
        assertEquals(5.5, read.getDistance(), 1e-9);
        assertEquals(420, read.getTotalSleepTime());
        assertEquals(1, store.listFilesInRange(start - 86400, end).size());
        // a range outside the stored days returns nothing
        assertTrue(store.listFilesInRange(end + 1, end + 86400).isEmpty());
        assertNull(store.getMinimum(end + 1, end + 86400));
    }

    @Test
    public void workoutWithLapsZonesAndWaypointsIsReadBack() {
        long id = store.addWorkout(DAY, 1);
        ExerciseSummary summary = store.getRecordFor(id);
        summary.setDuration(1800);
        summary.setDistance(5000);
        summary.setZones(new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)));
        assertTrue(store.saveTimedRecord(id, summary, 0));

        ChartStats lap = new ChartStats();
        lap.maxValue = 1;
        lap.sumValue = 1000;
        lap.count = DAY;
        lap.average = DAY + 300;
        assertTrue(store.saveGroups(id, new ArrayList<ChartStats>(Arrays.asList(lap))));
        WorkoutSummary point = new WorkoutSummary();
        point.setStartTime(DAY + 10);
        point.setAvgSpeed(25.03);
        point.setMaxSpeed(121.56);
        assertTrue(store.saveWaypoints(id, new ArrayList<WorkoutSummary>(Arrays.asList(point))));

        ExerciseSummary read = store.getRecordFor(id);
        assertEquals(5000, read.getDistance(), 1e-9);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), read.getZones());
        assertEquals(id, store.getFirstOffset(DAY));
        assertEquals(-1, store.getFirstOffset(DAY + 1));
        assertEquals(1000, store.getWeightRecords(id).get(0).sumValue);
        assertEquals(25.03, store.getWaypoints(id).get(0).getAvgSpeed(), 1e-9);
    }

    @Test
    public void trainingPlanWithDaysItemsAndWeeksIsReadBack() {
        TrainingPlan plan = new TrainingPlan();
        plan.setBasics(0, "10K", 2, 1);
        plan.setCreateTime(DAY);
        TrainingPlan.DayData d = plan.new DayData();
        d.year = 2023;
        d.month = 11;
        d.day = 14;
        TrainingPlan.TrainingItem item = plan.new TrainingItem();
        item.trainingStyle = 3;
        item.workoutTypeName = "run";
        TrainingPlan.ActionItem action = plan.new ActionItem();
        action.conditions[2] = 600;
        item.actionItems.add(action);
        d.items.add(item);
        plan.getDayItems().add(d);
        TrainingPlan.PlanStep week = plan.new PlanStep();
        week.weekType = 2;
        plan.getWeekItems().add(week);

        long id = store.addQuery(plan);
        TrainingPlan read = store.getQueryById(id);
        assertEquals("10K", read.getName());
        assertEquals(14, read.getDayItems().get(0).day);
        TrainingPlan.TrainingItem readItem = read.getDayItems().get(0).items.get(0);
        assertEquals("run", readItem.workoutTypeName);
        assertEquals(600, readItem.actionItems.get(0).conditions[2]);
        assertEquals(2, read.getWeekItems().get(0).weekType);
    }

    @Test
    public void weightsAreStoredPerDay() {
        assertTrue(store.saveWeight(new WeightRecord(19700, 70400)));
        assertTrue(store.saveWeight(new WeightRecord(19701, 70100)));
        assertTrue(store.saveWeight(new WeightRecord(19700, 70300)));
        assertEquals(70300, store.getBackup(19700).getWeight());
        assertEquals(70100, store.getBackup(19701).getWeight());
        assertNull(store.getBackup(19702));
        assertEquals(19700, store.getVersion());
    }

    @Test
    public void aMissingDayTakesTheWeightOfTheClosestEarlierDay() {
        // the phone's time zone (in whole minutes, as real ones are) puts it at noon: today stays today while the test runs
        long now = com.pelvador.ilife.ui.LauncherHost.atNoon();
        DataManager dm = new DataManager(context);
        int today = CommonUtils.getDayIndex(now);
        dm.saveDayWeightValue(69000, today - 3);
        DataManager.clearMinDayId();

        assertEquals(69000, dm.findWeightValueByDayId(today - 1));
        // the gap up to the asked day was filled with that weight, so a later change of the
        // earlier day does not reach it
        dm.saveDayWeightValue(50000, today - 3);
        assertEquals(69000, dm.findWeightValueByDayId(today - 2));
        // days before the first known day and after today have none
        assertEquals(-1, dm.findWeightValueByDayId(1000));
        assertEquals(-1, dm.findWeightValueByDayId(today + 1));
    }

    @Test
    public void backupWritesXmlAndRestoreBringsTheRowsBack() {
        store.saveEntry(day(DAY, 8000));
        long workoutId = store.addWorkout(DAY + 100, 2);
        ChartStats lap = new ChartStats();
        lap.sumValue = 400;
        store.saveGroups(workoutId, new ArrayList<ChartStats>(Arrays.asList(lap)));
        store.saveWeight(new WeightRecord(CommonUtils.getDayIndex(DAY), 68000));

        long start = CommonUtils.getDayStartTimestamp(DAY);
        long end = CommonUtils.getDayEndTimestamp(DAY);
        ArrayList<File> files = store.exportFiles(start, end, true);
        Set<String> names = new HashSet<String>();
        for (File f : files) names.add(f.getName());
        assertTrue(names.containsAll(Arrays.asList("DiaryInfo.xml", "SportWorkoutInfo.xml", "SportLapsInfo.xml", "WeightInfo.xml")));

        store.removeFile(store.getMinimum(start, end).getRecordId());
        store.clearBefore(workoutId);
        assertNull(store.getMinimum(start, end));

        assertTrue(store.importFiles(files));
        assertEquals(8000, store.getMinimum(start, end).getSteps());
        long restored = store.getFirstOffset(DAY + 100);
        assertFalse(restored == -1);
        // the lap follows its workout to the workout's new id
        assertEquals(400, store.getWeightRecords(restored).get(0).sumValue);
    }
}
