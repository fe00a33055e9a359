/*
 * Describes a multiple-choice form component: a list of options, each with value, label,
 * default-selected flag and description. It also holds a required flag, column count, default
 * value and description. Options are appended through addParams, and every setter returns this
 * typed as CheckBoxComponent so calls chain; subclasses such as BoolComponent override them again
 * to keep their own type.
 */
package com.renvevex.ims.fa.core.pda.component;

import com.renvevex.ims.fa.core.pda.util.BaseComponent;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxComponent extends BaseComponent {

    //是否必填（y、n）
    protected String require = "y";
    //每行列数
    protected int columnSize;
    //默认值
    protected Object defaultValue;
    //说明
    protected String desc;

    /**
     * Both constructors create this list empty. setParams replaces the list itself, so later
     * addParams calls append to whatever list was passed in.
     */
    protected List<ParamEntity> params;

    /**
     * Defaults are tag "checkbox", not readonly, column count 0, value type "s", and required flag
     * "y" from the field initializer.
     */
    public CheckBoxComponent() {
        super();
        this.columnSize = 0;
        this.readonly = "n";
        this.setTag("checkbox");
        params = new ArrayList<>();
        this.setValueType("s");
    }

    /**
     * Same defaults as the no-arg constructor, but with the caller's tag.
     */
    public CheckBoxComponent(String tag) {
        super();
        this.readonly = "n";
        this.columnSize = 0;
        this.setTag(tag);
        params = new ArrayList<>();
        this.setValueType("s");
    }

    /**
     * One option of the component. Its fields are public plain strings, and the no-arg constructor
     * leaves all of them null.
     */
    protected static class ParamEntity {

        //选中值
        public String value;
        //显示文本
        public String label;
        //是否默认选中（y、n）
        public String selected;
        //说明
        public String desc;

        public ParamEntity() {
        }

        public ParamEntity(String value, String label, String selected) {
            this.label = label;
            this.value = value;
            this.selected = selected;
        }

        public ParamEntity(String value, String label, String selected, String desc) {
            this.label = label;
            this.value = value;
            this.selected = selected;
            this.desc = desc;
        }
    }

    /**
     * Converts value and label with toString and maps null to null, so numbers can be passed:
     * addParams(1, "One", "y", "note") stores value "1".
     */
    public CheckBoxComponent addParams(Object value, Object label, String selected, String desc) {
        params.add(new ParamEntity(value == null ? null : value.toString(), label == null ? null : label.toString(), selected, desc));//value,label,参数
        return this;
    }

    public CheckBoxComponent addParams(Object value, Object label, String selected) {
        params.add(new ParamEntity(value == null ? null : value.toString(), label == null ? null : label.toString(), selected));//value,label,参数
        return this;
    }

    /**
     * Adds an option that is not preselected: selected is fixed to "n" and desc is left null.
     */
    public CheckBoxComponent addParams(Object value, Object label) {
        params.add(new ParamEntity(value == null ? null : value.toString(), label == null ? null : label.toString(), "n"));//value,label,参数
        return this;
    }

    /**
     * Shorthand for setTrigger followed by setAfterToolBtnFn.
     */
    public CheckBoxComponent addTrigger(String trigger, String afterToolBtnFn) {
        this.setTrigger(trigger);
        this.setAfterToolBtnFn(afterToolBtnFn);
        return this;
    }

    public List<ParamEntity> getParams() {
        return params;
    }

    public CheckBoxComponent setParams(final List<ParamEntity> params) {
        this.params = params;
        return this;
    }

    public String getRequire() {
        return require;
    }

    public CheckBoxComponent setRequire(String require) {
        this.require = require;
        return this;
    }

    public int getColumnSize() {
        return columnSize;
    }

    /**
     * 0 is the constructors' default; this class places no bound on the value.
     */
    public CheckBoxComponent setColumnSize(int columnSize) {
        this.columnSize = columnSize;
        return this;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Stored as an Object without conversion, unlike option values, which are turned into strings.
     */
    public CheckBoxComponent setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public String getDesc() {
        return desc;
    }

    public CheckBoxComponent setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    @Override
    public CheckBoxComponent setValueType(String valueType) {
        super.setValueType(valueType);
        return this;
    }

    /**
     * Assigns the inherited readonly field directly instead of calling the parent setter, then
     * returns this for chaining.
     */
    @Override
    public CheckBoxComponent setReadonly(String readonly) {
        this.readonly = readonly;
        return this;
    }

    @Override
    public CheckBoxComponent setBaseData(final String label, final String name) {
        super.setBaseData(label, name);
        return this;
    }

    @Override
    public CheckBoxComponent setBaseData(final String tag, final String label, final String name) {
        super.setBaseData(tag, label, name);
        return this;
    }

    @Override
    public CheckBoxComponent setHide(String hide) {
        super.setHide(hide);
        return this;
    }

    @Override
    public CheckBoxComponent setKeyBoard(String keyBoard) {
        super.setKeyBoard(keyBoard);
        return this;
    }

    @Override
    public CheckBoxComponent setTrigger(String trigger) {
        super.setTrigger(trigger);
        return this;
    }

    @Override
    public CheckBoxComponent setRewriteToolBtnFn(String rewriteToolBtnFn) {
        super.setRewriteToolBtnFn(rewriteToolBtnFn);
        return this;
    }

    @Override
    public CheckBoxComponent setBeforeToolBtnFn(String beforeToolBtnFn) {
        super.setBeforeToolBtnFn(beforeToolBtnFn);
        return this;
    }

    @Override
    public CheckBoxComponent setAfterToolBtnFn(String afterToolBtnFn) {
        super.setAfterToolBtnFn(afterToolBtnFn);
        return this;
    }

    @Override
    public CheckBoxComponent setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public CheckBoxComponent setLabel(String label) {
        super.setLabel(label);
        return this;
    }

    @Override
    public CheckBoxComponent setTag(String tag) {
        super.setTag(tag);
        return this;
    }
}
