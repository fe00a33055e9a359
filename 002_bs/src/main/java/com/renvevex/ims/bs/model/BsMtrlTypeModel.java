/*
 * Maintains the material category master table bs_mtrl_type, listed with organisation and creator
 * and updater names through left joins.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * bs_mtrl_type
 * 物料类别
 **/
@DataModel("bs/bsMtrlType")
public class BsMtrlTypeModel extends MasterDataModel {

    public BsMtrlTypeModel() {
        setModelCode("bs_mtrl_type");
        setBaseSelectSql("select bs_mtrl_type.*,\n"
            + "ims_org.org_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from bs_mtrl_type\n"
            + "left join ims_org on bs_mtrl_type.org_code = ims_org.org_code\n"
            + "left join vi_created_name on bs_mtrl_type.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on bs_mtrl_type.updated_by=vi_updated_name.user_code\n");

        // New categories default to valid.
        setDefaultValueProvider(values -> values.setString("is_valid", "y"));

        // Ties org_code to ims_org with the same rule flags as the SKU header model.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        // Registers a delete-reference rule naming bs_mtrl for category rows.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_mtrl"));
    }

}
