/*
 * Builds a CheckBoxComponent tagged "radio" with require set to "n" and reports "radio" as its
 * format. The checkbox handler builds the same type under another tag.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * 单选组件包装器
 */
public class RadioComponentHandler extends AbstractComponentHandler {

    /**
     * 创建新的单选组件
     *
     * @return 核心组件
     */

    @Override
    public CheckBoxComponent build() {
        return new CheckBoxComponent("radio").setRequire("n");
    }

    /**
     * 返回单选组件的包装器类型
     *
     * @return 包装器类型
     */

    @Override
    public String getFormat() {
        return "radio";
    }

}
