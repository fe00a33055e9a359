/*
 * Lists shipped LPNs: each sup_asn_lpn row joined with its ASN header, supplier, registered LPN
 * quantities, material, PO code and creator and updater names. beforeSelect runs before each query
 * and binds the organization list, a creation-date window and a marker under USER_NAME_. The
 * provider registered in the constructor reads that marker and appends a supplier restriction to
 * the base SQL only when the marker holds a user code.
 */
package com.renvevex.ims.sup.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("sup/supShippedLpnQuery")
public class SupShippedLpnQueryModel extends QueryDataModel
{   @Autowired
    protected MasterDaoHelper masterDaoHelper;
	/**
	 * Key shared by beforeSelect and the SQL provider; it holds the current user code for supplier
	 * users and an empty string for everyone else.
	 */
	private final String USER_NAME_="__user_name__";
	public SupShippedLpnQueryModel()
	{
		setModelCode("sup_shipped_lpn_query");
		setTableName("sup_asn_lpn");

		// temp_lpn keeps only LPN registrations created between :start and :end, so shipped LPNs
		// registered outside that window still list, but with empty quantity, material and PO
		// columns. temp_dt groups ASN lines by org, ASN, material and PO so each combination joins
		// once instead of multiplying rows.
		setBaseSelectSql("with temp_lpn as("
				+ "\nselect org_code ,lpn ,mtrl_code ,lpn_qty ,mtrl_qtys from sup_lpn_reg "
				+ "\nwhere (created_date between :start and :end) and org_code in(:org_power_list)"
				+ "\n$[org_code=org_code]"
				+ "\n$[mtrl_code=mtrl_code]"
				+ "\n$[sup_code=sup_code]"
				+ "\n),"
				+ "\ntemp_dt as ("
				+ "\nselect org_code ,asn_code ,mtrl_code ,po_code  from sup_asn_mtrl_dt "
				+ "\nwhere 1=1  and org_code in(:org_power_list) "
				+ "\n$[org_code=org_code]"
				+ "\n$[mtrl_code=mtrl_code]"
				+ "\n$[po_code=po_code]"
				+ "\ngroup by  org_code ,asn_code ,mtrl_code ,po_code "
				+ "\n)"
				+ "\nselect l.*, s.sup_code ,s.sup_name ,h.is_audit ,h.ro_code,h.sup_send_date ,m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit,p.lpn_qty,p.mtrl_qtys,d.po_code ,h.created_date sup_created_asn_date"
				+ "\n,r.org_name ,vcn.created_name,vun.updated_name"
				+ "\nfrom sup_asn_lpn l"
				+ "\nleft join sup_asn_hd h on h.org_code =l.org_code and h.asn_code =l.asn_code "
				+ "\nleft join bs_sup s on s.sup_code =h.sup_code "
				+ "\nleft join temp_lpn p on p.lpn=l.lpn"
				+ "\nleft join bs_mtrl m on m.org_code =p.org_code and m.mtrl_code =p.mtrl_code"
				+ "\nleft join temp_dt d on d.org_code =p.org_code and d.asn_code=l.asn_code and d.mtrl_code=p.mtrl_code"
				+ "\nleft join ims_org r on r.org_code =h.org_code "
			    + "\nleft join vi_created_name vcn on vcn.user_code = l.created_by "
			    + "\nleft join vi_updated_name vun on vun.user_code = l.updated_by "
			    + "\nwhere 1=1 "
				+ "\n$[l.org_code=org_code]"
				+ "\n$[m.mtrl_code=mtrl_code]"
				+ "\n$[h.sup_code=sup_code]"
				+ "\n$[d.po_code=po_code]"
				+ "\n"
				);

		// Supplier accounts only see their own suppliers' data
		this.setBaseSelectSqlProvider(eventObject -> {

			// A missing key is treated like an empty one, and then the base SQL is returned
			// unchanged.
			String userName = eventObject.getFixedParams().exists(USER_NAME_) ? eventObject.getFixedParams().getString(USER_NAME_) : StringUtils.EMPTY;
			StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
			if (userName.length() > 0) {
				// The clause lands after the base SQL's trailing newline, so it joins the outer
				// where conditions and binds :current_user_code, not the USER_NAME_ value itself.
				stringBuilder.append(" and exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= h.sup_code and bs_sup_acc.user_code=:current_user_code)");
				return stringBuilder.toString();
			}
			return getBaseSelectSql();
		});






	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams)
	{
		fixedParams.setObject("org_power_list",this.authorityHelper.getWhereOrgList("select"));
		 // Both window bounds come from the database server clock through CoreUtils.afterOfDay,
		 // with offsets -180 and 1.
		 fixedParams.setObject("start",CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),-180));
		  fixedParams.setObject("end",CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
		if(StringUtils.isEmpty(selectParams.getOrderBy()))
		{
			selectParams.setOrderBy("org_code,asn_code,po_code");
		}
		String sql="select 1 from bs_sup_acc where bs_sup_acc.user_code=:user_code ";
		DataRow p=DataRowImpl.create();
    	p.setString("user_code", fixedParams.getString("current_user_code"));
    	// Any bs_sup_acc row for the current user marks a supplier account, whose code goes into
    	// USER_NAME_. Everyone else gets an empty string, which the provider reads as no
    	// restriction.
    	boolean hasData=masterDaoHelper.hasData(sql, p);
		if (hasData) {
			fixedParams.setString(USER_NAME_, fixedParams.getString("current_user_code"));
		} else {
			fixedParams.setString(USER_NAME_, StringUtils.EMPTY);
		}
	}
}
