/*
 * Unchecked exception holding a fixed code 4001 and a name beside its message; the no-argument
 * constructor sets the name to an empty string.
 */
package com.renvevex.ims.fa.core.exception;

public class ClientConfirmException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    /**
     * Initialized inline, so every instance reports 4001 whichever constructor ran.
     */
    private final int code = 4001;
    private final String name;

    public ClientConfirmException() {
        super();
        this.name = "";
    }

    public ClientConfirmException(final String name, final String message) {
        super(message);
        this.name = name;
    }

    public ClientConfirmException(final String name, final String message, final Throwable cause) {
        super(message, cause);
        this.name = name;
    }

    public int getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }
}
