/*
 * Describes the message group table ims_im_group under system code "system": a group code, a name,
 * an is_valid flag and a remark, keyed by im_group_code alone.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsImGroupTable extends Table {

    public ImsImGroupTable() {
        super("ims_im_group", "消息群组表");
        setSystemCode("system");

        addColumn(new Column("im_group_code", CoreColumnDescDef.IM_GROUP_CODE, false));
        addColumn(new Column("im_group_name", CoreColumnDescDef.IM_GROUP_NAME, false));
        // The default 'y' is attached to is_valid through the Column that addColumn returns.
        addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");

        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // With a single-column key, each im_group_code names exactly one group row;
        // ims_im_group_user and ims_im_msg_stat carry the same column.
        addIndex(new Index("pk_ims_im_group", IndexType.PRIMARY_KEY, new String[] {
                "im_group_code"
        }));
    }
}
