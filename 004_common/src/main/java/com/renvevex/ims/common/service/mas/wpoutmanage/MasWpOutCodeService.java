/*
 * Manages outsourcing orders (mas_wp_out) for work orders: creating them, sending received LBs to
 * inspection, charging a returned LB back against its source LB, continuing a finished order into
 * an order for the next process, and updating an order from its work-order job. Most operations
 * come as a check method and a save method that share one DataRow. The check validates the data
 * and writes rows and flags into it (out_info, qctp_check, lb_list, task_check, mo_job_check,
 * wp_out and others), and the save reads them back. So a save must receive the same params object
 * its check has filled. Sending branches on grantHelper.enableQc() in both halves. Quantity limits
 * come from getWpOutMaxQty and checkJobQty, which combine several SQL sums.
 */
package com.renvevex.ims.common.service.mas.wpoutmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mas.transmanage.MasTranCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanSubmitService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-call state of its own; checkHelper, masterDaoHelper, messageHelper, grantHelper,
 * uuidHelper and requestHelper are not declared here, so they come from BaseService, and all
 * request data travels in the DataRow arguments, which these methods both read and write.
 */
public class MasWpOutCodeService extends BaseService {

    /**
     * Runs the common LB check (masCommonLbCheck) for every LB this class touches, and is called
     * with moProduce on the order that contOutSave continues into.
     */
    @Autowired
    private MasCommonService masCommonService;

    /**
     * Reads the per-phase integer parameters masp0005 (whether continuing to a different supplier
     * needs a transfer task) and masp0017 (whether a non-QC send also confirms the receipt at
     * once).
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Generates document numbers from a dn_rule_code: MAS_WP_OUT_CODE, MAS_OUT_CFM_CODE,
     * MAS_MO_JOB_DT_CODE and BS_TRX_CODE are the rules used here.
     */
    @Autowired
    private BsService bsService;

    /**
     * Gives LB outsourcing info (masGetLbWpOutInfo), checks an LB against an outsourcing type
     * (masCheckLbOutType) and checks order quantities (wpOutQtyCheck).
     */
    @Autowired
    private MasWpOutCommonService masWpOutCommonService;

    /**
     * Validates the work-order job built in contOutRealCreateCheck and later creates it in
     * wpContOutCreateJob.
     */
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;

    /**
     * With QC enabled, validates the inspection request in isQcSendCheck and saves it in isQcSend.
     */
    @Autowired
    private QcClMasCommonService qcClMasCommonService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Checks and creates the supplier-to-supplier transfer task when a continued order changes
     * supplier.
     */
    @Autowired
    private MasTranCommonService masTranCommonService;

    /**
     * Supplies the inspection LB type (cl_lb_type), taken from the first LB that is sent.
     */
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * Confirms receipts: outCfmConfirmCheck and outCfmConfirm on the non-QC path, qcToOutCfm after
     * an audited inspection.
     */
    @Autowired
    private MasWpOutConfirmService masWpOutConfirmService;

    /**
     * Supplies getMaxPqty; a null result makes checkJobQty fall back to p_qty and makes
     * getWpOutMaxQty return null.
     */
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;

    /**
     * 获取委外收货中未发送检验的明细
     *
     * @param params org_code:组织代码, wp_out_code:委外单号
     * @return 未发送的委外收货明细
     */
    public DataTable getInspectMtrlDtDataTable(DataRow params) {
        // Both keys are bound by name in the query below, so they are checked before it runs.
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code"}, 3L);
        //获取委外收货未发送数据
        String queryGridSql = "select * \n" +
                " from mas_out_rcv where wp_out_code=:wp_out_code and org_code=:org_code\n" +
                "and is_send  = 'n'";
        // Returns every column of the order's receipt rows whose is_send is still 'n'; an order
        // with nothing left to send just gives the rows that match, which may be none.
        return masterDaoHelper.select(queryGridSql, params);
    }

    /**
     * 委外接续发
     *
     * @param params org_code:组织代码,wp_out_code:委外单号
     * @return 可接续的委外单
     */
    public DataTable getCanContOutInfo(DataRow params) {
        // Validates that the order's confirmed good LBs can go on to the next process, and returns
        // the approved, unstarted orders for that process whose quantity equals the confirmed pass
        // quantity. The caller's params also gain next_wp_code, next_wp_name and pass_qty. Each
        // guard throws a BusinessException with its own message key, so the first rule broken
        // decides the error.
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code"}, 3L);
        DataRow outParams = new DataRowImpl();
        // The _stat_values_in_ keys pass lists of allowed values to checkData together with
        // model_code and check_type; here the order needs mas_audit_stat 2, out_status 1 or 2 and
        // wp_out_stat 2, and outRow then supplies mo_code, wp_code and dept_code to the steps
        // below.
        outParams.setObject("_stat_values_in_mas_audit_stat", Collections.singletonList(2));
        outParams.setObject("_stat_values_in_out_status", Arrays.asList(2, 1));
        outParams.setObject("_stat_values_in_wp_out_stat", Collections.singletonList(2));
        outParams.setString("model_code", "mas_wp_out");
        outParams.setLong("check_type", 1057L);
        outParams.setString("wp_out_code", params.getString("wp_out_code"));
        outParams.setString("org_code", params.getString("org_code"));
        DataRow outRow = checkHelper.checkData(outParams);
        //获取被接续委外工序的下一工序（不含不良处理工序）
        String wpSql = "select a.*,b.is_clct_wp,b.par_wp_grp,b.is_ngdeal_wp,c.wp_name next_wp_name,b.is_tf_lb,b.is_bat_qc,b.is_retest," +
                "b.is_rnd_wp_type,b.wp_work_type  from bs_mo_tpstru a \n" +
                "left join bs_mo_tpwp b on a.mo_code = b.mo_code and a.org_code =b.org_code \n" +
                "and a.tp_code = b.tp_code and a.tp_seq = b.tp_seq \n" +
                "left join bs_wp c on b.wp_code = c.wp_code and c.org_code =b.org_code \n" +
                "where a.pre_wp_code =:wp_code and a.mo_code=:mo_code \n and a.org_code=:org_code and b.is_ngdeal_wp = 'n' \n";
        // Binds outRow, so pre_wp_code matches the order's own process; defect-handling successors
        // (is_ngdeal_wp 'n' filter) are left out before the successors are counted.
        DataTable wpTable = masterDaoHelper.select(wpSql, outRow);
        // No successor at all is rejected with mas.msg.0098 and three arguments, the last being
        // the work order.
        if (wpTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0098",
                    new Object[]{params.getString("wp_out_code"), outRow.getString("wp_code"),
                            outRow.getString("mo_code")}));
        }
        // Two or more successors use the same key with two arguments, so only a route with exactly
        // one successor gets past here and wpTable.get(0) is that successor.
        if (wpTable.size() >= 2) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0098",
                    new Object[]{params.getString("wp_out_code"), outRow.getString("wp_code")}));
        }
        DataRow wpRow = wpTable.get(0);
        // Only the value 'n' is rejected here; any other is_clct_wp value, empty included, passes.
        if ("n".equals(wpRow.getString("is_clct_wp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0099",
                    new Object[]{params.getString("wp_out_code"), outRow.getString("wp_code"), wpRow.getString("wp_code")}));
        }
        // A successor that belongs to a parallel group (par_wp_grp not empty) cannot be continued
        // into.
        if (wpRow.existsAndNotEmpty("par_wp_grp")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0101",
                    new Object[]{params.getString("wp_out_code"), outRow.getString("wp_code"), outRow.getString("mo_code")}));
        }
        //获取工序信息是否允许LB
        if ("y".equals(wpRow.getString("is_tf_lb"))) {
            // Rejects a successor flagged is_tf_lb 'y' with mas.msg.0329; the next check rejects
            // is_bat_qc 'y' with mas.msg.0330, and both messages take the order, its process and
            // the successor.
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0329",
                    new Object[]{params.getString("wp_out_code"), outRow.getString("wp_code"), wpRow.getString("wp_code")}));
        }
        if ("y".equals(wpRow.getString("is_bat_qc"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0330",
                    new Object[]{params.getString("wp_out_code"), outRow.getString("wp_code"), wpRow.getString("wp_code")}));
        }
        //lb接站是否有设置
        String sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b \n" +
                "left join bs_mo_tpwp a on b.org_code = a.org_code and b.mo_code = a.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                "where b.org_code =:org_code and b.mo_code =:mo_code and a.wp_code =:wp_code";
        // Binds wpRow, whose a.* columns carry org_code, mo_code and wp_code of the successor; any
        // LB station setting found for that process blocks continuation with mas.msg.0331.
        DataTable dataTable = masterDaoHelper.select(sql, wpRow);
        if (dataTable.isNotEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0331",
                    new Object[]{params.getString("wp_out_code"), outRow.getString("wp_code"), wpRow.getString("wp_code")}));
        }
        //判断获取工单工序是否回测
        if ("y".equals(wpRow.getString("is_retest"))) {
            //该接续工序需要回测，不允许发接续请单
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0358",
                    new Object[]{params.getString("wp_out_code"), outRow.getString("wp_code"), wpRow.getString("wp_code")}));
        }
        //判断该接续工序是否为研磨抛光工序
        if (wpRow.getInt("is_rnd_wp_type") == 2) {//研磨抛光工序
            // The successor is also refused when is_retest is 'y' (mas.msg.0358) or when
            // is_rnd_wp_type equals 2 (mas.msg.0359).
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0359",
                    new Object[]{params.getString("wp_out_code"), outRow.getString("wp_code"), wpRow.getString("wp_code")}));
        }
        //判断合格的委外LB是否都在委外单的工序上
        String sql1 = "select count(*) count,sum(case when lb.mo_tpwp_id=t.mo_tpwp_id then 1 else 0 end ) wplbcount,sum(r.pass_qty) pass_qty from mas_wp_out_dt d \n" +
                "join mas_wp_out t on t.wp_out_code =d.wp_out_code and d.org_code =t.org_code \n" +
                "join mas_out_rcv r on r.wp_out_code=d.wp_out_code and d.lb_code =r.lb_code and r.org_code =d.org_code \n" +
                "join mes_mo_lb lb on lb.lb_code =d.lb_code and lb.mo_code =t.mo_code and d.org_code =lb.org_code \n" +
                "where d.wp_out_code =:wp_out_code\n" +
                "and d.org_code =:org_code \n" +
                "and r.pass_qty >0";
        // Only org_code and wp_out_code are copied, so the aggregate binds nothing else from the
        // caller's params.
        DataRow sumParams = new DataRowImpl();
        sumParams.addAll(params, new String[]{"org_code", "wp_out_code",});
        // Counts received LBs with pass_qty above zero, counts how many of them sit on the order's
        // own mo_tpwp_id, and sums their pass_qty.
        DataRow dataRow = masterDaoHelper.selectOne(sql1, sumParams);
        // A null row or a count of 0 goes to the else branch, which throws mas.msg.0261, so the
        // order needs at least one received LB with a positive pass quantity.
        if (null != dataRow && dataRow.getInt("count") > 0) {
            // Every passed LB must still be on the order's process: for example 5 passed LBs of
            // which 4 match mo_tpwp_id give 5 != 4 and mas.msg.2154.
            if (dataRow.getInt("count") != dataRow.getInt("wplbcount")) {
                String msg = messageHelper.getAsFormat("mas.msg.2154", new Object[]{sumParams.getString("wp_out_code")});
                throw new BusinessException(msg);
            }
            // These keys are written into the caller's own params, so the caller can read the
            // successor's code and name when this method returns.
            params.setString("next_wp_code", wpRow.getString("wp_code"));
            params.setString("next_wp_name", wpRow.getString("next_wp_name"));
            //判断所有LB的类型是否都是一致 is_same = y 一致,is_same = n 不一致
            String isSame = "y";
            int firstType = 0;
            String firstLb = "";
            String errMessage = "";
            //遍历委外收货确认明细,获取合格品
            String returnSql = "select a.* from mas_wpout_cfm_dt a \n" +
                    "left join  mas_wpout_cfm_hd b on a.org_code = b.org_code and a.out_cfm_code = b.out_cfm_code \n" +
                    "where a.qlty_stat = 2 and b.org_code =:org_code and b.wp_out_code =:wp_out_code \n and b.is_rcv_cfm = 'y' ";
            // Reads the confirmed good detail rows (qlty_stat 2 on a header with is_rcv_cfm 'y');
            // none means mas.msg.0261 again.
            DataTable lbTable = masterDaoHelper.select(returnSql, params);
            if (lbTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0261",
                        new Object[]{params.getString("wp_out_code")}));
            }
            // Each LB is put through the common LB check toward the successor, and then its
            // outsourcing info is read; the first LB fixes firstType and every later LB is
            // compared with it.
            for (int j = 0; j < lbTable.size(); j++) {
                DataRow lbInfo = lbTable.get(j);
                DataRow check = new DataRowImpl();
                check.setString("org_code", params.getString("org_code"));
                check.setString("mo_code", outRow.getString("mo_code"));
                check.setString("lb_code", lbInfo.getString("lb_code"));
                check.setString("next_wp_code", wpRow.getString("wp_code"));
                masCommonService.masCommonLbCheck(check);
                // wp_code is set only after masCommonLbCheck, so that check sees next_wp_code
                // alone, while masGetLbWpOutInfo also receives wp_code.
                check.setString("wp_code", wpRow.getString("wp_code"));
                DataRow checkInfo = masWpOutCommonService.masGetLbWpOutInfo(check);
                if (j == 0) {
                    firstType = checkInfo.getInt("wp_out_type");
                    firstLb = lbInfo.getString("lb_code");
                } else {
                    // For example, LBs A and B of type 1 and C of type 2 stop the loop at C, and
                    // the message names A, C and the successor process.
                    if (checkInfo.getInt("wp_out_type") != firstType) {
                        isSame = "n";
                        errMessage = messageHelper.getAsFormat("mas.msg.0100",
                                new Object[]{firstLb, lbInfo.getString("lb_code"), wpRow.getString("wp_code")});
                        break;
                    }
                }
            }
            //有问题的话直接抛出错误
            if ("n".equals(isSame)) {
                throw new BusinessException(errMessage);
            }
            // getOutPassQty checks the order's status again and writes the sum of confirmed header
            // pass_qty into params, returning that same params object.
            DataRow passRow = getOutPassQty(params);
            DataRow outInfo = new DataRowImpl();
            outInfo.setString("org_code", params.getString("org_code"));
            outInfo.setString("mo_code", outRow.getString("mo_code"));
            outInfo.setString("dept_code", outRow.getString("dept_code"));
            outInfo.setString("wp_code", wpRow.getString("wp_code"));
            // The candidate orders are matched on the confirmed header sum, not on the receipt sum
            // counted above.
            outInfo.setNumeric("wp_out_qty", passRow.getNumeric("pass_qty")); //合格品数量
            outInfo.setInt("wp_out_type", firstType);
            //检查是否已经有委外单是否可以接续
            String outSql = "select t.*,b.sup_name,c.dept_name from mas_wp_out t \n" +
                    "left join bs_sup b on t.sup_code =b.sup_code \n" +
                    "left join ims_dept c on t.dept_code = c.dept_code and c.org_code = t.org_code \n" +
                    "where t.wp_out_qty=:wp_out_qty and t.org_code =:org_code and t.mo_code =:mo_code\n" +
                    "and t.mas_audit_stat=2 and t.wp_out_stat =0 and t.out_status =0\n" +
                    "and t.dept_code=:dept_code and t.wp_out_type =:wp_out_type  \n" +
                    "and t.wp_code =:wp_code";
            // Finds existing orders for the same org, work order, dept, type and successor process
            // whose wp_out_qty equals exactly that pass quantity and whose status values are 2, 0
            // and 0; an empty result is returned as it is.
            DataTable dts = masterDaoHelper.select(outSql, outInfo);
            // 校验合格数量不超过下一工序可委外的最大数量
            BigDecimal passQty = dataRow.getNumeric("pass_qty");
            String nextWpCode = wpRow.getString("wp_code");

            DataRow maxQtyParams = new DataRowImpl();
            maxQtyParams.setObject("org_code", outRow.getObject("org_code"));
            maxQtyParams.setObject("mo_code", outRow.getObject("mo_code"));
            maxQtyParams.setObject("wp_code", wpRow.getObject("wp_code"));
            // The work-order row gives p_qty, phase_code and use_job; p_qty and phase_code are
            // added to maxQtyParams because getWpOutMaxQty and checkJobQty both require them.
            DataRow moRow = checkHelper.checkData("bs_mo_mas", maxQtyParams, 1L);
            maxQtyParams.setObject("p_qty", moRow.getObject("p_qty"));
            maxQtyParams.setObject("phase_code", moRow.getObject("phase_code"));
            // A null maximum means getMaxPqty found no maximum current production quantity; both
            // the cap and the job check are then skipped.
            BigDecimal maxQty = getWpOutMaxQty(maxQtyParams);
            if (null != maxQty) {
                // Equal quantities pass; for example maxQty 350 and passQty 400 throws
                // mas.msg.2155 with 400, the successor and 350.
                if (!NumberUtils.greaterEqual(maxQty, passQty)) {
                    String msg = messageHelper.getAsFormat("mas.msg.2155", new Object[]{NumberUtils.toStr(passQty), nextWpCode, maxQty});
                    throw new BusinessException(msg);
                }
                // 执行工单
                boolean flag = 1 == wpRow.getInt("wp_work_type") && moRow.getString("use_job").equals("y");
                // The job check runs only when the successor's wp_work_type is 1 and the work
                // order has use_job 'y'; it receives the receipt pass_qty as wp_out_qty.
                if (flag) {
                    maxQtyParams.setObject("wp_out_qty", dataRow.getObject("pass_qty"));
                    checkJobQty(maxQtyParams);
                }
            }
            // Only reached when every guard passed and the receipt pass quantity fits both limits.
            return dts;
        } else {
            // Reached when the aggregate found no received LB with a positive pass quantity.
            String msg = messageHelper.getAsFormat("mas.msg.0261", new Object[]{sumParams.getString("wp_out_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * Limits an outsourced quantity to what the work-order process still has free: available =
     * (getMaxPqty, else p_qty) + quantity in process - quantity already held by production jobs.
     * For example maxTqty 800, clQty 50 and job quantity 600 give 250, so wp_out_qty 300 throws
     * mas.msg.2162 while 250 passes.
     */
    public void checkJobQty(DataRow params) {
        // p_qty is not in the required list but is the fallback when getMaxPqty returns null;
        // getCanContOutInfo always sets it.
        checkHelper.checkDataRow(params, new String[]{"org_code", "wp_code", "mo_code", "wp_out_qty", "phase_code"}, 3L);
        // 获取出货数量
        BigDecimal outQty = params.getNumeric("wp_out_qty");
        // 获取工单工序的最大现生产数量
        BigDecimal maxTqty = mesLbScanSubmitService.getMaxPqty(params);
        if (null == maxTqty) {
            maxTqty = params.getNumeric("p_qty");
        }
        // 获取工单工序下生产作业的作业数量
        BigDecimal otherJobQty = getOtherJobQty(params);
        // 获取在品数量
        BigDecimal clQty = getClQty(params);
        // 可用数量 = 最大现生产数(无则取P数量) + 在品数量 - 作业数量
        BigDecimal qty = NumberUtils.subtract(NumberUtils.add(maxTqty, clQty), otherJobQty);
        //判断可用数量
        if (NumberUtils.greater(outQty, qty)) {
            // The message shows the requested quantity, the process and the computed available
            // quantity.
            String msg = messageHelper.getAsFormat("mas.msg.2162", new Object[]{NumberUtils.toStr(outQty), params.getString("wp_code"), NumberUtils.toStr(qty)});
            throw new BusinessException(msg);
        }
    }

    //获取在品数量
    private BigDecimal getClQty(DataRow params) {
        // Sums wp_clqty over the work order's progress rows that are not cancelled; the filter on
        // b.wp_code drops rows that have no matching process row, even though the join is a left
        // join.
        String sql = "select sum (a.wp_clqty) wp_clqty  from bs_mo_prog_wp a \n" +
                "left join bs_mo_tpwp b \n" +
                "on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id\n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code\n" +
                "and b.wp_code =:wp_code and a.is_cancel ='n' ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        // Both a null row and an empty SUM give zero, so a process without progress rows adds
        // nothing to the available quantity.
        return null == dataRow ? BigDecimal.ZERO : (dataRow.existsAndNotEmpty("wp_clqty") ? dataRow.getNumeric("wp_clqty") : BigDecimal.ZERO);
    }

    //获取工单工序下生产作业的作业数量
    private BigDecimal getOtherJobQty(DataRow params) {
        // Sums the quantity held by production jobs (mo_job_type 1) on this process: a detail in
        // job_dt_stat 5 counts only PASS_QTY, any other status counts PASS_QTY + uncmp_qty. For
        // example pass 40 and uncompleted 10 count 50, or 40 in status 5; no rows give zero.
        String sql = "select sum(case when d.job_dt_stat =5 then d.PASS_QTY  \n" +
                "else d.PASS_QTY + d.uncmp_qty end ) total_job_qty\n" +
                "from mas_mo_job_dt d\n" +
                "left join mas_mo_job j on d.mo_job_code =j.mo_job_code and d.org_code =j.org_code \n" +
                "where j.org_code=:org_code\n" +
                "and j.mo_code =:mo_code\n" +
                "and d.wp_code=:wp_code\n" +
                "and j.mo_job_type=1 ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        return null == dataRow ? BigDecimal.ZERO : (dataRow.existsAndNotEmpty("total_job_qty") ? dataRow.getNumeric("total_job_qty") : BigDecimal.ZERO);
    }

    /**
     * 获取工单工序可委外的最大数量
     *
     * @param params org_code:组织代码,wp_code:工序,mo_code:工单,p_qty:计划数量,phase_code:阶段代码
     * @return 可委外数量，无最大现生产数时返回null
     */
    public BigDecimal getWpOutMaxQty(DataRow params) {
        // 校验
        checkHelper.checkDataRow(params, new String[]{"org_code", "wp_code", "mo_code", "p_qty", "phase_code"}, 3L);
        // 最大数量
        BigDecimal pQty = params.getNumeric("p_qty");
        // 获取委外未退回数量
        DataRow notEndParams = new DataRowImpl();
        // Only these three keys are copied, and the four sums below all bind this row.
        notEndParams.setString("wp_code", params.getString("wp_code"));
        notEndParams.setString("mo_code", params.getString("mo_code"));
        notEndParams.setString("org_code", params.getString("org_code"));
        // Quantity still out on type 1 orders for this work order and process: wp_out_qty minus
        // return_qty, summed over orders of every status.
        String notEndSql = "select sum(t.wp_out_qty-t.return_qty)\n" +
                "wp_out_qty from mas_wp_out t\n" +
                "where t.mo_code=:mo_code and t.org_code=:org_code\n" +
                "and t.wp_code=:wp_code \n" +
                "and t.wp_out_type = 1 ";
        DataRow notEndRows = masterDaoHelper.selectOne(notEndSql, notEndParams);
        // The row from selectOne is read directly; its value feeds the formula below through
        // NumberUtils.
        BigDecimal notEndOutQty = notEndRows.getNumeric("wp_out_qty");
        //获取收货合格品总数量
        String returnSql = "select sum(m.ic_qty) ic_qty from mas_wp_out o \n" +
                " join mas_out_rcv m on o.org_code =m.org_code and o.wp_out_code =m.wp_out_code \n" +
                " where o.mo_code=:mo_code and o.wp_code=:wp_code \n" +
                "and o.wp_out_type = 1 and o.org_code=:org_code and m.is_rcv_cfm ='y' ";
        // Adds back the inspected-good quantity (ic_qty) from receipt-confirmed rows of the same
        // type 1 orders.
        DataRow returnRow = masterDaoHelper.selectOne(returnSql, notEndParams);
        BigDecimal returnQty = returnRow.getNumeric("ic_qty");
        // 获取工单工序总工作量
        String prodWpSql = "select sum(t.wp_psqty) wp_tqty from bs_mo_prog_wp  t \n" +
                "join bs_mo_tpwp tp on tp.mo_tpwp_id =t.mo_tpwp_id\n" +
                "where t.mo_code=:mo_code and t.org_code=:org_code\n" +
                "and tp.wp_code=:wp_code\n";
        // Total wp_psqty reported for this process across the work order's progress rows.
        DataRow proWp = masterDaoHelper.selectOne(prodWpSql, notEndParams);
        BigDecimal wpTqty = proWp.getNumeric("wp_tqty");
        //现存量
        String startQtySql = " select sum(lb.lb_qty -m.wp_pass_qty) start_qty  from mes_mo_lb lb join mes_mo_lb_mas m on  lb.org_code =m.org_code and lb.mo_code =m.mo_code and lb.lb_code =m.lb_code \n" +
                "join bs_mo_tpwp t on t.mo_tpwp_id =lb.mo_tpwp_id\n" +
                "where m.lb_stat  =1 and t.wp_code =:wp_code and lb.org_code =:org_code and lb.mo_code =:mo_code and lb.wp_rs =99\n";
        // Current stock at this process: lb_qty minus wp_pass_qty for LBs in lb_stat 1 with wp_rs
        // 99.
        DataRow startRow = masterDaoHelper.selectOne(startQtySql, notEndParams);
        BigDecimal startQty = startRow.getNumeric("start_qty");
        // All four sums are queried before this null check, so a null maximum skips the whole
        // result, not just these queries.
        BigDecimal maxPqty = mesLbScanSubmitService.getMaxPqty(params);
        if (maxPqty == null) {
            return null;
        }
        // 可委外数 = 工单计划数 - 委外未退回数 + 委外收货合格数 - 工序总工作量 - 现存量
        BigDecimal canWpOutQty = NumberUtils.subtract(pQty, notEndOutQty);
        canWpOutQty = NumberUtils.add(canWpOutQty, returnQty);
        canWpOutQty = NumberUtils.subtract(canWpOutQty, wpTqty);
        canWpOutQty = NumberUtils.subtract(canWpOutQty, startQty);
        // 返回计算结果
        return canWpOutQty;
    }

    /**
     * LB发送委外检验：校验
     *
     * @param params org_code:组织代码,wp_out_code:委外单号,lb_list:委外LB列表DataTable/lb_code:LB代码
     */
    public void wpOutSendCheck(DataRow params) {
        // wpOutSend makes the same switch, and each check stores what its own save reads (out_info
        // without QC, qctp_check with QC), so the QC setting must be the same for both calls.
        boolean enableQc = grantHelper.enableQc();
        if (enableQc) {
            //启用QC模块
            isQcSendCheck(params);
        } else {
            //禁用QC模块
            isNotQcSendCheck(params);
        }
    }

    /**
     * Without QC, checks the order and each LB to be sent and totals their ic_qty into send_qty;
     * isNotQcSend later reads send_qty, out_info and lb_list from the same params.
     */
    private void isNotQcSendCheck(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"lb_list"}, 1L);
        //检查委外单
        DataRow outParams = new DataRowImpl();
        // A wider status filter than the continuation checks: wp_out_stat may be 1 or 2 here.
        outParams.setObject("_stat_values_in_mas_audit_stat", Collections.singletonList(2));
        outParams.setObject("_stat_values_in_out_status", Arrays.asList(2, 1));
        outParams.setObject("_stat_values_in_wp_out_stat", Arrays.asList(1, 2));
        outParams.setString("model_code", "mas_wp_out");
        outParams.setLong("check_type", 545L);
        outParams.setString("wp_out_code", params.getString("wp_out_code"));
        outParams.setString("org_code", params.getString("org_code"));
        DataRow outRow = checkHelper.checkData(outParams);
        //检查LB列表
        BigDecimal sendQty = BigDecimal.ZERO;
        // Each row in lb_list must carry org_code, lb_code and ic_qty plus the receipt's key
        // columns (wp_out_code, out_rcv_id, is_send), because the save uses them to update
        // mas_out_rcv.
        DataTable listTable = params.getObject("lb_list", DataTable.class);
        for (int i = 0; i < listTable.size(); i++) {
            DataRow dataRow = listTable.get(i);
            //LB共通检查（不检查状态）
            DataRow lbCheck = new DataRowImpl();
            lbCheck.setString("org_code", dataRow.getString("org_code"));
            lbCheck.setString("lb_code", dataRow.getString("lb_code"));
            // The common LB check runs with no_check_stat 'y' and lb_is_out 'y', so an LB that is
            // currently out is checked without its status.
            lbCheck.setString("no_check_stat", "y");
            lbCheck.setString("lb_is_out", "y");
            masCommonService.masCommonLbCheck(lbCheck);
            //收货单检查
            checkHelper.checkData("mas_out_rcv", dataRow, 1025L);
            // For example, rows with ic_qty 10, 20 and 5 give send_qty 35, which becomes the
            // confirmation header's pass_qty.
            sendQty = NumberUtils.add(sendQty, dataRow.getNumeric("ic_qty"));
        }
        params.setNumeric("send_qty", sendQty);
        params.setObject("out_info", outRow);
    }

    /**
     * With QC enabled, builds one inspection request for the whole list (work order, product,
     * inspection type, process, order code, customer, lot, SKU, LB type and one lpn per LB), has
     * the QC service validate it, and stores it as qctp_check for isQcSend.
     */
    private void isQcSendCheck(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"lb_list"}, 1L);
        //获取QC检验单类型
        String sql = "  select qctp_code from qc_qctp_type where qctp_spcl = 1 and org_code =:org_code";
        // The org needs an inspection type with qctp_spcl 1; without one, mas.msg.0215 is thrown
        // before any order or LB is checked.
        DataRow qcRow = masterDaoHelper.selectOne(sql, params);
        if (null == qcRow) {
            throw new BusinessException(messageHelper.get("mas.msg.0215"));
        }
        //检查委外单
        DataRow outParams = new DataRowImpl();
        outParams.setObject("_stat_values_in_mas_audit_stat", Collections.singletonList(2));
        outParams.setObject("_stat_values_in_out_status", Arrays.asList(2, 1));
        outParams.setObject("_stat_values_in_wp_out_stat", Arrays.asList(1, 2));
        outParams.setString("model_code", "mas_wp_out");
        outParams.setLong("check_type", 545L);
        outParams.setString("wp_out_code", params.getString("wp_out_code"));
        outParams.setString("org_code", params.getString("org_code"));
        DataRow outRow = checkHelper.checkData(outParams);
        // The work-order row supplies cust_code, prod_lotno and prod_sku_code for the inspection
        // request.
        DataRow moInfo = checkHelper.checkData("bs_mo", outRow, 1L);
        //校验QC数据
        DataRow qcCheck = new DataRowImpl();
        qcCheck.setString("org_code", params.getString("org_code"));
        qcCheck.setString("mo_code", outRow.getString("mo_code"));
        qcCheck.setString("mtrl_code", outRow.getString("prod_code"));
        qcCheck.setString("qctp_code", qcRow.getString("qctp_code"));
        qcCheck.setString("sd_wp_code", outRow.getString("wp_code"));
        qcCheck.setString("sd_trx_code", outRow.getString("wp_out_code"));
        qcCheck.setString("cust_code", moInfo.getString("cust_code"));
        qcCheck.setString("lotno", moInfo.getString("prod_lotno"));
        qcCheck.setString("sku_code", moInfo.getString("prod_sku_code"));
        //检查LB列表
        DataTable lpnList = new DataTable();
        //发送委外检验
        DataTable listTable = params.getObject("lb_list", DataTable.class);
        DataRow lbType = new DataRowImpl();
        lbType.setString("mo_code", moInfo.getString("mo_code"));
        lbType.setString("org_code", moInfo.getString("org_code"));
        // The inspection LB type comes from the first entry in lb_list only and is used for the
        // whole request.
        lbType.setString("lb_code", listTable.get(0).getString("lb_code"));
        // 获取LB检验类型
        DataRow typeRow = masReportWorkPublicFunService.getQcLbType(lbType);
        qcCheck.setInt("cl_lb_type", typeRow.getInt("cl_lb_type"));
        for (int i = 0; i < listTable.size(); i++) {
            DataRow dataRow = listTable.get(i);
            //LB共通检查（不检查状态）
            DataRow lbCheck = new DataRowImpl();
            lbCheck.setString("org_code", dataRow.getString("org_code"));
            lbCheck.setString("lb_code", dataRow.getString("lb_code"));
            lbCheck.setString("no_check_stat", "y");
            lbCheck.setString("lb_is_out", "y");
            masCommonService.masCommonLbCheck(lbCheck);
            //收货单检查
            checkHelper.checkData("mas_out_rcv", dataRow, 1025L);
            DataRow lbInfo = new DataRowImpl();
            // Each lpn gets a fresh uuid as ext_seq, its quantity from ic_qty and lb_code as the
            // lpn.
            lbInfo.setString("ext_seq", uuidHelper.next());
            lbInfo.setNumeric("lpn_qty", dataRow.getNumeric("ic_qty"));
            lbInfo.setString("lpn", dataRow.getString("lb_code"));
            lpnList.add((DataRowImpl) lbInfo);
        }
        qcCheck.setObject("lpns", lpnList);
        // The QC service validates the assembled request; the same qcCheck object then goes to
        // saveInspectByWpQc in isQcSend.
        qcClMasCommonService.checkInspectByWpQc(qcCheck);
        params.setObject("qctp_check", qcCheck);
    }


    /**
     * LB发送委外检验
     *
     * @param params org_code:组织代码,wp_out_code:委外单号,send_qty:发送数量,lb_list:委外LB列表DataTable/lb_code:LB代码
     */
    @MasterTransactional
    public void wpOutSend(DataRow params) {
        // Branches the same way as wpOutSendCheck, so that method must already have run on these
        // params.
        boolean enableQc = grantHelper.enableQc();
        if (enableQc) {
            isQcSend(params);
        } else {
            isNotQcSend(params);
        }
    }

    /**
     * Without QC, records the sent LBs as passed without inspection: one confirmation header whose
     * pass_qty is send_qty and ng_qty zero, one detail per LB, and each receipt row marked is_send
     * 'y'. When phase parameter masp0017 is 1, the new confirmation is also checked and confirmed
     * at once.
     */
    private void isNotQcSend(DataRow params) {
        //检查数据
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code", "send_qty"}, 3L);
        checkHelper.checkParams(params, new String[]{"lb_list"}, 1L);
        //获取委外单信息
        DataRow outRow = params.getObject("out_info", DataRow.class);
        //发送委外检验
        DataRow cfmHdParam = DataRowImpl.create();
        // outRow comes from out_info, which only isNotQcSendCheck writes.
        cfmHdParam.setObject("org_code", params.getObject("org_code"));
        DataRow codeParams = DataRowImpl.create();
        codeParams.setObject("org_code", params.getObject("org_code"));
        codeParams.setObject("dn_rule_code", "MAS_OUT_CFM_CODE");
        // One new MAS_OUT_CFM_CODE is shared by the header and every detail inserted below.
        final String trxCode = bsService.createCode(codeParams);
        cfmHdParam.setObject("org_code", params.getObject("org_code"));
        cfmHdParam.setObject("out_cfm_code", trxCode);
        cfmHdParam.setObject("wp_out_code", outRow.getObject("wp_out_code"));
        cfmHdParam.setObject("mo_code", outRow.getObject("mo_code"));
        cfmHdParam.setObject("wp_code", outRow.getObject("wp_code"));
        cfmHdParam.setObject("prod_code", outRow.getObject("prod_code"));
        cfmHdParam.setObject("is_sts", "n");
        cfmHdParam.setObject("pass_qty", params.getObject("send_qty"));
        cfmHdParam.setObject("ng_qty", BigDecimal.ZERO);
        cfmHdParam.setObject("is_rcv_cfm", "n");
        cfmHdParam.setObject("is_qc_scfm", "n");
        masterDaoHelper.insertTable("mas_wpout_cfm_hd", cfmHdParam);
        //检查LB列表
        DataTable listTable = params.getObject("lb_list", DataTable.class);
        for (int i = 0; i < listTable.size(); i++) {
            DataRow dataRow = listTable.get(i);
            DataRow masLbParams = new DataRowImpl();
            //委外免检合格
            masLbParams.setObject("org_code", dataRow.getObject("org_code"));
            masLbParams.setObject("out_cfm_code", trxCode);
            masLbParams.setObject("lb_code", dataRow.getObject("lb_code"));
            // Every detail is stored with qlty_stat 2 and qc_scfm_stat 1, with lb_qty from the
            // receipt's ic_qty and a link to out_rcv_id.
            masLbParams.setObject("qlty_stat", 2);
            masLbParams.setObject("qc_scfm_stat", 1);
            masLbParams.setObject("lb_qty", dataRow.getObject("ic_qty"));
            masLbParams.setObject("out_rcv_id", dataRow.getObject("out_rcv_id"));
            masterDaoHelper.insertTable("mas_wpout_cfm_dt", masLbParams);
            //部品收货
            DataRow outRcvParams = new DataRowImpl();
            // The plain key holds the new value and the old_ keys hold the receipt row as read,
            // which updateTable receives together.
            outRcvParams.setObject("is_send", "y");
            outRcvParams.setObject("old_is_send", dataRow.getObject("is_send"));
            outRcvParams.setObject("old_org_code", dataRow.getObject("org_code"));
            outRcvParams.setObject("old_wp_out_code", dataRow.getObject("wp_out_code"));
            outRcvParams.setObject("old_lb_code", dataRow.getObject("lb_code"));
            outRcvParams.setObject("old_out_rcv_id", dataRow.getObject("out_rcv_id"));
            masterDaoHelper.updateTable("mas_out_rcv", outRcvParams);
        }
        // The work order is read again only to get phase_code for the parameter lookup.
        DataRow moInfo = checkHelper.checkData("bs_mo", outRow, 1L);
        int masp0017 = bsPhasePrmService.getInt(params.getString("org_code"),
                moInfo.getString("phase_code"), "masp0017", true);
        if (1 == masp0017) {
            //委外收货单确认
            DataRow cfm = new DataRowImpl();
            // cfm starts as a copy of the order row, with out_cfm_code replaced, so checkData
            // returns the header inserted above; the confirm check runs before the confirmation
            // itself.
            cfm.addAll(outRow);
            cfm.setObject("out_cfm_code", trxCode);
            DataRow dataRow = checkHelper.checkData("mas_wpout_cfm_hd", cfm, 1L);
            masWpOutConfirmService.outCfmConfirmCheck(dataRow);
            masWpOutConfirmService.outCfmConfirm(dataRow);
        }
    }

    /**
     * With QC enabled, saves the inspection stored by isQcSendCheck, links each receipt row to its
     * cl_code with qlty_stat 1 and is_send 'y', and, if the inspection comes back audited, turns
     * the per-lpn results into a receipt confirmation through qcToOutCfm.
     */
    private void isQcSend(DataRow params) {
        //QC数据检查
        DataRow qcCheck = params.getObject("qctp_check", DataRow.class);
        //生成检验数据
        DataRow qcInfo = qcClMasCommonService.saveInspectByWpQc(qcCheck);
        // qcInfo carries at least cl_code and is_audit; it is also returned to the caller as
        // qctp_info.
        params.setObject("qctp_info", qcInfo);
        //部品收货更新
        DataTable listTable = params.getObject("lb_list", DataTable.class);
        for (int i = 0; i < listTable.size(); i++) {
            DataRow dataRow = listTable.get(i);
            //部品收货
            DataRow outRcvParams = new DataRowImpl();
            // Receipt rows now point at the new inspection with qlty_stat 1; the old_ values,
            // including cl_code and qlty_stat, come from the list row.
            outRcvParams.setObject("is_send", "y");
            outRcvParams.setObject("cl_code", qcInfo.getString("cl_code"));
            outRcvParams.setObject("qlty_stat", 1);
            outRcvParams.setObject("old_is_send", dataRow.getObject("is_send"));
            outRcvParams.setObject("old_cl_code", dataRow.getString("cl_code"));
            outRcvParams.setObject("old_org_code", dataRow.getObject("org_code"));
            outRcvParams.setObject("old_wp_out_code", dataRow.getObject("wp_out_code"));
            outRcvParams.setObject("old_lb_code", dataRow.getObject("lb_code"));
            outRcvParams.setObject("old_out_rcv_id", dataRow.getObject("out_rcv_id"));
            outRcvParams.setObject("old_qlty_stat", dataRow.getObject("qlty_stat"));
            masterDaoHelper.updateTable("mas_out_rcv", outRcvParams);
        }
        //QC确认
        if (qcInfo.getString("is_audit").equals("y")) {
            // org_code is added to qcInfo because the two queries below bind it alongside cl_code.
            qcInfo.setString("org_code", params.getString("org_code"));
            String lbSql = "select a.org_code,a.cl_code,a.mo_code,a.sd_wp_code,a.mtrl_code,a.is_sts_qc,a.sd_trx_code,\n" +
                    "a.cl_user,a.cl_date,b.qctp_code,c.qctp_name,c.qctp_spcl,d.mrb_rs from qc_cl a \n" +
                    " left join qc_cl_mas b on a.cl_code  = b.cl_code and a.org_code = b.org_code \n" +
                    " left join qc_qctp_type  c on b.qctp_code  = c.qctp_code  and a.org_code = c.org_code  \n" +
                    " left join qc_mrb  d on a.cl_code  = d.cl_code  and a.org_code = d.org_code \n" +
                    " where a.org_code =:org_code and a.cl_code =:cl_code ";
            DataRow qcData = masterDaoHelper.selectOne(lbSql, qcInfo);
            // With no qc_cl row the method returns; the inspection and receipt updates above are
            // kept and no confirmation is written.
            if (qcData == null) {
                return;
            }
            //写入数据发货确认单lb明细
            DataRow qcCfm = DataRowImpl.create();
            // The inspection header maps onto the confirmation: sd_wp_code becomes wp_code,
            // mtrl_code becomes prod_code, sd_trx_code becomes wp_out_code, and cl_user and
            // cl_date become scfm_stat_by and scfm_stat_date.
            qcCfm.setString("org_code", qcData.getString("org_code"));
            qcCfm.setString("mo_code", qcData.getString("mo_code"));
            qcCfm.setString("cl_code", qcData.getString("cl_code"));
            qcCfm.setString("wp_code", qcData.getString("sd_wp_code"));
            qcCfm.setString("prod_code", qcData.getString("mtrl_code"));
            qcCfm.setString("is_sts", qcData.getString("is_sts_qc"));
            qcCfm.setString("wp_out_code", qcData.getString("sd_trx_code"));
            qcCfm.setString("scfm_stat_by", qcData.getString("cl_user"));
            qcCfm.setDate("scfm_stat_date", qcData.getDate("cl_date"));
            qcCfm.setString("qctp_code", qcData.getString("qctp_code"));
            String isRefuse = "n";
            if (qcData.existsAndNotEmpty("mrb_rs")) {
                int mbrRs = qcData.getInt("mrb_rs");
                // 批退
                if (3 == mbrRs) {
                    // An MRB result of 3 marks the batch as refused, which changes how every
                    // failed lpn below is judged.
                    isRefuse = "y";
                }
            }
            BigDecimal passQty = BigDecimal.ZERO;//合格数
            BigDecimal ngQty = BigDecimal.ZERO;
            String qcLpnSql = "select a.lpn,a.lpn_qty,a.ref_lpn,a.lpn_rs,b.scrap_type  from qc_cl_lpn a\n" +
                    "left join qc_cl_lpn_mas b on a.cl_code  = b.cl_code and a.seq = b.seq and a.org_code = b.org_code \n" +
                    "where a.cl_code =:cl_code and a.org_code =:org_code  ";
            // One row per inspected lpn, with its result (lpn_rs), source lpn (ref_lpn) and any
            // scrap_type.
            DataTable lpns = masterDaoHelper.select(qcLpnSql, qcInfo);
            DataTable dataRows = new DataTable();
            for (int i = 0; i < lpns.size(); i++) {
                DataRow lpnRow = lpns.get(i);
                DataRow lpn = DataRowImpl.create();
                lpn.setString("lb_code", lpnRow.getString("lpn"));
                lpn.setNumeric("lb_qty", lpnRow.getNumeric("lpn_qty"));
                // src_lb_code comes from ref_lpn through DataRowUtils.getStringOrOldDef, with null
                // as the default.
                lpn.setString("src_lb_code", DataRowUtils.getStringOrOldDef(lpnRow, "ref_lpn", null));
                if (lpnRow.existsAndNotEmpty("scrap_type")) {
                    lpn.setInt("scrap_type", lpnRow.getInt("scrap_type"));
                }
                // lpn_rs 1 counts as good (qlty_stat 2, qc_scfm_stat 1); any other value is NG
                // with qlty_stat 3, judged 3/2 when the batch is refused, 3/3 when a scrap_type is
                // set, and otherwise 1/1.
                if (1 == lpnRow.getInt("lpn_rs")) {
                    //合格
                    lpn.setInt("qlty_stat", 2);
                    lpn.setInt("qc_scfm_stat", 1);
                    passQty = NumberUtils.add(passQty, lpnRow.getNumeric("lpn_qty"));
                } else {
                    // NG quantities accumulate apart from good ones; for example lpns of 40 good
                    // and 10 NG give pass_qty 40 and ng_qty 10 on the confirmation.
                    ngQty = NumberUtils.add(ngQty, lpnRow.getNumeric("lpn_qty"));
                    lpn.setInt("qlty_stat", 3);
                    if ("y".equals(isRefuse)) {
                        lpn.setInt("ng_judge_type", 3);
                        lpn.setInt("qc_scfm_stat", 2);
                    } else {
                        if (lpnRow.existsAndNotEmpty("scrap_type")) {
                            lpn.setInt("qc_scfm_stat", 3);
                            lpn.setInt("ng_judge_type", 3);
                        } else {
                            lpn.setInt("qc_scfm_stat", 1);
                            lpn.setInt("ng_judge_type", 1);
                        }
                    }
                }
                dataRows.add((DataRowImpl) lpn);
            }
            qcCfm.setNumeric("pass_qty", passQty);
            qcCfm.setNumeric("ng_qty", ngQty);
            qcCfm.setObject("lb_list", dataRows);
            // The confirmation service receives the totals and the per-LB rows in lb_list.
            masWpOutConfirmService.qcToOutCfm(qcCfm);
        }
    }

    /**
     * 核销刚好部品，减少收货数：校验
     *
     * @param params org_code:机构代码, wp_out_code:委外单号 , lb_code:LB代码 ,mo_code:工单编号 ,wp_code : 工序编码,wp_out_type 委外类型
     *               charge_off_lb 要核销的LB
     */
    public void wpOutChargeOffCheck(DataRow params) {
        // Validates charging LB charge_off_lb back against the outsourced LB lb_code: the order
        // detail must be in out_lb_stat 2, the charged LB's quantity must not exceed the detail's
        // return_qty, and following src_lb_code upward from charge_off_lb must end at lb_code. It
        // stores out_lb_info, off_lb, off_lb_qty, out_lb and out_info for wpOutChargeOffSave.
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code", "lb_code", "mo_code", "wp_code", "charge_off_lb", "wp_out_type"},
                3L);
        //共通LB检查
        DataRow lbCheck = new DataRowImpl();
        lbCheck.setString("org_code", params.getString("org_code"));
        // The common check runs on the LB being charged off, toward the order's process, with
        // lb_is_out 'n'.
        lbCheck.setString("lb_code", params.getString("charge_off_lb"));
        lbCheck.setString("mo_code", params.getString("mo_code"));
        lbCheck.setString("next_wp_code", params.getString("wp_code"));
        lbCheck.setString("lb_is_out", "n");
        // For wp_out_type 2 the LB's status is not checked.
        if (params.getInt("wp_out_type") == 2) {
            lbCheck.setString("no_check_stat", "y");
        }
        DataRow offLb = masCommonService.masCommonLbCheck(lbCheck);
        //委外发货明细
        DataRow outParams = new DataRowImpl();
        outParams.setObject("_stat_values_in_out_lb_stat", Collections.singletonList(2));
        outParams.setString("model_code", "mas_wp_out_dt");
        outParams.setLong("check_type", 33L);
        outParams.setString("wp_out_code", params.getString("wp_out_code"));
        outParams.setString("org_code", params.getString("org_code"));
        outParams.setString("lb_code", params.getString("lb_code"));
        // wp_out_dt_id is read from params although it is not in the required list; it identifies
        // the detail together with order, org and LB.
        outParams.setString("wp_out_dt_id", params.getString("wp_out_dt_id"));
        DataRow outLbInfo = checkHelper.checkData(outParams);
        // For example a charged LB of 120 against a detail with return_qty 100 throws
        // mas.msg.0040, while 100 against 100 passes.
        if (NumberUtils.greater(offLb.getNumeric("lb_qty"), outLbInfo.getNumeric("return_qty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0040",
                    new Object[]{offLb.getString("lb_code"), offLb.getNumeric("lb_qty"), outLbInfo.getString("return_qty")}));
        }
        // out_lb_stat is compared again on the returned row; a value other than 2 gets the generic
        // not-allowed-status message for that column.
        if (2 != outLbInfo.getInt("out_lb_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(offLb, "lb_code", "out_lb_stat"));
        }
        //沿来源LB向上查找根LB，出现循环则报错
        String curLb = params.getString("charge_off_lb");
        // Walks up src_lb_code from charge_off_lb, recording each code reached and its level.
        // Trace: C has source B, B has source A, A has none, so curLb ends as A with {B:1, A:3}.
        int level = 1;
        Map<String, Integer> lbMap = new HashMap<>(16);
        boolean endFind = false;
        while (!endFind) {
            DataRow rowParams = new DataRowImpl();
            rowParams.setString("org_code", params.getString("org_code"));
            rowParams.setString("lb_code", curLb);
            String sql = "select org_code,mo_code,lb_code,src_lb_code \n " +
                    "from mes_mo_lb where org_code=:org_code and lb_code=:lb_code \n " +
                    "order by created_date desc";
            // The newest mes_mo_lb row for the code is used when several share it.
            DataRow lbRow = masterDaoHelper.selectOne(sql, rowParams);
            // A link in the chain with no mes_mo_lb row stops the check with the undefined-value
            // message for lb_code and org_code.
            if (lbRow == null) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(rowParams, new String[]{"lb_code", "org_code"}));
            }
            if (lbRow.existsAndNotEmpty("src_lb_code")) {
                curLb = lbRow.getString("src_lb_code");
                // A code that was already reached means the chain loops, and mas.msg.0029 names
                // the charged LB; the starting LB is not in the map, so a loop back to it is found
                // one step later.
                if (lbMap.containsKey(curLb)) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0029",
                            new Object[]{params.getString("charge_off_lb"), params.getString("org_code")}));
                }
            } else {
                endFind = true;
            }
            lbMap.put(curLb, level);
            level = level + 1;
        }
        // The root of the chain must be the outsourced LB itself; otherwise mas.msg.0030 names
        // both LBs.
        if (!curLb.equals(params.getString("lb_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0030",
                    new Object[]{params.getString("charge_off_lb"), params.getString("lb_code")}));
        }
        //写入临时数据
        params.setObject("out_lb_info", outLbInfo);
        // off_lb_qty copies lb_qty for callers; the save reads off_lb itself.
        params.setObject("off_lb", offLb);
        params.setNumeric("off_lb_qty", offLb.getNumeric("lb_qty"));
        //其它关联检查
        //LB信息
        DataRow outLb = checkHelper.checkData("mes_mo_lb", params, 1L);
        //委外发货单单头
        DataRow outInfo = checkHelper.checkData("mas_wp_out", params, 1L);
        // out_lb is the mes_mo_lb row of lb_code and out_info the order header, both found by the
        // keys already in params.
        params.setObject("out_lb", outLb);
        params.setObject("out_info", outInfo);
    }

    /**
     * 核销刚好部品，减少收货数
     *
     * @param params org_code:机构代码, wp_out_code:委外单号 , lb_code:LB代码 ,mo_code:工单编号 ,wp_code : 工序编码,wp_out_type 委外类型
     *               charge_off_lb 要核销的LB
     */
    @MasterTransactional
    public void wpOutChargeOffSave(DataRow params) {
        // Applies a charge-off validated by wpOutChargeOffCheck: records a mas_rts_lb row, reduces
        // the detail's and the order's return_qty by the charged quantity, sets the charged LB to
        // zero and adds its quantity back to the source LB, and, when the order has a job detail,
        // moves that quantity from completed back to uncompleted.
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code", "lb_code", "mo_code", "wp_code", "charge_off_lb", "wp_out_type"},
                3L);
        // These rows come only from wpOutChargeOffCheck; out_lb and out_info are read further down
        // without a check.
        checkHelper.checkParams(params, new String[]{"out_lb_info", "off_lb"}, 1L);
        DataRow outLbInfo = params.getObject("out_lb_info", DataRow.class);
        DataRow offLb = params.getObject("off_lb", DataRow.class);
        // The uuid becomes rts_lb_id, the key of the new mas_rts_lb row.
        String uuid = uuidHelper.next();
        DataRow outLbStream = new DataRowImpl();
        outLbStream.setObject("rts_lb_id", uuid);
        outLbStream.setObject("org_code", params.getObject("org_code"));
        outLbStream.setObject("wp_out_code", params.getObject("wp_out_code"));
        outLbStream.setObject("lb_code", offLb.getObject("lb_code"));
        outLbStream.setObject("lb_qty", offLb.getObject("lb_qty"));
        outLbStream.setObject("src_lb_code", outLbInfo.getObject("lb_code"));
        // The row links the charged LB to the outsourced LB through src_lb_code, with
        // wpout_lb_type 1.
        outLbStream.setObject("wpout_lb_type", 1);
        outLbStream.setObject("wp_out_dt_id", outLbInfo.getObject("wp_out_dt_id"));
        masterDaoHelper.insertTable("mas_rts_lb", outLbStream);
        //委外发货明细
        BigDecimal newReturnQty = NumberUtils.subtract(outLbInfo.getNumeric("return_qty"), offLb.getNumeric("lb_qty"));
        // For example detail return_qty 100 and charged quantity 30 give 70; old_return_qty is the
        // value read during the check.
        DataRow dtLbParams = DataRowImpl.create();
        dtLbParams.setObject("return_qty", newReturnQty);
        dtLbParams.setObject("old_lb_code", outLbInfo.getObject("lb_code"));
        dtLbParams.setObject("old_org_code", params.getObject("org_code"));
        dtLbParams.setObject("old_wp_out_code", params.getObject("wp_out_code"));
        dtLbParams.setObject("old_return_qty", outLbInfo.getObject("return_qty"));
        dtLbParams.setObject("old_wp_out_dt_id", outLbInfo.getObject("wp_out_dt_id"));
        masterDaoHelper.updateTable("mas_wp_out_dt", dtLbParams);
        //MES LB数据
        DataRow mesLbParams = DataRowImpl.create();
        // The charged LB keeps its row but its quantity is set to zero.
        mesLbParams.setObject("lb_qty", BigDecimal.ZERO);
        mesLbParams.setObject("old_lb_code", offLb.getObject("lb_code"));
        mesLbParams.setObject("old_org_code", offLb.getObject("org_code"));
        mesLbParams.setObject("old_mo_code", offLb.getObject("mo_code"));
        mesLbParams.setObject("old_lb_qty", offLb.getObject("lb_qty"));
        masterDaoHelper.updateTable("mes_mo_lb", mesLbParams);
        DataRow outLb = params.getObject("out_lb", DataRow.class);
        DataRow outInfo = params.getObject("out_info", DataRow.class);
        //恢复LB数量
        DataRow outLbParams = DataRowImpl.create();
        // The source LB gets the quantity back: 200 + 30 = 230 in the same example.
        outLbParams.setObject("lb_qty", NumberUtils.add(outLb.getNumeric("lb_qty"), offLb.getNumeric("lb_qty")));
        outLbParams.setObject("old_lb_code", outLb.getObject("lb_code"));
        outLbParams.setObject("old_org_code", outLb.getObject("org_code"));
        outLbParams.setObject("old_mo_code", outLb.getObject("mo_code"));
        outLbParams.setObject("old_lb_qty", outLb.getObject("lb_qty"));
        masterDaoHelper.updateTable("mes_mo_lb", outLbParams);
        //发货单头修改
        DataRow outParams = DataRowImpl.create();
        // The order header's return_qty drops by the same amount, for example 500 to 470.
        outParams.setObject("return_qty", NumberUtils.subtract(outInfo.getNumeric("return_qty"), offLb.getNumeric("lb_qty")));
        outParams.setObject("old_org_code", outInfo.getObject("org_code"));
        outParams.setObject("old_wp_out_code", outInfo.getObject("wp_out_code"));
        outParams.setObject("old_return_qty", outInfo.getObject("return_qty"));
        masterDaoHelper.updateTable("mas_wp_out", outParams);
        // Only orders linked to a job detail change the job; the job row is read here, at save
        // time.
        if (outInfo.existsAndNotEmpty("mo_job_dt_code")) {
            //工单作业明细检查
            DataRow job = checkHelper.checkData("mas_mo_job_dt", outInfo, 1L);
            DataRow updateJob = new DataRowImpl();
            updateJob.setObject("out_return_qty", NumberUtils.subtract(job.getNumeric("out_return_qty"), offLb.getNumeric("lb_qty")));
            updateJob.setObject("cmp_qty", NumberUtils.subtract(job.getNumeric("cmp_qty"), offLb.getNumeric("lb_qty")));
            updateJob.setObject("uncmp_qty", NumberUtils.add(job.getNumeric("uncmp_qty"), offLb.getNumeric("lb_qty")));
            // The job detail's out_return_qty and cmp_qty fall by the charged quantity and
            // uncmp_qty rises by it, and its status is set to 3.
            updateJob.setObject("job_dt_stat", 3);
            updateJob.setObject("old_out_return_qty", job.getObject("out_return_qty"));
            updateJob.setObject("old_cmp_qty", job.getObject("cmp_qty"));
            updateJob.setObject("old_uncmp_qty", job.getObject("uncmp_qty"));
            updateJob.setObject("old_job_dt_stat", job.getObject("job_dt_stat"));
            updateJob.setObject("old_org_code", outInfo.getObject("org_code"));
            updateJob.setObject("old_mo_job_dt_code", outInfo.getObject("mo_job_dt_code"));
            masterDaoHelper.updateTable("mas_mo_job_dt", updateJob);
        }
    }


    /**
     * 委外单创建：数据检查
     *
     * @param params org_code:组织代码,mo_code:工单,sup_code:供应商,dept_code:通路,wp_code:工序,wp_out_type:委外类型
     *               [1:原物料委外/2:在制委外],wp_out_qty:委外数量
     */
    public void wpOutCreateCheck(DataRow params) {
        // Validates a new order before wpOutCreate: the work order's status and phase type,
        // supplier, dept, the work-order process, the quantity through wpOutQtyCheck, and wc_code
        // when it is given. It writes mo_tpwp_id into params, which wpOutCreate requires.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "sup_code", "dept_code", "wp_code", "wp_out_type",
                        "wp_out_qty"},
                3L);
        //工单检查
        DataRow moParams = new DataRowImpl();
        // The work order may be in mo_stat 5, 1, 2 or 3 and its phase_type must be 5.
        moParams.setObject("_stat_values_in_mo_stat", Arrays.asList(5, 1, 2, 3));
        moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
        moParams.setString("model_code", "bs_mo_mas");
        if (params.exists("execute_job") && "y".equals(params.getString("execute_job"))) {
            // execute_job 'y' selects a different check type; contOutRealCreateCheck sets it for
            // work orders with use_job 'y'.
            moParams.setLong("check_type", 5665L);
        } else {
            moParams.setLong("check_type", 3617L);
        }
        moParams.setString("mo_code", params.getString("mo_code"));
        moParams.setString("org_code", params.getString("org_code"));
        checkHelper.checkData(moParams);
        //供应商
        checkHelper.checkData("bs_sup", params, 2057L);
        //通路
        checkHelper.checkData("ims_dept", params, 9L);
        //检查工单工序信息
        DataRow wpRow = checkHelper.checkData("bs_mo_tpwp_mas", params, 9L);
        // The process row's id is kept so the new order can be linked to it.
        params.setString("mo_tpwp_id", wpRow.getString("mo_tpwp_id"));
        //检查数量
        DataRow outQtyParams = new DataRowImpl();
        outQtyParams.setString("org_code", params.getString("org_code"));
        // The order has no code yet, so the text of message key common.ui.auto.code is passed as
        // wp_out_code, with is_update 'n'.
        outQtyParams.setString("wp_out_code", messageHelper.get("common.ui.auto.code"));
        outQtyParams.setNumeric("wp_out_qty", params.getNumeric("wp_out_qty"));
        outQtyParams.setString("mo_code", params.getString("mo_code"));
        outQtyParams.setString("wp_code", params.getString("wp_code"));
        // wp_out_type is parsed from its string form, so a non-numeric value fails with
        // NumberFormatException.
        outQtyParams.setInt("wp_out_type", Integer.parseInt(params.getString("wp_out_type")));
        outQtyParams.setString("is_update", "n");
        masWpOutCommonService.wpOutQtyCheck(outQtyParams);
        // wc_code is optional and checked only when it has a value.
        if (params.existsAndNotEmpty("wc_code")) {
            checkHelper.checkData("bs_wc", params, 9L);
        }
    }

    /**
     * 创建委外作业
     *
     * @return 委外单号
     */
    @MasterTransactional
    public String wpOutCreate(DataRow params) {
        //数据检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "sup_code", "dept_code", "wp_code", "wp_out_type",
                        "wp_out_qty", "mo_tpwp_id"},
                3L);
        // Inserts the new order header from validated params and logs it, returning the new
        // MAS_WP_OUT_CODE. The server time is read once and used as the audit date.
        Date curDate = masterDaoHelper.getServerDateTime();
        //生成委外发货单
        DataRow codeParams = new DataRowImpl();
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "MAS_WP_OUT_CODE");
        String wpOutCode = bsService.createCode(codeParams);
        DataRow wpOutStream = new DataRowImpl();
        wpOutStream.setObject("wp_out_code", wpOutCode);
        wpOutStream.setObject("org_code", params.getObject("org_code"));
        // mo_job_dt_code, wc_code and plan_start_date are copied only when they have a value;
        // contOutRealCreateCheck fills mo_job_dt_code when it plans a job.
        if (params.existsAndNotEmpty("mo_job_dt_code")) {
            wpOutStream.setObject("mo_job_dt_code", params.getObject("mo_job_dt_code"));
        }
        if (params.existsAndNotEmpty("wc_code")) {
            wpOutStream.setObject("wc_code", params.getObject("wc_code"));
        }
        if (params.existsAndNotEmpty("plan_start_date")) {
            wpOutStream.setObject("plan_start_date", params.getObject("plan_start_date"));
        }
        wpOutStream.setObject("sup_code", params.getObject("sup_code"));
        wpOutStream.setObject("dept_code", params.getObject("dept_code"));
        wpOutStream.setObject("wp_out_type", Integer.parseInt(params.getString("wp_out_type")));
        // New orders start with out_status 0, mas_audit_stat 2 and wp_out_stat 0, the values that
        // the candidate query in getCanContOutInfo and the next-order check in
        // contOutAdvanceCreateCheck accept.
        wpOutStream.setObject("out_status", 0);
        wpOutStream.setObject("mas_audit_stat", 2);
        wpOutStream.setObject("wp_out_stat", 0);
        wpOutStream.setObject("mo_code", params.getObject("mo_code"));
        wpOutStream.setObject("wp_code", params.getObject("wp_code"));
        wpOutStream.setObject("wp_out_qty", params.getObject("wp_out_qty"));
        wpOutStream.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
        // Shipped, returned and received quantities all start at zero.
        wpOutStream.setObject("ship_qty", BigDecimal.ZERO);
        wpOutStream.setObject("return_qty", BigDecimal.ZERO);
        wpOutStream.setObject("rcv_qty", BigDecimal.ZERO);
        // The current user is recorded as auditor at creation.
        wpOutStream.setObject("audit_by", requestHelper.getUser().getUserCode());
        wpOutStream.setObject("audit_date", curDate);
        // wp_out_source defaults to 1 when the caller gives none.
        if (params.existsAndNotEmpty("wp_out_source")) {
            wpOutStream.setObject("wp_out_source", params.getObject("wp_out_source"));
        } else {
            wpOutStream.setObject("wp_out_source", 1);
        }
        masterDaoHelper.insertTable("mas_wp_out", wpOutStream);
        //日志
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "a");
        logParams.setObject("log_data", wpOutStream);
        logParams.setObject("doc_code", wpOutCode);
        // The log row stores the whole inserted row with type "a" under the new code.
        masterDaoHelper.insertImsLog(logParams);
        return wpOutCode;
    }

    /**
     * 获取委外发货确认合格数量
     *
     * @param params org_code:组织代码,wp_out_code:委外单号
     * @return params，其中 pass_qty:已收货确认的合格数量
     */
    public DataRow getOutPassQty(DataRow params) {
        // Validates the order's status and writes into params the sum of pass_qty over its
        // confirmation headers with is_rcv_cfm 'y', then returns params itself.
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code"}, 3L);
        //检查委外订单
        DataRow outParams = new DataRowImpl();
        outParams.setObject("_stat_values_in_mas_audit_stat", Collections.singletonList(2));
        outParams.setObject("_stat_values_in_out_status", Arrays.asList(2, 1));
        outParams.setObject("_stat_values_in_wp_out_stat", Collections.singletonList(2));
        outParams.setString("model_code", "mas_wp_out");
        outParams.setLong("check_type", 33L);
        outParams.setString("wp_out_code", params.getString("wp_out_code"));
        outParams.setString("org_code", params.getString("org_code"));
        // The returned row is not used; the call only enforces the status rules.
        checkHelper.checkData(outParams);
        String returnSql = "select sum(pass_qty) pass_qty from mas_wpout_cfm_hd \n" +
                "where org_code =:org_code and wp_out_code =:wp_out_code and is_rcv_cfm = 'y' ";
        DataRow returnRow = masterDaoHelper.selectOne(returnSql, params);
        // An empty SUM, when no confirmed header exists, becomes zero; otherwise the sum is
        // copied.
        if (returnRow.existsAndIsEmpty("pass_qty")) {
            params.setNumeric("pass_qty", BigDecimal.ZERO);
        } else {
            params.setNumeric("pass_qty", returnRow.getNumeric("pass_qty"));
        }
        return params;
    }

    /**
     * 创建接续新委外单检查
     *
     * @param params org_code:机构代码, src_wp_out_code:来源委外单号,sup_code:委外供应商,dept_code:通路代码,
     *               mo_code:工单编号 ,wp_code : 工序编码,wp_out_type:委外类型,wp_out_qty:委外数量
     */
    public void contOutRealCreateCheck(DataRow params) {
        // Prepares continuation into a newly created order: checks the new order's data through
        // wpOutCreateCheck, checks the source order src_wp_out_code, and builds the lb_list of its
        // confirmed good LBs. It also plans a job when the work order uses jobs and a transfer
        // task when masp0005 is 1 and the supplier changes, storing everything in params for
        // contOutSave.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "sup_code", "dept_code", "wp_code", "wp_out_type",
                        "wp_out_qty"},
                3L);
        //获取工单信息
        DataRow moRow = checkHelper.checkData("bs_mo", params, 1L);
        // A work order with use_job 'y' makes wpOutCreateCheck use its job-related check type.
        if (moRow.getString("use_job").equals("y")) {
            params.setString("execute_job", "y");
        }
        // 检查数据
        wpOutCreateCheck(params);
        //检查委外单
        DataRow outParams = new DataRowImpl();
        outParams.setObject("_stat_values_in_mas_audit_stat", Collections.singletonList(2));
        outParams.setObject("_stat_values_in_out_status", Arrays.asList(2, 1));
        outParams.setObject("_stat_values_in_wp_out_stat", Collections.singletonList(2));
        outParams.setString("model_code", "mas_wp_out");
        outParams.setLong("check_type", 1057L);
        outParams.setString("wp_out_code", params.getString("src_wp_out_code"));
        outParams.setString("org_code", params.getString("org_code"));
        // The source order must be audited with wp_out_stat 2 and out_status 1 or 2; its sup_code
        // decides on the transfer task below.
        DataRow outRow = checkHelper.checkData(outParams);
        //创建工单作业
        params.setString("create_mo_job", "n");
        params.setString("prod_code", moRow.getString("prod_code"));
        if ("y".equals(moRow.getString("use_job"))) {
            params.setString("create_mo_job", "y");
            DataRow moJob = new DataRowImpl();
            moJob.setString("org_code", params.getString("org_code"));
            moJob.setString("mo_code", params.getString("mo_code"));
            moJob.setInt("mo_job_type", 1);
            // The job header gets wp_out_type 1 only when the order type is 1, and 2 for any other
            // type.
            if (1 == params.getInt("wp_out_type")) {
                moJob.setInt("wp_out_type", 1);
            } else {
                moJob.setInt("wp_out_type", 2);
            }
            DataRow code = new DataRowImpl(); //生成工单作业明细检查
            code.setString("org_code", params.getString("org_code"));
            code.setString("dn_rule_code", "MAS_MO_JOB_DT_CODE");
            // The detail code is generated now, so it can also go into mo_job_dt_code for the
            // order that wpOutCreate inserts.
            String dtCode = bsService.createCode(code);
            DataRow moJobDt = new DataRowImpl();
            moJobDt.setString("mo_job_dt_code", dtCode);
            moJobDt.setString("wp_code", params.getString("wp_code"));
            moJobDt.setNumeric("job_qty", params.getNumeric("wp_out_qty"));
            // The detail row is an outsourced job (wp_work_type 2) for the whole order quantity,
            // with the order's supplier, dept and wc_code, and its wp_out_type set to 1.
            moJobDt.setInt("wp_work_type", 2);
            moJobDt.setInt("wp_out_type", 1);
            moJobDt.setString("out_sup_code", params.getString("sup_code"));
            moJobDt.setString("dept_code", params.getString("dept_code"));
            moJobDt.setString("wc_code", params.getString("wc_code"));
            // The job starts five minutes after the current server time.
            moJobDt.setDate("job_sdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 5));
            DataTable dtTable = new DataTable();
            dtTable.add((DataRowImpl) moJobDt);
            moJob.setObject("mo_job_dt", dtTable);
            masMoJobCommonService.moJobCreateCheck(moJob);
            // The validated job is kept as mo_job_check and created later by wpContOutCreateJob.
            params.setObject("mo_job_check", moJob);
            params.setString("mo_job_dt_code", dtCode);
        }

        //获取来源委外单已收货确认的合格LB
        String returnSql = "select a.* from mas_wpout_cfm_dt a \n" +
                "left join  mas_wpout_cfm_hd b on a.org_code = b.org_code and a.out_cfm_code = b.out_cfm_code \n" +
                "where a.qlty_stat = 2 and b.org_code =:org_code and b.wp_out_code =:src_wp_out_code \n and b.is_rcv_cfm = 'y' ";
        // LBs come from the source order's confirmed good details, bound through src_wp_out_code.
        DataTable lbTable = masterDaoHelper.select(returnSql, params);
        DataTable lbList = new DataTable();
        for (int i = 0; i < lbTable.size(); i++) {
            DataRow check = new DataRowImpl();
            check.setString("org_code", params.getString("org_code"));
            check.setString("mo_code", params.getString("mo_code"));
            check.setString("wp_code", params.getString("wp_code"));
            check.setString("lb_code", lbTable.get(i).getString("lb_code"));
            check.setInt("wp_out_type", params.getInt("wp_out_type"));
            // Each LB is checked against the new order's process and type; the returned row goes
            // into lb_list, and the save reads lb_qty, mo_code, mas_lb_code and lb_is_out from it.
            DataRow lb = masWpOutCommonService.masCheckLbOutType(check);
            lbList.add((DataRowImpl) lb);
        }
        params.setObject("lb_list", lbList);
        params.setString("create_tra_task", "n");
        int masp0005 = bsPhasePrmService.getInt(params.getString("org_code"), moRow.getString("phase_code"), "masp0005", true);
        // A transfer task is planned only when masp0005 is 1 and the new supplier differs from the
        // source order's; the task check gets the LB list and both suppliers.
        if (masp0005 == 1 && !outRow.getString("sup_code").equals(params.getString("sup_code"))) {
            params.setString("create_tra_task", "y");
            DataRow taskCheck = new DataRowImpl();
            taskCheck.setString("aorg_code", params.getString("org_code"));
            taskCheck.setString("amo_code", params.getString("mo_code"));
            taskCheck.setString("awp_code", params.getString("wp_code"));
            taskCheck.setObject("alb_list", lbList);
            taskCheck.setString("asrc_sup_code", outRow.getString("sup_code"));
            taskCheck.setString("ato_sup_code", params.getString("sup_code"));
            masTranCommonService.traTaskCheck(taskCheck);
            params.setObject("task_check", taskCheck);
        }
    }

    //不生成转厂任务时的接续发货
    private void wpContOutCreateNotTask(DataRow params) {
        // Without a transfer task, writes one detail per LB (out_lb_stat 2) and one bs_queue
        // transaction per LB, marks each LB as out, links the source order to the new one and
        // marks the new order as shipped in full. Needs new_wp_out from contOutSave and lb_list
        // from one of the two continuation checks.
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"lb_list", "new_wp_out"}, 1L);
        Date curDate = masterDaoHelper.getServerDateTime();
        DataRow outInfo = params.getObject("new_wp_out", DataRow.class);
        DataTable lbTable = params.getObject("lb_list", DataTable.class);
        for (int i = 0; i < lbTable.size(); i++) {
            DataRow outLbInfo = lbTable.get(i);
            DataRow outDtParams = new DataRowImpl();
            outDtParams.setObject("org_code", params.getObject("org_code"));
            outDtParams.setObject("wp_out_code", outInfo.getObject("wp_out_code"));
            outDtParams.setObject("lb_code", outLbInfo.getObject("lb_code"));
            outDtParams.setObject("out_dt_qty", outLbInfo.getObject("lb_qty"));
            // Details here start in out_lb_stat 2, while the transfer-task path uses 1.
            outDtParams.setObject("out_lb_stat", 2);
            outDtParams.setObject("rcv_qty", BigDecimal.ZERO);
            outDtParams.setObject("return_qty", BigDecimal.ZERO);
            outDtParams.setObject("wp_out_dt_id", uuidHelper.next());
            masterDaoHelper.insertTable("mas_wp_out_dt", outDtParams);
            //生成BS_QUEUE
            DataRow bsQueueParam = DataRowImpl.create();
            bsQueueParam.setObject("org_code", params.getObject("org_code"));
            DataRow codeQueParams = DataRowImpl.create();
            codeQueParams.setObject("org_code", params.getObject("org_code"));
            codeQueParams.setObject("dn_rule_code", "BS_TRX_CODE");
            // Each LB gets its own BS_TRX_CODE and queue_inc, with trx_seq counting 1, 2, 3 in
            // list order; all share one trx_date.
            String trxCode = bsService.createCode(codeQueParams);
            bsQueueParam.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            bsQueueParam.setObject("trx_code", trxCode);
            bsQueueParam.setObject("trx_seq", i + 1);
            bsQueueParam.setObject("trx_date", curDate);
            bsQueueParam.setObject("trx_by", requestHelper.getUser().getUserCode());
            // Queue rows carry trx_type MAS0008 and opt_src_type 508, with the new order as
            // ref_trx_code and trx_post 'n'.
            bsQueueParam.setObject("trx_type", "MAS0008");
            bsQueueParam.setObject("o_inf_type", 1);
            bsQueueParam.setObject("quantity", outLbInfo.getObject("lb_qty"));
            bsQueueParam.setObject("opt_src_type", 508);
            bsQueueParam.setObject("ref_trx_code", outInfo.getObject("wp_out_code"));
            bsQueueParam.setObject("mo_code", outLbInfo.getObject("mo_code"));
            bsQueueParam.setObject("mtrl_code", outInfo.getObject("prod_code"));
            bsQueueParam.setObject("lpn", outLbInfo.getObject("lb_code"));
            bsQueueParam.setObject("post_num", 0);
            bsQueueParam.setObject("trx_post", "n");
            bsQueueParam.setObject("is_del", "n");
            masterDaoHelper.insertTable("bs_queue", bsQueueParam);
            //LB委外信息不存在则新增
            if (outLbInfo.existsAndIsEmpty("mas_lb_code")) {
                DataRow masLbParams = new DataRowImpl();
                masLbParams.setObject("org_code", params.getObject("org_code"));
                masLbParams.setObject("mo_code", outInfo.getObject("mo_code"));
                masLbParams.setObject("lb_code", outLbInfo.getObject("lb_code"));
                masLbParams.setObject("wp_pass_qty", BigDecimal.ZERO);
                masLbParams.setObject("lb_is_out", "y");
                masLbParams.setObject("isrp_tpwp", "n");
                masLbParams.setObject("wp_flow_stat", 0);
                masterDaoHelper.insertTable("mes_mo_lb_mas", masLbParams);
            } else {
                //直接更新,其它参数默认
                DataRow masLbParams = new DataRowImpl();
                masLbParams.setObject("lb_is_out", "y");
                masLbParams.setObject("old_org_code", outLbInfo.getObject("org_code"));
                masLbParams.setObject("old_mo_code", outLbInfo.getObject("mo_code"));
                masLbParams.setObject("old_lb_code", outLbInfo.getObject("lb_code"));
                masLbParams.setObject("old_lb_is_out", outLbInfo.getObject("lb_is_out"));
                masterDaoHelper.updateTable("mes_mo_lb_mas", masLbParams);
            }
        }
        //修改源委外单
        DataRow outSrcParams = new DataRowImpl();
        // The source order gets the new code as next_wp_out_code, with null as the old value that
        // updateTable receives.
        outSrcParams.setObject("next_wp_out_code", outInfo.getObject("wp_out_code"));
        outSrcParams.setObject("old_next_wp_out_code", null);
        outSrcParams.setObject("old_org_code", outInfo.getObject("org_code"));
        outSrcParams.setObject("old_wp_out_code", params.getObject("src_wp_out_code"));
        masterDaoHelper.updateTable("mas_wp_out", outSrcParams);
        //更新新委外单状态及发货数量
        DataRow outParams = new DataRowImpl();
        // The new order moves to out_status 2, wp_out_stat 1 and audit 2, and ship_qty becomes its
        // full wp_out_qty.
        outParams.setObject("out_status", 2);
        outParams.setObject("wp_out_stat", 1);
        outParams.setObject("mas_audit_stat", 2);
        outParams.setObject("ship_qty", outInfo.getObject("wp_out_qty"));
        outParams.setObject("old_out_status", outInfo.getObject("out_status"));
        outParams.setObject("old_wp_out_stat", outInfo.getObject("wp_out_stat"));
        outParams.setObject("old_mas_audit_stat", outInfo.getObject("mas_audit_stat"));
        outParams.setObject("old_ship_qty", outInfo.getObject("ship_qty"));
        outParams.setObject("old_org_code", outInfo.getObject("org_code"));
        outParams.setObject("old_wp_out_code", outInfo.getObject("wp_out_code"));
        masterDaoHelper.updateTable("mas_wp_out", outParams);
    }

    /**
     * Creates the job that contOutRealCreateCheck validated and stored as mo_job_check;
     * contOutSave calls it after the order details are written.
     */
    private void wpContOutCreateJob(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "sup_code", "dept_code", "wp_code", "wp_out_type",
                        "wp_out_qty", "prod_code",},
                3L);
        DataRow moJob = params.getObject("mo_job_check", DataRow.class);
        masMoJobCommonService.moJobCreate(moJob);
    }

    //发货工序和接续工序是转厂后接续发货
    private void wpContOutCreateByTask(DataRow params) {
        // With a transfer task, writes each LB's detail in out_lb_stat 1 and marks the LB as out,
        // links the source order to the new one and creates the transfer task; no bs_queue rows
        // are written and the new order's status and ship_qty stay as they are.
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"lb_list", "new_wp_out"}, 1L);
        DataRow wpOut = params.getObject("new_wp_out", DataRow.class);
        DataTable lbTable = params.getObject("lb_list", DataTable.class);
        for (int i = 0; i < lbTable.size(); i++) {
            DataRow outLbInfo = lbTable.get(i);
            DataRow outDtParams = new DataRowImpl();
            outDtParams.setObject("org_code", params.getObject("org_code"));
            outDtParams.setObject("wp_out_code", wpOut.getObject("wp_out_code"));
            outDtParams.setObject("lb_code", outLbInfo.getObject("lb_code"));
            outDtParams.setObject("out_dt_qty", outLbInfo.getObject("lb_qty"));
            outDtParams.setObject("out_lb_stat", 1);
            outDtParams.setObject("rcv_qty", BigDecimal.ZERO);
            outDtParams.setObject("return_qty", BigDecimal.ZERO);
            outDtParams.setObject("wp_out_dt_id", uuidHelper.next());
            masterDaoHelper.insertTable("mas_wp_out_dt", outDtParams);
            //LB委外信息不存在则新增
            if (outLbInfo.existsAndIsEmpty("mas_lb_code")) {
                DataRow masLbParams = new DataRowImpl();
                masLbParams.setObject("org_code", params.getObject("org_code"));
                masLbParams.setObject("mo_code", params.getObject("mo_code"));
                masLbParams.setObject("lb_code", outLbInfo.getObject("lb_code"));
                masLbParams.setObject("wp_pass_qty", BigDecimal.ZERO);
                masLbParams.setObject("lb_is_out", "y");
                masLbParams.setObject("isrp_tpwp", "n");
                masLbParams.setObject("wp_flow_stat", 0);
                masterDaoHelper.insertTable("mes_mo_lb_mas", masLbParams);
            } else {
                //直接更新,其它参数默认
                DataRow masLbParams = new DataRowImpl();
                masLbParams.setObject("lb_is_out", "y");
                masLbParams.setObject("old_org_code", outLbInfo.getObject("org_code"));
                masLbParams.setObject("old_mo_code", outLbInfo.getObject("mo_code"));
                masLbParams.setObject("old_lb_code", outLbInfo.getObject("lb_code"));
                masLbParams.setObject("old_lb_is_out", outLbInfo.getObject("lb_is_out"));
                masterDaoHelper.updateTable("mes_mo_lb_mas", masLbParams);
            }
        }
        //修改源委外单
        DataRow outSrcParams = new DataRowImpl();
        outSrcParams.setObject("next_wp_out_code", wpOut.getObject("wp_out_code"));
        outSrcParams.setObject("old_next_wp_out_code", null);
        outSrcParams.setObject("old_org_code", wpOut.getObject("org_code"));
        outSrcParams.setObject("old_wp_out_code", params.getObject("src_wp_out_code"));
        masterDaoHelper.updateTable("mas_wp_out", outSrcParams);
        //生成转厂单
        DataRow taskCheck = params.getObject("task_check", DataRow.class);
        // The stored task check gets the new order code, and last_wp_code when params carries it,
        // before the task is created.
        taskCheck.setString("awp_out_code", wpOut.getString("wp_out_code"));
        if (params.existsAndNotEmpty("last_wp_code")) {
            taskCheck.setString("last_wp_code", params.getString("last_wp_code"));
        }
        masTranCommonService.wpOutTraTaskCreate(taskCheck);
    }

    /**
     * 接续委外检查
     *
     * @param params org_code:机构代码, wp_out_code:委外单号 ,next_wp_out_code:下一个委外单号
     */
    public void contOutAdvanceCreateCheck(DataRow params) {
        // Validates continuing order wp_out_code into an existing unstarted order
        // next_wp_out_code: same work order, next order quantity equal to the confirmed pass
        // quantity, same dept, and the next order's process directly following the source's. It
        // also builds lb_list and the transfer-task check for contOutSave.
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code", "next_wp_out_code"}, 3L);
        //检查委外单
        DataRow outParams = new DataRowImpl();
        outParams.setObject("_stat_values_in_mas_audit_stat", Collections.singletonList(2));
        outParams.setObject("_stat_values_in_out_status", Arrays.asList(2, 1));
        outParams.setObject("_stat_values_in_wp_out_stat", Collections.singletonList(2));
        outParams.setString("model_code", "mas_wp_out");
        outParams.setLong("check_type", 33L);
        outParams.setString("wp_out_code", params.getString("wp_out_code"));
        outParams.setString("org_code", params.getString("org_code"));
        DataRow outRow = checkHelper.checkData(outParams);
        //检查接续委外单
        DataRow outNextParams = new DataRowImpl();
        outNextParams.setObject("_stat_values_in_mas_audit_stat", Collections.singletonList(2));
        // The next order must still be audited with out_status 0 and wp_out_stat 0, the values
        // wpOutCreate gives a new order.
        outNextParams.setObject("_stat_values_in_out_status", Collections.singletonList(0));
        outNextParams.setObject("_stat_values_in_wp_out_stat", Collections.singletonList(0));
        outNextParams.setString("model_code", "mas_wp_out");
        outNextParams.setLong("check_type", 33L);
        outNextParams.setString("wp_out_code", params.getString("next_wp_out_code"));
        outNextParams.setString("org_code", params.getString("org_code"));
        DataRow outNextRow = checkHelper.checkData(outNextParams);
        //检查工单
        DataRow moParams = new DataRowImpl();
        moParams.setString("model_code", "bs_mo");
        // The work order must be in mo_stat 4 here; its phase_code drives the masp0005 lookup.
        moParams.setObject("_stat_values_in_mo_stat", Collections.singletonList(4));
        moParams.setLong("check_type", 6209L);
        moParams.setString("mo_code", outRow.getString("mo_code"));
        moParams.setString("org_code", params.getString("org_code"));
        DataRow moRow = checkHelper.checkData(moParams);
        //获取委外发货单合格数
        DataRow passRow = getOutPassQty(params);
        //检查工单
        if (!outRow.getString("mo_code").equals(outNextRow.getString("mo_code"))) {
            // getOutPassQty has already run, checking the source order's status again and writing
            // pass_qty into params; the two orders must belong to the same work order.
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0094",
                    new Object[]{outRow.getString("wp_out_code"), outRow.getString("mo_code"),
                            outNextRow.getString("wp_out_code"), outNextRow.getString("mo_code")}));
        }
        //检查数量
        if (NumberUtils.notEqual(outNextRow.getNumeric("wp_out_qty"), passRow.getNumeric("pass_qty"))) {
            // Quantities must match exactly: for example a confirmed pass_qty of 180 against a
            // next order of 200 throws mas.msg.0096.
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0096",
                    new Object[]{outRow.getString("wp_out_code"), passRow.getString("pass_qty"),
                            outNextRow.getString("wp_out_code"), outNextRow.getString("wp_out_qty")}));
        }
        //通道
        if (!outRow.getString("dept_code").equals(outNextRow.getString("dept_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0095",
                    new Object[]{outRow.getString("wp_out_code"), outRow.getString("dept_code"),
                            outNextRow.getString("wp_out_code"), outNextRow.getString("dept_code")}));
        }
        //获取是否存在工序结构
        DataRow wpParams = new DataRowImpl();
        wpParams.setString("org_code", outRow.getString("org_code"));
        wpParams.setString("mo_code", outRow.getString("mo_code"));
        wpParams.setString("pre_wp_code", outRow.getString("wp_code"));
        wpParams.setString("wp_code", outNextRow.getString("wp_code"));
        //接续委外单的工序须为来源委外单工序的下一工序
        String wpSql = "select * from bs_mo_tpstru where pre_wp_code =:pre_wp_code and mo_code=:mo_code \n" +
                " and org_code=:org_code and wp_code =:wp_code \n";
        // The pair must exist in bs_mo_tpstru with pre_wp_code as the source process and wp_code
        // as the next one.
        if (!masterDaoHelper.hasData(wpSql, wpParams)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0097",
                    new Object[]{outNextRow.getString("wp_out_code"), outNextRow.getString("wp_code"),
                            outRow.getString("wp_out_code"), outRow.getString("wp_code")}));
        }
        //获取确认合格的LB
        String returnSql = "select a.* from mas_wpout_cfm_dt a \n" +
                "left join  mas_wpout_cfm_hd b on a.org_code = b.org_code and a.out_cfm_code = b.out_cfm_code \n" +
                "where a.qlty_stat = 2 and b.org_code =:org_code and b.wp_out_code =:wp_out_code \n and b.is_rcv_cfm = 'y' ";
        // Binds params, so the LBs come from wp_out_code, the source order.
        DataTable lbTable = masterDaoHelper.select(returnSql, params);
        DataTable lbList = new DataTable();
        for (int i = 0; i < lbTable.size(); i++) {
            DataRow check = new DataRowImpl();
            check.setString("org_code", outNextRow.getString("org_code"));
            check.setString("mo_code", outNextRow.getString("mo_code"));
            check.setString("wp_code", outNextRow.getString("wp_code"));
            check.setString("lb_code", lbTable.get(i).getString("lb_code"));
            check.setInt("wp_out_type", outNextRow.getInt("wp_out_type"));
            DataRow lb = masWpOutCommonService.masCheckLbOutType(check);
            lbList.add((DataRowImpl) lb);
        }
        params.setObject("lb_list", lbList);
        //判断是否需要发生转厂任务
        params.setString("create_tra_task", "n");
        int masp0005 = bsPhasePrmService.getInt(params.getString("org_code"),
                moRow.getString("phase_code"), "masp0005", true);
        // The same transfer-task rule as contOutRealCreateCheck, comparing the suppliers of the
        // two orders.
        if (masp0005 == 1 && !outRow.getString("sup_code").equals(outNextRow.getString("sup_code"))) {
            params.setString("create_tra_task", "y");
            DataRow taskCheck = new DataRowImpl();
            taskCheck.setString("aorg_code", params.getString("org_code"));
            taskCheck.setString("amo_code", outRow.getString("mo_code"));
            taskCheck.setString("awp_code", outRow.getString("wp_code"));
            taskCheck.setObject("alb_list", lbList);
            taskCheck.setString("asrc_sup_code", outRow.getString("sup_code"));
            taskCheck.setString("ato_sup_code", outNextRow.getString("sup_code"));
            masTranCommonService.traTaskCheck(taskCheck);
            params.setObject("task_check", taskCheck);
        }
        // This path never plans a job, so contOutSave skips wpContOutCreateJob for it.
        params.setString("create_mo_job", "n");
    }

    /**
     * 接续委外发货
     *
     * @param params { org_code:组织代码,
     *               is_create_out:为y时使用next_wp_out_code指定的委外单，否则新建委外单,
     *               src_wp_out_code:来源委外单,
     *               [lb_list: 转发LB列表 ]
     *               }
     */
    @MasterTransactional
    public void contOutSave(DataRow params) {
        // Applies a continuation validated by contOutRealCreateCheck or contOutAdvanceCreateCheck:
        // picks the target order, runs moProduce on it, writes the details by the task or no-task
        // path, then creates the planned job.
        checkHelper.checkParams(params, new String[]{"org_code", "is_create_out", "src_wp_out_code"}, 3L);
        //确定接续的委外单
        String wpOutCode;
        if ("y".equals(params.getString("is_create_out"))) {
            // With is_create_out 'y' the existing next_wp_out_code is used and no order is
            // created.
            checkHelper.checkParams(params, new String[]{"wp_out_code", "next_wp_out_code"}, 3L);
            wpOutCode = params.getString("next_wp_out_code");
        } else {
            checkHelper.checkParams(params, new String[]{"mo_code", "sup_code", "dept_code", "wp_code", "wp_out_type",
                            "wp_out_qty", "prod_code",},
                    3L);
            // Otherwise a new order is inserted; wpOutCreate also requires mo_tpwp_id, which
            // wpOutCreateCheck wrote into params during contOutRealCreateCheck.
            wpOutCode = wpOutCreate(params);//被创建的新委外订单
        }
        //新委外单
        DataRow outQry = new DataRowImpl();
        outQry.setString("model_code", "mas_wp_out");
        outQry.setLong("check_type", 513L);
        outQry.setString("wp_out_code", wpOutCode);
        outQry.setString("org_code", params.getString("org_code"));
        // The order is read back, so outInfo holds the stored values, code and statuses included.
        DataRow outInfo = checkHelper.checkData(outQry);
        masCommonService.moProduce(outInfo);
        //写入临时数据
        params.setObject("new_wp_out", outInfo);
        //按是否生成转厂任务写入委外明细
        if ("y".equals(params.getString("create_tra_task"))) {
            // create_tra_task comes from the check; any value other than "y" takes the no-task
            // path.
            wpContOutCreateByTask(params);
        } else {
            wpContOutCreateNotTask(params);
        }
        // The job is created last, after the order and its details are written.
        if ("y".equals(params.getString("create_mo_job"))) {
            wpContOutCreateJob(params);
        }
    }

    /**
     * 跟随工单更新委外单检查
     *
     * @param params <p>
     *               机构代码：org_code
     *               工单作业编号：mo_job_dt_code
     *               供应商编号：new_sup_code
     *               资源代码：new_wc_code
     *               领用通路：new_dept_code
     *               新出货数量：new_job_qty
     *               <p>
     *               限制条件说明：
     *               1、根据工单作业编号获取委外单，不存在则报错
     *               2、供应商、资源代码、通路存在则校验，不存在即可
     *               3、出货数量存在则校验，不存在即可
     */
    public void wpOutEditByJobCheck(DataRow params) {
        // Finds the order linked to a job detail and validates each new value that is given
        // (supplier, resource, dept, quantity), setting is_need_update to 'y' when at least one is
        // given. wpOutEditByJob reads wp_out and is_need_update from these params.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_job_dt_code"}, 3L);
        //1.根据工单作业编号获取工单委外单信息
        String isNeedUpdate = "n";
        String wpSql = "select * from mas_wp_out where mo_job_dt_code =:mo_job_dt_code \n and org_code=:org_code \n";
        // wp_out is stored before the null test, so params holds the key even when no order is
        // found.
        DataRow wpOut = masterDaoHelper.selectOne(wpSql, params);
        params.setObject("wp_out", wpOut);
        if (wpOut == null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0142",
                    new Object[]{params.getString("mo_job_dt_code")}));
        }
        //2.工单作业编号更新时，供应商存在则校验，不存在即可
        if (params.existsAndNotEmpty("new_sup_code")) {
            // The new supplier is copied into sup_code because the bs_sup lookup reads that key;
            // wc_code and dept_code below work the same way.
            params.setString("sup_code", params.getString("new_sup_code"));
            checkHelper.checkData("bs_sup", params, 2057L);
            isNeedUpdate = "y";
        }
        //3.资源代码存在则校验，不存在即可
        if (params.existsAndNotEmpty("new_wc_code")) {
            params.setString("wc_code", params.getString("new_wc_code"));
            checkHelper.checkData("bs_wc", params, 2057L);
            isNeedUpdate = "y";
        }

        //3.领用通路存在则校验，不存在即可
        if (params.existsAndNotEmpty("new_dept_code")) {
            params.setString("dept_code", params.getString("new_dept_code"));
            checkHelper.checkData("ims_dept", params, 9L);
            isNeedUpdate = "y";
        }

        //4.校验出货数量
        if (params.existsAndNotEmpty("new_job_qty")) {
            // The quantity check runs against the existing order with is_update 'y' and
            // update_by_job 'y', using the order's stored work order, process and type.
            DataRow outQtyParams = new DataRowImpl();
            outQtyParams.setString("org_code", wpOut.getString("org_code"));
            outQtyParams.setString("wp_out_code", wpOut.getString("wp_out_code"));
            outQtyParams.setNumeric("wp_out_qty", params.getNumeric("new_job_qty"));
            outQtyParams.setString("mo_code", wpOut.getString("mo_code"));
            outQtyParams.setString("wp_code", wpOut.getString("wp_code"));
            // The stored wp_out_type is read as a string and parsed, so a non-numeric value fails
            // with NumberFormatException.
            outQtyParams.setInt("wp_out_type", Integer.parseInt(wpOut.getString("wp_out_type")));
            outQtyParams.setString("is_update", "y");
            outQtyParams.setString("update_by_job", "y");
            masWpOutCommonService.wpOutQtyCheck(outQtyParams);
            isNeedUpdate = "y";
        }
        params.setString("is_need_update", isNeedUpdate);
    }


    /**
     * 跟随工单更新委外单
     *
     * @param params {
     *               机构代码：org_code,
     *               工单作业编号：mo_job_dt_code,
     *               供应商编号：new_sup_code,
     *               领用通路：new_dept_code,
     *               资源代码：new_wc_code,
     *               新出货数量：new_job_qty,
     *               is_need_update:是否需要执行更新
     *               }
     */
    @MasterTransactional
    public void wpOutEditByJob(DataRow params) {
        // Updates only the order columns whose new value is given, each paired with its old value
        // from the wp_out row stored by wpOutEditByJobCheck.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_job_dt_code"}, 3L);
        // Only an exact 'n' skips the update; when the flag is absent the method goes on and needs
        // wp_out in params.
        if ("n".equals(params.getString("is_need_update"))) {
            return;
        }
        DataRow wpOut = params.getObject("wp_out", DataRow.class);
        DataRow update = new DataRowImpl();
        //领用通路
        if (params.existsAndNotEmpty("new_dept_code")) {
            update.setObject("dept_code", params.getObject("new_dept_code"));
            update.setObject("old_dept_code", wpOut.getObject("dept_code"));
        }
        //供应商
        if (params.existsAndNotEmpty("new_sup_code")) {
            update.setObject("sup_code", params.getObject("new_sup_code"));
            update.setObject("old_sup_code", wpOut.getObject("sup_code"));
        }
        //委外数量
        if (params.existsAndNotEmpty("new_job_qty")) {
            update.setObject("wp_out_qty", params.getObject("new_job_qty"));
            update.setObject("old_wp_out_qty", wpOut.getObject("wp_out_qty"));
        }
        //资源代码
        if (params.existsAndNotEmpty("new_wc_code")) {
            update.setObject("wc_code", params.getObject("new_wc_code"));
            update.setObject("old_wc_code", wpOut.getObject("wc_code"));
        }
        // The row is identified by org and order code; with none of the four new values given, the
        // update still runs with only these keys.
        update.setObject("old_org_code", params.getObject("org_code"));
        update.setObject("old_wp_out_code", wpOut.getObject("wp_out_code"));
        masterDaoHelper.updateTable("mas_wp_out", update);

    }
}
