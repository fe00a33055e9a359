/*
 * Supplies the model code, key columns and query that read one vi_bs_spl_tool row by org_code and
 * spl_tool_code. It overrides no check logic.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 数据获取
 */
public class ViBsSplToolCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected CheckHelper checkHelper;

	@Override
	public String getModelCode() {
		return "vi_bs_spl_tool";
	}

	@Override
	public String[] getKeyColumns(final DataRow params) {
		// Key names match the :org_code and :spl_tool_code placeholders in getSql, so params must
		// carry both values.
		return new String[] { "org_code", "spl_tool_code" };
	}

	@Override
	public String getSql(final DataRow params) {
		StringBuilder sql = new StringBuilder();

		sql.append("select * from vi_bs_spl_tool \n");
		sql.append("where vi_bs_spl_tool.org_code=:org_code and vi_bs_spl_tool.spl_tool_code=:spl_tool_code");

		return sql.toString();
	}

}
