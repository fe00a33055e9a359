/*
 * Manages material change documents as a master-detail model: a header in mas_mtrl_change with af
 * lines, be lines nested under each af line by group_no, a merged read-only line list, LPN lines
 * and an unapply log. The framework calls beforeUpdateRow and afterUpdateRow on every saved row.
 * These assign the document code, allow header edits only at audit status 1, validate store and
 * material, and enforce how many be rows each af group needs for the change type. Confirm,
 * unSubmit and closeDoc move mas_audit_stat from 1 to 2, from 2 back to 1, or from 2 to 3. Each
 * passes the stored values as old_ guards and writes an operation log and a document log. Extra
 * endpoints sum usable stock, delete LPN lines while rolling back be quantities and header status,
 * and build or record label print data.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MasServiceIntercept;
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
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under the key mas/masMtrlChange. The three interfaces expose confirm, unSubmit and
 * closeDoc, which hand off to the framework's internal handlers; those call back into confirmRow,
 * unSubmitRow and closeDocRow for each row.
 */
@DataModel("mas/masMtrlChange")
public class MasMtrlChangeModel extends MasterDataModel implements ConfirmOperation, UnSubmitOperation, CloseDocOperation {

    /**
     * Used to generate the document code on insert and to write the LPN stock log and the document
     * log.
     */
    @Autowired
    private BsService bsService;
    /**
     * Used only by getPrintData, to validate the label template request and to supply the result
     * row that is returned.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Gives getPrintData a hook that can adjust the print result before it is returned.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;
    /**
     * Turns date columns into formatted strings in getPrintData, only when the print tool type is
     * 3.
     */
    @Autowired
    private FormatHelper formatHelper;
    /**
     * Supplies the organisation parameters bsp132 and bsp035. When they read 1 and 2, both the
     * store check and the material check run an extra test.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Builds the whole model tree once. The af, list, LPN and unapply-log models hang off the
     * header, and the be model hangs off the af model, so be rows are loaded and saved per af
     * group.
     */
    public MasMtrlChangeModel() {
        setModelCode("mas_mtrl_change");
        // Left joins keep every header row even when a store, customer, department or user code
        // has no match. audit_by and close_by are resolved through two separate aliases of
        // ims_user, giving audit_name and close_name.
        setBaseSelectSql("select mas_mtrl_change.*,bs_store.store_name ,bs_cust.cust_name ,ims_dept.dept_name ,\n" + "ims_org.org_name,\n" + "vi_created_name.created_name,\n" + "vi_updated_name.updated_name,\n" + "au.user_name as audit_name,\n" + "cu.user_name as close_name\n" + "from mas_mtrl_change\n" + "left join ims_org on mas_mtrl_change.org_code = ims_org.org_code\n" + "left join vi_created_name on mas_mtrl_change.created_by=vi_created_name.user_code\n" + "left join vi_updated_name on mas_mtrl_change.updated_by=vi_updated_name.user_code\n" + "left join bs_store on mas_mtrl_change.org_code =bs_store.org_code and mas_mtrl_change.store_code =bs_store.store_code \n" + "left join bs_cust on mas_mtrl_change.cust_code =bs_cust.cust_code \n" + "left join ims_dept on mas_mtrl_change.org_code =ims_dept.org_code and mas_mtrl_change.dept_code =ims_dept.dept_code \n" + "left join ims_user au on au.user_code =mas_mtrl_change.audit_by \n" + "left join ims_user cu on cu.user_code =mas_mtrl_change.close_by\n");
        // Checks org_code, store_code and dept_code against their master tables when a header row
        // changes. The flag value is passed through CoreUtils.bitOr unchanged.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));

        // Declared as the auto-code column. On insert, beforeUpdateRow actually fills it from the
        // MAS_MTRL_CHANGE_CODE rule for the row's organisation.
        setAutoCodeColumns("mtrl_change_code");
        setUpdateWhereColumns("store_code");

        // A new header starts at audit status 1, which is the only status that allows header edits
        // or confirm. It also starts at change type 1, which selects the one-be-per-group rule in
        // afterUpdateRow, and at change status 1.
        setDefaultValueProvider(values -> {
            values.setInt("mas_audit_stat", 1);
            values.setInt("change_type", 1);
            values.setInt("mtrl_change_stat",1);
        });

        SubDataModel masMtrlChangeMtrlAfModel = new SubDataModel("mas_mtrl_change_mtrl_af");
        // Binds :org_code and :mtrl_change_code, so only the current document's af lines load.
        // They are sorted by group_no and then material code, so groups appear in the order they
        // were numbered.
        masMtrlChangeMtrlAfModel.setBaseSelectSql("select xx.* from (\n" + "select mas_mtrl_change_mtrl_af.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.is_use_sku,bs_mtrl.munit,bs_mtrl.mg_type ,bs_mtrl_sku_hd.sku_name,vi_created_name.created_name,vi_updated_name.updated_name \n" + "from mas_mtrl_change_mtrl_af\n" + "left join bs_mtrl on mas_mtrl_change_mtrl_af.org_code = bs_mtrl.org_code and mas_mtrl_change_mtrl_af.mtrl_code = bs_mtrl.mtrl_code\n" + "left join bs_mtrl_sku_hd on mas_mtrl_change_mtrl_af.org_code = bs_mtrl_sku_hd.org_code and mas_mtrl_change_mtrl_af.mtrl_code =bs_mtrl_sku_hd.mtrl_code and mas_mtrl_change_mtrl_af.sku_code =bs_mtrl_sku_hd.sku_code\n" + "left join vi_created_name on mas_mtrl_change_mtrl_af.created_by=vi_created_name.user_code\n" + "left join vi_updated_name on mas_mtrl_change_mtrl_af.updated_by=vi_updated_name.user_code\n" + "where mas_mtrl_change_mtrl_af.org_code =:org_code and mas_mtrl_change_mtrl_af.mtrl_change_code =:mtrl_change_code \n" + "order by mas_mtrl_change_mtrl_af.group_no,mas_mtrl_change_mtrl_af.mtrl_code asc\n" + ")xx where 1=1\n");
        // A new af line starts with dosage 1 and completed quantity 0.
        masMtrlChangeMtrlAfModel.setDefaultValueProvider(values -> {
            values.setNumeric("dosage",new BigDecimal(1));
            values.setNumeric("cmp_qty",BigDecimal.ZERO);
        });
        // group_no auto-increments from 1, so each af line in a document gets its own group
        // number. Be lines and LPN lines refer back to an af line through this number.
        masMtrlChangeMtrlAfModel.setAutoIncColumnCode("group_no");
        masMtrlChangeMtrlAfModel.setAutoIncBaseNum(1);
        masMtrlChangeMtrlAfModel.setUpdateWhereColumns("mtrl_code", "sku_code");
        add(masMtrlChangeMtrlAfModel);

        SubDataModel masMtrlChangeMtrlBeModel = new SubDataModel("mas_mtrl_change_mtrl_be");
        // Besides the document keys, this also binds :group_no, so it returns only the be lines of
        // one af group, never the whole document.
        masMtrlChangeMtrlBeModel.setBaseSelectSql("select mas_mtrl_change_mtrl_be.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.is_use_sku,bs_mtrl.munit,bs_mtrl.mg_type,vi_created_name.created_name,vi_updated_name.updated_name\n" + "from mas_mtrl_change_mtrl_be\n" + "left join bs_mtrl on mas_mtrl_change_mtrl_be.org_code = bs_mtrl.org_code and mas_mtrl_change_mtrl_be.mtrl_code = bs_mtrl.mtrl_code\n" + "left join vi_created_name on mas_mtrl_change_mtrl_be.created_by=vi_created_name.user_code\n" + "left join vi_updated_name on mas_mtrl_change_mtrl_be.updated_by=vi_updated_name.user_code\n" + "where mas_mtrl_change_mtrl_be.org_code =:org_code \n" + "and mas_mtrl_change_mtrl_be.mtrl_change_code =:mtrl_change_code \n" + "and mas_mtrl_change_mtrl_be.group_no=:group_no\n");
        masMtrlChangeMtrlBeModel.setDefaultValueProvider(values -> {
            values.setNumeric("dosage",new BigDecimal(1));
            values.setNumeric("cmp_qty",BigDecimal.ZERO);
        });
        // The three keys the select binds are declared auto-fill, so a new be line carries the
        // org, document code and group number of its af group.
        masMtrlChangeMtrlBeModel.setAutoFillColumns("org_code","mtrl_change_code","group_no");
        masMtrlChangeMtrlBeModel.setUpdateWhereColumns("mtrl_code", "sku_code");
        // Added to the af model rather than the header, which nests be lines under each af line.
        masMtrlChangeMtrlAfModel.add(masMtrlChangeMtrlBeModel);

        // Mapped to the be table but read-only in practice: beforeUpdateRow marks its row events
        // as applied, so edits to this merged view are not written through it.
        SubDataModel masMtrlChangeMtrlListModel = new SubDataModel("mas_mtrl_change_mtrl_list");
        masMtrlChangeMtrlListModel.setTableName("mas_mtrl_change_mtrl_be");
        // UNION ALL of af.* and be.* requires the two tables to have matching column lists. Af
        // rows get type 2 and be rows type 1. Sorting by group, then type, puts each group's be
        // lines before its af line: group 1 be rows, group 1 af row, then group 2.
        masMtrlChangeMtrlListModel.setBaseSelectSql("select xx.* from (\n" + "select aa.* from (\n" + "select mas_mtrl_change_mtrl_af.*,2 as mtrl_change_type,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type ,bs_mtrl_sku_hd.sku_name,vi_created_name.created_name,vi_updated_name.updated_name from mas_mtrl_change_mtrl_af\n" + "left join bs_mtrl on mas_mtrl_change_mtrl_af.org_code = bs_mtrl.org_code and mas_mtrl_change_mtrl_af.mtrl_code = bs_mtrl.mtrl_code\n" + "left join bs_mtrl_sku_hd on mas_mtrl_change_mtrl_af.org_code = bs_mtrl_sku_hd.org_code and mas_mtrl_change_mtrl_af.mtrl_code =bs_mtrl_sku_hd.mtrl_code and mas_mtrl_change_mtrl_af.sku_code =bs_mtrl_sku_hd.sku_code\n" + "left join vi_created_name on mas_mtrl_change_mtrl_af.created_by=vi_created_name.user_code\n" + "left join vi_updated_name on mas_mtrl_change_mtrl_af.updated_by=vi_updated_name.user_code\n" + "where mas_mtrl_change_mtrl_af.org_code =:org_code and mas_mtrl_change_mtrl_af.mtrl_change_code =:mtrl_change_code\n" + "union all \n" + "select mas_mtrl_change_mtrl_be.*,1 as mtrl_change_type,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type ,bs_mtrl_sku_hd.sku_name,vi_created_name.created_name,vi_updated_name.updated_name from mas_mtrl_change_mtrl_be\n" + "left join bs_mtrl on mas_mtrl_change_mtrl_be.org_code = bs_mtrl.org_code and mas_mtrl_change_mtrl_be.mtrl_code = bs_mtrl.mtrl_code\n" + "left join bs_mtrl_sku_hd on mas_mtrl_change_mtrl_be.org_code = bs_mtrl_sku_hd.org_code and mas_mtrl_change_mtrl_be.mtrl_code =bs_mtrl_sku_hd.mtrl_code and mas_mtrl_change_mtrl_be.sku_code =bs_mtrl_sku_hd.sku_code\n" + "left join vi_created_name on mas_mtrl_change_mtrl_be.created_by=vi_created_name.user_code\n" + "left join vi_updated_name on mas_mtrl_change_mtrl_be.updated_by=vi_updated_name.user_code\n" + "where mas_mtrl_change_mtrl_be.org_code =:org_code and mas_mtrl_change_mtrl_be.mtrl_change_code =:mtrl_change_code\n" + ")aa\n" + "order by group_no,mtrl_change_type,mtrl_code asc\n" + ")xx where 1=1\n");
        add(masMtrlChangeMtrlListModel);

        SubDataModel masMtrlChangeLpnModel = new SubDataModel("mas_mtrl_change_lpn");
        // Stock attributes (sku, lot, heat, cast, forging lot) come from bs_lpn_stock and
        // bs_lpn_stock_mas by lpn_id, not from the LPN line itself. The sku name is joined through
        // the stock row's sku_code.
        masMtrlChangeLpnModel.setBaseSelectSql("select xx.* from (\n" + "select mas_mtrl_change_lpn.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type,bs_mtrl.mtrl_ptype,bs_lpn_stock.sku_code ,bs_mtrl_sku_hd.sku_name,bs_lpn_stock.lotno, bs_lpn_stock_mas.heat_code ,bs_lpn_stock_mas.cast_no ,bs_lpn_stock_mas.frgd_lotno,bs_lpn_stock_mas.heat_lotno,vi_created_name.created_name,vi_updated_name.updated_name\n" + "from mas_mtrl_change_lpn\n" + "left join bs_mtrl on mas_mtrl_change_lpn.org_code = bs_mtrl.org_code and mas_mtrl_change_lpn.mtrl_code = bs_mtrl.mtrl_code\n" + "left join bs_lpn_stock on mas_mtrl_change_lpn.lpn_id =bs_lpn_stock.lpn_id \n" + "left join bs_lpn_stock_mas on bs_lpn_stock.lpn_id =bs_lpn_stock_mas.lpn_id \n" + "left join bs_mtrl_sku_hd on bs_lpn_stock.org_code = bs_mtrl_sku_hd.org_code and bs_lpn_stock.mtrl_code =bs_mtrl_sku_hd.mtrl_code and bs_lpn_stock.sku_code =bs_mtrl_sku_hd.sku_code\n" + "left join vi_created_name on mas_mtrl_change_lpn.created_by=vi_created_name.user_code\n" + "left join vi_updated_name on mas_mtrl_change_lpn.updated_by=vi_updated_name.user_code\n" + "where mas_mtrl_change_lpn.org_code =:org_code and mas_mtrl_change_lpn.mtrl_change_code =:mtrl_change_code\n" + "order by mas_mtrl_change_lpn.group_no,mas_mtrl_change_lpn.mtrl_change_type,mas_mtrl_change_lpn.mtrl_code asc\n" + ")xx where 1=1\n");
        add(masMtrlChangeLpnModel);

        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Loads the reasons recorded by unSubmitRow for this header's global_id, newest first by
        // the sequence value.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" + "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" + "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        Collection<ConditionDto> aList = selectParams.getConditionDto("mtrl_code");//查询窗口的物料查询
        if (CollectionUtils.isNotEmpty(aList)) {
            // Uses only one of the conditions given for the column. Its value moves into
            // fixedParams as a bound parameter, and the condition's value becomes SQL text that
            // refers to :mtrl_code.
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            conditionDto.getCondition().setCustom("n");
            // Switches the condition to the sql operator, so the value set below is used as SQL
            // text instead of being compared directly.
            conditionDto.getCondition().setOperator("sql");
            fixedParams.setObject("mtrl_code", conditionDto.getCondition().getValue());
            // Matches a document when either an af line or a be line has the material. For
            // example, a search for M1 also finds a document where M1 appears only as a be line.
            conditionDto.getCondition().setValue("exists (select 1 from mas_mtrl_change_mtrl_af af\n" + "where af.org_code =xx.org_code and af.mtrl_change_code=xx.mtrl_change_code and af.mtrl_code =:mtrl_code )\n" + "or exists (select 1 from mas_mtrl_change_mtrl_be be\n" + "where be.org_code =xx.org_code and be.mtrl_change_code=xx.mtrl_change_code and be.mtrl_code =:mtrl_code )");
        }
        Collection<ConditionDto> bList = selectParams.getConditionDto("lpn");//查询窗口的lpn查询
        if (CollectionUtils.isNotEmpty(bList)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(bList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            fixedParams.setObject("lpn", conditionDto.getCondition().getValue());
            // Matches a document when any of its LPN lines has the given lpn value. The value is
            // bound as :lpn, not pasted into the text.
            conditionDto.getCondition().setValue("exists (select 1 from mas_mtrl_change_lpn lp\n" + "where lp.org_code =xx.org_code and lp.mtrl_change_code=xx.mtrl_change_code and lp.lpn =:lpn )");
        }
    }
    @ResponseBody
    @PostMapping("/selectMtrlStock")
    public DataRow selectMtrlStock(final @RequestBody Params params) {//标准换货自动换货获取需要换到的物料须入库的库存
        // 添加参数验证
        this.checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 3L);
        this.checkHelper.checkParams(params, new String[]{"sku_code", "lotno", "cast_no", "heat_code", "frgd_lotno"}, 1L);

        StringBuilder sql = new StringBuilder();
        sql.append("select sum(s.lpn_qty) stock_qty\n");
        sql.append("from bs_lpn_stock  s left join bs_lpn_stock_mas st on s.lpn_id=st.lpn_id\n");
        // The CASE pairs map null to '-' on both sides, so a null parameter matches only stock
        // whose attribute is null, and a supplied value must match exactly; a null lotno therefore
        // does not match every lot. The cast lets the database type a null parameter in the IS
        // NULL test. Stock must be unexpired, positive, qlty_stat not 1, loc_stat 1, unlocked
        // (lock type 0), not is_rc and not scrapped.
        sql.append("where s.mtrl_code =:mtrl_code and s.store_code=:store_code \n" + "and s.org_code=:org_code \n" + "and (s.exp_date is null or s.exp_date > :current_date )\n" + "and case when s.sku_code is null then n'-' else s.sku_code end =case when cast(:sku_code as varchar(50)) is null then  '-' else :sku_code end\n" + "and case when s.lotno is null then n'-' else s.lotno end =case when cast(:lotno as varchar(50)) is null then '-' else :lotno end\n" + "and case when st.cast_no is null then n'-' else st.cast_no end =case when cast(:cast_no as varchar(50)) is null then '-' else :cast_no end\n" + "and case when st.heat_code is null then n'-' else st.heat_code end =case when cast(:heat_code as varchar(50)) is null then '-' else :heat_code end\n" + "and case when st.frgd_lotno is null then n'-' else st.frgd_lotno end =case when cast(:frgd_lotno as varchar(50))is null then '-' else :frgd_lotno end\n" + "and s.lpn_qty >0 and s.qlty_stat<>1 and s.loc_stat=1\n" + "and s.lpn_lock_type=0 and s.is_rc='n' and s.is_scrap='n'\n");
        DataRow stockParams = new DataRowImpl();
        stockParams.setObject("org_code", params.getObject("org_code"));
        stockParams.setObject("store_code", params.getObject("store_code"));
        stockParams.setObject("mtrl_code", params.getObject("mtrl_code"));
        stockParams.setObject("sku_code", params.getObject("sku_code"));
        stockParams.setObject("lotno", params.getObject("lotno"));
        stockParams.setObject("cast_no", params.getObject("cast_no"));
        stockParams.setObject("heat_code", params.getObject("heat_code"));
        stockParams.setObject("frgd_lotno", params.getObject("frgd_lotno"));
        // Expiry is compared against the server's time, not a client value.
        stockParams.setObject("current_date", masterDaoHelper.getServerDateTime());
        DataRow dataRow = masterDaoHelper.selectOne(sql.toString(), stockParams);
        // SUM over no matching rows gives one row with a null stock_qty, which is reported as
        // zero.
        if(dataRow == null || dataRow.notExistsOrIsNull("stock_qty")) {
            dataRow.setNumeric("stock_qty",BigDecimal.ZERO);
        }
        return dataRow ;
    }
    @ResponseBody
    @PostMapping("/changeLpnDelete")
    @MasterTransactional
    public void changeLpnDelete(final @RequestBody Params params) {//换货明细删除
        // The caller must hold modify rights for the organisation.
        this.authorityHelper.checkUrl("modify", params.getString("org_code"));
        DataTable selectLpnRows = params.getObject("select_lpn_rows", DataTable.class);
        DataRow mtrlChangeParams = new DataRowImpl();
        mtrlChangeParams.setString("org_code", params.getString("org_code"));
        mtrlChangeParams.setString("mtrl_change_code", params.getString("mtrl_change_code"));
        mtrlChangeParams.setLong("check_type", 33);
        // The header is read once, before the loop, and must be at audit status 1 or 2. Lines
        // therefore cannot be removed once closeDocRow has set status 3.
        mtrlChangeParams.setObject("_stat_values_in_mas_audit_stat", Arrays.asList(1,2));
        mtrlChangeParams.setString("model_code", "mas_mtrl_change");
        DataRow mtrlChangeRow = this.checkHelper.checkData(mtrlChangeParams);
        for (int i = 0; i < selectLpnRows.size(); i++) {
            DataRow lpnRow = selectLpnRows.get(i);
            // 删除 mas_mtrl_change_lpn
            DataRow delChangeLpnParams = new DataRowImpl();
            // The old_ prefixed keys act as the WHERE values for the delete. Only the line for
            // this document and this lpn_id is removed.
            delChangeLpnParams.setObject("old_org_code", params.getObject("org_code"));
            delChangeLpnParams.setObject("old_mtrl_change_code", params.getObject("mtrl_change_code"));
            delChangeLpnParams.setObject("old_lpn_id", lpnRow.getObject("lpn_id"));
            this.masterDaoHelper.deleteTable("mas_mtrl_change_lpn", delChangeLpnParams);

            DataRow lpnParams = new DataRowImpl();
            lpnParams.setObject("lpn_id",lpnRow.getObject("lpn_id"));
            lpnParams.setLong("check_type",1);
            lpnParams.setString("model_code","bs_lpn_stock");
            // The stock row must exist. Its current values feed both the unlock guard and the
            // quantity rollback below.
            DataRow lpnStockRow = this.checkHelper.checkData(lpnParams);
            // Only a lock of type 7 is released, to type 0 with ref_lock_code cleared. Any other
            // lock type is left as it is. The old_ values make the update match only if the lock
            // is unchanged since it was read.
            if (lpnStockRow.getInt("lpn_lock_type") == 7) {
                DataRow lpnUpParam = DataRowImpl.create();
                lpnUpParam.setObject("lpn_lock_type",0);
                lpnUpParam.setObject("ref_lock_code",null);
                lpnUpParam.setObject("old_lpn_id",lpnStockRow.getObject("lpn_id"));
                lpnUpParam.setObject("old_lpn_lock_type",lpnStockRow.getObject("lpn_lock_type"));
                lpnUpParam.setObject("old_ref_lock_code",lpnStockRow.getObject("ref_lock_code"));
                this.masterDaoHelper.updateTable("bs_lpn_stock",lpnUpParam);
                // 库存 lpn 日志
                BsLogDto bsLogDto = new BsLogDto();
                // Stock log under EVT_MAS0001, holding the org, lpn, material and the before and
                // after lock values.
                bsLogDto.getBody().setString("evt_code","EVT_MAS0001");
                BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(),lpnStockRow,new String[]{"org_code","lpn_id","mtrl_code"});
                DataRow bsLogDataRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(bsLogDataRow,lpnUpParam,new String[]{"old_lpn_lock_type","lpn_lock_type","old_ref_lock_code","ref_lock_code"});
                bsLogDto.add("bs_lpn_stock").addAll(bsLogDataRow);
                this.bsService.insertBsLog(bsLogDto);
            }
            //查找mas_mtrl_change_mtrl_be换入替代物料，并执行更新
            DataRow changeMtrlBeParams = new DataRowImpl();
            changeMtrlBeParams.setString("org_code", params.getString("org_code"));
            changeMtrlBeParams.setString("mtrl_change_code",params.getString("mtrl_change_code"));
            changeMtrlBeParams.setObject("group_no",lpnRow.getObject("group_no"));
            changeMtrlBeParams.setString("mtrl_code",lpnRow.getString("mtrl_code"));
            changeMtrlBeParams.setLong("check_type", 1);
            changeMtrlBeParams.setString("model_code", "mas_mtrl_change_mtrl_be");
            // A be line for the same group and material must exist, or checkData fails for this
            // LPN.
            DataRow changeMtrlBeRow = this.checkHelper.checkData(changeMtrlBeParams);
            DataRow param = DataRowImpl.create();
            // 完成数量减去当前lpn_qty（不小于0），未完成数量加上当前lpn_qty
            BigDecimal cmpQty = NumberUtils.subtract(changeMtrlBeRow.getNumeric("cmp_qty"),lpnStockRow.getNumeric("lpn_qty"));
            if(NumberUtils.less(cmpQty,BigDecimal.ZERO)) {
                cmpQty = BigDecimal.ZERO;
            }
            BigDecimal uncmpQty = NumberUtils.add(changeMtrlBeRow.getNumeric("uncmp_qty"),lpnStockRow.getNumeric("lpn_qty"));
            param.setObject("cmp_qty",cmpQty);
            param.setObject("uncmp_qty",uncmpQty);
            // The old_ values are both the keys and a guard on the previous cmp_qty and uncmp_qty.
            param.setString("old_org_code",changeMtrlBeRow.getString("org_code"));
            param.setString("old_mtrl_change_code",changeMtrlBeRow.getString("mtrl_change_code"));
            param.setObject("old_group_no",changeMtrlBeRow.getObject("group_no"));
            param.setString("old_mtrl_code",changeMtrlBeRow.getString("mtrl_code"));
            param.setObject("old_cmp_qty",changeMtrlBeRow.getObject("cmp_qty"));
            param.setObject("old_uncmp_qty",changeMtrlBeRow.getObject("uncmp_qty"));
            this.masterDaoHelper.updateTable("mas_mtrl_change_mtrl_be",param);
            // 汇总mas_mtrl_change_mtrl_be的cmp_qty，为0则换货单状态置为1，否则置为2
            String sql = "select cmp_qty from mas_mtrl_change_mtrl_be where org_code =:org_code and mtrl_change_code =:mtrl_change_code ";
            DataRow changeMtrlBeListParams = new DataRowImpl();
            changeMtrlBeListParams.setString("org_code", params.getString("org_code"));
            changeMtrlBeListParams.setString("mtrl_change_code",params.getString("mtrl_change_code"));
            DataTable changeMtrlBeList = masterDaoHelper.select(sql, changeMtrlBeListParams);
            BigDecimal cmpQtys = changeMtrlBeList.stream().map(o -> o.getNumeric("cmp_qty")).reduce(BigDecimal.ZERO,BigDecimal::add);
            DataRow mtrlChangeUpParam = DataRowImpl.create();
            if (NumberUtils.equal(cmpQtys, BigDecimal.ZERO)) {
                mtrlChangeUpParam.setObject("mtrl_change_stat",1);
            }else {
                mtrlChangeUpParam.setObject("mtrl_change_stat",2);
            }
            mtrlChangeUpParam.setObject("old_org_code", mtrlChangeRow.getString("org_code"));
            mtrlChangeUpParam.setObject("old_mtrl_change_code", mtrlChangeRow.getString("mtrl_change_code"));
            // The expected old status comes from mtrlChangeRow, which is refreshed at the end of
            // each pass. Without that refresh, a later LPN's update would compare against a status
            // already overwritten earlier in the loop.
            mtrlChangeUpParam.setObject("old_mtrl_change_stat", mtrlChangeRow.getObject("mtrl_change_stat"));
            this.masterDaoHelper.updateTable("mas_mtrl_change",mtrlChangeUpParam);
            // mtrlChangeRow is read once, before the loop, and its status is kept current after
            // each update. The log is written only when the new status differs from the previous one.
            if(mtrlChangeRow.getInt("mtrl_change_stat") != mtrlChangeUpParam.getInt("mtrl_change_stat")) {//与原值不相等，才插入log操作日志
                insertLog(mtrlChangeRow, mtrlChangeUpParam, null);
            }
            mtrlChangeRow.setObject("mtrl_change_stat", mtrlChangeUpParam.getObject("mtrl_change_stat"));
        }
    }
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        if(event.getModel() == this){
            if (isInsert || isUpdate) {
                // The code is always generated on insert, replacing any value the client sent.
                if(isInsert) {//新建时自动生成单号
                    DataRow params = new DataRowImpl();
                    params.setString("org_code", event.getCurrentRow().getString("org_code"));
                    params.setString("dn_rule_code", "MAS_MTRL_CHANGE_CODE");
                    event.getCurrentRow().setString("mtrl_change_code", this.bsService.createCode(params));
                }
            }
            // Only header updates and deletes are gated here. The stored header must exist and be
            // at audit status 1; child line changes are not status-checked in this method. Keys
            // are read with getStringOrOld so the same code serves updates and deletes.
            if (isUpdate || isDelete) {
                //校验是否为草稿状态
                DataRow param = DataRowImpl.create();
                param.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                param.setString("mtrl_change_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mtrl_change_code"));
                DataRow changeRow = this.checkHelper.checkData("mas_mtrl_change", param,  1L);
                this.checkHelper.checkStat(changeRow, "mtrl_change_code", "mas_audit_stat", 1);
            }
            if (isInsert || isUpdate) {
                DataRow currentRow = event.getCurrentRow();
                // Store and organisation are read the same way, so an update that leaves
                // store_code unchanged still validates the stored store.
                String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                String storeCode = DataRowUtils.getStringOrOld(currentRow, "store_code");
                //校验仓库
                DataRow storeParam = new DataRowImpl();
                storeParam.setString("org_code", orgCode);
                storeParam.setString("store_code", storeCode);
                // The store must exist and pass the checks under this flag. The organisation used
                // for the parameters is the store row's own org_code.
                DataRow bsStore = this.checkHelper.checkData("bs_store", storeParam,  0x40010209L);
                int bsp132 = this.bsOrgPrmService.getInt(bsStore.getString("org_code"), "bsp132", true);
                int bsp035 = this.bsOrgPrmService.getInt(bsStore.getString("org_code"), "bsp035", true);
                if (1 == bsp132 && 2 == bsp035) {
                    this.checkHelper.checkData("bs_store", storeParam, 0x80000L);
                }
            }
        }
        //校验物料
        if(event.getModel() == getModel("mas_mtrl_change_mtrl_af") && (isInsert || isUpdate)){
            DataRow currentRow = event.getCurrentRow();
            String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
            String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");
            String skuCode = DataRowUtils.getStringOrOld(currentRow, "sku_code");
            checkMtrlBonded(orgCode,mtrlCode,skuCode);
        }
        if(event.getModel().getModelCode().equals("mas_mtrl_change_mtrl_be") && (isInsert || isUpdate)){
            DataRow currentRow = event.getCurrentRow();
            String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
            String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");
            String skuCode = DataRowUtils.getStringOrOld(currentRow, "sku_code");
            checkMtrlBonded(orgCode,mtrlCode,skuCode);
        }
        //列表子模型不执行数据变更
        if (event.getModel() == getModel("mas_mtrl_change_mtrl_list")){
            // Marks the list model's row events as applied, so the merged view does not write to
            // the be table it is mapped to.
            event.setApplied(true);
        }
    }

    /**
     * The material must exist. If the organisation parameters read 1 and 2 an extra material check
     * runs. A sku is checked only when given, reusing the same parameter row with sku_code added.
     */
    private void checkMtrlBonded(String orgCode, String mtrlCode, String skuCode) {
        DataRow mtrlParam = new DataRowImpl();
        mtrlParam.setString("org_code", orgCode);
        mtrlParam.setString("mtrl_code", mtrlCode);
        this.checkHelper.checkData("bs_mtrl", mtrlParam, 9L);
        int bsp132 = this.bsOrgPrmService.getInt(orgCode, "bsp132", true);
        int bsp035 = this.bsOrgPrmService.getInt(orgCode, "bsp035", true);
        if (1 == bsp132 && 2 == bsp035) {
            this.checkHelper.checkData("bs_mtrl", mtrlParam, 0x800000L);
        }
        if (StringUtils.isNotEmpty(skuCode)) {
            mtrlParam.setString("sku_code", skuCode);
            this.checkHelper.checkData("bs_mtrl_sku_hd", mtrlParam, 9L);
        }
    }

    /**
     * Runs after a header insert or update. It re-reads the stored header and its af lines and
     * checks each af group's be lines against the change type; any BusinessException stops the
     * save. Other change_type values, and headers with no af lines, pass unchecked here.
     */
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow dataRow = event.getCurrentRow();
        if (event.getModel() == this && (isInsert || isUpdate)) {
            //校验换出与换入物料明细
            DataRow param = new DataRowImpl();
            param.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            param.setString("mtrl_change_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_change_code"));
            DataRow changeDataRow = this.checkHelper.checkData("mas_mtrl_change", param, 1L);
            String afSql = "select * from mas_mtrl_change_mtrl_af where org_code=:org_code and mtrl_change_code =:mtrl_change_code ";
            // The stored header row serves as the parameter row, supplying org_code and
            // mtrl_change_code.
            DataTable afMtrlTable = this.masterDaoHelper.select(afSql,changeDataRow);
            if (changeDataRow.getInt("change_type") == 1) {//标准换货
                //mas_mtrl_change_mtrl_af，be单笔标准换货必须数量一致
                for (DataRowImpl afRow : afMtrlTable.getRows()) {
                    String beSql = "select * from mas_mtrl_change_mtrl_be where org_code=:org_code and mtrl_change_code =:mtrl_change_code and group_no=:group_no ";
                    // The af row itself is the parameter row, which supplies group_no.
                    DataTable beMtrlTable = this.masterDaoHelper.select(beSql, afRow);
                    if (beMtrlTable.size() > 1) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0580"));
                    }
                    if (beMtrlTable.size() == 0) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0692", changeDataRow.getString("mtrl_change_code")));
                    }
                    DataRow beRow = beMtrlTable.get(0);
                    if (!NumberUtils.equal(beRow.getNumeric("change_qty"), afRow.getNumeric("change_qty"))) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0581", beRow.getNumeric("change_qty"), afRow.getNumeric("change_qty")));
                    }
                    if (Objects.equals(afRow.getObject("mtrl_code"), beRow.getObject("mtrl_code")) && Objects.equals(afRow.getObject("sku_code"), beRow.getObject("sku_code")) && Objects.equals(afRow.getObject("lotno"), beRow.getObject("lotno")) && Objects.equals(afRow.getObject("heat_code"), beRow.getObject("heat_code")) && Objects.equals(afRow.getObject("cast_no"), beRow.getObject("cast_no")) && Objects.equals(afRow.getObject("frgd_lotno"), beRow.getObject("frgd_lotno"))) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0823"));
                    }
                }
            } else if (changeDataRow.getInt("change_type") == 2) {//自动换货
                //每组换入物料至少需要两笔
                for (DataRowImpl afRow : afMtrlTable.getRows()) {
                    String beSql = "select * from mas_mtrl_change_mtrl_be where org_code=:org_code and mtrl_change_code =:mtrl_change_code and group_no=:group_no ";
                    DataTable beMtrlTable = this.masterDaoHelper.select(beSql, afRow);
                    if (beMtrlTable.size() < 2) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0582"));
                    }
                }
            }
        }
    }

    @Override
    public DataRow confirm(Params params) {
        // Delegates to the framework handler, which calls confirmRow for each row.
        return internalConfirm(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        // Delegates to the framework handler, which calls unSubmitRow for each row.
        return internalUnSubmit(params);
    }

    @Override
    public DataRow closeDoc(Params params) {
        // Delegates to the framework handler, which calls closeDocRow for each row.
        return internalCloseDoc(params);
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // Confirms one header: it must be at audit status 1 and have at least one af line and one
        // be line. It then moves to status 2, recording the auditor and the server time.
        super.confirmRow(params, dataRow);
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{1});
        //判断是否至少有一笔标准换货单/自动换货单
        String afSql = "select 1 from mas_mtrl_change_mtrl_af where org_code = :org_code and mtrl_change_code = :mtrl_change_code ";
        // The af check comes first, so a document with no lines reports 0576 rather than 0692.
        if (!this.masterDaoHelper.hasData(afSql, dataRow)) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0576", dataRow.getString("mtrl_change_code")));
        }
        //替代料物料为空，不加审核
        String beSql = "select 1 from mas_mtrl_change_mtrl_be where org_code = :org_code and mtrl_change_code = :mtrl_change_code ";
        if (!this.masterDaoHelper.hasData(beSql, dataRow)) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0692", dataRow.getString("mtrl_change_code")));
        }

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("mas_audit_stat", 2);
        // audit_by is null when no user is attached to the request.
        updateParams.setObject("audit_by", this.requestHelper.getUser() != null ? this.requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", this.masterDaoHelper.getServerDateTime());
        // 乐观锁校验
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, "mas_audit_stat", "audit_by", "org_code", "mtrl_change_code");

        this.masterDaoHelper.updateTable("mas_mtrl_change", updateParams);
        insertLog(dataRow, updateParams, this.messageHelper.get("common.ui.button.confirm"));
        // Document log under EVT_BS00035, alongside the operation log labelled with the confirm
        // button text.
        insertBsDocLog(updateParams,"EVT_BS00035");
    }

    /**
     * Loads the stored header by its keys and requires mas_audit_stat to be one of the given
     * values. It returns the stored row, so callers use database values rather than request values
     * for their old_ guards.
     */
    private DataRow checkAuditStatByCheckData(DataRow dataRow, int[] statValues){
        DataRow checkPmnAuditStatParams = new DataRowImpl();
        checkPmnAuditStatParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        checkPmnAuditStatParams.setString("mtrl_change_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_change_code"));
        DataRow checkedRow = this.checkHelper.checkData("mas_mtrl_change", checkPmnAuditStatParams, 1L);
        this.checkHelper.checkStat(checkedRow, "mtrl_change_code", "mas_audit_stat", statValues);
        return checkedRow;
    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // Returns a confirmed header (audit status 2, change status 1) to audit status 1. It
        // clears the auditor and audit date and records the reason in bs_unapply_log under the
        // header's global_id.
        super.unSubmitRow(params, dataRow);
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{2});
        //换货状态为1时才能进行反确认操作
        this.checkHelper.checkStat(row, "mtrl_change_code", "mtrl_change_stat", 1);
        String reason = params.getString("reason");
        // Checks the passed-in row's change status as well as the stored one.
        int mtrlChangeStat = dataRow.getInt("mtrl_change_stat");
        if(1 != mtrlChangeStat){
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"mtrl_change_code","mtrl_change_stat"));
        }
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("mas_audit_stat", 1);
        updateParams.setNull("audit_by");
        updateParams.setNull("audit_date");

        // The old values come from the stored row, so the update matches only while the stored
        // auditor and status are unchanged.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, "mas_audit_stat", "audit_by", "org_code", "mtrl_change_code");

        this.masterDaoHelper.updateTable("mas_mtrl_change", updateParams);
        insertLog(dataRow, updateParams, this.messageHelper.get("common.ui.button.unsubmit"));
        //记录文档日志
        insertBsDocLog(updateParams, "EVT_BS00031");
        DataRow insertUnapplyLog = DataRowImpl.create();
        // Each unapply entry gets its next sequence value. unapplyLogModel lists these newest
        // first.
        insertUnapplyLog.setObject("unapplylog_inc",this.masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        this.masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // Closes a header at audit status 2 and change status 2. It releases the type 7 locks on
        // its type 1 LPN lines, then moves to audit status 3 with close_by and close_date.
        super.closeDocRow(params, dataRow);
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{2});
        //换货状态为2时才能进行结单操作
        this.checkHelper.checkStat(row, "mtrl_change_code", "mtrl_change_stat", 2);
        // Unlocking runs before the status update, so a failure while unlocking stops the close
        // before the header changes.
        saveStockUnLock(dataRow);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("mas_audit_stat", 3);
        updateParams.setObject("close_by", this.requestHelper.getUser() != null ? this.requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("close_date", this.masterDaoHelper.getServerDateTime());

        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, "mas_audit_stat", "close_by", "org_code", "mtrl_change_code");
        this.masterDaoHelper.updateTable("mas_mtrl_change", updateParams);
        insertLog(dataRow, updateParams, this.messageHelper.get("common.ui.button.closedoc"));
        //记录文档日志
        insertBsDocLog(updateParams, "EVT_BS00030");
    }
    /**
     * Writes an operation log of type "m". The full update parameters, old_ values included, are
     * stored as log_data, keyed by the document code. remark is null when called from
     * changeLpnDelete.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "mtrl_change_code"));
        logParams.setString("remark", remark);
        this.masterDaoHelper.insertImsLog(logParams);
    }
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(final @RequestBody Params params) {
        // Reports a dedicated message for a missing template before the generic parameter check.
        if (params.notExistsOrIsEmpty("label_temp_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0766"));
        }
        this.checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"}, 3L);
        DataTable selectData = params.getObject("select_data", DataTable.class);
        DataTable printTable = new DataTable();
        selectData.forEach(e -> {
            String sql = "select mas_mtrl_change_lpn.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type,bs_mtrl.mtrl_ptype,\n" + "bs_lpn_stock.sku_code ,bs_mtrl_sku_hd.sku_name,bs_lpn_stock.lotno,bs_lpn_stock_mas.heat_code ,bs_lpn_stock_mas.cast_no ,bs_lpn_stock_mas.frgd_lotno,bs_lpn_stock_mas.heat_lotno\n" + "from mas_mtrl_change_lpn\n" + "left join bs_lpn_stock on mas_mtrl_change_lpn.lpn_id =bs_lpn_stock.lpn_id \n" + "left join bs_lpn_stock_mas on bs_lpn_stock.lpn_id =bs_lpn_stock_mas.lpn_id \n" + "left join bs_mtrl on mas_mtrl_change_lpn.org_code = bs_mtrl.org_code and mas_mtrl_change_lpn.mtrl_code = bs_mtrl.mtrl_code\n" + "left join bs_mtrl_sku_hd on bs_lpn_stock.org_code = bs_mtrl_sku_hd.org_code and bs_lpn_stock.mtrl_code =bs_mtrl_sku_hd.mtrl_code and bs_lpn_stock.sku_code =bs_mtrl_sku_hd.sku_code\n" + "where mas_mtrl_change_lpn.org_code =:org_code \n" + "and mas_mtrl_change_lpn.mtrl_change_code =:mtrl_change_code \n" + "and mas_mtrl_change_lpn.lpn_id =:lpn_id\n";
            DataRow lpnKeyParams = new DataRowImpl();
            lpnKeyParams.setString("org_code", e.getString("org_code"));
            lpnKeyParams.setString("mtrl_change_code", e.getString("mtrl_change_code"));
            lpnKeyParams.setString("lpn_id", e.getString("lpn_id"));
            // Each selected row is looked up by org, document code and lpn_id, so print data comes
            // from the stored line and its stock, not from the client's copy.
            DataRow printRow = this.masterDaoHelper.selectOne(sql, lpnKeyParams);
            printTable.add((DataRowImpl)printRow);
        });
        // The first row fixes the reference class. For example, if the first row has ptype 2 its
        // class is 1; a later row with ptype 5 has class 2 and raises 0879.
        int mtrlPtypeRes = getMtrlPtype((DataRowImpl)printTable.get(0));
        for (DataRowImpl row : printTable.getRows()) {
            if (1 != row.getInt("mg_type")) {
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(row, "mtrl_code", "mg_type"));
            }
            if (getMtrlPtype(row) != mtrlPtypeRes) {
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0879"));
            }
        }
        DataRow result = this.bsLabelPrintService.checkLabelTempData(params);
        checkHelper.translationColumnMap(printTable);
        // For tool type 3, print_date, created_date and updated_date become formatted strings.
        // Other tools receive the raw date values.
        if (result.getInt("prt_tool_type") == 3) {
            List<String> dateAttrKeyList = Arrays.asList("print_date", "created_date", "updated_date");
            for (DataRow dataRow : printTable.getRows()) {
                for (String key : dateAttrKeyList) {
                    if (dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, this.formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }
        printTable.setTableName("mas_mtrl_change_lpn");
        result.setObject("print_datas", printTable);
        // The request URI is added to params before the custom hook runs, so the hook receives it.
        params.setObject("cur_uri", this.requestHelper.getRequest().getRequestURI());
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.masServiceIntercept.masGetWebPrintDataApi(params, result);//调客制化接口
        });
        return result;
    }

    /**
     * Classifies ptype 2 or 3 as 1 and any other value as 2. The class is stored on the row as
     * mtrl_ptype_res, so it travels with the print data, and is also returned.
     */
    private int getMtrlPtype(DataRow dataRow) {
        if ((dataRow.getInt("mtrl_ptype") != 2) && (dataRow.getInt("mtrl_ptype") != 3)) {
            dataRow.setInt("mtrl_ptype_res", 2);
        } else {
            dataRow.setInt("mtrl_ptype_res", 1);
        }
        return dataRow.getInt("mtrl_ptype_res");
    }

    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(final @RequestBody Params params) {

        DataTable selectData = this.checkHelper
                .checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);

        // 初始化变量(用于返回前台)
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // 原值字段
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, "global_id", "org_code",
                    "mtrl_change_code", "lpn_id", "is_print", "print_by", "print_date", "print_cn");
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_by",
                    this.requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date",
                    this.masterDaoHelper.getServerDateTime());
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1L);

            updateList.add(updateRow);
        }

        // 更新换货lpn明细表
        this.masterDaoHelper.updateTable("mas_mtrl_change_lpn", updateList);

        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);

        return result;
    }

    /**
     * Releases type 7 locks only on this document's LPN lines with mtrl_change_type 1; lines of
     * type 2 are not touched. Each release writes an operation log and a stock log.
     */
    private void saveStockUnLock(DataRow dataRow) {
        String sql = "select mas_mtrl_change_lpn.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type \n" + "from mas_mtrl_change_lpn\n" + "left join bs_mtrl on mas_mtrl_change_lpn.org_code = bs_mtrl.org_code and mas_mtrl_change_lpn.mtrl_code = bs_mtrl.mtrl_code\n" + "where mas_mtrl_change_lpn.org_code =:org_code and mas_mtrl_change_lpn.mtrl_change_code =:mtrl_change_code and mas_mtrl_change_lpn.mtrl_change_type=1 \n";
        DataRow changeMtrlLpnParams = new DataRowImpl();
        changeMtrlLpnParams.setString("org_code", dataRow.getString("org_code"));
        changeMtrlLpnParams.setString("mtrl_change_code",dataRow.getString("mtrl_change_code"));
        DataTable dataTable = this.masterDaoHelper.select(sql, changeMtrlLpnParams);
        for (DataRow lpnRow : dataTable.getRows()) {
            DataRow lpnParams = new DataRowImpl();
            lpnParams.setObject("lpn_id",lpnRow.getObject("lpn_id"));
            lpnParams.setLong("check_type",1);
            lpnParams.setString("model_code","bs_lpn_stock");
            DataRow lpnStockRow = this.checkHelper.checkData(lpnParams);
            if (lpnStockRow.getInt("lpn_lock_type") == 7) {
                DataRow updateParams = DataRowImpl.create();
                updateParams.setObject("lpn_lock_type", 0);
                updateParams.setNull("ref_lock_code");
                updateParams.setObject("old_lpn_id",lpnStockRow.getObject("lpn_id"));
                updateParams.setObject("old_lpn_lock_type",lpnStockRow.getObject("lpn_lock_type"));
                updateParams.setObject("old_ref_lock_code",lpnStockRow.getObject("ref_lock_code"));
                this.masterDaoHelper.updateTable("bs_lpn_stock",updateParams);

                // 插入mas的操作日志表
                DataRow imsLogParams = new DataRowImpl();
                imsLogParams.setString("log_type", "m");
                imsLogParams.setObject("log_data", updateParams);
                // Unlike the document logs, this operation log uses the lpn_id as its doc_code.
                imsLogParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "lpn_id"));
                this.masterDaoHelper.insertImsLog(imsLogParams);
                // 库存 lpn 日志
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("evt_code","EVT_MAS0001");
                BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(),lpnStockRow,new String[]{"org_code","lpn_id","mtrl_code"});
                DataRow bsLogDataRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(bsLogDataRow,updateParams,new String[]{"old_lpn_lock_type","lpn_lock_type","old_ref_lock_code","ref_lock_code"});
                bsLogDto.add("bs_lpn_stock").addAll(bsLogDataRow);
                this.bsService.insertBsLog(bsLogDto);
            }
        }
    }

    /**
     * Writes one document log entry with the org, event code, server time, document code and
     * doc_src_type 2. The update parameters, old_ values included, go under mas_mtrl_change.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams,"org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", this.masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams,"mtrl_change_code"));
        bsLogDto.getBody().setInt("doc_src_type",2);
        bsLogDto.add("mas_mtrl_change").addAll(updateParams);
        this.bsService.insertBsDocLog(bsLogDto);
    }


}
