/*
 * Defines the data model for bs_wpcl_custom_css, whose one sub-model, bs_wpcl_custom_css_loc,
 * lists org, location and behavior combinations for a custom css. Sub-model inserts and updates in
 * beforeUpdateRow, and virtual import rows, pass through checks before being saved. checkDataRow
 * rejects any org, location and behavior combination already stored in bs_wpcl_custom_css_loc,
 * across all custom css codes. On update, the changed values are merged with the stored row before
 * that check.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

@DataModel("bs/bsWpclCustomCss")
public class BsWpclCustomCssModel extends MasterDataModel {
    public BsWpclCustomCssModel() {
        super();
        setModelCode("bs_wpcl_custom_css");
        setBaseSelectSql("select bs_wpcl_custom_css.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_wpcl_custom_css\n" +
                "left join vi_created_name on bs_wpcl_custom_css.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_wpcl_custom_css.updated_by=vi_updated_name.user_code\n");
        SubDataModel bsWpclCustomCssLocModel = new SubDataModel("bs_wpcl_custom_css_loc");
        // Location and behavior names come from two aliases of ims_message, ml and mb, each tied
        // to the current locale. Both views are matched on org_code together with their own code.
        bsWpclCustomCssLocModel.setBaseSelectSql("select bs_wpcl_custom_css_loc.*,\n" +
                "ml.msg_value loc_name,mb.msg_value behavior_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_wpcl_custom_css_loc\n" +
                "left join vi_bs_wpcl_loc on bs_wpcl_custom_css_loc.loc_code = vi_bs_wpcl_loc.loc_code and bs_wpcl_custom_css_loc.org_code = vi_bs_wpcl_loc.org_code\n" +
                "left join vi_bs_wpcl_behavior on bs_wpcl_custom_css_loc.org_code = vi_bs_wpcl_behavior.org_code and bs_wpcl_custom_css_loc.behavior_code = vi_bs_wpcl_behavior.behavior_code \n" +
                "left join ims_message ml on vi_bs_wpcl_loc.loc_name_key = ml.msg_key\n" +
                "and ml.locale_code = :current_locale_code\n" +
                "left join ims_message mb on vi_bs_wpcl_behavior.behavior_name_key = mb.msg_key\n" +
                "and mb.locale_code = :current_locale_code\n" +
                "left join ims_org on bs_wpcl_custom_css_loc.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_wpcl_custom_css_loc.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_wpcl_custom_css_loc.updated_by=vi_updated_name.user_code\n" +
                "where bs_wpcl_custom_css_loc.custom_css_code=:custom_css_code ");
        bsWpclCustomCssLocModel.setAutoIncColumnCode("seq");
        bsWpclCustomCssLocModel.setAutoIncBaseNum(1);
        // Each rule is built from a sub-model column, the table or view it refers to, and the name
        // column given for it.
        bsWpclCustomCssLocModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L), new String[]{"org_name"}));
        bsWpclCustomCssLocModel.addVerificationRule(new UpdateRelationVerificationRule("loc_code", "vi_bs_wpcl_loc", CoreUtils.bitOr(9L), new String[]{"loc_name"}));
        bsWpclCustomCssLocModel.addVerificationRule(new UpdateRelationVerificationRule("behavior_code", "vi_bs_wpcl_behavior", CoreUtils.bitOr(9L), new String[]{"behavior_name"}));
        add(bsWpclCustomCssLocModel);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        // Only sub-model rows are checked; rows of the master table pass through unchanged.
        if (event.getModel() == getModel("bs_wpcl_custom_css_loc")) {
            if (isInsert) {
                checkDataRow(currentRow);
            } else if (isUpdate) {
                // An update row may carry only the changed columns. So the stored row is loaded by
                // its old key (org_code, custom_css_code, seq), and each of org_code, loc_code and
                // behavior_code is taken through getStringOrOldDef, with the stored value as the
                // default. For example, if only loc_code changes, org_code and behavior_code come
                // from the stored row.
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("org_code", currentRow.getString("old_org_code"));
                checkParams.setString("custom_css_code", currentRow.getString("old_custom_css_code"));
                checkParams.setLong("seq", currentRow.getLong("old_seq"));
                DataRow oldDataRow = checkHelper.checkData("bs_wpcl_custom_css_loc", checkParams, 1L);
                checkParams.setString("org_code", DataRowUtils.getStringOrOldDef(currentRow, "org_code", oldDataRow.getString("org_code")));
                checkParams.setString("loc_code", DataRowUtils.getStringOrOldDef(currentRow, "loc_code", oldDataRow.getString("loc_code")));
                checkParams.setString("behavior_code", DataRowUtils.getStringOrOldDef(currentRow, "behavior_code", oldDataRow.getString("behavior_code")));
                // checkParams still holds the old custom_css_code and seq, so checkDataRow leaves
                // this same row out of its duplicate search.
                checkDataRow(checkParams);
            }
        }
    }
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // checkVirtualImportRow runs for every model, and the event is flagged applied afterwards
        // whatever its model.
        checkVirtualImportRow(event);
        if (event.getModel() == getModel("bs_wpcl_custom_css_loc")) {
        }
        event.setApplied(true);
    }

    private void checkDataRow(DataRow dataRow) {
        // All three columns go through checkParams with flag 3L before the query uses them.
        checkHelper.checkParams(dataRow, new String[]{"org_code", "loc_code", "behavior_code"}, 3L);

        // This query does not filter by custom_css_code. A combination used under any custom css
        // raises the exists error. On update the row itself (its custom_css_code and seq) is left
        // out.
        String sql = "select 1 from bs_wpcl_custom_css_loc where org_code=:org_code and loc_code=:loc_code and behavior_code=:behavior_code";
        // The row excludes itself only when both seq and custom_css_code are present and non-null;
        // otherwise any matching row counts as a duplicate.
        if (dataRow.existsAndNotNull("seq") && dataRow.existsAndNotNull("custom_css_code")) {
            sql += " and not (custom_css_code=:custom_css_code and seq=:seq)";
        }
        if (masterDaoHelper.hasData(sql, dataRow)) {
            // The error message is built from the row's org_code, loc_code and behavior_code
            // values.
            throw new SystemException(checkHelper.getColumnExistsMsg(dataRow, new String[]{"org_code", "loc_code", "behavior_code"}));
        }
    }
}
