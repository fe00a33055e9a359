/*
 * Defines the data model for bs_tc rows, configured in the constructor. It sets a query that adds
 * org and user names, defaults is_valid to "y", checks deletion against sup_asn_hd and checks
 * org_code against ims_org.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * 调车信号
 *
 */
@DataModel("bs/bsTc")
public class BsTcModel extends MasterDataModel {

    public BsTcModel() {
        setModelCode("bs_tc");
        // Left joins keep bs_tc rows listed even when the org or user has no match; the name
        // columns are then null.
        setBaseSelectSql("select bs_tc.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_tc\n" +
                "left join ims_org on bs_tc.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_tc.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_tc.updated_by=vi_updated_name.user_code\n");

        setDefaultValueProvider((values) -> {
            values.setString("is_valid", "y");
        });

        // Deletion is checked against sup_asn_hd, the only delete-reference rule in this model.
        this.addVerificationRule(new DeleteReferenceVerificationRule("sup_asn_hd"));
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

    }
}
