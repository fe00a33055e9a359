package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.RpMergeService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {

    @Autowired
    private BsRcService bsRcService;

    @Autowired
    private BsService bsService;

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    @Autowired
    private MasLbScanRpSubmitService masLbScanRpSubmitService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private MasServiceIntercept masServiceIntercept;

    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    @Autowired
    private QcClCommonService qcClCommonService;

    @Autowired
    private AttHelper attHelper;

    @Autowired
    private MasCommonService masCommonService;

    @Autowired
    private QcClMasCommonService qcClMasCommonService;

    @Autowired
    private RpMergeService rpMergeService;
    @Autowired
    private BsMoLbRpService bsMoLbRpService;

    /**
     * 正常报工提交
     * 附带转套板/满材（被转套后的套板/满材）/组托操作
     * @param mesWpContext
     */
    @MasterTransactional
    public DataRow lbReport(DataRow mesWpContext) {
        // Collects the cur_lbs rows of the main context and of every cpx_context sub-context, so
        // that moInStore at the end sees every lot submitted in this call, not only those of the
        // last submit.
        DataTable curLb = new DataTable();
        DataTable curLbs = mesWpContext.getObject("cur_lbs",DataTable.class);
        DataRow temp = mesWpContext.getObject("page_lbs",DataRow.class);

        if (mesWpContext.existsAndNotEmpty("cpx_context")){
            DataTable newLbs = mesWpContext.getObject("new_lbs",DataTable.class);
            DataRow newLb = newLbs.get(0);
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("lb_code", newLb.getString("lb_code"));
            // The newest record for the lot code wins: rows are sorted by created_date and then
            // global_id, both descending, and selectOne takes the first.
            String sql = "select org_code, mo_code, lb_code, is_cpx_pack from mes_mo_lb m\n where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc, m.global_id desc";
            newLb = masterDaoHelper.selectOne(sql, dataRow);
            // Runs only when that newest record belongs to another mo_code and is not yet flagged
            // is_cpx_pack. It then flags that mo's transfer lots (is_tf_lb = 'y') whose
            // new_lb_code is this lot.
            if (null != newLb && "n".equals(newLb.getString("is_cpx_pack"))
                    && !mesWpContext.getString("mo_code").equals(newLb.getString("mo_code"))) {
                List<DataRow> updateList = new ArrayList<DataRow>();
                sql = "select org_code, mo_code, lb_code, is_cpx_pack from mes_mo_lb m\n where m.org_code =:org_code and m.mo_code =:mo_code and m.new_lb_code =:lb_code and is_tf_lb = 'y'";
                // newLb is passed as the parameter row, so :mo_code is the other mo and :lb_code
                // is matched against new_lb_code.
                DataTable dataTable = masterDaoHelper.select(sql, newLb);
                if (dataTable.isNotEmpty()){
                    for (DataRow tfLb : dataTable.getRows()){
                        if ("n".equals(tfLb.getString("is_cpx_pack"))){
                            DataRow updateTfLb = DataRowImpl.create();
                            // The old_* entries hold the values as they were read; is_cpx_pack is
                            // the only value being changed.
                            updateTfLb.setObject("old_org_code", tfLb.getObject("org_code"));
                            updateTfLb.setObject("old_mo_code", tfLb.getObject("mo_code"));
                            updateTfLb.setObject("old_lb_code", tfLb.getObject("lb_code"));
                            updateTfLb.setObject("old_is_cpx_pack", tfLb.getObject("is_cpx_pack"));
                            updateTfLb.setString("is_cpx_pack", "y");
                            updateList.add(updateTfLb);
                        }
                    }
                }
                // updateList can be empty when no transfer lot qualifies.
                masterDaoHelper.updateTable("mes_mo_lb", updateList);
            }

            // Context flag is_exists must be "y" here. Otherwise mes.msg.1183 is raised with the
            // mo_code, after the flag update above has already been issued.
            if (!mesWpContext.existsAndNotEmpty("is_exists") || !"y".equals(mesWpContext.getString("is_exists"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1183",
                        new Object[]{
                                mesWpContext.getString("mo_code")
                        }));
            }

            // Set before the main submit so the main context, like each sub-context, is submitted
            // as a cpx pack.
            mesWpContext.setString("is_cpx_pack", "y");
            curLbs = mesWpContext.getObject("cur_lbs",DataTable.class);
            //批次信息赋值
            if (curLbs.isNotEmpty()) {
                for (DataRow mesMoLb : curLbs.getRows()) {
                    // page_lbs maps lb_code to the lot's previous start date. A lot missing from
                    // it gets null here.
                    mesMoLb.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                    if (mesMoLb.existsAndNotEmpty("grp_other_lbs")) {
                        List<DataRow> lbsGrpList = mesMoLb.getObject("grp_other_lbs", List.class);
                        for (DataRow grp : lbsGrpList) {
                            if (temp.existsAndNotEmpty(mesMoLb.getString("lb_code"))) {
                                grp.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                            } else {
                                // Falls back to the parent lot's value, which was assigned just
                                // above.
                                grp.setDate("old_lbwp_pbdate", mesMoLb.getDate("old_lbwp_pbdate"));
                            }
                        }
                    }
                }
            }
            for (DataRow mesMoLb : curLbs.getRows()) {
                curLb.add((DataRowImpl)mesMoLb);
            }

            submit(mesWpContext);

            // cpx_context is keyed by mo_code. Each value is a complete context that is submitted
            // on its own with is_cpx_pack "y".
            DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
            for (String moCode : cpxContext.keySet()){
                DataRow newContext = cpxContext.getObject(moCode, DataRow.class);
                newContext.setString("is_cpx_pack", "y");

                curLbs = newContext.getObject("cur_lbs",DataTable.class);
                //批次信息赋值
                if (curLbs.isNotEmpty()) {
                    for (DataRow mesMoLb : curLbs.getRows()) {
                        mesMoLb.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                        if (mesMoLb.existsAndNotEmpty("grp_other_lbs")) {
                            List<DataRow> lbsGrpList = mesMoLb.getObject("grp_other_lbs", List.class);
                            for (DataRow grp : lbsGrpList) {
                                if (temp.existsAndNotEmpty(mesMoLb.getString("lb_code"))) {
                                    grp.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                                } else {
                                    grp.setDate("old_lbwp_pbdate", mesMoLb.getDate("old_lbwp_pbdate"));
                                }
                            }
                        }
                    }
                }
                newLbs = (DataTable) newContext.getObject("new_lbs",DataTable.class);
                for (DataRow cpxNewLb : newLbs.getRows()){
                    if (cpxNewLb.existsAndNotEmpty("bs_lb_unichk")){
                        cpxNewLb.remove("bs_lb_unichk");
                    }
                }
                for (DataRow mesMoLb : curLbs.getRows()) {
                    curLb.add((DataRowImpl)mesMoLb);
                }
                submit(newContext);

            }
        }else {
            //批次信息赋值
            curLbs = mesWpContext.getObject("cur_lbs",DataTable.class);
            if (curLbs.isNotEmpty()) {
                for (DataRow mesMoLb : curLbs.getRows()) {
                    mesMoLb.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                    if (mesMoLb.existsAndNotEmpty("grp_other_lbs")) {
                        List<DataRow> lbsGrpList = mesMoLb.getObject("grp_other_lbs", List.class);
                        for (DataRow grp : lbsGrpList) {
                            if (temp.existsAndNotEmpty(mesMoLb.getString("lb_code"))) {
                                grp.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                            } else {
                                grp.setDate("old_lbwp_pbdate", mesMoLb.getDate("old_lbwp_pbdate"));
                            }
                        }
                    }
                }
            }
            for (DataRow mesMoLb : curLbs.getRows()) {
                curLb.add((DataRowImpl)mesMoLb);
            }

            submit(mesWpContext);
        }

        // A pallet is marked used only when it is registered and still has is_lpn_used = 'n'. An
        // unknown or already used pallet is left as it is, with no error.
        if (mesWpContext.existsAndNotEmpty("pallet_code")){
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("lpn", mesWpContext.getString("pallet_code"));
            dataRow.setString("is_lpn_used", "n");
            String sql = "select org_code, lpn, is_lpn_used, used_by from bs_lpn_reg\n where org_code =:org_code and is_lpn_used =:is_lpn_used and lpn =:lpn";
            DataRow bsLpnRegDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (null != bsLpnRegDataRow) {
                DataRow update = DataRowImpl.create();
                update.setObject("old_org_code", bsLpnRegDataRow.getObject("org_code"));
                update.setObject("old_lpn", bsLpnRegDataRow.getObject("lpn"));
                update.setObject("old_is_lpn_used", bsLpnRegDataRow.getObject("is_lpn_used"));
                update.setObject("old_used_by", bsLpnRegDataRow.getObject("used_by"));
                update.setString("is_lpn_used", "y");
                update.setString("used_by", requestHelper.getUser().getUserCode());
                update.setDate("used_date", masterDaoHelper.getServerDateTime());
                masterDaoHelper.updateTable("bs_lpn_reg", update);
            }
        }
        // wp_info is read after submit, which fills it through the check when it was absent.
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        if ("y".equals(wpInfo.getString("is_tf_lb"))){
            DataTable lbRow = mesWpContext.getObject("new_lbs", DataTable.class);
            // Only the first new lot's is_wp_cmp decides, so new_lbs must be non-empty for
            // transfer-lot work positions. cur_lbs is replaced by the lots gathered from all
            // submits.
            if ("y".equals(lbRow.get(0).getString("is_wp_cmp"))) {
                mesWpContext.setObject("cur_lbs", curLb);
                moInStore(mesWpContext);
            }
        }
        return mesWpContext;
    }

    /**
     * 新增lb的正常报工
     */
    @MasterTransactional
    public DataRow submit(DataRow mesWpContext){
        // The custom before hook runs ahead of the parameter check.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masSubmitBeforeForApi(mesWpContext));
        checkHelper.checkParams(mesWpContext, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
        //检查
        if (mesWpContext.notExistsOrIsEmpty("wp_info")){
            //执行检查
            masLbScanCheckService.check(mesWpContext);
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        if(wpInfo.existsAndNotEmpty("acc_lbs")){
            List<DataRow> accLbs = wpInfo.getObject("acc_lbs", List.class);
            if (accLbs.size() > 0){
                // When the work position has acc_lbs and wp_rs is 1, the context must supply
                // acc_lbs; otherwise mes.msg.0872 is raised.
                if (mesWpContext.getInt("wp_rs") == 1 &&
                        mesWpContext.notExistsOrIsEmpty("acc_lbs")){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0872", new Object[]{}));
                }
            }
        }
        //如果是生产确认
        if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))){
            return mesWpContext;
        }
        // Rework submission is handed over entirely and its result returned; nothing below runs.
        if (mesWpContext.existsAndNotEmpty("is_rework") && "y".equals(mesWpContext.getString("is_rework"))){
            return masLbScanRpSubmitService.submit(mesWpContext);
        }
            // On a retest work position with final_rs 0, the lot rows are reloaded with cur_rs and
            // final_rs zeroed and become cur_lbs. is_retest_wp is then set to "n".
            if ("y".equals(mesWpContext.getString("is_retest_wp"))){
                DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
                if (lbInfo.getInt("final_rs") == 0){
                    //回滚最近的返工批次 将它的final_rs 和 cur_rs 设置经0
                    checkLbRevoke(mesWpContext, wpInfo);
                    String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, next_wp_code, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, is_print, print_user, print_times, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n" +
                            " from mes_mo_lb\n where org_code =:org_code and mo_code =:mo_code";
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", mesWpContext.getString("org_code"));
                    dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                    if ("y".equals(mesWpContext.getString("is_lbwp_by_grp"))){
                        dataRow.setString("lb_grp", lbInfo.getString("lb_grp"));
                        sql = sql + " and lb_grp =:lb_grp";
                    }else{
                        dataRow.setString("lb_code", lbInfo.getString("lb_code"));
                        sql = sql + " and lb_code =:lb_code";
                    }
                    DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                    // When the group lookup finds nothing, the query is repeated by lot code.
                    // lb_grp stays in the parameters but is not used by that query.
                    if (dataTable.isEmpty() && "y".equals(mesWpContext.getString("is_lbwp_by_grp"))){
                        sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, next_wp_code, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, is_print, print_user, print_times, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n" +
                                " from mes_mo_lb\n where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                        dataRow.setString("lb_code", lbInfo.getString("lb_code"));
                        dataTable = masterDaoHelper.select(sql, dataRow);
                    }

                    for (DataRow mesMoLb : dataTable.getRows()){
                        mesMoLb.setInt("cur_rs", 0);
                        mesMoLb.setInt("final_rs", 0);
                        // old_lbwp_pbdate is carried over only when lbwp_dpart_type is 1 and the
                        // lot info has a value.
                        if (wpInfo.getInt("lbwp_dpart_type") == 1){
                            if(lbInfo.existsAndNotEmpty("old_lbwp_pbdate")){

                                mesMoLb.setDate("old_lbwp_pbdate",lbInfo.getDate("old_lbwp_pbdate"));
                            }
                        }
                    }
                    mesWpContext.setObject("cur_lbs", dataTable);
                    mesWpContext.setString("is_retest_wp", "n");

                }
                // On a retest work position, relation_wps holds just the current work position,
                // whether or not final_rs was 0.
                List<DataRow> relationWpList = new ArrayList<DataRow>();
                relationWpList.add(wpInfo);
                mesWpContext.setObject("relation_wps", relationWpList);

            }

            //时间管控提交
            masLbScanCheckService.wpTimeControll(mesWpContext, true);

            // Must run before initMasData, which reads the qctp_info this stores.
            masTpwpQc(mesWpContext);
            //初始化
            initMasData(mesWpContext);
            //工单工位批次更新
            updateList(mesWpContext);
            //核减物料余量
            checkMoMtrl(mesWpContext);
            //更新不同业务单据上对应工单工位内码（mes_lbwp_id、mes_next_lbwp_id、mes_onwp）
            updatedRelationTableData(mesWpContext);
            //更新批次流转
            addLbTrack(mesWpContext);
            // Applies only on a bad-product handling work position that has a next work position.
            // The lot revoke below runs only when that next one is not a handling position.
            if (wpInfo.getString("is_ngdeal_wp").equals("y") && mesWpContext.existsAndNotEmpty("next_wp_info")) {
                addlbwpRp(mesWpContext);

                if (mesWpContext.existsAndNotEmpty("next_wp_info")){
                    DataRow  nextWpInfo = mesWpContext.getObject("next_wp_info",DataRow.class);
                    //不良合格   回滚 wp_rp_qty和pass_qty
                    if (nextWpInfo.getString("is_ngdeal_wp").equals("n")) {
                        checkLbRevoke(mesWpContext, nextWpInfo);
                    }
                }
            }

            //自动建立生产异常
            if (wpInfo.getString("is_auto_rp").equals("y")){
                autoRp(mesWpContext);
            }
            //时间监控报警
            monitorNg(mesWpContext);

        // mo_info must be present in the context by this point.
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        if ("y".equals(moInfo.getString("use_job"))){
            jobBoxLb(mesWpContext);
        }

        // Transfer-lot positions stock in only when the first new lot is complete and box_lb is
        // absent or "n". All other positions go through autInStock.
        if ("y".equals(wpInfo.getString("is_tf_lb"))){
            DataTable lbRow = mesWpContext.getObject("new_lbs", DataTable.class);
            if ("y".equals(lbRow.get(0).getString("is_wp_cmp"))
                    && (mesWpContext.notExistsOrIsEmpty("box_lb") || "n".equals(mesWpContext.getString("box_lb")))){
                moInStore(mesWpContext);
            }
        }else {
            //自动入库时调用WMS入库
            autInStock(mesWpContext);
        }

        rpLbMerge(mesWpContext);

        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masSubmitAfterForApi(mesWpContext));

        // mo_tpwps and mo_tpstrus are dropped so they are not carried in the returned context.
        mesWpContext.remove("mo_tpwps", "mo_tpstrus");
        return mesWpContext;
    }

    private void rpLbMerge(DataRow params) {
        // Only a missing merge_info skips the merge. A present but empty table loops zero times.
        if (params.notExists("merge_info")){
            return;
        }
        DataTable lbTable = (DataTable) params.getObject("merge_info", DataTable.class);
        for (int i = 0; i < lbTable.size(); i++) {
            DataRow mergeCheck = lbTable.get(i);
            // Each merge row is marked as an automatic merge before it is passed on.
            mergeCheck.setString("is_auto_merge", "y");
            rpMergeService.mergeRp(mergeCheck);

        }
    }

    /**
     * 工单工位检验
     * @param mesWpContext
     */
    private void masTpwpQc(DataRow mesWpContext) {

        // Uses exists, not existsAndNotEmpty, so a present but empty qctp_check is still sent for
        // inspection.
        if(mesWpContext.exists("qctp_check")) {
            DataRow qcCheck = mesWpContext.getObject("qctp_check", DataRow.class);
            DataRow qcInfo = qcClMasCommonService.saveInspectByWpQc(qcCheck);
            mesWpContext.setObject("qctp_info",qcInfo);
        }
    }


    /**
     * 初始化批次信息
     * 满材、转套板的初始化
     * @param mesWpContext
     */
    private void initMasData(DataRow mesWpContext) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        if ("y".equals(wpInfo.getString("is_tf_lb"))){
            DataTable newLbTable = mesWpContext.getObject("new_lbs", DataTable.class);
            DataTable lbTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (int i = 0 ; i < newLbTable.size(); i++){
                DataRow lbRow = newLbTable.get(i);
                lbRow.setNumeric("lbwp_pass_qty", lbRow.getNumeric("lb_qty"));
                lbRow.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
                lbRow.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
                lbRow.setNumeric("lbwp_qc_qty", BigDecimal.ZERO);
                lbRow.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
                lbRow.setInt("lb_work_type", 2);
                // With inspection info, check_stat is 2 and the QC codes are copied; without it,
                // check_stat is 1. getQcInfo runs once per lot and sets org_code on the shared
                // qctp_info.
                if (mesWpContext.exists("qctp_info")) {
                    lbRow.setInt("check_stat", 2);
                    DataRow qcInfo = mesWpContext.getObject("qctp_info", DataRow.class);
                    qcInfo.setString("org_code", mesWpContext.getString("org_code"));
                    DataRow qc = getQcInfo(qcInfo);

                    lbRow.setString("qctp_code", qc.getString("qctp_code"));
                    lbRow.setString("cl_code", qc.getString("cl_code"));
                } else {
                    lbRow.setInt("check_stat", 1);
                }

                // rp_code is cleared on new lots only.
                lbRow.setString("rp_code", "");
            }
            // For transfer lots, the current lots always get check_stat 1 and no QC codes; only
            // the new lots are tied to the inspection.
            for (int i = 0 ; i < lbTable.size(); i++){
                DataRow lbRow = lbTable.get(i);
                lbRow.setNumeric("lbwp_pass_qty", lbRow.getNumeric("lb_qty"));
                lbRow.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
                lbRow.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
                lbRow.setNumeric("lbwp_qc_qty", BigDecimal.ZERO);
                lbRow.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
                lbRow.setInt("lb_work_type", 2);
                lbRow.setInt("check_stat", 1);
            }
        }else {
            DataTable lbTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (int i = 0 ; i < lbTable.size(); i++){
                DataRow lbRow = lbTable.get(i);
                lbRow.setNumeric("lbwp_pass_qty", lbRow.getNumeric("lb_qty"));
                lbRow.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
                lbRow.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
                lbRow.setNumeric("lbwp_qc_qty", BigDecimal.ZERO);
                lbRow.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
                lbRow.setInt("lb_work_type", 2);
                if (mesWpContext.exists("qctp_info")) {
                    lbRow.setInt("check_stat", 2);
                    DataRow qcInfo = mesWpContext.getObject("qctp_info", DataRow.class);
                    qcInfo.setString("org_code", mesWpContext.getString("org_code"));
                    DataRow qc = getQcInfo(qcInfo);

                    lbRow.setString("qctp_code", qc.getString("qctp_code"));
                    lbRow.setString("cl_code", qc.getString("cl_code"));
                } else {
                    lbRow.setInt("check_stat", 1);
                }
            }


        }


    }

    /**
     * params must carry cl_code and org_code. The left join leaves qctp_code null when no
     * qc_cl_mas row matches. A missing qc_cl row raises common.undefined.with.org.
     */
    private DataRow getQcInfo(DataRow params) {
        String acclbSql = "select a.*,b.qctp_code from qc_cl a \n" +
                " left join qc_cl_mas b on a.cl_code = b.cl_code and a.org_code = b.org_code \n" +
                " where a.cl_code =:cl_code and a.org_code =:org_code ";
        DataRow qc = masterDaoHelper.selectOne(acclbSql, params);
        if(null == qc) {
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org", new Object[]{messageHelper.get("column.cl_code"), params.getString("cl_code"), params.getString("org_code")}));
        }
        return qc;
    }



}
