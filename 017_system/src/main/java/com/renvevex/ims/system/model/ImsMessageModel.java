/*
 * Maintains localized message texts. Rows are read with locale and user names joined in, new rows
 * get defaults, and locale_code must relate to ims_locale. Inserts and updates are always flagged
 * as modified and are refused when msg_value is given but empty. After a save, one event is posted
 * per distinct locale touched. After an import, a single event without a locale is posted, both
 * with event_type ims_message.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateBooleanVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 资源信息(ims_message) model。
 *
 */
@DataModel("system/imsMessage")
public class ImsMessageModel extends MasterDataModel {

    /**
     * Posts the ims_message change events from afterUpdate and afterImport.
     */
    @Autowired
    private EventHelper eventHelper;

    public ImsMessageModel() {
        setModelCode("ims_message");
        setBaseSelectSql("select\tims_message.*,ims_locale.locale_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from ims_message\n" +
                "left join ims_locale on ims_message.locale_code = ims_locale.locale_code\n" +
                "left join vi_created_name on ims_message.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_message.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");
        setDocColumnCode("msg_key");
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_preset", "n");
            values.setString("is_modified", "y");
            values.setString("msg_type", "c");
        });
        addVerificationRule(new UpdateRelationVerificationRule("locale_code", "ims_locale",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateBooleanVerificationRule("is_preset"));
        addVerificationRule(new UpdateBooleanVerificationRule("is_modified"));
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        if (event.getModel() == this) {
            String updateType = event.getUpdateType();
            if ("insert".equals(updateType) || "update".equals
                    (updateType)) {
                // is_modified is forced to y on every insert or update, whatever the client sent.
                event.getCurrentRow().setString("is_modified", "y");

                // Only a msg_value column that is present and empty is rejected; a row that omits
                // the column passes.
                if (event.getCurrentRow().existsAndIsEmpty("msg_value")) {
                    throw new SystemException(checkHelper.getColumnValueEmptyMsg(event
                            .getCurrentRow(), "msg_value"));
                }
            }
        }
    }
    @Override
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        // 按语言通知消息变更
        Set<String> localeCodeSet = new HashSet<>(16);
        // Each row contributes locale_code, or its old value through getStringOrOld. The set means
        // three rows in one locale yield one event.
        dataTable.forEach(dataRow -> {
            localeCodeSet.add(DataRowUtils.getStringOrOld(dataRow, "locale_code"));
        });
        // One Params object is reused, and locale_code is overwritten before each post. For
        // example, rows in two locales post two events.
        Params eventData = Params.create();
        localeCodeSet.forEach(localeCode -> {
            eventData.setString("locale_code", localeCode);
            eventData.setString("event_type", "ims_message");
            eventHelper.post(eventData);
        });
    }

    protected void afterImport(final DataRow importParams, DataRow result) {
        // An import posts one event with no locale_code.
        Params eventData = Params.create();
        eventData.setString("event_type", "ims_message");
        eventHelper.post(eventData);
    }
}
