/*
 * Lists registered boxes holding at least one LPN that have no matching sup_asn_box row, with
 * material, supplier, organisation and creator/updater names joined in. Before each select,
 * beforeSelect sets a default order and writes a marker into the fixed parameters that says
 * whether the current user has any supplier-account link. The SQL provider reads that marker and,
 * when it is set, limits rows to suppliers linked to that user.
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

@DataModel("sup/supUnshippedBoxQuery")
public class SupUnshippedBoxQueryModel extends QueryDataModel{
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	/**
	 * Fixed-parameter key used only as a flag between beforeSelect and the SQL provider; any
	 * non-empty value turns on the supplier filter.
	 */
	private final String USER_NAME_ = "__user_name__";
	public SupUnshippedBoxQueryModel() {
		//基本信息
		setModelCode("sup_unshipped_box_query");
		setTableName("sup_box_reg");	
		setBaseSelectSql("select b.*, m.mtrl_name ,m.mtrl_desc ,m.munit,sup.sup_name ,\n" + 
				"r.org_name ,vcn.created_name,vun.updated_name\n" + 
				"from sup_box_reg b\n" + 
				"left join bs_mtrl m on m.org_code =b.org_code and m.mtrl_code =b.mtrl_code\n" + 
				"left join bs_sup sup on sup.sup_code =b.sup_code \n" + 
				"left join sup_asn_box a on a.box_code =b.box_code \n" + 
				"left join ims_org r on r.org_code =b.org_code \n" + 
				"left join vi_created_name vcn on vcn.user_code = b.created_by \n" + 
				"left join vi_updated_name vun on vun.user_code = b.updated_by\n" + 
				"where 1=1 and a.box_code is null and b.lpn_count>0"); 
				//动态改变sql
				setBaseSelectSqlProvider((eventObject) -> {
					// A missing marker counts as empty, so the unfiltered base SQL is used.
					String userName = (eventObject.getFixedParams().exists(USER_NAME_) ? eventObject.getFixedParams().getString(USER_NAME_) : "") ;
					StringBuilder stringBuilder = new StringBuilder(this.getBaseSelectSql());
					if(userName.length() > 0) {
						// The clause binds :current_user_code rather than the marker value, so the
						// marker only switches the filter on or off.
						stringBuilder.append(" and exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= b.sup_code and bs_sup_acc.user_code=:current_user_code)");
						return stringBuilder.toString();
					}
					return getBaseSelectSql();
					
				});
		
	}
	@Override
	 protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// Only an empty order is replaced, so a caller's own sort order is kept.
		if (StringUtils.isEmpty(selectParams.getOrderBy())) {
			selectParams.setOrderBy("org_code asc,sup_code asc,created_date asc");			
		}
		String sql = "select 1 from bs_sup_acc where bs_sup_acc.user_code=:user_code ";		
		DataRow params = DataRowImpl.create();
		params.setString("user_code", fixedParams.getString("current_user_code"));
		boolean hasData = masterDaoHelper.hasData(sql, params);
		if(hasData) {
			fixedParams.setString(USER_NAME_, fixedParams.getString("current_user_code"));
		}else {
			fixedParams.setString(USER_NAME_, "");
		}		
	}
}
