package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 区分字段的大小写
 */
public class CaseSensitiveDataRowImpl extends DataRowImpl {

    /**
     * 建立区分字段大小写的实例
     * @return 区分字段大小写的实例
     */
    public static DataRow create() {
        return new CaseSensitiveDataRowImpl();
    }

    /**
     * 转化字段名
     * @param columnCode 字段号
     * @return 字段号
     */
    @Override
    protected String getColumnCode(final String columnCode) {
        // The code is returned unchanged, so "Qty" and "qty" are kept as separate columns.
        return columnCode;
    }
}
