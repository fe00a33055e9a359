/*
 * Builds a SelectorBoxComponent tagged "selectorBox" and reports that string as its format. The
 * selector list box handler uses the same component type under "selectorListBox".
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * 选择器组件包装器
 */
public class SelectorBoxComponentHandler extends AbstractComponentHandler{
    /**
     * 构造选择器组件
     *
     * @return
     */

    @Override
    public SelectorBoxComponent build() {
        return new SelectorBoxComponent("selectorBox");
    }

    /**
     * 返回选择器组件数据类型
     *
     * @return
     */
    @Override
    public String getFormat() {
        return "selectorBox";
    }
}
