/*
 * Refreshes the friend list and the leaderboard on a background thread, using a JSON string that
 * gives the factor, start, end and period type. It pages through the server's friends twenty at a
 * time and falls back to the FriendCache on errors. It then saves the new cache, deletes chat
 * messages of dropped friends and rebuilds the stored leaderboard for the user and those friends.
 * A second paged query fetches leaderboard values, which are merged and saved only when the final
 * code is 0; stickers are then reloaded for friends whose picture URL changed. Both loops rely on
 * the response callbacks setting hasMore and resultCode before send() returns.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSyncTask extends AsyncTask<String, Void, LeaderboardStore>
{

    /**
     * Gets the latest resultCode and the leaderboard, which is null when doInBackground stopped
     * early.
     */
    public static interface SyncListener
    {
        void onResult(int resultCode, LeaderboardStore leaderboardStore);
    }

    /**
     * Written by the response callbacks and read by the paging loops: hasMore requests one more
     * page, and resultCode keeps the latest server or error code.
     */
    private static boolean hasMore;
    /**
     * Friends whose fetched picture URL differs from the cached one; their stickers are loaded at
     * the end of doInBackground.
     */
    private static ArrayList<FriendItem> updatedFriends;
    private static int resultCode;

    private static String TAG = FriendSyncTask.class.getSimpleName();
    private static String CALORIES_KEY = "calories";
    private static String STEPS_KEY = "steps";
    private static String DISTANCE_KEY = "distance";
    private static String ORDER_KEY = "order";


    private WeakReference<Context> contextRef;
    private ArrayList<WeakReference<ImageView>> imageViews = null;
    private ArrayList<WeakReference<TextView>> textViews = null;
    private SyncListener listener;

    /**
     * Starts as the cache loaded at construction. doInBackground compares it with the fetched
     * friends and then swaps in the new cache, which parseFriend uses for names.
     */
    private FriendCache friendManager;
    /**
     * Supplies the user id, name and gender for the user's own entry, plus the competition type
     * used for sorting.
     */
    private FitnessPalsSettings account;

    public FriendSyncTask(Context context, SyncListener listener) {
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
        friendManager = FriendCache.load(context);
        account = FitnessPalsSettings.load(context);

    }




    /**
     * Builds one entry from a server item. A missing uid, steps, calories, distance or order field
     * makes it return null, and the caller skips the item. The name comes from the friend cache,
     * or from the account when the uid matches account.userId ignoring case; any other uid keeps
     * an entry without name or gender.
     */
    private LeaderboardEntry parseFriend(JSONObject json) {
        try {
            LeaderboardEntry entry = new LeaderboardEntry();
            long uid = json.getLong("uid");
            entry.uid = uid;
            entry.steps = json.getLong(STEPS_KEY);
            entry.calories = json.getLong(CALORIES_KEY);
            entry.distance = json.getLong(DISTANCE_KEY);
            entry.order = json.getInt(ORDER_KEY);

            // lookup name
            FriendItem friendItem = friendManager.findById(uid);
            if (friendItem != null) {
                entry.name = friendItem.userName;
                entry.gender = friendItem.gender;
            } else {
                if(!account.userId.equalsIgnoreCase(String.valueOf(uid)))
                    return entry;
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

        // The context is only weakly held, so the task stops if it has been collected.
        Context context = contextRef.get();
        if (context == null) {
            // already destroyed
            return null;
        }

        if(!account.isLoggedIn()) return null;


        // parse activity parameters
        JSONObject json = null;
        try {
            // params[0] must be the JSON parameter object; unparsable text ends the task with
            // null.
            json = new JSONObject(params[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json == null) {
            return null;
        }

        String cat = "";
        long startTime = 0;
        long endTime = 0;
        long startTimeGm = 0;
        long endTimeGm = 0;
        int selectedTime = 0;

        try {
            cat = json.getString("factor");

            startTime = json.getLong("start");
            endTime = json.getLong("end");
            selectedTime = json.getInt("type");

            // Unless the category maps to workout, the server window is shifted by the timezone
            // offset. With start 1000 and an offset of 3600, the query sends 4600, while startTime
            // stays 1000 for the saved leaderboard.
            startTimeGm = startTime;
            endTimeGm = endTime;
            if(!(PalsHelper.toStatCategory(cat).equalsIgnoreCase("workout")))
            {
                startTimeGm += PalsHelper.getTimezoneOffsetSeconds();
                endTimeGm += PalsHelper.getTimezoneOffsetSeconds();
            }


        } catch (JSONException e) {
            // A missing field gives a zero window and period type 1; cat or startTime may still
            // hold values read before the failure.
            e.printStackTrace();
            startTimeGm = 0;
            endTimeGm = 0;
            selectedTime = 1;

        }

        if (isCancelled()) {
            return null;
        }

        // query friends
        ArrayList<FriendItem> friendList = new ArrayList<>();
        hasMore = true;
        resultCode = 0;
        int offset = 0;
        while (hasMore) {
            ApiRequest apiRequest = UserApiRequest.getFriends(offset, 20, new ApiRequest.ResponseCallback() {
                @Override
                public void onCompleted(final ApiResponse response) {
                    ApiError error = response.getError();
                    // An error carrying code 4 still has its JSON body read like a successful
                    // page.
                    if (error == null || (error.resultCode == 4)) {

                        JSONObject json = response.getJson();

                        try {

                            long result = json.getLong("result");

                            if (result == 0 ||
                                    result == 4) {
                                JSONArray friends = json.getJSONArray("data");
                                for (int i = 0; i < friends.length(); i++) {

                                    // Returning here leaves hasMore false, so the outer loop
                                    // notices the cancellation right after send() and returns
                                    // null.
                                    if (isCancelled()) {
                                        return;
                                    }

                                    JSONObject userObj = friends.getJSONObject(i);
                                    // Items that FriendItem.fromServerJson rejects are skipped.
                                    FriendItem friendItem = FriendItem.fromServerJson(userObj);
                                    if (friendItem != null) {
                                        friendList.add(friendItem);
                                    }
                                }

                                // result 4: more pages are available
                                hasMore = (result == 4) ? true : false;
                                resultCode = (int) result;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // a page of another shape is no friend list: fall back to the local database
                            friendList.clear();
                            for (int i = 0; i < friendManager.size(); i++) {
                                friendList.add(new FriendItem(friendManager.get(i)));
                            }
                        }
                    } else {

                        // On an error the friends read so far are replaced by the whole local
                        // cache and hasMore stays false.
                        resultCode = error.resultCode;
                        // fallback to local database
                        friendList.clear();
                        for (int i = 0; i < friendManager.size(); i++) {
                            FriendItem friendItem = new FriendItem(friendManager.get(i));
                            friendList.add(friendItem);
                        }

                    }
                }
            });

            // hasMore is cleared before each send(), and only a page with result 4 sets it again.
            // Pages therefore go to offsets 0, 20, 40 and so on, until a page returns 0 or an
            // error ends the loop.
            hasMore = false;
            if (apiRequest != null) {
                apiRequest.send();
            }

            if (hasMore) {
                offset += 20;
            }

            if (isCancelled()) {
                return null;
            }
        }


        // clear no photo stickers
        for (int i = 0; i < friendManager.size(); i++) {
            FriendItem friend = friendManager.get(i);
            // Clearing picUrl makes the comparison below treat these friends as changed, so their
            // sticker is reloaded unless the fetched URL is empty too.
            if (!PalsHelper.hasPhotoSticker(context, friend.userId)) {
                friend.picUrl = "";
            }
        }

        // see if friend has updated photo, we will make a chat sticker if needed
        // this must be executed before new FriendCache is saved
        if (friendList.size() > 0) {
            updatedFriends = new ArrayList<>();
            for (int i = 0; i < friendList.size(); i++) {
                FriendItem friendItem = friendList.get(i);
                // Only friends already in the old cache are compared; new friends are not added to
                // updatedFriends.
                FriendItem cached = friendManager.findById(friendItem.userId);
                if (cached == null) {
                    continue;
                }
                if (!cached.picUrl.equalsIgnoreCase(friendItem.picUrl)) {
                    updatedFriends.add(friendItem);
                }
            }
        }
        // remove chat messages of friends that are no longer in the friend list (a friend new to the
        // cache keeps hers: what her chat page read before this sync is stored on the phone alone)
        FriendCache updatedCache = new FriendCache(friendList);
        // Checks the old cache against the new one, so a friend who was cached before and is
        // absent now has their stored messages removed.
        for (int i = 0; i < friendManager.size(); i++) {
            FriendItem friend = friendManager.get(i);
            if (updatedCache.findById(friend.userId) == null) {
                PalsHelper.removeUserMessages(context, friend.userId);
            }
        }
        FriendCache.save(context, updatedCache);
        // do we have friend changes?
        boolean friendChanges = (friendManager.size() == friendList.size()) ? false : true;
        for (int i = 0; i < friendList.size(); i++) {
            if (friendManager.findById(friendList.get(i).userId) == null) {
                friendChanges = true;
            }
        }

        // save account gender and nick name
        FitnessPalsSettings.saveSettings(context, account);

        // From here on, parseFriend resolves names against the freshly fetched friends.
        friendManager = updatedCache;

        // A period start that differs from the one LeaderboardStore saved for this period type
        // also counts as a change.
        if (startTime != LeaderboardStore.getSavedTime(context, selectedTime)) {
            friendChanges = true;
        }

        LeaderboardStore leaderboard = LeaderboardStore.loadLeaderboard(context, startTime, selectedTime);

        // add account
        LeaderboardEntry entry = leaderboard.findByUid(account.userId);
        // A missing own entry is created from the profile and counts as a change; an existing one
        // only gets its name and gender refreshed.
        if (entry == null) {
            entry = LeaderboardEntry.fromProfile(account);
            leaderboard.addEntry(entry);
            friendChanges = true;
        } else {
            entry.gender = account.gender;
            entry.name = account.userName;
        }
        LeaderboardEntry accountEntry = entry;


        if (friendList.size() > 0) {
            for (int i = 0; i < friendList.size(); i++) {
                FriendItem friendItem = friendList.get(i);
                LeaderboardEntry entry2 = leaderboard.findByUid(friendItem.userId);
                // New friends get an entry with name and gender but no values; existing entries
                // only have their name updated.
                if (entry2 == null) {
                    entry2 = new LeaderboardEntry();
                    entry2.uid = friendItem.userId;
                    entry2.name = friendItem.userName;
                    entry2.gender = friendItem.gender;
                    leaderboard.addEntry(entry2);
                } else {
                    entry2.name = friendItem.userName;
                }
            }
        }

        // filter out old entries do not match current user friends
        ArrayList<LeaderboardEntry> entries = new ArrayList<>();
        // The kept entries follow the fetched friend order, with the user's own entry last; all
        // others are dropped. If the fetch fell back, friendList holds the cached friends, so
        // their entries stay.
        for (int i = 0; i < friendList.size(); i++) {
            FriendItem item = friendList.get(i);
            LeaderboardEntry leaderboardEntry = leaderboard.findByUid(item.userId);
            if (leaderboardEntry != null) {
                entries.add(leaderboardEntry);
            }
        }
        entries.add(accountEntry);

        // update leaderboard
        leaderboard.setEntries(entries);

        // query leaderboard
        ArrayList<LeaderboardEntry> friends = new ArrayList<LeaderboardEntry>();

        // Period type 0 uses anchor slot 1, and any other type uses slot 2.
        FitnessPalsSettings.FitnessAnchor anchor = FitnessPalsSettings.FitnessAnchor.forIndex(context, (selectedTime == 0) ? 1 : 2);

        // Reset so the code checked after the loop comes only from the leaderboard pages.
        resultCode = 0;
        hasMore = true;
        offset = 0;

        if (isCancelled()) {
            return null;
        }

        while (hasMore) {
            // The saved anchor is sent only when nothing changed; otherwise 0 is sent in its
            // place.
            ApiRequest leaderboardRequest = UserApiRequest.queryLeaderBoard(startTimeGm, endTimeGm,
                    PalsHelper.toStatCategory(cat), cat,
                    (friendChanges) ? 0 : anchor.anchor, offset, 20,
                    new ApiRequest.ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    ApiError error = response.getError();
                    // An error other than 4 records its code, and paging stops because hasMore was
                    // cleared before send().
                    if (error != null && error.resultCode != 4) {
                        resultCode = error.resultCode;
                        return;
                    }
                    JSONObject json = response.getJson();
                    try {
                        long result = json.getLong("result");
                        if (result == 0 || result == 4) {
                            JSONArray items;
                            try {
                                items = json.getJSONArray("data");
                            } catch (JSONException ignored) {
                                items = null;
                            }
                            if (items != null) {
                                if (isCancelled()) {
                                    return;
                                }

                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject friendObj = items.getJSONObject(i);
                                    LeaderboardEntry item = parseFriend(friendObj);
                                    if (item != null) {
                                        friends.add(item);
                                    }
                                }
                            }
                            try {
                                // Each page's anchor replaces the previous one; it is persisted
                                // only if the final result is 0.
                                anchor.anchor = json.getLong("anchor");
                            } catch (JSONException ignored) {
                            }
                            resultCode = (int) result;
                            hasMore = (result == 4) ? true : false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            hasMore = false;
            if (leaderboardRequest != null) {
                leaderboardRequest.send();
            }

            if (hasMore) {
                offset += 20;
            }

            if (isCancelled()) {
                return null;
            }
        }


        // Values are merged and saved only when the last page returned 0. Otherwise the
        // leaderboard built above is still returned without them.
        if (resultCode == 0) {
            FitnessPalsSettings.FitnessAnchor.save(context, anchor);

            for (int i = 0; i < friends.size(); i++) {
                LeaderboardEntry friend = friends.get(i);
                // Fetched values overwrite the matching entry, and items for uids not yet in the
                // leaderboard are appended.
                LeaderboardEntry tryFound = leaderboard.findByUid(friend.uid);
                if (tryFound != null) {
                    tryFound.distance = friend.distance;
                    tryFound.calories = friend.calories;
                    tryFound.steps = friend.steps;
                    tryFound.order = friend.order;
                    tryFound.name = friend.name;
                    tryFound.gender = friend.gender;
                } else {
                    leaderboard.addEntry(friend);
                }
            }

            LeaderboardStore.saveToPrefs(context, leaderboard, selectedTime);
        }

        // Sorting follows the account's competition type whether or not the query succeeded.
        leaderboard.setSortKey(account.competitionType);

        if (updatedFriends != null) {
            for (int i = 0; i < updatedFriends.size(); i++) {
                FriendItem friend = updatedFriends.get(i);
                PalsHelper.StickerLoadTask loader = new PalsHelper.StickerLoadTask(context, friend.userId, null);
                // From API 11, execute() runs tasks one at a time on a shared serial executor. If
                // this task runs there, a sticker task queued behind it could not start while
                // get() waits, so the thread pool is used instead.
                if (Build.VERSION.SDK_INT >= 11) {
                    loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, friend.picUrl);
                } else {
                    loader.execute(friend.picUrl);
                }

                try {
                    // This waits on the background thread until each sticker has loaded, one
                    // friend after another.
                    loader.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }

        return leaderboard;
    }

    @Override
    protected void onPostExecute(LeaderboardStore leaderboardStore) {
        Context context = contextRef.get();
        // A null store comes from an early exit in doInBackground (no context, logged out, bad
        // parameters); the listener still gets it, along with the current resultCode.
        if (context == null || leaderboardStore == null) {
            if (listener != null) {
                listener.onResult(resultCode, leaderboardStore);
            }
            return;
        }

        if (listener != null) {
            listener.onResult(resultCode, leaderboardStore);
        }


    }

}
