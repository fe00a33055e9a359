/*
 * SystemException with code 2003, whose message defaults to "No Authority." when none is given.
 */
package com.renvevex.ims.fa.core.exception;

public class UnAuthorityException extends SystemException {

    private static final long serialVersionUID = 1L;

    public UnAuthorityException() {
        super(2003, "No Authority.");
    }

    public UnAuthorityException(final String message) {
        super(2003, message);
    }
}
