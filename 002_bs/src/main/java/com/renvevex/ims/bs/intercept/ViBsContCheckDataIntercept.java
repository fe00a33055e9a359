/*
 * Ties check-data for model vi_bs_cont to the view: rows are keyed by org_code and cont_code and
 * looked up by both.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/**
 * 实体容器视图 vi_bs_cont 的模型编码、主键和查询
 */
public class ViBsContCheckDataIntercept extends AbstractCheckDataIntercept {

	@Override
	public String getModelCode() {
		return "vi_bs_cont";
	}

	@Override
	public String[] getKeyColumns(DataRow params) {
		// These key names match the named parameters in getSql, so the lookup finds at most one
		// container per organisation.
		return new String[] { "org_code", "cont_code" };
	}

	@Override
	public String getSql(DataRow params) {
		return "select * from vi_bs_cont where vi_bs_cont.org_code=:org_code and vi_bs_cont.cont_code=:cont_code";
	}

}
