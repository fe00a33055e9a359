/*
 * Carries out a return of outsourced shipped labels in four steps that share one params row:
 * checkLbCode, checkReturnQty, checkReturnLb and then saveReturnLb. checkLbCode finds the label's
 * newest shipment detail and its shipment header, and stores them as lb_info and out_info together
 * with can_return_qty. checkReturnQty keeps mat_return_qty within that amount and may switch to a
 * whole-label return, and checkReturnLb prepares a label split for a partial return plus a
 * follow-up job check. saveReturnLb reads all of these stored entries, so calling it on params
 * that skipped the earlier steps leaves them missing. It raises the detail and header return
 * totals, writes a posting row to bs_queue and, when the header has a follow-up job detail, books
 * the return there too.
 */
package com.renvevex.ims.common.service.mas.wpoutmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbMsService;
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
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 托外退货接口相关服务实现类
 */
public class MasWpOutReturnService extends BaseService {

    /**
     * Validates and then saves the label split used for a partial return.
     */
    @Autowired
    private MesMoLbMsService mesMoLbMsService;

    @Autowired
    private BsService bsService;

    @Autowired
    private MasCommonService masCommonService;

    /**
     * Runs the work-order check on the shipment header, and the follow-up job return check and
     * booking.
     */
    @Autowired
    private MasWpOutCommonService masWpOutCommonService;

    /**
     * Supplies the custom hooks called before and after the check step and the save step.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;

    /**
     * Turns a numeric out_lb_stat into its display name for the error message.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    /**
     * 托外退货-Check条码是否可以退货
     * org_code                                         组织
     * lb_code                                          条码
     * 
     * @param params
     */
    public void checkLbCode(DataRow params) {
        // Requires org_code and lb_code before anything else runs.
        checkHelper.checkParams(params, new String[] { "org_code", "lb_code" }, 3L);

        // The custom pre-check hook runs first, so it sees the caller's params before any default
        // or looked-up value is added.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.outReturnCheckBeforeForApi(params));
        // A missing or empty return_all becomes "n", a partial return, so checkReturnLb and
        // saveReturnLb take the split path unless checkReturnQty later switches to a whole-label
        // return.
        if (params.notExistsOrIsEmpty("return_all")) {
            params.setString("return_all", "n");
        }
        // 公共check条码
        DataRow lbCheck = new DataRowImpl();
        lbCheck.setString("org_code", params.getString("org_code"));
        lbCheck.setString("lb_code", params.getString("lb_code"));
        // lb_is_out y is passed to the common label check; it matches the flag that a whole-label
        // save later resets to n.
        lbCheck.setString("no_check_stat", "y");
        lbCheck.setString("lb_is_out", "y");
        masCommonService.masCommonLbCheck(lbCheck);
        // 获取出库表信息
        String sql = "select dt.*\n" +
                "from mas_wp_out_dt dt \n" +
                " where dt.lb_code =:lb_code and dt.org_code =:org_code and dt.created_date = \n" +
                "(select max(created_date) from mas_wp_out_dt where lb_code =:lb_code and org_code =:org_code)";
        // Only the detail row with the newest created_date for this label and org is used, so an
        // older detail of the same label is ignored.
        DataRow wpOutDt = masterDaoHelper.selectOne(sql, params);
        // A label with no shipment detail is rejected with mas.msg.0078.
        if (wpOutDt == null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0078", params.getString("lb_code")));
        }

        // Only a detail in out_lb_stat 2 can be returned; any other state is reported using its
        // display name from columnMapHelper.
        if (2 != wpOutDt.getInt("out_lb_stat")) {
            String value = columnMapHelper.getColumnValueName("out_lb_stat",wpOutDt.getInt("out_lb_stat"));
            String msg = messageHelper.getAsFormat("mas.msg.2044", wpOutDt.getString("lb_code"),value);
            throw new BusinessException(msg);
        }


        // 检查状态 已出库
        checkHelper.checkStat(wpOutDt, "lb_code", "out_lb_stat", new int[] { 2/*已出库*/});
        // 出库数 减 退货数量 <=0 则不可以退货
        BigDecimal num = NumberUtils.subtract(wpOutDt.getNumeric("out_dt_qty"), wpOutDt.getNumeric("return_qty"));
        // Example: out_dt_qty 100 and return_qty 30 leave 70 returnable, while 100 and 100 leave
        // 0, which is rejected with mas.msg.0079.
        if (NumberUtils.lessEqual(num, 0)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0079", params.getString("lb_code")));
        }
        // 将退货条码信息放入参数
        params.setObject("lb_info", wpOutDt);
        // 托外出库号放入参数
        params.setObject("wp_out_code", wpOutDt.getString("wp_out_code"));
        // 可退数量放入参数
        params.setNumeric("can_return_qty", num);
        // 是否整条退放入参数
        if ("y".equals(params.getString("return_all"))) {
            // A whole-label return forces the requested quantity to everything still returnable
            // and overwrites any value the caller sent.
            params.setNumeric("mat_return_qty", num);
        }
        // 获取出库信息 出库表在 已出库，部分出库时都可以退货
        DataRow outParams = new DataRowImpl();
        // checkData loads the header named by wp_out_code and requires audit stat 2, out_status 2
        // or 1 and wp_out_stat 2 or 1, so a partly shipped header still accepts returns.
        outParams.setObject("_stat_values_in_mas_audit_stat", Collections.singletonList(2));
        outParams.setObject("_stat_values_in_out_status", Arrays.asList(2/*已出库*/, 1/*部分出库*/));
        outParams.setObject("_stat_values_in_wp_out_stat", Arrays.asList(2/*有效*/, 1/*暂搁*/));
        outParams.setString("model_code", "mas_wp_out");
        outParams.setLong("check_type", 545L);
        outParams.setString("wp_out_code", params.getString("wp_out_code"));
        outParams.setString("org_code", params.getString("org_code"));
        // 检查数据是否存在。
        DataRow outRow = checkHelper.checkData(outParams);

        // 工单号查询 工单是否已提设序
        params.setObject("out_info", outRow);
        // mo_code is stored here because checkReturnLb passes it to the label split.
        params.setObject("mo_code", outRow.getString("mo_code"));
        // The header row itself, not params, is handed to the work-order check.
        masWpOutCommonService.wpOutMoCheck(outRow);

        // The post-check hook runs last and sees lb_info, out_info, wp_out_code, can_return_qty
        // and mo_code.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.outReturnCheckAfterForApi(params));
    }

    /**
     * 托外退货-退货数量check
     * org_code                                         组织
     * mat_return_qty                                   退货数量
     * lb_code                                          条码
     * can_return_qty                                   可退数量
     * 
     * @param params
     */
    public void checkReturnQty(DataRow params) {
        // lb_info and can_return_qty must come from checkLbCode on the same params; they are read
        // below but are not among the required keys here.
        checkHelper.checkParams(params, new String[] { "org_code", "lb_code", "mat_return_qty" }, 3L);

        // 退货数量必须大于0
        if (NumberUtils.lessEqual(params.getNumeric("mat_return_qty"), BigDecimal.ZERO)) {
            String mess = messageHelper.get("mas.msg.0072") + messageHelper.get("common.colon") + NumberUtils.toStr(params.getNumeric("mat_return_qty"));
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero", mess));
        }
        // 获取退货条码信息
        DataRow row = params.getObject("lb_info", DataRow.class);
        // 得到可退数量
        BigDecimal canReturnQty = params.getNumeric("can_return_qty");
        // 退货数量 >可退数量,返回错误
        if (NumberUtils.greater(params.getNumeric("mat_return_qty"), canReturnQty)) {
            // Example: can_return_qty 70 with mat_return_qty 80 fails with mas.msg.0080; row is
            // read only for the label code in this message.
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0080", params.getString("mat_return_qty"), row.getString("lb_code"), canReturnQty));
        }
        // 退货数量 =可退数量，表示该条码需整条整批退货
        if (NumberUtils.equal(canReturnQty, params.getNumeric("mat_return_qty"))) {
            // Example: asking for exactly 70 when 70 is returnable turns the request into a
            // whole-label return, so checkReturnLb makes no split and saveReturnLb closes the
            // label itself with out_lb_stat 4.
            params.setString("return_all", "y");
        }
    }

    /**
     * 托外退货-退货条码check
     * org_code                                             组织
     * lb_code                                              条码
     * can_return_qty                                       可退数量
     * mat_return_qty                                       退货数量
     * return_all                                           是否整条退
     * out_info                                             出库表信息
     * lb_info                                              条码信息
     * 
     * @param params
     */
    public void checkReturnLb(DataRow params) {
        // A params row with no return_all key at all skips the split here and takes the
        // whole-label branch in saveReturnLb as well, because both methods test the same
        // condition.
        checkHelper.checkParams(params, new String[] { "org_code", "lb_code", "mat_return_qty" }, 3L);

        // 退货条码是否分盘
        if (params.existsAndIsEmpty("return_all") || "n".equals(params.getString("return_all"))) {
            // split 退货条码分盘结构
            DataRow splitParams = new DataRowImpl();
            splitParams.setString("aorg_code", params.getString("org_code"));
            splitParams.setString("asplit_lb_code", params.getString("lb_code"));
            splitParams.setNumeric("asplit_qty", params.getNumeric("mat_return_qty"));
            splitParams.setString("amo_code", params.getString("mo_code"));
            splitParams.setObject("ds_chlid_split_bind", new DataTable());
            splitParams.setInt("mes_split_type", 1);
            splitParams.setString("mas_not_check_out", "y");
            mesMoLbMsService.checkSplitLb(splitParams);
            // saveSplitLb later receives this same row and reads the new label from its row entry.
            params.setObject("split_params", splitParams);
        }
        // 获取出库表信息
        DataRow outInfo = params.getObject("out_info", DataRow.class);
        // 跟催单号不为空
        if (outInfo.existsAndNotEmpty("mo_job_dt_code")) {
            // 跟催单退货检查
            DataRow rtCheck = new DataRowImpl();
            // The follow-up job check uses the header's mo_job_dt_code with the label and the
            // requested quantity; the same rtCheck row is kept as rt_check and passed to
            // moJobReturn during the save.
            rtCheck.setString("org_code", params.getString("org_code"));
            rtCheck.setString("mo_job_dt_code", outInfo.getString("mo_job_dt_code"));
            rtCheck.setString("lb_code", params.getString("lb_code"));
            rtCheck.setNumeric("return_qty", params.getNumeric("mat_return_qty"));
            // 跟催单逻辑
            masWpOutCommonService.moJobReturnCheck(rtCheck);
            // 放入参数供save使用
            params.setObject("rt_check", rtCheck);
        }

    }

    /**
     * 托外退货-保存
     * org_code                                         组织
     * lb_code                                          条码
     * return_all                                       是否整条退
     * mat_return_qty                                   退货数量
     * 
     * @param params
     */
    @MasterTransactional
    public void saveReturnLb(DataRow params) {
        // Relies on lb_info, out_info, split_params and rt_check left in params by the three check
        // methods; all the writes below run under @MasterTransactional.
        checkHelper.checkParams(params, new String[] { "org_code", "lb_code", "mat_return_qty" }, 3L);

        // The pre-save hook runs before any write is made.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.outReturnSaveBeforeForApi(params));

        // One server time stamps both the completion date on the detail and the trx_date of the
        // bs_queue row.
        Date curDate = masterDaoHelper.getServerDateTime();
        // Set only on the whole-label path when the fully shipped header is completed. It decides
        // whether the follow-up job detail is closed.
        boolean isEnd = false; // 是否是全部退货
        // 退货条码是否分盘
        if (params.existsAndIsEmpty("return_all") || "n".equals(params.getString("return_all"))) {
            // 条码分盘结构
            DataRow splitParams = params.getObject("split_params", DataRow.class);
            // 保存条码分盘
            mesMoLbMsService.saveSplitLb(splitParams);
            // 取出新产生的条码
            String newLb = splitParams.getObject("row", DataRow.class).getString("rs_new_lb");
            // 获取退货条码信息
            DataRow lbRow = params.getObject("lb_info", DataRow.class);
            // 获取出库表信息
            DataRow outRow = params.getObject("out_info", DataRow.class);

            // 得到退货数量
            BigDecimal curReturnQty = params.getNumeric("mat_return_qty");
            // 得到累计退货数
            BigDecimal newReturnQty = NumberUtils.add(lbRow.getNumeric("return_qty"), curReturnQty);
            // 设置要修改的累计退货
            params.setNumeric("new_return_qty", newReturnQty);

            // 修改出库明细表
            DataRow outLbParams = DataRowImpl.create();
            // Example: a detail with return_qty 30 and a return of 50 gets return_qty 80, while
            // its out_lb_stat is left unchanged on this path.
            outLbParams.setObject("return_qty", newReturnQty);
            // The old_ entries pass the detail as it was read in checkLbCode, including its
            // wp_out_dt_id.
            outLbParams.setObject("old_return_qty", lbRow.getObject("return_qty"));

            outLbParams.setObject("old_org_code", lbRow.getObject("org_code"));
            outLbParams.setObject("old_wp_out_code", lbRow.getObject("wp_out_code"));
            outLbParams.setObject("old_lb_code", lbRow.getObject("lb_code"));
            // 增加old wp out dt id
            outLbParams.setObject("old_wp_out_dt_id", lbRow.getObject("wp_out_dt_id"));
            masterDaoHelper.updateTable("mas_wp_out_dt", outLbParams);

            // 修改出库表
            DataRow outParams = DataRowImpl.create();
            // The header's return_qty grows by the same current quantity, here 50.
            outParams.setObject("return_qty", NumberUtils.add(outRow.getNumeric("return_qty"), curReturnQty));
            outParams.setObject("old_return_qty", outRow.getObject("return_qty"));

            outParams.setObject("old_org_code", outRow.getObject("org_code"));
            outParams.setObject("old_wp_out_code", outRow.getObject("wp_out_code"));
            masterDaoHelper.updateTable("mas_wp_out", outParams);
            // 增加退货明细表
            DataRow outRtsParams = DataRowImpl.create();
            // The return row gets a fresh id, is keyed by the new label made by the split, and
            // keeps the original label in src_lb_code with type 0.
            String uuid = uuidHelper.next();
            outRtsParams.setObject("rts_lb_id",uuid);
            outRtsParams.setObject("org_code", outRow.getObject("org_code"));
            outRtsParams.setObject("wp_out_code", outRow.getObject("wp_out_code"));
            outRtsParams.setObject("lb_code", newLb);
            // 新条码的退货数，也是当前退货数量
            outRtsParams.setObject("lb_qty", curReturnQty);
            // 存一份原条码，以方便追溯
            outRtsParams.setObject("src_lb_code", lbRow.getObject("lb_code"));
            outRtsParams.setObject("wpout_lb_type", 0);
            // 增加 wp_out_dt_id
            outRtsParams.setObject("wp_out_dt_id", lbRow.getObject("wp_out_dt_id"));
            masterDaoHelper.insertTable("mas_rts_lb", outRtsParams);

            // 增加BS 队列
            DataRow bsQueueParam = DataRowImpl.create();
            bsQueueParam.setObject("org_code", params.getObject("org_code"));

            DataRow codeParams = DataRowImpl.create();
            codeParams.setObject("org_code", params.getObject("org_code"));
            codeParams.setObject("dn_rule_code", "BS_TRX_CODE");
            // Each posted return draws a transaction code from the BS_TRX_CODE numbering rule for
            // the org.
            String aTrxCode = bsService.createCode(codeParams);

            // queue_inc comes from its own database sequence, separate from trx_code.
            bsQueueParam.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            bsQueueParam.setObject("trx_code", aTrxCode);
            bsQueueParam.setObject("trx_seq", 1);
            bsQueueParam.setObject("trx_date", curDate);
            bsQueueParam.setObject("trx_by", requestHelper.getUser().getUserCode());
            bsQueueParam.setObject("trx_type", "MAS0009");
            bsQueueParam.setObject("o_inf_type", 1);
            // The partial path posts only the returned quantity; lpn below is the original label,
            // not the new one made by the split.
            bsQueueParam.setObject("quantity", curReturnQty);

            bsQueueParam.setObject("opt_src_type", 509);
            bsQueueParam.setObject("ref_trx_code", lbRow.getObject("wp_out_code"));
            bsQueueParam.setObject("mo_code", outRow.getObject("mo_code"));
            bsQueueParam.setObject("mtrl_code", outRow.getObject("prod_code"));
            bsQueueParam.setObject("lpn", lbRow.getObject("lb_code"));
            bsQueueParam.setObject("post_num", 0);
            bsQueueParam.setObject("trx_post", "n");
            bsQueueParam.setObject("is_del", "n");
            bsQueueParam.setObject("third_rwn", lbRow.getObject("wp_out_dt_id"));
            masterDaoHelper.insertTable("bs_queue", bsQueueParam);
        } else {
            // 保存条码整条退
            // 获取退货条码信息
            DataRow lbRow = params.getObject("lb_info", DataRow.class);
            // 获取出库表信息
            DataRow outRow = params.getObject("out_info", DataRow.class);

            // 退货条件还是可退数量
            BigDecimal canReturnQty = NumberUtils.subtract(lbRow.getNumeric("out_dt_qty"), lbRow.getNumeric("return_qty"));
            // 得到累计退货数
            BigDecimal newReturnQty = NumberUtils.add(lbRow.getNumeric("return_qty"), canReturnQty);
            // 设置要修改的累计退货
            params.setNumeric("new_return_qty", newReturnQty);
            // 修改出库明细表
            DataRow outLbParams = DataRowImpl.create();
            // The returned amount is recomputed from lb_info rather than taken from params; for
            // example, out_dt_qty 100 and return_qty 30 give 70, and the new return_qty becomes
            // 100.
            outLbParams.setObject("return_qty", newReturnQty);
            // 出库状态
            outLbParams.setObject("out_lb_stat", 4);
            // 出库日期
            outLbParams.setObject("out_cmp_date", curDate);


            // The old_ entries carry the status, return total and completion date as they were
            // read in checkLbCode.
            outLbParams.setObject("old_out_lb_stat", lbRow.getObject("out_lb_stat"));
            outLbParams.setObject("old_return_qty", lbRow.getObject("return_qty"));
            outLbParams.setObject("old_out_cmp_date", lbRow.getObject("out_cmp_date"));

            outLbParams.setObject("old_org_code", lbRow.getObject("org_code"));
            outLbParams.setObject("old_wp_out_code", lbRow.getObject("wp_out_code"));
            outLbParams.setObject("old_lb_code", lbRow.getObject("lb_code"));
            // 增加old wp_out_dt_id
            outLbParams.setObject("old_wp_out_dt_id", lbRow.getObject("wp_out_dt_id"));
            masterDaoHelper.updateTable("mas_wp_out_dt", outLbParams);

            // 修改条码表
            DataRow masLbParams = DataRowImpl.create();
            // The label is marked as no longer out, and is found by the header's org_code and
            // mo_code together with the label code.
            masLbParams.setObject("lb_is_out", "n");
            masLbParams.setObject("old_lb_is_out", "y");
            masLbParams.setObject("old_org_code", outRow.getObject("org_code"));
            masLbParams.setObject("old_mo_code", outRow.getObject("mo_code"));
            masLbParams.setObject("old_lb_code", lbRow.getObject("lb_code"));
            masterDaoHelper.updateTable("mes_mo_lb_mas", masLbParams);

            // 未退货数
            BigDecimal notReturnQty = NumberUtils.subtract(NumberUtils.subtract(outRow.getNumeric("ship_qty"), outRow.getNumeric("return_qty")), outRow.getNumeric("rcv_qty"));
            // 修改出库表
            DataRow outParams = DataRowImpl.create();
            // The header's return_qty rises by the whole remainder returned on this path.
            outParams.setObject("return_qty", NumberUtils.add(outRow.getNumeric("return_qty"), canReturnQty));
            // Completion is tested only for a header in out_status 2; a partly shipped header
            // keeps its wp_out_stat and leaves isEnd false.
            if (outRow.getInt("out_status") == 2/*已出库*/) {
                // 没有部分出库状态，所有退货后都是已退货
                String wpOutSql = "select 1 from mas_wp_out_dt where wp_out_code =:wp_out_code and org_code =:org_code \n" +
                        "and out_lb_stat <> 4 ";
                // This query runs after the detail update above within the same method, so the
                // current detail already has status 4; if no row is found, every detail of the
                // header is closed.
                DataRow outInfo = masterDaoHelper.selectOne(wpOutSql, outRow);
                if (null == outInfo) {
                    // 托外出库单已完成
                    outParams.setObject("wp_out_stat", 2);
                    outParams.setObject("old_wp_out_stat", outRow.getObject("wp_out_stat"));
                    // Only a completed header closes the follow-up job detail.
                    isEnd = true;
                }
            }
            // The old_ entries identify the header and carry the return_qty read in checkLbCode.
            outParams.setObject("old_return_qty", outRow.getObject("return_qty"));
            outParams.setObject("old_org_code", outRow.getObject("org_code"));
            outParams.setObject("old_wp_out_code", outRow.getObject("wp_out_code"));
            masterDaoHelper.updateTable("mas_wp_out", outParams);

            // 增加BS 队列
            DataRow bsQueueParam = DataRowImpl.create();
            bsQueueParam.setObject("org_code", params.getObject("org_code"));

            DataRow codeParams = DataRowImpl.create();
            codeParams.setObject("org_code", params.getObject("org_code"));
            codeParams.setObject("dn_rule_code", "BS_TRX_CODE");
            String aTrxCode = bsService.createCode(codeParams);

            bsQueueParam.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            bsQueueParam.setObject("trx_code", aTrxCode);
            bsQueueParam.setObject("trx_seq", 1);
            bsQueueParam.setObject("trx_date", curDate);
            bsQueueParam.setObject("trx_by", requestHelper.getUser().getUserCode());
            bsQueueParam.setObject("trx_type", "MAS0009");
            bsQueueParam.setObject("o_inf_type", 1);
            // The whole remainder is posted as the quantity.
            bsQueueParam.setObject("quantity", canReturnQty);

            bsQueueParam.setObject("opt_src_type", 509);
            bsQueueParam.setObject("ref_trx_code", lbRow.getObject("wp_out_code"));
            bsQueueParam.setObject("mo_code", outRow.getObject("mo_code"));
            bsQueueParam.setObject("mtrl_code", outRow.getObject("prod_code"));
            bsQueueParam.setObject("lpn", lbRow.getObject("lb_code"));
            bsQueueParam.setObject("post_num", 0);
            bsQueueParam.setObject("trx_post", "n");
            bsQueueParam.setObject("is_del", "n");
            bsQueueParam.setObject("third_rwn", lbRow.getObject("wp_out_dt_id"));
            masterDaoHelper.insertTable("bs_queue", bsQueueParam);
        }


        // 获取出库表信息
        DataRow outInfo = params.getObject("out_info", DataRow.class);
        // 跟催单号不为空
        if (outInfo.existsAndNotEmpty("mo_job_dt_code")) {
            // 跟催单退货
            DataRow rtCheck = params.getObject("rt_check", DataRow.class);
            // rt_check was built by checkReturnLb; moJobReturn runs on both paths whenever the
            // header has a follow-up job detail.
            masWpOutCommonService.moJobReturn(rtCheck);
            // 检查是否全部退货完毕
            if (isEnd) {
                // 校验跟催单明细信息
                DataRow jobDt = rtCheck.getObject("job_dt", DataRow.class);
                // checkData loads the current job detail for the job_dt row found on rtCheck, so
                // the old_ values below come from that load.
                DataRow job = checkHelper.checkData("mas_mo_job_dt", jobDt, 1L);
                // 更新跟催单未完成数 置0
                DataRow update = new DataRowImpl();
                // Closing the header sets the job's uncompleted quantity to zero, whatever it was
                // before, matched by org_code and mo_job_dt_code.
                update.setObject("uncmp_qty", BigDecimal.ZERO);
                update.setObject("old_uncmp_qty", job.getObject("uncmp_qty"));
                update.setObject("old_org_code", job.getObject("org_code"));
                update.setObject("old_mo_job_dt_code", job.getObject("mo_job_dt_code"));

                masterDaoHelper.updateTable("mas_mo_job_dt", update);
            }
        }

        // The post-save hook runs last and also sees new_return_qty set by whichever branch ran.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.outReturnAfterForApi(params));
    }
}
