/*
 * Issues a manufacturing order's operation output from a handheld device by scanning labels, with
 * no code-based order behind it. checkMoAndWp validates the header (order, supplier, department,
 * operation, optional work station) and copies names and mo_tpwp_id back into params. Each scan
 * goes through checkLbCode, which checks the label, adds its quantity to scan_qty, checks that
 * total against the allowed issue quantity and appends the label to lb_list. The caller passes
 * lb_list and scan_qty back on every later call. checkSubmit checks every listed label again, and
 * saveOutInfo then, in one master transaction, creates the issue document, its detail rows, label
 * status rows and bs_queue entries; selectMoWpByLbCode derives the order operation from a scanned
 * label.
 */
package com.renvevex.ims.common.service.mas.wpoutmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.MasCommonService;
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

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 无码工单出库-扫描工单PDA版
 *
 */
public class MasNoCodeWpOutMpService extends BaseService {

    @Autowired
    private MasCommonService masCommonService;

    @Autowired
    private MasWpOutCommonService masWpOutCommonService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsService bsService;

    @Autowired
    private MasWpOutCodeService masWpOutCodeService;

    @Autowired
    private MasServiceIntercept masServiceIntercept;

    /**
     * 校验工单信息及工单工序信息
     * @param params
     */
    public void checkMoAndWp(DataRow params) {
        //必录校验
        checkHelper.checkParams(params, new String[]{"org_code", "sup_code", "dept_code", "mo_code", "wp_code", "wp_out_type"}, 3L);

        //工单检验
        masCommonService.moProduce(params);

        //工单存在校验
        DataRow moRow = masWpOutCommonService.wpOutMoCheck(params);

        //启用作业的工单不允许此出库
        if ("y".equals(moRow.getString("use_job"))) {
            // Orders that use jobs are rejected before any names are filled into params.
            String msg = messageHelper.getAsFormat("bs.msg.2028", new Object[]{moRow.getObject("mo_code")});
            throw new BusinessException(msg);
        }

        //赋值工单料品代码、料品名称
        params.setString("prod_code", moRow.getString("prod_code"));
        params.setString("prod_name", moRow.getString("prod_name"));

        //校验供应商和部门
        DataRow supRow = checkHelper.checkData("bs_sup", params, 2057L);
        params.setString("sup_name", supRow.getString("sup_name"));
        DataRow deptRow = checkHelper.checkData("ims_dept", params, 9L);
        params.setString("dept_name", deptRow.getString("dept_name"));

        //工单是否存在及工单工序是否为有效状态
        DataRow wpRow = checkHelper.checkData("bs_mo_tpwp_mas", params, 8388617L);
        params.setString("wp_name", wpRow.getString("wp_name"));
        // saveOutInfo lists mo_tpwp_id as required, so the value set here is what the caller sends
        // back at save time.
        params.setString("mo_tpwp_id", wpRow.getString("mo_tpwp_id"));

        //工作站校验(若维护)
        if (params.existsAndNotEmpty("wc_code")) {
            DataRow wcRow = checkHelper.checkData("bs_wc",params,9L);
            params.setString("wc_name", wcRow.getString("wc_name"));
        }
    }

    /**
     * 提交信息检验
     * @param params
     */
    public void checkSubmit(DataRow params) {
        //必录校验
        checkHelper.checkParams(params, new String[]{"org_code", "sup_code", "dept_code", "mo_code", "wp_code"}, 3l);

        //扫描条码列表
        if (params.exists("lb_list")) {
            DataTable lbList = params.getObject("lb_list", DataTable.class);
            if (lbList.size() == 0){
                throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",
                        new Object[]{messageHelper.get("mas.msg.0017")}));
            }

            //上传的批号，依次校验
            for (int i = 0; i < lbList.size(); i++) {
                DataRow dataRow = lbList.get(i);
                DataRow lbCheck = new DataRowImpl();
                lbCheck.setString("org_code", params.getString("org_code"));
                lbCheck.setString("lb_code", dataRow.getString("lb_code"));
                lbCheck.setString("mo_code", params.getString("mo_code"));
                lbCheck.setString("wp_code", params.getString("wp_code"));
                // wp_out_type is not in this method's required list, yet it is parsed for every
                // label, so a non-numeric value makes parseInt throw NumberFormatException.
                lbCheck.setInt("wp_out_type", Integer.parseInt(params.getString("wp_out_type")));
                //检测批号是否可以出库
                masWpOutCommonService.masCheckLbOutType(lbCheck);
            }
        } else {
            throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",
                    new Object[]{messageHelper.get("mas.msg.0017")}));
        }
    }

    /**
     * 扫描条码校验, 返回出库数量和条码（出库条码列表）
     * @param params
     */
    public void checkLbCode(DataRow params) {
        //必录校验
        checkHelper.checkParams(params, new String[]{"org_code", "sup_code", "dept_code", "mo_code", "wp_code", "lb_code"}, 3l);

        //自定义拦截器 - 扫描条码校验前
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.noOrderShipCheckBeforeForApi(params));

        // The total starts at zero and takes the caller's scan_qty only when lb_list is present,
        // so on the first scan the total is just this label's lb_qty.
        BigDecimal scanQty = BigDecimal.ZERO;
        DataTable lbList;
        if (params.exists("lb_list")) {
            lbList = params.getObject("lb_list", DataTable.class);
            //且本次扫码的条码不能与列表已有条码相同
            for (int i = 0; i < lbList.size(); i++) {
                // A repeat scan is caught by exact string equality of lb_code against each label
                // already in the list.
                if (lbList.get(i).getString("lb_code").equals(params.getString("lb_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0074", new Object[]{params.getString("lb_code")}));
                }
            }
            // The running total comes from the caller's scan_qty and is not recomputed from
            // lb_list.
            scanQty = params.getNumeric("scan_qty");
        } else {
            lbList = new DataTable();
        }

        //条码校验（根据出库类型校验条码是否可以出库）
        DataRow lbCheck = new DataRowImpl();
        lbCheck.setString("org_code", params.getString("org_code"));
        lbCheck.setString("lb_code", params.getString("lb_code"));
        lbCheck.setString("mo_code", params.getString("mo_code"));
        lbCheck.setString("wp_code", params.getString("wp_code"));
        lbCheck.setInt("wp_out_type", Integer.parseInt(params.getString("wp_out_type")));
        //检测批号是否可以出库
        DataRow outLb = masWpOutCommonService.masCheckLbOutType(lbCheck);

        //批号数量累加
        scanQty = NumberUtils.add(scanQty, outLb.getNumeric("lb_qty"));

        //出库数量校验
        DataRow outQtyParams = new DataRowImpl();
        outQtyParams.setString("org_code", params.getString("org_code"));
        // No issue document exists yet, so the message text for an auto code is passed as the
        // document code, together with is_update "n".
        outQtyParams.setString("wp_out_code", messageHelper.get("common.ui.auto.code"));
        outQtyParams.setNumeric("wp_out_qty", scanQty);
        outQtyParams.setString("mo_code", params.getString("mo_code"));
        outQtyParams.setString("wp_code", params.getString("wp_code"));
        outQtyParams.setInt("wp_out_type", Integer.parseInt(params.getString("wp_out_type")));
        outQtyParams.setString("is_update", "n");
        // The check covers the total including this label and throws before lb_list or scan_qty
        // change, so a rejected label is never added.
        masWpOutCommonService.wpOutQtyCheck(outQtyParams);

        //返回出库数量和条码（出库条码列表）
        lbList.add((DataRowImpl)outLb);
        params.setObject("lb_list", lbList);
        // The updated list and total go back in params, and the caller must send both on the next
        // scan and at save.
        params.setNumeric("scan_qty", scanQty);

        //自定义拦截器 - 扫描条码校验后
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.noOrderShipCheckAfterForApi(params));

    }

    /**
     * 保存出库信息
     * @param params
     */
    @MasterTransactional
    public void saveOutInfo(DataRow params) {
        // scan_qty is not in this list, although it later becomes the header's ship_qty and the
        // summary queue quantity.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "sup_code", "dept_code", "wp_code", "wp_out_type", "wp_out_qty", "mo_tpwp_id"}, 3l);

        //自定义拦截器 - 保存前
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.noOrderShipSaveBeforeForApi(params));

        //出库单
        String wpOutCode = masWpOutCodeService.wpOutCreate(params);
        DataRow outQry = new DataRowImpl();
        outQry.setString("model_code", "mas_wp_out");
        outQry.setLong("check_type", 513L);
        outQry.setString("wp_out_code", wpOutCode);
        outQry.setString("org_code", params.getString("org_code"));
        DataRow outInfo = this.checkHelper.checkData(outQry);

        //出库单明细
        DataTable lbList = params.getObject("lb_list", DataTable.class);
        for (int i = 0; i < lbList.size(); i++) {
            DataRow outLbInfo = lbList.get(i);

            //出库明细
            DataRow outDtParams = new DataRowImpl();
            outDtParams.setObject("org_code", outInfo.getObject("org_code"));
            outDtParams.setObject("wp_out_code", outInfo.getObject("wp_out_code"));
            outDtParams.setObject("lb_code", outLbInfo.getObject("lb_code"));
            outDtParams.setObject("out_dt_qty", outLbInfo.getObject("lb_qty"));
            // Every detail row starts with line status 2, zero received and returned quantities,
            // and a fresh UUID as its id.
            outDtParams.setObject("out_lb_stat", 2);
            outDtParams.setObject("rcv_qty", 0);
            outDtParams.setObject("return_qty", 0);
            outDtParams.setObject("wp_out_dt_id", this.uuidHelper.next());
            this.masterDaoHelper.insertTable("mas_wp_out_dt", outDtParams);

            //条码新增或更新
            if (outLbInfo.existsAndIsEmpty("mas_lb_code")){
                DataRow masLbParams = new DataRowImpl();
                masLbParams.setObject("org_code", outInfo.getObject("org_code"));
                masLbParams.setObject("mo_code", outInfo.getObject("mo_code"));
                masLbParams.setObject("lb_code", outLbInfo.getObject("lb_code"));
                masLbParams.setObject("wp_pass_qty", 0);
                masLbParams.setObject("lb_is_out", "y");
                masLbParams.setObject("isrp_tpwp", "n");
                masLbParams.setObject("wp_flow_stat", 0);
                masLbParams.setObject("lb_stat", 0);
                this.masterDaoHelper.insertTable("mes_mo_lb_mas", masLbParams);
            } else {
                DataRow masLbParams = new DataRowImpl();
                masLbParams.setObject("lb_is_out", "y");
                // The label's current key and lb_is_out values are passed as old_* fields next to
                // the new lb_is_out of "y".
                masLbParams.setObject("old_org_code", outLbInfo.getObject("org_code"));
                masLbParams.setObject("old_mo_code", outLbInfo.getObject("mo_code"));
                masLbParams.setObject("old_lb_code", outLbInfo.getObject("lb_code"));
                masLbParams.setObject("old_lb_is_out", outLbInfo.getObject("lb_is_out"));
                this.masterDaoHelper.updateTable("mes_mo_lb_mas", masLbParams);
            }

            //队列
            DataRow bsQueueParam = DataRowImpl.create();
            bsQueueParam.setObject("org_code", params.getObject("org_code"));
            DataRow codeParams = DataRowImpl.create();
            codeParams.setObject("org_code", params.getObject("org_code"));
            codeParams.setObject("dn_rule_code", "BS_TRX_CODE");
            String aTrxCode = this.bsService.createCode(codeParams);
            bsQueueParam.setLong("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
            bsQueueParam.setObject("trx_code", aTrxCode);
            // trx_seq follows the list position, so the first label gets 1 and the third gets 3.
            bsQueueParam.setObject("trx_seq", i +1);
            bsQueueParam.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
            bsQueueParam.setObject("trx_by", this.requestHelper.getUser().getUserCode());
            bsQueueParam.setObject("trx_type", "MAS0008");
            bsQueueParam.setObject("o_inf_type", 1);
            bsQueueParam.setObject("quantity", outLbInfo.getObject("lb_qty"));
            bsQueueParam.setObject("opt_src_type", 508);
            bsQueueParam.setObject("ref_trx_code", outInfo.getObject("wp_out_code"));
            // mo_code comes from the label row, while mtrl_code and ref_trx_code come from the
            // issue document.
            bsQueueParam.setObject("mo_code", outLbInfo.getObject("mo_code"));
            bsQueueParam.setObject("mtrl_code", outInfo.getObject("prod_code"));
            bsQueueParam.setObject("lpn", outLbInfo.getObject("lb_code"));
            bsQueueParam.setObject("post_num", 0);
            bsQueueParam.setObject("trx_post", "n");
            bsQueueParam.setObject("is_del", "n");
            this.masterDaoHelper.insertTable("bs_queue", bsQueueParam);
        }

        //更新出库单数量、状态
        BigDecimal scanQty = params.getNumeric("scan_qty");
        DataRow outParams = new DataRowImpl();
        outParams.setObject("ship_qty", scanQty);
        outParams.setObject("out_status", 2);
        outParams.setObject("wp_out_stat", 1);
        // The old_* fields carry the values just read back, next to the new quantity and statuses.
        outParams.setObject("old_org_code", outInfo.getObject("org_code"));
        outParams.setObject("old_wp_out_code", outInfo.getObject("wp_out_code"));
        outParams.setObject("old_ship_qty", outInfo.getObject("ship_qty"));
        outParams.setObject("old_out_status", outInfo.getObject("out_status"));
        outParams.setObject("old_wp_out_stat", outInfo.getObject("wp_out_stat"));
        this.masterDaoHelper.updateTable("mas_wp_out", outParams);

        // The new document code is written back so that the caller and the after-save interceptor
        // can see it.
        params.setString("wp_out_code", outInfo.getString("wp_out_code"));

        //队列
        DataRow bsQueueP = DataRowImpl.create();
        bsQueueP.setObject("org_code", params.getObject("org_code"));
        DataRow codeParam = DataRowImpl.create();
        codeParam.setObject("org_code", params.getObject("org_code"));
        codeParam.setObject("dn_rule_code", "BS_TRX_CODE");
        String trxCode = this.bsService.createCode(codeParam);
        bsQueueP.setLong("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
        bsQueueP.setObject("trx_code", trxCode);
        bsQueueP.setObject("trx_seq", 1);
        bsQueueP.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
        bsQueueP.setObject("trx_by", this.requestHelper.getUser().getUserCode());
        bsQueueP.setObject("trx_type", "MAS0023");
        bsQueueP.setObject("o_inf_type", 1);
        bsQueueP.setObject("quantity", scanQty);
        bsQueueP.setObject("opt_src_type", 523);
        bsQueueP.setObject("ref_trx_code", outInfo.getObject("wp_out_code"));
        bsQueueP.setObject("mo_code", outInfo.getObject("mo_code"));
        bsQueueP.setObject("mtrl_code", outInfo.getObject("prod_code"));
        bsQueueP.setObject("post_num", 0);
        bsQueueP.setObject("trx_post", "n");
        bsQueueP.setObject("is_del", "n");
        this.masterDaoHelper.insertTable("bs_queue", bsQueueP);

        //自定义拦截器 - 保存后
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.noOrderShipSaveAfterForApi(params));
    }

    /**
     * 根据条码选择工单工序
     * @param params
     * @return
     */
    public DataRow selectMoWpByLbCode(DataRow params) {
        //必录校验
        checkHelper.checkParams(params, new String[]{"org_code", "scan_lb_code_find_mo_wp", "lb_code"}, 3l);

        //条码校验（不校验状态）
        DataRow lbCheck = new DataRowImpl();
        lbCheck.setString("org_code", params.getString("org_code"));
        lbCheck.setString("lb_code", params.getString("lb_code"));
        lbCheck.setString("no_check_stat", "y");
        DataRow lbInfo = masCommonService.masCommonLbCheck(lbCheck);
        // The flag travels inside lbInfo to checkMoByLbCode.
        lbInfo.setString("is_check_job", "y");

        //工单工序权限校验
        masWpOutCommonService.checkMoByLbCode(lbInfo);

        // Issue type 1 is refused when the label's wp_rs is 0. For example, wp_rs 0 with
        // wp_out_type "1" throws mas.msg.0244, naming both values.
        if (0 == lbInfo.getInt("wp_rs")
                && 1 == Integer.parseInt(params.getString("wp_out_type"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0244",
                    new Object[]{lbInfo.getString("lb_code"), columnMapHelper.getColumnValueName("wp_rs", lbInfo.getInt("wp_rs")),
                            columnMapHelper.getColumnValueName("wp_out_type", params.getString("wp_out_type"))}));
        }

        // Issue type 2 is refused when wp_rs is 1 or when mo_tpwp_id is present but empty.
        if ((1 == lbInfo.getInt("wp_rs") || lbInfo.existsAndIsEmpty("mo_tpwp_id"))
                && 2 == Integer.parseInt(params.getString("wp_out_type"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0244",
                    new Object[]{lbInfo.getString("lb_code"), columnMapHelper.getColumnValueName("wp_rs", lbInfo.getInt("wp_rs")),
                            columnMapHelper.getColumnValueName("wp_out_type", params.getString("wp_out_type"))}));
        } else {
            // When the label has no current operation or wp_rs is 1, the next operation becomes
            // wp_code. For example, type 1 with wp_rs 1 is checked against next_wp_code.
            if (lbInfo.existsAndIsEmpty("mo_tpwp_id") || 1 == lbInfo.getInt("wp_rs")) {
                lbInfo.setString("wp_code", lbInfo.getString("next_wp_code"));
            }

            //校验工单工序
            DataRow moParams = new DataRowImpl();
            moParams.setString("model_code", "bs_mo_tpwp_mas");
            // The operation is checked against the label's order and the chosen wp_code, and its
            // row supplies the work station.
            moParams.setLong("check_type", 2081L);
            moParams.setString("mo_code", lbInfo.getString("mo_code"));
            moParams.setString("org_code", lbInfo.getString("org_code"));
            moParams.setString("wp_code", lbInfo.getString("wp_code"));
            DataRow wpRow = this.checkHelper.checkData(moParams);
            // The label's wc_code is replaced by the operation's work station, which may be empty
            // and then skips the station check.
            lbInfo.setString("wc_code", wpRow.getString("wc_code"));

            //校验工作站
            if (lbInfo.existsAndNotEmpty("wc_code")) {
                DataRow wcParams = new DataRowImpl();
                wcParams.setString("model_code", "bs_wc");
                wcParams.setLong("check_type", 1033L);
                wcParams.setString("mo_code", lbInfo.getString("mo_code"));
                wcParams.setString("org_code", lbInfo.getString("org_code"));
                wcParams.setString("wc_code", lbInfo.getString("wc_code"));
                // pt_code from the label row is passed into the station check together with the
                // order and station codes.
                wcParams.setString("pt_code", lbInfo.getString("pt_code"));
                this.checkHelper.checkData(wcParams);
            }
        }

        // The label row is returned enriched with the chosen wp_code, the work station and
        // is_check_job.
        return lbInfo;
    }
}
