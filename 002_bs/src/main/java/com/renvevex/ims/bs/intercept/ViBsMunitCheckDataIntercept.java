/*
 * Looks up one row from vi_bs_munit by org_code and munit. getKeyColumns and getSql use the same
 * two names, and no extra check is overridden.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class ViBsMunitCheckDataIntercept extends AbstractCheckDataIntercept
{

	@Override
	public String getModelCode()
	{
		return "vi_bs_munit";
	}

	@Override
	public String[] getKeyColumns(DataRow params)
	{
		return new String[] { "org_code", "munit" };
	}

	@Override
	public String getSql(DataRow params)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("select * from \n");
		sb.append("vi_bs_munit\n");
		// The named parameters match the key columns from getKeyColumns.
		sb.append("where vi_bs_munit.org_code=:org_code and vi_bs_munit.munit=:munit");
		return sb.toString();
	}

}
