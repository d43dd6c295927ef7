/*
 * Keeps the list of cared-for users in the app's default SharedPreferences as one JSON string
 * under a single key, shaped as {"ver": n, "list": [{"data": "<user JSON text>"}, ...]}. Each user
 * is nested as a string produced by UserInfo.toJsonString, not as a JSON object. load builds a
 * fresh instance and reads the stored text, and saveToPrefs serializes a whole instance back.
 * Changes made with add or removeByUid stay in memory until a caller passes the list to
 * saveToPrefs.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CareUserList
{
    private int              version = 1;
    public ArrayList<UserInfo> users = new ArrayList<>();

    /**
     * A missing or empty stored string leaves the list empty with version 1. The parse result is
     * ignored, so a corrupt value yields whatever entries were read before the failure.
     */
    private void loadFromPrefs(Context context) {
        String key = String.format("%s", "MA_KEY_ICARE_USER_SETTING");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String data = prefs.getString(key, "");

        if (data.length() > 0) {
            parseStoredJson(data);
        }
    }

    private boolean parseStoredJson(String data) {
        // Clearing first makes repeated parses replace the list rather than append to it.
        if (users != null) {
            users.clear();
        }

        try {
            JSONObject jObj = new JSONObject(data);

            // A missing "ver" or "list" key throws, and the parse fails with the list already
            // cleared.
            version = jObj.getInt("ver");

            JSONArray jaData = jObj.getJSONArray("list");

            for (int i = 0; i < jaData.length(); ++i) {
                JSONObject jUser = jaData.getJSONObject(i);

                String userdata = jUser.getString("data");

                UserInfo user = new UserInfo();

                // An entry whose inner text fails UserInfo.parseJsonString is skipped without
                // stopping the loop. An entry lacking the "data" key throws and ends the whole
                // parse.
                if( user.parseJsonString(userdata) )
                    users.add(user);
            }

        } catch(Exception e) {
            return false;
        }

        return true;
    }

    public static CareUserList load(Context context) {
        CareUserList list = new CareUserList();
        list.loadFromPrefs(context);
        return list;
    }

    /**
     * Writes an empty list with version 1 rather than removing the key, so the next load returns
     * an empty list.
     */
    public static void clear(Context context) {
        CareUserList list = new CareUserList();
        saveToPrefs(context, list);
    }


    /**
     * Returns "" if any put fails. saveToPrefs would store that, and loadFromPrefs treats it like
     * a missing value.
     */
    private String toJsonString() {
        JSONObject jObj = new JSONObject();

        try {
            jObj.put("ver", version);

            JSONArray jaData = new JSONArray();

            for(int i=0; i<users.size(); ++i) {
                JSONObject jUser = new JSONObject();
                String data = users.get(i).toJsonString();

                jUser.put("data", data);

                jaData.put(jUser);
            }

            jObj.put("list", jaData);

            return jObj.toString();

        } catch (Exception e) {
            return "";
        }
    }

    public static void saveToPrefs(Context context, CareUserList data) {
        String key = String.format("%s", "MA_KEY_ICARE_USER_SETTING");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // data must be non-null, since its JSON is built before anything is written.
        String json = data.toJsonString();
        editor.putString(key, json);
        // apply commits to disk asynchronously, but later reads through SharedPreferences in this
        // process already see the new value.
        editor.apply();
    }

    /**
     * No uid check is made, so the same user can be added twice. users is a public field, which is
     * why null is tested.
     */
    public boolean add(UserInfo user) {
        if( users != null ) {
            users.add(user);
            return true;
        }else {
            return false;
        }
    }

    public int size() {
        return users.size();
    }

    /**
     * An index outside 0..size()-1 returns null instead of throwing.
     */
    public UserInfo get(int index) {
        UserInfo ret = null;

        if( index >= 0 && index < users.size() ) {
            ret = users.get( index );
        }

        return ret;
    }

    /**
     * Linear scan that returns the first user with this uid, or null when none matches.
     */
    public UserInfo findByUid(long uid) {
        UserInfo ret = null;

        if( users != null ) {
            for( int i=0; i<users.size(); ++i ) {
                UserInfo user = users.get(i);

                if( user.uid == uid ) {
                    ret = user;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Removes only the first matching entry, so duplicates added through add remain. Returns false
     * when none matches.
     */
    public boolean removeByUid(long uid) {
        boolean ret = false;

        if( users != null ) {
            for( int i=0; i<users.size(); ++i ) {
                UserInfo user = users.get(i);

                if( user.uid == uid ) {
                    users.remove(i);
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Gives the same text that saveToPrefs stores.
     */
    @Override
    public String toString()
    {
        return toJsonString();
    }
}
