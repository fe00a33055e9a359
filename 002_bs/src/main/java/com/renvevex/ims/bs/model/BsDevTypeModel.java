/*
 * Declares the device-type master data model over bs_dev_type. It lists rows with organisation,
 * creator and updater names, starts new rows as valid, and checks org_code against ims_org.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsDevType")
public class BsDevTypeModel extends MasterDataModel {

	public BsDevTypeModel() {
		super();
		setModelCode("bs_dev_type");
		setBaseSelectSql("select bs_dev_type.*,\n"
				+ "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from\n"
				+ "bs_dev_type left join ims_org on bs_dev_type.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_dev_type.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_dev_type.updated_by=vi_updated_name.user_code\n"
				+ "");

		// Default values for new rows: is_valid starts as y.
		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
		});

		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));
		// A device type cannot be deleted while bs_dev_md still references it.
		addVerificationRule(new DeleteReferenceVerificationRule("bs_dev_md"));
	}
}
