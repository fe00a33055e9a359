/*
 * Describes one configurable parameter: a fixed code and name, display and type settings, an
 * optional validation rule and a list of selectable values. Getters replace unset strings with
 * defaults, so callers get no null from them, and toJsonStr serializes only the rule.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 参数设置
 */
public class ParamDto {
    //参数编码
    private final String parmCode;
    //参数名称
    private final String parmName;
    //序号
    private int seq;
    //参数控件类型：textbox:文本框；bitchoice:开关；textarea:多行文本；select:下拉;list:列表；checkbox:多选
    private String paramControlType;
    //参数类型编码：数据类型ID、列表
    private String paramTypeCode;
    //参数值
    private String paramValue;
    //参数描述
    private String parmDesc;
    //是否有效
    private boolean valid = true;
    //参数规则
    private ParamRuleDto paramRuleDto;
    //值集合
    private Collection<Map<String, String>> valueMaps = new ArrayList<>(16);

    public ParamDto(final String parmCode, final String parmName) {
        this.parmCode = parmCode;
        this.parmName = parmName;
    }

    /**
     * A null code reads as "", and that "" also becomes the column_code in addMapValue entries.
     */
    public String getParmCode() {
        return parmCode != null ? parmCode : "";
    }

    public String getParmName() {
        return parmName != null ? parmName : "";
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(final int seq) {
        this.seq = seq;
    }

    /**
     * An unset control type reads as "textbox", so a fresh ParamDto reports textbox.
     */
    public String getParamControlType() {
        return paramControlType != null ? paramControlType : "textbox";
    }

    public void setParamControlType(final String paramControlType) {
        this.paramControlType = paramControlType;
    }

    /**
     * An unset type code reads as "currency".
     */
    public String getParamTypeCode() {
        return paramTypeCode != null ? paramTypeCode : "currency";
    }

    public void setParamTypeCode(final String paramTypeCode) {
        this.paramTypeCode = paramTypeCode;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(final boolean valid) {
        this.valid = valid;
    }

    public String getParamValue() {
        return paramValue != null ? paramValue : "";
    }

    public void setParamValue(final String paramValue) {
        this.paramValue = paramValue;
    }

    public String getParmDesc() {
        return parmDesc != null ? parmDesc : "";
    }

    public void setParmDesc(final String parmDesc) {
        this.parmDesc = parmDesc;
    }

    /**
     * Unlike the string getters, this may return null when no rule was set.
     */
    public ParamRuleDto getParamRuleDto() {
        return paramRuleDto;
    }

    public void setParamRuleDto(final ParamRuleDto paramRuleDto) {
        this.paramRuleDto = paramRuleDto;
    }

    /**
     * Returns the backing collection, so callers' changes persist in this object.
     */
    public Collection<Map<String, String>> getValueMaps() {
        return valueMaps;
    }

    /**
     * Appends one map keyed column_code, column_value and column_value_name, which LinkedHashMap
     * keeps in that insertion order, and returns this so calls can chain. A null value or name is
     * stored as is.
     */
    public ParamDto addMapValue(final String value, final String valueName) {
        Map<String, String> maps = new LinkedHashMap<>();
        maps.put("column_code", this.getParmCode());
        maps.put("column_value", value);
        maps.put("column_value_name", valueName);
        this.valueMaps.add(maps);
        return this;
    }

    /**
     * Serializes only the rule object through CoreUtils; with no rule the result is the empty JSON
     * object "{}".
     */
    public String toJsonStr() {
        if (this.getParamRuleDto() != null) {
            return CoreUtils.objectToJson(this.getParamRuleDto());
        } else {
            return "{}";
        }
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
