/*
 * Describes the bs_complex_mtrl table, system code bs: seven columns, a four-column primary key,
 * and non-unique indexes on mtrl_code and on prod_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 组合物料表
 * 
 */
@DbMetaData
public class BsComplexMtrlTable extends Table {

    public BsComplexMtrlTable() {
        super("bs_complex_mtrl", "组合物料表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("complex_mtrl_code", BsColumnDescDef.COMPLEX_MTRL_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        // seq defaults to BigDecimal.ONE; two rows for the same complex_mtrl_code, mtrl_code and
        // org_code that both take that default share one key, so the second needs seq 2.
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false)).setDefValue(BigDecimal.ONE);
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        addColumn(new Column("board_qty", BsColumnDescDef.BOARD_QTY, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        addIndex(new Index("pk_bs_complex_mtrl", IndexType.PRIMARY_KEY, new String[] { "complex_mtrl_code",
                "mtrl_code", "seq", "org_code" }));
        // Neither mtrl_code nor prod_code leads the key's column list; each gets its own
        // non-unique index instead.
        addIndex(new Index("ix_bs_complex_mtrl_1", IndexType.NON_UNIQUE, new String[] { "mtrl_code" }));
        addIndex(new Index("ix_bs_complex_mtrl_2", IndexType.NON_UNIQUE, new String[] { "prod_code" }));
    }
}
