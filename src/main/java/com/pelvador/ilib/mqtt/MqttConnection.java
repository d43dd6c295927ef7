/*
 * Wraps one Paho Android client for a single broker, tracks a coarse connection state and forwards
 * events to the owning MqttManager's listener. connect, disconnect and publish start asynchronous
 * Paho actions, and their listeners or the library callback move the state through setState. Each
 * state change or error is reported through onConnectionLost. Publish failures and arriving
 * messages go to the listener's other two methods. The listener is read from the manager at each
 * event, so setting it later still reaches existing connections.
 */
package com.pelvador.ilib.mqtt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Locale;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;

public class MqttConnection {
    private boolean autoReconnecting;
    private MqttConnectOptions options;
    private MqttManager manager;
    private MqttAndroidClient client;
    private ConnectionState state = ConnectionState.DISCONNECTED;

    MqttConnection(@NonNull MqttManager manager, @NonNull MqttConnectOptions options) {
        String serverUri = options.isTlsEnabled()
                ? String.format(Locale.US, "ssl://%s:%d", options.getServerHost(), options.getTlsPort())
                : String.format(Locale.US, "tcp://%s:%d", options.getServerHost(), options.getServerPort());
        this.manager = manager;
        this.options = options;
        // Message persistence is in memory only, and AUTO_ACK makes the service acknowledge
        // arrivals itself.
        this.client = new MqttAndroidClient(manager.context, serverUri, manager.getClientId(), new MemoryPersistence(), MqttAndroidClient.Ack.AUTO_ACK);
        // Tracing is switched on but routed to a handler that drops every line.
        this.client.setTraceCallback(noOpLog);
        client.setTraceEnabled(true);
        client.setCallback(callback);
    }

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public void connect() {
        // Calls made while connecting, connected, disconnecting or auto-reconnecting do nothing,
        // so repeated connect() calls start at most one attempt.
        if ((state == ConnectionState.DISCONNECTED) && !autoReconnecting) {
            IMqttActionListener l = new IMqttActionListener() {
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // 32100: client is already connected
                    if ((exception instanceof MqttException) && (((MqttException) exception).getReasonCode() == 32100)) {
                        setState(ConnectionState.CONNECTED, null);
                    } else {
                        autoReconnecting = false;
                        setState(ConnectionState.DISCONNECTED, exception);
                    }
                }

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    setState(ConnectionState.CONNECTED, null);
                }
            };

            try {
                org.eclipse.paho.client.mqttv3.MqttConnectOptions pahoOptions = options.toPahoOptions();
                // autoReconnecting is set before connecting so later connect() calls are ignored
                // while the library reconnects; disconnect or a failed connect attempt clears it.
                autoReconnecting = options.isAutoReconnect();
                setState(ConnectionState.CONNECTING, null);
                client.connect(pahoOptions, null, l);
            } catch (Exception e) {
                // A synchronous throw from toPahoOptions or client.connect is handled like an
                // asynchronous failure: the state returns to DISCONNECTED with the error and
                // autoReconnecting is cleared.
                l.onFailure(null, e);
            }
        }
    }

    public void disconnect(long quiesceTimeout) {
        IMqttActionListener listener = new IMqttActionListener() {
            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                setState(ConnectionState.DISCONNECTED, exception);
                autoReconnecting = false;
            }

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                setState(ConnectionState.DISCONNECTED, null);
                autoReconnecting = false;
            }
        };

        // The state before the call decides what is reported. From DISCONNECTED no DISCONNECTING
        // step is shown and a thrown exception is dropped, yet client.disconnect is still tried.
        ConnectionState previous = state;
        try {
            if (previous != ConnectionState.DISCONNECTED) {
                setState(ConnectionState.DISCONNECTING, null);
            }
            client.disconnect(quiesceTimeout, null, listener);
        } catch (Exception e) {
            if (previous != ConnectionState.DISCONNECTED) {
                listener.onFailure(null, e);
            }
        }
    }

    public boolean isAutoReconnecting() { return autoReconnecting; }

    public ConnectionState getState() { return state; }

    public void publish(MqttMessage message) {
        IMqttActionListener listener = new IMqttActionListener() {
            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                if (manager.listener != null) {
                    manager.listener.onPublishFailed(MqttConnection.this, message, exception);
                }
            }

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
            }
        };

        Exception error;
        // The checks run in order: first a null or invalid message, then a connection not in
        // CONNECTED. Either failure reaches onPublishFailed through the same listener a Paho error
        // would use.
        if ((message == null) || !message.isValid()) {
            error = new IllegalArgumentException("Invalid");
        } else if (state != ConnectionState.CONNECTED) {
            error = new IllegalStateException("Not connected");
        } else {
            try {
                // The wrapper message is passed as the action's user context so deliveryComplete
                // can hand the same object back to the listener.
                client.publish(message.getTopic(), message.getPahoMessage(), message, listener);
            } catch (Exception e) {
                listener.onFailure(null, e);
            }
            return;
        }

        listener.onFailure(null, error);
    }

    /**
     * Stores the new state first, then notifies only on a real change or when an error comes with
     * it. For example, CONNECTING to CONNECTED calls onConnectionLost(this, null), so the listener
     * must read getState() to tell a loss from a success.
     */
    void setState(@NonNull ConnectionState newState, @Nullable Throwable error) {
        // + update state
        ConnectionState oldState = state;
        state = newState;

        // + just ignore if still the same state and no error comes
        if ((oldState != newState) || (error != null)) {
            MqttManager.MqttEventListener listener = manager.listener;
            if (listener != null) {
                listener.onConnectionLost(this, error);
            }
        }
    }

    private static final MqttTraceHandler noOpLog = new MqttTraceHandler() {
        @Override
        public void traceDebug(String tag, String message) {}

        @Override
        public void traceError(String tag, String message) {}

        @Override
        public void traceException(String tag, String message, Exception e) {}
    };

    /**
     * Incoming messages are wrapped with their topic. A lost link sets DISCONNECTED with the
     * cause, and connectComplete sets CONNECTED, which also covers reconnects made by Paho's
     * automatic reconnect.
     */
    private final MqttCallbackExtended callback = new MqttCallbackExtended() {

        @Override
        public void messageArrived(String s, org.eclipse.paho.client.mqttv3.MqttMessage mqttMessage) {
            if (manager.listener != null) {
                manager.listener.onMessageReceived(MqttConnection.this, new MqttMessage(s, mqttMessage));
            }
        }

        @Override
        public void connectionLost(Throwable throwable) {
            setState(ConnectionState.DISCONNECTED, throwable);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
            if (manager.listener != null) {
                MqttMessage message = (MqttMessage) iMqttDeliveryToken.getUserContext();
                manager.listener.onPublishFailed(MqttConnection.this, message, null);
            }
        }

        @Override
        public void connectComplete(boolean b, String s) {
            setState(ConnectionState.CONNECTED, null);
        }
    };
}
