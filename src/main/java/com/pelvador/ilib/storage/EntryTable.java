package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The SportWorkoutInfo table: one ExerciseSummary per row. The row's _id is the workout id that
 * the laps, waypoints, graph, heart-rate and zone tables name as WorkoutID; StartTime is the
 * workout's start in unix seconds. The summary's zone times are kept in SportHRZoneInfo.
 */
class EntryTable extends RecordLookup {
    private final String tableName = "SportWorkoutInfo";
    private final String fileName = "SportWorkoutInfo.xml";
    private final String versionValue = "1";
    private final String workoutTag = "Workout";
    private final String zonesTag = "HRZone";
    private SQLiteDatabase database;
    private SportHrZoneTable zoneTable;

    EntryTable(SQLiteDatabase database) {
        this.database = database;
        this.zoneTable = new SportHrZoneTable(database);
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table SportWorkoutInfo(_id integer primary key autoincrement, StartTime integer, Type integer, Duration integer, Calories integer, RunCalories integer, Distance double, OriginalDistance double, MaxSpeed integer, AvgSpeed integer, AvgMovingSpeed integer, MaxAltitude integer, MinPace integer, AvgPace integer, MaxHeartRate integer, AvgHeartRate integer, Unit integer, Sex integer, Age integer, Height double, Weight double, Mode integer, MovingTime integer, MovingDistance double, StrideLength double, Steps integer, AvgCadence integer, MaxCadence integer, CadenceCount integer, ActiveTime integer, ActiveDistance double, HeadingDegrees integer, RiseHeight integer, DropHeight integer, CompletedFlag integer, ShareFlag integer, ShareComment text, Location text, TypeDescription text, TimeZoneOffset integer default -1, LocaleString text, Weather integer default -1, MinAltitude integer default -9999, UserdefHRM integer default -1, DeviceDistance double default -1, DistanceAccuracy integer default -1, Vo2MaxValue double default -1, Vo2MaxBegin integer default -1, Vo2MaxEnd integer default -1);");
    }

    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX SportWorkoutInfo_INDEX ON SportWorkoutInfo (StartTime);");
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS SportWorkoutInfo");
    }

    private ContentValues toValues(ExerciseSummary r) {
        ContentValues values = new ContentValues();
        values.put("StartTime", r.getTime());
        values.put("Type", r.getType());
        values.put("Duration", r.getDuration());
        values.put("Calories", r.getCalories());
        values.put("RunCalories", r.getRunCalories());
        values.put("Distance", r.getDistance());
        values.put("OriginalDistance", r.getOriginalDistance());
        values.put("MaxSpeed", r.getMaxSpeed());
        values.put("AvgSpeed", r.getAvgSpeed());
        values.put("AvgMovingSpeed", r.getAvgMovingSpeed());
        values.put("MaxAltitude", r.getMaxAltitude());
        values.put("MinPace", r.getMinPace());
        values.put("AvgPace", r.getAvgPace());
        values.put("MaxHeartRate", r.getMaxHeartRate());
        values.put("AvgHeartRate", r.getAvgHeartRate());
        values.put("Unit", r.getUnit());
        values.put("Sex", r.getSex());
        values.put("Age", r.getAge());
        values.put("Height", r.getHeight());
        values.put("Weight", r.getWeight());
        values.put("Mode", r.getMode());
        values.put("MovingTime", r.getMovingTime());
        values.put("MovingDistance", r.getMovingDistance());
        values.put("StrideLength", r.getStrideLength());
        values.put("Steps", r.getSteps());
        values.put("AvgCadence", r.getAvgCadence());
        values.put("MaxCadence", r.getMaxCadence());
        values.put("CadenceCount", r.getCadenceCount());
        values.put("ActiveTime", r.getActiveTime());
        values.put("ActiveDistance", r.getActiveDistance());
        values.put("HeadingDegrees", r.getHeadingDegrees());
        values.put("RiseHeight", r.getRiseHeight());
        values.put("DropHeight", r.getDropHeight());
        values.put("CompletedFlag", r.getCompletedFlag());
        values.put("ShareFlag", r.getShareFlag());
        values.put("ShareComment", r.getShareComment());
        values.put("Location", r.getLocation());
        values.put("TypeDescription", r.getTypeDescription());
        values.put("TimeZoneOffset", r.getTimeZoneOffset());
        values.put("LocaleString", r.getLocale());
        values.put("Weather", r.getWeather());
        values.put("MinAltitude", r.getMinAltitude());
        values.put("UserdefHRM", r.getUserMaxHeartRate());
        values.put("DeviceDistance", r.getDeviceDistance());
        values.put("DistanceAccuracy", r.getDistanceAccuracy());
        values.put("Vo2MaxValue", r.getVo2Value());
        values.put("Vo2MaxBegin", r.getVo2Begin());
        values.put("Vo2MaxEnd", r.getVo2End());
        return values;
    }

    private ExerciseSummary readRecord(Cursor c) {
        ExerciseSummary r = new ExerciseSummary();
        r.setWorkoutId(c.getLong(c.getColumnIndexOrThrow("_id")));
        ArrayList<Integer> zones = zoneTable.getZones(r.getWorkoutId());
        if (zones != null) r.setZones(zones);
        r.setTime(c.getLong(c.getColumnIndexOrThrow("StartTime")));
        r.setType(c.getInt(c.getColumnIndexOrThrow("Type")));
        r.setDuration(c.getLong(c.getColumnIndexOrThrow("Duration")));
        r.setCalories(c.getLong(c.getColumnIndexOrThrow("Calories")));
        r.setRunCalories(c.getLong(c.getColumnIndexOrThrow("RunCalories")));
        r.setDistance(c.getDouble(c.getColumnIndexOrThrow("Distance")));
        r.setOriginalDistance(c.getDouble(c.getColumnIndexOrThrow("OriginalDistance")));
        r.setMaxSpeed(c.getLong(c.getColumnIndexOrThrow("MaxSpeed")));
        r.setAvgSpeed(c.getLong(c.getColumnIndexOrThrow("AvgSpeed")));
        r.setAvgMovingSpeed(c.getLong(c.getColumnIndexOrThrow("AvgMovingSpeed")));
        r.setMaxAltitude(c.getLong(c.getColumnIndexOrThrow("MaxAltitude")));
        r.setMinPace(c.getLong(c.getColumnIndexOrThrow("MinPace")));
        r.setAvgPace(c.getLong(c.getColumnIndexOrThrow("AvgPace")));
        r.setMaxHeartRate(c.getShort(c.getColumnIndexOrThrow("MaxHeartRate")));
        r.setAvgHeartRate(c.getShort(c.getColumnIndexOrThrow("AvgHeartRate")));
        r.setUnit(c.getInt(c.getColumnIndexOrThrow("Unit")));
        r.setSex(c.getInt(c.getColumnIndexOrThrow("Sex")));
        r.setAge(c.getInt(c.getColumnIndexOrThrow("Age")));
        r.setHeight(c.getFloat(c.getColumnIndexOrThrow("Height")));
        r.setWeight(c.getFloat(c.getColumnIndexOrThrow("Weight")));
        r.setMode(c.getLong(c.getColumnIndexOrThrow("Mode")));
        r.setMovingTime(c.getLong(c.getColumnIndexOrThrow("MovingTime")));
        r.setMovingDistance(c.getDouble(c.getColumnIndexOrThrow("MovingDistance")));
        r.setStrideLength(c.getFloat(c.getColumnIndexOrThrow("StrideLength")));
        r.setSteps(c.getLong(c.getColumnIndexOrThrow("Steps")));
        r.setAvgCadence(c.getLong(c.getColumnIndexOrThrow("AvgCadence")));
        r.setMaxCadence(c.getLong(c.getColumnIndexOrThrow("MaxCadence")));
        r.setCadenceCount(c.getLong(c.getColumnIndexOrThrow("CadenceCount")));
        r.setActiveTime(c.getLong(c.getColumnIndexOrThrow("ActiveTime")));
        r.setActiveDistance(c.getDouble(c.getColumnIndexOrThrow("ActiveDistance")));
        r.setHeadingDegrees(c.getLong(c.getColumnIndexOrThrow("HeadingDegrees")));
        r.setRiseHeight(c.getLong(c.getColumnIndexOrThrow("RiseHeight")));
        r.setDropHeight(c.getLong(c.getColumnIndexOrThrow("DropHeight")));
        r.setCompletedFlag(c.getLong(c.getColumnIndexOrThrow("CompletedFlag")));
        r.setShareFlag(c.getLong(c.getColumnIndexOrThrow("ShareFlag")));
        r.setShareComment(c.getString(c.getColumnIndexOrThrow("ShareComment")));
        r.setLocation(c.getString(c.getColumnIndexOrThrow("Location")));
        r.setTypeDescription(c.getString(c.getColumnIndexOrThrow("TypeDescription")));
        r.setTimeZoneOffset(c.getLong(c.getColumnIndexOrThrow("TimeZoneOffset")));
        r.setLocale(c.getString(c.getColumnIndexOrThrow("LocaleString")));
        r.setWeather(c.getInt(c.getColumnIndexOrThrow("Weather")));
        r.setMinAltitude(c.getLong(c.getColumnIndexOrThrow("MinAltitude")));
        r.setUserMaxHeartRate(c.getShort(c.getColumnIndexOrThrow("UserdefHRM")));
        r.setDeviceDistance(c.getDouble(c.getColumnIndexOrThrow("DeviceDistance")));
        r.setDistanceAccuracy(c.getLong(c.getColumnIndexOrThrow("DistanceAccuracy")));
        r.setVo2Value(c.getFloat(c.getColumnIndexOrThrow("Vo2MaxValue")));
        r.setVo2Begin(c.getLong(c.getColumnIndexOrThrow("Vo2MaxBegin")));
        r.setVo2End(c.getLong(c.getColumnIndexOrThrow("Vo2MaxEnd")));
        return r;
    }

    private ArrayList<ExerciseSummary> query(String selection, String[] args, String order, String limit) {
        ArrayList<ExerciseSummary> list = new ArrayList<ExerciseSummary>();
        Cursor c = database.query(tableName, null, selection, args, null, null, order, limit);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            list.add(readRecord(c));
        }
        c.close();
        return list;
    }

    private ExerciseSummary first(String selection, String[] args, String order) {
        ArrayList<ExerciseSummary> list = query(selection, args, order, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private static String[] args(long... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) result[i] = String.valueOf(values[i]);
        return result;
    }

    /** Workouts that started in [startTime, endTime], oldest first. */
    ArrayList<ExerciseSummary> queryRange(long startTime, long endTime) {
        return query("StartTime BETWEEN ? AND ?", args(startTime, endTime), "StartTime ASC", null);
    }

    /** Workouts that overlap [startTime, endTime], oldest first. */
    ArrayList<ExerciseSummary> queryBetween(long startTime, long endTime) {
        return query("StartTime <= ? AND StartTime + Duration >= ?", args(endTime, startTime), "StartTime ASC", null);
    }

    /** Workouts that started in [startTime, endTime] and lasted at least minDuration seconds. */
    ArrayList<ExerciseSummary> queryRecords(long startTime, long endTime, long minDuration) {
        return query("StartTime BETWEEN ? AND ? AND Duration >= ?", args(startTime, endTime, minDuration), "StartTime ASC", null);
    }

    /** Workouts that started at or after fromTime, oldest first. */
    ArrayList<ExerciseSummary> queryByOwner(long fromTime) {
        return query("StartTime >= ?", args(fromTime), "StartTime ASC", null);
    }

    ExerciseSummary findByKey(long workoutId) {
        return first("_id = ?", args(workoutId), null);
    }

    ExerciseSummary findById(long workoutId) {
        return findByKey(workoutId);
    }

    ExerciseSummary findByStartTime(long startTime) {
        return first("StartTime = ?", args(startTime), null);
    }

    /** Id of the workout that started at startTime, -1 when there is none. */
    long queryTotal(long startTime) {
        ExerciseSummary r = findByStartTime(startTime);
        return r == null ? -1 : r.getWorkoutId();
    }

    /** Adds a workout of the given type starting at startTime and returns its id, -1 on failure. */
    long insert(long startTime, int type) {
        ExerciseSummary r = new ExerciseSummary();
        r.setTime(startTime);
        r.setType(type);
        return database.insert(tableName, null, toValues(r));
    }

    /** Stores the summary and its heart-rate zone times under the workout id. */
    boolean update(ExerciseSummary r, long workoutId) {
        boolean updated = database.update(tableName, toValues(r), "_id = ?", args(workoutId)) == 1;
        if (updated) zoneTable.saveZones(workoutId, r.getZones());
        return updated;
    }

    boolean deleteWorkout(long workoutId) {
        return database.delete(tableName, "_id = ?", args(workoutId)) == 1;
    }

    boolean deleteRange(long startTime, long endTime) {
        return database.delete(tableName, "StartTime BETWEEN ? AND ?", args(startTime, endTime)) > 0;
    }

    ArrayList<File> exportToXml(long startTime, long endTime, File dir) {
        ArrayList<File> files = new ArrayList<File>();
        File file = new File(dir, fileName);
        Map<String, String> header = new LinkedHashMap<String, String>();
        header.put("Version", versionValue);
        Cursor c = database.query(tableName, null, "StartTime BETWEEN ? AND ?", args(startTime, endTime), null, null, "StartTime ASC");
        Document doc = buildRowsXml(c, tableName, workoutTag, header);
        if (doc != null) {
            NodeList rows = doc.getElementsByTagName(workoutTag);
            for (int i = 0; i < rows.getLength(); i++) {
                Element row = (Element) rows.item(i);
                ArrayList<Integer> zoneTimes = zoneTable.getZones(Long.parseLong(row.getAttribute("id")));
                if (zoneTimes == null) continue;
                Element zones = doc.createElement(zonesTag);
                zoneTable.appendZones(doc, zones, zoneTimes);
                row.appendChild(zones);
            }
        }
        if (writeXml(doc, file)) files.add(file);
        return files;
    }

    boolean isBackupFile(File file) {
        return file.getName().equalsIgnoreCase(fileName);
    }

    /**
     * Inserts the workouts of the file under new ids. Each stored workout is added to workouts
     * with its exported id kept as record id, which lookupWorkoutId maps to the new id for the
     * rows that name a workout.
     */
    boolean importFromXml(File file, ArrayList<ExerciseSummary> workouts) {
        Element root = readXmlRoot(file, versionValue);
        if (root == null) return false;
        NodeList rows = root.getElementsByTagName(workoutTag);
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            long id = database.insert(tableName, null, readRowValues(row));
            if (id == -1) continue;
            zoneTable.saveZones(id, zoneTable.parseZones(row, zonesTag));
            ExerciseSummary stored = findById(id);
            String oldId = row.getAttribute("id");
            stored.setRecordId(oldId.isEmpty() ? 0 : Long.parseLong(oldId));
            workouts.add(stored);
        }
        return true;
    }
}
