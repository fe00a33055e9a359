/*
 * Defines the bs_mtrl_repl table of substitute materials. Each row pairs a material with a
 * replacement under a product and org code, with an is_mutual flag that defaults to n.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlReplTable extends Table {

    public BsMtrlReplTable() {
        super("bs_mtrl_repl", "替代料表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("repl_mtrl_code", BsColumnDescDef.REPL_MTRL_CODE, false));
        addColumn(new Column("is_mutual", BsColumnDescDef.IS_MUTUAL, false)).setDefValue("n");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Because the key has four parts, material M can list replacements R1 and R2 under product
        // P as two rows, and the same pair can repeat under another product.
        addIndex(new Index("pk_bs_mtrl_repl", IndexType.PRIMARY_KEY, "prod_code", "mtrl_code", "repl_mtrl_code", "org_code"));
        // Separate indexes on mtrl_code and repl_mtrl_code let either side of a pair be found
        // without the product code.
        addIndex(new Index("ix_bs_mtrl_repl_1", IndexType.NON_UNIQUE, "mtrl_code"));
        addIndex(new Index("ix_bs_mtrl_repl_2", IndexType.NON_UNIQUE, "repl_mtrl_code"));
    }
}
