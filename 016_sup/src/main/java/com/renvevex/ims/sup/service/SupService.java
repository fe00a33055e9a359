/*
 * Service calls for supplier-side pages: whether the current user maps to a supplier, the supplier
 * linked to the logged-in user, and the delivery location of an organisation.
 */
package com.renvevex.ims.sup.service;

import com.renvevex.ims.common.service.sup.SupUtilService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class  SupService extends BaseService {
    @Autowired
	private SupUtilService supUtilService;

	@PostConstruct
	public void init() {

	}
	
	/**
	 * 判断是否是供应商用户
	 */
	public DataRow checkUserSupPower() {
		DataRowImpl result = new DataRowImpl();
		DataRow user = supUtilService.getUser();
		// A null user from SupUtilService gives "n"; any user gives "y".
		result.setString("sup_user", user==null ? "n" : "y");
		return result;
	}
		
	
	
	@IgnoreAuthorityCheck
	public DataRow getSupCode() {
		DataRow row = new DataRowImpl();
		row.setString("user_code",this.requestHelper.getUser().getUserCode());
		String getSup = "select bs_sup_acc.global_id,bs_sup_acc.sup_code,bs_sup_acc.user_code,bs_sup_acc.remark,bs_sup.sup_name from bs_sup_acc \n" +
				"inner join bs_sup on bs_sup.sup_code = bs_sup_acc.sup_code \n" +
				"where bs_sup_acc.user_code=:user_code and bs_sup.is_valid = 'y' and bs_sup.authe_state=0";
		DataTable select = masterDaoHelper.select(getSup, row);
		// Zero or several valid suppliers with authe_state 0 both give null, so callers get a row
		// only when the user has exactly one such link.
		if(select.size() == 1) {
			return select.get(0);
		}else {
			return null;
		}
	}
	
	@IgnoreAuthorityCheck
	public DataRow getDnLocCode(DataRow params) {		
		// params must carry org_code; as in getSupCode, a row comes back only when exactly one
		// location matches, otherwise null.
		String getSup = "select a.dn_loc_code ,a.dn_loc_name  from bs_dn_loc a\n" +
				"where a.org_code =:org_code ";
		DataTable select = masterDaoHelper.select(getSup, params);
		if(select.size() == 1) {
			return select.get(0);
		}else {
			return null;
		}
	}
	
	


}
