/*
 * Builds seed rows for bs_wpcl_instruct, keyed by instruct_code, and turns the instruct name and
 * its before message into message rows. add(ScriptParams) derives both keys and removes the raw
 * text before calling the base Dml. The typed overload fills a row and routes it through that
 * method, and getArrayDml supplies the message Dml so its rows are output with this table.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * 业务域指令(命令)基础DML
 *
 */
public class BaseBsWpclInstructDml extends Dml implements AdditionalDml {


    public static final String INSTRUCT_NAME_KEY_PREFIX = "instruct_name_key.";
    /**
     * A before-message key is this prefix plus the code plus BEFORE_MSG_KEY_END; for example, code
     * I1 gives bs_wpcl_instruct.I1.before_msg_key.
     */
    public static final String BS_WPCL_INSTRUCT_PREFIX = "bs_wpcl_instruct.";
    public static final String BEFORE_MSG_KEY_END = ".before_msg_key";

    // 消息处理DML
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 业务域指令(命令)基础DML
     */
    public BaseBsWpclInstructDml() {
        super("bs_wpcl_instruct");
        setKeyColumns("instruct_code");
    }

    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        if (dataRow.existsAndNotEmpty("instruct_name")) {
            dataRow.setString("instruct_name_key", INSTRUCT_NAME_KEY_PREFIX + dataRow.getString("instruct_code"));
            ScriptParams row = messageDml.add(dataRow.getString("instruct_name_key"), dataRow.getString("instruct_name"));
            row.setString("msg_type", "c");
        }
        // Each text gets its own key independently; an empty before_msg leaves before_msg_key
        // unset while the name can still be keyed.
        if (dataRow.existsAndNotEmpty("before_msg")) {
            dataRow.setString("before_msg_key", BS_WPCL_INSTRUCT_PREFIX + dataRow.getString("instruct_code") + BEFORE_MSG_KEY_END);
            ScriptParams row = messageDml.add(dataRow.getString("before_msg_key"), dataRow.getString("before_msg"));
            row.setString("msg_type", "c");
        }

        // Both raw texts are removed regardless. No defaults are filled here, so is_preset and
        // is_valid come only from the caller.
        dataRow.remove("instruct_name");
        dataRow.remove("before_msg");

        return super.add(dataRow);
    }

    /**
     * 添加
     *
     * @param instructCode 指令码
     * @param instructName 指令名称
     * @param instructType 指令类型
     * @param apiCode      API标识
     * @param beforeMsg    轻微异常信息
     */
    public ScriptParams add(final String instructCode, final String instructName, final int instructType,
                            final String apiCode, final String beforeMsg) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("instruct_code", instructCode);
        dataRow.setString("instruct_name", instructName);
        dataRow.setInt("instruct_type", instructType);
        dataRow.setString("api_code", apiCode);
        dataRow.setString("before_msg", beforeMsg);
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        return add(dataRow);
    }

    @Override
    public Dml[] getArrayDml() {
        return new Dml[]{messageDml};
    }

}
