package com.renvevex.ims.fa.core.dbinit.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Dml;

/**
 * 字段比较
 */
@FunctionalInterface
public interface ColumnCompare {

    /**
     * 字段比较
     *
     * @param dml    Dml
     * @param row    要比较的行
     * @param params 初始化参数
     * @return true：不相等, 表示不一致, false：相等, 表示一致
     */
    boolean unEqual(final Dml dml, final DataRow row, final ScriptParams params);
}
