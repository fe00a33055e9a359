/*
 * Gives implementers a no-op reset to override for clearing cached data.
 */
package com.renvevex.ims.fa.core.util;

public interface BaseCache {

    /**
     * 清除缓存
     */
    default void reset() {

    }
}
