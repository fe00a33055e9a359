/*
 * Builds preset, valid INSERT rows for bs_label_temp, keyed by label_temp_code. Each row is paired
 * with an attachment row that loads the template lazily from a class path resource. The generated
 * global_id on the template row becomes the attachment's att_ref_id, and attachments build up on
 * attDml across calls. getArrayDml returns attDml and its data Dml once anything was queued,
 * otherwise an empty array.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.BinaryResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsAttsDml;

/**
 * 标签模板表Dml封装类
 */
public class BaseBsLabelTempDml extends Dml implements AdditionalDml {

    /**
     * 附件数据类
     */
    private final BaseImsAttsDml attDml = new BaseImsAttsDml();

    public BaseBsLabelTempDml() {
        super("bs_label_temp");
        setKeyColumns("label_temp_code");
    }

    /**
     * 添加 标签模板信息
     *
     * @param fileClassPathName 标签打印模板资源文件
     */
    public ScriptParams add(final String labelTempCode, final String labelTempName, final int labelTempType, final int prtToolType, final String fileClassPathName) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        // The id is generated here so the attachment below can refer to this row before super.add
        // is called.
        dataRow.setString("global_id", UUID_HELPER.next());
        dataRow.setString("label_temp_code", labelTempCode);
        dataRow.setString("label_temp_name", labelTempName);
        dataRow.setInt("label_temp_type", labelTempType);
        dataRow.setInt("prt_tool_type", prtToolType);
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");

        // 添加 附件数据：模版
        ScriptParams attRow = new ScriptParams(ScriptType.INSERT);
        // Example: template code "L01" gives att_code "BS_LABEL_TEMP-L01". att_name takes the
        // template code, not labelTempName.
        attRow.setString("att_code", "BS_LABEL_TEMP-" + dataRow.getString("label_temp_code"));
        attRow.setString("att_ref_id", dataRow.getString("global_id"));
        attRow.setString("att_name", dataRow.getString("label_temp_code"));
        // No available() check is made, so every call queues one attachment row.
        attRow.setObject("att_data", new BinaryResourceDelayLoaderImpl(fileClassPathName));
        attDml.add(attRow);
        // 执行添加/更新操作!
        return super.add(dataRow);
    }

    public Dml[] getArrayDml() {
        if (!attDml.getParams().isEmpty()) {
            return new Dml[]{attDml, attDml.getAttDataDml()};
        } else {
            return new Dml[0];
        }
    }
}
