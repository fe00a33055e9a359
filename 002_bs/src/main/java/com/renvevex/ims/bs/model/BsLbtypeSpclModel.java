/*
 * Defines the special label type master data, selected with its org name and creator and updater
 * names. New rows start valid, org_code is checked against ims_org, and a delete rule is
 * registered with bs_lbtype, whose lbtype_spcl_code refers to these rows.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsLbtypeSpcl")
public class BsLbtypeSpclModel extends MasterDataModel {

    public BsLbtypeSpclModel() {
        setModelCode("bs_lbtype_spcl");

        setBaseSelectSql("select bs_lbtype_spcl.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_lbtype_spcl\n" +
                "left join ims_org on bs_lbtype_spcl.org_code=ims_org.org_code\n" +
                "left join vi_created_name on bs_lbtype_spcl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_lbtype_spcl.updated_by=vi_updated_name.user_code\n");

        setDefaultValueProvider((DataRow newRow) -> {
            newRow.setString("is_valid", "y");
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // bs_lbtype is the table whose select joins bs_lbtype_spcl on org_code and
        // lbtype_spcl_code.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_lbtype"));
    }
}
