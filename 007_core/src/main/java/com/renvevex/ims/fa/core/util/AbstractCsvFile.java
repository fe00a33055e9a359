/*
 * Subclasses fix both characters once through the protected constructor, and the final fields keep
 * them constant for the life of the object.
 */
package com.renvevex.ims.fa.core.util;

/**
 * Base of the CSV file classes: holds the field delimiter and the text qualifier.
 */
public abstract class AbstractCsvFile {

    /** The field delimiter */
    protected final char fieldSeparator;

    /** The text qualifier */
    protected final char textQualifier;

    protected AbstractCsvFile(final char sep, final char qual) {
        this.fieldSeparator = sep;
        this.textQualifier = qual;
    }
}
