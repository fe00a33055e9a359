/*
 * Supplies button components: each build call returns a new ButtonComponent tagged "button", and
 * getFormat returns the same "button" string.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

public class ButtonComponentHandler extends AbstractComponentHandler {
    /**
     * 创建button组件
     *
     * @return
     */
    @Override
    public ButtonComponent build() {
        return new ButtonComponent("button");
    }

    /**
     * 获取button组件数据类型
     *
     * @return
     */
    @Override
    public String getFormat() {
        return "button";
    }
}
