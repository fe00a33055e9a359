/*
 * Describes the mes_mo_trace_mtrl lookup, keyed by org_code, lb_code and lpn. Its check does no
 * validation.
 */
package com.renvevex.ims.common.intercept.mes;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/**
 * 检验信息是否符合要求拦截器
 */
public class MesMoTraceMtrlMesCheckDataIntercept extends AbstractCheckDataIntercept {
	
	public String getModelCode() {
		return "mes_mo_trace_mtrl_mes";
	}

	public String[] getKeyColumns(final DataRow params) {
		String[] keyColumnArr=new String[] {
			"org_code",
			"lb_code",
			"lpn"
		};
		return keyColumnArr;
	}

	public String getSql(final DataRow params) {
		return "select mes_mo_trace_mtrl.* from mes_mo_trace_mtrl \n"
				+ "where mes_mo_trace_mtrl.org_code =:org_code and mes_mo_trace_mtrl.lb_code =:lb_code and mes_mo_trace_mtrl.lpn =:lpn";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		// Both a null row and a found row return without error.
		if(null==dataRow) {
			return;
		}
	}

}
