/*
 * Defines the `bs_gop` master-data model. Its list query adds the organisation name and the
 * creator and updater names. On insert and update it rejects a negative `gop_level`. On delete it
 * refuses when a `bs_wppost_dt` row still uses the group's code under a `bs_wppost` of the same
 * organisation. Other save and delete handling is left to `MasterDataModel` and the verification
 * rules set up in the constructor.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

@DataModel("bs/bsGop")
public class BsGopModel extends MasterDataModel {

    public BsGopModel() {
        this.setModelCode("bs_gop");
        // All joins are left joins, so a group keeps its row even when the organisation or user
        // lookups find nothing; those extra columns are then null.
        this.setBaseSelectSql("""
                select bs_gop.*,
                ims_org.org_name,
                vi_created_name.created_name,
                vi_updated_name.updated_name
                from bs_gop
                left join ims_org on bs_gop.org_code = ims_org.org_code
                left join vi_created_name on bs_gop.created_by=vi_created_name.user_code
                left join vi_updated_name on bs_gop.updated_by=vi_updated_name.user_code
                """);
        // New rows start with `is_valid` = 'y' unless the caller supplies a value.
        this.setDefaultValueProvider(defaultValues -> defaultValues.setString("is_valid", "y"));

        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        // Bounds `gop_level` between 0 and `DbConstants.INT_MAX_VALUE`; the explicit negative
        // check in `beforeUpdateRow` covers the same lower bound with the `bs.msg.0203` message.
        this.addVerificationRule(new UpdateNumberVerificationRule("gop_level", 2048L,
                BigDecimal.valueOf(0), DbConstants.INT_MAX_VALUE));
        // Blocks deletion while `bs_post_rgop` references the group; the `bs_wppost_dt` reference
        // is checked by hand below because it must also match the organisation.
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_post_rgop"));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The parent runs first, so its handling applies before these group-specific checks.
        super.beforeUpdateRow(event);
        // Events can also come from child models; the reference comparison limits the checks to
        // rows of this model.
        if (event.getModel() == this) {
            DataRow dataRow = event.getCurrentRow();
            if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
                // Only checked when the column is in the row, so an update that leaves `gop_level`
                // untouched passes.
                if (dataRow.exists("gop_level")) {
                    int gop_level = dataRow.getInt("gop_level");
                    if (gop_level < 0) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0203"));
                    }
                }
            }
            if ("delete".equals(event.getUpdateType())) {
                DataRow dataRowGop = event.getCurrentRow();
                // On delete the values come from the `old_`-prefixed columns, which hold the row
                // as it was stored.
                String gop_org_code = dataRowGop.getString("old_org_code");
                String gop_code = dataRowGop.getString("old_gop_code");
                // Joins each detail row to its header to get the header's `org_code`, because the
                // detail rows are matched only by `gop_code`.
                String sql = """
                        select bs_wppost.org_code,bs_wppost_dt.gop_code\s
                        from bs_wppost_dt\s
                        left join bs_wppost on bs_wppost_dt.wp_mrmlps_code = bs_wppost.wp_mrmlps_code\s
                        where bs_wppost_dt.gop_code = :gop_code""";
                DataRow param = new DataRowImpl();
                param.setString("gop_code",gop_code);
                DataTable bsWppostDt = masterDaoHelper.select(sql,param);
                if(bsWppostDt.isNotEmpty()){
                    for(int i=0;i<bsWppostDt.size();i++){
                        DataRow row = bsWppostDt.get(i);
                        // Only a header in the same organisation blocks the delete. For example,
                        // deleting G1 of org A is refused by a G1 detail under an org A header,
                        // while a G1 detail under an org B header is skipped.
                        if(row.getString("org_code").equals(gop_org_code)){
                            String realKeyColumnCode = "gop_code";
                            // The message is built from the column label for `gop_code`, the code
                            // found and the model name of `bs_wppost_dt`.
                            throw new SystemException(messageHelper.getAsFormat("common.delete.reference.error",
                                    messageHelper.get("column." + realKeyColumnCode), row.getString("gop_code"), messageHelper.get("model_name_key.bs_wppost_dt")));
                        }
                    }
                }
            }
        }
    }

}
