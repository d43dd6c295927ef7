/*
 * Keeps timestamped binary records in an SQLite table named BlobInfo, with columns for time, type,
 * blob and a user parameter, and moves them to and from an XML file. createTable, createIndex and
 * dropTable work on a database handle passed in, while every other method uses the handle given to
 * the constructor. Queries build a where clause from the times and type, sort by _datetime
 * ascending and map each cursor row to a BlobRecord by column position. exportToXml writes the
 * records in a time range as base64 text under a version element. importFromXml checks that
 * version and re-inserts each record through insertBlob without replacing rows already stored.
 */
package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Base64;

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

import app.util.CommonUtils;

public class BlobStore extends RecordLookup {
    /**
     * One table row, filled by getDataFromCursor in column order: id, time, type, data, userParam.
     */
    public class BlobRecord {
        public long id;
        public long time;
        public long type;
        public byte[] data;
        /**
         * Holds -1 when the row was stored without a user parameter, because -1 is the column
         * default in createTable.
         */
        public long userParam;
    }

    /**
     * Export always writes this name, and isBlobInfoFile matches it ignoring case, so repeated
     * exports into one directory overwrite the same file.
     */
    private final String blobInfoFile = "BlobInfo.xml";
    private final String className = BlobStore.class.getSimpleName();
    private SQLiteDatabase database;
    private final String tableName = "BlobInfo";
    private final String versionTag = "Version";
    private final String blobTag = "blob";
    /**
     * Written into every export, and importFromXml refuses any file whose Version text differs
     * from it.
     */
    private final String versionValue = "1";
    private final String idTag = "id";
    private final String dateTimeTag = "date_time";
    private final String typeTag = "type";
    private final String dataTag = "data";
    private final String userParamTag = "user_param";

    BlobStore(SQLiteDatabase db) {
        super();
        database = db;
    }

    /**
     * Removes every row with exactly this time and type, and returns true when at least one row
     * went; insertBlob uses it to replace data.
     */
    private boolean delete(long iStartTime, long iType) {
        return 0 != database.delete(tableName, "_datetime = " + iStartTime +
                " AND _type = " + iType, null);
    }

    /**
     * Reads columns by index 0 to 4, so it relies on the query returning all columns in the order
     * createTable declares them (_id, _datetime, _type, _blob, _user_param); the null projection
     * in the queries gives that.
     */
    private BlobRecord getDataFromCursor(Cursor cursor) {
        final BlobRecord data = new BlobRecord();
        data.id = cursor.getLong(0);
        data.time = cursor.getLong(1);
        data.type = cursor.getLong(2);
        data.data = cursor.getBlob(3);
        data.userParam = cursor.getLong(4);

        return data;
    }

    private ArrayList<BlobRecord> queryByTime(long startTime, long endTime) {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);
        // BETWEEN includes both ends, so a record stamped exactly at endTime is returned.
        queryBuilder.appendWhere("_datetime BETWEEN " + startTime + " AND " + endTime);

        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String sortOrder = "_datetime ASC";

        final Cursor cursor = queryBuilder.query(database, null, null, selectionArgs, groupBy,
                having, sortOrder);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        final ArrayList<BlobRecord> rs = new ArrayList<BlobRecord>();
        while (!cursor.isAfterLast()) {
            final BlobRecord data = getDataFromCursor(cursor);
            rs.add(data);
            cursor.moveToNext();
        }
        cursor.close();

        return rs;
    }

    protected void createIndex(SQLiteDatabase db) {
        // The index on (_datetime, _type) serves the time-range queries and the time-and-type
        // deletes.
        final String createIndex = "CREATE INDEX BlobInfo_INDEX ON BlobInfo (_datetime , _type);";
        db.execSQL(createIndex);
    }

    protected void createTable(SQLiteDatabase db) {
        // _user_param defaults to -1, which importFromXml also uses when a record has no
        // user_param element.
        final String createTable = "create table BlobInfo(_id integer primary key autoincrement, _datetime integer, _type integer, _blob blob, _user_param integer default -1);";
        db.execSQL(createTable);
    }

    /**
     * Deletes all types within the inclusive range and returns true if any row was removed.
     */
    boolean deleteByTime(long startTime, long endTime) {
        boolean bRet = false;
        bRet = 0 != database.delete(tableName, "_datetime BETWEEN " + startTime + " AND " + endTime,
                null);
        return bRet;
    }

    /**
     * Same inclusive range as deleteByTime, but only rows of one type go.
     */
    boolean deleteByType(long startTime, long endTime, long deleteRecordType) {
        boolean bRet = false;
        bRet = 0 != database.delete(tableName, "_type = " + deleteRecordType + " AND " + "("
                + "_datetime" + " BETWEEN " + startTime + " AND " + endTime + " )", null);
        return bRet;
    }

    /**
     * Deletes by database row id and returns true when a row matched.
     */
    boolean deleteEntry(long paramId) {
        String whereClause = "_id = " + paramId;
        return 0 != (database.delete(tableName, whereClause, null));
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * Returns a list holding the single target file, empty if writing failed. Ids in the
     * file are sequence numbers, not database ids.
     */
    ArrayList<File> exportToXml(long startTime, long endTime, File exportDirectory) {
        // Records arrive sorted by time, so the sequence ids written below follow time order.
        final ArrayList<BlobRecord> rs = queryByTime(startTime, endTime);
        final ArrayList<File> files = new ArrayList<File>();

        final File file = new File(exportDirectory, blobInfoFile);
        Document doc;
        try {
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            final Element dbInfoEle = doc.createElement(tableName);
            doc.appendChild(dbInfoEle);
            final Element versionName = doc.createElement(versionTag);
            versionName.appendChild(doc.createTextNode(versionValue));
            dbInfoEle.appendChild(versionName);
            int count = 0;
            for (final BlobRecord data : rs) {
                final Element dataEle = doc.createElement(blobTag);
                Attr attr = doc.createAttribute(idTag);
                // count++ yields the value before increment, so three records get ids "0", "1" and
                // "2".
                attr.setValue(String.valueOf(count++));
                dataEle.setAttributeNode(attr);

                final Element dateTime = doc.createElement(dateTimeTag);
                String text = Long.toString(data.time);
                dateTime.appendChild(doc.createTextNode(text));
                dataEle.appendChild(dateTime);

                final Element type = doc.createElement(typeTag);
                text = Long.toString(data.type);
                type.appendChild(doc.createTextNode(text));
                dataEle.appendChild(type);

                // Base64.DEFAULT inserts line breaks into long output; importFromXml decodes with
                // the same flag, which accepts them.
                final String blob = Base64.encodeToString(data.data, Base64.DEFAULT);
                final Element blobElement = doc.createElement(dataTag);
                blobElement.appendChild(doc.createTextNode(blob));
                dataEle.appendChild(blobElement);

                final Element userParam = doc.createElement(userParamTag);
                text = Long.toString(data.userParam);
                userParam.appendChild(doc.createTextNode(text));
                dataEle.appendChild(userParam);

                dbInfoEle.appendChild(dataEle);
            }

            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            final Transformer transformer = transformerFactory.newTransformer();
            final DOMSource source = new DOMSource(doc);
            final StreamResult result = new StreamResult(new FileOutputStream(file));
            transformer.transform(source, result);
            // Added only after transform succeeds, so any exception above leaves the returned list
            // empty.
            files.add(file);
        } catch (ParserConfigurationException | FileNotFoundException
                | TransformerException e) {
            e.printStackTrace();
        }


        return files;
    }

    boolean importFromXml(File f) {
        Document doc = null;
        Element root = null;
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations so external entities are never resolved
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Runs only when the parser rejects the feature, and then at least turns off entity
            // expansion.
            docFactory.setExpandEntityReferences(false);
        }
        DocumentBuilder docBuilder;
        try {
            docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.parse(f);
            root = doc.getDocumentElement();
            // version
            final String version1 = CommonUtils.getElementText(root, versionTag);
            // A missing Version element or any text other than "1" returns false before any row is
            // inserted.
            if (version1 == null || !version1.equals(versionValue)) {
                return false;
            }
            // Finds blob elements at any depth, in document order, so records are re-inserted in
            // the order they were exported.
            final NodeList recordNodes = root.getElementsByTagName(blobTag);
            if (recordNodes != null && recordNodes.getLength() > 0) {
                final int nodeSize = recordNodes.getLength();
                for (int i = 0; i < nodeSize; i++) {
                    final Element record = (Element) recordNodes.item(i);
                    final String dateTimeText = CommonUtils.getElementText(record, dateTimeTag);
                    final String typeText = CommonUtils.getElementText(record, typeTag);
                    final String blob = CommonUtils.getElementText(record, dataTag);
                    final String userParamText = CommonUtils.getElementText(record, userParamTag);
                    // A record without user_param keeps -1, matching the column default.
                    long userParam = -1;
                    if (userParamText != null)
                        userParam = Long.parseLong(userParamText);
                    final byte[] bBlob = Base64.decode(blob, Base64.DEFAULT);
                    // replaceExistingData is false, so an imported record is added beside any row
                    // already holding the same time and type; the id attribute in the file is not
                    // used.
                    insertBlob(Long.parseLong(dateTimeText), Long.parseLong(typeText), userParam, bBlob,
                            false);
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Parse and read errors are printed, and rows inserted before the failure stay in the
            // table.
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Compares only the file name, ignoring case; the file's content is not checked.
     */
    boolean isBlobInfoFile(File file) {
        return file.getName().equalsIgnoreCase(blobInfoFile);
    }

    /**
     * Returns the records of one type inside the inclusive time range, oldest first, or an empty
     * list.
     */
    ArrayList<BlobRecord> queryByType(long startTime, long endTime, long recordType) {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        final String tables = tableName;
        queryBuilder.setTables(tables);
        final String selection = "_type = " + recordType + " AND " + "(" + "_datetime"
                + " BETWEEN " + startTime + " AND " + endTime + " )";
        queryBuilder.appendWhere(selection);

        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String sortOrder = "_datetime ASC";

        final Cursor cursor = queryBuilder.query(database, null, null, selectionArgs, groupBy,
                having, sortOrder);
        cursor.moveToFirst();
        final ArrayList<BlobRecord> ats = new ArrayList<BlobRecord>();
        while (!cursor.isAfterLast()) {
            final BlobRecord rs = getDataFromCursor(cursor);
            ats.add(rs);
            cursor.moveToNext();
        }
        cursor.close();

        return ats;
    }

    /**
     * Returns the oldest record of the given type, or null when the table holds none of that type.
     */
    BlobRecord queryFirstByType(long recordType) {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        final String tables = tableName;
        queryBuilder.setTables(tables);
        final String selection = "_type = " + recordType;
        queryBuilder.appendWhere(selection);

        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String sortOrder = "_datetime ASC";

        final Cursor cursor = queryBuilder.query(database, null, null, selectionArgs, groupBy,
                having, sortOrder);
        cursor.moveToFirst();
        BlobRecord ats = null;
        // Only the first row is read because the sort puts the earliest time first.
        if (!cursor.isAfterLast()) {
            ats = getDataFromCursor(cursor);
        }
        cursor.close();
        return ats;
    }

    /**
     * Returns true when SQLite reports a new row id; database.insert gives -1 when the insert
     * fails.
     */
    boolean insertBlob(long paramStartTime, long paramType, long userParam, byte[] blob,
            boolean replaceExistingData) {
        if (replaceExistingData) {
            // delete records with same paramStartTime and paramType
            delete(paramStartTime, paramType);
        }
        final ContentValues contentValues = new ContentValues();
        contentValues.put("_datetime", paramStartTime);
        contentValues.put("_type", paramType);
        contentValues.put("_blob", blob);
        contentValues.put("_user_param", userParam);
        final long insertResult = database.insert(tableName, null, contentValues);
        return insertResult != -1;
    }
}
