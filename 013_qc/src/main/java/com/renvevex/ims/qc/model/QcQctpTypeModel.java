/*
 * Maintains qc_qctp_type rows per org, together with two child lists, qc_user_pw_qctp and
 * qc_user_pw_mrb, each read for the master row's org_code and qctp_code. Before a master row is
 * inserted or updated, missing fields are filled from stored values. qctp_spcl and qcorder are
 * then checked against each other and against the org's other types. At most one type per org may
 * have qctp_spcl 1 and at most one may have qctp_spcl 2, and a positive qcorder may not repeat. A
 * delete is refused while any qc_mtrl_prj_mas row of the org lists the code in its comma-separated
 * qctp_codes.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

@DataModel("qc/qcQctpType")
public class QcQctpTypeModel extends MasterDataModel {

    public QcQctpTypeModel() {
        setModelCode("qc_qctp_type");
        setBaseSelectSql("select qc_qctp_type.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_qctp_type\n" +
                "left join ims_org on qc_qctp_type.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_qctp_type.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_qctp_type.updated_by=vi_updated_name.user_code\n");
        // qctp_spcl 3 with qcorder 1 meets the rule that a qctp_spcl other than 1 needs a positive
        // qcorder, though qcorder 1 must still be free within the org.
        setDefaultValueProvider(values -> {
            values.setInt("qctp_spcl", 3);
            values.setLong("qcorder", 1L);
            values.setNumeric("scrap_num", BigDecimal.ZERO);
        });
        setUpdateWhereColumns(new String[]{"qctp_spcl", "qcorder"});
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 4096L));
        addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 4096L));
        // Deletes are also checked for references from bs_wp_qctp; references inside
        // qc_mtrl_prj_mas.qctp_codes are handled separately in beforeUpdateRow by splitting that
        // column.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_wp_qctp"));

        // The child query binds :org_code and :qctp_code, so it lists the user rows of one master
        // type. user_code is matched to ims_user within the same org to fetch user_name, which the
        // user_code rule also names.
        SubDataModel qcUserPwQctpModel = new SubDataModel("qc_user_pw_qctp");
        qcUserPwQctpModel.setBaseSelectSql("select qc_user_pw_qctp.*,\n" +
                "ims_org.org_name,ims_user.user_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_user_pw_qctp\n" +
                "left join ims_org on qc_user_pw_qctp.org_code = ims_org.org_code\n" +
                "left join ims_user on qc_user_pw_qctp.user_code = ims_user.user_code and qc_user_pw_qctp.org_code = ims_user.org_code\n" +
                "left join vi_created_name on qc_user_pw_qctp.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_user_pw_qctp.updated_by=vi_updated_name.user_code\n" +
                "where qc_user_pw_qctp.org_code = :org_code and qc_user_pw_qctp.qctp_code=:qctp_code ");
        qcUserPwQctpModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        qcUserPwQctpModel.addVerificationRule(new UpdateRelationVerificationRule("qctp_code", "qc_qctp_type", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        qcUserPwQctpModel.addVerificationRule(new UpdateRelationVerificationRule("user_code", "ims_user", CoreUtils.bitOr(new Object[]{Long.valueOf(521L)}), new String[]{"user_name"}));
        add(qcUserPwQctpModel);

        // Built the same way as the list above, but over qc_user_pw_mrb.
        SubDataModel qcUserPwMrbModel = new SubDataModel("qc_user_pw_mrb");
        qcUserPwMrbModel.setBaseSelectSql("select qc_user_pw_mrb.*,\n" +
                "ims_org.org_name,ims_user.user_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_user_pw_mrb\n" +
                "left join ims_org on qc_user_pw_mrb.org_code = ims_org.org_code\n" +
                "left join ims_user on qc_user_pw_mrb.user_code = ims_user.user_code and qc_user_pw_mrb.org_code = ims_user.org_code\n" +
                "left join vi_created_name on qc_user_pw_mrb.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_user_pw_mrb.updated_by=vi_updated_name.user_code\n" +
                "where qc_user_pw_mrb.org_code = :org_code and qc_user_pw_mrb.qctp_code=:qctp_code ");
        qcUserPwMrbModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        qcUserPwMrbModel.addVerificationRule(new UpdateRelationVerificationRule("qctp_code", "qc_qctp_type", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        qcUserPwMrbModel.addVerificationRule(new UpdateRelationVerificationRule("user_code", "ims_user", CoreUtils.bitOr(new Object[]{Long.valueOf(521L)}), new String[]{"user_name"}));
        add(qcUserPwMrbModel);
    }

    /**
     * Does not call super, and acts only when the event's model is this master, so edits to the
     * two child lists skip these checks.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isInsert = "insert".equals(event.getUpdateType());
        if (event.getModel() == this) {
            if (isUpdate || isInsert) {
                // On updates, values that were not sent come from the stored row, so the checks
                // see the full row even when one field changed. org_code and qctp_code are written
                // back here so the SQL parameters below resolve.
                String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                String qctpCode = DataRowUtils.getStringOrOld(currentRow, "qctp_code");
                int qcTpSpcl = DataRowUtils.getIntOrOld(currentRow, "qctp_spcl");
                long qcOrder = DataRowUtils.getLongOrOld(currentRow, "qcorder");
                currentRow.setString("org_code", orgCode);
                currentRow.setString("qctp_code", qctpCode);
                if (!currentRow.existsAndNotEmpty("qctp_spcl")) {
                    currentRow.setInt("qctp_spcl", qcTpSpcl);
                }
                if (!currentRow.existsAndNotEmpty("qcorder")) {
                    currentRow.setLong("qcorder", qcOrder);
                }
                // qctp_spcl 1 requires qcorder exactly 0, and any other value requires qcorder
                // above 0. For example, qctp_spcl 3 with qcorder 0 raises qc.msg.0504, and
                // qctp_spcl 1 with qcorder 2 raises qc.msg.0509.
                if (currentRow.existsAndNotEmpty("qctp_spcl")) {
                    if (currentRow.getInt("qctp_spcl") != 1) {
                        if (currentRow.getLong("qcorder") <= 0) {
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0504", new Object[]{columnMapHelper.getColumnValueName("qctp_spcl", currentRow.getInt("qctp_spcl"))}));
                        }
                    } else {
                        if (currentRow.getLong("qcorder") != 0) {
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0509", new Object[]{columnMapHelper.getColumnValueName("qctp_spcl", currentRow.getInt("qctp_spcl"))}));
                        }
                    }
                    // Values 2 and 1 are each unique within an org. Another row of the same org
                    // with that value and a different qctp_code raises qc.msg.0508, and excluding
                    // the row's own code lets it be saved again.
                    if (currentRow.getInt("qctp_spcl") == 2) {
                        String queryMnLpnSql = " select 1 \n" +
                                "from qc_qctp_type a where a.org_code =:org_code and a.qctp_spcl=2 and a.qctp_code<>:qctp_code\n";
                        if (masterDaoHelper.hasData(queryMnLpnSql, currentRow)) {
                            String str1 = columnMapHelper.getColumnValueName("qctp_spcl", 2);
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0508", new Object[]{str1, currentRow.getString("org_code")}));
                        }
                    }
                    if (currentRow.getInt("qctp_spcl") == 1) {
                        String queryMnLpnSql = " select 1 \n" +
                                "from qc_qctp_type a where a.org_code =:org_code and a.qctp_spcl=1 and a.qctp_code<>:qctp_code\n";
                        if (masterDaoHelper.hasData(queryMnLpnSql, currentRow)) {
                            String str1 = columnMapHelper.getColumnValueName("qctp_spcl", 1);
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0508", new Object[]{str1, currentRow.getString("org_code")}));
                        }
                    }
                }
                // A positive qcorder may not be used by another type of the same org. If T1 has
                // qcorder 3, saving T2 with qcorder 3 finds T1 and raises qc.msg.0505 naming 3 and
                // T1. A qcorder of 0, as with qctp_spcl 1, skips this check.
                if ((currentRow.existsAndNotEmpty("qcorder"))
                        && (currentRow.getLong("qcorder") > 0)) {
                    String queryMnLpnSql = " select * \n" +
                            "from qc_qctp_type a where a.org_code =:org_code and a.qcorder=:qcorder and a.qctp_code<>:qctp_code\n";

                    DataRow qctpRow = masterDaoHelper.selectOne(queryMnLpnSql, currentRow);
                    if (qctpRow != null) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0505", new Object[]{qctpRow.getString("qcorder"), qctpRow.getString("qctp_code")}));
                    }
                }

            }
            // Only org_code is written back because the query binds only :org_code, and qctp_code
            // is compared in Java.
            if (isDelete) {
                String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                String qctpCode = DataRowUtils.getStringOrOld(currentRow, "qctp_code");
                currentRow.setString("org_code", orgCode);

                String prjUsedSql = " select distinct qctp_codes from qc_mtrl_prj_mas where org_code =:org_code\n";
                DataTable table = masterDaoHelper.select(prjUsedSql, currentRow);
                // Each qctp_codes value is split on commas and each piece is compared with equals.
                // With 'A1,A12', deleting A12 is blocked but deleting A is not. Any match aborts
                // with a SystemException that names qc_mtrl_prj_mas.
                for (int j = 0; j < table.size(); j++) {
                    DataRow row1 = table.get(j);
                    String codes = row1.getString("qctp_codes");
                    String[] codeList = codes.split(",");
                    for (String s : codeList) {
                        if (s.equals(qctpCode)) {
                            throw new SystemException(messageHelper.getAsFormat("common.delete.reference.error", new Object[]{messageHelper.getColumn("qctp_code"), qctpCode, messageHelper.get("model_name_key.qc_mtrl_prj_mas")}));
                        }
                    }
                }
            }

        }
    }
}
