/*
 * Collects parse output in three tables: results, errors and warnings. Per-row results fill these
 * tables, and mergeResultDto folds them into a running total. Message rows carry msg_code, msg and
 * a numeric msg_level, which the adders set to 2 for errors and 1 for warnings when they create or
 * fill it.
 */
package com.renvevex.ims.smt.service.pgmanalysis;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析结果dto，实际需要的是返回解析结果、校验不通过信息或者提示信息.
 */
public class ParserResult {

    private static final int MSG_LEVEL_WRANING = 1;
    private static final int MSG_LEVEL_ERROR = 2;

    /**
     * 结果信息
     */
    private final DataTable resultTable = new DataTable();

    /**
     * 错误信息
     */
    private final DataTable errorTable = new DataTable();
    /**
     * 警告信息
     */
    private final DataTable warningTable = new DataTable();

    /* 合并解析结果 */
    public void mergeResultDto(ParserResult resultDto) {
        // A null argument is ignored, so a missing per-row result can be merged without a check.
        if (null != resultDto) {
            resultTable.mergeDataTable(resultDto.getResultTable());
            errorTable.mergeDataTable(resultDto.getErrorTable());
            warningTable.mergeDataTable(resultDto.getWarningTable());
        }
    }

    /* ResultTable 结果提示信息 */
    public void addResult(DataRow resultRow) {
        // The row must be a DataRowImpl; any other DataRow implementation fails the cast with
        // ClassCastException.
        resultTable.add((DataRowImpl) resultRow);
    }

    public void addResultList(List<DataRow> resultRowList) {
        // The list is copied into a raw ArrayList before it is handed to the table.
        resultTable.addRows(new ArrayList(resultRowList));
    }

    public void addResultTable(DataTable resultTable) {
        this.resultTable.mergeDataTable(resultTable);
    }

    /* ErrorTable 错误提示信息 */
    public void addError(DataRow errorRow) {
        if (null != errorRow && errorRow.notExistsOrIsEmpty("msg_level")) {
            errorRow.setObject("msg_level", MSG_LEVEL_ERROR);
            errorTable.add((DataRowImpl) errorRow);
        }
    }

    public void addError(String errorCode, String errorMsg) {
        // A new row is created here, so this overload never touches a caller's row and always uses
        // error level.
        DataRow p = DataRowImpl.create();
        p.setObject("msg_code", errorCode);
        p.setObject("msg", errorMsg);
        p.setObject("msg_level", MSG_LEVEL_ERROR);
        errorTable.add((DataRowImpl) p);
    }

    public void addErrorList(List<DataRow> errorRowList) {
        if (!errorRowList.isEmpty()) {
            errorRowList.forEach(x -> {
                // Rows that already carry a msg_level keep it, only blank ones get the error
                // level, and every row in the list is added.
                if (x.notExistsOrIsEmpty("msg_level")) {
                    x.setObject("msg_level", MSG_LEVEL_ERROR);
                }
                errorTable.add((DataRowImpl) x);
            });
        }
    }

    public void addErrorTable(DataTable errorTable) {
        this.errorTable.mergeDataTable(errorTable);
    }

    /* WarningTable 警告提示信息 */
    public void addWarning(DataRow warningRow) {
        if (null != warningRow && warningRow.notExistsOrIsEmpty("msg_level")) {
            warningRow.setObject("msg_level", MSG_LEVEL_WRANING);
            warningTable.add((DataRowImpl) warningRow);
        }
    }

    public void addWarning(String warningCode, String wraningMsg) {
        DataRow p = DataRowImpl.create();
        p.setObject("msg_code", warningCode);
        p.setObject("msg", wraningMsg);
        p.setObject("msg_level", MSG_LEVEL_WRANING);
        warningTable.add((DataRowImpl) p);
    }

    public void addWarningList(List<DataRow> warningRowList) {
        if (!warningRowList.isEmpty()) {
            warningRowList.forEach(x -> {
                // As with the error list, an existing msg_level is kept, a blank one becomes the
                // warning level, and each row is added.
                if (x.notExistsOrIsEmpty("msg_level")) {
                    x.setObject("msg_level", MSG_LEVEL_WRANING);
                }
                warningTable.add((DataRowImpl) x);
            });
        }
    }

    public void addWarningTable(DataTable warningTable) {
        this.warningTable.mergeDataTable(warningTable);
    }

    /**
     * Returns the live table, not a copy, so changes made through it show up in this result.
     */
    public DataTable getResultTable() {
        return resultTable;
    }

    public DataTable getErrorTable() {
        return errorTable;
    }

    public DataTable getWarningTable() {
        return warningTable;
    }

}
