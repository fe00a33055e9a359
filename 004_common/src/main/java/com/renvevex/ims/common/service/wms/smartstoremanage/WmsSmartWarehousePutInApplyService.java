/*
 * Handles a put-in request for a smart warehouse device of brand 1. It decodes the scanned codes
 * to an LPN and picks a free smart warehouse location for it. It then checks that the LPN has no
 * open queue and may bind to that location, records a put-in queue row, and returns the location
 * and the queue number. wmsSwhTjZkuStoreLocForBind makes the location choice and is also public;
 * when no location fits it reports tj_stat with a message instead of throwing. The queue row is
 * inserted in its own master transaction, only after every check has passed.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhPutInApplyReqApiDto;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ResultDto;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 智慧立库入库申领
 */
public class WmsSmartWarehousePutInApplyService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private WmsStorelocBindService wmsStorelocBindService;

    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * 入库申领：解析条码，推荐智慧立库库位并记录智慧立库队列
     *
     * @param params
     */
    public DataRow zkuSwhPutInApply(DataRow params) {
        checkHelper.checkParams(params, new String[]{"swh_dev_code", "specs_value", "qrcode_list"}, 3);
        // The device must exist and be of brand 1; other brands are rejected with a status
        // message.
        DataRow drSwhDev = checkHelper.checkData("bs_swh_dev", params, 49161L);
        if (1 != drSwhDev.getInt("swh_dmd_brand")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(drSwhDev, "swh_dev_code", "swh_dmd_brand"));
        }
        // The device's org code is written into params, and params later supply org_code to the
        // queue insert.
        String orgCode =  drSwhDev.getString("org_code");
        params.setString("org_code",orgCode);
        //1.条码解析
        String lpn = "";
        String message = "";
        List<String> qrcodeList = (List<String>) params.getObject("qrcode_list",List.class);
        boolean analySuccess = false;
        // The first scanned code whose decoded LPN differs from the code itself is taken. If every
        // code decodes to itself, the request fails with all codes joined by commas.
        for(String lpnQrcode : qrcodeList) {
            lpn = bsIdQrcodeService.getLpn(lpnQrcode, orgCode);
            if (!lpnQrcode.equals(lpn)) {
                analySuccess = true;
                break;
            }
        }
        if(!analySuccess) {
            message = messageHelper.getAsFormat("bs.msg.1262", new Object[]{
                    String.join(",", qrcodeList)
            });
            throw new BusinessException(message);
        }
        //2.智慧立库可用库位
        params.setObject("lpn",lpn);
        // tj_stat 0 means a location with a specs code was found. Both 1 (location without a specs
        // code) and 2 (no location) abort with the returned message.
        DataRow recResult = wmsSwhTjZkuStoreLocForBind(params);
        if(recResult.getInt("tj_stat") != 0){
            throw new BusinessException(recResult.getString("rvt_msg"));
        }
        BsUtils.copyNotBlankValue(recResult, params, new String[]{"lpn_id", "mtrl_code", "lpn_qty"});
        DataRow drRecLoc = recResult.getObject("dr_rec_loc",DataRow.class);
        //3.检查是否已有未完成的智慧立库队列
        String storelocCode = drRecLoc.getString("storeloc_code");
        String lpnId = recResult.getString("lpn_id");
        DataRow qryParams = new DataRowImpl();
        qryParams.setObject("lpn_id",lpnId);
        // Open queues are those with status 0, 1 or 2 created within one day before or after the
        // server time; older rows are not checked.
        qryParams.setObject("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),1));
        qryParams.setObject("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        String qrySwhQueue = "select swh_queue_inc, lpn, mtrl_code, swh_area, swh_devlayer_no, swh_loc_no, swh_loc_layer\n" +
                "from wms_swh_queue \n" +
                "where lpn_id = :lpn_id and queue_status in (0,1,2)\n" +
                "and created_date between :before_date and :after_date";
        DataRow drSwhQueue = masterDaoHelper.selectOne(qrySwhQueue,qryParams);
        if(drSwhQueue != null){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1570",new Object[]{drSwhQueue.getString("lpn")}));
        }
        //4.检验上架库位
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("alpn_id",lpnId);
        checkParams.setString("astoreloc_code",storelocCode);
        // Binding is checked against the chosen location before a queue number is drawn.
        wmsStorelocBindService.checkStorelocBindForThird(checkParams);
        //5.返回队列号和智慧立库参数
        DataRow result = new DataRowImpl();
        // The new queue number is both returned to the caller and written to the queue row.
        long swhQueueInc = masterDaoHelper.getSequenceValue("swh_queue_inc");
        params.setObject("swh_queue_inc",swhQueueInc);
        BsUtils.copyNotBlankValue(params, result, new String[]{"lpn", "mtrl_code", "swh_queue_inc"});
        BsUtils.copyNotBlankValue(drRecLoc, result, new String[]{"swh_area", "swh_devlayer_no", "swh_loc_no", "swh_loc_layer"});
        //6.记录智慧立库日志
        params.setObject("response_data",new ResultDto(0,result));
        checkHelper.doMasterTransactionWrapper(() -> {
            //记录智慧立库入库队列
            insertWmsSwhQueue(params, drRecLoc);
        });
        return result;
    }

    /**
     * 表单扫码，检验智慧立库可用库位
     *
     * @param params
     * @return
     */
    public DataRow wmsSwhTjZkuStoreLocForBind(DataRow params) {
        // Returns tj_stat 2 with a message when no location qualifies, tj_stat 1 when the chosen
        // location has no specs code, and tj_stat 0 with dr_rec_loc otherwise. A missing LPN, or
        // one with lock type 3, throws instead.
        checkHelper.checkParams(params,new String[]{"swh_dev_code","lpn","specs_value"},3);
        DataRow result = new DataRowImpl();
        int tjStat = 2;
        String rvtMsg = "";

        String lpn = params.getString("lpn");
        // Among the LPN's stock rows of type 1, rows with lock type 3 sort last, so one is picked
        // only when no other row exists, and that case is rejected below.
        String qryLpnStock = "select org_code,store_code,lpn_lock_type,lpn_id,mtrl_code,lpn_qty  \n" +
                "from bs_lpn_stock \n" +
                "where lpn=:lpn and lpn_type=1 \n" +
                "order by case when lpn_lock_type=3 then 1 else 0 end";
        DataRow drLpnStock = masterDaoHelper.selectOne(qryLpnStock,params);
        if(drLpnStock == null){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"lpn"}));
        }
        if(3 == drLpnStock.getInt("lpn_lock_type")){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0790",new Object[]{lpn}));
        }
        result.setObject("lpn_id",drLpnStock.getObject("lpn_id"));
        result.setObject("mtrl_code",drLpnStock.getObject("mtrl_code"));
        result.setObject("lpn_qty",drLpnStock.getObject("lpn_qty"));
        String orgCode = drLpnStock.getString("org_code");
        String storeCode = drLpnStock.getString("store_code");

        DataRow qryParams = new DataRowImpl();
        qryParams.addAll(params,new String[]{"swh_dev_code","specs_value"});
        qryParams.addAll(drLpnStock,new String[]{"org_code","store_code","lpn_id"});
        qryParams.setObject("n","n");
        qryParams.setObject("y","y");
        qryParams.setObject("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),1));
        qryParams.setObject("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        // Candidates are this device's smart warehouse locations in the LPN's org and store that
        // have status 0 or 1, hold no LPN stock, and are not the target of an open put-in queue
        // row (type 1, status 0 to 2, not deleted, within the one-day window). cns counts such
        // free locations per area and device layer, and a layer with 2 or fewer is skipped; a
        // layer with 3 free locations qualifies. Locations whose specs match the given specs value
        // sort first, then by area, layer, location layer and number.
        String recStorelocSql =" with tmp_specs as (  \n" +
                "  select distinct specs_code  \n" +
                "  from bs_specs_dt   \n" +
                "  where org_code=:org_code and specs_value=:specs_value)  \n" +
                " select * from (\n" +
                "  select b.*,e.specs_code or_specs_code,\n" +
                "  count(1) over(partition by b.swh_area,b.swh_devlayer_no) cns \n" +
                "  from bs_storeloc b  \n" +
                "  left join bs_lpn_stock c on b.org_code=c.org_code and b.store_code=c.store_code and b.storeloc_code=c.storeloc_code \n" +
                "  left join wms_swh_queue d on b.org_code=d.org_code and d.swh_dev_code=:swh_dev_code and b.store_code=d.store_code \n" +
                "     and b.storeloc_code=d.storeloc_code and d.swh_op_type=1 and d.queue_status in (0,1,2) and d.is_del=:n \n" +
                "     and d.created_date between :before_date and :after_date  \n" +
                "    left join tmp_specs e on b.specs_code=e.specs_code \n" +
                " where b.org_code=:org_code and b.store_code=:store_code \n" +
                "   and b.swh_dev_code=:swh_dev_code and b.is_swh_loc=:y    \n" +
                "   and b.swh_loc_stat in (0,1) and c.org_code is null  and d.org_code is null\n" +
                ") x where cns > 2  \n" + //空闲库位不超过2个的库位层不给出建议库位
                "order by case when or_specs_code is null then 1 else 0 end, \n" +
                " swh_area,swh_devlayer_no,swh_loc_layer,swh_loc_no \n";
        DataRow drRecLoc = masterDaoHelper.selectOne(recStorelocSql,qryParams);
        //智慧立库入库库位自定义校验和后续处理
        checkHelper.checkCustomInterfaceCall(() -> {
            wmsServiceIntercept.wmsSwhTjStoreLocForBind(params,drRecLoc);
        });

        if(drRecLoc == null){
            rvtMsg = messageHelper.getAsFormat("wms.msg.2136",new Object[]{lpn,orgCode,storeCode});
            result.setObject("tj_stat",tjStat);
            result.setObject("rvt_msg",rvtMsg);
            return result;
        }

        result.setObject("dr_rec_loc",drRecLoc);
        // specs_code here is the location's own column, not the matched or_specs_code; a specs
        // match only affects the ordering.
        if(drRecLoc.existsAndIsEmpty("specs_code")) {
            rvtMsg = messageHelper.getAsFormat("wms.msg.2137",new Object[]{lpn,orgCode,storeCode,params.getString("specs_value")});
            tjStat = 1;
            result.setObject("tj_stat",tjStat);
            result.setObject("rvt_msg",rvtMsg);
            return result;
        }

        tjStat = 0;
        result.setObject("tj_stat",tjStat);
        return result;
    }

    /**
     * Writes one put-in queue row (operation type 1, send_status 1, queue_status 2) from params
     * and the recommended location. With that type and status, the row is found by the open-queue
     * checks above. Within the date window it therefore blocks a second apply for the same LPN and
     * any recommendation of the same location.
     */
    private void insertWmsSwhQueue(DataRow params, DataRow drRecStoreloc) {
        checkHelper.checkParams(params, new String[]{"swh_queue_inc", "lpn_id", "lpn", "mtrl_code"}, 3);
        String orgCode = params.getString("org_code");
        String swhDevCode = params.getString("swh_dev_code");
        long swhQueueInc = params.getLong("swh_queue_inc");

        DataRow addSwhQueue = new DataRowImpl();
        params.setObject("swh_queue_inc", swhQueueInc);
        addSwhQueue.setObject("swh_queue_inc", swhQueueInc);
        addSwhQueue.setObject("org_code", orgCode);

        DataRow ruleParams = new DataRowImpl();
        ruleParams.setString("org_code", orgCode);
        // The lot number comes from the numbering rule WMS_SWH_LOTNO for the org.
        ruleParams.setString("dn_rule_code", "WMS_SWH_LOTNO");
        addSwhQueue.setString("swh_lotno", bsService.createCode(ruleParams));

        addSwhQueue.setString("swh_dev_code", swhDevCode);
        addSwhQueue.setObject("swh_dmd_type", 5);

        BsUtils.copyNotBlankValue(drRecStoreloc,addSwhQueue, new String[]{"store_code",
                "storeloc_code","swh_area","swh_devlayer_no","swh_loc_no","swh_loc_layer"});
        addSwhQueue.setObject("ref_code",".");
        addSwhQueue.setObject("swhsrc_type",0);
        BsUtils.copyNotBlankValue(params, addSwhQueue, new String[]{
                "mtrl_code",
                "lpn_id",
                "lpn",
        });
        addSwhQueue.setObject("swh_op_type",1);
        addSwhQueue.setObject("send_status",1);
        // The response ResultDto and the incoming request DTO are stored as JSON.
        addSwhQueue.setObject("send_data",
                CoreUtils.objectToJson(params.getObject("response_data",ResultDto.class)));
        addSwhQueue.setObject("send_re_data",
                CoreUtils.objectToJson(params.getObject("request_data", ZkuSwhPutInApplyReqApiDto.class)));
        addSwhQueue.setObject("send_date",masterDaoHelper.getServerDateTime());    //发送时间
        addSwhQueue.setObject("ims_type", 1);
        addSwhQueue.setObject("ims_status", 0);
        addSwhQueue.setObject("is_del", "n");
        addSwhQueue.setObject("queue_status",2);
        masterDaoHelper.insertTable("wms_swh_queue", addSwhQueue);
    }
}
