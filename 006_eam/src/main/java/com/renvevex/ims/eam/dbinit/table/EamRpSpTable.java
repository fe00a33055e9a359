/*
 * Declares the eam_rp_sp table for system code "eam". It holds a qty for each smd_code and
 * store_code under an rp_code and org_code, plus audit_code and remark.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 维修备件明细表
 */
@DbMetaData
public class EamRpSpTable extends Table {

    public EamRpSpTable() {
        super("eam_rp_sp", "维修备件明细表");
        setSystemCode("eam");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rp_code", EamColumnDescDef.RP_CODE, false));
        addColumn(new Column("smd_code", EamColumnDescDef.SMD_CODE, false));
        addColumn(new Column("store_code", EamColumnDescDef.STORE_CODE, false));
        // qty defaults to BigDecimal.ZERO, a decimal value, where the status columns in the other
        // tables use integer defaults.
        addColumn(new Column("qty", EamColumnDescDef.QTY, false))
            .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("audit_code", EamColumnDescDef.AUDIT_CODE));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // The key gives one row per combination of rp_code, smd_code, store_code and org_code, so
        // a second row for the same part and store under one rp_code would clash. ix_eam_rp_sp_1
        // serves lookups by smd_code alone, because smd_code is not the key's leading column.
        addIndex(new Index("pk_eam_rp_sp", IndexType.PRIMARY_KEY, new String[]{"rp_code", "smd_code", "store_code", "org_code"}));
        addIndex(new Index("ix_eam_rp_sp_1", IndexType.NON_UNIQUE, new String[]{"smd_code"}));
    }

}
