/*
 * Validates and performs the cancellation of work-step scans on labels of a manufacturing order,
 * and also lists past cancellations and undoes RP merges. The scan path runs a chain of pre-checks
 * that fills the request row, including a call to checkLb. The submit path calls checkLb again,
 * then sends each label in cur_lbs to a submit service together with one shared cancel record.
 * When a label is a cpx pack, copies of the same label code in other orders are checked and
 * revoked first. rpMergeLb either updates step progress directly or builds a revoke context and
 * re-enters submitLb, so the context row is the shared state throughout.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasRevokeWpScanService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    @Autowired
    private MasLbScanSubmitService masLbScanSubmitService;

    @Autowired
    private MasLbScanRpSubmitService masLbScanRpSubmitService;

    /**
     * Used only by rpMergeLb, to fetch the first RP work-step info of an RP header.
     */
    @Autowired
    protected BsMoLbRpService bsMoLbRpService;


    /**
     * Stamps report_work_type 11 and wp_type 9 over any caller values before delegating, so every
     * check made through here runs as a cancel. submitLb and disHtml ignore the returned row and
     * read what they need, such as cur_lbs and mo_info, from the context afterward.
     */
    public DataRow checkLb(DataRow mesWpContext) {
        //按取消作业类型校验
        mesWpContext.setInt("report_work_type", 11);
        mesWpContext.setInt("wp_type", 9);
        return masLbScanCheckService.check(mesWpContext);
    }

    /**
     * 取消
     */
    public DataRow submitLb(DataRow mesWpContext) {
        // Fails before any data is read or written if org_code, cur_lbs, revoke_wp_code or mo_code
        // is absent.
        checkHelper.checkParams(mesWpContext, new String[]{"org_code", "cur_lbs", "revoke_wp_code", "mo_code"}, 3L);
        //不按批取消
        mesWpContext.setString("is_lbwp_by_grp", "n");
        // Only RP-merge calls carry rp_info. For a cpx pack label, the step rows matching the RP
        // work step are attached to it as wp_id_list before the check runs.
        if (mesWpContext.existsAndNotEmpty("rp_info")) {
            DataRow firstRpInfo = mesWpContext.getObject("rp_info", DataRow.class);
            DataRow lbInfo = checkHelper.checkData("mes_mo_lb", mesWpContext, 0L);
            if (lbInfo.getString("is_cpx_pack").equals("y")) {
                DataRow check = new DataRowImpl();
                check.setString("org_code", firstRpInfo.getString("org_code"));
                check.setString("wp_code", firstRpInfo.getString("rp_wp_code"));
                check.setString("lb_code", lbInfo.getString("lb_code"));
                // The subquery collects every order that holds this label code, so the result can
                // hold one bs_mo_tpwp row per such order whose wp_code equals the RP step.
                String moProgSql = "select global_id, mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, created_by, created_date, updated_by, updated_date, wp_work_type, is_auto_scrap, rp_scrap_times, data_trans_type, smt_subqty_type, lbwp_dpart_dtsrc, lbwp_max_dpart, lbwp_min_dpart from bs_mo_tpwp where mo_code in(select mo_code from mes_mo_lb where lb_code=:lb_code)\n" +
                        "and org_code =:org_code and wp_code =:wp_code ";
                DataTable wpTable = masterDaoHelper.select(moProgSql, check);
                firstRpInfo.setObject("wp_id_list", wpTable);
            }
        }
        //重新查一次取消信息
        checkLb(mesWpContext);
        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow mesMoLbclDataRow = DataRowImpl.create();
        // One cancel record, with cl_lau_type 2, is shared by every revoke call below, including
        // those for labels of other orders.
        mesMoLbclDataRow.setInt("cl_lau_type", 2);
        if (mesWpContext.existsAndNotEmpty("cl_cause")) {
            mesMoLbclDataRow.setString("cl_cause", mesWpContext.getString("cl_cause"));
        }
        // Merge data is carried only for RP-merge cancels, which is how rpMergeLb passes the
        // original RP step and RP info down to the submit services.
        if (mesWpContext.existsAndNotEmpty("is_rp_merge")) {
            mesMoLbclDataRow.setString("is_rp_merge", mesWpContext.getString("is_rp_merge"));
            mesMoLbclDataRow.setObject("rp_wp_info", mesWpContext.getObject("rp_wp_info"));
            mesMoLbclDataRow.setObject("rp_info", mesWpContext.getObject("rp_info"));
        }
        if (mesWpContext.existsAndNotEmpty("wu_code")) {
            mesMoLbclDataRow.setString("wu_code", mesWpContext.getString("wu_code"));
        }

        // Rework cancel: the target step comes from mes_lb_tpwp_mes by lb_tp_id, order and revoke
        // step. Each label goes through the RP submit service, and the method returns without
        // reaching the cpx handling.
        if ("y".equals(mesWpContext.getString("is_rework"))) {
            //返工工序
            mesMoLbclDataRow.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));
            DataRow targetBsMoTpwp = DataRowImpl.create();
            targetBsMoTpwp.setString("lb_tp_id", mesWpContext.getString("lb_tp_id"));
            targetBsMoTpwp.setString("mo_code", mesWpContext.getString("mo_code"));
            targetBsMoTpwp.setString("wp_code", mesWpContext.getString("revoke_wp_code"));
            targetBsMoTpwp = checkHelper.checkData("mes_lb_tpwp_mes", targetBsMoTpwp, 1L);
            for (DataRow mesMoLbDataRow : curLbs.getRows()) {
                masLbScanRpSubmitService.lbRevokeByGrps(mesMoLbclDataRow, moInfo, mesMoLbDataRow, targetBsMoTpwp);
            }
            return mesWpContext;
        } else if (mesWpContext.existsAndNotEmpty("isrp_tpwp") && "y".equals(mesWpContext.getString("isrp_tpwp"))) {
            masLbScanCheckService.check(mesWpContext);
            masLbScanRpSubmitService.masLbRevoke(mesWpContext);
            return mesWpContext;
        } else {
            //查询目标工序
            DataRow targetBsMoTpwp = DataRowImpl.create();
            targetBsMoTpwp.setString("org_code", mesWpContext.getString("org_code"));
            targetBsMoTpwp.setString("mo_code", mesWpContext.getString("mo_code"));
            targetBsMoTpwp.setString("wp_code", mesWpContext.getString("revoke_wp_code"));
            targetBsMoTpwp = checkHelper.checkData("bs_mo_tpwp_mes", targetBsMoTpwp, 1L);
            for (DataRow mesMoLbDataRow : curLbs.getRows()) {
                // For a cpx pack label, finds rows in the same org with the same label code and
                // label type under a different order that are still cpx and not is_tf_lb. Each
                // such row is handled before the label itself.
                if ("y".equals(mesMoLbDataRow.getString("is_cpx_pack"))) {
                    // The current step of the scanned label, used only to compare wp_code with
                    // each linked copy.
                    DataRow currentBsMoTpwp = mesWpContext.getObject("lbwp_info", DataRow.class);

                    String sql = "select global_id, org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, remark, created_by, created_date, updated_by, updated_date, org_lb_code, is_third_print, next_wp_code from mes_mo_lb\n" +
                            " where org_code =:org_code and mo_code !=:mo_code and lb_code =:lb_code and lbtype_code =:lbtype_code and is_cpx_pack = 'y' and is_tf_lb = 'n'";
                    DataTable dataTable = masterDaoHelper.select(sql, mesMoLbDataRow);
                    if (dataTable.isNotEmpty()) {
                        for (DataRow otherMesMoLb : dataTable.getRows()) {
                            // A linked copy with an empty mo_tpwp_id has no step to revoke, so
                            // only its cpx flag is set to n, keyed by its old org, order, label
                            // code and flag.
                            if (otherMesMoLb.existsAndIsEmpty("mo_tpwp_id")) {
                                DataRow updateMesMoLb = DataRowImpl.create();
                                updateMesMoLb.setObject("old_org_code", otherMesMoLb.getObject("org_code"));
                                updateMesMoLb.setObject("old_mo_code", otherMesMoLb.getObject("mo_code"));
                                updateMesMoLb.setObject("old_lb_code", otherMesMoLb.getObject("lb_code"));
                                updateMesMoLb.setObject("old_is_cpx_pack", otherMesMoLb.getObject("is_cpx_pack"));
                                updateMesMoLb.setObject("is_cpx_pack", "n");
                                masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);
                            } else {
                                // Otherwise the copy's current step must share the scanned label's
                                // wp_code. For example, if the scanned label sits at step A and
                                // the copy at step B, mes.msg.0525 is thrown with the copy's label
                                // code and the whole submit stops.
                                sql = "select global_id, mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, created_by, created_date, updated_by, updated_date, wp_work_type, is_auto_scrap, rp_scrap_times, data_trans_type, smt_subqty_type, lbwp_dpart_dtsrc, lbwp_max_dpart, lbwp_min_dpart from bs_mo_tpwp\n" +
                                        " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
                                DataRow otherBsMoTpwp = masterDaoHelper.selectOne(sql, otherMesMoLb);
                                if (!otherBsMoTpwp.getString("wp_code").equals(currentBsMoTpwp.getString("wp_code"))) {
                                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0525", new Object[]{otherMesMoLb.getString("lb_code")}));
                                }
                                // Builds a minimal context for the other order holding only that
                                // label. It copies wp_type (9 after checkLb) and is_lbwp_by_grp,
                                // then calls check directly, so report_work_type is not stamped on
                                // it.
                                DataRow otherContext = DataRowImpl.create();
                                otherContext.setString("org_code", otherMesMoLb.getString("org_code"));
                                otherContext.setString("mo_code", otherMesMoLb.getString("mo_code"));
                                otherContext.setInt("wp_type", mesWpContext.getInt("wp_type"));
                                //不按批取消
                                otherContext.setString("is_lbwp_by_grp", mesWpContext.getString("is_lbwp_by_grp"));
                                DataTable otherCurLbs = new DataTable();
                                DataRowImpl temp = new DataRowImpl();
                                temp.setString("lb_code", otherMesMoLb.getString("lb_code"));
                                otherCurLbs.add(temp);
                                otherContext.setObject("cur_lbs", otherCurLbs);
                                if (mesWpContext.existsAndNotEmpty("is_rp_merge")) {
                                    otherContext.setString("is_rp_merge", mesWpContext.getString("is_rp_merge"));
                                }
                                // The returned row replaces otherContext; the other order's
                                // mo_info and the checked cur_lbs are read from it.
                                otherContext = masLbScanCheckService.check(otherContext);
                                // The revoke target in the other order is that order's own step
                                // row with the same wp_code as this order's target step.
                                DataRow revokeBsMoTpwp = DataRowImpl.create();
                                revokeBsMoTpwp.setString("org_code", otherMesMoLb.getString("org_code"));
                                revokeBsMoTpwp.setString("mo_code", otherMesMoLb.getString("mo_code"));
                                revokeBsMoTpwp.setString("wp_code", targetBsMoTpwp.getString("wp_code"));
                                revokeBsMoTpwp = checkHelper.checkData("bs_mo_tpwp_mes", revokeBsMoTpwp, 1L);
                                DataRow otherMoInfo = otherContext.getObject("mo_info", DataRow.class);
                                DataTable otherDataTable = otherContext.getObject("cur_lbs", DataTable.class);
                                // Linked labels are revoked with the shared cancel record but with
                                // their own order info and target step.
                                for (DataRow otherLb : otherDataTable.getRows()) {
                                    masLbScanSubmitService.lbRevokeByGrps(mesMoLbclDataRow, otherMoInfo, otherLb, revokeBsMoTpwp);
                                }
                            }
                        }
                    }
                }
                // Runs for every label in cur_lbs, after any linked copies of a cpx label have
                // been revoked or unflagged.
                masLbScanSubmitService.lbRevokeByGrps(mesMoLbclDataRow, moInfo, mesMoLbDataRow, targetBsMoTpwp);
            }
        }

        return mesWpContext;
    }

    /**
     * Returns the same row, now enriched by the checks, for example with wu and dev names; any
     * failed check throws a BusinessException instead.
     */
    public DataRow scanLb(DataRow params) {

        disHtml(params);
        return params;
    }

    /**
     * 获取已取消数据
     */
    public DataRow getRevokeData(DataRow params) {
        // Only org_code is required, although the query also binds mo_code.
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        // Joins each cancel record to bs_mo_tpwp twice. The clb_mo_tpwp_id match gives wp_code and
        // wp_name, the cle_mo_tpwp_id match gives mes_cle_wp_code and mes_cle_wp_name. All joins
        // are left joins, so a record stays in the result even when a lookup finds nothing.
        String sql = "select a.*,s.wp_code,bws.wp_name,m.wp_code as mes_cle_wp_code,bwm.wp_name as mes_cle_wp_name,\n" +
                "mo.prod_code ,v.prod_name,mo.cust_code,cust.cust_name,iu.user_name as audit_name\n" +
                "from mes_mo_lbcl a\n" +
                "left join bs_mo_tpwp s on a.mo_code = s.mo_code and a.org_code = s.org_code and a.clb_mo_tpwp_id = s.mo_tpwp_id\n" +
                "left join bs_wp bws on s.org_code = bws.org_code and s.wp_code = bws.wp_code  \n" +
                "left join bs_mo_tpwp m on a.mo_code = m.mo_code and a.org_code = m.org_code and a.cle_mo_tpwp_id  = m.mo_tpwp_id\n" +
                "left join bs_wp bwm on m.org_code = bwm.org_code and m.wp_code = bwm.wp_code  \n" +
                "left join bs_mo mo on mo.org_code = a.org_code  and mo.mo_code = a.mo_code \n" +
                "left join vi_bs_prod v on v.org_code = mo.org_code and v.prod_code = mo.prod_code \n" +
                "left join bs_cust cust on cust.cust_code = mo.cust_code \n" +
                "left join ims_user iu on iu.user_code = a.audit_by \n" +
                "where a.org_code  =:org_code and a.mo_code =:mo_code";
        DataTable dts = masterDaoHelper.select(sql, params);
        // The rows are returned inside the request row under result_revoke rather than as the
        // method result.
        params.setObject("result_revoke", dts);
        return params;
    }

    //前端校验
    private void disHtml(DataRow params) {

        //存在
        disHtmlExists(params);
        //机构存在
        disHtmlOrgExists(params);
        // Runs after the existence and org checks and before the later checks, which read lb_info,
        // cur_lbs and wp_revoke_state from params.
        checkLb(params);
        //工单
        disHtmlMo(params);
        //设备、人员
        disHtmlDevWu(params);
        //已完工条码校验
        disHtmlLbIsWpCmp(params);
    }

    /**
     * 设备、人员
     */
    private void disHtmlDevWu(DataRow params) {
        // Worker and device are looked up only when the label row carries a value other than empty
        // or "-", and their code and name are copied back onto params for display.
        if (params.existsAndNotEmpty("lb_info")) {
            DataRow lbInfo = params.getObject("lb_info", DataRow.class);
            if (lbInfo.existsAndNotEmpty("wu_code") && !"-".equals(lbInfo.getString("wu_code"))) {
                DataRow in = new DataRowImpl();
                in.setObject("model_code", "bs_wu");
                in.setObject("org_code", lbInfo.getObject("org_code"));
                in.setObject("wu_code", lbInfo.getObject("wu_code"));
                in.setLong("check_type", 1);
                DataRow wu = checkHelper.checkData(in);
                params.setString("wu_code", wu.getString("wu_code"));
                params.setString("wu_name", wu.getString("wu_name"));
            }
            if (lbInfo.existsAndNotEmpty("dev_code") && !"-".equals(lbInfo.getString("dev_code"))) {
                DataRow in = new DataRowImpl();
                in.setObject("model_code", "bs_dev");
                in.setObject("org_code", lbInfo.getObject("org_code"));
                in.setObject("dev_code", lbInfo.getObject("dev_code"));
                in.setLong("check_type", 1);
                DataRow dev = checkHelper.checkData(in);
                params.setString("dev_code", dev.getString("dev_code"));
                params.setString("dev_name", dev.getString("dev_name"));
            }
        }

    }

    /**
     * Checks that the order exists for the org, using the bs_mo model and check_type 6145.
     */
    private void disHtmlMo(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 6145);
        checkHelper.checkData(in);
    }

    private void disHtmlOrgExists(DataRow params) {
        // Applies the same level-3 rule to org_code that submitLb and getRevokeData apply with
        // checkParams.
        checkHelper.checkDataRow(params, new String[]{"org_code"}, 3);
    }

    /**
     * 投料时间晚于条码完工时间时不允许取消
     */
    private void disHtmlLbRoLpn(DataRow params) {
        // Nothing is checked when there are no current labels or wp_revoke_state is 0.
        if (params.notExistsOrIsEmpty("cur_lbs")) {
            return;
        }
        if (0 == params.getInt("wp_revoke_state")) {
            return;
        }
        // 如果带出lb的完工时间, 就与其ro_date比较
        String sql = "select lpn,ro_date from wms_ro_lpn_dt where org_code =:org_code and lpn=:lpn";
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        // A return inside these lambdas only skips the current label or row, like continue; labels
        // with no lbwp_pedate are skipped.
        curLbs.forEach(b -> {
            if (b.notExistsOrIsEmpty("lbwp_pedate")) {
                return;
            }
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("lpn", b.getObject("lb_code"));
            // Looks up wms_ro_lpn_dt rows whose lpn equals the label code; no rows means the label
            // was never fed, so it passes.
            DataTable dts = masterDaoHelper.select(sql, temp);
            if (dts.isEmpty()) {
                //没投料
                return;
            }
            dts.forEach(k -> {
                if (k.notExistsOrIsEmpty("ro_date")) {
                    return;
                }
                // If a feed date is later than the label's step end date, for example ro_date
                // 10:05 against lbwp_pedate 10:00, mes.msg.1713 is thrown naming the label.
                if (DateTimeUtils.greater(k.getDate("ro_date"), b.getDate("lbwp_pedate"))) {
                    String s1 = checkHelper.getColumnNameAndValue(b, new String[]{"lb_code"});
                    String msg = messageHelper.getAsFormat("mes.msg.1713", new Object[]{s1});
                    throw new BusinessException(msg);
                }
            });
        });

    }

    /**
     * 已完工条码校验
     */
    private void disHtmlLbIsWpCmp(DataRow params) {
        if (params.notExistsOrIsEmpty("cur_lbs")) {
            return;
        }
        if (0 == params.getInt("wp_revoke_state")) {
            return;
        }
        // An AtomicBoolean lets the lambda record a hit, since a plain local cannot be assigned
        // inside it.
        AtomicBoolean flag = new AtomicBoolean(false);
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        curLbs.forEach(b -> {
            if ("y".equals(b.getString("is_wp_cmp"))) {
                flag.set(true);
            }
        });
        // One completed label is enough to run the feed-date check, and that check then covers
        // every label in cur_lbs that has an end date, not only the completed ones.
        if (flag.get()) {
            disHtmlLbRoLpn(params);
        }
    }

    /**
     * 是否存在
     */
    private void disHtmlExists(DataRow params) {
        // Throws the common duplicate message built from current_lb_code when is_exists is y; an
        // absent or empty flag passes.
        if (params.notExistsOrIsEmpty("is_exists")) {
            return;
        }
        if ("y".equals(params.getString("is_exists"))) {
            DataRow temp = new DataRowImpl();
            temp.setObject("lb_code", params.getObject("current_lb_code"));
            String msg = messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{checkHelper.getColumnNameAndValue(temp, new String[]{"lb_code"})});
            throw new BusinessException(msg);
        }
    }

    /**
     * RP合并
     */
    public void rpMergeLb(DataRow params) {
        // Each RP row is handled in turn. An exception from any row stops the loop, and rows after
        // it are not processed.
        DataTable rpList = params.getObject("rp_list", DataTable.class);
        for (int i = 0; i < rpList.size(); i++) {
            DataRow rpRow = rpList.get(i);
            //1.RP主单
            DataRow rpInfo = checkHelper.checkData("mas_rp_hd", rpRow, 1L);
            //判断RP主单是否存在;是否RP条码=标签条码
            if (rpInfo.existsAndNotEmpty("rp_lb_code") && rpInfo.getString("rp_lb_code").equals(rpInfo.getString("lb_code"))) {
                //2.RP子单
                List<String> lbCodes = new ArrayList<>();
                lbCodes.add(rpInfo.getString("lb_code"));
                // Lists the work-step records of the RP label within this order; an empty list
                // means there is nothing to revoke, so progress is updated directly.
                List<DataRowImpl> lbRows = masLbScanCheckService.getLbwpsByLbs(params.getString("org_code"), params.getString("mo_code"), lbCodes);
                if (lbRows.isEmpty()) {
                    //无子单时，直接更新作业条码
                    if (rpRow.existsAndNotEmpty("rp_lb_code")) {
                        //有贴标，按条码更新
                        DataRow rpLbRow = new DataRowImpl();
                        rpLbRow.setObject("rp_code", rpRow.getString("rp_code"));
                        rpLbRow.setObject("org_code", params.getString("org_code"));
                        rpLbRow.setObject("mo_code", params.getString("mo_code"));
                        rpLbRow.setObject("wp_code", params.getString("wp_code"));
                        rpLbRow.setObject("lb_code", rpRow.getString("rp_lb_code"));
                        masLbScanSubmitService.updateWpProg(rpLbRow);
                    } else {
                        //无贴标，按RP单更新
                        DataRow rpLbRow = new DataRowImpl();
                        rpLbRow.setObject("rp_code", rpRow.getString("rp_code"));
                        rpLbRow.setObject("org_code", params.getString("org_code"));
                        rpLbRow.setObject("mo_code", params.getString("mo_code"));
                        rpLbRow.setObject("wp_code", params.getString("wp_code"));
                        masLbScanSubmitService.upRpWpProgCur(rpLbRow);
                    }
                } else {
                    //有子单，进行取消
                    DataRow wpInfo = bsMoLbRpService.getFirstRpWPInfo(rpInfo);
                    // The order's step for params' wp_code, whose tp_seq is compared against the
                    // RP's first step.
                    DataRow moWp = checkHelper.checkData("bs_mo_tpwp_mas", params, 1L);
                    DataRow lbRow = checkHelper.checkData("mes_mo_lb", rpRow, 1L);
                    // The revoke happens only when first-step info exists and its tp_seq is at
                    // least the order step's tp_seq; for example 3 against 2 revokes, while 1
                    // against 2 leaves the row untouched with no progress update.
                    DataRow firstRpInfo = null == wpInfo ? null : wpInfo.getObject("rp_info", DataRow.class);
                    if (null != wpInfo && wpInfo.getLong("tp_seq") >= moWp.getLong("tp_seq")) {
                        DataRow revoke = new DataRowImpl();
                        // Merges the label row and the request, then targets params' wp_code.
                        // Setting is_rp_merge to y makes submitLb copy rp_wp_info and rp_info into
                        // its cancel record, and rp_info triggers its cpx step lookup.
                        revoke.addAll(lbRow);
                        revoke.addAll(params);
                        revoke.setString("revoke_wp_code", params.getString("wp_code"));
                        //取消原因
                        revoke.setString("cl_cause", messageHelper.get("mas.msg.0648"));
                        //取消合并
                        revoke.setString("is_rp_merge", "y");
                        //rp原始信息
                        revoke.setObject("rp_wp_info", wpInfo);
                        revoke.setObject("rp_info", firstRpInfo);
                        DataTable table = new DataTable();
                        // cur_lbs holds only this RP label, so submitLb revokes exactly one label
                        // plus any linked cpx copies.
                        table.add((DataRowImpl) lbRow);
                        revoke.setObject("cur_lbs", table);
                        submitLb(revoke);
                    }
                }
            } else {
                // The RP label differs from the header label, or is absent, so progress is updated
                // directly: by label when the RP row carries rp_lb_code, otherwise by RP code.
                if (rpRow.existsAndNotEmpty("rp_lb_code")) {
                    //有贴标，按条码更新
                    DataRow rpLbRow = new DataRowImpl();
                    rpLbRow.setObject("rp_code", rpRow.getString("rp_code"));
                    rpLbRow.setObject("org_code", params.getString("org_code"));
                    rpLbRow.setObject("mo_code", params.getString("mo_code"));
                    rpLbRow.setObject("wp_code", params.getString("wp_code"));
                    rpLbRow.setObject("lb_code", rpRow.getString("rp_lb_code"));
                    masLbScanSubmitService.updateWpProg(rpLbRow);
                } else {
                    //无贴标
                    DataRow rpLbRow = new DataRowImpl();
                    rpLbRow.setObject("rp_code", rpRow.getString("rp_code"));
                    rpLbRow.setObject("org_code", params.getString("org_code"));
                    rpLbRow.setObject("mo_code", params.getString("mo_code"));
                    rpLbRow.setObject("wp_code", params.getString("wp_code"));
                    masLbScanSubmitService.upRpWpProgCur(rpLbRow);
                }
            }
        }
    }
}
