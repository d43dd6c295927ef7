/*
 * Describes one entry with an id, three integers and a name. A list of entries is stored in
 * default shared preferences as a count key plus one JSON string per index key, and saveList and
 * loadList use the same key names.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class ThirdPartyApp {

    public String partyId;
    public int flag;
    public int type;
    public int extra;
    public String name;


    public ThirdPartyApp() {
        partyId = "";
        flag = 0;
        type = 0;
        extra = 0;
        name = "";
    }

    public static ArrayList<ThirdPartyApp> loadList(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        int size = settings.getInt("MA_KEY_KEY_THIRD_PARTY_COUNT", 0);
        ArrayList<ThirdPartyApp> lists = new ArrayList<ThirdPartyApp>();

        String json;
        // One entry is added for each counted index, even when its string is missing or bad, so
        // the list length always equals the stored count. Such entries keep some or all of the
        // constructor defaults.
        for (int i = 0; i < size; i++) {
            ThirdPartyApp thirdPartyApp = new ThirdPartyApp();
            json = settings.getString("MA_KEY_THIRD_PARTY_LIST_SETTING" + i, "");
            if (json.length() > 0)
                thirdPartyApp.fromJson(json);

            lists.add(thirdPartyApp);
        }

        return lists;
    }

    public static void saveList(ArrayList<ThirdPartyApp> lists, Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();

        // Keys for indexes beyond a smaller new count are left in place, but loadList never reads
        // past the count.
        editor.putInt("MA_KEY_KEY_THIRD_PARTY_COUNT", lists.size());

        for (int i = 0; i < lists.size(); i++) {
            ThirdPartyApp item = lists.get(i);
            editor.putString("MA_KEY_THIRD_PARTY_LIST_SETTING" + i,
                    item.toJson());
        }

        editor.commit();
    }

    public void fromJson(String json)
    {
        // Fields are read in order, so a missing or mistyped key stops the parse and leaves that
        // field and the later ones unchanged. Errors are swallowed.
        try {
            JSONObject root = new JSONObject(json);
            this.partyId = root.getString("id");
            this.flag = root.getInt("flag");
            this.type = root.getInt("type");
            this.extra = root.getInt("extra");
            this.name = root.getString("name");
        } catch (Exception ex) {
        }
    }

    public String toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", partyId);
            json.put("flag", flag);
            json.put("type", type);
            json.put("extra", extra);
            json.put("name", name);
        } catch (Exception e) {
            return "";
        }

        return json.toString();
    }
}
