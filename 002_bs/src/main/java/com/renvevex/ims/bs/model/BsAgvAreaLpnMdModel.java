/*
 * Maintains bs_agv_area_lpn_md rows, which link an AGV area to an lpn_md within an organisation.
 * The constructor sets the model code and a base select that adds the area, lpn_md, organisation
 * and user names. It also sets a default for new rows and registers relation checks on the three
 * referenced codes.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsAgvAreaLpnMd")
public class BsAgvAreaLpnMdModel extends MasterDataModel {
	
	public BsAgvAreaLpnMdModel() {
		setModelCode("bs_agv_area_lpn_md");
		// The area and lpn_md joins also match org_code, so a code finds its name only within the
		// row's own organisation.
		setBaseSelectSql("select bs_agv_area_lpn_md.*,\n"
					   + "bs_agv_area.agv_area_name,\n"
					   + "bs_agv_lpn_md.lpn_md_name,\n"
					   + "ims_org.org_name,\n"
					   + "vi_created_name.created_name,\n"
					   + "vi_updated_name.updated_name\n"
					   + "from bs_agv_area_lpn_md\n"
					   + "left join bs_agv_area on bs_agv_area_lpn_md.agv_area_code = bs_agv_area.agv_area_code and bs_agv_area_lpn_md.org_code = bs_agv_area.org_code \n"
					   + "left join bs_agv_lpn_md on bs_agv_area_lpn_md.lpn_md_code = bs_agv_lpn_md.lpn_md_code and bs_agv_area_lpn_md.org_code = bs_agv_lpn_md.org_code \n"
					   + "left join ims_org on bs_agv_area_lpn_md.org_code = ims_org.org_code\n"
					   + "left join vi_created_name on bs_agv_area_lpn_md.created_by=vi_created_name.user_code\n"
					   + "left join vi_updated_name on bs_agv_area_lpn_md.updated_by=vi_updated_name.user_code\n");
		
		// New rows get is_valid set to "y" unless the caller supplies a value.
		setDefaultValueProvider((final DataRow values) -> {
			values.setString("is_valid", "y");
		});
        // Each rule ties a column to the table it references: org_code to ims_org, agv_area_code
        // to bs_agv_area, and lpn_md_code to bs_agv_lpn_md, all with the same flag value.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("agv_area_code", "bs_agv_area", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("lpn_md_code", "bs_agv_lpn_md", CoreUtils.bitOr(9L)));
    }
	
}
