/*
 * Checks that a pos_code is recorded in bs_mo_mtrlloc for the given org_code, mo_code and
 * sub_code. When check_type bit 1024 is set and no dataRow is passed, check throws smt.msg.0236;
 * any other case passes silently.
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
 * 智能仓-整盘借出-子表-仓库自动校验
 */
public class SmtWholeLpnBorrowPosCodeTCheckDataIntercept
		extends AbstractCheckDataIntercept {

	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private MessageHelper messageHelper;

	@Override
	public String getModelCode() {
		return "whole_lpn_borrow_pos_code_t";
	}

	@Override
	public String[] getKeyColumns(DataRow params) {
		return new String[] { "pos_code" };
	}

	@Override
	public String getSql(DataRow params) {
		String sql = "";

		// Grouping by pos_code turns repeated bs_mo_mtrlloc entries into one row, and since
		// pos_code is fixed by the filter there is at most one.
		sql = "select pos_code \n";
		sql += "from bs_mo_mtrlloc \n";
		sql += "where org_code=:org_code and mo_code=:mo_code \n";
		sql += "and sub_code=:sub_code and pos_code=:pos_code \n";
		sql += "group by pos_code \n";
		return sql;
	}

	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // Only bit 1024 is tested; every other bit leaves this check doing nothing.
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            checkDataIsExists(params, dataRow);
        }
	}

	private void checkDataIsExists(DataRow params, DataRow dataRow) {
		// A non-null row passes without looking at its contents.
		if (null == dataRow) {
			params.getString("org_code");
			String moCode = params.getString("mo_code");
			params.getString("dev_code");
			String posCode = params.getString("pos_code");
			// Message arguments are the pos_code first, then the mo_code.
			String msg = messageHelper.getAsFormat("smt.msg.0236",
					new Object[] { posCode, moCode });
			throw new BusinessException(msg);
		}
	}
}
