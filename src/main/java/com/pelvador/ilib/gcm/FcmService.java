/*
 * Receives Firebase push messages and routes each one. A message whose "topic" data starts with
 * "@indicator/" is sent as an in-process local broadcast under an action built from the topic.
 * Every other message is wrapped in PushMessage and broadcast, restricted to this app's package.
 * initFirebase registers the default Firebase app from an AppOptions.
 */
package com.pelvador.ilib.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    private static final String TAG = FcmService.class.getSimpleName();

    public static void initFirebase(Context context, AppOptions options) {
        FirebaseApp.initializeApp(context, options.toFirebaseOptions());
    }

    private void forwardMessage(RemoteMessage msg) {
        PushMessage pushMsg = new PushMessage(msg);
        Intent intent = pushMsg.toBroadcastIntent(this);
        sendBroadcast(intent);
    }

    private String handleIndicatorMessage(RemoteMessage remoteMessage) {
        final String DATA_KEY = "topic";
        final String PREFIX = "@indicator/";

        Map<String, String> data = remoteMessage.getData();
        String token = data.get(DATA_KEY);
        if (token != null && token.startsWith(PREFIX)) {
            // Strips whitespace, swaps the prefix for "ACTION_", turns slashes into underscores
            // and upper-cases the result. For example, "@indicator/a/b c" becomes "ACTION_A_BC".
            String action = token.replaceAll("\\s+", "").replace(PREFIX, "ACTION_").replace('/', '_').toUpperCase();
            Intent innerIntent = new PushMessage(remoteMessage).toIntent(this, action);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(innerIntent);
            // A non-null return tells onMessageReceived that the message was already delivered
            // locally.
            return action;
        }

        return null;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        // Do NOT relay the messages sent by @indicator; they should stay within the app.
        if(handleIndicatorMessage(remoteMessage) == null) {
            // Reached only when the topic is missing or lacks the "@indicator/" prefix.
            forwardMessage(remoteMessage);
        }
    }
}
