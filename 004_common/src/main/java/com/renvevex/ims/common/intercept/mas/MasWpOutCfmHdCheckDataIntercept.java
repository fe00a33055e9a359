/*
 * Loads a mas_wpout_cfm_hd row together with the mo_job_dt_code of its mas_wp_out order, and
 * guards receipt and lot generation with check_type flags. check does not call the inherited
 * check, and when no row was found it accepts without error. Otherwise each set flag is tested in
 * the order 2048, 512, 1024. The first failure throws a BusinessException whose message is
 * formatted with out_cfm_code.
 */
package com.renvevex.ims.common.intercept.mas;

import static org.apache.commons.lang3.StringUtils.LF;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class MasWpOutCfmHdCheckDataIntercept extends AbstractCheckDataIntercept{
	
	@Autowired
	protected MessageHelper messageHelper;
	
	@Override
	public String getModelCode() {
		return "mas_wpout_cfm_hd";
	}
	@Override
	public String getSql(final DataRow params) {
		return "select mas_wpout_cfm_hd.*,mas_wp_out.mo_job_dt_code " + LF+
				"from mas_wpout_cfm_hd left join mas_wp_out on mas_wpout_cfm_hd.wp_out_code = mas_wp_out.wp_out_code " + LF+
				"and mas_wpout_cfm_hd.org_code = mas_wp_out.org_code " + LF+
				"where  mas_wpout_cfm_hd.org_code=:org_code and mas_wpout_cfm_hd.out_cfm_code =:out_cfm_code ";
	}
	
	@Override
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		if(null != dataRow) {
	        //已接收,不能重复接收
			if(CoreUtils.bitIsSet(checkType,2048) && "y".equals(dataRow.getString("is_rcv_cfm"))) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0047", new Object[]{dataRow.getString("out_cfm_code")}));
			}
	        //未接收,不能生成批次
			if(CoreUtils.bitIsSet(checkType,512) && "n".equals(dataRow.getString("is_rcv_cfm"))) {
		        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0048", new Object[]{dataRow.getString("out_cfm_code")}));
			}
	        //已生成批次,不能重复生成批次
			if(CoreUtils.bitIsSet(checkType,1024) && dataRow.existsAndNotEmpty("cl_code")) {
		        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0053", new Object[]{dataRow.getString("out_cfm_code")}));
			}
		}
		
		
	}
	
}
