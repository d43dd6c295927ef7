package com.pelvador.ilib.mqtt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import f.a.a.a.a.k;
import f.a.a.a.a.m;
import f.a.a.a.a.n;

import java.util.Locale;

import org.eclipse.paho.android.service.i;

public class MqttConnection {
    private boolean autoReconnecting;
    private MqttConnectOptions options;
    private MqttManager manager;
    private org.eclipse.paho.android.service.d_2 client;
    private ConnectionState state = ConnectionState.DISCONNECTED;

    MqttConnection(@NonNull MqttManager manager, @NonNull MqttConnectOptions options) {
        String serverUri = options.isTlsEnabled()
                ? String.format(Locale.US, "ssl://%s:%d", options.getServerHost(), options.getTlsPort())
                : String.format(Locale.US, "tcp://%s:%d", options.getServerHost(), options.getServerPort());
        this.manager = manager;
        this.options = options;
        this.client = new org.eclipse.paho.android.service.d_2(manager.context, serverUri, manager.getClientId(), new f.a.a.a.a.w.a_2(), org.eclipse.paho.android.service.d_2.b_2.AUTO_ACK);
        this.client.v(noOpLog);
        client.w(true);
        client.u(callback);
    }

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * Does nothing unless the connection is DISCONNECTED and not auto-reconnecting, which prevents
     * duplicate connect attempts.
     */
    public void connect() {
        if ((state == ConnectionState.DISCONNECTED) && !autoReconnecting) {
            f.a.a.a.a.b_2 l = new f.a.a.a.a.b_2() {
                @Override
                public void a(f.a.a.a.a.f_2 asyncActionToken, Throwable exception) {
                    // 32100: client is already connected
                    if ((exception instanceof m) && (((m) exception).a() == 32100)) {
                        setState(ConnectionState.CONNECTED, null);
                    } else {
                        setState(ConnectionState.DISCONNECTED, exception);
                    }
                }

                @Override
                public void b(f.a.a.a.a.f_2 asyncActionToken) {
                    setState(ConnectionState.CONNECTED, null);
                }
            };

            try {
                k pahoOptions = options.toPahoOptions();
                // autoReconnecting is set before connecting so later connect() calls are ignored
                // while the library reconnects; only disconnect clears it.
                autoReconnecting = options.isAutoReconnect();
                setState(ConnectionState.CONNECTING, null);
                client.g(pahoOptions, null, l);
            } catch (Exception e) {
                l.a(null, e);
            }
        }
    }

    public void disconnect(long quiesceTimeout) {
        f.a.a.a.a.b_2 listener = new f.a.a.a.a.b_2() {
            @Override
            public void a(f.a.a.a.a.f_2 asyncActionToken, Throwable exception) {
                setState(ConnectionState.DISCONNECTED, exception);
                autoReconnecting = false;
            }

            @Override
            public void b(f.a.a.a.a.f_2 asyncActionToken) {
                setState(ConnectionState.DISCONNECTED, null);
                autoReconnecting = false;
            }
        };

        // The DISCONNECTING state and error reporting only apply when the connection wasn't
        // already DISCONNECTED, which avoids spurious events.
        ConnectionState previous = state;
        try {
            if (previous != ConnectionState.DISCONNECTED) {
                setState(ConnectionState.DISCONNECTING, null);
            }
            client.k(quiesceTimeout, null, listener);
        } catch (Exception e) {
            if (previous != ConnectionState.DISCONNECTED) {
                listener.a(null, e);
            }
        }
    }

    public boolean isAutoReconnecting() { return autoReconnecting; }

    public ConnectionState getState() { return state; }

    /**
     * All failures, including an invalid message or not being connected, go to onPublishFailed;
     * nothing is thrown.
     */
    public void publish(MqttMessage message) {
        f.a.a.a.a.b_2 listener = new f.a.a.a.a.b_2() {
            @Override
            public void a(f.a.a.a.a.f_2 asyncActionToken, Throwable exception) {
                if (manager.listener != null) {
                    manager.listener.onPublishFailed(MqttConnection.this, message, exception);
                }
            }

            @Override
            public void b(f.a.a.a.a.f_2 asyncActionToken) {
            }
        };

        Exception error;
        if ((message == null) || !message.isValid()) {
            error = new IllegalArgumentException("Invalid");
        } else if (state != ConnectionState.CONNECTED) {
            error = new IllegalStateException("Not connected");
        } else {
            try {
                client.q(message.getTopic(), message.getPahoMessage(), message, listener);
            } catch (Exception e) {
                listener.a(null, e);
            }
            return;
        }

        listener.a(null, error);
    }

    /**
     * The listener is notified when the state changes or an error is passed, even for CONNECTED,
     * through onConnectionLost.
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

    private static final i noOpLog = new i() {
        @Override
        public void a(String s, String s2) {}

        @Override
        public void b(String s, String s2) {}

        @Override
        public void c(String s, String s2, Exception e) {}
    };

    private final f.a.a.a.a.i callback = new f.a.a.a.a.i() {

        @Override
        public void a(String s, n mqttMessage) {
            if (manager.listener != null) {
                manager.listener.onMessageReceived(MqttConnection.this, new MqttMessage(s, mqttMessage));
            }
        }

        @Override
        public void b(Throwable throwable) {
            setState(ConnectionState.DISCONNECTED, throwable);
        }

        @Override
        public void c(f.a.a.a.a.d_2 iMqttDeliveryToken) {
            if (manager.listener != null) {
                MqttMessage message = (MqttMessage) iMqttDeliveryToken.c();
                manager.listener.onPublishFailed(MqttConnection.this, message, null);
            }
        }

        @Override
        public void d(boolean b, String s) {
            setState(ConnectionState.CONNECTED, null);
        }
    };
}
