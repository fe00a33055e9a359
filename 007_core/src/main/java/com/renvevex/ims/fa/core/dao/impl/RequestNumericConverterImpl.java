/*
 * Parses a request value's text into a BigDecimal under tag "n" and normalises its scale.
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.RequestTypeConverter;

import java.math.BigDecimal;

public class RequestNumericConverterImpl implements RequestTypeConverter {

    @Override
    public Object getValue(Object value) {
        // stripTrailingZeros turns "12.500" into 12.5 and "100" into 1E+2.
        return new BigDecimal(value.toString()).stripTrailingZeros();
    }

    @Override
    public String getType() {
        return "n";
    }
}
