/*
 * Defines the data model for fault items in bs_fault_item. Its query adds the organization name,
 * the fault type's name and level, and the creator and updater names. New rows default to valid,
 * saves require an existing org_code and fault_type_code, and deletes pass a reference rule
 * against eam_rp.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel(value = "bs/bsFaultItem")
public class BsFaultItemModel extends MasterDataModel {

    public BsFaultItemModel() {
        setModelCode("bs_fault_item");

        // The fault type join also matches org_code, so a type code from another organization
        // never supplies a name or level.
        setBaseSelectSql("select bs_fault_item.*,\n" +
                "ims_org.org_name,\n" +
                "bs_fault_type.fault_type_name,\n" +
                "bs_fault_type.fault_type_lv,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "bs_fault_item left join ims_org on bs_fault_item.org_code = ims_org.org_code\n" +
                "left join bs_fault_type on bs_fault_item.fault_type_code = bs_fault_type.fault_type_code and bs_fault_item.org_code = bs_fault_type.org_code\n" +
                "left join vi_created_name on bs_fault_item.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_fault_item.updated_by=vi_updated_name.user_code\n");

        setDefaultValueProvider((values) -> {
            values.setString("is_valid", "y");
        });

        //验证该行对应的功能组织机构代码是否存在
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("fault_type_code", "bs_fault_type",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new DeleteReferenceVerificationRule("eam_rp"));
    }
}
