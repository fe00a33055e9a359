/*
 * Maps stock-take headers in wms_ts_hd with ts_type 2, together with their material lines
 * (wms_ts_mtrl_dt) and LPN lines (wms_ts_lpn_dt), as one master/detail model. On save,
 * beforeUpdate raises a header from status 1 to 2 once counted quantities arrive. beforeUpdateRow
 * stamps count date and user on LPN rows and recomputes diff_qty. afterUpdate has the service
 * refresh the material lines. Submit closes the count: it sets LPN post flags, rebuilds the
 * wms_ts_lock rows, sets header status 3 or 4, re-totals the material lines and then writes the
 * header and a log row, in that order.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under the data-model code wms/wmsTsHdCustom; the two POST mappings below are served
 * from this model.
 */
@DataModel("wms/wmsTsHdCustom")
public class WmsTsHdCustomModel extends MasterDataModel implements SubmitOperation {

    /**
     * Service that supplies the insert/update test, the header status check, LPN data loading and
     * the material refresh after LPN edits.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    public WmsTsHdCustomModel() {
        // The model code differs from the table name, so this model shares wms_ts_hd with other
        // stock-take types and tells them apart only by ts_type.
        setModelCode("wms_ts_hd_custom");
        setTableName("wms_ts_hd");

        //查询sql定义
        this.setBaseSelectSql("select wms_ts_hd.*,\n" +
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
                "where wms_ts_hd.ts_type =2\n");
        // Names ts_stat as the header's update-where column, alongside the status checks in
        // beforeUpdateRow and getTsOverPrams that allow only states 1 and 2.
        this.setUpdateWhereColumns(new String[]{"ts_stat"});
        // New headers start with ts_type 2, which matches the base select filter so they stay
        // visible, and with ts_stat 1, the state beforeUpdate can promote to 2. un_ts_type starts
        // at 1.
        this.setDefaultValueProvider(dataTable -> {
            dataTable.setInt("ts_type", 2);
            dataTable.setInt("ts_stat", 1);
            dataTable.setInt("un_ts_type", 1);
        });
        // Validates org_code against ims_org, using the flag value built by CoreUtils.bitOr(9L).
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

//      货物行
        SubDataModel wmsTsMtrlDtModel = new SubDataModel("wms_ts_mtrl_dt");
        // Each material line is joined to per-seq totals over its LPN rows. A null total becomes 0
        // through case. ts_be_sum takes snd_fact_qty when snd_fact_date is set, else fact_qty.
        // Example: sys_qty 10 and 15 with fact_qty 10 and 12 gives ts_all_sum 25, ts_be_sum 22 and
        // diff_qty_sum 3.
        wmsTsMtrlDtModel.setBaseSelectSql("select wms_ts_mtrl_dt.*,\n" +
                "case when b.seq is null then 0 else b.ts_all_item end ts_all_item, \n" +
                "case when b.ts_be_item is null then 0 else b.ts_be_item end ts_be_item, \n" +
                "case when b.ts_un_item is null then 0 else b.ts_un_item end ts_un_item, \n" +
                "case when b.ts_all_sum is null then 0 else b.ts_all_sum end ts_all_sum, \n" +
                "case when b.ts_be_sum is null then 0 else b.ts_be_sum end ts_be_sum, \n" +
                "(ts_all_sum - ts_be_sum) diff_qty_sum, \n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.pack_qty, \n" +
                "bs_store.store_name, \n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from wms_ts_mtrl_dt \n" +
                "left join ims_org on wms_ts_mtrl_dt.org_code = ims_org.org_code\n" +
                "left join bs_mtrl on bs_mtrl.mtrl_code = wms_ts_mtrl_dt.mtrl_code \n" +
                "and bs_mtrl.org_code = wms_ts_mtrl_dt.org_code \n" +
                "left join bs_store on bs_store.store_code = wms_ts_mtrl_dt.store_code \n" +
                "and bs_store.org_code = wms_ts_mtrl_dt.org_code \n" +
                "left join ( select seq,count(1) ts_all_item,\n" +
                "sum(case when ts_lpn_stat = 1 then 1 else 0 end ) ts_be_item,\n" +
                "sum(case when ts_lpn_stat = 0 then 1 else 0 end ) ts_un_item,\n" +
                "sum(sys_qty)  ts_all_sum,  \n" +
                "sum(case when snd_fact_date is null then fact_qty else snd_fact_qty end) ts_be_sum \n" +
                "from wms_ts_lpn_dt \n" +
                "where ts_code =:ts_code and org_code =:org_code \n" +
                "group by seq ) b on  wms_ts_mtrl_dt.seq = b.seq \n" +
                "left join vi_created_name on wms_ts_mtrl_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_ts_mtrl_dt.updated_by=vi_updated_name.user_code\n" +
                "where wms_ts_mtrl_dt.ts_code =:ts_code and wms_ts_mtrl_dt.org_code =:org_code");
        // Material lines get the same org_code check against ims_org as the header.
        wmsTsMtrlDtModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        // Registered under the name wms_ts_mtrl_dt, which getModel uses in subAfterSelect.
        this.add(wmsTsMtrlDtModel);

        SubDataModel wmsTsLpnDtModel = new SubDataModel("wms_ts_lpn_dt");
        // The where 1 = 2 clause makes the standard sub-select return no LPN rows. LPN rows are
        // read through getWmsCustomLpnData, while this join list shapes the columns the sub-model
        // carries.
        wmsTsLpnDtModel.setBaseSelectSql("select wms_ts_lpn_dt.*, \n" +
                "ims_org.org_name, \n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.pack_qty, \n" +
                "bs_lpn_stock.init_lqty,bs_lpn_stock.lpn_qty, \n" +
                "bs_lpn_stock.cust_code, \n" +
                "bs_cust.cust_name, \n" +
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
        // Update-where columns for LPN rows. They include the count fields that beforeUpdateRow
        // itself sets: fact_by, fact_date, snd_fact_by, snd_fact_date, diff_qty, ts_lpn_stat and
        // ts_lpn_model.
        wmsTsLpnDtModel.setUpdateWhereColumns(new String[]{"seq", "lpn", "pack_qty", "init_lqty", "fact_by",
                "sys_qty", "diff_qty", "ts_lpn_stat", "ts_lpn_model", "fact_date", "snd_fact_by", "snd_fact_date",
                "store_code", "mtrl_code"});
        // Registered as wms_ts_lpn_dt; beforeUpdateRow compares the update's model against
        // getModel with this name.
        this.add(wmsTsLpnDtModel);
    }

    @Override
    public DataRow submit(Params params) {
        // Implements SubmitOperation by delegating to the inherited internalSubmit; the per-header
        // work is in the submitRow override below.
        return super.internalSubmit(params);
    }

    @ResponseBody
    @PostMapping("/getWmsCustomLpnData")
    public DataRow getWmsCustomLpnData(@RequestBody Params params) {
        // org_code, ts_code and seq are all required, checked with type 3L. Authority is then
        // checked for select within that org before the service is called.
        checkHelper.checkDataRow(params, new String[]{"org_code", "ts_code", "seq"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));

        // 查询时固定参数bsp075为1
        params.setObject("bsp075", 1);

        // Wraps the service's LPN result under the key data.
        DataRow result = new DataRowImpl();
        result.setObject("data", wmsTsHdCustomService.getWmsTsLpnData(params));
        return result;
    }


    @ResponseBody
    @RequestMapping(value = "/checkExistNotInventoryLpn", method = RequestMethod.POST)
    public DataRow checkExistNotInventoryLpn(@RequestBody final Params params) {
        // Answers with exist_flag, telling the client whether any LPN on the stock take is still
        // uncounted before it submits.
        return queryNotInventoryLpn(params);
    }

    @Override
    protected void subAfterSelect(AbstractModel subDataModel, DataRow param, DataTable data) {
        // Only the material sub-model carries the computed aggregate columns, and each is tagged
        // with column attribute n.
        if (subDataModel == getModel("wms_ts_mtrl_dt")) {
            data.setColumnAttribute(new ColumnAttribute("ts_all_item", "n"));
            data.setColumnAttribute(new ColumnAttribute("ts_be_item", "n"));
            data.setColumnAttribute(new ColumnAttribute("ts_un_item", "n"));
            data.setColumnAttribute(new ColumnAttribute("ts_all_sum", "n"));
            data.setColumnAttribute(new ColumnAttribute("ts_be_sum", "n"));
            data.setColumnAttribute(new ColumnAttribute("diff_qty_sum", "n"));
        }
    }

    @Override
    protected void beforeUpdate(final DataTable dataTable) {
        // A header is promoted only if all of these hold: it is inserted or updated, its ts_stat
        // is 1, and it carries a non-empty LPN child table. Then, if any inserted or updated LPN
        // row has a fact_qty or snd_fact_qty column, ts_stat becomes 2. The column only has to be
        // present, so a null quantity still counts.
        dataTable.forEach(hdRow -> {
            //插入or更新
            if (!wmsTsHdCustomService.isInsertOrUpdate(hdRow)) {
                return;
            }
            //hdRow:新增or修改(未确定状态)
            if (1 != DataRowUtils.getIntOrOld(hdRow, "ts_stat")) {
                return;
            }
            //hdRow:wms_ts_lpn_dt存在or不为空
            if (hdRow.notExistsOrIsEmpty("wms_ts_lpn_dt")) {
                return;
            }
            DataTable lpnDt = hdRow.getObject("wms_ts_lpn_dt", DataTable.class);
            boolean updateFlag = lpnDt.stream().anyMatch(a -> wmsTsHdCustomService.isInsertOrUpdate(a) &&
                    (a.exists("fact_qty") || a.exists("snd_fact_qty")));
            // 存在已录入盘点数量的lpn时, 将抽盘单的状态从未确定改为已确定
            if (updateFlag) {
                hdRow.setInt("ts_stat", 2);
            }
        });
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject updateRowEventObject) {
        // Only update operations are handled; inserted rows pass through unchanged.
        boolean isUpdate = "update".equals(updateRowEventObject.getUpdateType());
        DataRow currentRow = updateRowEventObject.getCurrentRow();
        //hd
        if (updateRowEventObject.getModel() == this && isUpdate) {
            //新增or修改(当前，确定)
            wmsTsHdCustomService.checkWmsTsHdRow(currentRow, new int[]{1, 2});
        }
        //lpn
        if (updateRowEventObject.getModel() == getModel("wms_ts_lpn_dt") && isUpdate) {
            // An LPN row that carries neither quantity column, such as a row changing only other
            // fields, keeps its stamps, diff and status untouched.
            if (currentRow.notExists("fact_qty") && currentRow.notExists("snd_fact_qty")) {
                return;
            }
            // Server time is read once, so fact_date and snd_fact_date get the same value within
            // one row update.
            Date currentDate = masterDaoHelper.getServerDateTime();
            // sys_qty is read through getNumericOld, so the difference is measured against the
            // row's stored system quantity.
            BigDecimal sysQty = DataRowUtils.getNumericOld(currentRow, "sys_qty");
            int tsLpnStat = DataRowUtils.getIntOrOld(currentRow, "ts_lpn_stat");
            //fact_qty 收集pda数据时把盘点日期盘点人添加进去
            if (currentRow.existsAndNotEmpty("fact_qty")) {
                BigDecimal factQty = currentRow.getNumeric("fact_qty");
                currentRow.setDate("fact_date", currentDate);
                // A counter supplied by the client, for example from a PDA, is kept; otherwise the
                // requesting user is recorded.
                if (currentRow.notExistsOrIsEmpty("fact_by")) {
                    currentRow.setString("fact_by", requestHelper.getUser().getUserCode());
                }
                //snd_fact_qty不存在
                if (currentRow.notExists("snd_fact_qty")) {
                    currentRow.setNumeric("diff_qty", NumberUtils.subtract(factQty, sysQty));
                }
            }
            //snd_fact_qty 收集pda数据时把盘点日期盘点人添加进去
            if (currentRow.existsAndNotEmpty("snd_fact_qty")) {
                BigDecimal sndFactQty = currentRow.getNumeric("snd_fact_qty");
                currentRow.setDate("snd_fact_date", currentDate);
                if (currentRow.notExistsOrIsEmpty("snd_fact_by")) {
                    currentRow.setString("snd_fact_by", requestHelper.getUser().getUserCode());
                }
                currentRow.setNumeric("diff_qty", NumberUtils.subtract(sndFactQty, sysQty));
            }
            //未盘点时标记为已盘点
            if (0 == tsLpnStat) {
                currentRow.setInt("ts_lpn_stat", 1);
                currentRow.setInt("ts_lpn_model", 1);
            }
        }
    }

    @Override
    protected void afterUpdate(final DataTable data, final DataRow param) {
        // For each inserted or updated header that carries a wms_ts_lpn_dt column, the service
        // re-derives material line data from those LPN rows. Unlike beforeUpdate, this only checks
        // that the column exists, not that it is non-empty.
        data.forEach(hdRow -> {
            //插入or更新
            if (!wmsTsHdCustomService.isInsertOrUpdate(hdRow)) {
                return;
            }
            //存在lpn data
            if (!hdRow.exists("wms_ts_lpn_dt")) {
                return;
            }
            DataTable lpnDataTable = hdRow.getObject("wms_ts_lpn_dt", DataTable.class);
            wmsTsHdCustomService.updateMtrlForAfterUpdateLpn(hdRow, lpnDataTable);
        });
    }

    /**
     * Requires org_code and ts_code. The query tests for any LPN row with ts_lpn_stat 0, and the
     * boolean becomes the exist_flag string that getTsOverPrams compares with y.
     */
    private DataRow queryNotInventoryLpn(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "ts_code"}, 3L);
        String querySql = "select 1 from wms_ts_lpn_dt where ts_code =:ts_code and org_code=:org_code and ts_lpn_stat = 0 ";
        String existFlag = BsUtils.convertBooleanToYN(masterDaoHelper.hasData(querySql, params));

        return DataRowImpl.create().setString("exist_flag", existFlag);
    }

    @Override
    protected void submitRow(final DataRow params, final DataRow dataRow) {
        // The order matters. LPN post flags are set first because the lock step selects LPNs by
        // is_post. The lock step sets exist_un_post, which updateWmsTsHdData reads to choose
        // status 3 or 4. The material totals read the is_post values written in the first step.
        DataRow tsOverPrams = getTsOverPrams(params, dataRow);
        // 更新lpn数据，将在途LPN处理完毕
        this.updateWmsTsLpnData(tsOverPrams);
        // 插入wms_ts_lock
        this.insertWmsTsLockData(tsOverPrams);
        // 更新wms_ts_hd表
        DataRow updateTsHdRow = this.updateWmsTsHdData(tsOverPrams, dataRow);
        // 更新 wms_ts_mtrl_dt
        this.updateWmsTsMtrlData(tsOverPrams);

        // The header row is written only after the LPN, lock and material steps have run.
        masterDaoHelper.updateTable("wms_ts_hd", updateTsHdRow);

        // The log entry has type m, carries the full header update row and is keyed by ts_code.
        DataRow insertLogRow = new DataRowImpl();
        insertLogRow.setObject("log_type", "m");
        insertLogRow.setObject("log_data", updateTsHdRow);
        insertLogRow.setObject("doc_code", DataRowUtils.getStringOrOld(updateTsHdRow, "ts_code"));
        masterDaoHelper.insertImsLog(insertLogRow);
    }

    /**
     * Existing lock rows for this stock take are deleted first, so a repeated submit does not
     * duplicate them.
     */
    private void insertWmsTsLockData(DataRow tsOverParams) {
        // 删除原来的wms_ts_lock数据
        String delWmsTsLockSql = "delete from wms_ts_lock where ts_code =:ts_code and org_code=:org_code ";
        masterDaoHelper.update(delWmsTsLockSql, tsOverParams);

        // A row with null is_post fails the <> 'y' comparison in SQL, so it is neither counted as
        // unposted nor locked.
        String querySql = "select lpn_id from wms_ts_lpn_dt where org_code=:org_code and ts_code=:ts_code and is_post <> 'y' ";
        boolean existUnPostFlg = masterDaoHelper.hasData(querySql, tsOverParams);
        // 是否存在未过账的lpn
        if (existUnPostFlg) {
            // exist_un_post is written into the shared parameter row, which is how
            // updateWmsTsHdData learns that postings remain open.
            tsOverParams.setString("exist_un_post", "y");
            // Writes one lock row per unposted LPN. The LPN's global_id is reused as both
            // global_id and ts_lock_id, and the current user and time fill the audit columns.
            String insertTsLockSql = " insert into wms_ts_lock ( \n" +
                    "global_id,ts_lock_id,org_code,ts_code,lpn_id,created_by,created_date,updated_by,updated_date \n" +
                    ") \n" +
                    " select global_id,global_id,org_code,ts_code,lpn_id, \n" +
                    " :current_user created_by , \n" +
                    " :current_time created_date , \n" +
                    " :current_user updated_by , \n" +
                    " :current_time updated_date \n" +
                    " from wms_ts_lpn_dt \n" +
                    " where org_code =:org_code and ts_code =:ts_code and is_post <> 'y' \n";
            masterDaoHelper.update(insertTsLockSql, tsOverParams);
        }
    }

    private void updateWmsTsLpnData(DataRow tsOverPrams) {
        // For an uncounted LPN, un_ts_type 2 leaves it unposted (n), while 3 marks it posted (y)
        // and balances it. A counted LPN with diff_qty 0 becomes y and is balanced by the current
        // user and time. A nonzero diff gives n. Any other row, for example uncounted under
        // un_ts_type 1 or counted with a null diff, keeps its is_post and balance fields.
        String updateSql = " update wms_ts_lpn_dt \n" +
                "set is_post = \n" +
                "case \n" +
                "   when :un_ts_type = 2 and ts_lpn_stat = 0 then N'n' \n" +
                "   when :un_ts_type = 3 and ts_lpn_stat = 0 then N'y' \n" +
                "   when ts_lpn_stat = 1 and diff_qty = 0 then N'y' \n" +
                "   when ts_lpn_stat = 1 and diff_qty <> 0 then N'n' \n" +
                "   else is_post \n" +
                "end, \n" +
                "balanced_by = \n" +
                "case \n" +
                "   when :un_ts_type = 3 and ts_lpn_stat = 0 then :current_user \n" +
                "   when ts_lpn_stat = 1 and diff_qty = 0 then :current_user  \n";
        // On Oracle the else branch passes balanced_by through to_char; other databases use the
        // column directly.
        if (configHelper.getDatabaseType() == DatabaseType.ORACLE) {
            updateSql += "   else to_char(balanced_by) \n";
        } else {
            updateSql += "   else balanced_by \n";
        }
        updateSql += "end, \n" +
                "balanced_date = \n" +
                "case \n" +
                "   when :un_ts_type = 3 and ts_lpn_stat = 0 then :current_time \n" +
                "   when ts_lpn_stat = 1 and diff_qty = 0 then :current_time \n" +
                "   else balanced_date \n" +
                "end, \n" +
                "updated_by =:current_user, \n" +
                "updated_date =:current_time \n" +
                "where org_code =:org_code and ts_code =:ts_code ";
        masterDaoHelper.update(updateSql, tsOverPrams);
    }

    /**
     * Builds a new header row instead of editing the submitted one. eof_by and eof_tdate always
     * come from the current user and time. With unposted LPNs the status is 3 and the balance
     * fields are cleared; otherwise the status is 4 and the header is balanced now.
     */
    private DataRow updateWmsTsHdData(DataRow tsOverParams, DataRow wmsTsHdRow) {
        DataRow updateTsHdRow = DataRowImpl.create();
        boolean existUnPostFlg = tsOverParams.existsAndNotEmpty("exist_un_post");
        updateTsHdRow.setObject("eof_by", tsOverParams.getObject("current_user"));
        updateTsHdRow.setObject("eof_tdate", tsOverParams.getObject("current_time"));
        if (existUnPostFlg) {
            updateTsHdRow.setInt("ts_stat", 3);
            updateTsHdRow.setNull(new String[]{"balanced_by", "balanced_date"});
        } else {
            updateTsHdRow.setInt("ts_stat", 4);
            updateTsHdRow.setObject("balanced_by", tsOverParams.getObject("current_user"));
            updateTsHdRow.setObject("balanced_date", tsOverParams.getObject("current_time"));
        }
        // The old values for the key and status columns are taken from the parameter row, through
        // the helper's row-or-old lookup.
        BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateTsHdRow, tsOverParams, new String[]{"org_code", "ts_code",
                "ts_stat", "balanced_by", "eof_by"});
        // un_ts_type is the submitted value when uncounted LPNs existed; otherwise it is whatever
        // the header row carried into getTsOverPrams.
        updateTsHdRow.setObject("old_un_ts_type", wmsTsHdRow.getInt("un_ts_type"));
        updateTsHdRow.setObject("un_ts_type", tsOverParams.getInt("un_ts_type"));
        return updateTsHdRow;
    }

    private void updateWmsTsMtrlData(DataRow tsOverPrams) {
        // Totals are per seq. Uncounted LPNs count 0 toward ts_fact_qty under un_ts_type 2 and
        // their sys_qty under 3, and under 3 they are left out of diff_qty. Example: sys_qty 10
        // (counted 10, diff 0) and 5 (uncounted, type 3) give eof_num 2, sys_qty 15, ts_fact_qty
        // 15, diff_qty 0. mtrl_is_post is 1 if any LPN has is_post n.
        String querySql = "with tmp_ts_lpn_dt as (\n" +
                "select org_code, ts_code, seq, count(1) eof_num, sum(sys_qty) sys_qty,\n" +
                "sum(case when ts_lpn_stat = 0 and :un_ts_type = 2 then 0 \n" +
                "         when ts_lpn_stat = 0 and :un_ts_type = 3 then sys_qty \n" +
                "         when snd_fact_date is not null then snd_fact_qty \n" +
                "    else fact_qty end ) ts_fact_qty,\n" +
                "sum(case when ts_lpn_stat = 0 and :un_ts_type = 3 then 0 else diff_qty end ) diff_qty,\n" +
                "max(case when is_post = 'n' then 1 else 0 end) mtrl_is_post \n" +
                "from wms_ts_lpn_dt \n" +
                "where org_code =:org_code and ts_code =:ts_code \n" +
                "group by org_code, ts_code, seq ) \n" +
                "select b.org_code old_org_code, b.ts_code old_ts_code, b.seq old_seq,b.eof_num old_eof_num, \n" +
                "c.eof_num ,b.sys_qty old_sys_qty, b.diff_qty old_diff_qty,b.ts_fact_qty old_ts_fact_qty, \n" +
                "c.sys_qty,c.diff_qty,c.ts_fact_qty,c.mtrl_is_post \n" +
                "from wms_ts_mtrl_dt b\n" +
                "left join tmp_ts_lpn_dt c on b.org_code = c.org_code and b.ts_code = c.ts_code and b.seq = c.seq \n" +
                "where b.ts_code =:ts_code and b.org_code =:org_code\n";
        // Only org_code, ts_code and un_ts_type are bound, so the parameter row's other columns do
        // not reach the query.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(tsOverPrams, new String[]{"org_code", "ts_code"});
        queryParams.setInt("un_ts_type", DataRowUtils.getIntOrOld(tsOverPrams, "un_ts_type"));
        DataTable tsMtrlData = masterDaoHelper.select(querySql, queryParams);
        tsMtrlData.forEach(a -> {
            // A material line with no LPN rows gets a null eof_num from the left join, and this
            // sets it to 0.
            if (a.existsAndIsNull("eof_num")) {
                a.setNumeric("eof_num", BigDecimal.ZERO);
            }
            // mtrl_is_post 为1 则不更新数据
            if (a.getInt("mtrl_is_post") == 1) {
                a.remove(new String[]{"sys_qty", "ts_fact_qty", "diff_qty",
                        "old_sys_qty", "old_ts_fact_qty", "old_diff_qty"});
            } else {
                // Fully posted lines have null aggregates replaced by 0 before writing.
                if (a.existsAndIsNull("sys_qty")) {
                    a.setNumeric("sys_qty", BigDecimal.ZERO);
                }
                if (a.existsAndIsNull("diff_qty")) {
                    a.setNumeric("diff_qty", BigDecimal.ZERO);
                }
                if (a.existsAndIsNull("ts_fact_qty")) {
                    a.setNumeric("ts_fact_qty", BigDecimal.ZERO);
                }
            }
            // mtrl_is_post only steers this loop and is dropped before the write.
            a.remove("mtrl_is_post");
        });
        // All selected material rows are written in one updateTable call on wms_ts_mtrl_dt.
        masterDaoHelper.updateTable("wms_ts_mtrl_dt", tsMtrlData.getRows());
    }

    private DataRow getTsOverPrams(DataRow params, DataRow dataRow) {
        // Works on a copy of the submitted header row, so the added keys un_ts_type, current_user
        // and current_time do not touch dataRow itself.
        DataRow tsOverRow = DataRowImpl.create().addAll(dataRow);
        long checkType = 3L;
        checkHelper.checkDataRow(tsOverRow, new String[]{"org_code", "ts_code"}, 3L);
        // Submission requires the header in state 1 or 2, the same states accepted for header
        // edits.
        wmsTsHdCustomService.checkWmsTsHdRow(tsOverRow, new int[]{1, 2});
        DataRow existFlagRow = queryNotInventoryLpn(tsOverRow);
        // un_ts_type is demanded from the request only when uncounted LPNs exist. It must pass the
        // column-map check and checkStat with allowed values 2 and 3, which decides whether
        // uncounted LPNs stay open or are posted at their system quantity.
        if (BsUtils.checkColumnEquals(existFlagRow, "exist_flag", new Object[]{"y"})) {
            int unTsType = checkHelper.checkDataRowAndGetValue(params, "un_ts_type", 3L,
                    Integer.class);
            columnMapHelper.checkColumnValue("un_ts_type", unTsType);
            tsOverRow.setInt("un_ts_type", unTsType);
            checkHelper.checkStat(tsOverRow, "ts_code", "un_ts_type", new int[]{2, 3});
        }
        // current_user is null when no user is attached to the request. current_time uses the
        // database server clock, like the count stamps in beforeUpdateRow.
        tsOverRow.setObject("current_user", requestHelper.getUser() != null ?
                requestHelper.getUser().getUserCode() : null);
        tsOverRow.setObject("current_time", masterDaoHelper.getServerDateTime());
        return tsOverRow;
    }
}
