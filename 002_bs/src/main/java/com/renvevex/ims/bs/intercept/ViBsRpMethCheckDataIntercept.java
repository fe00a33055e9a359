/*
 * Supplies the model code, key columns and query that read one vi_bs_rp_meth row by org_code and
 * rp_meth_code, with no extra checks.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/**
 * 查询“作业方式”数据是否存在
 */
public class ViBsRpMethCheckDataIntercept extends AbstractCheckDataIntercept {

	@Override
	public String getModelCode() {
		return "vi_bs_rp_meth";
	}

	@Override
	public String[] getKeyColumns(final DataRow params) {
		// Key names match the :org_code and :rp_meth_code placeholders in getSql.
		return new String[] { "org_code", "rp_meth_code" };
	}

	@Override
	public String getSql(final DataRow params) {
		StringBuilder sql = new StringBuilder();
		sql.append("select * from vi_bs_rp_meth\n");
		sql.append("where vi_bs_rp_meth.org_code=:org_code and vi_bs_rp_meth.rp_meth_code=:rp_meth_code");
		return sql.toString();
	}

}
