/*
 * Checks submitted data against the vi_ims_model_column view. The base interceptor is given the
 * model code, the key columns column_code and locale_code, and a query whose named parameters
 * match those keys, so it can find the existing row.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 提交查看数据校验字典拦截器。
 */
public class ViImsModelColumnCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected CheckHelper checkHelper;

	@Override
	public String getModelCode() {
		return "vi_ims_model_column";
	}

	@Override
	public String[] getKeyColumns(final DataRow params) {
		return new String[] { "column_code", "locale_code" };
	}

	@Override
	public String getSql(final DataRow params) {
		return "select *\n"
				+ "from vi_ims_model_column \n"
				+ "where column_code=:column_code and locale_code=:locale_code";
	}
}
