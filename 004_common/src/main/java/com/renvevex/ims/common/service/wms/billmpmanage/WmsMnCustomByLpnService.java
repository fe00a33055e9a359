/*
 * Runs the scan-and-save steps for documents of pmn_type 6 on top of WmsSwhDevByLpnService,
 * overriding its strategy and fixed-parameter hooks. A check call resolves the wms_mn document,
 * builds the material detail table with SQL and parses the scanned lpn. It then runs
 * checkStepScanLpnCommon, which validates the lpn stock row against the document's classification
 * options before the after-scan step. A save call releases the lpn, optionally splits it by
 * split_out_qty or select_out_qty, and then writes stock, bs_mn_lpn rows, completion quantities
 * and queue records. One params DataRow is shared and mutated across all steps, so keys set by
 * earlier steps drive later ones.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Both strategy hooks return 6, and getFixParamsByPmnType sets pmn_type 6, which ties the parent's
 * shared flow to this document type.
 */
public class WmsMnCustomByLpnService extends WmsSwhDevByLpnService {

    /**
     * 分类属性 常用分类属性
     */
    private static final String CLS_OPT_PREFIX = "cls_opts_type_";

    /**
     * Key under which the material detail table is stored in result rows; it is also the name
     * passed to PdaUtils.setFirstRowToParams.
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    /**
     * 组合商品扫描容器校验
     */
    public DataRow checkByLpnForThird(DataRow checkParams) {
        // Defaults are written into the caller's checkParams before the copy, so the caller also
        // sees them: user store power and lpn lock checks default to y, the rec check skip
        // defaults to n.
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
        // Everything set from here on goes into this new row and is what the method returns;
        // checkParams keeps only the three defaults above.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        //----------------- 必填参数校验 -----------------

        checkHelper.checkParams(params, new String[]{"org_code", "pmn_code", "is_skip_over", "lpn"}, 3L);

        // 直接跳过后续所有判断 设置标记
        if ("y".equals(params.getString("is_skip_over"))) {
            // is_skip_over is traded for over_flag y. not_allow_split is defaulted to y only when
            // the caller did not send it; the test reads checkParams, whose keys match params at
            // this point.
            params.remove("is_skip_over");
            params.setString("over_flag", "y");
            if (checkParams.notExists("not_allow_split")) {
                params.setString("not_allow_split", "y");
            }
        }
        // Puts store_code and storesub_code in as explicit nulls when absent, so later steps find
        // the keys present rather than missing.
        if (params.notExists("store_code")) {
            params.setNull("store_code");
        }
        if (params.notExists("storesub_code")) {
            params.setNull("storesub_code");
        }

        // show_all y drops the audit_uncmp_qty > 0 filter from the detail query, so fully audited
        // materials still appear. ob_rute defaults to mtrl_code, which gives an empty location
        // join and ordering by material code.
        params.setString("show_all", "y");
        if (params.notExists("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }

        // Must run first: it loads the document and sets mn_code, ref_code and the classification
        // option keys that the detail query and the lpn checks read.
        checkStepSelectPmnCode(params);
        DataTable mtrlDtTable = getWmsMnCustomMtrlDtTable(params);
        if (mtrlDtTable.isNotEmpty()) {
            // The first detail row is handed to params under the table key only when the table has
            // rows; an empty table leaves params untouched.
            PdaUtils.setFirstRowToParams(mtrlDtTable, WMS_MN_MTRL_DT_TABLE, params);
        }
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
        if (params.existsAndNotEmpty("ext_lpn")) {
            checkStepScanExtLpn(params);
        }
        // 为下面解析 扫描容器
        params.setString("lpn_qrcode", params.getString("lpn"));
        // Parses lpn_qrcode and sets scan_lpn_type and scan_lpn, which the branch below and the
        // stock lookup depend on.
        analysisLpnQrcode(params);
        // For scan type 2 the caller must already supply lpn_id, select_out_qty and
        // pack_lpn_out_flag. Setting select_lpn_id is safe here because select_out_qty is present,
        // so checkStepScanLpnCommon does not stop before the after-scan step.
        if (2 == params.getInt("scan_lpn_type")) {
            checkHelper.checkParams(params, new String[]{"lpn_id", "select_out_qty", "pack_lpn_out_flag"}, 3L);
            params.setString("select_lpn_id", params.getString("lpn_id"));
        }
        checkStepScanLpnCommon(params);
        return params;
    }

    /**
     * 组合商品保存
     */
    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        // Unlike the PDA save path, the caller must supply opt_src_type and evt_code;
        // saveByLpnForSeqLpn would otherwise fall back to opt_src_type 17.
        checkHelper.checkParams(params, new String[]{"opt_src_type", "evt_code"}, 3L);
        saveByLpnForSeqLpn(params);
    }


    /**
     * 自动收货的代码按容器单据时使用
     */
    @MasterTransactional
    public void saveRcvByLpnForThird(DataRow params) {
        // Works on a copy so the caller's row is not filled with the save keys below.
        DataRow saveParams = DataRowImpl.create();
        saveParams.addAll(params);
        // The bs_mn_lpn row is looked up from the caller's keys, and its own fields then locate
        // the bs_lpn_stock row.
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        // org_code and pmn_code come from the bs_mn_lpn row, not the caller; pmn_code is taken
        // from its mn_code.
        saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
        saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));

        // Unlike checkStepSelectPmnCode, pmn_type is read from the document rather than forced to
        // 6.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 262145L);
        saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));
        //---------------默认固定入参---------------
        saveParams.setString("evt_code", "EVT_WMS00046");
        // Same fixed values as getFixParamsByPmnType, except pmn_type; evt_code and opt_src_type
        // are replaced just below when the caller passed non-empty values.
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "BS0062");
        saveParams.setInt("opt_src_type", 17);
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        saveParams.setString("is_wrqueue", "y");

        // Starts at n and becomes y only when the over-range strategy value includes element 6,
        // the same element this class returns from its strategy hooks.
        saveParams.setString("is_mp_over_range", "n");
        String allowOverRangeValue = wmsStrategyService.getAllMpOverRangeStrategy(saveParams, null, null);
        if (BsUtils.includeElement(allowOverRangeValue, new Object[]{6})) {
            saveParams.setString("is_mp_over_range", "y");
        }
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        // Receiving quantity is what the mn lpn still holds: lpn_init_qty minus bk_qty, e.g. 100 −
        // 30 = 70.
        saveParams.setNumeric("lpn_qty", bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        saveParams.setString("mn_code", bsMnLpnRow.getString("mn_code"));
        // Runs after mtrl_code and mn_code are set, because the lookup is keyed by them.
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(saveParams);
        addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);
    }


    public void checkStepSelectPmnCode(DataRow params) {
        // pmn_type 6 and the current request user are put into params before the org and wms_mn
        // checks, which read their keys from params.
        params.setInt("pmn_type", 6);
        params.setString("user_code", requestHelper.getUser().getUserCode());
        // 校验组织，该值可能为空或其他组织
        checkHelper.checkData("ims_org", params, 1L);
        // mn_code and ref_code are both set from the document's pmn_code, so the detail query and
        // later checks are bound to this document.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 1311233L);
        params.setString("phase_code", wmsMnRow.getString("phase_code"));
        params.setString("mn_code", wmsMnRow.getString("pmn_code"));
        params.setString("ref_code", wmsMnRow.getString("pmn_code"));
        params.setString("cust_code", getStringOrDefaultBlank(wmsMnRow, "cust_code"));
        params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code"));
        params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code"));
        params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
        //--------------------处理分类属性-----------------------------
        params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
        params.setString("tran_cls_code", getStringOrDefaultBlank(wmsMnRow, "tran_cls_code"));
        // Merges the cls_opts_type_N option keys into params; checkLpnForClsOptsType and
        // setQueryWmsMnBsLpnStockDtConditionSql read them from there.
        DataRow checkOptRow = wmsMnRecommendService.getWmsMnCustomTranClsOptTypeAndValue(params);
        params.addAll(checkOptRow);

        // RC、MSD 分类属性为 yn 时，不做 RC、MSD 校验
        if (StringUtils.equals("yn", DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "2", ""))) {
            params.setString("is_check_rc", "n");
        }
        if (StringUtils.equals("yn", DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "5", ""))) {
            params.setString("is_check_msd", "n");
        }
    }


    /**
     * 获取容器单商品明细
     */
    public DataRow getWmsMnCustomMtrlDt(DataRow params) {
        // filterMtrlDtByUserPower gets the table before it is stored, so any rows it removes are
        // also missing from the result.
        DataTable dataTable = getWmsMnCustomMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        // 按用户执行权限过滤
        filterMtrlDtByUserPower(params, dataTable);
        result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
        return result;
    }

    public DataTable getWmsMnCustomMtrlDtTable(DataRow params) {
        // Only mtrl_code and storeloc_code produce a tmp_loc CTE; ob_rute also picks the ordering
        // column.
        boolean isObRuteByMtrl = "mtrl_code".equals(params.getString("ob_rute"));
        boolean isObRuteByStoreloc = "storeloc_code".equals(params.getString("ob_rute"));
        // Missing or empty show_all counts as n, which hides rows whose audit_uncmp_qty is not
        // above zero.
        String showAll = params.notExistsOrIsEmpty("show_all") ? "n" : params.getString("show_all");
        StringBuilder query = new StringBuilder();
        // tmp_mn sums plan, completed and uncompleted quantities per material of the document;
        // audit_cmp_qty becomes bl_qty.
        query.append("with tmp_mn as ( \n");
        query.append("select a.mtrl_code,b.mtrl_name,b.mtrl_desc, \n");
        query.append("sum(a.tn_qty) tn_qty,sum(a.audit_cmp_qty) bl_qty ,sum(a.audit_uncmp_qty) audit_uncmp_qty \n");
        query.append("from bs_mn_mtrl a \n");
        query.append("inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n");
        query.append("where a.org_code =:org_code and a.mn_code =:mn_code \n");
        // mg_type defaults to 1, which lists only mg_type 1 materials; any other value lists every
        // material whose mg_type is not 1.
        if (1 == DataRowUtils.getNumericOrDef(params, "mg_type", BigDecimal.valueOf(1L)).intValue()) {
            query.append("and b.mg_type = 1 \n");
        } else {
            query.append("and b.mg_type <> 1 \n");
        }
        // 只取 tn_qty 大于 0 的物料
        query.append("and a.tn_qty > 0 \n");
        query.append("group by a.mtrl_code,b.mtrl_name,b.mtrl_desc \n");
        query.append("), \n");
        if (isObRuteByMtrl) {
            // An always-empty tmp_loc with the same columns keeps the later left join valid, so
            // storeloc_code comes out null in every row.
            query.append("tmp_loc as ( \n");
            query.append("select null mtrl_code,null storeloc_code \n");
            query.append("from bs_mn_mtrl \n");
            query.append("where 1=0 \n");
            query.append(") \n");
        }
        // 按储位拣货时取建议储位
        if (isObRuteByStoreloc) {
            // Suggests one location per material, the highest storeloc_code among stock rows that
            // pass the stat, quantity and lock filters below.
            query.append("tmp_loc as (\n");
            query.append("select mtrl_code,max(storeloc_code) storeloc_code\n");
            query.append("from bs_lpn_stock a \n");
            query.append("where a.org_code=:org_code \n");
            query.append("and exists(select 1 from tmp_mn x where a.mtrl_code=x.mtrl_code) \n");
            query.append("and loc_stat=1 \n");
            query.append("and qlty_stat in(2,3) \n");
            query.append("and lpn_qty>0 \n");
            query.append("and lpn_lock_type=0 \n");
            query.append("and storeloc_code is not null \n");
            // With store_code given, the search is limited to that store; otherwise it covers
            // every store linked to the document in bs_mn_store.
            if (params.existsAndNotEmpty("store_code")) {
                query.append("and a.store_code=:store_code \n");
            } else {
                query.append("and exists(select 1 from bs_mn_store x where a.org_code=x.org_code and a.store_code=x.store_code and x.mn_code =:mn_code) \n");
            }
            query.append("group by mtrl_code \n");
            query.append(") \n");
        }

        // Output rows are main materials (is_main y, main_code = mtrl_code) with null sku_code and
        // lotno; mn_qty and tn_qty_s both carry tn_qty and out_qty carries bl_qty.
        query.append("select null sku_code,null lotno,mtrl_code,mtrl_code main_code,'y' is_main,tn_qty mn_qty,tn_qty tn_qty_s,mtrl_name,mtrl_desc,re_qty sub_qty,over_qty,storeloc_code,bl_qty out_qty from (");
        query.append("select a.*,b.storeloc_code, \n");
        // Remaining and excess are clamped at zero: tn 10, bl 4 gives re_qty 6, over_qty 0; tn 10,
        // bl 12 gives re_qty 0, over_qty 2.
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
        query.append(") a\n");
        // The named parameters :org_code, :mn_code and, for the storeloc route, :store_code are
        // bound from params.
        DataTable result = masterDaoHelper.select(query.toString(), params);
        // wmsGetMtrlMpTableDataApi is given the queried table before it is returned, so any rows
        // or columns it adds reach every caller.
        wmsGetMtrlMpTableDataApi(params, result);
        return result;
    }


    public void checkStepSelectMtrlTable(DataRow params) {
        // ref_code follows mn_code so checkStepSelectMtrlTableCommon works against the selected
        // document.
        params.setString("ref_code", params.getString("mn_code"));
        DataTable mtrlDtTable = getWmsMnCustomMtrlDtTable(params);
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
    }

    public void checkStepScanLpn(DataRow params) {
        // scan_lpn_type 2 takes the pack-lpn path, which saves or asks the client to confirm
        // instead of running the common scan checks here.
        analysisLpnQrcode(params);
        if (2 == params.getInt("scan_lpn_type")) {
            checkStepScanLpnForPackLpn(params);
            return;
        }
        checkStepScanLpnCommon(params);
    }

    public void checkStepSelectLpnStockTable(DataRow params) {
        // Only the first row of the chosen stock table is used. Setting select_lpn_id makes
        // checkStepScanLpnCommon wait for select_out_qty before the after-scan step.
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        params.setString("select_lpn_id", selectRow.getString("lpn_id"));
        params.setString("lpn_id", selectRow.getString("lpn_id"));
        checkStepScanLpnCommon(params);
    }

    public void checkStepScanLpnCommon(DataRow params) {
        // Order matters: the stock validations fill mtrl_code, lpn_id and old_lpn_qty before the
        // custom hook, and the hook may add temporary keys for the after-scan step.
        checkStepScanLpnForSeqLpn(params);
        // 自定义拓展 扫描容器后操作，可存放一些临时数据到params中。
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForMnApi(params));
        // 已选择容器但未选择数量时，等选择数量后再执行
        if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
            // Stops after validation when an lpn was chosen but no quantity yet; a later call that
            // carries select_out_qty reaches the after-scan step.
            return;
        }
        // 扫描容器后操作
        checkStepScanLpnAfter(params);
    }

    private void checkStepScanLpnForPackLpn(DataRow params) {
        DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);
        // Only when every lpn in the pack is a sequence lpn does the scan turn into a save or a
        // confirmation; otherwise the method returns with nothing more set.
        if (isAllSeqLpn(params)) {
            // 传值且不为n时直接保存，否则需客户端确认
            if (!params.notExistsOrIsEmpty("pack_lpn_out_flag") && !"n".equals(params.getString("pack_lpn_out_flag"))) {
                params.setObject("bs_lpn_stock_table", lpnStockTable);
                params.setString("is_save", "y");
            } else {
                // Without a confirmation the scan is interrupted by a client confirm request keyed
                // pack_lpn_out_flag, with the scanned lpn in wms.msg.0954.
                throw new ClientConfirmException("pack_lpn_out_flag", messageHelper.getAsFormat("wms.msg.0954", params.getString("scan_lpn")));
            }
        }
    }

    /**
     * 扫描序列容器校验
     *
     * @param params
     */
    private void checkStepScanLpnForSeqLpn(DataRow params) {
        // A separate check row is built so the check_type flags and lpn filters do not leak into
        // params.
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        }
        // The first set of check flags is applied; addValidationForBsLpnStock may add more
        // conditions to the same row.
        lpnStockCheckDataRow.setLong("check_type", 1212171265L);
        addValidationForBsLpnStock(params, lpnStockCheckDataRow);
        // The stock lookup uses scan_lpn, as parsed by analysisLpnQrcode, in place of the raw lpn
        // value set above.
        lpnStockCheckDataRow.setString("lpn", params.getString("scan_lpn"));
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        // old_lpn_qty keeps the stock quantity before the overrides below. saveByLpnForSeqLpn uses
        // it as the full outbound quantity and as the limit for select_out_qty.
        params.setNumeric("old_lpn_qty", lpnStockRow.getNumeric("lpn_qty"));

        params.setString("old_lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        // The second lock check reuses the same check row with other flags. It runs only when the
        // tower and light-shelf lock check returns false and is_check_lpn_lock_type is y or
        // absent.
        if (!checkTowerAndLightShelfLockData(params) && "y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            lpnStockCheckDataRow.setLong("check_type", 8589934593L);
            bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        }
        checkIsInMnStore(params, lpnStockRow);
        checkStoreCodeAndStoresubCode(params, lpnStockRow);
        // 使用选择数量覆盖
        if (params.exists("select_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }
        // 使用拆分数量覆盖
        if (params.exists("split_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
        }
        // Check type 0 lets a missing material come back null or empty; that case is turned into
        // wms.msg.0918 with the lpn, material and org.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0L);

        if (mtrlRow == null || mtrlRow.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")));
        }

        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            checkTsLockData(lpnStockRow);
        }
        checkLpnForClsOptsType(params, lpnStockRow);
        checkErpLotnoData(params, lpnStockRow);
        checkExtLpnAndLpnRalation(params, lpnStockRow);
        checkMnMtrlExists(params, lpnStockRow);
        // The plan lines are looked up by the mtrl_code taken from the stock row above, and the
        // sku and lotno check runs against them.
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
        checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);
        checkLpnByMnRecommendValid(params, lpnStockRow);
    }


    /**
     * 按分类属性校验容器
     */
    public void checkLpnForClsOptsType(DataRow params, DataRow lpnStockRow) {
        // Copies non-blank scan_lpn_type and scan_lpn onto the stock row before any message is
        // built from it.
        BsUtils.copyNotBlankValue(params, lpnStockRow, new String[]{"scan_lpn_type", "scan_lpn"});
        DataRow checkOptRow = wmsMnRecommendService.getWmsMnCustomTranClsOptTypeAndValue(params);
        params.addAll(checkOptRow);
        // 供应商校验
        String checkSup = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "7", "n");
        if ("y".equals(checkSup) && !StringUtils.equals(params.getString("sup_code"), lpnStockRow.getString("sup_code"))) {
            String msg = messageHelper.getAsFormat("wms.msg.0747", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow));
            if (lpnStockRow.existsAndNotEmpty("sup_code")) {
                msg = messageHelper.getAsFormat("wms.msg.0748", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sup_code"));
            }
            throw new BusinessException(msg);
        }
        // 客户校验
        String checkCust = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "6", "n");
        if ("y".equals(checkCust) && !StringUtils.equals(params.getString("cust_code"), lpnStockRow.getString("cust_code"))) {
            String msg = messageHelper.getAsFormat("wms.msg.0756", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow));
            if (lpnStockRow.existsAndNotEmpty("cust_code")) {
                msg = messageHelper.getAsFormat("wms.msg.0774", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("cust_code"));
            }
            throw new BusinessException(msg);
        }
        // 质量状态
        int checkQltyStat = 2;
        // Option 1 replaces the required quality status only when it parses as an integer;
        // otherwise status 2 stays required.
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "1")) {
            String val = params.getString(CLS_OPT_PREFIX + "1");
            if (CoreUtils.isInteger(val)) {
                checkQltyStat = Integer.parseInt(val);
            }
        }
        String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt",
                getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow),
                messageHelper.getColumn("qlty_stat"), columnMapHelper.getColumnValueName("qlty_stat", lpnStockRow.getInt("qlty_stat")));
        int stockQltyStat = lpnStockRow.getInt("qlty_stat");
        // Option value 4 accepts any status except 1; any other value needs an exact match, e.g.
        // option 3 against stock status 2 fails.
        if (4 == checkQltyStat) {
            BusinessAssertion.isFalse(1 == stockQltyStat, errorMsg);
        } else {
            BusinessAssertion.isTrue(checkQltyStat == stockQltyStat, errorMsg);
        }
        // 是否报废
        String checkSrap = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "3", "n");
        if (!StringUtils.equals(checkSrap, "yn")) {
            if (!StringUtils.equals(checkSrap, lpnStockRow.getString("is_scrap"))) {
                String msg = messageHelper.getAsFormat("bs.msg.0477", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow));
                if ("n".equals(checkSrap)) {
                    msg = messageHelper.getAsFormat("bs.msg.0478", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow));
                }
                throw new BusinessException(msg);
            }
        }
        // 是否过期
        String checkOverdue = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "4", "n");
        if (!StringUtils.equals(checkOverdue, "yn")) {
            Date currentDate = masterDaoHelper.getServerDateTime();
            if (checkOverdue.equals("n")) {
                if (lpnStockRow.existsAndNotEmpty("exp_date") && DateTimeUtils.less(lpnStockRow.getDate("exp_date"), currentDate)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0481", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
                }
            } else if (lpnStockRow.notExistsOrIsEmpty("exp_date") || DateTimeUtils.greater(lpnStockRow.getDate("exp_date"), currentDate)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0482", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
            }
        }
        // 是否rc
        String checkRc = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "2", "n");
        // Option 2, defaulting to n: n rejects an lpn flagged is_rc y or one with a partial RC
        // code. Other non-yn values need either of these and then set is_rc y. yn only copies RC
        // data into params.
        if (!StringUtils.equals(checkRc, "yn")) {
            // bsGetLpnPartRcCode takes keys prefixed with a; lpn, customer, product and document
            // codes fall back to blank defaults.
            DataRow rcCheckParams = DataRowImpl.create();
            rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
            rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
            rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
            rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
            rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
            rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "pmn_code"));
            DataRow partRcRow = bsRcService.bsGetLpnPartRcCode(rcCheckParams);
            String isRc = lpnStockRow.getString("is_rc");
            if ("n".equals(checkRc)) {
                if ("y".equals(isRc)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0480", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
                } else if (partRcRow != null && partRcRow.existsAndNotEmpty("rc_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0287", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), partRcRow.getString("rc_code")));
                }
            } else {
                if ("n".equals(isRc) && partRcRow.notExistsOrIsEmpty("rc_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0479", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
                }
                params.setString("is_rc", "y");
            }
        } else {
            setRcDataInParams(params, lpnStockRow);
        }
        // MSD 校验
        String checkMsd = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "5", "n");
        // Option 5: n asks the MSD service to check this lpn for expiry. Other non-yn values fetch
        // the expired lpns for this material and require this lpn_id to be among them.
        if (!StringUtils.equals(checkMsd, "yn")) {
            if ("n".equals(checkMsd)) {
                // 校验是否过期
                DataRow checkMsdParams = BsUtils.addColumnCodePrefixA(lpnStockRow, new String[]{"org_code", "lpn_id"});
                wmsMsdManageService.wmsCheckLpnIsMsdOverDue(checkMsdParams);
            } else {
                // 校验是否已过期
                DataRow checkMsdParams = DataRowImpl.create();
                checkMsdParams.setString("aorg_code", lpnStockRow.getString("org_code"));
                checkMsdParams.setObject("amtrl_codes", Collections.singletonList(lpnStockRow.getString("mtrl_code")));
                checkMsdParams.setString("a_get_over_flg", "y");
                DataTable result = wmsMsdManageService.wmsGetMsdOverDueLpnDataSet(checkMsdParams);
                boolean existFlag = result.stream().anyMatch(a -> a.getString("lpn_id").equals(lpnStockRow.getString("lpn_id")));
                if (!existFlag) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0254", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
                }
            }
        }
    }

    @MasterTransactional
    public void saveByLpnForPackLpn(DataRow params) {
        DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
        // Rows are saved in the order returned by orderByBulkAndFifoForPackLpnStockData.
        List<DataRow> bulkList = bsLpnStockService.orderByBulkAndFifoForPackLpnStockData(lpnStockTable, params);
        // index is 1-based, so last_index y is set on the final row; with 3 rows it is set on the
        // third pass and stays set afterwards.
        int index = 1;
        for (DataRow row : bulkList) {
            if (index == bulkList.size()) {
                params.setString("last_index", "y");
            }
            index++;
            // Every row is re-validated and saved with the same params, so keys written while
            // saving one row are still present for the next.
            params.setString("lpn_id", row.getString("lpn_id"));
            params.setString("lpn", row.getString("lpn"));
            checkStepScanLpnCommon(params);
            saveByLpnForSeqLpn(params);
        }
        // 都走完之后 删除 防止影响其他步骤
        params.remove("bs_lpn_stock_table");
        params.remove("light_off_lpn_id");
        params.remove("light_off_storeloc_code");
        params.remove("light_off_store_code");
    }

    public void checkBeforeSaveForSeqLpn(DataRow params) {
        // Same step order as the scan flow: document first, then the optional external lpn, then
        // the lpn checks, so the save runs on freshly validated params.
        checkStepSelectPmnCode(params);
        if (params.existsAndNotEmpty("ext_lpn")) {
            checkStepScanExtLpn(params);
        }
        checkStepScanLpnCommon(params);
    }

    /**
     * 序列容器保存，按拆分数量或选择数量拆分容器后出库
     *
     * @param params
     */
    @MasterTransactional
    public void saveByLpnForSeqLpn(DataRow params) {
        // Read before any change, then stored as old_opt_times when the operation flag is saved at
        // the end.
        long oldOptTimes = getMtrlOptFgOptTimes(params);
        DataRow comParams = DataRowImpl.create();
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        // The lpn is released from the dynamic ts before its stock row is read and possibly split.
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

        // The stock row is read before any split, so the light_off keys record the original lpn's
        // location.
        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);

        // 自动处理 MSD 物料
        autoOperateMsdMtrl(params, oldBsLpnStockRow);

        params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
        params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
        params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));

        if (params.notExistsOrIsEmpty("opt_src_type")) {
            params.setInt("opt_src_type", 17);
        }
        // Without split or select quantities the whole lpn goes out: the scanned lpn_id with
        // old_lpn_qty.
        String finalLpnId = params.getString("lpn_id");
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        if (params.existsAndNotNull("split_out_qty")) {
            finalOutQty = params.getNumeric("split_out_qty");
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);
        }
        // A select quantity is used only when there is no split quantity and it does not exceed
        // old_lpn_qty: old 10 and select 4 splits off 4, while select 12 leaves the whole 10 going
        // out.
        if (!params.existsAndNotNull("split_out_qty") && params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);
        }
        DataRow saveParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code", "phase_code", "sel_sku_code", "sel_lotno", "pmn_type", "pmn_code", "max_need_qty", "last_index", "scan_lpn", "is_all_seq_lpn"});
        this.setPdaDataToSaveParams(params, saveParams);

        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 1L);

        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("lpn_id", finalLpnId);
        // Reloaded for finalLpnId, which after a split is the lpn returned by saveBySplitLpn, not
        // the scanned one.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // When the id changed, old_lpn_id and old_lpn_qty are replaced with the split lpn's id and
        // quantity.
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }
        saveParams.setNumeric("lpn_qty", finalOutQty);
        params.setNumeric("final_lpn_qty", finalOutQty);

        //保存时固定入参
        saveParams.addAll(getFixParamsByPmnType());

        // Caller values for evt_code and opt_src_type override the fixed params added just above.
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        // Queue writing is switched off only for documents whose rcv_type is 2.
        saveParams.setString("is_wrqueue", wmsMnRow.getInt("rcv_type") == 2
                ? "n" : "y");

        // 设置质检出库属性
        setIsOutQcAttr(saveParams);

        //是否允许退货
        String isAllowBack = "n";
        // Returns are allowed, and over-plan outbound below, only when the strategy value includes
        // element 6.
        String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
        if (BsUtils.includeElement(allowBackMtrlRangeValue, new Object[]{6})) {
            isAllowBack = "y";
        }
        saveParams.setString("is_allow_back", isAllowBack);
        //是否允许超计划出库
        saveParams.setString("is_mp_over_range", "n");
        String isMpOverRange = "n";
        String allowOverRangeValue = wmsStrategyService.getAllMpOverRangeStrategy(saveParams, null, null);
        if (BsUtils.includeElement(allowOverRangeValue, new Object[]{6})) {
            isMpOverRange = "y";
        }
        saveParams.setString("is_mp_over_range", isMpOverRange);
        // 更新容器库存及容器树
        updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);

        // 新增 bs_mn_lpn 数据
        DataRow bsMnLpnRow = addBsMnLpnDto(saveParams, bsLpnStockRow);

        // Uses params, not saveParams, so RC values set during checkLpnForClsOptsType, such as
        // is_rc, reach the RC lpn list.
        addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);

        addBsMnSnTreeList(bsMnLpnRow);

        // 更新单据物料完成数量
        updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);

        updateWmsMnDto(saveParams);

        // 回显最终扫描容器
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
        // The not_success_row value in saveParams is passed back to the caller.
        params.setObject("not_success_row", saveParams.getObject("not_success_row"));

        // Flags the material as fully picked only when this outbound covers max_need_qty: need 10,
        // out 4 gives n; need 4, out 4 gives y.
        if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {

            params.setObject("cur_mtrl_mp_stat", "n");
        } else {
            params.setObject("cur_mtrl_mp_stat", "y");
        }

        // Stock values from the lpn that went out, possibly the split one, feed the queue and log
        // write below.
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"max_over_need_qty"});
        // 写队列、物料流水及日志
        addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
        // 自定义拓展
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForMnApi(saveParams));
        // 保存物料操作标记
        saveParams.setLong("old_opt_times", oldOptTimes);
        // Saved after the queue, log and custom hook, with the opt times read at the start.
        saveBsMtrlOptFgDto(saveParams);
        // The material is read only for the echo fields returned to the caller in params.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);

        // 保存回显信息
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
    }

    //------------------------下面是重写父类的方法------------------------


    @Override
    protected int getBsp159StrategyIncludeElement() {
        // Strategy element used by the parent's bsp159 check for this document type.
        return 6;
    }

    @Override
    protected int getBsp160StrategyIncludeElement() {
        // Strategy element used by the parent's bsp160 check for this document type.
        return 6;
    }

    /**
     * Builds the stock filter for this document's lpn search from the classification options.
     * Option 1 values 3 or 4 and options 3 and 4 with y pick other flags; yn puts 0 in that slot
     * instead.
     */
    @Override
    protected String setQueryWmsMnBsLpnStockDtConditionSql(DataRow params) {
        //--------------------处理分类属性-----------------------------
        DataRow checkOptRow = wmsMnRecommendService.getWmsMnCustomTranClsOptTypeAndValue(params);
        params.addAll(checkOptRow);
        long checkQltyStat = 262144L;
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "1")) {
            String stat = params.getString(CLS_OPT_PREFIX + "1");
            if (StringUtils.equals(String.valueOf(3), stat)) {
                checkQltyStat = 1048576L;
            }
            if (StringUtils.equals(String.valueOf(4), stat)) {
                checkQltyStat = 131072L;
            }
        }
        long checkOverdue = 274877906944L;
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "4")) {
            String clsOver = params.getString(CLS_OPT_PREFIX + "4");
            if ("y".equals(clsOver)) {
                checkOverdue = 549755813888L;
            }
            if (StringUtils.equals("yn", clsOver)) {
                checkOverdue = 0;
            }
        }
        long checkSrap = 536870912L;
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "3")) {
            String clsOver = params.getString(CLS_OPT_PREFIX + "3");
            if ("y".equals(clsOver)) {
                checkSrap = 268435456L;
            }
            if (StringUtils.equals("yn", clsOver)) {
                checkSrap = 0;
            }
        }
        // The fixed flags and the three chosen above go to getConditionSql in one array; the
        // supplier and customer clauses are appended to its result.
        StringBuilder conditionSql = new StringBuilder(bsLpnStockService.getConditionSql("bs_lpn_stock", new Long[]{1024L, 4194304L, 16384L, checkQltyStat, checkSrap, checkOverdue, 8589934592L}));
        // 供应商校验
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "7")) {
            String checkSup = params.getString(CLS_OPT_PREFIX + "7");
            if (checkSup.equals("y")) {
                // With option 7 y, an empty sup_code matches only stock whose sup_code is null;
                // otherwise it must equal :sup_code.
                checkHelper.checkParams(params, "sup_code", 1L);
                if (params.existsAndNotEmpty("sup_code")) {
                    conditionSql.append(" and bs_lpn_stock.sup_code =:sup_code \n");
                } else {
                    conditionSql.append(" and bs_lpn_stock.sup_code is null \n");
                }
            }
        }
        // 客户校验
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "6")) {
            String checkSup = params.getString(CLS_OPT_PREFIX + "6");
            if (checkSup.equals("y")) {
                // Option 6 works like option 7 for cust_code, with the value bound as :cust_code.
                checkHelper.checkParams(params, "cust_code", 1L);
                if (params.existsAndNotEmpty("cust_code")) {
                    conditionSql.append(" and bs_lpn_stock.cust_code =:cust_code \n");
                } else {
                    conditionSql.append(" and bs_lpn_stock.cust_code is null \n");
                }
            }
        }
        return conditionSql.toString();
    }

    /**
     * Fixed save values for pmn_type 6, added in saveByLpnForSeqLpn before the caller's evt_code
     * and opt_src_type overrides.
     */
    @Override
    protected DataRow getFixParamsByPmnType() {
        DataRow fixParams = DataRowImpl.create();
        fixParams.setInt("pmn_type", 6);
        fixParams.setString("evt_code", "EVT_WMS00046");
        fixParams.setInt("doc_src_type", 1);
        fixParams.setInt("mn_src_type", 1);
        fixParams.setString("trx_type", "BS0062");
        fixParams.setInt("opt_src_type", 17);
        return fixParams;
    }
}
