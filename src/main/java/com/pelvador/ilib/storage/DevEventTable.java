/*
 * Stores device events in an SQLite table, one row per event with a date-time, type and value, and
 * moves them to and from an XML file. PointData carries each event: its chart type holds the
 * date-time, its X value the event type and its Y value the event value, on insert, query, export
 * and import alike. Export runs queryEventsBetween and writes the rows as a versioned document.
 * Import parses such a document, rejects any version other than the one written here, and
 * bulk-inserts the parsed events in one transaction. The table must exist, through createTable,
 * before the other methods touch it.
 */
package com.pelvador.ilib.storage;

import android.content.ContentValues;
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

class DevEventTable extends RecordLookup
{
/**
 * Export writes to this name inside the target directory, and matchesFileName compares candidate
 * import files against it ignoring case.
 */
final private String fileName = "DevEventInfo.xml";
final private String tableName = "DevEventInfo";
final private String versionTag = "Version";
final private String eventTag = "DevEvent";

/**
 * Written into every export and required verbatim on import; a file with another version or none
 * is rejected before any event is read.
 */
final private String versionValue = "1";

final private String idTag = "id";
final private String dateTimeTag = "date_time";
final private String eventTypeTag = "event_type";
final private String eventValueTag = "event_value";

private SQLiteDatabase database;

@SuppressWarnings("unused")
private final String tag = DevEventTable.class.getSimpleName();

DevEventTable(final SQLiteDatabase db)
	{
	database = db;
	}

/**
 * Returns false without touching the database for an empty list. Otherwise it compiles the insert
 * once and rebinds it for each event, so the whole list is committed as a single transaction.
 */
private boolean insertEvents(final ArrayList<PointData> events)
	{
	if (events.size() == 0)
		return(false);

	final String sql = "INSERT INTO " + tableName + " (DateTime, EventType, EventValue) VALUES (?, ?, ?);";
	SQLiteStatement stat = database.compileStatement(sql);
	database.beginTransaction();
	for (final PointData pd : events)
		{
		// Drops the previous event's values so each row gets only this event's bindings.
		stat.clearBindings();
		stat.bindLong(1, pd.getChartType());	// dateTime
		stat.bindLong(2, pd.getXValue());		// eventType
		stat.bindLong(3, pd.getYValue());		// eventValue
		stat.execute();
		}
	database.setTransactionSuccessful();
	database.endTransaction();
	return(true);
	}

/**
 * Expects all table columns in creation order (_id, DateTime, EventType, EventValue), as the null
 * projection in queryEventsBetween gives. The row id lands in point X, and the other three land in
 * the same PointData fields that insertEvent reads from.
 */
private PointData readEvent(Cursor cursor)
	{
	final PointData pd = new PointData();
	pd.setPointX(cursor.getLong(0));
	// dateTime
	pd.setChartType(cursor.getLong(1));
	// eventType
	pd.setXValue(cursor.getLong(2));
	// eventValue
	pd.setYValue(cursor.getLong(3));
	return pd;
	}

/**
 * Returns false only when SQLite reports failure by returning -1 instead of a new row id.
 */
boolean insertEvent(final PointData pd)
	{
	ContentValues values = new ContentValues();
	values.put("DateTime", pd.getChartType());
	values.put("EventType", pd.getXValue());
	values.put("EventValue", pd.getYValue());
	return (database.insert(tableName, null, values) != -1);
	}

/**
 * The autoincrement _ID gives each row its own id, and the three data columns are plain integers.
 */
protected void createTable(SQLiteDatabase db)
    {
    db.execSQL("create table " + tableName + "("
    		+ BaseColumns._ID + " integer primary key autoincrement, "
    		+ "DateTime integer, "
    		+ "EventType integer, "
    		+ "EventValue integer"
    		+ ");");
    }

protected void createIndex(SQLiteDatabase db)
    {
    // Indexes DateTime, the only column that the range delete and the range query filter on.
    db.execSQL("CREATE INDEX " + tableName + "_INDEX ON " + tableName + " (DateTime);");
    }

/**
 * Deletes all events between startDate and endDate (inclusive).
 *
 * @return true if at least one event was deleted.
 */
boolean deleteEventsBetween(final long startDate, final long endDate)
	{
	// Both bounds are formatted longs, so the clause holds only digits and minus signs. If
	// startDate is above endDate, nothing matches and false is returned.
	String deleteQuery = "DateTime BETWEEN " + startDate + " AND " + endDate;
	final int deletedCount = database.delete(tableName, deleteQuery, null);
	return(deletedCount >= 1);
	}

protected void dropTable(SQLiteDatabase db)
    {
    db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

/**
 * Returns a list holding the written file on success and an empty list when building or writing
 * the XML fails, so callers test for emptiness instead of catching exceptions. An existing file of
 * the same name is overwritten.
 */
ArrayList<File> exportEvents(final long startDate, final long endDate, final File targetDirectory)
	{
	ArrayList<PointData> allEvents = queryEventsBetween(startDate, endDate);
	final ArrayList<File> exportedfiles = new ArrayList<File>();
	final File toFile = new File(targetDirectory, fileName);
	try
		{
		DocumentBuilder doc_builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document dom = doc_builder.newDocument();

		Element rootElement = dom.createElement(tableName);
		dom.appendChild(rootElement);

		Element versionElement = dom.createElement(versionTag);
		versionElement.appendChild(dom.createTextNode(versionValue));
		rootElement.appendChild(versionElement);

		// Numbers the exported events 0, 1, 2 in query order; import ignores this attribute.
		int counter = 0;
		for (final PointData pd : allEvents)
			{
			final Element dataElement = dom.createElement(eventTag);

			Attr dev_id = dom.createAttribute(idTag);
			dev_id.setValue(String.valueOf(counter++));
			dataElement.setAttributeNode(dev_id);

			Element date_time = dom.createElement(dateTimeTag);
			date_time.appendChild(dom.createTextNode(Long.toString(pd.getChartType())));
			dataElement.appendChild(date_time);

			Element event_type = dom.createElement(eventTypeTag);
			event_type.appendChild(dom.createTextNode(Long.toString(pd.getXValue())));
			dataElement.appendChild(event_type);

			Element event_value = dom.createElement(eventValueTag);
			event_value.appendChild(dom.createTextNode(Long.toString(pd.getYValue())));
			dataElement.appendChild(event_value);

			rootElement.appendChild(dataElement);
			}

		DOMSource domSource = new DOMSource(dom);
		StreamResult streamResult = new StreamResult(new FileOutputStream(toFile));
		// The default transformer copies the DOM unchanged to the file stream.
		TransformerFactory.newInstance().newTransformer().transform(domSource, streamResult);
		exportedfiles.add(toFile);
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
 * Returns true only when at least one event element was parsed and handed to insertEvents. A wrong
 * version, no events, or a parse, read or number error yields false. Parse and read failures are
 * printed and leave the list empty, which is why the size check after the try also covers them.
 */
boolean importEvents(final File fileToImport)
	{
	ArrayList<PointData> events = new ArrayList<PointData>();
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

        final NodeList items = rootElement.getElementsByTagName(eventTag);
		if (items != null && items.getLength() > 0)
			{
			for (int i = 0; i < items.getLength(); i++)
				{
				Element item = (Element) items.item(i);
				final String dateTime_str = CommonUtils.getElementText(item, dateTimeTag);
				final String eventType_str = CommonUtils.getElementText(item, eventTypeTag);
				final String eventValue_str = CommonUtils.getElementText(item, eventValueTag);

				PointData pd = new PointData();
				// A missing child element leaves that field as the new PointData holds it, and the
				// event is still imported.
				if (dateTime_str != null)
					pd.setChartType(Long.parseLong(dateTime_str, 10));
				if (eventType_str != null)
					pd.setXValue(Long.parseLong(eventType_str, 10));
				if (eventValue_str != null)
					pd.setYValue(Long.parseLong(eventValue_str, 10));

				events.add(pd);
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
	catch (NumberFormatException e)
		{
		e.printStackTrace();
		// One malformed number discards the whole file, so none of the events parsed so far are
		// inserted.
		return(false);
		}

	if (events.size() == 0)
		return(false);

	insertEvents(events);
	return(true);
	}

protected boolean matchesFileName(File fileToImport)
	{
	return(fileToImport.getName().equalsIgnoreCase(fileName));
	}

/**
 * Rows come back in the order SQLite yields them, since no sort order is given, and an empty range
 * gives an empty list. Each row is converted by readEvent, and the cursor is closed before
 * returning.
 */
ArrayList<PointData> queryEventsBetween(final long startDate, final long endDate)
	{
	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
	queryBuilder.setTables(tableName);
	queryBuilder.appendWhere("DateTime BETWEEN " + startDate + " AND " + endDate);

    final ArrayList<PointData> events = new ArrayList<PointData>();
	Cursor cursor = queryBuilder.query(database, null, null, null, null, null, null);

	// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body never
	// runs.
	cursor.moveToFirst();
	while (!cursor.isAfterLast())
		{
		events.add(readEvent(cursor));
		cursor.moveToNext();
		}
	cursor.close();

	return events;
	}
}
