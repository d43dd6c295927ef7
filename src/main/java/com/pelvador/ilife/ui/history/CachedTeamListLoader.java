package com.pelvador.ilife.ui.history;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLng;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.WorkoutSummary;

import java.util.ArrayList;

/**
 * Loads the positions of a workout's stored waypoints for the summary map (points without a
 * fix, duration -1, are left out).
 */
public class CachedTeamListLoader extends AsyncTaskLoader<ArrayList<LatLng>> {
    private final long workoutId;
    private ArrayList<LatLng> points;

    public CachedTeamListLoader(Context context, long workoutId) {
        super(context);
        this.workoutId = workoutId;
    }

    @Override
    public ArrayList<LatLng> loadInBackground() {
        ArrayList<LatLng> result = new ArrayList<LatLng>();
        ArrayList<WorkoutSummary> waypoints = new DataManager(getContext()).getDayTotals(workoutId);
        if (waypoints == null) return result;
        for (WorkoutSummary w : waypoints) {
            if (w.getDuration() < 0) continue;
            result.add(new LatLng(w.getAvgSpeed(), w.getMaxSpeed()));
        }
        return result;
    }

    @Override
    public void deliverResult(ArrayList<LatLng> data) {
        points = data;
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (points != null) deliverResult(points);
        if (takeContentChanged() || points == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        points = null;
    }
}
