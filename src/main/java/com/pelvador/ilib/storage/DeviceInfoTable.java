/*
 * Stores the devices linked to each diary in a DeviceInfo SQLite table and moves those rows to and
 * from one XML file. DiaryDevice fields are reused as columns: start time carries the diary id, id
 * carries the device type, name carries the Bluetooth address and notes carry the alias. Every
 * read, write, export and import here keeps that mapping. Export gathers the rows of several
 * diaries through queryDevices and writes them as one document. Import parses that document,
 * remaps each diary id through the inherited lookupValue, then bulk-inserts through insertAll.
 */
package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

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

class DeviceInfoTable extends RecordLookup {
    private final String fileName;
    private SQLiteDatabase database;
    private final String logTag = DeviceInfoTable.class.getSimpleName();

    private final String tableName = "DeviceInfo";
    private final String versionTag = "Version";
    private final String deviceTag = "Device";
    private final String versionValue = "1";
    private final String idAttribute = "id";
    private final String diaryIdTag = "dirary_id";
    private final String deviceTypeTag = "device_type";
    private final String addressTag = "bt_address";
    private final String aliasTag = "alias";

    DeviceInfoTable(SQLiteDatabase database) {
        // The single export and import file name; isDeviceFile compares file names against the
        // same literal, ignoring case.
        this.fileName = "DeviceInfo.xml";
        this.database = database;
    }

    /**
     * Inserts all devices in one transaction, reusing one compiled statement. An empty list
     * returns false without touching the database; otherwise the method returns true. Bind order
     * follows the column list: diary id from start time, type from id, address from name, alias
     * from notes.
     */
    private boolean insertAll(ArrayList<DiaryDevice> list) {
        if (list.size() == 0) {
            return false;
        }
        SQLiteStatement compileStatement = this.database.compileStatement("INSERT INTO DeviceInfo (DiaryID, DeviceType, BTAddress, AliasName) VALUES (?, ?, ?, ?);");
        this.database.beginTransaction();
        for (DiaryDevice device : list) {
            // Clears the previous device's values before this device's values are bound.
            compileStatement.clearBindings();
            compileStatement.bindLong(1, device.getStartTime());
            compileStatement.bindLong(2, device.getId());
            compileStatement.bindString(3, device.getName());
            compileStatement.bindString(4, device.getNotes());
            compileStatement.execute();
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        return true;
    }

    /**
     * Column 0 is the autoincrement _id, so reading starts at index 1 and follows the create table
     * order: DiaryID, DeviceType, BTAddress, AliasName.
     */
    private DiaryDevice readRecord(Cursor cursor) {
        DiaryDevice device = new DiaryDevice();
        device.setStartTime(cursor.getLong(1));
        device.setId(cursor.getLong(2));
        device.setName(cursor.getString(3));
        device.setNotes(cursor.getString(4));
        return device;
    }

    /**
     * The diary id, a long, is concatenated into the clause, while the address is bound as an
     * argument; String.valueOf turns a null address into the text "null".
     */
    private void deleteByDiaryAndAddress(long dirary_id, String BTAddress) {
        this.database.delete("DeviceInfo", "DiaryID=" + dirary_id + " AND BTAddress=?", new String[]{String.valueOf(BTAddress)});
    }

    private boolean existsForDiaryAndAddress(long dirary_id, String BTAddress) {
        return DatabaseUtils.queryNumEntries(this.database, "DeviceInfo", "DiaryID=" + dirary_id + " AND BTAddress=?", new String[]{String.valueOf(BTAddress)}) != 0;
    }

    /**
     * Any existing rows for this diary and address are removed first, so a successful insert
     * leaves the new row as the only one for that pair. Returns true when insert yields a row id,
     * since SQLiteDatabase.insert returns -1 on failure.
     */
    boolean replaceDevice(long diaryId, DiaryDevice device) {
        if (existsForDiaryAndAddress(diaryId, device.getName())) {
            deleteByDiaryAndAddress(diaryId, device.getName());
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("DiaryID", diaryId);
        contentValues.put("DeviceType", device.getId());
        contentValues.put("BTAddress", device.getName());
        contentValues.put("AliasName", device.getNotes());
        return this.database.insert("DeviceInfo", null, contentValues) != -1;
    }

    /**
     * Indexes DiaryID, the column that every query, delete and count in this class filters on.
     */
    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX DeviceInfo_INDEX ON DeviceInfo (DiaryID);");
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table DeviceInfo(_id integer primary key autoincrement, DiaryID integer, DeviceType integer, BTAddress text, AliasName text);");
    }

    /**
     * Deletes every row for the diary but reports true only when exactly one row was deleted; a
     * diary with two devices yields false although both rows are gone.
     */
    boolean deleteAllForDiary(long diaryId) {
        return this.database.delete("DeviceInfo", "DiaryID=" + diaryId, null) == 1;
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS DeviceInfo");
    }

    /**
     * Collects the devices of each diary id in list order and writes them all to one
     * DeviceInfo.xml inside the given directory. The returned list holds that file after a
     * successful transform. It is empty when a parser, file or transform exception was caught and
     * printed.
     */
    ArrayList<File> exportFiles(ArrayList<Long> diaryIds, File file) {
        File outFile = new File(file, this.fileName);
        ArrayList<DiaryDevice> devices = new ArrayList();
        Iterator<Long> it = diaryIds.iterator();
        while (it.hasNext()) {
            ArrayList<DiaryDevice> diaryDevices = queryDevices(it.next());
            if (diaryDevices == null) {
                continue;
            } else {
                devices.addAll(diaryDevices);
            }
        }
        ArrayList files = new ArrayList();
        try {
            long nextIndex;
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element rootElement = document.createElement(tableName);
            document.appendChild(rootElement);
            Element versionElement = document.createElement(versionTag);
            versionElement.appendChild(document.createTextNode(versionValue));
            rootElement.appendChild(versionElement);
            long index = 0;
            for (DiaryDevice device : devices) {
                Element deviceElement = document.createElement(deviceTag);
                Attr idAttr = document.createAttribute(idAttribute);
                // Ids run from 0 in write order: the first device gets "0", the second "1".
                // nextIndex holds the next value until this element is finished.
                nextIndex = 1 + index;
                idAttr.setValue(String.valueOf(index));
                deviceElement.setAttributeNode(idAttr);
                Element childElement = document.createElement(diaryIdTag);
                // Child order matches the table columns: diary id, device type, address, alias.
                childElement.appendChild(document.createTextNode(Long.toString(device.getStartTime())));
                deviceElement.appendChild(childElement);
                childElement = document.createElement(deviceTypeTag);
                childElement.appendChild(document.createTextNode(Long.toString(device.getId())));
                deviceElement.appendChild(childElement);
                childElement = document.createElement(addressTag);
                childElement.appendChild(document.createTextNode(device.getName()));
                deviceElement.appendChild(childElement);
                childElement = document.createElement(aliasTag);
                childElement.appendChild(document.createTextNode(device.getNotes()));
                deviceElement.appendChild(childElement);
                rootElement.appendChild(deviceElement);
                index = nextIndex;
            }
            // An identity transform serializes the DOM tree into the output file.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(new FileOutputStream(outFile)));
            files.add(outFile);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (TransformerException e3) {
            e3.printStackTrace();
        }
        return files;
    }

    /**
     * Returns false when the Version element is missing or is not "1", or when no Device element
     * was read. Parse and I/O exceptions are printed and fall through to that empty check.
     * Otherwise the devices are remapped and inserted, and the method returns true.
     */
    boolean importXml(File file, ArrayList<DailyRecord> records) {
        ArrayList devices = new ArrayList();
        try {
            Element documentElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            String elementText = CommonUtils.getElementText(documentElement, this.versionTag);
            if (elementText != null && elementText.equals(this.versionValue)) {
                // getElementsByTagName matches Device elements at any depth under the root, in
                // document order.
                NodeList elementsByTagName = documentElement.getElementsByTagName(this.deviceTag);
                if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
                    for (int i = 0; i < elementsByTagName.getLength(); i++) {
                        Element element = (Element) elementsByTagName.item(i);
                        String diaryIdText = CommonUtils.getElementText(element, this.diaryIdTag);
                        String deviceTypeText = CommonUtils.getElementText(element, this.deviceTypeTag);
                        elementText = CommonUtils.getElementText(element, this.addressTag);
                        String aliasText = CommonUtils.getElementText(element, this.aliasTag);
                        DiaryDevice device = new DiaryDevice();
                        // A child that is absent leaves the matching DiaryDevice field at its
                        // default.
                        if (diaryIdText != null) {
                            device.setStartTime(Long.parseLong(diaryIdText, 10));
                        }
                        if (deviceTypeText != null) {
                            device.setId(Long.parseLong(deviceTypeText, 10));
                        }
                        if (elementText != null) {
                            device.setName(elementText);
                        }
                        if (aliasText != null) {
                            device.setNotes(aliasText);
                        }
                        devices.add(device);
                    }
                }
            } else {
                return false;
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (SAXException e3) {
            e3.printStackTrace();
        }
        if (devices.size() == 0) {
            return false;
        }
        Iterator it = devices.iterator();
        while (it.hasNext()) {
            DiaryDevice device = (DiaryDevice) it.next();
            // Translates the exported diary id through the given records. A result of 0 keeps the
            // id read from the file, so that device is inserted under its old diary id.
            long newDiaryId = lookupValue(device.getStartTime(), records);
            if (newDiaryId != 0) {
                device.setStartTime(newDiaryId);
            }
        }
        insertAll(devices);
        return true;
    }

    protected boolean isDeviceFile(File file) {
        return file.getName().equalsIgnoreCase("DeviceInfo.xml");
    }

    /**
     * Returns every row whose DiaryID equals the given id. An id with no rows gives an empty list,
     * which exportFiles appends as nothing.
     */
    protected ArrayList<DiaryDevice> queryDevices(long diaryId) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("DeviceInfo");
        queryBuilder.appendWhere("DiaryID=" + diaryId);
        ArrayList<DiaryDevice> devices = new ArrayList();
        Cursor query = queryBuilder.query(this.database, null, null, null, null, null, null);
        query.moveToFirst();
        while (!query.isAfterLast()) {
            devices.add(readRecord(query));
            query.moveToNext();
        }
        query.close();
        return devices;
    }
}
