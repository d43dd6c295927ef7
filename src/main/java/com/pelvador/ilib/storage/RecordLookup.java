package com.pelvador.ilib.storage;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.CommonUtils;

/**
 * The Class RecordLookup is used as a base class for tables, providing
 * lookups in lists of records.
 */
abstract class RecordLookup {

    /**
     * Gets the record id for the given identifier.
     *
     * @param identifier the identifier
     * @param list the list containing the record data
     * @return the record id if found, otherwise 0
     */
    protected long lookupValue(long identifier, ArrayList<DailyRecord> list) {
        // Returns the first match in list order.
        for (DailyRecord r: list) {
            if (r.getMinutesAwake() == identifier) {
                return r.getRecordId();
            }
        }
        // 0 stands for not found, so a real id of 0 cannot be told apart from a miss.
        return 0;
    }

    /**
     * Gets the workout id for the given record id.
     *
     * @param identifier the record id
     * @param list the list containing the record data
     * @return the workout id if found, otherwise 0
     */
    protected long lookupWorkoutId(long identifier, ArrayList<ExerciseSummary> list) {
        for (ExerciseSummary r: list) {
            if (r.getRecordId() == identifier) {
                return r.getWorkoutId();
            }
        }
        // 0 stands for not found, so it is ambiguous if a workout id can itself be 0.
        return 0;
    }

    /**
     * Builds an XML document of the rows of the cursor: a root element named rootTag holding the
     * given header elements (Version first), then one rowTag element per row with its _id as the
     * id attribute and one child element per other column. Null values are left out. The cursor
     * is closed. Returns null when no document can be made.
     */
    protected Document buildRowsXml(Cursor cursor, String rootTag, String rowTag, Map<String, String> header) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(rootTag);
            doc.appendChild(root);
            for (Map.Entry<String, String> h : header.entrySet()) {
                Element e = doc.createElement(h.getKey());
                e.appendChild(doc.createTextNode(h.getValue()));
                root.appendChild(e);
            }
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Element row = doc.createElement(rowTag);
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    if (cursor.isNull(i)) continue;
                    if (name.equals("_id")) {
                        row.setAttribute("id", cursor.getString(i));
                        continue;
                    }
                    Element e = doc.createElement(name);
                    e.appendChild(doc.createTextNode(cursor.getString(i)));
                    row.appendChild(e);
                }
                root.appendChild(row);
            }
            return doc;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            cursor.close();
        }
    }

    /** Writes the document to the file; false when it cannot be written. */
    protected boolean writeXml(Document doc, File file) {
        if (doc == null) return false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the root element of an XML file written by writeXml, or null when it cannot be
     * parsed or its Version differs from version.
     */
    protected Element readXmlRoot(File file, String version) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                factory.setExpandEntityReferences(false);
            }
            Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
            if (!version.equals(CommonUtils.getElementText(root, "Version"))) return null;
            return root;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns one row element of buildRowsXml back into column values; the exported _id is not one
     * of them, it stays in the id attribute, and nested elements are no columns.
     */
    protected ContentValues readRowValues(Element row) {
        ContentValues values = new ContentValues();
        NodeList children = row.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getChildNodes().getLength() <= 1) {
                values.put(child.getNodeName(), child.getTextContent());
            }
        }
        return values;
    }
}
