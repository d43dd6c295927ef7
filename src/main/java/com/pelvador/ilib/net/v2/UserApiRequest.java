package com.pelvador.ilib.net.v2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account, friends, messages, uploads and care-pairing calls of the cloud API. Calls that need
 * a signed-in user return null when no token is stored. Sign-in calls store the token the server
 * returns with the sign-in it came from, so a call answered "token expired" renews it once and is
 * sent again.
 */
public class UserApiRequest extends ApiRequest {

    static final String PATH = "/api";
    /** Server result for an expired or unknown token. */
    public static final int RESULT_TOKEN_EXPIRED = 6;

    private final boolean signIn;
    private final boolean signOut;
    /** Set once the token was renewed for this call: the answer of the call sent again with it. */
    private volatile ApiResponse renewedResponse;
    private boolean renewTried;

    public static class UsageStat {
        public final int type;
        public final long time;
        public final long count;
        public final long duration;

        public UsageStat(int type, long time, long count, long duration) {
            this.type = type;
            this.time = time;
            this.count = count;
            this.duration = duration;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("type", type).put("time", time).put("count", count).put("duration", duration);
        }
    }

    /** Sign-in calls carry a password, so their body goes encoded (mode 1, the ByteXor codec). */
    UserApiRequest(String command, Map<String, Object> params, ResponseCallback callback) {
        super(PATH, command, isSignIn(command) ? 1 : 0, params, callback);
        this.signIn = isSignIn(command);
        this.signOut = "logout".equals(command) || "delete_account".equals(command);
    }

    private static boolean isSignIn(String command) {
        return "login".equals(command) || "onestep_login".equals(command) || "quick_experience".equals(command) || "bind".equals(command);
    }

    /** A form (multipart) body has no JSON "cmd", so the command goes as a field of its own. */
    @Override
    List<Pair<String, Object>> buildQueryPairs() {
        List<Pair<String, Object>> pairs = super.buildQueryPairs();
        pairs.add(0, new Pair<String, Object>("cmd", command));
        return pairs;
    }

    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                map.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return map;
    }

    /** A call for the signed-in user, or null without a token. */
    private static UserApiRequest authed(String command, Map<String, Object> params, ResponseCallback callback) {
        NetAccessToken token = NetAccessToken.load();
        if (!allParamsPresent(callback, token)) {
            return null;
        }
        params.put("uid", token.getUserId());
        params.put("token", token.getToken());
        return new UserApiRequest(command, params, logged(callback));
    }

    /** Logging wraps plain callbacks only, so a ProgressListener still gets its progress. */
    static ResponseCallback logged(ResponseCallback callback) {
        return callback instanceof ProgressListener ? callback : wrapWithLogging(callback);
    }

    private static UserApiRequest open(String command, Map<String, Object> params, ResponseCallback callback) {
        return new UserApiRequest(command, params, logged(callback));
    }

    private static String gender(ByteXor.Gender gender) {
        return (gender == null ? ByteXor.Gender.UNKNOWN : gender).getCode();
    }

    // --- accounts ---

    public static ApiRequest login(String account, String password, ResponseCallback callback) {
        if (!allParamsPresent(callback, account, password)) return null;
        return open("login", params("account", account, "password", password), callback);
    }

    /** Signs up the account when it is new, then signs in. */
    public static ApiRequest oneStepLogin(String account, String password, String nickname, ByteXor.Gender gender, ResponseCallback callback) {
        if (!allParamsPresent(callback, account, password)) return null;
        return open("onestep_login", params("account", account, "password", password, "user_name", nickname, "gender", gender(gender)), callback);
    }

    /** A trial account with no e-mail. */
    public static ApiRequest quickLogin(String userName, ByteXor.Gender gender, String birthday, String height, String weight, String region, ResponseCallback callback) {
        return open("quick_experience", params("user_name", userName, "gender", gender(gender), "birthday", birthday, "height", height, "weight", weight, "region", region), callback);
    }

    /** Binds an e-mail account to the signed-in (trial) user. */
    public static ApiRequest bindAccount(String account, String password, String alias, ByteXor.Gender gender, ResponseCallback callback) {
        if (!allParamsPresent(callback, account, password)) return null;
        return authed("bind", params("account", account, "password", password, "user_name", alias, "gender", gender(gender)), callback);
    }

    public static ApiRequest bindAppAccount(String appType, String appId, ResponseCallback callback) {
        return authed("bind_app", params("app_type", appType, "app_id", appId), callback);
    }

    /** Opens the team (QSports) account of the signed-in user; its server address and token are stored. */
    public static ApiRequest createQSports(String region, ResponseCallback callback) {
        return authed("create", params("region", region), callback);
    }

    public static ApiRequest logout(ResponseCallback callback) {
        return authed("logout", params(), callback);
    }

    public static ApiRequest resetPassword(String account, ResponseCallback callback) {
        if (!allParamsPresent(callback, account)) return null;
        return open("reset_password", params("account", account), callback);
    }

    public static ApiRequest deleteAccount(ResponseCallback callback) {
        return authed("delete_account", params(), callback);
    }

    public static ApiRequest updateUserProfile(String userName, ByteXor.Gender gender, String password, int sharingPermission, ResponseCallback callback) {
        return authed("update_profile", params("user_name", userName, "gender", gender(gender), "password", password, "sharing_permission", sharingPermission), callback);
    }

    public static ApiRequest updateUserProfileDetailed(String userName, ByteXor.Gender gender, String password, int sharingPermission,
                                                       String birthday, String height, String weight, String region, int timeZone, ResponseCallback callback) {
        return authed("update_profile", params("user_name", userName, "gender", gender(gender), "password", password, "sharing_permission", sharingPermission,
                "birthday", birthday, "height", height, "weight", weight, "region", region, "time_zone", timeZone), callback);
    }

    public static ApiRequest updateUserIcon(Bitmap icon, ResponseCallback callback) {
        if (!allParamsPresent(callback, icon)) return null;
        return authed("update_icon", params("icon", icon), callback);
    }

    public static ApiRequest registerPushToken(String pushToken, int product, String serial, ResponseCallback callback) {
        if (!allParamsPresent(callback, pushToken)) return null;
        return authed("register_push_token", params("push_token", pushToken, "product", product, "serial", serial), callback);
    }

    public static ApiRequest sendCapability(long flags, int productType, String address, String fwVersion, ResponseCallback callback) {
        return authed("send_capability", params("flags", flags, "product", productType, "address", address, "fw_version", fwVersion), callback);
    }

    public static ApiRequest addUsageStat(String serial, String productSn, UsageStat[] stats, ResponseCallback callback) {
        if (!allParamsPresent(callback, serial, stats)) return null;
        JSONArray list = new JSONArray();
        try {
            for (UsageStat stat : stats) list.put(stat.toJson());
        } catch (JSONException e) {
            return null;
        }
        return authed("add_usage_stat", params("serial", serial, "sn", productSn, "stats", list), callback);
    }

    public static ApiRequest deleteAllFiles(ResponseCallback callback) {
        return authed("delete_all_files", params(), callback);
    }

    // --- friends ---

    /** Friends from anchor on, maxsize at most; result 4 means there are more. */
    public static ApiRequest getFriends(int anchor, int maxsize, ResponseCallback callback) {
        return authed("get_friends", params("anchor", anchor, "maxsize", maxsize), callback);
    }

    public static ApiRequest requestFriend(Long friendUid, ResponseCallback callback) {
        return authed("request_friend", params("friend_uid", friendUid), callback);
    }

    public static ApiRequest acceptFriend(Long friendUid, ResponseCallback callback) {
        return authed("accept_friend", params("friend_uid", friendUid), callback);
    }

    public static ApiRequest unfriend(Long friendUid, ResponseCallback callback) {
        return authed("unfriend", params("friend_uid", friendUid), callback);
    }

    public static ApiRequest getPendingList(ResponseCallback callback) {
        return authed("get_pending_list", params(), callback);
    }

    public static ApiRequest queryAccounts(JSONArray accounts, ResponseCallback callback) {
        return authed("query_accounts", params("accounts", accounts), callback);
    }

    public static ApiRequest queryAuthorize(ResponseCallback callback) {
        return authed("query_authorize", params(), callback);
    }

    public static ApiRequest authorize(String[] whiteList, String[] blackList, ResponseCallback callback) {
        return authed("authorize", params("white_list", whiteList == null ? null : NetUtils.toJsonArray(whiteList),
                "black_list", blackList == null ? null : NetUtils.toJsonArray(blackList)), callback);
    }

    public static ApiRequest startShake(int latitudeE6, int longitudeE6, ResponseCallback callback) {
        return authed("start_shake", params("lat", latitudeE6, "lng", longitudeE6), callback);
    }

    public static ApiRequest endShake(Long shakeId, ResponseCallback callback) {
        return authed("end_shake", params("shake_id", shakeId), callback);
    }

    // --- messages ---

    public static ApiRequest sendMessages(long[] targetUids, JSONObject message, ResponseCallback callback) {
        if (!allParamsPresent(callback, targetUids, message)) return null;
        return authed("send_messages", params("targets", NetUtils.toJsonArray(targetUids), "message", message), callback);
    }

    public static ApiRequest readFriendsMessages(long friendUid, long time, int anchor, int maxsize, ResponseCallback callback) {
        return authed("read_messages", params("friend_uid", friendUid, "time", time, "anchor", anchor, "maxsize", maxsize), callback);
    }

    public static ApiRequest deleteFriendsMessages(long friendUid, long from, long to, ResponseCallback callback) {
        return authed("delete_messages", params("friend_uid", friendUid, "from", from, "to", to), callback);
    }

    // --- records ---

    public static ApiRequest queryLeaderBoard(long from, long to, String region, String type, long anchor, int maxsize, int period, ResponseCallback callback) {
        return authed("query_leaderboard", params("from", from, "to", to, "region", region, "type", type, "anchor", anchor, "maxsize", maxsize, "period", period), callback);
    }

    public static ApiRequest getWorkoutList(long friendUid, int anchor, int maxsize, ResponseCallback callback) {
        return authed("get_workout_list", params("friend_uid", friendUid, "anchor", anchor, "maxsize", maxsize), callback);
    }

    public static ApiRequest getDailySummary(long friendUid, int anchor, int maxsize, ResponseCallback callback) {
        return authed("get_daily_summary", params("friend_uid", friendUid, "anchor", anchor, "maxsize", maxsize), callback);
    }

    public static ApiRequest uploadWorkout(JSONArray workouts, ResponseCallback callback) {
        if (!allParamsPresent(callback, workouts)) return null;
        return authed("upload_workout", params("workouts", workouts), callback);
    }

    public static ApiRequest uploadDailySummary(JSONArray summaries, ResponseCallback callback) {
        if (!allParamsPresent(callback, summaries)) return null;
        return authed("upload_daily_summary", params("summaries", summaries), callback);
    }

    public static ImageRequest createDownload(Uri uri, ImageRequest.ImageCallback callback) {
        if (uri == null) return null;
        return new ImageRequest(uri, callback);
    }

    // --- care pairing ---

    /** Opens a pairing window of timeoutSeconds; the answer carries the pairing_key a carer enters. */
    public static ApiRequest initPairing(int timeoutSeconds, ResponseCallback callback) {
        return authed("init_pairing", params("timeout", timeoutSeconds), callback);
    }

    public static ApiRequest releasePairing(long pairedUid, ResponseCallback callback) {
        return authed("release_pairing", params("paired_uid", pairedUid), callback);
    }

    /** Relays a carer-monitor acknowledgement as a push message to the carer. */
    public static ApiRequest sendIcuAck(long targetUid, JSONObject payload, ResponseCallback callback) {
        if (!allParamsPresent(callback, targetUid, payload)) return null;
        return authed("send_push", params("target_uid", targetUid, "payload", payload), callback);
    }

    // --- tokens ---

    /**
     * Sign-in answers carry uid and token: the token is stored with this request's data, so it can
     * be renewed. A team server address (qsvr_url, qsvrtoken) is stored as the team token. An
     * expired-token answer marks the stored token expired.
     */
    @Override
    void onResponse(ApiResponse response) {
        JSONObject json = response.getJson();
        ApiError error = response.getError();
        if (error == null && json != null) {
            if (signIn && json.has("token")) {
                try {
                    // Renewal signs in again with the account and password; a trial account with the quick
                    // account name and password its answer carries (value1, value2).
                    JSONObject requestData = new JSONObject().put("sign_in", command);
                    if (apiParams.containsKey("account") && apiParams.containsKey("password")) {
                        requestData.put("cmd", "login");
                        requestData.put("account", apiParams.get("account"));
                        requestData.put("password", apiParams.get("password"));
                    } else if (json.has("value1") && json.has("value2")) {
                        requestData.put("cmd", "login").put("account", json.getString("value1")).put("password", json.getString("value2"));
                    }
                    NetAccessToken.save(new NetAccessToken(json.getLong("uid"), json.getString("token"), requestData));
                } catch (JSONException e) {
                    return;
                }
            }
            if (json.has("qsvr_url") && json.has("qsvrtoken")) {
                QSportsAccessToken.save(new QSportsAccessToken(json.optLong("uid", -1), json.optString("qsvrtoken"), json.optString("qsvr_url"), new JSONObject()));
            }
            if (signOut) {
                NetAccessToken.save(null);
                QSportsAccessToken.save(null);
            }
        } else if (error != null && error.resultCode == RESULT_TOKEN_EXPIRED && apiParams.containsKey("token")) {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.getToken().equals(apiParams.get("token"))) {
                token.expire();
            }
            if (!renewTried) {
                renewTried = true;
                NetAccessToken renewed = renewToken();
                if (renewed != null) {
                    apiParams.put("uid", renewed.getUserId());
                    apiParams.put("token", renewed.getToken());
                    UserApiRequest again = new UserApiRequest(command, new HashMap<>(apiParams), null);
                    again.renewTried = true;
                    renewedResponse = again.send();
                }
            }
        }
    }

    /** The caller's callback gets the answer of the call sent again after a token renewal, if there was one. */
    @Override
    public void setCallback(final ResponseCallback callback) {
        if (callback == null) {
            super.setCallback(null);
        } else if (callback instanceof ProgressListener) {
            super.setCallback(new ProgressListener() {
                @Override
                public void onProgress(app.util.ProgressTracker progress) {
                    ((ProgressListener) callback).onProgress(progress);
                }

                @Override
                public void onCompleted(ApiResponse response) {
                    callback.onCompleted(renewedResponse != null ? renewedResponse : response);
                }
            });
        } else {
            super.setCallback(new ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    callback.onCompleted(renewedResponse != null ? renewedResponse : response);
                }
            });
        }
    }

    /**
     * Sends and waits. When the server says the token expired, the token is renewed once with the
     * sign-in request it came from and the call is sent again with it (sync or async alike); the
     * caller sees only the final answer.
     */
    @Override
    public ApiResponse send() {
        ApiResponse response = super.send();
        return renewedResponse != null ? renewedResponse : response;
    }

    /** Repeats the stored sign-in request; returns the new token, or null. */
    static NetAccessToken renewToken() {
        NetAccessToken token = NetAccessToken.load();
        if (token == null || token.requestData == null || !token.requestData.has("cmd")) {
            return null;
        }
        Map<String, Object> params = new HashMap<>();
        Iterator<String> keys = token.requestData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"cmd".equals(key)) {
                params.put(key, token.requestData.opt(key));
            }
        }
        ApiResponse response = new UserApiRequest(token.requestData.optString("cmd"), params, null).send();
        NetAccessToken renewed = NetAccessToken.load();
        return (response.getError() == null && renewed != null && !renewed.isExpired()) ? renewed : null;
    }
}
