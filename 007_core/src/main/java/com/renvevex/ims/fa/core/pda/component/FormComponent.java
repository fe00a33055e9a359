/*
 * Holds a form definition: a scan-form value, an ordered list of child components and a list of
 * names to clear, all built through chained setters that return the FormComponent itself. Children
 * are added with addComponent and clear names with addClearComponent, which skips names already
 * present. The overrides of the BaseComponent setters only delegate and narrow the return type, so
 * a chain started on a FormComponent keeps access to the form-specific methods.
 */
package com.renvevex.ims.fa.core.pda.component;

import com.renvevex.ims.fa.core.pda.util.BaseComponent;

import java.util.ArrayList;
import java.util.List;

public class FormComponent extends BaseComponent {

    private String scanForm;
    private List<BaseComponent> components;
    private List<String> clears;

    /**
     * Tags the component "form" and starts both lists empty, so the add methods can be called at
     * once without null checks.
     */
    public FormComponent() {
        super();
        setTag("form");
        components = new ArrayList<>();
        clears = new ArrayList<>();
    }

    /**
     * Uses the caller's tag instead of "form"; both lists are still created here, so the add
     * methods work the same as with the no-arg constructor.
     */
    public FormComponent(String tag) {
        components = new ArrayList<>();
        setTag(tag);
        clears = new ArrayList<>();
    }

    public FormComponent addComponent(BaseComponent component) {
        components.add(component);
        return this;
    }

    /**
     * Keeps first-seen order and drops duplicates, including names already in the list: clears [a]
     * plus ("b", "a", "b") becomes [a, b]. Each check is a linear contains scan over the list.
     */
    public FormComponent addClearComponent(String... names) {
        for (String name : names) {
            if (!clears.contains(name)) {
                clears.add(name);
            }
        }
        return this;
    }

    /**
     * Returns the live list, so changes the caller makes to it show up in this component.
     */
    public List<String> getClears() {
        return this.clears;
    }

    /**
     * Replaces the list outright; it must be non-null and modifiable if addClearComponent is
     * called afterwards, since that method adds to it directly.
     */
    public FormComponent setClears(List<String> clears) {
        this.clears = clears;
        return this;
    }

    public String getScanForm() {
        return this.scanForm;
    }

    public FormComponent setScanForm(String scanForm) {
        this.scanForm = scanForm;
        return this;
    }

    public List<BaseComponent> getComponents() {
        return this.components;
    }

    public FormComponent setComponents(List<BaseComponent> components) {
        this.components = components;
        return this;
    }

    /**
     * Each override below only calls the BaseComponent setter and returns this as a FormComponent,
     * so chains such as setName(..).addComponent(..) compile.
     */
    @Override
    public FormComponent setBaseData(String label, String name) {
        super.setBaseData(label, name);
        return this;
    }

    @Override
    public FormComponent setBaseData(String tag, String label, String name) {
        super.setBaseData(tag, label, name);
        return this;
    }

    @Override
    public FormComponent setHide(String hide) {
        super.setHide(hide);
        return this;
    }

    @Override
    public FormComponent setKeyBoard(String keyBoard) {
        super.setKeyBoard(keyBoard);
        return this;
    }

    @Override
    public FormComponent setTrigger(String trigger) {
        super.setTrigger(trigger);
        return this;
    }

    @Override
    public FormComponent setRewriteToolBtnFn(String rewriteToolBtnFn) {
        super.setRewriteToolBtnFn(rewriteToolBtnFn);
        return this;
    }


    @Override
    public FormComponent setBeforeToolBtnFn(String beforeToolBtnFn) {
        super.setBeforeToolBtnFn(beforeToolBtnFn);
        return this;
    }

    @Override
    public FormComponent setAfterToolBtnFn(String afterToolBtnFn) {
        super.setAfterToolBtnFn(afterToolBtnFn);
        return this;
    }

    @Override
    public FormComponent setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public FormComponent setLabel(String label) {
        super.setLabel(label);
        return this;
    }

    @Override
    public FormComponent setTag(String tag) {
        super.setTag(tag);
        return this;
    }
}
