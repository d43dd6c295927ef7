package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

/**
 * The Class EventLogTable manages the content of the EventLoggerInfo
 * table, which stores event records.
 */
class EventLogTable extends RecordLookup {
    private final String TAG = EventLogTable.class.getSimpleName();
    private SQLiteDatabase database;

    EventLogTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Reads a record built from the data contained at the current cursor
     * position.
     *
     * @param cursor the cursor
     * @return the event record
     */
    private EventRecord readRecord(Cursor cursor) {
        // The column indexes assume the full-column order of createTable: _id, DateTime,
        // EventType, LongValue, TextValue, ReadFlag. Adding or reordering columns there breaks
        // these reads.
        EventRecord record = new EventRecord();
        record.setDbKey(cursor.getLong(0));
        record.setTime(cursor.getLong(1));
        record.setType(cursor.getLong(2));
        record.setLongValue(cursor.getLong(3));
        record.setTextValue(cursor.getString(4));
        record.setReadFlag(cursor.getLong(5));
        return record;
    }

    /**
     * Inserts a record into the table EventLoggerInfo.
     *
     * @param record the record
     * @return the key of the record if successful; otherwise, 0
     */
    long insert(EventRecord record) {
        ContentValues values = new ContentValues();
        values.put("DateTime", record.getTime());
        values.put("EventType", record.getType());
        values.put("LongValue", record.getLongValue());
        values.put("TextValue", record.getTextValue());
        values.put("ReadFlag", record.getReadFlag());
        // _id is not supplied, so SQLite assigns it. Autoincrement ids start at 1.
        final long row = database.insert("EventLoggerInfo", null, values);
        // insert reports failure as -1. Because real ids are at least 1, mapping it to 0 keeps the
        // result unambiguous.
        return row == -1? 0L: row;
    }

    /**
     * Creates the EventLoggerInfo index.
     */
    protected void createIndex(SQLiteDatabase database) {
        // The table must already exist, so this runs after createTable.
        database.execSQL("CREATE INDEX EventLoggerInfo_INDEX ON EventLoggerInfo (DateTime);");
    }

    /**
     * Creates the EventLoggerInfo table.
     */
    protected void createTable(SQLiteDatabase database) {
        database.execSQL("create table EventLoggerInfo(_id" +
                " integer primary key autoincrement, " +
                "DateTime integer, " +
                "EventType integer, " +
                "LongValue integer, " +
                "TextValue text, " +
                "ReadFlag integer default 0);");
    }

    /**
     * Delete the record in table EventLoggerInfo with the given key.
     *
     * @param id the database key of the record to delete
     * @return true, if successful
     */
    protected boolean deleteById(long id) {
        // true only when exactly one row was removed.
        return database.delete("EventLoggerInfo",
                "_id=" + id, null) == 1;
    }

    /**
     * Delete records from the EventLoggerInfo table that are timed between two times.
     *
     * @param startTime the start time
     * @param endTime   the end time
     * @return true, if at least one record was deleted
     */
    boolean deleteBetween(long startTime, long endTime) {
        // BETWEEN includes both ends. If startTime is greater than endTime, nothing matches and
        // the method returns false.
        return database.delete("EventLoggerInfo",
                "DateTime BETWEEN " + startTime + " AND " + endTime,
                null) >= 1;
    }

    /**
     * Drops the EventLoggerInfo table.
     */
    protected void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS EventLoggerInfo");
    }

    /**
     * Returns all EventLoggerInfo event records in descending chronological order,
     * newest to oldest.
     *
     * @return the result set
     */
    protected ArrayList <EventRecord> queryAll () {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("EventLoggerInfo");
        ArrayList <EventRecord> list = new ArrayList <EventRecord> ();
        // A null projection returns every column in table order, which readRecord depends on.
        Cursor cursor = queryBuilder.query(database, null, null, null, null, null,
                "DateTime DESC");
        // On an empty result moveToFirst fails and isAfterLast is already true, so an empty list
        // is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            EventRecord record = readRecord(cursor);
            list.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns all EventLoggerInfo event records having the given read flag
     * in descending chronological order.
     *
     * @param flag the read flag
     * @return list of the records
     */
    ArrayList <EventRecord> queryByReadFlag(long flag) {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("EventLoggerInfo");
        // Only rows whose ReadFlag equals flag are returned. New rows default to 0 unless insert
        // supplies a value.
        queryBuilder.appendWhere("ReadFlag = " + flag);
        ArrayList <EventRecord> list = new ArrayList <EventRecord> ();
        Cursor cursor = queryBuilder.query(database, null, null, null, null, null,
                "DateTime DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            EventRecord record = readRecord(cursor);
            list.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns all EventLoggerInfo event records in descending chronological order
     * that have dates between startTime and endTime (inclusive).
     *
     * @param startTime the start time
     * @param endTime   the end time
     * @return list of records
     */
    ArrayList <EventRecord> queryBetween(long startTime, long endTime) {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("EventLoggerInfo");
        // Both bounds are inclusive.
        queryBuilder.appendWhere("DateTime BETWEEN " +
                startTime + " AND " + endTime);
        ArrayList <EventRecord> list = new ArrayList <EventRecord> ();
        Cursor cursor = queryBuilder.query(database, null, null, null, null, null,
                "DateTime DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            EventRecord record = readRecord(cursor);
            list.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Updates the read flag for the event record with the given key.
     *
     * @param id the record identifier
     * @param flag the new read flag
     * @return true, if successful
     */
    boolean updateReadFlag(long id, long flag) {
        ContentValues values = new ContentValues();
        values.put("ReadFlag", flag);
        // true if at least one row changed. A missing id gives false.
        return database.update("EventLoggerInfo", values,
                "_id=" + id, null) != 0;
    }
}
