/*
 * Builds seed rows for bs_wpcl_behavior, keyed on behavior_code and org_code, and moves the
 * behavior name into a message row handled by messageDml. add(ScriptParams) derives the name key,
 * strips the raw name and fills defaults. The typed add overload builds a global row (org_code
 * ".") and routes it through that same method. getArrayDml exposes the message Dml so its rows are
 * written with this table.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * 业务域动作(行为)基础DML
 *
 */
public class BaseBsWpclBehaviorDml extends Dml implements AdditionalDml {


    public static final String BEHAVIOR_NAME_KEY_PREFIX = "behavior_name_key.";

    // 消息处理DML
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 业务域动作(行为)基础DML
     */
    public BaseBsWpclBehaviorDml() {
        super("bs_wpcl_behavior");
        setKeyColumns("behavior_code", "org_code");
    }

    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        // The key is built from behavior_code only, not org_code, so the same code under two orgs
        // shares one message key; for example, B1 gives behavior_name_key.B1.
        if (dataRow.existsAndNotEmpty("behavior_name")) {
            dataRow.setString("behavior_name_key", BEHAVIOR_NAME_KEY_PREFIX + dataRow.getString("behavior_code"));
            ScriptParams row = messageDml.add(dataRow.getString("behavior_name_key"), dataRow.getString("behavior_name"));
            row.setString("msg_type", "c");
        }

        // The raw name is removed in every case, so only the key reaches super.add.
        dataRow.remove("behavior_name");

        // Missing or null values get defaults: trade 1, force_undo n, behavior_type 5 and need_log
        // n; is_preset and is_valid default to y when absent or empty.
        if (dataRow.notExistsOrIsNull("trade")) {
            dataRow.setInt("trade", 1);
        }
        if (dataRow.notExistsOrIsNull("force_undo")) {
            dataRow.setString("force_undo", "n");
        }
        if (dataRow.notExistsOrIsNull("behavior_type")) {
            dataRow.setInt("behavior_type", 5);
        }
        if (dataRow.notExistsOrIsNull("need_log")) {
            dataRow.setString("need_log", "n");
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
     * @param behaviorCode   动作码
     * @param behaviorName   动作描述
     * @param trade          交易
     * @param forceUndo      强行反撤
     * @param behaviorType   结构类型
     * @param needLog        是否生成操作日志
     * @param structInfoPathName 结构信息文件
     * @return ScriptParams
     */
    public ScriptParams add(final String behaviorCode, final String behaviorName, final int trade,
                            final String forceUndo, final int behaviorType, final String needLog, final String structInfoPathName) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("org_code", ".");
        dataRow.setString("behavior_code", behaviorCode);
        dataRow.setString("behavior_name", behaviorName);
        dataRow.setInt("trade", trade);
        dataRow.setString("force_undo", forceUndo);
        dataRow.setInt("behavior_type", behaviorType);
        dataRow.setString("need_log", needLog);
        // struct_info receives a TextResourceDelayLoaderImpl built from the path, an object rather
        // than a string of the file's contents.
        dataRow.setObject("struct_info", new TextResourceDelayLoaderImpl(structInfoPathName));
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        return add(dataRow);
    }

    @Override
    public Dml[] getArrayDml() {
        return new Dml[]{messageDml};
    }

}
