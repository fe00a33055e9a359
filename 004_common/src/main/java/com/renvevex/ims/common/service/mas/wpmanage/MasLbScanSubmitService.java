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
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.util.stream.Collectors;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import java.util.HashMap;
import java.util.Map;
import com.renvevex.ims.bs.util.BsLogDto;
import java.util.Iterator;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Optional;
import org.apache.commons.compress.utils.Lists;
import java.util.Objects;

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
                newLbs = newContext.getObject("new_lbs",DataTable.class);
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
        DataTable lbTable = params.getObject("merge_info", DataTable.class);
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




    private void autInStock(DataRow mesWpContext) {
        // c. 判断批次是否最后工序；是，
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
            // i. lbwp_pass_qty取彩码数量lb_qty；
            mesWpContext.setNumeric("lbwp_pass_qty", lbInfo.getNumeric("lb_qty"));
            // ii. 自动入库；
            this.createMoSin(mesWpContext);
        }
    }

    private void createMoSin(DataRow lbReportPrams) {
        // 插入mes_mo_sin表 和 mes_mo_sin_lb 表
        DataRow moInfo = lbReportPrams.getObject("mo_info", DataRow.class);

        // 是否自动入库
        DataRow moTpRow = this.selMoTpMasInfo(moInfo);
        // A missing tp row or auto_in = "n" skips stock-in entirely. Any other auto_in value goes
        // on to insert.
        if (moTpRow == null || "n".equals(moTpRow.getString("auto_in"))) {
            // 不自动入库时不生成入库单
            return;
        }

        // 生产参数
        String mesp0102 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0102", false);

        // 彩码信息
        DataRow lbInfo = lbReportPrams.getObject("lb_info", DataRow.class);

        // 欲入库数量
        BigDecimal lbwpPassQty = lbReportPrams.getNumeric("lbwp_pass_qty");

        // 入库单表
        DataRow moSinParams = new DataRowImpl();
        moSinParams.setObject("org_code", moInfo.getString("org_code"));

        // bs_dn_rule 编码规则
        DataRow params = new DataRowImpl();
        params.setString("org_code", moInfo.getString("org_code"));
        params.setString("dn_rule_code", "MES_MO_SIN_CODE");

        // 入库单号  	sin_code
        String sinCode = bsService.createCode(params);
        moSinParams.setObject("sin_code", sinCode);
        // 入库操作者	sin_user
        moSinParams.setObject("sin_user", requestHelper.getUser().getUserCode());
        // 入库时间	sin_date
        moSinParams.setObject("sin_date", masterDaoHelper.getServerDateTime());
        // 生产指令	mo_code
        moSinParams.setObject("mo_code", moInfo.getString("mo_code"));
        // The stock-in quantity is the label's wp_pass_qty plus the pass quantity for this submit.
        // For example, 10 + 5 = 15. The same value goes to both the header and the label detail
        // row.
        BigDecimal qtys =NumberUtils.add(lbInfo.getNumeric("wp_pass_qty"), lbwpPassQty);
        // 入库量	sin_lb_qty
        moSinParams.setObject("sin_lb_qty", qtys);
        // 入库类型	ro_type_code
        moSinParams.setObject("ro_type_code", mesp0102);
        // 入库状态	sin_stat
        moSinParams.setObject("sin_stat", 1);
        // 入库仓库	store_code
        DataRow moTpMasRow = this.selMoTpMasInfo(moInfo);
        moSinParams.setObject("store_code", moTpMasRow.getString("autoin_store_code"));
        // The header is inserted before its detail row, and both use the same org_code and
        // sin_code.
        masterDaoHelper.insertTable("mes_mo_sin", moSinParams);

        // 添加入库单包装明细
        // 生产组织 org_code
        // 入库单号 sin_code
        // 彩码 	lb_code
        // 包装类型 lbtype_code
        // 码包类型 lb_lpn_type
        // 彩码数量 lb_qty
        // 包装成套标记 	wp_rs
        // 生产指令 	mo_code
        DataRow moSinLbParams = new DataRowImpl();
        moSinLbParams.setObject("org_code", moInfo.getString("org_code"));
        moSinLbParams.setObject("sin_code", sinCode);
        moSinLbParams.setObject("lb_code", lbInfo.getString("lb_code"));
        moSinLbParams.setObject("lbtype_code", lbInfo.getString("lbtype_code"));
        moSinLbParams.setObject("lb_lpn_type", 1);
        moSinLbParams.setObject("lb_qty", qtys);
        moSinLbParams.setObject("wp_rs", 1);
        moSinLbParams.setObject("mo_code", moInfo.getString("mo_code"));
        masterDaoHelper.insertTable("mes_mo_sin_lb", moSinLbParams);
    }

    private DataRow selMoTpMasInfo(DataRow moInfo) {
        DataRow moTpParam = new DataRowImpl();
        moTpParam.setString("org_code", moInfo.getString("org_code"));
        moTpParam.setString("mo_code", moInfo.getString("mo_code"));
        moTpParam.setString("tp_code", moInfo.getString("tp_code"));
        DataRow moTpMasRow = checkHelper.checkData("bs_mo_tp_mas", moTpParam, 1L);
        return moTpMasRow;
    }

    /**
     * 取生产批次-工序-零包装实绩(支持多个)和新老账批
     */
    public void addlbwpRp(DataRow mesWpContext) {
        // Returns with no writes when no performance rows were submitted.
        if (mesWpContext.notExistsOrIsEmpty("lbwp_rps")) {
            return;
        }
        // <变量>实绩信息
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // <变量>彩码数据
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        // 生产批次-工序-零包装实绩
        DataTable lbwpRpDataTable = mesWpContext.getObject("lbwp_rps", DataTable.class);
        // 包装彩码列表(支持多个彩码)
        List<DataRow> allLbs = getFinalLbList(mesWpContext, true, true);
        List<DataRow> mesMoLbwpRps = new ArrayList<>();
        // seq
        long seq = 1L;
        for (DataRow lbwpRpDataRow : lbwpRpDataTable.getRows()) {
            lbwpRpDataRow.setString("org_code", mesWpContext.getString("org_code"));
            lbwpRpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));

            // Account-lot validation runs only when both the new and old codes are present. The
            // literal text "undefined" counts as absent.
            if (lbwpRpDataRow.existsAndNotEmpty("is_chg_part") && "y".equals(lbwpRpDataRow.getString("is_chg_part"))) {
                if (lbwpRpDataRow.existsAndNotEmpty("nacclb_code") &&
                        lbwpRpDataRow.existsAndNotEmpty("oacclb_code") &&
                        !"undefined".equals(lbwpRpDataRow.getString("nacclb_code")) &&
                        !"undefined".equals(lbwpRpDataRow.getString("oacclb_code"))) {
                    // accLbCheck requires lb_code along with the other keys it checks, so the
                    // context label code is put on the row before the call.
                    lbwpRpDataRow.setString("lb_code", lbInfo.getString("lb_code"));
                    DataRow returnRow = accLbCheck(lbwpRpDataRow);

                    DataTable dataTable = returnRow.getObject("mes_mo_lb_acclb", DataTable.class);
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", mesWpContext.getString("org_code"));
                    dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                    dataRow.setString("lbwp_id", lbInfo.getString("lbwp_id"));
                    dataRow.setString("nacclb_code", lbwpRpDataRow.getString("nacclb_code"));
                    this.acclbUpdated(dataRow, dataTable);
                }
            }

            for (DataRow mesMoLbDataRow : allLbs) {
                DataRow mesMoLbwpRpDataRow = DataRowImpl.create();
                // Every field of the performance row is copied first. The keys set below then
                // override the copied values for this label.
                mesMoLbwpRpDataRow.addAll(lbwpRpDataRow);
                mesMoLbwpRpDataRow.setString("org_code", mesWpContext.getString("org_code"));
                mesMoLbwpRpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                mesMoLbwpRpDataRow.setString("lb_code", mesMoLbDataRow.getString("lb_code"));
                mesMoLbwpRpDataRow.setString("lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                mesMoLbwpRpDataRow.setLong("seq", seq);
                mesMoLbwpRpDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                mesMoLbwpRps.add(mesMoLbwpRpDataRow);
            }
            // seq advances once per performance row, not once per label. With 2 performance rows
            // and 3 labels, 6 rows are written with seq 1,1,1,2,2,2.
            seq++;
        }
        // Nothing is inserted when no label rows were produced, for example when the label list is
        // empty.
        if (mesMoLbwpRps.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_rp", mesMoLbwpRps);
        }
    }

    /**
     * 检查新旧账批(旧账批须存在，新账批须匹配管码关系)
     *
     * @param params {org_code, mo_code, oacclb_code, nacclb_code, lb_code}
     * @return 旧账批信息
     */
    public DataRow accLbCheck(DataRow params) {
        // All five keys must be present; oacclb_code selects the existing link, and nacclb_code is
        // the lot being validated.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "oacclb_code", "nacclb_code", "lb_code"}, 3L);

        // 取旧账批对应的生产批次-账批关系
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code"));

        dataRow.setString("lb_code", params.getString("lb_code"));
        dataRow.setString("acclb_code", params.getString("oacclb_code"));

        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date\n" +
                " from mes_mo_lb_acclb\n" +
                "  where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and acclb_code =:acclb_code";
        DataTable dataTable = masterDaoHelper.select(acclbSql, dataRow);
        // The old account lot must already be linked to this org, MO and label, otherwise the scan
        // is rejected.
        if (dataTable.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "mo_code", "acclb_code"}));
        }

        for (DataRow mesMoLbAcclbDataRow : dataTable.getRows()) {
            DataRow accLb = DataRowImpl.create();
            accLb.setString("org_code", params.getString("org_code"));
            accLb.setString("acclb_code", params.getString("nacclb_code"));
            accLb.setString("bs_mo_lb_stdacc_id", mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id"));

            //管码关系存在性验证  是否匹配管码关系(取子码类型、来源)
            String sql = "select blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, b.bs_mo_lb_stdacc_id, b.org_code, b.mo_code, b.mo_tpwp_id, b.sub_lbtype_code, b.sub_lbrule_code, b.olbrule_code, b.lb_cnt, b.label_temp_code, b.is_chk_ootime, b.is_inside_lb, b.is_chk_tfcmp, b.cust_code, b.mtrl_code\n" +
                    " from bs_mo_lb_stdacc b\n left join bs_lbtype l on l.org_code = b.org_code and l.lbtype_code = b.sub_lbtype_code\n left join bs_lbrule r on r.org_code = b.org_code and r.lbrule_code = b.sub_lbrule_code\n left join bs_mtrl c on c.org_code = b.org_code and c.mtrl_code = b.mtrl_code\n" +
                    " left join bs_olbrule o on o.org_code = b.org_code and o.olbrule_code = b.olbrule_code\n left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n" +
                    " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = b.mo_tpwp_id\n left join bs_wp wp on bmt.org_code = wp.org_code and bmt.wp_code = wp.wp_code\n" +
                    "where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id and bs_mo_lb_stdacc_id =:bs_mo_lb_stdacc_id";
            // Binds org_code, mo_code, mo_tpwp_id and bs_mo_lb_stdacc_id from the old link row.
            // The new lot is therefore checked against the same standard-account setting the old
            // lot used.
            DataTable bsMoLbStdaccDataTable = masterDaoHelper.select(sql, mesMoLbAcclbDataRow);
            if (bsMoLbStdaccDataTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1117", params.getString("nacclb_code")));
            }
            if (bsMoLbStdaccDataTable.isNotEmpty()) {
                // 前检查
                DataRow moInfo = checkHelper.checkData("bs_mo", params, 1);
                for (DataRow bsMoLbStdAcclb : bsMoLbStdaccDataTable.getRows()) {
                    // phase_code is copied onto each setting because the per-setting check reads
                    // it to look up mesp0125.
                    bsMoLbStdAcclb.setString("phase_code", moInfo.getString("phase_code"));
                }
                List<String> errorMsgs = new ArrayList<>();
                // accLb is built fresh for each link row. The check overwrites its org_code and
                // mo_code and may write mtrl_code and mtrl_name into it.
                List<DataRowImpl> bsMoLbStdaccDataRows = this.checkBsMoLbStdacc(bsMoLbStdaccDataTable.getRows(), accLb, errorMsgs);
                // Throws only when no setting passed, and shows the first collected message. One
                // passing setting is enough to accept the new account lot.
                if (bsMoLbStdaccDataRows.size() == 0 && errorMsgs.size() > 0) {
                    throw new BusinessException(errorMsgs.get(0));
                }
            }
        }
        // Returns the old lot's link rows, not the settings that passed.
        DataRow returnRow = DataRowImpl.create();
        returnRow.setObject("mes_mo_lb_acclb", dataTable);
        return returnRow;
    }

    /**
     * 账批检查
     *
     * @param bsMoLbStdaccDataRows 管码关系设定表
     * @param accLb                账批号
     * @param errorMsgs            错误信息
     * @return 账批检查通过的管码关系设定
     */
    public List<DataRowImpl> checkBsMoLbStdacc(List<DataRowImpl> bsMoLbStdaccDataRows, DataRow accLb, List<String> errorMsgs) {
        List<DataRowImpl> bsMoLbStdaccFormList = new ArrayList<>();
        // A single setting is checked without a catch, so its BusinessException reaches the caller
        // directly and errorMsgs stays empty. With several settings, each is tried in order. A
        // failure adds its message to errorMsgs, and the first setting that passes is returned as
        // the only element. If none pass, the list comes back empty.
        if (bsMoLbStdaccDataRows.size() == 1) {
            DataRow bsMoLbStdaccForm = bsMoLbStdaccDataRows.get(0);
            this.checkBsMoLbStdacc(bsMoLbStdaccForm, accLb);
            return bsMoLbStdaccDataRows;
        } else {
            for (DataRowImpl bsMoLbStdaccDataRow : bsMoLbStdaccDataRows) {
                boolean check = true;
                try {
                    this.checkBsMoLbStdacc(bsMoLbStdaccDataRow, accLb);
                } catch (Exception e) {
                    check = false;
                    errorMsgs.add(e.getMessage());
                }
                if (check) {
                    bsMoLbStdaccFormList.add(bsMoLbStdaccDataRow);
                    // Stops at the first passing setting, so later settings are neither checked
                    // nor add messages, even when earlier ones failed.
                    break;
                }
            }
        }

        return bsMoLbStdaccFormList;
    }

    /**
     * Throws a BusinessException at the first rule that fails. On success, material code and name
     * may be written into accLb.
     */
    private void checkBsMoLbStdacc(DataRow bsMoLbStdaccDataRow, DataRow accLb) {
        accLb.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        accLb.setString("mo_code", bsMoLbStdaccDataRow.getString("mo_code"));
        // 实绩被包装物料
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        dataRow.setString("lb_code", accLb.getString("acclb_code"));
        String sql = "select m.org_code, m.mo_code, m.lb_code, b.prod_code, t.prod_name, m.new_lb_code, m.is_wp_cmp  from mes_mo_lb m\n" +
                " left join bs_mo b on m.org_code = b.org_code and m.mo_code = b.mo_code\n" +
                " left join vi_bs_prod t on b.prod_code = t.prod_code and b.org_code = t.org_code\n" +
                " where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc, m.global_id desc";

        // Rows are ordered newest first (created_date, then global_id), so get(0) below is the
        // latest label record for this account lot.
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);

        //更新验证存在性  验证新/旧账批是否存在彩码实绩和是否允许包装成品
        // 内包彩码且匹配原有彩码时，彩码必须存在
        String isInsideLb = bsMoLbStdaccDataRow.getString("is_inside_lb");
        // An inside label that matches an existing label (lb_crt_type 3) must already exist in
        // mes_mo_lb.
        if ("y".equals(isInsideLb) && bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3) {
            if (dataTable.isEmpty()) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "lb_code"}));
            }
        }
        // 允许包装成品验证
        //当允许包装成品=是，验证账批彩码(mes_mo_lb)状态：是否存在合法的彩码且彩码未完工且彩码未被替换 否则提示“”无法使用账批号XXX（mes_mo_lb考核）&& 验证是否有被包装物料、若存在提示“账批号XXX已被包装（mes_mo_lb考核）" 若不存在、执行下一步
        String isChkTfcmp = bsMoLbStdaccDataRow.getString("is_chk_tfcmp");
        // When set, the lot must have a label record whose is_wp_cmp is not "n" and whose
        // new_lb_code is empty. When the setting has a material, the lot's product must also equal
        // it.
        if ("y".equals(isChkTfcmp)) {
            if (!dataTable.isNotEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1072", accLb.getString("acclb_code")));
            } else {
                DataRow existAccLbForm = dataTable.get(0);
                if ("n".equals(existAccLbForm.getString("is_wp_cmp"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0876", existAccLbForm.getString("lb_code")));
                }
                if (existAccLbForm.existsAndNotEmpty("new_lb_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0877", existAccLbForm.getString("lb_code")));
                }
                // 有无被包装物料(同样名称规格的零件编号，跟换过后还是可以进行工序报工)
                if (bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code") && !existAccLbForm.getString("prod_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0878", existAccLbForm.getString("lb_code")));
                }
            }
        }

        // 子码包装类型
        // 判断是否存在对应的旧账批彩码
        if (bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3) { //匹配原有彩码, 取账批(新账批)对应物料的彩码规则验证
            if (bsMoLbStdaccDataRow.existsAndNotEmpty("olbrule_code")) {
                dataRow = DataRowImpl.create();
                dataRow.setString("aorg_code", bsMoLbStdaccDataRow.getString("org_code"));
                dataRow.setString("aolbrule_code", bsMoLbStdaccDataRow.getString("olbrule_code"));
                dataRow.setString("alabel_id", accLb.getString("acclb_code"));
                bsService.bsCheckOllabel(dataRow);
            }
        } else {
            // 取新旧账批信息
            String acclbSql = "select m.*, b.sub_lbtype_code, b.mo_tpwp_id acc_mo_tpwp_id from mes_mo_lb_acclb m\n" +
                    "left join bs_mo_lb_stdacc b on m.bs_mo_lb_stdacc_id = b.bs_mo_lb_stdacc_id\n where m.org_code =:org_code and m.mo_code =:mo_code and m.acclb_code =:acclb_code";
            DataRow mesMoLbAcclbDataRow = masterDaoHelper.selectOne(acclbSql, accLb);
            if (null == mesMoLbAcclbDataRow) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "mo_code", "acclb_code"}));
            }
            // 子码包装类型验证
            if (!mesMoLbAcclbDataRow.getString("sub_lbtype_code").equals(bsMoLbStdaccDataRow.getString("sub_lbtype_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0879", mesMoLbAcclbDataRow.getString("acclb_code"), mesMoLbAcclbDataRow.getString("sub_lbtype_code")));
            }
            // 生产参数
            int mesp0125 = bsPhasePrmService.getInt(bsMoLbStdaccDataRow.getString("org_code"), bsMoLbStdaccDataRow.getString("phase_code"), "mesp0125", false);
            // Only when mesp0125 is 2 must the lot also have been packed at the same MO process
            // and under the same setting id.
            if (mesp0125 == 2) {
                // 生产指令下包装工序不匹配
                if (!bsMoLbStdaccDataRow.getString("mo_tpwp_id").equals(mesMoLbAcclbDataRow.getString("acc_mo_tpwp_id"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1210", mesMoLbAcclbDataRow.getString("acclb_code"), bsMoLbStdaccDataRow.getString("chk_wp_code")));
                }
                // 未按照管码设置包装
                if (!mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id").equals(bsMoLbStdaccDataRow.getString("bs_mo_lb_stdacc_id"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1129", mesMoLbAcclbDataRow.getString("acclb_code")));
                }
            }
        }

        String isChkOotime = bsMoLbStdaccDataRow.getString("is_chk_ootime");
        if ("y".equals(isChkOotime)) {
            //检查生产批次-工序-账批-关系实绩
            //若 mes_mo_lb_acclb 不存在 提示 "XX不存在于mes_mo_lb_acclb,无法查询对应的实绩"， 存在、执行下一步
            //若 mes_mo_lb_accllb.lb_code 不为空，提示 "XXX被彩码：YYY使用，无法重用"，  为空、执行下一步
            // 取账批信息
            DataTable mesMoLbAcclbDataTable = this.getAcclbInfo(bsMoLbStdaccDataRow.getString("org_code"), accLb.getString("acclb_code"));
            // An account lot with no link rows is accepted only for lb_crt_type 3. A link row
            // carrying an lb_code means the lot is already used, and the first such code is
            // reported.
            if (mesMoLbAcclbDataTable.isEmpty() && bsMoLbStdaccDataRow.getInt("lb_crt_type") != 3) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "acclb_code"}));
            } else if (mesMoLbAcclbDataTable.isNotEmpty()) {
                List<String> lbCodeList = mesMoLbAcclbDataTable.stream().filter(mesMoLbAcclb -> mesMoLbAcclb.existsAndNotEmpty("lb_code")).map(mesMoLbAcclb -> mesMoLbAcclb.getString("lb_code")).collect(Collectors.toList());
                if (lbCodeList.size() > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1237", accLb.getString("acclb_code"), lbCodeList.get(0)));
                }
            }
        }

        // 有无被包装物料   只有是内包时，提示被包装物料
        if ("y".equals(isInsideLb) && bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code")) {
            //前端扫内箱号、在某些情况下，特定账批的物料编码与内部彩码下mes_mo_lb的物料编码会不一致，故去内部彩码so单是否存在该物料编码
            boolean checkMtrl = false;
            // The material is accepted from the first source that matches: the mes_mo_lb product,
            // then bs_lpn_stock by lpn, then the MN tree lpn material.
            List<DataRowImpl> list = dataTable.stream().filter(data -> data.getString("prod_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))).collect(Collectors.toList());
            if (list.size() > 0) {
                checkMtrl = true;
            } else {
                // 取bs_lpn_stock中
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
                dataRow.setString("lpn", accLb.getString("acclb_code"));
                DataRow bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 0);
                // A null stock row counts as no match and falls through to the MN lookup.
                if (null != bsLpnStockDataRow && bsLpnStockDataRow.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))) {
                    checkMtrl = true;
                } else {
                    // 取mn信息中
                    sql = "select b.mtrl_code from bs_mn_sn_tree a\n" +
                            " left join bs_mn_lpn b on a.mn_inc = b.mn_inc where a.lpn =:lpn and b.org_code =:org_code";
                    // Reuses dataRow, which holds org_code and lpn, as the bind parameters.
                    dataTable = masterDaoHelper.select(sql, dataRow);
                    if (dataTable.isNotEmpty()) {
                        boolean anyMatch = dataTable.stream().anyMatch(obj -> obj.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code")));
                        if (anyMatch) {
                            checkMtrl = true;
                        }
                    }
                }
            }
            if (!checkMtrl) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0881", accLb.getString("acclb_code"), bsMoLbStdaccDataRow.getString("mtrl_code")));
            }

        }

        // 重新写入物料信息
        if (dataTable.isNotEmpty()) {
            DataRow existAccLbForm = dataTable.get(0);
            if (null != existAccLbForm) {
                accLb.setString("mtrl_code", existAccLbForm.getString("prod_code"));
                accLb.setString("mtrl_name", existAccLbForm.getString("prod_name"));
            }
        }
        if (accLb.notExistsOrIsEmpty("prod_code") && accLb.notExistsOrIsEmpty("prod_name") && bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code")) {
            DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", bsMoLbStdaccDataRow, 1L);
            accLb.setString("mtrl_code", bsMtrlDataRow.getString("mtrl_code"));
            accLb.setString("mtrl_name", bsMtrlDataRow.getString("mtrl_name"));
        }

    }

    /**
     * Matches on org and account lot only, across every MO, unlike the per-MO lookup in
     * checkBsMoLbStdacc.
     */
    private DataTable getAcclbInfo(String orgCode, String acclbCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("acclb_code", acclbCode);
        String acclbSql = "select m.* from mes_mo_lb_acclb m\n" +
                "  where m.org_code =:org_code and m.acclb_code =:acclb_code";
        return masterDaoHelper.select(acclbSql, dataRow);
    }

    /**
     * Rebinds the lots on the old carrier to nacclb_code and records every affected row in
     * mes_mo_lbwp_acclb under lbwp_id. A single seq counter runs across both the scanned rows and
     * their sibling rows, so seq values never repeat within one call.
     */
    private void acclbUpdated(DataRow params, DataTable mesMoLbAcclbDataTable) {
		String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
		String lbwpId = params.getString("lbwp_id");
        String nacclbCode = params.getString("nacclb_code");
		List<DataRow> mesMoLbwpAcclbList = new ArrayList<DataRow>();
		long seq=0;
        for (DataRow mesMoLbAcclbDataRow : mesMoLbAcclbDataTable.getRows()) {
			seq = seq+1;
			DataRow mesMoLbwpAcclb = DataRowImpl.create();
			mesMoLbwpAcclb.addAll(mesMoLbAcclbDataRow);
			mesMoLbwpAcclb.setString("lbwp_id", lbwpId);
			mesMoLbwpAcclb.setLong("seq", seq);
			// Only the scanned rows are logged with the new carrier code. Sibling rows added below
			// keep their own acclb_code.
			mesMoLbwpAcclb.setString("acclb_code", nacclbCode);
			mesMoLbwpAcclbList.add(mesMoLbwpAcclb);


			String sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark\n" +
					" from mes_mo_lb_acclb\n" +
					" where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and acclb_code <>:acclb_code ";
			// The scanned row itself supplies the bind values, so this finds rows for the same lot
			// and process that sit on carriers other than this row's own.
			DataTable  dataTable = masterDaoHelper.select(sql, mesMoLbAcclbDataRow);
			//如果新旧不同，则移库
			if (dataTable.isNotEmpty()) {//获取新旧不一致的acclb关联的其他lbcode
				for (DataRow otherMesMoLbwpAcclb : dataTable.getRows()) {
					seq = seq + 1;
					DataRow addMesMoLbwpAcclb = DataRowImpl.create();
					addMesMoLbwpAcclb.addAll(otherMesMoLbwpAcclb);
					addMesMoLbwpAcclb.setString("lbwp_id", lbwpId);
					addMesMoLbwpAcclb.setLong("seq", seq);
					mesMoLbwpAcclbList.add(addMesMoLbwpAcclb);
				}
			}

			// Unbinds the old carrier row by clearing lb_code and mo_tpwp_id and setting is_use to
			// n. The old_ fields hold the values as they were read.
			DataRow update = DataRowImpl.create();
			update.setObject("old_mo_acclb_id", mesMoLbAcclbDataRow.getObject("mo_acclb_id"));
			update.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
			update.setObject("old_mo_tpwp_id", mesMoLbAcclbDataRow.getObject("mo_tpwp_id"));
			update.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));
			update.setString("lb_code", null);
			update.setString("mo_tpwp_id", null);
			update.setString("is_use", "n");
			masterDaoHelper.updateTable("mes_mo_lb_acclb", update);
		}





		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", orgCode);
		dataRow.setString("mo_code", moCode);
		dataRow.setString("acclb_code", nacclbCode);
		String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark\n" +
				" from mes_mo_lb_acclb \n" +
				"  where org_code =:org_code and mo_code =:mo_code and acclb_code =:acclb_code and lb_code is null and is_use = 'n'";
		// This runs after the unbind loop. It picks up idle rows of the new carrier code (no lot,
		// is_use n) so they can be reused before any new row is inserted.
		DataTable dataTable = masterDaoHelper.select(acclbSql, dataRow);

		for (DataRow mesMoLbAcclbDataRow : mesMoLbAcclbDataTable.getRows()) {
			if (dataTable.isNotEmpty()){//可重复利用旧条码绑定
				// remove(0) consumes the idle row, so each one is rebound at most once. Once the
				// idle rows run out, the remaining lots fall through to inserts.
				DataRow newMesMoLbAcclb = dataTable.remove(0);

				DataRow update = DataRowImpl.create();
				update.setObject("old_mo_acclb_id", newMesMoLbAcclb.getObject("mo_acclb_id"));
				update.setObject("old_lb_code", newMesMoLbAcclb.getObject("lb_code"));
				update.setObject("old_mo_tpwp_id", newMesMoLbAcclb.getObject("mo_tpwp_id"));
				update.setObject("old_is_use", newMesMoLbAcclb.getObject("is_use"));
				update.setString("lb_code", mesMoLbAcclbDataRow.getString("lb_code"));
				update.setString("mo_tpwp_id", mesMoLbAcclbDataRow.getString("mo_tpwp_id"));
				update.setString("is_use", "y");
				masterDaoHelper.updateTable("mes_mo_lb_acclb", update);
			}
			else {//新创建acclb
				DataRow add = DataRowImpl.create();
				add.setString("mo_acclb_id", uuidHelper.next());
				add.setString("org_code", mesMoLbAcclbDataRow.getString("org_code"));
				add.setString("mo_code", mesMoLbAcclbDataRow.getString("mo_code"));
				add.setString("acclb_code", nacclbCode);
				add.setString("bs_mo_lb_stdacc_id", mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id"));
				add.setString("lb_code", mesMoLbAcclbDataRow.getString("lb_code"));
				add.setString("mo_tpwp_id", mesMoLbAcclbDataRow.getString("mo_tpwp_id"));
				add.setString("is_use", "y");
				add.setString("is_print", "n");
				masterDaoHelper.insertTable("mes_mo_lb_acclb", add);
			}
		}

		// If the table had no rows, the list is empty and the batch insert is skipped.
		if (mesMoLbwpAcclbList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_acclb", mesMoLbwpAcclbList);
		}
	}

    /**
     * The start code is always added before the query, so the list holds at least that code even
     * when no rows match. Each returned code is then expanded the same way, depth first.
     */
    private void getTflbByStartLb(String orgCode, String moCode, String startLbCode,
			List<String> tfLbCodes) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", orgCode);
		dataRow.setString("mo_code", moCode);
		dataRow.setString("lb_code", startLbCode);
		tfLbCodes.add(startLbCode);
		String sql = "select lb_code from mes_mo_tflb where org_code =:org_code and mo_code =:mo_code and lb_code =:new_lb_code";
		DataTable dataTable = masterDaoHelper.select(sql, dataRow);
		if (dataTable.isNotEmpty()) {
			for (DataRowImpl mesMoTflb : dataTable.getRows()) {
				String lbCode = mesMoTflb.getString("lb_code");
				getTflbByStartLb(orgCode, moCode, lbCode, tfLbCodes);
			}
		}
	}

    /**
     * Rejects a new carrier code when the old carrier is missing, when the new code breaks the old
     * carrier type's label rule, or when the code is already used and is_chk_ootime is y. Returns
     * the old carrier row.
     */
    private DataRow checkNewAcclbCode(DataRow mesWpContext) {
		// 检查新载具编码
		checkHelper.checkParams(mesWpContext, new String[] { "org_code", "mo_code", "oacclb_code", "nacclb_code", "lb_code" }, 3L);
		// 1.判断旧载具是否存在，如果存在，取出旧载具rule
		String sql = "select a.*, lt.olbrule_code from mes_mo_lb_acclb a\n" +
				" left join bs_lbtype lt on a.acclbtype_code = lt.lbtype_code and a.org_code = lt.org_code\n" +
				" where a.org_code =:org_code and a.mo_code =:mo_code and a.acclb_code =:oacclb_code";
		DataRow mesMoLbAcclbDataRow = masterDaoHelper.selectOne(sql, mesWpContext);
		if (null == mesMoLbAcclbDataRow) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(mesWpContext, new String[] { "org_code", "mo_code", "oacclb_code" }));
		}
		// The label rule is checked only when the old carrier's type has an olbrule_code.
		if (mesMoLbAcclbDataRow.existsAndNotEmpty("olbrule_code")) {// 判断旧载具是否设置规则
			// 3.判断新载具编码是否符合旧载具的规则
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("aorg_code", mesMoLbAcclbDataRow.getString("org_code"));
			dataRow.setString("aolbrule_code", mesMoLbAcclbDataRow.getString("olbrule_code"));
			dataRow.setString("alabel_id", mesWpContext.getString("nacclb_code"));
			bsService.bsCheckOllabel(dataRow);
		}
		// 4.检查新载具编号是否被使用
		String queryForNewLb = "select * from mes_mo_lb_acclb\n" +
				" where org_code =:org_code and acclb_code =:nacclb_code ";
		DataTable dataTable = masterDaoHelper.select(queryForNewLb, mesWpContext);
		if (dataTable.isNotEmpty()) {// 若是否检查出站时间为Y，则新载具不可使用已使用过的载具
			// Only the first existing row decides the is_chk_ootime setting. isChkOotime throws if
			// no bs_mo_lb_stdacc row matches.
			DataRow mesMoLbAcclbExist = dataTable.get(0);
			String isChkOotime = isChkOotime(mesMoLbAcclbExist.getString("org_code"), mesMoLbAcclbExist.getString("mo_code"),
					mesMoLbAcclbExist.getString("acclbtype_code"));
			if ("y".equals(isChkOotime) && null != mesMoLbAcclbExist) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0512", new Object[] { mesWpContext.getString("nacclb_code"), mesMoLbAcclbExist.getString("lb_code") }));
			}
		}
		return mesMoLbAcclbDataRow;
	}

    /**
     * Any check_type other than "old", including null, runs the new-carrier check.
     */
    public DataRow acclbCodeCheck(DataRow mesWpContext) {
		String checkType = mesWpContext.getString("check_type");
		if ("old".equals(checkType)) {
			return checkOldAcclbCode(mesWpContext);
		}
		else {
			return checkNewAcclbCode(mesWpContext);
		}
	}

    private DataRow checkOldAcclbCode(DataRow mesWpContext) {
		// 检查载具编码
		checkHelper.checkParams(mesWpContext, new String[] { "org_code", "mo_code", "oacclb_code", "lb_code" }, 3L);
		// 1.检查旧载具编号是否存在
		String sql = "select * from mes_mo_lb_acclb\n" +
				" where org_code =:org_code and mo_code =:mo_code and acclb_code =:oacclb_code ";
		DataRow mesMoLbAcclbDataRow = masterDaoHelper.selectOne(sql, mesWpContext);
		if (null == mesMoLbAcclbDataRow) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(mesWpContext, new String[] { "org_code", "mo_code", "oacclb_code" }));
		}
		// 2.载具绑定的批次与当前批次一致时通过
		if (mesWpContext.getString("lb_code").equals(mesMoLbAcclbDataRow.getString("lb_code"))) {
			return mesMoLbAcclbDataRow;
		}
		// 3.否则根据载具绑定的批次取得转换批次，判断当前批次是否在其中
		List<String> tfLbCodes = new ArrayList<String>();
		getTflbByStartLb(mesMoLbAcclbDataRow.getString("lb_code"), tfLbCodes);
		// The scanned lot also passes when it appears in the transformation list built from the
		// carrier's bound lot.
		if (tfLbCodes.contains(mesWpContext.getString("lb_code"))) {
			return mesMoLbAcclbDataRow;
		}
		throw new BusinessException(messageHelper.getAsFormat("mes.msg.0513", new Object[] { mesWpContext.getString("oacclb_code"), mesWpContext.getString("lb_code") }));
	}

    private void getTflbByStartLb(String startLbCode, List<String> tfLbCodes) {
	}

    private String isChkOotime(String orgCode, String moCode, String acclbtypeCode) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", orgCode);
		dataRow.setString("mo_code", moCode);
		dataRow.setString("sub_lbtype_code", acclbtypeCode);
		String sql = "select is_chk_ootime from bs_mo_lb_stdacc\n" +
				" where org_code =:org_code and mo_code =:mo_code and sub_lbtype_code =:sub_lbtype_code";
		DataRow bsMoLbStdaccDataRow = masterDaoHelper.selectOne(sql, dataRow);
		if (null == bsMoLbStdaccDataRow) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(dataRow, new String[] { "org_code", "mo_code", "sub_lbtype_code" }));
		}
		return bsMoLbStdaccDataRow.getString("is_chk_ootime");
	}

    /**
     * Raises an exce_025 alarm once this process's NG count reaches the threshold. Nothing happens
     * unless ctn_ng_qty or mesp0110 is above zero.
     */
    private void monitorNg(DataRow mesWpContext) {
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		BigDecimal mesP0110 = bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0110", false);
		if (NumberUtils.greater(mesP0110, BigDecimal.ZERO) || NumberUtils.greater(wpInfo.getNumeric("ctn_ng_qty"), BigDecimal.ZERO)) {
			DataRow oldBsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
			String sql = "select wp_ngqty_seq from bs_mo_prog_wp\n" +
					" where org_code =:org_code and mo_code =:mo_code and seq =:seq";
			DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, oldBsMoProgWpDataRow);
			// 获取NG数
			BigDecimal maxCount = BigDecimal.ZERO;
			// ctn_ng_qty takes precedence over mesp0110. For example, with ctn_ng_qty 3 and
			// mesp0110 5 the threshold is 3, so wp_ngqty_seq 3 raises the alarm. With ctn_ng_qty 0
			// the threshold is 5.
			if (NumberUtils.greater(wpInfo.getNumeric("ctn_ng_qty"), BigDecimal.ZERO)) {// 网点工序刷材包报废NG数判断
				maxCount = wpInfo.getNumeric("ctn_ng_qty");
			}
			else {// mesp0110 NG报警阀值
				maxCount = mesP0110;
			}
			// 达到NG数产生报警信息
			if (NumberUtils.greaterEqual(bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"), maxCount)) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", mesWpContext.getString("org_code"));
				dataRow.setString("exce_code", "exce_025");
				
				sql = "select 1 from bs_exce where org_code =:org_code and exce_code =:exce_code";
				// The alarm is skipped when exce_025 is not defined for the org.
				if(!masterDaoHelper.hasData(sql, dataRow)) {
					return; 
				}
				
				dataRow.setString("doc_code", moInfo.getString("mo_code"));
				dataRow.setString("wp_code", wpInfo.getString("wp_code"));
				dataRow.setInt("exce_hand_stat", 0);
				sql = "select 1 from bs_exce_handle\n" + 
						" where org_code =:org_code and doc_code =:doc_code and wp_code =:wp_code and exce_code =:exce_code and exce_hand_stat =:exce_hand_stat";
				// An open handling row (exce_hand_stat 0) for the same mo, process and exception
				// blocks a duplicate alarm.
				if (masterDaoHelper.hasData(sql, dataRow)) {
					return;
				}
				DataRow bsExceHandleDto = DataRowImpl.create();
				bsExceHandleDto.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
				bsExceHandleDto.setString("org_code", mesWpContext.getString("org_code"));
				bsExceHandleDto.setString("doc_code", moInfo.getString("mo_code"));
				bsExceHandleDto.setString("exce_code", "exce_025");
				bsExceHandleDto.setString("wp_code", wpInfo.getString("wp_code"));

				bsExceHandleDto.setString("pl_code", moInfo.getString("pl_code"));
				bsExceHandleDto.setString("wu_code", mesWpContext.getString("wu_code"));
				bsExceHandleDto.setString("dev_code", mesWpContext.getString("dev_code"));

				bsExceHandleDto.setInt("exce_hand_stat", 0);
				bsExceHandleDto.setNumeric("exce_hand_value", bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"));
				bsExceHandleDto.setString("mtrl_code", moInfo.getString("prod_code"));
				bsExceHandleDto.setInt("exce_src", 0);
				bsExceHandleDto.setString("exce_info",messageHelper.getAsFormat("mes.msg.1107", new Object[] { maxCount }));
				masterDaoHelper.insertTable("bs_exce_handle", bsExceHandleDto);
			}
		}
	}

    /**
     * Routes unfinished NG lots to the NG disposal station by building a context with wp_rs 1 and
     * submitting it. Processes set to auto-dispose or auto-scrap are left alone.
     */
    private void autoRp(DataRow mesWpContext) {
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		
		if("y".equals(wpInfo.getString("is_ngdeal_wp"))) {//该工位设置自动处置
			return;
		}
		
		if("y".equals(wpInfo.getString("is_auto_scrap"))) {//该设置自动报废
			return;
		}
		
		List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);
		
		// A lot qualifies only when final_rs is 0, it is not process-complete, its quantity is
		// above zero and it is not marked for auto-scrap.
		List<DataRow> ngLbs = finalLbList.stream() .filter(l -> (l.getInt("final_rs")==0 && 
													"n".equals(l.getString("is_wp_cmp")) && NumberUtils.greater(l.getNumeric("lb_qty"), BigDecimal.ZERO)&&
													"n".equals(l.getString("ng_is_auto_scrap")))).collect(Collectors.toList());
		
		if(ngLbs.size() < 1) {//没有NG及未制程完成的产品批不处置
			return;
		}

		List<DataRowImpl> bsMoTpwps = masLbScanCheckService.getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
		// Failing to find an NG station is an error, whereas failing to find the step after it
		// (below) only returns.
		if (bsMoTpwps == null || bsMoTpwps.size() < 1) {// 获取不到下一站工位时报错
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0862", new Object[] { ngLbs.get(0).getString("lb_code") }));
		}
		
		DataRow ngWp = bsMoTpwps.get(0);
		// pre_tp_seq carries the current step's sequence into the query. The first branch finds
		// earlier steps (tp_seq not above it), the second finds the first later collection step.
		ngWp.setLong("pre_tp_seq", wpInfo.getLong("tp_seq"));
		
		String sql = "select a.wp_code, b.wp_name, 0 rw from bs_mo_tpstru a\n" + 
				" left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" + 
				" where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq and a.is_pre_pass = 'y'\n" + 
				"union all \n" + 
				"select wp_code, wp_name, rw from (\n" + 
				"select a.wp_code, b.wp_name, row_number() over (order by pre_tp_seq) rw from bs_mo_tpstru a\n" + 
				"  left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" + 
				" where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq and a.tp_seq = (select bmt1.tp_seq from bs_mo_tpstru bmt1\n" + 
				" left join bs_mo_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.mo_code = bmt2.mo_code and bmt1.tp_code = bmt2.tp_code and bmt1.wp_code = bmt2.wp_code\n" + 
				" where bmt1.org_code =:org_code and bmt1.mo_code =:mo_code and bmt1.pre_tp_clct_seq =:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y')\n" + 
				") x where rw = 1";
		DataTable nextWpDataTable = masterDaoHelper.select(sql, ngWp);
		// 检查下一站工位
		bsMoTpwps = nextWpDataTable.getRows();
		// With several candidates, only the one whose wp_code equals the current process is kept.
		if(bsMoTpwps.size() > 1) {
			bsMoTpwps = nextWpDataTable.stream()
					.filter(bsMoTpwp -> wpInfo.getString("wp_code").equals(bsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
			
		}
		// Without exactly one next process, nothing is disposed and no error is raised.
		if (bsMoTpwps == null || bsMoTpwps.size() != 1) {
			return; // 未获取到唯一的下一站工位时不处理
		}
		
		DataRow ngNextWp = bsMoTpwps.get(0);
		
		DataRow rpContext = DataRowImpl.create();
		rpContext.setString("org_code", mesWpContext.getString("org_code"));
		rpContext.setString("mo_code", mesWpContext.getString("mo_code"));
		rpContext.setString("is_lbwp_by_grp", mesWpContext.getString("is_lbwp_by_grp"));
		rpContext.setInt("wp_rs", 1);
		rpContext.setString("wp_code", ngWp.getString("wp_code"));
		rpContext.setString("next_tpwp_code", ngNextWp.getString("wp_code"));
		
		if(mesWpContext.existsAndNotEmpty("cl_code")) {//夹具信息
			rpContext.setString("cl_code", mesWpContext.getString("cl_code"));
		}

        DataTable dataTable = new DataTable();
		for(DataRow curLb : ngLbs) {
			if(curLb.getInt("final_rs")==0) {
				DataRowImpl rpLb = new DataRowImpl();
				rpLb.addAll(curLb);
				rpLb.setInt("cur_rs", rpContext.getInt("wp_rs"));
				rpLb.setInt("final_rs", rpContext.getInt("wp_rs"));
				
				// The judge type defaults to 1 when the lot has none, and the whole lb_qty is
				// judged.
				if(curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
					rpLb.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
				}else {
					rpLb.setInt("lbwp_ng_judge_type", 1);
				}
				
				rpLb.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lb_qty"));
				dataTable.add(rpLb);
			}
		}
		
		rpContext.setObject("cur_lbs", dataTable);
		if(mesWpContext.existsAndNotEmpty("lbwp_qcs")) {
			rpContext.setObject("lbwp_rps", mesWpContext.getObject("lbwp_qcs"));
		}
		this.submit(rpContext);
	}

    private void nextWpNeedMesToSmt(DataRow mesWpContext) {
	}

    /**
     * 新增LB轨道记录。
     * <p>
     * 检查对象：工令lb、新轨道制程lb、下一轨道制程lb、上一轨道制程lb。
     */
    private void addLbTrack(DataRow mesWpContext) {
        // Retest processes never add track rows.
        String isReTestWp = mesWpContext.getString("is_retest_wp");
        if ("y".equals(isReTestWp)) {
            return;
        }
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // Only MOs of phase type 2 are tracked. This makes the phase check below always true.
        if (moInfo.getInt("phase_type") != 2) {
            return;
        }
        /*获取排除未知RS及拆盘板件后的lb*/
        List<DataRow> lbList = getFinalLbList(mesWpContext, true, true);
        // An empty LB list writes nothing.
        if (lbList.size() < 1) {
            return;
        }
        /*bsmosmt*/
        DataRow bsMoSmtDto = null;
        if (moInfo.getInt("phase_type") == 2) {
            DataRow in = DataRowImpl.create();
            in.setString("org_code", moInfo.getString("org_code"));
            in.setString("mo_code", moInfo.getString("mo_code"));
            bsMoSmtDto = checkHelper.checkData("bs_mo_smt", in, 1L);
        }
        // 新轨道制程信息
        DataRow lbTrackWpInfo = null;
        if (mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
            lbTrackWpInfo = mesWpContext.getObject("lb_track_wp_info", DataRow.class);
        }
        // 备用轨道制程信息
        DataRow spareLbTrackWpInfo = null;
        if (mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
            spareLbTrackWpInfo = mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class);
        }
        // 新增轨道记录
        if (null != spareLbTrackWpInfo) {
            List<DataRow> mesMoLbTrackDtos = new ArrayList<>();
            String sql = "select lb_code from mes_mo_lb_track\n" +
                    " where org_code =:org_code" +
                    " and mo_code =:mo_code" +
                    " and lb_code in (:lb_code)" +
                    " and created_date between :before_date and :after_date";

            //任务正反面数量类型  双面
            if (0 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                sql += " and et_side =:et_side";
            } else if (1 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                //任务正反面数量类型  单面
                sql += " and track_num =:track_num";
            }

            DataRow param = DataRowImpl.create();
            param.setString("org_code", moInfo.getString("org_code"));
            param.setString("mo_code", moInfo.getString("mo_code"));
            param.setDate("before_date", moInfo.getDate("created_date"));
            // The window runs from the MO's creation up to one day past server time, so any track
            // row already written for the MO counts as existing.
            param.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            //任务正反面数量类型  双面
            if (0 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                param.setInt("et_side", mesWpContext.getInt("et_side"));
            } else if (1 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                //任务正反面数量类型  单面
                param.setInt("track_num", mesWpContext.getInt("track_num"));
            }

            List<String> lbCodeList = lbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
            // The LB codes go into IN lists in chunks of 200, one query per chunk. For example,
            // 450 codes give chunks of 200, 200 and 50, so three queries. The chunks are reused
            // below for the process-group query.
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
            List<DataRow> mesMoLbTrackList = new ArrayList<>();
            for (List<String> grp : grpList) {
                param.setObject("lb_code", grp);
                DataTable dataTable = masterDaoHelper.select(sql, param);
                mesMoLbTrackList.addAll(dataTable.getRows());
            }
            List<String> existsLbCodeList = mesMoLbTrackList.stream().map(mesMoLbTrack -> mesMoLbTrack.getString("lb_code")).collect(Collectors.toList());
            // 下一轨道制程信息
            DataRow nextSpareLbTrackWpInfo = null;
            if (mesWpContext.existsAndNotEmpty("next_spare_lbtrack_lb_info")) {
                nextSpareLbTrackWpInfo = mesWpContext.getObject("next_spare_lbtrack_lb_info", DataRow.class);
            }
            List<DataRow> addLbTrackList = new ArrayList<>(lbList.size());
            if (null != nextSpareLbTrackWpInfo) {
                for (DataRow lbInfo : lbList) {
                    // Only LBs whose final result is 1 get track rows.
                    if (!(lbInfo.getInt("final_rs") == 1)) {
                        continue;
                    }
                    // An LB that already has a track row in the window is never tracked again.
                    if (existsLbCodeList.contains(lbInfo.getString("lb_code"))) {
                        continue;
                    }
                    // When the next track process belongs to a process group, the current process
                    // must be in that same group; otherwise the current process must be that exact
                    // process. For example, with groups G1 and G1 the LB passes, and with G1
                    // against no group it is skipped.
                    if (nextSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp") ?
                            (wpInfo.existsAndIsEmpty("par_wp_grp") ||
                                    !nextSpareLbTrackWpInfo.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))) :
                            !nextSpareLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                        continue;
                    }
                    addLbTrackList.add(lbInfo);
                }
            }
            // 上一轨道制程信息
            DataRow prevSpareLbTrackWpInfo = null;
            if (mesWpContext.existsAndNotEmpty("prev_spare_lbtrack_lb_info")) {
                prevSpareLbTrackWpInfo = mesWpContext.getObject("prev_spare_lbtrack_lb_info", DataRow.class);
            }
            // Matches are appended to the same list as the next-process check, so an LB that
            // passes both checks appears twice.
            if (null != prevSpareLbTrackWpInfo) {
                List<DataRowImpl> mesMoLbwpUnoDtoList = new ArrayList<>();
                // 判断组执行类型并且是否满足轨道条件
                List<String> parWpGrpList = new ArrayList<>();
                // 获取lb实际前置工令
                Map<String, List<DataRowImpl>> mesMoLbWpUnoByLbCodeMap = new HashMap<>();
                // Without a group on the previous process, or without mo_tpwps in the context, the
                // list and the map stay empty.
                if (prevSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
                    String parWpGrp = prevSpareLbTrackWpInfo.getString("par_wp_grp");
                    List<DataRow> bsMoTpwpForms = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
                    if (null != bsMoTpwpForms) {
                        // These are the process ids in the previous track process's group. Their
                        // count is the number of passed rows that a full-group check expects per
                        // LB.
                        parWpGrpList = bsMoTpwpForms.stream().filter(m -> (m.existsAndNotEmpty("par_wp_grp") && m.getString("par_wp_grp").equals(parWpGrp)))
                                .map(m -> m.getString("mo_tpwp_id")).collect(Collectors.toList());
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", mesWpContext.getString("org_code"));
                        dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                        dataRow.setString("par_wp_grp", prevSpareLbTrackWpInfo.getString("par_wp_grp"));
                        dataRow.setInt("wp_rs", 1);
                        dataRow.setObject("mo_tpwp_id", parWpGrpList);
                        sql = "select lb_code from mes_mo_lbwp_uno\n" +
                                " where org_code =:org_code" +
                                " and mo_code =:mo_code" +
                                " and par_wp_grp =:par_wp_grp" +
                                " and lb_code in (:lb_code)" +
                                " and wp_rs =:wp_rs" +
                                " and mo_tpwp_id in (:mo_tpwp_id) ";
                        for (List<String> grp : grpList) {
                            dataRow.setObject("lb_code", grp);
                            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                            mesMoLbwpUnoDtoList.addAll(dataTable.getRows());
                        }
                        // An LB with no passed rows in the group gets no map entry.
                        mesMoLbWpUnoByLbCodeMap = mesMoLbwpUnoDtoList.stream().collect(Collectors.groupingBy(mesMoLbwpUno -> mesMoLbwpUno.getString("lb_code")));
                    }
                }
                for (DataRow lbInfo : lbList) {
                    if (!(lbInfo.getInt("final_rs") == 1)) {
                        continue;
                    }
                    if (existsLbCodeList.contains(lbInfo.getString("lb_code"))) {
                        continue;
                    }
                    // 执行类型
                    if (prevSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
                        // 满组
                        List<DataRowImpl> temp = mesMoLbWpUnoByLbCodeMap.get(lbInfo.getString("lb_code"));
                        // Full-group type 1 requires the LB to have passed (wp_rs 1) every process
                        // of the group. For example, with three processes in the group and two
                        // passed rows, the LB is skipped. Other group types accept the LB without
                        // this count check.
                        if (prevSpareLbTrackWpInfo.getInt("par_wp_grp_type") == 1) {
                            if (temp == null || temp.size() != parWpGrpList.size()) {
                                //该LB不符合轨道条件
                                continue;
                            }
                        }
                    } else {
                        if (!prevSpareLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                            continue;
                        }
                    }
                    addLbTrackList.add(lbInfo);
                }
            }
            // 新增轨道记录
            if (addLbTrackList.size() > 0) {
                for (DataRow lbInfo : addLbTrackList) {
                    DataRow mesMoLbTrackDto = DataRowImpl.create();
                    // One sequence value is drawn per inserted row.
                    mesMoLbTrackDto.setLong("lbtrack_inc", masterDaoHelper.getSequenceValue("lbtrack_inc"));
                    mesMoLbTrackDto.setString("org_code", moInfo.getString("org_code"));
                    mesMoLbTrackDto.setString("mo_code", moInfo.getString("mo_code"));
                    mesMoLbTrackDto.setString("lb_code", lbInfo.getString("lb_code"));
                    // The quantity stays zero unless the MO counts by LB quantity (lbstat_type 2).
                    mesMoLbTrackDto.setNumeric("lb_qty", BigDecimal.ZERO);
                    if (moInfo.getInt("lbstat_type") == 2) {
                        mesMoLbTrackDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
                    }
                    mesMoLbTrackDto.setString("pl_code", moInfo.getString("pl_code"));
                    // The new row is tied to the spare track process, not to the process being
                    // submitted.
                    mesMoLbTrackDto.setString("mo_tpwp_id", spareLbTrackWpInfo.getString("mo_tpwp_id"));
                    //正反面
                    int etSide = 0;
                    if (mesWpContext.existsAndNotEmpty("et_side")) {
                        etSide = mesWpContext.getInt("et_side");
                    }
                    //路数
                    int trackNum = 0;
                    if (mesWpContext.existsAndNotEmpty("track_num")) {
                        trackNum = mesWpContext.getInt("track_num");
                    }

                    // A missing or zero side from the context falls back to the MO's BOM side.
                    if (etSide == 0) {
                        etSide = moInfo.getInt("bom_side");
                    }
                    // For a two-way MO with t_qty_type 4, the BOM side always overrides the
                    // scanned side.
                    if ("y".equals(moInfo.getString("is_twoway")) && bsMoSmtDto.getInt("t_qty_type") == 4) {
                        etSide = moInfo.getInt("bom_side");
                    }
                    mesMoLbTrackDto.setInt("lbsrc_type", 0);
                    mesMoLbTrackDto.setInt("et_side", etSide);
                    // The track number stays 0 when the context has none.
                    mesMoLbTrackDto.setInt("track_num", trackNum);
                    mesMoLbTrackDto.setString("is_post", "n");
                    mesMoLbTrackDtos.add(mesMoLbTrackDto);
                }
                //插入轨道LB
                masterDaoHelper.insertTable("mes_mo_lb_track", mesMoLbTrackDtos);
            }
        }
        // 新增LB轨道记录（新轨道制程）
        DataRow prevLbTrackWpInfo = null;
        // This repeats the spare-track logic for the new track process. It reads the
        // next_lb_track_wp_info and prev_lb_track_wp_info keys, and the rows it inserts carry
        // lbTrackWpInfo's process id.
        if (null != lbTrackWpInfo) {
            List<DataRow> mesMoLbTrackDtos = new ArrayList<>();
            String sql = "select lb_code from mes_mo_lb_track\n" +
                    " where org_code =:org_code" +
                    " and mo_code =:mo_code" +
                    " and lb_code in (:lb_code)" +
                    " and created_date between :before_date and :after_date";

            //任务正反面数量类型  双面
            if (0 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                sql += " and et_side =:et_side";
            } else if (1 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                //任务正反面数量类型  单面
                sql += " and track_num =:track_num";
            }

            DataRow param = DataRowImpl.create();
            param.setString("org_code", moInfo.getString("org_code"));
            param.setString("mo_code", moInfo.getString("mo_code"));
            param.setDate("before_date", moInfo.getDate("created_date"));
            param.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            //任务正反面数量类型  双面
            if (0 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                param.setInt("et_side", mesWpContext.getInt("et_side"));
            } else if (1 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                //任务正反面数量类型  单面
                param.setInt("track_num", mesWpContext.getInt("track_num"));
            }
            List<String> lbCodeList = lbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
            List<DataRow> mesMoLbTrackList = new ArrayList<>();
            for (List<String> grp : grpList) {
                param.setObject("lb_code", grp);
                DataTable dataTable = masterDaoHelper.select(sql, param);
                mesMoLbTrackList.addAll(dataTable.getRows());
            }
            List<String> existsLbCodeList = mesMoLbTrackList.stream().map(mesMoLbTrack -> mesMoLbTrack.getString("lb_code")).collect(Collectors.toList());
            // 下一轨道制程信息
            DataRow nextLbTrackWpInfo = null;
            if (mesWpContext.existsAndNotEmpty("next_lb_track_wp_info")) {
                nextLbTrackWpInfo = mesWpContext.getObject("next_lb_track_wp_info", DataRow.class);
            }
            List<DataRow> addLbTrackList = new ArrayList<>(lbList.size());
            if (null != nextLbTrackWpInfo) {
                for (DataRow lbInfo : lbList) {
                    if (!(lbInfo.getInt("final_rs") == 1)) {
                        continue;
                    }
                    if (existsLbCodeList.contains(lbInfo.getString("lb_code"))) {
                        continue;
                    }

                    if (nextLbTrackWpInfo.existsAndNotEmpty("par_wp_grp") ? (wpInfo.existsAndIsEmpty("par_wp_grp") ||
                            !nextLbTrackWpInfo.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))) :
                            !nextLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                        continue;
                    }
                    addLbTrackList.add(lbInfo);
                }
            }
            // 上一轨道制程信息
            if (mesWpContext.existsAndNotEmpty("prev_lb_track_wp_info")) {
                prevLbTrackWpInfo = mesWpContext.getObject("prev_lb_track_wp_info", DataRow.class);
            }
            if (null != prevLbTrackWpInfo) {
                List<DataRowImpl> mesMoLbwpUnoDtoList = new ArrayList<>();
                // 判断组执行类型并且是否满足轨道条件
                List<String> parWpGrpList = new ArrayList<>();
                // 获取lb实际前置工令
                Map<String, List<DataRowImpl>> mesMoLbWpUnoByLbCodeMap = new HashMap<>();
                if (prevLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
                    String parWpGrp = prevLbTrackWpInfo.getString("par_wp_grp");
                    List<DataRow> bsMoTpwpForms = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
                    if (null != bsMoTpwpForms) {
                        parWpGrpList = bsMoTpwpForms.stream().filter(m -> (m.existsAndNotEmpty("par_wp_grp") && m.getString("par_wp_grp").equals(parWpGrp)))
                                .map(m -> m.getString("mo_tpwp_id")).collect(Collectors.toList());
                        sql = "select lb_code from mes_mo_lbwp_uno\n" +
                                " where org_code =:org_code" +
                                " and mo_code =:mo_code" +
                                " and par_wp_grp =:par_wp_grp" +
                                " and lb_code in (:lb_code)" +
                                " and wp_rs =:wp_rs" +
                                " and mo_tpwp_id in (:mo_tpwp_id) ";
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", mesWpContext.getString("org_code"));
                        dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                        dataRow.setString("par_wp_grp", prevLbTrackWpInfo.getString("par_wp_grp"));
                        dataRow.setInt("wp_rs", 1);
                        dataRow.setObject("mo_tpwp_id", parWpGrpList);
                        for (List<String> grp : grpList) {
                            dataRow.setObject("lb_code", grp);
                            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                            mesMoLbwpUnoDtoList.addAll(dataTable.getRows());
                        }
                        mesMoLbWpUnoByLbCodeMap = mesMoLbwpUnoDtoList.stream().collect(Collectors.groupingBy(mesMoLbwpUno -> mesMoLbwpUno.getString("lb_code")));
                    }
                }
                for (DataRow lbInfo : lbList) {
                    if (!(lbInfo.getInt("final_rs") == 1)) {
                        continue;
                    }
                    if (existsLbCodeList.contains(lbInfo.getString("lb_code"))) {
                        continue;
                    }
                    // 执行类型
                    if (prevLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
                        // 满组
                        List<DataRowImpl> temp = mesMoLbWpUnoByLbCodeMap.get(lbInfo.getString("lb_code"));
                        if (prevLbTrackWpInfo.getInt("par_wp_grp_type") == 1) {
                            if (temp == null || temp.size() != parWpGrpList.size()) {
                                //该LB不符合轨道条件
                                continue;
                            }
                        }
                    } else {
                        if (!prevLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                            continue;
                        }
                    }

                    addLbTrackList.add(lbInfo);
                }
            }
            // 新增轨道记录
            if (addLbTrackList.size() > 0) {
                for (DataRow lbInfo : addLbTrackList) {
                    DataRow mesMoLbTrackDto = DataRowImpl.create();
                    mesMoLbTrackDto.setLong("lbtrack_inc", masterDaoHelper.getSequenceValue("lbtrack_inc"));
                    mesMoLbTrackDto.setString("org_code", moInfo.getString("org_code"));
                    mesMoLbTrackDto.setString("mo_code", moInfo.getString("mo_code"));
                    mesMoLbTrackDto.setString("lb_code", lbInfo.getString("lb_code"));
                    mesMoLbTrackDto.setNumeric("lb_qty", BigDecimal.ZERO);
                    if (moInfo.getInt("lbstat_type") == 2) {
                        mesMoLbTrackDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
                    }
                    mesMoLbTrackDto.setString("pl_code", moInfo.getString("pl_code"));
                    // The new row is tied to the new track process, not to the process being
                    // submitted.
                    mesMoLbTrackDto.setString("mo_tpwp_id", lbTrackWpInfo.getString("mo_tpwp_id"));
                    //正反面
                    int etSide = 0;
                    if (mesWpContext.existsAndNotEmpty("et_side")) {
                        etSide = mesWpContext.getInt("et_side");
                    }
                    //路数
                    int trackNum = 0;
                    if (mesWpContext.existsAndNotEmpty("track_num")) {
                        trackNum = mesWpContext.getInt("track_num");
                    }

                    if (etSide == 0) {
                        etSide = moInfo.getInt("bom_side");
                    }
                    if ("y".equals(moInfo.getString("is_twoway")) && bsMoSmtDto.getInt("t_qty_type") == 4) {
                        etSide = moInfo.getInt("bom_side");
                    }
                    mesMoLbTrackDto.setInt("lbsrc_type", 0);
                    mesMoLbTrackDto.setInt("et_side", etSide);
                    mesMoLbTrackDto.setInt("track_num", trackNum);
                    mesMoLbTrackDto.setString("is_post", "n");
                    mesMoLbTrackDtos.add(mesMoLbTrackDto);
                }
                //插入轨道LB
                masterDaoHelper.insertTable("mes_mo_lb_track", mesMoLbTrackDtos);
            }
        }
    }

    /**
     * 检查Lb撤销。
     * <p>
     * 对象：只需要考虑cur_lbs，不用考虑grp_lbs。
     */
    private void checkLbRevoke(DataRow mesWpContext, DataRow revokeWp) {
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow mesMoLbclDataRow = DataRowImpl.create();
        mesMoLbclDataRow.setInt("cl_lau_type", 1);
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow lbDataRow : curLbDataTable.getRows()) {
            lbRevokeByGrps(mesMoLbclDataRow, moInfo, lbDataRow, revokeWp);
        }
    }

    /**
     * This collects cur_lbs rows and their group members, optionally dropping rows whose final
     * result is 99. The rp_code filter always applies to cur_lbs rows but never to group members.
     */
    private List<DataRow> getFinalLbListMas(DataRow mesWpContext, boolean excludeLbUnknown) {
        List<DataRow> finalLbList = new ArrayList<>();
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow curLb : curLbDataTable.getRows()) {
            // new_lb的RS：1或99
            if (!(curLb.getInt("final_rs") == 99 && excludeLbUnknown)) {
                if (curLb.notExistsOrIsEmpty("rp_code")) {
                    finalLbList.add(curLb);
                }
            }
            // Group members are added even when their owning cur_lbs row was dropped.
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                for (DataRow curLbGrp : lbsGrpList) {
                    // new_lb_grp的RS：1或99
                    if (curLbGrp.getInt("final_rs") == 99 && excludeLbUnknown) {
                        continue;
                    }
                    finalLbList.add(curLbGrp);
                }
            }
        }
        return finalLbList;
    }

    /**
     * 获取Lb列表。有new_lbs时取new_lbs全部条目，否则取cur_lbs。
     *
     * @param excludeLbUnknown 排除不良RS未知的Lb。
     * @param notRp 排除拆盘板件（仅对cur_lbs条目）。
     * @return new_lbs的全部条目，或cur_lbs中符合条件的条目及其组内其他lb。
     */
    private List<DataRow> getFinalLbList(DataRow mesWpContext, boolean excludeLbUnknown, boolean notRp) {
        List<DataRow> finalLbList = new ArrayList<>();
        // When new_lbs is present, every row is taken and neither flag is applied.
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
            for (DataRow newLb : newLbDataTable.getRows()) {
                finalLbList.add(newLb);
            }
        } else {
            DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curLb : curLbDataTable.getRows()) {
                // new_lb的RS：1或99
                if (!(curLb.getInt("final_rs") == 99 && excludeLbUnknown)) {
                    if (notRp) {//排除拆盘板件
                        if (curLb.notExistsOrIsEmpty("rp_code")) {
                            finalLbList.add(curLb);
                        }
                    } else {
                        finalLbList.add(curLb);
                    }
                }
                // Group members skip the rp_code check, and they are collected even when their
                // owning row was excluded.
                if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                    for (DataRow curLbGrp : lbsGrpList) {
                        // new_lb_grp的RS：1或99
                        if (curLbGrp.getInt("final_rs") == 99 && excludeLbUnknown) {
                            continue;
                        }
                        finalLbList.add(curLbGrp);
                    }
                }
            }
        }
        return finalLbList;
    }

	/**
	 * 标签使用 检测工单物料及物料包装
	 *
	 * @param mesWpContext 工位上下文
	 */
	public void checkMoMtrl(DataRow mesWpContext) {
		// 返工作业不处理
		if ("y".equals(mesWpContext.getString("is_retest_wp"))) {
			return;
		}
		List<DataRow> useMtrlList = getFinalLbList(mesWpContext, true, true);
		if (useMtrlList.size() < 1) {
			return;
		}
		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		// Phase type 2 continues only when checkSmtDevBjoint passes.
		if (moInfo.getInt("phase_type") == 2 && !checkSmtDevBjoint(moInfo)) {
			return;
		}
		// Without relation_wps the loop never runs and no table is written.
		List<DataRow> tpwpDbList = new ArrayList<>(); // 标签关联工序 ("relation_wps")
		if (mesWpContext.existsAndNotEmpty("relation_wps")) {
			tpwpDbList = mesWpContext.getObject("relation_wps", List.class);
		}
		List<DataRowImpl> bsMoMtrllocList = getMoMtrllocsByMo(moInfo);
		List<DataRow> mesMoMtrlLdParams = new ArrayList<>(); // 工单物料卷标
		List<DataRow> bsLpnStockParams = new ArrayList<>(); // 卷标库存
		List<DataRow> bsMnLpnParams = new ArrayList<>(); // 卷标信息
		List<DataRow> msdParams = new ArrayList<>(); // MSD
		List<BsLogDto> bsLogList = new ArrayList<>();
		List<DataRow> mesMoTraceMtrlList = new ArrayList<>(); // 工单消耗物料使用登记明细
		for (int i = 0; i < tpwpDbList.size(); i++) {  // 循环工单工序，可能有多工序均为同一个工序工位
			DataRow bsMoTpwpDataRow = tpwpDbList.get(i);
			// The work order is skipped as finished when cal_res_type is 1 and mo_stat is 4. For
			// any other cal_res_type it is skipped only when cal_res_type is 2 and the process
			// step's wp_stat is 4.
			DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
			// 工单或工序已完成时不处理
			if (moInfo.getInt("cal_res_type") == 1 ? moInfo.getInt("mo_stat") != 4
					: (moInfo.getInt("cal_res_type") != 2 || null == bsMoProgWpDataRow || bsMoProgWpDataRow.getInt("wp_stat") != 4)) {
				String wuCode = bsMoProgWpDataRow.getString("wu_code");
				// Only the row for the current step keeps wu_code; other rows pass null.
				if (!bsMoTpwpDataRow.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
					wuCode = null; // 预设的不属于当前工序的工序的预设的标签，不限制工作循环
				}
				// 工单当前工序预设卷标
				List<DataRowImpl> mesMoMtrlLdList = masLbScanCheckService.getMoMtrlLdsByMo(moInfo, bsMoTpwpDataRow, wuCode);
				if (mesMoMtrlLdList.size() == 0) {
					continue;
				}
				if (mesMoMtrlLdList != null && mesMoMtrlLdList.size() > 0) {
					//过滤掉需要检验点的检验点失败的卷标
					Iterator<DataRowImpl> iterator = mesMoMtrlLdList.iterator();
					while (iterator.hasNext()) {
						DataRow mesMoMtrlLdDataRow = iterator.next();
						String isLdQc = mesMoMtrlLdDataRow.getString("is_ld_qc");
						int ldQcQlty = mesMoMtrlLdDataRow.getInt("ld_qc_qlty");
						if (isLdQc.equals("y") && ldQcQlty == 0) {
							iterator.remove();
						}
					}
				}
				List<String> lbCodeList = useMtrlList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
				// 代扣卷标且只使用一个卷标时，改用当前卷标查询
				if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb")) && useMtrlList.size() == 1) {
					lbCodeList.clear();
					DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
					List<String> tfLbCodeList = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
					lbCodeList.addAll(tfLbCodeList);
				}
				// 分批次查询
				List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
				DataTable dataTable = new DataTable();
				for (List<String> grp : grpList) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", wpInfo.getString("org_code"));
					dataRow.setString("mo_code", wpInfo.getString("mo_code"));
					dataRow.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
					dataRow.setObject("lb_code", grp);
					dataRow.setDate("before_date", moInfo.getDate("created_date"));
					// The window runs from the work order's creation to one day past server time,
					// so rows stamped slightly ahead still match.
					dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
					String sql = "select lb_code from mes_mo_lbcl_dt mmld\n" +
							" where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id and mmld.created_date between :before_date and :after_date";
					DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
					dataTable.addRows(grpDataTable.getRows());
				}
				BigDecimal revokeQty = BigDecimal.ZERO; //反扣卷标明细数量
				// revokeQty stays zero unless the single-label is_tf_lb case found rows. It then
				// sums lb_qty of the current labels already recorded for this step, for example
				// 100 + 50 = 150.
				if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb")) && useMtrlList.size() == 1 && dataTable.isNotEmpty()) {
					lbCodeList = dataTable.stream().map(m -> m.getString("lb_code")).collect(Collectors.toList());
					DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
					List<String> finalLbCodeList = lbCodeList;
					List<DataRow> temp = curLbDataTable.stream().filter(mesMoLb1 -> finalLbCodeList.contains(mesMoLb1.getString("lb_code"))).collect(Collectors.toList());
					if (temp.size() > 0) {
						for (DataRow curLb : temp) {
							revokeQty = NumberUtils.add(revokeQty, curLb.getNumeric("lb_qty"));
						}
					}
				}
				if (dataTable.isNotEmpty()) { //存在在mes_mo_lbcl_dt表，过滤掉，不进行消耗处理
					lbCodeList = dataTable.stream().map(m -> m.getString("lb_code")).collect(Collectors.toList());
					List<String> finalLbCodeList = lbCodeList;
					List<DataRow> temp = useMtrlList.stream().filter(mesMoLb1 -> !finalLbCodeList.contains(mesMoLb1.getString("lb_code"))).collect(Collectors.toList());
					// When every used label is already recorded for this step, nothing is consumed
					// for it.
					if (temp.size() >= 1) {
						produceDedCutMtrlLd(moInfo, temp, revokeQty, bsMoTpwpDataRow, bsMoMtrllocList, mesMoMtrlLdList, mesMoMtrlLdParams,
								bsLpnStockParams, bsMnLpnParams, bsLogList, mesMoTraceMtrlList, msdParams);
					}
				} else {
					produceDedCutMtrlLd(moInfo, useMtrlList, revokeQty, bsMoTpwpDataRow, bsMoMtrllocList, mesMoMtrlLdList, mesMoMtrlLdParams,
							bsLpnStockParams, bsMnLpnParams, bsLogList, mesMoTraceMtrlList, msdParams);
				}
			}
		}
		// 更新预设卷标使用结果信息
		if (mesMoMtrlLdParams.size() > 0) {
			masterDaoHelper.updateTable("mes_mo_mtrl_ld", mesMoMtrlLdParams);
		}
		if (bsLpnStockParams.size() > 0) {
			masterDaoHelper.updateTable("bs_lpn_stock", bsLpnStockParams);
		}
		if (bsMnLpnParams.size() > 0) {
			masterDaoHelper.updateTable("bs_mn_lpn", bsMnLpnParams);
		}
		if (bsLogList.size() > 0) {
			bsService.insertBsLog(bsLogList);
		}
		if (mesMoTraceMtrlList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_trace_mtrl", mesMoTraceMtrlList);
		}
		if (msdParams.size() > 0) {  // 处理已拆包卷标
			// Each MSD row is checked before its packet use is saved.
			for (DataRow msdDataRow : msdParams) {
				wmsMsdManageService.disposeCheckPacketLpn(msdDataRow); //检查包装记录，确认包装是否可以使用
				wmsMsdManageService.disposeSaveLpnPacket(msdDataRow); //保存包装记录被使用
			}
		}
	}

    /**
     * Deducts the label total from the main-material loads of this work process. Results are only
     * appended to the passed-in lists; nothing is written here. It returns without any checks when
     * the process has no material locations or the total is zero or less.
     */
    private void produceDedCutMtrlLd(DataRow moInfo, List<DataRow> useMtrlLbList, BigDecimal revokeQty, DataRow bsMoTpwpDataRow, List<DataRowImpl> bsMoMtrllocDataRowList, List<DataRowImpl> mesMoMtrlLdDataRowList, List<DataRow> updateMesMoMtrlLdList, List<DataRow> updateBsLpnStockList, List<DataRow> updateBsMnLpnList, List<BsLogDto> bsLogList, List<DataRow> mesMoTraceMtrlDataRowList, List<DataRow> updateMsdList) {
        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");
        String wpCode = bsMoTpwpDataRow.getString("wp_code");

        List<DataRowImpl> bsMoMtrllocFormsByWp = getMoMtrllocsByWp(wpCode, bsMoMtrllocDataRowList);

        if (bsMoMtrllocFormsByWp != null && bsMoMtrllocFormsByWp.size() > 0) {
            BigDecimal totalLbQty = BigDecimal.ZERO;
            for (DataRow mesMoLb : useMtrlLbList) {
                BigDecimal lbQty = BigDecimal.ZERO;
                if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {
                    // lb_qty minus trans_qty minus revokeQty. checkTransLbs stores a label's
                    // pre-fill quantity in trans_qty, so lb_qty minus trans_qty is the amount
                    // added on top.
                    lbQty = NumberUtils.subtract(mesMoLb.getNumeric("lb_qty"), mesMoLb.getNumeric("trans_qty")).subtract(revokeQty);
                } else {
                    lbQty = mesMoLb.getNumeric("lb_qty");
                    if (mesMoLb.existsAndNotEmpty("ng_judge_type") && mesMoLb.getInt("ng_judge_type") == 3) {
                        lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("ng_judge_qty"));
                        // A type 3 NG judgement adds ng_judge_qty back, capped at init_lb_qty. For
                        // example, lb_qty 8, ng 3 and init 10 give 10, not 11.
                        lbQty = NumberUtils.greaterEqual(lbQty, mesMoLb.getNumeric("init_lb_qty")) ? mesMoLb.getNumeric("init_lb_qty") : lbQty;
                    }
                }
                totalLbQty = NumberUtils.add(totalLbQty, lbQty);
            }
            // Returning here also skips the missing-load errors below.
            if (NumberUtils.lessEqual(totalLbQty, BigDecimal.ZERO)) {
                return;
            }
            for (DataRow bsMoMtrllocDataRow : bsMoMtrllocFormsByWp) {
                // Only an explicit "n" is skipped, so a null or any other is_main value is handled
                // as main material.
                if ("n".equals(bsMoMtrllocDataRow.getString("is_main"))) {
                    continue;
                }

                List<DataRowImpl> mesMoMtrlLdFormsByLoc = masLbScanCheckService.getMoMtrlLdsByLoc(bsMoMtrllocDataRow, mesMoMtrlLdDataRowList);

                String nctlLd = bsMoMtrllocDataRow.getString("nctl_ld");

                if (mesMoMtrlLdFormsByLoc == null || mesMoMtrlLdFormsByLoc.size() < 1) {
                    // A location with no loads is allowed only when nctl_ld is "y" or the order is
                    // mo_type 3.
                    if (!"y".equals(nctlLd) && moInfo.getInt("mo_type") != 3) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0867", new Object[]{bsMoMtrllocDataRow.getString("main_code")}));
                    }
                    continue;
                }

                // Only loads dated after the order's tb_date count, newest ld_inc first. If the
                // newest came from source 1, each label gets a trace row against that load and no
                // quantity is deducted for this location.
                List<DataRowImpl> filterList = mesMoMtrlLdFormsByLoc.stream().filter(mesMoMtrlLd -> DateTimeUtils.greater(mesMoMtrlLd.getDate("ld_date"), moInfo.getDate("tb_date"))).sorted(Comparator.comparing(j -> j.getLong("ld_inc"), Comparator.reverseOrder())).collect(Collectors.toList());
                if (filterList.size() > 0) {
                    DataRow lastMesMoMtrlLd = filterList.get(0);
                    if (lastMesMoMtrlLd.getInt("mtrlld_src") == 1) {
                        for (DataRow mesMoLb : useMtrlLbList) {
                            DataRow mesMoTraceMtrlDataRow = DataRowImpl.create();
                            mesMoTraceMtrlDataRow.setString("mtrl_trace_id", uuidHelper.next());
                            mesMoTraceMtrlDataRow.setString("org_code", orgCode);
                            mesMoTraceMtrlDataRow.setLong("ld_inc", lastMesMoMtrlLd.getLong("ld_inc"));
                            mesMoTraceMtrlDataRow.setString("mo_code", moCode);
                            mesMoTraceMtrlDataRow.setString("mtrl_code", lastMesMoMtrlLd.getString("mtrl_code"));
                            mesMoTraceMtrlDataRow.setString("lpn_id", lastMesMoMtrlLd.getString("lpn_id"));
                            if (lastMesMoMtrlLd.existsAndNotEmpty("lpn")) {
                                mesMoTraceMtrlDataRow.setString("lpn", lastMesMoMtrlLd.getString("lpn"));
                            } else {
                                mesMoTraceMtrlDataRow.setString("lpn", "-");
                            }
                            mesMoTraceMtrlDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                            mesMoTraceMtrlDataRow.setInt("et_side", 0);
                            mesMoTraceMtrlDataRowList.add(mesMoTraceMtrlDataRow);
                        }
                        continue;
                    }
                }

                BigDecimal prodDosage = bsMoMtrllocDataRow.getNumeric("prod_dosage");
                // A zero prod_dosage is treated as 1 so the division below cannot fail.
                if (NumberUtils.equal(prodDosage, BigDecimal.ZERO)) {
                    prodDosage = BigDecimal.ONE;
                }

                // The label total is divided by prod_dosage and rounded to 2 places half-up before
                // multiplying by dosage. For example, a total of 10, prod_dosage 3 and dosage 2
                // give 3.33 * 2 = 6.66.
                BigDecimal useQty = NumberUtils.multiply(NumberUtils.divide(totalLbQty, prodDosage).setScale(2, RoundingMode.HALF_UP), bsMoMtrllocDataRow.getNumeric("dosage"));

                // This always holds here, because locations without loads continued above.
                if (mesMoMtrlLdFormsByLoc.size() > 0) {
                    List<BigDecimal> list = mesMoMtrlLdFormsByLoc.stream().filter(mesMoMtrlLd -> NumberUtils.greater(mesMoMtrlLd.getNumeric("remain_qty"), BigDecimal.ZERO)).map(mesMoMtrlLd -> mesMoMtrlLd.getNumeric("remain_qty")).collect(Collectors.toList());
                    BigDecimal totalRemainQty = BigDecimal.ZERO;
                    for (BigDecimal remainQty : list) {
                        totalRemainQty = NumberUtils.add(totalRemainQty, remainQty);
                    }

                    // A shortage across all positive remain_qty values is an error only when
                    // nctl_ld is exactly "n".
                    if ("n".equals(nctlLd)) {
                        if (NumberUtils.greater(useQty, totalRemainQty)) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0867", new Object[]{bsMoMtrllocDataRow.getString("mtrl_code")}));
                        }
                    }
                }

                List<DataRowImpl> reverseList = new ArrayList<>(mesMoMtrlLdFormsByLoc.size());
                reverseList.addAll(mesMoMtrlLdFormsByLoc);
                Collections.reverse(reverseList);

                // The last load in list order, found by reversing a copy. It is compared by
                // reference below.
                DataRowImpl lastMesMoMtrlLdDataRow = reverseList.get(0);

                for (DataRow mesMoMtrlLdDataRow : mesMoMtrlLdFormsByLoc) {
                    // Once the quantity is covered, later loads get neither an update row nor
                    // trace rows.
                    if (NumberUtils.equal(useQty, BigDecimal.ZERO)) {
                        break;
                    }

                    DataRow mesMoMtrlLdUpdate = DataRowImpl.create();
                    // Pre-change values travel with the update row next to the new ones.
                    mesMoMtrlLdUpdate.setObject("old_ld_inc", mesMoMtrlLdDataRow.getObject("ld_inc"));
                    mesMoMtrlLdUpdate.setObject("old_remain_qty", mesMoMtrlLdDataRow.getObject("remain_qty"));
                    mesMoMtrlLdUpdate.setObject("old_used_qty", mesMoMtrlLdDataRow.getObject("used_qty"));

                    // remain_qty here is at least useQty, so the result is never below zero.
                    // ld_stat 2 is set only when it lands on exactly zero.
                    if (NumberUtils.greaterEqual(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty)) {
                        mesMoMtrlLdUpdate.setNumeric("remain_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty));
                        if (NumberUtils.lessEqual(mesMoMtrlLdUpdate.getNumeric("remain_qty"), BigDecimal.ZERO)) {
                            mesMoMtrlLdUpdate.setObject("old_ld_stat", mesMoMtrlLdDataRow.getObject("ld_stat"));
                            mesMoMtrlLdUpdate.setInt("ld_stat", 2);
                        }
                        useQty = BigDecimal.ZERO;
                    } else {
                        // When the loads fall short, every load except the last in list order is
                        // emptied to zero. The last one takes the whole remainder and may go
                        // negative. For example, with useQty 5 and remain 3 then 1, the first load
                        // ends at 0 and the last at -1. This overrun is only reachable when
                        // nctl_ld is not "n".
                        if (mesMoMtrlLdDataRow == lastMesMoMtrlLdDataRow) {
                            mesMoMtrlLdUpdate.setNumeric("remain_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty));
                        } else {
                            mesMoMtrlLdUpdate.setNumeric("remain_qty", BigDecimal.ZERO);
                        }
                        useQty = NumberUtils.subtract(useQty, mesMoMtrlLdDataRow.getNumeric("remain_qty"));
                        mesMoMtrlLdUpdate.setObject("old_ld_stat", mesMoMtrlLdDataRow.getObject("ld_stat"));
                        mesMoMtrlLdUpdate.setInt("ld_stat", 2);
                    }
                    // used_qty is always ld_qty minus the new remain_qty, so a negative remain_qty
                    // on the last load makes used_qty larger than ld_qty.
                    mesMoMtrlLdUpdate.setNumeric("used_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("ld_qty"), mesMoMtrlLdUpdate.getNumeric("remain_qty")));
                    updateMesMoMtrlLdList.add(mesMoMtrlLdUpdate);

                    // A load driven to ld_stat 2 marks its LPN stock used up, releases the
                    // bs_mn_lpn row, and logs an EVT_MES00006 event.
                    if (mesMoMtrlLdUpdate.existsAndNotEmpty("ld_stat") && mesMoMtrlLdUpdate.getInt("ld_stat") == 2) {
                        DataRow bsLpnStockUpdate = DataRowImpl.create();
                        DataRow bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", mesMoMtrlLdDataRow, 1L);
                        bsLpnStockUpdate.setObject("old_lpn_id", bsLpnStockDataRow.getObject("lpn_id"));
                        bsLpnStockUpdate.setObject("old_is_useup", bsLpnStockDataRow.getObject("is_useup"));
                        bsLpnStockUpdate.setString("is_useup", "y");
                        updateBsLpnStockList.add(bsLpnStockUpdate);

                        DataRow bsMnLpnUpdate = DataRowImpl.create();
                        String sql = "select mn_inc, lpn_mp_stat, is_bind, remain_qty, ud_by\n" +
                                " from bs_mn_lpn where org_code =:org_code and mn_inc =:mn_inc";
                        // org_code and mn_inc are bound from the load row, so it must carry both.
                        DataRow bsMnLpn = masterDaoHelper.selectOne(sql, mesMoMtrlLdDataRow);

                        bsMnLpnUpdate.setObject("old_mn_inc", bsMnLpn.getObject("mn_inc"));
                        bsMnLpnUpdate.setObject("old_lpn_mp_stat", bsMnLpn.getObject("lpn_mp_stat"));
                        bsMnLpnUpdate.setObject("old_is_bind", bsMnLpn.getObject("is_bind"));
                        bsMnLpnUpdate.setObject("old_remain_qty", bsMnLpn.getObject("remain_qty"));
                        bsMnLpnUpdate.setObject("old_ud_by", bsMnLpn.getObject("ud_by"));

                        bsMnLpnUpdate.setInt("lpn_mp_stat", 3);
                        bsMnLpnUpdate.setString("is_bind", "n");
                        bsMnLpnUpdate.setNumeric("remain_qty", BigDecimal.ZERO);
                        bsMnLpnUpdate.setString("ud_by", requestHelper.getUser().getUserCode());
                        bsMnLpnUpdate.setDate("ud_date", masterDaoHelper.getServerDateTime());

                        updateBsMnLpnList.add(bsMnLpnUpdate);

                        // Only stock with msd_stat 1 is queued, by org_code and lpn_id.
                        if (bsLpnStockDataRow.getInt("msd_stat") == 1) {
                            DataRow wmsDataRow = DataRowImpl.create();
                            wmsDataRow.setString("org_code", bsLpnStockDataRow.getString("org_code"));
                            wmsDataRow.setString("lpn_id", bsLpnStockDataRow.getString("lpn_id"));
                            updateMsdList.add(wmsDataRow);
                        }

                        BsLogDto logDto = new BsLogDto();
                        DataRow body = logDto.getBody();
                        body.setString("org_code", orgCode);
                        body.setString("evt_code", "EVT_MES00006");
                        body.setString("evt_by", requestHelper.getUser().getUserCode());
                        body.setDate("evt_date", masterDaoHelper.getServerDateTime());
                        body.setString("lpn_id", mesMoMtrlLdDataRow.getString("lpn_id"));
                        body.setString("lpn", mesMoMtrlLdDataRow.getString("lpn"));
                        body.setString("mtrl_code", mesMoMtrlLdDataRow.getString("mtrl_code"));
                        body.setString("pl_code", bsMoMtrllocDataRow.getString("pl_code"));
                        body.setString("mo_code", bsMoMtrllocDataRow.getString("mo_code"));
                        body.setString("wp_code", bsMoMtrllocDataRow.getString("wp_code"));
                        body.setString("dev_code", bsMoMtrllocDataRow.getString("dev_code"));
                        body.setString("sub_code", bsMoMtrllocDataRow.getString("sub_code"));
                        body.setString("pos_code", bsMoMtrllocDataRow.getString("pos_code"));

                        bsLogList.add(logDto);
                    }

                    // One trace row per label for each load that received an update row.
                    for (DataRow mesMoLb : useMtrlLbList) {
                        DataRow mesMoTraceMtrlDataRow = DataRowImpl.create();
                        mesMoTraceMtrlDataRow.setString("mtrl_trace_id", uuidHelper.next());
                        mesMoTraceMtrlDataRow.setString("org_code", orgCode);
                        mesMoTraceMtrlDataRow.setLong("ld_inc", mesMoMtrlLdDataRow.getLong("ld_inc"));
                        mesMoTraceMtrlDataRow.setString("mo_code", moCode);
                        mesMoTraceMtrlDataRow.setString("mtrl_code", mesMoMtrlLdDataRow.getString("mtrl_code"));
                        mesMoTraceMtrlDataRow.setString("lpn_id", mesMoMtrlLdDataRow.getString("lpn_id"));
                        if (mesMoMtrlLdDataRow.existsAndNotEmpty("lpn")) {
                            mesMoTraceMtrlDataRow.setString("lpn", mesMoMtrlLdDataRow.getString("lpn"));
                        } else {
                            mesMoTraceMtrlDataRow.setString("lpn", "-");
                        }
                        mesMoTraceMtrlDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                        mesMoTraceMtrlDataRow.setInt("et_side", 0);
                        mesMoTraceMtrlDataRowList.add(mesMoTraceMtrlDataRow);
                    }
                }
            }
        }
    }

    private List<DataRowImpl> getMoMtrllocsByMo(DataRow moInfo) {
        // Writes before_date and after_date into the caller's row. The window runs from the
        // order's creation to one day after the current server time.
        moInfo.setDate("before_date", moInfo.getDate("created_date"));
        moInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        String sql = "select mtrlloc_id, org_code, mo_code, wp_code, pl_code, dev_code, sub_code, pos_code," +
                " mtrl_code, is_main, main_code, dosage, point_str, sku_code, pos_type, fed_desc, top_dosage," +
                " bot_dosage, fbl_cmp, nctl_ld, verb_code, pole_value, track_num, is_mixed, locgrp_flag, prod_dosage" +
                " from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code and created_date between :before_date and :after_date";

        DataTable dataTable = masterDaoHelper.select(sql, moInfo);
        return dataTable.getRows();
    }

    private List<DataRowImpl> getMoMtrllocsByWp(String wpCode, List<DataRowImpl> bsMoMtrllocList) {
        if (bsMoMtrllocList != null && bsMoMtrllocList.size() >= 1) {
            return bsMoMtrllocList.stream().filter(b -> b.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
        }
        // A null or empty input list is returned as it is.
        return bsMoMtrllocList;
    }

    private void checkTransLbs(DataRow mesWpContext) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // Transfer checks apply only to processes with is_tf_lb "y" and a wp_rs of 1.
        if (wpInfo.getString("is_tf_lb").equals("y") && mesWpContext.getInt("wp_rs") == 1) {
            checkHelper.checkParams(mesWpContext, new String[]{"new_lbs"}, 3L);
            BigDecimal curLbQtys = BigDecimal.ZERO;
            DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curLb : curLbDataTable.getRows()) {
                // The available quantity counts both lb_qty and lb_grp_capacity of every current
                // label.
                curLbQtys = NumberUtils.add(curLbQtys, curLb.getNumeric("lb_qty")).add(curLb.getNumeric("lb_grp_capacity"));
            }
            BigDecimal totalTransQtys = BigDecimal.ZERO;
            DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
            for (DataRow newLb : newLbDataTable.getRows()) {
                if (!newLb.getString("lbtype_code").equals(wpInfo.getString("new_lbtype_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0846", new Object[]{newLb.getString("lb_code")}));
                }
                // mo_tpwp_id is compared only when the new label has one.
                if (newLb.existsAndNotEmpty("mo_tpwp_id") && !newLb.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0847", new Object[]{newLb.getString("lb_code")}));
                }
                BigDecimal newLbQty = newLb.getNumeric("lb_qty");
                // A new label must have room left below init_lb_qty to receive quantity.
                if (NumberUtils.greaterEqual(newLbQty, newLb.getNumeric("init_lb_qty"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0848", new Object[]{newLb.getString("lb_code")}));
                }
                BigDecimal transQty = NumberUtils.subtract(newLb.getNumeric("init_lb_qty"), newLbQty);
                totalTransQtys = NumberUtils.add(totalTransQtys, transQty);
                // Clamps this label's fill so the running total never passes what the current
                // labels hold. For example, with 30 available and fills of 15 then 25, the second
                // is cut to 15. Labels after the cap get a fill of 0.
                if (NumberUtils.greater(totalTransQtys, curLbQtys)) {
                    BigDecimal overQty = NumberUtils.subtract(totalTransQtys, curLbQtys);
                    transQty = NumberUtils.subtract(transQty, overQty);
                    totalTransQtys = NumberUtils.subtract(totalTransQtys, overQty);
                }

                newLb.setNumeric("lb_qty", NumberUtils.add(newLbQty, transQty));
                // trans_qty keeps the quantity the label had before the fill, not the amount
                // added.
                newLb.setNumeric("trans_qty", newLbQty);
            }
            if (NumberUtils.greater(totalTransQtys, curLbQtys)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0857", new Object[]{}));
            }
            if (NumberUtils.less(totalTransQtys, curLbQtys)) {
                // The new labels must absorb the current quantity exactly. Leftover quantity is
                // rejected. The rows were already changed in place above, even when this throws.
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0858", new Object[]{}));
            }
        }
    }

    /**
     * This method updates the batch row lbForm in place and records every changed column in
     * updateFieldList. It queues history, parallel-group, sub and master rows in the passed lists
     * for the caller to write. The unbind and rework paths write to the tables directly.
     */
    private void updateMesMoLb(DataRow mesWpContext, DataRow lbForm,
                               boolean isFinalLb, DataRow wpInfo, List<DataRow> mesMoLbwpDtoList,
                               List<DataRow> mesMoLbwpUnoDtos, Set<String> updateFieldList,
                               List<DataRow> masMoLbwpMasDtoList, List<DataRow> masMoLbwpSubDtoList) {
        // 工单信息
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // Both times default to server time; only the start time may be replaced below.
        Date lbwpPbdate = masterDaoHelper.getServerDateTime();
        Date lbwpPedate = masterDaoHelper.getServerDateTime();
        String moTpwpId = wpInfo.getString("mo_tpwp_id");

        String wuCode = null;
        if (mesWpContext.existsAndNotEmpty("wu_code")) {
            wuCode = mesWpContext.getString("wu_code");
        } else {
            // wu_code is never null. An absent value becomes "-", so the comparison below always
            // writes a value.
            wuCode = "-";
        }

        // ▶ 设备代码
        String devCode = null;
        if (mesWpContext.existsAndNotEmpty("dev_code")) {
            devCode = mesWpContext.getString("dev_code");
        }

        String wcCode = null;
        if (mesWpContext.existsAndNotEmpty("wc_code")) {
            wcCode = mesWpContext.getString("wc_code");
        }

        // ▶ 班组代码
        String teamCode = null;
        if (mesWpContext.existsAndNotEmpty("team_code")) {
            teamCode = mesWpContext.getString("team_code");
        }

        /***************** 处理批次的数据结构 *****************/
        int finalRs = lbForm.getInt("final_rs");

        // 处理 lb_form
        // 送批工位的上次完成时间都记录上次的
        if (wpInfo.getString("is_tf_lb").equals("y")) {
            // A continuous transfer (same lot type as the target) takes its start from the first
            // step of the chain. Other transfers restore the saved old start time.
            if (lbForm.existsAndNotEmpty("lbtype_code")
                    && wpInfo.existsAndNotEmpty("new_lbtype_code")
                    && lbForm.getString("lbtype_code").equals((wpInfo.getString("new_lbtype_code")))) {
                // 如果是连续送多道工序,回切时,取第一道工序的开始时间
                Date wpPbdate1 = this.getFirstTfLbData(mesWpContext);
                // 如果有第一道工位数据，取第一道工位的时间，如果没有就记录当前时间
                if (wpPbdate1 != null) {
                    lbwpPbdate = wpPbdate1;
                }
            } else
                // 如果不是连续送多道工序,回切时,取old_lbwp_pbdate
                if (lbForm.existsAndNotEmpty("old_lbwp_pbdate")) {
                    lbwpPbdate = lbForm.getDate("old_lbwp_pbdate");
                }
        }

        // With lbwp_dpart_type 1, start and end come from separate scans. A start scan sets the
        // start and clears the end; a later scan sets the end once flag is true or final_rs is 0.
        boolean checkWpTime = wpInfo.getInt("lbwp_dpart_type") == 1;
        if (checkWpTime) {
            if (mesWpContext.existsAndNotEmpty("is_start_lbwp")
                    && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
                lbForm.setDate("lbwp_pbdate", lbwpPbdate);
                lbForm.setDate("lbwp_pedate", null);
                updateFieldList.add("lbwp_pbdate");
                updateFieldList.add("lbwp_pedate");

                if (mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
                    lbForm.setString("tmp_lb_grp", mesWpContext.getString("tmp_lb_grp"));
                    updateFieldList.add("tmp_lb_grp");
                }
            } else {
                lbForm.setString("tmp_lb_grp", null);
                updateFieldList.add("tmp_lb_grp");
                // flag must be present in wpInfo, since unboxing a null Boolean throws
                // NullPointerException.
                boolean flag = wpInfo.getObject("flag", java.lang.Boolean.class);
                if (flag || finalRs == 0) {
                    lbForm.setDate("lbwp_pedate", lbwpPedate);
                    updateFieldList.add("lbwp_pedate");
                    // If the start scan left no start time, the previous start is reused so the
                    // record keeps a start.
                    if (lbForm.existsAndIsEmpty("lbwp_pbdate")) {
                        //如果没有开始时间，则取old_lbwp_pbdate(如果有)
                        if (lbForm.existsAndNotEmpty("old_lbwp_pbdate")) {
                            lbForm.setDate("lbwp_pbdate", lbForm.getDate("old_lbwp_pbdate"));
                            updateFieldList.add("lbwp_pbdate");
                        }
                    }
                    if (flag) {
                        lbForm.setInt("wp_rs", 1);
                    } else if (finalRs == 0) {
                        lbForm.setInt("wp_rs", 0);
                    }
                    updateFieldList.add("wp_rs");
                }
            }
        } else {
            lbForm.setDate("lbwp_pbdate", lbwpPbdate);
            updateFieldList.add("lbwp_pbdate");
            lbForm.setDate("lbwp_pedate", lbwpPedate);
            updateFieldList.add("lbwp_pedate");
        }

        // 不是最后一批时，要更新is_tf_lb=y/next_wp_code=null
        if (!isFinalLb) {
            lbForm.setString("is_tf_lb", "y");
            updateFieldList.add("is_tf_lb");
            lbForm.setString("next_wp_code", null);
            updateFieldList.add("next_wp_code");
        }

        if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
            lbForm.setString("mo_tpwp_id", moTpwpId);
            updateFieldList.add("mo_tpwp_id");
        }
        // wp_rs always ends as final_rs here, whatever the timing branch above set, so the 1/0
        // written there never reaches the table through this field.
        lbForm.setInt("wp_rs", finalRs);
        updateFieldList.add("wp_rs");

        // A fresh id is assigned on every scan, and the history, sub and master rows all carry it.
        lbForm.setString("lbwp_id", uuidHelper.next());
        updateFieldList.add("lbwp_id");

        // Scans in one batch submission share bat_lbwp_id. A lone scan uses its own lbwp_id, so
        // the field is never empty.
        if (mesWpContext.existsAndNotEmpty("bat_lbwp_id")) {
            lbForm.setString("bat_lbwp_id", mesWpContext.getString("bat_lbwp_id"));
        } else {
            lbForm.setString("bat_lbwp_id", lbForm.getString("lbwp_id"));
        }
        updateFieldList.add("bat_lbwp_id");

        BigDecimal lbQty = lbForm.getNumeric("lb_qty");

        // cl scrap moves quantity from lb_qty into scrap. For example, lb_qty 100 and
        // lbwp_cl_scrap_qty 5 gives lbQty 95 and wp_sp_qty +5.
        if (mesWpContext.existsAndNotEmpty("cl_code") && lbForm.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
            // 扣减lbwp_cl_scrap_qty，并累加到报废数量
            BigDecimal clScrapQty = lbForm.getNumeric("lbwp_cl_scrap_qty");
            lbQty = NumberUtils.subtract(lbQty, clScrapQty);
            lbForm.setNumeric("wp_sp_qty", NumberUtils.add(lbForm.getNumeric("wp_sp_qty"), clScrapQty));
            updateFieldList.add("wp_sp_qty");
        }

        // final_rs为0时,ng_judge_type自动设置3:报废
        // 兼容旧数据逻辑
        if (0 == finalRs && "y".equals(wpInfo.getString("is_auto_scrap"))) {
            lbForm.setInt("lbwp_ng_judge_type", 3);
        }
        // 新逻辑根据ng_is_auto_scrap=y自动判定报废
        else if (0 == finalRs && "y".equals(lbForm.getString("ng_is_auto_scrap"))) {
            lbForm.setInt("lbwp_ng_judge_type", 3);
        }
        if (lbForm.existsAndNotEmpty("lbwp_ng_judge_type")) {
            // Without an explicit judged quantity, the whole remaining quantity is judged, after
            // any cl scrap deduction.
            BigDecimal ngJudgeQty = lbForm.existsAndNotEmpty("lbwp_ng_judge_qty")
                    ? lbForm.getNumeric("lbwp_ng_judge_qty") : lbQty;

            if (lbForm.getInt("lbwp_ng_judge_type") == 1) { // 返修
                lbForm.setNumeric("wp_rp_qty", ngJudgeQty);
                updateFieldList.add("wp_rp_qty");
            } else if (lbForm.getInt("lbwp_ng_judge_type") == 2) { // 误检
                lbForm.setNumeric("wp_mj_qty", ngJudgeQty);
                updateFieldList.add("wp_mj_qty");
            } else if (lbForm.getInt("lbwp_ng_judge_type") == 3) { // 报废
                // Scrap adds to any earlier scrap, including cl scrap above. Repair, misjudge and
                // rework quantities replace their previous values instead.
                lbForm.setNumeric("wp_sp_qty", NumberUtils.add(lbForm.getNumeric("wp_sp_qty"), ngJudgeQty));
                updateFieldList.add("wp_sp_qty");
                // Scrap is capped so the remaining quantity never goes negative. For example,
                // lbQty 10 and judged 12 gives 0.
                lbQty = NumberUtils.subtract(lbQty, ngJudgeQty);
                lbQty = NumberUtils.greaterEqual(lbQty, BigDecimal.ZERO) ? lbQty : BigDecimal.ZERO;
            } else if (lbForm.getInt("lbwp_ng_judge_type") == 4) { // 线边返工
                lbForm.setNumeric("wp_rw_qty", ngJudgeQty);
                updateFieldList.add("wp_rw_qty");
            }

            // Types outside 1–4 (such as 5) are still copied with their quantity but change no
            // counter.
            lbForm.setInt("ng_judge_type", lbForm.getInt("lbwp_ng_judge_type"));
            updateFieldList.add("ng_judge_type");

            lbForm.setNumeric("ng_judge_qty", ngJudgeQty);
            updateFieldList.add("ng_judge_qty");
        } else {
            if (lbForm.getInt("ng_judge_type") != 0) {
                lbForm.setInt("ng_judge_type", 0);
                updateFieldList.add("ng_judge_type");
            }
        }

        // 更新wu_code、dev_code、wc_code、team_code
        String oldWuCode = null;
        if (lbForm.existsAndNotEmpty("wu_code")) {
            oldWuCode = lbForm.getString("wu_code");
        }
        // The column is rewritten only when the value actually changes. A blank new value over an
        // empty old one is not written.
        if (null == oldWuCode && StringUtils.isNotBlank(wuCode) || null != oldWuCode && null == wuCode
                || null != oldWuCode && null != wuCode && !oldWuCode.equals(wuCode)) {
            lbForm.setString("wu_code", wuCode);
            updateFieldList.add("wu_code");
        }

        String oldDevCode = null;
        if (lbForm.existsAndNotEmpty("dev_code")) {
            oldDevCode = lbForm.getString("dev_code");
        }
        if (null == oldDevCode && StringUtils.isNotBlank(devCode) || null != oldDevCode && null == devCode
                || null != oldDevCode && null != devCode && !oldDevCode.equals(devCode)) {
            lbForm.setString("dev_code", devCode);
            updateFieldList.add("dev_code");
        }

        String oldWcCode = null;
        if (lbForm.existsAndNotEmpty("wc_code")) {
            oldWcCode = lbForm.getString("wc_code");
        }
        if (null == oldWcCode && StringUtils.isNotBlank(wcCode) || null != oldWcCode && null == wcCode
                || null != oldWcCode && null != wcCode && !oldWcCode.equals(wcCode)) {
            lbForm.setString("wc_code", wcCode);
        }

        String oldTeamCode = null;
        if (lbForm.existsAndNotEmpty("team_code")) {
            oldTeamCode = lbForm.getString("team_code");
        }
        if (null == oldTeamCode && StringUtils.isNotBlank(teamCode) || null != oldTeamCode && null == teamCode
                || null != oldTeamCode && null != teamCode && !oldTeamCode.equals(teamCode)) {
            lbForm.setString("team_code", teamCode);
        }

        if (lbForm.existsAndNotEmpty("lbwp_cur_wvalue")) {
            lbForm.setString("cur_wvalue", lbForm.getString("lbwp_cur_wvalue"));
            updateFieldList.add("cur_wvalue");
        }

        // 处理解绑工单项次
        if (lbForm.existsAndNotEmpty("is_unbind_lbwp") && "y".equals(lbForm.getString("is_unbind_lbwp"))) {
            // Unbinding requires outer_lb_info. The error message is built from the context with
            // lb_code replaced by new_lb_code, and the context keeps that change.
            DataRow newLb = lbForm.getObject("outer_lb_info", DataRow.class);
            if (newLb == null) {
                mesWpContext.setString("lb_code", lbForm.getString("new_lb_code"));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, "org_code", "mo_code", "lb_code"));
            }

            // 删除送批记录表数据
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
            dataRow.setString("lb_code", lbForm.getString("lb_code"));
            dataRow.setString("new_lb_code", lbForm.getString("new_lb_code"));

            // Transfer records with tf_src_type 2 or 3 are kept.
            String sql = "delete from mes_mo_tflb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and new_lb_code =:new_lb_code and tf_src_type not in (2, 3)";
            masterDaoHelper.update(sql, dataRow);

            sql = "select org_code, mo_code, lb_code, lb_qty, wp_rw_qty, wp_sp_qty, src_lb_code, mo_tpwp_id, is_wp_cmp, is_cpx_pack from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
            // This reloads the outer batch from the table, so the subtraction below works on
            // stored quantities rather than on the passed row.
            newLb = masterDaoHelper.selectOne(sql, newLb);
            // 更新被绑工单项次数量和标示
            DataRow updateOuterLb = DataRowImpl.create();
            // The old_ keys identify the outer row for updateTable; deleteTable below is given
            // only these keys.
            updateOuterLb.setObject("old_org_code", newLb.getObject("org_code"));
            updateOuterLb.setObject("old_mo_code", newLb.getObject("mo_code"));
            updateOuterLb.setObject("old_lb_code", newLb.getObject("lb_code"));
            updateOuterLb.setObject("old_lb_qty", newLb.getObject("lb_qty"));

            // The outer batch shrinks by this batch's full quantity. For example, outer 500 and
            // this batch 120 gives 380.
            updateOuterLb.setNumeric("lb_qty", NumberUtils.subtract(newLb.getNumeric("lb_qty"), lbForm.getNumeric("lb_qty")));

            if (lbForm.existsAndNotEmpty("lbwp_ng_judge_type")) {
                // The whole lb_qty counts here, not lbwp_ng_judge_qty, so the outer batch's scrap
                // or rework grows by the full quantity.
                BigDecimal ngJudgeQty = lbForm.getNumeric("lb_qty");
                if (lbForm.getInt("lbwp_ng_judge_type") == 3) {
                    // 报废
                    updateOuterLb.setObject("old_wp_sp_qty", newLb.getObject("wp_sp_qty"));
                    updateOuterLb.setNumeric("wp_sp_qty", NumberUtils.add(newLb.getNumeric("wp_sp_qty"), ngJudgeQty));
                } else if (lbForm.getInt("lbwp_ng_judge_type") == 4) {
                    // 线边返工
                    updateOuterLb.setObject("old_wp_rw_qty", newLb.getObject("wp_rw_qty"));
                    updateOuterLb.setNumeric("wp_rw_qty", NumberUtils.add(newLb.getNumeric("wp_rw_qty"), ngJudgeQty));
                }
            }

            // 如果主批是源批次
            if (newLb.getString("src_lb_code").equals(lbForm.getString("lb_code"))) {
                updateOuterLb.setObject("old_src_lb_code", newLb.getObject("src_lb_code"));
                updateOuterLb.setString("src_lb_code", null);
            }

            // 被绑工单项次数量扣减后为0
            if (NumberUtils.equal(updateOuterLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                if ("y".equals(newLb.getString("is_cpx_pack"))) {
                    // 复合工单项次删除该工单项次
                    DataRow delLb = DataRowImpl.create();
                    delLb.setObject("old_org_code", newLb.getString("org_code"));
                    delLb.setObject("old_mo_code", newLb.getString("mo_code"));
                    delLb.setObject("old_lb_code", newLb.getString("lb_code"));
                    masterDaoHelper.deleteTable("mes_mo_lb", delLb);
                } else {
                    updateOuterLb.setObject("old_mo_tpwp_id", newLb.getObject("mo_tpwp_id"));
                    updateOuterLb.setString("mo_tpwp_id", null);
                    masterDaoHelper.updateTable("mes_mo_lb", updateOuterLb);
                }
            } else {
                masterDaoHelper.updateTable("mes_mo_lb", updateOuterLb);
            }

            // The order's completed quantity is adjusted only when both batches were complete at
            // the last step and is_rnd_wp_type is 2.
            if ("y".equals(lbForm.getString("is_wp_cmp")) && "y".equals(newLb.getString("is_wp_cmp"))
                    && "y".equals(wpInfo.getString("is_last_wp")) && wpInfo.getInt("is_rnd_wp_type") == 2) {
                updateMoTqtyByWpCmp(moInfo, lbForm.getNumeric("lb_qty"), 0);
            }

            // After unbinding, the batch is no longer a transfer batch and no longer counts as
            // step-complete.
            lbForm.setString("new_lb_code", null);
            lbForm.setString("new_lbtype_code", null);
            lbForm.setString("is_tf_lb", "n");
            lbForm.setString("is_wp_cmp", "n");
            updateFieldList.add("new_lb_code");
            updateFieldList.add("new_lbtype_code");
            updateFieldList.add("is_tf_lb");
            updateFieldList.add("is_wp_cmp");

            if ("y".equals(lbForm.getString("is_cpx_pack"))) {
                lbForm.setString("is_cpx_pack", "n");
                updateFieldList.add("is_cpx_pack");
            }
        }

        // 处理批次的下一工序信息
        if (isFinalLb && lbForm.getInt("final_rs") != 99) {
            if (mesWpContext.existsAndNotEmpty("next_tpwp_code")) {
                DataRow nextWpInfo = mesWpContext.getObject("next_wp_info", DataRow.class);

                lbForm.setString("next_mo_tpwp_id", nextWpInfo.getString("mo_tpwp_id"));
                lbForm.setString("next_wp_code", nextWpInfo.getString("wp_code"));
                updateFieldList.add("next_mo_tpwp_id");
                updateFieldList.add("next_wp_code");
            } else {
                lbForm.setString("next_mo_tpwp_id", null);
                updateFieldList.add("next_mo_tpwp_id");
                if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
                    lbForm.setString("next_wp_code", null);
                    if (wpInfo.existsAndNotEmpty("next_wp")) {
                        DataRow nextWp = wpInfo.getObject("next_wp", DataRow.class);
                        lbForm.setString("next_wp_code", nextWp.getString("wp_code"));
                    }
                    updateFieldList.add("next_wp_code");
                }
            }
            if (mesWpContext.existsAndNotEmpty("is_clear_lb_grp") && mesWpContext.getString("is_clear_lb_grp").equals("y")) {
                if (lbForm.existsAndNotEmpty("lb_grp")) {
                    lbForm.setString("lb_grp", null);
                    updateFieldList.add("lb_grp");   // 清空分组
                }
            }

            if ("y".equals(wpInfo.getString("is_rex_bat"))) {
                lbForm.setString("lb_grp", null); // 清空lb_grp
                updateFieldList.add("lb_grp");
            }
            lbForm.setString("cur_wvalue", null);
            updateFieldList.add("cur_wvalue");
            // The reduced quantity is written back to the batch only here, for the final batch
            // with a result other than 99.
            lbForm.setNumeric("lb_qty", lbQty);
            updateFieldList.add("lb_qty");
        }
        // Non-final batches must not point to a next route step.
        if (!isFinalLb && lbForm.existsAndNotEmpty("next_mo_tpwp_id")) {
            lbForm.setString("next_mo_tpwp_id", null);
            updateFieldList.add("next_mo_tpwp_id");
        }

        // 处理组合包装
        if (mesWpContext.existsAndNotEmpty("is_cpx_pack")) {
            lbForm.setString("is_cpx_pack", mesWpContext.getString("is_cpx_pack"));
            updateFieldList.add("is_cpx_pack");
        }

        // 处理批量品检
        if (mesWpContext.existsAndNotEmpty("cl_code") && "y".equals(wpInfo.getString("is_bat_qc"))
                && lbForm.existsAndNotEmpty("tmp_lb_grp")) {
            // With mesp0115 equal to 1, the temporary group survives a failed result so the batch
            // stays grouped for re-inspection. Otherwise it is cleared either way.
            int mesp0115 = wpInfo.getInt("mesp0115");
            if (mesp0115 == 1) {
                // 合格时，清空tmp_lb_grp;不合格时，不清空
                if (lbForm.getInt("wp_rs") == 1) {
                    lbForm.setString("tmp_lb_grp", null);
                    updateFieldList.add("tmp_lb_grp");
                }
            } else {
                // 合格或不合格，都会直接清空tmp_lb_grp
                lbForm.setString("tmp_lb_grp", null);
                updateFieldList.add("tmp_lb_grp");
            }
        }

        // 处理终检返工
        if ("y".equals(wpInfo.getString("is_ngdeal_wp")) && lbForm.existsAndNotEmpty("tmp_lb_grp") && lbForm.getInt("wp_rs") == 1) {
            lbForm.setString("tmp_lb_grp", null);
            updateFieldList.add("tmp_lb_grp");
        }

        // 构造 MES_MO_LBWP 表单数据
        DataRow mesMoLbwpForm = DataRowImpl.create();
        // The history row snapshots lbForm at this point, so lbForm edits made later reach it only
        // if set on both rows, as rework_tp_code is.
        mesMoLbwpForm.addAll(lbForm);

        mesMoLbwpForm.setString("mo_tpwp_id", moTpwpId);
        mesMoLbwpForm.setString("wp_code", wpInfo.getString("wp_code"));

        // The history row keeps the current scan result cur_rs, while the batch row keeps
        // final_rs.
        mesMoLbwpForm.setInt("wp_rs", lbForm.getInt("cur_rs"));
        mesMoLbwpForm.setInt("wp_flow_stat", 1);

        mesMoLbwpForm.setString("pl_code", mesWpContext.getString("pl_code"));

        mesMoLbwpForm.setInt("retest_stat", "y".equals(mesWpContext.getString("is_retest_wp")) ? 1 : 0);
        mesMoLbwpForm.setString("is_lbwp_copy", "n");

        mesMoLbwpForm.setString("pre_mo_tpwp_id", null);
        mesMoLbwpForm.setString("pre_wp_code", null);

        // A result of 99 leaves the history row pending (wp_flow_stat 0). That also suppresses the
        // parallel-group row below and makes the row findable by the earliest-pending lookup.
        if (lbForm.getInt("wp_rs") == 99) {
            // 工序结果为99时,wp_flow_stat置0
            mesMoLbwpForm.setInt("wp_flow_stat", 0);
        }

        // 处理批次的下一工序信息
        if (mesMoLbwpForm.notExistsOrIsEmpty("next_mo_tpwp_id") && mesMoLbwpForm.notExistsOrIsEmpty("next_wp_code") &&
                wpInfo.existsAndNotEmpty("next_wp") && "n".equals(mesWpContext.getString("is_retest_wp"))) {
            DataRow nextWp = wpInfo.getObject("next_wp", DataRow.class);

            mesMoLbwpForm.setString("next_mo_tpwp_id", nextWp.getString("mo_tpwp_id"));
            mesMoLbwpForm.setString("next_wp_code", nextWp.getString("wp_code"));
        }

        if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
            if (lbForm.existsAndNotEmpty("cur_mo_tpwp_id")) {
                mesMoLbwpForm.setString("pre_mo_tpwp_id", lbForm.getString("cur_mo_tpwp_id"));
            }
            if (lbForm.existsAndNotEmpty("cur_wp_code")) {
                mesMoLbwpForm.setString("pre_wp_code", lbForm.getString("cur_wp_code"));
            }
            // When the batch passes the same route step again, it inherits the predecessor of the
            // earliest pending, non-retest record. Repeated passes then point back to the original
            // previous step instead of to themselves.
            if (wpInfo.existsAndNotEmpty("wrule_code") && mesMoLbwpForm.getString("mo_tpwp_id").equals(mesMoLbwpForm.getString("pre_mo_tpwp_id"))) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", moInfo.getString("org_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                dataRow.setString("lb_code", lbForm.getString("lb_code"));
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                // 查询范围:工单创建时间至当前时间后一天
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

                String sql = "select m.pre_mo_tpwp_id, m.pre_wp_code\n" +
                        " from mes_mo_lbwp m\n" +
                        " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code =:lb_code and m.created_date between :before_date and :after_date and m.wp_flow_stat = 0 and m.retest_stat = 0 order by m.created_date, m.global_id";
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                if (dataTable.isNotEmpty()) {
                    DataRow mesMoLbwp = dataTable.get(0);
                    // 取最早一条wp_flow_stat为0的记录的上一工序
                    mesMoLbwpForm.setString("pre_mo_tpwp_id", mesMoLbwp.getString("pre_mo_tpwp_id"));
                    mesMoLbwpForm.setString("pre_wp_code", mesMoLbwp.getString("pre_wp_code"));
                }
            }
        } else {
            // Retest scans never record a next step on the history row.
            mesMoLbwpForm.setString("next_mo_tpwp_id", null);
            mesMoLbwpForm.setString("next_wp_code", null);
        }

        // phase_type为2时记录et_side和track_num
        if (mesWpContext.getInt("phase_type") == 2) {
            // Missing side or track values are stored as 0, not left empty.
            Integer etSide = 0;
            if (mesWpContext.existsAndNotEmpty("et_side")) {
                etSide = mesWpContext.getInt("et_side");
            }
            mesMoLbwpForm.setInt("et_side", etSide);

            Integer trackNum = 0;
            if (mesWpContext.existsAndNotEmpty("track_num")) {
                trackNum = mesWpContext.getInt("track_num");
            }
            mesMoLbwpForm.setInt("track_num", trackNum);
        }
        if (lbForm.existsAndNotEmpty("lbwp_remark")) {
            mesMoLbwpForm.setString("remark", lbForm.getString("lbwp_remark"));
        }
        DataRow mesMoLbwpUnoDto;
        // Parallel-group rows are written only for completed (wp_flow_stat 1) history rows.
        if (wpInfo.existsAndNotEmpty("par_wp_grp") && mesMoLbwpForm.getInt("wp_flow_stat") == 1) {
            mesMoLbwpUnoDto = DataRowImpl.create();
            mesMoLbwpUnoDto.setString("lbwp_uno_id", uuidHelper.next());
            mesMoLbwpUnoDto.setString("org_code", mesWpContext.getString("org_code"));
            mesMoLbwpUnoDto.setString("mo_code", lbForm.getString("mo_code"));
            mesMoLbwpUnoDto.setString("lb_code", lbForm.getString("lb_code"));
            mesMoLbwpUnoDto.setString("lbtype_code", lbForm.getString("lbtype_code"));
            mesMoLbwpUnoDto.setString("mo_tpwp_id", moTpwpId);
            mesMoLbwpUnoDto.setString("par_wp_grp", wpInfo.getString("par_wp_grp"));
            mesMoLbwpUnoDto.setInt("wp_rs", finalRs);
            mesMoLbwpUnoDto.setString("lbwp_id", mesMoLbwpForm.getString("lbwp_id"));
            mesMoLbwpUnoDtos.add(mesMoLbwpUnoDto);
        }

        mesMoLbwpForm.setString("is_lbwp_copy", "n");
        mesMoLbwpDtoList.add(mesMoLbwpForm);

        // 工序扫描的其它相关表数据处理
        lbForm.setObject("mes_mo_lbwp", mesMoLbwpForm);
        // mas_lbwp_sub
        DataRow mesMoLbwpSubForm = DataRowImpl.create();
        mesMoLbwpSubForm.setString("lbwp_sub_id", uuidHelper.next());

        BsUtils.copyNotBlankValue(mesMoLbwpForm, mesMoLbwpSubForm, "lbwp_id", "org_code", "mo_code", "lb_code",
                "lb_qty", "mo_tpwp_id", "pl_code", "dev_code", "wu_code", "lbwp_pbdate", "lbwp_pedate", "wp_rs",
                "ng_judge_type", "wp_rp_qty", "wp_mj_qty", "wp_sp_qty", "wp_rw_qty", "wp_flow_stat", "is_wp_cmp",
                "rework_tp_code", "new_lb_code", "pallet_code", "bat_lbwp_id", "is_split_lb", "is_tf_lb",
                "next_mo_tpwp_id");

        BsUtils.copyNotBlankValue(lbForm, mesMoLbwpSubForm, "lbwp_pass_qty", "lbwp_iw_qty", "lbwp_pw_qty",
                "lbwp_qc_qty", "lbwp_bad_qty", "heat_flow_code", "check_stat", "qctp_code", "cl_code", "lb_work_type", "start_job_qty");

        mesMoLbwpSubForm.setString("wp_code", wpInfo.getString("wp_code"));
        BsUtils.copyNotBlankValue(mesWpContext, mesMoLbwpSubForm, "wc_code", "team_code");

        // For piece-work orders cur_lbs must be present. The first row matching both lb_code and
        // mo_code supplies the job detail code.
        if ("y".equals(moInfo.getString("use_job"))) { // 计件工单才拉取计件单号
            DataTable lbList = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (int j = 0; j < lbList.size(); j++) {
                DataRow lbRow = lbList.get(j);
                if (mesMoLbwpForm.getString("lb_code").equals(lbRow.getString("lb_code"))
                        && mesMoLbwpForm.getString("mo_code").equals(lbRow.getString("mo_code"))) {
                    mesMoLbwpSubForm.setString("mo_job_dt_code", lbRow.getString("mo_job_dt_code"));
                    break; // 只取第一条匹配数据
                }
            }
        }

        DataRow mesMoLbwpMasForm = DataRowImpl.create();
        // The master row is filled from the sub row, so the sub row must be complete first,
        // including mo_job_dt_code.
        BsUtils.copyNotBlankValue(mesMoLbwpSubForm, mesMoLbwpMasForm, "lbwp_id", "mo_job_dt_code", "wc_code", "team_code",
                "lbwp_pass_qty", "lbwp_iw_qty", "lbwp_pw_qty",
                "lbwp_qc_qty", "lbwp_bad_qty", "lb_work_type",
                "heat_flow_code", "check_stat", "qctp_code", "cl_code", "start_job_qty");
        masMoLbwpMasDtoList.add(mesMoLbwpMasForm);
        masMoLbwpSubDtoList.add(mesMoLbwpSubForm);

        // 终检返工改流程时，记录mes_mo_lb_rp及流程结构mes_lb_tp
        if (lbForm.getInt("final_rs") == 1 && wpInfo.getString("is_ngdeal_wp").equals("y")
                && lbForm.getInt("lbwp_ng_judge_type") == 5 && mesWpContext.existsAndNotEmpty("tpstru_info")) {
            lbForm.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));
            updateFieldList.add("rework_tp_code");

            mesMoLbwpForm.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));

            DataRow mesMoLbRpDto = DataRowImpl.create();
            mesMoLbRpDto.setString("org_code", lbForm.getString("org_code"));
            mesMoLbRpDto.setString("mo_code", lbForm.getString("mo_code"));
            mesMoLbRpDto.setString("lb_code", lbForm.getString("lb_code"));
            mesMoLbRpDto.setNumeric("lb_qty", lbForm.getNumeric("lb_qty"));
            // Initial and current quantity start equal, taken from lb_qty after any write-back
            // above.
            mesMoLbRpDto.setNumeric("init_lb_qty", lbForm.getNumeric("lb_qty"));
            mesMoLbRpDto.setString("lbtype_code", lbForm.getString("lbtype_code"));
            mesMoLbRpDto.setInt("wp_rs", 99);
            mesMoLbRpDto.setInt("ng_judge_type", 0);
            mesMoLbRpDto.setString("is_wp_cmp", "n");
            mesMoLbRpDto.setString("is_sdcl", "n");
            masterDaoHelper.insertTable("mes_mo_lb_rp", mesMoLbRpDto);

            String tpStruInfo = mesWpContext.getString("tpstru_info");

            // 插入流程结构
            DataRow mesLbTp = DataRowImpl.create();
            // The id is set before the insert because the split route rows are keyed to it.
            mesLbTp.setString("lb_tp_id", uuidHelper.next());
            mesLbTp.setString("org_code", lbForm.getString("org_code"));
            mesLbTp.setString("mo_code", lbForm.getString("mo_code"));
            mesLbTp.setString("lb_code", lbForm.getString("lb_code"));
            mesLbTp.setString("lbwp_id", lbForm.getString("lbwp_id"));
            mesLbTp.setString("tp_code", mesWpContext.getString("rework_tp_code"));
            mesLbTp.setString("tpstru_info", tpStruInfo);
            mesLbTp.setString("is_valid", "y");
            masterDaoHelper.insertTable("mes_lb_tp", mesLbTp);
            // 拆分多条记录
            analysisTpstruInfo(lbForm.getString("org_code"), mesLbTp.getString("lb_tp_id"), tpStruInfo);
        }
    }

    // Parses the diagram JSON: "shapes" become work-point rows, "connectors" become structure rows.
    private void analysisTpstruInfo(String orgCode, String lbTpId, String tpstruInfo) {
        Map map = CoreUtils.jsonToObject(tpstruInfo, Map.class);
        int i = 0;
        // Both arrays are sized to the full list lengths. Shapes without wp_code are skipped, so
        // rowsTpwp can end with unused null slots.
        DataRow[] rowsTpstru = new DataRow[((ArrayList) map.get("connectors")).size()];
        DataRow[] rowsTpwp = new DataRow[((ArrayList) map.get("shapes")).size()];
        for (Object shapes : (ArrayList) map.get("shapes")) {
            DataRow rowTpwp = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
            if (!customData.containsKey("wp_code")) {
                continue;
            }
            // i advances only when a row is stored, so the filled rows always occupy indexes 0 to
            // i-1 with no gaps.
            rowsTpwp[i] = rowTpwp;
            postTpwpData(customData, rowTpwp);
            i++;
        }
        int j = 0;
        for (Object shapes : (ArrayList) map.get("connectors")) {
            DataRow rowTpstru = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
            rowsTpstru[j] = rowTpstru;
            postTpstruData(customData, rowTpstru);
            j++;
        }
        // Copy only the filled rows into arrays sized to the actual count
        DataRow[] tempTpstru = new DataRow[j];
        // Filled entries sit at the front, so copying by the same index stays inside the smaller
        // array. Every connector is stored, so j equals rowsTpstru.length.
        for (int i1 = 0; i1 < rowsTpstru.length; i1++) {
            if (null != rowsTpstru[i1]) {
                tempTpstru[i1] = rowsTpstru[i1];
            }
        }
        DataRow[] tempTpwp = new DataRow[i];
        for (int i1 = 0; i1 < rowsTpwp.length; i1++) {
            if (null != rowsTpwp[i1]) {
                tempTpwp[i1] = rowsTpwp[i1];
            }
        }
        for (DataRow tpwp : tempTpwp) {
            tpwp.setString("lb_tp_id", lbTpId);
            tpwp.setString("org_code", orgCode);
        }
        for (DataRow tpstru : tempTpstru) {
            tpstru.setString("lb_tp_id", lbTpId);
            tpstru.setString("org_code", orgCode);
        }
        // Previous work-point codes must be resolved before the rows are inserted, so the inserted
        // structure rows carry them.
        setReWpData(tempTpwp, tempTpstru);
        addMesLbTpstru(tempTpstru);
        addMesLbTpwp(tempTpwp);
    }

    // Resolves the previous work-point codes of each structure row from the work-point rows' sequences.
    private void setReWpData(DataRow[] tempTpwp, DataRow[] tempTpstru) {
        // With no work points or no connectors there is nothing to match.
        if (tempTpwp.length == 0 || tempTpstru.length == 0) {
            return;
        }
        for (DataRow dataRow : tempTpstru) {
            if (dataRow.existsAndNotEmpty("pre_tp_clct_seq")) {
                long preTpClctSeq = dataRow.getLong("pre_tp_clct_seq");
                List<DataRow> list = Arrays.stream(tempTpwp)
                        .filter(b -> preTpClctSeq == b.getLong("tp_seq"))
                        .collect(Collectors.toList());
                // With no work point at that sequence, continue also skips the pre_tp_seq lookup
                // for this row. Both keep the codes taken from customData.
                if (list.isEmpty()) {
                    continue;
                }
                // The first work point whose tp_seq matches wins.
                dataRow.setObject("pre_clct_wp_code", list.get(0).getObject("wp_code"));
            }
            if (dataRow.existsAndNotEmpty("pre_tp_seq")) {
                long preTpSeq = dataRow.getLong("pre_tp_seq");
                List<DataRow> list = Arrays.stream(tempTpwp)
                        .filter(b -> preTpSeq == b.getLong("tp_seq"))
                        .collect(Collectors.toList());
                if (list.isEmpty()) {
                    continue;
                }
                dataRow.setObject("pre_wp_code", list.get(0).getObject("wp_code"));
            }
        }
    }

    private void postTpwpData(LinkedHashMap customData, DataRow row) {
        row.setObject("lb_tpwp_id", uuidHelper.next());
        // The default is set before the required-key check, so a missing or null group type does
        // not fail it.
        if (!customData.containsKey("par_wp_grp_type") || null == customData.get("par_wp_grp_type")) {
            customData.put("par_wp_grp_type", 0);
        }
        // is_bat_qc, wrule_code and par_wp_grp are copied below but are not required.
        checkCustomData(customData, new String[]{"tp_seq", "wp_code", "is_clct_wp", "is_ngdeal_wp", "is_bat_exec", "is_rex_bat", "is_tf_lb", "rnd_wp_nu", "rnd_wp_de", "rnd_ctl_type", "is_auto_rp", "bat_qc_rnd_type", "rnd_wp_type", "par_wp_grp_type", "cl_lev_type", "lbwp_dpart_type", "is_retest", "is_rnd_wp_type", "seq"});
        row.setObject("wp_code", customData.get("wp_code"));
        row.setObject("tp_seq", customData.get("tp_seq"));
        row.setObject("seq", customData.get("seq"));
        row.setObject("is_clct_wp", customData.get("is_clct_wp"));
        row.setObject("is_ngdeal_wp", customData.get("is_ngdeal_wp"));
        row.setObject("is_bat_exec", customData.get("is_bat_exec"));
        row.setObject("is_rex_bat", customData.get("is_rex_bat"));
        row.setObject("is_tf_lb", customData.get("is_tf_lb"));
        row.setObject("is_bat_qc", customData.get("is_bat_qc"));
        row.setObject("cl_lev_type", customData.get("cl_lev_type"));
        row.setObject("lbwp_dpart_type", customData.get("lbwp_dpart_type"));
        row.setObject("is_retest", customData.get("is_retest"));
        row.setObject("rnd_wp_type", customData.get("rnd_wp_type"));
        row.setObject("is_rnd_wp_type", customData.get("is_rnd_wp_type"));
        row.setObject("rnd_wp_nu", customData.get("rnd_wp_nu"));
        row.setObject("rnd_wp_de", customData.get("rnd_wp_de"));
        row.setObject("rnd_ctl_type", customData.get("rnd_ctl_type"));
        row.setObject("is_auto_rp", customData.get("is_auto_rp"));
        row.setObject("bat_qc_rnd_type", customData.get("bat_qc_rnd_type"));
        row.setObject("wrule_code", customData.get("wrule_code"));
        row.setObject("par_wp_grp_type", customData.get("par_wp_grp_type"));
        if (customData.containsKey("par_wp_grp") && null != customData.get("par_wp_grp")) {
            // Concatenation stores the group as text.
            row.setObject("par_wp_grp", customData.get("par_wp_grp") + "");
        }
    }

    private void checkCustomData(LinkedHashMap customData, String[] datas) {
        // A null map or an empty key list skips validation entirely.
        if (null == customData || datas.length == 0) {
            return;
        }
        for (String key : datas) {
            // A null value concatenates to "null", which is not blank. The explicit null check is
            // what rejects it.
            if (!customData.containsKey(key) || StringUtils.isBlank(customData.get(key) + "") || null == customData.get(key)) {
                String msg = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.getColumn(key)});
                throw new BusinessException(msg);
            }
        }
    }

    private void postTpstruData(LinkedHashMap customData, DataRow row) {
        row.setObject("lb_tpstru_id", uuidHelper.next());
        // tp_seq is the only connector field that must be present.
        if (null == customData.get("tp_seq")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.get("column.tp_seq")}));
        }
        row.setObject("tp_seq", customData.get("tp_seq"));
        row.setObject("wp_code", customData.get("wp_code"));
        if (customData.containsKey("pre_tp_seq")) {
            row.setObject("pre_tp_seq", customData.get("pre_tp_seq"));
            row.setObject("pre_wp_code", customData.get("pre_wp_code"));
            row.setObject("is_pre_pass", customData.get("is_pre_pass"));
        } else {
            row.setObject("pre_tp_seq", 0);
            row.setObject("is_pre_pass", "y");
        }
        if (customData.containsKey("pre_tp_clct_seq")) {
            row.setObject("pre_tp_clct_seq", customData.get("pre_tp_clct_seq"));
            row.setObject("pre_clct_wp_code", customData.get("pre_clct_wp_code"));
            row.setObject("is_pre_clct_pass", customData.get("is_pre_clct_pass"));
        } else {
            row.setObject("pre_tp_clct_seq", 0);
            row.setObject("is_pre_clct_pass", "y");
        }
    }

    private void addMesLbTpwp(DataRow[] rowsTpwp) {
        masterDaoHelper.insertTable("mes_lb_tpwp", rowsTpwp);
    }

    private void addMesLbTpstru(DataRow[] rows) {
        masterDaoHelper.insertTable("mes_lb_tpstru", rows);
    }

	/**
	 * Collects the current, grouped, new and cross-order split lots, sets scrap and completion
	 * flags, then inserts and updates every lot, route step, QC, transfer and log row in one pass.
	 */
	private void updateList(DataRow mesWpContext) {
		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		mesWpContext.setInt("phase_type", moInfo.getInt("phase_type"));
		// 所有批次列表
		DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
		List<DataRow> allMesMoLbs = new ArrayList<>();
		for (DataRow curLb : curLbDataTable.getRows()) {
			allMesMoLbs.add(curLb);
			DataRow oldDataRow = addOldValue(curLb, wpInfo);
			if (null != oldDataRow) {
				curLb.setObject("old_value", oldDataRow);
			}
			// 批量扫描情况下
			if (curLb.existsAndNotEmpty("grp_other_lbs")) {
				List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
				for (DataRow lbGrp : lbsGrpList) {
					allMesMoLbs.add(lbGrp);
					DataRow grpOldDataRow = addOldValue(lbGrp, wpInfo);
					if (null != grpOldDataRow) {
						lbGrp.setObject("old_value", grpOldDataRow);
					}
				}
			}
		}
		// 默认都不自动报废
		for (DataRow curLb : allMesMoLbs) {
			// Only current lots and their grouped lots get this flag, because new lots and
			// cross-order split lots join the list after the scrap check.
			curLb.setString("ng_is_auto_scrap", "n");
		}
		// 强制报废 按照该途程是否已经累计超过了报上限，超过则自动报废
		if (NumberUtils.greater(wpInfo.getNumeric("rp_scrap_times"), BigDecimal.ZERO) && 0 == mesWpContext.getInt("final_rs")) {
			// 所有待生产的批次列表
			List<String> lbCodeList = allMesMoLbs.stream().map(curLb -> {
				return curLb.getString("lb_code");
			}).collect(Collectors.toList());
			// 查询已经报废的批次列表
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("org_code", moInfo.getString("org_code"));
			dataRow.setString("mo_code", moInfo.getString("mo_code"));
			dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
			// 时间取从单据创建日期到给当前日期+1天前
			dataRow.setDate("before_date", moInfo.getDate("created_date"));
			// Created_date of the order up to server time plus one day, so rows created earlier
			// today still fall inside the BETWEEN range.
			dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			String sql = """
					select lb_code from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and wp_rs = 0 and wp_flow_stat = 1 and retest_stat = 0 and created_date between :before_date and :after_date""";
			// The lot codes are queried in chunks of 500 to bound the IN list. The same parameter
			// row is reused, and lb_code is overwritten per chunk.
			List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
			List<DataRowImpl> list = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				list.addAll(dataTable.getRows());
			}
			// 批次号为key分组
			Map<String, List<DataRowImpl>> moMesLbwpGrp = list.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
			for (DataRow curLb : allMesMoLbs) {
				// A lot is auto-scrapped when its earlier failed, flowed, non-retest rows at this
				// route step reach rp_scrap_times. For example, a limit of 3 with 3 such rows
				// gives "y", and 2 rows leave it "n".
				if (moMesLbwpGrp.containsKey(curLb.getString("lb_code")) && NumberUtils.lessEqual(wpInfo.getNumeric("rp_scrap_times"), moMesLbwpGrp.get(curLb.getString("lb_code")).size())) {
					curLb.setString("ng_is_auto_scrap", "y");
				}
			}
		}
		if (mesWpContext.existsAndNotEmpty("new_lbs")) {
			DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
			for (DataRow newLb : newLbDataTable.getRows()) {
				allMesMoLbs.add(newLb);
				DataRow oldDataRow = addOldValue(newLb, wpInfo);
				if (null != oldDataRow) {
					newLb.setObject("old_value", oldDataRow);
				}
			}
		}
		// 跨单拆卡
		if (mesWpContext.existsAndNotEmpty("scrap_lb_across")) {
			List<DataRow> scrapLbAcrossList = mesWpContext.getObject("scrap_lb_across", List.class);
			for (DataRow scrapLb : scrapLbAcrossList) {
				allMesMoLbs.add(scrapLb);
				DataRow scrapOldDataRow = addOldValue(scrapLb, wpInfo);
				if (null != scrapOldDataRow) {
					scrapLb.setObject("old_value", scrapOldDataRow);
				}
			}
		}

		// A shared batch id is set only when the total, including new and cross-order lots, is
		// more than one.
		if (allMesMoLbs.size() > 1) {
			// 批量生成统一批次流水ID
			mesWpContext.setString("bat_lbwp_id", uuidHelper.next());
		}
		// 新批次的批次属性检查
		checkTransLbs(mesWpContext);
		String newLbCode = "";
		String newLbtypeCode = "";
		String srcLbCode = "";
		String srcMoCode = "";
		boolean isFinalLb = true;
		if (mesWpContext.existsAndNotEmpty("new_lbs")) {
			// 新增批次大于1个时，新批次号记为"-"
			DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
			// One new lot keeps its own code, while several collapse to "-". The source side does
			// the same with the current lots, and the order code is kept either way.
			if (newLbDataTable.size() == 1) {
				newLbCode = newLbDataTable.get(0).getString("lb_code");
				newLbtypeCode = newLbDataTable.get(0).getString("lbtype_code");
			} else {
				newLbCode = "-";
				newLbtypeCode = "-";
			}
			// Once new lots exist, the current lots are passed to updateMesMoLb as non-final,
			// while the new and cross-order lots are always passed true.
			isFinalLb = false;
			if (curLbDataTable.size() == 1) {
				srcLbCode = curLbDataTable.get(0).getString("lb_code");
				srcMoCode = moInfo.getString("mo_code");
			} else {
				srcLbCode = "-";
				srcMoCode = moInfo.getString("mo_code");
			}
		}
		// 托盘编码，同步到批次中
		String palletCode = null;
		if (mesWpContext.existsAndNotEmpty("pallet_code")) {
			palletCode = mesWpContext.getString("pallet_code");
		}
		List<DataRow> mesMoLbwpQcDtolist = new ArrayList<>();
		List<DataRow> mesMoLbwpTflbDtoList = new ArrayList<>();
		List<DataRow> mesMoTflbDtoList = new ArrayList<>();
		List<DataRow> mesMoLbwpDtoList = new ArrayList<>();
		List<DataRow> mesMoLbwpUnoDtos = new ArrayList<>();
		List<BsLogDto> bsLogDtos = new ArrayList<>();
		List<DataRow> masMoLbwpMasDtoList = new ArrayList<>();
		List<DataRow> masMoLbwpSubDtoList = new ArrayList<>();
		// 批量qc时取抽样数量参数
		if (mesWpContext.existsAndNotEmpty("cl_code") && "y".equals(wpInfo.getString("is_bat_qc"))) {
			// 抽样数量
			int mesp0115 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0115", true);
			// The sample size is stored on wpInfo only for batch QC with a cl_code present.
			wpInfo.setInt("mesp0115", mesp0115);
		}

		List<DataRow> wpList = mesWpContext.getObject("mo_tpwps", List.class);
		// Maps the route step id to its step code, and a repeated id keeps the last code.
		Map<String, String> map = new HashMap<>(wpList.size());
		for (DataRow bsMoTpwp : wpList) {
			map.put(bsMoTpwp.getString("mo_tpwp_id"), bsMoTpwp.getString("wp_code"));
		}

		// 如果非不良处理工序且非重测工序
		if ("n".equals(wpInfo.getString("is_ngdeal_wp")) && "n".equals(mesWpContext.getString("is_retest_wp"))) {
			// 工单途程结构集合
			List<DataRowImpl> moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
			String wpCode = wpInfo.getString("wp_code");
			// 如果是并行工序组中的工序，则取并行工序组中序号最小的工序
			if (wpInfo.existsAndNotEmpty("par_wp_grp")) {

				// 找出同一并行工序组中的工序
				List<DataRow> randomWpGrpList = wpList.stream().filter(b -> b.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))).collect(Collectors.toList());
				// In a parallel group, the next step is looked up from the group member with the
				// lowest seq.
				DataRow firstWp = randomWpGrpList.stream().min(Comparator.comparing(o1 -> o1.getLong("seq"))).get();
				wpCode = firstWp.getString("wp_code");
			}
			List<DataRowImpl> nextWpList = masLbScanCheckService.getNextWps(wpCode, "y", moTpstruList);
			// next_wp is set only when there is exactly one successor and that successor is
			// outside any parallel group.
			if ((null != nextWpList && nextWpList.size() == 1) && nextWpList.get(0).existsAndIsEmpty("par_wp_grp")) {
				wpInfo.setObject("next_wp", nextWpList.get(0));
			}
		}

		// This set is shared by every lot in the call, so a field added for one lot is also
		// written, with its old value, for every existing lot in the update loop below.
		Set<String> updateFieldList = new HashSet<>();
		for (DataRow curLb : curLbDataTable.getRows()) {
			if (StringUtils.isNotBlank(palletCode)) {
				curLb.setString("pallet_code", palletCode);
				updateFieldList.add("pallet_code");
			}
			if ((wpInfo.getString("is_tf_lb").contentEquals("y")) && (mesWpContext.getInt("wp_rs") == 1)) {
				curLb.setString("new_lb_code", newLbCode);
				curLb.setString("new_lbtype_code", newLbtypeCode);
				updateFieldList.add("new_lb_code");
				updateFieldList.add("new_lbtype_code");
				// 只要判断New_lb_code不空就可以的
				if (!StringUtils.isEmpty(newLbCode)) {
					// A "-" code is not empty, so lots that split into several new lots are still
					// marked complete here.
					curLb.setString("is_wp_cmp", "y");
					updateFieldList.add("is_wp_cmp");
				}
			}
			// The current step fields are filled only when the lot's route step appears in
			// mo_tpwps.
			if (curLb.existsAndNotEmpty("mo_tpwp_id") && map.containsKey(curLb.getString("mo_tpwp_id"))) {
				curLb.setString("cur_mo_tpwp_id", curLb.getString("mo_tpwp_id"));
				curLb.setString("cur_wp_code", map.get(curLb.getString("mo_tpwp_id")));
			}
			this.updateMesMoLb(mesWpContext, curLb, isFinalLb, wpInfo, mesMoLbwpDtoList, mesMoLbwpUnoDtos, updateFieldList, masMoLbwpMasDtoList, masMoLbwpSubDtoList);

			if (curLb.existsAndNotEmpty("grp_other_lbs")) {
				List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
				for (DataRow curLbGrp : lbsGrpList) {
					if ((wpInfo.getString("is_tf_lb").equals("y")) && (mesWpContext.getInt("wp_rs") == 1)) {
						curLbGrp.setString("new_lb_code", newLbCode);
						curLbGrp.setString("new_lbtype_code", newLbtypeCode);
						updateFieldList.add("new_lb_code");
						updateFieldList.add("new_lbtype_code");
						// 只要判断New_lb_code不空就可以的
						if (!StringUtils.isEmpty(newLbCode)) {
							curLbGrp.setString("is_wp_cmp", "y");
							updateFieldList.add("is_wp_cmp");
						}
					}
					if (curLbGrp.existsAndNotEmpty("mo_tpwp_id") && map.containsKey(curLbGrp.getString("mo_tpwp_id"))) {
						curLbGrp.setString("cur_mo_tpwp_id", curLbGrp.getString("mo_tpwp_id"));
						curLbGrp.setString("cur_wp_code", map.get(curLbGrp.getString("mo_tpwp_id")));
					}
					this.updateMesMoLb(mesWpContext, curLbGrp, isFinalLb, wpInfo, mesMoLbwpDtoList, mesMoLbwpUnoDtos, updateFieldList, masMoLbwpMasDtoList, masMoLbwpSubDtoList);
				}
			}

		}

		if (mesWpContext.existsAndNotEmpty("new_lbs")) {
			DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
			String rmaCode = null;
			// 返工单取来源批次rma单号
			if (moInfo.getInt("mo_type") == 2) {
				// 多个来源批，只能一个RMA单
				if (curLbDataTable.size() > 1) {
					List<String> rmaCodes = curLbDataTable.stream().map(lb -> lb.getString("rma_code")).collect(Collectors.toList());
					rmaCodes = rmaCodes.stream().distinct().collect(Collectors.toList());
					if (rmaCodes.size() > 1) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0861"));
					}
					rmaCode = rmaCodes.get(0);
				} else {
					rmaCode = curLbDataTable.get(0).getString("rma_code");
				}
			}
			// The seq counter runs across all new lots and all sources. For example, 2 new lots
			// with 3 source lots and no groups give seq 1 to 6.
			long seq = 0;
			for (DataRow newLb : newLbDataTable.getRows()) {
				newLb.setInt("cur_rs", 1);
				newLb.setInt("final_rs", 1);
				newLb.setString("src_lb_code", srcLbCode);
				newLb.setString("src_mo_code", srcMoCode);
				// 起始新批次
				newLb.setInt("src_lb_type", 0);
				updateFieldList.add("src_lb_code");
				updateFieldList.add("src_mo_code");
				updateFieldList.add("src_lb_type");
				// 当源批次是一个时，继承这些特征
				if (!"-".equals(srcLbCode)) {
					newLb.setString("heat_code", curLbDataTable.get(0).getString("heat_code"));
					newLb.setString("heat_lotno", curLbDataTable.get(0).getString("heat_lotno"));
				}
				if (StringUtils.isNotBlank(palletCode)) {
					newLb.setString("pallet_code", palletCode);
					updateFieldList.add("pallet_code");
					// 新增托盘，记录托盘日志
					BsLogDto bsLogDto = new BsLogDto();
					bsLogDto.getBody().setString("org_code", mesWpContext.getString("org_code"));
					bsLogDto.getBody().setString("mo_code", mesWpContext.getString("mo_code"));
					bsLogDto.getBody().setString("evt_code", "EVT_MES00036");
					bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
					bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
					// 批次号码
					bsLogDto.getBody().setString("lpn", newLb.getString("lb_code"));
					// 生产料号
					bsLogDto.getBody().setString("mtrl_code", moInfo.getString("prod_code"));
					// 批次数量
					bsLogDto.getBody().setNumeric("lpn_qty", newLb.getNumeric("lb_qty"));
					// 拖盘
					bsLogDto.getBody().setString("ext_lpn", palletCode);
					bsLogDtos.add(bsLogDto);
				}

				if (StringUtils.isNotBlank(rmaCode)) {
					newLb.setString("rma_code", rmaCode);
					updateFieldList.add("rma_code");
				}

				this.updateMesMoLb(mesWpContext, newLb, true, wpInfo, mesMoLbwpDtoList, mesMoLbwpUnoDtos, updateFieldList, masMoLbwpMasDtoList, masMoLbwpSubDtoList);

				// 每个新批次都与所有源批一一对应
				for (DataRow curLb : curLbDataTable.getRows()) {
					seq = seq + 1;
					mesMoLbwpTflbDtoList.add(this.addMesMoLbwpTflbDto(wpInfo, curLb, newLb, seq));
					mesMoTflbDtoList.add(this.addMesMoTflbDto(wpInfo, curLb, newLb));
					// 批量扫描
					if (curLb.existsAndNotEmpty("grp_other_lbs")) {
						List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
						for (DataRow lbGrp : lbsGrpList) {
							seq = seq + 1;
							mesMoLbwpTflbDtoList.add(this.addMesMoLbwpTflbDto(wpInfo, lbGrp, newLb, seq));
							mesMoTflbDtoList.add(this.addMesMoTflbDto(wpInfo, lbGrp, newLb));
						}
					}
				}
			}
		}
		// 跨单拆卡
		if (mesWpContext.existsAndNotEmpty("scrap_lb_across")) {
			List<DataRow> scrapLbAcrossList = mesWpContext.getObject("scrap_lb_across", List.class);
			for (DataRow scrapLb : scrapLbAcrossList) {
				// Cross-order split lots are recorded as failed with NG judge type 3.
				scrapLb.setInt("final_rs", 0);
				scrapLb.setInt("cur_rs", 0);
				scrapLb.setInt("lbwp_ng_judge_type", 3);
				this.updateMesMoLb(mesWpContext, scrapLb, true, wpInfo, mesMoLbwpDtoList, mesMoLbwpUnoDtos, updateFieldList, masMoLbwpMasDtoList, masMoLbwpSubDtoList);
			}
		}
		// 最终生产批次列表
		List<DataRow> finalLbList = this.getFinalLbList(mesWpContext, true, true);
		mesWpContext.setObject("final_lb_list", finalLbList);
		// 校验批次是否工序完工，赋值到is_wp_cmp字段上
		this.lbIsWpCmpCheck(mesWpContext, allMesMoLbs);
		// Added unconditionally so that the completion state computed just above is written for
		// every existing lot.
		updateFieldList.add("is_wp_cmp");
		// 更新子批
		for (DataRow mesMoLb : allMesMoLbs) {
			// 如果是完工批，子批也全部修改
			if ("y".equals(mesMoLb.getString("is_wp_cmp"))) {
				// Sub rows are matched by lb_code and changed in place, and this must happen
				// before mes_mo_lbwp_sub is inserted further down.
				List<DataRow> curLbSubList = masMoLbwpSubDtoList.stream().filter(res -> res.getString("lb_code").equals(mesMoLb.getString("lb_code"))).collect(Collectors.toList());
				for (int i = 0; i < curLbSubList.size(); i++) {
					curLbSubList.get(i).setString("is_wp_cmp", "y");
				}
			}
		}
		// qc结果记录保存
		if (mesWpContext.existsAndNotEmpty("lbwp_qcs")) {
			DataTable dataTable = mesWpContext.getObject("lbwp_qcs", DataTable.class);
			if (dataTable.isNotEmpty()) {
				for (DataRow mesMoLb : allMesMoLbs) {
					// One QC row is made per lot for each result row, with seq restarting at 1 per
					// lot. For example, 2 lots with 3 results give 6 rows.
					for (int i = 0; i < dataTable.size(); i++) {
						DataRow mesMoLbwpQcDataRow = DataRowImpl.create();
						mesMoLbwpQcDataRow.addAll(dataTable.get(i));
						mesMoLbwpQcDataRow.setString("lbwp_id", mesMoLb.getString("lbwp_id"));
						mesMoLbwpQcDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
						mesMoLbwpQcDataRow.setString("org_code", mesMoLb.getString("org_code"));
						mesMoLbwpQcDataRow.setString("mo_code", mesMoLb.getString("mo_code"));
						mesMoLbwpQcDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
						mesMoLbwpQcDataRow.setLong("seq", i + 1);
						// 结果为空时，默认取2
						if (mesMoLbwpQcDataRow.notExistsOrIsEmpty("spl_item_rs")) {
							mesMoLbwpQcDataRow.setInt("spl_item_rs", 2);
						}
						mesMoLbwpQcDtolist.add(mesMoLbwpQcDataRow);
					}
				}
			}
		}
		if (allMesMoLbs.size() > 0) {
			List<DataRow> updateList = new ArrayList<>(allMesMoLbs.size());
			List<DataRow> updateMasList = new ArrayList<>(allMesMoLbs.size());
			for (DataRow form : allMesMoLbs) {
				// This copies the final completion flag into the lot's mes_mo_lbwp row before that
				// table is inserted below.
				if ("n".equals(form.getString("is_tf_lb"))) {
					DataRow mesMoLbwp = form.getObject("mes_mo_lbwp", DataRow.class);
					mesMoLbwp.setString("is_wp_cmp", form.getString("is_wp_cmp"));
				}
				// Only an explicit "n" inserts. A lot without is_exist takes the update path and
				// relies on its old_value snapshot.
				if (form.existsAndNotEmpty("is_exist") && "n".equals(form.getString("is_exist"))) {
					masterDaoHelper.insertTable("mes_mo_lb", form);
					// 子批信息
					DataRow masInLb = new DataRowImpl();
					masInLb.setObject("org_code", form.getString("org_code"));
					masInLb.setObject("mo_code", form.getString("mo_code"));
					masInLb.setObject("lb_code", form.getString("lb_code"));
					if (form.existsAndNotEmpty("heat_code")) {
						masInLb.setObject("heat_code", form.getString("heat_code"));
					}
					if (form.existsAndNotEmpty("heat_lotno")) {
						masInLb.setObject("heat_lotno", form.getString("heat_lotno"));
					}
					// 待流转
					masInLb.setNumeric("wp_flow_qty", BigDecimal.ZERO);
					masInLb.setObject("wp_flow_stat", 1);
					// Only the presence of qctp_check matters, not its value. When present, the
					// full lot quantity is put in judgement with flow state 0, and otherwise
					// nothing has passed yet.
					if (mesWpContext.exists("qctp_check")) {
						masInLb.setObject("wp_pass_qty", form.getNumeric("lb_qty"));
						// 判定中
						masInLb.setObject("wp_flow_stat", 0);
					} else {
						masInLb.setObject("wp_pass_qty", BigDecimal.ZERO);
					}
					masInLb.setObject("lb_is_out", "n");
					masInLb.setObject("isrp_tpwp", "n");
					// 可生产
					masInLb.setObject("lb_stat", 2);
					masterDaoHelper.insertTable("mes_mo_lb_mas", masInLb);
				} else {
					DataRow oldMesMoLb = form.getObject("old_value", DataRow.class);
					DataRow update = DataRowImpl.create();
					// Each changed column goes in next to its old_ counterpart taken from the
					// old_value snapshot. The process dates are always written and carry no old
					// value.
					update.setObject("old_org_code", oldMesMoLb.getObject("old_org_code"));
					update.setObject("old_mo_code", oldMesMoLb.getObject("old_mo_code"));
					update.setObject("old_lb_code", oldMesMoLb.getObject("old_lb_code"));
					update.setDate("lbwp_pbdate", form.getDate("lbwp_pbdate"));
					update.setDate("lbwp_pedate", form.getDate("lbwp_pedate"));
					if (updateFieldList.contains("lb_qty")) {
						update.setObject("old_lb_qty", oldMesMoLb.getObject("old_lb_qty"));
						update.setNumeric("lb_qty", form.getNumeric("lb_qty"));
					}
					if (updateFieldList.contains("mo_tpwp_id")) {
						update.setObject("old_mo_tpwp_id", oldMesMoLb.getObject("old_mo_tpwp_id"));
						update.setString("mo_tpwp_id", form.getString("mo_tpwp_id"));
					}
					if (updateFieldList.contains("src_lb_code")) {
						update.setObject("old_src_lb_code", oldMesMoLb.getObject("old_src_lb_code"));
						update.setString("src_lb_code", form.getString("src_lb_code"));
					}
					if (updateFieldList.contains("src_mo_code")) {
						update.setObject("old_src_mo_code", oldMesMoLb.getObject("old_src_mo_code"));
						update.setString("src_mo_code", form.getString("src_mo_code"));
					}
					if (updateFieldList.contains("src_lb_type")) {
						update.setObject("old_src_lb_type", oldMesMoLb.getObject("old_src_lb_type"));
						update.setInt("src_lb_type", form.getInt("src_lb_type"));
					}
					if (updateFieldList.contains("is_tf_lb")) {
						update.setObject("old_is_tf_lb", oldMesMoLb.getObject("old_is_tf_lb"));
						update.setString("is_tf_lb", form.getString("is_tf_lb"));
					}
					if (updateFieldList.contains("new_lb_code")) {
						update.setObject("old_new_lb_code", oldMesMoLb.getObject("old_new_lb_code"));
						update.setString("new_lb_code", form.getString("new_lb_code"));
					}
					if (updateFieldList.contains("new_lbtype_code")) {
						update.setObject("old_new_lbtype_code", oldMesMoLb.getObject("old_new_lbtype_code"));
						update.setString("new_lbtype_code", form.getString("new_lbtype_code"));
					}
					if (updateFieldList.contains("pallet_code")) {
						update.setObject("old_pallet_code", oldMesMoLb.getObject("old_pallet_code"));
						update.setString("pallet_code", form.getString("pallet_code"));
					}
					if (updateFieldList.contains("is_cpx_pack")) {
						update.setObject("old_is_cpx_pack", oldMesMoLb.getObject("old_is_cpx_pack"));
						update.setString("is_cpx_pack", form.getString("is_cpx_pack"));
					}
					if (updateFieldList.contains("is_wp_cmp")) {
						update.setObject("old_is_wp_cmp", oldMesMoLb.getObject("old_is_wp_cmp"));
						update.setString("is_wp_cmp", form.getString("is_wp_cmp"));
					}
					if (updateFieldList.contains("wp_rs")) {
						update.setObject("old_wp_rs", oldMesMoLb.getObject("old_wp_rs"));
						update.setInt("wp_rs", form.getInt("wp_rs"));
					}
					if (updateFieldList.contains("lb_grp")) {
						update.setObject("old_lb_grp", oldMesMoLb.getObject("old_lb_grp"));
						update.setString("lb_grp", form.getString("lb_grp"));
					}
					if (updateFieldList.contains("cur_wvalue")) {
						update.setObject("old_cur_wvalue", oldMesMoLb.getObject("old_cur_wvalue"));
						update.setString("cur_wvalue", form.getString("cur_wvalue"));
					}
					if (updateFieldList.contains("tmp_lb_grp")) {
						update.setObject("old_tmp_lb_grp", oldMesMoLb.getObject("old_tmp_lb_grp"));
						update.setString("tmp_lb_grp", form.getString("tmp_lb_grp"));
					}
					if (updateFieldList.contains("lbwp_id")) {
						update.setObject("old_lbwp_id", oldMesMoLb.getObject("old_lbwp_id"));
						update.setString("lbwp_id", form.getString("lbwp_id"));
					}
					if (updateFieldList.contains("bat_lbwp_id")) {
						update.setObject("old_bat_lbwp_id", oldMesMoLb.getObject("old_bat_lbwp_id"));
						update.setString("bat_lbwp_id", form.getString("bat_lbwp_id"));
					}
					if (updateFieldList.contains("next_mo_tpwp_id")) {
						update.setObject("old_next_mo_tpwp_id", oldMesMoLb.getObject("old_next_mo_tpwp_id"));
						update.setString("next_mo_tpwp_id", form.getString("next_mo_tpwp_id"));
					}
					if (updateFieldList.contains("next_wp_code")) {
						update.setObject("old_next_wp_code", oldMesMoLb.getObject("old_next_wp_code"));
						update.setString("next_wp_code", form.getString("next_wp_code"));
					}
					if (updateFieldList.contains("rework_tp_code")) {
						update.setObject("old_rework_tp_code", oldMesMoLb.getObject("old_rework_tp_code"));
						update.setString("rework_tp_code", form.getString("rework_tp_code"));
					}
					if (updateFieldList.contains("wp_rp_qty")) {
						update.setObject("old_wp_rp_qty", oldMesMoLb.getObject("old_wp_rp_qty"));
						update.setNumeric("wp_rp_qty", form.getNumeric("wp_rp_qty"));
					}
					if (updateFieldList.contains("wp_mj_qty")) {
						update.setObject("old_wp_mj_qty", oldMesMoLb.getObject("old_wp_mj_qty"));
						update.setNumeric("wp_mj_qty", form.getNumeric("wp_mj_qty"));
					}
					if (updateFieldList.contains("wp_sp_qty")) {
						update.setObject("old_wp_sp_qty", oldMesMoLb.getObject("old_wp_sp_qty"));
						update.setNumeric("wp_sp_qty", form.getNumeric("wp_sp_qty"));
					}
					if (updateFieldList.contains("wp_rw_qty")) {
						update.setObject("old_wp_rw_qty", oldMesMoLb.getObject("old_wp_rw_qty"));
						update.setNumeric("wp_rw_qty", form.getNumeric("wp_rw_qty"));
					}
					if (updateFieldList.contains("ng_judge_type")) {
						update.setObject("old_ng_judge_type", oldMesMoLb.getObject("old_ng_judge_type"));
						update.setInt("ng_judge_type", form.getInt("ng_judge_type"));
					}
					if (updateFieldList.contains("wu_code")) {
						update.setObject("old_wu_code", oldMesMoLb.getObject("old_wu_code"));
						update.setString("wu_code", form.getString("wu_code"));
					}
					if (updateFieldList.contains("dev_code")) {
						update.setObject("old_dev_code", oldMesMoLb.getObject("old_dev_code"));
						update.setString("dev_code", form.getString("dev_code"));
					}
					if (updateFieldList.contains("rma_code")) {
						update.setObject("old_rma_code", oldMesMoLb.getObject("old_rma_code"));
						update.setString("rma_code", form.getString("rma_code"));
					}
					updateList.add(update);

					DataRow masInLb = new DataRowImpl();
					String sql = """
							select * from mes_mo_lb_mas
							 where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code""";
					// The mas row is read one lot at a time and updated only if it exists, and its
					// previous state is kept in the old_ fields.
					DataRow lbRow = masterDaoHelper.selectOne(sql, form);
					if (null != lbRow) {
						masInLb.setString("old_org_code", form.getString("org_code"));
						masInLb.setString("old_mo_code", form.getString("mo_code"));
						masInLb.setString("old_lb_code", form.getString("lb_code"));
						// 装载原批次状态值
						masInLb.setInt("old_lb_stat", lbRow.getInt("lb_stat"));
						masInLb.setInt("old_wp_flow_stat", lbRow.getInt("wp_flow_stat"));
						masInLb.setObject("old_wp_pass_qty", lbRow.getNumeric("wp_pass_qty"));
						masInLb.setObject("old_isrp_tpwp", lbRow.getString("isrp_tpwp"));
						masInLb.setObject("old_rp_code", lbRow.getString("rp_code"));
						// 待生产
						masInLb.setInt("lb_stat", 2);
						masInLb.setInt("wp_flow_stat", 1);
						if (mesWpContext.exists("qctp_check")) {
							masInLb.setObject("wp_pass_qty", form.getNumeric("lb_qty"));
							// 判定中
							masInLb.setInt("wp_flow_stat", 0);
						} else {
							masInLb.setObject("wp_pass_qty", BigDecimal.ZERO);
						}
						masInLb.setObject("isrp_tpwp", "n");
						// rp_code设置为空
						masInLb.setObject("rp_code", null);
						if (form.existsAndNotEmpty("heat_code")) {
							masInLb.setObject("old_heat_code", lbRow.getString("heat_code"));
							masInLb.setObject("heat_code", form.getString("heat_code"));
						}
						if (form.existsAndNotEmpty("heat_lotno")) {
							masInLb.setObject("old_heat_lotno", lbRow.getString("heat_lotno"));
							masInLb.setObject("heat_lotno", form.getString("heat_lotno"));
						}
						updateMasList.add(masInLb);
					}
				}
			}
			masterDaoHelper.updateTable("mes_mo_lb", updateList);
			if (updateMasList.size() > 0) {
				masterDaoHelper.updateTable("mes_mo_lb_mas", updateMasList);
			}
		}
		// 跨单拆卡时更新源批次
		if (mesWpContext.existsAndNotEmpty("across_lb_source")) {
			List<DataRow> acrossLbSource = mesWpContext.getObject("across_lb_source", List.class);
			masterDaoHelper.updateTable("mes_mo_lb", acrossLbSource);
		}
		if (mesMoLbwpQcDtolist.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_qc", mesMoLbwpQcDtolist);
		}
		if (mesMoLbwpTflbDtoList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_tflb", mesMoLbwpTflbDtoList);
		}
		if (mesMoTflbDtoList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_tflb", mesMoTflbDtoList);
		}
		if (mesMoLbwpDtoList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp", mesMoLbwpDtoList);
			if (mesWpContext.existsAndNotEmpty("ims_mes_atts")) {
				// All attachments point at one batch id, the first distinct bat_lbwp_id among the
				// inserted rows.
				Optional<String> batLbwpId = mesMoLbwpDtoList.stream().map(mesMoLbwp -> mesMoLbwp.getString("bat_lbwp_id")).collect(Collectors.toSet()).stream().findFirst();
				DataTable dataTable = mesWpContext.getObject("ims_mes_atts", DataTable.class);
				for (DataRowImpl att : dataTable.getRows()) {
					att.setString("att_table_name", "ims_mes");
				}
				List<DataRow> imsMesAtts = new ArrayList<>();
				for (DataRow imsAtt : dataTable.getRows()) {
					imsAtt.setString("att_ref_id", batLbwpId.get());
					imsMesAtts.add(imsAtt);
				}
				masterDaoHelper.insertTable("ims_mes_atts", imsMesAtts);
				for (DataRow imsAtt : imsMesAtts) {
					// Each attachment is committed only after its row has been inserted.
					attHelper.commit(imsAtt);
				}
			}
		}
		if (mesMoLbwpUnoDtos.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_uno", mesMoLbwpUnoDtos);
		}
		if (bsLogDtos.size() > 0) {
			bsService.insertBsLog(bsLogDtos);
		}
		if (masMoLbwpMasDtoList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_mas", masMoLbwpMasDtoList);
		}
		if (masMoLbwpSubDtoList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_sub", masMoLbwpSubDtoList);
		}
		// 存在acc_lbs且本次结果不为0时，处理acc_lbs数据
		if (mesWpContext.existsAndNotEmpty("acc_lbs") && wpInfo.existsAndNotEmpty("acc_lbs") && (mesWpContext.getInt("wp_rs") != 0)) {
			this.addAcclbData(mesWpContext);
		}
	}

    /**
     * Records the scanned error-proofing material lots for the current lot. Each scanned entry
     * gets one link row in mes_mo_lbwp_acclb. Each code either gets a new mes_mo_lb_acclb row or
     * claims a stored one whose lb_code is empty.
     */
    private void addAcclbData(DataRow mesWpContext) {
        DataRow lbDataRow = mesWpContext.getObject("lb_info", DataRow.class); //mo_lb物料批数据
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class); //工艺流程参数
        DataTable accLbDataRows = mesWpContext.getObject("acc_lbs", DataTable.class); //防错材料批
        long seq = 0; // 防错记录行号
        List<DataRow> mesMoLbwpAcclbAddList = new ArrayList<>();
        List<DataRow> mesMoLbAcclbAddList = new ArrayList<>();
        List<DataRow> mesMoLbAcclbUpdateList = new ArrayList<>();
        List<String> accLbCodes = accLbDataRows.stream().map(accLb1 -> accLb1.getString("acclb_code"))
                .collect(Collectors.toList());
        // 只筛选当前扫描的部分防错材料
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
        dataRow.setString("lb_code", lbDataRow.getString("lb_code")); // 当前扫描的lb_code
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id")); // 工序数据
        dataRow.setObject("acclb_code", accLbCodes);
        String sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date" +
                " from mes_mo_lb_acclb\n" +
                " where org_code =:org_code and mo_code =:mo_code and acclb_code in (:acclb_code)";
        int mesp0125 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"), mesWpContext.getString("phase_code"), "mesp0125", false);
        // When phase parameter mesp0125 is 1, only stored rows for the current process step, or
        // with no step, are matched. Otherwise rows from any step of the work order count.
        if (mesp0125 == 1) {
            sql += " and (mo_tpwp_id =:mo_tpwp_id or mo_tpwp_id is null)";
        }
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<String> updateAcclbCodeList = new ArrayList<>();
        for (DataRow accLb : accLbDataRows.getRows()) {
            // seq numbers the link rows 1, 2, 3... in acc_lbs order within this call and is not
            // taken from stored data.
            seq += 1;
            // 如果存在同号的防错,则使用已存在的mo_acclb_id否则生成新的
            List<DataRow> existList = dataTable.stream().filter(mesMoLbAcclb1 -> mesMoLbAcclb1.getString("acclb_code").equals(accLb.getString("acclb_code")) && !updateAcclbCodeList.contains(accLb.getString("acclb_code"))).collect(Collectors.toList());
            if (existList.size() == 0) {
                // 不存在相同的防错号 新防错号
                accLb.setString("mo_acclb_id", uuidHelper.next());
            } else {
                List<DataRow> temp = existList.stream().filter(mesMoAcclb -> mesMoAcclb.existsAndNotEmpty("lb_code") && mesMoAcclb.getString("lb_code").equals(lbDataRow.getString("lb_code"))).collect(Collectors.toList());
                // If the code is already bound to this lot, the whole scan is aborted. All writes
                // happen after the loop, so this method has written nothing at that point.
                if (temp.size() > 0) {
                    // 数据有问题已经存在相同的防错号和批次
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1104", new Object[]{existList.get(0).getString("acclb_code"), lbDataRow.getString("lb_code")}));
                }
                // 相同防错号后面批次为空才允许继续写入
                existList = existList.stream().filter(mesMoAcclb -> mesMoAcclb.existsAndIsEmpty("lb_code")).collect(Collectors.toList());
                // Only a stored row whose lb_code is present but empty may be claimed. Rows
                // already tied to another lot force a new id.
                if (existList.size() == 0) {
                    // 不存在lb_code是空的防错号 新防错号
                    accLb.setString("mo_acclb_id", uuidHelper.next());
                } else {
                    // 否则就使用已存在的防错号数据
                    accLb.setString("mo_acclb_id", existList.get(0).getString("mo_acclb_id"));
                }
            }
            // 插入M:N数据
            DataRow mesMoLbwpAcclb = DataRowImpl.create();
            mesMoLbwpAcclb.setString("lbwp_id", lbDataRow.getString("lbwp_id"));
            mesMoLbwpAcclb.setLong("seq", seq);
            mesMoLbwpAcclb.setString("bs_mo_lb_stdacc_id", accLb.getString("bs_mo_lb_stdacc_id"));
            mesMoLbwpAcclb.setString("mo_acclb_id", accLb.getString("mo_acclb_id"));
            mesMoLbwpAcclb.setString("acclb_code", accLb.getString("acclb_code"));
            mesMoLbwpAcclb.setString("mtrl_code", accLb.getString("mtrl_code"));
            mesMoLbwpAcclb.setString("org_code", lbDataRow.getString("org_code"));
            mesMoLbwpAcclb.setString("mo_code", lbDataRow.getString("mo_code"));
            mesMoLbwpAcclb.setString("lb_code", lbDataRow.getString("lb_code"));
            mesMoLbwpAcclb.setString("mo_tpwp_id", lbDataRow.getString("mo_tpwp_id"));
            mesMoLbwpAcclbAddList.add(mesMoLbwpAcclb);

            // existList is empty exactly when a new mo_acclb_id was generated above, so this
            // choice between insert and update follows that.
            if (existList.size() == 0) {
                // 不存在相同的防错号 正常新增
                DataRow mesMoLbAcclb = DataRowImpl.create();
                mesMoLbAcclb.setString("mo_acclb_id", accLb.getString("mo_acclb_id"));
                mesMoLbAcclb.setString("org_code", lbDataRow.getString("org_code"));
                mesMoLbAcclb.setString("mo_code", lbDataRow.getString("mo_code"));
                mesMoLbAcclb.setString("acclb_code", accLb.getString("acclb_code"));
                mesMoLbAcclb.setString("bs_mo_lb_stdacc_id", accLb.getString("bs_mo_lb_stdacc_id"));
                mesMoLbAcclb.setString("lb_code", lbDataRow.getString("lb_code"));
                mesMoLbAcclb.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                mesMoLbAcclb.setString("is_use", "y");
                mesMoLbAcclb.setString("is_print", "n"); // 默认未打印
                mesMoLbAcclbAddList.add(mesMoLbAcclb);
            } else {
                // 存在 意味着第一条数据是批次为空的
                DataRow mesMoLbAcclbUpdate = DataRowImpl.create();
                // The old_ values carry the claimed row as it was read. The new values bind it to
                // the current lot and process step and mark it in use.
                mesMoLbAcclbUpdate.setObject("old_mo_acclb_id", existList.get(0).getObject("mo_acclb_id"));
                mesMoLbAcclbUpdate.setObject("old_lb_code", existList.get(0).getObject("lb_code"));
                mesMoLbAcclbUpdate.setObject("old_mo_tpwp_id", existList.get(0).getObject("mo_tpwp_id"));
                mesMoLbAcclbUpdate.setObject("old_is_use", existList.get(0).getObject("is_use"));
                mesMoLbAcclbUpdate.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                mesMoLbAcclbUpdate.setString("lb_code", lbDataRow.getString("lb_code"));
                mesMoLbAcclbUpdate.setString("is_use", "y");
                mesMoLbAcclbUpdateList.add(mesMoLbAcclbUpdate);
                updateAcclbCodeList.add(existList.get(0).getString("acclb_code"));
            }
        }

        // Writes are batched after the loop. An empty list skips its call, so nothing is written
        // for it.
        if (mesMoLbwpAcclbAddList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_acclb", mesMoLbwpAcclbAddList);
        }
        if (mesMoLbAcclbAddList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lb_acclb", mesMoLbAcclbAddList);
        }
        if (mesMoLbAcclbUpdateList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb_acclb", mesMoLbAcclbUpdateList);
        }
    }

    /**
     * Builds the old_ values of a lot process row from source. Returns null when source has
     * is_exist "n", so callers must handle null. An absent or empty is_exist counts as existing.
     */
    private DataRow addOldValue(DataRow source, DataRow wpInfo) {
        DataRow dataRow = DataRowImpl.create();
        if (source.existsAndNotEmpty("is_exist") && "n".equals(source.getString("is_exist"))) {
            return null;
        }
        dataRow.setObject("old_org_code", source.getObject("org_code"));
        dataRow.setObject("old_mo_code", source.getObject("mo_code"));
        dataRow.setObject("old_lb_code", source.getObject("lb_code"));
        dataRow.setObject("old_lb_qty", source.getObject("lb_qty"));
        dataRow.setObject("old_mo_tpwp_id", source.getObject("mo_tpwp_id"));
        dataRow.setObject("old_src_lb_code", source.getObject("src_lb_code"));
        dataRow.setObject("old_src_mo_code", source.getObject("src_mo_code"));
        dataRow.setObject("old_src_lb_type", source.getObject("src_lb_type"));
        dataRow.setObject("old_is_tf_lb", source.getObject("is_tf_lb"));
        dataRow.setObject("old_new_lb_code", source.getObject("new_lb_code"));
        dataRow.setObject("old_new_lbtype_code", source.getObject("new_lbtype_code"));
        // pallet_code is copied only for steps with is_tf_lb "y", and rework_tp_code only for
        // steps with is_ngdeal_wp "y". Otherwise those old_ keys are left unset.
        if ("y".equals(wpInfo.getString("is_tf_lb"))) {
            dataRow.setObject("old_pallet_code", source.getObject("pallet_code"));
        }
        dataRow.setObject("old_is_wp_cmp", source.getObject("is_wp_cmp"));
        dataRow.setObject("old_wp_rs", source.getObject("wp_rs"));
        dataRow.setObject("old_lb_grp", source.getObject("lb_grp"));
        dataRow.setObject("old_cur_wvalue", source.getObject("cur_wvalue"));
        dataRow.setObject("old_tmp_lb_grp", source.getObject("tmp_lb_grp"));
        dataRow.setObject("old_lbwp_id", source.getObject("lbwp_id"));
        dataRow.setObject("old_bat_lbwp_id", source.getObject("bat_lbwp_id"));
        dataRow.setObject("old_next_mo_tpwp_id", source.getObject("next_mo_tpwp_id"));
        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            dataRow.setObject("old_rework_tp_code", source.getObject("rework_tp_code"));
        }
        dataRow.setObject("old_wp_rp_qty", source.getObject("wp_rp_qty"));
        dataRow.setObject("old_wp_mj_qty", source.getObject("wp_mj_qty"));
        dataRow.setObject("old_wp_sp_qty", source.getObject("wp_sp_qty"));
        dataRow.setObject("old_wp_rw_qty", source.getObject("wp_rw_qty"));
        dataRow.setObject("old_ng_judge_type", source.getObject("ng_judge_type"));
        dataRow.setObject("old_wu_code", source.getObject("wu_code"));
        dataRow.setObject("old_dev_code", source.getObject("dev_code"));
        dataRow.setObject("old_rma_code", source.getObject("rma_code"));
        dataRow.setObject("old_is_cpx_pack", source.getObject("is_cpx_pack"));
        dataRow.setObject("old_next_wp_code", source.getObject("next_wp_code"));
        return dataRow;
    }

    /**
     * 判断物料在当前工序是否完工，并更新关联物料的完工状态
     *
     * @param mesWpContext mesWpContext
     * @param allMesMoLbs  allMesMoLbs
     */
    public void lbIsWpCmpCheck(DataRow mesWpContext, List<DataRow> allMesMoLbs) {
        String sql;
        DataTable dataTable;
        // These context keys must be present. The lists are read through unchecked casts, so their
        // elements must be DataRowImpl.
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRowImpl> moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        //批次检验 && 本道工序是最后一道扫描工序
        DataRow nextRndWpWp = null;
        String isBatQcAndRndWpAndPrevWpLast = "n";
        String isQcAndRndWpAndPrevWpLast = "n";
        // This parameter row is reused across all labels. rnd_grp and lb_code are overwritten on
        // it for each label before the queries that read them, so values from earlier labels stay
        // on it.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", wpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

        // A last step that is not itself a type-2 sampling step looks ahead. If the next collect
        // step is type-2 sampling, completion is decided per label against that step.
        if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp")) && wpInfo.getInt("is_rnd_wp_type") != 2) {
            // Only the first step returned is checked.
            List<DataRowImpl> nextClctWp = masLbScanCheckService.getNextClctWp(0, mesWpContext.getString("mo_code"), wpInfo.getString("wp_code"), "y", moTpstruList);
            if (nextClctWp.size() > 0
                    && nextClctWp.get(0).getInt("is_rnd_wp_type") == 2) {
                nextRndWpWp = nextClctWp.get(0);
            }
        } else {
            String isQcWp = "n";
            // The two flags below can only be set when this step is a type-2 sampling step and the
            // previous non-sampling collect step is the last one.
            List<DataRowImpl> prevClctNotRndWps = masLbScanCheckService.getPrevClctNotRndWps(0, mesWpContext.getString("mo_code"), wpInfo.getString("wp_code"), "y", moTpstruList);
            if (prevClctNotRndWps.size() > 0
                    && prevClctNotRndWps.get(0).existsAndNotEmpty("is_last_wp")
                    && prevClctNotRndWps.get(0).getString("is_last_wp").equals("y")
                    && wpInfo.getString("is_bat_qc").equals("y")
                    && wpInfo.getInt("is_rnd_wp_type") == 2) {
                isBatQcAndRndWpAndPrevWpLast = "y";
            }
            // A row is found when the current step is a plain collect step and feeds, with
            // is_pre_pass 'n', into a step marked is_ngdeal_wp 'y'. Only whether a row exists
            // matters.
            sql = """
                    select distinct wp.wp_code, wp.wp_name from bs_mo_tpwp b
                     left join bs_wp wp on b.org_code = wp.org_code and b.wp_code = wp.wp_code
                     left join bs_mo_tpstru bmt on b.wp_code = bmt.pre_wp_code and bmt.org_code = b.org_code and bmt.mo_code = b.mo_code and bmt.is_pre_pass = 'n'
                     left join bs_mo_tpwp bmt2 on bmt.org_code = bmt2.org_code and bmt.mo_code = bmt2.mo_code and bmt.wp_code = bmt2.wp_code
                     where bmt2.is_ngdeal_wp = 'y' and b.lbwp_dpart_type = 0 and b.is_clct_wp= 'y' and b.is_ngdeal_wp = 'n' and b.is_tf_lb = 'n' and b.is_bat_qc = 'n' and b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id\s""";
            DataRow bsWpDto = masterDaoHelper.selectOne(sql, dataRow);
            if (bsWpDto != null) {
                isQcWp = "y";
            }
            if (prevClctNotRndWps.size() > 0
                    && prevClctNotRndWps.get(0).existsAndNotEmpty("is_last_wp")
                    && "y".equals(prevClctNotRndWps.get(0).getString("is_last_wp"))
                    && isQcWp.equals("y")
                    && wpInfo.getInt("is_rnd_wp_type") == 2) {
                isQcAndRndWpAndPrevWpLast = "y";
            }
        }
        List<DataRowImpl> lbList = null;
        List<DataRow> mesMoLbclList = new ArrayList<>();
        List<DataRow> mesMoLbclDtList = new ArrayList<>();
        // The list is copied into a new List, so the caller's list is left as it is. The row
        // objects are still shared, so is_wp_cmp values set on lbForm are visible to the caller.
        allMesMoLbs = allMesMoLbs.stream().collect(Collectors.toList());
        for (DataRow lbForm : allMesMoLbs) {
            // The plain path, used when no sampling step is involved before or after this step.
            if (null == nextRndWpWp
                    && !"y".equals(isBatQcAndRndWpAndPrevWpLast)
                    && !"y".equals(isQcAndRndWpAndPrevWpLast)) {
                //最后一步完工
                if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp"))&&lbForm.getInt("final_rs")==1) {
                    // Without a parallel group, or with a group type other than 1, a passed label
                    // on the last step completes at once.
                    if (!wpInfo.existsAndNotEmpty("par_wp_grp") || 1 != wpInfo.getInt("par_wp_grp_type")) {
                        lbForm.setString("is_wp_cmp", "y");
                        continue;
                    } else {
                        //存在其他并行工序
                        String parWpGrp = wpInfo.getString("par_wp_grp");
                        //筛选同一并行组的工序
                        List<DataRowImpl> parWpGrpList = moTpwpList.stream()
                                .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp")))
                                .collect(Collectors.toList());
                        //并行工序只有当前一道工序，直接判定是否完工
                        if (parWpGrpList.size() == 1 && parWpGrpList.get(0).getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                            lbForm.setString("is_wp_cmp", "y");
                            continue;
                        } else {
                            // The current process is removed, so only the other parallel members
                            // are counted against the label's lbwp records.
                            parWpGrpList = parWpGrpList.stream().filter(bsMoTpwp -> !bsMoTpwp.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
                            DataRow parWpGrpParam = DataRowImpl.create();
                            parWpGrpParam.setString("org_code", mesWpContext.getString("org_code"));
                            parWpGrpParam.setString("mo_code", mesWpContext.getString("mo_code"));
                            parWpGrpParam.setString("lb_code", lbForm.getString("lb_code"));
                            parWpGrpParam.setString("par_wp_grp", parWpGrp);
                            parWpGrpParam.setObject("mo_tpwp_id", parWpGrpList.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList()));
                            sql = "select m.* from mes_mo_lbwp_uno m\n" +
                                    " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and m.mo_tpwp_id in (:mo_tpwp_id) and m.par_wp_grp =:par_wp_grp and not exists (select mmld.lbwp_id from mes_mo_lbcl_dt mmld where mmld.lbwp_id = m.lbwp_id)";
                            dataTable = masterDaoHelper.select(sql, parWpGrpParam);
                            //并行工序数据数目一致，可以判定完工
                            if (dataTable.isNotEmpty() && dataTable.size() == parWpGrpList.size()) {
                                lbForm.setString("is_wp_cmp", "y");
                                continue;
                            }
                        }
                    }
                }
                // With cl_rs 2 and NG flow target 2, the label is complete no matter what the step
                // checks above decided.
                if (mesWpContext.existsAndNotEmpty("cl_code")
                        && mesWpContext.existsAndNotEmpty("nglb_flow_to")
                        && 2 == mesWpContext.getInt("cl_rs")
                        && 2 == mesWpContext.getInt("nglb_flow_to")) {
                    lbForm.setString("is_wp_cmp", "y");
                }

                // This applies only to non-NG steps outside any parallel group. A step with no
                // previous collect step that is flagged neither first nor last is treated as last
                // for a passed label.
                if ("n".equals(wpInfo.getString("is_ngdeal_wp")) && wpInfo.existsAndIsEmpty("par_wp_grp")) {
                    List<DataRowImpl> prevClctNotRndWps = masLbScanCheckService.getPrevClctNotRndWps(0, mesWpContext.getString("mo_code"), wpInfo.getString("wp_code"), "y", moTpstruList);
                    if (prevClctNotRndWps.size() == 0 && lbForm.getInt("final_rs") == 1 && "n".equals(wpInfo.getString("is_first_wp")) && "n".equals(wpInfo.getString("is_last_wp"))) {
                        // This changes the shared wpInfo inside the loop. Later labels in the same
                        // call take the last-step path above, and the caller's context also sees
                        // is_last_wp = y.
                        wpInfo.setString("is_last_wp", "y");
                        lbForm.setString("is_wp_cmp", "y");
                    }
                }
            } else {
                if (null != nextRndWpWp) {
                    // With bat_qc_rnd_type 2, the label completes only if it is in a finished
                    // round group and the product has no bs_rc row with rc_stat 1 named after that
                    // group.
                    if (nextRndWpWp.getInt("bat_qc_rnd_type") == 2) {
                        DataRow temp = DataRowImpl.create();
                        temp.setString("org_code", nextRndWpWp.getString("org_code"));
                        temp.setString("mo_code", nextRndWpWp.getString("mo_code"));
                        temp.setString("mo_tpwp_id", nextRndWpWp.getString("mo_tpwp_id"));
                        temp.setString("lb_code", lbForm.getString("lb_code"));
                        sql = "select rnd_grp from mes_mo_rndlb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and is_rndgrp_cmp = 'y'";

                        DataRow rndDataRow = masterDaoHelper.selectOne(sql, temp);
                        if (null != rndDataRow) {
                            DataRow rcDataRow = new DataRowImpl();
                            rcDataRow.setString("org_code", mesWpContext.getString("org_code"));
                            rcDataRow.setString("mtrl_code", mesWpContext.getString("prod_code"));
                            rcDataRow.setInt("rc_stat", 1);
                            rcDataRow.setString("rc_name", rndDataRow.getString("rnd_grp"));
                            sql = "select * from bs_rc\n" +
                                    " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
                            rcDataRow = masterDaoHelper.selectOne(sql, rcDataRow);
                            if (null == rcDataRow) {
                                lbForm.setString("is_wp_cmp", "y");
                            }
                        }
                    } else {
                        if ("y".equals(wpInfo.getString("is_last_wp"))&&lbForm.getInt("final_rs")==1) {
                            if (nextRndWpWp.getInt("rnd_wp_type") == 1 || nextRndWpWp.getInt("rnd_wp_type") == 2) {
                                DataRow rndDataRow = DataRowImpl.create();
                                rndDataRow.setString("org_code", mesWpContext.getString("org_code"));
                                rndDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                                rndDataRow.setString("mo_tpwp_id", nextRndWpWp.getString("mo_tpwp_id"));
                                rndDataRow.setString("lb_code", lbForm.getString("lb_code"));
                                sql = "select m.* from mes_mo_rndlb m\n" +
                                        " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code =:lb_code";
                                // A label with no sampling row for the next step is not in any
                                // round group, so it completes directly.
                                DataRow mesMoRndlbDataRow = masterDaoHelper.selectOne(sql, rndDataRow);
                                if (null == mesMoRndlbDataRow) {
                                    lbForm.setString("is_wp_cmp", "y");
                                } else {
                                    if ("y".equals(mesMoRndlbDataRow.getString("is_rndgrp_cmp"))) {
                                        lbForm.setString("is_wp_cmp", "y");
                                    } else {
                                        BigDecimal batchQty = BigDecimal.ZERO;
                                        BigDecimal curLbRndQty = BigDecimal.ZERO;
                                        BigDecimal jumpQty = BigDecimal.ZERO;

                                        // This sets the round group on the shared parameter row;
                                        // org_code and mo_code already set on it also limit the
                                        // group query.
                                        dataRow.setString("rnd_grp", mesMoRndlbDataRow.getString("rnd_grp"));
                                        sql = "select m.*, mml.is_wp_cmp from mes_mo_rndlb m left join mes_mo_lb mml on m.org_code = mml.org_code and m.mo_code = mml.mo_code and m.lb_code = mml.lb_code \n" +
                                                " where m.org_code =:org_code and m.mo_code =:mo_code and m.rnd_grp =:rnd_grp";
                                        dataTable = masterDaoHelper.select(sql, dataRow);
                                        for (DataRow rndlbDataRow : dataTable.getRows()) {
                                            batchQty = NumberUtils.add(batchQty, rndlbDataRow.getNumeric("lb_qty"));
                                            if ("y".equals(rndlbDataRow.getString("is_wp_cmp"))) {
                                                jumpQty = NumberUtils.add(jumpQty, rndlbDataRow.getNumeric("lb_qty"));
                                            }
                                            if ("y".equals(rndlbDataRow.getString("is_rnd_cmp"))) {
                                                curLbRndQty = NumberUtils.add(curLbRndQty, rndlbDataRow.getNumeric("lb_qty"));
                                            }
                                        }
                                        BigDecimal rndWpNu = nextRndWpWp.getNumeric("rnd_wp_nu");
                                        BigDecimal rndWpDe = nextRndWpWp.getNumeric("rnd_wp_de");

                                        // For rnd_wp_type 2 the base is the order's p_qty, not the
                                        // sum of the group's label quantities gathered above.
                                        if (nextRndWpWp.getInt("rnd_wp_type") == 2) {
                                            batchQty = moInfo.getNumeric("p_qty");
                                        }
                                        // The batch is never smaller than the denominator.
                                        // Example: a batch of 5 with de 8 becomes 8, so
                                        // shouldRndQty is 8 × 0.125 = 1, and a small group still
                                        // owes one sample.
                                        if (NumberUtils.lessEqual(batchQty, rndWpDe)) {
                                            batchQty = rndWpDe;
                                        }
                                        // The ratio is rounded to 4 places first, then the product
                                        // is rounded to a whole number. Example: nu 1, de 8 gives
                                        // 0.1250; with a batch of 100 that is 12.5, which rounds
                                        // half-up to 13 samples.
                                        BigDecimal shouldRndQty = NumberUtils.multiply(batchQty, NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0, RoundingMode.HALF_UP);
                                        BigDecimal curSkipQty = lbForm.getNumeric("lb_qty");
                                        // A label counts as skipping the sampling round only if
                                        // the labels still open can cover the samples still owed.
                                        // surplus = batch − already completed − this label −
                                        // already sampled. Example: batch 100, jump 20, this label
                                        // 10, sampled 5 gives surplus 65. Owed is 13 − 5 = 8, and
                                        // 65 ≥ 8, so this label is marked complete.
                                        BigDecimal surplusQty = NumberUtils.subtract(batchQty, jumpQty).subtract(curSkipQty).subtract(curLbRndQty);
                                        // Completion holds even when surplus exactly equals what
                                        // is still owed.
                                        if (NumberUtils.greaterEqual(surplusQty, NumberUtils.subtract(shouldRndQty, curLbRndQty))) {
                                            lbForm.setString("is_wp_cmp", "y");
                                        }
                                    }
                                }
                            } else {
                                lbForm.setString("is_wp_cmp", "y");
                            }
                        }
                        if (mesWpContext.existsAndNotEmpty("cl_code")
                                && mesWpContext.existsAndNotEmpty("ng_lb_flow_to")
                                && 2 == mesWpContext.getInt("cl_rs")
                                && 2 == mesWpContext.getInt("ng_lb_flow_to")) {
                            lbForm.setString("is_wp_cmp", "y");
                        }
                    }
                }
                if ("y".equals(isBatQcAndRndWpAndPrevWpLast) || "y".equals(isQcAndRndWpAndPrevWpLast)) {
                    if (wpInfo.getInt("bat_qc_rnd_type") == 2) {
                        if ("y".equals(isBatQcAndRndWpAndPrevWpLast)) {
                            // In the batch-inspection case, the other labels come from the
                            // inspection code; otherwise they come from the rows that share this
                            // label's round group.
                            lbList = getLbListByClCode(mesWpContext.getString("org_code"), mesWpContext.getString("cl_code"), wpInfo.getInt("cl_lev_type"), wpInfo.getString("mo_code"), wpInfo.getString("mo_tpwp_id"), lbForm.getString("lb_code"));
                        } else if ("y".equals(isQcAndRndWpAndPrevWpLast)) {
                            dataRow.setString("lb_code", lbForm.getString("lb_code"));
                            sql = """
                                    select mml.org_code, mml.mo_code, mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty, mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr
                                    left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code
                                     left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code
                                     where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)""";
                            dataTable = masterDaoHelper.select(sql, dataRow);
                            lbList = dataTable.getRows();
                        }
                        BigDecimal tQty = BigDecimal.ZERO;
                        String isRndgrpCmp = "y";
                        sql = "select * from mes_mo_rndlb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                        // lbForm is used as the parameter row, so it must carry org_code, mo_code,
                        // mo_tpwp_id and lb_code. If no sampling row exists, the group is treated
                        // as complete here ("y"), while lines 337 and 390 default to "n".
                        DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql, lbForm);
                        if (null != mesMoRndlbDto) {
                            isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                        }
                        if ("y".equals(isBatQcAndRndWpAndPrevWpLast)) {
                            if (mesWpContext.getInt("cl_rs") == 1) {
                                if ("y".equals(isRndgrpCmp)) {
                                    // The label's own quantity is added only when its flag
                                    // actually changes from "n" to "y".
                                    if ("n".equals(lbForm.getString("is_wp_cmp"))) {
                                        lbForm.setString("is_wp_cmp", "y");
                                        tQty = NumberUtils.add(tQty, lbForm.getNumeric("lb_qty"));
                                    }
                                    for (DataRow mesMoLbForm : lbList) {
                                        // Labels that are already complete, have wp_rs 0 or are
                                        // flagged is_sdcl are neither updated nor counted.
                                        if (mesMoLbForm.getString("is_wp_cmp").equals("y") || mesMoLbForm.getInt("wp_rs") == 0 || mesMoLbForm.getString("is_sdcl").equals("y")) {
                                            continue;
                                        }
                                        tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                                        DataRow newMesMoLbForm = DataRowImpl.create();
                                        // The old_ keys carry the row's current key and flag
                                        // values; is_wp_cmp is the only new value written.
                                        newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                        newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                        newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                        newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                        newMesMoLbForm.setString("is_wp_cmp", "y");

                                        masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                    }
                                }
                            } else if (mesWpContext.getInt("cl_rs") == 2) {
                                for (DataRow mesMoLbForm : lbList) {
                                    if (!"y".equals(mesMoLbForm.getString("is_wp_cmp"))) {
                                        continue;
                                    }
                                    DataRow newMesMoLbForm = DataRowImpl.create();
                                    newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                    newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                    newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                    newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                    newMesMoLbForm.setString("is_wp_cmp", "n");

                                    masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                    tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                                }
                            }
                        } else if ("y".equals(isQcAndRndWpAndPrevWpLast)) {
                            if (lbForm.getInt("final_rs") == 1) {
                                // The label is reset first and set complete again only if its
                                // round group is complete.
                                lbForm.setString("is_wp_cmp", "n");
                                if ("y".equals(isRndgrpCmp)) {
                                    lbForm.setString("is_wp_cmp", "y");
                                    tQty = NumberUtils.add(tQty, lbForm.getNumeric("lb_qty"));
                                    for (DataRow mesMoLbForm : lbList) {
                                        if ("y".equals(mesMoLbForm.getString("is_wp_cmp")) || mesMoLbForm.getInt("wp_rs") == 0) {
                                            continue;
                                        }
                                        tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                                        DataRow newMesMoLbForm = DataRowImpl.create();
                                        newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                        newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                        newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                        newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                        newMesMoLbForm.setString("is_wp_cmp", "y");

                                        masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                    }
                                }
                            } else if (lbForm.getInt("final_rs") == 0) {
                                lbForm.setString("is_wp_cmp", "n");
                                for (DataRow mesMoLbForm : lbList) {
                                    if (!"y".equals(mesMoLbForm.getString("is_wp_cmp"))) {
                                        continue;
                                    }
                                    DataRow newMesMoLbForm = DataRowImpl.create();
                                    newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                    newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                    newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                    newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                    newMesMoLbForm.setString("is_wp_cmp", "n");

                                    masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                    tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                                }
                            }
                        }
                        //重新计算工单完工数量
                        if (NumberUtils.notEqual(tQty, BigDecimal.ZERO)) {
                            updateMoTqtyByWpCmp(wpInfo, tQty, lbForm.getInt("final_rs"));
                        }
                    } else {
                        if (lbForm.getInt("final_rs") == 1) {
                            // Inside this branch one of the two flags is always "y", so pass only
                            // depends on the label not being complete yet. This keeps lb_qty from
                            // being added to the order twice on a repeated submit.
                            boolean pass = ("y".equals(isBatQcAndRndWpAndPrevWpLast) || "y".equals(isQcAndRndWpAndPrevWpLast)) && "n".equals(lbForm.getString("is_wp_cmp"));
                            if (pass) {
                                lbForm.setString("is_wp_cmp", "y");
                                updateMoTqtyByWpCmp(wpInfo, lbForm.getNumeric("lb_qty"), lbForm.getInt("final_rs"));
                            }
                            String isRndgrpCmp = "n";
                            sql = "select * from mes_mo_rndlb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                            DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql, lbForm);
                            if (null != mesMoRndlbDto) {
                                isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                            }
                            if ("y".equals(isRndgrpCmp)) {
                                dataRow.setString("lb_code", lbForm.getString("lb_code"));
                                sql = """
                                        select mml.org_code, mml.mo_code, mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty, mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr
                                        left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code
                                         left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code
                                         where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code and mml.is_wp_cmp = 'n' and mml.wp_rs = 1 and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)""";
                                dataTable = masterDaoHelper.select(sql, dataRow);
                                if (dataTable.isNotEmpty()) {
                                    List<DataRow> updateList = new ArrayList<>(dataTable.size());
                                    BigDecimal lbQty = BigDecimal.ZERO;
                                    for (DataRowImpl mesMoLb : dataTable.getRows()) {
                                        DataRow update = DataRowImpl.create();
                                        update.setObject("old_org_code", mesMoLb.getObject("org_code"));
                                        update.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                                        update.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                                        update.setObject("old_is_wp_cmp", mesMoLb.getObject("is_wp_cmp"));
                                        update.setString("is_wp_cmp", "y");
                                        updateList.add(update);
                                        lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("lb_qty"));
                                    }
                                    masterDaoHelper.updateTable("mes_mo_lb", updateList);
                                    // The final_rs passed is always 1 here, because these labels
                                    // are being moved to complete whatever this label's own result
                                    // was.
                                    updateMoTqtyByWpCmp(wpInfo, lbQty, 1);
                                }
                            }
                        } else if (lbForm.getInt("final_rs") == 0) {
                            // As at 332, this reduces to the label currently being complete. Its
                            // quantity is taken back only when the NG flow does not keep it
                            // complete.
                            boolean pass = ("y".equals(isBatQcAndRndWpAndPrevWpLast) || "y".equals(isQcAndRndWpAndPrevWpLast)) && "y".equals(lbForm.getString("is_wp_cmp"));
                            if (pass) {
                                if (mesWpContext.existsAndNotEmpty("cl_code")
                                        && mesWpContext.existsAndNotEmpty("nglb_flow_to")
                                        && 2 == mesWpContext.getInt("cl_rs")
                                        && 2 == mesWpContext.getInt("nglb_flow_to")) {
                                    lbForm.setString("is_wp_cmp", "y");
                                } else {
                                    lbForm.setString("is_wp_cmp", "n");
                                    updateMoTqtyByWpCmp(wpInfo, lbForm.getNumeric("lb_qty"), lbForm.getInt("final_rs"));
                                }
                            }
                            BigDecimal lbQty = BigDecimal.ZERO;
                            // This repeats the check from 372. When it holds, the label stays
                            // complete and its quantity joins lbQty, which is added back with
                            // final_rs 1 below.
                            if (mesWpContext.existsAndNotEmpty("cl_code")
                                    && mesWpContext.existsAndNotEmpty("nglb_flow_to")
                                    && 2 == mesWpContext.getInt("cl_rs")
                                    && 2 == mesWpContext.getInt("nglb_flow_to")) {
                                lbForm.setString("is_wp_cmp", "y");
                                lbQty = NumberUtils.add(lbQty, lbForm.getNumeric("lb_qty"));
                            }
                            String isRndgrpCmp = "n";
                            sql = "select * from mes_mo_rndlb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                            DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql, lbForm);
                            if (null != mesMoRndlbDto) {
                                isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                            }
                            if ("y".equals(isRndgrpCmp)) {
                                dataRow.setString("lb_code", lbForm.getString("lb_code"));
                                sql = """
                                        select mml.org_code, mml.mo_code, mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty, mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr
                                        left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code
                                         left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code
                                         where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code and mml.is_wp_cmp = 'n' and mml.wp_rs = 1 and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)""";
                                dataTable = masterDaoHelper.select(sql, dataRow);
                                if (dataTable.isNotEmpty()) {
                                    List<DataRow> updateList = new ArrayList<>(dataTable.size());
                                    for (DataRowImpl mesMoLb : dataTable.getRows()) {
                                        DataRow update = DataRowImpl.create();
                                        update.setObject("old_org_code", mesMoLb.getObject("org_code"));
                                        update.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                                        update.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                                        update.setObject("old_is_wp_cmp", mesMoLb.getObject("is_wp_cmp"));
                                        update.setString("is_wp_cmp", "y");
                                        updateList.add(update);
                                        lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("lb_qty"));
                                    }
                                    masterDaoHelper.updateTable("mes_mo_lb", updateList);
                                }
                            }
                            // Only a positive total is sent to the order recount.
                            if (NumberUtils.greater(lbQty, BigDecimal.ZERO)) {
                                updateMoTqtyByWpCmp(wpInfo, lbQty, 1);
                            }
                        }
                    }
                }
            }
        }
        if (mesMoLbclList != null && mesMoLbclList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbcl", mesMoLbclList);
            masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbclDtList);
        }
    }

    /**
     * Changes t_qty on the order-level progress row, the one with a null tf_code. finalRs 1 adds
     * tQty, 0 subtracts it, and any other value sets no new t_qty. A null finalRs throws when
     * unboxed.
     */
    private void updateMoTqtyByWpCmp(DataRow moInfo, BigDecimal tQty, Integer finalRs) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        String sql = "select * from bs_mo_prog\n" +
                " where org_code =:org_code and mo_code =:mo_code and tf_code is null";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        // If there is no order-level progress row, nothing is updated.
        if (dataTable.isNotEmpty()) {
            List<DataRowImpl> bsMoProgDtoList = dataTable.getRows();
            DataRow updateRecord = DataRowImpl.create();
            // Only the first returned row is used. The old_ fields carry its current key and t_qty
            // next to the new value.
            updateRecord.setObject("old_org_code", bsMoProgDtoList.get(0).getObject("org_code"));
            updateRecord.setObject("old_mo_code", bsMoProgDtoList.get(0).getObject("mo_code"));
            updateRecord.setObject("old_seq", bsMoProgDtoList.get(0).getObject("seq"));
            updateRecord.setObject("old_t_qty", bsMoProgDtoList.get(0).getObject("t_qty"));
            if (finalRs == 1) {//检验结果合格
                updateRecord.setNumeric("t_qty", NumberUtils.add(bsMoProgDtoList.get(0).getNumeric("t_qty"), tQty));
            } else if (finalRs == 0) {//检验结果不合格
                updateRecord.setNumeric("t_qty", NumberUtils.subtract(bsMoProgDtoList.get(0).getNumeric("t_qty"), tQty));
            }
            masterDaoHelper.updateTable("bs_mo_prog", updateRecord);
        }
    }

    /**
     * 新增转换表体逻辑
     */
    private DataRow addMesMoLbwpTflbDto(DataRow wpInfo, DataRow sourceLb, DataRow targetLb, long seq) {
        DataRow mesMoLbwpTflbDataRow = DataRowImpl.create();
        mesMoLbwpTflbDataRow.setString("bat_lbwp_id", sourceLb.getString("bat_lbwp_id"));
        mesMoLbwpTflbDataRow.setLong("seq", seq);
        mesMoLbwpTflbDataRow.setString("org_code", wpInfo.getString("org_code"));
        mesMoLbwpTflbDataRow.setString("mo_code", wpInfo.getString("mo_code"));
        mesMoLbwpTflbDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        mesMoLbwpTflbDataRow.setString("lb_code", sourceLb.getString("lb_code"));
        mesMoLbwpTflbDataRow.setString("lbtype_code", sourceLb.getString("lbtype_code"));
        mesMoLbwpTflbDataRow.setNumeric("lb_qty", sourceLb.getNumeric("lb_qty"));
        mesMoLbwpTflbDataRow.setString("new_lb_code", targetLb.getString("lb_code"));
        mesMoLbwpTflbDataRow.setString("new_lbtype_code", targetLb.getString("lbtype_code"));
        mesMoLbwpTflbDataRow.setNumeric("new_lb_qty", targetLb.getNumeric("lb_qty"));
        if (targetLb.existsAndNotEmpty("pallet_code")) {
            mesMoLbwpTflbDataRow.setString("pallet_code", targetLb.getString("pallet_code"));
        }
        return mesMoLbwpTflbDataRow;
    }

    /**
     * Same pairing as the detail row, but without seq or pallet, and tf_src_type is always 1.
     */
    private DataRow addMesMoTflbDto(DataRow wpInfo, DataRow sourceLb, DataRow targetLb) {
        DataRow mesMoTflbDto = DataRowImpl.create();
        mesMoTflbDto.setString("org_code", wpInfo.getString("org_code"));
        mesMoTflbDto.setString("mo_code", wpInfo.getString("mo_code"));
        mesMoTflbDto.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        mesMoTflbDto.setString("bat_lbwp_id", sourceLb.getString("bat_lbwp_id"));
        mesMoTflbDto.setString("lb_code", sourceLb.getString("lb_code"));
        mesMoTflbDto.setString("lbtype_code", sourceLb.getString("lbtype_code"));
        mesMoTflbDto.setNumeric("lb_qty", sourceLb.getNumeric("lb_qty"));
        mesMoTflbDto.setString("new_lb_code", targetLb.getString("lb_code"));
        mesMoTflbDto.setString("new_lbtype_code", targetLb.getString("lbtype_code"));
        mesMoTflbDto.setNumeric("new_lb_qty", targetLb.getNumeric("lb_qty"));
        mesMoTflbDto.setInt("tf_src_type", 1);
        return mesMoTflbDto;
    }

    private void updatedRelationTableData(DataRow mesWpContext) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        List<DataRow> tpwpDbList = mesWpContext.getObject("relation_wps", List.class);
        for (DataRow bsMoTpwpDataRow : tpwpDbList) {
            DataRow bsMoProgWpDataRow = bsMoTpwpDataRow.getObject("bs_mo_prog_wp", DataRow.class);
            // Label-level progress is skipped on a retest station. The flag is read from the
            // context on each pass.
            if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
                updateWpProgByLb(mesWpContext, bsMoTpwpDataRow);
            }
            String wuCode = bsMoProgWpDataRow.getString("wu_code");
            // Only the current station gets its wu_code. Every other related station is updated
            // with a null wu_code.
            if (!bsMoTpwpDataRow.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                wuCode = null;
            }
            updateOperatingNumber(mesWpContext, bsMoTpwpDataRow, wuCode);

        }
        // Order-level progress is updated once, after all related stations, and never on a retest
        // station.
        if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
            updateMoProgByLb(mesWpContext, wpInfo);
        }

    }

    //修改下一个工位的分组信息
    public void updateWpRndData(DataRow mesWpContext) {
        // This uses the retest flag left by an earlier pass. The flag is recomputed further down.
        if ("y".equals(mesWpContext.getString("is_retest_wp"))) {
            return;
        }
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

        //（1）获取所有工单工位（缓存）
        List<DataRowImpl> moTpwps = new ArrayList<>();// 缓存中的工位信息
        // The station list and structure list are cached in the context for reuse within the same
        // submit. checkRevokeWp and getPrevRndWps later read mo_tpwps and mo_tpstrus from the
        // context, so these steps must run first.
        if (mesWpContext.notExistsOrIsNull("mo_tpwps")) {
            moTpwps = masLbScanCheckService.getWpList(moInfo.getString("org_code"), moInfo.getString("mo_code"));
            mesWpContext.setObject("mo_tpwps", moTpwps);
        } else {
            moTpwps = mesWpContext.getObject("mo_tpwps", List.class);
        }
        //（2）获取工单汇总工位转换关系
        List<DataRowImpl> moTpstruList = new ArrayList<>();
        if (mesWpContext.notExistsOrIsNull("mo_tpstrus")) {
            moTpstruList = masLbScanCheckService.getTpstruList(moInfo.getString("org_code"), moInfo.getString("mo_code"), moTpwps);
            mesWpContext.setObject("mo_tpstrus", moTpstruList);
        } else {
            moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        }
        //(3)获取上一个返修工位和工序
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        List<DataRowImpl> retestWps = null;
        // Retest stations are looked up only for a non-zero wp_rs. Otherwise retest_wps is stored
        // as null, and the check below sees it as empty.
        if (lbInfo.getInt("wp_rs") != 0) {//不良
            retestWps = getPrevRetestWps(lbInfo.getString("org_code"),lbInfo.getString("mo_code"),lbInfo.getString("lb_code"), moTpwps);//上一个返修工位
        }
        mesWpContext.setObject("retest_wps",retestWps);
        // 当前工位
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        String moTpwpId = wpInfo.getString("mo_tpwp_id");
        // Reset to n so the decision below depends only on this pass's retest_wps.
        mesWpContext.setString("is_retest_wp", "n");
        if (mesWpContext.existsAndNotEmpty("retest_wps")) {
            List<DataRow> retestWpList = mesWpContext.getObject("retest_wps", List.class);
            // The current station counts as a retest station when it appears among the label's
            // previous retest stations. In that case no grouping is done.
            List<DataRow> findByBsMoTpwpId =
                    retestWpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
            if (findByBsMoTpwpId.size() > 0) {
                mesWpContext.setString("is_retest_wp", "y");
            }
        }
        if ("y".equals(mesWpContext.getString("is_retest_wp"))) {
            return;
        }

        //（1）获取最终锁定载具清单
        List<DataRow> finalLbList = getFinalLbList(mesWpContext, true, true);
        //  找不到最终锁定条码时，仅型腔拆分工位再不排除未知标签重新获取
        if (finalLbList.size() < 1) {
            if (wpInfo.getInt("lbwp_dpart_type") != 1) {
                return;
            }
            finalLbList = getFinalLbList(mesWpContext, false, true);
            if (finalLbList.size() < 1) {
                return;
            }
        }

        //（1）如果是NG工位，不需要检验
        if (wpInfo.getString("is_ngdeal_wp").equals("y")) {
            return;
        }

        String sql = "";
        DataTable dataTable = new DataTable();
        Set<String> rndGrpSet = new HashSet<>();

        //（4）判断是否拼批抽检
        boolean pass = wpInfo.getInt("is_rnd_wp_type") == 2
                && wpInfo.existsAndNotEmpty("rnd_wp_type")
                && (wpInfo.getInt("rnd_wp_type") == 1 || wpInfo.getInt("rnd_wp_type") == 2);

        // In this mode each final label is checked by checkWpRnd, and all labels share one
        // rndGrpSet.
        if (pass) {
            for (DataRow curLb : finalLbList) {
                checkWpRnd(moInfo, wpInfo, curLb, rndGrpSet);
            }
        } else {
            //（2）获取当前分组的分组工位列表
            List<DataRowImpl> nextRndWps = masLbScanCheckService.getNextRndWps(0, moInfo.getString("mo_code"),
                    wpInfo.getString("wp_code"), "y", moTpstruList);
            for (DataRow nextRndWp : nextRndWps) {
                // Only sampling types 1 and 2 are grouped. Other downstream stations are skipped.
                if (nextRndWp.getInt("rnd_wp_type") != 1 && nextRndWp.getInt("rnd_wp_type") != 2) {//非抽检
                    continue;
                }
                // Collects the new group rows for this downstream station until they are inserted.
                List<DataRowImpl> mesMoRndlbDtoList =
                        new ArrayList<>();
                BigDecimal rndGrpQtys = BigDecimal.ZERO;
                for (DataRow mesMoLb : finalLbList) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", mesWpContext.getString("org_code"));
                    dataRow.setString("mo_code", moInfo.getString("mo_code"));
                    dataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                    dataRow.setString("rnd_grp", nextRndWp.getString("wp_code"));
                    sql = "select * from mes_mo_rndlb\n" +
                            " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and rnd_grp like '%:rnd_grp%'";
                    dataTable = masterDaoHelper.select(sql, dataRow);
                    // A label that already has a group row for this station has is_rnd_cmp,
                    // is_skip_rnd and is_rndgrp_cmp reset to n.
                    if (dataTable.isNotEmpty()) {
                        List<DataRowImpl> rndlbList = dataTable.getRows();
                        DataRow mesMoRndlbDto = rndlbList.get(0);
                        DataRow updateDto = DataRowImpl.create();
                        updateDto.setObject("old_rndlb_id", mesMoRndlbDto.getObject("rndlb_id"));
                        updateDto.setObject("old_is_rnd_cmp", mesMoRndlbDto.getObject("is_rnd_cmp"));
                        updateDto.setObject("old_is_skip_rnd", mesMoRndlbDto.getObject("is_skip_rnd"));
                        updateDto.setObject("old_is_rndgrp_cmp", mesMoRndlbDto.getObject("is_rndgrp_cmp"));
                        updateDto.setString("is_rnd_cmp", "n");
                        updateDto.setString("is_skip_rnd", "n");
                        updateDto.setString("is_rndgrp_cmp", "n");
                        masterDaoHelper.updateTable("mes_mo_rndlb", updateDto);
                        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                        dataRow.setString("rnd_grp", mesMoRndlbDto.getString("rnd_grp"));
                        DataRow updateAllByGrp = DataRowImpl.create();
                        updateAllByGrp.setObject("old_org_code", moInfo.getObject("org_code"));
                        updateAllByGrp.setObject("old_mo_code", moInfo.getObject("mo_code"));
                        updateAllByGrp.setObject("old_mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
                        updateAllByGrp.setObject("old_rnd_grp", mesMoRndlbDto.getObject("rnd_grp"));
                        updateAllByGrp.setString("is_rndgrp_cmp", "n");
                        masterDaoHelper.updateTable("mes_mo_rndlb", dataRow);
                    } else {
                        // 1.生成rnd_grp的规则
                        String rndGrp = mesMoLb.getString("lb_code") + "%" + nextRndWp.getString("wp_code") + "%" + System.currentTimeMillis();//默认是系统时间戳
                        // New labels in the same pending batch share the group of the first
                        // pending row instead of each getting a timestamp key.
                        if (mesMoRndlbDtoList.size() > 0) {
                            rndGrp = mesMoRndlbDtoList.get(0).getString("rnd_grp");
                        }
                        BigDecimal lastRndGrpQty = BigDecimal.ZERO;
                        String lastIsRndGrpCmp = "n";
                        // 2.如果分组工位为必检工位（无论全检或者抽检都是一个批次）则使用工单和分组工位生成rnd_grp
                        // 3.如果不为必检工位（按照分组数量生成rnd_grp），查询数量最少的rnd_grp，如果没有可合并的rnd_grp，则生成新的rnd_grp
                        if (nextRndWp.getInt("rnd_wp_type") == 2) {
                            // Type 2 puts the whole order into one group per station. For example,
                            // order M001 and station W10 give "M001%W10".
                            rndGrp = moInfo.getString("mo_code") + "%" + nextRndWp.getString("wp_code");
                        } else {
                            // Type 1 tries to join the existing group with the smallest summed
                            // lb_qty, because the query orders by that sum ascending.
                            dataRow.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                            sql = "select m.rnd_grp, sum(m.lb_qty) rnd_grp_count, max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n " +
                                    "where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id group by m.rnd_grp order by rnd_grp_count asc";
                            dataTable = masterDaoHelper.select(sql, dataRow);
                            BigDecimal rndWpDe = nextRndWp.getNumeric("rnd_wp_de");
                            // The group is joined only while its total is below rnd_wp_de. For
                            // example, with rnd_wp_de 100, a smallest group of 60 is joined and
                            // its 60 and is_rndgrp_cmp are carried forward. A total of 100 starts
                            // a new group.
                            if (dataTable.isNotEmpty() && NumberUtils.less(dataTable.get(0).getNumeric("rnd_grp_count"), rndWpDe)) {
                                rndGrp = dataTable.get(0).getString("rnd_grp");
                                lastRndGrpQty = dataTable.get(0).getNumeric("rnd_grp_count");
                                lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                            }
                        }
                        DataRowImpl mesMoRndlb = new DataRowImpl();
                        mesMoRndlb.setString("rndlb_id", uuidHelper.next());
                        mesMoRndlb.setString("org_code", mesWpContext.getString("org_code"));
                        mesMoRndlb.setString("mo_code", moInfo.getString("mo_code"));
                        mesMoRndlb.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                        mesMoRndlb.setString("rnd_grp", rndGrp);
                        mesMoRndlb.setString("lb_code", mesMoLb.getString("lb_code"));
                        mesMoRndlb.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
                        mesMoRndlb.setString("is_rnd_cmp", "n");
                        mesMoRndlb.setString("is_skip_rnd", "n");
                        mesMoRndlb.setString("is_rndgrp_cmp", lastIsRndGrpCmp);
                        rndGrpQtys = NumberUtils.add(rndGrpQtys, mesMoLb.getNumeric("lb_qty"));
                        mesMoRndlbDtoList.add(
                                mesMoRndlb
                        );
                        //抽检且数量满足,写入分组表
                        if (nextRndWp.getInt("rnd_wp_type") == 1 &&
                                NumberUtils.greaterEqual(NumberUtils.add(rndGrpQtys, lastRndGrpQty), nextRndWp.getNumeric("rnd_wp_de"))) {
                            rndGrpQtys = BigDecimal.ZERO;
                            // addRcLpn runs on the pending rows before every insert.
                            addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                            masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                            mesMoRndlbDtoList = Lists.newArrayList();
                        }
                    }
                }
                //写入分组表
                if (mesMoRndlbDtoList.size() > 0) {
                    addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                    masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                    mesMoRndlbDtoList.clear();
                }
            }
        }
        //（4）重置标签状态
        checkRevokeWp(mesWpContext);
        List<DataRow> prevRndWps = masLbScanCheckService.getPrevRndWps(mesWpContext.getObject("lbwp_info", DataRow.class), wpInfo, "y", mesWpContext.getObject("mo_tpstrus", List.class));
        List<String> lbCodeList = finalLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
        for (DataRow prevRndWp : prevRndWps) {
            if (prevRndWp.getInt("rnd_wp_type") != 1 && prevRndWp.getInt("rnd_wp_type") != 2) {//非抽检
                continue;
            }
            //分批查询，每批200个标签
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
            DataTable rndDataTable = new DataTable();
            for (List<String> grp : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", moInfo.getString("org_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", prevRndWp.getString("mo_tpwp_id"));
                dataRow.setObject("lb_code", grp);
                sql = "select * from mes_mo_rndlb \n" +
                        "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and is_skip_rnd = 'n' and is_rnd_cmp = 'n'";
                DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
                rndDataTable.addRows(grpDataTable.getRows());
            }

            // Open sampling rows for these labels at earlier sampling stations (not skipped, not
            // complete) are marked skipped. old_is_skip_rnd n matches the query filter.
            if (rndDataTable.isNotEmpty()) {
                List<DataRow> updateList = new ArrayList<>(rndDataTable.size());
                rndGrpSet = new HashSet<>();
                for (DataRow rndLb : rndDataTable.getRows()) {
                    DataRow updateMesMoRndlb = DataRowImpl.create();
                    updateMesMoRndlb.setObject("old_rndlb_id", rndLb.getObject("rndlb_id"));
                    updateMesMoRndlb.setString("old_is_skip_rnd", "n");
                    updateMesMoRndlb.setString("is_skip_rnd", "y");
                    updateList.add(updateMesMoRndlb);
                    rndGrpSet.add(rndLb.getString("rnd_grp"));
                }
                if (updateList.size() > 0) {
                    masterDaoHelper.updateTable("mes_mo_rndlb", updateList);
                }
            }
        }
    }

    /**
     * 获取转发/返修标签 上一个返修工位
     */
    private List<DataRowImpl> getPrevRetestWps(String orgCode, String moCode, String lbCode, List<DataRowImpl> moTpwpList) {
        // The result holds retest-capable stations the label has passed with retest_stat 0 and
        // wp_flow_stat 1. Each station appears once, in the order getLbwpsByLb returns them. The
        // result is empty when there are none.
        List<DataRowImpl> prevRetestWps = new ArrayList<>();
        // 可以发行返修的工位
        List<DataRow> findRetestWps = moTpwpList.stream().filter(b -> b.existsAndNotEmpty("is_retest") && b.getString("is_retest").equals("y")).collect(Collectors.toList());
        if (findRetestWps == null || findRetestWps.size() <= 0) {
            return prevRetestWps;
        }
        // 获取标签已扫描的工位
        List<DataRowImpl> lbwpForms = getLbwpsByLb(orgCode, moCode, lbCode, null);
        if (lbwpForms == null || lbwpForms.size() <= 0) {
            return prevRetestWps;
        }
        // 标签不返修，状态未处于返修
        lbwpForms = lbwpForms.stream().filter(l -> l.getInt("retest_stat") == 0 && l.getInt("wp_flow_stat") == 1).collect(Collectors.toList());
        for (DataRow lbwpForm : lbwpForms) {
            List<DataRowImpl> findLbWps = moTpwpList.stream().filter(b -> b.getString("mo_tpwp_id")
                    .equals(lbwpForm.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (findLbWps == null || findLbWps.size() <= 0) {
                continue;
            }
            DataRowImpl lbwpInfo = findLbWps.get(0);
            // On reaching a passed station with is_tf_lb y, the method stops and returns only what
            // it has collected so far.
            if ("y".equals(lbwpInfo.getString("is_tf_lb"))) {
                return prevRetestWps;
            }
            //标签流经工位可返修
            List<DataRow> isRetestWps = findRetestWps.stream().filter(b -> b.getString("mo_tpwp_id")
                    .equals(lbwpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (isRetestWps == null || isRetestWps.size() <= 0) {
                continue;
            }

            List<DataRow> hasExists = prevRetestWps.stream().filter(b -> b.getString("mo_tpwp_id").
                    equals(lbwpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
            // A station already collected is not added twice.
            if (hasExists != null && hasExists.size() >= 1) {
                continue;
            }

            prevRetestWps.add(lbwpInfo);
        }
        return prevRetestWps;
    }

    public List<DataRowImpl> getLbwpsByLb(String orgCode, String moCode, String lbCode, Date endDate) {
        // Wraps the single label code so the list-based lookup can be reused.
        List<String> lbCodes = Arrays.asList(lbCode);
        return masLbScanCheckService.getLbwpsByLbs(orgCode, moCode, lbCodes);
    }

    /**
     * 撤销容器工位信息
     */
    private void checkRevokeWp(DataRow mesWpContext) {
        List<DataRowImpl> moTpwpList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        DataRow lbwpInfo = null;
        // The label's current station is taken from the cached station list first.
        List<DataRow> findByMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
        if (findByMoTpwpId.size() > 0) {
            lbwpInfo = findByMoTpwpId.get(0);
        }
        // If that fails, mas_lb_tpwp is looked up by lb_tpwp_id using the label's mo_tpwp_id.
        // lbwp_info stays null when the label has no mo_tpwp_id or neither lookup finds a row.
        if (lbwpInfo == null && lbInfo.existsAndNotEmpty("mo_tpwp_id")) {
            String masLb = "select * from mas_lb_tpwp where lb_tpwp_id =:mo_tpwp_id \n";
            lbwpInfo = masterDaoHelper.selectOne(masLb, lbInfo);
            if (lbwpInfo != null) {
                // The result gets mo_tpwp_id copied onto it, so later code can match it like a
                // station from the cached list.
                lbwpInfo.setString("mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
            }
        }
        mesWpContext.setObject("lbwp_info", lbwpInfo);
    }

    public void addRcLpn(String orgCode, String prodCode, List<DataRowImpl> mesMoRndlbDtoList) {
        // group by rnd_grp
        Map<String, List<DataRowImpl>> rndGrpMap = mesMoRndlbDtoList.stream().collect(Collectors.groupingBy(rnd -> rnd.getString("rnd_grp")));
        if (rndGrpMap.size() > 0) {
            for (Map.Entry<String, List<DataRowImpl>> entry : rndGrpMap.entrySet()) {
                String rndGrp = entry.getKey();
                DataRow dataRow = new DataRowImpl();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("mtrl_code", prodCode);
                dataRow.setInt("rc_stat", 1);
                dataRow.setString("rc_name", rndGrp);
                String sql = "select rc_code from bs_rc\n" +
                        " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
                DataRow bsRcDataRow = masterDaoHelper.selectOne(sql, dataRow);
                // Only groups that already have an open rc (rc_stat 1) for this product get rows;
                // any other group is skipped without notice.
                if (null != bsRcDataRow) {
                    List<DataRow> bsRcRuleList = new ArrayList<>();
                    List<DataRow> bsRcLpnList = new ArrayList<>();

                    for (DataRow rndLb : entry.getValue()) {
                        DataRow bsRcRuleDataRow = DataRowImpl.create();
                        bsRcRuleDataRow.setString("org_code", orgCode);
                        bsRcRuleDataRow.setString("rc_code", bsRcDataRow.getString("rc_code"));
                        // Rule item 5 holds a label code, the same encoding addRc uses, so rules
                        // from both paths match.
                        bsRcRuleDataRow.setInt("rc_rule_item", 5);
                        bsRcRuleDataRow.setString("rc_rule_value", rndLb.getString("lb_code"));
                        bsRcRuleList.add(bsRcRuleDataRow);

                        DataRow bsRcLpnDataRow = DataRowImpl.create();
                        bsRcLpnDataRow.setString("org_code", orgCode);
                        bsRcLpnDataRow.setString("rc_code", bsRcDataRow.getString("rc_code"));
                        bsRcLpnDataRow.setString("rc_lpn_id", uuidHelper.next());
                        bsRcLpnDataRow.setString("lpn", rndLb.getString("lb_code"));
                        bsRcLpnDataRow.setLong("mn_inc", 0L);
                        bsRcLpnList.add(bsRcLpnDataRow);
                    }

                    // Nothing here checks for existing rule or lpn rows, so calling twice for the
                    // same labels inserts duplicates.
                    masterDaoHelper.insertTable("bs_rc_rule", bsRcRuleList);
                    masterDaoHelper.insertTable("bs_rc_lpn", bsRcLpnList);
                }
            }
        }
    }

    /**
     * Marks the current label's round as completed and, once the group's quantity is reached,
     * marks the whole round group as completed.
     *
     * @param moInfo        mo info
     * @param wpInfo        work process info
     * @param curLb         current label
     * @param rndGrpSet     rnd_grp values already completed
     */
    private void checkWpRnd(DataRow moInfo, DataRow wpInfo, DataRow curLb, Set<String> rndGrpSet) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("lb_code", curLb.getString("lb_code"));
        String sql = "select m.rndlb_id, m.rnd_grp, m.is_rnd_cmp, m.is_rndgrp_cmp from mes_mo_rndlb m\n" +
                " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code =:lb_code order by m.created_date desc";
        // Rows are ordered newest first, so when a label was recorded more than once the latest
        // entry is meant.
        DataRow mesMoRndlbDataRow = masterDaoHelper.selectOne(sql, dataRow);
        if (null == mesMoRndlbDataRow) {
            return;
        }

        // all labels of the same rnd_grp
        dataRow.setString("rnd_grp", mesMoRndlbDataRow.getString("rnd_grp"));
        sql = "select m.rndlb_id, m.lb_code, m.lb_qty, m.is_rnd_cmp, m.is_rndgrp_cmp from mes_mo_rndlb m\n" +
                " where m.org_code =:org_code and m.mo_code = :mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.rnd_grp =:rnd_grp";
        List<DataRowImpl> mesMoRndlbList = masterDaoHelper.select(sql, dataRow).getRows();

        BigDecimal batchQty = BigDecimal.ZERO;
        BigDecimal rndCmpQty = BigDecimal.ZERO;
        // The list was read before this label is flagged below, so the current label is not yet
        // counted as completed unless an earlier scan flagged it.
        for (DataRow rndLb : mesMoRndlbList) {
            batchQty = NumberUtils.add(batchQty, rndLb.getNumeric("lb_qty"));
            if ("y".equals(rndLb.getString("is_rnd_cmp"))) {
                rndCmpQty = NumberUtils.add(rndCmpQty, rndLb.getNumeric("lb_qty"));
            }
        }

        // With rnd_wp_type 2 the base is the MO's planned quantity rather than the group's label
        // total.
        if (wpInfo.getInt("rnd_wp_type") == 2) {
            batchQty = moInfo.getNumeric("p_qty");
        }

        BigDecimal rndWpNu = wpInfo.getNumeric("rnd_wp_nu");
        BigDecimal rndWpDe = wpInfo.getNumeric("rnd_wp_de");
        // Raising the base to at least the denominator keeps small groups from needing zero, e.g.
        // base 2, nu 1, de 5 gives 2 * 0.2 = 0.4, which rounds to 0; with base 5 it needs 1.
        if (NumberUtils.less(batchQty, rndWpDe)) {
            batchQty = rndWpDe;
        }

        // quantity that has to be completed: batchQty * nu / de
        BigDecimal shouldRndQty = NumberUtils.multiply(batchQty, NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0, RoundingMode.HALF_UP);
        // The current label counts toward completion even though its own flag is written only in
        // the next step.
        rndCmpQty = NumberUtils.add(rndCmpQty, curLb.getNumeric("lb_qty"));

        DataRow updateRecord = DataRowImpl.create();
        // Fields prefixed old_ identify the row and its prior value; is_rnd_cmp is the column
        // being changed.
        updateRecord.setObject("old_rndlb_id", mesMoRndlbDataRow.getObject("rndlb_id"));
        updateRecord.setObject("old_is_rnd_cmp", mesMoRndlbDataRow.getObject("is_rnd_cmp"));
        updateRecord.setString("is_rnd_cmp", "y");
        masterDaoHelper.updateTable("mes_mo_rndlb", updateRecord);

        if (NumberUtils.greaterEqual(rndCmpQty, shouldRndQty)) {
            // The caller's set records groups already closed in this pass, so later labels of the
            // same group don't write is_rndgrp_cmp again.
            if (!rndGrpSet.contains(mesMoRndlbDataRow.getString("rnd_grp"))) {
                rndGrpSet.add(mesMoRndlbDataRow.getString("rnd_grp"));

                mesMoRndlbList.forEach(mesMoRndLb -> {
                    DataRow update = DataRowImpl.create();
                    update.setObject("old_rndlb_id", mesMoRndLb.getObject("rndlb_id"));
                    update.setObject("old_is_rndgrp_cmp", mesMoRndLb.getObject("is_rndgrp_cmp"));
                    update.setString("is_rndgrp_cmp", "y");
                    masterDaoHelper.updateTable("mes_mo_rndlb", update);
                });
            }
        }

        // An rc is created or reused only when wp_rs is 0 and the work process uses rnd_ctl_type
        // 1; it receives every label of the group, not just this one.
        if (curLb.getInt("wp_rs") == 0 && 1 == wpInfo.getInt("rnd_ctl_type")) {
            addRc(moInfo.getString("org_code"), moInfo.getString("mo_code"), moInfo.getString("prod_code"), mesMoRndlbDataRow.getString("rnd_grp"), mesMoRndlbList);
        }
    }

    /**
     * Returns the open rc for the round group, or creates and opens a new one.
     *
     * @param orgCode         org code
     * @param moCode          mo code
     * @param prodCode        product code
     * @param rndGrp          round group
     * @param mesMoRndlbList  labels of the round group
     * @return rc code
     */
    public String addRc(String orgCode, String moCode, String prodCode, String rndGrp, List<DataRowImpl> mesMoRndlbList) {
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("org_code", orgCode);
        // The same row serves as query parameters and as input to createCode, which takes the code
        // rule from dn_rule_code.
        dataRow.setString("dn_rule_code", "BS_RC_CODE");
        dataRow.setString("mtrl_code", prodCode);
        dataRow.setInt("rc_stat", 1);
        dataRow.setString("rc_name", rndGrp);
        String sql = "select rc_code from bs_rc\n" +
                " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
        DataRow rcDataRow = masterDaoHelper.selectOne(sql, dataRow);
        // An open rc for the same product and group is returned as is; its rules are not extended
        // with the given labels.
        if (null != rcDataRow) {
            return rcDataRow.getString("rc_code");
        }

        rcDataRow = DataRowImpl.create();
        rcDataRow.setString("org_code", orgCode);
        rcDataRow.setString("rc_code", bsService.createCode(dataRow));
        rcDataRow.setString("rc_name", rndGrp);
        rcDataRow.setString("mtrl_code", prodCode);
        rcDataRow.setInt("rc_type", 1);
        // The rc is inserted closed (stat 0) and opened by rcOpen below, so the lookup above only
        // finds it after that call.
        rcDataRow.setInt("rc_stat", 0);

        // Rule item 5 holds a label code, one rule per label of the group.
        List<DataRow> bsRcRuleList = new ArrayList<>(mesMoRndlbList.size());
        for (DataRow rndlbDataRow : mesMoRndlbList) {
            DataRow bsRcRuleDataRow = DataRowImpl.create();
            bsRcRuleDataRow.setString("org_code", orgCode);
            bsRcRuleDataRow.setString("rc_code", rcDataRow.getString("rc_code"));
            bsRcRuleDataRow.setInt("rc_rule_item", 5);
            bsRcRuleDataRow.setString("rc_rule_value", rndlbDataRow.getString("lb_code"));
            bsRcRuleList.add(bsRcRuleDataRow);
        }

        DataRow bsRcRangeDataRow = DataRowImpl.create();
        bsRcRangeDataRow.setString("org_code", orgCode);
        bsRcRangeDataRow.setString("rc_code", rcDataRow.getString("rc_code"));
        // Range item 3 ties the rc to this MO code.
        bsRcRangeDataRow.setInt("rc_range_item", 3);
        bsRcRangeDataRow.setString("rc_range_value", moCode);

        // The rc row goes in before its rule and range rows, which share its rc_code.
        masterDaoHelper.insertTable("bs_rc", rcDataRow);
        masterDaoHelper.insertTable("bs_rc_rule", bsRcRuleList);
        masterDaoHelper.insertTable("bs_rc_range", bsRcRangeDataRow);

        dataRow = DataRowImpl.create();
        // rcOpen reads its keys with an "a" prefix.
        dataRow.setString("aorg_code", rcDataRow.getString("org_code"));
        dataRow.setString("arc_code", rcDataRow.getString("rc_code"));
        bsRcService.rcOpen(dataRow);

        return rcDataRow.getString("rc_code");
    }

    public void updateOperatingNumber(DataRow mesWpContext, DataRow wpInfo, String wuCode) {
        // The context must hold a non-null final_lb_list; an empty one leaves all counters
        // unchanged.
        List<DataRow> finalLbList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
        if (finalLbList.size() == 0) {
            return;
        }
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        // The window runs from MO creation to one day past the current server time, so every row
        // created for this MO so far falls inside it.
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select l.post_ld_id, l.wu_code, l.this_op_times from mes_mo_post_ld l\n" +
                " where l.org_code =:org_code and l.mo_code =:mo_code and l.wp_code =:wp_code and l.pstld_stat = 1 and l.created_date between :before_date and :after_date ";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoPostLdDataRows = dataTable.getRows();
        // restrict to the given work unit unless it is blank or "-"
        if (dataTable.isNotEmpty() && StringUtils.isNotBlank(wuCode) && !"-".equals(wuCode)) {
            mesMoPostLdDataRows = mesMoPostLdDataRows.stream().filter(m -> !StringUtils.isEmpty(m.getString("wu_code")) && m.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
        }
        // The total of all final labels is added once to every matched row, e.g. labels of 10 and
        // 5 turn this_op_times 100 into 115.
        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        for (DataRow finalLb : finalLbList) {
            togetherProductQtys = NumberUtils.add(togetherProductQtys, finalLb.getNumeric("lb_qty"));
        }
        if (mesMoPostLdDataRows.size() > 0) {
            List<DataRow> updateRecord = new ArrayList<>();
            for (DataRow mesMoPostLdDataRow : mesMoPostLdDataRows) {
                BigDecimal number = mesMoPostLdDataRow.getNumeric("this_op_times");
                DataRow mesMoPostLdUpdate = DataRowImpl.create();
                mesMoPostLdUpdate.setObject("old_post_ld_id", mesMoPostLdDataRow.getObject("post_ld_id"));
                mesMoPostLdUpdate.setObject("old_this_op_times", mesMoPostLdDataRow.getObject("this_op_times"));
                // longValue drops any fractional part of the new count.
                mesMoPostLdUpdate.setLong("this_op_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoPostLdUpdate);
            }
            if (updateRecord.size() > 0){
                masterDaoHelper.updateTable("mes_mo_post_ld", updateRecord);
            }
            // Each label gets one lbwp_post_id shared by its rows, with seq running 1..n over the
            // matched post rows, so an id and seq pair identifies one label-to-post link.
            List<DataRow> mesLbwpPostList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                String lbwpPostId = uuidHelper.next();
                long seq = 0L;
                for (DataRow mesMoPostLdDataRow : mesMoPostLdDataRows) {
                    seq = seq + 1;
                    DataRow mesLbwpPostDataRow = DataRowImpl.create();
                    mesLbwpPostDataRow.setString("lbwp_post_id", lbwpPostId);
                    mesLbwpPostDataRow.setLong("seq", seq);
                    mesLbwpPostDataRow.setString("org_code", wpInfo.getString("org_code"));
                    mesLbwpPostDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                    mesLbwpPostDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesLbwpPostDataRow.setString("wp_code", wpInfo.getString("wp_code"));
                    mesLbwpPostDataRow.setString("lb_code", finalLb.getString("lb_code"));
                    // lbwp_id is set only on collection work processes (is_clct_wp "y").
                    if ("y".equals(wpInfo.getString("is_clct_wp"))) {
                        mesLbwpPostDataRow.setString("lbwp_id", finalLb.getString("lbwp_id"));
                    }
                    mesLbwpPostDataRow.setString("post_ld_id", mesMoPostLdDataRow.getString("post_ld_id"));
                    mesLbwpPostList.add(mesLbwpPostDataRow);
                }
            }
            if (mesLbwpPostList.size() > 0){
                masterDaoHelper.insertTable("mes_lbwp_post", mesLbwpPostList);
            }
        }
        // Reuses the parameters and date window of the post query; only tools linked to the MO
        // (is_rel_mo "y") with eam_src 2 are counted.
        sql = "select l.moeam_inc, l.wu_code, l.this_used_times\n" +
                " from mes_mo_eam l\n" +
                " where l.org_code =:org_code and l.mo_code =:mo_code and l.wp_code =:wp_code and l.is_rel_mo = 'y' and eam_src = 2 and l.created_date between :before_date and :after_date";
        dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoEamDataRows = dataTable.getRows();
        // Same work-unit rule as for posts: a blank wuCode or "-" keeps every row.
        if (mesMoEamDataRows.size() > 0 && StringUtils.isNotBlank(wuCode) && !"-".equals(wuCode)) {
            mesMoEamDataRows = mesMoEamDataRows.stream().filter(m -> !StringUtils.isEmpty(m.getString("wu_code")) && m.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
        }
        if (mesMoEamDataRows.size() > 0) {
            List<DataRow> updateRecord = new ArrayList<>();
            for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                BigDecimal number = mesMoEamDataRow.getNumeric("this_used_times");
                DataRow mesMoEamUpdate = DataRowImpl.create();
                mesMoEamUpdate.setObject("old_moeam_inc", mesMoEamDataRow.getObject("moeam_inc"));
                mesMoEamUpdate.setObject("old_this_used_times", mesMoEamDataRow.getObject("this_used_times"));
                // Tool usage grows by the same label total as operating times, truncated to a
                // whole number.
                mesMoEamUpdate.setLong("this_used_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoEamUpdate);
            }
            if (updateRecord.size() > 0){
                masterDaoHelper.updateTable("mes_mo_eam", updateRecord);
            }
            // Each label gets one lbwp_mtool_id shared by its rows, with seq numbering the matched
            // tools from 1.
            List<DataRow> mesLbwpMtoolList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                String lbwpMtoolId = uuidHelper.next();
                long seq = 0L;
                for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                    seq = seq + 1;
                    DataRow mesLbwpMtoolDataRow = DataRowImpl.create();
                    mesLbwpMtoolDataRow.setString("lbwp_mtool_id", lbwpMtoolId);
                    mesLbwpMtoolDataRow.setLong("seq", seq);
                    mesLbwpMtoolDataRow.setString("org_code", wpInfo.getString("org_code"));
                    mesLbwpMtoolDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                    mesLbwpMtoolDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesLbwpMtoolDataRow.setString("wp_code", wpInfo.getString("wp_code"));
                    mesLbwpMtoolDataRow.setString("lb_code", finalLb.getString("lb_code"));
                    if ("y".equals(wpInfo.getString("is_clct_wp"))) {
                        mesLbwpMtoolDataRow.setString("lbwp_id", finalLb.getString("lbwp_id"));
                    }
                    mesLbwpMtoolDataRow.setLong("moeam_inc", mesMoEamDataRow.getLong("moeam_inc"));
                    mesLbwpMtoolList.add(mesLbwpMtoolDataRow);
                }
            }
            if (mesLbwpMtoolList.size() > 0){
                masterDaoHelper.insertTable("mes_lbwp_mtool", mesLbwpMtoolList);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void updateMoProgByLb(DataRow mesWpContext, DataRow wpInfo) {
        if ("y".equals(wpInfo.getString("is_last_wp")) && wpInfo.getInt("is_rnd_wp_type") == 2) { // 如果是返工站点的话，也不更新，只做流程上必须走的卡控
            return;
        }
        // 变量\赋值
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);
        // An empty label list skips everything, including the first and last station date stamps.
        if (finalLbList.size() < 1) {
            return;
        }
        BigDecimal wpSpQty = BigDecimal.ZERO;
        BigDecimal wpRwQty = BigDecimal.ZERO;
        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        // 同投产序列确保线体生产的标签不再重复计算，只按设定的产出节点计算
        for (DataRow finalLb : finalLbList) {
            // Only labels marked complete at this station count towards output, e.g. two labels of
            // 5 and 7 added to a t_qty of 100 give 112.
            if (finalLb.getString("is_wp_cmp").equals("y")) {
                togetherProductQtys = NumberUtils.add(togetherProductQtys, finalLb.getNumeric("lb_qty"));
            }
            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                BigDecimal ngJudgeQty = finalLb.getNumeric("ng_judge_qty");
                // Type 3 adds to the scrap total and type 4 to the rework total; other types add
                // to neither.
                if (finalLb.getInt("ng_judge_type") == 3) {
                    wpSpQty = NumberUtils.add(wpSpQty, ngJudgeQty);
                } else if (finalLb.getInt("ng_judge_type") == 4) {
                    wpRwQty = NumberUtils.add(wpRwQty, ngJudgeQty);
                }
            }
            // 工序分选时记录的报废数量
            if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                wpSpQty = NumberUtils.add(wpSpQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
            }
        }
        String sql = "select org_code, mo_code, seq, fw_bdate, lw_bdate, t_qty, scrap_qty\n" +
                " from bs_mo_prog\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:max_seq";
        DataRow bsMoProgDb = masterDaoHelper.selectOne(sql, moInfo);
        // 制令单进度主要字段更新
        DataRow updateMoProg = DataRowImpl.create();
        // The key of the row just read is passed under old_ names next to the new values.
        updateMoProg.setObject("old_org_code", bsMoProgDb.getObject("org_code"));
        updateMoProg.setObject("old_mo_code", bsMoProgDb.getObject("mo_code"));
        updateMoProg.setObject("old_seq", bsMoProgDb.getObject("seq"));
        boolean update = false;
        if ("y".equals(wpInfo.getString("is_first_wp"))) {
            // The begin date is stamped once; the end date is overwritten on every pass.
            if (bsMoProgDb.existsAndIsEmpty("fw_bdate")) {
                updateMoProg.setDate("fw_bdate", masterDaoHelper.getServerDateTime());
            }
            updateMoProg.setDate("fw_edate", masterDaoHelper.getServerDateTime());
            update = true;
        }
        if ("y".equals(wpInfo.getString("is_last_wp"))) {
            if (bsMoProgDb.existsAndIsEmpty("lw_bdate")) {
                updateMoProg.setDate("lw_bdate", masterDaoHelper.getServerDateTime());
            }
            updateMoProg.setDate("lw_edate", masterDaoHelper.getServerDateTime());
            // SMT output is handled in the block below, so it is not added twice here.
            if (moInfo.getInt("phase_type") != 2) { // 非smt的在产线过站完成时更新产出
                BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");
                curTqty = NumberUtils.add(togetherProductQtys, curTqty);
                updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                updateMoProg.setNumeric("t_qty", curTqty);
            }
            update = true;
        }
        // smt自动上料更新制令单累计产出数量，取适用站点最后一个更新
        if (moInfo.getInt("phase_type") == 2) {
            List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
            // Sorting by seq in descending order puts the last applicable station at index 0.
            List<DataRowImpl> dsSubQtyWp = moTpwpList.stream().filter
                            ((bsMoTpwp) -> (bsMoTpwp.getInt("smt_subqty_type") != 0)).
                    sorted(Comparator.comparing(wp -> wp.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
            // 存入最后一个适用站点
            if (dsSubQtyWp.size() > 0) {
                mesWpContext.setLong("smt_subqty_wp_seq", dsSubQtyWp.get(0).getLong("seq"));
            }
            // 如果制令单关联的所有站点都不适用的话，那么也从最后一个站点更新
            if (wpInfo.getInt("smt_subqty_type") == 1 && dsSubQtyWp.size() > 0 && dsSubQtyWp.get(0).getLong("seq") == wpInfo.getLong("seq")) { // 如果适用站点不为空且当前站点为适用站点的最后一站
                if (NumberUtils.greater(wpInfo.getNumeric("cur_smt_subqty"), BigDecimal.ZERO)) {
                    BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");
                    curTqty = NumberUtils.add(wpInfo.getNumeric("cur_smt_subqty"), curTqty);
                    updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                    updateMoProg.setNumeric("t_qty", curTqty);
                    update = true;
                }
            } else if ("y".equals(wpInfo.getString("is_last_wp"))) {
                List<Integer> moStats = new ArrayList<>(2); // 状况（重开、关闭的制令单不再更新产出）
                moStats.add(4);
                moStats.add(5);
                // This fallback applies only when no station is applicable.
                if (dsSubQtyWp.size() == 0 && (this.checkSmtDevBjoint(moInfo) || moInfo.getInt("include_pos") == 0) && !moStats.contains(moInfo.getInt("mo_stat"))) {  // smt单站以最后一个站点为主
                    BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");
                    curTqty = NumberUtils.add(togetherProductQtys, curTqty);
                    updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                    updateMoProg.setNumeric("t_qty", curTqty);
                    update = true;
                }
            }
        }
        // 特殊不良判定更新制令单累计报废数量
        if (NumberUtils.notEqual(wpSpQty, BigDecimal.ZERO)) {
            BigDecimal scrapQty = bsMoProgDb.getNumeric("scrap_qty");
            // 数量更新
            updateMoProg.setObject("old_scrap_qty", bsMoProgDb.getObject("scrap_qty"));
            updateMoProg.setNumeric("scrap_qty", NumberUtils.add(scrapQty, wpSpQty));
            update = true;
        }
        // Nothing is written when neither dates nor quantities changed.
        if (update) {
            masterDaoHelper.updateTable("bs_mo_prog", updateMoProg);
        }
    }

    private void updateWpProgByLb(DataRow mesWpContext, DataRow updateWpInfo) {

        String sql;
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", updateWpInfo.getString("org_code"));
        dataRow.setString("mo_code", updateWpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", updateWpInfo.getString("mo_tpwp_id"));

        DataRow oldBsMoProgWpDataRow = updateWpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        if (oldBsMoProgWpDataRow.existsAndNotEmpty("wu_code") && !"-".equals(oldBsMoProgWpDataRow.getString("wu_code"))) {
            dataRow.setString("wu_code", oldBsMoProgWpDataRow.getString("wu_code"));
        }

        sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate, wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq, wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user, tf_date, tf_user, tf_code, pspl_fst_rs\n" +
                " from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:seq";
        // The row is read again by its key so the increments build on the stored counts, not on
        // the copy passed in.
        DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, oldBsMoProgWpDataRow);

        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        BigDecimal pQty = moInfo.getNumeric("p_qty");


        List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);

        // 判断是否有批次
        if (finalLbList.size() < 1) {
            return;
        }

        List<DataRow> ngLbs = finalLbList.stream().filter(l -> l.getInt("final_rs") == 0).collect(Collectors.toList());

        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        BigDecimal firstPassQty = BigDecimal.ZERO;
        BigDecimal passQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        BigDecimal wpRpQty = BigDecimal.ZERO;
        BigDecimal wpMjQty = BigDecimal.ZERO;
        BigDecimal wpSpQty = BigDecimal.ZERO;
        BigDecimal wpRwQty = BigDecimal.ZERO;
        BigDecimal lbClLbQtys = BigDecimal.ZERO;
        BigDecimal smtSubQty = BigDecimal.ZERO;
        List<String> lbCodeList = finalLbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        List<DataRowImpl> mesMoLbclDtDtos = new ArrayList<>(lbCodeList.size());
        // The lot codes are queried in groups of 500 so each IN list stays bounded.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        // Only rework records created between the order's creation and one day past the server
        // time are counted.
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        for (List<String> grp : grpList) {
            dataRow.setObject("lb_code", grp);
            sql = "select lb_code from mes_mo_lbcl_dt mmld\n" +
                    " where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:mo_tpwp_id and mmld.created_date between :before_date and :after_date";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            mesMoLbclDtDtos.addAll(dataTable.getRows());
        }
        List<String> lbClCodeList = mesMoLbclDtDtos.stream().map(mesMoLbclDt -> mesMoLbclDt.getString("lb_code")).collect(Collectors.toList());

        // Each lot's lb_qty is rewritten in place on the shared context rows, so running this loop
        // twice over the same list would apply the adjustments twice. Example: lb_qty 100,
        // trans_qty 10 and scrap 5 gives 95.
        for (DataRow finalLb : finalLbList) {
            if (finalLb.existsAndNotEmpty("trans_qty")) {
                finalLb.setNumeric("lb_qty", NumberUtils.subtract(finalLb.getNumeric("lb_qty"), finalLb.getNumeric("trans_qty")));
            }

            if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                finalLb.setNumeric("lb_qty", NumberUtils.add(finalLb.getNumeric("lb_qty"), finalLb.getNumeric("lbwp_cl_scrap_qty")));
            }

            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type") && finalLb.getInt("lbwp_ng_judge_type") == 3) {
                finalLb.setNumeric("lb_qty", NumberUtils.add(finalLb.getNumeric("lb_qty"), finalLb.getNumeric("ng_judge_qty")));
            }

            //本次投产批次总数
            togetherProductQtys = NumberUtils.add(togetherProductQtys, finalLb.getNumeric("lb_qty"));
            //拆批的加到一次良品数去
            if (!wpInfo.getString("mo_tpwp_id").equals(updateWpInfo.getString("mo_tpwp_id"))) {
                passQty = NumberUtils.add(passQty, finalLb.getNumeric("lb_qty"));
                firstPassQty = NumberUtils.add(firstPassQty, finalLb.getNumeric("lb_qty"));
            } else if (finalLb.getInt("final_rs") == 1) {
                //工序良品数
                passQty = NumberUtils.add(passQty, finalLb.getNumeric("lb_qty"));
                firstPassQty = NumberUtils.add(firstPassQty, finalLb.getNumeric("lb_qty"));
            } else if (finalLb.getInt("final_rs") == 0) {
                //工序不良品数
                ngQty = NumberUtils.add(ngQty, finalLb.getNumeric("lb_qty"));
            }
            //重工批次不计入一次良品数
            if (lbClCodeList.contains(finalLb.getString("lb_code")) && finalLb.getInt("final_rs") == 1) {
                firstPassQty = NumberUtils.subtract(firstPassQty, finalLb.getNumeric("lb_qty"));
            }

            // Scrap recorded while the lot was in rework counts as process scrap. For a passed lot
            // it is taken back out of the pass count.
            if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                wpSpQty = NumberUtils.add(wpSpQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                if (finalLb.getInt("final_rs") == 1) {
                    passQty = NumberUtils.subtract(passQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                    if (lbClCodeList.contains(finalLb.getString("lb_code"))) {
                        firstPassQty = NumberUtils.subtract(firstPassQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                    }
                }
            }

            // Judge types: 2 adds to wp_mjqty, 3 to scrap, and 4 to wp_rwqty. Type 3 is also taken
            // out of pass for a passed lot, just as scrap is above.
            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                BigDecimal ngJudgeQty = finalLb.getNumeric("ng_judge_qty");
                if (finalLb.getInt("ng_judge_type") == 1) {
                    wpRpQty = NumberUtils.add(wpRpQty, ngJudgeQty);
                } else if (finalLb.getInt("ng_judge_type") == 2) {
                    wpMjQty = NumberUtils.add(wpMjQty, ngJudgeQty);
                } else if (finalLb.getInt("ng_judge_type") == 3) {

                    wpSpQty = NumberUtils.add(wpSpQty, ngJudgeQty);

                    if (finalLb.getInt("final_rs") == 1) {
                        passQty = NumberUtils.subtract(passQty, ngJudgeQty);
                        if (lbClCodeList.contains(finalLb.getString("lb_code"))) {
                            firstPassQty = NumberUtils.subtract(firstPassQty, ngJudgeQty);
                        }
                    }
                } else if (finalLb.getInt("ng_judge_type") == 4) {
                    wpRwQty = NumberUtils.add(wpRwQty, ngJudgeQty);
                }
            }
            //以下是判断是否前站重工的批次，如果不为重工则转出良品数
            if (!lbClCodeList.contains(finalLb.getString("lb_code"))) {
                smtSubQty = NumberUtils.add(smtSubQty, finalLb.getNumeric("lb_qty"));
            }
        }
        BigDecimal wpFlqty = bsMoProgWpDataRow.getNumeric("wp_flqty");
        BigDecimal oldWpMjQty = bsMoProgWpDataRow.getNumeric("wp_mjqty");
        BigDecimal oldWpScQty = bsMoProgWpDataRow.getNumeric("wp_scqty");
        BigDecimal oldWpRwQty = bsMoProgWpDataRow.getNumeric("wp_rwqty");
        DataRow updateMoProgWp = DataRowImpl.create();
        updateMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
        updateMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
        updateMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
        // The start date is set only on the first submission. The end date moves forward on every
        // submission.
        if (bsMoProgWpDataRow.existsAndIsEmpty("wp_tbdate")) {
            updateMoProgWp.setDate("wp_tbdate", masterDaoHelper.getServerDateTime());
        }
        updateMoProgWp.setDate("wp_tedate", masterDaoHelper.getServerDateTime());
        updateMoProgWp.setObject("old_wp_flqty", bsMoProgWpDataRow.getObject("wp_flqty"));
        // Each stored count is written together with its value as read above, under the matching
        // old_ key.
        updateMoProgWp.setNumeric("wp_flqty", NumberUtils.add(wpFlqty, togetherProductQtys));
        updateMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
        updateMoProgWp.setNumeric("wp_tqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_tqty"), togetherProductQtys));
        updateMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
        updateMoProgWp.setNumeric("wp_fpsqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), firstPassQty));
        updateMoProgWp.setObject("old_wp_clqty", bsMoProgWpDataRow.getObject("wp_clqty"));
        updateMoProgWp.setNumeric("wp_clqty", NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_clqty"), lbClLbQtys));
        updateMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
        updateMoProgWp.setNumeric("wp_psqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_psqty"), passQty));
        updateMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
        updateMoProgWp.setNumeric("wp_ngqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty"), ngQty));
        updateMoProgWp.setObject("old_wp_ngqty_seq", bsMoProgWpDataRow.getObject("wp_ngqty_seq"));
        // wp_ngqty_seq grows by one for each submission that has any NG lot and drops to zero on
        // any submission without one. Example: 2 becomes 3, then 0.
        if (ngLbs.size() > 0) {
            updateMoProgWp.setNumeric("wp_ngqty_seq", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"), BigDecimal.ONE));
        } else {
            updateMoProgWp.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
        }

        updateMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
        updateMoProgWp.setNumeric("wp_mjqty", NumberUtils.add(oldWpMjQty, wpMjQty));
        updateMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
        updateMoProgWp.setNumeric("wp_scqty", NumberUtils.add(oldWpScQty, wpSpQty));

        updateMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
        updateMoProgWp.setNumeric("wp_rwqty", NumberUtils.add(oldWpRwQty, wpRwQty));

        // The quantity cap is checked only for processes that are not NG-handling processes.
        if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
            // With cal_res_type 2, the cap is based on the scheduled p_qty of the highest seq row
            // for this process and work unit. If no such row exists, the order's p_qty stays.
            if (2 == moInfo.getInt("cal_res_type")) {
                sql = "select bmpw.org_code, bmpw.mo_code, bmpw.seq, bmpw.mo_tpwp_id, bmpw.wu_code, bmpw.wp_ld_stat, bmpw.wp_mtld_stat, bmpw.wp_pstld_stat, bmpw.wp_stat, bmpw.is_cancel, bmpw.std_cy, bmpw.wp_tbdate, bmpw.wp_tedate, bmpw.wp_tqty, bmpw.wp_psqty, bmpw.wp_fpsqty, bmpw.wp_ngqty, bmpw.wp_ngqty_seq, bmpw.wp_scqty, bmpw.wp_rwqty, bmpw.wp_mjqty, bmpw.wp_flqty, bmpw.wp_clqty, bmpw.tb_date, bmpw.tb_user, bmpw.tf_date, bmpw.tf_user, bmpw.tf_code, bmpw.pspl_fst_rs, bmsw.p_qty\n" +
                        " from bs_mo_prog_wp bmpw\n" +
                        " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code\n" +
                        " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";

                DataRow bsMoSchedWp = masterDaoHelper.selectOne(sql, bsMoProgWpDataRow);
                if (null != bsMoSchedWp) {
                    pQty = bsMoSchedWp.getNumeric("p_qty");
                }
            }

            DataRow temp = masLbScanCheckService.getBsMoProgWpTotal(bsMoProgWpDataRow);
            DataRow param = DataRowImpl.create();
            param.setString("org_code", moInfo.getString("org_code"));
            param.setString("phase_code", moInfo.getString("phase_code"));
            param.setNumeric("p_qty", pQty);
            BigDecimal totalProdHightLimit = getMaxPqty(param);
            BigDecimal allWpTqty = temp.getNumeric("wp_tqty");
            // When mesp0114 is 2, scrap already recorded is taken off the total input before the
            // cap is compared.
            int mesp0114 = bsPhasePrmService.getInt(param.getString("org_code"), param.getString("phase_code"), "mesp0114", true);
            if (2 == mesp0114) {
                allWpTqty = NumberUtils.subtract(allWpTqty, temp.getNumeric("wp_scqty"));
            }
            // A null limit means mesp0097 is 0, so there is no cap. The comparison is strict, so
            // reaching the limit exactly is allowed. Example: 950 already in, 60 now and a limit
            // of 1000 gives 1010, which throws. The throw comes before the update below, so this
            // row keeps its old counts.
            if (null != totalProdHightLimit && NumberUtils.greater(NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit)) {
                if (Objects.equals(moInfo.getInt("cal_res_type"), 2)) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0863", new Object[]{updateWpInfo.getString("wp_code"), NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit}));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0864", new Object[]{NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit}));
                }
            }

        }


        masterDaoHelper.updateTable("bs_mo_prog_wp", updateMoProgWp);
        // After the update, open rows for this process are moved to status 2. Open rows are those
        // with status 1 or 5 and no tf_code. The test uses the status read before this submission.
        if (("y".equals(wpInfo.getString("is_ngdeal_wp")) || "y".equals(wpInfo.getString("is_bat_qc"))) && (bsMoProgWpDataRow.getInt("wp_stat") == 1 || bsMoProgWpDataRow.getInt("wp_stat") == 5)) {
            sql = "select org_code, mo_code, seq, wp_stat, tb_user\n" +
                    " from bs_mo_prog_wp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and (wp_stat = 1 or wp_stat = 5) and tf_code is null ";
            DataTable dataTable = masterDaoHelper.select(sql, wpInfo);
            if (dataTable.isNotEmpty()) {
                for (DataRow bsMoProgWp : dataTable.getRows()) {
                    DataRow updateBsMoProgWp = DataRowImpl.create();
                    updateBsMoProgWp.setObject("old_org_code", bsMoProgWp.getObject("org_code"));
                    updateBsMoProgWp.setObject("old_mo_code", bsMoProgWp.getObject("mo_code"));
                    updateBsMoProgWp.setObject("old_seq", bsMoProgWp.getObject("seq"));
                    updateBsMoProgWp.setObject("old_wp_stat", bsMoProgWp.getObject("wp_stat"));
                    updateBsMoProgWp.setInt("wp_stat", 2);
                    //完工
                    if (bsMoProgWpDataRow.getInt("wp_stat") == 1) {
                        updateBsMoProgWp.setObject("old_tb_user", bsMoProgWp.getObject("tb_user"));
                        updateBsMoProgWp.setString("tb_user", requestHelper.getUser().getUserCode());
                        updateBsMoProgWp.setDate("tb_date", masterDaoHelper.getServerDateTime());
                    }

                    masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
                }
            }
        }
    }

    /**
     * 获得制令单当前工序可生产最大数量
     */
    public BigDecimal getMaxPqty(DataRow dataRow) {
        checkHelper.checkDataRow(dataRow, "org_code", 5L);
        checkHelper.checkDataRow(dataRow, "p_qty", 5L);

        BigDecimal pQty = dataRow.getNumeric("p_qty");

        BigDecimal iRet;

        int mes97;
        BigDecimal mes98;
        BigDecimal mes99;

        String orgCode = dataRow.getString("org_code");
        String phaseCode = dataRow.getString("phase_code");

        mes97 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);
        if (0 == mes97) {
            return null;
        }

        mes98 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);

        mes99 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);
        // mesp0099 is stored as a percentage, so 10 becomes 0.1 here.
        mes99 = NumberUtils.divide(mes99, 100);

        if (1 == mes97) {
            //在数量
            iRet = pQty;
        } else if (2 == mes97) {
            //加固定数量
            iRet = NumberUtils.add(mes98, pQty);
        } else if (3 == mes97) {
            //在百分比
            iRet = NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
        } else if (4 == mes97) {
            //取最大
            //第一个值
            BigDecimal first = NumberUtils.add(pQty, mes98);
            //第二个值
            BigDecimal secode = NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
            // On a tie the percentage value is returned, which is the same number.
            iRet = NumberUtils.greater(first, secode) ? first : secode;
        } else {

            return pQty;
        }
        return iRet;
    }

    /**
     * Rolls back a label's accessory-label links, work-point records, random-label records and
     * label state, and appends a cell detail row when the label's work-point record is not in state 1.
     */
    private void lbRecover(DataRow lbInfo, DataRow wpInfo, DataRow revokeWpInfo, DataRow mesMoLbclDataRow, List<DataRowImpl> tpstruList, List<DataRowImpl> lbwpDataRows) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", wpInfo.getString("org_code"));
        dataRow.setString("mo_code", wpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("lb_code", lbInfo.getString("lb_code"));
        String sql = "select * from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isNotEmpty()) {
            for (DataRow mesMoLbAcclbDataRow : dataTable.getRows()) {
                DataRow updateMesMoLbAcclb = DataRowImpl.create();
                updateMesMoLbAcclb.setObject("old_mo_acclb_id", mesMoLbAcclbDataRow.getObject("mo_acclb_id"));
                updateMesMoLbAcclb.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
                updateMesMoLbAcclb.setObject("old_mo_tpwp_id", mesMoLbAcclbDataRow.getObject("mo_tpwp_id"));
                updateMesMoLbAcclb.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));
                updateMesMoLbAcclb.setString("lb_code", null);
                updateMesMoLbAcclb.setString("mo_tpwp_id", null);
                updateMesMoLbAcclb.setString("is_use", "n");
                // Each changed field is set twice: old_<name> holds the value that was read and
                // <name> holds the value to write. The same pairing is used for every update and
                // delete in this method.
                masterDaoHelper.updateTable("mes_mo_lb_acclb", updateMesMoLbAcclb);
            }
        }

        // 处理mes_mo_lbwp_uno表
        sql = "select * from mes_mo_lbwp_uno\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id";
        // This writes lb_code into the caller's wpInfo, because the query below binds all its
        // parameters from wpInfo. The later bs_mo_tpwp queries also bind from wpInfo.
        wpInfo.setString("lb_code", lbInfo.getString("lb_code"));
        DataTable mesMoLbwpUnoDataTable = masterDaoHelper.select(sql, wpInfo);
        if (mesMoLbwpUnoDataTable.isNotEmpty()) {
            // All lbwp_uno rows of this label at this work point are removed in one batch call.
            List<DataRow> delList = new ArrayList<>(mesMoLbwpUnoDataTable.size());
            for (DataRow mesMoLbwpUno : mesMoLbwpUnoDataTable.getRows()) {
                DataRow delDataRow = DataRowImpl.create();
                delDataRow.setObject("old_lbwp_uno_id", mesMoLbwpUno.getObject("lbwp_uno_id"));
                delList.add(delDataRow);
            }
            masterDaoHelper.deleteTable("mes_mo_lbwp_uno", delList);
        }
        // Random-label records at the following random work points of types 1 and 2 are deleted
        // whether or not the label state is rewound below.
        List<DataRowImpl> nextRndWpList = masLbScanCheckService.getNextRndWps(0, wpInfo.getString("mo_code"), wpInfo.getString("wp_code"), "y", tpstruList);
        if (nextRndWpList.size() > 0) {
            for (DataRow rndWp : nextRndWpList) {
                if (rndWp.getInt("rnd_wp_type") == 1 || rndWp.getInt("rnd_wp_type") == 2) {
                    // This overwrites mo_tpwp_id in the shared dataRow, so from here on it no
                    // longer matches wpInfo's work point. The loop after the label update
                    // overwrites it again.
                    dataRow.setString("mo_tpwp_id", rndWp.getString("mo_tpwp_id"));
                    sql = "select * from mes_mo_rndlb\n" +
                            " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id";
                    DataRow mesMoRndLbDataRow = masterDaoHelper.selectOne(sql, dataRow);
                    if (null != mesMoRndLbDataRow) {
                        DataRow del = DataRowImpl.create();
                        del.setObject("old_rndlb_id", mesMoRndLbDataRow.getObject("rndlb_id"));
                        masterDaoHelper.deleteTable("mes_mo_rndlb", del);
                    }
                }
            }
        }

        DataRow updateMesMoLb = DataRowImpl.create();
        updateMesMoLb.setObject("old_org_code", lbInfo.getObject("org_code"));
        updateMesMoLb.setObject("old_mo_code", lbInfo.getObject("mo_code"));
        updateMesMoLb.setObject("old_lb_code", lbInfo.getObject("lb_code"));
        if ("y".equals(lbInfo.getString("is_sdcl"))) {
            updateMesMoLb.setObject("old_is_sdcl", lbInfo.getObject("is_sdcl"));
            updateMesMoLb.setObject("old_sd_cl_user", lbInfo.getObject("sd_cl_user"));
            updateMesMoLb.setString("is_sdcl", "n");
            updateMesMoLb.setString("sd_cl_user", null);
            updateMesMoLb.setDate("sd_cl_date", null);
        }
        // 返工类操作
        if (mesMoLbclDataRow.getInt("cl_lau_type") == 2 && lbInfo.existsAndNotEmpty("rework_tp_code")) {
            updateMesMoLb.setObject("old_rework_tp_code", lbInfo.getObject("rework_tp_code"));
            updateMesMoLb.setString("rework_tp_code", null);
            DataRow delDataRow = DataRowImpl.create();
            delDataRow.setObject("old_org_code", lbInfo.getObject("org_code"));
            delDataRow.setObject("old_mo_code", lbInfo.getObject("mo_code"));
            delDataRow.setObject("old_lb_code", lbInfo.getObject("lb_code"));
            masterDaoHelper.deleteTable("mes_mo_lb_rp", delDataRow);
        }
        if ("y".equals(lbInfo.getString("is_wp_cmp")) && lbInfo.getString("is_wp_cmp").equals("y")) {
            updateMesMoLb.setObject("old_is_wp_cmp", lbInfo.getObject("is_wp_cmp"));
            updateMesMoLb.setString("is_wp_cmp", "n");
        }
        if ("y".equals(lbInfo.getString("is_tf_lb")) && lbInfo.getString("is_tf_lb").equals("y")) {
            updateMesMoLb.setObject("old_is_tf_lb", lbInfo.getObject("is_tf_lb"));
            updateMesMoLb.setString("is_tf_lb", "n");
            // The pallet link is cleared only together with the transfer-label flag.
            if (lbInfo.existsAndNotEmpty("pallet_code")) {
                updateMesMoLb.setObject("old_pallet_code", lbInfo.getObject("pallet_code"));
                updateMesMoLb.setString("pallet_code", null);
            }
        }
        // The next work point pointer is cleared only for cell type 2.
        if (mesMoLbclDataRow.getInt("cl_lau_type") == 2 && lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
            updateMesMoLb.setObject("old_next_mo_tpwp_id", lbInfo.getObject("next_mo_tpwp_id"));
            updateMesMoLb.setString("next_mo_tpwp_id", null);
        }
        if (lbInfo.existsAndNotEmpty("cur_wvalue")) {
            updateMesMoLb.setObject("old_cur_wvalue", lbInfo.getObject("cur_wvalue"));
            updateMesMoLb.setString("cur_wvalue", null);
        }

        // update decides whether updateMesMoLb is written. The mes_mo_lb_acclb, mes_mo_lbwp_uno,
        // mes_mo_rndlb and mes_mo_lb_rp changes above have already run either way.
        boolean update = false;
        // The label's position is rewound only when rolling back at the cell's cle_mo_tpwp_id work
        // point. At any other work point, only the transfer-label case below applies.
        if (wpInfo.getString("mo_tpwp_id").equals(mesMoLbclDataRow.getString("cle_mo_tpwp_id"))) {
            if ("y".equals(wpInfo.getString("is_tf_lb"))) {
                // The label already carries the type this work point assigns, so it is returned to
                // its pre-transfer state.
                if (wpInfo.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
                    tflbRecover(updateMesMoLb, lbInfo);
                    commonlbRecover(updateMesMoLb, lbInfo);
                    update = true;
                } else {
                    List<DataRowImpl> prevClctWps = masLbScanCheckService.getPrevClctWps(0, wpInfo.getString("mo_code"), wpInfo.getString("wp_code"), "y", tpstruList);
                    if (prevClctWps.size() > 0) {
                        DataRow prevWpDataRow = prevClctWps.get(0);
                        if (prevWpDataRow.getInt("is_rnd_wp_type") == 2) {
                            updateByClctWp(updateMesMoLb, lbInfo, revokeWpInfo);
                        } else {
                            List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(prevWpDataRow.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                            // Restores from the label's record at the previous work point only
                            // when one exists with a non-zero wp_rs. Otherwise updateByMesMoLbNull
                            // rebuilds the state from the previous work point.
                            if ((mesMoLbwpDataRows.size() != 0 && 0 != mesMoLbwpDataRows.get(0).getInt("wp_rs"))) {
                                DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
                                updateByMesMoLbwp(updateMesMoLb, lbInfo, mesMoLbwpDataRow);
                            } else {
                                updateByMesMoLbNull(updateMesMoLb, lbInfo, prevWpDataRow, revokeWpInfo);
                            }
                        }
                        update = true;
                    } else {
                        // With no previous collect work point, only a first work point resets the
                        // label to its initial state. Otherwise update stays false.
                        if ("y".equals(wpInfo.getString("is_first_wp"))) {
                            initlbRecover(updateMesMoLb, lbInfo);
                            commonlbRecover(updateMesMoLb, lbInfo);
                            update = true;
                        }
                    }
                }
            } else {
                if (wpInfo.existsAndNotEmpty("par_wp_grp")) {
                    // Other members of the same parallel group, excluding the current work point.
                    sql = "select org_code, mo_code, mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp and mo_tpwp_id !=:mo_tpwp_id";
                    DataTable parWpDataTable = masterDaoHelper.select(sql, wpInfo);
                    List<String> parWpGrpList = parWpDataTable.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                    if (wpInfo.getInt("par_wp_grp_type") == 1) {
                        // Effectively final copy for the lambda, because parWpGrpList is
                        // reassigned below.
                        List<String> finalParWpGrpList1 = parWpGrpList;
                        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && finalParWpGrpList1.contains(l.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                        sql = "select org_code, mo_code, mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp";
                        DataTable allWp = masterDaoHelper.select(sql, wpInfo);
                        // Walks the label's work-point records in list order and strikes from
                        // allWp each group member already passed, stopping once the revoked work
                        // point is reached. If every member was struck, none is left to restore
                        // from. Otherwise only records at the remaining members are kept. The
                        // order of lbwpDataRows therefore decides the result.
                        for(int i = 0; i < lbwpDataRows.size(); i++){
                            DataRow lbRow =lbwpDataRows.get(i);
                            for(int j = 0; j< allWp.size(); j++){
                                if(lbRow.getString("mo_tpwp_id").equals(allWp.get(j).getString("mo_tpwp_id"))) {
                                  allWp.remove(j);
                                  break;
                                }
                            }
                            if(lbRow.getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id"))) break;
                        }
                        if(allWp.isEmpty()) {
                            mesMoLbwpDataRows.clear();
                        } else {
                            parWpGrpList = allWp.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                            // Effectively final copy for the lambda, because parWpGrpList was just
                            // reassigned.
                            List<String> finalParWpGrpList = parWpGrpList;
                            mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && finalParWpGrpList.contains(l.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                        }
                        if (mesMoLbwpDataRows.size() > 0) {
                            updateByMesMoLbwp(updateMesMoLb, lbInfo, mesMoLbwpDataRows.get(0));
                            update = true;
                        } else {
                            if ("y".equals(wpInfo.getString("is_first_wp"))) {
                                initlbRecover(updateMesMoLb, lbInfo);
                                commonlbRecover(updateMesMoLb, lbInfo);
                                update = true;
                            } else {
                                sql = "select org_code, mo_code, seq, wp_code, mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp order by seq";
                                parWpDataTable = masterDaoHelper.select(sql, wpInfo);
                                // The search for the previous collect work point starts from the
                                // group member with the lowest seq, not from wpInfo's own work
                                // point.
                                List<DataRowImpl> prevClctWps = masLbScanCheckService.getPrevClctWps(0, parWpDataTable.get(0).getString("mo_code"), parWpDataTable.get(0).getString("wp_code"), "y", tpstruList);
                                if (prevClctWps.size() > 0) {
                                    DataRow prevWpDataRow = prevClctWps.get(0);
                                    mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(prevWpDataRow.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                                    if (mesMoLbwpDataRows.size() == 0) {
                                        // A label with no record at the previous collect work
                                        // point cannot be rolled back. The message names the label
                                        // and that work point.
                                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), prevWpDataRow.getString("wp_code")));
                                    }
                                    if (prevWpDataRow.getInt("is_rnd_wp_type") == 2) {
                                        updateByClctWp(updateMesMoLb, lbInfo, parWpDataTable.get(0));
                                    } else {
                                        updateByMesMoLbwp(updateMesMoLb, lbInfo, mesMoLbwpDataRows.get(0));
                                    }
                                    update = true;
                                }
                            }
                        }
                    } else if (wpInfo.getInt("par_wp_grp_type") == 2) {
                        if ("y".equals(wpInfo.getString("is_first_wp"))) {
                            initlbRecover(updateMesMoLb, lbInfo);
                            commonlbRecover(updateMesMoLb, lbInfo);
                            update = true;
                        } else {
                            sql = "select org_code, mo_code, seq, wp_code, mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp order by seq";
                            parWpDataTable = masterDaoHelper.select(sql, wpInfo);
                            List<DataRowImpl> prevClctWps = masLbScanCheckService.getPrevClctWps(0, parWpDataTable.get(0).getString("mo_code"), parWpDataTable.get(0).getString("wp_code"), "y", tpstruList);
                            if (prevClctWps.size() > 0) {
                                DataRow prevWpDataRow = prevClctWps.get(0);
                                if (prevWpDataRow.getInt("is_rnd_wp_type") == 2) {
                                    updateByClctWp(updateMesMoLb, lbInfo, parWpDataTable.get(0));
                                } else {
                                    List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(prevWpDataRow.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                                    if (mesMoLbwpDataRows.size() == 0) {
                                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), prevWpDataRow.getString("wp_code")));
                                    }
                                    updateByMesMoLbwp(updateMesMoLb, lbInfo, mesMoLbwpDataRows.get(0));
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    List<DataRowImpl> prevClctWps = masLbScanCheckService.getPrevClctWps(0, wpInfo.getString("mo_code"), wpInfo.getString("wp_code"), "y", tpstruList);
                    if (prevClctWps.size() > 0) {
                        DataRow prevWpDataRow = prevClctWps.get(0);
                        if (prevWpDataRow.getInt("is_rnd_wp_type") == 2) {
                            updateByClctWp(updateMesMoLb, lbInfo, revokeWpInfo);
                            update = true;
                        } else {
                            // When the previous collect work point is in a parallel group, it is
                            // swapped for the first group member found in the label's work-point
                            // records. This mutates prevWpDataRow's wp_code and mo_tpwp_id, which
                            // the filter below and the fallback at the end read.
                            if (prevWpDataRow.existsAndNotEmpty("par_wp_grp")) {
                                sql = "select * from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code";
                                DataTable mesMoRndLbDataRow = masterDaoHelper.select(sql, lbInfo);
                                for(int i = 0; i < lbwpDataRows.size(); i++){
                                    DataRow lbRow =lbwpDataRows.get(i);
                                    List<DataRow> cur = mesMoRndLbDataRow.stream().filter(res -> res.getString("mo_tpwp_id").equals(lbRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
                                    if(!cur.isEmpty() && cur.get(0).getString("par_wp_grp").equals(prevWpDataRow.getString("par_wp_grp"))){
                                        prevWpDataRow.setString("wp_code", lbRow.getString("wp_code"));
                                        prevWpDataRow.setString("mo_tpwp_id", lbRow.getString("mo_tpwp_id"));
                                        break;
                                    }
                                }
                            }
                            DataRow finalPrevWpDataRow = prevWpDataRow;
                            List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(finalPrevWpDataRow.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                            if (mesMoLbwpDataRows.size() == 0) {
                                // Here the revoked work point is the current one. Any record at
                                // it, for any label of this mo, lets the label be restored from
                                // the revoked work point.
                                if (wpInfo.getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id"))) {
                                    List<DataRow> revokeMesMoLbwpList = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
                                    if (revokeMesMoLbwpList.size() > 0) {
                                        updateByClctWp(updateMesMoLb, lbInfo, revokeWpInfo);
                                        update = true;
                                    }
                                } else {
                                    // Only labels with src_lb_type 2 may lack their own record.
                                    // For them the lb_code condition is dropped and the first
                                    // record of any label at the previous work point is used.
                                    if (lbInfo.getInt("src_lb_type") != 2) {
                                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
                                    }
                                    mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(finalPrevWpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
                                }
                            }
                            if (mesMoLbwpDataRows.size() > 0) {
                                DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
                                updateByMesMoLbwp(updateMesMoLb, lbInfo, mesMoLbwpDataRow);
                                update = true;
                            } else {
                                // No record to restore from: the label is pointed back at the
                                // previous work point, and its lbwp links and new-label fields are
                                // cleared. A wp_rs of 99 is reset to 1, and any other wp_rs is
                                // left unchanged.
                                updateMesMoLb.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
                                updateMesMoLb.setString("mo_tpwp_id", prevWpDataRow.getString("mo_tpwp_id"));
                                updateMesMoLb.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
                                updateMesMoLb.setObject("old_bat_lbwp_id", lbInfo.getObject("bat_lbwp_id"));
                                updateMesMoLb.setString("lbwp_id", null);
                                updateMesMoLb.setString("bat_lbwp_id", null);
                                updateMesMoLb.setObject("old_new_lbtype_code", lbInfo.getObject("new_lbtype_code"));
                                updateMesMoLb.setObject("old_new_lb_code", lbInfo.getObject("new_lb_code"));
                                updateMesMoLb.setString("new_lbtype_code", null);
                                updateMesMoLb.setString("new_lb_code", null);
                                if (lbInfo.getInt("wp_rs") == 99) {
                                    updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
                                    updateMesMoLb.setInt("wp_rs", 1);
                                }
                                update = true;
                            }
                        }
                    } else {
                        if ("y".equals(wpInfo.getString("is_first_wp"))) {
                            initlbRecover(updateMesMoLb, lbInfo);
                            commonlbRecover(updateMesMoLb, lbInfo);
                            update = true;
                        }
                    }
                }
            }
        } else {
            // Away from the cell start, only a transfer label whose type matches this work point's
            // new type is rewound.
            if ("y".equals(wpInfo.getString("is_tf_lb")) && wpInfo.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
                tflbRecover(updateMesMoLb, lbInfo);
                commonlbRecover(updateMesMoLb, lbInfo);
                update = true;
            }
        }

        // After the label is rewound, random records at earlier random work points get is_skip_rnd
        // reset to n. This happens only while neither is_rndgrp_cmp nor is_rnd_cmp is y.
        if (update) {
            List<DataRow> prevRndWpList = masLbScanCheckService.getPrevRndWps(wpInfo, wpInfo, "y", tpstruList);
            if (prevRndWpList.size() > 0) {
                for (DataRow rndWp : prevRndWpList) {
                    if (rndWp.getInt("rnd_wp_type") == 1 || rndWp.getInt("rnd_wp_type") == 2) {
                        dataRow.setString("mo_tpwp_id", rndWp.getString("mo_tpwp_id"));
                        sql = "select * from mes_mo_rndlb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id";
                        DataRow mesMoRndLbDataRow = masterDaoHelper.selectOne(sql, dataRow);
                        if (null != mesMoRndLbDataRow && (!"y".equals(mesMoRndLbDataRow.getString("is_rndgrp_cmp")) && !"y".equals(mesMoRndLbDataRow.getString("is_rnd_cmp")))) {
                            if ("y".equals(mesMoRndLbDataRow.getString("is_skip_rnd"))) {
                                DataRow updateDataRow = DataRowImpl.create();
                                updateDataRow.setObject("old_rndlb_id", mesMoRndLbDataRow.getObject("rndlb_id"));
                                updateDataRow.setObject("old_is_skip_rnd", mesMoRndLbDataRow.getObject("is_skip_rnd"));
                                updateDataRow.setObject("is_skip_rnd", "n");
                                masterDaoHelper.updateTable("mes_mo_rndlb", updateDataRow);
                            }
                        }
                    }
                }
            }
            masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);

            String masSql = "  select a.*,b.mo_tpwp_id from mes_mo_lb_mas a \n" +
                    " left join mes_mo_lb b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.lb_code = b.lb_code " +
                    " where a.lb_code =:lb_code and a.org_code=:org_code and a.mo_code =:mo_code\n";

            masterDaoHelper.selectOne(masSql, lbInfo);
        }

        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
        // Precondition: lbwpDataRows must hold a record for this label at wpInfo's work point,
        // otherwise get(0) throws. A detail row is added only when that record's lb_stat is not 1.
        if(1 != mesMoLbwpDataRows.get(0).getInt("lb_stat")) {
            DataRow mesMoLbclDtDataRow = DataRowImpl.create();
            mesMoLbclDtDataRow.setString("lbcl_id", mesMoLbclDataRow.getString("lbcl_id"));
            mesMoLbclDtDataRow.setString("lb_code", lbInfo.getString("lb_code"));
            // Continues the cell detail sequence from the cell row. For example, an absent
            // cl_tpwp_seq gives 1, and 3 gives 4. The new value is written back at the end, so the
            // next label rolled back in the same cell gets 5.
            long clTpwpSeq = mesMoLbclDataRow.existsAndNotEmpty("cl_tpwp_seq") ? mesMoLbclDataRow.getLong("cl_tpwp_seq") + 1 : 1;
            mesMoLbclDtDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
            mesMoLbclDtDataRow.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            mesMoLbclDtDataRow.setString("cl_dev_code", mesMoLbwpDataRows.get(0).getString("dev_code"));
            mesMoLbclDtDataRow.setString("cl_wu_code", mesMoLbwpDataRows.get(0).getString("wu_code"));
            mesMoLbclDtDataRow.setString("lbwp_id", mesMoLbwpDataRows.get(0).getString("lbwp_id"));

            // The cell row must already carry a mes_mo_lbcl_dts list. The detail row is only
            // appended to it in memory here.
            List<DataRow> mesMoLbclDtList = mesMoLbclDataRow.getObject("mes_mo_lbcl_dts", List.class);
            mesMoLbclDtList.add(mesMoLbclDtDataRow);
            mesMoLbclDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
        }
    }

	/**
	 * 移转标签撤销时，按合盘单回写标签工序、标签状态与合盘单状态
	 *
	 * @param updateMesMoLb
	 * @param lbInfo
	 * @param wpInfo
	 * @param revokeWpInfo
	 */
	private void updateByMesMoLbNull(DataRow updateMesMoLb,
									 DataRow lbInfo, DataRow wpInfo, DataRow revokeWpInfo) {

		// isRevoke becomes 1 only after both tables below are written. Any lookup that finds
		// nothing before that point ends in the exception at the end, with nothing written.
		int isRevoke = 0;

		if (lbInfo.getString("is_tf_lb").equals("y")) {
			// Rows are ordered newest first, so the merge record read below is the latest one for
			// the label, as the note below says.
			String sql = "select a.rp_code,a.org_code,a.lb_code,b.is_tf_lb,b.tp_seq,(select tp_code from mas_lb_tp where rp_code = a.rp_code \n" +
					"  and org_code = a.org_code ) tp_code from mas_mo_lbrp_merge a\n" +
					"  left join bs_mo_tpwp b on a.mo_code = b.mo_code and a.org_code=b.org_code \n" +
					"  and a.mo_tpwp_id = b.mo_tpwp_id \n" +
					"  where a.lb_code =:lb_code and a.org_code=:org_code \n" +
					"  order by a.created_date desc";

			//最新的合盘单号.按合盘单反查工序
			DataRow mesRow = masterDaoHelper.selectOne(sql, lbInfo);
			// Revocation needs a transfer-label merge step that is not earlier than the revoked
			// step. For example, revoking tp_seq 20 against a merge at 30 passes, but revoking 40
			// does not.
			if (null != mesRow && "y".equals(mesRow.getString("is_tf_lb"))
					&& revokeWpInfo.getLong("tp_seq") <= mesRow.getLong("tp_seq")) {
				if (mesRow.existsAndNotEmpty("tp_code")) { //存在合盘单关系后更新标签工序绑定数据
					// mesRow supplies lb_code, org_code and rp_code as bind values. The newest
					// sub-record comes first, and global_id breaks ties on equal created_date.
					String subSql = "  select a.lbwp_id,a.rp_code,a.bat_lbwp_id,a.lbwp_pbdate,a.lbwp_pedate,\n" +
							"a.wu_code,a.dev_code,a.mo_tpwp_id,a.org_code from mes_mo_lbwp_sub a \n" +
							"  where a.lb_code =:lb_code and a.org_code=:org_code and a.rp_code =:rp_code\n" +
							"  order by a.created_date desc,a.global_id desc";
					DataRow lbWpRow = masterDaoHelper.selectOne(subSql, mesRow);//标签工序表数据
					if(null!=lbWpRow){
						// The old_* keys hold lbInfo's current values, so the update row carries
						// both the prior and the new value of each field.
						updateMesMoLb.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
						updateMesMoLb.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
						updateMesMoLb.setObject("old_bat_lbwp_id", lbInfo.getObject("bat_lbwp_id"));
						updateMesMoLb.setObject("old_wu_code", lbInfo.getObject("wu_code"));
						updateMesMoLb.setObject("old_dev_code", lbInfo.getObject("dev_code"));
						updateMesMoLb.setObject("old_new_lbtype_code", lbInfo.getObject("new_lbtype_code"));
						updateMesMoLb.setObject("old_new_lb_code", lbInfo.getObject("new_lb_code"));

						updateMesMoLb.setString("mo_tpwp_id", lbWpRow.getString("mo_tpwp_id"));
						updateMesMoLb.setString("lbwp_id", lbWpRow.getString("lbwp_id"));
						updateMesMoLb.setString("bat_lbwp_id", lbWpRow.getString("bat_lbwp_id"));
						updateMesMoLb.setDate("lbwp_pbdate", lbWpRow.getDate("lbwp_pbdate"));
						updateMesMoLb.setDate("lbwp_pedate", lbWpRow.getDate("lbwp_pedate"));
						updateMesMoLb.setString("wu_code", lbWpRow.getString("wu_code"));
						updateMesMoLb.setString("dev_code", lbWpRow.getString("dev_code"));
						// Clearing the new-label fields removes the link that the transfer set.
						updateMesMoLb.setString("new_lbtype_code", null);
						updateMesMoLb.setString("new_lb_code", null);
						// Only a wp_rs of 99, the value both recover methods write, is put back to
						// 1. Other values are left as they are.
						if(lbInfo.getInt("wp_rs")==99){
							updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
							updateMesMoLb.setInt("wp_rs", 1);
						}

						String masSql = "  select a.wp_flow_stat,a.lb_stat,a.rp_code,a.isrp_tpwp,b.mo_tpwp_id from mes_mo_lb_mas a \n" +
								" left join mes_mo_lb b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code=:org_code and a.mo_code =:mo_code\n";
						// This is bound with lbInfo, so lbInfo must carry mo_code as well as
						// lb_code and org_code.
						DataRow masRow = masterDaoHelper.selectOne(masSql, lbInfo);
						// The old_org_code, old_mo_code and old_lb_code keys tie this row to the
						// label. The status fields go back to 1 and 2 under the merge's rp_code.
						DataRow upMas = new DataRowImpl();
						upMas.setObject("old_org_code", lbInfo.getObject("org_code"));
						upMas.setObject("old_mo_code", lbInfo.getObject("mo_code"));
						upMas.setObject("old_lb_code", lbInfo.getObject("lb_code"));
						upMas.setObject("old_wp_flow_stat", masRow.getObject("wp_flow_stat"));
						upMas.setObject("old_lb_stat", masRow.getObject("lb_stat"));
						upMas.setObject("old_rp_code", masRow.getObject("rp_code"));
						upMas.setObject("old_isrp_tpwp", masRow.getObject("isrp_tpwp"));
						upMas.setObject("wp_flow_stat",1);
						upMas.setObject("lb_stat",2);
						upMas.setObject("rp_code",lbWpRow.getObject("rp_code"));
						upMas.setObject("isrp_tpwp","y");
						masterDaoHelper.updateTable("mes_mo_lb_mas", upMas);

						// lbWpRow carries rp_code and org_code from the sub-record select.
						DataRow rpInfo = checkHelper.checkData("mas_rp_hd", lbWpRow, 1L);
						DataRow updateRp = new DataRowImpl();
						updateRp.setObject("lb_merge_stat", 1);
						updateRp.setObject("old_lb_merge_stat", rpInfo.getObject("lb_merge_stat"));
						updateRp.setObject("old_org_code",rpInfo.getObject("org_code"));
						updateRp.setObject("old_rp_code",rpInfo.getObject("rp_code"));
						masterDaoHelper.updateTable("mas_rp_hd", updateRp);
						isRevoke = 1;
					}
				}
			}
		}
		// The message is filled with the label code and the revoked process code.
		if (isRevoke == 0)
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",
					new Object[]{lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")}));
	}

	/**
	 * 按标签工序记录回写标签的工序信息，并记录旧值
	 *
	 * @param updateMesMoLb
	 * @param lbInfo
	 * @param mesMoLbwpDataRow
	 */
	private void updateByMesMoLbwp(DataRow updateMesMoLb, DataRow lbInfo, DataRow mesMoLbwpDataRow) {

		// Same write-back as the merge branch of updateByMesMoLbNull. mesMoLbwpDataRow must not be
		// null.
		updateMesMoLb.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
		updateMesMoLb.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
		updateMesMoLb.setObject("old_bat_lbwp_id", lbInfo.getObject("bat_lbwp_id"));
		updateMesMoLb.setObject("old_wu_code", lbInfo.getObject("wu_code"));
		updateMesMoLb.setObject("old_dev_code", lbInfo.getObject("dev_code"));
		updateMesMoLb.setObject("old_new_lbtype_code", lbInfo.getObject("new_lbtype_code"));
		updateMesMoLb.setObject("old_new_lb_code", lbInfo.getObject("new_lb_code"));

		updateMesMoLb.setString("mo_tpwp_id", mesMoLbwpDataRow.getString("mo_tpwp_id"));
		updateMesMoLb.setString("lbwp_id", mesMoLbwpDataRow.getString("lbwp_id"));
		updateMesMoLb.setString("bat_lbwp_id", mesMoLbwpDataRow.getString("bat_lbwp_id"));
		updateMesMoLb.setDate("lbwp_pbdate", mesMoLbwpDataRow.getDate("lbwp_pbdate"));
		updateMesMoLb.setDate("lbwp_pedate", mesMoLbwpDataRow.getDate("lbwp_pedate"));
		updateMesMoLb.setString("wu_code", mesMoLbwpDataRow.getString("wu_code"));
		updateMesMoLb.setString("dev_code", mesMoLbwpDataRow.getString("dev_code"));
		updateMesMoLb.setString("new_lbtype_code", null);
		updateMesMoLb.setString("new_lb_code", null);
		if (lbInfo.getInt("wp_rs") == 99) {
			updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
			updateMesMoLb.setInt("wp_rs", 1);
		}
	}

	/**
	 * 清空新标签信息，并把下一工序设为指定工序
	 *
	 * @param updateMesMoLb
	 * @param lbInfo
	 * @param wpInfo
	 */
	private void updateByClctWp(DataRow updateMesMoLb, DataRow lbInfo, DataRow wpInfo) {

		// Unlike updateByMesMoLbwp, the current step fields stay as they are. Only the next step
		// is pointed at wpInfo.
		updateMesMoLb.setObject("old_new_lbtype_code", lbInfo.getObject("new_lbtype_code"));
		updateMesMoLb.setObject("old_new_lb_code", lbInfo.getObject("new_lb_code"));
		updateMesMoLb.setObject("old_next_mo_tpwp_id", lbInfo.getObject("next_mo_tpwp_id"));

		updateMesMoLb.setString("new_lbtype_code", null);
		updateMesMoLb.setString("new_lb_code", null);
		updateMesMoLb.setString("next_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
	}

	/**
	 * 移转标签恢复：记录旧值，清空数量与工序信息
	 *
	 * @param targetDataRow
	 * @param sourceDataRow
	 */
	private void tflbRecover(DataRow targetDataRow, DataRow sourceDataRow) {

		// Unlike initlbRecover, transfer-label recovery also zeroes lb_qty.
		targetDataRow.setObject("old_lb_qty", sourceDataRow.getObject("lb_qty"));
		targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
		targetDataRow.setObject("old_mo_tpwp_id", sourceDataRow.getObject("mo_tpwp_id"));
		targetDataRow.setObject("old_lbwp_id", sourceDataRow.getObject("lbwp_id"));
		targetDataRow.setObject("old_bat_lbwp_id", sourceDataRow.getObject("bat_lbwp_id"));

		targetDataRow.setNumeric("lb_qty", BigDecimal.ZERO);
		targetDataRow.setString("mo_tpwp_id", null);
		targetDataRow.setDate("lbwp_pbdate", null);
		targetDataRow.setDate("lbwp_pedate", null);
		// updateByMesMoLbwp and updateByMesMoLbNull turn 99 back into 1.
		targetDataRow.setInt("wp_rs", 99);

		targetDataRow.setObject("old_ng_judge_type", sourceDataRow.getObject("ng_judge_type"));
		targetDataRow.setObject("old_wp_rp_qty", sourceDataRow.getObject("wp_rp_qty"));
		targetDataRow.setObject("old_wp_mj_qty", sourceDataRow.getObject("wp_mj_qty"));
		targetDataRow.setObject("old_wp_rw_qty", sourceDataRow.getObject("wp_rw_qty"));
		targetDataRow.setInt("ng_judge_type", 0);
		targetDataRow.setInt("wp_rp_qty", 0);
		targetDataRow.setInt("wp_mj_qty", 0);
		targetDataRow.setInt("wp_rw_qty", 0);

		targetDataRow.setString("lbwp_id", null);
		targetDataRow.setString("bat_lbwp_id", null);
	}

	/**
	 * 初始标签恢复：记录旧值并清空工序信息
	 *
	 * @param targetDataRow
	 * @param sourceDataRow
	 */
	private void initlbRecover(DataRow targetDataRow, DataRow sourceDataRow) {

		targetDataRow.setObject("old_mo_tpwp_id", sourceDataRow.getObject("mo_tpwp_id"));
		targetDataRow.setString("mo_tpwp_id", null);
		targetDataRow.setObject("old_lbwp_id", sourceDataRow.getObject("lbwp_id"));
		targetDataRow.setString("lbwp_id", null);
		targetDataRow.setObject("old_bat_lbwp_id", sourceDataRow.getObject("bat_lbwp_id"));
		targetDataRow.setString("bat_lbwp_id", null);
		targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
		targetDataRow.setInt("wp_rs", 99);
		targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));

		targetDataRow.setObject("old_ng_judge_type", sourceDataRow.getObject("ng_judge_type"));
		targetDataRow.setObject("old_wp_rp_qty", sourceDataRow.getObject("wp_rp_qty"));
		targetDataRow.setObject("old_wp_mj_qty", sourceDataRow.getObject("wp_mj_qty"));
		targetDataRow.setObject("old_wp_rw_qty", sourceDataRow.getObject("wp_rw_qty"));
		targetDataRow.setInt("ng_judge_type", 0);
		targetDataRow.setInt("wp_rp_qty", 0);
		targetDataRow.setInt("wp_mj_qty", 0);
		targetDataRow.setInt("wp_rw_qty", 0);

		targetDataRow.setDate("lbwp_pbdate", null);
		targetDataRow.setDate("lbwp_pedate", null);
	}

	/**
	 * 公共恢复：清空新标签或来源标签、栈板、复合包装、单元与设备信息，并记录旧值
	 *
	 * @param targetDataRow
	 * @param sourceDataRow
	 */
	private void commonlbRecover(DataRow targetDataRow, DataRow sourceDataRow) {

		// Only an exact "y" takes the transfer branch. Null or any other value clears the
		// source-label fields instead.
		if ("y".equals(sourceDataRow.getString("is_tf_lb"))) {
			targetDataRow.setObject("old_new_lbtype_code", sourceDataRow.getObject("new_lbtype_code"));
			targetDataRow.setObject("old_new_lb_code", sourceDataRow.getObject("new_lb_code"));

			targetDataRow.setString("new_lbtype_code", null);
			targetDataRow.setString("new_lb_code", null);
		}else{

			targetDataRow.setObject("old_src_lb_code", sourceDataRow.getObject("src_lb_code"));
			targetDataRow.setObject("old_src_mo_code", sourceDataRow.getObject("src_mo_code"));
			targetDataRow.setObject("old_src_lb_type", sourceDataRow.getObject("src_lb_type"));

			targetDataRow.setString("src_lb_code", null);
			targetDataRow.setString("src_mo_code", null);
			// src_lb_type is reset to 99, not null.
			targetDataRow.setInt("src_lb_type", 99);
		}

		targetDataRow.setObject("old_pallet_code", sourceDataRow.getObject("pallet_code"));
		targetDataRow.setString("pallet_code", null);

		// old_is_cpx_pack is recorded only when the flag is "y". Otherwise the field is left
		// untouched.
		if ("y".equals(sourceDataRow.getString("is_cpx_pack")) && sourceDataRow.getString("is_cpx_pack").equals("y")) {  //是否复合包装
			targetDataRow.setObject("old_is_cpx_pack", sourceDataRow.getObject("is_cpx_pack"));
			targetDataRow.setString("is_cpx_pack", "n");
		}

		targetDataRow.setObject("old_wu_code", sourceDataRow.getObject("wu_code"));
		targetDataRow.setString("wu_code", null);
		targetDataRow.setObject("old_dev_code", sourceDataRow.getObject("dev_code"));
		targetDataRow.setString("dev_code", null);
	}

	/**
	 * 递归收集本标签及其移转前的来源标签
	 *
	 * @param orgCode
	 * @param moCode
	 * @param lbCode
	 * @param lbCodes
	 */
	private void getTfLbsPrev(String orgCode, String moCode, String lbCode, List<String> lbCodes) {

		//自身标签
		if (!lbCodes.contains(lbCode)) {
			// The check keeps each code once when several transfer records lead back to the same
			// label. The label itself comes first, then its predecessors depth first.
			lbCodes.add(lbCode);
		}

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", orgCode);
		dataRow.setString("mo_code", moCode);
		dataRow.setString("new_lb_code", lbCode);

		//移转标签数据
		String sql = "select * from mes_mo_tflb\n" +
				" where org_code =:org_code and mo_code =:mo_code and new_lb_code =:new_lb_code";
		// Each mes_mo_tflb row whose new_lb_code is this label names a predecessor in lb_code. For
		// example, if C came from B and B came from A, the list becomes [C, B, A].
		DataTable dataTable = masterDaoHelper.select(sql, dataRow);
		if (dataTable.isNotEmpty()) {
			for (final DataRow mesMoTflb : dataTable.getRows()) {
				getTfLbsPrev(orgCode, moCode, mesMoTflb.getString("lb_code"), lbCodes);
			}
		}
	}

	/**
	 * 判断起始工序是否出现在结束工序及其之后的标签工序记录中
	 *
	 * @param mesMoLbwpDataRows
	 * @param startWp
	 * @param endWp
	 * @return
	 */
	private boolean checkLbRevokeLbwp(List<DataRowImpl> mesMoLbwpDataRows, DataRow startWp, DataRow endWp) {
		boolean flag = false;

		//没有标签工序记录
		if (mesMoLbwpDataRows == null || mesMoLbwpDataRows.size() < 1) {
			// A null or empty record list always returns false.
			return flag;
		}

		int endIndex = -1;//结束工序所在位置

		//【结束工序】定位
		for (int i = 0; i < mesMoLbwpDataRows.size(); i++) {
			// The scan returns true only if start's mo_tpwp_id appears at or after the first row
			// matching end. For example, with [A, B, C] and end B, start C gives true and start A
			// gives false.
			if (mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(endWp.getString("mo_tpwp_id"))) {
				endIndex = i;
				// When start and end are the same step, the first match returns true.
				if (endWp.getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"))) {
					flag = true;
					return flag;
				}
			}

			//找到结束工序后，判断是否存在起始工序
			boolean pass = false;
			if (endIndex != -1) {
				if (mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"))) {
					pass = true;
				}
			}

			if (pass) {
				flag = true;
				break;
			}
		}
		return flag;
	}

    private String revokeWpProg(DataRow moInfo, DataRow bsMoTpwpDataRow,
                                List<DataRow> lastClctWps, String wuCode, DataRow lbwpDataRow,
                                DataRow lbInfo, String isWpCmp)
    {
        // This stays zero when no progress row is found. In that case the t_qty update further
        // down writes the same value back.
        BigDecimal wpClqty = BigDecimal.ZERO;
        // 回退工单资源数据
        DataRow bsMoProgWpDataRow = this.masLbScanCheckService.getWpProg(moInfo, bsMoTpwpDataRow, wuCode);
        if (null != bsMoProgWpDataRow) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("lb_code", lbInfo.getString("lb_code"));
            dataRow.setString("cl_mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            String sql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n " +
                    "where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
            DataRow mesMoLbclDtDataRow = this.masterDaoHelper.selectOne(sql, dataRow);

            // The old_ keys hold the row's key and the prior value of each column that is changed.
            DataRow updateBsMoProgWp = DataRowImpl.create();
            updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
            updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
            updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));

            wpClqty = lbInfo.getNumeric("lb_qty");
            BigDecimal oldWpClQty = bsMoProgWpDataRow.getNumeric("wp_clqty");
            if (lbwpDataRow.existsAndNotEmpty("wp_rs") && lbwpDataRow.getInt("wp_rs") == 1) {
                // wp_fpsqty is reduced only when there is no mes_mo_lbcl_dt row for this label and
                // process. wp_psqty and wp_tqty are always reduced when wp_rs is 1.
                if (null == mesMoLbclDtDataRow) {
                    BigDecimal wpFpsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), wpClqty);
                    updateBsMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
                    updateBsMoProgWp.setNumeric("wp_fpsqty", wpFpsqty);
                }

                BigDecimal wpPsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_psqty"), wpClqty);
                updateBsMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
                updateBsMoProgWp.setNumeric("wp_psqty", wpPsqty);

                BigDecimal wpTqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_tqty"), wpClqty);
                updateBsMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
                updateBsMoProgWp.setNumeric("wp_tqty", wpTqty);
            }
            else if (lbwpDataRow.existsAndNotEmpty("wp_rs") && lbwpDataRow.getInt("wp_rs") == 0 &&
                    (lbInfo.notExistsOrIsEmpty("not_update_ng_qty") || "n".equals(lbInfo.getString("not_update_ng_qty")))) { // 更新不良数
                BigDecimal wpNgqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_ngqty"), wpClqty);
                updateBsMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
                updateBsMoProgWp.setNumeric("wp_ngqty", wpNgqty);
            }

            if (lbwpDataRow.existsAndNotEmpty("wp_spqty")) {
                // Only one of the scrap, rework and mj counters is rolled back, checked in that
                // order. A result at or below zero is stored as zero, so the count never goes
                // negative.
                BigDecimal wpScqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_spqty"), lbwpDataRow.getNumeric("wp_spqty"));
                if (NumberUtils.lessEqual(wpScqty, BigDecimal.ZERO)) {
                    wpScqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
                updateBsMoProgWp.setNumeric("wp_scqty", wpScqty);
            }
            else if (lbwpDataRow.existsAndNotEmpty("wp_rwqty")) {
                BigDecimal wpRwqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_rwqty"), lbwpDataRow.getNumeric("wp_rwqty"));
                if (NumberUtils.lessEqual(wpRwqty, BigDecimal.ZERO)) {
                    wpRwqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
                updateBsMoProgWp.setNumeric("wp_rwqty", wpRwqty);
            }
            else if (lbwpDataRow.existsAndNotEmpty("wp_mjqty")) {
                BigDecimal wpMjqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_mjqty"), lbwpDataRow.getNumeric("wp_mjqty"));
                if (NumberUtils.lessEqual(wpMjqty, BigDecimal.ZERO)) {
                    wpMjqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
                updateBsMoProgWp.setNumeric("wp_mjqty", wpMjqty);
            }
            updateBsMoProgWp.setObject("old_wp_clqty", oldWpClQty);
            // The label quantity goes back into wp_clqty. For example, lb_qty 50 with wp_clqty 10
            // gives 60. In the wp_rs 1 branch, wp_psqty 100 drops to 50 at the same time.
            updateBsMoProgWp.setNumeric("wp_clqty", NumberUtils.add(oldWpClQty, wpClqty));

            this.masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
        }

        // 最后采集工序且工序已完工时，回退工单在制数
        List<String> lastWpList = new ArrayList<>();
        if (lastClctWps != null) {
            for(DataRow lastWpDataRow : lastClctWps) {
                lastWpList.add(lastWpDataRow.getString("mo_tpwp_id"));
            }
        }

        if (lastClctWps != null &&
                lastWpList.contains(bsMoTpwpDataRow.getString("mo_tpwp_id")) &&
                "y".equals(isWpCmp)) {
            String newLbBsMoTpwpSql = "select a.* from bs_mo_tpwp a \n" +
                    "left join mes_mo_lb b on a.mo_tpwp_id = b.mo_tpwp_id and a.org_code = b.org_code \n" +
                    "where b.org_code =:org_code and b.mo_code =:mo_code and b.lb_code =:lb_code and b.new_lb_code is not null";
            // lbInfo supplies org_code, mo_code and lb_code for this query.
            DataRow newLbBsMoTpwpDataRow = this.masterDaoHelper.selectOne(newLbBsMoTpwpSql, lbInfo);
            // 返单拆批（未开工序）的最后一道工序回退时不需要重新计算在制数量
            if (checkSmtDevBjoint(moInfo) &&
                    null == newLbBsMoTpwpDataRow) {
                String sql = "select bs_mo_prog.* from \n" +
                        "bs_mo_prog where org_code =:org_code and mo_code =:mo_code and seq = (select " +
                        "max(bmp.seq) from bs_mo_prog bmp where bmp.org_code =:org_code and bmp.mo_code =:mo_code)";
                DataRow bsMoProgDataRow = this.masterDaoHelper.selectOne(sql, lbInfo);
                DataRow updateBsMoProg = DataRowImpl.create();

                updateBsMoProg.setObject("old_org_code", bsMoProgDataRow.getObject("org_code"));
                updateBsMoProg.setObject("old_mo_code", bsMoProgDataRow.getObject("mo_code"));
                updateBsMoProg.setObject("old_seq", bsMoProgDataRow.getObject("seq"));
                updateBsMoProg.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                // The order's latest-seq t_qty is reduced by the label quantity. For example, 200
                // with lb_qty 50 gives 150.
                updateBsMoProg.setNumeric("t_qty", NumberUtils.subtract(
                        bsMoProgDataRow.getNumeric("t_qty"), wpClqty));
                this.masterDaoHelper.updateTable("bs_mo_prog", updateBsMoProg);
            }
            // This becomes "n" whenever the last-process branch runs, even if t_qty was not
            // changed, and that value is returned to the caller.
            isWpCmp = "n";
        }
        return isWpCmp;
    }

    /**
     * MAS线体回退工单进度
     *
     * @param bsMoTpwpDataRow 当前需要回退的工序
     */
    private String revokeWpProgMas(DataRow moInfo, DataRow bsMoTpwpDataRow,
                                   List<DataRow> lastClctWps, String wuCode, DataRow lbwpDataRow,
                                   DataRow lbInfo, String isWpCmp) {
        // Unlike revokeWpProg, this only restores wp_clqty. Pass, defect, scrap and order totals
        // are left alone, and isWpCmp is always returned as it was passed in.
        DataRow bsMoProgWpDataRow = this.masLbScanCheckService.getWpProg(moInfo, bsMoTpwpDataRow, wuCode);
        if (null == bsMoProgWpDataRow) {
            return isWpCmp;
        }

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("lb_code", lbInfo.getString("lb_code"));
        dataRow.setString("cl_mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
        String sql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n " +
                "where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
        this.masterDaoHelper.selectOne(sql, dataRow);

        DataRow updateBsMoProgWp = DataRowImpl.create();
        updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
        updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
        updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));

        // 回退在制数量
        BigDecimal wpClqty = lbInfo.getNumeric("lb_qty");
        BigDecimal oldWpClQty = bsMoProgWpDataRow.getNumeric("wp_clqty");
        updateBsMoProgWp.setObject("old_wp_clqty", oldWpClQty);
        updateBsMoProgWp.setNumeric("wp_clqty", NumberUtils.add(oldWpClQty, wpClqty));

        this.masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
        return isWpCmp;
    }

    /**
     * Smt仓库返单拆批如果移库到未开工序时不扣减在制数
     */
    private boolean checkSmtDevBjoint(DataRow moInfo) {
        // Any phase other than 2 skips the query and allows the deduction.
        if (moInfo.getInt("phase_type") != 2) {
            return true;
        }
        String sql = "select b.global_id from bs_mo_sched s\n" +
                "left join bs_pl_dev a on s.org_code = a.org_code and s.pl_code = a.pl_code\n" +
                "left join bs_dev b on a.org_code = b.org_code and a.dev_code = b.dev_code\n" +
                "left join bs_dev_md c on b.org_code = c.org_code and b.dmd_code = c.dmd_code\n" +
                "WHERE s.org_code =:org_code and s.mo_code =:mo_code and c.dmd_type = 2 and b.is_bjoint = 'y'";
        DataTable dataTable = masterDaoHelper.select(sql, moInfo);
        // The deduction is blocked only when a scheduled line of this order has a dmd_type 2
        // device marked is_bjoint 'y'.
        if (dataTable.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 检验是否有laberTracking
     */
    private boolean hasLbCl(DataRow lbInfo, DataRow mesMoLbwpDataRow) {
        boolean hasLbCl = false;
        // An is_tf_lb of "n" is enough. Otherwise the result depends on new_lb_code being present
        // but empty.
        if ("n".equals(mesMoLbwpDataRow.getString("is_tf_lb"))) {
            hasLbCl = true;
        }
        if (!hasLbCl) {
            hasLbCl = lbInfo.existsAndIsEmpty("new_lb_code");
        }
        return hasLbCl;
    }

    private void revokeWpLb(DataRow moInfo, DataRow lbInfo, List<DataRowImpl> lbwpDataRows,
                            DataRow revokeWpInfo, DataRow lbTrackWpInfo, DataRow spareLbTrackWpInfo,
                            List<DataRow> lastClctWps, DataRow mesMoLbclDataRow, List<DataRowImpl> wpList, List<DataRowImpl> tpstruList, DataRow bsMoTpwpDataRow, List<DataRowImpl> mesMoTflbDataRows) {
        // 判断是否存在换批号回退,因为换批次回退,批次进行还原,其它信息不变
        if (!"y".equals(bsMoTpwpDataRow.getString("is_tf_lb")) || null == mesMoTflbDataRows || mesMoTflbDataRows.size() <= 0) {
            this.lbRecover(lbInfo, bsMoTpwpDataRow, revokeWpInfo, mesMoLbclDataRow, tpstruList, lbwpDataRows);
            return;
        }
        // 判断非拆批批次数量不能小于拆出批次
        if (mesMoTflbDataRows.size() == 1 && NumberUtils.greater(mesMoTflbDataRows.get(0).getNumeric("lb_qty"),
                mesMoTflbDataRows.get(0).getNumeric("new_lb_qty"))) {

            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0516", new Object[]{bsMoTpwpDataRow.getString("wp_code")}));
        }
        // 判断拆批原因是否为投入工序拆批, 是则进行批次拆批回退,否则进行拆批回退
        if (bsMoTpwpDataRow.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
            // 拆出批次回退:改成合并批次 数量相加
            this.lbRecover(lbInfo, bsMoTpwpDataRow, revokeWpInfo, mesMoLbclDataRow, tpstruList, lbwpDataRows);
            // 非拆批批次回退;
            for (DataRow mesMoTflbDataRow : mesMoTflbDataRows) {
                // 拆出批次修改数量
                String sql = "select m.* from mes_mo_lb m where m.org_code =:org_code and m.mo_code =:mo_code and m" +
                        ".lb_code =:lb_code";
                // The batch row is reloaded using the keys of the split record.
                DataRow oldMesMoLbDataRow = this.masterDaoHelper.selectOne(sql, mesMoTflbDataRow);

                this.lbRevokeByWps(moInfo, oldMesMoLbDataRow, lbwpDataRows, revokeWpInfo, lbTrackWpInfo,
                        spareLbTrackWpInfo, lastClctWps, mesMoLbclDataRow, wpList, tpstruList);
                // 回退对应拆批关系表
                DataRow deleteMesMoTflb = DataRowImpl.create();
                deleteMesMoTflb.setObject("old_org_code", mesMoTflbDataRow.getObject("org_code"));
                deleteMesMoTflb.setObject("old_mo_code", mesMoTflbDataRow.getObject("mo_code"));
                deleteMesMoTflb.setObject("old_lb_code", mesMoTflbDataRow.getObject("lb_code"));
                deleteMesMoTflb.setObject("old_new_lb_code", mesMoTflbDataRow.getObject("new_lb_code"));
                // The link row is deleted only after its batch has been rolled back through the
                // processes.
                this.masterDaoHelper.deleteTable("mes_mo_tflb", deleteMesMoTflb);
            }
        } else {
            // 拆分批次进行常规回退
            this.lbRecover(lbInfo, bsMoTpwpDataRow, revokeWpInfo, mesMoLbclDataRow, tpstruList, lbwpDataRows);
        }
    }

    /**
     * @Param lbInfo ,mes_mo_lb
     * @Param revokeWpInfo ,bs_mo_tpwp
     * @Param mesMoLbclDataRow 实绩记录
     * @Param lastClctWps 本次报废后结批的前导工序
     * @return void
     * @description 批次报废
     */
    private void lbRevokeByWps(DataRow moInfo, DataRow lbInfo, List<DataRowImpl> lbwpDataRows, DataRow revokeWpInfo, DataRow lbTrackWpInfo, DataRow spareLbTrackWpInfo, List<DataRow> lastClctWps, DataRow mesMoLbclDataRow, List<DataRowImpl> wpList, List<DataRowImpl> tpstruList) {

        // 报废批次工序作业单位信息
        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(moInfo.getString("mo_code")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
        // A batch with no process rows for this order cannot be revoked. The message carries the
        // batch code and the revoke process code.
        if (mesMoLbwpDataRows.size() == 0) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
        }

        // Threaded through every revokeWpProg and revokeWpProgMas call, so each call sees the
        // value returned by the one before.
        String isWpCmp = lbInfo.getString("is_wp_cmp");

        // 本次被报废掉的工序集合
        List<DataRow> revokedWpList = new ArrayList<DataRow>();
        for (DataRow mesMoLbwpDataRow : mesMoLbwpDataRows) {

            List<DataRowImpl> findByMoTpwpId = wpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
            DataRow bsMoTpwpDataRow = null;
            if (findByMoTpwpId.size() == 0) {

                // A process missing from wpList is looked up among alteration rows with alter_type
                // 2. If none exists, the row stays empty.
                bsMoTpwpDataRow = DataRowImpl.create();
                String sql = "select * from bs_mo_tpwp_alter where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and alter_type = 2";
                DataTable dataTable = masterDaoHelper.select(sql, mesMoLbwpDataRow);
                if (dataTable.isNotEmpty()) {

                    DataRow bsMoTpwpAlterDataRow = dataTable.get(0);
                    bsMoTpwpDataRow.addAll(bsMoTpwpAlterDataRow);
                }
            } else {
                bsMoTpwpDataRow = findByMoTpwpId.get(0);
            }

            if (null == bsMoTpwpDataRow) {
                // 无工序信息，跳过
            }
            // 不允许报废
            else if ("y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))) {
                // 跳过
            }
            // 是指定报废工序且指定地点前工序
            else if (revokedWpList.size() > 0 && revokedWpList.get(revokedWpList.size() - 1).getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id")) && !bsMoTpwpDataRow.getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id"))) {
                // Stops at the first process after the target revoke process has been handled, so
                // processes past it in this batch's list stay untouched. This depends on the order
                // of the rows in mesMoLbwpDataRows.
                break;
            }

            // 报废工序，并且不为不允许报废的工序
            else {
                String wuCode = null;
                if (mesMoLbwpDataRow.existsAndNotEmpty("wu_code")) {
                    wuCode = mesMoLbwpDataRow.getString("wu_code");
                }

                // Only the first row for a given mo_tpwp_id does the revoke. Later rows for the
                // same process, as in a split batch, fall to the else branch below.
                List<DataRow> findRevokedByMoTpwpId = revokedWpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
                // 拆分批当前工序无需返回数量
                if (findRevokedByMoTpwpId.size() == 0) {
                    revokedWpList.add(bsMoTpwpDataRow);
                    // Reset for every revoked process. It is set to "y" when the process is the
                    // rp_info process. For a cpx pack from another order, it is also set when the
                    // process appears in rp_info's wp_id_list.
                    lbInfo.setString("not_update_ng_qty", "n");

                    if (revokeWpInfo.existsAndNotEmpty("rp_info")) {

                        DataRow rpInfo = revokeWpInfo.getObject("rp_info", DataRow.class);
                        if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(rpInfo.getString("mo_tpwp_id"))) {
                            lbInfo.setString("not_update_ng_qty", "y");
                        }

                        if (lbInfo.getString("is_cpx_pack").equals("y") && !lbInfo.getString("mo_code").equals(rpInfo.getString("mo_code"))) {

                            if (rpInfo.existsAndNotEmpty("wp_id_list")) {
                                DataTable wpTable = rpInfo.getObject("wp_id_list", DataTable.class);
                                for (DataRow row1 : wpTable.getRows()) {
                                    if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(row1.getString("mo_tpwp_id"))) {
                                        lbInfo.setString("not_update_ng_qty", "y");
                                    }
                                }
                            }
                        }
                    }

                    // Stays null unless the process is a transfer process.
                    List<DataRowImpl> mesMoTflbDataRows = null;
                    // 做组合且无需报废当前工序
                    if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {

                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", lbInfo.getString("org_code"));
                        dataRow.setString("mo_code", lbInfo.getString("mo_code"));
                        dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
                        String sql = null;
                        // When the batch type equals the process's new batch type, this batch was
                        // produced by the transfer, so it is matched as new_lb_code. Otherwise it
                        // is matched as the source lb_code.
                        if (lbInfo.getString("lbtype_code").equals(bsMoTpwpDataRow.getString("new_lbtype_code"))) {

                            dataRow.setString("new_lb_code", lbInfo.getString("lb_code"));
                            sql = "select * from mes_mo_tflb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and new_lb_code =:new_lb_code";
                        } else {
                            dataRow.setString("lb_code", lbInfo.getString("lb_code"));
                            sql = "select * from mes_mo_tflb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                        }

                        mesMoTflbDataRows = masterDaoHelper.select(sql, dataRow).getRows();


                        // No transfer record is an error only when the batch itself is flagged
                        // is_tf_lb. Otherwise the revoke continues with an empty list.
                        if (mesMoTflbDataRows.size() == 0 && "y".equals(lbInfo.getString("is_tf_lb"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1091", lbInfo.getString("lb_code")));
                        }

                    }

                    String sql = "select a.rp_code,a.org_code,a.lb_code,b.is_tf_lb,b.tp_seq,(select tp_code from mas_lb_tp where rp_code = a.rp_code \n" +
                            "  and org_code = a.org_code ) tp_code,a.mo_tpwp_id,b.wp_code from mas_mo_lbrp_merge a\n" +
                            "  left join bs_mo_tpwp b on a.mo_code = b.mo_code and a.org_code=b.org_code \n" +
                            "  and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                            "  where a.lb_code =:lb_code and a.org_code=:org_code \n  order by a.created_date desc";
                    // Newest merge record first by created_date. The copy branch below is taken
                    // only if that record is a transfer process at or after the revoke tp_seq, has
                    // a tp_code and matches this process.
                    DataRow mesRow = masterDaoHelper.selectOne(sql, lbInfo);

                    // 有调箱号
                    if (null != mesRow && "y".equals(mesRow.getString("is_tf_lb")) && revokeWpInfo.getLong("tp_seq") <= mesRow.getLong("tp_seq") && mesRow.existsAndNotEmpty("tp_code") && mesMoLbwpDataRow.getString("mo_tpwp_id").equals(mesRow.getString("mo_tpwp_id"))) {

                        // Works on copies, so the caller's revokeWpInfo and mesMoLbclDataRow keep
                        // their process fields. Only cl_tpwp_seq is copied back afterwards.
                        DataRow wpRow = new DataRowImpl();
                        wpRow.addAll(revokeWpInfo);
                        wpRow.setString("wp_code", mesRow.getString("wp_code"));
                        wpRow.setString("mo_tpwp_id", mesRow.getString("mo_tpwp_id"));

                        DataRow lbcl = new DataRowImpl();
                        lbcl.addAll(mesMoLbclDataRow);
                        lbcl.setString("cle_mo_tpwp_id", mesRow.getString("mo_tpwp_id"));

                        // 批次报废
                        revokeWpLb(moInfo, lbInfo, lbwpDataRows, wpRow, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps, lbcl, wpList, tpstruList, bsMoTpwpDataRow, mesMoTflbDataRows);

                        mesMoLbclDataRow.setLong("cl_tpwp_seq", lbcl.getLong("cl_tpwp_seq"));

                    } else {

                        // 批次报废
                        revokeWpLb(moInfo, lbInfo, lbwpDataRows, revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps, mesMoLbclDataRow, wpList, tpstruList, bsMoTpwpDataRow, mesMoTflbDataRows);
                    }

                    // Progress is rolled back only when the batch has result records, this process
                    // is in flow (wp_flow_stat 1) and it is neither the tracking process nor the
                    // spare tracking process.
                    if (hasLbCl(lbInfo, mesMoLbwpDataRow) && mesMoLbwpDataRow.existsAndNotEmpty("wp_flow_stat") && mesMoLbwpDataRow.getInt("wp_flow_stat") == 1 && (
                            (null == lbTrackWpInfo || !bsMoTpwpDataRow.getString("mo_tpwp_id").equals(lbTrackWpInfo.getString("mo_tpwp_id")))
                                    && (null == spareLbTrackWpInfo || !bsMoTpwpDataRow.getString("mo_tpwp_id").equals(spareLbTrackWpInfo.getString("mo_tpwp_id")))
                    )) {

                        // 倒工序
                        if (mesMoLbwpDataRow.notExistsOrIsEmpty("lb_stat") || 1 != mesMoLbwpDataRow.getInt("lb_stat")) {
                            // Rows without rp_code use revokeWpProg, and rows with rp_code use
                            // revokeWpProgMas.
                            if (mesMoLbwpDataRow.notExistsOrIsEmpty("rp_code")) {
                                isWpCmp = revokeWpProg(moInfo, bsMoTpwpDataRow, lastClctWps, wuCode, mesMoLbwpDataRow, lbInfo, isWpCmp);
                            } else {
                                isWpCmp = revokeWpProgMas(moInfo, bsMoTpwpDataRow, lastClctWps, wuCode, mesMoLbwpDataRow, lbInfo, isWpCmp);
                            }
                        }


                        // 回退待结批前导工序实绩信息
                        List<DataRowImpl> revokeNotClctWpList = new ArrayList<DataRowImpl>();
                        List<DataRowImpl> prevNotClctWps = null;
                        // A BusinessException from the leading-process lookup is printed and not
                        // rethrown. prevNotClctWps then stays null, and only the following
                        // processes, if any, are rolled back.
                        try {
                            if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
                                String parWpGrp = bsMoTpwpDataRow.getString("par_wp_grp");
                                List<DataRow> parWpGrps = wpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
                                // For ordered parallel groups (type 2), the lookup starts from the
                                // group member with the lowest seq, not from this process.
                                DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                                // 并行且按序排列
                                if (bsMoTpwpDataRow.getInt("par_wp_grp_type") == 2) {
                                    prevNotClctWps = masLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"), firstParWp.getString("wp_code"), "y", tpstruList);
                                } else {
                                    prevNotClctWps = masLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"), bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
                                }
                            } else {
                                prevNotClctWps = masLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"), bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
                            }
                        } catch (BusinessException e) {
                            e.printStackTrace();
                        }
                        if (null != prevNotClctWps && prevNotClctWps.size() > 0) {
                            revokeNotClctWpList.addAll(prevNotClctWps);
                        }
                        if (bsMoTpwpDataRow.existsAndNotEmpty("is_last_wp") && "y".equals(bsMoTpwpDataRow.getString("is_last_wp"))) {
                            List<DataRowImpl> nextNotClctWps = masLbScanCheckService.getNextNotClctWps(0, moInfo.getString("mo_code"), bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
                            if (null != nextNotClctWps && nextNotClctWps.size() > 0) {
                                revokeNotClctWpList.addAll(nextNotClctWps);
                            }
                        }

                        //回退可能存在的待结批工序 包过后续
                        if (revokeNotClctWpList.size() > 0) {
                            for (DataRow revokeNotClctWp : revokeNotClctWpList) {
                                // 如果是追加批，并且本身工序没有实绩
                                if ((null != lbTrackWpInfo && revokeNotClctWp.getString("mo_tpwp_id").equals(lbTrackWpInfo.getString("mo_tpwp_id"))) || (null != spareLbTrackWpInfo && revokeNotClctWp.getString("mo_tpwp_id").equals(spareLbTrackWpInfo.getString("mo_tpwp_id")))) {

                                } else {
                                    // Uses a synthetic process row with wp_rs 1 and no work unit.
                                    // The tracking and spare tracking processes are skipped above
                                    // because they have no results of their own.
                                    DataRow lbwpDataRow = DataRowImpl.create();
                                    lbwpDataRow.setInt("wp_rs", 1);
                                    isWpCmp = revokeWpProg(moInfo, revokeNotClctWp, lastClctWps, null, lbwpDataRow, lbInfo, isWpCmp);
                                }
                            }
                        }
                    }
                }
                // 不是批次的当前工序
                else {
                    // A repeat row for a process that is not in flow (wp_flow_stat 0) and uses
                    // dispatch type 1 gets a fresh detail record with cl_tpwp_seq 1 instead of a
                    // revoke.
                    if (bsMoTpwpDataRow.getInt("lbwp_dpart_type") == 1 && mesMoLbwpDataRow.getInt("wp_flow_stat") == 0) {

                        DataRow mesMoLbClDtAdd = DataRowImpl.create();
                        mesMoLbClDtAdd.setString("lbcl_id", uuidHelper.next());
                        mesMoLbClDtAdd.setString("lb_code", mesMoLbwpDataRow.getString("lb_code"));
                        mesMoLbClDtAdd.setLong("cl_tpwp_seq", 1l);
                        mesMoLbClDtAdd.setString("cl_mo_tpwp_id", mesMoLbwpDataRow.getString("mo_tpwp_id"));
                        mesMoLbClDtAdd.setString("cl_dev_code", mesMoLbwpDataRow.getString("dev_code"));
                        mesMoLbClDtAdd.setString("cl_wu_code", mesMoLbwpDataRow.getString("wu_code"));
                        mesMoLbClDtAdd.setString("lbwp_id", mesMoLbwpDataRow.getString("lbwp_id"));
                        masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbClDtAdd);

                    }
                }
            }

        }

        // 如果有多品号
        if (lbInfo.existsAndNotEmpty("mo_tpwp_id") && lbInfo.existsAndNotEmpty("src_lb_code") && lbInfo.getString("src_lb_code").indexOf(",") > 0) {

            // A comma after the first character marks several source batches: "A1,A2" gives
            // indexOf 2. In that case the batch is moved to the process of the first transfer
            // record where it is the new batch, with wp_rs reset to 1.
            String sql = "select * from mes_mo_tflb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and new_lb_code =:lb_code";
            DataTable dataTable = masterDaoHelper.select(sql, lbInfo);
            if (dataTable.isNotEmpty()) {

                DataRow mesMoTfLbDataRow = dataTable.get(0);
                DataRow updateMesMoLb = DataRowImpl.create();
                // The old_* values select the mes_mo_lb row to update, and the other values are
                // written into it.
                updateMesMoLb.setObject("old_org_code", lbInfo.getObject("org_code"));
                updateMesMoLb.setObject("old_mo_code", lbInfo.getObject("mo_code"));
                updateMesMoLb.setObject("old_lb_code", lbInfo.getObject("lb_code"));
                updateMesMoLb.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
                updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("old_wp_rs"));
                updateMesMoLb.setObject("mo_tpwp_id", mesMoTfLbDataRow.getObject("mo_tpwp_id"));
                updateMesMoLb.setObject("wp_rs", 1);
                masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);
            }
        }
    }

    /**
     * @return void
     * @Param mesMoLbclDataRow 实绩记录
     * @Param mesMoLbDataRow ,mes_mo_lb
     * @Param revokeBsMoTpwpDataRow 报废工序
     * @description 批次报废
     */
    @MasterTransactional
    public void lbRevokeByGrps(DataRow mesMoLbclDataRow, DataRow moInfo, DataRow mesMoLbDataRow, DataRow revokeBsMoTpwpDataRow) {

        // The main batch is revoked first, then each grouped batch. All of them use the same
        // moInfo, revoke process and result row, so changes one call makes to mesMoLbclDataRow are
        // seen by the next.
        lbRevoke(mesMoLbclDataRow, moInfo, mesMoLbDataRow, revokeBsMoTpwpDataRow);
        // 多品号
        if (mesMoLbDataRow.existsAndNotEmpty("grp_other_lbs")) {
            // The grp_other_lbs list is cast without a check, so its elements must be DataRow.
            List<DataRow> lbsGrp = (List<DataRow>) mesMoLbDataRow.getObject("grp_other_lbs", List.class);
            for (DataRow lbGrp : lbsGrp) {
                lbRevoke(mesMoLbclDataRow, moInfo, lbGrp, revokeBsMoTpwpDataRow);
            }
        }
    }

    /**
     * Revokes one package of a work order back to the step in revokeBsMoTpwpDataRow. It throws a
     * BusinessException if the package is already in an input record, if the target or current
     * step cannot be resolved, or if the step records do not cover the revoke. Otherwise it cleans
     * up sampling data, resets the package by step and writes one mes_mo_lbcl header with its
     * details. lbInfo is changed in place: before_date, after_date and revoke_wp_code are set on
     * it.
     */
    private void lbRevoke(
            DataRow mesMoLbclDataRow, DataRow moInfo, DataRow lbInfo, DataRow revokeBsMoTpwpDataRow) {

        // 获取部分原料信息
        String orgCode = moInfo.getString("org_code"); // 组织编码
        String moCode = moInfo.getString("mo_code"); // 工单编码
        String lbCode = lbInfo.getString("lb_code"); // 原料包装编码

        // 设置获取mes_mo_sin的created_date的时间
        lbInfo.setDate("before_date", moInfo.getDate("created_date"));
        // This time window is reused by the created_date filters: from the work order's creation
        // to one day past the current server time. lbInfo is also the parameter source for the
        // queries, so it must carry this order's org_code, mo_code and lb_code.
        lbInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        // 检查是否已在投入记录中 入参 org_code mo_code lb_code

        String sql =
                "select * from mes_mo_sin_lb mmsl\n"
                        + " left join mes_mo_sin mms on mmsl.org_code = mms.org_code and mmsl.sin_code = mms.sin_code\n"
                        + " where mms.org_code =:org_code and mms.mo_code =:mo_code and (mmsl.lb_code =:lb_code or mmsl.ext_lb_code =:lb_code)";

        // 查询
        DataRow mesMoSinLbDataRow = super.masterDaoHelper.selectOne(sql, lbInfo);
        // 原料已投入得产品不能打消
        if (null != mesMoSinLbDataRow) {
            // A match on either lb_code or ext_lb_code blocks the revoke, but only within input
            // records of this work order.
            throw new BusinessException(
                    super.messageHelper.getAsFormat(
                            "mes.msg.0137",
                            new Object[] {lbCode, mesMoSinLbDataRow.getString("sin_code")}));
        }

        // 获取生产工单工序信息
        List<DataRowImpl> wpList = masLbScanCheckService.getWpList(orgCode, moCode);
        // 获取生产工单工艺结构
        List<DataRowImpl> tpstruList = masLbScanCheckService.getTpstruList(orgCode, moCode, wpList);

        // 准备最后完成工序 入参 bs_mo_tpstrus bs_mo_tpwps

        // 获取最后产出工序
        List<DataRow> lastClctWps = masLbScanCheckService.getLastClctWp(tpstruList, wpList);
        // 准备重工包装材料信息 入参 mes_mo_info
        DataRow lbTrackWpInfo = null;
        DataRow spareLbTrackWpInfo = null;
        // 只有 phase_type 为 2 时，才需要准备重工包装信息
        if (moInfo.getInt("phase_type") == 2) {
            DataRow mesWpContext = DataRowImpl.create();
            mesWpContext.setObject("mo_tpwps", wpList);
            mesWpContext.setObject("mo_tpstrus", tpstruList);
            mesWpContext.setObject("mo_info", moInfo);
            // 填充信息
            masLbScanCheckService.fillLbTrackWp(mesWpContext); // 填充lb_track_wp_info
            masLbScanCheckService.fillSpareLbTrackWp(mesWpContext); // 填充spare_lbtrack_lb_info
            // Both values stay null when phase_type is not 2 or the fill leaves them empty.
            // lbRevokeByWps receives them either way.
            if (mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
                lbTrackWpInfo = mesWpContext.getObject("lb_track_wp_info", DataRow.class);
            }
            if (mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
                spareLbTrackWpInfo = mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class);
            }
        }

        DataRow revokeWpInfo = null; // 打消至工序
        DataRow lbwpInfo = null; // 原料包装当前工序

        // 查找打消至工序
        List<DataRow> findByWpCode =
                wpList.stream()
                        .filter(
                                b ->
                                        b.getString("mo_tpwp_id")
                                                .equals(revokeBsMoTpwpDataRow.getString("mo_tpwp_id")))
                        .collect(Collectors.toList());
        if (findByWpCode != null && findByWpCode.size() > 0) {

            // Only the first matching step is used. No match throws with org_code, mo_code and
            // wp_code.
            revokeWpInfo = findByWpCode.get(0);
        } else {
            // 没有找到工序
            throw new BusinessException(
                    super.checkHelper.getColumnUndefinedMsg(
                            revokeBsMoTpwpDataRow, new String[] {"org_code", "mo_code", "wp_code"}));
        }

        List<DataRow> findByMoTpwpId =
                wpList.stream()
                        .filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id")))
                        .collect(Collectors.toList());
        if (findByMoTpwpId.size() > 0) {
            // A miss here is not yet an error; the fallback below handles it.
            lbwpInfo = findByMoTpwpId.get(0);
        }

        //当前的工序不在工单工序中
        if(lbwpInfo ==null){
            // Fallback for a package whose current step is not an order step: look it up in
            // mas_lb_tpwp by the same id. An empty id and a missing row both give mes.msg.0819.
            if(!lbInfo.existsAndNotEmpty("mo_tpwp_id")){
                throw new BusinessException(super.messageHelper.getAsFormat("mes.msg.0819", new Object[] {lbInfo.getString("lb_code")}));
            }
            String SQL = "select * from mas_lb_tpwp where lb_tpwp_id =:mo_tpwp_id \n";
            lbwpInfo = super.masterDaoHelper.selectOne(SQL, lbInfo);
            if (lbwpInfo == null) {
                throw new BusinessException(super.messageHelper.getAsFormat("mes.msg.0819", new Object[] {lbInfo.getString("lb_code")}));
            }
            // Copy the id under mo_tpwp_id so later code reads the current step the same way,
            // whichever source it came from.
            lbwpInfo.setString("mo_tpwp_id",lbInfo.getString("mo_tpwp_id"));
        }

        // 原料包装编码数组
        List<String> lbCodes = new ArrayList<>();
        lbCodes.add(lbCode);
        // src_lb_type 不为 2 时，带出其前关联的转换包装材料
        if (lbInfo.getInt("src_lb_type") != 2) {
            // For src_lb_type 2 no lookup runs and only the package's own code is used.
            getTfLbsPrev(orgCode, moCode, lbCode, lbCodes);
        }

        // 获取原料信息 入参 mes_mo_info lbCodes rp_wp_info
        List<DataRowImpl> lbwpDataRows = null;
        // 合包时按 rp_wp_info 的工序获取
        if (mesMoLbclDataRow.existsAndNotEmpty("is_rp_merge")
                && "y".equals(mesMoLbclDataRow.getString("is_rp_merge"))) {
            // When is_rp_merge is y, rp_wp_info must be present, because its mo_tpwp_id is read
            // with no null check.
            DataRow rpMerge = mesMoLbclDataRow.getObject("rp_wp_info", DataRow.class);
            lbwpDataRows =
                    masLbScanCheckService.getLbwpsByLbsRp(
                            orgCode, moCode, lbCodes, rpMerge.getString("mo_tpwp_id"));
        } else {
            lbwpDataRows = masLbScanCheckService.getLbwpsByLbs(orgCode, moCode, lbCodes);
        }

        // 不良处理工序：补充带返工工艺的工序记录，并按过站时间倒序
        if ("y".equals(lbwpInfo.getString("is_ngdeal_wp"))) {
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("mo_code", moCode);
            dataRow.setString("mo_tpwp_id", lbwpInfo.getString("mo_tpwp_id"));
            dataRow.setObject("lb_code", lbCodes);
            sql =
                    "select * from mes_mo_lbwp"
                            + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                            + " and lb_code in (:lb_code) and rework_tp_code is not null";
            DataTable dataTable = super.masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                lbwpDataRows.addAll(dataTable.getRows());
                // Sorting happens only when extra rework rows were found. It compares the string
                // value of lbwp_pbdate, newest first, so each row needs a non-null value in a
                // format that sorts by time.
                lbwpDataRows =
                        lbwpDataRows.stream()
                                .sorted(
                                        Comparator.comparing(
                                                j -> j.getString("lbwp_pbdate"), Comparator.reverseOrder()))
                                .collect(Collectors.toList());
            }
        }

        // 外层包装打消
        if (lbInfo.existsAndNotEmpty("outer_lb_info")) {
            DataRow outerLbInfo = lbInfo.getObject("outer_lb_info", DataRow.class);
            // 取出外层包装的工序记录
            List<DataRowImpl> outerLbwpForms =  masLbScanCheckService.getLbwpsByLb(orgCode, moCode, outerLbInfo.getString("lb_code"), null);
            if(outerLbwpForms.size()>0){
                // 多条时，外层包装最后一条工序记录不带入
                String tfMoTpwpId = null;
                // The cut depends on the package's own record count, not the outer one. With a
                // single own record, tfMoTpwpId stays null, matches nothing, and every outer
                // record is kept.
                if(lbwpDataRows.size() > 1){
                    tfMoTpwpId = outerLbwpForms.get(outerLbwpForms.size() - 1).getString("mo_tpwp_id");
                }
                // 将不需要打消的工序除去
                Iterator<DataRowImpl> iterator = outerLbwpForms.iterator();
                while (iterator.hasNext()) {
                    DataRowImpl outerLbwpDataRow = iterator.next();
                    // Every outer record on the same step as the last outer record is dropped, not
                    // just that last row. The rest are re-labelled to this package and marked
                    // self_Lbwp n.
                    if(outerLbwpDataRow.getString("mo_tpwp_id").equals(tfMoTpwpId)){
                        iterator.remove();
                    }else{
                        // 归属到当前包装
                        outerLbwpDataRow.setString("lb_code",lbCode);
                        outerLbwpDataRow.setString("self_Lbwp","n");
                    }
                }

                lbwpDataRows.addAll(outerLbwpForms);
            }
        }

        // isrp_tpwp 为 y 时不做打消检查
        Boolean check = true;
        String masSql = "select m.isrp_tpwp from mes_mo_lb_mas m \n" +
                "where m.lb_code =:lb_code \n" +
                "and m.mo_code =:mo_code and m.org_code=:org_code \n" ;
        DataRow lbMasInfo =  masterDaoHelper.selectOne(masSql, lbInfo);
        if(lbMasInfo !=null && "y".equals(lbMasInfo.getString("isrp_tpwp"))){
            check=false;
        }
        // 打消验证，看本次打消是否超出工序记录范围
        List<DataRow> noFindWpList;
        // The check still runs when isrp_tpwp is y; its result is then ignored.
        boolean flag =
                checkLbRevokeLbwp(lbwpDataRows, revokeWpInfo, lbwpInfo);
        if (flag || !check) {
            // mes_mo_lbcl 部分数据
            DataRow mesMoLbclDto = DataRowImpl.create();
            mesMoLbclDto.setString("lbcl_id", uuidHelper.next()); // 原料打消主键
            mesMoLbclDto.setString("org_code", orgCode); // 组织编码
            mesMoLbclDto.setString("mo_code", moCode); // 工单编码
            mesMoLbclDto.setString("lb_code", lbCode); // 原料包装编码
            mesMoLbclDto.setString("lbtype_code", lbInfo.getString("lbtype_code")); // 原料包装类型编码
            mesMoLbclDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty")); // 原料包装订单交易数量
            mesMoLbclDto.setString("clb_mo_tpwp_id", lbInfo.getString("mo_tpwp_id")); // 原料包装当前工序
            mesMoLbclDto.setString(
                    "cle_mo_tpwp_id", revokeWpInfo.getString("mo_tpwp_id")); // 原料包装打消工序
            // cl_lau_type 打消方式
            mesMoLbclDto.setInt("cl_lau_type", mesMoLbclDataRow.getInt("cl_lau_type"));

            // 原料包装打消说明
            if (mesMoLbclDataRow.existsAndNotEmpty("cl_cause")) {
                mesMoLbclDto.setString("cl_cause", mesMoLbclDataRow.getString("cl_cause"));
            }
            // The record is written as already posted and audited, both by the current user at
            // server time.
            mesMoLbclDto.setInt("lbcel_stat", 3); // 原料包装打消状态
            mesMoLbclDto.setString(
                    "post_by", super.requestHelper.getUser().getUserCode()); // 原料包装打消过账人
            mesMoLbclDto.setDate("post_date", super.masterDaoHelper.getServerDateTime()); // 原料包装打消过账日期
            mesMoLbclDto.setString(
                    "audit_by", super.requestHelper.getUser().getUserCode()); // 原料包装打消审核人
            mesMoLbclDto.setDate("audit_date", super.masterDaoHelper.getServerDateTime()); // 原料包装打消审核日期
            List<DataRow> mesMoLbclDtList = new ArrayList<>();
            // The same list instance stays under mes_mo_lbcl_dts and is inserted below. Details
            // added through the dto during lbRevokeByWps are therefore saved with the header.
            mesMoLbclDto.setObject("mes_mo_lbcl_dts", mesMoLbclDtList); // 原料包装打消明细

            // 原料进行抽检的，处理抽检的包装材料
            if ("y".equals(lbInfo.getString("is_sdcl"))) {
                // 获取抽样测试
                sql =
                        "select mmsl.org_code, mmsl.sdcl_code, mmsl.lb_code\n"
                                + " from mes_mo_sdcl mms left join mes_mo_sdcl_lb mmsl on mms.org_code = mmsl.org_code and mms.sdcl_code = mmsl.sdcl_code"
                                + " where mms.org_code =:org_code and mms.mo_code =:mo_code and mms.sdcl_stat != 3"
                                + " and mms.created_date between :before_date and :after_date"
                                + " and mmsl.created_date between :before_date and :after_date"
                                + " and (mmsl.lb_code =:lb_code or mmsl.ext_lb_code = :lb_code)";

                // 查询
                DataTable dataTable = super.masterDaoHelper.select(sql, lbInfo);
                // Only sampling groups not in state 3 and created within the window are touched. A
                // row can match by lb_code or by ext_lb_code.
                if (dataTable.isNotEmpty()) {
                    // 按抽验编码分组
                    Map<String, List<DataRowImpl>> sdclGrp =
                            dataTable.getRows().stream()
                                    .collect(
                                            Collectors.groupingBy(
                                                    mesMoSinLb -> mesMoSinLb.getString("sdcl_code")));

                    // 处理数据
                    for (Map.Entry<String, List<DataRowImpl>> entry : sdclGrp.entrySet()) {
                        // 获取抽检信息
                        DataRow mesMoSdcl = DataRowImpl.create();
                        mesMoSdcl.setString("org_code", orgCode); // 组织编码
                        mesMoSdcl.setString("sdcl_code", entry.getKey()); // 抽验编码
                        mesMoSdcl.setDate("before_date", moInfo.getDate("created_date")); // 前时间
                        mesMoSdcl.setDate(
                                "after_date",
                                DateTimeUtils.addDays(super.masterDaoHelper.getServerDateTime(), 1)); // 后时间

                        sql =
                                "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sd_cl_user, sd_cl_date, lb_qty, sdcl_stat, qc_mo_tpwp_id, cl_lev_type, cl_code, cl_rs, mrb_code, mrb_rs, ck_cl_user, ck_cl_date\n"
                                        + " from mes_mo_sdcl\n"
                                        + " where org_code =:org_code and sdcl_code =:sdcl_code and created_date between :before_date and :after_date";

                        // 查询
                        mesMoSdcl = super.masterDaoHelper.selectOne(sql, mesMoSdcl);

                        // 是否已经处理
                        if (mesMoSdcl.getInt("sdcl_stat") == 3) {
                            throw new BusinessException(
                                    super.checkHelper.getColumnStatNotOptMsg(mesMoSdcl, "sdcl_code", "sdcl_stat"));
                        }

                        // 没有处理就去检查是否有审核
                        DataRow qcCl = super.checkHelper.checkData("qc_cl", mesMoSdcl, 0L);
                        // 是否已经审核
                        if (null != qcCl) {
                            // 是否完结
                            if (qcCl.getInt("cl_stat") != 3) {
                                // 删除审核批次
                                List<DataRowImpl> mesMoSdclLbList = entry.getValue();
                                List<DataRow> deleteQcLpnList = new ArrayList<>(mesMoSdclLbList.size());

                                // 获取批次
                                List<String> sdclLbCodeList =
                                        mesMoSdclLbList.stream()
                                                .map(mesMoSdclLb -> mesMoSdclLb.getString("lb_code"))
                                                .collect(Collectors.toList());

                                // 获取包装的 seq
                                DataRow dataRow = DataRowImpl.create();
                                dataRow.setString("org_code", orgCode); // 组织编码
                                dataRow.setString("cl_code", qcCl.getString("cl_code")); // 审核编码
                                dataRow.setDate("before_date", moInfo.getDate("created_date")); // 前时间
                                dataRow.setDate(
                                        "after_date",
                                        DateTimeUtils.addDays(
                                                super.masterDaoHelper.getServerDateTime(), 1)); // 后时间

                                // 定义数据表
                                dataTable = new DataTable();
                                sql =
                                        "select org_code, cl_code, lpn, seq, init_lqty from qc_cl_lpn\n"
                                                + " where org_code =:org_code and cl_code =:cl_code and lpn in (:lpn) and created_date between :before_date and :after_date";

                                // 按500条分组查询，避免in条件过长
                                List<List<String>> grpList = BsUtils.splitList(new ArrayList<>(sdclLbCodeList), 500);
                                // 处理每一个组
                                for (List<String> grp : grpList) {
                                    // 设置
                                    dataRow.setObject("lpn", grp);

                                    // 查询
                                    DataTable grpDataTable = super.masterDaoHelper.select(sql, dataRow);

                                    // 加入到总集合
                                    dataTable.addRows(grpDataTable.getRows());
                                }

                                // 按lpn建立索引
                                Map<String, DataRowImpl> map = new HashMap<>(dataTable.size());
                                // 循环处理
                                dataTable.forEach(qcClLpn -> map.put(qcClLpn.getString("lpn"), qcClLpn));

                                // 循环处理
                                for (DataRowImpl mesMoSdclLb : mesMoSdclLbList) {
                                    // 获取审核lpn
                                    DataRow qcClLpn = map.get(mesMoSdclLb.getString("lb_code"));

                                    // 加入到删除的集合内
                                    if (null != qcClLpn) {
                                        // Only lpn rows of this audit that match these package
                                        // codes are deleted.
                                        DataRow deleteQcLpn = DataRowImpl.create();
                                        deleteQcLpn.setObject("old_org_code", qcClLpn.getObject("org_code"));
                                        deleteQcLpn.setObject("old_cl_code", qcClLpn.getObject("cl_code"));
                                        deleteQcLpn.setObject("old_seq", qcClLpn.getObject("seq"));
                                        // 加入到集合
                                        deleteQcLpnList.add(deleteQcLpn);
                                    }
                                }

                                // 删除
                                super.masterDaoHelper.deleteTable("qc_cl_lpn", deleteQcLpnList);

                                // 获取剩余的 qc_cl_lpn
                                dataRow = DataRowImpl.create();
                                dataRow.setString("org_code", orgCode); // 组织编码
                                dataRow.setString("cl_code", qcCl.getString("cl_code")); // 审核编码
                                dataRow.setDate("before_date", moInfo.getDate("created_date")); // 前时间
                                dataRow.setDate(
                                        "after_date",
                                        DateTimeUtils.addDays(
                                                super.masterDaoHelper.getServerDateTime(), 1)); // 后时间

                                // This runs after the delete, so the sum covers only the lpn rows
                                // left. If none are left, the qc_cl row itself is deleted.
                                sql =
                                        "select sum(lpn_qty) lpn_qty from qc_cl_lpn\n"
                                                + " where org_code =:org_code and cl_code =:cl_code and  created_date between :before_date and :after_date";
                                dataRow = super.masterDaoHelper.selectOne(sql, dataRow);

                                // 有，修改
                                if (NumberUtils.greater(dataRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                                    // 修改qc_cl
                                    DataRow updateQcCl = DataRowImpl.create();
                                    updateQcCl.setObject("old_org_code", qcCl.getObject("org_code"));
                                    updateQcCl.setObject("old_cl_code", qcCl.getObject("cl_code"));
                                    updateQcCl.setObject("old_sd_mqty", qcCl.getObject("sd_mqty"));
                                    updateQcCl.setNumeric("sd_mqty", dataRow.getNumeric("lpn_qty"));

                                    // 修改
                                    super.masterDaoHelper.updateTable("qc_cl", updateQcCl);
                                } else { // 没有，删除
                                    // 删除qc_cl
                                    dataRow = DataRowImpl.create();
                                    dataRow.setObject("old_org_code", qcCl.getObject("org_code"));
                                    dataRow.setObject("old_cl_code", qcCl.getObject("cl_code"));

                                    // 删除
                                    super.masterDaoHelper.deleteTable("qc_cl", dataRow);
                                }
                            } else if (mesMoLbclDataRow.getInt("cl_lau_type") == 2) {
                                // A finished audit blocks the revoke only for cl_lau_type 2. For
                                // other types this sampling group is left as is and the revoke
                                // goes on.
                                throw new BusinessException(
                                        super.checkHelper.getColumnStatNotOptMsg(qcCl, "cl_code", "cl_stat"));
                            }
                        }

                        // 如果没有审核或者审核未完结，删除
                        if (null == qcCl || qcCl.getInt("cl_stat") != 3) {
                            // 删除抽样批次
                            List<DataRowImpl> mesMoSdclLbList = entry.getValue();

                            // Only this package's sampling rows are removed; rows of other
                            // packages in the same sampling stay.
                            List<DataRow> deleteMesMoSdclLbList = new ArrayList<>(mesMoSdclLbList.size());
                            for (DataRowImpl mesMoSdclLb : mesMoSdclLbList) {
                                DataRow dataRow = DataRowImpl.create();
                                dataRow.setObject("old_org_code", mesMoSdclLb.getObject("org_code"));
                                dataRow.setObject("old_sdcl_code", mesMoSdclLb.getObject("sdcl_code"));
                                dataRow.setObject("old_lb_code", mesMoSdclLb.getObject("lb_code"));

                                // 加入到集合
                                deleteMesMoSdclLbList.add(dataRow);
                            }

                            // 删除
                            super.masterDaoHelper.deleteTable("mes_mo_sdcl_lb", deleteMesMoSdclLbList);

                            // 获取剩余的抽样lpn
                            DataRow dataRow = DataRowImpl.create();
                            dataRow.setString("org_code", orgCode); // 组织编码
                            dataRow.setString("sdcl_code", mesMoSdcl.getString("sdcl_code")); // 抽验编码
                            dataRow.setDate("before_date", moInfo.getDate("created_date")); // 前时间
                            dataRow.setDate(
                                    "after_date",
                                    DateTimeUtils.addDays(
                                            super.masterDaoHelper.getServerDateTime(), 1)); // 后时间

                            // This runs after the delete, so the sum covers only the sampling rows
                            // left. If none are left, the mes_mo_sdcl row itself is deleted.
                            sql =
                                    "select sum(lb_qty) lb_qty from mes_mo_sdcl_lb\n"
                                            + " where org_code =:org_code and sdcl_code =:sdcl_code and created_date between :before_date and :after_date";
                            dataRow = super.masterDaoHelper.selectOne(sql, dataRow);

                            // 有，修改
                            if (NumberUtils.greater(dataRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                                // 修改抽样
                                DataRow updateMesMoSdcl = DataRowImpl.create();
                                updateMesMoSdcl.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
                                updateMesMoSdcl.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
                                updateMesMoSdcl.setObject("old_lb_qty", mesMoSdcl.getObject("lb_qty"));
                                updateMesMoSdcl.setNumeric("lb_qty", dataRow.getNumeric("lb_qty"));

                                // 修改
                                super.masterDaoHelper.updateTable("mes_mo_sdcl", updateMesMoSdcl);
                            } else { // 没有删除
                                // 删除
                                dataRow = DataRowImpl.create();
                                dataRow.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
                                dataRow.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));

                                // 删除
                                super.masterDaoHelper.deleteTable("mes_mo_sdcl", dataRow);
                            }
                        }
                    }
                }
            }

            // 合包打消时带出 rp_info
            if (mesMoLbclDataRow.existsAndNotEmpty("is_rp_merge")
                    && "y".equals(mesMoLbclDataRow.getString("is_rp_merge"))) {
                DataRow rpInfo = mesMoLbclDataRow.getObject("rp_info", DataRow.class);
                // revokeWpInfo is the same row object held in wpList, so rp_info is also seen
                // through wpList when both are passed to lbRevokeByWps.
                revokeWpInfo.setObject("rp_info", rpInfo);
            }

            // 重置包装材料信息
            lbRevokeByWps(
                    moInfo,
                    lbInfo,
                    lbwpDataRows,
                    revokeWpInfo,
                    lbTrackWpInfo,
                    spareLbTrackWpInfo,
                    lastClctWps,
                    mesMoLbclDto,
                    wpList,
                    tpstruList);

            // 包装材料打消处理
            lbInfo.setString("revoke_wp_code", revokeBsMoTpwpDataRow.getString("wp_code"));
            // revoke_wp_code is set before the call so the target step code travels on lbInfo.
            masLbRevoke(lbInfo);

            // 保存mesMoLbclDtList ,mesMoLbclDto到数据库
            super.masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbclDtList);

            super.masterDaoHelper.insertTable("mes_mo_lbcl", mesMoLbclDto);
        } else {
            // On a normal step a failed check always throws. It names the first step in range that
            // has no record (mes.msg.1092), or else reports the target step (mes.msg.0514).
            if ("n".equals(lbwpInfo.getString("is_ngdeal_wp"))) {
                // 构建打消范围内的工序集合
                List<DataRow> revokeWpList = new ArrayList<>();
                for (DataRow bsMoTpwp : wpList) {
                    // 不良处理工序除外，仅取seq在打消至工序与当前工序之间的工序
                    if ("y".equals(bsMoTpwp.getString("is_ngdeal_wp"))) {
                        continue;
                    }
                    // Both ends are inclusive and steps are compared by seq. With the target at
                    // seq 20 and the current step at seq 50, steps 20 through 50 must each have a
                    // record, including the target and current steps themselves.
                    if (bsMoTpwp.getLong("seq") < revokeWpInfo.getLong("seq")
                            || bsMoTpwp.getLong("seq") > lbwpInfo.getLong("seq")) {
                        continue;
                    }
                    revokeWpList.add(bsMoTpwp);
                }
                // 查找没有工序记录的工序
                List<String> list =
                        lbwpDataRows.stream()
                                .map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id"))
                                .collect(Collectors.toList());
                noFindWpList =
                        revokeWpList.stream()
                                .filter(revokeWp -> !list.contains(revokeWp.getString("mo_tpwp_id")))
                                .collect(Collectors.toList());

                if (noFindWpList.size() > 0) {
                    throw new BusinessException(
                            super.messageHelper.getAsFormat(
                                    "mes.msg.1092",
                                    new Object[] {
                                            lbInfo.getString("lb_code"), noFindWpList.get(0).getString("wp_code")
                                    }));
                } else {
                    throw new BusinessException(
                            super.messageHelper.getAsFormat(
                                    "mes.msg.0514",
                                    new Object[] {lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")}));
                }
            } else {
                // This branch covers a current step whose is_ngdeal_wp is not n. A failed check
                // throws here only for cl_lau_type 1 with an outer package. In every other case
                // the method returns without writing anything.
                if (mesMoLbclDataRow.getInt("cl_lau_type") == 1 && lbInfo.existsAndNotEmpty("outer_lb_info")) {
                    throw new BusinessException(
                            super.messageHelper.getAsFormat(
                                    "mes.msg.0514",
                                    new Object[] {lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")}));
                }
            }
        }
    }

    /**
     * 根据 rp_code 取模板中第一个采集工位
     */
    private DataRow getRpTpFirstWp(DataRow params) {
        // An empty row is returned when rp_code is missing or no template matches.
        DataRow res = new DataRowImpl();
        if(params.notExistsOrIsEmpty("rp_code")){
            return res;
        }
        String tpSql = " select lb_tp_id from mas_lb_tp where rp_code =:rp_code and org_code=:org_code\n";
        DataRow rowTp = masterDaoHelper.selectOne(tpSql,params);
        if(null != rowTp){
            // Ordering by seq makes the first row the earliest collecting work position.
            String sql ="select * from mas_lb_tpwp where lb_tp_id  = :lb_tp_id and is_clct_wp = 'y' order by seq";
            DataTable table = masterDaoHelper.select(sql,rowTp);
            res =  table.get(0);
        }
        return res;
    }

    /**
     * 撤销实验批工位进度
     */
    private void masLbRevoke(DataRow lbInfo) {
        // Without an lbwp_id nothing is changed.
        if(lbInfo.existsAndNotEmpty("lbwp_id")) {
            String isFirst = "n";
            DataRow firstParams = new DataRowImpl();
            firstParams.setString("org_code",lbInfo.getString("org_code"));
            firstParams.setString("mo_code",lbInfo.getString("mo_code"));
            DataRow firstInfo = masCommonService.getMoFirstWp(firstParams);
            // Revoking at the mo's first work position resets the lb to not flowing; any later
            // position leaves it in flow.
            if(lbInfo.getString("revoke_wp_code").equals(firstInfo.getString("wp_code"))){
                isFirst = "y";
            }
            String  subListSql = "select m.* from mes_mo_lbwp_sub m \n" +
                    "where m.lbwp_id =:lbwp_id \n";
            DataRow subRow =  masterDaoHelper.selectOne(subListSql,lbInfo);

           //region 修改采集派工投产状态
            if(null!=subRow && subRow.getInt("lb_work_type")==1
                    && subRow.existsAndNotEmpty("mo_job_dt_code")
                    && NumberUtils.greater( subRow.getNumeric("start_job_qty"),BigDecimal.ZERO)){
                String jobSql = "select * from mas_mo_job_dt where mo_job_dt_code =:mo_job_dt_code and org_code =:org_code";
                DataRow job = masterDaoHelper.selectOne(jobSql,subRow);
                if(null != job){
                    DataRow upJob = new DataRowImpl();
                    //减低投产量
                    BigDecimal newNowJobQty = NumberUtils.subtract(job.getNumeric("now_job_qty"),subRow.getNumeric("start_job_qty"));
                    upJob.setObject("now_job_qty",newNowJobQty);
                    // Prior values and the key columns go in with the old_ prefix; the new values
                    // go in without it.
                    upJob.setObject("old_now_job_qty",job.getObject("now_job_qty"));
                    upJob.setObject("old_mo_job_dt_code",job.getObject("mo_job_dt_code"));
                    upJob.setObject("old_org_code",job.getObject("org_code"));
                    if(NumberUtils.lessEqual(newNowJobQty,BigDecimal.ZERO)){
                        upJob.setObject("old_job_dt_stat",job.getObject("job_dt_stat"));
                        upJob.setObject("job_dt_stat",2);
                    }
                    masterDaoHelper.updateTable("mas_mo_job_dt",upJob);
                }
                String jobLbSql = "select * from mas_mo_job_lb where mo_job_dt_code =:mo_job_dt_code and org_code =:org_code and lb_code=:lb_code";
                DataRow jobLb = masterDaoHelper.selectOne(jobLbSql,subRow);
                if(null != jobLb){
                    DataRow upJob = new DataRowImpl();
                    // The lb's dispatch row is reset to zero and status 1 regardless of how much
                    // was started.
                    upJob.setObject("now_lb_job_qty",BigDecimal.ZERO);
                    upJob.setObject("lb_job_stat",1);
                    upJob.setObject("old_now_lb_job_qty",jobLb.getObject("now_lb_job_qty"));
                    upJob.setObject("old_lb_job_stat",jobLb.getObject("lb_job_stat"));
                    upJob.setObject("old_mo_job_dt_code",jobLb.getObject("mo_job_dt_code"));
                    upJob.setObject("old_org_code",jobLb.getObject("org_code"));
                    upJob.setObject("old_lb_code",jobLb.getObject("lb_code"));
                    masterDaoHelper.updateTable("mas_mo_job_lb",upJob);
                }
            }
            //endregion 修改采集派工投产状态

            String masSql = "select m.* from mes_mo_lb_mas m \n" +
                    "where m.lb_code =:lb_code \n" +
                    "and m.mo_code =:mo_code and m.org_code=:org_code \n";
            DataRow masRow =  masterDaoHelper.selectOne(masSql,lbInfo);
            DataRow lbUp = new DataRowImpl();
            // Both branches zero the flow and pass quantities; they differ only in lb_stat and
            // wp_flow_stat.
            if("y".equals(isFirst)){
                lbUp.setObject("wp_flow_qty",BigDecimal.ZERO);//过站数量
                lbUp.setObject("wp_pass_qty",BigDecimal.ZERO);//合格数量
                lbUp.setObject("lb_stat",0);
                //流转状态变更为【未流转】
                lbUp.setObject("wp_flow_stat",0);
            }else{
                lbUp.setObject("wp_flow_qty",BigDecimal.ZERO);//过站数量
                lbUp.setObject("wp_pass_qty",BigDecimal.ZERO);//合格数量
                lbUp.setObject("lb_stat",2);
                //流转状态变更为【流转中】
                lbUp.setObject("wp_flow_stat",1);//流转状态 流转中
            }
            // The old_ values come from the mes_mo_lb_mas row read just above, keyed by lb, mo and
            // org.
            lbUp.setObject("old_wp_flow_qty",masRow.getObject("wp_flow_qty"));//过站数量
            lbUp.setObject("old_wp_pass_qty",masRow.getObject("wp_pass_qty"));//合格数量
            lbUp.setObject("old_lb_stat",masRow.getObject("lb_stat"));
            lbUp.setObject("old_wp_flow_stat",masRow.getObject("wp_flow_stat"));//流转状态
            lbUp.setObject("old_mo_code",masRow.getObject("mo_code"));
            lbUp.setObject("old_lb_code",masRow.getObject("lb_code"));
            lbUp.setObject("old_org_code",masRow.getObject("org_code"));
            masterDaoHelper.updateTable("mes_mo_lb_mas",lbUp);
        }
    }

    /**
     * 判断根据实验批当前轮次组是否完成（流转数量>=需要流转数量）
     */
    private Boolean checkCurRndgrpCmpByLb(String orgCode, String moCode, String moTpwpId, BigDecimal rndWpDe, BigDecimal rndWpNu, String lbCode, BigDecimal lbQty, List<DataRowImpl> lbList) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("lb_code", lbCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        //获取实验批的轮次分组
        String sql = "select * from mes_mo_rndlb\n" +
                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
        DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql,dataRow);
        //当前轮次组
        String rndGrp = mesMoRndlbDto.getString("rnd_grp");
        // Without a round group, the group is never treated as complete.
        if (StringUtils.isEmpty(rndGrp)) {
            return false;
        }
        //取母批号数量
        BigDecimal batchQty = BigDecimal.ZERO;
        // The base quantity is this lb's own lbQty plus every lb in lbList, whether or not it was
        // manually dequeued.
        batchQty = NumberUtils.add(batchQty, lbQty);
        for (DataRow rndGrpLb : lbList) {
            batchQty = NumberUtils.add(batchQty, rndGrpLb.getNumeric("lb_qty"));
        }
        //需要流转的数量=母批号数量*rndWpNu/rndWpDe
        BigDecimal shouldRndQty = NumberUtils.multiply(batchQty, NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0, RoundingMode.HALF_UP);
        dataRow.setString("rnd_grp", rndGrp);
        //当前轮次组已完成的流转数量
        String lbQtySql = "select sum(mmr.lb_qty) lb_qty from mes_mo_rndlb mmr\n" +
                " left join mes_mo_lb mml on mml.org_code = mmr.org_code and mml.mo_code = mmr.mo_code " +
                "and mml.lb_code = mmr.lb_code\n" +
                "  where mmr.is_rnd_cmp = 'Y' and mml.wp_rs = 1 and mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.rnd_grp =:rnd_grp";
        DataRow object = masterDaoHelper.selectOne(lbQtySql, dataRow);
        BigDecimal rndGrpQty = object.getNumeric("lb_qty");
        // A sum over no matching rows comes back null and is treated as zero.
        if (rndGrpQty == null) {
            rndGrpQty = BigDecimal.ZERO;
        }
        //已完成数量是否已达到需要流转数量
        if (NumberUtils.greaterEqual(rndGrpQty, shouldRndQty)) {
            return true;
        }
        //加上自身及手动出列的实验批数量
        rndGrpQty = NumberUtils.add(rndGrpQty, lbQty);
        // Only lbs with is_sdcl 'y' count here, unlike the base quantity, which counts all of
        // lbList.
        List<DataRow> rndGrpList = lbList.stream().filter(i -> "y".equals(i.getString("is_sdcl"))).collect(Collectors.toList());
        for (DataRow rndGrpLb : rndGrpList) {
            rndGrpQty = NumberUtils.add(rndGrpQty, rndGrpLb.getNumeric("lb_qty"));
        }
        if (NumberUtils.greaterEqual(rndGrpQty, shouldRndQty)) {
            return true;
        }
        return false;
    }

    /**
     * 判断数量最少的轮次组加上实验批数量后是否达到要求数量
     */
    private Boolean checkNextRndgrpCmpByLb(String orgCode, String moCode, String moTpwpId, BigDecimal rndWpDe, BigDecimal rndWpNu,
                                           BigDecimal lbQty) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        //获取工单数量最少的轮次分组
        String sql = "select m.rnd_grp,sum(m.lb_qty) rnd_grp_count\n" +
                " from mes_mo_rndlb m where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id group by m.rnd_grp order by rnd_grp_count asc";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoRndlbForms = dataTable.getRows();
        if (mesMoRndlbForms != null && mesMoRndlbForms.size() > 0) {
            // Only the group with the smallest total is examined, and only when that total is
            // below rndWpNu. The target here is rndWpNu itself, not scaled by rndWpDe.
            if (NumberUtils.less(mesMoRndlbForms.get(0).getNumeric("rnd_grp_count"), rndWpNu)) {
                String rndGrp = mesMoRndlbForms.get(0).getString("rnd_grp");
                dataRow.setString("rnd_grp", rndGrp);
                String lbQtySql = "select sum(mmr.lb_qty) lb_qty from mes_mo_rndlb mmr\n" +
                        " left join mes_mo_lb mml on mml.org_code = mmr.org_code and mml.mo_code = mmr.mo_code " +
                        "and mml.lb_code = mmr.lb_code\n" +
                        " where mmr.is_rnd_cmp = 'y' and mml.wp_rs = 1 and mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.rnd_grp =:rnd_grp";
                DataRow object = masterDaoHelper.selectOne(lbQtySql, dataRow);
                BigDecimal rndGrpQty = object.getNumeric("lb_qty");
                if (rndGrpQty == null) {
                    rndGrpQty = BigDecimal.ZERO;
                }
                rndGrpQty = NumberUtils.add(rndGrpQty, lbQty);
                if (NumberUtils.greaterEqual(rndGrpQty, rndWpNu)) {
                    return true;
                }
                return false;
            }
        }
        // No groups, or a smallest group already at rndWpNu, both give false.
        return false;
    }

    /**
     * 根据来料查询得到子批
     */
    private List<DataRowImpl> getLbListByClCode(String orgCode, String clCode, Integer clLevType, String moCode,
                                                String moTpwpId, String lbCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("cl_code", clCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        dataRow.setString("lb_code", lbCode);
        String lbName = "lb_code";
        // Constant first, but a null clLevType still throws on unboxing, so callers must pass a
        // value; 2 selects the external lb code column.
        if (2 == clLevType) {
            lbName = "ext_lb_code";
        }
        // Returns the other lbs in the same round group as the given lb (mmr2 excludes the lb
        // itself), skipping any lb already listed in mes_mo_sin_lb for the same org and mo.
        String sql = "select distinct  mml.org_code, mml.mo_code, mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty, mml" +
                ".wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr.rnd_grp " +
                "  from mes_mo_sdcl mms\n" +
                "  left join mes_mo_sdcl_lb mmsl on mmsl.org_code = mms.org_code and mmsl.sdcl_code = mms.sdcl_code\n" +
                "  left join mes_mo_rndlb mmr on mmr.lb_code = mmsl.${lb_code} and mmr.mo_code = mms.mo_code and mmr.org_code = " +
                "mms.org_code\n" +
                " left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.org_code = mms.org_code and mmr2.mo_code " +
                "= mms.mo_code and mmr2.lb_code != mmsl.${lb_code}\n" +
                " left join mes_mo_lb mml on mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code and mml.org_code = mmr2.org_code\n" +
                " where mms.org_code =:org_code and mms.cl_code =:cl_code and mms.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmsl.${lb_code} =:lb_code " +
                " and not exists" +
                " (select mmsl.lb_code from mes_mo_sin" +
                " mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mms.org_code" +
                " = mms2.org_code and mms.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)  ";

        // Column names cannot be bound as parameters, so the column is spliced in as text; lbName
        // is only ever the literal "lb_code" or "ext_lb_code".
        sql = sql.replace("${lb_code}", lbName);
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        return dataTable.getRows();
    }

    /**
     * 取当前实验批中最早的 lbwp_pbdate
     */
    private Date getFirstTfLbData(DataRow mesWpContext) {
        Date date = null;
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs",DataTable.class);
        // Keeps the earliest lbwp_pbdate across cur_lbs; with no rows the result is null.
        for(DataRow lbData : curLbDataTable.getRows()){
            if(date == null){
                date = lbData.getDate("lbwp_pbdate");
            }else{
                if(date.after(lbData.getDate("lbwp_pbdate"))){
                    date = lbData.getDate("lbwp_pbdate");
                }
            }
        }
        return date;
    }

	/**
	 * 条码工序进度提交
	 * 
	 * @param params
	 */
	public void updateWpProg(DataRow params) {
		// 检查
		DataRow rpInfo = checkHelper.checkData("mas_rp_hd", params, 1L);
		
		DataRow wpInfo = bsMoLbRpService.getFirstRpWPInfo(rpInfo);
		DataRow rpFirst = wpInfo.getObject("rp_info", DataRow.class);

		// 获取当前进度位置信息
		DataRow moWp = checkHelper.checkData("bs_mo_tpwp_mas", params,
				1L);
		// 检查条码信息
		DataRow lbRow = checkHelper.checkData("mes_mo_lb", rpInfo,
				1L);
		DataRow moInfo = checkHelper.checkData("bs_mo",
				params, 1L);

		// 更新工序进度
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");

		// 获取工艺路线
		List<DataRowImpl> wpList = masLbScanCheckService.getWpList(orgCode,
				moCode);

		// 获取当期条码合格履历信息(同MO)
		List<DataRowImpl> tpstruList = masLbScanCheckService.getTpstruList(
				orgCode, moCode, wpList);

		// 获取条码的提交工序信息
		 masLbScanCheckService.getLastClctWp(tpstruList, wpList);

		// The first position's record info is copied so its fields bind the query's named
		// parameters. lb_code is set from rp_lb_code.
		DataRow newWp = new DataRowImpl();
		newWp.addAll(rpFirst);
		newWp.setString("lb_code", rpInfo.getString("rp_lb_code"));
		// 判断 当前扫条码位置<=航检计划位置
		if (wpInfo.getLong("tp_seq") >= moWp.getLong("tp_seq")) {
			// 判断条码为同一工单且非本次条码,在此位置上(不需要在此位置上自检)，或者是 ：
			// 1) 批自检 2) 跳点提前报
			String sql = "select m.*,N'y' self_lbwp,a.is_ngdeal_wp,a.tp_seq from mes_mo_lbwp m\n"
					+ " left join bs_mo_tpwp a on m.mo_tpwp_id = a.mo_tpwp_id \n"
					+ " left join mes_mo_lbwp_mas b on m.lbwp_id = b.lbwp_id \n"
					+ " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and \n"
					+ " ((b.lb_work_type = 2 and m.mo_tpwp_id <>:mo_tpwp_id) or a.is_bat_qc = 'y' or a.is_tf_lb = 'y' \n"
					+ " or (b.lb_work_type = 3 and m.mo_tpwp_id = :mo_tpwp_id)) \n"
					+ " and b.rp_code is null and m.lbwp_pbdate <= :created_date\n"
					+ " order by  case when lbwp_pedate is not null then lbwp_pedate else lbwp_pbdate END desc, a.tp_seq desc, wp_rs desc";
			// Only rows without an rp_code are taken, with a start date no later than
			// created_date. Type 2 work rows at other steps, type 3 rows at this step, and batch
			// QC or early-report steps all qualify.
			DataTable table = masterDaoHelper.select(sql, newWp);

			// One change header is made per call. It is written as system-triggered and already
			// audited, with the same user and server time used for post and audit.
			DataRow mesMoLbclDto = DataRowImpl.create();
			mesMoLbclDto.setString("lbcl_id", uuidHelper.next());
			mesMoLbclDto.setString("org_code", params.getString("org_code"));
			mesMoLbclDto.setString("mo_code", params.getString("mo_code"));
			mesMoLbclDto.setString("lb_code", params.getString("lb_code"));
			mesMoLbclDto.setString("lbtype_code",
					lbRow.getString("lbtype_code"));
			mesMoLbclDto.setNumeric("lb_qty", lbRow.getNumeric("lb_qty"));
			mesMoLbclDto.setString("clb_mo_tpwp_id",
					wpInfo.getString("mo_tpwp_id"));
			mesMoLbclDto.setString("cle_mo_tpwp_id",
					moWp.getString("mo_tpwp_id"));
			mesMoLbclDto.setInt("cl_lau_type", 1); // 跳点类型:系统
			mesMoLbclDto.setString("cl_cause", messageHelper.get("mas.msg.0337")); // 跳点原因:系统自动更新
			mesMoLbclDto.setInt("lbcel_stat", 3); // 单据状态:已审核
			mesMoLbclDto.setString("post_by", requestHelper.getUser()
					.getUserCode());
			mesMoLbclDto.setDate("post_date",
					masterDaoHelper.getServerDateTime());
			mesMoLbclDto.setString("audit_by", requestHelper.getUser()
					.getUserCode());
			mesMoLbclDto.setDate("audit_date",
					masterDaoHelper.getServerDateTime());
			List<DataRow> mesMoLbclDtList = new ArrayList<DataRow>();
			mesMoLbclDto.setObject("mes_mo_lbcl_dts", mesMoLbclDtList);

			Map<String, String> map = new HashMap<String, String>();
			// Rows come newest first, by end date or else start date, then by position and result
			// descending. The map keeps only the first, newest row per wp_code, so each step's
			// counters are adjusted once per call.
			for (int i = 0; i < table.size(); i++) {
				DataRow wpCur = table.get(i);
				// 当期主表或变更表
				DataRow bsMoTpwpDataRow = null;
				// The 0L argument lets a missing row come back as null. The code then falls back
				// to an alter record of type 2 for the same step. If none is found, the empty row
				// has no is_ngdeal_wp and is treated as a non-NG step.
				DataRow nowWp = checkHelper.checkData("bs_mo_tpwp_mas", wpCur, 0L);
				if(null == nowWp){
					// 取原始进度是否有变更工序
					bsMoTpwpDataRow = DataRowImpl.create();
					String wpSql = "select * from bs_mo_tpwp_alter where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and alter_type = 2";
					DataTable dataTable = masterDaoHelper.select(wpSql, wpCur);
					if(dataTable.isNotEmpty()){
						DataRow bsMoTpwpAlterDataRow = dataTable.get(0);
						bsMoTpwpDataRow.addAll(bsMoTpwpAlterDataRow);
					}
				}else{
					bsMoTpwpDataRow = nowWp;
				}
				// 判断当前位置非为NG返工工序
				if (null != bsMoTpwpDataRow && !"y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))) {
					if (!map.containsKey(wpCur.getString("wp_code"))) {
						map.put(wpCur.getString("wp_code"), "y");
						if (!wpCur.getString("mo_tpwp_id").equals(
								rpInfo.getString("mo_tpwp_id"))) {
							// 非当前航检工序
							String wuCode = wpCur.getString("wu_code");
							DataRow bsMoProgWpDataRow = masLbScanCheckService
									.getWpProg(moInfo, wpCur, wuCode);
							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("lb_code",
									wpCur.getString("lb_code"));
							dataRow.setString("cl_mo_tpwp_id",
									wpCur.getString("mo_tpwp_id"));
							String clSql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n"
									+ " where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
							// The lookup runs before this call inserts its own detail row, so a
							// non-null result means this barcode was already recorded for this
							// step by an earlier change. In that case the first-pass count is left
							// as it is.
							DataRow mesMoLbclDtDataRow = masterDaoHelper
									.selectOne(clSql, dataRow);
							// The old_ values carry this row's key and the prior values read here.
							// They are passed with the new values to the update.
							DataRow updateBsMoProgWp = DataRowImpl.create();
							updateBsMoProgWp.setObject("old_org_code",
									bsMoProgWpDataRow.getObject("org_code"));
							updateBsMoProgWp.setObject("old_mo_code",
									bsMoProgWpDataRow.getObject("mo_code"));
							updateBsMoProgWp.setObject("old_seq",
									bsMoProgWpDataRow.getObject("seq"));
							BigDecimal wpClqty = rpInfo
									.getNumeric("rp_lb_qty");
							BigDecimal oldWpClQty = bsMoProgWpDataRow
									.getNumeric("wp_clqty");
							// Example: wp_tqty 100 and rp_lb_qty 5 give 95. The same quantity is
							// then added to wp_clqty, so 2 becomes 7.
							BigDecimal wpTqty = NumberUtils.subtract(
									bsMoProgWpDataRow.getNumeric("wp_tqty"),
									wpClqty);
							if (!wpCur.getString("mo_tpwp_id").equals(
									rpInfo.getString("mo_tpwp_id"))) {
								// 非当前工序
								updateBsMoProgWp.setObject("old_wp_tqty",
										bsMoProgWpDataRow.getObject("wp_tqty"));
								updateBsMoProgWp.setNumeric("wp_tqty", wpTqty);
							}
							// The result decides which counter is taken back. 1 lowers the passed
							// count, 0 lowers the scrap count, and an empty or other value changes
							// only the to-do and collected counts.
							if (wpCur.existsAndNotEmpty("wp_rs") && wpCur.getInt("wp_rs") == 1) {
								// 若没有跳点则扣减首次合格数
								if (null == mesMoLbclDtDataRow) {
									BigDecimal wpFpsqty = NumberUtils.subtract(
											bsMoProgWpDataRow
													.getNumeric("wp_fpsqty"),
											wpClqty);
									updateBsMoProgWp.setObject("old_wp_fpsqty",
											bsMoProgWpDataRow
													.getObject("wp_fpsqty"));
									updateBsMoProgWp.setNumeric("wp_fpsqty",
											wpFpsqty);
								}
								BigDecimal wpPsqty = NumberUtils.subtract(
										bsMoProgWpDataRow
												.getNumeric("wp_psqty"),
										wpClqty);
								updateBsMoProgWp.setObject("old_wp_psqty",
										bsMoProgWpDataRow.getObject("wp_psqty"));
								updateBsMoProgWp.setNumeric("wp_psqty",
										wpPsqty);
							} else if (wpCur.existsAndNotEmpty("wp_rs")&& wpCur.getInt("wp_rs") == 0) {
								// 扣减报废数
								BigDecimal wpNgqty = NumberUtils.subtract(
										bsMoProgWpDataRow
												.getNumeric("wp_ngqty"),
										wpClqty);
								updateBsMoProgWp.setObject("old_wp_ngqty",
										bsMoProgWpDataRow.getObject("wp_ngqty"));
								updateBsMoProgWp.setNumeric("wp_ngqty", wpNgqty);
							}
							updateBsMoProgWp.setObject("old_wp_clqty",
									oldWpClQty);
							updateBsMoProgWp.setNumeric("wp_clqty",
									NumberUtils.add(oldWpClQty, wpClqty));
							masterDaoHelper.updateTable("bs_mo_prog_wp",
									updateBsMoProgWp);
							DataRow mesMoLbClDtAdd = DataRowImpl.create();
							mesMoLbClDtAdd.setString("lbcl_id",
									mesMoLbclDto.getString("lbcl_id"));
							mesMoLbClDtAdd.setString("lb_code",
									params.getString("lb_code"));
							// The sequence is the 1-based index in the query result, not a running
							// count of inserted details. If rows 0 and 2 are recorded, they get 1
							// and 3.
							mesMoLbClDtAdd.setLong("cl_tpwp_seq", (i + 1));
							mesMoLbClDtAdd.setString("cl_mo_tpwp_id",
									wpCur.getString("mo_tpwp_id"));
							mesMoLbClDtAdd.setString("cl_dev_code",
									wpCur.getString("dev_code"));
							mesMoLbClDtAdd.setString("cl_wu_code",
									wpCur.getString("wu_code"));
							mesMoLbClDtAdd.setString("lbwp_id",
									wpCur.getString("lbwp_id"));
							masterDaoHelper
									.insertTable("mes_mo_lbcl_dt", mesMoLbClDtAdd);
							mesMoLbclDtList.add(mesMoLbClDtAdd);
						} else {
							// 当前航检工序
							String wuCode = wpCur.getString("wu_code");
							DataRow bsMoProgWpDataRow = masLbScanCheckService
									.getWpProg(moInfo, wpCur, wuCode);
							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("lb_code",
									wpCur.getString("lb_code"));
							dataRow.setString("cl_mo_tpwp_id",
									wpCur.getString("mo_tpwp_id"));
							String clSql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n"
									+ " where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
							masterDaoHelper
									.selectOne(clSql, dataRow);
							// For the position under inspection, only the collected count grows.
							// The to-do, passed and scrap counts are left unchanged.
							DataRow updateBsMoProgWp = DataRowImpl.create();
							updateBsMoProgWp.setObject("old_org_code",
									bsMoProgWpDataRow.getObject("org_code"));
							updateBsMoProgWp.setObject("old_mo_code",
									bsMoProgWpDataRow.getObject("mo_code"));
							updateBsMoProgWp.setObject("old_seq",
									bsMoProgWpDataRow.getObject("seq"));
							BigDecimal wpClqty = rpInfo
									.getNumeric("rp_lb_qty");
							BigDecimal oldWpClQty = bsMoProgWpDataRow
									.getNumeric("wp_clqty");

							updateBsMoProgWp.setObject("old_wp_clqty",
									oldWpClQty);
							updateBsMoProgWp.setNumeric("wp_clqty",
									NumberUtils.add(oldWpClQty, wpClqty));
							masterDaoHelper.updateTable("bs_mo_prog_wp",
									updateBsMoProgWp);
						} 
					} 
					// The loop stops after handling the step whose wp_code matches the target
					// position, so only steps from the newest record back to that position are
					// adjusted. This check sits inside the non-NG branch, so a matching NG rework
					// row does not stop the loop.
					if (wpCur.getString("wp_code").equals(
							moWp.getString("wp_code"))) {
						break;
					}
				}
			}
			// The header is inserted whenever this branch runs, even if no detail row was added.
			// Its list holds the details inserted above.
			masterDaoHelper.insertTable("mes_mo_lbcl",
					mesMoLbclDto);
		}
	}

	/**
	 * 航检时条码扣除累积数据并累积批自检跳过工序，或者重新提交时跳过数据。
	 * 
	 * @param params
	 */
	public void upRpWpProgCur(DataRow params) {
		// 检查
		DataRow rpInfo = checkHelper.checkData("mas_rp_hd", params, 1L);
		
		DataRow wpInfo = bsMoLbRpService.getFirstRpWPInfo(rpInfo);
		DataRow rpFirst = wpInfo.getObject("rp_info", DataRow.class);

		// 获取当前进度位置信息
		DataRow moWp = checkHelper.checkData("bs_mo_tpwp_mas", params,
				1L);
		// 检查条码信息
		 checkHelper.checkData("mes_mo_lb", rpInfo,
				1L);
		DataRow moInfo = checkHelper.checkData("bs_mo",
				params, 1L);

		// 判断 当前扫条码位置<=航检计划位置
		if (wpInfo.getLong("tp_seq") >= moWp.getLong("tp_seq")) {
			// 判断条码为同一工单且非本次条码,在此位置上(不需要在此位置上自检)，或者是 ：
			// 1) 批自检 2) 跳点提前报
			String sql = "select m.*,N'y' self_lbwp,a.is_ngdeal_wp,a.tp_seq from mes_mo_lbwp m\n"
					+ " left join bs_mo_tpwp a on m.mo_tpwp_id = a.mo_tpwp_id \n"
					+ " left join mes_mo_lbwp_mas b on m.lbwp_id = b.lbwp_id \n"
					+ " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and \n"
					+ " ((b.lb_work_type = 2 and m.mo_tpwp_id <>:mo_tpwp_id) or a.is_bat_qc = 'y' or a.is_tf_lb = 'y' \n"
					+ " or (b.lb_work_type = 3 and m.mo_tpwp_id = :mo_tpwp_id)) \n"
					+ " and b.rp_code is null and m.created_date <= :created_date \n"
					+ " order by  case when lbwp_pedate is not null then lbwp_pedate else lbwp_pbdate END desc,a.tp_seq desc, wp_rs desc";
			// Rows are matched with m.created_date instead of the start date, using the parameters
			// of the record header.
			DataTable table = masterDaoHelper.select(sql, rpInfo);

			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < table.size(); i++) {
				DataRow wpCur = table.get(i);
				if (!map.containsKey(wpCur.getString("wp_code"))) {
					map.put(wpCur.getString("wp_code"), "y");
					if (!wpCur.getString("mo_tpwp_id").equals(
							rpInfo.getString("mo_tpwp_id"))) {
						// 非当前航检工序
						String wuCode = wpCur.getString("wu_code");
						DataRow bsMoProgWpDataRow = masLbScanCheckService
								.getWpProg(moInfo, wpCur, wuCode);
						DataRow dataRow = DataRowImpl.create();
						dataRow.setString("lb_code", wpCur.getString("lb_code"));
						dataRow.setString("cl_mo_tpwp_id",
								wpCur.getString("mo_tpwp_id"));
						String clSql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n"
								+ " where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
						DataRow mesMoLbclDtDataRow = masterDaoHelper.selectOne(
								clSql, dataRow);
						DataRow updateBsMoProgWp = DataRowImpl.create();
						updateBsMoProgWp.setObject("old_org_code",
								bsMoProgWpDataRow.getObject("org_code"));
						updateBsMoProgWp.setObject("old_mo_code",
								bsMoProgWpDataRow.getObject("mo_code"));
						updateBsMoProgWp.setObject("old_seq",
								bsMoProgWpDataRow.getObject("seq"));
						BigDecimal wpClqty = rpInfo.getNumeric("rp_lb_qty");
						BigDecimal oldWpClQty = bsMoProgWpDataRow
								.getNumeric("wp_clqty");
						BigDecimal wpTqty = NumberUtils.subtract(
								bsMoProgWpDataRow.getNumeric("wp_tqty"),
								wpClqty);
						if (!wpCur.getString("mo_tpwp_id").equals(
								rpInfo.getString("mo_tpwp_id"))) {
							// 非当前工序
							updateBsMoProgWp.setObject("old_wp_tqty",
									bsMoProgWpDataRow.getObject("wp_tqty"));
							updateBsMoProgWp.setNumeric("wp_tqty", wpTqty);
						}
						// 1 lowers the passed count, and the first-pass count too when no earlier
						// change detail exists. 0 lowers the scrap count.
						if (wpCur.existsAndNotEmpty("wp_rs") && wpCur.getInt("wp_rs") == 1) {
							// 若没有跳点则扣减首次合格数
							if (null == mesMoLbclDtDataRow) {
								BigDecimal wpFpsqty = NumberUtils.subtract(
										bsMoProgWpDataRow
												.getNumeric("wp_fpsqty"),
										wpClqty);
								updateBsMoProgWp.setObject("old_wp_fpsqty",
										bsMoProgWpDataRow.getObject("wp_fpsqty"));
								updateBsMoProgWp.setNumeric("wp_fpsqty",
										wpFpsqty);
							}
							BigDecimal wpPsqty = NumberUtils.subtract(
									bsMoProgWpDataRow.getNumeric("wp_psqty"),
									wpClqty);
							updateBsMoProgWp.setObject("old_wp_psqty",
									bsMoProgWpDataRow.getObject("wp_psqty"));
							updateBsMoProgWp.setNumeric("wp_psqty", wpPsqty);
						} else if (wpCur.existsAndNotEmpty("wp_rs")&& wpCur.getInt("wp_rs") == 0) {
							// 扣减报废数
							BigDecimal wpNgqty = NumberUtils.subtract(
									bsMoProgWpDataRow.getNumeric("wp_ngqty"),
									wpClqty);
							updateBsMoProgWp.setObject("old_wp_ngqty",
									bsMoProgWpDataRow.getObject("wp_ngqty"));
							updateBsMoProgWp.setNumeric("wp_ngqty", wpNgqty);
						}
						updateBsMoProgWp.setObject("old_wp_clqty", oldWpClQty);
						updateBsMoProgWp.setNumeric("wp_clqty",
								NumberUtils.add(oldWpClQty, wpClqty));
						masterDaoHelper.updateTable("bs_mo_prog_wp",
								updateBsMoProgWp);
					} else {
						// 当前航检工序
						String wuCode = wpCur.getString("wu_code");
						DataRow bsMoProgWpDataRow = masLbScanCheckService
								.getWpProg(moInfo, wpCur, wuCode);
						DataRow dataRow = DataRowImpl.create();
						dataRow.setString("lb_code", wpCur.getString("lb_code"));
						dataRow.setString("cl_mo_tpwp_id",
								wpCur.getString("mo_tpwp_id"));
						String clSql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n"
								+ " where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
						masterDaoHelper.selectOne(
								clSql, dataRow);
						DataRow updateBsMoProgWp = DataRowImpl.create();
						updateBsMoProgWp.setObject("old_org_code",
								bsMoProgWpDataRow.getObject("org_code"));
						updateBsMoProgWp.setObject("old_mo_code",
								bsMoProgWpDataRow.getObject("mo_code"));
						updateBsMoProgWp.setObject("old_seq",
								bsMoProgWpDataRow.getObject("seq"));
						BigDecimal wpClqty = rpInfo.getNumeric("rp_lb_qty");
						BigDecimal oldWpClQty = bsMoProgWpDataRow
								.getNumeric("wp_clqty");

						updateBsMoProgWp.setObject("old_wp_clqty", oldWpClQty);
						updateBsMoProgWp.setNumeric("wp_clqty",
								NumberUtils.add(oldWpClQty, wpClqty));
						masterDaoHelper.updateTable("bs_mo_prog_wp",
								updateBsMoProgWp);
					} // end if
				} // end if
				// Stop after the target position's wp_code. Here the check runs for every row,
				// including rows already skipped by the map.
				if (wpCur.getString("wp_code").equals(
						moWp.getString("wp_code"))) {
					break;
				}
			}
		}
	}

	public void jobBoxLb(DataRow params) {
		// 未开启作业箱
		if (!params.exists("job_list")) {
			return;
		}
		Date curDate = this.masterDaoHelper.getServerDateTime();
		DataTable jobTable = params.getObject("job_list", DataTable.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		for (int i = 0; i < jobTable.size(); i++) {
			DataRow jobDt = jobTable.get(i);
			// 作业数量
			BigDecimal jobPassQty = jobDt.getNumeric("lbwp_pass_qty");
			BigDecimal jobBadQty = jobDt.getNumeric("lbwp_bad_qty");
			BigDecimal jobIwQty = jobDt.getNumeric("lbwp_iw_qty");
			BigDecimal jobPwQty = jobDt.getNumeric("lbwp_pw_qty");
			BigDecimal jobQcQty = jobDt.getNumeric("lbwp_qc_qty");
			BigDecimal nowJobQty = jobDt.getNumeric("lbwp_now_job_qty");
			BigDecimal jobReportQty = NumberUtils.add(jobPassQty, jobBadQty, jobIwQty, jobPwQty, jobQcQty);
			BigDecimal newUnCmpQty = BigDecimal.ZERO;
			String isFinish = "n";
			DataRow masMoJobDtTemp = null;
			// 作业箱记录
			if (!jobDt.exists("cur_job_lb") || !"y".equals(moInfo.getString("use_job_lb"))
					|| wpInfo.getString("is_tf_lb").equals("y")
					|| 2 == wpInfo.getInt("wp_kind")) {
				// 判断工单批是否完工
				if (NumberUtils.lessEqual(jobDt.getNumeric("uncmp_qty"), jobReportQty)) {
					isFinish = "y";
				}
			} else {
				// 报工作业箱
				DataTable lbList = jobDt.getObject("cur_job_lb", DataTable.class);
				for (int j = 0; j < lbList.size(); j++) {
					DataRow lb = lbList.get(j);
					DataRow lbUp = new DataRowImpl();
					DataRow lbKey = new DataRowImpl();
					lbKey.setString("org_code", lb.getString("org_code"));
					lbKey.setString("mo_job_dt_code", jobDt.getString("mo_job_dt_code"));
					lbKey.setString("lb_code", lb.getString("lb_code"));
					DataRow jobLbRow = this.checkHelper.checkData("mas_mo_job_lb", lbKey, 1L);
					BigDecimal passQty = lb.getNumeric("lbwp_pass_qty");
					BigDecimal badQty = lb.getNumeric("lbwp_bad_qty");
					BigDecimal iwQty = lb.getNumeric("lbwp_iw_qty");
					BigDecimal pwQty = lb.getNumeric("lbwp_pw_qty");
					BigDecimal qcQty = lb.getNumeric("lbwp_qc_qty");
					BigDecimal reportQty = NumberUtils.add(passQty, badQty, iwQty, pwQty, qcQty);
					lbUp.setObject("real_stime", curDate);
					// lb_cmp_qty accumulates on the stored mas_mo_job_lb row. The other counters
					// below accumulate on the values in the input lb row.
					lbUp.setObject("lb_cmp_qty", NumberUtils.add(jobLbRow.getNumeric("lb_cmp_qty"), reportQty));
					lbUp.setObject("pass_qty", NumberUtils.add(lb.getNumeric("pass_qty"), passQty));
					lbUp.setObject("iw_qty", NumberUtils.add(lb.getNumeric("iw_qty"), iwQty));
					lbUp.setObject("pw_qty", NumberUtils.add(lb.getNumeric("pw_qty"), pwQty));
					lbUp.setObject("qc_qty", NumberUtils.add(lb.getNumeric("qc_qty"), qcQty));
					lbUp.setObject("ng_qty", NumberUtils.add(lb.getNumeric("ng_qty"), badQty));
					lbUp.setObject("lb_uncmp_qty", NumberUtils.subtract(lb.getNumeric("lb_uncmp_qty"), reportQty));

					// The current box quantity is cleared only when it is positive, and the old
					// value is kept beside it.
					if (NumberUtils.greater(lb.getNumeric("now_lb_job_qty"), BigDecimal.ZERO)) {
						lbUp.setObject("now_lb_job_qty", Integer.valueOf(0));
						lbUp.setObject("old_now_lb_job_qty", lb.getObject("now_lb_job_qty"));
					}
					// This writes mo_code and org_code into the caller's box row so it can serve
					// as the key for the mes_mo_lb_mas lookup.
					lb.setString("mo_code", jobDt.getString("mo_code"));
					lb.setString("org_code", jobDt.getString("org_code"));
					DataRow lbInfo = this.checkHelper.checkData("mes_mo_lb_mas", lb, 1L);
					boolean jobEnd = false;
					// A box is finished when its flow state is 1 or its pass quantity has reached
					// lb_qty.
					if (1 == lbInfo.getInt("wp_flow_stat")
							|| NumberUtils.lessEqual(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"))) {
						jobEnd = true;
					}
					if (jobEnd) {
						lbUp.setObject("lb_uncmp_qty", BigDecimal.ZERO);
						// A finished box contributes its whole remaining quantity from the input
						// row. An open box contributes only this report.
						newUnCmpQty = NumberUtils.add(newUnCmpQty, lb.getNumeric("lb_uncmp_qty"));
					} else {
						newUnCmpQty = NumberUtils.add(newUnCmpQty, reportQty);
					}
					if (jobEnd) {
						lbUp.setObject("lb_job_stat", Integer.valueOf(3));
					} else {
						lbUp.setObject("lb_job_stat", Integer.valueOf(2));
					}
					if (jobEnd) {
						lbUp.setObject("real_etime", curDate);
						lbUp.setObject("old_real_etime", lb.getObject("real_etime"));
					}
					lbUp.setObject("old_lb_cmp_qty", lb.getObject("lb_cmp_qty"));
					lbUp.setObject("old_pass_qty", lb.getObject("pass_qty"));
					lbUp.setObject("old_iw_qty", lb.getObject("iw_qty"));
					lbUp.setObject("old_pw_qty", lb.getObject("pw_qty"));
					lbUp.setObject("old_qc_qty", lb.getObject("qc_qty"));
					lbUp.setObject("old_ng_qty", lb.getObject("ng_qty"));
					lbUp.setObject("old_lb_uncmp_qty", lb.getObject("lb_uncmp_qty"));
					lbUp.setObject("old_lb_job_stat", lb.getObject("lb_job_stat"));
					lbUp.setObject("old_real_stime", lb.getObject("real_stime"));

					lbUp.setObject("old_lb_code", lb.getObject("lb_code"));
					lbUp.setObject("old_mo_job_dt_code", lb.getObject("mo_job_dt_code"));
					lbUp.setObject("old_org_code", lb.getObject("org_code"));

					BigDecimal ngQtyTemp = lb.getNumeric("ng_qty");
					BigDecimal iwQtyTemp = lb.getNumeric("iw_qty");
					BigDecimal pwQtyTemp = lb.getNumeric("pw_qty");
					BigDecimal lbQtyTemp = lbInfo.getNumeric("lb_qty");
					BigDecimal lbJobQty = NumberUtils.add(lbQtyTemp, pwQtyTemp, iwQtyTemp, ngQtyTemp);
					lbUp.setObject("old_lb_job_qty", lb.getObject("lb_job_qty"));
					lbUp.setObject("lb_job_qty", lbJobQty);
					lbUp.setObject("old_lb_uncmp_qty", lb.getObject("lb_uncmp_qty"));
					BigDecimal lbCmpQty = lb.getNumeric("lb_cmp_qty");
					// This replaces the lb_uncmp_qty set at 82 and 97, so the stored value is
					// always lb_job_qty minus the input lb_cmp_qty. For example, lb_qty 100 + pw 2
					// + iw 1 + ng 3 = 106, and 106 - 40 completed leaves 66.
					lbUp.setObject("lb_uncmp_qty", NumberUtils.subtract(lbJobQty, lbCmpQty));
					// Only the last box of the loop survives here. The job_qty adjustment at 191
					// therefore reflects that box alone.
					masMoJobDtTemp = new DataRowImpl();
					masMoJobDtTemp.addAll(lbUp);
					this.masterDaoHelper.updateTable("mas_mo_job_lb", lbUp);
				}
				// 判断作业批量是否完工
				String lbSql = "select 1 from mas_mo_job_lb where mo_job_dt_code=:mo_job_dt_code\n and org_code=:org_code and lb_job_stat <> 3 ";

				// This must run after the box updates above. The job counts as finished only when
				// none of its boxes is left with lb_job_stat other than 3.
				if(!this.masterDaoHelper.hasData(lbSql, jobDt))
				{
					isFinish = "y";
				}
			}
			DataRow jobUp = new DataRowImpl();
			//累计完工数量
			jobUp.setObject("cmp_qty", NumberUtils.add(jobDt.getNumeric("cmp_qty"), jobReportQty));
			if (!jobDt.exists("cur_job_lb") || !"y".equals(moInfo.getString("use_job_lb"))
					|| wpInfo.getString("is_tf_lb").equals("y")
					|| 2 == wpInfo.getInt("wp_kind")) {
				//累计未完工数量
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), jobReportQty));
			} else {
				//累计未完工数量
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), newUnCmpQty));
			}
			
			
			jobUp.setObject("pass_qty", NumberUtils.add(jobDt.getNumeric("pass_qty"), jobPassQty));
			jobUp.setObject("ng_qty", NumberUtils.add(jobDt.getNumeric("ng_qty"), jobBadQty));
			jobUp.setObject("iw_qty", NumberUtils.add(jobDt.getNumeric("iw_qty"), jobIwQty));
			jobUp.setObject("pw_qty", NumberUtils.add(jobDt.getNumeric("pw_qty"), jobPwQty));
			jobUp.setObject("qc_qty", NumberUtils.add(jobDt.getNumeric("qc_qty"), jobQcQty));
			// The first report stamps the start time and status 3. If the job also finishes, line
			// 176 runs later and status 4 wins.
			if (jobDt.existsAndIsEmpty("real_stime")) {
				jobUp.setObject("real_stime", curDate);
				jobUp.setObject("old_real_stime", jobDt.getObject("real_stime"));
				jobUp.setObject("job_dt_stat", Integer.valueOf(3));
				jobUp.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
			}
			if ("y".equals(isFinish)) {
				jobUp.setObject("real_etime", curDate);
				jobUp.setObject("old_real_etime", jobDt.getObject("real_etime"));

				jobUp.setObject("job_dt_stat", Integer.valueOf(4));
				jobUp.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
			}

			jobUp.setObject("old_cmp_qty", jobDt.getObject("cmp_qty"));
			jobUp.setObject("old_uncmp_qty", jobDt.getObject("uncmp_qty"));
			jobUp.setObject("old_pass_qty", jobDt.getObject("pass_qty"));
			jobUp.setObject("old_ng_qty", jobDt.getNumeric("ng_qty"));
			jobUp.setObject("old_iw_qty", jobDt.getNumeric("iw_qty"));
			jobUp.setObject("old_pw_qty", jobDt.getNumeric("pw_qty"));
			jobUp.setObject("old_qc_qty", jobDt.getNumeric("qc_qty"));
			jobUp.setObject("old_now_job_qty", jobDt.getObject("now_job_qty"));

			jobUp.setObject("old_mo_job_dt_code", jobDt.getObject("mo_job_dt_code"));
			jobUp.setObject("old_org_code", jobDt.getObject("org_code"));
			if (null != masMoJobDtTemp) {
				BigDecimal jobQty = jobDt.getNumeric("job_qty");
				if (masMoJobDtTemp.existsAndNotEmpty("lb_job_qty")) {
					BigDecimal oldLbJobQty = masMoJobDtTemp.getNumeric("old_lb_job_qty");
					BigDecimal lbJobQty = masMoJobDtTemp.getNumeric("lb_job_qty");
					jobUp.setObject("old_job_qty", jobQty);
					// job_qty shrinks by how much the box job quantity dropped. For example, 500 -
					// (110 - 106) = 496.
					jobUp.setObject("job_qty", NumberUtils.subtract(jobQty,
							NumberUtils.subtract(oldLbJobQty, lbJobQty)));
				}
				BigDecimal cmpQty = jobUp.getNumeric("cmp_qty");
				BigDecimal tempJobQty = jobUp.notExistsOrIsEmpty("job_qty") ? jobDt.getNumeric("job_qty") : jobUp.getNumeric("job_qty");
				jobUp.setObject("old_uncmp_qty", jobDt.getObject("uncmp_qty"));
				// This overrides the uncmp_qty from 154 or 157 whenever a box was processed:
				// job_qty minus the new cmp_qty.
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(tempJobQty, cmpQty));
			}


			//更新批预计当前作业数量
			if(params.existsAndNotEmpty("last_current_lb_log"))
			{
				DataTable lastCurrentLbLog = params.getObject("last_current_lb_log",DataTable.class);
				if (lastCurrentLbLog.size() >= 1) {
					DataRow dataRow = lastCurrentLbLog.get(0);
					if(1 == dataRow.getInt("lb_work_type"))
					{
						// This subtracts start_job_qty, falling back to lbwp_now_job_qty. For
						// example, 50 - 20 leaves now_job_qty 30. It also replaces old_now_job_qty
						// from 187.
						BigDecimal tempQty =  dataRow.existsAndNotEmpty("start_job_qty") ? dataRow.getNumeric("start_job_qty") : nowJobQty;
						BigDecimal nowJobQty1 = jobDt.getNumeric("now_job_qty");
						jobUp.setObject("old_now_job_qty", nowJobQty1);
						jobUp.setObject("now_job_qty",  NumberUtils.subtract(jobDt.getNumeric("now_job_qty"), tempQty));
					}
				}
			}

			// The job detail is written before the plan check at 230, so that query already sees
			// this row's new status.
			this.masterDaoHelper.updateTable("mas_mo_job_dt", jobUp);

			DataRow job = new DataRowImpl();
			DataRow jobInfo = jobDt.getObject("job_info", DataRow.class);
			String isUpdate = "n";
			// 判断计划是否完工
			if ("y".equals(isFinish)) {
				// The plan is complete only when no detail row is still in status 1, 2 or 3.
				String dtSql = "select 1 from mas_mo_job_dt where mo_job_code=:mo_job_code\n and org_code=:org_code and job_dt_stat in (1,2,3) ";

				if (!this.masterDaoHelper.hasData(dtSql, jobDt)) {
					job.setObject("mo_job_stat", Integer.valueOf(3));
					// The previous plan status is recorded as 2 regardless of what jobInfo holds.
					job.setObject("old_mo_job_stat", Integer.valueOf(2));
					job.setObject("real_etime", curDate);
					job.setObject("old_real_etime", jobInfo.getObject("real_etime"));
					isUpdate = "y";
				}
			}
			// The plan start time is set only once, on the first report.
			if (jobInfo.existsAndIsEmpty("real_stime")) {
				job.setObject("real_stime", curDate);
				job.setObject("old_real_stime", jobInfo.getObject("real_stime"));
				isUpdate = "y";
			}
			if ("y".equals(isUpdate)) {
				job.setObject("old_org_code", jobInfo.getObject("org_code"));
				job.setObject("old_mo_job_code", jobInfo.getObject("mo_job_code"));
				this.masterDaoHelper.updateTable("mas_mo_job", job);
			}
		}
	}

	/**
	 * 工单批自动入库
	 * 
	 * @param params org_code[组织编码]
	 * @param params mo_code[工单批编码]
	 * @param params cur_lbs[本次作业的批]:{{lb_code:批次编码}}
	 * */
	public void moInStore(DataRow params) {
		this.checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3L);
		Date curDate = this.masterDaoHelper.getServerDateTime();
		String tpSql = "select auto_in,autoin_store_code from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \nand tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
		DataRow tpInfo = this.masterDaoHelper.selectOne(tpSql, params);
		// Nothing is stored when the order has no template row or auto_in is not "y".
		if (null == tpInfo) {
			return;
		}
		if (!"y".equals(tpInfo.getString("auto_in"))) {
			return;
		}
		// cur_lbs must hold at least one row. Its first row is the bind source for the query
		// below, so it must carry mo_code and org_code.
		DataTable lbList = params.getObject("cur_lbs", DataTable.class);
		List<String> lbs = new ArrayList<>(16);
		for (int i = 0; i < lbList.size(); i++) {
			lbs.add(lbList.get(i).getString("lb_code"));
		}
		DataRow lbRow = lbList.get(0);
		lbRow.setObject("lb_list", lbs);
		if ("y".equals(tpInfo.getString("auto_in"))) {
			String storeCode = tpInfo.getString("autoin_store_code");
			// A transferred box is replaced by its new_lb_code from mes_mo_tflb. Boxes that were
			// not transferred are taken as they are.
			String lbSql = " select a.lbtype_code,a.org_code,a.mo_code,a.lb_code,a.lb_qty,b.phase_code,b.prod_sku_code\n,a.pallet_code,a.wp_rs,a.is_cpx_pack,a.is_wp_cmp \n  from mes_mo_lb a\n left join bs_mo b on a.mo_code = b.mo_code and a.org_code = b.org_code \n where a.mo_code =:mo_code and a.org_code =:org_code and a.lb_code in(\n  select new_lb_code from mes_mo_tflb where lb_code in (:lb_list)\n and mo_code =:mo_code and org_code =:org_code union all \n select lb_code from mes_mo_lb where lb_code in (:lb_list) \n  and mo_code =:mo_code and org_code =:org_code and is_tf_lb = 'n' )";

			DataTable table = this.masterDaoHelper.select(lbSql, lbRow);
			if (table.isEmpty()) {
				return;
			}
			boolean isCpxPack = false;
			// If any row is a composite pack, every row goes through the per-pack branch.
			List<DataRowImpl> list = table.stream().filter(res->"y".equals(res.getString("is_cpx_pack"))).collect(Collectors.toList());
			if(!list.isEmpty())  isCpxPack = true;

			// Only the first row's is_wp_cmp decides whether anything is stored, and only its
			// phase_code selects mesp0102.
			if ("y".equals(table.get(0).getString("is_wp_cmp"))) {
				String mesp0102 = this.bsPhasePrmService.getString(params.getString("org_code"),
						table.get(0).getString("phase_code"), "mesp0102", false);
				DataRow code = new DataRowImpl();
				code.setString("org_code", params.getString("org_code"));
				code.setString("dn_rule_code", "MES_MO_SIN_CODE");
				// One receipt code is created up front and shared by every line and by the header.
				String sinCode = this.bsService.createCode(code);
				BigDecimal sumQty = BigDecimal.ZERO;
				for (int i = 0; i < table.size(); i++) {
					DataRow tableRow = table.get(i);
					//合成包：按包内原批次入库
					if(isCpxPack)
					{
						String subSql = " select a.lbtype_code,a.org_code,a.mo_code,a.lb_code,a.lb_qty,b.phase_code,b.prod_sku_code\n,a.pallet_code,a.wp_rs,a.is_cpx_pack,a.is_wp_cmp \n  from mes_mo_lb a\n left join bs_mo b on a.mo_code = b.mo_code and a.org_code = b.org_code \n where a.new_lb_code =:lb_code and a.org_code =:org_code ";
						// The original boxes inside a pack are those whose new_lb_code is the pack
						// code. ext_lb_code then records the pack.
						DataTable lbRows = this.masterDaoHelper.select(subSql, tableRow);
						for (int j = 0; j < lbRows.size(); j++) {
							DataRow lbCur = lbRows.get(j);
							DataRow sinLb = new DataRowImpl();
							sinLb.setObject("org_code", params.getObject("org_code"));
							sinLb.setObject("sin_code", sinCode);
							sinLb.setObject("lb_code", lbCur.getObject("lb_code"));
							sinLb.setObject("lb_qty", lbCur.getObject("lb_qty"));
							sinLb.setObject("lbtype_code", lbCur.getObject("lbtype_code"));
							sinLb.setObject("lb_lpn_type", Integer.valueOf(1));
							sinLb.setObject("sku_code", lbCur.getObject("prod_sku_code"));
							sinLb.setObject("pallet_code", lbCur.getObject("pallet_code"));
							sinLb.setObject("wp_rs", lbCur.getObject("wp_rs"));
							sinLb.setObject("mo_code", lbCur.getObject("mo_code"));
							sinLb.setObject("ext_lb_code", tableRow.getObject("lb_code"));
							sinLb.setObject("extlb_lpn_type", Integer.valueOf(1));
							sinLb.setObject("extlbtype_code", tableRow.getObject("lbtype_code"));
							this.masterDaoHelper.insertTable("mes_mo_sin_lb", sinLb);
						}
					}
					else{
						DataRow sinLb = new DataRowImpl();
						sinLb.setObject("org_code", params.getObject("org_code"));
						sinLb.setObject("sin_code", sinCode);
						sinLb.setObject("lb_code", tableRow.getObject("lb_code"));
						sinLb.setObject("lb_qty", tableRow.getObject("lb_qty"));
						sinLb.setObject("lbtype_code", tableRow.getObject("lbtype_code"));
						sinLb.setObject("lb_lpn_type", Integer.valueOf(1));
						sinLb.setObject("sku_code", tableRow.getObject("prod_sku_code"));
						sinLb.setObject("pallet_code", tableRow.getObject("pallet_code"));
						sinLb.setObject("wp_rs", tableRow.getObject("wp_rs"));
						sinLb.setObject("mo_code", tableRow.getObject("mo_code"));
						this.masterDaoHelper.insertTable("mes_mo_sin_lb", sinLb);
					}

					// The header total sums the top-level rows, so for composite packs it counts
					// pack quantities rather than inner boxes.
					sumQty = NumberUtils.add(sumQty, tableRow.getNumeric("lb_qty"));
				}
				DataRow sinInfo = new DataRowImpl();
				sinInfo.setObject("org_code", params.getObject("org_code"));
				sinInfo.setObject("sin_code", sinCode);
				sinInfo.setObject("mo_code", params.getObject("mo_code"));
				// A logged-in user is required here.
				sinInfo.setObject("sin_user", this.requestHelper.getUser().getUserCode());
				sinInfo.setObject("sin_date", curDate);
				sinInfo.setObject("sin_lb_qty", sumQty);
				sinInfo.setObject("ro_type_code", mesp0102);
				sinInfo.setObject("store_code", storeCode);
				sinInfo.setObject("sin_stat", Integer.valueOf(1));
				this.masterDaoHelper.insertTable("mes_mo_sin", sinInfo);
			}
		}
	}
}
