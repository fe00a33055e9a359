/*
 * Registers a master-data model for bs_msd_lv rows, read with their organisation name and creator
 * and updater names through left joins. The constructor sets up the query, update key columns,
 * defaults and verification rules. Before each insert or update, beforeUpdateRow runs the parent
 * hook first and then derives msd_ex_rtm from msd_ex_tm and msd_ex_unit. Unit 2 multiplies
 * msd_ex_tm by 8760 and drops the fraction; any other unit copies msd_ex_tm unchanged.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

@DataModel("bs/bsMsdLv")
public class BsMsdLvModel extends MasterDataModel {
    public BsMsdLvModel() {
        this.setModelCode("bs_msd_lv");
        this.setBaseSelectSql("select bs_msd_lv.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "bs_msd_lv left join ims_org on bs_msd_lv.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_msd_lv.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_msd_lv.updated_by=vi_updated_name.user_code\n");
        this.setUpdateWhereColumns(new String[]{"msd_ex_unit", "msd_ex_tm"});
        // New rows start valid and with unit 1, which is the branch of beforeUpdateRow that copies
        // msd_ex_tm straight into msd_ex_rtm rather than multiplying it.
        this.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("msd_ex_unit", 1);
        });
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(new Object[]{9L})));
        // The upper limit 131400 equals 15 × 8760, so a unit-2 row whose msd_ex_tm passes its own
        // check of at most 15 still yields an msd_ex_rtm inside this range.
        this.addVerificationRule(new UpdateNumberVerificationRule("msd_ex_rtm", 2048L, 0L, 131400L));
        this.addVerificationRule(new UpdateNumberVerificationRule("msd_ex_ret", 2048L, BigDecimal.valueOf(0L), DbConstants.QTY_MAX_VALUE));
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mtrl_msd"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_msd_be"));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        if ("insert".equals(event.getUpdateType())) {
            // On insert, msd_ex_rtm is derived only when both inputs are in the row; if either is
            // absent, msd_ex_rtm is left as supplied.
            if (event.getCurrentRow().exists("msd_ex_unit") && event.getCurrentRow().exists("msd_ex_tm")) {
                // unit 2: msd_ex_tm is converted with a factor of 8760 into msd_ex_rtm
                if (2 == event.getCurrentRow().getInt("msd_ex_unit")) {
                    this.checkHelper.checkNumberDataRow(event.getCurrentRow(), "msd_ex_tm", 2048L, 0L, 15L);
                    // The scale 0 and RoundingMode.DOWN arguments give a whole number, truncated
                    // toward zero. For example, 1.5 gives 13140, and 0.0001 gives 0.876, which is
                    // stored as 0.
                    BigDecimal msdExRtm = NumberUtils.multiply(event.getCurrentRow().getNumeric("msd_ex_tm"), 8760, 0, RoundingMode.DOWN);
                    event.getCurrentRow().setNumeric("msd_ex_rtm", msdExRtm);
                } else {
                    this.checkHelper.checkNumberDataRow(event.getCurrentRow(), "msd_ex_tm", 2048L, 0L, 131400L);
                    event.getCurrentRow().setNumeric("msd_ex_rtm", event.getCurrentRow().getNumeric("msd_ex_tm"));
                }
                // For rows carrying _import_type_, msd_ex_ret is bounded by the msd_ex_rtm value
                // derived just above, so this check must stay after the derivation.
                if (event.getCurrentRow().exists("_import_type_")) {
                    this.checkHelper.checkNumberDataRow(event.getCurrentRow(), "msd_ex_ret", 2048L, BigDecimal.ZERO, event.getCurrentRow().getNumeric("msd_ex_rtm"));
                }
            }
        }
        if ("update".equals(event.getUpdateType())) {
            // On update, a change to either the unit or the time recomputes msd_ex_rtm. The input
            // that is not in the row is taken from the stored old value, so changing only the unit
            // from 1 to 2 turns an existing time of 2 into 17520.
            if (event.getCurrentRow().exists("msd_ex_unit") || event.getCurrentRow().exists("msd_ex_tm")) {
                int msdExUnit = DataRowUtils.getIntOrOld(event.getCurrentRow(), "msd_ex_unit");
                BigDecimal msdExTm = DataRowUtils.getNumericOrOld(event.getCurrentRow(), "msd_ex_tm");
                if (2 == msdExUnit) {
                    BigDecimal msdExRtm = NumberUtils.multiply(msdExTm, 8760, 0, RoundingMode.DOWN);
                    event.getCurrentRow().setNumeric("msd_ex_rtm", msdExRtm);
                } else {
                    event.getCurrentRow().setNumeric("msd_ex_rtm", msdExTm);
                }
            }
        }
    }
}
