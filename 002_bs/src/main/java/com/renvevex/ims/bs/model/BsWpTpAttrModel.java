/*
 * Defines the bs_wp_tp_attr master data model in the same shape as bs_wp_qctp. Reads add org_name,
 * created_name and updated_name through left joins. On save, a relation rule checks org_code
 * against ims_org, using the same CoreUtils flag value as the sibling models.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsWpTpAttr")
public class BsWpTpAttrModel extends MasterDataModel {

	public BsWpTpAttrModel() {
		setModelCode("bs_wp_tp_attr");
		setBaseSelectSql("select bs_wp_tp_attr.*,\n" + "ims_org.org_name,\n" + "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n" + "from bs_wp_tp_attr\n"
				+ "left join ims_org on bs_wp_tp_attr.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_wp_tp_attr.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_wp_tp_attr.updated_by=vi_updated_name.user_code\n");
		
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		
	}

}
