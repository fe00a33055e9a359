/*
 * Recommends stock LPNs that can be picked for one material line of a transfer document.
 * `recommend` validates the request, loads the transfer row and runs the custom rule interceptor.
 * `recommendCommon` then dispatches on `recommend_type` to `recommendList`. That method queries
 * candidate stock, narrows it through a fixed chain of screens (bonded check, inventory-lock, SKU,
 * lot, quality/red-card, MSD exposure, store, FIFO) and returns the survivors. The steps share
 * state only through the `params` DataRow, under keys such as `_bs_mo_row_key_`,
 * `_mn_store_code_key_`, `store_code`, `sku_code`, `lotno`, `is_check_msd` and `mg_type`. Each key
 * must be written before a later step reads it, so `recommend` has to run before
 * `recommendCommon`, and the setup calls in `recommendList` must come before the stock query.
 */
package com.renvevex.ims.common.service.wms.allotmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.BaseWmsRecommendService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsAllotRecommendService extends BaseWmsRecommendService {

    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Entry point. It runs the base checks, resolves the transfer row and the custom rule hook,
     * then hands a parameter row built from `checkParams` to `recommendCommon`, whose result is
     * returned unchanged.
     */
    @Override
    public DataRow recommend(DataRow checkParams) {
        recommendBefore(checkParams);

        // `recommend_type` must be present and convertible to Integer; `checkHelper` rejects the
        // call otherwise.
        int recommendType = checkHelper.checkParamsAndGetValue(checkParams, "recommend_type", 5L, Integer.class);
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        // Type 5 works against one existing LPN, so `lpn_id` becomes mandatory and its stock row
        // must exist. The row's `lpn` text is copied into `params` for the later screens.
        if (5 == recommendType) {
            checkHelper.checkParams(checkParams, new String[]{"lpn_id"}, 5L);
            DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
            params.setString("lpn", lpnStockRow.getString("lpn"));
        }
        logger.debug("------RECOMMEND：开始 - recommend参数如下：{}", checkParams);
        // The transfer row is kept under `_bs_mo_row_key_`; `screenFifoData` and
        // `screenFifoDataBySwhDev` read `fl_rule` from it, so this key must be set before
        // `recommendCommon` runs.
        DataRow wmsAllotRow = checkDataBsMo(params);
        params.setObject("_bs_mo_row_key_", wmsAllotRow);

        // The interceptor receives the caller's original `checkParams`, not the enriched `params`.
        checkHelper.checkCustomInterfaceCall(() -> executeWmsFlRuleApi(checkParams));

        return recommendCommon(params);
    }

    /**
     * Dispatches on `recommend_type`. Types 3 and 4 store the screened stock table under
     * `_result_`, which `setReturnResultData` then moves into the result. Any other type except 5
     * reaches `setReturnResultData` with no `_result_` set.
     */
    @Override
    public DataRow recommendCommon(DataRow params) {
        DataRow result = DataRowImpl.create();

        int recommendType = checkHelper.checkParamsAndGetValue(params, "recommend_type", 5L, Integer.class);
        // `org_code`, `allot_code` and `mtrl_code` are checked again here because
        // `recommendCommon` is public and can be called without `recommend`.
        checkHelper.checkParams(params, new String[]{"org_code", "allot_code", "mtrl_code"}, 5L);

        switch (recommendType) {
            case 3:
                logger.debug("------RECOMMEND：推荐料塔和亮灯货架锁料LPN - recommendTowerOrLs");
                params.setObject("_result_", this.recommendList(params));
                break;
            case 4:
                logger.debug("------RECOMMEND：推荐CTU锁料LPN - recommendCtu");
                params.setObject("_result_", this.recommendList(params));
                break;
            // For type 5 the method returns the empty result on every path. Lock-queue lookups are
            // tried first with this LPN as `lock_lpn_id` and then without it. `recommendList` runs
            // only when both lookups find nothing.
            case 5:
                params.setString("lock_lpn_id", params.getString("lpn_id"));
                DataTable lockDataTable = getLockQueueRecommendInfo(params, 1);
                if (lockDataTable.isNotEmpty()) {
                    return result;
                }
                // Removing `lock_lpn_id` widens the second lookup beyond the single LPN, so the
                // key must not survive into it.
                params.remove("lock_lpn_id");

                lockDataTable = getLockQueueRecommendInfo(params, 1);
                if (lockDataTable.isNotEmpty()) {
                    return result;
                }

                this.recommendList(params);

                return result;
        }

        setReturnResultData(params, result);

        return result;
    }

    /**
     * Drops stock whose LPN is held by an inventory-count lock in the source organisation, then
     * always passes the rest through the destination-side check in `screenToStoreTsLockData`.
     * Example: stocks A, B and C with B locked leave A and C, and the destination check may remove
     * more.
     */
    @Override
    public List<DataRowImpl> screenTsLockData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        DataRow rcCheckParams = DataRowImpl.create();
        rcCheckParams.setString("aorg_code", params.getString("org_code"));

        // A caller may pass a list in `amtrl_codes` to check several materials at once. Otherwise
        // the single `mtrl_code` is wrapped in a one-element list so the lock query always gets a
        // collection.
        if (params.exists("amtrl_codes")) {
            rcCheckParams.setObject("amtrl_codes", params.getObject("amtrl_codes"));
        } else {
            String mtrlCode = params.getString("mtrl_code");
            rcCheckParams.setObject("amtrl_codes", Arrays.asList(mtrlCode));
        }

        // The store filter is applied only when `getBsMnStoreData` (or the caller) has already set
        // the store list. Without it the lock lookup covers every store of the organisation.
        if (params.existsAndNotNull("_mn_store_code_key_")) {
            rcCheckParams.setObject("astore_codes", params.getObject("_mn_store_code_key_"));
        }

        DataTable dataTable = wmsTsHdCustomService.getLpnLockDataSetForBl(rcCheckParams);
        // With no source-side locks the list is not filtered here, but the destination-side screen
        // still runs.
        if (dataTable == null || dataTable.isEmpty()) {
            return this.screenToStoreTsLockData(params, bsLpnStocks);
        }

        // The case-sensitive row is used as a set of locked `lpn_id` values, giving one lookup per
        // stock row instead of a scan of the lock table.
        DataRow excludeRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            excludeRow.setString(row.getString("lpn_id"), "y");
        });

        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> {
            return excludeRow.notExists(row.getString("lpn_id"));
        }).collect(Collectors.toList());

        return this.screenToStoreTsLockData(params, newBsLpnStocks);
    }

    @Override
    public void setReturnResultData(DataRow params, DataRow result) {
        super.setReturnResultData(params, result);
    }

    /**
     * Fills `_mn_store_code_key_` (a one-element store list) and `store_code` once per request. An
     * existing key short-circuits, so repeated calls cost nothing. A caller-supplied `store_code`
     * wins over the transfer's source store.
     */
    @Override
    public void getBsMnStoreData(DataRow params) {
        if (params.exists("_mn_store_code_key_")) {
            return;
        }

        if (params.existsAndNotEmpty("store_code")) {
            params.setObject("_mn_store_code_key_", Arrays.asList(params.getString("store_code")));
            return;
        }

        // The fallback takes the transfer's source store. Setting `store_code` as well matters
        // because the stock query binds `:store_code` and the validity filter in `recommendList`
        // compares against it.
        String sql = "select src_store_code from wms_allot where allot_code=:allot_code and org_code=:org_code";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, params);
        params.setObject("_mn_store_code_key_", Arrays.asList(dataRow.getString("src_store_code")));
        params.setObject("store_code", dataRow.getObject("src_store_code"));
        logger.debug("------RECOMMEND：获取单据仓库信息 - getBsMnStoreData，条数{} ", BigDecimal.ONE);
    }

    /**
     * 在recommend先做一些基础参数判断
     */
    @Override
    protected void recommendBefore(DataRow checkParams) {
        // These four keys are required before anything else, including the type-5 LPN lookup.
        checkHelper.checkParams(checkParams, new String[]{"recommend_type", "org_code", "allot_code", "mtrl_code"}, 5L);
    }

    @Override
    protected DataRow checkDataBsMo(DataRow params) {
        // `checkData` with `wms_allot` resolves the transfer header from `params` (by `org_code`
        // and `allot_code`, both checked earlier) and fails when it is missing.
        DataRow allotRowDto = checkHelper.checkData("wms_allot", params, 1L);
        return allotRowDto;
    }

    @Override
    protected String getMoMtrlSkuLotnoRowKey() {
        return "_mn_mtrl_row_key_";
    }

    @Override
    protected void executeWmsFlRuleApi(DataRow checkParams) {
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsFlRuleForRwMoApi(checkParams));
    }

    @Override
    protected List<DataRowImpl> getMoMtrlSkuLotnoTable(DataRow params) {
        return null;
    }

    /**
     * Runs the full screening chain and returns the surviving stock rows. It returns a new empty
     * DataTable as soon as the bonded check fails or any step leaves nothing. The order matters:
     * cheap in-memory filters run after the single stock query, and FIFO runs last so it ranks
     * only stock that passed every other rule.
     */
    @Override
    protected DataTable recommendList(DataRow params) {
        // Reads the transfer row from `params` under `wms_allot`; its org and store codes feed the
        // bonded check and the destination lock screen.
        DataRow allotRow = params.getObject("wms_allot", DataRow.class);
        DataTable nullDataTable = new DataTable();
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);

        // The material's MSD flag decides whether `getBsLpnStockData` adds its MSD condition.
        // Anything other than `y`, including null, yields `n`.
        if ("y".equals(bsMtrlRow.getString("is_msd"))) {
            params.setString("is_check_msd", "y");
        } else {
            params.setString("is_check_msd", "n");
        }

        DataRow bonded = DataRowImpl.create();
        bonded.setString("src_org_code", allotRow.getString("org_code"));
        bonded.setString("src_store_code", allotRow.getString("src_store_code"));
        bonded.setString("to_org_code", allotRow.getString("to_org_code"));
        bonded.setString("to_store_code", allotRow.getString("to_store_code"));
        bonded.setString("mtrl_code", bsMtrlRow.getString("mtrl_code"));

        // A failed bonded-attribute check is not an error: the recommendation just comes back
        // empty.
        if (!checkIsBonded(bonded)) {
            logger.debug("------RECOMMEND：物料编码{}，目的保税属性校验不通过 ", bsMtrlRow.getString("mtrl_code"));
            return nullDataTable;
        }

        // `mg_type` is stored here because both FIFO screens read it: 2 skips FIFO entirely, and 1
        // selects the LPN-level error messages.
        params.setNumeric("pack_qty", bsMtrlRow.getNumeric("pack_qty"));
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));

        // This step must precede the stock query and the SKU and lot screens: it fixes `sku_code`
        // and `lotno` in `params`, and `getBsMnStoreData` supplies the `store_code` the query
        // binds.
        this.setCheckMtrlAndSkuAndLotno(params);
        this.getBsMnStoreData(params);

        DataTable bsLpnStockTable = this.getBsLpnStockData(params);
        logger.debug("------RECOMMEND：获取库存信息 - getBsLpnStockData，条数{} ", bsLpnStockTable.getTotalSize());
        if (bsLpnStockTable.isEmpty()) {
            return nullDataTable;
        }

        // The rows are copied into a new list so the screens work on their own list while
        // `bsLpnStockTable` keeps its rows until they are replaced at the end.
        List<DataRowImpl> oldBsLpnStocks = bsLpnStockTable.getRows();
        List<DataRowImpl> bsLpnStocks = new ArrayList<>();
        bsLpnStocks.addAll(oldBsLpnStocks);
        bsLpnStocks = this.screenTsLockData(params, bsLpnStocks);
        logger.debug("------RECOMMEND：获取库存信息 - 过滤盘点锁定数据 - screenTsLockData，条数{} ", bsLpnStocks.size());
        if (bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        // Null and empty results are both treated as "nothing left" here and in the later checks.
        if ((bsLpnStocks = screenSkuData(params, bsLpnStocks)) == null || bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        if ((bsLpnStocks = screenLotnoData(params, bsLpnStocks)) == null || bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        // `allot_type` is read from `params`, not from the transfer row; `getBsLpnStockData` reads
        // it from the transfer row instead. Type 1 applies the combined red-card and overdue
        // screen. Other types mark `not_screen_part_rc` and screen only bad quality status.
        if (1 == params.getInt("allot_type")) {
            bsLpnStocks = screenAllRcAndOverDue(params, bsLpnStocks);
        } else {
            params.setString("not_screen_part_rc", "y");
            bsLpnStocks = screenBadQltyStatData(params, bsLpnStocks);
        }

        bsLpnStocks = screenRcData(params, bsLpnStocks);
        logger.debug("------RECOMMEND：获取库存信息 - 过滤红牌 - screenRcData，条数{} ", bsLpnStocks.size());
        if (bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        bsLpnStocks = screenMsdOverDueData(params, bsLpnStocks);
        logger.debug("------RECOMMEND：获取库存信息 - 过滤暴露超时数据 - screenMsdOverDueData，条数{} ", bsLpnStocks.size());
        if (bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        // When checking one given LPN's validity, only stock in the request's `store_code` is
        // kept, so a candidate from another store cannot be offered in its place.
        if (this.isRecommendTypeByValid(params)) {
            if (params.existsAndNotEmpty("store_code")) {
                bsLpnStocks = bsLpnStocks.stream().filter(row -> {
                    return params.getString("store_code").equals(row.getString("store_code"));
                }).collect(Collectors.toList());
            }

            if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
                return nullDataTable;
            }
        }

        // The FIFO variant follows the recommend mode. Tower/light-shelf and CTU modes use the
        // device-aware screen without the validity exception; every other mode uses
        // `screenFifoData`.
        if (this.isRecommendTypeByTowerOrLs(params)) {
            bsLpnStocks = this.screenFifoDataByTowerOrLs(params, bsLpnStocks);
        } else {
            if (this.isRecommendTypeByCtu(params)) {
                bsLpnStocks = this.screenFifoDataByCtu(params, bsLpnStocks);
            } else {
                bsLpnStocks = screenFifoData(params, bsLpnStocks);
            }
        }

        if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
            logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，条数{} ", 0);
            return nullDataTable;
        }
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，条数{} ", bsLpnStocks.size());

        // The original DataTable is reused and refilled with the screened rows, so the caller
        // receives the table object the query produced.
        bsLpnStockTable.clearRows();
        bsLpnStockTable.addRows(bsLpnStocks);
        return bsLpnStockTable;
    }

    /**
     * Returns false when the bonded attributes of the material and of the source and destination
     * stores break the destination organisation's `bsp035` and `bsp079` settings. All four org and
     * store codes are mandatory, and both stores must exist.
     */
    protected boolean checkIsBonded(DataRow params) {
        String srcOrgCode = checkHelper.checkParamsAndGetValue(params, "src_org_code", 3L, String.class);
        String srcStoreCode = checkHelper.checkParamsAndGetValue(params, "src_store_code", 3L, String.class);
        String toOrgCode = checkHelper.checkParamsAndGetValue(params, "to_org_code", 3L, String.class);
        String toStoreCode = checkHelper.checkParamsAndGetValue(params, "to_store_code", 3L, String.class);

        DataRow storeParam = DataRowImpl.create();
        storeParam.setString("org_code", srcOrgCode);
        storeParam.setString("store_code", srcStoreCode);
        DataRow srcStoreDataRow = checkHelper.checkData("bs_store", storeParam, 9L);

        // The same parameter row is reused for the destination store lookup after the source store
        // has already been read, so overwriting its keys is safe.
        storeParam.setString("org_code", toOrgCode);
        storeParam.setString("store_code", toStoreCode);
        DataRow toStoreDataRow = checkHelper.checkData("bs_store", storeParam, 9L);

        /** 保税属性管控，2-物料保税属性与目标仓库保税属性一致 **/
        int bsp035Strategy = this.bsOrgPrmService.getInt(toOrgCode, "bsp035", true);

        /** 调拨保税属性管控，1-源仓库与目标仓库保税属性一致，3-源仓库保税属性未启用、目标仓库保税属性启用时不允许 **/
        int bsp079Strategy = this.bsOrgPrmService.getInt(toOrgCode, "bsp079", true);

        boolean isCkError = false;
        // Under `bsp035` = 2 the material must exist in both organisations (the two `checkData`
        // calls). Its bonded flag in the destination organisation must equal the destination
        // store's. A mismatch returns false before the store-to-store rule is considered.
        if (bsp035Strategy == 2 && params.existsAndNotEmpty("mtrl_code")) {
            String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
            String sql = "select is_bonded from vi_wms_mtrl where org_code=:org_code and mtrl_code = :mtrl_code";
            DataRow commParam = DataRowImpl.create();
            commParam.setString("org_code", srcOrgCode);
            commParam.setString("mtrl_code", mtrlCode);
            checkHelper.checkData("bs_mtrl", commParam, 9L);
            commParam.setString("org_code", toOrgCode);
            commParam.setString("mtrl_code", mtrlCode);
            checkHelper.checkData("bs_mtrl", commParam, 9L);
            DataRow toMtrlRow = this.masterDaoHelper.selectOne(sql, commParam);

            // The comparison calls `equals` on the material's value, so the view must return a
            // non-null `is_bonded` for this material.
            if (!toMtrlRow.getString("is_bonded").equals(toStoreDataRow.getString("is_bonded"))) {
                return false;
            }
        }

        // Store flags are compared only when they differ. Example: source `n` and destination `y`
        // fail under `bsp079` = 1 and also under 3. Source `y` and destination `n` fail under 1
        // but pass under 3. Any other strategy value never fails here.
        if (!srcStoreDataRow.getString("is_bonded").equals(toStoreDataRow.getString("is_bonded"))) {
            if (bsp079Strategy == 1) {
                isCkError = true;
            }

            if (bsp079Strategy == 3 && "n".equals(srcStoreDataRow.getString("is_bonded")) && "y".equals(toStoreDataRow.getString("is_bonded"))) {
                isCkError = true;
            }

            if (isCkError) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps only stock whose `lotno` equals the requested lot exactly. An absent or empty lot,
     * which `setCheckMtrlAndSkuAndLotno` may have written as "", returns the list untouched.
     */
    @Override
    protected List<DataRowImpl> screenLotnoData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        if (params.notExistsOrIsEmpty("lotno")) {
            return bsLpnStocks;
        }

        String lotno = params.getString("lotno");

        logger.debug("------RECOMMEND：获取库存信息 - 过滤批次（lotno）数据前 - screenLotnoData，条数{}，LOTNO：{} ", bsLpnStocks.size(), lotno);

        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> {
            return lotno.equals(row.getString("lotno"));
        }).collect(Collectors.toList());

        logger.debug("------RECOMMEND：获取库存信息 - 过滤批次（lotno）数据后 - screenLotnoData，条数{}，LOTNO：{} ", newBsLpnStocks.size(), lotno);

        return newBsLpnStocks;
    }

    /**
     * 过滤FIFO出库规则
     */
    @Override
    protected List<DataRowImpl> screenFifoData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // FIFO is skipped when the caller sets `is_check_fifo` to `n`, when `mg_type` is 2, or
        // when the transfer's `fl_rule` is 3.
        if (params.existsAndNotEmpty("is_check_fifo") && "n".equals(params.getString("is_check_fifo"))) {
            return bsLpnStocks;
        }

        if (2 == params.getInt("mg_type")) {
            return bsLpnStocks;
        }

        DataRow wmsMnRow = params.getObject("_bs_mo_row_key_", DataRow.class);
        if (3 == wmsMnRow.getInt("fl_rule")) {
            return bsLpnStocks;
        }

        // The FIFO granularity comes from the transfer's material lines. At least one row must
        // match, because `Optional.get` on an empty stream throws. When several lines exist, the
        // largest `fl_day` is used: for example, rows with 3 and 7 give 7.
        String sql = "select fl_day from wms_allot_mtrl where org_code=:org_code and mtrl_code=:mtrl_code and allot_code=:allot_code ";
        DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", params.getString("org_code"));
        comParam.setString("mtrl_code", params.getString("mtrl_code"));
        comParam.setString("allot_code", params.getString("allot_code"));
        DataTable dsMtrlTable = this.masterDaoHelper.select(sql, comParam);

        BigDecimal maxFlday = dsMtrlTable.stream().max(Comparator.comparing(o -> o.getNumeric("fl_day"))).get().getNumeric("fl_day");
        int flDay = maxFlday.intValue();

        String bsp123 = this.wmsStrategyService.getBsPrmNotControlFlRuleSwhDevTypeStrategy(params, null);
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，策略【不管控出库规则设备类型】：{} ", bsp123);

        List<DataRowImpl> subBsLpnStockList = new ArrayList<>();
        List<DataRowImpl> swhBsLpnStockList = new ArrayList<>();

        // Rows are split into two lists. Stock on a device whose demand type is enabled in the
        // `bsp123` strategy bypasses FIFO and goes to `swhBsLpnStockList`. The mapping is strategy
        // element 1 to type 0, 7 to 5, 2 to 1, 4 to 2 and 5 to 3. Rows with no device type, or
        // with a type not enabled, stay subject to FIFO. Example: with element 4 enabled, a row of
        // type 2 bypasses.
        if (StringUtils.isNotBlank(bsp123)) {
            bsLpnStocks.forEach(row -> {
                if (row.notExistsOrIsNull("swh_dmd_type")) {
                    subBsLpnStockList.add(row);
                    return;
                }

                if (BsUtils.includeElement(bsp123, 1) && 0 == row.getInt("swh_dmd_type")) {
                    swhBsLpnStockList.add(row);
                    return;
                }

                if (BsUtils.includeElement(bsp123, 7) && 5 == row.getInt("swh_dmd_type")) {
                    swhBsLpnStockList.add(row);
                    return;
                }

                if (BsUtils.includeElement(bsp123, 2) && 1 == row.getInt("swh_dmd_type")) {
                    swhBsLpnStockList.add(row);
                    return;
                }

                if (BsUtils.includeElement(bsp123, 4) && 2 == row.getInt("swh_dmd_type")) {
                    swhBsLpnStockList.add(row);
                    return;
                }

                if (BsUtils.includeElement(bsp123, 5) && 3 == row.getInt("swh_dmd_type")) {
                    swhBsLpnStockList.add(row);
                    return;
                }

                subBsLpnStockList.add(row);
            });
        } else {
            // A blank strategy means every row goes through FIFO.
            subBsLpnStockList.addAll(bsLpnStocks);
        }

        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，swhBsLpnStockList的个数：{} ", swhBsLpnStockList.size());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，subBsLpnStockList的个数：{} ", subBsLpnStockList.size());

        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，出库粒度：{} ", flDay);

        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("lpn_stock_list", subBsLpnStockList);
        checkParams.setInt("fl_day", flDay);
        checkParams.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
        // `screenFlRule` applies the rule and granularity to the FIFO-subject rows only. The
        // bypassing rows are then appended after them, so they always follow the FIFO-ordered
        // ones.
        List<DataRowImpl> fifoList = this.bsLpnStockService.screenFlRule(checkParams);

        if (!swhBsLpnStockList.isEmpty()) {
            fifoList.addAll(swhBsLpnStockList);
        }

        // In validity mode the LPN being checked must survive FIFO. If it does not, a
        // BusinessException is thrown naming the first FIFO row as the stock that should go first.
        // The message depends on `fl_rule` (1 or 2), on `mg_type` 1 (LPN-level versus lot/date
        // wording) and on whether the LPN differs from its outer `ext_lpn`. Any other `fl_rule`
        // value returns the list without raising.
        if (isRecommendTypeByValid(params)) {
            long count = fifoList.stream().filter(row -> row.getString("lpn_id").equals(params.getString("lpn_id"))).count();
            if (count < 1) {
                DataRow oneRow = fifoList.get(0);
                if (1 == wmsMnRow.getInt("fl_rule")) {
                    if (1 == params.getInt("mg_type")) {
                        if (!oneRow.notExistsOrIsEmpty("lpn")
                                && !StringUtils.equals(oneRow.getString("lpn"), oneRow.getString("ext_lpn"))) {
                            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0464", new Object[]{this.messageHelper.getColumn("lpn"), oneRow.getString("lpn")}));
                        }
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1253", new Object[]{oneRow.getString("lpn"), oneRow.getNumeric("lpn_qty"), this.formatHelper.formatDateTime(oneRow.getDate("fifo_date"))}));
                    }
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1331", new Object[]{this.checkHelper.getColumnNameAndValue(oneRow, new String[]{"lotno", "fifo_date"})}));
                } else if (2 == wmsMnRow.getInt("fl_rule")) {
                    if (1 == params.getInt("mg_type")) {
                        if (!oneRow.notExistsOrIsEmpty("lpn")
                                && !StringUtils.equals(oneRow.getString("lpn"), oneRow.getString("ext_lpn"))) {
                            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0465"
                                    , new Object[]{this.messageHelper.getColumn("lpn"), oneRow.getString("lpn")}));
                        }
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1254",
                                new Object[]{oneRow.getString("lpn"), oneRow.getNumeric("lpn_qty"),
                                        this.formatHelper.formatDateTime(oneRow.getDate("fifo_date"))}));
                    }
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1332", new Object[]{this.checkHelper.getColumnNameAndValue(oneRow, new String[]{"lotno", "fifo_date"})}));
                }
            }
        }

        return fifoList;
    }

    /**
     * Builds a case-sensitive set keyed by `lpn_id` of stock under partial red-card control, used
     * to exclude those LPNs. A row already placed in `params` under `rc_exclude_data` is returned
     * as is. The row built here is not stored back into `params`.
     */
    @Override
    protected DataRow getMtrlPartRcDataRow(DataRow params) {
        if (params.exists("rc_exclude_data")) {
            return params.getObject("rc_exclude_data", DataRow.class);
        }
        DataRow excludeRow = CaseSensitiveDataRowImpl.create();

        // With `is_check_rc` = `n` an empty set is returned, so no LPN is excluded.
        if (params.existsAndNotEmpty("is_check_rc") && "n".equals(params.getString("is_check_rc"))) {
            return excludeRow;
        }

        DataRow selParams = DataRowImpl.create();
        selParams.setString("aorg_code", params.getString("org_code"));
        selParams.setString("amtrl_code", params.getString("mtrl_code"));
        // Supplier, manufacturer, lot and date code narrow the red-card lookup. Each goes through
        // `getStringOrDefaultBlank` before being bound.
        selParams.setString("asup_code", getStringOrDefaultBlank(params, "sup_code"));
        selParams.setString("amf_code", getStringOrDefaultBlank(params, "mf_code"));
        selParams.setString("alotno", getStringOrDefaultBlank(params, "lotno"));
        selParams.setString("adc", getStringOrDefaultBlank(params, "dc"));
        selParams.setString("all_flg", "y");

        List<DataRowImpl> dataRows = this.bsRcService.bsGetMtrlRcCodeDataSet(selParams);
        if (dataRows == null || dataRows.isEmpty()) {
            return excludeRow;
        }

        dataRows.forEach(row -> {
            excludeRow.setString(row.getString("lpn_id"), "y");
        });

        return excludeRow;
    }

    /**
     * CTU and tower/light-shelf modes share one FIFO implementation; only the CTU path
     * additionally publishes a per-location grouping.
     */
    @Override
    protected List<DataRowImpl> screenFifoDataByCtu(DataRow params, List<DataRowImpl> bsLpnStocks) {
        return this.screenFifoDataBySwhDev(params, bsLpnStocks);
    }

    @Override
    protected List<DataRowImpl> screenFifoDataByTowerOrLs(DataRow params, List<DataRowImpl> bsLpnStocks) {
        return this.screenFifoDataBySwhDev(params, bsLpnStocks);
    }

    /**
     * 存储设备（料塔、亮灯货架、CTU）过滤FIFO出库规则
     */
    private List<DataRowImpl> screenFifoDataBySwhDev(DataRow params, List<DataRowImpl> bsLpnStocks) {
        if (2 == params.getInt("mg_type")) {
            return bsLpnStocks;
        }

        DataRow wmsMnRow = params.getObject("_bs_mo_row_key_", DataRow.class);
        if (3 == wmsMnRow.getInt("fl_rule")) {
            return bsLpnStocks;
        }

        // In CTU mode the stock that reaches this screen is grouped by `storeloc_code` and left in
        // `params` as `loc_ctu_mtrl_map`. The map is built before FIFO, so it also contains rows
        // FIFO later drops.
        if (this.isRecommendTypeByCtu(params)) {
            Map<Object, List<DataRowImpl>> locCtuMtrlMap = bsLpnStocks.stream().collect(Collectors.groupingBy(row -> {
                return row.getString("storeloc_code");
            }));

            params.setObject("loc_ctu_mtrl_map", locCtuMtrlMap);
        }

        String sql = "select fl_day from wms_allot_mtrl where org_code=:org_code and mtrl_code=:mtrl_code and allot_code=:allot_code ";
        DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", params.getString("org_code"));
        comParam.setString("mtrl_code", params.getString("mtrl_code"));
        comParam.setString("allot_code", params.getString("allot_code"));
        DataTable dsMtrlTable = this.masterDaoHelper.select(sql, comParam);

        // As in `screenFifoData`, at least one `wms_allot_mtrl` row must match, or `Optional.get`
        // throws.
        BigDecimal maxFlday = dsMtrlTable.stream().max(Comparator.comparing(o -> o.getNumeric("fl_day"))).get().getNumeric("fl_day");
        int flDay = maxFlday.intValue();

        String bsp123 = this.wmsStrategyService.getBsPrmNotControlFlRuleSwhDevTypeStrategy(params, null);
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，策略【不管控出库规则设备类型】：{} ", bsp123);

        List<DataRowImpl> subBsLpnStockList = new ArrayList<>();
        List<DataRowImpl> swhBsLpnStockList = new ArrayList<>();

        if (StringUtils.isNotBlank(bsp123)) {
            bsLpnStocks.forEach(row -> {
                if (row.notExistsOrIsNull("swh_dmd_type")) {
                    subBsLpnStockList.add(row);
                    return;
                }

                if (BsUtils.includeElement(bsp123, 1) && 0 == row.getInt("swh_dmd_type")) {
                    swhBsLpnStockList.add(row);
                    return;
                }

                if (BsUtils.includeElement(bsp123, 7) && 5 == row.getInt("swh_dmd_type")) {
                    swhBsLpnStockList.add(row);
                    return;
                }

                if (BsUtils.includeElement(bsp123, 2) && 1 == row.getInt("swh_dmd_type")) {
                    swhBsLpnStockList.add(row);
                    return;
                }

                if (BsUtils.includeElement(bsp123, 4) && 2 == row.getInt("swh_dmd_type")) {
                    swhBsLpnStockList.add(row);
                    return;
                }

                if (BsUtils.includeElement(bsp123, 5) && 3 == row.getInt("swh_dmd_type")) {
                    swhBsLpnStockList.add(row);
                    return;
                }
                subBsLpnStockList.add(row);
            });
        } else {
            subBsLpnStockList.addAll(bsLpnStocks);
        }

        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，otherList的个数：{} ", bsLpnStocks.size());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，swhBsLpnStockList的个数：{} ", swhBsLpnStockList.size());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，subBsLpnStockList的个数：{} ", subBsLpnStockList.size());

        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，出库粒度：{} ", flDay);

        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("lpn_stock_list", subBsLpnStockList);
        checkParams.setInt("fl_day", flDay);
        checkParams.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
        List<DataRowImpl> fifoList = this.bsLpnStockService.screenFlRule(checkParams);

        if (!swhBsLpnStockList.isEmpty()) {
            fifoList.addAll(swhBsLpnStockList);
        }

        return fifoList;
    }

    /**
     * Builds and runs the single stock query for the material in the resolved `store_code`,
     * excluding returned stock. Device, location and RMA attribute columns are joined in. Extra
     * conditions come from `bsLpnStockService.getConditionSql`, selected by a list of condition
     * codes that depends on the transfer type and the `is_check_*` switches.
     */
    private DataTable getBsLpnStockData(DataRow params) {
        logger.debug("------RECOMMEND：获取库存信息 - getBsLpnStockData");

        StringBuilder query = new StringBuilder();
        query.append("select bs_lpn_stock.global_id, bs_lpn_stock.lpn_id, bs_lpn_stock.org_code, bs_lpn_stock.lpn,\n");
        query.append(" bs_lpn_stock.lpn_type, bs_lpn_stock.mtrl_code,\n");
        query.append(" bs_lpn_stock.lpn_qty, bs_lpn_stock.loc_stat, bs_lpn_stock.qlty_stat, bs_lpn_stock.store_code, \n");
        query.append(" bs_lpn_stock.po_code, bs_lpn_stock.asn,\n");
        query.append(" bs_lpn_stock.storeloc_code, bs_lpn_stock.sup_code, bs_lpn_stock.sup_mtrl_code, bs_lpn_stock.lotno,\n");
        query.append(" bs_lpn_stock.erp_lotno,\n");
        query.append(" bs_lpn_stock.fifo_date, bs_lpn_stock.exp_date, bs_lpn_stock.cust_code, bs_lpn_stock.cust_mtrl_code,\n");
        query.append(" bs_lpn_stock.is_scrap, \n");
        query.append(" bs_lpn_stock.is_return, bs_lpn_stock.is_useup, bs_lpn_stock.msd_stat, bs_lpn_stock.sp_stat,\n");
        query.append(" bs_lpn_stock.scfm_code, bs_lpn_stock.ext_lpn,\n");
        query.append(" bs_lpn_stock.review_times, bs_lpn_stock.is_rc, bs_lpn_stock.lpn_lock_type,\n");
        query.append(" bs_lpn_stock.ref_lock_code, bs_lpn_stock.sku_code \n");

        query.append(",bs_store.is_bonded \n");
        query.append(",bs_storeloc.swh_dev_code,bs_storeloc.storesub_code,bs_swh_dmd.swh_dmd_type,bs_storeloc.swh_devlayer_no,bs_storeloc.swh_loc_no \n");
        query.append(",bs_storeloc.swh_loc_layer,bs_storeloc.swh_area \n");
        query.append(",bs_storeloc.swh_loc_stat,bs_swh_dev.is_valid is_valid_dev,bs_swh_dmd.is_valid is_valid_dmd,bs_storeloc.is_valid is_valid_loc\n");

        // Recommend type 2 adds display columns. Because `bs_mtrl` is an inner join in that mode,
        // stock whose material has no `bs_mtrl` row in the same organisation is left out.
        if (2 == params.getInt("recommend_type")) {
            query.append(",bs_mtrl_sku_hd.sku_name\n");
            query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.is_use_sku\n");
            query.append(",bs_storeloc.storerack_code \n");
        }

        query.append(",bs_lpn_attr.lpnattr_value rma_code \n");

        query.append("from bs_lpn_stock\n");
        query.append("left join bs_store on bs_lpn_stock.store_code =bs_store.store_code and bs_lpn_stock.org_code =bs_store.org_code \n");
        query.append("left join bs_storeloc on bs_storeloc.org_code =bs_lpn_stock.org_code and bs_storeloc.store_code =bs_lpn_stock.store_code and bs_storeloc.storeloc_code =bs_lpn_stock.storeloc_code\n");
        query.append("left join bs_swh_dev on bs_storeloc.swh_dev_code =bs_swh_dev.swh_dev_code \n");
        query.append("left join bs_swh_dmd on bs_swh_dmd.swh_dmd_code =bs_swh_dev.swh_dmd_code \n");

        if (2 == params.getInt("recommend_type")) {
            query.append("inner join bs_mtrl on bs_mtrl.org_code =bs_lpn_stock.org_code and bs_mtrl.mtrl_code =bs_lpn_stock.mtrl_code\n");
            query.append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code=bs_lpn_stock.sku_code\n");
        }

        // Only attribute type 1 is joined, and its value is exposed as `rma_code`. The condition
        // sits in the join, so stock without that attribute is still returned with a null
        // `rma_code`.
        query.append("left join bs_lpn_attr on bs_lpn_stock.lpn_id=bs_lpn_attr.lpn_id and bs_lpn_attr.lpnattr_type = 1 \n");
        query.append("where bs_lpn_stock.mtrl_code =:mtrl_code and bs_lpn_stock.is_return='n' and bs_lpn_stock.store_code=:store_code\n");

        // A fixed set of condition codes always applies. The transfer type adds further codes, and
        // a request without `allot_code` takes a single default code.
        List<Long> checkTypeList = new ArrayList<>(Arrays.asList(1024L, 134217728L, 4194304L, 16384L, 1073741824L));
        if (params.existsAndNotEmpty("allot_code")) {
            DataRow allotRow = checkHelper.checkData("wms_allot", params, 1L);

            if (1 == allotRow.getInt("allot_type")) {
                checkTypeList.add(262144L);
                checkTypeList.add(274877906944L);
                checkTypeList.add(536870912L);
            } else {
                checkTypeList.add(1048576L);
            }
        } else {
            checkTypeList.add(262144L);
        }

        // Each optional condition is on unless its switch is explicitly set to something other
        // than `y`; an absent key defaults to `y`.
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
            checkTypeList.add(4294967296L);
        }

        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
            checkTypeList.add(274877906944L);
        }

        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            checkTypeList.add(8589934592L);
        }

        String conditionSql = this.bsLpnStockService.getConditionSql("bs_lpn_stock",
                checkTypeList.toArray(new Long[checkTypeList.size()]));
        query.append(conditionSql + "\n");

        /** 有效性推荐时，限定为该LPN所在货位的设备类型及其外箱下的子载具 **/
        if (this.isRecommendTypeByValid(params)) {
            // In validity mode the given LPN's location decides the scope. Only when its device
            // demand type is 2 or 3 are results limited to that type. If the LPN also has an outer
            // `ext_lpn`, results are limited to the child outer LPNs returned for that node; an
            // empty child list adds no limit.
            DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
            if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
                int validSwhDmdType = this.wmsSwhDevService.getSwhDmdTypeByStorelocCode(bsLpnStockRow);
                if (2 == validSwhDmdType || 3 == validSwhDmdType) {
                    query.append("and bs_swh_dmd.swh_dmd_type =:valid_swh_dmd_type\n");
                    // Bind values for the extra clauses are written into `params` itself, so they
                    // remain there after the call.
                    params.setInt("valid_swh_dmd_type", validSwhDmdType);

                    if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
                        DataRow checkTreeParams = DataRowImpl.create();
                        checkTreeParams.setString("lpn", bsLpnStockRow.getString("ext_lpn"));
                        checkTreeParams.setString("org_code", bsLpnStockRow.getString("org_code"));
                        List<String> extLpns = this.bsLpnCommonService.getChildExtLpnsForCurrentNode(checkTreeParams);

                        if (!extLpns.isEmpty()) {
                            query.append("and bs_lpn_stock.ext_lpn in (:ext_lpns)\n");
                            params.setObject("ext_lpns", extLpns);
                        }
                    }
                }
            }
        }

        // Tower/light-shelf and CTU modes exclude stock whose location has a pre-lock row in
        // `bs_agv_storeloc_prelock`.
        if (this.isRecommendTypeByTowerOrLs(params) || this.isRecommendTypeByCtu(params)) {
            query.append("and not exists (select 1 from bs_agv_storeloc_prelock where bs_agv_storeloc_prelock.org_code=bs_lpn_stock.org_code and bs_agv_storeloc_prelock.store_code=bs_lpn_stock.store_code and bs_agv_storeloc_prelock.storeloc_code=bs_lpn_stock.storeloc_code)\n");
        }

        // The server time goes into `params` just before the query, so any `:current_date`
        // placeholder in the appended conditions can bind.
        params.setDate("current_date", this.masterDaoHelper.getServerDateTime());

        return this.masterDaoHelper.select(query.toString(), params);
    }

    /**
     * Keeps only rows whose `sku_code` equals the requested SKU. An absent or empty SKU leaves the
     * list as it is.
     */
    private List<DataRowImpl> screenSkuData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        if (params.notExistsOrIsEmpty("sku_code")) {
            return bsLpnStocks;
        }

        String skuCode = params.getString("sku_code");

        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> {
            return skuCode.equals(row.getString("sku_code"));
        }).collect(Collectors.toList());

        logger.debug("------RECOMMEND：获取库存信息 - 过滤SKU数据后 - screenSkuData，条数{}，SKU：{} ", newBsLpnStocks.size(), skuCode);

        return newBsLpnStocks;
    }

    /**
     * Decides the effective SKU and lot and always writes both back into `params`, "" when
     * unknown. A value from the document material row under `getMoMtrlSkuLotnoRowKey` wins. A
     * loose parameter is used only when the row gives a blank. Example: row SKU "" and parameter
     * SKU S1 give S1.
     */
    private void setCheckMtrlAndSkuAndLotno(DataRow params) {
        String skuCode = "";
        String lotno = "";

        if (params.existsAndNotNull(this.getMoMtrlSkuLotnoRowKey())) {
            DataRow mnMtrlRow = params.getObject(this.getMoMtrlSkuLotnoRowKey(), DataRow.class);
            if (mnMtrlRow.existsAndNotEmpty("sku_code")) {
                skuCode = mnMtrlRow.getString("sku_code");
            }

            if (mnMtrlRow.existsAndNotEmpty("lotno")) {
                lotno = mnMtrlRow.getString("lotno");
            }
        }

        if (params.existsAndNotEmpty("sku_code") && StringUtils.isBlank(skuCode)) {
            skuCode = params.getString("sku_code");
        }

        if (params.existsAndNotEmpty("lotno") && StringUtils.isBlank(lotno)) {
            lotno = params.getString("lotno");
        }

        params.setString("sku_code", skuCode);
        params.setString("lotno", lotno);
    }

    /**
     * Destination-side counterpart of `screenTsLockData`: it removes stock whose LPN is
     * lock-listed for the transfer's destination organisation and store. The material list is
     * built the same way, from `amtrl_codes` or the single `mtrl_code`.
     */
    private List<DataRowImpl> screenToStoreTsLockData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        DataRow allotRow = params.getObject("wms_allot", DataRow.class);

        DataRow rcCheckParams = DataRowImpl.create();
        rcCheckParams.setString("aorg_code", allotRow.getString("to_org_code"));

        if (params.exists("amtrl_codes")) {
            rcCheckParams.setObject("amtrl_codes", params.getObject("amtrl_codes"));
        } else {
            String mtrlCode = params.getString("mtrl_code");
            rcCheckParams.setObject("amtrl_codes", Arrays.asList(mtrlCode));
        }

        rcCheckParams.setObject("astore_codes", Arrays.asList(allotRow.getString("to_store_code")));

        DataTable dataTable = wmsTsHdCustomService.getLpnLockDataSetForBl(rcCheckParams);
        // Without destination locks the incoming list is returned as the same list object.
        if (dataTable == null || dataTable.isEmpty()) {
            return bsLpnStocks;
        }

        DataRow excludeRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            excludeRow.setString(row.getString("lpn_id"), "y");
        });

        List<DataRowImpl> newLpnStocks = bsLpnStocks.stream().filter(row -> {
            return excludeRow.notExists(row.getString("lpn_id"));
        }).collect(Collectors.toList());

        return newLpnStocks;
    }

    @Override
    protected Object getUserCtlRange() {
        return 5;
    }

    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        return "is_check_user_mtrl_power_allot";
    }
}
