/*
 * Builds a CheckBoxComponent tagged "checkbox" with require set to "n" and reports "checkbox" as
 * its format. The radio handler applies the same require value, while the combox handlers leave it
 * unset.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * checkBox组件包装器
 */
public class CheckBoxComponentHandler extends AbstractComponentHandler {
    /**
     * 构造checkBox组件
     *
     * @return
     */
    @Override
    public CheckBoxComponent build() {
        return new CheckBoxComponent("checkbox").setRequire("n");
    }

    /**
     * 返回checkbox组件数据类型
     *
     * @return
     */
    @Override
    public String getFormat() {
        return "checkbox";
    }
}
