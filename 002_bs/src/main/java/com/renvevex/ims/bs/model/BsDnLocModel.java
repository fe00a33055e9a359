/*
 * Declares the delivery-location master data model over bs_dn_loc. It lists rows with
 * organisation, creator and updater names, starts new rows as valid, and checks org_code against
 * ims_org on save.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * 送货地点
 */
@DataModel("bs/bsDnLoc")
public class BsDnLocModel extends MasterDataModel {

	public BsDnLocModel() {
		super();
		setModelCode("bs_dn_loc");
		setBaseSelectSql("select bs_dn_loc.*,\n"
				+ "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from bs_dn_loc\n"
				+ "left join ims_org on bs_dn_loc.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_dn_loc.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_dn_loc.updated_by=vi_updated_name.user_code\n"
				+ "");

		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
		});

		// A location cannot be deleted while any sup_asn_hd row still refers to it.
		addVerificationRule(new DeleteReferenceVerificationRule("sup_asn_hd"));// 删除引用校验
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));
	}
}
