/*
 * Turns a BsOrgPrmDto into an INSERT_OR_UPDATE row for bs_org_prm under the org_code "." plus
 * companion rows. Those are a name message and an optional description message on messageDml, and,
 * for each value map, an ims_column_map row with a matching zh_CN message. The name and
 * description keys are the parameter code behind fixed prefixes. getArrayDml returns columnMapDml,
 * then messageDml.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

import org.apache.commons.lang3.StringUtils;

/**
 * 机构参数表 Dml 封装
 *
 */
public class BaseBsOrgPrmDml extends Dml implements AdditionalDml {

    /**
     * 机构参数名称key前缀
     */
    public static final String ORG_PRM_NAME_KEY_PREFIX = "org_prm_name_key.";

    /**
     * 机构参数描述key前缀
     */
    public static final String ORG_PRM_DESC_KEY_PREFIX = "org_prm_desc_key.";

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
    public BaseBsOrgPrmDml() {
        super("bs_org_prm");
        setKeyColumns("org_code", "org_prm_code");
        // Compare columns are set here, but unlike BaseBsGlobalPrmDml no update columns are set.
        // org_prm_value is not in the compare list.
        setCompareColumns("org_product_class", "prm_class", "is_valid", "prm_control_type", "prm_rule", "org_prm_name_key", "org_prm_desc_key");

        // 键值槽位信息
        columnMapDml.setKeyColumns("column_code", "column_value");
    }

    /**
     * 添加机构参数（含键值映射）
     *
     * @param prmDto 机构参数信息
     * @return ScriptParams
     */
    public ScriptParams add(final BsOrgPrmDto prmDto) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        // Every parameter added here uses org_code ".". Since org_code is part of the key, two
        // DTOs with the same code map to the same row.
        dataRow.setString("org_code", ".");
        dataRow.setString("org_prm_code", prmDto.getPrmCode());
        // 自动命名前缀
        dataRow.setString("org_prm_name_key", ORG_PRM_NAME_KEY_PREFIX + prmDto.getPrmCode());
        // 自动命名描述前缀
        dataRow.setString("org_prm_desc_key", ORG_PRM_DESC_KEY_PREFIX + prmDto.getPrmCode());
        dataRow.setString("prm_control_type", prmDto.getControlType());
        // A null default value or a null rule DTO becomes an empty string. Otherwise the value is
        // stored through toString and the rule through toJsonStr.
        dataRow.setString("org_prm_value", prmDto.getDefaultValue() != null ? prmDto.getDefaultValue().toString() : "");
        dataRow.setInt("org_product_class", prmDto.getOrgProductClass());
        dataRow.setInt("prm_class", prmDto.getPrmClass());
        dataRow.setString("prm_rule", prmDto.getRuleDto() != null ? prmDto.getRuleDto().toJsonStr() : "");
        dataRow.setString("is_valid", prmDto.isValid() ? "y" : "n");

        // 执行添加/更新操作
        add(dataRow);

        //添加参数名称
        ScriptParams nameRow = messageDml.add(ORG_PRM_NAME_KEY_PREFIX + prmDto.getPrmCode(), prmDto.getPrmName());
        // The name message is added on every call. The description message that follows is added
        // only when getPrmDesc is non-empty.
        nameRow.setString("msg_type", "c");

        if (StringUtils.isNotEmpty(prmDto.getPrmDesc())) {
            //添加参数描述
            ScriptParams descRow = messageDml.add(ORG_PRM_DESC_KEY_PREFIX + prmDto.getPrmCode(), prmDto.getPrmDesc());
            descRow.setString("msg_type", "c");
        }

        //插入槽位键值
        prmDto.getValueMaps().forEach(maps -> {
            ScriptParams scriptParams = new ScriptParams(ScriptType.INSERT);
            scriptParams.setString("column_code", prmDto.getPrmCode());
            scriptParams.setString("column_value", maps.get("column_value"));
            scriptParams.setString("is_valid", "y");
            // Example: code "P1" with column_value "2" gives column_value_key "P1.2". It doubles
            // as the msg_key of the message below, whose value is column_value_name.
            scriptParams.setString("column_value_key", prmDto.getPrmCode() + "." + maps.get("column_value"));
            columnMapDml.add(scriptParams);

            //添加键值消息
            scriptParams = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
            scriptParams.setString("msg_key", prmDto.getPrmCode() + "." + maps.get("column_value"));
            // locale_code is fixed to zh_CN, and all four flags are set explicitly on this
            // hand-built message row.
            scriptParams.setString("locale_code", "zh_CN");
            scriptParams.setString("msg_value", maps.get("column_value_name"));
            scriptParams.setString("is_valid", "y");
            scriptParams.setString("is_modified", "n");
            scriptParams.setString("is_preset", "y");
            scriptParams.setString("msg_type", "c");
            messageDml.add(scriptParams);
        });
        // Returns only the main parameter row. Companion rows are reached through getArrayDml.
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
