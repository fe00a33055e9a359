/*
 * Describes the mes_pgm_file_history table in a Table subclass. Its constructor sets the code, the
 * caption and the system code smt, then adds eight columns and three indexes.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 程序文件历史Table对象

 */
@DbMetaData
public class MesPgmFileHistoryTable extends Table {
    public MesPgmFileHistoryTable() {
        super("mes_pgm_file_history", "程序文件历史表");
        setSystemCode("smt");

        // hisy_file_inc alone forms the primary key declared below, so each history row is told
        // apart by this single value.
        addColumn(new Column("hisy_file_inc", MesColumnDescDef.HISY_FILE_INC, false));
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", MesColumnDescDef.PROD_CODE, false));
        // pl_code defaults to "-" and also gets its own non-unique index, alongside the one on
        // prod_code.
        addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE, false)).setDefValue("-");
        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false));
        addColumn(new Column("bom_ver", MesColumnDescDef.BOM_VER));
        addColumn(new Column("attr_src_type", MesColumnDescDef.ATTR_SRC_TYPE, false));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        addIndex(new Index("pk_mes_pgm_file_history", IndexType.PRIMARY_KEY, new String[]{"hisy_file_inc"}));
        addIndex(new Index("ix_mes_pgm_file_history_1", IndexType.NON_UNIQUE, new String[]{"prod_code"}));
        addIndex(new Index("ix_mes_pgm_file_history_2", IndexType.NON_UNIQUE, new String[]{"pl_code"}));
    }
}
