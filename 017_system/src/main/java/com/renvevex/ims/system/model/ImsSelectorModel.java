/*
 * Maintains selector master rows, each read with its name and its system's name in the current
 * locale, and with a sub model of message rows keyed by selector_name_key. Every inserted or
 * updated selector row is forced to is_modified "y". An "ims_selector" event is posted after each
 * save and import.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateBooleanVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 功能区选择基础数据.
 */
@DataModel("system/imsSelector")
public class ImsSelectorModel extends MasterDataModel {

    /**
     * Posts the "ims_selector" event after saves and imports.
     */
    @Autowired
    private EventHelper eventHelper;

    /**
     * 构造函数.
     */
    public ImsSelectorModel() {
        setModelCode("ims_selector");
        // The vt_system subquery resolves each system's name in the same current locale, so
        // :current_locale_code is bound twice in this SQL.
        setBaseSelectSql("select	ims_selector.*,\n"
            + "ims_message.msg_value as selector_name,\n"
            + "vt_system.system_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from ims_selector\n"
            + "left join ims_message on ims_selector.selector_name_key = ims_message.msg_key \n"
            + "and ims_message.locale_code =:current_locale_code\n"
            + "left join vi_created_name on ims_selector.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on ims_selector.updated_by=vi_updated_name.user_code\n"
            + "left join (\n"
            + "select system_code,ims_message.msg_value as system_name from ims_system\n"
            + "left join ims_message on ims_system.system_name_key = ims_message.msg_key\n"
            + "and ims_message.locale_code =:current_locale_code\n"
            + ") vt_system\n"
            + "on ims_selector.system_code=vt_system.system_code\n");
        setCheckOrgAuthority("n");
        // New selectors default to valid and modified.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_modified", "y");
        });
        // Relates system_code on selector rows to ims_system.
        addVerificationRule(new UpdateRelationVerificationRule(
            "system_code", "ims_system", CoreUtils.bitOr(9L))
        );
        addVerificationRule(new UpdateBooleanVerificationRule(
                "is_modified")
        );
        final SubDataModel messageModel = new SubDataModel("ims_message");
        // Returns the selector's name rows for every locale by key.
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:selector_name_key");
        messageModel.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_preset", "n");
            values.setString("is_modified", "y");
            values.setString("msg_type", "v");
        });
        add(messageModel);
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // 新增或更新时强制设置修改标记.
        if (event.getModel() == this
            && ("insert".equals(event.getUpdateType())
                || "update".equals(event.getUpdateType()))) {
            // Forces "y" even when the client sends "n", because the default value provider only
            // fills this in on insert.
            event.getCurrentRow().setString("is_modified", "y");
        }
    }


    /**
     * Posts after every save through this model.
     */
    @Override
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
		   final Params eventData = Params.create();
		   eventData.setString("event_type", "ims_selector");
		   eventHelper.post(eventData);
    }

    /**
     * Posts after an import.
     */
    @Override
    protected void afterImport(final DataRow importParams, final DataRow result) {
		   final Params eventData = Params.create();
		   eventData.setString("event_type", "ims_selector");
		   eventHelper.post(eventData);
    }


}
