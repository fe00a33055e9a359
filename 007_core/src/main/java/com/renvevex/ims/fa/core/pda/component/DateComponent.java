/*
 * Describes a date input component: a BaseComponent with a date type (default "datetime"), a
 * required flag and a default value. It is configured through constructors and fluent setters.
 * Inherited setters are overridden only to return DateComponent, so a chain can still reach
 * setDateType and setRequire.
 */
package com.renvevex.ims.fa.core.pda.component;

import com.renvevex.ims.fa.core.pda.util.BaseComponent;

public class DateComponent extends BaseComponent {

    //日期类型，默认 datetime
    private String dateType;

    //是否必填
    private String require;
    //默认值
    private Object defaultValue;

    /**
     * Sets value type "d", where the other components shown here use "s".
     */
    public DateComponent() {
        super();
        this.setDateType("datetime");
        this.setValueType("d");
    }

    public DateComponent(String tag) {
        super();
        this.setTag(tag);
        this.setDateType("datetime");
        this.setValueType("d");
    }

    /**
     * Sets label, name and tag one by one, with the date type fixed to "datetime".
     */
    public DateComponent(final String tag, final String label, final String name) {
        super();
        this.setLabel(label);
        this.setName(name);
        this.setTag(tag);
        this.setDateType("datetime");
    }

    /**
     * Takes the date type from the caller. A null argument is stored as null rather than falling
     * back to "datetime".
     */
    public DateComponent(final String tag, final String label, final String name, final String dateType) {
        super();
        this.setLabel(label);
        this.setName(name);
        this.setTag(tag);
        this.setDateType(dateType);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Stored as given, with no conversion or format check.
     */
    public DateComponent setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }


    public String getRequire() {
        return require;
    }

    public DateComponent setRequire(String require) {
        this.require = require;
        return this;
    }

    public String getDateType() {
        return dateType;
    }

    /**
     * Returns this, so the type can be changed after construction inside a chain, as in new
     * DateComponent().setDateType(t).
     */
    public DateComponent setDateType(String dateType) {
        this.dateType = dateType;
        return this;
    }

    @Override
    public DateComponent setValueType(String valueType) {
        super.setValueType(valueType);
        return this;
    }

    @Override
    public DateComponent setBaseData(final String label, final String name) {
        super.setBaseData(label, name);
        return this;
    }

    @Override
    public DateComponent setBaseData(final String tag, final String label, final String name) {
        super.setBaseData(tag, label, name);
        return this;
    }

    @Override
    public DateComponent setHide(String hide) {
        super.setHide(hide);
        return this;
    }

    @Override
    public DateComponent setKeyBoard(String keyBoard) {
        super.setKeyBoard(keyBoard);
        return this;
    }

    @Override
    public DateComponent setTrigger(String trigger) {
        super.setTrigger(trigger);
        return this;
    }

    @Override
    public DateComponent setRewriteToolBtnFn(String rewriteToolBtnFn) {
        super.setRewriteToolBtnFn(rewriteToolBtnFn);
        return this;
    }

    @Override
    public DateComponent setBeforeToolBtnFn(String beforeToolBtnFn) {
        super.setBeforeToolBtnFn(beforeToolBtnFn);
        return this;
    }

    @Override
    public DateComponent setAfterToolBtnFn(String afterToolBtnFn) {
        super.setAfterToolBtnFn(afterToolBtnFn);
        return this;
    }

    @Override
    public DateComponent setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public DateComponent setLabel(String label) {
        super.setLabel(label);
        return this;
    }

    @Override
    public DateComponent setTag(String tag) {
        super.setTag(tag);
        return this;
    }

}
