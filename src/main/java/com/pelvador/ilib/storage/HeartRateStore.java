/*
 * Keeps heart rate samples as SQLite rows of workout id, time and rate, and answers queries by
 * workout or by time span. Export writes one XML file per workout through writeXml, which builds
 * the text by hand. Import reads a file with a pull parser and rewrites each sample's workout id
 * through lookupWorkoutId against the given summaries. It then stores the batch with insertAll in
 * one transaction. insertForWorkout uses the same insert path for new samples after stamping their
 * workout id.
 */
package com.pelvador.ilib.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class HeartRateStore extends RecordLookup {
	private final String logTag = HeartRateStore.class.getSimpleName();
	private final String tableName = "SportHeartRateInfo";
	private final String xmlRootName = "SportHeartRateInfo";
	private final String versionTag = "Version";
	private final String heartRateTag = "HeartRate";
	private final String versionValue = "1";
	private final String workoutIdTag = "workout_id";
	private final String timeTag = "time";
	private final String valueTag = "value";

	private SQLiteDatabase database;

	HeartRateStore(SQLiteDatabase context) {
		database = context;
	}

	/**
	 * An empty list returns false without opening a transaction. Otherwise the result is true even
	 * when every entry was skipped.
	 */
	private boolean insertAll(List<HeartRateEntry> entries) {
		if (entries.size() == 0) return false;
		
		// One statement is compiled once and rebound for each entry. clearBindings runs before
		// each set of binds.
		SQLiteStatement insert = database
				.compileStatement("INSERT INTO " + tableName + " (WorkoutID, Time, HeartRate) VALUES (?, ?, ?);");
		// All inserted rows are committed together when the transaction ends below.
		database.beginTransaction();
		for (HeartRateEntry entry : entries) {
			// A workout id of 0 marks a sample with no workout, and such samples are never
			// inserted.
			if (entry.getWorkoutId() == 0) continue;
			insert.clearBindings();
			insert.bindLong(1, entry.getWorkoutId());
			insert.bindLong(2, entry.getTime());
			insert.bindLong(3, entry.getHeartRate());
			insert.execute();
		}
		database.setTransactionSuccessful();
		database.endTransaction();
		return true;
	}

	/**
	 * Column 0 is _id. Columns 1 to 3 follow the order in createTable.
	 */
	private HeartRateEntry readEntry(Cursor cursor) {
		HeartRateEntry entry = new HeartRateEntry();
		entry.setWorkoutId(cursor.getLong(1));
		entry.setTime(cursor.getLong(2));
		entry.setHeartRate(cursor.getInt(3));
		return entry;
	}

	private void writeXml(List<HeartRateEntry> list, File target) {
		try {
			// The file is removed and recreated so the append-mode writer below starts from an
			// empty file.
			if (target.exists()) {
				target.delete();
			}
			target.createNewFile();
			BufferedWriter writer = new BufferedWriter(new FileWriter(target,
					true));
			// Output the XML header, the root tag and the version
			{
				StringBuilder builder;
				builder = new StringBuilder()
						.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				writer.append(builder.toString());

				builder = new StringBuilder().append("<").append(xmlRootName)
						.append(">");
				writer.append(builder.toString());

				builder = new StringBuilder().append("<").append(versionTag)
						.append(">").append(versionValue).append("</")
						.append(versionTag).append(">");
				writer.append(builder.toString());
			}
			// Output one element per heart rate entry
			{
				long i = 0;
				for (HeartRateEntry entry : list) {
					// Each sample becomes, for example, <HeartRate
					// id="0"><workout_id>5</workout_id><time>1000</time><value>72</value></HeartRate>,
					// with no whitespace between tags. The id counts from 0 within the file.
					StringBuilder builder = new StringBuilder().append("<")
							.append(heartRateTag).append(" id=").append("\"")
							.append(i).append("\"").append(">");
					writer.append(builder.toString());
					{
						builder = new StringBuilder().append("<")
								.append(workoutIdTag).append(">")
								.append(entry.getWorkoutId()).append("</")
								.append(workoutIdTag).append(">");
						writer.append(builder.toString());

						builder = new StringBuilder().append("<")
								.append(timeTag).append(">")
								.append(entry.getTime()).append("</")
								.append(timeTag).append(">");
						writer.append(builder.toString());

						builder = new StringBuilder().append("<")
								.append(valueTag).append(">")
								.append(entry.getHeartRate()).append("</")
								.append(valueTag).append(">");
						writer.append(builder.toString());
					}
					builder = new StringBuilder().append("</")
							.append(heartRateTag).append(">");
					writer.append(builder.toString());
					++i;
				}
			}
			// Close the root tag
			{
				StringBuilder builder = new StringBuilder().append("</")
						.append(xmlRootName).append(">");
				writer.append(builder.toString());
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	boolean insertForWorkout(long workout, List<HeartRateEntry> list) {
		// This sets the workout id on the caller's own objects. The result of insertAll is
		// ignored, so the method returns true even for an empty list.
		for (HeartRateEntry entry : list) {
			entry.setWorkoutId(workout);
		}
		insertAll(list);
		return true;
	}

	protected void createIndex(SQLiteDatabase database) {
		// The WorkoutID index serves queryWorkout and deleteWorkout, and the Time index serves
		// queryTimeRange.
		database.execSQL("CREATE INDEX SportHeartRateInfo_INDEX_ID ON SportHeartRateInfo (WorkoutID);");
		database.execSQL("CREATE INDEX SportHeartRateInfo_INDEX_TIME ON SportHeartRateInfo (Time);");
	}

	protected void createTable(SQLiteDatabase database) {
		StringBuilder builder = new StringBuilder()
				.append("create table ")
				.append(tableName)
				.append("(_id integer primary key autoincrement, WorkoutID integer, Time integer, HeartRate integer);");
		database.execSQL(builder.toString());
	}

	void deleteWorkout(long workout) {
		String whereClause = "WorkoutID=" + workout;
		database.delete(tableName, whereClause, null);
	}

	protected void dropTable(SQLiteDatabase database) {
		String sql = new StringBuilder().append("DROP TABLE IF EXISTS ")
				.append(tableName).toString();
		database.execSQL(sql);
	}

	ArrayList<File> exportToXml(ArrayList<Long> workouts,
			File destination) {
		ArrayList<File> files = new ArrayList<File>();
		int currentId = 0;
		for (Long workout : workouts) {
			ArrayList<HeartRateEntry> entries;
			// The query runs while holding this object's monitor.
			synchronized (this) {
				entries = queryWorkout(workout);
			}
			if (entries.isEmpty()) continue;

			// The number counts written files, so skipped workouts use no number. For workouts 3,
			// 8 and 9 with 8 empty, the files are SportHeartRateInfo(0).xml for 3 and
			// SportHeartRateInfo(1).xml for 9.
			String fileName = String.format("%s(%d).xml", xmlRootName, currentId);
			File xmlSource = new File(destination, fileName);
			writeXml(entries, xmlSource);
			files.add(xmlSource);
			++currentId;
		}
		return files;
	}

	boolean importFromXml(File source, ArrayList<ExerciseSummary> list) {
		ArrayList<HeartRateEntry> entries = new ArrayList<HeartRateEntry>();
		FileInputStream inputSource = null;
		try {
			inputSource = new FileInputStream(source);
			final String encoding = "utf-8";
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputSource, encoding);
			int eventType = parser.getEventType();
			HeartRateEntry entry = null;
			// These states record which child element the next text event belongs to.
			final int nothing = 0;
			final int workoutId = 1;
			final int time = 2;
			final int value = 3;
			int currentTag = nothing;
			String workout, when, at;
			workout = when = at = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					String name = parser.getName();
					switch (name) {
					// A new HeartRate element starts a fresh entry and clears the three captured
					// strings, so values never carry over from the previous sample.
					case heartRateTag: {
						currentTag = nothing;
						
						entry = new HeartRateEntry();
						workout = null;
						when = null;
						at = null;
					} break;
					case workoutIdTag: {
						currentTag = workoutId;
					} break;
					case timeTag: {
						currentTag = time;
					} break;
					case valueTag: {
						currentTag = value;
					} break;
					default: {
						currentTag = nothing;
					} break;
					}
				} break;
				// currentTag is cleared at every end tag, so whitespace text after a closing
				// element cannot overwrite the field with blank text. Long.parseLong would still
				// throw NumberFormatException on a malformed value, which is not caught here.
				case XmlPullParser.TEXT: {
					String text = parser.getText();
					switch (currentTag) {
					case workoutId: {
						workout = text;
					} break;
					case time: {
						when = text;
					} break;
					case value: {
						at = text;
					} break;
					}
				} break;
				case XmlPullParser.END_TAG: {
					currentTag = nothing;
					String name = parser.getName();
					// The sample is kept only if its workout_id, time and value elements all
					// produced text. Otherwise it is dropped.
					if (name.equals(heartRateTag)) {
						if (entry != null
								&& workout != null
								&& when != null
								&& at != null) {
							entry.setWorkoutId(Long.parseLong(workout, 10));
							entry.setTime(Long.parseLong(when, 10));
							entry.setHeartRate(Integer.parseInt(at, 10));
							entries.add(entry);
						}
					}
				} break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		// The stream is closed after the try block, so it is released after parse errors as well.
		if (inputSource != null) {
			try {
				inputSource.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// When no sample was parsed, the method returns false without writing.
		if (entries.size() == 0) {
			return false;
		}

		// Replace all workout IDs in the current entries with the actual IDs in
		// the main database
		for (HeartRateEntry entry : entries) {
			// A replacement of 0 means no match in the current database; the entry then gets 0,
			// which insertAll skips.
			long replacement = lookupWorkoutId(entry.getWorkoutId(), list);
			entry.setWorkoutId(replacement);
		}
		return insertAll(entries);
	}

	protected boolean matchesFileName(File source) {
		// Start of file name must match the root name for the XML file
		final int nameLength = xmlRootName.length();
		// The name must start with the root name, ignoring case, so both
		// "SportHeartRateInfo(3).xml" and "sportheartrateinfo.xml" match. The length check runs
		// first, so a shorter name fails before substring is called.
		boolean result = source.getName().length() >= nameLength
				&& source.getName().substring(0, nameLength)
						.equalsIgnoreCase(xmlRootName);
		return result;
	}

	ArrayList<HeartRateEntry> queryTimeRange(long begin, long end) {
		ArrayList<HeartRateEntry> list = new ArrayList<HeartRateEntry>();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tableName);
		{
			// BETWEEN includes both ends, so begin 100 and end 200 return samples at 100 and at
			// 200.
			String whereClause = "Time BETWEEN " + begin + " AND " + end;
			builder.appendWhere(whereClause);
		}
		Cursor cursor = builder.query(database, null, null, null, null, null,
				"Time ASC");
		cursor.moveToFirst();
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		while (!cursor.isAfterLast()) {
			HeartRateEntry entry = readEntry(cursor);
			list.add(entry);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	ArrayList<HeartRateEntry> queryWorkout(long id) {
		ArrayList<HeartRateEntry> list = new ArrayList<HeartRateEntry>();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tableName);
		{
			StringBuilder whereClause;
			whereClause = new StringBuilder().append("WorkoutID = ").append(id);
			builder.appendWhere(whereClause.toString());
		}
		// Samples come back in ascending time order.
		Cursor cursor = builder.query(database, null, null, null, null, null,
				"Time ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			HeartRateEntry entry = readEntry(cursor);
			list.add(entry);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
}
