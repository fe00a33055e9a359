/*
 * Supplies the ims_role check with its model code and a query that reads one role row by
 * role_code, adding its name text for the current locale as role_name.
 */
package com.renvevex.ims.system.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class ImsRoleCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	private CheckHelper checkHelper;

	@Override
	public String getModelCode() {
		return "ims_role";
	}

	@Override
	public String getSql(final DataRow params) {
		// The left join keeps the role row when no message exists in the current locale. role_name
		// is then null.
		String sql = "select ims_role.*,\n"
				+ "ims_message.msg_value as role_name\n"
				+ "from ims_role\n"
				+ "left join ims_message on ims_role.role_name_key=ims_message.msg_key\n"
				+ "and ims_message.locale_code=:current_locale_code\n"
				+ "where ims_role.role_code=:role_code";

		return sql;
	}

}
