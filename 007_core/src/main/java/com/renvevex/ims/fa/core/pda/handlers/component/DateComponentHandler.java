/*
 * Builds a new DateComponent tagged "date" on each call, with no further settings, and reports
 * "date" as its format, matching the tag.
 */
package com.renvevex.ims.fa.core.pda.handlers.component;

import com.renvevex.ims.fa.core.pda.component.DateComponent;
import com.renvevex.ims.fa.core.pda.handlers.AbstractComponentHandler;

/**
 * 日期组件包装器
 *
 */
public class DateComponentHandler extends AbstractComponentHandler {
    /**
     * 构造日期组件
     *
     * @return
     */

    @Override
    public DateComponent build() {
        return new DateComponent("date");
    }

    /**
     * 返回日期组件数据类型
     *
     * @return
     */

    @Override
    public String getFormat() {
        return "date";
    }

}
