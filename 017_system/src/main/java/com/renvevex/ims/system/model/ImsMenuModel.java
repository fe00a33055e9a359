/*
 * Backs the menu maintenance screen. The constructor sets up several pieces: a base query that
 * carries localized menu, parent-menu and system names; default values; column checks; and three
 * child models for name texts, granted authorities and context menus. Before each insert or
 * update, the row is checked so a menu cannot be its own parent or sit under one of its own
 * descendants. Deletes are refused while child menus exist. After an insert, a default show
 * authority is added, and selected rows are marked with whether the current user is authorized. A
 * batch endpoint switches is_valid for many menus and logs each change.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateBooleanVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 菜单(ims_menu)前端 model。
 *
 */
@DataModel("system/imsMenu")
public class ImsMenuModel extends MasterDataModel {

    public ImsMenuModel() {
        setModelCode("ims_menu");
        // Menu, parent and system names come from ims_message rows matching :current_locale_code.
        // Because these are left joins, a menu with no text in that locale still appears, with
        // null names. Rows are limited to systems listed in :available_systems.
        setBaseSelectSql("select\tims_menu.*,\n" +
                "ims_message.msg_value as menu_name,\n" +
                "ps.msg_value as parent_menu_name,\n" +
                "vt_system.system_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from ims_menu\n" +
                "left join ims_menu pre on ims_menu.parent_menu_code=pre.menu_code\n" +
                "left join ims_message ps on pre.menu_name_key = ps.msg_key \n" +
                    "and ps.locale_code =:current_locale_code\n" +
                "left join vi_created_name on ims_menu.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_menu.updated_by=vi_updated_name.user_code\n" +
                "left join ims_message on ims_menu.menu_name_key = ims_message.msg_key \n" +
                    "and ims_message.locale_code =:current_locale_code\n" +
                "left join (\n" +
                "select system_code,ims_message.msg_value as system_name from ims_system\n" +
                "left join ims_message on ims_system.system_name_key = ims_message.msg_key\n" +
                    "and ims_message.locale_code =:current_locale_code\n" +
                ") vt_system\n" +
                "on ims_menu.system_code=vt_system.system_code\n" +
                "where ims_menu.system_code in (:available_systems)");
        setCheckOrgAuthority("n");

        // New rows start as valid, menu_type i, shown on web but not PDA or CS, with org support
        // on and is_mcm off.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("menu_type", "i");
            values.setString("is_web", "y");
            values.setString("is_pda", "n");
            values.setString("is_cs", "n");
            values.setString("support_org", "y");
            values.setString("is_mcm", "n");
        });

        addVerificationRule(new UpdateBooleanVerificationRule("is_web"));
        addVerificationRule(new UpdateBooleanVerificationRule("is_pda"));
        addVerificationRule(new UpdateBooleanVerificationRule("is_cs"));
        // system_code must relate to an ims_system row under the rule flags built by
        // CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("system_code",
                "ims_system", CoreUtils.bitOr(9L)));
        // Pairs ims_menu.menu_code with this row's parent_menu_code, so the parent is checked as
        // another ims_menu row.
        DataRow columnMap = new DataRowImpl();
        columnMap.setString("menu_code", "parent_menu_code");
        addVerificationRule(new UpdateRelationVerificationRule("parent_menu_code",
                "ims_menu", CoreUtils.bitOr(9L), columnMap));

        // Child model for the menu's name texts, loaded through the parent's menu_name_key. New
        // texts default to valid, not preset, modified and msg_type v.
        SubDataModel messageModel = new SubDataModel("ims_message");
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:menu_name_key");
        messageModel.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_preset", "n");
            values.setString("is_modified", "y");
            values.setString("msg_type", "v");
        });
        add(messageModel);

        // Child model listing the authorities granted on the menu with their localized names,
        // ordered by the authority's seq column.
        SubDataModel userRoleModel = new SubDataModel("ims_menu_authority");
        userRoleModel.setBaseSelectSql("select ims_menu_authority.*,ims_authority.seq,ims_message.msg_value as authority_name\n" +
                "from ims_menu_authority\n" +
                "left join ims_authority on ims_menu_authority.authority_code=ims_authority.authority_code\n" +
                "left join ims_message on ims_authority.authority_name_key = ims_message.msg_key \n" +
                    "and ims_message.locale_code=:current_locale_code\n" +
                "where ims_menu_authority.menu_code=:menu_code");
        userRoleModel.setOrderBy("seq");
        add(userRoleModel);

        SubDataModel menuContextModel = new SubDataModel("ims_menu_context");
        menuContextModel.setBaseSelectSql("select ims_menu_context.*,\n" +
                "ims_message.msg_value as menu_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from ims_menu_context\n" +
                "left join ims_menu\n" +
                "on ims_menu_context.ct_menu_code = ims_menu.menu_code\n" +
                "left join ims_message\n" +
                "on ims_menu.menu_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code\n" +
                "left join vi_created_name on ims_menu_context.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_menu_context.updated_by=vi_updated_name.user_code\n" +
                "where ims_menu_context.menu_code=:menu_code");
        // ct_menu_code must name an existing menu. The map pairs ims_menu.menu_code with
        // ct_menu_code, and menu_name is passed to the rule as an extra column.
        DataRow contextMap = new DataRowImpl();
        contextMap.setString("menu_code", "ct_menu_code");
        menuContextModel.addVerificationRule(new UpdateRelationVerificationRule("ct_menu_code", "ims_menu",
                CoreUtils.bitOr(1033L),
                new String[] { "menu_name" }, contextMap));
        add(menuContextModel);
    }

    /**
     * 菜单批量启用/禁用。
     */
    @MasterTransactional
    @ResponseBody
    @RequestMapping(value = "/batchEnable", method = RequestMethod.POST)
    public DataRow batchEnable(@RequestBody final DataTable dataTable) {
        // One params row is shared by all input rows. Each pass overwrites is_valid, old_menu_code
        // and old_is_valid before updating, so every update and log uses the current row's values
        // for these keys.
        DataRow params = new DataRowImpl();
        dataTable.forEach(dataRow -> {
            // Both menu_code and is_valid are required on every input row.
            checkHelper.checkParams(dataRow, "menu_code", 3L);
            checkHelper.checkParams(dataRow, "is_valid", 3L);
            DataRow selectOne = null;
            // Enabling and disabling look up the stored row with different check flags. Any value
            // other than y counts as disable and is stored as n.
            if ("y".equals(dataRow.getString("is_valid"))) {
                selectOne = checkHelper.checkData("ims_menu", dataRow, 17L);
                params.setString("is_valid", "y");
            } else {
                selectOne = checkHelper.checkData("ims_menu", dataRow, 9L);
                params.setString("is_valid", "n");
            }
            // The stored row's menu_code and is_valid go in as old_ values next to the new
            // is_valid.
            params.setObject("old_menu_code", selectOne.getObject("menu_code"));
            params.setObject("old_is_valid", selectOne.getObject("is_valid"));
            masterDaoHelper.updateTable("ims_menu", params);
            // Each change writes a log row of type m whose log_data is the params row.
            DataRow logRow = new DataRowImpl();
            logRow.setString("log_type", "m");
            logRow.setObject("log_data", params);
            masterDaoHelper.insertImsLog(logRow);
        });
        // The response body is an empty row.
        return DataRowImpl.create();
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Acts only on events raised for this model instance.
        if (event.getModel() == this) {
            String updateType = event.getUpdateType();
            DataRow dataRow = event.getCurrentRow();
            // Picks the column quoted in error messages: menu_code when the row has it, otherwise
            // old_menu_code.
            String menuCodeColumn = dataRow.exists("menu_code") ? "menu_code" : "old_menu_code";
            if ("insert".equals(updateType) || "update".equals(updateType)) {
                // Menus with no parent skip both hierarchy checks.
                if (dataRow.existsAndNotEmpty("parent_menu_code")) {
                    // 菜单编码
                    String menuCode = DataRowUtils.getStringOrOld(dataRow, "menu_code");
                    // 1、父菜单和自己相同
                    if (dataRow.getString("parent_menu_code").equals(menuCode)) {
                        throw new BusinessException(messageHelper
                                .getAsFormat("common.column.value.not.eq",
                                        checkHelper.getColumnNameAndValue(dataRow, "parent_menu_code"),
                                        checkHelper.getColumnNameAndValue(dataRow, menuCodeColumn)));
                    }

                    // 2、在parent_menu_code不能是当前menu_code的子菜单
                    String sql = "select menu_code from ims_menu\n" +
                            "where menu_code =:parent_menu_code and parent_menu_code =:menu_code";
                    // The query above catches the direct case, where the proposed parent's own
                    // parent is this menu. Deeper levels are left to isDeeperDescendant with the
                    // same params. For example, with B under A and C under B, setting A's parent
                    // to C passes the direct test, but isDeeperDescendant finds that C's parent B
                    // has parent A.
                    DataRow params = new DataRowImpl();
                    params.setObject("parent_menu_code", dataRow.getObject("parent_menu_code"));
                    params.setObject("menu_code", menuCode);
                    if (masterDaoHelper.hasData(sql, params) || isDeeperDescendant(params)) {
                        throw new BusinessException(messageHelper
                                .getAsFormat("common.column.value.parent.rel",
                                        checkHelper.getColumnNameAndValue(dataRow, "parent_menu_code"),
                                        checkHelper.getColumnNameAndValue(dataRow, menuCodeColumn)));
                    }
                }
            } else if ("delete".equals(updateType)) {
                // A menu that is still the parent of any menu cannot be deleted. :old_menu_code is
                // bound straight from the deleted row.
                if (masterDaoHelper.hasData("select menu_code from ims_menu\n" +
                        "where parent_menu_code=:old_menu_code", dataRow)) {
                    throw new BusinessException(messageHelper
                            .getAsFormat("common.sub.data.not.delete",
                                    checkHelper.getColumnNameAndValue(dataRow, "old_menu_code")));
                }
            }
        }
    }
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        if (event.getModel() == this) {
            String updateType = event.getUpdateType();
            if ("insert".equals(updateType)) {
                // After a menu is inserted, this ensures it has a show authority with service_url
                // ".". checkData with 0L returning null means no such row exists yet, so an
                // existing one is never duplicated.
                DataRow params = new DataRowImpl();
                params.setString("menu_code", event.getCurrentRow().getString("menu_code"));
                params.setString("authority_code", "show");
                params.setString("service_url", ".");
                DataRow selectOne = checkHelper.checkData("ims_menu_authority", params, 0L);
                if (selectOne == null) {
                    params.setString("is_preset", "n");
                    masterDaoHelper.insertTable("ims_menu_authority", params);
                }
            }
        }
    }

    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams,
                               final DataTable dataTable) {
        String selectModel = selectParams.getSelectModel();
        // Metadata selects and empty results are left unmarked. Otherwise each row gets is_auth y
        // or n from grantHelper.
        if (!"metadata".equals(selectModel) && dataTable.isNotEmpty()) {
            dataTable.forEach(dataRow -> {
                dataRow.setString("is_auth", grantHelper.isAuthorized(dataRow) ? "y" :
                        "n");
            });
        }
    }

    /**
     * Walks up the ancestors of parent_menu_code and tells whether menu_code is among them beyond
     * the direct parent. Each step only follows menus not yet visited.
     */
    private boolean isDeeperDescendant(final DataRow params) {
        // m0 is the proposed parent. Each pass n joins alias m n as the parent of m n-1, so m n
        // sits n levels above it.
        StringBuilder sql = new StringBuilder("select m0.menu_code from ims_menu m0\n");
        StringBuilder where = new StringBuilder("where m0.menu_code=:parent_menu_code");
        for (int n = 1; ; n++) {
            sql.append("join ims_menu m").append(n).append(" on m").append(n).append(".menu_code=m").append(n - 1)
                    .append(".parent_menu_code\n");
            // m n must differ from every earlier alias, so a loop in the stored hierarchy yields
            // no row and ends the walk. The chain grows only while distinct ancestors remain.
            for (int j = 0; j < n; j++) {
                where.append(" and m").append(n).append(".menu_code<>m").append(j).append(".menu_code");
            }
            // With no ancestor at this depth, the top was reached without meeting menu_code.
            if (!masterDaoHelper.hasData(sql.toString() + where, params)) {
                return false;
            }
            // True when m n's parent is menu_code. For C under B under A, with menu_code A and
            // parent C, pass 1 joins m1=B, and B's parent is A, so this returns true.
            if (masterDaoHelper.hasData(sql.toString() + where + " and m" + n + ".parent_menu_code=:menu_code", params)) {
                return true;
            }
        }
    }
}
