/*
 * Supplies the model code, key columns and query that read one vi_bs_sl_type row by org_code and
 * sl_type_code.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class ViBsSlTypeCheckDataIntercept extends AbstractCheckDataIntercept {

	@Override
	public String getModelCode() {
		return "vi_bs_sl_type";
	}

	@Override
	public String[] getKeyColumns(final DataRow params) {
		// Key names match the :org_code and :sl_type_code placeholders that the query binds.
		return new String[] {"org_code", "sl_type_code"};
	}

	@Override
	public String getSql(final DataRow params) {
		StringBuilder sql = new StringBuilder();

		sql.append("select *\n");
		sql.append("from vi_bs_sl_type \n");
		sql.append("where vi_bs_sl_type.org_code =:org_code and vi_bs_sl_type.sl_type_code=:sl_type_code");

		return sql.toString();
	}

}
