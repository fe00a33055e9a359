/*
 * Describes the lookup of one mes_mo_lb_acclb row, keyed by org_code, mo_code, lb_code and
 * acclb_code. Its check applies no rule, so every call passes.
 */
package com.renvevex.ims.common.intercept.mes;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 检验信息是否符合要求拦截器
 */
public class MesMoLbAcclbMesCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	private CheckHelper checkHelper;
	
	@Autowired
	private MessageHelper messageHelper;
	
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	
	public String getModelCode() {
		return "mes_mo_lb_acclb_mes";
	}

	public String[] getKeyColumns(final DataRow params) {
		String[] keyColumnArr=new String[] {
			"org_code",
			"mo_code",
			"lb_code",
			"acclb_code"
		};
		return keyColumnArr;
	}

	public String getSql(final DataRow params) {
		return "select * from mes_mo_lb_acclb x where \n"
				+ " x.org_code =:org_code\n"
				+ " and x.mo_code =:mo_code\n"
				+ " and x.lb_code = :lb_code\n"
				+ " and x.acclb_code = :acclb_code\n";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		// The bitmask is read and thrown away. The method never throws on its own, even when
		// dataRow is null.
		CoreUtils.getBigInteger(params,"check_type");
	}

}
