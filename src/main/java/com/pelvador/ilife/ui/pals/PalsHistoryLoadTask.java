/*
 * Loads one user's workout summaries and daily step totals from the server in a background task,
 * then passes both lists, cut to a time window, to a listener on the main thread. doInBackground
 * pages through the workout list and then the step list, ten records per request, and parses each
 * array element with parseExerciseRecord or parseStepRecord. Elements that fail to parse are
 * dropped. The request callbacks share the instance fields loading and errorCode with the paging
 * loops: loading decides whether another page is fetched, and onPostExecute reports errorCode
 * together with the holder.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.storage.ExerciseSummary;

/**
 * The String parameters given to execute are not read; the user and the time window come from the
 * constructor.
 */
public class PalsHistoryLoadTask extends AsyncTask<String, Void, FriendListHolder> {

    private static String TAG = PalsHistoryLoadTask.class.getSimpleName();

    /**
     * Paging flag and error code of this task. Each instance keeps its own, so tasks running at
     * the same time do not share them, and errorCode starts at zero for every task.
     */
    private boolean loading;
    private int errorCode;

    /**
     * Held weakly so the running task does not keep the caller's context alive; if the context has
     * been collected, doInBackground stops at once with a null result.
     */
    private WeakReference<Context> contextRef;
    private OnHistoryLoadedListener listener;
    private long userId;
    private long startTime;
    private long endTime;

    /**
     * targetId is the user whose history is fetched. start and end bound the window that is
     * applied after download.
     */
    public PalsHistoryLoadTask(Context context, long targetId, long start, long end, OnHistoryLoadedListener loadedListener) {
        contextRef = new WeakReference<>(context);
        listener = loadedListener;
        userId = targetId;

        startTime = start;
        endTime = end;
    }

    /**
     * Builds one day's step totals from an element of the daily summary array. The timezone offset
     * is subtracted from begin and end: begin 100000 with an offset of 28800 gives utcTimeStart
     * 71200. A missing or non-numeric begin, end, steps, calories or distance makes the whole
     * element return null, and the caller skips it.
     */
    private ActivityTotals parseStepRecord(JSONObject json) {
        long timezoneOffset = PalsHelper.getTimezoneOffsetSeconds();
        ActivityTotals record = new ActivityTotals();
        long longData;
        try {
            longData = json.getLong("begin");
            record.utcTimeStart = longData;
            longData = json.getLong("end");
            record.utcTimeEnd = longData;

            record.utcTimeStart -= timezoneOffset;
            record.utcTimeEnd -= timezoneOffset;

            longData = json.getLong("steps");
            record.totalSteps = longData;
            longData = json.getLong("calories");
            record.totalCalories = longData;
            longData = json.getLong("distance");
            record.totalDistance = longData;
        } catch (JSONException e) {
            e.printStackTrace();
            record = null;
        }

        return record;
    }

    /**
     * All seven keys are required. A JSONException on any of them returns null rather than a
     * partly filled record. Unlike step records, time is stored without a timezone shift.
     */
    private ExerciseSummary parseExerciseRecord(JSONObject json) {
        ExerciseSummary record = new ExerciseSummary();
        long longData;
        try {
            longData = json.getLong("time");
            record.setTime(longData);

            int intData = json.getInt("type");
            record.setType(intData);

            longData = json.getLong("steps");
            record.setSteps(longData);

            longData = json.getLong("duration");
            record.setDuration(longData);

            longData = json.getLong("distance");
            record.setDistance(longData);

            longData = json.getLong("calories");
            record.setCalories(longData);

            longData = json.getLong("avg-pace");
            record.setAvgPace(longData);
        } catch (JSONException e) {
            e.printStackTrace();
            record = null;
        }

        return record;
    }

    @Override
    protected FriendListHolder doInBackground(String... params) {
        // With no context the task does no network work, and onPostExecute receives a null holder
        // while errorCode is still zero.
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        // Page size. offset advances by this amount per page, so pages start at 0, 10, 20 and so
        // on.
        int numOfRecords = 10;
        int offset;
        ApiRequest request = null;
        long uid = userId;// uid always equals to userId

        Logger.log(TAG, "mUid -> " + uid);

        // get exercise list
        final ArrayList<ExerciseSummary> exerciseRecords = new ArrayList<>();
        offset = 0;
        loading = true;
        while (loading) {
            request = UserApiRequest.getWorkoutList(uid, offset, numOfRecords, new ApiRequest.ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    // filter result
                    ApiError error = response.getError();
                    // Error code 4 does not count as a failure, and the response is still parsed.
                    // Any other code is kept for the listener, and returning here leaves loading
                    // false, which ends this loop.
                    if (error != null) {
                        int resultCode = error.resultCode;
                        if (resultCode != 4)  {
                            errorCode = resultCode;
                            return;
                        }
                    }

                    JSONObject json = response.getJson();
                    ExerciseSummary record;

                    try {
                        long result = json.getLong("result");
                        // Only results 0 and 4 are parsed. Any other result ends paging and keeps
                        // the records already collected.
                        if (result != 0 && result != 4) {
                            return;
                        }

                        // data -> array
                        JSONArray array = json.getJSONArray("data");
                        int count = array.length();

                        for (int i = 0; i < count; i++) {
                            json = array.getJSONObject(i);
                            record = parseExerciseRecord(json);
                            if (record != null) {
                                exerciseRecords.add(record);
                            }
                        }

                        // Result 4 makes the loop fetch the next offset, and result 0 stops it. If
                        // reading the array throws, this line is skipped and loading stays false.
                        loading = (result == 4);
                        if (isCancelled()) {
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Cleared before send, so the loop runs again only if the callback has set loading
            // back to true by the time send returns. A request that never calls back therefore
            // ends paging instead of repeating.
            loading = false;

            if (request != null) {
                request.send();
            }

            // Example: a first page with result 4 moves offset from 0 to 10. A following page with
            // result 0 leaves offset at 10 and exits.
            if (loading) {
                offset += numOfRecords;
            }
        }


        // get steps list
        final ArrayList<ActivityTotals> stepRecordss = new ArrayList<>();

        offset = 0;
        loading = true;
        // Step summaries are paged the same way, with offset and loading reset first. An error
        // code from this loop overwrites one stored by the workout loop.
        while (loading) {
            request = UserApiRequest.getDailySummary(uid, offset, numOfRecords, new ApiRequest.ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    // filter result
                    ApiError error = response.getError();
                    if (error != null) {
                        int resultCode = error.resultCode;
                        if (resultCode != 4)  {
                            errorCode = resultCode;
                            return;
                        }
                    }

                    JSONObject json = response.getJson();
                    ActivityTotals record;

                    try {
                        long result = json.getLong("result");
                        if (result != 0 && result != 4) {
                            return;
                        }

                        // data -> array
                        JSONArray array = json.getJSONArray("data");
                        int count = array.length();

                        for (int i = 0; i < count; i++) {
                            json = array.getJSONObject(i);
                            record = parseStepRecord(json);
                            if (record != null) {
                                stepRecordss.add(record);
                            }
                        }

                        loading = (result == 4);
                        if (isCancelled()) {
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            loading = false;

            if (request != null) {
                request.send();
            }

            if (loading) {
                offset += numOfRecords;
            }
        }

        ArrayList<ExerciseSummary> items = new ArrayList<>();
        for (int i = 0; i < exerciseRecords.size(); i++) {
            ExerciseSummary item = exerciseRecords.get(i);
            // Both ends of the window are inclusive: with a window of 1000..2000, a workout at
            // 2000 is kept and one at 2001 is dropped.
            if (item.getTime() >= startTime && item.getTime() <= endTime) {
                items.add(item);
                Logger.d(TAG, "add....");
            }
        }
        ArrayList<ActivityTotals> stepList = new ArrayList<>();
        for (int i = 0; i < stepRecordss.size(); i++) {
            ActivityTotals item = stepRecordss.get(i);
            // A step record is kept only when its whole shifted interval lies inside the window,
            // so a day that starts before startTime is dropped even if it ends inside it.
            if (item.utcTimeStart >= startTime && item.utcTimeEnd <= endTime) {
                stepList.add(item);
                Logger.d(TAG, "add....");
            }
        }

        FriendListHolder listHolder = new FriendListHolder(items, stepList);

        return listHolder;
    }

    @Override
    protected void onPostExecute(FriendListHolder myRecord) {
        // Runs on the main thread. errorCode is the last error code other than 4 that was seen, or
        // 0, and myRecord is null when the context was gone.
        if (listener != null) {
            listener.onHistoryLoaded(errorCode, myRecord);
        }
    }

    /**
     * Receives the outcome of one run. The holder is null only when the context had already been
     * collected.
     */
    public interface OnHistoryLoadedListener {
        void onHistoryLoaded(int errorCode, FriendListHolder holder);
    }
}
