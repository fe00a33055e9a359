/*
 * Supplies the model code bs_mo_prewkscfm and a query that loads one such row by org_code,
 * mo_code, seq and prewk_item_code, adding prewk_item_src and prewk_item_sql from the matching
 * bs_prewk_item.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class BsMoPrewkscfmCheckDataIntercept extends AbstractCheckDataIntercept {
	
	public String getModelCode() {
		return "bs_mo_prewkscfm";
	}
	
	public String getSql(final DataRow params) {	
		return "select bs_mo_prewkscfm.*,bs_prewk_item.prewk_item_src,bs_prewk_item.prewk_item_sql from bs_mo_prewkscfm\n" + 
			"left join bs_prewk_item on bs_mo_prewkscfm.org_code=bs_prewk_item.org_code and bs_mo_prewkscfm.prewk_item_code=bs_prewk_item.prewk_item_code\n" + 
			"where bs_mo_prewkscfm.org_code=:org_code and bs_mo_prewkscfm.mo_code=:mo_code and bs_mo_prewkscfm.seq=:seq \n" + 
			"and bs_mo_prewkscfm.prewk_item_code=:prewk_item_code";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		// Nothing is tested after check_type is read, so no branch here rejects a row.
		CoreUtils.getBigInteger(params, "check_type");
	}
}
