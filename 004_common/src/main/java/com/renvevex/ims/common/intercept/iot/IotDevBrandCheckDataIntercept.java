/*
 * Maps the iot_dev_brand model to a query that loads one brand by dev_brand_code, with its
 * current-locale name from ims_message as dev_brand_name.
 */
package com.renvevex.ims.common.intercept.iot;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class IotDevBrandCheckDataIntercept extends AbstractCheckDataIntercept {


    @Override
    public String getModelCode() {
        return "iot_dev_brand";
    }

    @Override
    public String getSql(DataRow params) {
        // The left join keeps the brand row when no message exists for the locale; dev_brand_name
        // is then null.
        return "select iot_dev_brand.*,\n" +
                "ims_message.msg_value as dev_brand_name \n" +
                "from iot_dev_brand\n" +
                "left join ims_message on iot_dev_brand.dev_brand_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "where iot_dev_brand.dev_brand_code=:dev_brand_code";
    }
}
