/*
 * Handles IMS callbacks for smart-warehouse take-out queue rows and serves the headquarters
 * location-move request. A successful callback adds a take-out entry to the smart tower LPN queue
 * through the tower callback service. A failed take-out (swh_op_type 2) releases the LPN stock
 * lock according to the row's IMS and execution status. zkuStorelocMove looks up the LPN's stock,
 * finds or creates the target location from the device coordinates in the request, and then moves
 * the LPN there through the location change service.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhMoveReqApiDto;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocChangeService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.beans.factory.annotation.Autowired;

/** 智能仓库出库回传服务
 */
public class WmsSmartWarehouseTakeOutCallbackService extends BaseWmsSmartWarehouseCallbackService {

    /** 智能塔回传服务 */
    @Autowired
    private WmsSmartTowerCallbackService wmsSmartTowerCallbackService;

    /** 库位修改服务 */
    @Autowired
    private WmsStorelocChangeService wmsStorelocChangeService;

    @Override
    protected void doImsProcess(DataRow params, DataRow drSwhQueue) {
        super.doImsProcess(params, drSwhQueue);
        //增加一条智能塔设备中lpn队列数据
        wmsSmartTowerCallbackService.saveCallbackTakeOutBySwhQueue(drSwhQueue);
    }

    @Override
    protected void doImsProcessFailed(DataRow params, DataRow drSwhQueue) {
        super.doImsProcessFailed(params, drSwhQueue);
        int swhOpType = drSwhQueue.getInt("swh_op_type");
        int imsStatus = drSwhQueue.getInt("ims_status");
        int execStatus = drSwhQueue.getInt("exec_status");
        // isPutOut is true only when swhsrc_type is 0 and ims_type is not 20; for example
        // swhsrc_type 0 with ims_type 20 gives false, and swhsrc_type 1 gives false whatever the
        // ims_type.
        boolean isPutOut = (0==drSwhQueue.getInt("swhsrc_type")&&
                20!=drSwhQueue.getInt("ims_type"));
        //出库交易流程中-取消出库导致ims回传时，ims回传类型为取消出库的回传；
        if(2==swhOpType){
            wmsSwhQueueService.releaseLpnStockLockByImsOrExecStatus(drSwhQueue, imsStatus,execStatus,isPutOut);
        }
    }

    /** 智能仓库-总部移库接口
     * @param params 参数集 ,包含总部智能仓库移库请求接口参数集
     * @return 服务结果
     */
    public DataRow zkuStorelocMove(DataRow params){
        //get请求参数
        ZkuSwhMoveReqApiDto reqApiDto = params.getObject("request_data",ZkuSwhMoveReqApiDto.class);
        // Validates the request DTO fields before any of them are copied into params.
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);
        params.setObject("lpn", reqApiDto.getLpn());
        DataRow result=new DataRowImpl();
        // The stock row is looked up from params, which now carry the request's lpn; when the LPN
        // has no stock, an empty result is returned and no location is created or changed.
        DataRow drLpnStock=checkHelper.checkData("bs_lpn_stock",params,0L);
        if(drLpnStock==null){//库存无该容器码
            return result;
        }
        //目标货位参数；组织编码、门店编码，其余如下；
        params.setObject("swh_dev_code",reqApiDto.getSwhDevCode());
        params.setObject("swh_area",reqApiDto.getSwhArea());
        params.setObject("swh_devlayer_no",reqApiDto.getSwhDevlayerNo());
        params.setObject("swh_loc_no",reqApiDto.getSwhLocNo());
        params.setObject("swh_loc_layer",reqApiDto.getSwhLocLayer());
        // Organisation and store come from the LPN's stock row, not from the request, so the
        // location search and any new location stay in the LPN's own organisation and store.
        params.setObject("org_code",drLpnStock.getObject("org_code"));
        params.setObject("store_code",drLpnStock.getObject("store_code"));
        //存在目标货位
        String qryStoreloc="select storeloc_code from bs_storeloc \n" +
                "where org_code = :org_code and store_code = :store_code and swh_dev_code = :swh_dev_code and swh_area = :swh_area \n" +
                " and swh_devlayer_no = :swh_devlayer_no and swh_loc_no = :swh_loc_no and swh_loc_layer = :swh_loc_layer";
        DataRow drStoreloc = masterDaoHelper.selectOne(qryStoreloc, params);
        if(drStoreloc==null) {//不存在目标货位则新增目标货位并绑定LPN
            // A new location code joins the five coordinates with hyphens, e.g. device D1, area A,
            // device layer 2, location 15, location layer 3 gives D1-A-2-15-3.
            String storelocCode = params.getString("swh_dev_code")+"-"+params.getString("swh_area")+"-"
                    +params.getString("swh_devlayer_no")+"-"+params.getString("swh_loc_no")+"-"+params.getString("swh_loc_layer");
            DataRow addStoreloc=new DataRowImpl();
            addStoreloc.setObject("storeloc_code",storelocCode);
            addStoreloc.setObject("storeloc_type",1);
            addStoreloc.setObject("is_swh_loc","y");
            addStoreloc.setObject("swh_loc_stat",1);
            addStoreloc.setObject("is_valid","y");
            //加上规格编码;如果LPN存在源货位，则货位规格 = 源货位的规格，dr_src_storeloc = bs_lpn_stock;
            if(drLpnStock.existsAndNotEmpty("storeloc_code")) {
                // Looks up the source location from the stock row's storeloc_code and copies its
                // spec code, so a new location gets the same spec as the one the LPN currently
                // sits in.
                DataRow drSrcStoreloc=checkHelper.checkData("bs_storeloc",drLpnStock,1L);
                addStoreloc.setObject("specs_code",drSrcStoreloc.getObject("specs_code"));
            }
            // Copies organisation, store and all five coordinates from params, so the inserted row
            // matches the search conditions used above.
            addStoreloc.addAll(params,new String[]{"org_code","store_code","swh_dev_code","swh_devlayer_no",
                    "swh_loc_no","swh_area","swh_loc_layer"});
            masterDaoHelper.insertTable("bs_storeloc",addStoreloc);
            // The inserted row replaces the missing query result, so the next step reads
            // storeloc_code the same way whether the location was found or newly created.
            drStoreloc = addStoreloc;
        }

        //目标货位：如果原来不存在，则新增货位并绑定；
        // 如果存在，更新LPN到目标货位；LPN状态、绑定时间、lpn数量变化记录 ；
        params.setObject("storeloc_code",drStoreloc.getObject("storeloc_code"));
        // Params now carry the target storeloc_code along with the LPN, and the stock row gives
        // the change service the LPN's current state to move from.
        wmsStorelocChangeService.saveChangeByLpnOne(params, drLpnStock);
        return result;
    }


}
