/*
 * Describes the bs_complex_mtrl_hd table, system code bs: six columns, a primary key on
 * complex_mtrl_code plus org_code, and a non-unique index on complex_prod_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 组合物料主表
 * 
 */
@DbMetaData
public class BsComplexMtrlHdTable extends Table {

    public BsComplexMtrlHdTable() {
        super("bs_complex_mtrl_hd", "组合物料主表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("complex_mtrl_code", BsColumnDescDef.COMPLEX_MTRL_CODE, false));
        addColumn(new Column("complex_prod_code", BsColumnDescDef.COMPLEX_PROD_CODE, false));
        // is_only_pcb defaults to n and is_valid to y, both lowercase one-letter strings.
        addColumn(new Column("is_only_pcb", BsColumnDescDef.IS_ONLY_PCB, false)).setDefValue("n");
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // Because org_code is part of the key, the same complex_mtrl_code can exist once per
        // org_code value, such as one row for org A and one for org B.
        addIndex(new Index("pk_bs_complex_mtrl_hd", IndexType.PRIMARY_KEY, new String[] { "complex_mtrl_code",
                "org_code" }));
        addIndex(new Index("ix_bs_complex_mtrl_hd_1", IndexType.NON_UNIQUE, new String[] { "complex_prod_code" }));
    }
}
