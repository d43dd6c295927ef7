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
        this.fileName = "DeviceInfo.xml";
        this.database = database;
    }

    private boolean insertAll(ArrayList<Session2> list) {
        if (list.size() == 0) {
            return false;
        }
        SQLiteStatement compileStatement = this.database.compileStatement("INSERT INTO DeviceInfo (DiaryID, DeviceType, BTAddress, AliasName) VALUES (?, ?, ?, ?);");
        this.database.beginTransaction();
        for (Session2 session2 : list) {
            compileStatement.clearBindings();
            compileStatement.bindLong(1, session2.getStartTime());
            compileStatement.bindLong(2, session2.getId());
            compileStatement.bindString(3, session2.getName());
            compileStatement.bindString(4, session2.getNotes());
            compileStatement.execute();
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        return true;
    }

    private Session2 readRecord(Cursor cursor) {
        Session2 session2 = new Session2();
        session2.setStartTime(cursor.getLong(1));
        session2.setId(cursor.getLong(2));
        session2.setName(cursor.getString(3));
        session2.setNotes(cursor.getString(4));
        return session2;
    }

    private void deleteByDiaryAndAddress(long dirary_id, String BTAddress) {
        this.database.delete("DeviceInfo", "DiaryID=" + dirary_id + " AND BTAddress=?", new String[]{String.valueOf(BTAddress)});
    }

    private boolean existsForDiaryAndAddress(long dirary_id, String BTAddress) {
        return DatabaseUtils.queryNumEntries(this.database, "DeviceInfo", "DiaryID=" + dirary_id + " AND BTAddress=?", new String[]{String.valueOf(BTAddress)}) != 0;
    }

    boolean replaceDevice(long diaryId, Session2 device) {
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

    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX DeviceInfo_INDEX ON DeviceInfo (DiaryID);");
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table DeviceInfo(_id integer primary key autoincrement, DiaryID integer, DeviceType integer, BTAddress text, AliasName text);");
    }

    boolean deleteAllForDiary(long diaryId) {
        return this.database.delete("DeviceInfo", "DiaryID=" + diaryId, null) == 1;
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS DeviceInfo");
    }

    ArrayList<File> exportFiles(ArrayList<Long> diaryIds, File file) {
        File outFile = new File(file, this.fileName);
        ArrayList<Session2> devices = new ArrayList();
        Iterator<Long> it = diaryIds.iterator();
        while (it.hasNext()) {
            ArrayList<Session2> diaryDevices = queryDevices(it.next());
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
            for (Session2 session2 : devices) {
                Element deviceElement = document.createElement(deviceTag);
                Attr idAttr = document.createAttribute(idAttribute);
                nextIndex = 1 + index;
                idAttr.setValue(String.valueOf(index));
                deviceElement.setAttributeNode(idAttr);
                Element childElement = document.createElement(diaryIdTag);
                childElement.appendChild(document.createTextNode(Long.toString(session2.getStartTime())));
                deviceElement.appendChild(childElement);
                childElement = document.createElement(deviceTypeTag);
                childElement.appendChild(document.createTextNode(Long.toString(session2.getId())));
                deviceElement.appendChild(childElement);
                childElement = document.createElement(addressTag);
                childElement.appendChild(document.createTextNode(session2.getName()));
                deviceElement.appendChild(childElement);
                childElement = document.createElement(aliasTag);
                childElement.appendChild(document.createTextNode(session2.getNotes()));
                deviceElement.appendChild(childElement);
                rootElement.appendChild(deviceElement);
                index = nextIndex;
            }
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

    boolean importXml(File file, ArrayList<DailyRecord> records) {
        ArrayList devices = new ArrayList();
        try {
            Element documentElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            String elementText = CommonUtils.getElementText(documentElement, this.versionTag);
            if (elementText != null && elementText.equals(this.versionValue)) {
                NodeList elementsByTagName = documentElement.getElementsByTagName(this.deviceTag);
                if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
                    for (int i = 0; i < elementsByTagName.getLength(); i++) {
                        Element element = (Element) elementsByTagName.item(i);
                        String diaryIdText = CommonUtils.getElementText(element, this.diaryIdTag);
                        String deviceTypeText = CommonUtils.getElementText(element, this.deviceTypeTag);
                        elementText = CommonUtils.getElementText(element, this.addressTag);
                        String aliasText = CommonUtils.getElementText(element, this.aliasTag);
                        Session2 session2 = new Session2();
                        if (diaryIdText != null) {
                            session2.setStartTime(Long.parseLong(diaryIdText, 10));
                        }
                        if (deviceTypeText != null) {
                            session2.setId(Long.parseLong(deviceTypeText, 10));
                        }
                        if (elementText != null) {
                            session2.setName(elementText);
                        }
                        if (aliasText != null) {
                            session2.setNotes(aliasText);
                        }
                        devices.add(session2);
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
            Session2 device = (Session2) it.next();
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

    protected ArrayList<Session2> queryDevices(long diaryId) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("DeviceInfo");
        queryBuilder.appendWhere("DiaryID=" + diaryId);
        ArrayList<Session2> devices = new ArrayList();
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
