/*
 * Issues production material against a production shipment order (pmn_type 11) by scanning LPN
 * labels, and can also post a full-label return receipt for a third party. Check steps run in
 * order: the order (wms_mn) is validated, its material lines are listed with remaining and over
 * quantities, then the scanned label is checked for stock, RC, MSD, lock, lot, plan and RMA rules.
 * Save steps optionally split the label, update stock and label records, write off material and
 * SKU plan quantities, and queue transactions and logs. Every step shares one mutable params row,
 * so keys written by the checks (mtrl_code, lpn_id, old_lpn_qty, check_rma_code) must exist before
 * a save reads them. A pack label expands into child labels, each checked and saved in turn, and
 * the enable_oqc flag changes the queue, log and write-off behaviour.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @desc 生产用料出库通用逻辑
 */
public class WmsMnProdShipByLpnService extends WmsSwhDevByLpnService {

    /**
     * Key under which the material line table is returned by getWmsMnProdShipMtrlDt and placed in
     * params by checkByLpnForThird.
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";
    private static final String CONFIRM_AUTO_INSPECT = "confirm_auto_inspect";

    /**
     * Supplies the inspection data query and the inspection run used by autoInspect.
     */
    @Autowired
    private WmsMnBillCommonService wmsMnBillCommonService;

    /**
     * 自动执行检验操作
     *
     * @param params 参数
     */
    public void autoInspect(DataRow params) {
        // Only org, order and material are copied, so the inspection call sees a fresh row rather
        // than the whole scan context.
        DataRow sendInspectParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "pmn_code", "mtrl_code"});
        sendInspectParams.setString("from_pda", "y");

        // 查询检验数据
        DataTable inspectMtrlTable = wmsMnBillCommonService.getInspectData(sendInspectParams);
        // The inspection list must be attached before internalInspect runs, because that call
        // takes the list from the same row.
        sendInspectParams.setObject("inspect_mtrl_list", inspectMtrlTable);

        // 执行检验
        wmsMnBillCommonService.internalInspect(sendInspectParams);
    }

    /**
     * 通用根据LPN二维码进行出库校验（第三方场景调用）
     *
     * @param checkParams 参数
     * @return 校验后的参数
     */
    public DataRow checkByLpnForThird(DataRow checkParams) {

        // Defaults are written back onto the caller's row before it is copied, so the caller also
        // sees the chosen y/n values.
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        // 第三方，默认校验
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));

        // Working on a copy keeps the keys added below (over_flag, show_all, lpn_qrcode and
        // others) off the caller's row.
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        // is_skip_over is required alongside org, order and label, because it decides below
        // whether over-issue is allowed.
        checkHelper.checkParams(params, new String[]{"org_code", "pmn_code", "is_skip_over", "lpn"}, 3L);

        // When over-issue is skipped, over_flag replaces is_skip_over, and not_allow_split is
        // forced to y only if the caller did not send its own value.
        if ("y".equals(params.getString("is_skip_over"))) {
            params.remove("is_skip_over");
            params.setString("over_flag", "y");
            // 界面选择了不允许拆分
            if (checkParams.notExists("not_allow_split")) {
                params.setString("not_allow_split", "y");
            }
        }
        // Store and sub-store keys are made to exist as null when absent, so later checks find the
        // key even without a value.
        if (params.notExists("store_code")) {
            params.setNull("store_code");
        }
        if (params.notExists("storesub_code")) {
            params.setNull("storesub_code");
        }
        // show_all=y keeps fully written-off lines in the material table, so a label for a
        // completed line can still be matched.
        params.setString("show_all", "y");
        // Without an explicit route the material table is ordered by material code and no location
        // lookup is joined.
        if (params.notExists("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }
        // 选择出库单（PDA、WMS都支持）
        this.checkStepSelectPmnCode(params);
        // 选择物料（第三方不支持，查询需要出库的物料信息用）
        DataTable mtrlDtTable = this.getWmsMnProdShipMtrlDtTable(params);
        // An empty material table skips the first-row copy, but the empty table is still passed to
        // the common line check below.
        if (!mtrlDtTable.isEmpty()) {
            PdaUtils.setFirstRowToParams(mtrlDtTable, WmsMnProdShipByLpnService.WMS_MN_MTRL_DT_TABLE, params);
        }
        this.checkStepSelectMtrlTableCommon(params, mtrlDtTable);
        // The external label is checked only when one was sent, and before the LPN QR code is
        // parsed.
        if (params.existsAndNotEmpty("ext_lpn")) {
            this.checkStepScanExtLpn(params);
        }
        // 设置lpnQrcode
        params.setString("lpn_qrcode", params.getString("lpn"));
        // Parsing the QR code fills scan_lpn_type and scan_lpn, which the pack-label branch and
        // the stock check rely on.
        this.analysisLpnQrcode(params);
        // For scan type 2, the caller must already give the child label id, quantity and pack
        // confirmation, and select_lpn_id is set so the common check also runs its after-step.
        if (2 == params.getInt("scan_lpn_type")) {
            checkHelper.checkParams(params, new String[]{"lpn_id", "select_out_qty", "pack_lpn_out_flag"}, 3L);
            params.setString("select_lpn_id", params.getString("lpn_id"));
        }
        // The same row is returned, so the third party receives every derived key for the later
        // save call.
        this.checkStepScanLpnCommon(params);
        return params;
    }

    /**
     * 通用第三方通过LPN二维码进行出库保存
     *
     * @param params 参数
     */
    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        // 第3方扫描必填参数
        checkHelper.checkParams(params, new String[]{"opt_src_type", "evt_code"}, 3L);
        // 扫描单个LPN出库保存
        this.saveByLpnForSeqLpn(params);
    }

    /**
     * 领退退料整盘入库通用第三方保存
     *
     * @param params 参数
     */
    @MasterTransactional
    public void saveRcvByLpnForThird(DataRow params) {
        // Copying params keeps the many keys set below out of the caller's row; the caller's
        // evt_code and opt_src_type are read from the original afterwards.
        DataRow saveParams = DataRowImpl.create();
        saveParams.addAll(params);
        // 获取bs_mn_lpn数据
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
        saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));
        // The order is found through the label record's mn_code, so the caller does not need to
        // send the order code.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 524289L);
        saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));
        // Fixed event, source, transaction and operation values match getFixParamsByPmnType, and
        // the caller's own evt_code and opt_src_type override them just below.
        saveParams.setString("evt_code", "EVT_WMS00037");
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "WMS0007");
        saveParams.setInt("opt_src_type", 32);

        // 入参领退退料整盘入库通用第三方保存时自定义的evtCode，与optSrcType取值
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        saveParams.setString("is_wrqueue", "y");
        saveParams.setString("is_mp_over_range", "n");
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        // Quantity returned is the label's initial quantity minus what has already come back, e.g.
        // lpn_init_qty 100 and bk_qty 30 give lpn_qty 70.
        saveParams.setNumeric("lpn_qty", bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
        saveParams.setObject("wms_mn_row", wmsMnRow);

        saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        // 获取物料信息
        List<DataRow> mpMtrlDtList = this.getWmsMnMpMtrlDtTableByMtrlCode(saveParams);

        // Queue and log entries are written through the receive path using the material lines
        // found for the label's material.
        addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);
    }

    /**
     * 检查步骤选择生产出库单
     *
     * @param params 参数
     */
    public void checkStepSelectPmnCode(DataRow params) {
        // 设置默认值
        params.setInt("pmn_type", 11);
        // The logged-in user's code is added so the following order check can use it together with
        // org and order.
        params.setString("user_code", requestHelper.getUser().getUserCode());
        checkHelper.checkData("ims_org", params, 1L);
        // Fails unless the order passes the given check set; its values then fill the phase,
        // bonded, customer, product, supplier and rule keys that later steps read.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 1573377L);
        params.setString("phase_code", wmsMnRow.getString("phase_code"));
        params.setString("is_bonded", wmsMnRow.getString("is_bonded"));
        // mn_code and ref_code both take the order code, since later queries filter on mn_code.
        params.setString("mn_code", wmsMnRow.getString("pmn_code"));
        params.setString("ref_code", wmsMnRow.getString("pmn_code"));
        // Missing customer, product or supplier codes become the default blank value, so later key
        // lookups never see a missing key.
        params.setString("cust_code", this.getStringOrDefaultBlank(wmsMnRow, "cust_code"));
        params.setString("prod_code", this.getStringOrDefaultBlank(wmsMnRow, "prod_code"));
        params.setString("sup_code", this.getStringOrDefaultBlank(wmsMnRow, "sup_code"));
        params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
        params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
    }

    /**
     * 获取Table组件
     *
     * @param params 参数
     * @return 汇总结果
     */
    public DataRow getWmsMnProdShipMtrlDt(DataRow params) {
        // Rows the current user may not handle are removed after the query, on the same table that
        // is returned.
        DataTable dataTable = this.getWmsMnProdShipMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        this.filterMtrlDtByUserPower(params, dataTable);
        result.setObject(WmsMnProdShipByLpnService.WMS_MN_MTRL_DT_TABLE, dataTable);
        return result;
    }

    /**
     * Builds a single SQL statement from params: tmp_mn sums each material line of the order,
     * tmp_loc optionally adds a location, and the outer select derives remaining and over
     * quantities. ob_rute decides whether tmp_loc is an empty placeholder (mtrl_code) or the
     * highest usable location per material (storeloc_code), and it also picks the sort column.
     */
    public DataTable getWmsMnProdShipMtrlDtTable(DataRow params) {
        // 是否按物料找库位
        boolean isObRuteByMtrl = "mtrl_code".equals(params.getString("ob_rute"));
        // 是否按库位找物料
        boolean isObRuteByStoreloc = "storeloc_code".equals(params.getString("ob_rute"));
        // show_all missing or empty is treated as n, which keeps only lines with unaudited
        // quantity left.
        String showAll = params.notExistsOrIsEmpty("show_all") ? "n" : params.getString("show_all");
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");
        query.append(" select a.mtrl_code,a.main_code,a.is_main, \n");
        query.append(" sum(a.tn_qty) tn_qty,sum(a.audit_cmp_qty) bl_qty ,sum(a.audit_uncmp_qty) audit_uncmp_qty, \n");
        query.append(" b.mtrl_name,b.mtrl_desc, \n");
        query.append(" c.rma_code,c.so_code \n");
        query.append(" from bs_mn_mtrl a \n");
        query.append(" inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n");
        query.append(" left join wms_mn_mtrl c on a.org_code=c.org_code and a.mn_code=c.mn_code and a.seq=c.seq \n");
        query.append(" where a.org_code =:org_code and a.mn_code =:mn_code \n");
        // 按物料管理类型过滤，默认为1
        if (1 == DataRowUtils.getNumericOrDef(params, "mg_type", BigDecimal.valueOf(1L)).intValue()) {
            query.append("and b.mg_type=1 \n");
        } else {
            query.append("and b.mg_type in (2,3) \n");
        }
        // Lines with no planned quantity are left out.
        query.append(" and a.tn_qty > 0 \n");
        query.append(" group by a.mtrl_code,a.main_code,a.is_main,b.mtrl_name,b.mtrl_desc,c.rma_code,c.so_code,c.seq \n");
        query.append("), \n");
        if (isObRuteByMtrl) {
            query.append("tmp_loc as ( \n");
            // Returns no rows (where 1=0), so the left join below only adds a null location
            // column.
            query.append(" select null mtrl_code,null storeloc_code\n");
            query.append(" from bs_mn_mtrl \n");
            query.append(" where 1=0 \n");
            query.append(") \n");
        }
        if (isObRuteByStoreloc) {
            query.append("tmp_loc as (\n");
            // Only free, qualified, unlocked, non-RC stock with a location and positive quantity
            // counts, and max() keeps one location per material.
            query.append("select mtrl_code,max(storeloc_code) storeloc_code\n");
            query.append("from bs_lpn_stock a \n");
            query.append("where a.org_code=:org_code \n");
            query.append("and exists(select 1 from tmp_mn x where a.mtrl_code=x.mtrl_code) \n");
            query.append("and loc_stat = 1 \n");
            query.append("and qlty_stat = 2 \n");
            query.append("and lpn_qty > 0 \n");
            query.append("and is_rc = 'n' \n");
            query.append("and lpn_lock_type = 0 \n");
            query.append("and storeloc_code is not null \n");
            // Without a store code, stock is limited to the stores linked to the order in
            // bs_mn_store.
            if (params.existsAndNotEmpty("store_code")) {
                query.append("and a.store_code =:store_code \n");
            } else {
                query.append("and exists(select 1 from bs_mn_store x \n");
                query.append("where a.org_code=x.org_code and a.store_code=x.store_code and x.mn_code =:mn_code) \n");
            }
            query.append("group by mtrl_code \n");
            query.append(") \n");
        }
        query.append("select null sku_code,null lotno,mtrl_code,main_code,is_main,tn_qty mn_qty, \n");
        query.append("tn_qty tn_qty_s,rma_code,so_code,mtrl_name, \n");
        query.append("mtrl_desc,re_qty sub_qty,over_qty,storeloc_code,bl_qty out_qty from ( \n");
        query.append("select a.*,b.storeloc_code,\n");
        // Remaining and over quantities are floored at zero, e.g. tn_qty 100 and bl_qty 120 give
        // re_qty 0 and over_qty 20, while bl_qty 70 gives re_qty 30 and over_qty 0.
        query.append("case when a.tn_qty-a.bl_qty>=0 then a.tn_qty-a.bl_qty else 0 end re_qty, \n");
        query.append("case when a.bl_qty-a.tn_qty<0 then 0 else a.bl_qty-a.tn_qty end over_qty \n");
        query.append("from tmp_mn a ");
        query.append("left join tmp_loc b on a.mtrl_code=b.mtrl_code \n");
        query.append("where 1=1  \n");
        if ("n".equals(showAll)) {
            query.append("and a.audit_uncmp_qty > 0 \n");
        }
        query.append("order by \n");
        if (isObRuteByMtrl) {
            query.append("a.mtrl_code \n");
        }
        if (isObRuteByStoreloc) {
            query.append("b.storeloc_code \n");
        }
        query.append(") a \n");
        DataTable result = masterDaoHelper.select(query.toString(), params);
        // Result rows are enriched in place by the overridable API hook before being returned.
        this.wmsGetMtrlMpTableDataApi(params, result);
        return result;
    }

    /**
     * 检查步骤选择Table数据行
     *
     * @param params 参数
     */
    public void checkStepSelectMtrlTable(DataRow params) {
        // ref_code is reset to the order code before the table is rebuilt for the line check.
        params.setString("ref_code", params.getString("mn_code"));
        // The table is queried again rather than taken from the client, so the line check runs
        // against current quantities.
        DataTable mtrlDtTable = this.getWmsMnProdShipMtrlDtTable(params);
        // 字段 2.步骤选择单据行  选中物料行
        this.checkStepSelectMtrlTableCommon(params, mtrlDtTable);
        DataRow selectRow = this.getSelectTableRow(params);
        // The selected line's RMA is stored as check_rma_code, which checkRmaData later compares
        // with the label's RMA attribute.
        params.setObject("check_rma_code", selectRow.getObject("rma_code"));
        // 设置rma_code和so_code
        BsUtils.setColumnCodeAndValueFromRow(params, selectRow, new String[]{"rma_code", "so_code"});
    }

    /**
     * 检查步骤扫描LPN
     *
     * @param params 参数
     */
    public void checkStepScanLpn(DataRow params) {
        // Parsing must come first because scan_lpn_type decides between the pack-label and
        // single-label paths.
        this.analysisLpnQrcode(params);
        // 先判断是否扫描的外箱码
        if (2 == params.getInt("scan_lpn_type")) {
            // 箱码逻辑
            this.checkStepScanLpnForPackLpn(params);
            // The pack-label path does not fall through to the single-label check.
            return;
        }
        this.checkStepScanLpnCommon(params);
    }

    /**
     * 检查步骤选择LPN
     *
     * @param params 参数
     */
    public void checkStepSelectLpnStockTable(DataRow params) {
        // 获取参数的bs_lpn_stock_table
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        // Only the first row of the client's table is used; it is both the chosen label and the
        // label to check.
        params.setString("select_lpn_id", selectRow.getString("lpn_id"));
        params.setString("lpn_id", selectRow.getString("lpn_id"));
        this.checkStepScanLpnCommon(params);
    }

    //区分真单件LPN和扫描箱码解析出单件LPN和子箱码
    public void checkStepScanLpnCommon(DataRow params) {
        // Single-label validation runs first and fills mtrl_code, lpn_id and old_lpn_qty for the
        // custom hook and the after-step.
        this.checkStepScanLpnForSeqLpn(params);
        // 拓展自定义校验接口
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForMnApi(params));
        // The after-step is skipped only when a label was picked from the list without a quantity,
        // e.g. select_lpn_id set and select_out_qty absent.
        if (!params.existsAndNotEmpty("select_lpn_id") || params.exists("select_out_qty")) {
            // 检查步骤扫描lpn后置逻辑
            this.checkStepScanLpnAfter(params);
        }
    }

    /**
     * 获取物料是否启用OQC的标志，默认是不启用
     *
     * @param params 参数
     * @return 物料是否启用OQC的标志
     */
    public String getWmsMnMtrlOqcFlg(DataRow params) {
        // The OQC flag is read from the order's material line for this material, filtered by RMA
        // code or, without one, by a null RMA.
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select so_code,enable_oqc from bs_mn_mtrl a \n");
        querySql.append(" left join wms_mn_mtrl b on a.org_code =b.org_code and a.mn_code =b.mn_code \n");
        querySql.append(" and a.seq = b.seq \n");
        querySql.append(" where a.org_code =:org_code and a.mn_code =:mn_code and a.mtrl_code =:mtrl_code \n");
        if (params.notExistsOrIsEmpty("rma_code")) {
            querySql.append(" and rma_code is null \n");
        } else {
            querySql.append(" and rma_code =:rma_code \n");
        }
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "mn_code", "mtrl_code", "rma_code"});
        DataRow wmsMnMtrlRow = masterDaoHelper.selectOne(querySql.toString(), queryParams);
        // A missing line or empty flag means no OQC; only the exact value y returns y.
        if (wmsMnMtrlRow == null || wmsMnMtrlRow.notExistsOrIsEmpty("enable_oqc")) {
            return "n";
        } else if ("y".equals(wmsMnMtrlRow.getString("enable_oqc"))) {
            return "y";
        } else {
            return "n";
        }
    }

    // region 箱码检查扫描

    /**
     * 箱码出库 检查步骤扫描LPN
     *
     * @param params 参数
     */
    private void checkStepScanLpnForPackLpn(DataRow params) {
        // The shared pack check returns the child label stock rows used for the save.
        DataTable lpnStockTable = this.checkStepScanLpnForPackLpnCommon(params);
        // Only when the pack holds single-piece labels is confirmation needed; otherwise nothing
        // more is set here.
        if (this.isAllSeqLpn(params)) {
            // 未确认按箱出库时，强确认提示
            if (params.notExistsOrIsEmpty("pack_lpn_out_flag") || "n".equals(params.getString("pack_lpn_out_flag"))) {
                // Without pack_lpn_out_flag=y the client is asked to confirm, and the question is
                // keyed by that flag so the resent request carries it.
                throw new ClientConfirmException("pack_lpn_out_flag", messageHelper.getAsFormat("wms.msg.0954", params.getString("scan_lpn")));
            }
            // The child table and is_save=y are left in params for saveByLpn, which walks the
            // table through saveByLpnForPackLpn.
            params.setObject("bs_lpn_stock_table", lpnStockTable);
            params.setString("is_save", "y");
        }
    }

    /**
     * 真单件LPN 检查步骤扫描lpnForSeqLpn
     *
     * @param params 参数
     */
    private void checkStepScanLpnForSeqLpn(DataRow params) {
        // Builds a separate check row so the check flags are not mixed into params.
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        }
        // The base check set is widened with more bits when the RC check and the MSD check are
        // enabled, both defaulting to y.
        lpnStockCheckDataRow.setLong("check_type", 1749304321L);
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x100000000L);
        }
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x4000000000L | 0x10000000000L);
        }
        this.addValidationForBsLpnStock(params, lpnStockCheckDataRow);
        // The check runs on the parsed scan_lpn, which replaces the raw lpn set above after the
        // extra validation has been added.
        lpnStockCheckDataRow.setString("lpn", params.getString("scan_lpn"));
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        // Stock quantity and id before any split are saved as old_lpn_qty and old_lpn_id, which
        // saveByLpnForSeqLpn uses to choose the issue quantity.
        params.setNumeric("old_lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
        params.setString("old_lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));

        // The second check with a different bit set runs only when the tower or light shelf lock
        // check returns false and the lock check is enabled.
        if (!this.checkTowerAndLightShelfLockData(params)) {
            if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
                lpnStockCheckDataRow.setLong("check_type", 8589934593L);
                bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
            }
        }

        this.checkIsInMnStore(params, lpnStockRow);
        this.checkStoreCodeAndStoresubCode(params, lpnStockRow);
        // The in-memory stock quantity is replaced by the chosen quantity for the checks that
        // follow; split_out_qty wins over select_out_qty because it is applied last.
        if (params.exists("select_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }
        if (params.exists("split_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
        }
        // 排除上层模版调用检验物料模版，不同的 业务类型
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0L);
        // A missing material master is raised with the label, material and org in the message.
        if (mtrlRow == null || mtrlRow.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")));
        }
        // 是否指定SKU
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

        // 按is_check_rc决定校验RC数据或仅写入RC数据
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
            this.checkNotRcData(params, lpnStockRow);
        } else {
            this.setRcDataInParams(params, lpnStockRow);
        }

        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
            this.checkMsdOverDueData(lpnStockRow);
        }

        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            this.checkTsLockData(lpnStockRow);
        }
        this.checkErpLotnoData(params, lpnStockRow);
        this.checkExtLpnAndLpnRalation(params, lpnStockRow);
        this.checkMnMtrlExists(params, lpnStockRow);
        // Plan lines for the label's material drive the SKU and lot check that follows.
        List<DataRow> mpMtrlDtList = this.getWmsMnMpMtrlDtTableByMtrlCode(params);
        this.checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);
        // The RMA check relies on check_rma_code set by the line selection or by the blind scan.
        this.checkRmaData(params, lpnStockRow);
        this.checkLpnByMnRecommendValid(params, lpnStockRow);
    }

    // endregion

    //region  保存

    /**
     * 保存数据
     *
     * @param params 参数
     */
    @MasterTransactional
    public void saveByLpn(DataRow params) {
        // 箱码
        if (this.isAllSeqLpn(params)) {
            // Each child label is checked and saved in a loop that sets the light_off_* keys on
            // every pass.
            this.saveByLpnForPackLpn(params);
            // 外箱码跳出循环后不需要再赋值
            params.remove("light_off_lpn_id");
            params.remove("light_off_storeloc_code");
            params.remove("light_off_store_code");
        } else {
            // 保存前先执行扫描校验
            this.checkStepScanLpnCommon(params);
            // 真单件LPN
            this.saveByLpnForSeqLpn(params);
        }
    }

    /**
     * 箱码 保存数据
     *
     * @param params 参数
     */
    @MasterTransactional
    public void saveByLpnForPackLpn(DataRow params) {
        // The table was stored by the pack-label check after confirmation; the save reads it from
        // params.
        DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
        // 1. 排序 按批次FIFO
        List<DataRow> bulkList = bsLpnStockService.orderByBulkAndFifoForPackLpnStockData(lpnStockTable, params);
        // index is 1-based, so with 3 child labels the flag is set on the third pass, when index
        // equals the size.
        int index = 1;
        // 2. 循环子箱码 调用真单件LPN的校验和保存
        for (DataRow row : bulkList) {
            if (index == bulkList.size()) {
                // 最后一个元素
                params.setString("last_index", "y");
            }
            index++;
            // Each pass overwrites lpn_id and lpn in the shared params, so keys from the previous
            // child are replaced before its check.
            params.setString("lpn_id", row.getString("lpn_id"));
            params.setString("lpn", row.getString("lpn"));
            this.checkStepScanLpnCommon(params);
            this.saveByLpnForSeqLpn(params);
        }
        // The table is removed afterwards, while last_index stays set on params.
        params.remove("bs_lpn_stock_table");
    }

    /**
     * 保存前的校验
     *
     * @param params 参数
     */
    public void checkBeforeSaveForSeqLpn(DataRow params) {
        // 检查步骤选择生产出库单
        this.checkStepSelectPmnCode(params);
        if (params.existsAndNotEmpty("ext_lpn")) {
            this.checkStepScanExtLpn(params);
        }
        this.checkStepScanLpnCommon(params);
    }

    /**
     * 真单件LPN 保存数据
     *
     * @param params 参数
     */
    @MasterTransactional
    public void saveByLpnForSeqLpn(DataRow params) {
        // The optimisation count is read before any change so it can be stored with the save as
        // old_opt_times.
        long oldOptTimes = this.getMtrlOptFgOptTimes(params);
        DataRow comParams = DataRowImpl.create();
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        // Dynamic holds on this label are released before the stock row is re-read.
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);

        // 物料效期信息表
        this.autoOperateMsdMtrl(params, oldBsLpnStockRow);

        // Operation source defaults to 32 when the caller gives none.
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            params.setInt("opt_src_type", 32);
        }
        // 1.首先 有拆分按照拆分数量拆分
        // 2.其次，有选中出库数量，按照选中数量拆分
        // 3.最后，按整盘账出库
        params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
        params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
        params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));

        // Issue quantity is chosen as: split_out_qty if present; else select_out_qty if it does
        // not exceed old_lpn_qty; else the whole label. With old_lpn_qty 50, select 20 splits off
        // 20, while select 60 issues all 50 from the original label.
        String finalLpnId = params.getString("lpn_id");
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        // 拆分拆出数量不为空，按拆分数量拆分
        if (params.existsAndNotNull("split_out_qty")) {
            finalOutQty = params.getNumeric("split_out_qty");
            // The split returns the id of the new label holding the issued quantity, which the
            // rest of the save uses.
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);
        } else if (params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
            // 选中出库数量不为空，且该标签库存数量不小于选中出库数量
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);
        }


        DataRow saveParams = DataRowImpl.create();
        // Only non-blank values are copied, so missing optional keys stay absent in saveParams.
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn",
                "new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code", "phase_code", "sel_sku_code",
                "sel_lotno", "pmn_type", "pmn_code", "max_need_qty", "last_index", "scan_lpn", "is_all_seq_lpn", "rma_code"});
        this.setPdaDataToSaveParams(params, saveParams);
        // The order row is loaded once and passed along as wms_mn_row for the queue step.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 1L);
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("lpn_id", finalLpnId);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);

        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // After a split, the new label becomes the old label for the update, and its stock
        // quantity becomes old_lpn_qty.
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }
        saveParams.setNumeric("lpn_qty", finalOutQty);
        params.setNumeric("final_lpn_qty", finalOutQty);

        // Fixed type values are added first so the caller's evt_code and opt_src_type below take
        // priority.
        saveParams.addAll(this.getFixParamsByPmnType());
        // 入参自定义的evtCode与optSrcType优先
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        // QRM 根据业务类型设置 is_out_qc、enable_oqc
        this.setIsOutQcAttr(saveParams);
        // is_out_qc and enable_oqc are both reset here and then both overwritten with the material
        // line's OQC flag.
        saveParams.setString("enable_oqc", "n");
        saveParams.setString("is_wrqueue", "y");
        saveParams.setString("is_mp_over_range", "n");
        // 按允许回退物料范围策略设置is_allow_back
        saveParams.setString("is_allow_back", "n");
        String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
        // Back-issue is allowed only when the strategy value includes 11, the same code this class
        // uses as pmn_type.
        if (BsUtils.includeElement(allowBackMtrlRangeValue, new Object[]{11})) {
            saveParams.setString("is_allow_back", "y");
        }
        String enableOqc = this.getWmsMnMtrlOqcFlg(saveParams);
        // Under OQC the label is not queued, its quality status is set to 1 and its location is
        // cleared.
        if ("y".equals(enableOqc)) {
            saveParams.setString("is_wrqueue", "n");
            saveParams.setObject("qlty_stat", 1);
            saveParams.setNull("storeloc_code");
        }
        saveParams.setObject("enable_oqc", enableOqc);
        // 判断是否需要进行QRM出库质检
        saveParams.setObject("is_out_qc", enableOqc);

        // Stock and label tree are updated before the issue record, which is built from the same
        // stock row.
        this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        DataRow bsMnLpnRow = this.addBsMnLpnDto(saveParams, bsLpnStockRow);
        // 更新应退标签
        this.addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
        this.addBsMnSnTreeList(bsMnLpnRow);
        // 更新物料录入量、录入未核销量,再核销sku信息
        this.updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);
        // 更新出库单已完成出库量
        this.updateWmsMnDto(saveParams);
        // 当前扫描的LPN
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
        // 未完成单据行
        params.setObject("not_success_row", saveParams.getObject("not_success_row"));
        // The line stays open while the largest needed quantity is more than what was issued, e.g.
        // max_need_qty 100 and out 40 give n, and out 100 gives y.
        if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {
            params.setObject("cur_mtrl_mp_stat", "n");
        } else {
            params.setObject("cur_mtrl_mp_stat", "y");
        }

        // 更新入队列和日志
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));

        // 超规后报错信息提示传递参数
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"max_over_need_qty"});

        // With OQC on, this writes only the location transaction and the log.
        this.addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
        // 拓展自定义保存接口
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForMnApi(saveParams));

        // 自动重新优化出库库位，获取优化次数,保存操作之后写入bs_mtrl_opt_fg表
        saveParams.setLong("old_opt_times", oldOptTimes);
        // Stored after the issue so the new optimisation state follows the posted stock.
        this.saveBsMtrlOptFgDto(saveParams);

        // 返回最终物料信息
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        params.setString("enable_oqc", enableOqc);
        // The auto-inspect prompt is passed back to params only when write-off flagged it.
        if (saveParams.exists("need_confirm_auto_inspect")) {
            params.setString("need_confirm_auto_inspect", "y");
        }
    }

    /**
     * Writes the scanned quantity off one bs_mn_mtrl line and then spreads it over that material's
     * bs_mn_opts SKU/lot rows. Both tables keep audit_uncmp_qty floored at zero. An unmatched
     * material line ends the method without touching the tracking rows.
     */
    @Override
    protected void updateBsMnMtrlCmpQty(DataRow params, DataRow bsLpnStockRow) {
        // 更新bs_mn_mtrl的核销数量
        StringBuilder queryBsMnMtrlSql = new StringBuilder();
        // tn_qtys sums the planned quantity over every line that matches, while selectOne keeps
        // one line to update.
        queryBsMnMtrlSql.append("select a.seq,a.org_code,a.mn_code, a.audit_cmp_qty,a.audit_uncmp_qty,sum(a.tn_qty) over() tn_qtys \n");
        queryBsMnMtrlSql.append(" from bs_mn_mtrl a \n");
        queryBsMnMtrlSql.append(" left join wms_mn_mtrl c on a.org_code=c.org_code and a.mn_code=c.mn_code and a.seq=c.seq ");
        queryBsMnMtrlSql.append(" where a.org_code =:org_code and a.mn_code=:mn_code and a.mtrl_code =:mtrl_code ");
        if (params.existsAndNotEmpty("rma_code")) {
            queryBsMnMtrlSql.append("and c.rma_code =:rma_code");
        }

        DataRow queryBsMnMtrlParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryBsMnMtrlParams, params,
                new String[]{"org_code", "mn_code", "rma_code", "pmn_code"});
        BsUtils.setColumnCodeAndValueFromRow(queryBsMnMtrlParams, bsLpnStockRow,
                new String[]{"mtrl_code"});
        DataRow bsMnMtrlRow = masterDaoHelper.selectOne(queryBsMnMtrlSql.toString(), queryBsMnMtrlParams);
        if (bsMnMtrlRow == null) {
            return;
        }
        // 物料扫描数量
        BigDecimal lpnQty = DataRowUtils.getNumericOrOld(params, "lpn_qty");
        BigDecimal auditCmpQty = bsMnMtrlRow.getNumeric("audit_cmp_qty");
        // 新的已核销量
        BigDecimal newAuditCmpQty = NumberUtils.add(auditCmpQty, lpnQty);
        BigDecimal auditUnCmpQty = bsMnMtrlRow.getNumeric("audit_uncmp_qty");
        DataRow updateBsMnMtrlParams = DataRowImpl.create();
        // Old values are set as the update key and prior state, so the update touches only the
        // selected seq.
        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrlParams, bsMnMtrlRow,
                new String[]{"org_code", "mn_code", "seq", "audit_cmp_qty", "audit_uncmp_qty"});
        updateBsMnMtrlParams.setNumeric("audit_cmp_qty", newAuditCmpQty);
        updateBsMnMtrlParams.setNumeric("audit_uncmp_qty", BigDecimal.ZERO.max(NumberUtils.subtract(auditUnCmpQty, lpnQty)));
        masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrlParams);

        //判断是否还存在未核销量，如果没有则标记需要确认自动检验
        if (BsUtils.checkColumnEquals(params, "enable_oqc", new Object[]{"y"})) {
            String queryMtrlSql = " select audit_uncmp_qty from bs_mn_mtrl where org_code =:org_code and mn_code=:pmn_code and mtrl_code =:mtrl_code";
            DataTable bsMnMtrlTable = masterDaoHelper.select(queryMtrlSql, queryBsMnMtrlParams);
            if (bsMnMtrlTable.isNotEmpty()) {
                boolean existUnCmp = bsMnMtrlTable.stream().anyMatch(a -> NumberUtils.notEqual(a.getNumeric("audit_uncmp_qty"), BigDecimal.ZERO));
                if (!existUnCmp) {
                    params.setString("need_confirm_auto_inspect", "y");
                }
            }
        }

        //1. bs_mn_opts 物料追踪主数据
        // 按lotno和sku_code匹配排序，匹配上的(含为空)排在前面
        StringBuilder queryDsSkuSql = new StringBuilder();
        queryDsSkuSql.append(" select org_code,mn_code,seq,mtrl_code,sub_seq,sku_mn_qty,audit_cmp_qty,audit_uncmp_qty, \n");
        // flg 0 marks rows whose lot and SKU equal the label's or are null, and the order by puts
        // those rows first.
        queryDsSkuSql.append(" case when ( lotno =:lotno  or lotno is null)  \n");
        queryDsSkuSql.append(" and ( sku_code =:sku_code or sku_code is null) then 0  \n");
        queryDsSkuSql.append(" else 1 end flg,sum(sku_mn_qty) over() all_mn_qty \n");
        queryDsSkuSql.append(" from bs_mn_opts \n");
        queryDsSkuSql.append(" where org_code =:org_code \n");
        queryDsSkuSql.append(" and mn_code =:mn_code \n");
        queryDsSkuSql.append(" and mtrl_code =:mtrl_code \n");
        // The seq filter applies only with an RMA, using the seq of the line just updated.
        if (params.existsAndNotEmpty("rma_code")) {
            queryDsSkuSql.append(" and seq =:seq \n");
        }
        queryDsSkuSql.append(" and sku_mn_qty > 0 \n");
        queryDsSkuSql.append(" order by \n");
        queryDsSkuSql.append(" case when ( lotno =:lotno  or lotno is null) \n");
        queryDsSkuSql.append(" and ( sku_code =:sku_code or sku_code is null) then 0 else 1 end \n");
        DataRow queryDsSkuParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryDsSkuParams, updateBsMnMtrlParams, new String[]{"seq"});
        BsUtils.setColumnCodeAndValueFromRow(queryDsSkuParams, params,
                new String[]{"org_code", "mn_code"});
        BsUtils.setColumnCodeAndValueFromRow(queryDsSkuParams, bsLpnStockRow,
                new String[]{"lotno", "sku_code", "mtrl_code"});
        DataTable dsSkuDataTable = masterDaoHelper.select(queryDsSkuSql.toString(), queryDsSkuParams);
        // No tracking rows means nothing to spread, so only the line write-off stays.
        if (dsSkuDataTable.isEmpty()) {
            return;
        }

        // 校验物料计划数与追踪数合计是否一致
        BigDecimal tnQtys = bsMnMtrlRow.getNumeric("tn_qtys");
        BigDecimal allMnQty = dsSkuDataTable.get(0).getNumeric("all_mn_qty");
        // Planned and tracked totals must agree, e.g. tn_qtys 100 against all_mn_qty 90 stops the
        // save with both numbers in the message.
        if (NumberUtils.notEqual(allMnQty, tnQtys)) {
            // The label's RMA is looked up only to fill in the error message.
            if (bsLpnStockRow.notExists("rma_code")) {
                // 需要补充rma_code
                DataRow checkRamParams = DataRowImpl.create();
                checkRamParams.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
                checkRamParams.setInt("lpnattr_type", 1);
                DataRow bsLpnAttrRow = checkHelper.checkData("bs_lpn_attr", checkRamParams, 0L);
                // 可能没有这个属性
                bsLpnStockRow.setObject("rma_code", bsLpnAttrRow == null ? null : bsLpnAttrRow.getObject("rma_code"));
            }
            String mtrlRmaValAndName = checkHelper.getColumnNameAndValue(bsLpnStockRow, new String[]{"mtrl_code", "rma_code"});
            String errorMessage = messageHelper.getAsFormat("wms.msg.0746",
                    bsLpnStockRow.getString("lpn"), mtrlRmaValAndName,
                    tnQtys, allMnQty);
            throw new BusinessException(errorMessage);
        }
        boolean existFlgIsZero = dsSkuDataTable.stream().anyMatch(flagRow -> flagRow.getInt("flg") == 0);
        //如果存在lotno和sku_code全部匹配上的就只取存在的，没有全部匹配上的就全部取了
        if (existFlgIsZero) {
            Collection<DataRowImpl> allFlgIsZero = dsSkuDataTable.subRows(zeroFlagRow -> zeroFlagRow.getInt("flg") == 0);
            dsSkuDataTable.clearRows();
            dsSkuDataTable.addRows(allFlgIsZero);
        }
        //总扫描量aQty
        BigDecimal aQty = DataRowUtils.getNumericOrOld(params, "lpn_qty");
        List<DataRow> updateSkuRowList = new ArrayList<>(16);
        for (int index = 0; index < dsSkuDataTable.size(); index++) {
            DataRow skuRow = dsSkuDataTable.get(index);
            BigDecimal oldSkuAuditCmpQty = skuRow.getNumeric("audit_cmp_qty");
            BigDecimal oldSkuAuditUnCmpQty = skuRow.getNumeric("audit_uncmp_qty");
            // 未核销量比aQty小，则afpQty=未核销量；否则afpQty=aQty
            // 最后一条需要把剩余数量全部核销
            BigDecimal afpQty = oldSkuAuditUnCmpQty.min(aQty).max(BigDecimal.ZERO);
            if (index == dsSkuDataTable.size() - 1) {
                afpQty = aQty;
            }
            DataRow updateOptsParams = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateOptsParams, skuRow, new String[]{"audit_cmp_qty", "audit_uncmp_qty",
                    "org_code", "mn_code", "mtrl_code", "seq", "sub_seq"});
            updateOptsParams.setObject("audit_cmp_qty", NumberUtils.add(oldSkuAuditCmpQty, afpQty));
            updateOptsParams.setObject("audit_uncmp_qty", BigDecimal.ZERO.max(NumberUtils.subtract(oldSkuAuditUnCmpQty, afpQty)));
            updateSkuRowList.add(updateOptsParams);
            aQty = NumberUtils.subtract(aQty, afpQty);
            // The loop stops early once the quantity is used up, so later rows are not updated.
            if (NumberUtils.equal(aQty, BigDecimal.ZERO)) {
                break;
            }
        }
        // All changed tracking rows are written in one update call.
        masterDaoHelper.updateTable("bs_mn_opts", updateSkuRowList);
    }

    /**
     * Compares the selected line's RMA (check_rma_code) with the label's attribute type 1 value; a
     * blank on either side counts as no RMA.
     */
    private void checkRmaData(DataRow params, DataRow lpnStockRow) {
        // 数据校验
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        checkParams.setInt("lpnattr_type", 1);
        DataRow bsLpnAttrRow = checkHelper.checkData("bs_lpn_attr", checkParams, 0L);
        String mtrlCode = params.getString("mtrl_code");
        String lpn = lpnStockRow.getString("lpn");
        String lpnRmaCode = bsLpnAttrRow == null ? "" : bsLpnAttrRow.getString("lpnattr_value");
        String aRmaCode = params.exists("check_rma_code") ? params.getString("check_rma_code") : "";
        // A line with an RMA needs a label with the same RMA; a line without one rejects a label
        // that has one.
        if (StringUtils.isNotBlank(aRmaCode)) {
            // 物料行有RMA编码，标签无RMA编码
            if (StringUtils.isBlank(lpnRmaCode)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0995", lpn));
            }

            // RMA编码不一致
            if (!StringUtils.equals(aRmaCode, lpnRmaCode)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0764", lpn, lpnRmaCode, mtrlCode, aRmaCode));
            }
        } else {
            // 物料行无RMA编码，标签有RMA编码
            if (StringUtils.isNotBlank(lpnRmaCode)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0765", lpn, lpnRmaCode));
            }
        }
    }

    //endregion

    //region 关联LPN等校验扫描

    /**
     * 关联LPN等校验扫描
     *
     * @param params 参数
     */
    @Override
    public void checkStepScanLpnBlind(DataRow params) {
        // A null from the base step ends the check with nothing more set.
        DataRow blindParams = this.checkStepScanLpnBlindBase(params);
        if (blindParams == null) {
            return;
        }
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        // 查询标签RMA
        String querySql = "select lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id and lpnattr_type = 1";
        DataRow rmaRow = masterDaoHelper.selectOne(querySql, lpnStockRow);
        // rma_code is reset first, so a label without an attribute row is treated as having no
        // RMA.
        lpnStockRow.setNull("rma_code");
        if (rmaRow != null) {
            lpnStockRow.setObject("rma_code", rmaRow.getObject("lpnattr_value"));
        }
        DataRow selTableRow = this.getSelectTableRow(params);

        // The selected table row's main code, when present, replaces the label's before the match
        // key is chosen.
        if (selTableRow.existsAndNotEmpty("main_code")) {
            lpnStockRow.setObject("main_code", selTableRow.getObject("main_code"));
        }

        // 【QRM】通知物说共用物料\随机物料的特殊处理
        String[] keyArr = lpnStockRow.existsAndNotEmpty("main_code") ? new String[]{"mtrl_code", "rma_code"}
                : new String[]{"main_code", "rma_code"};

        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code,bs_mn_opts.lotno ,bs_mn_opts.sku_code, \n");
        query.append("wms_mn_mtrl.rma_code,wms_mn_mtrl.so_code \n");
        query.append("from bs_mn_mtrl\n");
        // 可能存在 lotno,sku_code,rma_code 为空的情况
        query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        query.append("left join wms_mn_mtrl on bs_mn_mtrl.org_code = wms_mn_mtrl.org_code \n");
        query.append("and bs_mn_mtrl.mn_code = wms_mn_mtrl.mn_code and bs_mn_mtrl.seq=wms_mn_mtrl.seq \n");
        query.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mn_code and bs_mn_mtrl.mtrl_code =:mtrl_code\n");

        // The first query has no lot or SKU filter; an empty result goes to the
        // material-not-in-order handler.
        DataTable dataTable = masterDaoHelper.select(query.toString(), blindParams);
        if (dataTable.isEmpty()) {
            this.throwMtrlNotExistsInMnException(params, lpnStockRow);
        }
        // Lot and SKU filters are appended to the same SQL only for the second, narrower query.
        if (blindParams.existsAndNotEmpty("sku_code")) {
            query.append("and bs_mn_opts.sku_code =:sku_code\n");
        }
        if (blindParams.existsAndNotEmpty("lotno")) {
            query.append("and bs_mn_opts.lotno =:lotno\n");
        }
        DataTable optsDataTable = masterDaoHelper.select(query.toString(), blindParams);
        String compareKey = BsUtils.getKey(lpnStockRow, keyArr);
        DataRow oneRow = DataRowImpl.create();
        // A row with a matching key is taken if one exists, otherwise the first row, and the
        // narrowed table is used whenever it has rows.
        if (optsDataTable.isEmpty()) {
            oneRow = (DataRow) dataTable.stream().filter(candidateRow -> BsUtils.getKey(candidateRow, keyArr).equals(compareKey)).findAny().orElse((DataRowImpl) dataTable.get(0));
        } else {
            oneRow = (DataRow) optsDataTable.stream().filter(candidateRow -> BsUtils.getKey(candidateRow, keyArr).equals(compareKey)).findAny().orElse((DataRowImpl) optsDataTable.get(0));
        }
        // 无匹配行时取第一行
        params.setString("mtrl_code", oneRow.getString("mtrl_code"));
        params.setString("main_code", oneRow.getString("main_code"));
        params.setString("so_code", oneRow.getString("so_code"));
        params.setString("check_rma_code", oneRow.getString("rma_code"));
        params.setString("rma_code", oneRow.getString("rma_code"));
        params.setString("sel_sku_code", blindParams.getString("sku_code"));
        params.setString("sel_lotno", blindParams.getString("lotno"));
        this.checkMnMtrlExists(params, lpnStockRow);
    }

    //endregion

    //region 自定义方法

    @Override
    protected void addBsQueueAndMtrlTranAndLogByMn(DataRow saveParams, DataRow bsMnLpnRow) {
        // Queue data is built in a case-sensitive row from the save values, and blank optional
        // values are left out.
        DataRow queueParams = CaseSensitiveDataRowImpl.create();
        queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
        queueParams.setObject("wms_mn_row", saveParams.getObject("wms_mn_row"));
        queueParams.setObject("erp_lotno", saveParams.getObject("erp_lotno"));
        queueParams.setObject("lotno", saveParams.getObject("lotno"));
        queueParams.setObject("sku_code", saveParams.getObject("sku_code"));
        queueParams.setObject("lpn", saveParams.getObject("lpn"));
        queueParams.setObject("qlty_stat", saveParams.getObject("qlty_stat"));
        queueParams.setObject("is_mp_over_range", saveParams.getObject("is_mp_over_range"));
        BsUtils.copyNotBlankValue(saveParams, queueParams, new String[]{"main_code", "mtrl_code",
                "trx_type", "org_code", "store_code", "opt_src_type", "lpn_id", "mn_code", "storeloc_code",
                "pmn_code", "pmn_io_type"});

        queueParams.setString("vm_store_code", saveParams.getString("vm_store_code"));

        // 根据库位的仓库类型添加queue
        wmsMnMpQueueService.addBsStorelocTranDtoByMn(queueParams);
        // 添加日志
        this.addBsLogDtoByMn(saveParams, bsMnLpnRow);
        // QRM 若LPN为待质检，则不将核销/备货信息写入队列
        if (saveParams.existsAndNotEmpty("enable_oqc") && "y".equals(saveParams.getObject("enable_oqc"))) {
            return;
        }
        // 备货出库队列
        this.addBsQueueAndVmStoreQueue(saveParams, queueParams);
        this.addBsMtrlTranDtoByMn(queueParams);
    }

    /**
     * With OQC on, lpn_qty and lpn_qty_bf are removed from both the log body and its stock
     * snapshot, and other logs are left as they are.
     */
    @Override
    protected void addBsLogDtoByMnAfter(DataRow saveParams, BsLogDto bsLogDto) {
        // QRM 若LPN为待质检，则不记录日志中的lpn_qty和lpn_qty_bf
        if ("y".equals(saveParams.getObject("enable_oqc"))) {
            // 删除操作记日志的标签数量(lpn_qty、lpn_qty_bf)
            bsLogDto.getBody().remove(new String[]{"lpn_qty", "lpn_qty_bf"});
            DataRow bsLpnStockRow = bsLogDto.get("bs_lpn_stock");
            bsLpnStockRow.remove(new String[]{"lpn_qty", "lpn_qty_bf"});
        }
    }

    /**
     * Returns true only when enable_oqc equals n, so a missing flag does not update the
     * out-location status.
     */
    @Override
    protected boolean isUpdateBsLpnRegOutLocStatFlg(DataRow saveParams) {
        // 未启用出库质检时才更新
        return BsUtils.checkColumnEquals(saveParams, "enable_oqc", new Object[]{"n"});
    }

    /**
     * Keeps the plan lines whose material and RMA equal the label's, taking the RMA from attribute
     * type 1 or null. With no match it throws: label without RMA gives 1465; label with RMA gives
     * 1466 if the plan has an RMA line for the material, else 1467 if all its lines lack one; any
     * other mix returns the empty list.
     */
    @Override
    protected List<DataRow> filterRmaCode(List<DataRow> mpMtrlDtList, DataRow params, DataRow lpnStockRow) {
        // 查询标签RMA
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        checkParams.setInt("lpnattr_type", 1);
        DataRow rmaRow = checkHelper.checkData("bs_lpn_attr", checkParams, 0L);
        lpnStockRow.setNull("rma_code");
        if (rmaRow != null) {
            lpnStockRow.setObject("rma_code", rmaRow.getObject("lpnattr_value"));
        }
        // wms_mn 校验物料+Rma
        String key = BsUtils.getKey(lpnStockRow, new String[]{"mtrl_code", "rma_code"});
        // Lpn物料
        boolean mpMtrlRmaIsEmpty = mpMtrlDtList.stream().allMatch(a -> a.getString("mtrl_code").equals(lpnStockRow.getString("mtrl_code")) && a.notExistsOrIsEmpty("rma_code"));
        boolean mpMtrlRmaOne = mpMtrlDtList.stream().anyMatch(a -> a.getString("mtrl_code").equals(lpnStockRow.getString("mtrl_code")) && a.existsAndNotEmpty("rma_code"));
        List<DataRow> filterList = mpMtrlDtList.stream().filter(a -> BsUtils.getKey(a, new String[]{"mtrl_code", "rma_code"}).equals(key)).collect(Collectors.toList());
        //不存在
        if (filterList.isEmpty()) {
            // 输入物料无rma
            if (lpnStockRow.notExistsOrIsEmpty("rma_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1465", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
            } else if (lpnStockRow.existsAndNotEmpty("rma_code")) {
                if (mpMtrlRmaOne) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1466", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("rma_code"), lpnStockRow.getString("mtrl_code")));
                } else if (mpMtrlRmaIsEmpty) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1467", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("rma_code")));
                }
            }
        }
        return filterList;
    }

    /**
     * Fixed values for production issue, the same as the defaults in saveRcvByLpnForThird; the
     * caller's evt_code and opt_src_type can still override them.
     */
    @Override
    protected DataRow getFixParamsByPmnType() {
        DataRow fixParams = DataRowImpl.create();
        fixParams.setInt("pmn_type", 11);
        fixParams.setString("evt_code", "EVT_WMS00037");
        fixParams.setInt("doc_src_type", 1);
        fixParams.setInt("mn_src_type", 1);
        fixParams.setString("trx_type", "WMS0007");
        fixParams.setInt("opt_src_type", 32);
        return fixParams;
    }

    /**
     * Always sets n; saveByLpnForSeqLpn later overwrites is_out_qc with the material line's OQC
     * flag.
     */
    @Override
    protected void setIsOutQcAttr(DataRow saveParams) {
        saveParams.setString("is_out_qc", "n");
    }

    // endregion
}
