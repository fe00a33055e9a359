/*
 * Validates a tool model row (model bs_mtool_md) against check_type flags, mostly by testing
 * mmd_type for required or forbidden values. The class overrides only getModelCode and check.
 * Every test sits inside the null check, so a missing row passes all flags. One flag also loads an
 * earlier model, given by mmd_code_old, and requires the two models to have the same type.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMtoolMdCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	protected MessageHelper messageHelper;
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private ColumnMapHelper columnMapHelper;


	@Override
	public String getModelCode() {
		return "bs_mtool_md";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		if (dataRow!=null) {
			if (CoreUtils.bitIsSet(checkType, 1024)) {
				// Flags 1024 and 2048 forbid mmd_type 2 and 3 respectively, and only when the
				// column is present.
				if (dataRow.exists("mmd_type") && 2 == dataRow.getInt("mmd_type")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mmd_code", "mmd_type"));
				}
			}

			if (CoreUtils.bitIsSet(checkType, 2048)) {
				if (dataRow.exists("mmd_type") && 3 == dataRow.getInt("mmd_type")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mmd_code", "mmd_type"));
				}
			}

			if (CoreUtils.bitIsSet(checkType, 512)) {
				// Flags 512, 16384 and 32768 each require one exact mmd_type: 0, 5 and 6
				// respectively.
				if (0 != dataRow.getInt("mmd_type")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mmd_code", "mmd_type"));
				}
			}

			if (CoreUtils.bitIsSet(checkType, 16384)) {
				if (5 != dataRow.getInt("mmd_type")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mmd_code", "mmd_type"));
				}
			}

			if (CoreUtils.bitIsSet(checkType, 32768)) {
				if (6 != dataRow.getInt("mmd_type")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mmd_code", "mmd_type"));
				}
			}

			if (CoreUtils.bitIsSet(checkType, 4096)) {
				// Flag 4096 compares against an earlier model named by mmd_code_old; without that
				// parameter nothing is checked.
				if (params.existsAndNotEmpty("mmd_code_old")) {
					DataRowImpl row =new DataRowImpl();
					row.setString("mmd_code", params.getString("mmd_code_old"));
					row.setString("org_code", params.getString("org_code"));
					// The old model is looked up under the request's org_code, with 9 passed as
					// given. Example: if the new model has mmd_type 1 and the old one 3,
					// bs.msg.2228 reports both codes with their type display names.
					DataRow mmdCode = checkHelper.checkData("bs_mtool_md", row, 9);
					if (mmdCode.getInt("mmd_type") != dataRow.getInt("mmd_type")) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.2228", //
								params.getString("mmd_code"),
								columnMapHelper.getColumnValueName("mmd_type", dataRow.getInt("mmd_type")),//
						        mmdCode.getString("mmd_code"),
								columnMapHelper.getColumnValueName("mmd_type", mmdCode.getInt("mmd_type"))//
						));
					}
				}
			}

			// 刀具无需调刀验证
			if (CoreUtils.bitIsSet(checkType, 8192)) {
				// Only an explicit n fails; a row without a need_adjust column passes.
				if (dataRow.exists("need_adjust") && "n".equals(dataRow.getString("need_adjust"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("bs.msg.2436", //
									messageHelper.getColumn("mmd_code"), dataRow.getString("mmd_code")//
							));
				}
			}

			// 非模具非工装
			if (CoreUtils.bitIsSet(checkType, 65536)) {
				// Flag 65536 rejects mmd_type 5 and 6, exactly the values that flags 16384 and
				// 32768 require.
				if (6 == dataRow.getInt("mmd_type") || 5 == dataRow.getInt("mmd_type")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mmd_code", "mmd_type"));
				}
			}

			// 治具类型不在 0、1、5、6、7、8 之内
			if (CoreUtils.bitIsSet(checkType, 131072)) {
				// Flag 131072 permits only types 0, 1, 5, 6, 7 and 8. For example, 2, 3 or 9
				// throws the mmd_type message.
				if (0 != dataRow.getInt("mmd_type") && 1 != dataRow.getInt("mmd_type") && 5 != dataRow.getInt("mmd_type") && 6 != dataRow.getInt("mmd_type") && 7 != dataRow.getInt("mmd_type") && 8 != dataRow.getInt("mmd_type")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mmd_code", "mmd_type"));
				}
			}
		}
	}
}
