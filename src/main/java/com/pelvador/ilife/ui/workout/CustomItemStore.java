package com.pelvador.ilife.ui.workout;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvador.ilife.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own workout type names: the current custom outdoor and indoor names for workouts and
 * for records (a single space " " marks "none yet"), the lists of names entered so far on each
 * side, and which list entry is selected (an index into that list, -1 for none).
 */
public class CustomItemStore {

    private static final String PREFS = "MA_KEY_WORKOUT_CUSTOM_ITEMS";
    private static final String KEY_WORKOUT_OUTDOOR = "workout_outdoor_name";
    private static final String KEY_WORKOUT_INDOOR = "workout_indoor_name";
    private static final String KEY_RECORD_OUTDOOR = "record_outdoor_name";
    private static final String KEY_RECORD_INDOOR = "record_indoor_name";
    private static final String KEY_OUTDOOR_ITEMS = "outdoor_items";
    private static final String KEY_INDOOR_ITEMS = "indoor_items";
    private static final String KEY_OUTDOOR_SELECTION = "outdoor_selection";
    private static final String KEY_INDOOR_SELECTION = "indoor_selection";
    private static final String NONE = " ";

    public String workoutOutdoorName;
    public String workoutIndoorName;
    public String recordOutdoorName;
    public String recordIndoorName;
    private final List<String> outdoorItems;
    private final List<String> indoorItems;

    private CustomItemStore(SharedPreferences sp) {
        workoutOutdoorName = sp.getString(KEY_WORKOUT_OUTDOOR, NONE);
        workoutIndoorName = sp.getString(KEY_WORKOUT_INDOOR, NONE);
        recordOutdoorName = sp.getString(KEY_RECORD_OUTDOOR, NONE);
        recordIndoorName = sp.getString(KEY_RECORD_INDOOR, NONE);
        outdoorItems = readList(sp, KEY_OUTDOOR_ITEMS);
        indoorItems = readList(sp, KEY_INDOOR_ITEMS);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static List<String> readList(SharedPreferences sp, String key) {
        List<String> list = new ArrayList<String>();
        try {
            JSONArray arr = new JSONArray(sp.getString(key, "[]"));
            for (int i = 0; i < arr.length(); i++) list.add(arr.getString(i));
        } catch (JSONException e) {
            // an unreadable list counts as empty
        }
        return list;
    }

    private static void writeList(Context context, String key, List<String> list) {
        prefs(context).edit().putString(key, new JSONArray(list).toString()).apply();
    }

    /** A snapshot of the stored names and lists. */
    public static CustomItemStore load(Context context) {
        return new CustomItemStore(prefs(context));
    }

    public static CustomItemStore getInstance(Context context) {
        return load(context);
    }

    public int getOutdoorCount() {
        return outdoorItems.size();
    }

    public int getIndoorCount() {
        return indoorItems.size();
    }

    public String getOutdoorItem(int index) {
        return outdoorItems.get(index);
    }

    public String getIndoorItem(int index) {
        return indoorItems.get(index);
    }

    private static void putName(Context context, String key, String name) {
        prefs(context).edit().putString(key, name).apply();
    }

    public static String getWorkoutOutdoorName(Context context) {
        return load(context).workoutOutdoorName;
    }

    public static String getWorkoutIndoorName(Context context) {
        return load(context).workoutIndoorName;
    }

    public static String getRecordOutdoorName(Context context) {
        return load(context).recordOutdoorName;
    }

    public static String getRecordIndoorName(Context context) {
        return load(context).recordIndoorName;
    }

    public static void setWorkoutOutdoorName(Context context, String name) {
        putName(context, KEY_WORKOUT_OUTDOOR, name);
    }

    public static void setWorkoutIndoorName(Context context, String name) {
        putName(context, KEY_WORKOUT_INDOOR, name);
    }

    public static void setRecordOutdoorName(Context context, String name) {
        putName(context, KEY_RECORD_OUTDOOR, name);
    }

    public static void setRecordIndoorName(Context context, String name) {
        putName(context, KEY_RECORD_INDOOR, name);
    }

    /** Where the current outdoor name (of workouts or of records) stands in the outdoor list, or -1. */
    public static int findOutdoorItem(Context context, boolean isWorkout) {
        CustomItemStore s = load(context);
        return s.outdoorItems.indexOf(isWorkout ? s.workoutOutdoorName : s.recordOutdoorName);
    }

    public static int findIndoorItem(Context context, boolean isWorkout) {
        CustomItemStore s = load(context);
        return s.indoorItems.indexOf(isWorkout ? s.workoutIndoorName : s.recordIndoorName);
    }

    /** Adds a name to the outdoor list unless it is blank or already there. */
    public static void addOutdoorItem(Context context, String name) {
        List<String> list = load(context).outdoorItems;
        if (name == null || name.trim().isEmpty() || list.contains(name)) return;
        list.add(name);
        writeList(context, KEY_OUTDOOR_ITEMS, list);
    }

    public static void addIndoorItem(Context context, String name) {
        List<String> list = load(context).indoorItems;
        if (name == null || name.trim().isEmpty() || list.contains(name)) return;
        list.add(name);
        writeList(context, KEY_INDOOR_ITEMS, list);
    }

    /** Removes a list entry; the selection moves with the entries after it. */
    public static void removeOutdoorItem(Context context, int index) {
        List<String> list = load(context).outdoorItems;
        if (index < 0 || index >= list.size()) return;
        list.remove(index);
        writeList(context, KEY_OUTDOOR_ITEMS, list);
        int sel = prefs(context).getInt(KEY_OUTDOOR_SELECTION, -1);
        if (sel == index) setOutdoorSelection(context, -1);
        else if (sel > index) setOutdoorSelection(context, sel - 1);
    }

    public static void removeIndoorItem(Context context, int index) {
        List<String> list = load(context).indoorItems;
        if (index < 0 || index >= list.size()) return;
        list.remove(index);
        writeList(context, KEY_INDOOR_ITEMS, list);
        int sel = prefs(context).getInt(KEY_INDOOR_SELECTION, -1);
        if (sel == index) setIndoorSelection(context, -1);
        else if (sel > index) setIndoorSelection(context, sel - 1);
    }

    public static void setOutdoorSelection(Context context, int index) {
        prefs(context).edit().putInt(KEY_OUTDOOR_SELECTION, index).apply();
    }

    public static void setIndoorSelection(Context context, int index) {
        prefs(context).edit().putInt(KEY_INDOOR_SELECTION, index).apply();
    }

    public static void selectOutdoorItem(Context context, int index) {
        setOutdoorSelection(context, index);
    }

    public static void selectIndoorItem(Context context, int index) {
        setIndoorSelection(context, index);
    }

    public static int getSelectedOutdoorIndex(Context context, boolean isWorkout) {
        return prefs(context).getInt(KEY_OUTDOOR_SELECTION, -1);
    }

    public static int getSelectedIndoorIndex(Context context, boolean isWorkout) {
        return prefs(context).getInt(KEY_INDOOR_SELECTION, -1);
    }

    /** The user's outdoor workout name, or the default label when none was entered. */
    public static String getCustomTrackedLabel(Context context) {
        String name = getWorkoutOutdoorName(context);
        return NONE.equals(name) ? context.getString(R.string.txt_workcustom_tracked) : name;
    }

    /** The user's indoor workout name, or the default label when none was entered. */
    public static String getCustomCyclingLabel(Context context) {
        String name = getWorkoutIndoorName(context);
        return NONE.equals(name) ? context.getString(R.string.txt_worktype_cycling) : name;
    }
}
