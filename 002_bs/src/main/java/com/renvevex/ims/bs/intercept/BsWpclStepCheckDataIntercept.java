/*
 * Loads one step record by step_code alone, with no organisation filter, and localizes its name
 * through ims_message.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class BsWpclStepCheckDataIntercept extends AbstractCheckDataIntercept {

    @Override
    public String getModelCode() {
        return "bs_wpcl_step";
    }

    @Override
    public String getSql(DataRow params) {
        // step_name is null when step_name_key has no message for :current_locale_code.
        return "select bs_wpcl_step.*,ims_message.msg_value step_name \n" +
                "from bs_wpcl_step \n" +
                "left join ims_message on bs_wpcl_step.step_name_key = ims_message.msg_key and ims_message.locale_code =:current_locale_code\n" +
                "where bs_wpcl_step.step_code = :step_code";
    }
}
