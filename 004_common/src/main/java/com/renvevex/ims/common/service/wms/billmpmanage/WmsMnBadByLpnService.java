/*
 * Handles the outbound issue of defective-goods documents (pmn_type 3) by scanning containers,
 * either one container or a box code that expands into several. Check steps run in order: pick the
 * document, pick the material allocation rows, optionally scan an external container, then scan
 * the container. Each step writes its results into one shared params row that later steps and the
 * save read. The save reloads stock, optionally splits off a new container for a partial quantity,
 * posts the issue, and writes `final_*` result keys back into params. Entry points for third-party
 * callers default their switches and then reuse the same check and save chain.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.List;

/**
 * Extends the scan-by-container service and overrides only the outbound QC flag and the fixed save
 * parameters. Every other step comes from the parent.
 */
public class WmsMnBadByLpnService extends WmsSwhDevByLpnService {

    /**
     * Key under which the material allocation table, or its first row, is placed in params.
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    /**
     * 第三方扫描LPN进行出库校验
     *
     * @param checkParams
     */
    public DataRow checkByLpnForThird(DataRow checkParams) {
        // These three defaults are written into the caller's own row before it is copied, so the
        // caller also sees the filled-in values.
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
        // The checks below work on a copy, so keys that the steps add or remove do not change
        // checkParams beyond the three defaults above.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        // 校验必填参数
        checkHelper.checkParams(params, new String[]{"org_code", "pmn_code", "is_skip_over", "lpn"}, 3L);
        // 传超发标识
        if ("y".equals(params.getString("is_skip_over"))) {
            // is_skip_over is swapped for over_flag. Splitting is turned off unless the caller
            // asked for it explicitly.
            params.remove("is_skip_over");
            params.setString("over_flag", "y");
            if (checkParams.notExists("not_allow_split")) {
                params.setString("not_allow_split", "y");
            }
        }
        // Later steps expect these keys to exist; absent ones are stored as null rather than left
        // missing.
        if (params.notExists("store_code")) {
            params.setNull("store_code");
        }
        if (params.notExists("storesub_code")) {
            params.setNull("storesub_code");
        }
        // show_all y keeps materials whose audit_uncmp_qty is zero in the allocation table, so
        // fully issued lines are still found.
        params.setString("show_all", "y");
        // Without ob_rute the allocation query could define no location CTE, so material-code
        // ordering is the default.
        if (params.notExists("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }
        // 校验选择单据
        checkStepSelectPmnCode(params);
        // 校验选择物料
        DataTable mtrlDtTable = getWmsMnBadMtrlDtTable(params);
        // The first allocation row stands in for the user's material selection, as a handheld
        // would after picking a line.
        if (mtrlDtTable.isNotEmpty()) {
            PdaUtils.setFirstRowToParams(mtrlDtTable, WMS_MN_MTRL_DT_TABLE, params);
        }
        // 校验扫描前物料
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
        // 第三方还可以输入外部容器进行校验，外部容器可空
        if (params.existsAndNotEmpty("ext_lpn")) {
            // 校验外部容器
            checkStepScanExtLpn(params);
        }
        // 扫描容器
        params.setString("lpn_qrcode", params.getString("lpn"));
        // The raw lpn is treated as a QR code and parsed. This sets scan_lpn, scan_lpn_type and
        // possibly lpn_id.
        analysisLpnQrcode(params);
        // Type 2 is a box scan. Third-party box scans must name the single container and quantity,
        // and select_lpn_id is set so the common check proceeds to its final step.
        if (2 == params.getInt("scan_lpn_type")) {
            // 扫描箱码校验
            checkHelper.checkParams(params, new String[]{"lpn_id", "select_out_qty", "pack_lpn_out_flag"}, 3L);
            params.setString("select_lpn_id", params.getString("lpn_id"));
        }
        // 校验扫描容器
        checkStepScanLpnCommon(params);
        // The returned row carries everything the checks derived and can be passed to
        // saveByLpnForThird.
        return params;
    }

    /**
     * 第三方扫描LPN进行出库保存
     *
     * @param params
     */
    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        // With both keys required, the caller's evt_code and opt_src_type always replace the fixed
        // values during the save.
        checkHelper.checkParams(params, new String[]{"opt_src_type", "evt_code"}, 3L);
        saveByLpnForSeqLpn(params);
    }

    /**
     * 第三方扫描LPN收货回传
     *
     * @param params
     */
    @MasterTransactional
    public void saveRcvByLpnForThird(DataRow params) {
        // Works on a copy so the receipt values set below do not leak into the caller's row.
        DataRow saveParams = DataRowImpl.create();
        saveParams.addAll(params);
        // The document container record comes from the caller's keys, and its stock row is looked
        // up from that record. The organisation and document code are then taken from the record
        // rather than trusted from the input.
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1);
        saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
        saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 0x8001);
        // pmn_type comes from the stored document here, unlike the outbound path, which forces 3.
        saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));
        // The same fixed values as getFixParamsByPmnType. The caller may override evt_code and
        // opt_src_type just below.
        saveParams.setString("evt_code", "EVT_WMS00018");
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "BS0044");
        saveParams.setInt("opt_src_type", 14);
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        // The receipt always queues, with no rcv_type test as in saveByLpnForSeqLpn.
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
        // Quantity still on the document container: initial minus backed-off, e.g. 100 − 30 = 70.
        saveParams.setNumeric("lpn_qty", bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        // Limited-lot allocation lines for this material, looked up with the keys filled above.
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(saveParams);
        addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);
    }

    /**
     * 校验选择单据步骤
     *
     * @param params
     */
    public void checkStepSelectPmnCode(DataRow params) {
        // pmn_type must be set before the wms_mn lookup, which uses params as its criteria.
        params.setInt("pmn_type", 3);
        // The current request user drives the per-user material filter in getWmsMnBadMtrlDtTable.
        params.setString("user_code", requestHelper.getUser().getUserCode());
        checkHelper.checkData("ims_org", params, 1);
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 0x8201);
        // 阶段
        params.setString("phase_code", wmsMnRow.getString("phase_code"));
        // 是否保税区
        params.setString("is_bonded", wmsMnRow.getString("is_bonded"));
        // mn_code and ref_code both take the document's pmn_code, which later queries key on.
        params.setString("mn_code", wmsMnRow.getString("pmn_code"));
        params.setString("ref_code", wmsMnRow.getString("pmn_code"));
        // 冗余取值
        params.setString("cust_code", getStringOrDefaultBlank(wmsMnRow, "cust_code"));
        params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code"));
        params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code"));
        params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
        params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
    }

    /**
     * 获取不良品单物料分配信息（按人员权限过滤）
     *
     * @param params
     * @return
     */
    public DataRow getWmsMnBadMtrlDt(DataRow params) {
        // The query already applies the user material filter when isCheckUserMtrlPower holds.
        // filterMtrlDtByUserPower then adjusts the rows in place before they are wrapped.
        DataTable dataTable = getWmsMnBadMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        // 校验是否有人员控制权限
        filterMtrlDtByUserPower(params, dataTable);
        result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
        return result;
    }

    /**
     * wms_mn_bad获取物料分配信息
     *
     * @param params
     * @return
     */
    public DataTable getWmsMnBadMtrlDtTable(DataRow params) {
        // The two flags are exclusive. A value other than these two leaves both false.
        boolean isObRuteByMtrl = "mtrl_code".equals(params.getString("ob_rute"));
        boolean isObRuteByStoreloc = "storeloc_code".equals(params.getString("ob_rute"));
        String showAll = params.notExistsOrIsEmpty("show_all") ? "n" : params.getString("show_all");
        // A separate copy holds the extra bind values so they are not added to the caller's
        // params.
        DataRow queryParams = DataRowImpl.create().addAll(params);
        StringBuilder query = new StringBuilder();
        // tmp_mn sums the document's material lines per material. bl_qty is the summed
        // audit_cmp_qty, and audit_uncmp_qty drives the show_all filter.
        query.append("with tmp_mn as ( \n");
        query.append("select a.mtrl_code,a.main_code,a.is_main,b.mtrl_name,b.mtrl_desc, \n");
        query.append("sum(a.tn_qty) tn_qty,sum(a.audit_cmp_qty) bl_qty ,sum(a.audit_uncmp_qty) audit_uncmp_qty \n");
        query.append("from bs_mn_mtrl a \n");
        query.append("inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n");
        query.append("where a.org_code =:org_code and a.mn_code =:mn_code \n");
        // 按物料管理类型过滤，未传时默认为1
        if (1 == DataRowUtils.getNumericOrDef(params, "mg_type", BigDecimal.valueOf(1)).intValue()) {
            query.append("and b.mg_type=1\n");
        } else {
            query.append("and b.mg_type in (2,3)\n");
        }
        query.append("and a.tn_qty > 0 \n");
        // 需要过滤校验里面的数据权限
        if (isCheckUserMtrlPower(queryParams)) {
            // Wrapping the range in commas matches 3 as a whole element. A range of "1,3" becomes
            // ",1,3," and matches, while "13" becomes ",13," and does not.
            query.append("and exists(select 1 from bs_mtrl_user x1 where x1.org_code=b.org_code \n");
            query.append("and x1.mtrl_code=b.mtrl_code and x1.user_code=:user_code \n");
            query.append("and ',' || user_ctl_range || ',' like '%,3,%')");
            queryParams.setString("user_code", requestHelper.getUser().getUserCode());
            queryParams.setInt("user_ctl_item", 3);
        }
        query.append("group by a.mtrl_code,a.main_code,a.is_main,b.mtrl_name,b.mtrl_desc \n");
        query.append("), \n");
        // An always-empty tmp_loc keeps the later left join valid while giving every row a null
        // storeloc_code.
        if (isObRuteByMtrl) {
            query.append("tmp_loc as ( \n");
            query.append("select null mtrl_code,null storeloc_code \n");
            query.append("from bs_mn_mtrl \n");
            query.append("where 1=0 \n");
            query.append(") \n");
        }
        // Per material, the highest location holding stock of quality status 3 in the chosen
        // store, or in no store when store_code is blank.
        if (isObRuteByStoreloc) {
            query.append("tmp_loc as (\n");
            query.append("select mtrl_code,max(storeloc_code) storeloc_code\n");
            query.append("from bs_lpn_stock a \n");
            query.append("where a.org_code=:org_code \n");
            query.append("and exists(select 1 from tmp_mn x where a.mtrl_code=x.mtrl_code) \n");
            // 指定仓库时按仓库过滤，否则取无仓库的库存
            if (params.existsAndNotEmpty("store_code")) {
                query.append("and a.store_code =:store_code \n");
            } else {
                query.append("and a.store_code is null \n");
            }
            query.append("and a.qlty_stat =3 \n");
            query.append("group by mtrl_code \n");
            query.append(") \n");
        }
        // Output aliases: mn_qty and tn_qty_s both carry tn_qty, sub_qty is the remaining
        // quantity, and out_qty is the issued quantity bl_qty.
        query.append("select null sku_code,null lotno,mtrl_code,main_code,is_main,tn_qty mn_qty,tn_qty tn_qty_s,mtrl_name,mtrl_desc,re_qty sub_qty,over_qty,storeloc_code,bl_qty out_qty from ( ");
        query.append("select a.*,b.storeloc_code, \n");
        // Remaining and over-issued quantities are clamped at zero. With tn 10 and bl 4, re is 6
        // and over is 0. With tn 10 and bl 12, re is 0 and over is 2.
        query.append("case when a.tn_qty-a.bl_qty>=0 then a.tn_qty-a.bl_qty else 0 end re_qty, \n");
        query.append("case when a.bl_qty-a.tn_qty<0 then 0 else a.bl_qty-a.tn_qty end over_qty \n");
        query.append("from tmp_mn a ");
        query.append("left join tmp_loc b on a.mtrl_code=b.mtrl_code \n");
        query.append("where 1=1  \n");
        // Unless show_all is y, lines with no unaudited quantity left are hidden.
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
        // The extension hook may adjust the selected rows before they are returned.
        DataTable result = masterDaoHelper.select(query.toString(), queryParams);
        // 接口扩展处理分配数据
        wmsGetMtrlMpTableDataApi(params, result);
        return result;
    }

    /**
     * 校验选择物料步骤
     *
     * @param params
     */
    public void checkStepSelectMtrlTable(DataRow params) {
        // ref_code must mirror mn_code before the allocation query and the common check read it.
        params.setString("ref_code", params.getString("mn_code"));
        DataTable mtrlDtTable = getWmsMnBadMtrlDtTable(params);
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
    }

    /**
     * 校验扫描容器步骤
     *
     * @param params
     */
    public void checkStepScanLpn(DataRow params) {
        // Parsing sets scan_lpn_type, which picks the box path (2) or the single-container path.
        analysisLpnQrcode(params);
        // 扫描箱码校验
        if (2 == params.getInt("scan_lpn_type")) {
            checkStepScanLpnForPackLpn(params);
        } else {
            // 扫描单容器校验
            checkStepScanLpnCommon(params);
        }
    }

    /**
     * 校验选择容器步骤
     *
     * @param params
     */
    public void checkStepSelectLpnStockTable(DataRow params) {
        // Only the first row of the chosen stock table is used. Setting select_lpn_id makes the
        // common check stop early until select_out_qty arrives.
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        params.setString("select_lpn_id", selectRow.getString("lpn_id"));
        params.setString("lpn_id", selectRow.getString("lpn_id"));
        checkStepScanLpnCommon(params);
    }

    /**
     * 校验扫描容器通用步骤
     *
     * @param params
     */
    public void checkStepScanLpnCommon(DataRow params) {
        // The single-container check runs first and fills mtrl_code, lpn_id and old_lpn_qty, which
        // the custom hook and the after step read.
        checkStepScanLpnForSeqLpn(params);
        checkHelper.checkCustomInterfaceCall(() -> {
            wmsServiceIntercept.wmsCheckForMnApi(params);
        });
        // Selecting a container without a quantity is a valid intermediate state, so the final
        // check waits for the quantity.
        if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
            // 选择容器明细时，但是未选择出库数量
            return;
        }
        checkStepScanLpnAfter(params);
    }

    /**
     * 校验扫描箱码步骤
     *
     * @param params
     */
    private void checkStepScanLpnForPackLpn(DataRow params) {
        // 校验箱码
        DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);
        // 扫描箱码直接出库并传扣数数量
        if (isAllSeqLpn(params)) {
            // Only an explicit non-"n" flag proceeds. Then the box's containers are stashed for
            // saveByLpnForPackLpn and is_save tells the client to submit. A missing or "n" flag
            // raises a confirmation keyed by pack_lpn_out_flag.
            if (!(params.notExistsOrIsEmpty("pack_lpn_out_flag") || "n".equals(params.getString("pack_lpn_out_flag")))) {
                params.setObject("bs_lpn_stock_table", lpnStockTable);
                params.setString("is_save", "y");
            } else {
                // 需客户端确认箱码出库
                throw new ClientConfirmException("pack_lpn_out_flag", messageHelper.getAsFormat("wms.msg.0954", params.getString("scan_lpn")));
            }
        }
    }

    /**
     * 校验单容器步骤
     *
     * @param params
     */
    @SuppressWarnings("unchecked")
    private void checkStepScanLpnForSeqLpn(DataRow params) {
        // 校验库存容器
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        // The lookup row starts with the typed lpn so addValidationForBsLpnStock sees it, and is
        // then switched to the parsed scan_lpn before the stock check.
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        }
        // 出库使用的校验类型
        lpnStockCheckDataRow.setLong("check_type", 1750090753);
        // Adds further validation criteria taken from params to the lookup row.
        addValidationForBsLpnStock(params, lpnStockCheckDataRow);
        lpnStockCheckDataRow.setString("lpn", params.getString("scan_lpn"));
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        // 记录原容器
        params.setNumeric("old_lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
        params.setString("old_lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        // 验证塔灯及立库排序提示
        if (!checkTowerAndLightShelfLockData(params)) {
            if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
                lpnStockCheckDataRow.setLong("check_type", 0x200000001L);
                bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
            }
        }
        // 检查仓库和库区是否合法
        checkStoreCodeAndStoresubCode(params, lpnStockRow);
        // 定量出库或者指定数量出库时，冗余出库数量
        if (params.exists("select_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }
        if (params.exists("split_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
        }
        // 冗余大小码
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0);
        // Flag 0 lets the lookup return nothing, so the missing-material case is reported here
        // with the container, material and organisation.
        if (mtrlRow == null || mtrlRow.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"),
                    lpnStockRow.getString("org_code")));
        }
        // is_use_sku tells later checks whether the SKU must match.
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        // 组装数据库存RC数据到接口
        setRcDataInParams(params, lpnStockRow);
        // 校验容器TS锁
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            checkTsLockData(lpnStockRow);
        }
        // 校验ERP批号
        checkErpLotnoData(params, lpnStockRow);
        // 校验外部容器与容器的关系
        checkExtLpnAndLpnRalation(params, lpnStockRow);
        // 物料在单据中是否满足
        checkMnMtrlExists(params, lpnStockRow);
        // 获取限定批号
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
        // 校验单据明细是否有与扫描容器匹配
        checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);
        // 设置默认校验开关后按单据推荐规则校验
        params.setString("is_check_overdue", DataRowUtils.getStringOrDef(params, "is_check_overdue", "n"));
        params.setString("is_check_rc", DataRowUtils.getStringOrDef(params, "is_check_rc", "n"));
        params.setString("is_check_msd", DataRowUtils.getStringOrDef(params, "is_check_msd", "n"));
        checkLpnByMnRecommendValid(params, lpnStockRow);
    }

    /**
     * 箱码出库
     *
     * @param params
     */
    @MasterTransactional
    @SuppressWarnings("unchecked")
    public void saveByLpnForPackLpn(DataRow params) {
        // 获取库存容器列表
        DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
        // Puts the box's containers into bulk and FIFO order, which sets the order in which they
        // are issued.
        List<DataRow> bulkList = bsLpnStockService.orderByBulkAndFifoForPackLpnStockData(lpnStockTable, params);
        int index = 1;
        // index runs one ahead of the loop position, so with 3 rows last_index is set only on the
        // third pass.
        for (DataRow row : bulkList) {
            if (index == bulkList.size()) {
                // 最后一个
                params.setString("last_index", "y");
            }
            index++;
            // Each container is re-checked against current stock and saved on the shared params.
            // This refreshes old_lpn_qty and old_lpn_id before each save.
            params.setString("lpn_id", row.getString("lpn_id"));
            params.setString("lpn", row.getString("lpn"));
            checkStepScanLpnCommon(params);
            saveByLpnForSeqLpn(params);
        }
        // Per-box and light-off keys are cleared so they do not carry into the next scan on the
        // same params.
        params.remove("bs_lpn_stock_table");
        params.remove("light_off_lpn_id");
        params.remove("light_off_storeloc_code");
        params.remove("light_off_store_code");
    }

    @Override
    protected void setIsOutQcAttr(DataRow saveParams) {
        // Defective-goods issue never sets outbound QC.
        saveParams.setString("is_out_qc", "n");
    }

    @Override
    protected DataRow getFixParamsByPmnType() {
        DataRow fixParams = DataRowImpl.create();
        // pmn_type 3 matches the value forced in checkStepSelectPmnCode.
        fixParams.setInt("pmn_type", 3);
        fixParams.setString("evt_code", "EVT_WMS00018");
        fixParams.setInt("doc_src_type", 1);
        fixParams.setInt("mn_src_type", 1);
        fixParams.setString("trx_type", "BS0044");
        fixParams.setInt("opt_src_type", 14);
        return fixParams;
    }

    /**
     * 校验提交前步骤
     *
     * @param params
     */
    public void checkBeforeSaveForSeqLpn(DataRow params) {
        // Repeats the document, external-container and container checks so the save relies on
        // current data rather than on earlier scan results.
        checkStepSelectPmnCode(params);
        if (params.existsAndNotEmpty("ext_lpn")) {
            checkStepScanExtLpn(params);
        }
        checkStepScanLpnCommon(params);
    }

    /**
     * 提交操作：单容器出库
     *
     * @param params
     */
    @MasterTransactional
    public void saveByLpnForSeqLpn(DataRow params) {
        // Read before any update so saveBsMtrlOptFgDto can compare against the count taken when
        // the save began.
        long oldOptTimes = getMtrlOptFgOptTimes(params);
        // 清理动态TS
        DataRow comParams = DataRowImpl.create();
        // The release call takes the organisation and container under a-prefixed keys.
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
        // 重新获取最新的库存容器
        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1);
        // 自动操作MSD环境物料数据
        autoOperateMsdMtrl(params, oldBsLpnStockRow);
        // 冗余值用于提交后熄灯
        params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
        // 冗余值用于提交后熄灯派发
        params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
        params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));
        // After this default, opt_src_type is always present, so its override below always
        // replaces the fixed value.
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            params.setInt("opt_src_type", 14);
        }
        String finalLpnId = params.getString("lpn_id");
        // The whole container is issued unless a split or a fixed quantity applies.
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        // 指定数量拆分新容器逻辑
        if (params.existsAndNotNull("split_out_qty")) {
            finalOutQty = params.getNumeric("split_out_qty");
            finalLpnId = saveBySplitLpn(params, finalOutQty);
        }
        // 定量出库根据定量数据拆分新容器逻辑
        if (params.existsAndNotNull("select_out_qty") && !params.existsAndNotNull("split_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = saveBySplitLpn(params, finalOutQty);
        }
        DataRow saveParams = DataRowImpl.create();
        // 复制部分参数
        BsUtils.copyNotBlankValue(params, saveParams,
                new String[]{"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type",
                        "pack_lpn_out_flag", "mn_code", "main_code", "phase_code", "sel_sku_code", "sel_lotno", "pmn_type",
                        "pmn_code", "max_need_qty", "last_index", "scan_lpn", "is_all_seq_lpn"});
        // 设置一些通用pdaController的数据
        setPdaDataToSaveParams(params, saveParams);
        // The document row is looked up with the copied organisation and document keys.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 1);
        // 将单据数据传递到接口
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("lpn_id", finalLpnId);
        // 获取最终出库的库存容器
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1);
        // 实际物料
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // 拆分出新容器时，以新容器作为原容器
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }
        saveParams.setNumeric("lpn_qty", finalOutQty);
        // 回传提交后最终扣数
        params.setNumeric("final_lpn_qty", finalOutQty);
        // 设置固定数据
        saveParams.addAll(getFixParamsByPmnType());
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        // rcv_type为2时不走仓启
        saveParams.setString("is_wrqueue", wmsMnRow.getInt("rcv_type") == 2 ? "n" : "y");
        // 设置是否出库质检
        setIsOutQcAttr(saveParams);
        saveParams.setString("is_allow_back", "n");
        // 获取允许回退的物料范围策略
        String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
        // 策略值包含3时允许回退
        if (BsUtils.includeElement(allowBackMtrlRangeValue, 3)) {
            saveParams.setString("is_allow_back", "y");
        }
        // 是否允许超发
        saveParams.setString("is_mp_over_range", "n");
        // 发出容器
        updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        // 添加单据容器表
        DataRow bsMnLpnRow = addBsMnLpnDto(saveParams, bsLpnStockRow);
        // 单据容器记录
        addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
        // 添加单据SN树
        addBsMnSnTreeList(bsMnLpnRow);
        // 更新物料累计分配表数量
        updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);
        // 更新单据
        updateWmsMnDto(saveParams);
        // 设置提交后最终扫描完成的容器码
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
        // 冗余不成功的行返回前端
        params.setObject("not_success_row", saveParams.getObject("not_success_row"));
        // 设置物料分配完成状态
        if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {
            params.setObject("cur_mtrl_mp_stat", "n");
        } else {
            params.setObject("cur_mtrl_mp_stat", "y");
        }
        // 参数冗余赋值
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        // 目标虚仓
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        // 原库区
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        BsUtils.copyNotBlankValue(params, saveParams, "max_over_need_qty");
        // 更新接口添加仓启、成本事务、TS明细
        addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
        // The custom save hook sees the completed saveParams, including the queue data.
        checkHelper.checkCustomInterfaceCall(() -> {
            wmsServiceIntercept.wmsSaveForMnApi(saveParams);
        });
        // 记录更新物料次数
        saveParams.setLong("old_opt_times", oldOptTimes);
        // Records the operation count using the value captured at the start.
        saveBsMtrlOptFgDto(saveParams);
        // The issued container's material is written back for display to the client.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1);
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
    }

}
