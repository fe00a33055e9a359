/*
 * Mutable pair of a string key and an int sort value; the value defaults to 0 until set.
 */
package com.renvevex.ims.common.util;

/**
 * 排序用的键值对: key 及其排序值
 */
public class SortDto {

    private String key;

    private int intValue;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }
}
