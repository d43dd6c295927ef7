package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.loader.content.AsyncTaskLoader;

import com.pelvador.ilib.FitnessPalsSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ranking Loader.
 */
public class RankingLoader extends AsyncTaskLoader<List< LeaderboardEntry >> {

    /**
     * Sorts members by their server-given order ascending, so the smallest order comes first;
     * equal orders compare as 0 and keep their relative place under Collections.sort.
     */
    public static final java.util.Comparator< LeaderboardEntry > ORDER_ASCENDING = new java.util.Comparator< LeaderboardEntry >() {
        private final java.text.Collator collator = java.text.Collator.getInstance();

        @Override
        public int compare(LeaderboardEntry object1, LeaderboardEntry object2) {
            if (object1.order < object2.order) {
                return -1;
            } else if (object1.order == object2.order) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    /**
     * Sorts by steps descending: a member with more steps comes before one with fewer, e.g. 9000
     * before 4000.
     */
    public static final java.util.Comparator< LeaderboardEntry > ORDER_BY_STEPS = new java.util.Comparator< LeaderboardEntry >() {
        private final java.text.Collator collator = java.text.Collator.getInstance();

        @Override
        public int compare(LeaderboardEntry object1, LeaderboardEntry object2) {
            if (object1.steps < object2.steps) {
                return 1;
            } else if (object1.steps == object2.steps) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /**
     * Sorts by distance descending, highest distance first; ties compare as 0.
     */
    public static final java.util.Comparator< LeaderboardEntry > ORDER_BY_DISTANCE = new java.util.Comparator< LeaderboardEntry >() {
        private final java.text.Collator collator = java.text.Collator.getInstance();

        @Override
        public int compare(LeaderboardEntry object1, LeaderboardEntry object2) {
            if (object1.distance < object2.distance) {
                return 1;
            } else if (object1.distance == object2.distance) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /**
     * Sorts by calories descending, highest calories first; ties compare as 0.
     */
    public static final java.util.Comparator< LeaderboardEntry > ORDER_BY_CALORIES = new java.util.Comparator< LeaderboardEntry >() {
        private final java.text.Collator collator = java.text.Collator.getInstance();

        @Override
        public int compare(LeaderboardEntry object1, LeaderboardEntry object2) {
            if (object1.calories < object2.calories) {
                return 1;
            } else if (object1.calories == object2.calories) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    private long startTime;
    private long endTime;
    private String factor;
    private int type;
    /**
     * Last delivered result; kept so that onStartLoading can hand it back at once without a new
     * load, and cleared on reset.
     */
    List< LeaderboardEntry > cachedResult;

    /**
     * Kept as a field so onStopLoading can cancel the inner sync task that the background load is
     * waiting on.
     */
    private FriendSyncTask loaderTask;

    public RankingLoader(Context context, long startTime, long endTime, String factor, int type) {
        super(context);
        this.startTime = startTime;
        this.endTime = endTime;
        this.factor = factor;
        this.type = type;
    }

    @Override
    public void deliverResult(List< LeaderboardEntry > data) {
        // A result that arrives after reset is released but still cached and passed on below.
        if (isReset() && data != null) {
            // The Loader has been reset; invalidate the data.
            releaseResult(data);
        }

        // The old result is swapped out before delivery and released only afterwards, so the
        // client never holds a released list.
        List< LeaderboardEntry > oldResult = cachedResult;
        cachedResult = data;

        if (isStarted()) {
            // If the Loader is started, then deliver the result to the client.
            super.deliverResult(data);
        }

        // At this point we can release the resources associated with 'oldResult' if needed.
        if (oldResult != null) {
            releaseResult(oldResult);
        }
    }

    /**
     * Runs on the loader's worker thread and blocks on FriendSyncTask.get(), so it waits until the
     * inner task completes.
     */
    @Override
    public List< LeaderboardEntry > loadInBackground() {
        FitnessPalsSettings account = FitnessPalsSettings.load(getContext());

        LeaderboardStore result = null;
        loaderTask = new FriendSyncTask(getContext(), null);
        JSONObject params = new JSONObject();
        // A failed put only prints the stack trace; the request is still sent with whatever keys
        // were set.
        try {
            params.put("factor", factor);
            params.put("start", startTime);
            params.put("end", endTime);
            params.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool
            // executor is used to keep this task from queuing behind others.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                result = loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params.toString()).get();
            } else {
                result = loaderTask.execute(params.toString()).get();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (CancellationException e) {
            e.printStackTrace();
        }

        List< LeaderboardEntry > data = new ArrayList< LeaderboardEntry >();
        // A failed, interrupted or empty sync yields an empty list rather than null, so callers
        // need no null check.
        if (result == null) {
            return data;
        }

        for (int i = 0; i < result.size(); i++) {
            LeaderboardEntry member = result.getEntry(i);
            data.add(member);
        }

        // sort members
        if (data.size() > 0) {
            // Any competitionType other than steps, distance or calories leaves the list in the
            // store's order; ORDER_ASCENDING is never used here.
            if (account.competitionType.equals("steps")) {
                java.util.Collections.sort(data, ORDER_BY_STEPS);
            } else if (account.competitionType.equals("distance")) {
                java.util.Collections.sort(data, ORDER_BY_DISTANCE);
            } else if (account.competitionType.equals("calories")) {
                java.util.Collections.sort(data, ORDER_BY_CALORIES);
            }
        }

        System.gc();
        return data;
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List< LeaderboardEntry > data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data' if needed.
        releaseResult(data);
    }

    /**
     * Helper function to take care of releasing resources associated with an actively loaded data set.
     */
    protected void releaseResult(List< LeaderboardEntry > data) {
        // For a simple List, there is nothing to do. For something like a Cursor, we would close it here.
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the cached result if needed.
        if (cachedResult != null) {
            releaseResult(cachedResult);
            cachedResult = null;
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // Cached data is delivered first; a reload is forced only when content changed or nothing
        // is cached yet.
        if (cachedResult != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(cachedResult);
        }

        if (takeContentChanged() || cachedResult == null) {
            // When the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true. If this is ever the case (or if the current data is null), we force a new load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        if (loaderTask != null) {
            // Cancels the inner task with interruption as well as the loader's own load, since the
            // loader thread is blocked waiting on it.
            loaderTask.cancel(true);
        }
        cancelLoad();
    }
}
