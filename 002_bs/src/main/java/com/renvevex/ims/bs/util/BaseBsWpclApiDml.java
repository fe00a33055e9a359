/*
 * Builds seed rows for bs_wpcl_api, keyed by api_code and compared on api_class and api_method,
 * and stores the API name as a message row. Both add overloads end in add(ScriptParams), which
 * turns the name into a key, drops the raw name and fills default values before passing the row to
 * the base Dml. getArrayDml returns the message Dml so its rows are written alongside.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * 业务域接口API基础DML
 *
 */
public class BaseBsWpclApiDml extends Dml implements AdditionalDml {


    public static final String API_NAME_KEY_PREFIX = "api_name_key.";

    // 消息处理DML
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 业务域接口API基础DML
     */
    public BaseBsWpclApiDml() {
        super("bs_wpcl_api");
        setKeyColumns("api_code");
        setCompareColumns("api_class", "api_method");
    }

    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        // A name such as one for code A1 becomes the key api_name_key.A1 plus a message row of
        // type c; an empty or absent name sets no key.
        if (dataRow.existsAndNotEmpty("api_name")) {
            dataRow.setString("api_name_key", API_NAME_KEY_PREFIX + dataRow.getString("api_code"));
            ScriptParams row = messageDml.add(dataRow.getString("api_name_key"), dataRow.getString("api_name"));
            row.setString("msg_type", "c");
        }

        // The raw name is removed whether or not a message row was made, so it never reaches
        // super.add.
        dataRow.remove("api_name");

        // Defaults only fill gaps: trade and api_type default to 1 when absent or null, while
        // is_preset and is_valid become y when absent or empty.
        if (dataRow.notExistsOrIsNull("trade")) {
            dataRow.setInt("trade", 1);
        }
        if (dataRow.notExistsOrIsNull("api_type")) {
            dataRow.setInt("api_type", 1);
        }
        if (dataRow.notExistsOrIsEmpty("is_preset")) {
            dataRow.setString("is_preset", "y");
        }
        if (dataRow.notExistsOrIsEmpty("is_valid")) {
            dataRow.setString("is_valid", "y");
        }

        return super.add(dataRow);
    }

    /**
     * 添加
     *
     * @param apiCode   API标识
     * @param apiName   API名称
     * @param apiClass  处理类
     * @param apiMethod 处理方法
     * @param trade     交易
     * @param apiType   API类型
     */
    public ScriptParams add(final String apiCode, final String apiName, final String apiClass, final String apiMethod,
                            final int trade, final int apiType) {

        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("api_code", apiCode);
        dataRow.setString("api_name", apiName);
        dataRow.setString("api_class", apiClass);
        dataRow.setString("api_method", apiMethod);
        dataRow.setInt("trade", trade);
        dataRow.setInt("api_type", apiType);
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");

        // All defaulted fields are already set here, so the checks in add leave them unchanged.
        return add(dataRow);
    }

    @Override
    public Dml[] getArrayDml() {
        return new Dml[]{messageDml};
    }

}
