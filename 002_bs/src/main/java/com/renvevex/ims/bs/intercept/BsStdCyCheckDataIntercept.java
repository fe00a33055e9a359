/*
 * Checks a bs_std_cy record against request params, picking the rules from the bits of
 * params.check_type. getSql gives a named-parameter query keyed by org, product, BOM side,
 * production line and cy_pnum. check compares the row it receives with params: bit 512 requires
 * the same pl_code and bit 1024 the same prod_code. Each mismatch throws BusinessException naming
 * org, line and product.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsStdCyCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	private CheckHelper checkHelper;

	public String getModelCode() {
		return "bs_std_cy";
	}

	/**
	 * The five named parameters must all be bound, so params has to carry org_code, prod_code,
	 * bom_side, pl_code and cy_pnum.
	 */
	public String getSql(DataRow params) {
		StringBuilder querySql = new StringBuilder();
		querySql.append("select bs_std_cy.* from bs_std_cy");
		querySql.append(" where bs_std_cy.org_code =:org_code and bs_std_cy.prod_code = :prod_code and bs_std_cy.bom_side=:bom_side and bs_std_cy.pl_code = :pl_code and bs_std_cy.cy_pnum=:cy_pnum ");
		return querySql.toString();
	}

	@Override

	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

		// With a null row neither bit is tested and the call returns without error.
		if (dataRow != null) {
			if (CoreUtils.bitIsSet(checkType, 512L)) {// 生产线一致
				checkPlEq(params, dataRow);
			}
			if (CoreUtils.bitIsSet(checkType, 1024L)) {// 产品一致
				checkProdEq(params, dataRow);
			}
		}

	}



	private void checkProdEq(DataRow params, DataRow dataRow) {
		// prod_code is checked in params before the comparison; equals is called on the row's
		// value, so the row must carry prod_code.
		checkHelper.checkParams(params, new String[] { "prod_code" }, 5L);
		String prodCode = dataRow.getString("prod_code");
		if (!prodCode.equals(params.getString("prod_code"))) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(params, new String[] { "org_code", "pl_code", "prod_code" }));
		}
	}

	private void checkPlEq(DataRow params, DataRow dataRow) {
		// Same shape as checkProdEq but on pl_code; both build the same message fields.
		checkHelper.checkParams(params, new String[] { "pl_code" }, 5L);
		String plCode = dataRow.getString("pl_code");
		if (!plCode.equals(params.getString("pl_code"))) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(params, new String[] { "org_code", "pl_code", "prod_code" }));
		}
	}

}
