/*
 * Looks up one change-reason row from vi_bs_pr_reason by org_code and pr_reason_code. No extra
 * check is overridden.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/**
 * 变更原因代码-查询
 *
 */
public class ViBsPrReasonCheckDataIntercept extends AbstractCheckDataIntercept
{
	
	@Override
	public String getModelCode()
	{
		return "vi_bs_pr_reason";
	}

	@Override
	public String[] getKeyColumns(DataRow params)
	{
		return new String[] { "org_code","pr_reason_code"};
	}

	@Override
	public String getSql(DataRow params) {
		StringBuilder sb = new StringBuilder();
		sb.append("select * from \n");
		sb.append("vi_bs_pr_reason\n");
		// The named parameters match the key columns from getKeyColumns.
		sb.append("where vi_bs_pr_reason.org_code=:org_code and vi_bs_pr_reason.pr_reason_code=:pr_reason_code");
		return sb.toString();
	}
}
