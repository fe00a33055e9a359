/*
 * Validates a tool row for model bs_mtool_pls, which getSql loads by org_code and mtool_code
 * together with the tool's model and extra columns from bs_mtool_md_pls and bs_mtool_pls. check
 * applies a single flag test, on mmd_type.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMtoolPlsCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected CheckHelper checkHelper;

	@Autowired
	private MasterDaoHelper masterDaoHelper;

	@Autowired
	private MessageHelper messageHelper;

	@Override
	public String getModelCode() {
		return "bs_mtool_pls";
	}

	@Override
	public String getSql(DataRow params) {
		// The inner join returns nothing for a tool that has no bs_mtool_md row. The two left
		// joins keep the tool even when its bs_mtool_md_pls or bs_mtool_pls row is missing, and
		// those columns then come back null.
		return "select bs_mtool.*,bs_mtool_md.mmd_name,bs_mtool_md.mmd_type,bs_mtool_md_pls.pls_mt_type,bs_mtool_md_pls.tonnage_up,bs_mtool_md_pls.tonnage_low,bs_mtool_md_pls.mt_weight,bs_mtool_pls.cycle_time,bs_mtool_pls.cavity_qty,bs_mtool_pls.modle_number\n" +
				"from bs_mtool \n" +
				"inner join bs_mtool_md on bs_mtool.mmd_code=bs_mtool_md.mmd_code and bs_mtool.org_code=bs_mtool_md.org_code\n"+
				"left join bs_mtool_md_pls on bs_mtool.mmd_code=bs_mtool_md_pls.mmd_code and bs_mtool.org_code=bs_mtool_md_pls.org_code\n"+
				"left join bs_mtool_pls on bs_mtool.mtool_code=bs_mtool_pls.mtool_code and bs_mtool.org_code=bs_mtool_pls.org_code\n"+
				"where bs_mtool.org_code=:org_code and bs_mtool.mtool_code=:mtool_code";
	}

	/** 自定义额外的检查 */
	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

		// 只允许治具类型为 9
		if (CoreUtils.bitIsSet(checkType, 512)) {
			// A null row, or one without an mmd_type column, passes. Any other mmd_type than 9,
			// such as 5, throws with the tool code and its type in the message.
			if (dataRow != null && dataRow.exists("mmd_type")
					&& 9 != dataRow.getInt("mmd_type")) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mtool_code", "mmd_type"));
			}
		}

	}
}
