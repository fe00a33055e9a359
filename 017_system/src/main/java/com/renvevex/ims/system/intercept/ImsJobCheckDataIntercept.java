/*
 * Supplies the ims_job check with its model code and a query that reads one job row by job_code,
 * adding its name text for the current locale as job_name.
 */
package com.renvevex.ims.system.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class ImsJobCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	private CheckHelper checkHelper;

	@Override
	public String getModelCode() {
		return "ims_job";
	}

	@Override
	public String getSql(final DataRow params) {
		// The left join keeps the job row even without message text in the current locale. In that
		// case job_name comes back null.
		String sql = "select ims_job.*,\n"
				+ "ims_message.msg_value as job_name\n"
				+ "from ims_job\n"
				+ "left join ims_message on ims_job.job_name_key=ims_message.msg_key\n"
				+ "and ims_message.locale_code=:current_locale_code\n"
				+ "where ims_job.job_code=:job_code";

		return sql;
	}

}
