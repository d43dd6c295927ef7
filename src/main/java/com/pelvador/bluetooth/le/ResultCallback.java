package com.pelvador.bluetooth.le;

/**
 * Subclasses supply onResult, the only member, to receive a byte array, result object and status.
 */
public abstract class ResultCallback {
    public abstract void onResult(byte[] data, Object result, int status);
}
