/*
 * Keeps a map from user id to that user's list of activity goals, and persists the whole map as
 * one JSON string in the default SharedPreferences under a fixed key. load starts from an empty
 * store and fills it from preferences. save serializes it with toJsonString and writes it with
 * apply. Each goal is stored as its own JSON string under "notify", nested inside the user's
 * "list" array, so goals are encoded twice. getList hands out a default list of goals for users it
 * has no entry for.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityStore {
	/**
	 * Returns false when the key is absent or empty, or when parsing fails. In those cases the map
	 * stays empty. load ignores this result.
	 */
	private boolean loadFromPreferences(Context context){
		final String MA_KEY_HEALTH_NOTIFY_SETTING = "MA_KEY_HEALTH_NOTIFY_SETTING";
		boolean r = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String key = String.format("%s",MA_KEY_HEALTH_NOTIFY_SETTING);
		String json = pref.getString(key, "");
		if (json.length()>0){
			r = parseJson(json);
		}
		else
			r = false;
		return r;
	}

	private ArrayList<ActivityGoal> createDefaultList(){
		ArrayList<ActivityGoal> list = new ArrayList<>();
		// Gives types 0 to 4, each with flag 0 and both bounds -1.
		for(int i = 0; i < 5; ++i)
			list.add(new ActivityGoal(i, 0));
		return list;
	}

	private boolean parseJson(String jsonString){
		boolean r = false;
		// The map is cleared before parsing, so a failure partway leaves only the users read so
		// far.
		if(notifyMap != null){
			notifyMap.clear();
		}
		try{
			JSONObject json = new JSONObject(jsonString);
			this.version = json.getInt("ver");
			JSONArray userArr = json.getJSONArray("data");
			JSONArray goalArr;
			JSONObject userJson;
			JSONObject goalJson;
			String goalJsonStr;

			//for each user
			for(int i = 0; i < userArr.length(); ++i){
				userJson = userArr.getJSONObject(i);
				long userId = userJson.getLong("uid");
				goalArr = userJson.getJSONArray("list");

				ArrayList<ActivityGoal> list = new ArrayList<ActivityGoal>();
				for(int j = 0; j < goalArr.length(); ++j) {
					goalJson = goalArr.getJSONObject(j);
					goalJsonStr = goalJson.getString("notify");
					ActivityGoal goal = new ActivityGoal();
					// A goal whose nested JSON fails to parse is skipped, and the rest of the
					// user's list is still kept.
					if (goal.parseJson(goalJsonStr))
						list.add(goal);
				}
				// Users with a negative id are parsed but not stored.
				if(userId >= 0)
					notifyMap.put(userId, list);
			}
			r = true;
		}
		catch(Exception e){
			r = false;
		}
		return r;
	}

	public static ActivityStore load(Context context){
		ActivityStore o = new ActivityStore();
		o.loadFromPreferences(context);
		return o;
	}

	private String toJsonString()	{
		JSONObject json = new JSONObject();
		String r = "";
		try {
			json.put("ver", this.version);
			JSONArray userJsonArray = new JSONArray();
			JSONObject userJson;
			JSONArray goalJsonArray;
			JSONObject goalJson;
			ArrayList<ActivityGoal> list;
			long userId;
			// Users come out in HashMap iteration order, so their order in the JSON is not fixed.
			for(Long key : this.notifyMap.keySet()) {
				list = this.notifyMap.get(key);
				userJson = new JSONObject();
				userId = (long)key;
				userJson.put("uid", userId);
				goalJsonArray = new JSONArray();
				for(int i = 0; i < list.size(); ++i) {
					ActivityGoal goal = list.get(i);
					goalJson = new JSONObject();
					goalJson.put("notify", goal.toJsonString());
					goalJsonArray.put(goalJson);
				}
				userJson.put("list", goalJsonArray);
				userJsonArray.put(userJson);
			}
			json.put("data", userJsonArray);
			r = json.toString();
		} catch(Exception e) {
			r = "";
		}
		return r;
	}

	public static void save(Context context, ActivityStore o) {
		final String MA_KEY_HEALTH_NOTIFY_SETTING = "MA_KEY_HEALTH_NOTIFY_SETTING";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String key = String.format("%s", MA_KEY_HEALTH_NOTIFY_SETTING);
		Editor edit = pref.edit();
		// apply writes asynchronously, so a read right after save may see the in-memory value
		// before it reaches disk.
		edit.putString(key, o.toJsonString());
		edit.apply();
	}

	/**
	 * Stores the caller's list object itself and replaces any earlier list for uid. Returns false
	 * only when the public notifyMap field has been set to null.
	 */
	public boolean putList(long uid, ArrayList<ActivityGoal> list) {		
		boolean r;
		if (this.notifyMap != null) {
			this.notifyMap.put(uid, list);
			r = true;
		} else {
			r = false;
		}		
		return r;
	}

	/**
	 * Reads a goal array under the key "health_notify_setting" and does not touch notifyMap.
	 * Malformed outer JSON gives null. Goals that fail to parse are dropped, so the result can be
	 * an empty list.
	 */
	public ArrayList<ActivityGoal> parseList(String jsonString){
		ArrayList<ActivityGoal> list = null;
		try{
			JSONObject json = new JSONObject(jsonString);

			JSONArray goalArr = json.getJSONArray("health_notify_setting");
			JSONObject goalJson;
			String goalJsonStr;
			list = new ArrayList<ActivityGoal>();
			for(int j = 0; j < goalArr.length(); ++j) {
				goalJson = goalArr.getJSONObject(j);
				goalJsonStr = goalJson.getString("notify");
				ActivityGoal goal = new ActivityGoal();
				if (goal.parseJson(goalJsonStr))
					list.add(goal);
			}
		}
		catch(Exception e){
			list = null;
		}
		return list;
	}

	/**
	 * The default list for an unknown uid is built fresh on each call and is not put into the map,
	 * so edits to it persist only after putList.
	 */
	public ArrayList<ActivityGoal> getList(long uid) {
		if (this.notifyMap != null) {
			if (this.notifyMap.containsKey(uid))
				return this.notifyMap.get(uid);
			else
				return this.createDefaultList();
		}
		else {
			return null;
		}
	}

	public ActivityStore() {
		this.notifyMap = new HashMap<Long, ArrayList<ActivityGoal>>();
		this.version = CURRENT_VERSION;
	}

	public String toString(){
		return toJsonString();
	}

	private static final int CURRENT_VERSION = 1;
	public HashMap<Long, ArrayList<ActivityGoal>> notifyMap;
	private int version;
}
