/*
 * Defines the master-data model for table bs_agv_rcs. Its constructor sets the model code, a base
 * query that adds organization, creator and updater names, default values, and verification rules
 * on org_code, rcs_port and agv_status_port, plus delete-reference rules naming bs_agv_md and
 * bs_agv_map. A single POST endpoint, testConnect, hands the request parameters unchanged to
 * BsService.bsTestPortConn and returns the row it produces.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsAgvRcs")
public class BsAgvRcsModel extends MasterDataModel{
	@Autowired
	private BsService bsService;
	
	public BsAgvRcsModel() {
		setModelCode("bs_agv_rcs");
		
		// The joins are left joins, so every bs_agv_rcs row is returned even when its org or user
		// code has no match; the added name columns are then null.
		setBaseSelectSql("select bs_agv_rcs.*,\n" + 
				"ims_org.org_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from bs_agv_rcs\n" + 
				"left join ims_org on bs_agv_rcs.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on bs_agv_rcs.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on bs_agv_rcs.updated_by=vi_updated_name.user_code\n" + 
				"");
		
		setDefaultValueProvider(values ->{
			values.setInt("rcs_type",1);
			// rcs_type gets a value by default, but rcs_port is explicitly nulled, so no port is
			// prefilled.
			values.setNull("rcs_port");
			values.setString("is_synch_bind","n");
			values.setString("is_valid", "y");
		});
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(9L)));

		// The two port rules differ only in BigDecimal.ONE versus BigDecimal.ZERO. Both share the
		// upper value 0xFFFF, which is 65535, the largest 16-bit port number.
		addVerificationRule(new UpdateNumberVerificationRule("rcs_port", 2048L,BigDecimal.ONE,BigDecimal.valueOf(0xFFFF)));
		addVerificationRule(new UpdateNumberVerificationRule("agv_status_port", 2048L,BigDecimal.ZERO,BigDecimal.valueOf(0xFFFF)));
		addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_md"));
		addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_map"));
	}

	@ResponseBody
	@RequestMapping(value = "/testConnect", method = { RequestMethod.POST })
	public DataRow testConnect(@RequestBody final Params params) {
		return bsService.bsTestPortConn(params);
	}


}
