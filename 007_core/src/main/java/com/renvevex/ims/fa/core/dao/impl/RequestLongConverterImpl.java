/*
 * Converts a request value's text into a BigDecimal under tag "li", exactly as the "i" converter
 * does, with no range limit.
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.RequestTypeConverter;

import java.math.BigDecimal;

public class RequestLongConverterImpl implements RequestTypeConverter {

    @Override
    public Object getValue(Object value) {
        return new BigDecimal(value.toString());
    }

    @Override
    public String getType() {
        return "li";
    }
}
