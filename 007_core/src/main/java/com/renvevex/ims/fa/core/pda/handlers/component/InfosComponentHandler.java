/*
 * Builds a new InfoComponent tagged "infos" and reports the same string as its format. The
 * appendInfos handler builds the same component type under another tag.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * Info组件包装器
 *
 */
public class InfosComponentHandler extends AbstractComponentHandler {

    /**
     * 创建info组件
     *
     * @return
     */
    @Override
    public InfoComponent build() {
        return new InfoComponent("infos");
    }

    /**
     * 返回info组件数据类型
     *
     * @return
     */

    @Override
    public String getFormat() {
        return "infos";
    }
}
