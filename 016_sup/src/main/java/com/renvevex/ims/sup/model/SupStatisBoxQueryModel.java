/*
 * Summarizes supplier box registrations per material, supplier and organization, giving counts and
 * quantities for printed, unprinted, ASN-linked and unlinked boxes. The base SQL stops at its
 * where clause. The provider registered in the constructor appends an optional supplier
 * restriction and then the group by, based on the USER_NAME_ marker that beforeSelect sets before
 * each query.
 */
package com.renvevex.ims.sup.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("sup/supStatisBoxQuery")
public class SupStatisBoxQueryModel extends QueryDataModel
{    @Autowired
    protected MasterDaoHelper masterDaoHelper;
	/**
	 * Holds the current user code for supplier accounts and an empty string otherwise; read only
	 * by the SQL provider.
	 */
	private final String USER_NAME_="__user_name__";
	public SupStatisBoxQueryModel()
	{
		setModelCode("sup_statis_box_query");
		setTableName("sup_box_reg");

		// A box counts as ASN-linked when it appears in sup_asn_box, and both the linked and
		// unlinked columns need lpn_count above zero. For example, a printed linked box with 2
		// LPNs, an unprinted unlinked box with 1 and a printed unlinked box with 0 give reg 3,
		// print 2, unprint 1, asn 1, noasn 1. is_print values other than 'y' and 'n' count only in
		// the totals.
		setBaseSelectSql(""
		        + "select "+" \n"
		        + "cast(row_number() over(order by 1) as varchar(128)) global_id,"+"\n"
		        + "count(1) sup_box_reg_count,"+"\n"
		        + "sum(case when bx.is_print =N'y' then 1 else 0 end) sup_box_print_count,"+"\n"
		        + "sum(case when bx.is_print =N'n' then 1 else 0 end ) sup_box_unprint_count,"+"\n"
		        + "sum(case when ab.box_code is not null and bx.lpn_count>0 then 1 else 0 end) sup_box_asn_count,"+"\n"
		        + "sum(case when ab.box_code is null and bx.lpn_count>0 then 1 else 0 end ) sup_box_noasn_count,"+"\n"
		        + "sum(bx.m_qty) sup_box_reg_qty,"+"\n"
		        + "sum(case when bx.is_print =N'y' then bx.m_qty else 0 end) sup_box_print_qty,"+"\n"
		        + "sum(case when bx.is_print =N'n' then bx.m_qty else 0 end ) sup_box_unprint_qty,"+"\n"
		        + "sum(case when ab.box_code is not null and bx.lpn_count>0 then bx.m_qty else 0 end ) sup_box_asn_qty,"+"\n"
		        + "sum(case when ab.box_code is null and bx.lpn_count>0 then bx.m_qty else 0 end ) sup_box_noasn_qty,"+"\n"
		        + "m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit,sup.sup_code ,sup.sup_name ,r.org_code,r.org_name "+"\n"
		        + "from sup_box_reg bx"+"\n"
		        + "left join bs_mtrl m on m.org_code =bx.org_code and m.mtrl_code =bx.mtrl_code"+"\n"
		        + "left join bs_sup sup on sup.sup_code =bx.sup_code "+"\n"
		        + "left join sup_asn_box ab on ab.box_code =bx.box_code "+"\n"
		        + "left join ims_org r on r.org_code =bx.org_code "+"\n"
			    + "left join vi_created_name vcn on vcn.user_code = bx.created_by "+"\n"
			    + "left join vi_updated_name vun on vun.user_code = bx.updated_by"+"\n"
			    + "where 1=1 "+"\n"
				);

		// Supplier accounts only see their own suppliers' data; the group by is appended last
		this.setBaseSelectSqlProvider(eventObject -> {
			// The group by has to follow the optional exists clause, which is why both branches
			// append it here instead of it sitting in the base SQL.
			String userName = eventObject.getFixedParams().exists(USER_NAME_) ? eventObject.getFixedParams().getString(USER_NAME_) : StringUtils.EMPTY;
			StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
			if (userName.length() > 0) {
				stringBuilder.append(" and exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= bx.sup_code and bs_sup_acc.user_code=:current_user_code)"+"\n");
				stringBuilder.append("group by m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit,sup.sup_code ,sup.sup_name,r.org_code,r.org_name"+"\n");
				return stringBuilder.toString();
			}
			stringBuilder.append("group by m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit,sup.sup_code ,sup.sup_name,r.org_code,r.org_name"+"\n");
			return stringBuilder.toString();
		});
	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams)
	{
		// The default sort puts the largest registered quantity first within each organization and
		// supplier.
		if(StringUtils.isEmpty(selectParams.getOrderBy()))
		{
			selectParams.setOrderBy("org_code,sup_code,sup_box_reg_qty desc");
		}
		String sql="select 1 from bs_sup_acc where bs_sup_acc.user_code=:user_code ";
		DataRow p=DataRowImpl.create();
    	p.setString("user_code", fixedParams.getString("current_user_code"));
    	// A bs_sup_acc row for the current user turns on the supplier restriction; an empty string
    	// turns it off.
    	boolean hasData=masterDaoHelper.hasData(sql, p);
		if (hasData) {
			fixedParams.setString(USER_NAME_, fixedParams.getString("current_user_code"));
		} else {
			fixedParams.setString(USER_NAME_, StringUtils.EMPTY);
		}
	}
}
