/*
 * Declares the lookup for vi_pcb_prod_ver, with org_code, prod_code and prod_ver as the key and a
 * query that returns the view row matching all three. It adds no check of its own.
 */
package com.renvevex.ims.common.intercept.pcb;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/**
 * 产品校验拦截器
 * 
 */
public class ViPcbProdVerCheckDataIntercept extends AbstractCheckDataIntercept {
	@Override
	public String getModelCode() {
		return "vi_pcb_prod_ver";
	}
	@Override
	public String[] getKeyColumns(final DataRow params) {
		return new String[] {"org_code", "prod_code","prod_ver"};
	}
	
	@Override
	public String getSql(final DataRow params){
		String sql =  "select vi_pcb_prod_ver.*\n" +
					  "from vi_pcb_prod_ver\n" +
					  "where vi_pcb_prod_ver.org_code=:org_code and vi_pcb_prod_ver.prod_code=:prod_code and vi_pcb_prod_ver.prod_ver=:prod_ver";

		return sql;
	}
}
