/*
 * Runtime exception that pairs an integer status with an optional message; constructors given no
 * status use -1, and toString prints both as {status=..., details=...}, with null details when no
 * message was given.
 */
package com.pelvador.ilib.error;

import java.util.Locale;

/**
 * Exception carrying a status code and optional details
 *
 */
public class StatusException extends RuntimeException {
    public final int status;

    public StatusException() {
        this(-1);
    }

    public StatusException(int status) {
        this.status = status;
    }

    public StatusException(int status, String details) {
        super(details);
        this.status = status;
    }

    public StatusException(String details) {
        this(-1, details);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "{status=%d, details=%s}", status, getMessage());
    }
}
