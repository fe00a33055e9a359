/*
 * Validates pcb_dev_group requests against pcb_component_type, with each rule switched on by a
 * flag in the caller's check_type value. Flag 512 requires that a row already exists for the given
 * org, device group and station. Flag 1024 rejects a device group that already has any station in
 * that org. Each failing rule throws a BusinessException with a formatted message, and the two
 * flags are tested independently.
 */
package com.renvevex.ims.common.intercept.pcb;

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

/**
 * 元件类型校验
 *
 */
public class PcbDevGroupCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	@Autowired
	private CheckHelper checkHelper;
	@Override
	public String getModelCode() {
		return "pcb_dev_group";
	}
	@Override
	public void check(final DataRow params,final DataRow dataRow) {
		BigInteger checkType =  CoreUtils.getBigInteger(params, "check_type");
		if(CoreUtils.bitIsSet(checkType, 512)){ //记录存在性
			// The existence rule is skipped when dataRow is null or wp_code is missing or empty,
			// so those cases pass without an error.
			if(dataRow != null && params.existsAndNotEmpty("wp_code")){
				String sql = "select 1 from pcb_component_type  \n"
						+"where org_code=:org_code and dev_group_code=:dev_group_code and wp_code =:wp_code";
				if (!masterDaoHelper.hasData(sql,params)) {
					// The device group is the first message argument, and org_code plus wp_code
					// together form the second.
					String errMsg = messageHelper.getAsFormat("bs.msg.3333",checkHelper.getColumnNameAndValue(params, "dev_group_code"),checkHelper.getColumnNameAndValue(params, "org_code","wp_code"));
					throw new BusinessException(errMsg);
				}
			}
		}
		if(CoreUtils.bitIsSet(checkType, 1024)){ //相同的元件类型已设置过
			String sql = "select wp_code from pcb_component_type\n"
					+"where org_code=:org_code and dev_group_code=:dev_group_code";
			// Only one matching row is used, and its wp_code goes into the error so the message
			// shows which station already holds this device group.
			DataRow wpData = masterDaoHelper.selectOne(sql,params);
			if(wpData != null){
				// A fresh row is built because the existing station comes from the query and not
				// from params, so params alone cannot label it.
				DataRow errorDr = new DataRowImpl();
				errorDr.setString("dev_group_code", params.getString("dev_group_code"));
				errorDr.setString("wp_code", wpData.getString("wp_code"));
				throw new BusinessException(messageHelper.getAsFormat("common.record.exists.with",checkHelper.getColumnNameAndValue(errorDr, "dev_group_code"),checkHelper.getColumnNameAndValue(errorDr, "wp_code")));
			}
			
		}
	}
}
