/*
 * Stores message rows in the FitPalsMsgInfo SQLite table and reads them back as MessageRecord
 * objects. createTable and createIndexes define the schema and insert writes one record. The
 * delete methods remove rows by id, sender or receiver. The query methods build a WHERE clause,
 * sort by _date ascending and copy each cursor row through toRecord. Row-level methods use the
 * database given to the constructor, while the schema methods use the database passed to them.
 */
package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

class MessageTable extends RecordLookup {
	private final String logTag;
	private SQLiteDatabase db;
	private final String fileName;
	private final String tableName;
	private final String versionTag;
	private final String messageTag;
	private final String version;

	private final String idTag;
	private final String dateTag;
	private final String senderIdTag;
	private final String receiverIdTag;
	private final String messageColumnTag;
	private final String readTag;

	/**
	 * Sets the text constants and keeps the given database for all row-level calls; it opens or
	 * creates nothing itself.
	 */
	MessageTable(SQLiteDatabase db) {
		fileName = "FitPalsMsgInfo.xml";
		tableName = "FitPalsMsgInfo";
		versionTag = "Version";
		messageTag = "Message";
		version = "1";

		idTag = "id";
		dateTag = "date";
		senderIdTag = "sender_id";
		receiverIdTag = "receiver_id";
		messageColumnTag = "message";
		readTag = "read";

		logTag = MessageTable.class.getSimpleName();
		this.db = db;
	}

	/**
	 * Reads columns by position, so the query must select every column in table order: _id, _date,
	 * SenderID, ReceiverID, Message, Read. Only a stored 1 counts as read; 0 or any other value
	 * gives false.
	 */
	private MessageRecord toRecord(Cursor c) {
		MessageRecord m = new MessageRecord();
		m.setId(c.getLong(0));
		m.setDate(c.getLong(1));
		m.setSenderId(c.getLong(2));
		m.setReceiverId(c.getLong(3));
		m.setMessage(c.getString(4));
		if (c.getInt(5) == 1) {
			m.setRead(true);
		} else {
			m.setRead(false);
		}
		return m;
	}

	/**
	 * BETWEEN includes both ends, so begin 100 and end 200 match dates 100, 150 and 200. The
	 * result is an empty list when nothing matches.
	 */
	private ArrayList<MessageRecord> queryByReadAndRange(int isread, long sender, long receiver, long begin, long end) {
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("FitPalsMsgInfo");
		sqb.appendWhere("Read=" + isread + " AND SenderID=" + sender
				+ " AND ReceiverID=" + receiver + " AND ( _date"
				+ " BETWEEN " + begin + " AND " + end + " )");

		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();

		Cursor c = sqb.query(db, null, null, null, null, null, "_date ASC");

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			messages.add(toRecord(c));
			c.moveToNext();
		}
		c.close();

		return messages;
	}

	long insert(MessageRecord m) {
		final int readVal;

		// The flag is stored as 1 or 0 in the integer Read column, which is the form toRecord and
		// queryUnreadInRange expect.
		if (m.isRead()) {
			readVal = 1;
		} else {
			readVal = 0;
		}

		ContentValues initialValues = new ContentValues();
		initialValues.put("_date", m.getDate());
		initialValues.put("SenderID", m.getSenderId());
		initialValues.put("ReceiverID", m.getReceiverId());
		initialValues.put("Message", m.getMessage());
		initialValues.put("Read", readVal);
		long val = db.insert("FitPalsMsgInfo", null, initialValues);
		// db.insert reports failure as -1; callers of this method get 0 instead.
		if (val == -1) {
			val = 0;
		}
		return val;
	}

	protected void createIndexes(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX FitPalsMsgInfo_INDEX_SENDER_ID ON FitPalsMsgInfo (SenderID);");
		db.execSQL("CREATE INDEX FitPalsMsgInfo_INDEX_RECEIVER_ID ON FitPalsMsgInfo (ReceiverID);");
		db.execSQL("CREATE INDEX FitPalsMsgInfo_INDEX_DATETIME ON FitPalsMsgInfo (_date);");
		db.execSQL("CREATE INDEX FitPalsMsgInfo_INDEX_READ ON FitPalsMsgInfo (Read);");
	}

	protected void createTable(SQLiteDatabase db) {
		// The column order here fixes the positions that toRecord reads.
		db.execSQL("create table FitPalsMsgInfo(_id integer primary key autoincrement, _date integer, SenderID integer, ReceiverID integer, Message text, Read integer);");

	}

	void deleteByReceiver(long receiverId) {
		db.delete("FitPalsMsgInfo", "ReceiverID=" + receiverId, null);
	}

	void deleteBySender(long senderId) {
		db.delete("FitPalsMsgInfo", "SenderID=" + senderId, null);
	}

	void deleteById(long messageId) {
		db.delete("FitPalsMsgInfo", "_id=" + messageId, null);
	}

	protected void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS FitPalsMsgInfo");
	}

	ArrayList<MessageRecord> queryBySender(long senderId) {
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("FitPalsMsgInfo");

		sqb.appendWhere("SenderID=" + senderId);

		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();

		Cursor c = sqb.query(db, null, null, null, null, null, "_date ASC");

		c.moveToFirst();
		while (!c.isAfterLast()) {
			messages.add(toRecord(c));
			c.moveToNext();
		}
		c.close();

		return messages;
	}

	ArrayList<MessageRecord> queryBySenderAndReceiver(long senderId, long receiverId) {
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("FitPalsMsgInfo");
		sqb.appendWhere("SenderID=" + senderId + " AND ReceiverID="
				+ receiverId);

		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();

		Cursor c = sqb.query(db, null, null, null, null, null, "_date ASC");

		c.moveToFirst();
		while (!c.isAfterLast()) {
			messages.add(toRecord(c));
			c.moveToNext();
		}
		c.close();

		return messages;
	}

	/**
	 * Passes 0 for Read, which is the value insert stores for an unread record.
	 */
	ArrayList<MessageRecord> queryUnreadInRange(long sender, long receiver, long begin, long end) {
		return queryByReadAndRange(0, sender, receiver, begin, end);
	}

}
