/*
 * Stores a list of team records as one JSON string in the default SharedPreferences under
 * "MA_KEY_QSPORT_CLUB_TEAM_CACHE". The static helpers each load a new cache, change it and save it
 * back, so every call round-trips the whole list through preferences. The stored form is an object
 * with "ver" and a "team_info" array of objects, each holding a team's own JSON string under
 * "data".
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamInfoCache {
    
    /**
     * Starts at 1; parsing replaces it with the stored "ver", and toJson writes it back.
     */
    private int version = 1;

    private ArrayList<QSportClubTeamInfo> teams = new ArrayList<QSportClubTeamInfo>();

    public TeamInfoCache() {
    }

    /**
     * Copies each element with QSportClubTeamInfo's copy constructor, so later edits to the
     * caller's entries do not reach this cache.
     */
    public TeamInfoCache(ArrayList<QSportClubTeamInfo> teams) {
        for (int i = 0; i < teams.size(); i++) {
            this.teams.add(new QSportClubTeamInfo(teams.get(i)));
        }
    }

    private void loadFromPrefs(Context context) {
        String teamsString = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "MA_KEY_QSPORT_CLUB_TEAM_CACHE", "");

        // An empty string, the default when nothing is stored, leaves the list empty.
        if (teamsString.length() > 0) {
            parseTeams(teamsString);
        }
    }
    
    public static void addTeam(Context context, QSportClubTeamInfo teamInfo) {
        TeamInfoCache cache = TeamInfoCache.load(context);
        // A null team is skipped, but the cache is still written back.
        if (teamInfo != null) {
            cache.teams.add(teamInfo);
        }
        TeamInfoCache.save(context, cache);
    }

    /**
     * Clears the list first. On any exception it returns false, keeping the teams parsed before
     * the failure and possibly an updated version. loadFromPrefs does not check the result.
     */
    private boolean parseTeams(String teamsString) {

        while (teams.size() > 0) {
            teams.remove(0);
        }

        try {
            JSONObject root = new JSONObject(teamsString);
            version = root.getInt("ver");
            
            JSONArray teamInfoArray = root.getJSONArray("team_info");
            int len = teamInfoArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject teamInfo = teamInfoArray.getJSONObject(i);
                String data = teamInfo.getString("data");
                QSportClubTeamInfo team = QSportClubTeamInfo.fromJsonString(data);
                teams.add(team);
            }
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static TeamInfoCache load(Context context) {
        TeamInfoCache cache = new TeamInfoCache();
        cache.loadFromPrefs(context);
        return cache;
    }

    public static QSportClubTeamInfo findTeamById(Context context, String teamUid) {
        
        TeamInfoCache cache = TeamInfoCache.load(context);
        for (int i = 0; i < cache.size(); i++) {
            QSportClubTeamInfo teamInfo = cache.getTeam(i);
            if (TextUtils.equals(teamInfo.teamUid, teamUid)) {
                return teamInfo;
            }
        }
        
        return null;
    }
    
    /**
     * Removes only the first team whose uid matches, then saves even when nothing matched.
     */
    public static void removeTeam(Context context, String teamUid) {
        TeamInfoCache cache = TeamInfoCache.load(context);
        QSportClubTeamInfo team = cache.findTeam(teamUid);
        if (team != null) {
            cache.teams.remove(team);
        }
        TeamInfoCache.save(context, cache);
    }
    
    /**
     * Saves a new, empty cache, which replaces the stored list with an empty array at version 1.
     */
    public static void clear(Context context) {
        TeamInfoCache cache = new TeamInfoCache();
        TeamInfoCache.save(context, cache);
    }
    
    private String toJson() {

        try {
            JSONObject teamCache = new JSONObject();
            teamCache.put("ver", version);
            
            JSONArray array = new JSONArray();
            for (int i = 0; i < teams.size(); i++) {
                QSportClubTeamInfo teamInfo = teams.get(i);
                JSONObject team = new JSONObject();
                team.put("data", teamInfo.toJsonString());
                array.put(team);
            }
            teamCache.put("team_info", array);
            
            return teamCache.toString();
        } catch (Exception e) {
            // An empty string is what loadFromPrefs treats as nothing stored, so a failed
            // serialisation empties the cache on the next save.
            return "";
        }
    }

    /**
     * Returns false and writes nothing when the uid is not cached; otherwise it copies the new
     * data into the stored entry and saves.
     */
    public static boolean updateTeam(Context context, QSportClubTeamInfo teamInfo) {
        
        TeamInfoCache cache = TeamInfoCache.load(context);
        QSportClubTeamInfo team = cache.findTeam(teamInfo.teamUid);
        
        if (team != null) {
            team.copyFrom(teamInfo);
            TeamInfoCache.save(context, cache);
            return true;
        } else {
            return false;
        }
    }
    
    public static void updateTeamDetails(Context context, String captainUid, String captainName, String captainAlias) {

        TeamInfoCache cache = TeamInfoCache.load(context);
        for (int i = 0; i < cache.size(); i++) {
            QSportClubTeamInfo teamInfo = cache.getTeam(i);
            // Matches the captain uid case-insensitively, updates every team with that captain,
            // and saves whether or not any team matched.
            if (teamInfo.captainUid.equalsIgnoreCase(captainUid)) {
                teamInfo.captainName = captainName;
                teamInfo.captainAlias = captainAlias;
            }
        }
        
        TeamInfoCache.save(context, cache);
    }
    
    public static void save(Context context, TeamInfoCache cache) {
        String json = cache.toJson();
        // commit() writes synchronously on the calling thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("MA_KEY_QSPORT_CLUB_TEAM_CACHE", json).commit();
    }

    public QSportClubTeamInfo findTeam(String teamUid) {

        for (int i = 0; i < teams.size(); i++) {
            QSportClubTeamInfo teamInfo = teams.get(i);
            if (TextUtils.equals(teamUid, teamInfo.teamUid)) {
                return teamInfo;
            }
        }
        return null;
    }
    
    public int size() {
        return teams.size();
    }

    public QSportClubTeamInfo getTeam(int index) {
        // An index past the end returns null; a negative index still throws from ArrayList.get.
        if (teams == null || teams.size() <= index) {
            return null;
        }

        return teams.get(index);
    }

    /**
     * Returns the live list, so changes to it change this instance but are stored only after save.
     */
    public ArrayList<QSportClubTeamInfo> getTeams() {
        return teams;
    }

    @Override
    public String toString() {
        return toJson();
    }
}
