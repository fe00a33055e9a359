/*
 * Builds a new InfoComponent tagged "appendInfos" and reports the same string as its format.
 * InfosComponentHandler builds the same component type under the tag "infos".
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * Info组件包装器
 *
 */
public class AppendInfosComponentHandler extends AbstractComponentHandler {
    /**
     * 创建info组件
     *
     * @return
     */
    @Override
    public InfoComponent build() {
        return new InfoComponent("appendInfos");
    }

    /**
     * 返回info组件数据类型
     *
     * @return
     */
    @Override
    public String getFormat() {
        return "appendInfos";
    }
}
