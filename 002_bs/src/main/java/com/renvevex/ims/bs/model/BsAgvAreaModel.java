/*
 * Maintains bs_agv_area rows. The base select adds the owning RCS name and rcs_type and the
 * organisation and user names. The rules check references on update and block deletion while other
 * tables still refer to an area.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsAgvArea")
public class BsAgvAreaModel extends MasterDataModel {
	
	public BsAgvAreaModel() {
		setModelCode("bs_agv_area");
		// The bs_agv_rcs join matches both org_code and agv_rcs_code, so the same RCS code in
		// another organisation is not picked up.
		setBaseSelectSql("select bs_agv_area.*,\n"
					   + "bs_agv_rcs.agv_rcs_name, bs_agv_rcs.rcs_type, \n"
					   + "ims_org.org_name,\n"
					   + "vi_created_name.created_name,\n"
					   + "vi_updated_name.updated_name\n"
					   + "from bs_agv_area\n"
					   + "left join bs_agv_rcs on bs_agv_rcs.org_code = bs_agv_area.org_code and bs_agv_rcs.agv_rcs_code = bs_agv_area.agv_rcs_code \n"
					   + "left join ims_org on bs_agv_area.org_code = ims_org.org_code\n"
					   + "left join vi_created_name on bs_agv_area.created_by=vi_created_name.user_code\n"
					   + "left join vi_updated_name on bs_agv_area.updated_by=vi_updated_name.user_code\n");
		
		// New areas default is_valid to "y".
		setDefaultValueProvider((final DataRow values) -> {
			values.setString("is_valid", "y");
		});
        // org_code must relate to ims_org and agv_rcs_code to bs_agv_rcs. The flags are built from
        // 1L and 8L.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(1L, 8L)));
        addVerificationRule(new UpdateRelationVerificationRule("agv_rcs_code", "bs_agv_rcs", CoreUtils.bitOr(1L, 8L)));
        // bs_agv_point and bs_agv_area_lpn_md are registered as tables whose references are
        // checked before an area is deleted.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_point"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_area_lpn_md"));

    }
	
}
