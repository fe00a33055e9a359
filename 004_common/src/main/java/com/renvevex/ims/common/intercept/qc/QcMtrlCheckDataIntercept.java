/*
 * Checks a material inspection configuration (qc_mtrl) row. getSql looks up one row by org_code
 * and mtrl_code, joining material attributes and the sampling-type name. check runs the
 * organization authority check on any row that exists, then applies the check_type bits: 0x001
 * rejects a missing row and 0x400 rejects a row whose is_valid is n. Bit 0x200 switches both
 * failures to an alternate message key. The mtrl_code and org_code shown in messages come from
 * params, not from the row.
 */
package com.renvevex.ims.common.intercept.qc;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckBridgeHelper;

import java.math.BigInteger;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 	原材料检验配置定义拦截器
 */
public class QcMtrlCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private CheckBridgeHelper checkBridgeHelper;
	
	@Override
	public String getModelCode() {
		return "qc_mtrl";
	}
	
	@Override
	public boolean isBaseCheck(DataRow params) {
		return false;
	}
	
	@Override
	public String getSql(DataRow params) {
		return 	"select qc_mtrl.*,\n" + //
				"bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mg_type,bs_mtrl.munit,bs_mtrl.is_use_sku,qc_spl_type.spl_type_name\n" + //
				"from qc_mtrl\n" + //
				"left join bs_mtrl on bs_mtrl.org_code = qc_mtrl.org_code and bs_mtrl.mtrl_code = qc_mtrl.mtrl_code\n" + //
				"left join qc_spl_type on qc_spl_type.org_code = qc_mtrl.org_code and qc_spl_type.spl_type_code = qc_mtrl.spl_type_code\n" + //
				"where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code";
	}

	/**
	 * 检查拦截
	 * <p> 1.检查机构权限
	 * <p> 2.检查数据是否存在
	 * <p> 3.检查数据IS_VALID字段是否有效(IS_VALID=n时报错)
	 * 
	 */
	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

		// The authority check does not depend on check_type, so it runs for every call that has a
		// row.
		if(dataRow != null) {
			// 1.检查机构权限
			checkBridgeHelper.checkOrgAuthority(dataRow);
		}
		
		// Without bit 0x001, a missing row is accepted and no later test applies, since the 0x400
		// test also needs a row.
		if(CoreUtils.bitIsSet(checkType, 0x001L) && dataRow == null) {
			if(CoreUtils.bitIsSet(checkType, 0x200L)) {
				// 数据不存在
				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0653", new Object[] { DataRowUtils.getStringOrOld(params, "mtrl_code"), DataRowUtils.getStringOrOld(params, "org_code") }));
			} else {
				// 数据不存在
				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0193", new Object[] { DataRowUtils.getStringOrOld(params, "mtrl_code"), DataRowUtils.getStringOrOld(params, "org_code") }));
			}
		}

		if(CoreUtils.bitIsSet(checkType, 0x400L) && dataRow != null) {
			// Only the exact value n fails; a null or any other is_valid value passes.
			if(Objects.equals("n", dataRow.getString("is_valid"))) {
				if(CoreUtils.bitIsSet(checkType, 0x200L)) {
					// 数据未启用
					throw new BusinessException(messageHelper.getAsFormat("qc.msg.0654", new Object[] { DataRowUtils.getStringOrOld(params, "mtrl_code"), DataRowUtils.getStringOrOld(params, "org_code") }));
				} else {
					// 数据未启用
					throw new BusinessException(messageHelper.getAsFormat("qc.msg.0196", new Object[] { DataRowUtils.getStringOrOld(params, "mtrl_code"), DataRowUtils.getStringOrOld(params, "org_code") }));
				}
			}
		}
	}
}
