/*
 * Turns a BsGlobalPrmDto into an INSERT_OR_UPDATE row for bs_global_prm plus companion rows. Those
 * are a name message and an optional description message on messageDml, and, for each value map,
 * an ims_column_map row with a matching zh_CN message. The name and description keys are the
 * parameter code behind fixed prefixes, which ties the main row to its messages. getArrayDml
 * returns columnMapDml, then messageDml.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

import org.apache.commons.lang3.StringUtils;

/**
 * 全局参数定义表 Dml 封装
 */
public class BaseBsGlobalPrmDml extends Dml implements AdditionalDml {

    /**
     * 全局参数名称key前缀
     */
    public static final String GLOBAL_PRM_NAME_KEY_PREFIX = "global_prm_name_key.";

    /**
     * 全局参数描述key前缀
     */
    public static final String GLOBAL_PRM_DESC_KEY_PREFIX = "global_prm_desc_key.";

    /**
     * messageDml
     */
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 键值槽位数据类
     */
    private Dml columnMapDml = new Dml("ims_column_map");

    /**
     * 构造函数 创建对象
     */
    public BaseBsGlobalPrmDml() {
        super("bs_global_prm");
        setKeyColumns("global_prm_code");
        // global_prm_value and global_prm_name_key are in neither the compare list nor the update
        // list.
        setCompareColumns("prm_control_type", "is_valid", "prm_rule", "global_prm_desc_key");
        setUpdateColumns("prm_control_type", "is_valid", "prm_rule", "global_prm_desc_key");

        // 键值槽位信息
        columnMapDml.setKeyColumns("column_code", "column_value");
    }


    /**
     * 添加全局参数（含键值映射）
     *
     * @param prmDto 全局参数信息
     * @return ScriptParams
     */
    public ScriptParams add(final BsGlobalPrmDto prmDto) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("global_prm_code", prmDto.getPrmCode());
        // 自动命名前缀
        dataRow.setString("global_prm_name_key", GLOBAL_PRM_NAME_KEY_PREFIX + prmDto.getPrmCode());
        // 自动命名描述前缀
        dataRow.setString("global_prm_desc_key", GLOBAL_PRM_DESC_KEY_PREFIX + prmDto.getPrmCode());
        dataRow.setString("prm_control_type", prmDto.getControlType());
        // A null default value or a null rule DTO becomes an empty string. Otherwise the value is
        // stored through toString and the rule through toJsonStr.
        dataRow.setString("global_prm_value", prmDto.getDefaultValue() != null ? prmDto.getDefaultValue().toString() : "");
        dataRow.setString("prm_rule", prmDto.getRuleDto() != null ? prmDto.getRuleDto().toJsonStr() : "");
        dataRow.setString("is_valid", prmDto.isValid() ? "y" : "n");

        // 执行添加/更新操作
        add(dataRow);

        //添加参数名称
        ScriptParams nameRow = messageDml.add(GLOBAL_PRM_NAME_KEY_PREFIX + prmDto.getPrmCode(), prmDto.getPrmName());
        // The name message is added on every call, unlike the description message, which is
        // skipped when getPrmDesc is empty.
        nameRow.setString("msg_type", "c");

        if (StringUtils.isNotEmpty(prmDto.getPrmDesc())) {
            //添加参数描述
            ScriptParams descRow = messageDml.add(GLOBAL_PRM_DESC_KEY_PREFIX + prmDto.getPrmCode(), prmDto.getPrmDesc());
            descRow.setString("msg_type", "c");
        }

        //插入槽位键值
        prmDto.getValueMaps().forEach(maps -> {
            ScriptParams scriptParams = new ScriptParams(ScriptType.INSERT);
            scriptParams.setString("column_code", prmDto.getPrmCode());
            scriptParams.setString("column_value", maps.get("column_value"));
            scriptParams.setString("is_valid", "y");
            // Example: code "P1" with column_value "1" gives column_value_key "P1.1". That is also
            // the msg_key of the message built next, which links the slot to its display name from
            // column_value_name.
            scriptParams.setString("column_value_key", prmDto.getPrmCode() + "." + maps.get("column_value"));
            columnMapDml.add(scriptParams);

            //添加键值消息
            scriptParams = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
            scriptParams.setString("msg_key", prmDto.getPrmCode() + "." + maps.get("column_value"));
            // Builds the full message row itself: locale_code is fixed to zh_CN, and is_valid,
            // is_modified, is_preset and msg_type are set explicitly.
            scriptParams.setString("locale_code", "zh_CN");
            scriptParams.setString("msg_value", maps.get("column_value_name"));
            scriptParams.setString("is_valid", "y");
            scriptParams.setString("is_modified", "n");
            scriptParams.setString("is_preset", "y");
            scriptParams.setString("msg_type", "c");
            messageDml.add(scriptParams);
        });
        // Returns only the main parameter row. The column map and message rows stay on the
        // companion Dml instances.
        return dataRow;
    }

    /**
     * 返回其他的数据
     *
     * @return Dml
     */
    public Dml[] getArrayDml() {
        return new Dml[]{columnMapDml, messageDml};
    }
}
