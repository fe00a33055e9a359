/*
 * Describes the bs_cust_mtrltf table, system code bs: seven columns, a primary key on cust_code,
 * cust_mtrl_code and org_code, and a non-unique index on mtrl_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 客户对照码表
 * 
 */
@DbMetaData
public class BsCustMtrltfTable extends Table {

    public BsCustMtrltfTable() {
        super("bs_cust_mtrltf", "客户对照码表");
        setSystemCode("bs");

        addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE, false));
        addColumn(new Column("cust_mtrl_code", BsColumnDescDef.CUST_MTRL_CODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("cust_mtrlver", BsColumnDescDef.CUST_MTRLVER));
        addColumn(new Column("barcode_prefix", BsColumnDescDef.BARCODE_PREFIX));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // For a given cust_code and org_code, each cust_mtrl_code appears once and so maps to one
        // mtrl_code, while the non-unique index on mtrl_code lets many rows share the same
        // mtrl_code.
        addIndex(new Index("pk_bs_cust_mtrltf", IndexType.PRIMARY_KEY, new String[] { "cust_code", "cust_mtrl_code",
                "org_code" }));
        addIndex(new Index("ix_bs_cust_mtrltf_1", IndexType.NON_UNIQUE, new String[] { "mtrl_code" }));
    }
}
