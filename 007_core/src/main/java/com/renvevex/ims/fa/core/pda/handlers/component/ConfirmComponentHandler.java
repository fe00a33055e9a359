/*
 * Builds a DialogComponent tagged "confirm" and reports "confirm" as its format. The class stands
 * alone rather than extending AbstractComponentHandler.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.DialogComponent;

/**
 * 交互式对话框包装器
 *
 * @APIReference
 */
public class ConfirmComponentHandler {
    /**
     * 构造Confirm组件
     *
     * @return
     */
    public DialogComponent build() {
        return new DialogComponent("confirm");
    }

    /**
     * 返回Confirm数据类型
     *
     * @return
     */

    public String getFormat() {
        return "confirm";
    }

}
