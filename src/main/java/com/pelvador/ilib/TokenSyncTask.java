/*
 * Uses a valid access token to fetch the list of paired users, stores it as a CareUserList, and
 * rebuilds each user's activity goals from the user's paired settings. doInBackground presets the
 * static resultCode to 10, and the request callback overwrites it with the server result or the
 * error code. The value returned is whatever resultCode holds once send() returns. Error codes 6
 * and 1 also set a true flag under TOKEN_EXPIRED_KEY in the default shared preferences. The
 * listener gets the result on the main thread unless the task was cancelled.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiRequests;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenSyncTask extends AsyncTask<String, Void, Integer> {

    private static String TAG = TokenSyncTask.class.getSimpleName();
    /**
     * The field is static, so concurrent instances share and overwrite this result.
     */
    private static int resultCode = 0;
    private WeakReference<Context> contextRef = null;
    private TokenListener listener = null;

    public static String TOKEN_EXPIRED_KEY = "MA_KEY_TOKEN_EXPIRED";
    public interface TokenListener
    {
        void onResult(int result);
    }

    public TokenSyncTask(Context c, TokenListener callback) {
        contextRef = new WeakReference<Context>(c);
        listener = callback;
    }

    @Override
    protected Integer doInBackground(String... urls) {
        resultCode = 10;
        NetAccessToken token = NetAccessToken.load();
        // A missing or expired token, or a collected context, skips the request and returns 10.
        if (token != null && !token.isExpired() && contextRef.get() != null) {
            Context context = contextRef.get();

            ApiRequest syncRequest = ApiRequests.getPairedList(0L,
                    20,
                    new ApiRequest.ResponseCallback() {
                        @Override
                        public void onCompleted(ApiResponse response) {
                            if (response.getError() == null) {
                                JSONObject json = response.getJson();

                                try {
                                    long value = json.getLong("result");

                                    // A nonzero server result saves nothing and leaves resultCode
                                    // at 10.
                                    if (value == 0) {
                                        if (json.has("data")) {
                                            JSONArray userList = json.getJSONArray("data");
                                            CareUserList careList = new CareUserList();
                                            for (int i = 0; i < userList.length(); ++i) {
                                                JSONObject data = userList.getJSONObject(i);

                                                UserInfo info = new UserInfo();
                                                // Entries that fail parseJsonObject are left out of
                                                // the saved list.
                                                if (info.parseJsonObject(data)) {
                                                    careList.add(info);
                                                }
                                            }

                                            // The user list is saved before the goals are parsed,
                                            // so it is stored even if goal parsing yields nothing.
                                            CareUserList.saveToPrefs(context, careList);

                                            ActivityStore pools = new ActivityStore();
                                            for (int i = 0; i < careList.users.size(); ++i) {
                                                UserInfo temp = careList.users.get(i);
                                                String data = null;

                                                // The settings bytes are decoded as UTF-8. Null or
                                                // empty settings give that user no goals.
                                                byte[] tempData = temp.getPairedSettingsBytes();
                                                if (tempData != null) {
                                                    try {
                                                        data = new String(tempData, "UTF-8");
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                if (data != null && data.length() > 0) {
                                                    ArrayList<ActivityGoal> goals = pools.parseList(data);
                                                    if (goals != null) {
                                                        // Goals are stored under the user's uid, and only
                                                        // lists that parse to non-null are kept.
                                                        pools.putList(temp.uid, goals);
                                                    }
                                                }
                                            }

                                            // The store is saved even when no user produced goals.
                                            ActivityStore.save(context, pools);
                                        }

                                        // resultCode is set to 0 only when the server reported
                                        // success.
                                        resultCode = (int) value;
                                    }
                                } catch (JSONException e) {
                                    // A malformed response leaves the preset 10.
                                    e.printStackTrace();
                                }
                            } else {
                                resultCode = response.getError().resultCode;
                                if (resultCode == 6 || resultCode == 1) { // expired token
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                    // apply() commits the flag in the background without blocking
                                    // this thread.
                                    prefs.edit().putBoolean(TOKEN_EXPIRED_KEY, true).apply();
                                }
                            }
                        }
                    });

            if (syncRequest != null)
                syncRequest.send();
        }

        return resultCode;
    }

    @Override
    protected void onPostExecute(Integer result) {

        if (!isCancelled() && listener!=null) {
            listener.onResult(result);
        }
    }
}
