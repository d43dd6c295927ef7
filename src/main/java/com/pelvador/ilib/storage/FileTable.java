package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.util.CommonUtils;

/**
 * The DiaryInfo table: one DailyRecord (steps, calories, distance, sleep, heart-rate zones) per
 * row, keyed by _id, which the DeviceInfo and ChartExInfo rows name as DiaryID. DiaryDate is the
 * record's time in unix seconds.
 */
class FileTable extends RecordLookup {
    private final String tableName = "DiaryInfo";
    private final String fileName = "DiaryInfo.xml";
    private final String versionValue = "1";
    private final String diaryTag = "Diary";
    private SQLiteDatabase database;

    FileTable(SQLiteDatabase database) {
        this.database = database;
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table DiaryInfo(_id integer primary key autoincrement, DiaryDate integer, RecordTime integer, Duration integer, Calories integer, Steps integer, Distance double, DeepSleepTime integer, LiteSleepTime integer, RemSleepTime integer, InsomniaTime integer, TotalSleepTime integer, SleepQuality integer, ActivityLevel integer, MoveTime integer, MoveDistance double, ActiveTime integer, ActiveDistance double, MaxSpeed integer, AvgSpeed integer, AvgMoveSpeed integer, MinPace integer, AvgPace integer, StepLength double, Jumps integer, AvgCadence integer, MaxCadence integer, JumpAvgHeight integer, StepCadenceCount integer, HeartDegree integer, FatBurn integer, Sex integer, Age integer, Height double, Weight double, CompFlags integer, CombinedSteps integer default -1, CombinedCalories integer default -1, CombinedDistance double default -1, CombinedFlag integer default 16711680, DateTimeID integer default -1, TimeZone integer default -100000, CountryCode text, UserdefHRM integer default -1, DiaryYear integer default -1, DiaryMonth integer default -1, DiaryDay integer default -1, RHRValue integer default -1, RHRBegin integer default -1, RHREnd integer default -1, RHRType integer default -1, Zone0Time integer default -1, Zone1Time integer default -1, Zone2Time integer default -1, Zone3Time integer default -1, Zone4Time integer default -1, Zone5Time integer default -1, Zone6Time integer default -1, SleepDeepMinHR integer default -1, RHRValueFloat double default -1, SleepDeepMinHRFloat double default -1);");
    }

    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX DiaryInfo_INDEX ON DiaryInfo (DiaryDate);");
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS DiaryInfo");
    }

    private ContentValues toValues(DailyRecord r) {
        ContentValues values = new ContentValues();
        values.put("DiaryDate", r.getDate());
        values.put("RecordTime", r.getRecordTime());
        values.put("Duration", r.getDuration());
        values.put("Calories", r.getCalories(false));
        values.put("Steps", r.getSteps());
        values.put("Distance", r.getDistance());
        values.put("DeepSleepTime", r.getDeepSleepTime());
        values.put("LiteSleepTime", r.getLiteSleepTime());
        values.put("RemSleepTime", r.getRemSleepTime());
        values.put("InsomniaTime", r.getInsomniaTime());
        values.put("TotalSleepTime", r.getTotalSleepTime());
        values.put("SleepQuality", r.getSleepQuality());
        values.put("ActivityLevel", r.getActivityLevel());
        values.put("MoveTime", r.getMoveTime());
        values.put("MoveDistance", r.getMoveDistance());
        values.put("ActiveTime", r.getActiveTime());
        values.put("ActiveDistance", r.getActiveDistance());
        values.put("MaxSpeed", r.getMaxSpeed());
        values.put("AvgSpeed", r.getAvgSpeed());
        values.put("AvgMoveSpeed", r.getAvgMoveSpeed());
        values.put("MinPace", r.getMinPace());
        values.put("AvgPace", r.getAvgPace());
        values.put("StepLength", r.getStepLength());
        values.put("Jumps", r.getJumps());
        values.put("AvgCadence", r.getAvgCadence());
        values.put("MaxCadence", r.getMaxCadence());
        values.put("JumpAvgHeight", r.getJumpAvgHeight());
        values.put("StepCadenceCount", r.getStepCadenceCount());
        values.put("HeartDegree", r.getHeartDegree());
        values.put("FatBurn", r.getFatBurn());
        values.put("Sex", r.getSex());
        values.put("Age", r.getAge());
        values.put("Height", r.getHeight());
        values.put("Weight", r.getWeight());
        values.put("CompFlags", r.getCompFlags());
        values.put("CombinedSteps", r.getCompSteps(null));
        values.put("CombinedCalories", r.getCompCalories(null));
        values.put("CombinedDistance", r.getCompDistance(null));
        values.put("CombinedFlag", r.getCompareFlags());
        values.put("DateTimeID", r.getDataTypeId());
        values.put("TimeZone", r.getTimeZoneOffset());
        values.put("CountryCode", r.getCountry());
        values.put("UserdefHRM", r.getUserMaxHeartRate());
        values.put("DiaryYear", r.getYear());
        values.put("DiaryMonth", r.getMonth());
        values.put("DiaryDay", r.getDay());
        values.put("RHRValue", r.getRestingHr());
        values.put("RHRBegin", r.getRestingHrStart());
        values.put("RHREnd", r.getRestingHrEnd());
        values.put("RHRType", r.getRestingHrType());
        values.put("Zone0Time", r.getZone0Time());
        values.put("Zone1Time", r.getZone1Time());
        values.put("Zone2Time", r.getZone2Time());
        values.put("Zone3Time", r.getZone3Time());
        values.put("Zone4Time", r.getZone4Time());
        values.put("Zone5Time", r.getZone5Time());
        values.put("Zone6Time", r.getZone6Time());
        values.put("SleepDeepMinHR", r.getDeepSleepHours());
        values.put("RHRValueFloat", r.getRestingHrValue());
        values.put("SleepDeepMinHRFloat", r.getDeepSleepHoursValue());
        return values;
    }

    private DailyRecord readRecord(Cursor c) {
        DailyRecord r = new DailyRecord();
        r.setRecordId(c.getLong(c.getColumnIndexOrThrow("_id")));
        r.setDate(c.getLong(c.getColumnIndexOrThrow("DiaryDate")));
        r.setRecordTime(c.getLong(c.getColumnIndexOrThrow("RecordTime")));
        r.setDuration(c.getLong(c.getColumnIndexOrThrow("Duration")));
        r.setCalories(c.getLong(c.getColumnIndexOrThrow("Calories")));
        r.setSteps(c.getLong(c.getColumnIndexOrThrow("Steps")));
        r.setDistance(c.getDouble(c.getColumnIndexOrThrow("Distance")));
        r.setDeepSleepTime(c.getLong(c.getColumnIndexOrThrow("DeepSleepTime")));
        r.setLiteSleepTime(c.getLong(c.getColumnIndexOrThrow("LiteSleepTime")));
        r.setRemSleepTime(c.getLong(c.getColumnIndexOrThrow("RemSleepTime")));
        r.setInsomniaTime(c.getLong(c.getColumnIndexOrThrow("InsomniaTime")));
        r.setTotalSleepTime(c.getLong(c.getColumnIndexOrThrow("TotalSleepTime")));
        r.setSleepQuality(c.getLong(c.getColumnIndexOrThrow("SleepQuality")));
        r.setActivityLevel(c.getLong(c.getColumnIndexOrThrow("ActivityLevel")));
        r.setMoveTime(c.getLong(c.getColumnIndexOrThrow("MoveTime")));
        r.setMoveDistance(c.getDouble(c.getColumnIndexOrThrow("MoveDistance")));
        r.setActiveTime(c.getLong(c.getColumnIndexOrThrow("ActiveTime")));
        r.setActiveDistance(c.getDouble(c.getColumnIndexOrThrow("ActiveDistance")));
        r.setMaxSpeed(c.getLong(c.getColumnIndexOrThrow("MaxSpeed")));
        r.setAvgSpeed(c.getLong(c.getColumnIndexOrThrow("AvgSpeed")));
        r.setAvgMoveSpeed(c.getLong(c.getColumnIndexOrThrow("AvgMoveSpeed")));
        r.setMinPace(c.getLong(c.getColumnIndexOrThrow("MinPace")));
        r.setAvgPace(c.getLong(c.getColumnIndexOrThrow("AvgPace")));
        r.setStepLength(c.getFloat(c.getColumnIndexOrThrow("StepLength")));
        r.setJumps(c.getLong(c.getColumnIndexOrThrow("Jumps")));
        r.setAvgCadence(c.getLong(c.getColumnIndexOrThrow("AvgCadence")));
        r.setMaxCadence(c.getLong(c.getColumnIndexOrThrow("MaxCadence")));
        r.setJumpAvgHeight(c.getLong(c.getColumnIndexOrThrow("JumpAvgHeight")));
        r.setStepCadenceCount(c.getLong(c.getColumnIndexOrThrow("StepCadenceCount")));
        r.setHeartDegree(c.getLong(c.getColumnIndexOrThrow("HeartDegree")));
        r.setFatBurn(c.getLong(c.getColumnIndexOrThrow("FatBurn")));
        r.setSex(c.getInt(c.getColumnIndexOrThrow("Sex")));
        r.setAge(c.getInt(c.getColumnIndexOrThrow("Age")));
        r.setHeight(c.getFloat(c.getColumnIndexOrThrow("Height")));
        r.setWeight(c.getFloat(c.getColumnIndexOrThrow("Weight")));
        r.setCompFlags(c.getLong(c.getColumnIndexOrThrow("CompFlags")));
        r.setCompSteps(c.getLong(c.getColumnIndexOrThrow("CombinedSteps")));
        r.setCompCalories(c.getLong(c.getColumnIndexOrThrow("CombinedCalories")));
        r.setCompDistance(c.getDouble(c.getColumnIndexOrThrow("CombinedDistance")));
        r.setCompareFlags(c.getLong(c.getColumnIndexOrThrow("CombinedFlag")));
        r.setDataTypeId(c.getLong(c.getColumnIndexOrThrow("DateTimeID")));
        r.setTimeZoneOffset(c.getLong(c.getColumnIndexOrThrow("TimeZone")));
        r.setCountry(c.getString(c.getColumnIndexOrThrow("CountryCode")));
        r.setUserMaxHeartRate(c.getShort(c.getColumnIndexOrThrow("UserdefHRM")));
        r.setYear(c.getInt(c.getColumnIndexOrThrow("DiaryYear")));
        r.setMonth(c.getInt(c.getColumnIndexOrThrow("DiaryMonth")));
        r.setDay(c.getInt(c.getColumnIndexOrThrow("DiaryDay")));
        r.setRestingHrFallback(c.getInt(c.getColumnIndexOrThrow("RHRValue")));
        r.setRestingHrStart(c.getLong(c.getColumnIndexOrThrow("RHRBegin")));
        r.setRestingHrEnd(c.getLong(c.getColumnIndexOrThrow("RHREnd")));
        r.setRestingHrType(c.getInt(c.getColumnIndexOrThrow("RHRType")));
        r.setZone0Time(c.getInt(c.getColumnIndexOrThrow("Zone0Time")));
        r.setZone1Time(c.getInt(c.getColumnIndexOrThrow("Zone1Time")));
        r.setZone2Time(c.getInt(c.getColumnIndexOrThrow("Zone2Time")));
        r.setZone3Time(c.getInt(c.getColumnIndexOrThrow("Zone3Time")));
        r.setZone4Time(c.getInt(c.getColumnIndexOrThrow("Zone4Time")));
        r.setZone5Time(c.getInt(c.getColumnIndexOrThrow("Zone5Time")));
        r.setZone6Time(c.getInt(c.getColumnIndexOrThrow("Zone6Time")));
        r.setDeepSleepHours(c.getInt(c.getColumnIndexOrThrow("SleepDeepMinHR")));
        r.setRestingHrValue(c.getFloat(c.getColumnIndexOrThrow("RHRValueFloat")));
        r.setDeepSleepHoursValue(c.getFloat(c.getColumnIndexOrThrow("SleepDeepMinHRFloat")));
        return r;
    }

    private ArrayList<DailyRecord> query(String selection, String[] args, String order, String limit) {
        ArrayList<DailyRecord> list = new ArrayList<DailyRecord>();
        Cursor c = database.query(tableName, null, selection, args, null, null, order, limit);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            list.add(readRecord(c));
        }
        c.close();
        return list;
    }

    private static String[] args(long... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) result[i] = String.valueOf(values[i]);
        return result;
    }

    /** Records whose DiaryDate lies in [startTime, endTime], oldest first. */
    ArrayList<DailyRecord> queryRecords(long startTime, long endTime) {
        return query("DiaryDate BETWEEN ? AND ?", args(startTime, endTime), "DiaryDate ASC", null);
    }

    /** Like queryRecords, newest first. */
    ArrayList<DailyRecord> queryRecordsInRange(long startTime, long endTime) {
        return query("DiaryDate BETWEEN ? AND ?", args(startTime, endTime), "DiaryDate DESC", null);
    }

    /** At most limit records of [startTime, endTime], oldest first. */
    ArrayList<DailyRecord> queryRecordsBetween(long startTime, long endTime, long limit) {
        return query("DiaryDate BETWEEN ? AND ?", args(startTime, endTime), "DiaryDate ASC", String.valueOf(limit));
    }

    DailyRecord findById(long id) {
        ArrayList<DailyRecord> list = query("_id = ?", args(id), null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The newest record of [startTime, endTime], or null. */
    DailyRecord findInRange(long startTime, long endTime) {
        ArrayList<DailyRecord> list = query("DiaryDate BETWEEN ? AND ?", args(startTime, endTime), "DiaryDate DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    DailyRecord queryLast() {
        ArrayList<DailyRecord> list = query(null, null, "DiaryDate DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /** DiaryDate of the oldest record, 0 when there is none. */
    long getEarliestTime() {
        ArrayList<DailyRecord> list = query(null, null, "DiaryDate ASC", "1");
        return list.isEmpty() ? 0 : list.get(0).getDate();
    }

    /** DiaryDate of the newest record, 0 when there is none. */
    long getLatestTime() {
        DailyRecord r = queryLast();
        return r == null ? 0 : r.getDate();
    }

    /** Adds an empty record for the given time and returns its id, -1 on failure. */
    long insert(long date) {
        DailyRecord r = new DailyRecord();
        r.setDate(date);
        return database.insert(tableName, null, toValues(r));
    }

    boolean update(long id, DailyRecord r) {
        return database.update(tableName, toValues(r), "_id = ?", args(id)) == 1;
    }

    boolean deleteById(long id) {
        return database.delete(tableName, "_id = ?", args(id)) == 1;
    }

    boolean deleteRange(long startTime, long endTime) {
        return database.delete(tableName, "DiaryDate BETWEEN ? AND ?", args(startTime, endTime)) > 0;
    }

    /**
     * Writes the records of [startTime, endTime] to DiaryInfo.xml in dir. The header keeps the
     * span, which readTimeRange reads back before an import replaces it.
     */
    ArrayList<File> exportToXml(long startTime, long endTime, File dir, String os, String formatVersion, String appVersion) {
        ArrayList<File> files = new ArrayList<File>();
        File file = new File(dir, fileName);
        Map<String, String> header = new LinkedHashMap<String, String>();
        header.put("Version", versionValue);
        header.put("OS", os);
        header.put("FormatVersion", formatVersion);
        header.put("AppVersion", appVersion);
        header.put("StartTime", String.valueOf(startTime));
        header.put("EndTime", String.valueOf(endTime));
        Cursor c = database.query(tableName, null, "DiaryDate BETWEEN ? AND ?", args(startTime, endTime), null, null, "DiaryDate ASC");
        if (writeXml(buildRowsXml(c, tableName, diaryTag, header), file)) files.add(file);
        return files;
    }

    boolean isBackupFile(File file) {
        return file.getName().equalsIgnoreCase(fileName);
    }

    CacheManager.TimeRange readTimeRange(File file) {
        CacheManager.TimeRange range = new CacheManager.TimeRange();
        Element root = readXmlRoot(file, versionValue);
        if (root == null) return range;
        String start = CommonUtils.getElementText(root, "StartTime");
        String end = CommonUtils.getElementText(root, "EndTime");
        if (start == null || end == null) return range;
        try {
            range.startTime = Long.parseLong(start);
            range.endTime = Long.parseLong(end);
            range.valid = range.startTime <= range.endTime;
        } catch (NumberFormatException e) {
            range.valid = false;
        }
        return range;
    }

    /**
     * Inserts the records of the file under new ids. Each stored record is added to diaries with
     * its exported id kept as minutes-awake value, which lookupValue maps to the new id for the
     * rows that name a diary.
     */
    boolean importFromXml(File file, ArrayList<DailyRecord> diaries) {
        Element root = readXmlRoot(file, versionValue);
        if (root == null) return false;
        NodeList rows = root.getElementsByTagName(diaryTag);
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            long id = database.insert(tableName, null, readRowValues(row));
            if (id == -1) continue;
            DailyRecord stored = findById(id);
            String oldId = row.getAttribute("id");
            stored.setMinutesAwake(oldId.isEmpty() ? 0 : Long.parseLong(oldId));
            diaries.add(stored);
        }
        return true;
    }
}
