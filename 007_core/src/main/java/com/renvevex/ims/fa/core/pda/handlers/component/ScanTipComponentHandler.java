/*
 * Builds a DialogComponent tagged "scanTip" and reports the same string as its format. The class
 * does not extend AbstractComponentHandler.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.DialogComponent;

/**
 * 交互式扫描信息提示框包装器
 * @APIReference
 */
public class ScanTipComponentHandler {
    /**
     * 新建扫描提示框组件
     * @return
     */
    public DialogComponent build() {
        return new DialogComponent("scanTip");
    }

    /**
     * 获取扫描提示框组件数据类型
     * @return
     */

    public String getFormat() {
        return "scanTip";
    }

}
