/*
 * Runtime exception carrying a numeric error code, mirrored in two fields, with static helpers
 * that turn any throwable into one. wrap passes an SnsException through unchanged and otherwise
 * wraps the cause with the given code. The message-only and cause-only constructors use code 0.
 */
package com.pelvador.ilib.share.sns;

import androidx.annotation.NonNull;

import java.net.SocketTimeoutException;

/**
 * Social network service error utility class
 */
public class SnsException extends RuntimeException {

    public final int errorCode;

    /** The same code as errorCode, under the name the share screen reads. */
    public final int code;

    public SnsException() {
        this(0);
    }

    public SnsException(int errorCode) {
        this.errorCode = errorCode;
        this.code = errorCode;
    }

    public SnsException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
        this.code = errorCode;
    }

    public SnsException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.code = errorCode;
    }

    public SnsException(int errorCode, Throwable cause) {
        // The message comes from the cause: its message, or its toString when the message is null,
        // or null when there is no cause.
        super(cause != null ? cause.getMessage() == null ? cause.toString() : cause.getMessage() : null, cause);
        this.errorCode = errorCode;
        this.code = errorCode;
    }

    public SnsException(String message, Throwable cause) {
        this(0, message, cause);
    }

    public SnsException(Throwable cause) {
        this(0, cause);
    }

    public static SnsException wrap(int errorCode, Throwable e) {
        if (e instanceof SnsException)
            return (SnsException) e;
        // socket timeouts always map to error code 10
        return new SnsException(e instanceof SocketTimeoutException ? 10 : errorCode, e);
    }

    public static SnsException fromMessage(@NonNull String error) {
        // Produces code 0, with the given text as the message and a RuntimeException as the cause.
        return wrap(0, new RuntimeException(error));
    }

    public static SnsException wrapCause(Throwable e) {
        return wrap(0, e);
    }

    @Override
    public String toString() {
        return "{error=" + errorCode + ", " + getMessage() + "}";
    }
}
