/*
 * Maintains device models with their industry, type and brand links. A model's localized name is
 * stored in ims_message under dev_model_name_key. A child list of assigned drivers shows each
 * driver's name and class, and each driver row nests the attachments stored for that driver. For
 * this model's own import inserts, beforeUpdateRow builds the name key from the model code and
 * replaces the message for the request locale, as the driver model does for driver names.
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel(value = "iot/iotDevModel", supportAtt = true)
public class IotDevModelModel extends MasterDataModel {

    /**
     * An imported model with code M01 gets the key dev_model_name_key.M01.
     */
    private static final String DEV_MODEL_NAME_KEY_PREFIX = "dev_model_name_key.";

    public IotDevModelModel() {
        this.setModelCode("iot_dev_model");
        this.setBaseSelectSql("select iot_dev_model.*,\n" +
                "ims_message.msg_value as dev_model_name,\n" +
                "industry_msg.msg_value as industry_name,\n" +
                "dev_type_msg.msg_value as dev_type_name,\n" +
                "dev_brand_msg.msg_value as dev_brand_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from iot_dev_model\n" +
                "left join ims_message on iot_dev_model.dev_model_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "left join iot_industry on iot_dev_model.industry_code=iot_industry.industry_code\n" +
                "left join iot_dev_type on iot_dev_model.dev_type_code=iot_dev_type.dev_type_code\n" +
                "left join iot_dev_brand on iot_dev_model.dev_brand_code=iot_dev_brand.dev_brand_code\n" +
                "left join ims_message industry_msg on iot_industry.industry_name_key = industry_msg.msg_key\n" +
                "and industry_msg.locale_code = :current_locale_code\n" +
                "left join ims_message dev_type_msg on iot_dev_type.dev_type_name_key = dev_type_msg.msg_key\n" +
                "and dev_type_msg.locale_code = :current_locale_code\n" +
                "left join ims_message dev_brand_msg on iot_dev_brand.dev_brand_name_key = dev_brand_msg.msg_key\n" +
                "and dev_brand_msg.locale_code = :current_locale_code\n" +
                "left join vi_created_name on iot_dev_model.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on iot_dev_model.updated_by=vi_updated_name.user_code\n");
        // Besides turning the organization-authority check off, the constructor registers the
        // rules and sub-models that follow.
        this.setCheckOrgAuthority("n");
        // Industry, type and brand codes are checked against their tables, each with the flag
        // value CoreUtils.bitOr(9L).
        this.addVerificationRule(new UpdateRelationVerificationRule("industry_code", "iot_industry", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("dev_type_code", "iot_dev_type", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("dev_brand_code", "iot_dev_brand", CoreUtils.bitOr(9L)));
        // 消息模型
        SubDataModel messageModel = new SubDataModel("ims_message");
        // Loads the model's name messages in every locale by the parent's key.
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:dev_model_name_key");
        // Defaults for new message rows, matching the flags the import path sets explicitly.
        messageModel.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_preset", "n");
            values.setString("is_modified", "y");
            values.setString("msg_type", "v");
        });
        this.add(messageModel);
        // 驱动
        SubDataModel iotDevModelDriver = new SubDataModel("iot_dev_model_driver");
        // Lists driver assignments for the parent's dev_model_code, joining the driver's class
        // name and its name in the request locale.
        iotDevModelDriver.setBaseSelectSql("select iot_dev_model_driver.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "ims_message.msg_value as dev_driver_name,\n" +
                "iot_dev_driver.class_name\n" +
                "from iot_dev_model_driver\n" +
                "left join iot_dev_driver on iot_dev_model_driver.dev_driver_code=iot_dev_driver.dev_driver_code\n" +
                "left join ims_message on iot_dev_driver.dev_driver_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "left join vi_created_name on iot_dev_model_driver.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on iot_dev_model_driver.updated_by=vi_updated_name.user_code\n" +
                "where iot_dev_model_driver.dev_model_code=:dev_model_code");
        // The driver code is checked against iot_dev_driver. The rule also names dev_driver_name
        // and class_name, the two driver columns this child's select shows.
        iotDevModelDriver.addVerificationRule(new UpdateRelationVerificationRule("dev_driver_code", "iot_dev_driver", CoreUtils.bitOr(9L), "dev_driver_name", "class_name"));
        this.add(iotDevModelDriver);
        // Nested under the driver child, it loads ims_atts rows whose att_ref_id equals that
        // driver's global_id. When the driver row is missing, the subquery yields null, the
        // comparison fails and no attachments are returned.
        SubDataModel imsItemAttsModel = new SubDataModel("ims_driver_atts");
        imsItemAttsModel.setBaseSelectSql(" select * from ims_atts where att_ref_id \n " +
                "= (select global_id from iot_dev_driver \n " +
                "where dev_driver_code=:dev_driver_code) \n");

        // The sub-model code is ims_driver_atts, but reads and writes target the ims_atts table.
        imsItemAttsModel.setTableName("ims_atts");
        iotDevModelDriver.add(imsItemAttsModel);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // 只处理自己
        if (event.getModel() != this) {
            // Events from the message, driver and attachment sub-models are ignored.
            return;
        }
        if ("insert".equals(event.getUpdateType())) {
            // 导入
            if (event.getCurrentRow().exists("_import_type_")) {
                // 1:设置消息键
                event.getCurrentRow().setString("dev_model_name_key", DEV_MODEL_NAME_KEY_PREFIX + event.getCurrentRow().getString("dev_model_code"));
                // 1.1:判断消息是否已存在
                DataRow params = new DataRowImpl();
                params.setString("msg_key", event.getCurrentRow().getString("dev_model_name_key"));
                params.setString("locale_code", requestHelper.getLocaleCode());
                // Mode 0 returns null when no message exists for this key in the request locale;
                // an existing one is deleted and the message is then inserted.
                DataRow selectRow = checkHelper.checkData("ims_message", params, 0);
                if (selectRow != null) {
                    // 1.2:如果消息已存在，则删除
                    params.clear();
                    // The existing row is passed to deleteTable through old_msg_key and
                    // old_locale_code.
                    params.setObject("old_msg_key", selectRow.getObject("msg_key"));
                    params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                    masterDaoHelper.deleteTable("ims_message", params);
                }
                // 1.3:插入
                DataRow msgRow = new DataRowImpl();
                // The message text comes from the imported dev_model_name and is written only for
                // the request locale. Other locales under this key are left as they are.
                msgRow.setString("msg_key", event.getCurrentRow().getString("dev_model_name_key"));
                msgRow.setString("msg_value", event.getCurrentRow().getString("dev_model_name"));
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
