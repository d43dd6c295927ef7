/*
 * Stores chart points as (ChartType, XValue, YValue) rows in a SQLite table and moves them between
 * that table and versioned XML files. Each point travels as a TimeRange: the marker holds the
 * chart type, the start holds X and the end holds Y, and readPoint, the inserts and the XML writer
 * and reader all rely on that mapping. Export walks a range in day-sized windows, queries each
 * window and writes one file for each non-empty window. Import parses such a file and bulk-inserts
 * its points under their own chart types. The table, index and drop hooks are supplied for the
 * RecordLookup base to call.
 */
package com.pelvador.ilib.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.util.CommonUtils;

class ChartInfoCache extends RecordLookup {
	private final String TAG;
	private SQLiteDatabase database;
	private final String tableName;
	private final String xmlRoot;
	private final String xmlVersionTag;
	private final String xmlPointTag;
	/**
	 * Only files whose Version element equals this text are imported.
	 */
	private final String versionValue;
	private final String chartTypeTag;
	private final String xTag;
	private final String yTag;

	public ChartInfoCache(SQLiteDatabase sqldatabase) {
		tableName = "ChartInfo";
		xmlRoot = "ChartInfo";
		xmlVersionTag = "Version";
		xmlPointTag = "Point";
		versionValue = "1";
		chartTypeTag = "chart_type";
		xTag = "x";
		yTag = "y";

		TAG = ChartInfoCache.class.getSimpleName();
		database = sqldatabase;
	}

	/**
	 * Bulk-inserts the points under each point's own marker as chart type, inside one transaction
	 * so the rows commit together. An empty list returns false without touching the database.
	 */
	private boolean insertPoints(ArrayList<TimeRange> points) {
		int i = points.size();
		boolean flag = false;
		if (i != 0) {
			SQLiteStatement statement = database.compileStatement("INSERT INTO ChartInfo (ChartType, XValue, YValue) VALUES (?, ?, ?);");
			database.beginTransaction();
			int k = points.size();
			int l = 0;
			while (l < k) {
				TimeRange point = points.get(l);
				statement.clearBindings();
				statement.bindLong(1, point.getMarker());
				statement.bindLong(2, point.getStart());
				statement.bindLong(3, point.getEnd());
				statement.execute();
				l++;
			}
			database.setTransactionSuccessful();
			database.endTransaction();
			flag = true;
		}

		return flag;
	}

	/**
	 * Reads columns by position, skipping _id at index 0: 1 ChartType becomes the marker, 2 XValue
	 * the start and 3 YValue the end. This follows the column order in createTable and needs
	 * queries that select all columns.
	 */
	private TimeRange readPoint(Cursor cursor) {
		TimeRange timerange = new TimeRange(cursor.getLong(2), cursor.getLong(3));
		timerange.setMarker(cursor.getLong(1));

		return timerange;
	}

	/**
	 * Writes the points with XValue in [fromX, toX] to ChartInfo(index).xml in dir and returns
	 * that file, replacing any file of that name. Returns null, creating no file, when the window
	 * has no points. On IOException the trace is printed and the file is still returned.
	 */
	private File writeChartFile(long fromX, long toX, File dir, int index) {
		ArrayList<TimeRange> points;
		// No other method here takes this lock, so it only serializes the queries of concurrent
		// writeChartFile calls on this instance.
		synchronized (this) {
			points = queryPoints(fromX, toX);
		}
		if (points != null && points.size() != 0) {
			String fileName = String.format("%s(%d).xml",
					"ChartInfo", index);
			File chartFile = new File(dir, fileName);
			try {
				BufferedWriter writer;
				if (chartFile.exists()) {
					chartFile.delete();
				}
				chartFile.createNewFile();
				writer = new BufferedWriter(new FileWriter(chartFile, true));
				writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				writer.append("<ChartInfo>");
				writer.append("<Version>1</Version>");
				// Ids restart at 0 in each file and are written only as attributes; importXml does
				// not read them back.
				long pointId = 0L;
				for (Iterator<TimeRange> iterator = points.iterator(); iterator.hasNext();) {
					TimeRange point = iterator.next();
					writer.append("<Point id=\"" + pointId + "\">");
					writer.append("<" + chartTypeTag + ">" + point.getMarker() + "</" + chartTypeTag + ">");
					writer.append("<" + xTag + ">" + point.getStart() + "</" + xTag + ">");
					writer.append("<" + yTag + ">" + point.getEnd() + "</" + yTag + ">");
					writer.append("</Point>");
					pointId++;
				}
				writer.append("</ChartInfo>");
				writer.flush();
				writer.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return chartFile;
		} else {
			return null;
		}
	}

	/**
	 * Returns every row with XValue between fromX and toX inclusive. No ORDER BY is given, so the
	 * order is whatever SQLite yields.
	 */
	private ArrayList<TimeRange> queryPoints(long fromX, long toX) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName);
		queryBuilder.appendWhere("XValue BETWEEN " + fromX + " AND " + toX);
		ArrayList<TimeRange> points = new ArrayList<TimeRange>();
		Cursor cursor = queryBuilder.query(database, null, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			points.add(readPoint(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return points;
	}

	/**
	 * Replaces the points of chart type i. It first deletes rows of that type from the first
	 * point's start to the last point's start, then inserts every point as type i whatever its
	 * marker. The delete covers the whole batch only when the list is sorted by start: starts 100,
	 * 200, 300 clear XValue 100..300. An empty list returns false with no change.
	 */
	protected boolean insertPointsOfType(int i, ArrayList<TimeRange> points) {
		boolean flag;
		if (points.size() == 0) {
			flag = false;
		} else {
			TimeRange first = points.get(0);
			TimeRange last = points.get(points.size() - 1);
			deleteByTypeAndXRange(i, first.getStart(), last.getStart());
			SQLiteStatement statement = database.compileStatement("INSERT INTO ChartInfo (ChartType, XValue, YValue) VALUES (?, ?, ?);");
			database.beginTransaction();
			int j = points.size();
			int k = 0;
			while (k < j) {
				TimeRange point = points.get(k);
				statement.clearBindings();
				statement.bindLong(1, i);
				statement.bindLong(2, point.getStart());
				statement.bindLong(3, point.getEnd());
				statement.execute();
				k++;
			}
			database.setTransactionSuccessful();
			database.endTransaction();
			flag = true;
		}
		return flag;
	}

	protected void createIndex(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX ChartInfo_INDEX ON ChartInfo (XValue);");
	}

	protected void createTable(SQLiteDatabase db) {
		db.execSQL("create table ChartInfo(_id integer primary key autoincrement, ChartType integer, XValue integer, YValue integer);");
	}

	/**
	 * Removes rows of every chart type in the inclusive X range; true when at least one row was
	 * deleted.
	 */
	boolean deleteByXRange(long fromX, long toX) {
		boolean flag = false;

		if (database.delete(tableName, "XValue BETWEEN " + fromX + " AND " + toX, null) != 0) {
			flag = true;
		}

		return flag;
	}

	boolean deleteByTypeAndXRange(int chartType, long fromX, long toX) {
		return database.delete(tableName, "ChartType = " + chartType + " AND XValue BETWEEN " + fromX + " AND " + toX, null) != 0;
	}

	protected void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS ChartInfo");
	}

	/**
	 * Example: fromX 0 and toX 172800 give windows 0..86399 and 86400..172799. The index only
	 * advances when a file is written, so names run from 0 without gaps even when empty days are
	 * skipped. A last partial day still gets a full window that reaches past toX, and fromX >= toX
	 * returns an empty list.
	 */
	ArrayList<File> exportChartFiles(long fromX, long toX, File dir) {
		ArrayList<File> files;
		int i;
		File chartFile;
		files = new ArrayList<File>();
		i = 0;
		chartFile = null;

		// One file per day (86400 seconds) of the range
		while (fromX < toX) {

			long nextX = fromX + 0x15180L;
			if ((chartFile = writeChartFile(fromX, nextX - 1L, dir, i)) == null) {
			} else {
				files.add(chartFile);
				i++;
			}

			fromX = nextX;
		}

		return files;
	}

	/**
	 * Returns true when the file has Version 1 and at least one Point. Parse and I/O errors are
	 * printed and give false before anything is inserted.
	 */
	protected boolean importXml(File file, ArrayList<DailyRecord> records, ArrayList<ExerciseSummary> summaries) {
		boolean flag = false;
		ArrayList<TimeRange> points = new ArrayList<TimeRange>();
		DocumentBuilderFactory factory;
		Document document;
		Element element;
		String version;
		try {
			factory = DocumentBuilderFactory.newInstance();
			// Imported files are parsed without expanding entity references
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(file);
			element = document.getDocumentElement();
			version = CommonUtils.getElementText(element, xmlVersionTag);
			if ((version == null) || (!version.equals(versionValue))) {
				return flag;
			}
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			return flag;
		} catch (SAXException ex) {
			ex.printStackTrace();
			return flag;
		} catch (IOException ex) {
			ex.printStackTrace();
			return flag;
		}
		// getElementsByTagName searches all descendants, so Point elements at any depth under the
		// root are read.
		NodeList pointNodes = element.getElementsByTagName(xmlPointTag);

		if ((pointNodes != null) && (pointNodes.getLength() > 0)) {
			for (int i = 0; i < pointNodes.getLength(); i++) {
				Element pointElement = (Element) pointNodes.item(i);
				String chartTypeText = CommonUtils.getElementText(pointElement, chartTypeTag);
				String xText = CommonUtils.getElementText(pointElement, xTag);
				String yText = CommonUtils.getElementText(pointElement, yTag);
				TimeRange timerange = new TimeRange();
				// A missing child leaves that field as TimeRange() set it. Text that is not a
				// base-10 long makes Long.parseLong throw NumberFormatException out of this
				// method.
				if (chartTypeText != null) {
					timerange.setMarker(Long.parseLong(chartTypeText, 10));
				}
				if (xText != null) {
					timerange.setStart(Long.parseLong(xText, 10));
				}
				if (yText != null) {
					timerange.setEnd(Long.parseLong(yText, 10));
				}
				points.add(timerange);
			}

		}

		if (points.size() == 0) {
			flag = false;
		} else {
			// The list is non-empty here, so insertPoints' result is not checked.
			insertPoints(points);

			flag = true;
		}

		return flag;

	}

	/**
	 * Matches names whose first nine characters equal ChartInfo ignoring case, as writeChartFile
	 * produces. Shorter names are rejected first, so substring cannot throw.
	 */
	protected boolean isChartFile(File file) {
		boolean flag = false;
		if (file.getName().length() >= 9) {
			flag = file.getName().substring(0, 9).equalsIgnoreCase("ChartInfo");
		}
		return flag;
	}

	/**
	 * Same range filter as queryPoints, limited to one chart type and sorted by ascending XValue.
	 */
	ArrayList<TimeRange> queryPointsByType(int chartType, long fromX, long toX) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName);
		StringBuilder s = new StringBuilder();
		s.append("ChartType = ");
		s.append(chartType);
		queryBuilder.appendWhere(s.append(" AND XValue BETWEEN ").append(fromX).append(" AND ").append(toX));
		ArrayList<TimeRange> points = new ArrayList<TimeRange>();
		String orderBy = "XValue ASC";
		Cursor cursor = queryBuilder.query(database, null, null, null, null, null, orderBy);
		cursor.moveToFirst();
		do {
			if (cursor.isAfterLast())
				break;
			points.add(readPoint(cursor));
			cursor.moveToNext();
		} while (true);
		cursor.close();

		return points;
	}

	/**
	 * Sums YValue for one chart type over the inclusive X range, skipping rows whose YValue is
	 * -10000, with the arguments bound as strings. The sum is read as an int and widened to long,
	 * and any exception yields 0.
	 */
	protected long sumYValues(int chartType, long fromX, long toX) {
		String typeArg = Integer.toString(chartType);
		String fromArg = Long.toString(fromX);
		String toArg = Long.toString(toX);
		Cursor cursor;
		String args[] = new String[] {
				typeArg, fromArg, toArg
		};
		int i = 0;
		try {
			cursor = database.rawQuery("SELECT SUM (YValue) FROM ChartInfo WHERE ChartType = ? AND (XValue BETWEEN ? AND ?) AND (YValue != '-10000'); ", args);
			if (cursor.moveToFirst()) {
				i = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception exception) {
		}
		return i;
	}

}
