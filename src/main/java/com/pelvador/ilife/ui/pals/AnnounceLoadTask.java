/*
 * Loads a team's announcement list from the server in the background and hands the collected items
 * to a ResultCallback on the main thread. Pages of up to 255 items are requested, and the requests
 * repeat while the response signals more. doInBackground takes the team id, start anchor and user
 * token as strings. For each page it builds a request whose inline response callback parses the
 * JSON into one AnnounceResult and updates the static loading, nextAnchor, totalCount and
 * lastErrorCode fields, and then sends that request. onPostExecute passes lastErrorCode and the
 * result, which may be null, to the callback. Because those fields are static, every task instance
 * reads and writes the same values.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.TeamApiRequest;
import com.pelvador.ilife.R;

import app.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask used to load announce list
 */
public class AnnounceLoadTask extends AsyncTask<String, Void, AnnounceLoadTask.AnnounceResult> {

    private static String TAG = AnnounceLoadTask.class.getSimpleName();

    /**
     * Shared by all instances: loading drives the paging loop, nextAnchor is the anchor for the
     * next page request, and lastErrorCode is the code onPostExecute reports.
     */
    private static boolean loading = false;
    private static int nextAnchor = 0;
    private static int totalCount = 0;
    private static int lastErrorCode = 0;

    /**
     * Held weakly so a pending task does not keep the Context alive; once the reference is
     * cleared, doInBackground returns null.
     */
    private WeakReference<Context> contextRef;

    /**
     * The interface that receives callbacks from AnnounceLoadTask
     */
    public interface ResultCallback {

        /**
         * Called when the loading operation is completed
         *
         * @param errorCode the error code (0: OK, other: an error was occurred)
         * @param result the loading result
         */
        public void onResult(int errorCode, AnnounceResult result);
    }

    /**
     * The announce loading result class
     */
    public static class AnnounceResult {

        /**
         * The list of loaded announce items
         */
        public ArrayList<QSportClubAnnounceInfo> items = new ArrayList<>();

        /**
         * The total number of announce items
         */
        public int total;

        /**
         * The index for loading more items
         */
        public int nextAnchor = 0;
    }

    private ResultCallback callback;

    public AnnounceLoadTask(Context ctx, ResultCallback c) {

        contextRef  = new WeakReference<>(ctx);
        callback = c;
    }

    /**
     * Load announce items from the server and return the loading result
     */
    @Override
    protected AnnounceResult doInBackground(String... args) {

        // args must hold team id, start anchor and user token in that order; the first two go
        // through Integer.valueOf, so a non-numeric value throws NumberFormatException and the
        // team id is limited to int range before widening to long.
        long teamId = Integer.valueOf(args[0]);
        int anchor = Integer.valueOf(args[1]);
        String userToken = args[2];

        // Created once and filled by the callback of every page, so items accumulate across all
        // pages of one run.
        final AnnounceResult result = new AnnounceResult();

        final Context context = contextRef.get();
        if (context == null) {

            return null;
        }

        FitnessPalsSettings accountSettings = FitnessPalsSettings.load(context);

        if (!accountSettings.isLoggedIn()) {

            return null;
        }

        if (isCancelled()) {

            return null;
        }

        // Reset the shared state before the first page; nextAnchor starts at the caller's anchor.
        loading = true;
        lastErrorCode = 0;
        nextAnchor = anchor;

        while (loading) {

            // nextAnchor is read on each pass, so each request asks for the page after the one the
            // previous callback recorded.
            ApiRequest request = TeamApiRequest.getAnnounce(userToken, teamId, nextAnchor, 255,
                    new ApiRequest.ResponseCallback() {
                        @Override
                        public void onCompleted(ApiResponse response) {

                            ApiError error = response.getError();
                            // Result code 4 on the error object is handled like success; the same
                            // code later keeps the paging loop running.
                            if (error == null || error.resultCode == 4) {

                                JSONObject json = response.getJson();
                                try {

                                    long resultCode = json.getLong("result");

                                    // A missing next_anchor resets the anchor to 0, which by
                                    // itself ends the paging.
                                    if (json.has("next_anchor")) {

                                        nextAnchor = json.getInt("next_anchor");
                                        result.nextAnchor = nextAnchor;
                                    } else {

                                        nextAnchor = 0;
                                        result.nextAnchor = 0;
                                    }

                                    if (json.has("total")) {

                                        totalCount = json.getInt("total");
                                        result.total = totalCount;
                                    }

                                    // Items are parsed only for result 0 or 4, or when a next
                                    // anchor is present; for any other result this callback sets
                                    // neither loading nor lastErrorCode.
                                    if (resultCode == 0 || resultCode == 4
                                            || nextAnchor != 0) {

                                        JSONArray dataArray = json.getJSONArray("data");
                                        for (int i = 0; i < dataArray.length(); ++i) {

                                            // Returning here skips the loading update below, so
                                            // loading stays false and the loop ends after this
                                            // request.
                                            if (isCancelled())
                                                return;

                                            JSONObject item = dataArray.getJSONObject(i);
                                            QSportClubAnnounceInfo memberInfo = QSportClubAnnounceInfo.fromJson(item);

                                            if (memberInfo != null) {

                                                // Each type-1 item is inserted at index 0, so these
                                                // items come first in reverse arrival order:
                                                // arrivals A (type 1), B (type 0), C (type 1) give
                                                // [C, A, B].
                                                if (memberInfo.type == 1) {

                                                    // items of type 1 go to the top of the result list
                                                    result.items.add(0, memberInfo);

                                                } else {

                                                    result.items.add(memberInfo);
                                                }
                                            }
                                        }

                                        // Keep paging when the result is 4 or the next anchor is
                                        // non-zero; for example, next_anchor 510 makes the next
                                        // request start at 510, while 0 with result 0 ends the
                                        // loop.
                                        loading = (resultCode == 4 || nextAnchor != 0);
                                        lastErrorCode = (int) resultCode;
                                    }

                                } catch (JSONException e) {

                                    // A malformed response is only logged; loading stays false, so
                                    // paging stops, and lastErrorCode keeps its value.
                                    e.printStackTrace();
                                }
                            }
                            else {

                                // Error responses record the code and end paging without touching
                                // result.
                                int resultCode = error.resultCode;

                                lastErrorCode = resultCode;

                                // The toast is posted to the UI thread, and only when the context
                                // is an Activity; other contexts get no message.
                                if (!isCancelled() && context != null && context instanceof Activity) {

                                    Activity act = (Activity) context;

                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            ((Activity)context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // The default text appends the numeric code, for
                                                    // example the generic failure string followed by
                                                    // (9); codes 6, 20 and 21 have their own strings,
                                                    // and a missing network connection overrides them
                                                    // all.
                                                    String error = String.format("%s (%d)", context.getString(R.string.err_server_cmd_failed), lastErrorCode);

                                                    switch (lastErrorCode) {

                                                        case 6:
                                                            error = context.getString(R.string.need_signin_login);
                                                            break;

                                                        case 20:
                                                            error = context.getString(R.string.err_user_info_not_fill_completely);
                                                            break;

                                                        case 21:
                                                            error = context.getString(R.string.err_cannot_verify_fb_profile);
                                                            break;
                                                    }

                                                    if (!CommonUtils.isNetworkConnected(context)) {

                                                        error = context.getString(R.string.no_network_connection);
                                                    }

                                                    Toast.makeText(context, error, Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                            });
                                        }
                                    });
                                }

                                // Done on the worker thread straight away, whether or not the
                                // toast was shown.
                                if (lastErrorCode == 6) {

                                    // clear the stored token
                                    NetAccessToken.save(null);
                                }

                                return;
                            }
                        }
                    });

            // Cleared before sending: the loop repeats only if the response callback has set
            // loading back to true by the time the while condition is tested.
            loading = false;

            if (request != null) {

                request.send();
            }

            // Cancellation between pages discards everything loaded so far.
            if (isCancelled()) {

                return null;
            }
        }

        return result;
    }

    /**
     * Passes the loading result to the callback
     */
    @Override
    protected void onPostExecute(AnnounceResult result) {

        // Both branches make the same call, so the callback runs whenever it is set, with
        // lastErrorCode and a result that is null when the task stopped early.
        Context contex = contextRef.get();
        if (contex != null && result != null && result.items != null) {

            if (callback != null) {

                callback.onResult(lastErrorCode, result);
            }

        } else {

            if (callback != null) {

                callback.onResult(lastErrorCode, result);
            }
        }
    }
}
