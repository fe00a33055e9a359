/*
 * Declares eam_smd_trans for system code "eam", with line rows keyed by trx_code and seq within an
 * org_code. Each row holds trx_type, trx_date, io_type, smd_code, an optional spare_code,
 * store_code and qty. A src_trx_code and src_trx_seq pair mirrors the trx_code and seq pair. It is
 * the only table in this set with partition settings.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

/**
 * 备件交易明细表
 */
@DbMetaData
public class EamSmdTransTable extends Table {

    public EamSmdTransTable() {
        super("eam_smd_trans", "备件交易明细表");
        setSystemCode("eam");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // Most descriptors here come from BsColumnDescDef. Only src_trx_code and src_trx_seq use
        // EamColumnDescDef.
        addColumn(new Column("trx_code", BsColumnDescDef.TRX_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("trx_type", BsColumnDescDef.TRX_TYPE, false));
        addColumn(new Column("trx_date", BsColumnDescDef.TRX_DATE, false));
        addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        addColumn(new Column("spare_code", BsColumnDescDef.SPARE_CODE));
        addColumn(new Column("io_type", BsColumnDescDef.IO_TYPE, false));
        addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE, false));
        addColumn(new Column("qty", BsColumnDescDef.QTY, false));
        addColumn(new Column("src_trx_code", EamColumnDescDef.SRC_TRX_CODE));
        addColumn(new Column("src_trx_seq", EamColumnDescDef.SRC_TRX_SEQ));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // Partitioning names trx_date, a column declared above. It uses a YEAR cycle type with a
        // cycle value of 1.
        setPartitionColumnCode("trx_date");
        setPartitionCycleType(PartitionCycleType.YEAR);
        setCycleValue(1);
        addIndex(new Index("pk_eam_smd_trans", IndexType.PRIMARY_KEY, new String[]{"trx_code", "seq", "org_code"}));
        // smd_code and spare_code each get a separate non-unique index, since neither is part of
        // the key.
        addIndex(new Index("ix_eam_smd_trans_1", IndexType.NON_UNIQUE, new String[]{"smd_code"}));
        addIndex(new Index("ix_eam_smd_trans_2", IndexType.NON_UNIQUE, new String[]{"spare_code"}));
    }

}
