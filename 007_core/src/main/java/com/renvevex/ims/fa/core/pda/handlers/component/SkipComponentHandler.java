/*
 * Builds a SkipComponent with its type set to "skip" and reports "skip" as its format. The class
 * does not extend AbstractComponentHandler.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.SkipComponent;

/**
 * 跳转组件包装器
 */
public class SkipComponentHandler {
    /**
     * 构造跳转组件
     *
     * @return
     */
    public SkipComponent build() {
        return new SkipComponent().setType("skip");
    }

    /**
     * 返回Skip组件数据类型
     *
     * @return
     */

    public String getFormat() {
        return "skip";
    }

}
