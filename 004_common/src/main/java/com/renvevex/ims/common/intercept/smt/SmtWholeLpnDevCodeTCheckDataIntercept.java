/*
 * Checks that a dev_code is recorded in bs_mo_mtrlloc for the given org_code and mo_code. The
 * lookup also brings the matching bs_dev name fields. When check_type bit 2048 is set and no
 * dataRow is passed, check throws smt.msg.0234.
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
 * 智能仓-整盘借出-子表-借料机台自动校验
 * <p>
 * 按工单从 bs_mo_mtrlloc 过滤借料机台，带出 dev_code,dev_name,dmd_code
 * </p>
 */
public class SmtWholeLpnDevCodeTCheckDataIntercept
		extends AbstractCheckDataIntercept {

	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private MessageHelper messageHelper;

	@Override
	public String getModelCode() {
		return "whole_lpn_borrow_dev_code_t";
	}

	@Override
	public String[] getKeyColumns(DataRow params) {
		return new String[] { "dev_code" };
	}

	@Override
	public String getSql(DataRow params) {
		// The inner query groups by org_code and dev_code so several mtrlloc rows for one device
		// give one row. The left join keeps that row even without a bs_dev entry, leaving dev_name
		// and dmd_code null.
		String sql = "select a.*,b.dev_name,b.dmd_code \n" +
				" from (select org_code,dev_code \n" +
				" from bs_mo_mtrlloc \n" +
				" where org_code=:org_code \n" +
				" and mo_code=:mo_code \n" +
				" and dev_code=:dev_code \n" +
				" group by org_code, dev_code) a \n" +
				" left join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n";
		return sql;
	}

	@Override
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // Only bit 2048 triggers the existence check.
        if (CoreUtils.bitIsSet(checkType, 2048L)) {
            checkDataIsExists(params, dataRow);
        }
	}

	private void checkDataIsExists(DataRow params, DataRow dataRow) {
		if (null == dataRow) {
			// Unlike the sibling checks, the message gets the column label for mo_code as well as
			// its value, giving the order dev_code, label, value.
			String moCode = messageHelper.getColumn("mo_code");
			String moCodeValue = params.getString("mo_code");
			String devCode = params.getString("dev_code");
			String msg = messageHelper.getAsFormat("smt.msg.0234",
					new Object[] { devCode, moCode, moCodeValue });
			throw new BusinessException(msg);
		}
	}
}
