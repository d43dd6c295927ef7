/*
 * Stores workout laps in an SQLite table keyed by workout id and moves them to and from an XML
 * file, using ChartStats as the lap carrier. Its minValue holds the workout id, maxValue the lap
 * index, sumValue the distance, count the start time and average the stop time. Laps reach the
 * table through assignWorkoutAndInsert or importLaps, both ending in insertLaps, which drops any
 * lap whose workout id is 0. Export gathers each listed workout's laps with queryLapsForWorkout
 * into one versioned document. Import parses such a document, maps each stored workout id through
 * the inherited lookupWorkoutId, and inserts the laps that map.
 */
package com.pelvador.ilib.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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

class SportLapsTable extends RecordLookup
{
final private String fileName = "SportLapsInfo.xml";
final private String tableName = "SportLapsInfo";
final private String versionTag = "Version";
final private String lapTag = "Laps";

/**
 * Must match the Version element exactly on import, or the file is rejected.
 */
final private String versionValue = "1";

final private String idTag = "id";
final private String workoutIdTag = "workout_id";
final private String lapIndexTag = "lap_index";
final private String lapDistanceTag = "lap_distance";
final private String lapStartTimeTag = "lap_start_time";
final private String lapStopTimeTag = "lap_stop_time";

private SQLiteDatabase database;

final private String tag = SportLapsTable.class.getSimpleName();

SportLapsTable(final SQLiteDatabase db)
	{
	database = db;
	}

/**
 * Returns false only for an empty list. A list whose laps all have workout id 0 still opens and
 * commits an empty transaction and returns true. The statement is compiled once and rebound for
 * each lap.
 */
private boolean insertLaps(final ArrayList<ChartStats> laps)
	{
	if (laps.size() == 0)
		return(false);

	final String sql = "INSERT INTO " + tableName + " (WorkoutID, LapIndex, LapDistance, LapStartTime, LapStopTime) VALUES (?, ?, ?, ?, ?);";
	SQLiteStatement stat = database.compileStatement(sql);
	database.beginTransaction();
	for (final ChartStats lap : laps)
		{
		// Zero marks a lap with no workout, set by importLaps when lookup fails or passed in by a
		// caller, so such laps never reach the table.
		if ( lap.minValue == 0)	// workoutId
			continue;
		stat.clearBindings();
		stat.bindLong(1, lap.minValue);		// workoutId
		stat.bindLong(2, lap.maxValue);		// lapIndex
		stat.bindLong(3, lap.sumValue);		// lapDistance
		stat.bindLong(4, lap.count);		// lapStartTime
		stat.bindLong(5, lap.average);		// lapStopTime
		stat.execute();
		}
	database.setTransactionSuccessful();
	database.endTransaction();
	return(true);
	}

/**
 * Reads columns by position in creation order, skipping column 0, the row id, so the lap keeps no
 * link back to its row.
 */
private ChartStats readLap(Cursor cursor)
	{
	final ChartStats lap = new ChartStats();
	// workoutId
	lap.minValue = cursor.getLong(1);
	// lapIndex
	lap.maxValue = cursor.getLong(2);
	// lapDistance
	lap.sumValue = cursor.getLong(3);
	// lapStartTime
	lap.count = cursor.getLong(4);
	// lapStopTime
	lap.average = cursor.getLong(5);
	return lap;
	}

/**
 * Overwrites the workout id of every lap in the caller's own list before inserting, so the list
 * keeps the new id afterwards. An empty list returns false, and a workoutId of 0 inserts nothing.
 */
boolean assignWorkoutAndInsert(final long workoutId, final ArrayList<ChartStats> laps)
	{
	for (final ChartStats lap : laps)
		{
		lap.minValue = workoutId;
		}
	return insertLaps(laps);
	}

protected void createTable(SQLiteDatabase db)
    {
    db.execSQL("create table " + tableName + "("
    		+ BaseColumns._ID + " integer primary key autoincrement, "
    		+ "WorkoutID integer, "
    		+ "LapIndex integer, "
    		+ "LapDistance integer, "
    		+ "LapStartTime integer, "
    		+ "LapStopTime integer"
    		+ ");");
    }

protected void createIndex(SQLiteDatabase db)
    {
    // Indexes WorkoutID, the column that the lap query and the lap delete filter on.
    db.execSQL("CREATE INDEX " + tableName + "_INDEX ON " + tableName + " (WorkoutID);");
    }

void deleteLapsForWorkout(final long workoutId)
	{
	// Removes every lap of the workout; a workout with no laps changes nothing, and the count is
	// not reported.
	String deleteQuery = "WorkoutID=" + workoutId;
	database.delete(tableName, deleteQuery, null);
	}

protected void dropTable(SQLiteDatabase db)
    {
    db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

/**
 * Laps are written grouped in the order of workoutIds and, within one workout, by ascending lap
 * index; a workout without laps adds nothing. Returns the written file in a list, or an empty list
 * when building or writing fails.
 */
ArrayList<File> exportLaps(final ArrayList<Long> workoutIds, final File targetFolder)
	{
	final ArrayList<ChartStats> allLaps = new ArrayList<ChartStats>();
	for (final Long workoutId : workoutIds)
		{
		final ArrayList<ChartStats> workoutLaps = queryLapsForWorkout(workoutId);
		if (workoutLaps == null)
			continue;
		allLaps.addAll(workoutLaps);
		}

	final ArrayList<File> exportedfiles = new ArrayList<File>();
	final File exportDesination = new File(targetFolder, fileName);

	try
		{
		final DocumentBuilder doc_builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		final Document dom = doc_builder.newDocument();

		final Element rootElement = dom.createElement(tableName);
		dom.appendChild(rootElement);

		final Element versionElement = dom.createElement(versionTag);
		versionElement.appendChild(dom.createTextNode(versionValue));
		rootElement.appendChild(versionElement);

		// Counts across all workouts, so ids run 0, 1, 2 over the whole file rather than
		// restarting for each workout.
		int counter = 0;
		for (final ChartStats lap : allLaps)
			{
			final Element dataElement = dom.createElement(lapTag);

			Attr lap_id = dom.createAttribute(idTag);
			lap_id.setValue(String.valueOf(counter++));
			dataElement.setAttributeNode(lap_id);

			final Element workoutIdElement = dom.createElement(workoutIdTag);
			// The stored workout id is exported as is; importLaps later maps it through
			// lookupWorkoutId.
			workoutIdElement.appendChild(dom.createTextNode(Long.toString(lap.minValue)));
			dataElement.appendChild(workoutIdElement);

			final Element lapIndexElement = dom.createElement(lapIndexTag);
			lapIndexElement.appendChild(dom.createTextNode(Long.toString(lap.maxValue)));
			dataElement.appendChild(lapIndexElement);

			final Element lapDistanceElement = dom.createElement(lapDistanceTag);
			lapDistanceElement.appendChild(dom.createTextNode(Long.toString(lap.sumValue)));
			dataElement.appendChild(lapDistanceElement);

			final Element lapStartTimeElement = dom.createElement(lapStartTimeTag);
			lapStartTimeElement.appendChild(dom.createTextNode(Long.toString(lap.count)));
			dataElement.appendChild(lapStartTimeElement);

			final Element lapStopTimeElement = dom.createElement(lapStopTimeTag);
			lapStopTimeElement.appendChild(dom.createTextNode(Long.toString(lap.average)));
			dataElement.appendChild(lapStopTimeElement);

			rootElement.appendChild(dataElement);
			}

		DOMSource domSource = new DOMSource(dom);
		StreamResult streamResult = new StreamResult(new FileOutputStream(exportDesination));
		TransformerFactory.newInstance().newTransformer().transform(domSource, streamResult);
		exportedfiles.add(exportDesination);
		}
	catch (ParserConfigurationException pce)
		{
		pce.printStackTrace();
		}
	catch (TransformerException tfe)
		{
		tfe.printStackTrace();
		}
	catch (FileNotFoundException e)
		{
		e.printStackTrace();
		}

	return exportedfiles;
	}

/**
 * Returns false for a wrong or missing version, no usable lap elements, or a parse or read
 * failure, which is printed and leaves the list empty. Otherwise it returns true, even when no lap
 * maps to a workout and nothing is inserted. errorItems is only passed on to lookupWorkoutId.
 */
boolean importLaps(final File fileToImport, final ArrayList<ExerciseSummary> errorItems)
	{
	ArrayList<ChartStats> laps = new ArrayList<ChartStats>();
    Document doc;

	try
		{
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
			{
			// refuse DOCTYPE declarations so that no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
		catch (ParserConfigurationException e)
			{
			// the platform parser does not support this feature
			}
		doc = factory.newDocumentBuilder().parse(fileToImport);

        Element rootElement = doc.getDocumentElement();

        final String importedVersion = CommonUtils.getElementText(rootElement, versionTag);
        if ((importedVersion == null) || !importedVersion.equals(versionValue))
        	return(false);

        final NodeList items = rootElement.getElementsByTagName(lapTag);
		if (items != null && items.getLength() > 0)
			{
			for (int i = 0; i < items.getLength(); i++)
				{
				Element item = (Element) items.item(i);

				final String workoutId_str = CommonUtils.getElementText(item, workoutIdTag);
				final String lapIndex_str = CommonUtils.getElementText(item, lapIndexTag);
				final String lapDistance_str = CommonUtils.getElementText(item, lapDistanceTag);
				final String lapStartTime_str = CommonUtils.getElementText(item, lapStartTimeTag);
				final String lapStopTime_str = CommonUtils.getElementText(item, lapStopTimeTag);

				// An element without a workout id is skipped; with one, the other four fields are
				// parsed as well.
				if (workoutId_str != null)
					{
					final ChartStats lap = new ChartStats();
					lap.minValue = Long.parseLong(workoutId_str, 10);
					lap.maxValue = Long.parseLong(lapIndex_str, 10);
					lap.sumValue = Long.parseLong(lapDistance_str, 10);
					lap.count = Long.parseLong(lapStartTime_str, 10);
					lap.average = Long.parseLong(lapStopTime_str, 10);
					laps.add(lap);
					}
				}
			}
		}
	catch (ParserConfigurationException e)
		{
		e.printStackTrace();
		}
	catch (IOException e)
		{
		e.printStackTrace();
		}
	catch (SAXException e)
		{
		e.printStackTrace();
		}

	if (laps.size() == 0)
		return(false);

	for (final ChartStats lap : laps)
		{
		// A workout id that cannot be mapped yields 0, the lap's workout id is set to 0 so that
		// insertLaps skips it, and errorItems receives whatever lookupWorkoutId records.
		final long workoutId = lookupWorkoutId(lap.minValue, errorItems);
		if (workoutId == 0)
			{
			lap.minValue = 0;
			continue;
			}
		lap.minValue = workoutId;
		}
	insertLaps(laps);

	return(true);
	}

protected boolean matchesFileName(File fileToImport)
	{
	return(fileToImport.getName().equalsIgnoreCase(fileName));
	}

/**
 * Sorted by LapIndex, so stored indexes 3, 1, 2 come back as 1, 2, 3. An unknown workout id gives
 * an empty list, never null.
 */
ArrayList<ChartStats> queryLapsForWorkout(final long workoutId)
	{
	final ArrayList<ChartStats> laps = new ArrayList<ChartStats>();

	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
	queryBuilder.setTables(tableName);
	queryBuilder.appendWhere("WorkoutID = " + workoutId);
	Cursor cursor = queryBuilder.query(database, null, null, null, null, null, "LapIndex ASC");

	cursor.moveToFirst();
	while (!cursor.isAfterLast())
		{
		laps.add(readLap(cursor));
		cursor.moveToNext();
		}
	cursor.close();
	return laps;
	}
}
