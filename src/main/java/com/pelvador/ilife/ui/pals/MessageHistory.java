/*
 * Keeps up to ten text messages, newest first, in default shared preferences as JSON of the form
 * {"array":[{"msg":...}]} under a single key. Each static operation loads a fresh copy, changes it
 * in memory and writes it back with a synchronous commit. Calls share nothing but the stored
 * string.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageHistory {
    private ArrayList<String> messages = new ArrayList<String>();

    public MessageHistory() {
    }

    private void loadMessages(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String messageListString = prefs.getString("MA_KEY_USER_MSG_LIST_SETTING", "");

        if (messageListString.length() > 0) {
            parseMessages(messageListString);
        }
    }

    public static void addMessage(Context context, String message) {
        MessageHistory  history = load(context);
        history.insertMessage(message);
        save(context, history);
    }

    private void insertMessage(String message)
    {
        // When the list is full, the last entry is dropped before the new one goes to index 0.
        // With ten stored, the tenth is removed and the count stays at ten.
        if (messages.size() >= 10) {
            messages.remove(messages.size() - 1);
        }

        messages.add(0, message);
    }

    private boolean parseMessages(String jsonString)
    {
        // The list is cleared first. If parsing fails partway, messages read before the error are
        // kept and false is returned, a result loadMessages does not check.
        while (messages.size() > 0) {
            messages.remove(0);
        }

        try {
            JSONObject json = new JSONObject(jsonString);

            JSONArray jsons = json.getJSONArray("array");

            for (int i = 0; i < jsons.length(); ++i) {
                JSONObject u = jsons.getJSONObject(i);
                String message = u.getString("msg");
                messages.add(message);
            }

            return true;
        }
        catch (Exception ex) {
        }

        return false;
    }

    public static MessageHistory  load(Context context)
    {
        MessageHistory h = new MessageHistory();
        h.loadMessages(context);
        return h;
    }

    public static void removeMessage(Context context, int idx) {
        MessageHistory h = load(context);
        // An index at or past the end leaves the list unchanged, but it is still saved.
        if (idx < h.messages.size()) {
            h.messages.remove(idx);
        }
        save(context, h);
    }

    private boolean moveToTop(int idx) {
        // Returns false for an index at or past the end; moveMessageToTop then skips the save.
        if (idx >= messages.size()) {
            return false;
        }

        String message = messages.get(idx);
        messages.remove(idx);
        messages.add(0, message);

        return true;
    }

    public static void moveMessageToTop(Context context, int idx) {
        MessageHistory h = load(context);
        if (h.moveToTop(idx)) {
            save(context, h);
        }
    }

    private String  serialize() {
        JSONObject json = new JSONObject();

        try {
            JSONArray array = new JSONArray();

            for (int i = 0; i < messages.size(); ++i) {
                String message = messages.get(i);

                JSONObject u = new JSONObject();
                u.put("msg", message);

                array.put(u);
            }

            json.put("array", array);
            return json.toString();
        }
        catch (Exception ex) {
        }

        // If building the JSON fails, an empty string is saved, which loads back as an empty
        // history.
        return "";
    }

    public static void save(Context context, MessageHistory history)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MA_KEY_USER_MSG_LIST_SETTING", history.serialize()).commit();
    }

    public int size() {
        if (messages != null) {
            return messages.size();
        }

        return 0;
    }

    /**
     * Returns null for an index at or past the end.
     */
    public String get(int index) {
        if (messages != null && messages.size() > index) {
            return messages.get(index);
        }

        return null;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
