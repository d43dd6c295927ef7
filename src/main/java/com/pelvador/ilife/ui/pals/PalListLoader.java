/*
 * Loads leaderboard entries for a chosen period through the androidx loader framework.
 * loadInBackground builds a ranking request from the period's start and end dates and the stat
 * type. It runs a FriendSyncTask on the thread pool, blocks until it finishes, and copies its
 * entries into a new list. The lifecycle overrides keep the last list in data, redeliver it on
 * restart and force a new load when content changed or nothing is cached.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.loader.content.AsyncTaskLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class PalListLoader extends AsyncTaskLoader<List<LeaderboardEntry>> {
    public final static Comparator<LeaderboardEntry> COLLATOR_COMPARATOR = new Comparator<LeaderboardEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(LeaderboardEntry obj1, LeaderboardEntry obj2) {
            // Arguments are swapped to give descending order. The comparison is on the numeric
            // value of order.
            return Integer.compare(obj2.order, obj1.order);
        }
    };

    /**
     * Last delivered list; onStartLoading replays it and onReset clears it.
     */
    List<LeaderboardEntry> data;
    /**
     * Passed to PalsHelper.getWeekDates to choose the date range of the request.
     */
    private int period = -1;

    public PalListLoader(Context context, int period) {
        super(context);
        this.period = period;
    }

    @Override
    public void deliverResult(List<LeaderboardEntry> entries) {
        // Results reach the listener only while started. The previous list is released after the
        // new one is stored.
        if (isReset()) {
            if (entries != null) {
                releaseResult(entries);
            }
        }

        List<LeaderboardEntry> oldList = data;
        data = entries;

        if (isStarted()) {
            super.deliverResult(entries);
        }

        if (oldList != null) {
            releaseResult(oldList);
        }
    }

    @Override
    public List<LeaderboardEntry> loadInBackground() {
        final Context context = getContext();

        // days[0] is used as the start of the range and days[1] as its end.
        Date[] days = PalsHelper.getWeekDates(period);

        AsyncTask<String, Void, LeaderboardStore> task = new FriendSyncTask(context, null);

        JSONObject ranking = new JSONObject();
        try {
            ranking.put("factor", PalsHelper.getStatType(getContext()));
            // Times are sent as whole seconds since the epoch, by dividing Date milliseconds by
            // 1000.
            ranking.put("start", days[0].getTime() / 1000);
            ranking.put("end", days[1].getTime() / 1000);
            ranking.put("type", 1);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        LeaderboardStore leaderboard = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // get() blocks this background thread until the sync task finishes; an interrupt
                // or a failure leaves leaderboard null.
                leaderboard = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ranking.toString()).get();
            }
            else {
                leaderboard = task.execute(ranking.toString()).get();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        List<LeaderboardEntry> entries = new ArrayList<LeaderboardEntry>();

        // No result gives an empty list rather than null.
        if (leaderboard == null) {
            return entries;
        }

        for (int i = 0; i < leaderboard.size(); ++i) {
            LeaderboardEntry e = leaderboard.getEntry(i);
            entries.add(e);
        }

        return entries;
    }

    @Override
    public void onCanceled(List<LeaderboardEntry> entries) {
        super.onCanceled(entries);
        releaseResult(entries);
    }

    protected void releaseResult(List<LeaderboardEntry> entries){
        // none
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (data != null) {
            releaseResult(data);
            data = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered at once, before any decision about reloading.
        if (data != null) {
            deliverResult(data);
        }

        // If data has changed since the last load, or is otherwise invalid, force a load.
        if (takeContentChanged() || data == null) {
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
