/*
 * Declares the ims_user_role table under system code "system", linking user_code to role_code with
 * a remark column.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 用户角色表
@DbMetaData
public class ImsUserRoleTable extends Table {
    public ImsUserRoleTable() {
        super("ims_user_role", "用户角色表");
        setSystemCode("system");

        addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE, false));
        addColumn(new Column("role_code", CoreColumnDescDef.ROLE_CODE, false));
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // The pair forms the key, so a user can hold many roles and a role can have many users,
        // but each pairing appears only once.
        addIndex(new Index("pk_ims_user_role", IndexType.PRIMARY_KEY, new String[] { "user_code", "role_code" }));
    }
}
