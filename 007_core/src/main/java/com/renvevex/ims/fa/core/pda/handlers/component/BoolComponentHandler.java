/*
 * Supplies bool components: each build call returns a new BoolComponent tagged "bool", and
 * getFormat returns the same "bool" string.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.BoolComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

public class BoolComponentHandler extends AbstractComponentHandler {
    /**
     * 创建bool组件
     *
     * @return
     */
    @Override
    public BoolComponent build() {
        return new BoolComponent("bool");
    }

    /**
     * 获取bool组件数据类型
     *
     * @return
     */
    @Override
    public String getFormat() {
        return "bool";
    }
}
