/*
 * Serves MES lb scanning for one org_code and mo_code: progress figures for a step, the lbs a step
 * may take in, bat-qc candidate lists, the sdcl save, the reported-work check and save, print
 * data, and several pre-checks. Methods pass state through mutable DataRow maps and add derived
 * keys such as before_date, mo_tpwp_id or tips_msg back into the caller's row. sdcl runs
 * setRelationData, then dealSdLbs (which calls checkSdLb and, with QC enabled, sendQcs), then its
 * inserts and updates in one @MasterTransactional call. The mesCheckBtUpMoTf and
 * mesCheckBtUpMoTfSd chains run fixed-order steps that share params.row and turn a
 * ClientConfirmException into tips_msg.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Collectors;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Map;

/**
 * checkHelper, masterDaoHelper, messageHelper and requestHelper are used throughout but not
 * declared here, so they come from BaseService; the injected fields below are the only other
 * state, and no method here assigns them.
 */
public class MesLbScanCommonService extends BaseService {

    /**
     * Named after the runtime class; it only writes the elapsed-millisecond lines in sdcl,
     * checkSdLb and sendQcs, which bracket the QC and scan-check calls.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * Used only by checkMesWpRptworkData, to get the highest allowed quantity for the mo's
     * phase_code and p_qty.
     */
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;

    /**
     * Takes over getLbNextWp when the lb has a mes_mo_lb_rp row, working from the lb's own
     * lb_tp_id instead of the mo's step list.
     */
    @Autowired
    private MesLbScanRpCheckService mesLbScanRpCheckService;

    /**
     * enableQc() decides two things in the sdcl path: whether cl_code is generated locally in
     * sdcl, and whether dealSdLbs sends the sdcl through sendQcs.
     */
    @Autowired
    private GrantHelper grantHelper;

    /**
     * Provides numbered codes from the dn_rule_code rules QC_CL_CODE, MES_MO_SDCL and
     * MES_RPTWORK_CODE, and the day/hour/minute/second text shown as mes_delay_time.
     */
    @Autowired
    private BsService bsService;

    /**
     * QC calls for the sdcl path: checkInspectByFqc and saveInspectByFqc in sendQcs, and
     * pushQcResult in sdcl once the saved inspection reports is_sts_qc and is_audit as y.
     */
    @Autowired
    private QcClCommonService qcClCommonService;

    /**
     * Turns stored codes such as wp_stat, wp_rs, cut_ord and cal_res_type into display names for
     * messages and rule summaries.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Reads the mesp0105, mesp0106 and mesp0107 phase parameters in getMoTfs, each falling back to
     * 2.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * checkLabelTempData builds the print settings for a label_temp_code; every print path here
     * calls it and then adds print_datas to its result.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    /**
     * Produces the raw print rows for getPrintData and the two private print builders.
     */
    @Autowired
    private MesMoLbService mesMoLbService;

    /**
     * Extension hooks; every call here is wrapped in checkHelper.checkCustomInterfaceCall and runs
     * after the method's own checks or writes, so a hook sees the final row.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * 获取工序程信息。
     *
     * @param params 入参: org_code, mo_code, wp_code, wu_code(可选), is_rework(可选)
     * @return 出参: 产品、线体、工位、设备、数量信息, cl_lev_type, acc_lbs 等；返修或数据不存在时返回 null
     */
    public DataRow getBsMoProgWp(final DataRow params) {
        //参数核查
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);
        //是否返修
        if (params.existsAndNotEmpty("is_rework") && "y".equals(params.getString("is_rework"))) {
            // A rework request gets no step data. The caller receives the same null used when
            // bs_mo, the step or (for cal_res_type 1) the progress row is missing, so null alone
            // does not tell which case applied.
            return null;
        }
        //生产订单数据检查
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 0L);
        // The check-type-0 lookup is followed by a null test: an absent bs_mo row ends the method
        // with null instead of an exception, and the caller must handle that.
        if (null == bsMoDataRow) {
            return null;
        }
        //根据生产订单及工序获取生产订单工序信息
        DataRow bsMoTpwpDataRow = this.checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
        // The step row supplies mo_tpwp_id, wp_name, the par_wp_grp settings and the step flags
        // copied into the result at the end; no step row also gives null.
        if (null == bsMoTpwpDataRow) {
            return null;
        }
        // The result is a fresh row; params is touched only to add a null wu_code when the caller
        // sent none, so callers keep their own request data.
        DataRow result = DataRowImpl.create();

        result.setString("prod_code", bsMoDataRow.getString("prod_code"));
        result.setString("prod_name", bsMoDataRow.getString("prod_name"));
        result.setString("pl_code", bsMoDataRow.getString("pl_code"));
        result.setString("pl_name", bsMoDataRow.getString("pl_name"));
        result.setString("phase_code", bsMoDataRow.getString("phase_code"));
        result.setString("wp_name", bsMoTpwpDataRow.getString("wp_name"));

        //工序关联工位明细，可不存在
        if (params.notExists("wu_code")) {
            // Puts the wu_code key into params with a null value, so the later getString calls and
            // getWpProg all see an explicit null and getWuByWp treats it as "no wu chosen".
            params.setString("wu_code", null);
        }

        // getWuByWp returns a row only for cal_res_type 2: the single valid wu of the step, or,
        // when several exist, the one equal to the requested wu_code. In every other case it
        // returns null and the else branch runs.
        DataRow bsWuDataRow = this.getWuByWp(bsMoDataRow, bsMoTpwpDataRow, params.getString("wu_code"));
        if (null != bsWuDataRow) {
            result.setString("wu_code", bsWuDataRow.getString("wu_code"));
            result.setString("wu_name", bsWuDataRow.getString("wu_name"));

            // A device is looked up only when a wu was resolved. If none is found, dev_code and
            // dev_name are left out of the result rather than written as null.
            DataRow bsDevDataRow = mesLbScanCheckService.getDevByWu(bsWuDataRow);
            if (null != bsDevDataRow) {
                result.setString("dev_code", bsDevDataRow.getString("dev_code"));
                result.setString("dev_name", bsDevDataRow.getString("dev_name"));
            }
        } else {
            // With no resolved wu the wu keys are still written, as null, so the client always
            // receives both keys.
            result.setString("wu_code", null);
            result.setString("wu_name", null);
        }

        //过程批次工单
        if (bsMoDataRow.getInt("cal_res_type") == 2) {
            // Quantities start at zero so that the result carries numbers even when no progress
            // data exists for this step.
            BigDecimal pQty = BigDecimal.ZERO;
            BigDecimal wpTqty = BigDecimal.ZERO;
            BigDecimal wpNgqty = BigDecimal.ZERO;
            // The wu passed to getWpProg is the resolved one, not the raw request. A step with a
            // single wu therefore uses that wu even when the caller sent no wu_code.
            DataRow bsMoProgWpDataRow = this.mesLbScanCheckService.getWpProg(bsMoDataRow, bsMoTpwpDataRow, null == bsWuDataRow ? null : bsWuDataRow.getString("wu_code"));

            if (null != bsMoProgWpDataRow) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
                if (null != bsWuDataRow) {
                    dataRow.setString("wu_code", bsWuDataRow.getString("wu_code"));
                }
                // Totals from getBsMoProgWpTotal overwrite the progress row's wp_tqty and wp_ngqty
                // before they are read, so the figures returned are aggregates; wu_code narrows
                // them only when a wu was resolved.
                DataRow temp = this.mesLbScanCheckService.getBsMoProgWpTotal(dataRow);
                bsMoProgWpDataRow.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
                bsMoProgWpDataRow.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));

                pQty = bsMoProgWpDataRow.getNumeric("p_qty");
                wpTqty = bsMoProgWpDataRow.getNumeric("wp_tqty");
                wpNgqty = bsMoProgWpDataRow.getNumeric("wp_ngqty");
            } else {
                // Fallback when no progress row matches: wp_tqty is summed over every
                // non-cancelled progress row of this mo_tpwp_id, whatever its wu, p_qty comes from
                // bs_mo, and wp_ngqty stays zero.
                String sql = " select sum(wp_tqty) wp_tqty from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and is_cancel ='n'";
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
                DataRow moProgWpRow = masterDaoHelper.selectOne(sql, dataRow);
                // The zero default is replaced only when a row comes back. A SQL sum over no
                // matching rows still returns one row whose value is null, and that null is what
                // gets stored.
                if (moProgWpRow != null) {
                    wpTqty = moProgWpRow.getNumeric("wp_tqty");
                }
                pQty = bsMoDataRow.getNumeric("p_qty");
            }
            result.setNumeric("p_qty", pQty);
            result.setNumeric("wp_tqty", wpTqty);
            result.setNumeric("wp_ngqty", wpNgqty);

        } else if (bsMoDataRow.getInt("cal_res_type") == 1) {
            //工序工单
            DataRow bsMoProgWpDataRow = this.mesLbScanCheckService.getWpProg(bsMoDataRow, bsMoTpwpDataRow, params.getString("wu_code"));
            if (null == bsMoProgWpDataRow) {
                return null;
            }

            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
            dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
            dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            // wu_code is taken from the progress row that getWpProg picked, so the totals follow
            // that wu and not the request.
            dataRow.setString("wu_code",bsMoProgWpDataRow.getString("wu_code"));
            DataRow temp = this.mesLbScanCheckService.getBsMoProgWpTotal(dataRow);
            result.setNumeric("p_qty", bsMoProgWpDataRow.getNumeric("p_qty"));
            result.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
            result.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));

            // For a par_wp_grp_type 2 group, the other members' totals are added to this step's.
            // Example: this step has wp_tqty 10 and two siblings have 4 and 6, giving wp_tqty 20;
            // wp_ngqty is summed the same way.
            if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp") && bsMoTpwpDataRow.getInt("par_wp_grp_type") == 2) {
                //无序汇总
                String sql = "select mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code <>:wp_code and par_wp_grp =:par_wp_grp";
                // The query binds straight from the step row, taking org_code, mo_code, wp_code
                // and par_wp_grp from it and excluding this wp_code, so only siblings are listed.
                DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
                if (dataTable.isNotEmpty()) {
                    BigDecimal wpTqty = BigDecimal.ZERO;
                    BigDecimal wpNgqty = BigDecimal.ZERO;

                    for (final DataRowImpl bsMoTpwp : dataTable.getRows()) {
                        // dataRow is reused and only mo_tpwp_id changes per sibling, so the
                        // wu_code of this step's progress row also filters each sibling's totals.
                        dataRow.setString("mo_tpwp_id", bsMoTpwp.getString("mo_tpwp_id"));
                        temp = this.mesLbScanCheckService.getBsMoProgWpTotal(dataRow);
                        wpTqty = NumberUtils.add(wpTqty, temp.getNumeric("wp_tqty"));
                        wpNgqty = NumberUtils.add(wpNgqty, temp.getNumeric("wp_ngqty"));
                    }
                    // The sibling sums are added onto this step's own totals already in the
                    // result, not recomputed from scratch.
                    result.setNumeric("wp_tqty", NumberUtils.add(result.getNumeric("wp_tqty"), wpTqty));
                    result.setNumeric("wp_ngqty", NumberUtils.add(result.getNumeric("wp_ngqty"), wpNgqty));
                }
            }
        }

        // Lists the step's stdacc rows. Each row carrying an olbrule_code gets a readable summary
        // of its check and cut settings plus the rule's regex, which the client uses to validate
        // scanned codes.
        List<DataRow> bsMoLbStdaccList = mesLbScanCheckService.selectByMoAndWpBySplit(bsMoTpwpDataRow.getString("org_code"), bsMoTpwpDataRow.getString("mo_code"), bsMoTpwpDataRow.getString("mo_tpwp_id"));

        // Records olbrule codes already described. Only the first row using a given code receives
        // olbrule_msg and olbrule_regex; later rows with the same code are left without them.
        List<String> list = new ArrayList<>();
        for (DataRow bsMoLbStdacc : bsMoLbStdaccList) {
            //构建编码规则参数
            if (bsMoLbStdacc.existsAndNotEmpty("olbrule_code")) {
                DataRow in = new DataRowImpl();
                in.setString("model_code", "bs_olbrule");
                in.setObject("org_code", params.getObject("org_code"));
                in.setObject("olbrule_code", bsMoLbStdacc.getString("olbrule_code"));
                in.setLong("check_type", 9L);
                // Check-type-9 lookup of the bs_olbrule row; the result is read directly with no
                // null test.
                DataRow olbruleData = checkHelper.checkData(in);

                String msg = "";
                if (olbruleData.existsAndNotEmpty("chk_pref_char")) {
                    // Each present setting appends column label, colon, value and stop sign.
                    // Example: prefix AB and length 10 append label, colon, AB, stop sign, then
                    // label, colon, 10, stop sign, in that order.
                    msg = messageHelper.getColumn("chk_pref_char")+ messageHelper.get("common.colon") + olbruleData.getObject("chk_pref_char") + messageHelper.get("common.stopsign");
                }
                if (olbruleData.existsAndNotEmpty("chk_suff_char")) {
                    msg = msg + messageHelper.getColumn("chk_suff_char") + messageHelper.get("common.colon") + olbruleData.getObject("chk_suff_char") + messageHelper.get("common.stopsign");
                }
                if (olbruleData.existsAndNotEmpty("chk_char_len")) {
                    msg = msg + messageHelper.getColumn("chk_char_len") + messageHelper.get("common.colon") + olbruleData.getObject("chk_char_len") + messageHelper.get("common.stopsign");
                }
                //截取信息
                if (0 != olbruleData.getInt("cut_ord")) {
                    String val1 = columnMapHelper.getColumnValueName("cut_ord", olbruleData.getInt("cut_ord"));
                    msg = msg + messageHelper.getColumn("cut_ord") + messageHelper.get("common.colon") + val1 + messageHelper.get("common.stopsign");
                    if (olbruleData.existsAndNotEmpty("cut_bpos")) {
                        msg = msg + messageHelper.getColumn("cut_bpos") + messageHelper.get("common.colon") + olbruleData.getObject("cut_bpos") + messageHelper.get("common.stopsign");
                    }
                    if (olbruleData.existsAndNotEmpty("cut_rag")) {
                        msg = msg + messageHelper.getColumn("cut_rag") + messageHelper.get("common.colon") + olbruleData.getObject("cut_rag") + messageHelper.get("common.stopsign");
                    }
                    if (olbruleData.existsAndNotEmpty("cut_std_value")) {
                        msg = msg + messageHelper.getColumn("cut_std_value") + messageHelper.get("common.colon") + olbruleData.getObject("cut_std_value") + messageHelper.get("common.stopsign");
                    }
                }
                //去掉末尾的分隔符
                if (msg.length() > 0) {
                    // Drops the final character, which is the trailing stop sign when
                    // common.stopsign is one character long; an empty msg is left unchanged.
                    msg = msg.substring(0, msg.length() - 1);
                }
                if (!list.contains(bsMoLbStdacc.getString("olbrule_code"))) {
                    bsMoLbStdacc.setString("olbrule_msg", msg);
                    bsMoLbStdacc.setString("olbrule_regex", olbruleData.getString("regex"));
                }

                // The code is appended even when already present. Only contains() reads the list,
                // so repeated entries change nothing.
                list.add(bsMoLbStdacc.getString("olbrule_code"));
            }
        }

        // acc_lbs is the same list that selectByMoAndWpBySplit returned, carrying the olbrule
        // fields added in place above.
        result.setObject("acc_lbs", bsMoLbStdaccList);
        // Step-level settings (cl_lev_type, is_bat_exec, wrule_code, label_temp_code) come from
        // the step row, not from bs_mo.
        result.setInt("cl_lev_type", bsMoTpwpDataRow.getInt("cl_lev_type"));
        result.setString("is_bat_exec", bsMoTpwpDataRow.getString("is_bat_exec"));
        result.setString("wrule_code", bsMoTpwpDataRow.getString("wrule_code"));
        result.setString("label_temp_code", bsMoTpwpDataRow.getString("label_temp_code"));

        return result;
    }

    /**
     * 检查工位
     * 1.如果只有一个工位 返回工位
     * 2.如果有多个工位返回 需要选择工位
     * 3.如果没有工位 不需要选择工位
     *
     * @param params org_code, mo_code, wp_code
     * @return wu_is_require, 仅一个工位时含 wu_code
     */
    public DataRow checkWu(final DataRow params) {
        //参数检查
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);

        // The result holds wu_is_require and, when exactly one wu is scheduled, that wu_code.
        DataRow result = new DataRowImpl();
        //获取当前订单的工序程按当前工序的所有工位
        String sql = "select wu.wu_code, wu.wu_name  from bs_mo_sched_wp pw \n" +
                "inner join bs_mo_tpwp bm on bm.mo_tpwp_id =pw.mo_tpwp_id \n" +
                "inner join bs_wu wu on wu.org_code = pw.org_code and wu.wu_code = pw.wu_code\n" +
                "where pw.org_code =:org_code and pw.mo_code =:mo_code and bm.wp_code =:wp_code\n" +
                "  and pw.wu_code <> '-' and pw.is_cancel = 'n'\n";

        // Lists the wu rows scheduled for this mo and wp_code in bs_mo_sched_wp, leaving out rows
        // whose wu_code is '-' and cancelled rows, joined to bs_wu for names.
        DataTable dataTable = masterDaoHelper.select(sql, params);
        // Two or more rows and exactly one row both give wu_is_require y; only the one-row case
        // also returns that wu_code so it can be preselected. No rows gives n. Example: 3 rows →
        // {y}; one row W1 → {y, W1}; none → {n}.
        if (dataTable.getRows().size() > 1) {
            result.setString("wu_is_require", "y");
        } else if (dataTable.getRows().size() == 1) {
            result.setString("wu_is_require", "y");
            result.setString("wu_code", dataTable.get(0).getString("wu_code"));
        } else {
            result.setString("wu_is_require", "n");
        }
        return result;
    }


    /**
     * 获取工单生产批号列表
     *
     * @param params   参数
     * @param pageNo   当前页
     * @param pageSize 每页最大
     * @return 查询结果
     */
    public DataTable queryMesMoLb(DataRow params, long pageNo, long pageSize) {
        // Check-type-1 bs_mo lookup; moInfo is then read for init_lbtype_code and created_date
        // with no null test.
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
        params.setString("org_code", params.getString("org_code"));
        params.setString("mo_code", params.getString("mo_code"));
        // The mo's initial lb type feeds the first-step filter, which accepts lbs of that type or
        // of type '-'.
        params.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
        // next_mo_tpwp_id is bound to the requested step, so every branch below also takes lbs
        // already routed to this step.
        params.setString("next_mo_tpwp_id", params.getString("mo_tpwp_id"));
        // Date window for l.created_date, from the mo's creation date to one day past server time,
        // so lbs created today are inside it.
        params.setDate("before_date", moInfo.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        // pageNo and pageSize are narrowed to int for PageConfig; values above Integer.MAX_VALUE
        // would wrap.
        PageConfig pageConfig = new PageConfig();
        pageConfig.setPageNo((int) pageNo);
        pageConfig.setPageSize((int) pageSize);

        // Base query: lbs of this mo within the window whose is_chg_lb and is_tf_lb are n. Each
        // branch below appends one more and-clause that decides which lbs the requested step may
        // take in.
        String sql = "select l.global_id, l.lb_code, l.lbtype_code" +
                ", bl.lbtype_name, l.lb_qty, bmt.wp_code" +
                ", bw.wp_name, l.mo_tpwp_id, l.next_mo_tpwp_id" +
                ", l.is_tf_lb, l.is_chg_lb, l.lbwp_pedate" +
                ", l.wp_rs, l.ng_judge_type, l.wp_sp_qty" +
                ", l.lbwp_id, l.remark, l.created_date, l.updated_by, l.updated_date, vi_updated_name.updated_name\n" +
                "from mes_mo_lb l\n" +
                "left join bs_lbtype bl on l.org_code = bl.org_code and l.lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on l.org_code = bmt.org_code and l.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bmt.org_code = bw.org_code and bmt.wp_code = bw.wp_code\n" +
                "left join vi_updated_name on l.updated_by = vi_updated_name.user_code\n" +
                "where l.org_code =:org_code and l.mo_code =:mo_code and l.created_date between :before_date and :after_date and l.is_chg_lb = 'n' and l.is_tf_lb = 'n' ";

        String moTpstruSql = "select * from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code";
        // Structure rows are loaded once and filtered in memory by the branches below, so no query
        // runs per step.
        DataTable dsMoTpStru = masterDaoHelper.select(moTpstruSql, params);

        String moTpwpSql = "select * from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and is_clct_wp = 'y' order by seq asc, is_ngdeal_wp asc";
        // Only is_clct_wp steps, ordered by seq and then is_ngdeal_wp, so an n step sorts before a
        // y step that shares its seq.
        DataTable dsMoTpwp = masterDaoHelper.select(moTpwpSql, params);

        DataTable mesMoLbDataTable = new DataTable();

        // seq is renumbered 1, 2, 3… over this list and written into each row, so "first step"
        // means the first is_clct_wp step here, not a stored seq of 1.
        int seq = 0;
        for (DataRow bsMoTpwp : dsMoTpwp.getRows()) {
            seq++;
            bsMoTpwp.setLong("seq", seq);
            // Only the row of the requested mo_tpwp_id picks a filter. If no row matches, or a
            // branch breaks before querying, no query runs and an empty DataTable is returned.
            if (!bsMoTpwp.getString("mo_tpwp_id").equals(params.getString("mo_tpwp_id"))) {
                continue;
            }

            // 当前工序是第一道工序
            if (bsMoTpwp.getLong("seq") == 1 && "y".equals(params.getString("is_clct_wp"))) {
                sql += " and ((l.mo_tpwp_id is null and l.next_mo_tpwp_id is null and l.is_wp_cmp = 'n' and (l.lbtype_code =:lbtype_code or l.lbtype_code = '-'))" +
                        " or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                        " or (l.mo_tpwp_id =:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                mesMoLbDataTable = query(sql, pageConfig, params);
                break;
            }
            // 当前是不良处理工序
            else if ("y".equals(params.getString("is_ngdeal_wp"))) {
                // is_ngdeal_wp is read from params, not from the loaded row. Predecessors come
                // from structure rows of this wp_code and tp_seq with is_pre_clct_pass n, and lbs
                // at them qualify only with wp_rs 0, besides lbs routed here.
                List<String> preWpList = dsMoTpStru.stream().filter(bsMoTpstru -> bsMoTpstru.getString("wp_code").equals(params.getString("wp_code")) &&
                                bsMoTpstru.getLong("tp_seq") == params.getLong("tp_seq") &&
                                "n".equals(bsMoTpstru.getString("is_pre_clct_pass"))).
                        map(bsMoTpstru -> bsMoTpstru.getString("pre_clct_wp_code")).collect(Collectors.toList());
                // Predecessor wp_codes are mapped to their mo_tpwp_ids, which are bound as the IN
                // list.
                List<String> moTpwpIdList = dsMoTpwp.stream().
                        filter(dsBsMoTpwp -> preWpList.contains(dsBsMoTpwp.getString("wp_code"))).
                        map(dsBsMoTpwp -> dsBsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                params.setObject("pre_mo_tpwp_id", moTpwpIdList);
                sql += " and ((l.mo_tpwp_id in (:pre_mo_tpwp_id) and l.wp_rs = 0)" +
                        " or (l.next_mo_tpwp_id =:next_mo_tpwp_id))";
                mesMoLbDataTable = query(sql, pageConfig, params);
                break;
            }
            // 不是第一道工序，也不是不良返工
            else if (bsMoTpwp.existsAndIsEmpty("par_wp_grp")) {
                // 先获取当前工序是否有并工，如果没有并工
                List<String> preWpList = dsMoTpStru.stream().
                        filter(bsMoTpstru -> bsMoTpstru.getString("wp_code").equals(params.getString("wp_code")) &&
                                "y".equals(bsMoTpstru.getString("is_pre_clct_pass"))).
                        map(bsMoTpstru -> bsMoTpstru.getString("pre_clct_wp_code")).collect(Collectors.toList());
                List<DataRowImpl> dsPreBsMoTpwp = dsMoTpwp.stream().filter(dsWp -> preWpList.contains(dsWp.getString("wp_code")) &&
                        "n".equals(dsWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
                // No such predecessor: the loop ends without a query and the result is empty.
                if (dsPreBsMoTpwp.isEmpty()) {
                    break;
                }
                // Only the first matching predecessor is considered, even when the structure lists
                // several.
                DataRowImpl preWp = dsPreBsMoTpwp.get(0);
                // 如果上一站是并工工序
                if (preWp.existsAndNotEmpty("par_wp_grp")) {
                    // Predecessor belongs to a group, so every mo_tpwp_id of that group becomes a
                    // candidate source step.
                    List<String> preMoTpwpId = dsMoTpwp.stream().
                            filter(dsWp -> preWp.getString("par_wp_grp").equals(dsWp.getString("par_wp_grp"))).
                            map(dsWp -> dsWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                    // par_wp_grp_type = 1 时需经过并工组内全部工序
                    if (preWp.getInt("par_wp_grp_type") == 1) {
                        params.setObject("pre_mo_tpwp_id", preMoTpwpId);
                        sql += " and ((( l.mo_tpwp_id in (:pre_mo_tpwp_id) and (";
                        int inedxSeq = 1;
                        // inedxSeq places " and " between the exists clauses and not after the
                        // last one; the ids are written into the SQL text rather than bound.
                        for (String moTpwpId : preMoTpwpId) {
                            sql += " exists (select 1 from mes_mo_lbwp_uno x where x.org_code = l.org_code and x.mo_code = l.mo_code and x.lb_code = l.lb_code and x.mo_tpwp_id ='" + moTpwpId + "')";
                            if (inedxSeq != preMoTpwpId.size()) {
                                sql += " and ";
                            }
                            inedxSeq++;
                        }
                        sql += "))) or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                                " or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                        mesMoLbDataTable = query(sql, pageConfig, params);
                    }
                    // 其他类型时并工组内任一工序通过即可
                    else {
                        // Other group types: an lb at any group step with wp_rs 1 qualifies.
                        params.setObject("pre_mo_tpwp_id", preMoTpwpId);
                        sql += " and ((l.mo_tpwp_id in (:pre_mo_tpwp_id) and l.wp_rs = 1)" +
                                " or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                                " or (l.mo_tpwp_id =:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                        mesMoLbDataTable = query(sql, pageConfig, params);
                    }
                }
                // 如果上一站无并工
                else {
                    // Single predecessor: lbs at it with wp_rs 1, lbs routed here, and lbs at this
                    // step still holding cur_wvalue or lacking lbwp_pedate.
                    params.setString("pre_mo_tpwp_id", preWp.getString("mo_tpwp_id"));
                    sql += " and ((l.mo_tpwp_id =:pre_mo_tpwp_id and l.wp_rs = 1)" +
                            " or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                            " or (l.mo_tpwp_id =:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                    mesMoLbDataTable = query(sql, pageConfig, params);
                }
                // Every path of this branch ends the loop, whether or not a query ran.
                break;
            }
            // 不是第一道工序，也不是不良返工，但当前工序是并工工序
            else {
                // The current step is in a group. The group id and tp_seq are read from params,
                // not from the loaded row, so the caller must send par_wp_grp and tp_seq.
                List<String> aParWpList = dsMoTpwp.stream().
                        filter(dsWp -> params.getString("par_wp_grp").equals(dsWp.getString("par_wp_grp"))).
                        map(dsWp -> dsWp.getString("wp_code")).collect(Collectors.toList());
                //查找并工组中最小的tp_seq
                DataRow aFristGrpWp = dsMoTpwp.stream().
                        filter(dsWp -> params.getString("par_wp_grp").equals(dsWp.getString("par_wp_grp"))).
                        min(Comparator.comparing(o -> o.getLong("tp_seq"))).get();
                // 如果当前入站工序在并工组，但不是最小的tp_seq;
                if (aParWpList.contains(params.getString("wp_code")) && !params.getString("wp_code").equals(aFristGrpWp.getString("wp_code"))) {
                    sql += " and (l.next_mo_tpwp_id =:next_mo_tpwp_id or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                    mesMoLbDataTable = query(sql, pageConfig, params);
                    break;
                }

                // Predecessors of the first group member, matched by its wp_code and tp_seq with
                // is_pre_clct_pass y, keeping is_ngdeal_wp n steps only.
                List<String> preWpList = dsMoTpStru.stream().
                        filter(bsMoTpstru -> bsMoTpstru.getString("wp_code").equals(aFristGrpWp.getString("wp_code")) &&
                                bsMoTpstru.getLong("tp_seq") == aFristGrpWp.getLong("tp_seq") &&
                                "y".equals(bsMoTpstru.getString("is_pre_clct_pass"))).
                        map(bsMoTpstru -> bsMoTpstru.getString("pre_clct_wp_code")).collect(Collectors.toList());
                List<DataRowImpl> dsPreWpQty = dsMoTpwp.stream().
                        filter(dsWp -> preWpList.contains(dsWp.getString("wp_code")) &&
                                "n".equals(dsWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
                // No predecessor: the loop ends with an empty result.
                if (dsPreWpQty.isEmpty()) {
                    break;
                }
                DataRow dsPreWp = dsPreWpQty.get(0);
                // 如果当前站点为并工站点，且为第一个
                if (aParWpList.contains(params.getString("wp_code")) && params.getString("wp_code").equals(aFristGrpWp.getString("wp_code")) && dsPreWp.existsAndIsEmpty("par_wp_grp")) {
                    params.setString("pre_mo_tpwp_id", dsPreWp.getString("mo_tpwp_id"));
                    sql += " and ((l.mo_tpwp_id =:pre_mo_tpwp_id and l.wp_rs = 1)" +
                            " or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                            " or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                    mesMoLbDataTable = query(sql, pageConfig, params);
                    break;
                }
                // 如果上一站是一个并工站点
                else if (dsPreWp.existsAndNotEmpty("par_wp_grp")) {
                    String parWpGrp = dsPreWp.getString("par_wp_grp");
                    int parWpGrpType = dsPreWp.getInt("par_wp_grp_type");
                    List<String> parWpGrpList = dsMoTpwp.stream().
                            filter(dsWp -> parWpGrp.equals(dsWp.getString("par_wp_grp"))).
                            map(dsWp -> dsWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                    if (parWpGrpType == 1) {
                        params.setObject("pre_mo_tpwp_id", parWpGrpList);
                        sql += " and (((l.mo_tpwp_id in (:pre_mo_tpwp_id) and (";
                        int inedxSeq = 1;
                        for (String moTpwpId : parWpGrpList) {
                            sql += " exists (select 1 from mes_mo_lbwp_uno x where x.org_code = l.org_code and x.mo_code = l.mo_code and x.lb_code = l.lb_code and x.mo_tpwp_id ='" + moTpwpId + "')";
                            if (inedxSeq != parWpGrpList.size()) {
                                sql += " and ";
                            }
                            inedxSeq++;
                        }
                        sql += "))) or (l.next_mo_tpwp_id=:next_mo_tpwp_id)" +
                                " or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                        mesMoLbDataTable = query(sql, pageConfig, params);
                    } else {
                        params.setObject("pre_mo_tpwp_id", parWpGrpList);
                        sql += " and ((l.mo_tpwp_id in (:pre_mo_tpwp_id) and wp_rs = 1)" +
                                " or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                                " or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                        mesMoLbDataTable = query(sql, pageConfig, params);
                    }
                    break;
                }
            }
        }

        // Adds mes_delay_time to each row: time since lbwp_pedate, or since created_date when
        // there is no end date. Example: created 10:00:00, server now 11:30:15 gives 5415 seconds
        // for convertToDayHourMinutesSecond.
        for (DataRowImpl mesMoLb : mesMoLbDataTable.getRows()) {
            // Server time is fetched once for every row, not once per call, so rows on one page
            // may use slightly different "now" values.
            Date curDate = masterDaoHelper.getServerDateTime();
            Date lbwpPbdate = mesMoLb.getDate("created_date");
            if (mesMoLb.existsAndNotEmpty("lbwp_pedate")) {
                lbwpPbdate = mesMoLb.getDate("lbwp_pedate");
            }

            long mesDelayTime = curDate.getTime() - lbwpPbdate.getTime();

            String s = bsService.convertToDayHourMinutesSecond(mesDelayTime / 1000);

            mesMoLb.setString("mes_delay_time", s);
        }

        // A negative total from the paged select is reported as 0, so paging clients never see a
        // negative count.
        if (mesMoLbDataTable.getTotalSize() < 0) {
            mesMoLbDataTable.setTotalSize(0);
        }
        return mesMoLbDataTable;
    }

    /**
     * Copies every params key into the page config's parent row as bind values and asks for a
     * total count; each queryMesMoLb path calls it at most once for its pageConfig.
     */
    private DataTable query(String sql, PageConfig pageConfig, DataRow params) {
        pageConfig.getParentRow().addAll(params);
        pageConfig.setIncludeTotal("y");
        DataTable dts = masterDaoHelper.select(sql, pageConfig);
        return dts;
    }

    /**
     * Fills the context with mo_info, lb_info, mo_tpwps, mo_tpstrus (and lb_tp_id when relevant)
     * and hands it to a check service's getLbNextWp for the lb's possible next steps; the caller's
     * row keeps all these keys.
     */
    public List<DataRowImpl> getLbNextWp(final DataRow mesWpContext) {
        checkHelper.checkDataRow(mesWpContext, new String[]{"org_code", "mo_code", "lb_code"}, 5L);

        String orgCode = mesWpContext.getString("org_code");
        String moCode = mesWpContext.getString("mo_code");
        mesWpContext.getString("lb_code");

        // Check-type-2049 bs_mo lookup, stored as mo_info for the downstream service.
        DataRow moInfo = checkHelper.checkData("bs_mo", mesWpContext, 2049L);
        mesWpContext.setObject("mo_info", moInfo);

        // An lb with a mes_mo_lb_rp row is handled through mesLbScanRpCheckService; that row takes
        // precedence over any mes_mo_lb row with the same code.
        String sql = "select global_id, org_code, mo_code, lb_code, lb_tpwp_id" +
                ", lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp" +
                ", dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs" +
                ", ng_judge_type, next_lb_tpwp_id, wp_rp_qty, wp_mj_qty, wp_sp_qty" +
                ", wp_rw_qty, wp_pt_qty, cur_wvalue, lbwp_id, bat_lbwp_id" +
                ", is_wp_cmp, is_sdcl, sd_cl_user, sd_cl_date, remark\n" +
                " from mes_mo_lb_rp\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";

        DataRow curLb = masterDaoHelper.selectOne(sql, mesWpContext);
        //2、获取批次工序维护
        if (null != curLb) {
            mesWpContext.setObject("lb_info", curLb);
            //重新获取批次工单、批号的制程结构和参数设置
            sql = "select lb_tp_id, tp_code from mes_lb_tp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and is_valid = 'y'";
            // Requires a valid (is_valid y) mes_lb_tp row for the lb; its lb_tp_id keys the step
            // and structure lists of this branch.
            DataRow mesLbTpDataRow = masterDaoHelper.selectOne(sql, mesWpContext);
            mesWpContext.setString("lb_tp_id", mesLbTpDataRow.getString("lb_tp_id"));
            List<DataRowImpl> wpList = mesLbScanRpCheckService.getWpList(mesWpContext.getString("lb_tp_id"));
            mesWpContext.setObject("mo_tpwps", wpList);

            List<DataRowImpl> tpstruList = mesLbScanRpCheckService.getTpstruList(mesWpContext.getString("mo_code"), mesWpContext.getString("lb_tp_id"), wpList);
            mesWpContext.setObject("mo_tpstrus", tpstruList);
            return mesLbScanRpCheckService.getLbNextWp(mesWpContext);
        }

        // Otherwise the lb is read from mes_mo_lb and the step lists are the mo's own; curLb is
        // stored as lb_info even when the lb does not exist and it is null.
        sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty" +
                ", sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id" +
                ", dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs" +
                ", ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code" +
                ", src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty" +
                ", wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue" +
                ", et_side, track_num, lpn_id, lpn, lb_grp_user" +
                ", lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp" +
                ", is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print" +
                ", print_user, print_date, print_times, is_sdcl, sd_cl_user" +
                ", sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code\n" +
                " from mes_mo_lb\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";

        curLb = masterDaoHelper.selectOne(sql, mesWpContext);
        mesWpContext.setObject("lb_info", curLb);
        List<DataRowImpl> moTpwpList = mesLbScanCheckService.getWpList(orgCode, moCode);
        mesWpContext.setObject("mo_tpwps", moTpwpList);
        List<DataRowImpl> tpstruList = mesLbScanCheckService.getTpstruList(orgCode, moCode, moTpwpList);
        mesWpContext.setObject("mo_tpstrus", tpstruList);

        return mesLbScanCheckService.getLbNextWp(mesWpContext);
    }

    /**
     * Lists mes_mo_lbwp rows of an mo within its creation window, narrowed by step, lb and (for
     * cal_res_type 2) wu when given, with step, device, wu and updater names; before_date and
     * after_date are added to params.
     */
    public DataTable getMesMoLbwpData(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 5L);

        String sql;
        // Check-type-1 bs_mo lookup; created_date starts the date window and cal_res_type gates
        // the wu filter.
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);
        params.setDate("before_date", bsMoDataRow.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        sql = "select mes_mo_lbwp.new_lb_code,"
                + "mes_mo_lbwp.global_id, mes_mo_lbwp.org_code, mes_mo_lbwp.mo_code, mes_mo_lbwp.lb_code, mes_mo_lbwp.lb_qty, mes_mo_lbwp.lb_grp, mes_mo_lbwp.wp_rs, "
                + "bs_wp.wp_code, bs_wp.wp_name, "
                + "bs_dev.dev_code, bs_dev.dev_name, "
                + "bs_wu.wu_code, bs_wu.wu_name,\n"
                + " mes_mo_lbwp.lbwp_pbdate,mes_mo_lbwp.lbwp_pedate,\n"
                + " mes_mo_lbwp.remark, mes_mo_lbwp.updated_by, vi_updated_name.updated_name"
                + ", mes_mo_lbwp.updated_date from mes_mo_lbwp\n"
                + " left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = mes_mo_lbwp.mo_tpwp_id\n"
                + " left join bs_wp on mes_mo_lbwp.org_code = bs_wp.org_code"
                + " and mes_mo_lbwp.wp_code = bs_wp.wp_code\n"
                + " left join bs_dev on mes_mo_lbwp.org_code = bs_dev.org_code"
                + " and mes_mo_lbwp.dev_code = bs_dev.dev_code\n"
                + " left join bs_wu on mes_mo_lbwp.org_code = bs_wu.org_code"
                + " and mes_mo_lbwp.wu_code = bs_wu.wu_code\n"
                + " left join vi_created_name on mes_mo_lbwp.created_by = vi_created_name.user_code\n"
                + " left join vi_updated_name on mes_mo_lbwp.updated_by = vi_updated_name.user_code\n"
                + "  where mes_mo_lbwp.org_code =:org_code and mes_mo_lbwp.mo_code =:mo_code and "
                + "mes_mo_lbwp.created_date between :before_date and :after_date";

        // A wp_code is resolved to its mo_tpwp_id; an unknown step returns an empty table rather
        // than raising.
        if (params.existsAndNotEmpty("wp_code")) {
            DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
            if (null == bsMoTpwpDataRow) {
                return new DataTable();
            }
            params.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            sql += " and mes_mo_lbwp.mo_tpwp_id =:mo_tpwp_id";
        }
        if (params.existsAndNotEmpty("lb_code")) {
            sql += " and mes_mo_lbwp.lb_code =:lb_code";
        }
        // wu_code narrows the rows only for cal_res_type 2; for other types it is ignored even
        // when sent.
        if (bsMoDataRow.getInt("cal_res_type") == 2) {
            if (params.existsAndNotEmpty("wu_code")) {
                sql += " and mes_mo_lbwp.wu_code =:wu_code";
            }
        }

        DataTable dataTable = masterDaoHelper.select(sql, params);

        return dataTable;
    }

    /**
     * 获取MES人力工站表
     */
    public DataTable getMesInOutMoLbwpData(final DataRow params) {
        // Needs org_code, mo_code and wp_code; the step row found next becomes the bind row of the
        // query.
        this.checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);
        //根据生产单号和生产工件查找本表生产单生产工件ID
        DataRow bsMoTpwpDataRow = this.checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
        // Unknown step: an empty table instead of an error.
        if (null == bsMoTpwpDataRow) {
            return new DataTable();
        }

        // Pairs each start row (lbwp_pbdate set, lbwp_pedate null) with an end row of the same lb
        // and step whose wp_flow_stat is 1 and whose lbwp_pbdate is equal; only pairs with both
        // rows appear, showing end-row device, wu and updater.
        String sql = "select mml_start.global_id, mml_start.org_code, mml_start.mo_code, mml_start.lb_code, mml_start.lb_qty," +
                "\nmml_start.lb_grp, mml_start.lbwp_pbdate, mml_end.lbwp_pedate, mml_end.wp_rs, bs_wp.wp_code, bs_wp.wp_name," +
                "\nbs_dev.dev_code, bs_dev.dev_name, bs_wu.wu_code, bs_wu.wu_name, mml_end.updated_by," +
                "\nvi_updated_name.updated_name, mml_end.updated_date from mes_mo_lbwp mml_start" +
                "\n left join mes_mo_lbwp mml_end on mml_start.org_code = mml_end.org_code and mml_start.mo_code =" +
                "\n mml_end.mo_code and mml_start.lb_code = mml_end.lb_code and mml_start.mo_tpwp_id = mml_end.mo_tpwp_id" +
                "\n and mml_end.wp_flow_stat = 1 and mml_start.lbwp_pbdate=mml_end.lbwp_pbdate" +
                "\n  left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = mml_end.mo_tpwp_id" +
                "\n left join bs_wp on bs_mo_tpwp.org_code = bs_wp.org_code and bs_mo_tpwp.wp_code = bs_wp.wp_code" +
                "\n left join bs_dev on mml_end.org_code = bs_dev.org_code and mml_end.dev_code = bs_dev.dev_code" +
                "\n left join bs_wu on mml_end.org_code = bs_wu.org_code and mml_end.wu_code = bs_wu.wu_code" +
                "\n left join vi_created_name on mml_start.created_by = vi_created_name.user_code" +
                "\n left join vi_updated_name on mml_end.updated_by = vi_updated_name.user_code" +
                "\n  where mml_start.org_code =:org_code and mml_start.mo_code =:mo_code and mml_start.mo_tpwp_id =:mo_tpwp_id " +
                "\n  and mml_start.lbwp_pbdate is not null \n" +
                "  and mml_start.lbwp_pedate is null\n" +
                "   and mml_end.lbwp_pbdate is not null \n" +
                "  and mml_end.lbwp_pedate is not null ";
        // wu_code goes into the step row because that row, not params, supplies the bind values;
        // it filters the start row.
        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and mml_start.wu_code =:wu_code";
            bsMoTpwpDataRow.setObject("wu_code", params.getObject("wu_code"));
        }
        DataTable dts = this.masterDaoHelper.select(sql, bsMoTpwpDataRow);
        if (dts.isNotEmpty()) {
            dts.forEach(b -> {
                // elapsed time between start and end, in seconds
                if (!b.notExistsOrIsEmpty("lbwp_pbdate") && !b.notExistsOrIsEmpty("lbwp_pedate")) {
                    // use_date is the begin-to-end span in whole seconds, formatted by BsUtils.
                    // Example: 08:00:00 to 08:02:30 gives 150 seconds.
                    String s = BsUtils.convertToHourMinutesSecond((b.getDate("lbwp_pedate").getTime() - b.getDate("lbwp_pbdate").getTime()) / 1000);
                    b.setObject("use_date", s);
                }
            });
        }
        return dts;
    }

	/***
	 * 批调qc
	 * @param params 请求参数
	 */
	@SuppressWarnings("unchecked")
	public DataTable batQcLb(final DataRow params) {
		// Requires org_code, mo_code, wp_code and is_sd; is_sd y lists sdcl headers, n lists lbs
		// still waiting for the bat-qc step.
		checkHelper.checkDataRow(params, new String[] {"org_code","mo_code","wp_code","is_sd"}, 5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String wpCode = params.getString("wp_code");
		String isSd = params.getString("is_sd");
		//判断当前工序是否是批调qc，
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", orgCode);
        bsMoTpwpDataRow.setString("mo_code", moCode);
        bsMoTpwpDataRow.setString("wp_code", wpCode);
        bsMoTpwpDataRow.setLong("check_type", 1L);
        // Check-type-1 lookups of the logged-in step and its bs_wp row; both are read without null
        // tests.
        bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

        DataRow bsWpDataRow = new DataRowImpl();
        bsWpDataRow.setString("model_code", "bs_wp");
        bsWpDataRow.setString("org_code", orgCode);
        bsWpDataRow.setString("wp_code", wpCode);
        bsWpDataRow.setLong("check_type", 1L);
        bsWpDataRow = checkHelper.checkData(bsWpDataRow);
        
        //当前登录工序不是批调qc则自动计算出下一道批调qc并赋值当前工序
        DataRow currentBatQcDataRow = null;
        // A step with is_bat_qc y is itself the QC step; otherwise nextBatQc, with
        // current_is_bat_qc n, searches the steps after it. qc_wp_code goes into params because
        // the is_sd y queries bind it.
        if("y".equals(bsMoTpwpDataRow.getString("is_bat_qc"))) {
        	currentBatQcDataRow = bsMoTpwpDataRow;
    		params.setString("qc_wp_code", currentBatQcDataRow.getString("wp_code"));
        }else {
        	params.setString("current_is_bat_qc","n");
        	currentBatQcDataRow = this.nextBatQc(params);//计算下一道批调qc
        	if (currentBatQcDataRow != null) {
    			params.setString("qc_wp_code", currentBatQcDataRow.getString("wp_code"));
        	}
        }
        // No bat-qc step ahead: an empty table.
        if(null == currentBatQcDataRow){
            return new DataTable();
        }
        
        DataRow qcWpDataRow = new DataRowImpl();
        qcWpDataRow.setString("model_code", "bs_wp");
        qcWpDataRow.setString("org_code", orgCode);
        qcWpDataRow.setString("wp_code", currentBatQcDataRow.getString("wp_code"));
        qcWpDataRow.setLong("check_type", 1L);
        // bs_wp row of the QC step, used for wp_code and wp_name in one branch.
        qcWpDataRow = checkHelper.checkData(qcWpDataRow);
        List<DataRowImpl> bsMoTpwpForms = this.mesLbScanCheckService.getWpList(orgCode, moCode);
        List<DataRowImpl> tpstruList = this.mesLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
        // The previous is_clct_wp, non-rnd steps of the QC step decide the branch: none, a grouped
        // one, or a plain one.
        List<DataRowImpl> prevClctNotRndWps = this.mesLbScanCheckService.getPrevClctNotRndWps(0, moCode, currentBatQcDataRow.getString("wp_code"), "y", tpstruList);
        // No such predecessor: lbs routed directly to the QC step when is_sd is n, sdcl headers
        // otherwise.
        if(prevClctNotRndWps.size() == 0){// 没有上一道扫描汇报的非研磨工序
        	if ("n".equals(isSd)) { // 非半成品
                // Lbs with wp_rs 1 routed to the QC step, without a mes_mo_tflb row, is_chg_lb n,
                // non-zero quantity, is_sdcl n and is_wp_cmp n. The bind row is the QC step row,
                // so :mo_tpwp_id is the QC step.
                String sql=" select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbtype_code, m.is_cpx_pack, m.lb_grp, m.mo_tpwp_id, m.lbwp_pedate, m.wp_rs, wp.wp_code, wp.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name\n"
                		+ "from mes_mo_lb m \n"
                		+ "left join bs_mo_tpwp tw on tw.mo_tpwp_id = m.mo_tpwp_id \n"
                		+ "left join bs_wp wp on tw.org_code = wp.org_code and tw.wp_code = wp.wp_code \n"
                		+ "left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.lb_code = m.lb_code and tf.mo_code = m.mo_code \n"
                		+" left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n"
                		+ "where \n"
                		+ " tf.global_id is null and m.wp_rs = 1 \n";

                	sql = sql + "\tand m.next_mo_tpwp_id =:mo_tpwp_id \n";
                sql=sql+"   and m.is_chg_lb = 'n' \n   and m.lb_qty <> 0 \n"+
                "\tand m.org_code =:org_code  \n\tand m.mo_code =:mo_code  \n\tand m.is_sdcl = 'n'  \n\tand m.is_wp_cmp = 'n' \n";
                DataTable dataTable = this.masterDaoHelper.select(sql, currentBatQcDataRow);
                if(dataTable.isEmpty()) {
                	return dataTable;
                }
                // is_cpx_pack rows get their lb_qty replaced by the org-wide total for that
                // lb_code before being returned.
                this.mesMoSdclLbNewList(dataTable, orgCode);
                // rnd_cmp_qty per lb, step and rnd_grp: the summed lb_qty of group members that
                // are rnd-complete or already sdcl. Example: members of 5 (complete), 3 (open) and
                // 2 (sdcl) give 7.
                String sql2="select mmr.lb_code ,mmr.mo_tpwp_id, mmr.rnd_grp ,sum(case when mmr2.is_rnd_cmp = 'y' or mml.is_sdcl = 'y' then mmr2.lb_qty else 0 end) rnd_cmp_qty\n"
                		+ " from mes_mo_rndlb mmr\n"
                		+ " left join mes_mo_rndlb mmr2 on mmr2.org_code = mmr.org_code and mmr2.mo_code = mmr.mo_code and mmr2.rnd_grp = mmr.rnd_grp\n"
                		+ "  left join mes_mo_lb mml on  mml.org_code = mmr2.org_code and mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code\n"
                		+" where mmr.org_code =:org_code and mmr.mo_code =:mo_code group by mmr.lb_code, mmr.mo_tpwp_id, mmr.rnd_grp";
                DataTable rndDataTable = this.masterDaoHelper.select(sql2, params);
                for (DataRow form : dataTable.getRows()) {
                    // wp_code and wp_name show the logged-in step, not the lb's own step.
                    form.setString("wp_code", bsWpDataRow.getString("wp_code"));
                    form.setString("wp_name", bsWpDataRow.getString("wp_name"));
                    if(rndDataTable.isEmpty())
                    	continue;
                    // Matches on lb_code and the row's own mo_tpwp_id; the first match supplies
                    // rnd_cmp_qty and rnd_grp, and rows without a match get neither key.
                    DataRow rndForm = rndDataTable.stream().filter(o -> o.getString("lb_code").equals(form.getString("lb_code")) 
                    		&& o.getString("mo_tpwp_id").equals(form.getString("mo_tpwp_id"))).findFirst().orElse(null);
                    if(rndForm == null)
                    	continue;
                    form.setNumeric("rnd_cmp_qty", rndForm.getNumeric("rnd_cmp_qty"));
                    form.setString("rnd_grp", rndForm.getString("rnd_grp"));
                }
                return dataTable;
            } else {
                 // sdcl headers joined to their lbs through mes_mo_sdcl_lb; ${lb_code} is replaced
                 // below by the sdcl_lb column that links to mes_mo_lb.
                 String sql=" select sd.global_id, sd.org_code, sd.mo_code, m.lb_code, m.lb_qty, m.is_cpx_pack, m.lb_grp, m.lbtype_code, m.lbwp_pedate, m.wp_rs, wp2.wp_code, wp2.wp_name,"+
                            " sd.sdcl_stat, sd.sd_cl_user, vi_created_name.created_name sd_cl_name, sd.sd_cl_date, sd.sdcl_code, sd.updated_by, vi_updated_name.updated_name, sd.updated_date\n"
                            + "  from mes_mo_sdcl sd\n"
                            + "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n"
                            + "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n"
                            + "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n"
                            + "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n"
                            + "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n"
                            + "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n"
                            + "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n"
                            +" left join vi_updated_name on sd.updated_by = vi_updated_name.user_code\n"
                            + " where 1 = 1  ";
                 String lbName = "lb_code";
				// For a current step with cl_lev_type 2 the link uses ext_lb_code, and the sdcl_lb
				// join is swapped for a grouped subquery so each ext code appears once per sdcl.
				if (2 == bsMoTpwpDataRow.getInt("cl_lev_type")) {// 拆包质检，使用外包号进行查询
					lbName = "ext_lb_code";
					sql = sql.replace("mes_mo_sdcl_lb sdlb",
							" (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb group by org_code, sdcl_code, ext_lb_code ) sdlb ");
				}                       		
                if("y".equals(isSd)) {//半成品
                	// Headers of this mo at the QC step (wp1 is the qc_mo_tpwp_id side) with
                	// sdcl_stat 1 or 2 and a linked lb.
                	sql=sql+" and  m.lb_code is not null and sd.org_code =:org_code and sd.mo_code =:mo_code and wp1.wp_code =:qc_wp_code and sd.sdcl_stat in (1,2)";
                    sql = sql.replace("${lb_code}",lbName);// 质检类型为拆包质检，则需要使用外包号进行查询质检
                }
                DataTable dataTable = this.masterDaoHelper.select(sql, params);
                
                this.mesMoSdclLbNewList(dataTable, orgCode);
                
                return dataTable;
            }
        }else{// 存在上一道扫描汇报的非研磨工序
        	// Only the first previous step decides between the group and plain branches.
        	DataRow prevWp = prevClctNotRndWps.get(0);
        	if (prevWp.existsAndNotEmpty("par_wp_grp")) { // 有并批工序组
        		DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", params.getString("org_code"));
                dataRow.setString("mo_code", params.getString("mo_code"));
                dataRow.setString("qc_mo_tpwp_id", currentBatQcDataRow.getString("mo_tpwp_id"));
                // sdcl_stat 1 and 2 are bound as an IN list.
                List<Integer> sdclStat = new ArrayList<>();
                sdclStat.add(1);
                sdclStat.add(2);
                dataRow.setObject("sdcl_stat", sdclStat);
                // Default query here: lbs already marked is_sdcl y in sdcl headers of the QC step
                // with status 1 or 2; is_sd n replaces it below.
                String sql=" select sd.global_id,m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, wp2.wp_code, wp2.wp_name, "
                		+"sd.sd_cl_user, sd.sd_cl_date, vi_created_name.created_name sd_cl_name, sdlb.updated_by, sdlb.updated_date, vi_updated_name.updated_name\n"
                		+ "  from mes_mo_sdcl sd\n"
                		+ "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n"
                		+ "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n"
                		+ "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n"
                		+ "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n"
                		+ "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n"
                		+ "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n"
                		+ "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n"+
                		" left join vi_updated_name on sdlb.updated_by = vi_updated_name.user_code\n"+
                		" where m.is_sdcl = 'y' and sd.org_code =:org_code and sd.mo_code =:mo_code and sd.qc_mo_tpwp_id =:qc_mo_tpwp_id and sd.sdcl_stat in (:sdcl_stat) ";
                String lbName = "lb_code";
  				// Here cl_lev_type is read from the QC step row; the plain branches read it from
  				// the logged-in step.
  				if (2 == currentBatQcDataRow.getInt("cl_lev_type")) {// 拆包质检，使用外包号进行查询
  					lbName = "ext_lb_code";
  					sql = sql.replace("mes_mo_sdcl_lb sdlb",
  							" (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb where org_code =:org_code group by org_code, sdcl_code, ext_lb_code ) sdlb ");
  				}        
  				// The placeholder is replaced whether or not the join was swapped, so both join
  				// forms are complete.
  				sql = sql.replace("${lb_code}",lbName);// 质检类型为拆包质检，则需要使用外包号进行查询质检
                // is_sd n replaces the query with one over lbs still waiting at the predecessor
                // group.
                if("n".equals(isSd)) {
                	List<String> parWpGrpList = new ArrayList<>();
                	String parWpGrp = prevWp.getString("par_wp_grp");
                	// bsMoTpwpForms is narrowed to the members of the predecessor's group; their
                	// mo_tpwp_ids form the bound IN list.
                	bsMoTpwpForms = bsMoTpwpForms.stream().filter(m -> parWpGrp.equals(m.getString("par_wp_grp"))).collect(Collectors.toList());
                	for (DataRow temp : bsMoTpwpForms) {
                		parWpGrpList.add(temp.getString("mo_tpwp_id"));
                	}
                	dataRow.setObject("par_wp_grp_mo_tpwp_id", parWpGrpList);
                	if (prevWp.getInt("par_wp_grp_type")==1) { // 并批同批
                		// Type 1 group: an lb qualifies when its count of wp_rs 1 lbwp_uno rows at
                		// group steps, excluding those with a mes_mo_lbcl_dt row, equals the
                		// member count. Example: a group of 3 needs count(*) = 3.
                		sql="select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, bw.wp_code, bw.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name\n"
                        		+ " from mes_mo_lb m\n"
                        		+ " left join bs_mo_tpwp bmt on bmt.org_code = m.org_code and bmt.mo_tpwp_id = m.mo_tpwp_id\n"
                        		+ " left join bs_wp bw on bw.org_code = m.org_code and bmt.wp_code = bw.wp_code\n"
                        		+ " left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.mo_code = m.mo_code and tf.lb_code = m.lb_code\n"
                        		+ " left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n"
                        		+ "where m.org_code =:org_code and m.mo_code =:mo_code and m.is_wp_cmp = 'n' and m.is_sdcl = 'n' and m.is_chg_lb = 'n' and m.wp_rs = 1 and tf.global_id is null and m.lb_qty <> 0"
                        		+ " and exists (select lb_code from mes_mo_lbwp_uno mmlu where mmlu.org_code =:org_code and mmlu.wp_rs = 1 "
                        		+ "and mmlu.mo_code =:mo_code and mmlu.mo_tpwp_id in (:par_wp_grp_mo_tpwp_id) "
                        		+ "and not exists (select lb_code from mes_mo_lbcl_dt mmld where mmld.lbwp_id = mmlu.lbwp_id) "
                        		+ "and m.lb_code = mmlu.lb_code group by lb_code having count(*) = "+parWpGrpList.size() + ")";
                	} else if (prevWp.getInt("par_wp_grp_type")==2){
                		// Type 2 group: the lb must sit at one of the group steps and have exactly
                		// one qualifying lbwp_uno row.
                		String fixSql = "";
                		int index = 1;
                		for (String moTpwpId : parWpGrpList) {
                			// fixSql opens " and (" before the first id and joins the rest with
                			// or. Example: ids X and Y give " and (m.mo_tpwp_id = 'X' or
                			// m.mo_tpwp_id = 'Y' )".
                			if (StringUtils.isBlank(fixSql))
                				fixSql += " and (";
                			if (index == 1) {
                				fixSql += "m.mo_tpwp_id = '"+moTpwpId+"'";
                			} else {
                				fixSql += " or m.mo_tpwp_id = '"+moTpwpId+"'";
                			}
                			index++;
                		}
                		fixSql += " )";
                		sql="select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, bw.wp_code, bw.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name\n"
                        		+ " from mes_mo_lb m\n"
                        		+ " left join bs_mo_tpwp bmt on bmt.org_code = m.org_code and bmt.mo_tpwp_id = m.mo_tpwp_id\n"
                        		+ " left join bs_wp bw on bw.org_code = m.org_code and bmt.wp_code = bw.wp_code\n"
                        		+ " left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.mo_code = m.mo_code and tf.lb_code = m.lb_code\n"
                        		+ " left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n"
                        		+ "where m.org_code =:org_code and m.mo_code =:mo_code and m.is_wp_cmp = 'n' and m.is_sdcl = 'n' and m.is_chg_lb = 'n' and m.wp_rs = 1 and m.lb_qty <> 0"
                        		+ " and tf.global_id is null " + fixSql
                        		+" and exists (select lb_code from mes_mo_lbwp_uno mmlu where mmlu.org_code =:org_code and mmlu.wp_rs = 1 "
                        		+ "and mmlu.mo_code =:mo_code and mmlu.mo_tpwp_id in (:par_wp_grp_mo_tpwp_id) "
                        		+ "and not exists (select lb_code from mes_mo_lbcl_dt mmld where mmld.lbwp_id = mmlu.lbwp_id) "
                        		+ "and m.lb_code = mmlu.lb_code group by lb_code having count(*) = 1)";
                	}
                }
                // Bound with dataRow: org, mo, QC step id, status list and group ids, whichever
                // query text was chosen.
                DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
                
                this.mesMoSdclLbNewList(dataTable, orgCode);
                
                // This rnd query also joins members on mo_tpwp_id, so only rnd rows of the same
                // step are summed.
                String sql2="select mmr.lb_code ,mmr.mo_tpwp_id, mmr.rnd_grp ,sum(case when mmr2.is_rnd_cmp = 'y' or mml.is_sdcl = 'y' then mmr2.lb_qty else 0 end) rnd_cmp_qty "
                		+" from mes_mo_rndlb mmr\n"
                		+" left join mes_mo_rndlb mmr2 on mmr2.org_code = mmr.org_code and mmr2.mo_code = mmr.mo_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.rnd_grp = mmr.rnd_grp\n"
                		+"  left join mes_mo_lb mml on  mml.org_code = mmr2.org_code and mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code\n"
                		+" where mmr.org_code =:org_code and mmr.mo_code =:mo_code group by mmr.lb_code, mmr.mo_tpwp_id, mmr.rnd_grp";
                DataTable rndDataTable = this.masterDaoHelper.select(sql2, params);
                for (DataRow form : dataTable.getRows()) {
                	if(rndDataTable.isEmpty())
                    	continue;
                	// Matching uses the QC step's mo_tpwp_id rather than the row's, and the
                	// figures go to mes_rndgrp_cmp_qty and mes_rndgrp_code.
                	DataRow finalCurrentBatQcDataRow = currentBatQcDataRow;
                	DataRow rndForm = rndDataTable.stream().filter(o -> o.getString("lb_code").equals(form.getString("lb_code")) 
                			&& o.getString("mo_tpwp_id").equals(finalCurrentBatQcDataRow.getString("mo_tpwp_id"))).findFirst().orElse(null);
                    if(rndForm == null)
                    	continue;
                    form.setNumeric("mes_rndgrp_cmp_qty", rndForm.getNumeric("rnd_cmp_qty"));
                    form.setString("mes_rndgrp_code", rndForm.getString("rnd_grp"));
                }
                return dataTable;
        	} else {
                // Plain predecessor: the default is the sdcl-header query, showing the QC-side
                // step names (wp1).
                String sql=" select sd.global_id, sd.org_code, sd.mo_code, m.lb_code, m.lb_qty, m.is_cpx_pack, m.lb_grp, m.lbtype_code, m.lbwp_pedate, m.wp_rs, wp1.wp_code, wp1.wp_name, "
                		+"sd.sdcl_stat, sd.sd_cl_user, vi_created_name.created_name sd_cl_name, sd.sd_cl_date, sd.sdcl_code, sd.updated_by, vi_updated_name.updated_name, sd.updated_date\n"+
                            "  from mes_mo_sdcl sd\n"
	                		+ "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n"
	                		+ "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n"
	                		+ "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n"
	                		+ "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n"
	                		+ "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n"
	                		+ "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n"
	                		+ "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n"+
	                		" left join vi_updated_name on sd.updated_by = vi_updated_name.user_code\n"+
	                            " where 1 = 1  ";
                 String lbName = "lb_code";
				// cl_lev_type of the logged-in step chooses lb_code or ext_lb_code as the link
				// column, as in the branch with no predecessor.
				if (2 == bsMoTpwpDataRow.getInt("cl_lev_type")) {// 拆包质检，使用外包号进行查询
					lbName = "ext_lb_code";
					sql = sql.replace("mes_mo_sdcl_lb sdlb",
							" (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb group by org_code, sdcl_code, ext_lb_code ) sdlb ");
				}                       		
                if("y".equals(isSd)) {//半成品
                	sql=sql+" and  m.lb_code is not null and sd.org_code =:org_code and sd.mo_code =:mo_code and wp1.wp_code =:qc_wp_code and sd.sdcl_stat in (1,2)";
                    sql = sql.replace("${lb_code}",lbName);// 质检类型为拆包质检，则需要使用外包号进行查询质检
                }else if("n".equals(isSd)) {
                	if(prevClctNotRndWps.size()>0) {
						// Adds the rnd steps that follow the first predecessor, except the QC
						// step, so lbs waiting at them also count as candidates.
						List<DataRowImpl> rndWpList = this.mesLbScanCheckService.getNextRndWps(0, moCode, prevClctNotRndWps.get(0).getString("wp_code"), "y", tpstruList);
						for(DataRowImpl rndWp : rndWpList) {
							if(!rndWp.getString("mo_tpwp_id").equals(currentBatQcDataRow.getString("mo_tpwp_id"))){
								prevClctNotRndWps.add(rndWp);
							}
						}
					}
                	if(prevClctNotRndWps.size() == 0)
                		return null;
                	// Last steps of the mo; they decide whether lbs with is_wp_cmp y may be
                	// listed.
                	List<DataRowImpl> lastWpList = bsMoTpwpForms.stream().filter(bsMoTpwp->"y".equals(bsMoTpwp.getString("is_last_wp"))).collect(Collectors.toList());
                	List<String> lastWpIdList = lastWpList.stream().map(lastWp->lastWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                	List<String> preMoTpwpIds = prevClctNotRndWps.stream().map(bsMoTpwp->bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                	params.setObject("pre_mo_tpwp_id", preMoTpwpIds);
                	params.setString("mo_tpwp_id", currentBatQcDataRow.getString("mo_tpwp_id"));
                    // This path uses a window from 180 days before server time to one day after,
                    // not the mo creation date.
                    params.setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
                    params.setDate("after_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
                	// Lbs with wp_rs 1 at any predecessor or routed to the QC step, without a
                	// mes_mo_tflb row, is_chg_lb n, is_sdcl n and non-zero quantity.
                	sql=" select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbtype_code, m.is_cpx_pack, m.lb_grp, m.mo_tpwp_id, m.lbwp_pedate, m.wp_rs, wp.wp_code, wp.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name  \n"
                    		+ "from mes_mo_lb m \n"
                    		+ "left join bs_mo_tpwp tw on tw.mo_tpwp_id = m.mo_tpwp_id \n"
                    		+ "left join bs_wp wp on tw.org_code = wp.org_code and tw.wp_code = wp.wp_code \n"
                    		+ "left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.lb_code = m.lb_code and tf.mo_code = m.mo_code \n"
                    		+" left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n"
                    		+ "where \n"
                    		+ " tf.global_id is null and m.wp_rs = 1 and m.lb_qty <> 0\n"
                    		+ "\tand (m.mo_tpwp_id in (:pre_mo_tpwp_id) or m.next_mo_tpwp_id =:mo_tpwp_id) \n"
                    		+ " and m.org_code =:org_code\n"
                    		+ " and m.is_chg_lb = 'n'\n"
                    		+ " and m.mo_code =:mo_code\n"+
                    		" and m.is_sdcl = 'n'\n"+
                    		" and m.created_date between :before_date and :after_date\n";
                	// is_wp_cmp y lbs are excluded unless the QC step is a last step and some last
                	// step has is_rnd_wp_type 2.
                	if(!lastWpIdList.contains(currentBatQcDataRow.getString("mo_tpwp_id")))
                		sql+=" and m.is_wp_cmp = 'n'";
                	List<DataRowImpl> lastRndWpList = lastWpList.stream().filter(lastWp->lastWp.getInt("is_rnd_wp_type")==2).collect(Collectors.toList());
                	if(lastWpIdList.contains(currentBatQcDataRow.getString("mo_tpwp_id")) && lastRndWpList.size() == 0)
                		sql+=" and m.is_wp_cmp = 'n'";
                    DataTable dataTable = this.masterDaoHelper.select(sql, params);
                    if(dataTable.isEmpty())
                    	return dataTable;
                    this.mesMoSdclLbNewList(dataTable, orgCode);
                    String sql2="select mmr.lb_code ,mmr.mo_tpwp_id, mmr.rnd_grp ,sum(case when mmr2.is_rnd_cmp = 'y' or mml.is_sdcl = 'y' then mmr2.lb_qty else 0 end) rnd_cmp_qty "
                    		+ " from mes_mo_rndlb mmr\n"
                    		+ " left join mes_mo_rndlb mmr2 on mmr2.org_code = mmr.org_code and mmr2.mo_code = mmr.mo_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.rnd_grp = mmr.rnd_grp\n"
                    		+ "  left join mes_mo_lb mml on  mml.org_code = mmr2.org_code and mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code\n"
                    		+" where mmr.org_code =:org_code and mmr.mo_code =:mo_code group by mmr.lb_code, mmr.mo_tpwp_id, mmr.rnd_grp";
                    DataTable rndDataTable = this.masterDaoHelper.select(sql2, params);
                    for (DataRow form : dataTable.getRows()) {
                    	// Rows show the QC step's wp_code and wp_name.
                    	form.setString("wp_code", qcWpDataRow.getString("wp_code"));
                        form.setString("wp_name", qcWpDataRow.getString("wp_name"));
                        if(rndDataTable.isEmpty())
                        	continue;
                        DataRow finalCurrentBatQcDataRow = currentBatQcDataRow;
                        DataRow rndForm = rndDataTable.stream().filter(o -> o.getString("lb_code").equals(form.getString("lb_code")) 
                        		&& o.getString("mo_tpwp_id").equals(finalCurrentBatQcDataRow.getString("mo_tpwp_id"))).findFirst().orElse(null);
                        if(rndForm == null)
                        	continue;
                        form.setNumeric("mes_rndgrp_cmp_qty", rndForm.getNumeric("rnd_cmp_qty"));
                        form.setString("mes_rndgrp_code", rndForm.getString("rnd_grp"));
                    }
                    return dataTable;

                }
                // is_sd y path: runs the filtered sdcl-header query and applies the cpx totals.
                DataTable dataTable = this.masterDaoHelper.select(sql, params);
                this.mesMoSdclLbNewList(dataTable, orgCode);
                return dataTable; 
        	}           
        }
    }

    /**
     * For rows with is_cpx_pack y, replaces lb_qty with the sum over all mes_mo_lb rows of that
     * lb_code in the org, any mo, with wp_rs 1, is_cpx_pack y and is_tf_lb n. Example: rows of 30
     * and 20 in two mos give 50.
     */
    private void mesMoSdclLbNewList(DataTable mesMoLbDataTable, String orgCode){
        List<DataRow> temp = mesMoLbDataTable.stream().filter(sinLb -> "y".equals(sinLb.getString("is_cpx_pack"))).collect(Collectors.toList());
        // No cpx rows: the table is left as it is and no query runs.
        if (temp.size() == 0){
            return;
        }
        List<String> lbCodeList = temp.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList());
        Set<String> lbtypeCodeSet = temp.stream().map(lb -> lb.getString("lbtype_code")).collect(Collectors.toSet());
        List<String> lbtypeCodeList = new ArrayList<>(lbtypeCodeSet);

        DataRow in = DataRowImpl.create();
        in.setString("org_code", orgCode);
        in.setObject("lb_code", lbCodeList);
        // Only the first element of the collected lbtype set is bound, so when several types are
        // present the totals come from one of them.
        in.setString("lbtype_code", lbtypeCodeList.get(0));
        String mesMoLbSql = "select lb_code, sum(mes_mo_lb.lb_qty) lb_qty from mes_mo_lb\n" +
            " where org_code =:org_code and lb_code in (:lb_code) and lbtype_code =:lbtype_code and wp_rs = 1 and is_cpx_pack = 'y' and is_tf_lb = 'n' group by lb_code";
        DataTable dataTable = masterDaoHelper.select(mesMoLbSql,in);
        // Each total updates only the first row with the same lb_code.
        for (DataRow newData : dataTable.getRows()) {
            for (DataRow oldData : mesMoLbDataTable.getRows()) {
                if (newData.getString("lb_code").equals(oldData.getString("lb_code"))) {
                    oldData.setNumeric("lb_qty", newData.getNumeric("lb_qty"));
                    break;
                }
            }
        }
    }

    /**
     * 查找后续的批量检验工序
     * @param params params
     * @return 批量检验工序,没有时返回null
     */
    public DataRow nextBatQc(final DataRow params) {
        // current_is_bat_qc y tests the given step itself; n tests the steps that directly follow
        // it.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code", "current_is_bat_qc"}, 5);
        // An unknown step returns null, as does finding no bat-qc step.
        DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 0);
        if(null == bsMoTpwpDataRow){
            return null;
        }
        DataRow returnBatQc = null;
        List<DataRow> nextWp = new ArrayList<>();
        String currentIsBatQc = params.getString("current_is_bat_qc");
        if ("y".equals(currentIsBatQc)) {
            nextWp.add(bsMoTpwpDataRow);
        }else{
            // getNextWp lists steps whose structure row names this step as pre_wp_code with
            // is_pre_pass y.
            nextWp.addAll(this.getNextWp(bsMoTpwpDataRow));
        }

        // The first listed step with is_bat_qc y is the answer.
        for (DataRow dataRow:nextWp) {
            if ("y".equals(dataRow.getString("is_bat_qc"))) {
                returnBatQc = dataRow;
                break;
            }
        }

        if (null == returnBatQc) {
            // Fallback for a grouped step: a bat-qc step counts when any other group member has an
            // is_pre_pass y structure row leading to it; the first such pair found is returned at
            // once.
            if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
                String sql = "select org_code, wp_code, seq from bs_mo_tpwp\n" +
                        " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id <>:mo_tpwp_id and par_wp_grp =:par_wp_grp";
                // Bound with the step row, so the members listed exclude this mo_tpwp_id.
                DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
                if(dataTable.isNotEmpty()){
                    sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                            "  from bs_mo_tpwp\n" +
                            " where org_code =:org_code and mo_code =:mo_code and is_bat_qc = 'y'";
                    // All bat-qc steps of the mo, tried in database order.
                    DataTable batQcDataTable = masterDaoHelper.select(sql, params);
                    if(batQcDataTable.isNotEmpty()){
                        for (DataRow batQcDataRow : batQcDataTable.getRows()) {
                            sql = "select 1 from bs_mo_tpstru\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and is_pre_pass = :is_pre_pass and pre_wp_code =:pre_wp_code and wp_code =:wp_code";
                            DataRow bsMoTpstruDataRow = DataRowImpl.create();
                            bsMoTpstruDataRow.setString("org_code", params.getString("org_code"));
                            bsMoTpstruDataRow.setString("mo_code", params.getString("mo_code"));
                            bsMoTpstruDataRow.setString("is_pre_pass", "y");
                            for (DataRow parWpGrpDataRow : dataTable.getRows()) {
                                bsMoTpstruDataRow.setString("pre_wp_code", parWpGrpDataRow.getString("wp_code"));
                                bsMoTpstruDataRow.setString("wp_code", batQcDataRow.getString("wp_code"));
                                if (masterDaoHelper.hasData(sql, bsMoTpstruDataRow)) {
                                    return batQcDataRow;
                                }
                            }
                        }
                    }
                }
            }
        }
        // null when neither the direct search nor the group fallback found a step.
        return returnBatQc;
    }

    /**
     * Delegates to mesMoLbService.getPrintData and reads back the row it leaves under
     * params.result; the request URI and that row then go to the print-data hook, which may change
     * the result.
     */
    public DataRow getPrintData(DataRow params) {
        mesMoLbService.getPrintData(params);
        DataRow result = params.getObject("result", DataRow.class);
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> {
            mesServiceIntercept.mesGetWebPrintDataApi(params, result);
        });
        return result;
    }

    /**
     * Returns a one-row table holding the first is_clct_wp, non-is_ngdeal_wp step of a bs_tp by
     * seq.
     */
    public DataTable tpFirstWp(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "tp_code"}, 5);
        // Check-type-1 bs_tp lookup; the found row also binds the query.
        DataRow bsTpDataRow = checkHelper.checkData("bs_tp", params, 1);
        String sql = "select org_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                " from bs_tpwp where org_code =:org_code and tp_code =:tp_code and is_clct_wp = 'y' and is_ngdeal_wp = 'n' order by seq";
        DataTable  bsTpwpDataTable = masterDaoHelper.select(sql, bsTpDataRow);
        DataTable dataTable = new DataTable();
        dataTable.add((DataRowImpl) bsTpwpDataTable.get(0));
        return dataTable;
    }

    /**
     * 查询标签所需要的制程工厂不良项目
     * @param lbInfo 参数信息
     * @return 返回数据
     */
    @Deprecated
    public DataTable selectLbwpRp (DataRow lbInfo){
        // QC items with spl_item_rs 0 or 2 for the lb's current lbwp_id in mes_mo_lb, listed only
        // while that lbwp has no mes_mo_lbcl_dt row; newest first.
        checkHelper.checkDataRow(lbInfo, new String[]{"org_code", "mo_code", "lb_code"}, 5);
        String sql = "select m.global_id, m.lbwp_id, m.seq, m.org_code, m.mo_code, m.lb_code, m.mo_tpwp_id, m.spl_prj_code, m.spl_item_rs, m.ng_item_code, m.spl_point_loc, m.spl_item_value, m.remark, bni.ng_item_name from mes_mo_lbwp_qc m\n" +
                "left join bs_mo_tpwp bmt on m.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_ng_item bni on bni.org_code = bmt.org_code and bni.ng_item_code = m.ng_item_code\n" +
                " where m.spl_item_rs in (0,2) and m.lbwp_id in (select mmlw.lbwp_id from mes_mo_lb lb\n" +
                " left join mes_mo_lbwp mmlw on mmlw.lbwp_id = lb.lbwp_id\n" +
                " left join mes_mo_lbcl_dt dt on dt.lbwp_id = mmlw.lbwp_id\n" +
                " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and dt.lbwp_id is null) order by m.created_date desc " ;
        return masterDaoHelper.select(sql, lbInfo);
    }

    /**
     * 按创建时间范围查询标签的制程工厂不良项目
     * @param moInfo 参数信息
     * @param lbCode 标签编码
     * @return 返回数据
     */
    public DataTable selectLbwpRp (DataRow moInfo , String lbCode){
        // Adds lb_code, before_date and after_date to moInfo, which must already carry
        // created_date.
        moInfo.setString("lb_code", lbCode);
        checkHelper.checkDataRow(moInfo, new String[]{"org_code", "mo_code", "lb_code", "created_date"}, 5);
        moInfo.setDate("before_date", moInfo.getDate("created_date"));
        moInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        // Only spl_item_rs 2 items recorded at the lb's current step and lbwp_id, within the mo
        // window; other columns are filled with null or 'n' so every row carries the same keys.
        String sql = "select m.global_id, m.lbwp_id, m.seq, m.org_code, m.mo_code, m.lb_code, null mo_tpwp_id, m.ng_item_code, m.spl_point_loc, m.spl_item_value, null ng_cause, null rp_meth_code, null rp_tool_code, 'n' is_chg_part, null opart_mtrl_code, null opart_code, null oacclb_code, null npart_mtrl_code, null npart_code, null nacclb_code, null remark, bni.ng_item_name\n" +
                " from mes_mo_lbwp_qc m\n" +
                "left join bs_ng_item bni on bni.org_code = m.org_code and bni.ng_item_code = m.ng_item_code\n" +
                " where m.org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and m.created_date between :before_date and :after_date and m.spl_item_rs = 2 and exists (select 1 from mes_mo_lb lb\n" +
                " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and lb.created_date between :before_date and :after_date and lb.mo_tpwp_id = m.mo_tpwp_id and lb.lb_code = m.lb_code and lb.lbwp_id = m.lbwp_id)";
        return masterDaoHelper.select(sql, moInfo);
    }

    /**
     * 查询返工标签所需要的制程工厂不良项目
     * @param lbInfo 参数信息
     * @return 返回数据
     */
    public DataTable selectReworkLbwpRp(DataRow lbInfo){
        // Same selection as the deprecated selectLbwpRp, but the lb comes from mes_mo_lb_rp and
        // the step join uses mes_lb_tpwp.
        checkHelper.checkDataRow(lbInfo, new String[]{"org_code", "mo_code", "lb_code"}, 5);
        String sql = "select m.global_id, m.lbwp_id, m.seq, m.org_code, m.mo_code, m.lb_code, m.mo_tpwp_id, m.spl_prj_code, m.spl_item_rs, m.ng_item_code, m.spl_point_loc, m.spl_item_value, m.remark, bni.ng_item_name\n" +
                " from mes_mo_lbwp_qc m\n" +
                "left join mes_lb_tpwp mlt on m.mo_tpwp_id = mlt.lb_tpwp_id\n" +
                "left join bs_ng_item bni on bni.org_code = m.org_code and bni.ng_item_code = m.ng_item_code\n" +
                " where m.spl_item_rs in (0,2) and m.lbwp_id in (select mmlw.lbwp_id from mes_mo_lb_rp lb\n" +
                " left join mes_mo_lbwp mmlw on mmlw.lbwp_id = lb.lbwp_id\n" +
                " left join mes_mo_lbcl_dt dt on dt.lbwp_id = mmlw.lbwp_id\n" +
                " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and dt.lbwp_id is null) order by m.created_date desc " ;
        return masterDaoHelper.select(sql, lbInfo);
    }

    /**
     * Steps following the given mo_tpwp_id: structure rows whose pre_wp_code is that step's
     * wp_code with is_pre_pass y. The joins use wp_code, so mo_tpwp_id is matched only on the
     * predecessor side.
     */
    public List<DataRowImpl> getNextWp(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "mo_tpwp_id"}, 5);
        String sql = "select tp.mo_tpwp_id, tp.org_code, tp.mo_code, tp.tp_code, tp.tp_seq, tp.wp_code, tp.seq, tp.is_clct_wp, tp.is_ngdeal_wp, tp.is_bat_exec, tp.is_rex_bat, tp.is_tf_lb, tp.is_bat_qc, tp.cl_lev_type, tp.lbwp_dpart_type, tp.is_retest, tp.is_rnd_wp_type, tp.rnd_wp_type, tp.rnd_wp_nu, tp.rnd_wp_de, tp.rnd_ctl_type, tp.is_auto_rp, tp.bat_qc_rnd_type, tp.wrule_code, tp.rework_tp_code, tp.par_wp_grp, tp.par_wp_grp_type, tp.lbcre_type, tp.new_lbtype_code, tp.lb_stdqty, tp.lbrule_code, tp.olbrule_code, tp.label_temp_code, tp.is_pspl_fst, tp.remark, tp.wp_work_type, tp.is_auto_scrap, tp.rp_scrap_times\n" +
                " from bs_mo_tpstru t\n" +
                " left join bs_mo_tpwp tp on tp.org_code = t.org_code and tp.mo_code = t.mo_code and tp.wp_code = t.wp_code\n" +
                " left join bs_mo_tpwp pretp on pretp.org_code = t.org_code and pretp.mo_code = t.mo_code and pretp.wp_code = t.pre_wp_code\n" +
                " where t.org_code =:org_code and t.mo_code =:mo_code and t.is_pre_pass = 'y' and pretp.mo_tpwp_id =:mo_tpwp_id ";
        return masterDaoHelper.select(sql, params).getRows();
    }

    /**
     * acclb rows of an lb that carry a mo_tpwp_id, within the mo window, with sub lb type, step
     * and updater names.
     */
    public DataTable lbAccQuery(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "lb_code"}, 5);
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1);
        params.setDate("before_date", bsMoDataRow.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select mmla.global_id, mmla.mo_acclb_id, mmla.org_code, mmla.mo_code, mmla.acclb_code, mmla.bs_mo_lb_stdacc_id, mmla.lb_code, mmla.mo_tpwp_id, mmla.is_use, mmla.is_print, mmla.print_user, mmla.print_date, mmla.print_times, mmla.lb_grp, mmla.lb_grp_user, mmla.lb_grp_date, bl.lbtype_code sub_lbtype_code, bl.lbtype_name sub_lbtype_name, bw.wp_code, bw.wp_name, mmla.updated_by, mmla.updated_date, vi_updated_name.updated_name\n" +
                " from mes_mo_lb_acclb mmla\n" +
                "left join bs_mo_lb_stdacc bmls on mmla.bs_mo_lb_stdacc_id = bmls.bs_mo_lb_stdacc_id\n" +
                "left join bs_lbtype bl on bl.org_code = mmla.org_code and bmls.sub_lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on bmt.org_code = mmla.org_code and mmla.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bw.org_code = bmt.org_code and bw.wp_code = bmt.wp_code\n" +
                "left join vi_updated_name on mmla.updated_by = vi_updated_name.user_code\n" +
                " where mmla.org_code =:org_code and mmla.mo_code =:mo_code and mmla.lb_code =:lb_code and mmla.mo_tpwp_id is not null and mmla.created_date between :before_date and :after_date";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * mes_mo_tflb rows that name the given lb as new_lb_code, within the mo window.
     */
    public DataTable lbTfQuery(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "lb_code"}, 5);
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1);
        params.setDate("before_date", bsMoDataRow.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select mmt.global_id, mmt.org_code, mmt.mo_code, mmt.lb_code, mmt.new_lb_code, mmt.lbtype_code, mmt.lb_qty, mmt.new_lbtype_code, mmt.new_lb_qty, mmt.bat_lbwp_id, mmt.mo_tpwp_id, mmt.tf_src_type, bl.lbtype_name, bw.wp_code, bw.wp_name, mmt.updated_by, mmt.updated_date, vi_updated_name.updated_name\n" +
                "  from mes_mo_tflb mmt\n" +
                "left join bs_lbtype bl on bl.org_code = mmt.org_code and mmt.lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on bmt.org_code = mmt.org_code and mmt.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bw.org_code = bmt.org_code and bw.wp_code = bmt.wp_code\n" +
                "left join vi_updated_name on mmt.updated_by = vi_updated_name.user_code\n" +
                " where mmt.org_code =:org_code and mmt.mo_code =:mo_code and mmt.new_lb_code =:lb_code and mmt.mo_tpwp_id is not null and mmt.created_date between :before_date and :after_date";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * The order matters: setRelationData fills sdcl_code, step ids and the date window that
     * dealSdLbs and the later queries bind.
     */
    @MasterTransactional
    public DataRow sdcl(DataRow mesMoSdclDataRow) {
        long startTime   = System.currentTimeMillis();
        checkHelper.checkDataRow(mesMoSdclDataRow, new String[]{"org_code", "mo_code", "wp_code", "sdcl_dts", "current_is_bat_qc"}, 5);
        // setRelationData throws when no bat-qc step applies, and fills sdcl_code, qc_/sd_ step
        // ids, before_date and after_date.
        setRelationData(mesMoSdclDataRow);
        String orgCode = mesMoSdclDataRow.getString("org_code");

        // Without QC, cl_code is generated from the QC_CL_CODE rule and must not already exist on
        // an sdcl in the window; with QC, sendQcs inside dealSdLbs sets it.
        if (!grantHelper.enableQc()) {
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("dn_rule_code", "QC_CL_CODE");
            mesMoSdclDataRow.setString("cl_code", bsService.createCode(dataRow));
            String sql = "select sdcl_code from mes_mo_sdcl\n" +
                    " where org_code =:org_code and cl_code =:cl_code and created_date between :before_date and :after_date";
            DataTable dataTable = masterDaoHelper.select(sql, mesMoSdclDataRow);
            if (dataTable.isNotEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0519", mesMoSdclDataRow.getString("cl_code")));
            }
        }
        // Validates the lbs and inserts the mes_mo_sdcl_lb and mes_mo_sdcl_flb rows before the
        // header.
        dealSdLbs(mesMoSdclDataRow);
        masterDaoHelper.insertTable("mes_mo_sdcl", mesMoSdclDataRow);

        String sql = "select org_code, mo_code, seq, wp_stat, tb_user\n" +
                " from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:qc_mo_tpwp_id and (wp_stat = 1 or wp_stat = 5) and tf_code is null";
        // Progress rows of the QC step in state 1 or 5 without tf_code move to state 2.
        DataTable dataTable = masterDaoHelper.select(sql, mesMoSdclDataRow);
        if (dataTable.isNotEmpty()) {
            for (DataRow bsMoProgWpDataRow : dataTable.getRows()) {
                DataRow updateBsMoProgWp = DataRowImpl.create();
                updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
                updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
                updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                updateBsMoProgWp.setObject("old_wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
                updateBsMoProgWp.setInt("wp_stat", 2);
                // Rows in state 1 also get tb_user, tb_date and wp_tbdate from the current user
                // and server time. The old_ keys carry the values read, beside the new values, for
                // updateTable.
                if (bsMoProgWpDataRow.getInt("wp_stat") == 1) {
                    updateBsMoProgWp.setObject("old_tb_user", bsMoProgWpDataRow.getObject("tb_user"));
                    updateBsMoProgWp.setString("tb_user", requestHelper.getUser().getUserCode());
                    updateBsMoProgWp.setDate("tb_date", masterDaoHelper.getServerDateTime());
                    updateBsMoProgWp.setDate("wp_tbdate", masterDaoHelper.getServerDateTime());
                }
                masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
            }
        }

        // Marks the lbs is_sdcl y with this sdcl_code.
        updateSdclMesMoLb(mesMoSdclDataRow);

        // Pushes the QC result only when sendQcs reported both is_sts_qc and is_audit as y.
        if (mesMoSdclDataRow.existsAndNotEmpty("is_sts_qc") && mesMoSdclDataRow.existsAndNotEmpty("is_audit")
                && "y".equals(mesMoSdclDataRow.getString("is_sts_qc")) && "y".equals(mesMoSdclDataRow.getString("is_audit"))) {
            qcClCommonService.pushQcResult(mesMoSdclDataRow, 7, false);
        }

        checkHelper.checkCustomInterfaceCall(() -> {
            mesServiceIntercept.mesLbSdclSaveForApi(mesMoSdclDataRow);
        });

        long endTime  = System.currentTimeMillis();
        // Logs the elapsed milliseconds of the whole save.
        logger.info("-----------sdcl------------" + (endTime - startTime));
        return mesMoSdclDataRow;
    }

    /**
     * Runs the pre-checks in a fixed order on a shared params.row. A BusinessException stops the
     * chain and propagates; a ClientConfirmException also stops it but is caught, and its message
     * goes to tips_msg.
     */
    public void mesCheckBtUpMoTf(DataRow params){
        try {
            mesCheckBtUpMoTfParams(params);
            mesCheckBtUpMoTfMo(params);
            mesCheckBtUpMoTfWp(params);
            mesCheckBtUpMoTfPreWp(params);
            mesCheckBtUpMoTfWpRs(params);
            mesCheckBtUpMoTfSdcl(params);
            mesCheckBtUpMoTfAllPreWp(params);
            mesCheckBtUpMoTfRpho(params);
            mesCheckBtUpMoTfStoreLb(params);
        }catch(ClientConfirmException e){
            // The confirm steps set tips_msg_9 or tips_msg_10 before throwing, so resending the
            // same params skips the step already confirmed.
            params.setObject("tips_msg", e.getMessage());
        }
    }

    /**
     * @description 批次工艺路线工序数据获取
     */
    public void getTpwpData(DataRow params) {
        // 参数检查
        checkTpwpDataParams(params);
        // 设置工艺路线工序数据
        setTpWpData(params);
        // 工单工序加载(计划)
        getMoSchedWpDatas(params);
        // 工单工序加载(进度)
        getMoProgWpDatas(params);
        // 工单TF数据加载
        getMoTfs(params);
    }

    /**
     * @description MES批数据获取
     */
    public DataRow getMesMoLbData(DataRow params) {
        // Collects an lb's header row, its next steps and its lbwp history into one result.
        DataRow result = DataRowImpl.create();
        // 获取批数据信息
        String sql = "select a.lb_code,a.org_code,a.mo_code,"
                + "\n" + "case when bstp.phase_code is null then m.phase_code else bstp.phase_code end phase_code," +
                "\nm.prod_code,p.prod_name,m.cust_code,c.cust_name,sc.pl_code,pl.pl_name," +
                "\nm.tp_code,a.lb_qty,a.lb_grp,wp1.wp_code as rp_wp_code,wp1.wp_name as rp_wp_name,rp.wp_rs as rp_wp_rs,"
                +
                "\nwp2.wp_code as up_wp_code,wp2.wp_name as up_wp_name,a.wp_rs,tp.tpstru_info"
                + "\nfrom mes_mo_lb a"
                + "\nleft join bs_mo m on a.org_code = m.org_code and a.mo_code = m.mo_code"
                + "\nleft join vi_bs_prod p on p.org_code = m.org_code and p.prod_code = m.prod_code"
                + "\nleft join bs_cust c on c.cust_code = m.cust_code"
                + "\nleft join bs_mo_sched sc on sc.org_code = m.org_code and sc.mo_code = m.mo_code"
                + "\nleft join bs_pl pl on pl.org_code = sc.org_code and pl.pl_code = sc.pl_code"
                +
                "\nleft join mes_mo_lb_rp rp on a.org_code = rp.org_code and a.lb_code = rp.lb_code and a.mo_code = rp.mo_code"
                +
                "\nleft join mes_lb_tp tp on a.org_code = tp.org_code and a.lb_code = tp.lb_code and a.mo_code = tp.mo_code"
                + "\nleft join bs_tp bstp on tp.org_code = bstp.org_code and tp.tp_code = bstp.tp_code"
                + "\nleft join mes_lb_tpwp tp1 on tp1.lb_tpwp_id = rp.lb_tpwp_id"
                + "\nleft join bs_wp wp1 on wp1.org_code = tp1.org_code and wp1.wp_code = tp1.wp_code"
                + "\nleft join bs_mo_tpwp tp2 on tp2.mo_tpwp_id = a.mo_tpwp_id"
                + "\nleft join bs_wp wp2 on wp2.org_code = tp2.org_code and wp2.wp_code = tp2.wp_code"
                +
                "\nwhere a.org_code =:org_code and a.lb_code =:lb_code order by a.created_date desc";
        // Newest mes_mo_lb row of the lb_code in the org, whatever the mo; phase_code comes from
        // the lb's own tp when it has one, else from the mo, and rp_wp_* come from its
        // mes_mo_lb_rp step.
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("common.undefined.with.org",
                    messageHelper.getColumn("lb_code"), params.getString("lb_code"),
                    params.getString("org_code"));
            // No such lb in the org raises a common undefined message naming lb_code and org_code.
            throw new BusinessException(msg);
        }
        result.setObject("mo_lb_row", dataRow);
        DataTable lbWpTable = new DataTable();
        // 获取批次下一工序
        try {
            // Any failure while finding next steps is swallowed; lb_wp_table is then an empty
            // table.
            DataTable dataTable = new DataTable();
            // cur_lbs is set to an empty table on the lb row before that row becomes the context.
            dataRow.setObject("cur_lbs", dataTable);
            // The lb row itself is the context, so getLbNextWp adds mo_info, lb_info and the step
            // lists to it.
            List<DataRowImpl> lbNextWp = getLbNextWp(dataRow);
            lbWpTable.addRows(lbNextWp);
            result.setObject("lb_wp_table", lbWpTable);
        } catch (Exception e) {
            result.setObject("lb_wp_table", lbWpTable);
        }

        // 获取投产工序数据
        DataTable moLbwpData = getMesMoLbwpData(dataRow);
        // The history stored here was read with the lb row as params, so it is filtered by that
        // row's org_code, mo_code and lb_code, and the row also gains before_date and after_date.
        result.setObject("mo_wp_table", moLbwpData);

        return result;
    }

    /**
     * @description 获取工单的扫描报工信息
     */
    public DataRow getMesWpRptworkData(DataRow params) {
        // Without wp_code only the mo-wide mo_rptwork table is returned; with it, the step's sums
        // and detail rows are added first.
        checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3L);
        DataRow result = DataRowImpl.create();
        if (params.existsAndNotEmpty("wp_code")) {
            DataRow bsMoTpwpDataRow = new DataRowImpl();
            bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
            bsMoTpwpDataRow.setString("org_code", params.getString("org_code"));
            bsMoTpwpDataRow.setString("mo_code", params.getString("mo_code"));
            bsMoTpwpDataRow.setString("wp_code", params.getString("wp_code"));
            bsMoTpwpDataRow.setLong("check_type", 1L);
            // Check-type-1 step lookup; the step row then binds the queries.
            bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

            String sql = "select sum(wp_rptqty) sum_wp_rptqty, sum(wp_psqty) sum_wp_psqty, sum(wp_ngqty) sum_wp_ngqty from mes_wp_rptwork where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
            if (params.existsAndNotEmpty("wu_code")) {
                sql = sql + " and wu_code =:wu_code";
                bsMoTpwpDataRow.setString("wu_code", params.getString("wu_code"));
            }
            // The result row is replaced by the sum row, so the later keys are added to it.
            result = masterDaoHelper.selectOne(sql, bsMoTpwpDataRow);

            // Sums over no rows come back empty and are set to zero.
            if (result.existsAndIsEmpty("sum_wp_rptqty")) {
                result.setNumeric("sum_wp_rptqty", BigDecimal.ZERO);
            }
            if (result.existsAndIsEmpty("sum_wp_psqty")) {
                result.setNumeric("sum_wp_psqty", BigDecimal.ZERO);
            }
            if (result.existsAndIsEmpty("sum_wp_ngqty")) {
                result.setNumeric("sum_wp_ngqty", BigDecimal.ZERO);
            }
            // 获取工单的扫描报工表格数据
            sql = "select mmr.*, bmt.wp_code, wp.wp_name, wu.wu_name, vi_created_name.created_name, vi_updated_name.updated_name\n"
                    +
                    " from mes_wp_rptwork mmr\n" +
                    " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = mmr.mo_tpwp_id\n" +
                    " left join bs_wp wp on wp.org_code = bmt.org_code and wp.wp_code = bmt.wp_code\n" +
                    " left join bs_wu wu on wu.org_code = mmr.org_code and wu.wu_code = mmr.wu_code\n" +
                    " left join vi_created_name on mmr.created_by = vi_created_name.user_code\n" +
                    " left join vi_updated_name on mmr.updated_by = vi_updated_name.user_code" +
                    " where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id";
            if (params.existsAndNotEmpty("wu_code")) {
                sql = sql + " and mmr.wu_code =:wu_code";
            }
            DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
            result.setObject("mo_wp_rptwork", dataTable);
        }
        // Always lists every rptwork row of the mo, whatever the step.
        String sql = "select mmr.*, bmt.wp_code, wp.wp_name, wu.wu_name, vi_created_name.created_name, vi_updated_name.updated_name\n"
                +
                " from mes_wp_rptwork mmr\n" +
                " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = mmr.mo_tpwp_id\n" +
                " left join bs_wp wp on wp.org_code = bmt.org_code and wp.wp_code = bmt.wp_code\n" +
                " left join bs_wu wu on wu.org_code = mmr.org_code and wu.wu_code = mmr.wu_code\n" +
                " left join vi_created_name on mmr.created_by = vi_created_name.user_code\n" +
                " left join vi_updated_name on mmr.updated_by = vi_updated_name.user_code\n" +
                " where mmr.org_code =:org_code and mmr.mo_code =:mo_code";

        DataTable dataTable = masterDaoHelper.select(sql, params);
        result.setObject("mo_rptwork", dataTable);
        return result;
    }

    /**
     * @Description: 报工数据检查：验证工序进度状态、累计报工数量不超过工单投产上限，
     * 且不超过之前已完工工序的报工数量
     */
    public void checkMesWpRptworkData(DataRow params) {
        // Validates a reported-work entry and, when it passes, writes mo_tpwp_id and seq into
        // params for saveMesWpRptworkData.
        checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "rptwork_bdate",
                "rptwork_edate", "cur_rptqty", "cur_psqty" }, 3L);
        // cur_ngqty defaults to zero so the sums below never see it missing.
        if (params.notExistsOrIsEmpty("cur_ngqty")) {
            params.setNumeric("cur_ngqty", BigDecimal.ZERO);
        }
        // A positive ng quantity needs bs_ng_item rows.
        if (NumberUtils.greater(params.getNumeric("cur_ngqty"), BigDecimal.ZERO)
                && params.notExistsOrIsEmpty("bs_ng_item")) {
            throw new BusinessException(messageHelper.get("mes.msg.1198"));
        }
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", params.getString("org_code"));
        bsMoTpwpDataRow.setString("mo_code", params.getString("mo_code"));
        bsMoTpwpDataRow.setString("wp_code", params.getString("wp_code"));
        bsMoTpwpDataRow.setLong("check_type", 1L);
        bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);
        String sql;
        DataRow dataRow;
        // 取当前报工工序最大序号的工序进度信息，工序状态不为2时报错
        sql = "select max(seq) max_seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
        // wu_code, when sent, narrows both progress queries and is added to the step row that
        // binds them.
        if (params.existsAndNotEmpty("wu_code")) {
            bsMoTpwpDataRow.setString("wu_code", params.getString("wu_code"));
            sql = sql + " and wu_code =:wu_code";
        }
        dataRow = masterDaoHelper.selectOne(sql, bsMoTpwpDataRow);
        // No progress row: different messages with and without wu_code.
        if (dataRow.notExistsOrIsEmpty("max_seq")) {
            if (params.existsAndNotEmpty("wu_code")) {
                throw new BusinessException(
                        messageHelper.getAsFormat("mes.msg.1172", params.getString("mo_code"),
                                params.getString("wp_code"), params.getString("wu_code")));
            } else {
                throw new BusinessException(
                        messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"),
                                params.getString("wp_code")));
            }
        }
        // The newest progress row (max seq) must be in wp_stat 2; other states are named in the
        // error.
        bsMoTpwpDataRow.setLong("seq", dataRow.getLong("max_seq"));
        sql = "select wp_stat from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq =:seq ";
        if (params.existsAndNotEmpty("wu_code")) {
            sql = sql + " and wu_code =:wu_code";
        }
        dataRow = masterDaoHelper.selectOne(sql, bsMoTpwpDataRow);
        if (dataRow.existsAndNotEmpty("wp_stat") && dataRow.getInt("wp_stat") != 2) {
            if (params.existsAndNotEmpty("wu_code")) {
                String wpStatMsg = columnMapHelper.getColumnValueName("wp_stat", dataRow.getInt("wp_stat"));
                throw new BusinessException(
                        messageHelper.getAsFormat("mes.msg.1792", params.getString("mo_code"),
                                params.getString("wp_code"), params.getString("wu_code"),
                                wpStatMsg));
            } else {
                String wpMsg = messageHelper.getColumn("wp_code") + messageHelper.get("common.colon")
                        + params.getString("wp_code");
                String wpStatMsg = columnMapHelper.getColumnValueName("wp_stat", dataRow.getInt("wp_stat"));
                throw new BusinessException(
                        messageHelper.getAsFormat("mes.msg.0967",
                                messageHelper.getColumn("mo_code"),
                                params.getString("mo_code"), wpMsg, wpStatMsg));
            }
        }
        // Reported total so far for the step across all wu rows; the bind row's wu_code is not
        // used by this query.
        sql = "select sum(wp_rptqty) sum_wp_rptqty from mes_wp_rptwork where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
        dataRow = masterDaoHelper.selectOne(sql, bsMoTpwpDataRow);
        if (dataRow.notExistsOrIsEmpty("sum_wp_rptqty")) {
            dataRow.setNumeric("sum_wp_rptqty", BigDecimal.ZERO);
        }
        // 累计报工数量不得超过工单的最大投产数量
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
        DataRow param = DataRowImpl.create();
        param.setString("org_code", moInfo.getString("org_code"));
        param.setString("phase_code", moInfo.getString("phase_code"));
        param.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
        BigDecimal totalProdHightLimit = mesLbScanSubmitService.getMaxPqty(param);
        //已报工数量合计+本次非良品数量+本次良品数量
        BigDecimal wpRptQty = NumberUtils.add(new BigDecimal[] { dataRow.getNumeric("sum_wp_rptqty"),
                params.getNumeric("cur_ngqty"), params.getNumeric("cur_psqty") });
        if (null != totalProdHightLimit && NumberUtils.greater(wpRptQty, totalProdHightLimit))
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.1216", params.getString("mo_code"),
                            params.getString("wp_code"), wpRptQty,
                            totalProdHightLimit));

        // 匹配工艺路线中当前报工工序之前需要生产的工序，如果报工数量（包括良品和非良品）大于这些工序的报工数量，
        // 为了避免出现产量大于投产产量的情况，NG并提示当前工序的报工数量之和大于之前工序的报工数量之和
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wpCode = params.getString("wp_code");
        List<DataRowImpl> wpList = mesLbScanCheckService.getWpList(orgCode, moCode);
        List<DataRowImpl> tpstruList = mesLbScanCheckService.getTpstruList(orgCode, moCode,
                wpList);
        List<String> curWpCodeList = new ArrayList<>();
        curWpCodeList.add(wpCode);
        // 当前工序属于工序组时，按工序组类型汇总报工数量，并以组内序号最小的工序作为比较起点
        if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
            String parWpGrp = bsMoTpwpDataRow.getString("par_wp_grp");
            List<DataRow> randomWpGrpList = wpList.stream()
                    .filter(b -> b.getString("par_wp_grp").equals(parWpGrp))
                    .collect(Collectors.toList());
            BigDecimal curSumWpRptqty = BigDecimal.ZERO;
            if (bsMoTpwpDataRow.getInt("par_wp_grp_type") == 1) {
                curSumWpRptqty = dataRow.getNumeric("sum_wp_rptqty");
            } else if (bsMoTpwpDataRow.getInt("par_wp_grp_type") == 2) {
                List<String> moTpwpIdList = randomWpGrpList.stream()
                        .map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id"))
                        .collect(Collectors.toList());
                curWpCodeList = randomWpGrpList.stream()
                        .map(bsMoTpwp -> bsMoTpwp.getString("wp_code"))
                        .collect(Collectors.toList());
                param = DataRowImpl.create();
                param.setString("org_code", params.getString("org_code"));
                param.setString("mo_code", params.getString("mo_code"));
                param.setObject("mo_tpwp_id", moTpwpIdList);
                String otherSql = "select mo_tpwp_id, sum(wp_tqty) sum_wp_tqty from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in(:mo_tpwp_id) group by mo_tpwp_id";
                DataTable parWpGrpDataTable = masterDaoHelper.select(otherSql, param);
                curSumWpRptqty = parWpGrpDataTable.stream().map(
                        parWpGrpDataRow -> parWpGrpDataRow.getNumeric("sum_wp_tqty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }

            wpRptQty = NumberUtils.add(new BigDecimal[] { curSumWpRptqty,
                    params.getNumeric("cur_ngqty"), params.getNumeric("cur_psqty") });

            // The comparison then starts from the member with the smallest seq, whose wp_code
            // replaces wpCode for the predecessor search.
            DataRow firstWpDataRow = randomWpGrpList.stream()
                    .min(Comparator.comparing(o -> (o).getLong("seq"))).get();

            wpCode = firstWpDataRow.getString("wp_code");
        }

        // 获取当前报工工序之前需上站生产且未完工的工序
        List<DataRowImpl> prevWpList = mesLbScanCheckService.getPrevNotClctWps(0, moCode, wpCode, "y", tpstruList);
        // With unfinished predecessors, the finished predecessors of the lowest-seq unfinished one
        // are compared; otherwise those of the current step.
        if (prevWpList.size() > 0) {
            DataRow minNotClctDataRowRow = prevWpList.stream()
                    .min(Comparator.comparing(bsMoTpwp -> bsMoTpwp.getLong("seq")))
                    .get();
            // 获取序号最小的未完工工序之前需上站生产且已完工的工序
            prevWpList = mesLbScanCheckService.getPrevClctWps(0, moCode, minNotClctDataRowRow.getString("wp_code"), "y",
                    tpstruList);
        } else {
            // 获取当前工序之前需上站生产且已完工的工序
            prevWpList = mesLbScanCheckService.getPrevClctWps(0, moCode, wpCode, "y", tpstruList);
        }
        for (DataRow prevWp : prevWpList) {
            // Grouped predecessor: type 1 uses the smallest member total, type 2 the sum of member
            // totals. Example: members 50 and 40 give 40 for type 1, so 45 fails, and 90 for type
            // 2, so 45 passes.
            if (prevWp.existsAndNotEmpty("par_wp_grp")) {
                List<String> moTpwpIdList = wpList.stream()
                        .filter(bsMoTpwp -> prevWp.getString("par_wp_grp")
                                .equals(bsMoTpwp.getString("par_wp_grp")))
                        .map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id"))
                        .collect(Collectors.toList());
                List<String> wpCodeList = wpList.stream()
                        .filter(bsMoTpwp -> prevWp.getString("par_wp_grp")
                                .equals(bsMoTpwp.getString("par_wp_grp")))
                        .map(bsMoTpwp -> bsMoTpwp.getString("wp_code"))
                        .collect(Collectors.toList());
                param = DataRowImpl.create();
                param.setString("org_code", params.getString("org_code"));
                param.setString("mo_code", params.getString("mo_code"));
                param.setObject("mo_tpwp_id", moTpwpIdList);
                String otherSql = "select mo_tpwp_id, sum(wp_tqty) sum_wp_tqty from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in(:mo_tpwp_id) group by mo_tpwp_id";
                DataTable parWpGrpDataTable = masterDaoHelper.select(otherSql, param);
                BigDecimal prevSumWpRptqty = BigDecimal.ZERO;
                if (prevWp.getInt("par_wp_grp_type") == 1) {
                    DataRow minParWpGrpDataRow = parWpGrpDataTable
                            .stream()
                            .min(Comparator
                                    .comparing(parWpGrpDataRow -> parWpGrpDataRow.getNumeric("sum_wp_tqty")))
                            .get();
                    prevSumWpRptqty = minParWpGrpDataRow.getNumeric("sum_wp_tqty");
                } else if (prevWp.getInt("par_wp_grp_type") == 2) {
                    prevSumWpRptqty = parWpGrpDataTable.stream().map(
                            parWpGrpDataRow -> parWpGrpDataRow.getNumeric("sum_wp_tqty"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                }

                if (NumberUtils.greater(wpRptQty, prevSumWpRptqty)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("mes.msg.1217",
                                    String.join("、", curWpCodeList), wpRptQty,
                                    String.join("、", wpCodeList), prevSumWpRptqty));
                }
            } else {
                // Plain predecessor: reuses the reported-sum query, bound with the predecessor
                // row's org, mo and mo_tpwp_id; an empty sum counts as zero.
                DataRow prevRptqtyDataRow = masterDaoHelper.selectOne(sql, prevWp);
                BigDecimal prevSumWpRptqty = BigDecimal.ZERO;
                if (prevRptqtyDataRow.existsAndNotEmpty("sum_wp_rptqty")) {
                    prevSumWpRptqty = prevRptqtyDataRow.getNumeric("sum_wp_rptqty");
                }
                if (NumberUtils.greater(wpRptQty, prevSumWpRptqty)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("mes.msg.1217",
                                    String.join("、", curWpCodeList), wpRptQty,
                                    prevWp.getString("wp_code"), prevSumWpRptqty));
                }
            }
        }

        // 自定义接口MesWpRptWorkCheckForApi
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesWpRptWorkCheckForApi(params));

        // seq is the max progress seq found above, which the save method uses to locate the
        // progress row.
        params.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
        params.setLong("seq", bsMoTpwpDataRow.getLong("seq"));
    }

    /**
     * Expects mo_tpwp_id and seq as left by checkMesWpRptworkData, plus wp_code for the bs_mo_prog
     * step lookup.
     */
    @MasterTransactional
    public void saveMesWpRptworkData(DataRow params) {
        // 对字段进行非空校验和类型检测
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "mo_tpwp_id", "seq", "rptwork_bdate", "rptwork_edate", "cur_rptqty", "cur_psqty"}, 3L);

        if(params.notExistsOrIsEmpty("cur_ngqty")){
            params.setNumeric("cur_ngqty",BigDecimal.ZERO);
        }
        // cur_* values are copied to the wp_* keys that the mes_wp_rptwork insert reads from
        // params.
        if(params.existsAndNotEmpty("cur_rptqty")){
            params.setNumeric("wp_rptqty",params.getNumeric("cur_rptqty"));
        }
        if(params.existsAndNotEmpty("cur_ngqty")){
            params.setNumeric("wp_ngqty",params.getNumeric("cur_ngqty"));
        }
        if(params.existsAndNotEmpty("cur_psqty")){
            params.setNumeric("wp_psqty",params.getNumeric("cur_psqty"));
        }

        DataRow dataRow = new DataRowImpl();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("dn_rule_code", "MES_RPTWORK_CODE");
        // New code from MES_RPTWORK_CODE, which the ng rows also carry.
        params.setString("wp_rptwork_code", this.bsService.createCode(dataRow));
        // 写入工位报工信息
        this.masterDaoHelper.insertTable("mes_wp_rptwork", params);
        // 写入不良项目信息
        if(params.existsAndNotEmpty("cur_ngqty") && NumberUtils.greater(params.getNumeric("cur_ngqty"),BigDecimal.ZERO)){
            // ng rows are numbered seq 1, 2, 3… in the given order and inserted in one call.
            DataTable bsNgItemDataTable = params.getObject("bs_ng_item", DataTable.class);
            Long seq = 0L;
            for(DataRow bsNgItem: bsNgItemDataTable.getRows()){
                bsNgItem.setString("org_code", params.getString("org_code"));
                bsNgItem.setString("wp_rptwork_code", params.getString("wp_rptwork_code"));
                bsNgItem.setLong("seq", seq = seq + 1L);
            }
            this.masterDaoHelper.insertTable("mes_wp_rptwork_ng", bsNgItemDataTable.getRows());
        }
        // ==== 更新制造单工位进度 begin ====
        String sql = "select org_code, mo_code, mo_tpwp_id, seq, wp_tbdate, wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty\n from bs_mo_prog_wp\n where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq =:seq";
        // The progress row chosen by the check; missing raises mes.msg.0042.
        DataRow bsMoProgWpDataRow = this.masterDaoHelper.selectOne(sql, params);

        if (null == bsMoProgWpDataRow) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0042", new Object[]{params.getString("org_code"), params.getString("mo_code")}));
        } else {
            DataRow update = DataRowImpl.create();
            update.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
            update.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
            update.setObject("old_mo_tpwp_id", bsMoProgWpDataRow.getObject("mo_tpwp_id"));
            update.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
            update.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
            update.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
            update.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
            update.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
            // wp_tbdate keeps the earliest begin and wp_tedate the latest end. Example: stored
            // 09:00–09:45, report 08:30–10:00, gives 08:30–10:00.
            if (bsMoProgWpDataRow.existsAndIsEmpty("wp_tbdate") || bsMoProgWpDataRow.getDate("wp_tbdate").after(params.getDate("rptwork_bdate"))) {
                update.setObject("old_wp_tbdate", bsMoProgWpDataRow.getObject("wp_tbdate"));
                update.setDate("wp_tbdate", params.getDate("rptwork_bdate"));
            }

            if (bsMoProgWpDataRow.existsAndIsEmpty("wp_tedate") || bsMoProgWpDataRow.getDate("wp_tedate").before(params.getDate("rptwork_edate"))) {
                update.setObject("old_wp_tedate", bsMoProgWpDataRow.getObject("wp_tedate"));
                update.setDate("wp_tedate", params.getDate("rptwork_edate"));
            }

            // wp_tqty grows by the reported quantity, wp_psqty and wp_fpsqty by the good quantity,
            // wp_ngqty by the ng quantity.
            update.setNumeric("wp_tqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_tqty"), params.getNumeric("cur_rptqty")));

            update.setNumeric("wp_psqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_psqty"), params.getNumeric("cur_psqty")));
            update.setNumeric("wp_fpsqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), params.getNumeric("cur_psqty")));
            update.setNumeric("wp_ngqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty"), params.getNumeric("cur_ngqty")));

            this.masterDaoHelper.updateTable("bs_mo_prog_wp", update);

            String orgCode = params.getString("org_code");
            String moCode = params.getString("mo_code");
            List<DataRowImpl> wpList = this.mesLbScanCheckService.getWpList(orgCode, moCode);
            this.mesLbScanCheckService.getTpstruList(orgCode, moCode, wpList);
            // If a last step with is_rnd_wp_type 2 exists, the highest-seq one stays last and
            // every other step loses is_last_wp, in memory only.
            DataRow rndLastWp = (DataRow)wpList.stream().filter((bsMoTpwp1) -> {
                return "y".equals(bsMoTpwp1.getString("is_last_wp")) && 2 == bsMoTpwp1.getInt("is_rnd_wp_type");
            }).max(Comparator.comparing((bsMoTpwp1) -> {
                return bsMoTpwp1.getLong("seq");
            })).orElse(null);

            if (null != rndLastWp) {
                for (DataRow bsMoTpwp : wpList) {
                    if (!bsMoTpwp.getString("mo_tpwp_id").equals(rndLastWp.getString("mo_tpwp_id"))) {
                        bsMoTpwp.setString("is_last_wp", "n");
                    }
                }
            }

            // Newest bs_mo_prog row of the mo; none raises mes.msg.0042.
            sql = "select org_code, mo_code, seq, fw_bdate, fw_edate, lw_bdate, lw_edate, t_qty\n from bs_mo_prog\n where org_code =:org_code and mo_code =:mo_code order by created_date desc";
            DataTable bsMoProgDataTable = this.masterDaoHelper.select(sql, params);
            if (bsMoProgDataTable.isEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0042", new Object[]{params.getString("org_code"), params.getString("mo_code")}));
            } else {
                DataRow bsMoProgDataRow = bsMoProgDataTable.get(0);
                update = DataRowImpl.create();
                update.setObject("old_org_code", bsMoProgDataRow.getObject("org_code"));
                update.setObject("old_mo_code", bsMoProgDataRow.getObject("mo_code"));
                update.setObject("old_seq", bsMoProgDataRow.getObject("seq"));
                List<DataRowImpl> curWpList = wpList.stream().filter((bsMoTpwp1) -> {
                    return bsMoTpwp1.getString("wp_code").equals(params.getString("wp_code"));
                }).collect(Collectors.toList());
                // curWp is the first step whose wp_code equals the request's.
                DataRow curWp = (DataRow)curWpList.get(0);
                boolean isUpdate = false;
                // First step: fw_bdate and fw_edate widen the same way as the progress dates.
                if ("y".equals(curWp.getString("is_first_wp"))) {
                    if (bsMoProgDataRow.existsAndIsEmpty("fw_bdate") || bsMoProgDataRow.getDate("fw_bdate").after(params.getDate("rptwork_bdate"))) {
                        update.setObject("old_fw_bdate", bsMoProgDataRow.getObject("fw_bdate"));
                        update.setDate("fw_bdate", params.getDate("rptwork_bdate"));
                        isUpdate = true;
                    }

                    if (bsMoProgDataRow.existsAndIsEmpty("fw_edate") || bsMoProgDataRow.getDate("fw_edate").before(params.getDate("rptwork_edate"))) {
                        update.setObject("old_fw_edate", bsMoProgDataRow.getObject("fw_edate"));
                        update.setDate("fw_edate", params.getDate("rptwork_edate"));
                        isUpdate = true;
                    }
                }

                // Last step: lw dates widen, and t_qty is updated.
                if ("y".equals(curWp.getString("is_last_wp"))) {
                    if (bsMoProgDataRow.existsAndIsEmpty("lw_bdate") || bsMoProgDataRow.getDate("lw_bdate").after(params.getDate("rptwork_bdate"))) {
                        update.setObject("old_lw_bdate", bsMoProgDataRow.getObject("lw_bdate"));
                        update.setDate("lw_bdate", params.getDate("rptwork_bdate"));
                        isUpdate = true;
                    }

                    if (bsMoProgDataRow.existsAndIsEmpty("lw_edate") || bsMoProgDataRow.getDate("lw_edate").before(params.getDate("rptwork_edate"))) {
                        update.setObject("old_lw_edate", bsMoProgDataRow.getObject("lw_edate"));
                        update.setDate("lw_edate", params.getDate("rptwork_edate"));
                        isUpdate = true;
                    }

                    if (curWp.existsAndNotEmpty("par_wp_grp")) {
                        // Type 1 group at the end: t_qty becomes the smallest newest wp_tqty among
                        // members, with row_number keeping the newest row per step. Example: 30,
                        // 25, 28 gives 25.
                        if (curWp.getInt("par_wp_grp_type") == 1) {
                            List<String> moTpwpIdList = wpList.stream().filter((bsMoTpwp1) -> {
                                return curWp.getString("par_wp_grp").equals(bsMoTpwp1.getString("par_wp_grp"));
                            }).map((bsMoTpwp1) -> {
                                return bsMoTpwp1.getString("mo_tpwp_id");
                            }).collect(Collectors.toList());
                            DataRow param = DataRowImpl.create();
                            param.setString("org_code", params.getString("org_code"));
                            param.setString("mo_code", params.getString("mo_code"));
                            param.setObject("mo_tpwp_id", moTpwpIdList);
                            sql = "select * from (select org_code, mo_code, mo_tpwp_id, wp_tqty, row_number() over(partition by mo_tpwp_id order by created_date desc) rw\n from bs_mo_prog_wp\n where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in (:mo_tpwp_id)) a where a.rw = 1";
                            DataTable parWpGrpDataTable = this.masterDaoHelper.select(sql, param);
                            DataRow minParWpGrpDataRow = (DataRow)parWpGrpDataTable.stream().min(Comparator.comparing((parWpGrpDataRow) -> {
                                return parWpGrpDataRow.getNumeric("wp_tqty");
                            })).get();
                            update.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                            update.setNumeric("t_qty", minParWpGrpDataRow.getNumeric("wp_tqty"));
                            isUpdate = true;
                        } else if (curWp.getInt("par_wp_grp_type") == 2) {
                            // Type 2 group or plain last step: t_qty grows by cur_rptqty.
                            update.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                            update.setNumeric("t_qty", NumberUtils.add(bsMoProgDataRow.getNumeric("t_qty"), params.getNumeric("cur_rptqty")));
                            isUpdate = true;
                        }
                    } else {
                        update.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                        update.setNumeric("t_qty", NumberUtils.add(bsMoProgDataRow.getNumeric("t_qty"), params.getNumeric("cur_rptqty")));
                        isUpdate = true;
                    }
                }

                // bs_mo_prog is written only if a date or t_qty changed.
                if (isUpdate) {
                    this.masterDaoHelper.updateTable("bs_mo_prog", update);
                }

                this.checkHelper.checkCustomInterfaceCall(() -> {
                    this.mesServiceIntercept.mesWpRptWorkSaveForApi(params);
                });
            }
        }
    }

    /**
     * 获取标签的web列印参数
     *
     * @param params：org_code,mo_code,wp_code,lb_code
     * @return 打印参数及标签数据
     */
    public DataRow getPrintMoTpwpData(DataRow params) {
        // Needs org_code, mo_code and wp_code; lb_code is read later for the message and the lb
        // query.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);

        // 取本工位的标签模板及打印设置
        String sql = "select label_temp_code,is_tf_lb,lbcre_type from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
        // No step row, a step with is_tf_lb y, a missing template, or lbcre_type other than 2 each
        // end in an error.
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, params);
        if (dataRow == null)
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1868", new Object[]{params.getString("mo_code"), params.getString("wp_code"), params.getString("org_code")}));
        if ("y".equals(dataRow.getString("is_tf_lb"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1867", new Object[]{params.getString("mo_code"), params.getString("wp_code")}));
        }

        //---取本标签模版-------------------------------------------
        if (dataRow.notExistsOrIsEmpty("label_temp_code") || dataRow.getInt("lbcre_type") != 2) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1835", new Object[]{params.getString("lb_code"), params.getString("wp_code")}));
        }
        // label_temp_code is put into params because checkLabelTempData reads it from there.
        params.setString("label_temp_code", dataRow.getString("label_temp_code"));

        // 共用获取打印参数的方法
        DataRow result = bsLabelPrintService.checkLabelTempData(params);

        //获取当前标签数据
        sql = "select a.global_id,a.org_code,a.mo_code,a.lb_code,a.lb_qty,a.init_lb_qty,a.sku_code,\n" +
                "a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,a.dev_code,a.wu_code,a.lbwp_pbdate,\n" +
                "a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,a.is_tf_lb,a.new_lbtype_code,\n" +
                "a.new_lb_code,a.src_lb_code,a.src_mo_code,a.src_lb_type,a.is_split_lb,a.wp_rp_qty,\n" +
                "a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,a.wp_pt_qty,a.cur_wvalue,a.et_side,a.track_num,\n" +
                "a.lpn_id,a.lpn,a.lb_grp_user,a.lb_grp_date,a.lbwp_id,a.bat_lbwp_id,a.rma_code,\n" +
                "a.is_wp_cmp,a.is_chg_lb,a.chg_mo_code,a.chglb_user,a.chglb_date,a.is_print,\n" +
                "a.print_user,a.print_date,a.print_times,a.is_sdcl,a.sd_cl_user,a.sd_cl_date,\n" +
                "a.is_cpx_pack,a.pallet_code,a.rework_tp_code,a.remark,a.created_by,a.created_date,\n" +
                "a.updated_by,a.updated_date,a.org_lb_code,a.is_third_print,a.next_wp_code,\n" +
                "b.prod_code,b.prod_sku_code,c.prod_name,c.prod_desc,b.cust_code,\n" +
                "d.cust_name,c.prod_model,\n" +
                "case when a.prod_lotno is null then b.prod_lotno else a.prod_lotno end prod_lotno \n" +
                "from mes_mo_lb a\n" +
                "left join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n" +
                "left join vi_bs_prod c on c.org_code=b.org_code and b.prod_code=c.prod_code\n" +
                "left join bs_cust d on b.cust_code=d.cust_code\n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code\n" +
                "and a.lb_code=:lb_code";
        // Lb row with product and customer names; the lb's prod_lotno is used when set, else the
        // mo's.
        DataTable dsMoLbPrint = this.masterDaoHelper.select(sql, params);
        DataTable printDataTable = new DataTable();
        // Rows and column attributes are copied into a new table named mes_mo_lb for the print
        // result.
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        printDataTable.setTableName("mes_mo_lb");
        result.setObject("print_datas", printDataTable);
        result.setString("label_temp_code", dataRow.getString("label_temp_code"));
        // The hook sees the request URI and may change the result.
        params.setObject("cur_uri", this.requestHelper.getRequest().getRequestURI());
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.mesServiceIntercept.mesGetWebPrintDataApi(params, result);
        });
        return result;
    }

    /**
     * 根据工位获取工作单元
     *
     * @param moInfo 工单信息
     * @param wpInfo 工位信息
     * @param wuCode 工作单元代码
     */
    private DataRow getWuByWp(DataRow moInfo, DataRow wpInfo, String wuCode) {
        // Builds the bind row; only cal_res_type 2 looks anything up, and other types return null.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("pl_code", moInfo.getString("pl_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // 从排程取
        if (moInfo.getInt("cal_res_type") == 2) {
            String sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code from bs_wu b\n" +
                    " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id) and b.is_valid = 'y'";
            // Steps with is_ngdeal_wp y take their wu from bs_mo_prog_wp instead of the schedule;
            // only is_valid y wu rows count.
            if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {//NG品工位 走bs_mo_prog_wp取
                sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code from bs_wu b\n" +
                        " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id) and b.is_valid = 'y'";
            }

            DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                // One wu is returned whatever wuCode says; with several, the one equal to wuCode,
                // or null when it is blank or not among them.
                if (dataTable.size() == 1) {
                    return (DataRow) dataTable.getRows().get(0);
                } else {
                    if (StringUtils.isNotBlank(wuCode)) {
                        List<DataRow> list = dataTable.stream().filter(bsWu -> bsWu.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
                        if (list.size() > 0)
                            return list.get(0);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Confirm step: asks the user to confirm when lbs with positive quantity and is_tf_lb other
     * than y still sit at the predecessor step or its group.
     */
    private void mesCheckBtUpMoTfStoreLb(DataRow params) {
        // 用户已确认过提示时不再检查
        if (params.existsAndNotEmpty("tips_msg_10") && "y".equals(params.getString("tips_msg_10"))) {
            // Already confirmed: tips_msg is cleared and the check is skipped.
            params.remove("tips_msg");
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        // Needs pre_wp_list from mesCheckBtUpMoTfPreWp; absent, empty, or an is_ngdeal_wp
        // predecessor skips the check.
        if (row.notExistsOrIsEmpty("pre_wp_list")) {
            return;
        }
        List<DataRowImpl> list = (List<DataRowImpl>) row.getObject("pre_wp_list", List.class);
        if (list.isEmpty()) {
            return;
        }
        if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {// 不良工位不检查
            return;
        }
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
        StringBuilder s = new StringBuilder();
        // At most three lb codes are listed, each followed by a stop sign, and the last sign is
        // trimmed.
        for (int i = 0; i < lbs.size(); i++) {
            if (i == 3) {
                break;
            }
            s.append(lbs.get(i).getString("lb_code") + messageHelper.get("common.stopsign"));
        }

        String s1 = s.substring(0, s.length() - 1);
        // With more than one lb, the bs.msg.3107 text is appended before the comma.
        if (lbs.size() > 1) {
            s1 = s1 + messageHelper.get("bs.msg.3107") + messageHelper.get("common.comma");
        } else {
            s1 = s1 + messageHelper.get("common.comma");
        }
        String msg = messageHelper.getAsFormat("mes.msg.1702", new Object[]{params.getString("awp_code"), s1});
        // Marks the confirmation so a resent request skips this step.
        params.setString("tips_msg_10", "y");
        throw new ClientConfirmException("tips_msg", msg);
    }

    /**
     * 取前工序的工序ID，有工序组时取同组的所有工序
     */
    private List<String> queryPreWps(DataRow params, List<DataRowImpl> list) {
        // Plain predecessor: its own mo_tpwp_id. Grouped: the mo_tpwp_id of every progress row of
        // the group, repeating once per wu row; no rows raises mes.msg.0042.
        List<String> grps = new ArrayList<>();
        DataRow dataRow = list.get(0);
        if (dataRow.notExistsOrIsEmpty("par_wp_grp")) {
            grps.add(dataRow.getString("mo_tpwp_id"));
            return grps;
        }
        String sqlGrp = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs, b.wp_code, b.par_wp_grp\n" + " from bs_mo_prog_wp a\n" + "left join bs_mo_tpwp b on a.org_code = b.org_code\n" + "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" + "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" + "where a.org_code =:org_code and a.mo_code =:mo_code and b.par_wp_grp =:par_wp_grp";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("par_wp_grp", dataRow.getObject("par_wp_grp"));
        DataTable progGrp = masterDaoHelper.select(sqlGrp, temp);
        if (progGrp.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0042", new Object[]{params.getString("aorg_code"), params.getString("amo_code")});
            throw new BusinessException(msg);
        }
        progGrp.forEach(b -> grps.add(b.getString("mo_tpwp_id")));
        return grps;
    }

    /**
     * 「打印备料批次条码」
     * @param params 传入参数，包括：
     *   {@code select_data 选中的行 }{@link DataTable}
     */
    private void printMesMoLbAccLb(DataRow params) {
        // region 打印

        DataTable selectData = params.getObject("select_data", DataTable.class);
        // The first selected acclb_code is always passed; with more than one row all codes also go
        // in acclb_codes.
        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        printParams.setString("acclb_code", selectData.get(0).getString("acclb_code"));
        DataRow mesReslt = null;
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach((b) -> {
                lbs.add(b.getString("acclb_code"));
            });
            printParams.setObject("acclb_codes", lbs);
        }
        mesReslt = mesMoLbService.mesGetMoLbPrintTempAcc(printParams);
        DataTable dsMoLbPrint = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        printDataTable.setTableName("mes_mo_lb_acclb");
        // The template code comes from a_print_temp_code of the print call and drives
        // checkLabelTempData; the final row goes to params.result.
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas", printDataTable);
        params.setObject("result", result);

        // endregion
    }

    /**
     * 「打印条码」
     * @param params 传入参数，包括：
     *   {@code select_data 选中的行 }{@link DataTable}
     */
    private void printMesMoLb(DataRow params) {
        // region 打印

        DataTable selectData = params.getObject("select_data", DataTable.class);
        // The first selected lb_code is always passed; with more than one row all codes also go in
        // lb_codes.
        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        printParams.setString("lb_code", selectData.get(0).getString("lb_code"));
        DataRow mesReslt = null;
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach((b) -> {
                lbs.add(b.getString("lb_code"));
            });
            printParams.setObject("lb_codes", lbs);
        }
        mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);
        DataTable dsMoLbPrint = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        printDataTable.setTableName("mes_mo_lb");
        // The template code from the print call drives checkLabelTempData; the built row is stored
        // as params.result.
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas", printDataTable);
        params.setObject("result", result);

        // endregion
    }

    /**
     * 设置批次带入工序的工单数据
     * @param params 传入参数，包括：
     *   {@code aorg_code 分组织编码 }
     *   {@code amo_code 工单编码 }
     */
    private void setTpWpData(DataRow params) {
        // Check-type-1 bs_mo lookup by aorg_code and amo_code; mo_hd is stored on params and on
        // row, and getMoTfs reads it from row.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("mo_code", params.getString("amo_code"));
        in.setLong("check_type", 1l);
        DataRow moHd = checkHelper.checkData(in);
        params.setObject("mo_hd", moHd);
        params.getObject("row", DataRow.class).setObject("mo_hd", moHd);
    }

    /**
     * 取工单转序数据
     * @param params 传入参数，结果放入{@code motfs}
     */
    private void getMoTfs(DataRow params) {
        // is_del_pl_pt starts as n and becomes y only when a target mo is found.
        params.setObject("is_del_pl_pt", "n");
        // 获取当前在进行中的转序数据
        String sql = "select a.tf_code, a.org_code, a.mo_code, a.prod_code, a.pl_code, a.mtrl_tf_type, a.tf_mo_stat, a.is_rx_bind_k, a.is_rx_bind_c, a.mo_code_t, a.prod_code_t, a.pl_code_t, a.tf_stat, a.btf_user, a.btf_date, a.tf_user, a.tf_date, a.mtool_tf_type, a.post_tf_type, b.pt_code, c.prod_name, c.prod_desc \n" + "  from bs_mo_tf a \n" + "left join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" + "left join vi_bs_prod c on b.prod_code = c.prod_code and b.org_code = c.org_code\n" + "where a.org_code = :org_code and a.mo_code =:mo_code and a.tf_stat = 1";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        // Open transfer rows (tf_stat 1) of the mo.
        DataTable dts = masterDaoHelper.select(sql, temp);
        // 当前无在进行中的转序时，从参数中取转序配置即可
        if (dts.isEmpty()) {
            DataRow row3 = params.getObject("row", DataRow.class);
            DataRow moHd = row3.getObject("mo_hd", DataRow.class);
            String orgCode = moHd.getString("org_code");
            String phaseCode = moHd.getString("phase_code");
            DataRow tempTf = new DataRowImpl();
            // No open transfer: motfs is built from the phase parameters, each 2 by default, with
            // tf_mo_stat 1.
            int mesp0105 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0105", 2);
            int mesp0106 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0106", 2);
            int mesp0107 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0107", 2);
            tempTf.setObject("tf_mo_stat", 1);
            tempTf.setObject("mtrl_tf_type", mesp0105);
            tempTf.setObject("mtool_tf_type", mesp0106);
            tempTf.setObject("post_tf_type", mesp0107);
            // tempTf is stored before it is filled, so later additions appear in motfs.
            params.setObject("motfs", tempTf);
            // mesp0105 2 or 3 also looks for the next mo, starting from the first sched_wps row's
            // wp_pbdate, so getMoSchedWpDatas must have run.
            if ((3 == mesp0105) || (2 == mesp0105)) {
                // 排产计划
                if (params.notExistsOrIsEmpty("sched_wps")) {
                    return;
                }
                DataTable schedWps = params.getObject("sched_wps", DataTable.class);
                DataRow dataRow = schedWps.get(0);
                temp.clear();
                // 有批次取同批次，无批次取下一个排产计划
                if (moHd.existsAndNotEmpty("mo_grp")) {
                    sql = "select a.org_code,a.mo_code \n" + "from bs_mo_sched_wp a \n" + "where a.org_code=:org_code \n" + "and a.wp_pbdate>=:wp_pbdate\n" + "and a.mo_code<>:mo_code";
                    if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
                        sql += " and a.wu_code=:wu_code ";
                        temp.setObject("wu_code", params.getObject("awu_code"));
                    }
                    sql += " and exists (select 1 from bs_mo x \n" + "where a.org_code=x.org_code \n" + "and a.mo_code=x.mo_code and x.mo_grp=:mo_grp " + "and x.mo_stat in(1,5) and x.include_pos =1) order by wp_pbdate";
                    temp.setObject("org_code", moHd.getObject("org_code"));
                    temp.setObject("mo_code", moHd.getObject("mo_code"));
                    temp.setObject("wp_pbdate", dataRow.getObject("wp_pbdate"));
                    temp.setObject("mo_grp", moHd.getObject("mo_grp"));
                    DataTable dts1 = masterDaoHelper.select(sql, temp);
                    if (dts1.isEmpty()) {
                        return;
                    }
                    temp.clear();
                    // The first row, with the earliest wp_pbdate, becomes the bind row of the
                    // target lookup.
                    temp.addAll(dts1.get(0));
                } else {
                    sql = "select a.org_code,a.mo_code \n" + "from bs_mo_sched_wp a\n" + "where a.org_code=:org_code ";
                    if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
                        sql += " and a.wu_code=:wu_code ";
                        temp.setObject("wu_code", params.getObject("awu_code"));
                    }
                    sql += "and a.wp_pbdate>=:wp_pbdate and a.mo_code<>:mo_code \n" + "and exists (select 1 from bs_mo x \n" + "where a.org_code=x.org_code and a.mo_code=x.mo_code \n" + "and x.mo_grp is null and x.mo_stat in(1,5) and x.include_pos =1) " + "order by wp_pbdate ";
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
                // Target mo details are merged into motfs as *_t keys.
                sql = "select a.mo_code mo_code_t,a.prod_code prod_code_t,c.prod_name prod_name_t,\n" + "c.prod_desc prod_desc_t,a.pt_code pt_code_t,d.pl_code pl_code_t  \n" + "from bs_mo a\n" + "left join vi_bs_prod c on a.prod_code = c.prod_code and a.org_code = c.org_code\n" + "left join bs_mo_sched d on d.org_code = a.org_code and d.mo_code = a.mo_code \n" + "where a.org_code =:org_code and a.mo_code =:mo_code ";
                DataRow result = masterDaoHelper.selectOne(sql, temp);
                tempTf.addAll(result);
                if (result.existsAndNotEmpty("mo_code_t")) {
                    params.setObject("is_del_pl_pt", "y");
                }
            }
        } else {
            DataRow dataRow = dts.get(0);
            // An open transfer without mo_code_t is returned as it is.
            if (dataRow.notExistsOrIsEmpty("mo_code_t")) {
                params.setObject("motfs", dataRow);
                return;
            }
            String sql2 = "select a.mo_code mo_code_t,a.prod_code prod_code_t,b.pl_code pl_code_t,\n" + "c.prod_name prod_name_t,c.prod_desc prod_desc_t,a.pt_code pt_code_t\n" + "from bs_mo a\n" + "left join bs_mo_sched b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" + "left join vi_bs_prod c on a.org_code = c.org_code and a.prod_code = c.prod_code\n" + "where a.org_code =:org_code and b.mo_code = :mo_code ";
            temp.clear();
            temp.setObject("org_code", dataRow.getObject("org_code"));
            temp.setObject("mo_code", dataRow.getObject("mo_code_t"));
            // The target mo must exist with a schedule row; otherwise an undefined-column error.
            DataTable mots = masterDaoHelper.select(sql2, temp);
            if (mots.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined", new Object[]{checkHelper.getColumnNameAndValue(temp, new String[]{"org_code", "mo_code"})}));
            }
            DataRow mot = mots.get(0);
            // Only non-blank pt_code_t, prod_name_t and prod_desc_t are copied onto the transfer
            // row.
            BsUtils.copyNotBlankValue(mot, dataRow, new String[]{"pt_code_t", "prod_name_t", "prod_desc_t"});
            params.setObject("motfs", dataRow);
        }
    }

    /**
     * 取工单工序过站进度维护数据
     * @param params 传入参数，结果放入{@code progs}
     */
    private void getMoProgWpDatas(DataRow params) {
        // Progress rows of the step without tf_code, for the given wu unless is_wu is y; no rows
        // raises an error.
        String sql = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs\n" + " from bs_mo_prog_wp a \n" + " left join bs_mo_tpwp b on a.org_code = b.org_code \n" + "and a.mo_code = b.mo_code and a.mo_tpwp_id =b.mo_tpwp_id \n" + "where a.org_code = :org_code and a.mo_code =:mo_code \n" + "and b.wp_code =:wp_code and a.tf_code is null";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));
        if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
            sql += " and a.wu_code =:wu_code ";
            temp.setObject("wu_code", params.getObject("awu_code"));
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            String msg = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("model_name_key.bs_mo_prog_wp")});
            throw new BusinessException(msg);
        }
        params.setObject("progs", dts);
        // With is_wu y and several rows, progs becomes one row: the first row's values with
        // wp_tqty, wp_psqty, wp_ngqty and wp_scqty summed. Example: wu A 10 and wu B 15 give
        // wp_tqty 25.
        if (params.existsAndNotEmpty("is_wu") && "y".equals(params.getString("is_wu"))) {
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
     * 取工单排产计划
     */
    private void getMoSchedWpDatas(DataRow params) {
        // Schedule rows of the step, per wu unless is_wu is y; no rows raises an error.
        String sql = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.p_qty, a.wp_pbdate, a.wp_pedate, a.std_cy, a.person_num, a.is_cancel\n" + " from bs_mo_sched_wp a\n" + "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and  \n" + "a.mo_tpwp_id = b.mo_tpwp_id \n" + "where a.org_code =:org_code and a.mo_code =:mo_code \n" + "and b.wp_code =:wp_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));
        if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
            sql += " and a.wu_code =:wu_code ";
            temp.setObject("wu_code", params.getObject("awu_code"));
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            String msg = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("model_name_key.bs_mo_sched_wp")});
            throw new BusinessException(msg);
        }

        // With is_wu y the first row also gets sum_p_qty, the total p_qty of all rows.
        if (params.existsAndNotEmpty("is_wu") && "y".equals(params.getString("is_wu"))) {
            BigDecimal tempWpTqty = BigDecimal.ZERO;
            for (DataRowImpl b : dts.getRows()) {
                tempWpTqty = NumberUtils.add(tempWpTqty, b.getNumeric("p_qty"));
            }
            dts.get(0).setObject("sum_p_qty", tempWpTqty);
        }

        params.setObject("sched_wps", dts);
    }

    /**
     * 校验参数中是否传入分组织、工单、工序及工作单元编码
     */
    private void checkTpwpDataParams(DataRow params) {
        // Each missing a-prefixed key makes the plain key required instead; wu is checked only
        // when is_wu is not y.
        if (params.notExistsOrIsEmpty("aorg_code")) {
            checkHelper.checkDataRow(params, new String[]{"org_code"}, 5l);
        }
        if (params.notExistsOrIsEmpty("amo_code")) {
            checkHelper.checkDataRow(params, new String[]{"mo_code"}, 5l);
        }
        if (params.notExistsOrIsEmpty("awp_code")) {
            checkHelper.checkDataRow(params, new String[]{"wp_code"}, 5l);
        }
        if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
            if (params.notExistsOrIsEmpty("awu_code")) {
                checkHelper.checkDataRow(params, new String[]{"wu_code"}, 5l);
            }
        }
        // row is created because later steps write into it.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * 「校验工单转序：当前工序存在未过站的条码时，提示用户确认」
     * 最多列出3个条码
     */
    private void mesCheckBtUpMoTfRpho(DataRow params) {
        // 用户已确认过
        if (params.existsAndNotEmpty("tips_msg_9") && "y".equals(params.getString("tips_msg_9"))) {
            params.remove("tips_msg");
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow phaseHd = row.getObject("phase_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataTable dts = null;
        // phase_type 5 checks merge records in mas_rp_hd; other phases check lbs at this step with
        // wp_rs 0 and positive quantity. mo_tpwp_id comes from getBtWpInvestData.
        if (5 == phaseHd.getInt("phase_type")) {
            String sql = "select lb_code from mas_rp_hd where lb_merge_stat =1 and org_code = :org_code \n" + "and mo_code =:mo_code and merge_tpwp_id =:merge_tpwp_id  ";
            temp.setObject("merge_tpwp_id", params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql, temp);
        } else {
            String sql = "select lb_code from mes_mo_lb  where org_code =:org_code \n" + "and mo_code =:mo_code and mo_tpwp_id = :mo_tpwp_id and wp_rs = 0  and lb_qty > 0";
            temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql, temp);
        }
        if (dts.isEmpty()) {
            return;
        }
        StringBuilder s = new StringBuilder();
        // At most three codes; bs.msg.3107 is appended only when more than three exist.
        for (int i = 0; i < dts.size() && i != 3; i++) {
            s.append(dts.get(i).getString("lb_code") + messageHelper.get("common.stopsign"));
        }
        String s1 = s.substring(0, s.length() - 1);
        if (dts.size() > 3) {
            s1 = s1 + messageHelper.get("bs.msg.3107");
        }
        String msg = messageHelper.getAsFormat("mes.msg.0985", new Object[]{s1});
        params.setString("tips_msg_9", "y");
        throw new ClientConfirmException("tips_msg", msg);
    }

    /**
     * 「校验工单转序的前工序」
     * @param params 传入参数，包括：
     *   {@code row 为了方便数据传递}{@link DataRow}
     *             <p> {@code pre_wp_list 前工序列表}{@link List<DataRowImpl>}
     */
    private void mesCheckBtUpMoTfAllPreWp(DataRow params) {
        // region 1.无转序状态或转序状态为2时，不触发

        if (params.notExistsOrIsEmpty("tf_mo_stat")) {
            // Runs only when tf_mo_stat is present and not 2.
            return;
        }
        if (2 == params.getInt("tf_mo_stat")) {
            return;
        }

        // endregion

        // region 2.无前工序列表或前工序为不良处理工序时，不触发

        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("pre_wp_list")) {
            return;
        }
        List<DataRowImpl> list = (List<DataRowImpl>) row.getObject("pre_wp_list", List.class);
        // An is_ngdeal_wp predecessor is skipped; an empty list reaches the loop, which returns at
        // once.
        if (!list.isEmpty() && "y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            return;
        }
        List<String> preWps = new ArrayList<>();
        // pre_wps is a shared list the loop fills with the codes that block the transfer.
        row.setString("stop_pre_wp", "y");
        row.setObject("pre_wps", preWps);

        // endregion

        // region 3.逐个校验前工序

        mesCheckBtUpMoTfAllPreWpFor(params, list);

        // endregion
    }

    /**
     * 检查工单转进所有前置工序是否转进
     * @param list
     */
    private void mesCheckBtUpMoTfAllPreWpFor(DataRow params, List<DataRowImpl> list) {
        if (list.isEmpty()) {
            return;
        }
        AtomicBoolean flag = new AtomicBoolean(false);
        DataRow row =  params.getObject("row", DataRow.class);
        // bs_mo_prog_wps holds the non-cancelled progress rows stored by mesCheckBtUpMoTfPreWpOne.
        DataTable progWps = row.getObject("bs_mo_prog_wps", DataTable.class);
        //前置工序集合
        List<String> preWps = (List<String>)row.getObject("pre_wps", List.class);
        AtomicInteger counts = new AtomicInteger(0);
        List<String> wps = new ArrayList<>();
        // Progress rows of the first predecessor step.
        List<DataRowImpl> preWp = progWps.stream().filter(b ->list.get(0).getString("wp_code").equals(b.getString("wp_code"))).collect(Collectors.toList());
        // Plain predecessor: any row in wp_stat 4 passes; otherwise, if tf_mo_stat is 1, an error
        // lists up to three codes.
        if (preWp.get(0).notExistsOrIsEmpty("par_wp_grp")) {
            preWp.forEach(b -> {
                if (!preWps.contains(b.getString("wp_code"))) {
                    preWps.add(b.getString("wp_code"));
                }
                if (4 == b.getInt("wp_stat")) {
                    counts.addAndGet(1);
                }
            });
            if (counts.get() > 0) {
                return;
            }
            if (1 ==  params.getInt("tf_mo_stat")) {
                flag.set(true);
            }
            if (flag.get()) {
                StringBuilder preWpmsg = new StringBuilder();
                for (int i =0 ; i < preWps.size(); i++) {
                    if (!wps.contains(preWps.get(i))) {
                        if (wps.size() == 3) {
                            break;
                        }
                        wps.add(preWps.get(i));
                        preWpmsg.append(preWps.get(i) + messageHelper.get("common.stopsign"));
                    }
                }
                String names =  preWpmsg.substring(0, preWpmsg.length() - 1);
                String msg = messageHelper.getAsFormat("mes.msg.0984",new Object[]{names,params.getString("awp_code")});
                throw new BusinessException(msg);
            }
            return;
        }
        //前置是工序组
        List<DataRowImpl> preWpGrp = progWps.stream().filter(b ->preWp.get(0).getString("par_wp_grp").equals(b.getString("par_wp_grp"))).collect(Collectors.toList());
        List<String> wpTemps = new ArrayList<>();
        List<String> wpTemps1 = new ArrayList<>();
        //工序组类型为1时，组内工序须全部为状态4
        if (1 == preWp.get(0).getInt("par_wp_grp_type")) {
            // Type 1: counts distinct member codes in state 4 and fails when that differs from the
            // number of distinct member codes. Example: A in 4, B in 2 gives 1 of 2 and fails.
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
            if (counts.get() != wpTemps.size()) {//组内工序未全部为状态4时
                if (1 ==  params.getInt("tf_mo_stat")) {
                    flag.set(true);
                }
            }
        }
        //工序组类型为2时，组内至少一道工序为状态4
        if (2 == preWp.get(0).getInt("par_wp_grp_type")) {
            // Type 2: any member row in state 4 passes.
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
                if (1 ==  params.getInt("tf_mo_stat")) {
                    flag.set(true);
                }
            }
        }

        // Codes can repeat in preWps; the loop lists each once, stopping at three.
        if (flag.get()) {
            StringBuilder preWpmsg = new StringBuilder();
            for (int i =0 ; i < preWps.size(); i++) {
                if (!wps.contains(preWps.get(i))) {
                    if (wps.size() == 3) {
                        break;
                    }
                    wps.add(preWps.get(i));
                    preWpmsg.append(preWps.get(i) + messageHelper.get("common.stopsign"));
                }
            }
            String names =  preWpmsg.substring(0, preWpmsg.length() - 1);
            String msg = messageHelper.getAsFormat("mes.msg.0984",new Object[]{names,params.getString("awp_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查工单转进工序质检结果
     * @param params
     */
    private void mesCheckBtUpMoTfWpRs(DataRow params) {
        //工作单元下存在 wp_rs = 99 的批次时报错
        String sql = "select 1 from mes_mo_lb where org_code = :org_code and mo_code =:mo_code \n" +
                "and mo_tpwp_id =:mo_tpwp_id and wu_code =:wu_code and wp_rs = 99";
        // Any lb at this step and wu with wp_rs 99 stops the chain.
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("wu_code", params.getObject("awu_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
        if (masterDaoHelper.hasData(sql, temp)) {
            String name =  columnMapHelper.getColumnValueName("wp_rs",99);
            String msg = messageHelper.getAsFormat("mes.msg.0982",new Object[]{params.getObject("awp_code"),params.getObject("awu_code"),name});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查不良品处理单
     * @param params
     */
    private void mesCheckBtUpMoTfSdcl(DataRow params) {
        //存在 sdcl_stat 为 1、2 的不良品处理单时报错，最多列出3个
        String sql = "select global_id,sdcl_code,cl_code,sdcl_stat from mes_mo_sdcl where org_code = :org_code and mo_code =:mo_code \n" +
                "and qc_mo_tpwp_id =:mo_tpwp_id and sdcl_stat in (1,2)";
        // sdcl rows of this QC step with sdcl_stat 1 or 2 stop it; up to three cl_codes are
        // listed.
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
        DataTable dts =  masterDaoHelper.select(sql,temp);
        if (dts.isNotEmpty()) {
            StringBuilder s = new StringBuilder();
            for (int i =0 ; i < dts.size(); i++) {
                if (i == 3) {
                    break;
                }
                DataRow dataRow = dts.get(i);
                s.append(dataRow.getString("cl_code") + messageHelper.get("common.stopsign"));
            }
            String  tempSdcl = s.substring(0, s.length() - 1);
            String msg = messageHelper.getAsFormat("mes.msg.0983",new Object[]{params.getString("awp_code"),params.getString("awu_code"),tempSdcl});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查上一工序工序是否转出
     * @param params
     */
    private void mesCheckBtUpMoTfPreWp(DataRow params) {
        //单据头数据
        String orgCode = params.getString("aorg_code");
        String moCode = params.getString("amo_code");
        String wpCode = params.getString("awp_code");
        // 查询批次上线工单的所有工序
        List<DataRowImpl> bsMoTpwpForms = mesLbScanCheckService.getWpList(orgCode, moCode);
        // 查询批次上线工单的工艺结构所有工序
        List<DataRowImpl> tpstruList = mesLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setObject("mo_code", moCode);
        bsMoTpwpDataRow.setObject("wp_code", wpCode);
        bsMoTpwpDataRow.setObject("org_code", orgCode);
        //查询前置工序
        DataTable list = disForPreWp(bsMoTpwpDataRow);
        // No predecessor or an is_ngdeal_wp one: nothing to check.
        if (list.isEmpty()) {
            return;
        }
        if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            return;
        }
        DataRow row =  params.getObject("row", DataRow.class);
        // The lists are kept on row for the later steps.
        row.setObject("bs_mo_tpwp_forms",bsMoTpwpForms);
        row.setObject("tpstru_list",tpstruList);
        row.setObject("pre_wp_list",list.getRows());
        mesCheckBtUpMoTfPreWpOne(params,list.getRows());
    }

    /**
     * 判断前置工序
     * @param params
     * @return
     */
    private DataTable disForPreWp(DataRow params) {

        // Check-type-4609 lookup of the step.
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", params.getString("org_code"));
        bsMoTpwpDataRow.setString("mo_code", params.getString("mo_code"));
        bsMoTpwpDataRow.setString("wp_code", params.getString("wp_code"));
        bsMoTpwpDataRow.setLong("check_type", 4609L);
        bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

        // 如果是工序组，取数据
        if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
            // Grouped step: the group's lowest-seq member replaces it as the start of the search.
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", params.getString("org_code"));
            dataRow.setString("mo_code", params.getString("mo_code"));
            dataRow.setString("par_wp_grp", bsMoTpwpDataRow.getString("par_wp_grp"));
            String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                    " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp order by seq";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                bsMoTpwpDataRow = dataTable.get(0);
            }
        }
        // Predecessors from structure rows of the start wp_code, limited to is_clct_wp y and
        // is_ngdeal_wp n steps.
        String sql = "select pretp.mo_tpwp_id, pretp.org_code, pretp.mo_code, pretp.tp_code, pretp.tp_seq, pretp.wp_code, pretp.seq, pretp.is_clct_wp, pretp.is_ngdeal_wp, pretp.is_bat_exec, pretp.is_rex_bat, pretp.is_tf_lb, pretp.is_bat_qc, pretp.cl_lev_type, pretp.lbwp_dpart_type, pretp.is_retest, pretp.is_rnd_wp_type, pretp.rnd_wp_type, pretp.rnd_wp_nu, pretp.rnd_wp_de, pretp.rnd_ctl_type, pretp.is_auto_rp, pretp.bat_qc_rnd_type, pretp.wrule_code, pretp.rework_tp_code, pretp.par_wp_grp, pretp.par_wp_grp_type, pretp.lbcre_type, pretp.new_lbtype_code, pretp.lb_stdqty, pretp.lbrule_code, pretp.olbrule_code, pretp.label_temp_code, pretp.is_pspl_fst, pretp.remark, pretp.wp_work_type, pretp.is_auto_scrap, pretp.rp_scrap_times\n" +
                " from bs_mo_tpstru t\n" +
                " left join bs_mo_tpwp tp on tp.org_code = t.org_code and tp.mo_code = t.mo_code and tp.wp_code = t.wp_code\n" +
                " left join bs_mo_tpwp pretp on pretp.org_code = t.org_code and pretp.mo_code = t.mo_code and pretp.wp_code = t.pre_wp_code\n" +
                " where t.org_code =:org_code and t.mo_code =:mo_code and t.wp_code =:wp_code and pretp.is_clct_wp = 'y' and pretp.is_ngdeal_wp = 'n' ";
        DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
        if (dataTable.isEmpty()) {
            return new DataTable();
        }
        DataRow dataRow = dataTable.get(0);
        // If the first predecessor has is_rnd_wp_type 2 the search repeats from it, skipping such
        // steps. Example: A → R (type 2) → B, asked for B, returns A.
        if (2 == dataRow.getInt("is_rnd_wp_type")) {
            String wpCode = dataRow.getString("wp_code");
            bsMoTpwpDataRow.setString("wp_code", wpCode);
            return disForPreWp(bsMoTpwpDataRow);
        }
        return dataTable;
    }

    /**
     * 检查上一工序工序是否转出
     * @param params
     * @param list
     */
    private void mesCheckBtUpMoTfPreWpOne(DataRow params,List<DataRowImpl> list) {
        DataRow row =  params.getObject("row", DataRow.class);
        DataRow dataRow = list.get(0);

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", dataRow.getObject("wp_code"));
        // temp carries wp_code but the SQL does not use it, so progs holds every non-cancelled
        // progress row of the mo; it is kept on row for the later loop.
        String sql = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs, b.wp_code, b.par_wp_grp, b.par_wp_grp_type\n" +
                " from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code\n" +
                "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
                "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_cancel ='n'";
        DataTable progs = masterDaoHelper.select(sql, temp);
        row.setObject("bs_mo_prog_wps",progs);
        if (progs.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0042",new Object[]{params.getString("aorg_code"),params.getString("amo_code")});
            throw new BusinessException(msg);
        }
        //根据前置工序取进度中的工序
        List<DataRowImpl> progWps = progs.stream().filter(b ->b.getString("wp_code").equals(dataRow.getString("wp_code"))).collect(Collectors.toList());
        if (progWps.isEmpty()) {
            return;
        }
        // Plain predecessor: any row in state 4 or 5 clears flag1; the first failing row's message
        // is kept.
        AtomicBoolean flag1 = new AtomicBoolean(true);
        StringBuilder s1 = new StringBuilder();
        progWps.forEach(b ->{

            if (b.notExistsOrIsEmpty("par_wp_grp")) {
                if (5 == b.getInt("wp_stat") || 4 == b.getInt("wp_stat")) {
                    flag1.set(false);
                } else {
                    String name = columnMapHelper.getColumnValueName("wp_stat",b.getInt("wp_stat"));
                    String msg1 =  messageHelper.getAsFormat("mes.msg.0981",new Object[]{b.getString("wp_code"),name});
                    if (s1.toString().length() > 0) {
                        // return only skips this row inside forEach, keeping the first message.
                        return;
                    }
                    s1.append(msg1);
                }
            }
        });

        //非工序组
        if (progWps.get(0).notExistsOrIsEmpty("par_wp_grp")) {
            // A plain predecessor fails only when no row passed.
            if (flag1.get()) {
                if (s1.toString().length() > 0) {
                    throw new BusinessException(s1.toString());
                }
            }
            return;
        } else {
            String parWpGrp = progWps.get(0).getString("par_wp_grp");
            List<DataRowImpl> progGrp = progs.stream().filter(b ->parWpGrp.equals(b.getString("par_wp_grp"))).collect(Collectors.toList());
            List<DataRow> preWps = new ArrayList<>();
            StringBuilder msgs = new StringBuilder();
            StringBuilder msgVals = new StringBuilder();
            AtomicBoolean flag = new AtomicBoolean(false);
            List<String> wpStopSuccess1 = new ArrayList<>();
            List<String> wpStopSuccess2 = new ArrayList<>();
            //1表示组中所有工序都必须是5或者4，否则提示错误
            if (1 == progWps.get(0).getInt("par_wp_grp_type")) {
                // Type 1: every distinct member code needs a row in state 4 or 5.
                progGrp.forEach(b -> {
                    if (!wpStopSuccess2.contains(b.getString("wp_code"))) {
                        wpStopSuccess2.add(b.getString("wp_code"));
                    }
                    if (5 == b.getInt("wp_stat") || 4 == b.getInt("wp_stat") ) {
                        if (!wpStopSuccess1.contains(b.getString("wp_code"))) {
                            wpStopSuccess1.add(b.getString("wp_code"));
                        }
                    } else {
                        preWps.add(b);
                    }
                });
                if (wpStopSuccess1.size() != wpStopSuccess2.size()) {
                    flag.set(true);
                }
            }
            //2表示组中至少有一道工序是5或者4，否则提示错误
            if (2 == progWps.get(0).getInt("par_wp_grp_type")) {
                // Type 2: at least one member row in state 4 or 5.
                progGrp.forEach(b -> {
                    if (5 == b.getInt("wp_stat") || 4 == b.getInt("wp_stat")) {
                        if (!wpStopSuccess1.contains(b.getString("wp_code"))) {
                            wpStopSuccess1.add(b.getString("wp_code"));
                        }
                    } else {
                        preWps.add(b);
                    }
                });
                if (wpStopSuccess1.size() == 0) {
                    flag.set(true);
                }
            }
            List<String> wps = new ArrayList<>();
            if (flag.get ()){
                // Lists up to three failing codes with their state names, skipping codes that also
                // have a passing row.
                for (int i = 0 ; i< preWps.size() ; i++) {
                    //前置工序中已经做过一次,跳过,不报错.
                    if (!wps.contains(preWps.get(i).getString("wp_code")) && !wpStopSuccess1.contains(preWps.get(i).getString("wp_code"))) {
                        if (wps.size() == 3) {
                            break;
                        }
                        wps.add(preWps.get(i).getString("wp_code"));
                        msgs.append(preWps.get(i).getString("wp_code")  + messageHelper.get("common.stopsign"));
                        String value = columnMapHelper.getColumnValueName("wp_stat",preWps.get(i).getInt("wp_stat"));
                        msgVals.append(value  + messageHelper.get("common.stopsign"));
                    }
                }
                String names = msgs.substring(0, msgs.length() - 1);
                String nameVals = msgVals.substring(0, msgVals.length() - 1);
                String msg = messageHelper.getAsFormat("mes.msg.0981",new Object[]{names,nameVals});
                throw new BusinessException(msg);
            }

        }
    }

    /**
     * 检查工序可用状态
     * @param params
     */
    private void mesCheckBtUpMoTfWp(DataRow params) {
        // Loads the step's progress rows first; then, for the given wu only, each row must be in
        // wp_stat 2 or 3 and the step must not be is_ngdeal_wp.
        getBtWpInvestData(params);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable moProgWps = row.getObject("mo_prog_wps", DataTable.class);
        if (params.notExistsOrIsEmpty("awu_code")) return;
        String awuCode = params.getString("awu_code");
        List<DataRowImpl> list = moProgWps.stream().filter(b -> awuCode.equals(b.getString("wu_code"))).collect(Collectors.toList());
        if (list.isEmpty()) {
            return;
        }
        list.forEach(b -> {
            if (b.getInt("wp_stat") != 2 && b.getInt("wp_stat") != 3) {
                String name = columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
                String msg = messageHelper.getAsFormat("mes.msg.1792", new Object[]{params.getString("amo_code"), params.getString("awp_code"), awuCode, name});
                throw new BusinessException(msg);
            } else if ("y".equals(b.getString("is_ngdeal_wp"))) {
                String msg = messageHelper.getAsFormat("bs.msg.0942", new Object[]{params.getString("awp_code")});
                throw new BusinessException(msg);
            }
        });
    }

    /**
     * 检查工单可用状态
     * @param params
     */
    private void mesCheckBtUpMoTfMo(DataRow params) {
        // Loads mo_hd and phase_hd into row for later steps and requires cal_res_type 2.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("mo_code", params.getString("amo_code"));
        in.setLong("check_type", 1L);
        DataRow moHd = checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("mo_hd", moHd);
        // in is reused; only the keys set here differ from the mo lookup.
        in.setString("model_code", "bs_phase");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("phase_code", moHd.getString("phase_code"));
        in.setLong("check_type", 1L);
        DataRow phaseHd = checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("phase_hd", phaseHd);
        if (2 != moHd.getInt("cal_res_type")) {
            String name = columnMapHelper.getColumnValueName("cal_res_type", moHd.getInt("cal_res_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0561", new Object[]{moHd.getString("mo_code"),name});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查入参
     * @param params
     */
    private void mesCheckBtUpMoTfParams(DataRow params) {
//        aorg_code=机构
//        amo_code=工单号
//        awp_code=工序号
//        awu_code=工作单元
//        row（临时表1）
        if (params.notExistsOrIsEmpty("aorg_code")) checkHelper.checkDataRow(params, new String[]{"org_code"}, 3L);
        // Each missing a-prefixed key makes the plain key required; row is created for later
        // steps.
        if (params.notExistsOrIsEmpty("amo_code")) checkHelper.checkDataRow(params, new String[]{"mo_code"}, 3L);
        if (params.notExistsOrIsEmpty("awp_code")) checkHelper.checkDataRow(params, new String[]{"wp_code"}, 3L);
        if (params.notExistsOrIsEmpty("awu_code")) checkHelper.checkDataRow(params, new String[]{"wu_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) params.setObject("row", new DataRowImpl());
    }

    /**
     * <p>间歇加工流程配置获取</p>
     */
    private void getBtWpInvestData(DataRow params) {
        // 检索工序信息
        DataRow in = new DataRowImpl();
        // Check-type-1 bs_wp lookup, stored as wp_hd.
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("wp_code", params.getString("awp_code"));
        in.setLong("check_type", 1L);
        DataRow wpHd = this.checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("wp_hd", wpHd);
        // 检索生产订单工艺路线
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));
        // Progress rows of the step that are not cancelled and either have no tf_code or are in
        // state 4; none raises mes.msg.0042.
        String sql = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, "
                + "a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, "
                + "a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, "
                + "a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs,"
                + " b.is_ngdeal_wp, b.wp_code\n"
                + " from bs_mo_prog_wp a\n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code\n"
                + "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n"
                + "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n"
                + "where (a.tf_code is null or a.wp_stat = 4) and a.org_code =:org_code and a.mo_code =:mo_code\n"
                + "and b.wp_code =:wp_code  and a.is_cancel ='n'";
        DataTable progWps = this.masterDaoHelper.select(sql, temp);
        if (progWps.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0042", new Object[]{params.getString("aorg_code"), params.getString("amo_code")});
            throw new BusinessException(msg);
        }
        params.getObject("row", DataRow.class).setObject("mo_prog_wps", progWps);
        // 获取对应工序
        DataRow row9 = params.getObject("row", DataRow.class);
        DataTable moProgWps = row9.getObject("mo_prog_wps", DataTable.class);
        List<DataRowImpl> wps = moProgWps.stream().filter(b -> params.getString("awp_code").equals(b.getString("wp_code"))).collect(Collectors.toList());
        // The first row's mo_tpwp_id goes into params for the checks that follow.
        params.setObject("mo_tpwp_id", wps.get(0).getObject("mo_tpwp_id"));
    }

    /**
     * 添加合并的子批到主批中
     *
     * @param mesMoSdclDataRow 子批合并单主档
     */
    private void updateSdclMesMoLb(DataRow mesMoSdclDataRow) {
        // Each detail contributes ext_lb_code when set, otherwise lb_code; duplicates collapse in
        // the set.
        DataTable mesMoSdclDtDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        Set<String> sdclLbCodes = mesMoSdclDtDataTable.stream().map(obj -> {
            if (obj.existsAndNotEmpty("ext_lb_code")) {
                return obj.getString("ext_lb_code");
            }
            return obj.getString("lb_code");
        }).collect(Collectors.toSet());
        List<String> lbCodeList = new ArrayList<>(sdclLbCodes);
        // Codes are queried in chunks of 500. Example: 1200 codes run as 500, 500 and 200.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        String sql = "select org_code, mo_code, lb_code, is_sdcl, tmp_lb_grp, lbtype_code, sd_cl_user, is_cpx_pack " +
                "from mes_mo_lb\n" +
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
            DataTable temp = this.masterDaoHelper.select(sql, dataRow);
            dataTable.addRows(temp.getRows());
        }
        if (dataTable.isEmpty()) {
            return;
        }
        // is_cpx_pack rows also pull same-code rows from other mos (first lbtype only, wp_rs 1,
        // is_tf_lb n).
        List<DataRow> temp = dataTable.stream()
                .filter(mesMoLb -> "y".equals(mesMoLb.getString("is_cpx_pack"))).collect(Collectors.toList());
        if (temp.size() > 0) {
            lbCodeList = temp.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList());
            Set<String> lbtypeCodeSet = temp.stream().map(lb -> lb.getString("lbtype_code")).collect(Collectors.toSet());
            List<String> lbtypeCodeList = new ArrayList<>(lbtypeCodeSet);
            DataRow in = DataRowImpl.create();
            in.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            in.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            in.setObject("lb_code", lbCodeList);
            in.setString("lbtype_code", lbtypeCodeList.get(0));
            String mesMoLbSql = "select org_code, mo_code, lb_code, is_sdcl, sd_cl_user, tmp_lb_grp from mes_mo_lb\n" +
                    " where org_code =:org_code and mo_code !=:mo_code and lb_code in (:lb_code) and lbtype_code =:lbtype_code and " +
                    "wp_rs = 1 and is_cpx_pack = 'y' and is_tf_lb = 'n'";
            DataTable otherDataTable = this.masterDaoHelper.select(mesMoLbSql, in);
            if (otherDataTable.isNotEmpty()) {
                dataTable.addRows(otherDataTable.getRows());
            }
        }
        // Every found row gets is_sdcl y, the current user and server time, and tmp_lb_grp set to
        // the sdcl_code; old_ keys carry the values read.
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
            updateMesMoLb.setString("sd_cl_user", this.requestHelper.getUser().getUserCode());
            updateMesMoLb.setDate("sd_cl_date", this.masterDaoHelper.getServerDateTime());
            updateMesMoLb.setString("tmp_lb_grp", mesMoSdclDataRow.getString("sdcl_code"));
            updateList.add(updateMesMoLb);
        }
        if (updateList.size() > 0) {
            this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
        }
    }

    /**
     * 获取合并工序后工序
     *
     * @param moTpwpId    当前工序ID
     * @param struList 工序步骤
     * @return 后工序
     */
    private DataRow getAfterBsMoTpwp(String moTpwpId, List<DataRowImpl> struList) {

        // Returns the first is_ngdeal_wp n step of a structure row whose prev_bs_mo_tpwp has this
        // mo_tpwp_id; null if none.
        for (DataRow bsMoTpstruDataRow : struList) {
            if (!bsMoTpstruDataRow.existsAndNotEmpty("prev_bs_mo_tpwp")) {
                continue;
            }
            if (moTpwpId.equals(bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp", DataRow.class).getString("mo_tpwp_id"))) {
                DataRow bsMoTpwpDataRow = bsMoTpstruDataRow.getObject("bs_mo_tpwp", DataRow.class);
                if (null == bsMoTpwpDataRow) {
                    continue;
                }
                if ("n".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))) {
                    return bsMoTpwpDataRow;
                }
            }
        }
        return null;
    }

    /**
     * 操作子批合并单批次
     *
     * @param mesMoSdclDataRow 子批合并单主档DatRow
     */
    private void dealSdLbs(DataRow mesMoSdclDataRow) {
        DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        // Codes of the requested details, loaded in chunks of 500 from this mo, within the window,
        // with wp_rs 1.
        List<String> lbCodeList = sdclLbDataTable.stream().map(sdclLb -> sdclLb.getString("lb_code")).collect(Collectors.toList());
        List<List<String>> childList = BsUtils.splitList(lbCodeList, 500);
        List<DataRowImpl> curMesMolbs = new ArrayList<>(sdclLbDataTable.size());
        List<DataRowImpl> otherMesMoLbs = new ArrayList<>();
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        dataRow.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        dataRow.setDate("before_date", mesMoSdclDataRow.getDate("before_date"));
        dataRow.setDate("after_date", mesMoSdclDataRow.getDate("after_date"));
        for (List<String> lbCodes : childList) {
            dataRow.setObject("lb_code", lbCodes);
            String sql = "select lb.lb_code, lb.lb_qty, lb.is_cpx_pack from mes_mo_lb lb\n "
                    + " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.created_date between :before_date and :after_date and lb.wp_rs = 1 and lb.lb_code in (:lb_code)";
            DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                curMesMolbs.addAll(dataTable.getRows());
            }
        }
        // 复合包装批次合并到子批中，需要在其他批次中进行查询
        List<DataRowImpl> cpxPackMesMoLbList = curMesMolbs.stream().filter(curMesMolb -> "y".equals(curMesMolb.getString("is_cpx_pack"))).collect(Collectors.toList());
        if (cpxPackMesMoLbList.size() > 0) {
            List<String> cpxLbCodeList = cpxPackMesMoLbList.stream().map(cpxPackMesMoLb -> cpxPackMesMoLb.getString("lb_code")).collect(Collectors.toList());
            childList = BsUtils.splitList(cpxLbCodeList, 500);
            for (List<String> lbCodes : childList) {
                dataRow.setObject("lb_code", lbCodes);
                String sql = "select lb.lb_code, lb.lb_qty from mes_mo_lb lb\n "
                        + " where lb.org_code =:org_code and lb.mo_code <>:mo_code and lb.lb_code in (:lb_code) and lb.wp_rs = 1";
                DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
                if (dataTable.isNotEmpty()) {
                    otherMesMoLbs.addAll(dataTable.getRows());
                }
            }
            if (otherMesMoLbs.size() > 0) {
                Map<String, List<DataRowImpl>> mesMoLbGrp = otherMesMoLbs.stream().collect(Collectors.groupingBy(mesMoLb -> mesMoLb.getString("lb_code")));
                for (DataRowImpl cpxPackLb : cpxPackMesMoLbList) {
                    if (mesMoLbGrp.containsKey(cpxPackLb.getString("lb_code"))) {
                        List<DataRowImpl> cpxLbList = mesMoLbGrp.get(cpxPackLb.getString("lb_code"));
                        BigDecimal lbQty = cpxPackLb.getNumeric("lb_qty");
                        for (DataRowImpl cpxLb : cpxLbList) {
                            lbQty = NumberUtils.add(lbQty, cpxLb.getNumeric("lb_qty"));
                        }
                        cpxPackLb.setNumeric("lb_qty", lbQty);
                    }
                }
            }
        }
        //验证合并批次是否存在
        if (curMesMolbs.size() != lbCodeList.size()) {
            List<String> existsLbList = curMesMolbs.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            List<String> notExistsLbList = lbCodeList.stream().filter(lbCode -> !existsLbList.contains(lbCode)).collect(Collectors.toList());
            if (notExistsLbList.size() > 0) {
                dataRow.setString("lb_code", notExistsLbList.get(0));
                throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "mo_code", "lb_code"}));
            }
        }

        // 验证合并批次状态
        checkSdLb(mesMoSdclDataRow, curMesMolbs);
        // The QC step's cl_lev_type (copied by setRelationData) picks how the new lb is chosen.
        int clLevType = mesMoSdclDataRow.getInt("cl_lev_type");
        // 选择合并子批成功本为当作当前在制批次
        if (1 == clLevType) {
            // cl_lev_type 1: the first loaded lb becomes new_lb_code and lb_code. cl_lb_type is 2
            // with a mes_mo_tflb row whose lbtype_code differs from new_lbtype_code, else 1, and 3
            // when acclb rows exist.
            mesMoSdclDataRow.setString("new_lb_code", curMesMolbs.get(0).getString("lb_code"));

            String sql = "select 1 from mes_mo_tflb\n" +
                    " where org_code =:org_code and mo_code =:mo_code "
                    + "and created_date between :before_date and :after_date and new_lb_code =:new_lb_code and lbtype_code <> new_lbtype_code";
            if (this.masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                // 转投流程
                mesMoSdclDataRow.setInt("cl_lb_type", 2);
            } else {
                // 正常合并流程
                mesMoSdclDataRow.setInt("cl_lb_type", 1);
            }

            mesMoSdclDataRow.setString("lb_code", curMesMolbs.get(0).getString("lb_code"));

            // 验证当前子批是否依据人数拆分成员工本
            sql = "select 1 from mes_mo_lb_acclb\n" +
                    " where org_code =:org_code and mo_code =:mo_code "
                    + "and created_date between :before_date and :after_date and lb_code =:lb_code";
            if (this.masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                // 员工本合并操作
                mesMoSdclDataRow.setInt("cl_lb_type", 3);
            }

            // 更新每一个合并批次当前子批【qty】
            for (DataRow mesMoSdclLb : sdclLbDataTable.getRows()) {
                // Each detail takes the loaded lb_qty, cpx totals included; every code was
                // verified above.
                List<DataRowImpl> temp = curMesMolbs.stream().filter(mesMoLb -> mesMoLb.getString("lb_code").equals(mesMoSdclLb.getString("lb_code"))).collect(Collectors.toList());
                mesMoSdclLb.setNumeric("lb_qty", temp.get(0).getNumeric("lb_qty"));
            }
        }
        // 选择合并子批成功内码为当作当前在制批次
        else if (2 == clLevType) {
            // 查询合并批次是否转投过，需要查找每一个子批转投后的在制批次
            childList = BsUtils.splitList(lbCodeList, 500);
            // cl_lev_type 2: mes_mo_tflb rows whose new_lb_code is a requested code and whose
            // lbtype_code changed become details, with ext_lb_code set to that code and wp_rs 1.
            List<DataRowImpl> tfLbList = new ArrayList<>(lbCodeList.size());
            for (List<String> grp : childList) {
                dataRow.setObject("lb_code", grp);
                String sqlForInnerLb = "select tf.lb_code, tf.lb_qty, tf.new_lb_code ext_lb_code, 1 wp_rs from mes_mo_tflb tf\n "
                        + " where tf.org_code =:org_code and tf.mo_code =:mo_code "
                        + "and tf.created_date between :before_date and :after_date and tf.new_lb_code in (:lb_code) and tf.lbtype_code <> tf.new_lbtype_code";
                DataTable dataTable = this.masterDaoHelper.select(sqlForInnerLb, dataRow);
                tfLbList.addAll(dataTable.getRows());
            }
            Map<String, List<DataRowImpl>> tfLbGrpByNewLbCode = tfLbList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
            //需要添加到当前子合并批次中的内码，不在合并批次中
            Set<String> curExtLbCodeSet = tfLbGrpByNewLbCode.keySet();
            // 【curLb】为合并前子批数据
            for (DataRowImpl curLb : curMesMolbs) {
                // Inner rows inherit is_cpx_pack and take the outer lb's quantity as new_lb_qty;
                // outer lbs without inner rows are added themselves with new_lb_qty 0.
                if (tfLbGrpByNewLbCode.containsKey(curLb.getString("lb_code"))) {
                    List<DataRowImpl> values = tfLbGrpByNewLbCode.get(curLb.getString("lb_code"));
                    for (DataRowImpl innerLb : values) {
                        innerLb.setString("is_cpx_pack", curLb.getString("is_cpx_pack"));
                        innerLb.setNumeric("new_lb_qty", curLb.getNumeric("lb_qty"));
                    }
                }
                if (!curExtLbCodeSet.contains(curLb.getString("lb_code"))) {
                    // 扩展内码不包含当前子批次
                    curLb.setNumeric("new_lb_qty", BigDecimal.ZERO);
                    tfLbList.add(curLb);
                }
            }
            // 已转投的子本批次合并
            sdclLbDataTable.clear();
            sdclLbDataTable.addRows(tfLbList);
            // 验证转投批次数量
            List<DataRowImpl> temp = sdclLbDataTable.stream()
                    .filter(sdclLbDataRow ->
                            NumberUtils.greater(sdclLbDataRow.getNumeric("new_lb_qty"), BigDecimal.ZERO)
                                    && NumberUtils.greater(sdclLbDataRow.getNumeric("lb_qty"), sdclLbDataRow.getNumeric("new_lb_qty")))
                    .collect(Collectors.toList());
            // An inner quantity above its positive outer new_lb_qty fails. Example: outer 50,
            // inner 60 raises mes.msg.1131.
            if (temp.size() > 0) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1131", new Object[]{temp.get(0).getString("lb_code")}));
            }
            // 查询复合子批数据所在其他合并数据
            temp = sdclLbDataTable.stream().filter(sdclLb -> "y".equals(sdclLb.getString("is_cpx_pack"))).collect(Collectors.toList());
            // cpx inner rows also pull mes_mo_tflb rows from other mos that share the same outer
            // codes.
            if (temp.size() > 0) {
                Set<String> extLbCodeSet = temp.stream().map(sdclLb -> sdclLb.getString("ext_lb_code")).collect(Collectors.toSet());
                childList = BsUtils.splitList(new ArrayList<>(extLbCodeSet), 500);
                String sqlForInnerLb = "select tf.lb_code, tf.lb_qty, tf.new_lb_code ext_lb_code from mes_mo_tflb tf\n "
                        + " where tf.org_code =:org_code and tf.mo_code !=:mo_code and tf.new_lb_code in (:lb_code) and tf.lbtype_code <> tf.new_lbtype_code";
                List<DataRowImpl> cpxPackTfLbList = new ArrayList<>(lbCodeList.size());
                for (List<String> grp : childList) {
                    dataRow.setObject("lb_code", grp);
                    DataTable otherSdclLbDataTable = this.masterDaoHelper.select(sqlForInnerLb, dataRow);
                    if (otherSdclLbDataTable.isNotEmpty()) {
                        cpxPackTfLbList.addAll(otherSdclLbDataTable.getRows());
                    }
                }
                tfLbGrpByNewLbCode = cpxPackTfLbList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
                for (DataRowImpl curLb : curMesMolbs) {
                    if (tfLbGrpByNewLbCode.containsKey(curLb.getString("lb_code"))) {
                        List<DataRowImpl> values = tfLbGrpByNewLbCode.get(curLb.getString("lb_code"));
                        for (DataRowImpl innerLb : values) {
                            innerLb.setString("is_cpx_pack", curLb.getString("is_cpx_pack"));
                            innerLb.setNumeric("new_lb_qty", curLb.getNumeric("lb_qty"));
                        }
                    }
                }
                sdclLbDataTable.addRows(cpxPackTfLbList);
            }
            //更新数据
            mesMoSdclDataRow.setObject("sdcl_dts", sdclLbDataTable);
            temp = sdclLbDataTable.stream()
                    .filter(sdclLbDataRow -> NumberUtils.greater(sdclLbDataRow.getNumeric("new_lb_qty"), BigDecimal.ZERO))
                    .collect(Collectors.toList());
            // The first row with positive new_lb_qty supplies new_lb_code and lb_code, with
            // cl_lb_type set by the same 2/1/3 rule; no such row gives cl_lb_type 1.
            if (temp.size() > 0) {
                mesMoSdclDataRow.setString("new_lb_code", temp.get(0).getString("lb_code"));
                String sql = "select 1 from mes_mo_tflb\n " +
                        "where org_code =:org_code and mo_code =:mo_code "
                        + " and created_date between :before_date and :after_date and new_lb_code =:new_lb_code and lbtype_code <> new_lbtype_code";
                // 验证合并子批是否转投,1-人为操作，2-转投
                if (this.masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                    mesMoSdclDataRow.setInt("cl_lb_type", 2);
                } else {
                    mesMoSdclDataRow.setInt("cl_lb_type", 1);
                }
                mesMoSdclDataRow.setString("lb_code", temp.get(0).getString("lb_code"));
                // 验证当前合并批次是否依据人数拆分成员工本
                sql = "select 1 from mes_mo_lb_acclb\n" +
                        " where org_code =:org_code and mo_code =:mo_code "
                        + "and created_date between :before_date and :after_date and lb_code =:lb_code";
                if (this.masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                    mesMoSdclDataRow.setInt("cl_lb_type", 3);
                }
            } else {
                mesMoSdclDataRow.setInt("cl_lb_type", 1);
            }
        }
        // Details get sdcl_code, org, mo and the mo's sku; the header lb_qty is their sum.
        BigDecimal totalLbQty = BigDecimal.ZERO;
        for (DataRow mesMoSdclLb : sdclLbDataTable.getRows()) {
            mesMoSdclLb.setString("sdcl_code", mesMoSdclDataRow.getString("sdcl_code"));
            mesMoSdclLb.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            mesMoSdclLb.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            mesMoSdclLb.setString("sku_code", mesMoSdclDataRow.getString("prod_sku_code"));
            totalLbQty = NumberUtils.add(totalLbQty, mesMoSdclLb.getNumeric("lb_qty"));
        }
        mesMoSdclDataRow.setNumeric("lb_qty", totalLbQty);
        // 增加合并子批接口
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesLbSdclCheckForApi(mesMoSdclDataRow));

        // The rows go into mes_mo_sdcl_lb, then, with lbcl_rs, ng_deal_type, clscrap_qty and
        // spin_qty zeroed, into mes_mo_sdcl_flb; the zeroed keys stay on them.
        this.masterDaoHelper.insertTable("mes_mo_sdcl_lb", sdclLbDataTable);
        for (DataRow sdclLb : sdclLbDataTable.getRows()) {
            sdclLb.setInt("lbcl_rs", 0);
            sdclLb.setInt("ng_deal_type", 0);
            sdclLb.setNumeric("clscrap_qty", BigDecimal.ZERO);
            sdclLb.setNumeric("spin_qty", BigDecimal.ZERO);
        }
        this.masterDaoHelper.insertTable("mes_mo_sdcl_flb", sdclLbDataTable);

        // 质检
        if (this.grantHelper.enableQc()) {
            // sendQcs sets cl_code, is_sts_qc and is_audit on the header before sdcl inserts it.
            sendQcs(mesMoSdclDataRow);
        }

    }

    /**
     * Runs the label scan checks for the sdcl labels against the qc work process.
     * @param mesMoSdclDataRow
     * @param allMesMolbs
     */
    private void checkSdLb(DataRow mesMoSdclDataRow, List<DataRowImpl> allMesMolbs) {
        // Builds a wp_type 8 context at the QC step with the loaded lbs and lets
        // mesLbScanCheckService.check validate them.
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        mesWpContext.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        mesWpContext.setString("wp_code", mesMoSdclDataRow.getString("qc_wp_code"));
        mesWpContext.setInt("wp_type", 8);
        mesWpContext.setString("is_lbwp_by_grp", "n");
        DataTable curLbs = new DataTable();
        curLbs.addRows(allMesMolbs);
        mesWpContext.setObject("cur_lbs", curLbs);
        long startTime = System.currentTimeMillis();
        mesLbScanCheckService.check(mesWpContext);
        long endTime = System.currentTimeMillis();
        logger.info("--------------- sdcl check --------" + (endTime - startTime));
    }

    /**
     * Builds one lpns row per detail (lpn and ext_seq both lb_code, ext_lpn ext_lb_code, lotno
     * from the mo) with lau_type 7, then checks and saves the inspection.
     */
    private void sendQcs(DataRow mesMoSdclDataRow) {
        mesMoSdclDataRow.setInt("lau_type", 7);
        mesMoSdclDataRow.setString("sd_trx_code", mesMoSdclDataRow.getString("mo_code"));
        DataTable mesMoSdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        DataTable lpns = new DataTable();
        for (DataRow mesMoSdclLbDataRow : mesMoSdclLbDataTable.getRows()) {
            DataRowImpl bsLpnStockDto = new DataRowImpl();
            bsLpnStockDto.setString("lpn", mesMoSdclLbDataRow.getString("lb_code"));
            bsLpnStockDto.setString("ext_seq", mesMoSdclLbDataRow.getString("lb_code"));
            bsLpnStockDto.setNumeric("lpn_qty", mesMoSdclLbDataRow.getNumeric("lb_qty"));
            bsLpnStockDto.setString("ext_lpn", mesMoSdclLbDataRow.getString("ext_lb_code"));
            bsLpnStockDto.setString("lotno", mesMoSdclDataRow.getString("prod_lotno"));
            bsLpnStockDto.setString("sku_code", mesMoSdclLbDataRow.getString("sku_code"));
            lpns.add(bsLpnStockDto);
        }
        mesMoSdclDataRow.setObject("lpns", lpns);
        long startTime = System.currentTimeMillis();
        this.qcClCommonService.checkInspectByFqc(mesMoSdclDataRow);
        DataRow returnDataRow = this.qcClCommonService.saveInspectByFqc(mesMoSdclDataRow);
        long endTime = System.currentTimeMillis();
        logger.info("-----------qc sdcl------------" + (endTime - startTime));
        // cl_code, is_sts_qc and is_audit from the saved inspection are read later by sdcl.
        mesMoSdclDataRow.setString("cl_code", returnDataRow.getString("cl_code"));
        mesMoSdclDataRow.setString("is_sts_qc", returnDataRow.getString("is_sts_qc"));
        mesMoSdclDataRow.setString("is_audit", returnDataRow.getString("is_audit"));

    }

    /**
     * Check-type-1 bs_mo lookup, which also starts the date window.
     */
    private void setRelationData(DataRow mesMoSdclDataRow) {
        DataRow bsMoDataRow = this.checkHelper.checkData("bs_mo", mesMoSdclDataRow, 1L);
        mesMoSdclDataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
        mesMoSdclDataRow.setString("pl_code", bsMoDataRow.getString("pl_code"));
        String orgCode = bsMoDataRow.getString("org_code");
        String moCode = bsMoDataRow.getString("mo_code");
        String wpCode = mesMoSdclDataRow.getString("wp_code");

        // nextBatQc reads wp_code and current_is_bat_qc from the sdcl row; no bat-qc step raises
        // mes.msg.0517 or mes.msg.0518.
        DataRow batQcDataRow = nextBatQc(mesMoSdclDataRow);
        String selectBatQcWpSd = mesMoSdclDataRow.getString("current_is_bat_qc");

        if (batQcDataRow == null) {
            if ("y".equals(selectBatQcWpSd)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0517", wpCode));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0518", wpCode));
            }
        }
        mesMoSdclDataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
        mesMoSdclDataRow.setString("cust_code", bsMoDataRow.getString("cust_code"));
        mesMoSdclDataRow.setString("sup_code", bsMoDataRow.getString("sup_code"));
        mesMoSdclDataRow.setString("prod_lotno", bsMoDataRow.getString("prod_lotno"));
        mesMoSdclDataRow.setString("prod_sku_code", bsMoDataRow.getString("prod_sku_code"));
        // query bsMoTpwpList
        String sql = "select b.global_id, b.mo_tpwp_id, b.org_code, b.mo_code, b.tp_code, b.tp_seq, b.wp_code, b.seq, b.is_clct_wp, b.is_ngdeal_wp, b.is_bat_exec, b.is_rex_bat, b.is_tf_lb, b.is_bat_qc, b.cl_lev_type, b.lbwp_dpart_type, b.is_retest, b.is_rnd_wp_type, b.rnd_wp_type, b.rnd_wp_nu, b.rnd_wp_de, b.rnd_ctl_type, b.is_auto_rp, b.bat_qc_rnd_type, b.wrule_code, b.rework_tp_code, b.par_wp_grp, b.par_wp_grp_type, b.lbcre_type, b.new_lbtype_code, b.lb_stdqty, b.lbrule_code, b.olbrule_code, b.label_temp_code, b.is_pspl_fst, b.remark, b.wp_work_type, b.is_auto_scrap, b.rp_scrap_times\n" +
                " from bs_mo_tpwp b\n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code order by b.seq asc, b.wp_code asc";
        // All steps of the mo ordered by seq and wp_code.
        DataTable dataTable = masterDaoHelper.select(sql, bsMoDataRow);
        List<DataRowImpl> bsMoTpwpList = dataTable.getRows();
        // 获取上一个有效工序
        if ("y".equals(selectBatQcWpSd)) {
            // current_is_bat_qc y: the found step is the QC step, and the sd step is its first
            // previous is_clct_wp non-rnd step, or its first previous step when none.
            mesMoSdclDataRow.setString("qc_mo_tpwp_id", batQcDataRow.getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("qc_wp_code", batQcDataRow.getString("wp_code"));
            List<DataRowImpl> bsMoTpstruList = mesLbScanCheckService.getTpstruList(orgCode, moCode,bsMoTpwpList);
            List<DataRowImpl> preNotNgdealWps = mesLbScanCheckService.getPrevClctNotRndWps(0, moCode, batQcDataRow.getString("wp_code"), "y", bsMoTpstruList);
            if (preNotNgdealWps.size() == 0) {
                preNotNgdealWps = mesLbScanCheckService.getPrevWps(batQcDataRow.getString("wp_code"), "y", bsMoTpstruList);
            }
            // 获取sd wp
            mesMoSdclDataRow.setString("sd_mo_tpwp_id", preNotNgdealWps.get(0).getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("sd_wp_code", preNotNgdealWps.get(0).getString("wp_code"));
        } else {
            // Otherwise the sd step is the request's own wp_code and the QC step is the next
            // bat-qc step.
            List<DataRowImpl> preBsMoTpwpList = bsMoTpwpList
                    .stream()
                    .filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(mesMoSdclDataRow.getString("wp_code")))
                    .collect(Collectors.toList());
            mesMoSdclDataRow.setString("sd_mo_tpwp_id", preBsMoTpwpList.get(0).getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("sd_wp_code", preBsMoTpwpList.get(0).getString("wp_code"));
            mesMoSdclDataRow.setString("qc_mo_tpwp_id", batQcDataRow.getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("qc_wp_code", batQcDataRow.getString("wp_code"));
        }

        // generated sdcl code
        DataRow dataRow = new DataRowImpl();
        // sdcl_code from MES_MO_SDCL; sdcl_stat 2; cl_lev_type from the QC step; window from mo
        // creation to one day past now.
        dataRow.setString("org_code", orgCode);
        dataRow.setString("dn_rule_code", "MES_MO_SDCL");
        mesMoSdclDataRow.setString("sdcl_code", bsService.createCode(dataRow));
        mesMoSdclDataRow.setString("sd_cl_user", this.requestHelper.getUser().getUserCode());
        mesMoSdclDataRow.setDate("sd_cl_date", masterDaoHelper.getServerDateTime());
        mesMoSdclDataRow.setInt("sdcl_stat", 2);
        mesMoSdclDataRow.setInt("cl_lev_type", batQcDataRow.getInt("cl_lev_type"));
        mesMoSdclDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
        mesMoSdclDataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
    }

    /**
     * Runs the sd checks in order; a confirmation request is stored in "tips_msg".
     * @param params
     */
    public void mesCheckBtUpMoTfSd(DataRow params) {
        // Variant of mesCheckBtUpMoTf that needs no wu: the wp and wp_rs checks cover every wu of
        // the step.
        try {
            mesCheckBtUpMoTfSdParams(params);
            mesCheckBtUpMoTfMoSd(params);
            mesCheckBtUpMoTfWpSd(params);
            mesCheckBtUpMoTfPreWpSd(params);
            mesCheckBtUpMoTfWpRsSd(params);
            mesCheckBtUpMoTfSdclSd(params);
            mesCheckBtUpMoTfAllPreWpSd(params);
            mesCheckBtUpMoTfRphoSd(params);
            mesCheckBtUpMoTfStoreLbSd(params);
        } catch (ClientConfirmException e) {
            params.setObject("tips_msg",e.getMessage());
        }

    }

    /**
     * Same confirm logic as mesCheckBtUpMoTfStoreLb, sharing the tips_msg_10 flag.
     */
    private void mesCheckBtUpMoTfStoreLbSd(DataRow params) {
        if(params.existsAndNotEmpty("tips_msg_10") && "y".equals(params.getString("tips_msg_10"))){
            params.remove("tips_msg");
            return;
        }
        DataRow row = params.getObject("row",DataRow.class);
        if(row.notExistsOrIsEmpty("pre_wp_list")){
            return;
        }
        List<DataRowImpl> list = row.getObject("pre_wp_list",List.class);
        if(list.isEmpty()){
            return;
        }
        if("y".equals(list.get(0).getString("is_ngdeal_wp"))){
            return;
        }

        List<String> moTpwpIds = queryPreWps(params, list);
        String sql = "select global_id,lb_code from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code =:mo_code and is_tf_lb <> 'y' and mo_tpwp_id in (:mo_tpwp_ids) and lb_qty >0 ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("aorg_code"));
        temp.setObject("mo_code",params.getObject("amo_code"));
        temp.setObject("mo_tpwp_ids",moTpwpIds);
        DataTable lbs = masterDaoHelper.select(sql,temp);
        if(lbs.isEmpty()){
            return;
        }
        StringBuilder s = new StringBuilder();
        for(int i=0; i<lbs.size(); i++){
            if(i == 3){
                break;
            }
            s.append(lbs.get(i).getString("lb_code")+messageHelper.get("common.stopsign"));
        }
        String s1 = s.substring(0,s.length()-1);
        if(lbs.size() > 1){
            s1 = s1 + messageHelper.get("bs.msg.3107")+messageHelper.get("common.comma");
        }else{
            s1 = s1 +messageHelper.get("common.comma");
        }
        String msg =messageHelper.getAsFormat("mes.msg.1702",params.getString("awp_code"),s1);
        params.setString("tips_msg_10","y");
        throw new ClientConfirmException("tips_msg",msg);
    }

    /**
     * Same as mesCheckBtUpMoTfRpho; three codes at most, bs.msg.3107 only beyond three.
     */
    private void mesCheckBtUpMoTfRphoSd(DataRow params) {
        if(params.existsAndNotEmpty("tips_msg_9") && "y".equals(params.getString("tips_msg_9"))){
            params.remove("tips_msg");
            return;
        }
        DataRow row = params.getObject("row",DataRow.class);
        DataRow phaseHd = row.getObject("phase_hd",DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("aorg_code"));
        temp.setObject("mo_code",params.getObject("amo_code"));
        DataTable dts = null;
        if(5 == phaseHd.getInt("phase_type")){
            String sql = "select lb_code from mas_rp_hd where lb_merge_stat =1 and org_code = :org_code \n" +
                    "and mo_code =:mo_code and merge_tpwp_id =:merge_tpwp_id  ";
            temp.setObject("merge_tpwp_id",params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql,temp);
        }else{
            String sql = "select lb_code from mes_mo_lb  where org_code =:org_code \n" +
                    "and mo_code =:mo_code and mo_tpwp_id = :mo_tpwp_id and wp_rs = 0  and lb_qty > 0";
            temp.setObject("mo_tpwp_id",params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql,temp);
        }

        if(dts.isEmpty()){
            return;
        }
        StringBuilder s = new StringBuilder();
        for(int i=0; i<dts.size(); i++){
            if(i == 3){
                break;
            }
            s.append(dts.get(i).getString("lb_code")+messageHelper.get("common.stopsign"));
        }
        String s1 = s.substring(0,s.length()-1);
        if(dts.size() > 3){
            s1 = s1 +messageHelper.get("bs.msg.3107");
        }
        String msg = messageHelper.getAsFormat("mes.msg.0985",s1);
        params.setString("tips_msg_9","y");
        throw new ClientConfirmException ("tips_msg",msg);
    }

    /**
     * Same gate as mesCheckBtUpMoTfAllPreWp.
     */
    private void mesCheckBtUpMoTfAllPreWpSd(DataRow params) {
        if(params.notExistsOrIsEmpty("tf_mo_stat")){
            return;
        }
        if(2 == params.getInt("tf_mo_stat")){
            return;
        }
        DataRow row = params.getObject("row",DataRow.class);
        if(row.notExistsOrIsEmpty("pre_wp_list")){
            return;
        }
        List<DataRowImpl> list = row.getObject("pre_wp_list",List.class);
        if(!list.isEmpty()){
            if("y".equals(list.get(0).getString("is_ngdeal_wp"))){
                return;
            }
        }
        List<String> preWps = new ArrayList<>();
        row.setString("stop_pre_wp","y");
        row.setObject("pre_wps",preWps);
        mesCheckBtUpMoTfAllPreWpForSd(params,list);
    }

    /**
     * Same rules as mesCheckBtUpMoTfAllPreWpFor: a plain predecessor needs a state 4 row, type 1
     * groups all members, type 2 at least one.
     */
    private void mesCheckBtUpMoTfAllPreWpForSd(DataRow params, List<DataRowImpl> list) {

        if(list.isEmpty()){
            return;
        }
        AtomicBoolean flag = new AtomicBoolean(false);
        DataRow row = params.getObject("row",DataRow.class);
        DataTable progWps = row.getObject("bs_mo_prog_wps",DataTable.class);
        List<String> preWps = (List<String>)row.getObject("pre_wps",List.class);
        AtomicInteger counts = new AtomicInteger(0);
        List<String> wps = new ArrayList<>();

        List<DataRowImpl> preWp = progWps.stream().filter(b -> list.get(0).getString("wp_code").equals(b.getString("wp_code"))).collect(Collectors.toList());
        if(preWp.get(0).notExistsOrIsEmpty("par_wp_grp")){
            preWp.forEach(b -> {
                if(!preWps.contains(b.getString("wp_code"))){
                    preWps.add(b.getString("wp_code"));
                }
                if(4 == b.getInt("wp_stat")){
                    counts.addAndGet(1);
                }
            });
            if(counts.get() >0){
                return;
            }
            if(1 == params.getInt("tf_mo_stat")){
                flag.set(true);
            }
            if(flag.get()){
                StringBuilder preWpmsg = new StringBuilder();
                for(int i=0;i<preWps.size();i++){
                    if(!wps.contains(preWps.get(i))){
                        if(wps.size() == 3){
                            break;
                        }else{
                            wps.add(preWps.get(i));
                            preWpmsg.append(preWps.get(i)+messageHelper.get("common.stopsign"));
                        }

                    }

                }
                String names = preWpmsg.substring(0,preWpmsg.length()-1);
                String msg = messageHelper.getAsFormat("mes.msg.0984",names,params.getString("awp_code"));
                throw new BusinessException (msg);
            }
            return;
        }
        List<DataRowImpl> preWpGrp = progWps.stream().filter(b ->preWp.get(0).getString("par_wp_grp").equals(b.getString("par_wp_grp"))).collect(Collectors.toList());
        List<String> wpTemps = new ArrayList<>();
        List<String> wpTemps1 = new ArrayList<>();
        if(1 == preWp.get(0).getInt("par_wp_grp_type")){
            preWpGrp.forEach(b -> {
                if(!wpTemps.contains(b.getString("wp_code"))){
                    wpTemps.add(b.getString("wp_code"));
                }
                if(4 == b.getInt("wp_stat")){
                    if(!wpTemps1.contains(b.getString("wp_code"))){
                        wpTemps1.add(b.getString("wp_code"));
                        counts.addAndGet(1);
                    }
                }else{
                    preWps.add(b.getString("wp_code"));
                }
            });
            if(counts.get() != wpTemps.size()){
                if(1 == params.getInt("tf_mo_stat")){
                    flag.set(true);
                }
            }
        }
        if(2 == preWp.get(0).getInt("par_wp_grp_type")){
            preWpGrp.forEach(b -> {
                if(!wpTemps.contains(b.getString("wp_code"))){
                    wpTemps.add(b.getString("wp_code"));
                }
                if(4 == b.getInt("wp_stat")){
                    counts.addAndGet(1);
                }else{
                    preWps.add(b.getString("wp_code"));
                }
            });
            if(counts.get() <= 0){
                if(1 == params.getInt("tf_mo_stat")){
                    flag.set(true);
                }
            }
        }

        if(flag.get()){
            StringBuilder preWpmsg = new StringBuilder();
            for(int i=0;i<preWps.size();i++){
                if(!wps.contains(preWps.get(i))){
                    if(wps.size() == 3){
                        break;
                    }else{
                        wps.add(preWps.get(i));
                        preWpmsg.append(preWps.get(i)+messageHelper.get("common.stopsign"));
                    }

                }

            }
            String names = preWpmsg.substring(0,preWpmsg.length()-1);
            String msg = messageHelper.getAsFormat("mes.msg.0984",names,params.getString("awp_code"));
            throw new BusinessException (msg);
        }
    }

    /**
     * sdcl rows at this step in state 1 or 2 stop it, reported with mes.msg.1749.
     */
    private void mesCheckBtUpMoTfSdclSd(DataRow params) {
        String sql = "select global_id,sdcl_code,cl_code,sdcl_stat from mes_mo_sdcl where org_code = :org_code and mo_code =:mo_code \n" +
                "and qc_mo_tpwp_id =:mo_tpwp_id and sdcl_stat in (1,2)" ;
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("aorg_code"));
        temp.setObject("mo_code",params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id",params.getObject("mo_tpwp_id"));
        DataTable dts = masterDaoHelper.select(sql,temp);
        if(dts.isNotEmpty()){
            StringBuilder s = new StringBuilder();
            for(int i=0; i<dts.size(); i++){
                if(i == 3){
                    break;
                }
                DataRow dataRow = dts.get(i);
                s.append(dataRow.getString("cl_code")+messageHelper.get("common.stopsign"));
            }
            String tempSdcl = s.substring(0,s.length()-1);
            String msg = messageHelper.getAsFormat("mes.msg.1749",params.getString("awp_code"),tempSdcl);
            throw new BusinessException (msg);
        }

    }

    /**
     * Any lb at this step with wp_rs 99, on any wu, stops it.
     */
    private void mesCheckBtUpMoTfWpRsSd(DataRow params) {
        String sql = "select 1 from mes_mo_lb where org_code = :org_code and mo_code =:mo_code \n" +
                "and mo_tpwp_id =:mo_tpwp_id and wp_rs = 99";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("aorg_code"));
        temp.setObject("mo_code",params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id",params.getObject("mo_tpwp_id"));
        if(masterDaoHelper.hasData(sql,temp)){
            String name = columnMapHelper.getColumnValueName("wp_rs",99);
            String msg = messageHelper.getAsFormat("mes.msg.1748",params.getObject("awp_code"),name);
            throw new BusinessException (msg);
        }

    }

	/**
	 * 检查前工序
	 */
	private void mesCheckBtUpMoTfPreWpSd(DataRow params) {
		// Same as mesCheckBtUpMoTfPreWp, storing the same keys on row.
		String orgCode=params.getString("aorg_code");
		String moCode=params.getString("amo_code");
		String wpCode=params.getString("awp_code");
		List<DataRowImpl> bsMoTpwpForms=mesLbScanCheckService.getWpList(orgCode, moCode);
		List<DataRowImpl> tpstruList=mesLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
		DataRow bsMoTpwpDataRow=new DataRowImpl();
		bsMoTpwpDataRow.setObject("mo_code", moCode);
		bsMoTpwpDataRow.setObject("wp_code", wpCode);
		bsMoTpwpDataRow.setObject("org_code", orgCode);
		DataTable list=disForPreWp(bsMoTpwpDataRow);
		if(list.isEmpty()) {
			return;
		}
		//前工序为不良处理工序时不检查
		if("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
			return;
		}
		DataRow row=params.getObject("row", DataRow.class);
		row.setObject("bs_mo_tpwp_forms", bsMoTpwpForms);
		row.setObject("tpstru_list", tpstruList);
		row.setObject("pre_wp_list", list.getRows());
		mesCheckBtUpMoTfPreWpOneSd(params, list.getRows());
	}

	/**
	 * 检查前工序(含工序组)的状态,状态4和5视为已完成
	 */
	private void mesCheckBtUpMoTfPreWpOneSd(DataRow params, List<DataRowImpl> list) {
		// Same state rules as mesCheckBtUpMoTfPreWpOne: states 4 and 5 pass.
		DataRow row=params.getObject("row", DataRow.class);
		DataRow dataRow=list.get(0);
		DataRow temp=new DataRowImpl();
		temp.setObject("org_code", params.getObject("aorg_code"));
		temp.setObject("mo_code", params.getObject("amo_code"));
		temp.setObject("wp_code", dataRow.getObject("wp_code"));
		String sql="select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs, b.wp_code, b.par_wp_grp, b.par_wp_grp_type\n"
				+" from bs_mo_prog_wp a\n"
				+"left join bs_mo_tpwp b on a.org_code = b.org_code\n"
				+"and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n"
				+"left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n"
				+"where a.org_code =:org_code and a.mo_code =:mo_code and a.is_cancel ='n' ";
		DataTable progs=masterDaoHelper.select(sql, temp);
		row.setObject("bs_mo_prog_wps", progs);
		if(progs.isEmpty()) {
			String msg=messageHelper.getAsFormat("mes.msg.0042", params.getString("aorg_code"), params.getString("amo_code"));
			throw new BusinessException(msg);
		}
		List<DataRowImpl> progWps=progs.stream()
				.filter(b->b.getString("wp_code").equals(dataRow.getString("wp_code"))).collect(Collectors.toList());
		if(progWps.isEmpty()) {
			return;
		}
		
		//不属于工序组:只要有一行已完成即可通过
		AtomicBoolean flag1=new AtomicBoolean(true);
		StringBuilder s1=new StringBuilder();
		progWps.forEach(b->{
			if(b.notExistsOrIsEmpty("par_wp_grp")) {
				if(5!=b.getInt("wp_stat")&&4!=b.getInt("wp_stat")) {
					String name=columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
					String msg1=messageHelper.getAsFormat("mes.msg.0981", b.getString("wp_code"), name);
					if(s1.toString().length()>0) {
						return;
					}
					s1.append(msg1);
				}else {
					flag1.set(false);
				}
			}
		});
		if(progWps.get(0).notExistsOrIsEmpty("par_wp_grp")) {
			if(flag1.get()&&s1.toString().length()>0) {
				throw new BusinessException(s1.toString());
			}
			return;
		}
		
		String parWpGrp=progWps.get(0).getString("par_wp_grp");
		List<DataRowImpl> progGrp=progs.stream().filter(b->parWpGrp.equals(b.getString("par_wp_grp")))
				.collect(Collectors.toList());
		List<DataRow> preWps=new ArrayList<>();
		StringBuilder msgs=new StringBuilder();
		StringBuilder msgVals=new StringBuilder();
		AtomicBoolean flag=new AtomicBoolean(false);
		List<String> wpStopSuccess1=new ArrayList<>();
		List<String> wpStopSuccess2=new ArrayList<>();
		//工序组类型1:组内每个工序都需已完成
		if(1==progWps.get(0).getInt("par_wp_grp_type")) {
			progGrp.forEach(b->{
				if(!wpStopSuccess2.contains(b.getString("wp_code"))) {
					wpStopSuccess2.add(b.getString("wp_code"));
				}
				if(5!=b.getInt("wp_stat")&&4!=b.getInt("wp_stat")) {
					preWps.add(b);
				}else if(!wpStopSuccess1.contains(b.getString("wp_code"))) {
					wpStopSuccess1.add(b.getString("wp_code"));
				}
			});
			if(wpStopSuccess1.size()!=wpStopSuccess2.size()) {
				flag.set(true);
			}
		}
		//工序组类型2:组内至少一个工序已完成
		if(2==progWps.get(0).getInt("par_wp_grp_type")) {
			progGrp.forEach(b->{
				if(5!=b.getInt("wp_stat")&&4!=b.getInt("wp_stat")) {
					preWps.add(b);
				}else if(!wpStopSuccess1.contains(b.getString("wp_code"))) {
					wpStopSuccess1.add(b.getString("wp_code"));
				}
			});
			if(wpStopSuccess1.size()==0) {
				flag.set(true);
			}
		}
		
		List<String> wps=new ArrayList<>();
		if(flag.get()) {
			//提示信息中最多列出3个工序
			for(int i=0;i<preWps.size();i++) {
				if(!wps.contains(preWps.get(i).getString("wp_code"))
						&&!wpStopSuccess1.contains(preWps.get(i).getString("wp_code"))) {
					if(wps.size()==3) {
						break;
					}
					wps.add(preWps.get(i).getString("wp_code"));
					msgs.append(preWps.get(i).getString("wp_code")+messageHelper.get("common.stopsign"));
					String value=columnMapHelper.getColumnValueName("wp_stat", preWps.get(i).getInt("wp_stat"));
					msgVals.append(value+messageHelper.get("common.stopsign"));
				}
			}
			String names=msgs.substring(0, msgs.length()-1);
			String nameVals=msgVals.substring(0, msgVals.length()-1);
			String msg=messageHelper.getAsFormat("mes.msg.0981", names, nameVals);
			throw new BusinessException(msg);
		}
	}

	/**
	 * Every progress row of the step, on any wu, must be in wp_stat 2 or 3 and not is_ngdeal_wp;
	 * the first failing row throws.
	 */
	private void mesCheckBtUpMoTfWpSd(DataRow params) {
			
		getBtWpInvestData(params);
		DataRow row=params.getObject("row", DataRow.class);
		DataTable moProgWps=row.getObject("mo_prog_wps", DataTable.class);
		moProgWps.forEach(b->{
			if((b.getInt("wp_stat")!=2)&&(b.getInt("wp_stat")!=3)) {
				String name=columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
				String msg=messageHelper.getAsFormat("mes.msg.1712", params.getString("awp_code"),name);
				throw new BusinessException(msg);
			}
			if("y".equals(b.getString("is_ngdeal_wp"))) {
				String msg=messageHelper.getAsFormat("bs.msg.0942", params.getString("awp_code"));
				throw new BusinessException(msg);
			}
		});
		
	}

	/**
	 * 检查工单 
	 */
	private void mesCheckBtUpMoTfMoSd(DataRow params) {
		// Same as mesCheckBtUpMoTfMo.
		DataRow in=new DataRowImpl();
		
		in.setString("model_code","bs_mo");
		in.setString("org_code", params.getString("aorg_code"));
		in.setString("mo_code", params.getString("amo_code"));
		in.setLong("check_type", 1L);
		DataRow moHd=checkHelper.checkData(in);
		params.getObject("row", DataRow.class).setObject("mo_hd", moHd);
		
		in.setString("model_code","bs_phase");
		in.setString("org_code", params.getString("aorg_code"));
		in.setString("phase_code", moHd.getString("phase_code"));
		in.setLong("check_type", 1L);
		DataRow phaseHd=checkHelper.checkData(in);
		params.getObject("row", DataRow.class).setObject("phase_hd", phaseHd);
		
		if(2!=moHd.getInt("cal_res_type")) {
			String name=columnMapHelper.getColumnValueName("cal_res_type", moHd.getInt("cal_res_type"));
			String msg=messageHelper.getAsFormat("mes.msg.0561", moHd.getString("mo_code"),name);
			throw new BusinessException(msg);
		}
	}

	/**
	 * 进出站参数校验 
	 */
	private void mesCheckBtUpMoTfSdParams(DataRow params) {


		// Like mesCheckBtUpMoTfParams without the wu check.
		if(params.notExistsOrIsEmpty("aorg_code")) {
			checkHelper.checkDataRow(params,new String[] {"org_code"} , 3L);
		}
		if(params.notExistsOrIsEmpty("amo_code")) {
			checkHelper.checkDataRow(params,new String[] {"mo_code"} , 3L);
		}
		if(params.notExistsOrIsEmpty("awp_code")) {
			checkHelper.checkDataRow(params,new String[] {"wp_code"} , 3L);
		}
		
		
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		
	}

	/**
     * 引导作业
     * @param params
     */
    public  void guideJob(DataRow params){
    	// guideJobMoData puts amo_hd on row, which guideJobDsSop uses to pick its filters, so they
    	// run in this order.
    	guideJobParams(params);
    	//查询工单信息
    	guideJobMoData(params);
    	//查询工序SOP
    	guideJobDsSop(params);
    }

    //查询工序SOP
    private void guideJobDsSop(DataRow params) {   
    	// SOP rows for a product and bom_side, with attachments in dt_atts.
    	DataRow row=params.getObject("row", DataRow.class);   	
    	DataTable dts=null;    	   	
    	DataRow temp=new DataRowImpl();    	
    	temp.setObject("org_code", params.getObject("aorg_code"));
    	String sql="select a.global_id,a.sop_code,a.sop_name,b.tp_code\n"
    			+"from bs_prod_sop a\n"
    			+"inner join bs_prod_sop_wp b on a.sop_code=b.sop_code\n"
    			+"where b.org_code=:org_code and b.prod_code=:prod_code and b.bom_side=:bom_side and a.is_valid='y' ";
    	// A wp filter keeps SOPs without wp_code or with a matching one.
    	if(params.existsAndNotEmpty("awp_code")) {
    		sql+=" and ( b.wp_code is null or b.wp_code=:wp_code )";
    		temp.setObject("wp_code", params.getObject("awp_code"));
    	}
    	// With an mo: product, tp and bom_side come from amo_hd; abom_ver and abom_side override
    	// the mo's values, and prod_hd is loaded.
    	if(row.existsAndNotEmpty("amo_hd")) {
    		DataRow moHd=row.getObject("amo_hd", DataRow.class);
    		sql+=" and (b.tp_code is null or tp_code=:tp_code) ";    		
    		temp.setObject("prod_code", moHd.getObject("prod_code"));
    		temp.setObject("tp_code", moHd.getObject("tp_code"));
    		temp.setObject("bom_side", moHd.getObject("bom_side"));
    		if(moHd.existsAndNotEmpty("bom_ver")) {
    			sql+=" and b.bom_ver=:bom_ver ";
    			temp.setObject("bom_ver", moHd.getObject("bom_ver"));
    		}
    		if(params.existsAndNotEmpty("abom_ver")) {
    			// When both are set the bom_ver clause appears twice with one bind value,
    			// abom_ver.
    			sql+=" and b.bom_ver=:bom_ver ";
    			temp.setObject("bom_ver", params.getObject("abom_ver"));
    		}
    		if(params.existsAndNotEmpty("abom_side")) {
    			temp.setObject("bom_side", params.getObject("abom_side"));
    		}
    		
    		dts=masterDaoHelper.select(sql, temp);
    		
    		temp.clear();
    		temp.setString("model_code", "vi_bs_prod");    		
    		temp.setString("org_code",params.getString("aorg_code"));
    		temp.setString("prod_code", moHd.getString("prod_code"));    		
    		temp.setLong("check_type", 1L);
    		DataRow prodHd=checkHelper.checkData(temp);
    		params.setObject("prod_hd",prodHd);
    		
    	}else {
    		
    		// Without an mo: aprod_code, bom_side 0 unless abom_side, and tp-specific SOPs only
    		// when atp_code is set.
    		temp.setObject("prod_code", params.getObject("aprod_code"));    		
    		if(params.notExistsOrIsEmpty("abom_side")) {
    			temp.setObject("bom_side", 0);
    		}else {
    			temp.setObject("bom_side", params.getObject("abom_side"));
    		}
    		if(params.notExistsOrIsEmpty("atp_code")) {
    			sql+=" and b.tp_code is null ";
    		}else {
    			sql+=" and (b.tp_code is null or tp_code=:tp_code) ";
    			temp.setObject("tp_code", params.getObject("atp_code"));
    		}
    		if(params.existsAndNotEmpty("abom_ver")) {
    			sql+=" and b.bom_ver=:bom_ver ";
    			temp.setObject("bom_ver", params.getObject("abom_ver"));
    		}
    		
    		dts=masterDaoHelper.select(sql, temp);
    	}
    	
    	params.setObject("ds_sop",dts);
    	if(dts.isEmpty()) {
    		return;
    	}
    			
		// Attachments are fetched for SOP global_ids in batches of 200. Example: 450 ids run as
		// 200, 200 and 50.
		String attSql="select global_id, att_code, att_ref_id, att_name, att_st_type, compress_flg, att_size, mime_type, model_code, att_spec "
				+ "from ims_atts where att_ref_id in(:att_ref_ids)";
		DataTable atts=new DataTable();
		params.setObject("dt_atts",atts);
		
		if(dts.isNotEmpty()) {
			//按每批200个查询附件
			List<String> list=new ArrayList<>();
			int count=200;
			temp.clear();
			
			for(DataRowImpl b:dts.getRows()) {
				list.add(b.getString("global_id"));
				if(list.size()>=count ) {
					temp.setObject("att_ref_ids", list);
					DataTable attList=masterDaoHelper.select(attSql, temp);
					if(attList.isNotEmpty()) {
						atts.addRows(attList.getRows());
					}
					list.clear();
				}
			}
			if(list.size()>0) {
				temp.setObject("att_ref_ids", list);
    			DataTable attList=masterDaoHelper.select(attSql, temp);
    			if(attList.isNotEmpty()) {
					atts.addRows(attList.getRows());
				}
    		}
		}
		
    }

    //查询工单信息
    private void guideJobMoData(DataRow params) {  

    	// Loads prod_code, tp_code, bom_ver and bom_side (0 without a bs_mo_smt row) into
    	// row.amo_hd; a missing mo raises an error naming the wp when awp_code is set.
    	if(params.existsAndNotEmpty("amo_code")) {
    		
    		String sql="select a.prod_code,a.tp_code,a.bom_ver,case when b.bom_side is null then 0 else b.bom_side end bom_side\n"
    					+"from bs_mo a\n"
    					+"left join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
    					+"where a.org_code=:aorg_code and a.mo_code=:amo_code";
    		DataRow temp=new DataRowImpl();
    		temp.setObject("aorg_code", params.getObject("aorg_code"));
    		temp.setObject("amo_code", params.getObject("amo_code"));
    		DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
    		if(null==dataRow) {
    			if(params.existsAndNotEmpty("awp_code")) {
    				String msg=messageHelper.getAsFormat("mes.msg.0148", params.getString("awp_code"),params.getString("amo_code"));
					throw new BusinessException(msg);
    			}
    			temp.setObject("mo_code",params.getObject("amo_code"));
    			temp.setObject("org_code",params.getObject("aorg_code"));
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(temp, new String[] {"org_code","mo_code"}));
    		}
			params.getObject("row", DataRow.class).setObject("amo_hd", dataRow);

    	}
    	
    }

    //引导作业参数
	private void guideJobParams(DataRow params) {
		
		// Needs an org and either an mo or a product; row is created for later steps.
		if(params.notExistsOrIsEmpty("aorg_code")) {
			//组织不能为空
			checkHelper.checkDataRow(params, new String[] {"org_code"}, 3L);			
		}
		
		if(params.existsAndNotEmpty("awp_code")) {
			checkHelper.checkParams(params, new String[] {"awp_code"}, 3L);
		}
		
		
		if(params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
				
		//工单和产品至少存在一个
		if(params.notExistsOrIsEmpty("amo_code")&&params.notExistsOrIsEmpty("aprod_code")) {
			//工单不能为空
			checkHelper.checkDataRow(params, new String[] {"mo_code"}, 3L);
		}
		
	}

	/**
	 * 检查工单工序是否关联工站
	 */
	public void checkMoWpIsWu(DataRow params) {
		
		// is_wu is y when the mo has a bs_mo_tpwp row for the wp_code, else n.
		checkHelper.checkDataRow(params, new String[] {"mo_code", "wp_code", "org_code"}, 3L);
		    	
		String sql="select 1 from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code";
		params.setString("is_wu", "n");
		if(masterDaoHelper.hasData(sql, params)) {
			params.setString("is_wu", "y");
		}		
		
	}

	/**
	 * 检查工单工序在清站工站的工单工序是否已经加工完
	 */
	public void checkMoWpIsClearWu(DataRow params) {
		
		// For an mo with cal_res_type 2, is_clear_wu is y unless the wu holds a non-cancelled
		// progress row of the mo (and wp when given). Otherwise, with is_mas y, y unless bs_wp_wu
		// links the wu to wp_code; else unset.
		checkHelper.checkDataRow(params, new String[] {"org_code", "wu_code"}, 3L);
				
		if(params.existsAndNotEmpty("mo_code")) {
		
			DataRow in=new DataRowImpl();
			in.setObject("model_code","bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1L);
			DataRow moHd=checkHelper.checkData(in);
			if(2==moHd.getInt("cal_res_type")) {
				params.setString("is_clear_wu", "y");
				
				String sql="select 1 from bs_mo_prog_wp a\n"
						+"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
						+"and a.mo_tpwp_id = b.mo_tpwp_id \n"
						+"where a.org_code =:org_code and a.mo_code =:mo_code and a.wu_code =:wu_code and a.is_cancel ='n' ";
				if(params.existsAndNotEmpty("wp_code")) {
					sql+=" and b.wp_code =:wp_code";
				}
				if(masterDaoHelper.hasData(sql, params)) {
					params.setString("is_clear_wu", "n");
				}
				
				return;
			}
					
		}
		
		if(params.existsAndNotEmpty("is_mas")&&"y".equals(params.getString("is_mas"))) {
			
			params.setString("is_clear_wu", "y");
			
			String sql="select 1 from bs_wu \n"
					+"where org_code =:org_code and wu_code =:wu_code \n"
					+"and exists \n"
					+"(select 1 from bs_wp_wu x \n"
					+"where x.org_code = bs_wu.org_code and x.wu_code = bs_wu.wu_code and x.wp_code =:wp_code)";
			DataRow t=new DataRowImpl();
			//注意生产GSN日志的时候主表和工单工序单元信息是同一行,如果要需要把wp_code,wu_code等赋值
			t.addAll(params, new String[] {"org_code", "wu_code", "wp_code"});
			if(masterDaoHelper.hasData(sql, t)) {
				params.setString("is_clear_wu", "n");
			}
		}
		
	}
}
