/*
 * Functional interface with one no-argument method that returns nothing, usable as a lambda.
 */
package com.renvevex.ims.fa.core.util;

/** 自定用接口调用，替代Runnable */
@FunctionalInterface
public interface CustomInterfaceCall {

    void execute();

}
