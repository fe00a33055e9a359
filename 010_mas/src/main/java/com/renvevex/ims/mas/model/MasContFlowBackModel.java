/*
 * Manages container flow documents of flow type 2 stored in mas_cont_flow, with detail, LPN and
 * unsubmit-log child models. The constructor sets up the list query, defaults and relation checks,
 * and the confirm, unSubmit and closeDoc operations hand off to the base class's internal methods.
 * The confirmRow, unSubmitRow and closeDocRow hooks each re-read the header through
 * checkFlowAuditStat, update its audit status and write an IMS log and a business document log.
 * flow_audit_stat moves from 1 to 2 on confirm, from 2 back to 1 on unsubmit, and from 2 to 3 on
 * close. beforeUpdateRow assigns a code to new headers and lets other header changes through only
 * at status 1.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 退场流程模型
 * */
@DataModel("mas/masContFlowBack")
public class MasContFlowBackModel extends MasterDataModel implements ConfirmOperation, UnSubmitOperation, CloseDocOperation {
    /** 默认验证类型 */
    private static final Long DEFAULT_MODEL_CHECK_TYPE = 9L;

    /**
     * Used to generate cont_flow_code for new headers and to write business document logs.
     */
    @Autowired
    private BsService bsService;



    public MasContFlowBackModel() {
        // The model code differs from the physical table set below, so this model reads and writes
        // mas_cont_flow under its own name.
        setModelCode("mas_cont_flow_back");

        setTableName("mas_cont_flow");

        // Only rows with flow_type 2 are listed. The trailing exists block keeps headers that have
        // a detail row for the given cont_md_code, and its $@ … # and $[ … ] markers are expanded
        // by the framework's SQL templating.
        setBaseSelectSql("select a.* \n" +
                ",b.sup_name ,b.sup_name_alias \n" +
                ",c.cust_name ,c.cust_name_alias \n" +
                ",d.dept_name \n" +
                ",e.store_name \n" +
                ",ims_org.org_name \n" +
                ",audit_user.user_name audit_name \n" +
                ",close_user.user_name close_name \n" +
                ",vi_created_name.created_name \n" +
                ",vi_updated_name.updated_name \n" +
                "from mas_cont_flow a \n" +
                "left join bs_sup b on a.sup_code = b.sup_code \n" +
                "left join bs_cust c on a.cust_code = c.cust_code \n" +
                "left join ims_dept d on a.org_code = d.org_code and a.dept_code = d.dept_code \n" +
                "left join bs_store e on a.org_code = e.org_code and a.store_code = e.store_code \n" +
                "left join ims_org on a.org_code = ims_org.org_code \n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n" +
                "left join ims_user audit_user on a.audit_by=audit_user.user_code \n" +
                "left join ims_user close_user on a.close_by=close_user.user_code \n" +
                "where a.flow_type = 2 \n" +
                "$@and exists ( \n" +
                "select 1 from mas_cont_flow_dt f where f.org_code = a.org_code and f.cont_flow_code = a.cont_flow_code \n" +
                "$[f.cont_md_code =cont_md_code] )# \n");

        // The column is marked for auto coding, but the real value is set in beforeUpdateRow from
        // bsService.createCode.
        setAutoCodeColumns("cont_flow_code");

        // New rows start at audit and flow status 1 with flow_type 2. Without flow_type 2 a new
        // row would fall outside the list query and be rejected by checkFlowAuditStat.
        setDefaultValueProvider( values -> {
            values.setInt("flow_audit_stat", 1);
            values.setInt("flow_stat", 1);
            values.setInt("flow_type", 2);
            values.setInt("third_type", 1);
        } );

        // Each relation rule checks that the code column points to an existing row in the named
        // table, using the default check type passed through CoreUtils.bitOr.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE)));
        this.addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup",
                CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE)));
        this.addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust",
                CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE)));
        this.addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept",
                CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE)));
        // Store uses the default type with bit 0x10000 added, so the value is 9 | 0x10000 =
        // 0x10009 (65545).
        this.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(Long.valueOf(DEFAULT_MODEL_CHECK_TYPE.longValue() | 0x10000L))));

        // 子模型
        SubDataModel masContFlowDtModel = new SubDataModel("mas_cont_flow_dt");

        // Detail rows are bound to the header by its cont_flow_code and org_code parameters.
        masContFlowDtModel.setBaseSelectSql(" select a.* \n" +
                ",b.cont_md_name ,b.cont_md_type ,b.cont_mg_type \n" +
                ",vi_created_name.created_name \n" +
                ",vi_updated_name.updated_name \n" +
                ",ims_org.org_name \n" +
                "from \n" +
                "mas_cont_flow_dt a \n" +
                "left join mas_cont_md b on a.org_code = b.org_code and a.cont_md_code = b.cont_md_code \n" +
                "left join ims_org on a.org_code = ims_org.org_code \n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n" +
                "where a.cont_flow_code=:cont_flow_code and a.org_code=:org_code");

        // The column array names the mas_cont_md fields that the detail query also joins in.
        masContFlowDtModel.addVerificationRule(new UpdateRelationVerificationRule("cont_md_code", "mas_cont_md",
                CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE), new String[] {"cont_md_name", "cont_md_type", "cont_mg_type"}));

        // qty must lie between 1 and DbConstants.INT_MAX_VALUE, so zero or negative quantities
        // fail. 34817L is the rule's flag value as given.
        masContFlowDtModel.addVerificationRule(new UpdateNumberVerificationRule("qty",
                34817L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE ));

        add(masContFlowDtModel);

        SubDataModel masContFlowLpnModel = new SubDataModel("mas_cont_flow_lpn");

        masContFlowLpnModel.setBaseSelectSql("select a.* \n" +
                ",b.cont_md_name ,b.cont_md_type ,b.cont_mg_type \n" +
                ",vi_created_name.created_name \n" +
                ",vi_updated_name.updated_name \n" +
                ",ims_org.org_name \n" +
                "from mas_cont_flow_lpn a \n" +
                "left join mas_cont_md b on a.org_code = b.org_code and a.cont_md_code = b.cont_md_code \n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n" +
                "left join ims_org on a.org_code = ims_org.org_code \n" +
                "where a.cont_flow_code=:cont_flow_code and a.org_code=:org_code ");

        add(masContFlowLpnModel);


        // Holds the unsubmit history that unSubmitRow writes, linked to the header through its
        // global_id.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");

        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_unapply_log \n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n" +
                "where bs_unapply_log.unapply_global_id =:global_id \n");

        // Newest entries come first, because unapplylog_inc is taken from a sequence.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");

        add(unapplyLogModel);
    }

    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    @Override
    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // A header can be confirmed only at audit status 1. The check also requires that the
        // record exists and has flow_type 2.
        DataRow masContFlowRow = checkFlowAuditStat(dataRow, 1);

        String codeMsg = checkHelper.getColumnNameAndValue(masContFlowRow, "cont_flow_code");

        String querySql = "select 1 from mas_cont_flow_dt where org_code=:org_code and cont_flow_code=:cont_flow_code ";
        // Confirming needs at least one detail row, otherwise the business assertion raises
        // mas.msg.1137.
        boolean detailNotEmpty = masterDaoHelper.hasData(querySql, masContFlowRow);

        BusinessAssertion.isTrue(detailNotEmpty, messageHelper.getAsFormat("mas.msg.1137",
                codeMsg, messageHelper.get("mas.msg.0509")));

        DataRow updateParams = DataRowImpl.create();

        updateParams.setObject("flow_audit_stat", 2);
        // With no user on the request, audit_by is stored as null.
        updateParams.setObject("audit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());

        // Copies the row's current values of these columns as old values. The two log helpers
        // later read org_code and cont_flow_code from these through getStringOrOld.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow, new String[] {"flow_audit_stat", "audit_by", "org_code", "cont_flow_code"});

        masterDaoHelper.updateTable("mas_cont_flow", updateParams);

        insertImsLog(updateParams,  "");

        // Confirm writes no remark to the IMS log because the empty string is skipped.
        insertBsDocLog(updateParams,  "EVT_BS00035");
    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // Unsubmit needs audit status 2 and flow_stat still 1, so a flow that has moved on cannot
        // be reopened.
        DataRow masContFlowRow = checkFlowAuditStat(dataRow, 2);

        checkHelper.checkStat(masContFlowRow, "cont_flow_code", "flow_stat", 1);

        DataRow updateParams = DataRowImpl.create();

        updateParams.setObject("flow_audit_stat", 1);
        // Resets the audit fields that confirmRow filled in.
        updateParams.setNull("audit_by", "audit_date");

        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow, new String[] {"flow_audit_stat", "audit_by", "org_code", "cont_flow_code"});

        masterDaoHelper.updateTable("mas_cont_flow", updateParams);

        DataRow insertUnapplyLog = DataRowImpl.create();

        // The sequence gives each log row a rising key, which the child model's descending order
        // uses.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        // The header's global_id is the key the unapply log child query filters on.
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id") );
        // The reason comes from the request parameters and is stored as given.
        insertUnapplyLog.setObject("unapply_info", params.getString("reason"));

        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);

        // Unlike confirm and close, unsubmit adds the localized button label as the log remark.
        insertImsLog(updateParams, messageHelper.get("common.ui.button.unsubmit"));

        insertBsDocLog(updateParams, "EVT_BS00031");
    }

    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // Close needs audit status 2 and flow_stat 2. Old values here come from the re-read
        // database row, not from the incoming row.
        DataRow masContFlowRow = checkFlowAuditStat(dataRow, 2);

        checkHelper.checkStat(masContFlowRow, "cont_flow_code", "flow_stat", 2);

        DataRow updateParams = DataRowImpl.create();

        updateParams.setObject("flow_audit_stat", 3);
        updateParams.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());

        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, masContFlowRow, new String[] {"org_code", "cont_flow_code", "flow_audit_stat", "close_by"});

        masterDaoHelper.updateTable("mas_cont_flow", updateParams);

        insertImsLog(updateParams, "");

        insertBsDocLog(updateParams, "EVT_BS00030");
    }



    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();

        // Only header events are handled; detail, LPN and log child rows pass through untouched.
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                DataRow createCodeParams = DataRowImpl.create();

                createCodeParams.setString("org_code", currentRow.getString("org_code"));
                createCodeParams.setString("dn_rule_code", "MAS_CONT_FLOW_CODE");

                // Codes come from the MAS_CONT_FLOW_CODE numbering rule within the row's
                // organization.
                currentRow.setString("cont_flow_code", bsService.createCode(createCodeParams));
            } else {
                // Any non-insert change to a header is allowed only while it is still at audit
                // status 1.
                checkFlowAuditStat(currentRow, 1);
            }

        }
    }

    @Override
    protected void afterImport(DataRow importParams, DataRow result) {
        // Runs only for the import step of a virtual import.
        if ("import".equals(importParams.getString("step")) && "y".equals(importParams.getString("virtual_import"))) {
            if ("mas_cont_flow_dt".equals(importParams.getString("model_code"))) {
                DataTable excelDataTable = result.getObject("result_data", DataTable.class) ;

                excelDataTable.forEach( row -> {
                    if (row.notExistsOrIsEmpty("_error_message_")) {
                        // Rows that passed validation start with the whole quantity open, e.g. qty
                        // 5 gives uncmp_qty 5. Rows with an error message are left as they are.
                        row.setNumeric("uncmp_qty", row.getNumeric("qty"));
                    }
                } );
            }

            // The result is rebuilt for every virtual import step, whichever child model was
            // imported.
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Loads the header by org_code and cont_flow_code, taken from new or old values. It returns
     * the row only when flow_type is 2 and flow_audit_stat matches one of the given statuses.
     */
    private DataRow checkFlowAuditStat(DataRow dataRow, int ... statValues) {
        DataRow checkFlowParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkFlowParams, dataRow, new String[] {"org_code", "cont_flow_code"});

        // 1L is passed to checkData as its check flag, and the loaded header is used for the
        // status checks below.
        DataRow flowRow = checkHelper.checkData("mas_cont_flow", checkFlowParams, 1L);

        checkHelper.checkStat(flowRow, "cont_flow_code", "flow_type", 2);
        checkHelper.checkStat(flowRow, "cont_flow_code", "flow_audit_stat", statValues);

        return flowRow;
    }

    private void insertImsLog(DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();

        // log_data carries the whole update row, and doc_code falls back to the old value when
        // cont_flow_code was not set directly.
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "cont_flow_code"));

        // Blank remarks are not written, so the empty string passed by confirm and close leaves
        // remark unset.
        if (StringUtils.isNotBlank(remark)) {
            logParams.setObject("remark", remark);
        }

        masterDaoHelper.insertImsLog(logParams);
    }

    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();

        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "cont_flow_code"));
        // Every event this model writes is tagged with doc_src_type 2.
        bsLogDto.getBody().setInt("doc_src_type", 2);

        // The update row is attached under the mas_cont_flow table name as the log's detail.
        bsLogDto.add("mas_cont_flow").addAll(updateParams);

        bsService.insertBsDocLog(bsLogDto);
    }
}
