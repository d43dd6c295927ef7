package com.pelvador.ilife.ui.workout;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads the list rows of one day of a training plan: for each training of the day a title row
 * (its comment, or else its workout type name) and a row for each of its steps, giving the step's
 * time target (condition 0, seconds) and distance target (condition 2, metres) where set.
 */
public class TrainingDayLoader extends AsyncTaskLoader<List<RecordStore.TrainingItem>> {
    private final long trainingId;
    private final int year, month, day;
    private List<RecordStore.TrainingItem> result;

    public TrainingDayLoader(Context context, long trainingId, int year, int month, int day) {
        super(context);
        this.trainingId = trainingId;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) deliverResult(result);
        else forceLoad();
    }

    @Override
    public List<RecordStore.TrainingItem> loadInBackground() {
        List<RecordStore.TrainingItem> rows = new ArrayList<RecordStore.TrainingItem>();
        TrainingPlan plan = new DataManager(getContext()).getDayStats(trainingId);
        if (plan == null) return rows;
        for (TrainingPlan.DayData dayData : plan.getDayItems()) {
            if (dayData.year != year || dayData.month != month || dayData.day != day) continue;
            for (TrainingPlan.TrainingItem item : dayData.items) {
                String title = item.trainingComment != null && !item.trainingComment.isEmpty()
                        ? item.trainingComment : item.workoutTypeName;
                rows.add(new RecordStore.TrainingItem(RecordStore.TYPE_TITLE, title != null ? title : "", 0));
                int n = 0;
                for (TrainingPlan.ActionItem action : item.actionItems) {
                    rows.add(new RecordStore.TrainingItem(RecordStore.TYPE_ITEM, describe(action), n++));
                }
            }
        }
        return rows;
    }

    static String describe(TrainingPlan.ActionItem action) {
        StringBuilder sb = new StringBuilder();
        long seconds = action.conditions[0];
        long metres = action.conditions[2];
        if (seconds > 0) {
            sb.append(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        }
        if (metres > 0) {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(String.format(Locale.US, "%.2f km", metres / 1000.0));
        }
        return sb.toString();
    }

    @Override
    public void deliverResult(List<RecordStore.TrainingItem> data) {
        result = data;
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        result = null;
    }
}
