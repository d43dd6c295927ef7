package com.pelvador.bluetooth.le;

/**
 * Subclasses supply onData, the only member, to receive a byte array, result object and status.
 */
public abstract class ResultCallback {
    public abstract void onData(byte[] data, Object result, int status);
}
