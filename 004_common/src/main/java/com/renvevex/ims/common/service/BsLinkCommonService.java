/*
 * Connects base-module callers to warehouse, production and planning services, mostly by handing
 * the same DataRow to one collaborator. saveForAgvCallback validates an AGV task queue row, merges
 * its columns into params, runs CTU in/out end handling and then calls a custom hook. The smart
 * tower, smart warehouse and induct shelf methods choose a handler by swh_dmd_brand and, for
 * warehouse callbacks, by api_url; an unmatched case returns an empty DataRow. The first-piece
 * methods write results to open production-plan rows, and wpFirstPiece rolls process results up by
 * calling moFirstPiece. Both first-piece paths share updateMesMoLb, which reconciles reported
 * label quantities against mes_mo_lb and books scrap.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonReqApiDto;
import com.renvevex.ims.common.service.mas.prodmanage.MasMoChangeLineService;
import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolCommonService;
import com.renvevex.ims.common.service.mes.othermanage.MesWpLbScrapManualService;
import com.renvevex.ims.common.service.mes.postmanage.MesPostCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesMoChangeLineService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCommonService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.service.wms.putinmanage.WmsCtuInRcsTaskService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsInductShelfAfterPostService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsInductShelfCallbackService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartTowerAfterPostService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartTowerCallbackService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartWarehouseAfterPostService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartWarehousePutInApplyService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartWarehousePutInCallbackService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartWarehouseTakeOutCallbackService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements the base-module link interface so its methods reach the injected services through
 * this one bean; only the AGV callback, the first-piece methods and the private label
 * reconciliation contain logic of their own.
 */
public class BsLinkCommonService extends BaseService implements BsLinkCommonInterface {
    /**
     * Used only when a CTU_OUT task ends, to remove the LPN storage-location binding.
     */
    @Autowired
    private BsAgvCommonService bsAgvCommonService;
    @Autowired
    private WmsCtuInRcsTaskService wmsCtuInRcsTaskService;
    @Autowired
    private WmsSmartTowerAfterPostService wmsSmartTowerAfterPostService;
    @Autowired
    private WmsSmartTowerCallbackService wmsSmartTowerCallbackService;
    @Autowired
    private WmsSmartWarehousePutInApplyService wmsSmartWarehousePutInApplyService;
    @Autowired
    private WmsSmartWarehousePutInCallbackService wmsSmartWarehousePutInCallbackService;
    @Autowired
    private WmsSmartWarehouseTakeOutCallbackService wmsSmartWarehouseTakeOutCallbackService;
    @Autowired
    private WmsSmartWarehouseAfterPostService wmsSmartWarehouseAfterPostService;
    @Autowired
    private WmsInductShelfAfterPostService wmsInductShelfAfterPostService;
    @Autowired
    private WmsInductShelfCallbackService wmsInductShelfCallbackService;
    @Autowired
    private WmsSwhDevService wmsSwhDevService;
    /**
     * Holds custom hooks; each use in this class goes through checkHelper.checkCustomInterfaceCall
     * with a lambda.
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;
    @Autowired
    private MesMoChangeLineService mesMoChangeLineService;
    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;
    @Autowired
    private WmsMoCommonService wmsMoCommonService;
    @Autowired
    private MesPostCommonService mesPostCommonService;
    @Autowired
    private MesMtoolCommonService mesMtoolCommonService;
    /**
     * Receives scrap for labels that updateMesMoLb does not book directly on mes_mo_lb.
     */
    @Autowired
    private MesWpLbScrapManualService mesWpLbScrapManualService;
    @Autowired
    private MasMoChangeLineService masMoChangeLineService;

    /**
     * 功能走AGV组件，获取AGV执行结果进行相应处理
     * @param params
     */
    @Override
    public void saveForAgvCallback(DataRow params) {
        // 校验
        checkHelper.checkParams(params, new String[]{"org_code","rcs_task_code","scene_code","opt_src_type"}, 3L);
        // sceneCode and method choose the CTU branches below. method is not among the checked
        // keys, so the CTU handling runs only when it equals "end". The custom
        // saveAgvCallbackForApi hook at the end runs for every scene, after the built-in handling.
        String sceneCode = params.getString("scene_code");
        params.getInt("opt_src_type");
        String method = params.getString("method");
        String message = "";
        // 获取任务
        if(params.existsAndNotEmpty("bs_agv_task_queue")) {
            DataRow bsAgvTaskQueue = params.getObject("bs_agv_task_queue", DataRow.class);
            // A queue row supplied by the caller is checked before any side effect: send_status
            // must be 1, ims_status must not be 1, is_del must not be "y", and queue_status must
            // be 2, 6 or 7. Each failure throws a BusinessException whose message names
            // agv_queue_inc.
            if(1 != bsAgvTaskQueue.getInt("send_status")) {
                message = checkHelper.getColumnStatNotOptMsg(bsAgvTaskQueue, "agv_queue_inc", "send_status");
                throw new BusinessException(message);
            }
            if(1 == bsAgvTaskQueue.getInt("ims_status")) {
                message = checkHelper.getColumnStatNotOptMsg(bsAgvTaskQueue, "agv_queue_inc", "ims_status");
                throw new BusinessException(message);
            }
            if("y".equals(bsAgvTaskQueue.getString("is_del"))) {
                message = messageHelper.getAsFormat("bs.msg.1104", checkHelper.getColumnNameAndValue(bsAgvTaskQueue, "agv_queue_inc"));
                throw new BusinessException(message);
            }
            // 允许处理的队列状态
            int[] statValues = new int[]{2, 6, 7};
            checkHelper.checkStat(bsAgvTaskQueue, "agv_queue_inc", "queue_status", statValues);
            // Queue columns are copied only into keys that params lacks, so values from the caller
            // win. For example, if params already carries main_lpn, the queue's main_lpn is
            // ignored. Without this merge, the branches below and the custom hook would not see
            // queue fields that the caller did not pass.
            bsAgvTaskQueue.forEach((k,v) -> {
                if(params.notExists(k)) {
                    params.setObject(k, v);
                }
            });
        }
        // CTU 入库走库位绑定
        if("CTU_IN".equals(sceneCode) && "end".equals(method)) {
            // For a finished inbound CTU task, binding the LPN to its storage location is left to
            // the CTU inbound service.
            wmsCtuInRcsTaskService.saveCtuStorelocBind(params);
        }
        // CTU 出库结束处理
        if("CTU_OUT".equals(sceneCode) && "end".equals(method)) {
            // main_lpn is required only for a finished outbound task, and it may have come from
            // the merged queue row.
            checkHelper.checkParams(params, new String[]{"main_lpn"}, 3L);
            String mainLpn = params.getString("main_lpn");
            // 删除AGV库位绑定
            DataRow existAgvLpnStoreloc = new DataRowImpl();
            existAgvLpnStoreloc.setString("lpn", mainLpn);
            // The lookup result is checked for null, so a missing bs_agv_lpn_storeloc row skips
            // the delete instead of failing the callback.
            existAgvLpnStoreloc = checkHelper.checkData("bs_agv_lpn_storeloc", existAgvLpnStoreloc, 0L);
            if(existAgvLpnStoreloc != null) {
                DataRow deleteLpnStoreloc = new DataRowImpl();
                deleteLpnStoreloc.setObject("lpn", mainLpn);
                bsAgvCommonService.deleteLpnStorelocBind(deleteLpnStoreloc);
            }
            // 月台辊台
            if(params.existsAndNotEmpty("eof_pickdesk_code")) {
                // 获取托盘具体要去的那个月台号
                params.setString("pickdesk_code", params.getString("eof_pickdesk_code"));
                // pickdesk_code is overwritten in params so that bs_agv_pickdesk is looked up by
                // the destination desk. The overwritten value stays in params and is seen by both
                // custom hooks.
                DataRow drPickdesk = checkHelper.checkData("bs_agv_pickdesk", params, 1L);
                if(drPickdesk.existsAndNotEmpty("is_dock_roller") && "y".equals(drPickdesk.getString("is_dock_roller"))) {
                    // The dock-roller hook runs only when the desk row has is_dock_roller "y".
                    checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.ctuOutDockRollerForApi(params));
                }
            }
        }
        // 调用客制化接口
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.saveAgvCallbackForApi(params));
    }

    /**
     * 保存智能数量柜任务后续处理
     * @param params
     */
    @MasterTransactional
    @Override
    public void saveForSmartTowerAfterPost(DataRow params, DataRow result) {
        checkHelper.checkParams(params, new String[]{"swh_dmd_brand","swh_queue_inc"}, 3L);
        // swh_queue_inc must be present. A String value ends the method with no update, so only a
        // non-String value reaches the queue update.
        Object swhQueueInc = params.getObject("swh_queue_inc");
        if(swhQueueInc instanceof String) {
            return;
        }
        // The device response in result is passed along unchanged so the queue row can be updated
        // from it.
        wmsSmartTowerAfterPostService.updateSwhQueueBySmartTowerResp(params, result);
    }

    /**
     * 智能立库申请入库
     * @param params
     */
    @Override
    public DataRow smartWarehousePutInApply(DataRow params) {
        checkHelper.checkParams(params, new String[]{"swh_dmd_brand"}, 3L);
        DataRow result = new DataRowImpl();
        // Only brand 1 has a put-in handler. Any other brand returns an empty DataRow rather than
        // throwing.
        if(1 == params.getInt("swh_dmd_brand")) {
            result = wmsSmartWarehousePutInApplyService.zkuSwhPutInApply(params);
        }
        return result;
    }

    /**
     * 保存智能立库回调
     * @param params
     */
    @Override
    public DataRow saveForSmartWarehouseCallback(DataRow params) {
        checkHelper.checkParams(params, new String[]{"swh_dmd_brand","api_url"}, 3L);
        DataRow result = new DataRowImpl();
        if(1 == params.getInt("swh_dmd_brand")) {
            String apiUrl = params.getString("api_url");
            // The api_url checks are separate ifs on distinct literals, so at most one handler
            // runs, and an unknown path returns the empty result. The move and exception paths
            // reuse the take-out callback service.
            if("/callback/putIn".equals(apiUrl)) {
                result = wmsSmartWarehousePutInCallbackService.zkuSmartWarehouseCallback(params);
            }
            if("/callback/takeOut".equals(apiUrl)) {
                result = wmsSmartWarehouseTakeOutCallbackService.zkuSmartWarehouseCallback(params);
            }
            if("/callback/move".equals(apiUrl)) {
                result = wmsSmartWarehouseTakeOutCallbackService.zkuStorelocMove(params);
            }
            // 异常任务上报
            if("/callback/exception".equals(apiUrl)) {
                result = wmsSmartWarehouseTakeOutCallbackService.zkuExceptionReport(params);
            }
        }
        return result;
    }

    /**
     * 保存智能立库任务后续处理
     * @param params
     */
    @MasterTransactional
    @Override
    public void saveForSmartWarehouseAfterPost(DataRow params, DataRow result) {
        checkHelper.checkParams(params, new String[]{"swh_dmd_brand"}, 3L);
        // Unlike the smart tower variant, swh_queue_inc is optional here. When it is missing or
        // empty the update still runs, and only a String value skips it.
        if(params.existsAndNotEmpty("swh_queue_inc")) {
            Object swhQueueInc = params.getObject("swh_queue_inc");
            if(swhQueueInc instanceof String) {
                return;
            }
        }
        wmsSmartWarehouseAfterPostService.updateSwhQueueBySmartWarehouseResp(params, result);
    }

    /**
     * 感应货架回调
     * @param params
     * @param drSwhQueue
     * @param swhQueueGroup
     * @return
     */
    @Override
    public DataRow saveForInductShelfCallback(DataRow params, DataRow drSwhQueue, DataTable swhQueueGroup) {
        checkHelper.checkParams(params, new String[]{"swh_dmd_brand"}, 3L);
        int swhDmdBrand = params.getInt("swh_dmd_brand");
        DataRow saveResult = new DataRowImpl();
        // Brand 4 gets the whole queue group, while brand 5 gets only the single queue row. Any
        // other brand returns an empty DataRow.
        if(4 == swhDmdBrand) {
            saveResult = wmsInductShelfCallbackService.saveNocCallbackByQueue(params, drSwhQueue, swhQueueGroup);
        }
        if(5 == swhDmdBrand) {
            saveResult = wmsInductShelfCallbackService.saveRuiweiCallbackByQueue(params, drSwhQueue);
        }
        return saveResult;
    }

    /**
     * 保存感应货架任务后续处理
     * @param params
     */
    @MasterTransactional
    @Override
    public void saveForInductShelfAfterPost(DataRow params, DataRow result) {
        checkHelper.checkParams(params, new String[]{"swh_dmd_brand"}, 3L);
        // Same rule as the smart warehouse after-post: a missing queue id still updates, and only
        // a String id returns early.
        if(params.existsAndNotEmpty("swh_queue_inc")) {
            Object swhQueueInc = params.getObject("swh_queue_inc");
            if(swhQueueInc instanceof String) {
                return;
            }
        }
        wmsInductShelfAfterPostService.updateSwhQueueByInductShelfResp(params, result);
    }

    /**
     * 保存智能数量柜回调
     * @param params
     * @param drSwhQueue
     */
    @Override
    public DataRow saveForSmartTowerCallback(DataRow params, DataRow drSwhQueue) {
        checkHelper.checkParams(params, new String[]{"swh_dmd_brand","swh_queue_inc"}, 3L);
        DataRow updateSwhQueue = new DataRowImpl();
        // Only brand 1 is handled. request_data is read as the request DTO and handled against
        // drSwhQueue, and any other brand returns an empty DataRow.
        if(1 == params.getInt("swh_dmd_brand")) {
            ZkuMtCommonReqApiDto reqApiDto = params.getObject("request_data", ZkuMtCommonReqApiDto.class);
            updateSwhQueue = wmsSmartTowerCallbackService.saveZkuCallbackByQueue(drSwhQueue, reqApiDto);
        }
        return updateSwhQueue;
    }

    /**
     * 记录删除
     * @param params
     */
    @Override
    public void deleteShelfColourUsedRecordForMp(DataRow params) {
        // Forwards params unchanged, with no validation at this level.
        wmsSwhDevService.deleteShelfColourUsedRecordForMp(params);
    }

    /**
     * 制令单换线
     * @param params
     */
    @Override
    public void moChangeLine(DataRow params) {
        // The check is called first, so the save runs only if checkChangeLine returns normally.
        mesMoChangeLineService.checkChangeLine(params);
        mesMoChangeLineService.disSaveChangeLine(params);
    }

    /**
     * 生产计划单换线
     * @param params
     */
    @Override
    public void masMoChangeLine(DataRow params) {
        // Same check-then-save order as moChangeLine, on the planning-module service.
        masMoChangeLineService.checkChangeLine(params);
        masMoChangeLineService.disSaveChangeLine(params);
    }

    /**
     * 制令单首件
     * @param params org_code, mo_code, pspl_fst_rs
     */
    @Override
    public void moFirstPiece(DataRow params) {
        // The three keys must be present before bs_mo is checked for the given org_code and
        // mo_code.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "pspl_fst_rs"}, 5L);
        checkHelper.checkData("bs_mo", params, 1L);

        // 查找未完成的生产计划
        String sql = "select org_code, mo_code, seq," +
                "pspl_fst_rs, pspl_shift_code, pspl_shift_time from bs_mo_prog\n" +
                " where org_code =:org_code and mo_code =:mo_code and tf_code is null order by created_date desc";
        // Only the newest open row (tf_code null, latest created_date) is updated. If none exists,
        // the plan update is skipped, but label reconciliation below still runs.
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if(dataTable.isNotEmpty()) {
            DataRow bsMoPorgDataRow = dataTable.get(0);
            // 更新生产计划
            DataRow updateBsMoProg = DataRowImpl.create();
            // Each update row pairs old_* keys, holding the row's current org_code, mo_code, seq
            // and the present value of each changed column, with the new values.
            updateBsMoProg.setObject("old_org_code", bsMoPorgDataRow.getObject("org_code"));
            updateBsMoProg.setObject("old_mo_code", bsMoPorgDataRow.getObject("mo_code"));
            updateBsMoProg.setObject("old_seq", bsMoPorgDataRow.getObject("seq"));

            updateBsMoProg.setObject("old_pspl_fst_rs", bsMoPorgDataRow.getObject("pspl_fst_rs"));
            updateBsMoProg.setInt("pspl_fst_rs", params.getInt("pspl_fst_rs"));
            // Shift code and time are written only when the caller passes them. A roll-up call
            // from wpFirstPiece without them leaves the stored shift untouched.
            if(params.exists("pspl_shift_code")) {
                updateBsMoProg.setObject("old_pspl_shift_code", bsMoPorgDataRow.getObject("pspl_shift_code"));
                updateBsMoProg.setString("pspl_shift_code", params.getString("pspl_shift_code"));
            }
            if(params.exists("pspl_shift_time")) {
                updateBsMoProg.setObject("old_pspl_shift_time", bsMoPorgDataRow.getObject("pspl_shift_time"));
                updateBsMoProg.setString("pspl_shift_time", params.getString("pspl_shift_time"));
            }
            masterDaoHelper.updateTable("bs_mo_prog", updateBsMoProg);
        }
        // Runs whether or not a plan row was found. It does nothing unless params carries cur_lbs.
        updateMesMoLb(params);
    }

    /**
     * 工序首件
     * @param params org_code, mo_code, wp_code, pspl_fst_rs
     */
    @Override
    public void wpFirstPiece(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code", "pspl_fst_rs"}, 5L);

        // mo_tpwp_id from bs_mo_tpwp_mes is added to params so the query below can filter
        // bs_mo_prog_wp by process.
        DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 1L);
        params.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));

        // 查找未完成的生产计划
        String sql = "select org_code, mo_code, seq, pspl_fst_rs from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and tf_code is null order by created_date desc";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if(dataTable.isNotEmpty()) {
            // Unlike moFirstPiece, every open row for this process gets the new pspl_fst_rs, not
            // only the newest one.
            dataTable.forEach(bsMoPorgWpDataRow -> {
                // 更新生产计划工序
                DataRow updateBsMoProgWp = DataRowImpl.create();

                updateBsMoProgWp.setObject("old_org_code", bsMoPorgWpDataRow.getObject("org_code"));
                updateBsMoProgWp.setObject("old_mo_code", bsMoPorgWpDataRow.getObject("mo_code"));
                updateBsMoProgWp.setObject("old_seq", bsMoPorgWpDataRow.getObject("seq"));
                updateBsMoProgWp.setObject("old_pspl_fst_rs", bsMoPorgWpDataRow.getObject("pspl_fst_rs"));
                updateBsMoProgWp.setInt("pspl_fst_rs", params.getInt("pspl_fst_rs"));

                masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
            });
        }
        // Labels are reconciled once, here, with the caller's cur_lbs. The DataRow built for the
        // moFirstPiece call below has no cur_lbs, so the labels are not processed a second time.
        updateMesMoLb(params);

        //工序首件后，需要更新制令单计划首件
        sql = "select bmpw.pspl_fst_rs from bs_mo_tpwp bmt left join bs_mo_prog_wp bmpw" +
                " on bmt.mo_tpwp_id = bmpw.mo_tpwp_id\n" +
                " where bmt.org_code =:org_code and bmt.mo_code =:mo_code and bmt.is_pspl_fst = 'y' and bmpw.tf_code is null";
        // Collects the results of the open plan rows for every process of the order marked
        // is_pspl_fst 'y', to derive the order-level result.
        dataTable = masterDaoHelper.select(sql, params);
        if(dataTable.isNotEmpty()) {
            List<Integer> list = dataTable.stream()
                    .map(bsMoProgWp -> bsMoProgWp.getInt("pspl_fst_rs"))
                    .collect(Collectors.toList());
            // The order result is written only when no listed process has 0; then any 2 gives 2,
            // otherwise 1. For example, [1, 2, 1] gives 2, [1, 1] gives 1, and [1, 0] leaves the
            // order unchanged.
            if(!list.contains(0)) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", params.getString("org_code"));
                dataRow.setString("mo_code", params.getString("mo_code"));
                if(params.exists("pspl_shift_code")) {
                    dataRow.setString("pspl_shift_code", params.getString("pspl_shift_code"));
                }
                if(params.exists("pspl_shift_time")) {
                    dataRow.setString("pspl_shift_time", params.getString("pspl_shift_time"));
                }
                if(list.contains(2)) {
                    dataRow.setInt("pspl_fst_rs", 2);
                    moFirstPiece(dataRow);
                } else {
                    dataRow.setInt("pspl_fst_rs", 1);
                    moFirstPiece(dataRow);
                }
            }
        }
    }

    /**
     * Reconciles each label in cur_lbs with its mes_mo_lb row. The reported lb_qty plus scrap_qty
     * must equal the stored lb_qty. Positive scrap is then either booked on the label and added to
     * the order's latest plan row, or sent to the manual scrap service.
     */
    private void updateMesMoLb(DataRow params){
        // Returns with no work when cur_lbs is missing or empty, or yields no label codes.
        if(params.notExistsOrIsEmpty("cur_lbs")){
            return;
        }
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        if(curLbs.isEmpty()){
            return;
        }
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        // cl_code is used only to format the remark or scrap-reason message.
        String clCode = params.getString("cl_code");
        List<String> lbCodeList = curLbs.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
        if(lbCodeList.size() == 0){
            return;
        }
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",orgCode);
        dataRow.setString("mo_code",moCode);
        // The list is bound to the in (:lb_code) clause, so one query fetches every reported
        // label.
        dataRow.setObject("lb_code", lbCodeList);
        String sql = "select org_code, mo_code, lb_code, lb_qty, wp_rs, ng_judge_type,wp_sp_qty, is_tf_lb, is_wp_cmp, remark\n" +
                " from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code)";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);

        BigDecimal moScrapQty = BigDecimal.ZERO;
        for (DataRow mesMoLb : dataTable.getRows()) {
            String lbCode = mesMoLb.getString("lb_code");
            // Each stored row is matched back to its cur_lbs entry by lb_code. Reported codes with
            // no stored row are ignored, and a repeated code uses its first entry.
            List<DataRow> temp = curLbs.stream().filter(curLb -> curLb.getString("lb_code").equals(lbCode)).collect(Collectors.toList());
            if(temp.size() > 0){
                BigDecimal lbQty = temp.get(0).getNumeric("lb_qty");
                BigDecimal scrapQty = temp.get(0).getNumeric("scrap_qty");
                // Example: reported lb_qty 8 and scrap_qty 2 must match a stored lb_qty of 10. A
                // stored 9 throws mes.msg.0962 with the code, 10 and 9.
                if(NumberUtils.notEqual(NumberUtils.add(lbQty,scrapQty),mesMoLb.getNumeric("lb_qty"))){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0962", lbCode, NumberUtils.add(lbQty,scrapQty), mesMoLb.getNumeric("lb_qty")));
                }

                // Scrap that is zero or less skips the label after the quantity check.
                if(NumberUtils.greater(scrapQty,BigDecimal.ZERO)){
                    // Direct booking applies only to labels with is_wp_cmp "y" and is_tf_lb "n".
                    // Every other scrapped label goes to scrapLb and does not add to moScrapQty.
                    if("y".equals(mesMoLb.getString("is_wp_cmp")) && "n".equals(mesMoLb.getString("is_tf_lb"))){
                        moScrapQty = NumberUtils.add(moScrapQty,scrapQty);

                        DataRow update = DataRowImpl.create();
                        update.setObject("old_org_code",orgCode);
                        update.setObject("old_mo_code",moCode);
                        update.setObject("old_lb_code",lbCode);
                        update.setObject("old_lb_qty",mesMoLb.getObject("lb_qty"));
                        update.setObject("old_wp_sp_qty",mesMoLb.getObject("wp_sp_qty"));
                        update.setObject("old_remark",mesMoLb.getObject("remark"));
                        // lb_qty is reduced by the scrap but not below zero. For example, stored
                        // 10 with scrap 2 becomes 8, and stored 2 with scrap 2 becomes 0.
                        if(NumberUtils.greater(mesMoLb.getNumeric("lb_qty"),scrapQty)){
                            update.setNumeric("lb_qty",NumberUtils.subtract(mesMoLb.getNumeric("lb_qty"),scrapQty));
                        }else{
                            update.setNumeric("lb_qty",BigDecimal.ZERO);
                        }
                        // The scrap is added to the label's existing wp_sp_qty.
                        update.setNumeric("wp_sp_qty",NumberUtils.add(mesMoLb.getNumeric("wp_sp_qty"),scrapQty));
                        // An existing remark keeps its text, and the message is appended after a
                        // semicolon.
                        if(mesMoLb.existsAndNotEmpty("remark")){
                            update.setString("remark",mesMoLb.getString("remark") + ";" + messageHelper.getAsFormat("mes.msg.1191",clCode));
                        }else{
                            update.setString("remark",messageHelper.getAsFormat("mes.msg.1191",clCode));
                        }
                        // When nothing is left on the label, wp_rs is set to 0 and ng_judge_type
                        // to 3, and their old values are recorded.
                        if(NumberUtils.equal(update.getNumeric("lb_qty"),BigDecimal.ZERO)){
                            update.setObject("old_wp_rs",mesMoLb.getObject("wp_rs"));
                            update.setInt("wp_rs",0);
                            update.setObject("old_ng_judge_type",mesMoLb.getObject("ng_judge_type"));
                            update.setInt("ng_judge_type",3);
                        }
                        masterDaoHelper.updateTable("mes_mo_lb",update);
                        // A log entry of type "m" stores the whole update row under the label
                        // code.
                        DataRow imsLogDataRow = DataRowImpl.create();
                        imsLogDataRow.setString("log_type", "m");
                        imsLogDataRow.setObject("log_data", update);
                        imsLogDataRow.setString("doc_code", lbCode);
                        masterDaoHelper.insertImsLog(imsLogDataRow);
                    }else{
                        DataRow dataRow1 = DataRowImpl.create();
                        dataRow1.setString("org_code",orgCode);
                        dataRow1.setString("mo_code",moCode);
                        dataRow1.setString("lb_code",lbCode);
                        dataRow1.setNumeric("scrap_qty",scrapQty);
                        dataRow1.setString("scrap_reason",messageHelper.getAsFormat("mes.msg.1191",clCode));
                        // The scrap quantity and the same cl_code message, used as the reason, go
                        // to the manual scrap service.
                        mesWpLbScrapManualService.scrapLb(dataRow1);
                    }
                }
            }
        }
        // moScrapQty sums only directly booked scrap: labels scrapping 2 and 3 give 5. That amount
        // is taken from t_qty (not below zero) and added to scrap_qty on the newest bs_mo_prog row
        // by created_date, then global_id, without filtering on tf_code.
        if(NumberUtils.greater(moScrapQty,BigDecimal.ZERO)){
            sql = "select org_code, mo_code, seq, t_qty, scrap_qty\n" +
                    " from bs_mo_prog\n" +
                    " where org_code =:org_code and mo_code =:mo_code order by created_date desc, global_id desc";
            dataTable = masterDaoHelper.select(sql, params);
            if(dataTable.isNotEmpty()) {
                DataRow bsMoProg = dataTable.get(0);
                DataRow update = DataRowImpl.create();
                update.setObject("old_org_code", bsMoProg.getObject("org_code"));
                update.setObject("old_mo_code", bsMoProg.getObject("mo_code"));
                update.setObject("old_seq", bsMoProg.getObject("seq"));
                update.setObject("old_t_qty", bsMoProg.getObject("t_qty"));
                update.setObject("old_scrap_qty", bsMoProg.getObject("scrap_qty"));

                if (NumberUtils.greater(bsMoProg.getNumeric("t_qty"), moScrapQty)) {
                    update.setNumeric("t_qty", NumberUtils.subtract(bsMoProg.getNumeric("t_qty"), moScrapQty));
                } else {
                    update.setNumeric("t_qty", BigDecimal.ZERO);
                }
                update.setNumeric("scrap_qty", NumberUtils.add(bsMoProg.getNumeric("scrap_qty"), moScrapQty));
                masterDaoHelper.updateTable("bs_mo_prog", update);
            }
        }
    }

    /**
     * 获取工艺首道工序
     * @param params
     * @return DataTable
     */
    public DataTable tpFirstWp(final DataRow params) {
        // Returns the label-scan service's result without change.
        return mesLbScanCommonService.tpFirstWp(params);
    }

    /**
     * 备料时更新制令单及单据日志
     * @param params
     */
    public void updateBsMoDtoAndDocLogForMp(DataRow params){
        // Forwards to the material-preparation update of the order and its document log.
        wmsMoCommonService.updateBsMoDtoAndDocLogForMp(params);
    }

    /**
     * 工作计划变更时更新制令单及单据日志
     * @param params
     */
    @Override
    public void updateBsMoDtoAndDocLogForWplanChange(DataRow params){
        // Same target service as the preparation update, using its work-plan-change variant.
        wmsMoCommonService.updateBsMoDtoAndDocLogForWplanChange(params);
    }

    /**
     * 按ID下线
     * @param params
     */
    public void mesPostOffLineById(DataRow params){
        // Delegates offline-by-ID to the post service, with no checks here.
        mesPostCommonService.mesPostOffLineById(params);
    }

    /**
     * 按范围下线
     * @param params
     */
    public void mesPostOffLineByScope(DataRow params){
        // Delegates offline-by-scope to the post service, with no checks here.
        mesPostCommonService.mesPostOffLineByScope(params);
    }

    /**
     * 模具按ID下线
     * @param params
     */
    @Override
    public void mesMtoolOffLineById(DataRow params){
        // Delegates mold-tool offline-by-ID unchanged.
        mesMtoolCommonService.mesMtoolOffLineById(params);
    }

    /**
     * 获取物料配货状态
     * @param inParams
     * @return
     */
    @Override
    public DataRow bsGetMtrlMpStat(DataRow inParams){
        // The returned status row comes straight from WmsMoCommonService.
        return wmsMoCommonService.bsGetMtrlMpStat(inParams);
    }

    @Override
    public DataRow bsGetMtrlMpStatForNotIms(DataRow inParams) {
        // Same lookup, routed to the service's ForNotIms variant.
        return wmsMoCommonService.bsGetMtrlMpStatForNotIms(inParams);
    }

    @Override
    public void moRequireChangeUpdateBsMoDtoAndDocLogCommon(DataRow params) {
        // Despite the interface name, this calls the service's updateBsMoDtoAndDocLogCommon.
        wmsMoCommonService.updateBsMoDtoAndDocLogCommon(params);
    }
}
