/*
 * Maps the iot_industry model to a query that loads one industry by industry_code, with its
 * current-locale name from ims_message as industry_name.
 */
package com.renvevex.ims.common.intercept.iot;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class IotIndustryCheckDataIntercept extends AbstractCheckDataIntercept {


    @Override
    public String getModelCode() {
        return "iot_industry";
    }

    @Override
    public String getSql(DataRow params) {
        // The left join keeps the industry row when no message exists for the locale;
        // industry_name is then null.
        return "select iot_industry.*,\n" +
                "ims_message.msg_value as industry_name \n" +
                "from iot_industry\n" +
                "left join ims_message on iot_industry.industry_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "where iot_industry.industry_code=:industry_code";
    }
}
