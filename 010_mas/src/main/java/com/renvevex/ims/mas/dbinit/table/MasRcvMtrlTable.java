/*
 * Defines the mas_rcv_mtrl table. The constructor names it, assigns system code mas and registers
 * the columns. It then adds a primary key on rcv_code, seq and org_code and six single-column
 * non-unique indexes. The key shares rcv_code and org_code with mas_rcv. The same three columns
 * also form the leading part of the mas_rcv_lpn key, so LPN rows can be grouped under a line here.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

/**
 * 领料单的物料
 */
@DbMetaData
public class MasRcvMtrlTable extends Table {

    public MasRcvMtrlTable() {
        super("mas_rcv_mtrl", "领料单物料表");
        setSystemCode("mas");

        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rcv_code", MasColumnDescDef.RCV_CODE, false));
        addColumn(new Column("seq", MasColumnDescDef.SEQ, false));
        addColumn(new Column("mo_code", MasColumnDescDef.MO_CODE, false));
        addColumn(new Column("wp_code", MasColumnDescDef.WP_CODE, false));
        addColumn(new Column("mtrl_code", MasColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("store_code", MasColumnDescDef.STORE_CODE));
        addColumn(new Column("rcv_by", MasColumnDescDef.RCV_BY, false));
        // rcv_mtrl_qty and cmp_qty both default to BigDecimal.ZERO, while uncmp_qty, listed
        // between them, is given no default.
        addColumn(new Column("rcv_mtrl_qty", MasColumnDescDef.RCV_MTRL_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("uncmp_qty", MasColumnDescDef.UNCMP_QTY, false));
        addColumn(new Column("cmp_qty", MasColumnDescDef.CMP_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", MasColumnDescDef.REMARK, true));


        addIndex(new Index("pk_mas_rcv_mtrl", IndexType.PRIMARY_KEY, "rcv_code", "seq", "org_code"));

        addIndex(new Index("ix_mas_rcv_mtrl_1", IndexType.NON_UNIQUE, "mo_code"));
        addIndex(new Index("ix_mas_rcv_mtrl_2", IndexType.NON_UNIQUE, "mtrl_code"));
        // rcv_code and seq, first and second in the primary key, each also get an index of their
        // own.
        addIndex(new Index("ix_mas_rcv_mtrl_3", IndexType.NON_UNIQUE, "rcv_code"));
        addIndex(new Index("ix_mas_rcv_mtrl_4", IndexType.NON_UNIQUE, "store_code"));
        addIndex(new Index("ix_mas_rcv_mtrl_5", IndexType.NON_UNIQUE, "seq"));
        addIndex(new Index("ix_mas_rcv_mtrl_6", IndexType.NON_UNIQUE, "wp_code"));
    }
}
