/*
 * Uploads workout summaries to the user API as a JSON array, either for one manually entered
 * record or for every stored workout since the last sync anchor. For an automatic sync,
 * doInBackground chooses a time window from the anchor with index 3. It then reads each
 * ExerciseSummary from DataManager, attaches an aerobic time computed from heart-rate zones and an
 * optional location, and sends the batch. The response callback saves any new positive anchor, so
 * the next sync starts after it. Both paths report through the static lastResult field, which the
 * response callback writes and the task returns. onPostExecute hands that value to the
 * ResultCallback.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvador.ilib.FitnessPalsSettings.FitnessAnchor;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.WorkoutSummary;
import app.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivityTask extends AsyncTask<String, Void, Integer> {

    private static String TAG = UploadActivityTask.class.getSimpleName();

    private WeakReference<Context> contextRef;
    private UploadActivityTask.ResultCallback callback;
    /**
     * Shared by every instance because it is static. It is reset to 0 at the start of each upload
     * and holds a result code from the response callback: 0 for success, -1 for a response that
     * could not be parsed, or the API error's resultCode.
     */
    private static int lastResult;


    public interface ResultCallback {
        void onResult(int result);
    }

    private static long ONE_DAY_SECONDS = 86400;


    public UploadActivityTask(Context context, UploadActivityTask.ResultCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    /**
     * Returns the start of each of the last `days` days in epoch seconds, oldest first, ending
     * with today's local midnight. For example, with days = 14, times[13] is today's midnight and
     * times[0] is that value minus 13 × 86400. The array must have at least one slot, because
     * times[days-1] is written unconditionally.
     */
    private long[] getDayStartTimes(int days) {
        long[] times = new long[days];
        Date today = new Date(System.currentTimeMillis());
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);

        long startTime = today.getTime() / 1000;
        times[days-1] = startTime;

        for (int i = 0; i < days-1; i++) {
            startTime -= ONE_DAY_SECONDS;
            times[days-2-i] = startTime;
        }

        return times;
    }


    @Override
    protected Integer doInBackground(String... params) {
        lastResult = 0;

        // Returns null when the context has been collected; onPostExecute passes -1 for it to the
        // callback and returns before the switch.
        if (contextRef.get() == null) {
            return null;
        }

        Context context = contextRef.get();
        // A non-empty first parameter selects a single manual upload. An empty one means a sync of
        // stored workouts.
        if (params[0].length() > 0) {
            return uploadManualRecord(params);
        }
        FitnessAnchor anchor = FitnessAnchor.forIndex(context, 3);


        long startTime = 0;
        long endTime = 0;

        // First upload, 2 weeks
        if (anchor.anchor <= 0) {
            long[] times = getDayStartTimes(14);
            startTime = times[0];
            endTime = times[times.length-1]+ONE_DAY_SECONDS-1;
        }
        else {
            // After a previous sync, the window starts one second past the saved anchor and ends
            // now, so the anchor's own second is not sent again.
            startTime = anchor.anchor + 1;
            endTime = (System.currentTimeMillis() / 1000);
        }

        if (startTime != 0 && endTime != 0) {
            DataManager dataManager = new DataManager(context);

            ArrayList<ExerciseSummary> list= dataManager.getEntries(startTime, endTime);
            if (list == null || list.size() <= 0) {
                return 0;
            }

            JSONArray arr = new JSONArray();

            JSONObject obj;
            for (int i = 0; i < list.size(); i++) {
                ExerciseSummary summary = list.get(i);

                // Get location
                ArrayList<WorkoutSummary> subList = dataManager.getDayTotals(summary.getWorkoutId());
                WorkoutSummary summaryWithLocation = null;
                // Uses the first day-total whose duration is not -1. If none qualifies,
                // summaryWithLocation stays null and the record is sent without a location.
                for (int j = 0; j < subList.size(); j++) {
                    summaryWithLocation = subList.get(j);

                    if (summaryWithLocation.getDuration() != -1) {
                        break;
                    }
                    else {
                        summaryWithLocation = null;
                    }
                }

                long flags = dataManager.get1stRecordId(summary.getWorkoutId());
                long aerobic = 0;

                // Aerobic time is only computed when the first record id carries bit 4, 32 or 64,
                // or one of the bits tested by hasAerobicFlag. Otherwise it is sent as 0.
                if ((flags & 4) == 4 || (flags & 32) == 32 || (flags & 64) == 64 || hasAerobicFlag(flags))
                {
                    int age = summary.getAge();
                    boolean male = summary.getSex() == 1;
                    int userMaxHr = summary.getUserMaxHeartRate();

                    // A missing or zero stored max heart rate is replaced by
                    // CalorieCalculator.computeIndex for the user's age and sex.
                    if (userMaxHr <= 0) {
                        userMaxHr = CalorieCalculator.computeIndex(age, male);
                    }

                    ArrayList<Integer> times = CalorieCalculator.loadHrZoneTimes(
                            dataManager, summary.getWorkoutId(), userMaxHr);

                    // Adds up the zone times from index 3 onward. Indexes 0 to 2 are left out of
                    // the aerobic total.
                    for (int j = 3; j < times.size(); j++) {
                        aerobic += times.get(j).intValue();
                    }
                }

                obj = new JSONObject();
                try {
                    obj.put("time", summary.getTime());
                    obj.put("type", summary.getType());
                    obj.put("duration", summary.getDuration());
                    obj.put("distance", summary.getDistance());
                    obj.put("avg-pace", summary.getAvgPace());
                    obj.put("steps", summary.getSteps());
                    obj.put("calories", summary.getCalories());
                    obj.put("aerobic", aerobic);

                    if (summaryWithLocation != null) {
                        JSONObject objLocation = new JSONObject();
                        // Lat and lon are taken from the avg-speed and max-speed fields, scaled by
                        // 1,000,000 and truncated to long. For example, 37.1234567 becomes
                        // 37123456.
                        objLocation.put("lat",(long) (summaryWithLocation.getAvgSpeed() * 1000000));
                        objLocation.put("lon",(long) (summaryWithLocation.getMaxSpeed() * 1000000));
                        obj.put("location", objLocation);
                    }

                    arr.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ApiRequest request = UserApiRequest.uploadWorkout(arr, new ApiRequest.ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    if (response.getError() == null) {
                        JSONObject obj = response.getJson();
                        try {
                            long result = obj.getLong("result");
                            if (result == 0) {
                                try {
                                    obj = obj.getJSONObject("data");
                                    if (obj != null) {
                                        long recvAnchor = obj.getLong("anchor");
                                        FitnessAnchor anchorRef = FitnessAnchor.forIndex(context, 3);
                                        // The anchor is only overwritten when the server returns a
                                        // positive value that differs from the stored one. That
                                        // saved value is where the next sync window begins.
                                        if (anchorRef.anchor != recvAnchor && recvAnchor > 0) {
                                            anchorRef.anchor = recvAnchor;
                                            anchorRef.save(context, anchorRef);
                                        }
                                    }
                                } catch (JSONException e) {
                                }
                                lastResult = (int) result;
                            }
                        } catch (JSONException e) {
                            lastResult = -1;
                            e.printStackTrace();
                        }
                    } else {
                        lastResult = response.getError().resultCode;
                    }
                }
            });
            if (request != null) {
                request.send();
            }

            // Returns whatever lastResult holds once send() returns.
            return lastResult;
        }
        else {
            Logger.error(TAG, "Error ? uploadDate = null");
            return -1;
        }
    }

    /**
     * Expects seven strings in this order: time, type, duration, distance, steps, calories,
     * aerobic. Each is parsed with valueOf, so a non-numeric value throws NumberFormatException.
     * The single record is sent with an avg-pace of 0 and no location.
     */
    protected Integer uploadManualRecord(String... params) {
        lastResult = 0;

        if (contextRef.get() == null) {
            return null;
        }

        Context context = contextRef.get();
        String uploadLongTime = params[0];
        String type = params[1];
        String duration = params[2];
        String distance = params[3];
        String calories = params[5];
        String steps = params[4];
        String aerobic = params[6];

        long time = Long.valueOf(uploadLongTime);
        int actType = Integer.valueOf(type);
        long dur = Long.valueOf(duration);
        long dis = Long.valueOf(distance);
        int step = Integer.valueOf(steps);
        long cal = Long.valueOf(calories);
        long aerobics = Long.valueOf(aerobic);

        JSONArray arr = new JSONArray();

        JSONObject obj;
        for (int i = 0; i < 1; i++) {

            obj = new JSONObject();
            try {
                obj.put("time", time);
                obj.put("type", actType);
                obj.put("duration", dur);
                obj.put("distance", dis);
                obj.put("avg-pace", 0);
                obj.put("steps", step);
                obj.put("calories", cal);
                obj.put("aerobic", aerobics);

                arr.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ApiRequest request = UserApiRequest.uploadWorkout(arr, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject obj = response.getJson();
                    try {
                        long result = obj.getLong("result");
                        if (result == 0) {
                            try {
                                obj = obj.getJSONObject("data");
                            } catch (JSONException e) {
                            }
                            lastResult = (int) result;
                        }
                    } catch (JSONException e) {
                        lastResult = -1;
                        e.printStackTrace();
                    }
                } else {
                    lastResult = response.getError().resultCode;
                }
            }
        });
        if (request != null) {
            request.send();
        }

        return lastResult;
    }

    /**
     * True when any of the six bits from 0x80 to 0x1000 is set in flag. For example, 0x0300 has
     * both 0x100 and 0x200 set, so it passes.
     */
    boolean hasAerobicFlag(long flag) {
        boolean result = false;

        if ((flag & 0x80) == 0x80 ||
            (flag & 0x100) == 0x100 ||
            (flag & 0x200) == 0x200 ||
            (flag & 0x800) == 0x800 ||
            (flag & 0x400) == 0x400 ||
            (flag & 0x1000) == 0x1000) {
            result = true;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (callback != null) {
            // The callback always receives an int: a null result, from a collected context, is
            // passed on as -1.
            callback.onResult(result != null ? result : -1);
        }

        if (contextRef.get() == null) {
            return ;
        }

        switch (result) {
            case 0:
                break;

            case 1:
                break;

            case 2:
                break;

                default:
                    break;
        }
    }
}
