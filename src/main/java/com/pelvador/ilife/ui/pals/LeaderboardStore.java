/*
 * Keeps a day or week leaderboard as a list of entries stamped with a time, saved as JSON in the
 * default SharedPreferences under one key per mode. Loading parses the saved string, and
 * loadLeaderboard drops the entries when their time differs from the time asked for. setSortKey
 * sets a static mode that SORT_COMPARATOR reads, so every store shares one mode instead of each
 * instance holding its own.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardStore {
	/**
	 * Sorts ascending by order, so order 1 comes before order 2; equal orders compare as equal.
	 */
	public static final Comparator<LeaderboardEntry> ORDER_COMPARATOR = new Comparator<LeaderboardEntry>() {
        private final Collator collator = Collator.getInstance();

        public int compare(LeaderboardEntry lhs, LeaderboardEntry rhs) {
            int orderLhs = lhs.order;
            int orderRhs = rhs.order;
            if (orderLhs < orderRhs) return -1;
            if (orderLhs == orderRhs) return 0;
            return 1;
        }
    };
    private static int SORT_STEPS = 1;
    private static int SORT_DISTANCE = 2;
    private static int SORT_CALORIES = 3;
    /**
     * Starts at 0, which matches none of the three modes, so SORT_COMPARATOR sorts by ascending
     * order until setSortKey runs.
     */
    private static int sortMode;
    public static final Comparator<LeaderboardEntry> SORT_COMPARATOR = new Comparator<LeaderboardEntry>() {
        private final Collator collator = Collator.getInstance();

        public int compare(LeaderboardEntry lhs, LeaderboardEntry rhs) {
        	// The metric modes sort descending: the larger value returns -1 and comes first, so
        	// steps 800 sorts ahead of steps 500.
        	if (sortMode == SORT_STEPS) {
        		long stepsLhs = lhs.steps;
        		long stepsRhs = rhs.steps;
        		if (stepsLhs < stepsRhs) return 1;
        		if (stepsLhs == stepsRhs) return 0;
        		return -1;
        	} else if (sortMode == SORT_DISTANCE) {
        		long stepsLhs = lhs.distance;
        		long stepsRhs = rhs.distance;
        		if (stepsLhs < stepsRhs) return 1;
        		if (stepsLhs == stepsRhs) return 0;
        		return -1;
        	} else if (sortMode == SORT_CALORIES) {
        		long stepsLhs = lhs.calories;
        		long stepsRhs = rhs.calories;
        		if (stepsLhs < stepsRhs) return 1;
        		if (stepsLhs == stepsRhs) return 0;
        		return -1;
        	} else {
	            int orderLhs = lhs.order;
	            int orderRhs = rhs.order;
	            if (orderLhs < orderRhs) return -1;
	            if (orderLhs == orderRhs) return 0;
	            return 1;
        	}
        }
    };
    
	private int version = 1;
	private long time = 0;
	private ArrayList<LeaderboardEntry> entries = new ArrayList<LeaderboardEntry>();
	
	public LeaderboardStore() {
		time = 0;
	}
	
	private void loadFromPrefs(Context context,int mode) {
		// Mode 0 selects the day key; any other mode value selects the week key.
		String key = (mode==0) ? "MA_KEY_FITNESS_PALS_LEADER_BOARD_DAY" : "MA_KEY_FITNESS_PALS_LEADER_BOARD_WEEK";
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	String str = preferences.getString(key,"");
    	// An empty or absent value leaves the new store with no entries and time 0.
    	if (str.length()>0) {
    		parseJson(str);
    	}
	}

	private boolean parseJson(String json) {
		// Entries are cleared before parsing, so a failure part-way leaves only the items read so
		// far, and version and time may already be overwritten.
		while (entries.size()>0) {
			entries.remove(0);
		}
		try {
			JSONObject obj = new JSONObject(json);
			this.version = obj.getInt("ver");
			this.time = obj.getLong("time");
			
			JSONArray array = obj.getJSONArray("leaderboard");
			for (int i=0;i<array.length();i++) {
				JSONObject item = array.getJSONObject(i);
				// Each item wraps the entry's own JSON as a string under "data"; when fromJson
				// fails, the list receives null for that item.
				LeaderboardEntry entry = LeaderboardEntry.fromJson(item.getString("data"));
				entries.add(entry);
			}
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	public static long getSavedTime(Context context,int mode) {
		LeaderboardStore leaderboard = new LeaderboardStore();
		leaderboard.loadFromPrefs(context, mode);
		return leaderboard.time;
	}
	
	/**
	 * Example: a saved time of 100 and a requested time of 200 give an empty store with time 200.
	 * With nothing saved, time is 0, so any nonzero request also gives an empty store stamped with
	 * that time.
	 */
	public static LeaderboardStore loadLeaderboard(Context context,long time,int mode) {
		LeaderboardStore leaderboard = new LeaderboardStore();
		leaderboard.loadFromPrefs(context, mode);
		if (leaderboard.time!=time) {
			leaderboard.clearEntries();
			leaderboard.time = time;
		}
		return leaderboard;
	}

	private void clearEntries() {
		entries.clear();
		time = 0;
	}
	
	// Overwrites both saved leaderboards with an empty one.
	public static void saveAll(Context context) {
		LeaderboardStore leaderboard = new LeaderboardStore();
		LeaderboardStore.saveToPrefs(context, leaderboard, 0);
		LeaderboardStore.saveToPrefs(context, leaderboard, 1);
	}
	
	/**
	 * Each entry is stored as its JSON string inside a "data" object, which is the shape parseJson
	 * reads back. Any JSON error returns an empty string, and loadFromPrefs treats that as nothing
	 * saved.
	 */
	private String toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("ver", this.version);
			obj.put("time", this.time);
			JSONArray array = new JSONArray();
			for (int i=0;i<entries.size();i++) {
				LeaderboardEntry entry = entries.get(i);
				JSONObject subObj = new JSONObject(); 
				subObj.put("data", entry.toJson());
				array.put(subObj);
			}
			obj.put("leaderboard", array);
			return obj.toString();
		} catch (Exception e) {
			
		}
		return "";
	}
	
	public static void saveToPrefs(Context context,LeaderboardStore leaderboard,int mode) {
		String key = (mode==0) ? "MA_KEY_FITNESS_PALS_LEADER_BOARD_DAY" : "MA_KEY_FITNESS_PALS_LEADER_BOARD_WEEK";
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString(key, leaderboard.toJson()).commit();
	}
	
	public void addEntry(LeaderboardEntry entry) {
		entries.add(entry);
	}
	
	public LeaderboardEntry findByUid(long uid) {
		for (int i=0;i<entries.size();i++) {
			LeaderboardEntry entry = entries.get(i);
			if (entry.uid==uid) {
				return entry;
			}
		}
		return null;
	}
	
	public LeaderboardEntry findByUid(String uid) {
		// An empty uid gives null; any other text must parse as a long, or Long.valueOf throws
		// NumberFormatException.
		if (uid.isEmpty()) return null;
		return findByUid(Long.valueOf(uid));
	}

	public int size() {
		return entries.size();
	}

	public LeaderboardEntry getEntry(int i) {
		// An index at or past the end gives null; a negative index still reaches ArrayList.get and
		// throws.
		if (entries!=null && entries.size()>i) {
			return entries.get(i);
		}
		return null;
	}
	
	public boolean removeByUid(long uid) {
		LeaderboardEntry entry = findByUid(uid);
		if (entry!=null) {
			entries.remove(entry);
			return true;
		}
		return false;
	}

	/**
	 * Unlike findByUid(String), this has no empty check, so the uid must always parse as a long.
	 */
	public boolean removeByUid(String uid) {
		return removeByUid(Long.valueOf(uid));
	}

	/**
	 * References are copied into a fresh list, so later changes to the passed list do not reach
	 * the store; null gives an empty store.
	 */
	public void setEntries(ArrayList<LeaderboardEntry> _entries) {
		entries = new ArrayList<LeaderboardEntry>();
		if (_entries!=null) {
			for (int i=0;i<_entries.size();i++) {
				entries.add(_entries.get(i));
			}
		}
	}
	
	/**
	 * Unknown keys fall back to steps. Because the mode is static, it also changes how
	 * SORT_COMPARATOR orders the entries of every other store.
	 */
	public void setSortKey(String sortKey) {
		sortMode = SORT_STEPS;
		if (sortKey.equals("steps")) {
			sortMode = SORT_STEPS;
		} else if (sortKey.equals("distance")) {
			sortMode = SORT_DISTANCE;
		} else if (sortKey.equals("calories")) {
			sortMode = SORT_CALORIES;
		}
		if (entries.size()>0) {
			Collections.sort(entries,SORT_COMPARATOR);
		}
	}
	
	@Override
	public String toString() {
		return toJson();
	}
}
