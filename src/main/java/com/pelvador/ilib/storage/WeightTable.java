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
 * The WeightInfo table: one weight in grams per day index (DayID), at most one row per day.
 */
class WeightTable extends RecordLookup {
    private final String tableName = "WeightInfo";
    private final String fileName = "WeightInfo.xml";
    private final String versionValue = "1";
    private final String weightTag = "Weight";
    private SQLiteDatabase database;

    WeightTable(SQLiteDatabase database) {
        this.database = database;
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table WeightInfo(_id integer primary key autoincrement, DayID integer unique, Weight integer);");
    }

    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX WeightInfo_INDEX ON WeightInfo (DayID);");
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS WeightInfo");
    }

    /** Stores the record, replacing the weight already stored for its day. */
    boolean replaceRecord(WeightRecord record) {
        ContentValues values = new ContentValues();
        values.put("DayID", record.getDayId());
        values.put("Weight", record.getWeight());
        return database.replace(tableName, null, values) != -1;
    }

    /** The weight of the given day index, or null. */
    WeightRecord findByTime(long dayId) {
        Cursor c = database.query(tableName, new String[]{"DayID", "Weight"}, "DayID = ?",
                new String[]{String.valueOf(dayId)}, null, null, null);
        WeightRecord record = null;
        if (c.moveToFirst()) record = new WeightRecord(c.getInt(0), c.getLong(1));
        c.close();
        return record;
    }

    /** The first day index that has a weight, 0 when there is none. */
    long getEarliestTime() {
        Cursor c = database.query(tableName, new String[]{"DayID"}, null, null, null, null, "DayID ASC", "1");
        long dayId = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return dayId;
    }

    /**
     * Writes the weights of the days of [startTime, endTime] (unix seconds) to WeightInfo.xml, or
     * every weight when all is set.
     */
    ArrayList<File> exportToXml(long startTime, long endTime, File dir, boolean all) {
        ArrayList<File> files = new ArrayList<File>();
        File file = new File(dir, fileName);
        Map<String, String> header = new LinkedHashMap<String, String>();
        header.put("Version", versionValue);
        Cursor c;
        if (all) {
            c = database.query(tableName, null, null, null, null, null, "DayID ASC");
        } else {
            c = database.query(tableName, null, "DayID BETWEEN ? AND ?", new String[]{
                    String.valueOf(CommonUtils.getDayIndex(startTime)),
                    String.valueOf(CommonUtils.getDayIndex(endTime))}, null, null, "DayID ASC");
        }
        if (writeXml(buildRowsXml(c, tableName, weightTag, header), file)) files.add(file);
        return files;
    }

    boolean isBackupFile(File file) {
        return file.getName().equalsIgnoreCase(fileName);
    }

    /** Stores the weights of the file, each replacing the one stored for its day. */
    boolean importFromXml(File file) {
        Element root = readXmlRoot(file, versionValue);
        if (root == null) return false;
        NodeList rows = root.getElementsByTagName(weightTag);
        for (int i = 0; i < rows.getLength(); i++) {
            database.replace(tableName, null, readRowValues((Element) rows.item(i)));
        }
        return true;
    }
}
