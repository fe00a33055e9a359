/*
 * Keeps stock-take plans in eam_ts_sch with their range rows in eam_ts_sch_rg, and on submit turns
 * a plan into a stock-take document. Before a header row is written, save hooks check the plan
 * dates, assign the plan code, and block edits or deletes once an eam_ts_hd row refers to the
 * plan. Range rows are checked before the write, then checked again after it for duplicates and
 * overlaps, both within the plan and against other plans with open headers. Submitting goes
 * through submitRow: it validates the plan, marks it used, inserts the header, then fills
 * eam_ts_stock_dt and eam_ts_model_dt. Those steps share one DataRow, tsParams, which carries the
 * plan row, range table, header row, code suffix, running row count and sequence base between
 * them.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registers the model under the path eam/eamTsSch. As a MasterDataModel it holds the plan header
 * plus the eam_ts_sch_rg child model added in the constructor. As a SubmitOperation it provides
 * submit.
 */
@DataModel("eam/eamTsSch")
public class EamTsSchModel extends MasterDataModel implements SubmitOperation {

    /**
     * Generates document codes: plan codes from rule EAM_TSS_CODE when a plan is inserted, and
     * stock-take codes from rule EAM_TS_CODE when a plan is submitted.
     */
    @Autowired
    private BsService bsService;

    /**
     * All setup happens here: header query, code column, update where columns tss_bdate and
     * tss_edate, default value, organisation check, and the range sub-model. Every later hook
     * relies on the child being registered under the code eam_ts_sch_rg, because getModel looks it
     * up by that code.
     */
    public EamTsSchModel() {
        // 设置模型编号
        this.setModelCode("eam_ts_sch");
        // 设置基础查询SQL
        this.setBaseSelectSql("select eam_ts_sch.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_ts_sch\n" +
                "left join ims_org on eam_ts_sch.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_ts_sch.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_ts_sch.updated_by=vi_updated_name.user_code\n");

        // 设置自动编号字段
        this.setAutoCodeColumns("tss_code");
        // 设置更新where字段
        this.setUpdateWhereColumns("tss_bdate", "tss_edate");
        // 新增默认值提供者
        this.setDefaultValueProvider(values -> {
            // Every new plan starts with is_create_ts 'n', and updateEamTsSch sets it to 'y' when
            // the plan is submitted. tss_code is also registered as auto-coded above, but
            // checkBeforeUpdateRowForEamTsSch fills it explicitly on insert.
            values.setString("is_create_ts", "n");
        });
        // 添加关联校验规则
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code",
                "ims_org", CoreUtils.bitOr(9L)));

        // Child model for the plan's range rows. Each row names a model source and any mix of
        // model, asset and storage codes. Per the joins below and the branch comments in
        // dealEamTsDetails, source 1 is device, 2 is mould and 3 is spare part.
        SubDataModel eamTsSchRgModel = new SubDataModel("eam_ts_sch_rg");
        // The two CASE columns take the name from whichever device, mould or spare join matched.
        // Each of those joins also requires one specific eam_model_src value, so at most one model
        // join and one asset join can supply a name for a given row. The where clause binds
        // :tss_code and :org_code, so range rows are read per plan header.
        eamTsSchRgModel.setBaseSelectSql(
                "select eam_ts_sch_rg.*,\n" +
                        "bs_storesub.storesub_name, bs_storerack.storerack_name, \n" +
                        "bs_store.store_name,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name,\n" +
                        "case when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name when bs_mtool_md.mmd_name is not null then bs_mtool_md.mmd_name else bs_spare_md.smd_name end eam_model_name,\n" +
                        "case when bs_dev.dev_name is not null then bs_dev.dev_name when bs_mtool.mtool_name is not null then bs_mtool.mtool_name else bs_spare.spare_name end eam_name\n" +
                        "from eam_ts_sch_rg\n" +
                        "left join bs_storesub on bs_storesub.org_code = eam_ts_sch_rg.org_code \n" +
                        "and bs_storesub.store_code = eam_ts_sch_rg.store_code \n" +
                        "and bs_storesub.storesub_code = eam_ts_sch_rg.storesub_code \n" +
                        "left join bs_storerack on bs_storerack.org_code = eam_ts_sch_rg.org_code \n" +
                        "and bs_storerack.store_code = eam_ts_sch_rg.store_code \n" +
                        "and bs_storerack.storerack_code = eam_ts_sch_rg.storerack_code \n" +
                        "left join bs_storeloc on bs_storeloc.org_code = eam_ts_sch_rg.org_code \n" +
                        "and bs_storeloc.store_code = eam_ts_sch_rg.store_code \n" +
                        "and bs_storeloc.storerack_code = eam_ts_sch_rg.storerack_code \n" +
                        "and bs_storeloc.storeloc_code = eam_ts_sch_rg.storeloc_code \n" +
                        "left join ims_org on eam_ts_sch_rg.org_code = ims_org.org_code \n" +
                        "left join bs_store on eam_ts_sch_rg.org_code = bs_store.org_code \n" +
                        "and eam_ts_sch_rg.store_code = bs_store.store_code \n" +
                        "left join bs_dev_md on eam_ts_sch_rg.eam_model_code = bs_dev_md.dmd_code and eam_ts_sch_rg.org_code = bs_dev_md.org_code and eam_ts_sch_rg.eam_model_src=1 \n" +
                        "left join bs_mtool_md on eam_ts_sch_rg.eam_model_code = bs_mtool_md.mmd_code and eam_ts_sch_rg.org_code = bs_mtool_md.org_code and eam_ts_sch_rg.eam_model_src=2 \n" +
                        "left join bs_spare_md on eam_ts_sch_rg.eam_model_code = bs_spare_md.smd_code and eam_ts_sch_rg.org_code = bs_spare_md.org_code and eam_ts_sch_rg.eam_model_src=3 \n" +
                        "left join bs_dev on eam_ts_sch_rg.eam_code = bs_dev.dev_code and eam_ts_sch_rg.org_code = bs_dev.org_code and eam_ts_sch_rg.eam_model_src=1 \n" +
                        "left join bs_mtool on eam_ts_sch_rg.eam_code = bs_mtool.mtool_code and eam_ts_sch_rg.org_code = bs_mtool.org_code and eam_ts_sch_rg.eam_model_src=2 \n" +
                        "left join bs_spare on eam_ts_sch_rg.eam_code = bs_spare.spare_code and eam_ts_sch_rg.org_code = bs_spare.org_code and eam_ts_sch_rg.eam_model_src=3 \n" +
                        "left join vi_created_name on eam_ts_sch_rg.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on eam_ts_sch_rg.updated_by=vi_updated_name.user_code\n" +
                        "where eam_ts_sch_rg.tss_code=:tss_code and eam_ts_sch_rg.org_code=:org_code");

        // A store_code on a range row is checked against bs_store through this rule, which is also
        // given store_name. The sub-store, rack and location codes below get their own rules
        // against their own tables.
        eamTsSchRgModel.addVerificationRule(new UpdateRelationVerificationRule("store_code",
                "bs_store", CoreUtils.bitOr(66569L), "store_name"));

        eamTsSchRgModel.addVerificationRule(new UpdateRelationVerificationRule("storesub_code",
                "bs_storesub", CoreUtils.bitOr(9L), "storesub_name"));

        eamTsSchRgModel.addVerificationRule(new UpdateRelationVerificationRule("storerack_code",
                "bs_storerack", CoreUtils.bitOr(9L), "storerack_name"));

        // Unlike the three rules above, the location rule gets no name column. checkBsStoreLocData
        // adds a combined bs_storeloc check when a sub-store or rack code accompanies the
        // location.
        eamTsSchRgModel.addVerificationRule(new UpdateRelationVerificationRule("storeloc_code",
                "bs_storeloc", CoreUtils.bitOr(9L)));

        // seq numbers the range rows. The duplicate and conflict checks use it to exclude the row
        // being checked and to report which rows clash, and dealEamTsDetails keeps one generation
        // pass per distinct seq.
        eamTsSchRgModel.setAutoIncColumnCode("seq");
        eamTsSchRgModel.setAutoIncBaseNum(1);
        // These six columns are the range key. checkAtLeastOneNoEmpty, checkCurrentRowDuplicate
        // and both overlap queries compare the same six.
        eamTsSchRgModel.setUpdateWhereColumns("eam_model_code", "store_code", "storesub_code", "storerack_code", "storeloc_code", "eam_code");
        // Registering the child is what lets getModel("eam_ts_sch_rg") return this instance in the
        // event hooks. Those hooks compare models by identity.
        this.add(eamTsSchRgModel);
    }

    /**
     * During import, header rows get only the inherited virtual-row check. Range rows also need at
     * least one range column filled, a consistent storage location, and existing model or asset
     * codes. checkEamData writes eam_model_name and eam_name back onto the imported row.
     * setApplied(true) is reached only when none of these checks threw.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        this.checkVirtualImportRow(event);
        DataRow currentRow = event.getCurrentRow();

        // Models are compared by reference, so this branch runs only for the registered range
        // sub-model instance.
        if (event.getModel() == this.getModel("eam_ts_sch_rg")) {
            this.checkAtLeastOneNoEmpty(currentRow);
            this.checkBsStoreLocData(currentRow);
            this.checkEamData(currentRow);

        }
        event.setApplied(true);
    }

    /**
     * Routes each row about to be written to the header checks or the range checks, by comparing
     * the event's model with this instance or the registered child. Rows of any other model pass
     * through unchecked.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        if (event.getModel() == this) {
            this.checkBeforeUpdateRowForEamTsSch(event);
        }
        if (event.getModel() == this.getModel("eam_ts_sch_rg")) {
            this.checkBeforeUpdateRowForEamTsSchRg(event);
        }
    }

    /**
     * The two conflict checks read the current range row back from eam_ts_sch_rg by org_code,
     * tss_code and seq, so they must run after the row is stored. Before then, an inserted row
     * would not be found and its overlap query would have nothing to compare. Only header rows
     * marked insert or update are visited, and within them only range rows marked the same, so
     * deleted rows skip these checks.
     */
    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        dataTable.forEach(hdRow -> {
            if (isInsertOrUpdate(hdRow)) {
                // The nested range table is present only when range rows were sent with this
                // header, so a header-only save skips the range checks.
                if (hdRow.exists("eam_ts_sch_rg")) {
                    DataTable schRgDataTable = hdRow.getObject("eam_ts_sch_rg", DataTable.class);
                    schRgDataTable.forEach(subRow -> {
                        if (isInsertOrUpdate(subRow)) {
                            // Exact duplicates within the plan are checked first, then overlaps
                            // within the plan, then overlaps with other plans that have an open
                            // header. The first failing check throws a BusinessException and the
                            // rest do not run.
                            this.checkCurrentRowDuplicate(subRow);
                            this.checkCurrentRowConflict(subRow);
                            this.checkCurrentRowConflictWithOtherRow(subRow);
                        }
                    });
                }
            }
        });
    }

    /**
     * Hands the request to the inherited internalSubmit. submitRow below is the per-row step this
     * class supplies to it.
     */
    @Override
    public DataRow submit(Params params) {
        return this.internalSubmit(params);
    }

    /**
     * The order is fixed. The parameter check builds tsParams with the plan row and range table;
     * updateEamTsSch marks the plan used; insertEamTsHd adds the header row and its ts_code.
     * dealEamTsDetails needs all of these to generate detail rows. params is not read; everything
     * comes from dataRow.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        DataRow tsParams = this.checkStockTakeStartParams(dataRow);
        this.updateEamTsSch(tsParams);
        this.insertEamTsHd(tsParams);
        this.dealEamTsDetails(tsParams);
    }

    /**
     * 生成盘亏点明细
     *
     * @param tsParams
     */
    private void dealEamTsDetails(DataRow tsParams) {
        // tsParams already holds eam_ts_sch_row and eam_ts_sch_rg_table from
        // checkStockTakeStartParams and in_eam_ts_hd_row from insertEamTsHd. This method adds
        // global_fix, min_date, artnum and seq_max for the insert helpers to read.
        DataRow eamTsSchRow = tsParams.getObject("eam_ts_sch_row", DataRow.class);
        DataTable eamTsSchRgData = tsParams.getObject("eam_ts_sch_rg_table", DataTable.class);
        DataRow inEamTsHdRow = tsParams.getObject("in_eam_ts_hd_row", DataRow.class);
        String aorgCode = eamTsSchRow.getString("org_code");
        String atssCode = eamTsSchRow.getString("tss_code");
        String atsCode = inEamTsHdRow.getString("ts_code");
        // Holds one entry per distinct range seq, with that range's model source and its prebuilt
        // SQL filter.
        List<DataRow> tempList = new ArrayList<>(16);//临时变量，存放盘库范围数据
        //获取global_fix
        DataRow createParams = DataRowImpl.create();
        createParams.setString("org_code", aorgCode);
        createParams.setString("dn_rule_code", "EAM_TS_CODE");
        // Reads this organisation's EAM_TS_CODE rule row from bs_code_hd. This is the same rule
        // insertEamTsHd used to create ts_code, so its prefix length tells how much to strip.
        DataRow bsCodeHdRow = checkHelper.checkData("bs_code_hd", createParams, 1L);
        // A missing prefix counts as length 0, so the whole code becomes the suffix. Example:
        // prefix 'TS' and ts_code 'TS0000015' give startIndex 2 and global_fix '0000015'.
        int startIndex = DataRowUtils.getStringOrDef(bsCodeHdRow, "prefix", "").length();
        tsParams.setString("global_fix", atsCode.substring(startIndex));
        // global_fix is the leading text of every generated global_id and is capped at 13
        // characters. The error states the limit as the whole ts_code length including the prefix,
        // e.g. 2 + 13 = 15 for prefix 'TS'.
        if (tsParams.getString("global_fix").length() > 13)
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.out.range", this.messageHelper.getColumn("ts_code"), startIndex + 13));

        //获取盘点计划盘点范围再次检查eam_ts_sch_rg若不存在就抛出异常
        if (eamTsSchRgData.isEmpty())
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0462", eamTsSchRow.getString("tss_code")));

        //去掉盘点范围重复数据
        for (DataRow rgRow : eamTsSchRgData.getRows()) {
            // Only the first range row for each seq is kept. A row whose seq matches an already
            // kept entry is dropped, and each kept entry becomes one generation pass below.
            DataRow tempRow = DataRowImpl.create();

            //生成单条范围筛选SQL
            DataRow fsRet = this.getFilterStrOfSingleRg(tsParams, rgRow);
            // The filter string is built for every range row, including one that is then dropped
            // as a repeat of an earlier seq.
            String filterStr = fsRet.getString("filter_str");
            Optional<DataRow> rgOpt = tempList.stream().filter(e -> e.getLong("seq") == rgRow.getLong("seq")).findFirst();
            if (!rgOpt.isPresent()) {
                tempRow.setObject("seq", rgRow.getObject("seq"));
                tempRow.setObject("eam_model_src", rgRow.getObject("eam_model_src"));
                tempRow.setObject("filter_str", filterStr);
                tempList.add(tempRow);
            }
        }

        // artnum counts the detail rows inserted so far. Each insert adds it to row_number(), so
        // global_ids continue rather than restart. Example: after 40 device rows, the next insert
        // starts numbering at 41.
        int artnum = 0;//记录插入的明细条数，用于生成不重复的global_id
        //查询未过期盘点单的最小单据日期, 用于范围内资产明细的筛选
        String dateSql = "select min(created_date) created_date from eam_ts_hd where ts_stat in (1,2,3) and org_code =:org_code";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", aorgCode);
        // min_date is the earliest creation date among this organisation's headers with ts_stat 1,
        // 2 or 3. The insert helpers subtract one day from it to start the window in which an
        // unposted detail row already claims an asset.
        DataRow dateRet = masterDaoHelper.selectOne(dateSql, p);
        tsParams.setObject("min_date", dateRet.getDate("created_date"));
        tsParams.setObject("artnum", artnum);

        p.clear();
        p.setString("org_code", aorgCode);
        p.setString("ts_code", atsCode);
        p.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        int eamModelSrc;
        for (DataRow tempRow : tempList) {
            // seq_max is re-read before every range, so models first seen in this range are
            // numbered after every seq already written for this ts_code. Example: if earlier
            // ranges produced seq 1 to 4, new models here get 5, 6 and so on through dense_rank
            // plus seq_max.
            long seqMax = this.getSeqMax(aorgCode, atsCode);
            tsParams.setObject("seq_max", seqMax);

            // Source values other than 1, 2 and 3 match no branch, so such a range generates no
            // rows.
            eamModelSrc = tempRow.getInt("eam_model_src");
            //若是设备
            if (eamModelSrc == 1) {
                this.insertEamTsStockDtOfDev(tsParams, tempRow);
            }
            //若是模具
            else if (eamModelSrc == 2) {
                this.insertEamTsStockDtOfMtool(tsParams, tempRow);
            }

            //若是备件
            else if (eamModelSrc == 3) {
                // Spare parts take two passes: individually coded parts from bs_spare first, then
                // quantity stock from bs_spare_nid_stock. seq_max is refreshed between them so
                // quantity rows for new models are numbered after the seqs the first pass just
                // added.
                this.insertEamTsStockDtOfSpareId(tsParams, tempRow);
                seqMax = this.getSeqMax(aorgCode, atsCode);
                tsParams.setObject("seq_max", seqMax);
                this.insertEamTsStockDtOfSpareNum(tsParams, tempRow);
            }
        }

        // Each helper writes its running total back into tsParams, so this is the document's total
        // number of detail rows. Zero means no asset matched any range, and the whole submit fails
        // with eam.msg.0477.
        artnum = tsParams.getInt("artnum");
        if (artnum == 0)
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0477", atssCode));


        //--------------插本次盘库的盘点计划型号明细------------------------
        this.insertEamTsModelDt(tsParams);
    }

    /**
     * Returns the highest seq among this document's detail rows created between one day before and
     * one day after the current server time, or 0 when there are none.
     */
    private long getSeqMax(String aorgCode, String atsCode) {
        //---------------------获取seq最大值，用于型号排序-------
        long seqMax = 0L;
        String seqSql = "select max(seq) seq_max from eam_ts_stock_dt where org_code=:org_code and ts_code=:ts_code and created_date between :date1 and :date2";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", aorgCode);
        p.setString("ts_code", atsCode);
        p.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataRow seqRet = masterDaoHelper.selectOne(seqSql, p);
        // max() over no rows yields an empty seq_max, so the first range of a submit starts from
        // 0.
        if (seqRet != null && seqRet.existsAndNotEmpty("seq_max"))
            seqMax = seqRet.getLong("seq_max");
        return seqMax;
    }

    /**
     * 型号清单
     *
     * @param tsParams
     */
    private void insertEamTsModelDt(DataRow tsParams) {
        // Runs after all detail inserts and summarises this document's eam_ts_stock_dt rows into
        // one model line per seq, source, model and store.
        DataRow eamTsSchRow = tsParams.getObject("eam_ts_sch_row", DataRow.class);
        DataRow inEamTsHdRow = tsParams.getObject("in_eam_ts_hd_row", DataRow.class);
        String aorgCode = eamTsSchRow.getString("org_code");
        String atsCode = inEamTsHdRow.getString("ts_code");

        //按型号汇总盘点明细插入型号清单
        String sql;
        String globalFix = tsParams.getString("global_fix");
        int artnum = tsParams.getInt("artnum");
        // global_id numbering continues after artnum, ordered by store and model. Example: with
        // global_fix '0000015' and 40 details, the first model line gets '0000015' || 41 =
        // '000001541'. sys_qty and diff_qty are sums over the detail rows, ts_fact_qty starts at 0
        // and is_bts at 'n'.
        sql = " insert into eam_ts_model_dt(global_id,org_code,ts_code,seq,eam_model_src,eam_model_code,store_code,sys_qty,ts_fact_qty,diff_qty,is_bts,created_by,\n" +
                "created_date,updated_by,updated_date )\n" +
                "select :global_fix || (row_number() over(order by store_code,eam_model_code) + :artnum ) global_id,\n" +
                "  :aorg_code org_code,:ats_code ts_code,seq,eam_model_src,eam_model_code,store_code,sys_qty,  0 ts_fact_qty,diff_qty,:n is_bts, \n" +
                "  :cur_user created_by,:cur_date created_date,:cur_user updated_by,:cur_date updated_date\n" +
                "from (  select seq,eam_model_src,eam_model_code,store_code,sum(sys_qty) sys_qty,sum(diff_qty) diff_qty   \n" +
                "from eam_ts_stock_dt \n" +
                "where org_code=:aorg_code and ts_code=:ats_code and created_date between :date1 and :date2  \n" +
                " group by seq,eam_model_src,eam_model_code,store_code ) a ";
        DataRow p = DataRowImpl.create();
        p.setObject("cur_user", requestHelper.getUser().getUserCode());
        p.setObject("cur_date", masterDaoHelper.getServerDateTime());
        p.setObject("aorg_code", aorgCode);
        p.setObject("ats_code", atsCode);
        p.setObject("n", "n");
        // The one-day window around server time matches the window used when writing the details,
        // so the rows just inserted for this ts_code are the ones summarised.
        p.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        p.setObject("global_fix", globalFix);
        p.setObject("artnum", artnum);
        masterDaoHelper.update(sql, p);
    }


    /**
     * 插入eam_ts_stock_dt 设备
     *
     * @param tsParams
     * @param tempRow
     */
    private void insertEamTsStockDtOfDev(DataRow tsParams, DataRow tempRow) {
        // Inserts one detail row per device matching this range, each with sys_qty 1, ts_fact_qty
        // 0 and diff_qty -1, then adds the inserted count to artnum. The mould and coded-spare
        // helpers below build the same statement shape over their own tables, status lists and
        // source value.
        String filterStr = tempRow.getString("filter_str");
        long seqMax = tsParams.getLong("seq_max");
        DataRow eamTsSchRow = tsParams.getObject("eam_ts_sch_row", DataRow.class);
        DataRow inEamTsHdRow = tsParams.getObject("in_eam_ts_hd_row", DataRow.class);
        String aorgCode = eamTsSchRow.getString("org_code");
        String atssCode = eamTsSchRow.getString("tss_code");
        String atsCode = inEamTsHdRow.getString("ts_code");
        String globalFix = tsParams.getString("global_fix");
        Date aminDate = tsParams.getDate("min_date");
        int artnum = tsParams.getInt("artnum");
        String pageSql = null;
        // The row cap is placed in the tmp_stock CTE. PostgreSQL and DM use limit and Oracle uses
        // fetch first; any other database throws UnsupportedDbException before any SQL runs.
        if (DatabaseType.POSTGRESQL == this.getDatabaseType()) {
            pageSql = "limit :page_size ";
        } else if (DatabaseType.ORACLE == this.getDatabaseType()) {
            pageSql = "fetch first :page_size rows only ";
        } else if (DatabaseType.DM == this.getDatabaseType()) {
            pageSql = "limit :page_size ";
        } else {
            throw new UnsupportedDbException(this.getDatabaseType());
        }

        //--------------找未在本次盘库、未过期的任务中，的所有设备并插入盘点数据---
        StringBuilder sqlStrBuil = new StringBuilder();
        // tmp_ts_model takes, per store and model, the highest seq and sub_seq among device rows
        // already written for this document. A device added by a later range can then join an
        // existing model group instead of opening a new seq.
        sqlStrBuil.append("insert into eam_ts_stock_dt(global_id,org_code,ts_code,seq,sub_seq,eam_model_src,eam_stock_id,eam_code,eam_model_code,store_code,storesub_code,storerack_code,storeloc_code,\n")
                .append("sys_qty,ts_fact_qty,diff_qty,ts_stock_stat,is_post,created_by,created_date,updated_by,updated_date) \n")
                .append("with tmp_ts_model as (  select store_code,eam_model_code,max(seq) seq,max(sub_seq) sub_seq  from eam_ts_stock_dt \n")
                .append("where org_code=:aorg_code and ts_code=:ats_code and eam_model_src=1\n")
                .append("    and created_date between :date1 and :date2  \n")
                .append("    group by eam_model_src,store_code,eam_model_code  ),\n")
                .append(" tmp_stock as ( select a.org_code,a.dev_code eam_code,a.dmd_code eam_model_code,a.store_code,a.storeloc_code,\n");


        //当有堆栈或库区
        if (filterStr.contains("b.")) {
            sqlStrBuil.append("    b.storesub_code,b.storerack_code\n");
        } else {
            sqlStrBuil.append("    null storesub_code,null storerack_code\n");
        }

        // The left join plus c.eam_code is null keeps only devices that have no unposted source-1
        // detail row created between one day before min_date and one day after now. A device
        // already counted in a pending stock-take is therefore not added again.
        sqlStrBuil.append("  from bs_dev a \n")
                .append("  left join eam_ts_stock_dt c on a.org_code=c.org_code and a.dev_code=c.eam_code and c.eam_model_src=1 \n")
                .append("  and c.is_post=:n and c.created_date between :amin_date1 and :date2 \n");
        //当有堆栈或库区
        if (filterStr.contains("b.")) {
            // An inner join, so with a sub-store or rack filter, devices whose location has no
            // bs_storeloc row drop out.
            sqlStrBuil.append("  inner join bs_storeloc b on a.org_code=b.org_code and a.store_code=b.store_code and a.storeloc_code=b.storeloc_code ");
        }

        // Devices must have is_valid 'y' and dev_stat outside 6, 10 and 11. They must not be
        // referenced by an eam_mn document of type 1 or 4 for source 1 whose eam_mn_stat is not 3.
        // They must also match a range row of this plan through filterStr. The cap then limits
        // tmp_stock to page_size rows.
        sqlStrBuil.append("  where a.org_code=:aorg_code  and a.is_valid=:y  and a.dev_stat not in (6,10,11) and c.eam_code is null  \n")
                .append("  and not exists (select 1 from eam_mn_hd x inner join eam_mn_id_dt y on x.org_code=y.org_code and x.eam_mn_code=y.eam_mn_code\n")
                .append("  where x.eam_mn_type in (1,4) and x.eam_model_src=1 and eam_mn_stat<>3 and y.org_code=a.org_code and y.ref_code=a.dev_code)\n")
                .append("  and exists(select 1 from eam_ts_sch_rg x where a.org_code=x.org_code and x.tss_code=:atss_code \n")
                .append(filterStr)
                .append(") \n")
                .append(pageSql + ")\n")
                .append("select :global_fix || (row_number() over(order by a.store_code,a.eam_code) + :artnum) global_id,a.org_code,:ats_code ts_code,\n")
                .append("case when b.seq is not null then b.seq else dense_rank() over(order by a.store_code,a.eam_model_code) + :aseq_max end seq,  \n")
                .append("case when b.sub_seq is not null then b.sub_seq else 0 end +row_number() over(order by a.store_code,a.eam_code) sub_seq,  1 eam_model_src,\n")
                .append("null eam_stock_id,a.eam_code,a.eam_model_code,a.store_code,a.storesub_code,a.storerack_code,a.storeloc_code, \n")
                .append("1 sys_qty,0 ts_fact_qty,-1 diff_qty,0 ts_stock_stat,:n is_post,  \n")
                .append(":cur_user created_by,:cur_date created_date,:cur_user updated_by,:cur_date updated_date\n")
                .append("from tmp_stock a \n")
                .append("left join tmp_ts_model b on a.store_code=b.store_code and a.eam_model_code=b.eam_model_code");

        // In the final select, global_id is global_fix followed by artnum plus row_number over
        // store and device. seq reuses the model's existing seq from tmp_ts_model, or else is
        // dense_rank over store and model plus seq_max. sub_seq is the existing max sub_seq (or 0)
        // plus row_number. Example: seq_max 4 and two new store/model pairs give seq 5 and 6.
        DataRow p = DataRowImpl.create();
        // query_max_record_count caps how many devices one range can add in a single submit.
        int pageSize = paramHelper.getInt("query_max_record_count");
        p.setInt("page_size", pageSize);
        p.setObject("cur_user", requestHelper.getUser().getUserCode());
        p.setObject("cur_date", masterDaoHelper.getServerDateTime());
        p.setObject("aseq_max", seqMax);
        p.setObject("aorg_code", aorgCode);
        p.setObject("ats_code", atsCode);
        p.setObject("atss_code", atssCode);
        p.setObject("n", "n");
        p.setObject("y", "y");
        // amin_date1 (min_date minus one day) starts the window for existing claims on an asset.
        // date1 and date2 bracket the current server time by one day to find this document's own
        // rows.
        p.setObject("amin_date1", DateTimeUtils.addDays(aminDate, -1));
        p.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        p.setObject("global_fix", globalFix);
        p.setObject("artnum", artnum);

        // update returns the inserted row count. Writing the new total back into tsParams lets the
        // next helper and insertEamTsModelDt continue global_id numbering. Example: artnum 40 plus
        // 12 devices gives 52.
        int ars = masterDaoHelper.update(sqlStrBuil.toString(), p);
        artnum += ars;
        tsParams.setObject("artnum", artnum);
    }

    /**
     * 插入eam_ts_stock_dt 模具
     *
     * @param tsParams
     * @param tempRow
     */
    private void insertEamTsStockDtOfMtool(DataRow tsParams, DataRow tempRow) {
        // Reads the same tsParams values as the device helper. The statement differs only in using
        // bs_mtool, mtool_code, mmd_code, source 2 and the mould status list.
        String filterStr = tempRow.getString("filter_str");
        long seqMax = tsParams.getLong("seq_max");
        DataRow eamTsSchRow = tsParams.getObject("eam_ts_sch_row", DataRow.class);
        DataRow inEamTsHdRow = tsParams.getObject("in_eam_ts_hd_row", DataRow.class);
        String aorgCode = eamTsSchRow.getString("org_code");
        String atsCode = inEamTsHdRow.getString("ts_code");
        String atssCode = eamTsSchRow.getString("tss_code");
        String globalFix = tsParams.getString("global_fix");
        Date aminDate = tsParams.getDate("min_date");
        int artnum = tsParams.getInt("artnum");
        String pageSql = null;
        if (DatabaseType.POSTGRESQL == this.getDatabaseType()) {
            pageSql = "limit :page_size ";
        } else if (DatabaseType.ORACLE == this.getDatabaseType()) {
            pageSql = "fetch first :page_size rows only ";
        } else if (DatabaseType.DM == this.getDatabaseType()) {
            pageSql = "limit :page_size ";
        } else {
            throw new UnsupportedDbException(this.getDatabaseType());
        }

        //--------------找未在本次盘库、未过期的任务中，新结转的生成盘点数据---
        StringBuilder sqlStrBuil = new StringBuilder();
        sqlStrBuil.append("insert into eam_ts_stock_dt(global_id,org_code,ts_code,seq,sub_seq,eam_model_src,eam_stock_id,eam_code,eam_model_code,store_code,storesub_code,storerack_code,storeloc_code,\n")
                .append("sys_qty,ts_fact_qty,diff_qty,ts_stock_stat,is_post,created_by,created_date,updated_by,updated_date) \n")
                .append("with tmp_ts_model as (  select store_code,eam_model_code,max(seq) seq ,max(sub_seq) sub_seq  from eam_ts_stock_dt \n")
                .append("where org_code=:aorg_code and ts_code=:ats_code and eam_model_src=2\n")
                .append("    and created_date between :date1 and :date2  \n")
                .append("    group by eam_model_src,store_code,eam_model_code  ),\n")
                .append(" tmp_stock as ( select a.org_code,a.mtool_code eam_code,a.mmd_code eam_model_code,a.store_code,a.storeloc_code,\n");

        //当有堆栈或库区
        if (filterStr.contains("b.")) {
            sqlStrBuil.append("    b.storesub_code,b.storerack_code\n");
        } else {
            sqlStrBuil.append("    null storesub_code,null storerack_code\n");
        }

        sqlStrBuil.append("  from bs_mtool a \n")
                .append("  left join eam_ts_stock_dt c on a.org_code=c.org_code and a.mtool_code=c.eam_code and c.eam_model_src=2 \n")
                .append("  and c.is_post=:n and c.created_date between :amin_date1 and :date2 \n");
        //当有堆栈或库区
        if (filterStr.contains("b.")) {
            sqlStrBuil.append("  inner join bs_storeloc b on a.org_code=b.org_code and a.store_code=b.store_code and a.storeloc_code=b.storeloc_code ");
        }

        // Moulds must have is_valid 'y', mtool_stat outside 3, 7 and 8, and no eam_mn document of
        // type 1 or 4 for source 2 with eam_mn_stat other than 3.
        sqlStrBuil.append("  where a.org_code=:aorg_code  and a.is_valid=:y  and a.mtool_stat not in (3,7,8) and c.eam_code is null   \n")
                .append("  and not exists (select 1 from eam_mn_hd x inner join eam_mn_id_dt y on x.org_code=y.org_code and x.eam_mn_code=y.eam_mn_code\n")
                .append("  where x.eam_mn_type in (1,4) and x.eam_model_src=2 and eam_mn_stat<>3 and y.org_code=a.org_code and y.ref_code=a.mtool_code)\n")
                .append("  and exists(select 1 from eam_ts_sch_rg x where a.org_code=x.org_code and x.tss_code=:atss_code \n")
                .append(filterStr)
                .append(") \n")
                .append(pageSql + ")\n")
                .append("select :global_fix || (row_number() over(order by a.store_code,a.eam_code) + :artnum) global_id,a.org_code,:ats_code ts_code,\n")
                .append("case when b.seq is not null then b.seq else dense_rank() over(order by a.store_code,a.eam_model_code) + :aseq_max end seq,  \n")
                .append("case when b.sub_seq is not null then b.sub_seq else 0 end +row_number() over(order by a.store_code,a.eam_code) sub_seq,  2 eam_model_src,\n")
                .append("null eam_stock_id,a.eam_code,a.eam_model_code,a.store_code,a.storesub_code,a.storerack_code,a.storeloc_code, \n")
                .append("1 sys_qty,0 ts_fact_qty,-1 diff_qty,0 ts_stock_stat,:n is_post,  \n")
                .append(":cur_user created_by,:cur_date created_date,:cur_user updated_by,:cur_date updated_date\n")
                .append("from tmp_stock a \n")
                .append("left join tmp_ts_model b on a.store_code=b.store_code and a.eam_model_code=b.eam_model_code");

        DataRow p = DataRowImpl.create();
        int pageSize = paramHelper.getInt("query_max_record_count");
        p.setInt("page_size", pageSize);
        p.setObject("cur_user", requestHelper.getUser().getUserCode());
        p.setObject("cur_date", masterDaoHelper.getServerDateTime());
        p.setObject("aseq_max", seqMax);
        p.setObject("aorg_code", aorgCode);
        p.setObject("ats_code", atsCode);
        p.setObject("atss_code", atssCode);
        p.setObject("n", "n");
        p.setObject("y", "y");
        p.setObject("amin_date1", DateTimeUtils.addDays(aminDate, -1));
        p.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        p.setObject("global_fix", globalFix);
        p.setObject("artnum", artnum);

        // Adds the mould rows to the running total that the next range's helper and the model
        // summary read.
        int ars = masterDaoHelper.update(sqlStrBuil.toString(), p);
        artnum += ars;
        tsParams.setObject("artnum", artnum);
    }

    /**
     * 插入eam_ts_stock_dt 备件
     *
     * @param tsParams
     * @param tempRow
     */
    private void insertEamTsStockDtOfSpareId(DataRow tsParams, DataRow tempRow) {
        // Coded spare parts from bs_spare, one detail row each with sys_qty 1 and diff_qty -1,
        // matched to this range the same way as devices and moulds.
        String filterStr = tempRow.getString("filter_str");
        long seqMax = tsParams.getLong("seq_max");
        DataRow eamTsSchRow = tsParams.getObject("eam_ts_sch_row", DataRow.class);
        DataRow inEamTsHdRow = tsParams.getObject("in_eam_ts_hd_row", DataRow.class);
        String aorgCode = eamTsSchRow.getString("org_code");
        String atssCode = eamTsSchRow.getString("tss_code");
        String atsCode = inEamTsHdRow.getString("ts_code");
        String globalFix = tsParams.getString("global_fix");
        Date aminDate = tsParams.getDate("min_date");
        int artnum = tsParams.getInt("artnum");
        String pageSql = null;
        if (DatabaseType.POSTGRESQL == this.getDatabaseType()) {
            pageSql = "limit :page_size ";
        } else if (DatabaseType.ORACLE == this.getDatabaseType()) {
            pageSql = "fetch first :page_size rows only ";
        } else if (DatabaseType.DM == this.getDatabaseType()) {
            pageSql = "limit :page_size ";
        } else {
            throw new UnsupportedDbException(this.getDatabaseType());
        }
        //--------------找未在本次盘库、未过期的任务中，新结转的eam_id生成盘点数据---
        StringBuilder sqlStrBuil = new StringBuilder();
        sqlStrBuil.append("insert into eam_ts_stock_dt(global_id,org_code,ts_code,seq,sub_seq,eam_model_src,eam_stock_id,eam_code,eam_model_code,store_code,storesub_code,storerack_code,storeloc_code,\n")
                .append("sys_qty,ts_fact_qty,diff_qty,ts_stock_stat,is_post,created_by,created_date,updated_by,updated_date) \n")
                .append("with tmp_ts_model as (  select store_code,eam_model_code,max(seq) seq,max(sub_seq) sub_seq   from eam_ts_stock_dt \n")
                .append("where org_code=:aorg_code and ts_code=:ats_code and eam_model_src=3\n")
                .append("    and created_date between :date1 and :date2  \n")
                .append("    group by eam_model_src,store_code,eam_model_code  ),\n")
                .append(" tmp_stock as ( select a.org_code,a.spare_code eam_code,a.smd_code eam_model_code,a.store_code,a.storeloc_code,\n");

        //当有堆栈或库区
        if (filterStr.contains("b.")) {
            sqlStrBuil.append("    b.storesub_code,b.storerack_code\n");
        } else {
            sqlStrBuil.append("    null storesub_code,null storerack_code\n");
        }

        sqlStrBuil.append("  from bs_spare a \n")
                .append("  left join eam_ts_stock_dt c on a.org_code=c.org_code and a.spare_code=c.eam_code and c.eam_model_src=3 \n")
                .append("  and c.is_post=:n and c.created_date between :amin_date1 and :date2 \n");
        //当有堆栈或库区
        if (filterStr.contains("b.")) {
            sqlStrBuil.append("  inner join bs_storeloc b on a.org_code=b.org_code and a.store_code=b.store_code and a.storeloc_code=b.storeloc_code ");
        }

        // Spare parts are excluded only by eam_mn documents of type 1 for source 3, whereas
        // devices and moulds also exclude type 4. Parts need is_valid 'y' and spare_stat outside
        // 3, 7 and 8.
        sqlStrBuil.append("  where a.org_code=:aorg_code  and a.is_valid=:y and a.spare_stat not in (3,7,8) and c.eam_code is null  \n")
                .append("  and not exists (select 1 from eam_mn_hd x inner join eam_mn_id_dt y on x.org_code=y.org_code and x.eam_mn_code=y.eam_mn_code\n")
                .append("  where x.eam_mn_type=1 and x.eam_model_src=3 and eam_mn_stat<>3  and y.org_code=a.org_code and y.ref_code=a.spare_code)\n")
                .append("  and exists(select 1 from eam_ts_sch_rg x where a.org_code=x.org_code and x.tss_code=:atss_code \n")
                .append(filterStr)
                .append(") \n")
                .append(pageSql + ")\n")
                .append("select :global_fix || (row_number() over(order by a.store_code,a.eam_code) + :artnum) global_id,a.org_code,:ats_code ts_code,\n")
                .append("case when b.seq is not null then b.seq else dense_rank() over(order by a.store_code,a.eam_model_code) + :aseq_max end seq,  \n")
                .append("case when b.sub_seq is not null then b.sub_seq else 0 end +row_number() over(order by a.store_code,a.eam_code) sub_seq,  3 eam_model_src,\n")
                .append("null eam_stock_id,a.eam_code,a.eam_model_code,a.store_code,a.storesub_code,a.storerack_code,a.storeloc_code, \n")
                .append("1 sys_qty,0 ts_fact_qty,-1 diff_qty,0 ts_stock_stat,:n is_post,  \n")
                .append(":cur_user created_by,:cur_date created_date,:cur_user updated_by,:cur_date updated_date\n")
                .append("from tmp_stock a \n")
                .append("left join tmp_ts_model b on a.store_code=b.store_code and a.eam_model_code=b.eam_model_code");

        DataRow p = DataRowImpl.create();
        int pageSize = paramHelper.getInt("query_max_record_count");
        p.setInt("page_size", pageSize);
        p.setObject("cur_user", requestHelper.getUser().getUserCode());
        p.setObject("cur_date", masterDaoHelper.getServerDateTime());
        p.setObject("aseq_max", seqMax);
        p.setObject("aorg_code", aorgCode);
        p.setObject("ats_code", atsCode);
        p.setObject("atss_code", atssCode);
        p.setObject("n", "n");
        p.setObject("y", "y");
        p.setObject("amin_date1", DateTimeUtils.addDays(aminDate, -1));
        p.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        p.setObject("global_fix", globalFix);
        p.setObject("artnum", artnum);

        // insertEamTsStockDtOfSpareNum reads artnum from tsParams right after this returns, so the
        // total must be stored here for its global_ids to continue the numbering.
        int ars = masterDaoHelper.update(sqlStrBuil.toString(), p);
        artnum += ars;
        tsParams.setObject("artnum", artnum);
    }

    /**
     * 插入eam_ts_stock_dt 备件数量
     *
     * @param tsParams
     * @param tempRow
     */
    private void insertEamTsStockDtOfSpareNum(DataRow tsParams, DataRow tempRow) {
        // Quantity-based spare stock from bs_spare_nid_stock: one detail row per stock record,
        // identified by eam_stock_id with eam_code left null.
        String filterStr = tempRow.getString("filter_str");
        long seqMax = tsParams.getLong("seq_max");
        DataRow eamTsSchRow = tsParams.getObject("eam_ts_sch_row", DataRow.class);
        DataRow inEamTsHdRow = tsParams.getObject("in_eam_ts_hd_row", DataRow.class);
        String aorgCode = eamTsSchRow.getString("org_code");
        String atssCode = eamTsSchRow.getString("tss_code");
        String atsCode = inEamTsHdRow.getString("ts_code");
        String globalFix = tsParams.getString("global_fix");
        Date aminDate = tsParams.getDate("min_date");
        int artnum = tsParams.getInt("artnum");

        //范围中指定了备件编码时，不生成数量盘点明细
        if (filterStr.contains("spare_code")) {
            return;
        }

        String pageSql = null;
        if (DatabaseType.POSTGRESQL == this.getDatabaseType()) {
            pageSql = "limit :page_size ";
        } else if (DatabaseType.ORACLE == this.getDatabaseType()) {
            pageSql = "fetch first :page_size rows only ";
        } else if (DatabaseType.DM == this.getDatabaseType()) {
            pageSql = "limit :page_size ";
        } else {
            throw new UnsupportedDbException(this.getDatabaseType());
        }

        //--------------找未在本次盘库、未过期的任务中，没按批号盘点的备件型号，生成盘点数据---
        StringBuilder sqlStrBuil = new StringBuilder();
        // tmp_ts_model groups by store and model only, and its source filter limits it to spare
        // rows. It therefore also sees the coded spare rows inserted just before and can place
        // quantity rows under the same seq.
        sqlStrBuil.append("insert into eam_ts_stock_dt(global_id,org_code,ts_code,seq,sub_seq,eam_model_src,eam_stock_id,eam_code,eam_model_code,store_code,storesub_code,storerack_code,storeloc_code,\n")
                .append("sys_qty,ts_fact_qty,diff_qty,ts_stock_stat,is_post,created_by,created_date,updated_by,updated_date) \n")
                .append("with tmp_ts_model as (  select store_code,eam_model_code,max(seq) seq ,max(sub_seq) sub_seq  from eam_ts_stock_dt \n")
                .append("where org_code=:aorg_code and ts_code=:ats_code and eam_model_src=3\n")
                .append("    and created_date between :date1 and :date2 \n")
                .append("    group by store_code,eam_model_code  ),\n")
                .append(" tmp_stock as ( select a.org_code,a.nid_stock_id eam_stock_id,a.smd_code eam_model_code,a.spare_qty,a.store_code,a.storeloc_code,\n");

        //当有堆栈或库区
        if (filterStr.contains("b.")) {
            sqlStrBuil.append("    b.storesub_code,b.storerack_code\n");
        } else {
            sqlStrBuil.append("    null storesub_code,null storerack_code\n");
        }

        // A stock record is skipped when an unposted spare detail row with the same eam_stock_id
        // exists in the min_date window.
        sqlStrBuil.append("  from bs_spare_nid_stock a \n")
                .append("  left join eam_ts_stock_dt c on a.org_code=c.org_code and a.nid_stock_id=c.eam_stock_id and c.eam_model_src=3 and c.is_post=:n and c.created_date between :amin_date1 and :date2 \n");
        //当有堆栈或库区
        if (filterStr.contains("b.")) {
            sqlStrBuil.append("  inner join bs_storeloc b on a.org_code=b.org_code and a.store_code=b.store_code and a.storeloc_code=b.storeloc_code ");
        }
        // Stock records get no is_valid or status filter; only spare_qty greater than 0 and the
        // range match apply.
        sqlStrBuil.append("  where a.org_code=:aorg_code  and a.spare_qty>0 and c.eam_stock_id is null  \n")
                .append("  and exists(select 1 from eam_ts_sch_rg x where a.org_code=x.org_code and x.tss_code=:atss_code \n")
                .append(filterStr)
                .append(") \n")
                .append(pageSql + ")\n")
                .append("select :global_fix || (row_number() over(order by a.store_code,a.eam_stock_id) + :artnum) global_id,a.org_code,:ats_code ts_code,\n")
                .append("case when b.seq is not null then b.seq else dense_rank() over(order by a.store_code,a.eam_model_code) + :aseq_max end seq,  \n")
                .append("case when b.sub_seq is not null then b.sub_seq else 0 end +row_number() over(order by a.store_code,a.eam_stock_id) sub_seq,  3 eam_model_src,\n")
                .append("a. eam_stock_id,null eam_code,a.eam_model_code,a.store_code,a.storesub_code,a.storerack_code,a.storeloc_code, \n")
                .append("a.spare_qty,0 ts_fact_qty,a.spare_qty*-1 diff_qty,0 ts_stock_stat,:n is_post,\n")
                .append(":cur_user created_by,:cur_date created_date,:cur_user updated_by,:cur_date updated_date\n")
                .append("from tmp_stock a \n")
                .append("left join tmp_ts_model b on  a.store_code=b.store_code and a.eam_model_code=b.eam_model_code");

        // sys_qty is the record's spare_qty and diff_qty is its negative, since counted quantity
        // starts at 0. Example: spare_qty 7 gives sys_qty 7, ts_fact_qty 0 and diff_qty -7.
        DataRow p = DataRowImpl.create();
        int pageSize = paramHelper.getInt("query_max_record_count");
        p.setInt("page_size", pageSize);
        p.setObject("cur_user", requestHelper.getUser().getUserCode());
        p.setObject("cur_date", masterDaoHelper.getServerDateTime());
        p.setObject("aseq_max", seqMax);
        p.setObject("aorg_code", aorgCode);
        p.setObject("ats_code", atsCode);
        p.setObject("atss_code", atssCode);
        p.setObject("n", "n");
        p.setObject("y", "y");
        p.setObject("amin_date1", DateTimeUtils.addDays(aminDate, -1));
        p.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        p.setObject("global_fix", globalFix);
        p.setObject("artnum", artnum);

        // Adds the quantity rows to artnum so insertEamTsModelDt, or the next range's helpers,
        // number after them.
        int ars = masterDaoHelper.update(sqlStrBuil.toString(), p);
        artnum += ars;
        tsParams.setObject("artnum", artnum);
    }

    /**
     * 生成明细筛选条件 - 单条范围
     *
     * @param tsParams
     * @param rgRow
     * @return
     */
    private DataRow getFilterStrOfSingleRg(DataRow tsParams, DataRow rgRow) {
        // Builds the fragment appended inside the exists over eam_ts_sch_rg x. For each range
        // column, an empty value requires x's column to be null, and a filled value requires x's
        // column to equal the asset's own column. An asset thus matches a range row of the plan
        // with the same set of filled columns holding its values.
        DataRow fsRet = DataRowImpl.create();

        //生成单条范围筛选SQL
        int eamModelSrc = rgRow.getInt("eam_model_src");
        StringBuilder filterStrBuil = new StringBuilder();
        // Model and asset codes are compared with source-specific columns of alias a: dmd_code and
        // dev_code for 1, mmd_code and mtool_code for 2, smd_code and spare_code for 3. Any other
        // source adds no model or asset clause.
        if (eamModelSrc == 1) {
            if (rgRow.notExistsOrIsEmpty("eam_model_code")) {
                filterStrBuil.append("and x.eam_model_code is null \n");
            } else {
                filterStrBuil.append("and x.eam_model_code = a.dmd_code \n");
            }

            if (rgRow.notExistsOrIsEmpty("eam_code")) {
                filterStrBuil.append("and x.eam_code is null \n");
            } else {
                filterStrBuil.append("and x.eam_code = a.dev_code \n");
            }
        } else if (eamModelSrc == 2) {
            if (rgRow.notExistsOrIsEmpty("eam_model_code")) {
                filterStrBuil.append("and x.eam_model_code is null \n");
            } else {
                filterStrBuil.append("and x.eam_model_code = a.mmd_code \n");
            }

            if (rgRow.notExistsOrIsEmpty("eam_code")) {
                filterStrBuil.append("and x.eam_code is null \n");
            } else {
                filterStrBuil.append("and x.eam_code = a.mtool_code \n");
            }
        } else if (eamModelSrc == 3) {
            if (rgRow.notExistsOrIsEmpty("eam_model_code")) {
                filterStrBuil.append("and x.eam_model_code is null \n");
            } else {
                filterStrBuil.append("and x.eam_model_code = a.smd_code \n");
            }

            if (rgRow.notExistsOrIsEmpty("eam_code")) {
                filterStrBuil.append("and x.eam_code is null \n");
            } else {
                filterStrBuil.append("and x.eam_code = a.spare_code \n");
            }
        }

        // Store and location are compared with alias a's own store_code and storeloc_code, which
        // every asset query selects from its table.
        if (rgRow.notExistsOrIsEmpty("store_code")) {
            filterStrBuil.append("and x.store_code is null \n");
        } else {
            filterStrBuil.append("and x.store_code = a.store_code \n");
        }

        if (rgRow.notExistsOrIsEmpty("storeloc_code")) {
            filterStrBuil.append("and x.storeloc_code is null \n");
        } else {
            filterStrBuil.append("and x.storeloc_code = a.storeloc_code \n");
        }

        // Sub-store and rack are compared with b, the joined bs_storeloc row. The insert helpers
        // look for 'b.' in the result to decide whether to add that join, so these two clauses
        // must remain the only ones that mention b.
        if (rgRow.notExistsOrIsEmpty("storesub_code")) {
            filterStrBuil.append("and x.storesub_code is null \n");
        } else {
            filterStrBuil.append("and x.storesub_code = b.storesub_code \n");
        }

        if (rgRow.notExistsOrIsEmpty("storerack_code")) {
            filterStrBuil.append("and x.storerack_code is null \n");
        } else {
            filterStrBuil.append("and x.storerack_code = b.storerack_code \n");
        }

        // Example: a device range with only store_code S1 yields null tests for model, asset,
        // location, sub-store and rack plus 'and x.store_code = a.store_code'.
        fsRet.setString("filter_str", filterStrBuil.toString());
        return fsRet;
    }

    /**
     * 3.2 插表头[eam_ts_hd]
     *
     * @param tsParams
     */
    private void insertEamTsHd(DataRow tsParams) {
        DataRow eamTsSchRow = tsParams.getObject("eam_ts_sch_row", DataRow.class);
        //获取单号
        DataRow createParams = DataRowImpl.create();
        createParams.setString("org_code", eamTsSchRow.getString("org_code"));
        createParams.setString("dn_rule_code", "EAM_TS_CODE");
        // ts_code comes from rule EAM_TS_CODE, the same rule whose prefix dealEamTsDetails looks
        // up and strips to build global_fix.
        String tsCode = bsService.createCode(createParams);

        //插入eam_ts_hd
        DataRow insertRow = DataRowImpl.create();
        insertRow.setString("org_code", eamTsSchRow.getString("org_code"));
        insertRow.setString("ts_code", tsCode);
        // The document takes its name and plan code from the plan. bof_by and bof_tdate record the
        // submitting user and the server time.
        insertRow.setString("ts_name", eamTsSchRow.getString("tss_name"));
        insertRow.setString("tss_code", eamTsSchRow.getString("tss_code"));
        insertRow.setObject("bof_by", requestHelper.getUser().getUserCode());
        insertRow.setObject("bof_tdate", masterDaoHelper.getServerDateTime());
        masterDaoHelper.insertTable("eam_ts_hd", insertRow);
        // dealEamTsDetails and every insert helper read ts_code from this stored row, so it must
        // be in tsParams before they run.
        tsParams.setObject("in_eam_ts_hd_row", insertRow);

        //写IMS日志
        this.insertTsImsLog(insertRow);
    }

    /**
     * 3.2.1 eam_ts_hd写IMS日志
     *
     * @param eamTsHdRow
     */
    private void insertTsImsLog(DataRow eamTsHdRow) {
        // Writes a log entry of type 'a' whose payload is the inserted header row and whose
        // document code is its ts_code.
        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type", "a");
        logRow.setObject("log_data", eamTsHdRow);
        logRow.setString("doc_code", eamTsHdRow.getString("ts_code"));
        masterDaoHelper.insertImsLog(logRow);
    }

    /**
     * 更新盘点计划
     *
     * @param tsParams
     */
    private void updateEamTsSch(DataRow tsParams) {
        DataRow eamTsSchRow = tsParams.getObject("eam_ts_sch_row", DataRow.class);

        DataRow updateTsSchParams = DataRowImpl.create();
        // org_code, tss_code and is_create_ts are copied from the plan row through
        // setOldColumnCodeAndValueFromRow. is_create_ts is then set to 'y' for the update of
        // eam_ts_sch.
        BsUtils.setOldColumnCodeAndValueFromRow(updateTsSchParams, eamTsSchRow, "org_code", "tss_code", "is_create_ts");
        updateTsSchParams.setString("is_create_ts", "y");
        masterDaoHelper.updateTable("eam_ts_sch", updateTsSchParams);
    }

    /**
     * 1.1 校验参数
     *
     * @param params
     */
    private DataRow checkStockTakeStartParams(DataRow params) {
        //判断传入参数必填且不能为空
        checkHelper.checkDataRow(params, new String[]{"org_code", "tss_code"}, 3L);
        // result becomes tsParams for the rest of submitRow.
        DataRow result = DataRowImpl.create();
        //校验盘点计划单
        DataRow eamTsSchRow = checkHelper.checkData("eam_ts_sch", params, 9L);

        //该盘点计划在盘点单中不能已存在
        DataRow eamTsHdRow = this.checkEamTsHdRow(eamTsSchRow);
        // A plan that already has an eam_ts_hd row for the same organisation and plan code fails
        // here with wms.msg.0065.
        BusinessAssertion.isNull(eamTsHdRow, messageHelper.getAsFormat("wms.msg.0065", params.getString("tss_code")));

        //校验传入盘点计划单的范围再次检查eam_ts_sch_rg若不存在就抛出异常
        String querySql = "select global_id,org_code, eam_model_src,eam_model_code, seq,store_code, storeloc_code, storerack_code, \n" +
                "storesub_code,eam_code, tss_code \n" +
                "from eam_ts_sch_rg where org_code =:org_code and tss_code =:tss_code";
        // The plan row itself supplies :org_code and :tss_code to the range query.
        DataTable eamTsSchRgData = masterDaoHelper.select(querySql, eamTsSchRow);
        if (eamTsSchRgData.isEmpty())
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0462", eamTsSchRow.getString("tss_code")));

        // The range table is attached to the plan row under eam_ts_sch_rg and also returned as
        // eam_ts_sch_rg_table, which dealEamTsDetails reads.
        eamTsSchRow.setObject("eam_ts_sch_rg", eamTsSchRgData);
        // Ranges saved earlier are checked again against other plans. Another plan may have gained
        // an open header with an overlapping range since this plan was saved, and any overlap
        // aborts before anything is written.
        for (DataRow rgRow : eamTsSchRgData.getRows()) {
            this.checkCurrentRowConflictWithOtherRow(rgRow);
        }

        result.setObject("eam_ts_sch_row", eamTsSchRow);
        result.setObject("eam_ts_sch_rg_table", eamTsSchRgData);
        return result;
    }

    /**
     * Insert checks dates and assigns tss_code from rule EAM_TSS_CODE. Update and delete look up a
     * stock-take header for the plan and refuse if one exists: with wms.msg.0065 on update, and on
     * delete with a reference message naming eam_ts_hd.
     */
    private void checkBeforeUpdateRowForEamTsSch(UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();

        if (isInsert) {
            this.checkTssDate(currentRow);

            DataRow params = new DataRowImpl();
            params.setString("org_code", currentRow.getString("org_code"));
            params.setString("dn_rule_code", "EAM_TSS_CODE");
            currentRow.setString("tss_code", bsService.createCode(params));

        }

        if (isUpdate || isDelete) {
            // getStringOrOld returns the submitted value or, when it is absent, the row's old
            // value, so the key is found even when a partial update leaves it out.
            String tssCode = DataRowUtils.getStringOrOld(currentRow, "tss_code");
            DataRow tssRow = DataRowImpl.create();
            tssRow.setString("tss_code", tssCode);
            tssRow.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            // The lookup is done once and shared by both branches below.
            DataRow eamTsHdRow = this.checkEamTsHdRow(tssRow);
            if (isUpdate) {
                this.checkTssDate(currentRow);
                BusinessAssertion.isNull(eamTsHdRow, messageHelper.getAsFormat("wms.msg.0065", tssCode));
            }

            if (isDelete) {
                String msg = this.checkHelper.getDeleteReferenceMsg(tssRow, "tss_code", "eam_ts_hd");
                BusinessAssertion.isNull(eamTsHdRow, msg);
            }
        }
    }

    /**
     * Merges submitted or old values for both dates, so a change to one is compared with the
     * stored value of the other. Both dates must pass the check with flag 5.
     */
    private void checkTssDate(DataRow dataRow) {
        DataRow checkRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, dataRow, "tss_bdate", "tss_edate");
        checkHelper.checkDateDataRow(checkRow, "tss_bdate", 5L);
        checkHelper.checkDateDataRow(checkRow, "tss_edate", 5L);

        // Each date actually submitted is compared with the other through flags 8196 and 4100,
        // which are passed unchanged to checkHelper.
        if (dataRow.exists("tss_bdate")) {
            checkHelper.checkDateDataRow(checkRow, "tss_bdate", 8196L, checkRow.getDate("tss_edate"));
        }

        if (dataRow.exists("tss_edate")) {
            checkHelper.checkDateDataRow(checkRow, "tss_edate", 4100L, checkRow.getDate("tss_bdate"));
        }
    }

    /**
     * Returns a header row of eam_ts_hd for the given org_code and tss_code; callers treat null as
     * meaning no header exists.
     */
    private DataRow checkEamTsHdRow(DataRow queryParams) {
        String querySql = "select tss_code from eam_ts_hd where org_code=:org_code and tss_code =:tss_code";
        return this.masterDaoHelper.selectOne(querySql, queryParams);
    }

    /**
     * Range rows saved through this path get the at-least-one and location checks only;
     * checkEamData, which also fills names, runs on import. Deletes of range rows are not checked
     * here.
     */
    private void checkBeforeUpdateRowForEamTsSchRg(UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        if (isInsert || isUpdate) {
            this.checkAtLeastOneNoEmpty(currentRow);
            this.checkBsStoreLocData(currentRow);
        }
    }

    /**
     * 必须录入一项
     *
     * @param dataRow
     */
    private void checkAtLeastOneNoEmpty(DataRow dataRow) {
        // The six range columns. Because new and old values are merged, clearing one column in an
        // update still counts the others kept from the stored row.
        String[] checkColumnArr = new String[]{"eam_model_code", "store_code", "storesub_code", "storerack_code", "storeloc_code", "eam_code"};
        DataRow checkRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, dataRow, checkColumnArr);
        boolean flag = BsUtils.checkOneColumnNotEmpty(checkRow, checkColumnArr);
        // The error lists the labels of all six columns, joined by the common.stopsign text.
        BusinessAssertion.isTrue(flag,
                messageHelper.getAsFormat("common.at.least.value.is.empty", this.getColumnsMsg(checkColumnArr)));
    }

    /**
     * Maps each column code to its label through messageHelper and joins them with the separator
     * text from common.stopsign.
     */
    private String getColumnsMsg(String[] columns) {
        List<String> list = new ArrayList<>();
        for (String key : columns) {
            list.add(messageHelper.getColumn(key));
        }
        return StringUtils.join(list, messageHelper.get("common.stopsign"));
    }

    /**
     * Only a range row that names a location is checked, and only when it also names a sub-store
     * or rack. Each adds its own flag bit to the base 9.
     */
    private void checkBsStoreLocData(DataRow dataRow) {
        if (dataRow.existsAndNotEmpty("storeloc_code")) {
            DataRow checkParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow, "org_code", "store_code", "storeloc_code", "storesub_code", "storerack_code");
            long bsStorelocCheckType = 9L;
            if (checkParams.existsAndNotEmpty("storesub_code")) {
                bsStorelocCheckType = bsStorelocCheckType | 0x800L;
            }
            if (checkParams.existsAndNotEmpty("storerack_code")) {
                bsStorelocCheckType = bsStorelocCheckType | 0x1000L;
            }

            // 仅在需要校验库区或堆栈归属时才查库位
            if (bsStorelocCheckType != 9L) {
                // With neither sub-store nor rack, the value stays 9 and no query runs, leaving
                // the location to the storeloc_code rule set in the constructor.
                checkHelper.checkData("bs_storeloc", checkParams, bsStorelocCheckType);
            }
        }
    }

    /**
     * 校验设备、模具、备件主信息
     *
     * @param currentRow
     */
    private void checkEamData(DataRow currentRow) {
        // Merged submitted or old values decide which checks run; eam_model_src selects the
        // device, mould or spare tables.
        DataRow checkParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow, "org_code", "eam_model_src", "eam_model_code", "eam_code", "store_code", "storeloc_code");
        int eamModelSrc = checkParams.getInt("eam_model_src");
        DataRow eamParams = DataRowImpl.create();
        eamParams.setString("org_code", checkParams.getString("org_code"));
        // eamParams is shared by the model and asset checks, so when both codes are given, the
        // asset lookup also carries the model code key set just before.
        if (eamModelSrc == 1) {
            if (checkParams.existsAndNotEmpty("eam_model_code")) {
                eamParams.setString("dmd_code", checkParams.getString("eam_model_code"));
                DataRow mdRow = checkHelper.checkData("bs_dev_md", eamParams, 9L);//设备型号是否存在
                currentRow.setObject("eam_model_name", mdRow.getObject("dmd_name"));
            }

            if (checkParams.existsAndNotEmpty("eam_code")) {
                eamParams.setString("dev_code", checkParams.getString("eam_code"));
                // The asset check starts at flag 9 and ORs in one bit each for a given model,
                // store and location, adding each matching code to eamParams before the lookup.
                // The device bits differ from those used for moulds and spares.
                long checkType = 9L;
                //存在型号
                if (checkParams.existsAndNotEmpty("eam_model_code")) {
                    checkType = checkType | 0x4000000000000L;
                }
                //存在仓库
                if (checkParams.existsAndNotEmpty("store_code")) {
                    eamParams.setString("store_code", checkParams.getString("store_code"));
                    checkType = checkType | 0x8000000000000L;
                }
                //存在库位
                if (checkParams.existsAndNotEmpty("storeloc_code")) {
                    eamParams.setString("storeloc_code", checkParams.getString("storeloc_code"));
                    checkType = checkType | 0x10000000000000L;
                }
                DataRow eamRow = checkHelper.checkData("bs_dev", eamParams, checkType);//设备主信息是否存在
                // The names found are written onto the imported row itself, not onto checkParams.
                currentRow.setObject("eam_name", eamRow.getObject("dev_name"));

            }

        } else if (eamModelSrc == 2) {
            if (checkParams.existsAndNotEmpty("eam_model_code")) {
                eamParams.setString("mmd_code", checkParams.getString("eam_model_code"));
                DataRow mdRow = checkHelper.checkData("bs_mtool_md", eamParams, 9L);//模具型号是否存在
                currentRow.setObject("eam_model_name", mdRow.getObject("mmd_name"));
            }

            if (checkParams.existsAndNotEmpty("eam_code")) {
                eamParams.setString("mtool_code", checkParams.getString("eam_code"));
                // Moulds use bs_mtool_md and bs_mtool with the same flag pattern as spare parts
                // below, and write mmd_name and mtool_name back.
                long checkType = 9L;
                //存在型号
                if (checkParams.existsAndNotEmpty("eam_model_code")) {
                    checkType = checkType | 0x8000L;
                }
                //存在仓库
                if (checkParams.existsAndNotEmpty("store_code")) {
                    eamParams.setString("store_code", checkParams.getString("store_code"));
                    checkType = checkType | 0x10000L;
                }
                //存在库位
                if (checkParams.existsAndNotEmpty("storeloc_code")) {
                    eamParams.setString("storeloc_code", checkParams.getString("storeloc_code"));
                    checkType = checkType | 0x20000L;
                }
                DataRow eamRow = checkHelper.checkData("bs_mtool", eamParams, checkType);//模具主信息是否存在
                currentRow.setObject("eam_name", eamRow.getObject("mtool_name"));
            }

        } else if (eamModelSrc == 3) {
            // Spare parts use bs_spare_md and bs_spare. When eam_model_src is none of 1, 2 or 3,
            // no model or asset check runs.
            if (checkParams.existsAndNotEmpty("eam_model_code")) {
                eamParams.setString("smd_code", checkParams.getString("eam_model_code"));
                DataRow mdRow = checkHelper.checkData("bs_spare_md", eamParams, 9L);//备件型号是否存在
                currentRow.setObject("eam_model_name", mdRow.getObject("smd_name"));

            }

            if (checkParams.existsAndNotEmpty("eam_code")) {
                eamParams.setString("spare_code", checkParams.getString("eam_code"));
                long checkType = 9L;
                //存在型号
                if (checkParams.existsAndNotEmpty("eam_model_code")) {
                    checkType = checkType | 0x8000L;
                }
                //存在仓库
                if (checkParams.existsAndNotEmpty("store_code")) {
                    eamParams.setString("store_code", checkParams.getString("store_code"));
                    checkType = checkType | 0x10000L;
                }
                //存在库位
                if (checkParams.existsAndNotEmpty("storeloc_code")) {
                    eamParams.setString("storeloc_code", checkParams.getString("storeloc_code"));
                    checkType = checkType | 0x20000L;
                }
                DataRow eamRow = checkHelper.checkData("bs_spare", eamParams, checkType);//备件主信息是否存在
                currentRow.setObject("eam_name", eamRow.getObject("spare_name"));
            }

        }
    }

    /**
     * Reads the _update_type_ marker on a row; rows marked delete, or not marked at all, return
     * false.
     */
    private boolean isInsertOrUpdate(DataRow currentRow) {
        String updateType = currentRow.getString("_update_type_");
        return "insert".equals(updateType) || "update".equals(updateType);
    }

    /**
     * 1) 范围数据:设备型号编码,模具型号编码,备件型号编码,设备编码,模具编码,备件编码,仓库,库位,堆栈,库区组合 在盘点计划中是否存在重复记录
     *
     * @param dataRow
     */
    private void checkCurrentRowDuplicate(DataRow dataRow) {

        // Merges submitted or old values of the key and range columns, so the comparison uses the
        // row as it will stand.
        DataRow checkParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow, "org_code", "tss_code", "seq", "eam_model_code", "store_code", "storesub_code", "storerack_code", "storeloc_code", "eam_model_src", "eam_code");

        // Builds an exact-match query: each filled column must be equal and each empty one must be
        // null in another row of the plan, excluding the row's own seq. Example: a row with source
        // 1 and store S1 only duplicates another source-1 row with store S1 and all else null, but
        // not one that also names a location.
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select org_code, eam_model_code, seq,store_code, storeloc_code, storerack_code, storesub_code, \n");
        querySql.append(" eam_model_src, tss_code \n");
        querySql.append(" from eam_ts_sch_rg where org_code=:org_code and tss_code =:tss_code and seq <>:seq \n");

        // Collects the filled columns so the error message names only those.
        List<String> notEmptyColumnList = new ArrayList<>();
        if (checkParams.existsAndNotEmpty("eam_model_src")) {
            querySql.append(" and eam_model_src=:eam_model_src ");
            notEmptyColumnList.add("eam_model_src");
        } else {
            querySql.append(" and eam_model_src is null ");
        }

        if (checkParams.existsAndNotEmpty("eam_model_code")) {
            querySql.append(" and eam_model_code=:eam_model_code ");
            notEmptyColumnList.add("eam_model_code");
        } else {
            querySql.append(" and eam_model_code is null ");
        }

        if (checkParams.existsAndNotEmpty("store_code")) {
            querySql.append(" and store_code=:store_code ");
            notEmptyColumnList.add("store_code");
        } else {
            querySql.append(" and store_code is null  ");
        }

        if (checkParams.existsAndNotEmpty("storesub_code")) {
            querySql.append(" and storesub_code=:storesub_code ");
            notEmptyColumnList.add("storesub_code");
        } else {
            querySql.append(" and storesub_code is null ");
        }

        if (checkParams.existsAndNotEmpty("storerack_code")) {
            querySql.append(" and storerack_code=:storerack_code ");
            notEmptyColumnList.add("storerack_code");
        } else {
            querySql.append(" and storerack_code is null  ");
        }

        if (checkParams.existsAndNotEmpty("storeloc_code")) {
            querySql.append(" and storeloc_code=:storeloc_code ");
            notEmptyColumnList.add("storeloc_code");
        } else {
            querySql.append(" and storeloc_code is null ");
        }

        if (checkParams.existsAndNotEmpty("eam_code")) {
            querySql.append(" and eam_code=:eam_code ");
            notEmptyColumnList.add("eam_code");
        } else {
            querySql.append(" and eam_code is null ");
        }

        // Any matching row throws with checkHelper's column-exists message built from the filled
        // columns and their values.
        if (this.masterDaoHelper.hasData(querySql.toString(), checkParams)) {
            String[] columnArr = notEmptyColumnList.toArray(new String[0]);
            throw new BusinessException(checkHelper.getColumnExistsMsg(checkParams, columnArr));
        }
    }

    /**
     * 2) 范围数据:设备型号编码,模具型号编码,备件型号编码,设备编码,模具编码,备件编码,仓库,库位,堆栈,库区组合 在盘点计划中是否存在冲突记录
     *
     * @param dataRow
     */
    private void checkCurrentRowConflict(DataRow dataRow) {
        // Only the key is taken, because the range values are read back from the table by seq;
        // this is why the check runs in afterUpdate.
        DataRow checkParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow, "org_code", "tss_code", "seq");
        // Two range rows of one plan conflict when, in every column including eam_model_src,
        // either side is null or both are equal, so an empty column acts as a wildcard. Example:
        // {store S1} and {store S1, location L2} conflict, while {store S2} conflicts with
        // neither. Exact duplicates also match, but checkCurrentRowDuplicate runs first and
        // reports them with its own message.
        String quertSql = "with tmp_src_rg as ( \n" +
                "select seq,eam_model_src,eam_model_code ,store_code ,storesub_code ,storerack_code ,storeloc_code,eam_code  \n" +
                "from eam_ts_sch_rg \n" +
                "where tss_code =:tss_code and org_code =:org_code and seq =:seq ) \n" +
                "select seq,eam_model_src,eam_model_code , store_code, storesub_code, storerack_code, storeloc_code,eam_code \n" +
                "from eam_ts_sch_rg a where tss_code =:tss_code and org_code =:org_code \n" +
                "and seq <>:seq \n" +
                "and exists( select 1 from tmp_src_rg x \n" +
                "where 1=1 and 1=case when a.eam_model_src is null or x.eam_model_src is null \n" +
                "or a.eam_model_src = x.eam_model_src  then 1 else 0 end  \n" +
                "and 1=case when a.eam_model_code is null or x.eam_model_code is null \n" +
                "or a.eam_model_code = x.eam_model_code  then 1 else 0 end  \n" +
                "and 1 = case when a.store_code is null or x.store_code is null \n" +
                "or a.store_code = x.store_code  then 1 else 0 end \n" +
                "and 1 = case when a.storesub_code is null or x.storesub_code is null \n" +
                "or a.storesub_code = x.storesub_code then 1 else 0 end \n" +
                "and 1 = case when a.storerack_code is null or x.storerack_code is null \n" +
                "or a.storerack_code = x.storerack_code then 1 else 0 end \n" +
                "and 1 = case when a.storeloc_code is null or x.storeloc_code is null \n" +
                "or a.storeloc_code = x.storeloc_code then 1 else 0 end \n" +
                "and 1 = case when a.eam_code is null or x.eam_code is null \n" +
                "or a.eam_code = x.eam_code then 1 else 0 end \n" +
                ") order by global_id ";
        // Ordering by global_id reports the first conflicting row; wms.msg.0069 names the current
        // seq and the other seq.
        DataRow resultRow = masterDaoHelper.selectOne(quertSql, checkParams);
        if (resultRow != null) {
            String currentSeq = checkHelper.getColumnNameAndValue(checkParams, "seq");
            String otherSeq = checkHelper.getColumnNameAndValue(resultRow, "seq");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0069", currentSeq, otherSeq));
        }
    }

    /**
     * 3) 范围数据:当前传入[当前行]:设备型号编码,模具型号编码,备件型号编码,设备编码,模具编码, 备件编码,仓库,库位,堆栈,库区组合 在[所有其他盘点范围]是否存在冲突记录
     * 且其他盘点范围状态为除完成状态以为的其他状态
     *
     * @param dataRow
     */
    private void checkCurrentRowConflictWithOtherRow(DataRow dataRow) {
        // Reads the current range row back by org_code, tss_code and seq, so that row must already
        // be stored; afterUpdate and checkStockTakeStartParams call it at such points.
        DataRow checkParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow, "org_code", "tss_code", "seq");
        // Compares with range rows of other plans in the same organisation that have an eam_ts_hd
        // row with ts_stat other than 4; plans without a header are ignored. eam_model_src must be
        // equal, and a null on either side gives no match, while the other six columns treat null
        // as a wildcard. Example: device range {store S1} clashes with another plan's device range
        // {store S1, location L2}, but not with a mould range.
        String quertSql = "with tmp_src_rg as (\n" +
                "select eam_model_src,eam_model_code ,eam_code,store_code ,storesub_code ,storerack_code ,storeloc_code  from eam_ts_sch_rg \n" +
                "where tss_code = :tss_code\n" +
                "  and org_code =:org_code\n" +
                "  and seq =:seq)\n" +
                "select * \n" +
                "from eam_ts_sch_rg a\n" +
                "where tss_code <> :tss_code\n" +
                "  and org_code =:org_code\n" +
                "  and exists(select 1 from eam_ts_hd x where a.org_code=x.org_code and a.tss_code=x.tss_code and x.ts_stat<>4)\n" +
                "  and exists(\n" +
                "    select 1 from tmp_src_rg x\n" +
                "where 1=case when a.eam_model_src =x.eam_model_src  then 1 else 0 end\n" +
                "and 1=case when a.eam_model_code  is null or x.eam_model_code is null  or a.eam_model_code =x.eam_model_code  then 1 else 0 end  \n" +
                "      and 1=case when a.store_code  is null or x.store_code is null  or a.store_code =x.store_code  then 1 else 0 end \n" +
                "      and 1=case when a.storesub_code  is null or x.storesub_code is null  or a.storesub_code =x.storesub_code  then 1 else 0 end \n" +
                "      and 1=case when a.storerack_code  is null or x.storerack_code is null or a.storerack_code =x.storerack_code  then 1 else 0 end \n" +
                "      and 1=case when a.storeloc_code  is null or x.storeloc_code is null or a.storeloc_code =x.storeloc_code  then 1 else 0 end \n" +
                "      and 1=case when a.eam_code  is null or x.eam_code is null or a.eam_code =x.eam_code  then 1 else 0 end \n" +
                "       )";
        DataRow resultRow = masterDaoHelper.selectOne(quertSql, checkParams);
        if (resultRow != null) {
            String currentSchemeSeq = checkHelper.getColumnNameAndValue(checkParams, "seq");
            String otherSchemeSeq = checkHelper.getColumnNameAndValue(resultRow, "seq");
            // wms.msg.0070 names this row's seq, the other plan's tss_code and that plan's seq.
            String otherSchemeTssCode = resultRow.getString("tss_code");
            String errorMessage = messageHelper.getAsFormat("wms.msg.0070", currentSchemeSeq, otherSchemeTssCode, otherSchemeSeq);
            throw new BusinessException(errorMessage);
        }
    }
}
