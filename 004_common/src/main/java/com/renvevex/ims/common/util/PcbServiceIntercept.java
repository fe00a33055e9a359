/*
 * Declares a single default method, xxx, whose body is empty.
 */
package com.renvevex.ims.common.util;

public interface PcbServiceIntercept {

    default void xxx() {
    }


}
