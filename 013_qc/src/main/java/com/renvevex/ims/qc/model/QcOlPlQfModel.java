/*
 * Serves the qc_ol_pl_qf table as a master data model: it lists rows joined with their plan
 * header, detail, class, account, document and user names, guards updates and confirms rows. A
 * confirm reloads the row by ol_pl_qf_code. It refuses the row if it is already audited or if
 * ol_qf_reason or ol_qf_imp_method is empty, and otherwise stamps is_audit, audit_user and
 * audit_date. It then looks for unaudited rows left under the same org_code and ol_pl_code, and if
 * there are none the parent qc_ol_pl row gets ol_pl_stat 4.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@DataModel("qc/qcOlPlQf")
public class QcOlPlQfModel extends MasterDataModel implements ConfirmOperation {
    public QcOlPlQfModel() {
        setModelCode("qc_ol_pl_qf");
        // All joins are left joins, so a qf row is listed even when a header, detail or lookup row
        // is missing. pl is reached through the header hd, cls through the detail dt, and acc
        // through cls. The three user views turn audit_user, created_by and updated_by into names,
        // and the audit one is aliased as audit_user_name.
        setBaseSelectSql("select qf.*, \n" +
                "org.org_name , \n" +
                "acc.ng_acc_code ,acc.ng_acc_name , \n" +
                "pl.pl_code ,pl.pl_name, \n" +
                "cls.ol_cls_code, cls.ol_cls_name, \n" +
                "doc.ol_doc_content, \n" +
                "vaun.created_name audit_user_name, \n" +
                "vcn.created_name, \n" +
                "vun.updated_name \n" +
                "from qc_ol_pl_qf qf \n" +
                "left join ims_org org on org.org_code = qf.org_code \n" +
                "left join qc_ol_pl hd on hd.org_code =qf.org_code and hd.ol_pl_code = qf.ol_pl_code \n" +
                "left join qc_ol_pl_dt dt on dt.org_code=qf.org_code and dt.ol_pl_code=qf.ol_pl_code and dt.ol_doc_code =qf.ol_doc_code \n" +
                "left join bs_pl pl on pl.org_code =hd.org_code and  pl.pl_code =hd.pl_code \n" +
                "left join qc_ol_cls cls on cls.org_code =dt.org_code and  cls.ol_cls_code =dt.ol_cls_code \n" +
                "left join bs_ng_acc acc on cls.org_code =acc.org_code and cls.ng_acc_code =acc.ng_acc_code \n" +
                "left join qc_ol_doc doc on doc.org_code =dt.org_code and  doc.ol_doc_code =qf.ol_doc_code \n" +
                "left join vi_created_name vaun  on vaun.user_code=qf.audit_user \n" +
                "left join vi_created_name vcn on vcn.user_code =qf.created_by \n" +
                "left join vi_updated_name vun on vun.user_code =qf.updated_by \n");
        // New rows start with is_audit n, which is the state confirmRow requires and the state
        // checkAndUpdateQcOlPlStat counts as still open.
        setDefaultValueProvider(values -> {
            values.setString("ol_is_uplevel", "n");
            values.setString("is_audit", "n");

        });
        // Relation rules tie org_code, ol_pl_code and ol_doc_code to ims_org, qc_ol_pl and
        // qc_ol_doc, with flag value 9 for two of them and 1 for ol_pl_code.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("ol_pl_code", "qc_ol_pl", CoreUtils.bitOr(new Object[]{Long.valueOf(1L)})));
        addVerificationRule(new UpdateRelationVerificationRule("ol_doc_code", "qc_ol_doc", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        setUpdateWhereColumns(new String[]{"org_code", "ol_pl_code", "ol_doc_code"});
    }

    /**
     * Hands the request params to the base class's internalConfirm; this model's own confirm rules
     * are in the confirmRow override.
     */
    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        super.confirmRow(params, dataRow);
        // The code is taken from the sent value or, failing that, the old value, and the stored
        // row is then reloaded so the checks below read database state, not client input.
        String olPlQfCode = DataRowUtils.getStringOrOld(dataRow, "ol_pl_qf_code");
        DataRow p = DataRowImpl.create();
        p.setObject("ol_pl_qf_code", olPlQfCode);
        DataRow olPlQfRow = checkHelper.checkData("qc_ol_pl_qf", p, 5L);
        String orgCode = olPlQfRow.getString("org_code");
        String olPlCode = olPlQfRow.getString("ol_pl_code");
        String isAudit = olPlQfRow.getString("is_audit");
        String olQfReason = olPlQfRow.getString("ol_qf_reason");
        String olQfImpMethod = olPlQfRow.getString("ol_qf_imp_method");
        // An audited row cannot be confirmed again; the comparison ignores case, so Y counts too.
        if (StringUtils.equalsIgnoreCase(isAudit, "y")) {
            String msg = messageHelper.getAsFormat("qc.msg.0307", new Object[]{olPlQfRow.getString("ol_pl_code")});
            throw new BusinessException(msg);
        }
        // Both ol_qf_reason and ol_qf_imp_method must be non-empty, and each failure uses
        // qc.msg.0308 with the plan code and a localized column name.
        if (StringUtils.isEmpty(olQfReason)) {
            String olQfReasonName = messageHelper.getColumn("ol_qf_reason");
            String msg = messageHelper.getAsFormat("qc.msg.0308", new Object[]{olPlCode, olQfReasonName});
            throw new BusinessException(msg);
        }
        if (StringUtils.isEmpty(olQfImpMethod)) {
            String olQfImplMethod = messageHelper.getColumn("ol_qf_impl_method");
            String msg = messageHelper.getAsFormat("qc.msg.0308", new Object[]{olPlCode, olQfImplMethod});
            throw new BusinessException(msg);
        }
        // The update row carries the new audit values plus old_ copies of the key and of the
        // previous audit fields, all handed to updateTable together.
        DataRow updateP = DataRowImpl.create();
        updateP.setObject("is_audit", "y");
        updateP.setObject("audit_user", requestHelper.getUser().getUserCode());
        updateP.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateP.setObject("old_ol_pl_qf_code", olPlQfRow.getObject("ol_pl_qf_code"));
        updateP.setObject("old_is_audit", olPlQfRow.getObject("is_audit"));
        updateP.setObject("old_audit_user", olPlQfRow.getObject("audit_user"));
        updateP.setObject("old_audit_date", olPlQfRow.getObject("audit_date"));
        masterDaoHelper.updateTable("qc_ol_pl_qf", updateP);
        // Runs after the update above, so the row just confirmed no longer counts as unaudited.
        checkAndUpdateQcOlPlStat(orgCode,olPlCode);
    }

    /**
     * Acts only on updates made through this model. It overwrites ol_pl_qf_code, org_code and
     * ol_pl_code with their old values, so a request cannot move the row. It then loads the stored
     * row and passes it to checkStat with is_audit and the value n.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        boolean isUpdateType = Objects.equals("update", event.getUpdateType());
        if (event.getModel() == this && isUpdateType) {
            DataRow currentRow = event.getCurrentRow();
            currentRow.setString("ol_pl_qf_code", DataRowUtils.getStringOld(currentRow, "ol_pl_qf_code"));
            currentRow.setString("org_code", DataRowUtils.getStringOld(currentRow, "org_code"));
            currentRow.setString("ol_pl_code", DataRowUtils.getStringOld(currentRow, "ol_pl_code"));
            DataRow tmp = checkHelper.checkData("qc_ol_pl_qf", event.getCurrentRow(), 1L);
            checkHelper.checkStat(tmp, "ol_doc_code", "is_audit", "n");
        }
    }

    /**
     * Finds rows of the same org and plan still marked is_audit 'n'. For example, if a plan has
     * three rows, confirming the first or second leaves open rows and changes nothing. Confirming
     * the last one leaves the query empty, so the plan is updated.
     */
    private void checkAndUpdateQcOlPlStat(String orgCode, String olPlCode){
        String sql = "select ol_pl_qf_code, org_code, ol_pl_code \n" +
                " from qc_ol_pl_qf \n" +
                " where org_code=:org_code \n" +
                " and ol_pl_code=:ol_pl_code \n" +
                " and is_audit='n' ";
        DataRow dataRowParam = DataRowImpl.create();
        dataRowParam.setString("org_code", orgCode);
        dataRowParam.setString("ol_pl_code", olPlCode);
        DataTable tmpTable = masterDaoHelper.select(sql, dataRowParam);
        if (tmpTable.isEmpty()) {
                updateQcOlPlStatToClose(orgCode, olPlCode);
        }
    }

    /**
     * Loads the qc_ol_pl row by org and plan code and writes ol_pl_stat 4, with the stored status
     * and keys passed alongside as old_ values.
     */
    private void updateQcOlPlStatToClose(String orgCode, String olPlCode){
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("ol_pl_code", olPlCode);
        DataRow qcOlPlRow = checkHelper.checkData("qc_ol_pl", p, 5L);
        DataRow updateP = DataRowImpl.create();
        updateP.setObject("ol_pl_stat", 4);
        updateP.setObject("old_ol_pl_stat", qcOlPlRow.getObject("ol_pl_stat"));
        updateP.setObject("old_org_code", qcOlPlRow.getObject("org_code"));
        updateP.setObject("old_ol_pl_code", qcOlPlRow.getObject("ol_pl_code"));
        masterDaoHelper.updateTable("qc_ol_pl", updateP);
    }
}
