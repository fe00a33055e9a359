/*
 * Declares the ims_user_authority table under system code "system", with user_code, menu_code and
 * authority_codes.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 用户权限表
@DbMetaData
public class ImsUserAuthorityTable extends Table {
    public ImsUserAuthorityTable() {
        super("ims_user_authority", "用户权限表");
        setSystemCode("system");

        addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE, false));
        addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE, false));
        addColumn(new Column("authority_codes", CoreColumnDescDef.AUTHORITY_CODES));

        // The composite key allows one authority_codes row per pair of user_code and menu_code.
        // For example, user U with menus M1 and M2 gives two rows.
        addIndex(new Index("pk_ims_user_authority", IndexType.PRIMARY_KEY, new String[] { "user_code", "menu_code" }));
    }
}
