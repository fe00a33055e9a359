/*
 * Mutable key-value holder with no equals or hashCode override, so two pairs with equal contents
 * are still different keys in a map.
 */
package com.renvevex.ims.fa.core.iot.util;

/**
 * 键值对.
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class Pairs<K, V> {
    private K key;
    private V value;

    public Pairs(final K key, final V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(final K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(final V value) {
        this.value = value;
    }
}
