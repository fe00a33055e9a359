/*
 * Builds the list of placement positions that still need material for the first set of an SMT work
 * order, as a DataTable with typed quantity columns. The public entry points copy the caller's
 * params, and getMpMnMtrlDtTableForSmtMoFirstMp runs the steps in order. It loads positions,
 * demand, issued material and standard output for the orders in the temp_mo query. It then trims
 * demand and positions against each other, splits demand across positions by dosage, and hides any
 * position whose issued quantity already covers its need. Steps share state by storing DataRow
 * maps in params (loc_row, mpwork_sku_row, bom_side_row, backup_mtrlloc_data), so the loaders must
 * run before the filters that read them. With mo_grp set, positions of other orders in the group
 * can be merged into the current order's rows. The overridden hooks pick the position for a
 * scanned LPN and raise the not-found errors.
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

/**
 * SMT 工单首套备料查询逻辑
 **/
public class WmsMoMpForSmtFirstByLpnService extends BaseWmsMoMpForSmtByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtFirstByLpnService.class);

    /**
     * Entry point for third-party queries. It works on a new DataRow filled from params with
     * addAll, so the keys that later steps set land on that row and not on the caller's. org_code
     * and mo_code are checked first. The default status list is then filled in and the third-party
     * attributes are set. The order is validated last, before the shared builder runs.
     */
    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        //工单查询备料列表，组织编码和MO编码必传
        checkHelper.checkParams(params, new String[]{"org_code","mo_code"}, 3L);
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        //显示物料备料状态，多个以逗号分隔
        if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            // Joins the three codes into the string "0,1,3". This default is used only when
            // show_mtrl_mp_stat is missing or empty, so a list the caller passes is kept as it is.
            String showMtrlMpStat = StringUtils.join(new Integer[]{0, 1, 3}, ",");
            tableParams.setString("show_mtrl_mp_stat", showMtrlMpStat);
        }
        //设置第三方查询属性
        setSelectTableThirdAttr(tableParams);

        // Must run before the builder, because it writes cal_res_type and the order's own
        // attributes into tableParams, and the builder reads from that same row.
        checkMoCodeForThirdQueryMpDt(tableParams);

        return getMpMnMtrlDtTableForSmtMoFirstMp(tableParams);
    }

    /**
     * Validates the order for a third-party query and copies its data into tableParams. The check
     * runs on its own copy, so the _stat_values_not_mo_stat exclusion key never reaches
     * tableParams or the builder. The order row found in vi_bs_mo_smt is then used as the
     * parameter row to look up its phase in bs_phase.
     */
    private void checkMoCodeForThirdQueryMpDt(DataRow tableParams){
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(tableParams);
        //排除该状态的工单
        checkParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        long checkTypeLong = 18017L;
        // The order is looked up with mo_stat 4 excluded, using check type 18017. The returned row
        // feeds both the phase lookup and setMoAttrToParams below.
        DataRow bsMoRow = checkHelper.checkData("vi_bs_mo_smt", checkParams, checkTypeLong);
        //获取工单阶段
        DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
        // Only cal_res_type is taken from the phase row. Every other order attribute comes from
        // bsMoRow through setMoAttrToParams.
        tableParams.setInt("cal_res_type", bsPhaseRow.getInt("cal_res_type"));

        //把Mo的一些属性赋值给参数
        setMoAttrToParams(tableParams, bsMoRow);
    }

    /**
     * The plain entry point skips the parameter check, the status default and the order validation
     * done by the third-party path. It still copies params so that the builder's many setObject
     * calls do not change the caller's row.
     */
    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        return getMpMnMtrlDtTableForSmtMoFirstMp(tableParams);
    }

    /**
     * 这里可以在基类调用后再做二次处理
     * @param params 参数
     * @param blindParams 封装的一些参数
     * @return  return
     */
    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
        //按LPN的物料查询工单排位数据
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        //lpn_id
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        //物料
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        // Before this point, lpn_id and mtrl_code are copied from the scanned LPN's stock row into
        // params, so the query below and any later step that reads params see them. The query
        // returns every placement row of the order for that one material, with device, sub-area,
        // position, main material and SKU.
        StringBuilder query = new StringBuilder();
        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code  \n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("where bs_mo_mtrlloc.mo_code=:mo_code and bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
        // Binds :mo_code, :org_code and :mtrl_code by name from params, so mo_code and org_code
        // must already be on the row the caller passes in.
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // An empty result is never returned. When the LPN's material has no placement row for this
        // order, the method throws wms.msg.1220 with the LPN, the material code and the order
        // code.
        if (dataTable.isEmpty()) {
            //无相关备料列表
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1220", new Object[]{lpnStockRow.getString("lpn"),
                    lpnStockRow.getString("mtrl_code"),params.getString("mo_code")}));
        }
        return dataTable;
    }

    /**
     * 这里可以在基类调用后再做二次处理
     * @param params 参数
     * @param blindParams 封装的一些参数
     * @param blindList 需投入的数据
     */
    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        // Chooses where the scanned LPN should go, and edits blindList in place. A locked queue
        // that belongs to the current order wins outright. Otherwise the position already chosen
        // in the material-prep query is moved to the front of the list.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        // The queue lookup gets the whole params row. If no queue is locked for the LPN it returns
        // null, and the else branch runs.
        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
        // Only a queue whose ref_code equals the current mo_code is used. A queue locked for
        // another order falls through to the selected-row logic.
        if (lpnLockQueue != null && lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))) {
            //锁定的队列属于当前工单时，直接使用锁定队列的位置
            DataRow lockRow = DataRowImpl.create();
            //工单号
            lockRow.setString("mo_code", params.getString("mo_code"));
            //物料编码
            lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
            //主料编码
            lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
            //设备
            lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
            //分区
            lockRow.setString("sub_code", lpnLockQueue.getString("sub_code"));
            //位置编码
            lockRow.setString("pos_code", lpnLockQueue.getString("pos_code"));
            // The new row takes device, sub-area, position and main material from the queue, and
            // the material from the LPN's stock. It is appended after the rows the base class
            // already put in blindList.
            blindList.add(lockRow);
        } else {
            //优先选择备料查询已选择的位置
            DataRow selMpMtrlTableRow = getSelectTableRow(params);
            // The selected row and every candidate are compared on the same five columns: device,
            // sub-area, position, main material and material. Two rows that differ only in SKU or
            // order therefore count as the same position.
            String selectKey = getKey(selMpMtrlTableRow, new String[]{"dev_code", "sub_code", "pos_code"
                    , "main_code", "mtrl_code"});
            DataRow oneRow = blindList.stream().filter(row -> {
                String thisKey = getKey(row, new String[]{"dev_code", "sub_code", "pos_code"
                        , "main_code", "mtrl_code"});
                return StringUtils.equals(selectKey, thisKey);
            }).findAny().orElse(null);
            // When no candidate matches the selected row, blindList is left exactly as the base
            // class built it.
            if (oneRow != null) {
                // Inserts the same row object at index 0. Nothing is removed, so the matched row
                // now appears twice: first, and again at its earlier index, shifted by one.
                blindList.add(0, oneRow);
            }
        }
    }

    @Override
    protected void throwMoMpMnMtrlDtTableNullException(DataRow params) {
        // Always throws; it never returns. Six messages are chosen from two flags. The first is
        // is_rework_mp equal to "y". The second is whether dev_code and sub_code are set. Blank
        // defaults keep null values out of the message arguments.
        String moCode = getStringOrDefaultBlank(params, "mo_code");
        String devCode = getStringOrDefaultBlank(params, "dev_code");
        String subCode = getStringOrDefaultBlank(params, "sub_code");
        // Rework branch. Example: is_rework_mp "y" with dev_code "D1" set and sub_code empty
        // matches the middle case, and wms.msg.0582 is thrown with the order code and "D1".
        if ("y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
            // If sub_code is set but dev_code is empty, neither of the first two tests matches, so
            // the order-only message in the last else is used.
            if (params.existsAndNotEmpty("dev_code") && params.existsAndNotEmpty("sub_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0584"
                        , new Object[]{moCode, devCode, subCode}));
            } else if (params.existsAndNotEmpty("dev_code") && params.notExistsOrIsEmpty("sub_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0582"
                        , new Object[]{moCode, devCode}));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0580"
                        , new Object[]{moCode}));
            }
        } else {
            // The non-rework branch mirrors the rework branch with its own three message keys,
            // following the same device and sub-area rules.
            if (params.existsAndNotEmpty("dev_code") && params.existsAndNotEmpty("sub_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0583"
                        , new Object[]{moCode, devCode, subCode}));
            } else if (params.existsAndNotEmpty("dev_code") && params.notExistsOrIsEmpty("sub_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0581"
                        , new Object[]{moCode, devCode}));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0579"
                        , new Object[]{moCode}));
            }
        }
    }

    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        // Fills defaults only when the key is missing or null, so an operation source type or
        // event code set by the caller is never overwritten.
        if (params.notExistsOrIsNull("opt_src_type")) {
            //SMT工单首套备料
            params.setInt("opt_src_type", 23);
        }

        //单据备料事件
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00028");
        }
    }

    /**
     * 获取SMT工单首套备料列表
     * @param params 参数
     * @return 返回
     */
    private DataTable getMpMnMtrlDtTableForSmtMoFirstMp(DataRow params) {
        // Order of steps matters. getMpworkSkuAttr stores mpwork_sku_row in params, which the
        // merge screening reads. getAllMoMtrllocDt stores loc_row, which
        // screenMnMtrlAndMtrllocDtList needs. getAllMoStdCyData stores bom_side_row in params. The
        // position list is filtered in place by several helpers, so each helper sees what the one
        // before it left.
        logger.debug("excute 获取SMT工单首套备料列表明细method:{}  ,start.", "getMpMnMtrlDtTableForSmtMoFirstMp");

        //获取前加工的物料SKU数据
        DataRow mpworkSkuDataRow = getMpworkSkuAttr(params);
        //获取物料所在的库位
        DataRow storelocCodeDataRow = getMoMtrlStorelocCodeData(params);
        //获取排位序号
        DataRow moDevCodePosSeqDataRow = getMoDevCodePosSeqData(params);

        //获取工单备料位置数据
        List<DataRowImpl> moMtrllocDtList = getAllMoMtrllocDt(params);
        // With no placement rows, a third-party query gets an empty table. Every other caller gets
        // the not-found exception built from its dev_code, sub_code and rework settings.
        if (moMtrllocDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                //无满足条件的数据!
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }

        //获取工单备料物料数据
        DataTable mnMtrlDataTable = getAllMoMnMtrlDt(params);
        //获取工单备料查询的领料数据
        DataTable mnLpnOutDataTable = getAllMoMtrlOutData(params);
        //获取工单标准产出
        DataRow stdCyRow = getAllMoStdCyData(params);

        // When show_all is not "y", a full show-all pass first runs on separate lists to get each
        // position's total demand. The normal pass then reports those totals as loc_mn_qty, while
        // first_loc_mn_qty holds only the first-set share. When show_all is "y" this row stays
        // empty and is never read.
        DataRow oldLocMnQtyDataRow = CaseSensitiveDataRowImpl.create();
        if (!isShowAllOneMp(params)) {
            oldLocMnQtyDataRow = getOldLocMnQtyDataRowForShowAllOneMp(params, oldLocMnQtyDataRow, mnMtrlDataTable
                    , moMtrllocDtList, stdCyRow, mnLpnOutDataTable);
        }

        //托盘重复位置的备份数据
        params.setObject("backup_mtrlloc_data", CaseSensitiveDataRowImpl.create());

        //筛选备料物料和排位数据
        List<DataRow> moMnMtrlDtList = screenMnMtrlAndMtrllocDtList(params, mnMtrlDataTable, moMtrllocDtList);

        //整理领料数据
        screenMnLpnOutDataTable(params, mnLpnOutDataTable);

        //计算工单备料用量
        calcMnMtrlRelationQty(params, moMnMtrlDtList, stdCyRow);

        //计算工单备料位置用量
        calcMoMtrllocRelationQty(params, moMtrllocDtList, oldLocMnQtyDataRow);

        //获取其它工单转入当前工单的备料数据
        getOtherMoToCurrentMoMpData(params);

        // Holds the rows returned by one of the two show/hide passes. Both passes return only the
        // current order's rows that still need material, with mn_qty, total_mn_qty,
        // total_loc_mn_qty, total_loc_out_qty, storeloc_code and pos_seq set on them.
        List<DataRowImpl> showMoMtrllocDtList = null;
        //计算最终结果体现、隐藏的物料位置
        if (params.existsAndNotEmpty("mo_grp")) {
            // The merge list is created only when absent, so a list already placed in params by
            // the caller or an earlier step is kept and added to.
            if (params.notExists("mo_mn_mtrl_can_merge_list")) {
                params.setObject("mo_mn_mtrl_can_merge_list", new ArrayList<>());
            }
            //计算工单组的可合并需求数量
            calcMergeTnQtysForMoGrp(params, moMnMtrlDtList);
            // Group path: the current order's rows may absorb demand and issued quantities of
            // other orders in the group at the same position. Rows of other orders are never
            // returned.
            showMoMtrllocDtList = calcResultShowOrHideForMoGrp(params, moMtrllocDtList, storelocCodeDataRow
                    , moDevCodePosSeqDataRow);
        } else {
            // Single-order path: each row is judged only on its own first-set demand and its own
            // issued quantity.
            showMoMtrllocDtList = calcResultShowOrHide(params, moMtrllocDtList, storelocCodeDataRow
                    , moDevCodePosSeqDataRow);
        }

        // With return_one "y", the show/hide pass already stops at the first row that qualifies.
        // This early return skips tray expansion, device and sub-area filtering, sorting, column
        // typing and the wmsGetMtrlMpTableDataApi call. An empty list gives an empty table, not an
        // exception.
        if (isReturnOneDataTable(params)) {
            //只返回第一条
            DataTable returnOneTable = new DataTable();
            if (!showMoMtrllocDtList.isEmpty()) {
                returnOneTable.add(showMoMtrllocDtList.get(0));
            }
            return returnOneTable;
        }

        //添加托盘的位置物料数据
        addShowTrayMoMtrlloc(params, showMoMtrllocDtList);

        //没有可用数据
        if (showMoMtrllocDtList.isEmpty()) {
            // Checked after tray expansion. Expansion only adds rows, so this is empty only when
            // the show/hide pass returned nothing.
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                //无满足条件的数据!
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }

        //按设备、分区和前加工SKU过滤结果
        screenDevAndSubCodeAndMpworkSkuAttr(params, showMoMtrllocDtList, mpworkSkuDataRow);
        // The device, sub-area and rework-SKU filter can remove every row, so emptiness is checked
        // again with the same two outcomes as before.
        if (showMoMtrllocDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                //无满足条件的数据!
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }

        //排序
        Collection<DataRowImpl> resultList = orderByResultList(params, showMoMtrllocDtList);

        // Sorting runs before the table is built, so the rows keep the order chosen by
        // orderByResultList.
        DataTable result = getMpMnMtrlDtTableResult(resultList);

        logger.debug("excute 获取SMT工单首套备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForSmtMoFirstMp");

        // Runs only on the full path, after the result table is complete. It gets the same params
        // row that every step before it has been writing into.
        wmsGetMtrlMpTableDataApi(params, result);
        return result;
    }

    /**
     * A missing return_one counts as "n". Only the exact lowercase "y" turns on single-row mode.
     */
    private boolean isReturnOneDataTable(DataRow params) {
        return "y".equals(DataRowUtils.getStringOrDef(params, "return_one", "n"));
    }

    @Override
    public Integer getMtrlMpTableSrc() {
        //物料查询源
        return 1;
    }

    /**
     * 获取查询结果
     * @param resultList 查询结果
     * @return 返回
     */
    private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
        // Declares a type for each known output column before the rows are added: "s" for codes
        // and text, "n" for quantities, dosage and position sequence.
        DataTable dataTable = new DataTable();
        //工单备料位置列表
        //设备
        dataTable.setColumnAttribute(new ColumnAttribute("dev_code", "s"));
        //分区
        dataTable.setColumnAttribute(new ColumnAttribute("sub_code", "s"));
        //位置编码
        dataTable.setColumnAttribute(new ColumnAttribute("pos_code", "s"));
        //物料
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s"));
        //主料
        dataTable.setColumnAttribute(new ColumnAttribute("main_code", "s"));
        //备料数量
        dataTable.setColumnAttribute(new ColumnAttribute("mn_qty", "n"));
        //该主料的总需求数
        dataTable.setColumnAttribute(new ColumnAttribute("total_mn_qty", "n"));
        //位置的总需求数量
        dataTable.setColumnAttribute(new ColumnAttribute("total_loc_mn_qty", "n"));
        //位置的总出库数量
        dataTable.setColumnAttribute(new ColumnAttribute("total_loc_out_qty", "n"));
        //首套位置需求数量
        dataTable.setColumnAttribute(new ColumnAttribute("first_loc_mn_qty", "n"));
        //库位
        dataTable.setColumnAttribute(new ColumnAttribute("storeloc_code", "s"));
        //物料名称
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
        //物料描述
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
        //用量
        dataTable.setColumnAttribute(new ColumnAttribute("dosage", "n"));
        //SKU
        dataTable.setColumnAttribute(new ColumnAttribute("sku_code", "s"));
        //LOT号
        dataTable.setColumnAttribute(new ColumnAttribute("lotno", "s"));
        //排位序号
        dataTable.setColumnAttribute(new ColumnAttribute("pos_seq", "n"));
        dataTable.addRows(resultList);
        return dataTable;
    }

    /**
     * Normalises each issued-material row in place, then files it into the issued-material
     * relation data in params. mo_code is copied from mn_code so that keys built on mo_code here
     * match keys built on the demand and placement rows.
     */
    private void screenMnLpnOutDataTable(DataRow params, DataTable mnLpnOutDataTable) {
        mnLpnOutDataTable.forEach(row -> {
            //这里可以把mn_code =mo_code,方便重用逻辑
            row.setString("mo_code", row.getString("mn_code"));

            // Placement and demand rows clear the SKU the same way when is_use_sku is "n". This
            // makes issued quantities for such materials land under a key with no SKU, so the two
            // sides line up.
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            //把领料数据整理到参数中
            setMoMtrlOutRelationData(params, row);
        });
    }

    /**
     * 只留下排位数据中存在的备料数据
     * @param params            参数
     * @param mnMtrlDataTable   备料数据
     * @param moMtrllocDtList   排位数据
     * @return 备料数据
     */
    private List<DataRow> screenMnMtrlAndMtrllocDtList(DataRow params, DataTable mnMtrlDataTable
            , List<DataRowImpl> moMtrllocDtList) {

        // Two passes. The first filters demand rows and records which keys survive. The second
        // filters placement rows against those keys and raises an error for any placement row with
        // no demand. The placement list passed in is replaced in place, and the kept demand rows
        // are returned.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // loc_row is written by getAllMoMtrllocDt. It holds an entry for each order, main
        // material, material and SKU found in the placement table, so demand rows with no position
        // can be dropped. That method must therefore run first.
        DataRow locRow = params.getObject("loc_row", DataRow.class);
        // Holds two kinds of key. The order, main and material key is set for every demand row
        // seen. The key that adds SKU is set only for rows that survive. The second pass uses the
        // difference to tell a missing SKU from a missing material.
        DataRow existsMtrlRow = CaseSensitiveDataRowImpl.create();
        // Used first to drop duplicate demand keys. It is then reused in the second pass with the
        // suffixes tray_dosage and tray, to count tray dosage once and to remember the first tray
        // position.
        DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();
        // Keys of demand rows dropped for a zero or negative quantity. Placement rows with the
        // same order, main material, material and SKU are then dropped quietly instead of raising
        // the missing-demand error.
        DataRow zeroMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        // When show_main_row is present and not empty, only order and main pairs listed in it are
        // kept. An absent or empty row means no restriction.
        DataRow showMainRow = params.exists("show_main_row")
                ? params.getObject("show_main_row", DataRow.class)
                : CaseSensitiveDataRowImpl.create();

        List<DataRow> moMnMtrlDtList = mnMtrlDataTable.stream().filter(row -> {
            // Demand rows carry the order in mn_code. Copying it into mo_code lets the shared key
            // builders and the standard-output lookup by mo_code work on these rows.
            row.setString("mo_code", row.getString("mn_code"));

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            // The main material's dosage is recorded before any filter, so a main row dropped for
            // zero quantity still sets the dosage that calcMnMtrlRelationQty reads.
            String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            //记录主料用量
            if (isMain(row)) {
                mnMtrlRelDataRow.setNumeric(moMainDosageKey, row.getNumeric("dosage"));
            }
            //existsMtrlRow 重复使用
            String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
            existsMtrlRow.setString(moMainMtrlkey, "y");
            String key = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            // Example: a row with tn_qty_s 0 is dropped here, and its key goes into zeroMtrlRow so
            // its placement rows vanish too. The same happens for tn_qty or mn_qty at or below
            // zero, but only when isPointMtrlNeed is set.
            if (NumberUtils.lessEqual(row.getNumeric("tn_qty_s"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表tn_qty_s:{}<=0,data:{}", row.getString("tn_qty_s")
                        , CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }
            if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表tn_qty:{}<=0,data:{}", row.getString("tn_qty")
                        , CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }
            if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("mn_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表mn_qty:{}<=0,data:{}", row.getString("mn_qty"), CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }
            // A demand row whose order, main material, material and SKU has no placement row is
            // dropped without going into zeroMtrlRow, because no placement row refers to it.
            if (locRow.notExists(key)) {
                logger.debug("删除：物料在排位表中未定义,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            // Rows outside show_main_row are dropped after the placement check, so they never
            // reach the relation helpers below.
            if (!showMainRow.isEmpty()
                && showMainRow.notExists(getKey(row, new String[]{"mn_code", "main_code"}))) {
                logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            // The helpers below run for every surviving row, duplicates included, before the
            // duplicate check. Example: two rows with the same order, main material, material and
            // SKU both feed setMnMtrlRelationData, but only the first is returned.
            existsMtrlRow.setString(key, "y");
            setIntegerMtrlData(params, row);
            setMoCodeList(params, row.getString("mn_code"));
            //设置备料关系数据
            setMnMtrlRelationData(params, row);
            if (repeatMtrlRow.exists(key)) {
                return false;
            }
            repeatMtrlRow.setString(key, "y");
            return true;
        }).collect(Collectors.toList());

        // Must already be set in params. The builder and the show-all pass each put in a fresh one
        // before calling this method. Tray rows hidden here are stored in it for
        // addShowTrayMoMtrlloc.
        DataRow backupMtrllocDataRow = params.getObject("backup_mtrlloc_data", DataRow.class);
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);

        List<DataRowImpl> newMoMtrllocDtList = moMtrllocDtList.stream().filter(row -> {
            // Main dosages are summed per order and main material across positions, before any
            // filter. Example: a non-tray main at two positions with dosages 1 and 3 gives 4.
            // calcMoMtrllocRelationQty later splits demand in proportion to these dosages.
            String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
            //累加主料用量
            if (isMain(row)) {
                //如果是托盘，把同一个托盘的主料用量只加一次
                if (2 == row.getInt("pos_type")) {
                    // For trays, a main material's dosage is counted once per order, main material
                    // and device. Example: three tray positions on one device, each with dosage 2,
                    // add 2 and not 6.
                    String trayDosageKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code"}
                            , "tray_dosage");
                    if (repeatMtrlRow.notExistsOrIsEmpty(trayDosageKey)) {
                        addQtyToRow(moMtrllocRelDataRow, moMainDosageKey, row.getNumeric("dosage"));
                        repeatMtrlRow.setString(trayDosageKey, "y");
                    }
                } else {
                    addQtyToRow(moMtrllocRelDataRow, moMainDosageKey, row.getNumeric("dosage"));
                }
            }
            String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            // Placement rows whose demand was dropped for a zero quantity are removed here
            // quietly, before the missing-demand check can throw.
            if (zeroMtrlRow.exists(key)) {
                logger.debug("删除排位表：物料需求=0,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (!showMainRow.isEmpty()
                && showMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"}))) {
                logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            // A placement row whose full key did not survive the first pass raises an error. If it
            // has a SKU, bs.msg.2533 names the order, material and SKU. If no demand row exists
            // for the order, main material and material, bs.msg.2534 is used. Otherwise
            // bs.msg.2168 adds the device and position.
            if (existsMtrlRow.notExists(key)) {
                //排位物料在备料物料中不存在
                if (row.existsAndNotEmpty("sku_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2533"
                            , new Object[]{row.getString("mo_code"), row.getString("mtrl_code")
                                    , row.getString("sku_code")}));
                }

                // Uses mn_code, which getAllMoMtrllocDt sets equal to mo_code on every placement
                // row, so this matches the keys stored from demand rows.
                String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
                if (existsMtrlRow.notExists(moMainMtrlkey)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2534"
                            , new Object[]{row.getString("mo_code"), row.getString("mtrl_code")}));
                }

                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2168"
                        , new Object[]{row.getString("mo_code"), row.getString("mtrl_code")
                                , row.getString("dev_code"), row.getString("pos_code")}));
            }

            // Only the first row for each order, main material and device is shown. Later rows at
            // other positions are copied aside and dropped. Example: tray rows at P1, then P2,
            // then P1 again with another material. The first P1 row is kept, P2 goes into the
            // backup, and the second P1 row is kept because its position is already marked.
            if (2 == row.getInt("pos_type")) {
                //同一工单、主料、设备的托盘只显示第一个位置
                String trayKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code"}, "tray");
                String repeatTrayMainLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code"
                    , "sub_code", "pos_code"}, "tray");
                if (repeatMtrlRow.exists(trayKey)) {
                    if (repeatMtrlRow.notExists(repeatTrayMainLocKey)) {
                        logger.debug("删除排位表：托盘,data:{}", CoreUtils.objectToJson(row));
                        //当前只显示第一个,把重复数据另外存储起来
                        List<DataRow> trayList = new ArrayList<>();
                        if (backupMtrllocDataRow.exists(trayKey)) {
                            // An existing backup list is added to in place. Only a newly made list
                            // needs to be stored with setObject.
                            trayList = (List<DataRow>) backupMtrllocDataRow.getObject(trayKey, List.class);
                        } else {
                            backupMtrllocDataRow.setObject(trayKey, trayList);
                        }
                        // The backup holds a copy, so later changes to the placement row, such as
                        // quantities and codes, do not reach the stored row.
                        DataRow otherTrayRow = CaseSensitiveDataRowImpl.create();
                        otherTrayRow.addAll(row);
                        trayList.add(otherTrayRow);
                        return false;
                    }
                } else {
                    // Marks the first tray position along with the tray key and the row's own key.
                    // Later rows at the same position pass the inner test and are kept.
                    repeatMtrlRow.setString(repeatTrayMainLocKey, "y");
                    repeatMtrlRow.setString(trayKey, "y");
                    repeatMtrlRow.setString(key, "y");
                }
            }

            setIntegerMtrlData(params, row);
            setMoMtrllocRelationData(params, row);
            return true;
        }).collect(Collectors.toList());
        // Clears and refills the caller's list, so every later step in the builder that holds this
        // list sees only the filtered rows.
        moMtrllocDtList.clear();
        moMtrllocDtList.addAll(newMoMtrllocDtList);
        return moMnMtrlDtList;
    }

    /**
     * Runs screening and both quantity calculations with show_all "y" on new lists, so the
     * position totals of the whole order can be read back. The lists are new but the rows are the
     * same objects. The normal pass that follows sets mo_code, loc_mn_qty and first_loc_mn_qty
     * again.
     */
    private DataRow getOldLocMnQtyDataRowForShowAllOneMp(DataRow params, DataRow oldLocMnQtyDataRow
            , DataTable mnMtrlDataTable, List<DataRowImpl> moMtrllocDtList, DataRow stdCyRow
            , DataTable mnLpnOutDataTable) {
        DataRow showAllParams = DataRowImpl.create();
        showAllParams.addAll(params);
        // With show_all "y", calcMnMtrlRelationQty uses the full demand instead of the first-set
        // cap, and calcMoMtrllocRelationQty does not read the old totals.
        showAllParams.setString("show_all", "y");
        //备份数据，避免影响后续
        List<DataRowImpl> backupMoMnMtrlDtList = mnMtrlDataTable.stream().collect(Collectors.toList());
        List<DataRowImpl> backupMoMtrllocDtList = moMtrllocDtList.stream().collect(Collectors.toList());
        DataTable backupMnMtrlDataTable = new DataTable();
        backupMnMtrlDataTable.addRows(backupMoMnMtrlDtList);
        //托盘重复位置的备份数据
        showAllParams.setObject("backup_mtrlloc_data", CaseSensitiveDataRowImpl.create());
        List<DataRow> moMnMtrlDtList = screenMnMtrlAndMtrllocDtList(showAllParams, backupMnMtrlDataTable
                , backupMoMtrllocDtList);
        // Runs on the same issued-material table the normal pass uses. The rows are changed in
        // place, and the relation data is filed under showAllParams.
        screenMnLpnOutDataTable(showAllParams, mnLpnOutDataTable);

        // Filtered demand rows and positions are copied again before the quantity calculation
        // reads them.
        List<DataRow> showAllMoMnMtrlDtList = moMnMtrlDtList.stream().collect(Collectors.toList());
        List<DataRowImpl> showAllMoMtrllocDtList = backupMoMtrllocDtList.stream().collect(Collectors.toList());

        //计算工单备料用量
        calcMnMtrlRelationQty(showAllParams, showAllMoMnMtrlDtList, stdCyRow);
        //计算工单备料位置用量
        calcMoMtrllocRelationQty(showAllParams, showAllMoMtrllocDtList, oldLocMnQtyDataRow);

        // The position relation data of the show-all pass holds each position's full demand, under
        // the order, device, sub-area, position and main material key. calcMoMtrllocRelationQty in
        // the normal pass reads that key.
        return getMoMtrllocRelationData(showAllParams);
    }

    /**
     * Returns a map from mtrlloc_id to pos_seq, used only for position-ordered output. With
     * ob_rute missing it defaults to "mtrl_code", so the map stays empty and no query is run.
     */
    private DataRow getMoDevCodePosSeqData(DataRow params) {
        DataRow moDevCodePosSeqDataRow = CaseSensitiveDataRowImpl.create();
        String obRuteType = DataRowUtils.getStringOrDef(params, "ob_rute", "mtrl_code");
        if (!StringUtils.equals(obRuteType, "pos_code")) {
            return moDevCodePosSeqDataRow;
        }
        // Joins each placement row to its device and to the device model's position table by
        // sub-area and position. The joins are left joins, so a row with no match is still
        // returned with an empty pos_seq. Only the requested mo_code is queried, not other orders
        // in a group.
        StringBuilder query = new StringBuilder();
        query.append("select mtrlloc_id,c.pos_seq from bs_mo_mtrlloc a \n");
        query.append("left join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_Code \n");
        query.append("left join bs_dev_md_pos c on b.org_Code=c.org_code and b.dmd_code=c.dmd_Code \n");
        query.append("and a.sub_code=c.sub_code and a.pos_code=c.pos_code \n");
        query.append("where a.mo_code =:mo_code and a.org_code =:org_code \n");

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        if(dataTable.isEmpty()){
            return  moDevCodePosSeqDataRow;
        }
        // Example: a row with mtrlloc_id "A1" and pos_seq 7 stores 7 under the key "A1". The
        // show/hide functions later copy that value onto the matching output row.
        dataTable.forEach(row -> {
            //取排位序号
            moDevCodePosSeqDataRow.setNumeric(row.getString("mtrlloc_id"), row.getNumeric("pos_seq"));
        });
        return  moDevCodePosSeqDataRow;
    }

    /**
     * Loads the order, material and SKU combinations that have pre-processing work. They are
     * stored in params as mpwork_sku_row, which the merge screens and the final device filter
     * read.
     */
    private DataRow getMpworkSkuAttr(DataRow params) {
        DataRow mpworkSkuDataRow = CaseSensitiveDataRowImpl.create();
        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);
        addQueryMoMtrllocMpworkSkuSql(query);
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // For a rework preparation, at least one pre-processing row must belong to the current
        // mo_code, or wms.msg.0586 is thrown. Without rework, an empty result is allowed.
        boolean isMatchMo = dataTable.stream().anyMatch(row -> {
            return params.getString("mo_code").equals(row.getString("mo_code"));
        });
        if (!isMatchMo && "y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586"
                    , new Object[]{params.getString("mo_code")}));
        }
        dataTable.forEach(row -> {
            String key = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            mpworkSkuDataRow.setString(key, "y");
        });
        // Stored in params as well as returned, because screenCurMoCanMergeLocList and
        // screenOtherMoCanMergeLocList read it from params.
        params.setObject("mpwork_sku_row", mpworkSkuDataRow);
        return mpworkSkuDataRow;
    }

    /**
     * Final filter on the shown rows, applied in place. Each row first gets the merge quantity of
     * its order and main material added to total_mn_qty. The row is then kept only if it matches
     * the requested device and sub-area and, for rework, a pre-processing SKU.
     */
    private void screenDevAndSubCodeAndMpworkSkuAttr(DataRow params, List<DataRowImpl> showMoMtrllocDtList
            , DataRow mpworkSkuDataRow) {
        boolean isDevCode = params.existsAndNotEmpty("dev_code");
        boolean isSubCode = params.existsAndNotEmpty("sub_code");
        boolean isReworkMp = "y".equals(getStringOrDefaultBlank(params, "is_rework_mp"));
        //计算当前工单的总需求数量
        calcCurMoMnMtrlQty(params, params.getString("mo_code"));
        // calcCurMoMnMtrlQty runs once before the loop, so the merge totals for the current order
        // are ready before each row's quantity is read.
        List<DataRowImpl> newList = showMoMtrllocDtList.stream().filter(row -> {

            DataRow mainMergeTnQtyRow = getCurMoCanMergeOtherMainRow(params);
            String mergeMoMainKey = getKey(row, new String[]{"mo_code", "main_code"});
            BigDecimal otherMainMergeTnQty = getNumberOrDefaultZero(mainMergeTnQtyRow, mergeMoMainKey);
            logger.debug("工单：{}，主料：{} 增加本工单其它可合并需求数：{}", row.getString("mo_code")
                    , row.getString("main_code"), otherMainMergeTnQty);
            // The addition happens before the device and sub-area checks, so rows that are
            // filtered out also get the addition. total_mn_qty was set earlier by the show/hide
            // pass.
            addQtyToRow(row, "total_mn_qty", otherMainMergeTnQty);

            // Applies only when the caller asked for a device. Rows on any other device are
            // removed.
            if (isDevCode && !StringUtils.equals(params.getString("dev_code"), row.getString("dev_code"))) {
                return false;
            }

            if (isSubCode && !StringUtils.equals(params.getString("sub_code"), row.getString("sub_code"))) {
                return false;
            }

            // For rework, a row is kept only when its order, material and SKU appear in the
            // pre-processing rows loaded at the start.
            if (isReworkMp) {
                String key = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
                if (mpworkSkuDataRow.notExists(key)) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());

        // Clears and refills the caller's list so the builder's later emptiness check and sort see
        // the filtered rows.
        showMoMtrllocDtList.clear();
        showMoMtrllocDtList.addAll(newList);
    }

    /**
     * For each tray row shown, one extra row is added for every tray position hidden during
     * screening. Each copy starts from the shown row, so its quantities are the shown row's. It
     * then takes mtrlloc_id, sub-area, position, material, main material and names from the hidden
     * row, wherever those are not blank.
     */
    private void addShowTrayMoMtrlloc(DataRow params, List<DataRowImpl> showMoMtrllocDtList) {
        DataRow backupMtrllocDataRow = params.getObject("backup_mtrlloc_data", DataRow.class);
        List<DataRowImpl> addTrayList = new ArrayList<>();
        showMoMtrllocDtList.forEach(row -> {
            if (2 == row.getInt("pos_type")) {
                //托盘把备份的其它位置一起带入
                String trayKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code"}
                        , "tray");
                // Only tray rows whose order, main material and device had later positions hidden
                // have a backup list. Other tray rows add nothing.
                if (backupMtrllocDataRow.exists(trayKey)) {
                    List<DataRow> backupList = (List<DataRow>) backupMtrllocDataRow.getObject(trayKey, List.class);
                    if (backupList == null || backupList.isEmpty()) {
                        return;
                    }
                    for (DataRow backupRow : backupList) {
                        // A new row per hidden position keeps the shown row unchanged. The added
                        // rows pass through the later device and sub-area filter like any other
                        // row.
                        DataRowImpl trayRow = new DataRowImpl();
                        trayRow.addAll(row);
                        BsUtils.copyNotBlankValue(backupRow, trayRow, new String[]{"mtrlloc_id"
                                , "sub_code", "pos_code", "mtrl_code", "main_code", "mtrl_name", "mtrl_desc"});
                        addTrayList.add(trayRow);
                    }
                }
            }
        });
        // Rows are gathered and added after the forEach ends, so the list is never changed while
        // it is being walked.
        showMoMtrllocDtList.addAll(addTrayList);
    }

    /**
     * Group version of the show/hide step. Rows are split into the current order and other orders.
     * The other orders' rows are indexed, then the current rows that can merge are indexed.
     * Finally only the current order's rows are filtered. mainMergeResultDataRow is shared across
     * rows, so the first row at a position and main material stores the merged totals and later
     * rows reuse them.
     */
    private List<DataRowImpl> calcResultShowOrHideForMoGrp(DataRow params, List<DataRowImpl> moMtrllocDtList
            , DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow) {
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        List<DataRowImpl> curMoLocList = new ArrayList<>();
        List<DataRowImpl> otherMoLocList = new ArrayList<>();
        // Drops rows that are not LPN-managed and rows of material classes that cannot be
        // prepared. It also hides current rows taken over by another order, so both lists hold
        // only candidates.
        groupByMoMtrllocList(params, moMtrllocDtList, curMoLocList, otherMoLocList);

        //其它工单可合并的位置数据
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();

        //其它工单物料+SKU的可合并标记
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
        // Must run before the current-order screen, which reads both index rows. It also writes
        // the owning order of each position into the issued-material relation data, and the owner
        // check in isCalcResultShowOrHideForMoGrpFunc reads that.
        screenOtherMoCanMergeLocList(params, otherMoLocList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);

        //当前工单可合并的位置数据
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        // Adds each current row's mtrlloc_id to curMoCanMergeDataRow when it passes, along with
        // lists of other-order rows keyed by position and main material.
        screenCurMoCanMergeLocList(params, curMoLocList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow
                , otherMoCanMergeDataRow);

        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();

        //只返回第一条满足条件的数据
        if (isReturnOneDataTable(params)) {
            // Stops at the first current row that passes. Shared maps are changed only for the
            // rows checked so far.
            for (DataRowImpl row : curMoLocList) {
                if (isCalcResultShowOrHideForMoGrpFunc(params, row, curMoCanMergeDataRow, moMtrlOutRelDataRow
                        , mainMergeResultDataRow, storelocCodeDataRow, moDevCodePosSeqDataRow
                        , otherMoCanMergeDataRow, isPointMtrlNeed)) {
                    List<DataRowImpl> result = new ArrayList<>(16);
                    result.add(row);
                    return result;
                }
            }
        }

        // The filter changes the shared maps as it goes, so row order matters. The first row at a
        // position and main material takes in the other orders' quantities, and later rows read
        // the cached totals.
        List<DataRowImpl> result = curMoLocList.stream().filter(row -> {
            return isCalcResultShowOrHideForMoGrpFunc(params, row, curMoCanMergeDataRow, moMtrlOutRelDataRow
                    , mainMergeResultDataRow, storelocCodeDataRow, moDevCodePosSeqDataRow
                    , otherMoCanMergeDataRow, isPointMtrlNeed);
        }).collect(Collectors.toList());
        // Debug only. Keys starting with cur_mo_merge hold lists of strings, not rows, so they are
        // skipped. The other lists show other-order rows still left after filtering.
        if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
            otherMoCanMergeDataRow.forEach((key, list) -> {
                if (!key.startsWith("cur_mo_merge")) {
                    for (DataRow dataRow : (List<DataRow>) list) {
                        logger.debug("不合并：排位表工单：{}，物料：{}，设备：{}，分区：{}，位置：{}，SKU：{}未找到匹配数据"
                                , dataRow.getString("mo_code")
                                , dataRow.getString("mtrl_code")
                                , dataRow.getString("dev_code")
                                , dataRow.getString("sub_code")
                                , dataRow.getString("pos_code")
                                , dataRow.getString("sku_code"));
                    }
                }

            });
        }
        return result;
    }

    /**
     * Current rows that passed the merge screen take one of the two merge paths. Rows excluded
     * there, such as pre-processing SKUs, rows marked not to merge, or PCB and auxiliary rows on a
     * partial board side, are judged alone by getResultForNotMerge.
     */
    private boolean isCalcResultShowOrHideForMoGrpFunc(DataRow params, DataRowImpl row
            , DataRow curMoCanMergeDataRow, DataRow moMtrlOutRelDataRow, DataRow mainMergeResultDataRow
            , DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow, DataRow otherMoCanMergeDataRow
            , boolean isPointMtrlNeed) {
        // The owner key names the order that already prepared or loaded this position and
        // material. It is set by screenOtherMoCanMergeLocList. When the key is absent, the default
        // is the current mo_code, so the row passes.
        if (curMoCanMergeDataRow.exists(row.getString("mtrlloc_id"))) {
            // 机种+位置+物料，且不属于本工单能备料的，不显示
            String locMainOutMoCodeKey = getKey(row, new String[]{"dev_code", "sub_code", "pos_code", "mtrl_code"}
                    , "mpout");
            //如果是托盘，从dev_code+mtrl_code去取即可
            if (2 == row.getInt("pos_type")) {
                // Trays are tracked per device and material. Any position of the tray with
                // material already issued to another order hides the row.
                locMainOutMoCodeKey = getKey(row, new String[]{"dev_code", "mtrl_code"}, "mpout");
            }

            // Example: the owner recorded for D1 and P3 with material M is order B while the
            // current order is A, so the row is hidden. If nothing was recorded, the default is A
            // and the row goes on to the quantity checks.
            if (!StringUtils.equals(params.getString("mo_code")
                    , DataRowUtils.getStringOrDef(moMtrlOutRelDataRow
                            , locMainOutMoCodeKey, params.getString("mo_code")))) {
                logger.debug("删除：其它工单{} 已备料或上料或待转,data:{}", params.getString("mo_code"), CoreUtils.objectToJson(row));
                return false;
            }

            // With exact material need, merging pairs only rows with the same material and SKU.
            // Otherwise main and substitute materials at a shared position are pooled per main
            // material.
            if (isPointMtrlNeed) {
                return getResultForMergeAndIsPointMtrlNeed(params, row, storelocCodeDataRow, moDevCodePosSeqDataRow
                        , mainMergeResultDataRow, otherMoCanMergeDataRow);
            } else {
                return getResultForMergeAndNotPointMtrlNeed(params, row, storelocCodeDataRow, moDevCodePosSeqDataRow
                        , mainMergeResultDataRow, otherMoCanMergeDataRow, curMoCanMergeDataRow);
            }
        } else {
            return getResultForNotMerge(params, row, storelocCodeDataRow, moDevCodePosSeqDataRow, mainMergeResultDataRow);
        }
    }


    /**
     * Merge path without exact material need. The position's demand and issued quantities are
     * pooled across orders per main material. A row is hidden when its first-set issued quantity
     * reaches its first-set demand. Totals are cached in mainMergeResultDataRow by position and
     * main material, so each position merges other orders only once.
     */
    private boolean getResultForMergeAndNotPointMtrlNeed(DataRow params, DataRowImpl row
            , DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow, DataRow mainMergeResultDataRow
            , DataRow otherMoCanMergeDataRow, DataRow curMoCanMergeDataRow) {
        //不指定包装，物料主替代需要同时考虑
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        //获取需求数量,领料数量，总出库数量
        BigDecimal mnQty = BigDecimal.ZERO;
        BigDecimal totalLocMnQty = BigDecimal.ZERO;
        BigDecimal curMoFirstLocMnQty = BigDecimal.ZERO;
        BigDecimal totalLocOutQty = BigDecimal.ZERO;
        BigDecimal curMoFirstLocOutQty = BigDecimal.ZERO;
        boolean isExistsLoc = false;

        String curMoMainPosTotalLocMnKey = "";
        String curMoMainPosTotalLocOutKey = "";
        String curMoMainPosTotalLocOutFirstKey = "";

        // The material's own demand for this order and main material, stored with the tn_qty
        // suffix by the relation helpers. It is reported as mn_qty.
        String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
        //工单原始需求数量
        mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
        logger.debug("当前工单物料：{} ，需求数量:{}", row.getString("mtrl_code"), mnQty);

        // loc_mn_qty holds the whole-order position demand taken from the show-all pass.
        // first_loc_mn_qty holds the first-set share worked out by calcMoMtrllocRelationQty.
        totalLocMnQty = row.getNumeric("loc_mn_qty");
        curMoFirstLocMnQty = row.getNumeric("first_loc_mn_qty");
        if (2 == row.getInt("pos_type")) {
            logger.debug("当前工单托盘主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}，首套：{}"
                    , row.getString("main_code")
                    , row.getString("dev_code")
                    , row.getString("sub_code")
                    , row.getString("pos_code")
                    , totalLocMnQty
                    , curMoFirstLocMnQty);
            // Issued quantity for a tray is read per order, device and main material. For a single
            // position it is read per order, device, sub-area, position and main material. Missing
            // keys count as zero.
            String trayLocMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "main_code"}
                    , "tray");
            BigDecimal trayLocMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
            totalLocOutQty = trayLocMainOutQty;
        } else {
            logger.debug("当前工单主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}，首套：{}"
                    , row.getString("main_code")
                    , row.getString("dev_code")
                    , row.getString("sub_code")
                    , row.getString("pos_code")
                    , totalLocMnQty
                    , curMoFirstLocMnQty);
            String locMainOutQtyKey = getKey(row, new String[]{
                    "mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
        }

        logger.debug("当前工单主料：{}，设备：{}，分区：{}，位置：{}，位置出库数：{}"
                , row.getString("main_code")
                , row.getString("dev_code")
                , row.getString("sub_code")
                , row.getString("pos_code")
                , totalLocOutQty);
        // These cache keys leave out mo_code, so every current row at the same position and main
        // material shares one set of totals.
        curMoMainPosTotalLocMnKey = getKey(row, new String[]{"dev_code", "sub_code", "pos_code", "main_code"}
                , "total_loc_mn_qty");
        curMoMainPosTotalLocOutKey = getKey(row, new String[]{"dev_code", "sub_code", "pos_code", "main_code"}
                , "total_loc_out_qty");
        curMoMainPosTotalLocOutFirstKey = getKey(row, new String[]{"dev_code", "sub_code", "pos_code", "main_code"}
                , "total_loc_out_first_qty");
        // Tray rows key the cache by device and main material, so all positions of one tray share
        // a single total.
        if (2 == row.getInt("pos_type")) {
            //托盘按设备+主料累加
            curMoMainPosTotalLocMnKey = getKey(row, new String[]{"dev_code", "main_code"}, "total_loc_mn_qty");
            curMoMainPosTotalLocOutKey = getKey(row, new String[]{"dev_code", "main_code"}, "total_loc_out_qty");
            curMoMainPosTotalLocOutFirstKey = getKey(row, new String[]{"dev_code", "main_code"}
                    , "total_loc_out_first_qty");
            // A row after the first at this position or tray reuses the cached totals. isExistsLoc
            // then blocks a second merge of the other orders.
            if (mainMergeResultDataRow.exists(curMoMainPosTotalLocMnKey)) {
                totalLocMnQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocMnKey);
                totalLocOutQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocOutKey);
                isExistsLoc = true;
                curMoFirstLocOutQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocOutFirstKey);
            }
        } else if (mainMergeResultDataRow.exists(curMoMainPosTotalLocMnKey)) {
            totalLocMnQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocMnKey);
            totalLocOutQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocOutKey);
            isExistsLoc = true;
            curMoFirstLocOutQty = mainMergeResultDataRow.getNumeric(curMoMainPosTotalLocOutFirstKey);
        }
        // If nothing was cached, the first-set issued quantity starts from this row's own position
        // issued quantity. Quantities of common materials from other orders are added to it below.
        if (!isExistsLoc) {
            curMoFirstLocOutQty = totalLocOutQty;
        }
        logger.debug("当前工单主料位置的首套备料总出库数：{}", curMoFirstLocOutQty);
        // main_mtrl_sku_mn_qty and main_mtrl_sku_out_qty start from this order's own SKU totals.
        // They then add whatever earlier rows stored under this row's other_merge_ key.
        String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
        //合并物料的SN的总需求数量
        String otherMergeMoMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}
                , "other_merge_");

        //添加主料+物料+SKU的总量
        row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
        row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
        addQtyToRow(row, "main_mtrl_sku_mn_qty"
                , getNumberOrDefaultZero(mnMtrlRelDataRow, otherMergeMoMainMtrlSkuKey));
        addQtyToRow(row, "main_mtrl_sku_out_qty"
                , getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMergeMoMainMtrlSkuKey));

        // Other orders are merged only the first time a position is seen, and only if the current
        // order and main material were registered for merging by screenCurMoCanMergeLocList.
        String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
        //位置未累加过，且存在可合并的其它工单主料时，累加其它工单的数量
        if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey) && !isExistsLoc) {
            String curMoMainPosKey = getKey(row, new String[]{"dev_code", "sub_code", "pos_code", "main_code"});
            if (2 == row.getInt("pos_type")) {
                //托盘按设备+主料
                curMoMainPosKey = getKey(row, new String[]{"dev_code", "main_code"});
            }

            // The list holds other-order rows at the same position and material or SKU, gathered
            // by screenCurMoCanMergeLocList. It is keyed by device, sub-area, position and main
            // material, or by device and main material for trays.
            if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                List<DataRow> list = (List<DataRow>) curMoCanMergeDataRow.getObject(curMoMainPosKey, List.class);
                logger.debug("剩余可合并其它工单数据：{}条", list.size());
                for (DataRow otherRow : list) {
                    // Another order's row with the same material and SKU adds its demand and
                    // issued quantities straight onto this row's SKU totals.
                    if (StringUtils.equals(
                            getKey(row, new String[]{"mtrl_code", "sku_code"})
                            , getKey(otherRow, new String[]{"mtrl_code", "sku_code"}))) {
                        //同一个物料，不同工单的加上
                        String moMainMtrlSkuKeyForOther = getKey(otherRow
                                , new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                        addQtyToRow(row, "main_mtrl_sku_mn_qty"
                                , mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
                        addQtyToRow(row, "main_mtrl_sku_out_qty"
                                , getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));
                    } else {
                        //不同的物料，不同的工单，但是主料，位置相同的，需要记录到最终总需求和可以出库的字段上
                        String otherMoMainMtrlSkuKeyForOther = getKey(otherRow
                                , new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                        // A different material is saved under this row's other_merge_ key. That
                        // key was already read above, so only later rows with the same order, main
                        // material, material and SKU pick it up.
                        addQtyToRow(mnMtrlRelDataRow, otherMergeMoMainMtrlSkuKey
                                , getNumberOrDefaultZero(mnMtrlRelDataRow, otherMoMainMtrlSkuKeyForOther));
                        addQtyToRow(moMtrlOutRelDataRow, otherMergeMoMainMtrlSkuKey
                                , getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMainMtrlSkuKeyForOther));

                    }

                    // Every merged row adds its position demand, whatever its material. Example:
                    // own loc_mn_qty 100 plus another order's 50 gives total_loc_mn_qty 150.
                    // Issued 30 plus 20 gives 50.
                    BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
                    totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);
                    if (2 == otherRow.getInt("pos_type")) {
                        logger.debug("合并工单：{}，托盘主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}"
                                , otherRow.getString("mn_code")
                                , otherRow.getString("main_code")
                                , otherRow.getString("dev_code")
                                , otherRow.getString("sub_code")
                                , otherRow.getString("pos_code")
                                , totalLocMnQtyForOther);
                        String trayLocMainOutQtyKey = getKey(otherRow, new String[]{"mo_code", "dev_code", "main_code"}
                                , "tray");
                        BigDecimal trayLocMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow
                                , trayLocMainOutQtyKey);
                        totalLocOutQty = NumberUtils.add(trayLocMainOutQtyForOther, totalLocOutQty);
                        logger.debug("合并工单：{}，托盘主料：{}，设备：{}，位置出库数：{}"
                                , otherRow.getString("mn_code")
                                , otherRow.getString("main_code")
                                , otherRow.getString("dev_code")
                                , trayLocMainOutQtyForOther);

                        //这里只需要处理位置的首套备料合并情况 + 总出库数量
                        logger.debug("当前工单主料位置的首套备料总出库数：{}", curMoFirstLocOutQty);
                        //合并工单共用料的出库数量
                        String commonListOtherMoMainPosKey = getKey(otherRow
                                , new String[]{"mo_code", "dev_code", "main_code"}, "common_list");
                        List<DataRow> commonList = new ArrayList<>();
                        if (curMoCanMergeDataRow.exists(commonListOtherMoMainPosKey)) {
                            commonList = (List<DataRow>) curMoCanMergeDataRow
                                    .getObject(commonListOtherMoMainPosKey, List.class);
                        }

                        if (!commonList.isEmpty()) {
                            for (DataRow commonOtherRow : commonList) {
                                String trayLocMtrlOutQtyKey = getKey(commonOtherRow
                                        , new String[]{"mo_code", "dev_code", "main_code", "mtrl_code"}, "tray");
                                BigDecimal thisMtrlCanMergeQty = getNumberOrDefaultZero(moMtrlOutRelDataRow
                                        , trayLocMtrlOutQtyKey);
                                logger.debug("合并工单：{}，托盘主料：{}，共用料物料：{}，设备：{}，出库数：{}，首套备料总出库数：{}+{} = {}"
                                        , commonOtherRow.getString("mn_code")
                                        , commonOtherRow.getString("main_code")
                                        , commonOtherRow.getString("mtrl_code")
                                        , commonOtherRow.getString("dev_code")
                                        , thisMtrlCanMergeQty
                                        , curMoFirstLocOutQty
                                        , thisMtrlCanMergeQty
                                        , NumberUtils.add(curMoFirstLocOutQty, thisMtrlCanMergeQty));
                                // Example: the first-set issued quantity is 10, and two common
                                // rows for this tray issued 5 and 0. After both, it is 15, and
                                // that is compared with first_loc_mn_qty below.
                                curMoFirstLocOutQty = NumberUtils.add(thisMtrlCanMergeQty, curMoFirstLocOutQty);
                            }
                        }
                    } else {
                        logger.debug("合并工单：{}，主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}"
                                , otherRow.getString("mn_code")
                                , otherRow.getString("main_code")
                                , otherRow.getString("dev_code")
                                , otherRow.getString("sub_code")
                                , otherRow.getString("pos_code")
                                , totalLocMnQtyForOther);
                        String locMainOutQtyKey = getKey(otherRow, new String[]{
                                "mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                        BigDecimal locMainOutQtyFotOther = getNumberOrDefaultZero(moMtrlOutRelDataRow
                                , locMainOutQtyKey);
                        totalLocOutQty = NumberUtils.add(locMainOutQtyFotOther, totalLocOutQty);
                        logger.debug("合并工单：{}，主料：{}，设备：{}，分区：{}，位置：{}，位置出库数：{}"
                                , otherRow.getString("mn_code")
                                , otherRow.getString("main_code")
                                , otherRow.getString("dev_code")
                                , otherRow.getString("sub_code")
                                , otherRow.getString("pos_code")
                                , locMainOutQtyFotOther);

                        //合并工单共用料的出库数量
                        String commonListOtherMoMainPosKey = getKey(otherRow
                                , new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"}
                                , "common_list");
                        List<DataRow> commonList = new ArrayList<>();
                        if (curMoCanMergeDataRow.exists(commonListOtherMoMainPosKey)) {
                            commonList = (List<DataRow>) curMoCanMergeDataRow
                                    .getObject(commonListOtherMoMainPosKey, List.class);
                        }

                        if (!commonList.isEmpty()) {
                            for (DataRow commonOtherRow : commonList) {
                                String locMtrlOutQtyKey = getKey(commonOtherRow
                                        , new String[]{"mo_code", "dev_code", "sub_code", "pos_code"
                                                , "main_code", "mtrl_code"});
                                BigDecimal thisMtrlCanMergeQty = getNumberOrDefaultZero(moMtrlOutRelDataRow
                                        , locMtrlOutQtyKey);
                                logger.debug("合并工单：{}，主料：{}，共用料物料：{}，设备：{}，分区：{}，位置：{}，出库数：{}"
                                                + "，首套备料总出库数：{}+{} = {}"
                                        , commonOtherRow.getString("mn_code")
                                        , commonOtherRow.getString("main_code")
                                        , commonOtherRow.getString("mtrl_code")
                                        , commonOtherRow.getString("dev_code")
                                        , commonOtherRow.getString("sub_code")
                                        , commonOtherRow.getString("pos_code")
                                        , thisMtrlCanMergeQty
                                        , curMoFirstLocOutQty
                                        , thisMtrlCanMergeQty
                                        , NumberUtils.add(curMoFirstLocOutQty, thisMtrlCanMergeQty));
                                curMoFirstLocOutQty = NumberUtils.add(thisMtrlCanMergeQty, curMoFirstLocOutQty);
                            }
                        }
                    }
                }
                // Removing the list stops a later current row at this position from merging the
                // same other-order rows again.
                curMoCanMergeDataRow.remove(curMoMainPosKey);
            }
        }

        //主料位置关系
        if (!isExistsLoc && StringUtils.isNotBlank(curMoMainPosTotalLocMnKey)) {
            isExistsLoc = true;
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocMnKey, totalLocMnQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutKey, totalLocOutQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutFirstKey, curMoFirstLocOutQty);
        }

        // Both branches compare first-set figures only. The pooled totals are just copied onto the
        // row. Example: first_loc_mn_qty 40 with 45 issued hides the row. With 30 issued it stays.
        if (2 == row.getInt("pos_type")) {
            if (NumberUtils.greaterEqual(curMoFirstLocOutQty, curMoFirstLocMnQty)) {
                logger.debug("删除：托盘 -位置出库数（{}）>=位置需求数（{}） ,data:{}"
                        , curMoFirstLocOutQty
                        , totalLocMnQty
                        , CoreUtils.objectToJson(row));
                return false;
            }
        } else {
            if (NumberUtils.greaterEqual(curMoFirstLocOutQty, curMoFirstLocMnQty)) {
                logger.debug("删除：位置出库数（{}）>=首套位置需求数（{}） ,data:{}"
                        , curMoFirstLocOutQty
                        , curMoFirstLocMnQty
                        , CoreUtils.objectToJson(row));
                return false;
            }
        }

        row.setNumeric("first_loc_mn_qty", curMoFirstLocMnQty);

        // The three lookup columns are cleared before filling, so a value from an earlier pass
        // over the same row object cannot stay behind. storeloc_code is keyed by order and
        // material, and pos_seq by mtrlloc_id.
        row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
        String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
        if (storelocCodeDataRow.exists(storelocKey)) {
            row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
        }
        if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
            //取排位序号
            row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
        }
        row.setNumeric("mn_qty", mnQty);
        row.setNumeric("total_loc_mn_qty", totalLocMnQty);
        row.setNumeric("total_loc_out_qty", totalLocOutQty);
        //主料位置关系
        if (!isExistsLoc && StringUtils.isNotBlank(curMoMainPosTotalLocMnKey)) {
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocMnKey, totalLocMnQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutKey, totalLocOutQty);
            mainMergeResultDataRow.setNumeric(curMoMainPosTotalLocOutFirstKey, curMoFirstLocOutQty);
        }
        // The group-merged demand for the order and main material, stored with the merge_tn_qty_s
        // suffix, is used when present. Otherwise the plain demand for the order and main material
        // is used. screenDevAndSubCodeAndMpworkSkuAttr later adds other mains' merge quantity to
        // this value.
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
     * Merge path with exact material need. Other orders' rows are merged only when they have the
     * same material and SKU at the same device, sub-area and position, or the same device for
     * trays. Each merged row is taken off the shared list, so it counts toward one current row
     * only.
     */
    private boolean getResultForMergeAndIsPointMtrlNeed(DataRow params, DataRowImpl row
            , DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow, DataRow mainMergeResultDataRow
            , DataRow otherMoCanMergeDataRow) {

        //精确物料，按相同物料+SKU合并其它工单的位置数量
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        //获取需求数量,领料数量，总出库数量
        BigDecimal mnQty = BigDecimal.ZERO;
        BigDecimal totalLocMnQty = BigDecimal.ZERO;
        BigDecimal curMoFirstLocMnQty = BigDecimal.ZERO;
        BigDecimal totalLocOutQty = BigDecimal.ZERO;

        String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
        //工单原始需求数量
        mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
        logger.debug("当前工单物料：{} ，需求数量:{}", row.getString("mtrl_code"), mnQty);

        totalLocMnQty = row.getNumeric("loc_mn_qty");
        curMoFirstLocMnQty = row.getNumeric("first_loc_mn_qty");
        if (2 == row.getInt("pos_type")) {
            logger.debug("当前工单托盘主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}，首套：{}"
                    , row.getString("main_code")
                    , row.getString("dev_code")
                    , row.getString("sub_code")
                    , row.getString("pos_code")
                    , totalLocMnQty
                    , curMoFirstLocMnQty);
            String trayLocMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "main_code"}
                    , "tray");
            BigDecimal trayLocMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
            totalLocOutQty = trayLocMainOutQty;
        } else {
            logger.debug("当前工单主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}，首套：{}"
                    , row.getString("main_code")
                    , row.getString("dev_code")
                    , row.getString("sub_code")
                    , row.getString("pos_code")
                    , totalLocMnQty
                    , curMoFirstLocMnQty);
            String locMainOutQtyKey = getKey(row, new String[]{
                    "mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
        }

        String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
        //添加主料+物料+SKU的总量
        row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
        row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow
                , moMainMtrlSkuKey));

        logger.debug("当前工单主料：{}，设备：{}，分区：{}，位置：{}，位置出库数：{}"
                , row.getString("main_code")
                , row.getString("dev_code")
                , row.getString("sub_code")
                , row.getString("pos_code")
                , totalLocOutQty);

        // Other orders' rows are indexed by material and SKU alone. Position matching is done
        // inside the loop, and rows that do not match are kept for later current rows.
        String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
        //其它工单存在相同物料+SKU的可合并数据
        if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
            List<DataRow> otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow
                    .getObject(mtrlSkuMergeKey, List.class);
            logger.debug("mtrlSkuMergeKey:{},剩余可合并其它工单数据：{}条"
                    , mtrlSkuMergeKey, otherMoMtrlSkuLocList.size());
            List<DataRow> subMoMtrlSkuLocList = new ArrayList<>();
            // Every row left for this material and SKU is checked. Matched rows add their position
            // demand and issued quantity, and the rest are collected to be written back.
            for (DataRow otherRow : otherMoMtrlSkuLocList) {
                //同一个物料、SKU和位置才合并
                boolean isMerge = getKey(row, new String[]{"mtrl_code", "dev_code", "sub_code"
                        , "pos_code", "sku_code"}).equals(getKey(otherRow
                        , new String[]{"mtrl_code", "dev_code", "sub_code", "pos_code", "sku_code"}));
                // For another order's tray row, the match needs only material, device and SKU. A
                // tray on the same device therefore merges whatever position the current row has.
                if (2 == otherRow.getInt("pos_type")) {
                    isMerge = getKey(row, new String[]{
                            "mtrl_code", "dev_code", "sku_code"}).equals(getKey(otherRow, new String[]{
                            "mtrl_code", "dev_code", "sku_code"}));
                }
                // Example: the current position needs 100 with 30 issued, and a matching row of
                // another order needs 50 with 20 issued. The totals become 150 and 50.
                if (isMerge) {
                    BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
                    if (2 == otherRow.getInt("pos_type")) {
                        logger.debug("合并工单：{}，托盘主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}"
                                , otherRow.getString("mn_code")
                                , otherRow.getString("main_code")
                                , otherRow.getString("dev_code")
                                , otherRow.getString("sub_code")
                                , otherRow.getString("pos_code")
                                , totalLocMnQtyForOther);
                        totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);
                        String trayLocMainOutQtyKey = getKey(otherRow, new String[]{"mo_code", "dev_code", "main_code"}
                                , "tray");
                        BigDecimal trayLocMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow
                                , trayLocMainOutQtyKey);
                        totalLocOutQty = NumberUtils.add(trayLocMainOutQtyForOther, totalLocOutQty);
                        logger.debug("合并工单：{}，托盘主料：{}，设备：{}，位置出库数：{}"
                                , otherRow.getString("mn_code")
                                , otherRow.getString("main_code")
                                , otherRow.getString("dev_code")
                                , trayLocMainOutQtyForOther);
                    } else {
                        logger.debug("合并工单：{}，主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}"
                                , otherRow.getString("mn_code")
                                , otherRow.getString("main_code")
                                , otherRow.getString("dev_code")
                                , otherRow.getString("sub_code")
                                , otherRow.getString("pos_code")
                                , totalLocMnQtyForOther);
                        totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);
                        String locMainOutQtyKey = getKey(otherRow, new String[]{
                                "mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                        BigDecimal locMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow
                                , locMainOutQtyKey);
                        totalLocOutQty = NumberUtils.add(locMainOutQtyForOther, totalLocOutQty);
                        logger.debug("合并工单：{}，主料：{}，设备：{}，分区：{}，位置：{}，位置出库数：{}"
                                , otherRow.getString("mn_code")
                                , otherRow.getString("main_code")
                                , otherRow.getString("dev_code")
                                , otherRow.getString("sub_code")
                                , otherRow.getString("pos_code")
                                , locMainOutQtyForOther);
                    }

                    //同一个物料，不同工单的加上
                    String moMainMtrlSkuKeyForOther = getKey(otherRow
                            , new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                    //添加主料+物料+SKU的总量
                    addQtyToRow(row, "main_mtrl_sku_mn_qty"
                            , mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
                    addQtyToRow(row, "main_mtrl_sku_out_qty"
                            , getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));
                } else {
                    subMoMtrlSkuLocList.add(otherRow);
                }
            }
            // Only rows that did not match are written back, so a row from another order cannot be
            // merged twice.
            otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, subMoMtrlSkuLocList);
            logger.debug("剩余可合并其它工单数据：{}条", subMoMtrlSkuLocList.size());
        }

        // With show_all "y" the pooled totals decide. Otherwise the pooled issued quantity is
        // compared with this row's first-set demand. Example: first-set demand 40 with 25 issued
        // here and 20 from a merged order makes 45, and the row is hidden.
        if (2 == row.getInt("pos_type")) {
            if (isShowAllOneMp(params)) {
                if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                    logger.debug("删除：托盘 -位置出库数（{}）>=位置需求数（{}） ,data:{}"
                            , totalLocOutQty
                            , totalLocMnQty
                            , CoreUtils.objectToJson(row));
                    return false;
                }
            } else {
                if (NumberUtils.greaterEqual(totalLocOutQty, curMoFirstLocMnQty)) {
                    logger.debug("删除：托盘 -位置出库数（{}）>=首套位置需求数（{}） ,data:{}"
                            , totalLocOutQty
                            , curMoFirstLocMnQty
                            , CoreUtils.objectToJson(row));
                    return false;
                }
            }
        } else {
            if (isShowAllOneMp(params)) {
                //查询全部时按位置总需求数判断
                if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                    logger.debug("删除：位置出库数（{}）>=位置需求数（{}） ,data:{}"
                            , totalLocOutQty
                            , totalLocMnQty
                            , CoreUtils.objectToJson(row));
                    return false;
                }
            } else {
                if (NumberUtils.greaterEqual(totalLocOutQty, curMoFirstLocMnQty)) {
                    logger.debug("删除：位置出库数（{}）>=首套位置需求数（{}） ,data:{}"
                            , totalLocOutQty
                            , curMoFirstLocMnQty
                            , CoreUtils.objectToJson(row));
                    return false;
                }
            }
        }

        // Same output fill as the other paths. The lookup columns are cleared and filled again,
        // then quantities and total_mn_qty are set, preferring merge_tn_qty_s when present.
        row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
        String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
        if (storelocCodeDataRow.exists(storelocKey)) {
            row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
        }
        if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
            //取排位序号
            row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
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
     * 返回当前结果值，返回true，则保留，返回false则删除
     * @param params            参数
     * @param row               结果
     * @param storelocCodeDataRow   物料所在的库位关联
     * @param moDevCodePosSeqDataRow 位置所在的排位序号
     * @param mainMergeResultDataRow  主替代的合并结果
     * @return 返回
     */
    private boolean getResultForNotMerge(DataRow params, DataRowImpl row
            , DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow, DataRow mainMergeResultDataRow) {
        // Judges a row alone. It stays only while the issued quantity at its own position, or at
        // its tray for tray rows, is below its first-set demand. Example: first-set demand 40 with
        // 40 issued hides it, and 39 keeps it.
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        //获取需求数量,领料数量，总出库数量
        BigDecimal mnQty = BigDecimal.ZERO;
        BigDecimal totalLocMnQty = BigDecimal.ZERO;
        //首套位置需求数量
        BigDecimal totalFirstLocMnQty = BigDecimal.ZERO;
        BigDecimal totalLocOutQty = BigDecimal.ZERO;
        String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
        //工单原始需求数量
        mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
        logger.debug("当前工单物料：{} ，需求数量:{}", row.getString("mtrl_code"), mnQty);

        // Only first_loc_mn_qty decides here. loc_mn_qty is read after the check and used only for
        // display.
        totalFirstLocMnQty = row.getNumeric("first_loc_mn_qty");
        if (2 == row.getInt("pos_type")) {
            String trayLocMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "main_code"}
                    , "tray");
            BigDecimal trayLocMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
            totalLocOutQty = trayLocMainOutQty;
            if (NumberUtils.greaterEqual(totalLocOutQty, totalFirstLocMnQty)) {
                logger.debug("删除：托盘 -位置出库数（{}）>=位置需求数（{}） ,data:{}"
                        , totalLocOutQty
                        , totalFirstLocMnQty
                        , CoreUtils.objectToJson(row));
                return false;
            }
        } else {
            String locMainOutQtyKey = getKey(row, new String[]{
                    "mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
            if (NumberUtils.greaterEqual(totalLocOutQty, totalFirstLocMnQty)) {
                logger.debug("删除：位置出库数（{}）>=位置需求数（{}） ,data:{}"
                        , totalLocOutQty
                        , totalFirstLocMnQty
                        , CoreUtils.objectToJson(row));
                return false;
            }
        }
        // The whole-order position demand is read only now, after the row has passed, so it plays
        // no part in the hide decision.
        totalLocMnQty = row.getNumeric("loc_mn_qty");

        row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
        String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
        if (storelocCodeDataRow.exists(storelocKey)) {
            row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
        }
        if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
            //取排位序号
            row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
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
        //添加主料+物料+SKU的总需求量
        row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
        //添加主料+物料+SKU的总出库量
        row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
        logger.debug("备料列表当前行结果,data:{}", CoreUtils.objectToJson(row));
        return true;
    }

    /**
     * Decides which current rows can merge. Rows excluded here are left unmarked and later take
     * the not-merge path. In the non-exact branch, this also collects other orders' rows at
     * matching positions under this row's position and main material key, plus a common list per
     * other order.
     */
    private void screenCurMoCanMergeLocList(DataRow params, List<DataRowImpl> curMoLocList
            , DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow) {

        //记录当前工单可与其它工单合并的位置数据
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
        logger.debug("当前工单过滤可合并数据，start.");
        for (DataRowImpl row : curMoLocList) {
            // A material and SKU with pre-processing work is kept out of merging.
            String reworkSkuKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.existsAndNotEmpty(reworkSkuKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code")
                        , row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }

            // A not_merge flag on the order and main material in the demand relation data keeps
            // every row of that pair out of merging.
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                //需求表明确标识物料不合并
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            // Rows with mtrl_spcl 4 or 5, logged as PCB or auxiliary material, merge only when the
            // order's board side equals 0, logged as whole board. The side comes from
            // bom_side_row, filled by getAllMoStdCyData.
            if ((4 == row.getInt("mtrl_spcl")
                    || 5 == row.getInt("mtrl_spcl"))
                && !isEqualsBomSide(params, row.getString("mo_code"), 0)
                    ) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            // Exact material need: a main material with substitutes, meaning more than one code in
            // its mtrl_grp list, is not merged. A row merges only if some other order offers the
            // same material and SKU.
            if (isPointMtrlNeed) {
                //存在主替代的情况不合并
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }

                // A missing mtrl_grp entry counts as an empty list, so a main material with no
                // recorded group is treated as having no substitutes.
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }

                //其它工单需存在相同的物料 + SKU
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
            } else {
                //按物料 + SKU找到其它工单的工单 + 主料
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                // Non-exact need: finds each other order and main material that uses this material
                // and SKU, and registers it under the current order's cur_mo_merge key. If none
                // exists, the row is still marked below and takes the merge path with nothing to
                // add.
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = (List<String>) otherMoMtrlSkuMergeRow
                            .getObject(mtrlSkuToMainKey, List.class);
                    // Each other order and main material found is added to the cur_mo_merge list
                    // only if it is not there yet. The list is then stored again under the same
                    // key.
                    for (String moMainStr : moMainList) {
                        String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                        List<String> otherMoMainStrs = new ArrayList<>();
                        if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                            otherMoMainStrs = (List<String>) otherMoCanMergeDataRow
                                    .getObject(curMoMainCanMergeKey, List.class);
                        }
                        //避免重复记录相同的工单 + 主料
                        if (!otherMoMainStrs.contains(moMainStr)) {
                            otherMoMainStrs.add(moMainStr);
                        }
                        otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
                        //只能归属一次
                        existsMergeRow.setString(moMainStr, "y");
                        List<DataRow> otherMoLocList = (List<DataRow>) otherMoCanMergeDataRow
                                .getObject(moMainStr, List.class);
                        for (DataRow otherMoLocRow : otherMoLocList) {
                            // The tray branch applies only when both rows are trays. A tray row
                            // paired with a single position falls to the exact position match in
                            // the else branch.
                            if (2 == row.getInt("pos_type")
                                    && 2 == otherMoLocRow.getInt("pos_type")) {
                                String curMoKey = getKey(row, new String[]{
                                        "dev_code", "mtrl_code", "sku_code"});
                                String otherMoKey = getKey(otherMoLocRow, new String[]{
                                        "dev_code", "mtrl_code", "sku_code"});
                                if (curMoKey.equals(otherMoKey)) {
                                    //托盘按相同设备、物料、SKU归集其它工单的位置
                                    String otherMoMainPosKey = getKey(otherMoLocRow,
                                            new String[]{"dev_code", "main_code"});
                                    // The once-only key for trays has no order code. Only the
                                    // first row of any other order at a device and main material
                                    // joins the position list, but each row still joins its own
                                    // order's common list.
                                    if (existsMergeRow.notExists(otherMoMainPosKey)) {
                                        //其它工单的主料位置数据归集到当前工单数据内
                                        String curMoMainPosKey = getKey(row, new String[]{
                                                "dev_code", "main_code"});
                                        List<DataRow> list = new ArrayList<>();
                                        if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                                            list = (List<DataRow>) curMoCanMergeDataRow.getObject(curMoMainPosKey
                                                    , List.class);
                                        }
                                        list.add(otherMoLocRow);
                                        curMoCanMergeDataRow.setObject(curMoMainPosKey, list);

                                        //只能归属一次
                                        existsMergeRow.setString(otherMoMainPosKey, "y");
                                    }

                                    // The common list keyed by the other order, device and main
                                    // material gets every matching row.
                                    // getResultForMergeAndNotPointMtrlNeed adds their issued
                                    // quantities to the first-set issued quantity.
                                    String commonListOtherMoMainPosKey = getKey(otherMoLocRow,
                                            new String[]{"mo_code", "dev_code", "main_code"},
                                            "common_list");
                                    List<DataRow> commonList = new ArrayList<>();
                                    if (curMoCanMergeDataRow.exists(commonListOtherMoMainPosKey)) {
                                        commonList = (List<DataRow>) curMoCanMergeDataRow
                                                .getObject(commonListOtherMoMainPosKey, List.class);
                                    }
                                    commonList.add(otherMoLocRow);
                                    curMoCanMergeDataRow.setObject(commonListOtherMoMainPosKey, commonList);
                                }
                            } else {
                                String curMoKey = getKey(row, new String[]{
                                        "dev_code", "sub_code", "pos_code", "mtrl_code", "sku_code"});
                                String otherMoKey = getKey(otherMoLocRow, new String[]{
                                        "dev_code", "sub_code", "pos_code", "mtrl_code", "sku_code"});
                                // For single positions, device, sub-area, position, material and
                                // SKU must all match. The once-only key below includes the other
                                // order's code, so each other order's position is collected once.
                                if (curMoKey.equals(otherMoKey)) {
                                    //相同设备+位置+物料+SKU才归集其它工单的位置
                                    String otherMoMainPosKey = getKey(otherMoLocRow,
                                            new String[]{"mo_code", "dev_code", "sub_code"
                                                    , "pos_code", "main_code"});
                                    if (existsMergeRow.notExists(otherMoMainPosKey)) {
                                        String curMoMainPosKey = getKey(row, new String[]{
                                                "dev_code", "sub_code", "pos_code", "main_code"});
                                        List<DataRow> list = new ArrayList<>();
                                        if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                                            list = (List<DataRow>) curMoCanMergeDataRow.getObject(curMoMainPosKey
                                                    , List.class);
                                        }
                                        list.add(otherMoLocRow);
                                        curMoCanMergeDataRow.setObject(curMoMainPosKey, list);

                                        //只能归属一次
                                        existsMergeRow.setString(otherMoMainPosKey, "y");
                                    }

                                    // As with trays, the common list collects every matching row
                                    // for the other order's position and main material, even when
                                    // the once-only key already blocked it from the position list.
                                    String commonListOtherMoMainPosKey = getKey(otherMoLocRow,
                                            new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"},
                                            "common_list");
                                    List<DataRow> commonList = new ArrayList<>();
                                    if (curMoCanMergeDataRow.exists(commonListOtherMoMainPosKey)) {
                                        commonList = (List<DataRow>) curMoCanMergeDataRow
                                                .getObject(commonListOtherMoMainPosKey, List.class);
                                    }
                                    commonList.add(otherMoLocRow);
                                    curMoCanMergeDataRow.setObject(commonListOtherMoMainPosKey, commonList);
                                }
                            }
                        }
                    }
                }
            }
            //保存本工单的一些可合并的位置数据
            curMoCanMergeDataRow.setString(row.getString("mtrlloc_id"), "y");
        }
        logger.debug("当前工单过滤可合并数据，end.");
    }

    /**
     * Indexes other orders' rows for the current-order merge screen, using the same exclusion
     * rules. It also records in the issued-material data which order owns a position and material,
     * when that order already prepared or loaded there. The owner check then hides current rows at
     * such positions.
     */
    private void screenOtherMoCanMergeLocList(DataRow params, List<DataRowImpl> otherMoLocList
            , DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        logger.debug("其它工单过滤可合并数据，start.");
        // Rows arrive in the placement query's order, by order, process, main material and device,
        // so that order decides which other order claims a position first.
        otherMoLocList.stream().forEach(row -> {
            String reworkSkuKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.existsAndNotEmpty(reworkSkuKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code")
                        , row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                //需求表明确标识物料不合并
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            if ((4 == row.getInt("mtrl_spcl")
                    || 5 == row.getInt("mtrl_spcl"))
                && !isEqualsBomSide(params, row.getString("mo_code"), 0)
                    ) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // Exact need: rows are grouped by material and SKU, and that key is flagged so the
            // current-order screen can test for it without reading the list.
            if (isPointMtrlNeed) {
                //存在主替代的情况不合并
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }

                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }

                //按物料＋SKU记录其它工单可合并的位置数据
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                // The y flag under the plain material and SKU key tells screenCurMoCanMergeLocList
                // that another order offers this material and SKU.
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");
                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey
                            , List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuLocList);
            } else {
                //按物料 + SKU记录工单 + 主料，按工单 + 主料记录位置数据
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                // Non-exact need: the material and SKU map to a list of other order and main
                // material keys, with no duplicates. Each of those keys maps to its rows. The
                // current-order screen follows the first map to reach the rows.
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

            // Trays are claimed per device and material. Single positions are claimed per device,
            // sub-area, position and material.
            if (2 == row.getInt("pos_type")) {
                String locMainOutMoCodeKey = getKey(row, new String[]{
                                "dev_code", "mtrl_code"}
                        , "mpout");
                // The first claim wins. A position and material is given an owner only if no owner
                // is set yet and the other order has prepared or loaded quantity recorded there.
                if (moMtrlOutRelDataRow.notExists(locMainOutMoCodeKey)) {
                    //领料数据中存在数据即表示，可能已经投入本工单或其它工单的备料数据
                    String locMainOutMpOrOnlineTrayQtyKey = getKey(row
                            , new String[]{"mo_code", "dev_code", "main_code"}, "mp_or_online_tray");
                    if (moMtrlOutRelDataRow.existsAndNotEmpty(locMainOutMpOrOnlineTrayQtyKey)) {
                        moMtrlOutRelDataRow.setString(locMainOutMoCodeKey, row.getString("mo_code"));
                    }
                }
            } else {
                String locMainOutMoCodeKey = getKey(row, new String[]{
                                "dev_code", "sub_code", "pos_code", "mtrl_code"}
                        , "mpout");
                if (moMtrlOutRelDataRow.notExists(locMainOutMoCodeKey)) {
                    //领料数据中存在数据即表示，可能已经投入本工单或其它工单的备料数据
                    String locMainOutMpOrOnlineQtyKey = getKey(row
                            , new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"}
                            , "mp_or_online");
                    if (moMtrlOutRelDataRow.existsAndNotEmpty(locMainOutMpOrOnlineQtyKey)) {
                        moMtrlOutRelDataRow.setString(locMainOutMoCodeKey, row.getString("mo_code"));
                    }
                }
            }
        });
        logger.debug("其它工单过滤可合并数据，end.");
    }

    /**
     * Splits placement rows into the current order's rows and other orders' rows, dropping rows
     * that cannot be prepared. Current rows whose position and main material were taken over by
     * another order are then removed. Two passes are needed so that every row at a marked position
     * goes, including substitutes met before the row that caused the mark.
     */
    private void groupByMoMtrllocList(DataRow params, List<DataRowImpl> moMtrllocDtList
            , List<DataRowImpl> curMoLocList, List<DataRowImpl> otherMoLocList) {
        // Expects other_mo_mp_data in params, keyed by material and position for material moved in
        // from other orders. This method adds main material and position marks to it.
        DataRow otherMoMpDataRow = params.getObject("other_mo_mp_data", DataRow.class);
        List<DataRowImpl> curMoAllLocList = new ArrayList<>();
        moMtrllocDtList.forEach(row -> {
            // Only mg_type 1 rows, logged as LPN-managed, stay. Others are dropped from both
            // lists.
            if (1 != row.getInt("mg_type")) {
                logger.debug("删除：物料非LPN管理,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // PCB rows, mtrl_spcl 4, are dropped when isPcbCanMpForMo denies PCB preparation for
            // that row's order.
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // Apart from PCB, only mtrl_spcl 1 can be prepared. Any other class is dropped, and
            // its display name is logged.
            if (!(1 == row.getInt("mtrl_spcl")
                    || 4 == row.getInt("mtrl_spcl"))) {
                logger.debug("删除：不能备料{},data:{}"
                        , columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl"))
                        , CoreUtils.objectToJson(row));
                return;
            }

            // Rows of the requested mo_code are current. Every other order in the group goes to
            // otherMoLocList untouched by the transfer marks.
            if (row.getString("mo_code").equals(params.getString("mo_code"))) {
                curMoAllLocList.add(row);
                // When material was moved in for this material and position, the main material and
                // position are marked, so every substitute there is removed in the second pass.
                if (2 == row.getInt("pos_type")) {
                    String otherMoMpKey = getKey(row, new String[]{
                            "mtrl_code", "dev_code"});
                    if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpKey)) {
                        String otherMoMpMainKey = getKey(row, new String[]{
                                "main_code", "dev_code"});
                        otherMoMpDataRow.setString(otherMoMpMainKey, "y");
                    }
                } else {
                    String otherMoMpKey = getKey(row, new String[]{
                            "mtrl_code", "dev_code", "sub_code", "pos_code"});
                    if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpKey)) {
                        String otherMoMpMainKey = getKey(row, new String[]{
                                "main_code", "dev_code", "sub_code", "pos_code"});
                        otherMoMpDataRow.setString(otherMoMpMainKey, "y");
                    }
                }
            } else {
                otherMoLocList.add(row);
            }
        });

        // Example: main M at P1 has materials X and Y, and X was moved in from another order. The
        // X row marks M at P1, so both X and Y are removed here.
        List<DataRowImpl> newCurMoLocList = curMoAllLocList.stream().filter(row -> {
            //其它工单转入的机种 + 主料 + 位置数据不再出现在当前工单内
            if (2 == row.getInt("pos_type")) {
                String otherMoMpMainKey = getKey(row, new String[]{
                        "main_code", "dev_code"});
                if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpMainKey)) {
                    logger.debug("删除：其它工单转入数据,data:{}", CoreUtils.objectToJson(row));
                    return false;
                }
            } else {
                String otherMoMpMainKey = getKey(row, new String[]{
                        "main_code", "dev_code", "sub_code", "pos_code"});
                if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpMainKey)) {
                    logger.debug("删除：其它工单转入数据,data:{}", CoreUtils.objectToJson(row));
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        // Adds to the caller's list instead of replacing it, so the caller must pass an empty
        // list.
        curMoLocList.addAll(newCurMoLocList);
    }

    /**
     * Single-order show/hide. Main material and position keys are marked for material moved in
     * from other orders, then each row is filtered with isCalcResultShowOrHideFunc. The marks must
     * be complete before filtering, so a substitute seen earlier is still hidden.
     */
    private List<DataRowImpl> calcResultShowOrHide(DataRow params, List<DataRowImpl> moMtrllocDtList
            , DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow) {
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        DataRow otherMoMpDataRow = params.getObject("other_mo_mp_data", DataRow.class);
        // Same marking as groupByMoMtrllocList, applied to all rows, because the non-group path
        // has no list split.
        moMtrllocDtList.forEach(row -> {
            if (2 == row.getInt("pos_type")) {
                String otherMoMpKey = getKey(row, new String[]{
                        "mtrl_code", "dev_code"});
                if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpKey)) {
                    String otherMoMpMainKey = getKey(row, new String[]{
                            "main_code", "dev_code"});
                    otherMoMpDataRow.setString(otherMoMpMainKey, "y");
                }
            } else {
                String otherMoMpKey = getKey(row, new String[]{
                        "mtrl_code", "dev_code", "sub_code", "pos_code"});
                if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpKey)) {
                    String otherMoMpMainKey = getKey(row, new String[]{
                            "main_code", "dev_code", "sub_code", "pos_code"});
                    otherMoMpDataRow.setString(otherMoMpMainKey, "y");
                }
            }
        });

        //只返回第一条满足条件的数据
        if (isReturnOneDataTable(params)) {
            // Return-one mode stops at the first row that passes. Rows after it are not checked
            // and their output columns are not set.
            for (DataRowImpl row : moMtrllocDtList) {
                if (isCalcResultShowOrHideFunc(params, row, otherMoMpDataRow
                        , moMtrlOutRelDataRow, mnMtrlRelDataRow, storelocCodeDataRow, moDevCodePosSeqDataRow)) {
                    List<DataRowImpl> result = new ArrayList<>(16);
                    result.add(row);
                    return result;
                }
            }
        }

        // Rows are kept in placement order. Each kept row has its output columns set as a side
        // effect of the check.
        List<DataRowImpl> result = moMtrllocDtList.stream().filter(row -> {
            return isCalcResultShowOrHideFunc(params, row, otherMoMpDataRow, moMtrlOutRelDataRow, mnMtrlRelDataRow
                    , storelocCodeDataRow, moDevCodePosSeqDataRow);
        }).collect(Collectors.toList());
        return result;
    }

    /**
     * Keeps a row only if it is LPN-managed, is a class that can be prepared, was not taken over
     * by a moved-in order, and its issued quantity is still below its first-set demand. Output
     * columns are filled only on success.
     */
    private boolean isCalcResultShowOrHideFunc(DataRow params, DataRow row, DataRow otherMoMpDataRow
            , DataRow moMtrlOutRelDataRow, DataRow mnMtrlRelDataRow
            , DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow) {

        // These three class checks match groupByMoMtrllocList, which does the same filtering on
        // the group path.
        if (1 != row.getInt("mg_type")) {
            logger.debug("删除：物料非LPN管理,data:{}", CoreUtils.objectToJson(row));
            return false;
        }

        boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
        if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
            logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
            return false;
        }

        if (!(1 == row.getInt("mtrl_spcl")
                || 4 ==row.getInt("mtrl_spcl"))) {
            logger.debug("删除：不能备料{},data:{}"
                    , columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl"))
                    , CoreUtils.objectToJson(row));
            return false;
        }

        //其它工单转入的机种 + 主料 + 位置数据不再出现在当前工单内
        String otherMoMpKey = getKey(row, new String[]{
                "main_code", "dev_code", "sub_code", "pos_code"});
        // For trays, the transfer mark is checked per main material and device, matching how tray
        // marks are written above.
        if (2 == row.getInt("pos_type")) {
            otherMoMpKey = getKey(row, new String[]{
                    "main_code", "dev_code"});
        }
        if (otherMoMpDataRow.existsAndNotEmpty(otherMoMpKey)) {
            logger.debug("删除：其它工单转入数据,data:{}", CoreUtils.objectToJson(row));
            return false;
        }

        // first_loc_mn_qty decides. Example: first-set demand 12 with 12 issued hides the row, and
        // 11 issued keeps it.
        BigDecimal totalLocMnQty = row.getNumeric("first_loc_mn_qty");
        BigDecimal totalLocOutQty = BigDecimal.ZERO;
        if (2 == row.getInt("pos_type")) {
            //托盘数据直接进行数量是否需要体现的判断
            String trayLocMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "main_code"}
                    , "tray");
            BigDecimal trayLocMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
            totalLocOutQty = trayLocMainOutQty;
            if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                logger.debug("删除：托盘 -位置出库数（{}）>=位置需求数（{}） ,data:{}"
                        , totalLocOutQty
                        , totalLocMnQty
                        , CoreUtils.objectToJson(row));
                return false;
            }
        } else {
            String locMainOutQtyKey = getKey(row, new String[]{
                    "mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
            if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                logger.debug("删除：位置出库数（{}）>=位置需求数（{}） ,data:{}"
                        , totalLocOutQty
                        , totalLocMnQty
                        , CoreUtils.objectToJson(row));
                return false;
            }
        }

        row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
        String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
        if (storelocCodeDataRow.exists(storelocKey)) {
            row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
        }
        if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
            //取排位序号
            row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
        }
        // mn_qty is the material's own demand for the order and main material. total_mn_qty is the
        // plain demand for the order and main material, without the group merge quantity used on
        // the group path.
        String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
        row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
        String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
        row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
        row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
        row.setNumeric("total_loc_out_qty", totalLocOutQty);
        // The SKU totals come only from this order, because nothing is merged on this path.
        String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
        row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
        row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
        return true;
    }

    /**
     * Splits each order and main material's first-set demand across its positions in proportion to
     * each position's main dosage. The last position takes the remainder, so the total is exact.
     * Only the first row for each order, device, sub-area, position and main material is computed.
     * A second pass copies the results to every row there, substitutes included.
     */
    private void calcMoMtrllocRelationQty(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow oldLocMnQtyDataRow) {
        //计算工单备料位置用量
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);

        //用于按主料用量把需求数量分配到各个位置
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        boolean isShowAllOneMp = isShowAllOneMp(params);
        moMtrllocDtList.forEach(row -> {
            // Substitute rows share their position's main dosage, so only the first row per
            // position and main material allots. A repeat would split the demand again.
            String locMainMnExistsKey = getKey(row
                    , new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"}, "exist");
            if (allotRow.notExists(locMainMnExistsKey)) {
                allotRow.setString(locMainMnExistsKey, "y");

                // The truth quantity is the first-set demand of the order and main material set by
                // calcMnMtrlRelationQty. That method must run first.
                String moMainQtyTruthKey = getKey(row, new String[]{"mo_code", "main_code"}, "truth");
                BigDecimal moMainQty = mnMtrlRelDataRow.getNumeric(moMainQtyTruthKey);
                BigDecimal curDosage = row.getNumeric("dosage");
                String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);
                String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                //已分配的数量和用量
                BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
                BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);
                // The dosage still unallotted for this order and main material, found by
                // subtracting the dosages already used from the total summed during screening.
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
                // Example: truth demand 100 with a total dosage of 4 over positions with dosage 1
                // and 3. The first has 4 remaining, more than 1, so it gets 100 × 1 / 4 = 25. The
                // second has 3 remaining, not more than 3, so it takes 100 − 25 = 75.
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
                    //剩余的主料数量全部分配到当前位置
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        //整数计算时最小为1
                        row.setNumeric("loc_mn_qty", row.getNumeric("loc_mn_qty").max(BigDecimal.ONE));
                    }
                } else {
                    // Share in proportion to dosage. When whole numbers are needed, the share is
                    // raised to at least 1 and then rounded down. The remainder branch above
                    // raises the rest to at least 1 without rounding.
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage)
                            , mainDosage);
                    row.setNumeric("loc_mn_qty", curAllotQty);
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        //转整数按向下取整
                        row.setNumeric("loc_mn_qty", getIntegerQtyDown(curAllotQty.max(BigDecimal.ONE)));
                    }
                }
                // The first-set share is recorded per position and main material before loc_mn_qty
                // may be replaced below.
                row.setNumeric("first_loc_mn_qty", row.getNumeric("loc_mn_qty"));
                String firstLocMainMnQtyKey = getKey(row
                        , new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"}, "first");
                logger.debug("---------首套位置需求数：key :{}, 数量：{}"
                        , firstLocMainMnQtyKey, row.getNumeric("first_loc_mn_qty"));
                addQtyToRow(moMtrllocRelDataRow, firstLocMainMnQtyKey, row.getNumeric("first_loc_mn_qty"));

                addQtyToRow(allotRow, moMainQtyKey, row.getNumeric("loc_mn_qty"));
                addQtyToRow(allotRow, moMainDosageKey, curDosage);

                String locMainMnQtyKey = getKey(row
                        , new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});

                // On the normal pass, loc_mn_qty becomes the full position demand from the
                // show-all pass, while first_loc_mn_qty keeps the first-set share.
                if (!isShowAllOneMp) {
                    //使用查询全部时计算的位置需求数
                    row.setNumeric("loc_mn_qty", oldLocMnQtyDataRow.getNumeric(locMainMnQtyKey));
                    logger.debug("---------主料：{} - loc_mn_qty:{}"
                            , row.getString("main_code")
                            , row.getNumeric("loc_mn_qty"));
                }

                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取主料：{} - loc_mn_qty:{}"
                        , row.getString("main_code")
                        , moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            }
        });

        // Second pass. Every row, including substitutes skipped above, takes its position's values
        // from the relation data.
        moMtrllocDtList.forEach(row -> {
            String locMainMnQtyKey = getKey(row
                    , new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
            row.setNumeric("loc_mn_qty", moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            String firstLocMainMnQtyKey = getKey(row
                    , new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"}, "first");
            row.setNumeric("first_loc_mn_qty", moMtrllocRelDataRow.getNumeric(firstLocMainMnQtyKey));
            // With show_all "y", the first-set demand equals the full position demand, so the
            // show/hide checks compare against the whole need.
            if (isShowAllOneMp) {
                row.setNumeric("first_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            }
            logger.debug("----赋值所有排位表数据-----主料：{} - loc_mn_qty:{} - first_loc_mn_qty：{}"
                    , row.getString("main_code")
                    , row.getNumeric("loc_mn_qty")
                    , row.getNumeric("first_loc_mn_qty"));
        });

    }

    /**
     * Works out each main material's first-set demand and splits it across the demand rows of that
     * order and main material, usually main and substitutes or SKUs. Results go to the truth keys
     * that calcMoMtrllocRelationQty reads.
     */
    private void calcMnMtrlRelationQty(DataRow params, List<DataRow> moMnMtrlDtList, DataRow stdCyRow) {
        // The first-set multiplier from strategy. It is read once and used for every row.
        BigDecimal wmsp0014 = wmsStrategyService.getPhasePrmFirstMpTimesStrategy(params, null, null);
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        //用于主替代间的需求数量分配
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        moMnMtrlDtList.forEach(row -> {
            String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            BigDecimal mainDosage = mnMtrlRelDataRow.getNumeric(moMainDosageKey);
            row.setNumeric("dosage", mainDosage);
            //首套需求数 = 标准产出 * 首套备料倍数 * 主料用量 / 60
            BigDecimal stdCyTnQtys = NumberUtils.divide(NumberUtils.multiply(new BigDecimal[]{stdCyRow.getNumeric(row.getString("mo_code")), wmsp0014, mainDosage}), 60);
            
            // Example: std_cy 120, multiplier 2 and main dosage 3 give 120 × 2 × 3 / 60 = 12. The
            // standard output is looked up by mo_code, which screening set from mn_code.
            String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
            BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
            
            // The first-set demand never exceeds the order's total demand for the main material.
            // Example: 12 against a total of 50 gives 12.
            BigDecimal truthTnQtys = moMainTnQtys.min(stdCyTnQtys);
            if (isShowAllOneMp(params)) {
                //查询全部时使用全部需求数量
                truthTnQtys = moMainTnQtys;
            }

            // Both the capped and the original totals are kept on the row, because the
            // proportional split below needs the ratio between them.
            row.setNumeric("old_tn_qty_s", moMainTnQtys);
            row.setNumeric("new_tn_qty_s", truthTnQtys);
            // When whole numbers are needed, the capped demand is rounded up before the split, so
            // the truth key holds the rounded value.
            if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                //转整数按向上取整
                row.setNumeric("new_tn_qty_s", getIntegerQtyUp(truthTnQtys));
            }

            String moMainQtyTruthKey = getKey(row, new String[]{"mn_code", "main_code"}, "truth");
            mnMtrlRelDataRow.setNumeric(moMainQtyTruthKey, row.getNumeric("new_tn_qty_s"));
            String moMainQtyOldKey = getKey(row, new String[]{"mn_code", "main_code"}, "old");
            mnMtrlRelDataRow.setNumeric(moMainQtyOldKey, row.getNumeric("old_tn_qty_s"));

            String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            BigDecimal moMainMtrlSkuQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);

            // Tracks how much of the order and main material's first-set demand earlier rows
            // already took, so the split adds up to the capped total.
            BigDecimal allotMoMainQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
            BigDecimal subAllotMoMainQty = NumberUtils.subtract(row.getNumeric("new_tn_qty_s"), allotMoMainQty);
            row.setNumeric("old_tn_qty", moMainMtrlSkuQty);
            // Example: capped 12 out of an original 50. Row A has 10, and 12 remaining is more
            // than 10, so it gets 12 × 10 / 50 = 2.4. Row B has 40, and 9.6 remaining is not more
            // than 40, so it takes 9.6.
            if (NumberUtils.lessEqual(subAllotMoMainQty, moMainMtrlSkuQty)) {
                row.setNumeric("new_tn_qty", subAllotMoMainQty);
                if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                    //整数计算时最小为1
                    row.setNumeric("new_tn_qty", subAllotMoMainQty.max(BigDecimal.ONE));
                }
            } else {
                // The proportional share scales the row's original quantity by capped over
                // original. When whole numbers are needed, the share is raised to at least 1 and
                // then rounded down.
                BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(
                        row.getNumeric("new_tn_qty_s"), row.getNumeric("old_tn_qty"))
                        , row.getNumeric("old_tn_qty_s"));
                row.setNumeric("new_tn_qty", curAllotQty);
                if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                    //转整数按向下取整
                    row.setNumeric("new_tn_qty", getIntegerQtyDown(curAllotQty.max(BigDecimal.ONE)));
                }
            }
            // Recorded so the next row of the same order and main material sees a smaller
            // remainder.
            addQtyToRow(allotRow, moMainQtyKey
                    , row.getNumeric("new_tn_qty"));
            String moMainMtrlSkuQtyTruthKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}
                    , "truth");
            // Per-SKU first-set demand, stored under the truth suffix for later steps.
            mnMtrlRelDataRow.setNumeric(moMainMtrlSkuQtyTruthKey, row.getNumeric("new_tn_qty"));

        });
    }

    /**
     * Only the exact value "y" in show_all turns on full-demand mode. A missing or other value
     * means first-set mode.
     */
    private boolean isShowAllOneMp(DataRow params) {
        if ("y".equals(getStringOrDefaultBlank(params, "show_all"))) {
            return true;
        }
        return false;
    }

    /**
     * Returns standard output per order. It also stores each order's board side in params as
     * bom_side_row for the merge rules.
     */
    private DataRow getAllMoStdCyData(DataRow params) {
        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);
        // Inner join on bs_mo_sched, so an order with no schedule row has no standard output
        // entry. The left join on bs_mo_smt leaves bom_side empty when there is no SMT row.
        query.append("select temp_mo.wplan_code,bs_mo_sched.mo_code,bs_mo_sched.std_cy,bs_mo_smt.bom_side from bs_mo_sched\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_sched.org_code and bs_mo_sched.mo_code =temp_mo.mo_code\n");
        query.append("left join bs_mo_smt on temp_mo.org_code=bs_mo_smt.org_code and bs_mo_smt.mo_code =temp_mo.mo_code\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        DataRow stdCyRow = CaseSensitiveDataRowImpl.create();
        DataRow bomSideRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            stdCyRow.setNumeric(row.getString("mo_code"), row.getNumeric("std_cy"));
            //未关联波次单时板面按0处理
            if (row.notExistsOrIsEmpty("wplan_code")) {
                // With no wplan_code the board side is stored as 0. Otherwise a missing bom_side
                // also defaults to zero.
                bomSideRow.setObject(row.getString("mo_code"), 0);
            } else {
                bomSideRow.setObject(row.getString("mo_code"), getNumberOrDefaultZero(row, "bom_side"));
            }
        });
        // Stored in params because the board-side checks in the merge screens read it from there,
        // not from this method's return value.
        params.setObject("bom_side_row", bomSideRow);
        return stdCyRow;
    }

    /**
     * 获取工单所有备料位置数据
     * @param params 参数
     * @return 返回
     */
    private List<DataRowImpl> getAllMoMtrllocDt(DataRow params) {
        // Loads every placement row of the orders in temp_mo, with material attributes. It checks
        // that each position has a main material, and gives every row its position's main dosage.
        // It also builds loc_row in params for screenMnMtrlAndMtrllocDtList.
        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);
        query.append("select bs_mo_mtrlloc.mtrlloc_id ,bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.pl_code ,bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code ,bs_mo_mtrlloc.is_main ,bs_mo_mtrlloc.dosage \n");
        query.append(",bs_mo_mtrlloc.sku_code ,bs_mo_mtrlloc.pos_type,bs_mo_mtrlloc.fbl_cmp \n");
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl\n");
        query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("left join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        // Sorted by order, process, main material and device. Later first-row-wins choices, such
        // as the shown tray position and the remainder position, follow this order.
        query.append("order by bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code ,bs_mo_mtrlloc.main_code ,bs_mo_mtrlloc.dev_code\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // An order with no placement rows raises wms.msg.1207 with the requested mo_code, so
        // callers never get an empty list.
        if (dataTable.isEmpty()) {
            //该工单未维护排位数据
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1207", new Object[]{params.getString("mo_code")}));
        }
        // Holds main dosages per order, main material, device, sub-area and position, plus a y
        // mark for each order, main material, material and SKU.
        DataRow locRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            row.setString("mn_code", row.getString("mo_code"));

            //不使用SKU的物料清空SKU
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            // Only main rows set a position's dosage. A zero or negative main dosage becomes 1,
            // which avoids dividing by zero later in calcMoMtrllocRelationQty.
            if (isMain(row)) {
                if (NumberUtils.lessEqual(row.getNumeric("dosage"), BigDecimal.ZERO)) {
                    row.setNumeric("dosage", BigDecimal.ONE);
                }
                //记录各位置的主料用量
                String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"});
                locRow.setNumeric(dosageMoMainKey, row.getNumeric("dosage"));
            }
        });

        List<DataRowImpl> moMtrllocDtList = new ArrayList<>();

        // Second pass, run after every main dosage is known, so substitute rows listed before
        // their main row still find it.
        dataTable.forEach(row -> {
            String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"});
            // Any row whose position has no main-material row raises wms.msg.0588 with the order,
            // device, sub-area and position. One bad row fails the whole query.
            if (locRow.notExists(dosageMoMainKey)) {
                //排位表主料未定义
                logger.debug("删除：排位表主料未定义,data:{}", CoreUtils.objectToJson(row));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0588",
                        new Object[]{row.getString("mo_code"), row.getString("dev_code"), row.getString("sub_code"), row.getString("pos_code")}));
            }
            // This mark is what screenMnMtrlAndMtrllocDtList uses to drop demand rows that have no
            // placement.
            String key = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            locRow.setString(key, "y");
            //使用该位置主料的用量
            row.setNumeric("dosage", locRow.getNumeric(dosageMoMainKey));
            // Example: main dosage 0 at P1 becomes 1, so a substitute at P1 recorded with dosage 2
            // also ends up with 1. Every row at a position shares the main dosage.
            moMtrllocDtList.add(row);
        });
        // Stored in params because screenMnMtrlAndMtrllocDtList reads loc_row from there. This
        // loader must run before screening.
        params.setObject("loc_row", locRow);
        return moMtrllocDtList;
    }

}
