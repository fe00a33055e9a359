/*
 * Per-instance map of named values backed by ConcurrentHashMap. Null values are turned into
 * removals because that map rejects null values.
 */
package com.renvevex.ims.fa.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 非请求线程(后台任务, 定时任务)的上下文属性, 代替请求属性使用.
 * 与请求属性相同, 设置 null 值即移除该属性.
 */
public class ThreadContextAttributes {

    private final Map<String, Object> attributes = new ConcurrentHashMap<>(16);

    public Object getAttribute(final String name) {
        // A null name throws NullPointerException, since ConcurrentHashMap rejects null keys.
        return attributes.get(name);
    }

    public void setAttribute(final String name, final Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public void removeAttribute(final String name) {
        attributes.remove(name);
    }

    public String[] getAttributeNames() {
        // Returns a snapshot array; later changes to the map do not show in it.
        return attributes.keySet().toArray(new String[0]);
    }
}
