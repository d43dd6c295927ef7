/*
 * Collects other users through a two-step shake exchange and returns them as PalRecord entries.
 * loadInBackground sends a start request that yields an anchor, waits about ten seconds, then
 * sends an end request with that anchor. It parses the returned users, skipping repeated uids,
 * then runs a StickerLoadTask for each user and waits for it. The list is sorted before it is
 * returned. The remaining overrides follow the same loader caching pattern as the leaderboard
 * loader, keeping the last list in users.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import app.util.CommonUtils;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalUserLoader extends AsyncTaskLoader<List<PalRecord>> {
    /**
     * Static, so it survives across loader instances. The code relies on send() filling it in
     * before the null check; if that does not happen, the load ends with no results.
     */
    private static Long anchor;

    /**
     * Compares scores as text with a locale Collator, arguments swapped for descending order.
     * Because the comparison works on characters, "9" sorts ahead of "10".
     */
    public final static Comparator<PalRecord> COLLATOR_COMPARATOR = new Comparator<PalRecord>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(PalRecord obj1, PalRecord obj2) {
            return collator.compare(String.valueOf(obj2.score), String.valueOf(obj1.score));
        }
    };

    /**
     * Last delivered list; onStartLoading replays it and onReset clears it.
     */
    List<PalRecord> users;

    public PalUserLoader(Context context) {
        super(context);
    }

    /**
     * Matches uid against each record's name, ignoring case; parseUsers uses it to drop repeated
     * uids.
     */
    private boolean containsUid(List<PalRecord> record, String uid) {
        for (int i = 0; i < record.size(); ++i) {
            PalRecord record1 = record.get(i);

            if (record1.name.equalsIgnoreCase(uid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each array element becomes a record whose name holds the uid. A uid already in the list is
     * skipped, and an element missing a required key is logged and left out.
     */
    private void parseUsers(JSONArray jsons, List<PalRecord> users)
    {
        for (int i = 0; i < jsons.length(); ++i) {
            JSONObject u = null;

            PalRecord record = new PalRecord();

            try {
                u = jsons.getJSONObject(i);

                record.name = u.getString("uid");

                if (containsUid(users, record.name)) {
                    continue;
                }

                record.rank = u.getInt("user_gender");
                record.avatarUrl = u.getString("user_name");
                record.note = u.getString("user_icon_url");
                // Every parsed record gets the same score of 1.
                record.score = 1;

                // app_lng is optional: without it description stays unset and the record is still
                // added.
                try {
                    String description = u.getString("app_lng");
                    record.description = description;
                }
                catch(Exception ex) {}

                users.add(record);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void deliverResult(List<PalRecord> entries) {
        if (isReset()) {
            if (entries != null) {
                releaseResult(entries);
            }
        }

        List<PalRecord> oldList = users;
        users = entries;

        if (isStarted()) {
            super.deliverResult(entries);
        }

        if (oldList != null) {
            releaseResult(oldList);
        }
    }

    @Override
    public List<PalRecord> loadInBackground() {
        final List<PalRecord> users = new ArrayList<PalRecord>();
        // Cleared at the start so an anchor from an earlier load cannot stand in for this one.
        anchor = null;

        ApiRequest request = UserApiRequest.startShake(10, 15, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                // Only an error-free response whose result is 0 sets anchor; any other response
                // leaves it null.
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");
                        if (result == 0) {
                            JSONObject data = json.getJSONObject("data");
                            anchor = data.getLong("anchor");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if (request != null) {
            request.send();
        }

        if (anchor == null) {
            return users;
        }

        // Wait up to ten seconds, stopping early if abandoned or offline.
        for (int i = 0; i < 10; ++i) {
            try {
                if (isAbandoned()) {
                    return users;
                }

                if (!CommonUtils.isNetworkConnected(getContext())) {
                    return users;
                }

                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The end response carries the users as a JSON array in data. A missing or empty array
        // leaves the list empty.
        ApiRequest request2 = UserApiRequest.endShake(anchor, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");
                        if (result == 0) {
                            JSONArray jsons = json.getJSONArray("data");

                            if (jsons != null && jsons.length() > 0) {
                                parseUsers(jsons, users);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if (request2 != null) {
            request2.send();
        }


        for (int i = 0; i < users.size(); ++i) {
            PalRecord u = users.get(i);
            // Only users with a non-empty note get a sticker load. name must parse as a long for
            // the task's id, and each get() waits for one load before the next starts.
            if (!TextUtils.isEmpty(u.note)) {
                AsyncTask<String, Void, Bitmap> task = new PalsHelper.StickerLoadTask(getContext(), Long.valueOf(u.name).longValue(), null);
                try {
                    Bitmap b = task.execute(u.note).get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }

        if (users.size() > 0) {
            Collections.sort(users, COLLATOR_COMPARATOR);
        }

        return users;
    }

    @Override
    public void onCanceled(List<PalRecord> entries) {
        super.onCanceled(entries);
        releaseResult(entries);
    }

    protected void releaseResult(List<PalRecord> entries){
        // none
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (users != null) {
            releaseResult(users);
            users = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered at once, before any decision about reloading.
        if (users != null) {
            deliverResult(users);
        }

        // If data has changed since the last load, or is otherwise invalid, force a load.
        if (takeContentChanged() || users == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

}
