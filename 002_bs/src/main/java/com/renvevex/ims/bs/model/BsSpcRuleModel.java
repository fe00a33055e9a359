/*
 * Maintains SPC rules in bs_spc_rule under the bs/bsSpcRule model path: the listing adds the org
 * name, the rule template's description in the current locale and creator and updater names, while
 * verification rules tie org_code to ims_org and guard deletes through bs_spc_cmta_rule and
 * bs_spc_ccnt_rule.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsSpcRule")
public class BsSpcRuleModel extends MasterDataModel {
	public BsSpcRuleModel() {
		setModelCode("bs_spc_rule");
		// The locale filter sits in the join condition, so a rule whose template has no message in
		// the current locale is still listed, with a null rtemp_desc_value.
		setBaseSelectSql("select bs_spc_rule.*,\n" + 
						"ims_message.msg_value as rtemp_desc_value,\n" + 
						"ims_org.org_name,\n" + 
						"vi_created_name.created_name,\n" + 
						"vi_updated_name.updated_name\n" + 
						"from bs_spc_rule\n" + 
						"left join ims_org on bs_spc_rule.org_code = ims_org.org_code\n" + 
						"left join bs_spc_rtemp on bs_spc_rule.rtemp_code = bs_spc_rtemp.rtemp_code\n" + 
						"left join ims_message on bs_spc_rtemp.rtemp_desc_key = ims_message.msg_key\n" + 
						"and ims_message.locale_code =:current_locale_code\n" +
						"left join vi_created_name on bs_spc_rule.created_by=vi_created_name.user_code\n" +  
						"left join vi_updated_name on bs_spc_rule.updated_by=vi_updated_name.user_code\n");
		
		// org_code must refer to an existing ims_org row.
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
		
		// Delete checks run against both rule-link tables, bs_spc_cmta_rule and bs_spc_ccnt_rule.
		addVerificationRule(new DeleteReferenceVerificationRule("bs_spc_cmta_rule"));
		addVerificationRule(new DeleteReferenceVerificationRule("bs_spc_ccnt_rule"));
	}
}
