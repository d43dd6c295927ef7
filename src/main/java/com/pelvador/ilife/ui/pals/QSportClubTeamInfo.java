package com.pelvador.ilife.ui.pals;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A sport club team as the team server describes it (teamid, name, leader, members, open, region,
 * intro, rule, thumb_url), kept in TeamInfoCache and passed between screens as a JSON string.
 */
public class QSportClubTeamInfo implements Parcelable {
    /** The server's "open" values: 1 anyone may join, 2 by invitation. */
    public static final int PRIVACY_OPEN = 1;
    public static final int PRIVACY_CLOSED = 2;
    public static final int TYPE_NORMAL = 0;
    /** An official team, joined with a PIN and the app's key. */
    public static final int TYPE_ALTERNATE = 1;

    public String teamUid = "";
    public String teamName = "";
    public String captainUid = "";
    public String captainName = "";
    public String captainAlias = "";
    public String iconUrl = "";
    public String region = "";
    public String intro = "";
    public int timeZone = 0;
    public int privacy = PRIVACY_OPEN;
    public int type = TYPE_NORMAL;
    /** Members besides the captain. */
    public int memberCount = 0;
    public int weekRanking = 0;
    public int monthRanking = 0;
    public double rating = 0;
    public ArrayList<TeamRule> rules = new ArrayList<>();

    /** A scoring rule: every {@code criteria} (steps, metres or minutes) above {@code minLimit} gives {@code point}. */
    public static class TeamRule {
        public static final int RULE_TYPE_ONE = 0;
        public static final int RULE_TYPE_TWO = 1;
        public static final int RULE_TYPE_THREE = 2;

        public int type;
        public int criteria;
        public int minLimit;
        public int point;

        public TeamRule(int type, int criteria, int minLimit, int point) {
            this.type = type;
            this.criteria = criteria;
            this.minLimit = minLimit;
            this.point = point;
        }
    }

    /** A new team holds one unset rule (-1) of each type, as the rule dialog fills them in place. */
    public QSportClubTeamInfo() {
        for (int type = TeamRule.RULE_TYPE_ONE; type <= TeamRule.RULE_TYPE_THREE; type++) rules.add(new TeamRule(type, -1, -1, -1));
    }

    public QSportClubTeamInfo(QSportClubTeamInfo other) {
        this();
        copyFrom(other);
    }

    /** Takes every field of {@code other} (a deep copy of its rules). */
    public void copyFrom(QSportClubTeamInfo other) {
        QSportClubTeamInfo copy = other == null ? null : fromJsonString(other.toJsonString());
        if (copy == null) return;
        teamUid = copy.teamUid; teamName = copy.teamName; captainUid = copy.captainUid;
        captainName = copy.captainName; captainAlias = copy.captainAlias; iconUrl = copy.iconUrl;
        region = copy.region; intro = copy.intro; timeZone = copy.timeZone; privacy = copy.privacy;
        type = copy.type; memberCount = copy.memberCount; weekRanking = copy.weekRanking;
        monthRanking = copy.monthRanking; rating = copy.rating; rules = copy.rules;
    }

    public String getCaptainDisplayName() {
        return TextUtils.isEmpty(captainAlias) ? captainName : captainAlias;
    }

    public String toJsonString() {
        try {
            JSONArray rs = new JSONArray();
            for (TeamRule r : rules) {
                rs.put(new JSONObject().put("type", r.type).put("amount", r.criteria).put("base", r.minLimit).put("qpoint", r.point));
            }
            return new JSONObject().put("teamid", teamUid).put("name", teamName).put("leader", captainUid)
                    .put("leader_name", captainName).put("leader_alias", captainAlias).put("thumb_url", iconUrl)
                    .put("region", region).put("intro", intro).put("time_zone", timeZone).put("open", privacy)
                    .put("type", type).put("member_count", memberCount).put("week_ranking", weekRanking)
                    .put("month_ranking", monthRanking).put("rating", rating).put("rule", rs).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public static QSportClubTeamInfo fromJsonString(String str) {
        try {
            return fromJsonObject(new JSONObject(str));
        } catch (Exception e) {
            return null;
        }
    }

    /** A team object, or a get_team_detail answer holding one under "team_info"; null without a teamid. */
    public static QSportClubTeamInfo fromJsonObject(JSONObject json) {
        if (json == null) return null;
        JSONObject o = json.optJSONObject("team_info");
        if (o == null) o = json;
        if (!o.has("teamid")) return null;
        QSportClubTeamInfo info = new QSportClubTeamInfo();
        info.teamUid = o.optString("teamid");
        info.teamName = o.optString("name");
        info.captainUid = o.optString("leader");
        info.captainName = o.optString("leader_name");
        info.captainAlias = o.optString("leader_alias");
        info.iconUrl = o.optString("thumb_url");
        info.region = o.optString("region");
        info.intro = o.optString("intro");
        info.timeZone = o.optInt("time_zone");
        info.privacy = o.optInt("open", PRIVACY_OPEN);
        info.type = o.optInt("type", TYPE_NORMAL);
        JSONArray members = o.optJSONArray("members");
        info.memberCount = members != null ? Math.max(0, members.length() - 1) : o.optInt("member_count");
        info.weekRanking = o.optInt("week_ranking");
        info.monthRanking = o.optInt("month_ranking");
        info.rating = o.optDouble("rating", 0);
        JSONArray rs = o.optJSONArray("rule");
        if (rs != null) {
            for (int i = 0; i < rs.length(); i++) {
                JSONObject r = rs.optJSONObject(i);
                if (r == null) continue;
                TeamRule rule = new TeamRule(r.optInt("type"), r.optInt("amount"), r.optInt("base", -1), r.optInt("qpoint"));
                if (rule.type >= TeamRule.RULE_TYPE_ONE && rule.type <= TeamRule.RULE_TYPE_THREE) info.rules.set(rule.type, rule);   // in place of its unset rule
                else info.rules.add(rule);
            }
        }
        if (TextUtils.isEmpty(info.captainName)) {
            // get_team_detail lists the members' profiles under "data": the captain's name is read there
            JSONArray data = json.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject m = data.optJSONObject(i);
                if (m != null && info.captainUid.equals(m.optString("uid"))) {
                    info.captainName = m.optString("user_name");
                    info.captainAlias = m.optString("alias");
                }
            }
        }
        return info;
    }

    /** The members' profiles of a get_team_detail answer ("data"); null when it has none. */
    public static ArrayList<FriendItem> parseMembers(JSONObject json) {
        JSONArray data = json == null ? null : json.optJSONArray("data");
        if (data == null) return null;
        ArrayList<FriendItem> list = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            FriendItem item = FriendItem.fromServerJson(data.optJSONObject(i));
            if (item != null) list.add(item);
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJsonString());
    }

    public static final Parcelable.Creator<QSportClubTeamInfo> CREATOR = new Parcelable.Creator<QSportClubTeamInfo>() {
        @Override
        public QSportClubTeamInfo createFromParcel(Parcel source) {
            return fromJsonString(source.readString());
        }

        @Override
        public QSportClubTeamInfo[] newArray(int size) {
            return new QSportClubTeamInfo[size];
        }
    };
}
