package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvador.ilib.FitnessPalsSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RangeLoadTask extends AsyncTask<String, Void, List<TeamMember>> {
    private static String TAG = RangeLoadTask.class.getSimpleName();
    private WeakReference<Context> contextRef;
    private LoadCallback callback;
    private int mode;

    public RangeLoadTask(Context context, int mode, LoadCallback callback) {
        this.contextRef = new WeakReference<Context>(context);
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    protected List<TeamMember> doInBackground(String... args) {
        Context activityContext = contextRef.get();
        if (activityContext == null) {
            return null;
        }

        PalsDataStore leaderboard;
        Date start;

        // Mode 0 starts from today's range, any other mode from the current week.
        if(mode == 0) {
            start = PalsHelper.getTodayRange()[0];
        }
        else {
            Date[] week = PalsHelper.getWeekDates(0);
            start = week[0];
        }
        // Converts milliseconds to Unix seconds, so 1700000000000 becomes 1700000000.
        long startTimestamp = start.getTime() / 1000;
        leaderboard = PalsDataStore.loadLeaderboard(activityContext, startTimestamp, mode);
        FitnessPalsSettings settings = FitnessPalsSettings.load(activityContext);
        // The sort key must be set before entries are read so the members come out in competition
        // order.
        leaderboard.setSortKey(settings.competitionType);

        if (leaderboard.size() <= 0) {
            return null;
        }

        List<TeamMember> members = new ArrayList<TeamMember>();
        for (int i = 0; i < leaderboard.size(); i++) {
            final TeamMember member = TeamMember.fromRecord(leaderboard.getEntry(i));
            members.add(member);
        }
        System.gc();
        return members;
    }

    @Override
    protected void onPostExecute(List<TeamMember> result) {
        if (callback != null) {
            callback.onLoaded(result);
        }
    }

    public interface LoadCallback {
        public void onLoaded(List<TeamMember> members);
    }
}
