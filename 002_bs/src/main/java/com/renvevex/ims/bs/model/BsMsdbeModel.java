/*
 * Registers a master-data model for bs_msd_be rows, which tie an organisation to a bs_msd_si code
 * and a bs_msd_lv code, with numeric fields msd_be_tm and msd_bx_te. The select query joins the si
 * and lv names on both org_code and code. For events raised on this model, beforeUpdateRow runs
 * the parent hook, gives each inserted row a fresh msd_be_id, and then calls checkUkBsMsdbe. That
 * check rejects the change when another row already holds the same org_code, msd_si_code,
 * msd_lv_code and msd_bx_te.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;

@DataModel("bs/bsMsdbe")
public class BsMsdbeModel extends MasterDataModel {
    public BsMsdbeModel() {
        this.setModelCode("bs_msd_be");
        this.setBaseSelectSql("select bs_msd_be.*,\n" +
                "ims_org.org_name,\n" +
                "bs_msd_si.msd_si_name,\n" +
                "bs_msd_lv.msd_lv_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "bs_msd_be left join ims_org on bs_msd_be.org_code = ims_org.org_code\n" +
                "left join bs_msd_si on  bs_msd_be.org_code=bs_msd_si.org_code and bs_msd_be.msd_si_code=bs_msd_si.msd_si_code\n" +
                "left join bs_msd_lv on bs_msd_be.org_code=bs_msd_lv.org_code and bs_msd_be.msd_lv_code=bs_msd_lv.msd_lv_code\n" +
                "left join vi_created_name on bs_msd_be.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_msd_be.updated_by=vi_updated_name.user_code\n");
        this.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
        });
        this.setUpdateWhereColumns(new String[]{"org_code", "msd_si_code", "msd_lv_code", "msd_bx_te"});
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(new Object[]{9L})));
        this.addVerificationRule(new UpdateRelationVerificationRule("msd_si_code", "bs_msd_si",
                CoreUtils.bitOr(new Object[]{9L})));
        this.addVerificationRule(new UpdateRelationVerificationRule("msd_lv_code", "bs_msd_lv",
                CoreUtils.bitOr(new Object[]{9L})));
        this.addVerificationRule(new UpdateNumberVerificationRule("msd_be_tm", 65536L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("msd_bx_te", 2048L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        DataRow currentRow = event.getCurrentRow();
        // Events whose model is not this instance skip both the id assignment and the uniqueness
        // check.
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                // The id is set before the uniqueness check, so the check's msd_be_id exclusion
                // holds a real value that matches no existing row, and every stored row counts as
                // a possible duplicate.
                currentRow.setString("msd_be_id", this.uuidHelper.next());
            }
            this.checkUkBsMsdbe(currentRow);
        }
    }

    private void checkUkBsMsdbe(DataRow currentRow) {
        String[] columnCodeArr = new String[]{"org_code", "msd_si_code", "msd_lv_code", "msd_bx_te"};
        // If none of the four key columns is in the row, for example an update that only changes
        // msd_be_tm, the combination cannot change and the query is skipped.
        boolean existUpdate = currentRow.keySet().stream().anyMatch(columnCode -> Arrays.asList(columnCodeArr).contains(columnCode));
        if (!existUpdate) {
            return;
        }
        String querySql = "select 1 from bs_msd_be \n" +
                "where org_code =:org_code \n" +
                "and msd_si_code =:msd_si_code \n" +
                "and msd_lv_code =:msd_lv_code \n" +
                "and msd_bx_te =:msd_bx_te \n" +
                "and msd_be_id <>:msd_be_id";
        DataRow queryParams = new DataRowImpl();
        // Each key column comes from the row when present, otherwise from the stored old value. An
        // update touching only msd_bx_te is therefore checked against the unchanged org_code,
        // msd_si_code and msd_lv_code.
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, currentRow, columnCodeArr);
        // On update, excluding the row's own id keeps the row from counting as a duplicate of
        // itself.
        queryParams.setString("msd_be_id", DataRowUtils.getStringOrOld(currentRow, "msd_be_id"));
        boolean hasData = this.masterDaoHelper.hasData(querySql, queryParams);
        // A matching row raises a business assertion whose message is built from the four queried
        // values.
        BusinessAssertion.isFalse(hasData, this.checkHelper.getColumnExistsMsg(queryParams, columnCodeArr));
    }
}
