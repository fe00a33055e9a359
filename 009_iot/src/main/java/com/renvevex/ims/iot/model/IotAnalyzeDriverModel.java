/*
 * Manages the analyze-driver master records. The base query reads iot_analyze_driver and
 * left-joins the display name from ims_message in the caller's locale, along with the creator and
 * updater names. A child model over ims_message lets the name text be edited together with the
 * driver, and it fills default flags into new message rows. Before a driver row is written, an
 * imported insert gets its name key built from the driver code and a message row written for the
 * request locale. Both inserts and updates reject an analyze_class_name that is already stored for
 * another driver.
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * 数据解析驱动类
 * 
 */
@DataModel("iot/iotAnalyzeDriver")
public class IotAnalyzeDriverModel extends MasterDataModel {
    /** 数据解析驱动名称KEY前缀 */
    private static final String ANALYZE_DRIVER_NAME_KEY_PREFIX = "analyze_driver_name_key.";

    public IotAnalyzeDriverModel() {
        setModelCode("iot_analyze_driver");
        // The left joins keep drivers that have no message in the current locale; for those rows
        // analyze_driver_name comes back null.
        setBaseSelectSql("select iot_analyze_driver.*,\n" 
                + "ims_message.msg_value as analyze_driver_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from iot_analyze_driver\n" 
                + "left join ims_message on iot_analyze_driver.analyze_driver_name_key = ims_message.msg_key\n"
                + "and ims_message.locale_code = :current_locale_code\n"
                + "left join vi_created_name on iot_analyze_driver.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on iot_analyze_driver.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");

        // 数据解析驱动名称子模块
        SubDataModel messageModel = new SubDataModel("ims_message");
        // The child query filters only on the parent's analyze_driver_name_key and not on locale,
        // so it returns that key's messages for every locale.
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:analyze_driver_name_key");
        // Sets the four flag values on message rows created through this child model; the import
        // path below sets the same values by hand on the row it inserts.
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
        // Acts only when the event's model is this driver model, so events for the ims_message
        // child are left alone.
        if (event.getModel() == this) {
            DataRow dataRow = event.getCurrentRow();
            // Only inserts and updates are handled; any other update type passes through with no
            // check.
            if ("insert".equals(event.getUpdateType())) {
                // 导入字段，添加语言信息
                if (event.getCurrentRow().exists("_import_type_")) {
                    // 数据解析驱动名称
                    event.getCurrentRow().setString("analyze_driver_name_key",
                            ANALYZE_DRIVER_NAME_KEY_PREFIX + event.getCurrentRow().getString("analyze_driver_code"));
                    // Looks for an existing message with the built key in the request locale, and
                    // a non-null result is treated as found. For example, analyze_driver_code D01
                    // gives the key analyze_driver_name_key.D01.
                    DataRow params = new DataRowImpl();
                    params.setString("msg_key", event.getCurrentRow().getString("analyze_driver_name_key"));
                    params.setString("locale_code", requestHelper.getLocaleCode());
                    DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
                    if (selectRow != null) {
                        // 如果数据存在先删除
                        params.clear();
                        // The delete takes old_-prefixed parameter names, so the params row is
                        // cleared and refilled instead of reusing msg_key and locale_code.
                        // Deleting first leaves a single message for this key and locale once the
                        // insert below runs.
                        params.setObject("old_msg_key", event.getCurrentRow().getObject("analyze_driver_name_key"));
                        params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                        masterDaoHelper.deleteTable("ims_message", params);
                    }
                    // The message is inserted directly rather than through the child model, so the
                    // flags are set here to match the child defaults.
                    DataRow msgRow = new DataRowImpl();
                    msgRow.setString("msg_key", event.getCurrentRow().getString("analyze_driver_name_key"));
                    msgRow.setString("msg_value", event.getCurrentRow().getString("analyze_driver_name"));
                    msgRow.setString("locale_code", requestHelper.getLocaleCode());
                    msgRow.setString("is_valid", "y");
                    msgRow.setString("is_preset", "n");
                    msgRow.setString("is_modified", "y");
                    msgRow.setString("msg_type", "v");
                    masterDaoHelper.insertTable("ims_message", msgRow);
                }
                // The uniqueness check runs only when a class name is given; a missing or empty
                // analyze_class_name skips it.
                if (dataRow.existsAndNotEmpty("analyze_class_name")) {
                    //添加，验证数据加数据存在
                    String sql = "select analyze_class_name from iot_analyze_driver\n"
                            + " where analyze_class_name=:analyze_class_name";
                    if (masterDaoHelper.hasData(sql, dataRow)) {
                        // Raising the exception stops the write, and the message names the
                        // analyze_class_name column of this row.
                        throw new SystemException(checkHelper.getColumnExistsMsg(dataRow,
                                new String[] { "analyze_class_name" }));
                    }
                }
            } else if ("update".equals(event.getUpdateType())) {
                if (dataRow.existsAndNotEmpty("analyze_class_name")) {
                    // Excluding the row's own old_analyze_driver_code lets an update keep its
                    // current class name while still blocking a name held by another driver.
                    String sql = "select analyze_class_name from iot_analyze_driver\n"
                            + "where analyze_driver_code<>:old_analyze_driver_code and analyze_class_name=:analyze_class_name";
                    if (masterDaoHelper.hasData(sql, dataRow)) {
                        throw new SystemException(checkHelper.getColumnExistsMsg(dataRow,
                                new String[] { "analyze_class_name" }));
                    }
                }
            }
        }
    }
}
