/*
 * Keeps seven zone values per workout in the SportHRZoneInfo table and copies them to and from DOM
 * XML elements. The values move as an ArrayList of Integer in the order Zone0 to Zone6. saveZones
 * writes them as one row per workout and getZones reads that row back. appendZones adds them as
 * Zone0 to Zone6 child elements, and parseZones rebuilds the list from such elements. The writers
 * reject any list that is null or not exactly seven long, and the readers return null when the row
 * or elements are missing.
 */
package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.util.CommonUtils;

@SuppressWarnings("unused")
public class SportHrZoneTable extends RecordLookup {
    private final String tag = SportHrZoneTable.class.getSimpleName();
    private SQLiteDatabase m_db;

    private final String zone0Tag = "Zone0";
    private final String zone1Tag = "Zone1";
    private final String zone2Tag = "Zone2";
    private final String zone3Tag = "Zone3";
    private final String zone4Tag = "Zone4";
    private final String zone5Tag = "Zone5";
    private final String zone6Tag = "Zone6";

    SportHrZoneTable(SQLiteDatabase db) {
        m_db = db;
    }

    /**
     * Adds the seven values as Zone0 to Zone6 text children directly under root, in that order. A
     * null list, or one of any size other than seven, adds nothing.
     */
    void appendZones(Document doc, Element root, ArrayList<Integer> zones) {
        if (zones == null || zones.size() != 7)
            return;

        Element zone;

        zone = doc.createElement(zone0Tag);
        zone.appendChild(doc.createTextNode(zones.get(0).toString()));
        root.appendChild(zone);

        zone = doc.createElement(zone1Tag);
        zone.appendChild(doc.createTextNode(zones.get(1).toString()));
        root.appendChild(zone);

        zone = doc.createElement(zone2Tag);
        zone.appendChild(doc.createTextNode(zones.get(2).toString()));
        root.appendChild(zone);

        zone = doc.createElement(zone3Tag);
        zone.appendChild(doc.createTextNode(zones.get(3).toString()));
        root.appendChild(zone);

        zone = doc.createElement(zone4Tag);
        zone.appendChild(doc.createTextNode(zones.get(4).toString()));
        root.appendChild(zone);

        zone = doc.createElement(zone5Tag);
        zone.appendChild(doc.createTextNode(zones.get(5).toString()));
        root.appendChild(zone);

        zone = doc.createElement(zone6Tag);
        zone.appendChild(doc.createTextNode(zones.get(6).toString()));
        root.appendChild(zone);
    }

    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX SportHRZoneInfo_INDEX ON SportHRZoneInfo (WorkoutID);");
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table SportHRZoneInfo(_id integer primary key autoincrement, WorkoutID integer, Zone0 integer, Zone1 integer, Zone2 integer, Zone3 integer, Zone4 integer, Zone5 integer, Zone6 integer);");
    }

    void deleteByWorkout(long workoutId) {
        m_db.delete("SportHRZoneInfo", "WorkoutID=" + workoutId, null);
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS SportHRZoneInfo");
    }

    /**
     * Reads from the first element named hrTag anywhere under root, so any later element with that
     * name is ignored. Returns null when that tag is absent or any of the seven zone texts comes
     * back null. Non-numeric text throws NumberFormatException.
     */
    ArrayList<Integer> parseZones(Element root, String hrTag) { // will be null if not found
        ArrayList<Integer> zones = new ArrayList<>();

        NodeList hrNl = root.getElementsByTagName(hrTag);
        if (hrNl == null || hrNl.getLength() == 0) {
            return null;
        }

        Element element = (Element) hrNl.item(0);

        String zone0Str = CommonUtils.getElementText(element, zone0Tag);
        String zone1Str = CommonUtils.getElementText(element, zone1Tag);
        String zone2Str = CommonUtils.getElementText(element, zone2Tag);
        String zone3Str = CommonUtils.getElementText(element, zone3Tag);
        String zone4Str = CommonUtils.getElementText(element, zone4Tag);
        String zone5Str = CommonUtils.getElementText(element, zone5Tag);
        String zone6Str = CommonUtils.getElementText(element, zone6Tag);

        if (zone0Str == null || zone1Str == null || zone2Str == null || zone3Str == null || zone4Str == null || zone5Str == null || zone6Str == null) {
            return null;
        }

        zones.add(Integer.parseInt(zone0Str));
        zones.add(Integer.parseInt(zone1Str));
        zones.add(Integer.parseInt(zone2Str));
        zones.add(Integer.parseInt(zone3Str));
        zones.add(Integer.parseInt(zone4Str));
        zones.add(Integer.parseInt(zone5Str));
        zones.add(Integer.parseInt(zone6Str));

        return zones;
    }

    /**
     * Returns null when the workout has no row. Columns 2 to 8 are Zone0 to Zone6 in createTable's
     * order. If several rows match, only the first is read.
     */
    ArrayList<Integer> getZones(long workoutId) {
        ArrayList<Integer> list = new ArrayList<>();

        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        q.setTables("SportHRZoneInfo");
        q.appendWhere("WorkoutID = " + workoutId);
        Cursor cursor = q.query(m_db, null, null, null, null, null, null);

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        for (int i = 2; i < 9; i++) {
            list.add(cursor.getInt(i));
        }

        cursor.close();

        return list;
    }

    /**
     * Works as an upsert: inserts when no row has this workout id and otherwise updates every
     * matching row. Returns false for a bad list or a failed insert. The update's row count is not
     * checked, so that path returns true.
     */
    boolean saveZones(long workoutId, ArrayList<Integer> zones) {
        if (zones == null || zones.size() != 7) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("WorkoutID", workoutId);
        values.put("Zone0", zones.get(0));
        values.put("Zone1", zones.get(1));
        values.put("Zone2", zones.get(2));
        values.put("Zone3", zones.get(3));
        values.put("Zone4", zones.get(4));
        values.put("Zone5", zones.get(5));
        values.put("Zone6", zones.get(6));

        if (DatabaseUtils.queryNumEntries(m_db, "SportHRZoneInfo", "WorkoutID=" + workoutId) == 0) {
            return -1 != m_db.insert("SportHRZoneInfo", null, values);
        } else {
            m_db.update("SportHRZoneInfo", values, "WorkoutID=" + workoutId, null);
            return true;
        }
    }
}
