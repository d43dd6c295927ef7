package com.pelvador.ilib.net.v2;

/**
 * Base of the NetSdk exception family: failures while building, sending or reading a request.
 */
public class NetSdkException extends RuntimeException {
    public NetSdkException(String message) {
        super(message);
    }

    public NetSdkException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
