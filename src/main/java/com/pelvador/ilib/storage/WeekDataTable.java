/*
 * Stores the ordered week steps of a training plan in the TrainingWeekData table, one row per
 * TrainingPlan.PlanStep linked to its plan by TrainingID, and converts the same steps to and from
 * XML. insertAll and appendToXml number the steps from 0 by list position, and queryByTrainingId
 * reads them back sorted on that number. The row methods use the connection given to the
 * constructor. createTable, createIndex and dropTable act on the database passed to them, which
 * lets DatabaseHelper build an instance with null.
 */
package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.log.Logger;
import app.util.CommonUtils;

public class WeekDataTable extends RecordLookup {

    /**
     * May be null when only the schema methods are used; insertAll, deleteByTrainingId,
     * queryByTrainingId and updateAll need it set.
     */
    private SQLiteDatabase database;

    /**
     * parseFromXml reads back the type, duration and distance tags, so renaming one breaks the
     * round trip; orderTag is only written.
     */
    private final String weekDataTag = "weekdata";
    private final String orderTag = "order";
    private final String typeTag = "type";
    private final String durationTag = "complete_time_duration";
    private final String distanceTag = "complete_distance";

    private final String logTag = WeekDataTable.class.getSimpleName();

    WeekDataTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Reads by column position in createTable's order: 0 _id, 1 TrainingID, 3 WeekType, 4
     * CompleteTimeDuration, 5 CompleteDistance; OrderID at 2 is skipped. The query passes no
     * projection, so all columns come back in that order.
     */
    private TrainingPlan.PlanStep readRow(Cursor cursor) {
        TrainingPlan trainingWeekData = new TrainingPlan();
        // PlanStep is an inner class, so each row needs a TrainingPlan instance to create it.
        TrainingPlan.PlanStep planStep = trainingWeekData.new PlanStep();
        planStep.id = cursor.getLong(0);
        planStep.trainingId = cursor.getLong(1);
        planStep.weekType = cursor.getInt(3);
        planStep.duration = cursor.getLong(4);
        planStep.distance = cursor.getLong(5);
        return planStep;
    }

    boolean insertAll(long trainingId, ArrayList<TrainingPlan.PlanStep> arrWeekData) {
        // A trainingId of -1, a null list or an empty list is refused with false before anything
        // is written.
        if (trainingId == -1 || arrWeekData == null || arrWeekData.size() == 0)
            return false;

        ContentValues contentValues;
        int i = 0;
        for (TrainingPlan.PlanStep trainingItem : arrWeekData) {
            contentValues = new ContentValues();
            contentValues.put("TrainingID", trainingId);
            // OrderID comes from list position, not from the step: a list of three gets 0, 1 and
            // 2. This method opens no transaction, so rows inserted before a failing insert stay.
            contentValues.put("OrderID", i++);
            contentValues.put("WeekType", trainingItem.weekType);
            contentValues.put("CompleteTimeDuration", trainingItem.duration);
            contentValues.put("CompleteDistance", trainingItem.distance);

            if (this.database.insert("TrainingWeekData", null, contentValues) == -1)
                return false;
        }
        return true;
    }

    /**
     * Writes one weekdata element per step, numbering order from 0 as insertAll does; a null list
     * throws NullPointerException.
     */
    void appendToXml(Document document, Element superParent, ArrayList<TrainingPlan.PlanStep> arrWeekData) {
        int n = 0;
        for (TrainingPlan.PlanStep trainingItem : arrWeekData) {
            Element weekdata = document.createElement(this.weekDataTag);
            Element order = document.createElement(this.orderTag);
            order.appendChild(document.createTextNode(Long.toString(n++)));    //orderId
            weekdata.appendChild(order);
            Element type = document.createElement(this.typeTag);
            type.appendChild(document.createTextNode(Long.toString(trainingItem.weekType)));
            weekdata.appendChild(type);
            Element completeTimeDuration = document.createElement(this.durationTag);
            completeTimeDuration.appendChild(document.createTextNode(Long.toString(trainingItem.duration)));
            weekdata.appendChild(completeTimeDuration);
            Element completeDistance = document.createElement(this.distanceTag);
            completeDistance.appendChild(document.createTextNode(Long.toString(trainingItem.distance)));
            weekdata.appendChild(completeDistance);
            superParent.appendChild(weekdata);
        }
    }

    /**
     * Indexes TrainingID, the column that queryByTrainingId and deleteByTrainingId filter on;
     * plain CREATE INDEX fails if the index already exists.
     */
    protected void createIndex(SQLiteDatabase db) {
        String sql = "CREATE INDEX TrainingWeekData_INDEX ON TrainingWeekData (TrainingID);";
        db.execSQL(sql);
    }

    protected void createTable(SQLiteDatabase db) {
        String sql = "create table TrainingWeekData(_id integer primary key autoincrement, "
                + "TrainingID integer, "
                + "OrderID integer, "
                + "WeekType integer, "
                + "CompleteTimeDuration integer, "
                + "CompleteDistance integer);";
        db.execSQL(sql);
    }

    void deleteByTrainingId(long trainingId) {
        this.database.delete("TrainingWeekData", "TrainingID=" + trainingId, null);
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS TrainingWeekData");
    }

    /**
     * Uses only the first element named parentTag, and getElementsByTagName matches weekdata at
     * any depth below it. The order element is not read: list order follows document order, and
     * insertAll renumbers it. A missing type makes Integer.parseInt throw NumberFormatException,
     * while a missing duration or distance leaves the step's default. The id is never set.
     */
    ArrayList<TrainingPlan.PlanStep> parseFromXml(Element parent, String parentTag, long trainingId) {
        ArrayList<TrainingPlan.PlanStep> arrWeekData = new ArrayList<>();

        NodeList nodeListWeekData = parent.getElementsByTagName(parentTag);     //container of the <weekdata> elements
        if (nodeListWeekData == null || nodeListWeekData.getLength() == 0)
            return arrWeekData;
        nodeListWeekData = ((Element) nodeListWeekData.item(0)).getElementsByTagName(this.weekDataTag);

        if (nodeListWeekData == null || nodeListWeekData.getLength() == 0)
            return arrWeekData;

        String weekType;
        String completeDuration;
        String completeDistance;
        for (int i = 0; i < nodeListWeekData.getLength(); i++) {
            Element e = (Element) nodeListWeekData.item(i);
            weekType = CommonUtils.getElementText(e, this.typeTag);
            completeDuration = CommonUtils.getElementText(e, this.durationTag);
            completeDistance = CommonUtils.getElementText(e, this.distanceTag);

            TrainingPlan trainingWeekData = new TrainingPlan();
            TrainingPlan.PlanStep planStep = trainingWeekData.new PlanStep();
            planStep.trainingId = trainingId;
            planStep.weekType = Integer.parseInt(weekType);
            if (completeDuration != null)
                planStep.duration = Long.parseLong(completeDuration);
            if (completeDistance != null)
                planStep.distance = Long.parseLong(completeDistance);

            arrWeekData.add(planStep);
        }
        return arrWeekData;
    }

    /**
     * When no rows match, the cursor is empty and moveToFirst leaves it after the last row, so an
     * empty list comes back.
     */
    ArrayList<TrainingPlan.PlanStep> queryByTrainingId(long trainingId) {
        ArrayList<TrainingPlan.PlanStep> arrWeekData = new ArrayList<>();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("TrainingWeekData");
        queryBuilder.appendWhere("TrainingID = " + trainingId);

        Cursor cursor = queryBuilder.query(
                this.database,
                null,
                null,
                null,
                null,
                null,
                "OrderID ASC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            arrWeekData.add(this.readRow(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return arrWeekData;
    }

    /**
     * Matches rows by each step's id and leaves OrderID unchanged. Returns false at the first step
     * whose update throws or touches no row, such as an id with no row; updates made before that
     * step stay written.
     */
    boolean updateAll(ArrayList<TrainingPlan.PlanStep> arrWeekData) {
        if (arrWeekData == null || arrWeekData.size() == 0)
            return false;
        ContentValues contentValues;
        for (TrainingPlan.PlanStep trainingItem : arrWeekData) {
            contentValues = new ContentValues();
            contentValues.put("TrainingID", trainingItem.trainingId);
            contentValues.put("WeekType", trainingItem.weekType);
            contentValues.put("CompleteTimeDuration", trainingItem.duration);
            contentValues.put("CompleteDistance", trainingItem.distance);

            int r = 0;
            try {
                r = this.database.update("TrainingWeekData", contentValues, "_id=" + trainingItem.id, null);
            } catch (SQLiteException e) {
                Logger.logException(this.logTag, e);
                return false;
            }

            if (r == 0)
                return false;
        }
        return true;
    }
}
