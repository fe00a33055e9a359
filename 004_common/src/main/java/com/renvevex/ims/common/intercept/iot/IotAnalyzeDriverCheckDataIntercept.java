/*
 * Maps the iot_analyze_driver model to a query that loads one analyze driver by
 * analyze_driver_code, with its current-locale name from ims_message as analyze_driver_name.
 */
package com.renvevex.ims.common.intercept.iot;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class IotAnalyzeDriverCheckDataIntercept extends AbstractCheckDataIntercept {


    @Override
    public String getModelCode() {
        return "iot_analyze_driver";
    }

    @Override
    public String getSql(DataRow params) {
        // The locale filter sits in the join, so a missing translation gives a null name rather
        // than no row.
        return "select iot_analyze_driver.*,\n" +
                "ims_message.msg_value as analyze_driver_name \n" +
                "from iot_analyze_driver\n" +
                "left join ims_message on iot_analyze_driver.analyze_driver_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "where iot_analyze_driver.analyze_driver_code=:analyze_driver_code";
    }
}
