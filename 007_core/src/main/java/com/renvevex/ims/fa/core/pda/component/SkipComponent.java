/*
 * Carries the data for jumping to another page: lists of primary-key arrays and selected DataRows,
 * a type, a table step name and an error message, set through chained setters. Unlike the other
 * components it does not extend BaseComponent, and both lists stay null until a set or add call
 * creates them.
 */
package com.renvevex.ims.fa.core.pda.component;

import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * 跳转页面
 */
public class SkipComponent {

    private List<String[]> primaryKeys;
    private String type;
    private String tableStepName;
    private List<DataRow> selectRows;
    private String blindErrorMsg;

    public List<String[]> getPrimaryKeys() {
        return this.primaryKeys;
    }

    public SkipComponent setPrimaryKeys(List<String[]> primaryKeys) {
        this.primaryKeys = primaryKeys;
        return this;
    }

    /**
     * Each call stores the whole varargs array as one entry, so addPrimaryKeys("a", "b") adds a
     * single two-element key, not two keys.
     */
    public SkipComponent addPrimaryKeys(String... keys) {
        if (primaryKeys == null) {
            primaryKeys = new ArrayList<>();
        }
        primaryKeys.add(keys);
        return this;
    }

    public String getType() {
        return this.type;
    }

    public SkipComponent setType(String type) {
        this.type = type;
        return this;
    }

    public String getTableStepName() {
        return this.tableStepName;
    }

    public SkipComponent setTableStepName(String tableStepName) {
        this.tableStepName = tableStepName;
        return this;
    }

    /**
     * Returns null if no row has been set or added yet.
     */
    public List<DataRow> getSelectRows() {
        return this.selectRows;
    }

    public SkipComponent setSelectRows(List<DataRow> selectRows) {
        this.selectRows = selectRows;
        return this;
    }

    /**
     * Discards any earlier rows and leaves a new one-element list, unlike addSelectRow, which
     * appends.
     */
    public SkipComponent setSelectRow(DataRow selectRow) {
        selectRows = new ArrayList<>();
        selectRows.add(selectRow);
        return this;
    }

    public SkipComponent addSelectRow(DataRow selectRow) {
        if (selectRows == null) {
            selectRows = new ArrayList<>();
        }
        selectRows.add(selectRow);
        return this;
    }

    public String getBlindErrorMsg() {
        return this.blindErrorMsg;
    }

    public SkipComponent setBlindErrorMsg(String blindErrorMsg) {
        this.blindErrorMsg = blindErrorMsg;
        return this;
    }
}
