/*
 * Unchecked error raised for ID generation and bit-layout failures.
 */
package com.renvevex.ims.fa.core.uuid.util;

import com.renvevex.ims.fa.core.exception.SystemException;

public class UuidException extends SystemException {
    private static final long serialVersionUID = 1L;

    public UuidException() {
        super();
    }


    public UuidException(final String message, final Throwable cause) {
        // Only this constructor passes code 5000 to SystemException; the others pass no code.
        super(5000, message, cause);
    }

    public UuidException(final String message) {
        super(message);
    }

}
