/*
 * Maps the iot_dev_driver model to a query that loads one driver by dev_driver_code, with its
 * current-locale name from ims_message as dev_driver_name.
 */
package com.renvevex.ims.common.intercept.iot;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class IotDevDriverCheckDataIntercept extends AbstractCheckDataIntercept {


    @Override
    public String getModelCode() {
        return "iot_dev_driver";
    }

    @Override
    public String getSql(DataRow params) {
        // The left join keeps the driver row when no message exists for the locale;
        // dev_driver_name is then null.
        return "select iot_dev_driver.*,\n" +
                "ims_message.msg_value as dev_driver_name \n" +
                "from iot_dev_driver\n" +
                "left join ims_message on iot_dev_driver.dev_driver_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "where iot_dev_driver.dev_driver_code=:dev_driver_code";
    }
}
