/*
 * Supplies the model code, key columns and query that read one vi_bs_stockbrw_reason row by
 * org_code and stockbrw_reason_code, adding no checks.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 盘点原因代码
 */
public class ViBsStockbrwReasonCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected CheckHelper checkHelper;

	@Override
	public String getModelCode() {
		return "vi_bs_stockbrw_reason";
	}

	@Override
	public String[] getKeyColumns(final DataRow params) {
		// Key names match the :org_code and :stockbrw_reason_code placeholders, so params must
		// carry both values for the query to bind.
		return new String[] { "org_code", "stockbrw_reason_code" };
	}

	@Override
	public String getSql(final DataRow params) {
		StringBuilder sql = new StringBuilder();

		sql.append("select * from vi_bs_stockbrw_reason \n");
		sql.append("where vi_bs_stockbrw_reason.org_code=:org_code and vi_bs_stockbrw_reason.stockbrw_reason_code=:stockbrw_reason_code");

		return sql.toString();
	}

}
