/*
 * Records the result of a work-step scan for one or more labels and keeps the related tables
 * consistent with it. submit receives a context row holding wp_info, cur_lbs (each label may carry
 * grp_other_lbs), mo_tpwps, mo_info and a date window. updateList rewrites each label's
 * mes_mo_lb_rp row and queues mes_mo_lbwp, QC, attachment and uno rows. After that, an NG-deal
 * step copies repair entries to every label, may swap accessory labels (accLbCheck, acclbUpdated)
 * and may roll the labels back, and autoRp can re-enter submit once per failed label. Rollback
 * runs lbRevokeByGrps, lbRevoke, lbRevokeByWps and lbRecover, which share one mes_mo_lbcl header
 * whose detail list and cl_tpwp_seq grow with each step rolled back.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only state is its injected helpers. Per-call data travels in the
 * mesWpContext DataRow, which the methods read and change in place, for example the cur_lbs rows,
 * bat_lbwp_id and is_retest_wp.
 */
@Service
public class MesLbScanRpSubmitService extends BaseService {

    /**
     * Supplies the step time check, route lookups (getNextLbwps, getWpList, getTpstruList,
     * getLbwpsByLbs) and the previous random steps used during rollback.
     */
    @Autowired
    private MesLbScanRpCheckService mesLbScanRpCheckService;

    /**
     * Commits each attachment row after the batch insert into ims_mes_atts.
     */
    @Autowired
    private AttHelper attHelper;

    /**
     * Used only for bsCheckOllabel, the label-rule check on accessory codes whose standard has
     * lb_crt_type 3.
     */
    @Autowired
    private BsService bsService;

    /**
     * Returns the same context it received, after changing it. Besides org_code, mo_code and
     * wp_code it needs wp_info and cur_lbs, because updateList reads them unconditionally.
     * mo_tpwps and mo_info are needed on the paths that use them. Nothing here catches a
     * BusinessException, so any failed check ends the call.
     */
    public DataRow submit(DataRow mesWpContext) {
        //参数检查
        checkHelper.checkParams(mesWpContext, new String[] { "org_code", "mo_code", "wp_code" }, 3L);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);

        // Retest scan. When the scanned label failed, the labels are first rolled back to this
        // step and then reloaded, so that updateList writes the retest as a fresh failed pass.
        if ("y".equals(mesWpContext.getString("is_retest_wp"))) {
            DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);

            // final_rs 0 takes the rollback-and-reload path. Any other result keeps cur_lbs as
            // supplied and only sets relation_wps below.
            if (lbInfo.getInt("final_rs") == 0) {
                // Acts on the cur_lbs still in the context, so the rollback uses the label rows as
                // they were before the reload below replaces them.
                checkLbRevoke(mesWpContext, wpInfo);

                // lb_tpwp_id is selected a second time as mo_tpwp_id, so each reloaded row carries
                // its position under both names. Rows are limited to created_date inside the
                // context's before_date and after_date.
                String sql = "select org_code, mo_code, lb_code, lb_tpwp_id, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, " +
                        "wp_rs, ng_judge_type, next_lb_tpwp_id, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, lbwp_id, bat_lbwp_id, is_wp_cmp, is_sdcl, " +
                        "sd_cl_user, sd_cl_date, lb_tpwp_id mo_tpwp_id\n" +
                        " from mes_mo_lb_rp where org_code =:org_code and mo_code =:mo_code and created_date between :before_date and :after_date";
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                dataRow.setDate("before_date", mesWpContext.getDate("before_date"));
                dataRow.setDate("after_date", mesWpContext.getDate("after_date"));

                // In grouped mode every rp row that shares the scanned label's lb_grp is fetched;
                // otherwise only the scanned label's row.
                if ("y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
                    dataRow.setString("lb_grp", lbInfo.getString("lb_grp"));
                    sql = sql + " and lb_grp =:lb_grp";
                } else {
                    dataRow.setString("lb_code", lbInfo.getString("lb_code"));
                    sql = sql + " and lb_code =:lb_code";
                }

                DataTable dataTable = masterDaoHelper.select(sql, dataRow);

                // A group lookup that returns nothing falls back to the single scanned label,
                // reusing the same parameter row with lb_code added.
                if (dataTable.isEmpty() && "y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
                    dataRow.setString("lb_code", lbInfo.getString("lb_code"));
                    sql = "select org_code, mo_code, lb_code, lb_tpwp_id, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, " +
                            "wp_rs, ng_judge_type, next_lb_tpwp_id, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, lbwp_id, bat_lbwp_id, is_wp_cmp, is_sdcl, " +
                            "sd_cl_user, sd_cl_date, lb_tpwp_id mo_tpwp_id\n" +
                            " from mes_mo_lb_rp where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date";
                    dataTable = masterDaoHelper.select(sql, dataRow);
                }

                // Forces every reloaded label to a failed current and final result. With
                // is_retest_wp then set to n, updateMesMoLb writes wp_rs 0, and lbIsWpCmpCheck,
                // which needs final_rs 1, cannot mark these labels complete.
                for (DataRow mesMoLb : dataTable.getRows()) {
                    mesMoLb.setInt("cur_rs", 0);
                    mesMoLb.setInt("final_rs", 0);
                }

                mesWpContext.setObject("cur_lbs", dataTable);
                // Setting n here makes updateMesMoLb move lb_tpwp_id to this step and write
                // retest_stat 0 on the history rows instead of 1.
                mesWpContext.setString("is_retest_wp", "n");
            }

            // relation_wps is set for every retest scan, whatever final_rs was; nothing in this
            // class reads it.
            List<DataRow> relationWpList = new ArrayList<>();
            relationWpList.add(wpInfo);
            mesWpContext.setObject("relation_wps", relationWpList);
        }

        //更新
        updateList(mesWpContext);

        //工步处理时间控制校验
        mesLbScanRpCheckService.wpTimeControll(mesWpContext, true);

        // Applies only to an NG-deal step that has a next step. Repair and QC entries are copied
        // to every label. When the next step is a normal step, the labels are then rolled back to
        // it as the revoke target.
        if (wpInfo.getString("is_ngdeal_wp").equals("y") && mesWpContext.existsAndNotEmpty("next_wp_info")) {
            DataRow nextWpInfo = mesWpContext.getObject("next_wp_info", DataRow.class);
            // Must come after updateList, because addlbwpRp reads each label's lbwp_id, which
            // updateMesMoLb has just replaced with the id of the new history row.
            addlbwpRp(mesWpContext);

            // A next step that is itself an NG-deal step triggers no rollback.
            if (nextWpInfo.getString("is_ngdeal_wp").equals("n")) {
                checkLbRevoke(mesWpContext, nextWpInfo);
            }
        }

        // Auto rp runs last so it sees the final_rs and is_wp_cmp values that updateList has
        // already set on the labels.
        if (wpInfo.getString("is_auto_rp").equals("y")) {
            //自动回批
            autoRp(mesWpContext);
        }

        return mesWpContext;
    }

    /**
     * Copies each lbwp_rps entry onto every final label (labels with final_rs 99 are left out) as
     * mes_mo_lbwp_rp rows and inserts them in one batch. seq numbers the source entries, not the
     * labels: two entries and three labels give six rows with seq 1,1,1,2,2,2. An entry marked as
     * a part change also swaps the accessory label before it is copied.
     */
    public void addlbwpRp(DataRow mesWpContext) {
        // Without repair entries there is no accessory swap and nothing to insert.
        if (mesWpContext.notExistsOrIsEmpty("lbwp_rps")) {
            return;
        }

        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // lb_info supplies the label code and lbwp_id for accessory swaps, so it must be present
        // whenever an entry has is_chg_part y.
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);

        DataTable lbwpRpDataTable = mesWpContext.getObject("lbwp_rps", DataTable.class);

        List<DataRow> allLbs = getFinalLbList(mesWpContext, true);

        List<DataRow> mesMoLbwpRps = new ArrayList<>();

        long seq = 1L;
        for(DataRow lbwpRpDataRow : lbwpRpDataTable.getRows()) {
            lbwpRpDataRow.setString("org_code", mesWpContext.getString("org_code"));
            lbwpRpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));

            // A part change needs both codes: oacclb_code is the accessory label being replaced
            // and nacclb_code its replacement. If either is missing, the entry is still recorded
            // but mes_mo_lb_acclb is not touched.
            if (lbwpRpDataRow.existsAndNotEmpty("is_chg_part") && "y".equals(lbwpRpDataRow.getString("is_chg_part")) && lbwpRpDataRow.existsAndNotEmpty("nacclb_code") && lbwpRpDataRow.existsAndNotEmpty("oacclb_code")) {
                lbwpRpDataRow.setString("lb_code", lbInfo.getString("lb_code"));
                //更新mes_mo_lb_acclb
                DataRow returnRow = accLbCheck(lbwpRpDataRow);

                // These are the old accessory code's bindings to this label. accLbCheck has
                // already thrown if the new code failed validation.
                DataTable dataTable = returnRow.getObject("mes_mo_lb_acclb", DataTable.class);

                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                // The history rows written by acclbUpdated carry lb_info's lbwp_id, not the
                // per-label ids used for the rp rows below.
                dataRow.setString("lbwp_id", lbInfo.getString("lbwp_id"));
                dataRow.setString("nacclb_code", lbwpRpDataRow.getString("nacclb_code"));

                acclbUpdated(dataRow, dataTable);
            }
            // Each copy starts from all of the entry's fields. It then overrides the keys and
            // points lbwp_id at the label's new history row.
            for (DataRow mesMoLbDataRow : allLbs) {
                DataRow mesMoLbwpRpDataRow = DataRowImpl.create();
                mesMoLbwpRpDataRow.addAll(lbwpRpDataRow);
                mesMoLbwpRpDataRow.setString("org_code", mesWpContext.getString("org_code"));
                mesMoLbwpRpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                mesMoLbwpRpDataRow.setString("lb_code", mesMoLbDataRow.getString("lb_code"));
                mesMoLbwpRpDataRow.setString("lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                mesMoLbwpRpDataRow.setLong("seq", seq);
                mesMoLbwpRpDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

                mesMoLbwpRps.add(mesMoLbwpRpDataRow);
            }
            seq++;
        }

        // No rows are queued when there are no final labels, so the insert is skipped.
        if (mesMoLbwpRps.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_rp", mesMoLbwpRps);
        }
    }

    /**
     * Validates replacing accessory code oacclb_code with nacclb_code on lb_code and returns the
     * old bindings under mes_mo_lb_acclb. For each binding it loads the accessory standard that
     * binding refers to. It then runs the standard checks against the new code and throws the
     * first failure message.
     */
    public DataRow accLbCheck(DataRow params) {
        //参数检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "oacclb_code", "nacclb_code", "lb_code"}, 3L);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code"));
        dataRow.setString("lb_code", params.getString("lb_code"));
        // acclb_code here is the old accessory code; the new code enters only through accLb below.
        dataRow.setString("acclb_code", params.getString("oacclb_code"));

        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date\n" +
                " from mes_mo_lb_acclb\n" +
                "  where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and acclb_code =:acclb_code";

        DataTable dataTable = masterDaoHelper.select(acclbSql, dataRow);
        // The old code must currently be bound to this label within the order; otherwise the swap
        // is refused.
        if (dataTable.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "mo_code", "acclb_code"}));
        }

        // accLb is rebuilt for each binding, so checking one binding does not see fields that
        // checking another binding set.
        for (DataRow mesMoLbAcclbDataRow : dataTable.getRows()) {
            DataRow accLb = DataRowImpl.create();
            //配件
            accLb.setString("org_code", params.getString("org_code"));
            accLb.setString("acclb_code", params.getString("nacclb_code"));
            // The standard id ties the new code to the same accessory standard the old code
            // fulfilled.
            accLb.setString("bs_mo_lb_stdacc_id", mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id"));

            String sql = "select blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, " +
                    "b.bs_mo_lb_stdacc_id, b.org_code, b.mo_code, b.mo_tpwp_id, b.sub_lbtype_code, b." +
                    "sub_lbrule_code, b.olbrule_code, b.lb_cnt, b.label_temp_code, b." +
                    "is_chk_ootime, b.is_inside_lb, b.is_chk_tfcmp, b.cust_code, b." +
                    "mtrl_code\n" +
                    " from bs_mo_lb_stdacc b\n" +
                    " left join bs_lbtype l on l.org_code = b.org_code and l.lbtype_code = b.sub_lbtype_code\n" +
                    " left join bs_lbrule r on r.org_code = b.org_code and r.lbrule_code = b.sub_lbrule_code\n" +
                    " left join bs_mtrl c on c.org_code = b.org_code and c.mtrl_code = b.mtrl_code\n" +
                    " left join bs_olbrule o on o.org_code = b.org_code and o.olbrule_code = b.olbrule_code\n" +
                    " left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n" +
                    " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = b.mo_tpwp_id\n" +
                    " left join bs_wp wp on bmt.org_code = wp.org_code and bmt.wp_code = wp.wp_code\n" +
                    "where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id and bs_mo_lb_stdacc_id =:bs_mo_lb_stdacc_id";

            // The named parameters org_code, mo_code, mo_tpwp_id and bs_mo_lb_stdacc_id are bound
            // from the binding row itself. The standard is therefore looked up at the step where
            // the old accessory was bound.
            DataTable bsMoLbStdaccDataTable = masterDaoHelper.select(sql, mesMoLbAcclbDataRow);
            if (bsMoLbStdaccDataTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1117", new Object[]{params.getString("nacclb_code")}));
            }

            if (bsMoLbStdaccDataTable.isNotEmpty()) {
                // Loads the bs_mo row for params' org and order, so that each standard row carries
                // that order's phase_code.
                DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);

                for (DataRow bsMoLbStdAcclb : bsMoLbStdaccDataTable.getRows()) {
                    bsMoLbStdAcclb.setString("phase_code", moInfo.getString("phase_code"));
                }

                List<String> errorMsgs = new ArrayList<>();
                // errorMsgs gets one message per rejected candidate. The first message is thrown
                // only when every candidate is rejected, so a single passing standard is enough.
                List<DataRowImpl> bsMoLbStdaccDataRows = checkBsMoLbStdacc(bsMoLbStdaccDataTable.getRows(), accLb, errorMsgs);
                if (bsMoLbStdaccDataRows.size() == 0 && errorMsgs.size() > 0) {
                    throw new BusinessException(errorMsgs.get(0));
                }
            }
        }
        // The returned table is the list of old bindings, which addlbwpRp passes to acclbUpdated.
        DataRow returnRow = DataRowImpl.create();
        returnRow.setObject("mes_mo_lb_acclb", dataTable);
        return returnRow;
    }

    /**
     * Tests accLb against candidate standards. With one candidate its check runs unguarded, its
     * exception reaches the caller, and the input list is returned as is. With several, each is
     * tried; failures add their message to errorMsgs and only passing rows are returned. For
     * example, three candidates with the second failing return the first and third and leave one
     * message. An empty list returns an empty list and no messages.
     */
    public List<DataRowImpl> checkBsMoLbStdacc(List<DataRowImpl> bsMoLbStdaccDataRows, DataRow accLb, List<String> errorMsgs) {
        List<DataRowImpl> bsMoLbStdaccFormList = new ArrayList<>();

        if (bsMoLbStdaccDataRows.size() == 1) {
            DataRow bsMoLbStdaccForm = bsMoLbStdaccDataRows.get(0);
            checkBsMoLbStdacc(bsMoLbStdaccForm, accLb);
            return bsMoLbStdaccDataRows;
        }

        for (DataRowImpl bsMoLbStdaccDataRow : bsMoLbStdaccDataRows) {
            boolean check = true;
            try {
                checkBsMoLbStdacc(bsMoLbStdaccDataRow, accLb);
            } catch (Exception e) {
                check = false;
                errorMsgs.add(e.getMessage());
            }

            if (check) {
                bsMoLbStdaccFormList.add(bsMoLbStdaccDataRow);
            }
        }

        return bsMoLbStdaccFormList;
    }

    private void checkBsMoLbStdacc(DataRow bsMoLbStdaccDataRow, DataRow accLb) {

        // Throws on the first rule that accessory code accLb.acclb_code breaks for one standard
        // row. On success it fills accLb's mtrl_code and mtrl_name. The rules run in order:
        // inside-label registration, same-order completion, origin by lb_crt_type, one-to-one
        // binding, then material match. accLb's org and order are first taken from the standard
        // row because the accessory lookup below binds them.
        accLb.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        accLb.setString("mo_code", bsMoLbStdaccDataRow.getString("mo_code"));

        // The registration lookup spans every order in the org and sorts newest first, so row 0 is
        // the latest registration of that code.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        dataRow.setString("lb_code", accLb.getString("acclb_code"));
        String sql = "select m.org_code, m.mo_code, m.lb_code, b.prod_code, t.prod_name, m.new_lb_code, m.is_wp_cmp " +
                " from mes_mo_lb m\n" +
                " left join bs_mo b on m.org_code = b.org_code and m.mo_code = b.mo_code\n" +
                " left join vi_bs_prod t on b.prod_code = t.prod_code and b.org_code = t.org_code\n" +
                " where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc, m.global_id  desc";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);

        //内部工单标签如果原标签未注册，则提示报错
        String isInsideLb = bsMoLbStdaccDataRow.getString("is_inside_lb");
        // An inside label with lb_crt_type 3 must already be registered as a label.
        if ("y".equals(isInsideLb) && bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3 && dataTable.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "lb_code"}));
        }
        //是否校验是否同一工单
        String isChkTfcmp = bsMoLbStdaccDataRow.getString("is_chk_tfcmp");
        // is_chk_tfcmp y requires three things of the code's latest registered label: it has
        // finished its steps, it has not been replaced, and, if the standard names a material, it
        // belongs to that product.
        if ("y".equals(isChkTfcmp)) {
            if (dataTable.isNotEmpty()) {
                DataRow existAccLbForm = dataTable.get(0);
                //判断该标签工单否已经回批工步完成。
                if ("n".equals(existAccLbForm.getString("is_wp_cmp"))) {
                    // Only an explicit n blocks here; an empty is_wp_cmp passes.
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0876", new Object[]{existAccLbForm.getString("lb_code")}));
                }
                //判断是否已经更换过标签
                if (existAccLbForm.existsAndNotEmpty("new_lb_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0877", new Object[]{existAccLbForm.getString("lb_code")}));
                }
                //判断配件标准是否关联了某个物料
                if (bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code") && !existAccLbForm.getString("prod_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))) {
                    // The registered label's product must equal the standard's material; this
                    // check is skipped when the standard has no mtrl_code.
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0878", new Object[]{existAccLbForm.getString("lb_code")}));
                }

            } else {
                // The code is not registered as a label at all.
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1072", new Object[]{accLb.getString("acclb_code")}));
            }
        }

        // Codes with lb_crt_type 3 are checked against the external label rule, when the standard
        // names one. Any other type must exist as an accessory row of this order with the matching
        // sub label type and the same standard.
        if (bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3) {
            if (bsMoLbStdaccDataRow.existsAndNotEmpty("olbrule_code")) {
                //校验标签规则
                dataRow = DataRowImpl.create();
                // bsCheckOllabel reads its inputs under these a-prefixed keys.
                dataRow.setString("aorg_code", bsMoLbStdaccDataRow.getString("org_code"));
                dataRow.setString("aolbrule_code", bsMoLbStdaccDataRow.getString("olbrule_code"));
                dataRow.setString("alabel_id", accLb.getString("acclb_code"));

                bsService.bsCheckOllabel(dataRow);
            }
        } else {
            //检验标签是否存在且子标签类型是否与配件清单中定义的一致
            String acclbSql = "select m.mo_acclb_id, m.org_code, m.mo_code, m.acclb_code, m.bs_mo_lb_stdacc_id, m.lb_code, m.mo_tpwp_id, m.is_use, m.is_print, m.print_user, m.print_date, m.print_times, m.lb_grp, m.lb_grp_user, m.lb_grp_date, b.sub_lbtype_code\n" +
                    " from mes_mo_lb_acclb m\n" +
                    "left join bs_mo_lb_stdacc b on m.bs_mo_lb_stdacc_id = b.bs_mo_lb_stdacc_id\n" +
                    " where m.org_code =:org_code and m.mo_code =:mo_code and m.acclb_code =:acclb_code";

            // Looks the code up among this order's accessory rows, joined to their standard to get
            // sub_lbtype_code.
            DataRow mesMoLbAcclbDataRow = masterDaoHelper.selectOne(acclbSql, accLb);
            if (null == mesMoLbAcclbDataRow) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "mo_code", "acclb_code"}));
            }

            // The accessory row's sub label type must match the standard's.
            if (!mesMoLbAcclbDataRow.getString("sub_lbtype_code").equals(bsMoLbStdaccDataRow.getString("sub_lbtype_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0879", new Object[]{mesMoLbAcclbDataRow.getString("acclb_code"), mesMoLbAcclbDataRow.getString("sub_lbtype_code")}));
            }

            //判断是否已经扫描
            if (!mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id").equals(bsMoLbStdaccDataRow.getString("bs_mo_lb_stdacc_id"))) {
                // The accessory row belongs to a different standard, so the code is refused for
                // this one.
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1129", new Object[]{mesMoLbAcclbDataRow.getString("acclb_code")}));
            }
        }

        // is_chk_ootime y enforces one-to-one binding across the whole org: the code must not
        // already be bound to any label in any order.
        String isChkOotime = bsMoLbStdaccDataRow.getString("is_chk_ootime");
        if ("y".equals(isChkOotime)) {
            //检验标签与配件是否 是否重复IsChkOOTime
            //用acclb_code绑定过其他标签
            DataTable mesMoLbAcclbDataTable = getAcclbInfo(bsMoLbStdaccDataRow.getString("org_code"), accLb.getString("acclb_code"));
            // A code with no accessory rows is accepted only for lb_crt_type 3.
            if(mesMoLbAcclbDataTable.isEmpty() && bsMoLbStdaccDataRow.getInt("lb_crt_type") != 3) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "acclb_code"}));
            }

            if (mesMoLbAcclbDataTable.isNotEmpty()) {
                // Rows with an empty lb_code are free slots and are ignored. The first bound label
                // found is named in the message: rows with lb_code null and L1 throw, naming L1.
                List<String> lbCodeList = mesMoLbAcclbDataTable.stream().filter(mesMoLbAcclb -> mesMoLbAcclb.existsAndNotEmpty("lb_code")).map(mesMoLbAcclb ->
                        mesMoLbAcclb.getString("lb_code")
                ).collect(Collectors.toList());

                if (lbCodeList.size() > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1237", new Object[]{accLb.getString("acclb_code"), lbCodeList.get(0)}));
                }
            }
        }

        //配件标签是否校验物料
        if ("y".equals(isInsideLb) && bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code")) {
            // Material check for inside labels whose standard names a material. It passes when a
            // registered label's product matches. Failing that, it passes when the code is a stock
            // lpn of that material, or when any part in the box tree under that lpn matches.
            boolean checkMtrl = false;
            //判断扫码物料是否为配件物料
            List<DataRowImpl> list = dataTable.stream().filter(data -> data.getString("prod_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))).collect(Collectors.toList());

            if (list.size() > 0) {
                checkMtrl = true;
            } else {
                //验证时，acclb_code可能是STANDARD部件的lpn，如果是箱管理，还应该可以通过箱找到其中STANDARD部件的lpn，验证该部件
                //1、获取lpn对应的物料，无致命错误问题
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
                dataRow.setString("lpn", accLb.getString("acclb_code"));

                // This lookup may return null; a null or a different material falls through to the
                // box search.
                DataRow bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 0L);

                if (null != bsLpnStockDataRow && bsLpnStockDataRow.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))) {
                    checkMtrl = true;
                } else {
                    //2、如果是箱管理，还应该可以通过箱找到其中STANDARD部件的lpn，验证该部件
                    sql = "select b.mtrl_code from bs_mn_sn_tree a\n" +
                            " left join bs_mn_lpn b on a.mn_inc = b.mn_inc where a.lpn =:lpn and b.org_code =:org_code";
                    // Reassigns dataTable, so on this path the product copy below reads rows of
                    // the box query rather than of the label lookup.
                    dataTable = masterDaoHelper.select(sql, dataRow);

                    if (dataTable.isNotEmpty()) {
                        boolean anyMatch = dataTable.stream().anyMatch(obj -> obj.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code")));
                        if (anyMatch) {
                            checkMtrl = true;
                        }
                    }
                }
            }

            // None of the three sources matched the standard's material.
            if (!checkMtrl) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0881", new Object[]{accLb.getString("acclb_code"), bsMoLbStdaccDataRow.getString("mtrl_code")}));
            }
        }

        // Copies the product code and name from the first row of dataTable onto accLb as mtrl_code
        // and mtrl_name.
        if (dataTable.isNotEmpty()) {
            DataRow existAccLbForm = dataTable.get(0);
            if(null != existAccLbForm) {
                accLb.setString("mtrl_code", existAccLbForm.getString("prod_code"));
                accLb.setString("mtrl_name", existAccLbForm.getString("prod_name"));
            }
        }

        // accLb never receives prod_code or prod_name in this class. This step therefore runs
        // whenever the standard names a material, replacing the values set above with those of the
        // bs_mtrl row.
        if (accLb.notExistsOrIsEmpty("prod_code") && accLb.notExistsOrIsEmpty("prod_name")) {
            if (bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code")) {
                // Loads the material using the standard row's org_code and mtrl_code.
                DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", bsMoLbStdaccDataRow, 1L);

                accLb.setString("mtrl_code", bsMtrlDataRow.getString("mtrl_code"));
                accLb.setString("mtrl_name", bsMtrlDataRow.getString("mtrl_name"));
            }
        }
    }

    /**
     * Returns every accessory row with this code in the org, across all orders; the one-to-one
     * binding check uses it.
     */
    private DataTable getAcclbInfo(String orgCode, String acclbCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("acclb_code", acclbCode);

        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark from mes_mo_lb_acclb \n" +
                "  where org_code =:org_code and acclb_code =:acclb_code";
        return masterDaoHelper.select(acclbSql, dataRow);
    }

    /**
     * Moves each old binding to the new code. For each binding it queues mes_mo_lbwp_acclb history
     * rows: first the binding under the new code, then the label's other accessories at the same
     * step. It then unbinds the old row. Afterwards each binding takes over a free row of the new
     * code, or a newly inserted one. History seq runs across all bindings: two bindings, the first
     * with one sibling, give seq 1, 2 and 3.
     */
    private void acclbUpdated(DataRow params, DataTable mesMoLbAcclbDataTable) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String lbwpId = params.getString("lbwp_id");
        String nacclbCode = params.getString("nacclb_code");

        List<DataRow> mesMoLbwpAcclbList = new ArrayList<>();

        // seq starts at 0 and is incremented before each use, so the first history row gets 1.
        long seq = 0L;
        for (DataRow mesMoLbAcclbDataRow : mesMoLbAcclbDataTable.getRows()) {
            seq++;
            DataRow mesMoLbwpAcclb = DataRowImpl.create();
            mesMoLbwpAcclb.addAll(mesMoLbAcclbDataRow);
            mesMoLbwpAcclb.setString("lbwp_id", lbwpId);
            mesMoLbwpAcclb.setLong("seq", seq);
            // The history row keeps the old binding's other columns but shows the new code.
            mesMoLbwpAcclb.setString("acclb_code", nacclbCode);

            mesMoLbwpAcclbList.add(mesMoLbwpAcclb);

            // Siblings are the same label's accessories at the same step with any other code,
            // bound from the old row's own columns.
            String sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark\n" +
                    " from mes_mo_lb_acclb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and acclb_code <>:acclb_code ";

            DataTable dataTable = masterDaoHelper.select(sql, mesMoLbAcclbDataRow);

            if (dataTable.isNotEmpty()) {
                for (DataRow otherMesMoLbwpAcclb : dataTable.getRows()) {
                    seq++;
                    DataRow addMesMoLbwpAcclb = DataRowImpl.create();
                    addMesMoLbwpAcclb.addAll(otherMesMoLbwpAcclb);
                    addMesMoLbwpAcclb.setString("lbwp_id", lbwpId);
                    addMesMoLbwpAcclb.setLong("seq", seq);

                    mesMoLbwpAcclbList.add(addMesMoLbwpAcclb);
                }
            }

            // Unbinds the old row. The old_ entries carry its current values; the plain entries
            // clear lb_code and mo_tpwp_id and set is_use n.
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

        // Free rows of the new code within the order have a null lb_code and is_use n. They are
        // fetched only after every old row has been unbound.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("acclb_code", nacclbCode);
        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark\n" +
                " from mes_mo_lb_acclb \n" +
                "  where org_code =:org_code and mo_code =:mo_code and acclb_code =:acclb_code and lb_code is null and is_use = 'n'";

        DataTable dataTable = masterDaoHelper.select(acclbSql, dataRow);

        for (DataRow mesMoLbAcclbDataRow : mesMoLbAcclbDataTable.getRows()) {
            if (dataTable.isNotEmpty()) {
                // Each binding consumes the next free row; removing it from the table keeps a
                // second binding from claiming the same row. With one free row and two bindings,
                // the first reuses it and the second gets an inserted row.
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
            } else {
                DataRow add = DataRowImpl.create();

                // A new row gets a fresh id, the old binding's standard, label and step, and
                // starts with is_use y and is_print n.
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

        // History rows are inserted only after all bindings have been moved.
        if (mesMoLbwpAcclbList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_acclb", mesMoLbwpAcclbList);
        }
    }


    /**
     * 自动回批
     * @param mesWpContext
     */
    private void autoRp(DataRow mesWpContext) {
        // Auto rp applies to a normal step that has failed, unfinished labels. It finds the NG
        // step that follows this step, then that NG step's single exit back into normal flow, and
        // submits each failed label through the NG step as a pass. It does nothing when the exit
        // cannot be narrowed to one step.
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // An NG-deal step returns at once.
        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            return;
        }

        List<DataRow> finalLbList = getFinalLbList(mesWpContext, true);
        // ngLbs only decides whether to continue and names a label in the error. The loop below
        // resubmits every final label with final_rs 0, whatever its is_wp_cmp.
        List<DataRow> ngLbs = finalLbList.stream().filter(l -> l.getInt("final_rs") == 0 && "n".equals(l.getString("is_wp_cmp"))).collect(Collectors.toList());

        if (ngLbs.size() < 1) {
            return;
        }

        // The first route lookup, with flag n, finds the NG branch after the current step; its
        // first result becomes ngWp.
        List<DataRowImpl> bsMoTpwps = mesLbScanRpCheckService.getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
        if (bsMoTpwps == null || bsMoTpwps.size() < 1) {
            // There are failed labels but no NG branch to send them to.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0862", new Object[]{ngLbs.get(0).getString("lb_code")}));
        } else {
            DataRow ngWp = bsMoTpwps.get(0);
            bsMoTpwps = mesLbScanRpCheckService.getNextLbwps(0, ngWp.getString("wp_code"), "y", mesWpContext);
            // Keeps ngWp's successors that lead back to a normal step and whose recorded NG tp_seq
            // equals ngWp's tp_seq.
            bsMoTpwps = bsMoTpwps.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("nextwp_is_ngdeal_wp")) && ngWp.getLong("tp_seq") == bsMoTpwp.getLong("nextwp_is_ngdeal_wp_tpseq")).collect(Collectors.toList());

            // Several exits are narrowed to those that re-enter at the current step.
            if (bsMoTpwps.size() > 1) {
                bsMoTpwps = bsMoTpwps.stream().filter(bsMoTpwp -> wpInfo.getString("wp_code").equals(bsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
            }

            // Zero or several remaining exits end auto rp without an error.
            if (bsMoTpwps == null || bsMoTpwps.size() != 1) {
                return;
            }

            DataRow ngNextWp = bsMoTpwps.get(0);

            //执行回批
            for (DataRow curLb : finalLbList) {
                if (curLb.getInt("final_rs") == 0) {
                    // A fresh context for each label, giving one nested submit per failed label.
                    // Its step is ngWp, its result wp_rs 1 and its next step ngNextWp; it carries
                    // the route, order, rework type, line and date window.
                    DataRow rpContext = DataRowImpl.create();
                    rpContext.setString("org_code", mesWpContext.getString("org_code"));
                    rpContext.setString("mo_code", mesWpContext.getString("mo_code"));
                    rpContext.setString("is_lbwp_by_grp", mesWpContext.getString("is_lbwp_by_grp"));
                    rpContext.setInt("wp_rs", 1);
                    rpContext.setString("wp_code", ngWp.getString("wp_code"));
                    rpContext.setString("next_tpwp_code", ngNextWp.getString("wp_code"));
                    rpContext.setObject("wp_info", ngWp);
                    rpContext.setObject("next_wp_info", ngNextWp);
                    rpContext.setObject("mo_tpwps", mesWpContext.getObject("mo_tpwps", List.class));
                    rpContext.setObject("mo_info", mesWpContext.getObject("mo_info", DataRow.class));
                    rpContext.setString("is_retest_wp", "n");
                    rpContext.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));
                    rpContext.setString("pl_code", mesWpContext.getString("pl_code"));
                    rpContext.setDate("before_date", mesWpContext.getDate("before_date"));
                    rpContext.setDate("after_date", mesWpContext.getDate("after_date"));

                    if (mesWpContext.existsAndNotEmpty("cl_code")) {
                        rpContext.setString("cl_code", mesWpContext.getString("cl_code"));
                    }

                    // The label is copied and the copy gets cur_rs and final_rs 1 and an NG
                    // quantity equal to its whole lb_qty; these sets go to the copy only.
                    DataTable dataTable = new DataTable();
                    DataRowImpl rpLb = new DataRowImpl();
                    rpLb.addAll(curLb);
                    rpLb.setInt("cur_rs", rpContext.getInt("wp_rs"));
                    rpLb.setInt("final_rs", rpContext.getInt("wp_rs"));
                    rpLb.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                    rpLb.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lb_qty"));

                    dataTable.add(rpLb);

                    rpContext.setObject("cur_lbs", dataTable);

                    // Loads QC items with spl_item_rs 0 or 2 from the label's history rows that
                    // have no rollback detail, newest first. The parameters org_code, mo_code and
                    // lb_code are bound from curLb. The items become lbwp_rps, which the nested
                    // submit copies into mes_mo_lbwp_rp.
                    String sql = "select m.*, bni.ng_item_name from mes_mo_lbwp_qc m\n" +
                            "left join mes_lb_tpwp bmt on m.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                            "left join bs_ng_item bni on bni.org_code = bmt.org_code and bni.ng_item_code = m.ng_item_code\n" +
                            " where m.spl_item_rs in (0,2) and m.lbwp_id in (select mmlw.lbwp_id from mes_mo_lb lb\n" +
                            " left join mes_mo_lbwp mmlw on mmlw.lbwp_id = lb.lbwp_id\n" +
                            " left join mes_mo_lbcl_dt dt on dt.lbwp_id = mmlw.lbwp_id\n" +
                            " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and dt.lbwp_id is null) order by m.created_date desc ";

                    DataTable lbwpRpDataTable = masterDaoHelper.select(sql, curLb);
                    rpContext.setObject("lbwp_rps", lbwpRpDataTable);

                    // The nested submit runs updateList and the NG-deal branch for this label, and
                    // may roll it back to ngNextWp.
                    submit(rpContext);
                }
            }
        }
    }

    /**
     * Rolls back every label in cur_lbs, group members included, to revokeWp. The shared row
     * starts with cl_lau_type 1 and the context's rework_tp_code. lbRevoke copies cl_lau_type into
     * each header and uses rework_tp_code to load history.
     */
    private void checkLbRevoke(DataRow mesWpContext, DataRow revokeWp) {
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

        DataRow mesMoLbclDataRow = DataRowImpl.create();
        mesMoLbclDataRow.setInt("cl_lau_type", 1);
        mesMoLbclDataRow.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));

        //获取所有批次标签
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);

        for (DataRow lbDataRow : curLbDataTable.getRows()) {
            lbRevokeByGrps(mesMoLbclDataRow, moInfo, lbDataRow, revokeWp);
        }
    }

    /**
     * Flattens cur_lbs into head labels, each followed by its grp_other_lbs. With excludeLbUnknown
     * true, heads and members whose final_rs is 99 are dropped: a head with final_rs 1 and members
     * with 99 and 0 give the head and the 0 member.
     */
    private List<DataRow> getFinalLbList(DataRow mesWpContext, boolean excludeLbUnknown) {
        List<DataRow> finalLbList = new ArrayList<>();

        //获取所有批次标签
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);

        for (DataRow curLb : curLbDataTable.getRows()) {
            if ((curLb.getInt("final_rs") != 99) || (!excludeLbUnknown)) {
                finalLbList.add(curLb);
            }

            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                for(DataRow curLbGrp : lbsGrpList) {
                    if ((curLbGrp.getInt("final_rs") == 99) && (excludeLbUnknown)) {
                        //跳过
                    } else {
                        finalLbList.add(curLbGrp);
                    }
                }
            }
        }
        return finalLbList;
    }

    /**
     * Applies one scan result to lbForm, the label's mes_mo_lb_rp image. It appends the label's
     * mes_mo_lbwp history row to mesMoLbwpDtoList and, for steps with par_wp_grp, a
     * mes_mo_lbwp_uno row. lbForm's wp_rs is set in layers: step timing first, then the non-retest
     * override with final_rs. It writes nothing itself; updateList inserts the lists.
     */
    private void updateMesMoLb(DataRow mesWpContext, DataRow lbForm,
                               DataRow wpInfo, List<DataRow> mesMoLbwpDtoList, List<DataRow> mesMoLbwpUnoDtos) {
        //系统时间统一
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // Both times come from the database server, one call each.
        Date lbwpPbdate = masterDaoHelper.getServerDateTime();
        Date lbwpPedate = masterDaoHelper.getServerDateTime();
        String moTpwpId = wpInfo.getString("mo_tpwp_id");
        // A missing wu_code is stored as "-", a missing dev_code as null.
        String wuCode = null;
        if(mesWpContext.existsAndNotEmpty("wu_code")) {
            wuCode = mesWpContext.getString("wu_code");
        } else {
            wuCode = "-";
        }

        String devCode = null;
        if(mesWpContext.existsAndNotEmpty("dev_code")) {
            devCode = mesWpContext.getString("dev_code");
        }

        int finalRs = lbForm.getInt("final_rs");

        // When lbwp_dpart_type is 1 a step takes two scans. A start scan (is_start_lbwp y) sets
        // the begin time and clears the end time. An end scan clears tmp_lb_grp and closes the
        // step if wp_info.flag is true (wp_rs 1) or the result failed (wp_rs 0). Other types open
        // and close the step in one scan.
        boolean checkWpTime = wpInfo.getInt("lbwp_dpart_type") == 1;
        if (checkWpTime) {
            if (mesWpContext.existsAndNotEmpty("is_start_lbwp") && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
                lbForm.setDate("lbwp_pbdate", lbwpPbdate);
                lbForm.setDate("lbwp_pedate", null);

                if (mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
                    lbForm.setString("tmp_lb_grp", mesWpContext.getString("tmp_lb_grp"));
                }
            } else {
                //结束lbwp
                lbForm.setString("tmp_lb_grp", null);

                // flag must be present in wp_info on end scans; it is not set in this class.
                boolean flag = (boolean) wpInfo.getObject("flag", Boolean.class);

                if (flag || (finalRs == 0)) {
                    lbForm.setDate("lbwp_pedate", lbwpPedate);

                    if (flag) {
                        lbForm.setInt("wp_rs", 1);
                    } else if (finalRs == 0) {
                        lbForm.setInt("wp_rs", 0);
                    }
                }
            }
        } else {
            lbForm.setDate("lbwp_pbdate", lbwpPbdate);
            lbForm.setDate("lbwp_pedate", lbwpPedate);
        }
        // 判断当前的回批，如果是复测工步，不需要
        if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
            // Outside retest the label moves to this step and wp_rs becomes final_rs, overriding
            // whatever the timing branch set.
            lbForm.setString("lb_tpwp_id", moTpwpId);
            lbForm.setInt("wp_rs", finalRs);
        }

        // Every pass gets a new lbwp_id. The history row, and the rp and QC rows written later in
        // the same submit, refer to it.
        lbForm.setString("lbwp_id", uuidHelper.next());

        // bat_lbwp_id groups one scan's history rows. updateList sets it when more than one label
        // is scanned; otherwise the row points at its own lbwp_id.
        if (mesWpContext.existsAndNotEmpty("bat_lbwp_id")) {
            lbForm.setString("bat_lbwp_id", mesWpContext.getString("bat_lbwp_id"));
        } else{
            lbForm.setString("bat_lbwp_id", lbForm.getString("lbwp_id"));
        }

        //回批结果
        if(lbForm.existsAndNotEmpty("lbwp_ng_judge_type")) {
            lbForm.setInt("ng_judge_type", lbForm.getInt("lbwp_ng_judge_type"));
        }

        if(lbForm.existsAndNotEmpty("lbwp_ng_judge_qty")) {
            lbForm.setNumeric("ng_judge_qty", lbForm.getNumeric("lbwp_ng_judge_qty"));
        }

        lbForm.setString("wu_code", wuCode);
        lbForm.setString("dev_code", devCode);

        if (lbForm.existsAndNotEmpty("lbwp_cur_wvalue")) {
            lbForm.setString("cur_wvalue", lbForm.getString("lbwp_cur_wvalue"));
        }

        // The history row is filled from lbForm before the clean-ups further down (next step,
        // lb_grp, cur_wvalue, lb_qty) are applied to lbForm.
        DataRow mesMoLbwpForm = DataRowImpl.create();
        mesMoLbwpForm.addAll(lbForm);

        mesMoLbwpForm.setString("mo_tpwp_id", moTpwpId);
        mesMoLbwpForm.setString("wp_code", wpInfo.getString("wp_code"));
        // The history row records this scan's result cur_rs, while lbForm keeps final_rs.
        mesMoLbwpForm.setInt("wp_rs", lbForm.getInt("cur_rs"));
        mesMoLbwpForm.setInt("wp_flow_stat", 1);
        mesMoLbwpForm.setString("pl_code", mesWpContext.getString("pl_code"));
        // retest_stat is 1 only while the context still says retest; submit switches the flag to n
        // after a failed retest reload.
        mesMoLbwpForm.setInt("retest_stat", "y".equals(mesWpContext.getString("is_retest_wp")) ? 1 : 0);

        mesMoLbwpForm.setString("is_lbwp_copy", "n");

        // The history row points at the next step's mo_tpwp_id, while lbForm below takes that
        // step's lb_tpwp_id.
        if (mesWpContext.existsAndNotEmpty("next_tpwp_code") && mesWpContext.existsAndNotEmpty("next_wp_info")) {
            DataRow nextWpInfo = mesWpContext.getObject("next_wp_info", DataRow.class);
            mesMoLbwpForm.setString("next_lb_tpwp_id", nextWpInfo.getString("mo_tpwp_id"));
        }

        //返工类型
        mesMoLbwpForm.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));

        //记录转移前工步ID和工步编码
        if (lbForm.existsAndNotEmpty("cur_lb_tpwp_id")) {
            mesMoLbwpForm.setString("pre_mo_tpwp_id", lbForm.getString("cur_lb_tpwp_id"));
        }

        if (lbForm.existsAndNotEmpty("cur_wp_code")) {
            mesMoLbwpForm.setString("pre_wp_code", lbForm.getString("cur_wp_code"));
        }

        //MO阶段判断
        if (moInfo.getInt("phase_type") == 2) {
            // Orders whose phase_type is 2 record et_side and track_num, each defaulting to 0.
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

        // A wp_rs of 99 on lbForm gives the history row flow state 0 instead of 1, which also
        // prevents the uno row below.
        if(lbForm.getInt("wp_rs") == 99) {
            mesMoLbwpForm.setInt("wp_flow_stat", 0);
        }

        // A known final result finalises the label. The next step is set or cleared, the group is
        // cleared when asked or when the step has is_rex_bat, cur_wvalue is cleared, and for judge
        // type 3 the NG quantity is deducted.
        if (lbForm.getInt("final_rs") != 99) {
            if (mesWpContext.existsAndNotEmpty("next_tpwp_code")) {
                DataRow nextWpInfo = mesWpContext.getObject("next_wp_info", DataRow.class);
                lbForm.setString("next_lb_tpwp_id", nextWpInfo.getString("lb_tpwp_id"));
            } else {
                lbForm.setString("next_lb_tpwp_id", null);
            }

            //是否清空GRP
            if (mesWpContext.existsAndNotEmpty("is_clear_lb_grp") && mesWpContext.getString("is_clear_lb_grp").equals("y")) {
                if (lbForm.existsAndNotEmpty("lb_grp")) {
                    lbForm.setString("lb_grp", null);
                }
            }

            if ("y".equals(wpInfo.getString("is_rex_bat"))) {
                lbForm.setString("lb_grp", null);
            }

            lbForm.setString("cur_wvalue", null);

            // Judge type 3 deducts the NG quantity from lb_qty, never going below zero. lb_qty 10
            // with ng_judge_qty 4 leaves 6, and with 12 leaves 0. With no quantity given, the
            // whole 10 is taken and 0 is left.
            if(lbForm.existsAndNotEmpty("lbwp_ng_judge_type") && lbForm.getInt("lbwp_ng_judge_type") == 3) { //特采
                BigDecimal ngJudgeQty = lbForm.existsAndNotEmpty("ng_judge_qty") ? lbForm.getNumeric("ng_judge_qty") : lbForm.getNumeric("lb_qty");
                lbForm.setNumeric("ng_judge_qty", ngJudgeQty);

                BigDecimal lbQty = NumberUtils.subtract(lbForm.getNumeric("lb_qty"), ngJudgeQty);
                lbQty = NumberUtils.greaterEqual(lbQty, BigDecimal.ZERO) ? lbQty : BigDecimal.ZERO;
                lbForm.setNumeric("lb_qty", lbQty);
            }
        }

        //回写mesMoLbwpUnoDto
        if (wpInfo.existsAndNotEmpty("par_wp_grp") && mesMoLbwpForm.getInt("wp_flow_stat") == 1) {
            // The uno row carries finalRs and links to the new history row through its lbwp_id.
            DataRow mesMoLbwpUnoDto = DataRowImpl.create();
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
    }

    /**
     * Persists one scan for every label in cur_lbs. It snapshots old values, fills NG quantities
     * and the previous step, lets updateMesMoLb change each label and queue history, then marks
     * finished labels. It writes mes_mo_lb_rp updates first, then deletes the rp rows of finished
     * labels, then inserts QC, history, attachment and uno rows.
     */
    private void updateList(DataRow mesWpContext) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);

        //获取所有批次标签
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);

        List<DataRow> allMesMoLbs = new ArrayList<>();

        List<DataRow> oldAllMesMoLbs = new ArrayList<>();

        // allMesMoLbs and oldAllMesMoLbs are filled in the same order, each head followed by its
        // group members. Labels flagged is_exist n get a null old image.
        for (DataRow curLb : curLbDataTable.getRows()) {
            allMesMoLbs.add(curLb);
            oldAllMesMoLbs.add(addOldValue(curLb));
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                allMesMoLbs.addAll(lbsGrpList);
                oldAllMesMoLbs.addAll(addOldValue(lbsGrpList));
            }
        }

        // A scan with more than one label gets one shared bat_lbwp_id; a single label keeps its
        // own id.
        if (allMesMoLbs.size() > 1) {
            mesWpContext.setString("bat_lbwp_id", uuidHelper.next());
        }

        List<DataRow> mesMoLbwpQcDtolist = new ArrayList<>();
        List<DataRow> mesMoLbwpDtoList = new ArrayList<>();
        List<DataRow> mesMoLbwpUnoDtos = new ArrayList<>();

        List<DataRow> delMesMoLbRpIdList = new ArrayList<>();

        List<DataRow> wpList = mesWpContext.getObject("mo_tpwps", List.class);

        // Maps route step ids to step codes, so each label's current step can be named before the
        // label moves.
        Map<String, String> map = new HashMap<>(wpList.size());
        for (DataRow bsMoTpwp : wpList) {
            map.put(bsMoTpwp.getString("lb_tpwp_id"), bsMoTpwp.getString("wp_code"));
        }

        for (DataRow curLb : curLbDataTable.getRows()) {
            // The NG quantity defaults to the whole lb_qty and goes to one column by judge type: 1
            // wp_rp_qty, 2 wp_mj_qty, 3 wp_sp_qty, 4 wp_rw_qty. Other types set none of them.
            if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                BigDecimal ngJudgeQty = curLb.existsAndNotEmpty("lbwp_ng_judge_qty") ? curLb.getNumeric("lbwp_ng_judge_qty") : curLb.getNumeric("lb_qty");

                if (curLb.getInt("lbwp_ng_judge_type") == 1) { //返修
                    curLb.setNumeric("wp_rp_qty", ngJudgeQty);
                } else if (curLb.getInt("lbwp_ng_judge_type") == 2) { // 报废
                    curLb.setNumeric("wp_mj_qty", ngJudgeQty);
                } else if (curLb.getInt("lbwp_ng_judge_type") == 3) { // 特采
                    curLb.setNumeric("wp_sp_qty", ngJudgeQty);
                } else if (curLb.getInt("lbwp_ng_judge_type") == 4) { // 重工
                    curLb.setNumeric("wp_rw_qty", ngJudgeQty);
                }
            }

            // The label's current position becomes pre_mo_tpwp_id and pre_wp_code in history, but
            // only when that position is on this route.
            if (curLb.existsAndNotEmpty("lb_tpwp_id") && map.containsKey(curLb.getString("lb_tpwp_id"))) {
                curLb.setString("cur_lb_tpwp_id", curLb.getString("lb_tpwp_id"));
                curLb.setString("cur_wp_code", map.get(curLb.getString("lb_tpwp_id")));
            } else {
                curLb.setString("cur_lb_tpwp_id", null);
                curLb.setString("cur_wp_code", null);
            }

            updateMesMoLb(mesWpContext, curLb, wpInfo, mesMoLbwpDtoList, mesMoLbwpUnoDtos);

            // Group members get the same treatment right after their head and share the scan's
            // wp_info.
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                for(DataRow curLbGrp : lbsGrpList) {
                    if (curLbGrp.existsAndNotEmpty("lbwp_ng_judge_type")) {
                        BigDecimal ngJudgeQty = curLbGrp.existsAndNotEmpty("lbwp_ng_judge_qty") ? curLbGrp.getNumeric("lbwp_ng_judge_qty") : curLbGrp.getNumeric("lb_qty");

                        if (curLbGrp.getInt("lbwp_ng_judge_type") == 1) { //返修
                            curLbGrp.setNumeric("wp_rp_qty", ngJudgeQty);
                        } else if (curLbGrp.getInt("lbwp_ng_judge_type") == 2) { // 报废
                            curLbGrp.setNumeric("wp_mj_qty", ngJudgeQty);
                        } else if (curLbGrp.getInt("lbwp_ng_judge_type") == 3) { // 特采
                            curLbGrp.setNumeric("wp_sp_qty", ngJudgeQty);
                        } else if (curLbGrp.getInt("lbwp_ng_judge_type") == 4) { // 重工
                            curLbGrp.setNumeric("wp_rw_qty", ngJudgeQty);
                        }
                    }

                    if (curLbGrp.existsAndNotEmpty("lb_tpwp_id") && map.containsKey(curLbGrp.getString("lb_tpwp_id"))) {
                        curLbGrp.setString("cur_lb_tpwp_id", curLbGrp.getString("lb_tpwp_id"));
                        curLbGrp.setString("cur_wp_code", map.get(curLbGrp.getString("lb_tpwp_id")));
                    } else {
                        curLbGrp.setString("cur_lb_tpwp_id", null);
                        curLbGrp.setString("cur_wp_code", null);
                    }

                    updateMesMoLb(mesWpContext, curLbGrp, wpInfo, mesMoLbwpDtoList, mesMoLbwpUnoDtos);
                }
            }
        }

        // Runs after every updateMesMoLb call, so completion is judged on the final values; labels
        // with final_rs 99 are left out.
        List<DataRow> finalLbList = getFinalLbList(mesWpContext, true);
        //最后一道工序且结果为完成的标签标记为工步完成
        lbIsWpCmpCheck(mesWpContext, finalLbList);

        // Each QC item is copied to every label, including final_rs 99 ones, under that label's
        // new lbwp_id. seq is the item's 1-based position, so 2 labels and 3 items give 6 rows,
        // each label with seq 1 to 3. A missing spl_item_rs defaults to 2.
        if (mesWpContext.existsAndNotEmpty("lbwp_qcs")) {
            DataTable dataTable = mesWpContext.getObject("lbwp_qcs", DataTable.class);
            if (dataTable.isNotEmpty()) {
                for (DataRow mesMoLb : allMesMoLbs) {
                    for (int i = 0; i < dataTable.size(); i++) {
                        DataRow mesMoLbwpQcDataRow = DataRowImpl.create();
                        mesMoLbwpQcDataRow.addAll(dataTable.get(i));
                        mesMoLbwpQcDataRow.setString("lbwp_id", mesMoLb.getString("lbwp_id"));
                        mesMoLbwpQcDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                        mesMoLbwpQcDataRow.setString("org_code", mesMoLb.getString("org_code"));
                        mesMoLbwpQcDataRow.setString("mo_code", mesMoLb.getString("mo_code"));
                        mesMoLbwpQcDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                        mesMoLbwpQcDataRow.setLong("seq", i + 1);

                        if (mesMoLbwpQcDataRow.notExistsOrIsEmpty("spl_item_rs")) {
                            //只完成状态
                            mesMoLbwpQcDataRow.setInt("spl_item_rs", 2);
                        }

                        mesMoLbwpQcDtolist.add(mesMoLbwpQcDataRow);
                    }
                }
            }
        }

        //清除回批的标签
        delMesMoLbRpIdList = allMesMoLbs.stream().filter(m -> "y".equals(m.getString("is_wp_cmp"))).collect(Collectors.toList());

        // The labels collected just above with is_wp_cmp y are deleted further down. Before that,
        // every label that has an old image gets its rp row updated.
        if (allMesMoLbs.size() > 0) {
            for (DataRow form : allMesMoLbs) {
                // The old image is matched by lb_code; a label without one (is_exist n) gets no
                // update.
                List<DataRow> currentOldLbs = oldAllMesMoLbs.stream().filter(oldLb -> oldLb != null && oldLb.getString("old_lb_code").equals(form.getString("lb_code"))).collect(Collectors.toList());

                if (currentOldLbs.size() > 0) {
                    // The old image supplies the old_ entries and then receives the new values, so
                    // the snapshot taken before updateMesMoLb ran becomes the update row.
                    DataRow update = currentOldLbs.get(0);
                    update.setNumeric("lb_qty", form.getNumeric("lb_qty"));
                    update.setString("lb_tpwp_id", form.getString("lb_tpwp_id"));
                    update.setDate("lbwp_pbdate", form.getDate("lbwp_pbdate"));
                    update.setDate("lbwp_pedate", form.getDate("lbwp_pedate"));
                    update.setString("is_wp_cmp", form.getString("is_wp_cmp"));
                    update.setInt("wp_rs", form.getInt("wp_rs"));
                    update.setString("lb_grp", form.getString("lb_grp"));
                    update.setString("tmp_lb_grp", form.getString("tmp_lb_grp"));
                    update.setString("lbwp_id", form.getString("lbwp_id"));
                    update.setString("bat_lbwp_id", form.getString("bat_lbwp_id"));
                    update.setString("cur_wvalue", form.getString("cur_wvalue"));
                    update.setString("next_lb_tpwp_id", form.getString("next_lb_tpwp_id"));
                    update.setString("wu_code", form.getString("wu_code"));
                    update.setString("dev_code", form.getString("dev_code"));
                    update.setInt("ng_judge_type", form.getInt("ng_judge_type"));
                    update.setNumeric("wp_rp_qty", form.getNumeric("wp_rp_qty"));
                    update.setNumeric("wp_mj_qty", form.getNumeric("wp_mj_qty"));
                    update.setNumeric("wp_sp_qty", form.getNumeric("wp_sp_qty"));
                    update.setNumeric("wp_rw_qty", form.getNumeric("wp_rw_qty"));

                    masterDaoHelper.updateTable("mes_mo_lb_rp", update);
                }
            }
        }

        // For each finished label: delete its rp row, set is_valid n on its mes_lb_tp row by
        // lb_tp_id, and clear rework_tp_code on mes_mo_lb, matching the context's rework_tp_code.
        // This runs after the same label's rp update above.
        if (delMesMoLbRpIdList.size() > 0) {
            List<DataRow> mesMoLbRpDeleteList = new ArrayList<>(delMesMoLbRpIdList.size());
            List<DataRow> mesLbTpUpdateList = new ArrayList<>(delMesMoLbRpIdList.size());
            List<DataRow> mesMoLbUpdateList = new ArrayList<>(delMesMoLbRpIdList.size());

            for (DataRow dataRow : delMesMoLbRpIdList) {
                DataRow del = DataRowImpl.create();
                del.setObject("old_org_code", dataRow.getObject("org_code"));
                del.setObject("old_mo_code", dataRow.getObject("mo_code"));
                del.setObject("old_lb_code", dataRow.getObject("lb_code"));
                mesMoLbRpDeleteList.add(del);

                DataRow update = DataRowImpl.create();
                update.setObject("old_lb_tp_id", dataRow.getObject("lb_tp_id"));
                update.setObject("old_is_valid", "y");
                update.setString("is_valid", "n");

                mesLbTpUpdateList.add(update);

                DataRow mesMoLbUpdate = DataRowImpl.create();
                mesMoLbUpdate.setObject("old_org_code", dataRow.getString("org_code"));
                mesMoLbUpdate.setObject("old_mo_code", dataRow.getString("mo_code"));
                mesMoLbUpdate.setObject("old_lb_code", dataRow.getString("lb_code"));
                mesMoLbUpdate.setObject("old_rework_tp_code", mesWpContext.getString("rework_tp_code"));
                mesMoLbUpdate.setObject("rework_tp_code", null);

                mesMoLbUpdateList.add(mesMoLbUpdate);
            }

            masterDaoHelper.deleteTable("mes_mo_lb_rp", mesMoLbRpDeleteList);
            masterDaoHelper.updateTable("mes_lb_tp", mesLbTpUpdateList);
            masterDaoHelper.updateTable("mes_mo_lb", mesMoLbUpdateList);
        }

        // The inserts follow all updates and deletes: QC, history, attachments, then uno.
        if (mesMoLbwpQcDtolist.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_qc", mesMoLbwpQcDtolist);
        }

        if (mesMoLbwpDtoList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp", mesMoLbwpDtoList);

            // Attachments belong to the whole scan. All history rows share one bat_lbwp_id, which
            // becomes every attachment's att_ref_id, and each attachment is committed through
            // attHelper after the batch insert.
            if (mesWpContext.existsAndNotEmpty("ims_mes_atts")) {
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
                    attHelper.commit(imsAtt);
                }
            }
        }
        if (mesMoLbwpUnoDtos.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_uno", mesMoLbwpUnoDtos);
        }
    }

    /**
     * Builds the old_ image that becomes a label's mes_mo_lb_rp update row. Returns null for
     * labels marked is_exist n, so those labels are never updated.
     */
    private DataRow addOldValue(DataRow source) {
        DataRow dataRow = DataRowImpl.create();

        if (source.existsAndNotEmpty("is_exist") && "n".equals(source.getString("is_exist"))) {
            return null;
        }

        dataRow.setObject("old_org_code", source.getObject("org_code"));
        dataRow.setObject("old_mo_code", source.getObject("mo_code"));
        dataRow.setObject("old_lb_code", source.getObject("lb_code"));
        dataRow.setObject("old_lb_qty", source.getObject("lb_qty"));
        dataRow.setObject("old_lb_tpwp_id", source.getObject("lb_tpwp_id"));
        dataRow.setObject("old_is_wp_cmp", source.getObject("is_wp_cmp"));
        dataRow.setObject("old_lb_grp", source.getObject("lb_grp"));
        dataRow.setObject("old_tmp_lb_grp", source.getObject("tmp_lb_grp"));
        dataRow.setObject("old_wp_rs", source.getObject("wp_rs"));

        dataRow.setObject("old_lb_grp", source.getObject("lb_grp"));
        dataRow.setObject("old_tmp_lb_grp", source.getObject("tmp_lb_grp"));

        dataRow.setObject("old_lbwp_id", source.getObject("lbwp_id"));
        dataRow.setObject("old_bat_lbwp_id", source.getObject("bat_lbwp_id"));
        dataRow.setObject("old_cur_wvalue", source.getObject("cur_wvalue"));
        dataRow.setObject("old_next_lb_tpwp_id", source.getObject("next_lb_tpwp_id"));
        dataRow.setObject("old_wu_code", source.getObject("wu_code"));
        dataRow.setObject("old_dev_code", source.getObject("dev_code"));
        dataRow.setObject("old_ng_judge_type", source.getObject("ng_judge_type"));

        dataRow.setObject("old_wp_rp_qty", source.getObject("wp_rp_qty"));
        dataRow.setObject("old_wp_mj_qty", source.getObject("wp_mj_qty"));
        dataRow.setObject("old_wp_sp_qty", source.getObject("wp_sp_qty"));
        dataRow.setObject("old_wp_rw_qty", source.getObject("wp_rw_qty"));

        return dataRow;
    }

    /**
     * List form of the snapshot, in the same order as the input; entries may be null.
     */
    private List<DataRow> addOldValue(List<DataRow> sources) {
        List<DataRow> dataRowList = new ArrayList<>(sources.size());
        for (DataRow source : sources) {
            dataRowList.add(addOldValue(source));
        }

        return dataRowList;
    }

    /**
     * On the last step every label with final_rs 1 gets is_wp_cmp y, and other labels are left as
     * they are; updateList then deletes the rp rows of those labels.
     */
    public void lbIsWpCmpCheck(DataRow mesWpContext, List<DataRow> allMesMoLbs) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        for (DataRow lbForm : allMesMoLbs) {
            //判断是否最后一道工序
            if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp")) && lbForm.getInt("final_rs") == 1) {
                //是否完成工步 当为最后一道工序并且本次所有工步都完成了时 is_wp_cmp应该为Y
                lbForm.setString("is_wp_cmp", "y"); }
            }
    }

    /**
     * Rolls one label back from one step. It frees the accessories bound at this step, deletes uno
     * rows and clears completion, is_sdcl and cur_wvalue. Only for the rollback target step does
     * it restore the label's position from history. It always appends a detail row to the header's
     * mes_mo_lbcl_dts and raises its cl_tpwp_seq. wpInfo is a route row carrying both lb_tpwp_id
     * and mo_tpwp_id.
     */
    private void lbRecover(DataRow lbInfo, DataRow wpInfo, DataRow mesMoLbclDataRow ,  List<DataRowImpl> tpstruList , List<DataRowImpl> lbwpDataRows) {
        //清除配件与绑定标签的关系
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", lbInfo.getString("org_code"));
        dataRow.setString("mo_code", lbInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("lb_code", lbInfo.getString("lb_code"));

        // Accessories bound to this label at this step are freed, with lb_code null and is_use n.
        String sql = "select org_code, mo_code, acclb_code, lb_code, is_use " +
                " from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);

        if (dataTable.isNotEmpty()) {
            for (DataRow mesMoLbAcclbDataRow : dataTable.getRows()) {
                DataRow updateMesMoLbAcclb = DataRowImpl.create();
                updateMesMoLbAcclb.setObject("old_org_code", mesMoLbAcclbDataRow.getObject("org_code"));
                updateMesMoLbAcclb.setObject("old_mo_code", mesMoLbAcclbDataRow.getObject("mo_code"));
                updateMesMoLbAcclb.setObject("old_acclb_code", mesMoLbAcclbDataRow.getObject("acclb_code"));
                updateMesMoLbAcclb.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
                updateMesMoLbAcclb.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));

                updateMesMoLbAcclb.setString("lb_code", null);
                updateMesMoLbAcclb.setString("is_use", "n");
                masterDaoHelper.updateTable("mes_mo_lb_acclb", updateMesMoLbAcclb);
            }
        }

        //恢复标签UNO
        //判断是否存在UNO 若有 则删除
        sql = "select lbwp_uno_id from mes_mo_lbwp_uno\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id";
        // Reuses dataRow's org, order, label and step keys.
        DataTable mesMoLbwpUnoDataTable = masterDaoHelper.select(sql, dataRow);

        if (mesMoLbwpUnoDataTable.isNotEmpty()) {
            List<DataRow> delList = new ArrayList<>(mesMoLbwpUnoDataTable.size());
            for (DataRow mesMoLbwpUno : mesMoLbwpUnoDataTable.getRows()) {
                DataRow delDataRow = DataRowImpl.create();
                delDataRow.setObject("old_lbwp_uno_id", mesMoLbwpUno.getObject("lbwp_uno_id"));

                delList.add(delDataRow);
            }

            masterDaoHelper.deleteTable("mes_mo_lbwp_uno", delList);
        }

        //去除与绑定标签的关系，进行恢复
        DataRow updateMesMoLb = DataRowImpl.create();
        // The update row identifies the label by its old org, order and code; fields are added
        // only when they change.
        updateMesMoLb.setObject("old_org_code", lbInfo.getObject("org_code"));
        updateMesMoLb.setObject("old_mo_code", lbInfo.getObject("mo_code"));
        updateMesMoLb.setObject("old_lb_code", lbInfo.getObject("lb_code"));

        //若当前标签工步是完成状态,则需要恢复回来,重新开始
        if ("y".equals(lbInfo.getString("is_wp_cmp")) && lbInfo.getString("is_wp_cmp").equals("y")) {
            updateMesMoLb.setObject("old_is_wp_cmp", lbInfo.getObject("is_wp_cmp"));
            updateMesMoLb.setString("is_wp_cmp", "n");
        }

        //同步处理是否暂存状态问题
        if ("y".equals(lbInfo.getString("is_sdcl"))) {
            // A label with is_sdcl y is released, and its sd_cl_user and sd_cl_date are cleared.
            updateMesMoLb.setObject("old_is_sdcl", lbInfo.getObject("is_sdcl"));
            updateMesMoLb.setObject("old_sd_cl_user", lbInfo.getObject("sd_cl_user"));
            updateMesMoLb.setString("is_sdcl", "n");
            updateMesMoLb.setString("sd_cl_user", null);
            updateMesMoLb.setDate("sd_cl_date", null);
        }

        //清空下个工步信息
        if (mesMoLbclDataRow.getInt("cl_lau_type") == 2 && lbInfo.existsAndNotEmpty("next_lb_tpwp_id")) {
            // The next step is cleared only for cl_lau_type 2.
            updateMesMoLb.setObject("old_next_lb_tpwp_id", lbInfo.getObject("next_lb_tpwp_id"));
            updateMesMoLb.setString("next_lb_tpwp_id", null);
        }

        if(lbInfo.existsAndNotEmpty("cur_wvalue")) {
            updateMesMoLb.setObject("old_cur_wvalue", lbInfo.getObject("cur_wvalue"));
            updateMesMoLb.setString("cur_wvalue", null);
        }

        // The is_wp_cmp, is_sdcl, next step and cur_wvalue changes above reach the database only
        // when update becomes true, which happens only for the target step.
        boolean update = false;

        //恢复结束
        if (wpInfo.getString("lb_tpwp_id").equals(mesMoLbclDataRow.getString("cle_mo_tpwp_id"))) {
            //重新获取工步批次标签
            List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());

            // The label must have history at the target step.
            if (mesMoLbwpDataRows.size() == 0) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), wpInfo.getString("wp_code")}));
            }

            // For a two-scan step (lbwp_dpart_type 1) with exactly two history rows, the second
            // row is used; otherwise the first.
            DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);

            if (1 == wpInfo.getInt("lbwp_dpart_type") && mesMoLbwpDataRows.size() == 2) {
                mesMoLbwpDataRow = mesMoLbwpDataRows.get(1);
            }

            // With a recorded previous step, the label returns to the position in the first
            // history row of that step.
            if (mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")) {
                String preMoTpwpId = mesMoLbwpDataRow.getString("pre_mo_tpwp_id");
                //重新获取上一个道工序工步标签工步
                List<DataRowImpl> preMesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(preMoTpwpId) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());

                if (preMesMoLbwpDataRows.size() == 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), wpInfo.getString("wp_code")}));
                }

                DataRow preMesMoLbwpDataRow = preMesMoLbwpDataRows.get(0);

                updateByMesMoLbwp(updateMesMoLb, lbInfo, preMesMoLbwpDataRow);

                update = true;
            } else {
                // With no previous step, only the first step may be the target; the label is reset
                // to unstarted with wp_rs 99 and its ids, times, wu_code and dev_code cleared.
                if ("y".equals(wpInfo.getString("is_first_wp"))) {
                    initlbRecover(updateMesMoLb, lbInfo);
                    commonlbRecover(updateMesMoLb, lbInfo);

                    update = true;
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), wpInfo.getString("wp_code")}));
                }
            }
        }

        //恢复前序随机工步的跳过投批状态，由Y置为N
        if (update) {
            // After a position change, previous random steps of type 1 or 2 get is_skip_rnd set
            // back to n. This applies to the label's row at such a step when it was skipped but
            // neither is_rnd_cmp nor is_rndgrp_cmp is y.
            List<DataRow> prevRndWpList = mesLbScanRpCheckService.getPrevRndWps(wpInfo, wpInfo, "y", tpstruList);
            if (prevRndWpList.size() > 0) {
                for (DataRow rndWp : prevRndWpList) {
                    if (rndWp.getInt("rnd_wp_type") == 1 || rndWp.getInt("rnd_wp_type") == 2) {
                        // Overwrites dataRow's mo_tpwp_id for each random step; dataRow is not
                        // used after this loop.
                        dataRow.setString("mo_tpwp_id", rndWp.getString("mo_tpwp_id"));
                        sql = "select rndlb_id, org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_rnd_cmp, rnd_grp, is_skip_rnd, is_rndgrp_cmp\n" +
                                " from mes_mo_rndlb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id";
                        DataRow mesMoRndLbDataRow = masterDaoHelper.selectOne(sql, dataRow);

                        if (null != mesMoRndLbDataRow && (!("y".equals(mesMoRndLbDataRow.getString("is_rndgrp_cmp"))) && !("y".equals(mesMoRndLbDataRow.getString("is_rnd_cmp")))) && "y".equals(mesMoRndLbDataRow.getString("is_skip_rnd"))) {
                            DataRow updateDataRow = DataRowImpl.create();
                            updateDataRow.setObject("old_rndlb_id", mesMoRndLbDataRow.getObject("rndlb_id"));
                            updateDataRow.setObject("old_is_skip_rnd", mesMoRndLbDataRow.getObject("is_skip_rnd"));
                            updateDataRow.setObject("is_skip_rnd", "n");
                            masterDaoHelper.updateTable("mes_mo_rndlb", updateDataRow);
                        }
                    }
                }
            }
            // The rp row is written once, after the random-step resets.
            masterDaoHelper.updateTable("mes_mo_lb_rp", updateMesMoLb);
        }
        //回滚完成后，记录返工记录
        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(lbInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());

        // The detail row takes dev_code, wu_code and lbwp_id from the label's first history row at
        // this step, so at least one such row must exist.
        DataRow mesMoLbclDtDataRow = DataRowImpl.create();
        mesMoLbclDtDataRow.setString("lbcl_id", mesMoLbclDataRow.getString("lbcl_id"));
        mesMoLbclDtDataRow.setString("lb_code", lbInfo.getString("lb_code"));

        // cl_tpwp_seq counts details across all calls that share the header. It is 1 when absent,
        // then 2, 3 as later steps are rolled back.
        long clTpwpSeq = mesMoLbclDataRow.existsAndNotEmpty("cl_tpwp_seq") ? mesMoLbclDataRow.getLong("cl_tpwp_seq") + 1L : 1L;
        mesMoLbclDtDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
        mesMoLbclDtDataRow.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        mesMoLbclDtDataRow.setString("cl_dev_code", mesMoLbwpDataRows.get(0).getString("dev_code"));
        mesMoLbclDtDataRow.setString("cl_wu_code", mesMoLbwpDataRows.get(0).getString("wu_code"));
        mesMoLbclDtDataRow.setString("lbwp_id", mesMoLbwpDataRows.get(0).getString("lbwp_id"));

        // This is the list lbRevoke placed on the header, so details pile up there for its batch
        // insert.
        List<DataRow> mesMoLbclDtList = mesMoLbclDataRow.getObject("mes_mo_lbcl_dts", List.class);
        mesMoLbclDtList.add(mesMoLbclDtDataRow);

        mesMoLbclDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
    }

    /**
     * Resets a label to unstarted on its first step. Position, history ids and times are cleared,
     * wp_rs becomes 99, and judge type plus the rp, mj and rw quantities are zeroed, each with its
     * old_ value kept. wp_sp_qty is not touched.
     */
    private void initlbRecover(DataRow targetDataRow, DataRow sourceDataRow) {
        targetDataRow.setObject("old_lb_tpwp_id", sourceDataRow.getObject("lb_tpwp_id"));
        targetDataRow.setString("lb_tpwp_id", null);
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
     * Clears wu_code and dev_code, keeping the old values.
     */
    private void commonlbRecover(DataRow targetDataRow, DataRow sourceDataRow) {
        targetDataRow.setObject("old_wu_code", sourceDataRow.getObject("wu_code"));
        targetDataRow.setString("wu_code", null);
        targetDataRow.setObject("old_dev_code", sourceDataRow.getObject("dev_code"));
        targetDataRow.setString("dev_code", null);
    }

    /**
     * Moves the label to the history row's step, copying its ids, times, wu_code and dev_code. The
     * old_ entries take the label's current values.
     */
    private void updateByMesMoLbwp(DataRow updateMesMoLb, DataRow lbInfo, DataRow mesMoLbwpDataRow) {
        updateMesMoLb.setObject("old_lb_tpwp_id", lbInfo.getObject("lb_tpwp_id"));
        updateMesMoLb.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
        updateMesMoLb.setObject("old_bat_lbwp_id", lbInfo.getObject("bat_lbwp_id"));
        updateMesMoLb.setObject("old_wu_code", lbInfo.getObject("wu_code"));
        updateMesMoLb.setObject("old_dev_code", lbInfo.getObject("dev_code"));

        updateMesMoLb.setString("lb_tpwp_id", mesMoLbwpDataRow.getString("mo_tpwp_id"));
        updateMesMoLb.setString("lbwp_id", mesMoLbwpDataRow.getString("lbwp_id"));
        updateMesMoLb.setString("bat_lbwp_id", mesMoLbwpDataRow.getString("bat_lbwp_id"));
        updateMesMoLb.setDate("lbwp_pbdate", mesMoLbwpDataRow.getDate("lbwp_pbdate"));
        updateMesMoLb.setDate("lbwp_pedate", mesMoLbwpDataRow.getDate("lbwp_pedate"));
        updateMesMoLb.setString("wu_code", mesMoLbwpDataRow.getString("wu_code"));
        updateMesMoLb.setString("dev_code", mesMoLbwpDataRow.getString("dev_code"));
        //要返回的上工步状态改为完成
        if (lbInfo.getInt("wp_rs") == 99) {
            updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
            updateMesMoLb.setInt("wp_rs", 1);
        }
    }

    //工序顺序检验
    private boolean checkLbRevokeLbwp(List<DataRowImpl> mesMoLbwpDataRows, DataRow startWp, DataRow endWp) {
        // Returns true when the history list contains endWp's step and startWp's step appears at
        // or after it in list order, or when both are the same step. For steps [C, B, A] with end
        // C and start A: C sets endIndex 0, and A at index 2 passes. A start that is absent, or
        // that appears only before C, gives false, as does an empty or null list.
        boolean flag = false;
        if (mesMoLbwpDataRows == null || mesMoLbwpDataRows.size() < 1) {
            return flag;
        }

        int endIndex = -1;
        for (int i = 0; i < mesMoLbwpDataRows.size(); i++) {
            if (mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(endWp.getString("mo_tpwp_id"))) {
                endIndex = i;
                if (endWp.getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"))) {
                    flag = true;
                    break;
                }
            }

            boolean pass = endIndex != -1 && mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"));
            if (pass) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Passes straight through to lbRecover, reordering the arguments so the route row becomes the
     * step.
     */
    private void revokeWpLb(DataRow lbInfo, List<DataRowImpl> lbwpDataRows, DataRow mesMoLbclDataRow ,  List<DataRowImpl> tpstruList, DataRow bsMoTpwpDataRow) {
        lbRecover(lbInfo, bsMoTpwpDataRow, mesMoLbclDataRow, tpstruList, lbwpDataRows);
    }

    /**
     * 按工步恢复批次标签
     *
     * @param moInfo
     * @param lbInfo
     * @param lbwpDataRows
     * @param revokeWpInfo
     * @param mesMoLbclDataRow
     */
    private void lbRevokeByWps(DataRow moInfo, DataRow lbInfo, List<DataRowImpl> lbwpDataRows, DataRow revokeWpInfo, DataRow mesMoLbclDataRow, List<DataRowImpl> wpList, List<DataRowImpl> tpstruList) {

        // Walks the label's history on this route in list order, rolling back each step once until
        // the target has been handled. NG-deal steps are skipped. Repeated rows of a two-scan step
        // with flow state 0 get a separate mes_mo_lbcl_dt row with a new lbcl_id, inserted at once
        // rather than added to the header's list.
        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(moInfo.getString("mo_code")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
        if (mesMoLbwpDataRows.size() == 0) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")}));
        }

        List<DataRow> revokedWpList = new ArrayList<>();

        for (DataRow mesMoLbwpDataRow : mesMoLbwpDataRows) {
            // Maps the history row to its route step by lb_tpwp_id.
            List<DataRowImpl> findByLbTpwpId = wpList.stream().filter(b -> b.getString("lb_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
            DataRow mesLbTpwpDataRow = null;
            if (findByLbTpwpId.size() > 0) {
                mesLbTpwpDataRow = findByLbTpwpId.get(0);
            }

            //NGDEAL工步无法恢复
            if ("y".equals(mesLbTpwpDataRow.getString("is_ngdeal_wp"))) {
                continue;
            }

            // Once the last step rolled back is the target, the first row for any other step ends
            // the walk, so steps past the target are left alone. With history [C, B, A, Z] and
            // target A, C, B and A are rolled back and the walk stops at Z.
            if (revokedWpList.size() > 0) {
                if (revokedWpList.get(revokedWpList.size() - 1).getString("mo_tpwp_id").equals(revokeWpInfo.getString("lb_tpwp_id")) &&
                        !mesLbTpwpDataRow.getString("mo_tpwp_id").equals(revokeWpInfo.getString("lb_tpwp_id"))) {
                    //遍历到回批工步后，不再继续关联恢复其他工步了
                    break;
                }
            }

            List<DataRow> findRevokedByMoTpwpId = revokedWpList.stream().filter(b -> b.getString("lb_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
            // A step seen for the first time is rolled back; later rows of the same step only get
            // the extra detail row below.
            if (findRevokedByMoTpwpId.size() == 0) {
                revokedWpList.add(mesLbTpwpDataRow);

                revokeWpLb(lbInfo, lbwpDataRows, mesMoLbclDataRow, tpstruList, mesLbTpwpDataRow);
            } else {
                // Applies only to a repeated row of a two-scan step (lbwp_dpart_type 1) whose flow
                // state is 0.
                if (mesLbTpwpDataRow.getInt("lbwp_dpart_type") == 1 && mesMoLbwpDataRow.getInt("wp_flow_stat") == 0) {
                    DataRow mesMoLbClDtAdd = DataRowImpl.create();
                    mesMoLbClDtAdd.setString("lbcl_id", uuidHelper.next());
                    mesMoLbClDtAdd.setString("lb_code", mesMoLbwpDataRow.getString("lb_code"));
                    mesMoLbClDtAdd.setLong("cl_tpwp_seq", 1L);
                    mesMoLbClDtAdd.setString("cl_mo_tpwp_id", mesMoLbwpDataRow.getString("mo_tpwp_id"));
                    mesMoLbClDtAdd.setString("cl_dev_code", mesMoLbwpDataRow.getString("dev_code"));
                    mesMoLbClDtAdd.setString("cl_wu_code", mesMoLbwpDataRow.getString("wu_code"));
                    mesMoLbClDtAdd.setString("lbwp_id", mesMoLbwpDataRow.getString("lbwp_id"));

                    masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbClDtAdd);
                }
            }
        } //for循环结束
    }

    @MasterTransactional
    public void lbRevokeByGrps(DataRow mesMoLbclDataRow, DataRow moInfo, DataRow mesMoLbDataRow, DataRow revokeBsMoTpwpDataRow) {
        lbRevoke(mesMoLbclDataRow, moInfo, mesMoLbDataRow, revokeBsMoTpwpDataRow);

        if (mesMoLbDataRow.existsAndNotEmpty("grp_other_lbs")) {
            List<DataRow> lbsGrp = mesMoLbDataRow.getObject("grp_other_lbs", List.class);
            for (DataRow lbGrp : lbsGrp) {
                lbRevoke(mesMoLbclDataRow, moInfo, lbGrp, revokeBsMoTpwpDataRow);
            }
        }
    }

    /**
     * Rolls one label back to revokeBsMoTpwpDataRow's step. It loads the label's route and
     * history, checks that the target is reachable from the label's current step, then writes one
     * mes_mo_lbcl header and its details. A failed check is an error unless the current step is an
     * NG-deal step, in which case nothing is written.
     */
    private void lbRevoke(DataRow mesMoLbclDataRow, DataRow moInfo, DataRow lbInfo, DataRow revokeBsMoTpwpDataRow) {
        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");
        String lbCode = lbInfo.getString("lb_code");
        String lbTpId = lbInfo.getString("lb_tp_id");
        String reworkTpCode = mesMoLbclDataRow.getString("rework_tp_code");
        String lbTpwpId = lbInfo.getString("lb_tpwp_id");

        // Route steps for the label's lb_tp_id, each stamped with the order and lb_tp_id.
        List<DataRowImpl> wpList = mesLbScanRpCheckService.getWpList(lbInfo.getString("lb_tp_id"));
        for (DataRow mesLbTpwp : wpList) {
            mesLbTpwp.setString("mo_code", moCode);
            mesLbTpwp.setString("lb_tp_id", lbTpId);
        }

        // The tpstru list is built here; lbRecover uses it to find previous random steps.
        List<DataRowImpl> tpstruList = mesLbScanRpCheckService.getTpstruList(moCode, lbInfo.getString("lb_tp_id"), wpList);

        for (DataRow mesLbTpstru : wpList) {
            mesLbTpstru.setString("mo_code", moCode);
        }

        DataRow revokeWpInfo = null;
        DataRow lbwpInfo = null;

        // The target is found by matching route mo_tpwp_id against the request's lb_tpwp_id; an
        // unknown target is reported as undefined.
        List<DataRow> findByWpCode = wpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(revokeBsMoTpwpDataRow.getString("lb_tpwp_id"))).collect(Collectors.toList());
        if (findByWpCode != null && findByWpCode.size() > 0) {
            revokeWpInfo = findByWpCode.get(0);

            List<DataRow> findByMoTpwpId = wpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbTpwpId)).collect(Collectors.toList());
            if (findByMoTpwpId.size() > 0) {
                lbwpInfo = findByMoTpwpId.get(0);
            }
        } else {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(revokeBsMoTpwpDataRow, new String[]{"org_code", "mo_code", "wp_code"}));
        }

        // The label's own current step must be on the route.
        if (lbwpInfo == null) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", new Object[]{lbInfo.getString("lb_code")}));
        }

        List<String> lbCodes = new ArrayList<>();
        lbCodes.add(lbInfo.getString("lb_code"));
        //获取对应工步标签的工步
        List<DataRowImpl> lbwpDataRows = mesLbScanRpCheckService.getLbwpsByLbs(orgCode, moCode, reworkTpCode, lbCodes);

        //过滤掉不是当前工艺中的工步
        List<String> lbTpwpIdList = wpList.stream().map(mesLbTpwp -> mesLbTpwp.getString("lb_tpwp_id")).collect(Collectors.toList());
        // Keeps only history rows whose step belongs to this route.
        lbwpDataRows = lbwpDataRows.stream().filter(mesMoLbwp -> lbTpwpIdList.contains(mesMoLbwp.getString("mo_tpwp_id"))).collect(Collectors.toList());

        //工序顺序进行检验
        boolean flag = checkLbRevokeLbwp(lbwpDataRows, revokeWpInfo, lbwpInfo);

        if (!flag) {
            //NG处理工步时正常退出，不报错
            if ("n".equals(lbwpInfo.getString("is_ngdeal_wp"))) {
                // Only a current step with is_ngdeal_wp n makes an unreachable target an error.
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")}));
            }
        } else {
            // The header stores the label's mo_tpwp_id as clb and the target's as cle. lbRecover
            // compares each step with cle to find the one whose position it restores. The header
            // gets lbcel_stat 3 and is posted and audited by the current user at server time.
            DataRow mesMoLbclDto = DataRowImpl.create();
            mesMoLbclDto.setString("lbcl_id", uuidHelper.next());
            mesMoLbclDto.setString("org_code", orgCode);
            mesMoLbclDto.setString("mo_code", moCode);
            mesMoLbclDto.setString("lb_code", lbCode);
            mesMoLbclDto.setString("lbtype_code", lbInfo.getString("lbtype_code"));
            mesMoLbclDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
            mesMoLbclDto.setString("clb_mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
            mesMoLbclDto.setString("cle_mo_tpwp_id", revokeWpInfo.getString("mo_tpwp_id"));
            mesMoLbclDto.setInt("cl_lau_type", mesMoLbclDataRow.getInt("cl_lau_type"));
            //清结转报废的原因
            if (mesMoLbclDataRow.existsAndNotEmpty("cl_cause")) {
                mesMoLbclDto.setString("cl_cause", mesMoLbclDataRow.getString("cl_cause"));
            }
            mesMoLbclDto.setInt("lbcel_stat", 3);
            mesMoLbclDto.setString("post_by", requestHelper.getUser().getUserCode());
            mesMoLbclDto.setDate("post_date", masterDaoHelper.getServerDateTime());
            mesMoLbclDto.setString("audit_by", requestHelper.getUser().getUserCode());
            mesMoLbclDto.setDate("audit_date", masterDaoHelper.getServerDateTime());

            List<DataRow> mesMoLbclDtList = new ArrayList<>();
            mesMoLbclDto.setObject("mes_mo_lbcl_dts", mesMoLbclDtList);

            // lbRevokeByWps fills the detail list through lbRecover; the details are inserted
            // before the header.
            lbRevokeByWps(moInfo, lbInfo, lbwpDataRows, revokeWpInfo, mesMoLbclDto, wpList, tpstruList);

            masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbclDtList);
            masterDaoHelper.insertTable("mes_mo_lbcl", mesMoLbclDto);
        }
    }
}
