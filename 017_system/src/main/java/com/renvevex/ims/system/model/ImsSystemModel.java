/*
 * Maintains system master rows, each read with its name in the current locale and with a sub model
 * of message rows keyed by system_name_key. On an imported insert, beforeUpdateRow rebuilds the
 * name key from system_code and replaces the current-locale message for it with the imported
 * system_name.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * 系统信息模型.
 */
@DataModel("system/imsSystem")
public class ImsSystemModel extends MasterDataModel {

    /**
     * 构造函数.
     */
    public ImsSystemModel() {

        setModelCode("ims_system");
        // The left joins keep systems with no name in the current locale, with system_name null.
        setBaseSelectSql("select	ims_system.*,ims_message.msg_value as system_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from ims_system\n"
            + "left join ims_message on ims_system.system_name_key = ims_message.msg_key\n"
            + "and ims_message.locale_code=:current_locale_code\n"
            + "left join vi_created_name on ims_system.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on ims_system.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");
        final SubDataModel messageModel = new SubDataModel("ims_message");
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:system_name_key");
        // New message rows get the same flags that the import branch below writes.
        messageModel.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_preset", "n");
            values.setString("is_modified", "y");
            values.setString("msg_type", "v");
        });
        add(messageModel);
    }

    /**
     * Only imported inserts of this model's own rows are handled; sub model rows and ordinary
     * saves pass through unchanged.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // 导入。设置名称
        if (event.getModel() == this
            && "insert".equals(event.getUpdateType())
            && event.getCurrentRow().exists("_import_type_")) {
            // The key is always derived from system_code and overwrites any supplied key; "S1"
            // becomes "system_name_key.S1".
            event.getCurrentRow().setString("system_name_key",
                "system_name_key." + event.getCurrentRow().getString("system_code"));
            final DataRow params = new DataRowImpl();
            params.setString("msg_key", event.getCurrentRow().getString("system_name_key"));
            params.setString("locale_code", requestHelper.getLocaleCode());
            // If a message already exists for this key in the current locale, it is deleted first
            // so the insert below does not add a second row for the same key and locale.
            final DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
            if (selectRow != null) {
                // 删除原消息
                params.clear();
                params.setObject("old_msg_key", event.getCurrentRow().getObject("system_name_key"));
                params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                masterDaoHelper.deleteTable("ims_message", params);
            }
            // 添加新消息
            final DataRow msgRow = new DataRowImpl();
            msgRow.setString("msg_key", event.getCurrentRow().getString("system_name_key"));
            msgRow.setString("msg_value", event.getCurrentRow().getString("system_name"));
            msgRow.setString("locale_code", requestHelper.getLocaleCode());
            msgRow.setString("is_valid", "y");
            msgRow.setString("is_preset", "n");
            msgRow.setString("is_modified", "y");
            msgRow.setString("msg_type", "v");
            masterDaoHelper.insertTable("ims_message", msgRow);
        }
    }


}
