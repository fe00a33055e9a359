/*
 * Maintains role master data, where each role row is read with its name in the current locale and
 * with its creator and updater names. Two sub models hang off each role: its message rows, keyed
 * by role_name_key, and its user assignments, keyed by role_code. Two POST endpoints read and
 * replace a role's system and organization authority lists, and updateAuthority runs under
 * @MasterTransactional. beforeUpdateRow handles role rows on import, delete and copy, and rejects
 * duplicate user-role pairs. updateAuthority, afterUpdate and afterImport each post an
 * "ims_user_authority" event through eventHelper.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * ims 角色信息和角色用户.
 */
@DataModel("system/imsRole")
public class ImsRoleModel extends MasterDataModel {

    /**
     * Prefix for role_name_key on imported roles; role_code "R01" gives the key
     * "role_name_key.R01".
     */
    private static final String ROLE_NAME_KEY_PREFIX = "role_name_key.";

    /**
     * Posts the "ims_user_authority" event after authority changes, normal saves and imports of
     * this model.
     */
    @Autowired
    private EventHelper eventHelper;

    /**
     * Supplies availableSystems(), which limits both the menus and role authority rows that
     * getAuthority returns and the rows that internalUpdateAuthority deletes.
     */
    @Autowired
    private GrantHelper grantHelper;

    /**
     * 构造函数.
     */
    public ImsRoleModel() {
        setModelCode("ims_role");
        // The message join also matches on :current_locale_code, so role_name comes from the
        // current locale only. The left joins keep roles that have no message or audit-name row,
        // with those columns null.
        setBaseSelectSql("select	ims_role.*,ims_message.msg_value as role_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from ims_role\n"
            + "left join ims_message on ims_role.role_name_key = ims_message.msg_key\n"
            + "and ims_message.locale_code = :current_locale_code\n"
            + "left join vi_created_name on ims_role.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on ims_role.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");
        // New roles default to is_valid "y".
        setDefaultValueProvider(values -> values.setString("is_valid", "y"));
        addVerificationRule(new DeleteReferenceVerificationRule("ims_user_role"));
        final SubDataModel messageModel = new SubDataModel("ims_message");
        // Selects by key only, not by locale, so every locale's name row for the role is returned
        // together.
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:role_name_key");
        // These defaults match the flags that beforeUpdateRow writes on the message row it inserts
        // during import.
        messageModel.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_preset", "n");
            values.setString("is_modified", "y");
            values.setString("msg_type", "v");
        });
        add(messageModel);
        final SubDataModel userRoleModel = new SubDataModel("ims_user_role");
        // Lists the role's users with their user names, filtered by the parent's role_code.
        userRoleModel.setBaseSelectSql("select ims_user_role.*,ims_user.user_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from ims_user_role\n"
            + "left join ims_user on ims_user_role.user_code=ims_user.user_code\n"
            + "left join vi_created_name on ims_user_role.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on ims_user_role.updated_by=vi_updated_name.user_code\n"
            + "where ims_user_role.role_code=:role_code");
        // Ties user_code on user-role rows to ims_user and names user_name as the related column.
        userRoleModel.addVerificationRule(new UpdateRelationVerificationRule(
            "user_code", "ims_user",
            CoreUtils.bitOr(9L), new String[]{"user_name"})
        );
        add(userRoleModel);
    }

    /**
     * 获取角色的权限.
     *
     * @param params
     *            参数.<br>
     *            <li>role_code:角色代码.
     * @return 结果：<br>
     *         <li>ims_menu:全部系统菜单.
     *         <li>ims_org:全部组织.
     *         <li>ims_authority:全部权限.
     *         <li>ims_menu_authority:菜单支持的权限.
     *         <li>ims_role_authority:角色的系统权限清单.
     *         <li>ims_role_org_authority:角色的组织权限清单.
     */
    @ResponseBody
    @RequestMapping(value = "/getAuthority", method = RequestMethod.POST)
    public DataRow getAuthority(@RequestBody final Params params) {
        // Thin endpoint: the reading and formatting happen in internalGetAuthority, and no
        // transaction annotation applies here.
        return internalGetAuthority(params);
    }

    /**
     * 更新角色的权限.
     *
     * @param params
     *            参数.<br>
     *            <li>role_code:角色代码.
     *            <li>ims_role_authority:角色包含的系统权限.
     *            <li>ims_role_org_authority:角色包含的组织权限.
     * @return 返回：空数据.
     */
    @MasterTransactional
    @ResponseBody
    @RequestMapping(value = "/updateAuthority", method = RequestMethod.POST)
    public DataRow updateAuthority(@RequestBody final Params params) {
        // The deletes, inserts, role update, log and event in internalUpdateAuthority run under
        // this method's @MasterTransactional annotation.
        return internalUpdateAuthority(params);
    }

    /**
     * 获取角色的权限.
     *
     * @param params
     *            参数.<br>
     *            <li>role_code:角色代码.
     * @return 结果：<br>
     *         <li>ims_menu:全部系统菜单.
     *         <li>ims_org:全部组织.
     *         <li>ims_authority:全部权限.
     *         <li>ims_menu_authority:菜单支持的权限.
     *         <li>ims_role_authority:角色的系统权限清单.
     *         <li>ims_role_org_authority:角色的组织权限清单.
     */
    private DataRow internalGetAuthority(final DataRow params) {
        // role_code is checked before any query runs.
        checkHelper.checkParams(params, "role_code", 5L);
        final DataRow result = DataRowImpl.create();
        // One parameter row serves all six queries and is cleared before each one, so parameters
        // from an earlier query do not carry into a later one.
        final DataRow dataRow = DataRowImpl.create();
        // Only the presence of the key matters, not its value. When present, each of the six
        // tables is returned as a JSON string from CoreUtils.objectToJson instead of as a
        // DataTable.
        final boolean objectAsStr = params.exists("object_json_str");
        // 获取有权限的系统菜单
        dataRow.clear();
        dataRow.setString("is_valid", "y");
        // The CASE in the query uses the current-locale message when it exists and otherwise falls
        // back to the zh_CN one.
        dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
        dataRow.setString("default_locale_code", "zh_CN");
        dataRow.setObject("available_systems", grantHelper.availableSystems());
        // 可表示支持的权限类型
        dataRow.setString("menu_type", "w");
        dataRow.setString("support_org", "y");
        // Menus must also be valid and belong to one of the available systems, and they are
        // returned in menu_sort order.
        final DataTable menuDataTable = masterDaoHelper.select(
            "select\tims_menu.menu_code,ims_menu.menu_type,ims_menu.icon_code,"
                + "ims_menu.menu_sort,ims_menu.is_cs,ims_menu.is_pda,"
                + "(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name,\n"
                + "ims_menu.parent_menu_code,ims_menu.support_org\n"
                + "from ims_menu\n"
                + "left join ims_message on ims_menu.menu_name_key = ims_message.msg_key \n"
                + "and ims_message.locale_code=:current_locale_code\n"
                + "left join ims_message def_message\n"
                + "on ims_menu.menu_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n"
                + "where ims_menu.is_valid=:is_valid\n"
                + "and ((ims_menu.menu_type<>:menu_type) or (ims_menu.menu_type=:menu_type and ims_menu.support_org=:support_org))\n"
                + "and ims_menu.system_code in (:available_systems)\n"
                + "order by ims_menu.menu_sort",
            dataRow);
        result.setObject("ims_menu", objectAsStr ? CoreUtils.objectToJson(menuDataTable) : menuDataTable);
        // 获取全部组织
        dataRow.clear();
        dataRow.setString("is_valid", "y");
        // Returns all valid organizations in org_code order, with no system or authority filter.
        final DataTable orgDataTable = masterDaoHelper.select(
            "select	org_code,org_name from ims_org\n"
                + "where is_valid=:is_valid\n"
                + "order by org_code", dataRow);
        result.setObject("ims_org", objectAsStr ? CoreUtils.objectToJson(orgDataTable) : orgDataTable);
        // 获取全部权限
        dataRow.clear();
        dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
        dataRow.setString("default_locale_code", "zh_CN");
        // Returns all authorities with no validity filter, ordered by seq, with the same locale
        // fallback used for menu names.
        final DataTable authorityDataTable = masterDaoHelper.select("select ims_authority.authority_code,"
            + "(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as authority_name\n"
            + "from ims_authority\n"
            + "left join ims_message on ims_authority.authority_name_key = ims_message.msg_key \n"
            + "and ims_message.locale_code=:current_locale_code\n"
            + "left join ims_message def_message\n"
            + "on ims_authority.authority_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n"
            + "order by ims_authority.seq", dataRow);
        result.setObject("ims_authority", objectAsStr ? CoreUtils.objectToJson(authorityDataTable) : authorityDataTable);
        // 获取菜单权限定义
        dataRow.clear();
        dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
        // Returns distinct menu and authority pairs joined to ims_authority for support_org and
        // seq, ordered by menu and then by seq.
        final DataTable menuAuthorityDataTable = masterDaoHelper.select(
                "select distinct ims_menu_authority.menu_code,ims_menu_authority.authority_code,"
                        + "ims_authority.support_org,ims_authority.seq\n"
                        + "from ims_menu_authority join ims_authority "
                        + "on ims_menu_authority.authority_code = ims_authority.authority_code\n"
                        + "order by ims_menu_authority.menu_code,ims_authority.seq",
                dataRow);
        result.setObject("ims_menu_authority",
            objectAsStr ? CoreUtils.objectToJson(menuAuthorityDataTable) : menuAuthorityDataTable);
        // 获取角色权限
        dataRow.clear();
        dataRow.setString("is_valid", "y");
        dataRow.setString("role_code", params.getString("role_code"));
        dataRow.setObject("available_systems", grantHelper.availableSystems());
        // Authority on invalid menus, or on menus outside the user's available systems, is stored
        // but not returned, because of the inner join on a valid menu of an available system.
        final DataTable roleAuthorityDataTable = masterDaoHelper.select("select a.role_code,a.menu_code,a.authority_codes\n"
            + "from ims_role_authority a\n"
            + "join ims_menu b on a.menu_code=b.menu_code and b.is_valid=:is_valid\n"
            + "and b.system_code in (:available_systems)\n"
            + "where a.role_code=:role_code",
            dataRow);
        result.setObject("ims_role_authority",
            objectAsStr ? CoreUtils.objectToJson(roleAuthorityDataTable) : roleAuthorityDataTable);
        // 获取角色组织权限
        dataRow.clear();
        dataRow.setString("is_valid", "y");
        dataRow.setString("role_code", params.getString("role_code"));
        // Rows count only when both the organization and the menu are valid. Unlike system
        // authority, there is no available-systems filter here.
        final DataTable roleOrgAuthorityDataTable = masterDaoHelper
            .select("select a.role_code,a.menu_code,a.org_code,a.authority_codes\n"
                + "from ims_role_org_authority a\n"
                + "join ims_org b on a.org_code=b.org_code and b.is_valid=:is_valid\n"
                + "join ims_menu c on a.menu_code=c.menu_code and c.is_valid=:is_valid\n"
                + "where a.role_code=:role_code", dataRow);
        result.setObject("ims_role_org_authority",
            objectAsStr ? CoreUtils.objectToJson(roleOrgAuthorityDataTable) : roleOrgAuthorityDataTable);
        return result;
    }

    /*
     * 更新权限清单.
     */
    public DataRow internalUpdateAuthority(final DataRow params) {
        // role_code is checked before any row is prepared or deleted.
        checkHelper.checkParams(params, "role_code", 5L);
        // User and server time are read once, so every row inserted by this call has the same
        // created and updated stamps.
        final String userCode = requestHelper.getUser().getUserCode();
        final Date curDate = masterDaoHelper.getServerDateTime();
        final String roleCode = params.getString("role_code");
        final DataTable roleAuthorityTable = params.getObject("ims_role_authority", DataTable.class);
        // Each incoming row is marked for insert, gets a new global_id and is forced to the
        // request's role_code, whatever role_code the client sent in the row.
        roleAuthorityTable.forEach(row -> {
            row.setString("_update_type_", "insert");
            row.setString("global_id", uuidHelper.next());
            row.setString("role_code", roleCode);
            row.setString("created_by", userCode);
            row.setDate("created_date", curDate);
            row.setString("updated_by", userCode);
            row.setDate("updated_date", curDate);
        });
        // Organization rows get the same treatment: insert mark, new global_id, the request's
        // role_code and the shared audit stamps.
        final DataTable roleOrgAuthorityTable = params.getObject("ims_role_org_authority", DataTable.class);
        roleOrgAuthorityTable.forEach(row -> {
            row.setString("_update_type_", "insert");
            row.setString("global_id", uuidHelper.next());
            row.setString("role_code", roleCode);
            row.setString("created_by", userCode);
            row.setDate("created_date", curDate);
            row.setString("updated_by", userCode);
            row.setDate("updated_date", curDate);
        });
        DataRow dataRow = DataRowImpl.create();
        // 删除可用系统中有效菜单的原系统权限
        String sql = "delete from ims_role_authority\n"
            + "where global_id in  (\n"
            + "select a.global_id from ims_role_authority a\n"
            + "join ims_menu b on a.menu_code=b.menu_code and b.is_valid=:is_valid\n"
            + "where a.role_code=:role_code and b.system_code in (:available_systems))";
        dataRow.clear();
        dataRow.setString("is_valid", "y");
        dataRow.setString("role_code", params.getString("role_code"));
        dataRow.setObject("available_systems", grantHelper.availableSystems());
        masterDaoHelper.update(sql, dataRow);

        // 删除已经删除的菜单的系统权限
        sql = "delete from ims_role_authority\n"
            + "where global_id in  (\n"
            + "select a.global_id from ims_role_authority a\n"
            + "left join ims_menu b on a.menu_code=b.menu_code\n"
            + "where a.role_code=:role_code and b.menu_code is null)";
        dataRow.clear();
        dataRow.setString("role_code", params.getString("role_code"));
        masterDaoHelper.update(sql, dataRow);
        // 添加系统权限
        sql = "insert into ims_role_authority(\n"
            + "global_id,role_code, menu_code,authority_codes,created_by,created_date,updated_by,updated_date)\n"
            + "values(:global_id,:role_code, :menu_code,:authority_codes,:created_by,:created_date,:updated_by,:updated_date)";
        // With an empty list the insert is skipped, so sending no rows simply clears the role's
        // visible system authority.
        if (roleAuthorityTable.isNotEmpty()) {
            masterDaoHelper.batchUpdate(sql, roleAuthorityTable);
        }
        // 删除有效机构及有效菜单的原机构权限
        sql = "delete from ims_role_org_authority\n"
            + "where global_id in  (\n"
            + "select a.global_id from ims_role_org_authority a\n"
            + "join ims_org b on a.org_code=b.org_code and b.is_valid=:is_valid\n"
            + "join ims_menu c on a.menu_code=c.menu_code and c.is_valid=:is_valid\n"
            + "where a.role_code=:role_code)";
        dataRow.clear();
        dataRow.setString("is_valid", "y");
        dataRow.setString("role_code", params.getString("role_code"));
        masterDaoHelper.update(sql, dataRow);

        // 删除已经删除的机构或菜单的机构权限
        sql = "delete from ims_role_org_authority\n"
            + "where global_id in  (\n"
            + "select a.global_id from ims_role_org_authority a\n"
            + "left join ims_org b on a.org_code=b.org_code\n"
            + "left join ims_menu c on a.menu_code=c.menu_code\n"
            + "where a.role_code=:role_code and ((b.org_code is null) or (c.menu_code is null)))";
        dataRow.clear();
        dataRow.setString("role_code", params.getString("role_code"));
        masterDaoHelper.update(sql, dataRow);
        // 添加机构权限
        sql = "insert into ims_role_org_authority(\n"
            + "global_id,role_code, menu_code,org_code,authority_codes,created_by,created_date,updated_by,updated_date)\n"
            + "values(:global_id,:role_code, :menu_code,:org_code,:authority_codes,:created_by,:created_date,:updated_by,:updated_date)";
        // An empty list clears the organization authority, as with system authority.
        if (roleOrgAuthorityTable.isNotEmpty()) {
            masterDaoHelper.batchUpdate(sql, roleOrgAuthorityTable);
        }
        // Issues an update of the ims_role row identified by old_role_code that carries no other
        // column values. The same row is then stored as log_data.
        dataRow.clear();
        dataRow.setString("_update_type_", "update");
        dataRow.setString("old_role_code", params.getString("role_code"));
        masterDaoHelper.updateTable("ims_role", dataRow);
        // 操作日志
        final DataRow logRow = DataRowImpl.create();
        logRow.setString("log_type", "m");
        logRow.setString("doc_code", params.getString("role_code"));
        logRow.setObject("log_data", dataRow);
        masterDaoHelper.insertImsLog(logRow);
        // The event is posted only after all the deletes and inserts above have run.
        final Params event = Params.create();
        event.setString("event_type", "ims_user_authority");
        eventHelper.post(event);
        return DataRowImpl.create();
    }

    /**
     * Runs for each row saved through this model and its sub models. The four checks are separate
     * ifs, not else-ifs, so one inserted role row can take both the import branch and the copy
     * branch.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // 导入。设置名称
        if (event.getModel() == this
            && "insert".equals(event.getUpdateType())
            && event.getCurrentRow().exists("_import_type_")) {
            // On import, the name key is always rebuilt from role_code, overwriting any supplied
            // key; "R01" becomes "role_name_key.R01".
            event.getCurrentRow().setString("role_name_key",
                ROLE_NAME_KEY_PREFIX + event.getCurrentRow().getString("role_code"));
            final DataRow params = new DataRowImpl();
            params.setString("msg_key", event.getCurrentRow().getString("role_name_key"));
            params.setString("locale_code", requestHelper.getLocaleCode());
            // Looks for an existing message with this key in the current locale. If one is found,
            // it is deleted first so the insert below replaces it instead of adding a second row
            // for the same key and locale.
            final DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
            if (selectRow != null) {
                // 删除原消息
                params.clear();
                params.setObject("old_msg_key", event.getCurrentRow().getObject("role_name_key"));
                params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                masterDaoHelper.deleteTable("ims_message", params);
            }
            // 添加新消息
            final DataRow msgRow = new DataRowImpl();
            msgRow.setString("msg_key", event.getCurrentRow().getString("role_name_key"));
            msgRow.setString("msg_value", event.getCurrentRow().getString("role_name"));
            msgRow.setString("locale_code", requestHelper.getLocaleCode());
            msgRow.setString("is_valid", "y");
            msgRow.setString("is_preset", "n");
            msgRow.setString("is_modified", "y");
            msgRow.setString("msg_type", "v");
            masterDaoHelper.insertTable("ims_message", msgRow);
        }
        // 删除角色时清除其权限。
        if (event.getModel() == this
            && "delete".equals(event.getUpdateType())) {
            // Uses old_role_code, the row's stored key, to clear both authority tables for the
            // role being deleted.
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("role_code", event.getCurrentRow().getString("old_role_code"));
            String sql = "delete from ims_role_authority where role_code=:role_code";
            masterDaoHelper.update(sql, dataRow);
            sql = "delete from ims_role_org_authority where role_code=:role_code";
            masterDaoHelper.update(sql, dataRow);
        }
        // 复制角色的权限
        boolean copyAuthority = event.getModel() == this
            && "insert".equals(event.getUpdateType())
            && event.getSourceDataTable().getExt().existsAndNotEmpty("role_code");
        if (copyAuthority) {
            final ModelDto modelDto = modelCacheHelper.getModel(this.getTableName());
            // The key check on the new row runs first, before any authority rows are read or
            // inserted.
            checkKeyExists(modelDto, event.getCurrentRow());
            String sql = "select role_code,menu_code ,authority_codes from ims_role_authority\n"
                + "where role_code=:role_code";
            // The ext row is passed as the parameters, so :role_code binds the source role, not
            // the new one.
            final DataTable roleAuthTable = masterDaoHelper.select(sql, event.getSourceDataTable().getExt());
            // Each copied row is moved to the new role's code before insert. For example, copying
            // R01 into R02 inserts R02 rows with R01's menus and authority codes.
            roleAuthTable.forEach(row -> row.setString("role_code", event.getCurrentRow().getString("role_code")));
            sql = "select role_code,menu_code,org_code,authority_codes from ims_role_org_authority\n"
                + " where role_code=:role_code";
            final DataTable roleOrgAuthTable = masterDaoHelper.select(sql, event.getSourceDataTable().getExt());
            roleOrgAuthTable.forEach(row -> row.setString("role_code", event.getCurrentRow().getString("role_code")));
            masterDaoHelper.insertTable("ims_role_authority", roleAuthTable);
            masterDaoHelper.insertTable("ims_role_org_authority", roleOrgAuthTable);
        }
        // 角色用户对应检查存在条件
        if (event.getModel() == getModel("ims_user_role")
                && "insert".equals(event.getUpdateType())) {
            String sql = "select user_code from ims_user_role where user_code=:user_code and role_code=:role_code";
            DataRow dataRow = event.getCurrentRow();
            if (dataRow.exists("user_code") && dataRow.exists("role_code")) {
                if (masterDaoHelper.hasData(sql, dataRow)) {
                    throw new SystemException(checkHelper.getColumnExistsMsg(dataRow, new String[]{"user_code"}));
                }
            }
        }
    }

    /**
     * Posts the event after every save through this model, whatever the rows changed.
     */
    @Override
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
		   final Params eventData = Params.create();
		   eventData.setString("event_type", "ims_user_authority");
		   eventHelper.post(eventData);
    }

    /**
     * Posts the same event after an import.
     */
    @Override
    protected void afterImport(final DataRow importParams, final DataRow result) {
		   final Params eventData = Params.create();
		   eventData.setString("event_type", "ims_user_authority");
		   eventHelper.post(eventData);
    }


}
