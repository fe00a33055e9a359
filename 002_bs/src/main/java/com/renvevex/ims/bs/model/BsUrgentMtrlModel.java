/*
 * Maintains bs_urgent_mtrl rows, read with material, material type, organization and user names.
 * On insert, a row must be unique by org_code, mtrl_code and po_code before it receives an
 * urgent_code from BsService's URGENT_CODE rule. On update, the same uniqueness check runs after
 * missing key fields are filled from the stored record. validateUnique builds the duplicate query
 * and throws a message naming the clashing columns.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("bs/bsUrgentMtrl")
public class BsUrgentMtrlModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    public BsUrgentMtrlModel() {

        setModelCode("bs_urgent_mtrl");
        // The material type join goes through bs_mtrl, so mtype_name is empty whenever the
        // material itself is not found.
        setBaseSelectSql(" select bs_urgent_mtrl.*, \n" +
                "ims_org.org_name, \n" +
                "bs_mtrl.mtrl_spcl, bs_mtrl.mtype_code, bs_mtrl_type.mtype_name, \n" +
                "bs_mtrl.is_msd, bs_mtrl.is_led, bs_mtrl.mtrl_ptype, \n" +
                "bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                " from bs_urgent_mtrl \n" +
                " left join bs_mtrl on bs_mtrl.org_code = bs_urgent_mtrl.org_code and bs_mtrl.mtrl_code = bs_urgent_mtrl.mtrl_code \n" +
                " left join bs_mtrl_type on bs_mtrl_type.org_code = bs_mtrl.org_code and bs_mtrl_type.mtype_code = bs_mtrl.mtype_code \n" +
                " left join ims_org on ims_org.org_code = bs_urgent_mtrl.org_code \n" +
                " left join vi_created_name on vi_created_name.user_code = bs_urgent_mtrl.created_by \n" +
                " left join vi_updated_name on vi_updated_name.user_code = bs_urgent_mtrl.updated_by \n");

        setAutoCodeColumns(new String[]{"urgent_code"});
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(new Object[]{9L})));
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // The parent hook always runs first; the checks below apply only to events raised for this
        // model.
        super.beforeUpdateRow(event);
        if (event.getModel() != this) {
            return;
        }

        DataRow dataRow = event.getCurrentRow();
        if ("insert".equals(event.getUpdateType())) {
            // 校验唯一
            this.validateUnique(dataRow);

            // 系统自动设定急料编号
            DataRow params = new DataRowImpl();
            params.setString("dn_rule_code", "URGENT_CODE");
            // This runs after the uniqueness check and replaces any urgent_code the caller sent.
            event.getCurrentRow().setString("urgent_code", this.bsService.createCode(params));
        }
        // The duplicate check runs on update only when org_code, mtrl_code or po_code is present
        // in the row. Absent org_code, mtrl_code and po_code are filled from the stored record found
        // through old_urgent_code. If no stored record is found, no check runs.
        if ("update".equals(event.getUpdateType())
                && (dataRow.exists("org_code") || dataRow.exists("mtrl_code") || dataRow.exists("po_code"))) {
            // The stored key fields are looked up by the row's old_urgent_code.
            String selectSql = " select org_code, mtrl_code, po_code from bs_urgent_mtrl where urgent_code = :old_urgent_code";
            DataRow oldDataRow = masterDaoHelper.selectOne(selectSql, dataRow);
            if (oldDataRow != null) {
                if (dataRow.notExists("org_code")) {
                    dataRow.setString("org_code", oldDataRow.getString("org_code"));
                }
                if (dataRow.notExists("mtrl_code")) {
                    dataRow.setString("mtrl_code", oldDataRow.getString("mtrl_code"));
                }
                if (dataRow.notExists("po_code")) {
                    dataRow.setString("po_code", oldDataRow.getString("po_code"));
                }
                this.validateUnique(dataRow);
            }
        }
    }

    /**
     * Throws when another row has the same org_code, mtrl_code and po_code. A missing or null
     * po_code matches only rows with a null po_code, so one material can appear once without a PO
     * and once for each distinct PO.
     */
    private void validateUnique(
            DataRow dataRow) {
        String message = "";

        String selectSql = " select org_code, mtrl_code, po_code from bs_urgent_mtrl where org_code = :org_code and mtrl_code = :mtrl_code ";
        if(dataRow.notExistsOrIsNull("po_code")) {
            selectSql += "and po_code is null ";
        } else {
            selectSql += "and po_code = :po_code ";
        }
        // Excluding the record named by old_urgent_code stops an update that keeps its key from
        // matching itself.
        if (dataRow.existsAndNotNull("old_urgent_code")) {
            selectSql += "and urgent_code <> :old_urgent_code ";
        }
        DataRow existDataRow = masterDaoHelper.selectOne(selectSql, dataRow);
        if (existDataRow != null) {

            // The message lists the columns of the match found: with org A, material M and no PO
            // it names only org_code and mtrl_code, and with a PO it adds po_code.
            if (existDataRow.existsAndIsNull("po_code")) {
                message = messageHelper.getAsFormat("common.record.multi.column.exists",
                        new Object[]{checkHelper.getColumnNameAndValue(existDataRow, new String[]{"org_code", "mtrl_code"})});
            }
            if (existDataRow.existsAndNotNull("po_code")) {
                message = messageHelper.getAsFormat("common.record.multi.column.exists",
                        new Object[]{checkHelper.getColumnNameAndValue(existDataRow, new String[]{"org_code", "mtrl_code", "po_code"})});
            }

            throw new BusinessException(message);
        }
    }
}
