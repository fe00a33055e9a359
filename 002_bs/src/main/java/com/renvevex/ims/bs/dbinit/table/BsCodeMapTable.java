/*
 * Describes the bs_code_map table, system code bs, with four columns, a primary key on du_code and
 * a non-unique index on si_doc.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 二维码对照表
 * 
 */
@DbMetaData
public class BsCodeMapTable extends Table {

    public BsCodeMapTable() {
        super("bs_code_map", "二维码对照表");
        setSystemCode("bs");

        addColumn(new Column("du_code", BsColumnDescDef.DU_CODE, false));
        addColumn(new Column("si_doc", BsColumnDescDef.SI_DOC, false));
        addColumn(new Column("du_class", BsColumnDescDef.DU_CLASS, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        addIndex(new Index("pk_bs_code_map", IndexType.PRIMARY_KEY, new String[] { "du_code" }));
        // ix_bs_code_map_1 is non-unique, so many rows may share one si_doc value while each
        // du_code stays unique under the key.
        addIndex(new Index("ix_bs_code_map_1", IndexType.NON_UNIQUE, new String[] { "si_doc" }));
    }
}
