/*
 * Checks that a sub_code is recorded in bs_mo_mtrlloc for the given org_code and mo_code. When
 * check_type bit 512 is set and no dataRow is passed, check throws smt.msg.0235; otherwise it
 * returns without effect.
 */
package com.renvevex.ims.common.intercept.smt;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 智能仓-整盘借出-子表-SMT副仓库自动校验
 */
public class SmtWholeLpnBorrowSubCodeTCheckDataIntercept
		extends AbstractCheckDataIntercept {

	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private MessageHelper messageHelper;

	@Override
	public String getModelCode() {
		return "whole_lpn_borrow_sub_code_t";
	}

	@Override
	public String[] getKeyColumns(DataRow params) {
		return new String[] { "sub_code" };
	}

	@Override
	public String getSql(DataRow params) {
		String sql = "";

		// Grouping by sub_code gives one row however many bs_mo_mtrlloc entries share that
		// sub_code under the order.
		sql = "select sub_code \n";
		sql += "from bs_mo_mtrlloc \n";
		sql += "where org_code=:org_code and mo_code=:mo_code and sub_code=:sub_code\n";
		sql += "group by sub_code \n";
		return sql;
	}

	@Override
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // Only bit 512 is tested here; other bits do nothing.
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            checkDataIsExists(params, dataRow);
        }
	}

	private void checkDataIsExists(DataRow params, DataRow dataRow) {
		// Any non-null row is accepted as proof of existence.
		if (null == dataRow) {
			params.getString("org_code");
			String moCode = params.getString("mo_code");
			params.getString("dev_code");
			String subCode = params.getString("sub_code");
			// Message arguments are the sub_code first, then the mo_code.
			String msg = messageHelper.getAsFormat("smt.msg.0235",
					new Object[] { subCode, moCode });
			throw new BusinessException(msg);
		}
	}
}
