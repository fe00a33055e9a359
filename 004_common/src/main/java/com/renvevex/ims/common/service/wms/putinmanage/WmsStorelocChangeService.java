/*
 * Validates and carries out stock-location moves in three modes: by material (part or all of one
 * label's quantity), by source location (all stock at one location), and by scanned LPN or box.
 * Check methods read their inputs from a shared params DataRow and write their results back into
 * it, for example bs_lpn_stock_data_row, bs_lpn_stock_data_table, store_code and store_codes.
 * Later checks and the save methods read those results, so the calls must run in order: the target
 * check before the scan check for LPN moves, and the source check before the target check for
 * location moves. Every save path passes each stock row to saveChangeByLpnOne. That method updates
 * bs_lpn_stock, writes an out row and an in row to bs_storeloc_tran, and writes a label log and a
 * system log. Some checks throw ClientConfirmException naming a flag, and setting that flag to y
 * in params lets the check pass on the next call.
 */
package com.renvevex.ims.common.service.wms.putinmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 库位变更（包含按物料变更、按库位变更、按LPN变更3种变更方式）
 */
public class WmsStorelocChangeService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private BsService bsService;

    /**
     * Provides most of the shared label, permission, lock and location-relation checks, and the
     * split used by the by-material save.
     */
    @Autowired
    private WmsStorelocBindService wmsStorelocBindService;

    @Autowired
    private WmsInStorePartByLpnService wmsInStorePartByLpnService;

    /**
     * Serves as the params key the caller sets to continue when the target location already holds
     * stock, and as the key of the confirmation exception.
     */
    public static final String CONFIRM_TARGET_STORELOC_CONTINUE = "confirm_target_storeloc_continue";

    /**
     * 验证库存标签（库位变更）
     * <ol>
     * <li>库存标签的库位不能为空
     * <li>检验库位不能与当前库存库位相同
     * </ol>
     * <p>
     * 参数
     * <ol>
     * <li>lpn_id 必填
     * <li>storeloc_code 必填
     * <li>mg_type 必填
     * </ol>
     *
     * @param params 参数
     */
    public void checkLpnIdForStorelocChange(DataRow params) {
        // The bind check does the label and stock validation and leaves the stock row and mg_type
        // in params; this method adds only the two location rules for a move.
        String message = "";

        // 1、根据lpn标签信息获取库存信息（跳过库位为空的校验），验证标签信息和库存信息的有效性和完整性

        params.setString("skip_check_storeloc_is_empty", "y");
        // The skip flag lets an empty location through the bind check, so this method can reject
        // it with its own move-specific message just below.
        wmsStorelocBindService.checkLpnIdForStorelocBind(params);

        // The bind check above stores the stock row here, and every rule below reads from this
        // row.
        DataRow drLpnStock = params.getObject("bs_lpn_stock_data_row", DataRow.class);

        int mgType = params.getInt("mg_type");

        // 1. 库存标签的库位不能为空
        if (drLpnStock.existsAndIsEmpty("storeloc_code")) {
            // An unlocated label has nothing to move from, so the message names the label (by
            // mg_type) and its store.
            message = messageHelper.getAsFormat("wms.msg.0684",
                    new Object[]{wmsStorelocBindService.getMsgTipByMgType(mgType, drLpnStock), drLpnStock.getString("store_code")});
            throw new BusinessException(message);
        }

        // 2. 检验库位不能与当前库位相同
        if (params.getString("storeloc_code").equals(drLpnStock.getString("storeloc_code"))) {
            // Example: stock at A-01 with target A-01 fails here with wms.msg.0228, because moving
            // to the same place is rejected.
            message = messageHelper.getAsFormat("wms.msg.0228",
                    new Object[]{wmsStorelocBindService.getMsgTipByMgType(mgType, drLpnStock)});
            throw new BusinessException(message);
        }
    }

    /**
     * 验证箱标签（库位变更）
     * <ol>
     * <li>箱标签下必须存在有效库存
     * <li>只允许质量状态不为未知、锁定类型为0或1的库存
     * <li>子物料必须属于同一个仓库
     * <li>子物料均已绑定库位，且已绑定的库位不能与输入库位相同
     * <li>校验用户的仓库权限和物料权限
     * </ol>
     * <p>
     * 参数
     * <ol>
     * <li>pack_lpn 必填
     * <li>org_code 必填
     * <li>storeloc_code 必填
     * </ol>
     *
     * @param params 参数 - 箱标签、组织代码、库位代码
     */
    public void checkPackLpn(DataRow params) {
        // 检验参数是否存在
        checkHelper.checkParams(params, new String[]{"org_code", "pack_lpn", "storeloc_code"}, 3L);

        // The method fills params with the filtered box rows, sum_lpn_qty, store_code and
        // store_name, which checkScanLpnForChangeByLpn reads next.
        String orgCode = params.getString("org_code");

        String packLpn = params.getString("pack_lpn");

        String message = "";

        // 1. 校验箱标签是否存在

        DataTable dsLpnStock = wmsStorelocBindService.getPackLpnStockTable(params);

        // 库存标签为箱标签时，子物料不存在
        if (dsLpnStock.isEmpty()) {
            // 箱标签信息不存在
            message = messageHelper.getAsFormat("bs.msg.0501", packLpn);
            throw new BusinessException(message);
        }

        // The message built below uses the lpn column of this row when a child already sits at the
        // target location.
        DataRow drLpnReg = params.getObject("bs_lpn_reg", DataRow.class);

        // 存在未知状态物料数量
        long unknownCount = 0;

        // 存在未绑定库位的物料数量
        long unbindCount = 0;

        // 存在锁定状态的数量
        long lockCount = 0;

        // 首个有效库存所在的仓库
        String curStoreCode = "";

        // 累计有效库存数量
        BigDecimal sumLpnQty = BigDecimal.ZERO;

        // 实际获取的库存数据（即真正需要绑定的有效数据）
        List<DataRowImpl> lpnStockList = new ArrayList<>();

        // 物料编码集合
        Set<String> mtrlCodes = new HashSet<>(16);

        // Store mismatch and same-location errors are thrown on the first offending row, while
        // unknown-quality, unlocated and locked rows are only counted. After the loop, those
        // counts are reported in that order.
        for (DataRowImpl drLpnStock : dsLpnStock.getRows()) {
            // Example: a box whose rows hold 5, 0 and 2 keeps two rows and gets sum_lpn_qty 7. The
            // zero row is skipped before any rule is checked.
            BigDecimal lpnQty = drLpnStock.getNumeric("lpn_qty");

            // 忽略无效数据
            if (!NumberUtils.greater(lpnQty, BigDecimal.ZERO)) {
                continue;
            }

            // 累计有效库存数量
            sumLpnQty = NumberUtils.add(sumLpnQty, lpnQty);

            // 添加有效数据
            lpnStockList.add(drLpnStock);

            // 存在未知状态物料数量
            if (1 == drLpnStock.getInt("qlty_stat")) {
                unknownCount = unknownCount + 1;
            }

            // 存在未绑定库位的物料数量
            if (drLpnStock.existsAndIsEmpty("storeloc_code")) {
                unbindCount = unbindCount + 1;
            }

            // 锁定的物料数量
            if (!(0 == drLpnStock.getInt("lpn_lock_type") || 1 == drLpnStock.getInt("lpn_lock_type"))) {
                // A lock type of 0 or 1 is allowed, and any other value counts as locked.
                lockCount = lockCount + 1;
            }

            // 用于判断子物料所在仓库是否相同
            if (StringUtils.isEmpty(curStoreCode)) {
                // The first kept row fixes the reference store, and each later kept row must match
                // it.
                curStoreCode = drLpnStock.getString("store_code");
            }

            if (!curStoreCode.equals(drLpnStock.getString("store_code"))) {
                // 箱标签的子物料所在的仓库不一致
                message = messageHelper.getAsFormat("wms.msg.0207", packLpn);
                throw new BusinessException(message);
            }

            // 已绑定库位，和输入库位相同
            if (drLpnStock.existsAndNotEmpty("storeloc_code") && params.getString("storeloc_code").equals(drLpnStock.getString("storeloc_code"))) {
                // A child already bound to the target location blocks the whole box.
                message = messageHelper.getAsFormat("wms.msg.0228",
                        new Object[]{checkHelper.getColumnNameAndValue(drLpnReg, "lpn")});
                throw new BusinessException(message);
            }

            // 启用SKU时补充SKU名称
            if ("y".equals(drLpnStock.getString("is_use_sku"))) {
                // 获取SKU信息
                if (drLpnStock.existsAndNotEmpty("sku_code")) {
                    // Mode 0 may return null, and then the SKU name is cleared instead of failing.
                    DataRow drMtrlSku = checkHelper.checkData("bs_mtrl_sku_hd", drLpnStock, 0L);
                    if (drMtrlSku != null) {
                        drLpnStock.setString("sku_name", drMtrlSku.getString("sku_name"));
                    } else {
                        drLpnStock.setNull("sku_name");
                    }
                } else {
                    // A SKU-enabled material with no SKU code gets both SKU fields nulled, so the
                    // code and name stay consistent.
                    drLpnStock.setNull(new String[]{"sku_code", "sku_name"});
                }
            }

            // Distinct material codes are gathered once here for the single permission check after
            // the loop.
            mtrlCodes.add(drLpnStock.getString("mtrl_code"));
        }

        // 没有有效的库存数据
        if (lpnStockList.size() == 0) {
            // 箱标签信息不存在
            message = messageHelper.getAsFormat("bs.msg.0501", packLpn);
            // A box whose rows all have zero quantity is reported the same way as a missing box.
            throw new BusinessException(message);
        }

        // 存在未知状态的物料
        if (unknownCount > 0) {
            // The message carries the box label, the count of unknown-quality rows, and the
            // display name of quality status 1.
            message = messageHelper.getAsFormat("wms.msg.0204", packLpn, unknownCount,
                    columnMapHelper.getColumnValueName("qlty_stat", 1));
            throw new BusinessException(message);
        }

        // 存在未绑定库位的子物料
        if (unbindCount > 0) {
            message = messageHelper.getAsFormat("wms.msg.0229", packLpn, unbindCount);
            throw new BusinessException(message);
        }

        // 存在锁状态的物料不能变更库位
        if (lockCount > 0) {
            message = messageHelper.getAsFormat("wms.msg.0206", packLpn, lockCount);
            throw new BusinessException(message);
        }

        // 2. 校验仓库权限和物料权限
        String storeCode = dsLpnStock.get(0).getString("store_code");
        // 校验用户的仓库权限
        wmsStorelocBindService.checkUserStorePower(orgCode, storeCode);
        // 校验用户的物料权限
        wmsStorelocBindService.checkUserMtrlPower(params, new ArrayList<>(mtrlCodes));

        // 3. 结果返回
        // 仅为有效数据
        dsLpnStock.clearRows();
        // The returned table keeps only rows with quantity above zero, so callers never move empty
        // rows.
        dsLpnStock.addRows(lpnStockList);

        // 返回结果
        params.setObject("bs_lpn_stock_data_table", dsLpnStock);
        // 累计有效库存数量
        params.setNumeric("sum_lpn_qty", sumLpnQty);
        // The store written here is what the scan check compares against the target location's
        // stores.
        params.setString("store_code", storeCode);
        params.setString("store_name", dsLpnStock.get(0).getString("store_name"));
    }

    /**
     * 检查目标库位（按LPN变更）
     * <ol>
     * <li>目标库位是否存在
     * <li>目标库位是否停用
     * <li>容器需求类型为0、1、4、5的库位不可使用
     * <li>容器库位状态为2的库位不可使用
     * <li>需求类型为1的库位，排除该库位下已有在库库存的仓库
     * </ol>
     * <p>
     * 参数
     * <ol>
     * <li>org_code 必填
     * <li>storeloc_code 必填
     * <li>skip_check_swh_loc 为 y 时跳过容器库位的需求类型和状态提示 ["y", "n"]
     * </ol>
     *
     * @param params 参数
     */
    public void checkTargetStorelocForChangeByLpn(DataRow params) {
        // 检验参数是否存在
        checkHelper.checkParams(params, new String[]{"org_code", "storeloc_code"}, 3L);

        // The query does not filter by store, so a location code shared by several stores yields
        // one row per store.
        String storelocCode = params.getString("storeloc_code");

        String message = "";

        List<DataRowImpl> storelocList = new ArrayList<>();

        // 1. 查询库位信息是否存在

        String sql = "select a.store_code,a.is_swh_loc,c.swh_dmd_type,a.swh_loc_stat, a.is_valid \n" +
                "from bs_storeloc a \n" +
                "left join bs_swh_dev b on a.swh_dev_code=b.swh_dev_code  \n" +
                "left join bs_swh_dmd c on b.swh_dmd_code=c.swh_dmd_code \n" +
                "where a.org_code=:org_code and a.storeloc_code=:storeloc_code";

        // The rows are left-joined to the device and demand tables, so swh_dmd_type can be empty
        // for an ordinary location.
        DataTable dsStoreloc = masterDaoHelper.select(sql, params);

        // No row means the organization does not know the location code at all.
        if (dsStoreloc.isEmpty()) {
            // %1的%2不存在
            String[] keyColumnCodes = new String[]{"org_code", "storeloc_code"};
            // The message names the org_code and storeloc_code columns with their values.
            message = checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
            throw new BusinessException(message);
        }

        // 是否跳过容器库位的校验
        boolean isSkipCheckSwhLoc = params.existsAndNotEmpty("skip_check_swh_loc") && "y".equals(params.getString("skip_check_swh_loc"));

        // 当前库位原始数据条数
        long srcSize = dsStoreloc.size();
        // 库位停用的数量
        long notValidCn = 0;
        // 容器需求类型为0的数量
        long dmdTypeLtCn = 0;
        // 容器需求类型为1的数量
        long dmdTypeLdCn = 0;
        // 容器需求类型为4的数量
        long dmdTypeGyCn = 0;
        // 容器需求类型为5的数量
        long dmdTypeZhCn = 0;
        // 库位状态为[执行中]异常数量
        long locStatExecCn = 0;
        // 是否存在需求类型为1的库位
        boolean isExistLs = false;
        // 需求类型为1的库位所属仓库
        List<String> lsStoreCodeList = new ArrayList<>(16);
        // 根据条件过滤异常数据
        Iterator<DataRowImpl> it = dsStoreloc.iterator();
        // Each row is removed by the first rule it fails. A disabled row also raises the type-0
        // and executing tallies, so an all-disabled location satisfies several tallies, and the
        // disabled check runs first.
        while (it.hasNext()) {
            DataRow drStoreloc = it.next();
            String isValid = drStoreloc.getString("is_valid");
            int swhDmdType = drStoreloc.getInt("swh_dmd_type");
            int swhLocStat = drStoreloc.getInt("swh_loc_stat");
            String storeCode = drStoreloc.getString("store_code");
            // 库位被停用
            if ("n".equals(isValid)) {
                notValidCn++;
                dmdTypeLtCn++;
                locStatExecCn++;
                // Removing the row through the iterator keeps the loop valid and leaves only
                // usable rows in dsStoreloc.
                it.remove();
                continue;
            }
            // 容器需求类型为0
            if (drStoreloc.existsAndNotEmpty("swh_dmd_type") && 0 == swhDmdType) {
                dmdTypeLtCn++;
                locStatExecCn++;
                it.remove();
                continue;
            }
            // 容器需求类型为1
            if (drStoreloc.existsAndNotEmpty("swh_dmd_type") && 1 == swhDmdType) {
                dmdTypeLdCn++;
                locStatExecCn++;
                it.remove();
                continue;
            }
            // 容器需求类型为4
            if (drStoreloc.existsAndNotEmpty("swh_dmd_type") && 4 == swhDmdType) {
                dmdTypeGyCn++;
                locStatExecCn++;
                it.remove();
                continue;
            }
            // 容器需求类型为5
            if (drStoreloc.existsAndNotEmpty("swh_dmd_type") && 5 == swhDmdType) {
                dmdTypeZhCn++;
                locStatExecCn++;
                it.remove();
                continue;
            }
            // 库位状态为[执行中]
            if (2 == swhLocStat) {
                locStatExecCn++;
                it.remove();
                continue;
            }
            // 存在需求类型为1的库位
            if (1 == swhDmdType) {
                isExistLs = true;
                lsStoreCodeList.add(storeCode);
            }
        }

        // 停用数量和源数据条数相同，说明目标库位被停用
        if (srcSize == notValidCn && dsStoreloc.isEmpty()) {
            // The error is raised only when every row fell to the same reason. Example: two rows,
            // one disabled and one of type 4, leave no row, but neither the disabled tally nor the
            // type-4 tally equals 2. That case can still meet the executing tally at the last
            // check.
            message = checkHelper.getColumnNotEnableMsg(params, new String[]{"storeloc_code"});
            throw new BusinessException(message);
        }

        // 需求类型为0的数量和源数据条数相同
        if (srcSize == dmdTypeLtCn && dsStoreloc.isEmpty() && !isSkipCheckSwhLoc) {
            // This and the next checks are bypassed when skip_check_swh_loc is y, so a fully
            // filtered location then continues with no stores.
            message = messageHelper.getAsFormat("wms.msg.2116", storelocCode);
            throw new BusinessException(message);
        }

        // 需求类型为1的数量和源数据条数相同
        if (srcSize == dmdTypeLdCn && dsStoreloc.isEmpty() && !isSkipCheckSwhLoc) {
            message = messageHelper.getAsFormat("wms.msg.2386", storelocCode);
            throw new BusinessException(message);
        }

        // 需求类型为4的数量和源数据条数相同
        if (srcSize == dmdTypeGyCn && dsStoreloc.isEmpty() && !isSkipCheckSwhLoc) {
            message = messageHelper.getAsFormat("wms.msg.2387", storelocCode);
            throw new BusinessException(message);
        }

        // 需求类型为5的数量和源数据条数相同
        if (srcSize == dmdTypeZhCn && dsStoreloc.isEmpty() && !isSkipCheckSwhLoc) {
            message = messageHelper.getAsFormat("wms.msg.2388", storelocCode);
            throw new BusinessException(message);
        }

        // 当前库位状态为[执行中]异常数量 和 源数据条数相同，说明目标库位状态为执行中
        if (srcSize == locStatExecCn && dsStoreloc.isEmpty() && !isSkipCheckSwhLoc) {
            // Every removed row raises this tally, so it catches a location emptied by a mix of
            // reasons when no single-reason check matched.
            message = messageHelper.getAsFormat("wms.msg.2117", storelocCode,
                    columnMapHelper.getColumnValueName("swh_loc_stat", 2));
            throw new BusinessException(message);
        }

        // The surviving rows supply the store list returned to the caller.
        storelocList = dsStoreloc.getRows();

        // 存在需求类型为1的库位时
        if (isExistLs) {
            // 排除该库位下已有在库库存的仓库

            String qryLsStores = "select store_code from bs_lpn_stock \n" +
                    "where org_code=:org_code and storeloc_code=:storeloc_code  \n" +
                    "and store_code in (:ls_store_codes)  \n" +
                    "and lpn_qty>0 and loc_stat=1 \n" +
                    "group by store_code";

            // The store list is bound as a collection for the in clause. Stores where this
            // location already has in-stock rows (quantity above zero, loc_stat 1) are excluded.
            DataRow qryParams = DataRowImpl.create().addAll(params, new String[]{"org_code", "storeloc_code"}).
                    setObject("ls_store_codes", lsStoreCodeList);

            DataTable dsDel = masterDaoHelper.select(qryLsStores, qryParams);

            List<String> delStores = dsDel.stream().map(dataRow -> dataRow.getString("store_code")).collect(Collectors.toList());

            // Rows of excluded stores are dropped, and if none remain, wms.msg.2118 is raised.
            storelocList = dsStoreloc.stream().filter(drStoreloc -> {
                boolean isFilter = false;
                String storeCode = drStoreloc.getString("store_code");
                if (!delStores.contains(storeCode)) {
                    isFilter = true;
                }
                return isFilter;
            }).collect(Collectors.toList());

            // Example: stores S1 and S2 remain, so store_codes becomes S1、S2.
            // checkScanLpnForChangeByLpn splits on that same 、 delimiter.
            if (storelocList.isEmpty()) {
                message = messageHelper.getAsFormat("wms.msg.2118", storelocCode);
                throw new BusinessException(message);
            }

            // 标记为亮灯货架库位
            params.setString("is_light_shelf_storeloc", "y");
        }

        // 目标库位所属仓库
        String storeCodes = storelocList.stream().map(dataRow -> dataRow.getString("store_code"))
                .collect(Collectors.joining("、"));

        // 返回结果（目标库位所属仓库）
        params.setString("store_codes", storeCodes);
    }

    /**
     * 检查扫描标签（按LPN变更）
     * <ol>
     * <li>标签为箱标签时，校验所属组织并验证箱标签；否则验证库存标签
     * <li>标签所在仓库需在目标库位所属仓库范围内
     * <li>校验物料与目标库位的关系，以及目标库位是否被锁定
     * <li>箱标签不是顶层箱时，需要确认后才能继续
     * </ol>
     * <p>
     * 参数
     * <ol>
     * <li>org_code 必填
     * <li>store_codes 必填
     * <li>storeloc_code 必填
     * </ol>
     *
     * @param params 参数
     */
    public void checkScanLpnForChangeByLpn(DataRow params) {
        // store_codes must come from checkTargetStorelocForChangeByLpn, so that check has to run
        // first.
        checkHelper.checkParams(params, new String[]{"org_code", "store_codes", "storeloc_code"}, 3L);

        String orgCode = params.getString("org_code");

        String storelocCode = params.getString("storeloc_code");

        // The raw scan is turned into an LPN, which is kept as scan_lpn for saveChangeByLpn.
        String scanLpn = bsIdQrcodeService.getLpn(params);

        params.setString("scan_lpn", scanLpn);

        String message = "";

        // 1、验证用户输入的标签内容

        // 1.1  验证输入标签的有效性，以及获取标签类型
        params.setString("lpn", scanLpn);
        // Mode 0 returns null for an unregistered label, and that case falls through to the
        // ordinary stock-label path.
        DataRow lpnRegData = checkHelper.checkData("bs_lpn_reg", params, 0L);

        // Only lpn_type 2 counts as a box, and a box must belong to the current organization.
        if (lpnRegData != null && 2 == lpnRegData.getInt("lpn_type")) {
            // 输入标签是箱标签

            // 校验所属组织
            if (!orgCode.equals(lpnRegData.getString("org_code"))) {
                // 箱标签不属于当前组织
                message = checkHelper.getColumnStatNotOptMsg(lpnRegData, "lpn", "org_code");
                throw new BusinessException(message);
            }

            params.setString("scan_lpn_is_pack", "y");
            // checkPackLpn reads the box code from pack_lpn and sets store_code and
            // bs_lpn_stock_data_table.
            params.setString("pack_lpn", scanLpn);

            // 校验扫描的箱标签
            checkPackLpn(params);

        } else {
            // 输入标签不是箱标签

            // 1.2 验证非箱标签
            params.setString("scan_lpn_is_pack", "n");

            // checkLpnIdForStorelocChange reads the label from lpn and stores its result as
            // bs_lpn_stock_data_row.
            params.setString("lpn", scanLpn);

            // 验证用户输入的库存标签内容
            checkLpnIdForStorelocChange(params);
        }

        // 2. 仓库校验

        // 2.1  标签的库存所在仓库，需要在目标库位所属仓库范围内
        String lpnStoreCode = params.getString("store_code");

        // 目标库位所属仓库（用顿号分隔）
        String[] storeCodes = params.getString("store_codes").split("、");
        // Example: store_codes is S1、S2 and the label sits in S3, so the move is rejected with
        // wms.msg.0215.
        if (!ArrayUtils.contains(storeCodes, lpnStoreCode)) {
            // 标签所在仓库不在目标库位所属仓库范围内
            message = messageHelper.getAsFormat("wms.msg.0215", storelocCode, lpnStoreCode);
            throw new BusinessException(message);
        }

        // 3、校验物料与目标库位的关系

        DataRow checkParams = new DataRowImpl();
        // One parameter row is reused for every group, and each group overwrites the material,
        // customer, SKU and skip-list keys.
        checkParams.setString("org_code", orgCode);
        checkParams.setString("store_code", lpnStoreCode);
        checkParams.setString("storeloc_code", storelocCode);

        // 当输入标签为箱标签时
        if ("y".equals(params.getString("scan_lpn_is_pack"))) {
            DataTable bsLpnStockDataTable = params.getObject("bs_lpn_stock_data_table", DataTable.class);
            // 按物料、客户和SKU分组
            Map<String, List<DataRowImpl>> mtrlGroup = bsLpnStockDataTable.stream()
                    .collect(Collectors.groupingBy(dataRow -> BsUtils.getKey(dataRow, new String[]{"mtrl_code", "cust_code", "sku_code"})));

            // Each group of rows sharing material, customer and SKU is checked once. The group's
            // own lpn_ids are skipped, so the box's stock does not conflict with itself.
            mtrlGroup.forEach((key, value) -> {
                checkParams.setString("mtrl_code", value.get(0).getString("mtrl_code"));
                checkParams.setString("cust_code", value.get(0).getString("cust_code"));
                checkParams.setString("sku_code", value.get(0).getString("sku_code"));
                // 校验时跳过的标签
                List<String> skipLpnIds = value.stream().map(drLpnStock -> drLpnStock.getString("lpn_id")).collect(Collectors.toList());
                checkParams.setObject("skip_lpn_ids", skipLpnIds);
                // 校验物料与目标库位的关系
                wmsStorelocBindService.checkMtrlAndStorelocRelation(checkParams);

                // 校验目标库位是否被锁定
                wmsStorelocBindService.checkStorelocIsTsLock(checkParams);
            });

            // 箱标签不是顶层箱时，需要确认解除绑定
            if ("n".equals(params.getString("pack_lpn_is_top"))) {
                // 是否已确认解除绑定
                boolean isConfirm = params.existsAndNotEmpty("confirm_remove_bind_by_pack")
                        && "y".equals(params.getString("confirm_remove_bind_by_pack"));
                // Only the exact value y confirms. The exception names confirm_remove_bind_by_pack
                // as the flag the client must set.
                if (!isConfirm) {
                    // 请求客户端确认
                    message = messageHelper.getAsFormat("wms.msg.0216", scanLpn);
                    throw new ClientConfirmException("confirm_remove_bind_by_pack", message);
                }
            }

        } else {

            DataRow drLpnStock = params.getObject("bs_lpn_stock_data_row", DataRow.class);

            // 校验时跳过的标签
            List<String> skipLpnIds = new ArrayList<>();
            // The single label is excluded from the relation and lock checks, so its own stock
            // does not count against the target.
            skipLpnIds.add(drLpnStock.getString("lpn_id"));
            checkParams.setObject("skip_lpn_ids", skipLpnIds);

            checkParams.setString("mtrl_code", params.getString("mtrl_code"));
            // Missing customer or SKU values fall back to an empty string, so the check always
            // receives both keys.
            checkParams.setString("cust_code", DataRowUtils.getStringOrOldDef(params, "cust_code", ""));
            checkParams.setString("sku_code", DataRowUtils.getStringOrOldDef(params, "sku_code", ""));
            // 校验物料与目标库位的关系
            wmsStorelocBindService.checkMtrlAndStorelocRelation(checkParams);

            // 校验目标库位是否被锁定
            wmsStorelocBindService.checkStorelocIsTsLock(checkParams);
        }
    }

    /**
     * 按库位查询批次库存（按物料变更）
     * <ol>
     * <li>查询库位下数量大于0、质量状态不为未知、锁定类型为0或1、is_rc为n的库存
     * <li>过滤掉管理类型为1的物料
     * <li>没有库存时提示
     * </ol>
     * <p>
     * 参数
     * <ol>
     * <li>必填参数：org_code :组织编码， store_code : 仓库， storeloc_code : 库位。
     * <li>非必填参数：mtrl_code :物料编码， lpn_id : 标签id。
     * </ol>
     *
     * @param params 参数
     */
    public void queryLpnStockByStorelocForChangeByMtrl(DataRow params) {
        // The result is stored in params as bs_lpn_stock_data_table for the later move steps.
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code"}, 3L);

        // 消息提示
        String message = "";

        String storeCode = params.getString("store_code");
        String storelocCode = params.getString("storeloc_code");

        // 根据组织、仓库和库位信息，获取有效的库存数据
        DataTable lpnStockTable = queryLpnStockByStoreloc(params);

        // 过滤掉管理类型为1的物料
        List<DataRowImpl> lpnStockList = lpnStockTable.stream().filter(dataRow -> 1 != dataRow.getInt("mg_type")).collect(Collectors.toList());
        // The table is refilled in place so that its structure is kept while rows with mg_type 1
        // are removed.
        lpnStockTable.clearRows();
        lpnStockTable.addRows(lpnStockList);

        // The helper already fails on an empty query result. This second check covers a result
        // that only became empty after the mg_type filter.
        if (lpnStockTable.isEmpty()) {
            if (params.existsAndNotEmpty("mtrl_code")) {
                String mtrlCode = params.getString("mtrl_code");
                message = messageHelper.getAsFormat("wms.msg.2040", mtrlCode, storeCode, storelocCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.0233", storelocCode);
            }
            throw new BusinessException(message);
        }

        // 返回结果数据
        params.setObject("bs_lpn_stock_data_table", lpnStockTable);
    }

    /**
     * 按库位查询批次库存
     * <p>
     * 必填参数： org_code :组织编码， store_code : 仓库， storeloc_code : 库位。
     * 非必填参数： mtrl_code :物料编码， lpn_id : 标签id。
     *
     * @param params 参数
     * @return 库存数据
     */
    private DataTable queryLpnStockByStoreloc(DataRow params) {
        // The row must have quantity above zero, known quality, lock type 0 or 1, and is_rc n.
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code"}, 3L);

        // 消息提示
        String message = "";

        String storeCode = params.getString("store_code");
        String storelocCode = params.getString("storeloc_code");

        // 检验仓库是否有效
        checkHelper.checkData("bs_store", params, 9L);

        // 检验库位是否有效
        checkHelper.checkData("bs_storeloc", params, 9L);

        // 查询语句
        String sql = "select bs_lpn_stock.lpn_id, bs_lpn_stock.org_code, bs_lpn_stock.mtrl_code, bs_lpn_stock.lpn_qty, bs_lpn_stock.store_code, \n" +
                "bs_lpn_stock.cust_code, bs_lpn_stock.sku_code, bs_lpn_stock.qlty_stat, bs_lpn_stock.lotno, \n" +
                "bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc, bs_mtrl.mg_type, bs_mtrl.is_use_sku \n" +
                "from bs_lpn_stock\n" +
                "inner join bs_mtrl on bs_mtrl.mtrl_code = bs_lpn_stock.mtrl_code and bs_mtrl.org_code = bs_lpn_stock.org_code \n" +
                "where bs_lpn_stock.org_code = :org_code and  bs_lpn_stock.store_code = :store_code and bs_lpn_stock.storeloc_code = :storeloc_code \n" +
                "and bs_lpn_stock.lpn_qty > 0 and bs_lpn_stock.qlty_stat <> 1 and bs_lpn_stock.lpn_lock_type in (0,1) and bs_lpn_stock.is_rc = 'n'";

        // An optional lpn_id narrows the query to one label, while mtrl_code is not in the SQL and
        // only chooses the message.
        if (params.existsAndNotEmpty("lpn_id")) {
            sql = sql + " and bs_lpn_stock.lpn_id = :lpn_id";
        }

        DataTable lpnStockTable = masterDaoHelper.select(sql, params);

        // When mtrl_code is given the message names the material, store and location; otherwise it
        // names only the location.
        if (lpnStockTable.isEmpty()) {
            if (params.existsAndNotEmpty("mtrl_code")) {
                String mtrlCode = params.getString("mtrl_code");
                message = messageHelper.getAsFormat("wms.msg.2040", mtrlCode, storeCode, storelocCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.0233", storelocCode);
            }
            throw new BusinessException(message);
        }

        return lpnStockTable;
    }

    /**
     * 检查源库位（按库位变更）
     * <ol>
     * <li>检验源库位的有效性，以及库位与仓库是否一致
     * <li>源库位下没有在库库存时提示
     * <li>按物料、客户和SKU分组，校验库位是否被锁定、物料是否有效以及用户的物料权限
     * <li>逐个校验源库位下的库存标签
     * </ol>
     * <p>
     * 参数
     * <ol>
     * <li>必填参数：org_code :组织编码， store_code : 仓库， storeloc_code : 源库位。
     * <li>非必填：confirm_remove_wave : 是否确认移除波次锁定。
     * </ol>
     */
    public void checkSourceStorelocForChangeByStoreloc(DataRow params) {
        // Only stock with loc_stat 1 and quantity above zero is loaded, and that table becomes the
        // set moved by saveChangeByStoreloc.
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code"}, 3L);

        // 检查源库位基本信息
        checkHelper.checkData("bs_storeloc", params, 9L);

        // 检验库位编码与仓库编码是否一致
        wmsStorelocBindService.checkStorelocCodeByStoreCode(params);

        // 消息提示
        String message = "";

        // 查询源库位对应的库存数据
        String queryLpnStock = " select a.lpn_id, a.org_code, a.lpn, a.lpn_type, a.mtrl_code, a.init_lqty, a.lpn_qty, a.loc_stat, a.qlty_stat,\n" +
                " a.store_code, a.storeloc_code, a.lotno, a.sku_code, a.is_useup, a.is_scrap, a.dc, a.cust_code,\n" +
                " a.scfm_code, a.ext_lpn, a.is_rc, a.lpn_lock_type, a.ref_lock_code \n" +
                " from bs_lpn_stock a \n" +
                " where a.org_code = :org_code and a.store_code = :store_code and a.storeloc_code = :storeloc_code \n" +
                " and a.loc_stat = 1 and a.lpn_qty > 0 \n";

        DataTable dsLpnStock = masterDaoHelper.select(queryLpnStock, params);

        // 源库位下没有库存
        if (dsLpnStock.isEmpty()) {
            String storelocCode = params.getString("storeloc_code");
            message = messageHelper.getAsFormat("wms.msg.0234", storelocCode);
            // An empty source location cannot be moved, so wms.msg.0234 is raised.
            throw new BusinessException(message);
        }

        // 按物料、客户和SKU分组
        Map<String, List<DataRowImpl>> mtrlGroup = dsLpnStock.stream()
                .collect(Collectors.groupingBy(dataRow -> BsUtils.getKey(dataRow, new String[]{"mtrl_code", "cust_code", "sku_code"})));

        // The keys are material codes, and this row records which materials have already passed
        // the bs_mtrl check.
        DataRow drMtrlMap = new CaseSensitiveDataRowImpl();
        DataRow checkTsParams = new DataRowImpl();
        // The location keys are copied once, and each group then overwrites the material, customer
        // and SKU.
        checkTsParams.addAll(params, new String[]{"org_code", "store_code", "storeloc_code"});

        // 逐组校验
        mtrlGroup.forEach((key, mtrlStockList) -> {
            // The lock check runs for every material, customer and SKU group, while the material
            // check runs only once per material code.
            String mtrlCode = mtrlStockList.get(0).getString("mtrl_code");

            checkTsParams.setString("mtrl_code", mtrlCode);
            checkTsParams.setString("cust_code", mtrlStockList.get(0).getString("cust_code"));
            checkTsParams.setString("sku_code", mtrlStockList.get(0).getString("sku_code"));

            // 校验库位是否被锁定
            wmsStorelocBindService.checkStorelocIsTsLock(checkTsParams);

            // 每个物料只校验一次
            if (drMtrlMap.notExistsOrIsEmpty(mtrlCode)) {
                // Mode 1 is expected to fail on an invalid material, and the returned row is
                // cached under its code.
                DataRow drMtrl = checkHelper.checkData("bs_mtrl", checkTsParams, 1L);
                drMtrlMap.setObject(mtrlCode, drMtrl);
            }

            // 校验用户的物料权限
            wmsStorelocBindService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
        });

        // 逐个校验库存标签
        for (DataRowImpl drLpnStock : dsLpnStock.getRows()) {
            // Each row is checked as a bind, and both flags skip checks the bind path would
            // otherwise apply.
            drLpnStock.setString("skip_check_storeloc_is_empty", "y");
            drLpnStock.setString("is_skip_confirm_remove_ext_lpn", "y");
            // A confirm_remove_wave value given by the caller is passed to every row, so one
            // confirmation covers the whole location.
            if (params.existsAndNotEmpty("confirm_remove_wave")) {
                drLpnStock.setString("confirm_remove_wave", params.getString("confirm_remove_wave"));
            }
            wmsStorelocBindService.checkLpnIdForStorelocBind(drLpnStock);
        }

        // 返回源库位库存
        params.setObject("bs_lpn_stock_data_table", dsLpnStock);
    }

    /**
     * 检查目标库位（按库位变更）
     * <ol>
     * <li>检验目标库位的有效性
     * <li>目标库位和源库位不能相同
     * <li>校验源库位物料与目标库位的关系，以及目标库位是否被锁定
     * <li>目标库位已有库存时，需要用户确认后才能继续
     * </ol>
     * <p>
     * 参数
     * <ol>
     * <li>必填参数：org_code :组织编码， store_code : 仓库， storeloc_code : 目标库位， src_storeloc_code : 源库位
     * <li>非必填：confirm_target_storeloc_continue : 目标库位已有库存时是否继续。
     * </ol>
     */
    public void checkTargetStorelocForChangeByStoreloc(DataRow params) {
        // bs_lpn_stock_data_table must already hold the source stock, which the source check or
        // the by-material query puts there.
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "src_storeloc_code", "storeloc_code"}, 3L);

        // 检查目标库位基本信息
        checkHelper.checkData("bs_storeloc", params, 9L);

        // 检验库位编码与仓库编码是否一致
        wmsStorelocBindService.checkStorelocCodeByStoreCode(params);

        // 消息提示
        String message = "";

        // 当前选择的源库位对应的库存信息
        String srcStorelocCode = params.getString("src_storeloc_code");

        DataTable srcLpnStockTable = params.getObject("bs_lpn_stock_data_table", DataTable.class);

        // Example: source A-01 and target A-01 are rejected with wms.msg.0681 before any relation
        // check runs.
        if (params.getString("storeloc_code").equals(srcStorelocCode)) {
            // 源库位与目标库位相同
            message = messageHelper.getAsFormat("wms.msg.0681");
            throw new BusinessException(message);
        }

        // 按物料、客户和SKU分组
        Map<String, List<DataRowImpl>> mtrlGroup = srcLpnStockTable.stream()
                .collect(Collectors.groupingBy(dataRow -> BsUtils.getKey(dataRow, new String[]{"mtrl_code", "cust_code", "sku_code"})));

        // One parameter row is shared by all groups, and each group overwrites its material,
        // customer and SKU keys.
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("store_code", params.getString("store_code"));
        checkParams.setString("storeloc_code", params.getString("storeloc_code"));

        mtrlGroup.forEach((key, value) -> {
            checkParams.setString("mtrl_code", value.get(0).getString("mtrl_code"));
            checkParams.setString("cust_code", value.get(0).getString("cust_code"));
            checkParams.setString("sku_code", value.get(0).getString("sku_code"));
            // The source location is passed as skip_storeloc_code to the relation check.
            checkParams.setString("skip_storeloc_code", srcStorelocCode);

            // 校验物料与目标库位的关系
            wmsStorelocBindService.checkMtrlAndStorelocRelation(checkParams);

            // 校验目标库位是否被锁定
            wmsStorelocBindService.checkStorelocIsTsLock(checkParams);
        });

        // 当目标库位不为空，则提醒
        String queryLpnStock = "select lpn_id, mtrl_code from bs_lpn_stock \n" +
                " where org_code = :org_code and store_code = :store_code and storeloc_code = :storeloc_code \n" +
                " and lpn_qty > 0 \n";

        // 查询目标库位下的库存
        DataTable targetLpnStockTable = masterDaoHelper.select(queryLpnStock, params);

        // 目标库位下已有库存且未确认继续时，请求确认
        if (!targetLpnStockTable.isEmpty()) {
            // Existing target stock needs confirmation. A missing, empty or n flag raises
            // ClientConfirmException, and any other value continues.
            if (params.notExistsOrIsEmpty(CONFIRM_TARGET_STORELOC_CONTINUE) || "n".equals(params.getString(CONFIRM_TARGET_STORELOC_CONTINUE))) {
                // The message names the target location and the material of the first stock row
                // found there.
                throw new ClientConfirmException(CONFIRM_TARGET_STORELOC_CONTINUE,
                        messageHelper.getAsFormat("wms.msg.0235", params.getString("storeloc_code"), targetLpnStockTable.get(0).getString("mtrl_code")));
            }
        }
    }

    /**
     * 检验输入的数量（按物料变更）
     * <ol>
     * <li>验证库存标签，标签的库位不能为空
     * <li>校验变更数量的范围
     * <li>变更数量不能大于标签库存数量
     * </ol>
     * <p>
     * 参数
     * <ol>
     * <li>必填参数：org_code :组织编码，  lpn_id : 标签id。 bind_qty : 变更数量
     * </ol>
     */
    public void checkInputQty(DataRow params) {
        // The label check leaves the stock row and mg_type in params, and the quantity rules use
        // them.
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_id", "bind_qty"}, 3L);

        // 消息提示
        String message = "";

        // 验证用户输入的库存标签内容
        params.setString("skip_check_storeloc_is_empty", "y");
        // The skip flag lets an empty location pass the bind check, so it is reported below with
        // this method's own message.
        wmsStorelocBindService.checkLpnIdForStorelocBind(params);

        DataRow drLpnStock = params.getObject("bs_lpn_stock_data_row", DataRow.class);

        int mgType = params.getInt("mg_type");

        // 检验库位是否为空
        if (drLpnStock.existsAndIsEmpty("storeloc_code")) {
            // The message carries the label or material tip for the mg_type, the store, and the
            // location code given in params.
            message = messageHelper.getAsFormat("wms.msg.2024", wmsStorelocBindService.getMsgTipByMgType(mgType, drLpnStock),
                    drLpnStock.getString("store_code"), params.getString("storeloc_code"));
            throw new BusinessException(message);
        }

        // 校验变更数量的范围
        BigDecimal bindQty = params.getNumeric("bind_qty");
        // bind_qty must lie between zero and DbConstants.QTY_MAX_VALUE under the rule flags
        // passed, and the message uses the wms.msg.0680 field name.
        checkHelper.checkNumberDataRow(params, "bind_qty", messageHelper.get("wms.msg.0680"),
                66048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);

        // 变更数量不能大于标签库存数量
        if (NumberUtils.greater(bindQty, drLpnStock.getNumeric("lpn_qty"))) {
            // Example: a label holding 10 with bind_qty 12 fails here; 10 or less passes.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0225", messageHelper.get("wms.msg.0680"), bindQty, drLpnStock.getNumeric("lpn_qty")));
        }
    }

    /**
     * 保存前再校验（按物料变更）
     * <p>
     * 参数
     * <ol>
     * <li>必填参数：org_code :组织编码， store_code : 仓库， src_storeloc_code : 源库位， tgt_storeloc_code : 目标库位
     * </ol>
     */
    public void checkBeforeSaveForChangeByMtrl(DataRow params) {
        // 校验组织与仓库
        wmsStorelocBindService.checkSelectOrgAndStoreCode(params);

        // 检验库位编码与仓库编码是否一致
        wmsStorelocBindService.checkStorelocCodeByStoreCode(params);

        // 检验输入的数量
        checkInputQty(params);

        // 查询批次库存数据
        params.setString("storeloc_code", params.getString("src_storeloc_code"));
        // storeloc_code was set to the source just above, so this query loads the source stock
        // table that the target check reads. The org, store and quantity checks before it used the
        // storeloc_code the caller supplied.
        queryLpnStockByStorelocForChangeByMtrl(params);

        // 验证目标库位
        params.setString("storeloc_code", params.getString("tgt_storeloc_code"));
        // The target check reuses src_storeloc_code and the table just loaded, so it must follow
        // the source query.
        checkTargetStorelocForChangeByStoreloc(params);
    }

    /**
     * 保存前再校验（按库位变更）
     * <p>
     * 参数
     * <ol>
     * <li>必填参数：org_code :组织编码， store_code : 仓库， src_storeloc_code : 源库位， tgt_storeloc_code : 目标库位
     * </ol>
     */
    public void checkBeforeSaveForChangeByStoreloc(DataRow params) {
        // 校验组织与仓库
        wmsStorelocBindService.checkSelectOrgAndStoreCode(params);

        // 校验源库位
        params.setString("storeloc_code", params.getString("src_storeloc_code"));
        // The source check runs first because it stores the table the target check groups by
        // material.
        checkSourceStorelocForChangeByStoreloc(params);

        // 验证目标库位
        params.setString("storeloc_code", params.getString("tgt_storeloc_code"));
        // storeloc_code now holds the target, which the later save also uses as the destination.
        checkTargetStorelocForChangeByStoreloc(params);
    }

    /**
     * 按LPN变更
     * <p>
     * 扫描的是箱标签时，处理包装关系后逐个变更箱内库存的库位；否则变更单个库存标签的库位。
     * <p>
     * 参数
     * <ol>
     * <li>必填参数：org_code :组织编码， storeloc_code : 目标库位， scan_lpn : 扫描标签， scan_lpn_is_pack : 是否箱标签
     * <li>箱标签时必填 bs_lpn_stock_data_table，否则必填 bs_lpn_stock_data_row
     * </ol>
     */
    @MasterTransactional
    public void saveChangeByLpn(DataRow params) {
        // scan_lpn and scan_lpn_is_pack come from checkScanLpnForChangeByLpn, which also leaves
        // the stock table or row this method moves.
        checkHelper.checkParams(params, new String[]{"org_code", "storeloc_code", "scan_lpn", "scan_lpn_is_pack"}, 3L);

        String orgCode = params.getString("org_code");

        String scanLpn = params.getString("scan_lpn");

        if ("y".equals(params.getString("scan_lpn_is_pack"))) {
            // 检验库存数据是否存在
            checkHelper.checkParams(params, "bs_lpn_stock_data_table", 3L);

            // 获取箱标签登记信息
            DataRow drLpnReg = new DataRowImpl();
            drLpnReg.setString("lpn", scanLpn);
            // Mode 1 is expected to fail when the box is not registered, so drLpnReg is used
            // without a null check.
            drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);

            // 箱标签使用类型是否为1
            boolean isUsePutWay = 1 == drLpnReg.getInt("lpn_use_type");

            // 变更库位的库存标签
            DataTable dsLpnStock = params.getObject("bs_lpn_stock_data_table", DataTable.class);

            // 箱内是否存在自身为箱标签的库存
            List<DataRowImpl> packMtrlList = dsLpnStock.stream().filter(drLpnStock -> 2 == drLpnStock.getInt("lpn_type")
                    && drLpnStock.getString("lpn").equals(drLpnStock.getString("ext_lpn"))).collect(Collectors.toList());

            // With lpn_use_type 1, a row whose own label is a box and its own outer label blocks
            // the move. The message lists at most three of those materials.
            if (isUsePutWay && !packMtrlList.isEmpty()) {
                String message = messageHelper.getAsFormat("wms.msg.2058", scanLpn, messageHelper.getColumn("mtrl_code"),
                        packMtrlList.stream().map(drLpnStock -> drLpnStock.getString("mtrl_code")).limit(3).collect(Collectors.joining("、")));
                throw new BusinessException(message);
            }

            if (isUsePutWay) {
                DataRow qryTreeParams = new DataRowImpl();
                qryTreeParams.setString("org_code", orgCode);
                // 查询一级子标签
                qryTreeParams.setString("ext_lpn", scanLpn);
                // Only the direct children of the scanned box are fetched, and each is then passed
                // to addOrUpdatePackRelationToBsLpnTree.
                DataTable dsChildLpnTree = bsLpnCommonService.getNextChildTreeNodeForCurrentNode(qryTreeParams);
                // 更新一级子标签的包装关系
                dsChildLpnTree.forEach(drChildLpnTree -> {
                    DataRow updateTreeParams = DataRowImpl.create().setString("org_code", orgCode)
                            .setString("lpn", drChildLpnTree.getString("lpn"));
                    bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(updateTreeParams);
                });

                // 删除扫描箱标签的空包装关系
                bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, scanLpn);

                // 执行库位变更
                dsLpnStock.forEach(drLpnStock -> {
                    // Rows placed directly in the scanned box get the flag, while rows in nested
                    // boxes keep their outer label. saveChangeByLpnOne clears the flag after each
                    // use, so it has to be set again for every row.
                    if (scanLpn.equals(drLpnStock.getString("ext_lpn"))) {
                        // 直接属于扫描箱标签的库存，移除外箱标签
                        params.setString("confirm_remove_ext_lpn", "y");
                    }
                    // Every row, direct or nested, is moved to the same target location.
                    saveChangeByLpnOne(params, drLpnStock);
                });
            } else {
                // 更新扫描箱标签的包装关系，并清理原上级箱标签

                DataRow drScanLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(scanLpn, orgCode);

                // 更新标签树
                DataRow lpnTreeParams = new DataRowImpl();
                lpnTreeParams.setString("org_code", orgCode);
                lpnTreeParams.setString("lpn", scanLpn);
                // Here the scanned box itself, not its children, is passed to the tree update.
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnTreeParams);

                // 标签树中移除原上级箱标签的空包装关系
                if (drScanLpnTree != null && drScanLpnTree.existsAndNotEmpty("ext_lpn")) {
                    // Only a box that had a parent causes that parent's empty pack relation to be
                    // deleted.
                    bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drScanLpnTree.getString("ext_lpn"));
                }

                // 执行库位变更
                dsLpnStock.forEach(dataRow -> {
                    saveChangeByLpnOne(params, dataRow);
                });
            }
        } else {
            checkHelper.checkParams(params, "bs_lpn_stock_data_row", 3L);

            DataRow bsLpnStockDataRow = params.getObject("bs_lpn_stock_data_row", DataRow.class);

            // A single label moves in one call, with no tree changes unless confirm_remove_ext_lpn
            // is set in params.
            saveChangeByLpnOne(params, bsLpnStockDataRow);
        }
    }

    /**
     * 按LPN变更（仅单个lpn）
     * <p>
     * 1、保存 库存信息
     * 2、保存 库位履历
     * 3、保存标签日志
     * <p>
     * 参数
     * <ol>
     * <li>必填参数：org_code :组织编码， storeloc_code : 目标库位。
     * <li>非必填：bind_qty : 变更数量， confirm_remove_ext_lpn : 是否移除外箱标签， confirm_remove_wave : 是否移除波次锁定，
     * opt_src_type : 操作来源类型， evt_code : 事件代码。
     * </ol>
     */
    @MasterTransactional
    public void saveChangeByLpnOne(DataRow params, DataRow drLpnStock) {
        // params supply the target and options, and drLpnStock is the row to move, read before any
        // change.
        checkHelper.checkParams(params, new String[]{"org_code", "storeloc_code"}, 3L);

        // 目标库位
        String storelocCode = params.getString("storeloc_code");

        // 用户代码
        String userCode = requestHelper.getUser().getUserCode();

        // 当前时间
        Date currentDate = masterDaoHelper.getServerDateTime();

        // 管理组织
        String orgCode = params.getString("org_code");

        // 标签编码
        String oldLpn = drLpnStock.getString("lpn");
        // 旧库位
        String oldStorelocCode = drLpnStock.getString("storeloc_code");

        // Keys prefixed old_ carry the row's current values, and plain keys carry the new ones.
        // The same row later feeds both the label log and the system log.
        DataRow updateLpnStock = new DataRowImpl();
        updateLpnStock.setObject("old_lpn_id", drLpnStock.getObject("lpn_id"));
        updateLpnStock.setObject("old_lpn", drLpnStock.getObject("lpn"));
        updateLpnStock.setObject("old_lpn_qty", drLpnStock.getObject("lpn_qty"));
        updateLpnStock.setObject("old_storeloc_code", drLpnStock.getObject("storeloc_code"));
        // 旧库存相关字段
        updateLpnStock.setObject("old_loc_stat", drLpnStock.getObject("loc_stat"));
        updateLpnStock.setObject("old_qlty_stat", drLpnStock.getObject("qlty_stat"));
        updateLpnStock.setObject("old_is_rc", drLpnStock.getObject("is_rc"));
        updateLpnStock.setObject("old_lpn_lock_type", drLpnStock.getObject("lpn_lock_type"));
        updateLpnStock.setObject("old_ext_lpn", drLpnStock.getObject("ext_lpn"));

        // 修改后库存数据
        updateLpnStock.setString("storeloc_code", storelocCode);
        // 指定了变更数量时，更新库存数量
        if (params.existsAndNotNull("bind_qty")) {
            // With bind_qty present the stock quantity is overwritten. After a split this makes
            // the new row hold exactly the moved amount.
            updateLpnStock.setNumeric("lpn_qty", params.getNumeric("bind_qty"));
        }

        // 是否确认移除外箱标签
        boolean isRemoveExtLpn = params.existsAndNotEmpty("confirm_remove_ext_lpn") && "y".equals(params.getString("confirm_remove_ext_lpn"));

        // 移除外箱标签，标记只对当前库存生效
        if (isRemoveExtLpn) {
            updateLpnStock.setString("ext_lpn", null);
            // The flag is removed so it applies to this row only. Box moves set it again for each
            // direct child.
            params.remove("confirm_remove_ext_lpn");
        }

        // 锁定类型
        int lpnLockType = drLpnStock.getInt("lpn_lock_type");

        // 是否移除波次锁
        boolean isConfirmWave = params.existsAndNotEmpty("confirm_remove_wave") && "y".equals(params.getString("confirm_remove_wave"))
                && 1 == lpnLockType;

        // The row is created even when unused, because the label log reads it only when a wave
        // lock is removed.
        DataRow deleteWaveLpn = new DataRowImpl();

        // Only a row with lock type 1 and confirm_remove_wave y is unlocked. Its wms_wave_lpn
        // entry is deleted using ref_lock_code as the wave code.
        if (isConfirmWave) {
            updateLpnStock.setInt("lpn_lock_type", 0);
            updateLpnStock.setObject("ref_lock_code", null);

            updateLpnStock.setObject("old_lpn_lock_type", drLpnStock.getObject("lpn_lock_type"));
            updateLpnStock.setObject("old_ref_lock_code", drLpnStock.getObject("ref_lock_code"));

            // 移除wms_wave_lpn 波次对应的库存标签
            deleteWaveLpn.setObject("old_org_code", drLpnStock.getObject("org_code"));
            deleteWaveLpn.setObject("old_wave_code", drLpnStock.getObject("ref_lock_code"));
            deleteWaveLpn.setObject("old_lpn_id", drLpnStock.getObject("lpn_id"));
            deleteWaveLpn.setObject("old_lpn", drLpnStock.getObject("lpn"));
            deleteWaveLpn.setObject("old_mtrl_code", drLpnStock.getObject("mtrl_code"));
            masterDaoHelper.deleteTable("wms_wave_lpn", deleteWaveLpn);
        }

        // 1、保存 库存信息
        masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

        // 删除外箱包装关系
        if (isRemoveExtLpn) {
            // drLpnStock still holds the pre-update row here, so the ext_lpn passed is the outer
            // box that was just cleared.
            DataRow lpnTreeParams = new DataRowImpl();
            lpnTreeParams.setString("org_code", orgCode);
            // 外箱标签
            lpnTreeParams.setString("ext_lpn", drLpnStock.getString("ext_lpn"));
            bsLpnCommonService.deletePackRelationForMp(lpnTreeParams);
        }

        // 重新读取更新后的库存数据
        drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 1L);

        // 2、保存 库位履历

        // 源库位出库记录
        DataRow srcStorelocOut = new DataRowImpl();

        // The out row and the in row each take their own sequence value.
        srcStorelocOut.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
        srcStorelocOut.setString("org_code", orgCode);
        srcStorelocOut.setDate("trx_date", currentDate);
        srcStorelocOut.setString("trx_by", userCode);
        if (params.existsAndNotEmpty("opt_src_type")) {
            srcStorelocOut.setInt("opt_src_type", params.getInt("opt_src_type"));
        } else {
            // Without opt_src_type the source type defaults to 5, and the in row below follows the
            // same rule.
            srcStorelocOut.setInt("opt_src_type", 5);
        }

        // 变更数量，指定了变更数量时以其为准
        BigDecimal trxQty = drLpnStock.getNumeric("lpn_qty");
        // Example: moving 4 of a label leaves trx_qty at 4, and without bind_qty the reloaded
        // lpn_qty is logged.
        if (params.existsAndNotEmpty("bind_qty")) {
            trxQty = params.getNumeric("bind_qty");
        }
        srcStorelocOut.setNumeric("trx_qty", trxQty);
        // io_type 2 marks the move out of the old location and io_type 1 marks the move into the
        // target. Both rows record the same quantity, user and server time.
        srcStorelocOut.setInt("io_type", 2);
        if (drLpnStock.existsAndNotEmpty("lpn")) {
            srcStorelocOut.setString("lpn", drLpnStock.getString("lpn"));
        }
        srcStorelocOut.setString("lpn_id", drLpnStock.getString("lpn_id"));
        srcStorelocOut.setString("mtrl_code", drLpnStock.getString("mtrl_code"));
        srcStorelocOut.setString("store_code", drLpnStock.getString("store_code"));
        // The old location comes from the row read before the update, because the reloaded row
        // already shows the target.
        srcStorelocOut.setString("storeloc_code", oldStorelocCode);
        masterDaoHelper.insertTable("bs_storeloc_tran", srcStorelocOut);

        // 目标库位入库记录
        DataRow newStorelocIn = new DataRowImpl();
        newStorelocIn.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
        newStorelocIn.setString("org_code", orgCode);
        newStorelocIn.setDate("trx_date", currentDate);
        newStorelocIn.setString("trx_by", userCode);
        if (params.existsAndNotEmpty("opt_src_type")) {
            newStorelocIn.setInt("opt_src_type", params.getInt("opt_src_type"));
        } else {
            newStorelocIn.setInt("opt_src_type", 5);
        }
        newStorelocIn.setNumeric("trx_qty", trxQty);
        newStorelocIn.setInt("io_type", 1);
        if (drLpnStock.existsAndNotEmpty("lpn")) {
            newStorelocIn.setString("lpn", drLpnStock.getString("lpn"));
        }
        newStorelocIn.setString("lpn_id", drLpnStock.getString("lpn_id"));
        newStorelocIn.setString("mtrl_code", drLpnStock.getString("mtrl_code"));
        newStorelocIn.setString("store_code", drLpnStock.getString("store_code"));
        newStorelocIn.setString("storeloc_code", storelocCode);
        masterDaoHelper.insertTable("bs_storeloc_tran", newStorelocIn);

        // 3、保存标签日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", orgCode);
        if (params.existsAndNotEmpty("evt_code")) {
            bsLogDto.getBody().setString("evt_code", params.getString("evt_code"));
        } else {
            // Without evt_code the label log uses EVT_BS00006.
            bsLogDto.getBody().setString("evt_code", "EVT_BS00006");
        }
        if (drLpnStock.existsAndNotEmpty("lpn")) {
            bsLogDto.getBody().setString("lpn", drLpnStock.getString("lpn"));
        }
        bsLogDto.getBody().setString("lpn_id", drLpnStock.getString("lpn_id"));
        bsLogDto.getBody().setString("mtrl_code", drLpnStock.getString("mtrl_code"));
        bsLogDto.getBody().setString("store_code", drLpnStock.getString("store_code"));
        bsLogDto.getBody().setString("storeloc_code", storelocCode);
        if (isRemoveExtLpn) {
            // The cleared outer-label value is written into the log body only when it was removed.
            bsLogDto.getBody().setObject("ext_lpn", updateLpnStock.getObject("ext_lpn"));
        }

        DataRow lpnStockLog = bsLogDto.add("bs_lpn_stock");
        lpnStockLog.addAll(updateLpnStock);
        // The bs_lpn_stock log copies the update row, old and new keys together, and then applies
        // the same key trimming as the system log.
        BsUtils.removeNotUpdatedOldKey(lpnStockLog);

        if (isConfirmWave) {
            DataRow waveLpnLog = bsLogDto.add("wms_wave_lpn");
            // A removed wave lock adds a second log section holding the deleted wms_wave_lpn key.
            waveLpnLog.addAll(deleteWaveLpn);
        }
        bsService.insertBsLog(bsLogDto);

        // 系统日志
        DataRow imsLog = new DataRowImpl();
        imsLog.setString("log_type", "m");
        // Trimming happens after the copy into the label log, so both logs get the same content.
        BsUtils.removeNotUpdatedOldKey(updateLpnStock);
        imsLog.setObject("log_data", updateLpnStock);

        // 根据物料管理类型确定单据代码
        int mgType = 1;
        if (params.existsAndNotEmpty("mgType")) {
            mgType = params.getInt("mg_type");
        } else {
            // The material row is looked up through the reloaded stock row to get its mg_type.
            DataRow drMtrl = checkHelper.checkData("bs_mtrl", drLpnStock, 1L);
            mgType = drMtrl.getInt("mg_type");
        }
        // mg_type 1 uses the label before the move as doc_code, 2 uses the material code, and 3
        // uses the lot number. Any other value leaves doc_code unset.
        if (1 == mgType) {
            imsLog.setString("doc_code", oldLpn);
        }
        if (2 == mgType) {
            imsLog.setString("doc_code", drLpnStock.getString("mtrl_code"));
        }
        if (3 == mgType) {
            imsLog.setString("doc_code", drLpnStock.getString("lotno"));
        }
        masterDaoHelper.insertImsLog(imsLog);
    }

    /**
     * 按物料变更，变更数量小于库存数量时先拆分库存
     * <p>
     * 参数
     * <ol>
     * <li>必填参数：lpn_id : 标签id， bind_qty : 变更数量， storeloc_code : 目标库位。
     * </ol>
     */
    @MasterTransactional
    public void saveChangeAndSplitLpnStockByMtrl(DataRow params) {
        // bs_lpn_stock_data_row must hold the label checked by checkInputQty, because its quantity
        // decides whether a split is needed.
        checkHelper.checkParams(params, new String[]{"lpn_id", "bind_qty", "storeloc_code"}, 3L);

        BigDecimal bindQty = params.getNumeric("bind_qty");

        DataRow drLpnStock = params.getObject("bs_lpn_stock_data_row", DataRow.class);

        BigDecimal srcLpnQty = drLpnStock.getNumeric("lpn_qty");

        // saveChangeByLpnOne reads evt_code and opt_src_type, not these prefixed keys, so its own
        // defaults apply unless the caller set them.
        params.setString("aevt_code", "EVT_BS00006");
        params.setInt("aopt_src_type", 5);

        // 部分变更时，拆分出新的库存标签再变更
        if (NumberUtils.less(bindQty, srcLpnQty)) {
            // Example: a label holding 10 with bind_qty 4 is split. The new label's stock row is
            // reloaded and moved, while the original keeps the rest at its old location.
            String newLpnId = wmsStorelocBindService.saveBySplitMtrl(params, drLpnStock);
            drLpnStock.setString("lpn_id", newLpnId);
            drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 1L);
        }

        // With bind_qty equal to the stock, the original row is moved whole and its quantity is
        // rewritten to the same value.
        saveChangeByLpnOne(params, drLpnStock);
    }

    /**
     * 按库位变更，逐个变更源库位下的库存
     *
     * @param params 参数
     */
    @MasterTransactional
    public void saveChangeByStoreloc(DataRow params) {
        // The table comes from checkSourceStorelocForChangeByStoreloc, and params already carry
        // the target location.
        DataTable lpnStockTable = params.getObject("bs_lpn_stock_data_table", DataTable.class);

        // No bind_qty is passed per row, so each row moves its full quantity to the target.
        lpnStockTable.forEach(dataRow -> saveChangeByLpnOne(params, dataRow));
    }
}
