/*
 * Stores training plans in the TrainingInfo SQLite table and coordinates two companion tables,
 * TrainingDayTable and WeekDataTable, that hold each plan's day and week entries keyed by the
 * plan's row id. insert, replace and deleteById change both the plan row and its entries. findById
 * and queryBetween also load the entries, while queryAll, findLatest and findByStatus return plan
 * rows alone. Plans can be exported to one XML file, whose root holds a Version element and one
 * training element per plan, and read back from it. Import runs in one transaction: each plan is
 * first inserted to get an id, then rewritten through replace.
 */
package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.log.Logger;
import app.util.CommonUtils;

class TrainingTable extends RecordLookup {
	private SQLiteDatabase db;
	/**
	 * Companion tables for week and day entries. Both are built on this table's database, so
	 * during import they join the same transaction.
	 */
	private WeekDataTable weekTable;
	private TrainingDayTable dayTable;
	private final String logTag;
	/**
	 * Name of the export file; isTrainingFile compares file names against it, ignoring case.
	 */
	private final String fileName;
	private final String tableName;
	private final String versionTag;
	private final String trainingTag;
	/**
	 * Written into every export, and the Version text must match it exactly on import.
	 */
	private final String version;

	private final String idTag;
	private final String createDateTag;
	private final String nameTag;
	private final String goalTag;
	private final String levelTag;
	private final String hardDayTag;
	private final String statusTag;
	private final String dayDataTag;
	private final String weekDataTag;
	private final String endTimeTag;
	private final String durationTag;
	private final String distanceTag;
	private final String weightDiffTag;
	private final String totalCountTag;
	private final String finishCountTag;
	private final String beginYearTag;
	private final String beginMonthTag;
	private final String beginDayTag;
	private final String endYearTag;
	private final String endMonthTag;
	private final String endDayTag;

	TrainingTable(SQLiteDatabase db) {
		fileName = "TrainingInfo.xml";
		tableName = "TrainingInfo";
		versionTag = "Version";
		trainingTag = "training";
		version = "1";
		idTag = "id";
		createDateTag = "create_date";
		nameTag = "name";
		goalTag = "goal";
		levelTag = "level";
		hardDayTag = "hard_day";
		statusTag = "status";
		dayDataTag = "daydatalist";
		weekDataTag = "weekdatalist";
		endTimeTag = "training_end_time";
		durationTag = "complete_time_duration";
		distanceTag = "complete_distance";
		weightDiffTag = "weight_diff";
		totalCountTag = "total_count";
		finishCountTag = "finish_count";
		beginYearTag = "bgn_year";
		beginMonthTag = "bgn_month";
		beginDayTag = "bgn_day";
		endYearTag = "end_year";
		endMonthTag = "end_month";
		endDayTag = "end_day";

		logTag = TrainingTable.class.getSimpleName();
		this.db = db;
		// Both companion tables get the same database handle, so their calls take part in any
		// transaction opened on this.db.
		dayTable = new TrainingDayTable(this.db);
		weekTable = new WeekDataTable(this.db);
	}

	/**
	 * Maps a row by position and assumes all columns are selected in table order: 0 _id, 1
	 * CreateTime, 2 TrainingName, 3 SportGoal, 4 StrengthLevel, then HardDay at 5 through EndDay
	 * at 18. Day and week entries are not loaded here; callers that need them set them afterwards.
	 */
	private TrainingPlan toRecord(Cursor c) {
		TrainingPlan tp = new TrainingPlan();
		tp.setBasics(c.getLong(0), c.getString(2), c.getInt(3), c.getInt(4));
		tp.setCreateTime(c.getLong(1));
		tp.setHardDay(c.getInt(5));
		tp.setStatus(c.getInt(6));
		tp.setEndTime(c.getLong(7));
		tp.setDuration(c.getLong(8));
		tp.setDistance(c.getLong(9));
		tp.setWeightDiff(c.getInt(10));
		tp.setTotalCount(c.getInt(11));
		tp.setFinishCount(c.getInt(12));
		tp.setBeginYear(c.getInt(13));
		tp.setBeginMonth(c.getInt(14));
		tp.setBeginDay(c.getInt(15));
		tp.setEndYear(c.getInt(16));
		tp.setEndMonth(c.getInt(17));
		tp.setEndDay(c.getInt(18));
		return tp;
	}

	protected void createIndexes(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX TrainingInfo_INDEX ON TrainingInfo (CreateTime);");
	}

	protected void createTable(SQLiteDatabase db) {
		// Changing the column order shifts the positions that toRecord reads.
		db.execSQL("create table TrainingInfo(_id integer primary key autoincrement, CreateTime integer, TrainingName text, SportGoal integer, StrengthLevel integer, HardDay integer, TrainingStatus integer, TrainingEndTime integer, CompleteTimeDuration integer, CompleteDistance integer, WeightDiff integer, TotalCount integer, FinishedCount integer, BgnYear integer, BgnMonth integer, BgnDay integer, EndYear integer, EndMonth integer, EndDay integer);");
	}

	/**
	 * Writes the plan row first, because the companion entries need its generated id as their key.
	 */
	long insert(TrainingPlan plan) {

		ContentValues initialValues = new ContentValues();

		initialValues.put("CreateTime", plan.getCreateTime());
		initialValues.put("TrainingName", plan.getName());
		initialValues.put("SportGoal", plan.getGoal());
		initialValues.put("StrengthLevel", plan.getLevel());
		initialValues.put("HardDay", plan.getHardDay());

		initialValues.put("TrainingStatus", plan.getStatus());
		initialValues.put("TrainingEndTime", plan.getEndTime());
		initialValues.put("CompleteTimeDuration", plan.getDuration());
		initialValues.put("CompleteDistance", plan.getDistance());
		initialValues.put("WeightDiff", plan.getWeightDiff());
		initialValues.put("TotalCount", plan.getTotalCount());
		initialValues.put("FinishedCount", plan.getFinishCount());
		initialValues.put("BgnYear", plan.getBeginYear());
		initialValues.put("BgnMonth", plan.getBeginMonth());
		initialValues.put("BgnDay", plan.getBeginDay());
		initialValues.put("EndYear", plan.getEndYear());
		initialValues.put("EndMonth", plan.getEndMonth());
		initialValues.put("EndDay", plan.getEndDay());

		final long val = db.insert("TrainingInfo", null, initialValues);
		
		// it was not inserted properly, so do not insert the training detail information
		if(val == -1){
			return val;
		}
			
		dayTable.insertDayData(val, plan.getDayItems());
		weekTable.insertAll(val, plan.getWeekItems());
		return val;
	}

	/**
	 * Removes day and week entries before the plan row, so no entries stay keyed to an id that no
	 * longer exists.
	 */
	void deleteById(long trainingId) {
		dayTable.deleteDayData(trainingId);
		weekTable.deleteByTrainingId(trainingId);
		db.delete("TrainingInfo", "_id=" + trainingId, null);
	}

	/**
	 * Selects plans whose CreateTime lies between begin and end, both ends included, and deletes
	 * each one with its entries. queryBetween also loads every plan's entries, but this method
	 * only uses the ids.
	 */
	void deleteRange(long begin, long end) {
		ArrayList<TrainingPlan> trainings = queryBetween(begin, end);
		for (TrainingPlan training : trainings) {
			deleteById(training.getId());
		}
	}

	protected void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS TrainingInfo");
	}

	/**
	 * Returns a list with the one file, or an empty list when building or writing the XML fails
	 * (the error is only printed).
	 */
	ArrayList<File> exportToXml(long begin, long end, File path) {		
		// Only plans whose CreateTime falls between begin and end, both included, are exported, in
		// ascending CreateTime order.
		ArrayList<TrainingPlan> trainings = queryBetween(begin, end);
		
		ArrayList<File> files = new ArrayList<File>();
		File xmlFile = new File(path, fileName);
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// This local db is the XML builder and hides the database field inside the try block.
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			
			// The root element is named after the table, and its first child is the Version
			// element that importFromXml checks.
			Element root = doc.createElement(tableName);
			doc.appendChild(root);
			
			Element version3 = doc.createElement(versionTag);
			version3.appendChild(doc.createTextNode(version));
			root.appendChild(version3);
			int nodeNumber = 0;
			
			for (TrainingPlan training : trainings) {
				
				Element trainingElement = doc.createElement(trainingTag);
				Attr id3 = doc.createAttribute(idTag);
				// The id attribute is the plan's position in this export (0 for the first, 1 for
				// the second and so on), not its database row id, and importFromXml never reads
				// it.
				id3.setValue(String.valueOf(nodeNumber++));
				trainingElement.setAttributeNode(id3);
				
				// Create Date
				Element createDate = doc.createElement(createDateTag);
				createDate.appendChild(doc.createTextNode(Long.toString(training.getCreateTime())));
				trainingElement.appendChild(createDate);

				// Training Name
				Element name = doc.createElement(nameTag);
				String name2 = training.getName();
				// A null name is written as an empty element rather than left out, so each value
				// element that importFromXml looks up is present.
				if (name2 == null) {
					name2 = "";
				}
				name.appendChild(doc.createTextNode(name2));
				trainingElement.appendChild(name);

				// goal
				Element goal = doc.createElement(goalTag);
				// Long.toString writes plain decimal digits, which importFromXml reads back with
				// Integer.parseInt.
				goal.appendChild(doc.createTextNode(Long.toString(training.getGoal())));
				trainingElement.appendChild(goal);

				// level
				Element level = doc.createElement(levelTag);
				level.appendChild(doc.createTextNode(Long.toString(training.getLevel())));
				trainingElement.appendChild(level);

				// hard_day
				Element hard_day = doc.createElement(hardDayTag);
				hard_day.appendChild(doc.createTextNode(Long.toString(training.getHardDay())));
				trainingElement.appendChild(hard_day);

				// status
				Element status = doc.createElement(statusTag);
				status.appendChild(doc.createTextNode(Long.toString(training.getStatus())));
				trainingElement.appendChild(status);

				// Training End Time
				Element endTime = doc.createElement(endTimeTag);
				endTime.appendChild(doc.createTextNode(Long.toString(training.getEndTime())));
				trainingElement.appendChild(endTime);

				// Time Duration
				Element completeTimeDuration = doc.createElement(durationTag);
				completeTimeDuration.appendChild(doc.createTextNode(Long.toString(training.getDuration())));
				trainingElement.appendChild(completeTimeDuration);

				// Distance
				Element completeDistance = doc.createElement(distanceTag);
				completeDistance.appendChild(doc.createTextNode(Long.toString(training.getDistance())));
				trainingElement.appendChild(completeDistance);

				// Weight Diff
				Element weightDiff = doc.createElement(weightDiffTag);
				weightDiff.appendChild(doc.createTextNode(Integer.toString(training.getWeightDiff())));
				trainingElement.appendChild(weightDiff);

				// Total Count
				Element totalCount = doc.createElement(totalCountTag);
				totalCount.appendChild(doc.createTextNode(Integer.toString(training.getTotalCount())));
				trainingElement.appendChild(totalCount);

				// Finish Count
				Element finishCount = doc.createElement(finishCountTag);
				finishCount.appendChild(doc.createTextNode(Integer.toString(training.getFinishCount())));
				trainingElement.appendChild(finishCount);

				// Begin Year
				Element beginYear = doc.createElement(beginYearTag);
				beginYear.appendChild(doc.createTextNode(Integer.toString(training.getBeginYear())));
				trainingElement.appendChild(beginYear);

				// Begin Month
				Element beginMonth = doc.createElement(beginMonthTag);
				beginMonth.appendChild(doc.createTextNode(Integer.toString(training.getBeginMonth())));
				trainingElement.appendChild(beginMonth);

				// Begin Day
				Element beginDay = doc.createElement(beginDayTag);
				beginDay.appendChild(doc.createTextNode(Integer.toString(training.getBeginDay())));
				trainingElement.appendChild(beginDay);

				// End Year
				Element endYear = doc.createElement(endYearTag);
				endYear.appendChild(doc.createTextNode(Integer.toString(training.getEndYear())));
				trainingElement.appendChild(endYear);

				// End Month
				Element endMonth = doc.createElement(endMonthTag);
				endMonth.appendChild(doc.createTextNode(Integer.toString(training.getEndMonth())));
				trainingElement.appendChild(endMonth);

				// End Day
				Element endDay = doc.createElement(endDayTag);
				endDay.appendChild(doc.createTextNode(Integer.toString(training.getEndDay())));
				trainingElement.appendChild(endDay);

				// DayDataList
				Element dayDataList = doc.createElement(dayDataTag);
				// The companion tables write each plan's day and week entries into their own list
				// elements, and importFromXml hands those elements back to them for parsing.
				dayTable.appendDayData(doc, dayDataList, training.getDayItems());
				trainingElement.appendChild(dayDataList);

				// WeekDataList
				Element weekDataList = doc.createElement(weekDataTag);
				weekTable.appendToXml(doc, weekDataList, training.getWeekItems());
				trainingElement.appendChild(weekDataList);
				
				root.appendChild(trainingElement);
			}
			
			// The default transformer copies the DOM to the file unchanged. The file is added to
			// the result only after transform returns without an exception.
			TransformerFactory tff = TransformerFactory.newInstance();
            Transformer tf = tff.newTransformer();
            tf.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(xmlFile)));
            files.add(xmlFile);

		} catch (ParserConfigurationException e) {
			
			e.printStackTrace();
		} catch (TransformerException e) {
			
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		}
		return files;
	}

	
	/**
	 * Returns true when every training element was stored, or when the version matches and the
	 * file holds no training element. Returns false on a version mismatch or any caught parse, I/O
	 * or number error.
	 */
	boolean importFromXml(File path) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// exported files carry no DOCTYPE, so refusing one blocks external entities
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// A file that cannot be read or holds malformed XML ends up in the IOException or
			// SAXException handler.
			Document doc = db.parse(path);
			
			Element root = doc.getDocumentElement();
			String version2 = CommonUtils.getElementText(root, versionTag);
			
			// Files with a missing or different Version are rejected and return false.
			if(version2 == null || !version2.equals(version))
				return false;
			
			// getElementsByTagName matches training elements at any depth, in document order, so
			// elements nested inside the day or week lists must not use that tag.
			NodeList trainingList = root.getElementsByTagName(trainingTag);
			if(trainingList == null || trainingList.getLength()<=0 )
				return true;
			
			
			// this.db is named explicitly because the local db here is the XML builder. The
			// companion tables share this database, so their inserts belong to the same
			// transaction.
			this.db.beginTransaction();
			try {
			for(int i=0; i<trainingList.getLength(); i++){
				
				Element trainingElement = (Element)trainingList.item(i);
				
				String createDate = CommonUtils.getElementText(trainingElement, createDateTag);
				String name = CommonUtils.getElementText(trainingElement, nameTag);
				String goal = CommonUtils.getElementText(trainingElement, goalTag);
				String level = CommonUtils.getElementText(trainingElement, levelTag);
				String hardDay = CommonUtils.getElementText(trainingElement, hardDayTag);
				String status = CommonUtils.getElementText(trainingElement, statusTag);
				String endTime = CommonUtils.getElementText(trainingElement, endTimeTag);
				String duration = CommonUtils.getElementText(trainingElement, durationTag);
				String distance = CommonUtils.getElementText(trainingElement, distanceTag);
				String weightDiff = CommonUtils.getElementText(trainingElement, weightDiffTag);
				String totalCount = CommonUtils.getElementText(trainingElement, totalCountTag);
				String finishCount = CommonUtils.getElementText(trainingElement, finishCountTag);
				String beginYear = CommonUtils.getElementText(trainingElement, beginYearTag);
				String beginMonth = CommonUtils.getElementText(trainingElement, beginMonthTag);
				String beginDay = CommonUtils.getElementText(trainingElement, beginDayTag);
				String endYear = CommonUtils.getElementText(trainingElement, endYearTag);
				String endMonth = CommonUtils.getElementText(trainingElement, endMonthTag);
				String endDay = CommonUtils.getElementText(trainingElement, endDayTag);
				
				TrainingPlan trainingPlan = new TrainingPlan();
				// A missing or non-numeric field makes parseInt or parseLong throw
				// NumberFormatException, which rolls back the whole import.
				trainingPlan.setBasics(0L, name, Integer.parseInt(goal), Integer.parseInt(level));
				
				// Only name, goal and level are set before this insert. The row exists to give the
				// id that the parsed day and week entries are keyed to. The other fields are set
				// afterwards and written by replace.
				long id = insert(trainingPlan);
				
				trainingPlan.setCreateTime(Long.parseLong(createDate));
				trainingPlan.setHardDay(Integer.parseInt(hardDay));
				trainingPlan.setStatus(Integer.parseInt(status));
				trainingPlan.setEndTime(Long.parseLong(endTime));
				trainingPlan.setDuration(Long.parseLong(duration));
				trainingPlan.setDistance(Long.parseLong(distance));
				trainingPlan.setWeightDiff(Integer.parseInt(weightDiff));
				trainingPlan.setTotalCount(Integer.parseInt(totalCount));
				trainingPlan.setFinishCount(Integer.parseInt(finishCount));
				trainingPlan.setBeginYear(Integer.parseInt(beginYear));
				trainingPlan.setBeginMonth(Integer.parseInt(beginMonth));
				trainingPlan.setBeginDay(Integer.parseInt(beginDay));
				trainingPlan.setEndYear(Integer.parseInt(endYear));
				trainingPlan.setEndMonth(Integer.parseInt(endMonth));
				trainingPlan.setEndDay(Integer.parseInt(endDay));
				
				
				// Both companion parsers receive the new id, so the entries they build already
				// point at this plan.
				ArrayList<TrainingPlan.DayData> dayDataArray = dayTable.parseDayData(trainingElement, dayDataTag, id);
				ArrayList<TrainingPlan.PlanStep> weekArray = weekTable.parseFromXml(trainingElement, weekDataTag, id);
				
				trainingPlan.setDayItems(dayDataArray);
				trainingPlan.setWeekItems(weekArray);
				
				// replace rewrites every column of the row and swaps the entries created by insert
				// for the parsed ones.
				replace(id, trainingPlan);
			}
			this.db.setTransactionSuccessful();
			} finally {
				this.db.endTransaction();
			}
			return true;
			
		} catch (ParserConfigurationException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			
			e.printStackTrace();
		}
		
		// Reached only after a parse, I/O or number error.
		return false;
	}
	
	protected boolean isTrainingFile(File file){
		
		String name = file.getName();
		// Compares only the file name, ignoring case and directory, so both TrainingInfo.xml and
		// traininginfo.XML match.
		if (name.equalsIgnoreCase(fileName)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns every plan by ascending CreateTime without day or week entries, or an empty list
	 * when the table is empty.
	 */
	ArrayList<TrainingPlan> queryAll() {
		ArrayList<TrainingPlan> trainings = new ArrayList<TrainingPlan>();

		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("TrainingInfo");

		Cursor c = sqb.query(db, null, null, null, null, null, "CreateTime ASC");

		c.moveToFirst();
		while (!c.isAfterLast()) {
			trainings.add(toRecord(c));
			c.moveToNext();
		}
		c.close();

		return trainings;
	}

	/**
	 * Returns the plan with the largest CreateTime, without entries, or null when the table is
	 * empty.
	 */
	TrainingPlan findLatest() {
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("TrainingInfo");

		Cursor c = sqb.query(db, null, null, null, null, null, "CreateTime DESC");

		c.moveToFirst();
		if (c.isAfterLast()) {
			c.close();
			return null;
		}

		TrainingPlan tp = toRecord(c);
		c.close();
		return tp;
	}
	
	/**
	 * Returns the most recently created plan whose TrainingStatus equals intStatus, without
	 * entries, or null when no plan has that status.
	 */
	TrainingPlan findByStatus(int intStatus){
		
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("TrainingInfo");
		sqb.appendWhere("TrainingStatus = " + intStatus); 
		Cursor c = sqb.query(db, null, null, null, null, null, "CreateTime DESC");

		c.moveToFirst();
		if (c.isAfterLast()) {
			c.close();
			return null;
		}

		TrainingPlan tp = toRecord(c);
		
		c.close();
		
		return tp;
	}

	/**
	 * Unlike the other finders, this also loads the plan's day and week entries. It returns null
	 * when no row has this id.
	 */
	TrainingPlan findById(long id) {
		// Get the training information from the database
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("TrainingInfo");
		sqb.appendWhere("_id = " + id);
		Cursor c = sqb.query(db, null, null, null, null, null, null);

		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		c.moveToFirst();
		TrainingPlan training = toRecord(c);
		c.close();

		// get the day data array
		ArrayList<TrainingPlan.DayData> trainingDataArray = dayTable.loadDayData(id);
		training.setDayItems(trainingDataArray);

		// get the week data array
		ArrayList<TrainingPlan.PlanStep> weekDataArray = weekTable.queryByTrainingId(id);
		training.setWeekItems(weekDataArray);

		return training;
	}

	/**
	 * Loads each plan's entries while iterating, so every matching row costs two more queries.
	 * Both ends of the range are included.
	 */
	ArrayList<TrainingPlan> queryBetween(long begin, long end) {
		ArrayList<TrainingPlan> trainings = new ArrayList<TrainingPlan>();

		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("TrainingInfo");
		sqb.appendWhere("CreateTime BETWEEN " + begin + " AND " + end);

		Cursor c = sqb.query(db, null, null, null, null, null, "CreateTime ASC");

		c.moveToFirst();
		while (!c.isAfterLast()) {
			TrainingPlan training = toRecord(c);
			training.setDayItems(dayTable.loadDayData(training.getId()));
			training.setWeekItems(weekTable.queryByTrainingId(training.getId()));
			trainings.add(training);
			c.moveToNext();
		}
		c.close();

		return trainings;
	}

	/**
	 * Returns the smallest CreateTime, or 0 when there are no plans, so a plan created at time 0
	 * gives the same result as an empty table.
	 */
	long getEarliestTime() {
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("TrainingInfo");

		Cursor c = sqb.query(db, null, null, null, null, null, "CreateTime ASC");

		c.moveToFirst();
		if (c.isAfterLast()) {
			c.close();
			return 0;
		}

		TrainingPlan tp = toRecord(c);
		c.close();
		return tp.getCreateTime();
	}

	TrainingPlan.TrainingItem findDaySummary(long id) {
		return dayTable.loadItem(id);
	}

	/**
	 * Same as getEarliestTime but with the largest CreateTime, again 0 when the table is empty.
	 */
	long getLatestTime() {
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("TrainingInfo");

		Cursor c = sqb.query(db, null, null, null, null, null, "CreateTime DESC");

		c.moveToFirst();
		if (c.isAfterLast()) {
			c.close();
			return 0;
		}

		TrainingPlan tp = toRecord(c);
		c.close();
		return tp.getCreateTime();
	}

	// returns false only if the update throws
	boolean updateName(long id, String trainName) {

		// Only the name column changes. Because the updated row count is not checked, an id that
		// matches no row still returns true, unlike update.
		ContentValues newName = new ContentValues();
		newName.put("TrainingName", trainName);

		try {
			db.update("TrainingInfo", newName, "_id=" + id, null);
			return true;
		} catch (SQLiteException e) {
			Logger.error(logTag, e);
			return false;
		}
	}

	// returns true if successful
	boolean replace(long id, TrainingPlan training) {
		// Entries are changed only after the plan row is updated, so an unknown id leaves the
		// companion tables as they were. Old entries are deleted before the new ones are inserted,
		// so old and new entries are never mixed.
		boolean success = update(id, training);
		if (!success) {
			return false;
		}
		dayTable.deleteDayData(id);
		weekTable.deleteByTrainingId(id);
		dayTable.insertDayData(id, training.getDayItems());
		weekTable.insertAll(id, training.getWeekItems());
		return success;
	}

	/**
	 * Delegates to the day table; the plan row itself is not touched.
	 */
	boolean saveDays(ArrayList<TrainingPlan.TrainingItem> trainingDataArray) {
		return dayTable.saveItems(trainingDataArray);
	}

	boolean saveWeeks(ArrayList<TrainingPlan.PlanStep> weekDataArray) {
		return weekTable.updateAll(weekDataArray);
	}
	
	/**
	 * Overwrites every plan column but leaves day and week entries alone; replace handles those.
	 */
	boolean update(long trainingPlanKeyID, TrainingPlan plan) {

		ContentValues args = new ContentValues();
		args.put("CreateTime", plan.getCreateTime());
		args.put("TrainingName", plan.getName());
		args.put("SportGoal", plan.getGoal());
		args.put("StrengthLevel", plan.getLevel());
		args.put("HardDay", plan.getHardDay());

		args.put("TrainingStatus", plan.getStatus());
		args.put("TrainingEndTime", plan.getEndTime());
		args.put("CompleteTimeDuration", plan.getDuration());
		args.put("CompleteDistance", plan.getDistance());
		args.put("WeightDiff", plan.getWeightDiff());
		args.put("TotalCount", plan.getTotalCount());
		args.put("FinishedCount", plan.getFinishCount());
		args.put("BgnYear", plan.getBeginYear());
		args.put("BgnMonth", plan.getBeginMonth());
		args.put("BgnDay", plan.getBeginDay());
		args.put("EndYear", plan.getEndYear());
		args.put("EndMonth", plan.getEndMonth());
		args.put("EndDay", plan.getEndDay());
		int result = 0;
		try {
			result = db.update("TrainingInfo", args, "_id=" + trainingPlanKeyID, null);
		} catch (SQLiteException e) {
			Logger.error(logTag, e);
			return false;
		}

		// db.update returns the number of rows changed, so 0 means no row has this id, for example
		// trainingPlanKeyID 42 after plan 42 was deleted.
		if (result == 0) {
			// update ERROR!!
			return false;
		}

		return true;
	}

}
