/*
 * Wraps a Paho message with a separately kept topic and an integer type, and delegates id, QoS,
 * retain flag and payload to the wrapped object. MqttConnection publishes the wrapped object under
 * getTopic() and wraps arriving Paho messages with the package-level constructor.
 */
package com.pelvador.ilib.mqtt;

import android.text.TextUtils;

import app.util.HexUtils;

public class MqttMessage implements Cloneable {
    private String topic = "test";
    private org.eclipse.paho.client.mqttv3.MqttMessage pahoMessage = new org.eclipse.paho.client.mqttv3.MqttMessage();
    private int type;

    public MqttMessage(int type, String topic, MqttQos qos) {
        this.type = type;
        setTopic(topic);
        setQos(qos);
    }

    /**
     * Shares the Paho message rather than copying it, so a clone() result and its original see
     * each other's payload, QoS and retain changes.
     */
    public MqttMessage(MqttMessage message) {
        this.type = message.type;
        this.topic = message.topic;
        this.pahoMessage = message.pahoMessage;
    }

    /**
     * Used for arriving messages; type stays 0.
     */
    MqttMessage(String topic, org.eclipse.paho.client.mqttv3.MqttMessage pahoMessage) {
        setTopic(topic);
        this.pahoMessage = pahoMessage;
    }

    private String buildDescription(boolean verbose) {
        StringBuilder buf = new StringBuilder();
        buf.append("{id=").append(getId())
                .append(", type=").append(type)
                .append(", topic=").append(getTopic())
                .append(", qos=").append(getQos())
                .append(", dup=").append(isDuplicate())
                .append(", retain=").append(isRetained());

        byte[] payload = getPayload();
        buf.append(", len=").append(payload.length);
        if (verbose) {
            String data = HexUtils.toHexString(payload," ");
            buf.append(", data=[").append(data).append(']');
        }
        buf.append('}');

        return buf.toString();
    }

    @Override
    public Object clone() {
        return new MqttMessage(this);
    }

    org.eclipse.paho.client.mqttv3.MqttMessage getPahoMessage() {
        return pahoMessage;
    }

    public int getId() {
        return pahoMessage.getId();
    }

    public boolean isDuplicate() {
        return pahoMessage.isDuplicate();
    }

    public boolean isRetained() {
        return pahoMessage.isRetained();
    }

    /**
     * A message needs a non-empty trimmed topic and either the retain flag or a non-empty payload.
     * For example, a retained message with a zero-length payload passes and an unretained one
     * fails.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(topic)
                && (isRetained() || (getPayload().length != 0));
    }

    public byte[] getPayload() {
        return pahoMessage.getPayload();
    }

    public MqttQos getQos() {
        return MqttQos.fromValue(pahoMessage.getQos());
    }

    /**
     * A null payload becomes a zero-length array here.
     */
    public void setPayload(byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        pahoMessage.setPayload(data);
    }

    /**
     * A null QoS falls back to MqttQos.DEFAULT.
     */
    public void setQos(MqttQos qos) {
        qos = (qos == null)
                ? MqttQos.DEFAULT
                : qos;
        pahoMessage.setQos(qos.getValue());
    }

    public void setRetained(boolean retained) {
        pahoMessage.setRetained(retained);
    }

    /**
     * Null becomes an empty topic and surrounding spaces are trimmed, so " a/b " is stored as
     * "a/b".
     */
    public void setTopic(String topic) {
        this.topic = ((topic == null) ? "" : topic).trim();
    }

    public String toVerboseString() {return buildDescription(true);}

    public String getTopic() { return topic; }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {return buildDescription(false);}
}
