/*
 * Stores device rows for workouts (workout id, device type, Bluetooth address and name) in the
 * SQLite table SportDeviceInfo. CacheItem carries each row, with id holding the workout id,
 * createdAt the device type, title the address and summary the device name. Export queries the
 * rows of the given workouts through queryByWorkoutId and writes them to one versioned XML file.
 * Import parses such a file, maps each workout id to a local workout with the inherited
 * lookupWorkoutId, and bulk-inserts through insertAll. insertRecord first clears rows whose device
 * types are set in the new row's type mask.
 */
package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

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

class SportDeviceInfoTable extends RecordLookup {
    private final String TAG;
    private SQLiteDatabase database;
    private final String xmlFileName;
    /**
     * Only dropTable, deleteByWorkoutId and insertRecord read this field. The other methods spell
     * the table name out as a literal, so renaming the table means changing both.
     */
    private final String tableName;
    private final String versionTag;
    private final String deviceTag;
    private final String versionValue;
    private final String idAttribute;
    private final String workoutIdTag;
    private final String deviceTypeTag;
    private final String btAddressTag;
    private final String aliasTag;

    /**
     * The stored handle serves every read and write, while the create, index and drop methods use
     * the handle they are passed.
     */
    SportDeviceInfoTable(SQLiteDatabase database) {
        this.xmlFileName = "SportDeviceInfo.xml";
        this.tableName = "SportDeviceInfo";
        this.versionTag = "Version";
        this.deviceTag = "Device";
        this.idAttribute = "id";
        this.versionValue = "1";
        this.workoutIdTag = "workout_id";
        this.deviceTypeTag = "device_type";
        this.btAddressTag = "bt_address";
        this.aliasTag = "alias";
        this.TAG = SportDeviceInfoTable.class.getSimpleName();
        this.database = database;
    }

    protected void createTable(SQLiteDatabase db) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("create table SportDeviceInfo");
        // Column order gives indexes 0 _id, 1 WorkoutID, 2 DeviceType, 3 BtAddress and 4
        // DeviceName, which readRecord relies on.
        stringBuilder.append("(_id integer primary key autoincrement, ");
        stringBuilder.append("WorkoutID integer, ");
        stringBuilder.append("DeviceType integer, ");
        stringBuilder.append("BtAddress text, ");
        stringBuilder.append("DeviceName text);");

        db.execSQL(stringBuilder.toString());
    }

    protected void createIndex(SQLiteDatabase db) {
        // Indexing WorkoutID serves queryByWorkoutId and every delete, since they all filter on
        // it. The index must be created after createTable.
        db.execSQL("CREATE INDEX SportDeviceInfo_INDEX ON SportDeviceInfo (WorkoutID);");
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
    }

    /**
     * Returns false on an empty list without opening a transaction. Otherwise it returns true even
     * when every item has id 0 and nothing is written.
     */
    private boolean insertAll(ArrayList<CacheItem> items) {
        if (items.size() == 0) {
            return false;
        } else {
            String sql = "INSERT INTO SportDeviceInfo (WorkoutID, DeviceType, BtAddress, DeviceName) VALUES (?, ?, ?, ?);";
            // The statement is compiled once and rebound for each row, and clearBindings drops the
            // previous row's values.
            SQLiteStatement stmt = this.database.compileStatement(sql);
            this.database.beginTransaction();
            try {
            Iterator<CacheItem> iterator = items.iterator();

            while(iterator.hasNext()) {
                CacheItem item = iterator.next();
                if (item.getId() != 0L) {
                    stmt.clearBindings();
                    stmt.bindLong(1, item.getId());
                    stmt.bindLong(2, item.getCreatedAt());
                    stmt.bindString(3, item.getTitle());
                    stmt.bindString(4, item.getSummary());
                    stmt.execute();
                }
            }

            // If execute throws, the transaction is ended without being marked successful, so it
            // rolls back.
            this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
                // The statement is closed after the transaction ends, on both the success and the
                // exception path.
                stmt.close();
            }
            return true;
        }
    }

    /**
     * Writes every device row of the given workouts into one file in the directory and returns it
     * in a one-element list, or in an empty list when writing failed.
     */
    ArrayList<File> exportToXml(ArrayList<Long> ids, File directory) {
        // Rows are gathered in the order of the given ids, so each workout's devices stay together
        // in the file.
        ArrayList<CacheItem> queryResult = new ArrayList();
        Iterator<Long> file = ids.iterator();

        while(file.hasNext()) {
            Long id = file.next();
            ArrayList<CacheItem> records = this.queryByWorkoutId(id);
            if (records != null) {
                queryResult.addAll(records);
            }
        }

        ArrayList<File> files = new ArrayList();
        // The fixed name matches acceptsFile, so the import side recognises the file. Opening a
        // FileOutputStream on it replaces any earlier file of that name.
        File xmlFile = new File(directory, "SportDeviceInfo.xml");

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();
            Element rootElement = doc.createElement("SportDeviceInfo");
            doc.appendChild(rootElement);
            Element version = doc.createElement("Version");
            version.appendChild(doc.createTextNode("1"));
            rootElement.appendChild(version);
            // Gives Device elements sequential id attributes 0, 1, 2 and so on. importFromXml
            // never reads them.
            long counter = 0L;
            Iterator<CacheItem> itemIterator = queryResult.iterator();

            // The loop builds one Device element per row. Once the rows run out, it serialises the
            // whole document and only then adds the file. For example, two workouts with one and
            // two rows yield Devices 0 to 2 and a one-element list. With no rows, the file still
            // holds just the Version element.
            while(true) {
                if (!itemIterator.hasNext()) {
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    DOMSource source = new DOMSource(doc);
                    StreamResult result = new StreamResult(new FileOutputStream(xmlFile));
                    transformer.transform(source, result);
                    files.add(xmlFile);
                    break;
                }

                CacheItem item = itemIterator.next();
                Element device = doc.createElement("Device");
                Attr attr = doc.createAttribute("id");
                attr.setValue(String.valueOf(counter++));
                device.setAttributeNode(attr);
                Element workout = doc.createElement("workout_id");
                // The device type is written in decimal, so a type of 4 becomes "4" and is read
                // back with Long.parseLong.
                workout.appendChild(doc.createTextNode(Long.toString(item.getId())));
                device.appendChild(workout);
                Element deviceType = doc.createElement("device_type");
                deviceType.appendChild(doc.createTextNode(Long.toString(item.getCreatedAt())));
                device.appendChild(deviceType);
                Element address = doc.createElement("bt_address");
                address.appendChild(doc.createTextNode(item.getTitle()));
                device.appendChild(address);
                Element alias = doc.createElement("alias");
                alias.appendChild(doc.createTextNode(item.getSummary()));
                device.appendChild(alias);
                rootElement.appendChild(device);
            }
        } catch (FileNotFoundException | TransformerException | ParserConfigurationException e) {
            e.printStackTrace();
        }

        return files;
    }

    /**
     * Returns false when Version is missing or not "1", or when no usable Device entries exist. It
     * returns true once entries exist, even if none of them maps to a local workout.
     */
    boolean importFromXml(File file, ArrayList<ExerciseSummary> summary) {
        ArrayList<CacheItem> items = new ArrayList();

        long id;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations where the parser supports it, so no external entities are loaded
            try {
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            Element rootElement = doc.getDocumentElement();
            String version = CommonUtils.getElementText(rootElement, "Version");
            if (version == null || !version.equals("1")) {
                return false;
            }

            NodeList list = rootElement.getElementsByTagName("Device");
            if (list != null && list.getLength() > 0) {
                for(int index = 0; index < list.getLength(); ++index) {
                    Element elem = (Element)list.item(index);
                    String workoutId = CommonUtils.getElementText(elem, "workout_id");
                    String deviceType = CommonUtils.getElementText(elem, "device_type");
                    String address = CommonUtils.getElementText(elem, "bt_address");
                    String alias = CommonUtils.getElementText(elem, "alias");
                    // A Device lacking workout_id or device_type is skipped, while a missing
                    // address or alias only leaves that item field unset. A non-numeric value
                    // makes Long.parseLong throw NumberFormatException, which the catch clause
                    // does not cover, so it leaves this method.
                    if (workoutId != null && deviceType != null) {
                        CacheItem item = new CacheItem();
                        item.setId(Long.parseLong(workoutId, 10));
                        item.setCreatedAt(Long.parseLong(deviceType, 10));
                        if (address != null) {
                            item.setTitle(address);
                        }

                        if (alias != null) {
                            item.setSummary(alias);
                        }

                        items.add(item);
                    }
                }
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
        }

        if (items.size() == 0) {
            return false;
        } else {
            Iterator<CacheItem> itemIterator = items.iterator();

            // Map imported workout ids to the ids of the local workouts
            while(itemIterator.hasNext()) {
                CacheItem item = itemIterator.next();
                // A zero result marks the item as unmapped, so insertAll skips it.
                id = this.lookupWorkoutId(item.getId(), summary);
                if (id != 0L) {
                    item.setId(id);
                } else {
                    item.setId(0L);
                }
            }

            // insertAll's result is ignored, so true is returned even when every item was skipped
            // for having id 0.
            this.insertAll(items);
            return true;
        }
    }

    void deleteByWorkoutId(long wid) {
        // Removes all of the workout's rows, whatever their device type.
        this.database.delete(this.tableName, "WorkoutID=" + wid, null);
    }

    /**
     * Only the file name is compared, ignoring case, so "sportdeviceinfo.xml" in any directory is
     * accepted.
     */
    protected boolean acceptsFile(File file) {
        return file.getName().equalsIgnoreCase("SportDeviceInfo.xml");
    }

    /**
     * The fixed indexes work because queryByWorkoutId selects all columns in table order.
     */
    private CacheItem readRecord(Cursor cursor) {
        CacheItem item = new CacheItem();
        item.setId(cursor.getLong(1));
        item.setCreatedAt(cursor.getLong(2));
        item.setTitle(cursor.getString(3));
        item.setSummary(cursor.getString(4));
        return item;
    }

    // Removes the rows of the workout for every device type whose bit is set in the mask
    private boolean deleteDeviceTypes(long workoutID, long mask) {
        // Only these four values are tested, and a row is deleted only when its DeviceType equals
        // one of them exactly. For example, mask 6 deletes types 2 and 4, mask 8193 deletes 8192
        // and 1, and any other bit in the mask does nothing.
        long[] types = new long[]{8192L, 2L, 4L, 1L};

        for(int i = 0; i < types.length; ++i) {
            long type = types[i];
            if ((mask & type) == type) {
                this.database.delete("SportDeviceInfo", "WorkoutID=" + workoutID + " AND " + "DeviceType" + "=" + type, null);
            }
        }

        return true;
    }

    ArrayList<CacheItem> queryByWorkoutId(long workoutId) {
        ArrayList<CacheItem> items = new ArrayList();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("SportDeviceInfo");
        String where = "WorkoutID = " + workoutId;
        queryBuilder.appendWhere(where);
        // A null projection returns every column, in the order readRecord expects.
        Cursor cursor = queryBuilder.query(this.database, null, null, null, null, null, null);

        // For an empty result, isAfterLast is already true, so an empty list is returned, never
        // null.
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            CacheItem item = this.readRecord(cursor);
            items.add(item);
        }

        cursor.close();
        return items;
    }

    /**
     * Each call first deletes the same workout's rows whose types appear in the new row's type
     * mask, so a new type-4 row replaces an older type-4 row. A combined type such as 3 deletes
     * the type-1 and type-2 rows but inserts a single row with type 3. The delete and the insert
     * run outside a transaction, so a failed insert does not restore the deleted rows.
     */
    boolean insertRecord(long wid, CacheItem item) {
        this.deleteDeviceTypes(wid, item.getCreatedAt());
        ContentValues cv = new ContentValues();
        cv.put("WorkoutID", wid);
        cv.put("DeviceType", item.getCreatedAt());
        cv.put("BtAddress", item.getTitle());
        cv.put("DeviceName", item.getSummary());
        // SQLiteDatabase.insert returns -1 on failure, which becomes false here.
        return this.database.insert(this.tableName, null, cv) != -1L;
    }
}
