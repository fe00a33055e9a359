/*
 * Master-data model for bs_mtool_type. Its select adds the org name and the creator and updater
 * names. New rows default to is_valid 'y', and org_code must exist in ims_org.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsMtoolType")
public class BsMtoolTypeModel extends MasterDataModel {

	public BsMtoolTypeModel() {
		setModelCode("bs_mtool_type");
		setBaseSelectSql(
				"select bs_mtool_type.*,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from\n" +
				"bs_mtool_type left join ims_org on bs_mtool_type.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mtool_type.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mtool_type.updated_by=vi_updated_name.user_code\n");

		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
		});

		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		// A type cannot be deleted while bs_mtool_md rows still reference it.
		addVerificationRule(new DeleteReferenceVerificationRule("bs_mtool_md"));
	}
}
