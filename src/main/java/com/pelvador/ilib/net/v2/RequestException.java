package com.pelvador.ilib.net.v2;

/**
 * A request that could not be built or whose replies do not match it.
 */
public class RequestException extends NetSdkException {
    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
