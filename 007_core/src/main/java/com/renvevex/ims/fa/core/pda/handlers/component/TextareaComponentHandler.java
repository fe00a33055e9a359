/*
 * Builds a plain InputComponent tagged "textarea" with no value type or precision set, and reports
 * "textarea" as its format, matching the tag.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * 多行文本框包装器
 */
public class TextareaComponentHandler extends AbstractComponentHandler {

    /**
     * 创建新的多行文本框
     *
     * @return 核心组件
     */

    @Override
    public InputComponent build() {
        return new InputComponent("textarea");
    }

    /**
     * 获取多行文本组件的包装器类型
     *
     * @return 多行文本包装器类型
     */

    @Override
    public String getFormat() {
        return "textarea";
    }

}
