/*
 * Describes the tooling transaction detail table. It matches EamDmdTransTable column for column,
 * except that mmd_code and mtool_code take the places of dmd_code and dev_code. Each row is one
 * seq line of a trx_code within an org_code. The constructor registers the columns, then trx_date
 * partitioning, then a primary key and two lookup indexes.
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

@DbMetaData
public class EamMmdTransTable extends Table {

    public EamMmdTransTable() {
        super("eam_mmd_trans", "工装交易明细表");

        setSystemCode("eam");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("trx_code", BsColumnDescDef.TRX_CODE, false));
        this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        this.addColumn(new Column("trx_type", BsColumnDescDef.TRX_TYPE, false));
        this.addColumn(new Column("trx_date", BsColumnDescDef.TRX_DATE, false));
        this.addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE, false));
        this.addColumn(new Column("mtool_code", BsColumnDescDef.MTOOL_CODE, false));
        this.addColumn(new Column("io_type", BsColumnDescDef.IO_TYPE, false));
        this.addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE, false));
        this.addColumn(new Column("qty", BsColumnDescDef.QTY, false));
        this.addColumn(new Column("src_trx_code", EamColumnDescDef.SRC_TRX_CODE));
        this.addColumn(new Column("src_trx_seq", EamColumnDescDef.SRC_TRX_SEQ));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // As in the device transaction table, partitioning is set on trx_date with a MONTH cycle
        // type and a cycle value of 12; this column code must match the trx_date column added
        // above.
        this.setPartitionColumnCode("trx_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(12);

        this.addIndex(new Index("pk_eam_mmd_trans", IndexType.PRIMARY_KEY, new String[]{"trx_code", "seq", "org_code"}));
        this.addIndex(new Index("ix_eam_mmd_trans_1", IndexType.NON_UNIQUE, new String[]{"mmd_code"}));
        this.addIndex(new Index("ix_eam_mmd_trans_2", IndexType.NON_UNIQUE, new String[]{"mtool_code"}));
    }
}
