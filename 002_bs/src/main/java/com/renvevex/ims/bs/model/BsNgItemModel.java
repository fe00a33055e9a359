package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * <p>
 * 不良项目主数据：数据模型
 * </p>
 *
 */
@DataModel("bs/bsNgItem")
public class BsNgItemModel extends MasterDataModel {

    public BsNgItemModel() {
        setModelCode("bs_ng_item");
        // The type name is matched within the same organisation, so a type code from another
        // organisation never supplies it.
        setBaseSelectSql("select bs_ng_item.*,\n" +
                "ims_org.org_name,\n" +
                "bs_ng_type.ng_type_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_ng_item\n" +
                "left join ims_org on bs_ng_item.org_code=ims_org.org_code\n" +
                "left join vi_created_name on bs_ng_item.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_ng_item.updated_by=vi_updated_name.user_code\n" +
                "left join bs_ng_type on bs_ng_item.org_code = bs_ng_type.org_code and bs_ng_item.ng_type_code=bs_ng_type.ng_type_code\n");
        // New items default to valid and to ng_level 0.
        setDefaultValueProvider((DataRow values) -> {
            values.setString("is_valid", "y");
            values.setInt("ng_level", 0);
        });
        // An item cannot be deleted while mes_mo_lbwp_qc still refers to it.
        addVerificationRule(new DeleteReferenceVerificationRule("mes_mo_lbwp_qc"));
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("ng_type_code", "bs_ng_type",
                CoreUtils.bitOr(9L)));
    }

}
