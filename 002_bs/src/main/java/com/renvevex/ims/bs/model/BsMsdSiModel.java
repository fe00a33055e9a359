/*
 * Registers a master-data model for bs_msd_si rows, each selected with its organisation name and
 * creator and updater names through left joins, so rows whose references are missing still appear.
 * New rows default to is_valid "y", org_code must name an ims_org row, and deleting a row is
 * checked against references held in bs_mtrl_msd and bs_msd_be.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsMsdSi")
public class BsMsdSiModel extends MasterDataModel {
    public BsMsdSiModel() {
        this.setModelCode("bs_msd_si");
        this.setBaseSelectSql("select bs_msd_si.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "bs_msd_si left join ims_org on bs_msd_si.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_msd_si.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_msd_si.updated_by=vi_updated_name.user_code\n");
        this.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
        });
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(new Object[]{9L})));
        // The same two referencing tables also guard deletions in the bs_msd_lv model, since
        // bs_msd_be joins to both tables by org_code plus code.
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mtrl_msd"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_msd_be"));
    }
}
