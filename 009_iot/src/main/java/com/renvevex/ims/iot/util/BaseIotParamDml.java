/*
 * Turns a ParamDto into seed rows across three Dmls. The first is an iot_param row keyed by
 * iot_param_code, which carries derived name and description keys. Next come message rows for the
 * name and, if given, the description. Last, for each value mapping, there is an ims_column_map
 * row plus a zh_CN message row for its label. getArrayDml returns the column map Dml and then the
 * message Dml, both filled by add.
 */
package com.renvevex.ims.iot.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;
import com.renvevex.ims.fa.web.util.ParamDto;

import org.apache.commons.lang3.StringUtils;

/**
 * 物联网-参数表操作类
 */
public class BaseIotParamDml extends Dml implements AdditionalDml {

    /**
     * 物联网-参数名称KEY前缀
     */
    public static final String PARAM_NAME_KEY_PREFIX = "iot_param_name_key.";
    /**
     * 物联网-参数说明KEY前缀
     */
    public static final String PARAM_DESC_KEY_PREFIX = "iot_param_desc_key.";
    /**
     * 国际化资源处理
     */
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 列值映射处理Dml
     */
    private Dml columnMapDml;

    /**
     * 构造函数
     */
    public BaseIotParamDml() {
        super("iot_param");
        setKeyColumns(new String[] {"iot_param_code"});
        // Besides the key, four columns are named for comparison: is_valid, param_rule,
        // param_control_type and iot_param_type_code.
        setCompareColumns(new String[] {"is_valid", "param_rule", "param_control_type", "iot_param_type_code"});
        this.columnMapDml = new Dml("ims_column_map");
        // Column map rows are keyed by parameter code plus value, so each value of a parameter
        // gets one row.
        this.columnMapDml.setKeyColumns(new String[] {"column_code", "column_value"});
    }

    /**
     * 参数添加进行的处理
     * 
     * @param paramDto
     *            参数对象
     * @return 参数信息
     */
    public ScriptParams add(final ParamDto paramDto) {
        // Parameter rows use INSERT_OR_UPDATE, while the column map rows built below use INSERT.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);

        dataRow.setString("iot_param_code", paramDto.getParmCode());
        // Both keys are built from the parameter code, so parameter "p1" gets
        // "iot_param_name_key.p1" and "iot_param_desc_key.p1".
        dataRow.setString("iot_param_name_key", PARAM_NAME_KEY_PREFIX + paramDto.getParmCode());
        dataRow.setString("iot_param_type_code", paramDto.getParamTypeCode());
        dataRow.setInt("seq", paramDto.getSeq());
        dataRow.setString("iot_param_desc_key", PARAM_DESC_KEY_PREFIX + paramDto.getParmCode());
        dataRow.setString("param_control_type", paramDto.getParamControlType());
        dataRow.setString("param_value", paramDto.getParamValue());
        // param_rule holds the DTO serialized by its own toJsonStr.
        dataRow.setString("param_rule", paramDto.toJsonStr());
        // is_valid is always "y" here, with no default step as in the other seed classes.
        dataRow.setString("is_valid", "y");

        // The parameter row is queued before any of its message or mapping rows.
        add(dataRow);

        // 进行名称的维护
        ScriptParams nameRow = messageDml.add(PARAM_NAME_KEY_PREFIX + paramDto.getParmCode(), paramDto.getParmName());
        nameRow.setString("msg_type", "c");

        // 进行说明的维护
        if (StringUtils.isNotEmpty(paramDto.getParmDesc())) {
            ScriptParams descRow = messageDml.add(PARAM_DESC_KEY_PREFIX + paramDto.getParmCode(), paramDto.getParmDesc());
            descRow.setString("msg_type", "c");
        }

        // 存在数据字典映射时，进行字典的维护
        paramDto.getValueMaps().forEach(maps -> {
            // Each mapping yields a key built from the code and value, so parameter "p1" with
            // value "1" gets "p1.1". That key is shared by the column map row and the message row.
            ScriptParams scriptParams = new ScriptParams(ScriptType.INSERT);
            scriptParams.setString("column_code", paramDto.getParmCode());
            scriptParams.setString("column_value", maps.get("column_value"));
            scriptParams.setString("is_valid", "y");
            scriptParams.setString("column_value_key", paramDto.getParmCode() + "." + maps.get("column_value"));
            columnMapDml.add(scriptParams);
            scriptParams = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
            scriptParams.setString("msg_key", paramDto.getParmCode() + "." + maps.get("column_value"));
            // This message row is assembled in full here, with a fixed zh_CN locale and
            // is_modified "n", rather than through the two-argument messageDml.add.
            scriptParams.setString("locale_code", "zh_CN");
            scriptParams.setString("msg_value", maps.get("column_value_name"));
            scriptParams.setString("is_valid", "y");
            scriptParams.setString("is_modified", "n");
            scriptParams.setString("is_preset", "y");
            scriptParams.setString("msg_type", "c");
            messageDml.add(scriptParams);
        });

        // Only the parameter row is returned; the message and mapping rows stay queued on their
        // Dmls.
        return dataRow;
    }

    public Dml[] getArrayDml() {
        // The column map Dml is listed before the message Dml.
        return new Dml[] {columnMapDml, messageDml};
    }
}
