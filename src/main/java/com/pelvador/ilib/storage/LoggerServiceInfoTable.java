/*
 * Persists a LoggerServiceInfo as the one and only row of the LoggerServiceInfo SQLite table.
 * loadInfo reads that row back by column position starting after _id, so the column order in
 * createTable and the read order in readRecord must stay aligned. saveInfo writes by column name,
 * inserting when the table is empty, updating when it has one row, and wiping then inserting when
 * it has more. The 37 tip flags are packed into one long column as a bitmask on save and unpacked
 * on load.
 */
package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

/**
 * 當主旨為 i-Logger Service 的狀態是否有保存到 database
 */
class LoggerServiceInfoTable extends RecordLookup {
	private final String TAG = LoggerServiceInfoTable.class.getSimpleName();
	
	private SQLiteDatabase db;
	
	/**
	 * Instance queries use this handle; createTable and dropTable take their own db argument
	 * instead.
	 */
	LoggerServiceInfoTable(SQLiteDatabase db) {
		this.db = db;
	}
	
	protected void onSchemaChange(SQLiteDatabase db) {
	}
	
	/**
	 * Columns are read by position in readRecord, so a new column must be added in the same place
	 * in both methods. The defaults cover rows inserted without those values.
	 */
	protected void createTable(SQLiteDatabase db) {
		String sql = "create table LoggerServiceInfo("
				+ "_id integer primary key autoincrement, "
				+ "RemindSportTimeA integer, "
				+ "RemindSportTimeB integer, "
				+ "RemindGoToBedTimeAuto integer, "
				+ "RemindGoToBedTimeAlarm1 integer, "
				+ "RemindGoToBedTimeAlarm2 integer, "
				+ "RemindGoToBedTimeAlarm3 integer, "
				+ "RemindGoToBedTimeAlarm4 integer, "
				+ "ShowTipMessageTime integer, "
				+ "ShowTipMessageIndex integer, "	// 數據表中只有 一個integer, 這樣我們就只能會用bit operation了
				+ "ArchiveSportsCaloriesTime integer, "
				+ "ArchiveSportsStepsTime integer, "
				+ "ArchiveUVAlertTime integer, "
				+ "OneWeekReportTime integer, "
				+ "UnableSyncDevTime integer, "
				+ "NoSleepDataTime integer, "
				+ "SleepQtyFairTotalTime integer, "
				+ "LastSyncTime integer, "
				+ "ReminderSyncTime integer, "
				+ "PalOneWeekReportTime integer, "
				
				+ "RemindMoveReportTime integer default 0, "
				+ "BgnCheckTime integer default 0, "
				+ "LastCheckTime integer default 0, "
				+ "LastCheckTotalStep integer default -1, "
				
				+ "RemindWeightRecordTime integer default 0, "
				+ "RemindTrainingTime integer default 0, "
				+ "HealthSportReportTime integer default 0, "
				+ "HealthSleepTotalTime integer default 0"
				+ ");";
		db.execSQL(sql);
	}
	
	protected void dropTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS LoggerServiceInfo";
		db.execSQL(sql);
	}
	
	/**
	 * Uses positional getLong starting at index 1 to skip _id. Each call advances offset, so the
	 * setter order below must follow the column order of createTable exactly.
	 */
	private LoggerServiceInfo readRecord(Cursor cur) {
		LoggerServiceInfo info = new LoggerServiceInfo();
		
		int offset = 1;
		info.setRemindSportTimeA(cur.getLong(offset++));
		info.setRemindSportTimeB(cur.getLong(offset++));
		info.setRemindGoToBedTimeAuto(cur.getLong(offset++));
		
		long[] goToBedTimes = new long[4];
		for (int i = 0; i < 4; i++) {
			goToBedTimes[i] = cur.getLong(offset++);
		}
		info.setGoToBedAlarmTimes(goToBedTimes);
		
		info.setShowTipMessageTime(cur.getLong(offset++));
		boolean[] index = new boolean[37];
		// Bit i of the stored long becomes flag i. For example, a mask of 5 (binary 101) sets
		// index[0] and index[2]; bits above 36 are ignored.
		long mask = cur.getLong(offset++);
		for (int i = 0; i < 37; i++) {
			
			if (((mask >> i) & 0x01) == 1) {
				index[i] = true;
			}
		}
		info.setShowTipMessageIndex(index);
		info.setArchiveSportsCaloriesTime(cur.getLong(offset++));
		info.setArchiveSportsStepsTime(cur.getLong(offset++));
		info.setArchiveUvAlertTime(cur.getLong(offset++));
		
		info.setOneWeekReportTime(cur.getLong(offset++));
		info.setUnableSyncDevTime(cur.getLong(offset++));
		info.setNoSleepDataTime(cur.getLong(offset++));
		info.setSleepQtyFairTotalTime(cur.getLong(offset++));
		
		info.setLastSyncTime(cur.getLong(offset++));
		info.setReminderSyncTime(cur.getLong(offset++));
		info.setPalOneWeekReportTime(cur.getLong(offset++));
		
		info.setRemindMoveReportTime(cur.getLong(offset++));
		info.setBgnCheckTime(cur.getLong(offset++));
		info.setLastCheckTime(cur.getLong(offset++));
		info.setLastCheckTotalStep(cur.getLong(offset++));
		
		info.setRemindWeightRecordTime(cur.getLong(offset++));
		
		info.setRemindTrainingTime(cur.getLong(offset++));
		info.setHealthSportReportTime(cur.getLong(offset++));
		info.setHealthSleepTotalTime(cur.getLong(offset++));
		
		return info;
	}
	
	/**
	 * Deletes every row. It reports true only when exactly one row was removed, and saveInfo
	 * ignores the result.
	 */
	private boolean clearAll() {
		return db.delete("LoggerServiceInfo", null, null) == 1;
	}
	
	private long countRows() {
		return DatabaseUtils.queryNumEntries(db, "LoggerServiceInfo");
	}
	
	/**
	 * Only the first row is read. An empty table gives a fresh object with all fields 0, including
	 * lastCheckTotalStep, which is 0 here rather than the column default of -1.
	 */
	LoggerServiceInfo loadInfo() {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("LoggerServiceInfo");
		
		// A null projection returns all columns in table order, which readRecord's positional
		// reads depend on.
		Cursor cur = qb.query(db, null, null, null, null, null, null);
		cur.moveToFirst();
				
		if (cur.isAfterLast()) {
			cur.close();
			return new LoggerServiceInfo();
		}
		
		LoggerServiceInfo info = readRecord(cur);
		cur.close();
		
		return info;
	}
	
	/**
	 * Packs the object into ContentValues by column name, then keeps the table at a single row.
	 * The result is true when one row was inserted or updated.
	 */
	boolean saveInfo(LoggerServiceInfo info) {
		
		ContentValues cv = new ContentValues();
		cv.put("RemindSportTimeA", info.getRemindSportTimeA());
		cv.put("RemindSportTimeB", info.getRemindSportTimeB());
		cv.put("RemindGoToBedTimeAuto", info.getRemindGoToBedTimeAuto());
		
		// Assumes the array has at least four elements; each is written to its own column.
		long[] goToBedTimes = info.getGoToBedAlarmTimes();
		cv.put("RemindGoToBedTimeAlarm1", goToBedTimes[0]);
		cv.put("RemindGoToBedTimeAlarm2", goToBedTimes[1]);
		cv.put("RemindGoToBedTimeAlarm3", goToBedTimes[2]);
		cv.put("RemindGoToBedTimeAlarm4", goToBedTimes[3]);
		
		cv.put("ShowTipMessageTime", info.getShowTipMessageTime());
		boolean[] tips = info.getShowTipMessageIndex();
		long mask = 0;
		for (int i = 0; i < 37; i++) {
			if (tips[i]) {
				// 1L keeps the shift in 64 bits, because an int 1 << 36 would wrap to 16. For
				// example, flags 0 and 36 give mask 1 + 68719476736 = 68719476737.
				mask |= 1L << i;
			}
		}
		
		cv.put("ShowTipMessageIndex", mask);
		cv.put("ArchiveSportsCaloriesTime", info.getArchiveSportsCaloriesTime());
		cv.put("ArchiveSportsStepsTime", info.getArchiveSportsStepsTime());
		cv.put("ArchiveUVAlertTime", info.getArchiveUvAlertTime());
		
		cv.put("OneWeekReportTime", info.getOneWeekReportTime());
		cv.put("UnableSyncDevTime", info.getUnableSyncDevTime());
		
		cv.put("NoSleepDataTime", info.getNoSleepDataTime());
		cv.put("SleepQtyFairTotalTime", info.getSleepQtyFairTotalTime());
		cv.put("LastSyncTime", info.getLastSyncTime());
		cv.put("ReminderSyncTime", info.getReminderSyncTime());
		cv.put("PalOneWeekReportTime", info.getPalOneWeekReportTime());
		
		cv.put("RemindMoveReportTime", info.getRemindMoveReportTime());
		cv.put("BgnCheckTime", info.getBgnCheckTime());
		cv.put("LastCheckTime", info.getLastCheckTime());
		cv.put("LastCheckTotalStep", info.getLastCheckTotalStep());
		
		cv.put("RemindWeightRecordTime", info.getRemindWeightRecordTime());
		
		cv.put("RemindTrainingTime", info.getRemindTrainingTime());
		
		cv.put("HealthSportReportTime", info.getHealthSportReportTime());
		cv.put("HealthSleepTotalTime", info.getHealthSleepTotalTime());
		
		// Row count selects the write path so the table ends up holding exactly one row.
		long count = countRows();
		if (count == 0) {
			long id = db.insert("LoggerServiceInfo", null, cv);
			return id != -1;
			
		} else if (count == 1) {
			// The update has no WHERE clause, so it rewrites every row, which here is the single
			// one; success means exactly one row changed.
			int rows = db.update("LoggerServiceInfo", cv, null, null);
			return rows == 1;
			
		} else {
			
			// More than one row is collapsed by deleting all rows and inserting the current state
			// as the only row.
			clearAll();
			long id = db.insert("LoggerServiceInfo", null, cv);
			return id != -1;
		}
	}

}
