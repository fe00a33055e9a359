/*
 * Builds an InputComponent tagged "int" with value type "n" and precision 0 and reports "int" as
 * its format. The number handler uses the same value type with precision 6.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * 整数输入框包装器
 */
public class IntComponentHandler extends AbstractComponentHandler {

    /**
     * 创建新的整数输入框
     *
     * @return 核心组件
     */

    @Override
    public InputComponent build() {
        return new InputComponent("int").setValueType("n").setPrecision(0);
    }

    /**
     * 获取指定组件的数据格式
     *
     * @return 包装器类型
     */

    @Override
    public String getFormat() {
        return "int";
    }

}
