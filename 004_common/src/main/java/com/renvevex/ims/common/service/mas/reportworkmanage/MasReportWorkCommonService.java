/*
 * Checks and records label-based work reports on manufacturing orders, and merges labels with
 * repair orders. lbCommonCheck reads the label, order, phase and next-process rows, resolves wu,
 * device, wc and team, and runs the report-type, quantity-limit and group checks. It leaves the
 * results in the shared lbReportPrams row under keys such as lb_info, mo_info, wp_info, lb_list
 * and wp_prog_info. lbCommonSubmit runs in a master transaction, requires those keys, and turns
 * them into process records, progress totals, label splits, repair and QC records and a store-in
 * document. mergeLb and mergeRp work the same way: they check and store totals and lists in their
 * parameter row, and mergeLbSaveData and mergeRpSaveData then write them, so each check call must
 * come before its save call on the same row.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.common.service.mas.lbmanage.MasMoLbMsService;
import com.renvevex.ims.common.service.mas.rpmanage.MasRpService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanSubmitService;
import com.renvevex.ims.common.service.mas.wpmanage.MasQcWpScanService;
import com.renvevex.ims.common.service.mas.wpmanage.MasRevokeWpScanService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class MasReportWorkCommonService extends BaseService {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Supplies the order process and structure lists, the process progress row and the progress
     * check. checkOtherPostInfo calls it during the check, and saveRelationAndMtrl calls it again
     * when the cached lists are absent.
     */
    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    /**
     * Phase parameters read in this class: mesp0124, mesp0123, masp0018, masp0006, masp0021 and
     * mesp0102. Each is looked up by org code and phase code, and the code compares the returned
     * value with a literal.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Generates document codes from numbering rules; this class asks it for MES_MO_SIN_CODE in
     * createMoSin and MAS_LB_LACK_CODE in addMasMoLbLack.
     */
    @Autowired
    private BsService bsService;

    /**
     * Creates repair orders in createRpInfo, where rpInfoCreateCheck runs on the same parameter
     * row before rpInfoCreate.
     */
    @Autowired
    private MasRpService masRpService;

    /**
     * Performs the label split in splitLb: checkSplitLb first, then saveSplitLb, which leaves the
     * new label code on the parameter row.
     */
    @Autowired
    private MasMoLbMsService masMoLbMsService;

    /**
     * Turns stored status values into display names for the error messages built here, such as
     * phase_type, mo_stat and tra_task_status.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Validates process QC lists in checkQc and saves them in createQcCl, both on the row checkQc
     * builds.
     */
    @Autowired
    private QcClMasCommonService qcClMasCommonService;

    /**
     * Issues new label codes by label type; createLb asks it for exactly one code.
     */
    @Autowired
    private MesMoLbCommonService mesMoLbCommonService;

    /**
     * Shared report helper. Many of the rules run on the check path are delegated to it:
     * repair-order merge info, QC label checks, FIFO, drawing and production checks, the capacity
     * limit and the next-process lookup.
     */
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * Runs the rc lookup for one or more labels in checkLbRc, which both lbCommonCheck and
     * getBatLbList use.
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * Runs the automatic material check in checkOtherPostInfo for orders whose mo_type is not 3.
     */
    @Autowired
    private MasReportAutoLdService masReportAutoLdService;

    /**
     * Handles round data, the completion check, the material check and the operating-number update
     * during submit.
     */
    @Autowired
    private MasLbScanSubmitService masLbScanSubmitService;

    /**
     * Revokes a process step in lbRevoke when a retest process finds a label entirely bad.
     */
    @Autowired
    private MasRevokeWpScanService masRevokeWpScanService;

    /**
     * Source of the custom hooks. checkCustomInterfaceCall runs them at the start and end of
     * lbCommonCheck and lbCommonSubmit, so a hook can reject a report before or after the built-in
     * rules.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;

    /**
     * Its passQc decides the final result that saveRelationAndMtrl writes onto every label of
     * lb_list.
     */
    @Autowired
    private MasQcWpScanService masQcWpScanService;

    /**
     * 标签公用检查
     *
     * @param lbReportPrams
     */
    public void lbCommonCheck(DataRow lbReportPrams) {

        // Requires org_code, lb_code, lb_work_type and report_work_type before anything is read.
        // The steps below fill lbReportPrams with the rows lbCommonSubmit later needs, so every
        // key set here (lb_info, mo_info, wp_info, lb_list, and the optional wu_info, dev_info,
        // wc_info and team_info) is part of the contract between the two methods.
        checkHelper.checkParams(lbReportPrams, new String[]{"org_code", "lb_code", "lb_work_type", "report_work_type"}, 3L);

        //自定义服务验证
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masLbCheckBeforeForApi(lbReportPrams));

        // skip_fifo is reset to n on each check. checkWuInfo may turn it to y when this same label
        // was the last one on the wu, and checkOtherPostInfo requires the key and passes it to the
        // FIFO check.
        lbReportPrams.setString("skip_fifo", "n");
        // When the caller sends mo_code, it is compared with the newest mes_mo_lb row for this
        // label. On a mismatch the request goes to masMoRttAdd before checkLbMo repeats the same
        // newest-row lookup and compares mo_code again.
        if (lbReportPrams.existsAndNotEmpty("mo_code")) {
            //查询标签对应的工单的信息
            String sql = "select mes_mo_lb.mo_code from mes_mo_lb where org_code=:org_code and lb_code=:lb_code order by created_date desc";

            DataRow lbParams = new DataRowImpl();
            lbParams.setString("org_code", lbReportPrams.getString("org_code"));
            lbParams.setString("lb_code", lbReportPrams.getString("lb_code"));

            DataRow moLbInfo = this.masterDaoHelper.selectOne(sql, lbParams);
            // A label with no mes_mo_lb row skips masMoRttAdd here; checkLbMo then fails it with
            // mas.msg.0765.
            if ((null != moLbInfo) && !moLbInfo.getString("mo_code").equals(lbReportPrams.getString("mo_code"))) {
                this.masReportWorkPublicFunService.masMoRttAdd(lbReportPrams);
            }

        }

        // checkLbMo returns the newest mes_mo_lb row by created_date for the org and label, and
        // fails when there is none or when the caller's mo_code differs. checkData then replaces
        // it with the fuller row used from here on, including wp_rs, lb_qty and wp_pass_qty.
        DataRow lbInfo = this.checkLbMo(lbReportPrams);
        //验证获取必要信息
        lbInfo = this.checkHelper.checkData("mes_mo_lb", lbInfo, 262144L);

        // A label already marked out (lb_is_out y) cannot be reported again; the message names the
        // label.
        if ("y".equals(lbInfo.getString("lb_is_out"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2729", new Object[]{lbInfo.getString("lb_code")}));
        }

        //检查当前工序报工结果
        if (0 == lbInfo.getInt("wp_rs")) {
            // A label whose current wp_rs is 0 is refused with the column-status message built
            // from lb_code and wp_rs.
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(lbInfo, "lb_code", "wp_rs"));
        }

        // A zero or negative lb_qty leaves nothing to report, so the label is refused before any
        // order lookup.
        if (NumberUtils.lessEqual(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0144", new Object[]{lbInfo.getString("lb_code")}));
        }
        // Stored for later steps: checkLbQty, getMesMoLbwpMas and getBatLbList all read lb_info
        // back from lbReportPrams rather than taking it as an argument.
        lbReportPrams.setObject("lb_info", lbInfo);

        // lbList starts with this label alone. checkBatLb appends the other labels of the same
        // group, and lbCommonSubmit processes each entry in this order.
        List<DataRow> lbList = new ArrayList<>();
        lbList.add(lbInfo);

        //验证工单信息
        DataRow moParams = new DataRowImpl();
        moParams.setString("org_code", lbReportPrams.getString("org_code"));
        moParams.setString("mo_code", lbInfo.getString("mo_code"));
        // The singleton list limits the order lookup to phase type 5. The phase row is then loaded
        // and its phase_type tested directly below as well.
        moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));

        DataRow moInfo = this.checkHelper.checkData("bs_mo", moParams, 6145L);

        //检查工单阶段类型
        DataRow phaseParams = new DataRowImpl();
        // The phase row is looked up from the org and phase of the order row just returned, not
        // from the request.
        phaseParams.setString("org_code", moInfo.getString("org_code"));
        phaseParams.setString("phase_code", moInfo.getString("phase_code"));

        //查询bs_phase
        DataRow bsPhase = this.checkHelper.checkData("bs_phase", phaseParams, 9L);

        // Reports are accepted only for orders whose phase has phase_type 5; any other value is
        // named in mas.msg.0717 through its display name.
        if (5 != bsPhase.getInt("phase_type")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0717", new Object[]{moInfo.getString("mo_code"), this.columnMapHelper.getColumnValueName("phase_type", bsPhase.getInt("phase_type"))}));
        }

        //查询bs_mo 获取工单数据
        moInfo = this.checkHelper.checkData("bs_mo", moParams, BsCheckType.BsMo.GET_MO_MAS_DATA);

        // mesp0124 is read per org and phase. Value 1, together with mo_stat 4 and an empty
        // mo_tpwp_id on the label, blocks the report below.
        Integer mesP0124 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0124", false);

        //工单状态为4且标签无工序内码时，按参数mesp0124不允许报工
        if ((moInfo.getInt("mo_stat") == 4) && lbInfo.existsAndIsEmpty("mo_tpwp_id") && (1 == mesP0124)) {
            // The message names the order, its mo_stat display value and the label. Any other
            // combination of the three conditions lets the check continue.
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0917", new Object[]{moInfo.getString("mo_code"), this.columnMapHelper.getColumnValueName("mo_stat", moInfo.getInt("mo_stat")), lbInfo.getString("lb_code")}));
        }

        // Quality conditions on the label are delegated. This runs before the out-record and
        // progress lookups, so a QC failure is reported first.
        this.masReportWorkPublicFunService.checkLbQc(lbInfo);

        //判断标签是否存在已出库记录
        String wpOutDtSql = "select mas_wp_out_dt.wp_out_code,mas_wp_out_dt.out_lb_stat from mas_wp_out_dt\n" +
                "left join mas_wp_out on mas_wp_out_dt.wp_out_code=mas_wp_out.wp_out_code and mas_wp_out_dt.org_code =mas_wp_out.org_code \n" +
                "where mas_wp_out_dt.org_code=:org_code and mas_wp_out_dt.lb_code=:lb_code \n" +
                "and mas_wp_out_dt.out_lb_stat=1 and mas_wp_out.mo_code =:mo_code\n";

        // lbInfo itself is the parameter row, so org_code, lb_code and mo_code come from the
        // label. Any detail with out_lb_stat 1 on an out document of the same order stops the
        // report, and the message names that document.
        DataRow outDtInfo = this.masterDaoHelper.selectOne(wpOutDtSql, lbInfo);
        if (null != outDtInfo) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0909", new Object[]{lbInfo.getString("lb_code"), outDtInfo.getString("wp_out_code"), this.columnMapHelper.getColumnValueName("out_lb_stat", outDtInfo.getInt("out_lb_stat"))}));
        }

        // Aggregates over all progress rows of the order: total t_qty, earliest tb_date and
        // fw_bdate, and the highest seq. They are stored on moInfo as total_tqty, tb_date,
        // fw_bdate and max_seq; with no progress rows an SQL aggregate yields nulls, so these
        // fields may be null.
        String sqlMoProg = "select sum(t_qty) t_qty, min(tb_date) tb_date, min(fw_bdate) fw_bdate, max(seq) seq\n" +
                " from bs_mo_prog\n" +
                "   where org_code =:org_code and mo_code =:mo_code";

        DataRow bsMoProgDataRow = this.masterDaoHelper.selectOne(sqlMoProg, moInfo);

        if (null != bsMoProgDataRow) {
            moInfo.setNumeric("total_tqty", bsMoProgDataRow.getNumeric("t_qty"));
            moInfo.setDate("tb_date", bsMoProgDataRow.getDate("tb_date"));
            moInfo.setDate("fw_bdate", bsMoProgDataRow.getDate("fw_bdate"));
            moInfo.setLong("max_seq", bsMoProgDataRow.getLong("seq"));
        }
        // mo_info is stored here and replaced again in checkOtherPostInfo after the order row is
        // reloaded.
        lbReportPrams.setObject("mo_info", moInfo);

        // The remaining quantity is lb_qty minus wp_pass_qty. For lb_qty 100 and wp_pass_qty 100
        // it is 0, and then a sub record with check_stat 2 carrying a cl_code blocks the report
        // with mas.msg.0726.
        BigDecimal remainQty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
        //剩余数量不大于0时检查标签清单状态
        if (NumberUtils.lessEqual(remainQty, BigDecimal.ZERO)) {

            // This sub-record lookup filters only by lb_code and check_stat 2, with no org or
            // order condition, and takes the first row returned.
            String subListSql = "select m.cl_code from mes_mo_lbwp_sub m \n" +
                    "where m.lb_code =:lb_code \n" +
                    "and m.check_stat =2\n";

            DataRow lbwpSubRow = this.masterDaoHelper.selectOne(subListSql, lbInfo);

            if (lbwpSubRow != null && lbwpSubRow.existsAndNotEmpty("cl_code")) {
                String msg = this.messageHelper.getAsFormat("mas.msg.0726", new Object[]{lbInfo.getString("lb_code"), lbwpSubRow.getString("cl_code")});
                throw new BusinessException(msg);
            }
        }

        // remain_qty is what setFianlRs books as pass or bad when the request sets mas_wp_rs to 1
        // or 2.
        lbReportPrams.setNumeric("remain_qty", remainQty);
        //检查标签是否被其他清单使用
        checkByOtherClUse(lbInfo);

        // is_pack from the request is copied onto the label row, so later steps that read lbInfo
        // see it.
        if (lbReportPrams.existsAndNotEmpty("is_pack")) {
            lbInfo.setString("is_pack", lbReportPrams.getString("is_pack"));
        }

        //标签在转移任务中
        String traSql = "select mtt.tra_task_code,mtt.tra_task_status from mes_mo_lb lb \n" +
                "join bs_mo_tpwp tp on tp.mo_tpwp_id =lb.mo_tpwp_id \n" +
                "join mas_tra_lb tlb on tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code \n" +
                "join mas_tra_task mtt on mtt.mo_code =tp.mo_code and mtt.wp_code =tp.wp_code and mtt.org_code =tp.org_code and tlb.tra_task_code =mtt.tra_task_code \n" +
                "where lb.lb_code =:lb_code \n" +
                "and lb.mo_code =:mo_code \n" +
                "and lb.org_code =:org_code \n" +
                "and tlb.tra_lb_status in (1,2)\n" +
                "and mtt.tra_task_status in (1,2)\n" +
                "and mtt.mas_audit_stat in (1,2)";
        // A label held by a transfer task whose label status, task status and audit status are
        // each 1 or 2 cannot be reported; the message names the task and its status display value.
        DataRow traData = this.masterDaoHelper.selectOne(traSql, lbInfo);

        if (traData != null) {

            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0754", new Object[]{lbInfo.getString("lb_code"), traData.getString("tra_task_code"), this.columnMapHelper.getColumnValueName("tra_task_status", traData.getString("tra_task_status"))}));
        }

        //根据工艺版本+当前工序获取标签下个工序信息
        DataRow wpInfo = this.getLbNextWp(lbInfo, lbReportPrams.existsAndNotEmpty("wp_code") ? lbReportPrams.getString("wp_code") : "");

        // An order with mo_stat 5 is refused when the next process is the first one (is_first_wp
        // y); later processes pass this test.
        if (wpInfo.existsAndNotEmpty("is_first_wp") && ("y".equals(wpInfo.getString("is_first_wp"))) && (moInfo.getInt("mo_stat") == 5)) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0718", new Object[]{moInfo.getString("mo_code"), this.columnMapHelper.getColumnValueName("mo_stat", moInfo.getInt("mo_stat"))}));
        }

        // From here on wp_info names the process being reported. createMesMoLbwp, updateWpProgByLb
        // and most checks read it back from lbReportPrams.
        lbReportPrams.setObject("wp_info", wpInfo);

        //报工类型非8时以下个工序为准
        if (lbReportPrams.getInt("report_work_type") != 8) {
            // For every report type except 8, the computed next process overrides any wp_code the
            // caller sent. With type 8 the caller's wp_code stays in lbReportPrams.
            lbReportPrams.setString("wp_code", wpInfo.getString("wp_code"));
        }

        // A next-process row flagged is_tf_lb is refused with bs.msg.0946.
        if ("y".equals(wpInfo.getString("is_tf_lb"))) {
            String msg = this.messageHelper.getAsFormat("bs.msg.0946", new Object[]{wpInfo.getString("wp_code")});
            throw new BusinessException(msg);
        }

        //工序来源是批量质检时不允许报工
        if ("y".equals(wpInfo.getString("is_bat_qc"))) {
            // A process whose is_bat_qc is y is refused with bs.msg.0947.
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0947", new Object[]{wpInfo.getString("wp_code")}));
        }

        // wp_work_type is checked only when present; checkStat expects the value 1.
        if (wpInfo.existsAndNotEmpty("wp_work_type")) {
            //检查工序作业分类
            this.checkHelper.checkStat(wpInfo, "wp_code", "wp_work_type", 1);
        }

        //NG处理工序不允许报工
        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            // A process flagged is_ngdeal_wp is refused; the message names the process and the
            // flag's column title.
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2100", new Object[]{wpInfo.getString("wp_code"), this.messageHelper.getColumn("is_ngdeal_wp")}));
        }

        //获取机台最大数量
        BigDecimal pQty = moInfo.getNumeric("p_qty");

        // The quantity limit comes from getMaxPqty using org, phase and the order's p_qty, and is
        // cached on wpInfo as wp_quantity_limit. checkWpProgQty and checkBatLb read it, and
        // checkWpProgQty recomputes it only when it is zero.
        DataRow param = DataRowImpl.create();
        param.setString("org_code", moInfo.getString("org_code"));
        param.setString("phase_code", moInfo.getString("phase_code"));
        param.setNumeric("p_qty", pQty);

        BigDecimal maxPqtyLimit = this.masReportWorkPublicFunService.getMaxPqty(param);

        wpInfo.setNumeric("wp_quantity_limit", maxPqtyLimit);

        //获取当前工序已排产量
        BigDecimal wpTotalTqty = BigDecimal.ZERO;
        // wp_total_pqty is the sum of wp_tqty over the non-cancelled progress rows of this order
        // process. It stays 0 when the sum is null, and checkWpProgQty re-queries only in that
        // zero case.
        String wpTotalTqtySql = "select sum(wp_tqty) wp_tqty from bs_mo_prog_wp\n" +
                " where mo_tpwp_id =:mo_tpwp_id and is_cancel ='n'\n";

        DataRow tQtyRow = this.masterDaoHelper.selectOne(wpTotalTqtySql, wpInfo);

        if ((null != tQtyRow) && tQtyRow.existsAndNotNull("wp_tqty")) {
            wpTotalTqty = tQtyRow.getNumeric("wp_tqty");
        }

        wpInfo.setNumeric("wp_total_pqty", wpTotalTqty);

        //检查标签rc
        List<String> lbCodes = new ArrayList<>();
        // The rc check takes a list so that getBatLbList can reuse it for a whole group; here the
        // list holds just this label.
        lbCodes.add(lbInfo.getString("lb_code"));
        this.checkLbRc(lbCodes, moInfo, wpInfo);

        //标签是否在当前工序的清单明细中
        DataRow in = DataRowImpl.create();
        // is_lb_cl is y when the label already appears in a QC list detail bound to this order
        // process, and n otherwise.
        in.setObject("lb_code", lbInfo.getString("lb_code"));
        in.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

        String clDtSql = "select 1 from mes_mo_lbcl_dt mmld\n" +
                " where mmld.lb_code =:lb_code and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id";

        DataRow lbClRow = this.masterDaoHelper.selectOne(clDtSql, in);
        lbInfo.setString("is_lb_cl", (lbClRow != null) ? "y" : "n");

        // Both stay null unless resolved below. They are written to lbReportPrams as wu_info and
        // dev_info even when null.
        DataRow wuInfo = null;
        DataRow devInfo = null;

        // A label with lb_stat 1, or one with cur_wvalue set, takes wc, team, wu, device and job
        // detail from its newest sub record for the current lbwp_id. Otherwise these come from the
        // request, with team taken from the order.
        if ((lbInfo.getInt("lb_stat") == 1) || lbInfo.existsAndNotEmpty("cur_wvalue")) {
            String sql = "select mes_mo_lbwp_sub.* from mes_mo_lbwp_sub \n" +
                    "where mes_mo_lbwp_sub.org_code =:org_code and mes_mo_lbwp_sub.lb_code =:lb_code and mes_mo_lbwp_sub.lbwp_id =:lbwp_id \n" +
                    "order by created_date desc\n";

            // The sub record is matched on org, label and the label's lbwp_id, newest first.
            DataRow moLbwpSubPamras = new DataRowImpl();
            moLbwpSubPamras.setString("org_code", lbInfo.getString("org_code"));
            moLbwpSubPamras.setString("lb_code", lbInfo.getString("lb_code"));
            moLbwpSubPamras.setString("lbwp_id", lbInfo.getString("lbwp_id"));

            DataRow lbWpInfo = this.masterDaoHelper.selectOne(sql, moLbwpSubPamras);

            // wc comes from the sub record. When the record has none, wc_info and wc_code are both
            // cleared, so a wc_code sent in the request is dropped.
            if (lbWpInfo.existsAndNotEmpty("wc_code")) {
                DataRow wcParam = new DataRowImpl();
                wcParam.setString("org_code", lbReportPrams.getString("org_code"));
                wcParam.setString("wc_code", lbWpInfo.getString("wc_code"));

                DataRow wcRow = this.checkHelper.checkData("bs_wc", wcParam, 9L);

                lbReportPrams.setObject("wc_info", wcRow);
            } else {
                Object object = null;
                lbReportPrams.setObject("wc_info", object);
                lbReportPrams.setString("wc_code", null);
            }
            // Team follows the same rule as wc: found on the sub record means looked up, absent
            // means team_info and team_code are cleared.
            if (lbWpInfo.existsAndNotEmpty("team_code")) {
                DataRow teamParam = new DataRowImpl();
                teamParam.setString("org_code", lbReportPrams.getString("org_code"));
                teamParam.setString("team_code", lbWpInfo.getString("team_code"));

                DataRow teamRow = this.checkHelper.checkData("bs_team", teamParam, 9L);

                lbReportPrams.setObject("team_info", teamRow);
            } else {
                Object object = null;
                lbReportPrams.setObject("team_info", object);
                lbReportPrams.setString("team_code", null);
            }
            // A wu_code in the request must equal the one on the sub record, else mas.msg.0905
            // names both. Without a conflict, the sub record's wu is looked up unless it is empty
            // or the placeholder -, in which case the request's wu_code is cleared.
            if (lbReportPrams.existsAndNotEmpty("wu_code") && lbWpInfo.existsAndNotEmpty("wu_code") &&
                    !lbReportPrams.getString("wu_code").equals(lbWpInfo.getString("wu_code"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0905", new Object[]{this.messageHelper.getColumn("wu_code"), lbReportPrams.getString("wu_code"), lbInfo.getString("lb_code"), this.messageHelper.getColumn("wu_code"), lbWpInfo.getString("wu_code")}));
            } else if (lbWpInfo.existsAndNotEmpty("wu_code") && !"-".equals(lbWpInfo.getString("wu_code"))) {
                DataRow wuParam = new DataRowImpl();
                wuParam.setString("org_code", lbReportPrams.getString("org_code"));
                wuParam.setString("wu_code", lbWpInfo.getString("wu_code"));

                DataRow wuRow = this.checkHelper.checkData("bs_wu", wuParam, 9L);

                wuInfo = wuRow;
            } else {
                lbReportPrams.setString("wu_code", null);
            }

            // Device follows the same rule as wu: a conflict throws mas.msg.0905, a real value is
            // looked up, and an empty value or - clears dev_code.
            if (lbReportPrams.existsAndNotEmpty("dev_code") && lbWpInfo.existsAndNotEmpty("dev_code") &&
                    !lbReportPrams.getString("dev_code").equals(lbWpInfo.getString("dev_code"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0905", new Object[]{this.messageHelper.getColumn("dev_code"), lbReportPrams.getString("dev_code"), lbInfo.getString("lb_code"), this.messageHelper.getColumn("dev_code"), lbWpInfo.getString("dev_code")}));
            } else if (lbWpInfo.existsAndNotEmpty("dev_code") && !"-".equals(lbWpInfo.getString("dev_code"))) {

                DataRow devParam = new DataRowImpl();
                devParam.setString("org_code", lbReportPrams.getString("org_code"));
                devParam.setString("dev_code", lbWpInfo.getString("dev_code"));

                DataRow devRow = this.checkHelper.checkData("bs_dev", devParam, 9L);

                devInfo = devRow;
            } else {
                lbReportPrams.setString("dev_code", null);
            }

            // The job detail code must match too. A code that matches, or that only the sub record
            // carries, is looked up with mode 0L, and the row is stored as mo_job_dt_info only
            // when found; checkBatLb reads it.
            if (lbReportPrams.existsAndNotEmpty("mo_job_dt_code") && lbWpInfo.existsAndNotEmpty("mo_job_dt_code") &&
                    !lbReportPrams.getString("mo_job_dt_code").equals(lbWpInfo.getString("mo_job_dt_code"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0905", new Object[]{this.messageHelper.getColumn("mo_job_dt_code"), lbReportPrams.getString("mo_job_dt_code"), lbInfo.getString("lb_code"), this.messageHelper.getColumn("mo_job_dt_code"), lbWpInfo.getString("mo_job_dt_code")}));
            } else if (lbWpInfo.existsAndNotEmpty("mo_job_dt_code")) {
                //查询获取工序来源
                DataRow jobDtParam = new DataRowImpl();
                jobDtParam.setString("org_code", lbReportPrams.getString("org_code"));
                jobDtParam.setString("mo_job_dt_code", lbWpInfo.getString("mo_job_dt_code"));

                DataRow jobDtRow = this.checkHelper.checkData("mas_mo_job_dt", jobDtParam, 0L);

                if (jobDtRow != null) {
                    lbReportPrams.setObject("mo_job_dt_info", jobDtRow);
                }
            }

        } else {
            // For the other labels, the request's wc_code is looked up; when absent, wc_info and
            // wc_code are cleared.
            if (lbReportPrams.existsAndNotEmpty("wc_code")) {
                DataRow wcParam = new DataRowImpl();
                wcParam.setString("org_code", lbReportPrams.getString("org_code"));
                wcParam.setString("wc_code", lbReportPrams.getString("wc_code"));

                DataRow wcRow = this.checkHelper.checkData("bs_wc", wcParam, 9L);

                lbReportPrams.setObject("wc_info", wcRow);
            } else {
                Object object = null;
                lbReportPrams.setObject("wc_info", object);
                lbReportPrams.setString("wc_code", null);
            }

            // In this branch team comes from the order, not the request, and team_info stays unset
            // when the order has no team.
            if (moInfo.existsAndNotEmpty("team_code")) {
                DataRow teamParam = new DataRowImpl();
                teamParam.setString("org_code", moInfo.getString("org_code"));
                teamParam.setString("team_code", moInfo.getString("team_code"));

                DataRow teamRow = this.checkHelper.checkData("bs_team", teamParam, 9L);

                lbReportPrams.setObject("team_info", teamRow);
            }

            // wu and device are taken from the request as given. There is no comparison here,
            // since no running sub record is consulted.
            if (lbReportPrams.existsAndNotEmpty("wu_code")) {
                DataRow wuParam = new DataRowImpl();
                wuParam.setString("org_code", lbReportPrams.getString("org_code"));
                wuParam.setString("wu_code", lbReportPrams.getString("wu_code"));

                DataRow wuRow = this.checkHelper.checkData("bs_wu", wuParam, 9L);

                wuInfo = wuRow;
            }

            if (lbReportPrams.existsAndNotEmpty("dev_code")) {
                DataRow devParam = new DataRowImpl();
                devParam.setString("org_code", lbReportPrams.getString("org_code"));
                devParam.setString("dev_code", lbReportPrams.getString("dev_code"));

                DataRow devRow = this.checkHelper.checkData("bs_dev", devParam, 9L);

                devInfo = devRow;
            }
        }

        // Written unconditionally, so a missing wu or device shows up as a null entry that later
        // readers test with existsAndNotNull.
        lbReportPrams.setObject("wu_info", wuInfo);
        lbReportPrams.setObject("dev_info", devInfo);

        //检查页面报工类型
        checkReportWorkType(lbReportPrams);

        // isrp_tpwp y labels skip the wu resolution in getWorkInfo and the group check in
        // checkBatLb. For the other labels, getWorkInfo may replace wu_info, dev_info and wc_info,
        // and checkBatLb may add group labels to lbList.
        if (!"y".equals(lbInfo.getString("isrp_tpwp"))) {
            //公共获取生产信息
            this.getWorkInfo(moInfo, wpInfo, lbInfo, lbReportPrams);

            //检查及获取批号/保质期信息
            this.checkBatLb(lbReportPrams, lbInfo, lbList);
        }

        // lb_list holds the current label first, then any group labels; lbCommonSubmit requires
        // this key.
        lbReportPrams.setObject("lb_list", lbList);

        // When the request's lb_work_type differs from what getWillLbWorkType expects and the
        // report type is not 4, the check stops early. setLbWorkType rewrites lb_work_type and
        // lb_work_type_is_diff becomes y. Example: lb_stat 0, no cur_wvalue and masp0018 1 expect
        // type 1, so a request with 2 takes this path.
        int willLbWorkType = getWillLbWorkType(lbInfo);
        if ((lbReportPrams.getInt("report_work_type") != 4) && (lbReportPrams.getInt("lb_work_type") != willLbWorkType)) {
            //设置标签作业分类
            setLbWorkType(lbReportPrams, lbInfo);

            lbReportPrams.setString("lb_work_type_is_diff", "y");

            // This return skips the in-store check, checkOtherPostInfo and the after-check hook,
            // so the caller sees the corrected lb_work_type without those checks having run.
            return;
        }
        // Only the last process (is_last_wp y) triggers the order store-in check.
        if ((wpInfo.existsAndNotEmpty("is_last_wp")) && "y".equals(wpInfo.getString("is_last_wp"))) {
            this.masReportWorkPublicFunService.moInStoreCheck(lbReportPrams);
        }

        if (!"y".equals(lbInfo.getString("isrp_tpwp"))) {
            //检查其他报工特征
            this.checkOtherPostInfo(moInfo, lbInfo, wpInfo, lbReportPrams);
        }

        //自定义服务验证
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masLbCheckAfterForApi(lbReportPrams));
    }

	/**
	 * Applies only when phase parameter mesp0123 is 2 and the order defines posts for the process.
	 * The logged-in user must map to an em_code through bs_emp, or the report fails. Otherwise,
	 * active post loads of the order process created between order creation and tomorrow are
	 * narrowed to those on the progress row's wu_code, and the report also fails if any of them
	 * belongs to another employee.
	 */
	private void postLdEmpCheck(DataRow lbReportPrams, DataRow moInfo, DataRow wpInfo, DataRow bsMoProgWpDataRow) {
		Integer mesP0123 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0123", false);
		DataRow dataRow = DataRowImpl.create();
		if(2 == mesP0123) {
			String sql = "select 1 from bs_mo_mn_post bm\n" +
					" where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
			if (masterDaoHelper.hasData(sql, wpInfo)) {
				String userCode = requestHelper.getUser().getUserCode();
				dataRow = DataRowImpl.create();
				dataRow.setString("org_code", lbReportPrams.getString("org_code"));
				dataRow.setString("login_user_code", userCode);
				sql = "select em_code from bs_emp where org_code =:org_code and login_user_code =:login_user_code";
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				boolean isError = false;
				if (dataTable.isEmpty()) {
					isError = true;
				}
				if(!isError){
					String emCode = dataTable.get(0).getString("em_code");
					DataRow pstP = new DataRowImpl();
					pstP.setString("org_code", moInfo.getString("org_code"));
					pstP.setString("mo_code", moInfo.getString("mo_code"));
					pstP.setString("wp_code", wpInfo.getString("wp_code"));
					pstP.setDate("before_date", moInfo.getDate("created_date"));
					// after_date is server time plus one day, so loads created today fall inside
					// the between range.
					pstP.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
					sql = "select ml.pstld_user, ml.wu_code from mes_mo_post_ld ml\n" +
							" where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.pstld_stat = 1 and ml.created_date between :before_date and :after_date";
					DataTable mesMoPostLdDataTable = masterDaoHelper.select(sql, pstP);
					// The final local copy lets the lambda read the progress row; its wu_code is
					// compared with each load's wu_code.
					DataRow finalBsMoProgWpDataRow = bsMoProgWpDataRow;
					List<DataRowImpl> curMesPostLdList = mesMoPostLdDataTable.stream().filter(mesMoPostLd -> finalBsMoProgWpDataRow.getString("wu_code").equals(mesMoPostLd.getString("wu_code"))).collect(Collectors.toList());
					if(curMesPostLdList.size() > 0) {
						List<DataRowImpl> otherMesPostLdList = curMesPostLdList.stream().filter(mesMoPostLd -> !emCode.equals(mesMoPostLd.getString("pstld_user"))).collect(Collectors.toList());
						if(otherMesPostLdList.size() > 0) {
							isError = true;
						}
					}
				}
				// The error names the user and the process; one message variant also names the
				// progress row's wu_code.
				if(isError) {
					if(!bsMoProgWpDataRow.existsAndIsEmpty("wu_code") && !"-".equals(bsMoProgWpDataRow.getString("wu_code"))) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1203", userCode, wpInfo.getString("wp_code"), bsMoProgWpDataRow.getString("wu_code")));
					}else {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1204", userCode, wpInfo.getString("wp_code")));
					}
				}
			}
		}
	}

	/**
	 * Builds the rc lookup row with a-prefixed keys. The order's product code goes into both
	 * amtrl_code and aprod_code, the label list into alpns, and awp_code is null when no process
	 * row is given, which getBatLbList may do.
	 */
	private void checkLbRc(List<String> lbCodes, DataRow moInfo, DataRow wpInfo) {
		DataRow lbRcParams = new DataRowImpl();
		lbRcParams.setString("aorg_code", moInfo.getString("org_code"));
		lbRcParams.setString("amtrl_code", moInfo.getString("prod_code"));
		lbRcParams.setString("aprod_code", moInfo.getString("prod_code"));
		lbRcParams.setString("acust_code", moInfo.getString("cust_code"));
		lbRcParams.setString("amo_code", moInfo.getString("mo_code"));
		lbRcParams.setString("awp_code", wpInfo != null ? wpInfo.getString("wp_code") : null);
		lbRcParams.setObject("alpns", lbCodes);
		bsRcService.bsGetMoreLpnsRcCodeForMes(lbRcParams);
	}

	/**
	 * Writes into lbReportPrams the same value getWillLbWorkType returns. It is 2 for a label with
	 * lb_stat 1 or with cur_wvalue. Otherwise it is 1 when phase parameter masp0018 is 1, and 2
	 * for any other value.
	 */
	public void setLbWorkType(DataRow lbReportPrams, DataRow lbInfo) {
		if (lbInfo.getInt("lb_stat") != 1 && !lbInfo.existsAndNotEmpty("cur_wvalue")) {
			DataRow moInfo = checkHelper.checkData("bs_mo", lbInfo, 1L);
			int masp0018 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "masp0018", true);
			if(1 == masp0018) {
				lbReportPrams.setInt("lb_work_type", 1);
			}else{
				lbReportPrams.setInt("lb_work_type", 2);
			}
		} else {
			lbReportPrams.setInt("lb_work_type", 2);
		}
	}

	/**
	 * When lb_stat is missing, the label's mes_mo_lb_mas row is merged into lbInfo first, so the
	 * caller's row gains those columns. Examples: lb_stat 1 gives 2 without reading masp0018;
	 * lb_stat 0 with masp0018 3 gives 2; lb_stat 0 with masp0018 1 gives 1.
	 */
	public int getWillLbWorkType(DataRow lbInfo) {
		if (lbInfo.notExistsOrIsEmpty("lb_stat")) {
			DataRow dataRow = checkHelper.checkData("mes_mo_lb_mas", lbInfo, 1L);
			lbInfo.addAll(dataRow);
		}
		int lbWorkType = 1;
		if (lbInfo.getInt("lb_stat") != 1
				&& !lbInfo.existsAndNotEmpty("cur_wvalue")) {
			DataRow moInfo = checkHelper.checkData("bs_mo", lbInfo, 1L);

			int masp0018 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "masp0018", true);
			if(1 == masp0018) {
				lbWorkType = 1;
			}else{
				lbWorkType = 2;
			}
		} else {
			lbWorkType = 2;
		}
		return lbWorkType;
	}

	/**
	 * Report type 1 runs the order and process checks of checkByLbRw; types 2 and 3 go to
	 * masCheckData. Every other type, including 4, 5, 8 and 9, passes without a check here.
	 */
	private void checkReportWorkType(DataRow lbReportPrams) {
		if (lbReportPrams.getInt("report_work_type") == 1) {
			checkByLbRw(lbReportPrams);

		} else if (lbReportPrams.getInt("report_work_type") == 2) {
			checkByLbJob(lbReportPrams);

		} else if (lbReportPrams.getInt("report_work_type") == 3) {
			checkByLbJob(lbReportPrams);
		}

	}

	/**
	 * masCheckData works on a new row filled with addAll from lbReportPrams, so keys it sets on
	 * its argument are not set on lbReportPrams.
	 */
	private void checkByLbJob(DataRow lbReportPrams) {
		DataRow params = new DataRowImpl();
		params.addAll(lbReportPrams);

		masReportWorkPublicFunService.masCheckData(params);
	}

	/**
	 * Type-1 reports are refused for orders with use_job y. Otherwise the process is checked in
	 * bs_wp_mas with check type 40041L and filter lists for wp_work_type, wp_kind and phase_type.
	 * mo_info and wp_info must already be in lbReportPrams, so this runs only after lbCommonCheck
	 * has stored them.
	 */
	private void checkByLbRw(DataRow lbReportPrams) {
		DataRow moInfo = lbReportPrams.getObject("mo_info", DataRow.class);
		DataRow wpInfo = lbReportPrams.getObject("wp_info", DataRow.class);
		if ("y".equals(moInfo.getString("use_job"))) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0710", moInfo.getObject("mo_code")));
		}
		DataRow wpParams = new DataRowImpl();
		wpParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
		wpParams.setObject("_stat_values_not_wp_kind", Collections.singletonList(2));
		wpParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));

		wpParams.setString("model_code","bs_wp_mas");
		wpParams.setLong("check_type",40041L);

		wpParams.setString("wp_code",wpInfo.getString("wp_code"));
		wpParams.setString("org_code",wpInfo.getString("org_code"));

		checkHelper.checkData(wpParams);
	}

	/**
	 * Requires the keys lbCommonCheck leaves behind, plus the four quantity keys; lack_qty is
	 * optional and every reader treats it as 0 when absent. setFianlRs sets final_rs per label,
	 * saveRelationAndMtrl may overwrite it, and createQcCl then reads it. saveLbAndLbwp writes
	 * records and splits, createMoSin reads the is_wp_cmp that saveLbData stored, and
	 * getMesMoLbwpMas attaches the header, so reordering breaks these reads.
	 */
	@MasterTransactional
	public DataRow lbCommonSubmit(DataRow lbReportPrams) {
		checkHelper.checkParams(lbReportPrams, new String[] { "lbwp_pass_qty", "lbwp_iw_qty", "lbwp_pw_qty", "lbwp_bad_qty", "mo_info", "wp_info", "lb_list" }, 3L);

		checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masLbSubmitBeforeForApi(lbReportPrams));

		DataRow moInfo = lbReportPrams.getObject("mo_info", DataRow.class);
		DataRow wpInfo = lbReportPrams.getObject("wp_info", DataRow.class);
		@SuppressWarnings("unchecked")
		List<DataRow> lbList = (List<DataRow>) lbReportPrams.getObject("lb_list", List.class);

		// final_rs and report_work_qty are set on every label before any write, because
		// saveRelationAndMtrl and createQcCl read them from the first label.
		for (DataRow lbInfo : lbList) {

			setFianlRs(lbReportPrams, lbInfo);

		}

		// Progress totals and process-level checks run once for the whole list, before any label
		// is changed.
		saveRelationAndMtrl(lbReportPrams, moInfo, wpInfo, lbList);

		createQcCl(lbReportPrams, lbList);


		// Each label gets its own context, process record and label update; the records collect in
		// mo_lbwp_list on lbReportPrams.
		for (DataRow lbInfo : lbList) {
			saveLbAndLbwp(lbReportPrams, lbInfo);
		}


		// Runs after the label updates because it reloads each label and keeps only those whose
		// stored is_wp_cmp is y.
		createMoSin(lbList, moInfo);


		// Attaches the process header of the label stored as lb_info, when there is one, as
		// mes_mo_lbwp_mas_hd.
		getMesMoLbwpMas(lbReportPrams);


		checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masLbSubmitAfterForApi(lbReportPrams));
		// The same row is returned, now holding cur_lbs, final_lb_list, mo_lbwp_list and possibly
		// print_list and the header.
		return lbReportPrams;
	}

	/**
	 * Sets the five quantities on both the label and lbReportPrams, then derives wpRs. mas_wp_rs 1
	 * books remain_qty as pass with result 1; mas_wp_rs 2 books it as bad with result 0. Otherwise
	 * the entered quantities are used after checkLbQty, and the result is 1 when lb_qty exceeds
	 * wp_pass_qty plus iw, pw, bad and lack, else 0.
	 */
	private void setFianlRs(DataRow lbReportPrams, DataRow lbInfo) {
		int wpRs;
		if (lbReportPrams.existsAndNotNull("mas_wp_rs") && lbReportPrams.getInt("mas_wp_rs") == 1) {
			lbInfo.setNumeric("lbwp_pass_qty", lbReportPrams.getNumeric("remain_qty"));
			lbInfo.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lack_qty", BigDecimal.ZERO);

			lbReportPrams.setNumeric("lbwp_pass_qty", lbReportPrams.getNumeric("remain_qty"));
			lbReportPrams.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lack_qty", BigDecimal.ZERO);
			wpRs = 1;
		} else if (lbReportPrams.existsAndNotNull("mas_wp_rs") && lbReportPrams.getInt("mas_wp_rs") == 2) {
			lbInfo.setNumeric("lbwp_pass_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_bad_qty", lbReportPrams.getNumeric("remain_qty"));
			lbInfo.setNumeric("lack_qty", BigDecimal.ZERO);

			lbReportPrams.setNumeric("lbwp_pass_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lbwp_bad_qty", lbReportPrams.getNumeric("remain_qty"));
			lbReportPrams.setNumeric("lack_qty", BigDecimal.ZERO);
			wpRs = 0;
		} else {
			lbInfo.setNumeric("lbwp_pass_qty", lbReportPrams.existsAndNotNull("lbwp_pass_qty")? lbReportPrams.getNumeric("lbwp_pass_qty"):BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_iw_qty", lbReportPrams.existsAndNotNull("lbwp_iw_qty")?lbReportPrams.getNumeric("lbwp_iw_qty"):BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_pw_qty", lbReportPrams.existsAndNotNull("lbwp_pw_qty")?lbReportPrams.getNumeric("lbwp_pw_qty"):BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_bad_qty", lbReportPrams.existsAndNotNull("lbwp_bad_qty")?lbReportPrams.getNumeric("lbwp_bad_qty"):BigDecimal.ZERO);
			lbInfo.setNumeric("lack_qty", lbReportPrams.existsAndNotNull("lack_qty")?lbReportPrams.getNumeric("lack_qty"):BigDecimal.ZERO);
			checkLbQty(lbReportPrams);
			BigDecimal lackQty = lbReportPrams.existsAndNotNull("lack_qty")?lbReportPrams.getNumeric("lack_qty"):BigDecimal.ZERO;
			// The entered pass quantity is not part of this sum. Example: lb_qty 100, wp_pass_qty
			// 0, pass 80 and bad 20 give 20, which is below 100, so the result is 1; bad 100 alone
			// gives 100, not below, so the result is 0.
			BigDecimal countQty = NumberUtils.add(lbInfo.getNumeric("wp_pass_qty"), lbReportPrams.getNumeric("lbwp_iw_qty"),
					lbReportPrams.getNumeric("lbwp_pw_qty"),
					lbReportPrams.getNumeric("lbwp_bad_qty"),
					lackQty);
			if (NumberUtils.greater(lbInfo.getNumeric("lb_qty"), countQty)) {
				wpRs = 1;
			} else {
				wpRs = 0;
			}
		}

		int finalRs = wpRs;
		lbInfo.setInt("final_rs", finalRs);
		// report_work_qty on the label is pass plus iw plus pw plus bad, leaving lack out; for
		// pass 80 and bad 20 it is 100. saveLbAndLbwp uses it for the work-hours row.
		lbInfo.setNumeric("report_work_qty", NumberUtils.add(lbInfo.getNumeric("lbwp_pass_qty"), lbInfo.getNumeric("lbwp_iw_qty"), lbInfo.getNumeric("lbwp_pw_qty"), lbInfo.getNumeric("lbwp_bad_qty")));
	}

	/**
	 * Skipped for isrp_tpwp labels, judged on the first label only. passQc decides the final
	 * result from the first label's final_rs, enable_wrule (default n) and wp_info, and that
	 * result is written to every label.
	 */
	private void saveRelationAndMtrl(DataRow lbReportPrams, DataRow moInfo, DataRow wpInfo, List<DataRow> lbList) {
		if("y".equals(lbList.get(0).getString("isrp_tpwp"))) {
			return;
		}

		DataRow lbInfo = lbList.get(0);
		int wpRs = lbInfo.getInt("final_rs");
		DataRow qcWpScanParams = new DataRowImpl();
		qcWpScanParams.setInt("wp_rs", wpRs);
		String enableWrule = "n";
		if (lbReportPrams.existsAndNotEmpty("enable_wrule")) {
			enableWrule = lbReportPrams.getString("enable_wrule");
		}
		qcWpScanParams.setString("enable_wrule", enableWrule);
		qcWpScanParams.setObject("wp_info", wpInfo);
		int finalRs = masQcWpScanService.passQc(qcWpScanParams, lbInfo);
		// cur_lbs (a DataTable) and final_lb_list (a List) hold the same label rows. The progress
		// updates read final_lb_list, and the other services read cur_lbs.
		DataTable curLbDataTable = new DataTable();
		List<DataRowImpl> finalLbList = new ArrayList<>();
		for (DataRow dataRow : lbList) {
			dataRow.setInt("final_rs", finalRs);
			curLbDataTable.add((DataRowImpl) dataRow);
			finalLbList.add((DataRowImpl) dataRow);
		}

		lbReportPrams.setObject("cur_lbs", curLbDataTable);
		lbReportPrams.setObject("final_lb_list", finalLbList);

		// Result 99 skips round data, the completion and material checks, and both progress
		// updates. The operating-number update below still runs whenever this method gets past the
		// isrp_tpwp return.
		if (finalRs != 99) {
			DataRow wpRndParams = new DataRowImpl();
			wpRndParams.addAll(lbReportPrams);
			wpRndParams.setObject("cur_lbs", curLbDataTable);
			wpRndParams.setObject("org_code", moInfo.getString("org_code"));
			wpRndParams.setObject("mo_code", moInfo.getString("mo_code"));
			wpRndParams.setObject("is_retest_wp", "y".equals(wpInfo.getString("is_retest")) ? "y" : "n");
			List<DataRowImpl> wpList = null;
			// The process and structure lists cached by checkOtherPostInfo as mo_tpwps and
			// mo_tpstrus are reused, and are queried only when absent.
			if (lbReportPrams.existsAndNotNull("mo_tpwps")) {
				wpList = (List<DataRowImpl>) lbReportPrams.getObject("mo_tpwps", List.class);
			} else {
				wpList = masLbScanCheckService.getWpList(moInfo.getString("org_code"), moInfo.getString("mo_code"));
			}
			wpRndParams.setObject("mo_tpwps", wpList);
			List<DataRowImpl> tpstruList = null;
			if (lbReportPrams.existsAndNotNull("mo_tpstrus")) {
				tpstruList = (List<DataRowImpl>) lbReportPrams.getObject("mo_tpstrus", List.class);
			} else {
				tpstruList = masLbScanCheckService.getTpstruList(moInfo.getString("org_code"), moInfo.getString("mo_code"), wpList);
			}
			wpRndParams.setObject("mo_tpstrus", tpstruList);
			// updateWpRndData runs before lbIsWpCmpCheck and checkMoMtrl, each on a copy of
			// lbReportPrams with cur_lbs set. checkMoMtrl receives only the current process as
			// relation_wps.
			masLbScanSubmitService.updateWpRndData(wpRndParams);
			masLbScanSubmitService.lbIsWpCmpCheck(wpRndParams, lbList);
			DataRow checkMoMtrlParams = new DataRowImpl();
			checkMoMtrlParams.addAll(lbReportPrams);
			checkMoMtrlParams.setObject("is_retest_wp", "y".equals(wpInfo.getString("is_retest")) ? "y" : "n");
			checkMoMtrlParams.setObject("cur_lbs", curLbDataTable);
			checkMoMtrlParams.setObject("final_lb_list", finalLbList);
			List<DataRow> relationWps = new ArrayList<>();
			relationWps.add(wpInfo);
			checkMoMtrlParams.setObject("relation_wps", relationWps);
			masLbScanSubmitService.checkMoMtrl(checkMoMtrlParams);

			// Process progress is updated before order progress, and both read the final_lb_list
			// stored above.
			updateWpProgByLb(lbReportPrams, wpInfo);
			updateMoProgByLb(lbReportPrams);
		}

		DataRow postAndMtoolParams = new DataRowImpl();
		postAndMtoolParams.addAll(lbReportPrams);
		DataRow wuInfo = lbReportPrams.getObject("wu_info", DataRow.class);
		// The wu passed on is wu_info's wu_code, or null when none was resolved.
		masLbScanSubmitService.updateOperatingNumber(postAndMtoolParams, wpInfo,
				(wuInfo != null && wuInfo.existsAndNotEmpty("wu_code")) ? wuInfo.getString("wu_code") : null);
	}

	/**
	 * Builds a per-label context from lbReportPrams with lb_info set to this label, and copies the
	 * label's non-blank quantities over the request's, so group labels record their own numbers.
	 * getQcClInfo adds QC flags, srw_lbwp_sub carries the label's start record, createMesMoLbwp
	 * inserts the process records, and saveLbData updates or splits the label.
	 */
	private void saveLbAndLbwp(DataRow lbReportPrams, DataRow lbInfo) {
		int finalRs = lbInfo.getInt("final_rs");
		DataRow lbContext = DataRowImpl.create();
		lbContext.addAll(lbReportPrams);
		lbContext.setObject("lb_info", lbInfo);
		BsUtils.copyNotBlankValue(lbInfo, lbContext, new String[] { "lbwp_pass_qty", "lbwp_iw_qty", "lbwp_pw_qty", "lbwp_bad_qty", "lack_qty" });

		getQcClInfo(lbContext, lbInfo);

		// Start records are the sub rows with lb_work_type 1 for the label's current lbwp_id.
		// createMesMoLbwp takes lbwp_pbdate from such a record when there is no cur_wvalue and the
		// report type is not 9.
		String startRwLbwpSql = "select mes_mo_lbwp_sub.* from mes_mo_lbwp_sub where lbwp_id=:lbwp_id and lb_work_type =1";
		DataRow startRwLbwpRow = masterDaoHelper.selectOne(startRwLbwpSql, lbInfo);
		lbContext.setObject("srw_lbwp_sub",startRwLbwpRow);

		DataRow mesMoLbwp = createMesMoLbwp(lbContext, lbInfo);

		// The record is re-read with joined names and creator, so mo_lb_wp_info holds the stored
		// values, including lbwp_pbdate and lbwp_pedate for the work-hours test.
		DataRow lbWpRecord = selLbWpRecord(mesMoLbwp.getString("lbwp_id"));
		lbContext.setObject("mo_lb_wp_info",lbWpRecord);

		// mo_lbwp_list on lbReportPrams collects one record per label across the loop in
		// lbCommonSubmit, creating the table on the first label.
		if(lbReportPrams.existsAndNotNull("mo_lbwp_list")) {
			DataTable moLbwpList = lbReportPrams.getObject("mo_lbwp_list", DataTable.class);
			moLbwpList.add((DataRowImpl)lbWpRecord);
		}else {
			DataTable moLbwpList = new DataTable();
			moLbwpList.add((DataRowImpl)lbWpRecord);
			lbReportPrams.setObject("mo_lbwp_list", moLbwpList);
		}

		// Work hours are only recorded when the label step has a real start-to-end span
		if (finalRs != 99 && lbWpRecord.existsAndNotNull("lbwp_pedate")
				&& lbWpRecord.getDate("lbwp_pbdate").getTime() != lbWpRecord.getDate("lbwp_pedate").getTime()) {
			// report_work_qty is the label's pass, iw, pw and bad total set by setFianlRs.
			BigDecimal reportWorkQty = lbInfo.getNumeric("report_work_qty");
			addMasWpWh(lbContext, reportWorkQty);
		}

        // saveLbData works on lbContext; lbReportPrams is passed for the report type, the print
        // flags and print_list.
        saveLbData(lbContext, lbReportPrams);


		DataRow info = lbContext.getObject("lb_info", DataRow.class);
		lbInfo.addAll(info);

	}

	/**
	 * No QC list is built for isrp_tpwp labels or for report type 5. With QC enabled and the first
	 * label's final_rs at 1, checkQc builds the list parameters, returning null unless a QC type
	 * exists and masp0021 is 2, and saveInspectByWpQc stores them.
	 */
	private void createQcCl(DataRow lbReportPrams, List<DataRow> lbList) {
		if("y".equals(lbList.get(0).getString("isrp_tpwp"))) {
			return;
		}
		if (lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 5){
			return;
		}
		DataRow moInfo = lbReportPrams.getObject("mo_info", DataRow.class);
		DataRow wpInfo = lbReportPrams.getObject("wp_info", DataRow.class);
		DataRow lbInfo = lbList.get(0);
		if (grantHelper.enableQc() && lbInfo.getInt("final_rs") == 1){
			DataRow checkQc = checkQc(lbReportPrams, lbList, moInfo, wpInfo);
			if (checkQc!=null){
				qcClMasCommonService.saveInspectByWpQc(checkQc);
			}
		}
	}

    /**
     * 创建工单入库单
     *
     * @param sinLbList
     */
    private void createMoSin(List<DataRow> sinLbList, DataRow moInfo) {
        // No store-in document is made unless the order template row exists and its auto_in is
        // something other than n.
        DataRow moTpRow = selMoTpMasInfo(moInfo);
        if (moTpRow == null || "n".equals(moTpRow.getString("auto_in"))) {
            return;
        }
        // 查询入库类型
        String mesp0102 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"),
                "mesp0102", false);
        // 新增入库单
        DataRow moSinParams = new DataRowImpl();
        moSinParams.setObject("org_code", moInfo.getString("org_code"));
        DataRow params = new DataRowImpl();
        params.setString("org_code", moInfo.getString("org_code"));
        params.setString("dn_rule_code", "MES_MO_SIN_CODE");
        // The document code comes from rule MES_MO_SIN_CODE and is drawn before the lines are
        // built, so it is drawn even when no label qualifies.
        String sinCode = bsService.createCode(params);
        moSinParams.setObject("sin_code", sinCode);
        moSinParams.setObject("sin_user", requestHelper.getUser().getUserCode());
        moSinParams.setObject("sin_date", masterDaoHelper.getServerDateTime());
        moSinParams.setObject("mo_code", moInfo.getString("mo_code"));
        // The header quantity sin_lb_qty is the sum of the detail lines, set below before insert.
        moSinParams.setObject("ro_type_code", mesp0102);
        moSinParams.setObject("sin_stat", 1);

        DataRow moTpMasRow = selMoTpMasInfo(moInfo);
        moSinParams.setObject("store_code", moTpMasRow.getString("autoin_store_code"));
        moSinParams.setObject("prod_sku_code", moInfo.getObject("prod_sku_code"));

        List<DataRow> mesMoSinLbRows = new ArrayList<>();
        BigDecimal sinLbQty = BigDecimal.ZERO;
        // Each label is reloaded so that the is_wp_cmp written by saveLbData is seen. Only labels
        // with is_wp_cmp y get a line, each with wp_rs 1 and lpn type 1.
        for (DataRow row : sinLbList) {
            DataRow lbRow = selMoLbInfo(row);
            //只处理工序已完成的批次
            if (!("y".equals(lbRow.getString("is_wp_cmp"))))
                continue;

            DataRow moSinLbParams = new DataRowImpl();
            moSinLbParams.setObject("org_code", moInfo.getString("org_code"));
            moSinLbParams.setObject("sin_code", sinCode);
            moSinLbParams.setObject("lb_code", row.getString("lb_code"));
            moSinLbParams.setObject("lbtype_code", row.getString("lbtype_code"));
            moSinLbParams.setObject("lb_lpn_type", 1);
            //入库数量取报工表登记的入库数量
            BigDecimal lbwpPassQty = row.getNumeric("lbwp_pass_qty");
            // The line quantity adds both fields with no positivity filter.
            BigDecimal qtys = NumberUtils.add(row.getNumeric("wp_pass_qty"), lbwpPassQty);
            // Example: wp_pass_qty 0 and lbwp_pass_qty 50 give a line of 50, and two such labels
            // give sin_lb_qty 100.
            moSinLbParams.setObject("lb_qty", qtys);
            sinLbQty = NumberUtils.add(sinLbQty, qtys);
            moSinLbParams.setObject("wp_rs", 1);
            moSinLbParams.setObject("mo_code", moInfo.getString("mo_code"));
            moSinLbParams.setObject("sku_code", moInfo.getObject("prod_sku_code"));
            mesMoSinLbRows.add(moSinLbParams);
        }

        // The header and lines are inserted only when at least one label qualified, with
        // sin_lb_qty set just before the header insert.
        if (mesMoSinLbRows.size() > 0) {
            moSinParams.setObject("sin_lb_qty", sinLbQty);
            masterDaoHelper.insertTable("mes_mo_sin", moSinParams);
            masterDaoHelper.insertTable("mes_mo_sin_lb", mesMoSinLbRows);
        }
    }

    /**
     * 取对应批次标签报工头表记录
     *
     * @param lbReportPrams 批量报工输入参数核心对象
     */
    private void getMesMoLbwpMas(DataRow lbReportPrams) {
        // Each step returns quietly, so a missing lb_info, label row, lbwp_id or header row leaves
        // mes_mo_lbwp_mas_hd unset. The label is re-read, so its lbwp_id is the one now stored
        // rather than the one read during the check.
        if (lbReportPrams.notExistsOrIsEmpty("lb_info")) {
            return;
        }
        DataRow lbInfo = lbReportPrams.getObject("lb_info", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mes_mo_lb");
        in.setObject("org_code", lbInfo.getObject("org_code"));
        in.setObject("mo_code", lbInfo.getObject("mo_code"));
        in.setObject("lb_code", lbInfo.getObject("lb_code"));
        in.setLong("check_type",0L);
        DataRow lbHd = checkHelper.checkData(in);
        if (null == lbHd) {
            return;
        }
        if (lbHd.notExistsOrIsEmpty("lbwp_id")) {
            return;
        }
        // The same parameter row is cleared and reused for the header lookup, so no label keys
        // leak into it.
        in.clear();
        in.setObject("model_code", "mes_mo_lbwp_mas");
        in.setObject("lbwp_id", lbHd.getObject("lbwp_id"));
        in.setLong("check_type",0L);
        DataRow lbwpMas = checkHelper.checkData(in);
        if (null == lbwpMas) {
            return;
        }
        lbReportPrams.setObject("mes_mo_lbwp_mas_hd", lbwpMas);
    }

    /**
     * 校验批次报工数量汇总是否支持
     * @param lbReportPrams 批量报工输入参数核心对象
     */
    private void checkLbQty( DataRow lbReportPrams){
        // Reads mo_info, wp_info and lb_info from lbReportPrams, so quantities are checked against
        // the label stored by lbCommonCheck. The five entered quantities must not sum to 0, and
        // together with wp_pass_qty they must not exceed lb_qty.
        DataRow moInfo = lbReportPrams.getObject("mo_info",DataRow.class);
        DataRow wpInfo = lbReportPrams.getObject("wp_info",DataRow.class);
        DataRow lbInfo = lbReportPrams.getObject("lb_info",DataRow.class);
        BigDecimal lbwpPassQty = lbReportPrams.getNumeric("lbwp_pass_qty");
        BigDecimal lbwpIwQty = lbReportPrams.getNumeric("lbwp_iw_qty");
        BigDecimal lbwpPwQty = lbReportPrams.getNumeric("lbwp_pw_qty");
        BigDecimal lbwpBadQty = lbReportPrams.getNumeric("lbwp_bad_qty");
        BigDecimal lackQty = lbReportPrams.existsAndNotNull("lack_qty") ? lbReportPrams.getNumeric("lack_qty"): BigDecimal.ZERO;
        // Example: pass 50 and bad 10 with the rest 0 give report_work_qty 60; with wp_pass_qty 20
        // the report total is 80.
        BigDecimal reportWorkQty = NumberUtils.add(lbwpPassQty,lbwpIwQty,lbwpPwQty,lbwpBadQty,lackQty);
        //填写数量都为0不允许登记报工
        if (NumberUtils.equal(reportWorkQty,BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0755",new Object[]{lbInfo.getString("lb_code")}));
        }
        lbReportPrams.setNumeric("report_work_qty",reportWorkQty);
        //报工合计数量
        BigDecimal reportTotalQty = NumberUtils.add(reportWorkQty,lbInfo.getNumeric("wp_pass_qty"));

        // A total above lb_qty throws mas.msg.0600 with the remaining quantity. A total below
        // lb_qty is allowed only when phase parameter masp0006 is 1 and the report type is 1 or 2,
        // else mas.msg.0737 is thrown. Example: lb_qty 100 and total 80 with report type 3 throws.
        if (!NumberUtils.equal(reportTotalQty,lbInfo.getNumeric("lb_qty"))) {
            BigDecimal remainReportQty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"),lbInfo.getNumeric("wp_pass_qty"));
            if (NumberUtils.greater(reportTotalQty,lbInfo.getNumeric("lb_qty"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0600",new Object[]{lbInfo.getString("lb_code"),reportWorkQty,remainReportQty}));
            }
            //参数masp0006为1且报工类型为1或2时允许报工数量不足
            String phaseCode = moInfo.getString("phase_code");
            int phasePrmValue = bsPhasePrmService.getInt(lbReportPrams.getString("org_code"), phaseCode, "masp0006", true);
            Boolean res = true;
            if (phasePrmValue == 1&&lbReportPrams.existsAndNotNull("report_work_type")&&(lbReportPrams.getInt("report_work_type") == 1||lbReportPrams.getInt("report_work_type") == 2 )){
                res = false;
            }
            if (res) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0737",new Object[]{lbInfo.getString("lb_code"),reportTotalQty,remainReportQty}));
            }
        }
        // A quantity strictly between 0 and lb_qty in any of the five fields means the label is
        // only partly reported. That is refused when the order process has new_lbtype_code equal
        // to the label's lbtype_code, when the label is in an accumulation, when the process is a
        // retest, or when it has a wrule_code. Example: pass 60 and bad 40 of 100 trigger these
        // checks; pass 100 alone does not.
        if (NumberUtils.greater(lbwpIwQty,BigDecimal.ZERO) && NumberUtils.less(lbwpIwQty,lbInfo.getNumeric("lb_qty"))
                ||NumberUtils.greater(lbwpPwQty,BigDecimal.ZERO) && NumberUtils.less(lbwpPwQty,lbInfo.getNumeric("lb_qty"))
                ||NumberUtils.greater(lbwpBadQty,BigDecimal.ZERO) && NumberUtils.less(lbwpBadQty,lbInfo.getNumeric("lb_qty"))
                ||NumberUtils.greater(lackQty,BigDecimal.ZERO) && NumberUtils.less(lackQty,lbInfo.getNumeric("lb_qty"))
                ||NumberUtils.greater(lbwpPassQty,BigDecimal.ZERO) && NumberUtils.less(lbwpPassQty,lbInfo.getNumeric("lb_qty")) ){

            //标签已经转其它类型不允许报工
            String sql ="select 1 from bs_mo_tpwp x where \n" +
                    " x.org_code=:org_code and x.mo_code=:mo_code and x.new_lbtype_code = :lbtype_code\n" ;
            if (masterDaoHelper.hasData(sql,lbInfo)){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0862",new Object[]{lbInfo.getString("lb_code")}));
            }
            //已累计批次不允许无工序未结案
            String accSql = "select 1 from mes_mo_lb_acclb where mo_code =:mo_code and org_code =:org_code and lb_code =:lb_code\n";
            if (masterDaoHelper.hasData(accSql,lbInfo)){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0863",new Object[]{lbInfo.getString("lb_code")}));
            }
            //是否复测工序校验
            if ("y".equals(wpInfo.getString("is_retest"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0890", new Object[]{wpInfo.getString("wp_code")}));
            }
            //当前工序含有走位规则不允许报工数量未完成
            if (wpInfo.existsAndNotEmpty("wrule_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0903", new Object[]{wpInfo.getString("wp_code"), }));
            }

        }

    }

    /**
     * 按照当前批次是否已在其它检验单且未关闭进行提示
     */
    private void checkByOtherClUse(DataRow lbInfo) {
        // Takes the newest sub record for this label in its order with check_stat 2; a cl_code on
        // that record blocks the report with mas.msg.0741.
        String sql = "select cl_code from mes_mo_lbwp_sub \n" +
                "where org_code =:org_code and mo_code=:mo_code and lb_code=:lb_code\n" +
                "and check_stat =2\n" +
                "order by created_date desc\n";
        DataRow  row = masterDaoHelper.selectOne(sql,lbInfo);
        if (row!=null && row.existsAndNotEmpty("cl_code")){
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0741", new Object[]{lbInfo.getString("lb_code"),row.getString("cl_code")}));
        }
    }

    /**
     * 工单工序相关检验校验
     *
     * @param wpInfo
     * @return
     */
    private DataRow checkQc(DataRow lbReportPrams, List<DataRow> qcLbList, DataRow moInfo, DataRow wpInfo) {
        // Returns null unless the process has a QC type, masp0021 is 2 and QC is enabled; the
        // first QC type by qcorder is used. createMesMoLbwp runs the same QC-type query, but there
        // masp0021 1 instead marks the record check_stat 4.
        DataRow clParams = null;
        String qctpSql = "select qc.*\n" +
                "from bs_mo_tpwp_qctp qc \n" +
                "join qc_qctp_type t on t.qctp_code=qc.qctp_code and t.org_code=qc.org_code\n" +
                "where qc.mo_tpwp_id =:mo_tpwp_id and qc.org_code=:org_code\n" +
                "order by t.qcorder\n";
        DataRow qctpParams = new DataRowImpl();
        qctpParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        qctpParams.setString("org_code", moInfo.getString("org_code"));
        DataRow qctpOne = masterDaoHelper.selectOne(qctpSql, qctpParams);

        int masp0021 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "masp0021", true);
        if (qctpOne != null && masp0021 == 2 && grantHelper.enableQc()) {
            clParams = new DataRowImpl();
            clParams.setString("org_code", moInfo.getString("org_code"));
            clParams.setString("mtrl_code", moInfo.getString("prod_code"));
            clParams.setString("mo_code", moInfo.getString("mo_code"));
            clParams.setString("qctp_code", qctpOne.getString("qctp_code"));
            clParams.setString("cust_code", moInfo.getString("cust_code"));
            clParams.setString("lotno", moInfo.getString("prod_lotno"));
            clParams.setString("sku_code", moInfo.getString("prod_sku_code"));
            clParams.setString("sd_trx_code", moInfo.getString("mo_code"));
            // Process kind 2 records heat data: heat_code falls back to the request's dev_code,
            // and both values are null when absent.
            if (wpInfo.existsAndNotNull("wp_kind") && wpInfo.getInt("wp_kind") == 2) {
                if (lbReportPrams.existsAndNotEmpty("heat_code")) {
                    clParams.setObject("heat_code", lbReportPrams.getString("heat_code"));
                } else if (lbReportPrams.existsAndNotEmpty("dev_code")) {
                    clParams.setObject("heat_code", lbReportPrams.getString("dev_code"));
                } else {
                    clParams.setObject("heat_code", null);
                }

                if (lbReportPrams.existsAndNotEmpty("heat_lotno")) {
                    clParams.setObject("heat_lotno", lbReportPrams.getString("heat_lotno"));
                } else {
                    clParams.setObject("heat_lotno", null);
                }
            }

            DataRow lbCheck = new DataRowImpl();
            lbCheck.setString("mo_code", moInfo.getString("mo_code"));
            lbCheck.setString("org_code", moInfo.getString("org_code"));
            lbCheck.setString("lb_code", qcLbList.get(0).getString("lb_code"));
            // The list's label type comes from the first label only, even when lbList holds a
            // whole group.
            DataRow typeRow = masReportWorkPublicFunService.getQcLbType(lbCheck);
            clParams.setInt("cl_lb_type", typeRow.getInt("cl_lb_type"));
            DataTable lpnTable = new DataTable();
            // One lpn entry per label, carrying its pass quantity and a fresh ext_seq.
            // checkInspectByWpQc validates the whole row before it is returned for saving.
            for (DataRow row : qcLbList) {
                DataRowImpl lbP = new DataRowImpl();
                lbP.setNumeric("lpn_qty", row.getNumeric("lbwp_pass_qty"));
                lbP.setString("ext_seq", uuidHelper.next());
                lbP.setString("lpn", row.getString("lb_code"));
                lpnTable.add(lbP);
            }
            clParams.setObject("lpns", lpnTable);
            clParams.setString("sd_wp_code", wpInfo.getString("wp_code"));
            qcClMasCommonService.checkInspectByWpQc(clParams);
        }
        return clParams;
    }

    /**
     * 获取单条报工对应的批次报工记录
     *
     * @param lbwpId
     * @return
     */
    public DataRow selLbWpRecord(String lbwpId) {
        DataRow params = new DataRowImpl();
        params.setString("lbwp_id", lbwpId);

        // Left joins add names for wc, team, customer, process, device, wu and creator;
        // op_user_code and op_date alias the record's creator and creation time. Returns null when
        // the id is unknown.
        String sql = "select mes_mo_lbwp.*,mes_mo_lbwp_mas.wc_code ,mes_mo_lbwp_mas.team_code,\n" +
                "mes_mo_lbwp_mas.lbwp_pass_qty ,mes_mo_lbwp_mas.lbwp_iw_qty,mes_mo_lbwp_mas.lbwp_pw_qty,mes_mo_lbwp_mas.lbwp_qc_qty,mes_mo_lbwp_mas.lbwp_bad_qty,mes_mo_lbwp_mas.lack_qty,\n" +
                "mes_mo_lbwp_mas.lb_work_type,mes_mo_lbwp_mas.heat_flow_code,mes_mo_lbwp_mas.check_stat,mes_mo_lbwp_mas.qctp_code ,\n" +
                "mes_mo_lbwp_mas.cl_code,mes_mo_lbwp_mas.rp_code,mes_mo_lbwp_mas.start_job_qty,mes_mo_lbwp_mas.heat_code,mes_mo_lbwp_mas.heat_lotno,\n" +
                "bs_wc.wc_name,bs_team.team_name,bs_mo.cust_code,bs_cust.cust_name ,bs_wp.wp_name ,bs_dev.dev_name,bs_wu.wu_name,\n" +
                "mes_mo_lbwp.created_by as op_user_code,mes_mo_lbwp.created_date as op_date,ims_user.user_name as op_user_name\n" +
                "from mes_mo_lbwp\n" +
                "left join mes_mo_lbwp_mas on mes_mo_lbwp.lbwp_id =mes_mo_lbwp_mas.lbwp_id\n" +
                "left join bs_wc on bs_wc.org_code =mes_mo_lbwp.org_code and bs_wc.wc_code=mes_mo_lbwp_mas.wc_code\n" +
                "left join bs_team on bs_team.org_code =mes_mo_lbwp.org_code and bs_team.team_code =mes_mo_lbwp_mas.team_code\n" +
                "left join bs_mo on mes_mo_lbwp.org_code =bs_mo.org_code and bs_mo.mo_code =mes_mo_lbwp.mo_code \n" +
                "left join bs_cust on bs_cust.cust_code =bs_mo.cust_code\n" +
                "left join bs_wp on bs_wp.org_code =mes_mo_lbwp.org_code and bs_wp.wp_code =mes_mo_lbwp.wp_code\n" +
                "left join ims_user on ims_user.org_code =mes_mo_lbwp.org_code and  ims_user.user_code =mes_mo_lbwp.created_by\n" +
                "left join bs_dev on bs_dev.org_code =mes_mo_lbwp.org_code and bs_dev.dev_code =mes_mo_lbwp.dev_code\n" +
                "left join bs_wu on bs_wu.org_code =mes_mo_lbwp.org_code and bs_wu.wu_code =mes_mo_lbwp.wu_code \n" +
                "where mes_mo_lbwp.lbwp_id =:lbwp_id\n";
        return masterDaoHelper.selectOne(sql, params);
    }

    /**
     * 报工共用检查
     */
    public void checkOtherPostInfo(DataRow moInfo, DataRow lbInfo, DataRow wpInfo, DataRow lbReportPrams) {
        //检查参数
        checkHelper.checkParams(lbReportPrams, new String[]{"skip_fifo"}, 3);
        //查询工单工序
        List<DataRowImpl> wpList = masLbScanCheckService.getWpList(moInfo.getString("org_code"), moInfo.getString("mo_code"));
        // mo_tpwps and mo_tpstrus are cached on lbReportPrams, and saveRelationAndMtrl reuses them
        // during submit.
        lbReportPrams.setObject("mo_tpwps", wpList);
        //查询工单工序结构
        List<DataRowImpl> tpstruList = masLbScanCheckService.getTpstruList(moInfo.getString("org_code"), moInfo.getString("mo_code"), wpList);
        lbReportPrams.setObject("mo_tpstrus", tpstruList);
        //批次FIFO检查
        if (NumberUtils.equal(lbInfo.getNumeric("wp_flow_qty"), BigDecimal.ZERO) && lbInfo.getInt("lb_stat") != 1) {
            // FIFO is checked only for a label with wp_flow_qty 0 and lb_stat other than 1, using
            // the skip_fifo flag set during the check.
            masReportWorkPublicFunService.checkLbFifo(moInfo, lbInfo, wpInfo, lbReportPrams.getString("skip_fifo"), null);
        }
        DataRow progParams = new DataRowImpl();
        progParams.setString("org_code", moInfo.getString("org_code"));
        progParams.setString("mo_code", moInfo.getString("mo_code"));
        progParams.setString("wp_code", wpInfo.getString("wp_code"));
        DataRow wuInfo = lbReportPrams.existsAndNotNull("wu_info") ? lbReportPrams.getObject("wu_info", DataRow.class) : null;
        // Progress is looked up by wu when one was resolved. Without a progress row the report
        // fails, naming the wu or the process, except for isrp_tpwp labels.
        DataRow wpProg = getWpProg(moInfo, wpInfo, wuInfo != null && wuInfo.existsAndNotEmpty("wu_code") ? wuInfo.getString("wu_code") : null);
        if (!"y".equals(lbInfo.getString("isrp_tpwp")) && wpProg == null) {
            if (wuInfo != null && wuInfo.existsAndNotEmpty("wu_code")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2632", new Object[]{wuInfo.getString("wu_code"), moInfo.getString("mo_code")}));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2156", new Object[]{wpInfo.getString("wp_code"), moInfo.getString("mo_code")}));
            }
        }
        lbReportPrams.setObject("wp_prog_info", wpProg);
        // The post-load, capacity, drawing and production checks run in this order against the
        // progress row just found, which is also stored as wp_prog_info.
        postLdEmpCheck(lbReportPrams, moInfo, wpInfo, wpProg);
        checkWpProgQty(moInfo, wpInfo, wpProg, lbInfo);
        masReportWorkPublicFunService.checkWpDraw(lbReportPrams);
        masReportWorkPublicFunService.wpProduction(lbReportPrams);
        // The order row is reloaded and its progress aggregates recomputed as in lbCommonCheck,
        // and the new row replaces mo_info.
        moInfo = checkHelper.checkData("bs_mo", moInfo, BsCheckType.BsMo.GET_MO_MAS_DATA);
        String sqlMoProg = "select sum(t_qty) t_qty, min(tb_date) tb_date, min(fw_bdate) fw_bdate, max(seq) seq\n" +
                " from bs_mo_prog\n" +
                "   where org_code =:org_code and mo_code =:mo_code";
        DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sqlMoProg, moInfo);
        if (null != bsMoProgDataRow) {
            moInfo.setNumeric("total_tqty", bsMoProgDataRow.getNumeric("t_qty"));
            moInfo.setDate("tb_date", bsMoProgDataRow.getDate("tb_date"));
            moInfo.setDate("fw_bdate", bsMoProgDataRow.getDate("fw_bdate"));
            moInfo.setLong("max_seq", bsMoProgDataRow.getLong("seq"));
        }
        lbReportPrams.setObject("mo_info", moInfo);
        // Report type 9 without is_submit, or with is_submit n, ends here, skipping the material,
        // progress, first-piece and accumulation checks.
        if (lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9){
            if (lbReportPrams.notExistsOrIsNull("is_submit") || "n".equals(lbReportPrams.getString("is_submit"))){
                return;
            }
        }
        // Orders of mo_type 3 skip the automatic material check and checkProgWp.
        if (moInfo.getInt("mo_type") != 3) {
            //自动领料检查
            DataRow mtrlLdParams = new DataRowImpl();
            mtrlLdParams.setString("org_code", lbInfo.getString("org_code"));
            mtrlLdParams.setString("mo_code", moInfo.getString("mo_code"));
            mtrlLdParams.setString("lb_code", lbInfo.getString("lb_code"));
            mtrlLdParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            mtrlLdParams.setString("wp_code", wpInfo.getString("wp_code"));
            masReportAutoLdService.checkMtrlLd(mtrlLdParams, lbReportPrams);

            List<DataRowImpl> curLb = new ArrayList<>();
            curLb.add((DataRowImpl) lbInfo);
            masLbScanCheckService.checkProgWp(moInfo, wpInfo, curLb);
        }


        //工序存在lb_work_type=2的子项时进行首件检查
        String lbwpSubSql = "select 1 from mes_mo_lbwp_sub \n" +
                "where mes_mo_lbwp_sub.org_code =:org_code \n" +
                "and mes_mo_lbwp_sub.mo_code  =:mo_code \n" +
                "and mes_mo_lbwp_sub.mo_tpwp_id =:mo_tpwp_id \n" +
                "and mes_mo_lbwp_sub.lb_work_type =2 \n";
        DataRow moLbwpSubPamras = new DataRowImpl();
        moLbwpSubPamras.setString("org_code", moInfo.getString("org_code"));
        moLbwpSubPamras.setString("mo_code", moInfo.getString("mo_code"));
        moLbwpSubPamras.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // The first-piece check runs when any sub record of this order process has lb_work_type 2.
        if (masterDaoHelper.hasData(lbwpSubSql, moLbwpSubPamras)){
            // 首件检查
            masLbScanCheckService.checkMoFirstPiece(lbReportPrams);
        }

        //报工类型不为4时，工序存在累计码则不允许报工
        if (lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") != 4) {
            // Unless the report type is 4, any accumulation code defined for the process blocks
            // the report with mas.msg.0734.
            List<DataRow> accLbs = selectByMoAndWpBySplit(moInfo.getString("org_code"), moInfo.getString("mo_code"), wpInfo.getString("mo_tpwp_id"));
            if (accLbs != null && accLbs.size() > 0) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0734", new Object[]{wpInfo.getString("wp_code")}));
            }
        }
    }

    /**
     * 根据工单和工序查询工单的累计码
     * 按累计码标签数量拆分
     */
    public List<DataRow> selectByMoAndWpBySplit(String orgCode, String moCode, String moTpwpId) {
        // Each bs_mo_lb_stdacc row is expanded into lb_cnt copies, each with lb_cnt 1 and a new
        // global_id. Example: one row with lb_cnt 3 gives three rows, and lb_cnt 0 gives none.
        // With no rows, the immutable Collections.EMPTY_LIST is returned, so callers cannot add to
        // it.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        String sql ="select null acclb_code, blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, b.*\n" +
                " from bs_mo_lb_stdacc b\n" +
                " left join bs_lbtype l on b.org_code = l.org_code and l.lbtype_code = b.sub_lbtype_code\n" +
                " left join bs_lbrule r on b.org_code = r.org_code and r.lbrule_code = b.sub_lbrule_code\n" +
                " left join bs_mtrl c on b.org_code = c.org_code and c.mtrl_code = b.mtrl_code\n" +
                " left join bs_olbrule o on b.org_code = o.org_code and o.olbrule_code = b.olbrule_code\n" +
                " left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n" +
                " left join bs_mo_tpwp a on b.org_code = a.org_code and b.mo_code = a.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                " left join bs_wp wp on b.org_code = wp.org_code and a.wp_code = wp.wp_code \n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.size() > 0) {
            List<DataRow> all = new ArrayList<>();
            for (DataRow bsMoLbStdaccDataRow : dataTable.getRows()) {
                long lbCnt = bsMoLbStdaccDataRow.getLong("lb_cnt");
                for (int i = 0; i < lbCnt; i++) {
                    DataRow newDataRow = DataRowImpl.create();
                    newDataRow.addAll(bsMoLbStdaccDataRow);
                    newDataRow.setLong("lb_cnt", 1);
                    newDataRow.setString("global_id", uuidHelper.next());
                    all.add(newDataRow);
                }
            }
            return all;
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * 获取下个工序信息
     */
    public DataRow getLbNextWp(DataRow lbInfo, String wpCode) {
        // The next process comes from the shared helper for the label and an optional wp_code.
        // org_code is added so that bs_wp can be checked and wp_name filled. wp_dt_type and
        // wp_kind are copied from bs_wp_mas only when that row exists, since the lookup there uses
        // mode 0.
        DataRow lbNextWp = masReportWorkPublicFunService.getLbNextWp(lbInfo, wpCode);
        lbNextWp.setString("org_code", lbInfo.getString("org_code"));
        // 检查工序
        DataRow bsWp = checkHelper.checkData("bs_wp", lbNextWp, 9L);
        lbNextWp.setString("wp_name", bsWp.getString("wp_name"));
        DataRow bsWpMas = checkHelper.checkData("bs_wp_mas", lbNextWp, 0);
        if (bsWpMas != null) {
            lbNextWp.setInt("wp_dt_type", bsWpMas.getInt("wp_dt_type"));
            lbNextWp.setInt("wp_kind", bsWpMas.getInt("wp_kind"));
        }
        return lbNextWp;
    }

    /**
     * 查找工序属性，调用公共
     */
    public void searchWpFlag(DataRow lbInfo, DataRow wpInfo) {
        // Delegates with the label and process rows; updateMoWpProgWhenStartWork relies on the
        // flags this leaves on wpInfo.
        masReportWorkPublicFunService.searchWpFlag(lbInfo, wpInfo);
    }

    /**
     * 并批 组批
     */
    public void mergeLb(DataRow params) {
        //参数检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code", "wp_code", "rp_list"}, 3);
        //检查条码
        DataRow lbInfo = checkHelper.checkData("mes_mo_lb", params, 262145L);
        //检查工单
        DataRow moInfo = checkHelper.checkData("bs_mo_mas", lbInfo, 1L);
        //实体列表转换
        DataTable rpList = params.getObject("rp_list", DataTable.class);

        //检查合并码参数
        rpList.forEach(e -> checkHelper.checkParams(e, new String[]{"rp_code"}, 3));

        //先判断主条码是否存在累计码里面
        hasAccLbCheck(params);

        //检查lbInfo是否已出站
        if ("y".equals(lbInfo.getString("lb_is_out"))) {
            // The main label must not be out, must not be an isrp_tpwp label and must have a
            // non-zero quantity; its accumulation check has already run.
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2729", new Object[]{lbInfo.getString("lb_code")}));
        }
        //检查主条码是否有合并单
        if ("y".equals(lbInfo.getString("isrp_tpwp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0624", new Object[]{lbInfo.getString("lb_code")}));
        }
        //检查主条码数量是否为0
        if (NumberUtils.equal(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817", new Object[]{lbInfo.getString("lb_code")}));
        }

        //检查批次状态
        String lbSql = "select a.lb_code,b.lb_stat from mes_mo_lb a \n" +
                " left join mes_mo_lb_mas b on a.mo_code = b.mo_code and a.lb_code = b.lb_code and a.org_code = b.org_code \n" +
                "where a.lb_code =:lb_code and a.mo_code=:mo_code\n" +
                " and a.org_code=:org_code\n";
        // lb_stat comes from mes_mo_lb_mas through a left join. A missing label row throws an
        // undefined-value message, and a label with lb_stat 1 cannot be merged.
        DataRow lbCurInfo = masterDaoHelper.selectOne(lbSql, params);
        if (null == lbCurInfo) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code"}));
        } else if (1 == lbCurInfo.getInt("lb_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lbInfo, "lb_code", "lb_stat"));
        }
        String firstLb = lbInfo.getString("lb_code");
        String rmaCode = "";
        DataRow firstInfo = null;
        // RMA codes are compared only for orders of mo_type 2; other orders keep the empty string
        // and never reach the comparison.
        if (2 == moInfo.getInt("mo_type")) {
            rmaCode = lbInfo.getString("rma_code");
        }
        List<DataRow> rpLbList = new ArrayList<>();
        for (int i = 0; i < rpList.size(); i++) {
            DataRow rpRow = rpList.get(i);
            //检查合并码
            DataRow rpHdParams = new DataRowImpl();
            rpHdParams.setString("org_code", lbInfo.getString("org_code"));
            rpHdParams.setString("rp_code", rpRow.getString("rp_code"));
            // Each repair order must exist, must not have rp_hd_stat 1, must not have rp_result 0
            // or 2, and must not already be merged (lb_merge_stat 2). It must also belong to the
            // label's order.
            DataRow rpInfo = checkHelper.checkData("mas_rp_hd", rpHdParams, 1);
            //检查合并码状态
            if (rpInfo.getInt("rp_hd_stat") == 1) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo, "rp_code", "rp_hd_stat"));
            } else if (rpInfo.getInt("rp_result") == 0 ||
                    rpInfo.getInt("rp_result") == 2) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo, "rp_code", "rp_result"));
            } else if (rpInfo.getInt("lb_merge_stat") == 2) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo, "rp_code", "lb_merge_stat"));
            }
            // 合并码工单=条码工单
            if (!lbInfo.getString("mo_code").equals(rpInfo.getString("mo_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0625", new Object[]{lbInfo.getString("lb_code"), lbInfo.getString("mo_code"), rpInfo.getString("rp_code"), rpInfo.getString("mo_code")}));
            }
            // The label's next process is computed again for each repair order from the same
            // inputs, and it must equal that repair order's merge_wp_code.
            DataRow wpInfo = getLbNextWp(lbInfo, params.getString("wp_code"));
            if (!wpInfo.getString("wp_code").equals(rpInfo.getString("merge_wp_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0626", new Object[]{lbInfo.getString("lb_code"), wpInfo.getString("wp_code"), rpInfo.getString("rp_code"), rpInfo.getString("merge_wp_code")}));
            }
            //检查主条码不能已经被该合并单组合过
            DataRow rpGet = new DataRowImpl();
            rpGet.setString("org_code", rpInfo.getString("org_code"));
            rpGet.setString("rp_code", rpInfo.getString("rp_code"));
            // Merge info comes from the shared helper. An empty result throws mas.msg.0224;
            // otherwise the first row is taken and added to rpLbList.
            DataTable rps = masReportWorkPublicFunService.getRpMergeInfo(rpGet);
            if (rps.isEmpty()) {
                throw new BusinessException(messageHelper.get("mas.msg.0224"));
            }
            DataRow rpLbInfo = rps.get(0);
            // When the repair order's own label is the one in the merge row, that label is also
            // checked against accumulations.
            if (rpLbInfo.existsAndNotEmpty("rp_lb_code") && rpLbInfo.getString("lb_code").equals(rpInfo.getString("rp_lb_code"))) {
                DataRow rpCheck = new DataRowImpl();
                rpCheck.addAll(params);
                rpCheck.setString("lb_code", rpInfo.getString("rp_lb_code"));
                hasAccLbCheck(rpCheck);
            }
            rpLbList.add(rpLbInfo);
            if (2 == moInfo.getInt("mo_type")) {

                //获取合并码RMA
                String rmaSql = "select a.rp_code,a.org_code,a.mo_code,b.rma_code from mas_rp_hd a \n" +
                        "left join mes_mo_lb b on a.lb_code = b.lb_code and a.mo_code = b.mo_code and a.org_code = b.org_code \n" +
                        "where a.rp_code =:rp_code and a.org_code =:org_code \n";
                // The request row supplies rp_code and org_code for the RMA lookup, and a
                // different rma_code throws mas.msg.0325 naming both values.
                DataRow rmaInfo = masterDaoHelper.selectOne(rmaSql, rpRow);
                if (null != rmaInfo && !rmaCode.equals(rmaInfo.getString("rma_code"))) {
                    String str1 = firstLb;
                    String str2 = lbInfo.getString("lb_code");
                    String str3 = checkHelper.getColumnNameAndValue(lbInfo, "rma_code");
                    String str4 = checkHelper.getColumnNameAndValue(rmaInfo, "rma_code");
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0325", new Object[]{str1, str3, str2, str4}));
                }
            }
            // A repair label that already appears as new_lb_code in a transform record of the
            // order is refused with mas.msg.0347.
            if (rpList.get(i).existsAndNotEmpty("rp_lb_code")){
                // 检查合并条码是否已作为新条码存在
                DataRow checkNow = new DataRowImpl();
                checkNow.addAll(params);
                checkNow.setString("lb_code", rpList.get(i).getString("rp_lb_code"));
                String sql ="select lb.new_lb_code from mes_mo_tflb lb  \n" +
                        "where lb.org_code =:org_code and lb.mo_code=:mo_code and lb.new_lb_code=:lb_code";
                DataRow dataRow = masterDaoHelper.selectOne(sql, checkNow);
                if (dataRow != null){
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0347", new Object[]{checkNow.getString("lb_code")}));
                }
            }
        }
        //合并后数量不能超过工单标准批量
        BigDecimal lbStdQty = moInfo.getNumeric("lb_stdqty");
        // Only positive merge_qty values count. Example: main lb_qty 40 with merges of 30 and 20
        // gives 90, and with lb_stdqty 80 mas.msg.0627 is thrown.
        BigDecimal totalRpLbQty = rpLbList.stream().filter(x -> NumberUtils.greater(x.getNumeric("merge_qty"), BigDecimal.ZERO)).map(o -> o.getNumeric("merge_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal combinCardsQtys = NumberUtils.add(lbInfo.getNumeric("lb_qty"), totalRpLbQty);
        if (NumberUtils.greater(combinCardsQtys, lbStdQty)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0627", new Object[]{lbInfo.getString("lb_code"), combinCardsQtys, lbStdQty}));
        }
        // These four keys are what mergeLbSaveData reads; rp_lb_list holds the merge-info rows,
        // not the request rows.
        params.setObject("lb_info", lbInfo);
        params.setNumeric("total_rp_lb_qty", totalRpLbQty);
        params.setNumeric("combin_cards_qty", combinCardsQtys);

        DataTable rpLbListData = new DataTable();
        for (DataRow dataRow : rpLbList){
            rpLbListData.add((DataRowImpl) dataRow);
        }
        params.setObject("rp_lb_list", rpLbListData);
    }

    /**
     * Throws mas.msg.0319 when the label has a job-label row with lb_job_stat 1 under a job of the
     * same order. The message names the job detail, the label and the status display value.
     */
    private void checkJobLbStat(DataRow dataRow) {
        String lbSql = " select a.lb_code,a.lb_job_stat,a.org_code,c.mo_code,c.mo_job_code,b.mo_job_dt_code,b.uncmp_qty,\n" +
                "a.lb_job_qty,b.job_qty,b.job_dt_stat,c.mo_job_stat,b.real_etime,c.real_etime job_etime\n" +
                "from mas_mo_job_lb a \n" +
                "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n" +
                "left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n" +
                "where a.lb_code =:lb_code and c.mo_code =:mo_code and a.org_code =:org_code and a.lb_job_stat = 1 \n";
        DataRow lbRow = masterDaoHelper.selectOne(lbSql, dataRow);
        if (null != lbRow) {
            String sql1 = checkHelper.getColumnNameAndValue(lbRow, "mo_job_dt_code");
            String sql2 = checkHelper.getColumnNameAndValue(lbRow, "lb_code");
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0319", new Object[]{sql1, sql2, messageHelper.getColumn("lb_job_stat"), columnMapHelper.getColumnValueName("lb_job_stat", lbRow.getInt("lb_job_stat"))}));
        }
    }

    /**
     * 检查条码是否已存在于累计码中
     */
    private void hasAccLbCheck(DataRow dataRow) {
        // Any accumulation row for the label in the given order and org throws mas.msg.0314 naming
        // the label.
        String accRpSql = "select 1 from mes_mo_lb_acclb where mo_code =:mo_code and org_code =:org_code and lb_code =:lb_code\n";
        if (masterDaoHelper.hasData(accRpSql, dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0314", new Object[]{dataRow.getString("lb_code")}));
        }
    }

    @MasterTransactional
    public DataRow mergeLbSaveData(DataRow dataRow){
        // Uses the totals mergeLb stored. The main label's lb_qty grows by the merge total. Each
        // repair order is marked merged, its own label's quantity set to 0, and a
        // mas_mo_lbrp_merge row written. Example: lb_qty 40 and a total of 50 give 90.
        BigDecimal totalRpLbQty = dataRow.getNumeric("total_rp_lb_qty");
        BigDecimal combinCardsQty = dataRow.getNumeric("combin_cards_qty");
        DataRow lbInfo = dataRow.getObject("lb_info", DataRow.class);
        DataTable rpLbList = dataRow.getObject("rp_lb_list", DataTable.class);
        //更新批次数量
        DataRow mesMolbParam = DataRowImpl.create();
        // Keys prefixed old_ carry the row's key columns and the values read before the change,
        // for updateTable.
        mesMolbParam.setObject("lb_qty", NumberUtils.add(lbInfo.getNumeric("lb_qty"),totalRpLbQty));
        mesMolbParam.setObject("old_org_code", lbInfo.getObject("org_code"));
        mesMolbParam.setObject("old_mo_code", lbInfo.getObject("mo_code"));
        mesMolbParam.setObject("old_lb_code", lbInfo.getObject("lb_code"));
        mesMolbParam.setObject("old_lb_qty", lbInfo.getObject("lb_qty"));
        masterDaoHelper.updateTable("mes_mo_lb", mesMolbParam);
        //维修单和批次处理
        List<DataRow> updateRdHdList = new ArrayList<>();
        List<DataRow> updateRpLbList = new ArrayList<>();
        List<DataRow> addLbrpMergeList = new ArrayList<>();
        for (int i = 0; i < rpLbList.size(); i++) {
            DataRow rpRow = rpLbList.get(i);
            //更新维修单头的合并状态
            DataRow rpHdParam = DataRowImpl.create();
            rpHdParam.setObject("lb_merge_stat",2);
            rpHdParam.setObject("old_org_code",rpRow.getObject("org_code"));
            rpHdParam.setObject("old_rp_code",rpRow.getObject("rp_code"));
            rpHdParam.setObject("old_lb_merge_stat",rpRow.getObject("lb_merge_stat"));
            updateRdHdList.add(rpHdParam);
            //当维修批次不为空时清除批次数量至0
            if (rpRow.existsAndNotEmpty("rp_lb_code")){
                // Only repair orders with an rp_lb_code have a label to zero; the label is loaded
                // in the repair order's own order.
                DataRow rpLbP = new DataRowImpl();
                rpLbP.setString("org_code", rpRow.getString("org_code"));
                rpLbP.setString("mo_code", rpRow.getString("mo_code"));
                rpLbP.setString("lb_code", rpRow.getString("rp_lb_code"));
                DataRow rpLbRow =checkHelper.checkData("mes_mo_lb",rpLbP , 1L);
                //更新批次
                DataRow rpLbParam = DataRowImpl.create();
                rpLbParam.setObject("lb_qty",BigDecimal.ZERO);
                rpLbParam.setObject("old_org_code",rpLbRow.getObject("org_code"));
                rpLbParam.setObject("old_mo_code",rpLbRow.getObject("mo_code"));
                rpLbParam.setObject("old_lb_code",rpLbRow.getObject("lb_code"));
                rpLbParam.setObject("old_lb_qty",rpLbRow.getObject("lb_qty"));
                updateRpLbList.add(rpLbParam);
            }
            //新增批次与维修单的合并记录
            DataRow addParam = new DataRowImpl();
            addParam.setObject("lbrp_merge_id", uuidHelper.next());
            addParam.setObject("org_code", dataRow.getObject("org_code"));
            addParam.setObject("mo_code", lbInfo.getObject("mo_code"));
            addParam.setObject("lb_code", lbInfo.getObject("lb_code"));
            addParam.setObject("mo_tpwp_id", rpRow.getObject("merge_tpwp_id"));
            addParam.setObject("merge_wp_code",dataRow.getObject("wp_code"));
            addParam.setObject("rp_code", rpRow.getObject("rp_code"));
            // lb_qty on every merge row is the same combined quantity, while rp_lb_qty is that
            // repair order's own share.
            addParam.setObject("lb_qty", combinCardsQty);
            addParam.setObject("rp_lb_qty", rpRow.getObject("merge_qty"));
            addLbrpMergeList.add(addParam);
        }
        // The header updates, label updates and merge inserts run as three batches after the loop.
        masterDaoHelper.updateTable("mas_rp_hd",  updateRdHdList);
        masterDaoHelper.updateTable("mes_mo_lb",  updateRpLbList);
        masterDaoHelper.insertTable("mas_mo_lbrp_merge",  addLbrpMergeList);


        //更新批次工单的未完工数量和派工数量
        DataRow moMasInfo = checkHelper.checkData("bs_mo_mas", lbInfo, 1l);
        // With use_job_lb y, each job label of the main label with lb_job_stat 1 or 2 and positive
        // quantity, under a job detail with status 1, 2 or 3, gains the merge total, and so does
        // its job detail. This applies to both the uncompleted and the job quantity. Example:
        // lb_uncmp_qty 10 and lb_job_qty 40 with a total of 50 give 60 and 90.
        if ("y".equals(moMasInfo.getString("use_job_lb"))){
            //有批次加工数量才更新，没有不用更新
            String sql = "select a.* from mas_mo_job_lb a \n" +
                    "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n" +
                    "left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n" +
                    "where a.lb_code =:lb_code and c.mo_code =:mo_code and a.org_code =:org_code and a.lb_job_stat in (1,2) \n" +
                    "and b.job_dt_stat in (1,2,3)\n" +
                    "and a.lb_job_qty>0\n";
            DataTable dataTable = masterDaoHelper.select(sql, lbInfo);
            for (DataRowImpl row : dataTable.getRows()) {
                //更新批次数量
                DataRow jobLbParam = DataRowImpl.create();
                jobLbParam.setObject("lb_uncmp_qty", NumberUtils.add(row.getNumeric("lb_uncmp_qty"),totalRpLbQty));
                jobLbParam.setObject("lb_job_qty", NumberUtils.add(row.getNumeric("lb_job_qty"),totalRpLbQty));
                jobLbParam.setObject("old_org_code", row.getObject("org_code"));
                jobLbParam.setObject("old_mo_job_dt_code", row.getObject("mo_job_dt_code"));
                jobLbParam.setObject("old_lb_code", row.getObject("lb_code"));
                jobLbParam.setObject("old_lb_uncmp_qty", row.getObject("lb_uncmp_qty"));
                jobLbParam.setObject("old_lb_job_qty", row.getObject("lb_job_qty"));
                masterDaoHelper.updateTable("mas_mo_job_lb",  jobLbParam);

                //更新工单明细的未完工、派工数量
                DataRow masMoJobDt = checkHelper.checkData("mas_mo_job_dt", row, 1L);
                DataRow jobDtParam = DataRowImpl.create();
                jobDtParam.setObject("uncmp_qty", NumberUtils.add(masMoJobDt.getNumeric("uncmp_qty"),totalRpLbQty));
                jobDtParam.setObject("job_qty", NumberUtils.add(masMoJobDt.getNumeric("job_qty"),totalRpLbQty));
                jobDtParam.setObject("old_org_code", masMoJobDt.getObject("org_code"));
                jobDtParam.setObject("old_mo_job_dt_code", masMoJobDt.getObject("mo_job_dt_code"));
                jobDtParam.setObject("old_uncmp_qty", masMoJobDt.getObject("uncmp_qty"));
                jobDtParam.setObject("old_job_qty", masMoJobDt.getObject("job_qty"));
                masterDaoHelper.updateTable("mas_mo_job_dt",  jobDtParam);
            }
        }
        DataRow lbQry = new DataRowImpl();
        lbQry.setString("org_code", dataRow.getString("org_code"));
        lbQry.setString("mo_code", dataRow.getString("mo_code"));
        lbQry.setString("lb_code", lbInfo.getString("lb_code"));
        // The label is reloaded using the request's org_code and mo_code, and print_list carries
        // it when print_lb is y.
        DataRow lbs =checkHelper.checkData("mes_mo_lb",lbQry , 1l);
        DataRow row=new DataRowImpl();
        row.addAll(lbs);
        if (dataRow.existsAndNotEmpty("print_lb")&& "y".equals(dataRow.getString("print_lb"))){
            DataTable table=new DataTable();
            table.add((DataRowImpl) lbs);
            row.setObject("print_list",table);
        }
        return  row;

    }

    public void mergeRp(DataRow params) {
        // Check step for merging repair orders into one label without a main label. Each repair
        // order is checked as in mergeLb, and must belong to the request's order and merge at the
        // request's wp_code.
        checkHelper.checkParams(params, new String[]{"org_code","mo_code","prod_code","wp_code","rp_list"}, 3l);
        DataTable rpList = params.getObject("rp_list", DataTable.class);
        rpList.forEach(e->{
            checkHelper.checkParams(e, new String[]{"rp_code"}, 3l);
        });
        List<DataRow> rpLbList = new ArrayList<>();
        for (int i = 0; i < rpList.size(); i++) {
            DataRow rpRow = rpList.get(i);
            DataRow rpHdParams=new DataRowImpl();
            rpHdParams.setString("org_code",rpRow.getString("org_code"));
            rpHdParams.setString("rp_code",rpRow.getString("rp_code"));
            DataRow rpInfo=checkHelper.checkData("mas_rp_hd", rpHdParams, 1l);
            if (rpInfo.getInt("rp_hd_stat")==1){
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo,"rp_code","rp_hd_stat"));
            }
            if (rpInfo.getInt("rp_result")==0||rpInfo.getInt("rp_result")==2){
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo,"rp_code","rp_result"));
            }
            if (rpInfo.getInt("lb_merge_stat")==2){
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo,"rp_code","merge_stat"));
            }
            if (!params.getString("mo_code").equals(rpInfo.getString("mo_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0649",rpInfo.getString("rp_code"),rpInfo.getString("mo_code"),params.getString("mo_code")));
            }
            if (!params.getString("wp_code").equals(rpInfo.getString("merge_wp_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0650",rpInfo.getString("lb_code"),rpInfo.getString("merge_wp_code"),params.getString("wp_code")));
            }
            // merge_qty is rp_lb_qty when the repair label has no label-route process, and the
            // label's lb_qty otherwise. The route case also needs merge_wp_code to match the
            // structure's wp_code and wp_flow_stat 1. Repair orders with no matching row add
            // nothing.
            String sql = "select h.*,case when tp.lb_tpwp_id  is null then h.rp_lb_qty else lb.lb_qty end merge_qty\n" +
                    "from mas_rp_hd h \n" +
                    "left join mes_mo_lb lb on lb.lb_code =h.rp_lb_code and h.org_code =lb.org_code\n" +
                    "left join mes_mo_lb_mas lbm on lb.lb_code =lbm.lb_code and lbm.org_code =lb.org_code\n" +
                    "left join mas_lb_tpwp tp on lb.mo_tpwp_id =tp.lb_tpwp_id \n" +
                    "left join mas_lb_tpstru t on tp.wp_code =t.pre_clct_wp_code and tp.lb_tp_id =t.lb_tp_id \n"+
                    "where h.rp_code =:rp_code\n" +
                    "and lbm.rp_code =h.rp_code \n" +
                    "and (tp.lb_tpwp_id  is null or h.merge_wp_code =t.wp_code and lbm.wp_flow_stat =1 )\n";
            DataRow rpLbInfo = masterDaoHelper.selectOne(sql, rpInfo);
            if (rpLbInfo!=null&&!rpLbInfo.isEmpty()){
                rpLbList.add(rpLbInfo);
            }
        }
        //查询产品的标准批量
        String lbStdSql =    "select p.lb_stdqty,lbtype_code\n" +
                "from bs_prod_lb p\n" +
                "where p.lbcre_type = 0 and p.prod_code =:prod_code\n";
        // The standard batch comes from bs_prod_lb rows with lbcre_type 0 for the product; the
        // first row returned is used.
        DataRow lbStdP = new DataRowImpl();
        lbStdP.setString("prod_code", params.getString("prod_code"));
        DataRow lbStdInfo = masterDaoHelper.selectOne(lbStdSql, lbStdP);
        BigDecimal lbStdQty = lbStdInfo.getNumeric("lb_stdqty");
        //汇总维修批次的合并数量，超过标准批量则报错
        BigDecimal totalRpLbQty= rpLbList.stream().filter(x-> NumberUtils.greater(x.getNumeric("merge_qty"),BigDecimal.ZERO)).map(o->o.getNumeric("merge_qty")).reduce(BigDecimal.ZERO,BigDecimal::add);
        // Only positive merge quantities are summed, and a total above lb_stdqty throws
        // mas.msg.0651. Example: 30 plus 20 is 50 against a standard of 40.
        if (NumberUtils.greater(totalRpLbQty ,lbStdQty)){
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0651",totalRpLbQty,lbStdQty));
        }
        params.setNumeric("total_rp_lb_qty",totalRpLbQty);
        //根据维修单批次区分一下处理数据
        List<DataRow> rpLbCodeList = rpList.stream().filter(e -> e.existsAndNotEmpty("rp_lb_code")).collect(Collectors.toList());
        // The request rows are split by whether they carry rp_lb_code. mergeRpSaveData reuses the
        // first label of the first list, or creates a new label when that list is empty.
        List<DataRow> rpLbCodeIsNullList = rpList.stream().filter(e -> e.notExistsOrIsEmpty("rp_lb_code")).collect(Collectors.toList());
        DataTable rpLbListData =new DataTable();
        for (DataRow dataRow : rpLbCodeList) {
            rpLbListData.add((DataRowImpl) dataRow);
        }
        DataTable rpLbIsNullListData =new DataTable();
        for (DataRow dataRow : rpLbCodeIsNullList) {
            rpLbIsNullListData.add((DataRowImpl) dataRow);
        }
        params.setObject("rp_lb_list", rpLbListData);
        params.setObject("rp_lb_is_null_list", rpLbIsNullListData);
        params.setObject("lb_std_info", lbStdInfo);
    }

    /**
     * 处理提交的数据。
     *
     * @param dataRow
     */
    @MasterTransactional
    public void mergeRpSaveData(DataRow dataRow) {

        BigDecimal totalRpLbQty = dataRow.getNumeric("total_rp_lb_qty");//合併報工总数量  reportQty
        DataTable rpLbList = dataRow.getObject("rp_lb_list", DataTable.class);//待合併的批量，批號，數量 reportList
        DataTable rpLbIsNullList = dataRow.getObject("rp_lb_is_null_list", DataTable.class);//沒有批號的待合併批量，數量 noLbReportList
        DataRow lbStdInfo = dataRow.getObject("lb_std_info", DataRow.class);//工單批量表寶批含批上限信息
        // 批号信息
        DataRow lbInfo = new DataRowImpl();
        // With labelled repair orders, the first one's rp_lb_code label is reused. Its lb_qty and
        // init_lb_qty become the merge total, it moves to that order's merge_tpwp_id and the
        // standard label type, and its mes_mo_lb_mas row is reset with lb_stat 0 and wp_flow_stat
        // 0.
        if (rpLbList != null && rpLbList.size() > 0) {//有批号的情况
            // 合併报工的数据
            //取第一笔
            DataRow rpInfo = rpLbList.get(0);
            // 检查批号
            DataRow lbParam = new DataRowImpl();
            lbParam.setString("org_code", rpInfo.getString("org_code"));
            lbParam.setString("mo_code", rpInfo.getString("mo_code"));
            lbParam.setString("lb_code", rpInfo.getString("rp_lb_code"));
            lbInfo = selMoLbInfo(lbParam);
            // 写入工单批量
            DataRow mesMolbParam = DataRowImpl.create();
            mesMolbParam.setObject("lb_qty", totalRpLbQty);//批量数量=合併報工总数量
            mesMolbParam.setObject("init_lb_qty", totalRpLbQty);//批量初始数量=合併報工总数量
            mesMolbParam.setObject("mo_tpwp_id", rpInfo.getString("merge_tpwp_id"));
            mesMolbParam.setObject("lbtype_code", lbStdInfo.getString("lbtype_code"));
            mesMolbParam.setObject("old_org_code", lbInfo.getObject("org_code"));
            mesMolbParam.setObject("old_mo_code", lbInfo.getObject("mo_code"));
            mesMolbParam.setObject("old_lb_code", lbInfo.getObject("lb_code"));
            mesMolbParam.setObject("old_lb_qty", lbInfo.getObject("lb_qty"));
            mesMolbParam.setObject("old_init_lb_qty", lbInfo.getObject("init_lb_qty"));
            mesMolbParam.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
            mesMolbParam.setObject("old_lbtype_code", lbInfo.getObject("lbtype_code"));
            masterDaoHelper.updateTable("mes_mo_lb", mesMolbParam);
            // 写入工单批进度
            DataRow mesMolbMasParam = DataRowImpl.create();
                       /*批量部分(mes_mo_lb_mas)*/
            mesMolbMasParam.setObject("heat_code", null);//生产批号
            mesMolbMasParam.setObject("heat_lotno", null);//生产批次
            mesMolbMasParam.setObject("wp_flow_qty", BigDecimal.ZERO);//流程数量
            mesMolbMasParam.setObject("wp_pass_qty", BigDecimal.ZERO);//合格流程数量
            mesMolbMasParam.setObject("lb_is_out", "n");//是否出货
            mesMolbMasParam.setObject("scrap_type", null);//残品类型
            mesMolbMasParam.setObject("isrp_tpwp", "n");//是否报工确认工单
            mesMolbMasParam.setObject("rp_code", null);//回报代码
            mesMolbMasParam.setObject("lb_stat", 0);//批量状态 未开工
            mesMolbMasParam.setObject("wp_flow_stat", 0);//报工状态 未开工

            BsUtils.setOldColumnCodeAndValueFromRow(mesMolbMasParam, lbInfo, new String[]{"org_code", "mo_code", "lb_code", "heat_code",
                    "heat_lotno", "wp_flow_qty", "wp_pass_qty", "lb_is_out", "scrap_type", "isrp_tpwp",
                    "rp_code", "lb_stat", "wp_flow_stat"});


            masterDaoHelper.updateTable("mes_mo_lb_mas", mesMolbMasParam);
            // 待合併報工物件
            List<DataRow> updateRdHdList = new ArrayList<>();
            List<DataRow> updateRpLbList = new ArrayList<>();
            List<DataRow> addLbrpMergeList = new ArrayList<>();
            for (int i = 0; i < rpLbList.size(); i++) {
                DataRow rpRow = rpLbList.get(i);
                DataRow rpHdParam = DataRowImpl.create();
                rpHdParam.setObject("lb_merge_stat", 2);//已合併
                rpHdParam.setObject("old_org_code", rpRow.getObject("org_code"));
                rpHdParam.setObject("old_rp_code", rpRow.getObject("rp_code"));
                rpHdParam.setObject("old_lb_merge_stat", rpRow.getObject("lb_merge_stat"));
                updateRdHdList.add(rpHdParam);// 更新PDA报工主记录项合併状态。
                // Every other repair label is set to quantity 0; the reused label is skipped so
                // its new total stays in place.
                if (rpRow.existsAndNotEmpty("rp_lb_code") && !lbInfo.getString("lb_code").equals(rpRow.getString("rp_lb_code"))) {
                    DataRow rpLbP = new DataRowImpl();
                    rpLbP.setString("org_code", rpRow.getString("org_code"));
                    rpLbP.setString("mo_code", rpRow.getString("mo_code"));
                    rpLbP.setString("lb_code", rpRow.getString("rp_lb_code"));
                    DataRow rpLbRow = checkHelper.checkData("mes_mo_lb", rpLbP, 1L);
                    DataRow rpLbParam = DataRowImpl.create();
                    rpLbParam.setObject("lb_qty", BigDecimal.ZERO);
                    rpLbParam.setObject("old_org_code", rpLbRow.getObject("org_code"));
                    rpLbParam.setObject("old_mo_code", rpLbRow.getObject("mo_code"));
                    rpLbParam.setObject("old_lb_code", rpLbRow.getObject("lb_code"));
                    rpLbParam.setObject("old_lb_qty", rpLbRow.getObject("lb_qty"));
                    updateRpLbList.add(rpLbParam);// 更新工单批量退料批量数量为0。
                }
                DataRow addParam = new DataRowImpl();
                addParam.setObject("lbrp_merge_id", uuidHelper.next());
                addParam.setObject("org_code", dataRow.getString("org_code"));
                addParam.setObject("mo_code", lbInfo.getString("mo_code"));
                addParam.setObject("lb_code", lbInfo.getString("lb_code"));
                addParam.setObject("mo_tpwp_id", rpRow.getString("merge_tpwp_id"));
                addParam.setObject("merge_wp_code", dataRow.getString("wp_code"));
                addParam.setObject("rp_code", rpRow.getString("rp_code"));
                // Each merge row records the total on lb_qty and its own merge_qty on rp_lb_qty,
                // pointing at the reused label.
                addParam.setObject("lb_qty", totalRpLbQty);
                addParam.setObject("rp_lb_qty", rpRow.getString("merge_qty"));
                addLbrpMergeList.add(addParam);// 写入报工批合併表
            }
            masterDaoHelper.updateTable("mas_rp_hd", updateRdHdList);//更新 PDA 报工主记录项合併状态。
            masterDaoHelper.updateTable("mes_mo_lb", updateRpLbList);//更新工单批量退料批量数量为 0。
            masterDaoHelper.insertTable("mas_mo_lbrp_merge", addLbrpMergeList);// 写入报工批合併表
        } else {//没有批号的情况
            // Without any labelled repair order, merge_tpwp_id is taken from the first unlabelled
            // one, and a new label is created through createLb with the total as both lb_qty and
            // init_lb_qty.
            DataRow rpLbIsNullRowOne = rpLbIsNullList.get(0);
            DataRow addMesMoLb = DataRowImpl.create();
            addMesMoLb.setString("org_code", dataRow.getString("org_code"));//组织代码
            addMesMoLb.setString("mo_code", dataRow.getString("mo_code"));// 工单代码
            String lbCode = createLb(dataRow);
            addMesMoLb.setString("lb_code", lbCode);//批量代
            addMesMoLb.setObject("lb_qty", totalRpLbQty);
            addMesMoLb.setObject("init_lb_qty", totalRpLbQty);
            addMesMoLb.setObject("mo_tpwp_id", rpLbIsNullRowOne.getString("merge_tpwp_id"));//工单工序ID
            addMesMoLb.setObject("lbtype_code", lbStdInfo.getString("lbtype_code"));
            addMesMoLb.setInt("wp_rs", 99);//是否发料
            addMesMoLb.setInt("ng_judge_type", 0);//不良判定类型
            addMesMoLb.setString("is_tf_lb", "n");//是否转型批
            addMesMoLb.setString("is_split_lb", "n");//是否分割批
            addMesMoLb.setString("is_wp_cmp", "n");//是否完工
            addMesMoLb.setString("is_chg_lb", "n");//是否异动批
            addMesMoLb.setString("is_print", "n");//是否打印，默认否
            addMesMoLb.setString("is_sdcl", "n");//累进批号
            addMesMoLb.setString("is_cpx_pack", "n");//复合包装
            masterDaoHelper.insertTable("mes_mo_lb", addMesMoLb);
            // 写入工单批量进度
            DataRow addMesMoLbMas = DataRowImpl.create();
            addMesMoLbMas.setString("org_code", dataRow.getString("org_code"));//组织
            addMesMoLbMas.setString("mo_code", dataRow.getString("mo_code"));//工单代码
            addMesMoLbMas.setString("lb_code", lbCode);//批量代码
            addMesMoLbMas.setObject("heat_code", null);//生产批号
            addMesMoLbMas.setObject("heat_lotno", null);//生产批次
            addMesMoLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);//流程数量
            addMesMoLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);//合格流程数量
            addMesMoLbMas.setObject("lb_is_out", "n");//是否出货
            addMesMoLbMas.setObject("scrap_type", null);//残品类型
            addMesMoLbMas.setObject("isrp_tpwp", "n");//是否报工确认工单
            addMesMoLbMas.setObject("rp_code", null);//回报代码
            addMesMoLbMas.setObject("lb_stat", 0);//批量状态 未开工
            addMesMoLbMas.setObject("wp_flow_stat", 0);//报工状态 未开工
            masterDaoHelper.insertTable("mes_mo_lb_mas", addMesMoLbMas);
            // The inserted columns are merged into lbInfo, so the merge rows below carry the new
            // label's mo_code and lb_code.
            lbInfo.addAll(addMesMoLb);
            lbInfo.addAll(addMesMoLbMas);
            // 待合併報工物件
            List<DataRow> updateRdHdList = new ArrayList<>();
            List<DataRow> addLbrpMergeList = new ArrayList<>();
            for (int i = 0; i < rpLbIsNullList.size(); i++) {
                DataRow rpRow = rpLbIsNullList.get(i);
                DataRow rpHdParam = DataRowImpl.create();
                rpHdParam.setObject("lb_merge_stat", 2);//已合併
                rpHdParam.setObject("old_org_code", rpRow.getObject("org_code"));//组织代码
                rpHdParam.setObject("old_rp_code", rpRow.getObject("rp_code"));//回报代码
                rpHdParam.setObject("old_lb_merge_stat", rpRow.getObject("lb_merge_stat"));//原批次合併状态
                updateRdHdList.add(rpHdParam);// 更新PDA报工主记录项合併状态。
                DataRow addParam = new DataRowImpl();
                addParam.setObject("lbrp_merge_id", uuidHelper.next());//批量合併报工序号
                addParam.setObject("org_code", dataRow.getString("org_code"));//组织
                addParam.setObject("mo_code", lbInfo.getString("mo_code"));//工单代码
                addParam.setObject("lb_code", lbInfo.getString("lb_code"));//批量代码
                addParam.setObject("mo_tpwp_id", rpRow.getString("merge_tpwp_id"));//工单工序ID
                addParam.setObject("merge_wp_code", dataRow.getString("wp_code"));//合併工序代码
                addParam.setObject("rp_code", rpRow.getString("rp_code"));//报工单别
                addParam.setObject("lb_qty", totalRpLbQty);//批量数量
                addParam.setObject("rp_lb_qty", rpRow.getString("merge_qty"));//回报批量数量
                addLbrpMergeList.add(addParam);// 写入报工批合併表
            }
            masterDaoHelper.updateTable("mas_rp_hd", updateRdHdList);//更新 PDA 报工主记录项合併状态。
            masterDaoHelper.insertTable("mas_mo_lbrp_merge", addLbrpMergeList);// 写入报工批合併表
        }
    }

    // 创建批量号
    private String createLb(DataRow params) {
        // Asks for one code (alb_numb 1) of the standard label type and returns the first one;
        // lb_std_info must already have been stored by mergeRp.
        DataRow lbStdInfo = params.getObject("lb_std_info", DataRow.class);
        DataRow p = new DataRowImpl();
        p.setObject("aorg_code", params.getObject("org_code"));
        p.setObject("amo_code", params.getObject("mo_code"));
        p.setInt("alb_numb", 1); // 创建一个批次
        p.setObject("albtype_code", lbStdInfo.getString("lbtype_code"));
        List<String> lbs = mesMoLbCommonService.mesCrtLbCodeByLbtypeCode(p);
        return lbs.get(0);
    }

    private void getWorkInfo(DataRow moInfo, DataRow wpInfo, DataRow lbInfo, DataRow lbReportPrams) {
        // 检查有无维护工序
        String wuCode = "";
        // Empty strings stand for no wu or device entered, so getWuByWp and getDevByWu treat them
        // as not entered.
        if (lbReportPrams.existsAndNotEmpty("wu_code")) {
            wuCode = lbReportPrams.getString("wu_code");
        }
        // 设备代码
        String devCode = "";
        if (lbReportPrams.existsAndNotEmpty("dev_code")) {
            devCode = lbReportPrams.getString("dev_code");
        }
        // When no wu is resolved, the wu_info, dev_info and wc_info set earlier by lbCommonCheck
        // stay as they were.
        DataRow wuInfo = getWuByWp(moInfo, wpInfo, wuCode);

        if (wuInfo != null) {
            // 检查能否报工工艺
            checkWuInfo(moInfo.getString("org_code"), wuInfo.getString("wu_code"), lbInfo.getString("lb_code"), lbReportPrams, wpInfo);
            // wu_info is replaced by the resolved wu. dev_info is replaced only when a device is
            // found, and wc_info only when the wu's master row has a wc_code.
            lbReportPrams.setObject("wu_info", wuInfo);  // 把获取的工序信息增加
            DataRow bsDevDataRow = getDevByWu(wuInfo, devCode);
            if (null != bsDevDataRow) {
                lbReportPrams.setObject("dev_info", bsDevDataRow);   // 把获取的设备信息增加,如果设备不为空
            }
            DataRow bsWuMas = checkHelper.checkData("bs_wu_mas", wuInfo, 1L);
            if (bsWuMas.existsAndNotEmpty("wc_code")) {
                DataRow bsWc = checkHelper.checkData("bs_wc", bsWuMas, 9L);
                lbReportPrams.setObject("wc_info", bsWc);
            }

        }
    }

    /**
     * 检查能否报工工艺
     *
     * @param orgCode
     * @param wuCode
     * @param lbCode
     * @param lbReportPrams
     */
    public void checkWuInfo(String orgCode, String wuCode, String lbCode, DataRow lbReportPrams, DataRow wpInfo) {
        // Processes with wp_kind 2 skip this check, as do wu rows with is_bp y. For is_bp n, the
        // newest sub record on that wu across the org, excluding lb_work_type 3, decides. Any
        // other is_bp value passes without a check.
        if (wpInfo != null && wpInfo.getInt("wp_kind") == 2) {//如果为组装工序 就不检查
            return;
        }
        DataRow wuParams = new DataRowImpl();
        wuParams.setString("org_code", orgCode);
        wuParams.setString("wu_code", wuCode);
        DataRow wuInfo = checkHelper.checkData("bs_wu", wuParams, 2097153L);
        if ("y".equals(wuInfo.getString("is_bp"))) {//工序 增加“ 是否工艺路线工序”，如果不是则不用检查
            return;
        }
        if ("n".equals(wuInfo.getString("is_bp"))) {//不是工艺卡工序
            String sql = "select mes_mo_lbwp_sub.* from mes_mo_lbwp_sub \n" +
                    "where mes_mo_lbwp_sub.wu_code =:wu_code\n" +
                    "and mes_mo_lbwp_sub.org_code=:org_code\n" +
                    "and mes_mo_lbwp_sub.lb_work_type <>3\n" +
                    "order by created_date desc\n";
            DataRow moLbwpSubPamras = new DataRowImpl();
            moLbwpSubPamras.setString("org_code", orgCode);
            moLbwpSubPamras.setString("wu_code", wuCode);
            DataRow moLbwpSubRow = masterDaoHelper.selectOne(sql, moLbwpSubPamras);
            if (moLbwpSubRow == null) {
                return;
            }
            // When the last label on the wu is this same label, skip_fifo becomes y for the FIFO
            // check.
            if (lbCode.equals(moLbwpSubRow.getString("lb_code"))) {
                lbReportPrams.setString("skip_fifo", "y");
            } else {
                DataRow lbParams = new DataRowImpl();
                lbParams.setString("org_code", orgCode);
                lbParams.setString("mo_code", moLbwpSubRow.getString("mo_code"));
                lbParams.setString("lb_code", moLbwpSubRow.getString("lb_code"));
                DataRow lbInfo = selMoLbInfo(lbParams);
                if (lbInfo != null) {
                    // Another label last on the wu does not block when it has wp_flow_stat 1 or
                    // wp_rs 0, when its wp_flow_qty is 0 and the sub record's wp_flow_stat is 1,
                    // or when wp_pass_qty equals lb_qty. Example: lb_qty 100, wp_pass_qty 60 and
                    // wp_flow_qty 10 throw mas.msg.0588.
                    if (lbInfo.getInt("wp_flow_stat") == 1 || lbInfo.getInt("wp_rs") == 0) {
                        //下达、未下达
                    } else {
                        if (NumberUtils.equal(lbInfo.getNumeric("wp_flow_qty"), BigDecimal.ZERO)
                                && moLbwpSubRow.getInt("wp_flow_stat") == 1) {//开工
                            //流程数量为0且已开工，可以报工。
                        } else if (NumberUtils.equal(lbInfo.getNumeric("wp_pass_qty"), lbInfo.getNumeric("lb_qty"))) {//合格流程数量跟批量数量相等
                            //上一笔批号生产完，可以报工。
                        } else {
                            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0588", wuCode, lbInfo.getString("lb_code")));
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取工序信息。
     *
     * @param moInfo
     * @param wpInfo
     * @return
     */
    public DataRow getWuByWp(DataRow moInfo, DataRow wpInfo, String wuCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("pl_code", moInfo.getString("pl_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // Candidate wu codes come from the order schedule for this order process or, for an
        // is_ngdeal_wp process, from process progress; the placeholder - is excluded.
        String sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code, b.is_valid, b.remark\n" +
                " from bs_wu b\n" +
                " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code <>'-')";

        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {//不良品处理时工单可维护多种工序
            sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code, b.is_valid, b.remark\n" +
                    " from bs_wu b\n" +
                    " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code <>'-')";
        }
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        // With one candidate, an entered code must equal it, else an undefined-value message names
        // order, process and wu; the candidate is returned.
        if (dataTable.isNotEmpty() && dataTable.size() == 1) {
            if (StringUtils.isNotEmpty(wuCode)) {//有输入工序
                if (!dataTable.getRows().get(0).getString("wu_code").equals(wuCode)) {
                    DataRow temp = DataRowImpl.create();
                    temp.setString("mo_code", moInfo.getString("mo_code"));
                    temp.setString("wp_code", wpInfo.getString("wp_code"));
                    temp.setString("wu_code", wuCode);
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(temp, new String[]{"mo_code", "wp_code", "wu_code"}));
                }
            }
            return dataTable.getRows().get(0);
        } else if (dataTable.getRows().size() > 1) {
            //一个工单工序，多个工序
            if (StringUtils.isEmpty(wuCode)) {//没有输入工序
                // With several candidates and no entered code, is_bat_qc n throws a value-is-null
                // message for wu_code, and any other value returns the first candidate.
                if ("n".equals(wpInfo.getString("is_bat_qc"))) {//不是批量测量
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("wu_code")));
                }
                //取第一个工序
                return dataTable.getRows().get(0);
            } else {//输入工序
                // With an entered code, the candidates are filtered by it. No match throws
                // mes.msg.1157 when is_wp_need is set, else an undefined-value message; a single
                // match is returned. Zero candidates, or several matches, end in null.
                List<DataRow> bsWuList = dataTable.stream().filter(bsWu -> bsWu.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
                if (bsWuList.size() == 0) {
                    if (wpInfo.existsAndNotEmpty("is_wp_need")) {//组装工单
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1157", wuCode, wpInfo.getString("wp_code")));
                    }
                    DataRow temp = DataRowImpl.create();
                    temp.setString("mo_code", moInfo.getString("mo_code"));
                    temp.setString("wp_code", wpInfo.getString("wp_code"));
                    temp.setString("wu_code", wuCode);
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(temp, new String[]{"mo_code", "wp_code", "wu_code"}));
                } else if (bsWuList.size() == 1) {
                    return bsWuList.get(0);
                }
            }

        }
        return null;
    }

    /**
     * 获取机台信息。
     *
     * @param wuInfo
     * @return 机台信息
     * @Param devCode
     */
    private DataRow getDevByWu(DataRow wuInfo, String devCode) {
        DataRow bsDev = null;
        if (null != wuInfo) {
            // Only devices of the wu with is_valid y are considered. An entered code must be among
            // them, else mas.msg.0635, and its row is returned; without one the first device is
            // taken. No devices, or no wu, gives null.
            String sql = "select * from bs_dev where org_code =:org_code and wu_code =:wu_code and is_valid = 'y'";
            DataTable dataTable = masterDaoHelper.select(sql, wuInfo);
            if (dataTable.isNotEmpty()) {
                if (dataTable.size() > 0) {
                    if (StringUtils.isNotEmpty(devCode)) {//输入了设备代码
                        List<DataRow> bsDevList = dataTable.stream().filter(bsDev1 -> bsDev1.getString("dev_code").equals(devCode)).collect(Collectors.toList());
                        if (bsDevList == null || bsDevList.size() == 0) {
                            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0635", wuInfo.getString("wu_code"), devCode));
                        }
                        return bsDevList.get(0);
                    } else {
                        bsDev = dataTable.get(0);
                    }
                }
            }
        }
        return bsDev;
    }

    /**
     * 选取工单批量。
     *
     * @param param
     * @return
     */
    private DataRow selMoLbInfo(DataRow param) {
        // Copies just org, order and label code, so extra keys on the caller's row do not reach
        // checkData; the check type here is 262145L.
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", param.getString("org_code"));
        lbParams.setString("mo_code", param.getString("mo_code"));
        lbParams.setString("lb_code", param.getString("lb_code"));
        DataRow lbRow = checkHelper.checkData("mes_mo_lb", lbParams, 262145L);
        return lbRow;
    }

    /**
     * 选取创建该批号的单号。
     *
     * @param param
     * @return
     */
    private DataRow checkLbMo(DataRow param) {
        // The newest row by created_date wins when a label code exists under several orders, and a
        // caller's mo_code must equal that row's mo_code.
        String sql = "select mes_mo_lb.* from mes_mo_lb where org_code=:org_code and lb_code=:lb_code order by created_date desc";
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", param.getString("org_code"));
        lbParams.setString("lb_code", param.getString("lb_code"));
        DataRow lbRow = masterDaoHelper.selectOne(sql, lbParams);
        if (lbRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0765", param.getString("lb_code"), param.getString("org_code")));
        } else if (lbRow != null) {
            if (param.existsAndNotEmpty("mo_code") && !param.getString("mo_code").equals(lbRow.getString("mo_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0716", lbRow.getString("lb_code"), param.getString("mo_code")));
            }
        }
        return lbRow;
    }

    /**
     * @param  lbReportPrams
    * @param lbInfo
     * @return 新建的工序批次记录
    * @Desc 生成合格信息
     * 涉及的 mes 表名
     *  [mes_mo_lbwp]
     *  [mes_mo_lbwp_sub]
     *  [mes_mo_lbwp_mas]
     *  [mes_mo_lbwp_uno]
     */
    private DataRow createMesMoLbwp(DataRow lbReportPrams, DataRow lbInfo) {
        // Builds one row from the label, the process and the optional wu, device, wc and team,
        // then inserts it into mes_mo_lbwp, mes_mo_lbwp_mas and mes_mo_lbwp_sub. It also goes into
        // mes_mo_lbwp_uno when the process has par_wp_grp. wp_rs is the label's final_rs.
        DataRow moInfo = lbReportPrams.getObject("mo_info",DataRow.class);
        DataRow wpInfo = lbReportPrams.getObject("wp_info", DataRow.class);
        DataRow wuInfo = lbReportPrams.existsAndNotNull("wu_info") ? lbReportPrams.getObject("wu_info", DataRow.class) : null;
        DataRow devInfo = lbReportPrams.existsAndNotNull("dev_info") ? lbReportPrams.getObject("dev_info", DataRow.class) : null;
        DataRow wcInfo = lbReportPrams.existsAndNotNull("wc_info") ? lbReportPrams.getObject("wc_info", DataRow.class) : null;
        DataRow teamInfo = lbReportPrams.existsAndNotNull("team_info") ? lbReportPrams.getObject("team_info", DataRow.class) : null;

        DataRow moLbwpP = new DataRowImpl();
        moLbwpP.setObject("org_code", lbInfo.getObject("org_code"));
        moLbwpP.setObject("mo_code", lbInfo.getObject("mo_code"));
        moLbwpP.setObject("init_lb_qty", lbInfo.getNumeric("init_lb_qty"));
        moLbwpP.setObject("lbtype_code", lbInfo.getObject("lbtype_code"));
        moLbwpP.setObject("lb_qty", lbInfo.getNumeric("lb_qty"));
        moLbwpP.setObject("lb_code", lbInfo.getObject("lb_code"));

        moLbwpP.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
        moLbwpP.setObject("wp_code", wpInfo.getString("wp_code"));
        moLbwpP.setObject("wp_name", wpInfo.getString("wp_name"));
        moLbwpP.setObject("wu_code", wuInfo != null  && wuInfo.existsAndNotEmpty("wu_code") ? wuInfo.getObject("wu_code") : null);
        moLbwpP.setObject("dev_code", devInfo != null && devInfo.existsAndNotEmpty("dev_code") ? devInfo.getObject("dev_code") : null);
        moLbwpP.setObject("wc_code", wcInfo != null && wcInfo.existsAndNotEmpty("wc_code") ? wcInfo.getString("wc_code") : null);
        moLbwpP.setObject("team_code", teamInfo != null && teamInfo.existsAndNotEmpty("team_code") ? teamInfo.getString("team_code") : null);
        // Process kind 2 records heat data: heat_code falls back to dev_code from the context, and
        // heat_lotno is null when not sent.
        if(wpInfo.existsAndNotNull("wp_kind") && wpInfo.getInt("wp_kind") == 2){
            if(lbReportPrams.existsAndNotEmpty("heat_code")){
                moLbwpP.setObject("heat_code", lbReportPrams.getString("heat_code"));
            }else if(lbReportPrams.existsAndNotEmpty("dev_code")){
                moLbwpP.setObject("heat_code", lbReportPrams.getString("dev_code"));
            }else{
                moLbwpP.setObject("heat_code", null);
            }
            if(lbReportPrams.existsAndNotEmpty("heat_lotno")){
                moLbwpP.setObject("heat_lotno", lbReportPrams.getString("heat_lotno"));
            }else{
                moLbwpP.setObject("heat_lotno", null);
            }
        }

        moLbwpP.setInt("wp_rs", lbInfo.getInt("final_rs"));
        // Start time is the label's lbwp_pbdate when cur_wvalue is set, wpInfo's for report type
        // 9, the start record's when srw_lbwp_sub exists, and server time otherwise. End time is
        // wpInfo's for type 9 and server time otherwise.
        if(lbInfo.existsAndNotEmpty("cur_wvalue")){
            moLbwpP.setObject("lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
        } else {
            if(lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9){
                moLbwpP.setDate("lbwp_pbdate", wpInfo.getDate("lbwp_pbdate"));
            }else if (lbReportPrams.existsAndNotNull("srw_lbwp_sub")){
                DataRow srwLbwpSub= lbReportPrams.getObject("srw_lbwp_sub", DataRow.class);
                moLbwpP.setObject("lbwp_pbdate", srwLbwpSub.getDate("lbwp_pbdate"));
            }else {
                moLbwpP.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());
            }
        }

        if(lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9){
            moLbwpP.setDate("lbwp_pedate", wpInfo.getDate("lbwp_pedate"));
        }else{
            moLbwpP.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
        }

        // 质检状态取决于工序是否配置了质检类型及阶段参数
        if((moLbwpP.getInt("wp_rs") != 0 )&&(moLbwpP.getInt("wp_rs") != 99)){
             // Results 0 and 99 get check_stat 0. Otherwise, QC enabled plus a QC type on the
             // process plus masp0021 1 gives 4; an open QC list found by getQcClInfo gives 2 with
             // its qctp_code and cl_code; anything else gives 1.
             String qctpSql="select 1 from bs_mo_tpwp_qctp qc \n" +
                     "join qc_qctp_type t on t.qctp_code=qc.qctp_code and t.org_code=qc.org_code\n" +
                     "where qc.mo_tpwp_id =:mo_tpwp_id and qc.org_code=:org_code\n" +
                     "order by t.qcorder\n";
             DataRow qctpParams=new DataRowImpl();
             qctpParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
             qctpParams.setString("org_code",moInfo.getString("org_code"));
             DataRow qctpOne = masterDaoHelper.selectOne(qctpSql, qctpParams);
             int masp0021=bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"),
                     "masp0021",true);
             if(grantHelper.enableQc() && qctpOne != null && masp0021 == 1){
                  moLbwpP.setInt("check_stat",4);
             }else if(lbReportPrams.existsAndNotEmpty("is_create_qccl") && "y".equals(lbReportPrams.getString("is_create_qccl"))){
                  DataRow qcclInfo= lbReportPrams.getObject("qccl_info",DataRow.class);
                  moLbwpP.setInt("check_stat",2);
                  moLbwpP.setObject("qctp_code",qcclInfo.existsAndNotEmpty("qctp_code") ? qcclInfo.getString("qctp_code") : null);
                  moLbwpP.setObject("cl_code",qcclInfo.getString("cl_code"));
              }else{
                  moLbwpP.setInt("check_stat",1);
              }
        }else{
            moLbwpP.setInt("check_stat",0);
        }
        // lb_work_type is 2 for this record, and wp_flow_stat is 0 for result 99 and 1 otherwise.
        moLbwpP.setInt("lb_work_type",2);
        if(moLbwpP.getInt("wp_rs") == 99){//直接流转（流转方式：直接流转）
            moLbwpP.setInt("wp_flow_stat",0);
        }else{
            moLbwpP.setInt("wp_flow_stat",1);
        }
        /*工序合格数量*/
        moLbwpP.setObject("lbwp_pass_qty",lbReportPrams.getNumeric("lbwp_pass_qty"));
        /*原工序不良转返修数量*/
        moLbwpP.setObject("lbwp_iw_qty",lbReportPrams.getNumeric("lbwp_iw_qty"));
        /*原工序不良转报废数量*/
        moLbwpP.setObject("lbwp_pw_qty",lbReportPrams.getNumeric("lbwp_pw_qty"));
        /*不良数量*/
        moLbwpP.setObject("lbwp_bad_qty",lbReportPrams.getNumeric("lbwp_bad_qty"));
        // Quantities come from the context, where saveLbAndLbwp copied the label's own values;
        // lack_qty defaults to 0.
        moLbwpP.setObject("lack_qty", lbReportPrams.existsAndNotNull("lack_qty") ? lbReportPrams.getNumeric("lack_qty") : BigDecimal.ZERO);
        // One new id serves as both lbwp_id and bat_lbwp_id, and lbwp_sub_id gets its own id.
        String lbwpId = uuidHelper.next();
        moLbwpP.setObject("lbwp_id", lbwpId);
        moLbwpP.setObject("lbwp_sub_id", uuidHelper.next());
        moLbwpP.setString("bat_lbwp_id", lbwpId);
        moLbwpP.setObject("is_wp_cmp", "n");

        moLbwpP.setObject("created_by", requestHelper.getUser().getUserCode());
        moLbwpP.setObject("created_date", masterDaoHelper.getServerDateTime());
        moLbwpP.setObject("pl_code",moInfo.getString("pl_code"));
        if(lbReportPrams.existsAndNotEmpty("heat_flow_code")){
            moLbwpP.setObject("heat_flow_code",lbReportPrams.getString("heat_flow_code"));
        }
        // mo_job_dt_code is kept only for orders with use_job y, and lb_grp only for batch
        // execution (is_bat_exec y) on a label that has one.
        moLbwpP.setObject("mo_job_dt_code", "y".equals(moInfo.getString("use_job")) &&  lbReportPrams.existsAndNotEmpty("mo_job_dt_code") ? lbReportPrams.getString("mo_job_dt_code") : null);
        moLbwpP.setObject("start_job_qty", BigDecimal.ZERO);
        moLbwpP.setObject("rp_code", lbInfo.existsAndNotEmpty("rp_code") ? lbInfo.getString("rp_code") : null);
        moLbwpP.setObject("lb_grp",lbReportPrams.existsAndNotEmpty("is_bat_exec") && "y".equals(lbReportPrams.getString("is_bat_exec")) && lbInfo.existsAndNotEmpty("lb_grp") ? lbInfo.getString("lb_grp"): null);
        masterDaoHelper.insertTable("mes_mo_lbwp",moLbwpP);
        masterDaoHelper.insertTable("mes_mo_lbwp_mas",moLbwpP);
        masterDaoHelper.insertTable("mes_mo_lbwp_sub",moLbwpP);
        // cust_code and cust_name are set after the inserts, so they appear only on the returned
        // row.
        moLbwpP.setObject("cust_code", moInfo.getString("cust_code"));
        moLbwpP.setObject("cust_name",  moInfo.getString("cust_name"));
        if (wpInfo.existsAndNotEmpty("par_wp_grp")) {
            moLbwpP.setString("lbwp_uno_id", uuidHelper.next());
            moLbwpP.setString("par_wp_grp", wpInfo.getString("par_wp_grp"));
            masterDaoHelper.insertTable("mes_mo_lbwp_uno", moLbwpP);
        }
        return moLbwpP;
    }

    /**
    * @Desc 生成返修/报废信息
    */
    private DataRow createRpMoLbwp(DataRow lbReportPrams) {
        // Writes the bad-quantity counterpart of the process record. lb_qty and lbwp_bad_qty equal
        // the entered bad quantity, the other quantities are 0, and the check fields are null.
        // wp_rs comes from old_lb_info's final_rs; lb_work_type is 2 when all_lb_bad is y, and 3
        // otherwise.
        BigDecimal lbwpBadQty=lbReportPrams.getNumeric("lbwp_bad_qty");
        DataRow moInfo=lbReportPrams.getObject("mo_info",DataRow.class);
        DataRow oldLbInfo=lbReportPrams.getObject("old_lb_info",DataRow.class);
        DataRow lbInfo=lbReportPrams.getObject("lb_info",DataRow.class);
        DataRow wpInfo=lbReportPrams.getObject("wp_info",DataRow.class);
        DataRow wuInfo = lbReportPrams.existsAndNotNull("wu_info") ? lbReportPrams.getObject("wu_info", DataRow.class) : null;
        DataRow devInfo = lbReportPrams.existsAndNotNull("dev_info") ? lbReportPrams.getObject("dev_info", DataRow.class) : null;
        DataRow wcInfo = lbReportPrams.existsAndNotNull("wc_info") ? lbReportPrams.getObject("wc_info", DataRow.class) : null;
        DataRow teamInfo = lbReportPrams.existsAndNotNull("team_info") ? lbReportPrams.getObject("team_info", DataRow.class) : null;
        DataRow moLbwpP = new DataRowImpl();
        moLbwpP.setObject("org_code", lbInfo.getObject("org_code"));
        moLbwpP.setObject("mo_code", lbInfo.getObject("mo_code"));
        moLbwpP.setObject("init_lb_qty", lbInfo.getNumeric("init_lb_qty"));
        moLbwpP.setObject("lbtype_code", lbInfo.getObject("lbtype_code"));
        /*批次数量=返修或报废数量*/
        moLbwpP.setObject("lb_qty", lbwpBadQty);
        moLbwpP.setObject("lb_code", lbInfo.getObject("lb_code"));
        if(lbInfo.existsAndNotEmpty("cur_wvalue")){
            moLbwpP.setObject("lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
        } else {
            if(lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9){
                moLbwpP.setDate("lbwp_pbdate", wpInfo.getDate("lbwp_pbdate"));
            }else if (lbReportPrams.existsAndNotNull("srw_lbwp_sub")){
                DataRow srwLbwpSub= lbReportPrams.getObject("srw_lbwp_sub", DataRow.class);
                moLbwpP.setObject("lbwp_pbdate", srwLbwpSub.getDate("lbwp_pbdate"));
            }else{
                moLbwpP.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());
            }
        }

        if(lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9){
            moLbwpP.setDate("lbwp_pedate", wpInfo.getDate("lbwp_pedate"));
        }else{
            moLbwpP.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
        }

        moLbwpP.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
        moLbwpP.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
        moLbwpP.setObject("wp_code", wpInfo.getObject("wp_code"));
        moLbwpP.setObject("wu_code", wuInfo != null  && wuInfo.existsAndNotEmpty("wu_code") ? wuInfo.getObject("wu_code") : null);
        moLbwpP.setObject("dev_code", devInfo != null && devInfo.existsAndNotEmpty("dev_code") ? devInfo.getObject("dev_code") : null);
        moLbwpP.setObject("wc_code", wcInfo != null && wcInfo.existsAndNotEmpty("wc_code") ? wcInfo.getString("wc_code") : null);
        moLbwpP.setObject("team_code", teamInfo != null && teamInfo.existsAndNotEmpty("team_code") ? teamInfo.getString("team_code") : null);

        if(wpInfo.existsAndNotNull("wp_kind") && wpInfo.getInt("wp_kind") == 2){
            if(lbReportPrams.existsAndNotEmpty("heat_code")){
                moLbwpP.setObject("heat_code", lbReportPrams.getString("heat_code"));
            }else if(lbReportPrams.existsAndNotEmpty("dev_code")){
                moLbwpP.setObject("heat_code", lbReportPrams.getString("dev_code"));
            }else{
                moLbwpP.setObject("heat_code", null);
            }
            if(lbReportPrams.existsAndNotEmpty("heat_lotno")){
                moLbwpP.setObject("heat_lotno", lbReportPrams.getString("heat_lotno"));
            }else{
                moLbwpP.setObject("heat_lotno", null);
            }
        }
        moLbwpP.setObject("dev_code",lbReportPrams.existsAndNotEmpty("dev_code") ? lbReportPrams.getObject("dev_code") : null);
        moLbwpP.setInt("wp_rs", oldLbInfo.getInt("final_rs"));
        if(moLbwpP.getInt("wp_rs") == 99){
            //直接流转
            moLbwpP.setInt("wp_flow_stat",0);//流转方式：直接流转
        }else{
            moLbwpP.setInt("wp_flow_stat",1);
        }

        if(lbReportPrams.existsAndNotEmpty("all_lb_bad") && "y".equals(lbReportPrams.getString("all_lb_bad"))){
            moLbwpP.setInt("lb_work_type",2);
        }else{
             moLbwpP.setInt("lb_work_type", 3);
        }
        moLbwpP.setObject("check_stat", null);
        moLbwpP.setObject("qctp_code", null);
        moLbwpP.setObject("cl_code",null);
        moLbwpP.setObject("lbwp_pass_qty",BigDecimal.ZERO);
        moLbwpP.setObject("lbwp_iw_qty",BigDecimal.ZERO);
        moLbwpP.setObject("lbwp_pw_qty",BigDecimal.ZERO);
        moLbwpP.setObject("lbwp_bad_qty",lbReportPrams.getNumeric("lbwp_bad_qty"));
        moLbwpP.setObject("lack_qty", lbReportPrams.existsAndNotNull("lack_qty") ? lbReportPrams.getNumeric("lack_qty") : BigDecimal.ZERO);
        String lbwpId = uuidHelper.next();
        moLbwpP.setObject("lbwp_id", lbwpId);
        // rp_lbwp_id lets createRpInfo link the repair order to this record instead of the main
        // process record.
        lbReportPrams.setString("rp_lbwp_id", lbwpId);
        moLbwpP.setObject("lbwp_sub_id", uuidHelper.next());
        moLbwpP.setString("bat_lbwp_id", lbwpId);
        moLbwpP.setObject("is_wp_cmp", "n");

        moLbwpP.setObject("wp_code",wpInfo.getString("wp_code"));
        moLbwpP.setObject("wp_name", wpInfo.getString("wp_name"));
        moLbwpP.setObject("created_by", requestHelper.getUser().getUserCode());
        moLbwpP.setObject("created_date", masterDaoHelper.getServerDateTime());
        moLbwpP.setObject("pl_code",moInfo.getString("pl_code"));
        if(lbReportPrams.existsAndNotEmpty("heat_flow_code")){
            moLbwpP.setObject("heat_flow_code",lbReportPrams.getString("heat_flow_code"));
        }
        moLbwpP.setObject("mo_job_dt_code", "y".equals(moInfo.getString("use_job")) &&  lbReportPrams.existsAndNotEmpty("mo_job_dt_code") ? lbReportPrams.getString("mo_job_dt_code") : null);
        moLbwpP.setObject("start_job_qty", BigDecimal.ZERO);
        moLbwpP.setObject("rp_code",lbInfo.existsAndNotEmpty("rp_code") ? lbInfo.getString("rp_code") : null);

        masterDaoHelper.insertTable("mes_mo_lbwp",moLbwpP);
        masterDaoHelper.insertTable("mes_mo_lbwp_mas",moLbwpP);
        masterDaoHelper.insertTable("mes_mo_lbwp_sub",moLbwpP);
        moLbwpP.setObject("cust_code", moInfo.getString("cust_code"));
        moLbwpP.setObject("cust_name",  moInfo.getString("cust_name"));
        return moLbwpP;
    }

    /*
    *
    * @methodsName createRpInfo
    * @description 创建返修信息
    */
    private void createRpInfo(DataRow lbContext, DataRow moInfo, DataRow wpInfo, DataRow lbInfo){
        // Only a positive bad quantity creates a repair order, and ng_item_list is then required.
        // The repair order covers lbwp_bad_qty and is linked to rp_lbwp_id when createRpMoLbwp
        // ran, else to mo_lb_wp_info's lbwp_id; the created row is stored as rp_info.
        BigDecimal lbwpBadQty=lbContext.getNumeric("lbwp_bad_qty");
        if(NumberUtils.greater(lbwpBadQty, BigDecimal.ZERO)){
            //不合格才生成返修单
            checkHelper.checkParams(lbContext, new String[]{"ng_item_list"}, 3L);
            DataTable ngItemList = lbContext.getObject("ng_item_list", DataTable.class);
            DataRow rpParams = new DataRowImpl();
            rpParams.setString("org_code", moInfo.getString("org_code"));
            rpParams.setString("mo_code", moInfo.getString("mo_code"));
            rpParams.setString("lb_code", lbInfo.getString("lb_code"));
            rpParams.setString("wp_code", wpInfo.getString("wp_code"));
            rpParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            if (lbContext.existsAndNotEmpty("rp_lbwp_id")) {
                rpParams.setString("lbwp_id", lbContext.getString("rp_lbwp_id"));
            } else {
                DataRow moLbWpInfo = lbContext.getObject("mo_lb_wp_info", DataRow.class);
                rpParams.setString("lbwp_id", moLbWpInfo.getString("lbwp_id"));
            }
            rpParams.setNumeric("lb_qty", lbwpBadQty);
            rpParams.setObject("ng_item",ngItemList);

            masRpService.rpInfoCreateCheck(rpParams);
            DataRow rpInfo = masRpService.rpInfoCreate(rpParams);
            lbContext.setObject("rp_info",rpInfo);
        }
    }

    /*
    *
    * @methodsName addMasWpWh
    * @description 添加工时记录
    */
    private void addMasWpWh(DataRow lbReportPrams, BigDecimal reportWorkQty){
        // Records one mas_wp_wh row per label for the reporting user, with begin and end times
        // from mo_lb_wp_info and the reported quantity.
        DataRow moInfo=lbReportPrams.getObject("mo_info",DataRow.class);
        DataRow wpInfo=lbReportPrams.getObject("wp_info",DataRow.class);
        DataRow lbInfo=lbReportPrams.getObject("lb_info",DataRow.class);
        DataRow moLbWpInfo = lbReportPrams.getObject("mo_lb_wp_info",DataRow.class);
        DataRow params = new DataRowImpl();
        params.setObject("wp_wh_id",uuidHelper.next());
        params.setObject("org_code", moInfo.getString("org_code"));
        params.setObject("user_code",requestHelper.getUser().getUserCode());
        params.setObject("mo_code",moInfo.getString("mo_code"));
        params.setObject("prod_code",moInfo.getString("prod_code"));
        params.setObject("lb_code",lbInfo.getString("lb_code"));
        params.setObject("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        params.setObject("wp_code",wpInfo.getString("wp_code"));
        if(moLbWpInfo != null && moLbWpInfo.existsAndNotEmpty("lbwp_pbdate")) {
            params.setObject("begin_time",moLbWpInfo.getDate("lbwp_pbdate"));
            // Hours are the millisecond difference divided by 3,600,000, rounded half up to two
            // decimals. Example: a 90-minute span is 5,400,000 ms, giving 1.50.
            long diffDate = moLbWpInfo.getDate("lbwp_pedate").getTime() - moLbWpInfo.getDate("lbwp_pbdate").getTime();
            // 获取结束时间与开始时间的差值的小时值
            BigDecimal hour = NumberUtils.divide(new BigDecimal(diffDate),new BigDecimal(1000 * 60 * 60), 2, RoundingMode.HALF_UP);
            params.setObject("hours", hour);
        } else {
            params.setObject("begin_time", moLbWpInfo.getDate("lbwp_pedate"));
            params.setObject("hours", BigDecimal.ZERO);
        }
        params.setObject("end_time",moLbWpInfo.getDate("lbwp_pedate"));
        params.setObject("qty", reportWorkQty);
        // Year, month and day come from server time at insert, not from the record's dates.
        params.setObject("work_year", getYearFromDate( masterDaoHelper.getServerDateTime()));
        params.setObject("work_month", getMonthFromDate( masterDaoHelper.getServerDateTime()));
        params.setObject("work_day", getDayFromDate(masterDaoHelper.getServerDateTime()));
        masterDaoHelper.insertTable("mas_wp_wh", params);
    }

    /**
     * Calendar.getInstance uses the default time zone and locale, so the fields follow them.
     */
    private static final int getYearFromDate(final Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    private static final int getMonthFromDate(final Date date) {
        Calendar calendar = Calendar.getInstance();//获得一个日历 
        calendar.setTime(date);//设置日期,月份是从0月开始计算   
        // Calendar months start at 0, so 1 is added: January gives 1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    private static final int getDayFromDate(final Date date) {
        Calendar calendar = Calendar.getInstance();//获得一个日历 
        calendar.setTime(date);//设置日期
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 报工 更新bs_mo_prog_wp
     *
     * @param lbReportPrams
     * @param wpInfo
     */
    private void updateWpProgByLb(DataRow lbReportPrams, DataRow wpInfo) {
        // Adds this report's totals to one bs_mo_prog_wp row. That is the row cached on wpInfo as
        // bs_mo_prog_wp, or else the highest-seq row of the order process, re-read by org, order
        // and seq.
        DataRow moInfo = lbReportPrams.getObject("mo_info", DataRow.class);
        BigDecimal wpTqtys = BigDecimal.ZERO, wpFlqtys = BigDecimal.ZERO, wpFpsqtys = BigDecimal.ZERO, wpPsqtys = BigDecimal.ZERO,
                wpNgqtys = BigDecimal.ZERO, wpScqtys = BigDecimal.ZERO;
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        //更新bs_mo_prog_wp
        DataRow oldBsMoProgWpDataRow = null;
        if (wpInfo.existsAndNotNull("bs_mo_prog_wp")) {
            oldBsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        } else {
            String sql = "select * from bs_mo_prog_wp\n" +
                    "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq = \n" +
                    "(select max(seq)from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id)";
            oldBsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
        }
        if (oldBsMoProgWpDataRow.existsAndNotEmpty("wu_code") && !"-".equals(oldBsMoProgWpDataRow.getString("wu_code"))) {
            dataRow.setString("wu_code", oldBsMoProgWpDataRow.getString("wu_code"));
        }
        String sql = "select * from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:seq";
        DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, oldBsMoProgWpDataRow);
        moInfo.getNumeric("p_qty");
        List<DataRow> finalLbList = lbReportPrams.getObject("final_lb_list", List.class);
        if (finalLbList.size() < 1) {
            return;
        }
        List<String> lbCodeList = finalLbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        // Label codes are bound as a list for the in clause. Labels with a QC list detail on this
        // process are not counted in wp_fpsqty.
        dataRow.setObject("lb_code", lbCodeList);
        sql = "select * from mes_mo_lbcl_dt mmld\n" +
                " left join mes_mo_lbcl mml on mml.lbcl_id = mmld.lbcl_id\n" +
                " where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.lb_code in (:lb_code) and cl_mo_tpwp_id =:mo_tpwp_id";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoLbclDtDtos = dataTable.getRows();
        Boolean isExistLbCl;
        // Per label: tqty and psqty add pass, plus bad on a retest process; flqty adds iw, pw,
        // pass and bad; fpsqty adds pass only for labels without a list detail; ngqty adds bad
        // except on retest; scqty adds iw and pw. Example, non-retest, no detail, pass 80, bad 15,
        // iw 5: tqty +80, flqty +100, fpsqty +80, psqty +80, ngqty +15, scqty +5.
        for (DataRow finalLb : finalLbList) {
            isExistLbCl = false;
            List<DataRow> temp = mesMoLbclDtDtos.stream().filter(m -> m.getString("lb_code").equals(finalLb.getString("lb_code"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                isExistLbCl = true;
            }
            if ("y".equals(wpInfo.getString("is_retest"))) {
                wpTqtys = NumberUtils.add(wpTqtys, finalLb.getNumeric("lbwp_pass_qty"), finalLb.getNumeric("lbwp_bad_qty"));//复测
            } else {
                wpTqtys = NumberUtils.add(wpTqtys, finalLb.getNumeric("lbwp_pass_qty"));//正常工艺
            }
            wpFlqtys = NumberUtils.add(wpFlqtys, finalLb.getNumeric("lbwp_iw_qty"), finalLb.getNumeric("lbwp_pw_qty"), finalLb.getNumeric("lbwp_pass_qty"), finalLb.getNumeric("lbwp_bad_qty"));
            if (!isExistLbCl) {
                wpFpsqtys = NumberUtils.add(wpFpsqtys, finalLb.getNumeric("lbwp_pass_qty"));
            }
            if ("y".equals(wpInfo.getString("is_retest"))) {
                wpPsqtys = NumberUtils.add(wpPsqtys, finalLb.getNumeric("lbwp_pass_qty"), finalLb.getNumeric("lbwp_bad_qty"));//复测
            } else {
                wpPsqtys = NumberUtils.add(wpPsqtys, finalLb.getNumeric("lbwp_pass_qty"));//正常工艺
            }
            if (!"y".equals(wpInfo.getString("is_retest"))) {
                wpNgqtys = NumberUtils.add(wpNgqtys, finalLb.getNumeric("lbwp_bad_qty"));
            }
            wpScqtys = NumberUtils.add(wpScqtys, finalLb.getNumeric("lbwp_iw_qty"), finalLb.getNumeric("lbwp_pw_qty"));
        }
        //更新bs_mo_prog_wp
        DataRow updateMoProgWp = DataRowImpl.create();
        updateMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
        updateMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
        updateMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
        if (bsMoProgWpDataRow.existsAndIsEmpty("wp_tbdate")) {
            updateMoProgWp.setObject("old_wp_tbdate", bsMoProgWpDataRow.getObject("wp_tbdate"));
            updateMoProgWp.setDate("wp_tbdate", masterDaoHelper.getServerDateTime());
        }
        // wp_tedate is set to server time here, and report type 9 may replace it below.
        updateMoProgWp.setObject("old_wp_tedate", bsMoProgWpDataRow.getObject("wp_tedate"));
        updateMoProgWp.setDate("wp_tedate", masterDaoHelper.getServerDateTime());
        //补报工(workType=9)
        if (lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9) {
            // For report type 9 the dates come from wpInfo: an empty start or end takes them, and
            // a stored end moves only to a later lbwp_pedate.
            if (bsMoProgWpDataRow.existsAndIsNull("wp_tbdate")) {
                updateMoProgWp.setObject("old_wp_tbdate", bsMoProgWpDataRow.getObject("wp_tbdate"));
                updateMoProgWp.setDate("wp_tbdate", wpInfo.getDate("lbwp_pbdate"));
            }
            if (bsMoProgWpDataRow.existsAndIsNull("wp_tedate")) {
                updateMoProgWp.setObject("old_wp_tedate", bsMoProgWpDataRow.getObject("wp_tedate"));
                updateMoProgWp.setDate("wp_tedate", wpInfo.getDate("lbwp_pedate"));
            } else if (bsMoProgWpDataRow.existsAndNotNull("wp_tedate")) {
                Date wpTedate = bsMoProgWpDataRow.getDate("wp_tedate");
                if (wpInfo.getDate("lbwp_pedate").getTime() > wpTedate.getTime()) {
                    updateMoProgWp.setObject("old_wp_tedate", bsMoProgWpDataRow.getObject("wp_tedate"));
                    updateMoProgWp.setDate("wp_tedate", wpInfo.getDate("lbwp_pedate"));
                }
            }
        }
        updateMoProgWp.setObject("old_mo_tpwp_id", bsMoProgWpDataRow.getObject("mo_tpwp_id"));
        // mo_tpwp_id is set to the process's id, and each quantity is the stored value plus the
        // sums above.
        updateMoProgWp.setObject("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        updateMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
        updateMoProgWp.setNumeric("wp_tqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_tqty"), wpTqtys));
        updateMoProgWp.setObject("old_wp_flqty", bsMoProgWpDataRow.getObject("wp_flqty"));
        updateMoProgWp.setNumeric("wp_flqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_flqty"), wpFlqtys));
        updateMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
        updateMoProgWp.setNumeric("wp_fpsqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), wpFpsqtys));
        updateMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
        updateMoProgWp.setNumeric("wp_psqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_psqty"), wpPsqtys));
        updateMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
        updateMoProgWp.setNumeric("wp_ngqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty"), wpNgqtys));
        updateMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
        updateMoProgWp.setNumeric("wp_scqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_scqty"), wpScqtys));
        masterDaoHelper.updateTable("bs_mo_prog_wp", updateMoProgWp);
    }

    /**
     * 更新bs_mo_prog
     *
     * @param lbReportPrams
     */
    private void updateMoProgByLb(DataRow lbReportPrams) {
        // Changes the highest-seq bs_mo_prog row of the order, and only when something applies.
        // The last process adds pass to t_qty and moves lw dates, a positive scrap total is added
        // to scrap_qty, and the first process moves fw dates. Start dates are set only while
        // empty; end dates move to server time in those branches.
        DataRow moInfo = lbReportPrams.getObject("mo_info", DataRow.class);
        DataRow wpInfo = lbReportPrams.getObject("wp_info", DataRow.class);
        List<DataRow> finalLbList = lbReportPrams.getObject("final_lb_list", List.class);
        if (finalLbList.size() < 1) {
            return;
        }
        Boolean update = false;
        BigDecimal tQty = BigDecimal.ZERO, scrapQty = BigDecimal.ZERO;
        for (DataRow finalLb : finalLbList) {
            // Example: labels with pass 80 and 20, iw 5 and pw 0 give tQty 100 and scrapQty 5.
            tQty = NumberUtils.add(tQty, finalLb.getNumeric("lbwp_pass_qty"));
            scrapQty = NumberUtils.add(scrapQty, finalLb.getNumeric("lbwp_iw_qty"), finalLb.getNumeric("lbwp_pw_qty"));
        }
        String sql = "select * from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc";
        DataTable bsMoProgDbTable = masterDaoHelper.select(sql, moInfo);
        DataRow bsMoProgDb = bsMoProgDbTable.get(0);
        DataRow updateMoProg = DataRowImpl.create();
        //更新bs_mo_prog
        updateMoProg.setObject("old_org_code", bsMoProgDb.getObject("org_code"));
        updateMoProg.setObject("old_mo_code", bsMoProgDb.getObject("mo_code"));
        updateMoProg.setObject("old_seq", bsMoProgDb.getObject("seq"));
        if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp"))) {
            updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
            updateMoProg.setNumeric("t_qty", NumberUtils.add(bsMoProgDb.getNumeric("t_qty"), tQty));
            if (bsMoProgDb.existsAndIsEmpty("lw_bdate")) {
                updateMoProg.setObject("old_lw_bdate", bsMoProgDb.getObject("lw_bdate"));
                updateMoProg.setDate("lw_bdate", masterDaoHelper.getServerDateTime());
            }
            updateMoProg.setObject("old_lw_edate", bsMoProgDb.getObject("lw_edate"));
            updateMoProg.setDate("lw_edate", masterDaoHelper.getServerDateTime());
            update = true;
        }
        if (NumberUtils.greater(scrapQty, BigDecimal.ZERO)) {
            //当前批次有报废数就可以更新
            updateMoProg.setObject("old_scrap_qty", bsMoProgDb.getObject("scrap_qty"));
            // This batch's iw plus pw total is added to the stored scrap_qty.
            updateMoProg.setNumeric("scrap_qty", NumberUtils.add(bsMoProgDb.getNumeric("scrap_qty"), scrapQty));
            update = true;
        }
        if (wpInfo.existsAndNotEmpty("is_first_wp") && "y".equals(wpInfo.getString("is_first_wp"))) {
            if (bsMoProgDb.existsAndIsEmpty("fw_bdate")) {
                updateMoProg.setObject("old_fw_bdate", bsMoProgDb.getObject("fw_bdate"));
                updateMoProg.setDate("fw_bdate", masterDaoHelper.getServerDateTime());
            }
            updateMoProg.setObject("old_fw_edate", bsMoProgDb.getObject("fw_edate"));
            updateMoProg.setDate("fw_edate", masterDaoHelper.getServerDateTime());
            update = true;
        }
        if (update) {
            masterDaoHelper.updateTable("bs_mo_prog", updateMoProg);
        }
    }

	private void saveLbData(DataRow lbContext,DataRow lbReportPrams) {
		/**
		 * 保存批次报工数据
		 */
		DataRow lbInfo = lbContext.getObject("lb_info", DataRow.class);
		// oldLbInfo is a snapshot of the label before any change. Quantities are read from it, and
		// it is stored as old_lb_info for createRpMoLbwp.
		DataRow moInfo = lbContext.getObject("mo_info", DataRow.class);
		DataRow oldLbInfo = new DataRowImpl();
		oldLbInfo.addAll(lbInfo);
		DataRow wpInfo = lbContext.getObject("wp_info", DataRow.class);
		BigDecimal lbwpPassQty = oldLbInfo.getNumeric("lbwp_pass_qty");
		BigDecimal lbwpIwQty = oldLbInfo.getNumeric("lbwp_iw_qty");
		BigDecimal lbwpPwQty = oldLbInfo.getNumeric("lbwp_pw_qty");
		// Derived totals are iw+pw, iw+pw+bad, pass+iw+pw+bad, and that last sum plus wp_pass_qty.
		// Example: pass 70, iw 10, bad 20 and wp_pass_qty 0 give 10, 30, 100 and 100.
		BigDecimal lbwpIwAndPwQty = NumberUtils.add(lbwpIwQty,lbwpPwQty);
		BigDecimal lbwpBadQty = oldLbInfo.getNumeric("lbwp_bad_qty");
		BigDecimal lackQty = oldLbInfo.existsAndNotNull("lack_qty")?oldLbInfo.getNumeric("lack_qty"):BigDecimal.ZERO;
		BigDecimal lbwpIwPwAndBadQty = NumberUtils.add(new BigDecimal[]{lbwpIwQty, lbwpPwQty, lbwpBadQty});
		BigDecimal reportWorkQty = NumberUtils.add(new BigDecimal[]{lbwpPassQty, lbwpIwQty, lbwpPwQty, lbwpBadQty});
		BigDecimal reportTotalQty = NumberUtils.add(reportWorkQty,  oldLbInfo.getNumeric("wp_pass_qty"));
		
		// all_lb_bad is y when bad equals lb_qty; createRpMoLbwp uses it to choose lb_work_type 2.
		if (NumberUtils.equal(lbwpBadQty, oldLbInfo.getNumeric("lb_qty"))) {
			lbContext.setString("all_lb_bad", "y");
		}
		/*
		 * 1. 作业点最终结果为未知时，只应用工序流转规则，未知结果的处理方式为根据人工填定的工序流转规则对批次分单处理。

			2. 制令单应用工序流转规则后，会产生多个批次，各批次可有新的批号或沿用原批号，其批次数量、制令单下达到制令信息需要根据批号同步更新。

			3. 如果工序流转规则指定工序为上一步，则批次回退到上一步，可用数量为良品数量+在未知结果中流转数量。反之，只增加在未知结果中的流转数量，增加的数量不影响批次数量。
		 */
		if (oldLbInfo.getInt("final_rs") == 99 && wpInfo.existsAndNotEmpty("wrule_code")) {
			// Result 99 on a process with a wrule_code only resets the label through
			// updateMoLbWhenFinalRsIsUnknown. Lack, splits, repairs, attributes and printing are
			// skipped.
			updateMoLbWhenFinalRsIsUnknown(lbContext, wpInfo, lbInfo);
			return;
		}
		//批次报工数据有短装/少数数据，需要对原始批次的批次数量更新，并新增批次缺口数据
		if(NumberUtils.greater(lackQty,BigDecimal.ZERO)) {
			//mes_mo_lb 表更新 lb_qty = lb_qty -lack_qty
			
			//拆分批次
			if(lbReportPrams.getInt("report_work_type") == 9) {
				//行号防护
				DataRow mesMoLb = checkHelper.checkData("mes_mo_lb", lbInfo, 262145L);
				// Report type 9 reloads the label first, so lb_qty is current before the lack is
				// taken off.
				lbInfo.addAll(mesMoLb);
				oldLbInfo.addAll(mesMoLb);
			}
			
			// A lack shrinks the label before any split. Example: lb_qty 100 with lack 5 leaves
			// 95, and addMasMoLbLack records src_lb_qty 100.
			BigDecimal subQty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"),lackQty);
			DataRow upLbP = new DataRowImpl();
			upLbP.setObject("lb_qty",subQty);
			upLbP.setObject("old_org_code",lbInfo.getObject("org_code"));
			upLbP.setObject("old_mo_code",lbInfo.getObject("mo_code"));
			upLbP.setObject("old_lb_code",lbInfo.getObject("lb_code"));
			upLbP.setObject("old_lb_qty",lbInfo.getObject("lb_qty"));
			masterDaoHelper.updateTable("mes_mo_lb", upLbP);
			
			lbInfo.setNumeric("lb_qty", subQty);
			oldLbInfo.setNumeric("lb_qty", subQty);

			// 新增批次短装商品数据
			addMasMoLbLack(lbContext,wpInfo,lbInfo);
		}
		
		// 保存更改后数据
		lbContext.setObject("old_lb_info", oldLbInfo);
		//新增逻辑：报工数量（不良数量，良品数量，工序良品）累计数量与批次数量相等
		//更新原批次信息时：批次不良数量，新增批次：不良数量 = lb_qty；否则 = 原批次不良数量 - 不良数量（不良品批次，则为当前批次）；
		//更新不良品批次时：批次不良数量 = 0；
		DataRow upLbParam = new DataRowImpl();
		// When iw plus pw equals lb_qty, the original label closes with wp_rs 0, ng_judge_type 3,
		// lb_stat 2, wp_flow_stat 1 and zero flow and pass quantities. Example: lb_qty 10, iw 4,
		// pw 6: 4 are split into a new label and the original keeps 6.
		if(NumberUtils.equal(oldLbInfo.getNumeric("lb_qty"), lbwpIwAndPwQty)) {
			//报工数量（不良数量，良品数量，工序良品）累计数量与批次数量相等
			//				2.	根据批次汇总的当前工序在制数量(当前工序的所有的未完工的报工记录累计)
			//原生成不良品批次，更新原批次生成良品批次，仅良品批次可继续报工。
			upLbParam.setObject("wp_rs", 0);
			upLbParam.setObject("ng_judge_type", 3);//不良
			upLbParam.setObject("lb_stat", 2);//已完工
			upLbParam.setObject("isrp_tpwp", "n");//返修投产
			upLbParam.setObject("rp_code", null);
			upLbParam.setObject("wp_flow_stat", 1);//工序流转
			upLbParam.setObject("wp_flow_qty", BigDecimal.ZERO);
			upLbParam.setObject("wp_pass_qty", BigDecimal.ZERO);
			
			//存在良品和不良品数量(流转至下一步)
			if(NumberUtils.greater(lbwpIwQty, BigDecimal.ZERO) && NumberUtils.greater(lbwpPwQty, BigDecimal.ZERO)) {
				/* 新增批次
				 * （不良数量） 
				 * 批次将其报废，新生成一个不良品批次，并且只能进行赋码或拆分操作； 
				 */
				DataRow splitLbParams = new DataRowImpl();
				// With both iw and pw positive, iw is split into a new label with split type 2 and
				// updated with scrap type 2, and the original keeps pw with scrap type 1.
				splitLbParams.setString("org_code", lbInfo.getString("org_code"));
				splitLbParams.setString("mo_code", lbInfo.getString("mo_code"));
				splitLbParams.setString("lb_code", lbInfo.getString("lb_code"));
				splitLbParams.setNumeric("split_qty", lbwpIwQty);//拆分不良品批次数量
				DataRow newLb = splitLb(splitLbParams, lbContext, 2);
			
				//新增不良品批次赋值，更新不良品批次数量
				lbInfo.setNumeric("lb_qty", NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbwpIwQty));
				updateNewLbByScrap(lbContext, newLb, 2, lbReportPrams);
			
				//更新原批次，生成良品批次，该批次可继续报工
				upLbParam.setObject("lb_qty", lbwpPwQty);
				upLbParam.setObject("wp_rs", 0);
				upLbParam.setObject("scrap_type", 1);
				upLbParam.setObject("cur_wvalue", null);
				upLbParam.setObject("lb_grp", null);
				updateOldLb(lbContext, upLbParam);
			}else if(NumberUtils.greater(lbwpIwQty, BigDecimal.ZERO)) {
				//原批次仅存在良品数量
				upLbParam.setObject("lb_qty", lbwpIwQty);
				// With only iw positive, the original keeps lb_qty iw with scrap type 1; otherwise
				// it keeps pw with scrap type 2.
				upLbParam.setObject("wp_rs", 0);
				upLbParam.setObject("scrap_type", 1);
				upLbParam.setObject("cur_wvalue", null);
				upLbParam.setObject("lb_grp", null);
				updateOldLb(lbContext, upLbParam);
			
			}else {
				//原批次仅存在不良品数量
				upLbParam.setObject("lb_qty", lbwpPwQty);
				upLbParam.setObject("wp_rs", 0);
				upLbParam.setObject("scrap_type", 2);
				upLbParam.setObject("cur_wvalue", null);
				upLbParam.setObject("lb_grp", null);
				updateOldLb(lbContext, upLbParam);
			}
		}else{
			/* 如果（不良数量 + 工序*不良数量）>=0 创建不良品批次
			 * 批次数量 = 不良数量 + 工序*不良数量
			 */
			//如果进 + 工序 <= 当前批次
			if(NumberUtils.greater(lbwpIwQty, BigDecimal.ZERO)){

				// Otherwise iw and pw are each split off into new labels when positive, with split
				// and scrap types 1 and 2, and lbInfo's lb_qty drops by each amount. oldLbInfo
				// keeps the pre-split quantity for the test below.
				DataRow splitLbParams = new DataRowImpl();
				splitLbParams.setString("org_code", lbInfo.getString("org_code"));
				splitLbParams.setString("mo_code", lbInfo.getString("mo_code"));
				splitLbParams.setString("lb_code", lbInfo.getString("lb_code"));
				splitLbParams.setNumeric("split_qty", lbwpIwQty);//拆分不良品批次数量
				DataRow newLb = splitLb(splitLbParams, lbContext, 1);

				//新增不良品批次赋值，更新不良品批次数量
				lbInfo.setNumeric("lb_qty", NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbwpIwQty));
				updateNewLbByScrap(lbContext, newLb, 1, lbReportPrams);
			}

			if(NumberUtils.greater(lbwpPwQty, BigDecimal.ZERO)){

				DataRow splitLbParams = new DataRowImpl();
				splitLbParams.setString("org_code", lbInfo.getString("org_code"));
				splitLbParams.setString("mo_code", lbInfo.getString("mo_code"));
				splitLbParams.setString("lb_code", lbInfo.getString("lb_code"));
				splitLbParams.setNumeric("split_qty", lbwpPwQty);//拆分不良品批次数量
				DataRow newLb = splitLb(splitLbParams, lbContext, 2);

				//新增不良品批次赋值，更新不良品批次数量
				lbInfo.setNumeric("lb_qty", NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbwpPwQty));
				updateNewLbByScrap(lbContext, newLb, 2, lbReportPrams);
			}

			// When iw, pw and bad together equal lb_qty, nothing passed. The original keeps lb_qty
			// bad with wp_rs 0, ng_judge_type 1, lb_stat 2 and wp_flow_stat 1, and takes rp_code,
			// wu_code and dev_code from the context when present.
			if(NumberUtils.equal(oldLbInfo.getNumeric("lb_qty"), lbwpIwPwAndBadQty)){

				upLbParam.setObject("lb_qty", lbwpBadQty);
				upLbParam.setObject("wp_rs", 0);
				//1 是 未返修
				//1 否 返修
				upLbParam.setObject("ng_judge_type", 1);

				//批次状态 2 已完工
				upLbParam.setObject("lb_stat", 2);
				//返修投产
				upLbParam.setObject("isrp_tpwp", "n");

				upLbParam.setObject("wp_flow_stat", 1);//工序流转
				upLbParam.setObject("wp_flow_qty", BigDecimal.ZERO);
				upLbParam.setObject("wp_pass_qty", BigDecimal.ZERO);

				if(lbContext.existsAndNotNull("rp_info")){
					DataRow rpInfo = lbContext.getObject("rp_info",DataRow.class);
					if(!rpInfo.isEmpty()) {
						//返修单
						upLbParam.setObject("rp_code", rpInfo.getString("rp_code"));
					}
				}
				if(lbContext.existsAndNotNull("wu_info")){
					DataRow wuInfo = lbContext.getObject("wu_info",DataRow.class);
					if(!wuInfo.isEmpty()) {
						upLbParam.setObject("wu_code", wuInfo.getString("wu_code"));
					}
				}
				if(lbContext.existsAndNotNull("dev_info")){
					DataRow devInfo = lbContext.getObject("dev_info",DataRow.class);
					if(!devInfo.isEmpty()) {
						upLbParam.setObject("dev_code", devInfo.getString("dev_code"));
					}
				}
				upLbParam.setObject("cur_wvalue", null);
				upLbParam.setObject("lb_grp", null);
				updateOldLb(lbContext,upLbParam);
				
				// On a retest process, a label whose bad quantity equals its lb_qty is given wp_rs
				// 1 and revoked through lbRevoke. On other processes, createRpInfo may create a
				// repair order.
				if("y".equals(wpInfo.getString("is_retest"))) {
					// 是否复检，如果是则批次不流转到下一道作业点
					// 如果原始批次全部是不良品则回退
					if(NumberUtils.equal(lbwpBadQty, oldLbInfo.getNumeric("lb_qty"))){
						DataRow upLbP = new DataRowImpl();

						upLbP.setObject("wp_rs", 1);
						updateOldLb(lbContext, upLbP);
						// 回退作业
						lbRevoke(lbContext, lbInfo);
					}
				}else{

					//生成返修批次，已完工
					createRpInfo(lbContext,moInfo,wpInfo,lbInfo);
				}
			}else{
				//在生成的良品批次与不良品批次基础以下操作
				upLbParam.setObject("lb_stat", 2);

				// Otherwise the label completes its step. It flows on (wp_flow_stat 1) when the
				// report total equals lb_qty and QC does not apply, meaning isrp_tpwp y, no QC
				// type, or QC off. Otherwise it stays, and its flow and pass quantities
				// accumulate.
				if(NumberUtils.equal(reportTotalQty, oldLbInfo.getNumeric("lb_qty"))
						&& ("y".equals(oldLbInfo.getString("isrp_tpwp")) || "n".equals(lbContext.getString("is_exists_qctp")) || !grantHelper.enableQc())) {
					upLbParam.setObject("wp_flow_stat", 1);//工序流转

				}else {
					upLbParam.setObject("wp_flow_stat", 0);//不流转
				}
				// Example without flowing: wp_flow_qty 0 and a report of 60 give 60, and
				// wp_pass_qty 20 with pass 50 gives 70.
				if(upLbParam.getInt("wp_flow_stat") == 0){//不流转时累计在制数量
					upLbParam.setObject("wp_flow_qty", NumberUtils.add(lbInfo.getNumeric("wp_flow_qty"), reportWorkQty));
					upLbParam.setObject("wp_pass_qty", NumberUtils.add(lbInfo.getNumeric("wp_pass_qty"), lbwpPassQty));
				}else{
					upLbParam.setObject("wp_flow_qty", BigDecimal.ZERO);
					upLbParam.setObject("wp_pass_qty", BigDecimal.ZERO);
				}

				//最后一道工序且已流转时，标记工序已完工[is_wp_cmp字段]
				if(wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp")) && upLbParam.getInt("wp_flow_stat") == 1) {
					// is_wp_cmp is also set on lbInfo, but createMoSin reloads the label and reads
					// the stored value.
					upLbParam.setObject("is_wp_cmp", "y");
					lbInfo.setString("is_wp_cmp", "y");
				}

				// The bad quantity leaves the label. Example: lb_qty 100, iw 10 split off to leave
				// 90, then bad 20 leaves 70.
				if(NumberUtils.greater(lbwpBadQty,BigDecimal.ZERO)) {
					BigDecimal subQty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"),lbwpBadQty);
					upLbParam.setNumeric("lb_qty", subQty);
				}
				upLbParam.setObject("wp_rs", 1);
				upLbParam.setObject("cur_wvalue", null);
				// 非返修投产且作业点要求重新分批时，清空批次组
				if (!"y".equals(lbInfo.getString("isrp_tpwp")) && wpInfo.existsAndNotEmpty("is_rex_bat") && "y".equals(wpInfo.getString("is_rex_bat"))) {
					upLbParam.setObject("lb_grp", null);
				}
				updateOldLb(lbContext, upLbParam);

				//生成良品与不良批次关联关系
				if (NumberUtils.greater(lbwpBadQty,BigDecimal.ZERO)){
					// A positive bad quantity writes its own process record first, so createRpInfo
					// can link the repair order to rp_lbwp_id.
					createRpMoLbwp(lbContext);
					//维护返修信息记录记录批次数量
					createRpInfo(lbContext,moInfo,wpInfo,lbInfo);
				}


			}
		}

		//生成批次特性属性
		createLbTpAttr(lbContext);

		//报工打印旧批次标签数据
		if(lbReportPrams.existsAndNotEmpty("print_old") && "y".equals(lbReportPrams.getString("print_old"))){
			//拼装需要打印的批次的数据
			DataRow newLbs = selMoLbInfo(lbInfo);
			// When print_old is y, the reloaded label is appended to print_list on lbReportPrams,
			// which is created on first use.
			DataTable table = null;
			if (lbReportPrams.notExists("print_list")){
				table = new DataTable();
			}else {
				table =lbReportPrams.getObject("print_list",DataTable.class);
			}
			table.add((DataRowImpl)newLbs);
			lbReportPrams.setObject("print_list",table);
		}
	}

	private void createLbTpAttr(DataRow lbReportPrams) {
		// Does nothing without a non-empty mes_mo_lb_tp_attr_list. Each entry becomes a
		// mes_mo_lb_tp_attr row tied to the process record, with attr_src and attr_mode 0, and all
		// rows go in as one batch.
		if (lbReportPrams.notExistsOrIsNull("mes_mo_lb_tp_attr_list")){
			return;
		}

		DataTable mesMoLbTpAttrList = lbReportPrams.getObject("mes_mo_lb_tp_attr_list",DataTable.class);
		if (mesMoLbTpAttrList.isEmpty()){
			return;
		}


		DataRow moInfo = lbReportPrams.getObject("mo_info",DataRow.class);

		DataRow wpInfo = lbReportPrams.getObject("wp_info",DataRow.class);

		DataRow lbInfo  = lbReportPrams.getObject("lb_info",DataRow.class);

		DataRow moLbwpInfo = lbReportPrams.getObject("mo_lb_wp_info",DataRow.class);

		List<DataRow> listRows = new ArrayList<>();

		for(int i = 0; i < mesMoLbTpAttrList.size(); i++){
			DataRow row = mesMoLbTpAttrList.get(i);
			DataRow param = new DataRowImpl();
			// mes_mo_lb_tp_attr_id
			param.setObject("lb_tp_attr_id",uuidHelper.next());
			//机构
			param.setObject("org_code",moInfo.getString("org_code"));
			//批次ID
			param.setObject("lbwp_id",moLbwpInfo.getString("lbwp_id"));
			//工单工序ID
			param.setObject("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
			//产品号
			param.setObject("mo_code",moInfo.getString("mo_code"));
			//批号
			param.setObject("lb_code",lbInfo.getString("lb_code"));
			//作业点
			param.setObject("wp_code",wpInfo.getString("wp_code"));
			//特性类型
			param.setObject("tp_attr_type",row.getObject("tp_attr_type"));
			//特性标准
			param.setObject("tp_attr_std",row.getObject("tp_attr_std"));
			//特性代码
			param.setObject("tp_attr_code",row.getObject("tp_attr_code"));
			//特性名称
			param.setObject("tp_attr_name",row.getObject("tp_attr_name"));
			//特性值
			param.setObject("tp_attr_value",row.getObject("tp_attr_value"));
			//单位
			param.setObject("unit",row.getObject("unit"));
			//特性结果
			param.setObject("tp_attr_rs",row.getObject("tp_attr_rs"));
			//特性来源
			param.setObject("attr_src",0);
			//特性模式
			param.setObject("attr_mode",0);
			//备注
			param.setObject("remark",row.getObject("remark"));

			listRows.add(param);
		}
		masterDaoHelper.insertTable("mes_mo_lb_tp_attr",listRows);

	}

	private DataRow selMoTpMasInfo(DataRow moInfo){

        // Looks up the order template row by org, order and tp_code, with check type 1L.
        DataRow moTpParam = new DataRowImpl();
        moTpParam.setString("org_code", moInfo.getString("org_code"));
        moTpParam.setString("mo_code",moInfo.getString("mo_code"));//制令单
        moTpParam.setString("tp_code",moInfo.getString("tp_code"));//型号
        DataRow moTpMasRow = checkHelper.checkData("bs_mo_tp_mas", moTpParam, 1L);

        return moTpMasRow;
    }

	private DataRow splitLb(DataRow params, DataRow lbReportPrams,int splitLbType) {
		/**
		 * 根据拆分批次加工单位创建新批次
		 * @param params 原始批次 批次拆分数量
		 */

		DataRow moInfo = lbReportPrams.getObject("mo_info", DataRow.class);
		DataRow lbInfo = lbReportPrams.getObject("lb_info", DataRow.class);
		// The split parameters use a-prefixed keys, an empty child-bind table and mes_split_type
		// 1; checkSplitLb must succeed before saveSplitLb runs.
		DataRow splitParams = new DataRowImpl();

		splitParams.setString("aorg_code",params.getString("org_code"));
		splitParams.setString("asplit_lb_code",params.getString("lb_code"));
		splitParams.setObject("asplit_qty",params.getNumeric("split_qty"));
		splitParams.setObject("amo_code",params.getString("mo_code"));
		DataTable dataTable = new DataTable();
		splitParams.setObject("ds_chlid_split_bind",dataTable);
		splitParams.setInt("mes_split_type",1);

		//11.3 拆分检查
		masMoLbMsService.checkSplitLb(splitParams);

		//11.4 拆分保存
		masMoLbMsService.saveSplitLb(splitParams);
		// saveSplitLb leaves its result on the same parameter row under row, and rs_new_lb there
		// names the new label.
		DataRow splitResultRow= splitParams.getObject("row",DataRow.class);

		String newLbStr = splitResultRow.getString("rs_new_lb");
		DataRow newLbParams = new DataRowImpl();
		newLbParams.setString("org_code",moInfo.getString("org_code"));
		newLbParams.setString("mo_code",moInfo.getString("mo_code"));
		newLbParams.setString("lb_code",newLbStr);
		// The new label is loaded in the context's order, and createLbSplitRecord then records the
		// split against the current process record.
		DataRow newLbRow=  checkHelper.checkData("mes_mo_lb",newLbParams, 262145L);

		// 在批次拆分记录表[mas_mo_lbwp_split]记录拆分信息
		createLbSplitRecord(lbInfo,newLbRow,splitLbType,lbReportPrams);

		return newLbRow;
	}

	/**

	 * 创建批次拆分记录
	 * @param oldLbInfo 原批次数据
	 * @param newLbInfo 新批次数据
	 */
	private void createLbSplitRecord(DataRow oldLbInfo,DataRow newLbInfo,int splitLbType, DataRow lbReportPrams) {
		// Writes one mas_mo_lbwp_split row for the current process record, with the request's
		// quantities and wp_rs 1 when pass is positive, else 0. The split type chooses the column
		// for the new label: 1 iw_lb_code, 2 pw_lb_code, 3 qc_lb_code, 4 bad_lb_code; other values
		// fill none.
		DataRow moLbwpInfo = lbReportPrams.getObject("mo_lb_wp_info",DataRow.class);
		DataRow param = new DataRowImpl();
		param.setObject("lbwp_split_id",uuidHelper.next());
		//批次工序ID
		param.setObject("lbwp_id",moLbwpInfo.getString("lbwp_id"));
		//原始批号
		param.setObject("lb_code",oldLbInfo.getString("lb_code"));
		//良品结果,良品为1，不良为0
		if(NumberUtils.greater(lbReportPrams.getNumeric("lbwp_pass_qty"), BigDecimal.ZERO)) {
			param.setInt("wp_rs",1);
		}else{
			param.setInt("wp_rs",0);
		}
		//归类不良代码
		param.setObject("qctp_code",null);
		//不良代码
		param.setObject("cl_code",null);
		//良品数量
		param.setObject("lbwp_pass_qty",lbReportPrams.getNumeric("lbwp_pass_qty"));
		//投入数量
		param.setObject("lbwp_iw_qty",lbReportPrams.getNumeric("lbwp_iw_qty"));
		//流出 | 良品流出
		param.setObject("lbwp_pw_qty",lbReportPrams.getNumeric("lbwp_pw_qty"));
		//报废数量
		param.setObject("lbwp_bad_qty",lbReportPrams.getNumeric("lbwp_bad_qty"));
		if (splitLbType == 1){
			//	//新的良品批次
			//	1良品拆分
			param.setObject("iw_lb_code",newLbInfo.getString("lb_code"));
		}else if (splitLbType == 2) {
			//新的不良品批次
			param.setObject("pw_lb_code",newLbInfo.getString("lb_code"));
		}else if (splitLbType == 3) {
			//新的qc批次
			param.setObject("qc_lb_code",newLbInfo.getString("lb_code"));
		}else if (splitLbType == 4){
			//不良拆分
			param.setObject("bad_lb_code",newLbInfo.getString("lb_code"));
		}

		masterDaoHelper.insertTable("mas_mo_lbwp_split",param);

	}

	/**
	 * 报废-更新新批次信息
	 */
	@SuppressWarnings("deprecation")
	private void updateNewLbByScrap(DataRow workContext, DataRow newlb, int scrapType, DataRow lbReportPrams) {
		// Brings a split-off label to a finished scrap state. A missing mes_mo_lb_mas row is
		// inserted with defaults and re-read. The label is bound to the current process record
		// with is_split_lb y, ng_judge_type 3 and wp_rs 0, and its progress row gets the scrap
		// type, lb_stat 2, wp_flow_stat 1 and zero quantities.
		DataRow lbInfo = workContext.getObject("lb_info", DataRow.class);
		DataRow moInfo = workContext.getObject("mo_info", DataRow.class);
		DataRow wpInfo = workContext.getObject("wp_info", DataRow.class);
		DataRow wuInfo = workContext.getObject("wu_info", DataRow.class);
		DataRow moLbwpInfo = workContext.getObject("mo_lb_wp_info", DataRow.class);

		DataRow newLbParams = new DataRowImpl();
		newLbParams.setString("org_code", moInfo.getString("org_code"));
		newLbParams.setString("mo_code", moInfo.getString("mo_code"));
		newLbParams.setString("lb_code", newlb.getString("lb_code"));
		DataRow newlbRow = checkHelper.checkData("mes_mo_lb", newLbParams, 1L);
		DataRow newLbMasRow = checkHelper.checkData("mes_mo_lb_mas", newLbParams, 0L);
		if (newLbMasRow == null) {
			DataRow lbMasAddParams = new DataRowImpl();
			lbMasAddParams.setObject("org_code", newlbRow.getString("org_code"));
			lbMasAddParams.setObject("mo_code", newlbRow.getString("mo_code"));
			lbMasAddParams.setObject("lb_code", newlbRow.getString("lb_code"));
			lbMasAddParams.setObject("wp_pass_qty", BigDecimal.ZERO);
			lbMasAddParams.setObject("lb_is_out", "n");
			lbMasAddParams.setObject("isrp_tpwp", "n");
			lbMasAddParams.setObject("wp_flow_stat", 0);
			masterDaoHelper.insertTable("mes_mo_lb_mas", lbMasAddParams);
			newLbMasRow = checkHelper.checkData("mes_mo_lb_mas", newLbParams, 0L);
		}

		//mes_mo_lb 更新数据
		DataRow lbParam = DataRowImpl.create();
		lbParam.setObject("lbwp_id", moLbwpInfo.getString("lbwp_id"));
		lbParam.setObject("is_split_lb", "y");
		lbParam.setObject("ng_judge_type", 3);
		lbParam.setObject("wp_rs", 0);
		lbParam.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
		// Labels with isrp_tpwp y use wpInfo's lb_tpwp_id, others use mo_tpwp_id; updateOldLb,
		// addMasMoLbLack and updateMoLbWhenFinalRsIsUnknown use the same rule.
		if (lbInfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp"))) {
			lbParam.setObject("mo_tpwp_id", wpInfo.getString("lb_tpwp_id"));
		} else {
			lbParam.setObject("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		}
		if (wuInfo != null) {
			lbParam.setObject("wu_code", wuInfo.getString("wu_code"));
		}
		lbParam.setObject("next_mo_tpwp_id", null);
		lbParam.setObject("cur_wvalue", null);
		lbParam.setObject("lb_grp", null);
		BsUtils.setOldColumnCodeAndValueFromRow(lbParam, newlbRow, new String[]{"org_code", "mo_code", "lb_code", "lbwp_id", "is_split_lb", "ng_judge_type", "wp_rs", "lbwp_pedate", "mo_tpwp_id", "wu_code", "next_mo_tpwp_id", "cur_wvalue", "lb_grp"});
		masterDaoHelper.updateTable("mes_mo_lb", lbParam);

		//mes_mo_lb_mas 更新数据
		DataRow lbMasParam = DataRowImpl.create();
		lbMasParam.setObject("isrp_tpwp", "n");
		lbMasParam.setObject("rp_code", null);
		lbMasParam.setObject("scrap_type", scrapType);
		lbMasParam.setObject("lb_stat", 2);
		lbMasParam.setObject("wp_flow_stat", 1);
		lbMasParam.setObject("wp_flow_qty", BigDecimal.ZERO);
		lbMasParam.setObject("wp_pass_qty", BigDecimal.ZERO);
		// Process kind 2 sets heat_code, with dev_code as fallback, and heat_lotno from the
		// context.
		if (wpInfo.existsAndNotNull("wp_kind") && wpInfo.getInt("wp_kind") == 2) {
			//若未输熔炼标识，则熔炼标识为设备号
			if (workContext.existsAndNotEmpty("heat_code")) {
				lbMasParam.setObject("heat_code", workContext.getString("heat_code"));
			} else if (workContext.existsAndNotEmpty("dev_code")) {
				lbMasParam.setObject("heat_code", workContext.getString("dev_code"));
			} else {
				lbMasParam.setObject("heat_code", null);
			}
			//熔炼批号
			if (workContext.existsAndNotEmpty("heat_lotno")) {
				lbMasParam.setObject("heat_lotno", workContext.getString("heat_lotno"));
			} else {
				lbMasParam.setObject("heat_lotno", null);
			}
		}
		BsUtils.setOldColumnCodeAndValueFromRow(lbMasParam, newLbMasRow, new String[]{"org_code", "mo_code", "lb_code", "isrp_tpwp", "rp_code", "scrap_type", "lb_stat", "wp_flow_stat", "wp_flow_qty", "wp_pass_qty", "heat_code", "heat_lotno"});
		masterDaoHelper.updateTable("mes_mo_lb_mas", lbMasParam);

		// When print_bad is y, the reloaded new label is appended to print_list.
		if (lbReportPrams.existsAndNotEmpty("print_bad") && "y".equals(lbReportPrams.getString("print_bad"))) {
			//BAD标签打印
			DataRow newlbs = checkHelper.checkData("mes_mo_lb", newLbParams, 1L);
			DataTable table;
			if (lbReportPrams.notExists("print_list")) {
				table = new DataTable();
			} else {
				table = lbReportPrams.getObject("print_list", DataTable.class);
			}
			table.add((DataRowImpl) newlbs);
			lbReportPrams.setObject("print_list", table);
		}
	}

	/**
	 * 更新旧批次信息
	 */
	private void updateOldLb(DataRow lbReportPrams, DataRow upLbParams) {
		// Applies upLbParams to the original label, which is reloaded first so that the old_
		// values are current.
		DataRow moLbwpInfo = lbReportPrams.getObject("mo_lb_wp_info", DataRow.class);
		DataRow wpInfo = lbReportPrams.getObject("wp_info", DataRow.class);
		DataRow lbInfoO = lbReportPrams.getObject("lb_info", DataRow.class);
		DataRow lbInfo = selMoLbInfo(lbInfoO);

		//mes_mo_lb 更新数据
		DataRow lbParam = new DataRowImpl();
		// cur_wvalue and lb_grp are copied whenever the key exists, null included, so callers
		// clear them by setting null; the other columns go through copyNotBlankValue.
		BsUtils.copyNotBlankValue(upLbParams, lbParam, new String[]{"lb_qty", "ng_judge_type", "wp_rs", "wu_code", "dev_code", "is_wp_cmp"});
		if (upLbParams.exists("cur_wvalue")) {
			lbParam.setObject("cur_wvalue", upLbParams.getObject("cur_wvalue"));
		}
		if (upLbParams.exists("lb_grp")) {
			lbParam.setObject("lb_grp", upLbParams.getObject("lb_grp"));
		}

		lbParam.setObject("lbwp_id", moLbwpInfo.getString("lbwp_id"));
		if (lbInfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp"))) {
			lbParam.setObject("mo_tpwp_id", wpInfo.getString("lb_tpwp_id"));
		} else {
			lbParam.setObject("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		}
		if (lbReportPrams.existsAndNotNull("wu_info")) {
			DataRow wuInfo = lbReportPrams.getObject("wu_info", DataRow.class);
			lbParam.setObject("wu_code", wuInfo.getString("wu_code"));
		}
		if (lbReportPrams.existsAndNotNull("dev_info")) {
			DataRow devInfo = lbReportPrams.getObject("dev_info", DataRow.class);
			lbParam.setObject("dev_code", devInfo.getString("dev_code"));
		}
		// 若 工位工序变化则 更新进站时间
		if (!lbInfo.getString("mo_tpwp_id").equals(lbParam.getString("mo_tpwp_id"))) {
			// The start time resets only when the label changes process. The end time is set to
			// server time, and report type 9 overrides both times from wpInfo.
			lbParam.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());
		}
		lbParam.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
		//报工类型为9时，进出站时间取工序信息中的时间
		if (lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9) {
			lbParam.setDate("lbwp_pbdate", wpInfo.getDate("lbwp_pbdate"));
			lbParam.setDate("lbwp_pedate", wpInfo.getDate("lbwp_pedate"));
		}
		lbParam.setObject("next_mo_tpwp_id", null);
		BsUtils.setOldColumnCodeAndValueFromRow(lbParam, lbInfo, new String[]{"org_code", "mo_code", "lb_code", "lb_qty", "ng_judge_type", "wp_rs", "lbwp_id", "mo_tpwp_id", "wu_code", "dev_code", "lbwp_pbdate", "lbwp_pedate", "next_mo_tpwp_id", "cur_wvalue", "lb_grp", "is_wp_cmp"});
		masterDaoHelper.updateTable("mes_mo_lb", lbParam);
		// The local reload keeps the new quantity; it is separate from the context's lb_info.
		if (lbParam.existsAndNotNull("lb_qty")) {
			lbInfo.setNumeric("lb_qty", lbParam.getNumeric("lb_qty"));
		}

		//mes_mo_lb_mas 更新数据
		DataRow lbMasParam = DataRowImpl.create();
		// Progress columns follow the same copy rule, and heat data is set for process kind 2.
		BsUtils.copyNotBlankValue(upLbParams, lbMasParam, new String[]{"scrap_type", "lb_stat", "isrp_tpwp", "rp_code", "wp_flow_stat", "wp_flow_qty", "wp_pass_qty"});
		if (wpInfo.existsAndNotNull("wp_kind") && wpInfo.getInt("wp_kind") == 2) {
			//若未输熔炼标识，则熔炼标识为设备号
			if (lbReportPrams.existsAndNotEmpty("heat_code")) {
				lbMasParam.setObject("heat_code", lbReportPrams.getString("heat_code"));
			} else if (lbReportPrams.existsAndNotEmpty("dev_code")) {
				lbMasParam.setObject("heat_code", lbReportPrams.getString("dev_code"));
			} else {
				lbMasParam.setObject("heat_code", null);
			}
			//熔炼批号
			if (lbReportPrams.existsAndNotEmpty("heat_lotno")) {
				lbMasParam.setObject("heat_lotno", lbReportPrams.getString("heat_lotno"));
			} else {
				lbMasParam.setObject("heat_lotno", null);
			}
		}
		BsUtils.setOldColumnCodeAndValueFromRow(lbMasParam, lbInfo, new String[]{"org_code", "mo_code", "lb_code", "scrap_type", "lb_stat", "isrp_tpwp", "rp_code", "wp_flow_stat", "wp_flow_qty", "wp_pass_qty", "heat_code", "heat_lotno"});
		masterDaoHelper.updateTable("mes_mo_lb_mas", lbMasParam);
	}

	/**
	 * 根据批次工序号,工位，获取 bs_mo_prog_wp 信息
	 */
	public DataRow getWpProg(DataRow moInfo, DataRow wpInfo, String wuCode) {
		// Delegates the progress-row lookup, by wu when one is given, to the scan-check service.
		DataRow bsMoProgWpDataRow = masLbScanCheckService.getWpProg(moInfo, wpInfo, wuCode);
		return bsMoProgWpDataRow;
	}

	private void checkWpProgQty(DataRow moInfo, DataRow wpInfo, DataRow wpProg, DataRow lbInfo) {

		/**
		 * 查询工序在工工序中批次在（mo号、工序）工序在制批次批量
		 */
		BigDecimal usedQty = BigDecimal.ZERO;
		// usedQty is the remaining quantity (lb_qty minus wp_pass_qty) of the other labels with
		// lb_stat 1 on this order process.
		DataRow usedParam = new DataRowImpl();
		usedParam.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		usedParam.setString("lb_code", lbInfo.getString("lb_code"));
		String usedSql = "select sum(lb.lb_qty-m.wp_pass_qty) used_qty from mes_mo_lb lb \n"
				+ "join mes_mo_lb_mas m on lb.org_code =m.org_code and lb.lb_code =m.lb_code and lb.mo_code =m.mo_code \n"
				+ "join mes_mo_lbwp_sub s on s.lbwp_id =lb.lbwp_id \n"
				+ "where lb.mo_tpwp_id =:mo_tpwp_id and m.lb_stat =1 and lb.lb_code <>:lb_code\n";
		DataRow usedQtyRow = masterDaoHelper.selectOne(usedSql, usedParam);
		if (usedQtyRow != null && usedQtyRow.existsAndNotNull("used_qty")) {
			usedQty = usedQtyRow.getNumeric("used_qty");
		}
		/**
		 *获取工序总批量
		 */
		BigDecimal wpTqty = BigDecimal.ZERO;
		// Totals cached by lbCommonCheck are reused, and a zero means recompute and cache again.
		if (wpInfo.existsAndNotNull("wp_total_pqty")) {
			wpTqty = wpInfo.getNumeric("wp_total_pqty");
		}
		if (NumberUtils.equal(wpTqty, BigDecimal.ZERO)) {
			String wpTotalTqtySql = "select sum(wp_tqty) wp_tqty from bs_mo_prog_wp\n"
					+ " where mo_tpwp_id =:mo_tpwp_id and is_cancel ='n'\n";
			DataRow tQtyRow = masterDaoHelper.selectOne(wpTotalTqtySql, wpInfo);
			if (tQtyRow != null && tQtyRow.existsAndNotNull("wp_tqty")) {
				wpTqty = tQtyRow.getNumeric("wp_tqty");
			}
			wpInfo.setNumeric("wp_total_pqty", wpTqty);
		}
		BigDecimal wpQuantityLimit = BigDecimal.ZERO;
		if (wpInfo.existsAndNotNull("wp_quantity_limit")) {
			wpQuantityLimit = wpInfo.getNumeric("wp_quantity_limit");
		}
		/**
		 * 获取工序限制批量
		 */
		if (NumberUtils.equal(wpQuantityLimit, BigDecimal.ZERO)) {
			BigDecimal pQty = moInfo.getNumeric("p_qty");
			DataRow param = DataRowImpl.create();
			param.setString("org_code", moInfo.getString("org_code"));
			param.setString("phase_code", moInfo.getString("phase_code"));
			param.setNumeric("p_qty", pQty);
			wpQuantityLimit = masReportWorkPublicFunService.getMaxPqty(param);
			wpInfo.setNumeric("wp_quantity_limit", wpQuantityLimit);
		}

		BigDecimal qty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
		// Expected quantity is the process total plus used plus this label's remaining. Example:
		// 500 + 200 + 100 = 800 against a limit of 750 throws mas.msg.0732; a limit of 0 disables
		// the check.
		BigDecimal wpEptQty = NumberUtils.add(new BigDecimal[]{wpTqty, usedQty, qty});

		if (wpEptQty != null && wpQuantityLimit != null && NumberUtils.greater(wpQuantityLimit, BigDecimal.ZERO) && NumberUtils.greater(wpEptQty, wpQuantityLimit)) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0732", new Object[]{wpInfo.getString("wp_code"), wpEptQty, wpQuantityLimit}));
		}

	}

	/**
	 * 开工时更新工单进度及工序进度的开始时间
	 */
	public void updateMoWpProgWhenStartWork(DataRow lbInfo, DataRow moInfo, DataRow wpInfo, String wuCode) {
		// Sets start dates once: fw_bdate for the first process and lw_bdate for the last, on the
		// highest-seq order progress row, and wp_tbdate on the process progress row. Dates already
		// set stay, and isrp_tpwp labels change nothing.
		if ("y".equals(lbInfo.getString("isrp_tpwp"))) {
			return; //替代工序
		}
		// One server time is read and used for every update in this method.
		Date curDate = masterDaoHelper.getServerDateTime();
		//更新工位工序 计划记录 实际投产日期 wp_tbdate
		//wpInfo 添加字段 is_first_wp is_last_wp
		searchWpFlag(lbInfo, wpInfo);
		String proSql = "select * from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc";
		//按 seq 倒序，取最后一条 bs_mo_prog 记录
		DataTable bsMoProgDbTable = masterDaoHelper.select(proSql, moInfo);
		DataRow proInfo = bsMoProgDbTable.get(0);
		if (null != proInfo) {
			if ("y".equals(wpInfo.getString("is_first_wp")) && proInfo.existsAndIsEmpty("fw_bdate")) {
				DataRow upParam = new DataRowImpl();
				upParam.setObject("fw_bdate", curDate);
				upParam.setObject("old_fw_bdate", proInfo.getObject("fw_bdate"));
				upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
				upParam.setObject("old_org_code", proInfo.getObject("org_code"));
				upParam.setObject("old_seq", proInfo.getObject("seq"));
				masterDaoHelper.updateTable("bs_mo_prog", upParam);
			}
			if ("y".equals(wpInfo.getString("is_last_wp")) && proInfo.existsAndIsEmpty("lw_bdate")) {
				DataRow upParam = new DataRowImpl();
				upParam.setObject("lw_bdate", curDate);
				upParam.setObject("old_lw_bdate", proInfo.getObject("lw_bdate"));
				upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
				upParam.setObject("old_org_code", proInfo.getObject("org_code"));
				upParam.setObject("old_seq", proInfo.getObject("seq"));
				masterDaoHelper.updateTable("bs_mo_prog", upParam);
			}
		}
		DataRow proWpInfo = getWpProg(moInfo, wpInfo, wuCode);
		if (null != proWpInfo && proWpInfo.existsAndIsEmpty("wp_tbdate")) {
			DataRow upParam = new DataRowImpl();
			upParam.setObject("wp_tbdate", curDate);
			upParam.setObject("old_wp_tbdate", proWpInfo.getObject("wp_tbdate"));
			upParam.setObject("old_mo_code", proWpInfo.getObject("mo_code"));
			upParam.setObject("old_org_code", proWpInfo.getObject("org_code"));
			upParam.setObject("old_mo_tpwp_id", proWpInfo.getObject("mo_tpwp_id"));
			upParam.setObject("old_seq", proWpInfo.getObject("seq"));
			masterDaoHelper.updateTable("bs_mo_prog_wp", upParam);
		}
	}

	/**
	 * 添加缺片数量
	 *
	 * @param params  org_code,lack_qty,mo_lb_wp_info
	 */
	private void addMasMoLbLack(DataRow params, DataRow wpInfo, DataRow lbInfo) {
		// Called after saveLbData has shrunk the label, so src_lb_qty adds the lack back. Example:
		// lb_qty 95 with lack 5 gives 100. lack_qty and org_code come from the context.
		DataRow lackParams = DataRowImpl.create();
		lackParams.setObject("org_code", params.getString("org_code"));
		DataRow codeParams = new DataRowImpl();
		codeParams.setString("org_code", params.getString("org_code"));
		codeParams.setString("dn_rule_code", "MAS_LB_LACK_CODE");
		// The lack code comes from rule MAS_LB_LACK_CODE.
		String code = bsService.createCode(codeParams);
		lackParams.setObject("lb_lack_code", code);

		lackParams.setObject("lb_code", lbInfo.getString("lb_code"));
		lackParams.setObject("mo_code", lbInfo.getString("mo_code"));
		lackParams.setObject("wp_code", wpInfo.getString("wp_code"));
		if (lbInfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp"))) {
			lackParams.setObject("mo_tpwp_id", wpInfo.getString("lb_tpwp_id"));
		} else {
			lackParams.setObject("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		}

		lackParams.setObject("src_lb_qty", NumberUtils.add(lbInfo.getNumeric("lb_qty"), params.getNumeric("lack_qty")));
		lackParams.setObject("lack_qty", params.getNumeric("lack_qty"));
		//取该批次在其他工序上最近的一条工序记录
		String sql = "select mes_mo_lbwp_sub.mo_tpwp_id ,mes_mo_lbwp_sub.wp_code ,mes_mo_lbwp_sub.created_by  from mes_mo_lbwp_sub\n"
				+ "left join mes_mo_lb_mas on mes_mo_lbwp_sub.lb_code =mes_mo_lb_mas.lb_code \n" +
				"and mes_mo_lbwp_sub.mo_code =mes_mo_lb_mas.mo_code and mes_mo_lbwp_sub.org_code =mes_mo_lb_mas.org_code \n"
				+ "where mes_mo_lbwp_sub.mo_code =:mo_code and mes_mo_lbwp_sub.lb_code =:lb_code and mes_mo_lbwp_sub.org_code =:org_code and \n"
				+ "mes_mo_lbwp_sub.wp_code <>:wp_code \n"
				+ "and ((mes_mo_lb_mas.rp_code is null and mes_mo_lb_mas.rp_code is null)\n"
				+ "or (mes_mo_lb_mas.rp_code is not null and mes_mo_lb_mas.rp_code= mes_mo_lb_mas.rp_code))\n"
				+ "order by mes_mo_lbwp_sub.created_date desc\n";
		DataRow p = new DataRowImpl();
		p.setString("org_code", lbInfo.getString("org_code"));
		p.setString("mo_code", lbInfo.getString("mo_code"));
		p.setString("lb_code", lbInfo.getString("lb_code"));
		p.setString("wp_code", wpInfo.getString("wp_code"));
		// The newest sub record of the label on another process supplies the lack process, its id
		// and user; without one, the current process and user are used.
		DataRow lbwpOneRow = masterDaoHelper.selectOne(sql, p);
		lackParams.setObject("lack_mo_tpwp_id", lbwpOneRow != null ? lbwpOneRow.getString("mo_tpwp_id") : lackParams.getString("mo_tpwp_id"));
		lackParams.setObject("lack_wp_code", lbwpOneRow != null ? lbwpOneRow.getString("wp_code") : wpInfo.getString("wp_code"));
		lackParams.setObject("lack_user_code", lbwpOneRow != null ? lbwpOneRow.getString("created_by") : requestHelper.getUser().getUserCode());
		lackParams.setObject("lack_sure_stat", 1);
		// ref_code links to the current process record when mo_lb_wp_info exists.
		if (params.existsAndNotNull("mo_lb_wp_info")) {
			DataRow moLbWpInfo = params.getObject("mo_lb_wp_info", DataRow.class);
			lackParams.setObject("ref_code", moLbWpInfo.getString("lbwp_id"));
		}
		lackParams.setObject("lack_source", 2);
		masterDaoHelper.insertTable("mas_mo_lb_lack", lackParams);
	}

    /**
     * 更新批次条码内容,工单条码表为wp_rs=99
     */
    private void updateMoLbWhenFinalRsIsUnknown(DataRow lbReportPrams, DataRow wpInfo,
                                                DataRow lbInfo) {
        DataRow moLbwpInfo = lbReportPrams.getObject(
                "mo_lb_wp_info", DataRow.class);
        // Marks the label wp_rs 99, binds it to the current process record and process, sets
        // is_wp_cmp n, and copies lbwp_cur_wvalue into cur_wvalue when present. The start time
        // resets only on a process change.
        DataRow upLbP = new DataRowImpl();
        upLbP.setObject("lbwp_id", moLbwpInfo.getString("lbwp_id"));
        upLbP.setObject("wp_rs", 99);
        if (lbInfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp"))) {
            upLbP.setObject("mo_tpwp_id", wpInfo.getString("lb_tpwp_id"));
        } else {
            upLbP.setObject("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        }
        if (!lbInfo.getString("mo_tpwp_id").equals(upLbP.getString("mo_tpwp_id"))) {
            upLbP.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());
        }
        upLbP.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
        upLbP.setObject("is_wp_cmp", "n");
        if (lbInfo.existsAndNotEmpty("lbwp_cur_wvalue")) {
            upLbP.setObject("cur_wvalue", lbInfo.getString("lbwp_cur_wvalue"));
        }
        BsUtils.setOldColumnCodeAndValueFromRow(
                upLbP,
                lbInfo,
                new String[]{"org_code", "mo_code", "lb_code", "lbwp_id", "wp_rs",
                        "mo_tpwp_id", "lbwp_pbdate", "lbwp_pedate", "is_wp_cmp",

                        "cur_wvalue"});
        masterDaoHelper.updateTable("mes_mo_lb", upLbP);

        // The progress row goes back to lb_stat 0 and wp_flow_stat 0 with zero flow and pass
        // quantities.
        DataRow upLbMasParams = new DataRowImpl();
        upLbMasParams.setObject("lb_stat", 0);
        upLbMasParams.setObject("wp_flow_stat", 0);
        upLbMasParams.setObject("wp_flow_qty", BigDecimal.ZERO);
        upLbMasParams.setObject("wp_pass_qty", BigDecimal.ZERO);
        BsUtils.setOldColumnCodeAndValueFromRow(
                upLbMasParams,
                lbInfo,
                new String[]{"org_code", "mo_code", "lb_code",

                        "lb_stat", "wp_flow_stat", "wp_flow_qty", "wp_pass_qty"});
        masterDaoHelper.updateTable("mes_mo_lb_mas", upLbMasParams);

    }

    /**
     * 条码撤销工步
     */
    private void lbRevoke(DataRow lbReportPrams, DataRow lbInfo) {
        DataRow wpInfo = lbReportPrams.getObject(
                "wp_info", DataRow.class);
        // rp_info is the label's repair order header when it has rp_code, else null. The revoke
        // context is a copy of the report context with revoke_wp_code set and cur_lbs holding only
        // this label.
        DataRow masRpHd = null;
        if (lbInfo.existsAndNotEmpty("rp_code")) {
            masRpHd = checkHelper.checkData("mas_rp_hd", lbInfo, 1L);
        }

        DataRow revoke = new DataRowImpl();
        revoke.addAll(lbReportPrams);
        revoke.setString("revoke_wp_code", wpInfo.getString("wp_code"));
        revoke.setObject("rp_info", masRpHd);
        DataTable table = new DataTable();
        table.add((DataRowImpl) lbInfo);
        revoke.setObject("cur_lbs", table);
        masRevokeWpScanService.submitLb(revoke);
    }

    /**
     * 获取同一批次组中的其他条码,并校验其与当前条码状态一致
     *
     * @return 同批次组的条码列表,不做批量报工或无其他条码时为null
     */
    public DataTable getBatLbList(DataRow lbReportPrams) {
        // Requires is_wp_out, mo_info and lb_info. wp_code on lbInfo is filled from the label's
        // order process, or set to null when absent, before group members are compared.
        checkHelper.checkParams(lbReportPrams, new String[]{"is_wp_out", "mo_info", "lb_info"},
                3L);
        DataRow lbInfo = lbReportPrams.getObject("lb_info", DataRow.class);
        DataRow moInfo = lbReportPrams.getObject("mo_info", DataRow.class);
        if (lbInfo.notExists("wp_code")) {
            lbInfo.setString("wp_code", null);
        }

        if (lbInfo.existsAndNotEmpty("mo_tpwp_id")) {
            String tpwpSql = "select wp_code from bs_mo_tpwp where mo_tpwp_id=:mo_tpwp_id ";
            DataRow tpwpRow = masterDaoHelper.selectOne(tpwpSql, lbInfo);
            if (tpwpRow != null) {
                lbInfo.setString("wp_code", tpwpRow.getString("wp_code"));
            }
        }

        // Returns null unless is_bat_exec is set to something other than n and the label has
        // lb_grp. It also returns null when no other label of the group has wp_rs 1 or 99 and a
        // positive quantity.
        if (lbReportPrams.notExistsOrIsEmpty("is_bat_exec")
                || "n".equals(lbReportPrams.getString("is_bat_exec"))
                || lbInfo.notExistsOrIsEmpty("lb_grp")) {
            return null;
        }

        String batLbSql = "select lb.*,lm.lb_stat ,lm.wp_pass_qty ,lm.wp_flow_stat ,lm.wp_flow_qty,"
                + "t.wp_code,lm.lb_is_out\n"
                + "from mes_mo_lb lb \n"
                + "join mes_mo_lb_mas lm on lb.org_code=lm.org_code and lb.mo_code =lm.mo_code and lb.lb_code =lm.lb_code\n"
                + "left join bs_mo_tpwp t on t.mo_tpwp_id =lb.mo_tpwp_id \n"
                + "where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code <> :lb_code and lb.lb_grp=:lb_grp\n"
                + "and lb.wp_rs in (1,99) and lb.lb_qty >0\n";
        DataTable batLbList = masterDaoHelper.select(batLbSql, lbInfo);
        if (batLbList.isEmpty()) {
            return null;
        }

        //工步，报工项，锁定状态，完结状态的校验
        Iterator<DataRowImpl> iterator = batLbList.iterator();
        // Each group member must match the current label on wp_code, wp_rs, lb_stat, wp_flow_stat,
        // cur_wvalue and lb_is_out, tested in that order. The first mismatch throws, naming the
        // group, both labels and the differing column.
        while (iterator.hasNext()) {
            DataRow batLbInfo = iterator.next();
            if (!StringUtils.equals(batLbInfo.getString("wp_code"),
                    lbInfo.getString("wp_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0953",
                        new Object[]{batLbInfo.getString("lb_grp")}));
            } else if (batLbInfo.getInt("wp_rs") != lbInfo.getInt("wp_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0943",
                        new Object[]{batLbInfo.getString("lb_grp"), batLbInfo.getString("lb_code"),
                                messageHelper.get("column.wp_rs"),
                                columnMapHelper.getColumnValueName("wp_rs",
                                        batLbInfo.getInt("wp_rs")),
                                lbInfo.getString("lb_code"), messageHelper.get("column.wp_rs"),
                                columnMapHelper.getColumnValueName("wp_rs",
                                        lbInfo.getInt("wp_rs"))}));
            } else if (batLbInfo.getInt("lb_stat") != lbInfo.getInt("lb_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0943",
                        new Object[]{batLbInfo.getString("lb_grp"), batLbInfo.getString("lb_code"),
                                messageHelper.get("column.lb_stat"),
                                columnMapHelper.getColumnValueName("lb_stat",
                                        batLbInfo.getInt("lb_stat")),
                                lbInfo.getString("lb_code"), messageHelper.get("column.lb_stat"),
                                columnMapHelper.getColumnValueName("lb_stat",
                                        lbInfo.getInt("lb_stat"))}));
            } else if (batLbInfo.getInt("wp_flow_stat") != lbInfo.getInt("wp_flow_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0943",
                        new Object[]{batLbInfo.getString("lb_grp"), batLbInfo.getString("lb_code"),
                                messageHelper.get("column.wp_flow_stat"),
                                columnMapHelper.getColumnValueName("wp_flow_stat",
                                        batLbInfo.getInt("wp_flow_stat")),
                                lbInfo.getString("lb_code"), messageHelper.get("column.wp_flow_stat"),
                                columnMapHelper.getColumnValueName("wp_flow_stat",
                                        lbInfo.getInt("wp_flow_stat"))}));
            } else if (!StringUtils.equals(batLbInfo.getString("cur_wvalue"),
                    lbInfo.getString("cur_wvalue"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0943",
                        new Object[]{batLbInfo.getString("lb_grp"), batLbInfo.getString("lb_code"),
                                messageHelper.get("column.cur_wvalue"),
                                columnMapHelper.getColumnValueName("cur_wvalue",
                                        batLbInfo.getString("cur_wvalue")),
                                lbInfo.getString("lb_code"), messageHelper.get("column.cur_wvalue"),
                                columnMapHelper.getColumnValueName("cur_wvalue",
                                        lbInfo.getString("cur_wvalue"))}));
            } else if (!StringUtils.equals(batLbInfo.getString("lb_is_out"),
                    lbInfo.getString("lb_is_out"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0944",
                        new Object[]{batLbInfo.getString("lb_grp"),
                                batLbInfo.getString("lb_code")}));
            }
        }

        // These are the codes of the other group members only, since the query excluded the
        // current label.
        List<String> lbCodes = batLbList.stream().map((e) -> {
            return e.getString("lb_code");
        }).collect(Collectors.toList());

        //检查发生拉晶的条码时候为拉晶解锁
        String heatLbSql = "select h.lb_code,h.lb_uprack_stat from mas_heat_lb h where h.lb_code in (:lb_codes) and h.lb_uprack_stat=1 ";
        // Any member with lb_uprack_stat 1 in mas_heat_lb blocks the group; the message names the
        // group and that label.
        DataRow heatParams = new DataRowImpl();
        heatParams.setObject("lb_codes", lbCodes);
        DataRow heatLbRow = masterDaoHelper.selectOne(heatLbSql, heatParams);
        if (heatLbRow != null) {
            List<DataRowImpl> rowList = batLbList.stream().filter((e) -> {
                return e.getString("lb_code").equals(heatLbRow.getString("lb_code"));
            }).collect(Collectors.toList());
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0938",
                    new Object[]{rowList.get(0).getString("lb_grp"), heatLbRow.getString("lb_code"),
                            columnMapHelper.getColumnValueName("lb_uprack_stat",
                                    heatLbRow.getInt("lb_uprack_stat"))}));
        }

        //检查运输校验
        String traSql = "select lb.lb_code,tlb.tra_task_code,tlb.tra_lb_status\n"
                + "from mes_mo_lb lb \n"
                + "join bs_mo_tpwp tp on tp.mo_tpwp_id =lb.mo_tpwp_id \n"
                + "join mas_tra_lb tlb on tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code \n"
                + "join mas_tra_task mtt on mtt.mo_code =tp.mo_code and mtt.wp_code =tp.wp_code and mtt.org_code =tp.org_code and tlb.tra_task_code =mtt.tra_task_code \n"
                + "where lb.lb_code in (:lb_codes)\n"
                + "and lb.mo_code =:mo_code \n"
                + "and lb.org_code =:org_code \n"
                + "and tlb.tra_lb_status in (1,2)\n"
                + "and mtt.tra_task_status in (1,2)\n"
                + "and mtt.mas_audit_stat in (1,2)";
        // The transfer check from lbCommonCheck, applied to all members at once.
        DataRow traParams = new DataRowImpl();
        traParams.setObject("lb_codes", lbCodes);
        traParams.setString("mo_code", lbInfo.getString("mo_code"));
        traParams.setString("org_code", lbInfo.getString("org_code"));
        DataRow traInfo = masterDaoHelper.selectOne(traSql, traParams);
        if (traInfo != null) {
            List<DataRowImpl> rowList = batLbList.stream().filter((e) -> {
                return e.getString("lb_code").equals(traInfo.getString("lb_code"));
            }).collect(Collectors.toList());
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0946",
                    new Object[]{rowList.get(0).getString("lb_grp"), traInfo.getString("lb_code"),
                            traInfo.getString("tra_task_code"), columnMapHelper.getColumnValueName(
                            "tra_lb_status", traInfo.getString("tra_lb_status"))}));
        }

        //条码是否存在异常正在申请的单据
        String lbwpSql = "select a.check_stat,a.qctp_code ,a.cl_code,lb.lb_code  \n"
                + "from mes_mo_lbwp_sub a join mes_mo_lb lb on lb.lbwp_id =a.lbwp_id \n"
                + "where a.check_stat in (2,4) and lb.org_code=:org_code and lb.mo_code =:mo_code and lb.lb_code in (:lb_codes)\n";
        DataRow lbwpParams = new DataRowImpl();
        lbwpParams.setObject("lb_codes", lbCodes);
        lbwpParams.setString("mo_code", lbInfo.getString("mo_code"));
        lbwpParams.setString("org_code", lbInfo.getString("org_code"));
        // An open record with check_stat 2 is reported with its cl_code, and one with check_stat 4
        // with its status name.
        DataRow lbwpInfo = masterDaoHelper.selectOne(lbwpSql, lbwpParams);
        if (lbwpInfo != null) {
            if (lbwpInfo.getInt("check_stat") == 2) {
                List<DataRowImpl> rowList = batLbList.stream().filter((e) -> {
                    return e.getString("lb_code").equals(lbwpInfo.getString("lb_code"));
                }).collect(Collectors.toList());
                throw new BusinessException(
                        messageHelper.getAsFormat(
                                "mas.msg.0947",
                                new Object[]{rowList.get(0).getString("lb_grp"),
                                        lbwpInfo.getString("lb_code"),
                                        lbwpInfo.getString("cl_code")}));
            } else if (lbwpInfo.getInt("check_stat") == 4) {
                List<DataRowImpl> rowList = batLbList.stream().filter((e) -> {
                    return e.getString("lb_code").equals(lbwpInfo.getString("lb_code"));
                }).collect(Collectors.toList());
                throw new BusinessException(
                        messageHelper.getAsFormat(
                                "mas.msg.0948",
                                new Object[]{rowList.get(0).getString("lb_grp"),
                                        lbwpInfo.getString("lb_code"),
                                        columnMapHelper.getColumnValueName("check_stat",
                                                lbwpInfo.getInt("check_stat"))}));
            }
        }

        // Open out details are checked only when is_wp_out is n, which checkBatLb sets before
        // calling.
        if ("n".equals(lbReportPrams.getString("is_wp_out"))) {
            //条码是否存在异常出站的'未完结状态'
            String outDtSql = "select d.lb_code,d.wp_out_code,o.out_status,d.out_lb_stat\n"
                    + "from mas_wp_out_dt d \n"
                    + "join mas_wp_out o on o.wp_out_code =d.wp_out_code and o.org_code =d.org_code \n"
                    + "where d.org_code =:org_code and o.mo_code =:mo_code and d.out_lb_stat =1 and  d.lb_code in (:lb_codes)\n";
            DataRow outDtParams = new DataRowImpl();
            outDtParams.setObject("lb_codes", lbCodes);
            outDtParams.setString("mo_code", lbInfo.getString("mo_code"));
            outDtParams.setString("org_code", lbInfo.getString("org_code"));
            DataRow outDtInfo = masterDaoHelper.selectOne(outDtSql, outDtParams);
            if (outDtInfo != null) {
                List<DataRowImpl> rowList = batLbList.stream().filter((e) -> {
                    return e.getString("lb_code").equals(outDtInfo.getString("lb_code"));
                }).collect(Collectors.toList());
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0949",
                        new Object[]{rowList.get(0).getString("lb_grp"),
                                outDtInfo.getString("lb_code"), outDtInfo.getString("wp_out_code"),
                                columnMapHelper.getColumnValueName("out_lb_stat",
                                        outDtInfo.getInt("out_lb_stat"))}));
            }
        }

        // 检查报工项
        checkLbRc(lbCodes, moInfo, lbReportPrams.existsAndNotNull("wp_info")
                ? lbReportPrams.getObject("wp_info", DataRow.class) : null);

        // The returned rows carry lb_grp, wp_code, lb_stat, wp_pass_qty and lb_qty, which
        // checkBatLb uses for its quantity check.
        return batLbList;
    }

    // Validate same-batch labels against work unit, device and job detail, and check the work package quantity limit.
    private void checkBatLb(DataRow lbReportPrams, DataRow lbInfo, List<DataRow> lbList) {
        DataRow wpInfo = lbReportPrams.getObject("wp_info", DataRow.class);
        DataRow wuInfo = lbReportPrams.existsAndNotNull("wu_info") ? lbReportPrams.getObject("wu_info", DataRow.class) : null;
        DataRow devInfo = lbReportPrams.existsAndNotNull("dev_info") ? lbReportPrams.getObject("dev_info", DataRow.class) : null;
        DataRow moJobDtInfo = lbReportPrams.existsAndNotNull("mo_job_dt_info") ? lbReportPrams.getObject("mo_job_dt_info", DataRow.class) : null;
        // is_wp_out is forced to n, and a missing is_bat_exec defaults to n, before getBatLbList
        // reads them.
        lbReportPrams.setString("is_wp_out", "n");
        if (lbReportPrams.notExistsOrIsEmpty("is_bat_exec")) {
            lbReportPrams.setString("is_bat_exec", "n");
        }

        DataTable batLbList = getBatLbList(lbReportPrams);

        if (batLbList != null && !batLbList.isEmpty()) {
            for (DataRowImpl batLbInfo : batLbList.getRows()) {
                // Only members with lb_stat 1 or with cur_wvalue are compared against the current
                // wu and device from their own sub record.
                if (batLbInfo.getInt("lb_stat") != 1 && !batLbInfo.existsAndNotEmpty("cur_wvalue")) {
                    continue;
                }
                String lbwpSql = "select mes_mo_lbwp_sub.wu_code ,mes_mo_lbwp_sub.dev_code \n"
                    + "from mes_mo_lbwp_sub where org_code =:org_code and lb_code =:lb_code and lbwp_id =:lbwp_id\n";
                DataRow lbWpInfo = masterDaoHelper.selectOne(lbwpSql, batLbInfo);
                if (lbWpInfo != null) {
                    if (lbWpInfo.existsAndNotEmpty("wu_code") && wuInfo != null
                        && !lbWpInfo.getString("wu_code").equals(wuInfo.getString("wu_code"))) {
                        throw new BusinessException(messageHelper.getAsFormat(
                            "mas.msg.0945", new Object[] {messageHelper.getColumn("wu_code"),
                                wuInfo.getString("wu_code"), batLbInfo.getString("lb_grp"),
                                batLbInfo.getString("lb_code"), messageHelper.getColumn("wu_code"),
                                lbWpInfo.getString("wu_code")}));
                    }
                    if (lbWpInfo.existsAndNotEmpty("dev_code") && devInfo != null
                        && !lbWpInfo.getString("dev_code").equals(devInfo.getString("dev_code"))) {
                        throw new BusinessException(
                            messageHelper
                                .getAsFormat("mas.msg.0945", new Object[] {messageHelper.getColumn("dev_code"),
                                    devInfo.getString("dev_code"), batLbInfo.getString("lb_grp"),
                                    batLbInfo.getString("lb_code"), messageHelper.getColumn("dev_code"),
                                    lbWpInfo.getString("dev_code")}));
                    }
                    if (lbWpInfo.existsAndNotEmpty("mo_job_dt_code") && moJobDtInfo != null
                        && !lbWpInfo.getString("mo_job_dt_code").equals(moJobDtInfo.getString("mo_job_dt_code"))) {
                        throw new BusinessException(
                            messageHelper.getAsFormat("mas.msg.0945", new Object[] {
                                messageHelper.getColumn("mo_job_dt_code"), moJobDtInfo.getString("mo_job_dt_code"),
                                batLbInfo.getString("lb_grp"), batLbInfo.getString("lb_code"),
                                messageHelper.getColumn("mo_job_dt_code"), lbWpInfo.getString("mo_job_dt_code")}));
                    }
                }
            }
            // Remaining qty of other active labels on this work package
            BigDecimal usedQty = BigDecimal.ZERO;
            DataRow useParams = new DataRowImpl();
            // Remaining quantity of the labels with lb_stat 1 on this process, outside the group
            // and the current label.
            String useQtySql = "select sum(lb.lb_qty-m.wp_pass_qty) used_qty from mes_mo_lb lb \n"
                + "join mes_mo_lb_mas m on lb.org_code =m.org_code and lb.lb_code =m.lb_code and lb.mo_code =m.mo_code \n"
                + "join mes_mo_lbwp_sub s on s.lbwp_id =lb.lbwp_id \n" + "where lb.mo_tpwp_id =:mo_tpwp_id and m.lb_stat =1 \n"
                + "and lb.lb_code not in (:lb_codes)\n";
            List<String> lbCodeList = batLbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
            lbCodeList.add(lbInfo.getString("lb_code"));
            useParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            useParams.setObject("lb_codes", lbCodeList);
            DataRow useRow = masterDaoHelper.selectOne(useQtySql, useParams);
            if (useRow != null && useRow.existsAndNotNull("used_qty")) {
                usedQty = useRow.getNumeric("used_qty");
            }
            // Get wp max qty and real qty
            BigDecimal wpQuantityLimit = BigDecimal.ZERO;
            if (wpInfo.existsAndNotNull("wp_quantity_limit")) {
                wpQuantityLimit = wpInfo.getNumeric("wp_quantity_limit");
            }
            BigDecimal wpTqty = BigDecimal.ZERO;
            if (wpInfo.existsAndNotNull("wp_total_pqty")) {
                wpTqty = wpInfo.getNumeric("wp_total_pqty");
            }
            // Current batch qty
            BigDecimal qty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
            // All related batch qty except current
            BigDecimal otherLbQty =
                batLbList.stream().filter(x -> NumberUtils.greater(x.getNumeric("lb_qty"), BigDecimal.ZERO))
                    .map(o -> o.getNumeric("lb_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // All related batch pass qty
            BigDecimal otherLbPassQty =
                batLbList.stream().filter(x -> NumberUtils.greater(x.getNumeric("wp_pass_qty"), BigDecimal.ZERO))
                    .map(o -> o.getNumeric("wp_pass_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Remaining qty other
            BigDecimal subTotal = NumberUtils.subtract(otherLbQty, otherLbPassQty);
            // Total qty
            BigDecimal total = NumberUtils.add(subTotal, qty);
            // Expected qty (wp total qty + qty of other active labels + current total batch qty)
            BigDecimal wpEptQty = NumberUtils.add(wpTqty, usedQty, total);
            // Example: wpTqty 500, used 100, group lb_qty 200 with wp_pass_qty 50, and current
            // remaining 80 give 500 + 100 + 230 = 830, so a limit of 800 throws mas.msg.0732.
            if (wpQuantityLimit != null && NumberUtils.greater(wpQuantityLimit, BigDecimal.ZERO)
                && NumberUtils.greater(wpEptQty, wpQuantityLimit)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0732",
                    new Object[] {wpInfo.getString("wp_code"), wpEptQty, wpQuantityLimit}));
            }
            // Each member is reloaded with the check type lbCommonCheck used and appended to
            // lbList after the current label.
            for (DataRowImpl batLbRow : batLbList.getRows()) {
                DataRow dataRow = checkHelper.checkData("mes_mo_lb", batLbRow, 262144L);
                lbList.add(dataRow);
            }

        }
    }

    private void getQcClInfo(DataRow lbContext, DataRow lbInfo) {
        // No qc check list when isrp_tpwp is set
        if ("y".equals(lbInfo.getString("isrp_tpwp"))) {
            lbContext.setString("is_create_qccl", "n");
            return;
        }

        DataRow wpInfo = lbContext.getObject("wp_info", DataRow.class);
        // Check if qctp exists
        String qctpSql =
            "select qc.qctp_code\n" + "from bs_mo_tpwp_qctp qc \n" + "join qc_qctp_type t on t.qctp_code=qc.qctp_code"
                + " and t.org_code=qc.org_code\n" + "where qc.mo_tpwp_id =:mo_tpwp_id and qc.org_code=:org_code\n"
                + "order by t.qcorder\n";
        DataRow qctpParams = new DataRowImpl();
        qctpParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        qctpParams.setString("org_code", lbInfo.getString("org_code"));
        // First qctp in qc order
        DataRow qctpOne = masterDaoHelper.selectOne(qctpSql, qctpParams);
        // qctp list not empty need qc process
        if (qctpOne != null) {
            // is_exists_qctp drives the flow decision in saveLbData.
            lbContext.setString("is_exists_qctp", "y");
        } else {
            // Else do not check qctp
            lbContext.setString("is_exists_qctp", "n");
        }
        // Find qccl
        String qcclSql =
            "select qc_cl.cl_code,qc_cl.is_sts_qc,qc_cl.is_audit from qc_cl_lpn\n" + "inner join qc_cl "
                + "on qc_cl_lpn.org_code =qc_cl.org_code and qc_cl_lpn.cl_code =qc_cl.cl_code\n"
                + "where qc_cl_lpn.lpn =:lb_code and qc_cl.mo_code =:mo_code and qc_cl.cl_stat !=3\n";
        // An open QC list has an lpn equal to the label in a list of the order with cl_stat other
        // than 3. When found, is_create_qccl y and qccl_info make createMesMoLbwp record
        // check_stat 2 with its cl_code, and the process's first QC type replaces qctp_code.
        DataRow clRow = masterDaoHelper.selectOne(qcclSql, lbInfo);
        // Need create qccl
        if (clRow != null) {
            // Get related qctp code related to wp
            if (qctpOne != null) {
                clRow.setString("qctp_code", qctpOne.getString("qctp_code"));
            }
            lbContext.setString("is_create_qccl", "y");
            lbContext.setObject("qccl_info", clRow);
        }
        // Not need create qccl
        else {
            lbContext.setString("is_create_qccl", "n");
        }

    }

    /**
     * 更新结余次数.
     */
    @Deprecated
    private void updateOperatingNumber(DataRow mesWpContext, DataRow wpInfo, String wuCode) {

        // Adds the reported quantity to the active post loads and tooling of the order process,
        // and links them to each label.
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));// 当前时间往后加1天
        // 更新岗位结余量

        String sql = "select l.post_ld_id,l.wu_code,l.this_op_times from mes_mo_post_ld l\n"
            + " where l.org_code =:org_code and l.pstld_stat = 1  and l.mo_code =:mo_code and l.wp_code =:wp_code";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoPostLdDataRows = dataTable.getRows();
        // Post loads are narrowed to the wu only when cal_res_type is 2 and a wu is given.
        if (dataTable.isNotEmpty() && moInfo.getInt("cal_res_type") == 2 && wuCode != null) {
            mesMoPostLdDataRows =
                mesMoPostLdDataRows.stream()
                    .filter(m -> !StringUtils.isEmpty(m.getString("wu_code"))
                        && m.getString("wu_code").equals(wuCode))
                    .collect(Collectors.toList());
        }
        List<DataRow> finalLbList = this.getFinalLbListMas(mesWpContext, true);
        if (finalLbList.size() == 0) {
            return;
        }
        // The sum of lb_qty over getFinalLbListMas, which substitutes report_work_qty when
        // present.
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
                // The new count keeps only the integer part through longValue. Example: 10 plus
                // 2.5 gives 12.
                mesMoPostLdUpdate.setLong("this_op_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoPostLdUpdate);

            }
            if (updateRecord.size() > 0) {
                masterDaoHelper.updateTable("mes_mo_post_ld", updateRecord);
            }

            // For each label, one id is shared by rows numbered seq 1 to n, one per post load.
            // Example: two loads and one label give two rows with the same id.
            List<DataRow> mesLbwpPostList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                String lbwpPostId = uuidHelper.next();
                long seq = 0;
                for (DataRow mesMoPostLdDataRow : mesMoPostLdDataRows) {
                    seq += 1;
                    DataRow mesLbwpPostDataRow = DataRowImpl.create();
                    mesLbwpPostDataRow.setString("lbwp_post_id", lbwpPostId);
                    mesLbwpPostDataRow.setLong("seq", seq);
                    mesLbwpPostDataRow.setString("org_code", wpInfo.getString("org_code"));
                    mesLbwpPostDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                    mesLbwpPostDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesLbwpPostDataRow.setString("wp_code", wpInfo.getString("wp_code"));
                    mesLbwpPostDataRow.setString("lb_code", finalLb.getString("lb_code"));
                    // lbwp_id is stored only on a process with is_clct_wp y.
                    if ("y".equals(wpInfo.getString("is_clct_wp"))) {
                        mesLbwpPostDataRow.setString("lbwp_id", finalLb.getString("lbwp_id"));
                    }
                    mesLbwpPostDataRow.setString("post_ld_id", mesMoPostLdDataRow.getString("post_ld_id"));
                    mesLbwpPostList.add(mesLbwpPostDataRow);
                }
            }

            if (mesLbwpPostList.size() > 0) {
                masterDaoHelper.insertTable("mes_lbwp_post", mesLbwpPostList);
            }
        }

        // 更新工装结余量
        sql = "select l.moeam_inc, l.wu_code, l.this_used_times\n"
            + " from mes_mo_eam l\n"
            + " where l.org_code =:org_code and l.mo_code =:mo_code and l.wp_code =:wp_code and l.is_rel_mo = 'y' and eam_src = 2 and l.created_date between :before_date and :after_date";
        // Tooling rows must have is_rel_mo y and eam_src 2 and be created between order creation
        // and tomorrow; a non-blank wu other than - narrows them.
        dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoEamDataRows = dataTable.getRows();
        if (mesMoEamDataRows.size() > 0 && StringUtils.isNotBlank(wuCode) && !"-".equals(wuCode)) {
            mesMoEamDataRows =
                mesMoEamDataRows.stream()
                    .filter(m -> !StringUtils.isEmpty(m.getString("wu_code"))
                        && m.getString("wu_code").equals(wuCode))
                    .collect(Collectors.toList());
        }
        if (mesMoEamDataRows.size() > 0) {
            List<DataRow> updateRecord = new ArrayList<>();
            for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                BigDecimal number = mesMoEamDataRow.getNumeric("this_used_times");

                DataRow mesMoEamUpdate = DataRowImpl.create();
                mesMoEamUpdate.setObject("old_moeam_inc", mesMoEamDataRow.getObject("moeam_inc"));
                mesMoEamUpdate.setObject("old_this_used_times", mesMoEamDataRow.getObject("this_used_times"));
                mesMoEamUpdate.setLong("this_used_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoEamUpdate);
            }
            if (updateRecord.size() > 0) {
                masterDaoHelper.updateTable("mes_mo_eam", updateRecord);
            }

            // Tooling links mirror the post links, with moeam_inc in place of post_ld_id.
            List<DataRow> mesLbwpMtoolList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                String lbwpMtoolId = uuidHelper.next();
                long seq = 0;
                for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                    seq += 1;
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

            if (mesLbwpMtoolList.size() > 0) {
                masterDaoHelper.insertTable("mes_lbwp_mtool", mesLbwpMtoolList);
            }
        }

    }

    /**
     * 根据当前批次构造报工批次列表，有报工数量时以报工数量作为批次数量.
     */
    @Deprecated
    private List<DataRow> getFinalLbListMas(DataRow lbReportPrams, boolean excludeLbUnknown) {
        // Returns a one-element list holding a copy of lb_info, with lb_qty replaced by
        // report_work_qty when that key is set.
        List<DataRow> finalLbList = new ArrayList<>();
        DataRow lbInfo = lbReportPrams.getObject("lb_info", DataRow.class);
        DataRow lbData = new DataRowImpl();
        lbData.addAll(lbInfo);// 复制lbInfo内容到当前行
        if (lbReportPrams.existsAndNotNull("report_work_qty")) {
            lbData.setNumeric("lb_qty", lbReportPrams.getNumeric("report_work_qty"));
        }
        finalLbList.add(lbData);

        return finalLbList;
    }

    /**
     * 检查工序的工装及岗位上线情况.
     */
    @Deprecated
    public void checkProgWp(DataRow moInfo, DataRow wpInfo) {
        // Skipped for cal_res_type 2 on an is_ngdeal_wp process; bs_mo_prog_wp must be present on
        // wpInfo.
        if (moInfo.getInt("cal_res_type") == 2 && "y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            return;
        }
        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");
        String wpCode = wpInfo.getString("wp_code");
        DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        // Tooling is checked when wp_mtld_stat is neither 1 nor 10. Each defined mmd_code is
        // matched with contentEquals against the loaded tooling, and the first missing code is
        // named in mas.msg.0776.
        if (bsMoProgWpDataRow.getInt("wp_mtld_stat") != 1 && bsMoProgWpDataRow.getInt("wp_mtld_stat") != 10) {
            String sql =
                "select bm.mmd_code, bm.main_mmd_code from bs_mo_mn_mtool bm\n"
                    + " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
            DataTable bsMoMnMtoolDataTable = masterDaoHelper.select(sql, wpInfo);
            sql =
                "select ml.eam_main_code mmd_code from mes_mo_eam ml\n"
                    + " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.is_rel_mo = 'y' and ml.eam_src = 2";
            DataTable mesMoMtoolLdDataTable = masterDaoHelper.select(sql, wpInfo);
            List<String> mmdCodes = new ArrayList<>();
            if (bsMoMnMtoolDataTable.isNotEmpty() && bsMoMnMtoolDataTable.size() > 0) {
                List<DataRowImpl> bsMoMnMtoolList = bsMoMnMtoolDataTable.getRows();
                for (DataRow bsMoMnMtoolDataRow : bsMoMnMtoolList) {
                    List<DataRow> findByMnMtool = null;
                    if (mesMoMtoolLdDataTable.isNotEmpty() && mesMoMtoolLdDataTable.size() > 0) {
                        findByMnMtool = mesMoMtoolLdDataTable.stream()
                            .filter(m -> m.getString("mmd_code").contentEquals(bsMoMnMtoolDataRow.getString("mmd_code")))
                            .collect(Collectors.toList());
                    }
                    if (findByMnMtool == null || findByMnMtool.size() < 1) {
                        mmdCodes.add(bsMoMnMtoolDataRow.getString("mmd_code"));
                    }
                }
                if (mmdCodes != null && mmdCodes.size() > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0776",
                        new Object[] {orgCode, moCode, wpCode, mmdCodes.get(0)}));
                }
                throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0893", new Object[] {orgCode, moCode, wpCode}));
            }
        }
        // Posts follow the same pattern when wp_pstld_stat is neither 1 nor 10, and the first
        // missing ps_code is named in mes.msg.0851.
        boolean checkPostBool = bsMoProgWpDataRow.getInt("wp_pstld_stat") != 1
            && bsMoProgWpDataRow.getInt("wp_pstld_stat") != 10;
        if (checkPostBool) {
            String sql = "select bm.ps_code from bs_mo_mn_post bm\n"
                + " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
            DataTable bsMoMnPostDataTable = masterDaoHelper.select(sql, wpInfo);
            sql = "select ml.ps_code from mes_mo_post_ld ml\n"
                + " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.pstld_stat = 1";
            DataTable mesMoPostLdDataTable = masterDaoHelper.select(sql, wpInfo);
            List<String> psCodes = new ArrayList<>();
            if (bsMoMnPostDataTable.isNotEmpty() && bsMoMnPostDataTable.size() > 0) {
                List<DataRowImpl> bsMoMnPostList = bsMoMnPostDataTable.getRows();
                for (DataRow bsMoMnPostDataRow : bsMoMnPostList) {
                    List<DataRow> findByMnPost = null;
                    if (mesMoPostLdDataTable.isNotEmpty() && mesMoPostLdDataTable.size() > 0) {
                        findByMnPost = mesMoPostLdDataTable.stream()
                            .filter(m -> m.getString("ps_code").contentEquals(bsMoMnPostDataRow.getString("ps_code")))
                            .collect(Collectors.toList());
                    }
                    if (findByMnPost == null || findByMnPost.size() < 1) {
                        psCodes.add(bsMoMnPostDataRow.getString("ps_code"));
                    }
                }
                if (psCodes != null && psCodes.size() > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0851",
                        new Object[] {orgCode, moCode, wpCode, psCodes.get(0)}));
                }
                throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.0852", new Object[] {orgCode, moCode, wpCode}));

            }
        }
    }

    /**
     * 获取工作包当前生产信息
     *
     * @param lbReportPrams：重要参数
     */
    @Deprecated
    private void getWpPorgInfo(DataRow moInfo, DataRow wpInfo, DataRow lbInfo, DataRow lbReportPrams) {
        // Only for labels without isrp_tpwp y: getWorkInfo resolves wu, device and wc, then
        // progress is looked up by the resolved wu.
        if (!"y".equals(lbInfo.getString("isrp_tpwp"))) {
            // 非转外返工时获取工作单元信息
            this.getWorkInfo(moInfo, wpInfo, lbInfo, lbReportPrams);
            DataRow params = new DataRowImpl();
            params.setString("org_code", moInfo.getString("org_code"));
            params.setString("mo_code", moInfo.getString("mo_code"));
            params.setString("wp_code", wpInfo.getString("wp_code"));
            // --获取工序当前进度
            DataRow wuInfo = lbReportPrams.existsAndNotNull("wu_info") ?
                    lbReportPrams.getObject("wu_info", DataRow.class) : null;
            this.getWpProg(moInfo, wpInfo, wuInfo != null && wuInfo.existsAndNotEmpty("wu_code")
                    ?  wuInfo.getString("wu_code") : null);
        }
    }

    /**
     * 转外返报工完成后更新工序进度
     * 更新bs_mo_prog_wp的wp_scqty和bs_mo_prog的scrap_qty
     * @param lbReportPrams:包含mo_info，lbwp_iw_qty，lbwp_pw_qty
     * @param wpInfo:包含mo_tpwp_id，可带bs_mo_prog_wp信息
     */
    @Deprecated
    public void updateWpProgByWhenIsRpTpwp(DataRow lbReportPrams, DataRow wpInfo){
        // Adds iw plus pw to wp_scqty of the process progress row and to scrap_qty of the
        // highest-seq order progress row. Example: iw 3 and pw 2 add 5 to both.
        DataRow moInfo = lbReportPrams.getObject("mo_info",DataRow.class);
        //已报工数（正品数）
        BigDecimal lbwpIwQty = lbReportPrams.getNumeric("lbwp_iw_qty");
        //已报工数（不良数）
        BigDecimal lbwpPwQty = lbReportPrams.getNumeric("lbwp_pw_qty");
        //iwAndPwQty：正品数加不良数
        BigDecimal iwAndPwQty = NumberUtils.add(lbwpIwQty,lbwpPwQty);

        //bs_mo_prog_wp表查询参数
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",moInfo.getString("org_code"));
        dataRow.setString("mo_code",moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        DataRow oldBsMoProgWpDataRow = null;
        // The progress row is chosen as in updateWpProgByLb: the one cached on wpInfo, else the
        // highest seq, then re-read by seq.
        if(wpInfo.existsAndNotNull("bs_mo_prog_wp")){
            oldBsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp",DataRow.class);
        }else {
            //查询当前要更新的bs_mo_prog_wp数据
            String sql = "select * from bs_mo_prog_wp\n" +
                    "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq = \n" +
                    "(select max(seq)from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id)";
            oldBsMoProgWpDataRow = masterDaoHelper.selectOne(sql,dataRow);

        }
        //wu_code
        if(oldBsMoProgWpDataRow.existsAndNotEmpty("wu_code")&& !"-".equals(oldBsMoProgWpDataRow.getString("wu_code"))){
            dataRow.setString("wu_code",oldBsMoProgWpDataRow.getString("wu_code"));
        }

        //按seq重新查询bs_mo_prog_wp数据
        String sql = "select * from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:seq";
        DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql,oldBsMoProgWpDataRow);

        //更新bs_mo_prog_wp
        DataRow updateMoProgWp = DataRowImpl.create();
        updateMoProgWp.setObject("old_org_code",bsMoProgWpDataRow.getObject("org_code"));
        updateMoProgWp.setObject("old_mo_code",bsMoProgWpDataRow.getObject("mo_code"));
        updateMoProgWp.setObject("old_seq",bsMoProgWpDataRow.getObject("seq"));
        updateMoProgWp.setObject("old_wp_scqty",bsMoProgWpDataRow.getObject("wp_scqty"));
        updateMoProgWp.setNumeric("wp_scqty",NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_scqty"),iwAndPwQty));
        masterDaoHelper.updateTable("bs_mo_prog_wp",updateMoProgWp);

        //查询bs_mo_prog最新数据
        String moSql = "select * from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc";
        DataTable bsMoProgDbTable = masterDaoHelper.select(moSql,moInfo);
        DataRow bsMoProgDb = bsMoProgDbTable.get(0);

        //更新bs_mo_prog
        DataRow updateMoProg = DataRowImpl.create();
        updateMoProg.setObject("old_org_code",bsMoProgDb.getObject("org_code"));
        updateMoProg.setObject("old_mo_code",bsMoProgDb.getObject("mo_code"));
        updateMoProg.setObject("old_seq",bsMoProgDb.getObject("seq"));
        updateMoProg.setObject("old_scrap_qty",bsMoProgDb.getObject("scrap_qty"));
        updateMoProg.setNumeric("scrap_qty",NumberUtils.add(bsMoProgDb.getNumeric("scrap_qty"),iwAndPwQty));
        masterDaoHelper.updateTable("bs_mo_prog",updateMoProg);
    }

    /**
     * 获取关联工作包
     */
    @Deprecated
    public List<DataRow> getRelationWps(DataRow params) {
        // Requires mo_info, wp_info and cur_lbs with mode 3L, and mo_tpstrus with mode 1L.
        this.checkHelper.checkParams(params, new String[]{"mo_info", "wp_info", "cur_lbs"}, 3L);
        this.checkHelper.checkParams(params, new String[]{"mo_tpstrus"}, 1L);
        DataRow moInfo = params.getObject("mo_info", DataRow.class);
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        List<DataRowImpl> tpstruList = params.getObject("mo_tpstrus", List.class);

        List<DataRow> relationWps = new ArrayList<>();
        //获取前面未采集的工作包
        List<DataRowImpl> prevNotClctWps = null;
        // A BusinessException from the previous-process lookup is printed and swallowed, so the
        // list then has no previous processes.
        try {
            prevNotClctWps = this.masLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"),
                    wpInfo.getString("wp_code"), "y", tpstruList);
        } catch (BusinessException e) {
            e.printStackTrace();
        }
        if (prevNotClctWps != null && prevNotClctWps.size() > 0) {
            // Previous uncollected processes are added in the reverse of the order returned,
            // followed by the current process.
            for (int i = prevNotClctWps.size() - 1; i >= 0; i--) {
                relationWps.add(prevNotClctWps.get(i));
            }
        }
        relationWps.add(wpInfo);
        //如果是最后一个工序，带出后面未采集的工作包
        if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp"))) {
            // On the last process, the following uncollected processes are appended.
            List<DataRowImpl> nextWps = this.masLbScanCheckService.getNextNotClctWps(0, moInfo.getString("mo_code"),
                    wpInfo.getString("wp_code"), "y", tpstruList);
            if (nextWps != null && nextWps.size() > 0) {
                for (DataRow wp : nextWps) {
                    relationWps.add(wp);
                }
            }
        }

        //一般不良跟随子板反工的情况,去除子板对应的工作包
        if (params.existsAndNotEmpty("lb_track_wp_info")) {
            // The process named in lb_track_wp_info is removed from the list, first match only.
            DataRow lbTrackWpDataRow = params.getObject("lb_track_wp_info", DataRow.class);
            for (Iterator<DataRow> iterator = relationWps.iterator(); iterator.hasNext(); ) {
                DataRow bsMoTpwpDataRow = iterator.next();
                if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(lbTrackWpDataRow.getString("mo_tpwp_id"))) {
                    iterator.remove();
                    break;
                }
            }
            //一次合板跟随子板反工的情况,需要去除本次合板对应的母子板的子板工位
            if (params.existsAndNotEmpty("spare_lbtrack_lb_info")) {
                DataRow spareLbTrackWpDataRow =params.getObject("lb_track_wp_info", DataRow.class);
                for (Iterator<DataRow> iterator = relationWps.iterator(); iterator.hasNext(); ) {
                    DataRow bsMoTpwpDataRow = iterator.next();
                    if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(spareLbTrackWpDataRow.getString("mo_tpwp_id"))) {
                        iterator.remove();
                        break;
                    }
                }
            }
            return relationWps;
        } else {
            return relationWps;
        }
    }
}
