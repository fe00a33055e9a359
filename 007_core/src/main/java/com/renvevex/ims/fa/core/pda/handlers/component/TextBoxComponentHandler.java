/*
 * Builds a plain InputComponent tagged "textBox" with no value type or precision set, and reports
 * "textBox" as its format, matching the tag.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * 文本框组件包装器
 */
public class TextBoxComponentHandler extends AbstractComponentHandler {

    /**
     * 创建新的文本框
     *
     * @return 核心组件
     */

    @Override
    public InputComponent build() {
        return new InputComponent("textBox");
    }

    /**
     * 获取单行文本组件的格式/包装器
     *
     * @return 单行文本的包装器类型
     */

    @Override
    public String getFormat() {
        return "textBox";
    }

}
