/*
 * Holds one leaderboard row and turns it into, and back from, a flat JSON object with seven keys.
 * The store nests that JSON string inside its own saved data, and fromProfile fills a row from the
 * user's settings.
 */
package com.pelvador.ilife.ui.pals;

import com.pelvador.ilib.FitnessPalsSettings;

import org.json.JSONObject;

public class LeaderboardEntry {
	public long uid;
	public String name;
	public int gender;
	public int order;
	public long steps;
	public long calories;
	public long distance;
	
	/**
	 * These defaults mark an unset row: uid, gender and steps are -1, and order is 9999.
	 */
	public LeaderboardEntry() {
		uid = -1;
		name = "";
		gender = -1;
		order = 9999;
		steps = -1;
		calories = 0;
		distance = 0;
	}
	
	/**
	 * Every key is read strictly, so one missing or mistyped key makes the whole parse return
	 * null.
	 */
	public static LeaderboardEntry fromJson(String json) {
		LeaderboardEntry entry = new LeaderboardEntry();
		try {
			JSONObject obj = new JSONObject(json);
			entry.uid = obj.getLong("uid");
			entry.name = obj.getString("name");
			entry.gender = obj.getInt("gender");
			entry.order = obj.getInt("order");
			entry.steps = obj.getLong("steps");
			entry.calories = obj.getLong("calories");
			entry.distance = obj.getLong("distance");
			return entry;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Only uid, name and gender are copied; order, steps, calories and distance keep the
	 * constructor defaults.
	 */
	public static LeaderboardEntry fromProfile(FitnessPalsSettings session) {
		LeaderboardEntry entry = new LeaderboardEntry();
		entry.uid = Long.valueOf(session.userId);
		entry.name = session.userName;
		entry.gender = session.gender;
		return entry;
	}
	
	public String toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("uid", uid);
			obj.put("name", name);
			obj.put("gender", gender);
			obj.put("order", order);
			obj.put("steps", steps);
			obj.put("calories", calories);
			obj.put("distance", distance);
			return obj.toString();
		} catch (Exception e) {
			return "";
		}
	}
	
	@Override
	public String toString() {
		return toJson();
	}
}
