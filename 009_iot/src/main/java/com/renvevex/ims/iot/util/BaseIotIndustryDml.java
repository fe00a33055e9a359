/*
 * Builds seed rows for iot_industry, keyed by industry_code. add(ScriptParams) moves the industry
 * name into a message row under "industry_name_key." plus the code. It defaults is_valid and
 * is_preset to "y" when they are absent, and then passes the row to the base Dml. The
 * three-argument add builds an insert row and sends it through the same path. getArrayDml exposes
 * the message Dml that holds the names.
 */
package com.renvevex.ims.iot.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * 所属行业 <br>
 */
public class BaseIotIndustryDml extends Dml implements AdditionalDml {

    /**
     * 所属行业名称KEY前缀
     */
    public static final String INDUSTRY_NAME_KEY_PREFIX = "industry_name_key.";
    /**
     * 国际化资源处理Dml
     */
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 构造函数
     */
    public BaseIotIndustryDml() {
        super("iot_industry");
        // The industry code is also the name key suffix, so industry "i1" gets
        // "industry_name_key.i1".
        setKeyColumns(new String[] {"industry_code"});
    }

    /**
     * 重写add方法，进一步处理数据的国际化
     *
     * @param dataRow
     *            数据记录
     * @return 参数信息
     */
    @Override
    public ScriptParams add(final ScriptParams dataRow) {

        // 进行国际化的转换
        if (dataRow.existsAndNotEmpty("industry_name")) {
            // 所属行业编码名称国际化键。添加一个name_key
            dataRow.setString("industry_name_key", INDUSTRY_NAME_KEY_PREFIX + dataRow.getString("industry_code"));

            // 处理对应的国际化
            ScriptParams row = messageDml.add(dataRow.getString("industry_name_key"), dataRow.getString("industry_name"));
            // The message row for the name is given msg_type "c".
            row.setString("msg_type", "c");
        }

        // 根据数据维护结构不需要的字段
        dataRow.remove("industry_name");

        // Only absent fields are filled, so a caller's "n" is left alone.
        if (dataRow.notExists("is_valid")) {
            dataRow.setString("is_valid", "y");
        }

        if (dataRow.notExists("is_preset")) {
            dataRow.setString("is_preset", "y");
        }

        // industry_name has been removed, so the industry row carries only industry_name_key.
        return super.add(dataRow);
    }

    /**
     * 添加记录
     *
     * @param industryCode
     *            所属行业编码
     * @param industryName
     *            所属行业名称(国际化)
     * @param remark
     *            备注
     * @return 参数信息
     */
    protected ScriptParams add(final String industryCode, final String industryName, final String remark) {
        // The name goes on the row so that add(ScriptParams) can convert it into a message row and
        // strip it.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("industry_code", industryCode);
        dataRow.setString("industry_name", industryName);
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        dataRow.setString("remark", remark);
        return add(dataRow);
    }

    public Dml[] getArrayDml() {
        // Each call returns a new array holding the same message Dml.
        return new Dml[] {messageDml};
    }
}
