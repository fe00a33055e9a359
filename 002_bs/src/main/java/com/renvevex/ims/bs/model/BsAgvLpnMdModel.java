/*
 * Maintains bs_agv_lpn_md master rows. The constructor sets a base select with the organisation
 * and user names, defaults is_valid to "y", checks org_code against ims_org, and lists the tables
 * whose references are checked before a delete.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsAgvLpnMd")
public class BsAgvLpnMdModel extends MasterDataModel {
	
	public BsAgvLpnMdModel() {
		setModelCode("bs_agv_lpn_md");
		// Left joins keep rows whose org_code or user codes have no match; the joined names are
		// then null.
		setBaseSelectSql("select bs_agv_lpn_md.*,\n" + "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n" + "vi_updated_name.updated_name\n"
				+ "from bs_agv_lpn_md\n"
			    + "left join ims_org on bs_agv_lpn_md.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_agv_lpn_md.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_agv_lpn_md.updated_by=vi_updated_name.user_code\n"
				);
		
		setDefaultValueProvider((final DataRow values) -> {
			values.setString("is_valid", "y");
		});
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // bs_lpn_reg, bs_agv_area_lpn_md and bs_agv_md_lpn_md are each checked for references
        // before an lpn_md row is deleted.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_lpn_reg"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_area_lpn_md"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_md_lpn_md"));
    }
}
