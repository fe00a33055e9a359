/*
 * Builds init-script rows for work-order type parameters. Each add(WmsRoTypePrmDto) call writes
 * one insert-or-update row for the wms_ro_type_prm_init table through the inherited Dml. In the
 * same call it queues rows into two companion Dml objects: a message Dml for names, descriptions
 * and value labels, and a column-map Dml for the parameter's selectable values. getArrayDml
 * exposes those two companions as the additional Dml objects. Rows build up in all three Dml
 * objects across calls, so one instance collects a whole parameter set.
 */
package com.renvevex.ims.wms.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

import org.apache.commons.lang3.StringUtils;

/**
 * 作业单类型参数脚本
 */
public class BaseWmsRoTypePrmDml extends Dml implements AdditionalDml {
    /**
     * Joined with the parameter code to form message keys; a code P1 yields the name key
     * ro_prm_name_key.P1 and the description key ro_prm_desc_key.P1.
     */
    public static final String RO_PRM_NAME_KEY_PREFIX = "ro_prm_name_key.";
    public static final String RO_PRM_DESC_KEY_PREFIX = "ro_prm_desc_key.";
    public static final String TRX_TYPE = "trx_type";
    /**
     * Used both as the column_value_key and as the msg_key prefix for the default transaction
     * type, so the column-map row and its message share one key.
     */
    public static final String TRX_TYPE_PREFIX = TRX_TYPE + ".";
    /**
     * Shared by every add call; it receives the name and description rows and the zh_CN labels for
     * each value.
     */
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();
    /**
     * Targets the ims_column_map table; its key columns are set in the constructor.
     */
    private Dml columnMapDml = new Dml("ims_column_map");

    public BaseWmsRoTypePrmDml() {
        super("wms_ro_type_prm_init");
        // ro_prm_code alone identifies a parameter row, so two parameters with the same code
        // address the same row.
        setKeyColumns(new String[]{"ro_prm_code"});
        setCompareColumns(new String[]{"ro_prm_name_key", "ro_prm_desc_key", "ro_prm_value",
                "prm_control_type", "prm_rule", "is_valid"});
        // Keyed on the column_code and column_value pair, so the same value under two different
        // parameter codes gives two distinct rows.
        columnMapDml.setKeyColumns(new String[]{"column_code", "column_value"});
    }

    /**
     * Returns the main parameter row after queuing every companion row; both message keys are
     * derived only from the parameter code.
     */
    public ScriptParams add(final WmsRoTypePrmDto prmDto) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ro_prm_code", prmDto.getPrmCode());
        dataRow.setString("ro_prm_name_key", RO_PRM_NAME_KEY_PREFIX + prmDto.getPrmCode());
        dataRow.setString("ro_prm_desc_key", RO_PRM_DESC_KEY_PREFIX + prmDto.getPrmCode());
        dataRow.setString("prm_control_type", prmDto.getControlType());
        //默认参数值
        dataRow.setString("ro_prm_value", prmDto.getDefaultValue() != null ? prmDto.getDefaultValue().toString() : "");
        //设置参数运算逻辑
        dataRow.setString("prm_rule", prmDto.getRuleDto() != null ? prmDto.getRuleDto().toJsonStr() : "");
        // The boolean validity flag is stored as the text y or n.
        dataRow.setString("is_valid", prmDto.isValid() ? "y" : "n");
        // The main row is queued before its messages, so it exists even when the parameter has no
        // description, default type or values.
        add(dataRow);
        //设置作业单类型参数名称key
        ScriptParams nameRow = messageDml.add(RO_PRM_NAME_KEY_PREFIX + prmDto.getPrmCode(), prmDto.getPrmName());
        // msg_type is set on the row returned by messageDml.add; the name row is written whether
        // or not the name is empty.
        nameRow.setString("msg_type", "c");
        // isNotEmpty accepts a whitespace-only description, while the trx-type check below uses
        // isNotBlank and skips one.
        if (StringUtils.isNotEmpty(prmDto.getPrmDesc())) {
            //设置作业单类型参数描述key
            ScriptParams descRow = messageDml.add(RO_PRM_DESC_KEY_PREFIX + prmDto.getPrmCode(), prmDto.getPrmDesc());
            descRow.setString("msg_type", "c");
        }
        //设置默认的trxType
        if (StringUtils.isNotBlank(prmDto.getDefaultTrxTypeMsgCode())) {
            // Column-map rows use plain INSERT, while the matching message rows use
            // INSERT_OR_UPDATE.
            ScriptParams scriptParams = new ScriptParams(ScriptType.INSERT);
            scriptParams.setString("column_code", TRX_TYPE);
            scriptParams.setString("column_value", prmDto.getDefaultTrxTypeMsgCode());
            scriptParams.setString("is_valid", "y");
            scriptParams.setString("column_value_key", TRX_TYPE_PREFIX + prmDto.getDefaultTrxTypeMsgCode());
            columnMapDml.add(scriptParams);
            //增加国际化消息
            scriptParams = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
            scriptParams.setString("msg_key", TRX_TYPE_PREFIX + prmDto.getDefaultTrxTypeMsgCode());
            scriptParams.setString("locale_code", "zh_CN");
            // The message text comes from the parameter's default value, or an empty string when
            // that value is null.
            scriptParams.setString("msg_value", prmDto.getDefaultValue() != null ? prmDto.getDefaultValue().toString() : "");
            scriptParams.setString("is_valid", "y");
            scriptParams.setString("is_modified", "n");
            scriptParams.setString("is_preset", "y");
            scriptParams.setString("msg_type", "c");
            messageDml.add(scriptParams);
        }
        //设置参数取值
        prmDto.getValueMaps().forEach(maps -> {
            ScriptParams scriptParams = new ScriptParams(ScriptType.INSERT);
            scriptParams.setString("column_code", prmDto.getPrmCode());
            scriptParams.setString("column_value", maps.get("column_value"));
            scriptParams.setString("is_valid", "y");
            scriptParams.setString("column_value_key", prmDto.getPrmCode() + "." + maps.get("column_value"));
            columnMapDml.add(scriptParams);
            //增加国际化消息
            scriptParams = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
            scriptParams.setString("msg_key", prmDto.getPrmCode() + "." + maps.get("column_value"));
            scriptParams.setString("locale_code", "zh_CN");
            scriptParams.setString("msg_value", maps.get("column_value_name"));
            scriptParams.setString("is_valid", "y");
            scriptParams.setString("is_modified", "n");
            scriptParams.setString("is_preset", "y");
            scriptParams.setString("msg_type", "c");
            messageDml.add(scriptParams);
        });
        // Returned so the caller can set further columns on the main row.
        return dataRow;
    }

    @Override
    public Dml[] getArrayDml() {
        // Companion Dml objects are handed out with column-map first, then messages.
        return new Dml[]{columnMapDml, messageDml};
    }
}
