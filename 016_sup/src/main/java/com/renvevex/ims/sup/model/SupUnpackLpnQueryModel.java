/*
 * Lists registered LPNs that are not packed into any box, with material, supplier, organization
 * and user names. beforeSelect runs before each query and sets a default sort and the USER_NAME_
 * marker. The provider registered in the constructor appends a supplier restriction to the base
 * SQL when that marker holds a user code.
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

@DataModel("sup/supUnpackLpnQuery")
public class SupUnpackLpnQueryModel extends QueryDataModel
{
      @Autowired
      protected MasterDaoHelper masterDaoHelper;
      /**
       * Holds the current user code for supplier accounts and an empty string otherwise; the
       * provider reads it.
       */
      private final String USER_NAME_="__user_name__";
     public SupUnpackLpnQueryModel()
     {
	    setModelCode("sup_unpack_lpn_query");
	    setTableName("sup_lpn_reg");

	    // The left join to sup_box_lpn combined with a.lpn is null keeps only LPNs with no box
	    // row. Every kept row has a null match, so each registration appears exactly once.
	    setBaseSelectSql("select l.*, m.mtrl_name ,m.mtrl_desc ,m.munit,sup.sup_name ,"+"\n"
		        + "r.org_name ,vcn.created_name,vun.updated_name"+"\n"
		        + "from sup_lpn_reg l"+"\n"
		        + "left join bs_mtrl m on m.org_code =l.org_code and m.mtrl_code =l.mtrl_code"+"\n"
		        + "left join bs_sup sup on sup.sup_code =l.sup_code"+"\n"
		        + "left join sup_box_lpn a on a.lpn =l.lpn"+"\n"
		        + "left join ims_org r on r.org_code =l.org_code"+"\n"
			    + "left join vi_created_name vcn on vcn.user_code = l.created_by"+"\n"
			    + "left join vi_updated_name vun on vun.user_code = l.updated_by"+"\n"
			    + "where 1=1 and a.lpn is null"
		   );
	    // Supplier accounts only see their own suppliers' data
	    this.setBaseSelectSqlProvider(eventObject -> {
            String userName = eventObject.getFixedParams().exists(USER_NAME_) ? eventObject.getFixedParams().getString(USER_NAME_) : StringUtils.EMPTY;
            StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
            if (userName.length() > 0) {
                // Appended straight after a.lpn is null, so it adds one more and-condition, bound
                // to :current_user_code.
                stringBuilder.append(" and exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= l.sup_code and bs_sup_acc.user_code=:current_user_code)");
                return stringBuilder.toString();
            }
            return getBaseSelectSql();
        });

	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams)
	{
		fixedParams.setObject("org_power_list",this.authorityHelper.getWhereOrgList("select"));
		// The default sort applies only when the caller gave none.
		if(StringUtils.isEmpty(selectParams.getOrderBy()))
		{
			selectParams.setOrderBy("org_code asc,sup_code asc,created_date asc");
		}
		String sql="select 1 from bs_sup_acc where bs_sup_acc.user_code=:user_code ";
		DataRow p=DataRowImpl.create();
    	p.setString("user_code", fixedParams.getString("current_user_code"));
    	// Any bs_sup_acc row for the current user marks a supplier account and turns on the
    	// restriction; otherwise an empty string turns it off.
    	boolean hasData=masterDaoHelper.hasData(sql, p);
		if (hasData) {
			fixedParams.setString(USER_NAME_, fixedParams.getString("current_user_code"));
		} else {
			fixedParams.setString(USER_NAME_, StringUtils.EMPTY);
		}
	}
}
