/*
 * Serves the stock-take balance screen. It shows take-stock headers in status 3 with their
 * material and LPN detail tables, records counted quantities on LPN rows and applies selected
 * differences through executeBalanceData. Edits to LPN rows pass through beforeUpdateRow, which
 * stamps count dates and users and recomputes diff_qty. afterUpdate then passes the saved LPN rows
 * to the custom take-stock service for the material rows. The balance endpoint checks the header
 * and strategy values once, loads material and LPN data up front, and runs the selected seqs as
 * parallel batches of ceil(count/10); it then merges their errors, hands the collected ext LPN
 * keys to deleteTsExtLpnData and finally updates and logs the header. Strategy bsp075 picks the
 * mode throughout: 1 balances per material seq, and any other value balances per selected lpn_id.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.Executeable;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @Description 盘点覆盖
 */
@DataModel("wms/wmsTsHdBalance")
public class WmsTsHdBalanceModel extends MasterDataModel {
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    /**
     * Holds most of the take-stock logic used here: header status checks, LPN data loading,
     * balance execution, ext LPN cleanup and header logging.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    /**
     * Supplies the strategy values bsp075, bsp060 and bsp076 for an org.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private BsService bsService;
    /**
     * Runs the balance tasks of takeBalanceInventoy and returns a CompletionService that yields
     * their results.
     */
    @Autowired
    private SystemThreadHelper systemThreadHelper;

    /**
     * Registers the header model and two sub-models keyed wms_ts_mtrl_dt and wms_ts_lpn_dt;
     * beforeUpdateRow and afterUpdate find the LPN rows by that second key.
     */
    public WmsTsHdBalanceModel() {
        setModelCode("wms_ts_hd_balance");
        setTableName("wms_ts_hd");
        // The fixed filter ts_stat = 3 limits the screen to headers in that status, the same
        // status that checkWmsTsHdRow is given on update and on balance.
        setBaseSelectSql("select wms_ts_hd.*,\n" +
                "ims_org.org_name,\n" +
                "bof_by_user.user_name as bof_by_name,\n" +
                "eof_by_user.user_name as eof_by_name,\n" +
                "balanced_by_user.user_name as balanced_by_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from wms_ts_hd \n" +
                "left join ims_user bof_by_user on wms_ts_hd.bof_by = bof_by_user.user_code \n" +
                "left join ims_user eof_by_user on wms_ts_hd.eof_by = eof_by_user.user_code \n" +
                "left join ims_user balanced_by_user on wms_ts_hd.balanced_by = balanced_by_user.user_code \n" +
                "left join ims_org on wms_ts_hd.org_code = ims_org.org_code \n" +
                "left join vi_created_name on wms_ts_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_ts_hd.updated_by=vi_updated_name.user_code\n" +
                "where wms_ts_hd.ts_stat = 3 ");
        SubDataModel wmsTsMtrlDtBalanceModel = new SubDataModel("wms_ts_mtrl_dt");//盘点覆盖物料子表
        // The inner join to the per-seq sum of diff_qty over unposted ('n') LPN rows drops any
        // material seq that has no unposted LPN row, and the case turns a null sum into 0.
        // Example: unposted LPN rows of seq 5 with diffs -2 and 3 show diff_qty_sum 1.
        wmsTsMtrlDtBalanceModel.setBaseSelectSql("select wms_ts_mtrl_dt.*, \n" +
                "case when b.diff_qty_sum is null then 0 else b.diff_qty_sum end diff_qty_sum, \n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n" +
                "bs_store.store_name, \n" +
                "ims_org.org_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from wms_ts_mtrl_dt \n" +
                "left join ims_org on wms_ts_mtrl_dt.org_code = ims_org.org_code \n" +
                "left join bs_mtrl on bs_mtrl.mtrl_code = wms_ts_mtrl_dt.mtrl_code \n" +
                "and bs_mtrl.org_code = wms_ts_mtrl_dt.org_code \n" +
                "left join bs_store on bs_store.store_code = wms_ts_mtrl_dt.store_code and bs_store.org_code = wms_ts_mtrl_dt.org_code \n" +
                "inner join ( select seq,sum(diff_qty)  diff_qty_sum \n" +
                "from wms_ts_lpn_dt \n" +
                "where ts_code =:ts_code and org_code =:org_code and is_post = 'n' \n" +
                "group by seq ) b on  wms_ts_mtrl_dt.seq = b.seq \n" +
                "left join vi_created_name on wms_ts_mtrl_dt.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on wms_ts_mtrl_dt.updated_by=vi_updated_name.user_code \n" +
                "where wms_ts_mtrl_dt.ts_code =:ts_code and wms_ts_mtrl_dt.org_code =:org_code \n");

        wmsTsMtrlDtBalanceModel.setTableName("wms_ts_mtrl_dt");
        add(wmsTsMtrlDtBalanceModel);

        SubDataModel wmsTsLpnDtModel = new SubDataModel("wms_ts_lpn_dt");//盘点覆盖明细子表
        // The filter 1 = 2 makes the default load of this sub-model return no rows, while
        // getWmsBalanceLpnData returns LPN rows on request.
        wmsTsLpnDtModel.setBaseSelectSql("select wms_ts_lpn_dt.*, \n" +
                "ims_org.org_name, \n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.pack_qty, \n" +
                "bs_lpn_stock.init_lqty,bs_lpn_stock.lpn_qty, \n" +
                "bs_lpn_stock.cust_code, \n" +
                "bs_cust.cust_name, \n"+
                "bs_store.store_name, \n" +
                "bs_storesub.storesub_name, \n" +
                "bs_storerack.storerack_name, \n" +
                "fact_by_user.user_name as fact_by_name, \n" +
                "snd_fact_by_user.user_name as snd_fact_by_name, \n" +
                "balanced_by_user.user_name as balanced_by_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from wms_ts_lpn_dt \n" +
                "left join ims_org on wms_ts_lpn_dt.org_code = ims_org.org_code \n" +
                "left join ims_user fact_by_user on wms_ts_lpn_dt.fact_by = fact_by_user.user_code \n" +
                "left join ims_user snd_fact_by_user on wms_ts_lpn_dt.snd_fact_by = snd_fact_by_user.user_code \n" +
                "left join ims_user balanced_by_user on wms_ts_lpn_dt.balanced_by = balanced_by_user.user_code \n" +
                "left join vi_created_name on wms_ts_lpn_dt.created_by = vi_created_name.user_code \n" +
                "left join vi_updated_name on wms_ts_lpn_dt.updated_by = vi_updated_name.user_code \n" +
                "left join bs_lpn_stock on wms_ts_lpn_dt.lpn_id = bs_lpn_stock.lpn_id \n" +
                "left join bs_cust on bs_cust.cust_code = bs_lpn_stock.cust_code \n" +
                "left join bs_mtrl on wms_ts_lpn_dt.mtrl_code = bs_mtrl.mtrl_code and wms_ts_lpn_dt.org_code = bs_mtrl.org_code \n" +
                "left join bs_store on wms_ts_lpn_dt.store_code = bs_store.store_code and wms_ts_lpn_dt.org_code = bs_store.org_code \n" +
                "left join bs_storesub on wms_ts_lpn_dt.storesub_code = bs_storesub.storesub_code and wms_ts_lpn_dt.store_code = bs_storesub.store_code and wms_ts_lpn_dt.org_code = bs_storesub.org_code \n" +
                "left join bs_storerack on wms_ts_lpn_dt.storerack_code = bs_storerack.storerack_code and wms_ts_lpn_dt.store_code = bs_storerack.store_code and wms_ts_lpn_dt.org_code = bs_storerack.org_code \n" +
                "where 1 = 2 \n");
        // Counted quantities must lie between zero and DbConstants.QTY_MAX_VALUE, and the next
        // line gives the second count the same bounds.
        wmsTsLpnDtModel.addVerificationRule(new UpdateNumberVerificationRule("fact_qty", 2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        wmsTsLpnDtModel.addVerificationRule(new UpdateNumberVerificationRule("snd_fact_qty", 2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // Several of these columns (fact_by, diff_qty, ts_lpn_stat, ts_lpn_model, fact_date,
        // snd_fact_by) are also written by beforeUpdateRow, so a change to either list should be
        // checked against the other.
        wmsTsLpnDtModel.setUpdateWhereColumns(new String[]{"seq", "fact_by", "sys_qty", "diff_qty", "ts_lpn_stat", "ts_lpn_model", "fact_date", "snd_fact_by"});
        add(wmsTsLpnDtModel);


    }

    /**
     * Returns the LPN detail of one header for the balance screen, wrapped in a row under the key
     * data.
     */
    @ResponseBody
    @PostMapping(value = "/getWmsBalanceLpnData")
    public DataRow getWmsBalanceLpnData(@RequestBody Params params) {
        this.checkHelper.checkDataRow(params, new String[]{"org_code", "ts_code"}, 3L);
        this.authorityHelper.checkUrl("select", params.getString("org_code"));

        // When the page sends no bsp075, the strategy service is called with params; its return
        // value is not used here, and the mode is taken from params afterwards.
        if (params.notExistsOrIsEmpty("bsp075")) {
            this.wmsStrategyService.getStockBalanceTypeStrategy(params);
        }

        int balanceType = params.getInt("bsp075");
        // Mode 1 balances per material seq, so a seq is required; other modes list LPNs without
        // one.
        if (1 == balanceType) {
            this.checkHelper.checkDataRow(params, "seq", 3L);
        }

        params.setObject("ts_balance_flag", "y");
        DataRow result = new DataRowImpl();
        result.setObject("data", this.wmsTsHdCustomService.getWmsTsLpnData(params));
        return result;
    }

    /**
     * Runs before each row is saved: header updates must still pass the status-3 check, and LPN
     * updates that carry either count get dates, users, diff_qty and state filled in.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {

        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        // Only header updates are checked here; inserted header rows skip the status check.
        if (event.getModel() == this && isUpdate) {
            this.wmsTsHdCustomService.checkWmsTsHdRow(currentRow, new int[]{3});
        }

        if (event.getModel() == this.getModel("wms_ts_lpn_dt")) {
            if (isUpdate) {
                // An LPN edit that carries neither fact_qty nor snd_fact_qty skips all stamping
                // below.
                if (currentRow.notExists("fact_qty") && currentRow.notExists("snd_fact_qty")) {
                    return;
                }
                // One server time is used for both count dates of the row.
                Date currentDate = this.masterDaoHelper.getServerDateTime();
                BigDecimal sysQty = DataRowUtils.getNumericOld(currentRow, "sys_qty");
                int tsLpnStat = DataRowUtils.getIntOrOld(currentRow, "ts_lpn_stat");
                if (currentRow.existsAndNotEmpty("fact_qty")) {
                    BigDecimal factQty = currentRow.getNumeric("fact_qty");
                    currentRow.setDate("fact_date", currentDate);
                    if (currentRow.notExistsOrIsEmpty("fact_by")) {
                        currentRow.setString("fact_by", this.requestHelper.getUser().getUserCode());
                    }
                    // The first count sets diff_qty only when the edit has no snd_fact_qty key at
                    // all. Example: sys_qty 10 and fact_qty 8 give diff_qty -2.
                    if (currentRow.notExists("snd_fact_qty")) {
                        currentRow.setNumeric("diff_qty", NumberUtils.subtract(factQty, sysQty));
                    }
                }
                // A second count overrides the first. With sys_qty 10, fact_qty 8 and snd_fact_qty
                // 9 the row ends with diff_qty -1. fact_by and snd_fact_by get the current user
                // only when the edit leaves them empty.
                if (currentRow.existsAndNotEmpty("snd_fact_qty")) {
                    BigDecimal sndFactQty = currentRow.getNumeric("snd_fact_qty");
                    currentRow.setDate("snd_fact_date", currentDate);
                    if (currentRow.notExistsOrIsEmpty("snd_fact_by")) {
                        currentRow.setString("snd_fact_by", this.requestHelper.getUser().getUserCode());
                    }
                    currentRow.setNumeric("diff_qty", NumberUtils.subtract(sndFactQty, sysQty));
                }
                // The first recorded count moves a row from state 0 to state 1 with ts_lpn_model
                // 1; rows already past state 0 keep their state and model.
                if (0 == tsLpnStat) {
                    currentRow.setInt("ts_lpn_stat", 1);
                    currentRow.setInt("ts_lpn_model", 1);
                }
            }
        }
    }

    /**
     * After saving, every header row that was inserted or updated and carries a nested
     * wms_ts_lpn_dt table has its saved LPN rows passed to updateMtrlForAfterUpdateLpn together
     * with the header.
     */
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        dataTable.forEach(hdRow -> {
            if (this.wmsTsHdCustomService.isInsertOrUpdate(hdRow) && hdRow.exists("wms_ts_lpn_dt")) {
                DataTable lpnDataTable = hdRow.getObject("wms_ts_lpn_dt", DataTable.class);
                this.wmsTsHdCustomService.updateMtrlForAfterUpdateLpn(hdRow, lpnDataTable);
            }

        });

    }


    /**
     * Applies the differences of the selected rows. A check or data load that throws before the
     * tasks start fails the whole request, while an exception inside a task is counted against its
     * selected row and reported in the batch message.
     */
    @ResponseBody
    @PostMapping(value = "/takeBalanceInventoy")
    public DataRow takeBalanceInventoy(@RequestBody final Params params) {
        // old_bsp075 is the mode the page was built under, and checkWmsTsParams rejects the call
        // when the current strategy differs from it.
        this.checkHelper.checkDataRow(params, new String[]{"org_code", "ts_code", "old_bsp075"}, 3L);
        this.authorityHelper.checkUrl("submit", params.getString("org_code"));
        final DataRow tsParams = this.checkWmsTsParams(params);
        final int balanceType = tsParams.getInt("bsp075");
        //需要盘点差异的数据
        DataTable selectData = params.getObject("select_balance_data", DataTable.class);
        // Groups the selected rows by seq, so one material seq can carry several selected LPN
        // rows.
        DataRow seqGroupDataRow = BsUtils.dataTableConvertDataRow(selectData, new String[]{"seq"});
        List<String> selectSeqList = new ArrayList(seqGroupDataRow.keySet());
        //需要盘点差异的物料数据
        Map<Integer, DataRow> wmsTsMtrlMap = getWmsTsMtrlData(tsParams, selectData);
        //查询条件是盘点头子LPN
        Map<String, DataTable> wmsTsLpnMap = getWmsTsLpnDataByLpnIds(tsParams, selectData);
        // Example: 23 selected seqs give a batch size of ceil(23 / 10.0) = 3 seqs.
        int maxThreadCount = 10;
        int threadBatchSize = (int) Math.ceil((double) selectSeqList.size() / maxThreadCount);
        List<Executeable<DataRow>> executeableList = new ArrayList<>();
        BsUtils.splitList(selectSeqList, threadBatchSize).forEach(seqs -> {
            executeableList.add(() -> {
                // Each task keeps its own result row and error counter, so tasks never share a
                // counter; the totals are merged on the calling thread below.
                DataRow curResutlRow = DataRowImpl.create();
                curResutlRow.setInt("total_error_count", 0);
                // The ext LPN rows are shared by every seq of this task, so none is lost.
                DataRow delExtLpnRow = CaseSensitiveDataRowImpl.create();
                DataRow notDelExtLpnRow = CaseSensitiveDataRowImpl.create();
                curResutlRow.setObject("del_ext_lpn_row", delExtLpnRow);
                curResutlRow.setObject("not_del_ext_lpn_row", notDelExtLpnRow);
                // Per-task message buffer; only the first three failures of the task are appended
                // to it.
                StringBuilder errorMsg = new StringBuilder();
                seqs.forEach(seqKey -> {
                    // A task always takes whole seq groups, so every selected row of one seq runs
                    // in the same thread and shares the trx row created just below.
                    List<DataRow> selectRowList = seqGroupDataRow.getObject(seqKey, List.class);
                    DataRow trxRow = CaseSensitiveDataRowImpl.create();
                    selectRowList.forEach(selectRow -> {
                        try {
                            // Each row gets its own copy of the header parameters, but it holds
                            // references to the shared rows. executeBalanceData can therefore
                            // pile up results for the whole seq (ext LPNs for the whole task).
                            DataRow tsMtrlParams = DataRowImpl.create().addAll(tsParams);
                            tsMtrlParams.setObject("trx_row", trxRow);
                            tsMtrlParams.setObject("del_ext_lpn_row", delExtLpnRow);
                            tsMtrlParams.setObject("not_del_ext_lpn_row", notDelExtLpnRow);
                            DataTable wmsTsLpnData;
                            // Mode 1 queries the unposted LPN rows of the seq now, one query per
                            // selected row. Other modes take the one-row table prepared before the
                            // tasks, which already holds an entry for every selected lpn_id.
                            if (1 == balanceType) {
                                wmsTsLpnData = getWmsTsLpnDataByMtrl(tsMtrlParams, selectRow);
                            } else {
                                wmsTsLpnData = wmsTsLpnMap.get(selectRow.getString("lpn_id"));
                            }
                            if (wmsTsLpnData.isNotEmpty()) {
                                // The material row is looked up by the integer seq of the selected
                                // row.
                                DataRow tsMtrlRow = wmsTsMtrlMap.get(selectRow.getInt("seq"));
                                tsMtrlParams.addAll(tsMtrlRow);
                                this.wmsTsHdCustomService.executeBalanceData(tsMtrlParams, wmsTsLpnData);
                            }
                        } catch (Exception ex) {
                            // A failure costs only this row: with five failing rows in one task
                            // the count reaches 5, but the message holds just the first three,
                            // joined by newlines.
                            logger.error(ex.getMessage(), ex);
                            curResutlRow.setObject("total_error_count", curResutlRow.getInt("total_error_count") + 1);
                            if (curResutlRow.getInt("total_error_count") <= 3) {
                                errorMsg.append(errorMsg.length() > 0 ? "\n" + ex.getMessage() : ex.getMessage());
                                curResutlRow.setString("result_message", errorMsg.toString());
                            }
                        }
                    });
                });
                return curResutlRow;
            });
        });
        //待删除的容器
        Set<String> delExtLpnSet = new HashSet(16);
        //待更新状态的容器
        Set<String> notDelExtLpnSet = new HashSet(16);
        // The result starts with a null message, so the batch message stays null when no task
        // reports one.
        DataRow tsResultRow = DataRowImpl.create();
        tsResultRow.setNull("result_message");
        //异步接收处理结果
        CompletionService<DataRow> completionService = this.systemThreadHelper.submit(executeableList);
        // The list is walked only to call take once per submitted task, so every result is
        // collected before the code goes on.
        executeableList.forEach(executeable -> {
            try {
                DataRow curResutlRow = completionService.take().get();
                if (curResutlRow.exists("del_ext_lpn_row")) {
                    DataRow delExtLpnRow = (DataRow) curResutlRow.getObject("del_ext_lpn_row", CaseSensitiveDataRowImpl.class);
                    delExtLpnSet.addAll(delExtLpnRow.keySet());
                }
                if (curResutlRow.exists("not_del_ext_lpn_row")) {
                    DataRow notDelExtLpnRow = (DataRow) curResutlRow.getObject("not_del_ext_lpn_row", CaseSensitiveDataRowImpl.class);
                    notDelExtLpnSet.addAll(notDelExtLpnRow.keySet());
                }
                int errorCount = curResutlRow.getInt("total_error_count");
                // The first merged result finds no total yet and starts from its own count.
                if (tsResultRow.existsAndNotEmpty("total_error_count")) {
                    errorCount = errorCount + tsResultRow.getInt("total_error_count");
                }
                tsResultRow.setObject("total_error_count", errorCount);
                // The cut-off uses the running total. Example: tasks reporting 2 and then 2 errors
                // give a total of 4, so the second task's messages are dropped while its errors
                // are still counted.
                if (errorCount <= 3 && curResutlRow.existsAndNotEmpty("result_message")) {
                    String errMsg = curResutlRow.getString("result_message");
                    if (tsResultRow.existsAndNotEmpty("result_message")) {
                        errMsg = tsResultRow.getString("result_message") + "\n" + curResutlRow.getString("result_message");
                    }
                    tsResultRow.setString("result_message", errMsg);
                }
            } catch (Exception e) {
                // A task that fails as a whole, or an interrupted wait, aborts the request before
                // any ext LPN is handled or the header is updated.
                throw new SystemException(e.getMessage(), e);
            }
        });
        // Runs once, after all tasks, with the union of the ext LPN keys that the tasks collected.
        this.wmsTsHdCustomService.deleteTsExtLpnData(tsParams, delExtLpnSet, notDelExtLpnSet);
        this.wmsTsHdCustomService.updateWmsTsHdAndInsertImsLogData(tsParams);
        // The total is the number of selected rows, which matches the per-row error counting
        // above.
        return this.bsService.getBatchOperationMsgRow(selectData.size(), tsResultRow.getInt("total_error_count"), tsResultRow.getString("result_message"));
    }


    /**
     * @param tsParams   盘点头
     * @param selectData 选择的覆盖物料
     * @return java.util.Map<java.lang.Integer, com.renvevex.ims.fa.core.dao.util.DataRow>
     * @Description 获取覆盖物料
     */
    private Map<Integer, DataRow> getWmsTsMtrlData(DataRow tsParams, DataTable selectData) {
        // Distinct seqs are queried in IN lists of 50, and queryParams is reused, with each batch
        // overwriting seq_list before its select.
        List<Integer> seqList = selectData.stream().map(dataRow -> dataRow.getInt("seq")).distinct().collect(Collectors.toList());
        String querySql = "select \n" +
                "a.seq,a.mtrl_code,a.store_code,a.sys_qty ,a.ts_fact_qty ,a.diff_qty \n" +
                ",b.mg_type \n"+
                ",c.lotno_tran_cls \n"+
                "from wms_ts_mtrl_dt a \n" +
                "left join bs_mtrl b on a.mtrl_code = b.mtrl_code and a.org_code = b.org_code \n" +
                "left join wms_bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code = c.org_code \n" +
                "where a.ts_code =:ts_code and seq in (:seq_list) and a.org_code =:org_code \n";
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(tsParams, new String[]{"org_code", "ts_code"});
        DataTable wmsTsMtrlData = new DataTable();
        BsUtils.splitList(seqList, 50).forEach(seqGroup -> {
            queryParams.setObject("seq_list", seqGroup);
            wmsTsMtrlData.mergeDataTable(this.masterDaoHelper.select(querySql, queryParams));
        });
        // Loads the bs_complex_mtrl rows whose complex_mtrl_code is one of the counted materials,
        // summing board_qty per pair of mtrl_code and complex_mtrl_code.
        List<String> complexMtrlCodes = wmsTsMtrlData.stream().map(dataRow -> dataRow.getString("mtrl_code")).distinct().collect(Collectors.toList());
        DataTable bsComplexMtrlData = new DataTable();
        String queryCcomplexMtrlSql = "select mtrl_code,complex_mtrl_code,sum(board_qty) board_qty \n" +
                "from bs_complex_mtrl \n" +
                "where org_code=:org_code \n" +
                "and complex_mtrl_code in (:mtrl_code_list) \n" +
                "group by mtrl_code,complex_mtrl_code \n";
        BsUtils.splitList(complexMtrlCodes, 50).forEach(mtrlCodeList -> {
            queryParams.setObject("mtrl_code_list", mtrlCodeList);
            bsComplexMtrlData.mergeDataTable(this.masterDaoHelper.select(queryCcomplexMtrlSql, queryParams));

        });
        // Groups those rows by complex_mtrl_code, so each counted material that has such rows gets
        // the list as complex_mtrl_data.
        DataRow bsComplexMtrlRow = BsUtils.dataTableConvertDataRow(bsComplexMtrlData, new String[]{"complex_mtrl_code"});
        Map<Integer, DataRow> tsMtrlMap = new HashMap<>(16);
        int bsp075 = tsParams.getInt("bsp075");
        int bsp060 = tsParams.getInt("bsp060");
        wmsTsMtrlData.forEach(mtrlRow -> {
            String mtrlCodeKey = BsUtils.getKey(mtrlRow, new String[]{"mtrl_code"});
            if (bsComplexMtrlRow.existsAndNotEmpty(mtrlCodeKey)) {
                List<DataRow> subComplexMtrlList = (List<DataRow>) bsComplexMtrlRow.getObject(mtrlCodeKey, List.class);
                mtrlRow.setObject("complex_mtrl_data", subComplexMtrlList);
            }
            // Every row defaults to grouping differences by lpn_id, and mode 1 replaces that with
            // a column set.
            String collectDiffQtyColumnArr = "collect_diff_qty_column_arr";
            mtrlRow.setObject(collectDiffQtyColumnArr, new String[]{"lpn_id"});
            // Example in mode 1: lotno_tran_cls "2,1" with bsp060 3 gives mtrl_code,
            // ts_mtrl_store_code, rma_code, erp_lotno and sku_code, while an empty lotno_tran_cls
            // with bsp060 1 keeps only the first three. The set holds erp_lotno once when both
            // sources ask for it, and its array order is not fixed.
            if (1 == bsp075) {
                Set<String> collectColumnSet = new HashSet(16);
                collectColumnSet.add("mtrl_code");
                collectColumnSet.add("ts_mtrl_store_code");
                collectColumnSet.add("rma_code");
                if(mtrlRow.existsAndNotEmpty("lotno_tran_cls")){
                    // lotno_tran_cls is split on commas, and only an exact element "1" counts, so
                    // "11" or " 1" adds no erp_lotno.
                    String [] valueArr = mtrlRow.getString("lotno_tran_cls").split(",");
                    if(Arrays.asList(valueArr).contains(String.valueOf(1))){
                        collectColumnSet.add("erp_lotno");
                    }
                }
                if (Arrays.asList(new Integer[]{2, 4}).contains(bsp060)) {
                    collectColumnSet.add("erp_lotno");
                }
                if (Arrays.asList(new Integer[]{3, 4}).contains(bsp060)) {
                    collectColumnSet.add("sku_code");
                }
                mtrlRow.setObject(collectDiffQtyColumnArr, collectColumnSet.toArray(new String[0]));
            }
            // The map is keyed by seq, so a second row for the same seq would replace the first.
            tsMtrlMap.put(mtrlRow.getInt("seq"), mtrlRow);
        });
        return tsMtrlMap;
    }

    /**
     * @param tsParams 盘点头
     * @param selectRow 盘点数据行seq
     * @return com.renvevex.ims.fa.core.dao.DataTable
     * @Description 获取盘点数据
     */
    private DataTable getWmsTsLpnDataByMtrl(DataRow tsParams, DataRow selectRow) {
        // Mode 2 yields an empty table; takeBalanceInventoy calls this only in mode 1.
        if (2 == tsParams.getInt("bsp075")) {
            return new DataTable();
        }
        String querySql =" select a.org_code,a.ts_code,a.lpn_id,a.lpn,a.seq,a.balanced_by ,a.balanced_date, \n" +
                " a.store_code ts_lpn_store_code,a.storeloc_code ts_lpn_storeloc_code, \n" +
                " a.is_post,a.sys_qty ts_lpn_sys_qty,a.snd_fact_qty ts_lpn_snd_fact_qty, \n" +
                " a.diff_qty ts_lpn_diff_qty, \n" +
                " c.lpn_qty stock_lpn_qty, c.ext_lpn ,c.is_useup,c.erp_lotno,c.sku_code,c.store_code, \n" +
                " c.storeloc_code stock_lpn_storeloc_code, \n" +
                " d.lpnattr_value rma_code \n" +
                " from wms_ts_lpn_dt a \n" +
                " left join bs_lpn_stock c on a.lpn_id = c.lpn_id \n" +
                " left join bs_lpn_attr d on c.lpn_id=d.lpn_id and d.lpnattr_type = 1 \n" +
                " where a.ts_code =:ts_code and a.seq =:seq and a.org_code =:org_code and a.is_post ='n' \n";
        // The header supplies ts_code and org_code, and the selected row supplies seq. If the seq has no unposted
        // LPN rows, the exception is caught by the task and counted against that row.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(tsParams, new String[]{"org_code", "ts_code"});
        queryParams.setInt("seq", selectRow.getInt("seq"));
        DataTable wmsTsLpnData = this.masterDaoHelper.select(querySql, queryParams);
        if (wmsTsLpnData.isEmpty()) {
            // The error message names the mtrl_code and store_code of the selected row.
            String columnMsg = this.checkHelper.getColumnNameAndValue(selectRow, new String[]{"mtrl_code", "store_code"});
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1771", new Object[]{columnMsg}));
        }
        return wmsTsLpnData;
    }

    /**
     * @param tsParams   盘点头
     * @param selectData 盘点覆盖数据
     * @return java.util.Map<java.lang.String, com.renvevex.ims.fa.core.dao.DataTable>
     * @Description 获取盘点头子LPN数据
     */
    private Map<String, DataTable> getWmsTsLpnDataByLpnIds(DataRow tsParams, DataTable selectData) {
        // Mode 1 needs no lookup by lpn_id, so an empty map is returned without a query.
        if (1 == tsParams.getInt("bsp075")) {
            return new HashMap<>(1);
        }
        String querySql = " select a.org_code,a.ts_code,a.lpn_id,a.lpn,a.seq,a.balanced_by ,a.balanced_date, \n" +
                " a.store_code ts_lpn_store_code,a.storeloc_code ts_lpn_storeloc_code, \n" +
                " a.is_post,a.sys_qty ts_lpn_sys_qty,a.snd_fact_qty ts_lpn_snd_fact_qty, \n" +
                " a.diff_qty ts_lpn_diff_qty, \n" +
                " c.lpn_qty stock_lpn_qty, c.ext_lpn ,c.is_useup,c.erp_lotno,c.sku_code,c.store_code, \n" +
                " c.storeloc_code stock_lpn_storeloc_code, \n" +
                " d.lpnattr_value rma_code \n" +
                " from wms_ts_lpn_dt a \n" +
                " left join bs_lpn_stock c on a.lpn_id = c.lpn_id \n" +
                " left join bs_lpn_attr d on c.lpn_id=d.lpn_id and d.lpnattr_type = 1 \n" +
                " where a.ts_code =:ts_code and a.lpn_id in (:lpn_id_list) \n" +
                " and a.org_code =:org_code and a.is_post = 'n' \n";
        // Distinct lpn_ids are queried in IN lists of 50, with only org_code, ts_code and the
        // current list as parameters.
        List<String> lpnIds = selectData.stream().map(dataRow -> dataRow.getString("lpn_id")).distinct().collect(Collectors.toList());
        DataTable tsLpnDataTable = new DataTable();
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", tsParams.getString("org_code"));
        queryParams.setString("ts_code", tsParams.getString("ts_code"));
        BsUtils.splitList(lpnIds, 50).forEach(lpnIdList -> {
            queryParams.setObject("lpn_id_list", lpnIdList);
            tsLpnDataTable.mergeDataTable(this.masterDaoHelper.select(querySql, queryParams));
        });
        // If no selected LPN has an unposted row, the whole request fails here.
        if (tsLpnDataTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.get("common.not.data.operator"));
        }
        Map<String, DataTable> tsLpnMap = new HashMap<>(16);
        // Each lpn_id maps to a one-row table, so it can be handed to executeBalanceData like the
        // per-seq tables of mode 1. A second row with the same lpn_id would replace the first.
        tsLpnDataTable.forEach(tsLpnRow -> {
            DataTable lpnData = new DataTable();
            lpnData.add(tsLpnRow);
            tsLpnMap.put(tsLpnRow.getString("lpn_id"), lpnData);
        });
        // Any selected lpn_id without an unposted row fails the whole request before the tasks
        // start. In mode 1, by contrast, a seq with no unposted row counts only as one row error.
        selectData.forEach(selectRow -> {
            String lpnId = selectRow.getString("lpn_id");
            if (!tsLpnMap.containsKey(lpnId)) {
                String columnMsg = this.checkHelper.getColumnNameAndValue(selectRow, new String[]{"lpn_id"});
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1771", new Object[]{columnMsg}));
            }
        });
        return tsLpnMap;
    }

    /**
     * @param dataRow 页面传递参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     * @Description 盘点参数校验
     */
    private DataRow checkWmsTsParams(DataRow dataRow) {
        // Reads the three strategies for the org named in the page parameters.
        int bsp075 = this.wmsStrategyService.getStockBalanceTypeStrategy(dataRow);
        int bsp060 = this.wmsStrategyService.getBsPrmMtrlTrxModelStrategy(dataRow);
        int bsp076 = this.wmsStrategyService.getStockErpQueueTransactionModelStrategy(dataRow);
        // Example: a page built with old_bsp075 1 is rejected when the strategy now returns 2,
        // because the selected rows would otherwise be read under the other mode.
        if (bsp075 != dataRow.getInt("old_bsp075")) {
            String prmMsg = this.messageHelper.get("org_prm_name_key." + "bsp075");
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0090", new Object[]{this.messageHelper.getColumn("org_code"), dataRow.getString("org_code"), prmMsg}));
        }
        // The selection must be present and non-empty; takeBalanceInventoy reads it from the
        // incoming params, not from the returned row.
        BusinessAssertion.isTrue(dataRow.existsAndNotEmpty("select_balance_data"), this.messageHelper.get("common.not.data.operator"));
        // The header must pass the status-3 check, and its row is the source of the copied keys.
        DataRow wmsTsHdRow = this.wmsTsHdCustomService.checkWmsTsHdRow(dataRow, new int[]{3});
        DataRow balanceParams = BsUtils.deepCopyColumnValueRow(wmsTsHdRow, new String[]{"org_code", "ts_code", "un_ts_type", "select_balance_data"});
        balanceParams.setObject("bsp075", bsp075);
        balanceParams.setObject("bsp060", bsp060);
        balanceParams.setObject("bsp076", bsp076);
        balanceParams.setObject("wms_ts_hd", wmsTsHdRow);
        // The user code and server time are fixed here once per request, and every task reads them
        // from its own copy of this row.
        balanceParams.setObject("user_code", this.requestHelper.getUser().getUserCode());
        balanceParams.setObject("current_date", this.masterDaoHelper.getServerDateTime());
        return balanceParams;
    }


}
