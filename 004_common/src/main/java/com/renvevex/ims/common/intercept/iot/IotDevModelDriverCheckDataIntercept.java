/*
 * Maps the iot_dev_model_driver model, which links a device model to a driver, to a query that
 * loads one link by the pair of dev_model_code and dev_driver_code.
 */
package com.renvevex.ims.common.intercept.iot;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class IotDevModelDriverCheckDataIntercept extends AbstractCheckDataIntercept {


    @Override
    public String getModelCode() {
        return "iot_dev_model_driver";
    }

    @Override
    public String getSql(DataRow params) {
        // Both codes must be bound. Besides the two localized names, the driver's class_name is
        // copied onto the row, and the left joins keep the link even when its model, its driver or
        // a translation is absent.
        return "select iot_dev_model_driver.*,dev_model_msg.msg_value as dev_model_name,\n" +
                "dev_driver_msg.msg_value as dev_driver_name, \n" +
                "iot_dev_driver.class_name \n" +
                "from iot_dev_model_driver\n" +
                "left join iot_dev_model on iot_dev_model.dev_model_code =iot_dev_model_driver.dev_model_code\n" +
                "left join iot_dev_driver on iot_dev_driver.dev_driver_code=iot_dev_model_driver.dev_driver_code\n" +
                "left join ims_message dev_model_msg on iot_dev_model.dev_model_name_key = dev_model_msg.msg_key\n" +
                "and dev_model_msg.locale_code = :current_locale_code\n" +
                "left join ims_message dev_driver_msg on iot_dev_driver.dev_driver_name_key = dev_driver_msg.msg_key\n" +
                "and dev_driver_msg.locale_code = :current_locale_code\n" +
                "where iot_dev_model_driver.dev_model_code=:dev_model_code and iot_dev_model_driver.dev_driver_code=:dev_driver_code";
    }
}
