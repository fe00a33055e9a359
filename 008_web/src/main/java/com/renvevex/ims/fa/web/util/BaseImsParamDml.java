/*
 * Builds script rows for the ims_param table from a ParamDto, together with message rows for the
 * parameter's name and description and one ims_column_map row plus one message row for each
 * allowed value. add(ParamDto) fills a single INSERT_OR_UPDATE row keyed by param_code and then
 * feeds the companion messageDml and columnMapDml. getArrayDml hands those companions back so they
 * are handled along with this table. Message keys are the fixed prefixes plus the parameter code,
 * so the param row and its messages share the same key strings.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

import org.apache.commons.lang3.StringUtils;

public class BaseImsParamDml extends Dml implements AdditionalDml {
  public static final String PARAM_NAME_KEY_PREFIX = "param_name_key." ;
  public static final String PARAM_DESC_KEY_PREFIX = "param_desc_key." ;
  private BaseImsMessageDml messageDml = new BaseImsMessageDml() ;
  private Dml columnMapDml = new Dml("ims_column_map") ;
  public BaseImsParamDml(){
    super("ims_param");
    setKeyColumns("param_code");
    // The name and description keys, seq and param_value are not among the compared or updated
    // columns.
    setCompareColumns("is_valid","param_rule","param_control_type","param_type_code");
    setUpdateColumns("is_valid","param_rule","param_control_type","param_type_code");
    // The column map is keyed by code and value together, so one parameter can own many map rows,
    // one per allowed value.
    columnMapDml.setKeyColumns("column_code","column_value");
  }

  public ScriptParams add(final ParamDto paramDto){
    ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
    dataRow.setString("param_code",paramDto.getParmCode());
    // For example, code "abc" gives "param_name_key.abc", the same string used as the message key
    // at the messageDml call below.
    dataRow.setString("param_name_key",PARAM_NAME_KEY_PREFIX + paramDto.getParmCode());
    dataRow.setString("param_type_code",paramDto.getParamTypeCode());
    dataRow.setInt("seq",paramDto.getSeq());
    dataRow.setString("param_desc_key",PARAM_DESC_KEY_PREFIX + paramDto.getParmCode());
    dataRow.setString("param_control_type",paramDto.getParamControlType());
    dataRow.setString("param_value",paramDto.getParamValue());
    // The whole DTO, serialised by toJsonStr, is stored as the rule.
    dataRow.setString("param_rule",paramDto.toJsonStr());
    dataRow.setString("is_valid", paramDto.isValid() ? "y" : "n");
    add(dataRow);
    ScriptParams nameRow = messageDml.add(PARAM_NAME_KEY_PREFIX + paramDto.getParmCode(),paramDto.getParmName());
    nameRow.setString("msg_type", "c");   // 资源参数文本
    // The description message is written only when the text is non-empty, but param_desc_key is
    // set on the param row either way.
    if(StringUtils.isNotEmpty(paramDto.getParmDesc())) {
      ScriptParams descRow = messageDml.add(PARAM_DESC_KEY_PREFIX + paramDto.getParmCode(), paramDto.getParmDesc());
      descRow.setString("msg_type", "c");   // 资源参数文本
    }
    // Each map entry must supply "column_value" and "column_value_name". For example, code "abc"
    // with value "1" yields column_value_key "abc.1", which is reused as msg_key for the value's
    // display text.
    paramDto.getValueMaps().forEach(maps -> {
      ScriptParams scriptParams = new ScriptParams(ScriptType.INSERT);
      scriptParams.setString("column_code",paramDto.getParmCode());
      scriptParams.setString("column_value",maps.get("column_value"));
      scriptParams.setString("is_valid","y");
      scriptParams.setString("column_value_key",paramDto.getParmCode() + "." + maps.get("column_value"));
      columnMapDml.add(scriptParams);
      // 同时保存column_value_key对应的消息
      scriptParams = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
      scriptParams.setString("msg_key",paramDto.getParmCode() + "." + maps.get("column_value"));
      // Value display texts are always stored under the zh_CN locale with preset and unmodified
      // flags.
      scriptParams.setString("locale_code","zh_CN");
      scriptParams.setString("msg_value",maps.get("column_value_name"));
      scriptParams.setString("is_valid","y");
      scriptParams.setString("is_modified","n");
      scriptParams.setString("is_preset","y");
      scriptParams.setString("msg_type", "c");
      messageDml.add(scriptParams);
    });
    // Only the ims_param row is returned; the message and column map rows stay inside the
    // companion Dmls.
    return dataRow ;
  }

  @Override
  public Dml[] getArrayDml() {
    return new Dml[]{columnMapDml,messageDml};
  }

}
