/*
 * Builds a yes/no choice component on top of CheckBoxComponent, with option values fixed to "y"
 * and "n". Each override calls the parent setter and returns this as a BoolComponent. That lets a
 * chain such as new BoolComponent().setName(n).addParamsTrue(l) still reach the yes/no helpers
 * after any inherited setter.
 */
package com.renvevex.ims.fa.core.pda.component;

import java.util.List;

public class BoolComponent extends CheckBoxComponent {

    /**
     * The parent constructor already sets the "checkbox" tag, an empty option list and value type
     * "s"; the value type is set again here through the covariant setter.
     */
    public BoolComponent() {
        super();
        this.setValueType("s");
    }

    /**
     * The implicit super() runs the parent no-arg constructor first, so its "checkbox" tag is
     * replaced by the given tag while its option list is kept.
     */
    public BoolComponent(String tag) {
        this.setTag(tag);
        this.setValueType("s");
    }


    /**
     * Appends an option with value "y". The label must not be null, because toString is called on
     * it directly, unlike the parent's addParams, which passes null through.
     */
    public BoolComponent addParamsTrue(Object label, String selected) {
        params.add(new ParamEntity("y", label.toString(), selected));//value,label,参数
        return this;
    }


    public BoolComponent addParamsFalse(Object label, String selected) {
        params.add(new ParamEntity("n", label.toString(), selected));//value,label,参数
        return this;
    }


    /**
     * Same as the two-argument form with selected fixed to "n", so the option is not preselected.
     */
    public BoolComponent addParamsTrue(Object label) {
        params.add(new ParamEntity("y", label.toString(), "n"));//value,label,参数
        return this;
    }

    public BoolComponent addParamsFalse(Object label) {
        params.add(new ParamEntity("n", label.toString(), "n"));//value,label,参数
        return this;
    }


    @Override
    public BoolComponent setValueType(String valueType) {
        super.setValueType(valueType);
        return this;
    }

    @Override
    public BoolComponent addTrigger(String trigger, String afterToolBtnFn) {
        this.setTrigger(trigger);
        this.setAfterToolBtnFn(afterToolBtnFn);
        return this;
    }

    @Override
    public BoolComponent setParams(List<ParamEntity> params) {
        super.setParams(params);
        return this;
    }

    @Override
    public BoolComponent setRequire(String require) {
        super.setRequire(require);
        return this;
    }

    @Override
    public BoolComponent setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        return this;
    }

    @Override
    public BoolComponent setDesc(String desc) {
        super.setDesc(desc);
        return this;
    }

    @Override
    public BoolComponent setBaseData(final String label, final String name) {
        super.setBaseData(label, name);
        return this;
    }

    @Override
    public BoolComponent setBaseData(final String tag, final String label, final String name) {
        super.setBaseData(tag, label, name);
        return this;
    }

    @Override
    public BoolComponent setHide(String hide) {
        super.setHide(hide);
        return this;
    }

    @Override
    public BoolComponent setKeyBoard(String keyBoard) {
        super.setKeyBoard(keyBoard);
        return this;
    }

    @Override
    public BoolComponent setTrigger(String trigger) {
        super.setTrigger(trigger);
        return this;
    }

    @Override
    public BoolComponent setRewriteToolBtnFn(String rewriteToolBtnFn) {
        super.setRewriteToolBtnFn(rewriteToolBtnFn);
        return this;
    }

    @Override
    public BoolComponent setBeforeToolBtnFn(String beforeToolBtnFn) {
        super.setBeforeToolBtnFn(beforeToolBtnFn);
        return this;
    }

    @Override
    public BoolComponent setAfterToolBtnFn(String afterToolBtnFn) {
        super.setAfterToolBtnFn(afterToolBtnFn);
        return this;
    }

    @Override
    public BoolComponent setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public BoolComponent setLabel(String label) {
        super.setLabel(label);
        return this;
    }

    @Override
    public BoolComponent setTag(String tag) {
        super.setTag(tag);
        return this;
    }
}
