/*
 * Checks and posts outbound issues of labelled stock against a warehouse document whose pmn_type
 * is fixed at 2. The flow is a sequence of steps that share one mutable DataRow.
 * checkStepSelectPmnCode loads the document. getWmsMnOtherMtrlDtTable builds its material lines
 * with remaining and over quantities. checkStepScanLpnForSeqLpn validates the scanned label's
 * stock against the document. saveByLpnForSeqLpn then posts one label: an optional split, stock
 * and document-label rows, line quantities, and queue, transaction and log records. The check
 * steps must run before the save, because they write old_lpn_id, old_lpn_qty, mtrl_code and
 * lpn_id, which the save reads.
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
 * 其他出库单按标签业务处理类
 */
public class WmsMnOtherByLpnService extends WmsSwhDevByLpnService {

    /**
     * Key under which the material table is returned by getWmsMnOtherMtrlDt, and under which
     * checkByLpnForThird passes the table's first row to PdaUtils.setFirstRowToParams.
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    /**
     * Runs every check step in one call and returns the enriched copy of the input, so a caller
     * can then pass it to saveByLpnForThird. The three switches below are only defaulted when the
     * caller left them out: user store power and lock type are checked, and the rec check is not
     * skipped.
     */
    public DataRow checkByLpnForThird(DataRow checkParams) {

        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
        // Works on a copy, so the defaults and derived keys below never leak back into
        // checkParams, apart from the three switches set just above.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        // 1、检查选择的单据
        checkHelper.checkParams(params, new String[]{"org_code", "pmn_code", "is_skip_over", "lpn"}, 3L);
        // is_skip_over = y is rewritten as over_flag = y. not_allow_split is then forced to y, but
        // only if the caller did not send its own value.
        if ("y".equals(params.getString("is_skip_over"))) {
            params.remove("is_skip_over");
            params.setString("over_flag", "y");
            if (checkParams.notExists("not_allow_split")) {
                params.setString("not_allow_split", "y");
            }
        }
        // The key is set to null rather than left absent. existsAndNotEmpty then stays false, so
        // the storeloc ranking in getWmsMnOtherMtrlDtTable falls back to the document's stores.
        if (params.notExists("store_code")) {
            params.setNull("store_code");
        }
        if (params.notExists("storesub_code")) {
            params.setNull("storesub_code");
        }
        // 显示所有物料
        params.setString("show_all", "y");
        // Defaulting to mtrl_code selects the empty tmp_loc branch, so storeloc_code comes back
        // null and rows are ordered by material.
        if (params.notExists("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }
        // Must run first: it sets mn_code, which the material query binds.
        checkStepSelectPmnCode(params);
        // 2、检查选择的物料代码
        DataTable mtrlDtTable = getWmsMnOtherMtrlDtTable(params);
        // On an empty table nothing is copied, and checkStepSelectMtrlTableCommon still receives
        // the empty table.
        if (!mtrlDtTable.isEmpty()) {
            PdaUtils.setFirstRowToParams(mtrlDtTable, WMS_MN_MTRL_DT_TABLE, params);
        }
        // The table passed here is not filtered by user power; only getWmsMnOtherMtrlDt applies
        // that filter.
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
        // 3、检查外标签代码
        if (params.existsAndNotEmpty("ext_lpn")) {
            // Runs only when ext_lpn is present and non-empty, so plain label scans skip it.
            checkStepScanExtLpn(params);
        }
        // 4、检查标签代码
        params.setString("lpn_qrcode", params.getString("lpn"));
        // 标签二维码解析
        analysisLpnQrcode(params);
        // 4.2、如果标签类型是带内容标签 判断是否明细标签
        if (2 == params.getInt("scan_lpn_type")) {
            // 判断带内容标签是否有明细行
            checkHelper.checkParams(params, new String[]{"lpn_id", "select_out_qty", "pack_lpn_out_flag"}, 3L);
            // 通过选择标签确认业务
            params.setString("select_lpn_id", params.getString("lpn_id"));
        }
        // For a type-2 label, select_lpn_id is already set and select_out_qty was required above.
        // The early return in checkStepScanLpnCommon is therefore not taken, and the full
        // after-checks run.
        checkStepScanLpnCommon(params);

        return params;
    }

    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        // Both keys must come from the caller here. The save then uses them instead of the fixed
        // defaults from getFixParamsByPmnType.
        checkHelper.checkParams(params, new String[]{"opt_src_type", "evt_code"}, 3L);
        //序列标签
        this.saveByLpnForSeqLpn(params);
    }

    @MasterTransactional
    public void saveRcvByLpnForThird(DataRow params) {
        // Builds a receipt posting from a label already recorded on a document, so it needs only
        // the bs_mn_lpn key fields in params.
        DataRow saveParams = DataRowImpl.create();
        saveParams.addAll(params);
        // 1、检查单据标签
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
        // 2、检查标签库存
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        // 3、检查标签选择的单据
        saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
        // The document key comes from the label's own mn_code, so the wms_mn lookup below always
        // targets the document that label was issued on.
        saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));

        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 16385L);
        // pmn_type and phase_code are read from the stored document here, unlike the check path,
        // which forces pmn_type to 2.
        saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));
        // 默认基础参数
        saveParams.setString("evt_code", "EVT_WMS00017");
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "BS0043");
        saveParams.setInt("opt_src_type", 13);
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        // 默认进队列
        saveParams.setString("is_wrqueue", "y");
        // Defaults to n and becomes y only when the org's over-range strategy value includes
        // element 2.
        saveParams.setString("is_mp_over_range", "n");
        String allowOverRangeValue = wmsStrategyService.getBsPrmMpOverRangeStrategy(saveParams, saveParams.getString("org_code"));
        if (BsUtils.includeElement(allowOverRangeValue, new Object[]{2})) {
            saveParams.setString("is_mp_over_range", "y");
        }
        // 标签库存信息带入保存参数
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        // Remaining label quantity on the document. For example, lpn_init_qty 100 with bk_qty 20
        // gives lpn_qty 80.
        saveParams.setNumeric("lpn_qty", bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        // 获取物料配比明细
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(saveParams);
        // 添加接收队列、物料事务和日志
        addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);
    }

    /**
     * 第一步：检查单据输入情况
     */
    public void checkStepSelectPmnCode(DataRow params) {
        // 单据类型
        params.setInt("pmn_type", 2);
        // The current request user is put in params before the ims_org and wms_mn checks, which
        // receive the whole row.
        params.setString("user_code", requestHelper.getUser().getUserCode());
        checkHelper.checkData("ims_org", params, 1L);

        // The loaded row fills the keys later steps bind. mn_code and ref_code both take pmn_code.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 1065473L);
        params.setString("phase_code", wmsMnRow.getString("phase_code"));
        params.setString("mn_code", wmsMnRow.getString("pmn_code"));
        params.setString("ref_code", wmsMnRow.getString("pmn_code"));
        // Blank defaults keep these keys present as strings even when the document has no
        // customer, product or supplier.
        params.setString("cust_code", getStringOrDefaultBlank(wmsMnRow, "cust_code"));
        params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code"));
        params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code"));
        // 设置配比模式
        params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
        // 设置齐套规则
        params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));

    }

    /**
     * 2、第二步，物料选择总体界面
     */
    public DataRow getWmsMnOtherMtrlDt(DataRow params) {

        // Builds the same table as the check path, but then narrows it by user power before
        // returning it in a one-key DataRow.
        DataTable dataTable = this.getWmsMnOtherMtrlDtTable(params);

        DataRow result = DataRowImpl.create();
        // 按用户权限过滤物料
        this.filterMtrlDtByUserPower(params, dataTable);

        // The same table instance that filterMtrlDtByUserPower received is returned.
        result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
        return result;
    }

    /**
     * 2、第二步，物料选择总体界面
     */
    public DataTable getWmsMnOtherMtrlDtTable(DataRow params) {
        // queryParams is a copy used only to choose SQL fragments; the select itself binds the
        // original params.
        DataRow queryParams = DataRowImpl.create().addAll(params);
        // 出库排序规则
        boolean isObRuteByMtrl = "mtrl_code".equals(queryParams.getString("ob_rute"));
        boolean isObRuteByStoreloc = "storeloc_code".equals(queryParams.getString("ob_rute"));
        // 是否显示所有物料
        String showAll = queryParams.notExistsOrIsEmpty("show_all") ? "n" : queryParams.getString("show_all");
        StringBuilder query = new StringBuilder();
        // tmp_mn sums the document's lines per material, main_code and is_main. It keeps only
        // positive tn_qty lines whose material matches the requested mg_type.
        query.append("with tmp_mn as ( \n");
        query.append("select a.mtrl_code,a.main_code,a.is_main,b.mtrl_name,b.mtrl_desc, \n");
        query.append("sum(a.tn_qty) tn_qty,sum(a.audit_cmp_qty) bl_qty ,sum(a.audit_uncmp_qty) audit_uncmp_qty \n");
        query.append("from bs_mn_mtrl a \n");
        query.append("inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n");
        query.append("where a.org_code =:org_code and a.mn_code =:mn_code \n");
        // mg_type defaults to 1. Any other value selects every material whose mg_type is not 1.
        if (1 == DataRowUtils.getNumericOrDef(queryParams, "mg_type", BigDecimal.valueOf(1L)).intValue()) {
            query.append("and b.mg_type = 1 \n");
        } else {
            query.append("and b.mg_type <> 1 \n");
        }
        // 只取数量为正数的单据行
        query.append("and a.tn_qty > 0 \n");
        query.append("group by a.mtrl_code,a.main_code,a.is_main,b.mtrl_name,b.mtrl_desc \n");
        query.append("), \n");

        // 按物料排序时不需要储位
        if (isObRuteByMtrl) {
            // Empty placeholder CTE with the same columns. The left join below then yields a null
            // storeloc_code without a separate query shape.
            query.append("tmp_loc as ( \n");
            query.append("select null mtrl_code,null storeloc_code \n");
            query.append("from bs_mn_mtrl \n");
            query.append("where 1=0 \n");
            query.append(") \n");
        }

        if (isObRuteByStoreloc) {
            query.append("tmp_loc as (\n");
            // Picks one location per material, the greatest storeloc_code among usable label
            // stock. Usable here means the filters below: loc_stat 1, qlty_stat 2, positive qty,
            // not rc, unlocked, and located.
            query.append("select mtrl_code,max(storeloc_code) storeloc_code\n");
            query.append("from bs_lpn_stock a \n");
            query.append("where a.org_code=:org_code \n");
            // 只查询单据物料
            query.append("and exists(select 1 from tmp_mn x where a.mtrl_code=x.mtrl_code) \n");
            query.append("and loc_stat = 1 \n");
            query.append("and qlty_stat = 2 \n");
            query.append("and lpn_qty > 0 \n");
            query.append("and is_rc = 'n' \n");
            query.append("and lpn_lock_type = 0 \n");
            query.append("and storeloc_code is not null \n");
            // 指定仓库时按仓库过滤，否则取单据仓库
            if (queryParams.existsAndNotEmpty("store_code")) {
                query.append("and a.store_code =:store_code \n");
            } else {
                query.append("and exists(select 1 from bs_mn_store x \n");
                query.append("where a.org_code=x.org_code and a.store_code=x.store_code and x.mn_code =:mn_code) \n");
            }
            // 按物料分组
            query.append("group by mtrl_code \n");
            query.append(") \n");
        }
        // Output columns are renamed for the client. mn_qty and tn_qty_s both carry tn_qty,
        // sub_qty is the remaining quantity, and out_qty is the issued quantity. sku_code and
        // lotno are always null at this level.
        query.append("select null sku_code,null lotno,mtrl_code,main_code,is_main,tn_qty mn_qty,tn_qty tn_qty_s,mtrl_name,mtrl_desc,re_qty sub_qty,over_qty,storeloc_code,bl_qty out_qty from (");
        query.append("select a.*,b.storeloc_code, \n");
        // Remaining and over quantities are clamped at zero. For example, tn_qty 10 and bl_qty 7
        // give re_qty 3 and over_qty 0, while tn_qty 10 and bl_qty 12 give re_qty 0 and over_qty
        // 2.
        query.append("case when a.tn_qty-a.bl_qty>=0 then a.tn_qty-a.bl_qty else 0 end re_qty, \n");
        query.append("case when a.bl_qty-a.tn_qty<0 then 0 else a.bl_qty-a.tn_qty end over_qty \n");
        query.append("from tmp_mn a ");
        query.append("left join tmp_loc b on a.mtrl_code=b.mtrl_code \n");
        query.append("where 1=1  \n");
        if ("n".equals(showAll)) {
            query.append("and a.audit_uncmp_qty > 0 \n");
        }
        query.append("order by \n");
        // Only one ordering column is ever appended, because ob_rute matches at most one of the
        // two values.
        if (isObRuteByMtrl) {
            query.append("a.mtrl_code \n");
        }
        if (isObRuteByStoreloc) {
            query.append("b.storeloc_code \n");
        }
        query.append(") a\n");

        DataTable result = masterDaoHelper.select(query.toString(), params);
        // 设置物料配比数据
        wmsGetMtrlMpTableDataApi(params, result);
        return result;
    }

    /**
     * 3、第三步 选择物料
     */
    public void checkStepSelectMtrlTable(DataRow params) {
        // ref_code must equal mn_code before the table is rebuilt for the selected material.
        params.setString("ref_code", params.getString("mn_code"));
        // 选择的物料代码
        DataTable mtrlDtTable = getWmsMnOtherMtrlDtTable(params);
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
    }

    /**
     * 4、第四步 扫描标签
     */
    public void checkStepScanLpn(DataRow params) {
        // The qrcode must be analysed first, because the branch reads the scan_lpn_type it sets.
        analysisLpnQrcode(params);

        if (2 == params.getInt("scan_lpn_type")) {
            // Type-2 labels, which carry contents, go through the pack path. Every other type
            // takes the single-label checks.
            checkStepScanLpnForPackLpn(params);
        } else {
            checkStepScanLpnCommon(params);
        }


    }

    /**
     * 选择明细标签并提交
     */
    public void checkStepSelectLpnStockTable(DataRow params) {

        // Only the first row of the selected table is used. Its lpn_id becomes both the selected
        // and the scanned label before the common checks run.
        DataTable dataTable = params.getObject("bs_lpn_stock_table", DataTable.class);
        DataRow selectRow = dataTable.get(0);
        // 标签代码
        params.setString("select_lpn_id", selectRow.getString("lpn_id"));
        // 扫描的标签
        params.setString("lpn_id", selectRow.getString("lpn_id"));

        checkStepScanLpnCommon(params);
    }

    /**
     * 扫描标签 默认处理 可被覆盖
     */
    public void checkStepScanLpnCommon(DataRow params) {

        // Order matters: the label checks fill lpn_id, mtrl_code and old_lpn_qty before the custom
        // interface and the after-checks read them.
        checkStepScanLpnForSeqLpn(params);

        // 自定义
        checkHelper.checkCustomInterfaceCall(() -> {
            wmsServiceIntercept.wmsCheckForMnApi(params);
        });

        // 已选标签但未给出库数量时 跳过后续检查
        if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
            return;
        }
        // 公共检查
        checkStepScanLpnAfter(params);
    }

    /**
     * 带内容的标签扫描
     * @param params params
     */
    private void checkStepScanLpnForPackLpn(DataRow params) {
        // 检查params 获取可用明细行
        DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);

        // 全部为序列标签时
        if (this.isAllSeqLpn(params)) {

            // Passes only when pack_lpn_out_flag is present and not n. Its stock rows are then
            // handed to saveByLpnForPackLpn and is_save is set to y.
            if (!params.notExistsOrIsEmpty("pack_lpn_out_flag") && !"n".equals(params.getString("pack_lpn_out_flag"))) {
                params.setObject("bs_lpn_stock_table", lpnStockTable);
                params.setString("is_save", "y");
                return;
            }

            // With the flag missing, empty or n, the scan is refused with message wms.msg.0954
            // naming scan_lpn, under the key pack_lpn_out_flag. When not every row is a serial
            // label, the method returns with no further action.
            throw new ClientConfirmException("pack_lpn_out_flag", messageHelper.getAsFormat("wms.msg.0954", new Object[]{params.getString("scan_lpn")}));
        }
    }

    /**
     * 序列标签
     * @param params params
     */
    private void checkStepScanLpnForSeqLpn(DataRow params) {
        // 1、检查标签库存
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        // Separate check row so the check_type flags do not pollute params.
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        }
        // check_type is a bitmask. is_check_rc and is_check_msd both default to y, so both extra
        // flag groups are ORed in unless the caller sends another value.
        lpnStockCheckDataRow.setLong("check_type", 1749304321L);
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x100000000L);
        }
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x4000000000L | 0x10000000000L);
        }
        // 子类接口 增加check_type
        this.addValidationForBsLpnStock(params, lpnStockCheckDataRow);
        // lpn is replaced by scan_lpn only after addValidationForBsLpnStock runs. The hook
        // therefore sees params' lpn, but the stock lookup uses scan_lpn.
        lpnStockCheckDataRow.setString("lpn", params.getString("scan_lpn"));
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        // old_lpn_qty and old_lpn_id record the stock as scanned. saveByLpnForSeqLpn uses them as
        // the default issue quantity and to detect a split.
        params.setNumeric("old_lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
        params.setString("old_lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        // 检查高位货架和亮灯货架锁定
        if (!this.checkTowerAndLightShelfLockData(params)) {
            // 检查标签锁定类型
            if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
                // The lock-type check reuses the same row with a different mask. It runs only when
                // checkTowerAndLightShelfLockData returns false and is_check_lpn_lock_type is y.
                lpnStockCheckDataRow.setLong("check_type", 8589934593L);
                bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
            }
        }
        this.checkIsInMnStore(params, lpnStockRow);
        // 检查仓库和子库存
        this.checkStoreCodeAndStoresubCode(params, lpnStockRow);

        // The selected or split quantity replaces lpn_qty in the local stock row, so the later
        // document checks judge the amount being issued. When both keys exist, split_out_qty wins
        // because it is applied last.
        if (params.exists("select_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }

        if (params.exists("split_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
        }

        // The material is looked up with the mtrl_code just taken from the label. A null or empty
        // result raises wms.msg.0918 naming the lpn, mtrl_code and org_code.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0L);

        if (mtrlRow == null || mtrlRow.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918", new Object[]{lpnStockRow.getString("lpn"),
                    lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")}));
        }
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

        // With rc checking on, an rc label is rejected. With it off, its rc data is only recorded
        // in params.
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
            // 不允许使用rc标签
            this.checkNotRcData(params, lpnStockRow);
        } else {
            // 是否包含接收标签
            this.setRcDataInParams(params, lpnStockRow);
        }
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
            // msd过期检查
            this.checkMsdOverDueData(lpnStockRow);
        }
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            // 检查标签锁定数据
            this.checkTsLockData(lpnStockRow);
        }
        // 检查erp批号
        this.checkErpLotnoData(params, lpnStockRow);
        // 检查外标签和标签关联关系
        this.checkExtLpnAndLpnRalation(params, lpnStockRow);
        // 物料在单据中存在
        this.checkMnMtrlExists(params, lpnStockRow);
        // 检查物料 sku lotno
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
        // The ratio lines for the label's material decide which sku and lotno the label may carry.
        this.checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);
        // 检查单据推荐标签是否有效
        this.checkLpnByMnRecommendValid(params, lpnStockRow);
    }

    /**
     * 保存按标签 带内容标签
     */
    @MasterTransactional
    public void saveByLpnForPackLpn(DataRow params) {
        // 获取可用明细行
        DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
        // 按散件和先进先出排序
        List<DataRow> bulkList = bsLpnStockService.orderByBulkAndFifoForPackLpnStockData(lpnStockTable, params);
        // last_index is set to y only on the final row. For three rows it is written on the third
        // pass, when index equals 3.
        int index = 1;
        for (DataRow row : bulkList) {
            if (index == bulkList.size()) {
                params.setString("last_index", "y");
            }
            index++;

            // params is shared by every pass, so keys written by one label's check and save remain
            // visible to the next.
            params.setString("lpn_id", row.getString("lpn_id"));
            params.setString("lpn", row.getString("lpn"));
            // 标签检查
            this.checkStepScanLpnCommon(params);
            // 序列标签
            this.saveByLpnForSeqLpn(params);
        }
        // The pack table and the light-off keys written by each saveByLpnForSeqLpn are removed
        // after the loop.
        params.remove("bs_lpn_stock_table");
        params.remove("light_off_lpn_id");
        params.remove("light_off_storeloc_code");
        params.remove("light_off_store_code");
    }

    /**
     * 保存前检查 序列标签
     */
    public void checkBeforeSaveForSeqLpn(DataRow params) {
        // Same order as the check flow: document, then optional external label, then label.
        this.checkStepSelectPmnCode(params);
        if (params.existsAndNotEmpty("ext_lpn")) {
            // 检查外标签代码
            this.checkStepScanExtLpn(params);
        }
        // 检查标签
        this.checkStepScanLpnCommon(params);
    }

    /**
     * 保存按标签 序列标签
     */
    @MasterTransactional
    public void saveByLpnForSeqLpn(DataRow params) {
        // 历史操作次数
        long oldOptTimes = this.getMtrlOptFgOptTimes(params);
        // 释放标签动态锁定
        DataRow comParams = DataRowImpl.create();
        // Releases the label's dynamic lock before the stock row is read. The service expects the
        // aorg_code and alpn_id key names.
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

        // 1 检查标签库存
        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        // 自动操作Msd数据
        this.autoOperateMsdMtrl(params, oldBsLpnStockRow);

        // 2 记录需熄灯的标签信息
        params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
        // Records where the label sat so the caller can switch the light off afterwards.
        params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
        params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));

        if (params.notExistsOrIsEmpty("opt_src_type")) {
            // Source 13 is the default when the caller gives none.
            params.setInt("opt_src_type", 13); // 设置交易来源
        }
        // Without a split, the whole scanned quantity is issued on the original label.
        String finalLpnId = params.getString("lpn_id");
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        // 拆零发料
        if (params.existsAndNotNull("split_out_qty")) {
            // split_out_qty moves that quantity to a new lpn, and the posting continues on the new
            // label's id.
            finalOutQty = params.getNumeric("split_out_qty");
            // 拆零发料转入新lpn
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);
        }
        // 通过选择标签 拆零 && 所选数量 小于等于 标签可用数量
        if (!params.existsAndNotNull("split_out_qty") && params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);
        }
        DataRow saveParams = DataRowImpl.create();
        // Only non-blank values are copied, so absent keys do not overwrite defaults set later.
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag",
                "mn_code", "main_code", "phase_code", "sel_sku_code", "sel_lotno", "pmn_type", "pmn_code", "max_need_qty", "last_index", "scan_lpn", "is_all_seq_lpn"});

        // PDA参数 添加到保存参数
        this.setPdaDataToSaveParams(params, saveParams);

        // The document row is attached for the save helpers below.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 1L);
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("lpn_id", finalLpnId);

        // Loads the stock of the label actually being issued, which is the new one after a split.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // 如果拆零 替换依据
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            // After a split, old_lpn_id and old_lpn_qty describe the new label's stock rather than
            // the scanned one.
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }
        // lpn_qty in saveParams is the issue quantity. It is also echoed to the caller as
        // final_lpn_qty.
        saveParams.setNumeric("lpn_qty", finalOutQty);
        params.setNumeric("final_lpn_qty", finalOutQty);
        // The fixed values overwrite the keys copied above, and the caller's evt_code and
        // opt_src_type then override them again.
        saveParams.addAll(this.getFixParamsByPmnType());

        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        // A document with rcv_type 2 does not write to the queue.
        saveParams.setString("is_wrqueue", wmsMnRow.getInt("rcv_type") == 2 ? "n" : "y"); // rcv_type为2时不进队列
        // 设置出库检验属性
        setIsOutQcAttr(saveParams);
        // 默认不允许退料
        saveParams.setString("is_allow_back", "n");
        // 单据是否允许退料
        String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
        // Returns are allowed only when the strategy value includes element 2.
        if (BsUtils.includeElement(allowBackMtrlRangeValue, new Object[]{2})) {
            saveParams.setString("is_allow_back", "y");
        }
        //默认配料超发策略
        saveParams.setString("is_mp_over_range", "n");
        String allowOverRangeValue = wmsStrategyService.getBsPrmMpOverRangeStrategy(saveParams, saveParams.getString("org_code"));
        // Over-range issue is allowed only when the strategy value includes element 2.
        if (BsUtils.includeElement(allowOverRangeValue, new Object[]{2})) {
            saveParams.setString("is_mp_over_range", "y");
        }

        // 3 更新标签库存(交易标签)
        this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        // 4 添加单据标签
        DataRow bsMnLpnRow = this.addBsMnLpnDto(saveParams, bsLpnStockRow);
        // 5 添加接收标签
        addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
        // 6 添加单据序列号
        this.addBsMnSnTreeList(bsMnLpnRow);
        // 7、更新单据行
        updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);
        // 8、更新单据
        this.updateWmsMnDto(saveParams);

        // 赋值当前标签码
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
        // 返回未成功处理的数据
        params.setObject("not_success_row", saveParams.getObject("not_success_row"));
        // 9、需求数大于本次出库数时 当前物料未配齐
        if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {
            params.setObject("cur_mtrl_mp_stat", "n");
        } else {
            params.setObject("cur_mtrl_mp_stat", "y");
        }
        // 标签库存信息带入保存参数
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));

        // Copied only when non-blank, so an absent limit stays absent.
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"max_over_need_qty"});

        // 添加出入库队列、物料事务和日志
        this.addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
        // 自定义保存接口
        checkHelper.checkCustomInterfaceCall(() -> {
            wmsServiceIntercept.wmsSaveForMnApi(saveParams);
        });

        // The count read before the lock release is passed on, so saveBsMtrlOptFgDto sees the
        // value as it was before this save.
        saveParams.setLong("old_opt_times", oldOptTimes);
        // 更新bs_mtrl_opt_fg
        this.saveBsMtrlOptFgDto(saveParams);

        // The final_* keys tell the caller which material, lot and sku the posted label carried.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

    }

    /**
     * Returns 2 for the base class's strategy element test, the value this class also tests in its
     * own strategy checks.
     */
    @Override
    protected int getBsp159StrategyIncludeElement() {
        return 2;
    }

    /**
     * Returns 2 as well for the second strategy hook used by the base class.
     */
    @Override
    protected int getBsp160StrategyIncludeElement() {
        return 2;
    }

    /**
     * Defaults that identify this document kind. saveByLpnForSeqLpn merges them into every save,
     * and saveRcvByLpnForThird sets the same values apart from pmn_type.
     */
    @Override
    protected DataRow getFixParamsByPmnType() {
        DataRow fixParams = DataRowImpl.create();
        fixParams.setInt("pmn_type", 2); // 单据类型
        fixParams.setString("evt_code", "EVT_WMS00017"); // 默认事件代码
        fixParams.setInt("doc_src_type", 1); // 单据新建来源
        fixParams.setInt("mn_src_type", 1); // 单据来源类型
        fixParams.setString("trx_type", "BS0043"); // 单据交易类型
        fixParams.setInt("opt_src_type", 13); // 交易来源


        return fixParams;
    }
}
