package com.pelvador.ilib.error;

/**
 * Exception carrying only a status code, without message
 *
 */
public class StatusOnlyException extends StatusException {
    /**
     * getMessage() returns null for this exception.
     */
    public StatusOnlyException(int status) {
        super(status);
    }
}
