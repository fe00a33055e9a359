/*
 * Loads a mas_wp_out row and applies rules driven by check_type before it is changed. Flag 512
 * adds no check; instead it makes getSql choose a wider query with supplier, department, product,
 * wp and wc names, and without it only the bare row is read. check skips everything when no row is
 * found and does not call the inherited check. It throws a BusinessException for the first failing
 * rule among 1024, 2048 and 4096.
 */
package com.renvevex.ims.common.intercept.mas;

import static org.apache.commons.lang3.StringUtils.LF;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class MasWpOutCheckDataIntercept extends AbstractCheckDataIntercept{
	
	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	
	@Override
	public String getModelCode() {
		return "mas_wp_out";
	}
	@Override
	public String getSql(final DataRow params) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		String qrySql = null;
		if(CoreUtils.bitIsSet(checkType, 512)){
			qrySql = "select mas_wp_out.*," + LF +
					"bs_sup.sup_name,ims_dept.dept_name,bs_mo.prod_code," + LF +
					"bs_mtrl.mtrl_name prod_name,bs_wp.wp_name,bs_wc.wc_name" + LF +
					"from mas_wp_out" + LF +
					"left join bs_sup on mas_wp_out.sup_code = bs_sup.sup_code "+ LF +
					"left join ims_dept on mas_wp_out.dept_code = ims_dept.dept_code "+ " and ims_dept.org_code = mas_wp_out.org_code "+ LF +
					"left join bs_mo on mas_wp_out.mo_code = bs_mo.mo_code "+ " and bs_mo.org_code = mas_wp_out.org_code "+ LF +
					"left join bs_mtrl on bs_mtrl.mtrl_code = bs_mo.prod_code "+ " and bs_mtrl.org_code = bs_mo.org_code "+ LF +
					"left join bs_wp on mas_wp_out.wp_code  = bs_wp.wp_code "+ " and bs_wp.org_code = mas_wp_out.org_code "+ LF +
					"left join bs_wc on mas_wp_out.wc_code = bs_wc.wc_code "+ " and bs_wc.org_code = mas_wp_out.org_code "+ LF +
					"where  mas_wp_out.org_code=:org_code and mas_wp_out.wp_out_code =:wp_out_code ";
		}else {
			qrySql = "select mas_wp_out.*" + LF +
					"from mas_wp_out" + LF +
					"where  mas_wp_out.org_code=:org_code and mas_wp_out.wp_out_code =:wp_out_code ";
		}
		return qrySql;
	}
	@Override
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		if(null == dataRow) return;
		// Under flag 1024, any non-empty next_wp_out_code is rejected with mas.msg.0093, formatted
		// with the order code.
		if(CoreUtils.bitIsSet(checkType,1024) && dataRow.existsAndNotEmpty("next_wp_out_code")) {
	        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0093", new Object[]{dataRow.getString("wp_out_code")}));
		}
		if(CoreUtils.bitIsSet(checkType,2048)) {
			// This lookup binds wp_out_code and org_code from params, not from the loaded row, so
			// the caller must supply both. It needs at least one detail row with out_lb_stat 2.
			String streamSql = "select 1 " + LF+
					"from mas_wp_out_dt dt " + LF+
					" where dt.wp_out_code=:wp_out_code and dt.org_code =:org_code " + LF+
					"and out_lb_stat = 2 ";
			if(!masterDaoHelper.hasData(streamSql, params)) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0220", new Object[]{dataRow.getString("wp_out_code")}));
			}
		}
		// The supplier rule applies only when both params and the row carry a non-empty sup_code.
		// For example, params S1 against a stored S2 throws, while an empty value on either side
		// passes.
		if(CoreUtils.bitIsSet(checkType,4096)&& dataRow.existsAndNotEmpty("sup_code") && params.existsAndNotEmpty("sup_code") && !params.getString("sup_code").equals(dataRow.getString("sup_code"))) {
			// The message arguments are the requested supplier, the order code and the stored
			// supplier, in that order.
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0247", new Object[]{params.getString("sup_code"),dataRow.getString("wp_out_code"),dataRow.getString("sup_code")}));
		}
		
		
	}
}
