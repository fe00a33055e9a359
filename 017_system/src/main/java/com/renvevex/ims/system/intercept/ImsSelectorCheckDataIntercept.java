/*
 * Supplies the ims_selector check with its model code and a query that reads one selector row by
 * selector_code, adding its name text for the current locale as selector_name.
 */
package com.renvevex.ims.system.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class ImsSelectorCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	private CheckHelper checkHelper;

	@Override
	public String getModelCode() {
		return "ims_selector";
	}

	@Override
	public String getSql(final DataRow params) {
		// The locale filter is part of the join condition. A selector without text in that locale
		// is still found, with a null selector_name.
		String sql = "select ims_selector.*,\n"
				+ "ims_message.msg_value as selector_name\n"
				+ "from ims_selector\n"
				+ "left join ims_message on ims_selector.selector_name_key=ims_message.msg_key\n"
				+ "and ims_message.locale_code=:current_locale_code\n"
				+ "where ims_selector.selector_code=:selector_code";
		return sql;
	}

}
