/*
 * Defines the data model for the bs_wpcl_api table. Its select joins in the API's localized name
 * from ims_message for the current locale, along with the creator and updater names. Three
 * sub-models hang off the API: its return rows, the behaviors that use it, and its ims_message
 * name row. beforeSelect supplies the org list that the behavior query filters on. beforeUpdateRow
 * and afterUpdateRow keep ims_message in step: imported inserts rebuild the name message, message
 * inserts replace any row with the same key and locale, and an emptied msg_value deletes the
 * message row.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.regex.Pattern;

@DataModel("bs/bsWpclApi")
public class BsWpclApiModel extends MasterDataModel {
    public BsWpclApiModel() {
        setModelCode("bs_wpcl_api");
        // api_name is not a stored column; it comes from the ims_message row matching api_name_key
        // in :current_locale_code. Because the join is a left join, an API with no message in that
        // locale is still listed, with api_name null.
        setBaseSelectSql("select bs_wpcl_api.*,\n" +
            "ims_message.msg_value as api_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from bs_wpcl_api\n" +
            "left join ims_message on bs_wpcl_api.api_name_key = ims_message.msg_key \n" +
            "and ims_message.locale_code = :current_locale_code\n" +
            "left join vi_created_name on bs_wpcl_api.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on bs_wpcl_api.updated_by=vi_updated_name.user_code\n");
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
        });
        addVerificationRule(new DeleteReferenceVerificationRule("bs_wpcl_step_api"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_wpcl_behavior_api"));
        SubDataModel bsWpclApiReturnModel = new SubDataModel("bs_wpcl_api_return");
        // The inner join together with where api_code=:api_code limits return rows to those of the
        // current master API.
        bsWpclApiReturnModel.setBaseSelectSql("select bs_wpcl_api_return.*,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from bs_wpcl_api_return\n" +
            "inner join bs_wpcl_api on bs_wpcl_api_return.api_code = bs_wpcl_api.api_code \n" +
            "left join vi_created_name on bs_wpcl_api_return.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on bs_wpcl_api_return.updated_by=vi_updated_name.user_code\n" +
            "where bs_wpcl_api_return.api_code = :api_code");
        // Return rows get seq as an auto-increment column with base number 1.
        bsWpclApiReturnModel.setAutoIncColumnCode("seq");
        bsWpclApiReturnModel.setAutoIncBaseNum(1);
        add(bsWpclApiReturnModel);
        // Although registered under the code bs_wpcl_behavior_api, this sub-model reads behaviors
        // from vi_bs_wpcl_behavior. The exists subquery keeps each behavior linked to this
        // api_code once, rather than once per link row, and the org filter uses :org_power_list.
        SubDataModel bsWpclApiUseModel = new SubDataModel("bs_wpcl_behavior_api");
        bsWpclApiUseModel.setBaseSelectSql("select a.*,\n" +
            "ims_message.msg_value behavior_name,\n" +
            "ims_org.org_name,vi_updated_name.updated_name\n" +
            " from vi_bs_wpcl_behavior a \n" +
            "left join ims_message on a.behavior_name_key = ims_message.msg_key \n" +
            "and ims_message.locale_code = :current_locale_code\n" +
            "left join ims_org on a.org_code = ims_org.org_code\n" +
            "left join vi_updated_name on a.updated_by = vi_updated_name.user_code\n" +
            "where 1=1 \n" +
            "${and a.org_code in (:org_power_list)} \n" +
            "and exists (select 1 from vi_bs_wpcl_behavior_api x \n" +
            "where a.org_code=x.org_code and a.behavior_code=x.behavior_code and x.api_code=:api_code)");
        add(bsWpclApiUseModel);

        // The name message is found by the master's api_name_key. Its defaults match the columns
        // the import branch in beforeUpdateRow sets by hand.
        SubDataModel messageModel = new SubDataModel("ims_message");
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:api_name_key");
        messageModel.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_preset", "n");
            values.setString("is_modified", "y");
            values.setString("msg_type", "v");
        });
        add(messageModel);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // This fills :org_power_list, used in the behavior sub-model's select, with the org list
        // authorityHelper returns for "select".
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    }
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow dataRow = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        // The hook fires for the master and for every sub-model. Comparing by identity picks out
        // rows of the master table.
        if (event.getModel() == this) {
            if (isDelete) {
                // old_is_preset holds the stored value before the change, so a row saved as preset
                // "y" cannot be deleted.
                if ("y".equals(dataRow.getString("old_is_preset"))) {
                    throw new BusinessException(messageHelper.get("common.delete.preset.error"));
                }
            }
            if (isInsert) {
                // Only imported rows, those carrying _import_type_, take this path. The key is
                // derived from api_code; for example, api_code "A01" gives api_name_key
                // "api_name_key.A01".
                if (dataRow.exists("_import_type_")) {
                    checkHelper.checkDataRow(dataRow, new String[]{"api_name"}, 3L);
                    dataRow.setString("api_name_key", "api_name_key." + dataRow.getString("api_code"));
                    DataRow params = new DataRowImpl();
                    params.setString("msg_key", dataRow.getString("api_name_key"));
                    params.setString("locale_code", requestHelper.getLocaleCode());
                    // Any message already stored under that key and the request locale is deleted
                    // before the insert below. Without this, importing the same API twice would
                    // leave two messages. The delete addresses the row through old_ prefixed key
                    // columns.
                    DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
                    if (selectRow != null) {
                        params.clear();
                        params.setObject("old_msg_key", selectRow.getObject("msg_key"));
                        params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                        masterDaoHelper.deleteTable("ims_message", params);
                    }
                    // When api_name is empty, the old message is still removed but none is
                    // inserted, so the select then shows api_name as null.
                    if (dataRow.existsAndNotEmpty("api_name")) {
                        DataRow msgRow = new DataRowImpl();
                        msgRow.setString("msg_key", dataRow.getString("api_name_key"));
                        msgRow.setString("msg_value", dataRow.getString("api_name"));
                        msgRow.setString("locale_code", requestHelper.getLocaleCode());
                        msgRow.setString("is_valid", "y");
                        msgRow.setString("is_preset", "n");
                        msgRow.setString("is_modified", "y");
                        msgRow.setString("msg_type", "v");
                        masterDaoHelper.insertTable("ims_message", msgRow);
                    }
                }
            }
            if (isInsert || isUpdate){
               // class and method names must not contain Chinese characters
               String  reg = "[\u4e00-\u9fa5]";
               // Each column is checked only when present and non-empty, so an update that leaves
               // api_class or api_method out of the row skips its check.
               if(dataRow.existsAndNotEmpty("api_class")&&Pattern.compile(reg).matcher(dataRow.getString("api_class")).find()){
                   throw new BusinessException(messageHelper.getAsFormat("bs.msg.1230", messageHelper.getColumn("api_class")));
               }
                if(dataRow.existsAndNotEmpty("api_method")&&Pattern.compile(reg).matcher(dataRow.getString("api_method")).find()){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.1230", messageHelper.getColumn("api_method")));
                }
            }
        }
        // Inserts on the message sub-model act as a replace: a stored row with the same msg_key
        // and locale_code is deleted first, so the new insert does not collide with it.
        if (event.getModel() == getModel("ims_message")) {
            if (isInsert && dataRow.exists("msg_key")) {
                DataRow params = new DataRowImpl();
                params.setString("msg_key", dataRow.getString("msg_key"));
                params.setString("locale_code", dataRow.getString("locale_code"));
                DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
                if (selectRow != null) {
                    params.clear();
                    params.setObject("old_msg_key", selectRow.getObject("msg_key"));
                    params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                    masterDaoHelper.deleteTable("ims_message", params);
                }
            }
        }
    }
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        // After a message insert or update that leaves msg_value empty, the stored row for that
        // key and locale is deleted. Clearing the name therefore removes the translation instead
        // of keeping an empty value.
        if (event.getModel() == getModel("ims_message")) {
            if (("update".equals(event.getUpdateType())
                || "insert".equals(event.getUpdateType()))
                && currentRow.existsAndIsEmpty("msg_value")) {
                DataRow params = new DataRowImpl();
                // The key and locale are read with getStringOrOld, because an update row need not
                // carry the key columns themselves.
                String msgKey = DataRowUtils.getStringOrOld(currentRow, "msg_key");
                String localeCode = DataRowUtils.getStringOrOld(currentRow, "locale_code");
                params.setString("msg_key", msgKey);
                params.setString("locale_code", localeCode);
                DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
                if (selectRow != null) {
                    params.clear();
                    params.setObject("old_msg_key", selectRow.getObject("msg_key"));
                    params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                    masterDaoHelper.deleteTable("ims_message", params);
                }
            }
        }
    }
}
