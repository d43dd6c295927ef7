/*
 * Uploads locally stored health records to the server on a background thread and reports a numeric
 * result to a listener. If no upload time has been saved, it first fetches the server's
 * latest-file markers. It then asks HealthSyncRecord.createRecord for one record at a time,
 * uploads each, and saves the upload time after every success. Request callbacks write the static
 * resultCode, which is read right after send() returns, so a callback that has not run by then
 * leaves the preset value 10 in place. 0 means success, and any other value is returned as soon as
 * it appears.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.os.AsyncTask;

import app.log.Logger;

import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiRequests;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.service.HealthSyncRecord;
import com.pelvador.ilib.service.SyncMarker;
import com.pelvador.ilib.storage.DataStore;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncTask extends AsyncTask<String, Void, Integer> {

    private static String TAG = DataSyncTask.class.getSimpleName();
    /**
     * The field is static, so all instances of this task share the one result slot.
     */
    private static int resultCode = 0;
    private WeakReference<Context> contextRef = null;
    private DataListener listener = null;
    private HealthSyncRecord syncState = null;
    private ArrayList<SyncMarker> pendingItems = null;

    public interface DataListener
    {
        void onResult(int result);
    }

    public DataSyncTask(Context c, DataListener callback) {
        // Only a weak reference is held, so the task does not keep the context alive; if the
        // context is gone, doInBackground returns 10.
        contextRef = new WeakReference<Context>(c);
        listener = callback;
    }

    static public String formatTime(long dateTime){
        // The date is formatted in the device's default time zone, so 0 prints as 1970-01-01
        // 00:00:00 only under UTC.
        Date date = new Date(dateTime * 1000);  // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // the format of your date
        return sdf.format(date);
    }

    @Override
    protected Integer doInBackground(String... urls) {

        // 10 is the failure value kept unless a callback replaces it.
        resultCode = 10;
        if(contextRef.get() == null) {
            return 10;
        }

        Context context = contextRef.get();
        pendingItems = null;
        long lastTime = FitnessPalsSettings.getUploadTime(context);

        // A saved time of 0 or less means no upload has happened yet, so the server's markers are
        // fetched first.
        if (lastTime <= 0) {
            pendingItems = new ArrayList<SyncMarker>();

            ApiRequest syncRequest = ApiRequests.getFileLatestTime(
                    0L,
                    128,
                    new ApiRequest.ResponseCallback() {
                        @Override
                        public void onCompleted(ApiResponse response) {
                            if (response.getError() == null) {
                                JSONObject json = response.getJson();

                                try {
                                    long value = json.getLong("result");
                                    // Only a server result of 0 collects markers and clears
                                    // resultCode. A nonzero result or a JSON error leaves 10.
                                    if (value == 0) {
                                        if (json.has("data")) {
                                            JSONArray markers = json.getJSONArray("data");

                                            for (int i = 0; i < markers.length(); ++i) {
                                                JSONObject data = markers.getJSONObject(i);

                                                SyncMarker temp = SyncMarker.fromJson(data);
                                                if (temp != null) {
                                                    pendingItems.add(temp);
                                                }
                                            }
                                        }
                                        resultCode = (int)value;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                resultCode = response.getError().resultCode;
                            }
                        }
                    });

            if (syncRequest != null)
                syncRequest.send();

            // A null request never sends, so resultCode stays 10 and the task ends here.
            if (resultCode != 0)
                return resultCode;
        }

        DataStore dataStore = new DataStore(context);

        // pendingItems is null when an upload time already exists, and non-null (possibly empty)
        // after the marker fetch.
        syncState = HealthSyncRecord.createRecord(context, dataStore, syncState, pendingItems);

        // On a first sync with no markers and nothing to upload, the time is saved now, so later
        // runs skip the marker fetch.
        if (pendingItems != null && pendingItems.size() <= 0 && syncState == null) {
            FitnessPalsSettings.setUploadTime(context, System.currentTimeMillis() / 1000);

            return 0;
        }

        if (syncState == null) {
            return 0;
        }

        // Each pass resets the result to 10, uploads the current record, saves the time in seconds
        // on success, and then asks for the next record based on the one just sent.
        while (syncState != null) {

            resultCode = 10;
            ApiRequest syncRequest = ApiRequests.uploadFile(
                    (int) syncState.record.type,
                    syncState.record.time,
                    syncState.note,
                    syncState.record.data,
                    new ApiRequest.ResponseCallback() {
                        @Override
                        public void onCompleted(ApiResponse response) {
                            if (response.getError() == null) {
                                JSONObject json = response.getJson();

                                try {
                                    long value = json.getLong("result");

                                    resultCode = (int)value;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                resultCode = response.getError().resultCode;
                            }
                        }
                    });

            if (syncRequest != null)
                syncRequest.send();

            if (resultCode != 0)
                return resultCode;

            FitnessPalsSettings.setUploadTime(context, System.currentTimeMillis() / 1000);

            syncState = HealthSyncRecord.createRecord(context, dataStore, syncState, null);

            if (syncState != null)
                Logger.log(TAG, "m_netDataInfo " + "type" + " -> " + syncState.record.type + " " + "time" + " -> " + formatTime(syncState.record.time) + " (" + syncState.record.time + ")");
        }

        // The loop exits only through a failed upload or a null next record, so the value reaching
        // this line is 0.
        return resultCode;
    }

    @Override
    protected void onPostExecute(Integer result) {

        // onPostExecute runs on the main thread, so the listener gets the result there.
        if (listener!=null) {
            listener.onResult(result);
        }
    }
}
