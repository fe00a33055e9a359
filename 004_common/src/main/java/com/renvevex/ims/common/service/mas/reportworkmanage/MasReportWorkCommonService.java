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

/**
 * Shared checks run before a label is reported at a process. lbCommonCheck validates the label,
 * its work order and its next process, and writes the results back into the request row for later
 * steps.
 */
public class MasReportWorkCommonService extends BaseService {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsService bsService;

    @Autowired
    private MasRpService masRpService;

    @Autowired
    private MasMoLbMsService masMoLbMsService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private QcClMasCommonService qcClMasCommonService;

    @Autowired
    private MesMoLbCommonService mesMoLbCommonService;

    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    @Autowired
    private BsRcService bsRcService;

    @Autowired
    private MasReportAutoLdService masReportAutoLdService;

    @Autowired
    private MasLbScanSubmitService masLbScanSubmitService;

    @Autowired
    private MasRevokeWpScanService masRevokeWpScanService;

    @Autowired
    private MasServiceIntercept masServiceIntercept;

    @Autowired
    private MasQcWpScanService masQcWpScanService;

    /**
     * 标签公用检查
     *
     * @param lbReportPrams
     */
    public void lbCommonCheck(DataRow lbReportPrams) {

        // The four request keys are required before any lookup runs. Every query below binds at
        // least org_code and lb_code from this row.
        checkHelper.checkParams(lbReportPrams, new String[]{"org_code", "lb_code", "lb_work_type", "report_work_type"}, 3L);

        //自定义服务验证
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masLbCheckBeforeForApi(lbReportPrams));

        // Always reset to "n" at the start, so a skip_fifo value passed in by the caller never
        // survives this check.
        lbReportPrams.setString("skip_fifo", "n");
        // Only when the caller names a work order. The label's newest mes_mo_lb row is compared
        // with it, and masMoRttAdd runs only on a mismatch. A label with no row adds nothing. This
        // runs before checkLbMo loads the label.
        if (lbReportPrams.existsAndNotEmpty("mo_code")) {
            //查询标签对应的工单的信息
            String sql = "select mes_mo_lb.mo_code from mes_mo_lb where org_code=:org_code and lb_code=:lb_code order by created_date desc";

            DataRow lbParams = new DataRowImpl();
            lbParams.setString("org_code", lbReportPrams.getString("org_code"));
            lbParams.setString("lb_code", lbReportPrams.getString("lb_code"));

            DataRow moLbInfo = this.masterDaoHelper.selectOne(sql, lbParams);
            if ((null != moLbInfo) && !moLbInfo.getString("mo_code").equals(lbReportPrams.getString("mo_code"))) {
                this.masReportWorkPublicFunService.masMoRttAdd(lbReportPrams);
            }

        }

        // The row returned by checkData replaces the one from checkLbMo. All later steps read this
        // validated row.
        DataRow lbInfo = this.checkLbMo(lbReportPrams);
        //验证获取必要信息
        lbInfo = this.checkHelper.checkData("mes_mo_lb", lbInfo, 262144L);

        if ("y".equals(lbInfo.getString("lb_is_out"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2729", new Object[]{lbInfo.getString("lb_code")}));
        }

        //检查当前工序报工结果
        if (0 == lbInfo.getInt("wp_rs")) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(lbInfo, "lb_code", "wp_rs"));
        }

        // Zero counts as invalid too, not just negative quantities.
        if (NumberUtils.lessEqual(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0144", new Object[]{lbInfo.getString("lb_code")}));
        }
        // Stored now, before the remaining checks, so lb_info is already on the request even when
        // a later check throws.
        lbReportPrams.setObject("lb_info", lbInfo);

        List<DataRow> lbList = new ArrayList<>();
        // A one-element list, so list-based helpers (checkBatLb) and the lb_list output can treat
        // a single label like a batch.
        lbList.add(lbInfo);

        //验证工单信息
        DataRow moParams = new DataRowImpl();
        moParams.setString("org_code", lbReportPrams.getString("org_code"));
        moParams.setString("mo_code", lbInfo.getString("mo_code"));
        // This filter goes into the bs_mo check. Line 146 then re-checks the phase's own type
        // separately.
        moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));

        // This first load only supplies phase_code for the phase check. moParams is reused below
        // to reload the order with GET_MO_MAS_DATA, which replaces moInfo.
        DataRow moInfo = this.checkHelper.checkData("bs_mo", moParams, 6145L);

        //检查工单阶段类型
        DataRow phaseParams = new DataRowImpl();
        phaseParams.setString("org_code", moInfo.getString("org_code"));
        phaseParams.setString("phase_code", moInfo.getString("phase_code"));

        //查询bs_phase
        DataRow bsPhase = this.checkHelper.checkData("bs_phase", phaseParams, 9L);

        // The message shows the name of the phase type actually found, not the expected one.
        if (5 != bsPhase.getInt("phase_type")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0717", new Object[]{moInfo.getString("mo_code"), this.columnMapHelper.getColumnValueName("phase_type", bsPhase.getInt("phase_type"))}));
        }

        //查询bs_mo 获取工单数据
        moInfo = this.checkHelper.checkData("bs_mo", moParams, BsCheckType.BsMo.GET_MO_MAS_DATA);

        Integer mesP0124 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0124", false);

        //工单状态为4且标签无工序内码时，按参数mesp0124不允许报工
        if ((moInfo.getInt("mo_stat") == 4) && lbInfo.existsAndIsEmpty("mo_tpwp_id") && (1 == mesP0124)) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0917", new Object[]{moInfo.getString("mo_code"), this.columnMapHelper.getColumnValueName("mo_stat", moInfo.getInt("mo_stat")), lbInfo.getString("lb_code")}));
        }

        this.masReportWorkPublicFunService.checkLbQc(lbInfo);

        //判断标签是否存在已出库记录
        String wpOutDtSql = "select mas_wp_out_dt.wp_out_code,mas_wp_out_dt.out_lb_stat from mas_wp_out_dt\n" +
                "left join mas_wp_out on mas_wp_out_dt.wp_out_code=mas_wp_out.wp_out_code and mas_wp_out_dt.org_code =mas_wp_out.org_code \n" +
                "where mas_wp_out_dt.org_code=:org_code and mas_wp_out_dt.lb_code=:lb_code \n" +
                "and mas_wp_out_dt.out_lb_stat=1 and mas_wp_out.mo_code =:mo_code\n";

        // lbInfo is the bind source, so its org_code, lb_code and mo_code apply. Only out records
        // with out_lb_stat 1 under the same work order block the label.
        DataRow outDtInfo = this.masterDaoHelper.selectOne(wpOutDtSql, lbInfo);
        if (null != outDtInfo) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0909", new Object[]{lbInfo.getString("lb_code"), outDtInfo.getString("wp_out_code"), this.columnMapHelper.getColumnValueName("out_lb_stat", outDtInfo.getInt("out_lb_stat"))}));
        }

        // This aggregate has no group by, so it returns one row even when the order has no
        // bs_mo_prog rows. In that case all four values are null, and so are the fields copied
        // from them below.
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
        lbReportPrams.setObject("mo_info", moInfo);

        // What is still left to pass, e.g. lb_qty 100 and wp_pass_qty 100 give 0, so the sub-list
        // check runs. With 100 and 120 the result is -20, and that value is stored as-is.
        BigDecimal remainQty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
        //剩余数量不大于0时检查标签清单状态
        if (NumberUtils.lessEqual(remainQty, BigDecimal.ZERO)) {

            String subListSql = "select m.cl_code from mes_mo_lbwp_sub m \n" +
                    "where m.lb_code =:lb_code \n" +
                    "and m.check_stat =2\n";

            DataRow lbwpSubRow = this.masterDaoHelper.selectOne(subListSql, lbInfo);

            // A row with an empty cl_code does not block.
            if (lbwpSubRow != null && lbwpSubRow.existsAndNotEmpty("cl_code")) {
                String msg = this.messageHelper.getAsFormat("mas.msg.0726", new Object[]{lbInfo.getString("lb_code"), lbwpSubRow.getString("cl_code")});
                throw new BusinessException(msg);
            }
        }

        lbReportPrams.setNumeric("remain_qty", remainQty);
        //检查标签是否被其他清单使用
        checkByOtherClUse(lbInfo);

        // Copied onto lbInfo before getLbNextWp, which receives only lbInfo and a process code.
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
        // Any transfer task whose label, task and audit status are all 1 or 2 blocks reporting.
        DataRow traData = this.masterDaoHelper.selectOne(traSql, lbInfo);

        if (traData != null) {

            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0754", new Object[]{lbInfo.getString("lb_code"), traData.getString("tra_task_code"), this.columnMapHelper.getColumnValueName("tra_task_status", traData.getString("tra_task_status"))}));
        }

        //根据工艺版本+当前工序获取标签下个工序信息
        DataRow wpInfo = this.getLbNextWp(lbInfo, lbReportPrams.existsAndNotEmpty("wp_code") ? lbReportPrams.getString("wp_code") : "");

        // The first process cannot be reported while the work order status is 5.
        if (wpInfo.existsAndNotEmpty("is_first_wp") && ("y".equals(wpInfo.getString("is_first_wp"))) && (moInfo.getInt("mo_stat") == 5)) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0718", new Object[]{moInfo.getString("mo_code"), this.columnMapHelper.getColumnValueName("mo_stat", moInfo.getInt("mo_stat"))}));
        }

        lbReportPrams.setObject("wp_info", wpInfo);

        //报工类型非8时以下个工序为准
        if (lbReportPrams.getInt("report_work_type") != 8) {
            // For report type 8 the caller's wp_code is kept. For every other type it is
            // overwritten with the next process from getLbNextWp.
            lbReportPrams.setString("wp_code", wpInfo.getString("wp_code"));
        }

        if ("y".equals(wpInfo.getString("is_tf_lb"))) {
            String msg = this.messageHelper.getAsFormat("bs.msg.0946", new Object[]{wpInfo.getString("wp_code")});
            throw new BusinessException(msg);
        }

        //工序来源是批量质检时不允许报工
        if ("y".equals(wpInfo.getString("is_bat_qc"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0947", new Object[]{wpInfo.getString("wp_code")}));
        }

        if (wpInfo.existsAndNotEmpty("wp_work_type")) {
            //检查工序作业分类
            this.checkHelper.checkStat(wpInfo, "wp_code", "wp_work_type", 1);
        }

        //NG处理工序不允许报工
        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2100", new Object[]{wpInfo.getString("wp_code"), this.messageHelper.getColumn("is_ngdeal_wp")}));
        }

        //获取机台最大数量
        BigDecimal pQty = moInfo.getNumeric("p_qty");

        DataRow param = DataRowImpl.create();
        param.setString("org_code", moInfo.getString("org_code"));
        param.setString("phase_code", moInfo.getString("phase_code"));
        param.setNumeric("p_qty", pQty);

        // The limit is derived from the work order's p_qty under its phase and stored on wpInfo as
        // wp_quantity_limit.
        BigDecimal maxPqtyLimit = this.masReportWorkPublicFunService.getMaxPqty(param);

        wpInfo.setNumeric("wp_quantity_limit", maxPqtyLimit);

        //获取当前工序已排产量
        BigDecimal wpTotalTqty = BigDecimal.ZERO;
        // Only non-cancelled progress rows for this process count.
        String wpTotalTqtySql = "select sum(wp_tqty) wp_tqty from bs_mo_prog_wp\n" +
                " where mo_tpwp_id =:mo_tpwp_id and is_cancel ='n'\n";

        DataRow tQtyRow = this.masterDaoHelper.selectOne(wpTotalTqtySql, wpInfo);

        // A sum over no matching rows comes back null, so the zero default is kept in that case.
        if ((null != tQtyRow) && tQtyRow.existsAndNotNull("wp_tqty")) {
            wpTotalTqty = tQtyRow.getNumeric("wp_tqty");
        }

        wpInfo.setNumeric("wp_total_pqty", wpTotalTqty);

        //检查标签rc
        List<String> lbCodes = new ArrayList<>();
        lbCodes.add(lbInfo.getString("lb_code"));
        // Takes a list, but only this label is passed.
        this.checkLbRc(lbCodes, moInfo, wpInfo);

        //标签是否在当前工序的清单明细中
        DataRow in = DataRowImpl.create();
        in.setObject("lb_code", lbInfo.getString("lb_code"));
        in.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

        String clDtSql = "select 1 from mes_mo_lbcl_dt mmld\n" +
                " where mmld.lb_code =:lb_code and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id";

        DataRow lbClRow = this.masterDaoHelper.selectOne(clDtSql, in);
        // "y" only when a detail row links the label to the process just resolved.
        lbInfo.setString("is_lb_cl", (lbClRow != null) ? "y" : "n");

        DataRow wuInfo = null;
        DataRow devInfo = null;

        // For a label with lb_stat 1 or a cur_wvalue, the center, team, unit, device and job come
        // from the newest mes_mo_lbwp_sub row of its current lbwp_id. Caller values must match
        // that row.
        if ((lbInfo.getInt("lb_stat") == 1) || lbInfo.existsAndNotEmpty("cur_wvalue")) {
            String sql = "select mes_mo_lbwp_sub.* from mes_mo_lbwp_sub \n" +
                    "where mes_mo_lbwp_sub.org_code =:org_code and mes_mo_lbwp_sub.lb_code =:lb_code and mes_mo_lbwp_sub.lbwp_id =:lbwp_id \n" +
                    "order by created_date desc\n";

            DataRow moLbwpSubPamras = new DataRowImpl();
            moLbwpSubPamras.setString("org_code", lbInfo.getString("org_code"));
            moLbwpSubPamras.setString("lb_code", lbInfo.getString("lb_code"));
            moLbwpSubPamras.setString("lbwp_id", lbInfo.getString("lbwp_id"));

            DataRow lbWpInfo = this.masterDaoHelper.selectOne(sql, moLbwpSubPamras);

            // When the sub row has no wc_code, wc_info and the caller's wc_code are both cleared.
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
            // A caller wu_code that differs from the recorded one is rejected. A recorded "-" or
            // empty value clears the caller's wu_code. A real recorded value is looked up into
            // wuInfo, while the caller's wu_code is left unchanged.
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

            // Same rule as wu_code, applied to dev_code.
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

            // Same conflict rule, except there is no "-" case and the caller's value is never
            // cleared. mo_job_dt_info is stored only when the lookup returns a row.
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
            // Without a recorded sub row, the caller's wc, wu and dev codes are validated as
            // given. The team comes from the work order, and team_info is left unset when the
            // order has no team.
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

            if (moInfo.existsAndNotEmpty("team_code")) {
                DataRow teamParam = new DataRowImpl();
                teamParam.setString("org_code", moInfo.getString("org_code"));
                teamParam.setString("team_code", moInfo.getString("team_code"));

                DataRow teamRow = this.checkHelper.checkData("bs_team", teamParam, 9L);

                lbReportPrams.setObject("team_info", teamRow);
            }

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

        // Always written, as null when no unit or device was resolved.
        lbReportPrams.setObject("wu_info", wuInfo);
        lbReportPrams.setObject("dev_info", devInfo);

        //检查页面报工类型
        checkReportWorkType(lbReportPrams);

        // Labels flagged isrp_tpwp skip production info and batch checks here, and skip
        // checkOtherPostInfo below.
        if (!"y".equals(lbInfo.getString("isrp_tpwp"))) {
            //公共获取生产信息
            this.getWorkInfo(moInfo, wpInfo, lbInfo, lbReportPrams);

            //检查及获取批号/保质期信息
            this.checkBatLb(lbReportPrams, lbInfo, lbList);
        }

        lbReportPrams.setObject("lb_list", lbList);

        // If report type is not 4 and the caller's lb_work_type differs from the label's expected
        // one, the work type is set, lb_work_type_is_diff is flagged, and the method returns
        // early. This skips the store-in check, checkOtherPostInfo and the after-check intercept.
        int willLbWorkType = getWillLbWorkType(lbInfo);
        if ((lbReportPrams.getInt("report_work_type") != 4) && (lbReportPrams.getInt("lb_work_type") != willLbWorkType)) {
            //设置标签作业分类
            setLbWorkType(lbReportPrams, lbInfo);

            lbReportPrams.setString("lb_work_type_is_diff", "y");

            return;
        }
        // The store-in check applies only when the resolved process is the last one.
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
}
