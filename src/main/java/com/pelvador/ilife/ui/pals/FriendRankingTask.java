/*
 * Builds a friends leaderboard in the background in two paged server passes. The first pass loads
 * the friend list, which replaces the saved friend cache and removes chat records of friends no
 * longer listed. The second loads the ranking for the requested period and factor, and its figures
 * are merged into entries built from that list plus the signed-in user. Friends whose avatar URL
 * changed against the cache are kept in a static list, so onPostExecute can start one sticker
 * download each before handing the store and the last result code to the callback. The paging
 * flag, the result code and that list are static, so every instance of this task shares them.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous friend ranking task. 1. load fitness friends and update the
 * friend cache. 2. sticker download tasks. 3. load ranking,
 * and build final results.
 */
public class FriendRankingTask extends AsyncTask<String, Void, LeaderboardStore> {
    private static String TAG = FriendRankingTask.class.getSimpleName();
    /**
     * Friends found both in the server list and in the old cache whose picture URL differs;
     * doInBackground fills it and onPostExecute reads it. It is reassigned only when the server
     * list is non-empty.
     */
    private static ArrayList<FriendItem> rankedFriends = null;// users who have
    // been changed
    // avatars.
    private static boolean hasMore;
    /**
     * Last result code from the server passes, reported to the callback; 0 marks a final clean
     * page and 4 a page with more to follow.
     */
    private static int resultCode = 0;

    private static String KEY_CALORIES = "calories";
    private static String KEY_STEPS = "steps";
    private static String KEY_DISTANCE = "distance";
    private static String KEY_ORDER = "order";

    /**
     * Held weakly so a pending task does not keep the Context alive; once the Context is
     * collected, doInBackground returns null and onPostExecute starts no sticker downloads.
     */
    private WeakReference<Context> contextRef = null;
    private FriendRankingCallback callback = null;
    /**
     * Loaded at construction; doInBackground swaps in the new list after saving it, so
     * parseFriend, called in the second pass, reads names from the fresh list.
     */
    private FriendCache friendCache = null;

    private FitnessPalsSettings account;

    public FriendRankingTask(Context context, FriendRankingCallback callback) {
        this.contextRef = new WeakReference<Context>(context);
        this.callback = callback;
        friendCache = FriendCache.load(context);
        account = FitnessPalsSettings.load(context);
    }

    /**
     * Turns one ranking row into an entry. The uid, steps, calories, distance and order keys are
     * all required, and a missing one makes it return null so the caller skips the row. The name
     * and gender come from the friend cache, or from the account when the uid matches the
     * signed-in user id as text ignoring case; otherwise they are not assigned here.
     */
    private LeaderboardEntry parseFriend(JSONObject jsonFriend) {
        try {
            LeaderboardEntry entry = new LeaderboardEntry();
            entry.uid = jsonFriend.getLong("uid");
            entry.steps = jsonFriend.getLong(KEY_STEPS);
            entry.calories = jsonFriend.getLong(KEY_CALORIES);
            entry.distance = jsonFriend.getLong(KEY_DISTANCE);
            entry.order = jsonFriend.getInt(KEY_ORDER);

            FriendItem item = friendCache.findById(entry.uid);
            if (item != null) {
                entry.name = item.userName;
                entry.gender = item.gender;
                return entry;
            }

            if (account.userId.equalsIgnoreCase(String.valueOf(entry.uid))) {
                entry.name = account.userName;
                entry.gender = account.gender;
            }
            return entry;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected LeaderboardStore doInBackground(String... params) {
        // The Context is needed later to save the cache and remove messages, so without it the
        // task ends at once.
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        // check if we have logged in
        if (!account.isLoggedIn()) {
            return null;
        }

        // params[0] must be JSON object text holding factor, start, end and type; text that does
        // not parse ends the task with a null store.
        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject(params[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonParams == null) {
            return null;
        }

        String factor = "";
        long start = 0;
        long end = 0;
        // A missing key skips the rest of this block, leaving factor empty and start and end at 0
        // while the task carries on.
        try {
            factor = jsonParams.getString("factor");
            long startParam = jsonParams.getLong("start");
            long endParam = jsonParams.getLong("end");
            jsonParams.getInt("type");

            // timezone offset
            String statCate = PalsHelper.toStatCategory(factor);
            // Every category but workout is shifted by the local timezone offset: with startParam
            // 1000 and an offset of 3600, start becomes 4600, while a workout keeps 1000.
            boolean dailyGoal = !statCate.equalsIgnoreCase("workout");
            start = startParam + (dailyGoal ? PalsHelper.getTimezoneOffsetSeconds() : 0);
            end = (dailyGoal ? PalsHelper.getTimezoneOffsetSeconds() : 0) + endParam;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Collects the server friend pages, or copies of the cached friends when a page fails.
        ArrayList<FriendItem> list = new ArrayList<FriendItem>();
        // Both flags are static, so each run resets them before paging.
        hasMore = true;
        resultCode = 0;

        // pagination
        int offset = 0;
        // Pages of 20 friends at offsets 0, 20, 40 and so on, for as long as the server keeps
        // answering result 4.
        int limit = 20;
        do {
            ApiRequest request = UserApiRequest.getFriends(offset, limit, new ApiRequest.ResponseCallback() {

                @Override
                public void onCompleted(ApiResponse response) {
                    ApiError error = response.getError();
                    if (error != null) {
                        // An error other than code 4 keeps its code, fills the list from the cache
                        // and ends paging; code 4 still goes on to read the JSON.
                        if(error.resultCode != 4) {
                            resultCode = error.resultCode;
                            for (int i = 0; i < friendCache.size(); i++) {
                                FriendItem item = new FriendItem(friendCache.get(i));
                                list.add(item);
                            }
                            return;
                        }
                    }

                    JSONObject jsonResult = response.getJson();
                    try {
                        long result = jsonResult.getLong("result");
                        // Any result other than 0 or 4 drops the page and, with hasMore left
                        // false, ends paging with resultCode unchanged.
                        if (result != 0 && result != 4) {
                            return;
                        }

                        JSONArray data = jsonResult.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            if (isCancelled()) {
                                return;
                            }

                            JSONObject jsonFriend = data.getJSONObject(i);
                            FriendItem item = FriendItem.fromServerJson(jsonFriend);
                            if (item != null) {
                                list.add(item);
                            }
                        }
                        // result 4 means more pages are available
                        hasMore = (result == 4);
                        resultCode = (int) result;// last error update
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // a page of another shape is no friend list: fall back to the cached list
                        list.clear();
                        for (int i = 0; i < friendCache.size(); i++) {
                            list.add(new FriendItem(friendCache.get(i)));
                        }
                    }

                }

            });

            // Cleared before send() so the loop goes on only when a callback has set it back to
            // true by the time send() returns; a null request also ends paging.
            hasMore = false;// force stop
            if (request != null) {
                request.send();
            }
            if (hasMore) {
                offset += limit;
            }

            // Checked after each page, so a cancelled task returns null without touching the saved
            // cache or chat records.
            if (isCancelled()) {
                return null;
            }

        } while (hasMore);

        // get friend's sticker tasks
        if (list.size() > 0) {
            // New friends absent from the old cache are not queued here; only known friends with a
            // changed picture URL are.
            rankedFriends = new ArrayList<FriendItem>();
            for (int i = 0; i < list.size(); i++) {
                FriendItem item = list.get(i);
                FriendItem cache = friendCache.findById(item.userId);
                // check pic url
                if (cache != null && !cache.picUrl.equalsIgnoreCase(item.picUrl)) {
                    rankedFriends.add(item);
                }
            }
        }

        // remove chat records of friends that are no longer in the friend list (a friend new to the
        // cache keeps hers: what her chat page read before is stored on the phone alone)
        FriendCache listed = new FriendCache(list);
        // This compares against the old cache, so it must run before friendCache is replaced
        // below.
        for (int i = 0; i < friendCache.size(); i++) {
            FriendItem item = friendCache.get(i);
            if (listed.findById(item.userId) == null) {
                PalsHelper.removeUserMessages(context, item.userId);
            }
        }

        // update cache
        FriendCache cache = new FriendCache(list);
        // Saved even when the list came from the cache fallback or is empty, so the stored cache
        // matches this run's list.
        FriendCache.save(context, cache);
        friendCache = cache;

        // patch name from cache
        LeaderboardStore store = new LeaderboardStore();
        // The signed-in user gets an entry built from the profile when the store holds none for
        // that id.
        LeaderboardEntry self = store.findByUid(account.userId);
        if (self == null) {
            self = LeaderboardEntry.fromProfile(account);
            store.addEntry(self);
        }

        // Each friend gets an entry with id, name and gender; an entry already present only has
        // its name refreshed.
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                FriendItem item = list.get(i);
                LeaderboardEntry record = store.findByUid(item.userId);
                if (record == null) {
                    record = new LeaderboardEntry();
                    record.uid = item.userId;
                    record.name = item.userName;
                    record.gender = item.gender;
                    store.addEntry(record);
                } else {
                    record.name = item.userName;
                }
            }
        }

        // The entries are reset to friend-list order, with the user's own entry added last.
        ArrayList<LeaderboardEntry> entries = new ArrayList<LeaderboardEntry>();
        for (int i = 0; i < list.size(); i++) {
            LeaderboardEntry entry = store.findByUid(list.get(i).userId);
            if (entry != null) {
                entries.add(entry);
            }
        }
        entries.add(self);
        store.setEntries(entries);

        // rank friends
        final ArrayList<LeaderboardEntry> rankList = new ArrayList<LeaderboardEntry>();
        // Second pass: the same reset and paging as for friends, now over leaderboard rows for the
        // adjusted period, category and factor.
        resultCode = 0;
        hasMore = true;
        offset = 0;
        limit = 20;
        do {
            ApiRequest request = UserApiRequest.queryLeaderBoard(start, end,
                    PalsHelper.toStatCategory(factor), factor,
                    0, offset, limit,
                    new ApiRequest.ResponseCallback() {

                        @Override
                        public void onCompleted(ApiResponse response) {
                             ApiError error = response.getError();
                            if (error != null) {
                                // An error other than code 4 keeps its code and ends paging, and
                                // that nonzero code also skips the merge below.
                                if(error.resultCode != 4) {
                                    resultCode = error.resultCode;
                                    return;
                                }
                            }

                            JSONObject jsonResult = response.getJson();
                            try {
                                long result = jsonResult.getLong("result");
                                if (result != 0 && result != 4) {
                                    return;
                                }

                                // A page without a data array counts as an empty page, yet it
                                // still updates the result code and paging flag.
                                JSONArray data = null;
                                try {
                                    data = jsonResult.getJSONArray("data");
                                } catch (JSONException e) {
                                    // no data
                                }

                                if (data != null) {
                                    for (int i = 0; i < data.length(); i++) {
                                        if (isCancelled()) {
                                            return;
                                        }

                                        JSONObject jsonFriend = data.getJSONObject(i);
                                        LeaderboardEntry record = parseFriend(jsonFriend);
                                        if (record != null) {
                                            rankList.add(record);
                                        }
                                    }
                                }
                                // After a clean final page this is 0, which the merge below
                                // requires.
                                resultCode = (int) result;// last result
                                hasMore = (result == 4);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    });

            hasMore = false;// force stop
            if (request != null) {
                request.send();
            }
            if (hasMore) {
                offset += limit;
            }

            if (isCancelled()) {
                return null;
            }

        } while (hasMore);

        // merge "ranked list" into "friend list"
        if (resultCode == 0) {
            for (int i = 0; i < rankList.size(); i++) {
                LeaderboardEntry rankedEntry = rankList.get(i);
                LeaderboardEntry entry = store.findByUid(rankedEntry.uid);
                if (entry != null) {
                    entry.distance = rankedEntry.distance;
                    entry.calories = rankedEntry.calories;
                    entry.steps = rankedEntry.steps;
                    entry.order = rankedEntry.order;
                    // patch name
                    entry.name = rankedEntry.name;
                    entry.gender = rankedEntry.gender;
                } else {
                    store.addEntry(rankedEntry);
                }
            }
        }

        // sort entries by factors
        store.setSortKey(account.competitionType);

        return store;
    }

    @Override
    protected void onPostExecute(LeaderboardStore entries) {
        // A missing context or store still reaches the callback with the result code, but no
        // sticker downloads start.
        Context context = contextRef.get();
        if (context == null || entries == null) {
            if (callback != null) {
                callback.onRanked(resultCode, entries);
            }
            return;
        }

        // take tasks for sticker download
        if (rankedFriends != null) {
            // One sticker task per changed-avatar friend, each given the new picture URL; a task
            // that cannot start is logged and skipped so the rest still run.
            for (int i = 0; i < rankedFriends.size(); i++) {
                FriendItem item = rankedFriends.get(i);
                AsyncTask<String, Void, Bitmap> task = new PalsHelper.StickerLoadTask(context, item.userId, null);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Starts each sticker download in the background without waiting, so
                        // the callback may fire before they finish.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.picUrl);
                    } else {
                        task.execute(item.picUrl);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                }
            }
        }

        if (callback != null) {
            callback.onRanked(resultCode, entries);
        }
    }

    /**
     * The ranking task callback.
     */
    public interface FriendRankingCallback {

        /**
         * Called when the ranking is completed.
         *
         * @param result the last result code
         * @param store the ranked entries
         */
        void onRanked(int result, LeaderboardStore store);
    }
}
