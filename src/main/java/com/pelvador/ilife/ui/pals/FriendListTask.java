/*
 * Collects the user's friend list in the background, in pages of 20, and hands the whole list to a
 * callback on the UI thread. Each loop pass clears hasMore and sends one request. It then relies
 * on the response callback to have parsed that page into the shared list and set hasMore again by
 * the time send() returns.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListTask extends AsyncTask<String, Void, List<FriendItem>> {

    private static String TAG = FriendListTask.class.getSimpleName();
    /**
     * Static, so hasMore and lastResult are shared by every FriendListTask instance; each run
     * resets them at its start.
     */
    private static boolean hasMore;
    private static long lastResult;
    private WeakReference<Context> contextRef;
    private FriendListCallback listener;

    public FriendListTask(Context context, FriendListCallback listener) {
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
    }

    @Override
    protected List<FriendItem> doInBackground(String... strings) {
        Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }
        List<FriendItem> list = new ArrayList<FriendItem>();
        hasMore = true;
        lastResult = 0;
        final int PAGE_SIZE = 20;
        int offset = 0;

        while (hasMore) {
            ApiRequest request = UserApiRequest.getFriends(offset, PAGE_SIZE, new ApiRequest.ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    ApiError error = response.getError();
                    // An error whose code is 4 falls through and is parsed like a normal page; any
                    // other error ends paging because hasMore is still false.
                    if (error != null && error.resultCode != 4) {
                        lastResult = error.resultCode;
                        return;
                    }
                    JSONObject root = response.getJson();
                    try {
                        long result = root.getLong("result");
                        // A result other than 0 or 4 leaves the page unread and hasMore false,
                        // which ends the loop.
                        if (result != 0 && result != 4) {
                            return;
                        }

                        JSONArray data = root.getJSONArray("data");
                        for (int i = 0; i < data.length(); ++i) {
                            JSONObject obj = data.getJSONObject(i);
                            FriendItem FriendItem = com.pelvador.ilife.ui.pals.FriendItem.fromServerJson(obj);
                            if (FriendItem != null) {
                                list.add(FriendItem);
                            }

                            if (isCancelled()) {
                                return;
                            }
                        }

                        // Only result 4 asks for another page.
                        hasMore = result == 4;
                        lastResult = result;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Cleared before each send, so an error, a parse failure or a cancel inside the
            // callback ends the loop.
            hasMore = false;
            if (request != null) {
                request.send();
            }
            if (hasMore) {
                // Example: a page with result 4 followed by one with result 0 requests offsets 0
                // and then 20.
                offset += PAGE_SIZE;
            }

            // On cancel, the pages gathered so far are dropped; AsyncTask then calls onCancelled
            // rather than onPostExecute.
            if (isCancelled()) {
                return null;
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<FriendItem> result) {
        if (this.listener != null) {
            this.listener.onFriendsLoaded(result);
        }
    }

    public interface FriendListCallback {
        void onFriendsLoaded(List<FriendItem> list);
    }
}
