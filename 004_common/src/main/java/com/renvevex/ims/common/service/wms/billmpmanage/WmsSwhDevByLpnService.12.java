package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSwhDevByLpnService extends BaseService {

    @Autowired
    protected BsLpnStockService bsLpnStockService;

    @Autowired
    protected BsService bsService;

    @Autowired
    protected WmsStrategyService wmsStrategyService;

    @Autowired
    protected WmsMsdManageService wmsMsdManageService;

    @Autowired
    protected WmsSwhDevService wmsSwhDevService;

    /**
     * is_msd is copied before any early return, so the save row always carries it. Only mg_type 1
     * materials are unpacked here.
     */
    protected void autoOperateMsdMtrl(DataRow saveDataRow, DataRow lpnStockRow) {
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        saveDataRow.setString("is_msd", bsMtrl.getString("is_msd"));
        if ("n".equals(bsMtrl.getString("is_msd"))) {
            return;
        }
        if (1 != bsMtrl.getInt("mg_type")) {
            return;
        }
        // msd_stat 为 4 时直接处理拆封
        if (4 == lpnStockRow.getInt("msd_stat")) {
            DataRow operateDataRow = DataRowImpl.create();
            operateDataRow.setString("org_code", lpnStockRow.getString("org_code"));
            operateDataRow.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            wmsMsdManageService.checkDisposePackOrThc(operateDataRow);
            wmsMsdManageService.disposePackOrThc(operateDataRow);
            return;
        }
        if (saveDataRow.notExistsOrIsEmpty("phase_code")) {
            return;
        }
        String wmsp0035 = this.wmsStrategyService.getPhasePrmMsdAutoPartStrategy(saveDataRow, null, null);
        // Auto-unpack needs strategy element 1 and msd_stat 0 or 3.
        boolean isAutoUnPack = BsUtils.includeElement(wmsp0035, 1)
                && (0 == lpnStockRow.getInt("msd_stat") || 3 == lpnStockRow.getInt("msd_stat"));
        if (isAutoUnPack) {
            DataRow operateDataRow = DataRowImpl.create();
            operateDataRow.setString("org_code", lpnStockRow.getString("org_code"));
            operateDataRow.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            wmsMsdManageService.checkDisposePackOrThc(operateDataRow);
            wmsMsdManageService.disposePackOrThc(operateDataRow);
        }
    }

    /**
     * 查询智能中心仓进度
     */
    public DataRow getSmartCenterStoreProcess(DataRow params) {
        DataRow rslt = DataRowImpl.create();
        // is_del and swh_dmd_type are written into the caller's params, so
        // getLockSwhDevCodeByRefCode also sees them. Type 5 selects smart centre store queue rows.
        params.setObject("is_del", "n");
        params.setObject("swh_dmd_type", 5);
        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("select queue_status,is_del \n");
        sqlbuf.append("from wms_swh_queue\n");
        sqlbuf.append("where swh_dev_code =:smart_center_store_code\n");
        sqlbuf.append("and ref_code =:ref_code and swh_dmd_type =:swh_dmd_type\n");
        sqlbuf.append("and swh_lotno =:swh_lotno and org_code =:org_code \n");
        DataTable bsCqueueDataTable = masterDaoHelper.select(sqlbuf.toString(), params);
        if (bsCqueueDataTable.isEmpty()) {
            rslt.setInt("count", 0);
            rslt.setInt("to_do", 0);
            rslt.setInt("success", 0);
            rslt.setInt("fail", 0);
            rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
            return rslt;
        }

        int toDoCount = 0;
        int successCount = 0;
        int failCount = 0;
        // Deleted rows count as failures whatever their status. Status 3 is success, 0–2 are
        // pending, and anything else fails, so count is to_do + success + fail.
        for (DataRowImpl row : (List<DataRowImpl>) (List) bsCqueueDataTable.getRows()) {
            if ("y".equals(row.getString("is_del"))) {
                failCount++;
                continue;
            }
            boolean isTodo = 0 == row.getInt("queue_status")
                    || 1 == row.getInt("queue_status")
                    || 2 == row.getInt("queue_status");
            if (3 == row.getInt("queue_status")) {
                successCount++;
            } else if (isTodo) {
                toDoCount++;
            } else {
                failCount++;
            }
        }
        rslt.setInt("count", bsCqueueDataTable.size());
        rslt.setInt("to_do", toDoCount);
        rslt.setInt("success", successCount);
        rslt.setInt("fail", failCount);
        // Lock codes are returned only once nothing is pending, as in the empty case.
        if (toDoCount == 0) {
             rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
        }
        return rslt;
    }

    /**
     * 查询立体仓进度
     */
    public DataRow getTowerProcess(DataRow params) {
        DataRow rslt = DataRowImpl.create();
        params.setObject("is_del", "n");
        // Type 0 selects tower queue rows.
        params.setObject("swh_dmd_type", 0);
        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("select queue_status,is_del \n");
        sqlbuf.append("from wms_swh_queue\n");
        sqlbuf.append("where swh_dev_code =:tower_code\n");
        sqlbuf.append("and ref_code =:ref_code and swh_dmd_type =:swh_dmd_type\n");
        sqlbuf.append("and swh_lotno =:swh_lotno and org_code =:org_code \n");
        DataTable bsCqueueDataTable = masterDaoHelper.select(sqlbuf.toString(), params);
        if (bsCqueueDataTable.isEmpty()) {
            rslt.setInt("count", 0);
            rslt.setInt("to_do", 0);
            rslt.setInt("success", 0);
            rslt.setInt("fail", 0);
            rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
            return rslt;
        }

        int toDoCount = 0;
        int successCount = 0;
        int failCount = 0;
        for (DataRowImpl row : (List<DataRowImpl>) (List) bsCqueueDataTable.getRows()) {
            if ("y".equals(row.getString("is_del"))) {
                failCount++;
                continue;
            }
            boolean isTodo = 0 == row.getInt("queue_status")
                    || 1 == row.getInt("queue_status")
                    || 2 == row.getInt("queue_status");
            if (3 == row.getInt("queue_status")) {
                successCount++;
            } else if (isTodo) {
                toDoCount++;
            } else {
                failCount++;
            }
        }
        rslt.setInt("count", bsCqueueDataTable.size());
        rslt.setInt("to_do", toDoCount);
        rslt.setInt("success", successCount);
        rslt.setInt("fail", failCount);
        // Lock codes are returned only once nothing is pending, as in the empty case.
        if (toDoCount == 0) {
            rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
        }
        return rslt;
    }

    /**
     *  查询投入滑道进度
     */
    public DataRow getInductShelfProcess(DataRow params) {
        if (params.notExistsOrIsEmpty("induct_shelf_code")) {
            // A blank induct_shelf_code widens the query to every device for the document.
            return getInductShelfProcess(params, "");
        }
        return getInductShelfProcess(params, params.getString("induct_shelf_code"));
    }

    private DataRow getInductShelfProcess(DataRow params, String temp) {
        DataRow rslt = DataRowImpl.create();
        params.setObject("is_del", "n");
        // Type 4 selects induct shelf queue rows.
        params.setObject("swh_dmd_type", 4);
        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("select queue_status,is_del \n");
        sqlbuf.append("from wms_swh_queue\n");
        sqlbuf.append("where ref_code =:ref_code\n");
        if (StringUtils.isNotBlank(temp)) {
            sqlbuf.append("and swh_dev_code =:induct_shelf_code\n");
        }
        sqlbuf.append("and swh_dmd_type =:swh_dmd_type\n");
        sqlbuf.append("and swh_lotno =:swh_lotno and org_code =:org_code \n");
        DataTable bsCqueueDataTable = masterDaoHelper.select(sqlbuf.toString(), params);
        if (bsCqueueDataTable.isEmpty()) {
            rslt.setInt("count", 0);
            rslt.setInt("to_do", 0);
            rslt.setInt("success", 0);
            rslt.setInt("fail", 0);
            rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
            return rslt;
        }

        int toDoCount = 0;
        int successCount = 0;
        int failCount = 0;
        for (DataRowImpl row : (List<DataRowImpl>) (List) bsCqueueDataTable.getRows()) {
            if ("y".equals(row.getString("is_del"))) {
                failCount++;
                continue;
            }
            boolean isTodo = 0 == row.getInt("queue_status")
                    || 1 == row.getInt("queue_status")
                    || 2 == row.getInt("queue_status");
            if (3 == row.getInt("queue_status")) {
                successCount++;
            } else if (isTodo) {
                toDoCount++;
            } else {
                failCount++;
            }
        }
        rslt.setInt("count", bsCqueueDataTable.size());
        rslt.setInt("to_do", toDoCount);
        rslt.setInt("success", successCount);
        rslt.setInt("fail", failCount);
        // Without a specific shelf, lock codes are always returned, even while rows are pending.
        if (toDoCount == 0 || StringUtils.isBlank(temp)) {
            rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
        }
        return rslt;
    }

    /**
     * 检验单据中是否存在LPN对应的物料
     */
    public void checkStepScanLpnBlind(DataRow params) {
        // 检验LPN属性是否存在
        DataRow bsLpnStock = checkStepScanLpnBlindBase(params);
        if (bsLpnStock == null) {
            return;
        }
        // 获得Lpn实体内容
        DataRow lpnStockRow = bsLpnStock.getObject("lpn_stock_row",DataRow.class);
        String mainCode = lpnStockRow.getString("mtrl_code");

        // 获得选择的单据行
        DataRow selectTableRow = this.getSelectTableRow(params);
        if (selectTableRow.existsAndNotEmpty("main_code")) {
            mainCode = selectTableRow.getString("main_code");
        }

        // 检验物料是否在单据中存在
        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("select bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code,bs_mn_opts.lotno ,bs_mn_opts.sku_code\n");
        sqlbuf.append("from bs_mn_mtrl\n");
        sqlbuf.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        sqlbuf.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mn_code and bs_mn_mtrl.mtrl_code =:mtrl_code\n");
        DataTable bsMnMtrlTable = this.masterDaoHelper.select(sqlbuf.toString(), bsLpnStock);
        if (bsMnMtrlTable.isEmpty()) {
            this.throwMtrlNotExistsInMnException(params, lpnStockRow);
        }

        // The appended filters extend the WHERE clause of the query that just ran, so this second
        // query is the first one narrowed to the LPN's SKU and lot number. It has to stay after
        // the first select. If neither key is filled, both queries are identical.
        if (bsLpnStock.existsAndNotEmpty("sku_code")) {
            sqlbuf.append("and bs_mn_opts.sku_code =:sku_code\n");
        }
        if (bsLpnStock.existsAndNotEmpty("lotno")) {
            sqlbuf.append("and bs_mn_opts.lotno =:lotno\n");
        }
        DataTable bsMnOptsDataTable = this.masterDaoHelper.select(sqlbuf.toString(), bsLpnStock);
        final String compareMainCode = mainCode;
        DataRow destMnMtrl = DataRowImpl.create();
        if (bsMnOptsDataTable.isEmpty()) {
            // Prefers a document line whose main_code matches the selected row's main_code,
            // otherwise takes the first row. get(0) relies on the emptiness check above having
            // handled an empty table.
            destMnMtrl = (DataRow) bsMnMtrlTable.stream().filter(row -> row.getString("main_code").equals(compareMainCode)).findAny().orElse((DataRowImpl) bsMnMtrlTable.get(0));
            // No line matches the LPN's SKU or lot number, so any previous selection is cleared
            // rather than left stale.
            params.setNull("sel_sku_code", "sel_lotno");
        } else {
            // 加上SKU和批号的筛选
            destMnMtrl = (DataRow) bsMnOptsDataTable.stream().filter(row -> row.getString("main_code").equals(compareMainCode)).findAny().orElse((DataRowImpl) bsMnOptsDataTable.get(0));
            params.setString("sel_sku_code", bsLpnStock.getString("sku_code"));
            params.setString("sel_lotno", bsLpnStock.getString("lotno"));
        }

        // The chosen document line replaces mtrl_code and main_code in params before the existence
        // check. Messages then name this material, while the check queries the LPN's own
        // mtrl_code.
        params.setString("mtrl_code", destMnMtrl.getString("mtrl_code"));
        params.setString("main_code", destMnMtrl.getString("main_code"));
        this.checkMnMtrlExists(params, lpnStockRow);
    }

    protected void checkMnMtrlExists(DataRow params, DataRow bsLpnStock) {
        DataRow bsMtrl = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, bsMtrl, "mn_code");
        BsUtils.copyNotBlankValue(bsLpnStock, bsMtrl, "org_code", "mtrl_code");
        String sql = "select 1 from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code";
        if (!this.masterDaoHelper.hasData(sql, bsMtrl)) {
            this.throwMtrlNotExistsInMnException(params, bsLpnStock);
        } else {
            sql = "select tn_qty,tn_qty_s from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code";
            DataTable bsMnMtrl = this.masterDaoHelper.select(sql, bsMtrl);

            boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
            // 票据中的数量应大于0
            boolean isValidMtrlQty = bsMnMtrl.stream().anyMatch(row -> NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO));
            // 点料时不判票面数量
            if (!isValidMtrlQty && !isPointMtrl) {
                // Fallback: this material's own lines have no positive tn_qty, so the document
                // passes if the lines sharing a main_code with it add up to more than zero.
                // Example: this material has 0 and a sibling under the same main_code has 5,
                // giving a sum of 5, which passes.
                StringBuilder sqlbuf = new StringBuilder();
                sqlbuf.append("select 1\n");
                sqlbuf.append("from bs_mn_mtrl x\n");
                sqlbuf.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
                sqlbuf.append("where x.org_code=:org_code and x.mn_code =:mn_code \n");
                // HAVING without GROUP BY aggregates the whole join. If the join is empty, the sum
                // is null and no row returns.
                sqlbuf.append("having sum(x.tn_qty)>0\n");
                isValidMtrlQty = this.masterDaoHelper.hasData(sqlbuf.toString(), bsMtrl);
            }
            if (!isValidMtrlQty) {
                // The LPN-specific message is used only when mg_type is 1 and the LPN code is
                // known.
                if (params.existsAndNotEmpty("mg_type") && bsLpnStock.existsAndNotEmpty("lpn") && 1 == params.getInt("mg_type")) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1275",
                            bsLpnStock.getString("lpn"),
                            params.getString("mtrl_code"),
                            this.getPmnTypeName(params),
                            params.getString("mn_code")
                    ));
                } else {
                    // 票面数量为0时不能录入
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0397",
                            params.getString("mtrl_code"),
                            this.getPmnTypeName(params),
                            params.getString("mn_code")
                    ));
                }
            }
        }
        if (this.isCheckUserMtrlPower(params)) {
            // 检测用户的物料管理权限
            DataRow bsCheckMtrlUserPowerDataRow = BsUtils.addColumnCodePrefixA(bsMtrl, "org_code");
            // With no user on the request, the check runs with an empty user code.
            String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
            bsCheckMtrlUserPowerDataRow.setString("auser_code", userCode);
            bsCheckMtrlUserPowerDataRow.setInt("auser_ctl_item", 3);
            // The permission check covers the LPN's material, not a substituted document line.
            bsCheckMtrlUserPowerDataRow.setObject("amtrl_codes", Collections.singletonList(bsLpnStock.getString("mtrl_code")));
            this.bsService.bsCheckMtrlUserPower(bsCheckMtrlUserPowerDataRow);
        }

    }

    /**
     * 盲扫时校验LPN基础属性
     */
    public DataRow checkStepScanLpnBlindBase(DataRow params) {
        this.checkHelper.checkData("wms_mn", params, 1025L);
        // blind is set before the QR code is parsed. It is reset to n when scan type 2 comes back,
        // and null tells callers to skip the LPN checks.
        params.setString("blind", "y");
        this.analysisLpnQrcode(params);
        if (2 == params.getInt("scan_lpn_type")) {
            params.setString("blind", "n");
            return null;
        }

        // LPN属性检验
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        }
        lpnStockCheckDataRow.setLong("check_type", 1025L);
        DataRow bsLpnStockRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);

        DataRow bsLpnStock = DataRowImpl.create();
        bsLpnStock.setString("org_code", bsLpnStockRow.getString("org_code"));
        bsLpnStock.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        bsLpnStock.setString("mn_code", params.getString("mn_code"));
        // Both start as null so the narrowing filters are only added when the rules below fill
        // them.
        bsLpnStock.setNull("sku_code", "lotno");

        DataRow bsMtrl = this.checkHelper.checkData("bs_mtrl", bsLpnStock, 1L);
        // The LPN's SKU is used only for materials flagged to use SKUs.
        if ("y".equals(bsMtrl.getString("is_use_sku")) && bsLpnStockRow.existsAndNotEmpty("sku_code")) {
            bsLpnStock.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        }
        int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        // The lot number is matched only under lot-control strategy value 1, and never when the
        // document's mg_type is part-number based.
        if (1 == bsp131 && !this.isMgTypePartNo(params) && bsLpnStockRow.existsAndNotEmpty("lotno")) {
            bsLpnStock.setString("lotno", bsLpnStockRow.getString("lotno"));
        }

        // The full stock row rides along so callers can reach the LPN's own attributes.
        bsLpnStock.setObject("lpn_stock_row", bsLpnStockRow);
        return bsLpnStock;
    }

    protected void setIsOutQcAttr(DataRow saveDataRow) {
        // Fails unless org_code, mtrl_code and lpn_id are present.
        this.checkHelper.checkParams(saveDataRow, new String[]{"org_code", "mtrl_code", "lpn_id"}, 3L);
        String isOutQc = "n";
        // With a phase, the phase-level strategies decide. Otherwise the base-level ones do.
        // Either the all-check rule or the bulk rule can set y, and the default is n.
        if (saveDataRow.existsAndNotEmpty("phase_code")) {
            String wmsp0029 = this.wmsStrategyService.getPhasePrmOqcAllCheckRangeStrategy(saveDataRow, null, null);
            String wmsp0036 = this.wmsStrategyService.getPhasePrmOutQuantityBulkCheckStrategy(saveDataRow, null, null);
            if (BsUtils.includeElement(wmsp0029, 2)) {
                isOutQc = "y";
            }
            if (BsUtils.includeElement(wmsp0036, 2)) {
                DataRow bsMtrl = this.checkHelper.checkData("bs_mtrl", saveDataRow, 1L);
                DataRow bsLpnStock = this.checkHelper.checkData("bs_lpn_stock", saveDataRow, 1L);
                DataRow bsDataRow = DataRowImpl.create();
                bsDataRow.setInt("bsp061", this.wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(saveDataRow, null));
                bsDataRow.setNumeric("pack_qty", bsMtrl.getNumeric("pack_qty"));
                bsDataRow.setNumeric("lpn_qty", bsLpnStock.getNumeric("lpn_qty"));
                bsDataRow.setNumeric("init_lqty", bsLpnStock.getNumeric("init_lqty"));
                // The LPN counts as bulk from its quantities against the material pack quantity
                // under the bulk-definition strategy.
                if (this.bsLpnStockService.isBulkMtrl(bsDataRow)) {
                    isOutQc = "y";
                }
            }
        } else {
            String bsp159 = this.wmsStrategyService.getBsPrmOqcAllCheckRangeStrategy(saveDataRow, null);
            String bsp160 = this.wmsStrategyService.getBsPrmOutQuantityBulkCheckStrategy(saveDataRow, null);
            if (BsUtils.includeElement(bsp159, this.getBsp159StrategyIncludeElement())) {
                isOutQc = "y";
            }
            if (BsUtils.includeElement(bsp160, this.getBsp160StrategyIncludeElement())) {
                DataRow bsMtrl = this.checkHelper.checkData("bs_mtrl", saveDataRow, 1L);
                DataRow bsLpnStock = this.checkHelper.checkData("bs_lpn_stock", saveDataRow, 1L);
                DataRow bsDataRow = DataRowImpl.create();
                bsDataRow.setInt("bsp061", this.wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(saveDataRow, null));
                bsDataRow.setNumeric("pack_qty", bsMtrl.getNumeric("pack_qty"));
                bsDataRow.setNumeric("lpn_qty", bsLpnStock.getNumeric("lpn_qty"));
                bsDataRow.setNumeric("init_lqty", bsLpnStock.getNumeric("init_lqty"));
                if (this.bsLpnStockService.isBulkMtrl(bsDataRow)) {
                    isOutQc = "y";
                }
            }
        }
        saveDataRow.setString("is_out_qc", isOutQc);
    }

    /**
     * Subclasses can override which bsp159 element enables the all-check.
     */
    protected int getBsp159StrategyIncludeElement() {
        return 1;
    }

    /**
     * Subclasses can override which bsp160 element enables the bulk check.
     */
    protected int getBsp160StrategyIncludeElement() {
        return 1;
    }

    public void checkStepScanPickdeskCode(DataRow params) {
        if (this.isMgTypePartNo(params) || this.isMgTypePartLotno(params)) {
            throw new BusinessException(this.messageHelper.get("wms.msg.1360"));
        }
        this.checkHelper.checkData("bs_agv_pickdesk", params, 9L);
        String sql = "select lpn from bs_agv_storeloc_prelock where ref_code =:ref_code and org_code =:org_code ";
        DataTable prelockTable = this.masterDaoHelper.select(sql, params);
        // This is a two-pass step. The first pass rejects a document that already has a prelocked
        // bin and marks is_run_lock_lpn. The second pass requires a prelock to exist.
        if (params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            // 第一步：单据已有预锁料箱时不允许重复扫描
            if (prelockTable.isNotEmpty()) {
                throw new BusinessException(
                        this.messageHelper.getAsFormat("wms.msg.0817",
                                this.getPmnTypeName(params),
                                params.getString("ref_code"),
                                prelockTable.get(0).getString("lpn")
                        )
                );
            }
            params.setString("is_run_lock_lpn", "y");
        } else {
            // Re-reads the prelock rows for this second pass.
            prelockTable = this.masterDaoHelper.select(sql, params);
            if (prelockTable.isEmpty()) {
                throw new BusinessException(this.messageHelper.get("wms.msg.1360"));
            }
        }
    }

}
