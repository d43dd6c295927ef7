/*
 * Runs a team-member search off the main thread, either by a numeric user id or by a text query
 * with anchor-based paging, and hands the parsed members to a FriendListCallback. doInBackground
 * builds a request whose ResponseCallback parses the reply into a FriendListResult shared with the
 * task. That callback also reports server errors as a toast on the Activity's UI thread and clears
 * the saved access token on code 6. Paging state (loading, resultCode, nextAnchor, total) lives in
 * static fields, so every instance reads and overwrites the same values. onPostExecute passes the
 * static resultCode and the result, which may be null, to the callback.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiRequest.ResponseCallback;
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
 * Execute with three strings: the mode ("0" for uid search, "1" for text search), the uid or query
 * text, and the starting anchor; the first and third are parsed as integers.
 */
public class MemberSearchTask extends AsyncTask<String, Void, MemberSearchTask.FriendListResult> {

    private static String logTag = MemberSearchTask.class.getSimpleName();

    /**
     * Static, so shared by all tasks: a new search resets loading, resultCode and nextAnchor for
     * every other instance too.
     */
    private static boolean loading;
    private static int resultCode;
    private static int nextAnchor;
    private static int total;

    /**
     * Held weakly so a queued or running task does not keep a finished Activity alive; each use
     * re-checks it for null.
     */
    private WeakReference<Context> contextRef;
    private FriendListCallback callback;

    public MemberSearchTask(Context context, FriendListCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }
    /**
     * Returns null when "uid" is missing or any present field has the wrong type, since the getter
     * throws and the catch drops the whole item; absent optional fields keep FriendItem's
     * defaults.
     */
    private FriendItem parseFriendItem(JSONObject jsonFriend) {
        FriendItem friend = new FriendItem();
        try {
            friend.userId = jsonFriend.getLong("uid");
            if (jsonFriend.has("alias"))
                friend.alias = jsonFriend.getString("alias");
            if (jsonFriend.has("user_name"))
                friend.userName = jsonFriend.getString("user_name");
            if (jsonFriend.has("thumb_url"))
                friend.picUrl = jsonFriend.getString("thumb_url");
            if (jsonFriend.has("user_gender"))
                friend.gender = jsonFriend.getInt("user_gender");
        } catch (Exception e) {
            return null;
        }

        return friend;
    }

    /**
     * Returns null when the context is gone, the user is not logged in, or the task is cancelled
     * before the request. Otherwise it returns the same object the response callback fills, so the
     * result holds whatever items that callback has added by then.
     */
    @Override
    protected FriendListResult doInBackground(String... args) {
        // Integer.valueOf throws NumberFormatException on non-numeric mode or anchor text, and
        // fewer than three arguments throws an index exception.
        int mode = Integer.valueOf(args[0]);
        String modeStr = args[1];
        int anchor = Integer.valueOf(args[2]);
        final FriendListResult result = new FriendListResult();
        Context ctx = contextRef.get();
        if (ctx == null) {
            return null;
        }
        FitnessPalsSettings fs = FitnessPalsSettings.load(ctx);
        if (!fs.isLoggedIn()) {
            return null;
        }

        if (MemberSearchTask.this.isCancelled()) {
            return null;
        }

        // Resetting the shared state here means the text search below reads nextAnchor equal to
        // the caller's anchor, and resultCode reads 0 unless a response changes it.
        loading = true;
        resultCode = 0;
        nextAnchor = anchor;
        if (mode == 0) {
            long uid = 0;
            try {
                // A non-numeric id leaves uid at 0, and the search is still sent with that value.
                uid = Long.valueOf(modeStr);
            } catch (Exception e) { }
            ApiRequest apiRequest = TeamApiRequest.searchUid(uid, new ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    ApiError error = response.getError();
                    // result code 4 is handled like a successful response
                    if (error != null && error.resultCode != 4) {
                        // Stored in the static field so onPostExecute reports it to the callback.
                        resultCode = error.resultCode;
                        // Code 3 is recorded but shows no toast; every other error code except 4
                        // shows one unless the task was cancelled.
                        if (resultCode != 3 && !MemberSearchTask.this.isCancelled()) {
                            // Toasts need a Context and the UI thread, so only an Activity context
                            // gets an error message; the outer runnable posts the inner one, and
                            // Activity.runOnUiThread runs it at once when already on the UI
                            // thread.
                            if (ctx != null && ctx instanceof Activity) {
                                ((Activity)ctx).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((Activity)ctx).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Codes 6, 20 and 21 get their own text; any other
                                                // code gets the generic network error with the code
                                                // appended, e.g. code 9 gives the network error text
                                                // followed by " (9)". The no-connection check runs
                                                // last, so it overrides all of these.
                                                String msg = String.format("%s (%d)", ctx.getString(R.string.message_network_error), resultCode);
                                                switch (resultCode) {
                                                    case 6:
                                                        msg = ctx.getString(R.string.alert_login_expired);
                                                        break;
                                                    case 20:
                                                        msg = ctx.getString(R.string.complete_profile_first);
                                                        break;
                                                    case 21:
                                                        msg = ctx.getString(R.string.facebook_profile_unverified);
                                                        break;
                                                }
                                                if (!CommonUtils.isNetworkConnected(ctx)) {
                                                    msg = ctx.getString(R.string.alert_connection_failed);
                                                }
                                                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                        // Code 6 clears the stored access token after the message has been queued,
                        // so later requests no longer send the expired one.
                        if (resultCode == 6) {
                            NetAccessToken.save(null);
                        }
                        return;
                    }

                    JSONObject json = response.getJson();
                    if (json == null) {
                        return;
                    }
                    try {
                        long rc = json.getLong("result");
                        // A missing "next_anchor" means no further page and sets the shared anchor
                        // to 0; result.nextAnchor then stays 0 from the constructor.
                        if (json.has("next_anchor")) {
                            nextAnchor = json.getInt("next_anchor");
                            result.nextAnchor = nextAnchor;
                        } else {
                            nextAnchor = 0;
                        }
                        if (json.has("total")) {
                            total = json.getInt("total");
                            result.total = total;
                        }
                        // A non-zero result other than 4 with no next page returns with no items
                        // and leaves resultCode and loading at the values they had before this
                        // response. For example, result 5 without next_anchor leaves resultCode at
                        // 0. With a next page, the data is parsed anyway.
                        if (rc != 0 && rc != 4 && nextAnchor == 0) {
                            return;
                        }
                        JSONArray jsonList = json.getJSONArray("data");
                        // Cancellation is checked per element, so a cancelled task stops with the
                        // items added so far.
                        for (int i = 0; i < jsonList.length(); i++) {
                            if (MemberSearchTask.this.isCancelled()) {
                                return;
                            }
                            JSONObject jsonFriend = jsonList.getJSONObject(i);
                            FriendItem friend = parseFriendItem(jsonFriend);
                            // Elements that parseFriendItem rejects are skipped rather than
                            // failing the whole page.
                            if (friend != null) {
                                result.items.add(friend);
                            }
                        }
                        result.nextAnchor = nextAnchor;
                        // More pages remain while the server says 4 or gives a non-zero anchor.
                        // For example, result 0 with next_anchor 20 sets loading true and the next
                        // page starts at 20, while result 0 with no anchor sets it false.
                        loading = rc == 4 || nextAnchor != 0;
                        resultCode = (int) rc;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                }

            });
            if (apiRequest != null) {
                apiRequest.send();
            }
        } else if (mode == 1) {
            // Sends only while the shared loading flag is set; the reset above set it true earlier
            // in this same call.
            if (loading) {
                // Uses the shared nextAnchor as the page start and asks for 10 members per page.
                // The callback repeats the uid search's error and parsing steps, except that
                // result.nextAnchor is set only when the reply has "next_anchor".
                ApiRequest apiRequest = TeamApiRequest.searchMember(modeStr, nextAnchor, 10, new ResponseCallback() {

                    @Override
                    public void onCompleted(ApiResponse response) {
                        ApiError error = response.getError();
                        // result code 4 is handled like a successful response
                        if (error != null && error.resultCode != 4) {
                            resultCode = error.resultCode;
                            if (resultCode != 3 && !MemberSearchTask.this.isCancelled()) {
                                if (ctx != null && ctx instanceof Activity) {
                                    ((Activity)ctx).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((Activity)ctx).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String msg = String.format("%s (%d)", ctx.getString(R.string.message_network_error), resultCode);
                                                    switch (resultCode) {
                                                        case 6:
                                                            msg = ctx.getString(R.string.alert_login_expired);
                                                            break;
                                                        case 20:
                                                            msg = ctx.getString(R.string.complete_profile_first);
                                                            break;
                                                        case 21:
                                                            msg = ctx.getString(R.string.facebook_profile_unverified);
                                                            break;
                                                    }
                                                    if (!CommonUtils.isNetworkConnected(ctx)) {
                                                        msg = ctx.getString(R.string.alert_connection_failed);
                                                    }
                                                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                            if (resultCode == 6) {
                                NetAccessToken.save(null);
                            }
                            return;
                        }

                        JSONObject json = response.getJson();
                        if (json == null) {
                            return;
                        }
                        try {
                            long rc = json.getLong("result");
                            if (json.has("next_anchor")) {
                                nextAnchor = json.getInt("next_anchor");
                                result.nextAnchor = nextAnchor;
                            } else {
                                nextAnchor = 0;
                            }
                            if (json.has("total")) {
                                total = json.getInt("total");
                                result.total = total;
                            }
                            if (rc != 0 && rc != 4 && nextAnchor == 0) {
                                return;
                            }
                            JSONArray jsonList = json.getJSONArray("data");
                            for (int i = 0; i < jsonList.length(); i++) {
                                if (MemberSearchTask.this.isCancelled()) {
                                    return;
                                }
                                JSONObject jsonFriend = jsonList.getJSONObject(i);
                                FriendItem friend = parseFriendItem(jsonFriend);
                                if (friend != null) {
                                    result.items.add(friend);
                                }
                            }
                            loading = rc == 4 || nextAnchor != 0;
                            resultCode = (int) rc;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                    }

                });
                
  				// Cleared before sending, so until a successful response sets it again from result
  				// 4 or a non-zero anchor, the shared state reads as having no further page.
  				loading = false;
				if (apiRequest != null) {
					apiRequest.send();
				}

				// A task cancelled during the request returns null; AsyncTask then calls
				// onCancelled instead of onPostExecute, so the callback is not invoked.
				if (isCancelled()) {
					return null;
				}
			}

		}
		
		return result;
	}

	@Override
	protected void onPostExecute(final FriendListResult result) {
        Context ctx = contextRef.get();
        // Both branches pass the static resultCode, so the callback must accept a null result,
        // which arrives when doInBackground found no context or no login.
        if (ctx == null  || result == null || result.items == null) {
            if (callback != null) {
                callback.onResult(resultCode, result);
            }
            return;
        }
        if (callback != null) {
            callback.onResult(resultCode, result);
        }

    }
    /**
     * Holds one page: the members parsed, the anchor for the next page (0 when there is none) and
     * the server's total, which stays 0 when the reply has no "total".
     */
    public static class FriendListResult {
        public ArrayList<FriendItem> items;
        public int nextAnchor;
        public int total;

        public FriendListResult() {
            this.items = new ArrayList<>();
            nextAnchor = 0;
            total = 0;
        }
    }

    /**
     * Called on the UI thread from onPostExecute; resultCode is the server's "result" or error
     * code, or 0 when no response changed it.
     */
    public interface FriendListCallback {
        void onResult(int resultCode, FriendListResult result);
    }

}
