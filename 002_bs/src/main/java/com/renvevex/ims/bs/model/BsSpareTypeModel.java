/*
 * Keeps the spare-type master data in table bs_spare_type. Its list select adds the org name and
 * the creator and updater names, and new rows default is_valid to "y". Saving requires org_code to
 * match ims_org under the given relation flags.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsSpareType")
public class BsSpareTypeModel extends MasterDataModel {
    public BsSpareTypeModel() {
        setModelCode("bs_spare_type");

        String baseSelectSql = "select bs_spare_type.*,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_spare_type\n"
                + "left join ims_org on bs_spare_type.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_spare_type.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_spare_type.updated_by=vi_updated_name.user_code\n";

        setBaseSelectSql(baseSelectSql);
        setDefaultValueProvider(values -> values.setString("is_valid", "y"));

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        // A type cannot be deleted while any bs_spare_md row still references it.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_spare_md"));
   }
}
