/*
 * Converts a request value's text into a BigDecimal under tag "i"; non-numeric text throws
 * NumberFormatException and null throws NullPointerException.
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.RequestTypeConverter;

import java.math.BigDecimal;

public class RequestIntConverterImpl implements RequestTypeConverter {

    @Override
    public Object getValue(Object value) {
        return new BigDecimal(value.toString());
    }

    @Override
    public String getType() {
        return "i";
    }
}
