/*
 * Builds the whole-order material preparation list for an order or an order group, and matches a
 * scanned LPN to material locations. The table is built from bs_mo_mtrlloc location rows of the
 * orders in temp_mo, screened against demand and outbound data. Each main material's remaining
 * demand is split over processes by dosage and over workstations by capacity, and in an order
 * group demand can be merged across orders. Shortfalls are carried as negative over quantities.
 * The steps share working data through the params row (mpwork_sku_row, loc_row, std_cy_row,
 * main_merge_result_data_row, record_merge_mo_main, new_main_row), so their call order matters.
 * Group calculations recurse one order at a time, with the current order first and params' mo_code
 * reassigned on each round.
 */
package com.renvevex.ims.common.service.mas.mompmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import java.util.Map;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.bs.util.BsUtils;
import java.util.Comparator;

/**
 * Whole-order variant of the LPN-based preparation service. It overrides the hooks for the table,
 * the empty-result errors, LPN matching and group checks, and it reports isCalcWholeData as true.
 */
public class BaseMasMoMpForMasWholeService extends BaseMasMoMpForMasByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasWholeService.class);

    /**
     * Works on a copy of the caller's parameters. The calculation writes many working keys into
     * its row, including a new mo_code for each order while it walks an order group, and these
     * writes go to the copy rather than to the caller's row.
     */
    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);

        return getMpMnMtrlDtTableForMasMoWholeMp(tableParams);
    }

    /**
     * Always throws. The message key is chosen from three flags: whether is_rework_mp is "y",
     * whether wp_code is given, and whether all orders of the group are shown. Messages that name
     * a process pass the order and process codes; the others pass only the order code. For
     * example, a non-rework call with wp_code set and only the current order shown ends in
     * wms.msg.1312.
     */
    @Override
    protected void throwMoMpMnMtrlDtTableNullException(DataRow params) {

        String moCode = getStringOrDefaultBlank(params, "mn_code");
        String wpCode = getStringOrDefaultBlank(params, "wp_code");

        if ("y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
            //返工备料
            if (params.existsAndNotEmpty("wp_code")) {
                if (showAllMoDateTableInfo(params)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("wms.msg.1294", new Object[]{moCode, wpCode}));
                }
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1295", new Object[]{moCode, wpCode}));
            }
            if (showAllMoDateTableInfo(params)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1203", new Object[]{moCode}));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586", new Object[]{moCode}));
        } else {

            //非返工的时候
            if (params.existsAndNotEmpty("wp_code")) {
                if (showAllMoDateTableInfo(params)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("wms.msg.1296", new Object[]{moCode, wpCode}));
                }
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1312", new Object[]{moCode, wpCode}));
            }

            if (showAllMoDateTableInfo(params)) {
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1204", new Object[]{moCode}));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0585", new Object[]{moCode}));

        }
    }

    /**
     * Finds the location rows where the scanned LPN's material is placed, for the orders of the
     * current query set. It writes lpn_id and mtrl_code from the LPN stock row into params, so the
     * query's named parameters and later steps see the LPN's material.
     */
    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {

        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);

        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        // mo_grp is copied to blindParams before it may be removed from params. getFinalBlindList
        // compares the LPN's lock queue against this saved value, so the copy has to come first.
        blindParams.setString("mo_grp", params.getString("mo_grp"));
        if (!showAllMoDateTableInfo(params)) {
            params.remove("mo_grp");
        }

        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);

        // tmp_wu lists each distinct order, process and workstation from schedule rows that are
        // not cancelled. Joining it on order and process gives one location row per workstation of
        // that process. The left join keeps locations whose process has no workstation, with a
        // null wu_code.
        query.append(",tmp_wu as (\n");
        query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
        query.append("    from bs_mo_sched_wp a \n");
        query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("      inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
        query.append("    where a.is_cancel='n'\n");
        query.append(")\n");

        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code  \n");
        query.append(",tmp_wu.wu_code\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code " +
                "and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code " +
                "and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");

        // Only the organisation and the LPN's material filter the locations; the order set itself
        // comes from the temp_mo join.
        query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        // No location uses the material. The message depends on whether the whole group is shown
        // (it then names the group) or only one order (it then names the order), and on
        // isMgTypeForLpn, in which case the LPN code is passed as the first argument.
        if (dataTable.isEmpty()) {
            if (showAllMoDateTableInfo(params)) {
                if (isMgTypeForLpn()) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("wms.msg.1222",
                                    new Object[]{lpnStockRow.getString("lpn"),
                                            lpnStockRow.getString("mtrl_code"),
                                            params.getString("mo_grp")}));

                }
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1293",
                                new Object[]{lpnStockRow.getString("mtrl_code"),
                                        params.getString("mo_grp")}));
            }

            if (isMgTypeForLpn()) {
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1220",
                                new Object[]{lpnStockRow.getString("lpn"),
                                        lpnStockRow.getString("mtrl_code"),
                                        params.getString("mo_code")}));
            }
            throw new BusinessException(
                    messageHelper.getAsFormat("wms.msg.0414",
                            new Object[]{lpnStockRow.getString("mtrl_code"),
                                    params.getString("mo_code")}));
        }

        return dataTable;
    }

    /**
     * Decides which location row the LPN is bound to. A lock on the current order, or on the same
     * non-empty order group, wins outright: a row built from the lock queue is appended and the
     * method returns. Otherwise the blind row that matches the currently selected table row is
     * also inserted at the front of the list.
     */
    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);

        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);

        //优先级1：LPN已锁定到当前工单或工单分组时，直接返回锁定信息
        if (lpnLockQueue != null) {
            // The lock counts when the queue's ref_code equals the current order, or when
            // blindParams carries a non-empty group equal to the queue's mo_grp. An empty saved
            // group never matches by group.
            boolean isMoLock = lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))
                    || (StringUtils.isNotEmpty(blindParams.getString("mo_grp"))
                    && StringUtils.equals(lpnLockQueue.getString("mo_grp"), blindParams.getString("mo_grp")));
            if (isMoLock) {
                //锁定工单
                DataRow lockRow = DataRowImpl.create();
                lockRow.setString("mo_code", lpnLockQueue.getString("ref_code"));
                lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
                lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
                lockRow.setString("wp_code", lpnLockQueue.getString("wp_code"));
                lockRow.setString("wu_code", lpnLockQueue.getString("wu_code"));

                blindList.add(lockRow);
                return;
            }
        }

        //把当前选择工单的数据放在第一位
        DataRow selMpMtrlTableRow = this.getSelectTableRow(params);

        // Six fields form the comparison key. A blind row is put in front only when its order,
        // device, process, workstation, main material and material all equal those of the selected
        // row.
        String selectKey = this.getKey(selMpMtrlTableRow,
                new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});

        // findAny ends the stream before ifPresent runs, so blindList is not changed while it is
        // being streamed. add(0, …) inserts the found row at the front rather than moving it.
        blindList.stream().filter(row6 -> {
            String thisKey = this.getKey(row6,
                    new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
            return StringUtils.equals(selectKey, thisKey);
        }).findAny().ifPresent(oneRow -> blindList.add(0, oneRow));
    }

    /**
     * Checks under the given type that an LPN can serve the order group, and throws when it
     * cannot. It does nothing unless all orders of the group are shown. The query joins the
     * group's locations of this material with bs_mn_opts on order, material and SKU, which
     * supplies the lot number of each demand.
     */
    @Override
    protected void throwMoGrpNotUseLpn(DataRow lpnStockRow, DataRow params, String type) {

        if (!showAllMoDateTableInfo(params)) {
            return;
        }

        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);

        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code,bs_mn_opts.lotno  \n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code " +
                "and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        query.append("inner join bs_mn_opts on bs_mo_mtrlloc.org_code =bs_mn_opts.org_code " +
                "and bs_mo_mtrlloc.mo_code =bs_mn_opts.mn_code " +
                "and bs_mo_mtrlloc.mtrl_code =bs_mn_opts.mtrl_code " +
                "and bs_mo_mtrlloc.sku_code =bs_mn_opts.sku_code\n");
        query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        // No group order uses this material with a matching demand SKU at all, so the LPN is
        // rejected whatever the type.
        if (dataTable.isEmpty()) {
            throw new BusinessException(getThrowMoGrpNotUseLpnMsg(lpnStockRow, params, type));
        }

        // Caches SKU-difference lookups per target/source SKU pair within this call. Only "n" is
        // ever stored, because a pair that matched ends anyMatch at once. A cached pair is
        // therefore one already known not to fit, and it falls through to false without a second
        // query to bsService.
        DataRow existsRow = CaseSensitiveDataRowImpl.create();
        boolean hasMatch = false;

        // Type "all" requires the same lot number, and then no SKU difference between the LPN's
        // SKU and the demand row's SKU. An empty result from bsGetDiffSkuValue is taken as
        // "usable". Example: an LPN of lot L1 checked against rows of lot L2 and L1. The L2 row
        // returns false without any SKU query, and only the L1 row is checked for SKU difference.
        if (StringUtils.equals("all", type)) {
            //批号和型号都需要判断

            hasMatch = dataTable.stream().anyMatch((DataRow row) -> {

                //批号不同无需判断替换规则，直接返回为false，判断下一个mo
                if (!StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"))) {
                    return false;
                }

                DataRow inParams = DataRowImpl.create();

                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                inParams.setString("ato_sku_code", row.getString("sku_code"));

                String key = this.getKey(inParams, new String[]{"ato_sku_code", "afm_sku_code"});

                if (existsRow.exists(key)) {
                    if ("y".equals(existsRow.getString(key))) {
                        return true;
                    }
                } else {
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);

                    //无型号差异时可用
                    if (skuDataTable.isEmpty()) {
                        return true;
                    } else {
                        existsRow.setString(key, "n");
                    }
                }

                return false;
            });

        } else if (StringUtils.equals("sku", type)) {
            hasMatch = dataTable.stream().anyMatch((DataRow row) -> {

                DataRow inParams = DataRowImpl.create();

                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                inParams.setString("ato_sku_code", row.getString("sku_code"));

                String key = this.getKey(inParams, new String[]{"ato_sku_code", "afm_sku_code"});

                if (existsRow.exists(key)) {
                    if ("y".equals(existsRow.getString(key))) {
                        return true;
                    }
                } else {
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);

                    //无型号差异时可用
                    if (skuDataTable.isEmpty()) {
                        return true;
                    } else {
                        existsRow.setString(key, "n");
                    }
                }

                return false;
            });

        } else if (StringUtils.equals("lotno", type)) {
            hasMatch = dataTable.stream().anyMatch((DataRow row) -> {
                if (StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"))) {
                    return true;
                }

                return false;
            });
        }

        // Any other type value leaves hasMatch false, so it also ends in the exception.
        if (!hasMatch) {
            throw new BusinessException(getThrowMoGrpNotUseLpnMsg(lpnStockRow, params, type));
        }

    }

    /**
     * Throws wms.msg.1202 whenever only the current order is shown, and does nothing when the
     * whole group is shown.
     */
    @Override
    protected void checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(DataRow params) {

        if (!showAllMoDateTableInfo(params)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1202", new Object[]{}));
        }

    }

    /**
     * Fills opt_src_type with 26 and evt_code with EVT_WMS00031 only when the key is absent or
     * null, so values the caller supplied are kept.
     */
    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {

        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 26);
        }

        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00031");
        }
    }

    @Override
    protected boolean isCalcWholeData() {
        return true;
    }

    /**
     * Builds the whole-order preparation table. The steps must run in this order because each
     * stores working data in params that later ones read: pre-processing SKUs, locations and
     * loc_row, demand and outbound totals, schedule capacities and the order list. After screening
     * and the quantity calculation, the rows are merged across the group by main material, handled
     * per group order, or filtered directly. They are then cut to the requested order, process and
     * rework scope, sorted, and turned into a DataTable.
     */
    public DataTable getMpMnMtrlDtTableForMasMoWholeMp(DataRow params) {

        logger.debug("excute 获取机加类整工单备料列表明细method:{}  ,start.",
                "getMpMnMtrlDtTableForUniversalMoWholeMp");

        // Must run first. It stores mpwork_sku_row in params, which the merge screens read to keep
        // pre-processing SKUs out of merging, and in rework mode it may throw already here.
        DataRow mpworkSkuDataRow = getMpworkSkuAttr(params);

        //获取工单物料的库位信息
        DataRow storelocCodeDataRow = this.getMoMtrlStorelocCodeData(params);
        // Also stores loc_row, the set of order/main/material/SKU keys that have a location.
        // Demand screening drops demand rows missing from it.
        List<DataRowImpl> moMtrllocDtList = this.getAllMoMtrllocDt(params);

        if (moMtrllocDtList.isEmpty()) {
            // When isGetTableThird holds, an empty table is returned instead of the error. The
            // same pattern guards each later empty check.
            if (this.isGetTableThird(params)) {
                return new DataTable();
            }

            this.throwMoMpMnMtrlDtTableNullException(params);
        }

        DataTable mnMtrlDataTable = this.getAllMoMnMtrlDt(params);
        DataTable mnLpnOutDataTable = this.getAllMoMtrlOutData(params);

        // Stores std_cy_row (capacity per order and per order/process/workstation) and
        // bom_side_row in params. It returns the group's orders by plan date, with the current
        // order moved to the front; the recursive group calculations consume this list from its
        // head.
        List<String> moList = this.getAllMoDataAndStdCy(params);

        // 筛选moMnMtrlDtList --bs_mo_mtrlloc 与moMnOptsDt 中处于opt的物料清单
        List<DataRow> moMnMtrlDtList = this.screenMnMtrlAndMtrllocDtList(params, mnMtrlDataTable, moMtrllocDtList);

        if (moMnMtrlDtList.isEmpty()) {

            if (this.isGetTableThird(params)) {
                return new DataTable();
            }

            this.throwMoMpMnMtrlDtTableNullException(params);
        }

        // 剔除待出库中的物料信息
        this.screenMnLpnOutDataTable(params, mnLpnOutDataTable);

        // 目前未出库 之和 按MO.MAIN.MTRL统计
        this.calcMnMtrlRelationQty(params, moMnMtrlDtList);

        this.addPcbAndAuxUseRowData(params);

        List<DataRowImpl> showMoMtrllocDtList = null;

        // Merging by material is used only for an order group where either the point-material
        // strategy is off or the merge-mode strategy returns 2.
        boolean isCalcByMtrl = this.isMpCalcByMtrl(params);

        if (isCalcByMtrl) {
            logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - start");
            // A fresh record of old-to-merged order/main keys for this call. The merges write into
            // it, and getMergeMoMainKey follows it.
            params.setObject("record_merge_mo_main", CaseSensitiveDataRowImpl.create());

            // Consumes moList by removing its head on each recursion, so moList is not used after
            // this call.
            this.calcResultShowOrHideForMoGrpByMtrl(params, moMnMtrlDtList, moMtrllocDtList, moList);

            // Keeps only rows that came out short, that is with a negative over_qty. Rows the
            // calculation never reached have no over_qty, count as zero, and are dropped.
            showMoMtrllocDtList = this.getResultForMergeTypeByMtrl(params, moMtrllocDtList, storelocCodeDataRow);

            logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - end");

        } else {

            // Non-merge path. Fills every location's loc_mn_qty with its positive share of the
            // main demand before the show/hide filters compare it with outbound.
            this.calcMoMtrllocRelationQty(params, moMtrllocDtList);

            if (params.existsAndNotEmpty("mo_grp")) {
                // The group calculation expects this list in params; a list left by an earlier
                // stage is kept.
                if (params.notExists("mo_mn_mtrl_can_merge_list")) {
                    params.setObject("mo_mn_mtrl_can_merge_list", new ArrayList<>());
                }
                showMoMtrllocDtList = this.calcResultShowOrHideForMoGrp(params,
                        moMtrllocDtList, storelocCodeDataRow, moList, moMnMtrlDtList);
            } else {
                showMoMtrllocDtList = this.calcResultShowOrHide(params, moMtrllocDtList, storelocCodeDataRow);
            }
        }

        if (showMoMtrllocDtList.isEmpty()) {
            if (this.isGetTableThird(params)) {
                return new DataTable();
            }

            this.throwMoMpMnMtrlDtTableNullException(params);
        }

        // Outside merge-by-material mode, adds other-main merge demand to total_mn_qty. It then
        // narrows the rows to the current order when only one order is shown, to the given
        // process, and to pre-processing SKUs in rework mode. The list is changed in place, so it
        // is checked for emptiness again.
        this.screenWpCodeAndMpworkSkuAttr(params, showMoMtrllocDtList, mpworkSkuDataRow);

        if (showMoMtrllocDtList.isEmpty()) {
            if (this.isGetTableThird(params)) {
                return new DataTable();
            }

            this.throwMoMpMnMtrlDtTableNullException(params);
        }

        Collection<DataRowImpl> resultList = this.orderByResultList(params, showMoMtrllocDtList);

        DataTable result = this.getMpMnMtrlDtTableResult(resultList);

        logger.debug("excute 获取机加类整工单备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForUniversalMoWholeMp");

        return result;
    }

    /**
     * Without mo_grp this is always false. Example: with mo_grp "G1", the point-material strategy
     * on and wmsp0021 at 1, the result is false, so the per-order split path is taken. With
     * wmsp0021 at 2, or with the point-material strategy off, the result is true.
     */
    private boolean isMpCalcByMtrl(DataRow params) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        int wmsp0021 = wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);

        return params.existsAndNotEmpty("mo_grp") && (!isPointMtrlNeed || 2 == wmsp0021);
    }

    /**
     * Final filter for merge-by-material mode. It drops rows whose management type is not in the
     * compared list, PCB (4) or auxiliary (5) rows the order may not prepare, categories 2 and 3
     * always, and rows whose over_qty is zero or more. Kept rows get lot, location and position
     * cleared, a default storage location keyed by order and material, and demand and outbound
     * figures for display.
     */
    private List<DataRowImpl> getResultForMergeTypeByMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {

        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        return moMtrllocDtList.stream().filter(row -> {

            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = this.isAuxCanMpForMo(params, row.getString("mo_code"));

            List<Integer> mgTypeArry = getCompareMgType();

            //管理方式判断
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }

            //不能备料PCB
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            //不能备料辅材
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }

            // A missing over_qty reads as zero and is dropped as well. over_qty is negative only
            // where calcMoMtrllocMergeTypeByMtrl found a shortfall, and loc_mn_qty then already
            // holds its positive opposite.
            if (NumberUtils.greaterEqual(getNumberOrDefaultZero(row, "over_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料已备够需求,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            //清空批号、库位和位置序号
            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});

            // The storage location is set again only when storelocCodeDataRow has a default for
            // the row's mn_code and material; otherwise it stays null after the clearing above.
            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});

            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }

            //工单主物料的需求数量
            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            // mn_qty is the order's demand for this main and material, read under the key with the
            // tn_qty suffix.
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));

            //总工单主物料下需要的总数量
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            //总工单主物料下出库的总数量
            row.setNumeric("total_loc_out_qty", BigDecimal.ZERO);

            // Main/material/SKU demand and outbound show how far this material of the main is
            // covered; a missing outbound counts as zero.
            String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            //总工单主物料型号下需要的总数量
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            //总工单主物料型号下出库的总数量
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));

            return true;
        }).collect(Collectors.toList());

    }


	/** 计算合并类型为按物料合并的计算结果，包含需要显示模号和需要隐藏模号的数据 **/
	private void calcResultShowOrHideForMoGrpByMtrl(DataRow params, List<DataRow> moMnMtrlDtList, List<DataRowImpl> moMtrllocDtList, List<String> moList) {
		if (!moList.isEmpty()) {
			params.setString("mo_code", moList.get(0));
		}
		
		// 合并子件数据，screenOtherMoCanMergeMnMtrlList获取可以合并的数据，
		// screenCurMoCanMergeMnMtrlList 获取当前模号可供合并的数据
		List<DataRow> moMnMtrlCanMergeList = new ArrayList<>();
		boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
		// isInitCalc is true only on the first call of the recursion, the one that creates
		// mo_mn_mtrl_can_merge_list. Only that call merges an order's main materials that share a
		// material.
		boolean isInitCalc = false;
		if (params.notExists("mo_mn_mtrl_can_merge_list")) {
			params.setObject("mo_mn_mtrl_can_merge_list", moMnMtrlCanMergeList);
			isInitCalc = true;
		}
		
		List<DataRow> curMoMnMtrlList = new ArrayList<>();
		List<DataRow> otherMoMnMtrlList = new ArrayList<>();
		this.groupByMoMnMtrlList(params, moMnMtrlDtList, curMoMnMtrlList, otherMoMnMtrlList);
		
		DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
		DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
		DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
		// With point-material demand, one screening pass runs before the main materials are
		// merged. Without it, the first pair of passes (false) only collects mergeable rows into
		// mo_mn_mtrl_can_merge_list. mergeMoSameMtrlMainCode then renames their main codes, and
		// the second pair (true) builds the cross-order maps from the renamed codes. Running the
		// true passes first would key those maps by the original main codes.
		if (isPointMtrlNeed) {
			this.screenOtherMoCanMergeMnMtrlList(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
			this.screenCurMoCanMergeMnMtrlList(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);
			
			if (isInitCalc) {
				if (params.notExists("new_main_row")) {
					params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
				} 
				this.mergeMoSameMtrlMainCode(params);
			}
			
		} else {
			this.screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow, false);
			this.screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, false);
			
			if (isInitCalc) {
				if (params.notExists("new_main_row")) {
					params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
				} 
				this.mergeMoSameMtrlMainCode(params);
			}
			
			this.screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow, true);
			this.screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, true);
		}
		
		// Merged totals are kept in params so that later orders of the recursion see what earlier
		// orders already absorbed; only the first call creates the row.
		DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create(); // 合并后数据
		if (params.notExists("main_merge_result_data_row")) {
			params.setObject("main_merge_result_data_row", mainMergeResultDataRow);
		} else {
			mainMergeResultDataRow = params.getObject("main_merge_result_data_row", DataRow.class);
		}
		
		List<DataRow> notMergeList = new ArrayList<>();
		List<DataRow> mergeList = new ArrayList<>();
		
		// A current demand row merges only if a screening pass flagged its global_id in
		// curMoCanMergeDataRow; the other rows are computed on their own.
		curMoMnMtrlList.forEach(curRow -> {
			if (curMoCanMergeDataRow.exists(curRow.getString("global_id"))) {
				mergeList.add(curRow);
			} else {
				notMergeList.add(curRow);
			}
		});
		
		// Non-merging rows are computed and allocated to locations straight away. Merging rows
		// only record their merged totals here, and are allocated later in
		// calcMoMtrllocMergeTypeByMtrl.
		if (!notMergeList.isEmpty()) {
			this.getResultForNotMergeMergeTypeByMtrl(params, notMergeList, moMtrllocDtList);
		}
		
		if (!mergeList.isEmpty()) {
			this.getResultForMnMtrlMergeTypeByMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
		}
		
		// moList is not empty on the first call, because getAllMoDataAndStdCy always puts the
		// current order at its head. Recursion happens only while orders remain, and each call
		// removes one.
		moList.remove(0);
		if (!moList.isEmpty() && this.showAllMoDateTableInfo(params)) {
			// The recursion passes only the other orders' demand rows, so the next call splits
			// them again against its new current order.
			this.calcResultShowOrHideForMoGrpByMtrl(params, otherMoMnMtrlList, moMtrllocDtList, moList);
		} else {
			this.calcMoMtrllocMergeTypeByMtrl(params, mainMergeResultDataRow, moMtrllocDtList);
			
			// Entries still present whose key does not start with cur_mo_merge are rows of other
			// orders that found no partner. They are only logged.
			if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
				otherMoCanMergeDataRow.forEach((key, list) -> {
					if (!key.startsWith("cur_mo_merge")) {
						for (DataRow dataRow : (List<DataRow>) list) {
							logger.debug("不合并：物料需求表工单：{}，物料：{}，主料：{}，SKU：{}未找到匹配数据", dataRow.getString("mo_code"), dataRow.getString("mtrl_code"), dataRow.getString("main_code"), dataRow.getString("sku_code"));
						}
					}
				});
			}
		}
	}

	/** 计算工单组数据按物料合并/不合并计算结果  **/
	private void calcMoMtrllocMergeTypeByMtrl(DataRow params, DataRow mainMergeResultDataRow, List<DataRowImpl> moMtrllocDtList) {
		DataRow moMtrllocRelDataRow = this.getMoMtrllocRelationData(params); // key=mo_code + dev_code + wp_code (+ wu_code) + main_code; 主料需求数量
		
		DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);
		DataRow dosageRow = CaseSensitiveDataRowImpl.create(); // 记录是否进行过用量统计
		DataRow totalDosageRow = CaseSensitiveDataRowImpl.create();
		// new_main_row maps the order code plus the original main code, joined without a
		// separator, to the merged main code. Without an entry, a row keeps its own main code.
		DataRow newMainRow = params.notExistsOrIsNull("new_main_row") ? CaseSensitiveDataRowImpl.create() : params.getObject("new_main_row", DataRow.class); // 合并后的新主料编码
		DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();    // count=工序下总共有多少个工位，stdcy=各个工位的产能之和
		DataRow allotRow = CaseSensitiveDataRowImpl.create();
		DataRow stdCyRow = params.getObject("std_cy_row", DataRow.class);
		
		moMtrllocDtList.forEach(row -> {			
			if (this.isNotCalcMergeByMtrl(params, row)) {
				return ;
			}
			
			// 统计工序下的工位数及产能合计
			String locMainWpMnExistsKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" }, "wpexist");
			// The wpexist key includes the workstation, so each workstation is counted once per
			// process and main even when several material rows share it.
			if (allotRow.notExists(locMainWpMnExistsKey)) {
				allotRow.setString(locMainWpMnExistsKey, "y");

				String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" }, "count");
				this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);

				String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" }, "stdcy");
				this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, this.getStdcyForWuCode(row, stdCyRow));
			}
			
			// Dosage is added once per order, main, device and process, under the resolved merged
			// key. All main codes merged together therefore share one dosage total.
			String existsDosageKey = this.getKey(row, new String[] { "mo_code", "main_code", "dev_code", "wp_code" }, "exists");
			if (dosageRow.exists(existsDosageKey)) {
				return ;
			}
			
			String mergeDosagekey = this.getMergeMoMainKey(recordMergeMoMainRow, row);
			this.addQtyToRow(totalDosageRow, mergeDosagekey, row.getNumeric("dosage"));
			dosageRow.setString(existsDosageKey, "y");
		});
		
		DataRow allotDosageRow = CaseSensitiveDataRowImpl.create();
		DataRow allotQtyRow = CaseSensitiveDataRowImpl.create();
		// 至此获取到合并工单主料的总用量，以及工序下所有的工位数与产能。
		// 工序需求数 = 超领数 * 工序用量 / 总用量，最后一条工序取剩余需求
		moMtrllocDtList.forEach(row -> {
			if (this.isNotCalcMergeByMtrl(params, row)) {
				return ;
			}
			
			// The first row per order, device, process and main decides that process's share.
			String locMainMnExistsKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" }, "exist");
			if (allotDosageRow.notExists(locMainMnExistsKey)) {
				String oldMainKey = row.getString("mo_code") + row.getString("main_code");
				if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
					row.setString("new_main_code", row.getString("main_code"));
				} else {
					String newMainCode = newMainRow.getString(oldMainKey);
					row.setString("new_main_code", newMainCode);
				}
				
				// The merge totals were stored under the merged main code, so the lookup uses
				// new_main_code rather than main_code.
				String moMtrlSkuOverQtyExistsKey = this.getKey(row, new String[] { "mo_code", "new_main_code" }, "merge_mtrl_over_qty");
				
				BigDecimal overQty = this.getNumberOrDefaultZero(mainMergeResultDataRow, moMtrlSkuOverQtyExistsKey);
				
				String moMainOverQtyExistsTwoKey = this.getKey(row, new String[] { "mo_code", "new_main_code" }, "two_merge_mtrl_over_qty");				
				// A second-round total, which is stored only when positive, replaces the
				// first-round shortfall when present.
				if (mainMergeResultDataRow.existsAndNotEmpty(moMainOverQtyExistsTwoKey)) {
					// 存在二次合并的超领量时优先取该值
					overQty = this.getNumberOrDefaultZero(mainMergeResultDataRow, moMainOverQtyExistsTwoKey);
				} 
				
				String mergeMoMainkey = this.getMergeMoMainKey(recordMergeMoMainRow, row);
				// Zero or more means nothing is missing. The row gets over_qty 0, which also makes
				// isNotCalcMergeByMtrl skip it in the later passes and the final filter drop it.
				// Its dosage still counts as allotted, so it is taken out of the remaining dosage
				// before the other processes are shared.
				if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {
					row.setNumeric("over_qty", BigDecimal.ZERO);
					BigDecimal curDosage = row.getNumeric("dosage");
					
					this.addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
					return ;
				}
				
				allotDosageRow.setString(locMainMnExistsKey, "y");
				
				BigDecimal moMainQty = overQty;
				BigDecimal curDosage = row.getNumeric("dosage");
				BigDecimal mainDosage = totalDosageRow.getNumeric(mergeMoMainkey);
				BigDecimal allotMoMainMnQty = this.getNumberOrDefaultZero(allotQtyRow, mergeMoMainkey);
				BigDecimal allotMoMainDosage = this.getNumberOrDefaultZero(allotDosageRow, mergeMoMainkey);
				BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
				
				// Example: a shortfall of -100 and a merged dosage of 3, with process A at dosage
				// 1 and B at dosage 2. For A the remaining dosage 3 exceeds 1, so A gets -100*1/3,
				// about -33.33. For B the remaining dosage 3-1=2 is not above 2, so B is last and
				// takes -100-(-33.33)=-66.67. The shares add up to the whole shortfall.
				if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
					row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
					logger.debug("最后一条工序，剩余需求：{}", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
				} else {
					BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
					logger.debug("按比例分配工序剩余需求：工序主料需求（{}）=主料需求（{}）*用量（{}）/主料总用量（{}）", curAllotQty, moMainQty, curDosage, mainDosage);
					
					row.setNumeric("loc_mn_qty", curAllotQty);
					// 主料需按整数计算时向上取整
					if (this.isIntegerCalcByMain(params, row.getString("main_code"))) {
						row.setNumeric("loc_mn_qty", this.getIntegerQtyUp(curAllotQty));
					}
				}
				
				this.addQtyToRow(allotQtyRow, mergeMoMainkey, row.getNumeric("loc_mn_qty"));
				this.addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
				
				// Process shares are summed into the location relation row under order, device,
				// process and main, and the workstation pass reads them back from there.
				String locMainMnQtyKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" });
				this.addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
				logger.debug("-------获取工单：{}，主料：{}，工序：{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
			}
		});
		
		DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
		
		moMtrllocDtList.forEach(row -> {
			if (this.isNotCalcMergeByMtrl(params, row)) {
				return ;
			}
			
			// 主料工位计算规则：
			// 1、如果仅存在一个工位数据，则工位主料=工序主料
			// 2、工序下按工位，依次定向分配主料需求：工位主料=工序主料*工位产能/工序总产能(定向分配，依次计算工位主料，计算过一次不再计算)，最后一个工位取剩余需求
			String locMainMnExistsKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" }, "exist");
			
			if (allotWuRow.notExists(locMainMnExistsKey)) {
				allotWuRow.setString(locMainMnExistsKey, "y");
				
				String wpMnQtyRowKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" });
				BigDecimal wpMnQty = this.getNumberOrDefaultZero(moMtrllocRelDataRow, wpMnQtyRowKey);
				
				String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" }, "count");
				BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
				
				String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" }, "stdcy");
				BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);
				
				BigDecimal curWuCodeStdcy = this.getStdcyForWuCode(row, stdCyRow); // 当前工位产能
				
				BigDecimal allotWuCodeMnQty = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);
				BigDecimal allotWuCodeCount = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);
				
				BigDecimal curAllotQty;
				if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))) {
					// 工序下最后一个工位
					curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
					logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}", curAllotQty, wpMnQty, allotWuCodeMnQty);
				} else {
					curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
					logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy);
					
					// Integer mains round non-final workstation shares down; the remainder lands
					// on the last workstation.
					if (this.isIntegerCalcByMain(params, row.getString("main_code"))) {
						curAllotQty = this.getIntegerQtyDown(curAllotQty);
					}
				}
				row.setNumeric("loc_mn_qty", curAllotQty); // 计算当前工位主料需求
				String locMainMnQtyKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" });
				this.addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
				logger.debug("-------获取工单：{}，主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"),
						row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));

				this.addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
				this.addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
			}
		});
		
		moMtrllocDtList.forEach(row -> {
			if (this.isNotCalcMergeByMtrl(params, row)) {
				return ;
			}
			
			// Rows skipped in the process pass still need new_main_code to find their merged
			// totals.
			if (row.notExistsOrIsEmpty("new_main_code")) {
				String oldMainKey = row.getString("mo_code") + row.getString("main_code");
				if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
					row.setString("new_main_code", row.getString("main_code"));
				} else {
					String newMainCode = newMainRow.getString(oldMainKey);
					row.setString("new_main_code", newMainCode);
				}
			}
			
			String moMainMnQtyExistsKey = this.getKey(row, new String[] { "mo_code", "new_main_code" }, "merge_mtrl_mn_qty");
			// total_mn_qty is the merged main's demand across all the orders merged into it.
			row.setNumeric("total_mn_qty", mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey)); 
			
			String locMainMnQtyKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" });
			// over_qty is the workstation's allotted shortfall, zero when nothing was allotted,
			// and loc_mn_qty is its opposite: over_qty -30 gives loc_mn_qty 30.
			row.setNumeric("over_qty", this.getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));
			row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));
			
			logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 工序：{}，工位：{} - 总需求数：{}，loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"),
					row.getString("wu_code"), row.getNumeric("total_mn_qty"), row.getNumeric("loc_mn_qty")); 
			
		});
	}

	/**
	 * Excludes a row when only one order is shown and the row belongs to another order of the
	 * group. It also excludes a row that already carries over_qty from an earlier pass or call.
	 */
	private boolean isNotCalcMergeByMtrl(DataRow params, DataRow locRow) {
		if (!this.showAllMoDateTableInfo(params)) {
			// 只计算按工单表合并数据时需要特殊处理
			if (params.existsAndNotEmpty("mo_grp") && !params.getString("mo_code").equals(locRow.getString("mo_code"))) {
				return true;
			}
		}
		
		if (locRow.exists("over_qty")) {
			return true;
		}
		return false;
	}

	/** 获取实际合并工单主料 **/
	private String getMergeMoMainKey(DataRow recordMergeMoMainRow, DataRow row) {
		// Resolves the key a merged order/main finally belongs to, starting from the row's order
		// and main key and following record_merge_mo_main.
		String dosageKey = this.getKey(row, new String[] { "mo_code", "main_code" });

		return this.getMergeMoMainKeyForEach(recordMergeMoMainRow, row, dosageKey);
	}

	private String getMergeMoMainKeyForEach(DataRow recordMergeMoMainRow, DataRow row, String key) {
		// The head of a merged group maps to itself, so the walk stops there; a key with no entry
		// is also its own end. Example: A maps to B and B maps to B, giving B. A maps to B with no
		// entry for B also gives B.
		if (recordMergeMoMainRow.existsAndNotEmpty(key)) {
			if (key.equals(recordMergeMoMainRow.getString(key))) {
				return key;
			} else {
				return this.getMergeMoMainKeyForEach(recordMergeMoMainRow, row, recordMergeMoMainRow.getString(key));
			}
		} else {
			return key;
		}
	}

	//screen the list of mn_mtrl that current mo can merge.
	private void screenCurMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> curMoMnMtrlList, DataRow curMoCanMergeDataRow, 
			DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow, boolean isGroupByOtherMo) {
		// Screens the current order's demand rows without point-material demand. It skips rows
		// flagged not to merge, PCB or auxiliary rows when the order's board side is not 0, and
		// pre-processing SKUs. With isGroupByOtherMo false, each passing row joins
		// mo_mn_mtrl_can_merge_list. With true, the other orders' order/main keys that share its
		// material and SKU are recorded under its cur_mo_merge key. Passing rows are flagged by
		// global_id.
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
		logger.debug("当前工单过滤可合并数据，start.");
		DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
		for(DataRow row : curMoMnMtrlList) {
			String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
			if("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
				logger.debug("不合并：需求表明确标识物料不合并,data:{}",CoreUtils.objectToJson(row));
				continue;
			}
			if((row.getInt("mtrl_spcl")==4 || row.getInt("mtrl_spcl")==5)){
				if(!isEqualsBomSide(params, row.getString("mo_code"), 0)){
					logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}",CoreUtils.objectToJson(row));
					continue;
				}
			}
			String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
			if(mpworkSkuDataRow.exists(mpworkSkuDataKey)){
				logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}",row.getString("mtrl_code"),
						row.getString("sku_code"), CoreUtils.objectToJson(row));
				continue;
				
			}
			if(isGroupByOtherMo) {
				// 其它工单已有相同物料和SKU时，记录本工单主料可与之合并的其它工单主料
				String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
				if(otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
					List<String> moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
					for(String moMainStr : moMainList) {
						// existsMergeRow lives for one call. Each other-order main is claimed by
						// the first current main that shares a material with it, and not again by
						// another current main.
						if(existsMergeRow.notExists(moMainStr)) {
							String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
							List<String> otherMoMainStrs = new ArrayList<String>();
							if(otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
								otherMoMainStrs = (List<String>) otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
							}
							otherMoMainStrs.add(moMainStr);
							otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
							existsMergeRow.setString(moMainStr, "y");
						}
					}
				}
			}else {
				List<DataRow> moMnMtrlCanMergeList = (List<DataRow>) params.getObject("mo_mn_mtrl_can_merge_list", List.class);
				moMnMtrlCanMergeList.add(row);
			}
			curMoCanMergeDataRow.setString(row.getString("global_id"), "y");
		}
		logger.debug("当前工单过滤可合并数据，end.");
	}

	//screen the list of other mn_mtrl that can merge.
	private void screenOtherMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> otherMoMnMtrlList, DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, boolean isGroupByOtherMo) {
		// Screens other orders' demand rows with the same skip rules as the current-order screen.
		// With isGroupByOtherMo true it builds two indexes: material/SKU (main suffix) to the
		// distinct order/main keys using it, and order/main key to its rows. With false it only
		// adds passing rows to mo_mn_mtrl_can_merge_list.
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		logger.debug("其它工单过滤可合并数据，start.");
		DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
		otherMoMnMtrlList.stream().forEach(row -> {
			String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
			if("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
				logger.debug("不合并：需求表明确标识物料不合并,data:{}",CoreUtils.objectToJson(row));
				return;
			}
			if((row.getInt("mtrl_spcl")==4 || row.getInt("mtrl_spcl")==5)){
				if(!isEqualsBomSide(params, row.getString("mo_code"), 0)){
					logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}",CoreUtils.objectToJson(row));
					return;
				}
			}
			String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
			if(mpworkSkuDataRow.exists(mpworkSkuDataKey)){
				logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}",row.getString("mtrl_code"),
						row.getString("sku_code"), CoreUtils.objectToJson(row));
				return;
			}
			if(isGroupByOtherMo) {
				String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
				String moMainKey = getKey(row, new String[]{"mo_code", "main_code"});
				List<String> moMainList = new ArrayList<String>();
				if(otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
					moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
				} else {
					otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
				}
				if(!moMainList.contains(moMainKey)) {
					moMainList.add(moMainKey);
				}
				
				List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<DataRow>();
				if(otherMoCanMergeDataRow.exists(moMainKey)) {
					otherMoMtrlSkuMnMtrlList = (List<DataRow>) otherMoCanMergeDataRow.getObject(moMainKey, List.class);
				}
				otherMoMtrlSkuMnMtrlList.add(row);
				otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuMnMtrlList);
			}else {
				List<DataRow> moMnMtrlCanMergeList = (List<DataRow>) params.getObject("mo_mn_mtrl_can_merge_list", List.class);
				moMnMtrlCanMergeList.add(row);
			}
		});
		logger.debug("其它工单过滤可合并数据，end.");
	}

	/**
	 * 按本工单重新合并一码多料后进行合并后的需求数和备料数的合并
	 */
	private void mergeMoSameMtrlMainCode(DataRow params) {
		// Within each order, joins main codes that share a material and SKU into one merged main
		// named new_main_ followed by the joined codes. It sums their demand and outbound under
		// the merged code, and points each old order/main key at the first old key of its group in
		// record_merge_mo_main. Each row of the mergeable list then gets the merged code as
		// main_code, the old code in old_main_code, and the merged demand in new_tn_qty_s.
		logger.debug("合并本工单相同物料需求和备料数start。");
		List<DataRow> moMnMtrlCanMergeList = (List<DataRow>) params.getObject("mo_mn_mtrl_can_merge_list", List.class);
		DataRow newMainRow = params.getObject("new_main_row", DataRow.class);
		
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
		
		// Rows are grouped by mn_code. mtrlMainRow then records, per material and SKU, which main
		// codes of that order use it.
		Map<String, List<DataRow>> moMap = moMnMtrlCanMergeList.stream().collect(Collectors.groupingBy(row -> row.getString("mn_code")));
		moMap.forEach((moCode, moList) -> {
			
			DataRow mtrlMainRow = CaseSensitiveDataRowImpl.create();
			DataRow allotMainRow = CaseSensitiveDataRowImpl.create();
			DataRow allotInitMainRow = CaseSensitiveDataRowImpl.create();
			List<String> oldMoCodeList = new ArrayList<String>();
			
			moList.forEach(row -> {
				String mtrlMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
				String mainCode = row.getString("main_code");
				List<String> list = new ArrayList<String>();
				if(mtrlMainRow.notExists(mtrlMainKey)) {
					list.add(mainCode);
					mtrlMainRow.setObject(mtrlMainKey, list);
				}else {
					list = (List<String>) mtrlMainRow.getObject(mtrlMainKey, List.class);
					if(!list.contains(mainCode)) {
						list.add(mainCode);
					}
				}
			});
			
			Map<String, List<DataRow>> mainMap = moList.stream().collect(Collectors.groupingBy(row -> row.getString("main_code")));
			
			// Grouping goes one step only. A leading main takes the mains that share a material
			// and SKU with its own rows, and mains already taken are skipped both as leaders and
			// as members. Example: M1 uses X, M2 uses X and Y, M3 uses Y. If M1 leads, M2 joins it
			// through X and is skipped, and M3 leads alone because M2 is taken. Which main leads
			// depends on the iteration order of the groupingBy map.
			mainMap.forEach((mainCode, list) -> {
				if(allotMainRow.exists(mainCode)) {
					// 此主料已经合并到别的主料合并单了，继续看下一个
					return;
				}
				List<String> allotMoCodes = (allotInitMainRow.exists(mainCode) ? (List<String>)allotInitMainRow.getObject(mainCode, List.class) : new ArrayList<String>());
				allotMainRow.setString(mainCode, "y");
				oldMoCodeList.add(mainCode);
				list.forEach(row2 -> {
					String mtrlMainKey = getKey(row2, new String[]{"mtrl_code", "sku_code"});
					List<String> mainCodeList = (List<String>)mtrlMainRow.getObject(mtrlMainKey, List.class);
					for(String otherMainCode : mainCodeList) {
						if(allotMainRow.exists(otherMainCode)){
							continue;	
						}else if(StringUtils.equals(otherMainCode, mainCode)) {
							continue;
						}
						allotMainRow.setString(otherMainCode, "y");
						allotMoCodes.add(otherMainCode);
					}
				});
				allotInitMainRow.setObject(mainCode, allotMoCodes);
			});
			
			DataRow firstMainRow = CaseSensitiveDataRowImpl.create();
			allotInitMainRow.forEach((mainCode, allotMoCodes) -> {
				List<String> newMainCodes = new ArrayList<String>();
				newMainCodes.add(mainCode);
				newMainCodes.addAll((List<String>)allotMoCodes);
				// Every leader gets a merged code, even one standing alone: M3 becomes
				// new_main_M3, and M1 with M2 becomes new_main_M1,M2.
				String newMainCode = "new_main_" + StringUtils.join(newMainCodes, ",");
				
				for(String oldMainCode : newMainCodes) {
					newMainRow.setString(moCode + oldMainCode, newMainCode);
					
					DataRow newRow = DataRowImpl.create();
					newRow.setString("mo_code", moCode);
					newRow.setString("main_code", oldMainCode);
					String thisMainCodeKey = getKey(newRow, new String[]{"mo_code", "main_code"});
					BigDecimal thisMainMnQty = mnMtrlRelDataRow.getNumeric(thisMainCodeKey);
					BigDecimal thisMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, thisMainCodeKey);
					
					newRow.setString("main_code", newMainCode);
					String newMainCodeKey = getKey(newRow, new String[]{"mo_code", "main_code"});
					// Demand and outbound of each old main are added under the merged main's key,
					// so the merged totals are sums over the group.
					addQtyToRow(mnMtrlRelDataRow, newMainCodeKey, thisMainMnQty);
					addQtyToRow(moMtrlOutRelDataRow, newMainCodeKey, thisMainOutQty);
					
					logger.debug("重新合并计算本工单：{}，主料：{}，需求数：{},出库数:{}", 
							newRow.getString("mo_code"), newRow.getString("main_code"), 
							mnMtrlRelDataRow.getNumeric(newMainCodeKey), moMtrlOutRelDataRow.getNumeric(newMainCodeKey));
					
					DataRow recordRow = DataRowImpl.create();
					recordRow.setString("mo_code", moCode);
					recordRow.setString("old_main_code", oldMainCode);
					recordRow.setString("new_main_code", newMainCode);
					
					DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);
					String newMoMainKey = getKey(recordRow, new String[]{"mo_code", "new_main_code"});
					String oldMoMainKey = getKey(recordRow, new String[]{"mo_code", "old_main_code"});
					// The first old main of each merged group becomes the group's head. Every old
					// key of the group, the head included, maps to the head's key, which is what
					// lets getMergeMoMainKey stop.
					if(firstMainRow.notExists(newMoMainKey)) {
						String firstMoMainKey = getKey(recordRow, new String[]{"mo_code", "old_main_code"});
						firstMainRow.setString(newMoMainKey, firstMoMainKey);
					}
					recordMergeMoMainRow.setString(oldMoMainKey, firstMainRow.getString(newMoMainKey));
				}
			});
		});
		
		moMnMtrlCanMergeList.forEach(row -> {
			row.setString("old_main_code", row.getString("main_code"));
			// Every row finds an entry in new_main_row here, since each of an order's mains was
			// either a leader or taken by one.
			row.setString("main_code", newMainRow.getString(row.getString("mn_code") + row.getString("main_code")));
			
			String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
			
			BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
			row.setNumeric("new_tn_qty_s", moMainTnQtys);
			
			logger.debug("重新合并计算本工单并赋值工单：{}，主料：{}，需求数：{}", row.getString("mo_code"), 
					row.getString("main_code"), moMainTnQtys);
		});
		logger.debug("合并本工单相同物料需求和备料数end。");
	}

	private void getResultForMnMtrlMergeTypeByMtrl(DataRow params, List<DataRow> mergeList, DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow){
		// Selects the merge calculation by the point-material strategy.
		boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
		if(isPointMtrlNeed) {
			getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
		}else {
			getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
		}
	}

	@SuppressWarnings("unchecked")
	private void getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(DataRow params, List<DataRow> mergeList,
			DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow) {
		// Merges shortfalls without point-material demand, in two rounds. Round one combines each
		// current main with the other-order mains its screening listed: it sums their demand and
		// adds, per other main, the smaller of its over quantity and its outbound of shared
		// materials. Round two lets current mains that found no partner draw on rows that earlier
		// orders merged. Rows merged in this call are added to allot_merge_other_mo_data at the
		// end, so later orders can use them.
		if (mergeList.isEmpty()) {
			return;// 无需要合并的数据
		}
		// Current rows are indexed by order and merged main, so the shared-material test can find
		// all rows of the current main.
		Map<String, List<DataRow>> moMainDataListMap = mergeList.stream()
				.collect(Collectors.groupingBy(mergeRow -> getKey(mergeRow, new String[] { "mn_code", "main_code" })));
		
		DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);// 记录已经合并的出库工单（作为主工单）和关联的可合并的其它出库工单



		DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);// 用料数据
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);// 备料数据

		DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();// 计算后的可合并数量（备料组）

		List<DataRow> allotMergeOtherMoData = new ArrayList<>();
		// allot_merge_other_mo_data lives in the result row, so it gathers the other-order rows
		// merged across all calls of the order recursion.
		if (mainMergeResultDataRow.notExists("allot_merge_other_mo_data")) {
			mainMergeResultDataRow.setObject("allot_merge_other_mo_data", allotMergeOtherMoData);
		}
		allotMergeOtherMoData = (List<DataRow>) mainMergeResultDataRow.getObject("allot_merge_other_mo_data",
				List.class);// 如果结果中不存在，则赋值

		List<DataRow> curMoAllotMergeOtherMoData = new ArrayList<>();


		List<DataRow> curMoNotMergeData = new ArrayList<>();// 第一轮未合并的数据

		logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - start", mergeList.get(0).getString("mn_code"));

		mergeList.forEach(mergeRow -> {
			String curMoMainKey = getKey(mergeRow, new String[] { "mo_code", "old_main_code" });

			String moMainOverQtyExistsKey = getKey(mergeRow, new String[] { "mo_code", "main_code" },
					"merge_mtrl_over_qty");
			String moMainMnQtyExistsKey = getKey(mergeRow, new String[] { "mo_code", "main_code" },
					"merge_mtrl_mn_qty");

			String moMainOutQtyKey = getKey(mergeRow, new String[] { "mo_code", "main_code" });
			String moMainMnQtyKey = getKey(mergeRow, new String[] { "mo_code", "main_code" }, "mn_qty");

			// 如果已经被其它工单合并
			if (mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsKey)) {
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));
				mnMtrlQtyRow.setNumeric(moMainMnQtyKey, mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey));

				logger.debug("已分配工单：{}， 主料：{},总需求数量：{}, 超发数量：{}", mergeRow.getString("mn_code"), mergeRow.getString("main_code"),
						mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey),
						mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));
			} else {
				BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
				BigDecimal moMainMnQty = getNumberOrDefaultZero(mnMtrlRelDataRow, moMainOutQtyKey);// 当前工单-主料的备料数

				mnMtrlQtyRow.setNumeric(moMainMnQtyKey, moMainMnQty);
				// The over quantity is outbound minus demand, so a shortfall is negative: outbound
				// 50 against demand 100 gives -50.
				BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, moMainMnQty);
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);

				logger.debug("当前工单：{} ，主料：{} ，超发数：{}", mergeRow.getString("mo_code"), mergeRow.getString("main_code"),
						moMainOverQty);

				// 当前主料是否可合并
				String curMoMainCanMergeKey = getKey(mergeRow, new String[] { "mo_code", "main_code" },
						"cur_mo_merge");
				// Only mains the screening listed under cur_mo_merge can merge. The listed other
				// order/main keys are expanded into their demand rows.
				if (otherMoCanMergeDataRow.existsAndNotNull(curMoMainCanMergeKey)) {
					List<String> otherMoMainStrs = new ArrayList<>();
					if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
						otherMoMainStrs = (List<String>) otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey,
								List.class);
					}
					List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
					for (String otherMoMainStr : otherMoMainStrs) {
						otherMoMtrlSkuMnMtrlList
								.addAll((List<DataRow>) otherMoCanMergeDataRow.getObject(otherMoMainStr, List.class));
					}

					// 已合并的其它工单数据信息
					curMoAllotMergeOtherMoData.addAll(otherMoMtrlSkuMnMtrlList);

					if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
						// 按备料单、主料分组
						Map<String, List<DataRow>> otherMoMainDataListMap = otherMoMtrlSkuMnMtrlList.stream().collect(
								Collectors.groupingBy(otherRow -> getKey(otherRow, new String[] { "mn_code", "main_code" })));

						// 当前工单的所有主料list
						// 获取当前主料数据
						List<DataRow> curMoMainList = moMainDataListMap
								.get(getKey(mergeRow, new String[] { "mn_code", "main_code" }));
						// The material/SKU keys of the current main decide which of the other
						// main's materials count as shared.
						List<String> curMoMainMtrlList = curMoMainList.stream()
								.map(curMoRow -> getKey(curMoRow, new String[] { "mtrl_code", "sku_code" }))
								.collect(Collectors.toList());

						// 循环备料组的同主料号数据
						otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
							String otherMoMtrlSkuOverQtyExistsKey = "merge_mtrl_over_qty" + key;
							if (mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)) {
								return;
							}
							// Example: a current shortfall of -50 with demand 100. The other main
							// has outbound 120 against merged demand 100, so total_over_qty is 20,
							// and its outbound of shared materials is 15. min(15, 20)=15 is added,
							// giving -35, and the demand becomes 200. A negative total_over_qty is
							// added in the same way and deepens the shortfall.
							DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
							mergeOtherMoQtyRow.setNumeric("merge_qty", BigDecimal.ZERO);

							otherMoMainList.forEach(otherMoRow -> {
								String otherMoMtrlKey = getKey(otherMoRow, new String[] { "mtrl_code", "sku_code" });
								if (curMoMainMtrlList.contains(otherMoMtrlKey)) {// 当前主料是否包含备料组中的副料的其中之一
									// 等于备料组的同主料号下的主料用料数
									String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow,
											new String[] { "mo_code", "old_main_code", "mtrl_code", "sku_code" });
									BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,
											otherMoMtrlSkuOutQtyKey);// 主料组的用料数

									// merge_qty sums the other main's outbound of the materials
									// the current main also uses, read under the other row's
									// original main code.
									addQtyToRow(mergeOtherMoQtyRow, "merge_qty", otherMoMtrlSkuOutQty);
								}

								// total_over_qty and total_mn_qty come from the first row of the
								// group only: its order/original-main outbound minus its merged
								// demand new_tn_qty_s.
								if (mergeOtherMoQtyRow.notExists("total_over_qty")) {
									// 等于备料组的工单主料的用料数
									String otherMoMainOutQtyKey = getKey(otherMoRow,
											new String[] { "mo_code", "old_main_code" });
									BigDecimal otherMoMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,
											otherMoMainOutQtyKey);// 备料组的工单主料的用料数
									// 备料组的主料需求数-其可合并的备料数：计算超发数
									BigDecimal otherMoMainOverQty = NumberUtils.subtract(otherMoMainOutQty,
											otherMoRow.getNumeric("new_tn_qty_s"));

									mergeOtherMoQtyRow.setNumeric("total_over_qty", otherMoMainOverQty);// 可合并超发数
									mergeOtherMoQtyRow.setNumeric("total_mn_qty",
											otherMoRow.getNumeric("new_tn_qty_s"));// 可合并备料数
								}
							});

							// 其它工单可分配数，取最小值
							BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty")
									.min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));

							// 主工单的可分配数累加
							addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMainOverQty);

							addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey,
									getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty"));

							logger.debug(
									"合并工单：{} ，主料：{} ，总需求数：{}，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
									otherMoMainList.get(0).getString("mo_code"),
									otherMoMainList.get(0).getString("main_code"),
									getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty"), otherMoMainOverQty,
									mergeOtherMoQtyRow.getNumeric("merge_qty"),
									getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
						});

						// 其它被合并的工单记录合并后的超发数和备料数
						otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
							// Each merged other main takes the combined over and demand totals
							// under its own order/main key, unless it already has totals from an
							// earlier merge. Later orders then reuse these values.
							String otherMoMtrlSkuOverQtyExistsKey = getKey(otherRow,
									new String[] { "mo_code", "main_code" }, "merge_mtrl_over_qty");
							if (mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)) {
								return;
							}
							mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey,
									mnMtrlQtyRow.getNumeric(moMainOutQtyKey));

							String otherMoMtrlSkuMnQtyExistsKey = getKey(otherRow,
									new String[] { "mo_code", "main_code" },
									"merge_mtrl_mn_qty");

							mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey,
									mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

							String otherMoMainKey = getKey(otherRow, new String[] { "mo_code", "old_main_code" });

							// If the other main was already recorded as merged, the head of its
							// existing chain is pointed at the current main, so everything merged
							// with it follows along. Otherwise the other main itself is pointed at
							// the current one.
							if (recordMergeMoMainRow.exists(otherMoMainKey)) {
								DataRow thisRow = DataRowImpl.create();
								thisRow.addAll(otherRow);
								thisRow.setString("main_code", otherRow.getString("old_main_code"));
								String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, thisRow);
								recordMergeMoMainRow.setString(mergeMoMainkey, curMoMainKey);// 出库工单、主料作为key值，被主工单合并
							} else {
								recordMergeMoMainRow.setString(otherMoMainKey, curMoMainKey);// 出库工单、主料作为key值，被主工单合并
							}

						});
					} else {
						// A main with no partner waits for round two.
						curMoNotMergeData.add(mergeRow);
						logger.debug("无可合并的其他工单数据。");
					}
				} else {
					curMoNotMergeData.add(mergeRow);
					logger.debug("无可合并的其他工单数据。");
				}
				// Totals are stored for the current main whether or not it merged, so later rows
				// of the same main reuse them.
				mainMergeResultDataRow.setNumeric(moMainOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
				mainMergeResultDataRow.setNumeric(moMainMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));
			}
		});

		logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - end", mergeList.get(0).getString("mn_code"));

		// 第二轮计算未合并的工单数据
		if (!allotMergeOtherMoData.isEmpty() && !curMoNotMergeData.isEmpty()) {
			logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - start", mergeList.get(0).getString("mn_code"));

			List<DataRow> finalAllotMergeOtherMoData = allotMergeOtherMoData;
			DataRow existsRow = CaseSensitiveDataRowImpl.create();
			DataRow otherMoCanMergeForSecondCalcDataRow = CaseSensitiveDataRowImpl.create();// 当前工单第二轮时，可合并的其它工单主料
			// 遍历第二轮待分配的超发工单list,根据key-value筛选出可合并的数据
			curMoNotMergeData.forEach(mergeRow -> {
				// Pairs each unmerged current row with the earlier-merged rows of the same
				// material and SKU, grouped under the current order/main key.
				String thisKey = getKey(mergeRow, new String[] { "mtrl_code", "sku_code" });
				String thisMainKey = getKey(mergeRow, new String[] { "mn_code", "main_code" });
				finalAllotMergeOtherMoData.forEach(otherRow -> {
					String otherKey = getKey(otherRow, new String[] { "mtrl_code", "sku_code" });
					if (StringUtils.equals(thisKey, otherKey)) {// 将key-value值相同的主料挑选出来
						String otherMainKey = getKey(otherRow, new String[] { "mn_code", "main_code" });
						List<DataRow> otherList = new ArrayList<>();
						if (otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)) {
							otherList = (List<DataRow>) otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey,
									List.class);
						} else {
							otherMoCanMergeForSecondCalcDataRow.setObject(thisMainKey, otherList);
						}
						otherList.add(otherRow);// 当前主料包含的其它主料
						existsRow.setString(otherMainKey, "y");// 已被其他工单合并标识 true
					}
				});
			});

			curMoNotMergeData.forEach(mergeRow -> {
				// 如果存在二次合并后的超发数量，将其赋值mnMtrlQtyRow
				String moMainOverQtyExistsTwoKey = getKey(mergeRow, new String[] { "mo_code", "main_code" },
						"two_merge_mtrl_over_qty");
				// A stored second-round total is reused; otherwise one is computed from the paired
				// rows.
				if (mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsTwoKey)) {
					String moMainOutQtyKey = getKey(mergeRow, new String[] { "mo_code", "main_code" });
					mnMtrlQtyRow.setNumeric(moMainOutQtyKey,
							mainMergeResultDataRow.getNumeric(moMainOverQtyExistsTwoKey));

				} else {
					String moMainOutQtyKey = getKey(mergeRow, new String[] { "mo_code", "main_code" });
					String moMainOutQtyTwoKey = getKey(mergeRow, new String[] { "mo_code", "main_code" }, "two");

					BigDecimal curMoMainOverQty = mnMtrlQtyRow.getNumeric(moMainOutQtyKey);


					// 当前主料是否可合并
					String thisMainKey = getKey(mergeRow, new String[] { "mn_code", "main_code" });
					if (otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)) {
						List<DataRow> otherList = (List<DataRow>) otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey,
								List.class);// 当前主料分组获取同主料中的可合并的主料

						if (!otherList.isEmpty()) {
							// 按备料单、主料分组
							Map<String, List<DataRow>> otherMoMainDataListMap = otherList.stream().collect(
									Collectors.groupingBy(otherRow -> getKey(otherRow, new String[] { "mn_code", "main_code" })));

							// 当前工单的所有主料list
							// 获取当前主料数据
							List<DataRow> curMoMainList = moMainDataListMap
									.get(getKey(mergeRow, new String[] { "mn_code", "main_code" }));
							List<String> curMoMainMtrlList = curMoMainList.stream()
									.map(curMoRow -> getKey(curMoRow, new String[] { "mtrl_code", "sku_code" }))
									.collect(Collectors.toList());// 当前主料包含的副料分组

							// Collects the current main's material/SKU keys that a partner also
							// uses; only those count on the current side.
							List<String> otherSameMtrlSkuList = new ArrayList<>();

							// 当前待第二轮计算的当前主料是否可合并的判断
							otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
								DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
								mergeOtherMoQtyRow.setNumeric("merge_qty", BigDecimal.ZERO);

								otherMoMainList.forEach(otherMoRow -> {
									String otherMoMtrlKey = getKey(otherMoRow, new String[] { "mtrl_code", "sku_code" });
									if (curMoMainMtrlList.contains(otherMoMtrlKey)) {// 当前主料是否包含当前待判断的被合并主料中的副料的其中之一
										otherSameMtrlSkuList.add(otherMoMtrlKey);
										// 等于备料组的同主料号下的主料用料数

										String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow,
												new String[] { "mo_code", "old_main_code", "mtrl_code", "sku_code" });
										BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,
												otherMoMtrlSkuOutQtyKey);// 其它主料中合并的副料用料数

										addQtyToRow(mergeOtherMoQtyRow, "merge_qty", otherMoMtrlSkuOutQty);
									}

									if (mergeOtherMoQtyRow.notExists("total_over_qty")) {

										String moMainOverQtyExistsKey = getKey(otherMoRow,
												new String[] { "mo_code", "main_code" },
												"merge_mtrl_over_qty");
										// The partner's side uses its stored first-round over
										// quantity, not a fresh surplus.
										mergeOtherMoQtyRow.setNumeric("total_over_qty", getNumberOrDefaultZero(mainMergeResultDataRow,
												moMainOverQtyExistsKey));
									}
								});

								// 其它工单可分配数，取最小值
								BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty")
										.min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));

								// Each paired main adds min(shared outbound, stored over quantity)
								// to the current main's second-round accumulator.
								addQtyToRow(mnMtrlQtyRow, moMainOutQtyTwoKey, otherMoMainOverQty);


								logger.debug("合并工单：{} ，主料：{} ，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
										otherMoMainList.get(0).getString("mo_code"),
										otherMoMainList.get(0).getString("main_code"), otherMoMainOverQty,
										mergeOtherMoQtyRow.getNumeric("merge_qty"),
										getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
							});

							DataRow mergeCurMoQtyRow = CaseSensitiveDataRowImpl.create();

							curMoMainList.forEach(curRow -> {
								String curMoMtrlKey = getKey(curRow, new String[] { "mtrl_code", "sku_code" });
								if (otherSameMtrlSkuList.contains(curMoMtrlKey)) {// 当前主料是否包含被合并的主料组中的副料的其中之一

									String curMoMtrlSkuOutQtyKey = getKey(curRow,
											new String[] { "mo_code", "old_main_code", "mtrl_code", "sku_code" });
									BigDecimal curMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,
											curMoMtrlSkuOutQtyKey);// 当前主料的用料数

									addQtyToRow(mergeCurMoQtyRow, "merge_qty", curMoMtrlSkuOutQty);
								}
							});

							// min(本工单允许合并的用料数, 当前超发数) + 其它工单超发数 = 本工单的可用超发数
							BigDecimal finalMoOverQty = NumberUtils.add(mergeCurMoQtyRow.getNumeric("merge_qty").min(curMoMainOverQty), mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));
							// Only a positive result is stored as two_merge_mtrl_over_qty, which
							// calcMoMtrllocMergeTypeByMtrl then prefers.
							if (NumberUtils.lessEqual(finalMoOverQty, BigDecimal.ZERO)) {
								logger.debug("不合并第二轮计算，其它工单主料未超发，超发数为：{}", finalMoOverQty);
								return;
							}
							logger.debug("合并后新总超发数：{} = min(本工单允许合并的备料数：{},总超发数：{}) + 其它工单超发数：{}", finalMoOverQty,
									mergeCurMoQtyRow.getNumeric("merge_qty"), curMoMainOverQty,
									mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));
							mainMergeResultDataRow.setNumeric(moMainOverQtyExistsTwoKey, finalMoOverQty);// 二次合并的多余超发数量
						}
					}
				}
			});
			logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - end", mergeList.get(0).getString("mn_code"));
		}

		// Added after both rounds, so this call's own merges are not offered to its own round two.
		allotMergeOtherMoData.addAll(curMoAllotMergeOtherMoData);

	}

    /**
     * 根据物料获取超发、合并量
     * 1、对需要合并的物料计算需求量，生成超发、合并数据
     * 2、同时，检查是否存在可合并的其它工单，若存在，
     * 2.1 把合并后的主料需求和超发数量赋值给合并工单，并记录合并关系
     * 3、已有合并结果的数据，直接取合并结果赋值给该工单
     *
     * @param params        基本参数
     * @param mergeList     需要合并的物料数据
     * @param mainMergeResultDataRow   所有主料的合并数量数据
     * @param otherMoCanMergeDataRow      可以和当前工单合并的其它工单物料信息，按物料、SKU保存工单物料的主料信息
     */
    private void getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(DataRow params,
                                                                 List<DataRow> mergeList,
                                                                 DataRow mainMergeResultDataRow,
                                                                 DataRow otherMoCanMergeDataRow)
    {

        // With point-material demand, partners come from otherMoCanMergeDataRow keyed by material
        // and SKU. Each partner row adds its material/SKU surplus (outbound minus new_tn_qty) and
        // its new_tn_qty to the current main's totals. Example: current outbound 40 against demand
        // 60 gives -20; a partner with outbound 30 against 25 adds 5 and 25, giving -15 and 85.
        DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);
        // 创建工单主料相关数据行
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        // 物料用量行
        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();

        mergeList.forEach(row -> {
            String curMoMainKey = getKey(row, new String[]{"mo_code", "old_main_code"});

            // 工单主料维度行
            String moMtrlSkuOverQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
            String moMtrlSkuMnQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");
            String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
            String moMainMnQtyKey = getKey(row, new String[]{"mo_code", "main_code"}, "mn_qty");
            // Totals already stored for this main, by an earlier row or by another order's merge,
            // are reused.
            if (mainMergeResultDataRow.existsAndNotNull(moMtrlSkuOverQtyExistsKey))
            {
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuOverQtyExistsKey));
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuMnQtyExistsKey));
            } else
            {
                // 物料工单主料用量
                BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
                // 超发数量 = 物料工单主料用量 - 新工单主料用量
                BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s"));
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey, row.getNumeric("new_tn_qty_s"));
                logger.debug("当前工单：{} ，主料：{} ，总需求数：{}，超发数：{}", row.getString("mo_code"), row.getString("main_code"), row.getNumeric("new_tn_qty_s"), moMainOverQty);
                // 合并主料工单需求数量和超发数量
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                if (otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey))
                {
                    List<DataRow> otherMoMtrlSkuMnMtrlList = (List<DataRow>)otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                    if (!otherMoMtrlSkuMnMtrlList.isEmpty())
                    {
                        // 有合并数据，物料主料用量增加
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                            String otherMoMtrlSkuOutQtyKey = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                            BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMtrlSkuOutQtyKey);
                            BigDecimal otherMoMtrlSkuOverQty = NumberUtils.subtract(otherMoMtrlSkuOutQty, otherRow.getNumeric("new_tn_qty"));
                            // 总需求，和超发数，均需要加入计算
                            addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMtrlSkuOverQty);
                            addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey, otherRow.getNumeric("new_tn_qty"));
                            logger.debug("合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，总需求数：{}，超发数：{}", otherRow.getString("mo_code"), otherRow.getString("main_code"),
                                    otherRow.getString("mtrl_code"), otherRow.getString("sku_code"),
                                    otherRow.getNumeric("new_tn_qty"), otherMoMtrlSkuOverQty);
                        });
                        // 存在合并工单时，把合并数量和超发数量赋值给合并工单
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                            // 把超发赋值给合并工单
                            String otherMoMtrlSkuOverQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
                            // Each partner gets the running totals as they stand after all
                            // partners were added.
                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));

                            // 把合并数量赋值给合并工单
                            String otherMoMtrlSkuMnQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");
                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

                            // 记录被合并关系
                            String otherMoMainKey = getKey(otherRow, new String[]{"mo_code", "old_main_code"});
                            // An already-merged partner has the head of its chain pointed at the
                            // current main; otherwise the partner itself is pointed at it.
                            if (recordMergeMoMainRow.exists(otherMoMainKey))
                            {
                                // 数据已被合并到其它工单，找到对应的合并记录，改为合并到当前工单
                                DataRow thisRow = DataRowImpl.create();
                                thisRow.addAll(otherRow);
                                thisRow.setString("main_code", otherRow.getString("old_main_code"));
                                String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, thisRow);
                                recordMergeMoMainRow.setString(mergeMoMainkey, curMoMainKey);
                            } else
                            {
                                recordMergeMoMainRow.setString(otherMoMainKey, curMoMainKey);
                            }
                        });
                    }
                }
                mainMergeResultDataRow.setNumeric(moMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
                mainMergeResultDataRow.setNumeric(moMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));
            }
        });
    }

    /**
     * 按照物料获取超发和合并量、排位
     *
     * @param params          基本参数
     * @param notMergeList    不需要合并的物料信息
     * @param moMtrllocDtList 排位表数据
     */
    private void getResultForNotMergeMergeTypeByMtrl(DataRow params,
                                                      List<DataRow> notMergeList,
                                                      List<DataRowImpl> moMtrllocDtList)
    {
        // Computes shortfalls for demand rows that do not merge and allocates them to locations.
        // It works in this order: an over quantity per material/SKU, a main-level over quantity, a
        // dosage split over processes, a capacity split over workstations, and finally over_qty
        // and loc_mn_qty on each location.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);

        // 创建工单主料相关数据行
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        // 用于记录物料用量的行
        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();
        // 主料存在标志
        DataRow existsMoMainRow = CaseSensitiveDataRowImpl.create();
        // 遍历所有不需要合并的数据，计算主料用量
        notMergeList.forEach(row -> {
            // 标记当前工单的主料存在
            existsMoMainRow.setString(getKey(row, new String[]{"mo_code", "main_code"}), "y");
            // The material/SKU over quantity is outbound minus that SKU's demand new_tn_qty.
            String moMtrlSkuOutQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            // 物料工单主料用量
            BigDecimal moMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMtrlSkuOutQtyKey);
            // 超发数量 = 物料工单主料用量 - 新工单主料用量
            mnMtrlQtyRow.setNumeric(moMtrlSkuOutQtyKey, NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty")));

            // 不按指定物料管理且没有SKU时，按主料计算超发数
            // 否则只把物料、SKU级别的欠缺数累加到主料
            if (!isPointMtrlNeed && !row.existsAndNotEmpty("sku_code"))
            {
                // 计算主料超发需求数量
                String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                // Without point-material demand and without a SKU, the main-level over is the
                // main's outbound minus its total demand. Every row of the main writes the same
                // value.
                BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s")));
            } else
            {
                // 物料、SKU需求不足时，把欠缺数计入主料超发需求数量
                if (NumberUtils.less(moMtrlSkuOutQty, row.getNumeric("new_tn_qty")))
                {
                    // Otherwise only SKUs that fall short add to the main-level figure, and
                    // surplus SKUs add nothing. Example: SKUs at -10 and -5 and one at +8 give a
                    // main-level over of -15.
                    String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                    BigDecimal moMainOutQty = getNumberOrDefaultZero(mnMtrlQtyRow, moMainOutQtyKey);
                    mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.add(moMainOutQty,
                            NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty"))));
                }
            }
        });

        // 计算经过物料调整后，主料用量
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        // 分配前，获取各工序对应工单的wu数量、工位总产能
        DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        // 获取工位产能
        DataRow stdCyRow = params.getObject("std_cy_row", DataRow.class);
        // 统计各工序对应的wu数量和总产能
        moMtrllocDtList.forEach(row -> {
            // Workstation count and capacity are gathered over all location rows, keyed by order,
            // device, process and main, whether or not the main is in the non-merge list.
            String locMainWpMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code",
                    "main_code"}, "wpexist");
            if (allotRow.notExists(locMainWpMnExistsKey))
            {
                // 指标记当前工位、工序、主料、工位已存在
                allotRow.setString(locMainWpMnExistsKey, "y");
                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code",
                        "main_code"}, "count");
                addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                // 设置工位总产能
                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code",
                        "main_code"}, "stdcy");

                // 累加当前工位的产能
                addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, getStdcyForWuCode(row, stdCyRow));
            }
        });

        moMtrllocDtList.forEach(row -> {
            // 如果当前工单没有主料，直接跳过
            if (existsMoMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"})))
            {
                return;
            }

            // 仅对第一次出现工位、主料的进行赋值，后续需要根据这个总数来算
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code",
                    "main_code"}, "exist");

            // 如果当前工位、主料组合第一次出现，进行后续处理
            if (allotRow.notExists(locMainMnExistsKey))
            {
                // 超发从合并后的数据获取
                String overKey = getKey(row, new String[]{"mo_code", "main_code"});
                // A main-level over of zero or more means the row gets over_qty 0 and its dosage
                // counts as allotted; its process is given no share.
                BigDecimal overQty = getNumberOrDefaultZero(mnMtrlQtyRow, overKey);
                // 如果超发不为负数，对当前工位主料对应的超发数量赋值为0，并累加当前工位的单件用量
                if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO))
                {
                    row.setNumeric("over_qty", BigDecimal.ZERO);
                    // 记录当前工位主料用量为本工位物料用量
                    BigDecimal curDosage = row.getNumeric("dosage");
                    String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                    addQtyToRow(allotRow, moMainDosageKey, curDosage);
                    return;
                }

                // 判断主料是按SKU管理时，还是按物料维度管理时
                // 如果SKU管理
                if (isPointMtrlNeed || row.existsAndNotEmpty("sku_code"))
                {
                    // 检查当前数据所涉及物料、SKU超发数
                    String moMtrlSkuOutQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                    // In SKU mode, a row whose own material/SKU is covered gets over_qty 0 even if
                    // the main as a whole is short, and its process takes no share.
                    BigDecimal curMtrlSkuOverQty = getNumberOrDefaultZero(mnMtrlQtyRow, moMtrlSkuOutQtyKey);
                    // 如果当前物料、sku超发大于等于0，不需要定位，直接设置当前工位主料超发数量为0
                    if (NumberUtils.greaterEqual(curMtrlSkuOverQty, BigDecimal.ZERO))
                    {
                        row.setNumeric("over_qty", BigDecimal.ZERO);
                        return;
                    }
                }

                allotRow.setString(locMainMnExistsKey, "y");

                // 超发为负数，按主料用量比例把需求数量分配到各工位

                // 工位的主料，可分配数
                BigDecimal moMainQty = overQty;
                // 本工位主料用量
                BigDecimal curDosage = row.getNumeric("dosage");
                // 总的主料用量
                String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                // The main's total dosage was summed once per order, main and process during
                // demand screening.
                BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);
                // 已经分配数量
                String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
                // 已经分配主料用量
                BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);
                // 剩余用量
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
                // Same split as in the merge path: share = shortfall * process dosage / total
                // dosage. The process that reaches the end of the dosage takes the remainder, and
                // integer mains round each other share up.
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage))
                {
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                } else
                {
                    // 本工位需求主料数 = 总主料需求数 * 本工位主料用量 / 主料总用量
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage),
                            mainDosage);
                    row.setNumeric("loc_mn_qty", curAllotQty);

                    if (isIntegerCalcByMain(params, row.getString("main_code")))
                    {
                        row.setNumeric("loc_mn_qty", getIntegerQtyUp(curAllotQty));
                    }
                }

                // 增加当前已经分配的工位主料数
                addQtyToRow(allotRow, moMainQtyKey, row.getNumeric("loc_mn_qty"));
                addQtyToRow(allotRow, moMainDosageKey, curDosage);

                // 组织数据到 moMtrllocRelDataRow
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"});
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            }
        });

        // 按工位产能，把工序主料需求从前向后分配到各工位
        DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
        // Splits each process share over its workstations by capacity, as in the merge path. The
        // last workstation counted takes the remainder, and integer mains round the others down.
        moMtrllocDtList.forEach(row -> {
            // 如果当前工单没有主料，直接跳过
            if (existsMoMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"})))
            {
                return;
            }
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code",
                    "main_code"}, "exist");
            // 如果当前工位、主料组合第一次出现，进行后续处理
            if (allotWuRow.notExists(locMainMnExistsKey))
            {
                // 指标记当前工位、主料已存在
                allotWuRow.setString(locMainMnExistsKey, "y");
                // 获取当前工序主料需求数量
                String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"});
                BigDecimal wpMnQty = getNumberOrDefaultZero(moMtrllocRelDataRow, wpMnQtyRowKey);
                // 获取当前工序对应的wu总数
                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code",
                        "main_code"}, "count");
                BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                // 获取当前工序总产能
                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code",
                        "main_code"}, "stdcy");
                BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);
                // 获取当前工位主料对应的wu产能
                BigDecimal curWuCodeStdcy = getStdcyForWuCode(row, stdCyRow);
                // 已分配的工位主料需求
                BigDecimal allotWuCodeMnQty = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);
                // 已分配wu数量
                BigDecimal allotWuCodeCount = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);
                BigDecimal curAllotQty;
                if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE)))
                {
                    curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
                    logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}", curAllotQty, wpMnQty, allotWuCodeMnQty);
                } else
                {
                    // 计算当前工位主料所需数目( allotQty = wpMnQty * curWuCodeStdcy / wpCodeStdcy）
                    // 如果都是按整数计算，必须要进行向下取整
                    curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
                    logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy);
                    if (isIntegerCalcByMain(params, row.getString("main_code")))
                    {
                        curAllotQty = getIntegerQtyDown(curAllotQty);
                    }
                }


                row.setNumeric("loc_mn_qty", curAllotQty);

                // 组织数据到 moMtrllocRelDataRow
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));

                // 工位主料已分配需求、已分配WU数量
                addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
            }
        });

        // 按排位表顺序赋值各工位主料需求数量
        moMtrllocDtList.forEach(row -> {
            // 如果当前工单没有主料，直接跳过
            if (existsMoMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"})))
            {
                return;
            }

            // 按合并情况，获取合并后总需求数量
            String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
            // total_mn_qty here is the main's own demand, since these rows did not merge.
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
            String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            // Where nothing was allotted to the workstation, over_qty and loc_mn_qty both come out
            // as 0.
            row.setNumeric("over_qty", getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));
            // 工位主料需求数量取超发数量的相反数
            row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));
            logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 工序：{}，工位：{} - 总需求数：{}， loc_mn_qty:{}",
                    row.getString("mo_code"),
                    row.getString("main_code"),
                    row.getString("wp_code"),
                    row.getString("wu_code"),
                    row.getNumeric("total_mn_qty"),
                    row.getNumeric("loc_mn_qty")
            );
        });
    }

	/**
	 * Declares the column types of the result table (s for text, n for numbers), then adds the
	 * rows in the order given.
	 */
	private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
		DataTable dataTable = new DataTable();
		dataTable.setColumnAttribute(new ColumnAttribute("mo_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("wp_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("wu_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("dev_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("sub_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("pos_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("main_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mn_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("total_mn_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("total_loc_mn_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("total_loc_out_qty", "n"));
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
	 * Prepares outbound rows the same way as demand rows: mn_code is copied to mo_code and unused
	 * SKUs are nulled. setMoMtrlOutRelationData then records them under keys that match the demand
	 * keys.
	 */
	private void screenMnLpnOutDataTable(DataRow params, DataTable mnLpnOutDataTable) {
		mnLpnOutDataTable.forEach(row -> {
			row.setString("mo_code", row.getString("mn_code"));
			if ("n".equals(row.getString("is_use_sku"))) {
				row.setNull("sku_code");
			}
			setMoMtrlOutRelationData(params, row);
		});
	}

	/**
	 * Screens demand against locations, and locations against demand. Demand rows with
	 * non-positive quantities are marked zero and dropped; rows without a location or outside
	 * show_main_row are dropped; the rest are recorded in the relation data. Locations of zero
	 * demand or outside show_main_row are dropped, and locations with no demand throw. The
	 * location list is replaced in place.
	 */
	private List<DataRow> screenMnMtrlAndMtrllocDtList(DataRow params, DataTable mnMtrlDataTable,
			List<DataRowImpl> moMtrllocDtList) {
		final boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
		DataRow locRow = params.getObject("loc_row", DataRow.class);
		DataRow existsMtrlRow = CaseSensitiveDataRowImpl.create();
		DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();
		DataRow zeroMtrlRow = CaseSensitiveDataRowImpl.create();
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		// A missing or empty show_main_row shows every main; a filled one keeps only the
		// order/main keys it lists.
		DataRow showMainRow = params.exists("show_main_row")
				? params.getObject("show_main_row", DataRow.class) : CaseSensitiveDataRowImpl.create();
		List<DataRow> moMnMtrlDtList = mnMtrlDataTable.stream().filter(row -> {
			row.setString("mo_code", row.getString("mn_code"));
			if ("n".equals(row.getString("is_use_sku"))) {
				row.setNull("sku_code");
			}
			String moMainDosageKey = getKey(row, new String[] { "mn_code", "main_code" }, "dosage");
			// The main's dosage is recorded from every main row before filtering, so it is known
			// even when that row is then dropped.
			if (isMain(row)) {
				mnMtrlRelDataRow.setNumeric(moMainDosageKey, row.getNumeric("dosage"));
			}
			String moMainMtrlkey = getKey(row, new String[] { "mn_code", "main_code", "mtrl_code" });
			// The order/main/material key is marked before filtering. It later tells a location
			// whose material has no demand at all apart from one whose material has demand under
			// the order and main, but not under this location's key.
			existsMtrlRow.setString(moMainMtrlkey, "y");
			String key = getKey(row, new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });
			if (NumberUtils.lessEqual(row.getNumeric("tn_qty_s"), BigDecimal.ZERO)) {
				logger.debug("删除：物料表tn_qty_s:{}<=0,data:{}", row.getString("tn_qty_s"), CoreUtils.objectToJson(row));
				zeroMtrlRow.setString(key, "y");
				return false;
			} else if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
				logger.debug("删除：物料表tn_qty:{}<=0,data:{}", row.getString("tn_qty"), CoreUtils.objectToJson(row));
				zeroMtrlRow.setString(key, "y");
				return false;
			} else if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("mn_qty"), BigDecimal.ZERO)) {
				logger.debug("删除：物料表mn_qty:{}<=0,data:{}", row.getString("mn_qty"), CoreUtils.objectToJson(row));
				zeroMtrlRow.setString(key, "y");
				return false;
			} else if (locRow.notExists(key)) {
				logger.debug("删除：物料在排位表中未定义,data:{}", CoreUtils.objectToJson(row));
				return false;
			} else if (!showMainRow.isEmpty()
					&& showMainRow.notExists(getKey(row, new String[] { "mn_code", "main_code" }))) {
				logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
				return false;
			} else {
				existsMtrlRow.setString(key, "y");
				setIntegerMtrlData(params, row);
				setMoCodeList(params, row.getString("mn_code"));
				setMnMtrlRelationData(params, row);
			}
			// The repeat check comes after setMnMtrlRelationData, so a duplicate key is still
			// recorded but appears only once in the returned list.
			if (repeatMtrlRow.exists(key)) {
				return false;
			}
			repeatMtrlRow.setString(key, "y");
			return true;
		}).collect(Collectors.toList());
		DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
		DataRow existsDosageRow = CaseSensitiveDataRowImpl.create();
		List<DataRowImpl> newMoMtrllocDtList = moMtrllocDtList.stream().filter(row -> {
			String moMainDosageKey = getKey(row, new String[] { "mo_code", "main_code" }, "dosage");
			String moMainWpDosageKey = getKey(row, new String[] { "mo_code", "main_code", "wp_code" }, "dosage");
			// Main dosage is summed once per order, main and process, so several workstations of
			// one process do not multiply it. This total feeds the dosage splits.
			if (isMain(row) && existsDosageRow.notExists(moMainWpDosageKey)) {
				addQtyToRow(moMtrllocRelDataRow, moMainDosageKey, row.getNumeric("dosage"));
				existsDosageRow.setString(moMainWpDosageKey, "y");
			}
			String key = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
			if (zeroMtrlRow.exists(key)) {
				logger.debug("删除排位表：物料需求=0,data:{}", CoreUtils.objectToJson(row));
				return false;
			} else if (!showMainRow.isEmpty()
					&& showMainRow.notExists(getKey(row, new String[] { "mo_code", "main_code" }))) {
				logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
				return false;
			} else if (existsMtrlRow.notExists(key) && row.existsAndNotEmpty("sku_code")) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2533", row.getString("mo_code"),
						row.getString("mtrl_code"), row.getString("sku_code")));
			} else if (existsMtrlRow.notExists(key)) {
				String moMainMtrlkey = getKey(row, new String[] { "mn_code", "main_code", "mtrl_code" });
				if (existsMtrlRow.notExists(moMainMtrlkey)) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2534", row.getString("mo_code"),
							row.getString("mtrl_code")));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2169", row.getString("mo_code"),
							row.getString("mtrl_code"), row.getString("wp_code")));
				}
			} else {
				setIntegerMtrlData(params, row);
				setMoMtrllocRelationData(params, row);
				return true;
			}
		}).collect(Collectors.toList());
		// The caller's list is replaced in place, so the caller sees the filtered locations.
		moMtrllocDtList.clear();
		moMtrllocDtList.addAll(newMoMtrllocDtList);
		return moMnMtrlDtList;
	}

	@Override
	protected DataRow getMpworkSkuAttr(DataRow params) {
		// Collects the order/material/SKU keys of pre-processing SKUs for the group's orders and
		// stores them as mpwork_sku_row. In rework mode the list must not be empty, and when only
		// one order is shown it must contain that order; otherwise one of the rework messages is
		// thrown.
		DataRow mpworkSkuDataRow = CaseSensitiveDataRowImpl.create();
		StringBuilder query = new StringBuilder();
		addTempQuerySql(params, query);
		addQueryMoMtrllocMpworkSkuSql(query);
		DataTable dataTable = masterDaoHelper.select(query.toString(), params);
		if ("y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
			if (dataTable.isEmpty()) {
				if (showAllMoDateTableInfo(params)) {
					throw new BusinessException(
							messageHelper.getAsFormat("wms.msg.1203", params.getString("mo_code")));
				} else {
					throw new BusinessException(
							messageHelper.getAsFormat("wms.msg.0586", params.getString("mo_code")));
				}
			} else if (!showAllMoDateTableInfo(params)) {
				boolean isMatchMo = dataTable
						.stream()
						.anyMatch(
								row -> params.getString("mo_code").equals(row.getString("mo_code")));
				if (!isMatchMo) {
					throw new BusinessException(
									messageHelper.getAsFormat("wms.msg.0586", params.getString("mo_code")));
				}
			}
		}
		dataTable.forEach(row -> {
			String key = getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" });
			mpworkSkuDataRow.setString(key, "y");
		});
		params.setObject("mpwork_sku_row", mpworkSkuDataRow);
		return mpworkSkuDataRow;
	}

	private void screenWpCodeAndMpworkSkuAttr(DataRow params, List<DataRowImpl> showMoMtrllocDtList,
			DataRow mpworkSkuDataRow) {
		// Final scope filter. Outside merge-by-material mode, it first runs calcCurMoMnMtrlQty
		// once per order and adds the order's other-main merge demand to total_mn_qty. It then
		// keeps rows of the current order when only one order is shown, rows of the given process,
		// and in rework mode only pre-processing SKUs.
		boolean isWpCode = params.existsAndNotEmpty("wp_code");
		boolean isReworkMp = "y".equals(getStringOrDefaultBlank(params, "is_rework_mp"));
		boolean isShowAllMo = showAllMoDateTableInfo(params);
		DataRow existsMoRow = CaseSensitiveDataRowImpl.create();
		boolean isCalcCurMoMtrlTnQty = isMpCalcByMtrl(params);
		List<DataRowImpl> newList = showMoMtrllocDtList.stream().filter(row -> {
			if (!isCalcCurMoMtrlTnQty) {
				if (existsMoRow.notExists(row.getString("mo_code"))) {
					calcCurMoMnMtrlQty(params, row.getString("mo_code"));
					existsMoRow.setString(row.getString("mo_code"), "y");
				}
				// The addition runs before the scope checks, so it is made on every row, including
				// rows that are then dropped.
				DataRow mainMergeTnQtyRow = getCurMoCanMergeOtherMainRow(params);
				String mergeMoMainKey = getKey(row, new String[] { "mo_code", "main_code" });
				BigDecimal otherMainMergeTnQty = getNumberOrDefaultZero(mainMergeTnQtyRow, mergeMoMainKey);
				logger.debug("工单：{}，主料：{} 增加本工单其它可合并需求数：{}", row.getString("mo_code"),
						row.getString("main_code"), otherMainMergeTnQty);
				addQtyToRow(row, "total_mn_qty", otherMainMergeTnQty);
			}
			if (!isShowAllMo && !StringUtils.equals(params.getString("mo_code"), row.getString("mo_code"))) {
				return false;
			}
			if (isWpCode && !StringUtils.equals(params.getString("wp_code"), row.getString("wp_code"))) {
				return false;
			}
			if (isReworkMp) {
				String key = getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" });
				if (mpworkSkuDataRow.notExists(key)) {
					return false;
				}
			}
			return true;
		}).collect(Collectors.toList());
		showMoMtrllocDtList.clear();
		showMoMtrllocDtList.addAll(newList);
	}

	private List<DataRowImpl> calcResultShowOrHideForMoGrp(DataRow params, List<DataRowImpl> moMtrllocDtList,
			final DataRow storelocCodeDataRow, List<String> moList, List<DataRow> moMnMtrlDtList) {
		// Per-order recursion for the location path of an order group. The head of moList becomes
		// the current order, and its locations are screened for merging with other orders'
		// locations. Merging rows are computed with their partners and the others alone, and each
		// order's results are appended before the recursion moves on to the other orders' rows.
		if (!moList.isEmpty()) {
			params.setString("mo_code", moList.get(0));
		}
		calcMergeTnQtysForMoGrp(params, moMnMtrlDtList);
		List<DataRowImpl> curMoLocList = new ArrayList<>();
		List<DataRowImpl> otherMoLocList = new ArrayList<>();
		// groupByMoMtrllocList also creates main_merge_result_data_row in params on the first
		// call, which is read a few steps below.
		groupByMoMtrllocList(params, moMtrllocDtList, curMoLocList, otherMoLocList);
		DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
		DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
		// Other orders are screened first, because the current-order screen looks up the
		// material/SKU entries they record.
		screenOtherMoCanMergeLocList(params, otherMoLocList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
		DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
		screenCurMoCanMergeLocList(params, curMoLocList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow,
				otherMoCanMergeDataRow);
		DataRow mainMergeResultDataRow = params.getObject("main_merge_result_data_row", DataRow.class);
		final List<DataRowImpl> notMergeList = new ArrayList<>();
		final List<DataRowImpl> pointAndMergeList = new ArrayList<>();
		curMoLocList.forEach(row1 -> {
			String mergeMoMainPosKey = getKey(row1,
					new String[] { "mo_code", "main_code", "dev_code", "wp_code", "wu_code" });
			// A location already absorbed by an earlier order's row, whose
			// order/main/device/process/workstation key maps to that order, is not shown again.
			if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
				logger.debug("删除：当前工单：{}主料：{}，设备：{}，工序：{}，工位：{} 已被工单：{}合并。",
						new Object[] { row1.getString("mo_code"), row1.getString("main_code"), row1.getString("dev_code"),
								row1.getString("wp_code"), row1.getString("wu_code"),
								mainMergeResultDataRow.getString(mergeMoMainPosKey) });
				return;
			}
			if (curMoCanMergeDataRow.exists(row1.getString("mtrlloc_id"))) {
				pointAndMergeList.add(row1);
			} else {
				notMergeList.add(row1);
			}
		});
		List<DataRowImpl> result = new ArrayList<>();
		if (!notMergeList.isEmpty()) {
			result.addAll(calcResultShowOrHide(params, notMergeList, storelocCodeDataRow));
		}
		if (!pointAndMergeList.isEmpty()) {
			result.addAll(getResultForMergeAndIsPointMtrlNeed(params, pointAndMergeList, storelocCodeDataRow,
					mainMergeResultDataRow, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow));
		}
		if (!moList.isEmpty()) {
			moList.remove(0);
		}
		// The recursion carries only the other orders' locations, and runs only when the whole
		// group is shown; later orders' results follow those of earlier ones.
		if (!moList.isEmpty() && showAllMoDateTableInfo(params)) {
			result.addAll(calcResultShowOrHideForMoGrp(params, otherMoLocList, storelocCodeDataRow, moList,
					moMnMtrlDtList));
		} else if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
			otherMoCanMergeDataRow.forEach((key, list) -> {
				if (!key.startsWith("cur_mo_merge")) {
					for (DataRow dataRow : (List<DataRow>) (List) list) {
						logger.debug("不合并：排位表工单：{}，物料：{}，设备：{}，工序：{}，工位：{}，SKU：{}未找到匹配数据",
								new Object[] { dataRow.getString("mo_code"), dataRow.getString("mtrl_code"),
										dataRow.getString("dev_code"), dataRow.getString("wp_code"),
										dataRow.getString("wu_code"), dataRow.getString("sku_code") });
					}
				}
			});
		}
		return result;
	}

	private List<DataRowImpl> getResultForMergeAndIsPointMtrlNeed(DataRow params,
			List<DataRowImpl> pointAndMergeList, DataRow storelocCodeDataRow, DataRow mainMergeResultDataRow,
			DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {
		// 先获取需求及出库相关数据
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		// Computes merged rows with point-material demand. Each current location absorbs every
		// other-order location with the same material, device, process, workstation and SKU: their
		// demand and outbound add to its totals, and they are marked as merged into this order.
		// Rows whose material is fully out are dropped. The rest are sorted by outbound per dosage
		// and kept only while location demand exceeds location outbound.
		DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

		DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();
		DataRow checkParams = DataRowImpl.create();
		List<DataRowImpl> newList = pointAndMergeList.stream().filter(row -> {
			// 1、判断当前行是否已经被其它合并,如果是，当前行删除
			String mergeMoMainPosKey = getKey(row, new String[] { "mo_code", "main_code", "dev_code", "wp_code",
					"wu_code" });
			if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
				logger.debug("删除：当前工单：{}主料：{}，设备：{}，工序：{}，工位：{} " + "已被工单：{}合并。", row.getString("mo_code"),
						row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"),
						row.getString("wu_code"), mainMergeResultDataRow.getString(mergeMoMainPosKey));
				// 删除
				return false;
			}

			// 2、校验是否超投、超发
			BsUtils.copyNotBlankValue(row, checkParams, new String[] { "org_code", "mo_omtrl_type", "phase_code" });
			// checkParams is one row reused for every location; the order fields are copied into
			// it before each isAllowMtrlOver call.
			isAllowMtrlOver(checkParams, row.getInt("mtrl_lev"));

			BigDecimal mnQty = BigDecimal.ZERO;
			BigDecimal totalLocMnQty = BigDecimal.ZERO;
			BigDecimal totalLocOutQty = BigDecimal.ZERO;
			// 3、获取当前行需求数量
			String moTnQtyKey = getKey(row, new String[] { "mn_code", "main_code", "mtrl_code" }, "tn_qty");
			mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
			logger.debug("当前工单：{}，物料：{} ，需求数量:{}", row.getString("mo_code"), row.getString("mtrl_code"), mnQty);

			// 4、获取当前行工序总需求数量
			totalLocMnQty = row.getNumeric("loc_mn_qty");
			logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工序工位总需求数量：{}", row.getString("main_code"), row.getString("dev_code"),
					row.getString("wp_code"), row.getString("wu_code"), totalLocMnQty);

			// 5、获取当前行工序工位出库数量
			String locMainOutQtyKey = getKey(row,
					new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" });
			BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
			totalLocOutQty = locMainOutQty;
			logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工序工位出库数：{}", row.getString("main_code"),
					row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), totalLocOutQty);

			// 6、校验该主料物料是否已出足，不参与合并
			// 主子料跟踪该料号出库数量
			String moMainMtrlSkuQtyKey = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
			row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
			row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));

			String mtrlSkuMergeKey = getKey(row, new String[] { "mtrl_code", "sku_code" });
			if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
				List<DataRow> otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey,
						List.class);
				logger.debug("mtrlSkuMergeKey:{},剩余可合并其它工单数据：{}条", mtrlSkuMergeKey, otherMoMtrlSkuLocList.size());
				List<DataRow> subMoMtrlSkuLocList = new ArrayList();
				// A partner is absorbed by the first current row that matches it, and the list
				// stored back holds only the unmatched ones, so no partner is counted twice.
				// Example: own location demand 30 and outbound 10, plus a partner's 20 and 5, give
				// totals of 50 and 15.
				for (DataRow otherRow : otherMoMtrlSkuLocList) {
					boolean isMerge = getKey(row, new String[] { "mtrl_code", "dev_code", "wp_code", "wu_code",
							"sku_code" }).equals(
									getKey(otherRow, new String[] { "mtrl_code", "dev_code", "wp_code", "wu_code",
											"sku_code" }));
					if (isMerge) {
						BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
						// 当前产品工序工位总需求数量+其它产品工序工位总需求数量
						logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工序工位总需求数量：{}", otherRow.getString("mn_code"),
								otherRow.getString("main_code"), otherRow.getString("dev_code"),
								otherRow.getString("wp_code"), otherRow.getString("wu_code"), totalLocMnQtyForOther);
						totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);
						// 获取其它物件工序工位出库数量
						String locMainOutQtyKey1 = getKey(otherRow,
								new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" });
						BigDecimal locMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow,
								locMainOutQtyKey1);
						// 当前产品工序出库数量+料在其它物件工序工位出库数量
						totalLocOutQty = NumberUtils.add(locMainOutQtyForOther, totalLocOutQty);
						logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工序工位出库数：{}", otherRow.getString("mn_code"),
								otherRow.getString("main_code"), otherRow.getString("dev_code"),
								otherRow.getString("wp_code"), otherRow.getString("wu_code"), locMainOutQtyForOther);

						// 获取其它料号工单主料集合物料的数量
						String moMainMtrlSkuKeyForOther = getKey(otherRow,
								new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
						addQtyToRow(row, "main_mtrl_sku_mn_qty",
								mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
						addQtyToRow(row, "main_mtrl_sku_out_qty",
								getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));

						String mergeOtherMoMainPosKey = getKey(otherRow,
								new String[] { "mo_code", "main_code", "dev_code", "wp_code", "wu_code" });
						// The partner's position key now maps to this order, so its location is
						// skipped when the recursion reaches the partner's order.
						mainMergeResultDataRow.setString(mergeOtherMoMainPosKey, row.getString("mo_code"));
					} else {
						subMoMtrlSkuLocList.add(otherRow);
					}
				}
				otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, subMoMtrlSkuLocList);
				logger.debug("剩余可合并其它工单数据：{}条", subMoMtrlSkuLocList.size());
			}

			String mtrlSkuKey = getKey(row, new String[] { "mtrl_code", "sku_code" });
			// Material totals come from the material/SKU key when the relation row has one,
			// otherwise from this row's summed main/material/SKU figures. When outbound reaches
			// demand, the row is dropped.
			BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey,
					row.getNumeric("main_mtrl_sku_mn_qty"));
			BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey,
					row.getNumeric("main_mtrl_sku_out_qty"));
			boolean isDel = NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys);
			if (isDel) {
				logger.debug("删除：合并工单物料总出库数（{}）>=物料总需求数（{}） ,data:{}", moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys,
						CoreUtils.objectToJson(row));
				return false;
			} else {
				if (NumberUtils.greater(totalLocMnQty, totalLocOutQty)) {
					String moMainMtrlSkuQtyNgKey = getKey(row,
							new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" }, "ng_loc");
					wholeMoRow.setString(moMainMtrlSkuQtyNgKey, "y");
				}
			}

			row.setNull(new String[] { "lotno", "storeloc_code", "pos_seq" });
			String storelocKey = getKey(row, new String[] { "mn_code", "mtrl_code" });
			if (storelocCodeDataRow.exists(storelocKey)) {
				row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
			}
			row.setNumeric("mn_qty", mnQty);
			// 4、当前行工序工位总需求数量
			row.setNumeric("total_loc_mn_qty", totalLocMnQty);
			// 5、当前行工序工位出库数量
			row.setNumeric("total_loc_out_qty", totalLocOutQty);

			// 合并工单按主料总需求数量
			String moMainTnQtysKey = getKey(row, new String[] { "mo_code", "main_code" }, "merge_tn_qty_s");
			// total_mn_qty prefers the merged main demand stored under merge_tn_qty_s.
			if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
				row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
			} else {
				moMainTnQtysKey = getKey(row, new String[] { "mo_code", "main_code" });
				row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
			}

			logger.debug("备料列表当前行结果,data:{}", CoreUtils.objectToJson(row));
			return true;
		}).collect(Collectors.toList());

		// 按工序工位出库数/用量升序
		List<DataRowImpl> newList2 = newList.stream()
				.sorted(Comparator.comparing(
						row -> NumberUtils.divide(row.getNumeric("total_loc_out_qty"), row.getNumeric("dosage"))))
				.collect(Collectors.toList());

		// 只保留未够料行
		List<DataRowImpl> result = newList2.stream().filter(row -> {
			// The sort put the least supplied locations, by outbound per unit of dosage, first.
			// Only locations whose total demand still exceeds total outbound are kept.
			if (NumberUtils.greater(row.getNumeric("total_loc_mn_qty"), row.getNumeric("total_loc_out_qty"))) {
				return true;
			}

			logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", row.getNumeric("total_loc_out_qty"),
					row.getNumeric("total_loc_mn_qty"), CoreUtils.objectToJson(row));
			return false;
		}).collect(Collectors.toList());

		return result;
	}

    /**
     * 过滤当前工单可合并的储位数据
     * <p>
     * 不合并：需求表标识不合并、PCB/辅材且板面非整体、包含前加工；
     * 指定物料需求时，存在主替料关系或其它工单不存在相同物料+SKU也不合并。
     */
    private void screenCurMoCanMergeLocList(DataRow params, List<DataRowImpl> curMoLocList,
                                            DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow) {
        //是否指定物料需求
        final boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // Screens the current order's locations for merging. Besides the skip rules,
        // point-material mode drops mains with substitutes and materials no other order has, and
        // adds the row's LPN count, location count and remaining demand to the shared material/SKU
        // statistics. Otherwise it records which other mains share the material/SKU and pairs
        // locations at the same device, process, workstation, material and SKU. Each passing
        // location is flagged by mtrlloc_id.
        final DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        //存放当前工单已合并信息
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
        logger.debug("当前工单过滤可合并数据，start.");
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        for (DataRowImpl row : curMoLocList) {
            //需求表标识不合并的主代码
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            //特殊物料 PCB、辅材,面非整体
            //4:PCB, 5:辅材
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) &&
                    !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            //查询需求表明细  包含前加工不合并
            String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }

            if (isPointMtrlNeed) {
                //根据物料主判断主替料组
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                // A main whose material group holds more than one material has substitutes, and
                // such mains do not merge.
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                //主替料 不合并
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
                //查询其它工单物料+SKU
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }


                // Statistics go into otherMoMtrlSkuMergeRow, the same row the other-order screen
                // filled, so the material/SKU totals cover current and other orders together.
                String locMtrlOutLpnCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"}, "lpn_count");
                //行Lpn数量 + 物料+SKU Lpn数量
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "lpn_count"), getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));


                //物料SKU 储位数+1
                String mtrlSkuLocCountKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"}, "loc_count");
                addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                //当前工单主代码 物料+SKU 需求数
                String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                //需求数量
                final BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                //出库数量
                final BigDecimal outQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                //剩余量 = 需求数 - 出库数
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "sub_mn_qty"), NumberUtils.subtract(mnQty, outQty));

                logger.debug("指定物料需求，合共当前工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}",
                        row.getString("mo_code"),
                        row.getString("mtrl_code"),
                        row.getString("sku_code"),
                        mnQty,
                        outQty,
                        NumberUtils.subtract(mnQty, outQty));


            } else {

                //查询其它工单物料+SKU
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    for (String moMainStr : moMainList) {
                        if (existsMergeRow.notExists(moMainStr)) {
                            String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs = (List<String>) otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
                            existsMergeRow.setString(moMainStr, "y");
                        }
                        //获取其它工单该主代码下的储位

                        List<DataRow> otherMoLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(moMainStr, List.class);
                        // Every other-order location under the listed main is paired with this
                        // location when device, process, workstation, material and SKU all match.
                        // Each other position is paired only once per call, and pairs are kept
                        // under the current location's device/process/workstation/main key.
                        for (DataRow otherMoLocRow : otherMoLocList) {
                            String curMoKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code", "sku_code"});
                            String otherMoKey = getKey(otherMoLocRow, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code", "sku_code"});
                            //合并条件：储位、物料、SKU 相等
                            if (curMoKey.equals(otherMoKey)) {
                                //其它工单储位可合并
                                String otherMoMainPosKey = getKey(otherMoLocRow, new String[]{"dev_code", "wp_code", "wu_code", "main_code"});
                                if (existsMergeRow.notExists(otherMoMainPosKey)) {
                                    //当前工单可合并储位
                                    String curMoMainPosKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code"});
                                    List<DataRow> list = new ArrayList<>();
                                    if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                                        list = (List<DataRow>) curMoCanMergeDataRow.getObject(curMoMainPosKey, List.class);
                                    }
                                    list.add(otherMoLocRow);
                                    curMoCanMergeDataRow.setObject(curMoMainPosKey, list);
                                    existsMergeRow.setString(otherMoMainPosKey, "y");
                                }

                            }
                        }

                    }
                }
            }
            //标记当前储位可合并
            curMoCanMergeDataRow.setString(row.getString("mtrlloc_id"), "y");
        }
        logger.debug("当前工单过滤可合并数据，end.");
    }

    /**
     * 过滤其它工单可合并数据
     * 指定物料需求时按物料+SKU分组并统计Lpn数量、储位数、剩余需求数，否则按工单+主代码分组
     *
     * @param params
     * @param otherMoMtrllocDtList
     * @param otherMoCanMergeDataRow
     * @param otherMoMtrlSkuMergeRow
     */
    private void screenOtherMoCanMergeLocList(DataRow params, List<DataRowImpl> otherMoMtrllocDtList, DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {

        // Screens other orders' locations with the same skip rules. Point-material mode marks the
        // material/SKU as present, lists the location under it and adds its statistics. Otherwise
        // it indexes material/SKU to order/main keys, and order/main keys to their locations.
        final boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        final DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        logger.debug("其它工单过滤可合并数据，start.");
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        otherMoMtrllocDtList.stream().forEach(row -> {

            //需求表标识不合并的主代码
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            //特殊物料 PCB、辅材,面非整体
            //4:PCB, 5:辅材
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) && !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            //查询需求表明细 包含前加工不合并
            String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }

            if (isPointMtrlNeed) {
                //根据物料主判断主替料组
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                //主替料 不合并
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }
                //记录其它工单物料+SKU
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                // The current-order screen tests this plain material/SKU key to decide whether any
                // other order uses the material.
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");

                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuLocList);

                //行 Lpn数量 + 物料+SKU Lpn数量
                String locMtrlOutLpnCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"}, "lpn_count");
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "lpn_count"), getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));


                //物料SKU 储位数+1
                String mtrlSkuLocCountKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"}, "loc_count");
                addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                //工单主代码 物料+SKU 需求数
                String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                //需求数量
                final BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                //出库数量
                final BigDecimal outQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                //剩余量 = 需求数 - 出库数
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "sub_mn_qty"), NumberUtils.subtract(mnQty, outQty));

                logger.debug("指定物料需求，合共工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}",
                        row.getString("mo_code"),
                        row.getString("mtrl_code"),
                        row.getString("sku_code"),
                        mnQty,
                        outQty,
                        NumberUtils.subtract(mnQty, outQty));

            } else {

                //物料+SKU 对应的工单主代码列表
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                String moMainKey = getKey(row, new String[]{"mo_code", "main_code"});
                List<String> moMainList = new ArrayList<>();
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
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
        });
        logger.debug("其它工单过滤可合并数据，end.");


    }

    /**
     * 剔除不能备料的储位，并分为当前工单和其它工单两组
     *
     * @param params                params
     * @param moMtrllocDtList       moMtrllocDtList
     * @param curMoLocList          curMoLocList
     * @param otherMoLocList        otherMoLocList
     */
    private void groupByMoMtrllocList(DataRow params, List<DataRowImpl> moMtrllocDtList,
                                      List<DataRowImpl> curMoLocList, List<DataRowImpl> otherMoLocList) {


        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();

        // Only the first call of the recursion creates main_merge_result_data_row; later calls
        // keep the one that holds earlier merges.
        if(params.notExists("main_merge_result_data_row")) {
            params.setObject("main_merge_result_data_row",mainMergeResultDataRow);
        }

        // Drops locations that cannot be prepared, and splits the rest by whether they belong to
        // params' current mo_code.
        moMtrllocDtList.forEach(row -> {
            //该工单是否可备料PCB
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            //该工单是否可备料辅材
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));

            //物料管理方式不在比较范围内的不处理
            List<Integer> mgTypeArry = getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return;
            }

            //4:PCB
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            //5:辅材
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            //物料特殊分类为 2、3 的不能备料
            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}",
                        columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return;
            }

            //筛选出当前工单和其它所有工单
            if (row.getString("mo_code").equals(params.getString("mo_code"))) {
                curMoLocList.add(row);
            } else {
                otherMoLocList.add(row);
            }
        });
    }

    /**
     * 按是否指定物料需求计算结果显示或隐藏
     *
     * @param params
     * @param moMtrllocDtList        需求明细表
     * @param storelocCodeDataRow    storelocCodeDataRow
     * @return
     */
    private List<DataRowImpl> calcResultShowOrHide(DataRow params, List<DataRowImpl> moMtrllocDtList,
                                                   DataRow storelocCodeDataRow) {
        // Dispatch by the point-material strategy.
        final boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        if (isPointMtrlNeed) {
            return calcResultShowOrHideForIsPointMtrl(params, moMtrllocDtList, storelocCodeDataRow);
        } else {
            return calcResultShowOrHideForNotPointMtrl(params, moMtrllocDtList, storelocCodeDataRow);
        }
    }

    /**
     * 2.分录结果已有数据里，对该范围至少还没完全出库的记录，标记为“显示”，其它记录标记为“隐藏”；
     */
    private List<DataRowImpl> calcResultShowOrHideForIsPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        // 主料总需求数
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        // 主料总已出库数
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        //预设材料加囤数量：固定传1
        params.setInt("wmsp0040", 1);

        // 工单+主料+料号/点位的不满足标记
        DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();
        // Filters by category and drops rows whose material is fully out. It flags shortfalls in
        // wholeMoRow: ng_loc per order/main/material/SKU when a location's demand exceeds its
        // outbound, and ng_dev_loc per order/main/device/sub/position when the location is short
        // or, failing that, when the material as a whole is still short.
        List<DataRowImpl> newList = moMtrllocDtList.stream().filter(row -> {
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));// 是否可备PCB
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));// 是否可备辅材
            List<Integer> mgTypeArry = getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }
            if (!isPcbCanMp && 4 == (row.getInt("mtrl_spcl"))) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (!isAuxCanMp && 5 == (row.getInt("mtrl_spcl"))) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }

            String moMainMtrlSkuQtyKey = getKey(row, "mo_code", "main_code", "mtrl_code", "sku_code");

            // 主料总需求数
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
            // 主料总已出库数
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));
            // Material totals use the material/SKU key when the relation row has it, and otherwise
            // the row's order/main/material/SKU figures.
            String mtrlSkuKey = getKey(row, "mtrl_code", "sku_code");
            BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_mn_qty")); //物料总需求数
            BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_out_qty")); //物料总已出库数
            if (NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys)) {
                logger.debug("删除：wmsp0040=1且物料总出库数（{}）>=物料总需求数（{}） ,data:{}",
                        moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
                return false;
            }

            //判定规则
            // 1.单头：工单+主料+料号该工位的 “工序工位用量数（理论需备数）”>该工位的“工序工位已出库数”，标记为“不满足”；
            //   逐行：工单+主料+设备+站位+点位的“工位点位需求数”>“工位点位已出库数”，标记为“不满足”；
            String locMainOutQtyKey = getKey(row, "mo_code", "dev_code", "wp_code", "wu_code", "main_code");
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            row.setNumeric("loc_out_qty", locMainOutQty);
            if (NumberUtils.greater(row.getNumeric("loc_mn_qty"), row.getNumeric("loc_out_qty"))) {
                String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "ng_loc");
                wholeMoRow.setString(moMainMtrlSkuQtyNgKey, "y");

                String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                wholeMoRow.setString(moMainMtrlSkuQtyNgDevLocKey, "y");
            } else if (NumberUtils.greater(moMainMtrlSkuTnQtys, moMainMtrlSkuOutQtys)) {
                String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                wholeMoRow.setString(moMainMtrlSkuQtyNgDevLocKey, "y");
            }
            return true;
        }).collect(Collectors.toList());

        // Sorting by location outbound per dosage puts the least supplied location first, which
        // decides the single location shown below.
        newList = newList.stream().sorted(Comparator.comparing(row -> NumberUtils.divide(row.getNumeric("loc_out_qty"), row.getNumeric("dosage"))))
                .collect(Collectors.toList());

        // 若该工单+主料+料号下，任一工位可备出行，则该工单+主料下所有出行的工位均标记为“显示”；
        // 若该工单+主料+料号下，所有工位不可备出行，但有任一工位所有料号/点位不可备出行，则该工单+主料+该工位标记为“显示”，其余（不建议显示）都记为“隐藏”
        // 若满足以上条件的工位有多个（所有工位均为所有料号/点位不可备出行），则显示排在第一位的工序工位
        List<DataRowImpl> result = newList.stream().filter(row -> {
            // Example: material X at process A (demand 10, outbound 10) and at process B (demand
            // 5, outbound 5), with material totals of 20 against 15. No location is short, so
            // ng_loc is unset, but both positions get ng_dev_loc. In an order group both are
            // shown; otherwise only the first in sort order is kept.
            String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "ng_loc");

            // When any location of the order/main/material/SKU is short, only the short locations
            // are shown.
            if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgKey)) {// 该工单+主料+料号下有工位可备出行
                if (NumberUtils.greater(row.getNumeric("loc_mn_qty"), row.getNumeric("loc_out_qty"))) {// 不满足的显示
                    return true;
                } else {
                    logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}",
                            row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
                }
            } else {
                String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgDevLocKey)) {// 该点位不满足
                    if (isMoGrp(params)) {// 工单组时全部显示
                        return true;
                    } else {
                        String moMainMtrlSkuQtyFirstKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "first");
                        // The first marker is set per order/main/material/SKU, so outside order
                        // groups one row per material is shown.
                        if (wholeMoRow.notExistsOrIsEmpty(moMainMtrlSkuQtyFirstKey)) {
                            wholeMoRow.setString(moMainMtrlSkuQtyFirstKey, "y");
                            logger.debug("按工位总备料数/工位用量排序，显示排在第一位的工序工位 ,data:{}", CoreUtils.objectToJson(row));
                            return true;
                        } else {// 该工单+主料+料号只显示第一行，其余行删掉
                            logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}）,且已显示第一位 ,data:{}",
                                    row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
                        }
                    }
                }
            }
            return false;
        }).collect(Collectors.toList());

        // Shown rows get their display fields: cleared lot, location and position, a default
        // storage location, demand, main demand (merged when merge_tn_qty_s exists), location
        // totals, and main/material/SKU totals.
        result.forEach(row -> {
            String moMainQtyKey = getKey(row, "mo_code", "main_code");
            row.setNull("lotno", "storeloc_code", "pos_seq");

            String storelocKey = getKey(row, "mn_code", "mtrl_code");
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }

            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
            String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
            if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
            } else {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
            }

            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", row.getNumeric("loc_out_qty"));

            String moMainMtrlSkuKey = getKey(row, "mo_code", "main_code", "mtrl_code", "sku_code");
            // 主料总需求数
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            // 主料总出库数
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
        });

        return result;
    }

    /**
     * 2.分录结果已有数据里，对该范围至少还没完全出库的记录，标记为“显示”，其它记录标记为“隐藏”；
     */
    private List<DataRowImpl> calcResultShowOrHideForNotPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {

        // 主料总需求数
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        // 主料总已出库数
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        //预设材料加囤数量：固定传1
        params.setInt("wmsp0040", 1);
        // Rows with a SKU are collected here and handed to the point-material routine, so SKU
        // materials are always judged per SKU.
        List<DataRowImpl> skuList = new ArrayList<>();

        List<DataRowImpl> result = moMtrllocDtList.stream().filter(row -> {
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));// 是否可备PCB
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));// 是否可备辅材
            List<Integer> mgTypeArry = getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }
            if (!isPcbCanMp && 4 == (row.getInt("mtrl_spcl"))) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (!isAuxCanMp && 5 == (row.getInt("mtrl_spcl"))) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }

            if (row.existsAndNotEmpty("sku_code")) {
                // 有sku料号的行另按指定料号逻辑处理
                skuList.add(row);
                return false;
            }

            // Rows without a SKU are judged at main level: when the main's outbound reaches its
            // demand, every location of that main is dropped.
            String moMainQtyKey = getKey(row, "mo_code", "main_code");
            BigDecimal moMainMnQty = mnMtrlRelDataRow.getNumeric(moMainQtyKey); // 主料需求数
            BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainQtyKey); // 主料已出库数

            // 判定规则：工单+主料，出库数>=需求数，剔除
            if (NumberUtils.greaterEqual(moMainOutQty, moMainMnQty)) {
                logger.debug("删除：主料总出库数（{}）>=主料总需求数（{}） ,data:{}", moMainOutQty, moMainMnQty, CoreUtils.objectToJson(row));
                return false;
            }

            // 判定规则  工序工位维度
            BigDecimal totalLocMnQty = row.getNumeric("loc_mn_qty");// 工序工位备料数
            BigDecimal totalLocOutQty = BigDecimal.ZERO;
            // 该工序工位维度范围已出库数
            String locMainOutQtyKey = getKey(row, "mo_code", "dev_code", "wp_code", "wu_code", "main_code");
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
            // 判定规则  该工序工位维度范围，所有物料已出库数>=该工序工位需求数，剔除
            if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                return false;
            }

            row.setNull("lotno", "storeloc_code", "pos_seq");
            String storelocKey = getKey(row, "mn_code", "mtrl_code");
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }

            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", totalLocOutQty);

            String moMainMtrlSkuKey = getKey(row, "mo_code", "main_code", "mtrl_code", "sku_code");
            // 主料总需求数
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            // 主料总出库数
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
            return true;
        }).collect(Collectors.toList());

        // SKU results follow the non-SKU results in the returned list.
        if (!skuList.isEmpty()) {
            List<DataRowImpl> newSkuList = calcResultShowOrHideForIsPointMtrl(params, skuList, storelocCodeDataRow);
            result.addAll(newSkuList);
        }

        return result;
    }

    /**
     * Splits each order main's positive demand over its processes by dosage and over each
     * process's workstations by capacity, then writes loc_mn_qty on every location.
     */
    private void calcMoMtrllocRelationQty(DataRow params, List<DataRowImpl> moMtrllocDtList) {
        DataRow stdCyRow = params.getObject("std_cy_row", DataRow.class);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrllocRelDataRow = this.getMoMtrllocRelationData(params);
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();
        moMtrllocDtList.forEach(row -> {
            // Here the process key has no device, unlike the workstation count and capacity keys,
            // so a process spread over several devices gets one share.
            String locMainMnExistsKey = this.getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "exist");
            String wpMnQtyRowKey = this.getKey(row, new String[]{"mo_code", "wp_code", "main_code"});
            String locMainWpMnExistsKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "wpexist");
            if (allotRow.notExists(locMainWpMnExistsKey)) {
                allotRow.setString(locMainWpMnExistsKey, "y");
                String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
                this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
                this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, this.getStdcyForWuCode(row, stdCyRow));
            }

            if (allotRow.notExists(locMainMnExistsKey)) {
                allotRow.setString(locMainMnExistsKey, "y");
                String moMainQtyTruthKey = this.getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal moMainQty = mnMtrlRelDataRow.getNumeric(moMainQtyTruthKey);
                BigDecimal curDosage = row.getNumeric("dosage");
                String moMainDosageKey = this.getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);
                String moMainQtyKey = this.getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal allotMoMainMnQty = this.getNumberOrDefaultZero(allotRow,moMainQtyKey);
                BigDecimal allotMoMainDosage = this.getNumberOrDefaultZero(allotRow,moMainDosageKey);
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
                BigDecimal thisMoWpMnQty = BigDecimal.ZERO;
                // Example: main demand 100, with process A at dosage 1 and B at dosage 3 (total
                // 4). For A the remaining 4 exceeds 1, so its share is 100*1/4=25. For B the
                // remaining 3 is not above 3, so B takes 100-25=75. Integer mains round the
                // non-final shares down.
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
                    thisMoWpMnQty = NumberUtils.subtract(moMainQty, allotMoMainMnQty);
                    logger.debug("工序主料需求=主料需求-已分配需求： {}={}-{}", new Object[]{thisMoWpMnQty, moMainQty, allotMoMainMnQty});
                } else {
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    thisMoWpMnQty = curAllotQty;
                    logger.debug("工序主料需求=主料需求*用量/主料总用量 (向下取整)： {}={}*{}/{}", new Object[]{curAllotQty, moMainQty, curDosage, mainDosage});
                    if (this.isIntegerCalcByMain(params, row.getString("main_code"))) {
                        thisMoWpMnQty = this.getIntegerQtyDown(curAllotQty);
                    }
                }

                logger.debug("---------工单：{}，主料：{}，工序：{}，thisMoWpMnQty:{}", new Object[]{row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), thisMoWpMnQty});
                wpMnQtyRow.setNumeric(wpMnQtyRowKey, thisMoWpMnQty);
                this.addQtyToRow(allotRow, moMainQtyKey, thisMoWpMnQty);
                this.addQtyToRow(allotRow, moMainDosageKey, curDosage);
            }
        });
        DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
        moMtrllocDtList.forEach(row -> {
            String locMainMnExistsKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "exist");
            // Continuing the example: if B has workstations of capacity 10 and 20 (total 30), the
            // first gets 75*10/30=25 and the last gets 75-25=50.
            if (allotWuRow.notExists(locMainMnExistsKey)) {
                allotWuRow.setString(locMainMnExistsKey, "y");
                String wpMnQtyRowKey = this.getKey(row, new String[]{"mo_code", "wp_code", "main_code"});
                BigDecimal wpMnQty = this.getNumberOrDefaultZero(wpMnQtyRow,wpMnQtyRowKey);
                String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
                BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
                BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);
                BigDecimal curWuCodeStdcy = this.getStdcyForWuCode(row, stdCyRow);
                BigDecimal allotWuCodeMnQty = this.getNumberOrDefaultZero(allotWuRow,wpMnQtyRowKey);
                BigDecimal allotWuCodeCount = this.getNumberOrDefaultZero(allotWuRow,wpMnQtyRowWuCodeCountKey);
                BigDecimal curAllotQty = BigDecimal.ZERO;
                if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))) {
                    curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
                    logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}", new Object[]{curAllotQty, wpMnQty, allotWuCodeMnQty});
                } else {
                    curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
                    logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", new Object[]{curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy});
                    if (this.isIntegerCalcByMain(params, row.getString("main_code"))) {
                        curAllotQty = this.getIntegerQtyDown(curAllotQty);
                    }
                }

                row.setNumeric("loc_mn_qty", curAllotQty);
                String locMainMnQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                this.addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", new Object[]{row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey)});
                this.addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                this.addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
            }

        });
        moMtrllocDtList.forEach(row -> {
            String locMainMnQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            // Every location row, including repeats of a workstation for other materials, takes
            // that workstation's sum.
            row.setNumeric("loc_mn_qty", moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            logger.debug("----赋值所有排位表数据-----主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", new Object[]{row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), row.getNumeric("loc_mn_qty")});
        });
    }

    /**
     * Copies relation totals onto each demand row: the main's dosage, the main's total demand as
     * new_tn_qty_s, and the material/SKU demand as new_tn_qty.
     */
    private void calcMnMtrlRelationQty(DataRow params, List<DataRow> moMnMtrlDtList) {
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        moMnMtrlDtList.forEach(row -> {
            String moMainDosageKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            BigDecimal mainDosage = mnMtrlRelDataRow.getNumeric(moMainDosageKey);
            row.setNumeric("dosage", mainDosage);
            String moMainQtyKey = this.getKey(row, new String[]{"mn_code", "main_code"});
            BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
            row.setNumeric("new_tn_qty_s", moMainTnQtys);

            String moMainMtrlSkuQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            row.setNumeric("new_tn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
        });
    }

    /**
     * Reads the group's schedules by plan date, and the workstation capacities of their processes
     * that are not cancelled. Both kinds of capacity share std_cy_row, one keyed by order alone
     * and one by order/process/workstation. Workstation capacity is stored only when present.
     */
    private List<String> getAllMoDataAndStdCy(DataRow params){
        StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);
        query.append("select temp_mo.wplan_code,bs_mo_sched.mo_code,bs_mo_sched.std_cy from bs_mo_sched\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_sched.org_code and bs_mo_sched.mo_code =temp_mo.mo_code\n");
        query.append("order by bs_mo_sched.pbdate\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        DataRow stdCyRow = CaseSensitiveDataRowImpl.create();
        DataRow bomSideRow = CaseSensitiveDataRowImpl.create();
        List<String> moList = new ArrayList<>();
        dataTable.forEach(row -> {
            stdCyRow.setNumeric(row.getString("mo_code"), row.getNumeric("std_cy"));
            // The board side is set to 0 for every order read.
            bomSideRow.setObject(row.getString("mo_code"),0);
            if(!moList.contains(row.getString("mo_code"))){
                moList.add(row.getString("mo_code"));
            }
        });
        params.setObject("bom_side_row", bomSideRow);

        //将当前工单放到最前面
        moList.remove(params.getString("mo_code"));
        moList.add(0,params.getString("mo_code"));

        query = new StringBuilder();
        this.addTempQuerySql(params, query);
        query.append("select b.mo_code,b.wp_code,a.wu_code,a.std_cy\n");
        query.append("from bs_mo_sched_wp a \n");
        query.append("inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
        query.append("where a.is_cancel='n'\n");
        DataTable wuDataTable = masterDaoHelper.select(query.toString(), params);
        wuDataTable.forEach(row -> {
            String key = this.getKey(row, new String[]{"mo_code", "wp_code", "wu_code"});
            if (row.existsAndNotEmpty("std_cy")) {
                stdCyRow.setNumeric(key, row.getNumeric("std_cy"));
            }
        });
        params.setObject("std_cy_row", stdCyRow);

        return moList;
    }

    /**
     * 获取工单所有排位表数据
     */
    private List<DataRowImpl> getAllMoMtrllocDt(DataRow params) {
        DataTable dataTable = this.getAllMoMtrllocDtTable(params);
        // An empty location set throws wms.msg.1207 here, so callers always get a non-empty list.
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1207", new Object[]{params.getString("mo_code")}));
        }

        DataRow locRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            // Blank workstation codes become "-", so the order/main/device/process/workstation
            // keys always have that part.
            if (row.notExistsOrIsEmpty("wu_code")) {
                row.setString("wu_code", "-");
            }

            row.setString("mn_code", row.getString("mo_code"));

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            if (this.isMain(row)) {
                // A main dosage of zero or less is replaced by 1, which keeps the dosage-based
                // splits from dividing by zero.
                if (NumberUtils.lessEqual(row.getNumeric("dosage"), BigDecimal.ZERO)) {
                    row.setNumeric("dosage", BigDecimal.ONE);
                }

                String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
                locRow.setNumeric(dosageMoMainKey, row.getNumeric("dosage"));
            }
        });
        List<DataRowImpl> moMtrllocDtList = new ArrayList<>();
        dataTable.forEach(row -> {
            String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
            // Every location must have its main row at the same device, process and workstation,
            // or wms.msg.1281 is thrown. Each row then takes its main's dosage, so substitute
            // materials share it.
            if (locRow.notExists(dosageMoMainKey)) {
                logger.debug("删除：排位表主料未定义,data:{}", CoreUtils.objectToJson(row));
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1281", new Object[]{row.getString("mo_code"), row.getString("wp_code")}));
            }

            String key = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            locRow.setString(key, "y");
            row.setNumeric("dosage", locRow.getNumeric(dosageMoMainKey));
            moMtrllocDtList.add(row);
        });
        // loc_row holds both the main dosages and the flags of order/main/material/SKU keys;
        // demand screening tests the flags.
        params.setObject("loc_row", locRow);
        return moMtrllocDtList;
    }

    /**
     * The material master is left-joined, so management type, category and names may be null for
     * materials missing from it. tmp_wu repeats each location once per workstation of its process.
     */
    public DataTable getAllMoMtrllocDtTable(DataRow params){
        StringBuilder query = new StringBuilder();

        this.addTempQuerySql(params, query);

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
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl,bs_mtrl.mtrl_lev\n");
        query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc\n");
        query.append(",temp_mo.mo_omtrl_type,temp_mo.phase_code\n");
        query.append(",tmp_wu.wu_code\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("left join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        return masterDaoHelper.select(query.toString(), params);
    }

    public DataTable getOneMtrlCodeRelationAllMnMtrlData(DataRow params) {
        return this.getOneMtrlCodeRelationAllMnMtrlDataNew(params);
    }
}
