/*
 * Declares table bs_lbpool_lbtype, the label types a number pool produces, under system code bs.
 * Rows are numbered by seq within a pool, and a unique index stops the same organisation, label
 * type and product combination being listed twice for one pool.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLbpoolLbtypeTable  extends Table {
	public BsLbpoolLbtypeTable() {
        super("bs_lbpool_lbtype", "号码池生产标签类型表");
        setSystemCode("bs");

        this.addColumn((new Column("lbpool_code", BsColumnDescDef.LBPOOL_CODE, false)));
        this.addColumn((new Column("seq", BsColumnDescDef.SEQ, false)));
        this.addColumn((new Column("org_code", BsColumnDescDef.ORG_CODE, false)));
        this.addColumn((new Column("lbtype_code", BsColumnDescDef.LBTYPE_CODE, false)));
        this.addColumn((new Column("prod_code", BsColumnDescDef.PROD_CODE)));
        this.addColumn((new Column("remark", BsColumnDescDef.REMARK)));
        // Primary key is pool plus seq, e.g. (P, 1) and (P, 2).
        this.addIndex((new Index("pk_bs_lbpool_lbtype", IndexType.PRIMARY_KEY, new String[] { "lbpool_code", "seq" })));
        // prod_code is in the unique index even though it uses the two-argument form, so two rows
        // differing only in prod_code are distinct entries.
        this.addIndex((new Index("uk_bs_lbpool_lbtype",IndexType.UNIQUE, new String[] { "lbpool_code", "org_code","lbtype_code","prod_code" })));
    }
}
