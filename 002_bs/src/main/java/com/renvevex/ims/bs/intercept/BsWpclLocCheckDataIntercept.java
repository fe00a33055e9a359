/*
 * Loads one location record by org_code and loc_code, with its name localized through ims_message;
 * no extra checks are added.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class BsWpclLocCheckDataIntercept extends AbstractCheckDataIntercept {

    @Override
    public String getModelCode() {
        return "bs_wpcl_loc";
    }

    @Override
    public String getSql(DataRow params) {
        // The left join returns the location even without a message for the current locale, with
        // loc_name null.
        return "select bs_wpcl_loc.*,ims_message.msg_value loc_name \n" +
                "from bs_wpcl_loc \n" +
                "left join ims_message on bs_wpcl_loc.loc_name_key = ims_message.msg_key and ims_message.locale_code =:current_locale_code\n" +
                "where bs_wpcl_loc.org_code = :org_code and bs_wpcl_loc.loc_code = :loc_code";
    }
}
