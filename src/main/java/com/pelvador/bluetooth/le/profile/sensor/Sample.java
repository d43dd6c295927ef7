/*
 * Common shape of decoded sensor samples, plus a factory that builds one from a timestamp and raw
 * bytes.
 */
package com.pelvador.bluetooth.le.profile.sensor;

public interface Sample {
    public interface Factory<T> {
        public T create(long timestamp, byte[] payload);
    }

    int getType();
    long getTimestamp();
    byte[] getPayload();
}
