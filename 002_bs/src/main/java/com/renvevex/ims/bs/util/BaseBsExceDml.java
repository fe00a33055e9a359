/*
 * Builds rows for bs_exce, keyed by org_code and exce_code. For each row with a non-empty
 * exce_name, add derives an exce_name_key and registers the name under it as a message of type "c"
 * on messageDml. Both convenience overloads fill an INSERT_OR_UPDATE row and go through
 * add(ScriptParams), so they get the same message step. getArrayDml returns messageDml as the only
 * companion Dml.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * 异常处理方式定义表（bs_exce）Dml 封装基类
 *
 */
public class BaseBsExceDml extends Dml implements AdditionalDml {

    /**
     * 异常名称key键值字段
     */
    public static final String EXCE_NAME_KEY_PREFIX = "exce_name_key.";

    /**
     * 消息数据类
     */
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    public BaseBsExceDml() {
        super("bs_exce");
        setKeyColumns("org_code", "exce_code");
    }

    /**
     * 覆盖方法，自动添加exce_name_key及其消息
     *
     * @param dataRow 数据
     * @return ScriptParams
     */
    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        if (dataRow.existsAndNotEmpty("exce_name")) {
            // Example: org_code "ORG1" and exce_code "E01" give "exce_name_key.ORG1.E01". This
            // overwrites any exce_name_key already on the row, including the exceNameKey argument
            // of the seven-argument overload, whenever exce_name is non-empty.
            dataRow.setString("exce_name_key", EXCE_NAME_KEY_PREFIX + dataRow.getString("org_code") + "." + dataRow.getString("exce_code"));
            ScriptParams row = messageDml.add(dataRow.getString("exce_name_key"), dataRow.getString("exce_name"));
            row.setString("msg_type", "c");
        }
        return super.add(dataRow);
    }

    /**
     * 添加异常(带异常类型)
     *
     * @param orgCode     机构编码
     * @param exceCode    异常代码
     * @param exceName    异常名称
     * @param exceNameKey 名称对应的key消息
     */
    @Deprecated
    public ScriptParams add(String orgCode, String exceCode, String exceName, String exceTypeCode, Integer exceClas, String isValid, String exceNameKey) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("org_code", orgCode);
        dataRow.setString("exce_code", exceCode);
        dataRow.setString("exce_name", exceName);
        dataRow.setString("exce_type_code", exceTypeCode);
        dataRow.setInt("exce_clas", exceClas);
        dataRow.setString("is_valid", isValid);
        dataRow.setString("exce_name_key", exceNameKey);

        // 执行添加/更新操作!
        add(dataRow);
        // Returns the row it built rather than add's result. By this point the row carries the
        // derived exce_name_key.
        return dataRow;
    }

    /**
     * 添加异常(带异常类型)
     *
     * @param orgCode      机构编码
     * @param exceCode     异常代码
     * @param exceName     异常名称
     * @param exceTypeCode 异常类型
     */
    public ScriptParams add(String orgCode, String exceCode, String exceName, String exceTypeCode) {
        // Every exception added through this overload gets is_valid "n" and exce_clas 1. Other
        // values need add(ScriptParams) with a row built by the caller.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("org_code", orgCode);
        dataRow.setString("exce_code", exceCode);
        dataRow.setString("exce_name", exceName);
        dataRow.setString("exce_type_code", exceTypeCode);

        // 是否有效：无效
        dataRow.setString("is_valid", "n");
        // 异常处理标识
        dataRow.setInt("exce_clas", 1);
        // 执行添加/更新操作!
        add(dataRow);
        return dataRow;
    }

    public Dml[] getArrayDml() {
        return new Dml[]{messageDml};
    }

}
