/*
 * Confirms the completion of outsourced work-out batches and then reports them against the MO
 * process. Most user actions come as a pair: a check method validates the request and stores the
 * rows it loaded back into the shared params row (out_cfm_info, cfm_dt_info, lb_list, jobInfo,
 * split_params and others). The matching @MasterTransactional method reads those entries instead
 * of querying again, so the check must run first on the same params object. qcToOutCfm builds a
 * confirmation from QC results and can run check and confirm itself. outCfmConfirm then hands off
 * through wpOutReportJob and wpOutReport to updateWpProgByLb, which writes the process progress.
 */
package com.renvevex.ims.common.service.mas.wpoutmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbMsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Extends BaseService, which supplies the checkHelper, masterDaoHelper, messageHelper,
 * requestHelper and uuidHelper used throughout; they are reached through this but not declared
 * here, so they come from BaseService or its supertypes. Every update below builds one DataRow
 * that pairs new column values with old_-prefixed entries taken from the row as read, or with
 * fixed prior values, and passes it to updateTable or deleteTable.
 */
public class MasWpOutConfirmService extends BaseService {

    /**
     * Used only to turn an ng_judge_type value into its display name inside the scrap_type error
     * messages of the split check and the re-judge check.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Called once, in outCfmLbSplitCheck, to validate the batch being split and to supply the
     * mo_code that the split request needs.
     */
    @Autowired
    private MasCommonService masCommonService;
    /**
     * Issues document codes from numbering rules: BS_TRX_CODE for queue rows, MAS_OUT_CFM_CODE for
     * new confirmations and MES_MO_SIN_CODE for automatic storage requests.
     */
    @Autowired
    private BsService bsService;
    /**
     * Performs the batch split in two steps on the same split_params row: checkSplitLb during the
     * check, then saveSplitLb during the save, which must leave the new batch code under
     * row.rs_new_lb.
     */
    @Autowired
    private MesMoLbMsService mesMoLbMsService;
    /**
     * Supplies wpOutMoCheck, the shared work-out and MO check that the confirm check runs on the
     * loaded header before any status gate.
     */
    @Autowired
    private MasWpOutCommonService masWpOutCommonService;
    /**
     * Shared reporting helpers: process list, last collecting process, adding lbwp info to split
     * batches, storage check, progress row lookup and the maximum production quantity limit.
     */
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    /**
     * Reads phase parameters per org_code and the MO's phase_code: masp0017 decides whether QC
     * completion is confirmed automatically, and mesp0102 gives the storage request's
     * ro_type_code.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Used at the end of wpOutReport to check and save the scrap of reported source batches back
     * to the job, when the MO enables job batches.
     */
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;

    /**
     * 完工确认检验
     */
    public void outCfmConfirmCheck(DataRow params) {
        // Across this class, flag 3L accompanies lists of scalar key fields and 1L lists of stored
        // row or table objects; checkData calls that load a single row by keys also pass 1L.
        checkHelper.checkParams(params,new String[]{"org_code", "out_cfm_code"},3L);
        // 查询完工确认信息
        DataRow outCfmParams = new DataRowImpl();
        // Loads the confirmation header through checkData with check_type 2049; the returned row
        // becomes out_cfm_info for outCfmConfirm and is also what wpOutMoCheck inspects, so a
        // header that fails either check stops the confirmation before any query of batches.
        outCfmParams.setString("model_code", "mas_wpout_cfm_hd");
        outCfmParams.setLong("check_type",2049L);
        outCfmParams.setString("org_code", params.getString("org_code"));
        outCfmParams.setString("out_cfm_code", params.getString("out_cfm_code"));
        DataRow outCfmRow = this.checkHelper.checkData(outCfmParams);
        masWpOutCommonService.wpOutMoCheck(outCfmRow);
        // 检查完工通知状态
        DataRow outParams = new DataRowImpl();
        // Passes value lists for mas_audit_stat (2), out_status (2 or 1) and wp_out_stat (1)
        // together with check_type 33. The returned row is not kept, so this call serves only as a
        // gate on the work-out before the batch queries run.
        outParams.setObject("_stat_values_in_mas_audit_stat", Collections.singletonList(2));
        outParams.setObject("_stat_values_in_out_status", Arrays.asList(2, 1));
        outParams.setObject("_stat_values_in_wp_out_stat", Collections.singletonList(1));
        outParams.setString("model_code","mas_wp_out");
        outParams.setLong("check_type", 33L);
        // The work-out code comes from the loaded header rather than the request, so a caller
        // cannot confirm against a different work-out than the one the confirmation belongs to.
        outParams.setString("wp_out_code", outCfmRow.getString("wp_out_code"));
        outParams.setString("org_code", params.getString("org_code"));
        this.checkHelper.checkData(outParams);
        // 查询拆分批次数据
        String splitLbSql = "select a.* from mas_wpout_cfm_dt a " +
                " where a.org_code=:org_code and a.out_cfm_code =:out_cfm_code " +
                " and a.src_lb_code is not null ";
        // Split rows are the detail rows with a src_lb_code, created by outCfmLbSplit or carried
        // in from QC; the confirm loop folds each one into its source batch by matching its
        // src_lb_code to the source's lb_code.
        DataTable splitLbList = this.masterDaoHelper.select(splitLbSql,params);
        // 查询确认批次信息
        String lbSql = "select a.*,b.mo_code,e.heat_code,e.heat_lotno,\n" +
                "d.heat_code lb_heat_codet,d.heat_lotno lb_heat_lotno from mas_wpout_cfm_dt a " +
                " left join mas_wpout_cfm_hd b on a.org_code = b.org_code and a.out_cfm_code = b.out_cfm_code " +
                " left join mes_mo_lb_mas d on a.org_code = d.org_code and b.mo_code  = d.mo_code and a.lb_code = d.lb_code\n" +
                " left join mas_out_rcv e on a.org_code = e.org_code and b.wp_out_code  = e.wp_out_code  and a.lb_code = e.lb_code and a.out_rcv_id = e.out_rcv_id " +
                " where a.org_code=:org_code and a.out_cfm_code =:out_cfm_code " +
                " and a.src_lb_code is null ";
        // Source batches are the detail rows with no src_lb_code. They carry mo_code from the
        // header and heat data from the receive row joined on the detail row's own out_rcv_id,
        // which qcToOutCfm took from the latest receive record of the batch.
        DataTable lbList = this.masterDaoHelper.select(lbSql,params);
        // These three entries are what outCfmConfirm reads back; it does not requery them, so
        // calling the confirm method without first running this check on the same params object
        // leaves it without its inputs.
        params.setObject("out_cfm_info", outCfmRow);
        params.setObject("split_lb_list", splitLbList);
        params.setObject("lb_list", lbList);
        // Reads the work-out row again by the header's keys; its mo_job_dt_code decides whether
        // the job-item quantity rule below applies and whether jobInfo is stored.
        DataRow outInfo = this.checkHelper.checkData("mas_wp_out",outCfmRow,1L);
        // 关联作业项目时校验未完工数量
        if (outInfo.existsAndNotEmpty("mo_job_dt_code")){
            // Value lists for job_dt_stat (2 or 3) and wp_work_type (2) go with check_type 545, so
            // the job item must be in one of those states for the confirmation to proceed.
            DataRow jobDtParams = new DataRowImpl();
            jobDtParams.setString("model_code", "mas_mo_job_dt");
            jobDtParams.setObject("_stat_values_in_job_dt_stat", Arrays.asList(2, 3));
            jobDtParams.setObject("_stat_values_in_wp_work_type",Collections.singletonList(2));
            jobDtParams.setLong("check_type", 545L);
            jobDtParams.setString("mo_job_dt_code", outInfo.getString("mo_job_dt_code"));
            jobDtParams.setString("org_code", outInfo.getString("org_code"));
            DataRow dtRow = this.checkHelper.checkData(jobDtParams);
            // The confirmed quantity is the header's pass_qty plus ng_qty and may not exceed the
            // job item's uncompleted quantity, while equality is allowed. With uncmp_qty 100, pass
            // 90 and ng 10 give 100 and pass; pass 90 and ng 15 give 105 and throw mas.msg.0210.
            BigDecimal num1 = dtRow.getNumeric("uncmp_qty");
            BigDecimal num2 = NumberUtils.add(outCfmRow.getNumeric("pass_qty"),outCfmRow.getNumeric("ng_qty"));
            if(NumberUtils.greater(num2,num1)) {
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0210",
                        outCfmRow.getString("out_cfm_code"),num2,
                        outCfmRow.getString("mo_job_dt_code"),num1));
            }
            // Stored as jobInfo for outCfmConfirm, which adds this confirmation's quantities to it
            // and uses its old values without reloading the job item.
            params.setObject("jobInfo", dtRow);
        }

    }
    /**
     * 完工确认
     */
    @MasterTransactional
    public void outCfmConfirm(DataRow params) {
        // Beyond org_code and out_cfm_code, every input comes from entries outCfmConfirmCheck left
        // in params: out_cfm_info, split_lb_list, lb_list and, for job-linked confirmations,
        // jobInfo.
        checkHelper.checkParams(params,new String[]{"org_code", "out_cfm_code"},3L);
        // One server time is read up front and reused for the queue rows, the header's
        // rcv_cfm_date and the job item's real_etime, so those share a timestamp; the work-out
        // detail completion date and the job header's end time read the server clock again.
        Date curDate = this.masterDaoHelper.getServerDateTime();
        String userCode = this.requestHelper.getUser().getUserCode();
        // 获取完工确认主表参数
        DataRow outCfmRow = params.getObject("out_cfm_info", DataRow.class);
        // outRow supplies out_status and wp_out_stat, which later decide whether the whole
        // work-out can be closed once every detail row is complete.
        DataRow outRow = this.checkHelper.checkData("mas_wp_out",outCfmRow,1L);
        // tempSplitLb is the same table object stored under split_lb_list; the loop removes rows
        // from it, so afterwards params no longer holds the full split list. wpOutReportJob
        // queries the splits again instead of relying on this entry.
        DataTable tempSplitLb = params.getObject("split_lb_list", DataTable.class);
        DataTable lbList = params.getObject("lb_list", DataTable.class);

        // 获取送检批次信息
        String sql = "select dt.out_rcv_id,dt.lb_code,dt.wp_out_code,dt.wp_out_dt_id\n" +
                "from mas_out_rcv dt \n" +
                " where dt.org_code =:org_code and dt.wp_out_code=:wp_out_code";
        // All receive rows of the work-out, bound from the header's org_code and wp_out_code; the
        // loop uses them to find each batch's wp_out_dt_id by out_rcv_id.
        DataTable rcvTable = this.masterDaoHelper.select(sql,outCfmRow);
        // Running totals over all source batches, splits included through their sources; they are
        // added to the job item only when the header has mo_job_dt_code. queSeq numbers the queue
        // rows across the whole confirmation.
        BigDecimal iwQtySum = BigDecimal.ZERO;
        BigDecimal pwQtySum = BigDecimal.ZERO;
        BigDecimal qcQtySum = BigDecimal.ZERO;
        BigDecimal passQtySum = BigDecimal.ZERO;
        BigDecimal badQtySum = BigDecimal.ZERO;
        //批次排队表序号
        int queSeq = 0;
        // 保存完工确认数据
        for(int i = 0; i < lbList.size(); ++i) {
            // Per-batch quantities start at zero, then take the batch's lb_qty by flag:
            // ng_judge_type 1 fills badQty, scrap_type 1, 2 or 3 fills iwQty, pwQty or qcQty, and
            // qlty_stat 2 fills passQty. The tests are separate ifs, so one batch can fill more
            // than one bucket.
            DataRow lbInto = lbList.get(i);
            BigDecimal iwQty = BigDecimal.ZERO;
            BigDecimal pwQty = BigDecimal.ZERO;
            BigDecimal qcQty = BigDecimal.ZERO;
            BigDecimal passQty = BigDecimal.ZERO;
            BigDecimal badQty = BigDecimal.ZERO;
            // 不良判定
            if (lbInto.getInt("ng_judge_type") == 1){
                badQty = lbInto.getNumeric("lb_qty");
            }
            // 报废去向是返IW
            if (lbInto.getInt("scrap_type") == 1){
                iwQty = lbInto.getNumeric("lb_qty");
            }
            // 报废去向是返PW
            if (lbInto.getInt("scrap_type") == 2){
                pwQty = lbInto.getNumeric("lb_qty");
            }
            // 报废去向是返QC
            if (lbInto.getInt("scrap_type") == 3){
                qcQty = lbInto.getNumeric("lb_qty");
            }
            // 合格批次
            if (lbInto.getInt("qlty_stat") == 2){
                passQty = lbInto.getNumeric("lb_qty");
            }
            // 对应的拆分批次
            List<DataRow> list = new ArrayList<>();
            // Collects the split rows whose src_lb_code equals this batch's lb_code; every row in
            // this table has a src_lb_code, since the query that built it required one.
            for (int j = 0; j < tempSplitLb.size(); j++) {
                if (tempSplitLb.get(j).getString("src_lb_code").equals(lbInto.getString("lb_code"))){
                    list.add(tempSplitLb.get(j));
                }
            }
            // Each split adds its lb_qty to the same bad, IW, PW and QC buckets as its source but
            // never to passQty, and gets a queue row of its own. Example: source A with split B
            // (scrap_type 1, qty 20) and split C (ng_judge_type 1, qty 5) ends with iwQty 20 and
            // badQty 5 on top of A's own values.
            if (list.size() > 0){
                // Removing a matched split from tempSplitLb keeps later source batches from
                // scanning it again; the loop walks the separate list, so removing from
                // tempSplitLb does not disturb this iteration.
                for (DataRow splitLb : list) {
                    // 移除该拆分批次
                    tempSplitLb.remove(splitLb);
                    // 不良判定
                    if (splitLb.getInt("ng_judge_type") == 1){
                        badQty = NumberUtils.add(badQty,splitLb.getNumeric("lb_qty"));
                    }
                    // 报废去向是返IW
                    if (splitLb.getInt("scrap_type") == 1){
                        iwQty = NumberUtils.add(iwQty,splitLb.getNumeric("lb_qty"));
                    }
                    // 报废去向是返PW
                    if (splitLb.getInt("scrap_type") == 2){
                        pwQty = NumberUtils.add(pwQty,splitLb.getNumeric("lb_qty"));
                    }
                    // 报废去向是返QC
                    if (splitLb.getInt("scrap_type") == 3){
                        qcQty = NumberUtils.add(qcQty,splitLb.getNumeric("lb_qty"));
                    }

                    // 批次队列表
                    DataRow bsQueueParam = DataRowImpl.create();
                    bsQueueParam.setObject("org_code",params.getObject("org_code"));
                    DataRow codeParams = DataRowImpl.create();
                    codeParams.setObject("org_code",params.getObject("org_code"));
                    codeParams.setObject("dn_rule_code","BS_TRX_CODE");
                    String aTrxCode = this.bsService.createCode(codeParams);
                    bsQueueParam.setLong("queue_inc",this.masterDaoHelper.getSequenceValue("queue_inc"));
                    bsQueueParam.setObject("trx_code",aTrxCode);
                    bsQueueParam.setObject("trx_seq", ++queSeq);
                    bsQueueParam.setObject("trx_date",curDate);
                    bsQueueParam.setObject("trx_by", userCode);
                    // Every queue row carries trx_type MAS0010, o_inf_type 1, opt_src_type 510 and
                    // the confirmation code as ref_trx_code; quantity and lpn come from the split
                    // row, while mo_code and mtrl_code come from the header's mo_code and
                    // prod_code.
                    bsQueueParam.setObject("trx_type","MAS0010");
                    bsQueueParam.setObject("o_inf_type",1);
                    bsQueueParam.setObject("quantity",splitLb.getObject("lb_qty"));
                    bsQueueParam.setObject("opt_src_type", 510);
                    bsQueueParam.setObject("ref_trx_code", outCfmRow.getObject("out_cfm_code"));
                    bsQueueParam.setObject("mo_code", outCfmRow.getObject("mo_code"));
                    bsQueueParam.setObject("mtrl_code", outCfmRow.getObject("prod_code"));
                    bsQueueParam.setObject("lpn", splitLb.getObject("lb_code"));
                    // Queue rows are written unposted and not deleted: post_num 0, trx_post n and
                    // is_del n.
                    bsQueueParam.setObject("post_num",0);
                    bsQueueParam.setObject("trx_post","n");
                    bsQueueParam.setObject("is_del", "n");
                    this.masterDaoHelper.insertTable("bs_queue",bsQueueParam);
                }

            }

            // The source batch's own queue row is written after its splits, at its own lb_qty;
            // after outCfmLbSplit that is the quantity left once the split amounts were taken out
            // of the source.
            DataRow bsQueueParam = DataRowImpl.create();
            bsQueueParam.setObject("org_code",params.getObject("org_code"));
            DataRow codeParams = DataRowImpl.create();
            codeParams.setObject("org_code",params.getObject("org_code"));
            codeParams.setObject("dn_rule_code","BS_TRX_CODE");
            String aTrxCode = this.bsService.createCode(codeParams);
            bsQueueParam.setLong("queue_inc",this.masterDaoHelper.getSequenceValue("queue_inc"));
            bsQueueParam.setObject("trx_code",aTrxCode);
            bsQueueParam.setObject("trx_seq", ++queSeq);
            bsQueueParam.setObject("trx_date",curDate);
            bsQueueParam.setObject("trx_by", userCode);
            bsQueueParam.setObject("trx_type","MAS0010");
            bsQueueParam.setObject("o_inf_type",1);
            bsQueueParam.setObject("quantity",lbInto.getObject("lb_qty"));
            bsQueueParam.setObject("opt_src_type", 510);
            bsQueueParam.setObject("ref_trx_code", outCfmRow.getObject("out_cfm_code"));
            bsQueueParam.setObject("mo_code", outCfmRow.getObject("mo_code"));
            bsQueueParam.setObject("mtrl_code", outCfmRow.getObject("prod_code"));
            bsQueueParam.setObject("lpn", lbInto.getObject("lb_code"));
            bsQueueParam.setObject("post_num",0);
            bsQueueParam.setObject("trx_post","n");
            bsQueueParam.setObject("is_del", "n");
            this.masterDaoHelper.insertTable("bs_queue",bsQueueParam);

            // 更新对应送检批次
            DataRow outRcvParams = new DataRowImpl();
            outRcvParams.setObject("qlty_stat", lbInto.getObject("qlty_stat"));
            outRcvParams.setObject("is_rcv_cfm", "y");
            outRcvParams.setObject("iw_qty", iwQty);
            outRcvParams.setObject("pw_qty", pwQty);
            outRcvParams.setObject("qc_qty", qcQty);
            outRcvParams.setObject("pass_qty", passQty);
            outRcvParams.setObject("bad_qty", badQty);
            // 原值
            {
                // The prior values here are fixed constants (qlty_stat 1, is_rcv_cfm n, all
                // quantities zero) rather than read from the row, while the key entries are
                // org_code, the header's wp_out_code, the batch's lb_code and its out_rcv_id.
                outRcvParams.setObject("old_qlty_stat", 1);
                outRcvParams.setObject("old_is_rcv_cfm", "n");
                outRcvParams.setObject("old_iw_qty", BigDecimal.ZERO);
                outRcvParams.setObject("old_pw_qty", BigDecimal.ZERO);
                outRcvParams.setObject("old_qc_qty", BigDecimal.ZERO);
                outRcvParams.setObject("old_pass_qty", BigDecimal.ZERO);
                outRcvParams.setObject("old_bad_qty", BigDecimal.ZERO);
                outRcvParams.setObject("old_org_code", params.getObject("org_code"));
                outRcvParams.setObject("old_wp_out_code", outCfmRow.getObject("wp_out_code"));
                outRcvParams.setObject("old_lb_code", lbInto.getObject("lb_code"));
                outRcvParams.setObject("old_out_rcv_id", lbInto.getObject("out_rcv_id"));
            }
            this.masterDaoHelper.updateTable("mas_out_rcv",outRcvParams);
            // 更新完工批次
            List<DataRow> lbCur = rcvTable.stream().filter(res -> res.getString("out_rcv_id").equals(lbInto.getString("out_rcv_id"))).collect(Collectors.toList());
            if (lbCur.isEmpty()){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0356",lbInto.getString("lb_code")));
            }
            // The work-out detail row moves from out_lb_stat 3 to 4 and gets a completion date,
            // keyed by the wp_out_dt_id of the first matching receive row together with org_code,
            // wp_out_code and lb_code.
            DataRow outDtParams = new DataRowImpl();
            outDtParams.setObject("out_lb_stat",4);
            outDtParams.setObject("out_cmp_date",this.masterDaoHelper.getServerDateTime());
            // 原值
            outDtParams.setObject("old_out_lb_stat",3);
            outDtParams.setObject("old_out_cmp_date",null);
            outDtParams.setObject("old_org_code", params.getObject("org_code"));
            outDtParams.setObject("old_wp_out_code", outCfmRow.getObject("wp_out_code"));
            outDtParams.setObject("old_lb_code",  lbInto.getObject("lb_code"));
            outDtParams.setObject("old_wp_out_dt_id", lbCur.get(0).getObject("wp_out_dt_id"));

            this.masterDaoHelper.updateTable("mas_wp_out_dt",outDtParams);
            // Only source batches feed the totals, and each already includes its splits, so no
            // split quantity is counted twice in the job item update.
            iwQtySum = NumberUtils.add(iwQtySum, iwQty);
            pwQtySum = NumberUtils.add(pwQtySum, pwQty);
            qcQtySum = NumberUtils.add(qcQtySum, qcQty);
            passQtySum = NumberUtils.add(passQtySum, passQty);
            badQtySum = NumberUtils.add(badQtySum, badQty);
        }
        // 更新完工确认
        DataRow cfmHdParams = new DataRowImpl();
        cfmHdParams.setObject("is_rcv_cfm", "y");
        cfmHdParams.setObject("rcv_cfm_by", userCode);
        cfmHdParams.setObject("rcv_cfm_date", curDate);
        // 原值
        {
            cfmHdParams.setObject("old_is_rcv_cfm", outCfmRow.getObject("is_rcv_cfm"));
            cfmHdParams.setObject("old_rcv_cfm_by", outCfmRow.getObject("rcv_cfm_by"));
            cfmHdParams.setObject("old_rcv_cfm_date", outCfmRow.getObject("rcv_cfm_date"));
            cfmHdParams.setObject("old_org_code",params.getObject("org_code"));
            cfmHdParams.setObject("old_out_cfm_code",outCfmRow.getObject("out_cfm_code"));
        }

        this.masterDaoHelper.updateTable("mas_wpout_cfm_hd",cfmHdParams);

        // 判断是否更新完工通知
        String qltySql = "select count(1) count_num from mas_wp_out_dt \n" +
                "where wp_out_code =:wp_out_code and org_code=:org_code\n" +
                " and out_lb_stat <> 4 ";
        String isFinish = "n";
        // Counts the work-out's detail rows not yet at out_lb_stat 4, bound from params, so params
        // must carry wp_out_code as well as org_code; the qcToOutCfm path passes the reloaded
        // header row, which has both.
        DataRow row8 = this.masterDaoHelper.selectOne(qltySql,params);
        // The work-out closes only when no detail row is left below status 4 and its out_status is
        // 2; then wp_out_stat becomes 2 and isFinish y drives the job item and job header updates
        // below.
        if (row8.getLong("count_num") == 0
                && 2 == outRow.getInt("out_status") ){
            isFinish = "y";
            DataRow outParams  = new DataRowImpl();
            outParams.setObject("wp_out_stat", 2);
            outParams.setObject("old_wp_out_stat", outRow.getObject("wp_out_stat"));
            outParams.setObject("old_org_code", params.getObject("org_code"));
            outParams.setObject("old_wp_out_code", outCfmRow.getObject("wp_out_code"));
            this.masterDaoHelper.updateTable("mas_wp_out",outParams);
        }
        // 更新作业项目及作业通知
        if (outCfmRow.existsAndNotEmpty("mo_job_dt_code")){
            // 作业项目
            DataRow jobInfo = params.getObject("jobInfo",DataRow.class);
            // 当前完工数量
            BigDecimal curReportQty = NumberUtils.add(
                    outCfmRow.getNumeric("pass_qty"),
                    outCfmRow.getNumeric("ng_qty"));
            // jobInfo is the row the check stored; cmp_qty grows by the header's pass_qty plus
            // ng_qty. Example: cmp_qty 20, uncmp_qty 80, pass 30 and ng 5 give cmp_qty 55 and,
            // when the work-out is not finished, uncmp_qty 45 with job_dt_stat 3.
            DataRow jobUpdate = new DataRowImpl();
            jobUpdate.setObject("cmp_qty",NumberUtils.add(jobInfo.getNumeric("cmp_qty"),curReportQty));
            BigDecimal unCmpQty = NumberUtils.subtract(jobInfo.getNumeric("uncmp_qty"),curReportQty);
            // A finished work-out forces uncmp_qty to zero, job_dt_stat to 4 and real_etime to
            // curDate whatever the subtraction gave; otherwise the item stays at job_dt_stat 3
            // with the subtracted remainder.
            if ("y".equals(isFinish)){
                jobUpdate.setObject("uncmp_qty", BigDecimal.ZERO);
                jobUpdate.setObject("job_dt_stat", 4);
                jobUpdate.setObject("real_etime",curDate);
            }else {
                jobUpdate.setObject("uncmp_qty", unCmpQty);
                jobUpdate.setObject("job_dt_stat", 3);
            }
            // The bucket totals from the batch loop are added onto the job item; ng_qty grows by
            // badQtySum, which counts only rows with ng_judge_type 1 and none of the scrap
            // buckets.
            jobUpdate.setObject("iw_qty", NumberUtils.add(jobInfo.getNumeric("iw_qty"),iwQtySum));
            jobUpdate.setObject("pw_qty", NumberUtils.add(jobInfo.getNumeric("pw_qty"),pwQtySum));
            jobUpdate.setObject("qc_qty", NumberUtils.add(jobInfo.getNumeric("qc_qty"),qcQtySum));
            jobUpdate.setObject("pass_qty", NumberUtils.add(jobInfo.getNumeric("pass_qty"),passQtySum));
            jobUpdate.setObject("ng_qty", NumberUtils.add(jobInfo.getNumeric("ng_qty"),badQtySum));
            // 原值
            {
                jobUpdate.setObject("old_cmp_qty",jobInfo.getObject("cmp_qty"));
                jobUpdate.setObject("old_uncmp_qty",jobInfo.getObject("uncmp_qty"));
                jobUpdate.setObject("old_job_dt_stat",jobInfo.getObject("job_dt_stat"));
                // old_real_etime is paired with real_etime and is only added when real_etime is
                // being written, that is, when the work-out finished.
                if ("y".equals(isFinish))
                    jobUpdate.setObject("old_real_etime",jobInfo.getObject("real_etime"));
                jobUpdate.setObject("old_iw_qty",jobInfo.getObject("iw_qty"));
                jobUpdate.setObject("old_pw_qty",jobInfo.getObject("pw_qty"));
                jobUpdate.setObject("old_qc_qty",jobInfo.getObject("qc_qty"));
                jobUpdate.setObject("old_pass_qty",jobInfo.getObject("pass_qty"));
                jobUpdate.setObject("old_ng_qty",jobInfo.getObject("ng_qty"));
                jobUpdate.setObject("old_mo_job_dt_code",jobInfo.getObject("mo_job_dt_code"));
                jobUpdate.setObject("old_org_code",jobInfo.getObject("org_code"));
            }
            this.masterDaoHelper.updateTable("mas_mo_job_dt",jobUpdate);

            // 作业通知
            if ("y".equals(isFinish)){
                String dtSql = "select 1 from mas_mo_job_dt where mo_job_code=:mo_job_code\n" +
                        " and org_code=:org_code and job_dt_stat in (1,2,3) ";
                // The job header closes with mo_job_stat 3 and a real_etime only when no item of
                // the same mo_job_code, bound from jobInfo, is left in job_dt_stat 1, 2 or 3.
                if (!this.masterDaoHelper.hasData(dtSql,jobInfo)){
                    DataRow job = this.checkHelper.checkData("mas_mo_job",jobInfo,1L);
                    DataRow updateJob = new DataRowImpl();
                    updateJob.setObject("mo_job_stat",3);
                    updateJob.setObject("real_etime",this.masterDaoHelper.getServerDateTime());
                    // 原值
                    {
                        updateJob.setObject("old_real_etime",job.getObject("real_etime"));
                        updateJob.setObject("old_mo_job_stat",job.getObject("mo_job_stat"));
                        updateJob.setObject("old_mo_job_code",job.getObject("mo_job_code"));
                        updateJob.setObject("old_org_code",job.getObject("org_code"));
                    }
                    this.masterDaoHelper.updateTable("mas_mo_job",updateJob);
                }
            }

        }

        // The process report runs in the same call after all confirmation writes; it reloads the
        // header, so it sees the rcv_cfm_by and rcv_cfm_date written above.
        this.wpOutReportJob(params);

    }
    /**
     * 完工报工
     */
    private void wpOutReportJob(DataRow params){
        // 获取完工确认
        DataRow outCfm = params.getObject("out_cfm_info", DataRow.class);
        // Reloads the header from the table rather than using out_cfm_info, so scfm_stat_by and
        // scfm_stat_date below take the receive-confirmation user and time just written by
        // outCfmConfirm.
        DataRow outCfmRow = this.checkHelper.checkData("mas_wpout_cfm_hd",outCfm,1L);
        String splitLbSql = "select a.*,b.mo_code,c.lbtype_code,c.sku_code,c.wp_rs " +
                " from mas_wpout_cfm_dt a " +
                " left join mas_wpout_cfm_hd b on a.org_code = b.org_code and a.out_cfm_code = b.out_cfm_code " +
                " left join mes_mo_lb c on a.org_code = c.org_code and a.lb_code = c.lb_code and b.mo_code = c.mo_code" +
                " where a.org_code=:org_code and a.out_cfm_code =:out_cfm_code " +
                " and a.src_lb_code is not null  ";
        // Both queries repeat the ones in the confirm check but also join mes_mo_lb for
        // lbtype_code, sku_code and wp_rs, which the automatic storage step of wpOutReport copies
        // onto its storage rows.
        DataTable splitLbList = this.masterDaoHelper.select(splitLbSql,params);
        // 查询确认批次信息
        String lbSql = "select a.*,b.mo_code,e.heat_code,e.heat_lotno,\n" +
                "d.heat_code lb_heat_codet,d.heat_lotno lb_heat_lotno,lb.lbtype_code,\n" +
                "lb.sku_code,lb.wp_rs\n"+
                " from mas_wpout_cfm_dt a " +
                " left join mas_wpout_cfm_hd b on a.org_code = b.org_code and a.out_cfm_code = b.out_cfm_code " +
                " left join mes_mo_lb_mas d on a.org_code = d.org_code and b.mo_code  = d.mo_code and a.lb_code = d.lb_code" +
                " left join mes_mo_lb lb on a.org_code = lb.org_code and b.mo_code  = lb.mo_code and a.lb_code = lb.lb_code " +
                " left join mas_out_rcv e on a.org_code = e.org_code and b.wp_out_code  = e.wp_out_code  and a.lb_code = e.lb_code and a.out_rcv_id = e.out_rcv_id " +
                " where a.org_code=:org_code and a.out_cfm_code =:out_cfm_code " +
                " and a.src_lb_code is null ";
        DataTable lbList = this.masterDaoHelper.select(lbSql,params);
        // reportParams carries the key set wpOutReport requires; pass_qty and ng_qty are the
        // header totals, already shifted by any splits or re-judgements made before confirmation.
        DataRow reportParams = new DataRowImpl();
        reportParams.setString("org_code", outCfmRow.getString("org_code"));
        reportParams.setString("cl_code", outCfmRow.getString("cl_code"));
        reportParams.setString("out_cfm_code", outCfmRow.getString("out_cfm_code"));
        reportParams.setString("mo_code", outCfmRow.getString("mo_code"));
        reportParams.setString("wp_code", outCfmRow.getString("wp_code"));
        reportParams.setNumeric("pass_qty", outCfmRow.getNumeric("pass_qty"));
        reportParams.setNumeric("ng_qty", outCfmRow.getNumeric("ng_qty"));
        reportParams.setString("scfm_stat_by", outCfmRow.getString("rcv_cfm_by"));
        reportParams.setDate("scfm_stat_date", outCfmRow.getDate("rcv_cfm_date"));
        reportParams.setString("wp_out_code", outCfmRow.getString("wp_out_code"));

        // 完工批次
        DataTable lbTable = new DataTable();
        // Source batches are added first and take heat_code and heat_lotno from the receive row.
        // scrap_type is copied only when present, and wpOutReport treats an NG batch without one
        // as bad rather than assigning a scrap destination.
        for (int i = 0; i < lbList.size(); i++) {
            DataRow lb = lbList.get(i);
            DataRow lbInfo = new DataRowImpl();
            lbInfo.setString("lb_code", lb.getString("lb_code"));
            lbInfo.setNumeric("lb_qty", lb.getNumeric("lb_qty"));
            lbInfo.setInt("qlty_stat", lb.getInt("qlty_stat"));
            if (lb.existsAndNotEmpty("scrap_type"))
                lbInfo.setInt("scrap_type", lb.getInt("scrap_type"));
            lbInfo.setString("qc_scfm_stat", lb.getString("qc_scfm_stat"));
            lbInfo.setString("src_lb_code", lb.getString("src_lb_code"));
            lbInfo.setString("heat_code",lb.getString("heat_code"));
            lbInfo.setString("heat_lotno",lb.getString("heat_lotno"));
            lbInfo.setString("lbtype_code", lb.getString("lbtype_code"));
            lbInfo.setString("sku_code", lb.getString("sku_code"));
            lbInfo.setString("mo_code", lb.getString("mo_code"));
            lbInfo.setInt("wp_rs", lb.getInt("wp_rs"));
            lbTable.add((DataRowImpl) lbInfo);
        }
        // Split batches follow; they have no receive join, so they inherit heat data from their
        // source when it appears in lbList, matched by src_lb_code, and otherwise carry none.
        for (int i = 0; i < splitLbList.size(); i++) {
            DataRow lb = splitLbList.get(i);
            DataRow lbInfo = new DataRowImpl();
            lbInfo.setString("lb_code", lb.getString("lb_code"));
            lbInfo.setNumeric("lb_qty", lb.getNumeric("lb_qty"));
            lbInfo.setInt("qlty_stat", lb.getInt("qlty_stat"));
            if (lb.existsAndNotEmpty("scrap_type"))
                lbInfo.setInt("scrap_type", lb.getInt("scrap_type"));
            lbInfo.setString("qc_scfm_stat", lb.getString("qc_scfm_stat"));
            lbInfo.setString("src_lb_code", lb.getString("src_lb_code"));
            lbInfo.setString("lbtype_code", lb.getString("lbtype_code"));
            lbInfo.setString("sku_code", lb.getString("sku_code"));
            lbInfo.setString("mo_code", lb.getString("mo_code"));
            lbInfo.setInt("wp_rs", lb.getInt("wp_rs"));
            List<DataRow> srcList = lbList.stream().filter(res -> res.getString("lb_code").equals(lb.getString("src_lb_code"))).collect(Collectors.toList());
            if (srcList.size() > 0){
                DataRow srcLb = srcList.get(0);
                lbInfo.setString("heat_code",srcLb.getString("heat_code"));
                lbInfo.setString("heat_lotno",srcLb.getString("heat_lotno"));
            }
            lbTable.add((DataRowImpl) lbInfo);
        }
        reportParams.setObject("lb_list", lbTable);
        // 当前完工工序是否为末道工序
        List<DataRowImpl> bsMoTpwpList = masReportWorkPublicFunService.getWpList(
                params.getString("org_code"), params.getString("mo_code"));
        // These lookups take org_code, mo_code and wp_code from params rather than from the
        // header, so the params handed to outCfmConfirm must hold them.
        List<DataRowImpl> bsMoTpstruList = masReportWorkPublicFunService.getTpstruList(
                params.getString("org_code"), params.getString("mo_code"), bsMoTpwpList);
        // The process counts as last when the first entry returned by getLastClctWp has the same
        // wp_code as params; wp_is_cmp y then lets wpOutReport mark passed batches complete and
        // consider automatic storage.
        List<DataRow> lastWps =  masReportWorkPublicFunService.getLastClctWp(bsMoTpstruList, bsMoTpwpList);
        reportParams.setString("wp_is_cmp","n");
        if (lastWps.get(0).getString("wp_code").equals(params.getString("wp_code"))){
            reportParams.setString("wp_is_cmp","y");
        }
        this.wpOutReport(reportParams);

    }

    /**
     * 拆批前检测
     */
    public void outCfmLbSplitCheck(DataRow params) {
        // Validates splitting part of a passed confirmation batch into a new NG batch; everything
        // it loads is left in params for outCfmLbSplit to use.
        this.checkHelper.checkParams(params,
                new String[]{"org_code", "out_cfm_code", "lb_code", "split_qty",
                        "ng_judge_type", "qlty_stat"},3L);

        DataRow outCfmParams = new DataRowImpl();
        outCfmParams.setString("model_code", "mas_wpout_cfm_hd");
        // The header is loaded with check_type 3073, as in the other edit checks, rather than the
        // 2049 used by the confirm check.
        outCfmParams.setLong("check_type", 3073L);
        outCfmParams.setString("org_code", params.getString("org_code"));
        outCfmParams.setString("out_cfm_code", params.getString("out_cfm_code"));
        DataRow outCfmRow = this.checkHelper.checkData(outCfmParams);

        // masCommonLbCheck is called with no_check_stat y and lb_is_out y; its result supplies the
        // mo_code of the batch for the split request below.
        DataRow lbCheck = new DataRowImpl();
        lbCheck.setString("org_code",params.getString("org_code"));
        lbCheck.setString("lb_code",params.getString("lb_code"));
        lbCheck.setString("no_check_stat","y");
        lbCheck.setString("lb_is_out","y");
        DataRow lbInfo = this.masCommonService.masCommonLbCheck(lbCheck);

        // 检测确认批次
        DataRow cfmDtParams = new DataRowImpl();
        cfmDtParams.setString("model_code", "mas_wpout_cfm_dt");
        cfmDtParams.setObject("_stat_values_in_qlty_stat",Collections.singletonList(2));
        cfmDtParams.setLong("check_type", 33L);
        cfmDtParams.setString("org_code", params.getString("org_code"));
        cfmDtParams.setString("out_cfm_code", params.getString("out_cfm_code"));
        cfmDtParams.setString("lb_code",params.getString("lb_code"));
        DataRow cfmDtRow = this.checkHelper.checkData(cfmDtParams);

        if (params.getInt("qlty_stat") != 3){
            throw new BusinessException(this.messageHelper.get("mas.msg.0054"));
        }

        //-------------------  不良判定
        if (params.getInt("ng_judge_type") == 3
                && (!params.exists("scrap_type") || params.existsAndIsEmpty("scrap_type"))){
            // ng_judge_type 3 needs a scrap_type and ng_judge_type 1 forbids one; other judge
            // types pass with or without it. A scrap_type key that exists but is empty counts as
            // missing.
            String errorMessage = this.messageHelper.getAsFormat("common.condition.value.not.empty",
                    this.messageHelper.getColumn("ng_judge_type"),
                    this.columnMapHelper.getColumnValueName("ng_judge_type",params.getInt("ng_judge_type")),
                    this.messageHelper.getColumn("scrap_type"));
            throw new BusinessException(errorMessage);
        }

        if (params.getInt("ng_judge_type") == 1
                && params.existsAndNotEmpty("scrap_type")){
            String errorMessage = this.messageHelper.getAsFormat("common.condition.value.must.empty",
                    this.messageHelper.getColumn("ng_judge_type"),
                    this.columnMapHelper.getColumnValueName("ng_judge_type",params.getInt("ng_judge_type")),
                    this.messageHelper.getColumn("scrap_type"));
            throw new BusinessException(errorMessage);
        }

        // The split must be strictly smaller than the batch: with lb_qty 50, split_qty 50 throws
        // mas.msg.0062 while 49 passes, so the source batch never drops to zero.
        if (NumberUtils.greaterEqual(params.getNumeric("split_qty"), cfmDtRow.getNumeric("lb_qty"))){
            throw new BusinessException(this.messageHelper.getAsFormat(
                    "mas.msg.0062",params.getString("split_qty"),cfmDtRow.getString("lb_qty")));
        }

        params.setObject("out_cfm_info",outCfmRow);
        params.setObject("cfm_dt_info",cfmDtRow);

        // 拆批校验
        DataRow splitParams = new DataRowImpl();
        // The split service takes its own a-prefixed keys; ds_chlid_split_bind starts empty,
        // mes_split_type is 1 and mas_not_check_out is y. The same row is kept as split_params so
        // the save reuses exactly what was checked.
        splitParams.setString("aorg_code",params.getString("org_code"));
        splitParams.setString("asplit_lb_code",params.getString("lb_code"));
        splitParams.setNumeric("asplit_qty",params.getNumeric("split_qty"));
        splitParams.setString("amo_code",lbInfo.getString("mo_code"));
        splitParams.setObject("ds_chlid_split_bind",new DataTable());
        splitParams.setString("mas_not_check_out", "y");
        splitParams.setInt("mes_split_type", 1);

        this.mesMoLbMsService.checkSplitLb(splitParams);
        params.setObject("split_params",splitParams);
    }

    /**
     * 拆批保存
     */
    @MasterTransactional
    public void outCfmLbSplit(DataRow params){
        // Requires the stored header and detail rows; split_params is read without a check and
        // must come from outCfmLbSplitCheck on the same params object.
        checkHelper.checkParams(params,
                new String[]{"org_code", "out_cfm_code", "lb_code", "split_qty",
                        "ng_judge_type", "qlty_stat"},3L);
        checkHelper.checkParams(params,
                new String[]{"out_cfm_info","cfm_dt_info"},1L);
        // 参数
        DataRow outCfmRow = params.getObject("out_cfm_info", DataRow.class);
        DataRow cfmDtRow = params.getObject("cfm_dt_info", DataRow.class);
        DataRow splitParams = params.getObject("split_params", DataRow.class);

        // 拆批保存
        this.mesMoLbMsService.saveSplitLb(splitParams);

        // 新批次号
        String newLb = splitParams.getObject("row",DataRow.class).getString("rs_new_lb");
        // 新批次数据
        DataRow lbQry = new DataRowImpl();
        // saveSplitLb must leave a row entry holding rs_new_lb. The new batch is then read from
        // mes_mo_lb_mas using the header's org_code and mo_code with that lb_code, and flagged
        // lb_is_out y.
        lbQry.addAll(outCfmRow);
        lbQry.setString("lb_code", newLb);
        DataRow lbRow = this.checkHelper.checkData("mes_mo_lb_mas",lbQry,1L);
        DataRow updateLb = new DataRowImpl();
        // 原值
        {
            updateLb.setObject("old_mo_code",lbRow.getObject("mo_code"));
            updateLb.setObject("old_org_code",lbRow.getObject("org_code"));
            updateLb.setObject("old_lb_code",lbRow.getObject("lb_code"));
            updateLb.setObject("old_lb_is_out",lbRow.getObject("lb_is_out"));
        }
        updateLb.setObject("lb_is_out", "y");
        this.masterDaoHelper.updateTable("mes_mo_lb_mas",updateLb);
        // 更新完工确认
        DataRow outCfmParams = new DataRowImpl();
        // Header and source row both shift by split_qty: pass_qty 100, ng_qty 0 and split_qty 20
        // become 80 and 20, and the source detail row's lb_qty drops by the same 20.
        outCfmParams.setObject("pass_qty",NumberUtils.subtract(outCfmRow.getNumeric("pass_qty"),
                params.getNumeric("split_qty")));
        outCfmParams.setObject("ng_qty", NumberUtils.add(outCfmRow.getNumeric("ng_qty"),
                params.getNumeric("split_qty")));
        // 原值
        {
            outCfmParams.setObject("old_pass_qty",outCfmRow.getObject("pass_qty"));
            outCfmParams.setObject("old_ng_qty",outCfmRow.getObject("ng_qty"));
            outCfmParams.setObject("old_org_code",outCfmRow.getObject("org_code"));
            outCfmParams.setObject("old_out_cfm_code",outCfmRow.getObject("out_cfm_code"));
        }
        this.masterDaoHelper.updateTable("mas_wpout_cfm_hd",outCfmParams);
        // 更新确认批次
        DataRow cfmDtParams = new DataRowImpl();
        cfmDtParams.setObject("lb_qty", NumberUtils.subtract(cfmDtRow.getNumeric("lb_qty"),
                params.getNumeric("split_qty")));
        // 原值
        {
            cfmDtParams.setObject("old_lb_qty",cfmDtRow.getObject("lb_qty"));
            cfmDtParams.setObject("old_org_code",cfmDtRow.getObject("org_code"));
            cfmDtParams.setObject("old_out_cfm_code",cfmDtRow.getObject("out_cfm_code"));
            cfmDtParams.setObject("old_lb_code",cfmDtRow.getObject("lb_code"));
        }
        this.masterDaoHelper.updateTable("mas_wpout_cfm_dt",cfmDtParams);
        // 新增拆批批次
        DataRow cfmDtNew = new DataRowImpl();
        // The new detail row records its source in src_lb_code, which confirm, report and cancel
        // use to find it; qc_scfm_stat is 1 without a scrap_type and 3 with one.
        cfmDtNew.setObject("org_code", cfmDtRow.getObject("org_code"));
        cfmDtNew.setObject("out_cfm_code", cfmDtRow.getObject("out_cfm_code"));
        cfmDtNew.setObject("lb_code", newLb);
        cfmDtNew.setObject("lb_qty", params.getObject("split_qty"));
        cfmDtNew.setObject("qlty_stat", params.getObject("qlty_stat"));
        cfmDtNew.setObject("src_lb_code", cfmDtRow.getObject("lb_code"));
        cfmDtNew.setObject("qc_scfm_stat", 1);
        cfmDtNew.setObject("ng_judge_type",params.getObject("ng_judge_type"));
        if (params.existsAndNotEmpty("scrap_type")){
            cfmDtNew.setObject("scrap_type", params.getObject("scrap_type"));
            cfmDtNew.setObject("qc_scfm_stat", 3);
        }
        this.masterDaoHelper.insertTable("mas_wpout_cfm_dt",cfmDtNew);

    }

    /**
     * 改判前检测
     */
    public void outCfmSelectBadCheck(DataRow params) {
        // Validates re-judging a whole batch from passed to NG: the detail row must have qlty_stat
        // 2, the requested qlty_stat must be 3 or mas.msg.0065 is thrown, and the scrap_type rules
        // match the split check.
        this.checkHelper.checkParams(params,
                new String[]{"org_code", "out_cfm_code", "lb_code",
                        "ng_judge_type","qlty_stat","lb_qty"},3L);

        DataRow outCfmParams = new DataRowImpl();
        outCfmParams.setString("model_code", "mas_wpout_cfm_hd");
        outCfmParams.setLong("check_type", 3073L);
        outCfmParams.setString("org_code", params.getString("org_code"));
        outCfmParams.setString("out_cfm_code", params.getString("out_cfm_code"));
        DataRow outCfmRow = this.checkHelper.checkData(outCfmParams);

        // 检测确认批次
        DataRow cfmDtParams = new DataRowImpl();
        cfmDtParams.setString("model_code", "mas_wpout_cfm_dt");
        cfmDtParams.setObject("_stat_values_in_qlty_stat",Collections.singletonList(2));
        cfmDtParams.setLong("check_type", 33L);
        cfmDtParams.setString("org_code", params.getString("org_code"));
        cfmDtParams.setString("out_cfm_code", params.getString("out_cfm_code"));
        cfmDtParams.setString("lb_code",params.getString("lb_code"));
        DataRow cfmDtRow = this.checkHelper.checkData(cfmDtParams);

        if (params.getInt("qlty_stat") != 3){
            throw new BusinessException(this.messageHelper.get("mas.msg.0065"));
        }


        if (params.getInt("ng_judge_type") == 3
                && (!params.exists("scrap_type") || params.existsAndIsEmpty("scrap_type"))){
            String errorMessage = this.messageHelper.getAsFormat("common.condition.value.not.empty",
                    this.messageHelper.getColumn("ng_judge_type"),
                    this.columnMapHelper.getColumnValueName("ng_judge_type",params.getInt("ng_judge_type")),
                    this.messageHelper.getColumn("scrap_type"));
            throw new BusinessException(errorMessage);
        }

        if (params.getInt("ng_judge_type") == 1
                && params.existsAndNotEmpty("scrap_type")){
            String errorMessage = this.messageHelper.getAsFormat("common.condition.value.must.empty",
                    this.messageHelper.getColumn("ng_judge_type"),
                    this.columnMapHelper.getColumnValueName("ng_judge_type",params.getInt("ng_judge_type")),
                    this.messageHelper.getColumn("scrap_type"));
            throw new BusinessException(errorMessage);
        }

        params.setObject("out_cfm_info",outCfmRow);
        params.setObject("cfm_dt_info",cfmDtRow);
    }
    /**
     * 改判
     */
    @MasterTransactional
    public void outCfmSelectBad(DataRow params){
        checkHelper.checkParams(params,
                new String[]{"org_code", "out_cfm_code", "lb_code",
                        "ng_judge_type","qlty_stat","lb_qty"},3L);

        checkHelper.checkParams(params,
                new String[]{"out_cfm_info","cfm_dt_info"},1L);

        DataRow outCfmRow = params.getObject("out_cfm_info", DataRow.class);
        DataRow cfmDtRow = params.getObject("cfm_dt_info", DataRow.class);
        // 更新完工确认
        DataRow outCfmParams = new DataRowImpl();
        // Moves the full stored lb_qty of the detail row, not the lb_qty given in the request,
        // from the header's pass_qty to its ng_qty. Example: pass 100, ng 0 and a batch of 30 give
        // 70 and 30.
        outCfmParams.setObject("pass_qty",NumberUtils.subtract(outCfmRow.getNumeric("pass_qty"),
                cfmDtRow.getNumeric("lb_qty")));
        outCfmParams.setObject("ng_qty", NumberUtils.add(outCfmRow.getNumeric("ng_qty"),
                cfmDtRow.getNumeric("lb_qty")));

        {
            outCfmParams.setObject("old_pass_qty",outCfmRow.getObject("pass_qty"));
            outCfmParams.setObject("old_ng_qty",outCfmRow.getObject("ng_qty"));
            outCfmParams.setObject("old_org_code",outCfmRow.getObject("org_code"));
            outCfmParams.setObject("old_out_cfm_code",outCfmRow.getObject("out_cfm_code"));
        }

        this.masterDaoHelper.updateTable("mas_wpout_cfm_hd",outCfmParams);

        DataRow cfmDtParams = new DataRowImpl();
        // qlty_stat, qc_scfm_stat and ng_judge_type are written as given, qc_scfm_stat even when
        // the request lacks it; scrap_type and its old value are only written when the request has
        // one, so an existing scrap_type otherwise stays.
        cfmDtParams.setObject("qlty_stat",params.getObject("qlty_stat"));
        cfmDtParams.setObject("qc_scfm_stat",params.getObject("qc_scfm_stat"));
        cfmDtParams.setObject("ng_judge_type",params.getObject("ng_judge_type"));
        if (params.existsAndNotEmpty("scrap_type")){
            cfmDtParams.setObject("scrap_type", params.getObject("scrap_type"));
            {
                cfmDtParams.setObject("old_scrap_type",cfmDtRow.getObject("scrap_type"));
            }
        }
        // 原值
        {
            cfmDtParams.setObject("old_qlty_stat",cfmDtRow.getObject("qlty_stat"));
            cfmDtParams.setObject("old_qc_scfm_stat",cfmDtRow.getObject("qc_scfm_stat"));
            cfmDtParams.setObject("old_ng_judge_type",cfmDtRow.getObject("ng_judge_type"));
            cfmDtParams.setObject("old_org_code",cfmDtRow.getObject("org_code"));
            cfmDtParams.setObject("old_out_cfm_code",cfmDtRow.getObject("out_cfm_code"));
            cfmDtParams.setObject("old_lb_code",cfmDtRow.getObject("lb_code"));
        }


        this.masterDaoHelper.updateTable("mas_wpout_cfm_dt",cfmDtParams);

    }

    /**
     * 改判撤销前检测
     */
    public void outCfmCancelBadCheck(DataRow params) {
        // Validates undoing an NG judgement: the detail row must have qlty_stat 3, and for a split
        // row its source must still be a qlty_stat 2 row of the same confirmation, stored as
        // src_dt_info.
        this.checkHelper.checkParams(params,
                new String[]{"org_code", "out_cfm_code", "lb_code"},3L);

        DataRow outCfmParams = new DataRowImpl();
        outCfmParams.setString("model_code", "mas_wpout_cfm_hd");
        outCfmParams.setLong("check_type", 3073L);
        outCfmParams.setString("org_code", params.getString("org_code"));
        outCfmParams.setString("out_cfm_code", params.getString("out_cfm_code"));
        DataRow outCfmRow = this.checkHelper.checkData(outCfmParams);

        // 检测确认批次
        DataRow cfmDtParams = new DataRowImpl();
        cfmDtParams.setString("model_code", "mas_wpout_cfm_dt");
        cfmDtParams.setObject("_stat_values_in_qlty_stat",Collections.singletonList(3));
        cfmDtParams.setLong("check_type", 33L);
        cfmDtParams.setString("org_code", params.getString("org_code"));
        cfmDtParams.setString("out_cfm_code", params.getString("out_cfm_code"));
        cfmDtParams.setString("lb_code",params.getString("lb_code"));
        DataRow cfmDtRow = this.checkHelper.checkData(cfmDtParams);

        // 拆分批次的来源合格批次
        if (cfmDtRow.existsAndNotEmpty("src_lb_code")){
            DataRow cfmDtsrc = new DataRowImpl();
            cfmDtsrc.setString("model_code", "mas_wpout_cfm_dt");
            cfmDtsrc.setObject("_stat_values_in_qlty_stat",Collections.singletonList(2));
            cfmDtsrc.setLong("check_type", 33L);
            cfmDtsrc.setString("org_code", params.getString("org_code"));
            cfmDtsrc.setString("out_cfm_code", params.getString("out_cfm_code"));
            cfmDtsrc.setString("lb_code",cfmDtRow.getString("src_lb_code"));
            DataRow srcDtRow = this.checkHelper.checkData(cfmDtsrc);
            params.setObject("src_dt_info",srcDtRow);
        }
        params.setObject("out_cfm_info",outCfmRow);
        params.setObject("cfm_dt_info",cfmDtRow);
    }
    /**
     * 改判撤销
     */
    @MasterTransactional
    public void outCfmCancelBad(DataRow params){
        checkHelper.checkParams(params,
                new String[]{"org_code", "out_cfm_code", "lb_code"},3L);

        checkHelper.checkParams(params,
                new String[]{"out_cfm_info","cfm_dt_info"},1L);

        DataRow outCfmRow = params.getObject("out_cfm_info", DataRow.class);
        DataRow cfmDtRow = params.getObject("cfm_dt_info", DataRow.class);
        // 更新完工确认
        DataRow outCfmParams = new DataRowImpl();
        // The reverse of a re-judgement or split: the detail row's lb_qty moves back from ng_qty
        // to pass_qty. Example: pass 80, ng 20 and a batch of 20 give 100 and 0.
        outCfmParams.setObject("pass_qty", NumberUtils.add(outCfmRow.getNumeric("pass_qty"),
                cfmDtRow.getNumeric("lb_qty")));
        outCfmParams.setObject("ng_qty",NumberUtils.subtract(outCfmRow.getNumeric("ng_qty"),
                cfmDtRow.getNumeric("lb_qty")));

        {
            outCfmParams.setObject("old_pass_qty",outCfmRow.getObject("pass_qty"));
            outCfmParams.setObject("old_ng_qty",outCfmRow.getObject("ng_qty"));
            outCfmParams.setObject("old_org_code",outCfmRow.getObject("org_code"));
            outCfmParams.setObject("old_out_cfm_code",outCfmRow.getObject("out_cfm_code"));
        }

        this.masterDaoHelper.updateTable("mas_wpout_cfm_hd",outCfmParams);

        // A split row is undone by merging it back: its detail row is deleted, the source detail
        // row regains its quantity, and the split batch's mes_mo_lb_mas and mes_mo_lb rows are
        // deleted.
        if (cfmDtRow.existsAndNotEmpty("src_lb_code")){
            DataRow cfmDtParams = new DataRowImpl();
            cfmDtParams.setObject("old_scrap_type",cfmDtRow.getObject("scrap_type"));
            cfmDtParams.setObject("old_qlty_stat",cfmDtRow.getObject("qlty_stat"));
            cfmDtParams.setObject("old_ng_judge_type",cfmDtRow.getObject("ng_judge_type"));
            cfmDtParams.setObject("old_org_code",cfmDtRow.getObject("org_code"));
            cfmDtParams.setObject("old_out_cfm_code",cfmDtRow.getObject("out_cfm_code"));
            cfmDtParams.setObject("old_lb_code",cfmDtRow.getObject("lb_code"));

            this.masterDaoHelper.deleteTable("mas_wpout_cfm_dt",cfmDtParams);

            DataRow srcDtRow = params.getObject("src_dt_info",DataRow.class);
            DataRow srcParams = new DataRowImpl();
            // Source lb_qty 80 plus the split's 20 gives 100, restoring the quantity the split
            // took.
            srcParams.setObject("lb_qty", NumberUtils.add(srcDtRow.getNumeric("lb_qty"),
                    cfmDtRow.getNumeric("lb_qty")));
            {
                srcParams.setObject("old_lb_qty",srcDtRow.getObject("lb_qty"));
                srcParams.setObject("old_org_code",srcDtRow.getObject("org_code"));
                srcParams.setObject("old_out_cfm_code",srcDtRow.getObject("out_cfm_code"));
                srcParams.setObject("old_lb_code",srcDtRow.getObject("lb_code"));
            }

            this.masterDaoHelper.updateTable("mas_wpout_cfm_dt",srcParams);

            // srcParams is reused for mes_mo_lb with old_mo_code added, so the source batch's
            // lb_qty there is set to the same sum, with old_lb_qty taken from the detail row
            // rather than from mes_mo_lb.
            srcParams.setObject("old_mo_code",outCfmRow.getObject("mo_code"));
            this.masterDaoHelper.updateTable("mes_mo_lb",srcParams);

            DataRow newLbMas = new DataRowImpl();
            {
                // Both deletes of the split batch are keyed by its org_code and lb_code with the
                // header's mo_code.
                newLbMas.setObject("old_org_code",cfmDtRow.getObject("org_code"));
                newLbMas.setObject("old_mo_code",outCfmRow.getObject("mo_code"));
                newLbMas.setObject("old_lb_code",cfmDtRow.getObject("lb_code"));
            }

            this.masterDaoHelper.deleteTable("mes_mo_lb_mas",newLbMas);

            DataRow newLb = new DataRowImpl();
            {
                newLb.setObject("old_org_code",cfmDtRow.getObject("org_code"));
                newLb.setObject("old_mo_code",outCfmRow.getObject("mo_code"));
                newLb.setObject("old_lb_code",cfmDtRow.getObject("lb_code"));
            }
            this.masterDaoHelper.deleteTable("mes_mo_lb",newLb);
        }else {
            // 合格批次
            DataRow cfmDtParams = new DataRowImpl();
            // A source batch returns to passed: qlty_stat 2, qc_scfm_stat 1, and ng_judge_type and
            // scrap_type cleared to null; the header already got its quantity back above.
            cfmDtParams.setObject("qlty_stat",2);
            cfmDtParams.setObject("ng_judge_type",null);
            cfmDtParams.setObject("scrap_type",null);
            cfmDtParams.setObject("qc_scfm_stat",1);
            {
                cfmDtParams.setObject("old_qc_scfm_stat",cfmDtRow.getObject("qc_scfm_stat"));
                cfmDtParams.setObject("old_scrap_type",cfmDtRow.getObject("scrap_type"));
                cfmDtParams.setObject("old_qlty_stat",cfmDtRow.getObject("qlty_stat"));
                cfmDtParams.setObject("old_ng_judge_type",cfmDtRow.getObject("ng_judge_type"));
                cfmDtParams.setObject("old_org_code",cfmDtRow.getObject("org_code"));
                cfmDtParams.setObject("old_out_cfm_code",cfmDtRow.getObject("out_cfm_code"));
                cfmDtParams.setObject("old_lb_code",cfmDtRow.getObject("lb_code"));
            }
            this.masterDaoHelper.updateTable("mas_wpout_cfm_dt",cfmDtParams);
        }
    }

    /**
     * 质检完成批次流转到完工确认
     */
    @MasterTransactional
    public void qcToOutCfm(DataRow params) {
        // Builds a confirmation from QC results; lb_list holds source and split batches, each with
        // qlty_stat and qc_scfm_stat, and split rows name their source in src_lb_code.
        checkHelper.checkParams(params,new String[]{"org_code", "cl_code", "mo_code", "wp_code", "prod_code", "is_sts",
                "pass_qty", "ng_qty", "scfm_stat_by", "scfm_stat_date", "wp_out_code"},3L);
        checkHelper.checkParams(params, new String[]{"lb_list"}, 1L);

        // 完工确认单号
        DataRow codeParams = DataRowImpl.create();
        codeParams.setObject("org_code",params.getObject("org_code"));
        codeParams.setObject("dn_rule_code", "MAS_OUT_CFM_CODE");
        // A new code from rule MAS_OUT_CFM_CODE keys the header and every detail row inserted
        // below.
        String aTrxCode = this.bsService.createCode(codeParams);
        // 完工确认表头参数
        DataRow cfmHdParam = DataRowImpl.create();
        cfmHdParam.setObject("org_code", params.getObject("org_code"));
        cfmHdParam.setObject("cl_code", params.getObject("cl_code"));
        cfmHdParam.setObject("out_cfm_code", aTrxCode);
        cfmHdParam.setObject("wp_out_code", params.getObject("wp_out_code"));
        cfmHdParam.setObject("mo_code", params.getObject("mo_code"));
        cfmHdParam.setObject("wp_code", params.getObject("wp_code"));
        cfmHdParam.setObject("prod_code", params.getObject("prod_code"));
        cfmHdParam.setObject("is_sts", params.getObject("is_sts"));
        cfmHdParam.setObject("pass_qty", params.getObject("pass_qty"));
        cfmHdParam.setObject("ng_qty", params.getObject("ng_qty"));
        // The header starts not receive-confirmed (is_rcv_cfm n) but QC-confirmed (is_qc_scfm y)
        // and carries the QC totals as pass_qty and ng_qty.
        cfmHdParam.setObject("is_rcv_cfm", "n");
        cfmHdParam.setObject("is_qc_scfm", "y");
        cfmHdParam.setObject("scfm_stat_by", params.getObject("scfm_stat_by"));
        cfmHdParam.setObject("scfm_stat_date", params.getObject("scfm_stat_date"));
        this.masterDaoHelper.insertTable("mas_wpout_cfm_hd", cfmHdParam);
        // 不良批次  合格批次
        DataTable listTable = params.getObject("lb_list", DataTable.class);
        // 获取各批次最新的送检记录
        String streamSql = "select dt.out_rcv_id,dt.lb_code,dt.wp_out_code,dt.org_code\n" +
                "from mas_out_rcv dt \n" +
                "left join mas_wp_out b on dt.wp_out_code = b.wp_out_code and dt.org_code = b.org_code \n" +
                "inner join (\n" +
                "select org_code,wp_out_code,lb_code,max(created_date) created_date\n" +
                "from mas_out_rcv where wp_out_code=:wp_out_code and org_code =:org_code\n" +
                "group by org_code,wp_out_code,lb_code ) ld1 on dt.wp_out_code = ld1.wp_out_code and dt.org_code = ld1.org_code \n" +
                "and dt.lb_code = ld1.lb_code and dt.created_date = ld1.created_date \n" +
                " where dt.wp_out_code=:wp_out_code and dt.org_code =:org_code ";
        // Returns, per batch of the work-out, the receive rows with that batch's latest
        // created_date; if two rows of a batch share that date both come back and the loop uses
        // the first one found.
        DataTable dataTable = this.masterDaoHelper.select(streamSql,params);
        for (int i = 0; i < listTable.size(); i++) {
            DataRow dataRow = listTable.get(i);
            List<DataRow> lb = null;
            // A split batch has no receive row of its own, so it is matched by its source lb_code;
            // a batch with no match throws mas.msg.0356 naming the batch and the work-out.
            if (dataRow.existsAndNotEmpty("src_lb_code")){
                lb = dataTable.stream().filter(res -> res.getString("lb_code").equals(dataRow.getString("src_lb_code"))).collect(Collectors.toList());
            }else {
                lb = dataTable.stream().filter(res -> res.getString("lb_code").equals(dataRow.getString("lb_code"))).collect(Collectors.toList());
            }
            if (lb.isEmpty()){
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0356",dataRow.getObject("lb_code"),params.getObject("wp_out_code")));
            }
            // 完工确认批次
            DataRow masLbParams = new DataRowImpl();
            masLbParams.setObject("org_code", params.getObject("org_code"));
            masLbParams.setObject("out_cfm_code", aTrxCode);
            masLbParams.setObject("lb_code", dataRow.getObject("lb_code"));
            masLbParams.setObject("qlty_stat", dataRow.getObject("qlty_stat"));
            masLbParams.setObject("qc_scfm_stat", dataRow.getObject("qc_scfm_stat"));
            masLbParams.setObject("src_lb_code", dataRow.getObject("src_lb_code"));
            // ng_judge_type and scrap_type are copied only when the key exists in the batch row; a
            // missing key leaves the column out of the insert.
            if (dataRow.exists("ng_judge_type")){
                masLbParams.setObject("ng_judge_type", dataRow.getObject("ng_judge_type"));
            }
            if (dataRow.exists("scrap_type")){
                masLbParams.setObject("scrap_type", dataRow.getObject("scrap_type"));
            }
            masLbParams.setObject("lb_qty", dataRow.getObject("lb_qty"));
            // The detail row keeps the out_rcv_id of the latest receive record, which the confirm
            // check later joins on to read heat data.
            masLbParams.setObject("out_rcv_id",lb.get(0).getObject("out_rcv_id"));
            this.masterDaoHelper.insertTable("mas_wpout_cfm_dt", masLbParams);
        }
        // 工单信息
        DataRow moInfo =  this.checkHelper.checkData("bs_mo",params, 1L);
        // masp0017  是否自动完工确认
        int masp0017 = bsPhasePrmService.getInt(params.getString("org_code"), moInfo.getString("phase_code"), "masp0017", true);
        if (1 == masp0017){
            DataRow cfm = new DataRowImpl();
            cfm.addAll(params);
            cfm.setObject("out_cfm_code", aTrxCode);
            DataRow dataRow = this.checkHelper.checkData("mas_wpout_cfm_hd",cfm,1L);
            this.outCfmConfirmCheck(dataRow);
            this.outCfmConfirm(dataRow);
        }
    }

    /**
     * 完工报工
     */
    @MasterTransactional
    public void wpOutReport(final DataRow params) {
        // Reports the confirmed batches against the MO process: source batches get new lbwp,
        // lbwp_mas and lbwp_sub rows, split batches are folded into their source or logged alone,
        // progress is updated and, on the last process with auto_in, a storage request is built.
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code", "mo_code", "wp_code", "out_cfm_code", "pass_qty", "ng_qty", "scfm_stat_by", "scfm_stat_date"}, 3L);
        checkHelper.checkParams(params, new String[]{"lb_list"}, 1L);

        // 工单工序
        DataRow wpInfo = this.checkHelper.checkData("bs_mo_tpwp_mas",params,1L);
        // 检查mo
        DataRow moInfo = checkHelper.checkData("bs_mo",params,1L);

        // curDate is shared by all log begin and end dates of this report; mo_tpwp_id from the
        // process row is copied into params because the batch and log rows below read it from
        // there.
        Date curDate = this.masterDaoHelper.getServerDateTime();
        // 设置工单工序id
        params.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));

        // 检验质检群信息
        String qcSql = "select a.cl_code,b.qctp_code,a.org_code from qc_cl a \n" +
                "left join qc_cl_mas b on a.cl_code = b.cl_code and a.org_code = b.org_code \n" +
                "where a.cl_code =:cl_code and a.org_code =:org_code ";
        // The QC class row supplies qctp_code and cl_code for every QC request row; a missing
        // class stops the report before any write.
        DataRow qcInfo = this.masterDaoHelper.selectOne(qcSql,params);
        if (null == qcInfo) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params,
                    new String[]{"org_code", "cl_code"}));
        }
        // One bat_lbwp_id is shared by the log rows of all source batches in this report; each
        // logged split gets its own.
        String batLbwpId = uuidHelper.next();

        String isFinish = "y";
        String isCmp = params.getString("wp_is_cmp");
        String isMoSin = "n";
        // jobDtRow is the work-out row read a second time and is non-null only when it has
        // mo_job_dt_code; that code is then stamped on the lbwp_mas and lbwp_sub rows of source
        // batches.
        DataRow outRow = this.checkHelper.checkData("mas_wp_out",params,1L);
        DataRow jobDtRow = null;
        if (outRow.existsAndNotEmpty("mo_job_dt_code")){
            jobDtRow = this.checkHelper.checkData("mas_wp_out",params,1L);
        }
        // On the last process, a missing MO template row ends the report silently before any
        // write; auto_in y marks the MO for automatic storage later.
        if ("y".equals(isCmp)){
            // mo入库
            String tpSql = "select auto_in from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n" +
                    "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";

            DataRow tpInfo = this.masterDaoHelper.selectOne(tpSql,params);
            if (null == tpInfo) return;
            if ("y".equals(tpInfo.getString("auto_in"))){
                isMoSin = "y";
            }
        }
        // 批次报工
        DataTable listTable = params.getObject("lb_list", DataTable.class);
        // 批次完工任务参数
        DataTable jobLbList = new DataTable();
        // jobLbList holds the same row objects as listTable, so quantities set through one are
        // seen through the other; only placeholder source rows added by refreshFirstRefLpn exist
        // in jobLbList alone.
        for (int i = 0; i < listTable.size(); i++) {
            jobLbList.add((DataRowImpl)listTable.get(i));
        }
        // 处理批次
        for (int i = 0; i < jobLbList.size(); i++) {
            // Every batch starts with zero lbwp quantities. An NG batch (qlty_stat 3) puts lb_qty
            // in at most one of bad, IW, PW or QC by scrap_type and also in lbwp_ng_qty; any other
            // batch puts it in lbwp_pass_qty. Example: qty 10 with scrap_type 2 gives pw 10 and ng
            // 10.
            DataRow row1 = jobLbList.get(i);
            // 批次工序信息
            row1.setNumeric("lbwp_pass_qty", new BigDecimal(0));
            row1.setNumeric("lbwp_bad_qty", new BigDecimal(0));
            row1.setNumeric("lbwp_iw_qty", new BigDecimal(0));
            row1.setNumeric("lbwp_pw_qty", new BigDecimal(0));
            row1.setNumeric("lbwp_qc_qty", new BigDecimal(0));
            row1.setNumeric("lbwp_split_qty", new BigDecimal(0));
            row1.setNumeric("lbwp_ng_qty", new BigDecimal(0));
            if (3 == row1.getInt("qlty_stat")) {
                if (row1.notExistsOrIsEmpty("scrap_type")) {
                    row1.setNumeric("lbwp_bad_qty", row1.getNumeric("lb_qty"));
                } else if (1 == row1.getInt("scrap_type")) {
                    row1.setNumeric("lbwp_iw_qty", row1.getNumeric("lb_qty"));
                } else if (2 == row1.getInt("scrap_type")) {
                    row1.setNumeric("lbwp_pw_qty", row1.getNumeric("lb_qty"));
                } else if (3 == row1.getInt("scrap_type")) {
                    row1.setNumeric("lbwp_qc_qty", row1.getNumeric("lb_qty"));
                }
                row1.setNumeric("lbwp_ng_qty", row1.getNumeric("lb_qty"));
            } else {
                row1.setNumeric("lbwp_pass_qty", row1.getNumeric("lb_qty"));
            }
        }
        // Runs after every row has its own quantities, so each split's amount lands on its source
        // row's initial values; sources are found in jobLbList, which also receives any
        // placeholder.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbRow= listTable.get(i);
            if (lbRow.existsAndNotEmpty("src_lb_code")) {
                refreshFirstRefLpn(jobLbList, lbRow);
            }
        }
        // 批次信息
        List<DataRow> mesMoLbList = new ArrayList<>(16);
        // 批次主档
        List<DataRow> mesMoLbMasList = new ArrayList<>(16);
        // 批次报工信息
        List<DataRow> mesMoLbWpList = new ArrayList<>(16);
        // 批次报工主表
        List<DataRow> mesMoLbWpMasList = new ArrayList<>(16);
        // 批次报工工序子表
        List<DataRow> mesMoLbWpSubList = new ArrayList<>(16);
        // 拆分批次信息
        List<DataRow> splitList = new ArrayList<>(16);
        // 批次报工qc申请
        List<DataRow> lbWpQcList = new ArrayList<>(16);
        // First pass, source batches only. The lookup by lb_code in jobLbList returns the same
        // object as lbCur, now carrying any amounts rolled in from its splits.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());
            DataRow lbRow = otherGrpLbs.get(0);
            if (!lbRow.existsAndNotEmpty("src_lb_code")) {
                DataRow checkRow = new DataRowImpl();
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code " +
                        " where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
                checkRow.setString("lb_code", lbRow.getString("lb_code"));
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));
                checkRow.setString("cl_code", params.getString("cl_code"));
                // Reads the batch joined with its master row; a batch missing from mes_mo_lb for
                // this MO and org stops the report with a column-undefined message.
                DataRow lbData = this.masterDaoHelper.selectOne(lbSql, checkRow);
                if (null == lbData) {
                    throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(checkRow,
                            new String[]{"lb_code", "org_code"}));
                }
                String lbwpId = this.uuidHelper.next();
                DataRow lbLog = new DataRowImpl();
                lbLog.setObject("org_code", lbData.getObject("org_code"));
                lbLog.setObject("mo_code", lbData.getObject("mo_code"));
                lbLog.setObject("lb_code", lbData.getObject("lb_code"));
                lbLog.setObject("lbwp_id", lbwpId);
                lbLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                lbLog.setObject("lbtype_code", lbData.getObject("lbtype_code"));
                lbLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                lbLog.setObject("wp_code", params.getObject("wp_code"));
                lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
                // 是否NG
                if (3 == lbRow.getInt("qlty_stat")) {
                    lbLog.setObject("wp_rs", 0);
                    if (lbRow.existsAndNotEmpty("scrap_type")) {
                        lbLog.setObject("ng_judge_type", 3);
                    } else {
                        lbLog.setObject("ng_judge_type", 1);
                    }
                } else {
                    lbLog.setObject("wp_rs", 1);
                }
                lbLog.setObject("is_tf_lb", "n");
                // A source batch's log names itself as src_lb_code with src_lb_type 1 and is_tf_lb
                // n.
                lbLog.setObject("src_lb_code", lbData.getObject("lb_code"));
                lbLog.setObject("src_lb_type", 1);
                lbLog.setObject("is_wp_cmp", "n");
                lbLog.setInt("wp_flow_stat",1);
                // 工序是否完工
                if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {
                    lbLog.setObject("is_wp_cmp", "y");
                }
                lbLog.setObject("bat_lbwp_id",batLbwpId);
                lbLog.setObject("lbwp_pbdate",curDate);
                lbLog.setObject("lbwp_pedate",curDate);
                mesMoLbWpList.add(lbLog);
                DataRow lbWpMasLog = new DataRowImpl();
                lbWpMasLog.setObject("lbwp_id", lbwpId);
                if (null != jobDtRow)
                    lbWpMasLog.setString("mo_job_dt_code", jobDtRow.getString("mo_job_dt_code"));
                // Master log quantities include amounts rolled in from the batch's splits.
                // Example: a source of 80 passed with an IW split of 20 logs pass 80 and iw 20.
                lbWpMasLog.setObject("lbwp_pass_qty", lbRow.getNumeric("lbwp_pass_qty"));
                lbWpMasLog.setObject("lbwp_iw_qty", lbRow.getNumeric("lbwp_iw_qty"));
                lbWpMasLog.setObject("lbwp_pw_qty", lbRow.getNumeric("lbwp_pw_qty"));
                lbWpMasLog.setObject("lbwp_qc_qty", lbRow.getNumeric("lbwp_qc_qty"));
                lbWpMasLog.setObject("lbwp_bad_qty", lbRow.getNumeric("lbwp_bad_qty"));
                lbWpMasLog.setObject("check_stat", 3);
                // lb_work_type is 3 for NG batches and 2 otherwise; check_stat is 3 here but 1 on
                // the sub-table row.
                if (3 == lbRow.getInt("qlty_stat")) {
                    lbWpMasLog.setObject("lb_work_type", 3);
                }else {
                    lbWpMasLog.setObject("lb_work_type", 2);
                }
                if (lbRow.existsAndNotEmpty("heat_code")) {
                    lbWpMasLog.setObject("heat_code", lbRow.getString("heat_code"));
                }
                if (lbRow.existsAndNotEmpty("heat_lotno")) {
                    lbWpMasLog.setObject("heat_lotno", lbRow.getString("heat_lotno"));
                }
                // 完工确认
                lbWpMasLog.setObject("out_cfm_code", params.getObject("out_cfm_code"));
                mesMoLbWpMasList.add(lbWpMasLog);
                // 批次报工qc申请
                DataRow lbWpQcInfo = new DataRowImpl();
                lbWpQcInfo.setObject("lbwp_qc_id", this.uuidHelper.next());
                lbWpQcInfo.setObject("lbwp_id", lbwpId);
                lbWpQcInfo.setObject("lb_code", lbData.getObject("lb_code"));
                lbWpQcInfo.setObject("qctp_code", qcInfo.getObject("qctp_code"));
                lbWpQcInfo.setObject("cl_code", qcInfo.getObject("cl_code"));
                lbWpQcList.add(lbWpQcInfo);
                // 更新批次信息
                DataRow updateLb = new DataRowImpl();
                // old_ng_judge_type is only added when the batch is NG, since ng_judge_type is
                // only written then.
                if (3 == lbRow.getInt("qlty_stat")){
                    updateLb.setObject("wp_rs", 0);
                    updateLb.setObject("old_ng_judge_type",lbData.getObject("ng_judge_type"));
                    if (lbRow.existsAndNotEmpty("scrap_type"))
                        updateLb.setObject("ng_judge_type", 3);
                    else
                        updateLb.setObject("ng_judge_type", 1);
                } else {
                    updateLb.setObject("wp_rs", 1);
                }
                // 工序是否完工
                if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {
                    updateLb.setObject("is_wp_cmp", "y");
                    // 原值
                    updateLb.setObject("old_is_wp_cmp",lbData.getObject("is_wp_cmp"));
                }
                updateLb.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                // lb_qty, mo_tpwp_id and lbwp_id point the batch at this process and at its new
                // log row.
                updateLb.setObject("lb_qty", lbRow.getObject("lb_qty"));
                updateLb.setObject("lbwp_id", lbwpId);
                // 原值
                {
                    updateLb.setObject("old_mo_tpwp_id",lbData.getObject("mo_tpwp_id"));
                    updateLb.setObject("old_lb_qty",lbData.getObject("lb_qty"));
                    updateLb.setObject("old_lbwp_id",lbData.getObject("lbwp_id"));
                    updateLb.setObject("old_wp_rs",lbData.getObject("wp_rs"));
                    updateLb.setObject("old_mo_code",lbData.getObject("mo_code"));
                    updateLb.setObject("old_org_code",lbData.getObject("org_code"));
                    updateLb.setObject("old_lb_code",lbData.getObject("lb_code"));
                }
                mesMoLbList.add(updateLb);
                // 更新批次主档
                DataRow updateLbMas = new DataRowImpl();
                if (lbRow.existsAndNotEmpty("heat_code")){
                    updateLbMas.setObject("heat_code", lbRow.getString("heat_code"));
                    // 原值
                    updateLbMas.setObject("old_heat_code",lbData.getString("heat_code"));
                }
                if (lbRow.existsAndNotEmpty("heat_lotno")){
                    updateLbMas.setObject("heat_lotno", lbRow.getString("heat_lotno"));
                    updateLbMas.setObject("old_heat_lotno",lbData.getString("heat_lotno"));
                }
                // The master row is reset for the next process: lb_is_out n, isrp_tpwp n,
                // wp_pass_qty and wp_flow_qty zero, wp_flow_stat 1; heat data is written only when
                // the confirmation has it.
                updateLbMas.setObject("lb_is_out", "n");
                updateLbMas.setObject("isrp_tpwp", "n");
                updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_stat", 1);
                // NG源批次的批次主档记录其报废去向
                if (3 == lbRow.getInt("qlty_stat") && lbRow.existsAndNotEmpty("scrap_type")) {
                    updateLbMas.setObject("scrap_type", lbRow.getObject("scrap_type"));
                    updateLbMas.setObject("old_scrap_type",lbData.getObject("scrap_type"));
                }

                // 原值
                {
                    updateLbMas.setObject("old_lb_is_out",lbData.getObject("lb_is_out"));
                    updateLbMas.setObject("old_isrp_tpwp",lbData.getObject("isrp_tpwp"));
                    updateLbMas.setObject("old_wp_pass_qty",lbData.getObject("wp_pass_qty"));
                    updateLbMas.setObject("old_wp_flow_qty",lbData.getObject("wp_flow_qty"));
                    updateLbMas.setObject("old_wp_flow_stat",lbData.getObject("wp_flow_stat"));
                    updateLbMas.setObject("old_mo_code",lbData.getObject("mo_code"));
                    updateLbMas.setObject("old_org_code",lbData.getObject("org_code"));
                    updateLbMas.setObject("old_lb_code",lbData.getObject("lb_code"));
                }
                mesMoLbMasList.add(updateLbMas);

                // 批次工序子表
                DataRow lbSubLog = new DataRowImpl();
                // The sub-table row mirrors the master log, with its own lbwp_sub_id and the same
                // lbwp_id.
                String lbSubId = this.uuidHelper.next();
                lbSubLog.setObject("org_code", params.getObject("org_code"));
                lbSubLog.setObject("mo_code", params.getObject("mo_code"));
                lbSubLog.setObject("lb_code", lbRow.getObject("lb_code"));
                lbSubLog.setObject("lb_qty", lbRow.getObject("lb_qty"));
                lbSubLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                lbSubLog.setObject("wp_code", params.getObject("wp_code"));
                lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
                lbSubLog.setObject("lbwp_id", lbwpId);
                lbSubLog.setObject("lbwp_sub_id", lbSubId);
                lbSubLog.setObject("lbwp_pbdate",curDate);
                lbSubLog.setObject("lbwp_pedate",curDate);
                if (3 == lbRow.getInt("qlty_stat")){
                    lbSubLog.setObject("wp_rs", 0);
                    if (lbRow.existsAndNotEmpty("scrap_type"))
                        lbSubLog.setObject("ng_judge_type", 3);
                    else
                        lbSubLog.setObject("ng_judge_type", 1);
                }else {
                    lbSubLog.setObject("wp_rs", 1);
                }
                lbSubLog.setObject("wp_flow_stat",1);
                // 工序是否完工
                if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {
                    lbSubLog.setObject("is_wp_cmp", "y");
                } else {
                    lbSubLog.setObject("is_wp_cmp", "n");
                }
                if (lbRow.existsAndNotEmpty("heat_code"))
                    lbSubLog.setObject("heat_code", lbRow.getString("heat_code"));
                if (lbRow.existsAndNotEmpty("heat_lotno"))
                    lbSubLog.setObject("heat_lotno",lbRow.getString("heat_lotno"));

                lbSubLog.setObject("lbwp_pass_qty", lbRow.getObject("lbwp_pass_qty"));
                lbSubLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                lbSubLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                lbSubLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                lbSubLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));
                lbSubLog.setObject("check_stat", 1);
                if (null != jobDtRow)
                    lbSubLog.setString("mo_job_dt_code", jobDtRow.getString("mo_job_dt_code"));
                // 完工确认
                lbSubLog.setObject("out_cfm_code", params.getObject("out_cfm_code"));
                mesMoLbWpSubList.add(lbSubLog);

                // 拆分批次
                if (lbRow.exists("split_list")){
                    // split_list exists only on sources that had splits in this report. The split
                    // log takes the source's remaining lb_qty as lbwp_pass_qty and records a split
                    // batch code per destination; splits without scrap_type are skipped, and a
                    // later split with the same scrap_type replaces an earlier one's code.
                    DataTable list = lbRow.getObject("split_list",DataTable.class);
                    DataRow splitLog = new DataRowImpl();
                    splitLog.setObject("lbwp_split_id", this.uuidHelper.next());
                    splitLog.setObject("lbwp_id",lbwpId);
                    splitLog.setObject("lb_code", lbCur.getObject("lb_code"));
                    splitLog.setObject("lbwp_pass_qty",lbCur.getObject("lb_qty"));
                    splitLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                    splitLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                    splitLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                    splitLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));
                    for (int j = 0; j < list.size(); j++) {
                        DataRow splitRow = list.get(j);
                        if (splitRow.notExistsOrIsEmpty("scrap_type")){
                            continue;
                        }
                        if (1 == splitRow.getInt("scrap_type")){
                            splitLog.setObject("iw_lb_code", splitRow.getObject("lb_code"));
                        }else if (2 == splitRow.getInt("scrap_type")){
                            splitLog.setObject("pw_lb_code", splitRow.getObject("lb_code"));
                        }else if (3 == splitRow.getInt("scrap_type")){
                            splitLog.setObject("qc_lb_code", splitRow.getObject("lb_code"));
                        }

                    }
                    splitList.add(splitLog);
                }

            }
        }
        // 处理拆分批次
        for (int i = 0; i < listTable.size(); i++) {
            // Second pass, split batches only, run after every source batch's writes have been
            // queued in the lists.
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());
            DataRow lbRow = otherGrpLbs.get(0);
            if (!lbRow.notExistsOrIsEmpty("src_lb_code")){
                DataRow checkRow = new DataRowImpl();
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code " +
                        " where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
                checkRow.setString("lb_code", lbRow.getString("lb_code"));
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));
                checkRow.setString("cl_code", params.getString("cl_code"));
                DataRow lbData = this.masterDaoHelper.selectOne(lbSql, checkRow);
                if (null == lbData) {
                    throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(checkRow,
                            new String[]{"lb_code", "org_code"}));
                }
                // The split batch update mirrors the source one but leaves lb_qty unchanged and
                // writes is_wp_cmp in both cases.
                DataRow updateLb = new DataRowImpl();
                // 是否NG
                if (3 == lbRow.getInt("qlty_stat")){
                    updateLb.setObject("wp_rs", 0);
                    updateLb.setObject("old_ng_judge_type",lbData.getObject("ng_judge_type"));
                    if (lbRow.existsAndNotEmpty("scrap_type"))
                        updateLb.setObject("ng_judge_type", 3);
                    else
                        updateLb.setObject("ng_judge_type", 1);
                } else {
                    updateLb.setObject("wp_rs", 1);
                }
                updateLb.setObject("mo_tpwp_id", params.getString("mo_tpwp_id"));
                updateLb.setObject("old_mo_tpwp_id", lbData.getObject("mo_tpwp_id"));

                // 工序是否完工
                if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {
                    updateLb.setObject("is_wp_cmp", "y");
                } else {
                    updateLb.setObject("is_wp_cmp", "n");
                }
                // 原值
                {
                    updateLb.setObject("old_is_wp_cmp",lbData.getObject("is_wp_cmp"));

                    updateLb.setObject("old_wp_rs",lbData.getObject("wp_rs"));
                    updateLb.setObject("old_mo_code",lbData.getObject("mo_code"));
                    updateLb.setObject("old_org_code",lbData.getObject("org_code"));
                    updateLb.setObject("old_lb_code",lbData.getObject("lb_code"));
                }
                mesMoLbList.add(updateLb);

                // 更新批次主档
                DataRow updateLbMas = new DataRowImpl();
                if (lbRow.existsAndNotEmpty("scrap_type")){
                    updateLbMas.setObject("scrap_type", lbRow.getObject("scrap_type"));
                    // 原值
                    updateLbMas.setObject("old_scrap_type",lbData.getObject("scrap_type"));
                }


                if (lbRow.existsAndNotEmpty("heat_code")){
                    updateLbMas.setObject("heat_code", lbRow.getString("heat_code"));
                    // 原值
                    updateLbMas.setObject("old_heat_code",lbData.getString("heat_code"));
                }
                if (lbRow.existsAndNotEmpty("heat_lotno")){
                    updateLbMas.setObject("heat_lotno", lbRow.getString("heat_lotno"));
                    // 原值
                    updateLbMas.setObject("old_heat_lotno",lbData.getString("heat_lotno"));
                }
                updateLbMas.setObject("lb_is_out", "n");
                // 原值
                {
                    updateLbMas.setObject("old_lb_is_out",lbData.getObject("lb_is_out"));
                }

                updateLbMas.setObject("isrp_tpwp", "n");
                updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_stat", 1);
                // 原值
                {
                    updateLbMas.setObject("old_isrp_tpwp",lbData.getObject("isrp_tpwp"));
                    updateLbMas.setObject("old_wp_pass_qty",lbData.getObject("wp_pass_qty"));
                    updateLbMas.setObject("old_wp_flow_qty",lbData.getObject("wp_flow_qty"));
                    updateLbMas.setObject("old_wp_flow_stat",lbData.getObject("wp_flow_stat"));
                    updateLbMas.setObject("old_mo_code",lbData.getObject("mo_code"));
                    updateLbMas.setObject("old_org_code",lbData.getObject("org_code"));
                    updateLbMas.setObject("old_lb_code",lbData.getObject("lb_code"));
                }

                mesMoLbMasList.add(updateLbMas);

                // 非报废批次新增报工记录
                if (lbRow.notExistsOrIsEmpty("scrap_type")) {
                    // Only splits without a scrap_type get log rows here, inserted at once rather
                    // than batched; inside this branch scrap_type is empty, so an NG split always
                    // logs ng_judge_type 1, and lb_work_type is fixed at 2.
                    String lbwpId = this.uuidHelper.next();
                    DataRow lbLog = new DataRowImpl();
                    lbLog.setObject("org_code", lbData.getObject("org_code"));
                    lbLog.setObject("mo_code", lbData.getObject("mo_code"));
                    lbLog.setObject("lb_code", lbData.getObject("lb_code"));
                    lbLog.setObject("lbwp_id", lbwpId);
                    lbLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                    lbLog.setObject("lbtype_code", lbData.getObject("lbtype_code"));
                    lbLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                    lbLog.setObject("wp_code", params.getObject("wp_code"));
                    lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
                    // 是否NG
                    if (3 == lbRow.getInt("qlty_stat")){
                        lbLog.setObject("wp_rs", 0);
                        if (lbRow.existsAndNotEmpty("scrap_type"))
                            lbLog.setObject("ng_judge_type", 3);
                        else
                            lbLog.setObject("ng_judge_type", 1);

                    } else {
                        lbLog.setObject("wp_rs", 1);
                    }
                    lbLog.setObject("is_tf_lb", lbData.getObject("is_tf_lb"));
                    lbLog.setObject("src_lb_code", lbData.getObject("lb_code"));
                    lbLog.setObject("src_lb_type", 1);
                    // 工序是否完工
                    if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {
                        updateLb.setObject("is_wp_cmp", "y");
                    } else {
                        updateLb.setObject("is_wp_cmp", "n");
                    }
                    lbLog.setInt("wp_flow_stat",1);
                    lbLog.setObject("bat_lbwp_id", this.uuidHelper.next());
                    lbLog.setObject("lbwp_pbdate",curDate);
                    lbLog.setObject("lbwp_pedate",curDate);
                    this.masterDaoHelper.insertTable("mes_mo_lbwp",lbLog);

                    // updateLb is already in mesMoLbList, so setting lbwp_id here still reaches
                    // the batched mes_mo_lb update below.
                    updateLb.setObject("lbwp_id", lbwpId);
                    updateLb.setObject("old_lbwp_id",lbData.getObject("lbwp_id"));
                    DataRow lbMasLog = new DataRowImpl();
                    lbMasLog.setObject("lbwp_id", lbwpId);
                    lbMasLog.setObject("lbwp_pass_qty", lbRow.getNumeric("lbwp_pass_qty"));
                    lbMasLog.setObject("lbwp_iw_qty", lbRow.getNumeric("lbwp_iw_qty"));
                    lbMasLog.setObject("lbwp_pw_qty", lbRow.getNumeric("lbwp_pw_qty"));
                    lbMasLog.setObject("lbwp_qc_qty", lbRow.getNumeric("lbwp_qc_qty"));
                    lbMasLog.setObject("lbwp_bad_qty", lbRow.getNumeric("lbwp_bad_qty"));
                    lbMasLog.setObject("check_stat", 3);
                    if (lbRow.existsAndNotEmpty("heat_code"))
                        lbMasLog.setObject("heat_code", lbRow.getString("heat_code"));
                    if (lbRow.existsAndNotEmpty("heat_lotno"))
                        lbMasLog.setObject("heat_lotno", lbRow.getString("heat_lotno"));
                    // 完工确认
                    lbMasLog.setObject("out_cfm_code", params.getObject("out_cfm_code"));
                    lbMasLog.setObject("lb_work_type", 2);
                    this.masterDaoHelper.insertTable("mes_mo_lbwp_mas",lbMasLog);
                    // 批次工序子表
                    DataRow lbSubLog = new DataRowImpl();
                    String lbSubId = this.uuidHelper.next();
                    lbSubLog.setObject("org_code", params.getObject("org_code"));
                    lbSubLog.setObject("mo_code", params.getObject("mo_code"));
                    lbSubLog.setObject("lb_code", lbData.getObject("lb_code"));
                    lbSubLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                    lbSubLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                    lbSubLog.setObject("wp_code", params.getObject("wp_code"));
                    lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
                    lbSubLog.setObject("lbwp_id", lbwpId);
                    lbSubLog.setObject("lbwp_sub_id", lbSubId);
                    lbSubLog.setObject("lbwp_pbdate",curDate);
                    lbSubLog.setObject("lbwp_pedate",curDate);
                    if (3 == lbRow.getInt("qlty_stat")){
                        lbSubLog.setObject("wp_rs", 0);
                        if (lbRow.existsAndNotEmpty("scrap_type"))
                            lbSubLog.setObject("ng_judge_type", 3);
                        else
                            lbSubLog.setObject("ng_judge_type", 1);
                    }else {
                        lbSubLog.setObject("wp_rs", 1);
                    }

                    lbSubLog.setObject("wp_flow_stat",1);
                    // 工序是否完工
                    if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {
                        lbSubLog.setObject("is_wp_cmp", "y");
                    } else {
                        lbSubLog.setObject("is_wp_cmp", "n");
                    }
                    lbSubLog.setObject("lbwp_pass_qty", lbRow.getNumeric("lbwp_pass_qty"));
                    lbSubLog.setObject("lbwp_iw_qty", lbRow.getNumeric("lbwp_iw_qty"));
                    lbSubLog.setObject("lbwp_pw_qty", lbRow.getNumeric("lbwp_pw_qty"));
                    lbSubLog.setObject("lbwp_qc_qty", lbRow.getNumeric("lbwp_qc_qty"));
                    lbSubLog.setObject("lbwp_bad_qty", lbRow.getNumeric("lbwp_bad_qty"));
                    lbSubLog.setObject("check_stat", 1);
                    if (lbRow.existsAndNotEmpty("heat_code"))
                        lbSubLog.setObject("heat_code", lbRow.getString("heat_code"));
                    if (lbRow.existsAndNotEmpty("heat_lotno"))
                        lbSubLog.setObject("heat_lotno", lbRow.getString("heat_lotno"));
                    // 完工确认
                    lbSubLog.setObject("out_cfm_code", params.getObject("out_cfm_code"));
                    lbSubLog.setObject("lb_work_type", 2);
                    this.masterDaoHelper.insertTable("mes_mo_lbwp_sub",lbSubLog);
                }
            }
        }

        // Batched writes run only for non-empty lists; they come before the loop below, which
        // reads lbwp_id back from mes_mo_lb.
        if(mesMoLbList.size() > 0){
            this.masterDaoHelper.updateTable("mes_mo_lb",mesMoLbList);
        }
        if(mesMoLbMasList.size() > 0){
            this.masterDaoHelper.updateTable("mes_mo_lb_mas",mesMoLbMasList);
        }
        if(mesMoLbWpList.size() > 0){
            this.masterDaoHelper.insertTable("mes_mo_lbwp",mesMoLbWpList);
        }
        if(mesMoLbWpMasList.size() > 0){
            this.masterDaoHelper.insertTable("mes_mo_lbwp_mas",mesMoLbWpMasList);
        }
        if(mesMoLbWpSubList.size() > 0){
            this.masterDaoHelper.insertTable("mes_mo_lbwp_sub",mesMoLbWpSubList);
        }
        if(splitList.size() > 0){
            this.masterDaoHelper.insertTable("mas_mo_lbwp_split",splitList);
        }
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());
            DataRow lbRow = otherGrpLbs.get(0);
            // Third pass, split batches again: each gets org_code, mo_code and wp_rs, goes through
            // addLbWpInfo, then gets a QC request using the lbwp_id now stored on its mes_mo_lb
            // row.
            if (!lbRow.notExistsOrIsEmpty("src_lb_code")){
                lbRow.setString("org_code",params.getString("org_code"));
                lbRow.setString("mo_code",params.getString("mo_code"));
                if (3 == lbCur.getInt("qlty_stat")){
                    lbRow.setInt("wp_rs",0);
                }else {
                    lbRow.setInt("wp_rs",1);
                }
                this.masReportWorkPublicFunService.addLbWpInfo(lbRow);
                String lbSql = "select lb_code,mo_code,org_code,lbwp_id,mo_tpwp_id,wp_rs from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                DataRow lbCurData = this.masterDaoHelper.selectOne(lbSql,lbRow);
                DataRow lbWpQcInfo = new DataRowImpl();
                lbWpQcInfo.setObject("lbwp_qc_id", this.uuidHelper.next());
                lbWpQcInfo.setObject("lbwp_id", lbCurData.getObject("lbwp_id"));
                lbWpQcInfo.setObject("lb_code", lbCurData.getObject("lb_code"));
                lbWpQcInfo.setObject("qctp_code", qcInfo.getObject("qctp_code"));
                lbWpQcInfo.setObject("cl_code", qcInfo.getObject("cl_code"));
                lbWpQcList.add(lbWpQcInfo);
            }
        }

        if(lbWpQcList.size() > 0){
            this.masterDaoHelper.insertTable("mas_mo_lbwp_qc",lbWpQcList);
        }

        // 更新工序进度
        params.setObject("mo_info",moInfo);
        params.setObject("wp_info",wpInfo);
        // updateWpProgByLb reads mo_info, wp_info and lb_list from params, so both entries are set
        // just before; lb_list holds only real batches, never placeholders.
        updateWpProgByLb(params, wpInfo);
        // mo入库
        if ("y".equals(isCmp)&&"y".equals(isMoSin)) {
            // Storage also requires moInStoreCheck to pass. Returning for a missing template or an
            // auto_in other than y ends wpOutReport here and skips the job scrap write-back loop
            // at the end.
            masReportWorkPublicFunService.moInStoreCheck(params);
            String tpSql = "select auto_in,autoin_store_code from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n" +
                    "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";

            DataRow tpInfo = this.masterDaoHelper.selectOne(tpSql,params);
            if (null == tpInfo) return;
            if (!"y".equals(tpInfo.getString("auto_in"))) return;

            DataTable lbList = params.getObject("lb_list", DataTable.class);

            List<String> lbs = new ArrayList<>(16);
            for (int i = 0; i < lbList.size(); i++) {
                lbs.add(lbList.get(i).getString("lb_code"));
            }
            String storeCode = "";
            if ("y".equals(tpInfo.getString("auto_in"))){
                storeCode = tpInfo.getString("autoin_store_code");
            }
            String mesp0102 = bsPhasePrmService.getString(params.getString("org_code"),
                    moInfo.getString("phase_code"),
                    "mesp0102",false);
            DataRow code = new DataRowImpl();
            code.setString("org_code",params.getString("org_code"));
            code.setString("dn_rule_code","MES_MO_SIN_CODE");
            String sinCode = bsService.createCode(code);
            // 入库批次处理
            BigDecimal sumQty = BigDecimal.ZERO;
            // Stored batches come from jobLbList, and only rows with qlty_stat 2 are added, at
            // their lb_qty; the mes_mo_sin header is inserted only when their sum is above zero,
            // with ro_type_code from mesp0102.
            for (int i = 0; i < jobLbList.size(); i++) {
                DataRow row5 = jobLbList.get(i);
                if (2 == row5.getInt("qlty_stat")){
                    DataRow sinLb = new DataRowImpl();
                    sinLb.setObject("org_code",params.getObject("org_code"));
                    sinLb.setObject("sin_code",sinCode);
                    sinLb.setObject("lb_code",row5.getObject("lb_code"));
                    sinLb.setObject("lb_qty",row5.getObject("lb_qty"));
                    sinLb.setObject("lbtype_code",row5.getObject("lbtype_code"));
                    sinLb.setObject("lb_lpn_type",1);
                    sinLb.setObject("sku_code",row5.getObject("sku_code"));
                    sinLb.setObject("wp_rs",row5.getObject("wp_rs"));
                    sinLb.setObject("mo_code",row5.getObject("mo_code"));
                    this.masterDaoHelper.insertTable("mes_mo_sin_lb",sinLb);
                    sumQty = NumberUtils.add(sumQty,row5.getNumeric("lb_qty"));
                }
            }
            if (NumberUtils.greater(sumQty,BigDecimal.ZERO)){
                DataRow sinInfo = new DataRowImpl();
                sinInfo.setObject("org_code",params.getObject("org_code"));
                sinInfo.setObject("sin_code",sinCode);
                sinInfo.setObject("mo_code",params.getObject("mo_code"));
                sinInfo.setObject("sin_user",this.requestHelper.getUser().getUserCode());
                sinInfo.setObject("sin_date",curDate);
                sinInfo.setObject("sin_lb_qty",sumQty);
                sinInfo.setObject("ro_type_code",mesp0102);
                sinInfo.setObject("store_code",storeCode);
                sinInfo.setObject("sin_stat",1);
                this.masterDaoHelper.insertTable("mes_mo_sin",sinInfo);
            }
        }
        // 启用作业批次时回写批次报废到作业
        for (int i = 0; i < listTable.size(); i++) {
            // Last pass, source batches only: when the MO has both use_job and use_job_lb y, each
            // batch's master row is checked and its scrap is written back to the job.
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());
            DataRow lbRow = otherGrpLbs.get(0);
            if (!lbRow.existsAndNotEmpty("src_lb_code")) {
                lbCur.setString("mo_code",moInfo.getString("mo_code"));
                lbCur.setString("org_code",moInfo.getString("org_code"));
                if ("y".equals(moInfo.getString("use_job")) && "y".equals(moInfo.getString("use_job_lb"))){
                    DataRow masRow = this.checkHelper.checkData("mes_mo_lb_mas",lbCur,1L);
                    masMoJobCommonService.checkLbScrapUpJob(masRow);
                    masMoJobCommonService.saveLbScrapUpJob(masRow);
                }
            }
        }

    }

    /**
     * 反写工序进度
     * @param mesWpContext 信息体
     * @param updateWpInfo 工序信息
     */
    private void updateWpProgByLb(DataRow mesWpContext, DataRow updateWpInfo) {
        // Key row for the classification and total queries: org_code, mo_code and mo_tpwp_id of
        // the process being updated.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",updateWpInfo.getString("org_code"));
        dataRow.setString("mo_code",updateWpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id",updateWpInfo.getString("mo_tpwp_id"));
        DataRow moInfo = mesWpContext.getObject("mo_info",DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info",DataRow.class);
        // The progress row comes from the shared service with wu_code '-'; its current totals are
        // the base for every addition below.
        DataRow bsMoProgWpDataRow = masReportWorkPublicFunService.getWpProg(moInfo,wpInfo,"-");
        BigDecimal pQty = moInfo.getNumeric("p_qty");
        List<DataRow> finalLbList = new ArrayList<>(16);
        DataTable listTable = mesWpContext.getObject("lb_list",DataTable.class);
        // Each listed batch is reread, so wp_rs and ng_judge_type are the values wpOutReport just
        // wrote; lbwp_ng_judge_type copies ng_judge_type for the judge tally.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbRow = listTable.get(i);
            DataRow checkRow = new DataRowImpl();
            String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                    ",b.rp_code,b.lb_stat,b.wp_flow_stat \n" +
                    "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                    " and a.lb_code = b.lb_code " +
                    " where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
            checkRow.setString("lb_code", lbRow.getString("lb_code"));
            checkRow.setString("org_code", moInfo.getString("org_code"));
            checkRow.setString("mo_code", moInfo.getString("mo_code"));
            DataRow lbData = this.masterDaoHelper.selectOne(lbSql, checkRow);
            if (null == lbData) {
                throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(checkRow,
                        new String[]{"lb_code", "org_code"}));
            }
            // 记录批次当前的不良判定
            lbData.setInt("lbwp_ng_judge_type",lbData.getInt("ng_judge_type"));

            finalLbList.add(lbData);
        }
        // An empty lb_list leaves progress unchanged.
        if(finalLbList.size() < 1)  return;
        // Any batch with wp_rs 0 makes wp_ngqty_seq advance by one; with none it is reset to zero.
        List<DataRow> ngLbs = finalLbList.stream().filter(l -> l.getInt("wp_rs") == 0).collect(Collectors.toList());
        BigDecimal totalProductQtys = BigDecimal.ZERO;
        BigDecimal firstPassQty = BigDecimal.ZERO;
        BigDecimal passQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        BigDecimal wpRpQty = BigDecimal.ZERO;
        BigDecimal wpMjQty = BigDecimal.ZERO;
        BigDecimal wpSpQty = BigDecimal.ZERO;
        BigDecimal wpRwQty = BigDecimal.ZERO;
        BigDecimal lbClLbQtys = BigDecimal.ZERO;
        List<String> lbCodeList = finalLbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        dataRow.setObject("lb_code",lbCodeList);
        String sql = "select * from mes_mo_lbcl_dt mmld\n" +
                " left join mes_mo_lbcl mml on mml.lbcl_id = mmld.lbcl_id\n" +
                " where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.lb_code in (:lb_code) and cl_mo_tpwp_id =:mo_tpwp_id";
        // Classification detail rows for these batches at this process; a batch found here counts
        // toward lbClLbQtys and is taken out of the first-pass quantity.
        DataTable dataTable = this.masterDaoHelper.select(sql,dataRow);
        List<DataRowImpl> mesMoLbclDtDtos = dataTable.getRows();
        for (DataRow finalLb : finalLbList) {
            // trans_qty, when set, comes off lb_qty before any tally.
            if (finalLb.existsAndNotEmpty("trans_qty")){
                finalLb.setNumeric("lb_qty",NumberUtils.subtract(finalLb.getNumeric("lb_qty"),finalLb.getNumeric("trans_qty")));
            }
            // In this class wpInfo and updateWpInfo are the same row, since wpOutReport passes its
            // process row both ways, so this branch is not taken and each batch is tallied by
            // wp_rs and judge type.
            if (!wpInfo.getString("mo_tpwp_id").equals(updateWpInfo.getString("mo_tpwp_id"))){
                passQty= NumberUtils.add(passQty,finalLb.getNumeric("lb_qty"));
                firstPassQty =NumberUtils.add(firstPassQty,finalLb.getNumeric("lb_qty"));
                totalProductQtys  = NumberUtils.add(totalProductQtys,finalLb.getNumeric("lb_qty"));
            }else if (finalLb.getInt("wp_rs") == 1) {
                passQty = NumberUtils.add(passQty,finalLb.getNumeric("lb_qty"));
                firstPassQty = NumberUtils.add(firstPassQty,finalLb.getNumeric("lb_qty"));
                totalProductQtys =  NumberUtils.add(totalProductQtys,finalLb.getNumeric("lb_qty"));
            } else if (finalLb.getInt("wp_rs") == 0 && (!finalLb.existsAndNotEmpty("lbwp_ng_judge_type") || finalLb.getInt("lbwp_ng_judge_type") != 3)) {
                ngQty = NumberUtils.add(ngQty,finalLb.getNumeric("lb_qty"));
            }

            // Example: A with wp_rs 1 and qty 80 adds 80 to pass, first pass and total; B with
            // wp_rs 0, judge 3 and qty 20 adds nothing to ngQty but 20 to wpSpQty; C with wp_rs 0,
            // judge 1 and qty 5 adds 5 to ngQty and to wpRpQty.
            List<DataRow> temp = mesMoLbclDtDtos.stream().filter(m -> m.getString("lb_code").equals(finalLb.getString("lb_code"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                lbClLbQtys = NumberUtils.add(lbClLbQtys,finalLb.getNumeric("lb_qty"));
                if (finalLb.getInt("wp_rs") ==1 ) {
                    firstPassQty = NumberUtils.subtract(firstPassQty,finalLb.getNumeric("lb_qty"));
                }
            }
            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                // The judged quantity is lbwp_ng_judge_qty when present, else lb_qty; scrap (judge
                // 3) on a batch still at wp_rs 1 also comes out of pass and, for classified
                // batches, out of first pass.
                BigDecimal lbwpNgJudgeQty = finalLb.existsAndNotEmpty("lbwp_ng_judge_qty") ? finalLb.getNumeric("lbwp_ng_judge_qty") : finalLb.getNumeric("lb_qty");
                if (finalLb.getInt("lbwp_ng_judge_type") == 1) {
                    wpRpQty = NumberUtils.add(wpRpQty,lbwpNgJudgeQty);
                } else if (finalLb.getInt("lbwp_ng_judge_type") == 2) {
                    wpMjQty = NumberUtils.add(wpMjQty,lbwpNgJudgeQty);
                } else if (finalLb.getInt("lbwp_ng_judge_type") == 3) {
                    wpSpQty = NumberUtils.add(wpSpQty,lbwpNgJudgeQty);
                    if (finalLb.getInt("wp_rs") == 1) {
                        passQty = NumberUtils.subtract(passQty,lbwpNgJudgeQty);
                        if (temp.size() > 0) {
                            firstPassQty = NumberUtils.subtract(firstPassQty,lbwpNgJudgeQty);
                        }
                    }

                } else if (finalLb.getInt("lbwp_ng_judge_type") == 4) {
                    wpRwQty = NumberUtils.add(wpRwQty,lbwpNgJudgeQty);
                }
            }
        }

        BigDecimal wpFlqty = bsMoProgWpDataRow.getNumeric("wp_flqty");
        BigDecimal oldWpMjQty = bsMoProgWpDataRow.getNumeric("wp_mjqty");
        BigDecimal oldWpScQty = bsMoProgWpDataRow.getNumeric("wp_scqty");
        BigDecimal oldWpRwQty = bsMoProgWpDataRow.getNumeric("wp_rwqty");
        DataRow updateMoProgWp = DataRowImpl.create();
        {
            updateMoProgWp.setObject("old_org_code",bsMoProgWpDataRow.getObject("org_code"));
            updateMoProgWp.setObject("old_mo_code",bsMoProgWpDataRow.getObject("mo_code"));
            updateMoProgWp.setObject("old_seq",bsMoProgWpDataRow.getObject("seq"));
        }
        // wp_tbdate is set only when the progress row has an empty start date; wp_tedate always
        // moves to now.
        if (bsMoProgWpDataRow.existsAndIsEmpty("wp_tbdate")) {
            updateMoProgWp.setDate("wp_tbdate",this.masterDaoHelper.getServerDateTime());
        }
        updateMoProgWp.setDate("wp_tedate",this.masterDaoHelper.getServerDateTime());
        // 原值
        {
            updateMoProgWp.setObject("old_wp_flqty",bsMoProgWpDataRow.getObject("wp_flqty"));
        }
        // Progress counters: wp_flqty grows by the total, wp_tqty and wp_psqty by pass, wp_fpsqty
        // by first pass, wp_ngqty by NG, and wp_clqty shrinks by the classified quantity.
        updateMoProgWp.setNumeric("wp_flqty",NumberUtils.add(wpFlqty,totalProductQtys));
        // 原值
        {
            updateMoProgWp.setObject("old_wp_tqty",bsMoProgWpDataRow.getObject("wp_tqty"));
        }
        updateMoProgWp.setNumeric("wp_tqty",NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_tqty"),passQty));
        // 原值
        {
            updateMoProgWp.setObject("old_wp_fpsqty",bsMoProgWpDataRow.getObject("wp_fpsqty"));
        }
        updateMoProgWp.setNumeric("wp_fpsqty",NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_fpsqty"),firstPassQty));
        // 原值
        {
            updateMoProgWp.setObject("old_wp_clqty",bsMoProgWpDataRow.getObject("wp_clqty"));
        }
        updateMoProgWp.setNumeric("wp_clqty",NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_clqty"),lbClLbQtys));
        // 原值
        {
            updateMoProgWp.setObject("old_wp_psqty",bsMoProgWpDataRow.getObject("wp_psqty"));
        }
        updateMoProgWp.setNumeric("wp_psqty",NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_psqty"),passQty));
        // 原值
        {
            updateMoProgWp.setObject("old_wp_ngqty",bsMoProgWpDataRow.getObject("wp_ngqty"));
        }
        updateMoProgWp.setNumeric("wp_ngqty",NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty"),ngQty));
        // 原值
        {
            updateMoProgWp.setObject("old_wp_ngqty_seq",bsMoProgWpDataRow.getObject("wp_ngqty_seq"));
        }
        if (ngLbs.size() > 0) {
            updateMoProgWp.setNumeric("wp_ngqty_seq",NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"),BigDecimal.ONE));
        } else {
            updateMoProgWp.setNumeric("wp_ngqty_seq",BigDecimal.ZERO);
        }

        // An NG-handling or batch-QC process in state 1 or 5 moves to 2 with the current user and
        // time.
        if (("y".equals(wpInfo.getString("is_ngdeal_wp")) || "y".equals(wpInfo.getString("is_bat_qc"))) && (bsMoProgWpDataRow.getInt("wp_stat") == 1 || bsMoProgWpDataRow.getInt("wp_stat") == 5)) {
            // 原值
            {
                updateMoProgWp.setObject("old_wp_stat",bsMoProgWpDataRow.getObject("wp_stat"));
            }
            updateMoProgWp.setInt("wp_stat",2);
            // 原值
            {
                updateMoProgWp.setObject("old_tb_user",bsMoProgWpDataRow.getObject("tb_user"));
            }
            updateMoProgWp.setString("tb_user",this.requestHelper.getUser().getUserCode());
            updateMoProgWp.setDate("tb_date",this.masterDaoHelper.getServerDateTime());
        }
        // Tested after that, so it can override the 2: with cal_res_type 1, reaching p_qty sets
        // state 4. Example: p_qty 100, old wp_tqty 40 and pass 60 give 100, which is enough.
        if (NumberUtils.greaterEqual(updateMoProgWp.getNumeric("wp_tqty"),pQty) && moInfo.getInt("cal_res_type") == 1) {
            // 原值
            {
                updateMoProgWp.setObject("old_wp_stat",bsMoProgWpDataRow.getObject("wp_stat"));
            }
            updateMoProgWp.setInt("wp_stat",4);
        }
        // 原值
        {
            updateMoProgWp.setObject("old_wp_mjqty",bsMoProgWpDataRow.getObject("wp_mjqty"));
        }
        updateMoProgWp.setNumeric("wp_mjqty",NumberUtils.add(oldWpMjQty,wpMjQty));
        // 原值
        {
            updateMoProgWp.setObject("old_wp_scqty",bsMoProgWpDataRow.getObject("wp_scqty"));
        }
        updateMoProgWp.setNumeric("wp_scqty",NumberUtils.add(oldWpScQty,wpSpQty));
        // 原值
        {
            updateMoProgWp.setObject("old_wp_rwqty",bsMoProgWpDataRow.getObject("wp_rwqty"));
        }
        updateMoProgWp.setNumeric("wp_rwqty",NumberUtils.add(oldWpRwQty,wpRwQty));
        // Processes that are not NG-handling get an upper limit check; for cal_res_type 2 the
        // planned quantity comes from the non-cancelled schedule row when one exists.
        if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
            if (2 == moInfo.getInt("cal_res_type")) {
                sql = "select bmsw.p_qty from bs_mo_sched_wp bmsw where bmsw.org_code =:org_code and bmsw.mo_code =:mo_code and bmsw.mo_tpwp_id =:mo_tpwp_id and bmsw.is_cancel = 'n'";
                DataRow bsMoSchedWp = this.masterDaoHelper.selectOne(sql,bsMoProgWpDataRow);
                if (null != bsMoSchedWp) {
                  pQty = bsMoSchedWp.getNumeric("p_qty");
                }
            }
            // dataRow has no wu_code, so the totals cover progress rows whose wu_code is null or
            // '-'.
            DataRow temp = this.getBsMoProgWpTotal(dataRow);
            DataRow param = DataRowImpl.create();
            param.setString("org_code", moInfo.getString("org_code"));
            param.setString("phase_code", moInfo.getString("phase_code"));
            param.setNumeric("p_qty",pQty);
            BigDecimal totalProdHightLimit = masReportWorkPublicFunService.getMaxPqty(param);
            BigDecimal allWpTqty = temp.getNumeric("wp_tqty");
            // Existing wp_tqty plus this report's total may not exceed getMaxPqty: with limit 105,
            // 90 plus 20 throws mes.msg.0863 for cal_res_type 2 or mes.msg.0864 otherwise; a null
            // limit skips the check.
            if (null != totalProdHightLimit && NumberUtils.greater(NumberUtils.add(allWpTqty,totalProductQtys),totalProdHightLimit)) {
                if (Objects.equals(moInfo.getInt("cal_res_type"),2)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0863",
                            NumberUtils.add(allWpTqty,totalProductQtys),totalProdHightLimit));
                } else {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0864",
                            NumberUtils.add(allWpTqty,totalProductQtys),totalProdHightLimit));
                }
            }
        }
        // The progress row is written only after the limit check has passed.
        this.masterDaoHelper.updateTable("bs_mo_prog_wp",updateMoProgWp);
    }

    /**
     * Aggregates the non-cancelled progress rows of one MO process, filtered by wu_code when given
     * and otherwise to rows with no work unit or '-'. Without GROUP BY, the query returns one row
     * even when nothing matches, with null sums.
     */
    public DataRow getBsMoProgWpTotal(DataRow dataRow) {
        String sql = "select min(a.wp_tbdate) as min_wp_tbdate, sum(a.wp_tqty) as wp_tqty, sum(a.wp_ngqty) as wp_ngqty from\n" +
                " (select * from bs_mo_prog_wp bmpw\n" +
                " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.is_cancel = 'n'";
        if (dataRow.existsAndNotEmpty("wu_code")) {
            sql += " and bmpw.wu_code =:wu_code";
        } else {
            sql += " and (bmpw.wu_code is null or bmpw.wu_code = '-')";
        }
        sql += ") a";
        return this.masterDaoHelper.selectOne(sql,dataRow);
    }

    /**
     * Finds the latest-seq progress row of an MO process. For cal_res_type 2 it matches wu_code,
     * which is '-' when blank. For cal_res_type 1 wu_code is ignored and p_qty comes from the MO.
     * The row, possibly null, is also stored on wpInfo as bs_mo_prog_wp.
     */
    public DataRow getWpProg(DataRow moInfo ,DataRow wpInfo , String wuCode){
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",moInfo.getString("org_code"));
        dataRow.setString("mo_code",moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("wu_code",StringUtils.isBlank(wuCode) ? "-" : wuCode);
        DataRow bsMoProgWpDataRow = null;
        if (moInfo.getInt("cal_res_type") == 2) {
            String sql = "select bmpw.*, bmsw.p_qty from bs_mo_prog_wp bmpw" +
                    " left join bs_mo_sched_wp bmsw " +
                    "on bmpw.org_code = bmsw.org_code " +
                    "and bmpw.mo_code = bmsw.mo_code " +
                    "and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id " +
                    "and bmpw.wu_code = bmsw.wu_code " +
                    "where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id " +
                    "and bmpw.wu_code =:wu_code " +
                    "and bmpw.seq = (select max(bmpw1.seq) " +
                    "from bs_mo_prog_wp bmpw1 " +
                    "where bmpw1.org_code =:org_code " +
                    "and bmpw1.mo_code =:mo_code " +
                    "and bmpw1.mo_tpwp_id =:mo_tpwp_id " +
                    "and bmpw1.wu_code =:wu_code)";
            // NG-handling processes skip the schedule join, and p_qty is then taken from the MO
            // instead.
            if("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                sql = "select bmpw.* from bs_mo_prog_wp bmpw " +
                        "where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id " +
                        "and bmpw.wu_code =:wu_code " +
                        "and bmpw.seq = (select max(bmpw1.seq) " +
                        "from bs_mo_prog_wp bmpw1 " +
                        "where bmpw1.org_code =:org_code " +
                        "and bmpw1.mo_code =:mo_code " +
                        "and bmpw1.mo_tpwp_id =:mo_tpwp_id " +
                        "and bmpw1.wu_code =:wu_code)";
            }
            bsMoProgWpDataRow = this.masterDaoHelper.selectOne(sql,dataRow);
            if("y".equals(wpInfo.getString("is_ngdeal_wp")) && bsMoProgWpDataRow != null) {
                bsMoProgWpDataRow.setNumeric("p_qty",moInfo.getNumeric("p_qty"));
            }

            // When no row matches the work unit but the latest row of the process has a real
            // wu_code, mas.msg.0647 names the process and that unit; otherwise the result stays
            // null.
            if (bsMoProgWpDataRow == null){
                String sqlPro = "select bmpw.*, bmsw.p_qty from bs_mo_prog_wp bmpw \n" +
                        "left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code \n" +
                        "and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id\n" +
                        "where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id\n" +
                        "and bmpw.seq = (select max(bmpw1.seq) \n" +
                        "from bs_mo_prog_wp bmpw1 \n" +
                        "where bmpw1.org_code =:org_code \n" +
                        "and bmpw1.mo_code =:mo_code \n" +
                        "and bmpw1.mo_tpwp_id =:mo_tpwp_id)\n";

                DataRow dataRowPro = this.masterDaoHelper.selectOne(sqlPro,dataRow);
                if (dataRowPro != null && dataRowPro.existsAndNotEmpty("wu_code") && !"-".equals(dataRowPro.getString("wu_code"))){
                  throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0647",
                          wpInfo.getString("wp_code"),dataRowPro.getString("wu_code")));
                }
            }
        } else if (moInfo.getInt("cal_res_type") == 1) {
            // cal_res_type 1 takes the latest row regardless of wu_code and always sets p_qty from
            // the MO.
            String sql = "select bs_mo_prog_wp.* from \n" +
                    "bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code" +
                    " and mo_tpwp_id =:mo_tpwp_id" +
                    " and seq = (" +
                    "select max(bmpw.seq) " +
                    "from bs_mo_prog_wp bmpw " +
                    "where bmpw.org_code =:org_code " +
                    "and bmpw.mo_code =:mo_code " +
                    "and bmpw.mo_tpwp_id =:mo_tpwp_id)";
            bsMoProgWpDataRow = this.masterDaoHelper.selectOne(sql,dataRow);
            bsMoProgWpDataRow.setNumeric("p_qty",moInfo.getNumeric("p_qty"));
        }
        wpInfo.setObject("bs_mo_prog_wp",bsMoProgWpDataRow);
        return bsMoProgWpDataRow;
    }

    /**
     * Rolls one split row into its source row in list, which is the first row whose lb_code equals
     * the split's src_lb_code. An NG split adds its lb_qty to the bucket for its scrap_type and to
     * lbwp_ng_qty; every split adds to lbwp_split_qty and is appended to split_list.
     */
    public void refreshFirstRefLpn(DataTable list,DataRow cur) {
        DataRow firstLb = null;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getString("lb_code").equals(cur.getString("src_lb_code"))) {
                firstLb = list.get(i);
                break;
            }
        }
        // With no source in the list, a placeholder is appended: lb_qty 0, qlty_stat 2,
        // qc_scfm_stat 1 and unreal y.
        if (null == firstLb) {
            DataRow lpn = DataRowImpl.create();
            lpn.setString("lb_code",cur.getString("src_lb_code"));
            lpn.setNumeric("lb_qty",BigDecimal.ZERO);
            lpn.setString("src_lb_code",null);
            lpn.setInt("qlty_stat",2);
            lpn.setInt("qc_scfm_stat",1);
            lpn.setString("unreal","y");
            list.add((DataRowImpl)lpn);
            firstLb = lpn;
        }
        if (3 == cur.getInt("qlty_stat")) {
            if (cur.notExistsOrIsEmpty("scrap_type")) {
                firstLb.setNumeric("lbwp_bad_qty",NumberUtils.add(firstLb.getNumeric("lbwp_bad_qty"),cur.getNumeric("lb_qty")));
            }else if (1 == cur.getInt("scrap_type")) {
                firstLb.setNumeric("lbwp_iw_qty",NumberUtils.add(firstLb.getNumeric("lbwp_iw_qty"),cur.getNumeric("lb_qty")));
            }else if (2 == cur.getInt("scrap_type")){
                firstLb.setNumeric("lbwp_pw_qty",NumberUtils.add(firstLb.getNumeric("lbwp_pw_qty"),cur.getNumeric("lb_qty")));
            }else if (3 == cur.getInt("scrap_type")){
                firstLb.setNumeric("lbwp_qc_qty",NumberUtils.add(firstLb.getNumeric("lbwp_qc_qty"),cur.getNumeric("lb_qty")));
            }
            firstLb.setNumeric("lbwp_ng_qty",NumberUtils.add(firstLb.getNumeric("lbwp_ng_qty"),cur.getNumeric("lb_qty")));
        }
        // lbwp_split_qty is absent on a placeholder, so it starts from zero there; two splits of
        // 20 and 5 give 25.
        BigDecimal splitNum = firstLb.existsAndNotEmpty("lbwp_split_qty") ? firstLb.getNumeric("lbwp_split_qty") : BigDecimal.ZERO;
        firstLb.setNumeric("lbwp_split_qty",NumberUtils.add(splitNum,cur.getNumeric("lb_qty")));
        // split_list is created on the first split and reused for later ones, so wpOutReport sees
        // every split of the source in one table.
        DataTable splitTable = firstLb.exists("split_list") ? firstLb.getObject("split_list",DataTable.class) : new DataTable();
        splitTable.add((DataRowImpl) cur);
        firstLb.setObject("split_list", splitTable);
    }
}
