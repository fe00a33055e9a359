/*
 * Describes ims_im_user_stat, the per-user message statistics table under system code "system". It
 * holds one row per combination of sender, group and receiver, each with two counts and a message
 * code.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsImUserStatTable extends Table {

    public ImsImUserStatTable() {
        super("ims_im_user_stat", "用户消息统计表");
        setSystemCode("system");

        addColumn(new Column("im_from_user_code", CoreColumnDescDef.IM_FROM_USER_CODE, false));
        addColumn(new Column("im_group_code", CoreColumnDescDef.IM_GROUP_CODE, false));
        addColumn(new Column("im_to_user_code", CoreColumnDescDef.IM_TO_USER_CODE, false));
        addColumn(new Column("im_msg_count", CoreColumnDescDef.IM_MSG_COUNT, false));
        addColumn(new Column("im_un_read_count", CoreColumnDescDef.IM_UN_READ_COUNT, false));
        addColumn(new Column("im_msg_code", CoreColumnDescDef.IM_MSG_CODE, false));

        // im_is_del defaults to 'n' through the Column that addColumn returns.
        addColumn(new Column("im_is_del", CoreColumnDescDef.IM_IS_DEL, false)).setDefValue("n");


        // The three-part key (im_from_user_code, im_group_code, im_to_user_code) allows one row
        // per combination, so (A, G1, B) and (A, G2, B) are separate rows. im_group_code is built
        // with false here but with the two-argument constructor in ims_im_msg_stat.
        addIndex(new Index("pk_ims_im_user_stat", IndexType.PRIMARY_KEY, new String[] {
            "im_from_user_code","im_group_code","im_to_user_code"
        }));

    }
}
