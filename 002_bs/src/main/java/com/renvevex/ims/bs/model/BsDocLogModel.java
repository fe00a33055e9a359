/*
 * Declares a query model over bs_doc_log that adds the organisation name, the user_name of the
 * user in evt_by, and creator and updater names. A bs_doc_log_data child list holds the data rows
 * of one log entry.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

@DataModel("bs/bsDocLog")
public class BsDocLogModel extends QueryDataModel {

	public BsDocLogModel() {
		super();
		setModelCode("bs_doc_log");
		setBaseSelectSql("select bs_doc_log.*,\n"
				+ "ims_org.org_name,\n"
				+ "ims_user.user_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from bs_doc_log\n"
				+ "left join ims_org on bs_doc_log.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_doc_log.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_doc_log.updated_by=vi_updated_name.user_code\n"
				+ "left join ims_user on ims_user.user_code = bs_doc_log.evt_by \n"
				+ "");
		// The child query is bound by :doclog_code, so it returns only the data rows of a single
		// log entry.
		SubDataModel subDataModel = new SubDataModel("bs_doc_log_data");
		subDataModel.setBaseSelectSql("select * from bs_doc_log_data where doclog_code=:doclog_code");
		this.add(subDataModel);
	}

}
