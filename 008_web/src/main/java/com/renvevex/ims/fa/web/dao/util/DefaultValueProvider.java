/*
 * Single-method callback that sets initial values on a given DataRow.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 当新增一条数据的时候，初始化值需要做一些业务处理，所以交给代码来处理.
 */
@FunctionalInterface
public interface DefaultValueProvider {

    void initialValue(final DataRow dataRow);

}
