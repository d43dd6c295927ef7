/*
 * Fetches activity summaries in one background server request for the user ids passed as strings,
 * then hands the parsed SportUserStats list with the result code to the callback. The code lives
 * in the static lastResult, which the response callback sets and onPostExecute reads. When the
 * context is an Activity, server errors are shown as a toast on the UI thread. Code 6 also clears
 * the stored access token.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.util.CommonUtils;

import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.TeamApiRequest;
import com.pelvador.ilife.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalListTask extends AsyncTask<String, Void, ArrayList<SportUserStats>> {
    private static String TAG = PalListTask.class.getSimpleName();
    /**
     * Shared by all instances; reset to 0 at the start of each run once the context is known to be
     * alive.
     */
    private static long lastResult = 0L;

    private WeakReference< Context> contextRef = null;
    private PalListCallback callback = null;

    public PalListTask(Context context, PalListCallback callback) {
        this.contextRef = new WeakReference<Context>(context);
        this.callback = callback;
    }

    @Override
    protected ArrayList<SportUserStats> doInBackground(String... params) {
        final ArrayList<SportUserStats> stats = new ArrayList<SportUserStats>();
        // With no context the previous code is left as it is and the callback gets a null list.
        if (contextRef.get() == null) {
            return null;
        } else {
            lastResult = 0L;
        }
        final Context context = contextRef.get();

        long[] userIds = new long[params.length];
        // Any id that does not parse as a long gives the callback a null list with code 0.
        try {
            for (int i = 0; i < params.length; i++) {
                userIds[i] = Long.valueOf(params[i]);
            }
        } catch (Exception e) {
            return null;
        }

        ApiRequest request = TeamApiRequest.getSummary(userIds, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                 ApiError error = response.getError();
                if (error != null) {
                    lastResult = error.resultCode;
                    if (!isCancelled()) {
                        if (context != null && context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unknown codes show the generic text with the code, so 13
                                    // gives the unknown-error text followed by (13). Codes 6, 20
                                    // and 21 get their own texts, and a missing network connection
                                    // overrides them all.
                                    String errorMessage = String.format("%s (%d)", context.getString(R.string.unknown_error), lastResult);
                                    switch ((int)lastResult) {
                                        case 6:
                                            errorMessage = context.getString(R.string.sign_in_expired);
                                            break;
                                        case 20:
                                            errorMessage = context.getString(R.string.complete_profile_first);
                                            break;
                                        case 21:
                                            errorMessage = context.getString(R.string.facebook_profile_unverified);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (!CommonUtils.isNetworkConnected(context)) {
                                        errorMessage = context.getString(R.string.error_network);
                                    }
                                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    // Code 6 clears the saved token even when no toast is shown.
                    if (lastResult == 6L) {
                        // invalid token
                        NetAccessToken.save(null);
                    }
                    return;
                }

                JSONObject jsonResult = response.getJson();
                try {
                    lastResult = jsonResult.getLong("result");
                    // A nonzero result returns with an empty list and that code.
                    if (lastResult != 0) {
                        return;
                    }

                    JSONArray data = jsonResult.getJSONArray("data");
                    if (data == null) {
                        lastResult = 3L;
                        // error without data
                        return;
                    }

                    // A row that fails to parse sets code 9 and stops, so the rows parsed before
                    // it stay in the list.
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            SportUserStats summary = SportUserStats.fromJson(data.getJSONObject(i));
                            stats.add(summary);
                        } catch (Exception e) {
                            lastResult = 9L;
                            // error without required data
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error keeps whatever code was last set and any rows already added.
                    e.printStackTrace();
                }

            }
        });

        // When no request could be built, a missing or invalid saved token is reported as code 6;
        // otherwise the code stays 0 and the list empty.
        if (request != null) {
            request.send();
        } else {
            // check token
            NetAccessToken token = NetAccessToken.load();
            if (token == null || !token.isValid()) {
                lastResult = 6L;
            }
        }

        // A cancelled task returns null; otherwise the list is returned even when it is empty.
        if (isCancelled()) {
            return null;
        }
        return stats;
    }

    @Override
    protected void onPostExecute(ArrayList<SportUserStats> result) {
        // Exceptions thrown by the callback are caught and dropped.
        try {
            if (callback != null) {
                callback.onLoaded(lastResult, result);
            }
        } catch (Exception e) {
        }
    }

    public interface PalListCallback {
        void onLoaded(long resultCode, ArrayList<SportUserStats> totals);
    }
}
