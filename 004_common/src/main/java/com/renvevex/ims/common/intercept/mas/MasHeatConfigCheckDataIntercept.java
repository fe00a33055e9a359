/*
 * Loads one mas_heat_config record, keyed by org_code and heat_config_code, with cal_res_type
 * taken from the bs_phase row that matches its phase_code. Its check adds nothing to the parent
 * class's check.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class MasHeatConfigCheckDataIntercept extends AbstractCheckDataIntercept {

    @Override
    public String getModelCode() {
        return "mas_heat_config";
    }

    @Override
    public String getSql(DataRow params) {
        // The left join leaves cal_res_type null when no phase matches, without dropping the
        // record.
        return "select mas_heat_config.*,bs_phase.cal_res_type  from  mas_heat_config\n" +
                "left join bs_phase on mas_heat_config.org_code =bs_phase.org_code and mas_heat_config.phase_code =bs_phase.phase_code \n" +
                "where mas_heat_config.org_code=:org_code and mas_heat_config.heat_config_code=:heat_config_code \n";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        super.check(params, dataRow);
        if (null == dataRow) {
            return;
        }
    }

}
