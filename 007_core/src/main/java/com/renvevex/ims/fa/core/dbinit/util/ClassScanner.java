package com.renvevex.ims.fa.core.dbinit.util;

/**
 * 类扫描器
 */
@FunctionalInterface
public interface ClassScanner {

    /**
     * 扫描并操作
     *
     * @param packName 包路径
     * @param callback 扫描到的每个类进行执行操作
     */
    void action(final String packName, final ClassScannerCallback callback);
}
