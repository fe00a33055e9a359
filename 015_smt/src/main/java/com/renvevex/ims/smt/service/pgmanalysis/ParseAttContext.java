/*
 * Immutable holder passed to the per-row hooks of AbstractPgmAnalysis. It bundles the source
 * parameters, the base row, the current device row and the attribute row being parsed. doParse
 * builds a new one for each attribute row, so only the attribute row changes from one context to
 * the next.
 */
package com.renvevex.ims.smt.service.pgmanalysis;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 程序解析参数解析上下文
 */
public class ParseAttContext {

    /**
     * 参数来源
     */
    private final DataRow sourceParam;

    /**
     * 基础数据
     */
    private final DataRow baseDataRow;

    /**
     * 设备信息
     */
    private final DataRow currentPlDevRow;

    /**
     * 当前参数
     */
    private final DataRow currentAttRow;

    public ParseAttContext(DataRow sourceParam, DataRow baseDataRow, DataRow currentPlDevRow,
                           DataRow currentAttRow) {
        this.sourceParam = sourceParam;
        this.baseDataRow = baseDataRow;
        this.currentPlDevRow = currentPlDevRow;
        this.currentAttRow = currentAttRow;
    }

    public DataRow getSourceParam() {
        return sourceParam;
    }

    public DataRow getBaseDataRow() {
        return baseDataRow;
    }

    public DataRow getCurrentPlDevRow() {
        return currentPlDevRow;
    }

    public DataRow getCurrentAttRow() {
        return currentAttRow;
    }

}
