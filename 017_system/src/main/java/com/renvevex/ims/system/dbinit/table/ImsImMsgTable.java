/*
 * Describes the message table ims_im_msg under system code "system", with seven columns per
 * message and a key on im_msg_code alone.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsImMsgTable extends Table {

    public ImsImMsgTable() {
        super("ims_im_msg", "消息表");
        setSystemCode("system");

        addColumn(new Column("im_msg_code", CoreColumnDescDef.IM_MSG_CODE, false));
        addColumn(new Column("im_msg_time", CoreColumnDescDef.IM_MSG_TIME, false));
        addColumn(new Column("im_msg_type", CoreColumnDescDef.IM_MSG_TYPE, false));
        addColumn(new Column("im_msg_text", CoreColumnDescDef.IM_MSG_TEXT));
        // att_code and mime_type use the same descriptors as the columns of those names in
        // ims_im_atts. Both are built with the two-argument Column constructor, unlike im_msg_size
        // below.
        addColumn(new Column("att_code", CoreColumnDescDef.ATT_CODE));
        addColumn(new Column("mime_type", CoreColumnDescDef.MIME_TYPE));
        addColumn(new Column("im_msg_size", CoreColumnDescDef.IM_MSG_SIZE, false));

        // One row per im_msg_code; ims_im_msg_stat carries and indexes the same column.
        addIndex(new Index("pk_ims_im_msg", IndexType.PRIMARY_KEY, new String[] {
            "im_msg_code"
        }));
    }
}
