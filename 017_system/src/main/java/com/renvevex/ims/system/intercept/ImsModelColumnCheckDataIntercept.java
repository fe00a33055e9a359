/*
 * Supplies the ims_model_column check with its model code and a query that reads one column row.
 * The row is identified by the pair model_code and column_code, and its name text for the current
 * locale is added as column_name.
 */
package com.renvevex.ims.system.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class ImsModelColumnCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	private CheckHelper checkHelper;

	@Override
	public String getModelCode() {
		return "ims_model_column";
	}

	@Override
	public String getSql(final DataRow params) {
		// Both named keys must match, since a column_code is looked up within its model_code. The
		// left join leaves column_name null when the locale has no message.
		String sql = "select ims_model_column.*,\n"
				+ "ims_message.msg_value as column_name\n"
				+ "from ims_model_column\n"
				+ "left join ims_message on ims_model_column.column_name_key=ims_message.msg_key\n"
				+ "and ims_message.locale_code=:current_locale_code\n"
				+ "where ims_model_column.model_code=:model_code and ims_model_column.column_code=:column_code";

		return sql;
	}

}
