/*
 * Decides whether a row differs from the script parameters. It walks the Dml's compare columns and
 * returns true at the first column present on both sides whose string values differ. Columns
 * missing on either side are ignored, two null values count as equal, and an empty column list
 * gives false.
 */
package com.renvevex.ims.fa.core.dbinit.impl;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.ColumnCompare;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;

import java.util.Objects;

/**
 * 列对比实现
 *
 */
public class ColumnCompareImpl implements ColumnCompare {

    @Override
    public boolean unEqual(final Dml source, final DataRow row, final ScriptParams params) {
        boolean result = false;
        for (String columnCode : source.getCompareColumns()) {
            //需确保两边都存在
            result = row.exists(columnCode) && params.exists(columnCode)
                    && !Objects.equals(row.getString(columnCode), params.getString(columnCode));
            if (result) {
                break;
            }
        }
        return result;
    }
}
