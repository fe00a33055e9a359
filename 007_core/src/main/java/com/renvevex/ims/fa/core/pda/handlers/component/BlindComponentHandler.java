/*
 * Builds a SkipComponent with type "blind" and reports "blind" as its format. It does not extend
 * AbstractComponentHandler and only mirrors that class's build and getFormat pair.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.SkipComponent;

/**
 * blind组件包装器
 */
public class BlindComponentHandler {
    /**
     * 构建blind组件
     *
     * @return
     */
    public SkipComponent build() {
        return new SkipComponent().setType("blind");
    }

    /**
     * 返回blind组件数据类型
     *
     * @return
     */

    public String getFormat() {
        return "blind";
    }
}
