/*
 * Checks submitted data for the bs_lbele_model_column model by looking up a column definition in
 * ims_model_column, using lbele_code and table_name as the key.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class ViModelColumnCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected CheckHelper checkHelper;

	@Override
	public String getModelCode() {
		return "bs_lbele_model_column";
	}

	@Override
	public String[] getKeyColumns(final DataRow params) {
		return new String[] { "lbele_code", "table_name" };
	}
	@Override
	public String getSql(final DataRow params) {
		// Renames ims_model_column fields to the lbele_* and table_name names the keys use. The
		// display name comes from ims_message in current_locale_code, and the left join keeps the
		// column row when that locale has no message.
		return " select ims_model_column.global_id,ims_model_column.column_code as lbele_code,ims_message.msg_value as lbele_name,ims_model_column.column_type as lbele_fdtype,ims_model_column.model_code as table_name from ims_model_column "
				+ "left join ims_message on ims_model_column.column_name_key = ims_message.msg_key "
		        + "and ims_message.locale_code=:current_locale_code where ims_model_column.model_code = :table_name "
				+ "and ims_model_column.column_code = :lbele_code ";
	}
}
