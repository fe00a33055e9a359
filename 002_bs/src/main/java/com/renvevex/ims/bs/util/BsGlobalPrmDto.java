/*
 * Describes one global parameter: a code and name fixed at construction, plus a description,
 * control type, list of selectable values, rule object, default value and validity flag that can
 * be changed later. Callers build the selectable values by chaining addMapValue, which tags each
 * entry with this parameter's code. The getters for code, name, description and control type
 * return "" or "textbox" in place of null. The rule object and default value have no such fallback
 * and may be null.
 */
package com.renvevex.ims.bs.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * the object of configuration of global parameter
 * 全局参数配置对象
 *
 */
public class BsGlobalPrmDto {

    /**
     * 参数编码
     */
    private final String prmCode;

    /**
     * 参数名称
     */
    private final String prmName;

    /**
     * 参数描述
     */
    private String prmDesc;

    /**
     * 控制类型。默认：textbox
     */
    private String controlType = "textbox";

    /**
     * 控制值列表。元素结构：
     * column_code：控制项编码，column_value：控制项值，column_value_name：控制项显示值
     */
    private List<Map<String, String>> valueMaps = new ArrayList<Map<String, String>>(16);

    /**
     * 业务规则对象
     */
    private PrmRuleDto ruleDto;

    /**
     * 默认值
     */
    private Object defaultValue;

    /**
     * 是否有效
     */
    private boolean valid = true;

    /**
     * Code and name can only be set here; passing null is allowed, and their getters then return
     * "".
     */
    public BsGlobalPrmDto(final String prmCode, final String prmName) {
        this.prmCode = prmCode;
        this.prmName = prmName;
    }

    public String getPrmCode() {
        return this.prmCode != null ? this.prmCode : "";
    }

    public String getPrmName() {
        return this.prmName != null ? this.prmName : "";
    }

    public String getPrmDesc() {
        return this.prmDesc != null ? this.prmDesc : "";
    }

    public void setPrmDesc(final String prmDesc) {
        this.prmDesc = prmDesc;
    }

    /**
     * Returns the list itself, so a caller that adds to or clears it changes this object.
     */
    public List<Map<String, String>> getValueMaps() {
        return this.valueMaps;
    }

    public PrmRuleDto getRuleDto() {
        return this.ruleDto;
    }

    public void setRuleDto(final PrmRuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void setValid(final boolean valid) {
        this.valid = valid;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(final Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getControlType() {
        // Falls back to "textbox" even after setControlType(null), keeping the field default and
        // the getter result the same.
        return this.controlType != null ? this.controlType : "textbox";
    }

    public void setControlType(final String controlType) {
        this.controlType = controlType;
    }

    /**
     * Converts the number to text before delegating, so addMapValue(2, "x") stores the value "2".
     */
    public BsGlobalPrmDto addMapValue(final int value, final String valueName) {
        return addMapValue(Integer.toString(value), valueName);
    }

    /**
     * Each call appends a new three-key map with no duplicate check, so adding the same value
     * twice gives two entries. The map is ordered, so its keys stay in insertion order, and
     * column_code comes from getPrmCode, so a null code is stored as "". Returning this lets calls
     * be chained.
     */
    public BsGlobalPrmDto addMapValue(final String value, final String valueName) {
        Map<String, String> maps = new LinkedHashMap<String, String>();
        maps.put("column_code", getPrmCode());
        maps.put("column_value", value);
        maps.put("column_value_name", valueName);
        this.valueMaps.add(maps);
        return this;
    }

    @Override
    public String toString() {
        // Uses reflection to list every field, including the value maps and rule, one per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
