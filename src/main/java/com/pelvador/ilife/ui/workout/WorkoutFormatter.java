/*
 * Turns workout metric values into display strings, keyed by 27 type constants. For each type it
 * supplies a placeholder, a String.format pattern, a fixed sample of eights, a unit and a label.
 * The unit and number helpers switch between metric and imperial through isMetric, which asks the
 * application's device manager on every call. Distance, pace, speed and time helpers combine these
 * patterns with rounding and DeviceUtils conversions. The class also builds one of two fixed color
 * schemes.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;

import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.DeviceUtils;

import java.util.Calendar;

public class WorkoutFormatter {
    /**
     * Number of metric types; it matches the 27 entries of indices, and getLabel rejects any
     * source at or above it.
     */
    public static final int PLAYLIST_SIZE = 27;
    /**
     * getLabel uses type ids directly as indexes into the workout_types string array, so these
     * values must keep the same order as that array.
     */
    public static final int TYPE_TIMER = 0;
    public static final int TYPE_STOP_WATCH = 1;
    public static final int TYPE_IN_ZONE = 2;
    public static final int TYPE_AVG_SPEED = 3;
    public static final int TYPE_CAL_HR = 4;
    public static final int TYPE_CAL_TOTAL = 5;
    public static final int TYPE_TSS = 6;
    public static final int TYPE_STRIDES = 7;
    public static final int TYPE_AVG_STRIDE_LENGTH = 8;
    public static final int TYPE_INSTANT_SPEED = 9;
    public static final int TYPE_CUR_PACE = 10;
    public static final int TYPE_AVG_PACE = 11;
    public static final int TYPE_LAP_PACE = 12;
    public static final int TYPE_CAL_BURNED = 13;
    public static final int TYPE_LAP = 14;
    public static final int TYPE_LAP_SPEED = 15;
    public static final int TYPE_HEART_RATE = 16;
    public static final int TYPE_AVG_HR = 17;
    public static final int TYPE_HR_LOW_BPM = 18;
    public static final int TYPE_HR_MINIMUM_BPM = 19;
    public static final int TYPE_HR_MAXIMUM_BPM = 20;
    public static final int TYPE_FOOTPOD_HEART_RATE = 21;
    public static final int TYPE_HR_LOW_ZONE = 22;
    public static final int TYPE_HR_MINIMUM_ZONE = 23;
    public static final int TYPE_HR_MAXIMUM_ZONE = 24;
    public static final int TYPE_LAP_COUNT = 25;
    public static final int TYPE_SPLIT_TIME = 26;

    // maps a playlist position to its info type
    private static int[] indices = {
            TYPE_TIMER, //0
            TYPE_STOP_WATCH, //1
            TYPE_IN_ZONE, //2
            TYPE_AVG_SPEED, //3
            TYPE_CAL_HR, //4
            TYPE_CAL_TOTAL, //5
            TYPE_TSS, //6
            TYPE_STRIDES, //7
            TYPE_AVG_STRIDE_LENGTH, //8
            TYPE_INSTANT_SPEED, //9
            TYPE_CUR_PACE, //10
            TYPE_AVG_PACE, //11
            TYPE_LAP_PACE, //12
            TYPE_CAL_BURNED, //13
            TYPE_LAP, //14
            TYPE_LAP_SPEED, //15
            TYPE_HEART_RATE, //16
            TYPE_AVG_HR, //17
            TYPE_HR_LOW_BPM, //18
            TYPE_HR_MINIMUM_BPM, //19
            TYPE_HR_MAXIMUM_BPM, //20
            TYPE_FOOTPOD_HEART_RATE, //21
            TYPE_HR_LOW_ZONE, //22
            TYPE_HR_MINIMUM_ZONE, //23
            TYPE_HR_MAXIMUM_ZONE, //24
            TYPE_LAP_COUNT, //25
            TYPE_SPLIT_TIME //26
    };

    /**
     * Used for every resource lookup and for the unit system; isMetric requires it to be an
     * Activity or the Application itself.
     */
    private Context context;

    /**
     * Two ARGB palettes, each ordered as background, text, accent and border to match the
     * ColorScheme constructor.
     */
    private int[][] colorSchemes = {
            {0xFF4F4F4F, 0xFF0163BC, 0xFF000000, 0xFFFFFFFF},
            {0xFF00BFF3, 0xFFFFFFFF, 0xFF00BFF3, 0xFF000000}
    };

    /**
     * An inner, non-static class, so creating one needs a WorkoutFormatter instance, which
     * getColorScheme supplies.
     */
    public class ColorScheme {
        int backgroundColor;
        int textColor;
        int accentColor;
        int borderColor;

        public ColorScheme(int backgroundColor, int textColor, int accentColor, int borderColor){
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.accentColor = accentColor;
            this.borderColor = borderColor;
        }
    }

    public WorkoutFormatter(Context ctx) {
        context = ctx;
    }

    /**
     * Every entry of indices equals its own position, so this returns source unchanged for 0 to 26
     * and throws ArrayIndexOutOfBoundsException outside that range.
     */
    public static int getIndex(int source) {
        return indices[source];
    }

    /**
     * Linear-search inverse of getIndex. A type that is not found yields position 0, the same
     * answer as TYPE_TIMER, so callers cannot tell a miss from a real match.
     */
    public static int indexOf(int source) {
        for (int i = 0; i < indices.length; ++ i) {
            if (indices[i] == source) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Text shown before any value arrives. The two speed types build theirs from getFormat, so
     * "%.2f" applied to 0f gives "0.00" and changing that pattern changes the placeholder too.
     * Unknown types fall back to the text_empty string resource.
     */
    public String getPlaceholder(int source) {

        if (source == TYPE_TIMER) {
            return "--:--";
        } else if (source == TYPE_STOP_WATCH) {
            return "00:00:00";
        } else if (source == TYPE_IN_ZONE) {
            return "---";
        } else if (source == TYPE_AVG_SPEED) {
            return String.format(getFormat(source), 0f);
        } else if (source == TYPE_CAL_HR) {
            return "----";
        } else if (source == TYPE_CAL_TOTAL) {
            return "----";
        } else if (source == TYPE_TSS) {
            return "----";
        } else if (source == TYPE_STRIDES) {
            return "0";
        } else if (source == TYPE_AVG_STRIDE_LENGTH) {
            return "-----";
        } else if (source == TYPE_INSTANT_SPEED) {
            return "----";
        } else if (source == TYPE_CUR_PACE) {
            return "----";
        } else if (source == TYPE_AVG_PACE) {
            return "-----";
        } else if (source == TYPE_LAP_PACE) {
            return "-----";
        } else if (source == TYPE_CAL_BURNED) {
            return "0";
        } else if (source == TYPE_LAP) {
            return "0";
        } else if (source == TYPE_LAP_SPEED) {
            return String.format(getFormat(source), 0f);
        } else if (source == TYPE_HEART_RATE) {
            return "-----";
        } else if (source == TYPE_AVG_HR) {
            return "----";
        } else if (source == TYPE_HR_LOW_BPM) {
            return "----";
        } else if (source == TYPE_HR_MINIMUM_BPM) {
            return "----";
        } else if (source == TYPE_HR_MAXIMUM_BPM) {
            return "----";
        } else if (source == TYPE_FOOTPOD_HEART_RATE) {
            return "-----";
        } else if (source == TYPE_HR_LOW_ZONE) {
            return "0";
        } else if (source == TYPE_HR_MINIMUM_ZONE) {
            return "0";
        } else if (source == TYPE_HR_MAXIMUM_ZONE) {
            return "0";
        } else if (source == TYPE_LAP_COUNT) {
            return "---";
        } else if (source == TYPE_SPLIT_TIME) {
            return "00:00:00";
        } else {
            return context.getString(R.string.text_empty);
        }
    }

    /**
     * Returns a String.format pattern whose arguments differ by type. The time types take two or
     * three ints and AVG_STRIDE_LENGTH takes two. The %.1f and %.2f types need a float or double,
     * and the %d types need an integer; a mismatch makes String.format throw. Unknown types get an
     * empty pattern.
     */
    public String getFormat(int source) {
        if (source == TYPE_TIMER) {
            return "%02d:%02d";
        } else if (source == TYPE_STOP_WATCH) {
            return "%02d:%02d:%02d";
        } else if (source == TYPE_IN_ZONE) {
            return "%.1f";
        } else if (source == TYPE_AVG_SPEED) {
            return "%.2f";
        } else if (source == TYPE_CAL_HR) {
            return "%.1f";
        } else if (source == TYPE_CAL_TOTAL) {
            return "%.1f";
        } else if (source == TYPE_TSS) {
            return "%.1f";
        } else if (source == TYPE_STRIDES) {
            return "%d";
        } else if (source == TYPE_AVG_STRIDE_LENGTH) {
            return "%d-%d";
        } else if (source == TYPE_INSTANT_SPEED) {
            return "%d";
        } else if (source == TYPE_CUR_PACE) {
            return "%d";
        } else if (source == TYPE_AVG_PACE) {
            return "%d:%02d";
        } else if (source == TYPE_LAP_PACE) {
            return "%d:%02d";
        } else if (source == TYPE_CAL_BURNED) {
            return "%d";
        } else if (source == TYPE_LAP) {
            return "%d";
        } else if (source == TYPE_LAP_SPEED) {
            return "%.2f";
        } else if (source == TYPE_HEART_RATE) {
            return "%d:%02d";
        } else if (source == TYPE_AVG_HR) {
            return "%.1f";
        } else if (source == TYPE_HR_LOW_BPM) {
            return "8888";
        } else if (source == TYPE_HR_MINIMUM_BPM) {
            return "8888";
        } else if (source == TYPE_HR_MAXIMUM_BPM) {
            return "8888";
        } else if (source == TYPE_FOOTPOD_HEART_RATE) {
            return "%d:%02d";
        } else if (source == TYPE_HR_LOW_ZONE) {
            return "%d";
        } else if (source == TYPE_HR_MINIMUM_ZONE) {
            return "%d";
        } else if (source == TYPE_HR_MAXIMUM_ZONE) {
            return "%d";
        } else if (source == TYPE_LAP_COUNT) {
            return "%d";
        } else if (source == TYPE_SPLIT_TIME) {
            return "%02d:%02d:%02d";
        } else {
            return "";
        }
    }

    /**
     * Returns a fixed string of eights shaped like each type's displayed value. The float cases go
     * through String.format, so the decimal separator follows the default locale, for example
     * "888,88" where a comma is used.
     */
    public String getSampleText(int source) {
        if (source == TYPE_TIMER) {
            return "88:88";
        } else if (source == TYPE_STOP_WATCH) {
            return "88:88:88";
        } else if (source == TYPE_IN_ZONE) {
            return "888";
        } else if (source == TYPE_AVG_SPEED) {
            return String.format("%.2f", 888.88f);
        } else if (source == TYPE_CAL_HR) {
            return String.format("%.1f", 888.8f);
        } else if (source == TYPE_CAL_TOTAL) {
            return String.format("%.1f", 888.8f);
        } else if (source == TYPE_TSS) {
            return String.format("%.1f", 888.8f);
        } else if (source == TYPE_STRIDES) {
            return "8888";
        } else if (source == TYPE_AVG_STRIDE_LENGTH) {
            return "888888";
        } else if (source == TYPE_INSTANT_SPEED) {
            return "8888";
        } else if (source == TYPE_CUR_PACE) {
            return "8888";
        } else if (source == TYPE_AVG_PACE) {
            return "88:88";
        } else if (source == TYPE_LAP_PACE) {
            return "88:88";
        } else if (source == TYPE_CAL_BURNED) {
            return "88888";
        } else if (source == TYPE_LAP) {
            return "88";
        } else if (source == TYPE_LAP_SPEED) {
            return String.format("%.2f", 888.88f);
        } else if (source == TYPE_HEART_RATE) {
            return "88-88";
        } else if (source == TYPE_AVG_HR) {
            return String.format("%.1f", 888.8f);
        } else if (source == TYPE_HR_LOW_BPM) {
            return "8888";
        } else if (source == TYPE_HR_MINIMUM_BPM) {
            return "8888";
        } else if (source == TYPE_HR_MAXIMUM_BPM) {
            return "8888";
        } else if (source == TYPE_FOOTPOD_HEART_RATE) {
            return "88-88";
        } else if (source == TYPE_HR_LOW_ZONE) {
            return "888";
        } else if (source == TYPE_HR_MINIMUM_ZONE) {
            return "888";
        } else if (source == TYPE_HR_MAXIMUM_ZONE) {
            return "888";
        } else if (source == TYPE_LAP_COUNT) {
            return "888";
        } else if (source == TYPE_SPLIT_TIME) {
            return "88:88:88";
        } else {
            return "";
        }
    }

    /**
     * The guard keeps names[source] from being read with a negative or too-large index; inside the
     * range, workout_types must hold at least PLAYLIST_SIZE entries. With a non-empty unit the
     * result is the name followed by the unit in parentheses, for example " (%)" after the name
     * for TYPE_IN_ZONE.
     */
    public String getLabel(int source) {
        if (source >= WorkoutFormatter.PLAYLIST_SIZE || source < 0) {
            return context.getString(R.string.text_empty);
        }
        String[] names = context.getResources().getStringArray(R.array.workout_types);
        String unit = getUnit(source);
        if (unit.isEmpty() || unit.length() <= 0) {
            return names[source];
        }
        return String.format("%s (%s)", names[source], getUnit(source));
    }

    /**
     * Unit text per type. Many branches pick a metric or an imperial string resource through
     * isMetric, so each of those calls reaches the device manager.
     */
    public String getUnit(int source) {
        if (source == TYPE_TIMER) {
            // The timer unit is empty under a 24-hour clock. Otherwise it is the AM/PM marker for
            // the current local hour, so 13:05 gives "PM", and the result changes with the time of
            // day, not with any value.
            if (DateFormat.is24HourFormat(context)) {
                return "";
            } else {
                return Calendar.getInstance().getTime().getHours() >= 12 ? "PM" : "AM";
            }
        } else if (source == TYPE_STOP_WATCH) {
            return "";
        } else if (source == TYPE_IN_ZONE) {
            return "%";
        } else if (source == TYPE_AVG_SPEED) {
            return isMetric() ? context.getString(R.string.unit_metric_kmh) : context.getString(R.string.unit_mile_mph);
        } else if (source == TYPE_CAL_HR) {
            return context.getString(R.string.unit_kcal);
        } else if (source == TYPE_CAL_TOTAL) {
            return isMetric() ? context.getString(R.string.unit_metric_bpm) : context.getString(R.string.unit_mile_bpm);
        } else if (source == TYPE_TSS) {
            return isMetric() ? context.getString(R.string.unit_metric_bpm) : context.getString(R.string.unit_mile_bpm);
        } else if (source == TYPE_STRIDES) {
            return context.getString(R.string.unit_stride);
        } else if (source == TYPE_AVG_STRIDE_LENGTH) {
            return String.format("%s-%s", context.getString(R.string.unit_inch), context.getString(R.string.unit_cm));
        } else if (source == TYPE_INSTANT_SPEED) {
            return isMetric() ? context.getString(R.string.unit_metric_meter) : context.getString(R.string.unit_mile_feet);
        } else if (source == TYPE_CUR_PACE) {
            return isMetric() ? context.getString(R.string.unit_metric_meter) : context.getString(R.string.unit_mile_feet);
        } else if (source == TYPE_AVG_PACE) {
            return isMetric() ? context.getString(R.string.unit_metric_minute_km) : context.getString(R.string.unit_mile_minute_mile);
        } else if (source == TYPE_LAP_PACE) {
            return isMetric() ? context.getString(R.string.unit_metric_minute_km) : context.getString(R.string.unit_mile_minute_mile);
        } else if (source == TYPE_CAL_BURNED) {
            return context.getString(R.string.unit_kcal);
        } else if (source == TYPE_LAP) {
            return context.getString(R.string.lap_n_label);
        } else if (source == TYPE_LAP_SPEED) {
            return isMetric() ? context.getString(R.string.unit_metric_kmh) : context.getString(R.string.unit_mile_mph);
        } else if (source == TYPE_HEART_RATE) {
            return isMetric() ? context.getString(R.string.unit_metric_minute_km) : context.getString(R.string.unit_mile_minute_mile);
        } else if (source == TYPE_AVG_HR) {
            return isMetric() ? context.getString(R.string.unit_metric_bpm) : context.getString(R.string.unit_mile_bpm);
        } else if (source == TYPE_HR_LOW_BPM) {
            return isMetric() ? context.getString(R.string.unit_metric_meter) : context.getString(R.string.unit_mile_feet);
        } else if (source == TYPE_HR_MINIMUM_BPM) {
            return isMetric() ? context.getString(R.string.unit_metric_meter) : context.getString(R.string.unit_mile_feet);
        } else if (source == TYPE_HR_MAXIMUM_BPM) {
            return isMetric() ? context.getString(R.string.unit_metric_meter) : context.getString(R.string.unit_mile_feet);
        } else if (source == TYPE_FOOTPOD_HEART_RATE) {
            return isMetric() ? context.getString(R.string.unit_metric_minute_km) : context.getString(R.string.unit_mile_minute_mile);
        } else if (source == TYPE_HR_LOW_ZONE) {
            return context.getString(R.string.unit_zone);
        } else if (source == TYPE_HR_MINIMUM_ZONE) {
            return context.getString(R.string.unit_zone);
        } else if (source == TYPE_HR_MAXIMUM_ZONE) {
            return context.getString(R.string.unit_zone);
        } else if (source == TYPE_LAP_COUNT) {
            return isMetric() ? context.getString(R.string.unit_metric_km) : context.getString(R.string.unit_mile_mi);
        } else if (source == TYPE_SPLIT_TIME) {
            return "h:m:s";
        } else {
            return context.getString(R.string.text_empty);
        }
    }

    /**
     * Resolves the iLifeApp from the context and asks its device manager for the unit system.
     * Precondition: context is an Activity or an Application whose class is iLifeApp. Any other
     * context leaves app null, so the last line throws NullPointerException, and an application of
     * another class makes the cast throw ClassCastException.
     */
    public boolean isMetric() {
        iLifeApp app = null;
        if (context instanceof Activity) {
            app = (iLifeApp) ((Activity) context).getApplication();
        } else if (context instanceof Application) {
            app = (iLifeApp) context;
        }
        return app.getDeviceManager().isMetric();
    }

    //check metric
    public String formatCount(long value) {
        String output;
        // Prints the count with the TYPE_INSTANT_SPEED pattern "%d". In imperial mode the meters
        // are first converted to feet by DeviceUtils and truncated toward zero by the int cast.
        if (isMetric()) {
            output = String.format(getFormat(TYPE_INSTANT_SPEED), value);
        } else {
            output = String.format(getFormat(TYPE_INSTANT_SPEED), (int) DeviceUtils.metersToFeet(value));
        }
        return output;
    }

    /**
     * Uses the stride pattern "%d" and the stride unit, so 42 gives "42", a space, and the
     * unit_stride string.
     */
    public String formatIntWithUnit(long value){
        return String.format(getFormat(TYPE_STRIDES), value) + " " + getUnit(TYPE_STRIDES);
    }

    /**
     * Index 0 or 1 builds a new scheme from colorSchemes. An index of 2 or more returns null,
     * which callers must handle, and a negative index throws ArrayIndexOutOfBoundsException.
     */
    public ColorScheme getColorScheme(int index) {
        if (index >= 2) {
            return null;
        }
        return new ColorScheme(colorSchemes[index][0],
                colorSchemes[index][1],
                colorSchemes[index][2],
                colorSchemes[index][3]);
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds: 3725 gives h = 1, a remainder of
     * 125, m = 2 and s = 5, so "01:02:05". Hours are not capped at 24, so 90000 gives "25:00:00".
     * The input is narrowed to int first, so it must fit in an int.
     */
    public String formatHms(long seconds) {
        int hourDecimal = (int) seconds;
        int h = hourDecimal / 3600;
        int ms = (int) (hourDecimal - h * 3600);
        int m = ms / 60;
        int s = (int) (ms % 60);
        String output = String.format("%02d:%02d:%02d", h, m, s);
        return output;
    }

    /**
     * Uses prime and double-prime marks for minutes and seconds, and adds hours only when there is
     * at least one: 125 gives "02′ 05″" and 3725 gives "01: 02′ 05″".
     */
    public String formatTimeWithMarks(int seconds) {
        int h = seconds / 3600;
        int ms = seconds - h * 3600;
        int m = ms / 60;
        int s = ms - m * 60;
        String output;
        if (h > 0) {
            output = String.format("%02d: %02d′ %02d″", h, m, s);
        } else {
            output = String.format("%02d′ %02d″", m, s);
        }
        return output;
    }

    /**
     * The cast applies to second before the division. Leftover seconds are dropped, not rounded:
     * 3725 gives 1 hour, a remainder of 125 and 2 minutes, so "1h02m", while 59 gives "0h00m".
     */
    public String formatHoursMinutes(long second){
        int hours = (int) second / 3600;
        int remainder = (int) second - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder % 60;
        String output = String.format("%dh%02dm", hours, mins);
        return output;
    }

    /**
     * Delegates to formatDistanceValue, so both return the same text.
     */
    public String formatDistance(long meters){
        String output;
        output = formatDistanceValue(meters);
        return output;
    }

    /**
     * Rounds to two decimals with Math.round and then formats with the TYPE_AVG_SPEED pattern
     * "%.2f": 1234 m is 1.234 km, round(123.4) is 123, so the result is "1.23". Imperial mode
     * first converts the kilometres with DeviceUtils.kmToMiles and rounds the miles the same way.
     */
    public String formatDistanceValue(long meters){
        double km =  meters / 1000.0;
        double miles = 0;
        String output;
        if (isMetric()) {
            output = String.format(getFormat(TYPE_AVG_SPEED), Math.round(km * 100)
                    / 100.0);
        } else {
            miles = DeviceUtils.kmToMiles(km);
            output = String.format(getFormat(TYPE_AVG_SPEED), Math.round(miles * 100)
                    / 100.0);
        }
        return output;
    }

    /**
     * Works like formatDistanceValue, but at 100 units or more it drops to one decimal: 123456 m
     * is 123.456 km, round(1234.56) is 1235, giving "123.5". 99999 m keeps two decimals as
     * "100.00", because the threshold is tested before rounding.
     */
    public String formatDistanceShort(long meters){
        double km =  meters / 1000.0;
        double miles = 0;
        String output;
        if (isMetric()) {
            if (km >= 100.0){
                output = String.format("%.1f", Math.round(km * 10)
                        / 10.0);
            } else {
                output = String.format(getFormat(TYPE_AVG_SPEED), Math.round(km * 100)
                        / 100.0);
            }
        } else {
            miles = DeviceUtils.kmToMiles(km);
            if (miles >= 100.0) {
                output = String.format("%.1f", Math.round(miles * 10)
                        / 10.0);
            } else {
                output = String.format(getFormat(TYPE_AVG_SPEED), Math.round(miles * 100)
                        / 100.0);
            }
        }
        return output;
    }

    /**
     * Appends a fixed "km" or "mi" literal instead of a string resource, unlike
     * formatDistanceWithLabel, which takes its unit from getUnit(TYPE_LAP_COUNT).
     */
    public String formatDistanceWithUnit(long meters){
        double km =  meters / 1000.0;
        double miles = 0;
        String output;
        if (isMetric()) {
            output = String.format("%s %s",String.format(getFormat(TYPE_AVG_SPEED), Math.round(km * 100)
                            / 100.0),
                    "km");
        } else {
            miles = DeviceUtils.kmToMiles(km);
            output = String.format("%s %s",String.format(getFormat(TYPE_AVG_SPEED), Math.round(miles * 100)
                            / 100.0),
                    "mi");
        }
        return output;
    }

    /**
     * Gives the same number as formatDistanceValue, followed by a space and the localised distance
     * unit from getUnit(TYPE_LAP_COUNT).
     */
    public String formatDistanceWithLabel(long meters){
        double km =  meters / 1000.0;
        double miles = 0;
        String output;
        if (isMetric()) {
            output = String.format("%s %s",String.format(getFormat(TYPE_AVG_SPEED), Math.round(km * 100)
                    / 100.0),
                    getUnit(TYPE_LAP_COUNT));
        } else {
            miles = DeviceUtils.kmToMiles(km);
            output = String.format("%s %s",String.format(getFormat(TYPE_AVG_SPEED), Math.round(miles * 100)
                            / 100.0),
                    getUnit(TYPE_LAP_COUNT));
        }
        return output;
    }

    /**
     * One-decimal variant at every magnitude: 1250 m is 1.25 km, round(12.5) is 13, giving "1.3".
     * Math.round rounds halves upward.
     */
    public String formatDistanceOneDecimal(long meters){
        double km =  meters / 1000.0;
        double miles = 0;
        String output;
        if (isMetric()) {
            output = String.format("%.1f", Math.round(km * 10)
                    / 10.0);
        } else {
            miles = DeviceUtils.kmToMiles(km);
            output = String.format("%.1f", Math.round(miles * 10)
                    / 10.0);
        }
        return output;
    }

    /**
     * Picks the sensor or the no-sensor icon array depending on DeviceUtils.isDeviceTypeInRange.
     * It returns the drawable id at index, or 0 when that slot holds no resource.
     */
    public int getIconResId(int index){
        int typedArrayResId = R.array.bp_record_page_pace_nosensor;
        if (DeviceUtils.isDeviceTypeInRange(context)){
            typedArrayResId = R.array.bp_record_page_pace_sensor;
        }
        TypedArray ta = context.getResources().obtainTypedArray(typedArrayResId);
        int resId = ta.getResourceId(index, 0);
        return resId;
    }

    /**
     * A pace of -1 means no value and yields the AVG_PACE placeholder "-----". Any other value is
     * split into minutes and two-digit seconds, so 330 gives "5:30". In imperial mode the value
     * first passes through DeviceUtils.milesToKmLong before the split.
     */
    public String formatPace(long pace){
        String output;
        if (pace == -1) {
            output = getPlaceholder(TYPE_AVG_PACE);
        } else {
            if (isMetric()) {
                output = String.format(getFormat(TYPE_AVG_PACE), pace / 60, pace % 60);
            } else {
                pace = DeviceUtils.milesToKmLong(pace);
                output = String.format(getFormat(TYPE_AVG_PACE), pace / 60, pace % 60);
            }
        }
        return output;
    }

    /**
     * Appends a fixed "m/km" or "m/mi" literal, while formatPaceLabel appends the localised unit
     * from getUnit(TYPE_AVG_PACE). Both keep the -1 placeholder handling of formatPace.
     */
    public String formatPaceWithUnit(long pace){
        String output = formatPace(pace);
        String unit = " " + ((isMetric()) ? "m/km" : "m/mi");
        output = output + unit;
        return output;
    }

    public String formatPaceLabel(long pace){
        String output = formatPace(pace);
        String unit = " " + getUnit(TYPE_AVG_PACE);
        output = output + unit;
        return output;
    }

    /**
     * Divides by 1000 and prints with the one-decimal CAL_HR pattern: 12345 gives 12.345, shown as
     * "12.3". Imperial mode first converts that quotient with DeviceUtils.kmToMilesFloat.
     */
    public String formatSpeed(long speed){
        String output;
        if (isMetric()) {
            output = String.format(getFormat(TYPE_CAL_HR), speed / 1000.0f);
        } else {
            output = String.format(getFormat(TYPE_CAL_HR), DeviceUtils.kmToMilesFloat(speed / 1000.0f));
        }
        return output;
    }
}
