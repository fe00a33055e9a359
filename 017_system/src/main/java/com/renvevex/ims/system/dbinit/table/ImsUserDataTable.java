/*
 * Declares the ims_user_data table under system code "system", holding logo and user_signet next
 * to user_code.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 用户数据表
@DbMetaData
public class ImsUserDataTable extends Table {
    public ImsUserDataTable() {
        super("ims_user_data", "用户数据表");
        setSystemCode("system");

        addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE, false));
        addColumn(new Column("logo", CoreColumnDescDef.LOGO));
        addColumn(new Column("user_signet", CoreColumnDescDef.USER_SIGNET));

        // Keyed by user_code alone, so each user has at most one row here; logo and user_signet
        // are built with no third argument.
        addIndex(new Index("pk_ims_user_data", IndexType.PRIMARY_KEY, new String[] { "user_code" }));
    }
}
