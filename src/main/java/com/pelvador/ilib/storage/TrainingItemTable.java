/*
 * Stores a training plan's items in the TrainingItem table, keyed by the DayID they belong to and
 * ordered by OrderID, which comes from the list position at insert time. Each item's action items
 * live in TrainingActionTable, linked by the item's _id, so inserting, loading and deleting always
 * go through actionTable after or before the item row as the link needs. The same items can be
 * written to and parsed from XML elements named by the tag fields. readItem reads columns by
 * position, so createTable's column order is part of its contract.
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
import com.pelvador.ilib.storage.TrainingPlan.TrainingItem;

class TrainingItemTable extends RecordLookup {
	
	private final String TAG = TrainingItemTable.class.getSimpleName();
	
	/**
	 * Used as the XML element name for each item, not as the SQL table name; the SQL code spells
	 * "TrainingItem" directly.
	 */
	private final String tableName = "trainingitem";
	private final String styleTag = "style";
	private final String workoutBgnTag = "workoutbgn";
	private final String reachRateTag = "reachrate";
	private final String commentTag = "comment";
	private final String trainingDegreeTag = "trainingdegree";
	private final String workoutTypeTag = "workouttype";
	private final String workoutTypeNameTag = "workouttypename";
	
	private SQLiteDatabase db;
	/**
	 * Built on the same database handle, so item and action rows are written through one
	 * connection.
	 */
	private TrainingActionTable actionTable;
	
	TrainingItemTable(SQLiteDatabase db) {
		this.db = db;
		actionTable = new TrainingActionTable(db);
	}
	
	/**
	 * Reads by position: 0 is _id, 1 (DayID) and 2 (OrderID) are skipped, and 3..9 follow
	 * createTable. The TrainingPlan exists only because TrainingItem is an inner class and needs
	 * an enclosing instance. actionItems are left unset here.
	 */
	private TrainingItem readItem(Cursor cur) {
		
		TrainingPlan plan = new TrainingPlan();
		TrainingItem ti = plan.new TrainingItem();
		
		ti.id = cur.getLong(0);
		ti.trainingStyle = cur.getInt(3);
		ti.workoutBgnTime = cur.getLong(4);
		ti.reachRate = cur.getDouble(5);
		ti.trainingComment = cur.getString(6);
		ti.trainingDegree = cur.getInt(7);
		ti.workoutType = cur.getInt(8);
		ti.workoutTypeName = cur.getString(9);
		
		return ti;
	}
	
	/**
	 * A dayID of -1 or an empty or null list yields false with nothing written. OrderID counts 0,
	 * 1, 2… in list order, so getItemsForDay returns the items in the same order. If one insert
	 * fails, the method returns false, and rows written before it stay in place.
	 */
	boolean insertItems(long dayID, ArrayList<TrainingItem> items) {
		
		if (dayID == -1) {
			return false;
		}
		
		if (items == null || items.size() == 0) {
			return false;
		}
		
		int count = 0;
		for (TrainingItem ti : items) {
			
			ContentValues cv = new ContentValues();
			cv.put("DayID", dayID);
			cv.put("OrderID", count++);
			cv.put("TrainingStyle", ti.trainingStyle);
			cv.put("WorkoutBgnTime", ti.workoutBgnTime);
			cv.put("ReachRate", ti.reachRate);
			cv.put("TrainingComment", ti.trainingComment);
			cv.put("TrainingDegree", ti.trainingDegree);
			cv.put("WorkoutType", ti.workoutType);
			cv.put("WorkoutTypeName", ti.workoutTypeName);
			
			long itemID = db.insert("TrainingItem", null, cv);
			if (itemID == -1) {
				return false;
			}
			
			// Uses the new row id as the link key for this item's actions; the result of this call
			// is not checked.
			actionTable.insertActionItems(itemID, ti.actionItems);
		}
		return true;
	}
	
	/**
	 * Appends one <trainingitem> element per item under parent. Each holds one child per field,
	 * then an <actionitemlist> filled by actionTable; parseItemsXml reads these same tag names
	 * back.
	 */
	void writeItemsXml(Document document, Element parent, ArrayList<TrainingItem> items) {
		for (TrainingItem item : items) {
			
			Element trainingItemElement = document.createElement(tableName);
			
			{
				Element styleElement = document.createElement(styleTag);
				styleElement.appendChild(document.createTextNode(Long.toString(item.trainingStyle)));
				trainingItemElement.appendChild(styleElement);
				
				Element workoutBgnElement = document.createElement(workoutBgnTag);
				workoutBgnElement.appendChild(document.createTextNode(Long.toString(item.workoutBgnTime)));
				trainingItemElement.appendChild(workoutBgnElement);
				
				Element reachRateElement = document.createElement(reachRateTag);
				reachRateElement.appendChild(document.createTextNode(Double.toString(item.reachRate)));
				trainingItemElement.appendChild(reachRateElement);
				
				Element commentElement = document.createElement(commentTag);
				// A null comment is written as empty text, so createTextNode always gets a string.
				String comment = item.trainingComment == null ? "" : item.trainingComment;
				commentElement.appendChild(document.createTextNode(comment));
				trainingItemElement.appendChild(commentElement);
				
				Element degreeElement = document.createElement(trainingDegreeTag);
				degreeElement.appendChild(document.createTextNode(Integer.toString(item.trainingDegree)));
				trainingItemElement.appendChild(degreeElement);
				
				Element workoutTypeElement = document.createElement(workoutTypeTag);
				workoutTypeElement.appendChild(document.createTextNode(Integer.toString(item.workoutType)));
				trainingItemElement.appendChild(workoutTypeElement);
				
				Element workoutTypeNameElement = document.createElement(workoutTypeNameTag);
				String name = item.workoutTypeName == null ? "" : item.workoutTypeName;
				workoutTypeNameElement.appendChild(document.createTextNode(name));
				trainingItemElement.appendChild(workoutTypeNameElement);
			}
			
			Element itemListElement = document.createElement("actionitemlist");
			actionTable.appendActionItems(document, itemListElement, item.actionItems);
			trainingItemElement.appendChild(itemListElement);
			
			parent.appendChild(trainingItemElement);
		}
	}
	
	/**
	 * The column order here fixes the indexes used in readItem.
	 */
	protected void createTable(SQLiteDatabase db) {
		String sql = "create table TrainingItem("
				+ "_id integer primary key autoincrement, "
				+ "DayID integer, "	// 對應到 Training 的 DayID
				+ "OrderID integer, "
				
				+ "TrainingStyle integer, "
				+ "WorkoutBgnTime integer, "
				+ "ReachRate double, "
				+ "TrainingComment text, "
				+ "TrainingDegree integer, "
				+ "WorkoutType integer, "
				+ "WorkoutTypeName text"
				+ ");";
		db.execSQL(sql);
		
	}

	/**
	 * Supports the DayID filters in getItemsForDay and deleteItemsForDay.
	 */
	protected void createIndex(SQLiteDatabase db) {
		String sql;
		sql = "CREATE INDEX TrainingItem_INDEX ON TrainingItem"
				+ " (DayID);";
		db.execSQL(sql);
	}	
	
	protected void dropTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS TrainingItem";
		db.execSQL(sql);
	}
	
	/**
	 * First reads each item of the day to delete its action rows by item _id, then deletes the
	 * item rows. The ids are only reachable while the item rows still exist, which is why the
	 * steps run in this order.
	 */
	void deleteItemsForDay(long dayID) {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("TrainingItem");
		qb.appendWhere("DayID = " + dayID);
		
		String sortOrder = "OrderID ASC";
		
		Cursor cur = qb.query(db, null, null, null, null, null, sortOrder);
		
		cur.moveToFirst();
		while (cur.isAfterLast() == false) {
			
			TrainingItem ti = readItem(cur);
			actionTable.deleteActionItems(ti.id);
			
			cur.moveToNext();
		}
		
		cur.close();
		db.delete("TrainingItem", "DayID=" + dayID, null);
	}
	
	/**
	 * getElementsByTagName matches every descendant <trainingitem>, not only direct children.
	 * Numeric fields go through parseInt, parseLong and parseDouble, so a missing or non-numeric
	 * value throws NumberFormatException and ends the parse. Parsed items carry no database id or
	 * DayID.
	 */
	ArrayList<TrainingItem> parseItemsXml(Element parent) {
		ArrayList<TrainingItem> ret = new ArrayList<TrainingItem>();
		
		NodeList list = parent.getElementsByTagName(tableName);
		TrainingPlan plan = new TrainingPlan();
		if (list != null && list.getLength() > 0) {
			
			for (int i = 0; i < list.getLength(); i++) {
				Element er = (Element) list.item(i);
				
				String style = CommonUtils.getElementText(er, styleTag);
				String workoutBgn = CommonUtils.getElementText(er, workoutBgnTag);
				String reachRate = CommonUtils.getElementText(er, reachRateTag);
				String comment = CommonUtils.getElementText(er, commentTag);
				String degree = CommonUtils.getElementText(er, trainingDegreeTag);
				String workoutType = CommonUtils.getElementText(er, workoutTypeTag);
				String workoutTypeName = CommonUtils.getElementText(er, workoutTypeNameTag);
				
				TrainingItem ti = plan.new TrainingItem();
				ti.trainingStyle = Integer.parseInt(style);
				ti.workoutBgnTime = Long.parseLong(workoutBgn);
				ti.reachRate = Double.parseDouble(reachRate);
				ti.trainingComment = comment;
				ti.trainingDegree = Integer.parseInt(degree);
				ti.workoutType = Integer.parseInt(workoutType);
				ti.workoutTypeName = workoutTypeName;
				ti.actionItems = actionTable.parseActionItems(er);
				
				ret.add(ti);
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the day's items in OrderID order, each with its action items loaded by item id; a
	 * day with no rows gives an empty list.
	 */
	ArrayList<TrainingPlan.TrainingItem> getItemsForDay(long dayID) {

		ArrayList<TrainingItem> ret = new ArrayList<TrainingItem>();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("TrainingItem");
		qb.appendWhere("DayID = " + dayID);

		String sortOrder = "OrderID ASC";

		Cursor cur = qb.query(db, null, null, null, null, null, sortOrder);

		cur.moveToFirst();
		while (cur.isAfterLast() == false) {
			
			TrainingPlan.TrainingItem ti = readItem(cur);
			ti.actionItems = actionTable.loadActionItems(ti.id);
			
			ret.add(ti);
			cur.moveToNext();
		}
		
		cur.close();
		
		return ret;
	}
	
	/**
	 * Returns the first row with this WorkoutBgnTime across all days, lowest OrderID first, or
	 * null if none. Its actionItems are not loaded.
	 */
	TrainingItem getItemByBgnTime(long bgnTime) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("TrainingItem");
		qb.appendWhere("WorkoutBgnTime = " + bgnTime);

		String sortOrder = "OrderID ASC";

		Cursor cur = qb.query(db, null, null, null, null, null, sortOrder);
		TrainingItem ret = null;
		cur.moveToFirst();
		if (cur.isAfterLast() == false) {
			ret = readItem(cur);
		}
		cur.close();
		return ret;
	}
	
	/**
	 * 此函式假定每個 Item 都有對應到資料庫中的一行
	 */
	boolean updateItems(ArrayList<TrainingItem> items) {
		
		// An empty or null list returns false without touching the database.
		if (items == null || items.size() == 0) {
			return false;
		}
		
		for (TrainingItem ti : items) {
			
			ContentValues cv = new ContentValues();
			cv.put("TrainingStyle", ti.trainingStyle);
			cv.put("WorkoutBgnTime", ti.workoutBgnTime);
			cv.put("ReachRate", ti.reachRate);
			cv.put("TrainingComment", ti.trainingComment);
			cv.put("TrainingDegree", ti.trainingDegree);
			cv.put("WorkoutType", ti.workoutType);
			cv.put("WorkoutTypeName", ti.workoutTypeName);
			
			int rows;
			try {
				// Matches on _id only and leaves DayID, OrderID and the action rows unchanged.
				rows = db.update("TrainingItem", cv, "_id=" + ti.id, null);
			} catch (SQLiteException e) {
				
				Logger.f(TAG, e);
				return false;
			}
			
			// Stops at the first item with no matching row. Items already updated before it keep
			// their changes.
			if (rows == 0) return false;
		}
		return true;
	}
}
