/*
 * Builds a plain InputComponent tagged "password" with no value type or precision set, and reports
 * "password" as its format, matching the tag.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * 密码输入框组件包装器
 */
public class PasswordComponentHandler extends AbstractComponentHandler {

    /**
     * 构造密码输入框组件包装器
     *
     * @return
     */

    @Override
    public InputComponent build() {
        return new InputComponent("password");
    }

    /**
     * 返回密码输入框组件包装器数据类型
     *
     * @return
     */

    @Override
    public String getFormat() {
        return "password";
    }
}
