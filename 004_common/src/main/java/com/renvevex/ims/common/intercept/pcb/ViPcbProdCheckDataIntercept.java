/*
 * Looks up a product in vi_pcb_prod by org_code and prod_code. When check_type carries flag 512,
 * the found product's phase_type is checked by CheckHelper against the value 4.
 */
package com.renvevex.ims.common.intercept.pcb;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 产品校验拦截器
 * 
 */
public class ViPcbProdCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	private CheckHelper checkHelper;
	@Override
	public String getModelCode() {
		return "vi_pcb_prod";
	}
	@Override
	public String[] getKeyColumns(final DataRow params) {
		return new String[] {"org_code", "prod_code"};
	}

	@Override
	public String getSql(final DataRow params){
		String sql = "select vi_pcb_prod.*\n"
				+"from vi_pcb_prod\n"
				+"where vi_pcb_prod.org_code=:org_code and vi_pcb_prod.prod_code=:prod_code";
		return sql;
	}
	
	@Override
	public void check(final DataRow params,final DataRow dataRow) {
		BigInteger checkType =  CoreUtils.getBigInteger(params, "check_type");
		// No rule runs when the product row is missing, so this method reports no error for a
		// missing product.
		if(dataRow != null){
			//验证产品阶段状态是否为研发
			if(CoreUtils.bitIsSet(checkType, 512)){
				// prod_code labels the record in any message, and the comparison and its outcome
				// are left to CheckHelper.checkStat.
				checkHelper.checkStat(dataRow, "prod_code", "phase_type", 4);
			}
		}
	}
}
