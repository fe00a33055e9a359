/*
 * Declares the bs_log event table. Each row records an evt_code with its date and actor, plus the
 * LPN, material, quantities and references the event touched. The constructor adds columns, then
 * the partition settings, then the indexes. The primary key is bslog_inc alone, and non-unique
 * indexes cover the main lookup fields.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

@DbMetaData
public class BsLogTable extends Table {
    public BsLogTable() {
        super("bs_log", "物料日志表");
        this.setSystemCode("bs");
        this.addColumn(new Column("bslog_inc", BsColumnDescDef.BSLOG_INC, false));
        this.addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("evt_code",BsColumnDescDef.EVT_CODE, false));
        this.addColumn(new Column("evt_date", BsColumnDescDef.EVT_DATE, false));
        this.addColumn(new Column("evt_by", BsColumnDescDef.EVT_BY, false));
        this.addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID));
        this.addColumn(new Column("lpn",BsColumnDescDef.LPN));
        this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("lpn_qty", BsColumnDescDef.LPN_QTY));
        this.addColumn(new Column("lpn_qty_bf", BsColumnDescDef.LPN_QTY_BF));
        this.addColumn(new Column("ext_lpn", BsColumnDescDef.EXT_LPN));
        this.addColumn(new Column("mo_code",BsColumnDescDef.MO_CODE));
        this.addColumn(new Column("ref_trx_code",BsColumnDescDef.REF_TRX_CODE));
        this.addColumn(new Column("remark",BsColumnDescDef.REMARK));

        // Partitioning is driven by evt_date, using a monthly cycle type and a cycle value of 6.
        // These are the same cycle settings that bs_lpn_reg applies to created_date.
        this.setPartitionColumnCode("evt_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);

        this.addIndex(new Index("pk_bs_log", IndexType.PRIMARY_KEY, "bslog_inc"));
        // Each secondary index covers a single column, so a query filtering on two of them, such
        // as lpn together with mtrl_code, can use at most a single-column index.
        this.addIndex(new Index("ix_bs_log_1", IndexType.NON_UNIQUE, "evt_code"));
        this.addIndex(new Index("ix_bs_log_3", IndexType.NON_UNIQUE, "lpn"));
        this.addIndex(new Index("ix_bs_log_4", IndexType.NON_UNIQUE, "mtrl_code"));
        this.addIndex(new Index("ix_bs_log_5", IndexType.NON_UNIQUE, "mo_code"));
        this.addIndex(new Index("ix_bs_log_6", IndexType.NON_UNIQUE, "lpn_id"));
    }
}
