/*
 * Keeps combined chart points as (ChartType, XValue, YValue) rows in a SQLite table and exchanges
 * them with versioned XML files, one file per day of an export range. Points are carried as
 * TimeRange objects with the chart type in the marker, X in the start and Y in the end; readPoint,
 * the inserts and the XML writer and reader share that mapping. The smallest XValue in the table
 * is cached in cachedMinX. The delete methods and importXml reset that cache, so getMinXValue
 * queries again after the data may have changed. The table, index and drop hooks are supplied for
 * the RecordLookup base.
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

class CombinedChartCache extends RecordLookup {
	private final String TAG;
	private SQLiteDatabase database;
	private final String tableName;
	private final String xmlRoot;
	private final String xmlVersionTag;
	private final String xmlPointTag;
	private final String versionValue;
	private final String chartTypeTag;
	private final String xTag;
	private final String yTag;
	/**
	 * Last result of getMinXValue, or -1 when it must be recomputed. importXml and both delete
	 * methods reset it. insertPoints leaves it alone, and insertPointsOfType clears it only
	 * through its delete call.
	 */
	private long cachedMinX;

	CombinedChartCache(SQLiteDatabase sqldatabase) {
		tableName = "CombinedChartInfo";
		xmlRoot = "CombinedChartInfo";
		xmlVersionTag = "Version";
		xmlPointTag = "Point";
		versionValue = "1";
		chartTypeTag = "chart_type";
		xTag = "x";
		yTag = "y";
		cachedMinX = -1L;
		TAG = CombinedChartCache.class.getSimpleName();
		database = sqldatabase;
	}

	/**
	 * Inserts every point under its own marker as chart type in one transaction; an empty list
	 * returns false and leaves the table untouched. cachedMinX is not cleared here, because
	 * importXml clears it before calling this.
	 */
	private boolean insertPoints(ArrayList<TimeRange> points) {
		boolean flag = false;
		if (points.size() != 0) {
			SQLiteStatement statement = database.compileStatement("INSERT INTO CombinedChartInfo (ChartType, XValue, YValue) VALUES (?, ?, ?);");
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
	 * Reads columns by position after _id: 1 ChartType to the marker, 2 XValue to the start, 3
	 * YValue to the end, following the column order of createTable.
	 */
	private TimeRange readPoint(Cursor cursor) {
		TimeRange timerange = new TimeRange(cursor.getLong(2), cursor.getLong(3));
		timerange.setMarker(cursor.getLong(1));
		return timerange;
	}

	/**
	 * Produces CombinedChartInfo(index).xml in dir with the points whose XValue is in [fromX,
	 * toX], replacing any old file of that name. Returns null, creating no file, for an empty
	 * window. An IOException is printed and the file is still returned.
	 */
	private File writeChartFile(long fromX, long toX, File dir, int index) {
		ArrayList<TimeRange> points;
		synchronized (this) {
			points = queryPoints(fromX, toX);
		}
		if (points != null && points.size() != 0) {
			String fileName = String.format("%s(%d).xml",
					"CombinedChartInfo", index);
			File chartFile = new File(dir, fileName);
			try {
				BufferedWriter writer;
				if (chartFile.exists()) {
					chartFile.delete();
				}
				chartFile.createNewFile();
				// The file was just recreated empty, so appending starts the document at its
				// declaration.
				writer = new BufferedWriter(new FileWriter(chartFile, true));
				writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				writer.append("<CombinedChartInfo>");
				writer.append("<Version>1</Version>");
				// Per-file counter written as the id attribute, starting at 0; the reader ignores
				// it.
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
				writer.append("</CombinedChartInfo>");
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

	protected boolean importXml(File file, ArrayList<DailyRecord> records, ArrayList<ExerciseSummary> summaries) {
		boolean flag = false;
		// Cleared before parsing, since the import may add a smaller XValue.
		cachedMinX = -1L;
		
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
			// The root's Version child must read exactly 1, otherwise nothing is imported.
			version = CommonUtils.getElementText(element, xmlVersionTag);
			if ((version == null) || (!version.equals(versionValue))) {
				return flag;
			}
		} catch (ParserConfigurationException ex) {
			flag = false;
			ex.printStackTrace();
			return flag;
		} catch (IOException ex) {
			flag = false;
			ex.printStackTrace();
			return flag;
		} catch (SAXException ex) {
			flag = false;
			ex.printStackTrace();
			return flag;
		}

		// Collects Point elements at any depth below the root.
		NodeList pointNodes = element.getElementsByTagName(xmlPointTag);

		if ((pointNodes != null) && (pointNodes.getLength() > 0)) {
			for (int i = 0; i < pointNodes.getLength(); i++) {
				Element pointElement = (Element) pointNodes.item(i);
				String chartTypeText = CommonUtils.getElementText(pointElement, chartTypeTag);
				String xText = CommonUtils.getElementText(pointElement, xTag);
				String yText = CommonUtils.getElementText(pointElement, yTag);
				TimeRange timerange = new TimeRange();
				// An absent child leaves the TimeRange default for that field. Text that is not a
				// base-10 long throws NumberFormatException from this method.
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

		// True only when at least one Point was parsed; the insert's own result is not used.
		if (points.size() == 0) {
			flag = false;
		} else {
			insertPoints(points);
			flag = true;
		}

		return flag;

	}

	/**
	 * Matches names whose first 17 characters equal CombinedChartInfo ignoring case. A shorter
	 * name is rejected first, so substring cannot throw, and a name like ChartInfo(0).xml does not
	 * match.
	 */
	protected boolean isChartFile(File file) {
		boolean flag = false;
		if (file.getName().length() >= 17) {
			flag = file.getName().substring(0, 17).equalsIgnoreCase("CombinedChartInfo");
		}
		return flag;
	}

	/**
	 * Replaces type i over the X span of the batch. It deletes that type's rows from the first
	 * point's start to the last point's start, then inserts every point as type i whatever its
	 * marker. The span covers every point only if the list is ordered by start: starts 50, 60, 70
	 * delete XValue 50..70.
	 */
	boolean insertPointsOfType(int i, ArrayList<TimeRange> points) {
		boolean flag;
		if (points.size() == 0) {
			flag = false;
		} else {
			TimeRange first = points.get(0);
			// point holds the last element for the delete bounds, then each element in turn inside
			// the loop.
			TimeRange point = points.get(points.size() - 1);
			deleteByTypeAndXRange(i, first.getStart(), point.getStart());
			SQLiteStatement statement = database.compileStatement("INSERT INTO CombinedChartInfo (ChartType, XValue, YValue) VALUES (?, ?, ?);");
			database.beginTransaction();
			int j = points.size();
			int k = 0;
			while (k < j) {
				point = points.get(k);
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

	/**
	 * Returns rows in the inclusive X range in no defined order. Any exception during the query or
	 * the read is swallowed, and the points gathered so far are returned.
	 */
	private ArrayList<TimeRange> queryPoints(long fromX, long toX) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		ArrayList<TimeRange> points;
		queryBuilder.setTables(tableName);
		StringBuilder where = new StringBuilder();
		where.append("XValue");
		where.append(" BETWEEN ");
		where.append(fromX);
		where.append(" AND ");
		where.append(toX);

		queryBuilder.appendWhere(where);
		points = new ArrayList<TimeRange>();
		Cursor cursor = null;
		try {
			cursor = queryBuilder.query(database, null, null, null, null, null, null);
			cursor.moveToFirst();
			do {
				if (cursor.isAfterLast())
					break;
				points.add(readPoint(cursor));
				cursor.moveToNext();
			} while (true);
			cursor.close();
		} catch (Exception e) {

		}
		return points;
	}

	protected void createIndex(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX CombinedChartInfo_INDEX ON CombinedChartInfo (XValue);");
	}

	protected void createTable(SQLiteDatabase db) {
		db.execSQL("create table CombinedChartInfo(_id integer primary key autoincrement, ChartType integer, XValue integer, YValue integer);");
	}

	boolean deleteByXRange(long fromX, long toX) {
		boolean flag = false;
		// Cleared even when nothing ends up deleted.
		cachedMinX = -1L;

		if (database.delete(tableName, "XValue BETWEEN " + fromX + " AND " + toX, null) != 0) {
			flag = true;
		}

		return flag;
	}

	boolean deleteByTypeAndXRange(int chartType, long fromX, long toX) {
		cachedMinX = -1L;
		return database.delete(tableName, "ChartType = " + chartType + " AND XValue BETWEEN " + fromX + " AND " + toX, null) != 0;
	}

	protected void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS CombinedChartInfo");
	}

	/**
	 * Windows are fromX..fromX+86399, then the next day. For example, 1000 to 90000 gives
	 * 1000..87399 and 87400..173799, and the last window reaches past toX. Only written files use
	 * up an index, so names run 0, 1, 2 without gaps.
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
	 * Same range filter as queryPoints plus a chart type, returned in ascending XValue.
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
	 * Sum of YValue for one type over the inclusive X range, excluding rows whose YValue is
	 * -10000, with parameters bound as strings. The sum is read as an int and widened, and any
	 * exception gives 0.
	 */
	long sumYValues(int chartType, long fromX, long toX) {
		String typeArg = Integer.toString(chartType);
		String fromArg = Long.toString(fromX);
		String toArg = Long.toString(toX);
		Cursor cursor;
		String args[] = new String[] {
				typeArg, fromArg, toArg
		};
		int i = 0;
		try {
			cursor = database.rawQuery("SELECT SUM (YValue) FROM CombinedChartInfo WHERE ChartType = ? AND (XValue BETWEEN ? AND ?) AND (YValue != '-10000'); ", args);
			if (cursor.moveToFirst()) {
				i = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception exception) {
		}
		return i;
	}

	/**
	 * Returns the cached minimum when it is set. Otherwise it runs MIN(XValue) over all chart
	 * types and caches the result. A real minimum of -1 equals the sentinel, so it is queried
	 * again on every call.
	 */
	long getMinXValue() {
		long l = cachedMinX;
		if (l != -1L)
			return l;
		SQLiteStatement statement = database.compileStatement("SELECT MIN(XValue) FROM CombinedChartInfo");
		l = statement.simpleQueryForLong();

		cachedMinX = l;
		return l;
	}

}
