/*
 * Serves production batch storage confirmations, which are wms_store_cfm_hd headers with scfm_type
 * 2, together with their wms_store_cfm_dt detail rows. The detail rows are split across three
 * sub-models by qlty_stat 2, 3 and 1. Before a select, lpn_scfm_code and store_code filters become
 * exists subqueries over the detail rows, and a default order is applied. Before a detail row is
 * updated, resetCfmTab loads the header and details, lpn_qty is recomputed from the qcdeal_qty
 * change, and bonded status is checked; then only store_code and remark are written directly. Two
 * POST endpoints summarise one confirmation's details and batch-audit many confirmations through
 * WmsScfmCommonService, and confirmRow reuses that audit pair.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsScfmCommonService;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsStoreCfmHdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Master model over wms_store_cfm_hd with three detail sub-models. It implements ConfirmOperation
 * through confirmRow, which runs the same check-then-save audit pair as batchAudit.
 */
@DataModel(value = "wms/wmsProdBatchStorageManage")
public class WmsProdBatchStorageManageModel extends MasterDataModel implements ConfirmOperation {

    /**
     * Supplies the organisation parameter that lets disBeWmsstoreCfmDtRowBonded skip the bonded
     * check.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private WmsStoreCfmHdService wmsStoreCfmHdService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Shared audit logic: checkByAuditOne builds the save parameters and saveByAuditOne applies
     * them. batchAudit and confirmRow both call them in that order.
     */
    @Autowired
    private WmsScfmCommonService wmsScfmCommonService;

    public WmsProdBatchStorageManageModel() {
        // This model code is what beforeUpdateRow compares against to tell master-row updates
        // apart from detail-row updates.
        this.setModelCode("wms_prod_batch_storage");
        this.setTableName("wms_store_cfm_hd");
        StringBuilder baseSelectSqlSb = new StringBuilder();
        // The whole header query is wrapped as a derived table named wms_store_cfm_hd, so filters
        // and ordering can use the joined columns (mo_code, cust_name, phase_type and so on) as if
        // they were plain header columns.
        baseSelectSqlSb.append("select * from (");

        // master
        baseSelectSqlSb.append("\n" +
                "with tmp_hd as (\n" +
                "select wms_store_cfm_hd.*,w.rosrc_type,w.ro_type_code,t.ro_type_name\n" +
                "from wms_store_cfm_hd\n" +
                "left join wms_ro_hd w on w.org_code = wms_store_cfm_hd.org_code and w.ro_code = wms_store_cfm_hd.ro_code \n" +
                "left join wms_ro_type t on t.org_code = w.org_code and t.ro_type_code = w.ro_type_code \n" +
                "where wms_store_cfm_hd.scfm_type=2 ),\n" +
                "tmp_mo as (\n" +
                "  select a.org_code,a.scfm_code, max(c.mo_code)  mo_code\n" +
                "  from wms_store_cfm_dt a \n" +
                "  inner join tmp_hd b on a.org_code=b.org_code and a.scfm_code=b.scfm_code\n" +
                "  left join wms_ro_mtrl_dt c on a.org_code=c.org_code and b.ro_code=c.ro_code and a.seq=c.seq  \n" +
                "  group by a.org_code,a.scfm_code )\n" +
                "select a.*,c.mo_code,c.erp_mo,a.mtrl_code as prod_code, \n" +
                " d.mtrl_ptype,d.mtype_code,bt.mtype_name, \n" +
                "d.prod_name,d.prod_model,d.prod_desc,e.cust_code,e.cust_name,\n" +
                "iu1.user_name as scfm_stat_by_name,iu2.user_name as scfm_by_name,org.org_name,\n" +
                "vi_updated_name.updated_name,vi_wms_mtrl.is_bonded,vi_created_name.created_name\n" +
                ",bp.phase_type \n" +
                "from tmp_hd a \n" +
                "  left join tmp_mo b on a.org_code=b.org_code and a.scfm_code=b.scfm_code\n" +
                "  left join bs_mo c on c.org_code=b.org_code and c.mo_code=b.mo_code\n" +
                "  left join vi_bs_prod d on a.org_code=d.org_code and a.mtrl_code=d.prod_code\n" +
                "  left join bs_phase bp on d.org_code = bp.org_code and d.phase_code = bp.phase_code\n" +
                "  left join bs_mtrl_type bt on d.org_code=bt.org_code and d.mtype_code=bt.mtype_code \n" +
                "  left join bs_cust e on c.cust_code=e.cust_code\n" +
                "  left join ims_user iu1 on iu1.user_code = a.scfm_stat_by\n" +
                "  left join ims_user iu2 on iu2.user_code = a.scfm_by\n" +
                "  left join ims_org org on org.org_code = a.org_code\n" +
                "  left join vi_wms_mtrl on a.org_code = vi_wms_mtrl.org_code and a.mtrl_code = vi_wms_mtrl.mtrl_code\n" +
                "  left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "  left join vi_created_name on a.created_by =vi_created_name.user_code\n" +
                "  ) wms_store_cfm_hd where 1=1 \n" +
                " $@and exists (select 1 from wms_store_cfm_dt x where x.org_code=wms_store_cfm_hd.org_code \n" +
                "and x.scfm_code=wms_store_cfm_hd.scfm_code $[x.ext_lpn=ext_lpn])# \n ");
        this.setBaseSelectSql(baseSelectSqlSb.toString());
        // Registers a verification rule tying org_code to ims_org, with flags built by
        // CoreUtils.bitOr.
        UpdateRelationVerificationRule orgCodeVerificationRule = new UpdateRelationVerificationRule("org_code",
                "ims_org", CoreUtils.bitOr(9L));
        this.addVerificationRule(orgCodeVerificationRule);

        // Sub-model for detail rows with qlty_stat 2; its query is bound to the header's org_code
        // and scfm_code.
        SubDataModel goodWmsStoreCfmDt = new SubDataModel("good_wms_store_cfm_dt");

        // Grouping by every selected column except mo_code collapses duplicate rows that the
        // wms_ro_mtrl_dt join can produce for one detail. max(mo_code) then picks one order per
        // detail. The three sub-model queries differ only in the qlty_stat value.
        goodWmsStoreCfmDt.setBaseSelectSql(
                " select * from (select  max(c.mo_code)  mo_code ,wms_store_cfm_dt.created_date,bm.erp_mo,\n" +
                        "wms_store_cfm_dt.lpn,wms_store_cfm_dt.lpn_qty,\n" +
                        " wms_store_cfm_dt.qlty_stat,wms_store_cfm_dt.qc_scfm_stat,wms_store_cfm_dt.ext_lpn,\n" +
                        "wms_store_cfm_dt.store_code,\n" +
                        " wms_store_cfm_dt.scsrc_lpn,wms_store_cfm_dt.updated_by,vi_updated_name.updated_name,wms_store_cfm_dt.updated_date,wms_store_cfm_dt.scfm_id,wms_store_cfm_dt.global_id,bs.store_name\n" +
                        ",wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno,vi_created_name.created_name,wms_store_cfm_dt.created_by,wms_store_cfm_dt.remark\n" +
                        " from wms_store_cfm_dt\n" +
                        " left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code and bs.store_code = wms_store_cfm_dt.store_code\n" +
                        " left join vi_updated_name on wms_store_cfm_dt.updated_by=vi_updated_name.user_code\n" +
                        "left join vi_created_name on wms_store_cfm_dt.created_by=vi_created_name.user_code\n" +
                        " left join wms_store_cfm_hd hd on hd.org_code = wms_store_cfm_dt.org_code and hd.scfm_code = wms_store_cfm_dt.scfm_code\n" +
                        " left join wms_ro_mtrl_dt c on c.org_code = hd.org_code and c.ro_code = hd.ro_code and c.seq = wms_store_cfm_dt.seq\n" +
                        " left join bs_mo bm on bm.org_code = c.org_code and bm.mo_code = c.mo_code\n" +
                        " left join wms_store_cfm_dt_mas on wms_store_cfm_dt.scfm_id=wms_store_cfm_dt_mas.scfm_id where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code = :scfm_code and qlty_stat = 2 \n" +
                        "  group by bm.erp_mo,wms_store_cfm_dt.lpn,wms_store_cfm_dt.lpn_qty,\n" +
                        " wms_store_cfm_dt.qlty_stat,wms_store_cfm_dt.qc_scfm_stat,wms_store_cfm_dt.ext_lpn,\n" +
                        "wms_store_cfm_dt.store_code,wms_store_cfm_dt.created_date,\n" +
                        " wms_store_cfm_dt.scsrc_lpn,wms_store_cfm_dt.updated_by,vi_created_name.created_name,vi_updated_name.updated_name,wms_store_cfm_dt.updated_date,wms_store_cfm_dt.scfm_id,wms_store_cfm_dt.global_id,bs.store_name,wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno,wms_store_cfm_dt.created_by,wms_store_cfm_dt.remark\n" +
                        " )wms_store_cfm_dt where 1=1 ");
        goodWmsStoreCfmDt.setTableName("wms_store_cfm_dt");
        // Detail rows are matched for update by lpn plus scfm_id.
        goodWmsStoreCfmDt.setUpdateWhereColumns("lpn", "scfm_id");

        this.add(goodWmsStoreCfmDt);

        // Sub-model for detail rows with qlty_stat 3.
        SubDataModel notGoodWmsStoreCfmDt = new SubDataModel("not_good_wms_store_cfm_dt");

        notGoodWmsStoreCfmDt.setBaseSelectSql(
                " select * from (select  max(c.mo_code)  mo_code ,wms_store_cfm_dt.created_date,bm.erp_mo,wms_store_cfm_dt.lpn,wms_store_cfm_dt.lpn_qty,\n" +
                        " wms_store_cfm_dt.qlty_stat,wms_store_cfm_dt.qc_scfm_stat,wms_store_cfm_dt.ext_lpn,\n" +
                        "wms_store_cfm_dt.store_code,\n" +
                        " wms_store_cfm_dt.scsrc_lpn,wms_store_cfm_dt.updated_by,vi_updated_name.updated_name,wms_store_cfm_dt.updated_date,wms_store_cfm_dt.scfm_id,wms_store_cfm_dt.global_id,bs.store_name\n" +
                        ",wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno,vi_created_name.created_name,wms_store_cfm_dt.created_by,wms_store_cfm_dt.remark\n" +
                        " from wms_store_cfm_dt\n" +
                        " left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code and bs.store_code = wms_store_cfm_dt.store_code\n" +
                        " left join vi_updated_name on wms_store_cfm_dt.updated_by=vi_updated_name.user_code\n" +
                        "left join vi_created_name on wms_store_cfm_dt.created_by=vi_created_name.user_code\n" +
                        " left join wms_store_cfm_hd hd on hd.org_code = wms_store_cfm_dt.org_code and hd.scfm_code = wms_store_cfm_dt.scfm_code\n" +
                        " left join wms_ro_mtrl_dt c on c.org_code = hd.org_code and c.ro_code = hd.ro_code and c.seq = wms_store_cfm_dt.seq\n" +
                        " left join bs_mo bm on bm.org_code = c.org_code and bm.mo_code = c.mo_code\n" +
                        " left join wms_store_cfm_dt_mas on wms_store_cfm_dt.scfm_id=wms_store_cfm_dt_mas.scfm_id where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code = :scfm_code and qlty_stat = 3 \n" +
                        "  group by bm.erp_mo,wms_store_cfm_dt.lpn,wms_store_cfm_dt.lpn_qty,\n" +
                        " wms_store_cfm_dt.qlty_stat,wms_store_cfm_dt.qc_scfm_stat,wms_store_cfm_dt.ext_lpn,\n" +
                        "wms_store_cfm_dt.store_code,wms_store_cfm_dt.created_date,\n" +
                        " wms_store_cfm_dt.scsrc_lpn,wms_store_cfm_dt.updated_by,vi_created_name.created_name,vi_updated_name.updated_name,wms_store_cfm_dt.updated_date,wms_store_cfm_dt.scfm_id,wms_store_cfm_dt.global_id,bs.store_name,wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno,wms_store_cfm_dt.created_by,wms_store_cfm_dt.remark\n" +
                        " )wms_store_cfm_dt where 1=1 ");
        notGoodWmsStoreCfmDt.setTableName("wms_store_cfm_dt");
        notGoodWmsStoreCfmDt.setUpdateWhereColumns("lpn", "scfm_id");
        this.add(notGoodWmsStoreCfmDt);
        // Sub-model for detail rows with qlty_stat 1.
        SubDataModel unWmsStoreCfmDt = new SubDataModel("un_wms_store_cfm_dt");
        unWmsStoreCfmDt.setBaseSelectSql(
                "select * from (select  max(c.mo_code)  mo_code ,wms_store_cfm_dt.created_date,bm.erp_mo,wms_store_cfm_dt.lpn,wms_store_cfm_dt.lpn_qty,\n" +
                        " wms_store_cfm_dt.qlty_stat,wms_store_cfm_dt.qc_scfm_stat,wms_store_cfm_dt.ext_lpn,\n" +
                        "wms_store_cfm_dt.store_code,\n" +
                        " wms_store_cfm_dt.scsrc_lpn,wms_store_cfm_dt.updated_by,vi_updated_name.updated_name,wms_store_cfm_dt.updated_date,wms_store_cfm_dt.scfm_id,wms_store_cfm_dt.global_id,bs.store_name\n" +
                        ",wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno,vi_created_name.created_name,wms_store_cfm_dt.created_by,wms_store_cfm_dt.remark\n" +
                        " from wms_store_cfm_dt\n" +
                        " left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code and bs.store_code = wms_store_cfm_dt.store_code\n" +
                        " left join vi_updated_name on wms_store_cfm_dt.updated_by=vi_updated_name.user_code\n" +
                        "left join vi_created_name on wms_store_cfm_dt.created_by=vi_created_name.user_code\n" +
                        " left join wms_store_cfm_hd hd on hd.org_code = wms_store_cfm_dt.org_code and hd.scfm_code = wms_store_cfm_dt.scfm_code\n" +
                        " left join wms_ro_mtrl_dt c on c.org_code = hd.org_code and c.ro_code = hd.ro_code and c.seq = wms_store_cfm_dt.seq\n" +
                        " left join bs_mo bm on bm.org_code = c.org_code and bm.mo_code = c.mo_code\n" +
                        " left join wms_store_cfm_dt_mas on wms_store_cfm_dt.scfm_id=wms_store_cfm_dt_mas.scfm_id where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code = :scfm_code and qlty_stat = 1 \n" +
                        "  group by bm.erp_mo,wms_store_cfm_dt.lpn,wms_store_cfm_dt.lpn_qty,\n" +
                        " wms_store_cfm_dt.qlty_stat,wms_store_cfm_dt.qc_scfm_stat,wms_store_cfm_dt.ext_lpn,\n" +
                        "wms_store_cfm_dt.store_code,wms_store_cfm_dt.created_date,\n" +
                        " wms_store_cfm_dt.scsrc_lpn,wms_store_cfm_dt.updated_by,vi_created_name.created_name,vi_updated_name.updated_name,wms_store_cfm_dt.updated_date,wms_store_cfm_dt.scfm_id,wms_store_cfm_dt.global_id,bs.store_name,wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno,wms_store_cfm_dt.created_by,wms_store_cfm_dt.remark\n" +
                        " )wms_store_cfm_dt where 1=1 ");
        unWmsStoreCfmDt.setTableName("wms_store_cfm_dt");
        // This sets the master model's update key (org_code, scfm_class, scfm_code), even though
        // it sits among the sub-model setup; the next line sets the detail key.
        this.setUpdateWhereColumns("org_code,scfm_class,scfm_code");
        unWmsStoreCfmDt.setUpdateWhereColumns("lpn", "scfm_id");
        this.add(unWmsStoreCfmDt);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Both rewrites must run before the framework builds its where clause, because they
        // replace the condition's operator and value with raw SQL.
        this.checkLpnScfmCode(selectParams, fixedParams);
        this.checkStoreScfmCode(selectParams, fixedParams);
        // Applies the default order only when the caller gave none: urgent and QC-confirmation
        // rows first, newest updates next, then global_id as a tie breaker.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("is_urgent desc,is_qc_scfm desc,updated_date desc,global_id ");
        }
    }

    /**
     * Rewrites a store_code filter on the header list into an exists test over the detail rows, so
     * a header matches when any of its details is in that store. Only one condition is taken from
     * the collection. The filter value moves into fixedParams as the bound parameter :store_code.
     */
    private void checkStoreScfmCode(SelectParams selectParams, DataRow fixedParams) {
        Collection<ConditionDto> aList = selectParams.getConditionDto("store_code");
        if (aList.isEmpty()) {
            return;
        }
        //自定义参数
        ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
        // Marks the condition as custom with the flag n before its operator is swapped to sql on
        // the last line.
        conditionDto.getCondition().setCustom("n");
        DataRow params = new DataRowImpl();
        params.setObject("store_code", conditionDto.getCondition().getValue());
        fixedParams.setObject("store_code", params.getObject("store_code"));

        // 按操作符拼接表身仓库条件
        String sql = "";
        if (conditionDto.getCondition().getOperator().equals("eq")) {
            sql = "and x.store_code=:store_code";
        }
        if (conditionDto.getCondition().getOperator().equals("ne")) {
            sql = "and x.store_code <> :store_code";
        }
        if (conditionDto.getCondition().getOperator().equals("lk")) {
            // For lk the bound value is wrapped in wildcards; for example, A01 becomes %A01% and
            // matches A01-2 or XA01.
            fixedParams.setObject("store_code", "%" + params.getString("store_code") + "%");
            sql = "and x.store_code like :store_code";
        }
        if (conditionDto.getCondition().getOperator().equals("in")) {
            // For in the value is expected to be a List and is bound directly, so the framework
            // expands :store_code into the list.
            List<String> values = (List<String>) conditionDto.getCondition().getValue();
            fixedParams.setObject("store_code", values);
            sql = "and x.store_code in (:store_code)";
        }
        // The subquery correlates through the alias xx on org_code and scfm_code.
        conditionDto.getCondition().setValue(" exists(select 1 from wms_store_cfm_dt x where xx.org_code = x.org_code \n" +
                "and xx.scfm_code = x.scfm_code " + sql + ")");
        conditionDto.getCondition().setOperator("sql");

    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // 子表更新前校验
        if ("good_wms_store_cfm_dt".equals(event.getModel().getModelCode())) {
            this.disBeGoodWmsstoreCfmDtRow(event);
        }

        if ("not_good_wms_store_cfm_dt".equals(event.getModel().getModelCode())) {
            this.disBeNotGoodWmsstoreCfmDtRow(event);
        }

        if ("un_wms_store_cfm_dt".equals(event.getModel().getModelCode())) {
            this.disBeUnWmsstoreCfmDtRow(event);
        }

        //表体更新
        if (!"wms_prod_batch_storage".equals(event.getModel().getModelCode())) {
            DataRow currentRow = event.getCurrentRow();
            DataRow in = new DataRowImpl();
            if (currentRow.existsAndNotEmpty("store_code") || currentRow.existsAndNotEmpty("remark")) {
                // Prefers the current scfm_id and falls back to old_scfm_id when the current one
                // is missing or empty; the value is passed as old_scfm_id to identify the row.
                if (currentRow.notExistsOrIsEmpty("scfm_id")) {
                    in.setObject("old_scfm_id", currentRow.getObject("old_scfm_id"));
                } else {
                    in.setObject("old_scfm_id", currentRow.getObject("scfm_id"));
                }
                // Each changed column is passed together with its old_ value, so the update row
                // carries both the before and after values of store_code and remark.
                if (currentRow.existsAndNotEmpty("store_code")) {
                    in.setObject("old_store_code", currentRow.getObject("old_store_code"));
                    in.setObject("store_code", currentRow.getObject("store_code"));
                }
                if (currentRow.existsAndNotEmpty("remark")) {
                    in.setObject("old_remark", currentRow.getObject("old_remark"));
                    in.setObject("remark", currentRow.getObject("remark"));
                }
                // The update row holds only scfm_id, store_code and remark keys. An lpn_qty set on
                // the current row by the qcdeal step is not part of this write.
                masterDaoHelper.updateTable("wms_store_cfm_dt", in);
            }

            // Every detail event is marked applied, including events where neither store_code nor
            // remark was set and nothing was written.
            event.setApplied(true);
        }
    }

    @ResponseBody
    @RequestMapping(value = "/queryCfmStoreCode", method = RequestMethod.POST)
    public DataRow queryCfmStoreCode(@RequestBody final Params params) {
        DataRow result = new DataRowImpl();
        this.checkIsScfmParams(params);

        this.masterDisposeStoreDt(params, result);

        return result;
    }

    /**
     * 批量审核
     *
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/batchAudit", method = RequestMethod.POST)
    public DataRow batchAudit(@RequestBody final DataTable dataTables) {
        DataRow in = new DataRowImpl();
        in.setObject("check_table", dataTables);

        DataRow dataRow = this.saveByAudit(in);

        return dataRow;
    }

    /**
     * Returns null for a null or empty table. Otherwise every row's org_code and scfm_code are
     * checked before any row is audited, so one bad key rejects the whole batch up front.
     */
    private DataRow saveByAudit(DataRow params) {
        DataTable dataTable = params.getObject("check_table", DataTable.class);
        if (dataTable == null || dataTable.isEmpty()) {
            return null;
        }
        dataTable.forEach(row -> {
            checkHelper.checkParams(row, "org_code", 3L);
            checkHelper.checkParams(row, "scfm_code", 3L);
        });
        return this.saveByAuditForTransactionalRequiresNew(params);
    }

    /**
     * Audits each row independently: a failure in one row is caught and counted and does not stop
     * the others. Counters live in resultRow rather than local ints because the lambda cannot
     * reassign local variables.
     */
    private DataRow saveByAuditForTransactionalRequiresNew(DataRow params) {
        DataRow result = DataRowImpl.create();
        DataTable dataTable = params.getObject("check_table", DataTable.class);
        DataRow resultRow = DataRowImpl.create();

        resultRow.setInt("ok_num", 0);
        resultRow.setInt("ng_num", 0);

        List<String> errorList = new ArrayList<>();

        dataTable.forEach(row -> {
            try {
                // checkByAuditOne must run before saveByAuditOne, because it produces the
                // saveParams that the save consumes.
                DataRow saveParams = wmsScfmCommonService.checkByAuditOne(row);
                wmsScfmCommonService.saveByAuditOne(saveParams);
                resultRow.setInt("ok_num", resultRow.getInt("ok_num") + 1);
            } catch (Exception e) {
                resultRow.setInt("ng_num", resultRow.getInt("ng_num") + 1);
                // Keeps at most the first three error messages, so the message length stays
                // bounded however many rows fail.
                if (errorList.size() < 3) {
                    errorList.add(e.getMessage());
                }
            }
        });

        StringBuilder sBuilder = new StringBuilder();
        if (errorList.size() > 0) {

            errorList.forEach(errorMsg -> {
                if (sBuilder.length() > 0) {
                    sBuilder.append("\n");
                }
                sBuilder.append(errorMsg);
            });
        }

        int okCount = resultRow.getInt("ok_num");
        int errorCount = resultRow.getInt("ng_num");
        String message = "";
        // For example, 5 rows with 2 failures give total 5, ok 3 and ng 2. The error-format
        // message is then followed by the two saved messages on separate lines. With no failures
        // the plain batch message is used.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    (okCount + errorCount), okCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    (okCount + errorCount), okCount, errorCount) + "\n" + sBuilder.toString();
        }

        result.setObject("result_message", message);
        result.setInt("total_count", okCount + errorCount);
        result.setInt("total_success_count", okCount);
        result.setInt("total_error_count", errorCount);

        return result;
    }

    /**
     * Validates org_code and scfm_code on the request before the summary query runs.
     */
    private void checkIsScfmParams(Params params) {
        checkHelper.checkDataRow(params, "org_code", 3L);
        checkHelper.checkDataRow(params, "scfm_code", 3L);
    }

    /**
     * Scans every detail row of one confirmation. If org_code or scfm_code is missing or empty, it
     * returns with nothing set on result. LinkedHashSet keeps store codes unique and in first-seen
     * order.
     */
    private void masterDisposeStoreDt(DataRow params, DataRow result) {
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("scfm_code")) {
            return;
        }
        Set<String> ok = new LinkedHashSet<>();
        Set<String> ng = new LinkedHashSet<>();
        BigDecimal goodQty = BigDecimal.ZERO;
        BigDecimal badQty = BigDecimal.ZERO;
        int lpnCn = 0;

        String sql = "select dt.org_code,dt.scfm_code,dt.seq,dt.sub_seq,dt.store_code, dt.qlty_stat,dt.lpn,dt.lpn_qty,dt.qcdeal_qty " +
                " from wms_store_cfm_dt dt \n where dt.org_code =:org_code and dt.scfm_code =:scfm_code ";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            //良品数
            if (2 == row.getInt("qlty_stat")) {
                goodQty = NumberUtils.add(goodQty, row.getNumeric("lpn_qty"));
                ok.add(row.getString("store_code") + ",");
                badQty = NumberUtils.add(badQty, row.getNumeric("qcdeal_qty"));
            }
            //不良品数
            if (3 == row.getInt("qlty_stat")) {
                badQty = NumberUtils.add(badQty, row.getNumeric("lpn_qty"));
                if (row.existsAndNotEmpty("qcdeal_qty")) {
                    badQty = NumberUtils.add(badQty, row.getNumeric("qcdeal_qty"));
                }
                ng.add(row.getString("store_code") + ",");
            }
            //包数
            if (row.existsAndNotEmpty("lpn")) {
                lpnCn++;
            }
        }
        StringBuilder temp1 = new StringBuilder();
        String temp1s = "";
        StringBuilder temp2 = new StringBuilder();
        String temp2s = "";
        // Each store code was stored with a trailing comma. After joining, the last comma is cut,
        // so stores A and C become A,C. An empty set leaves the result as an empty string.
        if (ok.size() > 0) {
            Iterator<String> iterator = ok.stream().iterator();
            while (iterator.hasNext()) {
                temp1.append(iterator.next());
            }
            temp1s = temp1.substring(0, temp1.length() - 1);
        }
        if (ng.size() > 0) {
            Iterator<String> iterator = ng.stream().iterator();
            while (iterator.hasNext()) {
                temp2.append(iterator.next());
            }
            temp2s = temp2.substring(0, temp2.length() - 1);
        }

        result.setObject("ok_store_code", temp1s);
        result.setObject("ng_store_code", temp2s);
        result.setObject("lpn_cn", lpnCn);
        result.setObject("good_qty", goodQty);
        result.setObject("bad_qty", badQty);

    }

    /**
     * Reads the parent into row first, because the qcdeal and bonded steps read the hd and dts
     * entries that resetCfmTab puts there.
     */
    private void disBeUnWmsstoreCfmDtRow(UpdateRowEventObject event) {
        DataRow row = new DataRowImpl();

        this.resetCfmTab(event, row);

        this.disBeWmsstoreCfmDtRowQcdealQty(event, row);

        this.disBeWmsstoreCfmDtRowBonded(event, row);
    }

    private void disBeNotGoodWmsstoreCfmDtRow(UpdateRowEventObject event) {
        DataRow row = new DataRowImpl();

        this.resetCfmTab(event, row);

        this.disBeWmsstoreCfmDtRowQcdealQty(event, row);

        this.disBeWmsstoreCfmDtRowBonded(event, row);
    }

    private void disBeGoodWmsstoreCfmDtRow(UpdateRowEventObject event) {
        DataRow row = new DataRowImpl();

        this.resetCfmTab(event, row);

        this.disBeWmsstoreCfmDtRowQcdealQty(event, row);

        this.disBeWmsstoreCfmDtRowBonded(event, row);
    }


    /**
     * 根据料品和数据所在地点的是否保税是否一致，才能进行保存操作
     *
     * @param event
     * @param row
     */
    private void disBeWmsstoreCfmDtRowBonded(UpdateRowEventObject event, DataRow row) {
        DataRow parentRow = event.getParentRow();
        DataRow currentRow = event.getCurrentRow();

        // Uses the current org_code or, if absent, its old value, so the check also works when the
        // key column was not resent.
        String orgCode = DataRowUtils.getStringOrOld(parentRow,"org_code");
        int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
        if (bsp035 == 1) {
            return;
        }

        if (currentRow.notExists("store_code")) {
            return;
        }

        // hd is the header row loaded by resetCfmTab; it supplies org_code and mtrl_code for the
        // material lookup.
        DataRow hd = row.getObject("hd", DataRow.class);
        boolean flag = this.checkCfmIsBondedWmsBsMtrl(hd);

        if (flag && !this.checkCfmIsBondedBsStore(currentRow, parentRow)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0827", messageHelper.get("column.mtrl_code"),
                    hd.getString("mtrl_code"), messageHelper.get("column.store_code"), currentRow.getString("store_code")));
        }

        if (!flag && this.checkCfmIsBondedBsStore(currentRow, parentRow)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0827", messageHelper.get("column.mtrl_code"),
                    hd.getString("mtrl_code"), messageHelper.get("column.is_bonded"),
                    messageHelper.get("column.store_code"), currentRow.getString("store_code"), messageHelper.get("column.is_bonded")));
        }
    }

    /**
     * 判断是否保税
     *
     * @param row
     * @param parentRow
     * @return
     */
    private boolean checkCfmIsBondedBsStore(DataRow row, DataRow parentRow) {
        String orgCode = DataRowUtils.getStringOrOld(parentRow,"org_code");
        DataRow in = new DataRowImpl();
        in.setObject("org_code", orgCode);
        in.setObject("store_code", row.getObject("store_code"));
        String sql = "select is_bonded from bs_store where org_code =:org_code and store_code =:store_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
                    messageHelper.get("column.store_code"), row.getString("store_code"), orgCode));
        }

        if ("y".equals(dataRow.getString("is_bonded"))) {
            return true;
        }

        return false;
    }

    /**
     * 判断料品属性是否属于保税
     *
     * @param hd
     * @return
     */
    private boolean checkCfmIsBondedWmsBsMtrl(DataRow hd) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", hd.getObject("org_code"));
        in.setObject("mtrl_code", hd.getObject("mtrl_code"));
        String sql = " select is_bonded  from wms_bs_mtrl  where org_code =:org_code and mtrl_code =:mtrl_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            return false;
        }

        if ("y".equals(dataRow.getString("is_bonded"))) {
            return true;
        }
        return false;
    }

    /**
     * 根据父表信息取入库分单表头和表身
     *
     * @param event
     * @param row
     */
    private void resetCfmTab(UpdateRowEventObject event, DataRow row) {
        DataRow hd = event.getParentRow();
        DataRow params = new DataRowImpl();
        if (hd.notExists("scfm_code")) {
            params.setObject("org_code", hd.getObject("old_org_code"));
            params.setObject("scfm_code", hd.getObject("old_scfm_code"));
        } else {
            params.setObject("org_code", hd.getObject("org_code"));
            params.setObject("scfm_code", hd.getObject("scfm_code"));
        }
        this.getWmsStoreCfmDts(params, row);
        this.getWmsStoreCfmHd(params, row);
    }

    /**
     * 通过分单编码获取分单主表信息
     *
     * @param params
     * @param row
     */
    private void getWmsStoreCfmHd(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "wms_store_cfm_hd");
        in.setString("org_code", params.getString("org_code"));
        in.setString("scfm_code", params.getString("scfm_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("hd", dataRow);
    }

    /**
     * 通过分单编码获取要修改的入库分单表身信息
     *
     * @param params
     * @param row
     */
    private void getWmsStoreCfmDts(DataRow params, DataRow row) {
        String sql = "select scfm_id,org_code,scfm_code,seq, sub_seq,lpn,lpn_qty,qlty_stat,qcdeal_qty " +
                " from wms_store_cfm_dt where org_code =:org_code and scfm_code =:scfm_code ";
        DataTable table = masterDaoHelper.select(sql, params);
        row.setObject("dts", table);
    }

    /**
     * Runs only when the row carries old_qcdeal_qty. The stored lpn_qty is reduced by the increase
     * in qcdeal_qty. For example, lpn_qty 10 with qcdeal_qty changed from 2 to 5 gives lpn_qty 10
     * - (5 - 2) = 7 and old_lpn_qty 10.
     */
    private void disBeWmsstoreCfmDtRowQcdealQty(UpdateRowEventObject event, DataRow row) {
        DataRow currentRow = event.getCurrentRow();
        if (currentRow.notExists("old_qcdeal_qty")) {
            return;
        }
        BigDecimal oldQcdealQty = currentRow.getNumeric("old_qcdeal_qty");
        BigDecimal qcdealQty = currentRow.getNumeric("qcdeal_qty");
        DataTable dts = row.getObject("dts", DataTable.class);
        // Matches the edited row against the loaded details by its current or old scfm_id.
        String scfmId = DataRowUtils.getStringOrOld(currentRow, "scfm_id");
        DataRow dt = null;
        for (int i = 0; i < dts.size(); i++) {
            if (StringUtils.equals(scfmId, dts.get(i).getString("scfm_id"))) {
                dt = dts.get(i);
                break;
            }
        }
        BigDecimal lpnQty = dt.getNumeric("lpn_qty");
        currentRow.setObject("lpn_qty", NumberUtils.subtract(lpnQty, (NumberUtils.subtract(qcdealQty, oldQcdealQty))));
        currentRow.setObject("old_lpn_qty", lpnQty);
    }

    /**
     * Turns an lpn_scfm_code filter into an exists test: a header matches when any of its details
     * has exactly that lpn. The filter value is bound as :lpn in fixedParams.
     */
    private void checkLpnScfmCode(SelectParams selectParams, DataRow fixedParams) {
        Collection<ConditionDto> aList = selectParams.getConditionDto("lpn_scfm_code");
        if (aList.isEmpty()) {
            return;
        }
        //自定义参数
        ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
        conditionDto.getCondition().setCustom("n");

        conditionDto.getCondition().setOperator("sql");
        fixedParams.setObject("lpn", conditionDto.getCondition().getValue());
        conditionDto.getCondition().setValue("exists (select 1  from wms_store_cfm_dt \n" +
                "where xx.org_code = wms_store_cfm_dt.org_code " +
                "and xx.scfm_code = wms_store_cfm_dt.scfm_code  and lpn=:lpn)");
    }

    /**
     * 取lpns中的第一个作为lpn
     *
     * @param params
     */
    private void laterCheckStepScanLpn(DataRow params) {
        // Copies the first entry of the lpns list into lpn; the list itself is left in params.
        if (params.existsAndNotEmpty("lpns")) {
            List<String> lpns = params.getObject("lpns", List.class);
            params.setObject("lpn", lpns.get(0));
        }
    }

    /**
     * 重置请求参数
     *
     * @param params
     * @param conditionDto
     */
    private void resetLpnScfmCodeData(DataRow params, ConditionDto conditionDto) {
        // Puts the condition value as text into lpn and the current user's organisation into
        // org_code. String concatenation converts any value type to its text form.
        params.setObject("lpn", conditionDto.getCondition().getValue() + "");
        params.setObject("org_code", this.requestHelper.getUser().getOrgCode());
    }


    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        DataRow saveParams = wmsScfmCommonService.checkByAuditOne(dataRow);
        wmsScfmCommonService.saveByAuditOne(saveParams);
    }

    /**
     * Delegates to internalConfirm from the inherited base class.
     */
    public DataRow confirm(final Params params) {
        return this.internalConfirm(params);
    }
}
