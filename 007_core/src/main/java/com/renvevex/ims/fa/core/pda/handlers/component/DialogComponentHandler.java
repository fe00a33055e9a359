/*
 * Builds a DialogComponent tagged "dialog" and returns "dialog" as its format. The class does not
 * extend AbstractComponentHandler.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.DialogComponent;

/**
 * 交互式信息提示框包装器
 *
 * @APIReference
 */
public class DialogComponentHandler {
    /**
     * 构建信息提示框组件
     *
     * @return
     */
    public DialogComponent build() {
        return new DialogComponent("dialog");
    }

    /**
     * 返回信息提示框组件数据类型
     *
     * @return
     */

    public String getFormat() {
        return "dialog";
    }

}
