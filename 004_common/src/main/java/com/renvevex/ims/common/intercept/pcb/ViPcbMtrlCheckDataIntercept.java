/*
 * Declares the lookup for vi_pcb_mtrl, with org_code and mtrl_code as the key and a query that
 * selects the single view row matching both. It adds no check of its own.
 */
package com.renvevex.ims.common.intercept.pcb;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/**
 * 物料校验拦截器
 * 
 */
public class ViPcbMtrlCheckDataIntercept extends AbstractCheckDataIntercept {

	@Override
	public String getModelCode() {
		return "vi_pcb_mtrl";
	}
	
	@Override
	public String[] getKeyColumns(final DataRow params) {
		return new String[] {"org_code", "mtrl_code"};
	}

	@Override
	public String getSql(final DataRow params){
		String sql =  "select vi_pcb_mtrl.*\n" +
					  "from vi_pcb_mtrl\n" +
					  "where vi_pcb_mtrl.org_code = :org_code and vi_pcb_mtrl.mtrl_code = :mtrl_code\n";
		return sql;
	}
}
