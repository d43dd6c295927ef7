/*
 * Holds one cared-for user and converts it to and from a flat JSON object with keys uid,
 * user_name, alias, care_time, paired_time, thumb_url, paired_settings and gender. The two parse
 * methods apply the same rules to a JSONObject or to raw text. toJsonString writes every key those
 * methods read, so its output parses back into an equal set of field values. The constructor's
 * defaults (uid -1, gender -1, times 0, empty strings) remain for any optional key the input
 * lacks.
 */
package com.pelvador.ilib;

import android.text.TextUtils;

import com.pelvador.ilib.net.v2.NetUtils;

import org.json.JSONObject;

public class UserInfo {
    public long uid;
    public String userName;
    public String alias;
    public long careTime;
    public long pairedTime;
    public String pairedSettings;
    public String thumbUrl;
    public int gender;

    public UserInfo() {
        uid = -1;
        userName = "";
        alias = "";
        careTime = 0;
        pairedTime = 0;
        pairedSettings = "";
        thumbUrl = "";
        gender = -1;
    }


    /**
     * uid, care_time and paired_time are required. If one is missing the method returns false, but
     * fields assigned before the failing key keep their new values. Optional keys that are absent
     * leave the current values, so parsing into an existing object updates it in place.
     */
    public boolean parseJsonObject(JSONObject jObj) {
        if (jObj==null)
            return false;

        try {
            uid = jObj.getLong("uid");

            if (jObj.has("user_name")) userName = jObj.getString("user_name");

            if (jObj.has("alias")) alias = jObj.getString("alias");

            careTime = jObj.getLong("care_time");

            pairedTime = jObj.getLong("paired_time");

            if (jObj.has("thumb_url")) thumbUrl = jObj.getString("thumb_url");

            if (jObj.has("paired_settings"))
                pairedSettings = jObj.getString("paired_settings");

            if (jObj.has("gender"))
                gender = jObj.getInt("gender");
        } catch(Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Same rules as parseJsonObject, and malformed text also returns false. CareUserList uses this
     * for each stored entry and keeps the user only on true.
     */
    public boolean parseJsonString(String data) {
        try {
            JSONObject jObj = new JSONObject(data);

            uid = jObj.getLong("uid");

            if (jObj.has("user_name")) userName = jObj.getString("user_name");

            if (jObj.has("alias")) alias = jObj.getString("alias");

            careTime = jObj.getLong("care_time");

            pairedTime = jObj.getLong("paired_time");

            if (jObj.has("thumb_url")) thumbUrl = jObj.getString("thumb_url");

            if (jObj.has("paired_settings"))
                pairedSettings = jObj.getString("paired_settings");

            if (jObj.has("gender"))
                gender = jObj.getInt("gender");

        } catch(Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Null or empty settings give null without calling the decoder. Otherwise the stored text is
     * passed to NetUtils.decodeBase64.
     */
    public byte[] getPairedSettingsBytes() {
        if (!TextUtils.isEmpty(pairedSettings)) {
            return NetUtils.decodeBase64(pairedSettings);
        }
        return null;
    }

    public String toJsonString() {
        JSONObject jUserObj = new JSONObject();

        try {
            jUserObj.put("uid", uid);

            jUserObj.put("user_name", userName);

            jUserObj.put("alias", alias);

            jUserObj.put("care_time", careTime);

            jUserObj.put("paired_time", pairedTime);

            jUserObj.put("thumb_url", thumbUrl);

            jUserObj.put("paired_settings", pairedSettings);

            jUserObj.put("gender", gender);

            // Returns "" when a put throws, so callers cannot tell failure from content by
            // anything but the empty string.
            return jUserObj.toString();

        } catch (Exception e) {
            return "";
        }
    }
}
