/*
 * Summarizes supplier LPN registrations per material, supplier and organization, with the latest
 * creation date and with counts and quantities split by print state. It also splits them by
 * whether each LPN is packed into a box (sup_box_lpn) and whether it sits on an ASN (sup_asn_lpn).
 * The base SQL ends at its where conditions. The provider registered in the constructor appends
 * the optional supplier restriction and then the group by, depending on the USER_NAME_ marker set
 * in beforeSelect.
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

@DataModel("sup/supStatisLpnQuery")
public class SupStatisLpnQueryModel extends QueryDataModel
{   @Autowired
    protected MasterDaoHelper masterDaoHelper;
	/**
	 * Holds the current user code for supplier accounts and an empty string otherwise, which the
	 * provider checks by length.
	 */
	private final String USER_NAME_="__user_name__";
	public SupStatisLpnQueryModel() {
		setModelCode("sup_statis_lpn_query");
		setTableName("sup_lpn_reg");

		// Each joined row adds to exactly one side of each pair. Four LPNs of 10, 20, 30 and 40,
		// with the first two boxed and the third on an ASN, give inbox 2/30, notinbox 2/70, asn
		// 1/30 and noasn 3/70. An LPN with several sup_box_lpn or sup_asn_lpn rows joins once per
		// row and is summed that many times. The $[...] condition sits before anything the
		// provider appends, so it stays in the where clause.
		setBaseSelectSql("select "+"\n"
		        + "cast(row_number() over(order by 1) as varchar(128)) global_id,"+"\n"
		        + "max(l.created_date) created_date,"+"\n"
		        + "count(1) sup_lpn_reg_count,"+"\n"
		        + "sum(case when l.is_print =N'y' then 1 else 0 end) sup_lpn_print_count,"+"\n"
		        + "sum(case when l.is_print =N'n' then 1 else 0 end ) sup_lpn_unprint_count,"+"\n"
		        + "sum(case when bl.lpn is null then 0 else 1 end ) sup_inbox_count,"+"\n"
		        + "sum(case when bl.lpn is null then 1 else 0 end ) sup_notinbox_count,"+"\n"
		        + "sum(case when al.lpn is null then 0 else 1 end ) sup_lpn_asn_count,"+"\n"
		        + "sum(case when al.lpn is null then 1 else 0 end ) sup_lpn_noasn_count,"+"\n"

		        + "sum(l.lpn_qty) sup_Lpn_reg_qty,"+"\n"
		        + "sum(case when l.is_print ='y' then l.lpn_qty else 0 end) sup_lpn_print_qty,"+"\n"
		        + "sum(case when l.is_print ='n' then l.lpn_qty else 0 end ) sup_lpn_unprint_qty,"+"\n"
		        + "sum(case when bl.lpn is null then 0 else l.lpn_qty end ) sup_inbox_qty,"+"\n"
		        + "sum(case when bl.lpn is null then l.lpn_qty else 0 end ) sup_notinbox_qty,"+"\n"
		        + "sum(case when al.lpn is null then 0 else l.lpn_qty end ) sup_lpn_asn_qty,"+"\n"
		        + "sum(case when al.lpn is null then l.lpn_qty else 0 end ) sup_lpn_noasn_qty,"+"\n"


		        + "m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit,sup.sup_code ,sup.sup_name ,r.org_code,r.org_name "+"\n"
		        + "from sup_lpn_reg l"+"\n"
		        + "left join bs_mtrl m on m.org_code =l.org_code and m.mtrl_code =l.mtrl_code"+"\n"
		        + "left join bs_sup sup on sup.sup_code =l.sup_code "+"\n"
		        + "left join sup_box_lpn bl on bl.lpn =l.lpn "+"\n"
		        + "left join sup_asn_lpn al on al.lpn =l.lpn "+"\n"
		        + "left join ims_org r on r.org_code =l.org_code "+"\n"
			    + "left join vi_created_name vcn on vcn.user_code = l.created_by "+"\n"
			    + "left join vi_updated_name vun on vun.user_code = l.updated_by"+"\n"
			    + "where 1=1"
				+ "\n$[l.created_date = created_date]"
				+ "\n"
		   );
		// Supplier accounts only see their own suppliers' data; the group by is appended last
		this.setBaseSelectSqlProvider(eventObject -> {
			// An absent key counts as empty, so the query is then grouped without the supplier
			// restriction.
			String userName = eventObject.getFixedParams().exists(USER_NAME_) ? eventObject.getFixedParams().getString(USER_NAME_) : StringUtils.EMPTY;
			StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
			if (userName.length() > 0) {
				stringBuilder.append(" and exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= l.sup_code and bs_sup_acc.user_code=:current_user_code)"+"\n");
				// Both branches append the same group by; they differ only in the exists clause
				// placed before it.
				stringBuilder.append(" group by m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit,sup.sup_code ,sup.sup_name,r.org_code,r.org_name ");
				return stringBuilder.toString();
			}
			stringBuilder.append(" group by m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit,sup.sup_code ,sup.sup_name,r.org_code,r.org_name ");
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
			selectParams.setOrderBy("org_code,sup_code,sup_lpn_reg_qty desc");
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
