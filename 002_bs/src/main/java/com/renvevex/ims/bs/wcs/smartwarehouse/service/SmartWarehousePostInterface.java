/*
 * Contract shared by the dispatcher and each brand implementation: every smart-warehouse operation
 * takes a params DataRow, plus a location table for batch take-out, and returns a DataRow result.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;

public interface SmartWarehousePostInterface {
    /**
     * 智能仓批量出库
     */
    DataRow batchTakeOut(DataRow params, DataTable dsStoreloc);

    /**
     * 智能仓单个出库
     */
    DataRow singleTakeOut(DataRow params);


    /**
     * 智能仓报警
     */
    DataRow alarm(DataRow params);

    /**
     * 智能仓连接测试
     */
    DataRow testConnect(DataRow params);

    /**
     * 查询储位状态
     */
    DataRow queryStorelocStatus(DataRow params);
}
