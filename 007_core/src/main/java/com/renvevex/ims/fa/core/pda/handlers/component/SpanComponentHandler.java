/*
 * Builds a plain InputComponent tagged "span" with no value type or precision set, and reports
 * "span" as its format, matching the tag.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * 数据显示组件包装器
 */
public class SpanComponentHandler extends AbstractComponentHandler {
    /**
     * 构造数据显示组件
     *
     * @return
     */

    @Override
    public InputComponent build() {
        return new InputComponent("span");
    }

    /**
     * 返回数据显示组件数据类型
     *
     * @return
     */

    @Override
    public String getFormat() {
        return "span";
    }
}
