/*
 * Releases smart-warehouse LPN stock locks for the pending queue rows of one document in an
 * organisation. checkStepDt and getUnLockDocDt both read getUnLockDtTable, which sums the locked
 * quantities per device, store and material. checkStepDt asks the client to confirm unless
 * confirm_unlock_doc is already set to something other than n. saveUnLockBydoc then works in two
 * passes. The first releases each queue row's lock on its own and counts successes and failures.
 * The second runs device-specific follow-up only for released rows, catching errors so one failure
 * does not stop the batch, and the counts and error texts are written back into params.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smarttower.service.SmartTowerPostImplService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 智能仓库-批量解锁智能仓库释放容器码库存数量锁定
 * 针对不同的需求，处理方式不同，调用对应的接口服务处理，彩灯设备，墨盘设备，智能塔设备
 */
public class WmsSmartstoreUnLockByDocService extends BaseService {

    /** Lpn库存信息服务 */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    /** 基础资料参数服务 */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /** 条码服务 */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /** Lpn基础资料公共服务 */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /** 智能仓库释放锁定进行库存数量解锁共用服务*/
    @Autowired
    private WmsSmartstoreUnLockCommonService wmsSmartstoreUnLockCommonService;

    /** 货架颜色使用记录服务 */
    @Autowired
    private WmsSwhDevService wmsSwhDevService;

    /** 智能仓库接口服务 */
    @Autowired
    private WmsSwhDevApiService wmsSwhDevApiService;

    /** 激光塔接口服务实现 */
    @Autowired
    private SmartTowerPostImplService smartTowerPostImplService;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 确认解锁相关单据
     * @param params 参数集
     */
    public void checkStepDt(DataRow params){
        DataTable dtTable = this.getUnLockDtTable(params);
        if(dtTable.isEmpty()){
            // No lockable rows for the document is an error carrying the document code, raised
            // before any confirmation is asked.
            String errMsg = messageHelper.getAsFormat("wms.msg.1827", params.getString("doc_code"));
            throw new BusinessException(errMsg);
        }

        // Returns only when confirm_unlock_doc is present, non-empty and not "n"; when it is
        // missing, empty or "n", a client confirmation is thrown, so a repeated call with the flag
        // set (for example "y") passes this step.
        if(!params.notExistsOrIsEmpty("confirm_unlock_doc") && !"n".equals(params.getString("confirm_unlock_doc"))){
            return;
        }

        String confirmMsg = messageHelper.getAsFormat("wms.msg.1508");
        throw new ClientConfirmException("confirm_unlock_doc", confirmMsg);
    }

    /**
     * 解锁对应单据下队列信息
     * @param params 参数集
     */
    public void saveUnLockBydoc(DataRow params){
        // Both org_code and doc_code must be given before the queue rows are read.
        checkHelper.checkParams(params, new String[]{"org_code", "doc_code"}, 3L);

        //已起草、已接收、处理中单据队列才能解锁lpn库存数量
        String aorgCode = params.getString("org_code");
        String arefCode = params.getString("doc_code");

        // Selects queue rows of the document that are not deleted, have queue status 0, 1 or 2,
        // belong to an LPN with lock type 5 or 6, and were created inside the date window; these
        // are the same filters as getUnLockDtTable.
        String sql = "select a.swh_queue_inc,a.is_del,a.queue_status,a.lpn_id,a.lpn,b.lpn_lock_type,\n" +
                "a.swh_dev_code,a.storeloc_code,a.store_code,a.mtrl_code,b.ref_lock_code,a.org_code\n" +
                ",a.swh_dmd_type,a.swh_op_type,a.del_reason,a.ref_code,a.swhsrc_type \n" +
                "from wms_swh_queue a \n" +
                "inner join bs_lpn_stock b on a.lpn_id = b.lpn_id \n" +
                "where a.org_code =:aorg_code \n"+
                "and a.is_del=:is_del\n"+
                "and a.queue_status in(:queue_status)\n"+
                "and a.created_date between :date1 and :date2 \n" +
                "and b.lpn_lock_type in (:lpn_lock_types)\n" +
                "and a.ref_code = :aref_code";
        DataRow selectParam = DataRowImpl.create();
        selectParam.setObject("aorg_code", aorgCode);
        selectParam.setObject("is_del", "n");
        List<Integer> queueStatus = new ArrayList<>(16);
        queueStatus.add(0);
        queueStatus.add(1);
        queueStatus.add(2);
        selectParam.setObject("queue_status", queueStatus);
        List<Integer> lpnLockTypes = new ArrayList<>(16);
        lpnLockTypes.add(5);
        lpnLockTypes.add(6);
        selectParam.setObject("lpn_lock_types", lpnLockTypes);
        // The window runs from 180 days before the server time to one day after it, as the -1
        // moves the second bound forward.
        selectParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        selectParam.setObject("date2", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), -1));
        selectParam.setObject("aref_code",arefCode);
        DataTable dsLpnTable = masterDaoHelper.select(sql, selectParam);
        if(dsLpnTable.isEmpty()){
            // Nothing to release is an error naming the document.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1509",arefCode));
        }

        StringBuilder errMsg = new StringBuilder();
        StringBuilder closeErrMsg = new StringBuilder();
        //需要激光塔关灯不能放相同的message
        Set<String> setList = new HashSet<>(16);
        int okNum = 0;
        int ngNum = 0;
        DataTable swhReleaseTable = new DataTable();
        DataRow swhReleaseParam = DataRowImpl.create();
        swhReleaseParam.setObject("aorg_code", aorgCode);

        List<String> lpnList = new ArrayList<>(16);
        //先释放所有类型的智能仓锁定单据明细
        for (int i = 0; i < dsLpnTable.getRows().size(); i++){
            DataRowImpl dsLpnLockRow = dsLpnTable.getRows().get(i);
            // One table and one parameter row are reused; clearing the rows each time means every
            // release call sees exactly one queue row.
            swhReleaseTable.clearRows();
            swhReleaseTable.getRows().add(dsLpnLockRow);
            swhReleaseParam.setObject("ds_lpn", swhReleaseTable);

            try {
                //释放该队列的LPN库存数量锁定
                wmsSmartstoreUnLockCommonService.wmsSaveSwhRelease(swhReleaseParam);
                okNum++;
                // The released row's swh_queue_inc is remembered so the second pass acts only on
                // rows whose lock was actually released.
                lpnList.add(dsLpnLockRow.getString("swh_queue_inc"));
            }
            catch (Exception e) {
                // Every failure is counted in ngNum, but only the first three failure messages are
                // appended to errMsg.
                if((++ngNum <= 3)){
                    errMsg.append(e.getMessage());
                }
            }
        }

        //以上释放是为了保证底层数据的，以下后续处理，则需要进行数据捕获，否则某个功能处理异常，会导致后续的单据批量处理，流程中断；
        for (int i = 0; i < dsLpnTable.getRows().size(); i++){
            DataRowImpl dsLpnLockRow = dsLpnTable.getRows().get(i);
            boolean isOk = lpnList.contains(dsLpnLockRow.getString("swh_queue_inc"));
            try {
                //以下功能为智能仓库-彩灯设备关闭对应lpn；
                // 1.如果是智能仓库-彩灯设备，释放敞口后，关闭由wms对应的彩灯。
                if(isOk && 1 == dsLpnLockRow.getInt("swh_dmd_type")){
                    DataRow lightRow = DataRowImpl.create();
                    lightRow.setObject("aorg_code", dsLpnLockRow.getObject("org_code"));
                    lightRow.setObject("awms_swh_queue",dsLpnLockRow);
                    lightRow.setObject("awms_swh_queue",dsLpnLockRow);
                    wmsSmartstoreUnLockCommonService.wmsCloseLightByRelease(lightRow);
                }
                //以下功能为智能仓库-小墨盘设备；
                //1.释放敞口后，清除设备上面的wms单据占用颜色记录
                //2.如果是占用记录的队列状态为待装上货架，则需要释放机器的占用颜色
                else if (isOk && 4 == dsLpnLockRow.getInt("swh_dmd_type")) {
                    DataRow delParams = DataRowImpl.create();
                    delParams.setObject("swh_queue_inc",dsLpnLockRow.getObject("swh_queue_inc"));
                    wmsSwhDevService.deleteShelfColourUsedRecordForMp(delParams);
                    // Demand type 4 with queue status 2: after the colour record is cleared, the
                    // task already on the shelf device is also cancelled.
                    if(2 == dsLpnLockRow.getInt("queue_status")) {
                        //同时要判断是否已经打印成功上了货架，(已入库、已出库都对接了智能设备)，如果是，则需要发接口给设备取消已打印任务；
                        unLockByInductShelf(dsLpnLockRow);
                    }
                }
                //以下功能为智能仓-总部智能仓库；
                // 1.判断出库新增时，且队列状态为待接收，需下发接口给智能塔取消上架任务，删除智能塔LPN设备数据信息
                else {
                    // 出库解锁，是否还原货位的对应入库回传数量；待接收、智能仓、出库单据、是否解锁
                    boolean isCan = (2 == dsLpnLockRow.getInt("queue_status") && 0 == dsLpnLockRow.getInt("swh_dmd_type"));
                    if(isOk && isCan){
                         unLockBySmartWhse(dsLpnLockRow);
                    }
                }
            }catch (Exception e){//出现异常，表示底层释放数量已经成功，队列状态已经为待关闭，需要稍后手动或定时到智能仓库关闭菜单执行关闭；
                logger.error("处理仓储设备队列数据失败，异常如下：");
                logger.error(e.getMessage(),e);
                // The size is checked before adding, so up to four distinct messages are kept; an
                // error here leaves the lock already released.
                if(setList.size() <= 3){
                    setList.add(e.getMessage());
                }
            }
        }

        if(setList.size()>0){
            Iterator it = setList.iterator();
            while (it.hasNext()) {
                closeErrMsg.append(it.next());
            }
        }

        //处理结果
        params.setObject("total_num", okNum + ngNum);
        params.setObject("ok_num", okNum);
        params.setObject("ng_num", ngNum);
        params.setObject("close_num", setList.size());
        // The second-pass messages are added to err_msg only when there are any, formatted through
        // wms.msg.1837 after the release errors.
        if(StringUtils.isEmpty(closeErrMsg)){
            params.setObject("err_msg", errMsg.toString());
        }else{
            params.setObject("err_msg", errMsg.toString() + messageHelper.getAsFormat("wms.msg.1837", closeErrMsg));
        }
    }

    /**
     * 确认组织编码存在
     * @param params 参数集
     */
    public void checkStepOrgCode(DataRow params){
        checkHelper.checkData("ims_org", params, 3L);
    }

    /**
     * 获取对应的单据明细
     * @param params 参数集
     * @return 单据明细
     */
    public DataRow getUnLockDocDt(DataRow params){
        DataTable dataTable = getUnLockDtTable(params);
        DataRow result = DataRowImpl.create();
        result.setObject("un_lock_dt_table",dataTable);
        return result;
    }

    /**
     * 获取对应的单据明细
     * @param params 参数集
     * @return 单据明细
     */
    public DataTable getUnLockDtTable(DataRow params){
        // The CTE groups the locked queue rows by source type, document, device, demand type,
        // store and material, summing lpn_qty and counting rows. The outer query adds names and
        // reports the LPN count only for materials with mg_type 1, else 0. The inner join on
        // bs_mtrl drops groups whose material is not found in the organisation.
        String sql = " with tmp_mtrl as (\n" +
                "  select a.swhsrc_type,a.ref_code doc_code,a.swh_dev_code,a.swh_dmd_type ,\n" +
                "a.store_code,a.mtrl_code,\n" +
                "    sum(b.lpn_qty) wms_swhlock_qty /*锁定物料数量*/,count(1) lpn_cn \n" +
                "  from wms_swh_queue a \n" +
                "    inner join bs_lpn_stock b on a.lpn_id=b.lpn_id\n" +
                "  where a.org_code=:org_code \n" +
                "    and a.is_del=:is_del \n" +
                "    and a.queue_status in (:queue_status)\n" +
                "    and b.lpn_lock_type in (:lpn_lock_types)\n" +
                "    and a.ref_code = :doc_code\n" +
                "    and a.created_date between :date1 and :date2  /*date1、date2分别为当前时间-180天、当前时间+1天*/\n" +
                "  group by a.swhsrc_type,a.ref_code,a.swh_dev_code,a.swh_dmd_type,a.store_code,a.mtrl_code\n" +
                ")\n" +
                "select a.*,b.store_name,c.mtrl_name,c.mtrl_desc,d.swh_dev_name,\n" +
                "  case when c.mg_type=1 then a.lpn_cn else 0 end wms_swhlock_cn /*锁定LPN个数*/\n" +
                "from tmp_mtrl a \n" +
                "  left join bs_store b on b.org_code=:org_code and a.store_code=b.store_code\n" +
                "  inner join bs_mtrl c on c.org_code=:org_code and a.mtrl_code=c.mtrl_code\n" +
                "  left join bs_swh_dev d on  a.swh_dev_code= d.swh_dev_code\n";
        DataRow selectParam = DataRowImpl.create();
        selectParam.setString("org_code", params.getString("org_code"));
        selectParam.setString("is_del", "n");
        List<Integer> queueStatus = new ArrayList<>(16);
        queueStatus.add(0);
        queueStatus.add(1);
        queueStatus.add(2);
        selectParam.setObject("queue_status", queueStatus);
        List<Integer> lpnLockTypes = new ArrayList<>(16);
        lpnLockTypes.add(5);
        lpnLockTypes.add(6);
        selectParam.setObject("lpn_lock_types", lpnLockTypes);
        selectParam.setObject("doc_code",params.getObject("doc_code"));
        // The same 180-days-back to one-day-ahead window as saveUnLockBydoc, so the confirmation
        // step and the unlock see the same rows.
        selectParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        selectParam.setObject("date2", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), -1));
        return masterDaoHelper.select(sql.toString(), selectParam);
    }

    /**
     * 方法描述               取消总部智能仓任务
     *
     * @param queueRow 库位交易队列行
     */
    private void unLockBySmartWhse(DataRow queueRow){
        // 重新查询队列数据
        DataRow newQueueRow = checkHelper.checkData("wms_swh_queue",queueRow ,1L);
        //先设置字段，再取消状态
        String delReason = messageHelper.get("wms.msg.1836");
        DataRow drUpdate=DataRowImpl.create();
        drUpdate.setObject("is_del","y");
        drUpdate.setObject("del_reason",delReason);
        // Marks the queue row deleted with status 8 and the cancel reason before the tower is
        // told, so the row is already closed if the tower call then fails.
        drUpdate.setObject("queue_status",8);
        BsUtils.setOldColumnCodeAndValueFromRow(drUpdate,newQueueRow,new String[]{"swh_queue_inc","is_del","del_reason","queue_status"});
        masterDaoHelper.updateTable("wms_swh_queue",drUpdate);
        //下发接口给激光塔取消任务
        DataRow postParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(newQueueRow,postParams , new String[]{"org_code", "swh_dev_code", "store_code", "storeloc_code", "swh_queue_inc"});
        // swh_op_type 1 cancels a put task and 2 cancels a take task; any other type only gets the
        // row update.
        if(1 == newQueueRow.getInt("swh_op_type")){
            smartTowerPostImplService.cancelPutMtrl(postParams);
        }else if(2== newQueueRow.getInt("swh_op_type")){
            smartTowerPostImplService.cancelTakeMtrl(postParams);
        }
    }

    /**
     * 方法描述              取消智能仓库-小墨盘设备上面上架出库队列信息
     *
     * @param queueRow 库位交易队列行
     */
    private void unLockByInductShelf(DataRow queueRow){
        // 重新查询队列数据
        DataRow newSwhQueueParam = DataRowImpl.create();
        newSwhQueueParam.setObject("swh_queue_inc",queueRow.getObject("swh_queue_inc"));
        // The row is read again by swh_queue_inc alone, so only the key from the batch row is
        // used.
        DataRow newSwhQueueRow = checkHelper.checkData("wms_swh_queue",newSwhQueueParam ,1L);
        //先设置字段，再取消状态
        String delReason = messageHelper.get("wms.msg.1836");
        DataRow drUpdate=DataRowImpl.create();
        drUpdate.setObject("is_del","y");
        drUpdate.setObject("del_reason",delReason);
        drUpdate.setObject("queue_status",8);
        BsUtils.setOldColumnCodeAndValueFromRow(drUpdate,newSwhQueueRow,new String[]{"swh_queue_inc","is_del","del_reason","queue_status"});
        masterDaoHelper.updateTable("wms_swh_queue",drUpdate);
        //下发接口给设备取消上架或出库任务
        DataRow postParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(newSwhQueueRow, postParams, new String[]{"org_code", "swh_dev_code", "store_code", "storeloc_code", "swh_queue_inc"});
        // A put-in cancel sends the basic fields; a take-out cancel sends a one-row table under
        // storeloc_codes holding the lot number, location, location number and LPN.
        if (1== newSwhQueueRow.getInt("swh_op_type")) {
            wmsSwhDevApiService.cancelPutInForInductShelf(postParams);
        }else if(2== newSwhQueueRow.getInt("swh_op_type")){
            DataRow p = DataRowImpl.create();
            p.setString("org_code", newSwhQueueRow.getString("org_code"));
            DataTable storelocTabel=new DataTable();
            DataRowImpl storelocRow= new DataRowImpl();
            BsUtils.setColumnCodeAndValueFromRow(storelocRow,newSwhQueueRow,
                    new String[]{ "swh_queue_inc", "swh_lotno", "swh_dev_code", "storeloc_code", "swh_loc_no", "lpn"});
            storelocTabel.add(storelocRow);
            p.setObject("storeloc_codes",storelocTabel);
            wmsSwhDevApiService.cancelTakeOutForInductShelf(p);
        }
    }
}
