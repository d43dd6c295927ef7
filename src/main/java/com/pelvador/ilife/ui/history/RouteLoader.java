package com.pelvador.ilife.ui.history;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLng;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.WorkoutSummary;
import com.pelvador.ilife.ui.workout.TrackPoint;

import java.util.ArrayList;

/**
 * Loads a workout's stored waypoints as route points (latitude in avgSpeed, longitude in
 * maxSpeed, the heart rate in sportType; a duration of -1 marks a point without a fix). The speed of each point is the
 * distance covered since the previous point over the time taken, in m/s.
 */
public class RouteLoader extends AsyncTaskLoader<ArrayList<TrackPoint>> {
    private final long workoutId;
    private ArrayList<TrackPoint> points;

    public RouteLoader(Context context, long workoutId) {
        super(context);
        this.workoutId = workoutId;
    }

    @Override
    public ArrayList<TrackPoint> loadInBackground() {
        ArrayList<TrackPoint> result = new ArrayList<TrackPoint>();
        ArrayList<WorkoutSummary> waypoints = new DataManager(getContext()).getDayTotals(workoutId);
        if (waypoints == null) return result;
        TrackPoint last = null;
        for (WorkoutSummary w : waypoints) {
            if (w.getDuration() < 0) continue;
            TrackPoint point = new TrackPoint(w.getStartTime(), w.getElapsedTime(),
                    new LatLng(w.getAvgSpeed(), w.getMaxSpeed()), w.getDistance(), 0f, w.getSportType(), true);
            if (last != null && point.getTimestamp() > last.getTimestamp()) {
                point.setSpeed((point.getDistance() - last.getDistance()) / (point.getTimestamp() - last.getTimestamp()));
            }
            result.add(point);
            last = point;
        }
        return result;
    }

    @Override
    public void deliverResult(ArrayList<TrackPoint> data) {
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
