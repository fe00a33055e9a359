/*
 * Parses a request value in the pattern year-month-day hours:minutes:seconds into a
 * java.util.Date, under tag "d".
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.RequestTypeConverter;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class RequestDateConverterImpl implements RequestTypeConverter {

    public static final String DATE_TIME_FORMAT_STR = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Object getValue(Object value) {
        // A new formatter is made on each call because SimpleDateFormat holds mutable parsing
        // state and is not safe to share between threads.
        SimpleDateFormat sFormat = new SimpleDateFormat(DATE_TIME_FORMAT_STR);
        try {
            return sFormat.parse(value.toString());
        } catch (ParseException ex) {
            // Unparseable text becomes an unchecked SystemException that carries the parser's
            // message and cause.
            throw new SystemException(ex.getMessage(), ex);
        }
    }

    @Override
    public String getType() {
        return "d";
    }
}
