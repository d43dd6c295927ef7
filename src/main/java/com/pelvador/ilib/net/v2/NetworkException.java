package com.pelvador.ilib.net.v2;

/**
 * Carries a message and a cause up through NetSdkException.
 */
public class NetworkException extends NetSdkException {
    public NetworkException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
