/*
 * Declares the ims_up_pack_data table under system code "system" with five columns and a
 * two-column primary key; att_data is the only column built without a third argument.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 升级包附件表
@DbMetaData
public class ImsUpPackDataTable extends Table {
    public ImsUpPackDataTable() {
        super("ims_up_pack_data", "升级包附件表");
        setSystemCode("system");

        addColumn(new Column("att_code", CoreColumnDescDef.ATT_CODE, false));
        addColumn(new Column("seq", CoreColumnDescDef.SEQ, false));
        addColumn(new Column("att_raw_size", CoreColumnDescDef.ATT_RAW_SIZE, false));
        addColumn(new Column("att_data", CoreColumnDescDef.ATT_DATA));
        addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false));

        // The key runs att_code then seq, so one att_code can own many rows told apart by seq. For
        // example, att_code A with seq 1 and seq 2 gives two rows, while a repeated pair is a
        // duplicate.
        addIndex(new Index("pk_ims_up_pack_data", IndexType.PRIMARY_KEY, new String[] { "att_code", "seq" }));
    }
}
