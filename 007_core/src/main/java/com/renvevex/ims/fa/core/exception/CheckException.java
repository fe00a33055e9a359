/*
 * SystemException with code 3000, carrying either the given message or the literal
 * "CheckException".
 */
package com.renvevex.ims.fa.core.exception;

public class CheckException extends SystemException {

    private static final long serialVersionUID = 1L;

    public CheckException() {
        super(3000, "CheckException");
    }

    public CheckException(final String message) {
        super(3000, message);
    }

}
