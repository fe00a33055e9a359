/*
 * Validates a tool row (model bs_mtool), joined with fields of its tool model from bs_mtool_md,
 * against check_type flags. getSql loads the row by org_code and mtool_code. check tests the flags
 * in order and throws on the first failure. Most tests require a non-null row, so a missing row
 * passes them. The remaining tests compare the tool's model with a work order process's tool
 * demand, or compare request values with the loaded row.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMtoolCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	protected CheckHelper checkHelper;
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	@Autowired
	private MessageHelper messageHelper;

	@Override
	public String getModelCode() {
		return "bs_mtool";
	}

	@Override
	public String getSql(DataRow params) {
		// bs_mtool_md is left-joined, so a tool whose model row is missing is still returned, with
		// the model columns null.
		return "select bs_mtool.*, bs_mtool_md.mmd_name,bs_mtool_md.mmd_type,bs_mtool_md.is_mtool_rcvtn, "
		        + "bs_mtool_md.need_adjust, bs_mtool_md.scrap_warn_times,bs_mtool_md.scrap_warn_days " + " from "
		        + "bs_mtool \n" + "left join bs_mtool_md on bs_mtool.org_code=bs_mtool_md.org_code \n"
		        + "and bs_mtool.mmd_code=bs_mtool_md.mmd_code \n"
		        + "where bs_mtool.org_code=:org_code and bs_mtool.mtool_code=:mtool_code";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

		// Flag 1024 allows only mmd_type 2 or 3, and a row without an mmd_type column passes. For
		// example, mmd_type 5 throws with the tool code and its type.
		if (CoreUtils.bitIsSet(checkType, 1024) && dataRow != null && dataRow.exists("mmd_type")
		        && 3 != dataRow.getInt("mmd_type") && 2 != dataRow.getInt("mmd_type")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mtool_code", "mmd_type"));
		}

		if (CoreUtils.bitIsSet(checkType, 4096) && dataRow != null && dataRow.exists("mtool_stat")) {
			// Flag 4096 accepts mtool_stat 0 or 1. The result is handed to
			// BusinessAssertion.isTrue together with the message, which is built beforehand.
			boolean flag = dataRow.getInt("mtool_stat") == 0 || dataRow.getInt("mtool_stat") == 1;
			BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(dataRow, "mtool_code", "mtool_stat"));
		}

		// Flag 8192 requires mtool_stat 6 and flag 512 requires mtool_stat 0. Both use the same
		// mtool_stat message.
		if (CoreUtils.bitIsSet(checkType, 8192) && dataRow != null && (dataRow.getInt("mtool_stat") != 6)) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mtool_code", "mtool_stat"));
		}

		if (CoreUtils.bitIsSet(checkType, 512) && dataRow != null && (dataRow.getInt("mtool_stat") != 0)) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mtool_code", "mtool_stat"));
		}

		// 检查治具型号是否已配置在工单工序的治具需求(bs_mo_mn_mtool)中
		if (CoreUtils.bitIsSet(checkType, 16384)) {
			// checkParams is given the three request keys that the demand query below needs.
			checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code" }, 3);
			String sql = "select 1 from bs_mo_mn_mtool bm\n"
					+ "where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code and bm.mmd_code =:mmd_code\n";
			// The query parameters combine the request's org, order and process with the tool's
			// own mmd_code from dataRow. The check therefore asks whether this tool's model is
			// among that process's tool demands.
			DataRow p = new DataRowImpl();
			p.setString("org_code", params.getString("org_code"));
			p.setString("mo_code", params.getString("mo_code"));
			p.setString("wp_code", params.getString("wp_code"));
			p.setString("mmd_code", dataRow.getString("mmd_code"));
			if (!masterDaoHelper.hasData(sql, p)) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0677", //
						params.getString("mtool_code"), params.getString("mo_code"), params.getString("wp_code")));
			}
		}

		//传递的治具模具代码跟选择的数据不一致
		if (CoreUtils.bitIsSet(checkType, 32768) && dataRow != null && params.existsAndNotEmpty("mmd_code") && !params
		        .getString("mmd_code")
		        .equals(dataRow.getString("mmd_code"))) {
			// The comparison runs only when params carries a non-empty mmd_code; an absent value
			// skips the check.
			throw new BusinessException(
			        messageHelper.getAsFormat("bs.msg.2482", dataRow.getString("mtool_code"), dataRow.getString("mmd_code")));
		}

		//传递的仓库代码跟选择的数据不一致
		if (CoreUtils.bitIsSet(checkType, 65536) && dataRow != null && params.existsAndNotEmpty("store_code") && !params
		        .getString("store_code")
		        .equals(dataRow.getString("store_code"))) {
			// Flags 65536 and 131072 share message bs.msg.2479. They differ only in which column
			// name and request value are filled into it.
			String mdCodeMsg = checkHelper.getColumnNameAndValue(params, "store_code");
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2479", dataRow.getString("mtool_code"), mdCodeMsg));
		}
		//传递的库位代码跟选择的数据不一致
		if (CoreUtils.bitIsSet(checkType, 131072) && dataRow != null && params.existsAndNotEmpty("storeloc_code") && !params
		        .getString("storeloc_code")
		        .equals(dataRow.getString("storeloc_code"))) {
			String mdCodeMsg = checkHelper.getColumnNameAndValue(params, "storeloc_code");
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2479", dataRow.getString("mtool_code"), mdCodeMsg));
		}
	}
}
