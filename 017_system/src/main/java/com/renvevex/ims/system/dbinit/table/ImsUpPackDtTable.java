/*
 * Declares the ims_up_pack_dt table under system code "system" with seven columns and two indexes:
 * a composite primary key on up_pack_code and file_name, and a non-unique index on att_code.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 升级包明细表
@DbMetaData
public class ImsUpPackDtTable extends Table {
    public ImsUpPackDtTable() {
        super("ims_up_pack_dt", "升级包明细表");
        setSystemCode("system");

        addColumn(new Column("up_pack_code", CoreColumnDescDef.UP_PACK_CODE, false));
        addColumn(new Column("file_name", CoreColumnDescDef.FILE_NAME, false));
        addColumn(new Column("att_code", CoreColumnDescDef.ATT_CODE, false));
        addColumn(new Column("compress_flg", CoreColumnDescDef.COMPRESS_FLG, false));
        addColumn(new Column("file_size", CoreColumnDescDef.FILE_SIZE, false));
        addColumn(new Column("file_time", CoreColumnDescDef.FILE_TIME));
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // A file_name can appear only once per up_pack_code, but it can repeat across different
        // codes.
        addIndex(new Index("pk_ims_up_pack_dt", IndexType.PRIMARY_KEY, new String[] { "up_pack_code", "file_name" }));
        // This index is non-unique because several rows may share one att_code. It serves lookups
        // by att_code alone, which the primary key, led by up_pack_code, does not cover.
        addIndex(new Index("ix_ims_up_pack_dt_1", IndexType.NON_UNIQUE, new String[] { "att_code" }));
    }
}
