package com.pelvador.ilife.ui.pals;

import android.text.TextUtils;

import org.json.JSONObject;

/** One member's line of a team ranking (contest history/result, team friend search). */
public class QSportClubRankInfo {
    public String uid = "";
    public String userName = "";
    public String alias = "";
    public int gender;
    public int rank;
    public String thumbUrl = "";
    public String iconUrl = "";
    public long steps;
    public long distance;
    public long duration;
    public long aerobic;
    public double score;
    public int points;
    public int qpoints;

    public String getDisplayName() {
        return TextUtils.isEmpty(alias) ? userName : alias;
    }

    /** A ranking entry (uid, user_name, rank, steps, distance, ...); null without a uid. */
    public static QSportClubRankInfo fromJson(JSONObject json) {
        if (json == null || !json.has("uid")) return null;
        QSportClubRankInfo info = new QSportClubRankInfo();
        info.uid = json.optString("uid");
        info.userName = json.optString("user_name");
        info.alias = json.optString("alias");
        info.gender = json.optInt("user_gender", json.optInt("gender"));
        info.rank = json.optInt("rank");
        info.thumbUrl = json.optString("thumb_url");
        info.iconUrl = info.thumbUrl;
        info.steps = json.optLong("steps");
        info.distance = json.optLong("distance");
        info.duration = json.optLong("duration");
        info.aerobic = json.optLong("aerobic", info.duration);
        info.qpoints = json.optInt("qpoint");
        // The week row shows a score (decimal) and points (whole), as the month row shows qpoints and steps; the
        // app's "points" are steps (the member page's lifetime points).
        info.score = json.optDouble("score", info.qpoints);
        info.points = json.optInt("points", (int) info.steps);
        return info;
    }
}
