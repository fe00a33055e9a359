/*
 * Declares the bs_mf_mtrltf table, where each mf_code, mf_mtrl_code and org_code triple maps to
 * one mtrl_code. barcode_prefix and remark use the two-argument form.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
  * 制造商对照码表
 */
@DbMetaData
public class BsMfMtrltfTable extends Table {

    public BsMfMtrltfTable() {
        super("bs_mf_mtrltf", "制造商对照码表");

        setSystemCode("bs");

        addColumn(new Column("mf_code", BsColumnDescDef.MF_CODE, false));
        addColumn(new Column("mf_mtrl_code", BsColumnDescDef.MF_MTRL_CODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("barcode_prefix", BsColumnDescDef.BARCODE_PREFIX));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Because org_code is in the key, the same mf_code and mf_mtrl_code pair can map to
        // different mtrl_code values in two orgs, but only once per org. mtrl_code itself gets no
        // index here.
        addIndex(new Index("pk_bs_mf_mtrltf", IndexType.PRIMARY_KEY, new String[] { "mf_code", "mf_mtrl_code", "org_code" }));
    }
}
