/*
 * Defines the prewk type master model over bs_prewk_type, whose list query adds the organisation
 * name and creator/updater names. New rows default is_valid to y, org_code must pass the ims_org
 * relation rule, and deletion goes through a reference rule against bs_prewk_item.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * <p>基础资料：准备项主数据</p>
 */
@DataModel("bs/bsPrewkType")
public class BsPrewkTypeModel extends MasterDataModel {

  public BsPrewkTypeModel() {

    setModelCode("bs_prewk_type");

    setBaseSelectSql("select bs_prewk_type.*,\n" +
            "ims_org.org_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from bs_prewk_type\n" +
            "left join ims_org on bs_prewk_type.org_code = ims_org.org_code\n" +
            "left join vi_created_name on bs_prewk_type.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on bs_prewk_type.updated_by=vi_updated_name.user_code\n");

    // 默认值设置
    setDefaultValueProvider(values -> values.setString("is_valid", "y"));

    // 验证组织是否有效
    addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));


    // bs_prewk_item rows point to a type through prewk_type_code.
    addVerificationRule(new DeleteReferenceVerificationRule("bs_prewk_item"));



  }

}
