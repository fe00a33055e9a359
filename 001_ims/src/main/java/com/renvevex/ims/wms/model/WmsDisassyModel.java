/*
 * Backs a disassembly document: a master row in wms_disassy that names a product, store and
 * quantity, with material lines, product LPNs, material LPNs and unapply log entries as
 * sub-models. Row saves pass through beforeUpdateRow, which generates codes and lot numbers,
 * enforces the audit state and runs product, store, material and BOM version checks. The audit
 * state moves 1 → 4 on submit, 4 → 2 on confirm, back one step on unsubmit, and to 3 on close. The
 * POST endpoints build material lines from the BOM, confirm material LPNs into queue and
 * transaction rows, send LPNs to quality inspection, and prepare or record label printing. Most
 * writes go through masterDaoHelper.updateTable with each new value paired with an old_ value.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsDisassyService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under the "wms/wmsDisassy" data model path. The four operation interfaces route
 * submit, confirm, unsubmit and close requests to the base class's internal* methods, which call
 * back into the *Row hooks below.
 */
@DataModel("wms/wmsDisassy")
public class WmsDisassyModel extends MasterDataModel implements SubmitOperation, ConfirmOperation, UnSubmitOperation,
        CloseDocOperation {

    @Autowired
    private BsService bsService;
    /**
     * Reads per-organisation parameters such as bsp035, bsp065, bsp132 and bsp178, which switch on
     * extra checks, pick label rules or gate QC handling.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * enableQc() is combined with parameter bsp178 wherever the code decides whether quality
     * inspection applies.
     */
    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private WmsDisassyService wmsDisassyService;
    @Autowired
    private QcClCommonService qcClCommonService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Hook for custom interface calls, run at the end of getPrintData so it can work on the print
     * result before it is returned.
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * Configures the master query, relation rules, auto-code column, defaults and the four
     * sub-models. Everything here is declarative and runs once per model instance.
     */
    public WmsDisassyModel() {
        setModelCode("wms_disassy");
        // The master query left-joins names for org, store, dept, product (aliased
        // prod_name/prod_desc), SKU and the creator, updater, submitter, auditor and closer. A
        // missing reference still returns the document row, with null names.
        setBaseSelectSql("select wms_disassy.*," + "\n" +
                "ims_org.org_name," + "\n" +
                "bs_store.store_name,bs_store.is_bonded," + "\n" +
                "ims_dept.dept_name," + "\n" +
                "bs_mtrl.mtrl_name as prod_name," + "\n" +
                "bs_mtrl.mtrl_desc as prod_desc," + "\n" +
                "bs_mtrl.is_bomver_ctrl," + "\n" +
                "bs_mtrl_sku_hd.sku_name," + "\n" +
                "vi_created_name.created_name," + "\n" +
                "vi_updated_name.updated_name," + "\n" +
                "su.user_name post_by_name," + "\n" +
                "au.user_name as audit_name," + "\n" +
                "cu.user_name as close_name" + "\n" +
                "from wms_disassy" + "\n" +
                "left join ims_org on wms_disassy.org_code = ims_org.org_code" + "\n" +
                "left join vi_created_name on wms_disassy.created_by=vi_created_name.user_code" + "\n" +
                "left join vi_updated_name on wms_disassy.updated_by=vi_updated_name.user_code" + "\n" +
                "left join bs_store on wms_disassy.org_code = bs_store.org_code and  wms_disassy.store_code = bs_store" +
                ".store_code" + "\n" +
                "left join ims_dept on wms_disassy.org_code = ims_dept.org_code and wms_disassy.dept_code = ims_dept" +
                ".dept_code " + "\n" +
                "left join bs_mtrl on wms_disassy.org_code = bs_mtrl.org_code and wms_disassy.prod_code = " +
                "bs_mtrl.mtrl_code" + "\n" +
                "left join bs_mtrl_sku_hd on wms_disassy.org_code = bs_mtrl_sku_hd.org_code and wms_disassy.prod_code " +
                "=" +
                " bs_mtrl_sku_hd.mtrl_code and wms_disassy.sku_code =bs_mtrl_sku_hd.sku_code" + "  " + "\n" +
                "left join ims_user su on su.user_code = wms_disassy.post_by " + "left join ims_user au on au" +
                ".user_code =wms_disassy.audit_by " + "\n" +
                "left join ims_user cu on cu.user_code =wms_disassy.close_by" + "\n");
        // Each rule checks a relation column against the named table using a check-flag mask built
        // by CoreUtils.bitOr. The same masks are passed to checkHelper.checkData in the save
        // checks below.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(66057L)));
        addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod",
                CoreUtils.bitOr(8201L)));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept",
                CoreUtils.bitOr(9L)));

        // disassy_code is listed as auto-coded, but beforeUpdateRow also sets it explicitly from
        // the MAS_DISASSY_CODE rule on insert.
        setAutoCodeColumns("disassy_code");
        setUpdateWhereColumns("store_code", "prod_code");
        // New master rows start with nothing completed (cmp_qty 0) and with disassy_stat and
        // disassy_audit_stat at 1. Audit state 1 is the only state in which update and delete are
        // allowed.
        setDefaultValueProvider((x) -> {
            x.setNumeric("cmp_qty", BigDecimal.ZERO);
            x.setInt("disassy_stat", 1);
            x.setInt("disassy_audit_stat", 1);
        });

        // Material lines of the document. They are bound to the master by the :org_code and
        // :disassy_code parameters in their where clause and carry material, SKU and store names
        // for display.
        SubDataModel wmsDisassyMtrlModel = new SubDataModel("wms_disassy_mtrl");
        wmsDisassyMtrlModel.setBaseSelectSql("select wms_disassy_mtrl.*,bs_mtrl.mtrl_name,bs_mtrl_sku_hd.sku_name," +
                "bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type,bs_store.store_name,vi_created_name.created_name," +
                "vi_updated_name.updated_name  from wms_disassy_mtrl" + "\n" +
                "left join bs_mtrl on wms_disassy_mtrl.org_code = bs_mtrl.org_code and wms_disassy_mtrl.mtrl_code = " +
                "bs_mtrl.mtrl_code" + "\n" +
                "left join bs_store on wms_disassy_mtrl.org_code = bs_store.org_code and wms_disassy_mtrl.store_code " +
                "=" +
                " bs_store.store_code" + "\n" +
                "left join bs_mtrl_sku_hd on wms_disassy_mtrl.org_code = bs_mtrl_sku_hd.org_code and wms_disassy_mtrl" +
                ".mtrl_code = bs_mtrl_sku_hd.mtrl_code and wms_disassy_mtrl.sku_code =bs_mtrl_sku_hd.sku_code" +
                "  " +
                "\n" +
                "left join vi_created_name on wms_disassy_mtrl.created_by=vi_created_name.user_code" + "\n" +
                "left join vi_updated_name on wms_disassy_mtrl.updated_by=vi_updated_name.user_code" + "\n" +
                "where wms_disassy_mtrl.org_code =:org_code and wms_disassy_mtrl.disassy_code =:disassy_code " + "\n");
        add(wmsDisassyMtrlModel);
        wmsDisassyMtrlModel.setUpdateWhereColumns("store_code", "mtrl_code");
        // Product LPNs of the document. The inner join on bs_lpn_stock leaves out any row whose
        // lpn_id has no stock row. Product code and name come from the stock row's material, not
        // from the master.
        SubDataModel wmsDisassyProdLpnModel = new SubDataModel("wms_disassy_prod_lpn");
        wmsDisassyProdLpnModel.setBaseSelectSql("select wms_disassy_prod_lpn.*," +
                "bs_mtrl.mtrl_code prod_code,bs_mtrl.mtrl_name prod_name,"
                + " bs_mtrl.mtrl_desc prod_desc," +
                "vi_created_name.created_name,vi_updated_name.updated_name " + "\n" +
                "from  wms_disassy_prod_lpn" + "\n" +
                "inner join bs_lpn_stock on wms_disassy_prod_lpn.lpn_id = bs_lpn_stock.lpn_id" + "\n" +
                "left join bs_mtrl on bs_lpn_stock.org_code = bs_mtrl.org_code and bs_lpn_stock.mtrl_code = bs_mtrl" +
                ".mtrl_code " + "\n" +
                "left join vi_created_name on wms_disassy_prod_lpn.created_by=vi_created_name.user_code" + "\n" +
                "left join vi_updated_name on wms_disassy_prod_lpn.updated_by=vi_updated_name.user_code" + "\n" +
                "where wms_disassy_prod_lpn.org_code = :org_code and wms_disassy_prod_lpn.disassy_code =:disassy_code "
                + "\n");
        // Newest LPN rows are listed first, both here and for material LPNs.
        wmsDisassyProdLpnModel.setOrderBy("created_date desc");
        add(wmsDisassyProdLpnModel);

        // Material LPNs produced by the disassembly. Store, lot number and SKU come from the
        // joined bs_lpn_stock row, and print_name comes from print_by. batchSure, sendQc and the
        // print endpoints work on these rows.
        SubDataModel wmsDisassyMtrlLpnModel = new SubDataModel("wms_disassy_mtrl_lpn");
        wmsDisassyMtrlLpnModel.setBaseSelectSql("select wms_disassy_mtrl_lpn.*," +
                "ims_user.user_name print_name," +
                "bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_ptype," +
                "bs_lpn_stock.store_code,bs_lpn_stock.lotno,bs_lpn_stock.sku_code," +
                "bs_mtrl_sku_hd.sku_name,bs_store.store_name,vi_created_name.created_name,vi_updated_name.updated_name"
                + " \n" +
                "from wms_disassy_mtrl_lpn" + "\n" +
                "left join bs_mtrl on wms_disassy_mtrl_lpn.org_code =bs_mtrl.org_code and wms_disassy_mtrl_lpn" +
                ".mtrl_code =bs_mtrl.mtrl_code" + "\n" +
                "left join vi_created_name on wms_disassy_mtrl_lpn.created_by=vi_created_name.user_code" + "\n" +
                "left join vi_updated_name on wms_disassy_mtrl_lpn.updated_by=vi_updated_name.user_code" + "\n" +
                "left join ims_user on wms_disassy_mtrl_lpn.print_by=ims_user.user_code" + "\n" +
                "left join bs_lpn_stock on wms_disassy_mtrl_lpn.lpn_id =bs_lpn_stock.lpn_id" + "\n" +
                "left join bs_store on bs_lpn_stock.org_code =bs_store.org_code and bs_lpn_stock.store_code =bs_store.store_code "
                + "\n" +
                "left join bs_mtrl_sku_hd on bs_lpn_stock.org_code = bs_mtrl_sku_hd.org_code and bs_lpn_stock.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_lpn_stock.sku_code =bs_mtrl_sku_hd.sku_code" +
                "  " + "\n" +
                "where wms_disassy_mtrl_lpn.org_code =:org_code and wms_disassy_mtrl_lpn.disassy_code =:disassy_code " + "\n");
        wmsDisassyMtrlLpnModel.setOrderBy("created_date desc");
        add(wmsDisassyMtrlLpnModel);

        // Unsubmit reasons, linked to the document through its global_id, which unSubmitRow writes
        // as unapply_global_id. Sorted by the sequence value, newest first.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log"
                + "\n" + "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code" + "\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }


    /**
     * Turns two search fields that are not master columns into raw SQL conditions. The typed value
     * is moved into fixedParams as a bind parameter, and the condition text is replaced with
     * EXISTS subqueries. Only one condition per field is handled, because getAnyOne picks a single
     * entry from the collection.
     */
    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // A search by lpn matches documents that have the LPN either as a product LPN or as a
        // material LPN. The OR makes both kinds of document appear in the result.
        Collection<ConditionDto> aList = selectParams.getConditionDto("lpn");
        if (CollectionUtils.isNotEmpty(aList)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            // The value must be saved into fixedParams before the condition value is overwritten
            // with SQL below; otherwise :lpn would have nothing to bind.
            fixedParams.setObject("lpn", conditionDto.getCondition().getValue());
            conditionDto.getCondition().setValue("exists (select 1 from wms_disassy_prod_lpn pr" + "\n" +
                    "where pr.org_code =xx.org_code and pr.disassy_code=xx.disassy_code and pr.lpn =:lpn )" + "\n" +
                    "or exists (select 1 from wms_disassy_mtrl_lpn mtr" + "\n" +
                    "where mtr.org_code =xx.org_code and mtr.disassy_code=xx.disassy_code and mtr.lpn =:lpn )");
        }

        // A search by mtrl_code matches documents that have at least one material line with that
        // material.
        Collection<ConditionDto> bList = selectParams.getConditionDto("mtrl_code");
        if (CollectionUtils.isNotEmpty(bList)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(bList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            fixedParams.setObject("mtrl_code", conditionDto.getCondition().getValue());
            conditionDto.getCondition().setValue("exists (select 1 from wms_disassy_mtrl mt" + "\n" +
                    "where mt.org_code =xx.org_code and mt.disassy_code=xx.disassy_code and mt.mtrl_code =:mtrl_code )");
        }
    }

    /**
     * Runs for every row saved through this model and its sub-models. Rows are told apart by
     * event.getModel(). The master row gets code generation, audit-state and product/store checks.
     * Material line rows get lot-number generation and bonded checks against the parent's store
     * and product. checkBomVer then runs for every event and acts only on the master.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (event.getModel() == this) {
            if (isInsert || isUpdate) {
                // On insert the document code is taken from the MAS_DISASSY_CODE number rule for
                // the row's org. The whole quantity starts as uncompleted; for example disassy_qty
                // 10 gives uncmp_qty 10. batchSure and sendQc later require uncmp_qty to be zero
                // before they advance the document.
                if (isInsert) {
                    DataRow params = new DataRowImpl();
                    params.setString("org_code", event.getCurrentRow().getString("org_code"));
                    params.setString("dn_rule_code", "MAS_DISASSY_CODE");
                    event.getCurrentRow().setString("disassy_code", bsService.createCode(params));
                    event.getCurrentRow().setNumeric("uncmp_qty", event.getCurrentRow().getNumeric("disassy_qty"));
                }
            }

            //检查审核状态
            if (isUpdate || isDelete) {
                DataRow param = DataRowImpl.create();
                param.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                param.setString("disassy_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "disassy_code"));
                checkHelper.checkStat(checkHelper.checkData("wms_disassy", param, 1), "disassy_code",
                        "disassy_audit_stat", 1);
            }

            // Store and product are resolved with the key value or its old_ fallback, so an update
            // that touches only other columns still validates against the stored product and
            // store.
            if (isInsert || isUpdate) {
                DataRow currentRow = event.getCurrentRow();
                String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                String storeCode = DataRowUtils.getStringOrOld(currentRow, "store_code");
                String prodCode = DataRowUtils.getStringOrOld(currentRow, "prod_code");

                DataRow prodParam = new DataRowImpl();
                prodParam.setString("org_code", orgCode);
                prodParam.setString("prod_code", prodCode);
                DataRow bsProd = checkHelper.checkData("vi_bs_prod", prodParam, 9L);

                DataRow storeParam = new DataRowImpl();
                storeParam.setString("org_code", orgCode);
                storeParam.setString("store_code", storeCode);
                DataRow bsStore = checkHelper.checkData("bs_store", storeParam, 9L);

                checkProdBonded(currentRow, bsStore, bsProd);
            }
        }
        // Material lines take org, store and product from the parent row, so each line is
        // validated against the document it belongs to.
        if (event.getModel() == getModel("wms_disassy_mtrl")) {
            if (isInsert || isUpdate) {
                DataRow parentRow = event.getParentRow();
                String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
                String storeCode = DataRowUtils.getStringOrOld(parentRow, "store_code");
                String prodCode = DataRowUtils.getStringOrOld(parentRow, "prod_code");

                DataRow storeParam = new DataRowImpl();
                storeParam.setString("org_code", orgCode);
                storeParam.setString("store_code", storeCode);
                DataRow bsStore = checkHelper.checkData("bs_store", storeParam, 9L);

                DataRow currentSubRow = event.getCurrentRow();
                String mtrlCode = DataRowUtils.getStringOrOld(currentSubRow, "mtrl_code");

                DataRow mtrlParam = new DataRowImpl();
                mtrlParam.setString("org_code", orgCode);
                mtrlParam.setString("mtrl_code", mtrlCode);
                DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParam, 9L);

                // Only when lotno is present in the row but empty, and the material's mg_type is
                // 3, is a lot number generated. It uses the label rule named by org parameter
                // bsp065, with count 1, and takes the single returned code. Rows that do not carry
                // lotno at all, or that have a typed lot number, keep what they have.
                if (currentSubRow.existsAndIsEmpty("lotno") && 3 == bsMtrl.getInt("mg_type")) {
                    String bsp065Value = bsOrgPrmService.getString(orgCode, "bsp065", true);
                    DataRow codeParams = new DataRowImpl();
                    codeParams.setString("label_rule_code", bsp065Value);
                    codeParams.setInt("count", 1);
                    // The label rule gets every listed key, with "" for those the line lacks, so
                    // it always sees the same set of inputs.
                    copyNotBlankOrBlankValue(currentSubRow, codeParams,
                            new String[]{"mtrl_code", "sup_code", "cust_code", "country_code",
                                    "org_code", "sup_mtrl_code"});
                    List<String> lotnos = bsService.createLabelCode(codeParams);
                    currentSubRow.setString("lotno", lotnos.get(0));
                }
                // Runs after lot-number generation. The line's own store_code is checked against
                // the parent's store, and the material against the parent's product.
                checkMtrlBonded(currentSubRow, bsStore, bsMtrl, prodCode);

                // pack_qty defaults to 0 when absent or null. A value already present, including
                // one set by createDisassyMtrl, is kept.
                if (currentSubRow.notExistsOrIsNull("pack_qty")) {
                    currentSubRow.setNumeric("pack_qty", new BigDecimal(0));
                }
            }
        }
        checkBomVer(event);
    }

    /**
     * Validates the document's store and product with fixed check masks, resolving the product
     * within the store. A further product check runs only when org parameters bsp132 is 1 and
     * bsp035 is 2. Parameters are read with the required flag set to true.
     */
    private void checkProdBonded(DataRow params, DataRow bsStore, DataRow bsProd) {
        int bsp132 = bsOrgPrmService.getInt(bsStore.getString("org_code"), "bsp132", true);
        int bsp035 = bsOrgPrmService.getInt(bsStore.getString("org_code"), "bsp035", true);

        DataRow storeParam = new DataRowImpl();
        storeParam.setString("org_code", bsStore.getString("org_code"));
        storeParam.setString("store_code", bsStore.getString("store_code"));
        checkHelper.checkData("bs_store", storeParam, 66057L);

        DataRow prodParam = new DataRowImpl();
        prodParam.setString("org_code", bsStore.getString("org_code"));
        prodParam.setString("prod_code", bsProd.getString("prod_code"));
        prodParam.setString("store_code", bsStore.getString("store_code"));
        checkHelper.checkData("vi_bs_prod", prodParam, 8201L);

        if (1 == bsp132 && 2 == bsp035) {
            checkHelper.checkData("vi_bs_prod", prodParam, 536870912L);
        }
    }


    /**
     * Same idea for a material line. The material is checked with the parent's store and product
     * code, and the line's store is checked with the parent's store passed as src_store_code. When
     * bsp132 is 1 and bsp035 is 2, the material is checked again with is_mas "y", and the store
     * pair gets one more check.
     */
    private void checkMtrlBonded(DataRow params, DataRow bsStore, DataRow bsMtrl, String prodCode) {
        int bsp132 = bsOrgPrmService.getInt(bsStore.getString("org_code"), "bsp132", true);
        int bsp035 = bsOrgPrmService.getInt(bsStore.getString("org_code"), "bsp035", true);

        DataRow mtrlParam = new DataRowImpl();
        mtrlParam.setString("org_code", bsStore.getString("org_code"));
        mtrlParam.setString("store_code", bsStore.getString("store_code"));
        mtrlParam.setString("prod_code", prodCode);
        mtrlParam.setString("mtrl_code", bsMtrl.getString("mtrl_code"));
        checkHelper.checkData("bs_mtrl", mtrlParam, 137438953481L);

        DataRow storeParam = new DataRowImpl();
        storeParam.setString("org_code", bsStore.getString("org_code"));
        String storeCode = DataRowUtils.getStringOrOld(params, "store_code");
        storeParam.setString("store_code", storeCode);
        storeParam.setString("src_store_code", bsStore.getString("store_code"));
        checkHelper.checkData("bs_store", storeParam, 66057L);

        if (1 == bsp132 && 2 == bsp035) {
            mtrlParam.setString("is_mas", "y");
            checkHelper.checkData("bs_mtrl", mtrlParam, 2097152L);
            checkHelper.checkData("bs_store", storeParam, 34359738368L);
        }
    }


    /**
     * For each column, copies the source's value, or its old_ value when the column is not set,
     * into params. When neither holds a non-empty value it writes "". For example, with mtrl_code
     * "M1" present and sup_code missing, params gets mtrl_code "M1" and sup_code "".
     */
    public void copyNotBlankOrBlankValue(DataRow source, DataRow params, String[] columnCodes) {
        for (String columnCode : columnCodes) {
            if (!source.existsAndNotEmpty(columnCode) && !source.existsAndNotEmpty("old_" + columnCode)) {
                params.setObject(columnCode, "");
            } else {
                params.setObject(columnCode, DataRowUtils.getStringOrOld(source, columnCode));
            }
        }
    }

    /**
     * Enforces the product's BOM version setting on the master row only. When is_bomver_ctrl is
     * "y", bom_ver is required and must exist in vi_bs_mtrl_bomver for that product. When it is
     * "n", bom_ver must be empty. Any other flag value skips both checks.
     */
    private void checkBomVer(UpdateRowEventObject event) {

        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            DataRow params = DataRowImpl.create();
            // On insert, the row carries every column, so values are read directly without old_
            // fallbacks.
            if ("insert".equals(event.getUpdateType())) {
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                DataRow bsProdRow = checkHelper.checkData(params);
                if ("y".equals(bsProdRow.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNull("bom_ver")) {
                        // 物料%s已启用配方版本管理，必须维护配方版本!
                        throw new BusinessException(
                                messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    params.clear();
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", currentRow.getString("org_code"));
                    params.setString("prod_code", currentRow.getString("prod_code"));
                    params.setString("bom_ver", currentRow.getString("bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(bsProdRow.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNotNull("bom_ver")) {
                        // 物料%s未启用配方版本管理，不能录入配方版本!
                        throw new BusinessException(
                                messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                    }
                }
            } else if ("update".equals(event.getUpdateType()) && currentRow.exists("prod_code")) {
                params.clear();
                params.setLong("check_type", 9);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                DataRow viBsProd = checkHelper.checkData(params);
                if ("y".equals(viBsProd.getString("is_bomver_ctrl"))) {
                    // Here the version is read with its old_ fallback, so an update that keeps the
                    // stored version passes the required-version check.
                    if (DataRowUtils.getStringOrOld(currentRow, "bom_ver") == null) {
                        // 物料%s已启用配方版本管理，必须维护配方版本!
                        throw new BusinessException(
                                messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    params.setLong("check_type", 9);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                    params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(viBsProd.getString("is_bomver_ctrl"))) {
                    // Only a bom_ver actually sent in this update is rejected. A stored version
                    // that is not resent does not trigger the error.
                    if (currentRow.existsAndNotNull("bom_ver")) {
                        // 物料%s未启用配方版本管理，不能录入配方版本!
                        throw new BusinessException(
                                messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                    }
                }
            }
        }
    }


    /**
     * Builds material lines for a document from the product's main BOM without saving them; the
     * caller gets the rows back to review and save. Each row's qty is dosage times the requested
     * disassy_qty, computed in SQL. For example, dosage 2.5 and disassy_qty 4 give qty 10. Rows
     * come only from bs_bom_mtrl entries with is_main 'y'.
     */
    @ResponseBody
    @RequestMapping(value = "/createDisassyMtrl", method = RequestMethod.POST)
    public DataTable createDisassyMtrl(@RequestBody final Params params) {

        // All five keys are required before any lookup runs; disassy_qty is needed for the qty
        // expression in the query.
        checkHelper.checkParams(params,
                new String[]{"org_code", "disassy_code", "store_code", "prod_code", "disassy_qty"}, 3);
        authorityHelper.checkUrl("add", params.getString("org_code"));


        String prodCode = params.getString("prod_code");

        DataRow prodParams = new DataRowImpl();
        prodParams.setLong("check_type", 9L);
        prodParams.setString("model_code", "vi_bs_prod");
        prodParams.setString("org_code", params.getString("org_code"));
        prodParams.setString("prod_code", prodCode);
        DataRow prodRow = checkHelper.checkData(prodParams);

        DataTable disassyMtrlTable = new DataTable();
        String sql = "select bm.*,m.mtrl_name ,m.mtrl_desc ,m.pack_qty ,m.mg_type," + "\n" +
                "bm.dosage*:disassy_qty qty" + "\n" +
                "from bs_bom_mtrl bm " + "\n" +
                "inner join bs_bom b on b.bom_id =bm.bom_id" + " \n" +
                "inner join bs_mtrl m on bm.mtrl_code =m.mtrl_code and m.org_code =b.org_code" + " \n" +
                "where bm.is_main ='y' and b.org_code =:org_code" + "\n" +
                "and b.prod_code =:prod_code" + "\n";
        // Products under version control use only the BOM with the requested bom_ver; other
        // products use only the BOM without a version. A request for a version-controlled product
        // must therefore include bom_ver, or no BOM rows match.
        if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
            sql += "and b.bom_ver =:bom_ver" + "\n";
        } else {
            sql += "and b.bom_ver is null" + "\n";
        }
        DataTable bomDataTable = masterDaoHelper.select(sql, params);

        // An empty result is an error. The message names the version only when the product is
        // version-controlled.
        if (bomDataTable.isEmpty()) {
            if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
                //物料【{0}】的配方版本【{1}】对应的主辅料配方在组织【{2}】下不存在!
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0707", prodCode, params.getString(
                        "bom_ver"), params.getString("org_code")));
            }
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0708", prodCode,
                    params.getString("org_code")));
        } else {
            for (int i = 0; i < bomDataTable.size(); i++) {
                DataRow bomRow = bomDataTable.get(i);
                BigDecimal dosage = bomRow.getNumeric("dosage");
                // A zero or negative dosage rejects the whole request, not just that line, because
                // it would give a non-positive quantity.
                if (NumberUtils.lessEqual(dosage, BigDecimal.ZERO)) {
                    //字段 {0}  数值范围应在 ({1} , {2}) 之间!
                    String columnName = messageHelper.getColumn("dosage");
                    String mess = messageHelper.get(columnName + messageHelper.get("common.colon")+ NumberUtils.toStr(
                            dosage));

                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.2",
                            mess, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
                }
                DataRowImpl mtrlRow = new DataRowImpl();
                mtrlRow.setString("org_code", params.getString("org_code"));
                mtrlRow.setString("disassy_code", params.getString("disassy_code"));
                mtrlRow.setString("mtrl_code", bomRow.getString("mtrl_code"));
                // Each line is checked against bs_mtrl, and the document's store against bs_store,
                // before names and units are copied into the preview row.
                DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlRow, 9L);
                DataRow bsStore = checkHelper.checkData("bs_store", params, 9L);

                mtrlRow.setString("mtrl_name", bsMtrl.getString("mtrl_name"));
                mtrlRow.setString("mtrl_desc", bsMtrl.getString("mtrl_desc"));
                mtrlRow.setString("munit", bsMtrl.getString("munit"));
                mtrlRow.setString("store_code", params.getString("store_code"));
                mtrlRow.setString("store_name", bsStore.getString("store_name"));
                mtrlRow.setNumeric("dosage", bomRow.getNumeric("dosage"));
                mtrlRow.setNumeric("qty", bomRow.getNumeric("qty"));
                // 管控方式为 1 时带出包装数量，否则包装数量置空
                if (1 == bsMtrl.getInt("mg_type")) {
                    mtrlRow.setNumeric("pack_qty", bomRow.getNumeric("pack_qty"));
                } else {
                    mtrlRow.setNull("pack_qty");
                }
                mtrlRow.setObject("mg_type", bomRow.getObject("mg_type"));
                boolean enableQc = grantHelper.enableQc();
                // Parameter bsp178 is read with the required flag false here, so the endpoint
                // still works for an org that lacks it. need_qc becomes "y" only when QC is
                // enabled and bsp178 is 1.
                int bsp178PrmValue = bsOrgPrmService.getInt(params.getString("org_code"), "bsp178", false);
                if (enableQc && bsp178PrmValue == 1) {
                    mtrlRow.setString("need_qc", "y");
                } else {
                    mtrlRow.setString("need_qc", "n");
                }
                disassyMtrlTable.add(mtrlRow);
            }
        }
        return disassyMtrlTable;
    }


    /**
     * Access is checked with the "add" right. The LPN creation itself happens in
     * WmsDisassyService, inside this method's transaction.
     */
    @ResponseBody
    @PostMapping("/createDisassyLpn")
    @MasterTransactional
    public void createDisassyLpn(@RequestBody final Params params) {
        authorityHelper.checkUrl("add", params.getString("org_code"));
        wmsDisassyService.createDisassyLpn(params);
    }

    /**
     * Confirms a batch of material LPNs. Every row is validated first, and only then is anything
     * written, so a rejected row stops the batch before any stock or queue change. After the
     * writes, the document's disassy_stat moves to 4 when nothing is left to process, and the
     * document is also closed when no LPN is waiting for inspection.
     */
    @ResponseBody
    @PostMapping("/batchSure")
    @MasterTransactional
    public void batchSure(@RequestBody final Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        DataRow disassyParams = new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "wms_disassy");
        disassyParams.setLong("check_type", 1L);
        // The document row is read once here, and its uncmp_qty and status fields are used in the
        // completion check at the end.
        DataRow disassyRow = checkHelper.checkData(disassyParams);
        // Shared across all rows of this call to hold one transaction code and a running sequence
        // per material code; see getMtrlTrxCode and getMtrlTrxSeq.
        DataRow trxMap = CaseSensitiveDataRowImpl.create();
        trxMap.setString("org_code", params.getString("org_code"));
        DataTable disassyMtrlLpnTable = params.getObject("mtrl_lpn_list", DataTable.class);
        disassyMtrlLpnTable.forEach((e) -> {
            // Each row is reloaded from the database, so is_sure and send_qc_stat reflect stored
            // values, not what the client sent.
            DataRow wmsDisassyMtrlLpn = checkHelper.checkData("wms_disassy_mtrl_lpn", e, 1L);
            if ("y".equals(wmsDisassyMtrlLpn.getString("is_sure"))) {
                // 条码已确认不能重复确认!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2289"));
            }
            //送检状态为送检中不允许操作
            int sendQcStat = wmsDisassyMtrlLpn.getInt("send_qc_stat");
            if (sendQcStat == 3) {
                //送检状态为%s，不允许进行操作!
                throw new BusinessException(
                        messageHelper.getAsFormat(
                                "wms.msg.2290",
                                columnMapHelper.getColumnValueName("send_qc_stat", wmsDisassyMtrlLpn.getInt(
                                        "send_qc_stat"))
                        )
                );
            }

            // A send_qc_stat of 3 blocks confirmation always. A value of 2 blocks it only when org
            // parameter bsp178 is 1 and QC is enabled.
            int bsp178Value = bsOrgPrmService.getInt(params.getString("org_code"), "bsp178", true);
            boolean flag = 1 == bsp178Value && grantHelper.enableQc();
            if (sendQcStat == 2 && flag) {
                //送检状态为%s，不允许进行操作
                throw new BusinessException(
                        messageHelper.getAsFormat(
                                "wms.msg.2290",
                                columnMapHelper.getColumnValueName("send_qc_stat", wmsDisassyMtrlLpn.getInt(
                                        "send_qc_stat"))
                        )
                );
            }
            DataRow p = new DataRowImpl();
            p.setString("org_code", disassyRow.getString("org_code"));
            p.setString("disassy_code", disassyRow.getString("disassy_code"));
            p.setString("mtrl_code", e.getString("mtrl_code"));
            // The store of the matching material line is checked with its own mask before
            // confirmation. This assumes the LPN's material has a line on this document.
            String sql = "select wms_disassy_mtrl.org_code,wms_disassy_mtrl.store_code from wms_disassy_mtrl" + "\n" +
                    "where wms_disassy_mtrl.org_code =:org_code and wms_disassy_mtrl.disassy_code =:disassy_code and wms_disassy_mtrl" +
                    ".mtrl_code=:mtrl_code" + "\n";
            DataRow dataRow = masterDaoHelper.selectOne(sql, p);
            checkHelper.checkData("bs_store", dataRow, 327689L);

        });

        // Order matters here. updateLpnStockWhenSure writes lpn_store_code into e, and
        // insertBsQueue reads it as the queue's store_code. The row returned by insertBsQueue then
        // feeds addBsMtrlTran.
        disassyMtrlLpnTable.forEach((e) -> {
            updateLpnStockWhenSure(e, disassyRow.getString("disassy_code"));
            updateDisassyMtrlLpnWhenSure(e);
            DataRow dataRow = insertBsQueue(disassyRow, e, trxMap);
            addBsMtrlTran(dataRow);
        });

        String prodLpnSql = "select 1 from wms_disassy_prod_lpn where org_code =:org_code and disassy_code =:disassy_code" +
                " and is_created_mtrl ='n' ";

        String mtrlLpnSql = "select 1 from wms_disassy_mtrl_lpn where org_code=:org_code" +
                " and disassy_code=:disassy_code and is_sure='n' ";

        // The document is complete when every product LPN has created its materials, every
        // material LPN is confirmed and uncmp_qty is zero. uncmp_qty comes from the row read
        // before this call's writes.
        if (!masterDaoHelper.hasData(prodLpnSql, disassyRow) && !masterDaoHelper.hasData(mtrlLpnSql, disassyRow) &&
                NumberUtils.equal(disassyRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
            DataRow param = DataRowImpl.create();
            param.setObject("disassy_stat", 4);

            // The document is also closed, with audit state 3 and closer and date, only when no
            // material LPN still has send_qc_stat 2. Otherwise only disassy_stat changes.
            String sendQcSql = "select 1 from wms_disassy_mtrl_lpn" +
                    " where org_code=:org_code and disassy_code=:disassy_code and send_qc_stat =2 ";
            if(!masterDaoHelper.hasData(sendQcSql,disassyRow)) {
                param.setObject("disassy_audit_stat", 3);
                param.setObject("close_date", masterDaoHelper.getServerDateTime());
                param.setObject("close_by", requestHelper.getUser().getUserCode());
                param.setObject("old_disassy_audit_stat", disassyRow.getObject("disassy_audit_stat"));
                param.setObject("old_close_date", disassyRow.getObject("close_date"));
                param.setObject("old_close_by", disassyRow.getObject("close_by"));
            }
            param.setObject("old_org_code", disassyRow.getObject("org_code"));
            param.setObject("old_disassy_code", disassyRow.getObject("disassy_code"));
            param.setObject("old_disassy_stat", disassyRow.getObject("disassy_stat"));
            masterDaoHelper.updateTable("wms_disassy", param);

            // 生成单据日志
            if (param.existsAndNotNull("disassy_audit_stat") && param.getInt("disassy_audit_stat") == 3) {
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code", params.getString("org_code"));
                bsLogDto.getBody().setString("evt_code", "EVT_BS00030");
                bsLogDto.getBody().setString("doc_code", disassyRow.getString("disassy_code"));
                bsLogDto.getBody().setInt("doc_src_type", 2);
                DataRow otherRow = bsLogDto.add("wms_disassy");
                otherRow.setObject("old_disassy_audit_stat", disassyRow.getObject("disassy_audit_stat"));
                otherRow.setObject("old_close_date", disassyRow.getObject("close_date"));
                otherRow.setObject("old_close_by", disassyRow.getObject("close_by"));
                otherRow.setObject("disassy_audit_stat", param.getObject("disassy_audit_stat"));
                otherRow.setObject("close_date", param.getObject("close_date"));
                otherRow.setObject("close_by", param.getObject("close_by"));
                bsService.insertBsDocLog(bsLogDto);
            }
        }
    }


    /**
     * Sends selected material LPNs to quality inspection. It needs org parameter bsp178 set to 1
     * and QC enabled. Each row must have send_qc_stat 2. The rows are grouped by material, one
     * inspection is created per group, and each LPN's stock quality state and send_qc_stat are
     * then updated.
     */
    @ResponseBody
    @PostMapping("/sendQc")
    @MasterTransactional
    public void sendQc(@RequestBody final Params params) {
        checkHelper.checkParams(params, "select_data", 3);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        String orgCode = params.getString("org_code");
        int bsp178Value = bsOrgPrmService.getInt(params.getString("org_code"), "bsp178", true);
        String prmMsg = messageHelper.get("org_prm_name_key." + "bsp178");
        BusinessAssertion.isTrue(1 == bsp178Value, messageHelper.getAsFormat(
                "wms.msg.2622", prmMsg, orgCode
        ));
        BusinessAssertion.isTrue(grantHelper.enableQc(), messageHelper.get("wms.msg.2623"));

        DataTable lpnStockTable = new DataTable();
        DataTable selectData = params.getObject("select_data", DataTable.class);
        // The right is checked a second time against the org of the first selected row, which may
        // differ from the request's org_code.
        authorityHelper.checkUrl("modify", selectData.get(0).getString("org_code"));
        selectData.forEach((e) -> {
            //判断装配单物料状态
            DataRow disassyMtrlLpnParams = new DataRowImpl();
            disassyMtrlLpnParams.setString("disassy_mtrl_lpn_id", e.getString("disassy_mtrl_lpn_id"));
            DataRow disassyMtrlLpnRow = checkHelper.checkData("wms_disassy_mtrl_lpn", disassyMtrlLpnParams, 1L);

            if (disassyMtrlLpnRow.getInt("send_qc_stat") != 2) {
                //送检状态不为%s,不允许送检!
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.2291", columnMapHelper.getColumnValueName("send_qc_stat",
                                2)));
            }

            //判断库存条码状态
            DataRow lpnStockParams = new DataRowImpl();
            lpnStockParams.setString("lpn_id", e.getString("lpn_id"));
            DataRow lpnStockData = checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);

            //存储装配原条码质量状态
            disassyMtrlLpnRow.setObject("qlty_stat2", disassyMtrlLpnRow.getObject("qlty_stat"));
            disassyMtrlLpnRow.remove("qlty_stat");
            //将装配数据和库存数据合并
            lpnStockData.addAll(disassyMtrlLpnRow);

            DataRowImpl lpnStockImpl = (DataRowImpl) lpnStockData;
            lpnStockTable.add(lpnStockImpl);
        });

        // Grouping by material means the LPNs of one material share one inspection. For example,
        // three selected LPNs of materials A, A and B give two inspections.
        Map<String, List<DataRowImpl>> mtrlGroup = lpnStockTable.stream().collect(Collectors.groupingBy(e -> e.getString(
                "mtrl_code")));

        for (Map.Entry<String, List<DataRowImpl>> entry : mtrlGroup.entrySet()) {
            String mtrlCode = entry.getKey();
            List<DataRowImpl> list = entry.getValue();

            DataTable lpnStockData = new DataTable();
            for (DataRowImpl dataRow : list) {
                lpnStockData.add(dataRow);
            }

            DataRow row = DataRowImpl.create();
            row.setString("org_code", lpnStockData.get(0).getString("org_code"));
            row.setString("mtrl_code", mtrlCode);
            row.setObject("lpns", lpnStockData);
            row.setObject("sd_trx_code", params.getString("disassy_code"));

            // checkInspectByIsc runs before saveInspectByIsc for each group, so a group that fails
            // the check creates no inspection. Groups already processed in this call stay within
            // the same transaction.
            qcClCommonService.checkInspectByIsc(row);
            // 质检单
            DataTable dataTable = qcClCommonService.saveInspectByIsc(row);

            // Only the first returned inspection row is used; its cl_code is written to every LPN
            // of the group.
            DataRow dataRow = dataTable.get(0);

            list.forEach((lpnStock) -> {

                //更改库存状态
                DataRow updateLpnStock = DataRowImpl.create();
                updateLpnStock.setObject("qlty_stat", 1);
                updateLpnStock.setObject("old_qlty_stat", lpnStock.getObject("qlty_stat"));
                updateLpnStock.setObject("old_lpn_id", lpnStock.getObject("lpn_id"));
                masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
                //更改装配原材料信息
                DataRow disassyMtrlLpnParams = DataRowImpl.create();
                disassyMtrlLpnParams.setObject("send_qc_stat", 3);
                disassyMtrlLpnParams.setObject("cl_code", dataRow.getObject("cl_code"));
                disassyMtrlLpnParams.setObject("qlty_stat", 1);
                disassyMtrlLpnParams.setObject("old_cl_code", lpnStock.getObject("cl_code"));
                disassyMtrlLpnParams.setObject("old_qlty_stat", lpnStock.getObject("qlty_stat2"));
                disassyMtrlLpnParams.setObject("old_send_qc_stat", lpnStock.getObject("send_qc_stat"));
                disassyMtrlLpnParams.setObject("old_disassy_mtrl_lpn_id", lpnStock.getObject("disassy_mtrl_lpn_id"));
                masterDaoHelper.updateTable("wms_disassy_mtrl_lpn", disassyMtrlLpnParams);


                //记录流水表
                BsLogDto bsLogs = new BsLogDto();
                bsLogs.getBody().setObject("org_code", lpnStock.getObject("org_code"));
                bsLogs.getBody().setObject("evt_code", "EVT_QCS000001");
                bsLogs.getBody().setObject("lpn_id", lpnStock.getObject("lpn_id"));
                bsLogs.getBody().setObject("lpn", lpnStock.getObject("lpn"));
                bsLogs.getBody().setObject("mtrl_code", lpnStock.getObject("mtrl_code"));
                DataRow otherRow = bsLogs.add("bs_lpn_stock");
                otherRow.setObject("qlty_stat", 1);
                otherRow.setObject("old_qlty_stat", lpnStock.getObject("qlty_stat"));
                bsService.insertBsLog(bsLogs);
            });
        }

        // The document is reloaded after the updates. It moves to disassy_stat 5 when all product
        // LPNs have created their materials, no material LPN still has send_qc_stat 2, and
        // uncmp_qty is zero.
        DataRow disassyParams = new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "wms_disassy");
        disassyParams.setLong("check_type", 1L);
        DataRow disassyRow = checkHelper.checkData(disassyParams);
        String sqlProd = "select 1 from wms_disassy_prod_lpn where org_code=:org_code and disassy_code=:disassy_code" +
                " and is_created_mtrl='n'";
        Boolean prodBool = masterDaoHelper.hasData(sqlProd, disassyRow);

        String sql = "select 1 from wms_disassy_mtrl_lpn where org_code=:org_code and disassy_code=:disassy_code and " +
                "send_qc_stat=2 ";
        Boolean mtrlBool = masterDaoHelper.hasData(sql, disassyRow);
        if (!prodBool && !mtrlBool && NumberUtils.equal(disassyRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
            DataRow param = DataRowImpl.create();
            param.setObject("disassy_stat", 5);
            param.setObject("old_org_code", disassyRow.getObject("org_code"));
            param.setObject("old_disassy_code", disassyRow.getObject("disassy_code"));
            param.setObject("old_disassy_stat", disassyRow.getObject("disassy_stat"));
            masterDaoHelper.updateTable("wms_disassy", param);
        }
    }

    /**
     * 获取打印任务、标签信息和模板信息
     *
     * @param params 参数dataRow
     *               String label_temp_code 模板编码
     *               String print_method 打印方法
     *               DataTable select_data 选中数据
     * @return 打印相关信息
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // The stray semicolon after this block is an empty statement and has no effect.
        if(params.notExistsOrIsEmpty("label_temp_code")){
            //标签模板编码为空!
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2263"));
        };
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"}, 3);
        // Each selected LPN is reloaded by id with its material's mg_type and mtrl_ptype, so the
        // checks below use stored values.
        DataTable selectData = params.getObject("select_data", DataTable.class);
        DataTable printTable = new DataTable();
        selectData.forEach((e) -> {
                    String sql = "select wms_disassy_mtrl_lpn.*,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc" +
                            ",bs_mtrl.mg_type,bs_mtrl.mtrl_ptype from wms_disassy_mtrl_lpn" + "\n" +
                            "left join bs_mtrl on wms_disassy_mtrl_lpn.org_code =bs_mtrl.org_code and wms_disassy_mtrl_lpn" +
                            ".mtrl_code =bs_mtrl.mtrl_code" + "\n" +
                            "where wms_disassy_mtrl_lpn.disassy_mtrl_lpn_id =:disassy_mtrl_lpn_id" + "\n";
                    DataRow row1 = new DataRowImpl();
                    row1.setString("disassy_mtrl_lpn_id", e.getString("disassy_mtrl_lpn_id"));
                    DataRow dataRow = masterDaoHelper.selectOne(sql, row1);
                    printTable.add((DataRowImpl) dataRow);
                }
        );

        // The first row sets the print class, and every row must match it. getMtrlPtype maps
        // mtrl_ptype 2 or 3 to class 1 and any other value to 2. For example, types 2 and 3 can be
        // printed together, but 2 and 1 cannot. Every row must also have mg_type 1.
        int mtrlPtypeRes = getMtrlPtype(printTable.get(0));
        for (DataRowImpl row : printTable.getRows()) {
            if (1 != row.getInt("mg_type")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row, "mtrl_code", "mg_type"));
            }
            if (getMtrlPtype(row) != mtrlPtypeRes) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2292"));
            }
        }
        // The label template is resolved before the rows are attached as print_datas under the
        // table name wms_disassy_mtrl_lpn. The current URI is then passed on to the custom
        // interface hook.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        printTable.setTableName("wms_disassy_mtrl_lpn");
        result.setObject("print_datas", printTable);
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsGetWebPrintDataApi(params, result));
        return result;
    }

    /**
     * Also writes mtrl_ptype_res onto the row, so rows returned in print_datas carry their print
     * class.
     */
    private int getMtrlPtype(DataRow dataRow) {
        if (dataRow.getInt("mtrl_ptype") == 2 || dataRow.getInt("mtrl_ptype") == 3) {
            dataRow.setInt("mtrl_ptype_res", 1);
        } else {
            dataRow.setInt("mtrl_ptype_res", 2);
        }
        return dataRow.getInt("mtrl_ptype_res");
    }


    /**
     * Records that labels were printed. For each row, print_stat becomes 3, printer and server
     * time are set, and print_cn grows by one; for example, a row with print_cn 2 is saved with 3.
     * The row's current values are kept as old_ entries alongside the new ones for the update.
     */
    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody final Params params) {
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5, DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"global_id", "print_stat",
                    "print_by", "print_date", "print_cn", "disassy_mtrl_lpn_id"});
            updateRow.setObject("print_stat", 3);
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1L);
            updateList.add(updateRow);
        }
        masterDaoHelper.updateTable("wms_disassy_mtrl_lpn", updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        return result;
    }


    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    @Override
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }


    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    @Override
    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    /**
     * Submit moves a document from audit state 1 to 4 and stamps the submitter. The document must
     * have at least one material line. Old values come from the freshly loaded row, not from the
     * request.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{1});
        String sql = "select 1 from wms_disassy_mtrl where org_code = :org_code and disassy_code = :disassy_code ";
        Boolean flag = masterDaoHelper.hasData(sql, row);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("wms.msg.2293", dataRow.getString("disassy_code")));
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("disassy_audit_stat", 4);
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[]{"disassy_audit_stat", "post_date", "post_by", "org_code", "disassy_code"});
        masterDaoHelper.updateTable("wms_disassy", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
        insertBsDocLog(updateParams, "EVT_BS00034");
    }

    /**
     * Confirm moves a document from audit state 4 to 2 and records the auditor. audit_by is null
     * when there is no current user. Like submit, it requires at least one material line.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        super.confirmRow(params, dataRow);

        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{4});
        String sql = "select 1 from wms_disassy_mtrl where org_code = :org_code and disassy_code = :disassy_code ";
        if (!masterDaoHelper.hasData(sql, dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2293", dataRow.getString("disassy_code")));
        }

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("disassy_audit_stat", 2);
        updateParams.setObject("audit_by", null != requestHelper.getUser() ? requestHelper.getUser().getUserCode() :
                null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[]{"disassy_audit_stat", "audit_by"
                , "org_code", "disassy_code"});
        masterDaoHelper.updateTable("wms_disassy", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
        insertBsDocLog(updateParams, "EVT_BS00035");
    }

    /**
     * Unsubmit steps back one state: 4 returns to 1 and clears submitter fields, and 2 returns to
     * 4 and clears audit fields. It is allowed only while disassy_stat is still 1, and the reason
     * is stored in bs_unapply_log under the document's global_id.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        super.unSubmitRow(params, dataRow);
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{4, 2});
        checkHelper.checkStat(row, "disassy_code", "disassy_stat", 1);
        String reason = params.getString("reason");
        DataRow updateParams = new DataRowImpl();
        // Both conditions read the snapshot row, so at most one branch runs. Whichever
        // updateParams it built is what the log and doc log record below.
        if (row.getInt("disassy_audit_stat") == 4) {
            updateParams = new DataRowImpl();
            updateParams.setObject("disassy_audit_stat", 1);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[]{"disassy_audit_stat", "post_by"
                    , "post_date", "org_code", "disassy_code"});
            masterDaoHelper.updateTable("wms_disassy", updateParams);
        }

        if (row.getInt("disassy_audit_stat") == 2) {
            updateParams = new DataRowImpl();
            updateParams.setObject("disassy_audit_stat", 4);
            updateParams.setObject("audit_by", null);
            updateParams.setObject("audit_date", null);
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[]{"disassy_audit_stat", "audit_by"
                    , "audit_date", "org_code", "disassy_code"});
            masterDaoHelper.updateTable("wms_disassy", updateParams);
        }

        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));
        insertBsDocLog(updateParams, "EVT_BS00031");

        DataRow insertUnapplyLog = DataRowImpl.create();
        // Each unapply entry gets its own sequence value; the unapply log sub-model sorts by this
        // value, newest first.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }


    /**
     * Close moves a document in audit state 4 or 2 to 3. It is refused while any product LPN has
     * not created its materials, any material LPN is unconfirmed, or any material LPN still has
     * send_qc_stat 2.
     */
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        super.closeDocRow(params, dataRow);
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{4, 2});

        String disassyProdSql = "select 1 from wms_disassy_prod_lpn where org_code =:org_code and " +
                "disassy_code=:disassy_code and is_created_mtrl='n' ";
        if (masterDaoHelper.hasData(disassyProdSql, dataRow)) {
            //整件料条码更新加工成功子物料后才能关闭!
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2294", dataRow.getString("disassy_code")));
        }

        String isSureSql = "select 1 from wms_disassy_mtrl_lpn where org_code=:org_code and " +
                "disassy_code=:disassy_code and is_sure='n'";
        if (masterDaoHelper.hasData(isSureSql, dataRow)) {
            //存在未确认的数据，不允许进行该操作!
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2619", dataRow.getString("disassy_code")));
        }

        String disassyMtrlSql = "select 1 from wms_disassy_mtrl_lpn where org_code =:org_code and disassy_code=:disassy_code and send_qc_stat=2 ";
        if (masterDaoHelper.hasData(disassyMtrlSql, dataRow)) {
            //子物料条码检验结果回写后才能关闭!
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2295", dataRow.getString("disassy_code")));
        }

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("disassy_audit_stat", 3);
        updateParams.setObject("close_by", null != requestHelper.getUser() ? requestHelper.getUser().getUserCode() :
                null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[]{"disassy_audit_stat", "close_by",
                "org_code", "disassy_code"});
        masterDaoHelper.updateTable("wms_disassy", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
        insertBsDocLog(updateParams, "EVT_BS00030");

    }

    /**
     * Loads the stored document by org and code, with old_ fallbacks, and fails unless
     * disassy_audit_stat is one of statValues. The stored row is returned, so callers take old
     * values from the database.
     */
    private DataRow checkAuditStatByCheckData(DataRow dataRow, int[] statValues) {
        DataRow checkPmnAuditStatParams = new DataRowImpl();
        checkPmnAuditStatParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        checkPmnAuditStatParams.setString("disassy_code", DataRowUtils.getStringOrOld(dataRow, "disassy_code"));
        DataRow auditRow = checkHelper.checkData("wms_disassy", checkPmnAuditStatParams, 1L);
        checkHelper.checkStat(auditRow, "disassy_code", "disassy_audit_stat", statValues);
        return auditRow;
    }

    /**
     * Writes a general log of type "m" holding the applied change set and a localized button label
     * as the remark.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"disassy_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Marks one material LPN as confirmed, with its id and previous is_sure passed as old_ values.
     */
    private void updateDisassyMtrlLpnWhenSure(DataRow dataRow) {
        DataRow param = DataRowImpl.create();
        param.setObject("is_sure", "y");

        param.setObject("old_disassy_mtrl_lpn_id", dataRow.getObject("disassy_mtrl_lpn_id"));
        param.setObject("old_is_sure", dataRow.getObject("is_sure"));

        masterDaoHelper.updateTable("wms_disassy_mtrl_lpn", param);
    }


    /**
     * Clears the LPN's stock lock (lock type 0, no reference code) and logs the change under
     * EVT_MAS0018 with the document code as reference. It also writes the stock row's store into
     * dataRow as lpn_store_code, which insertBsQueue reads afterwards.
     */
    private void updateLpnStockWhenSure(DataRow dataRow, String disassyCode) {

        //判断库存
        DataRow lpnStockParam = new DataRowImpl();
        lpnStockParam.setString("lpn_id", dataRow.getString("lpn_id"));
        lpnStockParam.setString("model_code", "bs_lpn_stock");
        lpnStockParam.setLong("check_type", 1L);
        DataRow lpnStockRow = checkHelper.checkData(lpnStockParam);
        dataRow.setObject("lpn_store_code", lpnStockRow.getObject("store_code"));
        DataRow param = DataRowImpl.create();
        param.setObject("lpn_lock_type", 0);
        param.setObject("ref_lock_code", null);

        //记录老值
        param.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
        param.setObject("old_lpn_lock_type", lpnStockRow.getObject("lpn_lock_type"));
        param.setObject("old_ref_lock_code", lpnStockRow.getObject("ref_lock_code"));
        masterDaoHelper.updateTable("bs_lpn_stock", param);

        //记录流水表
        BsLogDto bsLogs = new BsLogDto();
        bsLogs.getBody().setObject("org_code", lpnStockRow.getObject("org_code"));
        bsLogs.getBody().setObject("evt_code", "EVT_MAS0018");
        bsLogs.getBody().setObject("lpn_id", lpnStockRow.getObject("lpn_id"));
        bsLogs.getBody().setObject("lpn", lpnStockRow.getObject("lpn"));
        bsLogs.getBody().setObject("mtrl_code", lpnStockRow.getObject("mtrl_code"));
        bsLogs.getBody().setObject("mtrl_code", lpnStockRow.getObject("mtrl_code"));
        bsLogs.getBody().setObject("ref_trx_code", disassyCode);
        DataRow otherRow = bsLogs.add("bs_lpn_stock");
        otherRow.setObject("lpn_lock_type", param.getObject("lpn_lock_type"));
        otherRow.setObject("old_lpn_lock_type", param.getObject("old_lpn_lock_type"));
        bsService.insertBsLog(bsLogs);

    }

    /**
     * Writes one bs_queue row of type MAS0018 for a confirmed LPN. The row has its quantity, the
     * LPN's stock store and the document code as reference, with merge and post counters at zero
     * and trx_post "n". The same row is returned so addBsMtrlTran can copy it.
     */
    private DataRow insertBsQueue(DataRow dataRow, DataRow disassyMtrlLpnRow, DataRow trxMap) {


        DataRow insertRow = DataRowImpl.create();
        // Code and sequence come from trxMap, so LPNs of one material in one batchSure call share
        // a transaction code and get sequences 1, 2, 3 in order.
        String trxCode = getMtrlTrxCode(trxMap, disassyMtrlLpnRow.getString("mtrl_code"));
        long trxSeq = getMtrlTrxSeq(trxMap, disassyMtrlLpnRow.getString("mtrl_code"));
        insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        insertRow.setObject("org_code", dataRow.getString("org_code"));
        insertRow.setObject("trx_code", trxCode);
        insertRow.setObject("trx_seq", trxSeq);
        insertRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        insertRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        insertRow.setObject("lpn_id", disassyMtrlLpnRow.getString("lpn_id"));
        insertRow.setObject("lpn", disassyMtrlLpnRow.existsAndNotEmpty("lpn") ? disassyMtrlLpnRow.getString("lpn") :
                null);
        insertRow.setObject("trx_type", "MAS0018");
        insertRow.setObject("mtrl_code", disassyMtrlLpnRow.getString("mtrl_code"));
        insertRow.setObject("store_code", disassyMtrlLpnRow.getString("lpn_store_code"));
        insertRow.setObject("quantity", disassyMtrlLpnRow.getNumeric("qty"));
        insertRow.setObject("ref_trx_code", dataRow.getString("disassy_code"));
        insertRow.setObject("opt_src_type", 518);
        insertRow.setObject("o_inf_type", 1);
        insertRow.setObject("merge_qty", BigDecimal.ZERO);
        insertRow.setObject("trx_post", "n");
        insertRow.setObject("post_num", BigDecimal.ZERO);
        insertRow.setObject("is_del", "n");
        masterDaoHelper.insertTable("bs_queue", insertRow);

        insertRow.setObject("lpn_id", disassyMtrlLpnRow.getObject("lpn_id"));
        if (disassyMtrlLpnRow.existsAndNotEmpty("lpn")) {
            insertRow.setObject("lpn", disassyMtrlLpnRow.getObject("lpn"));
        }
        return insertRow;
    }

    /**
     * Mirrors a queue row into bs_mtrl_tran as type MAS0003 with io_type 1, copying code,
     * sequence, date, user, store, quantity and LPN fields.
     */
    private void addBsMtrlTran(DataRow dataRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("org_code", dataRow.getObject("org_code"));
        p.setObject("trx_code", dataRow.getObject("trx_code"));
        p.setObject("trx_seq", dataRow.getObject("trx_seq"));
        p.setObject("trx_type", "MAS0003");
        p.setObject("trx_date", dataRow.getObject("trx_date"));
        p.setObject("trx_by", dataRow.getObject("trx_by"));
        p.setObject("opt_src_type", dataRow.getObject("opt_src_type"));
        p.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
        p.setObject("store_code", dataRow.getObject("store_code"));
        p.setObject("ref_trx_code", dataRow.getObject("ref_trx_code"));
        p.setObject("ref_trx_seq", dataRow.getObject("ref_trx_seq"));
        p.setObject("trx_qty", dataRow.getObject("quantity"));
        p.setObject("io_type", 1);
        p.setObject("is_vmtran", "n");
        p.setObject("lpn_id", dataRow.getObject("lpn_id"));
        if (dataRow.existsAndNotEmpty("lpn")) {
            p.setObject("lpn", dataRow.getObject("lpn"));
        }
        masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }

    /**
     * Returns the next sequence for a material and stores the one after it. The first call for
     * "M1" stores 2 and returns 1; the next call returns 2 and stores 3.
     */
    private long getMtrlTrxSeq(DataRow mtrlTrxRow, String mtrlCode) {
        if (mtrlTrxRow.existsAndNotEmpty("trx_seq_" + mtrlCode)) {
            long trxSeq = mtrlTrxRow.getLong("trx_seq_" + mtrlCode);
            mtrlTrxRow.setLong("trx_seq_" + mtrlCode, trxSeq + 1);
            return trxSeq;
        } else {
            mtrlTrxRow.setLong("trx_seq_" + mtrlCode, 2L);
            return 1L;
        }
    }

    /**
     * Creates a code from the BS_TRX_CODE rule the first time a material appears, caches it under
     * "trx_code_" plus the material code, and returns the cached code on later calls. trxMap must
     * therefore carry org_code before the first call.
     */
    private String getMtrlTrxCode(DataRow dataRow, String mtrlCode) {
        if (dataRow.existsAndNotEmpty("trx_code_" + mtrlCode)) {
            String code = dataRow.getString("trx_code_" + mtrlCode);
            return code;
        } else {
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", dataRow.getString("org_code"));
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            String code = bsService.createCode(codeParams);
            dataRow.setString("trx_code_" + mtrlCode, code);
            return code;
        }
    }

    /**
     * Writes a document log for an audit-state change. Org and document code come from
     * updateParams, using the old_ entries when the key itself is absent. The whole change set is
     * attached under wms_disassy.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "disassy_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.add("wms_disassy").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }


}
