/*
 * Maintains bs_mpwork_type rows. The base select adds the org name and the creator and updater
 * names, and new rows default to is_valid 'y'. Two framework rules apply: org_code is tied to
 * ims_org, and a delete-reference rule names bs_mpwork, the table whose mpwork_type_code
 * BsMpworkModel checks against this one.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * bs_mpwork_type 数据模型
 */
@DataModel("bs/bsMpworkType")
public class BsMpworkTypeModel extends MasterDataModel {

    public BsMpworkTypeModel() {
        setModelCode("bs_mpwork_type");
        setBaseSelectSql("select bs_mpwork_type.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_mpwork_type\n" +
                "left join ims_org on bs_mpwork_type.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_mpwork_type.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mpwork_type.updated_by=vi_updated_name.user_code\n");
        // Runs for new rows, setting is_valid to 'y'.
        this.setDefaultValueProvider((values) -> {
            values.setString("is_valid", "y");
        });
        UpdateRelationVerificationRule updateRelationVerificationRule = new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L));
        this.addVerificationRule(updateRelationVerificationRule);

        // Registers the framework's delete-reference rule for bs_mpwork, the table whose rows
        // point here through mpwork_type_code.
        DeleteReferenceVerificationRule bsMpwork = new DeleteReferenceVerificationRule("bs_mpwork");
        this.addVerificationRule(bsMpwork);
    }
}
