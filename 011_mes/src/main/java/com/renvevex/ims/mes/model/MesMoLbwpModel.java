/*
 * Master data model for mes_mo_lbwp whose base select returns only global_id, with an
 * ImsAttsDataModel attached as a child.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 *	生产制令控制点
 */
@DataModel("mes/mesMoLbwp")
public class MesMoLbwpModel extends MasterDataModel {

	public MesMoLbwpModel() {
		setModelCode("mes_mo_lbwp");
		setBaseSelectSql("select mes_mo_lbwp.global_id\n" +
				"from mes_mo_lbwp\n");
		// Adds an update relation check from org_code to ims_org, using the value built by
		// CoreUtils.bitOr(9L).
		addVerificationRule(new UpdateRelationVerificationRule("org_code",
				"ims_org", CoreUtils.bitOr(9L)));
	
	    this.add(new ImsAttsDataModel());
    }
	
}
