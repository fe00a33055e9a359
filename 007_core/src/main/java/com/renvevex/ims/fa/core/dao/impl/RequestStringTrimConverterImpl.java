/*
 * Keeps tag "s" but returns the value's text with surrounding whitespace trimmed.
 */
package com.renvevex.ims.fa.core.dao.impl;

public class RequestStringTrimConverterImpl extends RequestStringConverterImpl {

    @Override
    public Object getValue(Object value) {
        // A null value throws NullPointerException here, unlike the pass-through parent.
        return value.toString().trim();
    }
}
