/*
 * Describes a pop-up dialog as a standalone bean, not a BaseComponent. It holds a title, message,
 * close time, tips, buttons, the names of components to clear, and callback and jump targets. The
 * tips and buttons lists are created on first add and the clears list at construction. Most
 * setters return this so the dialog can be built in one chain, but setValueType returns void.
 */
package com.renvevex.ims.fa.core.pda.component;

import java.util.ArrayList;
import java.util.List;

public class DialogComponent {

    private String tag;//	组件类型
    private String type;//	类型
    private String valueType;//	值类型
    private String name;//	字段名称
    private String title;//	弹出框标题
    private String message;//	弹出框文本
    /**
     * A primitive int, so it is 0 when never set.
     */
    private int closeTime;//	弹出框关闭时间
    /**
     * Stays null until addTip or setTips is called, so readers may see null rather than an empty
     * list.
     */
    private List<String> tips;//	弹出框提示
    /**
     * Created lazily like tips; buttons are kept in insertion order.
     */
    private List<ButtonComponent> buttons;//	弹出框按钮

    private String yesOrNoBtn;
    private String afterToolBtnFn;//点击按钮之后调用该方法名
    private String skipToStep;//直接跳转至
    /**
     * Starts as an empty list, and addClearComponent skips names already present.
     */
    private List<String> clears;//清除组件
    private Object tempData;//点击确认按钮后，需要预处理的数据
    private String afterDialogFn;//弹窗后调用的方法名
    private Object printData;//打印机所需数据

    /**
     * Both constructors set value type "s" and an empty clears list; tips and buttons stay null.
     */
    public DialogComponent() {
        super();
        this.setValueType("s");
        this.clears = new ArrayList<String>();
    }

    public DialogComponent(String tag) {
        super();
        this.setTag(tag);
        this.setValueType("s");
        this.clears = new ArrayList<String>();
    }


    /**
     * Creates the list on the first call, then appends; duplicates are kept, unlike in clears.
     */
    public DialogComponent addTip(String tip) {
        if (this.tips == null) {
            this.tips = new ArrayList<String>();
        }
        this.tips.add(tip);
        return this;
    }

    public DialogComponent addButtonComponent(ButtonComponent buttonComponent) {
        if (this.buttons == null) {
            this.buttons = new ArrayList<ButtonComponent>();
        }
        this.buttons.add(buttonComponent);
        return this;
    }

    /**
     * Adds each name unless it is already present, checked with equals, so addClearComponent("a",
     * "b", "a") on an empty list leaves ["a", "b"]. Needs clears to be non-null, which holds
     * unless setClears(null) was called.
     */
    public DialogComponent addClearComponent(String... names) {
        for (String name : names) {
            if (!this.clears.contains(name)) {
                this.clears.add(name);
            }
        }
        return this;
    }

    public Object getTempData() {
        return tempData;
    }

    public DialogComponent setTempData(Object tempData) {
        this.tempData = tempData;
        return this;
    }

    public Object getPrintData() {
        return printData;
    }

    public DialogComponent setPrintData(Object printData) {
        this.printData = printData;
        return this;
    }

    public String getAfterDialogFn() {
        return afterDialogFn;
    }

    public DialogComponent setAfterDialogFn(String afterDialogFn) {
        this.afterDialogFn = afterDialogFn;
        return this;
    }

    public List<String> getClears() {
        return clears;
    }

    /**
     * Replaces the list itself, so later addClearComponent calls append to, and check duplicates
     * against, the list passed in.
     */
    public DialogComponent setClears(List<String> clears) {
        this.clears = clears;
        return this;
    }

    public String getValueType() {
        return valueType;
    }

    /**
     * Returns void, so it cannot sit in a setter chain like the other setters.
     */
    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getAfterToolBtnFn() {
        return afterToolBtnFn;
    }

    public DialogComponent setAfterToolBtnFn(String afterToolBtnFn) {
        this.afterToolBtnFn = afterToolBtnFn;
        return this;
    }

    public String getSkipToStep() {
        return skipToStep;
    }

    public DialogComponent setSkipToStep(String skipToStep) {
        this.skipToStep = skipToStep;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public DialogComponent setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getType() {
        return type;
    }

    public DialogComponent setType(String type) {
        this.type = type;
        return this;
    }

    public String getName() {
        return name;
    }

    public DialogComponent setName(String name) {
        this.name = name;
        return this;
    }

    public String getYesOrNoBtn() {
        return yesOrNoBtn;
    }

    public DialogComponent setYesOrNoBtn(String yesOrNoBtn) {
        this.yesOrNoBtn = yesOrNoBtn;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DialogComponent setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public DialogComponent setMessage(String message) {
        this.message = message;
        return this;
    }

    public int getCloseTime() {
        return closeTime;
    }

    public DialogComponent setCloseTime(int closeTime) {
        this.closeTime = closeTime;
        return this;
    }

    public List<String> getTips() {
        return tips;
    }

    public DialogComponent setTips(List<String> tips) {
        this.tips = tips;
        return this;
    }

    public List<ButtonComponent> getButtons() {
        return buttons;
    }

    public DialogComponent setButtons(List<ButtonComponent> buttons) {
        this.buttons = buttons;
        return this;
    }

}
