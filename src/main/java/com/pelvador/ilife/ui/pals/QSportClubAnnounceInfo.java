package com.pelvador.ilife.ui.pals;

import org.json.JSONObject;

/** One club announcement of the team server (get_announce): its text, time and link. */
public class QSportClubAnnounceInfo {
    public int type;
    public String message = "";
    public long time;
    public String url = "";

    public static QSportClubAnnounceInfo fromJson(JSONObject json) {
        if (json == null) return null;
        QSportClubAnnounceInfo info = new QSportClubAnnounceInfo();
        info.type = json.optInt("type");
        info.message = json.optString("message");
        info.time = json.optLong("time");
        info.url = json.optString("url");
        return info;
    }
}
