/*
 * Keeps a material change document: a master row, numbered groups of af lines, be lines nested
 * under each af line, the LPNs tied to it, and a log of reversal reasons. Saving runs through
 * beforeUpdateRow and afterUpdateRow. Those hooks assign the document code, mirror line attributes
 * into the af_mas and be_mas tables, and check the group structure against change_type.
 * wms_audit_stat moves from draft (1) to posted (4) on submit and to audited (2) on confirm.
 * unSubmit steps it back one level, and closing sets 3 and releases LPN stock locked with type 7.
 * Extra endpoints read free stock, remove LPNs from a document, and build and mark label prints.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.WmsServiceIntercept;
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
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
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
 * 换料单Model
 */
@DataModel("wms/wmsMtrlChange")
public class WmsMtrlChangeModel extends MasterDataModel implements SubmitOperation, ConfirmOperation, UnSubmitOperation, CloseDocOperation {

    /**
     * Makes document codes in beforeUpdateRow and writes the bs event logs for LPN unlocks and
     * status changes.
     */
    @Autowired
    private BsService bsService;
    /**
     * Loads the label template data that getPrintData returns.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Hook that getPrintData calls last, giving custom code the request params and the result row.
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;
    /**
     * Turns date columns into strings in getPrintData when the print tool type is 3.
     */
    @Autowired
    private FormatHelper formatHelper;
    /**
     * Reads the organisation parameters bsp132 and bsp035, which switch on extra store and
     * material checks.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Builds the model tree: the master table, an af sub-model with the be sub-model nested inside
     * it, a read-only combined list, the LPN table and the reversal log.
     */
    public WmsMtrlChangeModel() {
        // region 换料主表
        setModelCode("wms_mtrl_change");
        // Every join is a left join, so a document whose store, customer, department or users have
        // no match still loads, with null names. ims_user is joined three times, as su, au and cu,
        // for the post, audit and close users.
        setBaseSelectSql("select wms_mtrl_change.*,bs_store.store_name ,bs_cust.cust_name ,ims_dept.dept_name ,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "su.user_name post_by_name,\n" +
                "au.user_name as audit_name,\n" +
                "cu.user_name as close_name\n" +
                "from wms_mtrl_change\n" +
                "left join ims_org on wms_mtrl_change.org_code = ims_org.org_code\n" +
                "left join vi_created_name on wms_mtrl_change.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_mtrl_change.updated_by=vi_updated_name.user_code\n" +
                "left join bs_store on wms_mtrl_change.org_code =bs_store.org_code and wms_mtrl_change.store_code =bs_store.store_code \n" +
                "left join bs_cust on wms_mtrl_change.cust_code =bs_cust.cust_code \n" +
                "left join ims_dept on wms_mtrl_change.org_code =ims_dept.org_code and wms_mtrl_change.dept_code =ims_dept.dept_code \n" +
                "left join ims_user su on su.user_code = wms_mtrl_change.post_by left join ims_user au on au.user_code =wms_mtrl_change.audit_by \n" +
                "left join ims_user cu on cu.user_code =wms_mtrl_change.close_by\n");

        // org_code, store_code and dept_code each get a relation rule against their lookup table,
        // all built from the same flag value.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        setAutoCodeColumns(new String[]{"mtrl_change_code"});//自动生成单号，通过bsService.createCode方法
        setUpdateWhereColumns(new String[]{"store_code"});
        // change_type matters after saving: afterUpdateRow needs exactly one be row per group when
        // it is 1, and at least two when it is 2.
        setDefaultValueProvider(values -> {
            values.setInt("wms_audit_stat", 1);         // 草稿
            values.setInt("change_type", 1);            // 换材质类型
            values.setInt("mtrl_change_stat", 1);       // 无执行
        });
        // endregion 换料主表

        // region af表代码
        SubDataModel wmsMtrlChangeMtrlAfModel = new SubDataModel("wms_mtrl_change_mtrl_af");
        // The af rows are wrapped as alias xx with a trailing where 1=1, so more conditions can be
        // added with and. heat_code, cast_no and frgd_lotno come from af_mas, joined on the group
        // only, and rows sort by group_no and then mtrl_code.
        wmsMtrlChangeMtrlAfModel.setBaseSelectSql("select xx.* from (\n" +
                "select af.*,afmas.heat_code,afmas.cast_no,afmas.frgd_lotno,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.is_use_sku,bs_mtrl.munit,bs_mtrl.mg_type ,bs_mtrl_sku_hd.sku_name,vi_created_name.created_name,vi_updated_name.updated_name \n" +
                "from wms_mtrl_change_mtrl_af af\n" +
                "left join wms_mtrl_change_af_mas afmas on af.org_code = afmas.org_code and af.mtrl_change_code = afmas.mtrl_change_code and af.group_no = afmas.group_no\n" +
                "left join bs_mtrl on af.org_code = bs_mtrl.org_code and af.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_mtrl_sku_hd on af.org_code = bs_mtrl_sku_hd.org_code and af.mtrl_code =bs_mtrl_sku_hd.mtrl_code and af.sku_code =bs_mtrl_sku_hd.sku_code\n" +
                "left join vi_created_name on af.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on af.updated_by=vi_updated_name.user_code\n" +
                "where af.org_code =:org_code and af.mtrl_change_code =:mtrl_change_code \n" +
                "order by af.group_no,af.mtrl_code asc\n" +
                ")xx where 1=1\n");
        // New af rows start with nothing completed.
        wmsMtrlChangeMtrlAfModel.setDefaultValueProvider(values -> values.setNumeric("cmp_qty", BigDecimal.ZERO));
        // group_no is numbered automatically, starting at 1. It is the key that ties af rows to
        // their af_mas row, their be rows and the LPN rows.
        wmsMtrlChangeMtrlAfModel.setAutoIncColumnCode("group_no");
        wmsMtrlChangeMtrlAfModel.setAutoIncBaseNum(1);
        wmsMtrlChangeMtrlAfModel.setUpdateWhereColumns(new String[]{"mtrl_code", "sku_code"});
        // endregion af表代码

        add(wmsMtrlChangeMtrlAfModel);

        // region be表代码
        SubDataModel wmsMtrlChangeMtrlBeModel = new SubDataModel("wms_mtrl_change_mtrl_be");
        // This query filters on :group_no, which only an af row supplies, so be rows are always
        // read per af group. be_mas is joined on mtrl_code as well, so each material in a group
        // has its own attribute row.
        wmsMtrlChangeMtrlBeModel.setBaseSelectSql("select be.*,bemas.heat_code,bemas.cast_no,bemas.frgd_lotno,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.is_use_sku,bs_mtrl.munit,bs_mtrl.mg_type,bs_mtrl_sku_hd.sku_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from wms_mtrl_change_mtrl_be be\n" +
                "left join wms_mtrl_change_be_mas bemas on be.org_code = bemas.org_code and be.mtrl_change_code = bemas.mtrl_change_code and be.group_no = bemas.group_no and be.mtrl_code = bemas.mtrl_code\n" +
                "left join bs_mtrl on be.org_code = bs_mtrl.org_code and be.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_mtrl_sku_hd on be.org_code = bs_mtrl_sku_hd.org_code and be.mtrl_code =bs_mtrl_sku_hd.mtrl_code and be.sku_code =bs_mtrl_sku_hd.sku_code\n" +
                "left join vi_created_name on be.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on be.updated_by=vi_updated_name.user_code\n" +
                "where be.org_code =:org_code \n" +
                "and be.mtrl_change_code =:mtrl_change_code \n" +
                "and be.group_no=:group_no");
        // New be rows also start with cmp_qty at zero. changeLpnDelete later lowers it and raises
        // uncmp_qty.
        wmsMtrlChangeMtrlBeModel.setDefaultValueProvider(values -> values.setNumeric("cmp_qty", BigDecimal.ZERO));
        // 添加时关联主键自动添加
        wmsMtrlChangeMtrlBeModel.setAutoFillColumns(new String[]{"org_code", "mtrl_change_code", "group_no"});
        wmsMtrlChangeMtrlBeModel.setUpdateWhereColumns(new String[]{"mtrl_code", "sku_code"});
        // The be model sits under the af model, not under the master, so its auto-filled group_no
        // and its :group_no parameter come from the parent af row.
        wmsMtrlChangeMtrlAfModel.add(wmsMtrlChangeMtrlBeModel);
        // endregion be表代码

        // region 自定义列表
        SubDataModel wmsMtrlChangeMtrlListModel = new SubDataModel("wms_mtrl_change_mtrl_list");
        // 列表对应be表
        wmsMtrlChangeMtrlListModel.setTableName("wms_mtrl_change_mtrl_be");
        // Merges af and be rows into one grid. af rows are tagged mtrl_change_type 2 with dosage
        // 0, and be rows are tagged 1 with their own dosage. Sorting by group_no and then type
        // puts each group's be rows before its af rows. The table name points at the be table, but
        // beforeUpdateRow marks every change here as applied, so this model never writes.
        wmsMtrlChangeMtrlListModel.setBaseSelectSql("select xx.* from (\n" +
                "select aa.* from (\n" +
                "select af.global_id,af.org_code,af.mtrl_change_code,af.group_no,af.mtrl_code,af.change_qty,af.lotno,af.sku_code,af.uncmp_qty,af.cmp_qty,0 dosage,af.remark,af.created_by,af.created_date,af.updated_by,af.updated_date,\n" +
                "afmas.heat_code,afmas.cast_no,afmas.frgd_lotno,2 as mtrl_change_type,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type ,bs_mtrl_sku_hd.sku_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from wms_mtrl_change_mtrl_af af\n" +
                "left join wms_mtrl_change_af_mas afmas on af.org_code = afmas.org_code and af.mtrl_change_code = afmas.mtrl_change_code and af.group_no = afmas.group_no\n" +
                "left join bs_mtrl on af.org_code = bs_mtrl.org_code and af.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_mtrl_sku_hd on af.org_code = bs_mtrl_sku_hd.org_code and af.mtrl_code =bs_mtrl_sku_hd.mtrl_code and af.sku_code =bs_mtrl_sku_hd.sku_code\n" +
                "left join vi_created_name on af.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on af.updated_by=vi_updated_name.user_code\n" +
                "where af.org_code =:org_code and af.mtrl_change_code =:mtrl_change_code\n" +
                "union all \n" +
                "select be.global_id,be.org_code,be.mtrl_change_code,be.group_no,be.mtrl_code,be.change_qty,be.lotno,be.sku_code,be.uncmp_qty,be.cmp_qty,be.dosage,be.remark,be.created_by,be.created_date,be.updated_by,be.updated_date,\n" +
                "bemas.heat_code,bemas.cast_no,bemas.frgd_lotno,1 as mtrl_change_type,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type ,bs_mtrl_sku_hd.sku_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from wms_mtrl_change_mtrl_be be\n" +
                "left join wms_mtrl_change_be_mas bemas on be.org_code = bemas.org_code and be.mtrl_change_code = bemas.mtrl_change_code and be.group_no = bemas.group_no and be.mtrl_code = bemas.mtrl_code\n" +
                "left join bs_mtrl on be.org_code = bs_mtrl.org_code and be.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_mtrl_sku_hd on be.org_code = bs_mtrl_sku_hd.org_code and be.mtrl_code =bs_mtrl_sku_hd.mtrl_code and be.sku_code =bs_mtrl_sku_hd.sku_code\n" +
                "left join vi_created_name on be.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on be.updated_by=vi_updated_name.user_code\n" +
                "where be.org_code =:org_code and be.mtrl_change_code =:mtrl_change_code\n" +
                ")aa\n" +
                "order by group_no,mtrl_change_type,mtrl_code asc\n" +
                ")xx where 1=1");
        add(wmsMtrlChangeMtrlListModel);
        // endregion 自定义列表

        // region lpn表
        SubDataModel wmsMtrlChangeLpnModel = new SubDataModel("wms_mtrl_change_lpn");
        // sku_code, lotno and the heat, cast and forging attributes are read from the current
        // bs_lpn_stock and bs_lpn_stock_mas rows, not from the change LPN row.
        wmsMtrlChangeLpnModel.setBaseSelectSql("select xx.* from (\n" +
                "select wms_mtrl_change_lpn.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type,bs_mtrl.mtrl_ptype,bs_lpn_stock.sku_code ,bs_mtrl_sku_hd.sku_name,bs_lpn_stock.lotno, bs_lpn_stock_mas.heat_code ,bs_lpn_stock_mas.cast_no ,bs_lpn_stock_mas.frgd_lotno,bs_lpn_stock_mas.heat_lotno,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from wms_mtrl_change_lpn\n" +
                "left join bs_mtrl on wms_mtrl_change_lpn.org_code = bs_mtrl.org_code and wms_mtrl_change_lpn.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_lpn_stock on wms_mtrl_change_lpn.lpn_id =bs_lpn_stock.lpn_id \n" +
                "left join bs_lpn_stock_mas on bs_lpn_stock.lpn_id =bs_lpn_stock_mas.lpn_id \n" +
                "left join bs_mtrl_sku_hd on bs_lpn_stock.org_code = bs_mtrl_sku_hd.org_code and bs_lpn_stock.mtrl_code =bs_mtrl_sku_hd.mtrl_code and bs_lpn_stock.sku_code =bs_mtrl_sku_hd.sku_code\n" +
                "left join vi_created_name on wms_mtrl_change_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_mtrl_change_lpn.updated_by=vi_updated_name.user_code\n" +
                "where wms_mtrl_change_lpn.org_code =:org_code and wms_mtrl_change_lpn.mtrl_change_code =:mtrl_change_code\n" +
                "order by wms_mtrl_change_lpn.group_no,wms_mtrl_change_lpn.mtrl_change_type,wms_mtrl_change_lpn.mtrl_code asc\n" +
                ")xx where 1=1\n");
        add(wmsMtrlChangeLpnModel);
        // endregion lpn表

        // region 记录明细表
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Reversal reasons are linked by the master row's global_id, which unSubmitRow stores as
        // unapply_global_id. Sorting by the sequence column descending puts the newest first.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
        // end region 记录明细表
    }

    /**
     * Turns the list filters on mtrl_code and lpn into exists subqueries, so a document matches
     * when any of its af, be or LPN rows carries the value. Each subquery is tied to the outer row
     * through the alias xx.
     */
    @Override
    public void beforeSelect(final SelectParams selectParams, DataRow fixedParams) {
        // mtrl_code条件转子查询
        Collection<ConditionDto> aList = selectParams.getConditionDto("mtrl_code");
        if (CollectionUtils.isNotEmpty(aList)) {
            // If several mtrl_code conditions arrive, only the one getAnyOne returns is rewritten.
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            // The operator becomes sql and the value becomes the subquery text. Whatever operator
            // the client sent is dropped, and the subquery compares with plain equality.
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            // The user's value must be copied into fixedParams as :mtrl_code before the next line
            // replaces it with SQL, or the bound value would be lost.
            fixedParams.setObject("mtrl_code", conditionDto.getCondition().getValue());
            conditionDto.getCondition().setValue(
                    "exists (select 1 from wms_mtrl_change_mtrl_af af\n" +
                            "where af.org_code =xx.org_code and af.mtrl_change_code=xx.mtrl_change_code and af.mtrl_code =:mtrl_code )\n" +
                            "or exists (select 1 from wms_mtrl_change_mtrl_be be\n" +
                            "where be.org_code =xx.org_code and be.mtrl_change_code=xx.mtrl_change_code and be.mtrl_code =:mtrl_code )"
            );
        }
        // lpn条件转子查询
        Collection<ConditionDto> bList = selectParams.getConditionDto("lpn");
        // Handled the same way as mtrl_code, but only against the LPN table's lpn column.
        if (CollectionUtils.isNotEmpty(bList)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(bList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            fixedParams.setObject("lpn", conditionDto.getCondition().getValue());
            conditionDto.getCondition().setValue(
                    "exists (select 1 from wms_mtrl_change_lpn lp\n" +
                            "where lp.org_code =xx.org_code and lp.mtrl_change_code=xx.mtrl_change_code and lp.lpn =:lpn )"
            );
        }
    }

    /**
     * 获取指定库存地的物料数量
     */
    @ResponseBody
    @PostMapping("/selectMtrlStock")
    public DataRow selectMtrlStock(@RequestBody final Params params) {
        // org_code, store_code and mtrl_code are checked with one flag, and the five optional
        // attributes with another.
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"sku_code", "lotno", "cast_no", "heat_code", "frgd_lotno"}, 1L);
        // Sums positive, unexpired LPN quantity with the given status filters. Each attribute maps
        // null or empty to '-' on both sides, so a blank parameter matches only stock with a blank
        // attribute, not any stock. For example, sku_code null against stock sku '' gives '-' =
        // '-' and matches, while stock sku 'A' gives 'A' <> '-' and is left out.
        String sql = "select sum(s.lpn_qty) stock_qty\n" +
                "from bs_lpn_stock  s left join bs_lpn_stock_mas st on s.lpn_id=st.lpn_id\n" +
                "where s.mtrl_code =:mtrl_code and s.store_code=:store_code \n" +
                "and s.org_code=:org_code \n" +
                "and (s.exp_date is null or s.exp_date > :current_date )\n" +
                "and coalesce (nullif(s.sku_code,n''),n'-')=coalesce (nullif(cast(:sku_code as varchar(50)) ,''),'-')\n" +
                "and coalesce (nullif(s.lotno,n''),n'-')=coalesce (nullif(cast(:lotno as varchar(50)) ,''),'-')\n" +
                "and coalesce (nullif(st.cast_no,n''),n'-')=coalesce (nullif(cast(:cast_no as varchar(50)) ,''),'-')\n" +
                "and coalesce (nullif(st.heat_code,n''),n'-')=coalesce (nullif(cast(:heat_code as varchar(50)) ,''),'-')\n" +
                "and coalesce (nullif(st.frgd_lotno,n''),n'-')=coalesce (nullif(cast(:frgd_lotno as varchar(50)) ,''),'-')\n" +
                "and s.lpn_qty >0 and s.qlty_stat<>1 and s.loc_stat=1\n" +
                "and s.lpn_lock_type=0 and s.is_rc='n' and s.is_scrap='n'\n";
        // Only these nine values are bound. Other request keys never reach the SQL.
        DataRow stockParams = new DataRowImpl();
        stockParams.setObject("org_code", params.getObject("org_code"));
        stockParams.setObject("store_code", params.getObject("store_code"));
        stockParams.setObject("mtrl_code", params.getObject("mtrl_code"));
        stockParams.setObject("sku_code", params.getObject("sku_code"));
        stockParams.setObject("lotno", params.getObject("lotno"));
        stockParams.setObject("cast_no", params.getObject("cast_no"));
        stockParams.setObject("heat_code", params.getObject("heat_code"));
        stockParams.setObject("frgd_lotno", params.getObject("frgd_lotno"));
        // Expiry is judged against the database server's time, not the client's.
        stockParams.setObject("current_date", masterDaoHelper.getServerDateTime());
        DataRow dataRow = masterDaoHelper.selectOne(sql, stockParams);
        // A sum over no rows returns null, and selectOne may return no row. Both cases come back
        // as stock_qty 0, so callers always get a number.
        if (dataRow == null) {
            dataRow = new DataRowImpl();
        }
        if (dataRow.notExistsOrIsNull("stock_qty")) {
            dataRow.setNumeric("stock_qty", BigDecimal.ZERO);
        }
        return dataRow;
    }


    /**
     * Runs in one transaction. For each selected LPN it deletes the change LPN row, releases a
     * type 7 stock lock, moves the LPN quantity on the matching be row from completed back to
     * uncompleted, and recalculates the document's mtrl_change_stat.
     */
    @ResponseBody
    @PostMapping("/changeLpnDelete")
    @MasterTransactional
    public void changeLpnDelete(@RequestBody final Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        // Each row must carry lpn_id, group_no and mtrl_code. They pick the LPN row, the stock row
        // and the be row.
        DataTable selectLpnRows = params.getObject("select_lpn_rows", DataTable.class);
        // 获取主文件
        DataRow mtrlChangeParams = new DataRowImpl();
        mtrlChangeParams.setString("org_code", params.getString("org_code"));
        mtrlChangeParams.setString("mtrl_change_code", params.getString("mtrl_change_code"));
        mtrlChangeParams.setLong("check_type", 33L);
        mtrlChangeParams.setObject("_stat_values_in_wms_audit_stat", Arrays.asList(1, 2));
        mtrlChangeParams.setString("model_code", "wms_mtrl_change");
        // The document is only accepted while wms_audit_stat is 1 or 2. The returned row holds the
        // mtrl_change_stat used as the old value on the first pass.
        DataRow mtrlChangeRow = checkHelper.checkData(mtrlChangeParams);
        for (int i = 0; i < selectLpnRows.size(); i++) {
            DataRow lpnRow = selectLpnRows.get(i);
            // 删除换料LPN记录
            DataRow delChangeLpnParams = new DataRowImpl();
            delChangeLpnParams.setObject("old_org_code", params.getObject("org_code"));
            delChangeLpnParams.setObject("old_mtrl_change_code", params.getObject("mtrl_change_code"));
            delChangeLpnParams.setObject("old_lpn_id", lpnRow.getObject("lpn_id"));
            // The old_ keys give the org, document and lpn_id of the row to delete.
            masterDaoHelper.deleteTable("wms_mtrl_change_lpn", delChangeLpnParams);
            // 校验lpn文件
            DataRow lpnParams = new DataRowImpl();
            lpnParams.setObject("lpn_id", lpnRow.getObject("lpn_id"));
            lpnParams.setLong("check_type", 1L);
            lpnParams.setString("model_code", "bs_lpn_stock");
            // Reads the stock row after the delete. Its lock type decides the unlock, and its
            // lpn_qty is the amount moved between the be quantities.
            DataRow lpnStockRow = checkHelper.checkData(lpnParams);
            // 解除库存锁定
            if (lpnStockRow.getInt("lpn_lock_type") == 7) {
                DataRow lpnUpParam = DataRowImpl.create();
                lpnUpParam.setObject("lpn_lock_type", 0);
                lpnUpParam.setObject("ref_lock_code", null);
                lpnUpParam.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
                lpnUpParam.setObject("old_lpn_lock_type", lpnStockRow.getObject("lpn_lock_type"));
                lpnUpParam.setObject("old_ref_lock_code", lpnStockRow.getObject("ref_lock_code"));
                // The old lock type and reference are sent with the new values, which are lock
                // type 0 and no reference.
                masterDaoHelper.updateTable("bs_lpn_stock", lpnUpParam);
                //新建bsLog表的中的数据
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("evt_code", "EVT_MAS0001");
                bsLogDto.getBody().setString("ref_trx_code", params.getString("mtrl_change_code"));
                BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(), lpnStockRow, new String[]{"org_code", "lpn_id", "lpn", "mtrl_code"});
                DataRow bsLogDataRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(bsLogDataRow, lpnUpParam, new String[]{"old_lpn_lock_type", "lpn_lock_type", "old_ref_lock_code", "ref_lock_code"});
                bsLogDto.add("bs_lpn_stock").addAll(bsLogDataRow);
                bsService.insertBsLog(bsLogDto);
            }
            // 更新wms_mtrl_change_mtrl_be表中的数据
            DataRow changeMtrlBeParams = new DataRowImpl();
            changeMtrlBeParams.setString("org_code", params.getString("org_code"));
            changeMtrlBeParams.setString("mtrl_change_code", params.getString("mtrl_change_code"));
            changeMtrlBeParams.setObject("group_no", lpnRow.getObject("group_no"));
            changeMtrlBeParams.setString("mtrl_code", lpnRow.getString("mtrl_code"));
            changeMtrlBeParams.setLong("check_type", 1L);
            changeMtrlBeParams.setString("model_code", "wms_mtrl_change_mtrl_be");
            // The be row is found by org, document, the LPN row's group_no and its mtrl_code. Each
            // pass reads it again, so several LPNs on one be row add up.
            DataRow changeMtrlBeRow = checkHelper.checkData(changeMtrlBeParams);
            DataRow param = DataRowImpl.create();
            // With cmp_qty 10 and lpn_qty 4, cmp becomes 6 and uncmp grows by 4. With cmp_qty 0
            // and lpn_qty 12, cmp would be -12 and is held at 0, while uncmp still grows by 12.
            BigDecimal cmpQty = NumberUtils.subtract(changeMtrlBeRow.getNumeric("cmp_qty"), lpnStockRow.getNumeric("lpn_qty"));
            if (NumberUtils.less(cmpQty, BigDecimal.ZERO)) {
                cmpQty = BigDecimal.ZERO;
            }
            BigDecimal uncmpQty = NumberUtils.add(changeMtrlBeRow.getNumeric("uncmp_qty"), lpnStockRow.getNumeric("lpn_qty"));
            param.setObject("cmp_qty", cmpQty);
            param.setObject("uncmp_qty", uncmpQty);
            param.setString("old_org_code", changeMtrlBeRow.getString("org_code"));
            param.setString("old_mtrl_change_code", changeMtrlBeRow.getString("mtrl_change_code"));
            param.setObject("old_group_no", changeMtrlBeRow.getObject("group_no"));
            param.setString("old_mtrl_code", changeMtrlBeRow.getString("mtrl_code"));
            param.setObject("old_cmp_qty", changeMtrlBeRow.getObject("cmp_qty"));
            param.setObject("old_uncmp_qty", changeMtrlBeRow.getObject("uncmp_qty"));
            // The be row is updated by its key with its old quantities sent alongside.
            masterDaoHelper.updateTable("wms_mtrl_change_mtrl_be", param);
            // 更新主文件状态
            String sql = "select cmp_qty from wms_mtrl_change_mtrl_be where org_code =:org_code and mtrl_change_code =:mtrl_change_code ";
            DataRow changeMtrlBeListParams = new DataRowImpl();
            changeMtrlBeListParams.setString("org_code", params.getString("org_code"));
            changeMtrlBeListParams.setString("mtrl_change_code", params.getString("mtrl_change_code"));
            DataTable changeMtrlBeList = masterDaoHelper.select(sql, changeMtrlBeListParams);
            BigDecimal cmpQtys = changeMtrlBeList.stream().map(o -> o.getNumeric("cmp_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            DataRow mtrlChangeUpParam = DataRowImpl.create();
            // A total of zero means nothing is completed, so the status goes back to 1. Any other
            // total gives 2.
            if (NumberUtils.equal(cmpQtys, BigDecimal.ZERO)) {
                mtrlChangeUpParam.setObject("mtrl_change_stat", 1);
            } else {
                mtrlChangeUpParam.setObject("mtrl_change_stat", 2);
            }
            mtrlChangeUpParam.setObject("old_org_code", mtrlChangeRow.getString("org_code"));
            mtrlChangeUpParam.setObject("old_mtrl_change_code", mtrlChangeRow.getString("mtrl_change_code"));
            mtrlChangeUpParam.setObject("old_mtrl_change_stat", mtrlChangeRow.getObject("mtrl_change_stat"));
            masterDaoHelper.updateTable("wms_mtrl_change", mtrlChangeUpParam);
            // Compared against the status left by the previous pass, so a log entry is written
            // only when the status actually changes.
            if (mtrlChangeRow.getInt("mtrl_change_stat") != mtrlChangeUpParam.getInt("mtrl_change_stat")) {
                insertLog(mtrlChangeRow, mtrlChangeUpParam, null);
            }
            // Stores the status just written, so the next pass sends the correct
            // old_mtrl_change_stat and compares against it.
            mtrlChangeRow.setObject("mtrl_change_stat", mtrlChangeUpParam.getObject("mtrl_change_stat"));
        }
    }

    /**
     * 单据保存前校验
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Handles the master, af, be and list models in turn. One event can match more than one
        // branch only if the model checks overlap, and in the shown tree they do not.
        super.beforeUpdateRow(event);
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        if (event.getModel() == this) {
            if (isInsert || isUpdate) {
                // The code comes from bsService.createCode with rule MAS_MTRL_CHANGE_CODE for the
                // row's org and is set before the row is written, so any code the client sent is
                // replaced.
                if (isInsert) {
                    DataRow params = new DataRowImpl();
                    params.setString("org_code", event.getCurrentRow().getString("org_code"));
                    params.setString("dn_rule_code", "MAS_MTRL_CHANGE_CODE");
                    event.getCurrentRow().setString("mtrl_change_code", bsService.createCode(params));
                }
            }

            // Edits and deletes are checked against the stored row, not the incoming one, and are
            // only allowed while wms_audit_stat is 1.
            if (isUpdate || isDelete) {
                DataRow param = DataRowImpl.create();
                param.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                param.setString("mtrl_change_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mtrl_change_code"));
                checkHelper.checkStat(
                        checkHelper.checkData("wms_mtrl_change", param, 1L),
                        "mtrl_change_code", "wms_audit_stat", 1);// 草稿
            }

            if (isInsert || isUpdate) {
                DataRow currentRow = event.getCurrentRow();
                String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                String storeCode = DataRowUtils.getStringOrOld(currentRow, "store_code");
                DataRow storeParam = new DataRowImpl();
                storeParam.setString("org_code", orgCode);
                storeParam.setString("store_code", storeCode);
                // The store must pass a check with one flag. When the org has bsp132 = 1 and
                // bsp035 = 2, it must also pass a check with a second flag.
                DataRow bsStore = checkHelper.checkData("bs_store", storeParam, 1073807881L);
                int bsp132 = bsOrgPrmService.getInt(bsStore.getString("org_code"), "bsp132", true);
                int bsp035 = bsOrgPrmService.getInt(bsStore.getString("org_code"), "bsp035", true);
                if (1 == bsp132 && 2 == bsp035) {
                    checkHelper.checkData("bs_store", storeParam, 524288L);
                }
            }
        }

        // af rows are matched by model instance, while be rows below are matched by model code.
        if (event.getModel() == getModel("wms_mtrl_change_mtrl_af")) {
            DataRow currentRow = event.getCurrentRow();
            if (isInsert || isUpdate) {
                String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");
                String skuCode = DataRowUtils.getStringOrOld(currentRow, "sku_code");
                // The material and SKU are checked before the mas table is touched, so a bad line
                // writes no attribute row.
                checkMtrlBonded(orgCode, mtrlCode, skuCode);
                // 新增或修改辅助表
                if (isInsert) {
                    // The same row goes to af_mas, which keeps heat_code, cast_no and frgd_lotno
                    // per group. The af select joins it back on org, document and group_no.
                    masterDaoHelper.insertTable("wms_mtrl_change_af_mas", currentRow);
                } else {
                    masterDaoHelper.updateTable("wms_mtrl_change_af_mas", currentRow);
                }
            }
            if (isDelete) {
                // Deleting an af row also deletes its af_mas row, passing the same row.
                masterDaoHelper.deleteTable("wms_mtrl_change_af_mas", currentRow);
            }
        }
        if ("wms_mtrl_change_mtrl_be".equals(event.getModel().getModelCode())) {
            DataRow currentRow = event.getCurrentRow();
            if (isInsert || isUpdate) {
                // 检验行代码
                String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");
                String skuCode = DataRowUtils.getStringOrOld(currentRow, "sku_code");
                // Same check as for af rows, then the attributes are mirrored into be_mas. be_mas
                // is joined on mtrl_code as well as group.
                checkMtrlBonded(orgCode, mtrlCode, skuCode);
                // 新增或修改辅助表
                if (isInsert) {
                    masterDaoHelper.insertTable("wms_mtrl_change_be_mas", currentRow);
                } else {
                    masterDaoHelper.updateTable("wms_mtrl_change_be_mas", currentRow);
                }
            }
            if (isDelete) {
                masterDaoHelper.deleteTable("wms_mtrl_change_be_mas", currentRow);
            }
        }

        // 列表只用于展示，不做保存
        if (event.getModel() == getModel("wms_mtrl_change_mtrl_list")) {
            // Marking the event as applied keeps the framework from writing the combined list,
            // whose table name points at the be table.
            event.setApplied(true);
        }
    }

    /**
     * The material must exist under one flag. When the org parameters are bsp132 = 1 and bsp035 =
     * 2, it must also pass a second flag. The SKU header is checked only when skuCode is not
     * empty.
     */
    private void checkMtrlBonded(String orgCode, String mtrlCode, String skuCode) {
        DataRow mtrlParam = new DataRowImpl();
        mtrlParam.setString("org_code", orgCode);
        mtrlParam.setString("mtrl_code", mtrlCode);
        checkHelper.checkData("bs_mtrl", mtrlParam, 9L);
        int bsp132 = bsOrgPrmService.getInt(orgCode, "bsp132", true);
        int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
        if (1 == bsp132 && 2 == bsp035) {
            checkHelper.checkData("bs_mtrl", mtrlParam, 8388608L);
        }
        if (StringUtils.isNotEmpty(skuCode)) {
            // sku_code is added to the same param row only after both material checks, so those
            // checks run without it.
            mtrlParam.setString("sku_code", skuCode);
            checkHelper.checkData("bs_mtrl_sku_hd", mtrlParam, 9L);
        }
    }

    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow dataRow = event.getCurrentRow();
        // Runs only for master inserts and updates. Other models and deletes skip the structure
        // checks.
        if (event.getModel() == this && (isInsert || isUpdate)) {
            DataRow param = new DataRowImpl();
            param.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            param.setString("mtrl_change_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_change_code"));
            // Reads the stored document, so change_type is the saved value. The row also serves as
            // the org and document parameters for the af query.
            DataRow changeDataRow = checkHelper.checkData("wms_mtrl_change", param, 1L);
            // 获取AF表数据
            String afSql = "select af.*,afmas.heat_code,afmas.cast_no,afmas.frgd_lotno from wms_mtrl_change_mtrl_af af\n" +
                    "left join wms_mtrl_change_af_mas afmas on af.org_code = afmas.org_code and af.mtrl_change_code = afmas.mtrl_change_code and af.group_no = afmas.group_no\n" +
                    "where af.org_code=:org_code and af.mtrl_change_code =:mtrl_change_code";
            // af rows come with their af_mas attributes so they can be compared with be rows field
            // by field.
            DataTable afMtrlTable = masterDaoHelper.select(afSql, changeDataRow);
            // 换材质转换
            if (changeDataRow.getInt("change_type") == 1) {
                // 每组只能有一条be数据
                for (DataRowImpl afRow : afMtrlTable.getRows()) {
                    String beSql = "select be.*,bemas.heat_code,bemas.cast_no,bemas.frgd_lotno from wms_mtrl_change_mtrl_be be\n" +
                            "left join wms_mtrl_change_be_mas bemas on be.org_code = bemas.org_code and be.mtrl_change_code = bemas.mtrl_change_code and be.group_no = bemas.group_no and be.mtrl_code = bemas.mtrl_code\n" +
                            "where be.org_code=:org_code and be.mtrl_change_code =:mtrl_change_code and be.group_no=:group_no ";
                    // The af row supplies org_code, mtrl_change_code and group_no as the
                    // parameters.
                    DataTable beMtrlTable = masterDaoHelper.select(beSql, afRow);
                    // With change_type 1, a group with zero be rows or with two fails with message
                    // 2257.
                    if (beMtrlTable.size() != 1) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.2257"));
                    }
                    DataRow beRow = beMtrlTable.get(0);
                    // af与be的数量必须相等
                    if (!NumberUtils.equal(beRow.getNumeric("change_qty"), afRow.getNumeric("change_qty"))) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.2258", beRow.getNumeric("change_qty"), afRow.getNumeric("change_qty")));
                    }
                    // 换前与换后的物料、SKU、批次、炉号、铸号、锻造批次不能完全相同
                    if (Objects.equals(afRow.getObject("mtrl_code"), beRow.getObject("mtrl_code")) &&
                            Objects.equals(afRow.getObject("sku_code"), beRow.getObject("sku_code")) &&
                            Objects.equals(afRow.getObject("lotno"), beRow.getObject("lotno")) &&
                            Objects.equals(afRow.getObject("heat_code"), beRow.getObject("heat_code")) &&
                            Objects.equals(afRow.getObject("cast_no"), beRow.getObject("cast_no")) &&
                            Objects.equals(afRow.getObject("frgd_lotno"), beRow.getObject("frgd_lotno"))) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.2259"));
                    }
                }
            } else if (changeDataRow.getInt("change_type") == 2) {
                // 拆分/合并
                // 校验be表至少为2
                for (DataRowImpl afRow : afMtrlTable.getRows()) {
                    String beSql = "select 1 from wms_mtrl_change_mtrl_be where org_code=:org_code and mtrl_change_code =:mtrl_change_code and group_no=:group_no ";
                    DataTable beMtrlTable = masterDaoHelper.select(beSql, afRow);
                    if (beMtrlTable.size() < 2) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.2260"));
                    }
                }
            }
        }
    }

    /**
     * confirm, submit, unSubmit and closeDoc each pass the params straight to the matching
     * inherited internal method.
     */
    public DataRow confirm(final Params params) {
        return internalConfirm(params);
    }

    public DataRow submit(final Params params) {
        return internalSubmit(params);
    }

    public DataRow unSubmit(final Params params) {
        return internalUnSubmit(params);
    }

    public DataRow closeDoc(final Params params) {
        return internalCloseDoc(params);
    }

    /**
     * Posts a draft. The stored status must be 1, and the document needs at least one af row and
     * one be row. It then sets status 4 with the posting user and server time, and logs event
     * EVT_BS00034.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{1});
        String afSql = "select 1 from wms_mtrl_change_mtrl_af where org_code = :org_code and mtrl_change_code = :mtrl_change_code ";
        if (!masterDaoHelper.hasData(afSql, dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2261", dataRow.getString("mtrl_change_code")));
        }
        String beSql = "select 1 from wms_mtrl_change_mtrl_be where org_code = :org_code and mtrl_change_code = :mtrl_change_code ";
        if (!masterDaoHelper.hasData(beSql, dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2262", dataRow.getString("mtrl_change_code")));
        }
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("wms_audit_stat", 4);// 已过账
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        // Copies the stored values of the listed columns into updateParams as their old_ values,
        // so the update works from the freshly read row.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[]{"wms_audit_stat", "post_date", "post_by", "org_code", "mtrl_change_code"});
        masterDaoHelper.updateTable("wms_mtrl_change", updateParams);
        // The ims log takes the document code from dataRow and records the new values with the
        // submit button label as the remark.
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
        insertBsDocLog(updateParams, "EVT_BS00034");
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // Confirmation needs status 4 and the same af and be rows as posting. It sets status 2
        // with the auditor and audit time, and logs event EVT_BS00035.
        super.confirmRow(params, dataRow);
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{4});
        String afSql = "select 1 from wms_mtrl_change_mtrl_af where org_code = :org_code and mtrl_change_code = :mtrl_change_code ";
        if (!masterDaoHelper.hasData(afSql, dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2261", dataRow.getString("mtrl_change_code")));
        }
        String beSql = "select 1 from wms_mtrl_change_mtrl_be where org_code = :org_code and mtrl_change_code = :mtrl_change_code ";
        if (!masterDaoHelper.hasData(beSql, dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2262", dataRow.getString("mtrl_change_code")));
        }
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("wms_audit_stat", 2);// 已审核
        // When there is no current user, audit_by is written as null and the rest of the update
        // still runs.
        updateParams.setObject("audit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[]{"wms_audit_stat", "audit_by", "org_code", "mtrl_change_code"});
        masterDaoHelper.updateTable("wms_mtrl_change", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
        insertBsDocLog(updateParams, "EVT_BS00035");
    }

    /**
     * 通过checkData校验状态
     */
    private DataRow checkAuditStatByCheckData(DataRow dataRow, int[] statValues) {
        DataRow checkPmnAuditStatParams = new DataRowImpl();
        checkPmnAuditStatParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        checkPmnAuditStatParams.setString("mtrl_change_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_change_code"));
        DataRow row2 = checkHelper.checkData("wms_mtrl_change", checkPmnAuditStatParams, 1L);
        checkHelper.checkStat(row2, "mtrl_change_code", "wms_audit_stat", statValues);
        return row2;
    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // Steps a document back one level, from 4 to 1 or from 2 to 4, but only while
        // mtrl_change_stat is 1. It logs event EVT_BS00031 and saves the reason to bs_unapply_log.
        super.unSubmitRow(params, dataRow);
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{4, 2});
        checkHelper.checkStat(row, "mtrl_change_code", "mtrl_change_stat", 1);//不能存在执行的数据
        String reason = params.getString("reason");//反过账原因
        DataRow updateParams = new DataRowImpl();
        // Both checks read the same row fetched before any update, so an audited document (2)
        // becomes 4 and stops there. It does not fall through to 1.
        if (row.getInt("wms_audit_stat") == 4) {
            updateParams = new DataRowImpl();
            updateParams.setObject("wms_audit_stat", 1);// 草稿
            // Going back to draft clears the posting user and date. Going back from audited clears
            // the audit user and date instead.
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams,
                    row,
                    new String[]{"wms_audit_stat", "post_by", "post_date", "org_code", "mtrl_change_code"});
            masterDaoHelper.updateTable("wms_mtrl_change", updateParams);
        }
        if (row.getInt("wms_audit_stat") == 2) {
            updateParams = new DataRowImpl();
            updateParams.setObject("wms_audit_stat", 4);// 已过账
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams,
                    row,
                    new String[]{"wms_audit_stat", "audit_by", "audit_date", "org_code", "mtrl_change_code"});
            masterDaoHelper.updateTable("wms_mtrl_change", updateParams);
        }
        // The ims and bs logs get whichever updateParams the matching branch built. The status
        // check above leaves only 4 or 2 here.
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));
        insertBsDocLog(updateParams, "EVT_BS00031");
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The log key comes from the database sequence unapplylog_inc. global_id ties the entry to
        // the document's log sub-model.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // Closing is allowed from 4 or 2. type 7 locks on the document's type 1 LPNs are released
        // before the status becomes 3 with the closing user and time, and event EVT_BS00030 is
        // logged.
        super.closeDocRow(params, dataRow);
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{4, 2});
        saveStockUnLock(dataRow);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("wms_audit_stat", 3);
        updateParams.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[]{"wms_audit_stat", "close_by", "org_code", "mtrl_change_code"});
        masterDaoHelper.updateTable("wms_mtrl_change", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
        insertBsDocLog(updateParams, "EVT_BS00030");
    }


    /**
     * Writes an ims log of type m. log_data is the update row itself, doc_code is the document
     * code, and the remark is a button label or null from changeLpnDelete.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"mtrl_change_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }


    /**
     * 获取打印信息
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // A missing or empty label_temp_code gets its own message, 2263, before the general
        // parameter check.
        if (params.notExistsOrIsEmpty("label_temp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2263"));
        }
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"}, 3L);
        DataTable selectData = params.getObject("select_data", DataTable.class);
        DataTable printTable = new DataTable();

        // Runs one query per selected row, keyed by org, document and lpn_id. The LPN's qty is
        // exposed as lpn_qty for the label.
        selectData.forEach(e -> {
            String sql = "select wms_mtrl_change_lpn.*,wms_mtrl_change_lpn.qty lpn_qty,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type,bs_mtrl.mtrl_ptype,\n" +
                    "bs_lpn_stock.sku_code ,bs_mtrl_sku_hd.sku_name,bs_lpn_stock.lotno,bs_lpn_stock_mas.heat_code ,bs_lpn_stock_mas.cast_no ,bs_lpn_stock_mas.frgd_lotno,bs_lpn_stock_mas.heat_lotno\n" +
                    "from wms_mtrl_change_lpn\n" +
                    "left join bs_lpn_stock on wms_mtrl_change_lpn.lpn_id =bs_lpn_stock.lpn_id \n" +
                    "left join bs_lpn_stock_mas on bs_lpn_stock.lpn_id =bs_lpn_stock_mas.lpn_id \n" +
                    "left join bs_mtrl on wms_mtrl_change_lpn.org_code = bs_mtrl.org_code and wms_mtrl_change_lpn.mtrl_code = bs_mtrl.mtrl_code\n" +
                    "left join bs_mtrl_sku_hd on bs_lpn_stock.org_code = bs_mtrl_sku_hd.org_code and bs_lpn_stock.mtrl_code =bs_mtrl_sku_hd.mtrl_code and bs_lpn_stock.sku_code =bs_mtrl_sku_hd.sku_code\n" +
                    "where wms_mtrl_change_lpn.org_code =:org_code \n" +
                    "and wms_mtrl_change_lpn.mtrl_change_code =:mtrl_change_code \n" +
                    "and wms_mtrl_change_lpn.lpn_id =:lpn_id\n";
            DataRow printParams = new DataRowImpl();
            printParams.setString("org_code", e.getString("org_code"));
            printParams.setString("mtrl_change_code", e.getString("mtrl_change_code"));
            printParams.setString("lpn_id", e.getString("lpn_id"));
            DataRow printRow = masterDaoHelper.selectOne(sql, printParams);
            printTable.add((DataRowImpl) printRow);
        });
        // 标签值必须类型一致
        int mtrlPtypeRes = getMtrlPtype(printTable.get(0));
        for (DataRowImpl row : printTable.getRows()) {
            // Every material must have mg_type 1, and all rows must fall in the same type class,
            // or printing stops with message 2264.
            if (1 != row.getInt("mg_type")) {//物料管理方式
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row, "mtrl_code", "mg_type"));
            }
            if (getMtrlPtype(row) != mtrlPtypeRes) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2264"));
            }
        }
        // 获取打印模版数据
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        checkHelper.translationColumnMap(printTable);
        // 打印工具类型为3时格式化日期信息
        if (result.getInt("prt_tool_type") == 3) {
            List<String> dateAttrKeyList = Arrays.asList("print_date", "created_date", "updated_date");
            for (DataRow dataRow : printTable.getRows()) {
                for (String key : dateAttrKeyList) {
                    if (dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }

        printTable.setTableName("wms_mtrl_change_lpn");
        result.setObject("print_datas", printTable);

        // 调用实现支持修改result的接口
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsGetWebPrintDataApi(params, result));
        return result;
    }

    // mtrl_ptype为2或3时归为一类，其余归为另一类
    private int getMtrlPtype(DataRow dataRow) {
        if (dataRow.getInt("mtrl_ptype") == 2 || dataRow.getInt("mtrl_ptype") == 3) {
            dataRow.setInt("mtrl_ptype_res", 1);
        } else {
            dataRow.setInt("mtrl_ptype_res", 2);
        }
        return dataRow.getInt("mtrl_ptype_res");
    }

    /**
     * 更新打印状态
     */
    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody final Params params) {
        // Runs in one transaction. Each selected row becomes an update carrying the row's old
        // values, is_print y, the current user, the server time and a print count raised by one.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"global_id", "org_code", "mtrl_change_code", "lpn_id", "is_print", "print_by", "print_date", "print_cn"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // A row printed twice before (print_cn 2) is stored with print_cn 3.
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1);
            updateList.add(updateRow);
        }
        // All rows go to the database in one updateTable call, and the same rows are returned as
        // update_list.
        masterDaoHelper.updateTable("wms_mtrl_change_lpn", updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        return result;
    }


    /**
     * 结案时解锁锁定的库存
     */

    private void saveStockUnLock(DataRow dataRow) {
        // Only LPN rows with mtrl_change_type 1 are unlocked. Unlike changeLpnDelete, the LPN rows
        // stay and the be quantities do not change.
        String sql = "select wms_mtrl_change_lpn.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type \n" +
                "from wms_mtrl_change_lpn\n" +
                "left join bs_mtrl on wms_mtrl_change_lpn.org_code = bs_mtrl.org_code and wms_mtrl_change_lpn.mtrl_code = bs_mtrl.mtrl_code\n" +
                "where wms_mtrl_change_lpn.org_code =:org_code and wms_mtrl_change_lpn.mtrl_change_code =:mtrl_change_code and wms_mtrl_change_lpn.mtrl_change_type=1 \n";
        DataRow changeMtrlLpnParams = new DataRowImpl();
        changeMtrlLpnParams.setString("org_code", dataRow.getString("org_code"));
        changeMtrlLpnParams.setString("mtrl_change_code", dataRow.getString("mtrl_change_code"));
        DataTable dataTable = masterDaoHelper.select(sql, changeMtrlLpnParams);
        for (DataRow changeLpnRow : dataTable.getRows()) {
            // 校验lpn文件
            DataRow lpnParams = new DataRowImpl();
            lpnParams.setObject("lpn_id", changeLpnRow.getObject("lpn_id"));
            lpnParams.setLong("check_type", 1L);
            lpnParams.setString("model_code", "bs_lpn_stock");
            DataRow lpnStockRow = checkHelper.checkData(lpnParams);
            // 解除库存锁定并记录IMS_LOG
            if (lpnStockRow.getInt("lpn_lock_type") == 7) {
                DataRow updateParams = DataRowImpl.create();
                updateParams.setObject("lpn_lock_type", 0);
                updateParams.setNull("ref_lock_code");
                updateParams.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
                updateParams.setObject("old_lpn_lock_type", lpnStockRow.getObject("lpn_lock_type"));
                updateParams.setObject("old_ref_lock_code", lpnStockRow.getObject("ref_lock_code"));
                masterDaoHelper.updateTable("bs_lpn_stock", updateParams);
                DataRow imsLogParams = new DataRowImpl();
                imsLogParams.setString("log_type", "m");
                imsLogParams.setObject("log_data", updateParams);
                imsLogParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "lpn_id"));
                masterDaoHelper.insertImsLog(imsLogParams);
                //新建bsLog表的中的数据
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("evt_code", "EVT_MAS0001");
                bsLogDto.getBody().setString("ref_trx_code", dataRow.getString("mtrl_change_code"));
                BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(), lpnStockRow, new String[]{"org_code", "lpn_id", "lpn", "mtrl_code"});
                DataRow bsLogDataRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(bsLogDataRow, updateParams, new String[]{"old_lpn_lock_type", "lpn_lock_type", "old_ref_lock_code", "ref_lock_code"});
                bsLogDto.add("bs_lpn_stock").addAll(bsLogDataRow);
                bsService.insertBsLog(bsLogDto);
            }
        }
    }

    /**
     * Builds the document event log: org, event code, server time, document code and doc_src_type
     * 2, with the update row listed under wms_mtrl_change.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "mtrl_change_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.add("wms_mtrl_change").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }
}
