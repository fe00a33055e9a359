/*
 * Unchecked exception that carries a numeric code alongside its message, plus a flag that readers
 * use to decide on logging.
 */
package com.renvevex.ims.fa.core.exception;

/**
 * System failure: code 5000 unless one is given. Logged with its stack unless support log is switched off.
 */
public class SystemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    /**
     * Starts true; no constructor takes it, so it can only be switched off through setSupportLog
     * after construction.
     */
    private boolean supportLog = true;

    public SystemException() {
        // Gives code 5000 and a null message, so getMessage returns null.
        this(5000, null);
    }

    public SystemException(final String message) {
        this(5000, message);
    }

    public SystemException(final String message, final Throwable cause) {
        this(5000, message, cause);
    }

    public SystemException(final int code, final String message) {
        super(message);
        this.code = code;
    }

    public SystemException(final int code, final String message, final Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public boolean isSupportLog() {
        return this.supportLog;
    }

    public void setSupportLog(final boolean supportLog) {
        this.supportLog = supportLog;
    }
}
