/*
 * Declares the ims_user_org_authority table under system code "system". It matches
 * ims_user_authority, with org_code added to both the columns and the key.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 用户组织权限表
@DbMetaData
public class ImsUserOrgAuthorityTable extends Table {
    public ImsUserOrgAuthorityTable() {
        super("ims_user_org_authority", "用户组织权限表");
        setSystemCode("system");

        addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE, false));
        addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE, false));
        addColumn(new Column("org_code", CoreColumnDescDef.ORG_CODE, false));
        addColumn(new Column("authority_codes", CoreColumnDescDef.AUTHORITY_CODES));

        // With this three-part key there is one row per user, menu and org, so the same pair of
        // user and menu repeats once for each org_code.
        addIndex(new Index("pk_ims_user_org_authority", IndexType.PRIMARY_KEY, new String[] { "user_code", "menu_code", "org_code" }));
    }
}
