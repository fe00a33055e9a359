/*
 * Supplies the load query and check for one mas_heat_uprack row. getSql fetches the row by
 * org_code and heat_flow_code, adding descriptive names from mas_heat_config, bs_phase, bs_wp,
 * mas_heat_rack and ims_org. check runs the base-class check first. When flag 512 is set in
 * check_type, it validates the request parameters, then hands the uprack check to
 * MasHeatReportWorkByFcService and merges the service result into the loaded row.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.common.service.mas.reportworkmanage.MasHeatReportWorkByFcService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class MasHeatUprackCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	private MasHeatReportWorkByFcService masHeatReportWorkByFcService;
	@Autowired
	private CheckHelper checkHelper;
	@Override
	public String getModelCode() {
		return "mas_heat_uprack";
	}
	@Override
	public String getSql(DataRow params) {
		// Every join is a left join, so the uprack row is still returned when a lookup is missing.
		// bs_phase is reached through mas_heat_config, so phase_name is null when the config row
		// is absent. params must carry org_code and heat_flow_code for the named binds.
		return "select mas_heat_uprack.*,\n"
				+ "mas_heat_config.heat_config_name,mas_heat_config.phase_code ,bs_phase.phase_name,\n"
				+ "bs_wp.wp_name,mas_heat_rack.heat_rack_name ,\n"
				+ "ims_org.org_name\n"
				+ "from mas_heat_uprack left join ims_org on mas_heat_uprack.org_code = ims_org.org_code\n"
				+ "left join mas_heat_config on mas_heat_config.org_code =mas_heat_uprack.org_code and mas_heat_uprack.heat_config_code =mas_heat_config.heat_config_code\n"
				+ "left join bs_wp on bs_wp.org_code =mas_heat_uprack.org_code and bs_wp.wp_code =mas_heat_uprack.wp_code\n"
				+ "left join bs_phase on mas_heat_config.org_code =bs_phase.org_code and mas_heat_config.phase_code =bs_phase.phase_code\n"
				+ "left join mas_heat_rack on mas_heat_uprack.org_code =mas_heat_rack.org_code and mas_heat_uprack.heat_rack_code =mas_heat_rack.heat_rack_code \n"
				+ "where mas_heat_uprack.org_code =:org_code and mas_heat_uprack.heat_flow_code =:heat_flow_code\n";
	}
	@Override
	public void check(DataRow params, DataRow dataRow) {
		// The base check is called before the null guard, so it runs even when no row was loaded.
		super.check(params, dataRow);
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		if(null == dataRow) {
			return ;
		}
		if(CoreUtils.bitIsSet(checkType, 512L)) {
			// The parameter groups are checked before the service call, with 3 for the first group
			// and 1 for the second passed to CheckHelper.
			checkHelper.checkParams(params, new String[] {"org_code","lb_work_type"}, 3L);
			checkHelper.checkParams(params, new String[] {"heat_flow_code","lb_code","dev_code","wc_code"}, 1L);
			// 上架检查由service完成, 结果合并到当前数据
			DataRow result = masHeatReportWorkByFcService.uprackCheck(params);
			// The caller gets the loaded columns together with whatever uprackCheck returned, all
			// in one row.
			dataRow.addAll(result);
		}
	}
}
