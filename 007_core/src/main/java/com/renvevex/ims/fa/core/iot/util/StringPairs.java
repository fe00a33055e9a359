/*
 * Splits a text line into a key and a value at a separator, "=" by default.
 */
package com.renvevex.ims.fa.core.iot.util;



public class StringPairs extends Pairs<String, String> {
    public static final String SPLIT_STR = "=";

    public StringPairs(final String key, final String value) {
        super(key, value);
    }

    public static StringPairs from(final String strVal) {
        return from(strVal, SPLIT_STR);
    }

    /**
     * Splits at the first separator and trims only the key: "a = b=c" gives key "a" and value "
     * b=c"; with no separator the whole string is the key.
     */
    public static StringPairs from(final String strVal, final String split) {
        StringPairs result = new StringPairs(strVal, "");
        int indexOf = strVal.indexOf(split);
        if (indexOf >= 0) {
            String key = strVal.substring(0, indexOf).trim();
            String value = strVal.substring(indexOf + split.length());

            result.setKey(key);
            result.setValue(value);
        }
        return result;
    }
}
