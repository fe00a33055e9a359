/*
 * Builds seed-data rows for the bs_phase_prm table from a BsPhasePrmDto, along with message rows
 * for its name, description and enumerated values and column-map rows for those values. The
 * constructor sets the key and compare columns. add(BsPhasePrmDto) queues one main row, then adds
 * message rows through messageDml and column-map rows through columnMapDml. getArrayDml exposes
 * those two companion Dml objects so their rows are processed alongside the main table.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务域阶段参数基础DML
 *
 */
public class BaseBsPhasePrmDml extends Dml implements AdditionalDml {

    public static final String PHASE_PRM_NAME_KEY_PREFIX = "phase_prm_name_key.";
    public static final String PHASE_PRM_DESC_KEY_PREFIX = "phase_prm_desc_key.";

    // 消息处理DML
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * Column-map rows for enumerated values are keyed on column_code plus column_value, so each
     * value of a parameter becomes its own row.
     */
    private Dml columnMapDml = new Dml("ims_column_map");

    /**
     * 业务域阶段参数基础DML
     */
    public BaseBsPhasePrmDml() {
        super("bs_phase_prm");
        setKeyColumns("org_code", "phase_code", "phase_prm_code");
        // The empty literal joins onto phase_prm_desc_key, so that column ends the compare list;
        // phase_prm_value and phase_prm_name_key are not compared.
        setCompareColumns("product_class", "is_valid", "prm_class", "prm_control_type", "prm_rule", ""
                + "phase_prm_desc_key");
        columnMapDml.setKeyColumns("column_code", "column_value");
    }

    /**
     * 添加
     */
    public ScriptParams add(final BsPhasePrmDto prmDto) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        // Rows built here are global: org_code and phase_code are both ".", so the key is (".",
        // ".", prmCode).
        dataRow.setString("org_code", ".");
        dataRow.setString("phase_code", ".");
        dataRow.setString("phase_prm_code", prmDto.getPrmCode());
        dataRow.setString("phase_prm_name_key", PHASE_PRM_NAME_KEY_PREFIX + prmDto.getPrmCode());
        dataRow.setString("phase_prm_desc_key", PHASE_PRM_DESC_KEY_PREFIX + prmDto.getPrmCode());
        dataRow.setString("prm_control_type", prmDto.getControlType());
        // A null default value is stored as an empty string rather than null; for example, a
        // default of 5 is stored as "5".
        dataRow.setString("phase_prm_value", prmDto.getDefaultValue() != null ? prmDto.getDefaultValue().toString() : "");
        dataRow.setString("product_class", prmDto.getProductClass());
        dataRow.setInt("prm_class", prmDto.getPrmClass());
        dataRow.setString("prm_rule", prmDto.getRuleDto() != null ? prmDto.getRuleDto().toJsonStr() : "");
        dataRow.setString("is_valid", prmDto.isValid() ? "y" : "n");
        add(dataRow);

        // 插入消息语句
        ScriptParams nameRow = messageDml.add(PHASE_PRM_NAME_KEY_PREFIX + prmDto.getPrmCode(), prmDto.getPrmName());
        nameRow.setString("msg_type", "c");
        // The description message is written only when the text is non-empty, yet
        // phase_prm_desc_key is always set on the main row.
        if (StringUtils.isNotEmpty(prmDto.getPrmDesc())) {
            ScriptParams descRow = messageDml.add(PHASE_PRM_DESC_KEY_PREFIX + prmDto.getPrmCode(), prmDto.getPrmDesc());
            descRow.setString("msg_type", "c");
        }

        // 枚举值
        prmDto.getValueMaps().forEach(maps -> {
            ScriptParams scriptParams = new ScriptParams(ScriptType.INSERT);
            scriptParams.setString("column_code", prmDto.getPrmCode());
            scriptParams.setString("column_value", maps.get("column_value"));
            scriptParams.setString("is_valid", "y");
            // msg_key
            scriptParams.setString("column_value_key", prmDto.getPrmCode() + "." + maps.get("column_value"));
            columnMapDml.add(scriptParams);

            // This message row holds the value's display text in the zh_CN locale, under the same
            // key stored as column_value_key.
            scriptParams = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
            // msgKey
            scriptParams.setString("msg_key", prmDto.getPrmCode() + "." + maps.get("column_value"));
            // 语言
            scriptParams.setString("locale_code", "zh_CN");
            // 文本
            scriptParams.setString("msg_value", maps.get("column_value_name"));
            // 是否生效
            scriptParams.setString("is_valid", "y");
            scriptParams.setString("is_modified", "n");
            scriptParams.setString("is_preset", "y");
            scriptParams.setString("msg_type", "c");
            messageDml.add(scriptParams);
        });

        return dataRow;
    }

    @Override
    public Dml[] getArrayDml() {
        return new Dml[]{columnMapDml, messageDml};
    }

}
