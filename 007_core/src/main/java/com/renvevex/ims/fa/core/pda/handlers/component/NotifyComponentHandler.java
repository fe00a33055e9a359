/*
 * Builds a DialogComponent tagged "notify" and returns "notify" as its format. The class does not
 * extend AbstractComponentHandler.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.DialogComponent;

/**
 * 交互式消息通知框包装器
 *
 * @APIReference
 */
public class NotifyComponentHandler {
    /**
     * 构造通知组件
     *
     * @return
     */
    public DialogComponent build() {
        return new DialogComponent("notify");
    }

    /**
     * 返回通知组件类型
     *
     * @return
     */

    public String getFormat() {
        return "notify";
    }

}
