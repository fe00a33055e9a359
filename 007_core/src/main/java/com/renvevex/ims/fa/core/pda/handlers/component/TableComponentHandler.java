/*
 * Builds a table component tagged "table" with its string settings preset, and reports "table" as
 * its format.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * 表格组件包装器
 */
public class TableComponentHandler extends AbstractComponentHandler {
    /**
     * 构建表格组件
     *
     * @return
     */

    @Override
    public TableComponent build() {
        // Each call returns a new component. multiSelect, isCache, selectFirstRow, resetDeleteRow
        // and refreshToBackForException start as "n" and refreshToBackForNullTable as "y".
        // Columns, rows and keys are left for the caller to set.
        return new TableComponent("table").setMultiSelect("n")
                .setIsCache("n")
                .setSelectFirstRow("n")
                .setResetDeleteRow("n")
                .setRefreshToBackForNullTable("y")
                .setRefreshToBackForException("n");
    }

    /**
     * 返回表格组件数据类型
     *
     * @return
     */
    @Override
    public String getFormat() {
        return "table";
    }
}
