/*
 * Configures the qc_ol_cls master-data model. Its list query adds the account name, organisation
 * name and creator and updater names through left joins. New rows default is_valid to "y", and
 * verification rules tie org_code to ims_org and name qc_ol_doc for deletes.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * <p>
 * Description：【qc_ol_cls】Model
 * </p>
 */
@DataModel("qc/qcOlCls")
public class QcOlClsModel extends MasterDataModel {
	public QcOlClsModel() {
		setModelCode("qc_ol_cls");
		// The account join matches on both org_code and ng_acc_code, so an account code used by
		// two organisations resolves only to the row's own organisation.
		setBaseSelectSql("select qc_ol_cls.* ,bs_ng_acc.ng_acc_name ,\n" + 
				"ims_org.org_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from qc_ol_cls\n" + 
				"left join bs_ng_acc on qc_ol_cls.org_code=bs_ng_acc.org_code and qc_ol_cls.ng_acc_code=bs_ng_acc.ng_acc_code \n" + 
				"left join ims_org on qc_ol_cls.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on qc_ol_cls.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on qc_ol_cls.updated_by=vi_updated_name.user_code\n");
		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
		});
		addVerificationRule(
				new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		addVerificationRule(new DeleteReferenceVerificationRule("qc_ol_doc"));
	}
}
