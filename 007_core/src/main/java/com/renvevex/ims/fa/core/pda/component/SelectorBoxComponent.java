/*
 * Adds a selectorCode string to the input field; everything else comes from InputComponent. Most
 * inherited setters are overridden only to return SelectorBoxComponent, so a chain can still end
 * in setSelectorCode. setPrecision, setBlind, setReadonly and the *Override helpers are not
 * overridden here and return InputComponent, which ends access to setSelectorCode in that chain:
 * new SelectorBoxComponent().setName("n").setSelectorCode("c") compiles, but putting setBlind("y")
 * before setSelectorCode does not.
 */
package com.renvevex.ims.fa.core.pda.component;

import java.util.List;

public class SelectorBoxComponent extends InputComponent {

    private String selectorCode;

    public SelectorBoxComponent() {
        super();

        setValueType("s");
    }

    /**
     * Uses the parent's no-arg constructor and only then sets the tag, so the tag is applied after
     * InputComponent's own setup.
     */
    public SelectorBoxComponent(String tag) {
        super();

        setTag(tag);

        setValueType("s");
    }

    public String getSelectorCode() {
        return this.selectorCode;
    }

    public SelectorBoxComponent setSelectorCode(String selectorCode) {
        this.selectorCode = selectorCode;
        return this;
    }

    /**
     * The overrides from here delegate to InputComponent and return this as a
     * SelectorBoxComponent; setFocus, setRules and the others still update the parent's fields.
     */
    @Override
    public SelectorBoxComponent setValueType(String valueType) {
        super.setValueType(valueType);
        return this;
    }

    @Override
    public SelectorBoxComponent setFocus(String focus) {
        super.setFocus(focus);
        return this;
    }

    @Override
    public SelectorBoxComponent setRules(List<String> rules) {
        super.setRules(rules);
        return this;
    }

    @Override
    public SelectorBoxComponent setRequire(String require) {
        super.setRequire(require);
        return this;
    }

    @Override
    public SelectorBoxComponent setColumnSize(int columnSize) {
        super.setColumnSize(columnSize);
        return this;
    }

    @Override
    public SelectorBoxComponent setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        return this;
    }

    @Override
    public SelectorBoxComponent setDesc(String desc) {
        super.setDesc(desc);
        return this;
    }

    @Override
    public SelectorBoxComponent setBaseData(String label, String name) {
        super.setBaseData(label, name);
        return this;
    }

    @Override
    public SelectorBoxComponent setBaseData(String tag, String label, String name) {
        super.setBaseData(tag, label, name);
        return this;
    }

    @Override
    public SelectorBoxComponent setHide(String hide) {
        super.setHide(hide);
        return this;
    }

    @Override
    public SelectorBoxComponent setKeyBoard(String keyBoard) {
        super.setKeyBoard(keyBoard);
        return this;
    }

    @Override
    public SelectorBoxComponent setTrigger(String trigger) {
        super.setTrigger(trigger);
        return this;
    }

    @Override
    public SelectorBoxComponent setRewriteToolBtnFn(String rewriteToolBtnFn) {
        super.setRewriteToolBtnFn(rewriteToolBtnFn);
        return this;
    }

    @Override
    public SelectorBoxComponent setBeforeToolBtnFn(String beforeToolBtnFn) {
        super.setBeforeToolBtnFn(beforeToolBtnFn);
        return this;
    }

    @Override
    public SelectorBoxComponent setAfterToolBtnFn(String afterToolBtnFn) {
        super.setAfterToolBtnFn(afterToolBtnFn);
        return this;
    }

    @Override
    public SelectorBoxComponent setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public SelectorBoxComponent setLabel(String label) {
        super.setLabel(label);
        return this;
    }

    @Override
    public SelectorBoxComponent setTag(String tag) {
        super.setTag(tag);
        return this;
    }
}
