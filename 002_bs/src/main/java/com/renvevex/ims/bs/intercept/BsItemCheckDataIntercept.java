/*
 * Reports an item_code of item_type 3 or 4 as undefined, or as not enabled, for its org, whatever
 * check_type is set. Type 3 is labelled with the rp_tool_code column and type 4 with rp_meth_code.
 * Items of any other type, or with no item_type, always pass. Messages take item_code and org_code
 * from params.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class BsItemCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected CheckHelper checkHelper;
	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private ColumnMapHelper columnMapHelper;


	@Override
	public String getModelCode() {
		return "bs_item";
	}

	/**
	 * 校验工具或方法编码是否存在、是否已启用
	 */
	@Override
	public void check(DataRow params, DataRow data_row) {
		// No row found: a type 3 or 4 item fails with the undefined-in-org message.
		if(null==data_row){
			//工具校验
			if(params.existsAndNotEmpty("item_type") && 3 == params.getInt("item_type")){
				throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
						messageHelper.getColumn("rp_tool_code"), params.getString("item_code"),params.getString("org_code")));			}
			//方法校验
			if(params.existsAndNotEmpty("item_type") && 4 == params.getInt("item_type")){
				throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
						messageHelper.getColumn("rp_meth_code"), params.getString("item_code"),params.getString("org_code")));
			}
		} else {
			// Only is_valid "n" counts as disabled. A null or other value passes, and an enabled
			// row of any type passes.
			if("n".equals(data_row.getString("is_valid"))) {
				//工具校验
				if(params.existsAndNotEmpty("item_type") && 3 == params.getInt("item_type")){
					throw new BusinessException(messageHelper.getAsFormat("common.not.enabled.with.org",
							messageHelper.getColumn("rp_tool_code"), params.getString("item_code"),params.getString("org_code")));			}
				//方法校验
				if(params.existsAndNotEmpty("item_type") && 4 == params.getInt("item_type")){
					throw new BusinessException(messageHelper.getAsFormat("common.not.enabled.with.org",
							messageHelper.getColumn("rp_meth_code"), params.getString("item_code"),params.getString("org_code")));
				}
			}
		}
	}
}
