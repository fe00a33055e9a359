/*
 * Manages device-brand master records. It reads iot_dev_brand with the brand name joined from
 * ims_message in the caller's locale, along with the creator and updater names. A child model over
 * ims_message, keyed by dev_brand_name_key, lets the name text be edited with the brand and fills
 * default flags into new rows. On an imported insert, the name key is built from the brand code
 * and the message for the request locale is replaced. A delete reference rule naming iot_dev_model
 * is also registered.
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * 设备品牌
 *
 */
@DataModel("iot/iotDevBrand")
public class IotDevBrandModel extends MasterDataModel {
    /** 设备品牌名称KEY前缀 */
    private static final String DEV_BRAND_NAME_KEY_PREFIX = "dev_brand_name_key.";

    public IotDevBrandModel() {
        setModelCode("iot_dev_brand");
        // The left joins keep brands that have no name message in the current locale;
        // dev_brand_name is then null.
        setBaseSelectSql("select iot_dev_brand.*,\n" 
                + "ims_message.msg_value as dev_brand_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from iot_dev_brand\n" 
                + "left join ims_message on iot_dev_brand.dev_brand_name_key = ims_message.msg_key\n"
                + "and ims_message.locale_code = :current_locale_code\n"
                + "left join vi_created_name on iot_dev_brand.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on iot_dev_brand.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");

        // 设备品牌名称子模块
        SubDataModel messageModel = new SubDataModel("ims_message");
        // The child query has no locale filter, so it returns the brand name in every locale
        // stored under the key.
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:dev_brand_name_key");
        // These flags match the ones the import path sets by hand on its own message row.
        messageModel.setDefaultValueProvider((DataRow dataRow) -> {
            dataRow.setString("is_valid", "y");
            dataRow.setString("is_preset", "n");
            dataRow.setString("is_modified", "y");
            dataRow.setString("msg_type", "v");
        });
        add(messageModel);
        addVerificationRule(new DeleteReferenceVerificationRule("iot_dev_model"));
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Acts only on inserts of brand rows themselves, so child message events and updates pass
        // through untouched.
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                // 导入字段，添加语言信息
                if (event.getCurrentRow().exists("_import_type_")) {
                    // 设备品牌名称
                    event.getCurrentRow().setString("dev_brand_name_key",
                            DEV_BRAND_NAME_KEY_PREFIX + event.getCurrentRow().getString("dev_brand_code"));
                    // Checks for an existing message with the built key in the request locale. For
                    // example, dev_brand_code B01 gives the key dev_brand_name_key.B01.
                    DataRow params = new DataRowImpl();
                    params.setString("msg_key", event.getCurrentRow().getString("dev_brand_name_key"));
                    params.setString("locale_code", requestHelper.getLocaleCode());
                    DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
                    if (selectRow != null) {
                        // 如果数据存在先删除
                        params.clear();
                        // The delete reads old_-prefixed names, so the params row is cleared and
                        // refilled. Deleting first means the insert below leaves one message for
                        // this key and locale.
                        params.setObject("old_msg_key", event.getCurrentRow().getObject("dev_brand_name_key"));
                        params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                        masterDaoHelper.deleteTable("ims_message", params);
                    }
                    // Written directly to ims_message rather than through the child model, with
                    // the brand name as its text and the child's default flags.
                    DataRow msgRow = new DataRowImpl();
                    msgRow.setString("msg_key", event.getCurrentRow().getString("dev_brand_name_key"));
                    msgRow.setString("msg_value", event.getCurrentRow().getString("dev_brand_name"));
                    msgRow.setString("locale_code", requestHelper.getLocaleCode());
                    msgRow.setString("is_valid", "y");
                    msgRow.setString("is_preset", "n");
                    msgRow.setString("is_modified", "y");
                    msgRow.setString("msg_type", "v");
                    masterDaoHelper.insertTable("ims_message", msgRow);
                }
            }
        }
    }
}
