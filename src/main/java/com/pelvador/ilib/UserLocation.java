/*
 * Holds one location fix, its time zone offset and the time it was recorded, and converts it to
 * and from JSON text, bytes and an Android Parcel. The Parcel constructor reads fields in the same
 * order that writeToParcel writes them, so a new field must be written and read at the same
 * position. fromJson requires time, timeZone, lat, lng and alt. provider, accuracy and recordTime
 * are optional and keep their earlier values when absent. The no-arg constructor uses -1 to mark
 * time, timeZone, accuracy and recordTime as unset.
 */
package com.pelvador.ilib;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class UserLocation implements Parcelable {
    public long time; // in seconds
    public int timeZone; // in seconds
    public double latitude; // in degrees
    public double longitude; // in degrees
    public double altitude; // in meters
    public String provider;
    public double accuracy; // in meters

    // The time when user location was recorded
    public long recordTime;

    public UserLocation() {
        this.time = -1;
        this.timeZone = -1;
        this.latitude = 0;
        this.longitude = 0;
        this.altitude = 0;
        this.provider = "";
        this.accuracy = -1;
        this.recordTime = -1;
    }
    /**
     * TimeZone.getOffset includes daylight saving at the current moment. The offset is converted
     * to seconds, so UTC+8 gives 28800.
     */
    public static long getTimeZoneOffset()
    {
        TimeZone tz = TimeZone.getDefault();
        Date d = new Date();
        return tz.getOffset(d.getTime())/1000;
    }
    public UserLocation(Location loc, long locationTime) {
        // Location time is in milliseconds and is stored here in seconds.
        this.time = loc.getTime()/1000;
        // The offset is taken when this object is built, not at the time of the fix.
        this.timeZone = (int)UserLocation.getTimeZoneOffset();
        this.latitude = loc.getLatitude();
        this.longitude = loc.getLongitude();
        this.altitude = loc.getAltitude();
        this.provider = loc.getProvider();
        // This constructor does not start from the -1 default, so a fix without accuracy keeps the
        // Java default of 0.
        if (loc.hasAccuracy())
            this.accuracy = loc.getAccuracy();
        this.recordTime = locationTime;
    }
    private UserLocation(Parcel in) {
        time = in.readLong();
        timeZone = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();

        // If these reads throw, provider stays null and accuracy stays 0, and recordTime is still
        // attempted.
        try {
            provider = in.readString();
            accuracy = in.readDouble();
        } catch (Exception ex) {
        }

        try {
            recordTime = in.readLong();
        } catch (Exception ex) {
        }
    }

    /**
     * Any failure, such as bad JSON or a missing required key, returns false. Fields assigned
     * before the failing key keep their new values.
     */
    public boolean fromJson(String jsonString) {
        try {
            JSONObject obj = new JSONObject(jsonString);

            time = obj.getLong("time");
            timeZone = obj.getInt("timeZone");
            latitude = obj.getDouble("lat");
            longitude = obj.getDouble("lng");
            altitude = obj.getDouble("alt");
            if (obj.has("provider")) {
                provider = obj.getString("provider");
            }
            if (obj.has("accuracy")) {
                accuracy = obj.getDouble("accuracy");
            }

            if (obj.has("recordTime")) {
                recordTime = obj.getLong("recordTime");
            }

            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public boolean fromBytes(byte[] data) {
        boolean ret = false;
        try {
            if (data!=null && data.length>0) {
                // new String uses the platform default charset, the same one getBytes uses in
                // toBytes.
                ret = fromJson(new String(data));
            }
        }
        catch (Exception ex) {

        }
        return ret;
    }

    public String toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("time", time);
            obj.put("timeZone", timeZone);
            obj.put("lat", latitude);
            obj.put("lng", longitude);
            obj.put("alt", altitude);
            obj.put("provider", provider);
            // org.json rejects NaN or infinite doubles. A NaN coordinate therefore throws here,
            // toJson returns an empty string, and toBytes returns null.
            obj.put("accuracy", accuracy);

            obj.put("recordTime", recordTime);

            return obj.toString();
        } catch (Exception ex) {
        }
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] toBytes() {
        String json = toJson();
        byte[] ret = null;
        // An empty JSON string gives null rather than an empty array.
        if (json!=null && json.length()>0) {
            ret = json.getBytes();
        }
        return ret;
    }

    @Override
    public String toString() {
        String ret = "";
        ret += "time:" + this.time + " timeZone:" + this.timeZone + " lat:" + this.latitude + " lng:" + this.longitude + " alt:" + this.altitude+" provider: " + this.provider + " accuracy:" + this.accuracy+" recordTime:"+this.recordTime;
        return ret;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(timeZone);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeString(provider);
        dest.writeDouble(accuracy);
        // recordTime is written last, matching the final read in the Parcel constructor.
        dest.writeLong(recordTime);
    }

    /**
     * Android's Parcelable contract requires this static CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Creator<UserLocation> CREATOR = new Creator<UserLocation>() {
        @Override
        public UserLocation createFromParcel(Parcel in) {
            return new UserLocation(in);
        }

        @Override
        public UserLocation[] newArray(int size) {
            return new UserLocation[size];
        }
    };
}
