/*
 * Serves the scan and sample-check screens of a work order: it reads process progress, lb scan
 * records, candidate lbs for a batch QC process, print data and guide drawings, and it creates
 * mes_mo_sdcl records. sdcl runs setRelationData (finds the QC process through nextBatQc and sets
 * codes and a created_date window), then dealSdLbs (merges rework, validates lbs, writes detail
 * rows, optionally sends FQC), then inserts the header, updates process progress rows and marks
 * the lbs. The two pre-transfer chains, mesCheckBtUpMoTf and mesCheckBtUpMoTfSd, pass one params
 * row through their validators in a fixed order, and a nested "row" carries the loaded data
 * between steps. A ClientConfirmException ends a chain and its text goes into tips_msg. The
 * tips_msg_9 and tips_msg_10 flags make a resubmitted request skip prompts that were already
 * confirmed.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.RpMergeService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import java.util.Map;
import com.renvevex.ims.fa.core.util.DateTimeUtils;

public class MasLbScanCommonService extends BaseService {

    /**
     * Supplies the route helpers used across this class (getWpList, getTpstruList,
     * getPrevClctNotRndWps, getNextRndWps, getPrevWps, getWpProg, getBsMoProgWpTotal, getDevByWu,
     * selectByMoAndWpBySplit) and the scan check that checkSdLb runs.
     */
    @Autowired
    private MasLbScanCheckService masLbScanCheckService;
    /**
     * enableQc() decides two things: whether sdcl generates its own QC_CL_CODE cl_code, and
     * whether dealSdLbs sends the FQC inspection through sendQcs.
     */
    @Autowired
    private GrantHelper grantHelper;
    /**
     * createCode is called with a dn_rule_code to number new documents: QC_CL_CODE for cl_code in
     * sdcl, and MES_MO_SDCL for sdcl_code in setRelationData.
     */
    @Autowired
    private BsService bsService;
    /**
     * Runs the FQC check and save in sendQcs, and pushes the QC result at the end of sdcl when the
     * saved inspection is flagged both is_sts_qc and is_audit.
     */
    @Autowired
    private QcClCommonService qcClCommonService;
    /**
     * Turns coded column values (wp_stat, wp_rs, cal_res_type, cut_ord) into display names for
     * user messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Only getMoTfs uses it, to read the phase parameters mesp0105, mesp0106 and mesp0107, each
     * defaulting to 2.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Used by the private print helpers: checkLabelTempData builds the print result, and the
     * collected rows are then attached to it.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Provides print templates and data. getPrintData delegates to it, and the print helpers call
     * mesGetMoLbPrintTemp and mesGetMoLbPrintTempAcc.
     */
    @Autowired
    private MesMoLbService mesMoLbService;
    /**
     * dealSdLbs calls mergeRpCheck and then mergeRp when an lb in a new sdcl still has an rp_code
     * on its mes_mo_lb_mas row.
     */
    @Autowired
    private RpMergeService rpMergeService;

    /**
     * dealSdLbs calls submitLb to revoke the current process scan when the merged rework's first
     * process sits at or after the sdcl process.
     */
    @Autowired
    private MasRevokeWpScanService masRevokeWpScanService;

    /**
     * dealSdLbs calls getFirstRpWPInfo to get the first rework process, whose tp_seq is compared
     * with the sdcl process.
     */
    @Autowired
    protected BsMoLbRpService bsMoLbRpService;

    /**
     * getPrintData hands it the params and result through checkHelper.checkCustomInterfaceCall, so
     * a custom interface can adjust the print result.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;

    // 获取工单的工序工步报工信息
    public DataRow getBsMoProgWp(final DataRow params) {
        // Returns null in four cases: rework mode, unknown order, process not configured for the
        // order, and (for cal_res_type 1) no progress row. Otherwise the result holds the resolved
        // wu and device, quantities, accessory lb rules and process settings. Fails through
        // checkHelper if org_code, mo_code or wp_code is missing.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);
        if (params.existsAndNotEmpty("is_rework") && "y".equals(params.getString("is_rework"))) { // 返工页面不检查
            return null;
        }
        // The code treats a null return as "order not found" and returns null instead of throwing.
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 0L);
        if (null == bsMoDataRow) {
            return null;
        }
        // bs_mo_tpwp_mes is looked up with the same org_code, mo_code and wp_code. The mo_tpwp_id
        // and flags of the row it returns drive the rest of the method.
        DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
        if (null == bsMoTpwpDataRow) {
            return null; // 工单未配置工序工步就返回空
        }
        DataRow result = DataRowImpl.create();
        // 如果没有传"wu_code",就为null
        if (params.notExists("wu_code")) {
            // Sets the key explicitly to null so that getString below sees a present key when the
            // caller gave no wu_code.
            params.setString("wu_code", null);
        }
        // getWuByWp returns a wu only for cal_res_type 2. It needs exactly one candidate, or a
        // candidate matching the passed wu_code; otherwise the wu fields stay null.
        DataRow bsWuDataRow = getWuByWp(bsMoDataRow, bsMoTpwpDataRow, params.getString("wu_code"));
        if (null != bsWuDataRow) {
            result.setString("wu_code", bsWuDataRow.getString("wu_code"));
            result.setString("wu_name", bsWuDataRow.getString("wu_name"));
            // The device is resolved only when a wu was found, so dev_code and dev_name are absent
            // from the result in the other cases.
            DataRow bsDevDataRow = masLbScanCheckService.getDevByWu(bsWuDataRow);
            if (null != bsDevDataRow) {
                result.setString("dev_code", bsDevDataRow.getString("dev_code"));
                result.setString("dev_name", bsDevDataRow.getString("dev_name"));
            }
        } else {
            // Writes explicit nulls so the result always carries wu_code and wu_name keys.
            result.setString("wu_code", null);
            result.setString("wu_name", null);
        }
        // For cal_res_type 2 all three quantities start at zero. If no progress row and no sum is
        // found, the result reports p_qty from the order and zero for the others.
        if (bsMoDataRow.getInt("cal_res_type") == 2) {//bs_mo.cal_res_type 投入产出计价方式
            BigDecimal pQty = BigDecimal.ZERO;
            BigDecimal wpTqty = BigDecimal.ZERO;
            BigDecimal wpNgqty = BigDecimal.ZERO;

            // The wu_code is passed only when one was resolved, so getWpProg can look up a
            // progress row that is not tied to a wu.
            DataRow bsMoProgWpDataRow = masLbScanCheckService.getWpProg(bsMoDataRow, bsMoTpwpDataRow,
                    null == bsWuDataRow ? null : bsWuDataRow.getString("wu_code"));
            if (null != bsMoProgWpDataRow) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
                if (null != bsWuDataRow) {
                    dataRow.setString("wu_code", bsWuDataRow.getString("wu_code"));
                }
                // The totals from getBsMoProgWpTotal replace the stored wp_tqty and wp_ngqty on
                // the progress row before they are read back. For example, stored 10 and totals 25
                // give wp_tqty 25.
                DataRow temp = masLbScanCheckService.getBsMoProgWpTotal(dataRow);
                bsMoProgWpDataRow.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
                bsMoProgWpDataRow.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));
                pQty = bsMoProgWpDataRow.getNumeric("p_qty");
                wpTqty = bsMoProgWpDataRow.getNumeric("wp_tqty");
                wpNgqty = bsMoProgWpDataRow.getNumeric("wp_ngqty");

            } else {//从bs_mo_prog_wp汇总
                // With no progress row, this sums wp_tqty over every non-cancelled progress row of
                // this mo_tpwp_id, across all wu. wp_ngqty stays zero in this path.
                String sql = " select sum(wp_tqty) wp_tqty from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and is_cancel ='n'";
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
                DataRow moProgWpRow = masterDaoHelper.selectOne(sql, dataRow);
                if (moProgWpRow != null) {
                    wpTqty = moProgWpRow.getNumeric("wp_tqty");
                }
                // In this fallback p_qty comes from the order header, not from a per-process row.
                pQty = bsMoDataRow.getNumeric("p_qty");
            }
            result.setNumeric("p_qty", pQty); //工单数量
            result.setNumeric("wp_tqty", wpTqty);     //完工量
            result.setNumeric("wp_ngqty", wpNgqty);   //不良数量
        } else if (bsMoDataRow.getInt("cal_res_type") == 1) {// 按工序计价
            // For cal_res_type 1 the lookup uses the raw wu_code parameter, which may be null, and
            // a missing progress row makes the method return null.
            DataRow bsMoProgWpDataRow = masLbScanCheckService.getWpProg(bsMoDataRow, bsMoTpwpDataRow,
                    params.getString("wu_code"));
            if (null == bsMoProgWpDataRow) {
                return null;
            }
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
            dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
            dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            // The totals key on the progress row's own wu_code. The requested one may have been
            // null.
            dataRow.setString("wu_code", bsMoProgWpDataRow.getString("wu_code"));
            DataRow temp = masLbScanCheckService.getBsMoProgWpTotal(dataRow);
            result.setNumeric("p_qty", bsMoProgWpDataRow.getNumeric("p_qty"));
            result.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
            result.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));

            // 是否在多工序中存在合并组
            if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp") && bsMoTpwpDataRow.getInt("par_wp_grp_type") == 2) {
                // Runs only when the process belongs to a par_wp_grp of type 2. It adds the totals
                // of every other process in the same group, so the completed count covers the
                // group. For example, current 40 plus siblings 30 and 20 gives wp_tqty 90.
                String sql = "select mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code <>:wp_code and par_wp_grp =:par_wp_grp";
                // The query binds the full mo_tpwp row, which supplies org_code, mo_code, wp_code
                // and par_wp_grp.
                DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
                if (dataTable.isNotEmpty()) {
                    BigDecimal wpTqty = BigDecimal.ZERO;
                    BigDecimal wpNgqty = BigDecimal.ZERO;
                    for (DataRowImpl bsMoTpwp : dataTable.getRows()) {
                        // Reuses the bind row and overwrites only mo_tpwp_id, so each sibling
                        // total is still filtered by the current progress row's wu_code.
                        dataRow.setString("mo_tpwp_id", bsMoTpwp.getString("mo_tpwp_id"));
                        temp = masLbScanCheckService.getBsMoProgWpTotal(dataRow);
                        wpTqty = NumberUtils.add(wpTqty, temp.getNumeric("wp_tqty"));
                        wpNgqty = NumberUtils.add(wpNgqty, temp.getNumeric("wp_ngqty"));
                    }
                    // NumberUtils.add combines the current process totals with the sibling sums
                    // for both wp_tqty and wp_ngqty.
                    result.setNumeric("wp_tqty", NumberUtils.add(result.getNumeric("wp_tqty"), wpTqty));
                    result.setNumeric("wp_ngqty", NumberUtils.add(result.getNumeric("wp_ngqty"), wpNgqty));
                }
            }
        }
        // Loads the accessory lb definitions of this mo_tpwp. Rows that carry an olbrule_code are
        // annotated below and the whole list is returned as acc_lbs.
        List<DataRow> bsMoLbStdaccList = masLbScanCheckService.selectByMoAndWpBySplit(bsMoTpwpDataRow.getString("org_code"),
                bsMoTpwpDataRow.getString("mo_code"), bsMoTpwpDataRow.getString("mo_tpwp_id"));
        //获取编码规则bs_olbrule的校验条件
        List<String> list = new ArrayList<>();
        // The list declared above records each olbrule_code already handled, so only the first row
        // per rule gets olbrule_msg and olbrule_regex.
        for (DataRow bsMoLbStdacc : bsMoLbStdaccList) {
            // Rows without an olbrule_code are left unannotated but stay in the returned list.
            if (bsMoLbStdacc.existsAndNotEmpty("olbrule_code")) {
                DataRow in = new DataRowImpl();
                in.setString("model_code", "bs_olbrule");
                in.setObject("org_code", params.getObject("org_code"));
                in.setObject("olbrule_code", bsMoLbStdacc.getString("olbrule_code"));
                in.setLong("check_type", 9L);
                // Loads the bs_olbrule row through the model_code/check_type form of checkData.
                // The returned row is used without a null check.
                DataRow olbruleData = checkHelper.checkData(in);
                // The message is built from "column label + colon + value + stop sign" for each
                // prefix, suffix and length check that has a value.
                String msg = "";
                if (olbruleData.existsAndNotEmpty("chk_pref_char")) {
                    msg = messageHelper.getColumn("chk_pref_char") + messageHelper.get("common.colon")
                            + olbruleData.getObject("chk_pref_char") + messageHelper.get("common.stopsign");
                }
                if (olbruleData.existsAndNotEmpty("chk_suff_char")) {
                    msg = msg + messageHelper.getColumn("chk_suff_char") + messageHelper.get("common.colon")
                            + olbruleData.getObject("chk_suff_char") + messageHelper.get("common.stopsign");
                }
                if (olbruleData.existsAndNotEmpty("chk_char_len")) {
                    msg = msg + messageHelper.getColumn("chk_char_len") + messageHelper.get("common.colon")
                            + olbruleData.getObject("chk_char_len") + messageHelper.get("common.stopsign");
                }
                // A non-zero cut_ord turns on the cut settings. Its display name comes from
                // columnMapHelper, and cut_bpos, cut_rag and cut_std_value are appended only when
                // set.
                if (0 != olbruleData.getInt("cut_ord")) {
                    String val1 = columnMapHelper.getColumnValueName("cut_ord", olbruleData.getInt("cut_ord"));
                    msg = msg + messageHelper.getColumn("cut_ord") + messageHelper.get("common.colon") + val1
                            + messageHelper.get("common.stopsign");
                    if (olbruleData.existsAndNotEmpty("cut_bpos")) {
                        msg = msg + messageHelper.getColumn("cut_bpos") + messageHelper.get("common.colon")
                                + olbruleData.getObject("cut_bpos") + messageHelper.get("common.stopsign");
                    }
                    if (olbruleData.existsAndNotEmpty("cut_rag")) {
                        msg = msg + messageHelper.getColumn("cut_rag") + messageHelper.get("common.colon")
                                + olbruleData.getObject("cut_rag") + messageHelper.get("common.stopsign");
                    }
                    if (olbruleData.existsAndNotEmpty("cut_std_value")) {
                        msg = msg + messageHelper.getColumn("cut_std_value") + messageHelper.get("common.colon")
                                + olbruleData.getObject("cut_std_value") + messageHelper.get("common.stopsign");
                    }
                }
                // 去掉末尾的分隔符
                if (msg.length() > 0) {
                    // Removes exactly one character, so this relies on common.stopsign being one
                    // character long.
                    msg = msg.substring(0, msg.length() - 1);
                }
                // For rules A, A, B in that order, rows 1 and 3 get a message and regex, and row 2
                // keeps none.
                if (!list.contains(bsMoLbStdacc.getString("olbrule_code"))) {
                    bsMoLbStdacc.setString("olbrule_msg", msg);
                    bsMoLbStdacc.setString("olbrule_regex", olbruleData.getString("regex"));
                }
                // The code is added after every annotated row, including repeats. contains only
                // checks membership, so the extra entries change nothing.
                list.add(bsMoLbStdacc.getString("olbrule_code"));
            }
        }
        // The list is returned as it is, with its rows annotated in place.
        result.setObject("acc_lbs", bsMoLbStdaccList);
        // Copies cl_lev_type, is_bat_exec, wrule_code and label_temp_code from the process row so
        // the scan page can use them without another lookup.
        result.setInt("cl_lev_type", bsMoTpwpDataRow.getInt("cl_lev_type"));
        result.setString("is_bat_exec", bsMoTpwpDataRow.getString("is_bat_exec"));
        result.setString("wrule_code", bsMoTpwpDataRow.getString("wrule_code"));//返工规则
        result.setString("label_temp_code", bsMoTpwpDataRow.getString("label_temp_code"));//标签模版

        return result;
    }

    // 获取工单条码工序记录
    public DataTable getMesMoLbwpData(final DataRow params) {
        // Requires org_code and mo_code and checks that the order exists before any query. Only
        // one optional filter applies, chosen in the order wp_code, then lb_code, then wu_code.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 5L);
        // 检查工单是否存在
        checkHelper.checkData("bs_mo", params, 1L);

        // Returns non-copy records (is_lbwp_copy 'n') of mes_mo_lbwp_sub for the order, joined
        // with process, device, wu, customer and user names. op_user_code, op_user_name and
        // op_date repeat the creator and creation date under other names.
        String sql = "select mes_mo_lbwp_sub.global_id,mes_mo_lbwp_sub.lbwp_sub_id,mes_mo_lbwp_sub.lbwp_id,\nmes_mo_lbwp_sub.org_code,mes_mo_lbwp_sub.mo_code,mes_mo_lbwp_sub.lb_code,\nmes_mo_lbwp_sub.lb_qty,mes_mo_lbwp_sub.mo_tpwp_id,mes_mo_lbwp_sub.pl_code,\nmes_mo_lbwp_sub.dev_code,mes_mo_lbwp_sub.wu_code,mes_mo_lbwp_sub.lbwp_pbdate,\nmes_mo_lbwp_sub.lbwp_pedate,mes_mo_lbwp_sub.wp_rs,mes_mo_lbwp_sub.ng_judge_type,\nmes_mo_lbwp_sub.wp_rp_qty,mes_mo_lbwp_sub.wp_mj_qty,mes_mo_lbwp_sub.wp_sp_qty,\nmes_mo_lbwp_sub.wp_rw_qty,mes_mo_lbwp_sub.wp_flow_stat,mes_mo_lbwp_sub.is_wp_cmp,\nmes_mo_lbwp_sub.rework_tp_code,mes_mo_lbwp_sub.lbwp_pass_qty,mes_mo_lbwp_sub.lbwp_iw_qty,\nmes_mo_lbwp_sub.lbwp_pw_qty,mes_mo_lbwp_sub.lbwp_qc_qty,\nmes_mo_lbwp_sub.qctp_code,\nmes_mo_lbwp_sub.lb_work_type,mes_mo_lbwp_sub.check_stat,\nmes_mo_lbwp_sub.rp_code,mes_mo_lbwp_sub.remark,mes_mo_lbwp_sub.created_by,\nmes_mo_lbwp_sub.created_date,mes_mo_lbwp_sub.updated_by,mes_mo_lbwp_sub.updated_date,\nmes_mo_lbwp_sub.mo_job_dt_code,mes_mo_lbwp_sub.wc_code,mes_mo_lbwp_sub.team_code,\nmes_mo_lbwp_sub.lbwp_bad_qty,mes_mo_lbwp_sub.heat_flow_code,mes_mo_lbwp_sub.cl_code,\nmes_mo_lbwp_sub.start_job_qty,mes_mo_lbwp_sub.wp_code,mes_mo_lbwp_sub.lb_sku_code,\nmes_mo_lbwp_sub.lbtype_code,mes_mo_lbwp_sub.lb_grp,mes_mo_lbwp_sub.tmp_lb_grp,\nmes_mo_lbwp_sub.next_mo_tpwp_id,mes_mo_lbwp_sub.pre_mo_tpwp_id,\nmes_mo_lbwp_sub.pre_wp_code,mes_mo_lbwp_sub.is_tf_lb,mes_mo_lbwp_sub.new_lbtype_code,\nmes_mo_lbwp_sub.src_lb_code,mes_mo_lbwp_sub.src_mo_code,\nmes_mo_lbwp_sub.src_lb_type,mes_mo_lbwp_sub.is_split_lb,mes_mo_lbwp_sub.cur_wvalue,\nmes_mo_lbwp_sub.retest_stat,mes_mo_lbwp_sub.bat_lbwp_id,mes_mo_lbwp_sub.et_side,\nmes_mo_lbwp_sub.track_num,mes_mo_lbwp_sub.sd_cl_user,mes_mo_lbwp_sub.sd_cl_date,\nmes_mo_lbwp_sub.pallet_code,mes_mo_lbwp_sub.is_lbwp_copy,mes_mo_lbwp_sub.heat_code,\nmes_mo_lbwp_sub.heat_lotno,mes_mo_lbwp_sub.first_cl_code,mes_mo_lbwp_sub.out_cfm_code,\nmes_mo_lbwp_sub.lack_qty, \nbs_wp.wp_name, bs_dev.dev_name,  bs_wu.wu_name,vi_updated_name.updated_name,\nbs_mo.cust_code,bs_cust.cust_name,\nmes_mo_lbwp_sub.created_by as op_user_code, ims_user.user_name as op_user_name,mes_mo_lbwp_sub.created_date as op_date\nfrom mes_mo_lbwp_sub \n left join bs_wp on mes_mo_lbwp_sub.org_code = bs_wp.org_code and mes_mo_lbwp_sub.wp_code = bs_wp.wp_code\n left join bs_dev on mes_mo_lbwp_sub.org_code = bs_dev.org_code and mes_mo_lbwp_sub.dev_code = bs_dev.dev_code\n left join bs_wu on mes_mo_lbwp_sub.org_code = bs_wu.org_code and mes_mo_lbwp_sub.wu_code = bs_wu.wu_code\n left join vi_created_name on mes_mo_lbwp_sub.created_by = vi_created_name.user_code\n left join vi_updated_name on mes_mo_lbwp_sub.updated_by = vi_updated_name.user_code\n left join bs_mo on mes_mo_lbwp_sub.mo_code  = bs_mo.mo_code and mes_mo_lbwp_sub.org_code = bs_mo.org_code\n left join bs_cust on bs_mo.cust_code  = bs_cust.cust_code  \n left join ims_user on mes_mo_lbwp_sub.org_code  =ims_user.org_code and mes_mo_lbwp_sub.created_by=ims_user.user_code\n where mes_mo_lbwp_sub.org_code =:org_code and mes_mo_lbwp_sub.mo_code =:mo_code and mes_mo_lbwp_sub.is_lbwp_copy ='n' ";
        // A process filter hides lb_code and wu_code, even when those are also given.
        if (params.existsAndNotEmpty("wp_code")) {
            // An unknown process configuration gives an empty table instead of an error.
            DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
            if (null == bsMoTpwpDataRow) {
                return new DataTable();
            }
            // Processes flagged is_tf_lb 'y' show every lb_work_type. Other processes show only
            // lb_work_type 1 and 2.
            if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {
                sql += " and mes_mo_lbwp_sub.wp_code =:wp_code";

            } else {
                params.setString("wp_code", params.getString("wp_code"));
                sql += " and mes_mo_lbwp_sub.lb_work_type in (1,2) and mes_mo_lbwp_sub.wp_code =:wp_code";
            }
        } else if (params.existsAndNotEmpty("lb_code")) {
            // Used only when no wp_code is given; a wu_code is then ignored.
            sql += " and mes_mo_lbwp_sub.lb_code =:lb_code";
        } else if (params.existsAndNotEmpty("wu_code")) {
            sql += " and mes_mo_lbwp_sub.wu_code =:wu_code";
        }
        // params is the bind source, so the optional filter values must be in it under the same
        // keys.
        return masterDaoHelper.select(sql, params);
    }

    // 获取工序进出站的条码记录
    public DataTable getMesInOutMoLbwpData(final DataRow params) {
        // Pairs the start and end records of each lb at one process and reports the time between
        // them. Returns an empty table when the process is not configured for the order.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);
        DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
        if (null == bsMoTpwpDataRow) {
            return new DataTable();
        }
        // A start record (wp_flow_stat 0, started, not ended) is matched to an end record
        // (wp_flow_stat 1, both dates set) of the same lb and mo_tpwp_id. Pairs where either
        // lbwp_id is in mes_mo_lbcl_dt are excluded. The begin date comes from the start record
        // and the end date from the end record.
        String sql = "select mml_start.global_id, mml_start.org_code, mml_start.mo_code, mml_start.lb_code, mml_start.lb_qty,\nmml_start.lb_grp, mml_start.lbwp_pbdate, mml_end.lbwp_pedate, mml_end.wp_rs, bs_wp.wp_code, bs_wp.wp_name,\nbs_dev.dev_code, bs_dev.dev_name, bs_wu.wu_code, bs_wu.wu_name, mml_end.updated_by,\nvi_updated_name.updated_name, mml_end.updated_date from mes_mo_lbwp mml_start\n left join mes_mo_lbwp mml_end on mml_start.org_code = mml_end.org_code and mml_start.mo_code =\n mml_end.mo_code and mml_start.lb_code = mml_end.lb_code and mml_start.mo_tpwp_id = mml_end.mo_tpwp_id\n and mml_end.wp_flow_stat = 1\n  left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = mml_end.mo_tpwp_id\n left join bs_wp on bs_mo_tpwp.org_code = bs_wp.org_code and bs_mo_tpwp.wp_code = bs_wp.wp_code\n left join bs_dev on mml_end.org_code = bs_dev.org_code and mml_end.dev_code = bs_dev.dev_code\n left join bs_wu on mml_end.org_code = bs_wu.org_code and mml_end.wu_code = bs_wu.wu_code\n left join vi_created_name on mml_start.created_by = vi_created_name.user_code\n left join vi_updated_name on mml_end.updated_by = vi_updated_name.user_code\n  where mml_start.org_code =:org_code and mml_start.mo_code =:mo_code and mml_start.mo_tpwp_id =:mo_tpwp_id \n and mml_start.wp_flow_stat = 0\n  and mml_start.lbwp_pbdate is not null \n  and mml_start.lbwp_pedate is null\n   and mml_end.lbwp_pbdate is not null \n  and mml_end.lbwp_pedate is not null \n  and not exists (select 1 from mes_mo_lbcl_dt mmld where (mmld.lbwp_id = mml_start.lbwp_id or mmld.lbwp_id = mml_end.lbwp_id))";
        // The wu filter applies to the start record.
        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and mml_start.wu_code =:wu_code";
            // The wu value is copied into the process row because that row, not params, is the
            // bind source.
            bsMoTpwpDataRow.setObject("wu_code", params.getObject("wu_code"));
        }
        // Binds org_code, mo_code and mo_tpwp_id from the looked-up process row.
        DataTable dts = masterDaoHelper.select(sql, bsMoTpwpDataRow);
        if (dts.isNotEmpty()) {
            // 计算进出站用时
            dts.forEach(b -> {
                // The query already requires both dates, so this check only guards rows whose
                // values cannot be read.
                if (!b.notExistsOrIsEmpty("lbwp_pbdate") && !b.notExistsOrIsEmpty("lbwp_pedate")) {
                    // Converts milliseconds to whole seconds before formatting. For example,
                    // 01:00:00 to 02:02:05 gives 3725 seconds passed to
                    // BsUtils.convertToHourMinutesSecond.
                    String s = BsUtils.convertToHourMinutesSecond((b.getDate("lbwp_pedate").getTime()
                            - b.getDate("lbwp_pbdate").getTime()) / 1000L);
                    b.setObject("use_date", s);
                    // return inside the lambda only ends work on this row; forEach goes on to the
                    // next one.
                    return;
                }
            });
        }
        return dts;
    }

    /**
     * Lists the lbs shown for a batch QC process. It first finds the QC process (the current one
     * or the next one flagged is_bat_qc), then picks a query based on whether earlier processes
     * exist, whether the first of them is in a par_wp_grp, and the is_sd value ('y' for open sdcl
     * records, 'n' for candidate lbs). Returns an empty table when there is no QC process.
     */
    public DataTable batQcLb(final DataRow params) {
        // 1.检查必要参数
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code", "is_sd"}, 5L);
        // 2.读取参数
        final String orgCode = params.getString("org_code");
        // mo_code, wp_code and is_sd are read once; is_sd selects the query family below.
        final String moCode = params.getString("mo_code");
        final String wpCode = params.getString("wp_code");
        final String isSd = params.getString("is_sd");

        // Both rows are replaced by the results of the model_code/check_type form of checkData;
        // the filled-in key rows are only inputs.
        DataRow bsMoTpwpDataRow;
        DataRow bsWpDataRow;

        // 2.1 查询当站工单工序信息
        bsMoTpwpDataRow = new DataRowImpl();
        // Loads the current process configuration. Its is_bat_qc and cl_lev_type choose branches
        // below.
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", orgCode);
        bsMoTpwpDataRow.setString("mo_code", moCode);
        bsMoTpwpDataRow.setString("wp_code", wpCode);
        bsMoTpwpDataRow.setLong("check_type", 1L);
        // The returned row is used without a null check.
        bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

        // 2.2 查询当站信息
        bsWpDataRow = new DataRowImpl();
        // The current process's bs_wp row supplies the wp_code and wp_name shown on rows in the
        // no-previous-process, is_sd 'n' path.
        bsWpDataRow.setString("model_code", "bs_wp");
        bsWpDataRow.setString("org_code", orgCode);
        bsWpDataRow.setString("wp_code", wpCode);
        bsWpDataRow.setLong("check_type", 1L);
        bsWpDataRow = checkHelper.checkData(bsWpDataRow);

        // 2.3 确定分批QC站，找不到时返回空表
        DataRow currentBatQcDataRow = null;
        // 当站为分批QC站
        if ("y".equals(bsMoTpwpDataRow.getString("is_bat_qc"))) {
            // When the current process is itself the batch QC process, it is used directly and
            // nextBatQc is not called.
            currentBatQcDataRow = bsMoTpwpDataRow;
            // qc_wp_code in params is bound by the open-sdcl queries (wp1.wp_code =:qc_wp_code).
            params.setString("qc_wp_code", currentBatQcDataRow.getString("wp_code"));
        } else {// 当站不是分批QC站，找下一个分批QC站
            // Tells nextBatQc to search the successors of the current process rather than the
            // process itself. This marker stays in params after the call.
            params.setString("current_is_bat_qc", "n");
            // nextBatQc reads org_code, mo_code and wp_code from params and returns the first
            // successor flagged is_bat_qc, or a QC process linked through a parallel group.
            currentBatQcDataRow = nextBatQc(params);
            if (currentBatQcDataRow != null) {
                params.setString("qc_wp_code", currentBatQcDataRow.getString("wp_code"));
            }
        }
        // No batch QC process reachable from here gives an empty table.
        if (null == currentBatQcDataRow) {
            return new DataTable();
        }

        // 查询分批QC站信息
        DataRow qcWpDataRow = new DataRowImpl();
        // The QC process's bs_wp row supplies the displayed wp_code and wp_name in the non-group,
        // is_sd 'n' path.
        qcWpDataRow.setString("model_code", "bs_wp");
        qcWpDataRow.setString("org_code", orgCode);
        qcWpDataRow.setString("wp_code", currentBatQcDataRow.getString("wp_code"));
        qcWpDataRow.setLong("check_type", 1L);
        qcWpDataRow = checkHelper.checkData(qcWpDataRow);

        // 3.查询分批QC站的前序工序
        List<DataRowImpl> bsMoTpwpForms = masLbScanCheckService.getWpList(orgCode, moCode);
        // tpstruList links each process to its predecessors. getPrevClctNotRndWps and
        // getNextRndWps walk it.
        List<DataRowImpl> tpstruList = masLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
        // Only the size and the first element of this list are used to choose the branch.
        List<DataRowImpl> prevClctNotRndWps = masLbScanCheckService.getPrevClctNotRndWps(0, moCode, currentBatQcDataRow.getString("wp_code"), "y", tpstruList);

        // With no earlier process found, the lbs come straight from their next_mo_tpwp_id or from
        // existing sdcl records.
        if (prevClctNotRndWps.size() == 0) {
            // is_sd 'n' lists the lbs whose next process is the QC process and which passed (wp_rs
            // 1) and are not transferred, changed, already sample-checked, completed or empty.
            if ("n".equals(isSd)) {
                // 查询下一站为分批QC站的批次
                String sql = " select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbtype_code, m.is_cpx_pack, m.lb_grp, m.mo_tpwp_id, m.lbwp_pedate, m.wp_rs, wp.wp_code, wp.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name  \n" +
                        "from mes_mo_lb m \n" +
                        "left join bs_mo_tpwp tw on tw.mo_tpwp_id = m.mo_tpwp_id \n" +
                        "left join bs_wp wp on tw.org_code = wp.org_code and tw.wp_code = wp.wp_code \n" +
                        "left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.lb_code = m.lb_code and tf.mo_code = m.mo_code \n" +
                        " left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n" +
                        "where \n" +
                        " tf.global_id is null and m.wp_rs = 1 \n" +
                        "\tand m.next_mo_tpwp_id =:mo_tpwp_id \n" +
                        "   and m.is_chg_lb = 'n' \n" +
                        "   and m.lb_qty <> 0 \n" +
                        "\tand m.org_code =:org_code  \n" +
                        "\tand m.mo_code =:mo_code  \n" +
                        "\tand m.is_sdcl = 'n'  \n" +
                        "\tand m.is_wp_cmp = 'n' \n";
                // Binds the QC process row, whose mo_tpwp_id is compared with m.next_mo_tpwp_id.
                DataTable dataTable = masterDaoHelper.select(sql, currentBatQcDataRow);
                if (dataTable.isEmpty()) {
                    return dataTable;
                }
                // Adds up lb_qty across orders for rows with is_cpx_pack 'y' before the rotation
                // data is attached.
                mesMoSdclLbNewList(dataTable, orgCode);

                // Per rnd_grp, sums lb_qty of members that are is_rnd_cmp 'y' or whose lb is_sdcl
                // 'y'. For example, group G with members of 10 (rnd done), 5 (sampled) and 7
                // (neither) gives rnd_cmp_qty 15 on each member row.
                String sql2 = "select mmr.lb_code ,mmr.mo_tpwp_id, mmr.rnd_grp ," +
                        "sum(case when mmr2.is_rnd_cmp = 'y' or mml.is_sdcl = 'y' then mmr2.lb_qty else 0 end) rnd_cmp_qty  from mes_mo_rndlb mmr\n" +
                        " left join mes_mo_rndlb mmr2 on mmr2.org_code = mmr.org_code and mmr2.mo_code = mmr.mo_code and mmr2.rnd_grp = mmr.rnd_grp\n" +
                        "  left join mes_mo_lb mml on  mml.org_code = mmr2.org_code and mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code\n" +
                        " where mmr.org_code =:org_code and mmr.mo_code =:mo_code group by mmr.lb_code, mmr.mo_tpwp_id, mmr.rnd_grp";
                // Binds org_code and mo_code from params. This variant groups across all processes
                // of the order.
                DataTable rndDataTable = masterDaoHelper.select(sql2, params);
                for (DataRow form : dataTable.getRows()) {
                    // Shows the current process's code and name on every row, replacing the joined
                    // process values.
                    form.setString("wp_code", bsWpDataRow.getString("wp_code"));
                    form.setString("wp_name", bsWpDataRow.getString("wp_name"));
                    if (rndDataTable.isEmpty()) {
                        continue;
                    }
                    // Matches on lb_code and the row's own mo_tpwp_id; the first match wins.
                    DataRow rndForm = rndDataTable.stream().filter(
                            o -> o.getString("lb_code").equals(form.getString("lb_code")) &&
                                    o.getString("mo_tpwp_id").equals(form.getString("mo_tpwp_id"))
                    ).findFirst().orElse(null);
                    if (rndForm == null) {
                        continue;
                    }
                    // This branch writes rnd_cmp_qty and rnd_grp; the non-group branch below
                    // writes mes_rndgrp_cmp_qty and mes_rndgrp_code instead.
                    form.setNumeric("rnd_cmp_qty", rndForm.getNumeric("rnd_cmp_qty"));
                    form.setString("rnd_grp", rndForm.getString("rnd_grp"));
                }
                return dataTable;
            }
            // Lists sdcl headers joined through mes_mo_sdcl_lb to the lbs. Here wp2, the sdcl
            // process, gives the shown wp_code and wp_name.
            String sql = " select sd.global_id, sd.org_code, sd.mo_code, m.lb_code, m.lb_qty, m.is_cpx_pack, m.lb_grp, m.lbtype_code, m.lbwp_pedate, m.wp_rs, wp2.wp_code, wp2.wp_name, sd.sdcl_stat, sd.sd_cl_user, vi_created_name.created_name sd_cl_name, sd.sd_cl_date, sd.sdcl_code, sd.updated_by, vi_updated_name.updated_name, sd.updated_date  from mes_mo_sdcl sd\n" +
                    "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n" +
                    "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n" +
                    "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n" +
                    "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n" +
                    "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n" +
                    "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n" +
                    "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n" +
                    " left join vi_updated_name on sd.updated_by = vi_updated_name.user_code\n" +
                    " where 1 = 1  ";
            // ${lb_code} chooses which mes_mo_sdcl_lb column joins mes_mo_lb.lb_code.
            String lbName = "lb_code";
            // 按外箱号拆批的MO
            if (2 == bsMoTpwpDataRow.getInt("cl_lev_type")) {
                // When the current process has cl_lev_type 2, the join uses ext_lb_code, and the
                // grouped subquery leaves one row per outer code per sdcl so an lb is not repeated
                // for each inner row.
                lbName = "ext_lb_code";
                sql = sql.replace("mes_mo_sdcl_lb sdlb", " (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb group by org_code, sdcl_code, ext_lb_code ) sdlb ");
            }
            // 只查询拆批中的批次
            if ("y".equals(isSd)) {
                // Filters to this order, the QC process (wp1.wp_code =:qc_wp_code) and sdcl_stat 1
                // or 2.
                sql = sql + " and  m.lb_code is not null and sd.org_code =:org_code and sd.mo_code =:mo_code and wp1.wp_code =:qc_wp_code and sd.sdcl_stat in (1,2)";
                sql = sql.replace("${lb_code}", lbName);
            }
            // Binds params, which now carries qc_wp_code from above.
            DataTable dataTable = masterDaoHelper.select(sql, params);
            mesMoSdclLbNewList(dataTable, orgCode);
            return dataTable;
        } else {
            // 取第一条数据
            DataRow prevWp = prevClctNotRndWps.get(0);
            // 3.1 前站属于工序组时，按工序组查询
            if (prevWp.existsAndNotEmpty("par_wp_grp")) {
                // Bind row for the group branch. sdcl_stat is passed as a list so that "in
                // (:sdcl_stat)" expands to 1 and 2.
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", params.getString("org_code"));
                dataRow.setString("mo_code", params.getString("mo_code"));
                dataRow.setString("qc_mo_tpwp_id", currentBatQcDataRow.getString("mo_tpwp_id"));
                List<Integer> sdclStat = new ArrayList<>();
                sdclStat.add(1);
                sdclStat.add(2);
                dataRow.setObject("sdcl_stat", sdclStat);

                // The default query lists sdcl records of the QC process whose lbs are already
                // is_sdcl 'y', and it is used when is_sd is not 'n'. For is_sd 'n' it is replaced
                // only when the group type is 1 or 2.
                String sql = " select sd.global_id,m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, wp2.wp_code, wp2.wp_name, sd.sd_cl_user, sd.sd_cl_date, vi_created_name.created_name sd_cl_name, sdlb.updated_by, sdlb.updated_date, vi_updated_name.updated_name  from mes_mo_sdcl sd\n" +
                        "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n" +
                        "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n" +
                        "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n" +
                        "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n" +
                        "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n" +
                        "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n" +
                        "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n" +
                        " left join vi_updated_name on sdlb.updated_by = vi_updated_name.user_code\n" +
                        " where m.is_sdcl = 'y' and sd.org_code =:org_code and sd.mo_code =:mo_code and sd.qc_mo_tpwp_id =:qc_mo_tpwp_id and sd.sdcl_stat in (:sdcl_stat) ";
                // The cl_lev_type tested here comes from the QC process, whereas the
                // no-previous-process and non-group branches test the current process.
                String lbName = "lb_code";
                // 按外箱号拆批的MO
                if (2 == currentBatQcDataRow.getInt("cl_lev_type")) {
                    lbName = "ext_lb_code";
                    // This grouped subquery also filters by org_code, which the other two variants
                    // do not.
                    sql = sql.replace("mes_mo_sdcl_lb sdlb", " (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb where org_code =:org_code group by org_code, sdcl_code, ext_lb_code ) sdlb ");
                }
                // The placeholder is always replaced in this branch, before the is_sd test.
                sql = sql.replace("${lb_code}", lbName);

                // For is_sd 'n' the query changes to candidate lbs at the processes of the
                // previous process's par_wp_grp.
                if ("n".equals(isSd)) {
                    // 取同一工序组的工序
                    List<String> parWpGrpList = new ArrayList<>();
                    String parWpGrp = prevWp.getString("par_wp_grp");
                    // Narrows the order's process list to the members of that group, and then
                    // collects their mo_tpwp_ids for the IN list.
                    bsMoTpwpForms = bsMoTpwpForms.stream().filter(m -> m.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
                    // 取工序组内的工序ID
                    for (DataRow temp : bsMoTpwpForms) {
                        parWpGrpList.add(temp.getString("mo_tpwp_id"));
                    }
                    dataRow.setObject("par_wp_grp_mo_tpwp_id", parWpGrpList);
                    // Group type 1: the lb must have an open, passed mes_mo_lbwp_uno record at
                    // every member process, so the HAVING count must equal the member count. With
                    // 3 members, an lb passed at only 2 of them is left out.
                    if (prevWp.getInt("par_wp_grp_type") == 1) {
                        sql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, bw.wp_code, bw.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name from mes_mo_lb m\n" +
                                " left join bs_mo_tpwp bmt on bmt.org_code = m.org_code and bmt.mo_tpwp_id = m.mo_tpwp_id \n" +
                                " left join bs_wp bw on bw.org_code = m.org_code and bmt.wp_code = bw.wp_code \n" +
                                " left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.mo_code = m.mo_code and tf.lb_code = m.lb_code \n" +
                                " left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n" +
                                "  left join mes_mo_lb_mas mas on m.lb_code  = mas.lb_code and m.org_code = mas.org_code \n" +
                                " and m.mo_code = mas.mo_code \n" +
                                "where m.org_code =:org_code and m.mo_code =:mo_code and m.is_wp_cmp = 'n' \n" +
                                " and m.mo_tpwp_id in(:par_wp_grp_mo_tpwp_id) and mas.wp_flow_stat  = 1 \n" +
                                " and m.is_sdcl = 'n' and m.is_chg_lb = 'n' and m.wp_rs = 1 and tf.global_id is null and m.lb_qty <> 0" +
                                " and exists (select lb_code from mes_mo_lbwp_uno mmlu where mmlu.org_code =:org_code and mmlu.wp_rs = 1 and mmlu.mo_code =:mo_code and mmlu.mo_tpwp_id in (:par_wp_grp_mo_tpwp_id) and not exists (select lb_code from mes_mo_lbcl_dt mmld where mmld.lbwp_id = mmlu.lbwp_id) and m.lb_code = mmlu.lb_code group by lb_code having count(*) = " + parWpGrpList.size() + ")";
                    } else if (prevWp.getInt("par_wp_grp_type") == 2) {
                        // Group type 2: builds an OR list of the member ids as literals and
                        // requires exactly one open passed uno record. For ids a and b the
                        // fragment is " and (m.mo_tpwp_id = 'a' or m.mo_tpwp_id = 'b' )".
                        String fixSql = "";
                        int index = 1;
                        for (String moTpwpId : parWpGrpList) {
                            // fixSql is blank only before the first id, so the opening parenthesis
                            // is written once.
                            if (StringUtils.isBlank(fixSql)) {
                                fixSql += " and (";
                            }
                            if (index == 1) {
                                fixSql += "m.mo_tpwp_id = '" + moTpwpId + "'";
                            } else {
                                fixSql += " or m.mo_tpwp_id = '" + moTpwpId + "'";
                            }
                            index += 1;
                        }
                        fixSql += " )";
                        sql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, bw.wp_code, bw.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name from mes_mo_lb m\n" +
                                " left join bs_mo_tpwp bmt on bmt.org_code = m.org_code and bmt.mo_tpwp_id = m.mo_tpwp_id " +
                                "left join bs_wp bw on bw.org_code = m.org_code and bmt.wp_code = bw.wp_code " +
                                "left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.mo_code = m.mo_code and tf.lb_code = m.lb_code  " +
                                "left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n" +
                                "  left join mes_mo_lb_mas mas on m.lb_code  = mas.lb_code and m.org_code = mas.org_code \n" +
                                " and m.mo_code = mas.mo_code \n" +
                                "where m.org_code =:org_code and m.mo_code =:mo_code and m.is_wp_cmp = 'n' and m.is_sdcl = 'n' \n" +
                                " and mas.wp_flow_stat  = 1 \n" +
                                " and m.is_chg_lb = 'n' and m.wp_rs = 1 and m.lb_qty <> 0 and tf.global_id is null " + fixSql +
                                " and exists (select lb_code from mes_mo_lbwp_uno mmlu where mmlu.org_code =:org_code and mmlu.wp_rs = 1 and mmlu.mo_code =:mo_code and mmlu.mo_tpwp_id in (:par_wp_grp_mo_tpwp_id) and not exists (select lb_code from mes_mo_lbcl_dt mmld where mmld.lbwp_id = mmlu.lbwp_id) and m.lb_code = mmlu.lb_code group by lb_code having count(*) = 1)";
                    }
                }
                // Binds dataRow (org_code, mo_code, qc_mo_tpwp_id, sdcl_stat and, for is_sd 'n',
                // the member id list).
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                mesMoSdclLbNewList(dataTable, orgCode);
                return dataTable;
            } else {
                // 3.2 前站不属于工序组
                String sql = " select sd.global_id, sd.org_code, sd.mo_code, m.lb_code, m.lb_qty, m.is_cpx_pack, m.lb_grp, m.lbtype_code, m.lbwp_pedate, m.wp_rs, wp1.wp_code, wp1.wp_name, sd.sdcl_stat, sd.sd_cl_user, vi_created_name.created_name sd_cl_name, sd.sd_cl_date, sd.sdcl_code, sd.updated_by, vi_updated_name.updated_name, sd.updated_date  from mes_mo_sdcl sd\n" +
                        "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n" +
                        "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n" +
                        "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n" +
                        "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n" +
                        "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n" +
                        "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n" +
                        "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n" +
                        " left join vi_updated_name on sd.updated_by = vi_updated_name.user_code\n" +
                        " where 1 = 1  ";
                // The ext_lb_code switch again follows the current process's cl_lev_type.
                String lbName = "lb_code";
                // 按外箱号拆批的MO
                if (2 == bsMoTpwpDataRow.getInt("cl_lev_type")) {
                    lbName = "ext_lb_code";
                    sql = sql.replace("mes_mo_sdcl_lb sdlb", " (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb group by org_code, sdcl_code, ext_lb_code ) sdlb ");
                }
                // 只查询拆批中的批次
                if ("y".equals(isSd)) {
                    // Same open-sdcl filter as in the no-previous-process path.
                    sql = sql + " and  m.lb_code is not null and sd.org_code =:org_code and sd.mo_code =:mo_code and wp1.wp_code =:qc_wp_code and sd.sdcl_stat in (1,2)";
                    sql = sql.replace("${lb_code}", lbName);
                } else if ("n".equals(isSd)) {
                    // 补充前站之后的轮转工序（分批QC站除外）
                    if (prevClctNotRndWps.size() > 0) {
                        // Adds the processes that getNextRndWps returns after the first previous
                        // process to the candidate process list, except the QC process itself.
                        List<DataRowImpl> rndWpList = masLbScanCheckService.getNextRndWps(0, moCode, prevClctNotRndWps.get(0).getString("wp_code"), "y", tpstruList);
                        for (DataRowImpl rndWp : rndWpList) {
                            if (!rndWp.getString("mo_tpwp_id").equals(currentBatQcDataRow.getString("mo_tpwp_id"))) {
                                prevClctNotRndWps.add(rndWp);
                            }
                        }
                    }
                    if (prevClctNotRndWps.size() == 0) {
                        return null;
                    }
                    // 末道工序
                    List<DataRowImpl> lastWpList = bsMoTpwpForms.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_last_wp"))).collect(Collectors.toList());
                    // mo_tpwp_ids of processes flagged is_last_wp 'y'. They decide below whether
                    // completed lbs may be listed.
                    List<String> lastWpIdList = lastWpList.stream().map(lastWp -> lastWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                    // These ids plus the QC process id are the two ways an lb qualifies: it sits
                    // at a listed process, or it is headed for the QC process.
                    List<String> preMoTpwpIds = prevClctNotRndWps.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                    params.setObject("pre_mo_tpwp_id", preMoTpwpIds);
                    params.setString("mo_tpwp_id", currentBatQcDataRow.getString("mo_tpwp_id"));
                    // Only lbs created between 180 days before and one day after the server time
                    // are considered.
                    params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                    params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
                    // Candidate lbs at the listed processes or with next_mo_tpwp_id set to the QC
                    // process. They must have passed (wp_rs 1), be untransferred, unchanged,
                    // non-empty and not yet sampled, and have wp_flow_stat 1 on mes_mo_lb_mas.
                    sql = " select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbtype_code, m.is_cpx_pack, m.lb_grp, m.mo_tpwp_id, m.lbwp_pedate, m.wp_rs, wp.wp_code, wp.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name  \n" +
                            "from mes_mo_lb m \n" +
                            "left join bs_mo_tpwp tw on tw.mo_tpwp_id = m.mo_tpwp_id \n" +
                            "left join bs_wp wp on tw.org_code = wp.org_code and tw.wp_code = wp.wp_code \n" +
                            "left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.lb_code = m.lb_code and tf.mo_code = m.mo_code \n" +
                            " left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n" +
                            "  left join mes_mo_lb_mas mas on m.lb_code  = mas.lb_code and m.org_code = mas.org_code \n" +
                            " and m.mo_code = mas.mo_code \n" +
                            "where \n" +
                            " tf.global_id is null and m.wp_rs = 1 and m.lb_qty <> 0\n" +
                            "\tand (m.mo_tpwp_id in (:pre_mo_tpwp_id) or m.next_mo_tpwp_id =:mo_tpwp_id) \n" +
                            " and m.org_code =:org_code\n" +
                            " and m.is_chg_lb = 'n'\n" +
                            " and m.mo_code =:mo_code\n" +
                            " and m.is_sdcl = 'n' and mas.wp_flow_stat  = 1 \n" +
                            " and m.created_date between :before_date and :after_date\n";
                    // A QC process that is not a last process lists only lbs with is_wp_cmp 'n'.
                    if (!lastWpIdList.contains(currentBatQcDataRow.getString("mo_tpwp_id"))) {
                        sql = sql + " and m.is_wp_cmp = 'n'";
                    }
                    // 分批QC站为末道工序且末道工序中没有轮转类型为2的工序时，只取未完工批次
                    List<DataRowImpl> lastRndWpList = lastWpList.stream().filter(lastWp -> lastWp.getInt("is_rnd_wp_type") == 2).collect(Collectors.toList());
                    // A QC process that is a last process also lists only incomplete lbs, unless
                    // some last process has is_rnd_wp_type 2. Completed lbs therefore appear only
                    // when the QC process is last and such a process exists.
                    if (lastWpIdList.contains(currentBatQcDataRow.getString("mo_tpwp_id")) && lastRndWpList.size() == 0) {
                        sql = sql + " and m.is_wp_cmp = 'n'";
                    }
                    DataTable dataTable = masterDaoHelper.select(sql, params);
                    if (dataTable.isEmpty()) {
                        return dataTable;
                    }
                    mesMoSdclLbNewList(dataTable, orgCode);
                    // Unlike the earlier rotation query, this one also joins on mo_tpwp_id, so
                    // each group sum stays within one process.
                    String sql2 = "select mmr.lb_code ,mmr.mo_tpwp_id, mmr.rnd_grp ," +
                            "sum(case when mmr2.is_rnd_cmp = 'y' or mml.is_sdcl = 'y' then mmr2.lb_qty else 0 end) rnd_cmp_qty  from mes_mo_rndlb mmr\n" +
                            " left join mes_mo_rndlb mmr2 on mmr2.org_code = mmr.org_code and mmr2.mo_code = mmr.mo_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.rnd_grp = mmr.rnd_grp\n" +
                            "  left join mes_mo_lb mml on  mml.org_code = mmr2.org_code and mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code\n" +
                            " where mmr.org_code =:org_code and mmr.mo_code =:mo_code group by mmr.lb_code, mmr.mo_tpwp_id, mmr.rnd_grp";
                    // Binds params, which now also holds pre_mo_tpwp_id, mo_tpwp_id and the date
                    // window.
                    DataTable rndDataTable = masterDaoHelper.select(sql2, params);
                    for (DataRow form : dataTable.getRows()) {
                        // Every row shows the QC process's code and name.
                        form.setString("wp_code", qcWpDataRow.getString("wp_code"));
                        form.setString("wp_name", qcWpDataRow.getString("wp_name"));
                        if (rndDataTable.isEmpty()) {
                            continue;
                        }
                        // An effectively final copy is needed because currentBatQcDataRow is
                        // reassigned earlier in the method and cannot be captured by the lambda.
                        DataRow finalCurrentBatQcDataRow = currentBatQcDataRow;
                        // Matches the lb_code with the QC process's mo_tpwp_id, not the row's own
                        // process.
                        DataRow rndForm = rndDataTable.stream().filter(
                                o -> o.getString("lb_code").equals(form.getString("lb_code")) &&
                                        o.getString("mo_tpwp_id").equals(finalCurrentBatQcDataRow.getString("mo_tpwp_id"))
                        ).findFirst().orElse(null);
                        if (rndForm == null) {
                            continue;
                        }
                        form.setNumeric("mes_rndgrp_cmp_qty", rndForm.getNumeric("rnd_cmp_qty"));
                        form.setString("mes_rndgrp_code", rndForm.getString("rnd_grp"));
                    }
                    return dataTable;
                }
                // Reached for is_sd 'y'. For any other is_sd value this runs the sdcl query
                // without the added filters.
                DataTable dataTable = masterDaoHelper.select(sql, params);
                mesMoSdclLbNewList(dataTable, orgCode);
                return dataTable;
            }
        }
    }

    /**
     * mes_mo_sdcl 分板拆料多个料号也获取对应的lb_qty
     *
     */
    private void mesMoSdclLbNewList(DataTable mesMoLbDataTable, String orgCode){
        // Only rows with is_cpx_pack 'y' are changed. Each one's lb_qty becomes the sum of lb_qty
        // over every mes_mo_lb row with that lb_code in the org, whatever the order. For example,
        // 10 here plus 15 in another order makes the row show 25.
        List<DataRow> temp = mesMoLbDataTable.stream().filter(sinLb -> "y".equals(sinLb.getString("is_cpx_pack"))
        ).collect(Collectors.toList());

        // No is_cpx_pack rows means no query and no changes.
        if(temp.size() == 0){
            return;
        }

        List<String> lbCodeList = temp.stream().map(lb->lb.getString("lb_code")).collect(Collectors.toList());
        // A set removes duplicate lbtype codes, but only one of them is used in the query below.
        Set<String> lbtypeCodeSet = temp.stream().map(lb->lb.getString("lbtype_code")).collect(Collectors.toSet());
        List<String> lbtypeCodeList =  new ArrayList<>(lbtypeCodeSet);

        DataRow in = DataRowImpl.create();
        in.setString("org_code",orgCode);
        in.setObject("lb_code",lbCodeList);
        // With several lbtype codes, iteration over the HashSet decides which one filters the sum.
        in.setString("lbtype_code",lbtypeCodeList.get(0));
        // Sums only passed (wp_rs 1), non-transferred is_cpx_pack rows, grouped per lb_code.
        String mesMoLbSql = "select lb_code, sum(mes_mo_lb.lb_qty) lb_qty from mes_mo_lb\n" +
                " where org_code =:org_code and lb_code in (:lb_code) and lbtype_code =:lbtype_code and wp_rs = 1 and is_cpx_pack = 'y' and is_tf_lb = 'n' group by lb_code";

        DataTable dataTable = masterDaoHelper.select(mesMoLbSql,in);

        // For each summed lb_code, only the first table row with that code is updated, because of
        // the break.
        for (DataRow newData : dataTable.getRows()) {
            for (DataRow oldData : mesMoLbDataTable.getRows()) {
                if(newData.getString("lb_code").equals(oldData.getString("lb_code"))) {
                    oldData.setNumeric("lb_qty",newData.getNumeric("lb_qty"));
                    break;
                }
            }
        }
    }

    /**
     * Returns the batch QC process for the given process. It looks first at the process itself
     * (current_is_bat_qc 'y') or its direct successors. If none is found and the process is in a
     * par_wp_grp, it checks whether a route link goes from another member of the group to a QC
     * process. Returns null when the process is not configured or nothing matches.
     */
    public DataRow nextBatQc(final DataRow params) {

        // All four keys are required, and current_is_bat_qc decides between the current process
        // and its successors.
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "wp_code", "current_is_bat_qc" }, 5L);

        // The code treats a null return as "not configured" and returns null.
        DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params,0L);
        // 尝试获取当前工位数据
        if (null == bsMoTpwpDataRow) {
            return null;
        }
        // 返回的下个是否是巡检
        DataRow returnBatQc = null;

        // 获取下一个工位的数据
        List<DataRow> nextWp = new ArrayList<>();
        String currentIsBatQc = params.getString("current_is_bat_qc");
        // 'y' means the current process is checked for is_bat_qc itself. Any other value checks
        // the successors that getNextWp returns.
        if ("y".equals(currentIsBatQc)) {
            // 是巡检，所以查询当前
            nextWp.add(bsMoTpwpDataRow);
        } else {
            // 不是巡检，所以查询下个
            nextWp.addAll(getNextWp(bsMoTpwpDataRow));
        }
        // 循环判断是否存在巡检
        for (DataRow dataRow : nextWp) {
            // The first successor flagged is_bat_qc 'y' wins, in the order the query returned
            // them.
            if ("y".equals(dataRow.getString("is_bat_qc"))) {
                // 如果是巡检，则记录该工位并退出
                returnBatQc = dataRow;
                break;
            }
        }
        // The group fallback runs only when the direct search found nothing.
        if (null == returnBatQc && bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
            // step 1：查询同一并行判定组的其他工位
            String sql = "select global_id, mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, created_by, created_date, updated_by, updated_date, wp_work_type, is_auto_scrap, rp_scrap_times, data_trans_type, smt_subqty_type, lbwp_dpart_dtsrc, lbwp_max_dpart, lbwp_min_dpart from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id <>:mo_tpwp_id and par_wp_grp =:par_wp_grp";
            // Binds the current process row, so its own mo_tpwp_id is excluded and its par_wp_grp
            // picks the other members.
            DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
            if (dataTable.isNotEmpty()) {
                // step 2：查询当前工单所有巡检
                sql = "select global_id, mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, created_by, created_date, updated_by, updated_date, wp_work_type, is_auto_scrap, rp_scrap_times, data_trans_type, smt_subqty_type, lbwp_dpart_dtsrc, lbwp_max_dpart, lbwp_min_dpart from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and is_bat_qc = 'y'";
                // Lists every is_bat_qc process of the order, bound from params (org_code,
                // mo_code).
                DataTable batQcDataTable = masterDaoHelper.select(sql, params);
                if (batQcDataTable.isNotEmpty()) {
                    // step 3：判断巡检工位是否为并行组工位的后续工位
                    for (DataRow batQcDataRow : batQcDataTable.getRows()) {
                        // For each QC process and each other group member, this looks for a
                        // passing route link with the member as pre_wp_code and the QC process as
                        // wp_code. For example, if member B links to QC process Q, Q is returned
                        // even though the current process A has no direct link to it.
                        sql = "select global_id, bs_mo_tpstru_id, org_code, mo_code, tp_code, tp_seq, wp_code, pre_tp_seq, pre_wp_code, is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass, remark, created_by, created_date, updated_by, updated_date from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code and is_pre_pass = :is_pre_pass and pre_wp_code =:pre_wp_code and wp_code =:wp_code";
                        DataRow bsMoTpstruDataRow = DataRowImpl.create();
                        bsMoTpstruDataRow.setString("org_code", params.getString("org_code"));
                        bsMoTpstruDataRow.setString("mo_code", params.getString("mo_code"));
                        bsMoTpstruDataRow.setString("is_pre_pass", "y");
                        for (DataRow parWpGrpDataRow : dataTable.getRows()) {
                            bsMoTpstruDataRow.setString("pre_wp_code", parWpGrpDataRow.getString("wp_code"));
                            bsMoTpstruDataRow.setString("wp_code", batQcDataRow.getString("wp_code"));
                            // The first matching pair ends the search, so QC processes later in
                            // the list are not checked.
                            if (null != masterDaoHelper.selectOne(sql, bsMoTpstruDataRow)) {
                                return batQcDataRow;
                            }
                        }
                    }
                }
            }
        }
        // null when neither the direct search nor the group search found a QC process.
        return returnBatQc;
    }

    public DataRow getPrintData(DataRow params){
        // Requires org_code, print_method and select_data. The actual print data comes from
        // mesMoLbService, which is expected to leave a "result" row in params.
        checkHelper.checkParams(params,new String[]{"org_code","print_method","select_data"},3L);

        // Without mo_code, the order is taken from the mes_mo_lb row of the first selected
        // lb_code; other selected rows are not checked.
        if(params.notExistsOrIsEmpty("mo_code")){
            DataTable selectData = params.getObject("select_data",DataTable.class);
            String lbCode = selectData.get(0).getString("lb_code");

            String sql = "select * from mes_mo_lb\n" +
                    "where org_code =:org_code and lb_code=:lb_code\n";
            DataRow p = new DataRowImpl();
            p.setString("org_code", params.getString("org_code"));
            p.setString("lb_code",lbCode);
            // The selectOne result is used without a null check.
            DataRow mesMoLb = masterDaoHelper.selectOne(sql,p);
            params.setString("mo_code",mesMoLb.getString("mo_code"));
        }

        mesMoLbService.getPrintData(params);

        // The result row is read from params after the service call, so that call must have set
        // "result".
        DataRow result = params.getObject("result",DataRow.class);
        // The request URI is put into params so the intercept can tell which endpoint asked for
        // the print data.
        params.setObject("cur_uri",requestHelper.getRequest().getRequestURI());
        // The custom interface hook receives both params and the result row.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masGetWebPrintDataApi(params, result));

        return result;
    }

    public DataTable tpFirstWp(final DataRow params) {

        // Returns the first process of a route with is_clct_wp 'y', ordered by seq, as a one-row
        // table. The route must exist in bs_tp.
        checkHelper.checkDataRow(params, new String[] { "org_code", "tp_code" }, 5L);

        // 获取工艺段
        DataRow bsTpDataRow = checkHelper.checkData("bs_tp", params,1L);

        // 获取第一个工位
        String sql = "select global_id, org_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, created_by, created_date, updated_by, updated_date, wp_work_type, is_auto_scrap, rp_scrap_times, data_trans_type, smt_subqty_type, lbwp_max_dpart, lbwp_min_dpart from bs_tpwp where org_code =:org_code and tp_code =:tp_code and is_clct_wp = 'y' order by seq";
        // Binds the bs_tp row returned by checkData, which supplies org_code and tp_code.
        DataTable bsTpwpDataTable = masterDaoHelper.select(sql, bsTpDataRow);

        DataTable dataTable = new DataTable();
        // Only the first row is copied into the new table; an empty query result is not handled
        // here.
        dataTable.add((DataRowImpl) bsTpwpDataTable.get(0));
        return dataTable;
    }

    public DataTable selectLbwpRp(DataRow lbInfo) {
        checkHelper.checkDataRow(lbInfo,new String[]{"org_code","mo_code","lb_code"}, 5L);
        // Lists QC items with spl_item_rs 0 or 2 recorded on the lb's current lbwp_id, excluding
        // any whose lbwp_id appears in mes_mo_lbcl_dt, newest first.
        String sql = "select m.global_id,m.lbwp_id,m.seq,m.mo_code,m.mo_tpwp_id,m.spl_prj_code,\n" +
                "m.spl_item_rs,m.ng_item_code,m.spl_point_loc,m.spl_item_value,m.remark,\n" +
                "m.created_by,m.created_date,m.updated_by,m.updated_date,m.org_code,m.lb_code,\n" +
                "bni.ng_item_name from mes_mo_lbwp_qc m\n" +
                "left join bs_mo_tpwp bmt on m.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_ng_item bni on bni.org_code = bmt.org_code and bni.ng_item_code = m.ng_item_code\n" +
                " where m.spl_item_rs in (0,2) and m.lbwp_id in (select mmlw.lbwp_id from mes_mo_lb lb\n" +
                " left join mes_mo_lbwp mmlw on mmlw.lbwp_id = lb.lbwp_id\n" +
                " left join mes_mo_lbcl_dt dt on dt.lbwp_id = mmlw.lbwp_id\n" +
                " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and dt.lbwp_id is  null) order by m.created_date desc  ";
        return masterDaoHelper.select(sql,lbInfo);
    }

    public DataTable selectReworkLbwpRp(DataRow lbInfo) {
        checkHelper.checkDataRow(lbInfo,new String[]{"org_code","mo_code","lb_code"}, 5L);
        // Same QC item listing, but the lbwp_id comes from the rework record in mes_mo_lb_rp, and
        // the ng item name is joined through the QC row's own org_code.
        String sql = "select m.global_id,m.lbwp_id,m.seq,m.mo_code,m.mo_tpwp_id,m.spl_prj_code,\n" +
                "m.spl_item_rs,m.ng_item_code,m.spl_point_loc,m.spl_item_value,m.remark,\n" +
                "m.created_by,m.created_date,m.updated_by,m.updated_date,m.org_code,m.lb_code,\n" +
                "bni.ng_item_name \n" +
                "from mes_mo_lbwp_qc m\n" +
                "left join mes_lb_tpwp mlt on m.mo_tpwp_id = mlt.lb_tpwp_id\n" +
                "left join bs_ng_item bni on bni.org_code = m.org_code and bni.ng_item_code = m.ng_item_code\n" +
                " where m.spl_item_rs in (0,2) and m.lbwp_id in (select mmlw.lbwp_id from mes_mo_lb_rp lb\n" +
                " left join mes_mo_lbwp mmlw on mmlw.lbwp_id = lb.lbwp_id\n" +
                " left join mes_mo_lbcl_dt dt on dt.lbwp_id = mmlw.lbwp_id\n" +
                " where lb.org_code =:org_code and lb.mo_code =:mo_code \n" +
                " and lb.lb_code =:lb_code and dt.lbwp_id is null) order by m.created_date desc  ";

        return masterDaoHelper.select(sql,lbInfo);
    }

    /**
     * 根据当前工位和mo查找下个工位
     *
     * @param params 当前工位数据
     */
    public List<DataRowImpl> getNextWp(DataRow params) {
        // Needs org_code, mo_code and mo_tpwp_id. Returns the full process rows of every successor
        // that has a passing route link (is_pre_pass 'y') from this process.
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "mo_tpwp_id" }, 5L);
        String sql = "select tp.global_id,tp.mo_tpwp_id,tp.org_code,tp.mo_code,tp.tp_code,tp.tp_seq,\n" +
                "tp.wp_code,tp.seq,tp.is_clct_wp,tp.is_ngdeal_wp,tp.is_bat_exec,tp.is_rex_bat,\n" +
                "tp.is_tf_lb,tp.is_bat_qc,tp.cl_lev_type,tp.lbwp_dpart_type,tp.is_retest,\n" +
                "tp.is_rnd_wp_type,tp.rnd_wp_type,tp.rnd_wp_nu,tp.rnd_wp_de,tp.rnd_ctl_type,\n" +
                "tp.is_auto_rp,tp.bat_qc_rnd_type,tp.wrule_code,tp.rework_tp_code,tp.par_wp_grp,\n" +
                "tp.par_wp_grp_type,tp.lbcre_type,tp.new_lbtype_code,tp.lb_stdqty,tp.lbrule_code,\n" +
                "tp.olbrule_code,tp.label_temp_code,tp.is_pspl_fst,tp.remark,tp.created_by,\n" +
                "tp.created_date,tp.updated_by,tp.updated_date,tp.wp_work_type,tp.is_auto_scrap,\n" +
                "tp.rp_scrap_times,tp.data_trans_type,tp.smt_subqty_type,tp.lbwp_dpart_dtsrc,\n" +
                "tp.lbwp_max_dpart,tp.lbwp_min_dpart \n" +
                "from bs_mo_tpstru t\n" +
                " left join bs_mo_tpwp tp on tp.org_code = t.org_code and tp.mo_code = t.mo_code\n" +
                " and tp.wp_code = t.wp_code\n" +
                " left join bs_mo_tpwp pretp on pretp.org_code = t.org_code \n" +
                " and pretp.mo_code = t.mo_code and pretp.wp_code = t.pre_wp_code\n" +
                " where t.org_code =:org_code and t.mo_code =:mo_code and t.is_pre_pass = 'y' \n" +
                " and pretp.mo_tpwp_id =:mo_tpwp_id ";
        // Returns the query rows as a list, so an empty list means no successor.
        return masterDaoHelper.select(sql, params).getRows();
    }

    public DataTable lbAccQuery(final DataRow params) {
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "lb_code" }, 5L);
        // Lists accessory lb records of an lb that are tied to a process, with the sub lb type
        // name, process name and creator name.
        String sql = "select mmla.*, bl.lbtype_code sub_lbtype_code, bl.lbtype_name sub_lbtype_name, bw.wp_code, bw.wp_name, vi_created_name.created_name from mes_mo_lb_acclb mmla\n" +
                "left join bs_mo_lb_stdacc bmls on mmla.bs_mo_lb_stdacc_id = bmls.bs_mo_lb_stdacc_id\n" +
                "left join bs_lbtype bl on bl.org_code = mmla.org_code and bmls.sub_lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on bmt.org_code = mmla.org_code and mmla.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bw.org_code = bmt.org_code and bw.wp_code = bmt.wp_code\n" +
                "left join vi_created_name on mmla.created_by = vi_created_name.user_code\n" +
                " where mmla.org_code =:org_code and mmla.mo_code =:mo_code and mmla.lb_code =:lb_code and mmla.mo_tpwp_id is not null";
        return masterDaoHelper.select(sql, params);
    }

    public DataTable lbTfQuery(final DataRow params) {
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "lb_code" }, 5L);
        // Lists transfer records in which the given lb is the new_lb_code, so it shows what was
        // transferred into it, restricted to records tied to a process.
        String sql = "select mmt.*, bl.lbtype_name, bw.wp_code, bw.wp_name, vi_created_name.created_name  from mes_mo_tflb mmt\n" +
                "left join bs_lbtype bl on bl.org_code = mmt.org_code and mmt.lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on bmt.org_code = mmt.org_code and mmt.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bw.org_code = bmt.org_code and bw.wp_code = bmt.wp_code\n" +
                "left join vi_created_name on mmt.created_by = vi_created_name.user_code\n" +
                " where mmt.org_code =:org_code and mmt.mo_code =:mo_code and mmt.new_lb_code =:lb_code and mmt.mo_tpwp_id is not null";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * Creates one sample-check (sdcl) record in a single transaction. The header must carry
     * org_code, mo_code, wp_code, the sdcl_dts detail table and current_is_bat_qc. The steps run
     * in this order: relation data, optional cl_code, detail processing, header insert, stopping
     * the process progress, marking lbs, and pushing the QC result. Returns the header row as
     * updated by these steps.
     */
    @MasterTransactional
    public DataRow sdcl(DataRow mesMoSdclDataRow) {
        checkHelper.checkDataRow(mesMoSdclDataRow,
                new String[] { "org_code", "mo_code", "wp_code", "sdcl_dts", "current_is_bat_qc" }, 5L);
        String orgCode = mesMoSdclDataRow.getString("org_code");
        mesMoSdclDataRow.getString("mo_code");


        // 获取明细表对应字段的关联字段
        //设置关联字段
        this.setRelationData(mesMoSdclDataRow);


        // When the QC module is off, cl_code is generated locally. When it is on, sendQcs inside
        // dealSdLbs sets cl_code from the saved FQC inspection.
        if (!grantHelper.enableQc()) {
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("dn_rule_code", "QC_CL_CODE");
            mesMoSdclDataRow.setString("cl_code", bsService.createCode(dataRow));

            // 校验单号
            String sql = "select sdcl_code from mes_mo_sdcl\n" +
                    " where org_code =:org_code and cl_code =:cl_code and created_date between :before_date and :after_date";
            // Checks the new code against sdcl records created inside the window that
            // setRelationData set (order creation date to one day after now), and throws
            // mes.msg.0519 on a duplicate.
            DataTable dataTable = masterDaoHelper.select(sql, mesMoSdclDataRow);
            if (dataTable.isNotEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0519",
                        new Object[] { mesMoSdclDataRow.getString("cl_code") }));
            }
        }

        // Must run before the header insert, because it sets the header's lb_qty, cl_lb_type,
        // new_lb_code and lb_code and, with QC on, cl_code, is_sts_qc and is_audit.
        this.dealSdLbs(mesMoSdclDataRow);

        // 插入当前工位拆板信息
        masterDaoHelper.insertTable("mes_mo_sdcl", mesMoSdclDataRow);

        // 更新当前工位状态为停产
        String sql = "select org_code, mo_code, seq, wp_stat, tb_user\n" +
                " from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:qc_mo_tpwp_id and (wp_stat = 1 or wp_stat = 5) and tf_code is null";
        // Progress rows of the QC process in wp_stat 1 or 5 that are not transferred (tf_code
        // null).
        DataTable dataTable = masterDaoHelper.select(sql, mesMoSdclDataRow);
        // 有开工信息
        if (dataTable.isNotEmpty()) {
            // 循环更新
            for (DataRow bsMoProgWpDataRow : dataTable.getRows()) {
                // The old_ entries carry each row's keys and current status for the update. The
                // update sets wp_stat 2.
                DataRow updateBsMoProgWp = DataRowImpl.create();
                updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
                updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
                updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                updateBsMoProgWp.setObject("old_wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
                updateBsMoProgWp.setInt("wp_stat", 2);
                // Only rows in status 1 also record the current user as tb_user and server time as
                // tb_date and wp_tbdate; rows in status 5 change status only.
                if (bsMoProgWpDataRow.getInt("wp_stat") == 1) {
                    updateBsMoProgWp.setObject("old_tb_user", bsMoProgWpDataRow.getObject("tb_user"));
                    updateBsMoProgWp.setString("tb_user", requestHelper.getUser().getUserCode());
                    updateBsMoProgWp.setDate("tb_date", masterDaoHelper.getServerDateTime());
                    updateBsMoProgWp.setDate("wp_tbdate", masterDaoHelper.getServerDateTime());
                }
                masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
            }
        }
        // Marks the sampled lbs as is_sdcl 'y' and groups them under the new sdcl_code.
        updateSdclMesMoLb(mesMoSdclDataRow);
        // 质检且已审核时推送质检结果
        if (mesMoSdclDataRow.existsAndNotEmpty("is_sts_qc") && mesMoSdclDataRow.existsAndNotEmpty("is_audit") && "y".equals(mesMoSdclDataRow.getString("is_sts_qc")) && "y".equals(mesMoSdclDataRow.getString("is_audit"))) {
            // is_sts_qc and is_audit are set only by sendQcs, so the push can happen only when the
            // QC module is on.
            qcClCommonService.pushQcResult(mesMoSdclDataRow, 7, false);
        }
        // The caller gets back the header row as updated by all the steps above.
        return mesMoSdclDataRow;
    }

    /**
     * 依次执行各项校验，需客户端确认的提示写入tips_msg
     *
     */
    public void mesCheckBtUpMoTf(DataRow params) {

        // The order matters. Params creates "row"; Mo stores mo_hd and phase_hd; Wp stores
        // mo_prog_wps and puts mo_tpwp_id in params; PreWp stores pre_wp_list and bs_mo_prog_wps.
        // The later checks read those values. A BusinessException passes to the caller, while a
        // ClientConfirmException stops the remaining checks.
        try {
            this.mesCheckBtUpMoTfParams(params);

            this.mesCheckBtUpMoTfMo(params);

            this.mesCheckBtUpMoTfWp(params);

            this.mesCheckBtUpMoTfPreWp(params);

            this.mesCheckBtUpMoTfWpRs(params);

            this.mesCheckBtUpMoTfSdcl(params);

            this.mesCheckBtUpMoTfAllPreWp(params);

            this.mesCheckBtUpMoTfRpho(params);

            this.mesCheckBtUpMoTfStoreLb(params);

        } catch (ClientConfirmException e) {
            // The confirm text is returned in tips_msg instead of an exception. The matching
            // tips_msg_9 or tips_msg_10 flag, already set, lets the next submission get past that
            // prompt.
            params.setObject("tips_msg", e.getMessage());
        }
    }

    /**
     * Loads the data for a process transfer view into params: mo_hd, sched_wps, progs and motfs.
     * getMoSchedWpDatas must run before getMoTfs because getMoTfs reads sched_wps.
     */
    public void getTpwpData(DataRow params) {
        this.checkTpwpDataParams(params);

        this.setTpWpData(params);

        this.getMoSchedWpDatas(params);

        this.getMoProgWpDatas(params);

        this.getMoTfs(params);


    }

    /**
     * 根据工单，取得工序，工单的生产单元
     *
     * @param moInfo
     * @param wpInfo
     * @param wuCode
     * @return
     */
    private DataRow getWuByWp(DataRow moInfo, DataRow wpInfo, String wuCode) {
        // Resolves the wu (production unit) for a process only when the order's cal_res_type is 2.
        // It returns the only candidate, or the candidate matching wuCode, and null otherwise.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("pl_code", moInfo.getString("pl_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

        if (moInfo.getInt("cal_res_type") == 2) {
            // Candidates are valid wus scheduled for this mo_tpwp_id in bs_mo_sched_wp.
            String sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code from bs_wu b\n" +
                    " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id) and b.is_valid = 'y'";

            // Processes flagged is_ngdeal_wp take their candidates from progress rows instead of
            // schedule rows.
            if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code from bs_wu b\n" +
                        " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id) and b.is_valid = 'y'";
            }

            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                // A single candidate is returned even if a different wuCode was passed.
                if (dataTable.size() == 1) {
                    return dataTable.getRows().get(0);
                }
                // With several candidates and no matching or no given wuCode, null is returned.
                if (StringUtils.isNotBlank(wuCode)) {
                    List<DataRow> list = dataTable.stream().filter(bsWu -> bsWu.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
                    if (list.size() > 0) {
                        return list.get(0);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 判断当前领料工序的前工序是否有未入值未拆分物料
     *
     * @param params
     */
    private void mesCheckBtUpMoTfStoreLb(DataRow params) {
        // The second submission, after the client confirmed, arrives with tips_msg_10 'y'. The old
        // prompt is removed and the check is skipped.
        if (params.existsAndNotEmpty("tips_msg_10") && "y".equals(params.getString("tips_msg_10"))) {
            params.remove("tips_msg");
            return;
        }
        // pre_wp_list is set by mesCheckBtUpMoTfPreWp. Without it, for example when the previous
        // process handles defects, this check does nothing.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("pre_wp_list")) {
            return;
        }
        // 取得所有的前工序组
        List<DataRowImpl> list = (List<DataRowImpl>) row.getObject("pre_wp_list", List.class);
        if (list.isEmpty()) {
            return;
        }

        // No stock check when the first previous process is flagged is_ngdeal_wp.
        if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            return;
        }

        // 根据预处理工序组分组，取得所有的前工序
        List<String> moTpwpIds = queryPreWps(params, list);
        // Looks for lbs with positive quantity at the previous process (or its whole par_wp_grp)
        // that are not flagged is_tf_lb 'y'.
        String sql = "select global_id,lb_code from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code =:mo_code and is_tf_lb <> 'y' and mo_tpwp_id in (:mo_tpwp_ids) and lb_qty >0 ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_ids", moTpwpIds);
        DataTable lbs = masterDaoHelper.select(sql, temp);
        if (lbs.isEmpty()) {
            return;
        }

        // Lists at most the first three lb codes, each followed by the stop sign.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lbs.size(); i++) {
            if (i == 3) {
                break;
            }
            s.append(lbs.get(i).getString("lb_code") + messageHelper.get("common.stopsign"));
        }
        // Removes the last stop sign; lbs is not empty here, so the builder holds at least one
        // entry.
        String s1 = s.substring(0, s.length() - 1);

        // With more than one lb, bs.msg.3107 is appended before the comma, even when all of them
        // fit in the three listed.
        if (lbs.size() > 1) {
            s1 += messageHelper.get("bs.msg.3107") + messageHelper.get("common.comma");
        } else {
            s1 += messageHelper.get("common.comma");
        }

        String msg = messageHelper.getAsFormat("mes.msg.1702", new Object[]{params.getString("awp_code"), s1});
        // The flag is set before throwing, so the client sends it back and the next call passes
        // this check.
        params.setString("tips_msg_10", "y");
        throw new ClientConfirmException("tips_msg", msg);

    }

    /**
     * 查询所有的前工序组；如果没有预处理工序组，直接就取当前工序，如果有预处理工序组，去代表预处理工序的操作步骤
     *
     * @param params
     * @param list
     * @return
     */
    private List<String> queryPreWps(DataRow params, List<DataRowImpl> list) {
        // Returns the mo_tpwp_ids that count as the previous process. A process outside any group
        // gives just its own id; a grouped process gives the ids of every progress row in its
        // par_wp_grp.
        List<String> grps = new ArrayList<>();
        DataRow dataRow = list.get(0);
        // Only the first entry of the list is examined.
        if (dataRow.notExistsOrIsEmpty("par_wp_grp")) {
            grps.add(dataRow.getString("mo_tpwp_id"));
            return grps;
        }

        // Progress rows joined to their process configuration, filtered by par_wp_grp. A process
        // with several wu rows contributes its id more than once.
        String sqlGrp = "select a.*,b.wp_code,b.par_wp_grp from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code\n" +
                "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
                "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and b.par_wp_grp =:par_wp_grp";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("par_wp_grp", dataRow.getObject("par_wp_grp"));
        DataTable progGrp = masterDaoHelper.select(sqlGrp, temp);
        // A group without progress rows raises mes.msg.0042 with the org and order codes.
        if (progGrp.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0042", new Object[]{params.getString("aorg_code"), params.getString("amo_code")});
            throw new BusinessException(msg);
        }
        progGrp.forEach(b -> grps.add(b.getString("mo_tpwp_id")));
        return grps;
    }

    /**
     * 打印收料入库单标签
     *
     * @param params
     */
    private void printMesMoLbAccLb(DataRow params) {
        // Builds print data for acclb records. The first selected acclb_code is always sent; the
        // full list is added only when more than one row is selected. The template, the data and
        // the label template check result are combined into params "result".
        DataTable selectData = params.getObject("select_data", DataTable.class);

        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        printParams.setString("acclb_code", selectData.get(0).getString("acclb_code"));


        DataRow mesReslt = null;
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach(b -> lbs.add(b.getString("acclb_code")));
            printParams.setObject("acclb_codes", lbs);
        }

        // The service returns ds_mo_lb_print and the template code a_print_temp_code.
        mesReslt = mesMoLbService.mesGetMoLbPrintTempAcc(printParams);
        DataTable dsMoLbPrint = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        DataTable printDataTable = new DataTable();
        // Copies the rows and column attributes into a new table named mes_mo_lb_acclb for the
        // print result.
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        printDataTable.setTableName("mes_mo_lb_acclb");
        // label_temp_code must be in params before checkLabelTempData, which reads it.
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));

        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas", printDataTable);
        params.setObject("result", result);
    }

    /**
     * 打印领料工单标签
     *
     * @param params
     */
    private void printMesMoLb(DataRow params) {
        // Same flow as the acclb print, but for lb codes, using mesGetMoLbPrintTemp and the table
        // name mes_mo_lb.
        DataTable selectData = params.getObject("select_data", DataTable.class);

        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        printParams.setString("lb_code", selectData.get(0).getString("lb_code"));


        DataRow mesReslt = null;
        // lb_codes is sent only for multiple selections; otherwise the single lb_code set above is
        // used.
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach(b -> lbs.add(b.getString("lb_code")));
            printParams.setObject("lb_codes", lbs);
        }

        mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);
        DataTable dsMoLbPrint = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        // The print table is named mes_mo_lb so the print result identifies its source table.
        printDataTable.setTableName("mes_mo_lb");
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));

        // checkLabelTempData receives params with label_temp_code already set from the template
        // the service returned.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas", printDataTable);
        params.setObject("result", result);
    }

    /**
     * 设置延伸信息
     * 校验并取得当前工单信息，写入参数及行数据
     *
     * @param params
     */
    private void setTpWpData(DataRow params) {
        // Loads the order by aorg_code and amo_code and stores it as mo_hd in both params and
        // "row". getMoTfs reads it from row.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("mo_code", params.getString("amo_code"));
        in.setLong("check_type", 1L);
        DataRow moHd = checkHelper.checkData(in);
        params.setObject("mo_hd", moHd);
        params.getObject("row", DataRow.class).setObject("mo_hd", moHd);
    }

    /**
     * 取得工单转入转出信息
     *
     * @param params
     */
    private void getMoTfs(DataRow params) {

        // Default 'n'. It becomes 'y' only when a target order for the material transfer is found.
        params.setObject("is_del_pl_pt", "n");

        // Looks for an open transfer (tf_stat 1) of the order. If one exists it supplies motfs;
        // otherwise a default is built from phase parameters.
        String sql = "select a.tf_code, a.org_code, a.mo_code, a.prod_code, a.pl_code, a.mtrl_tf_type, a.tf_mo_stat, a.is_rx_bind_k, a.is_rx_bind_c, a.mo_code_t, a.prod_code_t, a.pl_code_t, a.tf_stat, a.btf_user, a.btf_date, a.tf_user, a.tf_date, a.mtool_tf_type, a.post_tf_type, b.pt_code, c.prod_name, c.prod_desc\n" +
                " from bs_mo_tf a\n" +
                "left join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                "left join vi_bs_prod c on b.prod_code = c.prod_code and b.org_code = c.org_code\n" +
                "where a.org_code = :org_code and a.mo_code =:mo_code and a.tf_stat = 1";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);

        DataRow row;
        // No open transfer: a default motfs is built from mesp0105, mesp0106 and mesp0107 (each
        // defaulting to 2) with tf_mo_stat 1.
        if (dts.isEmpty()) {
            row = params.getObject("row", DataRow.class);
            DataRow moHd = row.getObject("mo_hd", DataRow.class);


            String orgCode = moHd.getString("org_code");
            String phaseCode = moHd.getString("phase_code");
            // 取得各个转交方式
            DataRow tempTf = new DataRowImpl();
            int mesp0105 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0105", 2);
            int mesp0106 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0106", 2);
            int mesp0107 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0107", 2);

            tempTf.setObject("tf_mo_stat", 1);
            tempTf.setObject("mtrl_tf_type", mesp0105);
            tempTf.setObject("mtool_tf_type", mesp0106);
            tempTf.setObject("post_tf_type", mesp0107);

            // motfs is stored before it is complete. The addAll below changes the same object, so
            // the target order fields still reach params.
            params.setObject("motfs", tempTf);

            // When mtrl_tf_type is 2 or 3, the next order to receive the material is looked up.
            if (3 == mesp0105 || 2 == mesp0105) {

                // Without sched_wps, the default transfer is left without a target.
                if (params.notExistsOrIsEmpty("sched_wps")) {
                    return;
                }

                DataTable schedWps = params.getObject("sched_wps", DataTable.class);
                // The first schedule row's wp_pbdate is the earliest start date accepted for the
                // next order.
                DataRow dataRow = schedWps.get(0);

                // 再根据当前工单的工序的生产单元再去寻找下一工单
                temp.clear();
                // If the order has an mo_grp, the next order must belong to the same group, have
                // mo_stat 1 or 5 and include_pos 1, and be scheduled at or after that date.
                if (moHd.existsAndNotEmpty("mo_grp")) {
                    // 有相同工单组的问题
                    sql = "select a.org_code,a.mo_code \n" +
                            "from bs_mo_sched_wp a \n" +
                            "where a.org_code=:org_code \n" +
                            "and a.wp_pbdate>=:wp_pbdate\n" +
                            "and a.mo_code<>:mo_code";
                    // The wu filter applies unless is_wu is 'y'.
                    if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
                        sql += " and a.wu_code=:wu_code ";
                        temp.setObject("wu_code", params.getObject("awu_code"));
                    }

                    // order by wp_pbdate makes the first row the earliest candidate.
                    sql += "and exists (select 1 from bs_mo x \n" +
                            "where a.org_code=x.org_code \n" +
                            "and a.mo_code=x.mo_code and x.mo_grp=:mo_grp and x.mo_stat in(1,5) and x.include_pos =1) order by wp_pbdate";
                    temp.setObject("org_code", moHd.getObject("org_code"));
                    temp.setObject("mo_code", moHd.getObject("mo_code"));
                    temp.setObject("wp_pbdate", dataRow.getObject("wp_pbdate"));
                    temp.setObject("mo_grp", moHd.getObject("mo_grp"));
                    DataTable dts1 = masterDaoHelper.select(sql, temp);
                    if (dts1.isEmpty()) {
                        return;
                    }
                    temp.clear();
                    // temp becomes that first row, whose org_code and mo_code bind the lookup of
                    // the target order's details.
                    temp.addAll(dts1.get(0));
                } else {
                    // Without an mo_grp, only orders with no mo_grp qualify, under the same
                    // status, include_pos and date rules.
                    sql = "select a.org_code,a.mo_code \n" +
                            "from bs_mo_sched_wp a\n" +
                            "where a.org_code=:org_code ";
                    if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
                        sql += " and a.wu_code=:wu_code ";
                        temp.setObject("wu_code", params.getObject("awu_code"));
                    }
                    sql += "and a.wp_pbdate>=:wp_pbdate and a.mo_code<>:mo_code \n" +
                            "and exists (select 1 from bs_mo x \n" +
                            "where a.org_code=x.org_code and a.mo_code=x.mo_code \n" +
                            "and x.mo_grp is null and x.mo_stat in(1,5) and x.include_pos =1) order by wp_pbdate ";
                    temp.setObject("org_code", moHd.getObject("org_code"));
                    temp.setObject("mo_code", moHd.getObject("mo_code"));
                    temp.setObject("wp_pbdate", dataRow.getObject("wp_pbdate"));
                    DataTable dts1 = masterDaoHelper.select(sql, temp);
                    if (dts1.isEmpty()) {
                        return;
                    }
                    temp.clear();
                    temp.addAll(dts1.get(0));
                }

                // Reads product and line details of the target order under *_t names for motfs.
                sql = "select a.mo_code mo_code_t,a.prod_code prod_code_t,c.prod_name prod_name_t,\n" +
                        "c.prod_desc prod_desc_t,a.pt_code pt_code_t,d.pl_code pl_code_t  \n" +
                        "from bs_mo a\n" +
                        "left join vi_bs_prod c on a.prod_code = c.prod_code and a.org_code = c.org_code\n" +
                        "left join bs_mo_sched d on d.org_code = a.org_code and d.mo_code = a.mo_code \n" +
                        "where a.org_code =:org_code and a.mo_code =:mo_code ";
                DataRow result = masterDaoHelper.selectOne(sql, temp);
                // Adds the target fields into the motfs row that is already in params.
                tempTf.addAll(result);

                // When a target order was found, is_del_pl_pt becomes 'y'.
                if (result.existsAndNotEmpty("mo_code_t")) {
                    params.setObject("is_del_pl_pt", "y");
                }


            }
        } else {
            // Only the first open transfer is used.
            DataRow dataRow = dts.get(0);
            // A transfer without mo_code_t is returned as it is.
            if (dataRow.notExistsOrIsEmpty("mo_code_t")) {
                params.setObject("motfs", dataRow);
                return;
            }

            // Filtering on the left-joined bs_mo_sched means the target must also have a schedule
            // row.
            sql = "select a.mo_code mo_code_t,a.prod_code prod_code_t,b.pl_code pl_code_t,\n" +
                    "c.prod_name prod_name_t,c.prod_desc prod_desc_t,a.pt_code pt_code_t\n" +
                    "from bs_mo a\n" +
                    "left join bs_mo_sched b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                    "left join vi_bs_prod c on a.org_code = c.org_code and a.prod_code = c.prod_code\n" +
                    "where a.org_code =:org_code and b.mo_code = :mo_code ";

            temp.clear();
            temp.setObject("org_code", dataRow.getObject("org_code"));
            temp.setObject("mo_code", dataRow.getObject("mo_code_t"));
            DataTable mots = masterDaoHelper.select(sql, temp);

            // A target order that cannot be found raises common.multi.column.undefined with
            // org_code and mo_code.
            if (mots.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined", new Object[]{checkHelper.getColumnNameAndValue(temp, new String[]{"org_code", "mo_code"})}));
            }

            DataRow mot = mots.get(0);
            // The order row that was found supplies pt_code_t, prod_name_t and prod_desc_t to the
            // transfer row through BsUtils.copyNotBlankValue.
            BsUtils.copyNotBlankValue(mot, dataRow, new String[]{"pt_code_t", "prod_name_t", "prod_desc_t"});
            params.setObject("motfs", dataRow);
        }

    }

    /**
     * 取得工单工序进展信息
     *
     * @param params
     */
    private void getMoProgWpDatas(DataRow params) {

        // Reads non-transferred progress rows (tf_code null) of the process for the order and
        // stores them as progs. Fails with common.detail.not.empty when there are none.
        String sql = "select a.global_id,a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.wp_tbdate,a.wp_tedate,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_ngqty,a.wp_ngqty_seq,a.wp_scqty,a.wp_rwqty,a.wp_mjqty,a.wp_flqty,a.wp_clqty,a.tb_date,a.tb_user,a.tf_date,a.tf_user,a.tf_code,a.pspl_fst_rs,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date from bs_mo_prog_wp a \n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code \n" +
                "and a.mo_code = b.mo_code and a.mo_tpwp_id =b.mo_tpwp_id \n" +
                "where a.org_code = :org_code and a.mo_code =:mo_code \n" +
                "and b.wp_code =:wp_code and a.tf_code is null";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));

        // Filters by awu_code unless is_wu is 'y'.
        if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
            sql += " and a.wu_code =:wu_code ";
            temp.setObject("wu_code", params.getObject("awu_code"));
        }

        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",
                    new Object[]{messageHelper.get("model_name_key.bs_mo_prog_wp")}));
        }

        params.setObject("progs", dts);

        // With is_wu 'y' and several wu rows, progs becomes one row copied from the first and
        // holding the sums of wp_tqty, wp_psqty, wp_ngqty and wp_scqty. For example, wp_tqty 30
        // and 20 become 50.
        if (params.existsAndNotEmpty("is_wu") && "y".equals(params.getString("is_wu"))) {
            // A single row is already the total and is kept unchanged.
            if (dts.size() == 1) {
                return;
            }

            DataTable temps = new DataTable();
            params.setObject("progs", temps);
            DataRowImpl t = new DataRowImpl();
            temps.add(t);
            t.addAll(dts.get(0));

            BigDecimal wpTqty = BigDecimal.ZERO;
            BigDecimal wpPsqty = BigDecimal.ZERO;
            BigDecimal wpNgqty = BigDecimal.ZERO;
            BigDecimal wpScqty = BigDecimal.ZERO;

            // NumberUtils.add combines the four quantities row by row into the running totals.
            for (DataRowImpl b : dts.getRows()) {
                wpTqty = NumberUtils.add(wpTqty, b.getNumeric("wp_tqty"));
                wpPsqty = NumberUtils.add(wpPsqty, b.getNumeric("wp_psqty"));
                wpNgqty = NumberUtils.add(wpNgqty, b.getNumeric("wp_ngqty"));
                wpScqty = NumberUtils.add(wpScqty, b.getNumeric("wp_scqty"));
            }

            t.setObject("wp_tqty", wpTqty);
            t.setObject("wp_psqty", wpPsqty);
            t.setObject("wp_ngqty", wpNgqty);
            t.setObject("wp_scqty", wpScqty);
        }

    }

    /**
     * 取得排产工序信息
     *
     * @param params
     */
    private void getMoSchedWpDatas(DataRow params) {
        // Reads schedule rows of the process for the order into sched_wps. Fails with
        // common.detail.not.empty when there are none, so getMoTfs always finds sched_wps after a
        // successful call.
        String sql = "select a.global_id,a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.p_qty,a.wp_pbdate,a.wp_pedate,a.std_cy,a.person_num,a.is_cancel,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date from bs_mo_sched_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and  \n" +
                "a.mo_tpwp_id = b.mo_tpwp_id \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code \n" +
                "and b.wp_code =:wp_code ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));

        // Same wu rule as the progress query: awu_code filters unless is_wu is 'y'.
        if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
            sql += " and a.wu_code =:wu_code ";
            temp.setObject("wu_code", params.getObject("awu_code"));
        }

        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",
                    new Object[]{messageHelper.get("model_name_key.bs_mo_sched_wp")}));
        }

        // With is_wu 'y' the rows are kept separate, and the first one gets sum_p_qty, the sum of
        // p_qty over all rows. For example, 100 and 50 give 150.
        if (params.existsAndNotEmpty("is_wu") && "y".equals(params.getString("is_wu"))) {
            BigDecimal tempWpTqty = BigDecimal.ZERO;

            for (DataRowImpl b : dts.getRows()) {
                tempWpTqty = NumberUtils.add(tempWpTqty, b.getNumeric("p_qty"));
            }

            dts.get(0).setObject("sum_p_qty", tempWpTqty);
        }

        params.setObject("sched_wps", dts);
    }

	private void checkTpwpDataParams(DataRow dr) {
		// Each plain key is required only when the a-prefixed key is absent. The methods
		// downstream read only the a-prefixed keys.
		if(dr.notExistsOrIsEmpty("aorg_code")) {
			this.checkHelper.checkDataRow(dr, new String[]{"org_code"}, 5L);
		}

		if(dr.notExistsOrIsEmpty("amo_code")) {
			this.checkHelper.checkDataRow(dr, new String[]{"mo_code"}, 5L);
		}

		if(dr.notExistsOrIsEmpty("awp_code")) {
			this.checkHelper.checkDataRow(dr, new String[]{"wp_code"}, 5L);
		}

		// A wu is required only when is_wu is not 'y' and awu_code is absent.
		if((dr.notExistsOrIsEmpty("is_wu") || "n".equals(dr.getString("is_wu"))) && dr.notExistsOrIsEmpty("awu_code")) {
			this.checkHelper.checkDataRow(dr, new String[]{"wu_code"}, 5L);
		}

		// Creates "row" so setTpWpData can store mo_hd in it.
		if(dr.notExistsOrIsEmpty("row")) {
			dr.setObject("row", new DataRowImpl());
		}

	}

	// Asks the client to confirm when labels are still at this process (up to three are listed).
	private void mesCheckBtUpMoTfRpho(DataRow dr) {
		// A resubmission with tips_msg_9 'y' clears the previous prompt and skips the check.
		if(dr.existsAndNotEmpty("tips_msg_9") && "y".equals(dr.getString("tips_msg_9"))) {
			dr.remove("tips_msg");
		} else {
			var row = dr.getObject("row", DataRow.class);
			// phase_hd was stored by mesCheckBtUpMoTfMo, and mo_tpwp_id in params by
			// getBtWpInvestData; both must already have run.
			DataRow phaseHd = row.getObject("phase_hd", DataRow.class);
			var temp = new DataRowImpl();
			temp.setObject("org_code", dr.getObject("aorg_code"));
			temp.setObject("mo_code", dr.getObject("amo_code"));
			DataTable dts = null;
			// For phase_type 5 the pending items are mas_rp_hd rows with lb_merge_stat 1 whose
			// merge_tpwp_id is this process.
			if(5 == phaseHd.getInt("phase_type")) {
				String sql = "select lb_code from mas_rp_hd where lb_merge_stat =1 and org_code = :org_code \n" +
						"and mo_code =:mo_code and merge_tpwp_id =:merge_tpwp_id  ";
				temp.setObject("merge_tpwp_id", dr.getObject("mo_tpwp_id"));
				dts = masterDaoHelper.select(sql, temp);
			} else {
				// Other phases look for lbs at this process with wp_rs 0 and positive quantity.
				String sql = "select lb_code from mes_mo_lb  where org_code =:org_code \n" +
						"and mo_code =:mo_code and mo_tpwp_id = :mo_tpwp_id and wp_rs = 0  and lb_qty > 0";
				temp.setObject("mo_tpwp_id", dr.getObject("mo_tpwp_id"));
				dts = masterDaoHelper.select(sql, temp);
			}

			if(dts.isEmpty()) {
				return;
			}

			StringBuilder s = new StringBuilder();

			// At most three lb codes go into the message.
			for(int i = 0; i < dts.size() && i != 3; ++i) {
				s.append(dts.get(i).getString("lb_code") + this.messageHelper.get("common.stopsign"));
			}

			String s1 = s.substring(0, s.length() - 1);
			// bs.msg.3107 is appended only when more than three exist, unlike the stock check,
			// which appends it for more than one.
			if(dts.size() > 3) {
				s1 = s1 + this.messageHelper.get("bs.msg.3107");
			}

			String msg = this.messageHelper.getAsFormat("mes.msg.0985", new Object[]{s1});
			// The flag is set before throwing so the confirmed resubmission passes.
			dr.setString("tips_msg_9", "y");
			throw new ClientConfirmException("tips_msg", msg);
		}
	}

	// The code validates preceding work processes are complete before transferring.
	private void mesCheckBtUpMoTfAllPreWp(DataRow dr) {
		// The check runs only when tf_mo_stat is given and is not 2.
		if(dr.notExistsOrIsEmpty("tf_mo_stat")) {
			return;
		}

		if(2  == dr.getInt("tf_mo_stat")) {
			return;
		}
		var row = dr.getObject("row", DataRow.class);
		if(row.notExistsOrIsEmpty("pre_wp_list")) {
			return;
		}
		List<DataRowImpl> list = row.getObject("pre_wp_list", List.class);
		// A previous process flagged is_ngdeal_wp needs no completion check.
		if(!list.isEmpty() && "y".equals(list.get(0).getString("is_ngdeal_wp"))) {
			return;
		}

		var preWps = new ArrayList<String>();
		// stop_pre_wp and the shared pre_wps list are placed in row, and
		// mesCheckBtUpMoTfAllPreWpFor fills that list with the codes of unfinished previous
		// processes.
		row.setString("stop_pre_wp", "y");
		row.setObject("pre_wps", preWps);
		this.mesCheckBtUpMoTfAllPreWpFor(dr, list);

	}

	/**
	 * Decides whether the previous process (or its par_wp_grp) has reached wp_stat 4. It throws
	 * mes.msg.0984, listing up to three unfinished process codes, only when tf_mo_stat is 1.
	 */
	private void mesCheckBtUpMoTfAllPreWpFor(DataRow dr, List<DataRowImpl> list) {
		if(list.isEmpty()) {
			return;
		}
		AtomicBoolean flag = new AtomicBoolean(false);
		DataRow row = dr.getObject("row", DataRow.class);
		// bs_mo_prog_wps was stored by mesCheckBtUpMoTfPreWpOne and holds every non-cancelled
		// progress row of the order.
		DataTable progWps = row.getObject("bs_mo_prog_wps", DataTable.class);
		List<String> preWps = row.getObject("pre_wps", List.class);
		AtomicInteger counts = new AtomicInteger(0);
		List<String> wps = new ArrayList<>();
		// Progress rows of the first previous process; one process can have several wu rows.
		List<DataRowImpl> preWp =
				progWps.stream().filter(b -> list.get(0).getString("wp_code").equals(b.getString("wp_code")))
						.collect(Collectors.toList());
		// The group membership of the first row decides the path.
		if(preWp.get(0).notExistsOrIsEmpty("par_wp_grp")) {
			preWp.forEach(b -> {
				if(!preWps.contains(b.getString("wp_code"))) {
					preWps.add(b.getString("wp_code"));
				}

				if(4 == b.getInt("wp_stat")) {
					counts.addAndGet(1);
				}

			});
			// Outside a group, any one row in wp_stat 4 is enough to pass.
			if(counts.get() > 0) {
				return;
			}
			// Other tf_mo_stat values return without an error even when nothing is finished.
			if (1 == dr.getInt("tf_mo_stat")) {
				flag.set(true);
			}
			if (flag.get()) {
				StringBuilder preWpmsg = new StringBuilder();
				// Lists up to three distinct codes from pre_wps, each followed by the stop sign.
				for (var i = 0; i < preWps.size(); ++i) {
					if (!wps.contains(preWps.get(i))) {
						if(wps.size() == 3) {
							break;
						}
						wps.add(preWps.get(i));
						preWpmsg.append(preWps.get(i) + this.messageHelper.get("common.stopsign"));
					}
				}
				var names = preWpmsg.substring(0, preWpmsg.length() - 1);
				String msg = this.messageHelper.getAsFormat("mes.msg.0984", new Object[]{names, dr.getString("awp_code")});
				throw new BusinessException(msg);
			}
			return;
		} else {
			// Every progress row of the group, over all processes and wus.
			List<DataRowImpl> preWpGrp =
					progWps.stream()
							.filter(b -> preWp.get(0).getString("par_wp_grp").equals(b.getString("par_wp_grp")))
							.collect(Collectors.toList());
			var wpTemps = new ArrayList<String>();
			var wpTemps1 = new ArrayList<String>();
			// Type 1 needs every distinct process code in the group to have a row in wp_stat 4.
			// For group A, B, C with only A finished, the count 1 differs from 3 and B and C are
			// reported.
			if (1 == preWp.get(0).getInt("par_wp_grp_type")) {
				preWpGrp.forEach(b -> {
					if (!wpTemps.contains(b.getString("wp_code"))) {
						wpTemps.add(b.getString("wp_code"));
					}

					if (4 == b.getInt("wp_stat")) {
						if (!wpTemps1.contains(b.getString("wp_code"))) {
							wpTemps1.add(b.getString("wp_code"));
							counts.addAndGet(1);
						}
					} else {
						// Codes of unfinished rows can be added more than once; the wps list
						// removes duplicates when the message is built.
						preWps.add(b.getString("wp_code"));
					}

				});
				if (counts.get() != wpTemps.size() && 1 == dr.getInt("tf_mo_stat")) {
					flag.set(true);
				}
			}
			// Type 2 needs at least one row in wp_stat 4 anywhere in the group. Here the count is
			// not deduplicated, but it is only compared with zero.
			if (2 == preWp.get(0).getInt("par_wp_grp_type")) {
				preWpGrp.forEach(b -> {
					if (!wpTemps.contains(b.getString("wp_code"))) {
						wpTemps.add(b.getString("wp_code"));
					}

					if (4 == b.getInt("wp_stat")) {
						counts.addAndGet(1);
					} else {
						preWps.add(b.getString("wp_code"));
					}

				});
				if (counts.get() <= 0) {
					if (1 == dr.getInt("tf_mo_stat")) {
						flag.set(true);
					}
				}
			}
			if (flag.get()) {
				StringBuilder preWpmsg = new StringBuilder();
				for (var i = 0; i < preWps.size(); ++i) {
					if (!wps.contains(preWps.get(i))) {
						if (wps.size() == 3) {
							break;
						}
						wps.add(preWps.get(i));
						preWpmsg.append(preWps.get(i) + this.messageHelper.get("common.stopsign"));
					}
				}
				var names = preWpmsg.substring(0, preWpmsg.length() - 1);
				String msg = this.messageHelper.getAsFormat("mes.msg.0984", new Object[]{names, dr.getString("awp_code")});
				throw new BusinessException(msg);
			}
		}

	}

	private void mesCheckBtUpMoTfWpRs(DataRow dr) {
		// Any lb at this process and wu with wp_rs 99 blocks the transfer. The message includes
		// the process, the wu and the display name of wp_rs 99.
		String sql = "select 1 from mes_mo_lb where org_code = :org_code and mo_code =:mo_code \n" +
				"and mo_tpwp_id =:mo_tpwp_id and wu_code =:wu_code and wp_rs = 99";
		var temp = new DataRowImpl();
		temp.setObject("org_code", dr.getObject("aorg_code"));
		temp.setObject("wu_code", dr.getObject("awu_code"));
		temp.setObject("mo_code", dr.getObject("amo_code"));
		temp.setObject("mo_tpwp_id", dr.getObject("mo_tpwp_id"));
		// hasData only tests for existence, so one such lb is enough to throw.
		if (this.masterDaoHelper.hasData(sql, temp)) {
			String name = this.columnMapHelper.getColumnValueName("wp_rs", 99);
			var msg = this.messageHelper.getAsFormat("mes.msg.0982", new Object[]{dr.getObject("awp_code"), dr.getObject("awu_code"), name});
			throw new BusinessException(msg);
		}
	}

	private void mesCheckBtUpMoTfSdcl(DataRow dr) {
		// Open sdcl records (sdcl_stat 1 or 2) whose QC process is this process block the
		// transfer, and up to three of their cl_codes are listed.
		String sql = "select global_id,sdcl_code,cl_code,sdcl_stat from mes_mo_sdcl where org_code = :org_code and mo_code =:mo_code \n" +
				"and qc_mo_tpwp_id =:mo_tpwp_id and sdcl_stat in (1,2)";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", dr.getObject("aorg_code"));
		temp.setObject("mo_code", dr.getObject("amo_code"));
		temp.setObject("mo_tpwp_id", dr.getObject("mo_tpwp_id"));
		DataTable dts = this.masterDaoHelper.select(sql, temp);

		if(dts.isNotEmpty()) {
			StringBuilder s = new StringBuilder();

			// The loop stops after three entries; the trailing stop sign is removed below.
			for(var i = 0; i < dts.size() && i != 3; ++i) {
				DataRow dataRow = dts.get(i);
				s.append(dataRow.getString("cl_code")+ this.messageHelper.get("common.stopsign"));
			}
			String tempSdcl = s.substring(0, s.length() - 1);
			String msg = this.messageHelper.getAsFormat("mes.msg.0983", new Object[]{dr.getString("awp_code"), dr.getString("awu_code"), tempSdcl});
			throw new BusinessException(msg);
		}
	}

	private void mesCheckBtUpMoTfPreWp(DataRow dr) {
		String orgCode = dr.getString("aorg_code");
		String moCode = dr.getString("amo_code");
		String wpCode = dr.getString("awp_code");
		// The process list and route structure are loaded first and kept in row as
		// bs_mo_tpwp_forms and tpstru_list.
		List<DataRowImpl> bsMoTpwpForms = this.masLbScanCheckService.getWpList(orgCode, moCode);
		List<DataRowImpl> tpstruList = this.masLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
		var bsMoTpwpDataRow = new DataRowImpl();
		bsMoTpwpDataRow.setObject("mo_code", moCode);
		bsMoTpwpDataRow.setObject("wp_code", wpCode);
		bsMoTpwpDataRow.setObject("org_code", orgCode);
		// disForPreWp returns the nearest earlier process with is_clct_wp 'y' and is_ngdeal_wp
		// 'n', passing over processes with is_rnd_wp_type 2.
		DataTable list = this.disForPreWp(bsMoTpwpDataRow);
		if (list.isEmpty()) {
			return;
		}
		// No previous process, or one that handles defects, means no pre_wp_list is stored, so the
		// stock and completion checks later in the chain do nothing.
		if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
			return;
		}
		var row3 = dr.getObject("row", DataRow.class);
		row3.setObject("bs_mo_tpwp_forms", bsMoTpwpForms);
		row3.setObject("tpstru_list", tpstruList);
		// pre_wp_list is what the later checks read to find the previous process.
		row3.setObject("pre_wp_list", list.getRows());

		this.mesCheckBtUpMoTfPreWpOne(dr, list.getRows());

	}

	/**
	 * Finds the predecessors of a process through bs_mo_tpstru, starting from the first process by
	 * seq when the given process is in a par_wp_grp. If the first predecessor has is_rnd_wp_type
	 * 2, the search goes on from that predecessor.
	 */
	private DataTable disForPreWp(DataRow dr) {
		DataRow bsMoTpwpDataRow = new DataRowImpl();
		bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
		bsMoTpwpDataRow.setString("org_code", dr.getString("org_code"));
		bsMoTpwpDataRow.setString("mo_code", dr.getString("mo_code"));
		bsMoTpwpDataRow.setString("wp_code", dr.getString("wp_code"));
		// The model_code/check_type form of checkData loads the process configuration; the
		// returned row is used as the bind row below.
		bsMoTpwpDataRow.setLong("check_type", 4609L);
		bsMoTpwpDataRow = this.checkHelper.checkData(bsMoTpwpDataRow);
		// For a grouped process the lowest-seq member of its group replaces it as the starting
		// point.
		if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
			DataRow dataRow = new DataRowImpl();
			dataRow.setString("org_code", dr.getString("org_code"));
			dataRow.setString("mo_code", dr.getString("mo_code"));
			dataRow.setString("par_wp_grp", bsMoTpwpDataRow.getString("par_wp_grp"));
			String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
					" from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp order by seq";
			DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
			if (dataTable.isNotEmpty()) {
				bsMoTpwpDataRow = dataTable.get(0);
			}
		}

		// Only predecessors with is_clct_wp 'y' and is_ngdeal_wp 'n' are returned, each with its
		// full configuration.
		String sql = "select pretp.mo_tpwp_id, pretp.org_code, pretp.mo_code, pretp.tp_code, pretp.tp_seq, pretp.wp_code, pretp.seq, pretp.is_clct_wp, pretp.is_ngdeal_wp, pretp.is_bat_exec, pretp.is_rex_bat, pretp.is_tf_lb, pretp.is_bat_qc, pretp.cl_lev_type, pretp.lbwp_dpart_type, pretp.is_retest, pretp.is_rnd_wp_type, pretp.rnd_wp_type, pretp.rnd_wp_nu, pretp.rnd_wp_de, pretp.rnd_ctl_type, pretp.is_auto_rp, pretp.bat_qc_rnd_type, pretp.wrule_code, pretp.rework_tp_code, pretp.par_wp_grp, pretp.par_wp_grp_type, pretp.lbcre_type, pretp.new_lbtype_code, pretp.lb_stdqty, pretp.lbrule_code, pretp.olbrule_code, pretp.label_temp_code, pretp.is_pspl_fst, pretp.remark, pretp.wp_work_type, pretp.is_auto_scrap, pretp.rp_scrap_times\n" +
				" from bs_mo_tpstru t\n" +
				" left join bs_mo_tpwp tp on tp.org_code = t.org_code and tp.mo_code = t.mo_code and tp.wp_code = t.wp_code\n" +
				" left join bs_mo_tpwp pretp on pretp.org_code = t.org_code and pretp.mo_code = t.mo_code and pretp.wp_code = t.pre_wp_code\n" +
				" where t.org_code =:org_code and t.mo_code =:mo_code and t.wp_code =:wp_code and pretp.is_clct_wp = 'y' and pretp.is_ngdeal_wp = 'n' ";
		DataTable dataTable = this.masterDaoHelper.select(sql, bsMoTpwpDataRow);
		if (dataTable.isEmpty()) {
			return new DataTable();
		}
		// Only the first predecessor is inspected for the recursion. The recursion ends at a
		// predecessor without is_rnd_wp_type 2, or when none is left.
		var dataRow = dataTable.get(0);
		// Skip past this process when its is_rnd_wp_type is 2 and look further back
		if (2 == dataRow.getInt("is_rnd_wp_type")) {
			String wpCode = dataRow.getString("wp_code");
			// The bind row is changed in place and passed on, so the next step starts from the
			// predecessor's wp_code.
			bsMoTpwpDataRow.setString("wp_code", wpCode);
			return this.disForPreWp(bsMoTpwpDataRow);
		} else {
			return dataTable;
		}
	}

	/**
	 * Checks that the previous process has stopped. Outside a group, some wu row must be in
	 * wp_stat 4 or 5. In a type 1 group every process must have such a row, and in a type 2 group
	 * at least one. Otherwise mes.msg.0981 is thrown.
	 */
	private void mesCheckBtUpMoTfPreWpOne(DataRow dr, List<DataRowImpl> list) {
		var row = dr.getObject("row", DataRow.class);
		var dataRow = list.get(0);
		var temp = new DataRowImpl();
		temp.setObject("org_code", dr.getObject("aorg_code"));
		temp.setObject("mo_code", dr.getObject("amo_code"));
		temp.setObject("wp_code", dataRow.getObject("wp_code"));

		// Loads every non-cancelled progress row of the order with its process code and group
		// settings.
		String sql = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs, b.wp_code, b.par_wp_grp, b.par_wp_grp_type\n" +
				" from bs_mo_prog_wp a" +
				"\nleft join bs_mo_tpwp b on a.org_code = b.org_code\n" +
				"and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
				"left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
				"where a.org_code =:org_code and a.mo_code =:mo_code and a.is_cancel ='n'";
		DataTable progs = this.masterDaoHelper.select(sql, temp);
		// The rows are stored before the empty check, so mesCheckBtUpMoTfAllPreWpFor can reuse
		// them.
		row.setObject("bs_mo_prog_wps", progs);
		if (progs.isEmpty()) {
			String msg = this.messageHelper.getAsFormat("mes.msg.0042", new Object[]{dr.getString("aorg_code") ,dr.getString("amo_code")});
			throw new BusinessException(msg);
		}
		// Progress rows of the previous process; none means nothing to check.
		List<DataRowImpl> progWps = progs.stream().filter(b -> b.getString("wp_code")
				.equals(dataRow.getString("wp_code"))).collect(Collectors.toList());
		if (progWps.isEmpty()) {
			return;
		}

		AtomicBoolean flag1 = new AtomicBoolean(true);
		StringBuilder s1 = new StringBuilder();

		// flag1 stays true only if no ungrouped row is in status 4 or 5. s1 keeps the message for
		// the first row in any other status.
		progWps.forEach(b -> {
			if (b.notExistsOrIsEmpty("par_wp_grp")) {
				if (5 != b.getInt("wp_stat") && 4 != b.getInt("wp_stat")) {
					var name = this.columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
					var msg1 = this.messageHelper.getAsFormat("mes.msg.0981", new Object[]{b.getString("wp_code"), name});
					if (s1.toString().length() > 0) {
						return;
					}
					s1.append(msg1);
				} else {
					flag1.set(false);
				}
			}
		});

		// For an ungrouped process one finished wu row is enough. For example, wu rows in status 1
		// and 4 pass, and rows in status 1 and 2 fail with the first row's message.
		if(progWps.get(0).notExistsOrIsEmpty("par_wp_grp")) {
			if (flag1.get()) {
				if (s1.toString().length() > 0) {
					throw new BusinessException(s1.toString());
				}
			}
			return;
		} else {
			var parWpGrp = progWps.get(0).getString("par_wp_grp");
			List<DataRowImpl> progGrp = progs.stream().filter(b -> parWpGrp.equals(b.getString("par_wp_grp")))
					.collect(Collectors.toList());
			var preWps = new ArrayList<DataRow>();
			var msgs = new StringBuilder();
			var msgVals = new StringBuilder();
			AtomicBoolean flag = new AtomicBoolean(false);
			List<String> wpStopSuccess1 = new ArrayList<>();
			List<String> wpStopSuccess2 = new ArrayList<>();
			// wpStopSuccess2 collects every distinct code in the group and wpStopSuccess1 the
			// codes with a finished row; type 1 fails when the two sizes differ.
			if (1 == progWps.get(0).getInt("par_wp_grp_type")) {
				progGrp.forEach(b -> {
					if (!wpStopSuccess2.contains(b.getString("wp_code"))) {
						wpStopSuccess2.add(b.getString("wp_code"));
					}
					if (5 != b.getInt("wp_stat") && 4 != b.getInt("wp_stat")) {
						preWps.add(b);
					} else if(!wpStopSuccess1.contains(b.getString("wp_code"))) {
						wpStopSuccess1.add(b.getString("wp_code"));
					}
				});
				if(wpStopSuccess1.size() != wpStopSuccess2.size()) {
					flag.set(true);
				}
			}
			// Type 2 fails only when no code in the group has a finished row.
			if (2 == progWps.get(0).getInt("par_wp_grp_type")) {
				progGrp.forEach(b -> {
					if (5 != b.getInt("wp_stat") && 4 != b.getInt("wp_stat")) {
						preWps.add(b);
					} else if(!wpStopSuccess1.contains(b.getString("wp_code"))) {
						wpStopSuccess1.add(b.getString("wp_code"));
					}
				});
				if(wpStopSuccess1.size() == 0) {
					flag.set(true);
				}
			}
			List<String> wps = new ArrayList<>();
			if (flag.get()) {
				// Up to three distinct codes with no finished row are reported, together with the
				// display names of their wp_stat values.
				for(int i = 0; i < preWps.size(); ++i) {
					if (!wps.contains(preWps.get(i).getString("wp_code")) && !wpStopSuccess1.contains(preWps.get(i).getString("wp_code"))) {
						if(wps.size() == 3) {
							break;
						}
						wps.add(preWps.get(i).getString("wp_code"));
						msgs.append(preWps.get(i).getString("wp_code") + this.messageHelper.get("common.stopsign"));
						var value = this.columnMapHelper.getColumnValueName("wp_stat", preWps.get(i).getInt("wp_stat"));
						msgVals.append(value + this.messageHelper.get("common.stopsign"));
					}
				}
				// Both lists end with a stop sign, which is removed before formatting
				// mes.msg.0981.
				var names = msgs.substring(0, msgs.length() - 1);
				var nameVals = msgVals.substring(0, msgVals.length() - 1);
				var msg = this.messageHelper.getAsFormat("mes.msg.0981", new Object[]{names ,nameVals});
				throw new BusinessException(msg);
			}
		}

	}

    /**
     * 校验工单工序的加工状态
     *
     * @param params 数据行
     */
    private void mesCheckBtUpMoTfWp(DataRow params) {
        // Loads the process header and progress rows and puts mo_tpwp_id in params for the checks
        // that follow.
        getBtWpInvestData(params);

        DataRow row = params.getObject("row", DataRow.class);

        //工单工序加工状态数据
        DataTable moProgWps = row.getObject("mo_prog_wps", DataTable.class);
        if (params.notExistsOrIsEmpty("awu_code")) {
            return;
        }
        String awuCode = params.getString("awu_code");
        // Only the progress rows of the requested wu are checked; without awu_code the status
        // check is skipped.
        List<DataRowImpl> list = moProgWps.stream().filter(b -> awuCode.equals(b.getString("wu_code"))).collect(Collectors.toList());
        if (list.isEmpty()) {
            return;
        }
        list.forEach(b -> {
                    // Each row must be in wp_stat 2 or 3. The first other status throws
                    // mes.msg.1792 with the order, process, wu and status name.
                    if (b.getInt("wp_stat") != 2 && b.getInt("wp_stat") != 3) {
                        String name = columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
                        String msg = messageHelper.getAsFormat("mes.msg.1792", new Object[]{params.getString("amo_code")
                                , params.getString("awp_code"), awuCode, name});
                        throw new BusinessException(msg);
                    }
                    // Processes flagged is_ngdeal_wp cannot be transferred this way (bs.msg.0942).
                    if ("y".equals(b.getString("is_ngdeal_wp"))) {
                        String msg = messageHelper.getAsFormat("bs.msg.0942", new Object[]{params.getString("awp_code")});
                        throw new BusinessException(msg);
                    }
                }
        );
    }

    /**
     * 工单的计算结果类型必须是工序加工结果
     *
     * @param params 数据行
     */
    private void mesCheckBtUpMoTfMo(DataRow params) {
        // Loads the order and its phase into row as mo_hd and phase_hd. The later Rpho check reads
        // phase_type from phase_hd.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("mo_code", params.getString("amo_code"));
        in.setLong("check_type", 1L);
        DataRow moHd = checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("mo_hd", moHd);

        // The same key row is reused: only model_code and the key fields change, so mo_code from
        // the order lookup remains in it.
        in.setString("model_code", "bs_phase");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("phase_code", moHd.getString("phase_code"));
        in.setLong("check_type", 1L);
        DataRow phaseHd = checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("phase_hd", phaseHd);

        // Only orders with cal_res_type 2 pass; others fail with mes.msg.0561 showing the type's
        // display name.
        if (2 != moHd.getInt("cal_res_type")) {
            String name = columnMapHelper.getColumnValueName("cal_res_type", moHd.getInt("cal_res_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0561", new Object[]{moHd.getString("mo_code"), name});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查入参
     *
     * @param params 数据行
     */
    private void mesCheckBtUpMoTfParams(DataRow params) {
        // Each plain key is needed only when the a-prefixed one is absent. Unlike the Sd variant,
        // a wu is always required here.
        if (params.notExistsOrIsEmpty("aorg_code")) {
            checkHelper.checkDataRow(params, new String[]{"org_code"}, 3L);
        }
        if (params.notExistsOrIsEmpty("amo_code")) {
            checkHelper.checkDataRow(params, new String[]{"mo_code"}, 3L);
        }
        if (params.notExistsOrIsEmpty("awp_code")) {
            checkHelper.checkDataRow(params, new String[]{"wp_code"}, 3L);
        }
        if (params.notExistsOrIsEmpty("awu_code")) {
            checkHelper.checkDataRow(params, new String[]{"wu_code"}, 3L);
        }
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * 获取工序投产所需的所有数据
     *
     * @param params 数据行
     */
    private void getBtWpInvestData(DataRow params) {
        // Stores the process header as wp_hd and the process's progress rows as mo_prog_wps, then
        // copies the mo_tpwp_id of the first row into params for the later queries.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("wp_code", params.getString("awp_code"));
        in.setLong("check_type", 1L);
        DataRow wpHd = checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("wp_hd", wpHd);

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));
        // Keeps non-cancelled rows that are either untransferred or in wp_stat 4.
        String sql = "select a.global_id,a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.wp_tbdate,a.wp_tedate,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_ngqty,a.wp_ngqty_seq,a.wp_scqty,a.wp_rwqty,a.wp_mjqty,a.wp_flqty,a.wp_clqty,a.tb_date,a.tb_user,a.tf_date,a.tf_user,a.tf_code,a.pspl_fst_rs,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,b.is_ngdeal_wp,b.wp_code from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code\n" +
                "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
                "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
                "where (a.tf_code is null or a.wp_stat = 4) and a.org_code =:org_code and a.mo_code =:mo_code\n" +
                "and b.wp_code =:wp_code and a.is_cancel ='n'";

        DataTable progWps = masterDaoHelper.select(sql, temp);
        // No such row raises mes.msg.0042 with the org and order codes.
        if (progWps.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0042",
                    new Object[]{params.getString("aorg_code"), params.getString("amo_code")});
            throw new BusinessException(msg);
        }
        params.getObject("row", DataRow.class).setObject("mo_prog_wps", progWps);
        DataRow row9 = params.getObject("row", DataRow.class);
        DataTable moProgWps = row9.getObject("mo_prog_wps", DataTable.class);
        // The rows are filtered again by awp_code; the query already did this, so the first row's
        // id is taken.
        List<DataRowImpl> wps = moProgWps.stream().filter(b -> params.getString("awp_code").equals(b.getString("wp_code"))).collect(Collectors.toList());
        params.setObject("mo_tpwp_id",wps.get(0).getObject("mo_tpwp_id"));
    }

    /**
     * 更新手工窜码和它所在窜码组的其他留样
     *
     * @param mesMoSdclDataRow mes_mo_sdcl DataRow
     */
    private void updateSdclMesMoLb(DataRow mesMoSdclDataRow) {
        // Marks every lb of the new sdcl, and its copies in other orders when it is packed with
        // them, as is_sdcl 'y' with the current user, server time and tmp_lb_grp set to the
        // sdcl_code.
        DataTable mesMoSdclDtDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        // A detail row's ext_lb_code, when present, is used instead of its lb_code, and the Set
        // removes duplicates. At cl_lev_type 2 this marks the outer codes.
        Set<String> sdclLbCodes = mesMoSdclDtDataTable.stream().map(obj -> {
            if (obj.existsAndNotEmpty("ext_lb_code")) {
                return obj.getString("ext_lb_code");
            }
            return obj.getString("lb_code");
        }).collect(Collectors.toSet());
        List<String> lbCodeList = new ArrayList<>(sdclLbCodes);
        // Splits the codes into chunks of 500 for the IN list and runs one query per chunk.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        // Only lbs created inside the sdcl's date window are marked.
        String sql = "select org_code, mo_code, lb_code, is_sdcl, tmp_lb_grp, lbtype_code, sd_cl_user, is_cpx_pack from mes_mo_lb\n" +
                " where org_code =:org_code and mo_code =:mo_code " +
                "and created_date between :before_date and :after_date and lb_code in (:lb_code)";
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        dataRow.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        dataRow.setDate("before_date", mesMoSdclDataRow.getDate("before_date"));
        dataRow.setDate("after_date", mesMoSdclDataRow.getDate("after_date"));

        DataTable dataTable = new DataTable();
        for (List<String> lbCodes : grpList) {
            dataRow.setObject("lb_code", lbCodes);
            DataTable temp = masterDaoHelper.select(sql, dataRow);
            dataTable.addRows(temp.getRows());
        }
        if (dataTable.isEmpty()) {
            return;
        }
        //如果有捆包需要把捆绑的其他工单的留样也刷上
        List<DataRow> temp = dataTable.stream().filter(mesMoLb -> "y".equals(mesMoLb.getString("is_cpx_pack")))
                .collect(Collectors.toList());
        // For is_cpx_pack lbs, rows with the same lb_code in other orders (passed, not
        // transferred, first lbtype_code only) are marked too.
        if (temp.size() > 0) {
            lbCodeList = temp.stream().map(lb -> lb.getString("lb_code"))
                    .collect(Collectors.toList());
            Set<String> lbtypeCodeSet = temp.stream().map(lb -> lb.getString("lbtype_code")).collect(Collectors.toSet());
            List<String> lbtypeCodeList = new ArrayList<>(lbtypeCodeSet);

            DataRow in = DataRowImpl.create();
            in.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            in.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            in.setObject("lb_code", lbCodeList);
            in.setString("lbtype_code", lbtypeCodeList.get(0));

            String mesMoLbSql = "select org_code, mo_code, lb_code, is_sdcl, sd_cl_user, tmp_lb_grp from mes_mo_lb\n" +
                    " where org_code =:org_code and mo_code !=:mo_code " +
                    "and lb_code in (:lb_code) and lbtype_code =:lbtype_code and wp_rs = 1 " +
                    "and is_cpx_pack = 'y' and is_tf_lb = 'n'";
            DataTable otherDataTable = masterDaoHelper.select(mesMoLbSql, in);
            if (otherDataTable.isNotEmpty()) {
                dataTable.addRows(otherDataTable.getRows());
            }
        }
        // One update per row. The old_ values identify the row and hold its current state; the new
        // values mark it as sampled.
        List<DataRow> updateList = new ArrayList<>(dataTable.size());
        for (DataRow mesMoLbDataRow : dataTable.getRows()) {
            DataRow updateMesMoLb = DataRowImpl.create();
            updateMesMoLb.setObject("old_org_code", mesMoLbDataRow.getObject("org_code"));
            updateMesMoLb.setObject("old_mo_code", mesMoLbDataRow.getObject("mo_code"));
            updateMesMoLb.setObject("old_lb_code", mesMoLbDataRow.getObject("lb_code"));
            updateMesMoLb.setObject("old_is_sdcl", mesMoLbDataRow.getObject("is_sdcl"));
            updateMesMoLb.setObject("old_sd_cl_user", mesMoLbDataRow.getObject("sd_cl_user"));
            updateMesMoLb.setObject("old_tmp_lb_grp", mesMoLbDataRow.getObject("tmp_lb_grp"));
            updateMesMoLb.setString("is_sdcl", "y");
            updateMesMoLb.setString("sd_cl_user", requestHelper.getUser().getUserCode());
            updateMesMoLb.setDate("sd_cl_date", masterDaoHelper.getServerDateTime());
            updateMesMoLb.setString("tmp_lb_grp", mesMoSdclDataRow.getString("sdcl_code"));
            updateList.add(updateMesMoLb);
        }
        if (updateList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", updateList);
        }
    }

    /**
     * 获取下一道工序
     *
     * @param moTpwpId 当前工序ID
     * @param struList 工艺路线集合
     *
     * @return 下一道工序
     */
    private DataRow getAfterBsMoTpwp(String moTpwpId, List<DataRowImpl> struList) {
        // Scans the route list for the entry whose prev_bs_mo_tpwp has the given id and returns
        // the first such successor not flagged is_ngdeal_wp. Successors that handle defects are
        // passed over.
        for(DataRow bsMoTpstruDataRow : struList) {
            if (bsMoTpstruDataRow.existsAndNotEmpty("prev_bs_mo_tpwp")
                    && moTpwpId.equals(bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp", DataRow.class).getString("mo_tpwp_id"))) {
                DataRow bsMoTpwpDataRow = bsMoTpstruDataRow.getObject("bs_mo_tpwp", DataRow.class);
                //跳过不良处理工序
                if (null != bsMoTpwpDataRow && "n".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))) {
                    return bsMoTpwpDataRow;
                }
            }
        }
        return null;
    }

    /**
     *
     * 处理bs_mo_prog
     *
     * @param mesMoSdclDataRow mes_mo_sdcl DataRow
     */
    private void updateBsMoProg(DataRow mesMoSdclDataRow) {
        // Undoes completion for the sdcl's lbs. Each completed lb is reset to is_wp_cmp 'n',
        // packed copies in other orders are reset too, and the accumulated quantity per order is
        // subtracted from that order's latest bs_mo_prog t_qty.
        DataRow moDataRow = CaseSensitiveDataRowImpl.create();
        DataTable dataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        List<String> allLbCodes = new ArrayList<>(dataTable.size());
        for (DataRow mesMoSdclLbDataRow : dataTable.getRows()) {
            allLbCodes.add(mesMoSdclLbDataRow.getString("lb_code"));
        }
        // Chunks of 200 codes per IN query.
        List<List<String>> childList = BsUtils.splitList(allLbCodes, 200);
        List<DataRowImpl> allMesMoLbs = new ArrayList<>(dataTable.size());

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        dataRow.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        for (List<String> lbCodes : childList) {
            dataRow.setObject("lb_code", lbCodes);
            String sql = "select global_id, org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, remark, created_by, created_date, updated_by, updated_date, org_lb_code, is_third_print, next_wp_code from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code)";
            DataTable mesMoLbDataTable = masterDaoHelper.select(sql, dataRow);
            if (mesMoLbDataTable.isNotEmpty()) {
                allMesMoLbs.addAll(mesMoLbDataTable.getRows());
            }
        }

        BigDecimal revokeQty = BigDecimal.ZERO;
        for (DataRow mesMoLbDataRow : allMesMoLbs) {
            // Only completed lbs count; each is reset and its lb_qty added to the running total.
            if ("y".equals(mesMoLbDataRow.getString("is_wp_cmp"))) {
                DataRow updateMesMoLb = DataRowImpl.create();
                updateMesMoLb.setObject("old_org_code", mesMoLbDataRow.getObject("org_code"));
                updateMesMoLb.setObject("old_mo_code", mesMoLbDataRow.getObject("mo_code"));
                updateMesMoLb.setObject("old_lb_code", mesMoLbDataRow.getObject("lb_code"));
                updateMesMoLb.setObject("old_is_wp_cmp", mesMoLbDataRow.getObject("is_wp_cmp"));
                updateMesMoLb.setString("is_wp_cmp", "n");
                masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);

                revokeQty = NumberUtils.add(revokeQty, mesMoLbDataRow.getNumeric("lb_qty"));
            }

            // revokeQty is one running total over all rows so far, written under the row's
            // mo_code. For example, rows of 10 (completed) and 5 (not completed) in order X leave
            // X at 10.
            moDataRow.setNumeric(mesMoLbDataRow.getString("mo_code"), revokeQty);
            // For a packed lb, completed copies in other orders are reset, newest first, and their
            // quantities are added under their own mo_code.
            if ("y".equals(mesMoLbDataRow.getString("is_cpx_pack"))) {
                dataRow.setString("lb_code", mesMoLbDataRow.getString("lb_code"));
                String sql = "select global_id, org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, remark, created_by, created_date, updated_by, updated_date, org_lb_code, is_third_print, next_wp_code from mes_mo_lb\n" +
                        " where org_code =:org_code and mo_code !=:mo_code and lb_code =:lb_code " +
                        "and is_cpx_pack = 'y' and is_wp_cmp = 'y' and is_tf_lb = 'n' order by created_date desc";
                DataTable otherMesMoLbDataTable = masterDaoHelper.select(sql, dataRow);
                if (otherMesMoLbDataTable.isEmpty()) {
                    continue;
                }
                for (DataRow otherMesMoLbDataRow : otherMesMoLbDataTable.getRows()) {
                    BigDecimal tQty = BigDecimal.ZERO;
                    if (moDataRow.existsAndNotEmpty(otherMesMoLbDataRow.getString("mo_code"))) {
                        tQty = moDataRow.getNumeric(otherMesMoLbDataRow.getString("mo_code"));
                    }

                    DataRow updateMesMoLb = DataRowImpl.create();
                    updateMesMoLb.setObject("old_org_code", otherMesMoLbDataRow.getObject("org_code"));
                    updateMesMoLb.setObject("old_mo_code", otherMesMoLbDataRow.getObject("mo_code"));
                    updateMesMoLb.setObject("old_lb_code", otherMesMoLbDataRow.getObject("lb_code"));
                    updateMesMoLb.setObject("old_is_wp_cmp", otherMesMoLbDataRow.getObject("is_wp_cmp"));
                    updateMesMoLb.setString("is_wp_cmp", "n");
                    masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);

                    tQty = NumberUtils.add(tQty, otherMesMoLbDataRow.getNumeric("lb_qty"));
                    moDataRow.setNumeric(otherMesMoLbDataRow.getString("mo_code"), tQty);
                }
            }
        }

        // For each order with a positive total, the latest progress row (highest seq) loses that
        // amount from t_qty. For example, t_qty 100 and a total of 15 give 85.
        for(String moCode : moDataRow.keySet()) {
            dataRow.setString("mo_code", moCode);
            BigDecimal tQty = moDataRow.getNumeric(moCode);
            if (NumberUtils.greater(tQty, BigDecimal.ZERO)) {
                // dataRow is reused, so its mo_code is switched to each order in turn.
                String sql = "select global_id, org_code, mo_code, seq, pl_code, t_qty, top_t_qty, bot_t_qty, one_t_qty, two_t_qty, scrap_qty, tb_date, tb_user, ld_edate, ld_dpart, tse_date, tse_user, tf_date, tf_user, tf_code, fw_bdate, fw_edate, lw_bdate, lw_edate, std_cy, od_t_qty, od_top_t_qty, od_bot_t_qty, od_one_t_qty, od_two_t_qty, pspl_fst_rs, remark, created_by, created_date, updated_by, updated_date, moprewk_stat, pspl_shift_code, pspl_shift_time from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc";
                DataTable bsMoProgDataTable = masterDaoHelper.select(sql, dataRow);
                if (bsMoProgDataTable.isNotEmpty()) {
                    DataRow bsMoProg = bsMoProgDataTable.get(0);
                    DataRow updateBsMoProg = DataRowImpl.create();
                    updateBsMoProg.setObject("old_org_code", bsMoProg.getObject("org_code"));
                    updateBsMoProg.setObject("old_mo_code", bsMoProg.getObject("mo_code"));
                    updateBsMoProg.setObject("old_seq", bsMoProg.getObject("seq"));
                    updateBsMoProg.setObject("old_t_qty", bsMoProg.getObject("t_qty"));
                    updateBsMoProg.setNumeric("t_qty", NumberUtils.subtract(bsMoProg.getNumeric("t_qty"), tQty));
                    masterDaoHelper.updateTable("bs_mo_prog", updateBsMoProg);
                }
            }
        }
    }

    /**
     * 处理抽检批次
     *
     * @param mesMoSdclDataRow
     */
    private void dealSdLbs(final DataRow mesMoSdclDataRow) {
        // Processes the sdcl detail rows. It merges open rework per lb, validates and loads the
        // lbs, expands the rows to inner lbs at cl_lev_type 2, sets cl_lb_type and the header
        // lb_qty, inserts mes_mo_sdcl_lb and mes_mo_sdcl_flb, and sends FQC when QC is on.
        final DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        final List<String> lbCodeList = sdclLbDataTable.stream().map(sdclLb -> sdclLb.getString("lb_code")).collect(Collectors.toList());

        // Codes in chunks of 500 for the lb queries.
        List<List<String>> childList = BsUtils.splitList(lbCodeList, 500);
        final List<DataRowImpl> curMesMolbs = new ArrayList<>(sdclLbDataTable.size());
        final List<DataRowImpl> otherMesMoLbs = new ArrayList<>();
        final DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        dataRow.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        // The created_date window from setRelationData limits every lb and transfer query in this
        // method.
        dataRow.setDate("before_date", mesMoSdclDataRow.getDate("before_date"));
        dataRow.setDate("after_date", mesMoSdclDataRow.getDate("after_date"));

        // 抽检批信息
        for (int i = 0; i < sdclLbDataTable.size(); i++) {
            // 批次存在返工单时，合并返工并撤销工序扫描
            final DataRow accDataRow = DataRowImpl.create();
            accDataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            accDataRow.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            accDataRow.setString("lb_code", sdclLbDataTable.get(i).getString("lb_code"));
            // 返工
            final String curSql = "select global_id, org_code, mo_code, lb_code, heat_code, heat_lotno, wp_pass_qty, lb_is_out, isrp_tpwp, rp_code, created_by, created_date, updated_by, updated_date, wp_flow_stat, scrap_type, lb_stat, wp_flow_qty from mes_mo_lb_mas \n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
            // A mes_mo_lb_mas row with an rp_code means the lb has a rework record to merge first.
            final DataRow mesMoLbMas = masterDaoHelper.selectOne(curSql, accDataRow);
            if (null != mesMoLbMas && mesMoLbMas.existsAndNotEmpty("rp_code")) {
                final DataRow rp = new DataRowImpl();
                rp.setString("org_code", mesMoLbMas.getString("org_code"));
                rp.setString("mo_code", mesMoLbMas.getString("mo_code"));
                rp.setString("wp_code", mesMoSdclDataRow.getString("wp_code"));
                DataTable table = new DataTable();
                // The mas row itself becomes the single entry of rp_list for the merge services.
                table.add((DataRowImpl) mesMoLbMas);
                rp.setObject("rp_list", table);
                // The check runs before the merge, so a failing check throws before anything is
                // merged.
                rpMergeService.mergeRpCheck(rp);
                rpMergeService.mergeRp(rp);
                DataRow params = rp;
                final DataTable rpList = params.getObject("rp_list", DataTable.class);
                final DataRow rpRow = rpList.get(0);
                // The mas_rp_hd header is loaded using the first rp_list row after the merge.
                DataRow rpInfo = checkHelper.checkData("mas_rp_hd", rpRow, 1L);
                // The revoke path applies only to a single rework whose rp_lb_code equals its
                // lb_code.
                if (rpList.size() == 1 && rpInfo.existsAndNotEmpty("rp_lb_code") && rpInfo.getString("rp_lb_code").equals(rpInfo.getString("lb_code"))) {
                    DataRow wpInfo = bsMoLbRpService.getFirstRpWPInfo(rpInfo);
                    DataRow firstRpInfo = null == wpInfo ? null : wpInfo.getObject("rp_info", DataRow.class);
                    // The sdcl process configuration is loaded with the org, order and wp_code
                    // held in the rp row.
                    DataRow moWp = checkHelper.checkData("bs_mo_tpwp", params, 1L);
                    DataRow lbRow = checkHelper.checkData("mes_mo_lb", rpRow, 1L);
                    // The scan is revoked when the first rework process is at or after the sdcl
                    // process by tp_seq. For example, 30 against 20 revokes; 10 against 20 does
                    // not.
                    if (null != wpInfo && wpInfo.getLong("tp_seq") >= moWp.getLong("tp_seq")) {
                        DataRow revoke = new DataRowImpl();
                        // The rp params are added after the lb row, so for keys in both, the rp
                        // values are the ones kept.
                        revoke.addAll(lbRow);
                        revoke.addAll(params);
                        revoke.setString("revoke_wp_code", params.getString("wp_code"));
                        revoke.setString("cl_cause", messageHelper.get("mas.msg.0648"));
                        revoke.setString("is_rp_merge", "y");
                        revoke.setObject("rp_wp_info", wpInfo);
                        revoke.setObject("rp_info", firstRpInfo);
                        DataTable tables = new DataTable();
                        tables.add((DataRowImpl) lbRow);
                        revoke.setObject("cur_lbs", tables);
                        masRevokeWpScanService.submitLb(revoke);
                    }
                }
            }
        }
        // 当前抽检批次信息
        for (final List<String> lbCodes : childList) {
            // Current lbs must have passed (wp_rs 1) and fall inside the window.
            dataRow.setObject("lb_code", lbCodes);
            final String sql = "select lb.lb_code, lb.lb_qty, lb.is_cpx_pack from mes_mo_lb lb\n " +
                    " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.created_date between :before_date and :after_date and lb.wp_rs = 1 and lb.lb_code in (:lb_code)";

            final DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                curMesMolbs.addAll(dataTable.getRows());
            }
        }

        // 复合包装且有被其他工单拆批/扫描的，查询其他工单的批次
        final List<DataRowImpl> cpxPackMesMoLbList = curMesMolbs.stream().filter(curMesMolb -> "y".equals(curMesMolb.getString("is_cpx_pack"))).collect(Collectors.toList());

        // For packed lbs, the passed rows with the same code in other orders add their quantity.
        // For example, 10 here plus 6 and 4 elsewhere gives 20.
        if (cpxPackMesMoLbList.size() > 0) {
            final List<String> cpxLbCodeList = cpxPackMesMoLbList.stream().map(cpxPackMesMoLb -> cpxPackMesMoLb.getString("lb_code")).collect(Collectors.toList());
            childList = BsUtils.splitList(cpxLbCodeList, 500);

            for (final List<String> lbCodes : childList) {
                dataRow.setObject("lb_code", lbCodes);
                final String sql = "select lb.lb_code, lb.lb_qty from mes_mo_lb lb\n " +
                        " where lb.org_code =:org_code and lb.mo_code <>:mo_code and lb.lb_code in (:lb_code) and lb.wp_rs = 1";

                final DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                if (dataTable.isNotEmpty()) {
                    otherMesMoLbs.addAll(dataTable.getRows());
                }
            }

            if (otherMesMoLbs.size() > 0) {
                // Groups the other orders' rows by lb_code so each packed lb finds its copies
                // directly.
                final Map<String, List<DataRowImpl>> mesMoLbGrp = otherMesMoLbs.stream().collect(Collectors.groupingBy(mesMoLb -> mesMoLb.getString("lb_code")));

                for (final DataRowImpl cpxPackLb : cpxPackMesMoLbList) {
                    if (mesMoLbGrp.containsKey(cpxPackLb.getString("lb_code"))) {
                        final List<DataRowImpl> cpxLbList = mesMoLbGrp.get(cpxPackLb.getString("lb_code"));
                        BigDecimal lbQty = cpxPackLb.getNumeric("lb_qty");
                        for (final DataRowImpl cpxLb : cpxLbList) {
                            lbQty = NumberUtils.add(lbQty, cpxLb.getNumeric("lb_qty"));
                        }
                        cpxPackLb.setNumeric("lb_qty", lbQty);
                    }
                }
            }
        }

        // A requested code that was not loaded raises an undefined-column error naming the first
        // one. Repeated codes can make the counts differ without any code missing; then nothing is
        // thrown.
        if (curMesMolbs.size() != lbCodeList.size()) {
            final List<String> existsLbList = curMesMolbs.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            final List<String> notExistsLbList = lbCodeList.stream().filter(lbCode -> !existsLbList.contains(lbCode)).collect(Collectors.toList());
            if (notExistsLbList.size() > 0) {
                dataRow.setString("lb_code", notExistsLbList.get(0));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "mo_code", "lb_code"}));
            }
        }

        // 数据检查 begin

        checkSdLb(mesMoSdclDataRow, curMesMolbs);

        // 数据检查 end

        final int clLevType = mesMoSdclDataRow.getInt("cl_lev_type");
        // cl_lev_type 1: the first loaded lb becomes new_lb_code, and its transfer and accessory
        // history decide cl_lb_type.
        if (1 == clLevType) {
            // 批次级别
            mesMoSdclDataRow.setString("new_lb_code", curMesMolbs.get(0).getString("lb_code"));
            // 判断批次是否可剔除  是否拆分、合并
            String sql = "select 1 from mes_mo_tflb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and created_date between :before_date and :after_date and new_lb_code =:new_lb_code and tf_src_type not in (2, 3)";
            // cl_lb_type is 2 when a transfer into this lb exists with tf_src_type other than 2 or
            // 3, and 1 otherwise.
            if (masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                mesMoSdclDataRow.setInt("cl_lb_type", 2); // 包含合并、拆分
            } else {
                mesMoSdclDataRow.setInt("cl_lb_type", 1);
            }

            // 判断批次是否可剔除  是否有批次接收时重复数据
            mesMoSdclDataRow.setString("lb_code", curMesMolbs.get(0).getString("lb_code"));
            sql = "select 1 from mes_mo_lb_acclb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and created_date between :before_date and :after_date and lb_code =:lb_code";
            // An acclb record for the lb raises cl_lb_type to 3, overriding 1 or 2.
            if (masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                mesMoSdclDataRow.setInt("cl_lb_type", 3); // 包含重复批次数据
            }

            // Each detail row's lb_qty is replaced by the loaded quantity, which includes packed
            // copies.
            for (final DataRow mesMoSdclLb : sdclLbDataTable.getRows()) {
                final List<DataRowImpl> temp = curMesMolbs.stream().filter(mesMoLb -> mesMoLb.getString("lb_code").equals(mesMoSdclLb.getString("lb_code"))).collect(Collectors.toList());
                mesMoSdclLb.setNumeric("lb_qty", temp.get(0).getNumeric("lb_qty"));
            }
        } else if (2 == clLevType) {
            // 内含物级别
            childList = BsUtils.splitList(lbCodeList, 500);

            // cl_lev_type 2: each outer code is expanded into the inner lbs recorded as
            // transferred into it. ext_lb_code holds the outer code and wp_rs is set to 1.
            final List<DataRowImpl> tfLbList = new ArrayList<>(lbCodeList.size());
            for (final List<String> grp : childList) {
                dataRow.setObject("lb_code", grp);
                final String sqlForInnerLb = "select tf.lb_code, tf.lb_qty, tf.new_lb_code ext_lb_code, 1 wp_rs from mes_mo_tflb tf\n" +
                        "  where tf.org_code =:org_code and tf.mo_code =:mo_code and tf.created_date between :before_date and :after_date and tf.new_lb_code in (:lb_code) and tf.tf_src_type not in (2, 3)";

                final DataTable dataTable = masterDaoHelper.select(sqlForInnerLb, dataRow);
                tfLbList.addAll(dataTable.getRows());
            }

            // Inner rows grouped by outer code.
            Map<String, List<DataRowImpl>> tfLbGrpByNewLbCode = tfLbList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
            final Set<String> curExtLbCodeSet = tfLbGrpByNewLbCode.keySet();
            // Inner rows take the outer lb's is_cpx_pack and its quantity as new_lb_qty. Outer
            // codes without inner rows are kept themselves with new_lb_qty 0.
            for (final DataRowImpl curLb : curMesMolbs) {
                if (tfLbGrpByNewLbCode.containsKey(curLb.getString("lb_code"))) {
                    final List<DataRowImpl> values = tfLbGrpByNewLbCode.get(curLb.getString("lb_code"));
                    for (final DataRowImpl innerLb : values) {
                        innerLb.setString("is_cpx_pack", curLb.getString("is_cpx_pack"));
                        innerLb.setNumeric("new_lb_qty", curLb.getNumeric("lb_qty"));
                    }
                }
                if (!curExtLbCodeSet.contains(curLb.getString("lb_code"))) {
                    curLb.setNumeric("new_lb_qty", BigDecimal.ZERO); // 新批次数量为零
                    tfLbList.add(curLb);
                }
            }
            // The detail table is cleared and refilled in place, so the header's sdcl_dts now
            // holds inner rows.
            sdclLbDataTable.clear();
            sdclLbDataTable.addRows(tfLbList);

            // An inner lb larger than its non-empty outer lb is rejected. For example, inner 12
            // inside outer 10 throws mes.msg.1131.
            List<DataRowImpl> temp = sdclLbDataTable.stream().filter(sdclLbDataRow -> NumberUtils.greater(sdclLbDataRow.getNumeric("new_lb_qty"), BigDecimal.ZERO) && NumberUtils.greater(sdclLbDataRow.getNumeric("lb_qty"), sdclLbDataRow.getNumeric("new_lb_qty"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1131", temp.get(0).getString("lb_code")));
            }

            // 复合包装查询源批次
            temp = sdclLbDataTable.stream().filter(sdclLb -> "y".equals(sdclLb.getString("is_cpx_pack"))).collect(Collectors.toList());
            // For packed rows, inner lbs of the same outer codes in other orders are appended too,
            // with the outer quantity as new_lb_qty.
            if (temp.size() > 0) {
                final Set<String> extLbCodeSet = temp.stream().map(sdclLb -> sdclLb.getString("ext_lb_code")).collect(Collectors.toSet());
                childList = BsUtils.splitList(new ArrayList<>(extLbCodeSet), 500);

                // Other orders are matched without the date window and exclude tf_src_type 2 and
                // 3.
                final String sqlForInnerLb = "select tf.lb_code, tf.lb_qty, tf.new_lb_code ext_lb_code from mes_mo_tflb tf\n" +
                        "  where tf.org_code =:org_code and tf.mo_code !=:mo_code and tf.new_lb_code in (:lb_code) and tf.tf_src_type not in (2, 3)";

                final List<DataRowImpl> cpxPackTfLbList = new ArrayList<>(lbCodeList.size());
                for (final List<String> grp : childList) {
                    dataRow.setObject("lb_code", grp);
                    final DataTable otherSdclLbDataTable = masterDaoHelper.select(sqlForInnerLb, dataRow);
                    if (otherSdclLbDataTable.isNotEmpty()) {
                        cpxPackTfLbList.addAll(otherSdclLbDataTable.getRows());
                    }
                }

                // The grouping is rebuilt from the other orders' rows only.
                tfLbGrpByNewLbCode = cpxPackTfLbList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
                for (final DataRowImpl curLb : curMesMolbs) {
                    if (tfLbGrpByNewLbCode.containsKey(curLb.getString("lb_code"))) {
                        final List<DataRowImpl> values = tfLbGrpByNewLbCode.get(curLb.getString("lb_code"));
                        for (final DataRowImpl innerLb : values) {
                            innerLb.setString("is_cpx_pack", curLb.getString("is_cpx_pack"));
                            innerLb.setNumeric("new_lb_qty", curLb.getNumeric("lb_qty"));
                        }
                    }
                }
                sdclLbDataTable.addRows(cpxPackTfLbList);
            }

            // Stores the expanded table back on the header.
            mesMoSdclDataRow.setObject("sdcl_dts", sdclLbDataTable);

            // 判断批次是否可剔除  是否拆分、合并
            temp = sdclLbDataTable.stream().filter(sdclLbDataRow -> NumberUtils.greater(sdclLbDataRow.getNumeric("new_lb_qty"), BigDecimal.ZERO)).collect(Collectors.toList());
            // The first row with a positive new_lb_qty provides new_lb_code and lb_code, and
            // cl_lb_type follows the same transfer (2) and acclb (3) rules as at level 1.
            if (temp.size() > 0) {
                mesMoSdclDataRow.setString("new_lb_code", temp.get(0).getString("lb_code"));
                String sql = "select 1 from mes_mo_tflb\n" +
                        " where org_code =:org_code and mo_code =:mo_code  and created_date between :before_date and :after_date and new_lb_code =:new_lb_code and tf_src_type not in (2, 3)";
                if (masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                    mesMoSdclDataRow.setInt("cl_lb_type", 2);
                } else {
                    mesMoSdclDataRow.setInt("cl_lb_type", 1);
                }
                // 判断批次是否可剔除  是否有批次接收时重复数据
                mesMoSdclDataRow.setString("lb_code", temp.get(0).getString("lb_code"));
                sql = "select 1 from mes_mo_lb_acclb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and created_date between :before_date and :after_date and lb_code =:lb_code";
                if (masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                    mesMoSdclDataRow.setInt("cl_lb_type", 3);
                }
            } else {
                // When no row has a positive new_lb_qty, cl_lb_type is 1.
                mesMoSdclDataRow.setInt("cl_lb_type", 1);
            }
        }

        // The header lb_qty is the sum over the final detail rows. For example, inner rows 4, 3
        // and 3 give 10.
        BigDecimal totalLbQty = BigDecimal.ZERO;
        for (final DataRow mesMoSdclLb : sdclLbDataTable.getRows()) {
            mesMoSdclLb.setString("sdcl_code", mesMoSdclDataRow.getString("sdcl_code"));
            mesMoSdclLb.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            mesMoSdclLb.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            mesMoSdclLb.setString("sku_code", mesMoSdclDataRow.getString("prod_sku_code"));
            totalLbQty = NumberUtils.add(totalLbQty, mesMoSdclLb.getNumeric("lb_qty"));
        }

        mesMoSdclDataRow.setNumeric("lb_qty", totalLbQty);

        // The same rows go into two tables. The second insert adds zero result fields (lbcl_rs,
        // ng_deal_type, clscrap_qty, spin_qty) first.
        masterDaoHelper.insertTable("mes_mo_sdcl_lb", sdclLbDataTable);
        for (final DataRow sdclLb : sdclLbDataTable.getRows()) {
            sdclLb.setInt("lbcl_rs", 0);
            sdclLb.setInt("ng_deal_type", 0);
            sdclLb.setNumeric("clscrap_qty", BigDecimal.ZERO);
            sdclLb.setNumeric("spin_qty", BigDecimal.ZERO);
        }
        masterDaoHelper.insertTable("mes_mo_sdcl_flb", sdclLbDataTable);

        // With QC on, sendQcs fills cl_code, is_sts_qc and is_audit on the header before sdcl
        // inserts it.
        if (grantHelper.enableQc()) {
            sendQcs(mesMoSdclDataRow);
        }
    }

    /**
     * 检查
     *
     * @param mesMoSdclDataRow
     * @param allMesMolbs
     */
    private void checkSdLb(final DataRow mesMoSdclDataRow, final List<DataRowImpl> allMesMolbs) {
        // 检查工序
        final DataRow mesWpContext = DataRowImpl.create();

        // 初始化信息
        mesWpContext.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        // Runs the scan check at the QC process with wp_type 8 and per-lb mode (is_lbwp_by_grp
        // 'n') on the loaded lbs; failures come from the check service.
        mesWpContext.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        mesWpContext.setString("wp_code", mesMoSdclDataRow.getString("qc_wp_code"));
        mesWpContext.setInt("wp_type", 8);
        mesWpContext.setString("is_lbwp_by_grp", "n");
        final DataTable curLbs = new DataTable();
        curLbs.addRows(allMesMolbs);
        mesWpContext.setObject("cur_lbs", curLbs);
        masLbScanCheckService.check(mesWpContext);
    }

    /**
     * 处理终检记录
     *
     * @param mesMoSdclDataRow
     */
    private void sendQcs(final DataRow mesMoSdclDataRow) {
        // 单据转换
        mesMoSdclDataRow.setInt("lau_type", 7);
        // Turns each detail row into an lpn entry (lpn and ext_seq are the lb_code, with the
        // order's prod_lotno and the row's sku_code) and runs the FQC check and save, with
        // lau_type 7 and the order code as sd_trx_code.
        mesMoSdclDataRow.setString("sd_trx_code", mesMoSdclDataRow.getString("mo_code"));
        final DataTable mesMoSdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        final DataTable lpns = new DataTable();
        for (final DataRow mesMoSdclLbDataRow : mesMoSdclLbDataTable.getRows()) {
            final DataRowImpl bsLpnStockDto = new DataRowImpl();
            bsLpnStockDto.setString("lpn", mesMoSdclLbDataRow.getString("lb_code"));
            bsLpnStockDto.setString("ext_seq", mesMoSdclLbDataRow.getString("lb_code"));
            bsLpnStockDto.setNumeric("lpn_qty", mesMoSdclLbDataRow.getNumeric("lb_qty"));
            bsLpnStockDto.setString("ext_lpn", mesMoSdclLbDataRow.getString("ext_lb_code"));
            bsLpnStockDto.setString("lotno", mesMoSdclDataRow.getString("prod_lotno"));
            bsLpnStockDto.setString("sku_code", mesMoSdclLbDataRow.getString("sku_code"));
            lpns.add(bsLpnStockDto);
        }
        mesMoSdclDataRow.setObject("lpns", lpns);

        // 终检检查
        qcClCommonService.checkInspectByFqc(mesMoSdclDataRow);

        // 终检保存
        final DataRow returnDataRow = qcClCommonService.saveInspectByFqc(mesMoSdclDataRow);
        mesMoSdclDataRow.setString("cl_code", returnDataRow.getString("cl_code"));
        mesMoSdclDataRow.setString("is_sts_qc", returnDataRow.getString("is_sts_qc"));
        mesMoSdclDataRow.setString("is_audit", returnDataRow.getString("is_audit"));
    }

    /**
     * 设置关联数据
     *
     * @param mesMoSdclDataRow
     */
    private void setRelationData(DataRow mesMoSdclDataRow) {

        // Fills the header from the order, finds the QC process and the sampled process, and sets
        // sdcl_code, user, time, sdcl_stat 2, cl_lev_type and the created_date window. Throws when
        // no QC process is found.
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", mesMoSdclDataRow, 1L);

        mesMoSdclDataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
        mesMoSdclDataRow.setString("pl_code", bsMoDataRow.getString("pl_code"));

        String orgCode = bsMoDataRow.getString("org_code");
        String moCode = bsMoDataRow.getString("mo_code");
        String wpCode = mesMoSdclDataRow.getString("wp_code");

        //获取下一批QC工序
        DataRow batQcDataRow = nextBatQc(mesMoSdclDataRow);
        String selectBatQcWpSd = mesMoSdclDataRow.getString("current_is_bat_qc");

        // No QC process throws mes.msg.0517 if the current process was meant to be the QC one, and
        // mes.msg.0518 otherwise.
        if (batQcDataRow == null) {
            if ("y".equals(selectBatQcWpSd)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0517", wpCode));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0518", wpCode));
            }
        }

        // 物料编号
        mesMoSdclDataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
        // 客户编码
        mesMoSdclDataRow.setString("cust_code", bsMoDataRow.getString("cust_code"));
        // 供应商编码
        mesMoSdclDataRow.setString("sup_code", bsMoDataRow.getString("sup_code"));
        // 生产批号
        mesMoSdclDataRow.setString("prod_lotno", bsMoDataRow.getString("prod_lotno"));
        // 产品SKU编码
        mesMoSdclDataRow.setString("prod_sku_code", bsMoDataRow.getString("prod_sku_code"));

        //工单工序
        String sql = "select b.global_id, b.mo_tpwp_id, b.org_code, b.mo_code, b.tp_code, b.tp_seq, b.wp_code, b.seq, b.is_clct_wp, b.is_ngdeal_wp, b.is_bat_exec, b.is_rex_bat, b.is_tf_lb, b.is_bat_qc, b.cl_lev_type, b.lbwp_dpart_type, b.is_retest, b.is_rnd_wp_type, b.rnd_wp_type, b.rnd_wp_nu, b.rnd_wp_de, b.rnd_ctl_type, b.is_auto_rp, b.bat_qc_rnd_type, b.wrule_code, b.rework_tp_code, b.par_wp_grp, b.par_wp_grp_type, b.lbcre_type, b.new_lbtype_code, b.lb_stdqty, b.lbrule_code, b.olbrule_code, b.label_temp_code, b.is_pspl_fst, b.remark, b.wp_work_type, b.is_auto_scrap, b.rp_scrap_times\n" +
                " from bs_mo_tpwp b\n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code order by b.seq asc, b.wp_code asc";
        // All processes of the order, ordered by seq and then wp_code, feed the route helpers.
        DataTable dataTable = masterDaoHelper.select(sql, bsMoDataRow);
        List<DataRowImpl> bsMoTpwpList = dataTable.getRows();

        //如果当前是批量QC工序
        if ("y".equals(selectBatQcWpSd)) {
            // When the current process is the QC process, the sampled process is the earliest
            // previous one found through the route. getPrevWps is the fallback when
            // getPrevClctNotRndWps finds nothing.
            mesMoSdclDataRow.setString("qc_mo_tpwp_id", batQcDataRow.getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("qc_wp_code", batQcDataRow.getString("wp_code"));

            List<DataRowImpl> bsMoTpstruList = masLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpList);
            // 获取QC工序前面的工序
            List<DataRowImpl> preNotNgdealWps = masLbScanCheckService.getPrevClctNotRndWps(0, moCode,
                    batQcDataRow.getString("wp_code"), "y", bsMoTpstruList);
            // 未找到时改取前面的工序
            if (preNotNgdealWps.size() == 0) {
                preNotNgdealWps = masLbScanCheckService.getPrevWps(batQcDataRow.getString("wp_code"), "y", bsMoTpstruList);
            }

            mesMoSdclDataRow.setString("sd_mo_tpwp_id", preNotNgdealWps.get(0).getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("sd_wp_code", preNotNgdealWps.get(0).getString("wp_code"));
        } else {
            // Otherwise the sampled process is the current one and the QC process is the one
            // nextBatQc found.
            List<DataRowImpl> preBsMoTpwpList = bsMoTpwpList.stream().filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(mesMoSdclDataRow.getString("wp_code"))).collect(Collectors.toList());
            mesMoSdclDataRow.setString("sd_mo_tpwp_id", preBsMoTpwpList.get(0).getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("sd_wp_code", preBsMoTpwpList.get(0).getString("wp_code"));

            mesMoSdclDataRow.setString("qc_mo_tpwp_id", batQcDataRow.getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("qc_wp_code", batQcDataRow.getString("wp_code"));
        }

        // sdcl_code comes from rule MES_MO_SDCL. The window set below runs from the order's
        // created_date to one day after the server time and bounds every lb query of this sdcl.
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("dn_rule_code", "MES_MO_SDCL");
        // 报警编码
        mesMoSdclDataRow.setString("sdcl_code", bsService.createCode(dataRow));
        // 报警人
        mesMoSdclDataRow.setString("sd_cl_user", requestHelper.getUser().getUserCode());
        // 报警时间
        mesMoSdclDataRow.setDate("sd_cl_date", masterDaoHelper.getServerDateTime());
        // 报警状态
        mesMoSdclDataRow.setInt("sdcl_stat", 2);
        // 闭合等级类型
        mesMoSdclDataRow.setInt("cl_lev_type", batQcDataRow.getInt("cl_lev_type"));
        // 报警时间范围(起)
        mesMoSdclDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
        // 报警时间范围(止)
        mesMoSdclDataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
    }

    /**
     * mes过站报警检查，新型工单
     *
     * @param params
     */
    public void mesCheckBtUpMoTfSd(DataRow params) {
        // Sd variant of the transfer check chain, with the same order and shared row. It differs
        // in that a wu is optional, the process status is checked over all wu rows, and the sdcl
        // and wp_rs checks use their own message keys without a wu filter.
        try {
            //过站提交参数检查
            mesCheckBtUpMoTfSdParams(params);

            //工单检查
            mesCheckBtUpMoTfMoSd(params);

            //当前工序检查
            mesCheckBtUpMoTfWpSd(params);

            //前一工序检查
            mesCheckBtUpMoTfPreWpSd(params);

            //当前工序报废和返工情况检查
            mesCheckBtUpMoTfWpRsSd(params);

            //检查闭环报警
            mesCheckBtUpMoTfSdclSd(params);

            //所有前工序检查
            mesCheckBtUpMoTfAllPreWpSd(params);

            //阶段产出未提交数据检查(合批拆批或者阶伙合批)
            mesCheckBtUpMoTfRphoSd(params);

            //前工序库存标签检查
            mesCheckBtUpMoTfStoreLbSd(params);
        } catch (ClientConfirmException e) {
            params.setObject("tips_msg", e.getMessage());
        }
    }

    /**
     * 前工序存在未转移的库存标签时提示确认
     *
     * @param params
     */
    private void mesCheckBtUpMoTfStoreLbSd(DataRow params) {
        // Same confirmed-once stock check as mesCheckBtUpMoTfStoreLb, with the same tips_msg_10
        // flag.
        if (params.existsAndNotEmpty("tips_msg_10") && "y".equals(params.getString("tips_msg_10"))) {
            params.remove("tips_msg");
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("pre_wp_list")) {
            return;
        }
        // pre_wp_list comes from mesCheckBtUpMoTfPreWpSd, which leaves it unset when the previous
        // process handles defects.
        List<DataRowImpl> list = row.getObject("pre_wp_list", List.class);
        if (list.isEmpty()) {
            return;
        }
        if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            return;
        }
        // queryPreWps expands a grouped previous process to every member's progress row id.
        List<String> moTpwpIds = queryPreWps(params, list);
        String sql = "select global_id,lb_code from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code =:mo_code and is_tf_lb <> 'y' and mo_tpwp_id in (:mo_tpwp_ids) and lb_qty >0 ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_ids", moTpwpIds);
        DataTable lbs = masterDaoHelper.select(sql, temp);
        if (lbs.isEmpty()) {
            return;
        }
        // 最多显示3个条码
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lbs.size(); i++) {
            if (i == 3) {
                break;
            }
            s.append(lbs.get(i).getString("lb_code") + messageHelper.get("common.stopsign"));
        }
        String s1 = s.substring(0, s.length() - 1);
        // More than one lb adds bs.msg.3107 before the comma.
        if (lbs.size() > 1) {
            s1 = s1 + messageHelper.get("bs.msg.3107") + messageHelper.get("common.comma");
        } else {
            s1 = s1 + messageHelper.get("common.comma");
        }

        String msg = messageHelper.getAsFormat("mes.msg.1702", params.getString("awp_code"), s1);
        // Setting the flag before throwing lets the confirmed resubmission pass.
        params.setString("tips_msg_10", "y");
        throw new ClientConfirmException("tips_msg", msg);

    }

    /**
     * 阶段产出未提交数据检查(合批拆批 或者阶伙合批)
     *
     * @param params
     */
    private void mesCheckBtUpMoTfRphoSd(DataRow params) {
        //已确认过提示则跳过
        if (params.existsAndNotEmpty("tips_msg_9") && "y".equals(params.getString("tips_msg_9"))) {
            // The second call after confirmation clears the prompt and skips the check.
            params.remove("tips_msg");
            return;
        }
        // phase_hd comes from mesCheckBtUpMoTfMoSd and mo_tpwp_id from getBtWpInvestData, both
        // earlier in the chain.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow phaseHd = row.getObject("phase_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataTable dts = null;
        // 阶段类型为5时查合批数据
        if (5 == phaseHd.getInt("phase_type")) {
            // For phase_type 5, pending merge headers at this process count as unsubmitted.
            String sql = "select lb_code from mas_rp_hd where lb_merge_stat =1 and org_code = :org_code \n" +
                    "and mo_code =:mo_code and merge_tpwp_id =:merge_tpwp_id  ";
            temp.setObject("merge_tpwp_id", params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql, temp);

        } else {
            // 检查未提交成功的数据
            String sql = "select lb_code from mes_mo_lb  where org_code =:org_code \n" +
                    "and mo_code =:mo_code and mo_tpwp_id = :mo_tpwp_id and wp_rs = 0  and lb_qty > 0";
            // Otherwise lbs at this process with wp_rs 0 and positive quantity count.
            temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql, temp);
        }
        if (dts.isEmpty()) {
            return;
        }
        StringBuilder s = new StringBuilder();
        // Up to three lb codes are listed; bs.msg.3107 is added only when more than three exist.
        for (int i = 0; i < dts.size(); i++) {
            if (i == 3) {
                break;
            }
            s.append(dts.get(i).getString("lb_code") + messageHelper.get("common.stopsign"));
        }
        String s1 = s.substring(0, s.length() - 1);
        if (dts.size() > 3) {
            s1 = s1 + messageHelper.get("bs.msg.3107");
        }
        String msg = messageHelper.getAsFormat("mes.msg.0985", s1);
        // The flag marks the prompt as shown so the next call passes.
        params.setString("tips_msg_9", "y");
        throw new ClientConfirmException("tips_msg", msg);
    }

    /**
     * 所有前工序状态检查
     *
     * @param params
     */
    private void mesCheckBtUpMoTfAllPreWpSd(DataRow params) {
        //前面工序状态检查
        if (params.notExistsOrIsEmpty("tf_mo_stat")) {
            // Runs only when tf_mo_stat is given and is not 2, and only after the previous-process
            // check has stored pre_wp_list.
            return;
        }
        if (2 == params.getInt("tf_mo_stat")) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("pre_wp_list")) {
            return;
        }
        // A previous process flagged is_ngdeal_wp is not checked.
        List<DataRowImpl> list = row.getObject("pre_wp_list", List.class);
        if (!list.isEmpty() && "y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            return;
        }
        List<String> preWps = new ArrayList<>();
        // pre_wps is shared with mesCheckBtUpMoTfAllPreWpForSd, which fills it with unfinished
        // process codes.
        row.setString("stop_pre_wp", "y");
        row.setObject("pre_wps", preWps);

        mesCheckBtUpMoTfAllPreWpForSd(params, list);
    }

    private void mesCheckBtUpMoTfAllPreWpForSd(DataRow params, List<DataRowImpl> list) {
        // Same completion rule as mesCheckBtUpMoTfAllPreWpFor: outside a group one row in wp_stat
        // 4 passes, a type 1 group needs every code finished, a type 2 group needs one. The error
        // mes.msg.0984 is raised only for tf_mo_stat 1.
        if (list.isEmpty()) {
            return;
        }
        // 是否停掉当前工序
        AtomicBoolean flag = new AtomicBoolean(false);
        DataRow row = params.getObject("row", DataRow.class);
        // Progress rows stored by mesCheckBtUpMoTfPreWpOneSd.
        DataTable progWps = row.getObject("bs_mo_prog_wps", DataTable.class);
        List<String> preWps = row.getObject("pre_wps", List.class);
        AtomicInteger counts = new AtomicInteger(0);
        List<String> wps = new ArrayList<>();
        // Rows of the first previous process across its wu.
        List<DataRowImpl> preWp = progWps.stream()
                .filter(b -> list.get(0).getString("wp_code").equals(b.getString("wp_code")))
                .collect(Collectors.toList());
        //前工序不是分组工序
        if (preWp.get(0).notExistsOrIsEmpty("par_wp_grp")) {
            // Records the code once and counts the rows in wp_stat 4.
            preWp.forEach(b -> {
                // 记下前面工序的编号
                if (!preWps.contains(b.getString("wp_code"))) {
                    preWps.add(b.getString("wp_code"));
                }
                if (4 == b.getInt("wp_stat")) {
                    counts.addAndGet(1);
                }
            });
            //存在工序状态为4的前工序则不提示
            if (counts.get() > 0) {
                return;
            }
            // Only tf_mo_stat 1 turns a missing completion into an error.
            if (1 == params.getInt("tf_mo_stat")) {
                flag.set(true);
            }
            if (flag.get()) {
                StringBuilder preWpmsg = new StringBuilder();
                // Up to three distinct codes are named.
                for (int i = 0; i < preWps.size(); i++) {
                    if (!wps.contains(preWps.get(i))) {
                        if (wps.size() == 3) {
                            break;
                        }
                        wps.add(preWps.get(i));
                        preWpmsg.append(preWps.get(i) + messageHelper.get("common.stopsign"));
                    }
                }
                String names = preWpmsg.substring(0, preWpmsg.length() - 1);
                // 前工序没有过站，无法过站当前工序
                String msg = messageHelper.getAsFormat("mes.msg.0984", names, params.getString("awp_code"));
                throw new BusinessException(msg);
            }
            return;
        }
        // Every progress row sharing the previous process's par_wp_grp.
        List<DataRowImpl> preWpGrp = progWps.stream()
                .filter(b -> preWp.get(0).getString("par_wp_grp").equals(b.getString("par_wp_grp")))
                .collect(Collectors.toList());
        List<String> wpTemps = new ArrayList<>();
        List<String> wpTemps1 = new ArrayList<>();
        //  前工序是分组工序,前工序必须全部完工	分组类型=1
        if (1 == preWp.get(0).getInt("par_wp_grp_type")) {
            // wpTemps holds the distinct codes and wpTemps1 those with a row in status 4; their
            // sizes are compared.
            preWpGrp.forEach(b -> {
                if (!wpTemps.contains(b.getString("wp_code"))) {
                    wpTemps.add(b.getString("wp_code"));
                }
                if (4 == b.getInt("wp_stat")) {
                    if (!wpTemps1.contains(b.getString("wp_code"))) {
                        wpTemps1.add(b.getString("wp_code"));
                        counts.addAndGet(1);
                    }
                } else {
                    preWps.add(b.getString("wp_code"));
                }
            });
            // For example, a group of 3 codes with 2 finished fails when tf_mo_stat is 1.
            if (counts.get() != wpTemps.size()) {
                if (1 == params.getInt("tf_mo_stat")) {
                    flag.set(true);
                }
            }
        }
        //	前工序是分组工序,前工序其中一个完工	分组类型=2
        if (2 == preWp.get(0).getInt("par_wp_grp_type")) {
            // For type 2 the count is not deduplicated, but only zero versus non-zero matters.
            preWpGrp.forEach(b -> {
                if (!wpTemps.contains(b.getString("wp_code"))) {
                    wpTemps.add(b.getString("wp_code"));
                }
                if (4 == b.getInt("wp_stat")) {
                    counts.addAndGet(1);
                } else {
                    preWps.add(b.getString("wp_code"));
                }
            });
            // No finished row at all fails for tf_mo_stat 1.
            if (counts.get() <= 0) {
                if (1 == params.getInt("tf_mo_stat")) {
                    flag.set(true);
                }
            }
        }
        // The message names up to three distinct unfinished codes.
        if (flag.get()) {
            StringBuilder preWpmsg = new StringBuilder();
            for (int i = 0; i < preWps.size(); i++) {
                if (!wps.contains(preWps.get(i))) {
                    if (wps.size() == 3) {
                        break;
                    }
                    wps.add(preWps.get(i));
                    preWpmsg.append(preWps.get(i) + messageHelper.get("common.stopsign"));
                }
            }
            String names = preWpmsg.substring(0, preWpmsg.length() - 1);
            // 前工序没有过站，无法过站当前工序
            String msg = messageHelper.getAsFormat("mes.msg.0984", names, params.getString("awp_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * 闭环报警限制
     * <p>未闭环的不能过站</p>
     *
     * @param params
     */
    private void mesCheckBtUpMoTfSdclSd(DataRow params) {
        // Open sdcl records (status 1 or 2) whose QC process is this process block the transfer,
        // with up to three cl_codes in mes.msg.1749. Unlike the other variant, no wu appears in
        // the message.
        String sql = "select global_id,sdcl_code,cl_code,sdcl_stat from mes_mo_sdcl where org_code = :org_code and mo_code =:mo_code \n" +
                "and qc_mo_tpwp_id =:mo_tpwp_id and sdcl_stat in (1,2)";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isNotEmpty()) {
            StringBuilder s = new StringBuilder();
            // Stops at three entries; the trailing stop sign is removed afterwards.
            for (int i = 0; i < dts.size(); i++) {
                // 最多显示3个
                if (i == 3) {
                    break;
                }
                DataRow dataRow = dts.get(i);
                s.append(dataRow.getString("cl_code") + messageHelper.get("common.stopsign"));
            }
            String tempSdcl = s.substring(0, s.length() - 1);
            // getAsFormat takes the arguments directly here rather than as an Object array.
            String msg = messageHelper.getAsFormat("mes.msg.1749", params.getString("awp_code"), tempSdcl);
            throw new BusinessException(msg);
        }
    }

    /**
     * 当前工序报废和返工情况限制
     *
     * @param params
     */
    private void mesCheckBtUpMoTfWpRsSd(DataRow params) {
        //当前工序存在 wp_rs = 99 的标签则不允许过站
        String sql = "select 1 from mes_mo_lb where org_code = :org_code and mo_code =:mo_code \n" +
                "and mo_tpwp_id =:mo_tpwp_id and wp_rs = 99";
        // wp_rs 99 lbs at this process block the transfer whatever their wu.
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
        // One matching lb is enough; the message includes the status display name.
        if (masterDaoHelper.hasData(sql, temp)) {
            String name = columnMapHelper.getColumnValueName("wp_rs", 99);
            String msg = messageHelper.getAsFormat("mes.msg.1748", params.getObject("awp_code"), name);
            throw new BusinessException(msg);
        }
    }

    /**
     * 前工序是否全部完成
     *
     * @param params
     */
    private void mesCheckBtUpMoTfPreWpSd(DataRow params) {
        // Same previous-process lookup as mesCheckBtUpMoTfPreWp, storing bs_mo_tpwp_forms,
        // tpstru_list and pre_wp_list in row for the later checks.
        String orgCode = params.getString("aorg_code");
        String moCode = params.getString("amo_code");
        String wpCode = params.getString("awp_code");
        //0. 获取bs_mo_tpwp中的工序信息
        List<DataRowImpl> bsMoTpwpForms = masLbScanCheckService.getWpList(orgCode, moCode);
        //1. 获取工艺结构
        List<DataRowImpl> tpstruList = masLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
        //2 .根据当前工序编号获取前一工序
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setObject("mo_code", moCode);
        bsMoTpwpDataRow.setObject("wp_code", wpCode);
        bsMoTpwpDataRow.setObject("org_code", orgCode);
        // The nearest earlier process with is_clct_wp 'y' and is_ngdeal_wp 'n', with processes of
        // is_rnd_wp_type 2 passed over.
        DataTable list = disForPreWp(bsMoTpwpDataRow);
        if (list.isEmpty()) {
            return;
        }
        if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            // 前一工序 is_ngdeal_wp 为 y 时不做检查
            return;
        }
        //3. 数据放进row  前一工序可能是分组或一站串联
        DataRow row = params.getObject("row", DataRow.class);
        // The route data is stored even though the later checks in this chain read only
        // pre_wp_list and bs_mo_prog_wps.
        row.setObject("bs_mo_tpwp_forms", bsMoTpwpForms);
        row.setObject("tpstru_list", tpstruList);
        row.setObject("pre_wp_list", list.getRows());

        //4. 单个检查
        mesCheckBtUpMoTfPreWpOneSd(params, list.getRows());
    }

	/**
	 * 检查是否可以用户上料（绑定）：条码所属工序及其父工序组内的工序须已截止（状态4或5）。
	 */
	private void mesCheckBtUpMoTfPreWpOneSd( DataRow pDataRow, List<DataRowImpl> wpTpRouteSList) {
		// Same stop check as mesCheckBtUpMoTfPreWpOne: one finished row for an ungrouped process,
		// every code finished in a type 1 group, any code finished in a type 2 group, where
		// finished means wp_stat 4 or 5.
		DataRow rowP = pDataRow.getObject("row", DataRow.class);
		// Only the first previous process is checked.
		DataRow One = wpTpRouteSList.get(0);

		DataRow in = new DataRowImpl();

		in.setObject("org_code", pDataRow.getObject("aorg_code"));
		in.setObject("mo_code", pDataRow.getObject("amo_code"));
		in.setObject("wp_code", One.getObject("wp_code"));
		// All non-cancelled progress rows of the order; the wp_code in the bind row is not part of
		// the filter.
		String sqlstr = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs, b.wp_code, b.par_wp_grp, b.par_wp_grp_type\n" +
            " from bs_mo_prog_wp a\n" +
            "left join bs_mo_tpwp b on a.org_code = b.org_code\n" +
            "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
            "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
            "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_cancel ='n' ";
		// The rows are kept for the completion check that runs later in the chain.
		DataTable bsMoProgWps = masterDaoHelper.select(sqlstr, in);

		// 把生产订单所有的工序进度存放到row中
		rowP.setObject("bs_mo_prog_wps", bsMoProgWps);

		// An order without progress rows raises mes.msg.0042.
		if(bsMoProgWps.isEmpty()){
			String msg = messageHelper.getAsFormat("mes.msg.0042", pDataRow.getString("aorg_code"), pDataRow.getString("amo_code"));
			throw new BusinessException(msg);
		}
		// Progress rows of the previous process; none means nothing to check.
		List<DataRowImpl> bsMoProgWps1=bsMoProgWps.stream().filter(b -> b.getString("wp_code").equals(One.getString("wp_code"))).collect(Collectors.toList());
		if(bsMoProgWps1.isEmpty()){
			return;
		}
		// flag1 turns false as soon as any ungrouped row is finished; s1 holds the message of the
		// first unfinished row.
		AtomicBoolean flag1 = new AtomicBoolean(true);
		StringBuilder s1=new StringBuilder();
		bsMoProgWps1.forEach(b->{
			if(b.notExistsOrIsEmpty("par_wp_grp")){
				//截止
				if(5 !=b.getInt("wp_stat") && 4!=b.getInt("wp_stat")){
					String workpiecestatus = columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
					String msg = messageHelper.getAsFormat("mes.msg.0981", b.getString("wp_code"), workpiecestatus);
					if(s1.toString().length()>0){
						return;
					}
					s1.append(msg);
				}else{
					flag1.set(false);
				}
			}
		});
		//当父工序组编码为空时，当前工序的状态必须为截取或者强制截止
		if(bsMoProgWps1.get(0).notExistsOrIsEmpty("par_wp_grp")){
			// For example, rows in status 1 and 5 pass, and rows in status 1 and 2 fail with the
			// first row's status.
			if(flag1.get() &&s1.toString().length()>0){	
				throw new BusinessException(s1.toString());
			}
			return;
		}
		String parWpGrp = bsMoProgWps1.get(0).getString("par_wp_grp");
		// Every progress row in the same par_wp_grp.
		List<DataRowImpl> bsMoProgWps2=bsMoProgWps.stream().filter(b -> parWpGrp.equals(b.getString("par_wp_grp"))).collect(Collectors.toList());
		List<DataRow> progwp=new ArrayList<>();
		StringBuilder msgs = new StringBuilder();
		StringBuilder msgVals = new StringBuilder();
		AtomicBoolean flag = new AtomicBoolean(false);
		List<String> wpStopSuccess1=new ArrayList<>();
		List<String> wpStopSuccess2=new ArrayList<>();
		// Type 1 fails when the distinct finished codes are fewer than all distinct codes.
		if(1==bsMoProgWps1.get(0).getInt("par_wp_grp_type")){
			bsMoProgWps2.forEach(b->{
				if(!wpStopSuccess2.contains(b.getString("wp_code"))){
					wpStopSuccess2.add(b.getString("wp_code"));
				}
				if(5 ==b.getInt("wp_stat") || 4==b.getInt("wp_stat")){
					if(!wpStopSuccess1.contains(b.getString("wp_code"))){
						wpStopSuccess1.add(b.getString("wp_code"));
					}
				}else{
					progwp.add(b);
				}
			});
			if(wpStopSuccess1.size()!=wpStopSuccess2.size()){
				flag.set(true);
			}
		}
		// Type 2 fails only when no code has a finished row.
		if(2==bsMoProgWps1.get(0).getInt("par_wp_grp_type")){
			bsMoProgWps2.forEach(b->{
				if(5 ==b.getInt("wp_stat") || 4==b.getInt("wp_stat")){
					if(!wpStopSuccess1.contains(b.getString("wp_code"))){
						wpStopSuccess1.add(b.getString("wp_code"));
					}
				}else{
					progwp.add(b);
				}
			});
			if(wpStopSuccess1.size()==0){
				flag.set(true);
			}
		}
		List<String> wps = new ArrayList<String>();
		if(flag.get()){
			// Up to three distinct codes that have no finished row are listed, with the names of
			// their statuses.
			for (int i = 0; i < progwp.size(); i++) {
				if(!wps.contains(progwp.get(i).getString("wp_code")) &&!wpStopSuccess1.contains(progwp.get(i).getString("wp_code"))){
					if(wps.size()==3){
						break;
					}
					wps.add(progwp.get(i).getString("wp_code"));
					msgs.append(progwp.get(i).getString("wp_code")+ messageHelper.get("common.stopsign"));
					String value = columnMapHelper.getColumnValueName("wp_stat",progwp.get(i).getInt("wp_stat"));
					msgVals.append(value+ messageHelper.get("common.stopsign"));
				}
			}
			String names = msgs.substring(0, msgs.length() - 1);
			String nameVals = msgVals.substring(0, msgVals.length() - 1);
			// Both lists are formatted into mes.msg.0981 after their trailing stop signs are
			// removed.
			String msg = messageHelper.getAsFormat("mes.msg.0981", names,nameVals);
			throw new BusinessException(msg);
		}
	}

	/**
	 * 检查工序状态是否可以用户上料（绑定）
	 * 
	 * @param pDataRow awp_code 工序代码
	 */
	private void mesCheckBtUpMoTfWpSd( DataRow pDataRow) {
		// Loads the process header and progress rows and sets mo_tpwp_id, then checks every wu row
		// of the process, not just one wu.
		getBtWpInvestData(pDataRow);

		DataRow row = pDataRow.getObject("row", DataRow.class);
		DataTable moProgWps = row.getObject("mo_prog_wps", DataTable.class);

		// Each row must be in wp_stat 2 or 3, otherwise mes.msg.1712; the first failing row
		// throws.
		moProgWps.forEach(b->{
			if (b.getInt("wp_stat") != 2 && b.getInt("wp_stat") != 3) {
				String workpiecestatus = columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
				String msg = messageHelper.getAsFormat("mes.msg.1712", pDataRow.getString("awp_code"), workpiecestatus);
				throw new BusinessException(msg);
			}
			// 如果工序是不良后处理的，那这里不能进行上料
			if ("y".equals(b.getString("is_ngdeal_wp"))) {
				String msg = messageHelper.getAsFormat("bs.msg.0942", pDataRow.getString("awp_code"));
				throw new BusinessException(msg);
			}
		});
	}

	/**
	 * 检查生产订单与阶段信息，订单的计算资源类型必须为2
	 */
	private void mesCheckBtUpMoTfMoSd(DataRow pDataRow) {
		// Stores mo_hd and phase_hd in row and requires cal_res_type 2, like mesCheckBtUpMoTfMo.
		DataRow rowMo = new DataRowImpl();
		rowMo.setString("model_code", "bs_mo");
		rowMo.setString("org_code", pDataRow.getString("aorg_code"));
		rowMo.setString("mo_code", pDataRow.getString("amo_code"));
		rowMo.setLong("check_type", 1L);
		DataRow moHd = checkHelper.checkData(rowMo);
		pDataRow.getObject("row", DataRow.class).setObject("mo_hd", moHd);

		rowMo.setString("model_code", "bs_phase");
		rowMo.setString("org_code", pDataRow.getString("aorg_code"));
		rowMo.setString("phase_code", moHd.getString("phase_code"));
		rowMo.setLong("check_type", 1L);
		DataRow phaseHd = checkHelper.checkData(rowMo);
		pDataRow.getObject("row", DataRow.class).setObject("phase_hd", phaseHd);

		// Other types fail with mes.msg.0561 showing the type's display name.
		if (2 != moHd.getInt("cal_res_type")) {
			String dispatchmoCresType = columnMapHelper.getColumnValueName("cal_res_type", moHd.getInt("cal_res_type"));
			String msg = messageHelper.getAsFormat("mes.msg.0561", moHd.getString("mo_code"), dispatchmoCresType);
			throw new BusinessException(msg);
		}

	}

	/**
	 * 绑定条码工序时检查入参
	 */
	private void mesCheckBtUpMoTfSdParams( DataRow pDataRow) {
		// A wu is not required here, unlike mesCheckBtUpMoTfParams.
		if (pDataRow.notExistsOrIsEmpty("aorg_code")) {
			checkHelper.checkDataRow(pDataRow, new String[] { "org_code" }, 3L);
		}

		if (pDataRow.notExistsOrIsEmpty("amo_code")) {
			checkHelper.checkDataRow(pDataRow, new String[] { "mo_code" }, 3L);
		}

		if (pDataRow.notExistsOrIsEmpty("awp_code")) {
			checkHelper.checkDataRow(pDataRow, new String[] { "wp_code" }, 3L);
		}
		// Creates the shared "row" that the later checks fill and read.
		if (pDataRow.notExistsOrIsEmpty("row")) {
			pDataRow.setObject("row", new DataRowImpl());
		}
	}

	/**
	 * 根据生产订单检索作业指导书列表。
	 */
	public void guideJob(DataRow pDataRow) {
		// GUIDE_JOB 检索数据准备(基本检查)
		this.guideJobParams(pDataRow);
		
		// 检索作业指导书及其附件
		this.guideJobDsSop(pDataRow);
	}

	/**
	 * 主要检查生产订单编码
	 */
	private void guideJobParams(DataRow pDataRow) {

		// An org is needed either as aorg_code or as org_code.
		if (pDataRow.notExistsOrIsEmpty("aorg_code")) {
			checkHelper.checkDataRow(pDataRow, new String[] { "org_code" }, 3L);
		}
		// 当前工序存在和是否为为空
		if (pDataRow.existsAndNotEmpty("awp_code")) {
			// When awp_code is given it is checked with checkParams.
			checkHelper.checkParams(pDataRow, new String[] { "awp_code" }, 3L);
		}

		if (pDataRow.notExistsOrIsEmpty("row")) {
			pDataRow.setObject("row", new DataRowImpl());
		}
		// mo_code is required only when neither amo_code nor aprod_code is given.
		if (pDataRow.notExistsOrIsEmpty("amo_code") && pDataRow.notExistsOrIsEmpty("aprod_code")) {
			checkHelper.checkDataRow(pDataRow, new String[] { "mo_code" }, 3L);
		}
		
	}

	/*
	 * 获取时 考虑 bom版本和bom面别信息
	*/
	private void guideJobMoData(DataRow pDataRow) {
		// 生产订单存在时，查询订单的产品、路线、BOM版本及面别
		if (pDataRow.existsAndNotEmpty("amo_code")) {
			// Reads the order's product, route, BOM version and BOM side, with 0 when no bs_mo_smt
			// row exists, and stores them as amo_hd in row.
			String sql = "select a.prod_code,a.tp_code,a.bom_ver,case when b.bom_side is null then 0 else b.bom_side end bom_side\n"
					+ "from bs_mo a\n"
					+ "left join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
					+ "where a.org_code=:aorg_code and a.mo_code=:amo_code";
			DataRow in = new DataRowImpl();
			in.setObject("aorg_code", pDataRow.getObject("aorg_code"));
			in.setObject("amo_code", pDataRow.getObject("amo_code"));
			DataRow dataRow = masterDaoHelper.selectOne(sql, in);
			// An unknown order gives mes.msg.0148 when a process is named, and otherwise an
			// undefined-column message for org_code and mo_code.
			if (null == dataRow) {
				if (pDataRow.existsAndNotEmpty("awp_code")) {
					String msg = messageHelper.getAsFormat("mes.msg.0148", pDataRow.getString("awp_code"), pDataRow.getString("amo_code"));
					throw new BusinessException(msg);
				}
				in.setObject("mo_code", pDataRow.getObject("amo_code"));
				in.setObject("org_code", pDataRow.getObject("aorg_code"));
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(in, new String[] {"org_code","mo_code"}));
			} else {
				pDataRow.getObject("row", DataRow.class).setObject("amo_hd", dataRow);
			}
		}
	}

	/**
	 * 这里入参可能有 ：aorg_code,amo_code,adev_code,awp_code
	 */
	private void guideJobDsSop(DataRow pDataRow) {
		// Lists valid guide drawings for the order's product and route as ds_sop, then their
		// attachments as dt_atts.
		DataTable dts = null;
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pDataRow.getObject("aorg_code"));
		in.setObject("mo_code", pDataRow.getObject("amo_code"));
		//根据条件查询
		String sql = "select d.*,wp.wp_name,dev.dev_name  from mas_wp_draw_prod p\n"
				+ "join mas_wp_draw d on d.org_code=p.org_code and d.draw_code=p.draw_code \n"
				+ "join bs_mo b on b.prod_code =p.prod_code and p.tp_code=b.tp_code and b.org_code=p.org_code\n"
				+ "left join bs_wp wp on wp.wp_code =d.wp_code and d.org_code =wp.org_code \n"
				+ "left join bs_dev dev on dev.dev_code=d.dev_code and dev.org_code=d.org_code\n"
				+ "where b.mo_code =:mo_code\n"
				+ "and p.org_code =:org_code\n"
				+ "and (p.bom_ver is null or p.bom_ver = b.bom_ver)\n"
				+ "and d.is_valid='y'\n"
				;
		// A drawing with no dev_code applies to every device; otherwise it must match adev_code.
		if (pDataRow.existsAndNotEmpty("adev_code")) {
			sql += "and (d.dev_code is null or d.dev_code=:dev_code)\n";
			in.setObject("dev_code", pDataRow.getObject("adev_code"));
		}
		// Likewise, a drawing with no wp_code applies to every process.
		if (pDataRow.existsAndNotEmpty("awp_code")) {
			sql += "and (d.wp_code is null or d.wp_code=:wp_code)\n";
			in.setObject("wp_code", pDataRow.getObject("awp_code"));
		}
		// The join on bs_mo by mo_code means an unknown order simply gives no drawings.
		dts = masterDaoHelper.select(sql, in);
		
		// ds_sop is set even when empty; dt_atts is set only when drawings exist.
		pDataRow.setObject("ds_sop", dts);
		if (dts.isEmpty()) {
			return;
		}

		// Attachments are matched by att_ref_id against each drawing's global_id.
		String attSql = "select global_id, att_code, att_ref_id, att_name, att_st_type, compress_flg, att_size, mime_type, model_code, att_spec from ims_atts where att_ref_id in(:att_ref_ids)";
		DataTable atts = new DataTable();
		pDataRow.setObject("dt_atts", atts);
		if (dts.isNotEmpty()) {
			List<String> list = new ArrayList<>();
			// 附件按每批200个引用ID分批查询
			final int count = 200;
			// The bind row is cleared so that only att_ref_ids is bound in the attachment query.
			in.clear();
			for (DataRowImpl b : dts.getRows()) {
				list.add(b.getString("global_id"));
				// Runs a query for every 200 ids. For example, 450 drawings give batches of 200,
				// 200 and 50.
				if (list.size() >= count) {
					in.setObject("att_ref_ids", list);
					DataTable attList = masterDaoHelper.select(attSql, in);
					if (attList.isNotEmpty()) {
						atts.addRows(attList.getRows());
					}
					list.clear();
				}
			}
			// The remaining ids, fewer than 200, are queried after the loop.
			if (list.size() > 0) {
				in.setObject("att_ref_ids", list);
				DataTable attList = masterDaoHelper.select(attSql, in);
				if (attList.isNotEmpty()) {
					atts.addRows(attList.getRows());
				}
			}
		}
	}
}
