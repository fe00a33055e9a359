/*
 * Builds a CheckBoxComponent, not a dedicated combox type, tagged "combox" with no require value
 * set, and reports "combox" as its format.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

public class ComboxComponentHandler extends AbstractComponentHandler {
    /**
     * 创建combox组件
     *
     * @return
     */
    @Override
    public CheckBoxComponent build() {
        return new CheckBoxComponent("combox");
    }

    /**
     * 获取combox数据类型
     *
     * @return
     */
    @Override
    public String getFormat() {
        return "combox";
    }
}
