/*
 * Loads leaderboard entries for the current day or week off the UI thread and hands them to a
 * callback on the UI thread. doInBackground picks the range start from the mode, converts it to
 * Unix seconds, loads the stored leaderboard for that start and mode, applies the sort key from
 * the saved settings, and copies the entries into a plain list. A null result reaches the callback
 * when the context is gone or the leaderboard is empty.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvador.ilib.FitnessPalsSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RangeLoadTask extends AsyncTask<String, Void, List<LeaderboardEntry>> {
    private static String TAG = RangeLoadTask.class.getSimpleName();
    /**
     * Held weakly so a pending task does not keep the context alive; a cleared reference makes the
     * task return null.
     */
    private WeakReference<Context> contextRef;
    private LoadCallback callback;
    private int mode;

    public RangeLoadTask(Context context, int mode, LoadCallback callback) {
        this.contextRef = new WeakReference<Context>(context);
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    protected List<LeaderboardEntry> doInBackground(String... args) {
        Context activityContext = contextRef.get();
        if (activityContext == null) {
            return null;
        }

        LeaderboardStore leaderboard;
        Date start;

        // Mode 0 starts from today's range, any other mode from the current week.
        if(mode == 0) {
            start = PalsHelper.getTodayRange()[0];
        }
        else {
            Date[] week = PalsHelper.getWeekDates(0);
            start = week[0];
        }
        // Date.getTime is in milliseconds, so dividing by 1000 gives the seconds passed to the
        // store.
        long startTimestamp = start.getTime() / 1000;
        leaderboard = LeaderboardStore.loadLeaderboard(activityContext, startTimestamp, mode);
        FitnessPalsSettings settings = FitnessPalsSettings.load(activityContext);
        // The sort key comes from the saved competition type and is applied before the entries are
        // read below.
        leaderboard.setSortKey(settings.competitionType);

        if (leaderboard.size() <= 0) {
            return null;
        }

        List<LeaderboardEntry> members = new ArrayList<LeaderboardEntry>();
        for (int i = 0; i < leaderboard.size(); i++) {
            final LeaderboardEntry member = leaderboard.getEntry(i);
            members.add(member);
        }
        System.gc();
        return members;
    }

    @Override
    protected void onPostExecute(List<LeaderboardEntry> result) {
        // A null result is forwarded unchanged, so callers must treat null as no data.
        if (callback != null) {
            callback.onLoaded(result);
        }
    }

    public interface LoadCallback {
        public void onLoaded(List<LeaderboardEntry> members);
    }
}
