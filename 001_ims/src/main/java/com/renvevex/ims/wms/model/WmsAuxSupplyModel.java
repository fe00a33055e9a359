/*
 * Backs a master document stored in wms_aux, limited to rows with aux_type 3 and mn_src_type 2,
 * with child tables wms_aux_mtrl (requested materials), wms_aux_lpn (linked LPNs) and
 * bs_unapply_log (withdrawal reasons), plus attachments. Row edits and virtual imports go through
 * beforeUpdateRow and beforeVirtualImportRow, which check the referenced production order
 * (checkMoCode) and each material against it (checkMtrlCode); the /checkWmsAuxSupply endpoint runs
 * the same checks on demand. The document status aux_stat moves 0 to 1 on submit, 1 to 2 on
 * confirm, back one step on unsubmit, and to 5 on close. Each of these transitions re-reads the
 * stored row through checkLatestAuxStatIn before writing, then writes an ims log and a bs document
 * log.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under "wms/wmsAuxSupply" with attachment support; the interfaces route submit,
 * confirm, unsubmit and close requests into the internal* helpers of MasterDataModel, which call
 * back the *Row overrides below.
 */
@DataModel(
        value = "wms/wmsAuxSupply",
        supportAtt = true
)
public class WmsAuxSupplyModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {
    /**
     * Generates new wms_aux_code values on insert and receives the document event log.
     */
    @Autowired
    private BsService bsService;

    /**
     * Supplies the per-order phase strategy values that switch the production-order and shortage
     * checks.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * Builds the whole model tree once: the master query, verification rules, defaults, and the
     * child models added in order.
     */
    public WmsAuxSupplyModel(){
        this.setModelCode("wms_aux");
        // The master query needs a matching bs_mo row through an inner join on mn_code, so a
        // document whose order is missing drops out of the list. The other joins are left joins
        // that only add display columns. The two trailing exists blocks compare the wms_aux_mtrl
        // and wms_aux_lpn children against mtrl_code and lpn parameters.
        this.setBaseSelectSql(
                "select wms_aux.* \n" +
                        " ,bs_mo.mo_code,bs_mo.erp_mo,bs_mo.prod_code,bs_mo.cust_code,bs_mo.mo_stat \n" +
                        " ,bs_mo.include_pos,bs_mo.phase_code, bs_phase.phase_type \n" +
                        " ,bs_mo_smt.bom_side \n" +
                        " ,bs_mo_sched.pl_code,bs_pl.pl_name \n" +
                        " ,bs_wplan.first_bom_side \n" +
                        " ,vi_bs_prod.prod_name,vi_bs_prod.prod_desc \n" +
                        " ,bs_cust.cust_name \n" +
                        " ,ims_org.org_name \n" +
                        " ,ims_dept.dept_name \n" +
                        " ,post_user.user_name post_name \n" +
                        " ,audit_user.user_name audit_name \n" +
                        " ,close_user.user_name close_name \n" +
                        " ,vi_created_name.created_name \n" +
                        " ,vi_updated_name.updated_name \n" +
                        " from wms_aux \n" +
                        " inner join bs_mo on wms_aux.org_code=bs_mo.org_code and wms_aux.mn_code=bs_mo.mo_code \n" +
                        " left join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code \n" +
                        " left join bs_mo_smt on bs_mo.org_code=bs_mo_smt.org_code and bs_mo.mo_code=bs_mo_smt.mo_code \n" +
                        " left join bs_wplan on bs_mo.org_code=bs_wplan.org_code and bs_mo.wplan_code=bs_wplan.wplan_code \n" +
                        " left join bs_phase on bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo.phase_code \n" +
                        " left join vi_bs_prod on vi_bs_prod.org_code=bs_mo.org_code and vi_bs_prod.prod_code=bs_mo.prod_code \n" +
                        " left join bs_pl on bs_mo_sched.org_code=bs_pl.org_code and bs_mo_sched.pl_code=bs_pl.pl_code \n" +
                        " left join bs_cust on bs_cust.cust_code = bs_mo.cust_code \n" +
                        " left join ims_user post_user on wms_aux.post_by=post_user.user_code \n" +
                        " left join ims_user audit_user on wms_aux.audit_by=audit_user.user_code \n" +
                        " left join ims_user close_user on wms_aux.close_by=close_user.user_code \n" +
                        " left join ims_dept on ims_dept.org_code=wms_aux.org_code and ims_dept.dept_code=wms_aux.dept_code \n" +
                        " left join ims_org on wms_aux.org_code = ims_org.org_code \n" +
                        " left join vi_created_name on wms_aux.created_by=vi_created_name.user_code \n" +
                        " left join vi_updated_name on wms_aux.updated_by=vi_updated_name.user_code \n" +
                        "where wms_aux.aux_type= 3 and wms_aux.mn_src_type = 2 \n" +
                        "$@and exists ( \n" +
                        "select 1 from wms_aux_mtrl a where a.org_code = wms_aux.org_code and wms_aux.wms_aux_code=a.wms_aux_code \n" +
                        "$[a.mtrl_code=mtrl_code])# \n" +
                        "$@and exists ( \n" +
                        "select 1 from wms_aux_lpn b where b.org_code = wms_aux.org_code and wms_aux.wms_aux_code=b.wms_aux_code \n" +
                        "$[b.lpn=lpn])# \n"
        );

        // wms_aux_code is set explicitly in checkBeforeUpdateRowForWmsAux from the WMS_AUX_CODE
        // rule; this marks the column as one the framework treats as generated.
        this.setAutoCodeColumns(new String[]{"wms_aux_code"});
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept",CoreUtils.bitOr(9L)));
        // The bs_mo relation is keyed by mo_code, while this table stores the order in mn_code;
        // the map links the rule's mo_code to the mn_code column.
        DataRow moCodeColumnMap = new DataRowImpl();
        moCodeColumnMap.setString("mo_code", "mn_code");
        this.addVerificationRule(new UpdateRelationVerificationRule("mo_code", "bs_mo", CoreUtils.bitOr(14337L), moCodeColumnMap));

        // The defaults match the base query filter (aux_type 3, mn_src_type 2). Without them a new
        // row would not show up in this model's own list. aux_stat 0 is also the only state in
        // which update and delete are accepted.
        this.setDefaultValueProvider((dataRow) -> {
            dataRow.setInt("aux_stat", 0);
            dataRow.setInt("aux_type", 3);
            dataRow.setInt("mn_src_type", 2);
        });

        // Existing master rows are matched on mn_code when updated, so the production order
        // reference is the matching key rather than the generated code.
        this.setUpdateWhereColumns(new String[]{"mn_code"});

        super.add(new ImsAttsDataModel());

        SubDataModel wmsAuxMtrlDataModel = new SubDataModel("wms_aux_mtrl");
        // stock_qty is the sum of lpn_qty over bs_lpn_stock rows with qlty_stat 2, lpn_qty above 0
        // and is_scrap 'n'. It is limited to materials that appear on this document, and falls
        // back to 0 when there is no such stock. For example, two LPNs of 40 and 25 give 65.
        wmsAuxMtrlDataModel.setBaseSelectSql(
                "select wms_aux_mtrl.*,\n" +
                        "bs_mtrl.mtrl_name,\n" +
                        "bs_mtrl.mtrl_desc,\n" +
                        "bs_mtrl.mtrl_spcl,bs_mtrl.munit,\n" +
                        "(case when bs_lpn_stock.stock_qty is not null then bs_lpn_stock.stock_qty else 0 end) stock_qty,ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name \n" +
                        "from wms_aux_mtrl\n" +
                        "left join bs_mtrl on wms_aux_mtrl.org_code = bs_mtrl.org_code and wms_aux_mtrl.mtrl_code = bs_mtrl.mtrl_code\n" +
                        "left join (select bs_lpn_stock.org_code,bs_lpn_stock.mtrl_code,sum(lpn_qty) stock_qty from bs_lpn_stock \n" +
                        "inner join wms_aux_mtrl on bs_lpn_stock.org_code =wms_aux_mtrl.org_code" +
                        " and bs_lpn_stock.mtrl_code =wms_aux_mtrl.mtrl_code\n" +
                        "where qlty_stat = 2 and lpn_qty > 0 and is_scrap='n' and wms_aux_mtrl.wms_aux_code=:wms_aux_code\n" +
                        "group by bs_lpn_stock.org_code,bs_lpn_stock.mtrl_code) bs_lpn_stock on wms_aux_mtrl.org_code = bs_lpn_stock.org_code" +
                        " and wms_aux_mtrl.mtrl_code = bs_lpn_stock.mtrl_code\n" +
                        "left join ims_org on wms_aux_mtrl.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on wms_aux_mtrl.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on wms_aux_mtrl.updated_by=vi_updated_name.user_code\n" +
                        "where wms_aux_mtrl.org_code=:org_code and wms_aux_mtrl.wms_aux_code=:wms_aux_code"
        );

        // audit_qty must stay between zero and DbConstants.QTY_MAX_VALUE.
        wmsAuxMtrlDataModel.addVerificationRule(new UpdateNumberVerificationRule("audit_qty", 65536L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // Besides checking mtrl_code against bs_mtrl, the rule names the bs_mtrl columns
        // mtrl_name, mtrl_desc, mtrl_spcl and munit.
        wmsAuxMtrlDataModel.addVerificationRule(new UpdateRelationVerificationRule(
                "mtrl_code",
                "bs_mtrl",
                CoreUtils.bitOr(9L),
                new String[]{"mtrl_name", "mtrl_desc", "mtrl_spcl", "munit"}
        ));
        // Material lines are matched by mtrl_code on update, which makes mtrl_code the line's key
        // within one document; seq is numbered automatically from 1.
        wmsAuxMtrlDataModel.setUpdateWhereColumns(new String[]{"mtrl_code"});
        wmsAuxMtrlDataModel.setAutoIncColumnCode("seq");
        wmsAuxMtrlDataModel.setAutoIncBaseNum(1);

        this.add(wmsAuxMtrlDataModel);

        SubDataModel wmsAuxLpnDataModel = new SubDataModel("wms_aux_lpn");
        // Each linked LPN row is joined to bs_mn_lpn through mn_inc to show the out date and the
        // receipt flag, receiver and date. The receiver name comes from ims_user.
        wmsAuxLpnDataModel.setBaseSelectSql(
                "select wms_aux_lpn.*,\n" +
                        "bs_store.store_name,\n" +
                        "bs_mtrl_sku_hd.sku_name,\n" +
                        "bs_mn_lpn.mn_out_date,\n" +
                        "bs_mn_lpn.is_rcv,\n" +
                        "bs_mn_lpn.rcv_by,\n" +
                        "ims_user.user_name rcv_name,\n" +
                        "bs_mn_lpn.rcv_date,\n" +
                        "bs_mtrl.mtrl_name,\n" +
                        "bs_mtrl.mtrl_desc,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name \n" +
                        "from wms_aux_lpn\n" +
                        "left join bs_store on wms_aux_lpn.org_code = bs_store.org_code and bs_store.store_code =wms_aux_lpn.store_code\n" +
                        "left join bs_mtrl_sku_hd on wms_aux_lpn.org_code = bs_mtrl_sku_hd.org_code and bs_mtrl_sku_hd.mtrl_code =wms_aux_lpn.mtrl_code and bs_mtrl_sku_hd.sku_code =wms_aux_lpn.sku_code \n" +
                        "left join bs_mtrl on wms_aux_lpn.org_code = bs_mtrl.org_code and bs_mtrl.mtrl_code =wms_aux_lpn.mtrl_code\n" +
                        "left join bs_mn_lpn on wms_aux_lpn.mn_inc = bs_mn_lpn.mn_inc \n" +
                        "left join ims_user on ims_user.user_code  = bs_mn_lpn.rcv_by \n" +
                        "left join ims_org on wms_aux_lpn.org_code = ims_org.org_code \n" +
                        "left join vi_created_name on wms_aux_lpn.created_by=vi_created_name.user_code \n" +
                        "left join vi_updated_name on wms_aux_lpn.updated_by=vi_updated_name.user_code \n" +
                        "where wms_aux_lpn.org_code=:org_code and wms_aux_lpn.wms_aux_code=:wms_aux_code"
        );

        // New LPN rows start with both check flags set to 'n'.
        wmsAuxLpnDataModel.setDefaultValueProvider((dataRow) -> {
            dataRow.setString("is_online_chk", "n");
            dataRow.setString("in_stock_chk", "n");
        });

        this.add(wmsAuxLpnDataModel);

        SubDataModel unapplyLogDataModel = new SubDataModel("bs_unapply_log");
        // Withdrawal reasons are tied to the master through its global_id and listed newest first
        // by unapplylog_inc; unSubmitRow inserts these rows.
        unapplyLogDataModel.setBaseSelectSql(
                "select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                        "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                        "where bs_unapply_log.unapply_global_id = :global_id"
        );
        unapplyLogDataModel.setOrderBy("unapplylog_inc desc");
        this.add(unapplyLogDataModel);
    }

    /**
     * The four operation entry points delegate to the framework's internal* methods, which end up
     * in submitRow, confirmRow, unSubmitRow and closeDocRow for each selected row.
     */
    @Override
    public DataRow submit(Params params){
        return internalSubmit(params);
    }

    @Override
    public DataRow confirm(Params params){
        return internalConfirm(params);
    }

    @Override
    public DataRow unSubmit(Params params){
        return internalUnSubmit(params);
    }

    @Override
    public DataRow closeDoc(Params params){
        return internalCloseDoc(params);
    }

    /**
     * On-demand validation for the editing screen. check_flag "mo_code" runs the production-order
     * check and "mtrl_code" runs the material check; each returns the row that check loaded.
     */
    @ResponseBody
    @RequestMapping(value = "/checkWmsAuxSupply", method = RequestMethod.POST)
    public DataRow checkWmsAuxSupplyMtrl(@RequestBody Params params) {
        // A missing, empty or unknown check_flag runs no check and falls through to the empty row
        // below.
        if(params.existsAndNotEmpty("check_flag")) {
            String checkFlag = params.getString("check_flag");
            if ("mo_code".equals(checkFlag)) {
                return checkMoCode(params);
            }
            else if ("mtrl_code".equals(checkFlag)) {
                return checkMtrlCode(params);
            }
        }
        return DataRowImpl.create();
    }


    /**
     * Called for every row change in the model tree; only the master and the material child have
     * checks. LPN and unapply-log rows pass through unchecked.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event){
        if(event.getModel() == this){
            checkBeforeUpdateRowForWmsAux(event);
        }

        // getModel("wms_aux_mtrl") resolves the same SubDataModel instance added in the
        // constructor, so identity comparison picks out material rows.
        if(event.getModel() == getModel("wms_aux_mtrl")){
            checkBeforeUpdateRowForWmsAuxMtrl(event);
        }
    }


    /**
     * Master-row guard. It assigns the document code on insert, allows update and delete only
     * while the stored row is still in aux_stat 0, and re-validates the production order whenever
     * mn_code is supplied.
     */
    private void checkBeforeUpdateRowForWmsAux(UpdateRowEventObject event){
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());
        final boolean isDelete = "delete".equals(event.getUpdateType());

        DataRow currentRow = event.getCurrentRow();
        // The code is generated before the row is written, so the insert always carries a fresh
        // wms_aux_code from the WMS_AUX_CODE numbering rule of the row's organisation.
        if (isInsert) {
            DataRow params = new DataRowImpl();
            params.setString("org_code", currentRow.getString("org_code"));
            params.setString("dn_rule_code", "WMS_AUX_CODE");
            currentRow.setString("wms_aux_code", bsService.createCode(params));
        }

        // The stored row, not the edited one, is read here, so a document that another user has
        // already submitted can no longer be edited or deleted.
        if(isUpdate || isDelete){
            checkLatestAuxStatIn(currentRow, 0);
        }

        // getStringOrOld falls back to the previous value, so an update that changes mn_code but
        // not org_code is still checked against the row's existing organisation.
        if((isInsert || isUpdate) && currentRow.existsAndNotEmpty("mn_code")) {
            DataRow checkMoParams = DataRowImpl.create();
            checkMoParams.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            checkMoParams.setString("mo_code", DataRowUtils.getStringOrOld(currentRow, "mn_code"));
            checkMoCode(checkMoParams);
        }
    }

    /**
     * Material-line guard. It checks that the parent document's production order is still valid
     * for insert and update; delete is not checked.
     */
    private void checkBeforeUpdateRowForWmsAuxMtrl(UpdateRowEventObject event){
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());

        DataRow currentRow = event.getCurrentRow();
        if(isInsert || isUpdate) {
            DataRow checkMoParams = DataRowImpl.create();
            checkMoParams.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            // The order code comes from the parent master row, because material lines do not store
            // it themselves.
            checkMoParams.setString("mo_code", DataRowUtils.getStringOrOld(event.getParentRow(), "mn_code"));

            checkMoParams.setString("mtrl_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
            checkMoCode(checkMoParams);
        }
    }

    /**
     * Validates each imported row without writing it. Material rows get the full material check
     * and have their stock_qty filled in for the preview. event.setApplied(true) at the end marks
     * every row as handled, including master rows.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event){
        checkVirtualImportRow(event);
        if(event.getModel() == getModel("wms_aux_mtrl")){
            DataRow dataRow = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();

            DataRow checkRow = DataRowImpl.create();
            // mtrl_code has to be present before the lookup; checkDataRow runs on it with flags
            // 3L.
            checkHelper.checkDataRow(dataRow,"mtrl_code",3L);

            // Only org_code and mtrl_code are copied, taking old values where new ones are absent.
            // The order code is taken from the parent's mn_code, which checkMtrlCode requires as
            // mo_code.
            BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow,dataRow,new String[]{"org_code","mtrl_code"});
            checkRow.setObject("mo_code", parentRow.getObject("mn_code"));

            DataRow bsMtrlRow = checkMtrlCode(checkRow);
            // Copies the stock figure from the row checkMtrlCode returns back onto the import row,
            // so the preview shows it next to the requested quantity.
            dataRow.setNumeric("stock_qty",bsMtrlRow.getNumeric("stock_qty"));
        }
        event.setApplied(true);
    }

    /**
     * After the import step of a virtual material import, each row that has no _error_message_
     * gets audit_uncmp_qty set equal to audit_qty. For example, audit_qty 50 gives audit_uncmp_qty
     * 50. The result is then rebuilt, so the preview shows the full audited quantity as still
     * outstanding.
     */
    @Override
    protected void afterImport(DataRow importParams, DataRow result){
        if("import".equals(importParams.getString("step")) && "y".equals(importParams.getString("virtual_import"))){
            String importModeCode = importParams.getString("model_code");
            if (StringUtils.equals("wms_aux_mtrl", importModeCode)) {
                DataTable importExcelData = result.getObject("result_data", DataTable.class);
                importExcelData.forEach(importRow ->{
                    if (importRow.existsAndNotEmpty("_error_message_")) {
                        return;
                    }
                    BigDecimal auditCmpQty = importRow.getNumeric("audit_qty");
                    importRow.setNumeric("audit_uncmp_qty", auditCmpQty);
                });
            }
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Submits one document: validates it, sets aux_stat to 1 and stamps the poster and the server
     * time, then logs the change.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        DataRow wmsAuxRow = checkSubmitRow(dataRow);

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("aux_stat", 1);
        // When no user is on the request, post_by is written as null instead of failing.
        updateParams.setObject("post_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        // The old values of aux_stat, post_by and the key columns are carried along with the new
        // ones. The framework update uses them to locate the row, and both logs record them.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,wmsAuxRow,new String[]{"aux_stat","post_by","org_code", "wms_aux_code"});
        masterDaoHelper.updateTable("wms_aux", updateParams);
        insertImsLog(updateParams, messageHelper.get("common.ui.button.submit"));
        insertBsDocLog(updateParams,"EVT_BS00034");
    }

    /**
     * Submit guard. The document must be in aux_stat 0, have at least one material line, and pass
     * the order check. When the order's supply control strategy is 2, it must also have no
     * material whose requirement exceeds the net quantity already issued.
     */
    private DataRow checkSubmitRow(DataRow dataRow){
        DataRow wmsAuxRow = checkLatestAuxStatIn(dataRow, 0);

        String sql = "select 1 from wms_aux_mtrl where org_code=:org_code and wms_aux_code=:wms_aux_code";
        // wmsAuxRow holds the stored org_code and wms_aux_code, which bind the :org_code and
        // :wms_aux_code parameters.
        boolean existMtrlData = masterDaoHelper.hasData(sql, wmsAuxRow);
        if(!existMtrlData){
            String auxCodeMsg = checkHelper.getColumnNameAndValue(wmsAuxRow, "wms_aux_code");
            String tableMsg= messageHelper.get("wms.msg.0409");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0737", auxCodeMsg, tableMsg));
        }

        // checkData on bs_mo looks for mo_code, but the document stores the order in mn_code; the
        // copy bridges the two names.
        wmsAuxRow.setString("mo_code", wmsAuxRow.getString("mn_code"));
        DataRow bsMoRow = checkHelper.checkData("bs_mo", wmsAuxRow, 1L);

        // Only supply control strategy 2 runs the shortage check below; any other value submits
        // without it.
        int wmsp0027Prm = wmsStrategyService.getPhasePrmProdSupplyControlModelStrategy(bsMoRow);
        if(2 == wmsp0027Prm){
            // Strategy value 0 compares single material lines; any other value compares totals
            // grouped by main_code.
            int bsp0001Prm = wmsStrategyService.getPhasePrmPointMtrlNeedStrategy(bsMoRow);
            StringBuilder querySql = new StringBuilder();
            querySql.append(" with tmp_tn as ( \n");
            querySql.append(" select global_id, org_code, wms_aux_code, seq, mtrl_code, audit_qty, \n" );
            querySql.append(" audit_uncmp_qty, audit_cmp_qty \n");
            querySql.append(" from wms_aux_mtrl where org_code =:org_code \n");
            querySql.append(" and wms_aux_code =:wms_aux_code \n");
            querySql.append(" ), \n");
            // Per-material branch. tmp_y takes the order's bs_mn_mtrl requirement (tn_qty) for
            // each material on the document. tmp_lpn adds up lpn_init_qty minus bk_qty of the
            // order's LPNs issued on or after mn_out_date. A material is short when it has no LPNs
            // or tn_qty is larger. For example, tn_qty 100 against LPNs of 120 minus 30 returned
            // (90 net) is reported.
            if(0 == bsp0001Prm){
                querySql.append("tmp_y as ( \n");
                querySql.append(" select a.mtrl_code,a.main_code,a.tn_qty \n");
                querySql.append(" from bs_mn_mtrl a \n");
                querySql.append(" where exists( \n");
                querySql.append(" select 1 from tmp_tn x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code \n ");
                querySql.append(" ) \n");
                querySql.append(" and a.mn_code=:mn_code \n");
                querySql.append(" ), \n");
                querySql.append("tmp_lpn as ( \n");
                querySql.append(" select mtrl_code,sum(lpn_init_qty-bk_qty) bl_qty \n");
                querySql.append(" from bs_mn_lpn a \n");
                querySql.append(" where org_code=:org_code \n");
                querySql.append(" and mn_code=:mn_code \n");
                querySql.append(" and mn_out_date>=:mn_out_date \n");
                querySql.append(" and exists (select 1 from tmp_tn x where a.mtrl_code=x.mtrl_code ) \n");
                querySql.append(" group by mtrl_code \n");
                querySql.append(" ) \n");
                querySql.append("select * from ( \n");
                querySql.append(" select a.mtrl_code,row_number() over(order by 1) rw \n");
                querySql.append(" from tmp_y a left join tmp_lpn b on a.mtrl_code=b.mtrl_code \n");
                querySql.append(" where b.mtrl_code is null or a.tn_qty>b.bl_qty ) x where rw<=3 \n");
            }else{
                querySql.append("tmp_n as ( \n");
                querySql.append(" select main_code,sum(a.tn_qty) tn_qty \n");
                querySql.append(" from bs_mn_mtrl a where exists( \n");
                querySql.append(" select 1 from tmp_tn x inner join bs_mn_mtrl y on x.org_code=y.org_code  \n");
                querySql.append(" and x.wms_aux_code=:wms_aux_code \n");
                querySql.append(" and y.mn_code=:mn_code \n");
                querySql.append(" and x.mtrl_code=y.mtrl_code  \n");
                querySql.append(" where a.main_code=y.main_code ) \n");
                querySql.append(" and a.org_code=:org_code \n");
                querySql.append(" and a.mn_code=:mn_code \n");
                querySql.append(" group by main_code \n");
                querySql.append(" ) , \n");
                querySql.append("tmp_lpn as ( \n");
                querySql.append(" select main_code,sum(lpn_init_qty-bk_qty) bl_qty \n");
                querySql.append(" from bs_mn_lpn a \n");
                querySql.append(" where org_code=:org_code \n");
                querySql.append(" and mn_code=:mn_code \n");
                querySql.append(" and mn_out_date>=:mn_out_date \n");
                querySql.append(" and exists(select 1 from tmp_n x where a.main_code=x.main_code ) \n");
                querySql.append(" group by main_code \n");
                querySql.append(") \n");
                querySql.append(" select * from ( \n");
                querySql.append(" select a.main_code mtrl_code,row_number() over(order by 1) rw \n");
                querySql.append(" from tmp_n a left join tmp_lpn b on a.main_code=b.main_code \n");
                querySql.append(" where b.main_code is null or a.tn_qty > b.bl_qty) x where rw<=3 \n");
            }
            // Only LPNs issued within the window from CoreUtils.beforeOfDay(server time, 180)
            // onward count towards the issued quantity; older ones are ignored.
            wmsAuxRow.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
            // Both the SQL row_number filter and selectTop cap the result at 3 rows, so the error
            // message lists no more than three material codes.
            DataTable notEnoughMtrlData = masterDaoHelper.selectTop(querySql.toString(),wmsAuxRow,3);
            if(notEnoughMtrlData.isNotEmpty()){
                // The codes are joined with the localized stop sign; the Set removes duplicates
                // and does not keep the query's order.
                Set<String> mtrlCodes = notEnoughMtrlData.stream().map(a -> a.getString("mtrl_code")).collect(Collectors.toSet());
                String mtrlCodeStr = StringUtils.join(mtrlCodes, messageHelper.get("common.stopsign"));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1458", wmsAuxRow.getString("wms_aux_code"), mtrlCodeStr));
            }
        }
        // The returned row is the stored master, with mo_code and mn_out_date added, and it
        // becomes the source of the old values in submitRow.
        return wmsAuxRow;
    }

    /**
     * Confirms one submitted document: only aux_stat 1 is accepted. It sets aux_stat 2, stamps the
     * auditor and the server time, and logs the change.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow){
        DataRow wmsAuxRow = checkLatestAuxStatIn(dataRow, 1);

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("aux_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,wmsAuxRow,new String[]{"aux_stat","audit_by","org_code", "wms_aux_code"});
        masterDaoHelper.updateTable("wms_aux", updateParams);
        insertImsLog(updateParams, messageHelper.get("common.ui.button.confirm"));
        insertBsDocLog(updateParams,"EVT_BS00035");
    }

    /**
     * Withdraws one step. A submitted document (1) goes back to draft (0) and loses its post
     * stamp, and a confirmed one (2) goes back to submitted (1) and loses its audit stamp. Both
     * cases record the reason in bs_unapply_log.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow wmsAuxRow = checkUnSubmitRow(dataRow);
        DataRow updateParams = new DataRowImpl();
        // The old aux_stat and keys are set once and shared by whichever branch runs, so the
        // update finds the row by its current state.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,wmsAuxRow,new String[]{"aux_stat","org_code", "wms_aux_code"});
        // Both conditions read wmsAuxRow, which is not changed here, so a single call applies at
        // most one step. A confirmed document needs two unsubmits to reach draft.
        if(wmsAuxRow.getInt("aux_stat") == 1){
            updateParams.setObject("old_post_by",wmsAuxRow.getObject("post_by"));
            updateParams.setObject("aux_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            masterDaoHelper.updateTable("wms_aux", updateParams);
        }
        if(wmsAuxRow.getInt("aux_stat") == 2){
            updateParams.setObject("old_audit_by", wmsAuxRow.getObject("audit_by"));
            updateParams.setObject("aux_stat",1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
            masterDaoHelper.updateTable("wms_aux", updateParams);
        }
        // The reason is stored as given, even when empty or absent, with a new key taken from the
        // unapplylog_inc sequence. It is linked through the incoming row's global_id, which the
        // unapply-log child model uses to find it.
        String reason = params.getString("reason");
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id",dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info",reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
        insertImsLog(updateParams, messageHelper.get("common.ui.button.unsubmit"));
        insertBsDocLog(updateParams,"EVT_BS00031");
    }

    /**
     * Unsubmit guard. The document must be in aux_stat 1 or 2 and must not have any wms_aux_lpn
     * rows linked yet.
     */
    private DataRow checkUnSubmitRow(DataRow dataRow){
        DataRow wmsAuxRow = checkLatestAuxStatIn(dataRow,1,2);

        String querySql = "select 1 from wms_aux_lpn where org_code=:org_code and wms_aux_code=:wms_aux_code";
        if(masterDaoHelper.hasData(querySql,wmsAuxRow)){
            String auxCodeMsg = checkHelper.getColumnNameAndValue(wmsAuxRow, "wms_aux_code");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0731", auxCodeMsg));
        }
        return wmsAuxRow;
    }

    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // Closing is allowed from aux_stat 1 or 2 and sets aux_stat to 5. A draft (0) cannot be
        // closed.
        DataRow wmsAuxRow = checkLatestAuxStatIn(dataRow, 1,2);

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("aux_stat", 5);
        updateParams.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        // Besides aux_stat and the keys, the old value of close_by is taken from the stored row
        // before the new closer is written.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,wmsAuxRow,new String[]{"aux_stat","org_code", "wms_aux_code", "close_by"});
        masterDaoHelper.updateTable("wms_aux", updateParams);
        insertImsLog(updateParams, messageHelper.get("common.ui.button.closedoc"));
        insertBsDocLog(updateParams,"EVT_BS00030");
    }


    /**
     * Shared status guard. It reloads the master by org_code and wms_aux_code, using old values
     * when the incoming row has none, so the check runs against the stored state and not against
     * client data. aux_type must be 3 and aux_stat must be one of statValues. The reloaded row is
     * returned and every transition writes its update from it.
     */
    private DataRow checkLatestAuxStatIn(DataRow dataRow,int ... statValues){
        DataRow checkAuxParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkAuxParams,dataRow,new String[]{"org_code","wms_aux_code"});
        DataRow wmsAuxRow = checkHelper.checkData("wms_aux", checkAuxParams, 1L);
        checkHelper.checkStat(wmsAuxRow,"wms_aux_code","aux_type",3);
        checkHelper.checkStat(wmsAuxRow,"wms_aux_code","aux_stat",statValues);
        return wmsAuxRow;
    }

    /**
     * Production-order check used by the editors, the import and submit. It needs org_code and
     * mo_code, loads bs_mo with flags 14337L, and requires mo_stat 2 or 3 unless phase_type is 3.
     * Under supply control strategy 1 it also needs a bs_mo_prog row with t_qty above 0. It
     * returns the loaded order row, whose columns the material check reads.
     */
    private DataRow checkMoCode(DataRow dataRow){
        // 生产工单基本信息检查
        checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mo_code"},3L);
        DataRow bsMoRow = checkHelper.checkData("bs_mo", dataRow, 14337L);

        boolean notIms = bsMoRow.getInt("phase_type") == 3;
        if(!notIms) {
            checkHelper.checkStat(bsMoRow, "mo_code", "mo_stat", new int[]{2, 3});
        }

        // Here strategy 1 checks progress quantity, while in checkSubmitRow strategy 2 turns on
        // the shortage query; the same strategy value drives both.
        int wmsp0027 = wmsStrategyService.getPhasePrmProdSupplyControlModelStrategy(bsMoRow);
        if(1 == wmsp0027){
            String querySql = " select 1 from bs_mo_prog where bs_mo_prog.org_code =:org_code and bs_mo_prog.mo_code =:mo_code and bs_mo_prog.t_qty > 0 ";
            BusinessAssertion.isTrue(masterDaoHelper.hasData(querySql, dataRow),
                    messageHelper.getAsFormat("bs.msg.0701",dataRow.getString("mo_code")));
        }
        return bsMoRow;
    }

    /**
     * Material check against a production order. The material must exist and be listed on the
     * order's bs_mn_mtrl with a positive requirement. Depending on the order, it must also appear
     * in the order's material locations and fit the order's BOM side. When the order belongs to a
     * group, another open order in the group may have the claim on it.
     */
    private DataRow checkMtrlCode(DataRow dataRow){
        checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mtrl_code", "mo_code"},3L);

        // checkMoCode runs first, so every failure of the order check comes before any material
        // message.
        DataRow bsMoRow = checkMoCode(dataRow);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl",dataRow,67108873L);
        int strategyBsp0001 = wmsStrategyService.getPhasePrmPointMtrlNeedStrategy(bsMoRow);
        StringBuilder querySql = new StringBuilder();
        // The builder is reused. The first query only checks that the material is on the order,
        // and the second adds a positive quantity condition, so each failure gets its own message
        // (wms.msg.0412 or wms.msg.0413).
        querySql.append("select 1 from bs_mn_mtrl x where x.org_code =:org_code and x.mtrl_code=:mtrl_code \n");
        querySql.append("and x.mn_code =:mo_code \n");

        DataRow bsMnMtrlRow = masterDaoHelper.selectOne(querySql.toString(), dataRow);
        BusinessAssertion.isNotNull(bsMnMtrlRow,
                messageHelper.getAsFormat("wms.msg.0412",dataRow.getString("mtrl_code"),dataRow.getString("mo_code")));

        // Strategy 0 reads tn_qty; any other value reads tn_qty_s.
        if(0 == strategyBsp0001){
            querySql.append(" and x.tn_qty > 0 ");
        }else{
            querySql.append(" and x.tn_qty_s > 0 ");
        }

        bsMnMtrlRow = masterDaoHelper.selectOne(querySql.toString(), dataRow);
        BusinessAssertion.isNotNull(bsMnMtrlRow,
                messageHelper.getAsFormat("wms.msg.0413",dataRow.getString("mtrl_code"),dataRow.getString("mo_code")));

        // For orders whose phase_type is not 3 and whose include_pos is 1, the material must be in
        // bs_mo_mtrlloc for this order and have mtrl_spcl other than 2 and 3.
        int phaseType = bsMoRow.getInt("phase_type");
        boolean includePos = 1 == bsMoRow.getInt("include_pos");
        StringBuilder querySqlByPhase = new StringBuilder();
        querySqlByPhase.append("select 1 from bs_mtrl a where a.org_code =:org_code and a.mtrl_code =:mtrl_code \n");

        if(3 != phaseType && includePos){
            querySqlByPhase.append("and exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code \n");
            querySqlByPhase.append("and a.mtrl_code=x.mtrl_code and x.mo_code=:mo_code) and a.mtrl_spcl not in (2,3) \n");
            BusinessAssertion.isTrue(masterDaoHelper.hasData(querySqlByPhase.toString(),dataRow),
                    messageHelper.getAsFormat("wms.msg.0414",dataRow.getString("mtrl_code"),dataRow.getString("mo_code")));
        }

        // The BOM side check runs only for phase_type 2 with bom_side 1 or 2 and first_bom_side
        // not 0. It appends to querySqlByPhase, so in that case the location condition above is
        // tested again alongside it.
        int bomSide = bsMoRow.getInt("bom_side");
        int firstBomSide = bsMoRow.getInt("first_bom_side");
        boolean isSmt = 2 == phaseType;
        int mtrlSpcl = bsMtrlRow.getInt("mtrl_spcl");
        boolean isFrontOrContrary = (1 == bomSide || 2 == bomSide);
        boolean sideIsNone = 0 == firstBomSide;

        if(isSmt && isFrontOrContrary && !sideIsNone){
            // Materials with mtrl_spcl other than 4 always pass; those with mtrl_spcl 4 pass only
            // when the order's bom_side equals the work plan's first_bom_side.
            querySqlByPhase.append("and 1=case when a.mtrl_spcl<>4 then 1 when :first_bom_side=:bom_side then 1 else 0 end \n");
            BsUtils.setColumnCodeAndValueFromRow(dataRow,bsMoRow,new String[]{"bom_side","first_bom_side"});
            if(!masterDaoHelper.hasData(querySqlByPhase.toString(),dataRow)){
                // The message shows the opposite side: bom_side 1 shows the value name of 2, and 2
                // shows that of 1. The value 0 name is a fallback the condition above never leaves
                // in place.
                String mtrlSpclMsg = columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl);
                String bomSideMsg = columnMapHelper.getColumnValueName("bom_side", 0);
                if (1 == bsMoRow.getInt("bom_side")) {
                    bomSideMsg = columnMapHelper.getColumnValueName("bom_side", 2);
                }
                if (2 == bsMoRow.getInt("bom_side")) {
                    bomSideMsg = columnMapHelper.getColumnValueName("bom_side", 1);
                }
                String errorMsg = messageHelper.getAsFormat("wms.msg.0376", dataRow.getString("mtrl_code"),
                        mtrlSpclMsg, messageHelper.getColumn("wplan_code"),
                        bsMoRow.getString("wplan_code"), bomSideMsg);
                throw new BusinessException(errorMsg);
            }
        }

        // When the order has a mo_grp column and it is empty, the group check below is skipped.
        if(bsMoRow.existsAndIsEmpty("mo_grp")){
            return bsMtrlRow;
        }

        // Materials with mtrl_spcl 4 or 5 skip the group check when the order has a BOM side other
        // than 0.
        if( (4 == mtrlSpcl || 5 == mtrlSpcl)
                && 0 != bomSide){
            return bsMtrlRow;
        }else{
            // The query parameters are a copy holding only org_code and mtrl_code plus the group.
            // Binding them does not touch the material row that is returned.
            DataRow queryParams = BsUtils.deepCopyColumnValueRow(bsMtrlRow, new String[]{"org_code","mtrl_code"});
            queryParams.setString("mo_grp",bsMoRow.getString("mo_grp"));

            String queryDsMnSql = getQueryDsMnSql(strategyBsp0001);
            DataTable dsMnTable = masterDaoHelper.select(queryDsMnSql.toString(), queryParams);

            if(dsMnTable.isEmpty()){
                return bsMtrlRow;
            }

            // Drops orders whose cn is above 1 or whose not_merge is 'y'. With strategy 0, cn
            // counts matching requirement rows per order and main_code; otherwise it is fixed at 1
            // and only not_merge filters.
            Collection<DataRowImpl> removeList = dsMnTable.subRows(row -> {
                String notMerge = row.getString("not_merge");
                BigDecimal cn = row.getNumeric("cn");
                if(NumberUtils.greater(cn,BigDecimal.ONE) || "y".equals(notMerge)){
                    return true;
                }
                return false;
            });
            dsMnTable.remove(removeList);
            // The current order is checked only when it is still among the remaining rows. The
            // remaining rows are sorted by pbdate, and the last row has the latest date.
            boolean existMo = dsMnTable.stream().anyMatch(a -> StringUtils.equals(a.getString("mo_code"), bsMoRow.getString("mo_code")));
            if(!existMo) {
                return bsMtrlRow;
            }

            // When the current order is the latest one, it passes. For example, with A on day 1, B
            // on day 3 and the current order A, the last row is B, so the check goes on. It then
            // fails if the material does not use SKUs, and the message names B.
            DataRow row = dsMnTable.get(dsMnTable.size() - 1);
            if(StringUtils.equals(row.getString("mo_code"), bsMoRow.getString("mo_code"))) {
                return bsMtrlRow;
            }

            if("n".equals(bsMtrlRow.getString("is_use_sku"))){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1770",
                        dataRow.getString("mtrl_code"), row.getString("mo_code")));
            }
        }
        return bsMtrlRow;
    }

    /**
     * Builds the group query for checkMtrlCode. tmp_main collects, for every open order (is_over
     * 'n') in the same mo_grp that needs this material, its main_code and schedule pbdate. The
     * outer query then counts that order's requirement lines per main_code and sorts by pbdate.
     */
    private String getQueryDsMnSql(int strategyBsp0001){
        StringBuilder queryDsSql = new StringBuilder(strategyBsp0001);
        queryDsSql.append("with tmp_main as ( \n");
        queryDsSql.append("select a.mn_code,a.main_code,c.pbdate from bs_mn_mtrl a \n");
        queryDsSql.append("inner join bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n");
        queryDsSql.append("inner join bs_mo_sched c on b.org_code=c.org_code and b.mo_code=c.mo_code \n");
        queryDsSql.append("where b.org_code=:org_code and b.is_over='n' and b.mo_grp=:mo_grp \n");
        queryDsSql.append("and a.mtrl_code=:mtrl_code \n");

        // The quantity column follows the same strategy switch as checkMtrlCode: tn_qty for 0,
        // tn_qty_s otherwise.
        if(0 == strategyBsp0001){
            queryDsSql.append(" and tn_qty > 0 ");
        }else{
            queryDsSql.append(" and tn_qty_s > 0 ");
        }

        queryDsSql.append(" group by a.mn_code,a.main_code,c.pbdate ) \n");
        queryDsSql.append(" select a.mn_code mo_code,b.pbdate, \n");

        // Only strategy 0 counts lines into cn; otherwise each group row reports cn 1, so only
        // not_merge can remove it.
        if(0 == strategyBsp0001){
            queryDsSql.append(" count(1) cn,max(not_merge) not_merge \n");
        }else{
            queryDsSql.append(" 1 cn,max(not_merge) not_merge \n");
        }
        queryDsSql.append("from bs_mn_mtrl a \n");
        queryDsSql.append("inner join tmp_main b on a.mn_code=b.mn_code and a.main_code=b.main_code \n");

        // The outer filter always uses tn_qty, whatever the strategy.
        queryDsSql.append("where org_code=:org_code  and tn_qty> 0 \n");
        queryDsSql.append("group by a.mn_code,a.main_code,b.pbdate  order by b.pbdate \n");

        return queryDsSql.toString();
    }


    /**
     * Writes an ims log row of type "m" for the document. The update parameters, including their
     * old values, are the log data, and the remark is the localized button label.
     */
    private void insertImsLog(DataRow updateParams,String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams,"wms_aux_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Writes a bs document log for a status change. The event code is given by the caller, and the
     * body carries the organisation, the server time, the document code and doc_src_type 2.
     */
    private void insertBsDocLog(DataRow updateParams,String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "wms_aux_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        // The update parameters go under the wms_aux section, so the log holds both the new and
        // the old status values.
        bsLogDto.add("wms_aux").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }




}
