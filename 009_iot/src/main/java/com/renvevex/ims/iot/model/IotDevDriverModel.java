/*
 * Maintains device-driver records, each with a localized name stored in ims_message under
 * dev_driver_name_key, plus attachments. Deletion is checked against references from
 * iot_dev_model_driver and iot_collect_dev. For this model's own rows, beforeUpdateRow rewrites
 * the name message of rows imported on insert for the request locale. It also rejects an insert or
 * update whose non-empty class_name is already used by another driver.
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel(value = "iot/iotDevDriver", supportAtt = true)
public class IotDevDriverModel extends MasterDataModel {
    /**
     * An imported driver with code D01 gets the key dev_driver_name_key.D01.
     */
    private static final String DEV_DRIVER_NAME_KEY_PREFIX = "dev_driver_name_key.";

    public IotDevDriverModel() {
        this.setModelCode("iot_dev_driver");
        this.setBaseSelectSql(
                "select iot_dev_driver.*,\n" +
                        "ims_message.msg_value as dev_driver_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from iot_dev_driver\n" +
                        "left join ims_message on iot_dev_driver.dev_driver_name_key = ims_message.msg_key\n" +
                        "and ims_message.locale_code = :current_locale_code\n" +
                        "left join vi_created_name on iot_dev_driver.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on iot_dev_driver.updated_by=vi_updated_name.user_code\n"
        );
        this.setCheckOrgAuthority("n");
        // 消息模型
        SubDataModel messageModel = new SubDataModel("ims_message");
        // Selects the parent's name messages by key across every locale, not just the current one.
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:dev_driver_name_key");
        // Fills new message rows with the same flags the import path writes by hand.
        messageModel.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_preset", "n");
            values.setString("is_modified", "y");
            values.setString("msg_type", "v");
        });
        this.add(messageModel);
        // 删除约束
        this.addVerificationRule(new DeleteReferenceVerificationRule("iot_dev_model_driver"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("iot_collect_dev"));
        // 附件
        ImsAttsDataModel attsDataModel = new ImsAttsDataModel();
        this.add(attsDataModel);
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // 只处理自己
        if (event.getModel() != this) {
            return;
        }
        DataRow dataRow = event.getCurrentRow();
        if ("insert".equals(event.getUpdateType())) {
            // 导入
            if (event.getCurrentRow().exists("_import_type_")) {
                // 1:设置消息键
                event.getCurrentRow().setString("dev_driver_name_key", DEV_DRIVER_NAME_KEY_PREFIX + event.getCurrentRow().getString("dev_driver_code"));
                // 1.1:判断消息是否已存在
                DataRow params = new DataRowImpl();
                params.setString("msg_key", event.getCurrentRow().getString("dev_driver_name_key"));
                params.setString("locale_code", requestHelper.getLocaleCode());
                // A non-null result means a message already exists for this key in the request
                // locale. It is deleted by passing its key and locale as old_msg_key and
                // old_locale_code.
                DataRow selectRow = checkHelper.checkData("ims_message", params, 0);
                if (selectRow != null) {
                    // 1.2:如果消息已存在，则删除
                    params.clear();
                    params.setObject("old_msg_key", selectRow.getObject("msg_key"));
                    params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                    masterDaoHelper.deleteTable("ims_message", params);
                }
                // 1.3:插入
                DataRow msgRow = new DataRowImpl();
                msgRow.setString("msg_key", event.getCurrentRow().getString("dev_driver_name_key"));
                msgRow.setString("msg_value", event.getCurrentRow().getString("dev_driver_name"));
                msgRow.setString("locale_code", requestHelper.getLocaleCode());
                msgRow.setString("is_valid", "y");
                msgRow.setString("is_preset", "n");
                msgRow.setString("is_modified", "y");
                msgRow.setString("msg_type", "v");
                masterDaoHelper.insertTable("ims_message", msgRow);
            }
            // The check runs only when class_name is present and non-empty, so any number of
            // drivers may have no class name.
            if (dataRow.existsAndNotEmpty("class_name")) {
                String sql = "select class_name from iot_dev_driver where class_name=:class_name";
                if (masterDaoHelper.hasData(sql, dataRow)) {
                    //类名 [:class_name]已存在
                    throw new SystemException(checkHelper.getColumnExistsMsg(dataRow, "class_name"));
                }
            }
        } else if ("update".equals(event.getUpdateType())) {
            if (dataRow.existsAndNotEmpty("class_name")) {
                // The update check excludes the row itself through old_dev_driver_code, so saving
                // a driver with its unchanged class name passes.
                String sql = "select class_name from iot_dev_driver where dev_driver_code<>:old_dev_driver_code and class_name=:class_name";
                if (masterDaoHelper.hasData(sql, dataRow)) {
                    //类名 [:class_name]已存在
                    throw new SystemException(checkHelper.getColumnExistsMsg(dataRow, "class_name"));
                }
            }
        }
    }

}
