/*
 * Builds seed rows for bs_spc_rtemp, keyed by rtemp_code, and moves any description text into a
 * message row through messageDml. Both add methods end in the overriding add(ScriptParams), and
 * getArrayDml pairs this Dml with the message Dml.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * 业务域SPC模板基础DML
 *
 */
public class BaseBsSpcRtempDml extends Dml implements AdditionalDml {


    public static final String RTEMP_DESC_KEY_PREFIX = "rtemp_desc_key.";

    // 消息处理DML
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 业务域SPC模板基础DML
     */
    public BaseBsSpcRtempDml() {
        super("bs_spc_rtemp");
        setKeyColumns("rtemp_code");
    }

    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        // When a description is present, for example with code T1, the row gets rtemp_desc_key
        // rtemp_desc_key.T1 and a message row holds the text; an empty or absent description
        // leaves no key.
        if (dataRow.existsAndNotEmpty("rtemp_desc")) {
            dataRow.setString("rtemp_desc_key", RTEMP_DESC_KEY_PREFIX + dataRow.getString("rtemp_code"));
            ScriptParams row = messageDml.add(dataRow.getString("rtemp_desc_key"), dataRow.getString("rtemp_desc"));
            row.setString("msg_type", "c");
        }
        // rtemp_desc is removed in every case, so only the key, not the text, reaches super.add.
        dataRow.remove("rtemp_desc");
        return super.add(dataRow);
    }

    /**
     * <p>
     * 添加
     * <p>
     *
     * @param rtempCode 模板标识
     * @param rtempDesc 模板描述
     * @return ScriptParams
     */
    public ScriptParams add(final String rtempCode, final String rtempDesc) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("rtemp_code", rtempCode);
        dataRow.setString("rtemp_desc", rtempDesc);
        return add(dataRow);
    }

    @Override
    public Dml[] getArrayDml() {
        return new Dml[]{messageDml};
    }

}
