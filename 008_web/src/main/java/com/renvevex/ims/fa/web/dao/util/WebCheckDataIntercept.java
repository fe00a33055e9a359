package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * Web 数据检查拦截器<br/>
 * 可选 Bean：注册后，CheckHelper.checkData 在所有内置检查及模型拦截器之后调用它
 */
public interface WebCheckDataIntercept {

    /**
     * dataRow may be null when no row matched.
     */
    public void check(final DataRow params, final DataRow dataRow);
}
