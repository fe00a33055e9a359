/*
 * Manages location rows and the per-locale message that holds each location's name. The list query
 * reads vi_bs_wpcl_loc and adds the name, behavior and default-behavior texts for the current
 * locale, plus the org name and the creator and updater names. Relation rules check org_code,
 * behavior_code and def_behavior_code on write, and a reference rule guards deletes against
 * bs_wpcl_locdef_behavior. beforeUpdateRow blocks deleting preset rows and rewrites the name
 * message on imported inserts. On an update with no stored row under the old keys, it inserts a
 * copy built from the "." org row instead. The ims_message child model replaces any existing
 * message before insert, and afterUpdateRow removes a message whose msg_value was cleared.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel("bs/bsWpclLoc")
public class BsWpclLocModel extends MasterDataModel {

    public BsWpclLocModel() {
        setModelCode("bs_wpcl_loc");
        // global_id is row_number over a constant ordering, cast to text, so it only numbers rows
        // within one result and is not tied to any row's keys. The message joins filter on
        // :current_locale_code inside the ON clause, so a location with no text in that locale
        // still appears, with null names.
        this.setBaseSelectSql("select \n"
                                     + "cast(row_number() over(order by 1 asc) as varchar(128)) global_id,\n"
                                     + "bs_wpcl_loc.*,\n"
                                     + "bm.msg_value behavior_name,bms.msg_value def_behavior_name,\n"
                                     + "ims_message.msg_value as loc_name,\n"
                                     + "ims_org.org_name,\n"
                                     + "vi_created_name.created_name,\n"
                                     + "vi_updated_name.updated_name\n"
                                     + "from vi_bs_wpcl_loc bs_wpcl_loc\n"
                                     + "left join ims_message on bs_wpcl_loc.loc_name_key = ims_message.msg_key\n"
                                     + "and ims_message.locale_code = :current_locale_code\n"
                                     + "left join ims_message bm on bs_wpcl_loc.behavior_name_key = bm.msg_key\n"
                                     + "and bm.locale_code = :current_locale_code\n"
                                     + "left join ims_message bms on bs_wpcl_loc.def_behavior_name_key = bms.msg_key\n"
                                     + "and bms.locale_code = :current_locale_code\n"
                                     + "left join ims_org on bs_wpcl_loc.org_code = ims_org.org_code\n"
                                     + "left join vi_created_name on bs_wpcl_loc.created_by=vi_created_name.user_code\n"
                                     + "left join vi_updated_name on bs_wpcl_loc.updated_by=vi_updated_name.user_code\n");
        this.addVerificationRule(
                new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(
                new UpdateRelationVerificationRule("behavior_code", "vi_bs_wpcl_behavior", CoreUtils.bitOr(9L)));
        // The map pairs behavior_code with def_behavior_code and is handed to the
        // def_behavior_code rule, which checks against the same vi_bs_wpcl_behavior view as the
        // behavior_code rule above.
        DataRowImpl rowMap = new DataRowImpl();
        rowMap.put("behavior_code", "def_behavior_code");
        this.addVerificationRule(
                new UpdateRelationVerificationRule("def_behavior_code", "vi_bs_wpcl_behavior", CoreUtils.bitOr(9L),
                        rowMap));

        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_wpcl_locdef_behavior"));

        // Child model for the location's name text, selecting the messages whose msg_key equals
        // the parent's loc_name_key across all locales. New message rows get the same four flag
        // values that the import path writes by hand further down.
        SubDataModel messageModel = new SubDataModel("ims_message");
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:loc_name_key");
        messageModel.setDefaultValueProvider(data -> {
            data.setString("is_valid", "y");
            data.setString("is_preset", "n");
            data.setString("is_modified", "y");
            data.setString("msg_type", "v");
        });

        add(messageModel);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow whereRow) {
        super.beforeSelect(selectParams, whereRow);
        // Rows that have an updated_date sort first, newest first, and rows never updated go last.
        // For example, dates 5 May, null and 9 May come out as 9 May, 5 May, null.
        selectParams.setOrderBy(
                "case when updated_date is null then 1 else 0 end, updated_date desc");
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {

        DataRow currentRow = event.getCurrentRow();
        if (event.getModel() == this) {
            if ("delete".equals(event.getUpdateType())) {
                // Reads old_is_preset rather than is_preset, so the stored flag decides and a
                // request cannot lift the block by sending is_preset as n.
                if ("y".equals(currentRow.getString("old_is_preset"))) {
                    throw new BusinessException(messageHelper.get("common.delete.preset.error"));
                }
            }
            if ("insert".equals(event.getUpdateType())) {
                // Only rows that carry the _import_type_ field take this path, and they must
                // supply loc_name. Their message key is derived from loc_code, so loc_code A01
                // gets loc_name_key "loc_name_key.A01".
                if (event.getCurrentRow().exists("_import_type_")) {
                    checkHelper.checkDataRow(currentRow, new String[] {"loc_name"}, 3L);
                    event.getCurrentRow().setString("loc_name_key",
                            "loc_name_key." + event.getCurrentRow().getString("loc_code"));
                    DataRow params = new DataRowImpl();
                    params.setString("msg_key", event.getCurrentRow().getString("loc_name_key"));
                    params.setString("locale_code", requestHelper.getLocaleCode());
                    // Any existing message for this key in the request's locale is deleted by its
                    // old_ keys and then inserted again, so a repeated import replaces the text
                    // instead of colliding with the earlier row.
                    DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
                    if (selectRow != null) {
                        params.clear();
                        params.setObject("old_msg_key", selectRow.getObject("msg_key"));
                        params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                        masterDaoHelper.deleteTable("ims_message", params);
                    }
                    // With an empty loc_name nothing is inserted, and the delete above has already
                    // removed the old text for this locale.
                    if (currentRow.existsAndNotEmpty("loc_name")) {
                        DataRow msgRow = new DataRowImpl();
                        msgRow.setString("msg_key", event.getCurrentRow().getString("loc_name_key"));
                        msgRow.setString("msg_value", event.getCurrentRow().getString("loc_name"));
                        msgRow.setString("locale_code", requestHelper.getLocaleCode());
                        msgRow.setString("is_valid", "y");
                        msgRow.setString("is_preset", "n");
                        msgRow.setString("is_modified", "y");
                        msgRow.setString("msg_type", "v");
                        masterDaoHelper.insertTable("ims_message", msgRow);
                    }
                }
            }

            if ("update".equals(event.getUpdateType())) {
                // The lookup uses the row's old org and location codes. When no stored row matches
                // them, the edited row has no row of its own yet, so an insert takes the place of
                // the update.
                String selectSql = "select org_code,loc_code from " + getTableName()
                        + " where org_code=:old_org_code and loc_code=:old_loc_code";
                DataRow oldDataRow = masterDaoHelper.selectOne(selectSql, currentRow);
                if (oldDataRow == null) {
                    // insert new LocDef row
                    DataRow params = new Params();
                    // The row under org code "." with the same location code serves as the
                    // template for the new row.
                    params.setString("old_org_code", ".");
                    params.setString("old_loc_code", event.getCurrentRow().getString("old_loc_code"));
                    String sql = "select * from " + getTableName()
                            + " where org_code=:old_org_code and loc_code=:old_loc_code";
                    DataRow defaultRow = masterDaoHelper.selectOne(sql, params);

                    // The copy keeps the org it was edited under, and is_preset is set to n, so
                    // the delete check above will allow removing it later.
                    currentRow.setString("org_code", currentRow.getString("old_org_code"));
                    currentRow.setString("is_preset", "n");
                    // Only fields the request did not send are taken from the template, so every
                    // edited value wins over the template.
                    defaultRow.forEach((key, value) -> {
                        if (event.getCurrentRow().notExists(key)) {
                            event.getCurrentRow().setObject(key, value);
                        }
                    });
                    masterDaoHelper.insertTable(getTableName(), event.getCurrentRow());
                    // Marks the event as applied because the row has already been written here, by
                    // an insert rather than the requested update.
                    event.setApplied(true);
                }
            }
        }

        // 写入新条目前，先删除该条目
        if (event.getModel() == this.getModel("ims_message")) {
            if ("insert".equals(event.getUpdateType())) {
                // The delete uses the msg_key and locale_code that the incoming row carries. A row
                // without msg_key is inserted with no prior cleanup.
                if (currentRow.exists("msg_key")) {
                    DataRow params = new DataRowImpl();
                    params.setString("msg_key", currentRow.getString("msg_key"));
                    params.setString("locale_code", currentRow.getString("locale_code"));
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

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        // msg_value 为空时，删除该条目
        if (event.getModel() == this.getModel("ims_message")) {
            if ("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType())) {
                // Fires only when msg_value is present and empty. Clearing a name therefore
                // deletes its message row, and the list query then shows a null name instead of an
                // empty string. The key and locale are read through getStringOrOld before the
                // lookup.
                if (currentRow.existsAndIsEmpty("msg_value")) {
                    DataRow params = new DataRowImpl();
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


}
