/*
 * Defines the `bs_inspect_loc` model. Its list query adds the organisation and user names, new
 * rows default to `is_valid` = 'y', and `org_code` is checked against `ims_org`. All other save
 * and delete behaviour is inherited from `MasterDataModel`.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsInspectLoc")
public class BsInspectLocModel extends MasterDataModel {

    public BsInspectLocModel() {
        this.setModelCode("bs_inspect_loc");
        // Left joins keep each inspection location even when its organisation or user lookups find
        // no match.
        this.setBaseSelectSql("""
                select bs_inspect_loc.*,
                ims_org.org_name,
                vi_created_name.created_name,
                vi_updated_name.updated_name
                from bs_inspect_loc
                left join ims_org on bs_inspect_loc.org_code = ims_org.org_code
                left join vi_created_name on bs_inspect_loc.created_by=vi_created_name.user_code
                left join vi_updated_name on bs_inspect_loc.updated_by=vi_updated_name.user_code
                """);
        this.setDefaultValueProvider(defaultValues -> defaultValues.setString("is_valid", "y"));

        // Validates `org_code` against `ims_org`, with the same rule options used by the other
        // organisation-owned models here.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
    }

}
