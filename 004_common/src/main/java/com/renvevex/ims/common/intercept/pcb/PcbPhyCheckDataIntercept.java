/*
 * Supplies the lookup for the pcb_phy_check model, fetching a record by org_code and check_code
 * and joining the station view to add wp_name and component_type.
 */
package com.renvevex.ims.common.intercept.pcb;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/**
 * 实验检验标准校验拦截器
 * 
 */
public class PcbPhyCheckDataIntercept extends AbstractCheckDataIntercept {
	@Override
	public String getModelCode() {
		return "pcb_phy_check";
	}
	

	@Override
	public String getSql(final DataRow params){
		// The left join keeps the check record even when its station has no vi_pcb_wp row; the
		// added columns are then null.
		String sql =  "select pcb_phy_check.*,vi_pcb_wp.wp_name,vi_pcb_wp.component_type " +
				  	  "\nfrom pcb_phy_check " +
				  	  "\nleft join vi_pcb_wp on vi_pcb_wp.org_code=pcb_phy_check.org_code and vi_pcb_wp.wp_code=pcb_phy_check.wp_code"+
				  	  " where pcb_phy_check.org_code=:org_code and pcb_phy_check.check_code=:check_code";

		return sql;
	}

	@Override
	public void check(final DataRow params,final DataRow dataRow) {
		CoreUtils.getBigInteger(params, "check_type");
	}
}
