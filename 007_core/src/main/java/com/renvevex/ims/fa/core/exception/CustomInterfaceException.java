/*
 * Unchecked exception with fixed code 3005; its message-and-cause constructor prefixes the message
 * with CUSTOM-.
 */
package com.renvevex.ims.fa.core.exception;

public class CustomInterfaceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static final String PREFIX = "CUSTOM-";

    private final int code = 3005;

    public CustomInterfaceException() {
        super();
    }


    public CustomInterfaceException(final String message, final Throwable cause) {
        // For example, message "timeout" becomes "CUSTOM-timeout", and a null message becomes
        // "CUSTOM-null".
        super(CustomInterfaceException.PREFIX + message, cause);
    }

    public int getCode() {
        return this.code;
    }

}
