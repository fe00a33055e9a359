/*
 * Describes ims_im_msg_stat, the per-user message state table under system code "system". Each
 * row, keyed by im_msg_stat_code, ties a message code to a sender code, a receiver code and a
 * group code. Four single-column non-unique indexes support lookups by message, sender, receiver
 * and created_date.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsImMsgStatTable extends Table {

    public ImsImMsgStatTable() {
        super("ims_im_msg_stat", "用户消息状态表");
        setSystemCode("system");

        addColumn(new Column("im_msg_stat_code", CoreColumnDescDef.IM_MSG_STAT_CODE, false));
        addColumn(new Column("im_msg_code", CoreColumnDescDef.IM_MSG_CODE, false));
        addColumn(new Column("im_from_user_code", CoreColumnDescDef.IM_FROM_USER_CODE, false));
        // This column and im_to_user_name are the two name columns given setStore(false); their
        // matching code columns are not.
        addColumn(new Column("im_from_user_name", CoreColumnDescDef.IM_FROM_USER_NAME)).setStore(false);


        addColumn(new Column("im_group_code", CoreColumnDescDef.IM_GROUP_CODE));

        // im_is_one_self defaults to 'n' through the Column that addColumn returns.
        addColumn(new Column("im_is_one_self", CoreColumnDescDef.IM_IS_ONE_SELF)).setDefValue("n");

        addColumn(new Column("im_to_user_code", CoreColumnDescDef.IM_TO_USER_CODE, false));
        addColumn(new Column("im_to_user_name", CoreColumnDescDef.IM_TO_USER_NAME)).setStore(false);

        addIndex(new Index("pk_ims_im_msg_stat", IndexType.PRIMARY_KEY, new String[] {
            "im_msg_stat_code"
        }));

        addIndex(new Index("ix_ims_im_msg_stat_1", IndexType.NON_UNIQUE, new String[] {
            "im_msg_code"
        }));

        addIndex(new Index("ix_ims_im_msg_stat_2", IndexType.NON_UNIQUE, new String[] {
            "im_from_user_code"
        }));

        addIndex(new Index("ix_ims_im_msg_stat_3", IndexType.NON_UNIQUE, new String[] {
            "im_to_user_code"
        }));

        // created_date is not among the columns this constructor adds, yet this index names it;
        // the IOT attachment tables partition on a column of the same name.
        addIndex(new Index("ix_ims_im_msg_stat_4", IndexType.NON_UNIQUE, new String[] {
            "created_date"
        }));

    }
}
