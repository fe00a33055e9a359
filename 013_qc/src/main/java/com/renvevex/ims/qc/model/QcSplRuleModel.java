/*
 * Maintains qc_spl_rule rows, read with org name, user names and spl_sch_name from qc_spl_sch
 * matched on both scheme code and org. Besides the configured relation and number rules, inserts
 * and updates through this model check spl_lt_qty1, and spl_lt_qty2 when nonzero, with zero and
 * spl_lt_qty as limits. On update, any of the three quantities not sent is taken from its old
 * value, so changing spl_lt_qty alone still re-checks the stored ones.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Objects;

@DataModel("qc/qcSplRule")
public class QcSplRuleModel extends MasterDataModel {

    public QcSplRuleModel() {
        setModelCode("qc_spl_rule");
        setBaseSelectSql("select qc_spl_rule.*,\n" +
                "qc_spl_sch.spl_sch_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "qc_spl_rule left join ims_org on qc_spl_rule.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_spl_rule.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_spl_rule.updated_by=vi_updated_name.user_code\n" +
                "left join qc_spl_sch on qc_spl_rule.spl_sch_code = qc_spl_sch.spl_sch_code and qc_spl_rule.org_code = qc_spl_sch.org_code\n");
        // spl_lt_qty starts explicitly null instead of with a number, unlike the other defaults.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("qcproc_type", 0);
            values.setInt("qcrule_type", 1);
            values.setInt("qc_stat1", 2);
            values.setInt("qc_stat2", 2);
            values.setNull("spl_lt_qty");
        });
        setUpdateWhereColumns(new String[]{"spl_lt_qty", "spl_lt_qty1", "spl_lt_qty2"});
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        // spl_lt_qty gets BigDecimal.ONE and DbConstants.INT_MAX_VALUE as bounds, and its value
        // then serves as the upper limit passed for spl_lt_qty1 and spl_lt_qty2 in
        // beforeUpdateRow.
        addVerificationRule(new UpdateNumberVerificationRule("spl_lt_qty", 34816L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        if (event.getModel() == this) {
            DataRow dataRow = event.getCurrentRow();
            if (Objects.equals("insert", event.getUpdateType())) {
                // On insert, each of the seven fields goes through checkDataRow with the same flag
                // value before the limit checks run.
                checkHelper.checkDataRow(dataRow, "qcproc_type", 3L);
                checkHelper.checkDataRow(dataRow, "qcrule_type", 3L);
                checkHelper.checkDataRow(dataRow, "spl_lt_qty", 3L);
                checkHelper.checkDataRow(dataRow, "qc_stat1", 3L);
                checkHelper.checkDataRow(dataRow, "spl_lt_qty1", 3L);
                checkHelper.checkDataRow(dataRow, "qc_stat2", 3L);
                checkHelper.checkDataRow(dataRow, "spl_lt_qty2", 3L);
                // With spl_lt_qty 100, spl_lt_qty1 is checked with limits 0 and 100. spl_lt_qty2
                // is checked the same way only when it is not 0, so a 0 is accepted without a
                // range check.
                checkHelper.checkNumberDataRow(dataRow, "spl_lt_qty1", 2048L, BigDecimal.ZERO, dataRow.getNumeric("spl_lt_qty"));
                if (NumberUtils.notEqual(dataRow.getNumeric("spl_lt_qty2"), BigDecimal.ZERO)) {
                    checkHelper.checkNumberDataRow(dataRow, "spl_lt_qty2", 2048L, BigDecimal.ZERO, dataRow.getNumeric("spl_lt_qty"));
                }
            } else if (Objects.equals("update", event.getUpdateType())) {
                // The cap is the sent spl_lt_qty or the stored one, so both quantities are checked
                // against the cap in force after this update.
                BigDecimal splLtQty = DataRowUtils.getNumericOrOld(dataRow, "spl_lt_qty");
                if (dataRow.existsAndNotEmpty("spl_lt_qty1")) {
                    checkHelper.checkNumberDataRow(dataRow, "spl_lt_qty1", 2048L, BigDecimal.ZERO, splLtQty);
                } else {
                    // When spl_lt_qty1 is not sent, its old_ value is checked instead, so lowering
                    // spl_lt_qty below the stored spl_lt_qty1 is caught.
                    checkHelper.checkNumberDataRow(dataRow, "old_spl_lt_qty1", 2048L, BigDecimal.ZERO, splLtQty);
                }
                // spl_lt_qty2, or the stored one when it was not sent, is checked only when nonzero.
                if (dataRow.existsAndNotEmpty("spl_lt_qty2")) {
                    if (NumberUtils.notEqual(dataRow.getNumeric("spl_lt_qty2"), BigDecimal.ZERO)) {
                        checkHelper.checkNumberDataRow(dataRow, "spl_lt_qty2", 2048L, BigDecimal.ZERO, splLtQty);
                    }
                } else if (dataRow.exists("old_spl_lt_qty2") && NumberUtils.notEqual(dataRow.getNumeric("old_spl_lt_qty2"), BigDecimal.ZERO)) {
                    checkHelper.checkNumberDataRow(dataRow, "old_spl_lt_qty2", 2048L, BigDecimal.ZERO, splLtQty);
                }
            }
        }
    }
}
