/*
 * Keeps the waypoint rows of workouts in a SportWaypointInfo SQLite table and moves them to and
 * from XML files, one file per workout. WorkoutSummary fields stand in for the columns in a fixed
 * order: session id as WorkoutID, start time as Time, average and max speed as Latitude and
 * Longitude, and distance as Altitude. Duration goes to Speed, end time to Distance, elapsed time
 * to WayptFlag, sport type to HeartRate and pause time to Duration. readRecord, both insert paths,
 * writeXml and importXml all keep this order. Export queries each workout through queryWaypoints
 * and writes it with writeXml; import pull-parses one file, remaps workout ids through the
 * inherited lookupWorkoutId and inserts the result with insertAll.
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
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SportWaypointTable extends RecordLookup {
    private SQLiteDatabase database;
    private final String logTag = SportWaypointTable.class.getSimpleName();

    private final String tableName = "SportWaypointInfo";
    private final String rootTag = "SportWaypointInfo";
    private final String versionTag = "Version";
    private final String waypointTag = "WaypointInfo";
    private final String versionValue = "1";
    private final String workoutIdTag = "workout_id";
    private final String timeTag = "time";
    private final String latitudeTag = "latitude";
    private final String longitudeTag = "longitude";
    private final String altitudeTag = "altitude";
    private final String speedTag = "speed";
    private final String distanceTag = "distance";
    private final String flagTag = "flag";
    private final String heartRateTag = "heart_rate";
    private final String durationTag = "duration";

    SportWaypointTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Bulk insert for imported waypoints, each carrying its own workout id in the session id
     * field; rows whose session id is 0 are skipped. All rows are committed in one transaction. An
     * empty list returns false before a transaction is begun.
     */
    private boolean insertAll(List<WorkoutSummary> waypointList) {
        if (waypointList.size() == 0) {
            return false;
        }
        SQLiteStatement compileStatement = this.database.compileStatement("INSERT INTO SportWaypointInfo (WorkoutID, Time, Latitude, Longitude, Altitude, Speed, Distance, WayptFlag, HeartRate, Duration) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        this.database.beginTransaction();
        for (WorkoutSummary waypoint : waypointList) {
            if (waypoint.getSessionId() == 0L) {
                continue;
            }

            compileStatement.clearBindings();
            compileStatement.bindLong(1, waypoint.getSessionId());
            compileStatement.bindLong(2, waypoint.getStartTime());
            // Latitude, longitude and altitude are bound as doubles from the speed and distance
            // fields; every other column is bound as a long.
            compileStatement.bindDouble(3, waypoint.getAvgSpeed());
            compileStatement.bindDouble(4, waypoint.getMaxSpeed());
            compileStatement.bindDouble(5, waypoint.getDistance());
            compileStatement.bindLong(6, waypoint.getDuration());
            compileStatement.bindLong(7, waypoint.getEndTime());
            compileStatement.bindLong(8, waypoint.getElapsedTime());
            compileStatement.bindLong(9, waypoint.getSportType());
            compileStatement.bindLong(10, waypoint.getPauseTime());
            compileStatement.execute();
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        return true;
    }

    /**
     * Column 0 is _id, so reading begins at index 1 and follows the create table order. HeartRate
     * is read as an int into the sport type.
     */
    private WorkoutSummary readRecord(Cursor cursor) {
        WorkoutSummary waypoint = new WorkoutSummary();
        waypoint.setSessionId(cursor.getLong(1));
        waypoint.setStartTime(cursor.getLong(2));
        waypoint.setAvgSpeed(cursor.getDouble(3));
        waypoint.setMaxSpeed(cursor.getDouble(4));
        waypoint.setDistance(cursor.getDouble(5));
        waypoint.setDuration(cursor.getLong(6));
        waypoint.setEndTime(cursor.getLong(7));
        waypoint.setElapsedTime(cursor.getLong(8));
        waypoint.setSportType(cursor.getInt(9));
        waypoint.setPauseTime(cursor.getLong(10));
        return waypoint;
    }

    /**
     * Builds the XML by string concatenation. Any existing file is deleted and recreated, so the
     * appending FileWriter starts from an empty file. Numbers use Java's default string form, for
     * example a double 12.5 as "12.5" and a long as its decimal digits. I/O errors are caught and
     * printed.
     */
    private void writeXml(List<WorkoutSummary> list, File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            BufferedWriter buffW = new BufferedWriter(new FileWriter(file, true));
            buffW.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            buffW.append("<" + rootTag + ">");
            buffW.append("<" + versionTag + ">" + versionValue + "</" + versionTag + ">");
            long index = 0;

            for (WorkoutSummary waypoint : list) {
                // Each WaypointInfo element gets an id attribute counting from 0 within this file;
                // importXml does not read it.
                buffW.append("<" + waypointTag + " id=\"" + index + "\">");
                // Child order mirrors the table columns from WorkoutID to Duration.
                buffW.append("<" + workoutIdTag + ">" + waypoint.getSessionId() + "</" + workoutIdTag + ">");
                buffW.append("<" + timeTag + ">" + waypoint.getStartTime() + "</" + timeTag + ">");
                buffW.append("<" + latitudeTag + ">" + waypoint.getAvgSpeed() + "</" + latitudeTag + ">");
                buffW.append("<" + longitudeTag + ">" + waypoint.getMaxSpeed() + "</" + longitudeTag + ">");
                buffW.append("<" + altitudeTag + ">" + waypoint.getDistance() + "</" + altitudeTag + ">");
                buffW.append("<" + speedTag + ">" + waypoint.getDuration() + "</" + speedTag + ">");
                buffW.append("<" + distanceTag + ">" + waypoint.getEndTime() + "</" + distanceTag + ">");
                buffW.append("<" + flagTag + ">" + waypoint.getElapsedTime() + "</" + flagTag + ">");
                buffW.append("<" + heartRateTag + ">" + waypoint.getSportType() + "</" + heartRateTag + ">");
                buffW.append("<" + durationTag + ">" + waypoint.getPauseTime() + "</" + durationTag + ">");
                buffW.append("</" + waypointTag + ">");
                index++;
            }
            buffW.append("</" + rootTag + ">");
            buffW.flush();
            buffW.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the given workoutId to every row, unlike insertAll, which uses each item's session id.
     * No item is skipped here. The other nine columns come from the items in the shared order.
     * Returns false for an empty list, otherwise true after committing one transaction.
     */
    boolean insertForWorkout(long workoutId, List<WorkoutSummary> list) {
        if (list.size() == 0) {
            return false;
        }
        SQLiteStatement compileStatement = this.database.compileStatement("INSERT INTO SportWaypointInfo (WorkoutID, Time, Latitude, Longitude, Altitude, Speed, Distance, WayptFlag, HeartRate, Duration) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        this.database.beginTransaction();
        for (WorkoutSummary workoutSummary : list) {
            compileStatement.clearBindings();
            compileStatement.bindLong(1, workoutId);
            compileStatement.bindLong(2, workoutSummary.getStartTime());
            compileStatement.bindDouble(3, workoutSummary.getAvgSpeed());
            compileStatement.bindDouble(4, workoutSummary.getMaxSpeed());
            compileStatement.bindDouble(5, workoutSummary.getDistance());
            compileStatement.bindLong(6, workoutSummary.getDuration());
            compileStatement.bindLong(7, workoutSummary.getEndTime());
            compileStatement.bindLong(8, workoutSummary.getElapsedTime());
            compileStatement.bindLong(9, workoutSummary.getSportType());
            compileStatement.bindLong(10, workoutSummary.getPauseTime());
            compileStatement.execute();
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        return true;
    }

    /**
     * Indexes WorkoutID, the only column that queryWaypoints and deleteByWorkoutId filter on.
     */
    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX SportWaypointInfo_INDEX ON SportWaypointInfo (WorkoutID);");
    }

    protected void createTable(SQLiteDatabase db) {
        // This column order fixes the cursor indexes used by readRecord and the column list of
        // both insert statements.
        db.execSQL("create table SportWaypointInfo(_id integer primary key autoincrement, WorkoutID integer, Time integer, Latitude double, Longitude double, Altitude double, Speed integer, Distance integer, WayptFlag integer, HeartRate integer, Duration integer);");
    }

    void deleteByWorkoutId(long workoutId) {
        this.database.delete("SportWaypointInfo", "WorkoutID=" + workoutId, null);
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS SportWaypointInfo");
    }

    /**
     * Writes one file per workout that has waypoints, named SportWaypointInfo(n).xml, where n
     * counts only the files actually produced. For ids [5, 7, 9] where 7 has no rows, workout 5
     * goes to SportWaypointInfo(0).xml and workout 9 to SportWaypointInfo(1).xml. The files are
     * returned in that order.
     */
    ArrayList<File> exportFiles(ArrayList<Long> workoutIds, File file) {
        ArrayList files = new ArrayList();
        int fileIndex = 0;
        ArrayList waypoints;
        Iterator<Long> it = workoutIds.iterator();

        while (it.hasNext()) {
            long workoutId = it.next();
            // The query holds this object's lock, so it does not interleave with other code
            // synchronized on the same table object.
            synchronized (this) {
                waypoints = queryWaypoints(workoutId);
            }
            if (!waypoints.isEmpty()) {
                String name = String.format("%s(%d).xml", this.tableName, fileIndex);
                File outFile = new File(file, name);
                writeXml(waypoints, outFile);
                files.add(outFile);
                fileIndex++;
            }
        }
        return files;
    }

    /**
     * Pull-parses one waypoint file into WorkoutSummary objects, then remaps their workout ids and
     * inserts them. The Version element is not checked. A parser or stream exception stops parsing
     * but keeps the waypoints completed before it. The method returns false only when none were
     * completed.
     */
    boolean importXml(File file, ArrayList<ExerciseSummary> wayptList) {
        ArrayList<WorkoutSummary> waypoints = new ArrayList<>();
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(inStream, "utf-8");

            int token = pullParser.getEventType();
            WorkoutSummary workout = null;
            String workoutIdText = null;
            String timeText = null;
            String latitudeText = null;
            String longitudeText = null;
            String altitudeText = null;
            String speedText = null;
            String distanceText = null;
            String flagText = null;
            String heartRateText = null;
            String durationText = null;
            // Child element the next text belongs to: 1 = workout_id ... 10 = duration, 0 = none
            int state = 0;
            // The loop reacts only to start tags, non-whitespace text and WaypointInfo end tags.
            // The text variables collect raw strings, which are parsed only when their waypoint
            // closes.
            while (token != XmlPullParser.END_DOCUMENT) {
                if (token == XmlPullParser.START_TAG) {
                    switch (pullParser.getName()) {
                        case "WaypointInfo":
                            // A new WaypointInfo resets every collected string, so a child missing
                            // from this waypoint cannot inherit the previous waypoint's text.
                            workout = new WorkoutSummary();
                            workoutIdText = null;
                            timeText = null;
                            latitudeText = null;
                            longitudeText = null;
                            altitudeText = null;
                            speedText = null;
                            distanceText = null;
                            flagText = null;
                            heartRateText = null;
                            durationText = null;
                            state = 0;
                            break;
                        case "workout_id":
                            state = 1;
                            break;
                        case "time":
                            state = 2;
                            break;
                        case "latitude":
                            state = 3;
                            break;
                        case "longitude":
                            state = 4;
                            break;
                        case "altitude":
                            state = 5;
                            break;
                        case "speed":
                            state = 6;
                            break;
                        case "distance":
                            state = 7;
                            break;
                        case "flag":
                            state = 8;
                            break;
                        case "heart_rate":
                            state = 9;
                            break;
                        case "duration":
                            state = 10;
                            break;
                        // Any other start tag, such as the root or Version, sets state 0, so its
                        // text, like the version "1", is ignored.
                        default:
                            state = 0;
                            break;
                    }
                } else if (token == XmlPullParser.TEXT && !pullParser.isWhitespace()) {
                    // Text is stored only for the child named by the last recognised start tag.
                    // When one child yields several text events, the last one wins.
                    String attValueString = pullParser.getText();
                    if (state == 1) {
                        workoutIdText = attValueString;
                    }
                    if (state == 2) {
                        timeText = attValueString;
                    }
                    if (state == 3) {
                        latitudeText = attValueString;
                    }
                    if (state == 4) {
                        longitudeText = attValueString;
                    }
                    if (state == 5) {
                        altitudeText = attValueString;
                    }
                    if (state == 6) {
                        speedText = attValueString;
                    }
                    if (state == 7) {
                        distanceText = attValueString;
                    }
                    if (state == 8) {
                        flagText = attValueString;
                    }
                    if (state == 9) {
                        heartRateText = attValueString;
                    }
                    if (state == 10) {
                        durationText = attValueString;
                    }
                } else if (token == XmlPullParser.END_TAG && pullParser.getName().equals("WaypointInfo") && workout != null) {
                    // At the closing WaypointInfo tag the collected strings are parsed into the
                    // summary; a child that was absent leaves its field at the default. The null
                    // check on workout drops an end tag that had no matching start.
                    if (workoutIdText != null) {
                        workout.setSessionId(Long.parseLong(workoutIdText, 10));
                    }
                    if (timeText != null) {
                        workout.setStartTime(Long.parseLong(timeText, 10));
                    }
                    if (latitudeText != null) {
                        workout.setAvgSpeed(Double.parseDouble(latitudeText));
                    }
                    if (longitudeText != null) {
                        workout.setMaxSpeed(Double.parseDouble(longitudeText));
                    }
                    if (altitudeText != null) {
                        workout.setDistance(Double.parseDouble(altitudeText));
                    }
                    if (speedText != null) {
                        workout.setDuration(Long.parseLong(speedText, 10));
                    }
                    if (distanceText != null) {
                        workout.setEndTime(Long.parseLong(distanceText, 10));
                    }
                    if (flagText != null) {
                        workout.setElapsedTime(Long.parseLong(flagText, 10));
                    }
                    if (heartRateText != null) {
                        workout.setSportType(Integer.parseInt(heartRateText, 10));
                    }
                    if (durationText != null) {
                        workout.setPauseTime(Long.parseLong(durationText, 10));
                    }
                    waypoints.add(workout);
                }
                token = pullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        // Runs after the parse whether or not it threw, because the exceptions are caught above.
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (waypoints.size() == 0) {
            return false;
        }
        // Each workout id from the file is replaced by the id that lookupWorkoutId finds in the
        // given list.
        Iterator<WorkoutSummary> it = waypoints.iterator();
        while (it.hasNext()) {
            WorkoutSummary waypoint = it.next();
            // 0 (no local workout) is skipped by insertAll
            long newWorkoutId = lookupWorkoutId(waypoint.getSessionId(), wayptList);
            waypoint.setSessionId(newWorkoutId);
        }
        insertAll(waypoints);
        return true;
    }

    /**
     * 17 is the length of "SportWaypointInfo". Any name that starts with it, ignoring case, is
     * accepted, such as the exported SportWaypointInfo(0).xml. Shorter names return false before
     * substring could throw.
     */
    protected boolean isWaypointFile(File file) {
        if (file.getName().length() < 17) {
            return false;
        }
        return file.getName().substring(0, 17).equalsIgnoreCase("SportWaypointInfo");
    }

    /**
     * Returns the workout's rows sorted by Time ascending. A workout with no rows gives an empty
     * list, which exportFiles treats as nothing to write.
     */
    ArrayList<WorkoutSummary> queryWaypoints(long workoutId) {
        ArrayList waypoints = new ArrayList();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("SportWaypointInfo");
        queryBuilder.appendWhere("WorkoutID = " + workoutId);
        Cursor query = queryBuilder.query(this.database, null, null, null, null, null, "Time ASC");
        for (query.moveToFirst(); !query.isAfterLast(); query.moveToNext()) {
            waypoints.add(readRecord(query));
        }
        query.close();
        return waypoints;
    }
}
