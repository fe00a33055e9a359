/*
 * Configures maintenance of OL sampling grades in qc_ol_chk_type. The query adds org and user
 * names, new rows default to valid, org_code is checked against ims_org, and a delete-reference
 * rule against qc_ol_doc is registered.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * <p>说明：OL抽样等级维护</p>
 */
@DataModel("qc/qcOlChkType")
public class QcOlChkTypeModel extends MasterDataModel {

	public QcOlChkTypeModel() {
		this.setModelCode("qc_ol_chk_type");
		this.setBaseSelectSql("select qc_ol_chk_type.*,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from qc_ol_chk_type\n" +
				"left join ims_org on qc_ol_chk_type.org_code = ims_org.org_code\n" +
				"left join vi_created_name on qc_ol_chk_type.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on qc_ol_chk_type.updated_by=vi_updated_name.user_code\n");
		this.setDefaultValueProvider(values -> values.setString("is_valid","y"));
		// The org_code on each saved row is checked against ims_org.
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",CoreUtils.bitOr(9L)));
		// Deletions are checked against references from qc_ol_doc.
		this.addVerificationRule(new DeleteReferenceVerificationRule("qc_ol_doc"));
	}

}
