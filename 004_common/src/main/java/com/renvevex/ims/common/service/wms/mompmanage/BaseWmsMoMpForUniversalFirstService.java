/*
 * Builds the first-set preparation list for a mo_code, optionally merged with other orders of a
 * mo_grp, and also serves blind LPN scans. getMpMnMtrlDtTableForUniversalMoFirstMp loads location
 * rows (bs_mo_mtrlloc), demand rows, out-stock relations and standard capacity. It cross-filters
 * demand against locations, then caps each main's demand by capacity × strategy times × dosage /
 * 60. calcMnMtrlRelationQty and calcMoMtrllocRelationQty split that demand over materials, wp and
 * wu. Rows whose out quantity already covers the first-set demand are dropped. Steps share state
 * through params keys (loc_row, bom_side_row, show_all, other_mo_mp_data, mpwork_sku_row) and
 * through relation rows that later steps read back, so call order matters.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 功能描述: 通用类工单首套备料点料通用基础CLASS
 */
public class BaseWmsMoMpForUniversalFirstService extends BaseWmsMoMpForUniversalByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalFirstService.class);

    /**
     * Copies the caller's entries into a new row, so keys the build writes (loc_row, bom_side_row
     * and others) are not placed on the caller's params object, then runs the first-set build.
     */
    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        return getMpMnMtrlDtTableForUniversalMoFirstMp(tableParams);
    }

    /**
     * Throws on every path, choosing one of four message keys by two tests: whether is_rework_mp
     * is "y", and whether wp_code is present and non-empty. Missing mo_code or wp_code become
     * blank in the message instead of failing.
     */
    @Override
    protected void throwMoMpMnMtrlDtTableNullException(DataRow params) {
        String moCode = getStringOrDefaultBlank(params, "mo_code");
        String wpCode = getStringOrDefaultBlank(params, "wp_code");
        // Rework preparation uses its own pair of messages; the inner test then decides whether
        // the message also names the wp_code.
        if ("y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
            if (params.existsAndNotEmpty("wp_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1279", moCode, wpCode));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0580", moCode));
            }
        } else {
            if (params.existsAndNotEmpty("wp_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1280", moCode, wpCode));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0579", moCode));
            }
        }
    }

    /**
     * Looks up location rows for the scanned LPN's material in the current mo_code. lpn_id and
     * mtrl_code from the LPN stock row are written into the caller's params, which the query then
     * binds. An empty result throws, and surviving rows pass the same wu status screen as the
     * normal list.
     */
    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        StringBuilder query = new StringBuilder();
        // The CTE yields one row per distinct mo_code/wp_code/wu_code from non-cancelled schedule
        // wp rows, so the join below cannot multiply location rows.
        query.append("with tmp_wu as (\n");
        query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
        query.append("    from bs_mo_sched_wp a \n");
        query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("      inner join bs_mo on bs_mo.org_code=b.org_code and b.mo_code =bs_mo.mo_code\n");
        query.append("    where a.is_cancel='n'\n");
        query.append(")\n");
        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code  \n");
        query.append(",tmp_wu.wu_code\n");
        query.append("from bs_mo_mtrlloc\n");
        // A left join keeps location rows whose wp has no active wu; their wu_code is then null.
        query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        query.append("where bs_mo_mtrlloc.mo_code=:mo_code and bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // The message depends on isMgTypeForLpn: one form names the LPN, the other names only the
        // material and mo_code.
        if (dataTable.isEmpty()) {
            if (isMgTypeForLpn()) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"),
                        lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", lpnStockRow.getString("mtrl_code"),
                        params.getString("mo_code")));
            }
        }
        // The list is screened by wu state before being returned, matching the step that
        // getMpMnMtrlDtTableForUniversalMoFirstMp applies to its own rows.
        screenWuCodeSuccessOrCancle(params, dataTable.getRows());
        return dataTable;
    }

    /**
     * @description 获取最终盲扫列表
     * @param params
     * @param blindParams
     * @param blindList
     */
    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        // The scanned LPN's stock row comes from blindParams under lpn_stock_row; only its
        // mtrl_code is used here.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        // 查询归属LPN锁定队列中是否锁定LPN，且与当前工单一致
        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
        // A lock queue entry counts only when its ref_code equals the current mo_code; any other
        // lock falls through to matching by the selected table row.
        if (lpnLockQueue != null && lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))) {
            // Builds a new candidate from the lock queue's dev, wp, wu and main codes plus the
            // LPN's material, and appends it at the end of blindList.
            DataRow lockRow = DataRowImpl.create();
            lockRow.setString("mo_code", params.getString("mo_code"));
            lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
            lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
            lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
            lockRow.setString("wp_code", lpnLockQueue.getString("wp_code"));
            lockRow.setString("wu_code", lpnLockQueue.getString("wu_code"));
            blindList.add(lockRow);
        } else {
            DataRow selMpMtrlTableRow = getSelectTableRow(params);
            // Both keys use the same five columns, in the same order, so the selected table row
            // and each candidate compare on equal terms.
            String selectKey = getKey(selMpMtrlTableRow, new String[]{"dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
            DataRow oneRow = blindList.stream().filter(row -> {
                String thisKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
                return StringUtils.equals(selectKey, thisKey);
            }).findAny().orElse(null);
            // The matched row is inserted at index 0 without being removed, so blindList then
            // holds that object both first and at its earlier position; with no match the list is
            // left as it was.
            if (oneRow != null) {
                blindList.add(0, oneRow);
            }
        }
    }

    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        // Defaults are set only when the key is absent or null; values the caller already supplied
        // are kept.
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 23);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00028");
        }
    }

    /**
     * @description 获取通用类工单首套备料列表明细
     * @param params
     * @return
     */
    protected DataTable getMpMnMtrlDtTableForUniversalMoFirstMp(DataRow params) {
        // Each stage narrows or enriches the location list in place. The order is fixed: locations
        // (which store loc_row), then demand screening, then demand calculation (truth/old keys),
        // then location calculation (reads those keys), then show/hide, wp/rework screening, wu
        // screening and sorting.
        logger.debug("excute 获取通用类工单首套备料列表明细method:{}  ,start.", "getMpMnMtrlDtTableForUniversalMoFirstMp");
        // Rows keyed by mo_code + mtrl_code + sku_code; screenWpCodeAndMpworkSkuAttr keeps rework
        // rows only when their key is present here.
        DataRow mpworkSkuDataRow = getMpworkSkuAttr(params);
        // Keyed by mn_code + mtrl_code; the result methods copy the matching storeloc_code onto
        // each kept row after clearing it.
        DataRow storelocCodeDataRow = getMoMtrlStorelocCodeData(params);
        // Must run before screenMnMtrlAndMtrllocDtList, because it stores loc_row in params, which
        // that screen reads to drop demand rows without a location.
        List<DataRowImpl> moMtrllocDtList = getAllMoMtrllocDt(params);
        if (moMtrllocDtList.isEmpty()) {
            // Third-party table requests get an empty table instead of an error; otherwise the
            // throw helper raises, so control never reaches the next step. The same pattern
            // follows every later filtering stage.
            if (isGetTableThird(params)) {
                return new DataTable();
            }
            throwMoMpMnMtrlDtTableNullException(params);
        }
        DataTable mnMtrlDataTable = getAllMoMnMtrlDt(params);
        DataTable mnLpnOutDataTable = getAllMoMtrlOutData(params);
        // Holds mo_code-level capacity and mo+wp+wu-level capacity in one row; both demand
        // calculations take it as input.
        DataRow stdCyRow = getAllMoStdCyData(params);
        DataRow oldLocMnQtyDataRow = CaseSensitiveDataRowImpl.create();
        // When show_all is not "y", a full-demand pass is run first on list copies. It yields
        // per-position totals, which calcMoMtrllocRelationQty later writes into loc_mn_qty while
        // first_loc_mn_qty keeps the capped first-set value.
        if (!isShowAllOneMp(params)) {
            oldLocMnQtyDataRow = getOldLocMnQtyDataRowForShowAllOneMp(params, oldLocMnQtyDataRow, mnMtrlDataTable, moMtrllocDtList, stdCyRow, mnLpnOutDataTable);
        }
        // Returns the deduplicated demand rows and replaces the contents of moMtrllocDtList with
        // the filtered location rows; that same list object is used from here on.
        List<DataRow> moMnMtrlDtList = screenMnMtrlAndMtrllocDtList(params, mnMtrlDataTable, moMtrllocDtList);
        screenMnLpnOutDataTable(params, mnLpnOutDataTable);
        // Writes the truth (capped) and old (uncapped) main demands that calcMoMtrllocRelationQty
        // reads next, so these two calls cannot be swapped.
        calcMnMtrlRelationQty(params, moMnMtrlDtList, stdCyRow);
        calcMoMtrllocRelationQty(params, moMtrllocDtList, oldLocMnQtyDataRow, stdCyRow);
        // 查询其它未下达及开放工单转入备料数据(物料-设备-工序-工位)
        getOtherMoToCurrentMoMpData(params);
        List<DataRowImpl> showMoMtrllocDtList = null;
        // 工单组逻辑
        if (params.existsAndNotEmpty("mo_grp")) {
            // The list is created only if absent, so one already placed in params by the caller is
            // reused.
            if (params.notExists("mo_mn_mtrl_can_merge_list")) {
                params.setObject("mo_mn_mtrl_can_merge_list", new ArrayList());
            }
            // 汇总可合并工单数量
            calcMergeTnQtysForMoGrp(params, moMnMtrlDtList);
            // Group path: splits rows by mo_code and decides each current row through merge
            // indexes; rows of other orders are never returned.
            showMoMtrllocDtList = calcResultShowOrHideForMoGrp(params, moMtrllocDtList, storelocCodeDataRow);
        } else {
            // Single-order path: each row is compared only with its own out quantity against
            // first_loc_mn_qty.
            showMoMtrllocDtList = calcResultShowOrHide(params, moMtrllocDtList, storelocCodeDataRow);
        }
        if (showMoMtrllocDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            }
            throwMoMpMnMtrlDtTableNullException(params);
        }
        // 过滤工序及物料特殊分类为前加工的
        screenWpCodeAndMpworkSkuAttr(params, showMoMtrllocDtList, mpworkSkuDataRow);
        if (showMoMtrllocDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            }
            throwMoMpMnMtrlDtTableNullException(params);
        }
        // 按工位状态过滤数据
        screenWuCodeSuccessOrCancle(params, showMoMtrllocDtList);
        if (CollectionUtils.isEmpty(showMoMtrllocDtList)) {
            if (isGetTableThird(params)) {
                return new DataTable();
            }
            throwMoMpMnMtrlDtTableNullException(params);
        }

        // Sorts the rows, then copies them into a table with typed columns.
        Collection<DataRowImpl> resultList = orderByResultList(params, showMoMtrllocDtList);
        DataTable result = getMpMnMtrlDtTableResult(resultList);
        logger.debug("excute 获取通用类工单首套备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForUniversalMoFirstMp");
        // The finished table is passed to wmsGetMtrlMpTableDataApi before it is returned.
        wmsGetMtrlMpTableDataApi(params, result);
        return result;
    }

    /**
     * @description 备料列表来源
     * @return
     */
    @Override
    public Integer getMtrlMpTableSrc() {
        // A fixed source value, independent of params.
        return 5;
    }

    /**
     * @description 获取结果备料列表
     * @param resultList
     * @return
     */
    private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
        // Declares string ("s") or numeric ("n") attributes for the listed columns before adding
        // rows; rows keep any other fields they carry.
        DataTable dataTable = new DataTable();
        dataTable.setColumnAttribute(new ColumnAttribute("wp_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("wu_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("dev_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("main_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mn_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("total_mn_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("total_loc_mn_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("total_loc_out_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("first_loc_mn_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("storeloc_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("dosage", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("sku_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("lotno", "s"));
        dataTable.addRows(resultList);
        return dataTable;
    }

    /**
     * @description 过滤工单LPN出库关系表
     * @param params
     * @param mnLpnOutDataTable
     */
    private void screenMnLpnOutDataTable(DataRow params, DataTable mnLpnOutDataTable) {
        // Removes no rows. Each out-relation row gets mo_code from mn_code, and its sku_code is
        // nulled when is_use_sku is "n", the same normalisation as demand and location rows, so
        // relation keys line up. Quantities are then recorded through setMoMtrlOutRelationData.
        mnLpnOutDataTable.forEach(row -> {
            row.setString("mo_code", row.getString("mn_code"));
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            setMoMtrlOutRelationData(params, row);
        });
    }

    /**
     * @description 过滤工单物料列表及排位表
     * @param params
     * @param mnMtrlDataTable
     * @param moMtrllocDtList
     * @return
     */
    private List<DataRow> screenMnMtrlAndMtrllocDtList(DataRow params, DataTable mnMtrlDataTable, List<DataRowImpl> moMtrllocDtList) {
        // Cross-checks demand against locations in two passes: demand rows are filtered first, and
        // the marks they leave decide which location rows survive or raise an error.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // loc_row is stored by getAllMoMtrllocDt; it holds a "y" for each location mo + main +
        // mtrl + sku, plus main dosages per position.
        DataRow locRow = params.getObject("loc_row", DataRow.class);
        // existsMtrlRow marks every demand mn+main+mtrl key before any filtering, and the full
        // mn+main+mtrl+sku key only for rows that pass, so a later error can tell an unknown
        // material from a mismatched sku.
        DataRow existsMtrlRow = CaseSensitiveDataRowImpl.create();
        // repeatMtrlRow drops repeated mn+main+mtrl+sku demand rows after their side effects have
        // run, so duplicates still feed the relation data.
        DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();
        // zeroMtrlRow collects the keys of demand rows dropped for non-positive quantity; location
        // rows with those keys are then dropped silently instead of raising an error.
        DataRow zeroMtrlRow = CaseSensitiveDataRowImpl.create();
        // 存储工单物料需求信息
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        // An empty show_main_row means no restriction; otherwise only mn+main pairs listed in it
        // are kept, in both passes.
        DataRow showMainRow = params.exists("show_main_row") ? params.getObject("show_main_row", DataRow.class) : CaseSensitiveDataRowImpl.create();
        List<DataRow> moMnMtrlDtList = mnMtrlDataTable.stream().filter(row -> {
            // 标记mo_code：列表查询显示工单号使用，由于存在工单合并，查询条件使用mn_code， 展示数据使用mo_code
            row.setString("mo_code", row.getString("mn_code"));
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            // Main rows record their dosage under mn+main tagged "dosage"; calcMnMtrlRelationQty
            // reads it back as the main dosage for every material of that main.
            String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            if (isMain(row)) {
                mnMtrlRelDataRow.setNumeric(moMainDosageKey, row.getNumeric("dosage"));
            }
            String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
            existsMtrlRow.setString(moMainMtrlkey, "y");
            String key = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            // tn_qty_s ≤ 0 drops a row in every case; tn_qty ≤ 0 and mn_qty ≤ 0 drop it only when
            // the point-material strategy is on.
            if (NumberUtils.lessEqual(row.getNumeric("tn_qty_s"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表tn_qty_s:{}<=0,data:{}", row.getString("tn_qty_s"), CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            } else {
                if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                    logger.debug("删除：物料表tn_qty:{}<=0,data:{}", row.getString("tn_qty"), CoreUtils.objectToJson(row));
                    zeroMtrlRow.setString(key, "y");
                    return false;
                }
            }
            if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("mn_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表mn_qty:{}<=0,data:{}", row.getString("mn_qty"), CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }
            // Demand with no matching location is dropped without error; the reverse case
            // (location with no demand) throws below.
            if (locRow.notExists(key)) {
                logger.debug("删除：物料在排位表中未定义,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            // 查询单物料备料列表时，过滤不显示的主料
            if (!showMainRow.isEmpty() && showMainRow.notExists(getKey(row, new String[]{"mn_code", "main_code"}))) {
                logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            existsMtrlRow.setString(key, "y");
            // Only rows that pass every screen reach these three calls, including the later
            // duplicates that the next check drops.
            setIntegerMtrlData(params, row);
            // 存储所有工单编码列表
            setMoCodeList(params, row.getString("mn_code"));
            setMnMtrlRelationData(params, row);
            if (repeatMtrlRow.exists(key)) {
                return false;
            }
            repeatMtrlRow.setString(key, "y");
            return true;
        }).collect(Collectors.toList());
        // 存储工单物料对应的排位表关系数据
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        // Main dosage is summed once per mo + main + wp, so several wu of one wp count once.
        // Example: wp A with wu1 and wu2 at dosage 2, plus wp B at 3, gives a total of 5. The sum
        // happens before the exclusion checks, so dropped rows still contribute.
        DataRow existsDosageRow = CaseSensitiveDataRowImpl.create();
        List<DataRowImpl> newMoMtrllocDtList = moMtrllocDtList.stream().filter(row -> {
            String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
            String moMainWpDosageKey = getKey(row, new String[]{"mo_code", "main_code", "wp_code"}, "dosage");
            if (isMain(row) && existsDosageRow.notExists(moMainWpDosageKey)) {
                addQtyToRow(moMtrllocRelDataRow, moMainDosageKey, row.getNumeric("dosage"));
                existsDosageRow.setString(moMainWpDosageKey, "y");
            }
            String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            if (zeroMtrlRow.exists(key)) {
                logger.debug("删除排位表：物料需求=0,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            // 查询单物料备料列表时，过滤不显示的主料
            if (!showMainRow.isEmpty() && showMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"}))) {
                logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            // A location whose mo+main+mtrl+sku has no kept demand throws. A non-empty sku_code
            // gives one message. Otherwise the message depends on whether the mn+main+mtrl key was
            // seen among the demand rows.
            if (existsMtrlRow.notExists(key)) {
                if (row.existsAndNotEmpty("sku_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2533", row.getString("mo_code"), row.getString("mtrl_code"), row.getString("sku_code")));
                } else {
                    String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
                    if (existsMtrlRow.notExists(moMainMtrlkey)) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2534", row.getString("mo_code"), row.getString("mtrl_code")));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2169", row.getString("mo_code"), row.getString("mtrl_code"), row.getString("wp_code")));
                    }
                }
            }
            setIntegerMtrlData(params, row);
            setMoMtrllocRelationData(params, row);
            return true;
        }).collect(Collectors.toList());
        // The filtered rows are copied back into the caller's list rather than returned, so the
        // caller keeps working on the same list object.
        moMtrllocDtList.clear();
        moMtrllocDtList.addAll(newMoMtrllocDtList);
        return moMnMtrlDtList;
    }

    /**
     * @Description： 获取显示所有需求时的排位表需求数据
     */
    private DataRow getOldLocMnQtyDataRowForShowAllOneMp(DataRow params, DataRow oldLocMnQtyDataRow,
                                                         DataTable mnMtrlDataTable, List<DataRowImpl> moMtrllocDtList,
                                                         DataRow stdCyRow, DataTable mnLpnOutDataTable) {
        // Runs the screen and both calculations with show_all set to "y" on new lists. The
        // caller's lists keep their membership, but the row objects are the same ones, so fields
        // such as mo_code, sku_code and loc_mn_qty are written onto rows the caller still holds.
        DataRow showAllParams = DataRowImpl.create();
        showAllParams.addAll(params);
        showAllParams.setString("show_all", "y");
        List<DataRowImpl> backupMoMnMtrlDtList = mnMtrlDataTable.stream().collect(Collectors.toList());
        List<DataRowImpl> backupMoMtrllocDtList = moMtrllocDtList.stream().collect(Collectors.toList());
        DataTable backupMnMtrlDataTable = new DataTable();
        backupMnMtrlDataTable.addRows(backupMoMnMtrlDtList);
        List<DataRow> moMnMtrlDtList = screenMnMtrlAndMtrllocDtList(showAllParams, backupMnMtrlDataTable, backupMoMtrllocDtList);
        screenMnLpnOutDataTable(showAllParams, mnLpnOutDataTable);
        List<DataRow> showAllMoMnMtrlDtList = moMnMtrlDtList.stream().collect(Collectors.toList());
        List<DataRowImpl> showAllMoMtrllocDtList = backupMoMtrllocDtList.stream().collect(Collectors.toList());
        calcMnMtrlRelationQty(showAllParams, showAllMoMnMtrlDtList, stdCyRow);
        // With show_all set, calcMoMtrllocRelationQty never reads oldLocMnQtyDataRow, so the empty
        // row passed in is only carried along.
        calcMoMtrllocRelationQty(showAllParams, showAllMoMtrllocDtList, oldLocMnQtyDataRow, stdCyRow);
        // Returns the location relation row of this pass; its mo+dev+wp+wu+main entries hold the
        // full-demand loc_mn_qty that the main pass copies into its rows.
        DataRow oldRelRow = getMoMtrllocRelationData(showAllParams);
        return oldRelRow;
    }

    /**
     * @Description： 过滤工序编码及物料特殊分类是否包含【前加工】
     */
    private void screenWpCodeAndMpworkSkuAttr(DataRow params, List<DataRowImpl> showMoMtrllocDtList, DataRow mpworkSkuDataRow) {
        boolean isWpCode = params.existsAndNotEmpty("wp_code");
        boolean isReworkMp = "y".equals(getStringOrDefaultBlank(params, "is_rework_mp"));
        // 预先获取当前工单可合并用料总需求数
        calcCurMoMnMtrlQty(params, params.getString("mo_code"));
        List<DataRowImpl> newList = showMoMtrllocDtList.stream().filter(row -> {
            // region 将当前工单其它可合并用料需求数加入本次合并需求总数中
            DataRow mainMergeTnQtyRow = getCurMoCanMergeOtherMainRow(params);
            String mergeMoMainKey = getKey(row, new String[]{"mo_code", "main_code"});
            // A missing amount reads as zero, so rows of mains without other mergeable demand keep
            // their total_mn_qty.
            BigDecimal otherMainMergeTnQty = getNumberOrDefaultZero(mainMergeTnQtyRow, mergeMoMainKey);
            logger.debug("工单：{}，主料：{} 增加本工单其它可合并需求数：{}", row.getString("mo_code"), row.getString("main_code"), otherMainMergeTnQty);
            // The addition happens before the filters below, so rows that are then removed are
            // also modified.
            addQtyToRow(row, "total_mn_qty", otherMainMergeTnQty);
            // endregion
            // 指定工序时只保留该工序
            if (isWpCode && !StringUtils.equals(params.getString("wp_code"), row.getString("wp_code"))) {
                return false;
            }
            // 返工用料-特殊分类包含前加工
            if (isReworkMp) {
                String key = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
                if (mpworkSkuDataRow.notExists(key)) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        // The filtered rows are written back into the list the caller passed in.
        showMoMtrllocDtList.clear();
        showMoMtrllocDtList.addAll(newList);
    }

    /**
     * @description 比较同主料排位及根据策略对数据进行显示控制(工单组)
     * @param params
     * @param moMtrllocDtList
     * @param storelocCodeDataRow
     * @return
     */
    private List<DataRowImpl> calcResultShowOrHideForMoGrp(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        // Splits rows into current and other orders, builds the merge indexes for other orders and
        // then for current rows, and decides each current row through one of three methods.
        // mainMergeResultDataRow is shared across all rows of this call, so later rows at an
        // already-seen position reuse the totals of the first row there.
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        List<DataRowImpl> curMoLocList = new ArrayList<>();
        List<DataRowImpl> otherMoLocList = new ArrayList<>();
        groupByMoMtrllocList(params, moMtrllocDtList, curMoLocList, otherMoLocList);
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
        // 其它工单过滤可合并数据
        screenOtherMoCanMergeLocList(params, otherMoLocList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        // 当前工单过滤可合并数据
        screenCurMoCanMergeLocList(params, curMoLocList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();
        List<DataRowImpl> result = curMoLocList.stream().filter(row -> {
            // curMoCanMergeDataRow holds "y" under the mtrlloc_id of each current row that passed
            // the merge screens; rows without that mark go the non-merge way.
            if (curMoCanMergeDataRow.exists(row.getString("mtrlloc_id"))) {
                // screenOtherMoCanMergeLocList records under this key the first other mo_code with
                // prepared or online stock at the position. The default is the current mo_code, so
                // a missing entry never drops the row.
                String locMainOutMoCodeKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code"}, "mpout");
                // 工位已由其它工单备料、上料或待转入的数据无需显示
                if (!StringUtils.equals(params.getString("mo_code"), DataRowUtils.getStringOrDef(moMtrlOutRelDataRow, locMainOutMoCodeKey, params.getString("mo_code")))) {
                    logger.debug("删除：其它工单{} 已备料或上料或待转,data:{}", params.getString("mo_code"), CoreUtils.objectToJson(row));
                    return false;
                }
                // 备料需求表明确标识用料优选
                if (isPointMtrlNeed) {
                    return getResultForMergeAndIsPointMtrlNeed(params, row, storelocCodeDataRow, mainMergeResultDataRow, otherMoCanMergeDataRow);
                }
                return getResultForMergeAndNotPointMtrlNeed(params, row, storelocCodeDataRow, mainMergeResultDataRow, otherMoCanMergeDataRow, curMoCanMergeDataRow);
            } else {
                return getResultForNotMerge(params, row, storelocCodeDataRow, mainMergeResultDataRow);
            }
        }).collect(Collectors.toList());
        // Only in debug mode, lists the other-order rows that no current row consumed. Entries
        // under cur_mo_merge keys hold lists of strings rather than rows, so they are skipped.
        if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
            otherMoCanMergeDataRow.forEach((key, value) -> {
                if (!key.startsWith("cur_mo_merge")) {
                    List<DataRow> list = (List<DataRow>) value;
                    for (DataRow dataRow : list) {
                        logger.debug("不合并：排位表工单：{}，物料：{}，设备：{}，工序：{}，工位：{}，SKU：{}未找到匹配数据",
                                dataRow.getString("mo_code"), dataRow.getString("mtrl_code"), dataRow.getString("dev_code"),
                                dataRow.getString("wp_code"), dataRow.getString("wu_code"), dataRow.getString("sku_code"));
                    }
                }
            });
        }
        return result;
    }

    /**
     * @Description： 是否排除不满足条件的合并数据（非用料优选）
     */
    private boolean getResultForMergeAndNotPointMtrlNeed(DataRow params, DataRowImpl row, DataRow storelocCodeDataRow,
                                                         DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow, DataRow curMoCanMergeDataRow) {
        // Non-point merge: adds loc_mn_qty and out quantities of other orders at the same
        // dev/wp/wu/main into the current row. It then drops the row if the merged first-set out
        // quantity already reaches first_loc_mn_qty. Totals are cached per position in
        // mainMergeResultDataRow, so merging happens only once per position.
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        BigDecimal mnQty = BigDecimal.ZERO;
        BigDecimal totalLocMnQty = BigDecimal.ZERO;
        BigDecimal curMoFirstLocMnQty = BigDecimal.ZERO;
        BigDecimal totalLocOutQty = BigDecimal.ZERO;
        BigDecimal curMoFirstLocOutQty = BigDecimal.ZERO;
        boolean isExistsLoc = false;
        String curMoMainPosTotalLocMnKey = "";
        String curMoMainPosTotalLocOutKey = "";
        String curMoMainPosTotalLocOutFirstKey = "";
        // region 当前工单各种数量
        String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
        // 当前工单需求数量
        mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
        logger.debug("当前工单物料：{} ，需求数量:{}", row.getString("mtrl_code"), mnQty);
        // 当前工单主料总需求数量
        totalLocMnQty = row.getNumeric("loc_mn_qty");
        // 当前工单首套主料总需求数量
        curMoFirstLocMnQty = row.getNumeric("first_loc_mn_qty");
        // 按（工单，设备，工序，工位，主料）取出库数
        if (isNotControlPosType()) {
            logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工位总需求数量：{}，首套：{}",
                    row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"),
                    row.getString("wu_code"), totalLocMnQty, curMoFirstLocMnQty);
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            // 当前工单主料总出库数量
            totalLocOutQty = locMainOutQty;
        }
        // 当前工单主料总出库数量
        logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工位出库数：{}",
                row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"),
                row.getString("wu_code"), totalLocOutQty);
        // endregion
        // region 计算当前工单及合并后的工位需求数
        curMoMainPosTotalLocMnKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code"}, "total_loc_mn_qty");
        curMoMainPosTotalLocOutKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code"}, "total_loc_out_qty");
        curMoMainPosTotalLocOutFirstKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code"}, "total_loc_out_first_qty");
        // A cached position means an earlier row, such as another material of the same main,
        // already did the merge; its totals are reused and merging is skipped.
        if (isNotControlPosType() && mainMergeResultDataRow.exists(curMoMainPosTotalLocMnKey)) {
            totalLocMnQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocMnKey);
            totalLocOutQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocOutKey);
            isExistsLoc = true;
            curMoFirstLocOutQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocOutFirstKey);
        }
        // Without a cache, the first-set out quantity starts from this order's own out quantity at
        // the position.
        if (!isExistsLoc) {
            curMoFirstLocOutQty = totalLocOutQty;
        }
        logger.debug("当前工单主料工序工位的首套备料总出库数：{}", curMoFirstLocOutQty);
        // endregion
        String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
        // The other_merge_ key collects quantities of partner rows whose mtrl or sku differed from
        // the row being merged; they are added back here for any later row with the same mo + main
        // + mtrl + sku.
        String otherMergeMoMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "other_merge_");
        row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
        row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
        addQtyToRow(row, "main_mtrl_sku_mn_qty", getNumberOrDefaultZero(mnMtrlRelDataRow, otherMergeMoMainMtrlSkuKey));
        addQtyToRow(row, "main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMergeMoMainMtrlSkuKey));
        // 是否存在可合并工单数据
        String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
        // Merging requires that screenCurMoCanMergeLocList linked this mo+main to at least one
        // other main (cur_mo_merge entry) and that the position is not yet cached.
        if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey) && !isExistsLoc) {
            String curMoMainPosKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code"});
            // 排位表同一工位的其它可合并工单数据：合并数+出库数
            if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                List<DataRow> list = (List<DataRow>) curMoCanMergeDataRow.getObject(curMoMainPosKey, List.class);
                logger.debug("剩余可合并其它工单数据：{}条", list.size());
                for (DataRow otherRow : list) {
                    // A partner with the same mtrl+sku adds its demand and out quantity to this
                    // row directly; otherwise they are parked under this row's other_merge_ key.
                    if (StringUtils.equals(getKey(row, new String[]{"mtrl_code", "sku_code"}),
                            getKey(otherRow, new String[]{"mtrl_code", "sku_code"}))) {
                        String moMainMtrlSkuKeyForOther = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                        addQtyToRow(row, "main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
                        addQtyToRow(row, "main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));
                    } else {
                        String otherMoMainMtrlSkuKeyForOther = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                        addQtyToRow(mnMtrlRelDataRow, otherMergeMoMainMtrlSkuKey, getNumberOrDefaultZero(mnMtrlRelDataRow, otherMoMainMtrlSkuKeyForOther));
                        addQtyToRow(moMtrlOutRelDataRow, otherMergeMoMainMtrlSkuKey, getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMainMtrlSkuKeyForOther));
                    }
                    // The partner's position demand is added whether or not isNotControlPosType
                    // holds; out quantities below are added only when it does.
                    BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
                    totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);
                    if (isNotControlPosType()) {
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工位总需求数量：{}",
                                otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"),
                                otherRow.getString("wp_code"), otherRow.getString("wu_code"), totalLocMnQtyForOther);
                        String locMainOutQtyKey = getKey(otherRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                        BigDecimal locMainOutQtyFotOther = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
                        totalLocOutQty = NumberUtils.add(locMainOutQtyFotOther, totalLocOutQty);
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工位出库数：{}",
                                otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"),
                                otherRow.getString("wp_code"), otherRow.getString("wu_code"), locMainOutQtyFotOther);
                        // The common_list holds every matching row of that partner's mo +
                        // position, one per shared material, so the first-set out quantity grows
                        // by each material's out. Example: own out 10, common materials out 4 and
                        // 6, gives 20.
                        String commonListOtherMoMainPosKey = getKey(otherRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "common_list");
                        List<DataRow> commonList = new ArrayList<>();
                        if (curMoCanMergeDataRow.exists(commonListOtherMoMainPosKey)) {
                            commonList = (List<DataRow>) curMoCanMergeDataRow.getObject(commonListOtherMoMainPosKey, List.class);
                        }
                        if (!commonList.isEmpty()) {
                            for (DataRow commonOtherRow : commonList) {
                                String locMtrlOutQtyKey = getKey(commonOtherRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
                                BigDecimal thisMtrlCanMergeQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutQtyKey);
                                // 逐个累加共用料出库量影响首套备料数
                                logger.debug("合并工单：{}，主料：{}，共用料物料：{}，设备：{}，工序：{}，工位：{}，出库数：{}，首套备料总出库数：{}+{} = {}",
                                        commonOtherRow.getString("mn_code"), commonOtherRow.getString("main_code"), commonOtherRow.getString("mtrl_code"),
                                        commonOtherRow.getString("dev_code"), commonOtherRow.getString("wp_code"), commonOtherRow.getString("wu_code"),
                                        thisMtrlCanMergeQty, curMoFirstLocOutQty, thisMtrlCanMergeQty,
                                        NumberUtils.add(curMoFirstLocOutQty, thisMtrlCanMergeQty));
                                curMoFirstLocOutQty = NumberUtils.add(thisMtrlCanMergeQty, curMoFirstLocOutQty);
                            }
                        }
                    }
                }
                // The consumed partner list is removed, so no later current row at the same
                // position merges it again.
                curMoCanMergeDataRow.remove(curMoMainPosKey);
            }
        }
        // Caches the merged totals for this position; the cache is read only when
        // isNotControlPosType holds.
        if (!isExistsLoc && StringUtils.isNotBlank(curMoMainPosTotalLocMnKey)) {
            isExistsLoc = true;
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocMnKey, totalLocMnQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutKey, totalLocOutQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutFirstKey, curMoFirstLocOutQty);
        }
        // 首套备料控制：出库数已满足首套需求，认为当前工位已备好料
        if (NumberUtils.greaterEqual(curMoFirstLocOutQty, curMoFirstLocMnQty)) {
            logger.debug("删除：工序工位出库数（{}）>=首套工序工位需求数（{}） ,data:{}", curMoFirstLocOutQty, curMoFirstLocMnQty, CoreUtils.objectToJson(row));
            return false;
        }
        row.setNumeric("first_loc_mn_qty", curMoFirstLocMnQty);
        // 清空批号、仓库、储位，仓库取工单物料对应的值
        row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
        String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
        if (storelocCodeDataRow.exists(storelocKey)) {
            row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
        }
        row.setNumeric("mn_qty", mnQty);
        row.setNumeric("total_loc_mn_qty", totalLocMnQty);
        row.setNumeric("total_loc_out_qty", totalLocOutQty);
        if (!isExistsLoc && StringUtils.isNotBlank(curMoMainPosTotalLocMnKey)) {
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocMnKey, totalLocMnQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutKey, totalLocOutQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutFirstKey, curMoFirstLocOutQty);
        }
        // Prefers a merged total under merge_tn_qty_s when present, else the mo+main demand. The
        // value is overwritten here; screenWpCodeAndMpworkSkuAttr runs later and adds on top.
        String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
        if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
        } else {
            moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"});
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
        }
        logger.debug("备料列表当前行结果,data:{}", CoreUtils.objectToJson(row));
        return true;
    }

    /**
     * @Description： 是否排除不满足条件的合并数据（用料优选）
     */
    private boolean getResultForMergeAndIsPointMtrlNeed(DataRow params, DataRowImpl row, DataRow storelocCodeDataRow,
                                                        DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow) {
        // Point-material merge: partners are indexed by mtrl+sku and must match on mtrl, dev, wp,
        // wu and sku. Matched partners are consumed, so each other-order row merges into at most
        // one current row. Positions are not cached.
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        BigDecimal mnQty = BigDecimal.ZERO;
        BigDecimal totalLocMnQty = BigDecimal.ZERO;
        BigDecimal curMoFirstLocMnQty = BigDecimal.ZERO;
        BigDecimal totalLocOutQty = BigDecimal.ZERO;
        // region 当前工单各种数量
        String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
        mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
        logger.debug("当前工单物料：{} ，需求数量:{}", row.getString("mtrl_code"), mnQty);
        totalLocMnQty = row.getNumeric("loc_mn_qty");
        curMoFirstLocMnQty = row.getNumeric("first_loc_mn_qty");
        // As in the non-point method, out quantity counts only when isNotControlPosType.
        if (isNotControlPosType()) {
            logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工位总需求数量：{}，首套：{}",
                    row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"),
                    row.getString("wu_code"), totalLocMnQty, curMoFirstLocMnQty);
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
        }
        String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
        row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
        row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
        logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工位出库数：{}",
                row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"),
                row.getString("wu_code"), totalLocOutQty);
        // endregion
        // 合并其它工单中物料+SKU及设备工序工位都相同的数据
        String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
        // In this mode screenOtherMoCanMergeLocList stores lists under mtrl+sku keys, so the
        // lookup uses the same two columns.
        if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
            List<DataRow> otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
            logger.debug("mtrlSkuMergeKey:{},剩余可合并其它工单数据：{}条", mtrlSkuMergeKey, otherMoMtrlSkuLocList.size());
            List<DataRow> subMoMtrlSkuLocList = new ArrayList<>();
            for (DataRow otherRow : otherMoMtrlSkuLocList) {
                boolean isMerge = getKey(row, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code", "sku_code"}).equals(
                        getKey(otherRow, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code", "sku_code"}));
                if (isMerge) {
                    BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
                    // Partner position demand and out are added only when isNotControlPosType; the
                    // partner's mtrl+sku demand and out below are added either way.
                    if (isNotControlPosType()) {
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工位总需求数量：{}",
                                otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"),
                                otherRow.getString("wp_code"), otherRow.getString("wu_code"), totalLocMnQtyForOther);
                        totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);
                        String locMainOutQtyKey = getKey(otherRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                        BigDecimal locMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
                        totalLocOutQty = NumberUtils.add(locMainOutQtyForOther, totalLocOutQty);
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工位出库数：{}",
                                otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"),
                                otherRow.getString("wp_code"), otherRow.getString("wu_code"), locMainOutQtyForOther);
                    }
                    String moMainMtrlSkuKeyForOther = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                    addQtyToRow(row, "main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
                    addQtyToRow(row, "main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));
                } else {
                    subMoMtrlSkuLocList.add(otherRow);
                }
            }
            // The list is replaced by the unmatched remainder, so a partner consumed here is not
            // seen by later rows.
            otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, subMoMtrlSkuLocList);
            logger.debug("剩余可合并其它工单数据：{}条", subMoMtrlSkuLocList.size());
        }
        // With show_all on, the merged position total is compared with merged out; otherwise the
        // current row's first-set demand is. Example: total 120, out 80, first-set 60 keeps the
        // row under show_all but drops it otherwise.
        if (isShowAllOneMp(params)) {
            // 显示所有需求时按合并后工位总需求与出库数比较
            if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                return false;
            }
        } else {
            // 首套备料控制：出库数已满足首套需求，认为当前工位已备好料
            if (NumberUtils.greaterEqual(totalLocOutQty, curMoFirstLocMnQty)) {
                logger.debug("删除：工序工位出库数（{}）>=首套工序工位需求数（{}） ,data:{}", totalLocOutQty, curMoFirstLocMnQty, CoreUtils.objectToJson(row));
                return false;
            }
        }
        // 清空批号、仓库、储位，仓库取工单物料对应的值
        row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
        String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
        if (storelocCodeDataRow.exists(storelocKey)) {
            row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
        }
        row.setNumeric("mn_qty", mnQty);
        row.setNumeric("total_loc_mn_qty", totalLocMnQty);
        row.setNumeric("total_loc_out_qty", totalLocOutQty);
        String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
        if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
        } else {
            moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"});
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
        }
        logger.debug("备料列表当前行结果,data:{}", CoreUtils.objectToJson(row));
        return true;
    }

    /**
     * @Description： 是否排除不满足条件的数据
     */
    private boolean getResultForNotMerge(DataRow params, DataRowImpl row, DataRow storelocCodeDataRow, DataRow mainMergeResultDataRow) {
        // Used for current rows that are not mergeable: compares only this order's own out
        // quantity with first_loc_mn_qty, and fills the display quantities from the relation rows.
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        BigDecimal mnQty = BigDecimal.ZERO;
        BigDecimal totalLocMnQty = BigDecimal.ZERO;
        BigDecimal totalFirstLocMnQty = BigDecimal.ZERO;
        BigDecimal totalLocOutQty = BigDecimal.ZERO;
        String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
        mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
        logger.debug("当前工单物料：{} ，需求数量:{}", row.getString("mtrl_code"), mnQty);
        totalFirstLocMnQty = row.getNumeric("first_loc_mn_qty");
        // Outside isNotControlPosType no out quantity is read and no coverage check runs, so the
        // row is always kept with total_loc_out_qty zero.
        if (isNotControlPosType()) {
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
            // 首套备料控制：出库数已满足首套需求，认为当前工位已备好料
            if (NumberUtils.greaterEqual(totalLocOutQty, totalFirstLocMnQty)) {
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", totalLocOutQty, totalFirstLocMnQty, CoreUtils.objectToJson(row));
                return false;
            }
        }
        // Without merging, the position total is simply this row's own loc_mn_qty.
        totalLocMnQty = row.getNumeric("loc_mn_qty");
        // 清空批号、仓库、储位，仓库取工单物料对应的值
        row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
        String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
        if (storelocCodeDataRow.exists(storelocKey)) {
            row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
        }
        row.setNumeric("mn_qty", mnQty);
        row.setNumeric("total_loc_mn_qty", totalLocMnQty);
        row.setNumeric("total_loc_out_qty", totalLocOutQty);
        String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
        if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
        } else {
            moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"});
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
        }
        String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
        row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
        row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
        logger.debug("备料列表当前行结果,data:{}", CoreUtils.objectToJson(row));
        return true;
    }

    /**
     * @Description： 当前工单过滤可合并数据
     */
    private void screenCurMoCanMergeLocList(DataRow params, List<DataRowImpl> curMoLocList,
                                            DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow,
                                            DataRow otherMoCanMergeDataRow) {
        // Marks current rows as mergeable by mtrlloc_id, and in non-point mode links them to other
        // orders' mains and positions. Rows skipped by a continue stay unmarked. In non-point mode
        // a row that passes the first three screens is marked even when no other order shares its
        // mtrl+sku.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
        logger.debug("当前工单过滤可合并数据，start.");
        for (DataRowImpl row : curMoLocList) {
            // 过滤物料SKU类型包含【前加工】
            String reworkSkuKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            // A non-empty mpwork SKU entry for mo + mtrl + sku excludes the row from merging; it
            // can still be shown unmerged.
            if (mpworkSkuDataRow.existsAndNotEmpty(reworkSkuKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }
            // 物料不合并标识
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            // A "y" not_merge flag on the demand for mn+main excludes every location of that main
            // from merging.
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            // 物料特殊分类为PCB或辅材且工单生产板类型非整体的不合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) && !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板类型非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            if (isPointMtrlNeed) {
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                // A main whose material group holds more than one material code is not merged in
                // point mode.
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }

                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                // Point mode needs at least one other-order row with the same mtrl+sku; the actual
                // position match is done later in getResultForMergeAndIsPointMtrlNeed.
                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
            } else {
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    // List of other mo+main keys that share this mtrl+sku, built by
                    // screenOtherMoCanMergeLocList under the "main" tag.
                    List<String> moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    // 遍历含相同物料+SKU的其它工单主料
                    for (String moMainStr : moMainList) {
                        // 当前工单可合并其它工单的主料集合
                        String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                        List<String> otherMoMainStrs = new ArrayList<>();
                        if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                            otherMoMainStrs = (List<String>) otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                        }
                        if (!otherMoMainStrs.contains(moMainStr)) {
                            otherMoMainStrs.add(moMainStr);
                        }
                        otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);

                        existsMergeRow.setString(moMainStr, "y");
                        // 其它工单可合并数据按工单主料存储在otherMoCanMergeDataRow中
                        List<DataRow> otherMoLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(moMainStr, List.class);
                        for (DataRow otherMoLocRow : otherMoLocList) {
                            // Positions are linked only when isNotControlPosType; otherwise the
                            // row is still marked mergeable but has no partner positions.
                            if (isNotControlPosType()) {
                                String curMoKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code", "sku_code"});
                                String otherMoKey = getKey(otherMoLocRow, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code", "sku_code"});
                                if (curMoKey.equals(otherMoKey)) {
                                    String otherMoMainPosKey = getKey(otherMoLocRow,
                                            new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                                    // Each other mo+dev+wp+wu+main is added once to the current
                                    // position's partner list, while every matching row joins its
                                    // common_list. Example: other order O's main M matches on
                                    // materials X and Y, so the list gets one O row and
                                    // common_list gets two.
                                    if (existsMergeRow.notExists(otherMoMainPosKey)) {
                                        String curMoMainPosKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code"});
                                        List<DataRow> list = new ArrayList<>();
                                        if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                                            list = (List<DataRow>) curMoCanMergeDataRow.getObject(curMoMainPosKey, List.class);
                                        }
                                        list.add(otherMoLocRow);
                                        curMoCanMergeDataRow.setObject(curMoMainPosKey, list);
                                        existsMergeRow.setString(otherMoMainPosKey, "y");
                                    }
                                    String commonListOtherMoMainPosKey = getKey(otherMoLocRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "common_list");
                                    List<DataRow> commonList = new ArrayList<>();
                                    if (curMoCanMergeDataRow.exists(commonListOtherMoMainPosKey)) {
                                        commonList = (List<DataRow>) curMoCanMergeDataRow.getObject(commonListOtherMoMainPosKey, List.class);
                                    }
                                    commonList.add(otherMoLocRow);
                                    curMoCanMergeDataRow.setObject(commonListOtherMoMainPosKey, commonList);
                                }
                            }
                        }
                    }
                }
            }
            curMoCanMergeDataRow.setString(row.getString("mtrlloc_id"), "y");
        }
        logger.debug("当前工单过滤可合并数据，end.");
    }

    /**
     * @Description： 其它工单过滤可合并数据
     */
    private void screenOtherMoCanMergeLocList(DataRow params, List<DataRowImpl> otherMoLocList,
                                              DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {
        // Indexes other-order rows after the same three screens as the current order. Point mode:
        // mtrl+sku maps to rows, plus a flag. Non-point mode: mtrl+sku tagged "main" maps to
        // mo+main keys, and mo+main maps to rows. Rows dropped by a screen are not indexed and
        // never record mpout.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        logger.debug("其它工单过滤可合并数据，start.");
        otherMoLocList.stream().forEach(row -> {
            // 过滤物料SKU类型包含【前加工】
            String reworkSkuKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.existsAndNotEmpty(reworkSkuKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }
            // 物料不合并标识
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            // 物料特殊分类为PCB或辅材且工单生产板类型非整体的不合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) && !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板类型非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            // Point mode also skips mains with more than one material in their group, before
            // indexing by mtrl+sku.
            if (isPointMtrlNeed) {
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");
                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuLocList);
            } else {
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                String moMainKey = getKey(row, new String[]{"mo_code", "main_code"});
                List<String> moMainList = new ArrayList<>();
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    // An empty list is stored first and filled afterwards; because it is the same
                    // object, the add below shows up in the row.
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }
                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }
                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuLocList);
            }
            // 记录工位已备料或上料的其它工单
            String locMainOutMoCodeKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code"}, "mpout");
            if (moMtrlOutRelDataRow.notExists(locMainOutMoCodeKey)) {
                String locMainOutMpOrOnlineQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "mp_or_online");
                if (moMtrlOutRelDataRow.existsAndNotEmpty(locMainOutMpOrOnlineQtyKey)) {
                    moMtrlOutRelDataRow.setString(locMainOutMoCodeKey, row.getString("mo_code"));
                }
            }
        });
        logger.debug("其它工单过滤可合并数据，end.");
    }

    /**
     * @Description： 过滤排位表：符合策略不需要显示或已转入的工单数据
     */
    private void groupByMoMtrllocList(DataRow params, List<DataRowImpl> moMtrllocDtList,
                                      List<DataRowImpl> curMoLocList, List<DataRowImpl> otherMoLocList) {
        // Screens rows by mg_type, PCB/auxiliary permission and mtrl_spcl, then splits them by
        // mo_code. Rows of other orders are appended to otherMoLocList. Current rows are
        // collected, and a second pass drops those whose main position carries a transfer mark.
        DataRow otherMoMpDataRow = params.getObject("other_mo_mp_data", DataRow.class);
        List<DataRowImpl> curMoAllLocList = new ArrayList<>();
        moMtrllocDtList.forEach(row -> {
            // Both permissions are looked up for every row, before the mg_type check that may skip
            // it.
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
            // 物料管理方式不在比较范围内的不需要显示
            List<Integer> mgTypeArry = getCompareMgType();
            // Rows whose mg_type is not in getCompareMgType are left out of both lists.
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return;
            }
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            // 不能备料的物料特殊分类不需要显示
            if (3 == row.getInt("mtrl_spcl") || 2 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return;
            }
            if (row.getString("mo_code").equals(params.getString("mo_code"))) {
                curMoAllLocList.add(row);
                String otherMoMpKey = getKey(row, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code"});
                // When other_mo_mp_data has data for this mtrl/dev/wp/wu, the whole main position
                // is marked, so every material of that main there is dropped in the second pass.
                if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpKey)) {
                    // 标记对应主料存在其它工单转入数据
                    String otherMoMpMainKey = getKey(row, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
                    otherMoMpDataRow.setString(otherMoMpMainKey, "y");
                }
            } else {
                // 其它工单数据
                otherMoLocList.add(row);
            }
        });
        // A second pass is needed because the mark may come from a row processed after other rows
        // of the same main position.
        List<DataRowImpl> newCurMoLocList = curMoAllLocList.stream().filter(row -> {
            // 排除存在其它工单转入数据的主料
            String otherMoMpMainKey = getKey(row, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
            if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpMainKey)) {
                logger.debug("删除：其它工单转入数据,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            return true;
        }).collect(Collectors.toList());
        curMoLocList.addAll(newCurMoLocList);
    }

    /**
     * @description 比较同主料排位以及根据策略对数据进行显示控制
     * @param params
     * @param moMtrllocDtList
     * @param storelocCodeDataRow
     * @return
     */
    private List<DataRowImpl> calcResultShowOrHide(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        // Single-order show/hide: marks main positions with transfers, filters by mg_type, PCB/aux
        // permission, mtrl_spcl and transfers, then drops rows whose own out quantity covers
        // first_loc_mn_qty. Kept rows get display quantities. Unlike the group path, out quantity
        // is read without an isNotControlPosType check.
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        DataRow otherMoMpDataRow = params.getObject("other_mo_mp_data", DataRow.class);
        // Marking runs over the whole list before filtering, so a mark set by any row drops every
        // row of that main position.
        moMtrllocDtList.forEach(row -> {
            // 标记对应主料存在其它工单转入数据
            String otherMoMpKey = getKey(row, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code"});
            if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpKey)) {
                String otherMoMpMainKey = getKey(row, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
                otherMoMpDataRow.setString(otherMoMpMainKey, "y");
            }
        });
        List<DataRowImpl> result = moMtrllocDtList.stream().filter(row -> {
            // 物料管理方式不在比较范围内的不需要显示
            List<Integer> mgTypeArry = getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            // 不能备料的物料特殊分类不需要显示
            if (3 == row.getInt("mtrl_spcl") || 2 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }
            // 排位表不需要显示转入的其它工单数据
            String otherMoMpKey = getKey(row, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
            if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpKey)) {
                logger.debug("删除：其它工单转入数据,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            // The name says total, but the value compared is first_loc_mn_qty. Example: first-set
            // 40, out 40 drops the row; out 10 keeps it.
            BigDecimal totalLocMnQty = row.getNumeric("first_loc_mn_qty");
            BigDecimal totalLocOutQty = BigDecimal.ZERO;
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
            // 首套备料控制：出库数已满足首套需求，认为当前工位已备好料
            if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                return false;
            }
            // 清空批号、仓库、储位，仓库取工单物料对应的值
            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }
            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
            String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
            // The mn+main demand is used directly; the merge_tn_qty_s total exists only on the
            // group path.
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", totalLocOutQty);
            // 工单主料物料SKU的需求数及出库数
            String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
            return true;
        }).collect(Collectors.toList());
        return result;
    }

    /**
     * @description 计算排位表需求数
     * @param params
     * @param moMtrllocDtList
     * @param oldLocMnQtyDataRow
     * @param stdCyRow
     */
    private void calcMoMtrllocRelationQty(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow oldLocMnQtyDataRow, DataRow stdCyRow) {
        // 存储工单物料需求信息
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        // 存储工单物料对应的排位表关系数据
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        // 主料分配标识及已分配数量
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        // 是否显示所有单频次物料需求
        boolean isShowAllOneMp = isShowAllOneMp(params);
        // 工位主料当前需求数 工单，工序，主料
        DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();
        // First pass, per mo + wp + main: counts distinct wu positions and sums their capacity.
        // The first row of each mo+wp+main splits the main's capped demand over wp by dosage
        // share; the wp whose dosage reaches the remaining dosage takes the remainder.
        moMtrllocDtList.forEach(row -> {
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "exist");
            String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"});
            String wpMnQtyRowOldKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "old");
            // 标识：工单+设备+工序+工位+主料已计算
            String locMainWpMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "wpexist");
            if (allotRow.notExists(locMainWpMnExistsKey)) {
                allotRow.setString(locMainWpMnExistsKey, "y");
                // 工单主料对应的工位数
                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "count");
                // Counted once per mo+dev+wp+wu+main thanks to the wpexist mark, so repeated
                // material rows at one position do not inflate the count or the capacity sum.
                addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                // 累加工位产能用于计算分配比例
                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "stdcy");
                addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, getStdcyForWuCode(row, stdCyRow));
            }
            // 根据实体总用量分配工单主料需求
            if (allotRow.notExists(locMainMnExistsKey)) {
                // 标识：工单+工序+主料已计算
                allotRow.setString(locMainMnExistsKey, "y");

                String moMainQtyTruthKey = getKey(row, new String[]{"mo_code", "main_code"}, "truth");
                String moMainQtyOldKey = getKey(row, new String[]{"mo_code", "main_code"}, "old");
                // 工单主料需求数
                BigDecimal moMainQty = mnMtrlRelDataRow.getNumeric(moMainQtyTruthKey);
                BigDecimal moMainOldQty = mnMtrlRelDataRow.getNumeric(moMainQtyOldKey);
                // 当前排位用量
                BigDecimal curDosage = row.getNumeric("dosage");
                String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                // 工单主料总用量
                BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);
                // 已分配主料数量
                String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
                BigDecimal allotMoMainMnOldQty = getNumberOrDefaultZero(allotRow, moMainQtyOldKey);
                BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);

                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);

                BigDecimal thisMoWpMnQty = BigDecimal.ZERO;
                BigDecimal thisMoWpMnOldQty = BigDecimal.ZERO;

                // Example: demand 100, total main dosage 5 from wp A at 2 and wp B at 3. For A, 5
                // remains, which exceeds 2, so A gets 100×2/5 = 40. For B, 3 remains, which does
                // not exceed 3, so B gets 100−40 = 60. The result depends on the SQL order by mo,
                // wp, main, wu.
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
                    thisMoWpMnQty = NumberUtils.subtract(moMainQty, allotMoMainMnQty);
                    // In integer mode the remainder share is at least 1, even when earlier wp used
                    // up the whole demand.
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        thisMoWpMnQty = thisMoWpMnQty.max(BigDecimal.ONE);
                    }
                    logger.debug("工序主料需求=主料需求-已分配需求： {}={}-{}", thisMoWpMnQty, moMainQty, allotMoMainMnQty);
                    thisMoWpMnOldQty = NumberUtils.subtract(moMainOldQty, allotMoMainMnOldQty);
                } else {
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    thisMoWpMnQty = curAllotQty;
                    logger.debug("工序主料需求=主料需求*用量/主料总用量 (向下取整)： {}={}*{}/{}", curAllotQty, moMainQty, curDosage, mainDosage);
                    BigDecimal curAllotOldQty = NumberUtils.divide(NumberUtils.multiply(moMainOldQty, curDosage), mainDosage);
                    thisMoWpMnOldQty = curAllotOldQty;
                    // In integer mode the proportional share is raised to at least 1 and then
                    // passed through getIntegerQtyDown; the uncapped share goes through
                    // getIntegerQtyDown without the minimum.
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        thisMoWpMnQty = getIntegerQtyDown(curAllotQty.max(BigDecimal.ONE));
                        thisMoWpMnOldQty = getIntegerQtyDown(curAllotOldQty);
                    }
                }
                logger.debug("---------工单：{}，主料：{}，工序：{}，thisMoWpMnQty:{}，thisMoWpMnOldQty：{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), thisMoWpMnQty, thisMoWpMnOldQty);
                wpMnQtyRow.setNumeric(wpMnQtyRowKey, thisMoWpMnQty);
                wpMnQtyRow.setNumeric(wpMnQtyRowOldKey, thisMoWpMnOldQty);
                addQtyToRow(allotRow, moMainQtyKey, thisMoWpMnQty);
                addQtyToRow(allotRow, moMainQtyOldKey, thisMoWpMnOldQty);
                addQtyToRow(allotRow, moMainDosageKey, curDosage);
            }
        });
        // 工位分配标识及已分配数量
        DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
        // Second pass, per position: the wp demand is multiplied by the wu count and capped by the
        // uncapped wp demand. It is then split by wu capacity share, and the last wu takes the
        // remainder.
        moMtrllocDtList.forEach(row -> {
            // 工单主料的排位表工位需求
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "exist");
            if (allotWuRow.notExists(locMainMnExistsKey)) {
                // 标识：工单+设备+主料+工序+工位已计算
                allotWuRow.setString(locMainMnExistsKey, "y");
                // 工序主料需求数
                String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"});
                String wpMnQtyRowOldKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "old");
                BigDecimal wpMnQty = getNumberOrDefaultZero(wpMnQtyRow, wpMnQtyRowKey);
                BigDecimal wpMnOldQty = getNumberOrDefaultZero(wpMnQtyRow, wpMnQtyRowOldKey);
                // 工单在工序主料对应的工位数
                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "count");
                BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                // 首套主料总需求
                BigDecimal firstWpTruthMnQty = NumberUtils.multiply(wpMnQty, wpWuCodeCount);
                BigDecimal finalFirstWpTruthMnQty = firstWpTruthMnQty.min(wpMnOldQty);
                // 工序主料各工位产能合计
                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "stdcy");
                BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);
                // 工单主料所在工位产能
                BigDecimal curWuCodeStdcy = getStdcyForWuCode(row, stdCyRow);
                // 工序工位主料已分配需求数
                BigDecimal allotWuCodeMnQty = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);
                BigDecimal allotWuCodeCount = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);
                BigDecimal curAllotQty = BigDecimal.ZERO;
                // The last wu is found by count, not by value. Example: wu1 with capacity 30 of 90
                // gets 80×30/90, which is 26 after getIntegerQtyDown in integer mode; wu2 then
                // gets 80−26 = 54.
                if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))) {
                    curAllotQty = NumberUtils.subtract(finalFirstWpTruthMnQty, allotWuCodeMnQty);
                    logger.debug("工序工位主料需求=主料需求-已分配需求： {}={}-{}", curAllotQty, finalFirstWpTruthMnQty, allotWuCodeMnQty);
                } else {
                    curAllotQty = NumberUtils.divide(NumberUtils.multiply(finalFirstWpTruthMnQty, curWuCodeStdcy), wpCodeStdcy);
                    logger.debug("工序工位主料需求=工序主料首套需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", curAllotQty, finalFirstWpTruthMnQty, curWuCodeStdcy, wpCodeStdcy);
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        curAllotQty = getIntegerQtyDown(curAllotQty);
                    }
                }
                row.setNumeric("loc_mn_qty", curAllotQty);
                // 保存工单+工序+工位+物料首套需求数
                row.setNumeric("first_loc_mn_qty", row.getNumeric("loc_mn_qty"));
                String firstLocMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "first");
                logger.debug("---------首套工序工位需求数：key :{}, 数量：{}", firstLocMainMnQtyKey, row.getNumeric("first_loc_mn_qty"));
                addQtyToRow(moMtrllocRelDataRow, firstLocMainMnQtyKey, row.getNumeric("first_loc_mn_qty"));
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                // Outside show-all mode, loc_mn_qty is taken from the full-demand pass for the
                // same mo+dev+wp+wu+main key, so total and first-set demand differ.
                if (!isShowAllOneMp) {
                    // 使用显示所有需求时计算的工位需求数
                    row.setNumeric("loc_mn_qty", oldLocMnQtyDataRow.getNumeric(locMainMnQtyKey));
                    logger.debug("---------主料：{}，工序：{}，工位:{} - loc_mn_qty:{}"
                            , row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), row.getNumeric("loc_mn_qty"));
                }
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取主料：{}，工序：{}，工位:{} - loc_mn_qty:{}"
                        , row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
                addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
            }
        });
        // Third pass gives every row, including repeated material rows at a position that the
        // second pass skipped, the position's totals. Under show-all, first_loc_mn_qty is set
        // equal to loc_mn_qty.
        moMtrllocDtList.forEach(row -> {
            String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            row.setNumeric("loc_mn_qty", moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            String firstLocMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "first");
            row.setNumeric("first_loc_mn_qty", moMtrllocRelDataRow.getNumeric(firstLocMainMnQtyKey));
            if (isShowAllOneMp) {
                // “显示所有单频次物料”参数开启时按总需求显示，关闭时按首套需求显示
                row.setNumeric("first_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            }
            logger.debug("----赋值所有排位表数据-----主料：{}，工序：{}，工位:{} - loc_mn_qty:{} - first_loc_mn_qty：{}"
                    , row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), row.getNumeric("loc_mn_qty"), row.getNumeric("first_loc_mn_qty"));
        });
    }

    /**
     * @description 计算工单物料需求数
     * @param params
     * @param moMnMtrlDtList
     * @param stdCyRow
     */
    private void calcMnMtrlRelationQty(DataRow params, List<DataRow> moMnMtrlDtList, DataRow stdCyRow) {
        // 首套备料频次策略
        BigDecimal wmsp0014 = wmsStrategyService.getPhasePrmFirstMpTimesStrategy(params, null, null);
        // 存储工单物料需求信息
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        // 主料分配标识
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        // Per demand row: caps the main's demand by stdCy(mo_code) × strategy times × main dosage
        // / 60, unless show-all, and stores the truth and old values per mn+main. The capped
        // amount is then split across the main's materials in row order and stored per
        // mn+main+mtrl+sku under "truth".
        moMnMtrlDtList.forEach(row -> {
            String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            BigDecimal mainDosage = mnMtrlRelDataRow.getNumeric(moMainDosageKey);
            row.setNumeric("dosage", mainDosage);
            // 标准首套需求 = 产能 * 频次 * 用量 / 60
            BigDecimal stdCyTnQtys = NumberUtils.divide(NumberUtils.multiply(stdCyRow.getNumeric(row.getString("mo_code")), wmsp0014, mainDosage), 60);
            // 工单主料需求
            String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
            BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
            // 常数频次控制，实际首套需求取需求和标准首套需求较小值（如果需求较小时直接使用需求）
            BigDecimal truthTnQtys = moMainTnQtys.min(stdCyTnQtys);
            if (isShowAllOneMp(params)) {
                truthTnQtys = moMainTnQtys;
            }
            row.setNumeric("old_tn_qty_s", moMainTnQtys);
            row.setNumeric("new_tn_qty_s", truthTnQtys);
            if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                // In integer mode the capped main demand goes through getIntegerQtyUp before it is
                // stored.
                row.setNumeric("new_tn_qty_s", getIntegerQtyUp(truthTnQtys));
            }
            // 存储控制后的需求数
            String moMainQtyTruthKey = getKey(row, new String[]{"mn_code", "main_code"}, "truth");
            mnMtrlRelDataRow.setNumeric(moMainQtyTruthKey, row.getNumeric("new_tn_qty_s"));
            // 存储原始需求数
            String moMainQtyOldKey = getKey(row, new String[]{"mn_code", "main_code"}, "old");
            mnMtrlRelDataRow.setNumeric(moMainQtyOldKey, row.getNumeric("old_tn_qty_s"));

            String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            BigDecimal moMainMtrlSkuQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);

            BigDecimal allotMoMainQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);

            BigDecimal subAllotMoMainQty = NumberUtils.subtract(row.getNumeric("new_tn_qty_s"), allotMoMainQty);

            row.setNumeric("old_tn_qty", moMainMtrlSkuQty);
            // When the remaining capped amount fits within this material's demand, the material
            // takes all of it. Example: cap 12, materials X 300 and Y 200 gives X 12 and Y 0 (1 in
            // integer mode).
            if (NumberUtils.lessEqual(subAllotMoMainQty, moMainMtrlSkuQty)) {
                row.setNumeric("new_tn_qty", subAllotMoMainQty);
                if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                    row.setNumeric("new_tn_qty", subAllotMoMainQty.max(BigDecimal.ONE));
                }
            } else {
                // Otherwise the material gets its proportional share new_tn_qty_s × old_tn_qty /
                // old_tn_qty_s. Example with show-all 500: X gets 500×300/500 = 300, then Y takes
                // the remaining 200.
                BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(row.getNumeric("new_tn_qty_s"), row.getNumeric("old_tn_qty")), row.getNumeric("old_tn_qty_s"));
                row.setNumeric("new_tn_qty", curAllotQty);
                if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                    row.setNumeric("new_tn_qty", getIntegerQtyDown(curAllotQty.max(BigDecimal.ONE)));
                }
            }
            addQtyToRow(allotRow, moMainQtyKey, row.getNumeric("new_tn_qty"));
            String moMainMtrlSkuQtyTruthKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "truth");
            mnMtrlRelDataRow.setNumeric(moMainMtrlSkuQtyTruthKey, row.getNumeric("new_tn_qty"));
        });
    }

    /**
     * @description 显示所有单频次物料
     * @param params
     * @return
     */
    private boolean isShowAllOneMp(DataRow params) {
        // True only when show_all is exactly "y"; a missing key reads as blank, which gives false.
        if (StringUtils.equals("y", getStringOrDefaultBlank(params, "show_all"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @description 获取工单标准产能
     * @param params
     * @return
     */
    private DataRow getAllMoStdCyData(DataRow params) {
        // Gets mo_code-level capacity from bs_mo_sched, then overlays wu-level capacity keyed by
        // mo + wp + wu from non-cancelled schedule wp rows. Both go into one row, which both
        // demand calculations read. addTempQuerySql supplies the temp_mo source that each query
        // joins.
        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);
        query.append("select temp_mo.wplan_code,bs_mo_sched.mo_code,bs_mo_sched.std_cy from bs_mo_sched\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_sched.org_code and bs_mo_sched.mo_code =temp_mo.mo_code\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        DataRow stdCyRow = CaseSensitiveDataRowImpl.create();
        DataRow bomSideRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            stdCyRow.setNumeric(row.getString("mo_code"), row.getNumeric("std_cy"));
            // Every mo_code found gets the value 0 in bom_side_row, which is stored in params for
            // later steps.
            bomSideRow.setObject(row.getString("mo_code"), 0);
        });
        // 存储工单BOM生产板类型信息
        params.setObject("bom_side_row", bomSideRow);
        // region  工位维度标准产能
        query = new StringBuilder();
        // A new builder is needed because addTempQuerySql has to prefix the second query as well.
        addTempQuerySql(params, query);
        query.append("select b.mo_code,b.wp_code,a.wu_code,a.std_cy\n");
        query.append("from bs_mo_sched_wp a \n");
        query.append("inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
        query.append("where a.is_cancel='n'\n");
        DataTable wuDataTable = masterDaoHelper.select(query.toString(), params);
        wuDataTable.forEach(row -> {
            // 工单+工序+工位维度的产能
            String key = getKey(row, new String[]{"mo_code", "wp_code", "wu_code"});
            // 工位存在产能时记录
            if (row.existsAndNotEmpty("std_cy")) {
                stdCyRow.setNumeric(key, row.getNumeric("std_cy"));
            }
        });
        return stdCyRow;
    }

    /**
     * @description 查询所有排位表数据
     * @param params
     * @return
     */
    private List<DataRowImpl> getAllMoMtrllocDt(DataRow params) {
        // Loads location rows for every order in temp_mo, with material attributes and active
        // wu_code. The tmp_wu CTE is appended with a leading comma, so the SQL from
        // addTempQuerySql must end in an open WITH list.
        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);
        // 工单工序下未取消的工位
        query.append(",tmp_wu as (\n");
        query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
        query.append("    from bs_mo_sched_wp a \n");
        query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("      inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
        query.append("    where a.is_cancel='n'\n");
        query.append(")\n");
        query.append("select bs_mo_mtrlloc.mtrlloc_id ,bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.pl_code ,bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code ,bs_mo_mtrlloc.is_main ,bs_mo_mtrlloc.dosage \n");
        query.append(",bs_mo_mtrlloc.sku_code ,bs_mo_mtrlloc.pos_type,bs_mo_mtrlloc.fbl_cmp \n");
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl\n");
        query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc\n");
        query.append(",tmp_wu.wu_code\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("left join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        // This order by mo, wp, main, wu fixes the order of dosage and capacity splits in
        // calcMoMtrllocRelationQty, so changing it changes which wp or wu receives the remainder.
        query.append("order by bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code ,bs_mo_mtrlloc.main_code ,tmp_wu.wu_code\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // No location rows at all throws, so callers always receive a non-empty list.
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1207", params.getString("mo_code")));
        }
        DataRow locRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            // A missing wu becomes "-" so that position keys are still built and such rows group
            // together.
            if (row.notExistsOrIsEmpty("wu_code")) {
                row.setString("wu_code", "-");
            }
            // 标记mn_code：由于存在工单合并，查询条件使用mn_code， 展示数据使用mo_code
            row.setString("mn_code", row.getString("mo_code"));
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            // Main rows with dosage ≤ 0 are set to 1 before recording, so the dosage totals used
            // as divisors later are at least 1 for every main row counted.
            if (isMain(row)) {
                if (NumberUtils.lessEqual(row.getNumeric("dosage"), BigDecimal.ZERO)) {
                    row.setNumeric("dosage", BigDecimal.ONE);
                }
                String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
                locRow.setNumeric(dosageMoMainKey, row.getNumeric("dosage"));
            }
        });
        List<DataRowImpl> moMtrllocDtList = new ArrayList<>();
        // A second pass is needed because a main row may come after its materials. Each row must
        // have a main at the same mo + main + dev + wp + wu, otherwise it throws; its dosage is
        // then replaced by the main's.
        dataTable.forEach(row -> {
            String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
            if (locRow.notExists(dosageMoMainKey)) {
                logger.debug("删除：排位表主料未定义,data:{}", CoreUtils.objectToJson(row));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1281", row.getString("mo_code"), row.getString("wp_code")));
            }
            String key = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            locRow.setString(key, "y");
            row.setNumeric("dosage", locRow.getNumeric(dosageMoMainKey));
            moMtrllocDtList.add(row);
        });
        // loc_row now holds main dosages per position and a "y" per mo+main+mtrl+sku;
        // screenMnMtrlAndMtrllocDtList reads it from params.
        params.setObject("loc_row", locRow);
        return moMtrllocDtList;
    }

    /**
     * @description 校验工单及其阶段，并将工单属性写入参数
     * @param tableParams
     */
    protected void checkMoCodeForThirdQueryMpDt(DataRow tableParams) {
        // The check works on a copy, so the status filter key added here stays out of tableParams;
        // only cal_res_type and the order attributes are written back.
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(tableParams);
        checkParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        long checkTypeLong = 18017L;
        // checkData for vi_bs_mo_smt uses check type 18017, and its result row then drives the
        // bs_phase check with type 1.
        DataRow bsMoRow = checkHelper.checkData("vi_bs_mo_smt", checkParams, checkTypeLong);
        DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
        tableParams.setInt("cal_res_type", bsPhaseRow.getInt("cal_res_type"));
        setMoAttrToParams(tableParams, bsMoRow);
    }
}
