/*
 * Stores chart points for workouts in the SportGraphInfoAccess SQLite table, one row per point
 * with a workout id, a chart type and integer x and y values, and moves them to and from XML
 * files. Export reads each workout's rows through getPointsByWorkout and readPoint, then writes
 * one file per workout with writeXml. Import parses such a file, remaps each point's workout
 * through lookupWorkoutId against the given summaries, and bulk-inserts the points through
 * insertPoints in one transaction. createTable, createIndex and dropTable act on whatever database
 * they are given, while the other methods use the database passed to the constructor.
 */
package com.pelvador.ilib.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("unused")
class SportGraphTable extends RecordLookup {
    private final String tag = SportGraphTable.class.getSimpleName();
    private SQLiteDatabase m_db;

    /**
     * Names the XML root element, the export file prefix and the prefix isBackupFile checks for.
     * It is not the SQL table name, which is SportGraphInfoAccess.
     */
    private final String m_tableName = "SportGraphInfo";
    private final String m_versionTag = "Version";
    private final String m_pointTag = "Point";
    /**
     * These element names, like m_pointTag, are case labels in importFromXml's switch. That switch
     * compiles only while the fields stay final and are initialized from string literals.
     */
    private final String m_idTag = "workout_id";
    private final String m_typeTag = "chart_type";
    private final String m_xTag = "x";
    private final String m_yTag = "y";

    private final String m_rootTag = m_tableName;
    private final String m_version = "1";

    SportGraphTable(SQLiteDatabase db) {
        m_db = db;
    }

    /**
     * Inserts each entry with its type bound to WorkoutID and its workout id bound to ChartType,
     * which is the layout importFromXml leaves its entries in. Returns false for an empty list
     * without touching the database. Otherwise returns true, even when every entry was skipped.
     */
    private boolean insertPoints(ArrayList<WorkoutEntry> coords) {
        if (coords.size() == 0) {
            return false;
        }

        SQLiteStatement dbStmt = m_db.compileStatement("INSERT INTO SportGraphInfoAccess (WorkoutID, ChartType, XValue, YValue) VALUES (?, ?, ?, ?);");

        m_db.beginTransaction();
        for (WorkoutEntry coord : coords) {
            // 0: no local workout matched the imported one
            if (coord.getType() == 0L) continue;
            dbStmt.clearBindings();
            dbStmt.bindLong(1, coord.getType());
            dbStmt.bindLong(2, coord.getWorkoutId());
            dbStmt.bindLong(3, coord.getX());
            dbStmt.bindLong(4, coord.getY());
            dbStmt.execute();
        }
        m_db.setTransactionSuccessful();
        m_db.endTransaction();

        return true;
    }

    private WorkoutEntry readPoint(Cursor cursor) {
        // The query selects all columns, so the indexes follow createTable's column order: 0 _id,
        // 1 WorkoutID, 2 ChartType, 3 XValue, 4 YValue. XValue and YValue go to the constructor,
        // and the workout id and chart type go to the setters.
        WorkoutEntry coord = new WorkoutEntry(cursor.getLong(3), cursor.getLong(4));
        coord.setWorkoutId(cursor.getLong(1));
        coord.setType(cursor.getLong(2));

        return coord;
    }

    /**
     * Writes the whole document on one line with no escaping, which is enough because every value
     * is a number. An IOException is only printed, so the caller gets no sign that writing failed.
     */
    private void writeXml(List<WorkoutEntry> coords, File file) {
        try {
            if (file.exists())
                file.delete();
            file.createNewFile();
            // The file was just recreated empty, so append mode still writes from its start.
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));

            // Start document...
            buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

            // Root element
            buf.append("<" + m_rootTag + ">");

            // Version node
            buf.append("<" + m_versionTag + ">" + m_version + "</" + m_versionTag + ">");

            // Numbers each Point element from 0 within this file; importFromXml ignores the id
            // attribute.
            long id = 0;

            // Entry nodes
            for (WorkoutEntry coord : coords) {
                buf.append("<" + m_pointTag + " id=\"" + id + "\">");

                // The workout_id element carries the entry's type and chart_type carries its
                // workout id. importFromXml reads them back crosswise, so a row with WorkoutID W
                // and ChartType C ends up as type W and workout id C, which is what insertPoints
                // expects.
                buf.append("<" + m_idTag + ">" + coord.getType() + "</" + m_idTag + ">");
                buf.append("<" + m_typeTag + ">" + coord.getWorkoutId() + "</" + m_typeTag + ">");
                buf.append("<" + m_xTag + ">" + coord.getX() + "</" + m_xTag + ">");
                buf.append("<" + m_yTag + ">" + coord.getY() + "</" + m_yTag + ">");

                buf.append("</" + m_pointTag + ">");
                id++;
            }

            buf.append("</" + m_rootTag + ">");

            buf.flush();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX SportGraphInfoAccess_INDEX ON SportGraphInfoAccess (WorkoutID);");
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table SportGraphInfoAccess(_id integer primary key autoincrement, WorkoutID integer, ChartType integer, XValue integer, YValue integer);");
    }

    /**
     * Returns true only if at least one row was removed, so false also covers a workout that has
     * no points.
     */
    boolean deleteByWorkout(long workoutId) {
        int result = m_db.delete("SportGraphInfoAccess", "WorkoutID = " + workoutId, null);

        return (result != 0);
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS SportGraphInfoAccess");
    }

    /**
     * Writes one file per workout that has points and returns the files in input order. File
     * indexes count only written files: for workouts [5, 7, 9] where 7 has no points, the files
     * are SportGraphInfo(0).xml and SportGraphInfo(1).xml. A file is listed even if writeXml
     * failed.
     */
    ArrayList<File> exportToXmlFiles(ArrayList<Long> workouts, File dir) {
        File file;
        int fileIndex = 0;
        ArrayList<WorkoutEntry> points;
        ArrayList<File> files = new ArrayList<>();

        for (Long wid : workouts) {
            // Only the database read holds this object's lock; the file write happens outside it.
            synchronized (this) {
                points = getPointsByWorkout(wid);
            }

            if (!points.isEmpty()) {
                String filename = String.format("%s(%d).xml", m_tableName, fileIndex);

                file = new File(dir, filename);
                writeXml(points, file);
                files.add(file);
                fileIndex++;
            }
        }

        return files;
    }

    /**
     * Returns false if no complete Point was parsed, whether the file was empty, unreadable or
     * malformed from its start. A parse error later in the file keeps the points gathered before
     * it. A non-numeric value throws NumberFormatException, which is not caught here, so nothing
     * is inserted.
     */
    boolean importFromXml(File importFile, ArrayList<ExerciseSummary> summaries) {
        FileInputStream inStream = null;
        ArrayList<WorkoutEntry> list = new ArrayList<>();

        try {
            inStream = new FileInputStream(importFile);
            XmlPullParser parser = Xml.newPullParser();

            WorkoutEntry coord = null;
            int eventType;
            String id = null;
            String chartType = null;
            String x = null;
            String y = null;
            // Selects which field the next TEXT event fills: 1 workout_id, 2 chart_type, 3 x, 4 y,
            // 0 none.
            int textType = 0;
            String tag;

            parser.setInput(inStream, "utf-8");
            eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        switch (tag) {
                            case m_pointTag:
                                // A new Point discards any values left over from an earlier
                                // incomplete one.
                                coord = new WorkoutEntry();
                                id = null;
                                chartType = null;
                                x = null;
                                y = null;
                                textType = 0;
                                break;
                            case m_idTag:
                                textType = 1;
                                break;
                            case m_typeTag:
                                textType = 2;
                                break;
                            case m_xTag:
                                textType = 3;
                                break;
                            case m_yTag:
                                textType = 4;
                                break;
                            default:
                                textType = 0;
                                break;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String tempStr = parser.getText();
                        if (textType == 1) {
                            id = tempStr;
                        } else if (textType == 2) {
                            chartType = tempStr;
                        } else if (textType == 3) {
                            x = tempStr;
                        } else if (textType == 4) {
                            y = tempStr;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // Reset on every end tag so that whitespace text between elements does not
                        // overwrite a value already read.
                        textType = 0;
                        tag = parser.getName();
                        if (tag.equals(m_pointTag) && null != coord) {
                            // A Point missing any of its four children is dropped without notice.
                            if (id != null && chartType != null && x != null && y != null) {
                                coord.setWorkoutId(Long.parseLong(id, 10));
                                coord.setType(Long.parseLong(chartType, 10));
                                coord.setX(Long.parseLong(x, 10));
                                coord.setY(Long.parseLong(y, 10));

                                list.add(coord);
                            }
                        }

                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            if (null != inStream)
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // Check if import actually found anything to import
        if (list.size() == 0) {
            return false;
        }

        long workoutId;

        // Update the workout ids: an entry's type holds its workout id, as writeXml and insertPoints take it
        for (WorkoutEntry entry : list) {
            workoutId = lookupWorkoutId(entry.getType(), summaries);
            entry.setType(workoutId);
        }

        // Returns true once points were parsed, even if insertPoints skips every one.
        insertPoints(list);

        return true;
    }

    /**
     * Matches names that start with SportGraphInfo, ignoring case, so SportGraphInfo(3).xml and
     * sportgraphinfo.bak both pass. Names shorter than the prefix are rejected before substring
     * could throw.
     */
    protected boolean isBackupFile(File file) {
        boolean ret;

        if (file.getName().length() < m_tableName.length())
            return false;

        ret = file.getName().substring(0, m_tableName.length()).equalsIgnoreCase(
                m_tableName);

        return ret;
    }

    ArrayList<WorkoutEntry> getPointsByWorkout(long workoutId) {
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        q.setTables("SportGraphInfoAccess");

        q.appendWhere("WorkoutID = " + workoutId);

        ArrayList<WorkoutEntry> points = new ArrayList<>();

        Cursor cursor = q.query(m_db, null, null, null, null, null, "WorkoutID ASC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            points.add(readPoint(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return points;
    }

    /**
     * Returns one chart's points for a workout sorted by XValue ascending, or an empty list when
     * none match.
     */
    protected ArrayList<WorkoutEntry> getPointsByChartType(long workoutId,
                                                             int chartType) {
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();

        q.setTables("SportGraphInfoAccess");
        q.appendWhere("WorkoutID = " + workoutId + " AND ChartType = "
                + chartType);
        ArrayList<WorkoutEntry> coords = new ArrayList<>();

        Cursor cursor = q.query(m_db, null, null, null, null, null, "XValue ASC");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            coords.add(readPoint(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return coords;
    }

    /**
     * Stores every coordinate under the given workout id and chart type and ignores those fields
     * on the entries. Rows are added alongside any existing rows rather than replacing them.
     * Returns false for an empty list.
     */
    boolean insertPointsForChart(long workoutId, int chartType,
                                   ArrayList<WorkoutEntry> coords) {
        if (coords.size() == 0) {
            return false;
        }

        SQLiteStatement dbStmt = m_db.compileStatement("INSERT INTO SportGraphInfoAccess (WorkoutID, ChartType, XValue, YValue) VALUES (?, ?, ?, ?);");

        m_db.beginTransaction();
        for (WorkoutEntry coord : coords) {
            dbStmt.clearBindings();
            dbStmt.bindLong(1, workoutId);
            dbStmt.bindLong(2, chartType);
            dbStmt.bindLong(3, coord.getX());
            dbStmt.bindLong(4, coord.getY());
            dbStmt.execute();
        }
        m_db.setTransactionSuccessful();
        m_db.endTransaction();

        return true;
    }
}
