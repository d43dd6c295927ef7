/*
 * Holds the workout coach options (a volume reminder flag, a volume value and a reminder interval)
 * and stores them as one JSON string under a single key in the app's default SharedPreferences.
 * getSettings starts from the constructor defaults and overlays whatever stored JSON it can read.
 * saveSettings serializes the current fields and writes them back.
 */
package com.pelvador.ilife.ui.workout;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class CoachSettings {
    public boolean volumeReminder;
    public int volumeValue;
    public int reminderInterval;

    /**
     * Defaults apply whenever nothing usable is stored: the reminder is off, the volume value is
     * -1 and the interval is 60.
     */
    public CoachSettings() {
        this.volumeReminder = false;
        this.volumeValue = -1;
        this.reminderInterval = 60;
    }

    private void loadSettings(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String setting = pref.getString("MA_KEY_WORKOUT_COACH_SETTING", "");
        // An empty stored string keeps every default; this includes the empty string toJson
        // returns when serialization fails.
        if (setting.length() > 0)
            parseJson(setting);
    }

    /**
     * A missing or mistyped volume field falls back to its own default, while an absent
     * nReminderInterval keeps the current value. An unparsable string or a non-integer interval
     * returns false, and any fields already assigned stay in place.
     */
    private boolean parseJson(String string) {
        try {
            JSONObject jsonObject = new JSONObject(string);

            try {
                volumeReminder = jsonObject.getBoolean("volume_reminder");
            } catch (Exception exVolumeReminder) {
                volumeReminder = false;
            }

            try {
                volumeValue = jsonObject.getInt("volume_value");
            } catch (Exception exVolumeValue) {
                volumeValue = -1;
            }

            if (jsonObject.has("nReminderInterval"))
                reminderInterval = jsonObject.getInt("nReminderInterval");

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static CoachSettings getSettings(Context context) {
        CoachSettings settings = new CoachSettings();
        settings.loadSettings(context);
        return settings;
    }

    private String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("volume_reminder", volumeReminder);
            jsonObject.put("volume_value", volumeValue);
            jsonObject.put("nReminderInterval", reminderInterval);
            return jsonObject.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    public static void saveSettings(Context context, CoachSettings settings) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, and its success result is ignored.
        pref.edit().putString("MA_KEY_WORKOUT_COACH_SETTING", settings.toJson()).commit();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
