/*
 * Links a location's default behavior to an object that is either a product (locdec_obj_type 1) or
 * a bs_mo row (type 2). The list query resolves the product for both kinds and adds the location
 * and behavior names in the current locale. Before an insert or update, the object code is checked
 * against the table that matches its type.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel("bs/bsWpclLocdefBehavior")
public class BsWpclLocdefBehaviorModel extends MasterDataModel {

    public BsWpclLocdefBehaviorModel() {
        setModelCode("bs_wpcl_locdef_behavior");
        // For type 1, locdec_obj_code is the product code itself, read through join b. For type 2
        // it is a mo_code, and the product comes from that bs_mo row's prod_code through join d.
        // Code P100 with type 1 gives prod_code P100, while M5 with type 2 gives whatever product
        // M5 points to. Any other type leaves the product columns null.
        this.setBaseSelectSql("select a.*,\n"
                                      + "case when a.locdec_obj_type = 1 then a.locdec_obj_code else c.prod_code end prod_code,\n"
                                      + "case when a.locdec_obj_type = 1 then b.prod_name else d.prod_name end prod_name,\n"
                                      + "case when a.locdec_obj_type = 1 then b.prod_desc else d.prod_desc end prod_desc,\n"
                                      + "ml.msg_value loc_name,mb.msg_value behavior_name,\n"
                                      + "ims_org.org_name,\n"
                                      + "vi_created_name.created_name,\n"
                                      + "vi_updated_name.updated_name\n"
                                      + "from bs_wpcl_locdef_behavior a\n"
                                      + "left join vi_bs_prod b on a.org_code = b.org_code and a.locdec_obj_code = b.prod_code and a.locdec_obj_type = 1 \n"
                                      + "left join bs_mo c on a.org_code = c.org_code  and a.locdec_obj_code = c.mo_code and a.locdec_obj_type = 2 \n"
                                      + "left join vi_bs_prod d on c.org_code = d.org_code and c.prod_code = d.prod_code \n"
                                      + "left join vi_bs_wpcl_loc on a.org_code = vi_bs_wpcl_loc.org_code and a.loc_code = vi_bs_wpcl_loc.loc_code\n"
                                      + "left join vi_bs_wpcl_behavior on a.org_code = vi_bs_wpcl_behavior.org_code and a.behavior_code = vi_bs_wpcl_behavior.behavior_code\n"
                                      + "left join ims_message ml on vi_bs_wpcl_loc.loc_name_key = ml.msg_key\n"
                                      + "and ml.locale_code = :current_locale_code\n"
                                      + "left join ims_message mb on vi_bs_wpcl_behavior.behavior_name_key = mb.msg_key\n"
                                      + "and mb.locale_code = :current_locale_code\n"
                                      + "left join ims_org on a.org_code = ims_org.org_code\n"
                                      + "left join vi_created_name on a.created_by=vi_created_name.user_code\n"
                                      + "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n");
        this.addVerificationRule(
                new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(
                new UpdateRelationVerificationRule("loc_code", "vi_bs_wpcl_loc", CoreUtils.bitOr(9L)));
        this.addVerificationRule(
                new UpdateRelationVerificationRule("behavior_code", "vi_bs_wpcl_behavior", CoreUtils.bitOr(9L)));
    }


    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        if (event.getModel() == this) {
            boolean isInsert = "insert".equals(event.getUpdateType());
            boolean isUpdate = "update".equals(event.getUpdateType());
            if (isInsert || isUpdate) {
                DataRow currentRow = event.getCurrentRow();
                // The check runs only when both fields are in the row, so a write that sends only
                // one of them skips it. A type other than 1 or 2 is not checked at all.
                if (currentRow.exists("locdec_obj_code") && currentRow.exists("locdec_obj_type")) {
                    if (1 == currentRow.getInt("locdec_obj_type")) {
                        // checkData receives the whole row as its parameters, so the object code
                        // is first copied into prod_code or mo_code, the field name the target
                        // table uses.
                        currentRow.setString("prod_code", currentRow.getString("locdec_obj_code"));
                        checkHelper.checkData("vi_bs_prod", currentRow, 9L);
                    } else if (2 == currentRow.getInt("locdec_obj_type")) {
                        currentRow.setString("mo_code", currentRow.getString("locdec_obj_code"));
                        checkHelper.checkData("bs_mo", currentRow, 6145L);
                    }
                }
            }
        }
    }


}
