package com.nortebex.sdk;

/**
 * <p>
 * Report an exceptional condition to the Vertica server.
 * </p>
 *
 * <p>
 * This exception carries a numeric error code together with an optional
 * error message and cause.
 * </p>
 *
 */
public class UdfException extends RuntimeException {

    /**
     * Every constructor sets this code; nothing here limits its range.
     */
    public int errorcode;

    /**
     * <p>
     * Create a new exception object
     * </p>
     *
     * @param errorcode the error code
     * @param cause     the cause
     */
    public UdfException(int errorcode, Throwable cause) {
        // With only a cause, getMessage() returns the cause's toString(), or null when the cause
        // is null.
        super(cause);
        this.errorcode = errorcode;
    }

    /**
     * <p>
     * Create a new exception object
     * </p>
     *
     * @param errorcode the error code
     * @param message   the error message
     * @param cause     the cause
     */
    public UdfException(int errorcode, String message, Throwable cause) {
        super(message, cause);
        this.errorcode = errorcode;
    }

    public UdfException(int errorcode, String message) {
        super(message);
        this.errorcode = errorcode;
    }
}
