/*
 * Creates MQTT connections that share one client id and one event listener. The id is computed
 * once from the device id, the package name and a caller prefix, and each MqttConnection reads the
 * listener field from here whenever it reports an event.
 */
package com.pelvador.ilib.mqtt;

import android.content.Context;

import com.pelvador.ilib.net.v2.NetUtils;

import app.log.Logger;
import app.util.CommonUtils;

import java.util.Locale;
import java.util.Random;

public class MqttManager {
    private static final String TAG = "a";
    private String clientId;
    protected Context context;
    MqttEventListener listener;


    public MqttManager(Context context, String clientPrefix) {
        this.context = context.getApplicationContext();
        clientId = generateClientId(this.context, clientPrefix, 0, false);
    }

    /**
     * Builds prefix + NetUtils.sha1String(deviceId/package) + position; for example prefix " app "
     * with position 0 gives "app", then the hash string, then "0". When random is set, 35 plus
     * Random.nextInt(), which may wrap, is appended before hashing.
     */
    private static String generateClientId(Context context, String prefix, int position, boolean random) {
        String rawId = CommonUtils.getDeviceId(context) + '/' + context.getPackageName();
        if (random) {
            rawId += (35 + new Random().nextInt());
        }
        prefix = (prefix == null) ? "" : prefix.trim();
        String id = NetUtils.sha1String(rawId);
        return String.format(Locale.US, "%s%s%d", prefix, id, position);
    }

    public String getClientId() {
        return clientId;
    }


    /**
     * Each call builds a new connection, even for the same options; with now false the caller must
     * call connect() on it later.
     */
    public MqttConnection connect(MqttConnectOptions options, boolean now) {
        MqttConnection connection = new MqttConnection(this, options);
        if (now) {
            connection.connect();
        }
        return connection;
    }

    /**
     * set MQTT event listener
     */
    public void setListener(MqttEventListener listener) {
        this.listener = listener;
    }

    public static class MqttEventListener {
        public void onConnectionLost(MqttConnection connection, Throwable e) {
            throw null;
        }

        public void onPublishFailed(MqttConnection connection, MqttMessage msg, Throwable e) {
            Logger.debug(TAG, "[MQTT] onPublishMessage, err=" + e);
        }

        public void onMessageReceived(MqttConnection connection, MqttMessage msg) {
            Logger.debug(TAG, "[MQTT] onReceivedMessage, msg=" + msg.toVerboseString());
        }
    }
}
