/*
 * Looks up one online adjustment reason row from vi_bs_online_adj_reason by org_code and
 * oladj_type_code. No extra check is overridden.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/**
 * 在线调机原因信息-基础设备资料-查询
 * 
 */
public class ViBsOnlineAdjReasonCheckDataIntercept extends AbstractCheckDataIntercept
{

	@Override
	public String getModelCode()
	{
		return "vi_bs_online_adj_reason";
	}

	@Override
	public String[] getKeyColumns(DataRow params)
	{
		return new String[] { "org_code", "oladj_type_code" };
	}

	@Override
	public String getSql(DataRow params)
	{
		StringBuilder sb = new StringBuilder();
		// Filters on the same two names returned by getKeyColumns, and the query selects every
		// view column.
		sb.append(" select * from vi_bs_online_adj_reason where org_code =:org_code and oladj_type_code =:oladj_type_code");
		return sb.toString();
	}

}
