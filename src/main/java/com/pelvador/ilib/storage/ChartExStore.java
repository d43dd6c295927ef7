/*
 * Stores per-diary chart settings (history data count, count time, interval and raw time bound) as
 * rows of a SQLite table keyed by DiaryID, and moves them to and from a versioned XML file. Writes
 * go through insertEntry, which first deletes any rows for the diary, so rows written that way
 * leave one row per diary. Export reads each requested diary through queryByDiaryId and builds a
 * DOM tree. Import parses that shape and checks the Version text. It then maps each diary id
 * through lookupValue against the given records and stores the batch via saveAll. readEntry
 * depends on the column order set in createTable.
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
import java.io.StringReader;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.util.CommonUtils;

class ChartExStore extends RecordLookup {
	private final String logTag = ChartInfoCache.class.getSimpleName();
	private final String tableName = "ChartExInfo";
	private final String fileName = "ChartExInfo.xml";
	private final String versionTag = "Version";
	/**
	 * importFromXml rejects any file whose Version text differs from this value, so changing it
	 * makes files already written unreadable.
	 */
	private final String versionValue = "1";
	private final String extraInfoTag = "ExtraInfo";
	private final String idTag = "id";
	/**
	 * Export and import both use this element name, so renaming it breaks reading files that were
	 * already written.
	 */
	private final String diaryIdTag = "dirary_id";
	private final String maxHistDataCountTag = "max_hist_data_count";
	private final String histCountTimeTag = "hist_count_time";
	private final String intervalTimeTag = "interval_time";
	private final String rawTimeBoundTag = "raw_time_bound";
	
	private SQLiteDatabase database;
	
	ChartExStore(SQLiteDatabase context) {
		database = context;
	}
	
	/**
	 * Columns are read by position: column 0 is _id and is skipped, and 1 to 5 follow the order in
	 * createTable. The cursor must already sit on a row.
	 */
	private SyncConfig readEntry(Cursor cursor) {
		SyncConfig entry = new SyncConfig();
		entry.setId(cursor.getLong(1));
		entry.setMaxCount(cursor.getInt(2));
		entry.setCount(cursor.getShort(3));
		entry.setInterval(cursor.getShort(4));
		entry.setBound(cursor.getLong(5));
		return entry;
	}
	
	/**
	 * Removes every row for the diary. insertEntry calls it before inserting so the new row
	 * replaces the old one.
	 */
	private void deleteRows(long id) {
		String whereClause = "DiaryID=" + id;
		database.delete(tableName, whereClause, null);
	}
	
	/**
	 * queryNumEntries counts the matching rows, and any count other than zero gives true.
	 */
	private boolean hasEntries(long id) {
	    String whereClause = "DiaryID=" + id;
	    return DatabaseUtils.queryNumEntries(database, tableName, whereClause) != 0;
	}
	
	/**
	 * Each entry is written under its own id, replacing any row already stored for that diary.
	 */
	private void saveAll(ArrayList<SyncConfig> list) {
		for (SyncConfig entry : list) {
			insertEntry(entry.getId(), entry);
		}
	}
	
	protected void createIndex(SQLiteDatabase database) {
		// Every lookup and delete in this class filters on DiaryID, which is why that column is
		// indexed.
		database.execSQL("CREATE INDEX ChartExInfo_INDEX ON ChartExInfo (DiaryID);");
	}
	
	protected void createTable(SQLiteDatabase database) {
		// The column order here is the one readEntry relies on when it reads columns 1 to 5 by
		// index.
		String table = new StringBuilder()
				.append("create table ")
				.append(tableName)
				.append("(_id integer primary key autoincrement, DiaryID integer, HistDataCount integer, HistCountT integer, IntervalT integer, RawTBound integer);")
				.toString();
		database.execSQL(table);
	}
	
	boolean deleteDiary(long id) {
		String whereClause = "DiaryID=" + id;
		int numDeleted = database.delete(tableName, whereClause, null);
		// Gives true only when exactly one row was removed. Zero rows gives false, and so would
		// two or more.
		return numDeleted == 1;
	}
	
	protected void dropTable(SQLiteDatabase database) {
		String sql = "DROP TABLE IF EXISTS " + tableName;
		database.execSQL(sql);
	}
	
	/**
	 * Writes a single file holding one ExtraInfo element per workout that has a stored row;
	 * workouts with no row are skipped. The file is added to the result only when writing
	 * succeeded, and with no rows it still holds the root and Version.
	 */
	ArrayList<File> exportToXml(ArrayList<Long> workouts, File destination) {
		ArrayList<SyncConfig> entries = new ArrayList<SyncConfig>();
		for (Long id : workouts) {
			SyncConfig entry = queryByDiaryId(id);
			if (entry == null) continue;
			entries.add(entry);
		}
		
		ArrayList<File> files = new ArrayList<File>();
		File chartConfig = new File(destination, fileName);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xml = builder.newDocument();
			Element root = xml.createElement(tableName);
			xml.appendChild(root);
			
			Element versionElement = xml.createElement(versionTag);
			versionElement.appendChild(xml.createTextNode(versionValue));
			root.appendChild(versionElement);
			
			
			{
				// Numbers the ExtraInfo elements from 0 in output order, independent of the diary
				// id. importFromXml does not read this attribute.
				long i = 0;
				for (SyncConfig entry : entries) {
					Element sub = xml.createElement(extraInfoTag);
					Attr attr = xml.createAttribute(idTag);
					attr.setValue(String.valueOf(i));
					sub.setAttributeNode(attr);
					
					Element entryElement = xml.createElement(diaryIdTag);
					entryElement.appendChild(
							xml.createTextNode(
									Long.toString(
											entry.getId())));
					sub.appendChild(entryElement);
					
					Element maxHistElement = xml.createElement(maxHistDataCountTag);
					maxHistElement.appendChild(
							xml.createTextNode(
									Integer.toString(
											entry.getMaxCount())));
					sub.appendChild(maxHistElement);
					
					Element countElement = xml.createElement(histCountTimeTag);
					countElement.appendChild(
							xml.createTextNode(
									Short.toString(
											entry.getCount())));
					sub.appendChild(countElement);
					
					Element intervalElement = xml.createElement(intervalTimeTag);
					intervalElement.appendChild(
							xml.createTextNode(
									Short.toString(
											entry.getInterval())));
					sub.appendChild(intervalElement);
					
					Element boundElement = xml.createElement(rawTimeBoundTag);
					boundElement.appendChild(
							xml.createTextNode(
									Long.toString(
											entry.getBound())));
					sub.appendChild(boundElement);
					
					root.appendChild(sub);
					++i;
				}
			}
			
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
			DOMSource source = new DOMSource(xml);
			StreamResult result = new StreamResult(
					new FileOutputStream(chartConfig));
			transformer.transform(source, result);
			// The file is added only after transform returns. Any caught exception skips this, and
			// the list comes back empty.
			files.add(chartConfig);
		} catch (ParserConfigurationException | FileNotFoundException
				| TransformerException e) {
			e.printStackTrace();
		}
		return files;
	}
	
	boolean importFromXml(File source, ArrayList<DailyRecord> list) {
		boolean result = false;
		ArrayList<SyncConfig> entries = new ArrayList<SyncConfig>();
		try {
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    // Resolve external entities to nothing so an imported file cannot pull in outside content
		    builder.setEntityResolver(new EntityResolver() {
		    	@Override
		    	public InputSource resolveEntity(String publicId, String systemId) {
		    		return new InputSource(new StringReader(""));
		    	}
		    });
			Document xml = builder.parse(source);
			
			Element root = xml.getDocumentElement();
			final String version = CommonUtils.getElementText(root, versionTag);
			// A missing Version element or a different value returns false before anything is
			// stored.
			if (version == null || !version.equals(versionValue)) return false;
			
			{
				NodeList children = root.getElementsByTagName(extraInfoTag);
				if (children != null && children.getLength() > 0) {
					for (int i = 0; i < children.getLength(); ++i) {
						Element entry = (Element) children.item(i);
						String diaryId = CommonUtils.getElementText(entry, diaryIdTag);
						String maxCount = CommonUtils.getElementText(entry, maxHistDataCountTag);
						String count = CommonUtils.getElementText(entry, histCountTimeTag);
						String interval = CommonUtils.getElementText(entry, intervalTimeTag);
						String bound = CommonUtils.getElementText(entry, rawTimeBoundTag);
						SyncConfig syncConf = new SyncConfig();
						// Each child element is optional, and a missing one leaves whatever a new
						// SyncConfig holds. A non-numeric value throws NumberFormatException,
						// which the catch below does not cover, so it propagates to the caller.
						if (diaryId != null) {
							syncConf.setId(Long.parseLong(diaryId, 10));
						}
						if (maxCount != null) {
							syncConf.setMaxCount(Integer.parseInt(maxCount, 10));
						}
						if (count != null) {
							syncConf.setCount(Short.parseShort(count, 10));
						}
						if (interval != null) {
							syncConf.setInterval(Short.parseShort(interval, 10));
						}
						if (bound != null) {
							syncConf.setBound(Long.parseLong(bound, 10));
						}
						entries.add(syncConf);
					}
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
		// When nothing was parsed, including after a parse error caught above, the method returns
		// false with no database writes.
		if (entries.size() == 0) return result;
		
		for (SyncConfig entry : entries) {
			// lookupValue maps the exported diary id to a local one. For example, exported 12
			// mapped to 40 is stored under 40. A result of 0 keeps the imported id, so an unmapped
			// entry is still saved under its old id.
			long replacement = lookupValue(entry.getId(), list);
			if (replacement == 0) continue;
			entry.setId(replacement);
		}
		saveAll(entries);
		// The method reports true once saving ran. The results of the individual insertEntry calls
		// are not checked.
		result = true;
		return result;
	}
	
	protected boolean matchesFileName(File source) {
		// The whole name must match, ignoring case, so "chartexinfo.XML" is accepted.
		return source.getName().equalsIgnoreCase(fileName);
	}
	
	SyncConfig queryByDiaryId(long diary) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tableName);
		builder.appendWhere("DiaryID=" + diary);
		Cursor cursor = builder.query(database, null, null, null, null, null, null);
		// On an empty result moveToFirst leaves the cursor after the last row, which the check
		// below turns into null. Otherwise only the first row is read.
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return null;
		}
		else {
			SyncConfig entry = readEntry(cursor);
			cursor.close();
			return entry;
		}
	}
	
	boolean insertEntry(long id, SyncConfig entry) {
		// Deleting first keeps at most one row for the diary. Inserting twice for diary 7 leaves
		// only the second set of values.
		if (hasEntries(id)) {
			deleteRows(id);
		}
		
		ContentValues values = new ContentValues();
		values.put("DiaryID", id);
		values.put("HistDataCount", entry.getMaxCount());
		values.put("HistCountT", entry.getCount());
		values.put("IntervalT", entry.getInterval());
		values.put("RawTBound", entry.getBound());
		// insert returns -1 on failure, so false means nothing new was stored, while rows deleted
		// above stay deleted.
		return database.insert(tableName, null, values) != -1;
	}
}
