/*
 * Stores the training days of a plan in the TrainingDayData SQLite table and in XML, delegating
 * each day's training items to a TrainingItemTable built on the same database. Saving and loading
 * work top-down: a day row is written or read first, then its items are handled through the day's
 * row ID, and deleteDayData removes items before their day rows. appendDayData and parseDayData
 * mirror each other over daydata elements, each nesting a trainingitemlist handled by the item
 * table. readDayData maps rows by column position, so it must follow the column order in
 * createTable.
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
import com.pelvador.ilib.storage.TrainingPlan.DayData;
import com.pelvador.ilib.storage.TrainingPlan.TrainingItem;

class TrainingDayTable extends RecordLookup {
	private final String dayDataTag = "daydata";
	private final String orderTag = "order";
	private final String yearTag = "year";
	private final String monthTag = "month";
	private final String dayTag = "day";
	private final String weekdayTag = "weekday";
	private final String hardDayTag = "hardday";
	private final String finishedTag = "finished";

	private final String tag = TrainingDayTable.class.getSimpleName();
	private SQLiteDatabase database;

	/**
	 * Item-level storage keyed by day row ID; it shares this class's database handle.
	 */
	private TrainingItemTable itemTable;

	TrainingDayTable(SQLiteDatabase db) {
		database = db;
		itemTable = new TrainingItemTable(db);
	}

	/**
	 * Indexes follow createTable: 0 _id, 1 TrainingID, 2 OrderID, then the date fields, with 7 and
	 * 8 the flag columns where any value above zero reads as true.
	 */
	private DayData readDayData(Cursor c) {
		TrainingPlan mTrainingPlan = new TrainingPlan();
		DayData day = mTrainingPlan.new DayData();
		day.id = c.getLong(0);
		day.trainingId = c.getLong(1);
		day.orderId = c.getLong(2);
		day.year = c.getInt(3);
		day.month = c.getInt(4);
		day.day = c.getInt(5);
		day.weekday = c.getInt(6);
		day.hardDay = c.getInt(7) > 0 ? true : false;
		day.finished = c.getInt(8) > 0 ? true : false;
		return day;
	}

	/**
	 * Inserts days in list order, numbering OrderID from 0 by position and ignoring each day's own
	 * orderId, then inserts that day's items under the new row ID. Returns false on a -1 ID, a
	 * null or empty list, or the first failed day insert; days and items inserted before that
	 * failure stay in the table.
	 */
	boolean insertDayData(long trainingId, ArrayList<DayData> daydataList) {
		if (trainingId == -1 || daydataList == null || daydataList.size() == 0)
			return false;

		int orderID = 0;
		for (DayData day : daydataList) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("TrainingID", trainingId);
			initialValues.put("OrderID", orderID++);
			initialValues.put("TrainingYear", day.year);
			initialValues.put("TrainingMonth", day.month);
			initialValues.put("TrainingDAY", day.day);
			initialValues.put("WeekDay", day.weekday);
			initialValues.put("IsHardDay", day.hardDay);
			initialValues.put("IsFinished", day.finished);
			long dayId = database.insert("TrainingDayData", null,
					initialValues);
			if (dayId == -1)
				return false;

			itemTable.insertItems(dayId, day.items);
		}

		return true;
	}

	/**
	 * Appends one daydata element per day, with order numbers 0, 1, 2 and so on from list position
	 * and booleans as true or false; each day's items go into a nested trainingitemlist element
	 * written by the item table.
	 */
	void appendDayData(Document doc, Element itemListNode,
			ArrayList<DayData> daydatas) {
		long i = 0;

		for (DayData day : daydatas) {
			Element mElement = doc.createElement(dayDataTag);

			Element orderIDItem = doc.createElement(orderTag);
			orderIDItem.appendChild(doc.createTextNode(Long.toString(i++)));
			mElement.appendChild(orderIDItem);

			Element yearItem = doc.createElement(yearTag);
			yearItem.appendChild(doc.createTextNode(Long.toString(day.year)));
			mElement.appendChild(yearItem);

			Element monthItem = doc.createElement(monthTag);
			monthItem.appendChild(doc.createTextNode(Long.toString(day.month)));
			mElement.appendChild(monthItem);

			Element dayItem = doc.createElement(dayTag);
			dayItem.appendChild(doc.createTextNode(Long.toString(day.day)));
			mElement.appendChild(dayItem);

			Element weekdayItem = doc.createElement(weekdayTag);
			weekdayItem.appendChild(doc.createTextNode(Long.toString(day.weekday)));
			mElement.appendChild(weekdayItem);

			Element hardDayItem = doc.createElement(hardDayTag);
			hardDayItem.appendChild(doc.createTextNode(Boolean.toString(day.hardDay)));
			mElement.appendChild(hardDayItem);

			Element finishedItem = doc.createElement(finishedTag);
			finishedItem.appendChild(doc
					.createTextNode(Boolean.toString(day.finished)));
			mElement.appendChild(finishedItem);

			Element itemsItem = doc
					.createElement("trainingitemlist");
			itemTable.writeItemsXml(doc, itemsItem, day.items);
			mElement.appendChild(itemsItem);

			itemListNode.appendChild(mElement);
		}
	}

	protected void createIndex(SQLiteDatabase db) {
		String sql = "CREATE INDEX TrainingDayData_INDEX ON TrainingDayData (TrainingID);";
		db.execSQL(sql);
	}

	protected void createTable(SQLiteDatabase db) {
		db.execSQL("create table TrainingDayData("
				+ "_id integer primary key autoincrement, "
				+ "TrainingID integer, " + "OrderID integer, "
				+ "TrainingYear integer, " + "TrainingMonth integer, "
				+ "TrainingDAY integer, " + "WeekDay integer, "
				+ "IsHardDay integer, " + "IsFinished integer" + ");");
	}

	/**
	 * Items are deleted first by walking this training's day rows, because the day IDs that
	 * deleteItemsForDay needs come only from these rows and must be read before the rows are
	 * deleted.
	 */
	void deleteDayData(long trainingId) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("TrainingDayData");
		builder.appendWhere("TrainingID = " + trainingId);
		Cursor cursor = builder.query(database, null, null, null, null, null,
				"_id ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DayData day = readDayData(cursor);
			itemTable.deleteItemsForDay(day.id);
			cursor.moveToNext();
		}
		cursor.close();

		database.delete("TrainingDayData", "TrainingID=" + trainingId, null);
	}

	protected void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS TrainingDayData");
	}

	/**
	 * Reads days from the first element named nodeTag under mRootNode, returning an empty list
	 * when that element or every daydata element is missing. The order element is not read, so
	 * orderId and id stay at their defaults; insertDayData numbers days again by position.
	 */
	ArrayList<DayData> parseDayData(Element mRootNode, String nodeTag,
			long trainingId) {
		ArrayList<DayData> result = new ArrayList<DayData>();

		NodeList daysListNodeList = mRootNode.getElementsByTagName(nodeTag);
		if(daysListNodeList==null || daysListNodeList.getLength()==0){
			return result;
		}
		
		Element mDayDatasNode = (Element) daysListNodeList.item(0);

		NodeList itemNodeList = mDayDatasNode
				.getElementsByTagName(dayDataTag);

		if (itemNodeList == null || itemNodeList.getLength() == 0) {
			return result;
		}

		for (int i = 0; i < itemNodeList.getLength(); i++) {
			Element itemNode = (Element) itemNodeList.item(i);

			String strYear = CommonUtils.getElementText(itemNode, yearTag);
			String strMonth = CommonUtils.getElementText(itemNode, monthTag);
			String strDay = CommonUtils.getElementText(itemNode, dayTag);
			String strWeekday = CommonUtils.getElementText(itemNode, weekdayTag);
			String strHardDay = CommonUtils.getElementText(itemNode, hardDayTag);
			String strFinished = CommonUtils.getElementText(itemNode,
					finishedTag);

			TrainingPlan mTrainingPlan = new TrainingPlan();
			DayData day = mTrainingPlan.new DayData();
			day.trainingId = trainingId;
			// Non-numeric date text makes parseInt throw NumberFormatException, which ends the
			// whole parse; flags become false for any text other than true.
			day.year = Integer.parseInt(strYear);
			day.month = Integer.parseInt(strMonth);
			day.day = Integer.parseInt(strDay);
			day.weekday = Integer.parseInt(strWeekday);
			day.hardDay = Boolean.parseBoolean(strHardDay);
			day.finished = Boolean.parseBoolean(strFinished);
			day.items = itemTable.parseItemsXml(itemNode);
			result.add(day);
		}// End Of Days Loop

		return result;
	}

	/**
	 * Returns days sorted by OrderID, which is their insertion-list position, each with its items
	 * loaded by day row ID; no rows gives an empty list.
	 */
	ArrayList<DayData> loadDayData(long trainingId) {
		ArrayList<DayData> days = new ArrayList<DayData>();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("TrainingDayData");
		builder.appendWhere("TrainingID = " + trainingId);
		Cursor cursor = builder.query(database, null, null, null, null, null,
				"OrderID ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DayData day = readDayData(cursor);
			day.items = itemTable.getItemsForDay(day.id);
			days.add(day);
			cursor.moveToNext();
		}
		cursor.close();
		return days;
	}

	TrainingItem loadItem(long id) {
		return itemTable.getItemByBgnTime(id);
	}

	/**
	 * Overwrites every column of the row whose _id equals data.id; returns true only if a row
	 * changed, so an ID with no row gives 0 and false. SQLite errors are logged and reported as
	 * false instead of thrown.
	 */
	boolean updateDayData(DayData data) {
		ContentValues args = new ContentValues();
		args.put("TrainingID", data.trainingId);
		args.put("OrderID", data.orderId);
		args.put("TrainingYear", data.year);
		args.put("TrainingMonth", data.month);
		args.put("TrainingDAY", data.day);
		args.put("WeekDay", data.weekday);
		args.put("IsHardDay", data.hardDay);
		args.put("IsFinished", data.finished);
		try {
			return 0 != database.update("TrainingDayData", args, "_id="
					+ data.id, null);
		} catch (SQLiteException e) {
			Logger.error(tag, e);
			return false;
		}
	}

	boolean saveItems(ArrayList<TrainingItem> items) {
		return itemTable.updateItems(items);
	}
}
