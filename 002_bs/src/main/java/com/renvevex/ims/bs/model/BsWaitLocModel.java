/*
 * Maintains bs_wait_loc rows, showing their org, pt and audit-user names, validating org_code and
 * pt_code on update, and registering reference rules on bs_wu_mas and mas_tra_pos for deletes.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsWaitLoc")
public class BsWaitLocModel extends MasterDataModel {

    public BsWaitLocModel() {
        setModelCode("bs_wait_loc");

        // pt_name is matched on both org_code and pt_code, so a pt code resolves only within its
        // own org; unmatched codes leave the name null.
        setBaseSelectSql("select bs_wait_loc.*,bs_pt.pt_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_wait_loc\n" +
                "left join ims_org on bs_wait_loc.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_wait_loc.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_wait_loc.updated_by=vi_updated_name.user_code\n" +
                "left join bs_pt on bs_pt.org_code =bs_wait_loc.org_code and bs_pt.pt_code =bs_wait_loc.pt_code\n" + "");

        // New rows start with is_valid set to 'y'.
        setDefaultValueProvider(values ->
                values.setString("is_valid","y"));

        // org_code and pt_code are each checked against their source tables with the same flag
        // value, and pt_code is checked against bs_pt.
        addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org",
                CoreUtils.bitOr(9L)));

        addVerificationRule(new UpdateRelationVerificationRule("pt_code","bs_pt",
                CoreUtils.bitOr(9L)));

        // Deletes are checked with DeleteReferenceVerificationRule against bs_wu_mas and
        // mas_tra_pos, the two tables named as holding references to wait locations.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_wu_mas"));
        addVerificationRule(new DeleteReferenceVerificationRule("mas_tra_pos"));
    }
}
