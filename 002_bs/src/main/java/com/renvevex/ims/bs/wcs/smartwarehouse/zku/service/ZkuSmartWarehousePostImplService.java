/*
 * Connects the device API to the shared smart-warehouse post service by overriding its
 * per-operation hooks. Batch take-out, single take-out and storage-location status queries are
 * forwarded to ZkuSmartWarehousePostApiService. The alarm and connection-test hooks throw a
 * BusinessException instead, and its message names the brand from swh_dmd_brand and the function
 * that was called.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.service;

import com.renvevex.ims.bs.wcs.smartwarehouse.service.BaseSmartWarehousePostService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import org.springframework.beans.factory.annotation.Autowired;

public class ZkuSmartWarehousePostImplService extends BaseSmartWarehousePostService
{
    @Autowired
    protected ZkuSmartWarehousePostApiService zkuSmartWarehousePostApiService;


    @Override
    protected DataRow batchTakeOutImpl(DataRow params, DataTable dsStoreloc)
    {
        // The store-location table is also stored in params under swh_queue_inc_group, so it
        // reaches the result row that the API service builds by merging params.
        params.setObject("swh_queue_inc_group", dsStoreloc);
        return zkuSmartWarehousePostApiService.batchTakeOut(params, dsStoreloc);
    }


    @Override
    protected DataRow singleTakeOutImpl(DataRow params)
    {
        return zkuSmartWarehousePostApiService.singleTakeOut(params);
    }


    @Override
    protected DataRow alarmImpl(DataRow params)
    {
        // Message bs.msg.0489 is filled with the brand column label, the display name of params'
        // swh_dmd_brand value, and this function's name.
        String fucName = messageHelper.get("bs.msg.2066");
        String message = messageHelper.getAsFormat("bs.msg.0489",
                new Object[] { messageHelper.get("column.swh_dmd_brand"),
                        columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName });
        throw new BusinessException(message);
    }


    @Override
    protected DataRow queryStorelocStatusImpl(DataRow params)
    {
        return zkuSmartWarehousePostApiService.qryStorelocStatus(params);
    }


    @Override
    protected DataRow testConnectImpl(DataRow params)
    {
        // Same message as alarmImpl, with the connection-test function name from bs.msg.2072.
        String fucName = messageHelper.get("bs.msg.2072");
        String message = messageHelper.getAsFormat("bs.msg.0489",
                new Object[] { messageHelper.get("column.swh_dmd_brand"),
                        columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName });
        throw new BusinessException(message);
    }
}
