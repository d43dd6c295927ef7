/*
 * Holds MQTT connection settings in a string-keyed map that the nested builder fills and the typed
 * getters read, falling back to a fixed default for any key that was never set. The built object
 * takes the builder's map itself, not a copy, so setters called after build() still change it.
 * toPahoOptions turns these settings into the Paho client's own options object, which
 * MqttConnection uses when it connects.
 */
package com.pelvador.ilib.mqtt;

import android.text.TextUtils;


import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class MqttConnectOptions {
    private Map<String, Object> options;

    @SuppressWarnings("unchecked")
    private <T> T getOption(String key, T defaultValue) {
        T value = (T) options.get(key);
        return (value != null) ? value : defaultValue;
    }

    private MqttConnectOptions(MqttConnectOptionsBuilder builder) {
        options = builder.options;
    }

    public boolean isAutoReconnect() {
        return getOption("autoReconnect", false);
    }

    public boolean isCleanSession() {
        return getOption("cleanSession", true);
    }

    public boolean isTlsEnabled() {
        return getOption("tlsEnabled", false);
    }

    public int getKeepAlive() {
        return getOption("keepAlive", 60);
    }

    public MqttMessage getLwtMessage() {
        return getOption("lwtMessage", null);
    }

    public String getServerHost() {
        return getOption("serverHost",  "");
    }

    public int getServerPort() {
        return getOption("serverPort", 1883);
    }

    public int getTlsPort() {
        return getOption("tlsPort", 8883);
    }

    public int getTimeout() {
        return getOption("timeout", 30);
    }

    public SSLSocketFactory getTlsFactory() {
        return getOption("tlsFactory", null);
    }

    /**
     * Maps the settings onto a new Paho options object. An empty user name or password is left
     * unset rather than sent as an empty string, and the last-will message is copied as its topic,
     * payload, QoS value and retain flag.
     */
    org.eclipse.paho.client.mqttv3.MqttConnectOptions toPahoOptions() {
        org.eclipse.paho.client.mqttv3.MqttConnectOptions result = new org.eclipse.paho.client.mqttv3.MqttConnectOptions();
        result.setCleanSession(isCleanSession());
        result.setConnectionTimeout(getTimeout());
        result.setKeepAliveInterval(getKeepAlive());
        result.setAutomaticReconnect(isAutoReconnect());

        String username = getUserName();
        String passwd = getUserPassword();
        if (!TextUtils.isEmpty(username)) {
            result.setUserName(username);
        }
        if (!TextUtils.isEmpty(passwd)) {
            result.setPassword(passwd.toCharArray());
        }

        MqttMessage lwt = getLwtMessage();
        if (lwt != null) {
            result.setWill(lwt.getTopic(), lwt.getPayload(), lwt.getQos().getValue(), lwt.isRetained());
        }

        // A factory is applied only when TLS is enabled and one was set; otherwise Paho's own
        // socket factory choice stands.
        if (isTlsEnabled()) {
            SSLSocketFactory factory = getTlsFactory();
            if (factory != null) {
                result.setSocketFactory(factory);
            }
        }

        return result;
    }

    public String getUserName() {
        return getOption("userName", "");
    }

    public String getUserPassword() {
        return getOption("userPwd", "");
    }

    /**
     * Builder whose setters each put one key into the map and return this, so calls can be chained
     * before build().
     */
    public static class MqttConnectOptionsBuilder {
        private Map<String, Object> options;

        public MqttConnectOptionsBuilder() {
            options = new HashMap<>();
        }

        public MqttConnectOptions build() { return new MqttConnectOptions(this); }

        public MqttConnectOptionsBuilder setAutoReconnect(boolean autoReconnect) {
            options.put("autoReconnect", autoReconnect);
            return this;
        }

        public MqttConnectOptionsBuilder setCleanSession(boolean cleanSession) {
            options.put("cleanSession", cleanSession);
            return this;
        }

        /**
         * set LWT message
         * @param message message
         */
        public MqttConnectOptionsBuilder setLwtMessage(MqttMessage message) {
            options.put("lwtMessage", message);
            return this;
        }

        /**
         * The host is stored as given; MqttConnection places it between the scheme and the port
         * without trimming.
         */
        public MqttConnectOptionsBuilder setServerHost(String host) {
            options.put("serverHost", host);
            return this;
        }

        public MqttConnectOptionsBuilder setTlsEnabled(boolean tlsEnabled) {
            options.put("tlsEnabled", tlsEnabled);
            return this;
        }

        /**
         * A null factory is ignored, so it never clears a factory set by an earlier call.
         */
        public MqttConnectOptionsBuilder setTlsFactory(SSLSocketFactory factory) {
            if (factory != null) {
                options.put("tlsFactory", factory);
            }
            return this;
        }

        public MqttConnectOptionsBuilder setUserName(String username) {
            options.put("userName", username);
            return this;
        }

        public MqttConnectOptionsBuilder setUserPassword(String passwd) {
            options.put("userPwd", passwd);
            return this;
        }
    }
}
