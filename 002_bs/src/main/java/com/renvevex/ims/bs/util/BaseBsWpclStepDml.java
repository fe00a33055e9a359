/*
 * Builds seed rows for bs_wpcl_step, keyed by step_code, and puts the step name and before message
 * into message rows via messageDml. add(ScriptParams) derives both keys, strips the raw text, then
 * fills defaults before the base Dml adds the row. The typed overload builds a row and sends it
 * through the same method, and getArrayDml supplies the message Dml so its rows accompany this
 * table.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * 业务域操作步骤基础DML
 *
 */
public class BaseBsWpclStepDml extends Dml implements AdditionalDml {


    public static final String STEP_NAME_KEY_PREFIX = "step_name_key.";
    /**
     * A before-message key is this prefix plus step_code plus BEFORE_MSG_KEY_END; for example, S1
     * gives bs_wpcl_step.S1.before_msg_key.
     */
    public static final String BS_WPCL_STEP_PREFIX = "bs_wpcl_step.";
    public static final String BEFORE_MSG_KEY_END = ".before_msg_key";

    // 消息处理DML
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 业务域操作步骤基础DML
     */
    public BaseBsWpclStepDml() {
        super("bs_wpcl_step");
        setKeyColumns("step_code");
    }

    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        if (dataRow.existsAndNotEmpty("step_name")) {
            dataRow.setString("step_name_key", STEP_NAME_KEY_PREFIX + dataRow.getString("step_code"));
            ScriptParams row = messageDml.add(dataRow.getString("step_name_key"), dataRow.getString("step_name"));
            row.setString("msg_type", "c");
        }
        // This is checked separately from the name, so a step with a name but an empty before_msg
        // gets only step_name_key.
        if (dataRow.existsAndNotEmpty("before_msg")) {
            dataRow.setString("before_msg_key", BS_WPCL_STEP_PREFIX + dataRow.getString("step_code") + BEFORE_MSG_KEY_END);
            ScriptParams row = messageDml.add(dataRow.getString("before_msg_key"), dataRow.getString("before_msg"));
            row.setString("msg_type", "c");
        }

        // The raw texts are removed in every case, so only the derived keys reach super.add.
        dataRow.remove("step_name");
        dataRow.remove("before_msg");

        // Gaps are filled: trade 1, clt_method 1 and step_type 5 when absent or null, and
        // is_preset and is_valid y when absent or empty.
        if (dataRow.notExistsOrIsNull("trade")) {
            dataRow.setInt("trade", 1);
        }
        if (dataRow.notExistsOrIsNull("clt_method")) {
            dataRow.setInt("clt_method", 1);
        }
        if (dataRow.notExistsOrIsNull("step_type")) {
            dataRow.setInt("step_type", 5);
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
     * @param stepCode   步骤标识
     * @param stepName   步骤名称
     * @param beforeMsg  轻微异常信息
     * @param cltMethod  汇总方式
     * @param trade      交易
     * @param stepType   步骤类型
     * @return  ScriptParams
     */
    public ScriptParams add(final String stepCode, final String stepName, final String beforeMsg, final int cltMethod,
                            final int trade, final int stepType) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("step_code", stepCode);
        dataRow.setString("step_name", stepName);
        dataRow.setString("before_msg", beforeMsg);
        dataRow.setInt("clt_method", cltMethod);
        dataRow.setInt("trade", trade);
        dataRow.setInt("step_type", stepType);
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        return add(dataRow);
    }

    @Override
    public Dml[] getArrayDml() {
        return new Dml[]{messageDml};
    }

}
