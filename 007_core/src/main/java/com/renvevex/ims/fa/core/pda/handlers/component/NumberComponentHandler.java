/*
 * Builds an InputComponent tagged "number" with value type "n" and precision 6 and reports
 * "number" as its format. The int handler differs only in tag and precision 0.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * 数字输入框组件包装器
 *
 */
public class NumberComponentHandler extends AbstractComponentHandler {
    /**
     * 创建数字输入框组件
     *
     * @return
     */

    @Override
    public InputComponent build() {
        return new InputComponent("number").setValueType("n").setPrecision(6);
    }

    /**
     * 返回数字输入框组件数据形式
     *
     * @return
     */

    @Override
    public String getFormat() {
        return "number";
    }

}
