/*
 * Maintains rows of bs_spc_coef_xr under the bs/bsSpcCoefXr model path: the constructor sets the
 * table code, a listing query that adds creator and updater names, and range rules for four
 * coefficient columns, and beforeUpdateRow rejects updates that blank required coefficients.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

/**
 * 极差系数管理Model
 *
 */
@DataModel("bs/bsSpcCoefXr")
public class BsSpcCoefXrModel extends MasterDataModel {
	public BsSpcCoefXrModel() {
		setModelCode("bs_spc_coef_xr");
		// Left joins keep every coefficient row even when its creator or updater code has no match
		// in the name views; the name columns are then null.
		setBaseSelectSql("select bs_spc_coef_xr.*, \n" +
							"vi_created_name.created_name, \n" +
							"vi_updated_name.updated_name \n" +
						 "from bs_spc_coef_xr \n" +
						 "left join vi_created_name on bs_spc_coef_xr.created_by=vi_created_name.user_code \n" +
						 "left join vi_updated_name on bs_spc_coef_xr.updated_by=vi_updated_name.user_code \n");
		
		// Each xr_ coefficient is checked on update against the range from zero to ten.
		addVerificationRule(new UpdateNumberVerificationRule("xr_a2", 262144L+1, BigDecimal.ZERO, BigDecimal.TEN));
		addVerificationRule(new UpdateNumberVerificationRule("xr_d2", 262144L+1, BigDecimal.ZERO, BigDecimal.TEN));
		addVerificationRule(new UpdateNumberVerificationRule("xr_d3", 262144L+1, BigDecimal.ZERO, BigDecimal.TEN));
		addVerificationRule(new UpdateNumberVerificationRule("xr_d4", 262144L+1, BigDecimal.ZERO, BigDecimal.TEN));
	}
	
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// Events raised for other models, and update types other than update, pass through without
		// these checks.
		if(event.getModel() != this) return;
		if (!"update".equals(event.getUpdateType())) return;
		DataRow currentRow = event.getCurrentRow();
		// A row that carries one of these columns with an empty value stops the update with the
		// column's empty-value message.
		if(currentRow.existsAndIsEmpty("xr_a2"))
			throw new BusinessException(checkHelper.getColumnValueEmptyMsg(currentRow, "xr_a2"));
		if(currentRow.existsAndIsEmpty("xr_d2"))
			throw new BusinessException(checkHelper.getColumnValueEmptyMsg(currentRow, "xr_d2"));
		if(currentRow.existsAndIsEmpty("xr_d4"))
			throw new BusinessException(checkHelper.getColumnValueEmptyMsg(currentRow, "xr_d4"));
	}
}
