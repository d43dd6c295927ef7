/*
 * Keeps one JSON snapshot of profile, goals, battery, time zone and last sync time in default
 * shared preferences under KEY_LIFE_APP_INFO. Each static save method first builds an instance
 * through fromContext, which parses any stored JSON. toJson then refreshes the profile fields from
 * WatchSettings, the user id from FitnessPalsSettings and the sync time from preferences before
 * the result is committed back. Battery values and the time zone offset therefore carry over from
 * the stored JSON unless saveBattery overwrites the battery pair.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class LifeAppInfo {
    private WatchSettings profile;
    private Context context;

    private int version = 1;
    public long uid = -1;
    private String name;
    private String gender;
    private double height;
    private double weight;
    private int age;
    private int[] birthday = new int[3];
    private int goalSteps;
    private int goalCalories;
    private String unit;

    public long batteryTime = -1;
    public int battery = 0;
    /**
     * Offset of the default zone from UTC in seconds at construction, e.g. UTC+2 gives 7200;
     * fromJson replaces it whenever stored JSON exists, so the stored offset keeps being written
     * back.
     */
    public int timeZoneOffset = TimeZone.getDefault().getOffset(new Date().getTime())/1000;
    public long lastSyncTime = -1;

    public LifeAppInfo() {
    }

    private void loadFromPrefs(Context context){
        String lifeAppInfoJson = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "KEY_LIFE_APP_INFO", "");

        // An empty string is the default for a missing key, so a first run skips parsing and keeps
        // field initializers such as uid -1.
        if(lifeAppInfoJson.length() > 0)
            fromJson(lifeAppInfoJson);
    }

    /**
     * Only the JSONObject constructor can throw here, and it does so before any field is set, so a
     * false result leaves the object unchanged; missing keys take the opt defaults (0, empty
     * string, NaN for doubles), not the field initializers.
     */
    private boolean fromJson(String jsonString){

        try {
            JSONObject jsonRootObject = new JSONObject(jsonString);

            version = jsonRootObject.optInt("ver");
            uid = jsonRootObject.optLong("life_uid");
            name = jsonRootObject.optString("life_name");
            gender = jsonRootObject.optString("life_gender");
            height = jsonRootObject.optDouble("life_height");
            weight = jsonRootObject.optDouble("life_weight");
            age = jsonRootObject.optInt("life_age");
            birthday[0] = jsonRootObject.optInt("life_birthday_yy");
            birthday[1] = jsonRootObject.optInt("life_birthday_mm");
            birthday[2] = jsonRootObject.optInt("life_birthday_dd");
            goalSteps = jsonRootObject.optInt("life_goal_step");
            goalCalories = jsonRootObject.optInt("life_goal_calories");
            unit = jsonRootObject.optString("life_unit");

            battery = jsonRootObject.optInt("life_battery");
            batteryTime = jsonRootObject.optLong("life_battery_time");

            timeZoneOffset = jsonRootObject.optInt("life_time_zone");
            lastSyncTime = jsonRootObject.optLong("life_last_sync_time");

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * context is assigned only after loading because loadFromPrefs takes it as a parameter; toJson
     * reads the field, so an instance must come through here before serializing.
     */
    private static LifeAppInfo fromContext(Context context){
        LifeAppInfo lifeAppInfo =  new LifeAppInfo();
        lifeAppInfo.loadFromPrefs(context);
        lifeAppInfo.context = context;
        return lifeAppInfo;
    }

    /**
     * Returns the JSON that was committed; if serialization throws, an empty string is stored and
     * returned, and the next load then skips parsing.
     */
    public static String saveInfo(Context context){
        LifeAppInfo lifeAppInfo = fromContext(context);
        String jsonString = lifeAppInfo.toJson();

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("KEY_LIFE_APP_INFO", jsonString);
        editor.commit();

        return jsonString;
    }

    public static void saveBattery(Context context, int battery, long battery_time){
        LifeAppInfo lifeAppInfo = fromContext(context);
        lifeAppInfo.battery = battery;
        lifeAppInfo.batteryTime = battery_time;
        String jsonString = lifeAppInfo.toJson();

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("KEY_LIFE_APP_INFO", jsonString);
        editor.commit();
    }

    private String toJson(){
        JSONObject jObject;
        jObject = new JSONObject();

        profile = WatchSettings.getInstance(context);
        FitnessPalsSettings appSetting = FitnessPalsSettings.load(context);

        SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Written as life_uid in place of the uid field, which keeps its loaded value; stays -1
        // when no user id is set, and a non-numeric id makes the method return an empty string.
        long lifeUid = -1L;
        lastSyncTime = shPrefs.getLong("MA_LAST_SYNC_OK_TIME", -1L);

        try {
            if(!appSetting.userId.isEmpty()){
                lifeUid = Long.valueOf(appSetting.userId);
            }
            name = profile.getProfileName();
            gender = profile.getProfileGender();
            height = profile.getProfileHeight();
            weight = profile.getProfileWeight();
            age = profile.getProfileAge();
            // The profile's array replaces the field and positions 0 to 2 are read below, so a
            // shorter array also ends in an empty string.
            birthday = profile.getBirthday();
            goalSteps = profile.getGoalSteps();
            goalCalories = profile.getGoalCalories();
            unit = profile.getUnits();

            jObject.put("ver", version);
            jObject.put("life_uid", lifeUid);
            jObject.put("life_name", name);
            jObject.put("life_gender", gender);
            jObject.put("life_height", height);
            jObject.put("life_weight", weight);
            jObject.put("life_age", age);
            jObject.put("life_birthday_yy", birthday[0]);
            jObject.put("life_birthday_mm", birthday[1]);
            jObject.put("life_birthday_dd", birthday[2]);
            jObject.put("life_goal_step", goalSteps);
            jObject.put("life_goal_calories", goalCalories);
            jObject.put("life_unit", unit);

            jObject.put("life_battery", battery);
            jObject.put("life_battery_time", batteryTime);
            jObject.put("life_time_zone", timeZoneOffset);
            jObject.put("life_last_sync_time", lastSyncTime);

            return jObject.toString();
        } catch (Exception e) {
            return "";
        }
    }

}
