/*
 * Declares ims_role_authority, holding for each role and menu pair the authority codes granted to
 * that role on that menu.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 角色权限表。
 * <p>
 * 角色可以对系统的每个菜单分配权限。
 */
@DbMetaData
public class ImsRoleAuthorityTable extends Table {
    public ImsRoleAuthorityTable() {
        super("ims_role_authority", "角色权限表");
        this.setSystemCode("system");

        this.addColumn(new Column("role_code", CoreColumnDescDef.ROLE_CODE, false));
        this.addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE, false));
        this.addColumn(new Column("authority_codes", CoreColumnDescDef.AUTHORITY_CODES));

        // The primary key is role_code with menu_code, so a role has one authority_codes value per
        // menu.
        this.addIndex(new Index("pk_ims_role_authority", IndexType.PRIMARY_KEY, new String[]{"role_code", "menu_code"}));
    }
}
