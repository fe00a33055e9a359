/*
 * Unchecked exception that carries a numeric code alongside its message, plus a flag that readers
 * use to decide on logging.
 */
package com.renvevex.ims.fa.core.exception;

/**
 * Business rule failure: code 4000 unless one is given. Logged with its stack unless support log is switched off.
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    /**
     * The only mutable state: it starts true, and no constructor takes it, so switching it off
     * needs setSupportLog after construction.
     */
    private boolean supportLog = true;

    public BusinessException(final String message) {
        // The message-only constructors delegate here, so the two-argument constructors are the
        // only places that assign code.
        this(4000, message);
    }

    public BusinessException(final String message, final Throwable cause) {
        this(4000, message, cause);
    }

    public BusinessException(final int code, final String message) {
        super(message);
        this.code = code;
    }

    public BusinessException(final int code, final String message, final Throwable cause) {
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
