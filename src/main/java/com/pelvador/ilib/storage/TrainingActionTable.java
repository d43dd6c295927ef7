/*
 * Moves the action items of one training item between rows of the TrainingAction SQLite table,
 * in-memory ActionItem objects and XML elements. insertActionItems and loadActionItems write and
 * read rows keyed by TrainingItemID, and readActionItem maps each row by column position, so the
 * column order in createTable, the INSERT column list and the cursor indexes must stay in step.
 * appendActionItems writes items as actionitem elements that parseActionItems reads back through
 * the same tag names. Row operations use the constructor's database handle, while the schema
 * methods act on the database they are passed.
 */
package com.pelvador.ilib.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.util.CommonUtils;
import com.pelvador.ilib.storage.TrainingPlan.ActionItem;

class TrainingActionTable extends RecordLookup {
	/**
	 * XML element names shared by appendActionItems and parseActionItems; renaming one breaks
	 * reading of XML written under the old name.
	 */
	private final String actionItemTag = "actionitem";
	private final String orderTag = "order";
	private final String typeTag = "type";
	private final String isAndTag = "isand";
	private final String condition0Tag = "condition_0";
	private final String condition1Tag = "condition_1";
	private final String condition2Tag = "condition_2";
	private final String condition3Tag = "condition_3";
	private final String condition4Tag = "condition_4";
	private final String condition5Tag = "condition_5";
	private final String condition6Tag = "condition_6";
	private final String condition7Tag = "condition_7";
	private final String boundTypeTag = "bound_type";
	private final String boundUpperTag = "bound_upper";
	private final String boundLowerTag = "bound_lower";
	private final String loopCountTag = "loop_count";
	private final String loopIndexTag = "loop_index";
	private final String trainingStyleTag = "training_style";
	private final String trainingDegreeTag = "training_degree";

	private final String tag = TrainingActionTable.class.getSimpleName();
	/**
	 * Handle used by every row operation; createTable, createIndex and dropTable use their own
	 * argument instead.
	 */
	private SQLiteDatabase database;

	TrainingActionTable(SQLiteDatabase db) {
		database = db;
	}

	/**
	 * Reads one full TrainingAction row; indexes follow createTable's column order with 0 as _id
	 * and 1 as TrainingItemID, so fields run from 2 (ActionType) to 18 (TrainingDegree). A
	 * throwaway TrainingPlan is built only because ActionItem is an inner class that needs an
	 * enclosing instance.
	 */
	private ActionItem readActionItem(Cursor c) {
		TrainingPlan mTrainingPlan = new TrainingPlan();
		ActionItem a = mTrainingPlan.new ActionItem();
		a.type = c.getInt(2);
		// Any stored value above zero reads as true; insertActionItems stores 1 or 0.
		a.isAnd = c.getInt(3) > 0 ? true : false;
		a.conditions[0] = c.getInt(4);
		a.conditions[1] = c.getInt(5);
		a.conditions[2] = c.getInt(6);
		a.conditions[3] = c.getInt(7);
		a.conditions[4] = c.getInt(8);
		a.conditions[5] = c.getInt(9);
		a.conditions[6] = c.getInt(10);
		a.conditions[7] = c.getInt(11);
		a.boundType = c.getInt(12);
		a.boundUpper = c.getLong(13);
		a.boundLower = c.getLong(14);
		a.loopCount = c.getInt(15);
		a.loopIndex = c.getInt(16);
		a.trainingStyle = c.getInt(17);
		a.trainingDegree = c.getInt(18);
		return a;
	}

	/**
	 * Returns false without touching the database when the ID is -1 or the list is null or empty;
	 * otherwise inserts one row per item, in list order, and returns true.
	 */
	boolean insertActionItems(long trainingItemId, ArrayList<ActionItem> items) {
		if (trainingItemId == -1 || items == null || items.size() == 0)
			return false;

		String sql = "INSERT INTO TrainingAction (TrainingItemID, ActionType, IsAndOperation, Condition0, Condition1, Condition2, Condition3, "
				+ "Condition4, Condition5, Condition6, Condition7, BoundType, BoundUpper, BoundLower, "
				+ "LoopCount, LootIndex, TrainingStyle, TrainingDegree) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
		// One compiled statement is reused for every item; bind index n fills the nth name in the
		// column list, so index 1 is TrainingItemID and 16 is LootIndex.
		SQLiteStatement statement = this.database.compileStatement(sql);
		// All rows are committed together once setTransactionSuccessful is called before
		// endTransaction.
		database.beginTransaction();
		for (ActionItem a : items) {
			// Clears the previous item's values so nothing carries over between rows.
			statement.clearBindings();
			statement.bindLong(1, trainingItemId);
			statement.bindLong(2, a.type);
			// Booleans are stored as 1 or 0, which readActionItem turns back with a
			// greater-than-zero test.
			statement.bindLong(3, a.isAnd ? 1 : 0);
			statement.bindLong(4, a.conditions[0]);
			statement.bindLong(5, a.conditions[1]);
			statement.bindLong(6, a.conditions[2]);
			statement.bindLong(7, a.conditions[3]);
			statement.bindLong(8, a.conditions[4]);
			statement.bindLong(9, a.conditions[5]);
			statement.bindLong(10, a.conditions[6]);
			statement.bindLong(11, a.conditions[7]);
			statement.bindLong(12, a.boundType);
			statement.bindLong(13, a.boundUpper);
			statement.bindLong(14, a.boundLower);
			statement.bindLong(15, a.loopCount);
			statement.bindLong(16, a.loopIndex);
			statement.bindLong(17, a.trainingStyle);
			statement.bindLong(18, a.trainingDegree);

			statement.execute();
		}
		database.setTransactionSuccessful();
		database.endTransaction();

		return true;
	}

	/**
	 * Appends one actionitem child per item to itemListNode and returns that same node. Numbers
	 * are written in decimal and isAnd as true or false, the forms the parse calls in
	 * parseActionItems accept.
	 */
	Element appendActionItems(Document doc, Element itemListNode,
			ArrayList<ActionItem> items) {

		// Order numbers restart at 0 on each call, so three items get order 0, 1 and 2;
		// parseActionItems does not read this element and relies on element position instead.
		long i = 0;

		for (ActionItem a : items) {
			Element mElement = doc.createElement(actionItemTag);

			Element orderItem = doc.createElement(orderTag);
			orderItem.appendChild(doc.createTextNode(Long.toString(i++)));
			mElement.appendChild(orderItem);

			Element typeItem = doc.createElement(typeTag);
			typeItem.appendChild(doc.createTextNode(Long.toString(a.type)));
			mElement.appendChild(typeItem);

			Element isAndItem = doc.createElement(isAndTag);
			isAndItem.appendChild(doc.createTextNode(Boolean.toString(a.isAnd)));
			mElement.appendChild(isAndItem);

			Element condition0Item = doc.createElement(condition0Tag);
			condition0Item.appendChild(doc.createTextNode(Long
					.toString(a.conditions[0])));
			mElement.appendChild(condition0Item);

			Element condition1Item = doc.createElement(condition1Tag);
			condition1Item.appendChild(doc.createTextNode(Long
					.toString(a.conditions[1])));
			mElement.appendChild(condition1Item);

			Element condition2Item = doc.createElement(condition2Tag);
			condition2Item.appendChild(doc.createTextNode(Long
					.toString(a.conditions[2])));
			mElement.appendChild(condition2Item);

			Element condition3Item = doc.createElement(condition3Tag);
			condition3Item.appendChild(doc.createTextNode(Long
					.toString(a.conditions[3])));
			mElement.appendChild(condition3Item);

			Element condition4Item = doc.createElement(condition4Tag);
			condition4Item.appendChild(doc.createTextNode(Long
					.toString(a.conditions[4])));
			mElement.appendChild(condition4Item);

			Element condition5Item = doc.createElement(condition5Tag);
			condition5Item.appendChild(doc.createTextNode(Long
					.toString(a.conditions[5])));
			mElement.appendChild(condition5Item);

			Element condition6Item = doc.createElement(condition6Tag);
			condition6Item.appendChild(doc.createTextNode(Long
					.toString(a.conditions[6])));
			mElement.appendChild(condition6Item);

			Element condition7Item = doc.createElement(condition7Tag);
			condition7Item.appendChild(doc.createTextNode(Long
					.toString(a.conditions[7])));
			mElement.appendChild(condition7Item);

			Element boundTypeItem = doc.createElement(boundTypeTag);
			boundTypeItem.appendChild(doc.createTextNode(Long
					.toString(a.boundType)));
			mElement.appendChild(boundTypeItem);

			Element boundUpperItem = doc.createElement(boundUpperTag);
			boundUpperItem.appendChild(doc.createTextNode(Long
					.toString(a.boundUpper)));
			mElement.appendChild(boundUpperItem);

			Element boundLowerItem = doc.createElement(boundLowerTag);
			boundLowerItem.appendChild(doc.createTextNode(Long
					.toString(a.boundLower)));
			mElement.appendChild(boundLowerItem);

			Element loopCountItem = doc.createElement(loopCountTag);
			loopCountItem.appendChild(doc.createTextNode(Long
					.toString(a.loopCount)));
			mElement.appendChild(loopCountItem);

			Element loopIndexItem = doc.createElement(loopIndexTag);
			loopIndexItem.appendChild(doc.createTextNode(Long
					.toString(a.loopIndex)));
			mElement.appendChild(loopIndexItem);

			Element trainingStyleItem = doc.createElement(trainingStyleTag);
			trainingStyleItem.appendChild(doc.createTextNode(Long
					.toString(a.trainingStyle)));
			mElement.appendChild(trainingStyleItem);

			Element trainingDegreeItem = doc.createElement(trainingDegreeTag);
			trainingDegreeItem.appendChild(doc.createTextNode(Long
					.toString(a.trainingDegree)));
			mElement.appendChild(trainingDegreeItem);

			itemListNode.appendChild(mElement);
		}

		return itemListNode;
	}

	/**
	 * Speeds up the per-item lookups in loadActionItems and deleteActionItems, which filter on
	 * TrainingItemID.
	 */
	protected void createIndex(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX TrainingAction_INDEX ON TrainingAction (TrainingItemID);");
	}

	protected void createTable(SQLiteDatabase db) {
		// Column order here fixes the cursor indexes used by readActionItem; adding or moving a
		// column shifts them.
		db.execSQL("create table TrainingAction("
				+ "_id integer primary key autoincrement, "
				+ "TrainingItemID integer, " + "ActionType integer, "
				+ "IsAndOperation integer, " + "Condition0 integer, "
				+ "Condition1 integer, " + "Condition2 integer, "
				+ "Condition3 integer, " + "Condition4 integer, "
				+ "Condition5 integer, " + "Condition6 integer, "
				+ "Condition7 integer, " + "BoundType integer, "
				+ "BoundUpper integer, " + "BoundLower integer, "
				+ "LoopCount integer, " + "LootIndex integer, "
				+ "TrainingStyle integer, " + "TrainingDegree integer" + ");");

	}

	/**
	 * Removes every action row of the given training item; no matching rows is not an error.
	 */
	void deleteActionItems(long trainingItemId) {
		database.delete("TrainingAction", "TrainingItemID=" + trainingItemId,
				null);
	}

	protected void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS TrainingAction");
	}

	/**
	 * Builds one ActionItem per actionitem element found below xmlItemListNode, in document order;
	 * with none found it returns an empty list.
	 */
	ArrayList<ActionItem> parseActionItems(Element xmlItemListNode) {
		ArrayList<ActionItem> result = new ArrayList<ActionItem>();

		// getElementsByTagName searches all descendants, so actionitem elements nested deeper
		// inside the list node are collected too.
		NodeList itemNodeList = xmlItemListNode
				.getElementsByTagName(actionItemTag);
		TrainingPlan mTrainingPlan = new TrainingPlan();

		if (itemNodeList != null && itemNodeList.getLength() > 0) {
			for (int i = 0; i < itemNodeList.getLength(); i++) {
				Element itemNode = (Element) itemNodeList.item(i);

				String strType = CommonUtils.getElementText(itemNode, typeTag);
				String strIsAnd = CommonUtils.getElementText(itemNode, isAndTag);
				String strCondition0 = CommonUtils.getElementText(itemNode,
						condition0Tag);
				String strCondition1 = CommonUtils.getElementText(itemNode,
						condition1Tag);
				String strCondition2 = CommonUtils.getElementText(itemNode,
						condition2Tag);
				String strCondition3 = CommonUtils.getElementText(itemNode,
						condition3Tag);
				String strCondition4 = CommonUtils.getElementText(itemNode,
						condition4Tag);
				String strCondition5 = CommonUtils.getElementText(itemNode,
						condition5Tag);
				String strCondition6 = CommonUtils.getElementText(itemNode,
						condition6Tag);
				String strCondition7 = CommonUtils.getElementText(itemNode,
						condition7Tag);
				String strBoundType = CommonUtils.getElementText(itemNode,
						boundTypeTag);
				String strBoundUpper = CommonUtils.getElementText(itemNode,
						boundUpperTag);
				String strBoundLower = CommonUtils.getElementText(itemNode,
						boundLowerTag);
				String strLoopCount = CommonUtils.getElementText(itemNode,
						loopCountTag);
				String strLoopIndex = CommonUtils.getElementText(itemNode,
						loopIndexTag);
				String strTrainingStyle = CommonUtils.getElementText(itemNode,
						trainingStyleTag);
				String strTrainingDegree = CommonUtils.getElementText(itemNode,
						trainingDegreeTag);

				ActionItem item = mTrainingPlan.new ActionItem();
				// Numeric text that fails to parse throws NumberFormatException out of this
				// method, so one bad element aborts the whole list; isAnd instead becomes false
				// for any text other than true, in any letter case.
				item.type = Integer.parseInt(strType);
				item.isAnd = Boolean.parseBoolean(strIsAnd);
				item.conditions[0] = Long.parseLong(strCondition0);
				item.conditions[1] = Long.parseLong(strCondition1);
				item.conditions[2] = Long.parseLong(strCondition2);
				item.conditions[3] = Long.parseLong(strCondition3);
				item.conditions[4] = Long.parseLong(strCondition4);
				item.conditions[5] = Long.parseLong(strCondition5);
				item.conditions[6] = Long.parseLong(strCondition6);
				item.conditions[7] = Long.parseLong(strCondition7);
				item.boundType = Integer.parseInt(strBoundType);
				item.boundUpper = Long.parseLong(strBoundUpper);
				item.boundLower = Long.parseLong(strBoundLower);
				item.loopCount = Integer.parseInt(strLoopCount);
				item.loopIndex = Integer.parseInt(strLoopIndex);
				item.trainingStyle = Integer.parseInt(strTrainingStyle);
				item.trainingDegree = Integer.parseInt(strTrainingDegree);

				result.add(item);
			}// end for loop
		}

		return result;
	}

	/**
	 * Returns the items stored for one training item; with no matching rows the cursor is already
	 * after the last row, so the loop is skipped and the list is empty.
	 */
	ArrayList<ActionItem> loadActionItems(long trainingItemId) {

		ArrayList<ActionItem> items = new ArrayList<ActionItem>();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("TrainingAction");
		builder.appendWhere("TrainingItemID = " + trainingItemId);
		// A null column list selects all columns in table order, which readActionItem's fixed
		// indexes depend on.
		Cursor cursor = builder.query(database, null, null, null, null, null,
				"TrainingItemID ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ActionItem item = readActionItem(cursor);
			items.add(item);
			cursor.moveToNext();
		}
		cursor.close();

		return items;
	}

}
