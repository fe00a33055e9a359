/*
 * Defines the data model for instruction records. Its select joins API, behavior, org and user
 * tables and resolves the API, behavior, before-message and instruction names from ims_message in
 * the caller's locale. Two child models read and write ims_message rows keyed by before_msg_key
 * and instruct_name_key. The row hooks validate type-2 instructions on insert, update and import,
 * and block deleting preset rows. For imported inserts they derive both message keys from
 * instruct_code and replace the matching ims_message rows. Child message rows saved with an empty
 * value are deleted afterwards, and each saved before-message row posts an event carrying its
 * locale.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every update hook fires for this model and for its two ims_message child models, so each hook
 * compares event.getModel() before acting.
 */
@DataModel("bs/bsWpclInstruct")
public class BsWpclInstructModel extends MasterDataModel{
    /**
     * Used only by afterUpdate, to broadcast one ims_message event per saved before-message row.
     */
    @Autowired
    private EventHelper eventHelper;
    /**
     * KEY_PREFIX, then instruct_code, then BEFORE_MSG_KEY_POSTFIX form before_msg_key;
     * instruct_code "A01" gives "bs_wpcl_instruct.A01.before_msg_key".
     */
    private static final String KEY_PREFIX = "bs_wpcl_instruct.";
    private static final String BEFORE_MSG_KEY_POSTFIX = ".before_msg_key";
    /**
     * Selectors for deleteMsgKeyByType and insertMsgKeyByType; MSG_TYPE is accepted only by the
     * delete helper.
     */
    private static final int MSG_TYPE = 0;
    private static final int BEFORE_TYPE = 1;
    private static final int INSTRUCT_NAME_TYPE = 2;
    public BsWpclInstructModel(){
        setModelCode("bs_wpcl_instruct");
        // Every ims_message join filters on :current_locale_code, so names appear only in the
        // caller's locale. The left joins keep an instruction whose message is missing, with that
        // name column null.
        setBaseSelectSql("select a.*,\n" +
                "e.msg_value as api_name,\n" +
                "d.msg_value as behavior_name,\n" +
                "b.api_method,\n" +
                "ims_message.msg_value as before_msg_value,\n" +
                "sms.msg_value as instruct_name,\n" +
                "io.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_wpcl_instruct a\n" +
                "left join bs_wpcl_api b on a.api_code =b.api_code \n" +
                "left join vi_bs_wpcl_behavior c on a.behavior_code =c.behavior_code and a.org_code =c.org_code \n" +
                "left join ims_message d on c.behavior_name_key = d.msg_key\n" +
                "and d.locale_code = :current_locale_code\n" +
                "left join ims_message e on b.api_name_key = e.msg_key\n" +
                "and e.locale_code = :current_locale_code\n" +
                "left join ims_message on a.before_msg_key = ims_message.msg_key \n" +
                "and ims_message.locale_code=:current_locale_code\n" +
                "left join ims_message sms on a.instruct_name_key = sms.msg_key \n" +
                "and sms.locale_code=:current_locale_code\n" +
                "left join ims_org io on a.org_code =io.org_code \n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code");
        setCheckOrgAuthority("n");
        setUpdateWhereColumns(new String[]{"instruct_type","org_code"});

        // New rows default to valid, not preset and instruct_type 1, which does not trigger the
        // type-2 checks in beforeUpdateRow.
        setDefaultValueProvider(values -> {
            values.setString("is_valid","y");
            values.setInt("instruct_type",1);
            values.setString("is_preset","n");
        });

        // org_code, api_code and behavior_code are each checked against the table named beside it
        // when saved.
        addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("api_code","bs_wpcl_api", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("behavior_code","vi_bs_wpcl_behavior", CoreUtils.bitOr(9L)));

        // This child loads the before-message rows through the parent's before_msg_key. Its
        // msg_type "c" matches what insertMsgKeyByType writes for BEFORE_TYPE.
        SubDataModel messageModel = new SubDataModel("ims_message");
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:before_msg_key");
        messageModel.setDefaultValueProvider(values -> {
            values.setString("is_valid","y");
            values.setString("is_preset","n");
            values.setString("is_modified","y");
            values.setString("msg_type","c");
        });
        add(messageModel);
        // A second child over the same ims_message table, given its own model code so both
        // children can sit on one parent row. It loads by instruct_name_key, and its msg_type "v"
        // matches INSTRUCT_NAME_TYPE.
        SubDataModel instructNameMessageModel = new SubDataModel("instruct_ims_message");
        instructNameMessageModel.setTableName("ims_message");
        instructNameMessageModel.setBaseSelectSql("select * from ims_message where msg_key=:instruct_name_key");
        instructNameMessageModel.setDefaultValueProvider(values -> {
            values.setString("is_valid","y");
            values.setString("is_preset","n");
            values.setString("is_modified","y");
            values.setString("msg_type","v");
        });
        add(instructNameMessageModel);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event){
        DataRow currentRow = event.getCurrentRow();
        // Checks on the instruction row itself; child message rows are handled in the block
        // further down.
        if (event.getModel() == this) {
            boolean insert = "insert".equals(event.getUpdateType());
            boolean update = "update".equals(event.getUpdateType());
            boolean delete = "delete".equals(event.getUpdateType());

            if(insert){
                int instructType = DataRowUtils.getIntOrOld(currentRow,"instruct_type");
                if(instructType == 2){
                    // On insert, a type-2 row must carry a non-empty api_code and
                    // before_msg_value. An absent column fails the same way an empty one does.
                    if (currentRow.notExistsOrIsEmpty("api_code")) {
                        String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",messageHelper.get("column.api_code"));
                        throw new BusinessException(errorMessage);
                    }
                    if (currentRow.notExistsOrIsEmpty("before_msg_value")) {
                        String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", messageHelper.get("column.before_msg_value"));
                        throw new BusinessException(errorMessage);
                    }
                }
            }

            if(update){
                int instructType = DataRowUtils.getIntOrOld(currentRow,"instruct_type");
                if(instructType == 2){
                    // On update, only a column that is sent and emptied is rejected, so a partial
                    // update that leaves out api_code or before_msg_key passes.
                    if (currentRow.existsAndIsEmpty("api_code")) {
                        String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",messageHelper.get("column.api_code"));
                        throw new BusinessException(errorMessage);
                    }
                    if (currentRow.existsAndIsEmpty("before_msg_key")) {
                        String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", messageHelper.get("column.before_msg_key"));
                        throw new BusinessException(errorMessage);
                    }
                }
            }
            // Preset rows cannot be deleted; the flag is read from the stored value old_is_preset.
            if(delete && "y".equals(currentRow.getString("old_is_preset"))) {
                throw new BusinessException(messageHelper.get("common.delete.preset.error"));
            }
            // Imported inserts, marked by the _import_type_ column, need an instruction name.
            // Their message keys are built from instruct_code.
            if ("insert".equals(event.getUpdateType()) && event.getCurrentRow().exists("_import_type_")) {
                checkHelper.checkDataRow(currentRow, new String[]{"instruct_name"}, 3L);
                // Each key is set before its delete/insert pair because both helpers read the key
                // column from the row. Deleting first makes a re-import replace the request-locale
                // message instead of adding a second row.
                event.getCurrentRow().setString("before_msg_key", KEY_PREFIX + currentRow.getString("instruct_code") + BEFORE_MSG_KEY_POSTFIX);
                deleteMsgKeyByType(currentRow, BEFORE_TYPE);
                insertMsgKeyByType(currentRow, BEFORE_TYPE);
                // The name key is "instruct_name_key." plus the code, for example
                // "instruct_name_key.A01".
                event.getCurrentRow().setString("instruct_name_key", "instruct_name_key." + currentRow.getString("instruct_code"));
                deleteMsgKeyByType(currentRow, INSTRUCT_NAME_TYPE);
                insertMsgKeyByType(currentRow, INSTRUCT_NAME_TYPE);
            }
        }

        // When a child message row is inserted with a msg_key, any stored row with that key and
        // the row's own locale is removed first, so the insert replaces it.
        if(event.getModel()== getModel("ims_message") || event.getModel()== getModel("instruct_ims_message")){
            if ("insert".equals(event.getUpdateType())&&currentRow.exists("msg_key")) {
                deleteMsgKeyByType(currentRow,MSG_TYPE);
            }
        }
    }

    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow){
        if("bs_wpcl_instruct".equals(model.getModelCode())){
            if(dataRow.isNotNull("instruct_type")){
                if(2 == dataRow.getInt("instruct_type")){
                    if (dataRow.notExistsOrIsEmpty("api_code")) {
                        String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",messageHelper.get("column.api_code"));
                        throw new BusinessException(errorMessage);
                    }
                    if (dataRow.notExistsOrIsEmpty("before_msg_value")) {
                        String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", messageHelper.get("column.before_msg_value"));
                        throw new BusinessException(errorMessage);
                    }
                    dataRow.setNull(new String[]{"org_code", "behavior_code"});
                }else {
                    dataRow.setNull(new String[]{"api_code", "before_msg_value"});
                }
            }
        }
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event){ // 消息插入或更新后值为空时，删除对应的消息记录
        DataRow currentRow = event.getCurrentRow();
        if((event.getModel()== getModel("ims_message") || event.getModel()== getModel("instruct_ims_message")) && ("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType())) && currentRow.existsAndIsEmpty("msg_value")){
            DataRow params = new DataRowImpl();
            // Key and locale come from the row or its old values. The stored row is looked up
            // first and then deleted through old_msg_key and old_locale_code; if none is found,
            // nothing is deleted.
            String msgKey = DataRowUtils.getStringOrOld(currentRow,"msg_key");
            String localeCode = DataRowUtils.getStringOrOld(currentRow,"locale_code");
            params.setString("msg_key",msgKey);
            params.setString("locale_code",localeCode);
            DataRow selectRow = checkHelper.checkData("ims_message",params,0L);
            if(selectRow!=null){
                params.clear();
                params.setObject("old_msg_key",selectRow.getObject("msg_key"));
                params.setObject("old_locale_code",selectRow.getObject("locale_code"));
                masterDaoHelper.deleteTable("ims_message",params);
            }
        }
    }

    @Override
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        if (dataTable.isNotEmpty()) {
            DataRow parentRow = dataTable.get(0);
            if (parentRow.exists("ims_message")) {
                DataTable messageTable = parentRow.getObject("ims_message", DataTable.class);
                Params eventData = Params.create();
                messageTable.forEach(dataRow -> {
                    eventData.setString("locale_code", DataRowUtils.getStringOrOld(dataRow, "locale_code"));
                    eventData.setString("event_type", "ims_message");
                    eventHelper.post(eventData);
                });
            }
        }
    }

    private void deleteMsgKeyByType(DataRow dataRow, int type) { // type => 0:msg_key, 1:before_msg_key, 2:instruct_name_key
        // Any other type value returns without touching the database.
        if (BEFORE_TYPE != type && INSTRUCT_NAME_TYPE != type && MSG_TYPE != type) {
            return;
        }
        String msgKeyColumnName = "";
        // The before-message and name keys use the request locale, while MSG_TYPE uses the child
        // row's own locale_code.
        String localeCode = requestHelper.getLocaleCode();
        if (BEFORE_TYPE == type) {
            msgKeyColumnName = "before_msg_key";
        } else if (INSTRUCT_NAME_TYPE == type) {
            msgKeyColumnName = "instruct_name_key";
        } else if (MSG_TYPE == type) {
            msgKeyColumnName = "msg_key";
            localeCode = dataRow.getString("locale_code");
        }
        DataRow params = new DataRowImpl();
        params.setString("msg_key", dataRow.getString(msgKeyColumnName));
        params.setString("locale_code", localeCode);
        // Deletes by old_msg_key and old_locale_code only when a matching row exists, so a missing
        // message is not an error.
        DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
        if (selectRow != null) {
            params.clear();
            params.setObject("old_msg_key", selectRow.getObject("msg_key"));
            params.setObject("old_locale_code", selectRow.getObject("locale_code"));
            masterDaoHelper.deleteTable("ims_message", params);
        }
    }


    /**
     * Inserts only when the value column is present and non-empty. After a delete, an empty name
     * or before-message therefore leaves no ims_message row for that key.
     */
    private void insertMsgKeyByType(DataRow dataRow, int type) {
        if (BEFORE_TYPE != type && INSTRUCT_NAME_TYPE != type) {
            return;
        }
        String msgKeyColumnName = "";
        String msgValueColumnName = "";
        String msgType = "";
        if (BEFORE_TYPE == type) {
            msgKeyColumnName = "before_msg_key";
            msgValueColumnName = "before_msg_value";
            msgType = "c";
        } else if (INSTRUCT_NAME_TYPE == type) {
            msgKeyColumnName = "instruct_name_key";
            msgValueColumnName = "instruct_name";
            msgType = "v";
        }
        if (dataRow.existsAndNotEmpty(msgValueColumnName)) {
            DataRow msgRow = new DataRowImpl();
            msgRow.setString("msg_key", dataRow.getString(msgKeyColumnName));
            msgRow.setString("msg_value", dataRow.getString(msgValueColumnName));
            // Uses the request locale, the same one deleteMsgKeyByType uses for these two types,
            // so delete and insert act on the same row.
            msgRow.setString("locale_code", requestHelper.getLocaleCode());
            msgRow.setString("is_valid", "y");
            msgRow.setString("is_preset", "n");
            msgRow.setString("is_modified", "y");
            msgRow.setString("msg_type", msgType);
            masterDaoHelper.insertTable("ims_message", msgRow);
        }
    }
}
