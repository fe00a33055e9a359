/*
 * Builds a CheckBoxComponent tagged "listCombox" with no require value set and reports the same
 * string as its format. The combox handler uses the same component type under "combox".
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

public class ListComboxComponentHandler extends AbstractComponentHandler {
    /**
     * 构建ListCombox组件
     *
     * @return
     */

    @Override
    public CheckBoxComponent build() {
        return new CheckBoxComponent("listCombox");
    }

    /**
     * 返回ListCombox组件数据类型
     *
     * @return
     */

    @Override
    public String getFormat() {
        return "listCombox";
    }
}
