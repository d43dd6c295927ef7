/*
 * Represents one alarm as minutes since midnight, a seven-bit repeat-day mask, an on/off switch
 * and a label. toJson writes these as a flat JSON object with the keys time, repeatFlag, enable
 * and label, and parse reads the same keys back. formatTime turns the stored minutes into a clock
 * string for display.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AlarmItem {
    public static int FLAG_BIT_1 = 1;
    public static int FLAG_BIT_2 = 1 << 1;
    public static int FLAG_BIT_4 = 1 << 2;
    public static int FLAG_BIT_8 = 1 << 3;
    public static int FLAG_BIT_16 = 1 << 4;
    public static int FLAG_BIT_32 = 1 << 5;
    public static int FLAG_BIT_64 = 1 << 6;

    public static int REPEAT_NONE = 0;
    /**
     * Bits 0 to 4 give 31. WEEKEND_MASK holds bits 5 and 6 (96), so ALL_DAYS_MASK is 127, all
     * seven flags.
     */
    public static int WEEKDAY_MASK = FLAG_BIT_1 | FLAG_BIT_2 | FLAG_BIT_4 | FLAG_BIT_8 | FLAG_BIT_16;
    public static int WEEKEND_MASK = FLAG_BIT_32 | FLAG_BIT_64;
    public static int ALL_DAYS_MASK = WEEKDAY_MASK | WEEKEND_MASK;

    public int timeMinutes;
    public int repeatFlags;
    public boolean enabled;
    public String label;

    public AlarmItem() {
        // Defaults to 480 minutes (08:00), repeating on all seven days but switched off.
        timeMinutes = 8*60;
        repeatFlags = ALL_DAYS_MASK;
        enabled = false;
        label = "";
    }

    /**
     * Returns null instead of throwing when the text is not JSON or any of the four keys is
     * missing or mistyped, so callers must check for null.
     */
    public static AlarmItem parse(String json) {
        try {
            AlarmItem settings = new AlarmItem();

            JSONObject root = new JSONObject(json);
            settings.timeMinutes = root.getInt("time");
            settings.repeatFlags = root.getInt("repeatFlag");
            settings.enabled = root.getBoolean("enable");
            settings.label = root.getString("label");

            return settings;
        }
        catch(Exception err) {
            return null;
        }
    }

    public void copyFrom(AlarmItem item) {
        enabled = item.enabled;
        repeatFlags = item.repeatFlags;
        timeMinutes = item.timeMinutes;
        label = item.label;
    }

    public String getLabel() { return label; }

    public String formatTime(Context context) {
        Calendar c = Calendar.getInstance();
        Date time = c.getTime();
        // Keeps today's date and the current seconds and replaces only the hour and minute; for
        // 450 minutes this sets 7 and 30.
        time.setHours( timeMinutes / 60);
        time.setMinutes( timeMinutes % 60);

        // Follows the device's 12/24-hour setting, so 450 minutes prints as 07:30 or 07:30 with a
        // locale-dependent AM marker.
        String format = DateFormat.is24HourFormat(context)?"HH:mm":"hh:mm aa";
        return new SimpleDateFormat(format, Locale.getDefault()).format(time);
    }

    public String toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("time", timeMinutes);
            json.put("repeatFlag", repeatFlags);
            json.put("enable", enabled);
            json.put("label", label);
        } catch (Exception e) {
            return "";
        }

        return json.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
