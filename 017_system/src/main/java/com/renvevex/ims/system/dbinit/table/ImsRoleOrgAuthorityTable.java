/*
 * Declares ims_role_org_authority, which holds the authority codes a role has on a menu within one
 * organisation, as a finer grant than ims_role_authority.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 角色组织权限表。
 * <p>
 * 记录角色在某个组织下对每个菜单单独分配的权限。
 */
@DbMetaData
public class ImsRoleOrgAuthorityTable extends Table {
    public ImsRoleOrgAuthorityTable() {
        super("ims_role_org_authority", "角色组织权限表");
        this.setSystemCode("system");

        this.addColumn(new Column("role_code", CoreColumnDescDef.ROLE_CODE, false));
        this.addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE, false));
        this.addColumn(new Column("org_code", CoreColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("authority_codes", CoreColumnDescDef.AUTHORITY_CODES));

        // The three-part key of role, menu and organisation lets one role hold different codes for
        // the same menu in each organisation.
        this.addIndex(new Index("pk_ims_role_org_authority", IndexType.PRIMARY_KEY, new String[]{"role_code", "menu_code", "org_code"}));
    }
}
