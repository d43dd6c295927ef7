/*
 * Holds one user's sport statistics and achievement list, and converts them to and from JSON.
 * fromJson and fromJsonString build an object from a response. toJson writes back the same keys
 * that fromJson reads, so its output can be parsed again by fromJsonString. toString returns that
 * JSON text.
 */
package com.pelvador.ilife.ui.pals;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportUserStats {
    /**
     * These defaults stay in place for any field the parser never reaches: -1 marks an unknown id,
     * time, ranking or total, and 0 marks an absent count.
     */
    public long userId = -1, since = -1, latestSync = -1, steps = 0, calories = 0, distance = 0;
    public long aerobicDays = 0, qScore = 0, ranking = -1, total = -1;
    public String userName = "", alias = "", intro = "", blogUrl = "", thumbUrl = "";
    public ArrayList<Achievement> achievements = new ArrayList<Achievement>();

    /**
     * Achievement sub class
     */
    public static class Achievement {
        public int rank=-1;
        public int count=0;

        /**
         * Reads rank before count, so if rank is missing the exception skips count too, leaving
         * rank at -1 and count at 0. Never returns null.
         */
        public static Achievement fromJson(JSONObject responseJson)
        {
            Achievement statObj = new Achievement();
            try {
                statObj.rank = responseJson.getInt("rank");
                statObj.count = responseJson.getInt("count");

            } catch (JSONException e) {
                // Json format error
                e.printStackTrace();
            }
            return statObj;
        }

        /**
         * Returns an empty string instead of throwing, which makes the enclosing toJson fail as a
         * whole when it reparses this result.
         */
        public String toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("rank", rank);
                json.put("count", count);
                return json.toString();
            } catch (Exception e) {
                return "";
            }
        }
    }

    public static SportUserStats fromJson(JSONObject responseJson)
    {
        SportUserStats statObj = new SportUserStats();
        // The ten numeric keys are required and are read in this order. The first missing or
        // non-numeric key throws, so that field and every later one keep their defaults, including
        // the optional strings and achievements. Example: a response without "ranking" fills uid
        // through qscore but leaves ranking and total at -1 and the strings empty.
        try {
            statObj.userId = responseJson.getLong("uid");
            statObj.since = responseJson.getLong("since");
            statObj.latestSync = responseJson.getLong("latestsync");
            statObj.steps = responseJson.getLong("steps");
            statObj.distance = responseJson.getLong("distance");
            statObj.calories = responseJson.getLong("calories");
            statObj.aerobicDays = responseJson.getLong("aerobic_days");
            statObj.qScore = responseJson.getLong("qscore");
            statObj.ranking = responseJson.getLong("ranking");
            statObj.total = responseJson.getLong("total");

            // The text fields are optional, and an absent key keeps the empty default.
            if (responseJson.has("user_name"))
                statObj.userName = responseJson.getString("user_name");
            if (responseJson.has("alias"))
                statObj.alias = responseJson.getString("alias");
            if (responseJson.has("intro"))
                statObj.intro = responseJson.getString("intro");
            if (responseJson.has("blog_url"))
                statObj.blogUrl = responseJson.getString("blog_url");
            if (responseJson.has("thumb_url"))
                statObj.thumbUrl = responseJson.getString("thumb_url");

            // Each array element becomes an Achievement, in array order. A non-object element
            // throws and stops the loop, keeping the achievements already added.
            if (responseJson.has("achievement")) {
                while (statObj.achievements.size() > 0) {
                    statObj.achievements.remove(0);
                }
                JSONArray achieveArray = responseJson.getJSONArray("achievement");
                for (int i = 0; i < achieveArray.length(); i++) {
                    JSONObject json = achieveArray.getJSONObject(i);
                    Achievement o = Achievement.fromJson(json);
                    statObj.achievements.add(o);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(String.valueOf(statObj.userId))) {
            return statObj;
        } else {
            return null;
        }
    }

    /**
     * Any failure, including text that is not a JSON object, yields null instead of an exception.
     */
    public static SportUserStats fromJsonString(String rspString)
    {
        SportUserStats item = null;
        try {
            item = SportUserStats.fromJson(new JSONObject(rspString));
        } catch (Exception e) {
        }
        return item;
    }

    /**
     * Every key is written, even empty strings and an empty achievement array. Each achievement is
     * reparsed from its own JSON text, so if any of them produced an empty string, that parse
     * throws and the whole method returns an empty string.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("uid", userId);
            json.put("since", since);
            json.put("latestsync", latestSync);
            json.put("steps", steps);
            json.put("distance", distance);
            json.put("calories", calories);
            json.put("aerobic_days", aerobicDays);
            json.put("qscore", qScore);
            json.put("ranking", ranking);
            json.put("total", total);
            json.put("user_name", userName);
            json.put("alias", alias);
            json.put("intro", intro);
            json.put("blog_url", blogUrl);
            json.put("thumb_url", thumbUrl);

            JSONArray array = new JSONArray();
            for (int i = 0; i < achievements.size(); i++) {
                Achievement o = achievements.get(i);
                array.put(new JSONObject(o.toJson()));
            }
            json.put("achievement", array);

            return json.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Logging or string concatenation therefore shows the JSON form, or an empty string on
     * failure.
     */
    @Override
    public String toString() {
        return toJson();
    }
}
