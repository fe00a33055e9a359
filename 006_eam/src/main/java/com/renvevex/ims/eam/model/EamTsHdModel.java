/*
 * Maintains take-stock documents: a header in eam_ts_hd, model lines in eam_ts_model_dt, and stock
 * lines in eam_ts_stock_dt. When a stock line is saved with a fact quantity, beforeUpdateRow
 * stamps it and marks it counted. afterUpdate then has the service carry saved stock lines into
 * the model lines. submit finishes a count in a fixed order: build the parameters, post the stock
 * lines, set the header status, then recompute the model lines. The header and model steps read
 * the is_post and diff_qty values that the first step writes. Two POST endpoints return a model
 * line's stock lines and whether uncounted lines exist.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.takestockmanage.EamTsHdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("eam/eamTsHd")
public class EamTsHdModel extends MasterDataModel implements SubmitOperation {

    /**
     * The service checks header status, reports uncounted lines, fetches stock lines and syncs
     * model lines after saves.
     */
    @Autowired
    private EamTsHdService eamTsHdService;

    public EamTsHdModel() {
        setModelCode("eam_ts_hd");
        // 数据表SQL语句
        setBaseSelectSql("""
select eam_ts_hd.*,
ims_org.org_name,
bof_by_user.user_name as bof_by_name,
eof_by_user.user_name as eof_by_name,
balanced_by_user.user_name as balanced_by_name,
vi_created_name.created_name,
vi_updated_name.updated_name
from eam_ts_hd
left join ims_user bof_by_user on eam_ts_hd.bof_by = bof_by_user.user_code 
left join ims_user eof_by_user on eam_ts_hd.eof_by = eof_by_user.user_code 
left join ims_user balanced_by_user on eam_ts_hd.balanced_by = balanced_by_user.user_code 
left join ims_org on eam_ts_hd.org_code = ims_org.org_code
left join vi_created_name on eam_ts_hd.created_by=vi_created_name.user_code
left join vi_updated_name on eam_ts_hd.updated_by=vi_updated_name.user_code
""");
        setUpdateWhereColumns("ts_stat");
        // New headers start at status 1 and un_eamts_type 1. Submitting later accepts only headers
        // in status 1 or 2.
        setDefaultValueProvider(values -> {
            values.setInt("ts_stat", 1);
            values.setInt("un_eamts_type", 1);
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        //eam_ts_model_dt
        SubDataModel eamTsModelDtModel = new SubDataModel("eam_ts_model_dt");
        // temp_qty aggregates the document's stock lines per seq. It gives the item count, the
        // counts with ts_stock_stat 1 and 0, the summed sys_qty and ts_fact_qty, and sys minus
        // fact. The case columns turn a seq with no stock lines into zeros. The temp_qty join
        // matches on seq alone because the CTE is already limited to :ts_code and :org_code.
        // Example: two lines with stat 1 and 0, sys 5 and 3, fact 4 and 0 give 2, 1, 1, 8, 4 and
        // 4. eam_model_name takes the device, tool or spare model name, whichever is found first.
        eamTsModelDtModel.setBaseSelectSql("""
with temp_qty as(
  select seq,count(1) ts_all_item,
  sum(case when ts_stock_stat = 1 then 1 else 0 end ) ts_be_item,
  sum(case when ts_stock_stat = 0 then 1 else 0 end ) ts_un_item,
  sum(sys_qty)  ts_all_sum,  
  sum(ts_fact_qty) ts_be_sum, 
  sum(sys_qty) - sum(ts_fact_qty) diff_qty_sum 
  from eam_ts_stock_dt 
  where ts_code =:ts_code and org_code =:org_code 
  group by seq
)select eam_ts_model_dt.*,
bs_store.store_name, 
ims_org.org_name,
vi_created_name.created_name,
vi_updated_name.updated_name,
case when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name when bs_mtool_md.mmd_name is not null then bs_mtool_md.mmd_name else bs_spare_md.smd_name end eam_model_name,
case when b.seq is null then 0 else b.ts_all_item end ts_all_item, 
case when b.ts_be_item is null then 0 else b.ts_be_item end ts_be_item, 
case when b.ts_un_item is null then 0 else b.ts_un_item end ts_un_item, 
case when b.ts_all_sum is null then 0 else b.ts_all_sum end ts_all_sum, 
case when b.ts_be_sum is null then 0 else b.ts_be_sum end ts_be_sum, 
case when b.diff_qty_sum is null then 0 else b.diff_qty_sum end diff_qty_sum 
from eam_ts_model_dt 
left join ims_org on eam_ts_model_dt.org_code = ims_org.org_code
left join bs_store on bs_store.store_code = eam_ts_model_dt.store_code and bs_store.org_code = eam_ts_model_dt.org_code 
left join vi_created_name on eam_ts_model_dt.created_by=vi_created_name.user_code
left join vi_updated_name on eam_ts_model_dt.updated_by=vi_updated_name.user_code
left join bs_dev_md on eam_ts_model_dt.eam_model_code = bs_dev_md.dmd_code and eam_ts_model_dt.org_code = bs_dev_md.org_code 
left join bs_mtool_md on eam_ts_model_dt.eam_model_code = bs_mtool_md.mmd_code and eam_ts_model_dt.org_code = bs_mtool_md.org_code 
left join bs_spare_md on eam_ts_model_dt.eam_model_code = bs_spare_md.smd_code and eam_ts_model_dt.org_code = bs_spare_md.org_code 
left join temp_qty b on  eam_ts_model_dt.seq = b.seq where eam_ts_model_dt.ts_code =:ts_code and eam_ts_model_dt.org_code =:org_code""");
        eamTsModelDtModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        add(eamTsModelDtModel);
        SubDataModel eamTsStockDtModel = new SubDataModel("eam_ts_stock_dt");
        // where 1 = 2 returns no rows, so stock lines are never loaded with the header. They are
        // read through queryTsStockDtOfModelDt instead, and eam_model_name is a null placeholder.
        eamTsStockDtModel.setBaseSelectSql("""
select eam_ts_stock_dt.*, 
ims_org.org_name, 
bs_store.store_name, 
bs_storesub.storesub_name, 
bs_storerack.storerack_name, 
fact_by_user.user_name as ts_fact_by_name, 
balanced_by_user.user_name as balanced_by_name, 
vi_created_name.created_name, 
vi_updated_name.updated_name,
null eam_model_name
from eam_ts_stock_dt 
left join ims_org on eam_ts_stock_dt.org_code = ims_org.org_code 
left join ims_user fact_by_user on eam_ts_stock_dt.ts_fact_by = fact_by_user.user_code 
left join ims_user balanced_by_user on eam_ts_stock_dt.balanced_by = balanced_by_user.user_code 
left join vi_created_name on eam_ts_stock_dt.created_by = vi_created_name.user_code 
left join vi_updated_name on eam_ts_stock_dt.updated_by = vi_updated_name.user_code 
left join bs_store on eam_ts_stock_dt.store_code = bs_store.store_code and eam_ts_stock_dt.org_code = bs_store.org_code 
left join bs_storesub on eam_ts_stock_dt.storesub_code = bs_storesub.storesub_code and eam_ts_stock_dt.store_code = bs_storesub.store_code and eam_ts_stock_dt.org_code = bs_storesub.org_code 
left join bs_storerack on eam_ts_stock_dt.storerack_code = bs_storerack.storerack_code and eam_ts_stock_dt.store_code = bs_storerack.store_code and eam_ts_stock_dt.org_code = bs_storerack.org_code 
where 1 = 2 
""");
        eamTsStockDtModel.setUpdateWhereColumns("seq", "eam_code", "eam_stock_id", "eam_model_code", "store_code", "ts_fact_by", "sys_qty", "diff_qty", "ts_stock_stat", "ts_fact_date");
        add(eamTsStockDtModel);
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        // Header updates pass org_code and ts_code, from new or old values, to the same status
        // check that submit uses, with allowed statuses 1 and 2.
        if (event.getModel() == this) {
            if (isUpdate) {
                DataRow checkMnParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRowOrOld(checkMnParams, currentRow, "org_code", "ts_code");
                eamTsHdService.checkEamTsHdRow(checkMnParams, new int[]{1, 2});
            }
        }

        if (event.getModel() == getModel("eam_ts_stock_dt")) {
            if (isUpdate) {
                // A stock-line update without a non-empty ts_fact_qty leaves the status, date,
                // user and difference untouched.
                if (currentRow.notExistsOrIsEmpty("ts_fact_qty")) {
                    return;
                }
                Date currentDate = masterDaoHelper.getServerDateTime();

                // sys_qty comes from the old value and ts_stock_stat from the new or old value.
                // Example: sys_qty 10 with ts_fact_qty 8 stores diff_qty -2, fact minus system.
                BigDecimal sysQty = DataRowUtils.getNumericOld(currentRow, "sys_qty");
                int tsStockStat = DataRowUtils.getIntOrOld(currentRow, "ts_stock_stat");
                if (currentRow.existsAndNotEmpty("ts_fact_qty")) {
                    BigDecimal tsFactQty = currentRow.getNumeric("ts_fact_qty");

                    // The count date is always reset to server time. The counter defaults to the
                    // current user only when the row names none.
                    currentRow.setDate("ts_fact_date", currentDate);
                    if (currentRow.notExistsOrIsEmpty("ts_fact_by")) {
                        currentRow.setString("ts_fact_by", requestHelper.getUser().getUserCode());
                    }

                    currentRow.setNumeric("diff_qty", NumberUtils.subtract(tsFactQty, sysQty));
                }

                // Entering a quantity moves an uncounted line (0) to counted (1).
                if (0 == tsStockStat) {
                    currentRow.setInt("ts_stock_stat", 1);
                }
            }
        }
    }

    /**
     * For each header row the service reports as inserted or updated, any attached stock lines are
     * pushed into the matching model lines.
     */
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        dataTable.forEach(hdRow -> {
            //如果ims更新或新增执行对应的更新到模板逻辑
            if (eamTsHdService.isInsertOrUpdate(hdRow) && hdRow.exists("eam_ts_stock_dt")) {
                DataTable stockDataTable = hdRow.getObject("eam_ts_stock_dt", DataTable.class);
                eamTsHdService.updateModelForAfterUpdateStock(hdRow, stockDataTable);
            }
        });
    }

    /**
     * Finishing a count goes through internalSubmit. submitRow holds the per-document steps.
     */
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    /**
     * The steps must run in this order. Posting stock lines sets is_post, which decides the header
     * status and which model lines may be rewritten.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        //盘库结束
        DataRow tsOverPrams = getTsOverPrams(params, dataRow);

        //1.更新盘库明细
        updateEamTsStockDt(tsOverPrams);
        //2.更新盘库单
        DataRow updateTsHdRow = updateEamTsHdData(tsOverPrams, dataRow);
        //3.更新盘库模板
        updateEamTsModelDt(tsOverPrams, updateTsHdRow);
    }

    /**
     * Re-totals each seq from its stock lines. Uncounted lines count as fact 0 under type 2. Under
     * type 3 they count as their sys_qty with difference 0. Otherwise the stored fact and diff are
     * used. eam_is_post is 1 when any line in the seq is still unposted, and such seqs are
     * skipped. Example, type 3: a counted line with sys 5, fact 5 and an uncounted sys 3 line give
     * sys 8, fact 8, diff 0. Step 1 has posted both, so the model line is updated.
     */
    private void updateEamTsModelDt(DataRow tsOverPrams, DataRow updateTsHdRow) {
        //3.更新盘查模板单
        String sql = """
                select seq,sum(sys_qty) sys_qty,
                  sum(case when ts_stock_stat=0 and :un_eamts_type=2 then 0 
                           when ts_stock_stat=0 and :un_eamts_type=3 then sys_qty else ts_fact_qty end ) ts_fact_qty,
                  sum(case when ts_stock_stat=0 and :un_eamts_type=3 then 0 else diff_qty end ) diff_qty,
                  max(case when is_post='n' then 1 else 0 end) eam_is_post
                from eam_ts_stock_dt 
                where org_code=:org_code
                  and ts_code=:ts_code
                group by seq
                """;
        DataTable seqDataTable = masterDaoHelper.select(sql, tsOverPrams);
        if (seqDataTable.isNotEmpty()) {
            List<Long> seqList = seqDataTable.stream().map(
                    e -> e.getLong("seq")).distinct().collect(Collectors.toList());

            sql = """
                 select b.org_code ,b.ts_code ,b.seq ,
                 	b.sys_qty ,b.ts_fact_qty ,b.diff_qty 
                 from eam_ts_model_dt b
                 	where b.org_code=:org_code and b.ts_code=:ts_code
                 	and b.seq in (:seq_list)""";
            // Only org_code, ts_code and the seq list are bound to the model-line query.
            DataRow modelParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(modelParam, tsOverPrams, new String[]{"org_code", "ts_code"});
            modelParam.setObject("seq_list", seqList);
            DataTable tsModelDatatable = masterDaoHelper.select(sql, modelParam);

            //更新盘点模板的逻辑
            for (DataRow seqData : seqDataTable.getRows()) {
                long eamIsPost = seqData.getLong("eam_is_post");
                if (eamIsPost != 0) {
                    continue;
                }
                long seq = seqData.getLong("seq");
                // A seq with no model line is skipped.
                Optional<DataRowImpl> tsModelOpt = tsModelDatatable.stream().filter(e -> e.getLong("seq") == seq)
                        .findFirst();
                if (!tsModelOpt.isPresent()) {
                    continue;
                }
                DataRow tsModelRow = tsModelOpt.get();

                // New quantities come from the aggregate. The model line's current quantities and
                // its keys org_code, ts_code and seq go in as old values.
                DataRow updateRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(updateRow, seqData,
                        new String[]{"sys_qty", "ts_fact_qty", "diff_qty"});
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, tsModelRow,
                        new String[]{"sys_qty", "ts_fact_qty", "diff_qty", "org_code", "ts_code", "seq"});

                masterDaoHelper.updateTable("eam_ts_model_dt", updateRow);
            }
        }
    }

    /**
     * The header ends at status 3, with balanced fields cleared, while any stock line remains
     * unposted. Otherwise it ends at status 4, balanced by the current user at the shared time.
     * The finish user and time are set in both cases.
     */
    private DataRow updateEamTsHdData(DataRow tsOverParams, DataRow eamTsHdRow) {
        // 跟新盘库单
        DataRow updateTsHdRow = DataRowImpl.create();
        String sql = """
                select 1 from eam_ts_stock_dt where org_code=:org_code and ts_code=:ts_code and is_post='n' 
                """;
        boolean existUnPostFlg = masterDaoHelper.hasData(sql, eamTsHdRow);
        updateTsHdRow.setObject("eof_by", tsOverParams.getObject("current_user"));
        updateTsHdRow.setObject("eof_tdate", tsOverParams.getObject("current_time"));
        if (existUnPostFlg) {
            updateTsHdRow.setInt("ts_stat", 3);
            updateTsHdRow.setNull("balanced_by", "balanced_date");
        } else {
            updateTsHdRow.setInt("ts_stat", 4);
            updateTsHdRow.setObject("balanced_by", tsOverParams.getObject("current_user"));
            updateTsHdRow.setObject("balanced_date", tsOverParams.getObject("current_time"));
        }

        BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateTsHdRow, tsOverParams,
                new String[]{"org_code", "ts_code", "ts_stat","balanced_by", "eof_by"});
        // The old un_eamts_type comes from the submitted row, and the new one from the prepared
        // parameters. These are the same when no uncounted lines exist.
        updateTsHdRow.setObject("old_un_eamts_type", eamTsHdRow.getInt("un_eamts_type"));
        updateTsHdRow.setObject("un_eamts_type", tsOverParams.getInt("un_eamts_type"));
        masterDaoHelper.updateTable("eam_ts_hd", updateTsHdRow);

        // The header change is logged with type "m" under the document's ts_code.
        DataRow insertLogRow = new DataRowImpl();
        insertLogRow.setObject("log_type", "m");
        insertLogRow.setObject("log_data", updateTsHdRow);
        insertLogRow.setObject("doc_code", DataRowUtils.getStringOrOld(updateTsHdRow, "ts_code"));
        masterDaoHelper.insertImsLog(insertLogRow);
        return updateTsHdRow;
    }

    /**
     * Posts every stock line of the document. Uncounted lines become unposted under type 2. Under
     * type 3 they become posted and balanced now. Counted lines with diff 0 become posted and
     * balanced. Counted lines with a nonzero diff become unposted. All other values keep their
     * is_post and balanced fields. Every line gets the updated stamp.
     */
    private void updateEamTsStockDt(DataRow tsOverPrams) {
        String updateSql = """
                 update eam_ts_stock_dt 
                set is_post = 
                case 
                   when :un_eamts_type = 2 and ts_stock_stat = 0 then N'n' 
                   when :un_eamts_type = 3 and ts_stock_stat = 0 then N'y' 
                   when ts_stock_stat = 1 and diff_qty = 0 then N'y' 
                   when ts_stock_stat = 1 and diff_qty <> 0 then N'n' 
                   else is_post 
                end, 
                balanced_by = 
                case 
                   when :un_eamts_type = 3 and ts_stock_stat = 0 then :current_user 
                   when ts_stock_stat = 1 and diff_qty = 0 then :current_user 
                """;
        // On Oracle the else branch goes through to_char, so every branch yields character data
        // alongside the bound :current_user.
        if (configHelper.getDatabaseType() == DatabaseType.ORACLE) {
            updateSql += "   else to_char(balanced_by) \n";
        } else {
            updateSql += "   else balanced_by \n";
        }
        updateSql += """
                end, 
                balanced_date = 
                case 
                   when :un_eamts_type = 3 and ts_stock_stat = 0 then :current_time 
                   when ts_stock_stat = 1 and diff_qty = 0 then :current_time 
                   else balanced_date 
                end, 
                updated_by =:current_user, 
                updated_date =:current_time 
                where org_code =:org_code and ts_code =:ts_code 
                """;
        masterDaoHelper.update(updateSql, tsOverPrams);
    }

    /**
     * Works on a copy of the submitted row. It requires org_code and ts_code and status 1 or 2.
     * When uncounted lines exist, un_eamts_type must come from params, pass the column-map check
     * and be 2 or 3. The user and server time are captured once, so all three steps stamp the same
     * values. The user is null when no user is present.
     */
    private DataRow getTsOverPrams(DataRow params, DataRow dataRow) {
        DataRow tsOverRow = DataRowImpl.create().addAll(dataRow);
        checkHelper.checkDataRow(tsOverRow, new String[]{"org_code", "ts_code"}, 3L);
        eamTsHdService.checkEamTsHdRow(tsOverRow, new int[]{1, 2});

        //存在未盘点明细时需指定未盘点处理类型
        DataRow existFlagRow = eamTsHdService.queryNotInventory(tsOverRow);
        if (BsUtils.checkColumnEquals(existFlagRow, "exist_flag", "y")) {
            int unEamtsType = checkHelper.checkDataRowAndGetValue(params, "un_eamts_type", 3L,
                    Integer.class);
            columnMapHelper.checkColumnValue("un_eamts_type", unEamtsType);
            tsOverRow.setInt("un_eamts_type", unEamtsType);
            //未盘点处理类型只能为2或3
            checkHelper.checkStat(tsOverRow, "ts_code", "un_eamts_type", new int[]{2, 3});
        }
        tsOverRow.setObject("current_user",
                requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);

        tsOverRow.setObject("current_time", masterDaoHelper.getServerDateTime());
        return tsOverRow;
    }


    /**
     * Requires org_code, ts_code and seq, checks select rights on that organisation, and returns
     * the service's stock lines under "data".
     */
    @PostMapping("/queryTsStockDtOfModelDt")
    @ResponseBody
    public DataRow queryTsStockDtOfModelDt(@RequestBody Params params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "ts_code", "seq"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        DataRow result = new DataRowImpl();
        result.setObject("data", eamTsHdService.queryTsStockDt(params));
        return result;
    }

    /**
     * Returns the service row as is. Its exist_flag "y" is the same signal that submit uses to
     * demand un_eamts_type.
     */
    @ResponseBody
    @RequestMapping(value = "/checkExistNotInventory", method = RequestMethod.POST)
    public DataRow checkExistNotInventory(@RequestBody final Params params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "ts_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        DataRow result = eamTsHdService.queryNotInventory(params);
        return result;
    }
}
