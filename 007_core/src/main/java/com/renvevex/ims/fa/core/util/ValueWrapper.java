/*
 * One mutable slot: a lambda can capture the final wrapper and change its value through set, which
 * a captured local variable does not allow.
 */
package com.renvevex.ims.fa.core.util;

/**
 * 值包装对象, 用于在 lambda 表达式等内部改写外部变量的值.
 *
 * @param <T> 值类型
 */
public class ValueWrapper<T> {

    /**
     * 包装的值
     */
    private T value;

    public ValueWrapper(final T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(final T value) {
        this.value = value;
    }

}
