/*
 * Decodes a request value's Base64 text into a byte array under tag "b"; the MIME decoder ignores
 * line breaks and characters outside the alphabet.
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.RequestTypeConverter;

import java.util.Base64;

public class RequestBinaryConverterImpl implements RequestTypeConverter {

    @Override
    public Object getValue(Object value) {
        // A null value throws NullPointerException from toString.
        return Base64.getMimeDecoder().decode(value.toString());
    }

    @Override
    public String getType() {
        return "b";
    }
}
