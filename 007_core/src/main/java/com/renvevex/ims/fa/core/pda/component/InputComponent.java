/*
 * Describes one input field on top of the shared BaseComponent data: whether it is required, a
 * maximum length, a decimal precision, a default value, a description, a list of rule strings, and
 * focus and blind (masked input) flags. Flags are "y"/"n" strings, with require starting at "y"
 * and blind at "n", and both constructors set the value type to "s". Every setter returns the
 * InputComponent, and the *Override helpers go through the overridable setters so that a
 * subclass's versions of them still run.
 */
package com.renvevex.ims.fa.core.pda.component;

import com.renvevex.ims.fa.core.pda.util.BaseComponent;

import java.util.ArrayList;
import java.util.List;

public class InputComponent extends BaseComponent {

    private String require = "y";// 是y，否n
    /**
     * columnSize and precision start at 0 and are stored as given, with no range check.
     */
    private int columnSize = 0;
    private int precision = 0;

    private Object defaultValue;
    private String desc;
    /**
     * Starts as an empty list; getRules returns this same list, so rules can be added through it,
     * while setRules swaps in a whole new list.
     */
    private List<String> rules = new ArrayList<>();
    private String focus;
    private String blind = "n";

    public InputComponent() {
        super();
        setValueType("s");
    }

    /**
     * Calls the parent no-arg constructor, then applies the caller's tag and the "s" value type.
     */
    public InputComponent(String tag) {
        super();
        setTag(tag);
        setValueType("s");
    }

    /**
     * Sets name, then label, then tag through the three single setters instead of
     * BaseComponent.setBaseData; because those setters are virtual, a subclass override of any of
     * them is the one that runs.
     */
    public InputComponent setBaseDataOverride(String tag, String label, String name) {
        setName(name);
        setLabel(label);
        setTag(tag);
        return this;
    }

    /**
     * Goes through this.setTrigger, so on a SelectorBoxComponent the subclass override is the one
     * used.
     */
    public InputComponent setTriggerOverride(String trigger) {
        this.setTrigger(trigger);
        return this;
    }

    public InputComponent setAfterToolBtnFnOverride(String fn) {
        setAfterToolBtnFn(fn);
        return this;
    }

    public InputComponent setRewriteToolBtnFnOverride(String fn) {
        setRewriteToolBtnFn(fn);
        return this;
    }

    /**
     * 小数点位数
     */
    public int getPrecision() {
        return this.precision;
    }


    public InputComponent setPrecision(int precision) {
        this.precision = precision;
        return this;
    }


    /**
     * 设置是否遮盖输入内容
     */
    public String getBlind() {
        return this.blind;
    }


    public InputComponent setBlind(String blind) {
        this.blind = blind;
        return this;
    }


    public String getFocus() {
        return this.focus;
    }

    public InputComponent setFocus(String focus) {
        this.focus = focus;
        return this;
    }


    public List<String> getRules() {
        return this.rules;
    }


    public InputComponent setRules(List<String> rules) {
        this.rules = rules;
        return this;
    }


    /**
     * 是否必填
     */
    public String getRequire() {
        return this.require;
    }


    public InputComponent setRequire(String require) {
        this.require = require;
        return this;
    }


    /**
     * 输入最大长度
     */
    public int getColumnSize() {
        return this.columnSize;
    }


    public InputComponent setColumnSize(int columnSize) {
        this.columnSize = columnSize;
        return this;
    }


    /**
     * 默认值
     */
    public Object getDefaultValue() {
        return this.defaultValue;
    }


    public InputComponent setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }


    /**
     * 描述
     */
    public String getDesc() {
        return this.desc;
    }


    public InputComponent setDesc(String desc) {
        this.desc = desc;
        return this;
    }


    /**
     * 值类型，s字符串
     */
    @Override
    public InputComponent setValueType(String valueType) {
        super.setValueType(valueType);
        return this;
    }


    /**
     * Writes the inherited readonly field directly instead of calling the parent setter, then
     * returns this.
     */
    @Override
    public InputComponent setReadonly(String readonly) {
        this.readonly = readonly;
        return this;
    }


    /**
     * The remaining overrides only delegate and narrow the return type to InputComponent for
     * chaining.
     */
    @Override
    public InputComponent setBaseData(String label, String name) {
        super.setBaseData(label, name);
        return this;
    }


    @Override
    public InputComponent setBaseData(String tag, String label, String name) {
        super.setBaseData(tag, label, name);
        return this;
    }


    @Override
    public InputComponent setHide(String hide) {
        super.setHide(hide);
        return this;
    }


    @Override
    public InputComponent setKeyBoard(String keyBoard) {
        super.setKeyBoard(keyBoard);
        return this;
    }


    @Override
    public InputComponent setTrigger(String trigger) {
        super.setTrigger(trigger);
        return this;
    }


    @Override
    public InputComponent setRewriteToolBtnFn(String rewriteToolBtnFn) {
        super.setRewriteToolBtnFn(rewriteToolBtnFn);
        return this;
    }


    @Override
    public InputComponent setBeforeToolBtnFn(String beforeToolBtnFn) {
        super.setBeforeToolBtnFn(beforeToolBtnFn);
        return this;
    }


    @Override
    public InputComponent setAfterToolBtnFn(String afterToolBtnFn) {
        super.setAfterToolBtnFn(afterToolBtnFn);
        return this;
    }


    @Override
    public InputComponent setName(String name) {
        super.setName(name);
        return this;
    }


    @Override
    public InputComponent setLabel(String label) {
        super.setLabel(label);
        return this;
    }


    @Override
    public InputComponent setTag(String tag) {
        super.setTag(tag);
        return this;
    }

}
