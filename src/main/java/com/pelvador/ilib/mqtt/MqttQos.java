package com.pelvador.ilib.mqtt;

/**
 * MQTT delivery levels: at most once (0), at least once (1), exactly once (2).
 */
public enum MqttQos {
    AT_MOST_ONCE(0), AT_LEAST_ONCE(1), EXACTLY_ONCE(2);

    public static final MqttQos DEFAULT = AT_MOST_ONCE;

    private final int value;

    MqttQos(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** An unknown level gives DEFAULT. */
    public static MqttQos fromValue(int value) {
        for (MqttQos qos : values()) {
            if (qos.value == value) return qos;
        }
        return DEFAULT;
    }
}
