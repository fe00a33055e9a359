/*
 * Loads one behavior record by org_code and behavior_code, with its name localized through
 * ims_message; no extra checks are added.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class BsWpclBehaviorCheckDataIntercept extends AbstractCheckDataIntercept {

    @Override
    public String getModelCode() {
        return "bs_wpcl_behavior";
    }

    @Override
    public String getSql(DataRow params) {
        // The left join keeps the row when no message exists for :current_locale_code, leaving
        // behavior_name null.
        return "select bs_wpcl_behavior.*,ims_message.msg_value behavior_name \n" +
                "from bs_wpcl_behavior \n" +
                "left join ims_message on bs_wpcl_behavior.behavior_name_key = ims_message.msg_key and ims_message.locale_code =:current_locale_code\n" +
                "where bs_wpcl_behavior.org_code = :org_code and bs_wpcl_behavior.behavior_code = :behavior_code";
    }
}
