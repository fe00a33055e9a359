/*
 * Posts stock-take differences to inventory and answers whether an LPN or a material is locked by
 * a stock take. executeBalanceData validates each LPN detail row and marks it posted. For rows
 * with a non-zero difference it builds stock updates, log entries, aggregated queue rows and
 * material and location transaction rows, then writes them in a fixed order so later tables can
 * reuse codes produced by earlier ones. A "trx_row" DataRow inside the event parameters is shared
 * state: it caches one transaction code per material and store and a running sequence per code.
 * The lock queries branch on org parameter bsp070: 1 selects attribute-based static rules, any
 * other value selects per-LPN dynamic locks.
 */
package com.renvevex.ims.common.service.wms.takestockmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsRoCheckService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 盘点单复用自定义业务 Service 层
 */
public class WmsTsHdCustomService extends BaseService {
    /**
     * Used by releaseDynamicTsLpn for debug traces of each skipped or processed lock row.
     */
    private static final Logger logger = LoggerFactory.getLogger(WmsRoCheckService.class);
    /**
     * Prefix that incoming lock-query parameter names carry; checkParams validates the prefixed
     * name, and removeColumnCodePrefixA strips it before the names are bound into SQL.
     */
    private static final String A_PREFIX = "a";
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * 盘点单 - 盘点处理保存后
     *
     * @param checkSrJyParams params
     */
    @MasterTransactional
    public void wmsCheckSrJyAfterSave(DataRow checkSrJyParams) {

        // Precondition: bs_lpn_stock, wms_sruse and wms_sr_stats are all read below without a null
        // check, so each must be present in the params.
        DataRow bsLpnStockRow = checkSrJyParams.getObject("bs_lpn_stock", DataRow.class);
        DataRow wmsSruseRow = checkSrJyParams.getObject("wms_sruse", DataRow.class);
        DataRow wmsSrStatsRow = checkSrJyParams.getObject("wms_sr_stats", DataRow.class);
        DataRow bsMoRow = checkSrJyParams.getObject("bs_mo", DataRow.class);


        int spStat = bsLpnStockRow.getInt("sp_stat");
        // Server time is read once so the opening record, the stock-take record and the stats
        // open_sdate all carry the same timestamp.
        Date currentDate = masterDaoHelper.getServerDateTime();

        // 领用包材：更新到‘盘点中‘
        if (9 != spStat) {

            // The listed columns are copied as old_-prefixed before-image values, the same form
            // this class sets by hand elsewhere (old_lpn_id, old_is_post), and the new values are
            // then set on top.
            DataRow updateBsLpnStockRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateBsLpnStockRow, bsLpnStockRow,
                    new String[]{"org_code", "lpn_id", "sp_stat", "is_useup"});
            updateBsLpnStockRow.setObject("sp_stat", 9);
            updateBsLpnStockRow.setObject("is_useup", "y");


            masterDaoHelper.updateTable("bs_lpn_stock", updateBsLpnStockRow);
        }

        // 记录包材领出单（拆包开封）
        String sruseId = null;
        // The sr_stat 5 opening record is written only while the usage row has no open_sdate, so
        // only the first stock take of a package adds it; every call adds the sr_stat 9 record
        // below.
        if (wmsSruseRow.notExistsOrIsEmpty("open_sdate")) {
            DataRow insertOpenSruseRow = BsUtils.deepCopyColumnValueRow(bsLpnStockRow,
                    new String[]{"org_code", "lpn_id", "lpn", "mtrl_code", "store_code"});
            insertOpenSruseRow.setObject("sr_date", currentDate);
            insertOpenSruseRow.setObject("sr_stat", 5);
            insertOpenSruseRow.setObject("sruse_id", uuidHelper.next());

            masterDaoHelper.insertTable("wms_sruse", insertOpenSruseRow);
        }

        // 记录包材领出单（盘点扣减剩余量）
        DataRow insertCheckSruseRow = BsUtils.deepCopyColumnValueRow(bsLpnStockRow,
                new String[]{"org_code", "lpn_id", "lpn", "mtrl_code", "store_code"});
        // Only non-blank mo_code and pl_code are copied, so a bs_mo row without them leaves those
        // columns out of the insert.
        BsUtils.copyNotBlankValue(bsMoRow, insertCheckSruseRow, new String[]{"mo_code", "pl_code"});
        // The id is kept in a variable because the stats row below is pointed at this latest usage
        // record through sruse_id.
        sruseId = uuidHelper.next();

        insertCheckSruseRow.setObject("sr_date", currentDate);
        insertCheckSruseRow.setObject("sr_stat", 9);
        insertCheckSruseRow.setObject("sruse_id", sruseId);

        masterDaoHelper.insertTable("wms_sruse", insertCheckSruseRow);


        // 更新包材领用出统计
        DataRow updateWmsSrStatsRow = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updateWmsSrStatsRow, wmsSrStatsRow,
                new String[]{"org_code", "lpn_id", "sruse_id", "remain_qty"});

        // open_sdate is filled only when it is still empty, so the first opening date survives
        // later stock takes.
        if (wmsSrStatsRow.notExistsOrIsEmpty("open_sdate")) {
            updateWmsSrStatsRow.setObject("open_sdate", currentDate);
        }
        // 包材剩余量递减
        BigDecimal remainQty = NumberUtils.subtract(wmsSrStatsRow.getNumeric("remain_qty"),
                checkSrJyParams.getNumeric("sr_qty"));

        updateWmsSrStatsRow.setObject("remain_qty", remainQty);
        updateWmsSrStatsRow.setObject("sruse_id", sruseId);

        masterDaoHelper.updateTable("wms_sr_stats", updateWmsSrStatsRow);
    }


    /**
     * 确定调整数量
     *
     * @param evenParams 所有参数
     * @param wmsTsLpnData 需要处理的数据
     */
    @MasterTransactional
    public void executeBalanceData(DataRow evenParams, DataTable wmsTsLpnData) {
        // Every input row produces one detail update, so the list is sized to the table.
        List<DataRow> updateTsLpnList = new ArrayList<>(wmsTsLpnData.size() + 1);

        // 盘点差异数量不为0 的
        List<DataRow> updateStockLpnList = new ArrayList<>(16);
        List<BsLogDto> insertBsLogList = new ArrayList<>(16);
        List<DataRow> addBsQueueList;
        List<DataRow> addBsMtrlTranList = new ArrayList<>(16);
        List<DataRow> addBsStorelocTranList = new ArrayList<>(16);
        Map<String, DataRow> bsQueueMap = new HashMap<>(16);
        List<String> delExtLpnList = new ArrayList<>(16);
        List<String> notDelExtLpnList = new ArrayList<>(16);
        // All writes happen after this loop, so a validation failure in checkWmsTsLpnRow stops the
        // batch before anything is written.
        wmsTsLpnData.forEach(lpnRow -> {

            BigDecimal diffQty = lpnRow.getNumeric("ts_lpn_diff_qty");
            checkWmsTsLpnRow(lpnRow);

            // Every row is marked posted, including rows whose difference is zero.
            DataRow updateWmsTsLpnRow = getUpdateWmsTsLpnRow(evenParams, lpnRow);
            updateTsLpnList.add(updateWmsTsLpnRow);
            // Only rows with a non-zero difference change stock, join the queue aggregation and
            // get material transaction rows.
            if (NumberUtils.notEqual(diffQty, BigDecimal.ZERO)) {
                getUpdateBsStockLpnList(evenParams, lpnRow, updateStockLpnList, insertBsLogList,
                        delExtLpnList, notDelExtLpnList);
                getInsertBsQueueRow(evenParams, bsQueueMap, lpnRow);
                DataRow addBsMtrlTranRow = getInsertBsMtrlTranRow(evenParams, lpnRow);
                addBsMtrlTranList.add(addBsMtrlTranRow);
                // A location transaction is added only when the stock-take row names a storage
                // location; it copies the material transaction fields and then takes that
                // location.
                if (lpnRow.existsAndNotEmpty("ts_lpn_storeloc_code")) {
                    DataRow addBsStorelocTranRow = getInsertBsStorelocTranRow(addBsMtrlTranRow);
                    addBsStorelocTranRow.setString("storeloc_code", lpnRow.getString("ts_lpn_storeloc_code"));
                    addBsStorelocTranList.add(addBsStorelocTranRow);
                }
            }
        });

        // Detail rows are posted first because updateWmsTsMtrlData looks for rows with is_post 'n'
        // and deleteTsLockLpnData removes locks whose row has is_post 'y'; both must see this
        // batch already posted.
        masterDaoHelper.updateTable("wms_ts_lpn_dt", updateTsLpnList);
        updateWmsTsMtrlData(evenParams);
        masterDaoHelper.updateTable("bs_lpn_stock", updateStockLpnList);
        bsService.insertBsLog(insertBsLogList);
        deleteTsLockLpnData(evenParams);
        // Queue rows are inserted before transactions, and transactions before location rows,
        // because each later step copies trx_code from the first row of the step before it.
        addBsQueueList = insertBsQueueData(evenParams, bsQueueMap);
        List<DataRow> bsMtrlTranList = insertBsMtrlTranData(evenParams, addBsQueueList, addBsMtrlTranList);
        insertBstorelocTranData(evenParams, bsMtrlTranList, addBsStorelocTranList);
        // External container codes are collected as keys with value "y" in case-sensitive rows
        // kept in evenParams, so repeated calls build up sets across batches; the row must already
        // be present in evenParams, since it is used without a null check.
        if (!delExtLpnList.isEmpty()) {
            DataRow delExtLpnRow = evenParams.getObject("del_ext_lpn_row", CaseSensitiveDataRowImpl.class);
            delExtLpnList.forEach(extLpn -> delExtLpnRow.setString(extLpn, "y"));
            evenParams.setObject("del_ext_lpn_row", delExtLpnRow);
        }
        // Containers still held by LPNs that are not used up are gathered the same way, so
        // deleteTsExtLpnData can exclude them from deletion.
        if (!notDelExtLpnList.isEmpty()) {
            DataRow notDelExtLpnRow = evenParams.getObject("not_del_ext_lpn_row", CaseSensitiveDataRowImpl.class);
            notDelExtLpnList.forEach(extLpn -> notDelExtLpnRow.setString(extLpn, "y"));
            evenParams.setObject("not_del_ext_lpn_row", notDelExtLpnRow);
        }
    }

    /**
     * 更新盘点单调整状态为 已调整，并写入上传日志表
     *
     * @param tsParams 盘点值
     */
    @MasterTransactional
    public void updateWmsTsHdAndInsertImsLogData(DataRow tsParams) {
        DataRow wmsTsHdRow = tsParams.getObject("wms_ts_hd", DataRow.class);

        // 看下wms_ts_Lpn_dt 是否还有未调整完成的
        DataRow updateRow = DataRowImpl.create();

        // The before-image carries org_code, ts_code and balanced_by, taken from the header row or
        // from its old_ values.
        BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateRow, wmsTsHdRow, new String[]{"org_code", "ts_code", "balanced_by"});
        String querySql = "select 1 from wms_ts_lpn_dt where org_code =:org_code and ts_code =:ts_code and is_post ='n' ";
        // The header moves to ts_stat 4 only when no LPN row of the whole ts_code is still
        // unposted; otherwise only balanced_by and balanced_date are refreshed.
        boolean existsNoPost = masterDaoHelper.hasData(querySql, wmsTsHdRow);
        if (!existsNoPost) {
            updateRow.setInt("old_ts_stat", wmsTsHdRow.getInt("ts_stat"));
            updateRow.setInt("ts_stat", 4);
        }
        updateRow.setString("balanced_by", tsParams.getString("user_code"));
        updateRow.setDate("balanced_date", tsParams.getDate("current_date"));
        masterDaoHelper.updateTable("wms_ts_hd", updateRow);

        // The "m" log entry is written only when this call made the move to 4; the update row
        // itself is the log payload, and ts_code comes from the row or its old_ value.
        if (updateRow.exists("ts_stat") && 4 == updateRow.getInt("ts_stat")) {
            DataRow insertLogRow = new DataRowImpl();
            insertLogRow.setObject("log_type", "m");
            insertLogRow.setObject("log_data", updateRow);
            insertLogRow.setObject("doc_code", DataRowUtils.getStringOrOld(updateRow, "ts_code"));
            masterDaoHelper.insertImsLog(insertLogRow);
        }
    }

    /**
     * 盘点单调整时，删除容器树外部容器绑定关系
     * <pre>
     * 删除的外部容器：在要删除集合中，且不在不需删除集合中
     * 按外部容器所在最上层节点，删除该节点下容器的绑定关系
     * </pre>
     *
     * @param tsParams           盘点单维度参数（含 org_code）
     * @param delExtLpnSet       要删除外部容器编号集合
     * @param notDelExtLpnSet    不需删除外部容器编号集合
     */
    @MasterTransactional
    public void deleteTsExtLpnData(DataRow tsParams, Set<String> delExtLpnSet, Set<String> notDelExtLpnSet) {

        // Set difference, e.g. delete {A, B} and keep {B} give [A]: a container freed by one LPN
        // stays bound while another adjusted LPN still holds it.
        List<String> extLpns = new ArrayList<>(16);
        // 取差集
        delExtLpnSet.forEach(extLpn -> {
            if (!notDelExtLpnSet.contains(extLpn)) {
                extLpns.add(extLpn);
            }
        });
        // 通过外部容器编号在bs_lpn_tree表获取最上层容器编号的集合
        DataTable bsLpnTreeData = new DataTable();
        String querySqlByExtLpn = "select node_path from bs_lpn_tree " +
                "where org_code =:org_code and ext_lpn in (:ext_lpn_list)";
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(tsParams, new String[]{"org_code"});

        // 每批50个
        BsUtils.splitList(extLpns, 50).forEach(extLpnList -> {
            queryParams.setObject("ext_lpn_list", extLpnList);
            bsLpnTreeData.mergeDataTable(masterDaoHelper.select(querySqlByExtLpn, queryParams));
        });
        List<String> nodePaths = new ArrayList<>(16);
        bsLpnTreeData.forEach(lpnRow -> {
            if (lpnRow.existsAndNotEmpty("node_path")) {
                String nodePathStr = lpnRow.getString("node_path");
                // The top segment runs from the first dot through the second dot inclusive, e.g.
                // ".12.34." gives firstDot 0, secondDot 3 and the substring ".12."; paths without
                // two dots are ignored, and duplicates are skipped.
                int firstDotIndex = nodePathStr.indexOf(".");
                int secondDotIndex = nodePathStr.indexOf(".", firstDotIndex + 1);
                // 如果两个点都存在，并且第二个点的位置大于第一个点的位置
                if (firstDotIndex != -1 && secondDotIndex != -1) {
                    String topNodePath = nodePathStr.substring(firstDotIndex, secondDotIndex + 1);
                    if (!nodePaths.contains(topNodePath)) {
                        nodePaths.add(topNodePath);
                    }
                }
            }
        });

        // 获取节点编号下的容器编号
        bsLpnTreeData.clearRows();
        // lpn is aliased as ext_lpn so each result row, together with its org_code, can be passed
        // straight to deletePackRelationForMp.
        String querySqlByNodePath = "select distinct lpn ext_lpn,org_code " +
                "from bs_lpn_tree " +
                "where org_code =:org_code and node_path in (:node_path_list)";
        // 每批50个
        BsUtils.splitList(nodePaths, 50).forEach(nodePathList -> {
            queryParams.setObject("node_path_list", nodePathList);
            bsLpnTreeData.mergeDataTable(masterDaoHelper.select(querySqlByNodePath, queryParams));
        });

        bsLpnTreeData.forEach(row -> {
            if (row.existsAndNotEmpty("ext_lpn")) {
                bsLpnCommonService.deletePackRelationForMp(row);
            }
        });
    }

    /**
     * 删除盘点锁定数据
     *
     * @param tsParams params
     */
    private void deleteTsLockLpnData(DataRow tsParams) {
        // Removes locks of this ts_code whose LPN row in the given seq is already posted; params
        // must carry ts_code, org_code and seq.
        String delLockSql = " delete from wms_ts_lock a \n " +
                "where ts_code =:ts_code \n " +
                "and exists (select 1 from wms_ts_lpn_dt x where x.ts_code = a.ts_code \n " +
                "and x.lpn_id =a.lpn_id \n " +
                "and x.org_code=:org_code and x.seq =:seq and x.is_post = 'y') \n";
        masterDaoHelper.update(delLockSql, tsParams);

    }

    /**
     * 更新wms_ts_mtrl_dt 表数据
     *
     * @param tsMtrlParams params
     */
    private void updateWmsTsMtrlData(DataRow tsMtrlParams) {
        String querySql = " select lpn_id from wms_ts_lpn_dt \n" +
                "where org_code =:org_code and ts_code=:ts_code and seq=:seq and is_post='n' \n";
        // Returns early while any LPN of this seq is unposted, so the material line totals are
        // recomputed only after its last LPN is posted.
        boolean hasUnPostLpnFlg = masterDaoHelper.hasData(querySql, tsMtrlParams);
        if (hasUnPostLpnFlg) {
            return;
        }

        StringBuilder querySumQtySql = new StringBuilder();
        querySumQtySql.append("select sum(b.sys_qty) sys_qty \n");
        // 区分整单全盘业务
        if (2 == tsMtrlParams.getInt("un_ts_type")) {
            querySumQtySql.append(",sum( b.diff_qty ) diff_qty \n");
            querySumQtySql.append(",sum(case when b.snd_fact_date is null then b.fact_qty else b.snd_fact_qty end ) ts_fact_qty \n");
        } else {
            querySumQtySql.append(",sum(case when b.ts_lpn_stat = 0 then 0 else b.diff_qty end ) diff_qty \n ");
            querySumQtySql.append(",sum(case when b.ts_lpn_stat = 0 then b.sys_qty else ( ");
            querySumQtySql.append("case when b.snd_fact_date is null then b.fact_qty else b.snd_fact_qty end ) end ) ts_fact_qty \n");
        }
        querySumQtySql.append("from wms_ts_mtrl_dt a \n");
        querySumQtySql.append("join wms_ts_lpn_dt b on a.org_code = b.org_code and a.ts_code = b.ts_code and a.seq = b.seq \n");
        querySumQtySql.append("where a.ts_code =:ts_code and a.seq=:seq and a.org_code =:org_code \n");
        DataRow updateMtrlParams = masterDaoHelper.selectOne(querySumQtySql.toString(), tsMtrlParams);
        // The before-image comes from the params, so they must carry the material line's current
        // sys_qty, diff_qty and ts_fact_qty besides its key.
        if (updateMtrlParams != null) {
            updateMtrlParams.setString("old_org_code", tsMtrlParams.getString("org_code"));
            updateMtrlParams.setString("old_ts_code", tsMtrlParams.getString("ts_code"));
            updateMtrlParams.setInt("old_seq", tsMtrlParams.getInt("seq"));
            updateMtrlParams.setNumeric("old_sys_qty", tsMtrlParams.getNumeric("sys_qty"));
            updateMtrlParams.setNumeric("old_diff_qty", tsMtrlParams.getNumeric("diff_qty"));
            updateMtrlParams.setNumeric("old_ts_fact_qty", tsMtrlParams.getNumeric("ts_fact_qty"));

            masterDaoHelper.updateTable("wms_ts_mtrl_dt", updateMtrlParams);

        }
    }

    /**
     * 生成 队列表（物料明细，复合物料明细）
     *
     * @param evenParams 所有参数
     * @param bsQueueMap 需要处理的数据
     * @return 添加的queue数据
     */
    private List<DataRow> insertBsQueueData(DataRow evenParams, Map<String, DataRow> bsQueueMap) {
        int bsp076 = evenParams.getInt("bsp076");
        // bsp075 equal to 1 means the adjustment is posted per material rather than per LPN.
        final boolean tsByMtrlFlg = (1 == evenParams.getInt("bsp075"));// 按物料调整情况下
        String[] collectColumnArr = evenParams.getObject("collect_diff_qty_column_arr", String[].class);
        List<String> collectColumnList = Arrays.asList(collectColumnArr);

        List<DataRow> addBsQueueList = new ArrayList<>(16);
        // Each entry is one aggregated group built by getInsertBsQueueRow.
        bsQueueMap.forEach((key, bsQueueRow) -> {
            BigDecimal diffQty = bsQueueRow.getNumeric("sum_diff_qty");
            // 如果汇总结果为0，不生成
            if (NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                return;
            }
            // mg_type 不为 1 或按物料调整时，不回传批次编号
            if (evenParams.getInt("mg_type") != 1 || tsByMtrlFlg) {
                bsQueueRow.setNull(new String[]{"lpn_id", "lpn"});
            }

            // 按物料调整时，未录入保存的字段
            if (tsByMtrlFlg) {
                if (!collectColumnList.contains("sku_code")) {
                    bsQueueRow.setNull("sku_code");
                }
                if (!collectColumnList.contains("erp_lotno")) {
                    bsQueueRow.setNull("erp_lotno");
                }
            }
            bsQueueRow.setNumeric("quantity", diffQty);
            // bsp076 为 2 时，回传数量为绝对值
            if (2 == bsp076) {
                bsQueueRow.setNumeric("quantity", diffQty.abs());
                // 根据差异数量的正负判断回传业务类型
                String trxType = NumberUtils.greater(diffQty, BigDecimal.ZERO) ? "BS0028" : "BS0029";
                bsQueueRow.setString("trx_type", trxType);
            }
            // 处理完后删除不需要的字段
            bsQueueRow.remove("sum_diff_qty");
            // One group can expand into several queue rows when the material is a composite.
            addBsQueueList.addAll(getMtrlOrComplexMtrlQueueResult(evenParams, bsQueueRow));
        });
        masterDaoHelper.insertTable("bs_queue", addBsQueueList);
        return addBsQueueList;
    }

    /**
     * 生成 出入库物料流水表
     *
     * @param evenParams        params
     * @param bsQueueList       bsQueueList
     * @param addBsMtrlTranList add
     * @return List
     */
    private List<DataRow> insertBsMtrlTranData(DataRow evenParams
            , List<DataRow> bsQueueList
            , List<DataRow> addBsMtrlTranList) {
        // When queue rows exist, every transaction row takes the first queue row's trx_code
        // whatever its own material; only with no queue rows, for example when all groups summed
        // to zero, is a code fetched per material and store.
        addBsMtrlTranList.forEach(tranRow -> {
            String mtrlCode = tranRow.getString("mtrl_code");
            String storeCode = tranRow.getString("store_code");
            String trxCode;
            if (CollectionUtils.isNotEmpty(bsQueueList)) {
                trxCode = bsQueueList.get(0).getString("trx_code");
            } else {
                trxCode = getMtrlTrxCode(evenParams, mtrlCode, storeCode);
            }


            tranRow.setString("trx_code", trxCode);
            // Sequence numbers run per code in the shared trx_row, so rows under one code get 1,
            // 2, 3 and so on.
            tranRow.setObject("trx_seq", getBsMtrlTranTrxSeq(evenParams, trxCode));
        });
        masterDaoHelper.insertTable("bs_mtrl_tran", addBsMtrlTranList);
        return addBsMtrlTranList;
    }

    /**
     * 生成 库位流水表
     *
     * @param evenParams           params
     * @param bsMtrlTranList       tran
     * @param addBsStorelocTranList add
     */
    private void insertBstorelocTranData(DataRow evenParams
            , List<DataRow> bsMtrlTranList
            , List<DataRow> addBsStorelocTranList) {
        // Location rows take the first material transaction's code, or a per material and store
        // code when there is none; no trx_seq is assigned, and ref_trx_seq 0 was already copied.
        addBsStorelocTranList.forEach(tranRow -> {
            String mtrlCode = tranRow.getString("mtrl_code");
            String storeCode = tranRow.getString("store_code");
            String trxCode;
            if (CollectionUtils.isNotEmpty(bsMtrlTranList)) {
                trxCode = bsMtrlTranList.get(0).getString("trx_code");
            } else {
                trxCode = getMtrlTrxCode(evenParams, mtrlCode, storeCode);
            }
            tranRow.setString("trx_code", trxCode);
        });
        masterDaoHelper.insertTable("bs_storeloc_tran", addBsStorelocTranList);
    }


    /**
     * LPN 明细表需要更新的结果集
     *
     * @param evenParams 所有参数
     * @param tsLpnRow   需要处理的LPN行
     * @return LPN 明细行
     */
    private DataRow getUpdateWmsTsLpnRow(DataRow evenParams, DataRow tsLpnRow) {
        // The before-image states is_post 'n', which checkWmsTsLpnRow has already ensured for
        // every row that reaches this point.
        DataRow wmsTsLpnRow = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(wmsTsLpnRow, tsLpnRow
                , new String[]{"org_code", "ts_code", "lpn_id", "balanced_by"});
        wmsTsLpnRow.setString("old_is_post", "n");
        wmsTsLpnRow.setString("is_post", "y");
        wmsTsLpnRow.setString("balanced_by", evenParams.getString("user_code"));
        wmsTsLpnRow.setDate("balanced_date", evenParams.getDate("current_date"));
        return wmsTsLpnRow;
    }

    /**
     * 库存需要更新的结果集
     *
     * @param evenParams    所有参数
     * @param lpnRow        需要处理的LPN行
     * @param updateStockLpnList 返回的明细行
     * @param insertBsLogList Bs 日志
     * @param delExtLpnList  要删除的外部容器集合
     * @param notDelExtLpnList 不删除的外部容器集合
     */
    private void getUpdateBsStockLpnList(DataRow evenParams, DataRowImpl lpnRow
            , List<DataRow> updateStockLpnList
            , List<BsLogDto> insertBsLogList
            , List<String> delExtLpnList, List<String> notDelExtLpnList) {
        BigDecimal diffQty = lpnRow.getNumeric("ts_lpn_diff_qty");
        BigDecimal lpnStockQty = lpnRow.getNumeric("stock_lpn_qty");
        BigDecimal lpnSysQty = lpnRow.getNumeric("ts_lpn_sys_qty");
        final int mgType = evenParams.getInt("mg_type");

        DataRow updateStockRow = DataRowImpl.create();
        // New quantity is the stock-take system quantity plus the difference, e.g. 10 and -3 give
        // 7; checkWmsTsLpnRow has made system and stock quantity equal, so this also equals stock
        // plus difference.
        BigDecimal newLpnQty = NumberUtils.add(lpnSysQty, diffQty);

        updateStockRow.setString("old_lpn_id", lpnRow.getString("lpn_id"));
        updateStockRow.setNumeric("lpn_qty", newLpnQty);
        updateStockRow.setNumeric("old_lpn_qty", lpnStockQty);

        // Every adjusted LPN is reset to not used up, so a gain on a used-up LPN reopens it; only
        // mg_type 1 with a zero result sets it back to "y".
        updateStockRow.setString("is_useup", "n");
        // 当调整后库存为0时，标记是否用完为‘Y’ （仅 mg_type 为 1 时）
        if (1 == mgType && NumberUtils.equal(newLpnQty, BigDecimal.ZERO)) {
            updateStockRow.setString("is_useup", "y");
        }
        updateStockRow.setString("old_is_useup", lpnRow.getString("is_useup"));
        // A used-up LPN loses its storage location and external container, and the container is
        // queued for unbinding; an LPN still in use records its container as one to keep.
        if ("y".equals(updateStockRow.getString("is_useup"))) {

            if (lpnRow.existsAndNotEmpty("stock_lpn_storeloc_code")) {
                updateStockRow.setNull("storeloc_code");
                updateStockRow.setObject("old_storeloc_code", lpnRow.getObject("stock_lpn_storeloc_code"));
            }

            if (lpnRow.existsAndNotEmpty("ext_lpn")) {
                updateStockRow.setNull("ext_lpn");
                updateStockRow.setObject("old_ext_lpn", lpnRow.getObject("ext_lpn"));
                delExtLpnList.add(lpnRow.getString("ext_lpn"));
            }
        } else {
            // 记录不删除的外部容器
            if (lpnRow.existsAndNotEmpty("ext_lpn")) {
                notDelExtLpnList.add(lpnRow.getString("ext_lpn"));
            }
        }

        updateStockLpnList.add(updateStockRow);


        // The log records the quantity before and after the change under event EVT_BS00003, and
        // its bs_lpn_stock section carries the same update row as the stock write.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", lpnRow.getString("org_code"));
        bsLogDto.getBody().setString("lpn_id", lpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", lpnRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", evenParams.getString("mtrl_code"));
        bsLogDto.getBody().setNumeric("lpn_qty", newLpnQty);
        bsLogDto.getBody().setObject("lpn_qty_bf", lpnSysQty);
        bsLogDto.getBody().setString("ref_trx_code", lpnRow.getString("ts_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00003");

        bsLogDto.add("bs_lpn_stock").addAll(updateStockRow);

        insertBsLogList.add(bsLogDto);
    }

    /**
     * 汇总Queue数据
     *
     * @param evenParams 所有参数
     * @param queueMap   用于存放合计数据
     * @param tsLpnRow   当前行
     */
    private void getInsertBsQueueRow(DataRow evenParams, Map<String, DataRow> queueMap, DataRow tsLpnRow) {
        String[] diffQtyKeyColumnArr = evenParams.getObject("collect_diff_qty_column_arr", String[].class);
        // 把条件存入key中
        String diffKey = BsUtils.getKey(tsLpnRow, diffQtyKeyColumnArr);
        BigDecimal sumDiffQty = tsLpnRow.getNumeric("ts_lpn_diff_qty");
        DataRow bsQueueRow = DataRowImpl.create();

        // Only the first row of a key fills the descriptive fields, so lpn_id, lpn, rma_code,
        // erp_lotno and sku_code come from that row; later rows only add their difference.
        if (queueMap.containsKey(diffKey)) {
            bsQueueRow = queueMap.get(diffKey);
            BigDecimal oldDiffQty = bsQueueRow.getNumeric("sum_diff_qty");

            sumDiffQty = NumberUtils.add(sumDiffQty, oldDiffQty);
            bsQueueRow.setNumeric("sum_diff_qty", sumDiffQty);

        } else {

            bsQueueRow.setString("org_code", evenParams.getString("org_code"));
            bsQueueRow.setString("ref_trx_code", evenParams.getString("ts_code"));
            bsQueueRow.setString("mtrl_code", evenParams.getString("mtrl_code"));
            bsQueueRow.setNumeric("sum_diff_qty", sumDiffQty);
            bsQueueRow.setString("store_code", evenParams.getString("store_code"));
            bsQueueRow.setObject("rma_code", tsLpnRow.getObject("rma_code"));
            bsQueueRow.setObject("erp_lotno", tsLpnRow.getObject("erp_lotno"));
            bsQueueRow.setObject("sku_code", tsLpnRow.getObject("sku_code"));
            bsQueueRow.setInt("opt_src_type", 4);
            bsQueueRow.setString("trx_type", "BS0027");

            // 回传批次号
            bsQueueRow.setString("lpn_id", tsLpnRow.getString("lpn_id"));
            bsQueueRow.setString("lpn", tsLpnRow.getString("lpn"));

        }

        queueMap.put(diffKey, bsQueueRow);
    }

    /**
     * 获取行数据，组装 物料流水
     *
     * @param evenParams params
     * @param tsLpnRow   盘点LPN行
     * @return 物料流水行
     */
    private DataRow getInsertBsMtrlTranRow(DataRow evenParams
            , DataRow tsLpnRow) {


        BigDecimal diffQty = tsLpnRow.getNumeric("ts_lpn_diff_qty");
        // 差异数量为0，不添加流水
        if (NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
            return DataRowImpl.create();
        }
        String trxType = "BS0027";
        // bsp076 为 2 时，根据差异数量正负确定业务类型
        if (2 == evenParams.getInt("bsp076")) {
            trxType = NumberUtils.greater(diffQty, BigDecimal.ZERO) ? "BS0028" : "BS0029";
        }

        // Direction comes from the sign and the quantity is absolute, e.g. -3 gives io_type 2 with
        // trx_qty 3 and +3 gives io_type 1 with trx_qty 3.
        int ioType = NumberUtils.greater(diffQty, BigDecimal.ZERO) ? 1 : 2;
        DataRow addBsMtrlTranRow = DataRowImpl.create();
        // Each transaction row draws its own tran_inc from the database sequence.
        addBsMtrlTranRow.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        addBsMtrlTranRow.setString("org_code", evenParams.getString("org_code"));
        addBsMtrlTranRow.setDate("trx_date", evenParams.getDate("current_Date"));
        addBsMtrlTranRow.setString("trx_by", evenParams.getString("user_code"));
        addBsMtrlTranRow.setInt("opt_src_type", 4);
        addBsMtrlTranRow.setString("trx_type", trxType);
        addBsMtrlTranRow.setString("is_vmtran", "n");
        addBsMtrlTranRow.setNumeric("trx_qty", diffQty.abs());
        addBsMtrlTranRow.setInt("io_type", ioType);
        addBsMtrlTranRow.setString("mtrl_code", evenParams.getString("mtrl_code"));
        addBsMtrlTranRow.setString("lpn", tsLpnRow.getString("lpn"));
        addBsMtrlTranRow.setString("lpn_id", tsLpnRow.getString("lpn_id"));
        addBsMtrlTranRow.setString("store_code", evenParams.getString("store_code"));
        addBsMtrlTranRow.setObject("erp_lotno", tsLpnRow.getObject("erp_lotno"));
        addBsMtrlTranRow.setObject("sku_code", tsLpnRow.getObject("sku_code"));
        addBsMtrlTranRow.setString("ref_trx_code", tsLpnRow.getString("ts_code"));
        addBsMtrlTranRow.setInt("ref_trx_seq", 0);

        return addBsMtrlTranRow;
    }

    /**
     * 获取行数据，组装 库位流水
     *
     * @param addBsMtrlTranRow tran
     * @return DataRow
     */
    private DataRow getInsertBsStorelocTranRow(DataRow addBsMtrlTranRow) {
        // trx_type, is_vmtran, erp_lotno, sku_code and tran_inc are not carried over; the caller
        // sets storeloc_code, and trx_code is filled later in insertBstorelocTranData.
        DataRow addBsStorelocTranRow = BsUtils.deepCopyColumnValueRow(addBsMtrlTranRow, new String[]{"org_code"
                , "trx_date"
                , "trx_by"
                , "opt_src_type"
                , "trx_qty"
                , "io_type"
                , "lpn_id"
                , "lpn"
                , "mtrl_code"
                , "store_code"
                , "ref_trx_code"
                , "ref_trx_seq"
        });

        // Each location row draws its own loctran_inc from the database sequence.
        addBsStorelocTranRow.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
        return addBsStorelocTranRow;
    }

    /**
     * 获取不同 mtrl_code 下的 queue
     * <pre>
     *     如果没有复合物料，直接返回 1条
     *     如果有，复合物料，则根据明细条数
     * </pre>
     *
     * @param evenParams 参数
     * @param queueRow   queue
     * @return DataTable
     */
    private List<DataRow> getMtrlOrComplexMtrlQueueResult(DataRow evenParams, DataRow queueRow) {
        List<DataRow> resultList = new ArrayList<>(16);
        String mtrlCode = evenParams.getString("mtrl_code");
        String storeCode = evenParams.getString("store_code");
        // Common fields are set before any split so every component copy inherits them.
        queueRow.setObject("trx_date", evenParams.getObject("current_date"));
        queueRow.setObject("trx_by", evenParams.getString("user_code"));
        queueRow.setObject("trx_post", "n");
        queueRow.setObject("post_num", 0);
        queueRow.setObject("is_del", "n");
        queueRow.setObject("o_inf_type", 1);
        queueRow.setObject("ref_trx_seq", 0);
        queueRow.setObject("merge_qty", 0);
        List<DataRow> complexDataTable = new ArrayList<>();
        // complex_mtrl_data, when present, lists component rows carrying mtrl_code and board_qty.
        if (evenParams.existsAndNotEmpty("complex_mtrl_data")) {
            complexDataTable = (List<DataRow>)evenParams.getObject("complex_mtrl_data", List.class);
        }

        // 物料扫描
        if (complexDataTable.isEmpty()) {
            queueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            queueRow.setObject("trx_code", getMtrlTrxCode(evenParams, mtrlCode, storeCode));
            String trxCode = queueRow.getString("trx_code");
            queueRow.setObject("trx_seq", getBsQueueTrxSeq(evenParams, trxCode));
            resultList.add(queueRow);
            return resultList;
        }

        // 复合扫描：按子物料拆分，数量乘以组成数量
        BigDecimal quantity = queueRow.getNumeric("quantity");
        for (DataRow complexRow : complexDataTable) {
            DataRow newQueueRow = DataRowImpl.create();
            newQueueRow.addAll(queueRow);
            String subMtrlCode = complexRow.getString("mtrl_code");

            newQueueRow.setObject("mtrl_code", subMtrlCode);
            newQueueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            newQueueRow.setObject("trx_code", getMtrlTrxCode(evenParams, subMtrlCode, storeCode));
            String trxCode = newQueueRow.getString("trx_code");
            newQueueRow.setObject("trx_seq", getBsQueueTrxSeq(evenParams, trxCode));
            BigDecimal boardQty = complexRow.getNumeric("board_qty");
            newQueueRow.setObject("quantity", NumberUtils.multiply(quantity, boardQty));
            resultList.add(newQueueRow);
        }
        return resultList;
    }

    /**
     * 获取同一 trxCode.
     *
     * @param evenParams 参数
     * @param mtrlCode   mtrl
     * @param storeCode  store
     * @return trx_code
     */
    private String getMtrlTrxCode(DataRow evenParams, String mtrlCode, String storeCode) {
        // Precondition: evenParams must hold a "trx_row" DataRow, which is mutated as a cache for
        // the whole run.
        DataRow trxRow = evenParams.getObject("trx_row", DataRow.class);

        // Cache key "trx_code_" plus material and store: the first call generates a code with rule
        // BS_TRX_CODE, and later calls for the same pair reuse it, so a run has one code per
        // material and store.
        String mtrlStoreCodeKey = mtrlCode + "-" + storeCode;
        String trxPrefix = "trx_code_";
        // 如果当前批次的流水已经存在对应的流水了
        if (trxRow.existsAndNotEmpty(trxPrefix + mtrlStoreCodeKey)) {
            return trxRow.getString(trxPrefix + mtrlStoreCodeKey);
        } else {
            DataRow codeParams = new DataRowImpl();
            codeParams.setString("org_code", evenParams.getString("org_code"));
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");

            String trxCode = bsService.createCode(codeParams);
            trxRow.setString(trxPrefix + mtrlStoreCodeKey, trxCode);
            return trxCode;
        }
    }

    /**
     * 获取同一 trxCode 的 序号.queue
     *
     * @param evenParams 参数
     * @param trxCode    code
     * @return trxSeq
     */
    private long getBsQueueTrxSeq(DataRow evenParams, String trxCode) {
        DataRow trxRow = evenParams.getObject("trx_row", DataRow.class);

        // A separate prefix from the transaction counter keeps queue and transaction numbering
        // independent even when both use the same code.
        String trxPrefix = "queue_trx_seq_";
        // 如果当前批次的流水已经存在对应的流水了
        if (trxRow.existsAndNotEmpty(trxPrefix + trxCode)) {
            long trxSeq = trxRow.getLong(trxPrefix + trxCode);
            trxRow.setLong(trxPrefix + trxCode, trxSeq + 1);
            return trxSeq;
        } else {
            trxRow.setLong(trxPrefix + trxCode, 2);
            return 1;
        }
    }

    /**
     * 获取同一 trxCode 的 序号.tran
     *
     * @param evenParams 参数
     * @param trxCode    code
     * @return trxSeq
     */
    private long getBsMtrlTranTrxSeq(DataRow evenParams, String trxCode) {
        DataRow trxRow = evenParams.getObject("trx_row", DataRow.class);

        // Same counter scheme as getBsQueueTrxSeq, but under its own prefix for material
        // transaction rows.
        String trxPrefix = "mtrl_trx_seq_";
        // 如果当前批次的流水已经存在对应的流水了
        if (trxRow.existsAndNotEmpty(trxPrefix + trxCode)) {
            long trxSeq = trxRow.getLong(trxPrefix + trxCode);
            trxRow.setLong(trxPrefix + trxCode, trxSeq + 1);
            return trxSeq;
        } else {
            trxRow.setLong(trxPrefix + trxCode, 2);
            return 1;
        }
    }

    /**
     * 检查每条数据是否合法
     *
     * @param tsLpnRow row
     */
    private void checkWmsTsLpnRow(DataRow tsLpnRow) {
        // 不允许重复过账
        String lpn = tsLpnRow.getString("lpn");
        BigDecimal tsLpnSysQty = tsLpnRow.getNumeric("ts_lpn_sys_qty");
        BigDecimal lpnStockQty = tsLpnRow.getNumeric("stock_lpn_qty");
        // A row posted earlier cannot be adjusted again; the whole batch fails on it.
        if ("y".equals(tsLpnRow.getString("is_post"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1772", lpn));
        }
        // 账存数量和 lpn数量必须相等（也就是不允许盘点后，又有扣减操作）
        if (NumberUtils.notEqual(tsLpnSysQty, lpnStockQty)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0095", lpn));
        }
    }

    /**
     * 檢查盘点单数据
     *
     * @param dataRow    数据行
     * @param statValues 單據狀態
     * @return wms_ts_hd 数据行
     */
    public DataRow checkWmsTsHdRow(DataRow dataRow, int[] statValues) {

        DataRow checkMnParams = DataRowImpl.create();
        // org_code and ts_code are taken from the row or their old_ values, so both edited and
        // unedited rows work.
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkMnParams, dataRow, new String[]{"org_code", "ts_code"});
        DataRow wmsTsHdRow = checkHelper.checkData("wms_ts_hd", checkMnParams, 1);
        // Fails unless the header's ts_stat is one of statValues, and otherwise returns the loaded
        // header for the caller's use.
        checkHelper.checkStat(wmsTsHdRow, "ts_code", "ts_stat", statValues);
        return wmsTsHdRow;
    }

    /**
     * 判断是否是insert 或 update
     *
     * @param currentRow 当前行
     * @return 结果
     */
    public boolean isInsertOrUpdate(DataRow currentRow) {
        // Delete rows, and rows without a marker, return false.
        String updateType = currentRow.getString("_update_type_");
        return "insert".equals(updateType) || "update".equals(updateType);
    }

  /**
     * 明细 或 物料明细有变更，影响
     *
     * @param hdRow       数据行
     * @param lpnDataTable  lpnDataTable
     */
    public void updateMtrlForAfterUpdateLpn(DataRowImpl hdRow, DataTable lpnDataTable) {
        Set<Long> updateMtrlSet = new HashSet<>(16);
        lpnDataTable.forEach(lpnRow -> {
            if (isInsertOrUpdate(lpnRow)) {
                // seq comes from the row or its old_ value; the set removes duplicates, so each
                // material line is queried once.
                boolean isUpdateflag = (lpnRow.exists("fact_qty") || lpnRow.exists("snd_fact_qty"));
                updateMtrlSet.add(isUpdateflag ? DataRowUtils.getLongOrOld(lpnRow, "seq") : null);
            }
        });

        if (updateMtrlSet.isEmpty()) return;

        // The query returns ready-made update rows: old_ columns as before-image and is_bts 'y' as
        // new value, only for lines still 'n', so the update flips them.
        String querySql = " select org_code old_org_code ,ts_code old_ts_code,is_bts old_is_bts,seq old_seq, \n'y' is_bts \n" +
                "from wms_ts_mtrl_dt \n" +
                "where org_code =:org_code \n" +
                "and ts_code =:ts_code \n" +
                "and is_bts ='n' \n" +
                "and seq in (:seq_list) ";
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, hdRow, new String[]{"org_code", "ts_code"});

        // seqs are sent in batches of 50 to bound the IN list.
        List<List<Long>> seqGroup = BsUtils.splitList(new ArrayList<>(updateMtrlSet), 50);
        DataTable updateMtrlTable = new DataTable();
        for (List<Long> seqs : seqGroup) {
            queryParams.setObject("seq_list", seqs);
            updateMtrlTable.mergeDataTable(masterDaoHelper.select(querySql, queryParams));
        }

        masterDaoHelper.updateTable("wms_ts_mtrl_dt", updateMtrlTable.getRows());

    }

    /**
     * 盘点锁定查询 - LPN
     *
     * @param params wms_ts_lock
     * @return DataRow
     */
    public DataRow getLpnLockInfo(DataRow params) {
        // 入参校验
        checkHelper.checkParams(params, A_PREFIX + "org_code", 3);
        checkHelper.checkParams(params, A_PREFIX + "lpn_id", 1);
        DataRow queryParams = BsUtils.removeColumnCodePrefixA(params, new String[]{"org_code", "lpn_id"});

        // Default not-locked result, also returned when lpn_id is empty or nothing matches.
        DataRow result = getResultByNotLock();

        if (queryParams.existsAndIsEmpty("lpn_id")) {
            return result;
        }

        // When the org has no stock-take header outside ts_stat 4, the LPN cannot be locked and
        // the lock tables are not read.
        String hasTsSql = "select 1 from wms_ts_hd where org_code =:org_code and ts_stat <>4";
        if (!masterDaoHelper.hasData(hasTsSql, queryParams)) {
            return result;
        }

        // Static mode checks a direct LPN lock first and then general lock rules; any other value
        // uses the dynamic rules below.
        int bsp070 = bsOrgPrmService.getInt(queryParams.getString("org_code"), "bsp070", true);

        if (1 == bsp070) {
            /* 自定义盘点锁定模式 - 静态 */
            String querySql = "select org_code,ts_code,created_date from wms_ts_lock where lpn_id=:lpn_id \n";
            DataRow dsLockRow = masterDaoHelper.selectOne(querySql, queryParams);
            if (dsLockRow != null) {
                return getResultByIsLock(dsLockRow);
            }

            // The LPN's attributes, including sub-area and rack from its storage location, are
            // loaded so that general rules without an lpn_id can be matched against them.
            String queryDsLpnSql = "select a.org_code, a.lpn_id, a.mtrl_code, a.store_code, a.cust_code, a.storeloc_code, \n"
                    + " b.storesub_code, b.storerack_code,a.sku_code from bs_lpn_stock a \n"
                    + " left join bs_storeloc b on a.storeloc_code = b.storeloc_code \n"
                    + " and a.org_code = b.org_code and a.store_code = b.store_code \n"
                    + " where a.lpn_id=:lpn_id \n";
            DataRow dsLpnRow = masterDaoHelper.selectOne(queryDsLpnSql, queryParams);

            if (dsLpnRow != null) {
                // org_code is overwritten with the requested org because getQuerySqlByDsLpn binds
                // :org_code from this same row.
                dsLpnRow.setString("org_code", queryParams.getString("org_code"));
                String queryDsLockSql = getQuerySqlByDsLpn(dsLpnRow);
                DataRow dsLock = masterDaoHelper.selectOne(queryDsLockSql, dsLpnRow);
                if (dsLock != null) {
                    return getResultByIsLock(dsLock);
                } else {
                    return getResultByNotLock();
                }
            } else {
                return getResultByNotLock();
            }
        } else {
            /* 自定义盘点锁定模式 - 动态 */

            // 查询盘点锁定
            String queryDsLockSql = "select org_code, ts_code, created_date from wms_ts_lock where lpn_id =:lpn_id \n";
            DataTable dsLockTable = masterDaoHelper.select(queryDsLockSql, queryParams);

            // 如果数据结果集不为空，再进行下一步判断
            Iterator<DataRowImpl> iterator = dsLockTable.getRows().iterator();
            while (iterator.hasNext()) {
                DataRow dsLockRow = iterator.next();
                // 判断盘点单是否 循环盘点单 或者盘点单状态是已结束

                String queryDsTsSql = "select ts_type,ts_stat from wms_ts_hd where org_code =:org_code and ts_code =:ts_code \n"
                        + "and ( ts_type =:ts_type or ts_stat =:ts_stat )";
                // Bind values are written into the lock row, which then serves as the query
                // parameters.
                dsLockRow.setInt("ts_type", 1);
                dsLockRow.setInt("ts_stat", 3);

                DataRow dsTsRow = masterDaoHelper.selectOne(queryDsTsSql, dsLockRow);

                if (dsTsRow != null) {
                    return getResultByIsLock(dsLockRow);
                } else {
                    // 如果盘点明细已盘点并且有差异
                    String queryDsLpnSql = "select diff_qty,ts_lpn_stat from wms_ts_lpn_dt where org_code =:org_code and ts_code =:ts_code \n"
                            + "and lpn_id =:lpn_id and ts_lpn_stat=:ts_lpn_stat and diff_qty <>:diff_qty \n";
                    dsLockRow.setInt("ts_lpn_stat", 1);
                    dsLockRow.setInt("diff_qty", 0);
                    // lpn_id is added because the lock select did not return it.
                    dsLockRow.setString("lpn_id", queryParams.getString("lpn_id"));
                    DataRow dsLpnRow = masterDaoHelper.selectOne(queryDsLpnSql, dsLockRow);
                    if (dsLpnRow != null) {
                        return getResultByIsLock(dsLockRow);
                    }
                }

            }
            return result;
        }

    }

    /**
     * 盘点锁定查询 - 物料
     *
     * @param params wms_ts_lock
     * @return DataRow
     */
    public DataRow getMtrlLockInfoForRo(DataRow params) {

        String[] isRequiredColumns = new String[]{"org_code", "mtrl_code", "store_code"
                , "storesub_code", "storerack_code", "storeloc_code", "cust_code", "sku_code"};

        // Each prefixed attribute is checked at level 1, and the three keys below are checked
        // again at level 2.
        for (String column : isRequiredColumns) {
            checkHelper.checkParams(params, A_PREFIX + column, 1);
        }
        checkHelper.checkParams(params, new String[]{"aorg_code", "amtrl_code", "astore_code"}, 2);

        DataRow queryParams = BsUtils.removeColumnCodePrefixA(params, isRequiredColumns);

        // Same short-circuit as getLpnLockInfo: with no header outside ts_stat 4, nothing is
        // locked.
        String hasTsSql = "select 1 from wms_ts_hd where org_code =:org_code and ts_stat <>4";
        if (!masterDaoHelper.hasData(hasTsSql, queryParams)) {
            return getResultByNotLock();
        }

        int bsp070 = bsOrgPrmService.getInt(queryParams.getString("org_code"), "bsp070", true);

        // Only static mode can lock by material attributes; dynamic mode always answers not locked
        // here.
        if (1 == bsp070) {
            // 查询盘点锁定

            String queryDsLockSql = getQuerySqlByDsLpn(queryParams);

            DataRow dsLockRow = masterDaoHelper.selectOne(queryDsLockSql, queryParams);

            if (dsLockRow != null) {
                return getResultByIsLock(dsLockRow);
            } else {
                return getResultByNotLock();
            }
        } else {
            return getResultByNotLock();
        }
    }

    /**
     * 盘点锁定数据集查询
     *
     * <pre>
     * 批量查询 LPN 是否被盘点锁定，物料按每批 50 个分组查询
     *
     * orgCode:
     * 	mtrl_codes :{
     * 		store_codes:  ( 选填 )
     * 		[
     * 			mtrl_code:
     * 		]
     *  }
     *
     * </pre>
     *
     * @param inParams
     *            入参：{ org_code:, mtrl_codes: [mtrl_code], store_codes: }
     * @return DataTable
     */
    public DataTable getLpnLockDataSetForBl(DataRow inParams) {
        DataRow params = BsUtils.removeColumnCodePrefixA(inParams, new String[]{"org_code", "mtrl_codes", "store_codes"});
        String hasTsSql = "select 1 from wms_ts_hd where org_code =:org_code and ts_stat <>4";
        // This short-circuit runs before validation, so with no open stock take even missing
        // parameters return an empty table.
        if (!masterDaoHelper.hasData(hasTsSql, params)) {
            return new DataTable();
        }

        checkHelper.checkParams(params, new String[] { "org_code", "mtrl_codes" }, 3);// 非空校验
        // 对物料参数进行处理
        @SuppressWarnings("unchecked")
        Collection<String> mtrlCodes = params.getObject("mtrl_codes", Collection.class);
        if (CollectionUtils.isEmpty(mtrlCodes)) {
            throw new BusinessException(
                    messageHelper.getAsFormat("common.parameter.value.is.null", new Object[] { "mtrl_codes" }));
        }

        // 对库房参数进行处理
        if (params.existsAndNotEmpty("store_codes")) {
            Collection<?> storeCodes = params.getObject("store_codes", Collection.class);
            params.setObject("store_codes", storeCodes);
        }

        List<String> mtrlCodeList = new ArrayList<>(16);
        for (Object mtrlCodeObj : mtrlCodes) {
            mtrlCodeList.add(mtrlCodeObj.toString());
        }

        DataTable lockLpnTable = new DataTable();
        List<List<String>> mtrlGroupList = BsUtils.splitList(mtrlCodeList, 50);
        // Materials go 50 per query; params is mutated on each pass and is left holding the last
        // batch and the bind values added by the SQL builders.
        for (List<String> mtrlGroup : mtrlGroupList) {
            params.setObject("mtrl_codes", mtrlGroup);
            lockLpnTable.addRows(getLockDataRows(params));
        }

        return lockLpnTable;
    }

    /**
     * 获取盘点锁定结果
     *
     * @param params 参数，mtrl_codes 为当前批次的物料
     * @return 需要遍历的结果
     */
    private List<DataRowImpl> getLockDataRows(DataRow params) {

        // The lock mode is re-read for each batch and picks the static or dynamic SQL builder.
        int bsp070 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp070", true);

        if (1 == bsp070) {

            String querySql = getQuerySqlByLockStateStatic(params);

            return masterDaoHelper.select(querySql, params).getRows();
        } else {

            String querySql = getQueryByLockStateDynamic(params);

            return masterDaoHelper.select(querySql, params).getRows();

        }

    }

    /**
     * 盘点单行解锁
     * <pre>
     *     动态锁定模式下，根据 lpn_id 查询 wms_ts_lock，逐条判断：
     *     1、盘点单不存在、循环盘点单、已结束的盘点单跳过
     *     2、LPN 已盘点且存在差异的跳过
     *     其余删除盘点LPN明细与盘点锁定，并写入日志
     * </pre>
     * @param inParams 入参：{ aorg_code:, alpn_id: }
     */
    @MasterTransactional
    public void releaseDynamicTsLpn(DataRow inParams) {
        checkHelper.checkParams(inParams, new String[]{"aorg_code", "alpn_id"}, 3);
        DataRow params = BsUtils.removeColumnCodePrefixA(inParams, new String[]{"org_code", "lpn_id"});

        logger.debug("execute releaseDynamicTsLpn method：{}，params:{}"
                ,"releaseDynamicTsLpn()", CoreUtils.objectToJson(params));

        String orgCode = params.getString("org_code");
        String lpnId = params.getString("lpn_id");

        int bsp070 = bsOrgPrmService.getInt(orgCode, "bsp070", true);

        // 盘点锁定模式为 - 静态
        if (1 == bsp070) {
            logger.debug("自定义盘点锁定模式 - 静态 结束");
            return;
        }
        // 通过lpn_id查询盘点锁定数据
        String queryDsLockSql = " select org_code, ts_code, lpn_id,ts_lock_id from wms_ts_lock where lpn_id =:lpn_id ";
        DataTable dsLockTable = masterDaoHelper.select(queryDsLockSql, params);
        if(dsLockTable.isEmpty()) {
            logger.debug("盘点锁定表数据 - 空 结束");
            return;
        }

        // 遍历锁定表数据
        dsLockTable.forEach(tsLockRow -> {
            DataRow wmsTsHdRow = checkHelper.checkData("wms_ts_hd", tsLockRow, 0);
            if(wmsTsHdRow == null) {
                logger.debug("------跳过下一行：通过锁定表查询盘点单据信息不存在，wms_ts_lock：{}", tsLockRow);
                return;
            }
            if(1 == wmsTsHdRow.getInt("ts_type")) {
                logger.debug("------跳过下一行：盘点单类型 - 循环盘点单，wms_ts_hd：{}", wmsTsHdRow);
                return;
            }
            if(3 == wmsTsHdRow.getInt("ts_stat")) {
                logger.debug("------跳过下一行：盘点单状态 - 已结束，wms_ts_hd：{}", wmsTsHdRow);
                return;
            }
            // 校验盘点单明细中差异数量是否为0，以及是否盘点
            DataRow queryTsLpnParams = DataRowImpl.create();
            queryTsLpnParams.setString("org_code", orgCode);
            queryTsLpnParams.setString("ts_code", tsLockRow.getString("ts_code"));
            queryTsLpnParams.setString("lpn_id", lpnId);

            DataRow dsLpnRow = checkHelper.checkData("wms_ts_lpn_dt", queryTsLpnParams, 0);
            if(dsLpnRow == null) {
                logger.debug("------跳过下一行：LPN_ID不存在当前盘点单LPN明细中，queryTsLpnParams：{}", queryTsLpnParams);
                return;
            }

            // Release is allowed when the LPN is uncounted or counted with zero difference, e.g.
            // stat 1 with diff 2 is kept and stat 0 with diff 2 is released.
            boolean noTsFlag = 0 == dsLpnRow.getInt("ts_lpn_stat");
            boolean noDiffFlag = NumberUtils.equal(dsLpnRow.getNumeric("diff_qty"), BigDecimal.ZERO);

            if (!noTsFlag && !noDiffFlag) {
                // 已盘点且存在差异数量时，不允许解锁
                logger.debug("------跳过下一行：LPN已盘点且存在差异时不能删除，wms_ts_lpn_dt：{}", dsLpnRow);
                return;
            }

            // The LPN detail row is deleted by its org, ts and lpn key; the params are then
            // cleared and reused to delete the lock by ts_lock_id.
            DataRow deleteParams = new DataRowImpl();
            // 删除盘点明细
            BsUtils.setOldColumnCodeAndValueFromRow(deleteParams, queryTsLpnParams,
                    new String[]{"org_code", "ts_code", "lpn_id"});
            masterDaoHelper.deleteTable("wms_ts_lpn_dt", deleteParams);

            // 删除盘点锁定
            deleteParams.clear();
            BsUtils.setOldColumnCodeAndValueFromRow(deleteParams, tsLockRow,
                    new String[]{"ts_lock_id"});
            masterDaoHelper.deleteTable("wms_ts_lock", deleteParams);

            // The "d" log entry records the LPN code with a fixed message text.
            DataRow logRow = new DataRowImpl();
            logRow.setString("log_type", "d");
            logRow.setString("doc_code", dsLpnRow.getString("lpn"));
            logRow.setString("remark", messageHelper.get("wms.msg.0084"));
            masterDaoHelper.insertImsLog(logRow);

        });

    }

    /**
     * 锁定状态查询sql - 动态
     *
     * @param params 物料编号等信息
     * @return sql
     */
    private String getQueryByLockStateDynamic(DataRow params) {
        // Bind values are written into the caller's params, which are reused across batches.
        params.setString("is_post", "n");
        params.setInt("diff_qty", 0);
        params.setInt("ts_lpn_stat", 1);
        List<Integer> tsStats = new ArrayList<>();
        tsStats.add(1);
        tsStats.add(2);

        params.setObject("ts_stats", tsStats);
        params.setInt("ts_stat", 3);

        StringBuilder querySql = new StringBuilder();
        querySql.append(" select b.lpn_id, b.lpn, b.sys_qty lpn_qty, b.store_code, b.storesub_code, b.storerack_code, \n");

        querySql.append(" b.storeloc_code, c.cust_code, b.ts_code, c.created_date  \n");
        querySql.append(" from wms_ts_hd a \n");
        querySql.append(" inner join wms_ts_lpn_dt b on a.org_code=b.org_code and a.ts_code = b.ts_code \n");
        querySql.append(" inner join wms_ts_lock c on a.org_code=c.org_code and a.ts_code = c.ts_code and b.lpn_id = c.lpn_id \n");
        querySql.append(" where a.org_code =:org_code and b.is_post =:is_post \n");
        // In SQL, AND binds tighter than OR, so an unposted row matches when it has a counted
        // non-zero difference on a header in stat 1 or 2, or when its header is in stat 3.
        querySql.append(" and (b.diff_qty <>:diff_qty and ts_lpn_stat =:ts_lpn_stat and a.ts_stat in (:ts_stats) or a.ts_stat =:ts_stat) \n");
        querySql.append(" and b.mtrl_code in (:mtrl_codes ) \n");
        // The store filter is added only when store_codes is given.
        if (params.existsAndNotEmpty("store_codes")) {
            querySql.append(" and b.store_code in (:store_codes) \n");
        }

        return querySql.toString();
    }

    /**
     * 锁定状态查询sql - 静态
     *
     * @param params 物料编号等信息
     * @return sql
     */
    private String getQuerySqlByLockStateStatic(DataRow params) {
        // Only LPNs holding a positive quantity are candidates.
        params.setInt("lpn_qty", 0);
        StringBuilder querySql = new StringBuilder();
        querySql.append("with tmp_lpn as ( select a.org_code, a.lpn_id, a.lpn, a.lpn_qty, a.mtrl_code, a.store_code, \n");
        querySql.append(" c.storesub_code, c.storerack_code,c.storeloc_code,a.cust_code,a.sku_code \n");
        querySql.append(" from bs_lpn_stock a \n");
        querySql.append(" left join bs_storeloc c on a.org_code = c.org_code and a.store_code = c.store_code and a.storeloc_code = c.storeloc_code \n");
        querySql.append(" where a.org_code =:org_code and a.lpn_qty>:lpn_qty \n");
        if (params.existsAndNotEmpty("store_codes")) {
            querySql.append(" and a.store_code in (:store_codes) \n");
        }
        querySql.append(" and a.mtrl_code in (:mtrl_codes) ), \n");

        querySql.append(" tmp_tslock as ( \n");
        querySql.append(" select ts_lock_id ,org_code,ts_code,mtrl_code,store_code,storesub_code ,storerack_code, \n");
        querySql.append(" storeloc_code ,cust_code ,sku_code ,lpn_id  from wms_ts_lock where org_code =:org_code ) \n");
        // An LPN is returned when any lock row of the org matches it; since AND binds tighter than
        // OR, the alternatives below are evaluated separately.
        querySql.append(" select * from tmp_lpn a where exists ( select 1 from tmp_tslock b \n");

        // First alternative is a lock on this exact LPN; the second is a store and material lock
        // without lpn_id, where each of cust, storeloc, sub-area, rack and sku must be null on the
        // lock or equal to the LPN's value.
        querySql.append(" where a.lpn_id = b.lpn_id \n");
        querySql.append(" or a.store_code = b.store_code and a.mtrl_code = b.mtrl_code and b.lpn_id is null \n");
        querySql.append("and 1 = case when b.cust_code is null or a.cust_code = b.cust_code then 1 else 0 end \n");
        querySql.append("and 1 = case when b.storeloc_code is null or b.storeloc_code = a.storeloc_code then 1 else 0 end \n");
        querySql.append("and 1 = case when b.storesub_code is null or b.storesub_code = a.storesub_code then 1 else 0 end \n");
        querySql.append("and 1 = case when b.storerack_code is null or b.storerack_code = a.storerack_code then 1 else 0 end \n");
        querySql.append("and 1 = case when b.sku_code is null or b.sku_code = a.sku_code then 1 else 0 end \n");

        // Third alternative is a material lock with no store, lpn_id, storeloc or sub-area, where
        // cust and sku are each null or equal.
        querySql.append(" or a.mtrl_code = b.mtrl_code and b.store_code is null and b.lpn_id is null \n");
        querySql.append(" and 1 = case when b.cust_code is null or a.cust_code = b.cust_code then 1 else 0 end \n");
        querySql.append(" and b.storeloc_code is null and b.storesub_code is null \n");
        querySql.append(" and 1 = case when b.sku_code is null or a.sku_code = b.sku_code then 1 else 0 end \n");
        // The OR splits off a last alternative: a customer-only lock that matches the LPN's
        // cust_code, with store, material, lpn_id, storeloc, sub-area and rack all null.
        querySql.append(" and b.storerack_code is null or a.cust_code = b.cust_code and b.store_code is null \n");

        querySql.append(" and b.mtrl_code is null and b.lpn_id is null and b.storeloc_code is null \n");
        querySql.append(" and b.storesub_code is null and b.storerack_code is null ) \n");

        return querySql.toString();
    }

    /**
     * 获取根据 disLpn 获取查询锁定sql
     *
     * @param dsLpnRow
     *            LPN
     * @return sql
     */
    private String getQuerySqlByDsLpn(DataRow dsLpnRow) {
        // Only general rules (lpn_id null) are read. For each attribute the row has, a rule
        // matches if it leaves that attribute null or names the same value; for an attribute the
        // row lacks, only rules that leave it null match. E.g. material M1, store S1 and no cust
        // matches rule (M1, null, null) but not (M1, null, C1).
        StringBuilder queryDsLockSql = new StringBuilder();
        queryDsLockSql.append(
                " select ts_code,created_date from wms_ts_lock where lpn_id is null and org_code =:org_code ");
        if (dsLpnRow.existsAndNotEmpty("mtrl_code")) {
            queryDsLockSql.append(" and ( mtrl_code is null or mtrl_code =:mtrl_code ) ");
        } else {
            queryDsLockSql.append(" and mtrl_code is null ");
        }
        if (dsLpnRow.existsAndNotEmpty("store_code")) {
            queryDsLockSql.append(" and ( store_code is null or store_code =:store_code ) ");
        } else {
            queryDsLockSql.append(" and store_code is null ");
        }
        if (dsLpnRow.existsAndNotEmpty("cust_code")) {
            queryDsLockSql.append(" and ( cust_code is null or cust_code =:cust_code ) ");
        } else {
            queryDsLockSql.append(" and cust_code is null ");
        }
        if (dsLpnRow.existsAndNotEmpty("storeloc_code")) {
            queryDsLockSql.append(" and ( storeloc_code is null or storeloc_code =:storeloc_code ) ");
        } else {
            queryDsLockSql.append(" and storeloc_code is null ");
        }
        if (dsLpnRow.existsAndNotEmpty("storesub_code")) {
            queryDsLockSql.append(" and ( storesub_code is null or storesub_code =:storesub_code ) ");
        } else {
            queryDsLockSql.append(" and storesub_code is null ");
        }
        if (dsLpnRow.existsAndNotEmpty("storerack_code")) {
            queryDsLockSql.append(" and ( storerack_code is null or storerack_code =:storerack_code ) ");
        } else {
            queryDsLockSql.append(" and storerack_code is null ");
        }
        if (dsLpnRow.existsAndNotEmpty("sku_code")) {
            queryDsLockSql.append(" and ( sku_code is null or sku_code =:sku_code ) ");
        } else {
            queryDsLockSql.append(" and sku_code is null ");
        }

        return queryDsLockSql.toString();
    }

    /**
     * 组装已锁定结果
     *
     * @param params
     *            盘点锁定数据
     * @return 结果
     */
    private DataRow getResultByIsLock(DataRow params) {
        DataRow result = new DataRowImpl();
        // ts_code and created_date are checked before use; created_date is reported as
        // ts_lock_date.
        checkHelper.checkParams(params, new String[] { "ts_code", "created_date" }, 5);
        result.setString("is_lock", "y");
        result.setObject("ts_code", params.getObject("ts_code"));
        result.setObject("ts_lock_date", params.getObject("created_date"));
        return result;
    }

    /**
     * 组装未锁定结果
     *
     * @return result
     */
    private DataRow getResultByNotLock() {
        // Both result builders return the same three keys, so callers always see one shape.
        DataRow result = new DataRowImpl();
        result.setString("is_lock", "n");
        result.setNull("ts_code");
        result.setNull("ts_lock_date");
        return result;
    }

    /**
     * 查询整单物料明细或者批次编号明细
     *
     * <pre>
     * bsp075 为 1 时按 seq 过滤；传入 ts_balance_flag 时只查未过账的
     * </pre>
     *
     * @param params 查询参数
     * @return DataTable
     */
    public DataTable getWmsTsLpnData(DataRow params) {
        StringBuilder sql = new StringBuilder();
        // Every join is a left join, so missing master data yields null names instead of dropping
        // detail rows.
        sql.append("select wms_ts_lpn_dt.*,\n");

        sql.append("ims_org.org_name,\n");
        sql.append("bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.pack_qty,\n");
        sql.append("bs_lpn_stock.init_lqty,bs_lpn_stock.lpn_qty, \n");
        sql.append("bs_lpn_stock.cust_code,\n");
        sql.append("bs_cust.cust_name,\n");

        sql.append("bs_store.store_name,\n");
        sql.append("bs_storesub.storesub_name,\n");
        sql.append("bs_storerack.storerack_name,\n");
        sql.append("fact_by_user.user_name as fact_by_name, \n");
        sql.append("snd_fact_by_user.user_name as snd_fact_by_name, \n");
        sql.append("balanced_by_user.user_name as balanced_by_name, \n");
        sql.append("vi_created_name.created_name,\n");
        sql.append("vi_updated_name.updated_name \n");

        sql.append("from wms_ts_lpn_dt \n");
        sql.append("left join ims_org on wms_ts_lpn_dt.org_code = ims_org.org_code \n");
        sql.append("left join ims_user fact_by_user on wms_ts_lpn_dt.fact_by = fact_by_user.user_code \n");
        sql.append("left join ims_user snd_fact_by_user on wms_ts_lpn_dt.snd_fact_by = snd_fact_by_user.user_code \n");
        sql.append("left join ims_user balanced_by_user on wms_ts_lpn_dt.balanced_by = balanced_by_user.user_code \n");
        sql.append("left join vi_created_name on wms_ts_lpn_dt.created_by = vi_created_name.user_code \n");
        sql.append("left join vi_updated_name on wms_ts_lpn_dt.updated_by = vi_updated_name.user_code \n");
        // The stock row is joined on lpn_id alone and supplies current and initial quantity plus
        // the customer.
        sql.append("left join bs_lpn_stock on wms_ts_lpn_dt.lpn_id = bs_lpn_stock.lpn_id \n");
        sql.append("left join bs_cust on bs_cust.cust_code = bs_lpn_stock.cust_code \n");
        sql.append("left join bs_mtrl on wms_ts_lpn_dt.mtrl_code = bs_mtrl.mtrl_code ");
        sql.append("and wms_ts_lpn_dt.org_code = bs_mtrl.org_code \n");

        sql.append("left join bs_store on wms_ts_lpn_dt.store_code = bs_store.store_code ");
        sql.append("and wms_ts_lpn_dt.org_code = bs_store.org_code \n");

        sql.append("left join bs_storesub on wms_ts_lpn_dt.storesub_code = bs_storesub.storesub_code ");
        sql.append("and wms_ts_lpn_dt.store_code = bs_storesub.store_code and wms_ts_lpn_dt.org_code = bs_storesub.org_code \n");

        sql.append("left join bs_storerack on wms_ts_lpn_dt.storerack_code = bs_storerack.storerack_code ");
        sql.append("and wms_ts_lpn_dt.store_code = bs_storerack.store_code and wms_ts_lpn_dt.org_code = bs_storerack.org_code \n");

        sql.append("where wms_ts_lpn_dt.org_code = :org_code and wms_ts_lpn_dt.ts_code = :ts_code \n");

        // With bsp075 1 the params must also carry seq.
        if (1 == params.getInt("bsp075")) {
            sql.append(" and wms_ts_lpn_dt.seq = :seq \n");
        }

        // Any non-empty ts_balance_flag limits the result to rows not yet posted.
        if (params.existsAndNotEmpty("ts_balance_flag")) {
            sql.append(" and wms_ts_lpn_dt.is_post='n' \n");
        }

        return masterDaoHelper.select(sql.toString(), params);
    }

}
