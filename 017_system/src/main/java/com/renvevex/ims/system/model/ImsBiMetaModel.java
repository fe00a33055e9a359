/*
 * Keeps BI metadata records with two sub models: their localized name messages and the metadata
 * payload in ims_bi_meta_data. It also publishes a record as a menu entry. The menu URL, built
 * from the prefix system/biContainer/bi_meta_code/ plus bi_meta_code, links the is_publish column
 * of the base select, getPublish and postPublish. getPublish reports the menu state, postPublish
 * replaces the menu, its authorities and its name messages in one master transaction, and reSet
 * clears the modified flag and the payload. The update hook sets is_modified, and afterSelect uses
 * that flag to show the default payload for preset records that were never modified.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("system/imsBiMeta")
public class ImsBiMetaModel extends MasterDataModel {
    @Autowired
    private GrantHelper grantHelper;

    /**
     * 构造方法
     */
    public ImsBiMetaModel() {
        setModelCode("ims_bi_meta");
        // is_publish is y when any menu carries the URL made by concatenating the prefix with
        // bi_meta_code, so this prefix must match the one in getPublish and postPublish.
        // bi_meta_name comes only from the request locale and is null when no such message exists.
        setBaseSelectSql("select	ims_bi_meta.*,ims_message.msg_value as bi_meta_name,\n"
                + "(case when exists(select menu_code from ims_menu where menu_url='system/biContainer/bi_meta_code/' || bi_meta_code) then 'y' else 'n' end) as is_publish,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from ims_bi_meta\n"
                + "left join ims_message on ims_bi_meta.bi_meta_name_key = ims_message.msg_key\n"
                + "and ims_message.locale_code = :current_locale_code\n"
                + "left join vi_created_name on ims_bi_meta.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on ims_bi_meta.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");
        setDefaultValueProvider((row) -> {

        });
        // ims_message
        SubDataModel messageModel = new SubDataModel("ims_message");
        // Name messages are loaded by the parent's bi_meta_name_key; new message rows default to
        // valid, not preset, modified and msg_type v.
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:bi_meta_name_key");
        messageModel.setDefaultValueProvider((row) -> {
            row.setString("is_valid", "y");
            row.setString("is_preset", "n");
            row.setString("is_modified", "y");
            row.setString("msg_type", "v");
        });
        this.add(messageModel);

        // ims_bi_meta_data
        SubDataModel biMetaDataModel = new SubDataModel("ims_bi_meta_data");
        // Payload rows belong to the record through bi_meta_code; afterSelect reads the first of
        // them.
        biMetaDataModel.setBaseSelectSql("select *\n"
                + "from ims_bi_meta_data\n"
                + "where bi_meta_code=:bi_meta_code");
        this.add(biMetaDataModel);
    }

    @ResponseBody
    @RequestMapping(value = "/getPublish", method = RequestMethod.POST)
    public DataRow getPublish(@RequestBody final Params params) {
        String sql;

        this.checkHelper.checkParams(params, new String[]{"bi_meta_code"}, 3);

        // The loaded ims_bi_meta row itself becomes the response, enriched with the menu fields
        // below.
        DataRow dataRow = this.checkHelper.checkData("ims_bi_meta", params, 9);

        DataRow queryParams = DataRowImpl.create();

        sql = "select ims_menu.menu_code,ims_menu.menu_sort,ims_menu.support_org,ims_menu.menu_name_key,\n"
                + "(case when ims_message.msg_value is null then ims_menu.menu_name_key else ims_message.msg_value end) as menu_name,\n"
                + "ims_menu.menu_type,ims_menu.menu_url,ims_menu.icon_code,ims_menu.system_code,ims_menu.parent_menu_code\n"
                + "from ims_menu left join ims_message on ims_menu.menu_name_key = ims_message.msg_key and ims_message.locale_code =:current_locale_code\n"
                + "where ims_menu.menu_url=:menu_url";

        // Starts as n and turns y only when a menu with the record's URL is found; a null
        // selectOne result means unpublished.
        dataRow.setString("is_publish", "n");

        // queryParams is reused for every query here, so it is cleared before each refill to keep
        // earlier keys from being bound.
        queryParams.clear();
        queryParams.setString("menu_url", "system/biContainer/bi_meta_code/" + params.getString("bi_meta_code"));
        queryParams.setString("current_locale_code", this.requestHelper.getLocaleCode());

        // 判断菜单是否已经发布
        DataRow menuRow = this.masterDaoHelper.selectOne(sql, queryParams);
        if (menuRow != null) {
            dataRow.setString("is_publish", "y");
            dataRow.setString("menu_code", menuRow.getString("menu_code"));
            dataRow.setString("menu_name", menuRow.getString("menu_name"));
            dataRow.setString("parent_menu_code", menuRow.getString("parent_menu_code"));
            dataRow.setString("support_org", menuRow.getString("support_org"));
            // support_export is set only when the menu has an export authority; otherwise the key
            // is left unset rather than set to n.
            sql = "select menu_code,authority_code from ims_menu_authority\n"
                    + "where menu_code=:menu_code and authority_code=:authority_code";
            queryParams.clear();
            queryParams.setString("menu_code", dataRow.getString("menu_code"));
            queryParams.setString("authority_code", "export");

            // 判断菜单是否有导出权限
            if (this.masterDaoHelper.hasData(sql, queryParams)) {
                dataRow.setString("support_export", "y");
            }

            // Messages are looked up by the menu's stored menu_name_key, returning one row per
            // locale.
            sql = "select * from ims_message where msg_key=:msg_key";
            queryParams.clear();
            queryParams.setString("msg_key", menuRow.getString("menu_name_key"));

            // 多语言
            dataRow.setObject("ims_message", this.masterDaoHelper.select(sql, queryParams));
        } else {
            // The always-false condition returns no rows, so for unpublished records ims_message
            // is still present in the response as an empty result.
            sql = "select * from ims_message where 1 = 2";
            dataRow.setObject("ims_message", this.masterDaoHelper.select(sql));
        }

        return dataRow;
    }

    @ResponseBody
    @MasterTransactional
    @RequestMapping(value = "/postPublish", method = RequestMethod.POST)
    public DataRow postPublish(@RequestBody final Params params) {
        String sql;
        this.checkHelper.checkParams(params, new String[]{"bi_meta_code", "menu_code", "parent_menu_code", "support_org"}, 3);
        this.checkHelper.checkParams(params, "ims_message", 5);
        this.checkHelper.checkData("ims_bi_meta", params, 9);

        sql = "select * from ims_menu where ims_menu.menu_url=:menu_url";

        DataRow queryParams = DataRowImpl.create();

        // Existing menus are found by URL, not by the submitted menu_code, so republishing under a
        // new code removes the old menu.
        queryParams.setString("menu_url", "system/biContainer/bi_meta_code/" + params.getString("bi_meta_code"));

        DataTable menuTable = this.masterDaoHelper.select(sql, queryParams);

        // When nothing is published yet, a row holding only the requested menu_code is added, so
        // the delete loop below still clears any menu, authorities and messages stored under that
        // code.
        if (menuTable.isEmpty()) {
            DataRowImpl newMenuRow = new DataRowImpl();
            newMenuRow.setString("menu_code", params.getString("menu_code"));
            menuTable.add(newMenuRow);
        }

        // For each menu, the menu row, its authorities and its messages are deleted. The message
        // key is rebuilt as menu_name_key. plus the code, the same form inserted below, rather
        // than read from the stored row.
        menuTable.forEach((menuRow) -> {
            String deleteSql;
            deleteSql = "delete from ims_menu where menu_code=:menu_code";
            queryParams.clear();
            queryParams.setString("menu_code", menuRow.getString("menu_code"));
            this.masterDaoHelper.update(deleteSql, queryParams);

            deleteSql = "delete from ims_menu_authority where menu_code=:menu_code";
            queryParams.clear();
            queryParams.setString("menu_code", menuRow.getString("menu_code"));
            this.masterDaoHelper.update(deleteSql, queryParams);

            deleteSql = "delete from ims_message where msg_key=:msg_key";
            queryParams.clear();
            queryParams.setString("msg_key", "menu_name_key." + menuRow.getString("menu_code"));
            this.masterDaoHelper.update(deleteSql, queryParams);
        });

        queryParams.clear();
        queryParams.setString("menu_code", params.getString("parent_menu_code"));

        // The parent menu must exist; its system_code is copied onto the new menu.
        DataRow parentMenuRow = this.checkHelper.checkData("ims_menu", queryParams, 9);

        // Without GROUP BY the aggregate always returns one row, so get(0) exists. The new menu
        // sorts 5 after the highest sibling; for example, siblings at 10 and 20 give 25.
        sql = "select max(menu_sort) as menu_sort from ims_menu where parent_menu_code=:parent_menu_code";
        queryParams.clear();
        queryParams.setString("parent_menu_code", params.getString("parent_menu_code"));
        DataTable sortTable = this.masterDaoHelper.select(sql, queryParams);

        // 菜单
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("menu_code", params.getString("menu_code"));
        // This key is the one the deletes above and the message inserts below use, so a later
        // republish can find these messages.
        dataRow.setString("menu_name_key", "menu_name_key." + params.getString("menu_code"));
        dataRow.setLong("menu_sort", sortTable.get(0).getLong("menu_sort") + 5);
        dataRow.setString("is_valid", "y");
        dataRow.setString("menu_type", "i");
        dataRow.setString("menu_url", "system/biContainer/bi_meta_code/" + params.getString("bi_meta_code"));
        dataRow.setString("icon_code", "");
        dataRow.setString("is_web", "y");
        dataRow.setString("is_pda", "n");
        dataRow.setString("is_cs", "n");
        dataRow.setString("system_code", parentMenuRow.getString("system_code"));
        dataRow.setString("parent_menu_code", params.getString("parent_menu_code"));
        dataRow.setString("support_org", params.getString("support_org"));
        dataRow.setString("is_preset", "n");
        this.masterDaoHelper.insertTable("ims_menu", dataRow);

        // 菜单权限
        dataRow.clear();
        // dataRow is reused for every insert and cleared first, so menu columns are not carried
        // into ims_menu_authority. Only the show and select authorities are created here.
        dataRow.setString("menu_code", params.getString("menu_code"));
        dataRow.setString("authority_code", "show");
        dataRow.setString("service_url", ".");
        dataRow.setString("is_preset", "n");
        this.masterDaoHelper.insertTable("ims_menu_authority", dataRow);

        dataRow.clear();
        dataRow.setString("menu_code", params.getString("menu_code"));
        dataRow.setString("authority_code", "select");
        dataRow.setString("service_url", ".");
        dataRow.setString("is_preset", "n");
        this.masterDaoHelper.insertTable("ims_menu_authority", dataRow);

        // 多语言
        DataTable msgTable = params.getObject("ims_message", DataTable.class);
        // One message is inserted per submitted row, taking only locale_code and msg_value from
        // it. These rows get msg_type c and is_modified n, unlike the sub model defaults v and y.
        msgTable.forEach((msgRow) -> {
            dataRow.clear();
            dataRow.setString("msg_key", "menu_name_key." + params.getString("menu_code"));
            dataRow.setString("locale_code", msgRow.getString("locale_code"));
            dataRow.setString("msg_value", msgRow.getString("msg_value"));
            dataRow.setString("is_valid", "y");
            dataRow.setString("msg_type", "c");
            dataRow.setString("is_modified", "n");
            dataRow.setString("is_preset", "n");
            this.masterDaoHelper.insertTable("ims_message", dataRow);
        });

        return DataRowImpl.create();
    }

    @ResponseBody
    @MasterTransactional
    @RequestMapping(value = "/reSet", method = RequestMethod.POST)
    public DataRow reSet(@RequestBody final Params params) {
        this.checkHelper.checkParams(params, "bi_meta_code", 3);
        DataRow biMetaRow = this.checkHelper.checkData("ims_bi_meta", params, 1);
        // biMetaDataRow may be null, which the branch below handles; biMetaRow is used without
        // such a check.
        DataRow biMetaDataRow = this.checkHelper.checkData("ims_bi_meta_data", params, 0);

        DataRow upRow = DataRowImpl.create();
        // updateTable receives the new is_modified value n together with old_is_modified and
        // old_bi_meta_code copied from the loaded row.
        upRow.setString("is_modified", "n");
        upRow.setObject("old_is_modified", biMetaRow.getObject("is_modified"));
        upRow.setObject("old_bi_meta_code", biMetaRow.getObject("bi_meta_code"));

        this.masterDaoHelper.updateTable("ims_bi_meta", upRow);

        // The payload is cleared only when a payload row exists. Together with is_modified n, this
        // lets afterSelect show the default payload for a preset record.
        if (biMetaDataRow != null) {
            upRow.clear();
            upRow.setObject("bi_meta_data", null);
            upRow.setObject("old_bi_meta_code", biMetaRow.getObject("bi_meta_code"));

            this.masterDaoHelper.updateTable("ims_bi_meta_data", upRow);
        }

        return DataRowImpl.create();
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Only inserts and updates of this master model mark the record modified; sub model rows
        // and deletes leave is_modified as it is. An edit after reSet sets the flag back to y.
        if (event.getModel() == this && ("insert".equals(event.getUpdateType())
                || "update".equals(event.getUpdateType()))) {
            event.getCurrentRow().setString("is_modified", "y");
        }
    }

    /**
     * 预置且未修改过时，使用默认的元数据
     *
     * @param selectParams 参数
     * @param fixedParams  固定参数
     * @param dataTable    主数据
     */
    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        // Only complete selects that return rows are touched, and only the first row is
        // considered.
        if ("complete".equals(selectParams.getSelectModel()) && dataTable.isNotEmpty()) {
            DataRow parentRow = dataTable.get(0);

            if ("n".equals(parentRow.getString("is_modified")) && "y".equals(parentRow.getString("is_preset"))) {
                DataTable metaDataTable = parentRow.getObject("ims_bi_meta_data", DataTable.class);

                // The default replaces bi_meta_data in the first returned payload row only;
                // nothing is written back. For example, a preset record after reSet has
                // is_modified n and a null payload, so the ims_bi_meta_data_def value is shown.
                // With no default row, the stored value stays.
                if (metaDataTable.isNotEmpty()) {
                    DataRow params = new DataRowImpl();
                    params.setString("bi_meta_code", parentRow.getString("bi_meta_code"));
                    DataRow dataRow = this.masterDaoHelper.selectOne("select bi_meta_data from ims_bi_meta_data_def where bi_meta_code=:bi_meta_code", params);

                    if (dataRow != null) {
                        metaDataTable.get(0).setObject("bi_meta_data", dataRow.getObject("bi_meta_data"));
                    }
                }
            }
        }
    }
}
