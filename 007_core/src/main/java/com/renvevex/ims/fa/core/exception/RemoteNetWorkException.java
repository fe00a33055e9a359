/*
 * Unchecked exception carrying a message and an optional cause, with no numeric code, unlike the
 * SystemException subclasses.
 */
package com.renvevex.ims.fa.core.exception;

public class RemoteNetWorkException extends RuntimeException {

    public RemoteNetWorkException(final String message) {
        super(message);
    }

    public RemoteNetWorkException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
