/*
 * Keeps an in-memory list of FriendItem objects and persists it as one JSON string under a single
 * key in the default SharedPreferences. The static load builds an empty cache and fills it from
 * the stored string, and save serializes a cache back to that key, so deleteFriend and clearAll
 * each run a load, change, save cycle. The stored form is an object with an integer ver and a
 * friend array, and each array entry wraps one friend's own JSON string under data. Lookups scan
 * the list linearly and return the first match or null.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvador.ilib.FitnessPalsSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local cache of friends, stored as JSON in the default shared preferences.
 */
public class FriendCache {
    /**
     * Written as ver on save and replaced by the stored ver on parse; a fresh cache writes 1.
     */
    private int version = 1;
    private ArrayList<FriendItem> friends;

    public FriendCache() {
        friends = new ArrayList<FriendItem>();
    }

    /**
     * Copies the given items, in order, into a new list, so later changes to the caller's list do
     * not affect this cache; the items themselves are shared.
     */
    public FriendCache(List<FriendItem> files) {
        friends = new ArrayList<FriendItem>();
        for(int i = 0; i < files.size(); i++)
            friends.add(files.get(i));
    }

    private void loadFromPrefs(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString("MA_KEY_FITNESS_PALS_FRIEND_CACHE","");

        // An absent or empty stored value leaves the cache empty instead of failing the JSON
        // parse.
        if(data.length() > 0)
            parseJson(data);
    }

    /**
     * Empties the list first, then fills it from the stored format; on any exception it returns
     * false and keeps whatever version and items were read before the failure.
     */
    private boolean parseJson(String str) {
        while(friends.size() > 0)
            friends.remove(0);

        try {
            JSONObject job = new JSONObject(str);
            version = job.getInt("ver");
            JSONArray array = job.getJSONArray("friend");

            for(int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                FriendItem item = FriendItem.fromJsonString(o.getString("data"));
                friends.add(item);
            }
        }
        catch(Exception e) {
            return false;
        }
        return true;
    }

    public static FriendCache load(Context context) {
        FriendCache cache = new FriendCache();
        cache.loadFromPrefs(context);
        return cache;
    }

    public static void deleteFriend(Context context, long connectId)
    {
        FriendCache cache = load(context);
        if(cache != null) {
            // Saves only when a matching friend was removed, so deleting an unknown id writes
            // nothing.
            if (cache.removeItem(connectId))
                save(context, cache);
        }
    }

    private boolean removeItem(long uid)
    {
        // Only the first friend with that userId is removed; later entries with the same id
        // remain.
        FriendItem f = findById(uid);
        if(f != null)
        {
            friends.remove(f);
            return true;
        }
        else
            return false;

    }

    public static void clearAll(Context context) {
        FriendCache cache = load(context);
        for(int i = 0; i < cache.size(); i++) {
            // Resets one anchor per cached friend, keyed by the friend's userId narrowed to int
            // plus 100; for userId 7 the key is 107.
            FitnessPalsSettings.FitnessAnchor.reset(context, (int) cache.get(i).userId + 100);
        }
        // Overwrites the stored list with an empty cache of version 1.
        save(context, new FriendCache());
    }

    private String toJsonString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ver", version);
            JSONArray fileArray = new JSONArray();
            for(int i = 0; i < friends.size(); i++) {
                FriendItem f = friends.get(i);
                JSONObject dataObj = new JSONObject();
                dataObj.put("data", f.toJsonString());
                fileArray.put(dataObj);
            }
            obj.put("friend", fileArray);
            return obj.toString();
        }
        catch(Exception e) {
            // A serialization error yields an empty string, which save stores and load later reads
            // as an empty cache.
            return "";
        }
    }

    public static void save(Context context, FriendCache cache) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // commit writes synchronously on the calling thread; its success flag is ignored.
        editor.putString("MA_KEY_FITNESS_PALS_FRIEND_CACHE", cache.toJsonString()).commit();
    }

    public FriendItem findByName(String thirdPartyId) {
        if(friends != null && friends.size() > 0) {
            for(int i = 0; i < friends.size(); i++) {
                FriendItem f = friends.get(i);
                // Matches only entries with accountType 2, comparing thirdPartyId without regard
                // to case.
                if(f.accountType == 2 && f.thirdPartyId.equalsIgnoreCase(thirdPartyId)) {
                    return f;
                }
            }
        }
        return null;
    }

    public FriendItem findById(long userId) {
        if(friends != null && friends.size() > 0) {
            for(int i = 0; i < friends.size(); i++) {
                FriendItem f = friends.get(i);
                if(f.userId == userId) {
                    return f;
                }
            }
        }
        return null;
    }

    public FriendItem findByIdString(String userId) {
        // Long.valueOf throws NumberFormatException for null or non-numeric text.
        return findById(Long.valueOf(userId));
    }

    public int size() { return friends.size(); }
    public FriendItem get(int index) {
        // Out-of-range indexes return null instead of throwing.
        if(index >= 0 && index < friends.size()) {
            return friends.get(index);
        }
        else
            return null;
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
