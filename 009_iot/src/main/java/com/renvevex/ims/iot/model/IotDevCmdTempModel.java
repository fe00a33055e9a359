/*
 * Manages device-control templates. It reads iot_dev_cmd_temp with two localized names: the
 * template name from its own message key, and the device type name reached through iot_dev_type. A
 * child model over ims_message, keyed by dev_cmd_temp_name_key, edits the template name text and
 * fills default flags into new rows. On an imported insert, the name key is built from the
 * template code, and any message for that key in the request locale is deleted and then written
 * again.
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * 设备控制模板
 *
 */
@DataModel("iot/iotDevCmdTemp")
public class IotDevCmdTempModel extends MasterDataModel {
    /** 设备控制模板名称KEY前缀 */
    private static final String DEV_CMD_TEMP_NAME_KEY_PREFIX = "dev_cmd_temp_name_key.";

    public IotDevCmdTempModel() {
        setModelCode("iot_dev_cmd_temp");
        // Two ims_message joins are used. Alias message1 gives the device type name through
        // iot_dev_type, and the unaliased one gives the template name. Both are limited to the
        // current locale, and the left joins keep templates that have no type or no text.
        setBaseSelectSql("select iot_dev_cmd_temp.*,\n" 
                + "ims_message.msg_value as dev_cmd_temp_name,\n"
                + "message1.msg_value as dev_type_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from iot_dev_cmd_temp\n" 
                + "left join iot_dev_type on iot_dev_cmd_temp.dev_type_code=iot_dev_type.dev_type_code\n"
                + "left join ims_message message1 on iot_dev_type.dev_type_name_key = message1.msg_key\n"
                + "and message1.locale_code=:current_locale_code\n"
                + "left join ims_message on iot_dev_cmd_temp.dev_cmd_temp_name_key = ims_message.msg_key\n"
                + "and ims_message.locale_code=:current_locale_code\n"
                + "left join vi_created_name on iot_dev_cmd_temp.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on iot_dev_cmd_temp.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");

        // 设备控制模板名称子模块
        SubDataModel messageModel = new SubDataModel("ims_message");
        // The child query filters only on dev_cmd_temp_name_key, so it returns that key's messages
        // in every locale.
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:dev_cmd_temp_name_key");
        // These flags match the ones the import path sets by hand on the message row it inserts.
        messageModel.setDefaultValueProvider((DataRow dataRow) -> {
            dataRow.setString("is_valid", "y");
            dataRow.setString("is_preset", "n");
            dataRow.setString("is_modified", "y");
            dataRow.setString("msg_type", "v");
        });
        add(messageModel);
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Only inserts of template rows are handled; child events and updates skip this hook.
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                // 导入字段，添加语言信息
                if (event.getCurrentRow().exists("_import_type_")) {
                    // 设备控制模板名称
                    event.getCurrentRow().setString("dev_cmd_temp_name_key",
                            DEV_CMD_TEMP_NAME_KEY_PREFIX + event.getCurrentRow().getString("dev_cmd_temp_code"));
                    // Looks up a message for the built key in the request locale. For example,
                    // dev_cmd_temp_code T01 gives the key dev_cmd_temp_name_key.T01, and a
                    // non-null result is treated as an existing row.
                    DataRow params = new DataRowImpl();
                    params.setString("msg_key", event.getCurrentRow().getString("dev_cmd_temp_name_key"));
                    params.setString("locale_code", requestHelper.getLocaleCode());
                    DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
                    if (selectRow != null) {
                        // 如果数据存在先删除
                        params.clear();
                        // The delete takes old_-prefixed names, so the params row is cleared
                        // before they are set. The delete runs before the insert so that one
                        // message remains per key and locale.
                        params.setObject("old_msg_key", event.getCurrentRow().getObject("dev_cmd_temp_name_key"));
                        params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                        masterDaoHelper.deleteTable("ims_message", params);
                    }

                    // Stores the imported template name under the new key for the request locale,
                    // with the same flags the child model uses as defaults.
                    DataRow msgRow = new DataRowImpl();
                    msgRow.setString("msg_key", event.getCurrentRow().getString("dev_cmd_temp_name_key"));
                    msgRow.setString("msg_value", event.getCurrentRow().getString("dev_cmd_temp_name"));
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
