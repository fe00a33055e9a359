/*
 * Handles stock-take documents for assets: it lists their detail rows with joined names,
 * recomputes model-line totals after detail edits, and posts selected detail rows. Posting runs
 * through saveSelectDataOfSingle. It checks and marks each detail row, then, by eam_model_src (1
 * device, 2 tool, 3 spare), collects status changes for identified assets or quantity changes for
 * non-identity spare stock. It then writes those changes with their logs, queue rows and
 * transaction rows. The tsModelRow passed in is shared state: the private helpers cache a
 * transaction code and two counters on it, keyed by model code and store code. After posting,
 * updateEamTsHdAndInsertImsLogData closes the header once no unposted detail remains.
 */
package com.renvevex.ims.common.service.eam.takestockmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 盘点表操作类
 */
public class EamTsHdService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(EamTsHdService.class);

    /**
     * Used to generate transaction codes (createCode) and to write the EAM log entries collected
     * during posting.
     */
    @Autowired
    private BsService bsService;

   //region 查询
    public DataTable queryTsStockDt(DataRow params) {
        // Lists every detail row of one stock-take document, so params must carry org_code and
        // ts_code. User, store, sub-store and rack names are joined in. The model name is the
        // device model name if one matches, else the tool model name, else the spare model name.
        StringBuilder sql = new StringBuilder();
        sql.append("select eam_ts_stock_dt.*, \n" +
                "ims_org.org_name, \n" +
                "bs_store.store_name, \n" +
                "bs_storesub.storesub_name, \n" +
                "bs_storerack.storerack_name, \n" +
                "fact_by_user.user_name as ts_fact_by_name, \n" +
                "balanced_by_user.user_name as balanced_by_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name, \n" +
                "case when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name " +
                "when bs_mtool_md.mmd_name is not null then bs_mtool_md.mmd_name else bs_spare_md.smd_name end eam_model_name\n" +
                "from eam_ts_stock_dt \n" +
                "left join ims_org on eam_ts_stock_dt.org_code = ims_org.org_code \n" +
                "left join ims_user fact_by_user on eam_ts_stock_dt.ts_fact_by = fact_by_user.user_code \n" +
                "left join ims_user balanced_by_user on eam_ts_stock_dt.balanced_by = balanced_by_user.user_code \n" +
                "left join vi_created_name on eam_ts_stock_dt.created_by = vi_created_name.user_code \n" +
                "left join vi_updated_name on eam_ts_stock_dt.updated_by = vi_updated_name.user_code \n" +
                "left join bs_store on eam_ts_stock_dt.store_code = bs_store.store_code and eam_ts_stock_dt.org_code = bs_store.org_code \n" +
                "left join bs_storesub on eam_ts_stock_dt.storesub_code = bs_storesub.storesub_code and " +
                "eam_ts_stock_dt.store_code = bs_storesub.store_code and eam_ts_stock_dt.org_code = bs_storesub.org_code \n" +
                "left join bs_storerack on eam_ts_stock_dt.storerack_code = bs_storerack.storerack_code and " +
                "eam_ts_stock_dt.store_code = bs_storerack.store_code and eam_ts_stock_dt.org_code = bs_storerack.org_code \n" +
                "left join bs_dev_md on eam_ts_stock_dt.eam_model_code = bs_dev_md.dmd_code and eam_ts_stock_dt.org_code = bs_dev_md.org_code \n" +
                "left join bs_mtool_md on eam_ts_stock_dt.eam_model_code = bs_mtool_md.mmd_code and eam_ts_stock_dt.org_code = bs_mtool_md.org_code \n" +
                "left join bs_spare_md on eam_ts_stock_dt.eam_model_code = bs_spare_md.smd_code and eam_ts_stock_dt.org_code = bs_spare_md.org_code \n" +
                "where eam_ts_stock_dt.org_code =:org_code and eam_ts_stock_dt.ts_code =:ts_code \n");
        // An optional seq narrows the result to the detail rows of a single model line.
        if (params.existsAndNotEmpty("seq")) {
            sql.append(" and eam_ts_stock_dt.seq =:seq \n");
        }
        // Only the exact value "y" filters the list down to rows not yet posted. Any other value,
        // or no value, keeps posted rows as well.
        if (params.existsAndNotEmpty("ts_balance_flag") && "y".equals(params.getString("ts_balance_flag"))) {
            sql.append(" and eam_ts_stock_dt.is_post='n' \n");
        }
        return masterDaoHelper.select(sql.toString(), params);
    }

    /**
     * 是否存在未执行的盘点
     */
    public DataRow queryNotInventory(DataRow params) {
        // Both key columns are validated through checkHelper before the query runs.
        checkHelper.checkDataRow(params, new String[]{"org_code", "ts_code"}, 3L);
        String querySql;
        querySql = "select 1 from eam_ts_stock_dt where ts_code =:ts_code and org_code=:org_code and ts_stock_stat = 0 ";
        // The returned row holds exist_flag as the y/n form of whether any detail row of the
        // document still has ts_stock_stat 0.
        final String existFlag = BsUtils.convertBooleanToYN(masterDaoHelper.hasData(querySql, params));
        final DataRow result = DataRowImpl.create();
        result.setString("exist_flag", existFlag);
        return result;
    }

    /**
     * 校验盘点单是否存在及其状态
     *
     * @param statValues    盘点单状态
     */
    public DataRow checkEamTsHdRow(DataRow checkMnParams, int[] statValues) {
        // Loads the eam_ts_hd row matching the keys in checkMnParams. Its ts_stat is then checked
        // against the allowed statValues, with ts_code used to identify the document, and the
        // loaded header row is returned.
        DataRow eamTsHdRow = checkHelper.checkData("eam_ts_hd", checkMnParams, 1L);
        checkHelper.checkStat(eamTsHdRow, "ts_code", "ts_stat", statValues);
        return eamTsHdRow;
    }

    public boolean isInsertOrUpdate(DataRow currentRow) {
        // Returns true only for rows marked insert or update. A delete mark or a missing mark
        // gives false, because the comparison is made on the literal, so null needs no special
        // case.
        String updateType = currentRow.getString("_update_type_");
        return "insert".equals(updateType) || "update".equals(updateType);
    }

    /**
     * 盘点明细变更后，重算型号明细的数量汇总并更新盘点单状态
     */
    public void updateModelForAfterUpdateStock(DataRowImpl hdRow, DataTable stockDataTable) {
        // Rows that were inserted or updated and carry ts_fact_qty add their seq, current or old
        // value, to the set. The set removes duplicates, so each model line is recalculated once
        // even when several of its detail rows changed.
        Set<Long> updateModelSet = new HashSet<>(16);
        stockDataTable.forEach(stockRow -> {
            if (isInsertOrUpdate(stockRow)) {
                boolean isUpdateFlag = stockRow.exists("ts_fact_qty");
                updateModelSet.add(isUpdateFlag ? DataRowUtils.getLongOrOld(stockRow, "seq") : null);
            }
        });
        // If nothing qualifies, neither the model lines nor the header status are touched.
        if (updateModelSet.isEmpty()) {
            return;
        }
        //Step1 更新model表数量汇总---start
        String querySql;
        // The affected model lines are read back with their columns aliased to old_ names. In this
        // file's update rows, old_ columns carry the key and prior values, while unprefixed
        // columns such as the literal is_bts 'y' are the new values.
        querySql = " select org_code old_org_code ,ts_code old_ts_code,is_bts old_is_bts,seq old_seq, \n" +
                " sys_qty old_sys_qty,ts_fact_qty old_ts_fact_qty,diff_qty old_diff_qty, \n" +
                "'y' is_bts \n" +
                "from eam_ts_model_dt \n" +
                "where org_code =:org_code \n" +
                "and ts_code =:ts_code \n" +
                "and seq in (:seq_list) ";
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, hdRow, new String[]{"org_code", "ts_code"});
        // Seqs are queried in groups of 50 to keep each IN list bounded. For example, 120 seqs
        // give three queries of 50, 50 and 20, and their results are merged into one table.
        List<List<Long>> seqGroup = BsUtils.splitList(new ArrayList<>(updateModelSet), 50);
        DataTable updateMtrlTable = new DataTable();
        for (List<Long> seqs : seqGroup) {
            queryParams.setObject("seq_list", seqs);
            updateMtrlTable.mergeDataTable(masterDaoHelper.select(querySql, queryParams));
        }

        // Totals the detail quantities of one model line. The same org_code and ts_code are
        // reused, and only seq changes per row.
        String sumDtQtySql = "select sum(sys_qty) sys_qty,sum(ts_fact_qty) ts_fact_qty,sum(diff_qty) diff_qty" +
                " from eam_ts_stock_dt where org_code=:org_code and ts_code=:ts_code and seq=:seq";
        DataRow sumDtQtyParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(sumDtQtyParam, hdRow, new String[]{"org_code", "ts_code"});

        // One sum query runs per model line. Its three totals are copied in as new values, so the
        // model line ends up holding exactly the sums of its current detail rows.
        for (DataRow modelDtRow : updateMtrlTable.getRows()) {
            sumDtQtyParam.setObject("seq", modelDtRow.getObject("old_seq"));
            DataRow curSeqQtyRow = masterDaoHelper.selectOne(sumDtQtySql, sumDtQtyParam);
            BsUtils.setColumnCodeAndValueFromRow(modelDtRow, curSeqQtyRow, new String[]{"sys_qty", "ts_fact_qty", "diff_qty"});
        }
        masterDaoHelper.updateTable("eam_ts_model_dt", updateMtrlTable.getRows());
        //Step2 更新hd状态为“2 盘点中” ---start
        if (hdRow.existsAndNotEmpty("old_ts_stat") && hdRow.getInt("old_ts_stat") == 1) {
            DataRow updateTsHdRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(updateTsHdRow, hdRow,
                    new String[]{"old_org_code", "old_ts_code", "old_ts_stat"});
            updateTsHdRow.setObject("ts_stat", 2);
            masterDaoHelper.updateTable("eam_ts_hd", updateTsHdRow);
            //生成日志
            DataRow insertLogRow = new DataRowImpl();
            insertLogRow.setObject("log_type", "m");
            insertLogRow.setObject("log_data", updateTsHdRow);
            insertLogRow.setObject("doc_code", DataRowUtils.getStringOrOld(updateTsHdRow, "ts_code"));
            masterDaoHelper.insertImsLog(insertLogRow);
        }

    }


    /**
     * Posts the detail rows of one model line. Each row is checked before any write in this
     * method, so a posted row or changed spare stock stops posting early. The detail rows are
     * written before the model line because updateEamTsModelDtOfBalance only totals a line once
     * none of its rows is unposted. insertBsQueue runs before insertEamTrans, so the transaction
     * code it caches on tsModelRow is reused for the transaction rows.
     */
    @MasterTransactional
    public void saveSelectDataOfSingle(DataRow tsParams, DataRow selectRow, DataTable eamTsStockData, DataRow tsModelRow) {
        List<DataRow> updateTsStockList = new ArrayList<>(eamTsStockData.size() + 1);
        List<DataRow> updateDevList = new ArrayList<>(16);
        List<DataRow> updateMtoolList = new ArrayList<>(16);
        List<DataRow> updateSpareList = new ArrayList<>(16);
        List<DataRow> updateSnidStockList = new ArrayList<>(16);
        List<BsLogDto> insertEamLogList = new ArrayList<>(16);
        List<DataRow> insertImsLogList = new ArrayList<>(16);

        for (DataRow stockRow : eamTsStockData.getRows()) {
            //校验明细信息是否已过账
            checkEamTsStockRow(stockRow);
            //更新盘点明细信息
            DataRow updateTsStockRow = DataRowImpl.create();
            // The update row holds the key and prior values as old_ columns, including is_post n.
            // The new values are is_post y and the user and date taken from tsParams.
            updateTsStockRow.setString("old_is_post", "n");
            updateTsStockRow.setString("is_post", "y");
            updateTsStockRow.setString("balanced_by", tsParams.getString("user_code"));
            updateTsStockRow.setDate("balanced_date", tsParams.getDate("current_date"));
            // The detail key (org_code, ts_code, seq, sub_seq) and the previous balancer are taken
            // from the stock row as old_ values.
            BsUtils.setOldColumnCodeAndValueFromRow(updateTsStockRow, stockRow, new String[]{
                "org_code", "ts_code", "seq", "sub_seq", "balanced_by"});
            updateTsStockList.add(updateTsStockRow);

            //更新设备信息
            if (NumberUtils.notEqual(stockRow.getNumeric("diff_qty"), BigDecimal.ZERO)) {
                // A spare row with eam_code is an identified spare, and its status is changed. A
                // spare row with only eam_stock_id adjusts a non-identity stock quantity. A spare
                // row with neither collects nothing.
                int eamModelSrc = stockRow.getInt("eam_model_src");
                //设备
                if (eamModelSrc == 1) {
                    collectUpdateDev(stockRow, updateDevList, insertEamLogList, insertImsLogList);
                } else if (eamModelSrc == 2) {
                    //工具
                    collectUpdateMtool(stockRow, updateMtoolList, insertEamLogList, insertImsLogList);
                } else if (eamModelSrc == 3) {
                    //备件
                    if (stockRow.existsAndNotEmpty("eam_code")) {
                        collectUpdateSpare(stockRow, updateSpareList, insertEamLogList, insertImsLogList);
                    } else if (stockRow.existsAndNotEmpty("eam_stock_id")) {
                        //无身份备件库存
                        collectUpdateSpareNidStock(stockRow, updateSnidStockList, insertEamLogList, insertImsLogList);
                    }

                }
            }
        }

        //批量更新盘点明细信息
        masterDaoHelper.updateTable("eam_ts_stock_dt", updateTsStockList);
        //更新eam_ts_model_dt中数量信息
        updateEamTsModelDtOfBalance(tsParams, selectRow, tsModelRow);

        // Each asset table is written only when at least one row of that kind had a nonzero
        // difference.
        if (updateDevList.size() > 0) {
            masterDaoHelper.updateTable("bs_dev", updateDevList);
        }
        if (updateMtoolList.size() > 0) {
            masterDaoHelper.updateTable("bs_mtool", updateMtoolList);
        }
        if (updateSpareList.size() > 0) {
            masterDaoHelper.updateTable("bs_spare", updateSpareList);
        }
        if (updateSnidStockList.size() > 0) {
            masterDaoHelper.updateTable("bs_spare_nid_stock", updateSnidStockList);
        }
        // Every collector adds one entry to both log lists, so the two lists are either both empty
        // or both filled. Checking one of them is therefore enough.
        if (insertEamLogList.size() > 0) {
            bsService.insertBsEamLog(insertEamLogList);
            //生成日志
            masterDaoHelper.insertImsLog(insertImsLogList);
        }
        //向bs_queue表插入记录
        insertBsQueue(tsParams, selectRow, eamTsStockData, tsModelRow);

        //向设备、工具、备件的eam_dmd_trans、eam_mmd_trans、eam_smd_trans表插入记录
        insertEamTrans(tsParams, selectRow, eamTsStockData, tsModelRow);
    }


    /**
     * Builds one transaction row per detail row with a nonzero difference. The target table and
     * the detail columns are chosen by the eam_model_src of selectRow, not of each stock row. If
     * the source is not 1, 2 or 3, the rows are built but inserted nowhere.
     */
    private void insertEamTrans(DataRow tsParams, DataRow selectRow, DataTable eamTsStockData, DataRow tsModelRow) {
        int eamModelSrc = selectRow.getInt("eam_model_src");
        List<DataRow> insertEamTransList = new ArrayList<>(16);
        for (DataRow tsStockRow : eamTsStockData.getRows()) {
            BigDecimal diffQty = tsStockRow.getNumeric("diff_qty");
            //差异数量不等于0，才进行处理
            if (NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                continue;
            }
            DataRow insertRow = DataRowImpl.create();
            insertRow.setString("org_code", tsParams.getString("org_code"));
            //同一个型号同一个仓库共用的交易单号
            String trxCode = getTrxCodeOfModelDt(tsParams, tsModelRow);
            insertRow.setString("trx_code", trxCode);
            //同一个型号的同一个仓库的流水号
            long seq = getEamTranSeqOfModelDt(tsModelRow);
            insertRow.setObject("seq", seq);

            //交易类型
            String trxType = getTrxType(tsParams, selectRow, diffQty);
            insertRow.setObject("trx_type", trxType);

            insertRow.setObject("trx_date", tsParams.getObject("current_date"));
            //明细
            if (eamModelSrc == 1) {
                insertRow.setString("dmd_code", tsStockRow.getString("eam_model_code"));
                insertRow.setString("dev_code", tsStockRow.getString("eam_code"));
                insertRow.setObject("qty", 1);
            } else if (eamModelSrc == 2) {
                insertRow.setString("mmd_code", tsStockRow.getString("eam_model_code"));
                insertRow.setString("mtool_code", tsStockRow.getString("eam_code"));
                insertRow.setObject("qty", 1);
            } else if (eamModelSrc == 3) {
                insertRow.setString("smd_code", tsStockRow.getString("eam_model_code"));
                insertRow.setString("spare_code", tsStockRow.getString("eam_code"));
                insertRow.setObject("qty", diffQty.abs());
            }
            //入出类型
            Integer ioType = null;
            // A surplus gives io_type 1 and a shortage gives 2. A zero difference never reaches
            // this point because of the earlier skip.
            if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {
                ioType = 1;
            } else if (NumberUtils.less(diffQty, BigDecimal.ZERO)) {
                ioType = 2;
            }
            insertRow.setObject("io_type", ioType);
            //仓库
            if (tsStockRow.existsAndNotEmpty("store_code")) {
                insertRow.setString("store_code", tsStockRow.getString("store_code"));
            } else {
                insertRow.setString("store_code", "-");
            }
            insertRow.setString("src_trx_code", tsParams.getString("ts_code"));

            insertEamTransList.add(insertRow);
        }
        if (eamModelSrc == 1) {
            masterDaoHelper.insertTable("eam_dmd_trans", insertEamTransList);
        } else if (eamModelSrc == 2) {
            masterDaoHelper.insertTable("eam_mmd_trans", insertEamTransList);
        } else if (eamModelSrc == 3) {
            masterDaoHelper.insertTable("eam_smd_trans", insertEamTransList);
        }

    }

    private void insertBsQueue(DataRow tsParams, DataRow selectRow, DataTable eamTsStockData, DataRow tsModelRow) {
        // The three lists hold the model types, as strings, for which device, tool or spare
        // postings go to bs_queue. The int eam_md_type_t of selectRow is compared through
        // String.valueOf, so type 5 matches "5".
        List<String> bsp189List = (List<String>) tsParams.getObject("bsp189_list", List.class);
        List<String> bsp190List = (List<String>) tsParams.getObject("bsp190_list", List.class);
        List<String> bsp191List = (List<String>) tsParams.getObject("bsp191_list", List.class);
        int eamModelSrc = selectRow.getInt("eam_model_src");
        // When the model type is not listed for its source, the method returns and no queue rows
        // are written. A source outside 1 to 3 skips the check entirely.
        if (eamModelSrc == 1) {
            boolean isContains = bsp189List.contains(String.valueOf(selectRow.getInt("eam_md_type_t")));
            if (!isContains) {
                return;
            }
        } else if (eamModelSrc == 2) {
            boolean isContains = bsp190List.contains(String.valueOf(selectRow.getInt("eam_md_type_t")));
            if (!isContains) {
                return;
            }
        } else if (eamModelSrc == 3) {
            boolean isContains = bsp191List.contains(String.valueOf(selectRow.getInt("eam_md_type_t")));
            if (!isContains) {
                return;
            }
        }
        //批量公共参数
        DataRow comQueueRow = DataRowImpl.create();
        comQueueRow.setString("org_code", tsParams.getString("org_code"));
        String trxCode = getTrxCodeOfModelDt(tsParams, tsModelRow);
        comQueueRow.setString("trx_code", trxCode);
        comQueueRow.setObject("trx_date", tsParams.getObject("current_date"));
        comQueueRow.setObject("trx_by", tsParams.getObject("user_code"));
        comQueueRow.setObject("mtrl_code", tsModelRow.getObject("eam_model_code"));
        comQueueRow.setObject("store_code", tsModelRow.getObject("store_code"));
        //源单单号（盘点单号）
        comQueueRow.setObject("ref_trx_code", tsParams.getObject("ts_code"));

        // Whether the rows are non-identity spares is decided from the first stock row alone, and
        // only when the source is 3.
        boolean isNidSpare = eamModelSrc == 3 && eamTsStockData.get(0).existsAndNotEmpty("eam_stock_id");
        //无身份备件过账时，只需要新增一笔库存信息
        if (isNidSpare) {

            // Non-identity spares post one net queue row. For example, differences of +2 and -5
            // sum to -3, and a net of zero writes nothing.
            BigDecimal sumDiffQty = eamTsStockData.stream().map(e -> e.getNumeric("diff_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //盘点差异为0，则不执行后面操作
            if (NumberUtils.equal(sumDiffQty, BigDecimal.ZERO)) {
                return;
            }

            DataRow insertQueueRow = DataRowImpl.create();
            insertQueueRow.addAll(comQueueRow);

            //主键
            insertQueueRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            //交易流水号
            long trxSeq = getTrxSeqOfModelDt(tsModelRow);
            insertQueueRow.setObject("trx_seq", trxSeq);
            String trxType = getTrxType(tsParams, selectRow, sumDiffQty);
            insertQueueRow.setObject("trx_type", trxType);

            insertQueueRow.setObject("lpn", null);
            // Only the shortage types turn the quantity positive. A book adjustment type such as
            // EAM0046 keeps its sign, so -3 is queued as -3.
            boolean isTsShort = "EAM0042".equals(trxType) || "EAM0045".equals(trxType) || "EAM0048".equals(trxType);
            if (isTsShort) {
                sumDiffQty = sumDiffQty.abs();
            }
            insertQueueRow.setObject("quantity", sumDiffQty);
            Integer optSrcType = null;
            // In this branch the source is always 3, so opt_src_type is 131.
            if (eamModelSrc == 1) {
                optSrcType = 129;
            } else if (eamModelSrc == 2) {
                optSrcType = 130;
            } else if (eamModelSrc == 3) {
                optSrcType = 131;
            }
            insertQueueRow.setObject("opt_src_type", optSrcType);
            masterDaoHelper.insertTable("bs_queue", insertQueueRow);

        } else {
            // Identified assets get one queue row per stock row with a nonzero difference. The
            // asset code is stored as lpn.
            List<DataRow> insertBsQueueList = new ArrayList<>(16);

            for (DataRow stockRow : eamTsStockData.getRows()) {
                BigDecimal qty = stockRow.getNumeric("diff_qty");
                //盘点差异为0，则不执行后面操作
                if (NumberUtils.equal(qty, BigDecimal.ZERO)) {
                    continue;
                }
                DataRow insertQueueRow = DataRowImpl.create();
                insertQueueRow.addAll(comQueueRow);

                //主键
                insertQueueRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                //交易流水号
                long trxSeq = getTrxSeqOfModelDt(tsModelRow);
                insertQueueRow.setObject("trx_seq", trxSeq);
                String trxType = getTrxType(tsParams, selectRow, qty);
                insertQueueRow.setObject("trx_type", trxType);
                insertQueueRow.setObject("lpn", stockRow.getObject("eam_code"));
                boolean isTsShort = "EAM0042".equals(trxType) || "EAM0045".equals(trxType) || "EAM0048".equals(trxType);
                if (isTsShort) {
                    qty = qty.abs();
                }
                insertQueueRow.setObject("quantity", qty);
                Integer optSrcType = null;
                if (eamModelSrc == 1) {
                    optSrcType = 129;
                } else if (eamModelSrc == 2) {
                    optSrcType = 130;
                } else if (eamModelSrc == 3) {
                    optSrcType = 131;
                }
                insertQueueRow.setObject("opt_src_type", optSrcType);

                insertBsQueueList.add(insertQueueRow);
            }

            masterDaoHelper.insertTable("bs_queue", insertBsQueueList);
        }
    }

    private String getTrxType(DataRow tsParams, DataRow selectRow, BigDecimal sumDiffQty) {
        // When bsp076 equals 1, the adjustment type for the source is used whatever the sign.
        // Otherwise a positive difference picks the surplus type and a negative one the shortage
        // type. A zero difference outside adjustment mode, or an unknown source, returns null.
        int bsp076 = tsParams.getInt("bsp076");
        int eamModelSrc = selectRow.getInt("eam_model_src");

        String trxType = null;
        if (bsp076 == 1) {
            //账面调整
            if (eamModelSrc == 1) {
                trxType = "EAM0040";
            } else if (eamModelSrc == 2) {
                trxType = "EAM0043";
            } else if (eamModelSrc == 3) {
                trxType = "EAM0046";
            }

        } else {
            //盘点差异
            if (NumberUtils.greater(sumDiffQty, BigDecimal.ZERO)) {
                if (eamModelSrc == 1) {
                    trxType = "EAM0041";
                } else if (eamModelSrc == 2) {
                    trxType = "EAM0044";
                } else if (eamModelSrc == 3) {
                    trxType = "EAM0047";
                }
            } else if (NumberUtils.less(sumDiffQty, BigDecimal.ZERO)) {
                if (eamModelSrc == 1) {
                    trxType = "EAM0042";
                } else if (eamModelSrc == 2) {
                    trxType = "EAM0045";
                } else if (eamModelSrc == 3) {
                    trxType = "EAM0048";
                }
            }
        }
        return trxType;
    }

    private long getTrxSeqOfModelDt(DataRow tsModelRow) {
        // Keeps a per model-and-store counter on tsModelRow under trx_seq_<model>-<store>. The
        // first call returns 1 and later calls on the same row object return 2, 3 and so on.
        String eamModelCode = tsModelRow.getString("eam_model_code");
        String storeCode = tsModelRow.getString("store_code");

        String trxSubfix = eamModelCode + "-" + storeCode;
        String trxPrefix = "trx_seq_";
        String trxKey = trxPrefix + trxSubfix;
        long trxSeq = 1L;
        if (tsModelRow.existsAndNotEmpty(trxKey)) {
            trxSeq = tsModelRow.getLong(trxKey) + 1L;
        }
        tsModelRow.setLong(trxKey, trxSeq);
        return trxSeq;
    }

    private String getTrxCodeOfModelDt(DataRow tsParams, DataRow tsModelRow) {
        // The first call for a model and store creates a code with the BS_TRX_CODE rule and caches
        // it under trx_code_<model>-<store>. Later calls on the same tsModelRow return the cached
        // code unchanged.
        String eamModelCode = tsModelRow.getString("eam_model_code");
        String storeCode = tsModelRow.getString("store_code");

        String trxSubfix = eamModelCode + "-" + storeCode;
        String trxPrefix = "trx_code_";
        String trxKey = trxPrefix + trxSubfix;
        String trxCode = null;
        if (tsModelRow.existsAndNotEmpty(trxKey)) {
            trxCode = tsModelRow.getString(trxKey);
        } else {
            DataRow t = new DataRowImpl();
            t.setString("org_code", tsParams.getString("org_code"));
            t.setString("dn_rule_code", "BS_TRX_CODE");
            trxCode = bsService.createCode(t);
            tsModelRow.setString(trxKey, trxCode);
        }
        return trxCode;
    }

    private long getEamTranSeqOfModelDt(DataRow tsModelRow) {
        // Works like getTrxSeqOfModelDt but under the tran_seq_ prefix, so transaction-row
        // numbering runs independently of queue numbering.
        String eamModelCode = tsModelRow.getString("eam_model_code");
        String storeCode = tsModelRow.getString("store_code");

        String trxSubfix = eamModelCode + "-" + storeCode;
        String trxPrefix = "tran_seq_";
        String trxKey = trxPrefix + trxSubfix;
        long tranSeq = 1L;
        if (tsModelRow.existsAndNotEmpty(trxKey)) {
            tranSeq = tsModelRow.getLong(trxKey) + 1L;
        }
        tsModelRow.setLong(trxKey, tranSeq);
        return tranSeq;
    }

    private void collectUpdateDev(DataRow stockRow, List<DataRow> updateDevList, List<BsLogDto> insertEamLogList,
                                  List<DataRow> insertImsLogList) {
        // A shortage sets dev_stat 11 and a surplus sets 2. Callers pass only nonzero differences,
        // so one of the two always applies. The status read by the balance query (eam_stat) is
        // kept as the old_ value, next to the key columns.
        DataRow updateRow = DataRowImpl.create();
        if (NumberUtils.less(stockRow.getNumeric("diff_qty"), BigDecimal.ZERO)) {
            updateRow.setObject("dev_stat", 11);
        } else if (NumberUtils.greater(stockRow.getNumeric("diff_qty"), BigDecimal.ZERO)) {
            updateRow.setObject("dev_stat", 2);
        }
        updateRow.setObject("old_dev_stat", stockRow.getObject("eam_stat"));
        updateRow.setObject("old_dev_code", stockRow.getObject("eam_code"));
        updateRow.setObject("old_org_code", stockRow.getObject("org_code"));
        updateDevList.add(updateRow);
        //更新设备信息表设备日志
        BsLogDto logDto = new BsLogDto();
        logDto.getBody().setString("org_code", stockRow.getString("org_code"));
        logDto.getBody().setString("evt_code", "EVT_EAM000038");
        logDto.getBody().setString("eam_code", stockRow.getString("eam_code"));
        logDto.getBody().setString("eam_model_code", stockRow.getString("eam_model_code"));
        logDto.getBody().setInt("eam_model_src", stockRow.getInt("eam_model_src"));
        // The EAM log records the event together with a copy of the same bs_dev change. A second,
        // generic log row keeps the change itself, keyed by the asset code.
        DataRow otherRow = logDto.add("bs_dev");
        otherRow.addAll(updateRow);
        insertEamLogList.add(logDto);
        //生成日志
        DataRow imslogRow = new DataRowImpl();
        imslogRow.setObject("log_type", "m");
        imslogRow.setObject("log_data", updateRow);
        imslogRow.setString("doc_code", CoreUtils.getColumnValue(stockRow, "eam_code"));
        insertImsLogList.add(imslogRow);
    }

    private void collectUpdateMtool(DataRow stockRow, List<DataRow> updateMtoolList, List<BsLogDto> insertEamLogList,
                                    List<DataRow> insertImsLogList) {
        // Tools use status 8 for a shortage and 0 for a surplus. The key and prior status follow
        // the same old_ layout as devices.
        DataRow updateRow = DataRowImpl.create();
        if (NumberUtils.less(stockRow.getNumeric("diff_qty"), BigDecimal.ZERO)) {
            updateRow.setObject("mtool_stat", 8);
        } else if (NumberUtils.greater(stockRow.getNumeric("diff_qty"), BigDecimal.ZERO)) {
            updateRow.setObject("mtool_stat", 0);
        }
        updateRow.setObject("old_mtool_stat", stockRow.getObject("eam_stat"));
        updateRow.setObject("old_mtool_code", stockRow.getObject("eam_code"));
        updateRow.setObject("old_org_code", stockRow.getObject("org_code"));
        updateMtoolList.add(updateRow);
        //更新工具信息表设备日志
        BsLogDto logDto = new BsLogDto();
        logDto.getBody().setString("org_code", stockRow.getString("org_code"));
        logDto.getBody().setString("evt_code", "EVT_EAM000039");
        logDto.getBody().setString("eam_code", stockRow.getString("eam_code"));
        logDto.getBody().setString("eam_model_code", stockRow.getString("eam_model_code"));
        logDto.getBody().setInt("eam_model_src", stockRow.getInt("eam_model_src"));
        // The tool change is logged under its own event code and attached under bs_tool, with a
        // generic log row keyed by the tool code.
        DataRow otherRow = logDto.add("bs_mtool");
        otherRow.addAll(updateRow);
        insertEamLogList.add(logDto);
        //生成日志
        DataRow imslogRow = new DataRowImpl();
        imslogRow.setObject("log_type", "m");
        imslogRow.setObject("log_data", updateRow);
        imslogRow.setString("doc_code", CoreUtils.getColumnValue(stockRow, "eam_code"));
        insertImsLogList.add(imslogRow);
    }

    private void collectUpdateSpare(DataRow stockRow, List<DataRow> updateSpareList, List<BsLogDto> insertEamLogList,
                                    List<DataRow> insertImsLogList) {
        // Identified spares use the same 8/0 status pair as tools, keyed by spare code and
        // organisation.
        DataRow updateRow = DataRowImpl.create();
        if (NumberUtils.less(stockRow.getNumeric("diff_qty"), BigDecimal.ZERO)) {
            updateRow.setObject("spare_stat", 8);
        } else if (NumberUtils.greater(stockRow.getNumeric("diff_qty"), BigDecimal.ZERO)) {
            updateRow.setObject("spare_stat", 0);
        }
        updateRow.setObject("old_spare_stat", stockRow.getObject("eam_stat"));
        updateRow.setObject("old_spare_code", stockRow.getObject("eam_code"));
        updateRow.setObject("old_org_code", stockRow.getObject("org_code"));
        updateSpareList.add(updateRow);
        //更新备件信息表设备日志
        BsLogDto logDto = new BsLogDto();
        logDto.getBody().setString("org_code", stockRow.getString("org_code"));
        logDto.getBody().setString("evt_code", "EVT_EAM000040");

        logDto.getBody().setString("eam_code", stockRow.getString("eam_code"));

        logDto.getBody().setString("eam_model_code", stockRow.getString("eam_model_code"));
        logDto.getBody().setInt("eam_model_src", stockRow.getInt("eam_model_src"));
        // The spare change is logged under its event code with the bs_spare change attached, plus
        // a generic log row keyed by the spare code.
        DataRow otherRow = logDto.add("bs_spare");
        otherRow.addAll(updateRow);
        insertEamLogList.add(logDto);
        //生成日志
        DataRow imslogRow = new DataRowImpl();
        imslogRow.setObject("log_type", "m");
        imslogRow.setObject("log_data", updateRow);
        imslogRow.setString("doc_code", CoreUtils.getColumnValue(stockRow, "eam_code"));
        insertImsLogList.add(imslogRow);
    }

    private void collectUpdateSpareNidStock(DataRow stockRow, List<DataRow> updateSnidStockList, List<BsLogDto> insertEamLogList,
                                            List<DataRow> insertImsLogList) {
        DataRow updateRow = DataRowImpl.create();
        // The new quantity is the stored quantity plus the difference, so 10 with a diff of -3
        // becomes 7. The old quantity travels along as the prior value, with the stock id as key.
        updateRow.setObject("spare_qty",NumberUtils.add(stockRow.getNumeric("spare_qty"), stockRow.getNumeric("diff_qty")));
        updateRow.setObject("old_spare_qty", stockRow.getObject("spare_qty"));
        updateRow.setObject("old_nid_stock_id", stockRow.getObject("eam_stock_id"));

        updateSnidStockList.add(updateRow);
        //更新备件信息表设备日志
        BsLogDto logDto = new BsLogDto();
        logDto.getBody().setString("org_code", stockRow.getString("org_code"));
        logDto.getBody().setString("evt_code", "EVT_EAM000040");

        logDto.getBody().setString("eam_code", null);//无身份备件没有唯一编号
        logDto.getBody().setString("eam_model_code", stockRow.getString("eam_model_code"));
        logDto.getBody().setInt("eam_model_src", stockRow.getInt("eam_model_src"));
        DataRow otherRow = logDto.add("bs_spare_nid_stock");
        otherRow.addAll(updateRow);
        insertEamLogList.add(logDto);
        //生成日志
        DataRow imslogRow = new DataRowImpl();
        imslogRow.setObject("log_type", "m");
        imslogRow.setObject("log_data", updateRow);
        // Non-identity stock has no asset code, so the generic log row is keyed by the model code
        // instead.
        imslogRow.setString("doc_code", CoreUtils.getColumnValue(stockRow, "eam_model_code"));
        insertImsLogList.add(imslogRow);
    }

    private void updateEamTsModelDtOfBalance(DataRow tsParams, DataRow selectRow, DataRow tsModelRow) {
        String querySql;
        // tsModelRow supplies org_code, ts_code and seq. While any detail row of that seq is still
        // unposted, the model line is left as it is.
        querySql = " select 1 from eam_ts_stock_dt \n" +
                "where org_code =:org_code and ts_code=:ts_code and seq=:seq and is_post='n' \n";
        boolean hasUnPostFlg = masterDaoHelper.hasData(querySql, tsModelRow);
        if (hasUnPostFlg) {
            return;
        }
        querySql = " select sum(sys_qty) sys_qty, sum(ts_fact_qty) ts_fact_qty," +
                "sum(diff_qty) diff_qty from eam_ts_stock_dt \n" +
                "where org_code =:org_code and ts_code=:ts_code and seq=:seq \n";
        // When the last row of the line is posted, the summed quantities become the new values.
        // The row's current key and quantities are passed as old_ values.
        DataRow sumQtyRow = masterDaoHelper.selectOne(querySql, tsModelRow);
        if (sumQtyRow != null) {
            DataRow updateRow = DataRowImpl.create();
            updateRow.addAll(sumQtyRow);
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, tsModelRow, new String[]{
                    "org_code", "ts_code", "seq", "sys_qty", "ts_fact_qty", "diff_qty"
            });
            masterDaoHelper.updateTable("eam_ts_model_dt", updateRow);
        }
    }


    private void checkEamTsStockRow(DataRow stockRow) {
        // An already posted row aborts posting with message wms.msg.1772. The message names the
        // stock id when present, otherwise the asset code.
        if ("y".equals(stockRow.getString("is_post"))) {
            String keyMsg = "";
            if (stockRow.existsAndNotEmpty("eam_stock_id")) {
                keyMsg = checkHelper.getColumnNameAndValue(stockRow, "eam_stock_id");
            } else {
                keyMsg = checkHelper.getColumnNameAndValue(stockRow, "eam_code");
            }

            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1772", keyMsg));
        }
        //校验无身份备件的库存是否有变更
        if (stockRow.existsAndNotEmpty("eam_stock_id") && stockRow.getInt("eam_model_src") == 3) {
            DataRow snidStockRow = DataRowImpl.create();
            snidStockRow.setObject("nid_stock_id", stockRow.getObject("eam_stock_id"));
            snidStockRow = checkHelper.checkData("bs_spare_nid_stock", snidStockRow, 0L);
            if (snidStockRow != null &&
                    NumberUtils.notEqual(stockRow.getNumeric("sys_qty"), snidStockRow.getNumeric("spare_qty"))) {
                String msg = messageHelper.getAsFormat("eam.msg.0475", stockRow.getString("eam_model_code"), stockRow.getString("eam_stock_id"));
                throw new BusinessException(msg);
            }
        }

    }

    public DataTable queryTsStockDtNotBalance(DataRow params) {
        // Returns the unposted detail rows of one model line. params must hold org_code, ts_code
        // and seq.
        String sql = getEamTsStockDtSqlOfBalance();
        sql += " and eam_ts_stock_dt.seq =:seq\n" +
                " and eam_ts_stock_dt.is_post='n' ";

        DataTable result = masterDaoHelper.select(sql, params);
        return result;
    }

    public String getEamTsStockDtSqlOfBalance() {
        // Each asset and model table is joined only for its own eam_model_src, so each case
        // expression takes the value from the row's own source. The query supplies eam_md_type_t
        // for the queue filter, eam_stat as the prior status for the collectors, and spare_qty for
        // the non-identity check and adjustment. The text ends inside the where clause, so callers
        // append further " and …" conditions.
        String sql = "select eam_ts_stock_dt.*, \n" +
                "case when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name " +
                "when bs_mtool_md.mmd_name is not null then bs_mtool_md.mmd_name else bs_spare_md.smd_name end eam_model_name,\n" +
                "case when bs_dev_md.dmd_type is not null then bs_dev_md.dmd_type " +
                "when bs_mtool_md.mmd_type is not null then bs_mtool_md.mmd_type else bs_spare_md.smd_type end eam_md_type_t,\n" +
                "case when bs_dev.dev_stat is not null then bs_dev.dev_stat " +
                "when bs_mtool.mtool_stat is not null then bs_mtool.mtool_stat else bs_spare.spare_stat end eam_stat,\n" +
                "bs_spare_nid_stock.spare_qty\n" +
                "from eam_ts_stock_dt \n" +
                "left join bs_dev_md on eam_ts_stock_dt.eam_model_code = bs_dev_md.dmd_code and eam_ts_stock_dt.org_code = bs_dev_md.org_code and eam_ts_stock_dt.eam_model_src=1 \n" +
                "left join bs_mtool_md on eam_ts_stock_dt.eam_model_code = bs_mtool_md.mmd_code and eam_ts_stock_dt.org_code = bs_mtool_md.org_code and eam_ts_stock_dt.eam_model_src=2 \n" +
                "left join bs_spare_md on eam_ts_stock_dt.eam_model_code = bs_spare_md.smd_code and eam_ts_stock_dt.org_code = bs_spare_md.org_code and eam_ts_stock_dt.eam_model_src=3 \n" +
                "left join bs_dev on eam_ts_stock_dt.eam_code = bs_dev.dev_code and eam_ts_stock_dt.org_code = bs_dev.org_code and eam_ts_stock_dt.eam_model_src=1 \n" +
                "left join bs_mtool on eam_ts_stock_dt.eam_code = bs_mtool.mtool_code and eam_ts_stock_dt.org_code = bs_mtool.org_code and eam_ts_stock_dt.eam_model_src=2 \n" +
                "left join bs_spare on eam_ts_stock_dt.eam_code = bs_spare.spare_code and eam_ts_stock_dt.org_code = bs_spare.org_code and eam_ts_stock_dt.eam_model_src=3 \n" +
                "left join bs_spare_nid_stock on eam_ts_stock_dt.eam_stock_id = bs_spare_nid_stock.nid_stock_id  \n" +
                "where eam_ts_stock_dt.org_code =:org_code and eam_ts_stock_dt.ts_code =:ts_code \n";
        return sql;
    }

    @MasterTransactional
    public void updateEamTsHdAndInsertImsLogData(DataRow tsParams) {
        // The header row comes from tsParams under eam_ts_hd. Its keys and balancer, or their old_
        // values, become the old_ columns of the update.
        DataRow eamTsHdRow = tsParams.getObject("eam_ts_hd", DataRow.class);
        DataRow updateRow = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateRow, eamTsHdRow, new String[]{
                "org_code", "ts_code", "balanced_by"
        });
        String querySql;
        querySql = "select 1 from eam_ts_stock_dt where org_code =:org_code and ts_code =:ts_code and is_post ='n' ";

        // Only when no detail row of the document is unposted does the header move to status 4,
        // with the balancing user and date. Otherwise nothing is written.
        boolean existsNoPost = masterDaoHelper.hasData(querySql, eamTsHdRow);
        if (!existsNoPost) {
            updateRow.setInt("old_ts_stat", eamTsHdRow.getInt("ts_stat"));
            updateRow.setInt("ts_stat", 4);
            updateRow.setString("balanced_by", tsParams.getString("user_code"));
            updateRow.setDate("balanced_date", tsParams.getDate("current_date"));
            masterDaoHelper.updateTable("eam_ts_hd", updateRow);
        }

        // ts_stat is set only in the branch above, so the log row is written exactly when the
        // header was closed.
        if (updateRow.exists("ts_stat") && 4 == updateRow.getInt("ts_stat")) {
            //生成日志
            DataRow insertLogRow = new DataRowImpl();
            insertLogRow.setObject("log_type", "m");
            insertLogRow.setObject("log_data", updateRow);
            insertLogRow.setObject("doc_code", DataRowUtils.getStringOrOld(updateRow, "ts_code"));
            masterDaoHelper.insertImsLog(insertLogRow);
        }
    }
}
