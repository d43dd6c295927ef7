/*
 * Checked exception carrying an integer error code; getMessage builds its text from the code
 * alone, so code 5 reads "(Error code=5)".
 */
package com.pelvador.ilib;

public class ErrorCodeException extends Exception {
    public int errorCode = 1;

    public ErrorCodeException(int errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCodeException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() {
        return "(Error code=" + errorCode + ")";
    }
}
