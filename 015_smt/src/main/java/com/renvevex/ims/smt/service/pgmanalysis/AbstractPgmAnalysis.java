/*
 * Runs a template-style parse over one device's attribute rows. doParse stores the source
 * parameters, a base row cut from them, the device table and the current device row on the
 * instance. It then walks the device's att_table, passing each row through the beforeParseAtt,
 * parseAtt and afterParseAtt hooks and merging every per-row result into one ParserResult.
 * Subclasses supply parseAtt and may override the hooks. Each call overwrites the shared fields,
 * so an instance reflects only its latest doParse.
 */
package com.renvevex.ims.smt.service.pgmanalysis;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.AppBeanContext;

/**
 * 程序解析的抽象类
 */
public abstract class AbstractPgmAnalysis {

    /*是否激活行，主要用于流水码解析*/
    public static final String FLG_IS_ACTIVE_ROW = "flg_is_active_row";
    /**
     * Key stamped on each attribute row with its zero-based position in att_table, written into
     * the caller's own row objects.
     */
    public static final String FLG_ATT_INDEX = "flg_att_index";

    protected AppBeanContext appBeanContext;
    protected DataRow sourceParam;
    /* 提升sqm构建基础数据的dto，基于该数据拼接其他信息 */
    private DataRow baseDataRow = DataRowImpl.create();

    /* 机型表信息 */
    private DataTable plDevTable = new DataTable();

    /* 当前机型信息 */
    private DataRow currentPlDevRow = DataRowImpl.create();

    /**
     * 上下文参数
     */
    private DataRow contextParam = DataRowImpl.create();

    protected AbstractPgmAnalysis(AppBeanContext appBeanContext) {
        this.appBeanContext = appBeanContext;
    }

    public DataRow getBaseDataRow() {
        return baseDataRow;
    }

    public DataRow getCurrentPlDevRow() {
        return currentPlDevRow;
    }

    public DataTable getPlDevTable() {
        return plDevTable;
    }

    public DataRow getContextParam() {
        return contextParam;
    }

    /**
     *  加工基础数据
     * */
    private DataRow extractBaseData(DataRow sourceParam) {
        DataRow baseRow = DataRowImpl.create();
        // The listed keys are what the base row is built from; a key a subclass needs in
        // baseDataRow has to be added to this list.
        baseRow.addAll(sourceParam, new String[]{
                "org_code",
                "prod_code",
                "pl_code",
                "bom_side",
                "bom_ver"
        });
        return baseRow;
    }

    /**
     * 解析模版
     */
    public ParserResult doParse(DataRow sourceParam, DataTable plDevTable, DataRow currentDevRow) {
        this.sourceParam = sourceParam;
        this.baseDataRow = extractBaseData(sourceParam);
        this.plDevTable = plDevTable;
        this.currentPlDevRow = currentDevRow;

        ParserResult finalResult = new ParserResult();
        // 参数
        DataTable attTable = currentPlDevRow.getObject("att_table", DataTable.class);
        beforeParseAtts(sourceParam);
        // The device row must carry a DataTable under att_table, and its rows are visited in table
        // order.
        for (int i = 0; i < attTable.size(); i++) {
            DataRow attRow = attTable.get(i);
            attRow.setObject(FLG_ATT_INDEX, i);
            ParseAttContext parseAttContext = new ParseAttContext(sourceParam, baseDataRow, currentDevRow, attRow);
            // A false return skips the row entirely: no parseAtt, no afterParseAtt and nothing
            // merged into the final result.
            boolean canParse = beforeParseAtt(parseAttContext);
            if (canParse) {
                ParserResult currentAttParserResult = parseAtt(attRow);
                // A null from parseAtt becomes an empty result, so afterParseAtt and the merge
                // always get a non-null object.
                if (null == currentAttParserResult) {
                    currentAttParserResult = new ParserResult();
                }
                afterParseAtt(parseAttContext, currentAttParserResult);
                finalResult.mergeResultDto(currentAttParserResult);
            }
        }

        // Runs once after every row with the merged result, so it can still add cross-row messages
        // before the result is returned.
        afterParseAtts(sourceParam, finalResult);
        return finalResult;
    }

    /**
     *
     * 参数解析前的方法
     */
    protected void beforeParseAtts(DataRow sourceParam) {
    }

    /**
     * 当前参数解析前的的方法
     * 
     * @return 是否需要进行参数解析.
     */
    protected boolean beforeParseAtt(ParseAttContext parseAttContext) {
        // By default every attribute row is parsed.
        return true;
    }

    /**
     * 参数解析
     */
    protected abstract ParserResult parseAtt(DataRow attRow);

    /**
     * 当前参数解析之后
     */
    protected void afterParseAtt(ParseAttContext parseAttContext, ParserResult parserResult) {
    }

    /**
     * 参数解析之后
     */
    protected void afterParseAtts(DataRow sourceParam, ParserResult parseResult) {
    }

}
