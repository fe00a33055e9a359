/*
 * Runs the scan-driven allocation of labelled lots to an approved outsourced transfer-out order,
 * across separate calls that share state through the params row. checkWpOutCode (or
 * refreshWpOutCode) loads the order into out_info. checkLbCode reads out_info and validates one
 * lot, leaving out_lb_info, lb_qty and, for job-linked orders, mp_check. saveLbCode consumes those
 * keys in one master transaction, so it must follow a successful checkLbCode on the same row.
 * selectWpOutByLbCode goes the other way and picks the earliest matching open order for a scanned
 * lot.
 */
package com.renvevex.ims.common.service.mas.wpoutmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class MasWpOutMpService extends BaseService {

    /**
     * 外购出库公共 service
     */
    @Autowired
    private MasWpOutCommonService masWpOutCommonService;

    /**
     * 公共 service
     */
    @Autowired
    private MasCommonService masCommonService;
    /**
     * Used only to generate the transaction codes written to bs_queue in saveLbCode.
     */
    @Autowired
    private BsService bsService;

    /**
     * 列映射 helper
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 报工作业公共方法
     */
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * Hook object called before and after checkLbCode and saveLbCode, each time through
     * checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;


    /**
    * @Param: [params] 通过出库单查询出库信息
    *            input: org_code, wp_out_code  ：组织代码, 出库单号
    *            output：out_info   ： 返回出库单信息存入集合
    * @return: void
    */
    public void checkWpOutCode(DataRow params){
        // Both the organisation and the order number are required before the order is looked up.
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code"}, 3L);

        DataRow outParams = new DataRowImpl();

        // These filters match the ones the SQL in selectWpOutByLbCode uses: mas_audit_stat must be
        // 2 and out_status must be 0 or 1.
        List<Object> statValues = Collections.singletonList(2);
        outParams.setObject("_stat_values_in_mas_audit_stat",statValues);

        List<Object> OutStatusValues = Arrays.asList(0, 1);
        outParams.setObject("_stat_values_in_out_status",OutStatusValues);

        outParams.setString("model_code","mas_wp_out");
        outParams.setLong("check_type", 545L);
        outParams.setString("wp_out_code", params.getString("wp_out_code"));
        outParams.setString("org_code",params.getString("org_code"));

        // The order row returned here is checked for its work order and job, then stored as
        // out_info for the later calls.
        DataRow outRow = checkHelper.checkData(outParams);

        //工单有效性检查
        masCommonService.moProduce(outRow);

        //外购移库单工单检查
        masWpOutCommonService.wpOutMoCheck(outRow);

        // The caller must keep out_info in the row, because checkLbCode and saveLbCode read it
        // back instead of querying again.
        params.setObject("out_info", outRow);
    }

    /**
    * @Param: [params]  通过出库单查询出库信息
    *            input: org_code, wp_out_code  ：组织代码, 出库单号
    *            output：out_info   ： 返回出库单信息存入集合
    * @return: void
    */
    public void refreshWpOutCode(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code"}, 3L);

        // Reloads the order by key without the audit and status filters or the work-order checks
        // done in checkWpOutCode.
        DataRow outRow = checkHelper.checkData("mas_wp_out", params, 513L);

        params.setObject("out_info", outRow);
    }

    /**
    * @Param: [params]  //校验批次的有效性
    *            input: org_code, wp_out_code, lb_code  ：组织代码, 出库单号, 标签号
    *            input: out_info   //出库单信息集合
    *              output：out_lb_info // 返回批次检查后的最新信息，存入集合
    * @return: void
    */
    public void checkLbCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code", "lb_code"}, 3L);

        // out_info must come from an earlier checkWpOutCode or refreshWpOutCode on this row.
        checkHelper.checkParams(params, new String[]{"out_info"}, 1L);

        //自定义调用
        checkHelper.checkCustomInterfaceCall(()->masServiceIntercept.outShipCheckBeforeForApi(params));

        DataRow outRow = params.getObject("out_info", DataRow.class);

        // The order's mo_code, wp_code and wp_out_type are copied into params before
        // masCheckLbOutType, which receives the whole params row.
        params.setString("mo_code",outRow.getString("mo_code"));
        params.setString("wp_code", outRow.getString("wp_code"));
        params.setInt("wp_out_type", outRow.getInt("wp_out_type"));

        /*未配货数量*/
        BigDecimal noMpQty = NumberUtils.subtract(outRow.getNumeric("wp_out_qty"), outRow.getNumeric("ship_qty"));

        // Sorting by created_date descending makes selectOne return the lot's most recent detail
        // row in this organisation, whichever order it belongs to.
        String wpOutSql = " select out_lb_stat,wp_out_code,lb_code from mas_wp_out_dt \n"
                + " where org_code =:org_code and lb_code =:lb_code  order by created_date desc ";
        DataRow outInfo = masterDaoHelper.selectOne(wpOutSql, params);


        // A latest detail status of 1, 2 or 3 blocks the scan; a missing row or any other status
        // lets the lot through.
        if (null != outInfo && (outInfo.getInt("out_lb_stat") == 2
                || outInfo.getInt("out_lb_stat") == 1
                || outInfo.getInt("out_lb_stat") == 3)) {
            // If the blocking row is on the same order, a status message is raised. If it is on
            // another order, mas.msg.0343 names that order and the status.
            if (outInfo.getString("wp_out_code").equals(params.getString("wp_out_code"))) {
                /*状态不允许操作*/
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(outInfo, "lb_code", "out_lb_stat"));
            } else {
                String sql1 = checkHelper.getColumnNameAndValue(outInfo, "wp_out_code");
                String sql2 = checkHelper.getColumnNameAndValue(outInfo, "lb_code");
                /*{1}已转至{2}，出库状态为{3}，不允许操作*/
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0343",
                        new Object[]{sql2, sql1,
                                messageHelper.getColumn("out_lb_stat"),
                                columnMapHelper.getColumnValueName("out_lb_stat", outInfo.getInt("out_lb_stat"))}));
            }
        }

        //外购出库检查批次调用
        DataRow outLb = masWpOutCommonService.masCheckLbOutType(params);

        // out_lb_info and lb_qty are stored before the quantity check, so they are present in
        // params even when the check below throws.
        params.setObject("out_lb_info",outLb);
        params.setNumeric("lb_qty",outLb.getNumeric("lb_qty"));
        //批次数量与未配货数量校验
        if (NumberUtils.greater(outLb.getNumeric("lb_qty"), noMpQty)) {
            /*批次{1}的数量{2}大于移库单{3}的未配货数量{4}*/
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0067",
                            new Object[]{outLb.getString("lb_code"), outLb.getString("lb_qty"),
                                    params.getString("wp_out_code"), noMpQty}));
        }

        // Only orders tied to a job detail get the job allocation check. Its row is kept as
        // mp_check so saveLbCode can post it with moJobMp.
        if (outRow.existsAndNotEmpty("mo_job_dt_code")) {

            DataRow mpCheck = new DataRowImpl();
            mpCheck.setString("org_code", params.getString("org_code"));
            mpCheck.setString("mo_job_dt_code", outRow.getString("mo_job_dt_code"));
            mpCheck.setString("lb_code", outLb.getString("lb_code"));
            mpCheck.setNumeric("mp_qty", outLb.getNumeric("lb_qty"));
            masWpOutCommonService.moJobMpCheck(mpCheck);
            params.setObject("mp_check", mpCheck);
        }
        //自定义调用
        checkHelper.checkCustomInterfaceCall(()->masServiceIntercept.outShipCheckAfterForApi(params));
    }

    /**
    * @Param: [params] 批次配货
    *            input: org_code, wp_out_code ,lb_code  ：组织代码, 出库单号，标签号
    *            input：out_info, out_lb_info， mp_check， //检查当前参数集合
    * @return: void
    */
    @MasterTransactional
    public void saveLbCode(DataRow params) {

        // The same keys as in checkLbCode are required again, because this call may arrive as a
        // separate request.
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code", "lb_code"}, 3L);

        checkHelper.checkParams(params, new String[]{"out_info", "out_lb_info"}, 1L);

        //自定义调用
        checkHelper.checkCustomInterfaceCall(()->masServiceIntercept.outShipSaveBeforeForApi(params));

        DataRow outInfo = params.getObject("out_info", DataRow.class);
        DataRow outLbInfo = params.getObject("out_lb_info", DataRow.class);

        // The new detail row starts with out_lb_stat 2, which makes checkLbCode refuse this lot on
        // later scans. Its received and returned quantities start at zero, and it gets a fresh id.
        DataRow outDtParams = new DataRowImpl();
        outDtParams.setObject("org_code", outInfo.getObject("org_code"));
        outDtParams.setObject("wp_out_code", outInfo.getObject("wp_out_code"));
        outDtParams.setObject("lb_code", outLbInfo.getObject("lb_code"));
        outDtParams.setObject("out_dt_qty", outLbInfo.getObject("lb_qty"));
        outDtParams.setObject("out_lb_stat", 2);

        outDtParams.setObject("rcv_qty", 0);
        outDtParams.setObject("return_qty", 0);
        outDtParams.setObject("wp_out_dt_id", uuidHelper.next());
        masterDaoHelper.insertTable("mas_wp_out_dt", outDtParams);


        // Example: ship_qty 60 plus lb_qty 40 gives 100. That equals wp_out_qty 100, so out_status
        // becomes 2; any other total sets 1.
        BigDecimal mpQty = NumberUtils.add(outInfo.getNumeric("ship_qty"), outLbInfo.getNumeric("lb_qty"));

        // 更新出库单状态
        DataRow outParams = new DataRowImpl();
        outParams.setObject("ship_qty", mpQty);
        //2='已全部装运'
        if (NumberUtils.equal(mpQty, outInfo.getNumeric("wp_out_qty"))) {
            outParams.setObject("out_status", 2);
        } else {
            outParams.setObject("out_status", 1);
        }
        //外购移库单状态
        outParams.setObject("wp_out_stat", 1);

        // The old_ entries carry the values the order had when out_info was read, next to the new
        // ship_qty, out_status and wp_out_stat.
        outParams.setObject("old_org_code", outInfo.getObject("org_code"));
        outParams.setObject("old_wp_out_code", outInfo.getObject("wp_out_code"));
        outParams.setObject("old_ship_qty", outInfo.getObject("ship_qty"));
        outParams.setObject("old_out_status", outInfo.getObject("out_status"));
        outParams.setObject("old_wp_out_stat",outInfo.getObject("wp_out_stat"));
        masterDaoHelper.updateTable("mas_wp_out",outParams);

        // 更新批次表是否出库标志
        if (outLbInfo.existsAndIsEmpty("mas_lb_code")) {
            //创建新的批次主档信息
            DataRow masLbParams = new DataRowImpl();
            masLbParams.setObject("org_code", outInfo.getObject("org_code"));
            masLbParams.setObject("mo_code", outInfo.getObject("mo_code"));
            masLbParams.setObject("lb_code", outLbInfo.getObject("lb_code"));
            masLbParams.setObject("wp_pass_qty", 0);
            masLbParams.setObject("lb_is_out", "y");
            masLbParams.setObject("isrp_tpwp", "n");
            masLbParams.setObject("wp_flow_stat", 0);
            masterDaoHelper.insertTable("mes_mo_lb_mas",masLbParams);
        } else {
            DataRow masLbParams = new DataRowImpl();
            masLbParams.setObject("lb_is_out", "y");
            masLbParams.setObject("old_org_code", outLbInfo.getObject("org_code"));
            masLbParams.setObject("old_mo_code", outLbInfo.getObject("mo_code"));
            masLbParams.setObject("old_lb_code", outLbInfo.getObject("lb_code"));
            masLbParams.setObject("old_lb_is_out", outLbInfo.getObject("lb_is_out"));
            masterDaoHelper.updateTable("mes_mo_lb_mas", masLbParams);
        }

        // 写 bs_queue
        DataRow bsQueueParam = DataRowImpl.create();
        // A MAS0008 queue entry with source type 508 is written for every saved lot. It carries
        // that lot's quantity and label as lpn, and references the order number.
        bsQueueParam.setObject("org_code", params.getObject("org_code"));
        // 生成交易编码
        DataRow codeParams = DataRowImpl.create();
        codeParams.setObject("org_code", params.getObject("org_code"));
        codeParams.setObject("dn_rule_code", "BS_TRX_CODE");
        // Each queue row gets its own transaction code from the BS_TRX_CODE rule and a new
        // queue_inc sequence value.
        String aTrxCode = bsService.createCode(codeParams);

        bsQueueParam.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        bsQueueParam.setObject("trx_code", aTrxCode);
        bsQueueParam.setObject("trx_seq", 1);
        bsQueueParam.setObject("trx_date", masterDaoHelper.getServerDateTime());
        bsQueueParam.setObject("trx_by", requestHelper.getUser().getUserCode());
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

        // mp_check exists only if checkLbCode ran the job check; it is posted here inside the same
        // transaction.
        if (outInfo.existsAndNotEmpty("mo_job_dt_code")) {
            DataRow mpCheck = params.getObject("mp_check", DataRow.class);
            masWpOutCommonService.moJobMp(mpCheck);
        }


        // The MAS0023 entry with source type 523 is written at most once per order: the first
        // saved lot creates it with its own quantity, and later lots find it and skip.
        String sql = "select 1 from bs_queue where ref_trx_code=:wp_out_code "
                + "and trx_type=:trx_type and org_code=:org_code and opt_src_type=:opt_src_type ";
        DataRow queueParams = new DataRowImpl();
        queueParams.setObject("wp_out_code", outInfo.getObject("wp_out_code"));
        queueParams.setObject("trx_type", "MAS0023");
        queueParams.setObject("org_code", params.getObject("org_code"));
        queueParams.setObject("opt_src_type", 523);
        if (!masterDaoHelper.hasData(sql, queueParams)) {
            DataRow bsQueueP = DataRowImpl.create();
            bsQueueP.setObject("org_code", params.getObject("org_code"));
            // 生成交易编码
            DataRow codeParam = DataRowImpl.create();
            codeParam.setObject("org_code", params.getObject("org_code"));
            codeParam.setObject("dn_rule_code", "BS_TRX_CODE");
            String trxCode = bsService.createCode(codeParam);
            bsQueueP.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            bsQueueP.setObject("trx_code", trxCode);
            bsQueueP.setObject("trx_seq", 1);
            bsQueueP.setObject("trx_date", masterDaoHelper.getServerDateTime());
            bsQueueP.setObject("trx_by", requestHelper.getUser().getUserCode());
            bsQueueP.setObject("trx_type", "MAS0023");
            bsQueueP.setObject("o_inf_type", 1);
            bsQueueP.setObject("quantity", outLbInfo.getObject("lb_qty"));
            bsQueueP.setObject("opt_src_type", 523);
            bsQueueP.setObject("ref_trx_code", outInfo.getObject("wp_out_code"));
            bsQueueP.setObject("mo_code", outLbInfo.getObject("mo_code"));
            bsQueueP.setObject("mtrl_code", outInfo.getObject("prod_code"));
            bsQueueP.setObject("post_num", 0);
            bsQueueP.setObject("trx_post", "n");
            bsQueueP.setObject("is_del", "n");
            masterDaoHelper.insertTable("bs_queue", bsQueueP);
        }

        //自定义调用
        checkHelper.checkCustomInterfaceCall(()->masServiceIntercept.outShipSaveAfterForApi(params));
    }

    /**
    * @Param: [params] 根据批次查找可用的出库单
    * @return: com.renvevex.ims.fa.core.dao.util.DataRow
    */
    public DataRow selectWpOutByLbCode(DataRow params) {
        // The lot is read from lb_code in params and checked with no_check_stat y.
        checkHelper.checkParams(params, new String[]{"org_code", "scan_lb_code_find_wp_out_code"}, 3L);

        DataRow lbCheck = new DataRowImpl();
        lbCheck.setString("org_code", params.getString("org_code"));
        lbCheck.setString("lb_code", params.getString("lb_code"));
        lbCheck.setString("no_check_stat", "y");
        DataRow lbInfo = masCommonService.masCommonLbCheck(lbCheck);

        masWpOutCommonService.checkMoByLbCode(lbInfo);

        // The lot's next process row is read here; it supplies wp_code when wp_rs is not 0.
        DataRow row3 = masReportWorkPublicFunService.getLbNextWp(lbInfo, null);

        params.setString("wp_code", row3.getString("wp_code"));
        // With wp_rs 0, the lot's own process is used and only orders of type 2 match. Any other
        // wp_rs uses the next process and type 1.
        if (0 == lbInfo.getInt("wp_rs")) {
            params.setString("wp_code", lbInfo.getString("wp_code"));
        } else {
            params.setString("wp_code", row3.getString("wp_code"));
        }
        if (lbInfo.getInt("wp_rs") == 0) {
            params.setInt("wp_out_type", 2);
        } else {
            params.setInt("wp_out_type", 1);
        }

        params.setString("mo_code",lbInfo.getString("mo_code"));
        params.setNumeric("lb_qty",lbInfo.getNumeric("lb_qty"));

        // Candidates must be approved, not fully shipped, on the lot's work order and process, of
        // the chosen type, and have room for the whole lot. Ascending created_date puts the oldest
        // order first.
        String wpOutSql ="select a.global_id,a.org_code,a.wp_out_code,a.sup_code,a.dept_code,\n"
                +"a.wp_out_type,a.plan_start_date,a.out_status,a.mo_code,a.wp_code,\n"
                +"a.wc_code,a.wp_out_qty,a.return_qty,a.audit_by,a.audit_date,\n"
                +"a.close_by,a.close_date,a.close_reason,\n"
                +"a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n"
                +"a.wp_out_source,a.wp_out_stat,a.ship_qty,a.rcv_qty,a.next_wp_out_code,\n"
                +"a.mo_tpwp_id,a.mo_job_dt_code,a.mas_audit_stat,b.sup_name \n"
                +" from mas_wp_out a \n"
                +" left join bs_sup b on a.sup_code = b.sup_code \n"
                +" where a.org_code=:org_code and a.mas_audit_stat = 2 and a.out_status in(0,1)\n"
                +" and a.mo_code=:mo_code and a.wp_code=:wp_code \n"
                +" and a.wp_out_qty - a.ship_qty >=:lb_qty and a.wp_out_type=:wp_out_type \n"
                +" order by a.created_date ";

        DataTable wpOutList = masterDaoHelper.select(wpOutSql, params);
        // mas.msg.0063 is raised when no open order can take the lot.
        if (wpOutList.isEmpty()) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0063",
                            new Object[]{params.getString("lb_code")}));
        }

        // Without sup_code, the oldest candidate is returned.
        if (params.notExistsOrIsEmpty("sup_code")) {
            return wpOutList.get(0);
        } else {
            // With sup_code, the oldest candidate from that supplier is returned. If none matches,
            // the error quotes the newest candidate's order and supplier.
            List<DataRow> temp = wpOutList.stream().filter(bsMoTpstru -> params.getString("sup_code")
                    .equals(bsMoTpstru.getString("sup_code"))).collect(Collectors.toList());
            if (temp.size() == 0) {
                throw new BusinessException(
                        messageHelper.getAsFormat("mas.msg.0239",
                                new Object[]{params.getString("sup_code"),
                                        wpOutList.get(wpOutList.size() - 1).getString("wp_out_code")
                                        ,wpOutList.get(wpOutList.size() - 1).getString("sup_code") }));
            }
            return temp.get(0);
        }

    }

}
