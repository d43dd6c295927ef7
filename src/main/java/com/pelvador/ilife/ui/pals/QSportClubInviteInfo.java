package com.pelvador.ilife.ui.pals;

import org.json.JSONObject;

/**
 * One entry of the team server's invite list (get_invite): an invitation or join request between a
 * user and a team, answered with permit_invite or cancel_invite by its invite_id.
 */
public class QSportClubInviteInfo {
    /** get_invite's type for the entries others sent to this user. */
    public static final int TYPE_TEAM_OTHER = 2;
    public static final int TYPE_FRIEND = 3;
    public static final int TYPE_TEAM_INVITE = 4;
    public static final int TYPE_TEAM_JOIN = 5;
    public static final int TYPE_TEAM_REQUEST = 6;

    /** The user on the other end of the invite. */
    public static class User {
        public long uid;
        public String name = "";
    }

    public long inviteId;
    public int type = TYPE_TEAM_JOIN;
    public QSportClubTeamInfo team = new QSportClubTeamInfo();
    public User user = new User();

    /** An invite_id is required; a missing team or user stays blank. */
    public static QSportClubInviteInfo fromJson(JSONObject json) {
        if (json == null || !json.has("invite_id")) return null;
        QSportClubInviteInfo info = new QSportClubInviteInfo();
        info.inviteId = json.optLong("invite_id");
        info.type = json.optInt("type", TYPE_TEAM_JOIN);
        QSportClubTeamInfo team = QSportClubTeamInfo.fromJsonObject(json.optJSONObject("team"));
        if (team != null) info.team = team;
        else info.team.teamUid = json.optString("teamid");
        JSONObject user = json.optJSONObject("user");
        info.user.uid = user != null ? user.optLong("uid") : json.optLong("from");
        info.user.name = user != null ? user.optString("user_name") : json.optString("user_name");
        return info;
    }
}
