/*
 * Builds the first-set material preparation list for a work order, and looks up location rows for
 * a scanned LPN's material. The list build loads location, demand, outbound and capacity data,
 * then filters rows. It caps each main material's demand by standard capacity unless show_all is
 * y, spreads that demand over processes by dosage and over stations by capacity, and drops
 * stations whose outbound already covers their demand. Steps share state through params keys such
 * as loc_row, show_all, bom_side_row and other_mo_mp_data, and through relation rows. So
 * getAllMoMtrllocDt must precede screening, and demand capping must precede station allocation.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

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
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 机加类工单首套备料基础服务类。<br>
 */
public class BaseMasMoMpForMasFirstService extends BaseMasMoMpForMasByLpnService {

    /**
     * Every log call in this class is at debug level; together they trace each removed row with
     * its reason and each intermediate quantity.
     */
    private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasFirstService.class);

    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        // The build runs on a new row filled from the caller's params, so top-level keys it sets
        // later, such as loc_row, bom_side_row and mo_mn_mtrl_can_merge_list, go onto that row
        // rather than the caller's.
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        return getMpMnMtrlDtTableForMasMoFirstMp(tableParams);
    }

    /**
     * Always throws; it picks one of four messages by whether is_rework_mp is y and whether
     * wp_code is given. For example, a rework request for order M1 without wp_code raises
     * wms.msg.0580 with M1 as the only argument.
     */
    @Override
    protected void throwMoMpMnMtrlDtTableNullException(DataRow params) {
        String moCode = getStringOrDefaultBlank(params, "mo_code");
        String wpCode = getStringOrDefaultBlank(params, "wp_code");
        // Only the exact value y selects the rework pair of messages; a missing or blank flag
        // falls to the normal pair.
        if ("y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
            // An empty wp_code counts as absent and gives the message that names only the order.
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
     * Looks up the current order's location rows for the material of a scanned LPN, each joined to
     * the active stations of its process. lpn_id and mtrl_code are written into the caller's
     * params first, because the query binds mtrl_code, mo_code and org_code from params by name.
     */
    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
        // lpn_stock_row must be present in blindParams; its lpn and mtrl_code also feed the error
        // messages below.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        StringBuilder query = new StringBuilder();
        // tmp_wu lists each order/process/station triple from schedule rows that are not
        // cancelled; the inner join to bs_mo keeps only triples whose order exists in the same
        // org.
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
        // A left join, so a location row whose process has no active station still comes back with
        // a null wu_code, while a process with two stations returns the same location row twice.
        query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        query.append("where bs_mo_mtrlloc.mo_code=:mo_code and bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
        DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
        // No location row for this order and material is an error; when isMgTypeForLpn is true the
        // message also names the LPN.
        if (dataTable.isEmpty()) {
            if (isMgTypeForLpn()) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
            }
        }
        return dataTable;
    }

    /**
     * Decides which candidate location goes first for a blind scan. A locked queue entry for the
     * LPN that belongs to this order wins and is appended as a new row built from the queue's
     * station; otherwise the candidate matching the selected table row is put at the front.
     */
    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        DataRow lpnLockQueue = this.wmsSwhDevService.getOneLockedQueueByLpnId(params);
        // The queue entry counts only when its ref_code equals mo_code; a queue locked for another
        // order falls through to the selected-row match.
        if (lpnLockQueue != null && lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))) {
            // The lock row carries only order, material, main, device, process and station, not
            // SKU or any quantity.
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
            // Both sides are keyed on the same five fields, dev_code, wp_code, wu_code, main_code
            // and mtrl_code, so SKU and order do not take part in the match.
            String selectKey = getKey(selMpMtrlTableRow, new String[]{"dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
            DataRow oneRow = blindList.stream().filter(row -> {
                String thisKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
                return StringUtils.equals(selectKey, thisKey);
            }).findAny().orElse(null);
            if (oneRow != null) {
                // The matched row is added again at index 0 while its original position is kept,
                // so it appears twice; with no match the list is left as it was.
                blindList.add(0, oneRow);
            }
        }
    }

    /**
     * Fills defaults for the operation source type and the event code only when they are absent or
     * null, so values the caller supplies are kept.
     */
    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 23);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00028");
        }
    }

    /**
     * 获取机加类工单首套备料列表明细。<br>
     *
     * @param params 请求参数。
     * @return 首套备料列表。
     */
    protected DataTable getMpMnMtrlDtTableForMasMoFirstMp(DataRow params) {
        logger.debug("excute 获取机加类工单首套备料列表明细method:{}  ,start.", "getMpMnMtrlDtTableForUniversalMoFirstMp");
        // 查询SKU属性=备料前加工的数据明细
        DataRow mpworkSkuDataRow = getMpworkSkuAttr(params);
        // 获取工单物料仓库数据
        DataRow storelocCodeDataRow = getMoMtrlStorelocCodeData(params);
        // 获取所有工单排位明细
        List<DataRowImpl> moMtrllocDtList = getAllMoMtrllocDt(params);
        if (moMtrllocDtList.isEmpty()) {
            // isGetTableThird chooses between returning an empty table and throwing; the same
            // choice repeats after each later filter that can empty the list.
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                // This call always throws, so an empty list never reaches the steps below.
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }
        // 获取可备料需求明细
        DataTable mnMtrlDataTable = getAllMoMnMtrlDt(params);
        // 获取需求表出库数据
        DataTable mnLpnOutDataTable = getAllMoMtrlOutData(params);
        // 获取标准产能表
        DataRow stdCyRow = getAllMoStdCyData(params);
        // 获取勾选显示所有工单页面首工位备料列表数据
        DataRow oldLocMnQtyDataRow = CaseSensitiveDataRowImpl.create();
        // Unless show_all is already y, the whole screen-and-calculate sequence first runs once
        // with show_all set, giving each station's demand without the capacity cap, keyed by
        // order, device, process, station and main. calcMoMtrllocRelationQty later writes those
        // figures into loc_mn_qty while first_loc_mn_qty keeps the capped first-set share. This
        // must run before the screening below, which filters moMtrllocDtList in place.
        if (!isShowAllOneMp(params)) {
            oldLocMnQtyDataRow = getOldLocMnQtyDataRowForShowAllOneMp(params, oldLocMnQtyDataRow, mnMtrlDataTable, moMtrllocDtList, stdCyRow, mnLpnOutDataTable);
        }
        // 筛选需求数据
        List<DataRow> moMnMtrlDtList = screenMnMtrlAndMtrllocDtList(params, mnMtrlDataTable, moMtrllocDtList);
        // 筛选需求表出库数据
        screenMnLpnOutDataTable(params, mnLpnOutDataTable);
        // 计算需求数据
        calcMnMtrlRelationQty(params, moMnMtrlDtList, stdCyRow);
        // 计算排位表需求数据
        calcMoMtrllocRelationQty(params, moMtrllocDtList, oldLocMnQtyDataRow, stdCyRow);
        // 获取其它工单转入当前工单的备料数据
        getOtherMoToCurrentMoMpData(params);
        // From here on the rows carry loc_mn_qty and first_loc_mn_qty and the relation data holds
        // the capped demand; the show/hide steps below read both, and also read other_mo_mp_data
        // from params.
        List<DataRowImpl> showMoMtrllocDtList = null;
        // 工单组模式
        if (params.existsAndNotEmpty("mo_grp")) {
            // The list is created only when missing, so a list already in params is reused rather
            // than replaced.
            if (params.notExists("mo_mn_mtrl_can_merge_list")) {
                params.setObject("mo_mn_mtrl_can_merge_list", new ArrayList<>());
            }
            // 工单组模式备料计算
            calcMergeTnQtysForMoGrp(params, moMnMtrlDtList);
            // 工单组模式备料结果显示与隐藏
            showMoMtrllocDtList = calcResultShowOrHideForMoGrp(params, moMtrllocDtList, storelocCodeDataRow);
        } else {
            // 备料结果显示与隐藏
            showMoMtrllocDtList = calcResultShowOrHide(params, moMtrllocDtList, storelocCodeDataRow);
        }
        // Hiding can remove every row, for example when each station's outbound already covers its
        // first-set demand, so emptiness is checked again.
        if (showMoMtrllocDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }
        // 筛选工序和前加工SKU物料
        screenWpCodeAndMpworkSkuAttr(params, showMoMtrllocDtList, mpworkSkuDataRow);
        // The process and rework SKU filter can also empty the list, so the same empty-result
        // choice is made a third time.
        if (showMoMtrllocDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }
        // 排序结果集
        Collection<DataRowImpl> resultList = orderByResultList(params, showMoMtrllocDtList);
        DataTable result = getMpMnMtrlDtTableResult(resultList);
        logger.debug("excute 获取机加类工单首套备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForUniversalMoFirstMp");
        return result;
    }

    /**
     * Wraps the ordered rows in a table whose sixteen columns and their type codes are declared
     * before any row is added, so the column set is the same whether or not the collection has
     * rows.
     */
    private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
        DataTable dataTable = new DataTable();
        dataTable.setColumnAttribute(new ColumnAttribute("wp_code", "s")); // 工序
        dataTable.setColumnAttribute(new ColumnAttribute("wu_code", "s")); // 工位
        dataTable.setColumnAttribute(new ColumnAttribute("dev_code", "s")); // 设备
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s")); // 物料
        dataTable.setColumnAttribute(new ColumnAttribute("main_code", "s")); // 主料
        dataTable.setColumnAttribute(new ColumnAttribute("mn_qty", "n")); // 备料数量
        dataTable.setColumnAttribute(new ColumnAttribute("total_mn_qty", "n")); // 物料-工单需求总量
        dataTable.setColumnAttribute(new ColumnAttribute("total_loc_mn_qty", "n")); // 物料-工位需求总量
        dataTable.setColumnAttribute(new ColumnAttribute("total_loc_out_qty", "n")); // 物料-工位已备数量
        dataTable.setColumnAttribute(new ColumnAttribute("first_loc_mn_qty", "n")); // 物料-工位需求总量-首套

        dataTable.setColumnAttribute(new ColumnAttribute("storeloc_code", "s")); // 仓库
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("dosage", "n")); // 用量
        dataTable.setColumnAttribute(new ColumnAttribute("sku_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("lotno", "s"));

        dataTable.addRows(resultList);
        return dataTable;
    }

    /**
     * Normalizes outbound rows so their keys line up with location rows, then hands each one to
     * setMoMtrlOutRelationData. Copying mn_code into mo_code and clearing sku_code for materials
     * that do not use SKUs follows the same rules as getAllMoMtrllocDt and the demand screening,
     * so four-part order/main/material/SKU keys match across the three sources. Outside show-all
     * mode the same table passes through here twice, each time with its own params.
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
     * Filters demand rows and location rows against each other, returns the kept demand rows with
     * at most one per order, main, material and SKU, and filters moMtrllocDtList in place. The
     * demand pass must run first, because the location pass checks the existence and zero-demand
     * keys it records.
     */
    private List<DataRow> screenMnMtrlAndMtrllocDtList(DataRow params, DataTable mnMtrlDataTable, List<DataRowImpl> moMtrllocDtList) {
        // With point counting on, a demand row also needs positive tn_qty and mn_qty, not only
        // positive tn_qty_s.
        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);// 是否进行点料
        // loc_row holds a mark per location row's order, main, material and SKU plus main dosages;
        // it must already be in params, put there by getAllMoMtrllocDt.
        DataRow locRow = params.getObject("loc_row", DataRow.class);
        // Holds both three-part keys (order, main, material) and four-part keys with SKU, so the
        // error for an unmatched location row can tell a missing material from a SKU mismatch.
        DataRow existsMtrlRow = CaseSensitiveDataRowImpl.create();// 排位存在物料数据
        DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();// 过滤重复数据
        DataRow zeroMtrlRow = CaseSensitiveDataRowImpl.create();// 排除的物料：需求<=0

        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        // show_main_row narrows the result to the listed order/main pairs; when absent or empty
        // every pair is kept.
        DataRow showMainRow = params.exists("show_main_row") ? params.getObject("show_main_row", DataRow.class) : CaseSensitiveDataRowImpl.create();
        List<DataRow> moMnMtrlDtList = mnMtrlDataTable.stream().filter(row -> {
            // Demand rows are keyed by mn_code; copying it to mo_code lets key helpers treat them
            // like location rows.
            row.setString("mo_code", row.getString("mn_code"));
            if ("n".equals(row.getString("is_use_sku"))) { // 物料需求-筛选sku 物料：不启用sku的物料，sku置空
                row.setNull("sku_code");
            }
            // The main's dosage is recorded before any filter, so a main row later dropped for
            // zero demand still sets the dosage that calcMnMtrlRelationQty reads.
            String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            if (isMain(row)) {
                mnMtrlRelDataRow.setNumeric(moMainDosageKey, row.getNumeric("dosage"));
            }

            // The three-part key is also set before filtering, for every demand row.
            String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
            existsMtrlRow.setString(moMainMtrlkey, "y");

            String key = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            // Zero or negative remaining demand drops the row and marks its four-part key, so the
            // location pass drops matching location rows quietly instead of raising an error. For
            // example, tn_qty_s of 0 for order M1, main A, material B marks that key and the
            // location rows for M1, A and B with the same SKU disappear.
            if (NumberUtils.lessEqual(row.getNumeric("tn_qty_s"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表tn_qty_s:{}<=0,data:{}", row.getString("tn_qty_s"), CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }
            if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表tn_qty:{}<=0,data:{}", row.getString("tn_qty"), CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }
            if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("mn_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表mn_qty:{}<=0,data:{}", row.getString("mn_qty"), CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }
            // A demand row with no location row for the same order, main, material and SKU is
            // dropped without an error, and its key is not marked as zero.
            if (locRow.notExists(key)) {
                logger.debug("删除：物料在排位表中未定义,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (!showMainRow.isEmpty() && showMainRow.notExists(getKey(row, new String[]{"mn_code", "main_code"}))) {
                logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            // The existence mark and the three setters run for a duplicate key as well; only the
            // duplicate check after them keeps it out of the returned list, so the first row with
            // a key is the one returned.
            existsMtrlRow.setString(key, "y");
            setIntegerMtrlData(params, row);
            setMoCodeList(params, row.getString("mn_code"));
            setMnMtrlRelationData(params, row);
            if (repeatMtrlRow.exists(key)) {
                return false;
            }
            repeatMtrlRow.setString(key, "y");
            return true;
        }).collect(Collectors.toList());

        // Second pass: each location row adds main dosage to the location relation data and must
        // match a kept or zero-marked demand row.
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        DataRow existsDosageRow = CaseSensitiveDataRowImpl.create();
        List<DataRowImpl> newMoMtrllocDtList = moMtrllocDtList.stream().filter(row -> {
            String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
            String moMainWpDosageKey = getKey(row, new String[]{"mo_code", "main_code", "wp_code"}, "dosage");
            // Main dosage is added once per order, main and process, before the filters below, so
            // dropped rows still count. For example, main A with dosage 2 at process 10 on two
            // stations and dosage 3 at process 20 sums to 5, not 7; calcMoMtrllocRelationQty
            // splits demand by this total.
            if (isMain(row) && existsDosageRow.notExists(moMainWpDosageKey)) { // 累计主料的用量（同一工单主料，每个工序只累计一次）
                addQtyToRow(moMtrllocRelDataRow, moMainDosageKey, row.getNumeric("dosage"));
                existsDosageRow.setString(moMainWpDosageKey, "y");
            }

            String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            // A zero-marked key drops the location row without an error.
            if (zeroMtrlRow.exists(key)) {
                logger.debug("删除排位表：物料需求=0,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (!showMainRow.isEmpty() && showMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"}))) {
                logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            // Any remaining location row without a kept demand row is an error. With a SKU on the
            // row the message names the SKU; without one, the three-part key decides between no
            // demand for the material at all and demand that exists under another key, reported
            // with the process code.
            if (existsMtrlRow.notExists(key)) {
                if (row.existsAndNotEmpty("sku_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2533", row.getString("mo_code"), row.getString("mtrl_code"), row.getString("sku_code")));
                }
                String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
                if (existsMtrlRow.notExists(moMainMtrlkey)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2534", row.getString("mo_code"), row.getString("mtrl_code")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2169", row.getString("mo_code"), row.getString("mtrl_code"), row.getString("wp_code")));
                }
            }

            setIntegerMtrlData(params, row);
            setMoMtrllocRelationData(params, row);
            return true;
        }).collect(Collectors.toList());
        // The filtered rows replace the contents of the caller's list instead of a new list being
        // returned, so the caller's reference sees the result.
        moMtrllocDtList.clear();
        moMtrllocDtList.addAll(newMoMtrllocDtList);
        return moMnMtrlDtList;
    }

    /**
     * Runs screening and both calculations on copies with show_all set to y and returns the
     * resulting location relation data, whose per-station keys hold demand not capped by standard
     * capacity. The copies are new lists over the same row objects, so this pass also writes
     * fields on those rows; the normal pass that follows rewrites loc_mn_qty and first_loc_mn_qty.
     */
    private DataRow getOldLocMnQtyDataRowForShowAllOneMp(DataRow params, DataRow oldLocMnQtyDataRow, DataTable mnMtrlDataTable,
                                                         List<DataRowImpl> moMtrllocDtList, DataRow stdCyRow, DataTable mnLpnOutDataTable) {
        DataRow showAllParams = DataRowImpl.create();
        showAllParams.addAll(params);
        // show_all makes calcMnMtrlRelationQty skip the capacity cap and calcMoMtrllocRelationQty
        // skip the override from oldLocMnQtyDataRow, so the row passed in is not read during this
        // pass.
        showAllParams.setString("show_all", "y");
        // New lists keep the caller's lists unfiltered, because screenMnMtrlAndMtrllocDtList
        // clears and refills the list it is given.
        List<DataRowImpl> backupMoMnMtrlDtList = mnMtrlDataTable.stream().collect(Collectors.toList());
        List<DataRowImpl> backupMoMtrllocDtList = moMtrllocDtList.stream().collect(Collectors.toList());
        DataTable backupMnMtrlDataTable = new DataTable();
        backupMnMtrlDataTable.addRows(backupMoMnMtrlDtList);
        List<DataRow> moMnMtrlDtList = screenMnMtrlAndMtrllocDtList(showAllParams, backupMnMtrlDataTable, backupMoMtrllocDtList);
        // The outbound table itself is passed, not a copy; its rows are normalized here and again
        // by the normal pass.
        screenMnLpnOutDataTable(showAllParams, mnLpnOutDataTable);
        List<DataRow> showAllMoMnMtrlDtList = moMnMtrlDtList.stream().collect(Collectors.toList());
        List<DataRowImpl> showAllMoMtrllocDtList = backupMoMtrllocDtList.stream().collect(Collectors.toList());
        calcMnMtrlRelationQty(showAllParams, showAllMoMnMtrlDtList, stdCyRow);
        calcMoMtrllocRelationQty(showAllParams, showAllMoMtrllocDtList, oldLocMnQtyDataRow, stdCyRow);
        return getMoMtrllocRelationData(showAllParams);
    }

    /**
     * Adds to each row's total_mn_qty the demand of other main materials of the current order that
     * can merge with it, then keeps only rows of the requested process and, for rework, only rows
     * whose order, material and SKU appear in mpworkSkuDataRow. The list is filtered in place.
     */
    private void screenWpCodeAndMpworkSkuAttr(DataRow params, List<DataRowImpl> showMoMtrllocDtList, DataRow mpworkSkuDataRow) {
        boolean isWpCode = params.existsAndNotEmpty("wp_code");
        boolean isReworkMp = "y".equals(getStringOrDefaultBlank(params, "is_rework_mp"));
        calcCurMoMnMtrlQty(params, params.getString("mo_code"));
        List<DataRowImpl> newList = showMoMtrllocDtList.stream().filter(row -> {
            DataRow mainMergeTnQtyRow = getCurMoCanMergeOtherMainRow(params);
            String mergeMoMainKey = getKey(row, new String[]{"mo_code", "main_code"});
            BigDecimal otherMainMergeTnQty = getNumberOrDefaultZero(mainMergeTnQtyRow, mergeMoMainKey);
            logger.debug("工单：{}，主料：{} 增加本工单其它可合并需求数：{}", row.getString("mo_code"), row.getString("main_code"), otherMainMergeTnQty);
            // The addition happens before the process and rework checks, so rows dropped by them
            // also receive it.
            addQtyToRow(row, "total_mn_qty", otherMainMergeTnQty);
            // With wp_code given, rows of other processes are dropped; without it every process is
            // kept.
            if (isWpCode && !StringUtils.equals(params.getString("wp_code"), row.getString("wp_code"))) {
                return false;
            }
            // Rework preparation keeps only SKU rows listed in mpworkSkuDataRow; normal
            // preparation applies no SKU filter here.
            if (isReworkMp) {
                String key = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
                if (mpworkSkuDataRow.notExists(key)) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        showMoMtrllocDtList.clear();
        showMoMtrllocDtList.addAll(newList);
    }

    /**
     * Group mode: splits the rows into the current order and other orders, indexes which
     * other-order rows can merge, marks which current rows can merge, then judges each current
     * row. Only current-order rows can be returned. mainMergeResultDataRow is shared across rows
     * so that, in the non-counting merge rule, later rows of the same device, process, station and
     * main reuse the totals of the first.
     */
    private List<DataRowImpl> calcResultShowOrHideForMoGrp(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        // 获取当前单可备料排位列表。
        List<DataRowImpl> curMoLocList = new ArrayList<>();
        // 获取所有其它单排位列表
        List<DataRowImpl> otherMoLocList = new ArrayList<>();
        // groupByMoMtrllocList also drops rows by material management type, PCB and auxiliary
        // permission, and current-order stations logged as receiving material transferred from
        // another order.
        groupByMoMtrllocList(params, moMtrllocDtList, curMoLocList, otherMoLocList);
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();// 其它工单可合并工位
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create(); // 可合并物料+SKU信息
        // Other orders are screened first, because the current-order screening reads the
        // material/SKU marks and candidate lists this call records.
        screenOtherMoCanMergeLocList(params, otherMoLocList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();// 当前工单可合并工位
        // otherMoCanMergeDataRow gains cur_mo_merge lists here, and curMoCanMergeDataRow receives
        // per-station merge lists, common lists and mtrlloc_id marks.
        screenCurMoCanMergeLocList(params, curMoLocList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);

        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);// 是否进行点料
        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();
        List<DataRowImpl> result = curMoLocList.stream().filter(row -> {
            // mtrlloc_id marks are set by screenCurMoCanMergeLocList only for current rows that
            // passed every merge exclusion.
            if (curMoCanMergeDataRow.exists(row.getString("mtrlloc_id"))) { // 当前工单可合并的排位
                // If the outbound data names another order for this device, process, station and
                // material, for example one recorded by screenOtherMoCanMergeLocList for an order
                // with material already there, the current row is dropped; with no entry the
                // lookup falls back to the current order code and the row stays.
                String locMainOutMoCodeKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code"}, "mpout");
                if (!StringUtils.equals(params.getString("mo_code"), DataRowUtils.getStringOrDef(moMtrlOutRelDataRow, locMainOutMoCodeKey, params.getString("mo_code")))) {
                    logger.debug("删除：其它工单{} 已备料或上料或待转,data:{}", params.getString("mo_code"), CoreUtils.objectToJson(row));
                    return false;
                }
                if (isPointMtrlNeed) {
                    return getResultForMergeAndIsPointMtrlNeed(params, row, storelocCodeDataRow, mainMergeResultDataRow, otherMoCanMergeDataRow);
                }
                return getResultForMergeAndNotPointMtrlNeed(params, row, storelocCodeDataRow, mainMergeResultDataRow, otherMoCanMergeDataRow, curMoCanMergeDataRow);
            }
            // Rows without a mark, including those excluded from merging, are judged on their own
            // figures.
            return getResultForNotMerge(params, row, storelocCodeDataRow, mainMergeResultDataRow);
        }).collect(Collectors.toList());
        // Debug-only report of other-order rows still held as candidates; entries under keys
        // starting with cur_mo_merge are skipped, since the cur_mo_merge lists hold key strings
        // rather than rows.
        if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
            otherMoCanMergeDataRow.forEach((key, list) -> {
                if (key.startsWith("cur_mo_merge")) {
                    return;
                }
                List<DataRow> dataList = (List<DataRow>) list;
                for (DataRow dataRow : dataList) {
                    logger.debug("不合并：排位表工单：{}，物料：{}，设备：{}，工序：{}，工位：{}，SKU：{}未找到匹配数据", dataRow.getString("mo_code"), dataRow.getString("mtrl_code"), dataRow.getString("dev_code"), dataRow.getString("wp_code"), dataRow.getString("wu_code"), dataRow.getString("sku_code"));
                }
            });
        }
        return result;
    }

    /**
     * Merge rule without point counting. The first current row for a device/process/station/main
     * gathers the station demand and outbound of merged other-order rows and stores the totals in
     * mainMergeResultDataRow; later rows with that key reuse the totals and merge nothing. A row
     * is dropped when its first-set outbound, its own station outbound plus the outbound of other
     * orders' shared-material rows, reaches its own first_loc_mn_qty.
     */
    private boolean getResultForMergeAndNotPointMtrlNeed(DataRow params, DataRowImpl row, DataRow storelocCodeDataRow, DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow, DataRow curMoCanMergeDataRow) {
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        BigDecimal mnQty = BigDecimal.ZERO;
        BigDecimal totalLocMnQty = BigDecimal.ZERO; // 当前单，当前工位需求总数量
        BigDecimal curMoFirstLocMnQty = BigDecimal.ZERO; // 当前单，当前工位需求总数量首套
        BigDecimal totalLocOutQty = BigDecimal.ZERO; // 当前单，当前工位出库数
        BigDecimal curMoFirstLocOutQty = BigDecimal.ZERO; // 当前单，当前工位出库数(首套)

        boolean isExistsLoc = false;
        String curMoMainPosTotalLocMnKey = "";
        String curMoMainPosTotalLocOutKey = "";
        String curMoMainPosTotalLocOutFirstKey = "";
        String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
        mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
        logger.debug("当前工单物料：{} ，需求数量:{}", row.getString("mtrl_code"), mnQty);
        totalLocMnQty = row.getNumeric("loc_mn_qty");
        curMoFirstLocMnQty = row.getNumeric("first_loc_mn_qty");
        // Station outbound is read only when isNotControlPosType is true; otherwise it stays zero
        // and the totals start from this row's loc_mn_qty alone.
        if (isNotControlPosType()) {
            logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工位总需求数量：{}，首套：{}", row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), totalLocMnQty, curMoFirstLocMnQty);
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
        }
        logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工位出库数：{}", row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), totalLocOutQty);
        // The three totals are keyed by device, process, station and main but not by order, since
        // only current-order rows reach this method.
        curMoMainPosTotalLocMnKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code"}, "total_loc_mn_qty");
        curMoMainPosTotalLocOutKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code"}, "total_loc_out_qty");
        curMoMainPosTotalLocOutFirstKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code"}, "total_loc_out_first_qty");
        // A later row of an already handled station and main takes the stored totals, including
        // the stored first-set outbound, and skips merging.
        if (isNotControlPosType() && mainMergeResultDataRow.exists(curMoMainPosTotalLocMnKey)) {
            totalLocMnQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocMnKey);
            totalLocOutQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocOutKey);
            isExistsLoc = true;
            curMoFirstLocOutQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocOutFirstKey);
        }
        if (!isExistsLoc) {
            curMoFirstLocOutQty = totalLocOutQty;
        }
        logger.debug("当前工单主料工序工位的首套备料总出库数：{}", curMoFirstLocOutQty);
        // 主料+物料+SKU需求数与出库数
        String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
        // Quantities of merged other-order rows whose material or SKU differs from the merging row
        // are accumulated under that row's own key with the other_merge_ tag (see the loop below);
        // any already stored for this key are added to this row's figures here.
        String otherMergeMoMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "other_merge_");
        row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
        row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
        addQtyToRow(row, "main_mtrl_sku_mn_qty", getNumberOrDefaultZero(mnMtrlRelDataRow, otherMergeMoMainMtrlSkuKey));
        addQtyToRow(row, "main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMergeMoMainMtrlSkuKey));
        // 获取当前主料是否有其它可合并主料(多个)
        String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
        // Merging happens only when screenCurMoCanMergeLocList found other-order mains for this
        // order and main, and only on the first row for the station.
        if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey) && !isExistsLoc) {
            String curMoMainPosKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code"});
            // 合并工位
            if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                // The list holds other-order rows at the same device, process, station, material
                // and SKU as some current row; it is built only when isNotControlPosType is true,
                // and each other station and main is placed in at most one current station's list.
                List<DataRow> list = (List<DataRow>) curMoCanMergeDataRow.getObject(curMoMainPosKey, List.class);
                logger.debug("剩余可合并其它工单数据：{}条", list.size());
                for (DataRow otherRow : list) {
                    // 当前工单增加其它单物料需求+SKU需求
                    if (StringUtils.equals(getKey(row, new String[]{"mtrl_code", "sku_code"}), getKey(otherRow, new String[]{"mtrl_code", "sku_code"}))) {
                        String moMainMtrlSkuKeyForOther = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                        addQtyToRow(row, "main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
                        addQtyToRow(row, "main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));
                    } else {
                        // 记录增加物料+SKU数据的主料，其它工单物料+SKU总数
                        String otherMoMainMtrlSkuKeyForOther = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                        addQtyToRow(mnMtrlRelDataRow, otherMergeMoMainMtrlSkuKey, getNumberOrDefaultZero(mnMtrlRelDataRow, otherMoMainMtrlSkuKeyForOther));
                        addQtyToRow(moMtrlOutRelDataRow, otherMergeMoMainMtrlSkuKey, getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMainMtrlSkuKeyForOther));
                    }
                    // Other-order station demand is added whether or not isNotControlPosType
                    // holds; outbound and shared-material outbound only when it does.
                    BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
                    totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);
                    if (isNotControlPosType()) {
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工位总需求数量：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"), otherRow.getString("wp_code"), otherRow.getString("wu_code"), totalLocMnQtyForOther);
                        String locMainOutQtyKey = getKey(otherRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                        BigDecimal locMainOutQtyFotOther = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
                        totalLocOutQty = NumberUtils.add(locMainOutQtyFotOther, totalLocOutQty);
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工位出库数：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"), otherRow.getString("wp_code"), otherRow.getString("wu_code"), locMainOutQtyFotOther);
                        // 首套备料：共用料列表
                        String commonListOtherMoMainPosKey = getKey(otherRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "common_list");
                        // The common list for the other order's station and main holds every
                        // other-order row there that shares device, process, station, material and
                        // SKU with a current row; each one's material outbound adds to the
                        // first-set outbound.
                        List<DataRow> commonList = new ArrayList<>();
                        if (curMoCanMergeDataRow.exists(commonListOtherMoMainPosKey)) {
                            commonList = (List<DataRow>) curMoCanMergeDataRow.getObject(commonListOtherMoMainPosKey, List.class);
                        }
                        // 查询可合并的出库数
                        if (!commonList.isEmpty()) {
                            for (DataRow commonOtherRow : commonList) {
                                String locMtrlOutQtyKey = getKey(commonOtherRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
                                BigDecimal thisMtrlCanMergeQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutQtyKey);
                                logger.debug("合并工单：{}，主料：{}，共用料物料：{}，设备：{}，工序：{}，工位：{}，出库数：{}，首套备料总出库数：{}+{} = {}", commonOtherRow.getString("mn_code"), commonOtherRow.getString("main_code"), commonOtherRow.getString("mtrl_code"), commonOtherRow.getString("dev_code"), commonOtherRow.getString("wp_code"), commonOtherRow.getString("wu_code"), thisMtrlCanMergeQty, curMoFirstLocOutQty, thisMtrlCanMergeQty, NumberUtils.add(curMoFirstLocOutQty, thisMtrlCanMergeQty));
                                curMoFirstLocOutQty = NumberUtils.add(thisMtrlCanMergeQty, curMoFirstLocOutQty);
                            }
                        }
                    }
                }
                // Removing the list means a later current row with the same key, such as another
                // material of the same main, cannot merge the same other-order rows again.
                curMoCanMergeDataRow.remove(curMoMainPosKey);
            }
        }
        // Totals are stored before the drop check below, so even when this row is dropped, later
        // rows for the station and main reuse its merged totals. For example, with
        // isNotControlPosType true, first_loc_mn_qty 10, own station outbound 4 and 7 from one
        // merged shared-material row give first-set outbound 11, and the row is dropped since 11
        // >= 10.
        if (!isExistsLoc && StringUtils.isNotBlank(curMoMainPosTotalLocMnKey)) {
            isExistsLoc = true;
            // 合并模式：记录当前工序工位总需求数量、出库数量、首套出库数量
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocMnKey, totalLocMnQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutKey, totalLocOutQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutFirstKey, curMoFirstLocOutQty);
        }
        // 验证出库数是否已满足首套需求
        if (NumberUtils.greaterEqual(curMoFirstLocOutQty, curMoFirstLocMnQty)) {
            logger.debug("删除：工序工位出库数（{}）>=首套工序工位需求数（{}） ,data:{}", curMoFirstLocOutQty, curMoFirstLocMnQty, CoreUtils.objectToJson(row));
            return false;
        }
        // 批次、仓库
        row.setNumeric("first_loc_mn_qty", curMoFirstLocMnQty);
        // Kept rows get fresh lot, warehouse and position sequence values: the warehouse from the
        // order/material map when an entry exists, the other two left null.
        row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
        String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
        if (storelocCodeDataRow.exists(storelocKey)) {
            row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
        }
        row.setNumeric("mn_qty", mnQty);
        // total_loc_mn_qty and total_loc_out_qty include merged other-order quantities, while
        // mn_qty is this order's own material demand.
        row.setNumeric("total_loc_mn_qty", totalLocMnQty);
        row.setNumeric("total_loc_out_qty", totalLocOutQty);

        if (!isExistsLoc && StringUtils.isNotBlank(curMoMainPosTotalLocMnKey)) {
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocMnKey, totalLocMnQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutKey, totalLocOutQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutFirstKey, curMoFirstLocOutQty);
        }
        // 主料工单总需求
        String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
        // A merged main demand under the merge_tn_qty_s tag takes precedence over the order's
        // plain main demand when it exists.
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
     * Merge rule with point counting: other-order candidates are listed by material and SKU and
     * merge only when device, process and station also match. Matched rows leave the shared
     * candidate list, so each other-order row merges into at most one current row. The drop check
     * compares outbound with the full merged station demand when show_all is y, otherwise with
     * this row's own first-set demand.
     */
    private boolean getResultForMergeAndIsPointMtrlNeed(DataRow params, DataRowImpl row, DataRow storelocCodeDataRow, DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow) {
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        BigDecimal mnQty = BigDecimal.ZERO;
        BigDecimal totalLocMnQty = BigDecimal.ZERO; // 当前单，当前工位需求总数量
        BigDecimal curMoFirstLocMnQty = BigDecimal.ZERO; // 当前单，当前工位需求总数量首套
        BigDecimal totalLocOutQty = BigDecimal.ZERO; // 当前单，当前工位出库数

        String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
        mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
        logger.debug("当前工单物料：{} ，需求数量:{}", row.getString("mtrl_code"), mnQty);
        totalLocMnQty = row.getNumeric("loc_mn_qty");
        curMoFirstLocMnQty = row.getNumeric("first_loc_mn_qty");
        if (isNotControlPosType()) {
            logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工位总需求数量：{}，首套：{}", row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), totalLocMnQty, curMoFirstLocMnQty);
            // 获取当前工序工位已备主料+点料数量
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
        }
        String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
        // The material/SKU demand and outbound figures are set even on rows dropped below.
        row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
        row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));

        logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工位出库数：{}", row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), totalLocOutQty);
        // 获取其它工单可合并的物料+SKU排位
        String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
        // Candidates exist only for material/SKU pairs that screenOtherMoCanMergeLocList listed,
        // and the lists shrink as current rows take their matches.
        if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
            List<DataRow> otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
            logger.debug("mtrlSkuMergeKey:{},剩余可合并其它工单数据：{}条", mtrlSkuMergeKey, otherMoMtrlSkuLocList.size());
            List<DataRow> subMoMtrlSkuLocList = new ArrayList<>();
            for (DataRow otherRow : otherMoMtrlSkuLocList) {
                // The five compared fields leave out order and main, so another order's row under
                // a different main can still merge.
                boolean isMerge = getKey(row, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code", "sku_code"})
                        .equals(getKey(otherRow, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code", "sku_code"}));
                if (isMerge) {
                    BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
                    // Station demand and outbound of the other row are added only when
                    // isNotControlPosType is true, while its material/SKU figures are always
                    // added.
                    if (isNotControlPosType()) {
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工位总需求数量：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"), otherRow.getString("wp_code"), otherRow.getString("wu_code"), totalLocMnQtyForOther);
                        totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);
                        // 获取其它工序工位已备主料+点料数量
                        String locMainOutQtyKey = getKey(otherRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                        BigDecimal locMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
                        totalLocOutQty = NumberUtils.add(locMainOutQtyForOther, totalLocOutQty);
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工位出库数：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"), otherRow.getString("wp_code"), otherRow.getString("wu_code"), locMainOutQtyForOther);
                    }
                    // 当前工单增加其它单物料+SKU需求数与出库数
                    String moMainMtrlSkuKeyForOther = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                    addQtyToRow(row, "main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
                    addQtyToRow(row, "main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));
                } else {
                    subMoMtrlSkuLocList.add(otherRow);
                }
            }
            // The unmatched remainder replaces the list, so the next current row with this
            // material and SKU sees only rows not yet merged.
            otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, subMoMtrlSkuLocList);
            logger.debug("剩余可合并其它工单数据：{}条", subMoMtrlSkuLocList.size());
        }
        // 验证出库数是否已满足需求
        if (isShowAllOneMp(params)) { // 显示所有工单数据，不限制首套
            // Show-all mode measures against the whole station demand including merged rows; for
            // example demand 30 and outbound 25 keep the row.
            if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                return false;
            }
        } else {
            // Otherwise merged outbound is compared with this row's own first-set demand:
            // first_loc_mn_qty 10, own outbound 3 and merged outbound 8 give 11 >= 10, so the row
            // is dropped.
            if (NumberUtils.greaterEqual(totalLocOutQty, curMoFirstLocMnQty)) {
                logger.debug("删除：工序工位出库数（{}）>=首套工序工位需求数（{}） ,data:{}", totalLocOutQty, curMoFirstLocMnQty, CoreUtils.objectToJson(row));
                return false;
            }
        }
        // 批次、仓库
        row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
        String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
        if (storelocCodeDataRow.exists(storelocKey)) {
            row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
        }
        row.setNumeric("mn_qty", mnQty);
        row.setNumeric("total_loc_mn_qty", totalLocMnQty);
        row.setNumeric("total_loc_out_qty", totalLocOutQty);
        // 主料工单总需求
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
     * Rule for current-order rows not marked for merging. Only when isNotControlPosType is true is
     * station outbound read, and the row is dropped once it reaches first_loc_mn_qty; otherwise
     * the row is always kept with total_loc_out_qty zero. For example, first_loc_mn_qty 6 with
     * outbound 6 drops the row, outbound 5 keeps it.
     */
    private boolean getResultForNotMerge(DataRow params, DataRowImpl row, DataRow storelocCodeDataRow, DataRow mainMergeResultDataRow) {
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        BigDecimal mnQty = BigDecimal.ZERO;
        BigDecimal totalLocMnQty = BigDecimal.ZERO; // 当前单，当前工位需求总数量
        BigDecimal totalFirstLocMnQty = BigDecimal.ZERO; // 当前单，当前工位需求总数量首套
        BigDecimal totalLocOutQty = BigDecimal.ZERO; // 当前单，当前工位出库数

        String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
        mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
        logger.debug("当前工单物料：{} ，需求数量:{}", row.getString("mtrl_code"), mnQty);
        totalFirstLocMnQty = row.getNumeric("first_loc_mn_qty");
        if (isNotControlPosType()) {
            // 获取当前工序工位已备主料+点料数量
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
            if (NumberUtils.greaterEqual(totalLocOutQty, totalFirstLocMnQty)) {
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", totalLocOutQty, totalFirstLocMnQty, CoreUtils.objectToJson(row));
                return false;
            }
        }
        // total_loc_mn_qty reports loc_mn_qty, which outside show-all mode comes from the show-all
        // pass rather than the first-set share.
        totalLocMnQty = row.getNumeric("loc_mn_qty");
        row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
        String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
        if (storelocCodeDataRow.exists(storelocKey)) {
            row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
        }
        row.setNumeric("mn_qty", mnQty);
        row.setNumeric("total_loc_mn_qty", totalLocMnQty);
        row.setNumeric("total_loc_out_qty", totalLocOutQty);
        // 主料工单总需求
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
     * Marks current-order rows that may merge and gathers, per current station and main, the
     * other-order rows to merge with. A row is marked after passing the same exclusions used for
     * other orders: rework SKU, the not_merge flag, PCB or auxiliary material on an order failing
     * the side check, and in point-counting mode a main with several materials or no other order
     * sharing the material and SKU. In non-counting mode a row is marked even when no other order
     * shares its material and SKU.
     */
    private void screenCurMoCanMergeLocList(DataRow params, List<DataRowImpl> curMoLocList, DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow) {
        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);// 是否进行点料
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params); // 物料需求关系
        // mpwork_sku_row must already be in params before this runs.
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        // existsMergeRow is shared by all current rows, so each other order's station and main is
        // put into a merge list at most once in the whole call.
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
        logger.debug("当前工单过滤可合并数据，start.");
        for (DataRowImpl row : curMoLocList) {
            // 排除前加工SKU
            String reworkSkuKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.existsAndNotEmpty(reworkSkuKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }
            // 需求表用于标识主料不合并的数据
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            // A y under the not_merge tag for the row's order and main keeps every material of
            // that main out of merging.
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            // 物料特殊分类为【PCB】、【辅材】但工单生产板面非【整体】的不合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                // mtrl_spcl 4 and 5 are the PCB and auxiliary classes named in the log text; they
                // merge only when isEqualsBomSide holds for side 0.
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            if (isPointMtrlNeed) {
                // mtrl_grp lists the materials under this order's main; more than one means main
                // and substitute materials, which are not merged.
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) { // 存在主替料关系数据的，不合并
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
                // 物料+SKU忽略工序工位合并；
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                // Only material and SKU must match here; device, process and station are compared
                // later in getResultForMergeAndIsPointMtrlNeed.
                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
            } else {
                // The main tag maps a material/SKU to every other order/main key having it, as
                // built by screenOtherMoCanMergeLocList.
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    for (String moMainStr : moMainList) {
                        // The cur_mo_merge list for this order and main collects each such other
                        // order/main once; its presence later enables merging in
                        // getResultForMergeAndNotPointMtrlNeed.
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

                        // The row list under the other order/main key is present here, since
                        // screenOtherMoCanMergeLocList writes it together with the main-tag entry.
                        List<DataRow> otherMoLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(moMainStr, List.class);
                        for (DataRow otherMoLocRow : otherMoLocList) {
                            // 如果是不控制工位类型：其它单共用数据放入通用数据列表中：设备+工序+工位+物料+SKU 一致
                            if (isNotControlPosType()) {
                                // Only rows at the same device, process, station, material and SKU
                                // are gathered, and only when isNotControlPosType is true.
                                String curMoKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code", "sku_code"});
                                String otherMoKey = getKey(otherMoLocRow, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code", "sku_code"});
                                if (curMoKey.equals(otherMoKey)) {
                                    String otherMoMainPosKey = getKey(otherMoLocRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                                    // The first current station and main to claim an other station
                                    // and main gets it in its merge list; later claims are
                                    // skipped.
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
                                    // 首套备料：共用料列表
                                    String commonListOtherMoMainPosKey = getKey(otherMoLocRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "common_list");
                                    // The common list is appended on every match, without the
                                    // once-only check, and feeds the first-set outbound sum.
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
            // Reached only when no exclusion above has skipped the row.
            curMoCanMergeDataRow.setString(row.getString("mtrlloc_id"), "y");
        }
        logger.debug("当前工单过滤可合并数据，end.");
    }

    /**
     * Screens other-order rows for merging and indexes them. Point counting indexes rows by
     * material and SKU; otherwise by order and main, with a main-tag entry per material/SKU
     * listing the order/main keys. Each row that passes the exclusions may also claim its
     * device/process/station/material slot in the outbound data.
     */
    private void screenOtherMoCanMergeLocList(DataRow params, List<DataRowImpl> otherMoLocList, DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {
        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);// 是否进行点料
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params); // 物料需求关系
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);// 物料出库关系
        // mpwork_sku_row must already be in params before this runs.
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        logger.debug("其它工单过滤可合并数据，start.");

        otherMoLocList.stream().forEach(row -> {
            // 排除前加工SKU
            String reworkSkuKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.existsAndNotEmpty(reworkSkuKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }
            // 需求表用于标识主料不合并的数据
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            // 物料特殊分类为【PCB】、【辅材】但工单生产板面非【整体】的不合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            // Point counting keeps one flat candidate list per material and SKU across all other
            // orders.
            if (isPointMtrlNeed) {
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) { // 存在主替料关系数据的，不合并
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }
                // 物料+SKU忽略工序工位合并；
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                // The mark lets screenCurMoCanMergeLocList see that some other order has this
                // material and SKU.
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");
                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuLocList);
            } else {
                // Non-counting mode keeps two indexes: material/SKU to distinct order/main keys,
                // and order/main to its rows.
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
            // 如果其它工单已备料，统一计算合并数量，这里需要标识其它数据已备料或上料或待转
            String locMainOutMoCodeKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code"}, "mpout");
            // The order is recorded only when the slot is still empty and the order has a
            // non-empty mp_or_online value for its station and main, so with several such orders
            // the first one seen wins; calcResultShowOrHideForMoGrp drops current rows at a slot
            // held by another order.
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
     * Splits location rows into current-order and other-order lists, dropping rows with a
     * management type outside getCompareMgType, PCB or auxiliary material the order may not
     * prepare, and mtrl_spcl 2 or 3. A current-order station and main is dropped whole when any of
     * its materials there appears in other_mo_mp_data; marking must finish before filtering, since
     * the marking material can come after other rows of that main.
     */
    private void groupByMoMtrllocList(DataRow params, List<DataRowImpl> moMtrllocDtList, List<DataRowImpl> curMoLocList, List<DataRowImpl> otherMoLocList) {
        // other_mo_mp_data must be in params; main/station marks are written into that same row.
        DataRow otherMoMpDataRow = params.getObject("other_mo_mp_data", DataRow.class);
        List<DataRowImpl> curMoAllLocList = new ArrayList<>();
        moMtrllocDtList.forEach(row -> {
            boolean isPcbCanMp = this.isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = this.isAuxCanMpForMo(params, row.getString("mo_code"));
            List<Integer> mgTypeArry = getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) { // 筛选物料管理方式
                logger.debug("删除：物料管理方式为：{},data:{}", this.columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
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
            if (3 != row.getInt("mtrl_spcl")
                    && 2 != row.getInt("mtrl_spcl")) {
                // Rows are split by exact equality of their order code with params mo_code.
                if (row.getString("mo_code").equals(params.getString("mo_code"))) {
                    curMoAllLocList.add(row);
                    // A current-order material with an other_mo_mp_data entry for its device,
                    // process and station marks its main at that station, which hides all of that
                    // main's rows there below.
                    String otherMoMpKey = getKey(row, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code"});
                    if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpKey)) {
                        String otherMoMpMainKey = getKey(row, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
                        otherMoMpDataRow.setString(otherMoMpMainKey, "y");
                    }
                } else {
                    otherMoLocList.add(row);
                }
            } else {
                logger.debug("删除：不能备料{},data:{}", this.columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
            }
        });
        List<DataRowImpl> newCurMoLocList = curMoAllLocList.stream().filter(row -> {
            String otherMoMpMainKey = getKey(row, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
            if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpMainKey)) {
                logger.debug("删除：其它工单转入数据,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            return true;
        }).collect(Collectors.toList());
        // Adds to the caller's list instead of returning a new one; otherMoLocList is filled
        // directly in the loop above.
        curMoLocList.addAll(newCurMoLocList);
    }

    /**
     * Non-group show/hide: keeps rows of permitted material types whose station outbound for their
     * main is still below first_loc_mn_qty, and fills the display quantities. Unlike the group
     * version, the transfer marking runs over every row before any filter, so a row later dropped
     * for its material type can still hide the other rows of its main at that station.
     */
    private List<DataRowImpl> calcResultShowOrHide(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params); // 重新计算后物料需求关系
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params); // 物料出库记录
        // other_mo_mp_data must be in params; this method writes main/station marks into it.
        DataRow otherMoMpDataRow = params.getObject("other_mo_mp_data", DataRow.class);
        // 标识其它工单已备料或上料或待转的工位
        moMtrllocDtList.forEach(row -> {
            String otherMoMpKey = getKey(row, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code"});
            if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpKey)) {
                String otherMoMpMainKey = getKey(row, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
                otherMoMpDataRow.setString(otherMoMpMainKey, "y");
            }
        });
        List<DataRowImpl> result = moMtrllocDtList.stream().filter(row -> {
            List<Integer> mgTypeArry = getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) { // 筛选物料管理方式
                logger.debug("删除：物料管理方式为：{},data:{}", this.columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }
            boolean isPcbCanMp = this.isPcbCanMpForMo(params, row.getString("mo_code"));
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            boolean isAuxCanMp = this.isAuxCanMpForMo(params, row.getString("mo_code"));
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (3 == row.getInt("mtrl_spcl")
                    || 2 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", this.columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            } else {
                // Rows whose main at this station was marked in the pass above are dropped, logged
                // as transferred from another order.
                String otherMoMpKey = getKey(row, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
                if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpKey)) {
                    logger.debug("删除：其它工单转入数据,data:{}", CoreUtils.objectToJson(row));
                    return false;
                }
                // This check runs regardless of isNotControlPosType. For example, first_loc_mn_qty
                // 5 with outbound 2 keeps the row and reports 2 as total_loc_out_qty; outbound 5
                // drops it.
                BigDecimal totalLocMnQty = row.getNumeric("first_loc_mn_qty");
                BigDecimal totalLocOutQty = BigDecimal.ZERO;
                String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
                totalLocOutQty = locMainOutQty;
                if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                    logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                    return false;
                }
                // 批次、仓库
                row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
                String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
                if (storelocCodeDataRow.exists(storelocKey)) {
                    row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
                }
                // mn_qty and total_mn_qty come from the order/main/material tn_qty key and the
                // plain order/main key; no merged tag is consulted here.
                String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
                row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
                String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
                row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
                row.setNumeric("total_loc_out_qty", totalLocOutQty);

                String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
                row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
                return true;
            }
        }).collect(Collectors.toList());
        return result;
    }

    /**
     * Spreads each main's capped demand over processes by dosage, then each process's first-set
     * demand over its stations by capacity, and writes loc_mn_qty and first_loc_mn_qty onto every
     * row. Relies on the row order from getAllMoMtrllocDt (order, process, main, station): the
     * last process and the last station of each main take the remainder.
     */
    private void calcMoMtrllocRelationQty(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow oldLocMnQtyDataRow, DataRow stdCyRow) {
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params); // 重新计算后物料需求关系
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        // allotRow tracks, per order and main, the demand and dosage already given to earlier
        // processes, plus first-seen markers.
        DataRow allotRow = CaseSensitiveDataRowImpl.create();// 分配数据
        boolean isShowAllOneMp = isShowAllOneMp(params);
        // wpMnQtyRow holds per order/process/main the allotted demand, the uncapped demand under
        // the old tag, the station count and the summed station capacity.
        DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();// 工序需求数
        moMtrllocDtList.forEach(row -> {
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "exist");
            String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"});
            String wpMnQtyRowOldKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "old");

            String locMainWpMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "wpexist");
            // Each station of a process and main counts once toward the station count and capacity
            // sum, however many materials it has.
            if (allotRow.notExists(locMainWpMnExistsKey)) {
                allotRow.setString(locMainWpMnExistsKey, "y");
                // 工序工位数量
                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "count");
                addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                // 工序产能
                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "stdcy");
                addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, getStdcyForWuCode(row, stdCyRow));
            }
            // Demand is allotted once per order, process and main, on its first row.
            if (allotRow.notExists(locMainMnExistsKey)) {
                allotRow.setString(locMainMnExistsKey, "y");
                // 工序主料当前剩余可派工数
                String moMainQtyTruthKey = getKey(row, new String[]{"mo_code", "main_code"}, "truth");
                String moMainQtyOldKey = getKey(row, new String[]{"mo_code", "main_code"}, "old");
                // truth and old are the capped and uncapped main demand stored by
                // calcMnMtrlRelationQty, which must have run first.
                BigDecimal moMainQty = mnMtrlRelDataRow.getNumeric(moMainQtyTruthKey);
                BigDecimal moMainOldQty = mnMtrlRelDataRow.getNumeric(moMainQtyOldKey);
                BigDecimal curDosage = row.getNumeric("dosage");
                String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                // Total main dosage summed in screenMnMtrlAndMtrllocDtList, once per process.
                BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);// 主料总用量
                String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
                BigDecimal allotMoMainMnOldQty = getNumberOrDefaultZero(allotRow, moMainQtyOldKey);
                BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
                BigDecimal thisMoWpMnQty = BigDecimal.ZERO;
                BigDecimal thisMoWpMnOldQty = BigDecimal.ZERO;

                // When the dosage not yet allotted is no more than this process's, it is the last
                // process and takes the remaining demand. For example, demand 100 with dosage 2 at
                // process 10 and 3 at process 20: process 10 gets 100*2/5 = 40, then 3 left <= 3,
                // so process 20 gets 100-40 = 60.
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) { // 剩余主料用量<=当前用量：分配剩余需求
                    thisMoWpMnQty = NumberUtils.subtract(moMainQty, allotMoMainMnQty);
                    // In integer mode the last process gets at least 1 even if nothing remains.
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        thisMoWpMnQty = thisMoWpMnQty.max(BigDecimal.ONE);
                    }
                    logger.debug("工序主料需求=主料需求-已分配需求： {}={}-{}", thisMoWpMnQty, moMainQty, allotMoMainMnQty);
                    thisMoWpMnOldQty = NumberUtils.subtract(moMainOldQty, allotMoMainMnOldQty);
                } else {// 按用量比例分配
                    // Earlier processes take a dosage share of both the capped and uncapped
                    // demand; integer mode rounds both down, the capped one after raising it to at
                    // least 1.
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    thisMoWpMnQty = curAllotQty;
                    logger.debug("工序主料需求=主料需求*用量/主料总用量 (向下取整)： {}={}*{}/{}", curAllotQty, moMainQty, curDosage, mainDosage);
                    BigDecimal curAllotOldQty = NumberUtils.divide(NumberUtils.multiply(moMainOldQty, curDosage), mainDosage);
                    thisMoWpMnOldQty = curAllotOldQty;
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        thisMoWpMnQty = getIntegerQtyDown(curAllotQty.max(BigDecimal.ONE));
                        thisMoWpMnOldQty = getIntegerQtyDown(curAllotOldQty);
                    }
                }
                logger.debug("---------工单：{}，主料：{}，工序：{}，thisMoWpMnQty:{}，thisMoWpMnOldQty：{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), thisMoWpMnQty, thisMoWpMnOldQty);
                // Stored per order, process and main for the station pass below.
                wpMnQtyRow.setNumeric(wpMnQtyRowKey, thisMoWpMnQty);
                wpMnQtyRow.setNumeric(wpMnQtyRowOldKey, thisMoWpMnOldQty);
                addQtyToRow(allotRow, moMainQtyKey, thisMoWpMnQty);
                addQtyToRow(allotRow, moMainQtyOldKey, thisMoWpMnOldQty);
                addQtyToRow(allotRow, moMainDosageKey, curDosage);
            }
        });
        // Second pass: splits each process's first-set demand over its stations, once per order,
        // device, process, station and main.
        DataRow allotWuRow = CaseSensitiveDataRowImpl.create();// 工位分配数据
        moMtrllocDtList.forEach(row -> {
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "exist");
            if (allotWuRow.notExists(locMainMnExistsKey)) {
                allotWuRow.setString(locMainMnExistsKey, "y");
                // 工序工位主料当前剩余可派工数
                String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"});
                String wpMnQtyRowOldKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "old");
                BigDecimal wpMnQty = getNumberOrDefaultZero(wpMnQtyRow, wpMnQtyRowKey);
                BigDecimal wpMnOldQty = getNumberOrDefaultZero(wpMnQtyRow, wpMnQtyRowOldKey);

                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "count");
                // A missing station count or capacity defaults to 1.
                BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                // First-set process demand is its allotted demand times its station count, capped
                // by the process's uncapped demand. For example, 40 with 2 stations and uncapped
                // 70 gives min(80, 70) = 70.
                BigDecimal firstWpTruthMnQty = NumberUtils.multiply(wpMnQty, wpWuCodeCount); // 工序主料首套需求 = （工序主料当前剩余可派工数*工序工位数）
                BigDecimal finalFirstWpTruthMnQty = firstWpTruthMnQty.min(wpMnOldQty);
                // 工序产能
                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "stdcy");
                BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);
                // 当前工位产能
                BigDecimal curWuCodeStdcy = getStdcyForWuCode(row, stdCyRow);
                // 工序工位主料已分配需求数、已分配工位数
                BigDecimal allotWuCodeMnQty = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);
                BigDecimal allotWuCodeCount = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);
                BigDecimal curAllotQty = BigDecimal.ZERO;
                // The last station of the process takes what is left; earlier ones take a capacity
                // share. Continuing the example, capacities 30 and 20 (sum 50) give 70*30/50 = 42,
                // then 70-42 = 28.
                if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))) {
                    // 当前计算工位是最后一个工位
                    curAllotQty = NumberUtils.subtract(finalFirstWpTruthMnQty, allotWuCodeMnQty);
                    logger.debug("工序工位主料需求=主料需求-已分配需求： {}={}-{}", curAllotQty, finalFirstWpTruthMnQty, allotWuCodeMnQty);
                } else {
                    // 工序工位主料需求=工序主料首套需求*工位产能/工序总产能
                    curAllotQty = NumberUtils.divide(NumberUtils.multiply(finalFirstWpTruthMnQty, curWuCodeStdcy), wpCodeStdcy);
                    logger.debug("工序工位主料需求=工序主料首套需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", curAllotQty, finalFirstWpTruthMnQty, curWuCodeStdcy, wpCodeStdcy);
                    // 按主料整数计算时，向下取整
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        curAllotQty = getIntegerQtyDown(curAllotQty);
                    }
                }
                // Both fields take the station share first; the first-set value is added to the
                // relation data under the first tag before loc_mn_qty may be replaced.
                row.setNumeric("loc_mn_qty", curAllotQty);
                row.setNumeric("first_loc_mn_qty", row.getNumeric("loc_mn_qty"));
                String firstLocMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "first");
                logger.debug("---------首套工序工位需求数：key :{}, 数量：{}", firstLocMainMnQtyKey, row.getNumeric("first_loc_mn_qty"));
                addQtyToRow(moMtrllocRelDataRow, firstLocMainMnQtyKey, row.getNumeric("first_loc_mn_qty"));
                // 获取所有需求数
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                // Outside show-all mode loc_mn_qty is replaced with the station's figure from the
                // show-all pass, read by order, device, process, station and main.
                if (!isShowAllOneMp) {
                    row.setNumeric("loc_mn_qty", oldLocMnQtyDataRow.getNumeric(locMainMnQtyKey));
                    logger.debug("---------主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), row.getNumeric("loc_mn_qty"));
                }
                // The plain station key accumulates loc_mn_qty; in show-all mode this is the
                // figure getOldLocMnQtyDataRowForShowAllOneMp hands to the normal pass.
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
                // 记录工序工位主料已分派需求数
                addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
            }

        });
        // Third pass: every row, including other materials of the same station and main that were
        // skipped above, takes the station figures from the relation data; in show-all mode
        // first-set equals the full value.
        moMtrllocDtList.forEach(row -> {
            String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            row.setNumeric("loc_mn_qty", moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));

            String firstLocMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "first");
            row.setNumeric("first_loc_mn_qty", moMtrllocRelDataRow.getNumeric(firstLocMainMnQtyKey));
            if (isShowAllOneMp) {
                row.setNumeric("first_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            }
            logger.debug("----赋值所有排位表数据-----主料：{}，工序：{}，工位:{} - loc_mn_qty:{} - first_loc_mn_qty：{}", row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), row.getNumeric("loc_mn_qty"), row.getNumeric("first_loc_mn_qty"));
        });
    }

    /**
     * Caps each demand row's main demand by standard capacity and splits the capped figure over
     * the main's materials and SKUs in row order. Stores the capped main demand under the truth
     * tag, the uncapped one under the old tag, and each material/SKU share under the truth tag of
     * its four-part key.
     */
    private void calcMnMtrlRelationQty(DataRow params, List<DataRow> moMnMtrlDtList, DataRow stdCyRow) {
        // The strategy value wmsp0014 multiplies the capacity demand below.
        BigDecimal wmsp0014 = this.wmsStrategyService.getPhasePrmFirstMpTimesStrategy(params, null, null);
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params); // 重新计算后物料主料需求关系
        DataRow allotRow = CaseSensitiveDataRowImpl.create();// 分配数据
        moMnMtrlDtList.forEach(row -> {
            // 保存主料用量
            String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            // Every row of a main takes the main's dosage recorded by screenMnMtrlAndMtrllocDtList
            // in place of its own.
            BigDecimal mainDosage = mnMtrlRelDataRow.getNumeric(moMainDosageKey);
            row.setNumeric("dosage", mainDosage);
            //  主料标准产能需求 = 标准产能*备料时间倍数*主料用量/60
            BigDecimal stdCyTnQtys = NumberUtils.divide(NumberUtils.multiply(stdCyRow.getNumeric(row.getString("mo_code")), wmsp0014, mainDosage), 60);
            // 获取主料物料需求剩余
            String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
            BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
            // Capacity demand is the order's std_cy times wmsp0014 times main dosage over 60, and
            // the smaller of it and the remaining main demand is kept. For example, std_cy 120,
            // wmsp0014 0.5 and dosage 2 give 120*0.5*2/60 = 2, so remaining demand 50 is capped to
            // 2.
            BigDecimal truthTnQtys = moMainTnQtys.min(stdCyTnQtys);// 获取小值
            // show_all skips the cap and keeps the whole remaining main demand.
            if (isShowAllOneMp(params)) {
                truthTnQtys = moMainTnQtys;
            }
            row.setNumeric("old_tn_qty_s", moMainTnQtys);
            row.setNumeric("new_tn_qty_s", truthTnQtys);
            // Integer mode rounds the capped main demand up.
            if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                row.setNumeric("new_tn_qty_s", getIntegerQtyUp(truthTnQtys));
            }

            String moMainQtyTruthKey = getKey(row, new String[]{"mn_code", "main_code"}, "truth");
            // These two tags are what calcMoMtrllocRelationQty reads per order and main.
            mnMtrlRelDataRow.setNumeric(moMainQtyTruthKey, row.getNumeric("new_tn_qty_s"));
            String moMainQtyOldKey = getKey(row, new String[]{"mn_code", "main_code"}, "old");
            mnMtrlRelDataRow.setNumeric(moMainQtyOldKey, row.getNumeric("old_tn_qty_s"));
            // 获取主料+SKU物料需求剩余
            String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            BigDecimal moMainMtrlSkuQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
            //获取主料已分配数
            BigDecimal allotMoMainQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
            //判断分配后主料是否还有剩余量
            BigDecimal subAllotMoMainQty = NumberUtils.subtract(row.getNumeric("new_tn_qty_s"), allotMoMainQty);
            row.setNumeric("old_tn_qty", moMainMtrlSkuQty);
            // If what is left of the capped main demand fits within this material's remaining
            // demand, the material takes all of it, at least 1 in integer mode; otherwise it takes
            // new_tn_qty_s*old_tn_qty/old_tn_qty_s. For example, capped 20 of uncapped 50 and
            // material demand 10: 20 > 10, so 20*10/50 = 4.
            if (NumberUtils.lessEqual(subAllotMoMainQty, moMainMtrlSkuQty)) {
                row.setNumeric("new_tn_qty", subAllotMoMainQty);
                // 按主料整数计算时，至少为1
                if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                    row.setNumeric("new_tn_qty", subAllotMoMainQty.max(BigDecimal.ONE));
                }
            } else {
                BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(row.getNumeric("new_tn_qty_s"), row.getNumeric("old_tn_qty")), row.getNumeric("old_tn_qty_s"));
                row.setNumeric("new_tn_qty", curAllotQty);
                // 按主料整数计算时，向下取整
                if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                    row.setNumeric("new_tn_qty", getIntegerQtyDown(curAllotQty.max(BigDecimal.ONE))); // 对于备料数 < 1 的情况，强制进行备料
                }
            }
            // 记录主料已分配数量
            addQtyToRow(allotRow, moMainQtyKey, row.getNumeric("new_tn_qty"));
            // 记录物料需求剩余可派工数
            String moMainMtrlSkuQtyTruthKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "truth");
            mnMtrlRelDataRow.setNumeric(moMainMtrlSkuQtyTruthKey, row.getNumeric("new_tn_qty"));
        });
    }

    /**
     * Show-all mode is on only when show_all is exactly y.
     */
    private boolean isShowAllOneMp(DataRow params) {
        if ("y".equals(getStringOrDefaultBlank(params, "show_all"))) {
            return true;
        }
        return false;
    }

    /**
     * Returns standard capacities keyed by order code and, for each non-cancelled station row that
     * has one, by order, process and station. Also stores in params a bom_side_row mapping every
     * order to 0.
     */
    private DataRow getAllMoStdCyData(DataRow params) {
        StringBuilder query = new StringBuilder();
        // temp_mo, which both queries join to, is defined by the text addTempQuerySql writes
        // first.
        addTempQuerySql(params, query);
        query.append("select temp_mo.wplan_code,bs_mo_sched.mo_code,bs_mo_sched.std_cy from bs_mo_sched\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_sched.org_code and bs_mo_sched.mo_code =temp_mo.mo_code\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        DataRow stdCyRow = CaseSensitiveDataRowImpl.create();
        DataRow bomSideRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            // The order-level figure sits under the bare order code, which calcMnMtrlRelationQty
            // reads.
            stdCyRow.setNumeric(row.getString("mo_code"), row.getNumeric("std_cy"));
            bomSideRow.setObject(row.getString("mo_code"), 0); // 工单的生产板面
        });
        params.setObject("bom_side_row", bomSideRow);
        query = new StringBuilder();
        addTempQuerySql(params, query);
        query.append("select b.mo_code,b.wp_code,a.wu_code,a.std_cy\n");
        query.append("from bs_mo_sched_wp a \n");
        query.append("inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
        query.append("where a.is_cancel='n'\n");
        DataTable wuDataTable = masterDaoHelper.select(query.toString(), params);
        wuDataTable.forEach(row -> {
            String key = getKey(row, new String[]{"mo_code", "wp_code", "wu_code"});
            // Station rows with an empty std_cy are not recorded.
            if (row.existsAndNotEmpty("std_cy")) {
                stdCyRow.setNumeric(key, row.getNumeric("std_cy"));
            }
        });
        return stdCyRow;
    }

    /**
     * Loads every location row for the orders in temp_mo with material attributes and its station,
     * normalizes them, and checks that each row's station has a main-material row. Puts loc_row
     * into params, holding each main's dosage per order/main/device/process/station and a mark per
     * order/main/material/SKU. Throws when no location row exists at all.
     */
    private List<DataRowImpl> getAllMoMtrllocDt(DataRow params) {
        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);
        // The leading comma continues the WITH list started by addTempQuerySql.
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
        // This ordering fixes how calcMoMtrllocRelationQty walks processes and stations, which
        // decides who takes the remainders.
        query.append("order by bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code ,bs_mo_mtrlloc.main_code ,tmp_wu.wu_code\n");

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1207", params.getString("mo_code")));
        }
        DataRow locRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            // Rows without an active station get wu_code '-', so every station key has a value.
            if (row.notExistsOrIsEmpty("wu_code")) {
                row.setString("wu_code", "-");
            }
            row.setString("mn_code", row.getString("mo_code"));
            if ("n".equals(row.getString("is_use_sku"))) { // 物料-筛选sku 物料：不启用sku的物料，sku置空
                row.setNull("sku_code");
            }
            if (this.isMain(row)) {
                // A main row with dosage zero or below is treated as dosage 1, so the dosage
                // totals later used as divisors stay positive.
                if (NumberUtils.lessEqual(row.getNumeric("dosage"), BigDecimal.ZERO)) {
                    row.setNumeric("dosage", BigDecimal.ONE);
                }
                String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
                locRow.setNumeric(dosageMoMainKey, row.getNumeric("dosage"));
            }
        });
        List<DataRowImpl> moMtrllocDtList = new ArrayList<>();
        // Second pass, after every main dosage is known, since within an order, process, main and
        // station the main row need not come first.
        dataTable.forEach(row -> {
            String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
            // A row whose station has no row for its main is an error naming the order and
            // process.
            if (locRow.notExists(dosageMoMainKey)) {
                logger.debug("删除：排位表主料未定义,data:{}", CoreUtils.objectToJson(row));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1281", row.getString("mo_code"), row.getString("wp_code")));
            }
            String key = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            locRow.setString(key, "y");
            // Every row, main or not, takes its main's dosage at the same station.
            row.setNumeric("dosage", locRow.getNumeric(dosageMoMainKey));
            moMtrllocDtList.add(row);
        });
        // screenMnMtrlAndMtrllocDtList reads loc_row from params to drop demand rows without a
        // location.
        params.setObject("loc_row", locRow);
        return moMtrllocDtList;
    }
}
