/*
 * Holds workout settings as public fields: goal, heart-rate alert, audio feedback and which data
 * fields are shown. It persists them as one JSON string under a single key in the default shared
 * preferences. load and loadCopy start from constructor defaults and overwrite them only when
 * stored JSON exists, while save serializes through toJson. applyJson reads every key with strict
 * getters, so a missing or mistyped key stops parsing part way. The remaining helpers choose the
 * active goal or feedback interval by a type code and scale the feedback distance for display.
 */
package com.pelvador.ilife.ui.workout;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.WatchSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkoutPreferences {
    /**
     * All settings share this one key, so renaming it makes previously saved settings unreachable
     * and load falls back to defaults.
     */
    private static final String PREFERENCE_KEY = "MA_KEY_WORKOUT_SETTING";

    public boolean userCustom = false;
    public int type = 0;
    public boolean autoPause = false;
    public boolean remoteDisplay = true;
    public boolean heartRate = false;
    public int hrWatchStatus = 1;
    public boolean heartRateAlert = false;
    public int heartRateAlertMax = -1;
    public int heartRateAlertMin = -1;
    public int goalType = 0;
    public int goalDistance = 3000;
    public int goalTime = 30 * 60;
    public int goalStep = 5000;
    public int goalCalories = 300000;
    public boolean goalAutoStop = false;
    public boolean audioFeedback = true;
    public int freType = 0;
    public int feedbackFreDistance = 1000;
    public int feedbackFreTime = 300;
    public boolean feedbackHrzChange = false;
    /**
     * Fixes the length of dataArray both here and in applyJson, which always reallocates the array
     * at this size.
     */
    private int dataCount = 6;
    public boolean[] dataArray = new boolean[dataCount];

    public WorkoutPreferences() {
        // only the first two data fields are enabled by default
        for (int i = 0; i < dataCount; i++) {
            if (i == 0 || i == 1)
                dataArray[i] = true;
            else
                dataArray[i] = false;
        }
    }

    private void loadFromPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = preferences.getString(PREFERENCE_KEY, "");
        // An empty string means nothing was saved, so the constructor defaults stay. The boolean
        // from applyJson is ignored, so a bad blob can leave a mix of stored and default values.
        if (json.length() > 0)
            applyJson(json);
    }

    // Rounds to 0.1; values above 1.0 that are not a multiple of 0.5 are rounded to a whole number
    private static float roundDistance(float distance) {
        // The int casts truncate, so rounding to the nearest ten hundredths first absorbs float
        // error such as 129.99 becoming 129, which roundToTen turns back into 130.
        int hundreds = (int)(distance * 100);
        hundreds = roundToTen(hundreds);
        float newDis = (float)hundreds / 100.0f;

        int tenths = (int)(newDis * 10);
        // Values up to 1.0 keep 0.1 steps, and larger values keep only halves. With tenths at 13,
        // the value is above 10 and not a multiple of 5, so it becomes 10 (1.0), while 15 stays
        // 1.5 and 16 becomes 20 (2.0).
        if (tenths > 10 && tenths % 5 != 0) {
            int whole = tenths / 10;
            if ((tenths % 10) >= 5) whole += 1;
            tenths = whole * 10;
        }
        return (float)tenths / 10.0f;
    }

    private static int roundToTen(int value) {
        int number = value / 10;
        // Rounds half up on the last digit, so 127 becomes 130 and 124 becomes 120.
        return ((value % 10) >= 5) ? (number + 1) * 10 : number * 10;
    }

    public static WorkoutPreferences load(Context context) {
        WorkoutPreferences settings = new WorkoutPreferences();
        settings.loadFromPreferences(context);
        return settings;
    }

    public static void save(Context context, WorkoutPreferences settings) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously and its result is ignored. If toJson failed, an empty string
        // is stored, which a later load treats as nothing saved.
        preferences.edit().putString(PREFERENCE_KEY, settings.toJson()).commit();
    }

    public static WorkoutPreferences fromJson(String json) {
        WorkoutPreferences settings = new WorkoutPreferences();
        settings.applyJson(json);
        return settings;
    }

    /**
     * Ignores this instance's fields and behaves exactly like the static load, returning a fresh
     * instance read from storage.
     */
    public WorkoutPreferences loadCopy(Context context) {
        WorkoutPreferences settings = new WorkoutPreferences();
        settings.loadFromPreferences(context);
        return settings;
    }

    private String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_custom", this.userCustom);
            jsonObject.put("type", this.type);
            jsonObject.put("auto_pause", this.autoPause);
            jsonObject.put("remote_display", this.remoteDisplay);
            jsonObject.put("heart_rate", this.heartRate);
            jsonObject.put("hr_watch_status", this.hrWatchStatus);
            jsonObject.put("heart_rate_alert", this.heartRateAlert);
            jsonObject.put("heart_rate_alert_max", this.heartRateAlertMax);
            jsonObject.put("heart_rate_alert_min", this.heartRateAlertMin);
            jsonObject.put("goal_type", this.goalType);
            jsonObject.put("goal_dis", this.goalDistance);
            jsonObject.put("goal_time", this.goalTime);
            jsonObject.put("goal_step", this.goalStep);
            jsonObject.put("goal_cal", this.goalCalories);
            jsonObject.put("goal_auto_stop", this.goalAutoStop);
            jsonObject.put("audio_feedback", this.audioFeedback);
            jsonObject.put("fre_type", this.freType);
            jsonObject.put("feedback_fre_distance", this.feedbackFreDistance);
            jsonObject.put("feedback_fre_time", this.feedbackFreTime);
            jsonObject.put("feedback_hrz_change", this.feedbackHrzChange);
            JSONArray jsonArray = new JSONArray();
            // Entries are written by index so applyJson can restore them position for position.
            for (int i = 0; i < this.dataCount; i++)
                jsonArray.put(this.dataArray[i]);
            jsonObject.put("data_array", jsonArray);
            return jsonObject.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns true only when every key was read. On failure, fields assigned before the failing
     * key keep their new values.
     */
    private boolean applyJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            this.userCustom = jsonObject.getBoolean("user_custom");
            this.type = jsonObject.getInt("type");
            this.autoPause = jsonObject.getBoolean("auto_pause");
            this.remoteDisplay = jsonObject.getBoolean("remote_display");
            this.heartRate = jsonObject.getBoolean("heart_rate");
            this.hrWatchStatus = jsonObject.getInt("hr_watch_status");
            this.heartRateAlert = jsonObject.getBoolean("heart_rate_alert");
            this.heartRateAlertMax = jsonObject.getInt("heart_rate_alert_max");
            this.heartRateAlertMin = jsonObject.getInt("heart_rate_alert_min");
            this.goalType = jsonObject.getInt("goal_type");
            this.goalDistance = jsonObject.getInt("goal_dis");
            this.goalTime = jsonObject.getInt("goal_time");
            this.goalStep = jsonObject.getInt("goal_step");
            this.goalCalories = jsonObject.getInt("goal_cal");
            this.goalAutoStop = jsonObject.getBoolean("goal_auto_stop");
            this.audioFeedback = jsonObject.getBoolean("audio_feedback");
            this.freType = jsonObject.getInt("fre_type");
            this.feedbackFreDistance = jsonObject.getInt("feedback_fre_distance");
            this.feedbackFreTime = jsonObject.getInt("feedback_fre_time");
            this.feedbackHrzChange = jsonObject.getBoolean("feedback_hrz_change");

            // The array is replaced before filling, so positions absent from the JSON end up
            // false, not the constructor's true defaults for positions 0 and 1.
            this.dataArray = new boolean[this.dataCount];
            JSONArray jsonArray = jsonObject.getJSONArray("data_array");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A stored array longer than dataCount throws here, which the catch turns into
                    // a false return after the earlier fields were already applied.
                    this.dataArray[i] = jsonArray.getBoolean(i);
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Metric divides metres by 1000 with no clamp, so 1000 gives 1.0. The other branch converts to
     * miles and clamps to 0.1–5.0 before the shared rounding.
     */
    public static float getFeedbackDistance(WorkoutPreferences settings, boolean isMetric) {
        float distance = 5.0f;
        int distanceValue = settings.feedbackFreDistance;
        if (isMetric) {
            distance = distanceValue / 1000.0f;
        } else {
            distance = DistanceFragment.metersToMiles(distanceValue);
            if (distance < 0.1f) distance = 0.1f;
            if (distance > 5.0f) distance = 5.0f;
        }
        return roundDistance(distance);
    }

    public int getGoalValue() {
        // Type codes 0 to 3 select distance, time, steps or calories. Any other code yields 0.
        switch (this.goalType) {
            case 0:
                return this.goalDistance;

            case 1:
                return this.goalTime;

            case 2:
                return this.goalStep;

            case 3:
                return this.goalCalories;
        }
        return 0;
    }

    public int getFeedbackInterval() {
        // Code 1 selects the time interval and 0 the distance interval. Any other code yields 0.
        switch (this.freType) {
            case 1:
                return this.feedbackFreTime;

            case 0:
                return this.feedbackFreDistance;
        }
        return 0;
    }

    public boolean isHeartRateReady(Context context) {
        if (context == null) return false;
        WatchSettings watchSettings = WatchSettings.getInstance(context);
        WatchSettings.SavedDevice device = watchSettings.getDeviceInfoFor(BleUuids.HEART_RATE);
        // True only when heart rate is enabled and a device is saved under the heart rate UUID.
        return (heartRate && device != null) ? true : false;
    }

    @Override
    public String toString() {
        return toJson();
    }

}
