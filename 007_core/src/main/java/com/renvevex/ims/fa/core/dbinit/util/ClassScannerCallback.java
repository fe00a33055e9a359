package com.renvevex.ims.fa.core.dbinit.util;

/**
 * 类扫描执行方法
 */
@FunctionalInterface
public interface ClassScannerCallback {

    /**
     * 对扫描的每个类执行方法
     *
     * @param className 类名称
     */
    void action(final String className);
}
