/*
 * Reports app usage to the server and passes a result code to a CheckListener. On a background
 * thread it reads the active duration, sync count and last upload time from AppUsage, and counts
 * the exercise summaries stored from that time until now. These three values go out as usage stats
 * with the watch serial and product sn. The code 10 is used when the context is gone, no serial is
 * known or the response carries an error; otherwise the callback stores the response's result
 * field.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilife.util.AppUsage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCheckTask extends AsyncTask<String, Void, Integer>
{

    public static interface CheckListener
    {
        void onResult(int resultCode);
    }

    /**
     * Set by the response callback and returned right after send(). It holds the response code
     * only if the callback has run by then; otherwise the 0 set at the start is returned.
     */
    private static int resultCode;

    private static String TAG = ServerCheckTask.class.getSimpleName();
    private WeakReference<Context> contextRef;
    private CheckListener listener;

    public ServerCheckTask(Context context, CheckListener listener) {
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        resultCode = 0;

        if (contextRef.get() == null) {
            return 10;
        }

        Context context = contextRef.get();
        AppUsage appUsage = AppUsage.load(context);

        // The window runs from the last upload until now in seconds; for example,
        // currentTimeMillis 5250 becomes 5.
        long startTime = appUsage.lastUploadTime;
        long endTime = System.currentTimeMillis() / 1000;
        DataManager storage = new DataManager(context);
        ArrayList<ExerciseSummary> summaries = storage.getEntries(startTime, endTime);
        int workoutEntries = 0;
        // A null result counts as zero entries.
        if (summaries != null) {
            workoutEntries = summaries.size();
        }

        long timestamp = System.currentTimeMillis() / 1000;

        // All three stats share one timestamp. The counts go in the third argument and the active
        // duration in the fourth, with 0 in the unused slot.
        UserApiRequest.UsageStat[] stats = new UserApiRequest.UsageStat[]{
                new UserApiRequest.UsageStat(0,
                        timestamp, 0, appUsage.activeDuration),
                new UserApiRequest.UsageStat(2,
                        timestamp, appUsage.syncCount, 0),
                new UserApiRequest.UsageStat(1,
                        timestamp, workoutEntries, 0)
        };

        WatchSettings watchSettings = WatchSettings.getInstance(context);
        WatchSettings.DeviceVersionInfo versionInfo = watchSettings.getVersionInfo();
        // Without a non-empty serial, no request is sent and the listener gets 10.
        if (versionInfo == null || (versionInfo.serial == null) || versionInfo.serial.length() <= 0) {
            // no device serial available
            return 10;
        }

        String serial = versionInfo.serial;
        String sn = watchSettings.getProductSn();
        // A missing product sn is sent as an empty string.
        ApiRequest request = UserApiRequest.addUsageStat(serial, (sn == null) ? "" : sn, stats,
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onCompleted(ApiResponse response) {
                        if (response.getError() == null) {
                            JSONObject json = response.getJson();
                            try {
                                // A body without a result field leaves resultCode at 0.
                                long code = json.getLong("result");
                                resultCode = (int) code;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            resultCode = 10;
                        }
                    }
                });
        if (request != null) {
            request.send();
        }

        return resultCode;
    }

    @Override
    protected void onPostExecute(Integer integer) {

        // The listener is called before the context check, so it still runs after the context is
        // gone. The argument is never null, so unboxing to int is safe.
        if (listener != null) {
            listener.onResult(integer);
        }

        Context context = contextRef.get();
        if (context == null) {
            return;
        }

    }
}
