package com.pelvador.ilife.ui.dashboard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.loader.content.AsyncTaskLoader;

import app.util.CommonUtils;
import app.log.Logger;
import com.pelvador.ilife.R;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.ui.pals.FriendSyncTask;
import com.pelvador.ilife.ui.pals.LeaderboardEntry;
import com.pelvador.ilife.ui.pals.LeaderboardStore;
import com.pelvador.ilife.ui.pals.PalsHelper;
import com.pelvador.ilife.ui.workout.WorkoutReport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingListLoader extends AsyncTaskLoader<List<EventRecord>> {
    private static final String TAG = "";

    // our cached data
    List<EventRecord> data;

    public TrainingListLoader(Context context) {
        super(context);
    }

    private String buildPalsPayload(EventRecord r) {
        JSONObject param = null;

        try {
            param = new JSONObject(r.getTextValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (param == null) {
            return "";
        }

        if (!CommonUtils.isNetworkConnected(getContext())) {
            return "";
        }

        try {
            long r_start = param.getLong("begin_time");
            long r_end = param.getLong("end_time");
            FriendSyncTask t = new FriendSyncTask(getContext(), null);
            JSONObject obj = new JSONObject();
            try {
                obj.put("factor", PalsHelper.getStatType(getContext()));
                obj.put("start", r_start);
                obj.put("end", r_end);
                obj.put("type", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LeaderboardStore store = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    store = t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj.toString()).get();
                } else {
                    store = t.execute(obj.toString()).get();
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e1) {
                e1.printStackTrace();
            }


            if (store != null) {
                ArrayList<LeaderboardEntry> list = new ArrayList<LeaderboardEntry>();
                for (int i = 0; i < store.size(); i++) {
                    // only the first three entries
                    if (i <= 2) {
                        list.add(store.getEntry(i));
                    }
                }

                JSONObject retObject = new JSONObject();
                retObject.put("begin_time", r_start);
                retObject.put("end_time", r_end);
                JSONArray arr = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    LeaderboardEntry le = list.get(i);
                    Logger.d(TAG, i + " -> \n" + le.toJson());

                    arr.put(le.toJson());
                }
                retObject.put("data", arr);

                return retObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return "";

    }

    private String buildTrainingInfo(EventRecord r) {

        JSONObject tximagefile = null;
        try {
            tximagefile = new JSONObject(r.getTextValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (tximagefile == null) {
            return null;
        }

        JSONObject retObject = new JSONObject();
        long plan_id;
        int year;
        int month;
        int day;
        try {
            plan_id = tximagefile.getLong("training_id");
            year = (int) tximagefile.getLong("training_yyy");
            month = (int) tximagefile.getLong("training_mm");
            day = (int) tximagefile.getLong("training_dd");
        } catch (Exception e1) {
            return null;
        }

        DataManager dm = new DataManager(getContext());
        WorkoutReport report = new WorkoutReport(getContext(), -1);

        TrainingPlan plan = dm.getDayStats(plan_id);
        if (plan == null || plan.getStatus() != 1) {
            return null;
        }

        TrainingPlan.TrainingItem item = report.findRecord(plan, year, month, day);
        if (item == null || item.getValue() == 0) {
            return null;
        }

        ArrayList<WorkoutReport.ReportLine> array = report.buildBriefItems(item);
        if (array.size() < 2) {
            return null;
        }

        try {

            WorkoutReport.ReportLine rl = array.get(0);
            retObject.put("training_info_str", String.format("", getContext().getString(R.string.exercise_stats), array.get(0).text, array.get(1).text));
        } catch (JSONException e) {
            return null;
        }
        return retObject.toString();
    }

    @Override
    public void deliverResult(List<EventRecord> newData) {

        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (newData != null) {
                clearData(newData);
            }
        }
        List<EventRecord> oldData = data;
        data = newData;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(newData);
        }

        // At this point we can release the resources associated with
        // 'oldData' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldData != null) {
            clearData(oldData);
        }

    }

    @Override
    public List<EventRecord> loadInBackground() {
        List<EventRecord> data = new ArrayList<EventRecord>();
        DataManager manager = new DataManager(getContext());
        long now = System.currentTimeMillis() / 1000L;
        ArrayList<EventRecord> list = manager.getAllEntries();
        for (int i = 0; i < list.size(); i++) {
            data.add(list.get(i));
        }
        ArrayList<EventRecord> newTrainingList = new ArrayList<EventRecord>();
        for (int i = 0; i < data.size(); i++) {
            EventRecord record = data.get(i);
            boolean toAdd = true;
            if (record.getType() == 106L) {
                String ret = buildPalsPayload(record);
                record.setTextValue(ret);
            } else if (record.getType() == 109L) {
                String ret = buildTrainingInfo(record);
                if (ret == null || ret.length() <= 0) {
                    toAdd = false;
                    manager.isSet(record.getDbKey());
                } else {
                    String ret1 = buildTrainingInfo(record);
                    record.setTextValue(ret1);
                }
            }
            if (toAdd) {
                newTrainingList.add(record);
            }
        }

        return newTrainingList;
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<EventRecord> data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data'
        // if needed.
        clearData(data);
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void clearData(List<EventRecord> data) {
        this.data = null;
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (data != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(data);
        }

        if (takeContentChanged() || data == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        // At this point we can release the resources associated with 'data'
        // if needed.
        if (data != null) {
            clearData(data);
            data = null;
        }

    }

}
