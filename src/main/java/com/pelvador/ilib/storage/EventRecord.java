package com.pelvador.ilib.storage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class EventRecord is used to store individual events, each with a
 * time, a type and optional long and text values.
 */
public class EventRecord
{

    /**
     * An empty constructor.
     */
    public EventRecord()
    {
        // Type -1 and long value -1 mark records whose fields were never set.
        this.time = 0;
        this.type = -1;
        this.longValue = -1;
        this.textValue = "";
    }

    /**
     * Instantiates a new event record with specified values.
     *
     * @param time the time
     * @param type the type
     */
    public EventRecord(long time, int type)
    {
        this.time = time;
        this.type = type;
        this.longValue = -1;
        this.textValue = "";
    }

    /**
     * Instantiates a new event record with specified values.
     *
     * @param time the time
     * @param type the type
     * @param longValue the long value
     */
    public EventRecord(long time, int type, long longValue)
    {
        this.time = time;
        this.type = type;
        this.longValue = longValue;
        this.textValue = "";
    }

    /**
     * Instantiates a new event record with specified values.
     *
     * @param time the time
     * @param type the type
     * @param textValue the text value
     */
    public EventRecord(long time, int type, String textValue)
    {
        this.time = time;
        this.type = type;
        this.longValue = -1;
        this.textValue = textValue;
    }

    /**
     * A key of -1 means the record has not been read from or stored in the table.
     */
    private long dbKey = -1;
    private long time;
    /**
     * The type is held as a long, but fromJson reads it with getInt, so values outside the int
     * range do not survive a round trip.
     */
    private long type;
    private long longValue;
    /**
     * The read flag is not part of the JSON form and is only filled from the table.
     */
    private long readFlag;
    private String textValue;

    /**
     * Fills the object with values from the byte array.
     *
     * @param bytes the bytes
     * @return true, if successful
     */
    public boolean fromBytes(byte[] bytes)
    {
        try {
            if (bytes != null && bytes.length > 0)
            {
                // Decoding uses the platform default charset, the same one toBytes uses to encode.
                return (fromJson(new String(bytes)));
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Gets the time.
     *
     * @return the time
     */
    public long getTime()
    {
        return time;
    }

    /**
     * Gets the db key.
     *
     * @return the db key
     */
    public long getDbKey()
    {
        return dbKey;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public long getType()
    {
        return type;
    }

    /**
     * Gets the long value.
     *
     * @return the long value
     */
    public long getLongValue()
    {
        return longValue;
    }

    /**
     * Gets the read flag.
     *
     * @return the read flag
     */
    public long getReadFlag()
    {
        return readFlag;
    }

    /**
     * Gets the text value.
     *
     * @return the text value
     */
    public String getTextValue()
    {
        return textValue;
    }

    /**
     * Determines if this event is a checkpoint event, i.e. its type
     * is between 110 and 114.
     *
     * @return true, if it is a checkpoint type
     */
    public boolean isCheckpointType() {
        // Both ends are inclusive, so types 110, 111, 112, 113 and 114 all count.
        return type >= 110 && type <= 114;
    }

    /**
     * Converts the data into a JSON string.
     *
     * @return a JSON representation of the data contained in this object.
     */
    public String toJson()
    {
        // Returned unchanged, as "", if any put throws.
        String s = new String("");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("db_key", this.dbKey);
            jsonObject.put("time", this.time);
            jsonObject.put("type", this.type);
            // The values are written as a one-element array under "data". fromJson also accepts an
            // object under "data".
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put("string", this.textValue);
            jsonDataObject.put("long", this.longValue);
            jsonArray.put(jsonDataObject);
            jsonObject.put("data", jsonArray);
            s = jsonObject.toString();
        } catch (Exception ex) {
        }

        return s;
    }

    /**
     * Sets the time.
     *
     * @param time the new time
     */
    public void setTime(long time)
    {
        this.time = time;
    }

    /**
     * Sets the db key.
     *
     * @param dbKey the new db key
     */
    public void setDbKey(long dbKey)
    {
        this.dbKey = dbKey;
    }

    /**
     * Sets the type.
     *
     * @param type the new type
     */
    public void setType(long type)
    {
        this.type = type;
    }

    /**
     * Sets the long value.
     *
     * @param value the new long value
     */
    public void setLongValue(long value)
    {
        this.longValue = value;
    }

    /**
     * Sets the read flag.
     *
     * @param flag the new read flag
     */
    public void setReadFlag(long flag)
    {
        this.readFlag = flag;
    }

    /**
     * Sets the text value.
     *
     * @param value the new text value
     */
    public void setTextValue(String value)
    {
        this.textValue = value;
    }

    /**
     * Merges the data into a byte array.
     *
     * @return the byte array
     */
    public byte[] toBytes() {
        String s = toJson();
        // An empty JSON string maps to null rather than an empty array.
        if (s != null && s.length() > 0) {
            return s.getBytes();
        }
        return null;
    }

    /**
     * Fills the object with values from the JSON string.
     *
     * @param json the json
     * @return true, if successful
     */
    public boolean fromJson(String json)
    {

        JSONObject jsonObj;
        try {
            // "db_key", "time" and "type" are required. If any is missing or not a number, false
            // is returned, possibly after some fields were already overwritten.
            jsonObj = new JSONObject(json);
            this.dbKey = jsonObj.getLong("db_key");
            this.time = jsonObj.getLong("time");
            this.type = jsonObj.getInt("type");
        } catch (Exception e1) {
            return false;
        }
        try {
            // The array form of "data" is read here. If "data" is absent or is not an array, the
            // throw happens before the reset, so the previous text and long values stay.
            JSONArray jsonArray = jsonObj.getJSONArray("data");
            this.textValue = "";
            this.longValue = 0;
            if (null != jsonArray) {
                // Only the first element is read. If it lacks "long", the text is kept and the
                // long value stays 0.
                JSONObject jsonValueObj = jsonArray.getJSONObject(0);
                this.textValue = jsonValueObj.getString("string");
                this.longValue = jsonValueObj.getLong("long");
            }
        } catch (Exception ex) {
        }
        try {
            // The object form of "data" is read here. Its "dictionary" is kept as JSON text. For
            // the array form this throws first, so the values just read from the array are kept.
            JSONObject jsonObject = jsonObj.getJSONObject("data");
            this.textValue = "";
            this.longValue = 0;
            if (null != jsonObject) {
                this.textValue = jsonObject.getJSONObject("dictionary").toString();
                this.longValue = jsonObject.getLong("long");
            }
        } catch (Exception ex) {
        }

        // true once the three header fields parse, even if neither form of "data" could be read.
        return true;
    }
}
