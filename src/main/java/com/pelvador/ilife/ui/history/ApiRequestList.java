package com.pelvador.ilife.ui.history;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the stored workouts for the history list; GroupedWorkoutListFragment groups them by the category.
 */
public class ApiRequestList extends AsyncTaskLoader<List<WorkoutHistoryItem>> {
    private final int category;
    private List<WorkoutHistoryItem> items;
    private boolean loading;

    public ApiRequestList(Context context, int category) {
        super(context);
        this.category = category;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public List<WorkoutHistoryItem> loadInBackground() {
        DataManager data = new DataManager(getContext());
        ArrayList<ExerciseSummary> workouts = data.getActivitysegs();
        List<WorkoutHistoryItem> result = new ArrayList<WorkoutHistoryItem>();
        if (workouts != null) {
            for (ExerciseSummary workout : workouts) {
                WorkoutHistoryItem item = new WorkoutHistoryItem(this, workout);
                // the row's GPS and HRM marks read the OR of its device rows' types
                item.setMarkedDuration(data.get1stRecordId(workout.getWorkoutId()));
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public void deliverResult(List<WorkoutHistoryItem> data) {
        loading = false;
        items = data;
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (items != null) deliverResult(items);
        if (takeContentChanged() || items == null) {
            loading = true;
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        loading = false;
        items = null;
    }
}
