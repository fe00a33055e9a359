/*
 * Describes ims_im_group_user, which links users to message groups under system code "system",
 * with an is_admin flag and a remark for each membership.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsImGroupUserTable extends Table {

    public ImsImGroupUserTable() {
        super("ims_im_group_user", "消息群组用户表");
        setSystemCode("system");

        addColumn(new Column("im_group_code", CoreColumnDescDef.IM_GROUP_CODE, false));
        addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE, false));
        // is_admin defaults to 'n' through the Column that addColumn returns.
        addColumn(new Column("is_admin", CoreColumnDescDef.IS_ADMIN)).setDefValue("n");
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // Keyed by (im_group_code, user_code), so a user appears once per group but may belong to
        // many groups.
        addIndex(new Index("pk_ims_im_group_user", IndexType.PRIMARY_KEY, new String[] {
                "im_group_code","user_code"
        }));
    }
}
