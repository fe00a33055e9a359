/*
 * Supplies the ims_authority check with its model code and a query that reads one authority row by
 * authority_code, adding its name text for the current locale as authority_name.
 */
package com.renvevex.ims.system.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class ImsAuthorityCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	private CheckHelper checkHelper;

	@Override
	public String getModelCode() {
		return "ims_authority";
	}

	@Override
	public String getSql(final DataRow params) {
		// The locale test sits in the join condition, not the where clause. An authority row with
		// no message in that locale is still returned, with a null authority_name.
		String sql = "select ims_authority.*,\n"
				+ "ims_message.msg_value as authority_name\n"
				+ "from ims_authority\n"
				+ "left join ims_message on ims_authority.authority_name_key=ims_message.msg_key\n"
				+ "and ims_message.locale_code=:current_locale_code\n"
				+ "where ims_authority.authority_code=:authority_code";

		return sql;
	}

}
