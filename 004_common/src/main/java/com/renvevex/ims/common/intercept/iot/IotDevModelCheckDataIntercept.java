/*
 * Maps the iot_dev_model model to a query that loads one device model by dev_model_code, together
 * with the localized names of the model, its industry, its device type and its brand.
 */
package com.renvevex.ims.common.intercept.iot;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class IotDevModelCheckDataIntercept extends AbstractCheckDataIntercept {


    @Override
    public String getModelCode() {
        return "iot_dev_model";
    }

    @Override
    public String getSql(DataRow params) {
        // ims_message is joined four times under separate aliases, one for each name key, and each
        // join is filtered by the same :current_locale_code. Because every join is a left join, a
        // model whose industry, type, brand or translation is missing still returns its row, with
        // that name null.
        return "select iot_dev_model.*,dev_msg.msg_value as dev_model_name,\n" +
                "industry_msg.msg_value as industry_name,\n" +
                "dev_type_msg.msg_value as dev_type_name,\n" +
                "dev_brand_msg.msg_value as dev_brand_name \n" +
                "from iot_dev_model\n" +
                "left join iot_industry   on iot_dev_model.industry_code =iot_industry.industry_code\n" +
                "left join iot_dev_type   on iot_dev_model.dev_type_code =iot_dev_type.dev_type_code\n" +
                "left join iot_dev_brand  on iot_dev_model.dev_brand_code=iot_dev_brand.dev_brand_code\n" +
                "left join ims_message dev_msg on iot_dev_model.dev_model_name_key = dev_msg.msg_key\n" +
                "and dev_msg.locale_code = :current_locale_code\n" +
                "left join ims_message industry_msg on iot_industry.industry_name_key = industry_msg.msg_key\n" +
                "and industry_msg.locale_code = :current_locale_code\n" +
                "left join ims_message dev_type_msg on iot_dev_type.dev_type_name_key = dev_type_msg.msg_key\n" +
                "and dev_type_msg.locale_code = :current_locale_code\n" +
                "left join ims_message dev_brand_msg on iot_dev_brand.dev_brand_name_key = dev_brand_msg.msg_key\n" +
                "and dev_brand_msg.locale_code = :current_locale_code\n" +
                "where iot_dev_model.dev_model_code=:dev_model_code";
    }
}
