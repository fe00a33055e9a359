/*
 * Describes a form button: a BaseComponent with an extra skipToStep target, built through
 * constructors that preset visibility and fluent setters. The overrides return the parent setters'
 * results typed as ButtonComponent, so chained calls stay on this type.
 */
package com.renvevex.ims.fa.core.pda.component;

import com.renvevex.ims.fa.core.pda.util.BaseComponent;

public class ButtonComponent extends BaseComponent {

    /**
     * Stays null unless setSkipToStep is called.
     */
    private String skipToStep;//跳转至

    /**
     * Visible by default: hide is "n" and value type is "s".
     */
    public ButtonComponent() {
        super();
        this.setHide("n");
        this.setValueType("s");
    }

    /**
     * Same defaults as the no-arg constructor, plus the given tag.
     */
    public ButtonComponent(final String tag) {
        super();
        this.setTag(tag);
        this.setHide("n");
        this.setValueType("s");
    }


    /**
     * Sets label, name and tag one by one on the parent, with hide fixed to "n".
     */
    public ButtonComponent(final String tag, final String label, final String name) {
        super();
        this.setLabel(label);
        this.setName(name);
        this.setTag(tag);
        this.setHide("n");
    }

    /**
     * Lets the caller choose visibility, for example "y" for hide instead of the "n" that the
     * other constructors fix.
     */
    public ButtonComponent(final String tag, final String label, final String name, final String hide) {
        super();
        this.setLabel(label);
        this.setName(name);
        this.setTag(tag);
        this.setHide(hide);
    }


    public String getSkipToStep() {
        return skipToStep;
    }

    /**
     * Returns this so the jump target can be set inside a builder chain.
     */
    public ButtonComponent setSkipToStep(String skipToStep) {
        this.skipToStep = skipToStep;
        return this;
    }


    @Override
    public ButtonComponent setValueType(String valueType) {
        super.setValueType(valueType);
        return this;
    }

    @Override
    public ButtonComponent setBaseData(final String label, final String name) {
        super.setBaseData(label, name);
        return this;
    }

    @Override
    public ButtonComponent setBaseData(final String tag, final String label, final String name) {
        super.setBaseData(tag, label, name);
        return this;
    }

    @Override
    public ButtonComponent setHide(String hide) {
        super.setHide(hide);
        return this;
    }

    @Override
    public ButtonComponent setKeyBoard(String keyBoard) {
        super.setKeyBoard(keyBoard);
        return this;
    }

    @Override
    public ButtonComponent setTrigger(String trigger) {
        super.setTrigger(trigger);
        return this;
    }

    @Override
    public ButtonComponent setRewriteToolBtnFn(String rewriteToolBtnFn) {
        super.setRewriteToolBtnFn(rewriteToolBtnFn);
        return this;
    }

    @Override
    public ButtonComponent setBeforeToolBtnFn(String beforeToolBtnFn) {
        super.setBeforeToolBtnFn(beforeToolBtnFn);
        return this;
    }

    @Override
    public ButtonComponent setAfterToolBtnFn(String afterToolBtnFn) {
        super.setAfterToolBtnFn(afterToolBtnFn);
        return this;
    }

    @Override
    public ButtonComponent setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public ButtonComponent setLabel(String label) {
        super.setLabel(label);
        return this;
    }

    @Override
    public ButtonComponent setTag(String tag) {
        super.setTag(tag);
        return this;
    }
}
