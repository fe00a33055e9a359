/*
 * Defines the data model for fault types in bs_fault_type, listing each with its organization and
 * creator and updater names. New rows start valid with fault_type_lv 3, and saves need an existing
 * org_code. Deletes are checked by a reference rule against bs_fault_item, whose rows join to this
 * table on fault_type_code.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel(value = "bs/bsFaultType")
public class BsFaultTypeModel extends MasterDataModel {

    public BsFaultTypeModel() {
        setModelCode("bs_fault_type");

        setBaseSelectSql("select bs_fault_type.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_fault_type\n" +
                "left join ims_org on bs_fault_type.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_fault_type.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_fault_type.updated_by=vi_updated_name.user_code\n");

        setDefaultValueProvider((values) -> {
            values.setString("is_valid", "y");
            // bs_fault_item's query reads this level through its join as fault_type_lv.
            values.setInt("fault_type_lv", 3);
        });

        //验证该行对应的功能组织机构代码是否存在
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(1L, 8L)));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_fault_item"));
    }
}
