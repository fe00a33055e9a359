/*
 * Describes ims_im_atts_data, the database store for message-platform attachment contents. It has
 * five columns under system code "system" and is keyed by att_code and seq, so one att_code can
 * own several rows told apart by seq.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsImAttsDataTable extends Table {

    public ImsImAttsDataTable() {
        super("ims_im_atts_data", "消息平台附件数据库存储表");
        setSystemCode("system");

        addColumn(new Column("att_code", CoreColumnDescDef.ATT_CODE, false));
        addColumn(new Column("seq", CoreColumnDescDef.SEQ, false));
        addColumn(new Column("att_data", CoreColumnDescDef.ATT_DATA));
        addColumn(new Column("att_raw_size", CoreColumnDescDef.ATT_RAW_SIZE, false));
        // is_valid defaults to 'n' here, unlike the 'y' it gets in ims_dept and ims_im_group.
        addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("n");

        addIndex(new Index("pk_ims_im_atts_data", IndexType.PRIMARY_KEY, new String[] {
                "att_code","seq"
        }));
    }
}
