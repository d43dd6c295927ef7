/*
 * Sends queued status alerts, the stored summaries of kind 11, one at a time as command messages.
 * doInBackground starts the chain with sendStatusAlert, which takes the first pending record,
 * builds a title and body from its event JSON and the typeNames table, and passes them to
 * FitnessPalsSettings.sendCommandTask with notifyCallback. When that callback succeeds, it calls
 * deleteDay with the value passed back to it and starts the next send. Otherwise it stores the
 * nonzero identifier in resultCode. Meanwhile doInBackground polls once a second. resultCode,
 * chainEnded, pendingCall and typeNames are all static, so every instance shares them.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvador.ilife.R;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.storage.BlobStore;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.EventRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class StatusAlertTask extends AsyncTask<String, Void, Integer> {

    private static String TAG = StatusAlertTask.class.getSimpleName();
    static private int resultCode = 0;
    private WeakReference<Context> contextRef = null;
    private StatusListener listener = null;
    static private HashMap<Long, String[]> typeNames = null;

    static private FitnessPalsSettings.SendGcmTask pendingCall = null;
    /**
     * volatile makes the callback's write visible to the polling loop in doInBackground.
     */
    static private volatile boolean chainEnded = false;
    static private FitnessPalsSettings.SendGcmTask.SendCallback notifyCallback = new FitnessPalsSettings.SendGcmTask.SendCallback(){
        @Override
        void onDoneWithPayload(Context context, long taskIdentifier, Object pendingData) {
            super.onDoneWithPayload(context, taskIdentifier, pendingData);

            pendingCall = null;

            DataManager dataManager = new DataManager(context);
            // The payload must be a boxed Long, or unboxing it throws ClassCastException.
            long timestamp = (long) pendingData;

            // An identifier of 0 means the send succeeded and the chain continues. Any other value
            // becomes resultCode, which makes the polling loop stop and return it.
            if (taskIdentifier == 0) {
                dataManager.deleteDay(timestamp);

                // When no further alert is started, chainEnded tells the polling loop to stop.
                if (!sendStatusAlert(context)) {
                    chainEnded = true;
                }
            } else {
                resultCode = (int) taskIdentifier;
            }
        }
    };

    public interface StatusListener
    {
        void onResult(int result);
    }

    public StatusAlertTask(Context c, HashMap<Long, String[]> types, StatusListener callback) {
        // The constructor replaces the static table for every instance.
        typeNames = types;
        contextRef = new WeakReference<Context>(c);
        listener = callback;
    }

    private static boolean sendStatusAlert(Context context) {
        boolean ret = false;
        DataManager mgr = new DataManager(context);

        if (!FitnessPalsSettings.load(context).isLoggedIn()) {
            // Not logged in: drop all pending alerts
            mgr.deleteRange(0, System.currentTimeMillis() / 1000, 11);
            return ret;
        }

        // The query covers kind-11 summaries from time 0 up to now, in seconds.
        ArrayList<BlobStore.BlobRecord> records = mgr.getSummaries(0, System.currentTimeMillis() / 1000, 11);
        if (records!=null && records.size()>0) {
            BlobStore.BlobRecord record = records.get(0);

            EventRecord evRecord = new EventRecord();
            // A record whose bytes fail to parse is deleted by its time in the else branch, so the
            // queue can still advance.
            if (evRecord.fromBytes(record.data)) {
                JSONObject eventData = null;
                try {
                    eventData = new JSONObject(evRecord.getTextValue());
                } catch (Exception e) {
                }

                // If the event JSON is missing or lacks usr_uid, the id stays -1. Nothing is sent,
                // the record stays queued, and false is returned.
                long targetUID = -1;

                try {
                    targetUID = eventData.getLong("usr_uid");
                } catch (Exception e) {
                }

                if (targetUID >= 0) {
                    JSONObject data = new JSONObject();

                    try {
                        String[] text = typeNames.get(evRecord.getType());
                        String body = "";

                        // Types 112 and 114 carry minutes, so a value of 135 is shown as 2 hours
                        // and 15 minutes.
                        if (evRecord.getType() == 112
                                || evRecord.getType() == 114) {
                            // change minutes to hours and minutes
                            int value = (int) eventData.getLong("value");

                            int hours = value / 60;
                            int minutes = value - hours * 60;

                            body = String.format("%s: %d %s %d %s",
                                    text[0],
                                    hours,
                                    context.getString(R.string.hour_unit),
                                    minutes,
                                    context.getString(R.string.minute_unit));
                        } else {
                            // Other types use text[0] as the label and text[1] as the unit. A type
                            // missing from typeNames makes text null, and the resulting exception
                            // goes to the catch below.
                            body = String.format("%s: %d %s",
                                    text[0],
                                    eventData.getLong("value"),
                                    text[1]);
                        }

                        if (body.length() > 0) {
                            // notification text under "title" and "body"
                            try {
                                data.put("title", context.getString(R.string.status_alert_title));
                                // The body has the form "label :  " followed by a newline and the
                                // formatted value line.
                                data.put("body", String.format("%s : %s\n%s", context.getString(R.string.status_alert_label), " ", body));
                            } catch (Exception e) {
                                // If either put fails, the alert is sent with null data.
                                data = null;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while building the text still sends the alert, with whatever
                        // data object exists at that point, which may be empty.
                        pendingCall = FitnessPalsSettings.sendCommandTask(context, targetUID, "status_alert", evRecord.toJson(), record.id, data, notifyCallback);
                        return true;
                    }

                    pendingCall = FitnessPalsSettings.sendCommandTask(context, targetUID, "status_alert", evRecord.toJson(), record.id, data, notifyCallback);
                    ret = true;
                }
            } else {
                long time = record.time;
                mgr.deleteRange(time, time, 11);
            }
        }

        return ret;
    }

    public static void cancelAlerts(Context context) {
        DataManager mgr = new DataManager(context);
        // This deletes the same range that the logged-out branch of sendStatusAlert clears.
        mgr.deleteRange(0, System.currentTimeMillis() / 1000, 11);
    }

    @Override
    protected Integer doInBackground(String... urls) {
        int ret = 0;
        resultCode = 0;
        chainEnded = false;

        NetAccessToken token = NetAccessToken.load();
        // With no token or an expired one, the task returns 0 without sending anything.
        if (token == null || token.isExpired()) return resultCode;

        if(contextRef.get() == null) {
            return resultCode;
        }

        Context context = contextRef.get();

        boolean loopCheck = sendStatusAlert(context);

        // The loop polls once a second until the callback reports an error, the queue empties, the
        // chain starts no further send, or the task is cancelled. An exception maps to result 10.
        while (loopCheck) {
            try {
                Thread.sleep(1000);

                if (resultCode != 0) {
                    ret = resultCode;
                    break;
                }

                if (chainEnded) {
                    break;
                }

                DataManager mgr = new DataManager(context);
                ArrayList<BlobStore.BlobRecord> records = mgr.getSummaries(0, System.currentTimeMillis() / 1000, 11);

                // A null or empty list means the queue is drained, so polling stops.
                if (records != null) {
                    if (records.size() <= 0)
                        break;
                } else {
                    break;
                }
            } catch (Exception ex) {
                ret = 10;
                break;
            }

            if (isCancelled()) {
                break;
            }
        }

        return ret;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The listener is skipped after cancellation.
        if (!isCancelled() && listener!=null) {
            listener.onResult(result);
        }
    }
}
