/*
 * Supplies the mas_wp_draw_dt lookup used by the inherited check flow, joining the draw header,
 * the device, the product material and the wp names. Its check reads check_type but enforces no
 * rule, and it does not call the inherited check.
 */
package com.renvevex.ims.common.intercept.mas;

import static org.apache.commons.lang3.StringUtils.LF;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class MasWpDrawDtCheckDataIntercept extends AbstractCheckDataIntercept{

	@Override
	public String getModelCode() {
		return "mas_wp_draw_dt";
	}
	@Override
	public String getSql(final DataRow params) {
		// The org_code filter is on the header alias m, so a detail row is returned only when a
		// matching mas_wp_draw_hd row exists.
		return "select d.*,m.is_valid,a.mtrl_name prod_name,b.wp_name,m.draw_type,bs_dev.dev_name  from mas_wp_draw_dt d" + LF+
				"left join bs_dev on d.org_code =bs_dev.org_code and d.dev_code =bs_dev.dev_code " + LF+
				"left join mas_wp_draw_hd m on d.tp_code=m.tp_code " + LF+
				"and d.prod_code=m.prod_code and d.org_code=m.org_code" + LF+
				"left join bs_mtrl a on d.prod_code = a.mtrl_code and d.org_code = a.org_code " + LF+
				"left join bs_wp b on d.wp_code = b.wp_code and d.org_code = b.org_code " + LF+
				"where  d.draw_code=:draw_code and m.org_code =:org_code";
	}

	@Override
	public void check(DataRow params, DataRow dataRow) {
		CoreUtils.getBigInteger(params, "check_type");
		
	}
	
}
