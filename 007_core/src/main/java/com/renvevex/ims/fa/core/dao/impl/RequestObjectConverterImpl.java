/*
 * Identity converter under tag "o" that returns the value as given, null included; the memo and
 * string converters inherit its getValue.
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.RequestTypeConverter;

public class RequestObjectConverterImpl implements RequestTypeConverter {

    @Override
    public Object getValue(Object value) {
        return value;
    }

    @Override
    public String getType() {
        return "o";
    }

}
