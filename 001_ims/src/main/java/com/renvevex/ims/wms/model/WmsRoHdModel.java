/*
 * Serves the incoming-material request (wms_ro_hd) as a master data model with material, box, LPN,
 * component and recall-log child grids, and runs its document lifecycle. Submit, confirm, recall
 * and close each re-read the stored header, check its audit state and quantities, update
 * wms_ro_hd, then write an IMS log and a document log. Saves and virtual imports go through
 * beforeUpdateRow and beforeVirtualImportRow, which apply per-type strategy values and
 * bonded-storage checks. afterUpdate then rebuilds material rows, unlinks removed customer LPNs
 * and syncs the urgent flag. Inspection endpoints validate the header and pass material rows to
 * the inspection service.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsRoCheckService;
import com.renvevex.ims.common.service.wms.romanage.WmsRoCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsRoTypePrmService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered as the wms/wmsRoHd data model; the four operation interfaces are served by the public
 * methods that delegate to inherited internal* calls, while the overridden *Row hooks hold the
 * per-document checks and updates. Audit states used throughout are 0 unsubmitted, 1 submitted, 2
 * approved and 3 closed, and ro_stat 1 is open and 2 closed.
 */
@DataModel("wms/wmsRoHd")
public class WmsRoHdModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {
    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private WmsRoCommonService wmsRoCommonService;
    @Autowired
    private WmsRoTypePrmService wmsRoTypePrmService;
    @Autowired
    private WmsRoCheckService wmsRoCheckService;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Consulted only when the QC process strategy equals 2, to require the QC grant before
     * inspection.
     */
    @Autowired
    private GrantHelper grantHelper;
    /**
     * Used after saves to remove packing relations for customer LPNs that no LPN row of the
     * request uses any longer.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Configures the header model and registers five child models in order; each child select
     * binds :ro_code and :org_code (the recall log binds :global_id), so children are always
     * scoped to one request of one organisation.
     */
    public WmsRoHdModel() {
        setModelCode("wms_ro_hd");
        // The constant zero columns wms_ro_progress, ac_qtys and total_qty are placeholders that
        // afterSelect overwrites in complete select mode. The two $@…# clauses hold exists-filters
        // on the material and LPN detail tables, bound to mtrl_code and lpn.
        setBaseSelectSql("select wms_ro_hd.* \n" +
                ",wms_ro_type.ro_type_name \n" +
                ", 0 wms_ro_progress,0 ac_qtys,0 total_qty \n" +
                ",bs_cust.cust_name \n" +
                ",bs_sup.sup_name \n" +
                ",ims_dept.dept_name \n" +
                ",wms_erp_doc_type.erp_doc_type_name \n" +
                ",bs_pro_info.pro_name,bs_pro_info.pro_name_alias  \n" +
                ",ims_org.org_name \n" +
                ",post_user.user_name post_name \n" +
                ",audit_user.user_name audit_name \n" +
                ",close_user.user_name close_name \n" +
                ",vi_created_name.created_name\n" +
                ",vi_updated_name.updated_name \n" +
                "from wms_ro_hd \n" +
                "left join wms_ro_type on wms_ro_hd.org_code = wms_ro_type.org_code\n" +
                "and  wms_ro_hd.ro_type_code = wms_ro_type.ro_type_code \n" +
                "left join bs_cust on wms_ro_hd.cust_code = bs_cust.cust_code \n" +
                "left join bs_sup  on wms_ro_hd.sup_code = bs_sup.sup_code \n" +
                "left join ims_dept on ims_dept.org_code=wms_ro_hd.org_code and ims_dept.dept_code=wms_ro_hd.dept_code \n" +
                "left join bs_pro_info on bs_pro_info.org_code=wms_ro_hd.org_code and bs_pro_info.pro_code =wms_ro_hd.pro_code \n" +
                "left join wms_erp_doc_type on wms_erp_doc_type.org_code = wms_ro_hd.org_code and wms_erp_doc_type.erp_doc_type_code = wms_ro_hd.erp_doc_type_code \n" +
                "left join ims_org on wms_ro_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on wms_ro_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_ro_hd.updated_by=vi_updated_name.user_code \n" +
                "left join ims_user post_user on wms_ro_hd.post_by=post_user.user_code \n" +
                "left join ims_user audit_user on wms_ro_hd.audit_by=audit_user.user_code \n" +
                "left join ims_user close_user on wms_ro_hd.close_by=close_user.user_code \n" +
                "where 1 = 1 \n" +
                " $@and exists (select 1 from wms_ro_mtrl_dt x where x.org_code=wms_ro_hd.org_code and x.ro_code=wms_ro_hd.ro_code $[x.mtrl_code=mtrl_code])# \n" +
                " $@and exists (select 1 from wms_ro_lpn_dt x where x.org_code=wms_ro_hd.org_code and x.ro_code=wms_ro_hd.ro_code $[x.lpn=lpn])#");
        setUpdateWhereColumns(new String[]{"is_urgent","sup_code","ro_stat","cust_code","asn","ro_type_code","pro_code"});
        // A new header starts as not urgent, open (ro_stat 1), source type 1 and unsubmitted
        // (audit 0), which are exactly the states that submitRow and the update checks in
        // beforeUpdateRow require.
        setDefaultValueProvider(values -> {
            values.setString("is_urgent","n");
            values.setInt("ro_stat", 1);
            values.setInt("rosrc_type", 1);
            values.setInt("ro_audit_stat",0);
        });
        // Each rule checks that a code column refers to an existing row of the named table; the
        // flag values are passed through to CoreUtils.bitOr unchanged.
        addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code","bs_sup",CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("cust_code","bs_cust",CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code","ims_dept",CoreUtils.bitOr(9L)));
        // These two rules carry an extra filter row, restricting ERP document types to pmn_io_type
        // 2 and projects to pro_stat 1.
        addVerificationRule(new UpdateRelationVerificationRule("erp_doc_type_code","wms_erp_doc_type", CoreUtils.bitOr(41L),
                DataRowImpl.create().setObject("_stat_values_in_pmn_io_type",Collections.singletonList(2))));
        addVerificationRule(new UpdateRelationVerificationRule("pro_code","bs_pro_info", CoreUtils.bitOr(41L),
                DataRowImpl.create().setObject("_stat_values_in_pro_stat",Collections.singletonList(1))));
        // ro_code is listed as auto-coded here, and beforeUpdateRow also assigns it on insert from
        // the WMS_RO_CODE numbering rule.
        setAutoCodeColumns(new String[]{"ro_code"});

        // Material lines also pull bonded flags from bs_store and wms_bs_mtrl; the case expression
        // makes wms_bs_mtrl_is_bonded 'n' when the material has no wms_bs_mtrl row.
        SubDataModel wmsRoMtrlDtModel = new SubDataModel("wms_ro_mtrl_dt");
        wmsRoMtrlDtModel.setBaseSelectSql("select wms_ro_mtrl_dt.* \n" +
                ",ims_org.org_name \n" +
                ",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_spcl,bs_mtrl.munit,bs_mtrl.is_use_sku \n" +
                ",bs_store.store_name,bs_store.is_bonded,bs_mtrl_sku_hd.sku_name \n" +
                ",(case when wms_bs_mtrl.is_bonded is null then N'n' else wms_bs_mtrl.is_bonded end ) wms_bs_mtrl_is_bonded \n" +
                ",bs_mo.include_pos,bs_mo.phase_code,bs_mo.erp_mo \n" +
                ",bs_inspect_loc.inspect_loc_name \n" +
                ",vi_created_name.created_name \n" +
                ",vi_updated_name.updated_name \n" +
                "from wms_ro_mtrl_dt \n" +
                "left join bs_mtrl on wms_ro_mtrl_dt.org_code = bs_mtrl.org_code and wms_ro_mtrl_dt.mtrl_code = bs_mtrl.mtrl_code \n" +
                "left join bs_store on wms_ro_mtrl_dt.org_code = bs_store.org_code and wms_ro_mtrl_dt.store_code = bs_store.store_code \n" +
                "left join bs_mtrl_sku_hd on wms_ro_mtrl_dt.sku_code = bs_mtrl_sku_hd.sku_code and wms_ro_mtrl_dt.mtrl_code = bs_mtrl_sku_hd.mtrl_code and wms_ro_mtrl_dt.org_code = bs_mtrl_sku_hd.org_code \n" +
                "left join bs_inspect_loc on wms_ro_mtrl_dt.org_code = bs_inspect_loc.org_code and wms_ro_mtrl_dt.inspect_loc_code = bs_inspect_loc.inspect_loc_code \n" +
                "left join wms_bs_mtrl  on wms_ro_mtrl_dt.org_code = wms_bs_mtrl.org_code and wms_ro_mtrl_dt.mtrl_code = wms_bs_mtrl.mtrl_code \n" +
                "left join bs_mo on wms_ro_mtrl_dt.org_code = bs_mo.org_code and wms_ro_mtrl_dt.mo_code = bs_mo.mo_code \n" +
                "left join ims_org on wms_ro_mtrl_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on wms_ro_mtrl_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_ro_mtrl_dt.updated_by=vi_updated_name.user_code\n" +
                "where wms_ro_mtrl_dt.ro_code=:ro_code and wms_ro_mtrl_dt.org_code=:org_code");
        // New material lines start not urgent, line state 1 and inspection state 1; afterUpdate
        // closes the header only when every line reaches 2 in both mtrl_ro_stat and smqc_stat.
        wmsRoMtrlDtModel.setDefaultValueProvider(values -> {
            values.setString("is_urgent","n");
            values.setInt("mtrl_ro_stat", 1);
            values.setInt("smqc_stat",1);
        });
        // m_qty and g_qty are held between zero and DbConstants.QTY_MAX_VALUE; the request
        // quantity used everywhere else is their sum.
        wmsRoMtrlDtModel.addVerificationRule(new UpdateNumberVerificationRule("m_qty",2048L,BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
        wmsRoMtrlDtModel.addVerificationRule(new UpdateNumberVerificationRule("g_qty",2048L,BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
        wmsRoMtrlDtModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L),
                new String[]{"mtrl_name", "mtrl_desc", "mtrl_spcl", "munit", "is_use_sku"}));
        // 自动设置库位名称
        wmsRoMtrlDtModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(66057L),
                new String[]{"store_name"}));
        wmsRoMtrlDtModel.addVerificationRule(new UpdateRelationVerificationRule("inspect_loc_code","bs_inspect_loc", CoreUtils.bitOr(9L),
                new String[]{"inspect_loc_name"}));
        wmsRoMtrlDtModel.addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd", CoreUtils.bitOr(32777L),
                new String[]{"sku_name"}));
        wmsRoMtrlDtModel.addVerificationRule(new UpdateRelationVerificationRule("mo_code", "bs_mo", CoreUtils.bitOr(30729L),
                new String[]{"phase_code"}));
        // seq numbers material lines per request starting at 1; comp rows, parallel LPN rows and
        // the recreated lines in afterUpdate are matched on it.
        wmsRoMtrlDtModel.setAutoIncColumnCode("seq");
        wmsRoMtrlDtModel.setAutoIncBaseNum(1);
        wmsRoMtrlDtModel.setUpdateWhereColumns(new String[]{"m_qty","g_qty","ac_qty","smqc_qty","mtrl_ro_stat","mtrl_code","store_code","mo_code"});
        add(wmsRoMtrlDtModel);

        // Box rows are shown only when some LPN row of the same request has an ext_lpn equal to
        // the box row's lpn, so boxes of removed customer LPNs drop out of the grid.
        SubDataModel wmsRoBoxDtModel = new SubDataModel("wms_ro_box_dt");
        wmsRoBoxDtModel.setBaseSelectSql("select wms_ro_box_dt.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from wms_ro_box_dt\n" +
                "left join ims_org on wms_ro_box_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on wms_ro_box_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_ro_box_dt.updated_by=vi_updated_name.user_code\n" +
                "where wms_ro_box_dt.ro_code=:ro_code and wms_ro_box_dt.org_code=:org_code \n" +
                "and exists ( select 1 from wms_ro_lpn_dt where wms_ro_lpn_dt.org_code = wms_ro_box_dt.org_code and wms_ro_lpn_dt.ro_code = wms_ro_box_dt.ro_code and wms_ro_lpn_dt.ext_lpn = wms_ro_box_dt.lpn )");
        add(wmsRoBoxDtModel);

        // LPN rows join their parallel wms_ro_lpn_dt_mas row on org, request, seq and sub_seq to
        // show heat and lot attributes.
        SubDataModel wmsRoLpnDtModel = new SubDataModel("wms_ro_lpn_dt");
        wmsRoLpnDtModel.setBaseSelectSql("select wms_ro_lpn_dt.* \n" +
                ",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mg_type \n" +
                ",bs_mf.mf_name \n" +
                ",bs_cust.cust_name \n" +
                ",bs_sup.sup_name \n" +
                ",bs_country.country_name \n" +
                ",bs_mtrl_sku_hd.sku_name \n" +
                ",ims_org.org_name \n" +
                ",bs_store.store_name in_store_name \n" +
                ",wms_ro_lpn_dt_mas.heat_code,wms_ro_lpn_dt_mas.heat_lotno,wms_ro_lpn_dt_mas.cast_no,wms_ro_lpn_dt_mas.frgd_lotno,vi_created_name.created_name \n" +
                ",vi_updated_name.updated_name \n" +
                "from wms_ro_lpn_dt \n" +
                "left join bs_mtrl on wms_ro_lpn_dt.org_code = bs_mtrl.org_code \n" +
                "and wms_ro_lpn_dt.mtrl_code = bs_mtrl.mtrl_code \n" +
                "left join bs_mf on wms_ro_lpn_dt.mf_code = bs_mf.mf_code \n" +
                "left join bs_cust on wms_ro_lpn_dt.cust_code = bs_cust.cust_code \n" +
                "left join bs_sup  on wms_ro_lpn_dt.sup_code = bs_sup.sup_code \n" +
                "left join bs_country on wms_ro_lpn_dt.country_code = bs_country.country_code \n" +
                "left join bs_mtrl_sku_hd on wms_ro_lpn_dt.org_code = bs_mtrl_sku_hd.org_code \n" +
                "and wms_ro_lpn_dt.mtrl_code = bs_mtrl_sku_hd.mtrl_code \n" +
                "and wms_ro_lpn_dt.sku_code = bs_mtrl_sku_hd.sku_code \n" +
                "left join bs_store on wms_ro_lpn_dt.org_code = bs_store.org_code and wms_ro_lpn_dt.in_store_code = bs_store.store_code \n" +
                "left join ims_org on wms_ro_lpn_dt.org_code = ims_org.org_code \n" +
                "left join vi_created_name on wms_ro_lpn_dt.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on wms_ro_lpn_dt.updated_by=vi_updated_name.user_code \n" +
                "left join wms_ro_lpn_dt_mas on wms_ro_lpn_dt.org_code = wms_ro_lpn_dt_mas.org_code \n" +
                " and wms_ro_lpn_dt.ro_code = wms_ro_lpn_dt_mas.ro_code \n" +
                " and wms_ro_lpn_dt.seq = wms_ro_lpn_dt_mas.seq \n" +
                " and wms_ro_lpn_dt.sub_seq = wms_ro_lpn_dt_mas.sub_seq \n" +
                "where wms_ro_lpn_dt.ro_code=:ro_code and wms_ro_lpn_dt.org_code=:org_code");
        wmsRoLpnDtModel.setUpdateWhereColumns(new String[]{"mtrl_code","ro_lpn_stat","lotno","sku_code","lpn_qty"});
        // Declaring wms_ro_lpn_dt_mas as parallel lets beforeUpdateRow delete its matching row
        // whenever an LPN row is deleted.
        wmsRoLpnDtModel.setParallelTables(new String[]{"wms_ro_lpn_dt_mas"});
        add(wmsRoLpnDtModel);

        // Component rows borrow remark and po_code from the material line with the same seq.
        SubDataModel wmsRoCompDtModel = new SubDataModel("wms_ro_comp_dt");
        wmsRoCompDtModel.setBaseSelectSql("select wms_ro_comp_dt.*,\n" +
                "wms_ro_mtrl_dt.remark,\n" +
                "ims_org.org_name,\n" +
                "wms_ro_mtrl_dt.po_code, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from wms_ro_comp_dt\n" +
                "left join wms_ro_mtrl_dt on wms_ro_comp_dt.org_code = wms_ro_mtrl_dt.org_code and wms_ro_comp_dt.ro_code = wms_ro_mtrl_dt.ro_code and wms_ro_comp_dt.seq = wms_ro_mtrl_dt.seq \n" +
                "left join ims_org on wms_ro_comp_dt.org_code = ims_org.org_code \n" +
                "left join vi_created_name on wms_ro_comp_dt.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on wms_ro_comp_dt.updated_by=vi_updated_name.user_code \n" +
                "where wms_ro_comp_dt.ro_code=:ro_code and wms_ro_comp_dt.org_code=:org_code");
        add(wmsRoCompDtModel);

		 //撤回日志
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
		// Lists the recall reasons that unSubmitRow inserts, matched on the header's global_id.
		unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*, \n" + 
				"vi_updated_name.updated_name \n" + 
				"from bs_unapply_log \n" + 
				"left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n" + 
				"where bs_unapply_log.unapply_global_id =:global_id \n");
		// unapplylog_inc comes from a sequence in unSubmitRow, so descending order shows the
		// latest recall first.
		unapplyLogModel.setOrderBy("unapplylog_inc desc");
		add(unapplyLogModel);
    }

    /**
     * 关闭来料申请单
     * @param params
     * @return
     */
    public DataRow closeDoc(Params params) {
        // closeDocRow below overrides the per-row hook for this operation.
        return internalCloseDoc(params);
    }

    /**
     * 审核来料申请单
     * @param params
     * @return
     */
    public DataRow confirm(Params params) {
        // confirmRow below overrides the per-row hook for this operation.
        return internalConfirm(params);
    }

    /**
     * 发布来料申请单
     * @param params
     * @return
     */
    public DataRow submit(Params params) {
        // submitRow below overrides the per-row hook for this operation.
        return internalSubmit(params);
    }

    public DataRow unSubmit(Params params) {
        // unSubmitRow below overrides the per-row hook for this operation.
        return internalUnSubmit(params);
    }

    @ResponseBody
    @RequestMapping(value = "/checkWmsRoMtrl", method = RequestMethod.POST)
    public DataRow checkWmsRoMtrl(@RequestBody Params params){
        // Validates one material line against its material, the request type's required-field
        // strategy and, when needed, the production order; returns the material row or throws.
        return checkWmsRoMtrlRow(params);
    }

    @ResponseBody
    @RequestMapping(value = "/checkWmsRoMtrlComplex", method = RequestMethod.POST)
    public DataRow checkWmsRoMtrlComplex(@RequestBody final Params params) {
        // Runs the shared complex-relation check on the grid's unsaved material lines and returns
        // only its code and message, so the client can warn before saving.
        DataRow checkCompParams = DataRowImpl.create();
        DataTable wmsRoMtrlDt = params.getObject("wms_ro_mtrl_dt", DataTable.class);
        // 物料行中补充组织编码
        wmsRoMtrlDt.forEach(a -> a.setString("org_code",params.getString("org_code")));
        checkCompParams.setObject("wms_ro_mtrl_dt_table",wmsRoMtrlDt);
        // Passed as n here, whereas afterUpdate passes y when it reruns the same check on stored
        // lines.
        checkCompParams.setObject("is_skip_confirm", "n");
        DataRow result = wmsRoCommonService.checkWmsRoMtrlComplexRelation(checkCompParams);
        DataRow res = DataRowImpl.create();
        res.setInt("code", result.getInt("code"));
        String msg = "";
        // msg defaults to an empty string so the response always carries a msg value, even when
        // the service returned none.
        if (result.existsAndNotEmpty("msg")) {
            msg = result.getString("msg");
        }
        res.setString("msg", msg);
        return res;
    }

    /**
     * 获取来料检验涉及到的物料信息
     * @param params
     * @return
     */
    @ResponseBody
    @PostMapping("/getInspectGridData")
    public DataRow getInspectGridData(@RequestBody Params params){
        // The header check runs first and throws when inspection is not allowed; the returned row
        // is the request parameters plus a data table of inspectable lines.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        checkWmsRoHdRowByInspect(checkParams);
        DataTable dataTable = wmsRoCheckService.getInspectMtrlDtDataTable(checkParams);
        // is_bonded is declared as a string column before being filled, since each row gets its
        // value from the store lookup below.
        dataTable.setColumnAttribute(new ColumnAttribute("is_bonded","s"));
        dataTable.forEach(row->{
            // The wms_bs_mtrl lookup result is null-checked, so a material without a row there is
            // reported as not bonded ('n').
            DataRow mtrlDataRow = checkHelper.checkData("wms_bs_mtrl",row,0L);
            String isBondedMtrl = "n";
            if (mtrlDataRow!=null){
                isBondedMtrl = mtrlDataRow.getString("is_bonded");
            }
            // The store's is_bonded is copied as is, and the material flag goes to
            // wms_bs_mtrl_is_bonded, matching the column names of the material grid select.
            DataRow bsStoreRow = checkHelper.checkData("bs_store",row,1L);
            row.setObject("is_bonded", bsStoreRow.getString("is_bonded"));
            row.setObject("wms_bs_mtrl_is_bonded", isBondedMtrl);
        });
        checkParams.setObject("data",dataTable);
        return checkParams;
    }

    /**
     * 确认来料检验
     * @param params "check_table"
     * @return
     */
    @ResponseBody
    @PostMapping("/confirmInspectData")
    public DataRow confirmInspectData(@RequestBody Params params){
        // check_table must be present; the header is validated with the same inspection rules as
        // getInspectGridData before any row is sent.
        checkHelper.checkParams(params, new String[]{"check_table"}, 3L);
        DataRow wmsRoHdRow = checkWmsRoHdRowByInspect(params);

        String roTypeCode = wmsRoHdRow.getString("ro_type_code");
        String orgCode = wmsRoHdRow.getString("org_code");
        // The QC process strategy is read once per request and sent with every row as ro0002.
        int ro0002Prm = wmsStrategyService.getRoProcessStrategy(params, orgCode, roTypeCode);

        // 逐行处理，单行出错不影响其他行，最多记录前3条错误信息
        int errorCount = 0;
        // Only the first three error messages are collected, but errorCount counts every failing
        // row, so the summary totals stay exact.
        StringBuilder errorMsg = new StringBuilder();
        DataRow sendParams = DataRowImpl.create();
        // sendParams is reused for every row: org_code, ro_code and ro0002 stay fixed, while
        // check_table is replaced each time.
        sendParams.setInt("ro0002",ro0002Prm);
        BsUtils.setColumnCodeAndValueFromRow(sendParams,wmsRoHdRow,new String[]{
                "org_code","ro_code"
        });
        DataTable mtrlData = params.getObject("check_table",DataTable.class);
        // Each row is sent on its own, so one failing row leaves the others unaffected.
        for (DataRowImpl mtrlRow: mtrlData.getRows()){
            try {
                String mtrlCode = mtrlRow.getString("mtrl_code");
                BigDecimal smqcQty = mtrlRow.getNumeric("smqc_qty");
                BigDecimal mtrlQty = NumberUtils.add(mtrlRow.getNumeric("m_qty"),mtrlRow.getNumeric("g_qty"));
                // Inspected quantity may not exceed the requested total: with smqc_qty 12, m_qty 5
                // and g_qty 6 the total is 11, so the row fails with wms.msg.0252.
                if (NumberUtils.greater(smqcQty, mtrlQty)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0252",
                            mtrlCode, smqcQty, mtrlQty));
                }
                // Wraps the single row in a new one-row table because the inspection service takes
                // its rows from check_table.
                DataTable checkTable = new DataTable();
                checkTable.add(mtrlRow);
                sendParams.setObject("check_table",checkTable);
                wmsRoCheckService.pullQcsCheckOrToStore(sendParams);
            } catch (Exception ex){
                logger.error(ex.getMessage(), ex);
                errorCount++;
                // For the first three failures the messages are newline-joined, with no leading
                // newline before the first.
                if (errorCount<=3){
                    errorMsg.append(errorMsg.length()>0?("\n"+ex.getMessage()):ex.getMessage());
                }
            }
        }
        // Returns the batch summary built from total rows, failed rows and the collected messages.
        return bsService.getBatchOperationMsgRow(mtrlData.size(),errorCount,errorMsg.toString());
    }

    /**
     * 发布
     *
     * @param params
     * @param dataRow
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        // Submit needs audit state 0 and a request that is not closed; the returned header row is
        // the stored copy, not the incoming row.
        DataRow wmsRoHdRow = checkRoAuditStat(dataRow, new int[]{0});
        checkHelper.checkStatNot(wmsRoHdRow,"ro_code","ro_stat", 2);
        // 申请单没有物料，或已有物料入库或送检时，不允许发布
        String roCodeColumn = messageHelper.getColumn("ro_code"),roCode = dataRow.getString("ro_code");
        String roCodeMsg = roCodeColumn+messageHelper.get("common.colon")+roCode;
        // Reads only the quantities needed to decide whether receiving or inspection has already
        // started.
        String querySql = "select ac_qty,smqc_qty from wms_ro_mtrl_dt where ro_code =:ro_code and org_code =:org_code";
        DataTable wmsRoMtrlDt = masterDaoHelper.select(querySql, wmsRoHdRow);
        if (wmsRoMtrlDt.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0737", roCodeMsg, messageHelper.get("bs.msg.0253")));
        }

        // Any line with ac_qty or smqc_qty above zero blocks submit; an empty request is rejected
        // just before this by wms.msg.0737.
        boolean alreadyRoFlg = wmsRoMtrlDt.stream().anyMatch(a -> NumberUtils.greater(a.getNumeric("ac_qty"),BigDecimal.ZERO)
                || NumberUtils.greater(a.getNumeric("smqc_qty"),BigDecimal.ZERO));
        BusinessAssertion.isFalse(alreadyRoFlg, messageHelper.getAsFormat("wms.msg.0003", roCodeColumn, roCode));

        // 更新申请单发布状态
        DataRow updateParams = new DataRowImpl();
        // Moves audit state 0 to 1 and stamps the submitter and server time; post_by is null when
        // no user is bound to the request.
        updateParams.setObject("ro_audit_stat",1);
        updateParams.setObject("post_by", requestHelper.getUser()!=null?requestHelper.getUser().getUserCode():null);
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,dataRow,new String[]{
                "ro_audit_stat","post_by","org_code","ro_code"
        });
        masterDaoHelper.updateTable("wms_ro_hd", updateParams);

        // Both logs receive the same updateParams, so the old and new values written to wms_ro_hd
        // are what gets recorded.
        insertImsLog(updateParams);
        insertBsDocLog(updateParams,"EVT_BS00034");
    }

    /**
     * 审核
     *
     * @param params
     * @param dataRow
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // Approve needs audit state 1 and moves it to 2, recording approver and server time; it
        // does not look at quantities.
        checkRoAuditStat(dataRow, new int[]{1});
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("ro_audit_stat",2);
        updateParams.setObject("audit_by", requestHelper.getUser()!=null?requestHelper.getUser().getUserCode():null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,dataRow,new String[]{
                "ro_audit_stat","audit_by","org_code","ro_code"
        });
        masterDaoHelper.updateTable("wms_ro_hd", updateParams);
        insertImsLog(updateParams);
        insertBsDocLog(updateParams,"EVT_BS00035");
    }

    /**
     * 撤回
     *
     * @param params
     * @param dataRow
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // Recall accepts audit states 1 and 2, an open request and source type 1, and then steps
        // the state back one level.
        DataRow wmsRoHdRow = checkRoAuditStat(dataRow, new int[]{1, 2});
        checkHelper.checkStatNot(wmsRoHdRow,"ro_code","ro_stat", 2);
        checkHelper.checkStat(wmsRoHdRow,"ro_code","rosrc_type", 1);
        // 选择撤回的申请单，对应的物料的入库数量不为零，这种情况下不允许撤回：
		String roCodeColumn = messageHelper.getColumn("ro_code"),roCode = dataRow.getString("ro_code");
		// Any line with receipts or inspection quantity blocks recall, with the same message
		// submit uses.
		String querySql = "select 1 from wms_ro_mtrl_dt where ro_code =:ro_code and org_code =:org_code and ( ac_qty > 0 or smqc_qty > 0 ) \n";
		DataRow wmsRoMtrlRow = masterDaoHelper.selectOne(querySql, dataRow);
		BusinessAssertion.isNull(wmsRoMtrlRow, messageHelper.getAsFormat("wms.msg.0003", roCodeColumn, roCode));

        // 审核状态回退一级：已提交撤回为未提交，已审核撤回为已提交
        DataRow updateParams = new DataRowImpl();
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,dataRow,new String[]{
                "ro_audit_stat","org_code","ro_code"
        });
        // The two branches are exclusive because the audit state is already limited to 1 or 2; the
        // cleared user is kept in old_post_by or old_audit_by for the logs.
        if (1 == dataRow.getInt("ro_audit_stat")){
            updateParams.setObject("old_post_by",dataRow.getObject("post_by"));
            updateParams.setObject("ro_audit_stat",0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
        }
        if (2 == dataRow.getInt("ro_audit_stat")){
            updateParams.setObject("old_audit_by",dataRow.getObject("audit_by"));
            updateParams.setObject("ro_audit_stat",1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
        }
        masterDaoHelper.updateTable("wms_ro_hd", updateParams);


        // Each recall writes one bs_unapply_log row keyed by the header's global_id, which the
        // recall-log child model lists.
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The reason comes from the operation's params, not from the header row.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", params.getString("reason"));
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);

        insertImsLog(updateParams);
        insertBsDocLog(updateParams,"EVT_BS00031");
    }

    /**
     * 强制关闭来料申请单
     *
     * @param params
     * @param dataRow
     */
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // 强制关闭时，若存在收货状态(RO_LPN_STAT)为2或3的条码行，则不允许关闭
        DataRow wmsRoHdRow = checkRoAuditStat(dataRow, new int[]{1, 2});
        // Closing accepts audit states 1 and 2; LPN rows with receive state 2 or 3 block it.
        String roCode = wmsRoHdRow.getString("ro_code");
        String querySql = "select mtrl_code,ro_lpn_stat from wms_ro_lpn_dt where ro_code =:ro_code and org_code =:org_code and ro_lpn_stat in (2,3)";
        DataTable result = masterDaoHelper.select(querySql, dataRow);
        // The first such row throws, so only one material code is ever reported.
        result.forEach(a ->{
            String mtrlCode = a.getString("mtrl_code");
            int roLpnStat = a.getInt("ro_lpn_stat");
            if (2 == roLpnStat){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2371", roCode, mtrlCode));
            }
            if (3 == roLpnStat){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2372", roCode, mtrlCode));
            }
        });
        // 质检处理方式(P_WMS_RO0002)为2时，存在已送检但未检验完成的物料行，不允许关闭
        String roTypeCode = dataRow.getString("ro_type_code");
        String orgCode = dataRow.getString("org_code");
        int ro0002Prm = wmsStrategyService.getRoProcessStrategy(params, orgCode, roTypeCode);
        // Only when the QC process strategy is 2 are inspection lines checked; a line with a
        // cl_code whose ok plus ng quantity differs from smqc_qty blocks closing, for example smqc
        // 10, ok 6, ng 3.
        if(2 == ro0002Prm){
            querySql = "select mtrl_code from wms_ro_mtrl_dt where ro_code =:ro_code and org_code =:org_code \n" +
                    "and cl_code is not null and (smqc_ok_qty + smqc_ng_qty) <> smqc_qty \n";
            DataRow wmsRoMtrlRow = masterDaoHelper.selectOne(querySql, dataRow);
            if (wmsRoMtrlRow!=null) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2371", roCode, wmsRoMtrlRow.getString("mtrl_code")));
            }
        }

        // 关闭
        // 申请单状态：ro_stat 更新为“2：已关闭”，审核状态：ro_audit_stat 更新为“3：关闭”，关闭人字段(CLOSE_BY)更新为操作人，关闭时间字段(CLOSE_DATE)更新为操作时间
        DataRow updateParams = new DataRowImpl();
        // Sets both audit state 3 and ro_stat 2; close_by is null when no user is bound to the
        // request.
        updateParams.setObject("ro_audit_stat",3);
        updateParams.setObject("ro_stat",2);
        updateParams.setObject("close_by", requestHelper.getUser()!=null?requestHelper.getUser().getUserCode():null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,dataRow,new String[]{
                "org_code","ro_code","ro_audit_stat","close_by","ro_stat"
        });
        masterDaoHelper.updateTable("wms_ro_hd", updateParams);

        insertImsLog(updateParams);
        insertBsDocLog(updateParams,"EVT_BS00030");
    }

    /**
     * 捕获查询后的数据并修改
     * @param selectParams
     * @param fixedParams
     * @param dataTable
     */
    @Override
    protected void afterSelect(SelectParams selectParams,DataRow fixedParams, DataTable dataTable) {
        // Only the complete select mode fills the progress columns; other modes keep the zero
        // placeholders from the base select.
        if ("complete".equals(selectParams.getSelectModel())){
            dataTable.forEach(a -> {
                DataRow queryParams = DataRowImpl.create().addAll(a);
                // The query below binds :ro0002 from queryParams, which is passed to this strategy
                // call first; the call's return value is not used here.
                wmsStrategyService.getRoProcessStrategy(queryParams,queryParams.getString("org_code"),queryParams.getString("ro_type_code"));
                // Sums request quantity as m_qty plus g_qty and counts rejected inspection
                // quantity only when ro0002 is 2.
                String sql = "select sum(m_qty+g_qty) m_qty,sum(case when 2=:ro0002 then smqc_ng_qty else 0 end) ng_qty, \n" +
                        "sum(ac_qty) ac_qty from wms_ro_mtrl_dt \n" +
                        "where org_code=:org_code and ro_code=:ro_code \n";
                DataRow res = masterDaoHelper.selectOne(sql,queryParams);
                // 如果申请数量为 0 则进度为 0
                if (res!=null && !NumberUtils.equal(res.getNumeric("m_qty"), BigDecimal.ZERO)){
                    // 入库数量为累计收货数量与不合格数量之和
                    res.setNumeric("ac_qty",NumberUtils.add(res.getNumeric("ac_qty"),res.getNumeric("ng_qty")));
                    // The received total is ac_qty plus ng_qty: with ac 40 and ng 5 against m 100,
                    // ac_qtys and wms_ro_progress become 45 and total_qty 100.
                    BigDecimal roQty = res.getNumeric("ac_qty"),mtrlQty = res.getNumeric("m_qty");
                    a.setNumeric("ac_qtys",roQty);
                    a.setNumeric("total_qty",mtrlQty);
                    a.setNumeric("wms_ro_progress",roQty);
                    return;
                }
                // A request with no lines or a zero total gets progress 0, and ac_qtys and
                // total_qty keep their placeholders.
                a.setNumeric("wms_ro_progress",BigDecimal.ZERO);
            });
            // The placeholder columns are declared numeric after filling, so the client treats
            // them as numbers.
            dataTable.setColumnAttribute(new ColumnAttribute("wms_ro_progress","n"));
            dataTable.setColumnAttribute(new ColumnAttribute("wms_ro_progress","n"));
            dataTable.setColumnAttribute(new ColumnAttribute("ac_qtys","n"));
            dataTable.setColumnAttribute(new ColumnAttribute("total_qty","n"));
        }
    }

    /**
     * Writes an IMS log entry of type m holding the update row, with doc_code taken from ro_code
     * or, failing that, old_ro_code.
     */
    private void insertImsLog(DataRow updateParams) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type","m");
        logParams.setObject("log_data",updateParams);
        logParams.setString("doc_code",DataRowUtils.getStringOrOld(updateParams,"ro_code"));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Writes a document event log whose body carries org, event code, server time and request
     * code; the update row is attached under wms_ro_hd.
     */
    private void insertBsDocLog(DataRow updateParams,String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code",DataRowUtils.getStringOrOld(updateParams,"org_code"));
        bsLogDto.getBody().setString("evt_code",evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams,"ro_code"));
        // doc_src_type is fixed at 2 for every event this model logs.
        bsLogDto.getBody().setInt("doc_src_type",2);
        bsLogDto.add("wms_ro_hd").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * 获取申请单信息，并检验申请单的状态是否可用
     * @param dataRow
     * @param statValues
     * @return
     */
    private DataRow checkRoAuditStat(DataRow dataRow,int[] statValues) {
        // Looks up the stored header by org_code and ro_code, taken from new or old values, then
        // requires its audit state to be one of statValues; callers use the returned stored row
        // for later checks.
        DataRow checkRoParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkRoParams,dataRow,new String[]{
                "org_code","ro_code"
        });
        var wmsRoRow = checkHelper.checkData("wms_ro_hd",checkRoParams,1L);
        checkHelper.checkStat(wmsRoRow,"ro_code","ro_audit_stat",statValues);
        return wmsRoRow;
    }

    /**
     * org_code, mtrl_code and ro_type_code are required first; the material lookup result is what
     * gets returned.
     */
    private DataRow checkWmsRoMtrlRow(final DataRow dataRow) {
        checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mtrl_code", "ro_type_code"}, 3L);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl",dataRow,4294967305L);
        // When the request type's ro0001 strategy includes element 4, a production order is
        // required and must be valid for this material.
        String ro0001 = wmsStrategyService.getRoIsRequiredStrategy(dataRow);
        if (BsUtils.includeElement(ro0001, 4)){
            checkHelper.checkDataRow(dataRow, new String[]{"mo_code"}, 3L);
            DataRow bsMoRow = checkHelper.checkData("bs_mo", dataRow, 30720L);
            int includePos = bsMoRow.getInt("include_pos");
            // Decides which quantity column of bs_mn_mtrl must be positive: tn_qty for 0 and
            // tn_qty_s for 1; other values add no quantity check.
            int bsp0001Prm = wmsStrategyService.getPhasePrmPointMtrlNeedStrategy(bsMoRow);
            StringBuilder queryMnMtrlSql = new StringBuilder();
            queryMnMtrlSql.append("select 1 from bs_mn_mtrl where org_code =:org_code \n");
            queryMnMtrlSql.append(" and mn_code =:mo_code and mtrl_code =:mtrl_code \n");
            // The base query ends with a newline, so the quantity condition appended below extends
            // its where clause; only one of the two branches can run, so at most one condition is
            // ever appended.
            if (!masterDaoHelper.hasData(queryMnMtrlSql.toString(), dataRow)) {
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412", dataRow.getString("mtrl_code"), dataRow.getString("mo_code"));
                throw new BusinessException(errorMessage);
            }
            if (0 == bsp0001Prm) {
                queryMnMtrlSql.append("and tn_qty > 0");
                if (!masterDaoHelper.hasData(queryMnMtrlSql.toString(), dataRow)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1240", dataRow.getString("mtrl_code"), dataRow.getString("mo_code")));
                }
            }
            if (1 == bsp0001Prm) {
                queryMnMtrlSql.append("and tn_qty_s > 0");
                if (!masterDaoHelper.hasData(queryMnMtrlSql.toString(), dataRow)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1240", dataRow.getString("mtrl_code"), dataRow.getString("mo_code")));
                }
            }
            // Orders with include_pos 1 also need a bs_mo_mtrlloc row for the material.
            if (1 == includePos) {
                String querySql = " select 1 from bs_mo_mtrlloc \n" +
                        "where org_code =:org_code \n" +
                        "and mtrl_code =:mtrl_code \n" +
                        "and mo_code =:mo_code \n";
                if (!masterDaoHelper.hasData(querySql, dataRow)) {
                    String errorMessage = messageHelper.getAsFormat("wms.msg.0414", dataRow.getString("mtrl_code"), dataRow.getString("mo_code"));
                    throw new BusinessException(errorMessage);
                }
            }
            return bsMtrlRow;
        }
        // Outside the production-order strategy, filling mo_code is an error (wms.msg.0036) naming
        // the request type and the strategy.
        if (dataRow.existsAndNotEmpty("mo_code")) {
            String roTypeCode = dataRow.getString("ro_type_code");
            String prmMsg = messageHelper.get("ro_prm_name_key.ro0001");
            String moCodeMsg = messageHelper.getColumn("mo_code");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0036", roTypeCode, prmMsg, moCodeMsg, moCodeMsg));
        }
        // The plain path wraps the material row in a new Params, while the order path returns it
        // as looked up.
        return new Params(bsMtrlRow);
    }

    /**
     * @param params “org_code”,"ro_code"
     * @return
     */
    private DataRow checkWmsRoHdRowByInspect(DataRow params){
        // Gatekeeper for inspection: requires org_code and ro_code, then checks QC rights, the
        // header states and the document-control strategy in that order.
        checkHelper.checkParams(params,new String[]{"org_code","ro_code"},3L);
        DataRow wmsRoHdRow = checkHelper.checkData("wms_ro_hd",params,1L);

        String roTypeCode = wmsRoHdRow.getString("ro_type_code");
        String orgCode = wmsRoHdRow.getString("org_code");
        int ro0002Prm = wmsStrategyService.getRoProcessStrategy(params, orgCode, roTypeCode);

        // Only with QC process strategy 2 must the user hold the QC grant and the check-model
        // strategy ro0013 be non-zero.
        if(2 == ro0002Prm){
            // 非质检权限 不能操作 抛出一个异常
            boolean enableQcFlag = grantHelper.enableQc();
            BusinessAssertion.isTrue(enableQcFlag, checkHelper.getSystemNotAuthOptMsg("qc"));
            // ro0013 为 0 时不允许检验
            int ro0013PrmVal = wmsStrategyService.getRoCheckModelStrategy(params,orgCode,roTypeCode);
            if (0 == ro0013PrmVal) {
                String prmMsg = columnMapHelper.getColumnValueName("ro0013",ro0013PrmVal);
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0998",roTypeCode,prmMsg));
            }
        }
        // Closed requests (ro_stat 2 or audit state 3) can never be inspected.
        checkHelper.checkStatNot(wmsRoHdRow, "ro_code", "ro_stat", 2);
        checkHelper.checkStatNot(wmsRoHdRow, "ro_code", "ro_audit_stat", 3);
        // 如果ro_audit_stat已审核，这个情况下可以直接进行下一步，否则的话再考虑单据控制的问题
        if (2 != wmsRoHdRow.getInt("ro_audit_stat")){
            // 单据控制(P_WMS_RO0017)为2时，未审核的申请单不能进行检验
            int ro0017Prm = wmsStrategyService.getRoBillControlTypeStrategy(params, orgCode, roTypeCode);
            // Unapproved requests pass when ro0017 is 1 and fail when it is 2; any other value
            // falls through and returns the header.
            if (1 == ro0017Prm){
                return wmsRoHdRow;
            }
            // A missing audit state is set to 0 only so the error message can name a state.
            if (2 == ro0017Prm) {
                if (wmsRoHdRow.notExistsOrIsEmpty("ro_audit_stat")) {
                    wmsRoHdRow.setInt("ro_audit_stat", 0);
                }
				String msg = checkHelper.getColumnStatNotOptMsg(wmsRoHdRow,"ro_code","ro_audit_stat");
				throw new BusinessException(msg);
            }
        }
        return wmsRoHdRow;
    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // Runs the common virtual-import checks first; the material-line checks below apply only
        // to rows of the material child model.
        checkVirtualImportRow(event);
        if (event.getModel() == getModel("wms_ro_mtrl_dt")) {
            DataRow currentRow = event.getCurrentRow();
            int bondVal = bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(currentRow, "org_code"), "bsp035", true);
            // 如果仓储管理是“物料”管理时，需要再检查一下物料保税性质与库位保税性质的一致性
            if (bondVal == 2) {
                DataRow paramsRow = new DataRowImpl();
                paramsRow.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                paramsRow.setString("mtrl_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
                paramsRow.setString("store_code", DataRowUtils.getStringOrOld(currentRow, "store_code"));
                checkMtrlBondIsEqualStoreBond(paramsRow);
            }
            // The row alone lacks the request type, so ro_type_code is copied from the import
            // parameters before the same check the checkWmsRoMtrl endpoint uses.
            DataRow checkRow = DataRowImpl.create().addAll(currentRow);
            checkRow.setString("ro_type_code", event.getImportParams().getString("ro_type_code"));
            checkWmsRoMtrlRow(checkRow);
        }
        // Reached only when no check threw, so a failing row is never marked applied.
        event.setApplied(true);
    }

    @Override
    protected void afterImport(DataRow importParams, DataRow result) {
        // Only the import step of a virtual import is post-processed; cross-row checks run for
        // material imports, then the result is rebuilt from the updated rows.
        if ("import".equals(importParams.getString("step"))) {
            String importModeCode = importParams.getString("model_code");
            boolean isVirtualImport = "y".equals(importParams.getString("virtual_import"));
            if (isVirtualImport) {
                DataTable subImportDataTable = result.getObject("result_data", DataTable.class);
                if ("wms_ro_mtrl_dt".equals(importModeCode)) {
                    DataTable gridDataTable = new DataTable();
                    if (importParams.existsAndNotEmpty("wms_ro_mtrl_dt")) {
                        gridDataTable = importParams.getObject("wms_ro_mtrl_dt", DataTable.class);
                    }
                    checkRoMtrlImportData(subImportDataTable, gridDataTable);
                }
                // Rebuilds even for other child models so the result reflects the virtual import.
                importHelper.rebuildResult(importParams, result);
            }
        }
    }

    // 检查来料申请子表“来料申请单物料”导入数据
    private void checkRoMtrlImportData(DataTable subImportDataTable, DataTable gridDataTable) {
        // Rows already carrying an error are skipped, and rows marked here are ignored by later
        // comparisons.
        for (DataRow importRow : subImportDataTable.getRows()) {
            if (importRow.existsAndNotEmpty("_error_message_")) {
                continue;
            }

            // 同一物料编号在导入数据或已有数据中对应了不同的库位编号时报错
            String importMtrlCode = importRow.getString("mtrl_code");
            String importStoreCode = importRow.getString("store_code");
            // Compares against other clean imported rows first, then against rows already in the
            // grid.
            DataRowImpl checkStoreRow = subImportDataTable.stream()
                    .filter(excelRow -> excelRow.notExistsOrIsEmpty("_error_message_")
                            && excelRow.getString("mtrl_code").equals(importMtrlCode)
                            && !excelRow.getString("store_code").equals(importStoreCode))
                    .findFirst().orElse(null);
            if (checkStoreRow == null) {
                // Example: imported rows M1/S1 then M1/S2; the first is flagged with wms.msg.0068
                // naming S2, and once flagged it no longer counts, so the second row passes unless
                // the grid holds M1 with another store.
                checkStoreRow = gridDataTable.stream()
                        .filter(gridRow -> gridRow.getString("mtrl_code").equals(importMtrlCode)
                                && !gridRow.getString("store_code").equals(importStoreCode))
                        .findFirst().orElse(null);
            }

            if (checkStoreRow != null) {
                importRow.setString("_error_message_", messageHelper.getAsFormat(
                        "wms.msg.0068", importMtrlCode, importStoreCode, checkStoreRow.getString("store_code")));
                continue;
            }

            // 同一物料编号只要有一行SKU条码有值，导入行的SKU条码就不能为空
            if (importRow.notExistsOrIsEmpty("sku_code")) {
                // An imported row without SKU fails (wms.msg.0092) when any clean imported row or
                // grid row of the same material has a SKU.
                boolean skuCodeExistAndNotEmpty = subImportDataTable.stream()
                        .anyMatch(subRow -> subRow.getString("mtrl_code").equals(importRow.getString("mtrl_code"))
                                && subRow.existsAndNotEmpty("sku_code")
                                && subRow.notExistsOrIsEmpty("_error_message_"));
                if (!skuCodeExistAndNotEmpty) {
                    skuCodeExistAndNotEmpty = gridDataTable.stream()
                            .anyMatch(gridRow -> gridRow.getString("mtrl_code").equals(importRow.getString("mtrl_code"))
                                    && gridRow.existsAndNotEmpty("sku_code"));
                }
                if (skuCodeExistAndNotEmpty) {
                    importRow.setString("_error_message_",
                            messageHelper.getAsFormat("wms.msg.0092", importRow.getString("mtrl_code")));
                    continue;
                }
            }
            // 导入行SKU条码有值时，同一物料编号只要有一行SKU条码为空就报错
            if (importRow.existsAndNotEmpty("sku_code")) {
                try {
                    // A material-lookup failure, or the empty-SKU conflict found below, is written
                    // as the row's error message instead of stopping the import.
                    checkBsMtrlDataIsUseSku(importRow);

                    boolean skuCodeNotExistOrEmpty = subImportDataTable.stream()
                            .anyMatch(subRow -> subRow.getString("mtrl_code").equals(importRow.getString("mtrl_code"))
                                    && subRow.notExistsOrIsEmpty("sku_code")
                                    && subRow.notExistsOrIsEmpty("_error_message_"));
                    if (!skuCodeNotExistOrEmpty) {
                        skuCodeNotExistOrEmpty = gridDataTable.stream()
                                .anyMatch(gridRow -> gridRow.getString("mtrl_code").equals(importRow.getString("mtrl_code"))
                                        && gridRow.notExistsOrIsEmpty("sku_code"));
                    }
                    if (skuCodeNotExistOrEmpty) {
                        importRow.setString("_error_message_",
                                messageHelper.getAsFormat("wms.msg.0093", importRow.getString("mtrl_code")));
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    importRow.setString("_error_message_", ex.getMessage());
                }

            }
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The parent class runs first; the blocks below then apply by which model the row belongs
        // to, header, material or LPN.
        super.beforeUpdateRow(event);
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        DataRow dataRow = event.getCurrentRow();

        // Header inserts and updates share the required-field checks, after a new ro_code is
        // generated on insert.
        if (event.getModel() == this) {
            if (isInsert || isUpdate) {
                String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
                String roTypeCode = DataRowUtils.getStringOrOld(dataRow, "ro_type_code");
                // 新增主表时，来料申请单号由系统根据编码规则自动生成
                if (isInsert) {
                    // The code comes from bsService.createCode with the WMS_RO_CODE rule and
                    // overwrites any ro_code sent by the client.
                    DataRow params = new DataRowImpl();
                    params.setString("org_code", event.getCurrentRow().getString("org_code"));
                    params.setString("dn_rule_code", "WMS_RO_CODE");
                    event.getCurrentRow().setString("ro_code", bsService.createCode(params));
                }
                // The strategy is read with the row's org and type, taking old values when a
                // column was not changed.
                String ro0001 = wmsStrategyService.getRoIsRequiredStrategy(dataRow, orgCode, roTypeCode);
                // 是否客供必填 (P_WMS_RO0001:包含客供时，必填字段检验为否，否则抛出异常)
                checkIfEmptyByStrategyThrowException(ro0001, dataRow, "cust_code");
                // 是否供应商必填 (P_WMS_RO0001:包含供应商时，必填字段检验为否，否则抛出异常)
                checkIfEmptyByStrategyThrowException(ro0001, dataRow, "sup_code");
                // 是否ASN必填 (P_WMS_RO0001:包含ASN单时，必填字段检验为否，否则抛出异常)
                checkIfEmptyByStrategyThrowException(ro0001, dataRow, "asn");
                // 是否项目编号必填 (P_WMS_RO0001:包含项目时，必填字段检验为否，否则抛出异常)
                checkIfEmptyByStrategyThrowException(ro0001, dataRow, "pro_code");
            }
            // Header edits need the stored request to be source type 1, open and in audit state 0
            // or 2; a submitted (1) request must be recalled before editing.
            if (isUpdate) {
                // 来料申请单状态为“1：未关闭”
                DataRow wmsRoHdRow = getWmsRoHdLatestData(dataRow);
                checkHelper.checkStat(wmsRoHdRow, "ro_code", "rosrc_type", new int[]{1});
                checkHelper.checkStat(wmsRoHdRow, "ro_code", "ro_stat", new int[]{1});
                // 来料申请单审核状态为“0：未提交”或“2：已审核”
                checkHelper.checkStat(wmsRoHdRow, "ro_code", "ro_audit_stat", new int[]{0, 2});
            }
            // Header deletion needs an open, unsubmitted request with no received or inspected
            // quantity on any line.
            if (isDelete) {

                // 来料申请单状态为“1：未关闭”
                DataRow wmsRoHdRow = getWmsRoHdLatestData(dataRow);
                checkHelper.checkStat(wmsRoHdRow, "ro_code", "ro_stat", new int[]{1});
                // 来料申请单审核状态为“0：未提交”
                checkHelper.checkStat(wmsRoHdRow, "ro_code", "ro_audit_stat", new int[]{0});
                // 来料申请单物料中的入库数量为“0”
                checkMtrlBeforeDelete(dataRow);
            }
        }
        // Material-line checks compare the incoming change with the stored line, re-read by org,
        // request and seq.
        if (event.getModel() == getModel("wms_ro_mtrl_dt")){
            if (isUpdate){
                DataRow roMtrlLatestDataRow = getWmsRoMtrlLatestData(dataRow);
                // Runs only when both mtrl_code and mo_code are present in the incoming row;
                // checkType starts at 1 and gets one extra bit set according to the order's
                // include_pos.
                if (dataRow.existsAndNotEmpty("mtrl_code")&&dataRow.existsAndNotEmpty("mo_code")) {
                    DataRow checkParams = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams,dataRow,new String[]{
                            "org_code","mo_code","mtrl_code"
                    });
                    // 当该字段有值时校验生产订单编号存在
                    long checkType = 1L;
                    DataRow bsMoRow = checkHelper.checkData("bs_mo",checkParams,checkType);
                    // 当生产订单 mo_code 包含POS为是时，才检验POS编号
                    if (1==bsMoRow.getInt("include_pos")){
                        checkType |= 0x200000000L;
                        checkHelper.checkData("bs_mtrl",checkParams,8589934593L);
                    }else {
                        checkType |= 0x400000000L;
                    }
                    checkHelper.checkData("bs_mtrl",checkParams,checkType);
                }
                // Quantities come from the stored line, so the limits below use what has really
                // been received or inspected.
                BigDecimal acQty = roMtrlLatestDataRow.getNumeric("ac_qty"),smqcQty = roMtrlLatestDataRow.getNumeric("smqc_qty");
                String orgCode = roMtrlLatestDataRow.getString("org_code");
                int mtrlRoStat = roMtrlLatestDataRow.getInt("mtrl_ro_stat");
                // 入库数量或SMQC检验数量是否大于0
                boolean isGreaterZero = acQty.compareTo(BigDecimal.ZERO) > 0 || smqcQty.compareTo(BigDecimal.ZERO) > 0;
                // 如果状态是全部入库，不允许修改申请数量
                if (2==mtrlRoStat){
                    checkIfExistsThrowException(dataRow,"m_qty");
                }
                // 来料申请单物料的申请数量不能小于入库数量与SMQC检验转入量两者之中较大的
                if (dataRow.exists("m_qty")||dataRow.exists("g_qty")) {
                    // If only one of m_qty and g_qty changed, the other is taken from its old
                    // value before the sum is checked.
                    BigDecimal mQty = DataRowUtils.getNumericOrOld(dataRow,"m_qty");
                    BigDecimal gQty = DataRowUtils.getNumericOrOld(dataRow,"g_qty");
                    // 申请的数量是客供跟非客供相加
                    checkMtrlQtyGeAcQtyAndSmcfQty(mQty.add(gQty), acQty, smqcQty);
                }
                // These checks fire on the mere presence of the column in the update, even when
                // the value is unchanged.
                if (isGreaterZero){
                    // 入库数量不为“0”时，以下四个字段不允许被修改，保持原来的值
                    checkIfExistsThrowException(dataRow,"po_code");
                    checkIfExistsThrowException(dataRow,"g_qty");
                    checkIfExistsThrowException(dataRow,"third_rwn");
                    checkIfExistsThrowException(dataRow,"mo_code");
                } else {
                    // The request type comes from the parent header row, taking its old value if
                    // unchanged.
                    String roTypeCode = DataRowUtils.getStringOrOld(event.getParentRow(), "ro_type_code");
                    String ro0001 = wmsStrategyService.getRoIsRequiredStrategy(dataRow, orgCode, roTypeCode);
                    // 是否生产订单必填 (P_WMS_RO0001:包含PO订单时，必填字段检验为否，否则抛出异常)
                    checkIfEmptyByStrategyThrowException(ro0001, dataRow, "mo_code");
                }
            }

            if (isDelete){
                DataRow roMtrlLatestDataRow = getWmsRoMtrlLatestData(dataRow);
                BigDecimal acQty = roMtrlLatestDataRow.getNumeric("ac_qty"),smqcQty = roMtrlLatestDataRow.getNumeric("smqc_qty");
                boolean isGreaterZero = acQty.compareTo(BigDecimal.ZERO) > 0 || smqcQty.compareTo(BigDecimal.ZERO) > 0;
                BusinessAssertion.isFalse(isGreaterZero, messageHelper.getAsFormat("wms.msg.0003",
                        messageHelper.getColumn("mtrl_code"), roMtrlLatestDataRow.getString("mtrl_code")));

            }

			// On insert the received and inspected quantities come from the new row itself, with
			// old values as the fallback.
			if (isInsert && (dataRow.exists("m_qty") || dataRow.exists("g_qty"))) {
				BigDecimal mQty = DataRowUtils.getNumericOrOld(dataRow, "m_qty");
				BigDecimal gQty = DataRowUtils.getNumericOrOld(dataRow, "g_qty");
				BigDecimal acQty = DataRowUtils.getNumericOrOld(dataRow, "ac_qty");
				BigDecimal smqcQty = DataRowUtils.getNumericOrOld(dataRow, "smqc_qty");
				checkMtrlQtyGeAcQtyAndSmcfQty(mQty.add(gQty), acQty, smqcQty);
			}
			if (isUpdate || isInsert) {
                if (dataRow.existsAndNotEmpty("sku_code")) {
                    checkBsMtrlDataIsUseSku(dataRow);
                }
				// The bonded check runs only when organisation parameter bsp035 is 2; the same
				// test appears in beforeVirtualImportRow.
				int bondVal = bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp035", true);
				if (bondVal == 2) {
					DataRow paramsRow = new DataRowImpl();
					paramsRow.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
					paramsRow.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
					paramsRow.setString("store_code", DataRowUtils.getStringOrOld(dataRow, "store_code"));
					checkMtrlBondIsEqualStoreBond(paramsRow);
				}
			}
        }
        if (event.getModel() == getModel("wms_ro_lpn_dt")) {
            if (isDelete) {
                checkLpnBeforeDelete(dataRow);
                // 删除wms_ro_lpn_dt时要同时删除平行表 wms_ro_lpn_dt_mas 中的关联数据
                for (String parallelTableName : event.getModel().getParallelTables()) {
                    // Each parallel table is cleared by the LPN row's key before the row itself is
                    // deleted.
                    existsAndDelete(parallelTableName,dataRow);
                }
            }

        }
    }

    /**
     * Reads by org and request, from new or old values, and fails with wms.msg.0003 when any line
     * has a positive ac_qty or smqc_qty.
     */
    private void checkMtrlBeforeDelete(DataRow dataRow) {
        DataRow queryParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams,dataRow,new String[]{
                "org_code","ro_code"
        });
        String querySql = "select 1 from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and (ac_qty > 0 or smqc_qty >0)";
        BusinessAssertion.isFalse(masterDaoHelper.hasData(querySql,queryParams), messageHelper.getAsFormat("wms.msg.0003",
                messageHelper.getColumn("ro_code"),queryParams.getString("ro_code")));
    }

    /**
     * @param delLpnRow 删除的条码行信息
     */
    private void checkLpnBeforeDelete(DataRow delLpnRow){
        // Validates deleting one LPN row and, for received rows, subtracts its quantity from the
        // material lines' ac_qty in the same call.
        DataRow checkMtrlParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkMtrlParams,delLpnRow,new String[]{
                "org_code","mtrl_code"
        });
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl",checkMtrlParams,1L);
        DataRow lpnRow = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(lpnRow,delLpnRow,new String[]{
                "org_code","ro_code","lpn","ro_lpn_stat","lotno","mtrl_code","sku_code","lpn_qty"
        });
        // Receive state 0 allows deletion with no further work.
        int roLpnStat = DataRowUtils.getIntOrOld(delLpnRow,"ro_lpn_stat");
        if (0==roLpnStat){
            // 收货状态为0时直接允许删除
            return;
        }
        // For states other than 0 and 1 the error names lpn, lotno or mtrl_code for mg_type 1, 2
        // or 3; no assertion fires for other mg_type values.
        if (1!=roLpnStat) {
            // 收货状态不为1时不允许删除
            BusinessAssertion.isFalse(bsMtrlRow.getInt("mg_type")==1,
                    checkHelper.getColumnStatNotOptMsg(lpnRow, "lpn", "ro_lpn_stat"));
            BusinessAssertion.isFalse(bsMtrlRow.getInt("mg_type")==2,
                    checkHelper.getColumnStatNotOptMsg(lpnRow, "lotno", "ro_lpn_stat"));
            BusinessAssertion.isFalse(bsMtrlRow.getInt("mg_type")==3,
                    checkHelper.getColumnStatNotOptMsg(lpnRow, "mtrl_code", "ro_lpn_stat"));
        }else{
            // 收货状态为1时，从物料行的累计收货数量中扣减条码数量
            String queryMtrlDtSql = "select sku_code,smqc_qty,scfm_qty,org_code,ro_code,seq,ac_qty,mtrl_ro_stat \n" +
                    "from wms_ro_mtrl_dt \n" +
                    "where org_code =:org_code and ro_code =:ro_code \n" +
                    "and mtrl_code =:mtrl_code and ac_qty > 0 order by seq desc";
            // Only lines of the same material with ac_qty above zero are read, in descending seq
            // order.
            DataTable wmsRoMtrlDt = masterDaoHelper.select(queryMtrlDtSql,lpnRow);
            Collection<DataRowImpl> wmsRoMtrlRows = new ArrayList<>();
            // A row without SKU can draw only on lines without SKU; a row with SKU can use lines
            // without SKU or with the same SKU; if sku_code is absent from the row, no line
            // qualifies.
            if (lpnRow.existsAndIsEmpty("sku_code")){
                wmsRoMtrlRows = wmsRoMtrlDt.subRows(mtrlRow -> mtrlRow.existsAndIsEmpty("sku_code"));
            }
            if (lpnRow.existsAndNotEmpty("sku_code")){
                wmsRoMtrlRows = wmsRoMtrlDt.subRows(mtrlRow -> mtrlRow.existsAndIsEmpty("sku_code")
                        ||StringUtils.equals(mtrlRow.getString("sku_code"),lpnRow.getString("sku_code")));
            }
            // No line to deduct from fails with wms.msg.0090.
            if (wmsRoMtrlRows.isEmpty()){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0090",lpnRow.getString("mtrl_code")));
            }
            List<DataRow> updateRoMtrlList = new ArrayList<>();
            BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
            // 按序号从大到小扣减
            for (DataRow roMtrlRow: wmsRoMtrlRows){
                BigDecimal acQty = roMtrlRow.getNumeric("ac_qty");
                BigDecimal arQty = BigDecimal.ZERO;
                if (NumberUtils.greater(acQty,BigDecimal.ZERO) && NumberUtils.greater(lpnQty,BigDecimal.ZERO)) {
                    BigDecimal smqcQty = roMtrlRow.getNumeric("smqc_qty");
                    BigDecimal scfmQty = roMtrlRow.getNumeric("scfm_qty");
                    // The amount removable from a line is ac_qty minus the larger of smqc_qty and
                    // scfm_qty, so inspected or confirmed quantity is never taken back.
                    arQty = NumberUtils.subtract(acQty, smqcQty.max(scfmQty));
                    DataRow updateMtrlRow = new DataRowImpl();
                    BsUtils.setOldColumnCodeAndValueFromRow(updateMtrlRow,roMtrlRow,new String[]{
                            "org_code","ro_code","seq","ac_qty","mtrl_ro_stat"
                    });
                    // Example with lpnQty 10: a line with ac 6, smqc 2, scfm 1 can give 4, so ac
                    // becomes 2 and 6 remain; a next line with ac 8 and nothing inspected gives 6,
                    // leaving ac 2 and lpnQty 0.
                    if (NumberUtils.greaterEqual(arQty, lpnQty)){
                        updateMtrlRow.setNumeric("ac_qty",NumberUtils.subtract(acQty, lpnQty));
                        updateMtrlRow.setInt("mtrl_ro_stat", 1);
                        lpnQty = BigDecimal.ZERO;
                    } else if (NumberUtils.greaterEqual(arQty, BigDecimal.ZERO)) {
                        // Partial case: the line gives all it can, ac drops by arQty and the
                        // remainder goes to the next line.
                        updateMtrlRow.setNumeric("ac_qty",NumberUtils.subtract(acQty, arQty));
                        updateMtrlRow.setInt("mtrl_ro_stat", 1);
                        lpnQty = lpnQty.subtract(arQty);
                    }
                    updateRoMtrlList.add(updateMtrlRow);
                }
            }
            // Any quantity left after all lines means deletion fails, naming the LPN, lot or
            // material by mg_type and the quantity left.
            if (NumberUtils.greater(lpnQty,BigDecimal.ZERO)){
                // 条码数量未能全部扣减时不允许删除
                BusinessAssertion.isFalse(bsMtrlRow.getInt("mg_type")==1,
                        messageHelper.getAsFormat("wms.msg.0091",
                                checkHelper.getColumnNameAndValue(lpnRow, "lpn"),lpnQty));
                BusinessAssertion.isFalse(bsMtrlRow.getInt("mg_type")==2,
                        messageHelper.getAsFormat("wms.msg.0091",
                                checkHelper.getColumnNameAndValue(lpnRow, "lotno"),lpnQty));
                BusinessAssertion.isFalse(bsMtrlRow.getInt("mg_type")==3,
                        messageHelper.getAsFormat("wms.msg.0091",
                                checkHelper.getColumnNameAndValue(lpnRow, "mtrl_code"),lpnQty));
            }
            // The lines are written only after every check has passed, so a failed deletion
            // changes nothing.
            masterDaoHelper.updateTable("wms_ro_mtrl_dt",updateRoMtrlList);
        }
    }

    /**
     * 删除物料行对应的 wms_ro_comp_dt 数据
     * @param dataRow
     */
    private void existWmsRoCompDtAndDelete(DataRow dataRow) {
        // Binds the old_ keys filled from the deleted material line, new or old values, to remove
        // its component rows.
        var sql = "delete from wms_ro_comp_dt where org_code =:old_org_code and ro_code =:old_ro_code and seq =:old_seq";
        DataRow deleteParams = new DataRowImpl();
        BsUtils.setOldColumnCodeAndValueFromRowOrOld(deleteParams,dataRow,new String[]{
                "org_code","ro_code","seq"
        });
        masterDaoHelper.update(sql,deleteParams);
    }

    @Override
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        // Only inserted or updated headers are processed; deleted headers are left to the
        // framework.
        for (DataRow roHdRow : dataTable.getRows()) {
            boolean roHdRowIsUpdateOrAdd = "insert".equals(roHdRow.getString("_update_type_")) || "update".equals(roHdRow.getString("_update_type_"));
            if (roHdRowIsUpdateOrAdd) {
                if (roHdRow.exists("wms_ro_mtrl_dt")) {
                    DataTable roMtrlTable = roHdRow.getObject("wms_ro_mtrl_dt", DataTable.class);
                    // Records whether any saved line touched m_qty or g_qty; only then is closing
                    // the header considered.
                    boolean existsUpdQtyFlg = false;
                    for (DataRow roMtrlRow : roMtrlTable.getRows()) {
                        boolean roMtrlRowIsUpdateOrAdd = "insert".equals(roMtrlRow.getString("_update_type_")) || "update".equals(roMtrlRow.getString("_update_type_"));
                        boolean roMtrlRowIsDelete = "delete".equals(roMtrlRow.getString("_update_type_"));
                        if (roMtrlRowIsUpdateOrAdd) {
                            if (roMtrlRow.exists("sku_code")) {
                                checkRoMtrlSkuCode(roMtrlRow);
                            }
                            // SKU consistency is checked against the stored lines after they have
                            // been written.
                            existsUpdQtyFlg = existsUpdQtyFlg || roMtrlRow.exists("g_qty")||roMtrlRow.exists("m_qty");
                        }
                        if (roMtrlRowIsDelete) {
                            // 删除物料行时同时删除对应的 wms_ro_comp_dt 行
                            existWmsRoCompDtAndDelete(roMtrlRow);
                        }
                    }

                    DataRow queryParams = new DataRowImpl();
                    queryParams.setString("org_code", DataRowUtils.getStringOrOld(roHdRow, "org_code"));
                    queryParams.setString("ro_code", DataRowUtils.getStringOrOld(roHdRow, "ro_code"));
                    // 查询数据库中的物料明细
                    String queryMtrlSql = "select * from wms_ro_mtrl_dt where org_code=:org_code and ro_code=:ro_code \n";
                    // Works on the stored lines, so the complex check sees the full request and
                    // not just the lines changed in this save.
                    DataTable wmsMtrlDtDataBase = masterDaoHelper.select(queryMtrlSql, queryParams);
                    if (wmsMtrlDtDataBase.isNotEmpty()) {
                        // 表 wms_ro_mtrl_dt 删除并重新插入checkWmsRoMtrlComplexRelation 检验后返回的数据
                        DataRow checkCompParams = DataRowImpl.create();
                        checkCompParams.setObject("wms_ro_mtrl_dt_table", wmsMtrlDtDataBase);
                        // With y the service is asked to skip its confirmation step, unlike the
                        // interactive checkWmsRoMtrlComplex endpoint.
                        checkCompParams.setObject("is_skip_confirm", "y");
                        DataRow roMtrlComplexRes = wmsRoCommonService.checkWmsRoMtrlComplexRelation(checkCompParams);
                        int code = roMtrlComplexRes.getInt("code");
                        // The lines are rebuilt only when the code is not 3000 and component rows
                        // came back.
                        if (code != 3000 && roMtrlComplexRes.existsAndNotEmpty("wms_ro_comp_dt_table")) {
                            // 判断物料是否重复
                            DataTable wmsRoMtrlDtTable = roMtrlComplexRes.getObject("wms_ro_mtrl_dt_table", DataTable.class);
                            DataTable wmsRoCompDtTable = roMtrlComplexRes.getObject("wms_ro_comp_dt_table", DataTable.class);
                            // Duplicate lines share material, PO, third-party number and SKU; the
                            // error names mtrl_code plus whichever of the other three are filled.
                            String[] keyArr = {"mtrl_code", "po_code", "third_rwn", "sku_code"};
                            Set<String> mtrlKeySet = new HashSet<>(16);
                            wmsRoMtrlDtTable.forEach(a ->{
                                String thisKey = BsUtils.getKey(a, keyArr);
                                if (mtrlKeySet.contains(thisKey)){
                                    List<String> errorColumn = new ArrayList<>(4);
                                    errorColumn.add("mtrl_code");
                                    if (a.existsAndNotEmpty("po_code")){
                                        errorColumn.add("po_code");
                                    }
                                    if (a.existsAndNotEmpty("third_rwn")){
                                        errorColumn.add("third_rwn");
                                    }
                                    if (a.existsAndNotEmpty("sku_code")){
                                        errorColumn.add("sku_code");
                                    }
                                    throw new BusinessException(checkHelper.getColumnExistsMsg(a, errorColumn.toArray(new String[0])));
                                }
                                mtrlKeySet.add(thisKey);
                            });
                            Set<Long> seqSet = new HashSet<>();
                            List<DataRow> delMtrlDtList = new ArrayList<>();
                            wmsMtrlDtDataBase.forEach(a -> {
                                DataRow delRow = DataRowImpl.create();
                                BsUtils.setOldColumnCodeAndValueFromRow(delRow,a,new String[]{
                                        "org_code","ro_code","seq"
                                });
                                delMtrlDtList.add(delRow);
                                // Every stored line is deleted, but only lines with zero smqc_qty
                                // plus ac_qty get fresh component rows.
                                BigDecimal res = NumberUtils.add(a.getNumeric("smqc_qty"), a.getNumeric("ac_qty"));
                                // 检验数量与入库数量之和为 0 时重建该行的 wms_ro_comp_dt
                                if (NumberUtils.equal(res, BigDecimal.ZERO)) {
                                    seqSet.add(a.getLong("seq"));
                                }
                            });
                            // The delete uses old keys from the stored rows, and the insert writes
                            // the table returned by the service.
                            masterDaoHelper.deleteTable("wms_ro_mtrl_dt", delMtrlDtList);
                            masterDaoHelper.insertTable("wms_ro_mtrl_dt", wmsRoMtrlDtTable);

                            // Component rows are filtered by the seq values collected above.
                            Collection<DataRowImpl> insertCompData = wmsRoCompDtTable.subRows(a -> seqSet.contains(a.getLong("seq")));
                            masterDaoHelper.insertTable("wms_ro_comp_dt", insertCompData);
                        }
                    }
                    // 更新收货状态
                    if (existsUpdQtyFlg) {
                        // 所有物料行都已完成时关闭申请单
                        String sql = "select mtrl_ro_stat,smqc_stat from wms_ro_mtrl_dt a where a.ro_code =:ro_code \n and a.org_code =:org_code and (mtrl_ro_stat <> 2 or smqc_stat <> 2) \n";
                        // The query finds any line not yet at state 2 in both mtrl_ro_stat and
                        // smqc_stat; when none is found the header's ro_stat becomes 2.
                        if (!masterDaoHelper.hasData(sql, queryParams)) {
                            DataRow updParams = DataRowImpl.create();
                            BsUtils.setOldColumnCodeAndValueFromRowOrOld(updParams, roHdRow, new String[]{
                                    "org_code", "ro_code", "ro_stat"
                            });
                            updParams.setInt("ro_stat", 2);
                            masterDaoHelper.updateTable("wms_ro_hd", updParams);
                        }
                    }
                }
                // Runs for every inserted or updated header, whether or not material lines were
                // saved.
                afterDeleteWmsRoLpnDtEvent(roHdRow);
                // 只要有一条明细表is_urgent为Y 主表is_urgent就为Y，否则为N
                DataRow params = new DataRowImpl();
                // Uses old_ keys so the update matches the stored header; old_is_urgent carries
                // the value it is replaced from.
                params.setString("old_org_code", DataRowUtils.getStringOrOld(roHdRow, "org_code"));
                params.setString("old_ro_code", DataRowUtils.getStringOrOld(roHdRow, "ro_code"));
                params.setObject("old_is_urgent", DataRowUtils.getObjectOrOld(roHdRow, "is_urgent"));
                params.setString("is_urgent", "y");
                String isUrgent = DataRowUtils.getStringOrOld(roHdRow, "is_urgent");
                String querySql = "select is_urgent from wms_ro_mtrl_dt where org_code=:old_org_code and ro_code=:old_ro_code and is_urgent=:is_urgent";
                // The header becomes y when any line is urgent and n when none is, and is written
                // only when its current value differs.
                boolean dtDataIsUrgent = masterDaoHelper.hasData(querySql, params);
                // 子表有数据，主表为N时，更新主表为Y
                if (dtDataIsUrgent && "n".equals(isUrgent)) {
                    masterDaoHelper.updateTable("wms_ro_hd", params);
                }
                // 子表无数据，主表为Y时，更新主表为N
                if (!dtDataIsUrgent && "y".equals(isUrgent)) {
                    params.setString("is_urgent", "n");
                    masterDaoHelper.updateTable("wms_ro_hd", params);
                }
            }
        }
    }

    private void afterDeleteWmsRoLpnDtEvent(DataRow roHdRow) {
        // Only LPN rows deleted in this save are considered; their old ext_lpn values are
        // collected once each, blanks skipped.
        if (roHdRow.existsAndNotEmpty("wms_ro_lpn_dt")) {
            DataTable roLpnTable = roHdRow.getObject("wms_ro_lpn_dt",DataTable.class);
            List<String> delExtLpnList = new ArrayList<>(16);
            roLpnTable.forEach(lpnRow -> {
                String updateType = lpnRow.getString("_update_type_");
                if ("delete".equals(updateType)){
                    String oldExtLpn = DataRowUtils.getStringOrOldDef(lpnRow,"ext_lpn","");
                    if (StringUtils.isNotBlank(oldExtLpn) && !delExtLpnList.contains(oldExtLpn)) {
                        delExtLpnList.add(oldExtLpn);
                    }
                }
            });
            if (CollectionUtils.isNotEmpty(delExtLpnList)){
                // 当条码行中有删除的客户条码时，对不再被任何条码行使用的客户条码解除包装关联关系
                DataRow queryParams = DataRowImpl.create();
                queryParams.setString("org_code",DataRowUtils.getStringOrOld(roHdRow,"org_code"));
                queryParams.setString("ro_code",DataRowUtils.getStringOrOld(roHdRow,"ro_code"));
                String querySql = "  select distinct ext_lpn \n" +
                        "  from wms_ro_lpn_dt \n" +
                        "  where org_code =:org_code and ro_code =:ro_code \n" +
                        "  and ext_lpn in (:ext_lpn_list) \n ";

                DataTable resultData = new DataTable();

                // The in-list queries run in batches of 50; queryParams is reused, so each batch
                // overwrites the list parameter.
                BsUtils.splitList(delExtLpnList,50).forEach(lpnList ->{
                    queryParams.setObject("ext_lpn_list",lpnList);
                    resultData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
                });
                List<String> notDelExtLpnList = resultData.stream().map(a-> a.getString("ext_lpn")).collect(Collectors.toList());
                // 从要取消关联关系的lpn 中删除未被删除的lpn ,删除完成后 delExtLpnList 中的lpn 是要取消关联关系的lpn
                delExtLpnList.removeAll(notDelExtLpnList);
                // Example: deleted A, B and C with A still used, so B and C lose their packing
                // relation; B is in bs_lpn_tree, so only C's box rows are deleted.
                if (CollectionUtils.isNotEmpty(delExtLpnList)){
                    delExtLpnList.forEach(extLpn -> {
                        DataRow deleteExtLpnParams = DataRowImpl.create().addAll(queryParams);
                        deleteExtLpnParams.setString("ext_lpn",extLpn);
                        // is_query_ro n is passed with each LPN to the packing service.
                        deleteExtLpnParams.setString("is_query_ro","n");
                        bsLpnCommonService.deletePackRelationForRo(deleteExtLpnParams);
                    });
                    // 已解绑且不在条码树中的lpn，删除来料包装关系表中的lpn行
                    String treeSql = "select distinct lpn from bs_lpn_tree where org_code =:org_code and lpn in (:lpn_list) \n";
                    DataTable lpnTreeData = new DataTable();
                    // LPNs still present in bs_lpn_tree keep their box rows.
                    BsUtils.splitList(delExtLpnList,50).forEach(lpnList -> {
                        queryParams.setObject("lpn_list",lpnList);
                        lpnTreeData.mergeDataTable(masterDaoHelper.select(treeSql,queryParams));
                    });
                    List<String> existTreeList = lpnTreeData.stream().map(a-> a.getString("lpn")).collect(Collectors.toList());
                    delExtLpnList.removeAll(existTreeList);
                    if (CollectionUtils.isNotEmpty(delExtLpnList)){
                        // Box rows are removed by org, request and the remaining LPNs, again 50 at
                        // a time.
                        String delSql = "delete from wms_ro_box_dt where org_code =:org_code and ro_code =:ro_code and lpn in (:del_lpn_list) \n";
                        BsUtils.splitList(delExtLpnList,50).forEach(delLpnList -> {
                            queryParams.setObject("del_lpn_list",delLpnList);
                            masterDaoHelper.update(delSql,queryParams);
                        });
                    }
                }
            }
        }
    }

    private void checkRoMtrlSkuCode(DataRow roMtrlRow) {
        // Enforces on stored data the rule the import check applies: a material's lines in one
        // request either all have a SKU or none do.
        String querySql = "select 1 from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and mtrl_code =:mtrl_code ";
        DataRow queryParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams,roMtrlRow,new String[]{
                "org_code","ro_code","mtrl_code"
        });
        // An empty SKU fails with wms.msg.0092 when another stored line of the material has one.
        if (roMtrlRow.existsAndIsEmpty("sku_code")){
            boolean skuCodeExistIsEmptyFlag = masterDaoHelper.hasData(querySql + " and sku_code is not null", queryParams);
            BusinessAssertion.isFalse(skuCodeExistIsEmptyFlag, messageHelper.getAsFormat("wms.msg.0092",queryParams.getString("mtrl_code")));
        }
        // A filled SKU fails with wms.msg.0093 when a stored line of the material has none.
        if (roMtrlRow.existsAndNotEmpty("sku_code")){
            boolean skuCodeExistIsEmptyFlag = masterDaoHelper.hasData(querySql + " and ( sku_code is null)", queryParams);
            BusinessAssertion.isFalse(skuCodeExistIsEmptyFlag, messageHelper.getAsFormat("wms.msg.0093",queryParams.getString("mtrl_code")));
        }
    }

    private void checkMtrlQtyGeAcQtyAndSmcfQty(BigDecimal mQty,BigDecimal acQty,BigDecimal smqcQty){
        // The request quantity must be at least the larger of ac_qty and smqc_qty. Example: ac 5,
        // smqc 3, m 4 fails naming ac_qty; ac 5, smqc 8, m 6 fails naming smqc_qty.
        String mQtyColumnNameValue = messageHelper.getColumn("m_qty")+mQty;
        if (acQty.compareTo(smqcQty) >= 0 && mQty.compareTo(acQty) < 0) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal",
                    mQtyColumnNameValue, messageHelper.getColumn("ac_qty")+acQty));
        }
        if (acQty.compareTo(smqcQty) < 0 && mQty.compareTo(smqcQty) < 0) {
            throw  new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal",
                    mQtyColumnNameValue, messageHelper.getColumn("smqc_qty")+smqcQty));
        }
    }

    private void checkIfExistsThrowException(DataRow dataRow,String columnCode) {
        // Throws when the column is present in the row at all; m_qty gets a message naming the
        // current line state, other columns a generic not-editable message.
        if (dataRow.exists(columnCode)){
            String errorMessage = messageHelper.getColumn(columnCode);
            // 申请数量需要提示当前的收货状态
            if ("m_qty".equals(columnCode)) {
                errorMessage = messageHelper.getAsFormat("wms.msg.0002",
                        messageHelper.getColumn("mtrl_ro_stat"), columnMapHelper.getColumnValueName("mtrl_ro_stat",DataRowUtils.getIntOrOld(dataRow,"mtrl_ro_stat")),
                        messageHelper.getColumn("m_qty"));
                throw new BusinessException(errorMessage);
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0004",errorMessage));
        }
    }

    private void checkIfEmptyByStrategyThrowException(String ro0001, DataRow dataRow, String columnCode) {
        // Each column is required only for its strategy element: sup_code 1, cust_code 2, asn 3,
        // mo_code 4, pro_code 7; the value falls back to the old one when not changed.
        String columnValue = DataRowUtils.getStringOrOld(dataRow, columnCode);
        String columnName = messageHelper.getColumn(columnCode);
        String errorMessage = messageHelper.getAsFormat("wms.msg.0057", columnName, columnName);
        if ("cust_code".equals(columnCode) && BsUtils.includeElement(ro0001, 2)) {
            BusinessAssertion.isTrue(StringUtils.isNotEmpty(columnValue), errorMessage);
        }
        if ("sup_code".equals(columnCode) && BsUtils.includeElement(ro0001, 1)) {
            BusinessAssertion.isTrue(StringUtils.isNotEmpty(columnValue), errorMessage);
        }
        if ("asn".equals(columnCode) && BsUtils.includeElement(ro0001, 3)) {
            BusinessAssertion.isTrue(StringUtils.isNotEmpty(columnValue), errorMessage);
        }
        if ("mo_code".equals(columnCode) && BsUtils.includeElement(ro0001, 4)) {
            BusinessAssertion.isTrue(StringUtils.isNotEmpty(columnValue), errorMessage);
        }
        if ("pro_code".equals(columnCode) && BsUtils.includeElement(ro0001, 7)) {
            BusinessAssertion.isTrue(StringUtils.isNotEmpty(columnValue), errorMessage);
        }
    }

    // 校验来料申请通知单中物料保税与收货库位保税的一致性
    private void checkMtrlBondIsEqualStoreBond(DataRow dataRow) {
        // Both sides default to 'n', so a material without bonded data and a non-bonded store
        // match; a bonded material in a store not marked 'y' fails with wms.msg.0005.
        String mtrlBond = getMtrlBondProperty(dataRow);
        String storeBond = getStoreBondProperty(dataRow);
        if (!StringUtils.equals(mtrlBond, storeBond)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0005",
                    dataRow.getString("store_code"), dataRow.getString("mtrl_code")));
        }
    }

    /**
     * 校验组织参数 bsp035 是否为“物料”管理
     *
     * @param orgCode
     * @return
     */
    private boolean checkBsp035IsStoreMtrl(String orgCode) {
        // Returns true only when bsp035 is 2.
        int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
        return (2 == bsp035);
    }

    private String getMtrlBondProperty(DataRow dataRow) {
        // Takes wms_bs_mtrl_is_bonded from the material lookup, defaulting to 'n' when empty.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 4294967307L);
        String mtrlBond = "n";
        if (bsMtrlRow.existsAndNotEmpty("wms_bs_mtrl_is_bonded")) {
            mtrlBond = bsMtrlRow.getString("wms_bs_mtrl_is_bonded");
        }
        return mtrlBond;
    }

    private void checkBsMtrlDataIsUseSku(DataRow currentRow) {
        // mtrl_code counts as present when either it or old_mtrl_code is filled; the material is
        // then checked with the 513L flags.
        if (checkColumnCodeNotExistOrIsEmpty(currentRow,"mtrl_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",messageHelper.getColumn("mtrl_code")));
        }
        DataRow checkParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams,currentRow,new String[]{
                "org_code","mtrl_code"
        });
        checkHelper.checkData("bs_mtrl",checkParams,513L);
    }

	private boolean checkColumnCodeNotExistOrIsEmpty(DataRow currentRow, String columnCode) {
		// True only when both the column and its old_ counterpart are missing or empty.
		return currentRow.notExistsOrIsEmpty(columnCode) && currentRow.notExistsOrIsEmpty("old_"+columnCode);
	}

    private DataRow getWmsRoMtrlLatestData(DataRow dataRow) {
        // Re-reads the stored material line by org, request and seq, using new values or old ones,
        // so checks see stored state rather than the incoming edit.
        DataRow checkParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams,dataRow,new String[]{
                "org_code","ro_code","seq"
        });
        return checkHelper.checkData("wms_ro_mtrl_dt",checkParams,1L);
    }

    private DataRow getWmsRoHdLatestData(DataRow dataRow) {
        // Re-reads the stored header by org and request, using new values or old ones.
        DataRow checkParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams,dataRow,new String[]{
                "org_code","ro_code"
        });
        return checkHelper.checkData("wms_ro_hd",checkParams,1L);
    }

    private String getStoreBondProperty(DataRow dataRow) {
        // store_code and org_code are required; only the exact value 'y' counts as bonded,
        // anything else is treated as 'n'.
        checkHelper.checkDataRow(dataRow, new String[]{"store_code","org_code"}, 3L);
        DataRow bsStoreRow = checkHelper.checkData("bs_store", dataRow, 11L);
        String storeBond = "n";
        if ("y".equals(bsStoreRow.getString("is_bonded"))) {
            storeBond = "y";
        }
        return storeBond;
    }

	/**
	 * 来料申请单进行拉动操作
	 */
	@SuppressWarnings("unused")
	private DataRow pullQcsCheckOrToStore(DataRow params) {
		// Checks the inputs, attaches the stored header as ro_hd_data_row and hands off to the
		// grouped send below.
		checkHelper.checkParams(params, "ro_code", 3L);
		checkHelper.checkParams(params, "org_code", 3L);
		checkHelper.checkParams(params, "check_table", 1L);
		DataTable dataTable = params.getObject("check_table", DataTable.class);
		DataRow roHdDataRow = checkHelper.checkData("wms_ro_hd", params, 1L);
		params.setObject("ro_hd_data_row", roHdDataRow);
		return pullQcsCheckOrToStoreForTransactionalRequiresNew(params);
	}

	private DataRow pullQcsCheckOrToStoreForTransactionalRequiresNew(DataRow params) {
		// Unlike confirmInspectData, rows are sent per material code rather than per row.
		DataRow result = DataRowImpl.create();
		checkHelper.checkParams(params, "ro_code", 3L);
		checkHelper.checkParams(params, "org_code", 3L);
		checkHelper.checkParams(params, "check_table", 1L);
		DataTable dataTable = params.getObject("check_table", DataTable.class);
		DataRow roHdDataRow = checkHelper.checkData("wms_ro_hd", params, 1L);
		params.setObject("ro_hd_data_row", roHdDataRow);
		// 按物料编号分组
		DataRow groupTableRow = DataRowImpl.create();
		for (DataRowImpl tableRow : dataTable.getRows()) {
			String mtrlCode = tableRow.getString("mtrl_code");
			// Rows sharing a mtrl_code are collected in one list stored under that code.
			if (groupTableRow.existsAndNotNull(mtrlCode)) {
				List<DataRow> rows = (List<DataRow>) groupTableRow.getObject(mtrlCode, List.class);
				rows.add(tableRow);
				groupTableRow.setObject(mtrlCode, rows);
			} else {
				List<DataRow> rows = new ArrayList<>();
				rows.add(tableRow);
				groupTableRow.setObject(mtrlCode, rows);
			}
		}

		DataRow resultRow = DataRowImpl.create();
		resultRow.setInt("ok_num", 0);
		resultRow.setInt("ng_num", 0);
		List<String> errorMtrlCodeList = new ArrayList<>();
		List<String> errorList = new ArrayList<>();
		// Each group is one service call; its whole size counts as ok or ng. Example: rows M1, M1,
		// M2 with M1 failing give ok 1 and ng 2.
		for (Iterator<Map.Entry<String, Object>> iterator = groupTableRow.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> next = iterator.next();
			List<DataRowImpl> list = (List<DataRowImpl>) next.getValue();

			try {
				DataTable paramsDataTable = new DataTable();
				paramsDataTable.addRows(list);
				DataRow newParams = DataRowImpl.create();
				newParams.addAll(params);
				newParams.setObject("check_table", paramsDataTable);
				// Each call gets a copy of params with check_table replaced by the group's rows.
				wmsRoCheckService.pullQcsCheckOrToStore(newParams);
				resultRow.setInt("ok_num", resultRow.getInt("ok_num") + list.size());
			} catch (Exception e) {
				resultRow.setInt("ng_num", resultRow.getInt("ng_num") + list.size());
				// Messages are kept for the first three failing groups only; the failed row count
				// is still exact.
				if (errorMtrlCodeList.size() < 3) {
					errorMtrlCodeList.add(next.getKey());
					errorList.add(e.getMessage());
				}
			}

		}

		StringBuilder sBuilder = new StringBuilder();
		if (!errorList.isEmpty()) {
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
		// Without errors the plain batch message is used; otherwise the error form is followed by
		// the collected messages, one per line.
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", okCount + errorCount, okCount,
					errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
					okCount + errorCount, okCount, errorCount) + "\n" + sBuilder.toString();
		}
		// The caller gets the message and the total, success and error counts.
		result.setString("result_message", message);
		result.setInt("total_count", okCount + errorCount);
		result.setInt("total_success_count", okCount);
		result.setInt("total_error_count", errorCount);
		return result;
	}

}
