/*
 * Builds request objects for team server commands: creating, updating, searching, joining and
 * leaving teams, handling invites and members, and reading contest records. Each public factory
 * loads the stored access token, passes it with selected arguments to allParamsPresent, and
 * returns null when that check fails. Otherwise it seeds the parameter map with the token's user
 * id and token string, adds command-specific values, wraps the callback for logging and targets
 * the /qsports endpoint with a command name. createTeam and updateTeam share one builder that
 * picks the command from the team id's sign, and buildPath resolves the address against the
 * token's server URL.
 */
package com.pelvador.ilib.net.v2;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  팀 관련 API
 *
 */
public class TeamApiRequest extends ApiRequest {

    /** 새팀 생성 Rule Item */
    public static class RuleItem {
        /**
         * Plain fields copied into a JSON object by toJson; type, amount and qpoint are always
         * written, while base is optional.
         */
        public int type;
        public int base;
        public int amount;
        public int qpoint;

        /**
         * Returns null instead of throwing when a put fails, and buildTeamRequest adds whatever it
         * returns to the rule array.
         */
        private JSONObject toJson() {
            try {
                JSONObject jo = new JSONObject();
                jo.put("type", type);
                jo.put("amount", amount);
                jo.put("qpoint", qpoint);
                // A negative base leaves the key out, so base -1 yields an object with only type,
                // amount and qpoint, while base 0 is still sent.
                if (base >= 0)
                    jo.put("base", base);
                return jo;
            } catch (JSONException ex) {
                return null;
            }
        }
    }

    /**
     * Private, so instances are made only by the static factories below, each passing the /qsports
     * endpoint and its own command name.
     */
    private TeamApiRequest(String api, String command, Map<String, Object> parms, ResponseCallback callback) {
        super(api, command, 0, parms, callback);
    }

    /** 토큰에서 속성들을 꺼내어 파라메터에 추가하기 */
    private static Map<String, Object> addAuthParams(QSportsAccessToken token, Map<String, Object> parms) {
        // Every caller here passes null, so each request gets a fresh map; any existing uid or
        // qsvrtoken entries would be overwritten.
        if (parms == null) parms = new HashMap<String, Object>();

        parms.put("uid", token.getUserId());
        parms.put("qsvrtoken", token.getToken());
        return parms;
    }

    /** 팀 멤버 수동 초대 */
    public static ApiRequest addTeamMembers(long team_id, long[] uids, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        // The uid array is sent as a JSON array built by NetUtils rather than as a raw long array.
        if (!allParamsPresent(callback, token, team_id, uids))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("teamid", team_id);
        parms.put("uids", NetUtils.toJsonArray(uids));
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "add_team_members", parms, callback);
    }

    /** The user's friends who are not yet in the team, for inviting; mode is the caller's list mode. */
    public static ApiRequest searchFriends(long self_id, long team_id, int anchor, int mode, int maxsize, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        // Only self_id, anchor and maxsize go through the presence check; team_id and mode are
        // sent as given.
        if (!allParamsPresent(callback, token, self_id, anchor, maxsize))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("self_id", self_id);
        parms.put("teamid", team_id);
        parms.put("anchor", anchor);
        parms.put("mode", mode);
        parms.put("maxsize", maxsize);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "search_friends", parms, callback);
    }

    /** 팀 초대 취소 */
    public static ApiRequest cancelInvite(long invite_id, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        // invite_id is not part of the presence check, so only the token is tested before the
        // request is built.
        if (!allParamsPresent(callback, token))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("invite_id", invite_id);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "cancel_invite", parms, callback);
    }

    /** 팀장위임 요청 */
    public static ApiRequest transferTeam(long team_id, long target_uid, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        // Both the team id and the target uid are checked and sent as longs under teamid and
        // target_uid.
        if (!allParamsPresent(callback, token, team_id, target_uid))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("teamid", team_id);
        parms.put("target_uid", target_uid);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "transfer_team", parms, callback);
    }

    /** 새팀 생성 */
    public static ApiRequest createTeam(boolean open, int time_zone, String region, String name, String intro,
                                      RuleItem[] rule, Bitmap thumb, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        // intro and thumb are optional; passing -1 as the team id makes the shared builder choose
        // the create command and omit teamid.
        if (!allParamsPresent(callback, token, region, name, rule))
            return null;

        return buildTeamRequest(token, -1, open, time_zone, region, name, intro, rule, thumb, callback);
    }

    /** 팀 정보 갱신, 팀 생성 요청 */
    private static ApiRequest buildTeamRequest(QSportsAccessToken token, long team_id,
                                               boolean open, int time_zone, String region, String name, String intro,
                                               RuleItem[] rule, Bitmap thumb, ResponseCallback callback) {

        // A negative id means creation: createTeam passes -1, giving command create_team with no
        // teamid entry, while updateTeam with id 42 gives update_team_detail and teamid 42.
        boolean create = team_id < 0;
        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("open", open ? 1 : 2); // 1:개방형 2:초대형
        parms.put("time_zone", time_zone);
        parms.put("region", region);
        parms.put("name", name);
        if (intro != null)
            parms.put("intro", intro);
        if (!create)
            parms.put("teamid", team_id); // 팀 갱신시만 필요

        // Failures while serializing rules or the thumbnail are swallowed, so the request is still
        // built; an exception in the rule loop, including one from a null rule array, leaves out
        // the rule entry, and one in the image step keeps rule but drops thumb.
        try {
            JSONArray json_rules = new JSONArray();
            for (RuleItem item : rule)
                json_rules.put(item.toJson());
            parms.put("rule", json_rules);

            if (thumb != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The bitmap is encoded as JPEG at quality 100 and the bytes are sent as a Base64
                // string under the thumb key.
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                parms.put("thumb", NetUtils.encodeBase64(bos.toByteArray()));
            }
        } catch (Exception ex) {
        }
        callback = wrapWithLogging(callback);
        String command = create ? "create_team" : "update_team_detail";
        return new TeamApiRequest("/qsports", command, parms, callback);
    }

    /** 팀 공지사항 목록 */
    public static ApiRequest getAnnounce(String region, long time, long anchor, int maxsize, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        // All four values are checked along with the token, then region, time, anchor and maxsize
        // are sent under their own names.
        if (!allParamsPresent(callback, token, region, time, anchor, maxsize))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("region", region);
        parms.put("time", time);
        parms.put("anchor", anchor);
        parms.put("maxsize", maxsize);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "get_announce", parms, callback);
    }

    /** (대회) 과거 기록 목록 */
    public static ApiRequest getContestHistory(long team_id, long time, int period, int maxrank, long anchor, int maxsize, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, team_id, time, period, anchor, maxsize))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("teamid", team_id);
        // maxrank is not part of the presence check, and the time argument is sent under the key
        // from, the reverse of getContestResult.
        parms.put("from", time);
        parms.put("period", period);
        parms.put("maxrank", maxrank);
        parms.put("anchor", anchor);
        parms.put("maxsize", maxsize);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "get_contest_history", parms, callback);
    }

    /** (대회) 과거 기록 상세 */
    public static ApiRequest getContestResult(long team_id, long from, int period, long anchor, int maxsize, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, team_id, period, anchor, maxsize))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("teamid", team_id);
        // Here the from argument is sent under the key time, and from itself is not in the
        // presence check.
        parms.put("time", from);
        parms.put("period", period);
        parms.put("anchor", anchor);
        parms.put("maxsize", maxsize);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "get_contest_result", parms, callback);
    }

    /** 팀 초대 목록 */
    public static ApiRequest getInvite(int type, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, type))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        // type is passed through as an integer; this class gives it no fixed set of values.
        parms.put("type", type);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "get_invite", parms, callback);
    }

    /** 내 팀 목록 보기 */
    public static ApiRequest getMyTeamList(long anchor, int maxsize, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        // No team or user id is passed; besides anchor and maxsize, the request carries only the
        // uid and token added by addAuthParams.
        if (!allParamsPresent(callback, token, anchor, maxsize))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("anchor", anchor);
        parms.put("maxsize", maxsize);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "get_myteam_list", parms, callback);
    }

    /** 요약정보 */
    public static ApiRequest getSummary(long[] target_uids, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, target_uids))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        // Each target uid goes into one JSON array, so a single request covers several users.
        parms.put("target_uids", NetUtils.toJsonArray(target_uids));
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "get_summary", parms, callback);
    }

    /** 팀 정보 보기 */
    public static ApiRequest getTeamDetail(long team_id, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, team_id))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("teamid", team_id);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "get_team_detail", parms, callback);
    }

    /** 공식 팀 가입 */
    public static ApiRequest joinOfficialTeam(long team_id, String sn, String key, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, team_id, sn, key))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("teamid", team_id);
        // sn and key are checked for presence together with the team id and sent unchanged.
        parms.put("sn", sn);
        parms.put("key", key);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "join_official_team", parms, callback);
    }

    /** 팀 가입 */
    public static ApiRequest joinTeam(long team_id, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, team_id))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("teamid", team_id);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "join_team", parms, callback);
    }

    /** 팀 초대 수락 */
    public static ApiRequest permitInvite(long invite_id, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        // As in cancelInvite, invite_id is not checked; only the command name differs.
        if (!allParamsPresent(callback, token))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("invite_id", invite_id);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "permit_invite", parms, callback);
    }

    /** 회원 정보열람 */
    public static ApiRequest searchUid(long search, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, search))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("search", search);
        // This lookup always sends anchor 0 and maxsize 1 rather than taking paging values from
        // the caller.
        parms.put("anchor", 0);
        parms.put("maxsize", 1);
        return new TeamApiRequest("/qsports", "search_uid", parms, wrapWithLogging(callback));
    }

    /** 팀 탈퇴 */
    public static ApiRequest quitTeam(long team_id, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        // Sends the same parameters as joinTeam and getTeamDetail; only the command name quit_team
        // differs.
        if (!allParamsPresent(callback, token, team_id))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("teamid", team_id);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "quit_team", parms, callback);
    }

    /** 팀 멤버 강제 탈퇴 */
    public static ApiRequest removeTeamMembers(long team_id, long[] uids, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, team_id, uids))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("teamid", team_id);
        parms.put("uids", NetUtils.toJsonArray(uids));
        callback = wrapWithLogging(callback);
        // The command name sent is del_team_members, not a name matching the method.
        return new TeamApiRequest("/qsports", "del_team_members", parms, callback);
    }

    /** 회원 검색 */
    public static ApiRequest searchMember(String search, long anchor, int maxsize, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, anchor, maxsize))
            return null;

        // search is not in the presence check; null or empty text becomes "*", so an empty query
        // still sends a search value.
        if (TextUtils.isEmpty(search))
            search = "*";

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("search", search);
        parms.put("anchor", anchor);
        parms.put("maxsize", maxsize);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "search_member", parms, callback);
    }

    /** 팀 정보 검색 */
    public static ApiRequest searchTeam(String search, String region, long anchor, int maxsize, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, region, anchor, maxsize))
            return null;

        // As in searchMember, an empty or null search becomes "*", while region is required by the
        // presence check.
        if (TextUtils.isEmpty(search))
            search = "*";

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("search", search);
        parms.put("region", region);
        parms.put("anchor", anchor);
        parms.put("maxsize", maxsize);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "search_team", parms, callback);

    }

    /** 팀 정보 갱신 */
    public static ApiRequest updateTeam(long team_id, boolean open, int time_zone, String region, String name, String intro,
                                      RuleItem[] rule, Bitmap thumb, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        // Same builder as createTeam; a non-negative team id selects update_team_detail and adds
        // teamid.
        if (!allParamsPresent(callback, token, team_id, region, name, rule))
            return null;

        return buildTeamRequest(token, team_id, open, time_zone, region, name, intro, rule, thumb, callback);
    }

    /**
     * report_type is sent unchecked; only the token and target uid go through the presence check.
     */
    public static ApiRequest abuseReport(long target_uid, int report_type, ResponseCallback callback) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (!allParamsPresent(callback, token, target_uid))
            return null;

        Map<String, Object> parms = addAuthParams(token, null);
        parms.put("target_uid", target_uid);
        parms.put("report_type", report_type);
        callback = wrapWithLogging(callback);
        return new TeamApiRequest("/qsports", "abuse_report", parms, callback);
    }

    /**
     * encodeParam is ignored; the token is reloaded on every call, and with no token the method
     * returns an empty string.
     */
    @Override
    /** 토큰의 서버주소와 결합하여 url 주소 만들기 */
    String buildPath(String api, boolean encodeParam) {
        QSportsAccessToken token = QSportsAccessToken.loadQSportsToken();
        if (token == null)
            return "";

        String path = token.getServerUrl();
        // A slash is appended only when the server URL is non-empty and lacks one, so base and
        // base/ both become base/ before the api part.
        if (!TextUtils.isEmpty(path) && !path.endsWith("/"))
            path += "/";
        // A leading slash on api is dropped to avoid doubling it: /qsports after base/ gives
        // base/qsports; with an empty server URL the result is just qsports.
        if (!TextUtils.isEmpty(api))
            path += api.charAt(0) == '/' ? api.substring(1) : api;
        return path;
    }
}
