/*
 * SystemException with code 5000 and the fixed message "Unsupported Features.", optionally
 * wrapping a cause.
 */
package com.renvevex.ims.fa.core.exception;

public class UnsupportedFeaturesException extends SystemException {

    private static final String MESSAGE = "Unsupported Features.";

    private static final long serialVersionUID = 1L;

    public UnsupportedFeaturesException() {
        super(5000, UnsupportedFeaturesException.MESSAGE);
    }

    /**
     * The cause's own text is not merged into the message; it can be read through getCause.
     */
    public UnsupportedFeaturesException(final Throwable cause) {
        super(5000, UnsupportedFeaturesException.MESSAGE, cause);
    }
}
