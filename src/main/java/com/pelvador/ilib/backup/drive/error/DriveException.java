package com.pelvador.ilib.backup.drive.error;

/**
 * The DriveException class is responsible to handle Drive's Exceptions.
 */
public class DriveException extends Exception {

    /**
     * These codes are mutable statics, so callers compare against whatever values they hold when
     * the check runs.
     */
    public static int CODE_INTERNAL = 100;
    public static int CODE_BAD_REQUEST = 400;
    public static int CODE_UNAUTHORIZED = 401;

    /**
     * code Drive's exception's code.
     */
    private int code;

    /**
     * Default value of code
     */
    private static int defaultCode;

    /**
     * Drive's exception's constructor
     *
     * @param code    Drive's exception's code
     * @param message Drive's exception's message
     */
    public DriveException(int code, String message) {
        super(message);

        this.code = code;
    }

    /**
     * Drive's exception's constructor
     *
     * @param message Drive's exception's message
     */
    public DriveException(String message) {
        super(message);

        // Such exceptions match none of the CODE_ constants unless one of them is reassigned to 0.
        this.code = defaultCode;
    }

    /**
     * return {@link #code}
     *
     * @return {@link #code} int
     */
    public int getCode() {
        return code;
    }
}
