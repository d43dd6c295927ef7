package com.pelvador.ilib.net.v2;

import java.util.HashMap;
import java.util.Map;

/**
 * The care-giver calls: the paired users list and the health data files (blobs) that the watch
 * records and the carer reads. Each returns null without a stored token.
 */
public class ApiRequests extends UserApiRequest {

    ApiRequests(String command, Map<String, Object> params, ResponseCallback callback) {
        super(command, params, callback);
    }

    private static ApiRequest authed(String command, Map<String, Object> params, ResponseCallback callback) {
        NetAccessToken token = NetAccessToken.load();
        if (!allParamsPresent(callback, token)) {
            return null;
        }
        params.put("uid", token.getUserId());
        params.put("token", token.getToken());
        return new ApiRequests(command, params, logged(callback));
    }

    /** Users paired with this one, from anchor on, maxsize at most ("data": list of users). */
    public static ApiRequest getPairedList(long anchor, int maxsize, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("anchor", anchor);
        params.put("maxsize", maxsize);
        return authed("get_paired_list", params, callback);
    }

    /** Per file type, the time of the latest file on the server ("data": type, time_anchor, time_upload). */
    public static ApiRequest getFileLatestTime(long anchor, int maxsize, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("anchor", anchor);
        params.put("maxsize", maxsize);
        return authed("get_file_latest_time", params, callback);
    }

    /** Uploads one record of the given type and time; the data goes as a binary part. */
    public static ApiRequest uploadFile(int type, long time, String note, byte[] data, ResponseCallback callback) {
        if (!allParamsPresent(callback, data)) return null;
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("time", time);
        params.put("note", note == null ? "" : note);
        params.put("data", data);
        return authed("upload_file", params, callback);
    }
}
