/*
 * Defines the system module's selectors as data rows. The constructor fills one ScriptParams row
 * of type INSERT_OR_UPDATE per selector and passes each to add, inherited from BaseImsSelectorDml,
 * in the order written. Each row names a source in list_table_name (a table, sometimes with left
 * joins) and the qualified columns in list_column. It also names a result column and a sort
 * column, given as bare names that also appear in list_column. Some rows add a where_sql fragment.
 * Rows whose display name is translated join ims_message filtered by the :current_locale_code
 * parameter and alias msg_value to the name column.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsSelectorDml;

@DbMetaData
public class ImsSelectorDml extends BaseImsSelectorDml {
    public ImsSelectorDml() {
        // The variable is reused, but each block assigns a new ScriptParams before setting values,
        // so no values carry over from one selector's row to the next.
        ScriptParams dataRow = null;

        // 语言列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        // selector_code is the row's identifier, and every block uses the name of its main table.
        // Here that is ims_locale.
        dataRow.setString("selector_code", "ims_locale");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "语言列表");
        dataRow.setString("list_table_name", "ims_locale");
        // The columns are qualified with the table name. This keeps them unambiguous in the rows
        // that join a second table, and every row follows the same form.
        dataRow.setString("list_column", "ims_locale.locale_code,ims_locale.locale_name,ims_locale.date_format,ims_locale.time_format,ims_locale.is_valid,ims_locale.remark");
        // list_result_column and list_sort_column hold the bare column name locale_code. It
        // matches the first entry of list_column.
        dataRow.setString("list_result_column", "locale_code");
        dataRow.setString("list_sort_column", "locale_code");
        add(dataRow);

        // 组织列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_org");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "组织列表");
        // There is no join here, so org_name comes straight from ims_org.
        dataRow.setString("list_table_name", "ims_org");
        dataRow.setString("list_column", "ims_org.org_code,ims_org.org_name,ims_org.is_valid,ims_org.remark");
        dataRow.setString("list_result_column", "org_code");
        dataRow.setString("list_sort_column", "org_code");
        add(dataRow);

        // 用户列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_user");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "用户列表");
        // The left join keeps users whose org_code matches no ims_org row; their org_name is null.
        // The embedded newline is part of the stored string.
        dataRow.setString("list_table_name", "ims_user \nleft join ims_org on ims_user.org_code = ims_org.org_code");
				// The fragment starts with "and", so it is appended to a condition built
				// elsewhere. It keeps a user when :check_user_expired is not 1, when :current_date
				// is before user_expire_date, or when the expiry is null. For example, with
				// check_user_expired=1 and an expiry earlier than current_date, the user is
				// excluded; with a null expiry the user is kept.
				dataRow.setString(
          "where_sql", "${ and (1<>:check_user_expired or :current_date < user_expire_date or user_expire_date is null)} "
        );
        // ims_org.org_name is available only because of the join in list_table_name. Removing that
        // join would leave this column unresolved.
        dataRow.setString("list_column", "ims_user.user_code,ims_user.user_name,ims_user.user_type,ims_user.address,ims_user.is_valid,ims_user.org_code,ims_org.org_name,ims_user.remark");
        dataRow.setString("list_result_column", "user_code");
        dataRow.setString("list_sort_column", "user_code");
        add(dataRow);

        // 选择器列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_selector");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "选择器列表");
        // The locale condition sits in the ON clause, not in a WHERE. Because of that, a selector
        // with no message for the current locale still appears, with a null selector_name, instead
        // of being dropped.
        dataRow.setString("list_table_name", "ims_selector left join ims_message on ims_selector.selector_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        // msg_value is aliased to selector_name, so the listed label follows the locale passed as
        // :current_locale_code.
        dataRow.setString("list_column", "ims_selector.selector_code,ims_message.msg_value as selector_name,ims_selector.list_table_name,ims_selector.list_result_column,ims_selector.is_valid,ims_selector.remark");
        dataRow.setString("list_result_column", "selector_code");
        dataRow.setString("list_sort_column", "selector_code");
        add(dataRow);

        // 系统列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_system");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "系统列表");
        // This uses the same locale-filtered left join as the selector list, this time keyed on
        // system_name_key.
        dataRow.setString("list_table_name", "ims_system left join ims_message on ims_system.system_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        dataRow.setString("list_column", "ims_system.system_code,ims_message.msg_value as system_name,ims_system.is_preset,ims_system.is_valid,ims_system.remark");
        // This limits rows to the codes bound to :available_systems. Here the column is
        // ims_system.system_code itself.
        dataRow.setString("where_sql", "${and ims_system.system_code in (:available_systems)}");
        dataRow.setString("list_result_column", "system_code");
        dataRow.setString("list_sort_column", "system_code");
        add(dataRow);

        // 菜单列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_menu");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "菜单列表");
        dataRow.setString("list_table_name", "ims_menu left join ims_message on ims_menu.menu_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        dataRow.setString("list_column", "ims_menu.menu_code,ims_message.msg_value as menu_name,ims_menu.menu_type,ims_menu.menu_url,ims_menu.is_web,ims_menu.is_pda,ims_menu.is_cs,ims_menu.is_valid,ims_menu.parent_menu_code,ims_menu.remark");
        // Menus are filtered by their owning system through ims_menu.system_code, with the same
        // :available_systems parameter as the system selector.
        dataRow.setString("where_sql", "${and ims_menu.system_code in (:available_systems)}");
        dataRow.setString("list_result_column", "menu_code");
        dataRow.setString("list_sort_column", "menu_code");
        add(dataRow);

        // 模型列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_model");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "模型列表");
        // The name is resolved through model_name_key with the locale-filtered join. Unlike the
        // menu row, this row has no where_sql, so models are not limited by available systems.
        dataRow.setString("list_table_name", "ims_model left join ims_message on ims_model.model_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        dataRow.setString("list_column", "ims_model.model_code,ims_message.msg_value as model_name,ims_model.model_type,ims_model.is_preset,ims_model.system_code,ims_model.is_valid,ims_model.remark");
        dataRow.setString("list_result_column", "model_code");
        dataRow.setString("list_sort_column", "model_code");
        add(dataRow);

        // 角色列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_role");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "角色列表");
        // The role name is translated through role_name_key and the current locale.
        dataRow.setString("list_table_name", "ims_role left join ims_message on ims_role.role_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        dataRow.setString("list_column", "ims_role.role_code,ims_message.msg_value as role_name,ims_role.is_valid,ims_role.remark");
        dataRow.setString("list_result_column", "role_code");
        dataRow.setString("list_sort_column", "role_code");
        add(dataRow);

        // 部门列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_dept");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "部门列表");
        // Departments join ims_org on org_code to show org_name. This is the same pattern as the
        // user selector, without a where_sql.
        dataRow.setString("list_table_name", "ims_dept left join ims_org on ims_dept.org_code=ims_org.org_code");
        dataRow.setString("list_column", "ims_dept.dept_code,ims_dept.dept_name,ims_dept.is_valid,ims_dept.org_code,ims_org.org_name,ims_dept.remark");
        dataRow.setString("list_result_column", "dept_code");
        dataRow.setString("list_sort_column", "dept_code");
        add(dataRow);

        // 任务列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_job");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "任务列表");
        // The job name comes from ims_message through job_name_key, and ims_job.system_code is
        // listed as a plain column.
        dataRow.setString("list_table_name", "ims_job left join ims_message on ims_job.job_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        dataRow.setString("list_column", "ims_job.job_code,ims_message.msg_value as job_name,ims_job.system_code,ims_job.is_valid,ims_job.remark");
        dataRow.setString("list_result_column", "job_code");
        dataRow.setString("list_sort_column", "job_code");
        add(dataRow);

        // 查询列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_ui_meta");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "查询列表");
        // The ui meta name is resolved through ui_meta_name_key with the locale-filtered join.
        dataRow.setString("list_table_name", "ims_ui_meta left join ims_message on ims_ui_meta.ui_meta_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        dataRow.setString("list_column", "ims_ui_meta.ui_meta_code,ims_message.msg_value as ui_meta_name,ims_ui_meta.is_valid,ims_ui_meta.remark");
        dataRow.setString("list_result_column", "ui_meta_code");
        dataRow.setString("list_sort_column", "ui_meta_code");
        add(dataRow);

        // 升级包列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_up_pack");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "升级包列表");
        // This is a single table with no join and no translated name.
        dataRow.setString("list_table_name", "ims_up_pack");
        dataRow.setString("list_column", "ims_up_pack.up_pack_code,ims_up_pack.up_pack_name,ims_up_pack.upload_date,ims_up_pack.up_project_type,ims_up_pack.is_valid,ims_up_pack.remark");
        dataRow.setString("list_result_column", "up_pack_code");
        dataRow.setString("list_sort_column", "up_pack_code");
        add(dataRow);

        // 升级清单列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_version");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "升级清单列表");
        // This joins ims_locale on locale_code to add locale_name next to each version row.
        dataRow.setString("list_table_name", "ims_version left join ims_locale on ims_version.locale_code=ims_locale.locale_code");
        dataRow.setString("list_column", "ims_version.version_no,ims_version.locale_code,ims_locale.locale_name,ims_version.version_type,ims_version.remark");
        // Both the result column and the sort column are version_no, as a bare name.
        dataRow.setString("list_result_column", "version_no");
        dataRow.setString("list_sort_column", "version_no");
        add(dataRow);

        // 组织列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        // This row is keyed ims_im_group and reads only from the ims_im_group table.
        dataRow.setString("selector_code", "ims_im_group");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "组织列表");
        dataRow.setString("list_table_name", "ims_im_group");
        dataRow.setString("list_column", "ims_im_group.im_group_code,ims_im_group.im_group_name,ims_im_group.is_valid,ims_im_group.remark");
        dataRow.setString("list_result_column", "im_group_code");
        dataRow.setString("list_sort_column", "im_group_code");
        add(dataRow);

        // 看板列表选择器
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "system");
        dataRow.setString("selector_code", "ims_bi_meta");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "看板列表");
        // The board name is translated through bi_meta_name_key. This is the last row added.
        dataRow.setString("list_table_name", "ims_bi_meta left join ims_message on ims_bi_meta.bi_meta_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code");
        dataRow.setString("list_column", "ims_bi_meta.bi_meta_code,ims_message.msg_value as bi_meta_name,ims_bi_meta.is_valid,ims_bi_meta.remark");
        dataRow.setString("list_result_column", "bi_meta_code");
        dataRow.setString("list_sort_column", "bi_meta_code");
        add(dataRow);
    }
}
