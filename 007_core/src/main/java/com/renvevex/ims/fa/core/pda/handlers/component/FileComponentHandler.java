/*
 * Builds an InputComponent tagged "file" with its value type set to "dataTable" and reports "file"
 * as its format. The text box, textarea, password and span handlers set no value type.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * file组件包装器
 */
public class FileComponentHandler extends AbstractComponentHandler {
    /**
     * 构建file组件
     *
     * @return
     */

    @Override
    public InputComponent build() {
        return new InputComponent("file").setValueType("dataTable");
    }

    /**
     * 返回file组件数据类型
     *
     * @return
     */

    @Override
    public String getFormat() {
        return "file";
    }
}
