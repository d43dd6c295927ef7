/*
 * Uploads the last 14 days of daily step, calorie and distance totals to the server in the
 * background and reports a result code to a callback. doInBackground builds the day ranges, reads
 * each day's totals from DataManager, sends them as one JSON array and saves the anchor the server
 * returns. The code it returns is whatever the response callback has written to a static field by
 * the time send returns. onPostExecute reports -1 when the context is gone.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvador.ilib.FitnessPalsSettings.FitnessAnchor;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilife.ui.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import app.log.Logger;

public class StepSyncTask extends AsyncTask<String, Void, Integer>
{
    private static String logTag = StepSyncTask.class.getSimpleName();
    /**
     * Seconds in a day (86400), used to step between local midnights and to bound each day's
     * range.
     */
    private static long oneDaySeconds = 60 * 60 * 24;
    /**
     * Static, so every instance shares it; doInBackground resets it to 0 and the upload callback
     * overwrites it with the server result, or with -1 when the request or its parsing fails.
     */
    private static int lastResultCode;

    /**
     * A weak reference, so the task does not keep the context alive; doInBackground returns null
     * once it is cleared.
     */
    private WeakReference<Context> contextRef;
    private SyncCallback listener;

    public interface SyncCallback
    {
        public void onSyncFinished(int resultCode);
    }

    public StepSyncTask(Context context,
                        SyncCallback listener)
    {
        contextRef = new WeakReference<Context>(context);
        this.listener = listener;
    }

    /**
     * Returns local-midnight timestamps in seconds from the anchor's day up to today, oldest
     * first, with at most maxCount entries, or null when the anchor is in the future. For example,
     * an anchor two days ago with maxCount 14 steps back from today to yesterday and then to two
     * days ago, stops at the matching day, and returns those three reversed. An anchor older than
     * maxCount days yields only the latest maxCount days.
     */
    private long[] collectUploadDates(long lastAnchor,
                                      int maxCount)
    {
        if (lastAnchor > System.currentTimeMillis() / 1000) {
            return null;
        }

        Date lastDate = new Date(lastAnchor* 1000);
        lastDate.setHours(0);
        lastDate.setMinutes(0);
        lastDate.setSeconds(0);
        long lastStamp = lastDate.getTime() / 1000;

        Date todayDate = new Date(System.currentTimeMillis());
        todayDate.setHours(0);
        todayDate.setMinutes(0);
        todayDate.setSeconds(0);
        long todayStamp = todayDate.getTime() / 1000;
        ArrayList<Long> timeStamps = new ArrayList<Long>();
        for (int i=0; i<maxCount; i++) {
            long stamp = todayStamp - i * oneDaySeconds;
            if (DeviceUtils.isSameDay(lastStamp, stamp)) {
                timeStamps.add(stamp);
                break;
            } else {
                timeStamps.add(stamp);
            }
        }

        long[] list = null;
        if (timeStamps.size() > 0) {
            int index = 0;
            list = new long[timeStamps.size()];
            for (int i = timeStamps.size()-1; i>=0; i--) {
                list[index++] = timeStamps.get(i);
            }
        }
        return list;
    }

    /**
     * Fills maxCount local-midnight timestamps ending with today in the last slot; for maxCount 3
     * the result is today minus two days, today minus one day, then today. maxCount must be at
     * least 1.
     */
    private long[] recentDayStamps(int maxCount)
    {
        long[] dateList = new long[maxCount];
        Date todayDate = new Date(System.currentTimeMillis());
        todayDate.setHours(0);
        todayDate.setMinutes(0);
        todayDate.setSeconds(0);
        long todayStamp = todayDate.getTime() / 1000;
        int last = dateList.length-1;
        dateList[last] = todayStamp;
        for (int i=0; i<last; i++) {
            dateList[last - 1 - i] = todayStamp - oneDaySeconds * (i+1);
        }
        return dateList;
    }

    @Override
    protected Integer doInBackground(String... params)
    {
        // Reset on each run; the value returned below is whatever the upload callback writes here.
        lastResultCode = 0;
        final Context appContext = contextRef.get();
        if (appContext == null) {
            return null;
        }

        String userId = params[0];
        // The stored anchor is reset, so the recent days are always uploaded.
        FitnessAnchor anchor = FitnessAnchor.forIndex(appContext, 0);
        anchor.anchor = 0;
        long anchorId = 0;

        long[] uploadDate;
        if (anchorId <= 0) {
            uploadDate = recentDayStamps(14);
        } else {
            uploadDate = collectUploadDates(anchorId, 14);
        }

        if (uploadDate == null) {
            Logger.log(logTag, "Error ? uploadDate = null");
            return -1;
        }

        DataManager dataManager = new DataManager(appContext);
        JSONArray list = new JSONArray();

        long timezoneOffset = PalsHelper.getTimezoneOffsetSeconds();
        Logger.log(logTag, "offset -> " + timezoneOffset);
        for (int i=0; i<uploadDate.length; i++) {
            long dayStart = uploadDate[i];
            long dayEnd = dayStart + oneDaySeconds - 1;

            // Database queries use local-midnight bounds, but the uploaded begin and end are
            // shifted by the timezone offset; each day spans dayStart to dayStart + 86399.
            long dayEndTimezone = dayEnd + timezoneOffset;
            long dayStartTimezone = dayStart + timezoneOffset;

            long calories = dataManager.getWorkoutCount(dayStart, dayEnd, 105);
            long steps = dataManager.getWorkoutCount(dayStart, dayEnd, 104);
            long distance = dataManager.getWorkoutCount(dayStart, dayEnd, 109);

            JSONObject json = new JSONObject();
            try {
                json.put("begin", dayStartTimezone);
                json.put("end", dayEndTimezone);
                // Integer division, so a stored distance of 12345 is uploaded as 123.
                json.put("distance", distance/100);
                json.put("steps", steps);
                json.put("calories", calories);
                list.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ApiRequest request = UserApiRequest.uploadDailySummary(list, new ApiRequest.ResponseCallback()
        {
            @Override
            public void onCompleted(ApiResponse response)
            {
                if (response.getError() == null) {
                    JSONObject res = response.getJson();
                    try {
                        // A missing result field goes to the outer catch and sets -1; a result of
                        // 0 also tries to save the anchor from data.
                        long resultCode = res.getLong("result");
                        lastResultCode = (int) resultCode;
                        if (resultCode == 0) {
                            try {
                                JSONObject data = res.getJSONObject("data");
                                if (data != null) {
                                    // getLong throws when "anchor" is missing, and the empty catch
                                    // below then skips the anchor save.
                                    long receivedId = data.getLong("anchor");
                                    FitnessAnchor anchor = FitnessAnchor.forIndex(appContext, 0);
                                    // The anchor is saved only when it is positive and differs
                                    // from the stored one.
                                    if (anchor.anchor != receivedId && receivedId > 0) {
                                        anchor.anchor = receivedId;
                                        FitnessAnchor.save(appContext, anchor);
                                    }
                                }
                            } catch (JSONException e) {}
                        }
                    } catch (JSONException e) {
                        lastResultCode = -1;
                        e.printStackTrace();
                    }
                } else {
                    lastResultCode = -1;
                }
            }
        });

        // With no request built, nothing is sent and the reset value 0 is returned.
        if (request != null) {
            request.send();
        }

        return lastResultCode;
    }

    @Override
    protected void onPostExecute(Integer resultCode)
    {
        if (listener != null) {
            // A null result, returned when the context is gone, is reported as -1.
            listener.onSyncFinished(resultCode != null ? resultCode : -1);
        }
    }
}
