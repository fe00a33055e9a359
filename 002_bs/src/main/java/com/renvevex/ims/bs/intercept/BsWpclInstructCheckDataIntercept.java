/*
 * Loads one instruction record by instruct_code, adding two localized texts from ims_message: the
 * instruction name and the before-message.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class BsWpclInstructCheckDataIntercept extends AbstractCheckDataIntercept {

    @Override
    public String getModelCode() {
        return "bs_wpcl_instruct";
    }

    @Override
    public String getSql(DataRow params) {
        // ims_message is joined twice, under two aliases, because instruct_name_key and
        // before_msg_key are separate lookups; either text is null when its key has no message in
        // the current locale.
        return "select bs_wpcl_instruct.*, \n" +
                "ims_message.msg_value instruct_name, \n" +
                "before_message.msg_value before_msg \n" +
                "from bs_wpcl_instruct \n" +
                "left join ims_message on bs_wpcl_instruct.instruct_name_key = ims_message.msg_key and ims_message.locale_code =:current_locale_code\n" +
                "left join ims_message before_message on bs_wpcl_instruct.before_msg_key = before_message.msg_key and before_message.locale_code =:current_locale_code\n" +
                "where bs_wpcl_instruct.instruct_code = :instruct_code";
    }
}
