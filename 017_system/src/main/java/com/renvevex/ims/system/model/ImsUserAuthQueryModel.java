/*
 * Builds the data for a user-authority list shown as a menu tree. The constructor registers a SQL
 * provider, and beforeSelect fills the named parameters that SQL expects: user_code, is_admin,
 * has_own, all_power and system_code_list. The SQL gathers the target user's menu authorities from
 * role grants, direct user grants and their organization-scoped tables, or every menu's
 * authorities when the user is an admin. It then emits grandparent menus, parent menus, item menus
 * and per-organization child rows. afterSelect turns the comma-separated authority codes into
 * message texts, but only for the mainlist select model.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 系统管理-用户権限信息一览<br/>
 */
@DataModel("system/imsUserAuthQuery")
@SuppressWarnings("squid:S2583")
public class ImsUserAuthQueryModel extends QueryDataModel {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    /**
     * Binds the model to the ims_menu table and supplies the query text lazily through the
     * provider, so the database type is read at each select rather than at construction.
     */
    public ImsUserAuthQueryModel() {
        setModelCode("ims_user_auth_query");
        setTableName("ims_menu");

        // SQLベース
        setBaseSelectSqlProvider(eventObject -> {
            // PostgreSQL has no listagg, so the aggregate name is switched to string_agg; both
            // accept the (distinct value, separator) form used below.
            String listaggStr = "listagg";
            if (configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                listaggStr = "string_agg";
            }

            // tmp_auth has five branches. For a non-admin, the first two take role and direct
            // grants against the user's own org from ims_user, and only when has_own is 'y'. The
            // next two take grants from the org-specific authority tables. For an admin, the last
            // branch gives each menu all its distinct authority codes, a null org and all_power as
            // remark. tmp_auths merges these per menu and org, keeps only valid 'i' menus in the
            // available systems, and for non-admins drops orgs that are missing or invalid. The
            // outer select adds two ancestor levels and one child row per org, keyed
            // menu_code-global_id. When the trailing fragment applies, its 1=0 empties the result.
            String sql = "with tmp_auth as (\n" +
                    "  select b.menu_code,b.authority_codes,c.org_code,b.role_code,null remark \n" +
                    "  from ims_user_role a \n" +
                    "    inner join ims_role_authority b on a.role_code =b.role_code\n" +
                    "    inner join ims_user c on a.user_code =c.user_code \n" +
                    "  where a.user_code =:user_code and N'n'=:is_admin and N'y'=:has_own\n" +
                    "  union all \n" +
                    "  select b.menu_code,b.authority_codes,c.org_code,n'...' role_code,null remark  \n" +
                    "  from ims_user_authority b\n" +
                    "    inner join ims_user c on b.user_code =c.user_code \n" +
                    "  where b.user_code =:user_code and N'n'=:is_admin and N'y'=:has_own\n" +
                    "  union all\n" +
                    "  select b.menu_code,c.authority_codes,c.org_code,b.role_code,null remark \n" +
                    "  from ims_user_role a \n" +
                    "    inner join ims_role_authority b on a.role_code =b.role_code \n" +
                    "    inner join ims_role_org_authority c on b.role_code =c.role_code and b.menu_code=c.menu_code  \n" +
                    "  where a.user_code =:user_code  and N'n'=:is_admin  \n" +
                    "  union all \n" +
                    "  select b.menu_code,c.authority_codes,c.org_code,n'...' role_code,null remark  \n" +
                    "  from ims_user_authority b \n" +
                    "    inner join ims_user_org_authority c on b.user_code =c.user_code and b.menu_code=c.menu_code\n" +
                    "  where b.user_code=:user_code and N'n'=:is_admin\n" +
                    "  union all \n" +
                    "  select a.menu_code,n''|| a.authority_codes,null org_code,n'.' role_code,:all_power remark  \n" +
                    "  from (\n" +
                    "    select menu_code," + listaggStr + "(distinct authority_code,',') authority_codes \n" +
                    "    from ims_menu_authority  \n" +
                    "    group by menu_code) a  \n" +
                    "  where N'y'=:is_admin\n" +
                    "),\n" +
                    "tmp_auths as(\n" +
                    "  select a.menu_code,c.menu_name_key,c.parent_menu_code,a.org_code,b.global_id,max(a.remark) remark,c.menu_sort,\n" +
                    "  " + listaggStr + "(distinct a.authority_codes,',') authority_codes ," + listaggStr + "(distinct a.role_code,'') src\n" +
                    "  from tmp_auth a\n" +
                    "    left join ims_org b on a.org_code=b.org_code and b.is_valid='y'\n" +
                    "    inner join ims_menu c on a.menu_code=c.menu_code and c.is_valid='y'\n" +
                    "  where c.system_code in (:system_code_list)\n" +
                    "    and 1=case when N'y'=:is_admin then 1 when b.org_code is not null then 1 else 0 end \n" +
                    "    and c.menu_type= 'i'\n" +
                    "  group by a.menu_code,c.menu_name_key,c.parent_menu_code,a.org_code,b.global_id,c.menu_sort \n" +
                    "),\n" +
                    "tmp_menu_dir as (\n" +
                    "  select distinct c.menu_code tree_node,c.parent_menu_code parent_tree_code,c.menu_code,b.msg_value menu_name,\n" +
                    "    null authority_codes,null src,null remark,c.menu_sort\n" +
                    "  from tmp_auths a\n" +
                    "    inner join ims_menu c on a.parent_menu_code=c.menu_code\n" +
                    "    left join ims_message b on c.menu_name_key=b.msg_key and b.locale_code=:" + "current_locale_code" + "\n" +
                    ")\n" +
                    "select distinct x.* ,x.tree_node global_id\n" +
                    "from (\n" +
                    "  select c.menu_code tree_node,c.parent_menu_code parent_tree_code,c.menu_code,b.msg_value menu_name,\n" +
                    "    null authority_codes,null src, null remark,c.menu_sort\n" +
                    "  from tmp_menu_dir a\n" +
                    "    inner join ims_menu c on a.parent_tree_code=c.menu_code   \n" +
                    "    left join ims_message b on c.menu_name_key=b.msg_key and b.locale_code=:" + "current_locale_code" + "\n" +
                    "  group by c.menu_code,c.parent_menu_code,c.menu_code,b.msg_value,c.menu_sort \n" +
                    "  union all\n" +
                    "  select tree_node,parent_tree_code,menu_code,menu_name,authority_codes,src,remark,menu_sort\n" +
                    "  from tmp_menu_dir a\n" +
                    "  union all\n" +
                    "  select distinct a.menu_code tree_node,a.parent_menu_code parent_tree_code,a.menu_code,b.msg_value menu_name,\n" +
                    "    case when N'y'=:is_admin then a.authority_codes else null end authority_codes,null src,a.remark,a.menu_sort\n" +
                    "  from tmp_auths a\n" +
                    "    left join ims_message b on a.menu_name_key=b.msg_key and b.locale_code=:" + "current_locale_code" + "\n" +
                    "  union all\n" +
                    "  select a.menu_code || n'-' || a.global_id tree_node,a.menu_code parent_tree_code,a.org_code menu_code,b.org_name menu_name,\n" +
                    "    a.authority_codes,a.src,a.remark,a.menu_sort \n" +
                    "  from tmp_auths a\n" +
                    "    left join ims_org b on a.org_code=b.org_code\n" +
                    "  where a.org_code is not null \n" +
                    ") x where 1=1  ${ and 1=:not_perm and 1=0 }";

            return sql;
        });

        // 機能権限指定組織有効性チェックなし
        setCheckOrgAuthority("n");
    }

    /**
     * Turns the user_code search condition into a bound parameter and derives the remaining
     * parameters from that user, the configuration and the caller's grants.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        String userCode = "";
        // The outer query has no user_code column, so the condition group is removed from the
        // filters and only its value is bound into the SQL. With no condition, userCode stays
        // empty: is_admin stays "n", userRow stays null, and the organization check below is
        // skipped.
        Collection<ConditionDto> conditions = selectParams.getConditionDto("user_code");
        if (!conditions.isEmpty()) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(conditions);
            userCode = conditionDto.getCondition().getValue().toString();
            selectParams.remove(conditionDto.getGroup());
        }
        fixedParams.setString("user_code", userCode);
        fixedParams.setString("is_admin", "n");
        DataRow userRow = null;
        if (StringUtils.isNotBlank(userCode)) {
            // Looks up the ims_user row using the user_code just placed in fixedParams. A blank
            // is_admin column leaves the "n" default, which selects the non-admin branches of
            // tmp_auth.
            userRow = checkHelper.checkData("ims_user", fixedParams, 0L);
            if (userRow != null && userRow.existsAndNotEmpty("is_admin")) {
                fixedParams.setString("is_admin", userRow.getString("is_admin"));
            }
        }

        // This text becomes the remark on the admin branch's rows, marking them as holding every
        // authority of the menu.
        String allPowerMsg = messageHelper.get("bs.msg.2485");
        fixedParams.setString("all_power", allPowerMsg);

        // ユーザ組織による自組織権限
        String hasOwn = paramHelper.getStringDef("self_org_permission", "y");
        fixedParams.setString("has_own", hasOwn);

        // Bound to the in (:system_code_list) filter, so only menus of the systems the caller may
        // use appear.
        Collection<String> systems = grantHelper.availableSystems();
        fixedParams.setObject("system_code_list", systems);

        // Sorting by menu_sort keeps siblings in menu order unless the caller gave its own order.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("menu_sort");
        }

        // 照会対象ユーザの組織に対する照会権限チェック
        checkUserHasOrgPerm(selectParams, fixedParams, userRow);
    }

    /**
     * For a non-admin caller whose select-scope org list lacks the queried user's org, sets
     * not_perm to 1, which enables the SQL fragment that ends in 1=0 and so returns no rows. Admin
     * callers always pass. A null row, from a blank or unknown user code, leaves not_perm unset.
     */
    private void checkUserHasOrgPerm(SelectParams selectParams, DataRow fixedParams, DataRow qryUserRow) {
        if (qryUserRow == null) {
            return;
        }

        UserDto user = requestHelper.getUser();
        boolean hasQryPerm = true;
        if (!user.isAdmin()) {
            Collection<String> orgList = authorityHelper.getWhereOrgList("select");
            if (!orgList.contains(qryUserRow.getString("org_code"))) {
                hasQryPerm = false;
            }
        }

        if (!hasQryPerm) {
            fixedParams.setObject("not_perm", 1);
        }
    }

    /**
     * Only the mainlist select model is translated; other select models keep the raw codes.
     */
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }

        // Caches each code's text for this call, so a code repeated across rows is looked up once;
        // a blank text is looked up again each time.
        Map<String, String> authNameMap = new HashMap<>(16);
        dataTable.forEach(row -> {
            String authorityCode = row.getString("authority_codes");
            if (StringUtils.isNotBlank(authorityCode)) {
                // For example, "add,edit" becomes the texts of authority_name_key.add and
                // authority_name_key.edit, joined by the common.comma message. Rows with blank
                // codes, such as directory rows or non-admin item rows, are left unchanged.
                String[] authCodes = authorityCode.split(",");
                String finalAuthName = Arrays.stream(authCodes).map(authCode -> {
                    String authName = authNameMap.get(authCode);
                    if (StringUtils.isBlank(authName)) {
                        authName = messageHelper.get("authority_name_key." + authCode);
                        authNameMap.put(authCode, authName);
                    }
                    return authName;
                }).collect(Collectors.joining(messageHelper.get("common.comma")));
                row.setString("authority_codes", finalAuthName);
            }
        });
    }
}
