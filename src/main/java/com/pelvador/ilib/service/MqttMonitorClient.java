package com.pelvador.ilib.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.log.Logger;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.profile.sensor.Q60Frame;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.mqtt.MqttConnectOptions;
import com.pelvador.ilib.mqtt.MqttConnection;
import com.pelvador.ilib.mqtt.MqttManager;
import com.pelvador.ilib.mqtt.MqttMessage;
import com.pelvador.ilib.mqtt.MqttQos;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilife.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relays the watch for carer monitoring over MQTT: the device state (type 1, retained) and live
 * heart-rate/PPG frames (type 2) go to "icu/&lt;uid&gt;/state" and "icu/&lt;uid&gt;/ppg" on the
 * broker named by the mqtt_server_host setting. The connection stays up while at least one tag
 * holds it; a tag given a duration lets go by itself when it runs out.
 */
public class MqttMonitorClient {
    private static final String TAG = "MqttMonitorClient";

    /** Handler token of the service's debounced PPG resume. */
    public static final Object RESUME_TOKEN = new Object();

    static final int TYPE_STATE = 1;
    static final int TYPE_PPG = 2;

    public interface ConnectionListener {
        void onStateChanged(MqttConnection.ConnectionState state, Throwable ex);

        /** False keeps the message from being sent. */
        boolean onPreConnectCheck(MqttMessage message);

        /** hint 1: the last holding tag ran out and the connection is closed. */
        void onConnectionTimeout(int hint);
    }

    private final Context context;
    private final ConnectionListener listener;
    private final MqttManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> holders = new HashMap<>();
    private MqttConnection connection;
    private WatchSettings.SavedDevice device;
    private boolean autoConnect;
    private boolean ppgEnabled = true;
    private JSONObject lastState;

    public MqttMonitorClient(Context context, ConnectionListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.manager = new MqttManager(this.context, "icu");
        this.manager.setListener(new MqttManager.MqttEventListener() {
            @Override
            public void onConnectionLost(MqttConnection conn, Throwable e) {
                if (conn.getState() == MqttConnection.ConnectionState.CONNECTED && lastState != null) {
                    publish(TYPE_STATE, "state", lastState, true);
                }
                if (MqttMonitorClient.this.listener != null) {
                    MqttMonitorClient.this.listener.onStateChanged(conn.getState(), e);
                }
            }
        });
    }

    public void bindDevice(WatchSettings.SavedDevice device, boolean autoConnect) {
        this.device = device;
        this.autoConnect = autoConnect;
    }

    /** Binds another watch; the state sent so far belonged to the old one. */
    public void rebindDevice(WatchSettings.SavedDevice device, boolean autoConnect) {
        String oldAddress = this.device != null ? this.device.address : null;
        bindDevice(device, autoConnect);
        if (device == null || !device.address.equals(oldAddress)) {
            lastState = null;
        }
    }

    public void updateDeviceState(BleDevice dev, int sensorState, int bleConnState, boolean uiConfigMode) {
        JSONObject state = new JSONObject();
        try {
            state.put("address", dev != null ? dev.getAddress() : (device != null ? device.address : ""));
            state.put("sensor", sensorState);
            state.put("ble", bleConnState);
            state.put("config", uiConfigMode);
            state.put("time", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            return;
        }
        lastState = state;
        publish(TYPE_STATE, "state", state, true);
    }

    public void setPpgEnabled(boolean enabled) {
        ppgEnabled = enabled;
    }

    /** Heart-rate frames of the bound watch go out while PPG is enabled and the link is up. */
    public void onDeviceData(BleDevice dev, Object data) {
        if (!ppgEnabled || !(data instanceof Q60Frame)) {
            return;
        }
        Q60Frame frame = (Q60Frame) data;
        JSONObject json = new JSONObject();
        try {
            json.put("time", frame.getTimestamp());
            json.put("hr", frame.getHr());
            json.put("ppg", NetUtils.encodeBase64(frame.getPayload()));
        } catch (JSONException e) {
            return;
        }
        publish(TYPE_PPG, "ppg", json, false);
    }

    /**
     * connect true: tag holds the connection, for duration ms when above 0, and connects if needed.
     * connect false: tag (or every tag starting with the part before a trailing '*') lets go; the
     * connection closes when no tag holds it.
     */
    public void setConnection(boolean connect, String tag, long duration) {
        if (connect) {
            holders.put(tag, duration > 0 ? SystemClock.elapsedRealtime() + duration : 0L);
            if (duration > 0) {
                handler.postDelayed(expiry, duration);
            }
            if (connection == null) {
                connection = manager.connect(buildOptions(), false);
            }
            connection.connect();
        } else {
            release(tag);
        }
    }

    private void release(String tag) {
        if (tag.endsWith("*")) {
            String prefix = tag.substring(0, tag.length() - 1);
            for (Iterator<String> it = holders.keySet().iterator(); it.hasNext(); ) {
                if (it.next().startsWith(prefix)) it.remove();
            }
        } else {
            holders.remove(tag);
        }
        if (holders.isEmpty() && connection != null) {
            connection.disconnect(1000L);
        }
    }

    private final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            boolean expired = false;
            for (Iterator<Long> it = holders.values().iterator(); it.hasNext(); ) {
                long until = it.next();
                if (until > 0 && until <= now) {
                    it.remove();
                    expired = true;
                }
            }
            if (!expired) {
                return;
            }
            boolean last = holders.isEmpty();
            if (last && connection != null) {
                connection.disconnect(1000L);
            }
            if (listener != null) {
                listener.onConnectionTimeout(last ? 1 : 0);
            }
        }
    };

    public MqttConnection.ConnectionState getState() {
        return connection != null ? connection.getState() : MqttConnection.ConnectionState.DISCONNECTED;
    }

    public boolean isAutoConnected() {
        return autoConnect && connection != null && connection.isAutoReconnecting();
    }

    public void release() {
        handler.removeCallbacks(expiry);
        holders.clear();
        if (connection != null) {
            connection.disconnect(0L);
            connection = null;
        }
    }

    private MqttConnectOptions buildOptions() {
        MqttMessage offline = new MqttMessage(TYPE_STATE, topic("state"), MqttQos.AT_LEAST_ONCE);
        offline.setPayload("{\"ble\":0,\"sensor\":0}".getBytes());
        offline.setRetained(true);
        return new MqttConnectOptions.MqttConnectOptionsBuilder()
                .setServerHost(context.getString(R.string.mqtt_server_host))
                .setAutoReconnect(true)
                .setCleanSession(true)
                .setLwtMessage(offline)
                .build();
    }

    private String topic(String kind) {
        NetAccessToken token = NetAccessToken.load();
        String owner = (token != null && token.getUserId() >= 0) ? String.valueOf(token.getUserId())
                : (device != null ? device.address.replace(":", "") : "unbound");
        return "icu/" + owner + "/" + kind;
    }

    private void publish(int type, String kind, JSONObject body, boolean retained) {
        if (connection == null || connection.getState() != MqttConnection.ConnectionState.CONNECTED) {
            return;
        }
        MqttMessage message = new MqttMessage(type, topic(kind), type == TYPE_PPG ? MqttQos.AT_MOST_ONCE : MqttQos.AT_LEAST_ONCE);
        message.setPayload(body.toString().getBytes());
        message.setRetained(retained);
        if (listener == null || listener.onPreConnectCheck(message)) {
            Logger.d(TAG, "[MQTT] publish " + message);
            connection.publish(message);
        }
    }
}
