/*
 * Builds the form container, a FormComponent tagged "form" and named PdaConstants.PDA_FORM, and
 * reports "form" as its format, matching the tag.
 */
package com.renvevex.ims.fa.core.pda.handlers;

import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;

/**
 * 表单容器包装器
 *
 */
public class FormComponentHandler extends AbstractComponentHandler {

    /**
     * 创建form容器
     *
     * @return
     */
    @Override
    public FormComponent build() {
        return new FormComponent("form").setName(PdaConstants.PDA_FORM);
    }

    /**
     * 返回form数据类型
     *
     * @return
     */
    @Override
    public String getFormat() {
        return "form";
    }


}
