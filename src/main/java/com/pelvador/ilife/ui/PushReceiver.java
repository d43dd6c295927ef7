/*
 * A broadcast receiver that forwards push messages, carried as a PushMessage extra, to a
 * PushListener. The topic decides the handling: one topic uses the simple parser and the others
 * the full parser, each delivered through onPushMessage. The "icareu" topic instead reads the
 * message body as JSON and reports either a numeric result or a string parameter for a command.
 * The listener is fixed at construction, and callbacks run on the receiver's thread.
 */
package com.pelvador.ilife.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.gcm.PushMessage;

import org.json.JSONObject;

/**
 * To watch push message.
 */
public class PushReceiver extends BroadcastReceiver {
    public static final String TAG = PushReceiver.class.getSimpleName();

    // Push message receiver action.
    public static final String ACTION_RECEIVER = PushReceiver.class.getName() + ".ACTION_RECEIVER";

    /**
     * Every callback has an empty body, so a subclass overrides only the ones it needs.
     */
    public static abstract class PushListener {
        public void onPushMessage(FitnessPalsSettings.GcmMessage message) {
        }
        public void onParameterCommand(String cmd, String parameter, FitnessPalsSettings.GcmMessage message) {
        }
        public void onResultCommand(String cmd, long result, FitnessPalsSettings.GcmMessage message) {
        }
    }
    private PushListener listener;

    /**
     * To watch push message.
     * @param listener A listener of PushReceiver.
     */
    public PushReceiver(PushListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored; the content must be under the
        // "gcm-content" extra.
        if(intent.getAction().equals(ACTION_RECEIVER)) {
            PushMessage message = (PushMessage) intent.getParcelableExtra("gcm-content");
            String topic = message.getTopic();
            String content = message.getMessage();

            // Topics are matched by substring in this order, so a topic containing both "qsports"
            // and "ilife" takes only the first branch.
            if(topic.indexOf("qsports")!=-1) {
                FitnessPalsSettings.GcmMessage msg = FitnessPalsSettings.GcmMessage.parseSimple(context, content);
                if(listener!=null && msg!=null) listener.onPushMessage(msg);
            }
            else if(topic.indexOf("ilife")!=-1) {
                FitnessPalsSettings.GcmMessage msg = FitnessPalsSettings.GcmMessage.parse(context, content);
                if(listener!=null && msg!=null) listener.onPushMessage(msg);
            }
            else if(topic.indexOf("icareu")!=-1) {
                FitnessPalsSettings.GcmMessage msg = FitnessPalsSettings.GcmMessage.parse(context, content);

                // This branch never calls onPushMessage. Any failure here, including a null msg, a
                // body that is not JSON, or a missing "cmd" or "parameter", drops the message
                // silently.
                try {
                    JSONObject jsonObj = new JSONObject(msg.message);
                    String cmd = jsonObj.getString("cmd");
                    // The presence of "result" decides the callback: with it, onResultCommand gets
                    // it as a long, and without it, "parameter" must be a string.
                    if (jsonObj.has("result")) {
                        long result = jsonObj.getLong("result");
                        if (listener != null) listener.onResultCommand(cmd, result, msg);
                    } else {
                        String parameter = jsonObj.getString("parameter");

                        if (listener != null) {
                            listener.onParameterCommand(cmd, parameter, msg);
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }
}
