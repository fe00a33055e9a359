/*
 * Holds the settings shared by PDA screen components: name, label, tag, trigger, tool-button hook
 * function names, keyboard, hide and readonly flags, plus an untyped expand value for arbitrary
 * business data. Setters return the object so calls can be chained. Both setBaseData overloads
 * also write hide as "n", so a component set up through them has that flag even if it was set
 * before.
 */
package com.renvevex.ims.fa.core.pda.util;

public class BaseComponent {
    private String       valueType;
    private String       name;
    private String       label;
    private String       tag;
    private String       trigger;
    private String       rewriteToolBtnFn;
    private String       beforeToolBtnFn;
    private String       afterToolBtnFn;
    private String       keyBoard;
    private String       hide;
    /**
     * readonly and expand are protected, unlike the other fields, so subclasses can use them
     * without the accessors.
     */
    protected String     readonly;

    // 动态包含任意业务数据
    protected Object     expand;

    public Object getExpand() {
        return expand;
    }

    /**
     * setExpand is the only setter here that returns void, so it cannot sit inside a setter chain.
     */
    public void setExpand(final Object expand) {
        this.expand = expand;
    }

    /**
     * The argument order is label, then name; setBaseData("Qty", "qty") gives label "Qty" and name
     * "qty", and hide is overwritten with "n".
     */
    public BaseComponent setBaseData(final String label, final String name) {
        this.name = name;
        this.label = label;
        this.setHide("n");
        return this;
    }

    /**
     * Same as the two-argument form but with tag first; a null tag here replaces any tag already
     * set.
     */
    public BaseComponent setBaseData(final String tag, final String label, final String name) {
        this.name = name;
        this.label = label;
        this.tag = tag;
        this.setHide("n");
        return this;
    }

    public String getReadonly() {
        return readonly;
    }

    /**
     * These setters return BaseComponent, so a chain started on a subclass continues with the base
     * type and subclass setters need a cast or a separate call.
     */
    public BaseComponent setReadonly(final String readonly) {
        this.readonly = readonly;
        return this;
    }

    public String getValueType() {
        return valueType;
    }

    public BaseComponent setValueType(final String valueType) {
        this.valueType = valueType;
        return this;
    }

    public String getHide() {
        return hide;
    }

    /**
     * Takes a text flag; the code in this document only ever writes "n".
     */
    public BaseComponent setHide(final String hide) {
        this.hide = hide;
        return this;
    }

    public String getKeyBoard() {
        return keyBoard;
    }

    public BaseComponent setKeyBoard(final String keyBoard) {
        this.keyBoard = keyBoard;
        return this;
    }

    public String getTrigger() {
        return trigger;
    }

    public BaseComponent setTrigger(final String trigger) {
        this.trigger = trigger;
        return this;
    }

    public String getRewriteToolBtnFn() {
        return rewriteToolBtnFn;
    }

    public BaseComponent setRewriteToolBtnFn(final String rewriteToolBtnFn) {
        this.rewriteToolBtnFn = rewriteToolBtnFn;
        return this;
    }

    public String getBeforeToolBtnFn() {
        return beforeToolBtnFn;
    }

    public BaseComponent setBeforeToolBtnFn(final String beforeToolBtnFn) {
        this.beforeToolBtnFn = beforeToolBtnFn;
        return this;
    }

    public String getAfterToolBtnFn() {
        return afterToolBtnFn;
    }

    public BaseComponent setAfterToolBtnFn(final String afterToolBtnFn) {
        this.afterToolBtnFn = afterToolBtnFn;
        return this;
    }

    public String getName() {
        return name;
    }

    public BaseComponent setName(final String name) {
        this.name = name;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public BaseComponent setLabel(final String label) {
        this.label = label;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public BaseComponent setTag(final String tag) {
        this.tag = tag;
        return this;
    }

}
