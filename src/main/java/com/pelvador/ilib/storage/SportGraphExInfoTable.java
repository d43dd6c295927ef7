/*
 * Keeps one row of workout graph statistics (ActivityStats) per workout id in an SQLite table, and
 * moves those rows to and from a single XML file. Export looks up each requested workout with
 * findByWorkoutId and writes a Version element plus one ExtraInfo element per row found. Import
 * parses such a file and rejects it unless the version text matches. It then maps each imported
 * workout id to a local one through lookupWorkoutId and stores the result through saveRecords and
 * upsertRecord. Reads, writes and deletes use the database given to the constructor; create, index
 * and drop act on the handle passed to them.
 */
package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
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

import app.util.CommonUtils;

class SportGraphExInfoTable extends RecordLookup 
{
	/**
	 * The exact name that export writes, and the name acceptsFile matches without regard to case.
	 */
	private final String fileName = "SportGraphExInfo.xml";
	/**
	 * Names both the SQL table and the root element of the exported XML.
	 */
	private final String tableName = "SportGraphExInfo";
	private final String TagVersion = "Version";
	private final String TagExtraInfo = "ExtraInfo";
	/**
	 * Export writes this text in the Version element, and import returns false unless that
	 * element's text equals it exactly, so "1.0" or " 1" is rejected.
	 */
	private final String TagVersionValue = "1";
	/**
	 * Export numbers this attribute from 0; import never reads it.
	 */
	private final String TagNodeId = "id";
	private final String TagWorkoutId = "workout_id";
	private final String TagMaxHistDataCount = "max_hist_data_count";
	private final String TagHeartRateCount = "heart_rate_count";
	private final String TagHistCountTime = "hist_count_time";
	private final String TagIntervalTime = "interval_time";
	private final String TagRawBountTime = "raw_bount_time";
	private final String TagHistCountDist = "hist_count_dist";
	private final String TagIntervalDist = "interval_dist";
	private final String TagRawBountDist = "raw_bount_dist";

	private final String logtag = SportGraphExInfoTable.class.getSimpleName();	
	/**
	 * Shared by every query, insert, update and delete in this class.
	 */
	private SQLiteDatabase database;
	
	SportGraphExInfoTable(SQLiteDatabase _database)
	{
		this.database = _database;
	}
	
	/**
	 * Workout id 0 marks a record that import could not match to a local workout, because
	 * importFromXml sets the id to 0 in that case.
	 */
	private void saveRecords(ArrayList<ActivityStats> aArrSportGraphRaw)
	{
		for (ActivityStats activityStats : aArrSportGraphRaw) 
		{
			if (activityStats.getWorkoutId() == 0)
			{
				//skip records without a workout id
				continue;
			}
			upsertRecord(activityStats.getWorkoutId(), activityStats);
		}
	}
	
	protected void createIndex(SQLiteDatabase aDb)
	{
		// Find, delete, count and update all filter on WorkoutID, so this index serves each of
		// those lookups.
		aDb.execSQL("CREATE INDEX SportGraphExInfo_INDEX ON "+ tableName +" (WorkoutID);");
	}

	protected void createTable(SQLiteDatabase aDb)
	{
		// Column order matters: findByWorkoutId reads columns by position, with _id at 0,
		// WorkoutID at 1 and RawLstBoundD at 9. Inserting or reordering a column here shifts every
		// one of those reads.
		aDb.execSQL("create table "+ tableName +"("+
		"_id integer primary key autoincrement, "+
		"WorkoutID integer, "+ 
		"MaxHistDataCount integer, "+ 
		"HeartRateCount integer, "+
		"HistCountT integer, "+
		"IntervalT integer, "+
		"RawLstBoundT integer, "+
		"HistCountD integer, "+
		"IntervalD integer, "+
		"RawLstBoundD integer"+
		");");
	}

	void deleteByWorkoutId(long aWorkoutId)
	{
		// Removes every row with this WorkoutID, not just the first one. The id is a long, so
		// concatenating it yields a plain number in the clause.
		this.database.delete(tableName, "WorkoutID="+aWorkoutId, null);
	}

	protected void dropTable(SQLiteDatabase aDb)
	{
		aDb.execSQL("DROP TABLE IF EXISTS "+tableName);
	}

	/**
	 * Writes one XML file holding the stats of every listed workout that has a row. Ids with no
	 * row are left out. The returned list holds the one file, and is empty when the catch blocks
	 * below were taken.
	 */
	ArrayList<File> exportToXml(ArrayList<Long> aWorkoutIdList, File aFileFolder)
	{
		ArrayList<ActivityStats> arrActivityStats = new ArrayList<ActivityStats>();
		// The ExtraInfo elements follow the order of aWorkoutIdList. An id listed twice is written
		// twice.
		for (Long id : aWorkoutIdList) 
		{
			ActivityStats activityStats = findByWorkoutId(id);
			if (activityStats == null) 
			{
				continue;
			}
			arrActivityStats.add(activityStats);
		}
		
		//Write to file
		ArrayList<File> arrFiles = new ArrayList<File>();
		// FileOutputStream truncates an existing file of this name in the folder, so each export
		// replaces the previous one.
		File file = new File(aFileFolder, fileName);
		try 
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance(); 
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder(); 
			Document document = documentBuilder.newDocument(); 
			Element rootElement = document.createElement(tableName); 
		    document.appendChild(rootElement);

		    Element versionElement = document.createElement(TagVersion);
		    versionElement.appendChild(document.createTextNode(TagVersionValue));
		    rootElement.appendChild(versionElement);
		    
		    // Counts only the elements actually written, so the ids stay contiguous. Example:
		    // three requested ids with the middle one missing give ids 0 and 1.
		    long nodeId = 0;
		    for (ActivityStats activityStats : arrActivityStats) 
		    {
				Element extraInfoElement = document.createElement(TagExtraInfo);

				Attr attributeId = document.createAttribute(TagNodeId);
				attributeId.setValue(String.valueOf(nodeId++));
				extraInfoElement.setAttributeNode(attributeId);
				
				Element workoutIdElement = document.createElement(TagWorkoutId);
				workoutIdElement.appendChild(document.createTextNode(Long.toString(activityStats.getWorkoutId())));
			    extraInfoElement.appendChild(workoutIdElement);
			    
				Element maxHistDataCountElement = document.createElement(TagMaxHistDataCount);
				maxHistDataCountElement.appendChild(document.createTextNode(Integer.toString(activityStats.getMaxHistDataCount())));
				extraInfoElement.appendChild(maxHistDataCountElement);
				
				Element heartRateCountElement = document.createElement(TagHeartRateCount);
				heartRateCountElement.appendChild(document.createTextNode(Integer.toString(activityStats.getHeartRateCount())));
				extraInfoElement.appendChild(heartRateCountElement);
				
				Element histCountTimeElement = document.createElement(TagHistCountTime);
				// Each value is written with the toString of the same type that import later
				// parses (short, long or int), so numbers in range survive the round trip.
				histCountTimeElement.appendChild(document.createTextNode(Short.toString(activityStats.getHistCountTime())));
				extraInfoElement.appendChild(histCountTimeElement);

				Element intervalTimeElement = document.createElement(TagIntervalTime);
				intervalTimeElement.appendChild(document.createTextNode(Short.toString(activityStats.getIntervalTime())));
				extraInfoElement.appendChild(intervalTimeElement);
				
				Element rawBountTimeElement = document.createElement(TagRawBountTime);
				rawBountTimeElement.appendChild(document.createTextNode(Long.toString(activityStats.getRawBoundTime())));
				extraInfoElement.appendChild(rawBountTimeElement);
				
				Element histCountDistElement = document.createElement(TagHistCountDist);
				histCountDistElement.appendChild(document.createTextNode(Short.toString(activityStats.getHistCountDist())));
				extraInfoElement.appendChild(histCountDistElement);

				Element intervalDistElement = document.createElement(TagIntervalDist);
				intervalDistElement.appendChild(document.createTextNode(Short.toString(activityStats.getIntervalDist())));
				extraInfoElement.appendChild(intervalDistElement);
				
				Element rawBountDistElement = document.createElement(TagRawBountDist);
				rawBountDistElement.appendChild(document.createTextNode(Long.toString(activityStats.getRawBoundDist())));
				extraInfoElement.appendChild(rawBountDistElement);
				
				rootElement.appendChild(extraInfoElement);
			} 
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    Source source = new DOMSource(document);
		    Result result = new StreamResult(new FileOutputStream(file));
		    transformer.transform(source, result);
		    // The file is added only after transform returns, so a caught exception leaves the
		    // list empty.
		    arrFiles.add(file);
		} 
		catch (ParserConfigurationException ex) 
		{
			ex.printStackTrace();
		} 
		catch (TransformerException ex) 
		{
			ex.printStackTrace();
		} 
		catch (FileNotFoundException ex) 
		{
			ex.printStackTrace();
		}
		return arrFiles;
	}

	/**
	 * Returns false when the version is missing or wrong, or when no ExtraInfo record was read.
	 * Otherwise it returns true, even if every record is then skipped for lack of a local workout.
	 * aArrError is passed only to lookupWorkoutId.
	 */
	boolean importFromXml(File aicFile, ArrayList<ExerciseSummary> aArrError)
	{
		//Parse XML
		ArrayList<ActivityStats> tmpArrActivityStats = new ArrayList<ActivityStats>();   
		try 
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			try
			{
				//Reject DOCTYPE declarations to block external entities
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException ex)
			{
				//parser does not support this feature
			}
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// A parse or I/O failure jumps to the catch blocks with no records read. The method
			// then returns false through the empty-list check below.
			Document document = documentBuilder.parse(aicFile);
			Element nodeRoot = document.getDocumentElement();
			//Check version
			String version = CommonUtils.getElementText(nodeRoot, TagVersion);
			if ((version == null) || (version.equals(TagVersionValue) == false))
			{
				return false;
			}
			//Read records
			NodeList extraInfoNodeList = nodeRoot.getElementsByTagName(TagExtraInfo);
			if (extraInfoNodeList != null && extraInfoNodeList.getLength() > 0) 
			{
				for (int i = 0; i < extraInfoNodeList.getLength(); i++) 
				{
					Element extraInfoElement = (Element) extraInfoNodeList.item(i);
					
					String workoutId = CommonUtils.getElementText(extraInfoElement, TagWorkoutId);
					String maxHistDataCount = CommonUtils.getElementText(extraInfoElement, TagMaxHistDataCount);
					String heartReateCount = CommonUtils.getElementText(extraInfoElement, TagHeartRateCount);
					String histCountTime = CommonUtils.getElementText(extraInfoElement, TagHistCountTime);
					String intervalTime = CommonUtils.getElementText(extraInfoElement, TagIntervalTime);
					String rawBountTime = CommonUtils.getElementText(extraInfoElement, TagRawBountTime);					
					String histCountDist = CommonUtils.getElementText(extraInfoElement, TagHistCountDist);
					String intervalDist = CommonUtils.getElementText(extraInfoElement, TagIntervalDist);
					String rawBountDist = CommonUtils.getElementText(extraInfoElement, TagRawBountDist);

					// An element missing from the record leaves that field as a new ActivityStats
					// holds it, because each setter runs only for non-null text.
					ActivityStats activityStats = new ActivityStats();
					if (workoutId != null)
					{
						activityStats.setWorkoutId(Long.parseLong(workoutId, 10));
					}
					if (maxHistDataCount != null)
					{
						activityStats.setMaxHistDataCount(Integer.parseInt(maxHistDataCount, 10));
					}
					if (heartReateCount != null)
					{
						activityStats.setHeartRateCount(Integer.parseInt(heartReateCount, 10));
					}
					if (histCountTime != null)
					{
						activityStats.setHistCountTime(Short.parseShort(histCountTime, 10));
					}
					if (intervalTime != null)
					{
						activityStats.setIntervalTime(Short.parseShort(intervalTime, 10));
					}
					if (rawBountTime != null)
					{
						activityStats.setRawBoundTime(Long.parseLong(rawBountTime, 10));
					}
					if (histCountDist != null)
					{
						activityStats.setHistCountDist(Short.parseShort(histCountDist, 10));
					}
					if (intervalDist != null)
					{
						activityStats.setIntervalDist(Short.parseShort(intervalDist, 10));
					}
					if (rawBountDist != null)
					{
						activityStats.setRawBoundDist(Long.parseLong(rawBountDist, 10));
					}
					tmpArrActivityStats.add(activityStats);
				} 
			}
		}
		catch (ParserConfigurationException ex) 
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		catch (SAXException ex) 
		{
			ex.printStackTrace();
		}
		
		// Reached with an empty list when parsing failed or the file held no ExtraInfo elements.
		if (tmpArrActivityStats.size() == 0)
		{
			return false;
		}
		// Every imported id is replaced by its local id before anything is saved, so rows are
		// keyed by local workouts, not by the ids in the file.
		for (ActivityStats activityStats : tmpArrActivityStats) 
		{
			// A result of 0 means no local match was found. The record's id is set to 0 so that
			// saveRecords skips it.
			long workoutId = lookupWorkoutId(activityStats.getWorkoutId(), aArrError);
			if (workoutId == 0)
			{
				activityStats.setWorkoutId(0);
				continue;
			}
			activityStats.setWorkoutId(workoutId);
		}
		
		//Save data
		saveRecords(tmpArrActivityStats);
		return true;
	}

	protected boolean acceptsFile(File aFile)
	{
		// Matches on name alone; for example, "sportgraphexinfo.XML" in any folder is accepted.
		return aFile.getName().equalsIgnoreCase(fileName);
	}

	protected ActivityStats findByWorkoutId(long aWorkoutId)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName);
		queryBuilder.appendWhere("WorkoutID = "+ aWorkoutId);
		// A null projection selects all columns in table order, which the positional getters below
		// rely on.
		Cursor cursor = queryBuilder.query(this.database, null, null, null, null, null, null);
		cursor.moveToFirst();
		// moveToFirst on an empty result leaves the cursor after the last row, so no match returns
		// null. exportToXml then skips that id.
		if (cursor.isAfterLast()) 
		{
			cursor.close();
			return null;
		}
		ActivityStats activityStats = new ActivityStats();
		// Only the first matching row is read, and the table's _id at position 0 is not copied.
		activityStats.setWorkoutId(cursor.getLong(1));
		activityStats.setMaxHistDataCount(cursor.getInt(2));
		activityStats.setHeartRateCount(cursor.getInt(3));
		activityStats.setHistCountTime(cursor.getShort(4));
		activityStats.setIntervalTime(cursor.getShort(5));
		activityStats.setRawBoundTime(cursor.getLong(6));
		activityStats.setHistCountDist(cursor.getShort(7));
		activityStats.setIntervalDist(cursor.getShort(8));
		activityStats.setRawBoundDist(cursor.getLong(9));
		cursor.close();
		return activityStats;
	}
	
	
	/**
	 * The WorkoutID column is set from aWorkoutId, not from the id inside aActivityStats. Import
	 * relies on this behaviour only indirectly, since it passes the same value.
	 */
	boolean upsertRecord(long aWorkoutId, ActivityStats aActivityStats)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("WorkoutID", aWorkoutId);
		initialValues.put("MaxHistDataCount", aActivityStats.getMaxHistDataCount());
		initialValues.put("HeartRateCount", aActivityStats.getHeartRateCount());
		initialValues.put("HistCountT", aActivityStats.getHistCountTime());
		initialValues.put("IntervalT", aActivityStats.getIntervalTime());
		initialValues.put("RawLstBoundT", aActivityStats.getRawBoundTime());
		initialValues.put("HistCountD", aActivityStats.getHistCountDist());
		initialValues.put("IntervalD", aActivityStats.getIntervalDist());
		initialValues.put("RawLstBoundD", aActivityStats.getRawBoundDist());
		// No existing row means an insert, which succeeds unless insert returns -1. Otherwise the
		// update changes every row with this id and reports success only when exactly one row
		// changed. Example: with two rows sharing the id, both are updated and the result is
		// false.
		if (DatabaseUtils.queryNumEntries(this.database, tableName, "WorkoutID="+aWorkoutId) == 0)
		{
			long rowId = this.database.insert(tableName, null, initialValues);
			return rowId != -1;
		}
		else
		{
			return this.database.update(tableName, initialValues, "WorkoutID="+aWorkoutId, null) == 1;
		}
	}
}
