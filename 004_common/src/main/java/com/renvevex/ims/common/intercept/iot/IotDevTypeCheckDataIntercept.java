/*
 * Maps the iot_dev_type model to a query that loads one device type by dev_type_code, with its
 * current-locale name from ims_message as dev_type_name.
 */
package com.renvevex.ims.common.intercept.iot;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class IotDevTypeCheckDataIntercept extends AbstractCheckDataIntercept {


    @Override
    public String getModelCode() {
        return "iot_dev_type";
    }

    @Override
    public String getSql(DataRow params) {
        // The left join keeps the type row when no message exists for the locale; dev_type_name is
        // then null.
        return "select iot_dev_type.*,\n" +
                "ims_message.msg_value as dev_type_name \n" +
                "from iot_dev_type\n" +
                "left join ims_message on iot_dev_type.dev_type_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "where iot_dev_type.dev_type_code=:dev_type_code";
    }
}
