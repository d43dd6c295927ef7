package com.pelvador.ilib.net.v2;

/**
 * The error of each request of a batch that was cancelled before its replies were read.
 */
public class RequestCancelledException extends NetSdkException {
    public RequestCancelledException() {
        super("Request cancelled");
    }
}
