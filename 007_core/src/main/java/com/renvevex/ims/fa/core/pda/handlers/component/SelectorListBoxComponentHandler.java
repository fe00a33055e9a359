/*
 * Builds a SelectorBoxComponent tagged "selectorListBox" and reports that string as its format.
 * The selectorBox handler builds the same component type, so only the tag tells the two apart.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * 选择器列表框包装器
 */
public class SelectorListBoxComponentHandler extends AbstractComponentHandler {

    /**
     * 构造选择器列表框组件
     *
     * @return
     */

    @Override
    public SelectorBoxComponent build() {
        return new SelectorBoxComponent("selectorListBox");
    }

    /**
     * 返回选择器列表框组件数据类型
     *
     * @return
     */
    @Override
    public String getFormat() {
        return "selectorListBox";
    }
}
