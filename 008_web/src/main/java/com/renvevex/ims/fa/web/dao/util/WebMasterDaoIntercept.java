/*
 * Hooks called with a table name and its row before each master-source insert, update or delete;
 * the empty defaults let an implementation override only the writes it needs.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * Web 主数据源 DAO 拦截器<br/>
 * 可选 Bean：注册后，MasterDaoHelper 在表自身拦截器之后、写入之前对每张表调用它
 */
public interface WebMasterDaoIntercept {

    default public void beforeInsertTable(final String tableName, final DataRow dataRow) {
    }

    default public void beforeUpdateTable(final String tableName, final DataRow dataRow) {
    }

    default public void beforeDeleteTable(final String tableName, final DataRow dataRow) {
    }
}
