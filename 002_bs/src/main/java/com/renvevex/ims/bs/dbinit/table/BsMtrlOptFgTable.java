/*
 * Defines the bs_mtrl_opt_fg table, keyed by ref_code, material and org code, with opt_times and a
 * remark for each key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlOptFgTable extends Table {

    public BsMtrlOptFgTable() {
        super("bs_mtrl_opt_fg", "物料操作标识表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("ref_code", BsColumnDescDef.REF_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("opt_times", BsColumnDescDef.OPT_TIMES, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // With a three-part key, one material may appear once per ref_code within an org; for
        // example, refs A and B each with material M give two rows.
        addIndex(new Index("pk_bs_mtrl_opt_fg", IndexType.PRIMARY_KEY, "ref_code", "mtrl_code", "org_code"));
        // mtrl_code is second in the primary key, so this separate index serves lookups by
        // material alone.
        addIndex(new Index("ix_bs_mtrl_opt_fg_1", IndexType.NON_UNIQUE, "mtrl_code"));
    }
}
