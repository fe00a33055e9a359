/*
 * Builds the material-preparation detail table for one work order, merging demand and issued
 * quantities across the open work orders that share its mo_grp. It also supplies the LPN-scan
 * hooks that its parent class calls. getMpMnMtrlDtTableForSmtMoDiffMp drives the work. It loads
 * the work order and writes a date window (abof_date, aeof_date) into params, which every later
 * query binds, so the window must be set before any getTmp* call. It then runs separate queries
 * for positions, group demand, SKU allocations and issues. Two branches chosen by isPointMtrlNeed
 * combine these into merged demand and merged issued quantities. Finally
 * getMpMnMtrlForSmtMoDiffResultData filters and annotates the position rows, which are sorted and
 * written back into the position table.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reuses the parent's helpers (checkHelper, masterDaoHelper, messageHelper, wmsStrategyService,
 * bsService, wmsSwhDevService) and overrides its query and blind-scan hooks. Intermediate
 * DataTables are passed between methods by name through a DataRow rather than held in fields.
 */
public class BaseWmsMoMpForSmtDiffByLpnService extends BaseWmsMoMpForSmtByLpnService {


    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForSmtDiffByLpnService.class);


    /**
     * 可用标识
     */
    private static final int CAN_USE = 1;


    /**
     * Requires org_code, pl_code and mo_code, and fails through checkHelper otherwise. It works on
     * a new row filled from params, so the defaults written below do not land on the caller's row.
     * It then runs the same pipeline that getMpMnMtrlDtTable uses.
     */
    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"org_code", "pl_code", "mo_code"}, 3);

        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);

        // A missing or empty status filter becomes the string "0,1,3", joined from the integer
        // array.
        if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            tableParams.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{0, 1, 3}, ","));
        }
        //设置默认值
        this.setSelectTableThirdAttr(tableParams);
        // Runs the parent's work-order check on the prepared row before the query pipeline reads
        // it.
        this.checkStepSelectMoCode(tableParams);

        return getMpMnMtrlDtTableForSmtMoDiffMp(tableParams);

    }

    /**
     * Looks up the position rows of this work order that hold the scanned LPN's material.
     * lpn_stock_row must be present in blindParams. params is modified in place: lpn_id and
     * mtrl_code are written onto the caller's row.
     */
    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        // lpn_id is not bound by the query below but stays on params. getFinalBlindList later
        // passes params to getOneLockedQueueByLpnId.
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        StringBuilder query = new StringBuilder();
        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code  \n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("where bs_mo_mtrlloc.mo_code=:mo_code and bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // When the material has no position on this work order, an error is raised. In LPN-managed
        // mode the message includes the LPN code; otherwise it names only the material and work
        // order.
        if (dataTable.isEmpty()) {
            if (isMgTypeForLpn()) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1220",
                        lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414",
                    lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
        }

        return dataTable;
    }

    /**
     * Picks which position the scanned LPN should go to. If the LPN has a locked queue entry whose
     * ref_code equals this mo_code, a row built from the lock's main, device, sub-device and
     * position codes is appended at the end of blindList. Otherwise the row currently selected in
     * the table is looked up in blindList by device, sub-device, position, main code and material.
     * When found, that same row object is inserted at index 0 so it comes first. If nothing
     * matches, blindList is left unchanged.
     */
    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
        if (lpnLockQueue != null && lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))) {
            DataRow lockRow = DataRowImpl.create();
            lockRow.setString("mo_code", params.getString(("mo_code")));
            lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
            lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
            lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
            lockRow.setString("sub_code", lpnLockQueue.getString("sub_code"));
            lockRow.setString("pos_code", lpnLockQueue.getString("pos_code"));
            blindList.add(lockRow);
        } else {
            DataRow selMpMtrlTableRow = this.getSelectTableRow(params);
            String selectKey = getKey(selMpMtrlTableRow, new String[]{"dev_code", "sub_code",
                    "pos_code", "main_code", "mtrl_code"});
            DataRow oneRow = blindList.stream().filter(blindRow -> {
                String thisKey = getKey(blindRow, new String[]{"dev_code", "sub_code",
                        "pos_code", "main_code", "mtrl_code"});
                return StringUtils.equals(selectKey, thisKey);
            }).findAny().orElse(null);
            if (oneRow != null) {
                blindList.add(0, oneRow);
            }
        }
    }

    /**
     * Supplies defaults only when the key is absent or null, so an empty string already on params
     * is kept as is.
     */
    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 25);
        }

        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00030");
        }

    }


    /**
     * Runs the pipeline on a copy of params without the required-field check, the status default
     * or the selection step done in getMpMnMtrlDtTableForThird.
     */
    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        DataRow queryParams = DataRowImpl.create();
        queryParams.addAll(params);
        return getMpMnMtrlDtTableForSmtMoDiffMp(queryParams);
    }

    /**
     * The order of calls matters. The date window is written to params first, because every query
     * binds abof_date or aeof_date. The demand tables must exist before the issued-quantity merge,
     * which reads them.
     */
    protected DataTable getMpMnMtrlDtTableForSmtMoDiffMp(DataRow params) {

        logger.debug("excute 获取SMT类异备料列表明细method:{}  ,start.", "getMpMnMtrlDtTableForSmtMoDiffMp");
        // checkData returns the bs_mo row for the work order in params; its created_date anchors
        // the start of the window.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1);
        Date createDate = bsMoRow.getDate("created_date");
        Date currentDate = masterDaoHelper.getServerDateTime();

        // The window runs from CoreUtils.beforeOfDay applied to the work order's creation date
        // with 60, to CoreUtils.afterOfDay applied to the server time with 3. Queries on
        // bs_mo_mtrlloc, bs_mn_mtrl and bs_mn_lpn only see records inside it.
        params.setDate("abof_date", CoreUtils.beforeOfDay(createDate, 60));
        params.setDate("aeof_date", CoreUtils.afterOfDay(currentDate, 3));
        //获取母件是否定点备料
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        //获取所备子工单、当前工单备料及领料数据
        DataTable tmpMtrllocData = getTmpMtrlloc(params);
        //获取当前工单物料bom组装子件数据
        DataTable tmpMnAllData = getTmpMnAll(params);
        //获取其他子工单的作用工单，作用子件、作用Sku，是否有作用
        DataTable dsOptsData = getDsOptsData(params);
        //挂载需求物料数量，即要备的
        DataTable tmpMergeTnData = getTmpMergeTn(dsOptsData, tmpMnAllData);
        //获取其他子工单领取该工单的bom组装子件数据
        DataTable tmpTnData = getTmpTn(params, dsOptsData);
        //挂载实发数
        DataTable tmpMergeMpData = new DataTable();

        // Point mode merges issues against the demand built by getTmpMergeTn. Otherwise issues are
        // merged against getTmpTn rows. getTmpMnAll only returns rows in point mode and getTmpTn
        // only outside it, so each branch reads the demand table that is filled for that mode.
        // Without mo_grp, both branches yield an empty table.
        if (isPointMtrlNeed) {
            tmpMergeMpData = this.getTmpMergeMp(params, tmpMergeTnData, dsOptsData);
        }
        else {
            tmpMergeMpData = this.disposeTmpMergeMpData(params, tmpMergeMpData, tmpTnData, dsOptsData);
        }

        //对数据处理
        DataRow disposeParams = DataRowImpl.create();
        // These four keys are the names getMpMnMtrlForSmtMoDiffResultData reads back; renaming one
        // here silently leaves that input null.
        disposeParams.addAll(params);
        disposeParams.setObject("tmp_mtrlloc", tmpMtrllocData);
        disposeParams.setObject("tmp_merge_tn", tmpMergeTnData);
        disposeParams.setObject("tmp_merge_mp", tmpMergeMpData);
        disposeParams.setObject("tmp_tn", tmpTnData);

        // rightList holds the surviving position rows. orderByResultList, from the parent, sorts
        // them.
        Collection<DataRowImpl> rightList = getMpMnMtrlForSmtMoDiffResultData(disposeParams);
        Collection<DataRowImpl> resultList = this.orderByResultList(disposeParams, rightList);
        //以排序后的结果替换原数据
        tmpMtrllocData.clearRows();
        tmpMtrllocData.addRows(resultList);
        logger.debug("excute 获取SMT类异备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForSmtMoDiffMp");


        // Receives the windowed params and the final table just before it is returned.
        wmsGetMtrlMpTableDataApi(params, tmpMtrllocData);
        return tmpMtrllocData;
    }

    /**
     * Overrides the parent's table-source value with 4 for this subclass.
     */
    @Override
    public Integer getMtrlMpTableSrc() {
        return 4;
    }

    private List<DataRow> screenMnMtrlAndMtrllocDtList(DataRow params, DataTable mnMtrlDataTable, DataTable tmpMtrllocData) {
        return null;
    }

    /**
     * 用于处理中间结果数据
     *
     * @param disposeParams 包含所有用于处理计算的数据源数据对象
     * @return 最终结果集
     */
    protected Collection<DataRowImpl> getMpMnMtrlForSmtMoDiffResultData(DataRow disposeParams) {
        //tmp_mtrlloc           该条码组装所有需要备料、领料的工单及子件sku组合
        //tmp_merge_tn          同主料同物料子件，合并挂载母件需求用量，按需用量进行备料领料的子件，挂载需求用量
        //tmp_merge_mp          同料号同SKU，多个工单备料，合并挂载品号所有实发用量
        DataTable tmpMtrllocData = disposeParams.getObject("tmp_mtrlloc", DataTable.class);

        // Returns a row whose column names are mo_code+mtrl_code keys built by getKey, with the
        // storage location as the value. Below, each position row looks up its own key in it.
        DataRow storelocCodeDataRow = this.getMoMtrlStorelocCodeData(disposeParams);
        DataTable tmpMergeTnData = disposeParams.getObject("tmp_merge_tn", DataTable.class);
        DataTable tmpMergeMpData = disposeParams.getObject("tmp_merge_mp", DataTable.class);
        DataTable tmpTnData = disposeParams.getObject("tmp_tn", DataTable.class);

        // isMergeMo depends only on mo_grp being non-empty. Without it the merge columns keep the
        // position's own per-main sums.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(disposeParams);
        boolean isMergeMo = disposeParams.existsAndNotEmpty("mo_grp");
        boolean showUnComple = this.isShowUncomple(disposeParams);

        // The PCB and auxiliary-material availability tags are fetched once for the work order and
        // phase, and then applied to every row.
        DataRow checkParams = BsUtils.addColumnCodePrefixA(disposeParams, new String[]{"org_code", "mo_code", "phase_code"});
        DataRow pcbRow = bsService.bsGetPcbCanUseTag(checkParams);
        DataRow auxRow = bsService.bsGetAuxCanUseTag(checkParams);

        // tn_qty and tn_qty_s are declared numeric before the predicate copies needqty values into
        // them.
        tmpMtrllocData.setColumnAttribute(new ColumnAttribute("tn_qty", "n"));
        tmpMtrllocData.setColumnAttribute(new ColumnAttribute("tn_qty_s", "n"));
        String[] keyArr = new String[]{"mo_code", "main_code"};
        // subRows keeps the rows for which the predicate returns true, and the predicate also
        // rewrites each row it visits. merge_needqty and merge_mp_qty start from the position's
        // own per-main totals, needqty_s and mp_qty_s. They are replaced only when a merged row
        // matches.
        Collection<DataRowImpl> rightList = tmpMtrllocData.subRows(row -> {
            row.setNull("lotno");
            row.setObject("tn_qty", row.getObject("needqty"));
            row.setObject("tn_qty_s", row.getObject("needqty_s"));
            row.setObject("merge_needqty", row.getObject("needqty_s"));
            row.setObject("merge_mp_qty", row.getObject("mp_qty_s"));

            // mtrl_spcl 4 rows (logged as PCB) and 5 rows (logged as auxiliary material) are
            // dropped unless the matching tag equals CAN_USE. mtrl_spcl 1 rows always pass this
            // check.
            int mtrlSpcl = row.getInt("mtrl_spcl");
            boolean isPcb = 4 == mtrlSpcl;
            boolean isMa = 5 == mtrlSpcl;
            if (isPcb && CAN_USE != pcbRow.getInt("pcb_tag")) {
                logger.debug("删除：PCB物料不可用,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            if (isMa && CAN_USE != auxRow.getInt("aux_tag")) {
                logger.debug("删除：辅材物料不可用,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            // Uses the same mo_code+mtrl_code key layout as the row returned by
            // getMoMtrlStorelocCodeData. Without a match, storeloc_code stays null as selected.
            String storelocKey = getKey(row, new String[]{"mo_code", "mtrl_code"});
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }
            // With no group, the row keeps needqty_s and mp_qty_s as its merge values.
            if (!isMergeMo) {
                return true;
            }
            // Merged demand is matched on mo_code+main_code and only the first match counts. All
            // position rows belong to the current work order, so only merged rows for that work
            // order can match. In the non-point case those are the getTmpTn rows where mo_code
            // equals opt_mo, whose tn_qty_s has already been reduced there.
            if (isPointMtrlNeed) {
                //挂载合并后的需求用量
                tmpMergeTnData.stream().filter(other -> BsUtils.getKey(other, keyArr)
                        .equals(BsUtils.getKey(row, keyArr))).findFirst().ifPresent(tnRow ->
                        row.setObject("merge_needqty", tnRow.getObject("tn_qty_s"))
                );
            }
            else {
                // Example: own main demand 100 and a linked main of another work order with 60
                // that stays merged give tn_qty_s 160, so merge_needqty becomes 160.
                tmpTnData.stream().filter(other -> BsUtils.getKey(other, keyArr)
                        .equals(BsUtils.getKey(row, keyArr))).findFirst().ifPresent(tnRow ->
                        row.setObject("merge_needqty", tnRow.getObject("tn_qty_s"))
                );
            }

            //所有合并完成的领料（生成实发）
            tmpMergeMpData.stream().filter(other -> BsUtils.getKey(other, keyArr)
                    .equals(BsUtils.getKey(row, keyArr))).findFirst().ifPresent(mpRow ->
                    row.setObject("merge_mp_qty", mpRow.getObject("mp_qty"))
            );

            return true;
        });
        //未完成领取
        if (showUnComple) {
            rightList = rightList.stream().filter(row -> {
                if (isMergeMo) {
                    return NumberUtils.greater(row.getNumeric("merge_needqty"), row.getNumeric("merge_mp_qty"));
                }

                if (isPointMtrlNeed) {
                    return NumberUtils.greater(row.getNumeric("needqty"), row.getNumeric("mp_qty"));
                }
                else {
                    return NumberUtils.greater(row.getNumeric("needqty_s"), row.getNumeric("mp_qty_s"));
                }
            }).collect(Collectors.toList());
        }

        //字段为null转为0
        rightList.forEach(row -> {
            if (row.existsAndIsNull("needqty")) {
                row.setNumeric("needqty", BigDecimal.ZERO);
            }
            if (row.existsAndIsNull("mp_qty")) {
                row.setNumeric("mp_qty", BigDecimal.ZERO);
            }
            if (row.existsAndIsNull("needqty_s")) {
                row.setNumeric("needqty_s", BigDecimal.ZERO);
            }
            if (row.existsAndIsNull("mp_qty_s")) {
                row.setNumeric("mp_qty_s", BigDecimal.ZERO);
            }
            if (row.existsAndIsNull("merge_needqty")) {
                row.setNumeric("merge_needqty", BigDecimal.ZERO);
            }
            if (row.existsAndIsNull("merge_mp_qty")) {
                row.setNumeric("merge_mp_qty", BigDecimal.ZERO);
            }
        });


        return rightList;
    }


    /**
     * Builds merged demand per work order, main code and material in point mode. tmpMnAll is empty
     * outside that mode, so the result is then empty. Only rows with grp_tn_qty_s above zero
     * produce an output row. Each output row carries mp_qty 0, tn_qty_s set to the computed
     * demand, and the mo_code, mtrl_code, main_code and mo_grp of its source row.
     */
    protected DataTable getTmpMergeTn(DataTable dsOptsData, DataTable tmpMnAllData) {
        //tmp_merge_tn          同主料同物料子件，合并挂载母件需求用量，按需用量进行备料领料的子件，挂载需求用量
        String[] moMainMtrlArr = new String[]{"mo_code", "main_code", "mtrl_code"};
        Map<String, List<DataRowImpl>> dsOptsGroup = dsOptsData.stream().collect(
                Collectors.groupingBy(item -> BsUtils.getKey(item, moMainMtrlArr)));
        // The mo+mtrl pairs with positive group demand decide which other work orders' SKU
        // allocations are taken into account.
        Collection<DataRowImpl> subAlls = tmpMnAllData.subRows(row -> NumberUtils.greater(row.getNumeric("grp_tn_qty_s"), BigDecimal.ZERO));
        Set<String> subMoMtrlSet = subAlls.stream().map(item -> BsUtils.getKey(item, new String[]{"mo_code","mtrl_code"})).collect(Collectors.toSet());
        DataTable tmpMergeTnData = new DataTable();
        tmpMnAllData.forEach(row -> {
            BigDecimal atnQtys = BigDecimal.ZERO;
            BigDecimal grpTnQtys = row.getNumeric("grp_tn_qty_s");
            String moCode = row.getString("mo_code");
            String mtrlCode = row.getString("mtrl_code");
            //只合并有用量的
            if (NumberUtils.greater(grpTnQtys, BigDecimal.ZERO)) {
                //获取本工单所有子件SKU对应的其他子工单需求SKU
                String keys = BsUtils.getKey(row, moMainMtrlArr);
                // owMn holds this work order's own SKU allocations for the same main and material;
                // otMn holds allocations of the same material on other work orders that also have
                // group demand.
                List<DataRowImpl> owMn = dsOptsGroup.containsKey(keys) ? dsOptsGroup.get(keys) : new ArrayList<>();
                List<DataRowImpl> otMn = dsOptsData.stream().filter(item -> StringUtils.equals(item.getString("mtrl_code"), mtrlCode)
                        && subMoMtrlSet.contains(BsUtils.getKey(item, new String[]{"mo_code", "mtrl_code"}))
                        && !StringUtils.equals(item.getString("mo_code"), moCode)).collect(Collectors.toList());
                // With no own allocation, SKU quantities that other work orders have claimed are
                // taken off the group total. Example: grp_tn_qty_s 300 with 120 allocated
                // elsewhere gives 180.
                if (CollectionUtils.isEmpty(owMn)) {
                    BigDecimal skuMnQty = otMn.stream().map(item -> item.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    atnQtys = NumberUtils.subtract(grpTnQtys, skuMnQty);
                }
                else {
                    // With own allocations, demand is rebuilt as the others' quantities on
                    // matching SKU codes plus this row's tn_qty. Example: own SKU S1, another work
                    // order allocates 50 of S1, and own tn_qty is 100, giving 150. Each own
                    // allocation row adds its matches again.
                    for (DataRow owRow : owMn) {
                        List<DataRowImpl> otSubMn = otMn.stream().filter(item -> StringUtils.equals(item.getString("sku_code"), owRow.getString("sku_code"))).collect(Collectors.toList());
                        BigDecimal otSubMnSkuMnQty = otSubMn.stream().map(item -> item.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        atnQtys = NumberUtils.add(atnQtys, otSubMnSkuMnQty);
                    }

                    //本SKU领料量
                    atnQtys = NumberUtils.add(atnQtys, row.getNumeric("tn_qty"));
                }
                // mp_qty starts at 0 here; getTmpMergeMp overwrites it with the summed issues.
                DataRowImpl addRow = new DataRowImpl();
                addRow.setNumeric("mp_qty", BigDecimal.ZERO);
                //合并后挂载的子件需求用量
                addRow.setObject("tn_qty_s", atnQtys);
                BsUtils.setColumnCodeAndValueFromRow(addRow, row, new String[]{"mo_code", "mtrl_code", "main_code", "mo_grp"});
                tmpMergeTnData.add(addRow);
            }
        });

        return tmpMergeTnData;
    }


    /**
     * Lists SKU allocations of every open (is_over='n') work order in the group. It keeps only
     * positive quantities on SKU-managed materials. A position row with the same work order,
     * material and SKU must exist, created between the group's earliest creation date and
     * aeof_date. main_code comes from bs_mn_mtrl through seq. Quantities are summed per work
     * order, material, main code and SKU. Callers group these rows by mo_code, mtrl_code and
     * main_code, or by mo_code and main_code.
     */
    protected DataTable getDsOptsData(DataRow params) {
        //获取其他子工单的作用工单，作用子件、作用Sku
        String querySql = "with tmp_mo as (\n" +
                " select a.org_code,a.mo_code,min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
                " where a.org_code=:org_code \n" +
                " and a.is_over='n' \n" +
                " and a.mo_grp =:mo_grp \n" +
                ") \n" +
                "select a.mn_code mo_code,a.mtrl_code,d.main_code,a.sku_code,sum(a.sku_mn_qty) sku_mn_qty \n" +
                "from bs_mn_opts a \n" +
                " inner join tmp_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n" +
                " inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n" +
                " inner join bs_mn_mtrl d on a.org_code=d.org_code and a.mn_code=d.mn_code and a.seq=d.seq \n" +
                " where a.sku_mn_qty>0 \n" +
                " and c.is_use_sku='y' \n" +
                " and exists( select 1 from bs_mo_mtrlloc x where x.org_code=a.org_code and x.mo_code=a.mn_code \n" +
                " and x.mtrl_code=a.mtrl_code and x.sku_code=a.sku_code and x.created_date between b.bof_date and :aeof_date \n" +
                ") \n" +
                " group by a.mn_code,a.mtrl_code,d.main_code,a.sku_code \n";

        return masterDaoHelper.select(querySql, params);
    }

    /**
     * Non-point merge of issued quantities into one total per current work order and main code.
     * The caller's empty table is returned when there is no mo_grp.
     */
    private DataTable disposeTmpMergeMpData(DataRow params, DataTable tmpMergeMpData, DataTable tmpTnData, DataTable dsOptsData) {

        if (params.notExistsOrIsEmpty("mo_grp")) {
            return tmpMergeMpData;
        }

        // Issued quantity is lpn_init_qty minus bk_qty. It is summed per group work order,
        // material, main code and SKU, and the SKU is kept only for SKU-managed materials. Every
        // row carries opt_mo, which is the current mo_code, and only issues dated inside the
        // window count.
        String querySql = " with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp,:mo_code opt_mo, \n" +
                " min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
                " where a.org_code =:org_code \n" +
                " and a.is_over ='n' \n" +
                " and a.mo_grp =:mo_grp \n" +
                ") \n" +
                "select c.mo_grp,c.mo_code,c.opt_mo,a.mtrl_code,a.main_code, \n" +
                " case when d.is_use_sku='y' then a.sku_code else null end sku_code, \n" +
                " sum(a.lpn_init_qty-a.bk_qty) mp_qty \n" +
                " from bs_mn_lpn a \n" +
                " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n" +
                " inner join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code \n" +
                " where a.mn_out_date between c.bof_date and :aeof_date \n" +
                " group by c.mo_grp,c.mo_code,c.opt_mo,a.mtrl_code,a.main_code, \n" +
                " case when d.is_use_sku='y' then a.sku_code else null end \n";

        DataTable tmpMp = masterDaoHelper.select(querySql, params);
        // No issues in the window: the empty query result is returned, so merge_mp_qty later keeps
        // mp_qty_s.
        if (tmpMp.isEmpty()) {
            return tmpMp;
        }

        // keyArrThree lines up position by position with keyArr. It lets a getTmpTn row look up
        // the allocations of the current work order (opt_mo) under its own main code
        // (this_main_code).
        String[] keyArr = new String[]{"mo_code", "mtrl_code", "main_code"};
        String[] keyArrThree = new String[]{"opt_mo", "mtrl_code", "this_main_code"};
        List<DataRowImpl> tmpMergeMpList = new ArrayList<>(16);
        Map<String, List<DataRowImpl>> owTnGroup = dsOptsData
                .stream().collect(Collectors.groupingBy(item -> BsUtils.getKey(item, keyArr)));
        tmpMp.forEach(mpRow -> {
            String mpRowKeyVal = BsUtils.getKey(mpRow, keyArr);
            // Only issues whose work order, material and main code appear in getTmpTn count; the
            // first such row supplies the target opt_mo and this_main_code.
            DataRowImpl drMo = tmpTnData.stream().filter(item -> mpRowKeyVal.equals(BsUtils.getKey(item, keyArr))).findFirst().orElse(null);

            if (drMo == null) {
                return;
            }

            BigDecimal ampQty = BigDecimal.ZERO;
            //挂载需求数据的，作用工单对应的作用子件SKU
            List<DataRowImpl> owTn = owTnGroup.get(BsUtils.getKey(drMo, keyArrThree));
            //当前实发数据的，作用工单对应的作用子件SKU
            List<DataRowImpl> otTn = owTnGroup.get(BsUtils.getKey(mpRow, keyArr));
            // owTn holds the current work order's SKU allocations for the linked main; otTn holds
            // those of the issuing work order. An issue counts in full when neither side has an
            // allocation. It also counts when both sides have allocations sharing at least one SKU
            // code. In every other case it adds 0. The SKU of the issue row itself is not
            // compared.
            if (CollectionUtils.isEmpty(otTn) && CollectionUtils.isEmpty(owTn)) {
                //不为SKU扣料工单，合并所有实发
                ampQty = mpRow.getNumeric("mp_qty");
            }
            else if (CollectionUtils.isNotEmpty(owTn)) {
                //为SKU扣料工单，SKU存在时合并所有实发
                if (CollectionUtils.isNotEmpty(otTn)) {
                    List<String> owSkuList = owTn.stream().map(item -> item
                            .getString("sku_code")).collect(Collectors.toList());
                    boolean existSku = otTn.stream().anyMatch(item -> owSkuList.contains(item.getString("sku_code")));
                    if (existSku) {
                        ampQty = mpRow.getNumeric("mp_qty");
                    }
                }

            }

            //合并实发的子件SKU
            DataRow existMpRow = tmpMergeMpList.stream().filter(item -> BsUtils.getKey(item, new String[]{"mo_code", "main_code"})
                    .equals(BsUtils.getKey(drMo, new String[]{"opt_mo", "this_main_code"}))).findFirst().orElse(null);
            // Totals accumulate in one row per opt_mo+this_main_code. A row is created even when
            // the first amount is 0. Example: issues of 40 and 30 that both count give mp_qty 70.
            if (existMpRow != null) {
                BigDecimal newMpQty = NumberUtils.add(existMpRow.getNumeric("mp_qty"), ampQty);
                existMpRow.setObject("mp_qty", newMpQty);
            }
            else {
                DataRowImpl newMpRow = new DataRowImpl();
                newMpRow.setObject("mo_code", drMo.getObject("opt_mo"));
                newMpRow.setString("main_code", drMo.getString("this_main_code"));
                newMpRow.setObject("mp_qty", ampQty);

                tmpMergeMpList.add(newMpRow);
            }
        });

        DataTable tmpMergeMp = new DataTable();
        tmpMergeMp.addRows(tmpMergeMpList);
        return tmpMergeMp;
    }

    /**
     * Point-mode merge of issued quantities onto the merged demand rows. Issues are read with the
     * same window and grouping as in disposeTmpMergeMpData. If there are none, the query's empty
     * table is returned instead of the demand rows.
     */
    protected DataTable getTmpMergeMp(DataRow params, DataTable tmpMergeTnData, DataTable dsOptsData) {
        //tmp_merge_mp          同料号同SKU，多个工单备料，合并挂载品号所有实发用量
        String querySql = " with tmp_mo as (\n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp, min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
                " where a.org_code =:org_code \n" +
                " and a.is_over ='n' \n" +
                " and a.mo_grp =:mo_grp \n" +
                "), \n" +
                "tmp_mp as ( \n" +
                " select c.mo_grp,c.mo_code,a.mtrl_code,a.main_code, \n" +
                " case when d.is_use_sku='y' then a.sku_code else null end sku_code, \n" +
                " sum(a.lpn_init_qty-a.bk_qty) mp_qty \n" +
                " from bs_mn_lpn a \n" +
                " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n" +
                " inner join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code \n" +
                " where a.mn_out_date between c.bof_date and :aeof_date \n" +
                " group by c.mo_grp,c.mo_code,a.mtrl_code,a.main_code, \n" +
                " case when d.is_use_sku='y' then a.sku_code else null end \n" +
                ") \n" +
                "select a.*,\n" +
                " sum(mp_qty) over(partition by a.mo_code,a.main_code) mp_qty_s,\n" +
                " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                " from tmp_mp a \n";


        DataTable tmpMp = masterDaoHelper.select(querySql, params);
        if (tmpMp.isEmpty()) {
            return tmpMp;
        }

        DataTable tmpMergeMp = new DataTable();
        String[] keyArr1 = new String[]{"mo_code", "mtrl_code", "main_code"};
        String[] moMtrlKeyArr = new String[]{"mo_code", "mtrl_code"};
        // The output starts from the merged demand rows, and each row's mp_qty is then replaced.
        tmpMergeMp.mergeDataTable(tmpMergeTnData);
        Map<String, List<DataRowImpl>> owTnGroup = dsOptsData
                .stream().collect(Collectors.groupingBy(item -> BsUtils.getKey(item, keyArr1)));
        //挂载需求的子工单物料
        List<String> tnMoMtrlCodes = tmpMergeTnData.stream().map(item -> BsUtils.getKey(item, moMtrlKeyArr)).collect(Collectors.toList());
        // For each demand row, the issues of the same material are summed from every work order
        // that has merged demand for it. If the row's work order has SKU allocations, only issues
        // on those SKU codes count; otherwise only issues without a SKU count. Example: own SKU
        // S1, one work order issued 40 of S1, and another issued 30 of S1 and 20 of S2 gives 70.
        tmpMergeMp.forEach(row -> {
            String mtlrCode = row.getString("mtrl_code");
            List<DataRowImpl> owTn = new ArrayList<>();
            if (owTnGroup.containsKey(BsUtils.getKey(row, keyArr1))) {
                owTn = owTnGroup.get(BsUtils.getKey(row, keyArr1));
            }
            List<DataRowImpl> otMn = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(owTn)) {
                List<String> owTnSkuCodes = owTn.stream().map(item -> item.getString("sku_code")).collect(Collectors.toList());
                otMn = tmpMp.stream().filter(item -> StringUtils.equals(item.getString("mtrl_code"), mtlrCode)
                        && tnMoMtrlCodes.contains(BsUtils.getKey(item, moMtrlKeyArr))
                        && owTnSkuCodes.contains(item.getString("sku_code"))).collect(Collectors.toList());
            }
            else {
                otMn = tmpMp.stream().filter(item -> StringUtils.equals(item.getString("mtrl_code"), mtlrCode)
                        && tnMoMtrlCodes.contains(BsUtils.getKey(item, moMtrlKeyArr))
                        && item.notExistsOrIsEmpty("sku_code")).collect(Collectors.toList());
            }

            BigDecimal sumMpQty = otMn.stream().map(item -> item.getNumeric("mp_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            row.setNumeric("mp_qty", sumMpQty);
        });

        return tmpMergeMp;
    }

    /**
     * Returns the current work order's feeder positions in the window, each with the demand and
     * issued quantities of its material and main code. The zero merge columns and null
     * storeloc_code are placeholders filled by getMpMnMtrlForSmtMoDiffResultData.
     */
    protected DataTable getTmpMtrlloc(DataRow params) {
        //获取所备子工单、当前工单备料及领料数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("with tmp_mtrlloc as (\n");
        querySql.append(" select org_code ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,mtrl_code ,is_main ,main_code ,dosage ,sku_code ,pos_type \n");
        querySql.append(" from bs_mo_mtrlloc \n");
        querySql.append(" where org_code=:org_code \n");
        querySql.append(" and mo_code=:mo_code \n");
        querySql.append(" and created_date between :abof_date and :aeof_date \n");
        querySql.append("), \n");
        // Demand per material and main code is summed from tn_qty; needqty_s totals it across the
        // main code. Only materials that have a position are included.
        querySql.append("tmp_tn as (\n");
        querySql.append(" select a.*,sum(needqty) over(partition by main_code) needqty_s \n");
        querySql.append(" from ( \n");
        querySql.append(" select mn_code mo_code,mtrl_code,main_code,sum(tn_qty) needqty \n");
        querySql.append(" from bs_mn_mtrl x \n");
        querySql.append(" where org_code=:org_code \n");
        querySql.append(" and mn_code=:mo_code \n");
        querySql.append(" and exists(select 1 from tmp_mtrlloc y where x.mtrl_code=y.mtrl_code) \n");
        querySql.append(" and x.created_date between :abof_date and :aeof_date \n");
        querySql.append(" group by mn_code,mtrl_code,main_code \n");
        querySql.append(" ) a \n");
        querySql.append(" ), \n");
        // Issued quantity per material and main code is lpn_init_qty minus bk_qty; mp_qty_s totals
        // it across the main code.
        querySql.append("tmp_bl as ( \n");
        querySql.append(" select x1.*,sum(mp_qty) over(partition by main_code) mp_qty_s \n");
        querySql.append(" from ( \n");
        querySql.append(" select mn_code mo_code,mtrl_code,main_code,sum(lpn_init_qty-bk_qty) mp_qty \n");
        querySql.append(" from bs_mn_lpn x \n");
        querySql.append(" where org_code=:org_code and mn_code=:mo_code \n");
        querySql.append(" and exists(select 1 from tmp_mtrlloc y where x.mtrl_code=y.mtrl_code) \n");
        querySql.append(" and x.mn_out_date between :abof_date and :aeof_date \n");
        querySql.append(" group by mn_code,mtrl_code,main_code) x1 \n");
        querySql.append(") \n");
        querySql.append("select a.org_code,a.mo_code,a.sku_code,a.dev_code,a.sub_code,a.pos_code,\n");
        querySql.append(" a.mtrl_code,a.main_code,a.dosage,a.wp_code,a.pos_type, \n");
        querySql.append(" d.mtrl_name,d.mtrl_desc,f.pos_seq,b.needqty, \n");
        querySql.append(" case when c.mp_qty is null then 0 else c.mp_qty end mp_qty, \n");
        querySql.append(" b.needqty_s, \n");
        // Taking the max of mp_qty_s over main_code gives every position of a main the main's
        // issued total, even when its own material has no issue. The value is null when nothing
        // under that main was issued.
        querySql.append(" max(c.mp_qty_s) over(partition by a.main_code) mp_qty_s, \n");
        querySql.append(" 0 merge_needqty, \n");
        querySql.append(" 0 merge_mp_qty, \n");
        querySql.append(" null storeloc_code,d.mtrl_spcl \n");
        querySql.append(" from tmp_mtrlloc a \n");
        // The inner join drops positions whose material has no demand row. The left join keeps
        // positions with no issues and shows mp_qty as 0.
        querySql.append(" inner join tmp_tn b on a.main_code=b.main_code and a.mtrl_code=b.mtrl_code \n");
        querySql.append(" left join tmp_bl c on a.main_code=c.main_code and a.mtrl_code=c.mtrl_code \n");
        querySql.append(" inner join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code \n");
        querySql.append(" left join bs_dev e on a.org_code=e.org_code and a.dev_code=e.dev_code \n");
        querySql.append(" left join bs_dev_md_pos f on a.org_code=f.org_code and e.dmd_code=f.dmd_code \n");
        querySql.append(" and a.sub_code=f.sub_code and a.pos_code=f.pos_code  \n");
        querySql.append(" where a.org_code =:org_code \n");
        querySql.append(" and a.mo_code =:mo_code \n");
        // Only mtrl_spcl 1, 4 and 5 are listed, and a main with zero total demand is excluded.
        querySql.append(" and d.mtrl_spcl in (1,4,5) \n");
        querySql.append(" and b.needqty_s > 0 \n");
        // LPN-managed mode lists only materials with mg_type 1; otherwise only mg_type 2 or 3.
        if (isMgTypeForLpn()) {
            querySql.append(" and d.mg_type = 1 \n");
        }
        else {
            querySql.append(" and d.mg_type in (2, 3) \n");
        }

        // Point mode also requires the material itself to have demand, not just its main code.
        if (wmsStrategyService.isPointMtrlNeed(params)) {
            querySql.append("and b.needqty > 0 \n");
        }
        //过滤设备
        if (params.existsAndNotEmpty("dev_code")) {
            querySql.append("and a.dev_code =:dev_code \n");
        }
        //过滤子设备
        if (params.existsAndNotEmpty("sub_code")) {
            querySql.append("and a.sub_code =:sub_code \n");
        }

        return masterDaoHelper.select(querySql.toString(), params);
    }

    /**
     * Loads the material demand rows of all open work orders in the group, in point mode only;
     * otherwise it returns an empty table. tmp_prw marks mo+material pairs with a positive SKU
     * allocation, where the SKU type has sku_type_spcl 2 and a matching position exists in the
     * window. For each work order and main code, cn counts the materials with positive tn_qty.
     * not_merge and prw_tag are spread across all rows of the main.
     */
    protected DataTable getTmpMnAll(DataRow params) {
        //获取当前工单物料bom组装子件数据
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // Both conditions must hold: mo_grp is non-empty and point mode is on.
        if (!params.notExistsOrIsEmpty("mo_grp") && isPointMtrlNeed) {
            // grp_tn_qty_s is 0 in four cases. The first is spcl 4 or 5 with bom_side 1 or 2 and a
            // wplan_code, since AND binds before OR. The others are cn above 1, not_merge 'y' and
            // prw_tag 1. Otherwise it sums tn_qty of mergeable rows over the group and material.
            // Example: two work orders each needing a mergeable material at 100 and 50 both get
            // 150. mo_tn_qty_s holds the per-main sum of the non-mergeable part. Rows with tn_qty
            // 0 or less are dropped.
            String querySql = " with tmp_mo as (\n" +
                    " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp,b.bom_side,a.wplan_code, \n" +
                    " min(a.created_date) over() bof_date \n" +
                    " from bs_mo a \n" +
                    " inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                    " where a.org_code=:org_code \n" +
                    " and a.is_over='n' and a.mo_grp =:mo_grp \n" +
                    "), \n" +
                    " tmp_prw as ( \n" +
                    " select a.mn_code,a.mtrl_code \n" +
                    " from bs_mn_opts a \n" +
                    " inner join tmp_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n" +
                    " inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n" +
                    " where a.sku_mn_qty > 0 \n" +
                    " and c.is_use_sku='y' and exists(select 1  \n" +
                    " from bs_mtrl_sku_dt x \n" +
                    " inner join bs_sku_type_hd y on x.org_code=y.org_code and x.sku_type_code=y.sku_type_code and y.sku_type_spcl=2 \n" +
                    " where a.org_code=x.org_code \n" +
                    " and a.mtrl_code=x.mtrl_code \n" +
                    " and a.sku_code=x.sku_code) \n" +
                    " and exists(select 1 from bs_mo_mtrlloc x where x.org_code=a.org_code and x.mo_code=a.mn_code \n" +
                    " and x.mtrl_code=a.mtrl_code and x.sku_code=a.sku_code \n" +
                    " and x.created_date between b.bof_date and :aeof_date \n" +
                    ") \n" +
                    " group by a.mn_code,a.mtrl_code \n" +
                    "), \n" +
                    " tmp_allmn as( \n" +
                    " select c.*,a.mtrl_code,a.main_code,a.tn_qty,b.mtrl_spcl, \n" +
                    " max(a.not_merge) over(partition by a.mn_code,a.main_code) not_merge, \n" +
                    " sum(case when a.tn_qty>0 then 1 else 0 end) over(partition by a.mn_code,a.main_code) cn, \n" +
                    " max(case when d.mn_code is null then 0 else 1 end) over(partition by a.mn_code,a.main_code) prw_tag \n" +
                    " from bs_mn_mtrl a \n" +
                    " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n" +
                    " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                    " left join tmp_prw d on a.mn_code=d.mn_code and a.mtrl_code=d.mtrl_code \n" +
                    " where a.created_date between c.bof_date and :aeof_date \n" +
                    ") \n" +
                    " select a.*,\n" +
                    " case when a.mtrl_spcl in (4,5) and a.bom_side in(1,2) \n" +
                    " and a.wplan_code is not null or a.cn>1 or a.not_merge='y' or a.prw_tag=1 then 0 else \n" +
                    " sum(case when (a.mtrl_spcl=1 or a.mtrl_spcl in (4,5) and (a.bom_side=0 or a.wplan_code is null)) \n" +
                    " and a.cn=1 and a.not_merge='n' and a.prw_tag=0 \n" +
                    " then a.tn_qty else 0 end) over(partition by a.mo_grp,a.mtrl_code) end  grp_tn_qty_s, \n" +
                    " case when a.mtrl_spcl in (4,5) and a.bom_side in(1,2) and a.wplan_code is not null then a.tn_qty else \n" +
                    " sum(case when (a.mtrl_spcl=1 or a.mtrl_spcl in (4,5) and (a.bom_side=0 or a.wplan_code is null)) \n" +
                    " and a.cn=1 and a.not_merge='n' and a.prw_tag=0 \n" +
                    " then 0 else a.tn_qty end) over(partition by a.mo_code,a.main_code) end mo_tn_qty_s,\n" +
                    " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                    " from tmp_allmn a \n" +
                    " where a.tn_qty >0 \n";

            return masterDaoHelper.select(querySql, params);
        }
        else {
            return new DataTable();
        }


    }

    /**
     * Builds non-point group demand. It returns an empty table when mo_grp is missing or in point
     * mode.
     */
    private DataTable getTmpTn(DataRow params,DataTable dsOptsData){
        //获取其他子工单领取该工单的bom组装子件数据
        //按照主料分组
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        if (params.notExistsOrIsEmpty("mo_grp") || isPointMtrlNeed) {
            return new DataTable();
        }

        // tmp_tns has two parts. One part holds the current work order's own rows, with
        // this_main_code set to their own main code. The other holds rows of other work orders
        // that share a material with one of its mergeable mains, with this_main_code set to the
        // current main. For materials with spcl 1 both sides qualify. For spcl 4 or 5, both need
        // bom_side 0 or no wplan_code. prw_tag rows never link. Other work orders' rows carry
        // their main's tn_qty_s only where rw is 1, so each main counts once. The own rows'
        // tn_qty_s is the sum of rw=1 totals per opt_mo and this_main_code. Example: own main 100
        // plus a linked main of 60 gives 160.
        String querySql = " with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_grp,b.bom_side,:mo_code opt_mo,a.wplan_code, \n" +
                " min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
                " inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                " where a.org_code=:org_code \n" +
                " and a.is_over='n' \n" +
                " and a.mo_grp=:mo_grp \n" +
                "), \n" +
                " tmp_prw as ( \n" +
                " select a.mn_code ,a.mtrl_code \n" +
                " from bs_mn_opts a \n" +
                " inner join tmp_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n" +
                " inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n" +
                " where a.sku_mn_qty > 0 \n" +
                " and c.is_use_sku = 'y' \n" +
                " and exists(select 1 \n" +
                " from bs_mtrl_sku_dt x \n" +
                " inner join bs_sku_type_hd y on x.org_code=y.org_code and x.sku_type_code=y.sku_type_code and y.sku_type_spcl=2 \n" +
                " where a.org_code=x.org_code \n" +
                " and a.mtrl_code=x.mtrl_code \n" +
                " and a.sku_code=x.sku_code) \n" +
                " and exists(select 1 from bs_mo_mtrlloc x where x.org_code=a.org_code and x.mo_code=a.mn_code \n" +
                " and x.mtrl_code=a.mtrl_code and x.sku_code=a.sku_code \n" +
                " and x.created_date between b.bof_date and :aeof_date \n" +
                ") \n" +
                " group by a.mn_code,a.mtrl_code \n" +
                "), \n" +
                " tmp_allmn as( \n" +
                " select c.*,a.mtrl_code,a.main_code,a.tn_qty, \n" +
                " sum(a.tn_qty) over(partition by a.mn_code,a.main_code) tn_qty_s, \n" +
                " max(a.not_merge) over(partition by a.mn_code,a.main_code) not_merge,b.mtrl_spcl, \n" +
                " max(case when d.mn_code is null then 0 else 1 end) over(partition by a.mn_code,a.main_code) prw_tag \n" +
                " from bs_mn_mtrl a \n" +
                " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n" +
                " left join  tmp_prw d on a.mn_code=d.mn_code and a.mtrl_code=d.mtrl_code \n" +
                "  where a.created_date between c.bof_date and :aeof_date \n" +
                "), \n" +
                " tmp_tns as ( \n" +
                " select a.*,b.main_code this_main_code, \n" +
                " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                " from tmp_allmn a \n" +
                " inner join ( \n" +
                " select mo_grp,mo_code,mtrl_code,max(main_code) main_code,mtrl_spcl,bom_side,prw_tag,wplan_code \n" +
                " from tmp_allmn \n" +
                " where mo_code=opt_mo \n" +
                " and not_merge='n' \n" +
                " group by mo_grp,mo_code,mtrl_code,mtrl_spcl,bom_side,prw_tag,wplan_code ) b \n" +
                " on a.mo_grp=b.mo_grp and a.mtrl_code=b.mtrl_code \n" +
                " where a.mo_code<>b.mo_code \n" +
                " and a.not_merge='n'\n" +
                " and 1=case when a.prw_tag=1 or b.prw_tag=1 then 0 \n" +
                " when b.mtrl_spcl=1 then 1 \n" +
                " when b.mtrl_spcl in (4,5) and (b.bom_side=0 or b.wplan_code is null) and (a.bom_side=0 or a.wplan_code is null) then 1 \n" +
                " else 0 end \n" +
                " union all \n" +
                " select a.*,main_code, \n" +
                " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                " from tmp_allmn a where mo_code=opt_mo \n" +
                " ) \n" +
                "select mo_code,opt_mo,mtrl_code,main_code,this_main_code, \n" +
                " case when  mo_code = opt_mo then tn_qty \n" +
                " when mo_code <> opt_mo and rw = 1 then max(tn_qty_s) over(partition by mo_code,main_code) else 0 end tn_qty, \n" +
                " sum(case when rw=1 then tn_qty_s else 0 end) over(partition by opt_mo,this_main_code) tn_qty_s \n" +
                " from tmp_tns \n";
        DataTable tmpTn = masterDaoHelper.select(querySql, params);
        //当前工单自身的子件数据
        List<DataRowImpl> tmpTnOwn = tmpTn.stream().filter(item -> item.getString("mo_code")
                .equals(item.getString("opt_mo"))).collect(Collectors.toList());

        //按主料逐组扣减其他子工单的需求
        while (!tmpTnOwn.isEmpty()){
            // The own rows are processed one this_main_code at a time; each pass removes that
            // main's rows, so the loop ends when every main has been handled.
            String athisMainCode = tmpTnOwn.get(0).getString("this_main_code");
            List<DataRowImpl> removeList = tmpTnOwn.stream().filter(item -> athisMainCode.equals(item.getString("this_main_code"))).collect(Collectors.toList());
            List<DataRowImpl> owTn = tmpTnOwn.stream().filter(item -> athisMainCode.equals(item.getString("this_main_code"))).collect(Collectors.toList());
            // The keys select the SKU allocations belonging to the own mains and to the linked
            // mains of other work orders.
            Set<String> owTnKeySet = owTn.stream().map(item -> BsUtils.getKey(item, new String[]{"mo_code", "main_code"})).collect(Collectors.toSet());
            List<DataRowImpl> owOpts = dsOptsData.stream().filter(item -> owTnKeySet.contains(BsUtils.getKey(item, new String[]{"mo_code", "main_code"}))).collect(Collectors.toList());

            // otTn starts as every linked main of another work order. Those still in it after the
            // checks below are taken back out of the merged demand.
            List<DataRowImpl> otTn = tmpTn.stream().filter(item -> StringUtils.equals(athisMainCode, item.getString("this_main_code"))
                    && !StringUtils.equals(item.getString("mo_code"), item.getString("opt_mo"))).collect(Collectors.toList());
            Set<String> otTnKeySet = otTn.stream().map(item -> BsUtils.getKey(item, new String[]{"mo_code", "main_code"})).collect(Collectors.toSet());
            List<DataRowImpl> otOpts = dsOptsData.stream().filter(item -> otTnKeySet.contains(BsUtils.getKey(item, new String[]{"mo_code", "main_code"}))).collect(Collectors.toList());
            // A main with no linked mains keeps its total unchanged.
            if (CollectionUtils.isEmpty(otTn)) {
                tmpTnOwn.removeAll(removeList);
                continue;
            }
            // For each own material, a linked main stays merged, and is removed from otTn, in two
            // cases. Either neither side has SKU allocations for the material, or the two sides
            // share at least one SKU code.
            for (DataRow row : owTn) {
                String amtrlCode = row.getString("mtrl_code");
                //本工单同物料的挂载信息
                List<DataRowImpl> owSubOpts = owOpts.stream().filter(item -> StringUtils.equals(amtrlCode, item.getString("mtrl_code"))).collect(Collectors.toList());
                //其他工单同主料同物料的需求信息
                List<DataRowImpl> otSubTn = otTn.stream().filter(item -> StringUtils.equals(amtrlCode, item.getString("mtrl_code"))).collect(Collectors.toList());
                //其他工单同主料同物料的挂载信息
                List<DataRowImpl> otSubOpts = otOpts.stream().filter(item -> StringUtils.equals(amtrlCode, item.getString("mtrl_code"))).collect(Collectors.toList());

                if (CollectionUtils.isEmpty(owSubOpts) && CollectionUtils.isEmpty(otSubOpts) && CollectionUtils.isNotEmpty(otSubTn)) {
                    Set<String> otSubTnKeySet = otSubTn.stream().map(item -> BsUtils.getKey(item, new String[]{"mo_code", "main_code"})).collect(Collectors.toSet());
                    otTn = otTn.stream().filter(item -> !otSubTnKeySet.contains(BsUtils.getKey(item, new String[]{"mo_code", "main_code"}))).collect(Collectors.toList());
                    otOpts = otOpts.stream().filter(item -> !otSubTnKeySet.contains(BsUtils.getKey(item, new String[]{"mo_code", "main_code"}))).collect(Collectors.toList());
                }
                Set<String> owSubOptSkuSet = owSubOpts.stream().map(item -> item.getString("sku_code")).collect(Collectors.toSet());
                List<DataRowImpl> existSkuList = otSubOpts.stream().filter(item -> owSubOptSkuSet.contains(item.getString("sku_code"))).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(existSkuList) && CollectionUtils.isNotEmpty(otSubTn)) {
                    Set<String> otSubTnKeySet = existSkuList.stream().map(item -> BsUtils.getKey(item, new String[]{"mo_code", "main_code"})).collect(Collectors.toSet());
                    otTn = otTn.stream().filter(item -> !otSubTnKeySet.contains(BsUtils.getKey(item, new String[]{"mo_code", "main_code"}))).collect(Collectors.toList());
                    otOpts = otOpts.stream().filter(item -> !otSubTnKeySet.contains(BsUtils.getKey(item, new String[]{"mo_code", "main_code"}))).collect(Collectors.toList());
                }
            }

            // Only rw=1 rows of other work orders carry a non-zero tn_qty, so this sum counts each
            // linked main's total once.
            BigDecimal adecTnQty = BigDecimal.ZERO;
            if (CollectionUtils.isNotEmpty(otTn)) {
                adecTnQty = otTn.stream().map(item -> item.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }

            // The sum is subtracted from the tn_qty_s of every own row under this main. Example:
            // 160 with the 60 main not kept merged becomes 100.
            if (NumberUtils.greater(adecTnQty, BigDecimal.ZERO)) {
                List<DataRowImpl> updateList = tmpTn.stream().filter(item -> StringUtils.equals(item.getString("mo_code"), item.getString("opt_mo"))
                        && StringUtils.equals(athisMainCode, item.getString("this_main_code"))).collect(Collectors.toList());
                for (DataRow row : updateList) {
                    BigDecimal oldTnQtys = row.getNumeric("tn_qty_s");
                    row.setNumeric("tn_qty_s", NumberUtils.subtract(oldTnQtys, adecTnQty));
                }
            }
            tmpTnOwn.removeAll(removeList);
        }

        // The returned rows include the rows of other work orders;
        // getMpMnMtrlForSmtMoDiffResultData matches only the current work order's rows, and
        // disposeTmpMergeMpData matches against all of them.
        return tmpTn;
    }

    /**
     * 是否只显示未完成的数据
     *
     * @param params 参数，show_uncomple为y时只显示未完成
     * @return 是否展示未完成
     */
    protected boolean isShowUncomple(DataRow params) {
        // Comparing against the constant means a missing or null value gives false; the match is
        // case-sensitive, so "Y" also gives false.
        return "y".equals(params.getString("show_uncomple"));
    }
}
