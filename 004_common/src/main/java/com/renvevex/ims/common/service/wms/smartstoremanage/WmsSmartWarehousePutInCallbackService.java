/*
 * Handles the IMS callback for a smart-warehouse put-in queue row. After the base processing, it
 * binds the row's LPN to the row's storage location through the bind service, calling check before
 * save on the same parameters. The prompts for removing an outer container code and for removing
 * the wave are confirmed up front from the LPN's stock row. On failure, only a re-executed put-in
 * has its storage location updated.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.beans.factory.annotation.Autowired;

/** 智能仓库入库回传服务
 */
public class WmsSmartWarehousePutInCallbackService extends BaseWmsSmartWarehouseCallbackService {

    /** 库位绑定LPN服务 */
    @Autowired
    private WmsStorelocBindService wmsStorelocBindService;

    @Override
    protected void doImsProcess(DataRow params, DataRow drSwhQueue) {
        super.doImsProcess(params, drSwhQueue);
        //入库回传，默认都是容器码绑定库位
        DataRow saveParams = new DataRowImpl();
        saveParams.setString("alpn_id", drSwhQueue.getString("lpn_id"));
        saveParams.setString("astoreloc_code", drSwhQueue.getString("storeloc_code"));
        //查询并设置是否确认拆除外部容器码
        {
            DataRow drLpnStock = new DataRowImpl();
            drLpnStock.setString("lpn_id", drSwhQueue.getString("lpn_id"));
            // The stock lookup can return null, so both flag checks below guard against it; with
            // no stock row neither confirmation flag is set and the bind runs without them.
            drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 0L);
            if(drLpnStock != null && drLpnStock.existsAndNotEmpty("ext_lpn")){
                saveParams.setString("confirm_remove_ext_lpn", "y");
            }

            //如果lpn是锁定状态，则根据params的confirm_remove_wave，判断该波次号是否需要删除。因为是智能仓回传，这里直接确认删除波次
            if (drLpnStock != null && 1 == drLpnStock.getInt("lpn_lock_type")){
                saveParams.setString("confirm_remove_wave", "y");
            }
        }
        //容器码绑定库位
        wmsStorelocBindService.checkStorelocBindForThird(saveParams);
        // The save receives the same saveParams that the check just validated, including any
        // confirmation flags set above.
        wmsStorelocBindService.saveStorelocBindForThird(saveParams);
    }

    @Override
    protected void doImsProcessFailed(DataRow params, DataRow drSwhQueue) {
        super.doImsProcessFailed(params, drSwhQueue);
        int swhOpType = drSwhQueue.getInt("swh_op_type");
        int imsStatus = drSwhQueue.getInt("ims_status");
        //入库交易取消导致ims回传，类型为重新执行的回传
        if(2 == imsStatus&&1==swhOpType){
            wmsSwhQueueService.updateStorelocByExecuteStatus(drSwhQueue,String.valueOf(2));
        }
    }
}
