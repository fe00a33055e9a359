/*
 * Defines smt_pos_nozzle, which records a nozzle code with suck and loss quantities against an
 * order and a pl/dev/sub/pos location. Rows are keyed by nz_id and have three single-column
 * non-unique indexes, on mo_code, dev_code and nozzle_code, so each of those can be filtered
 * alone. The table is partitioned on created_date by month with a cycle value of 6.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

import java.math.BigDecimal;

/**
 * 设备吸嘴表
 */
@DbMetaData
public class SmtPosNozzleTable extends Table {

    public SmtPosNozzleTable() {
        super("smt_pos_nozzle", "设备吸嘴信息表");
        this.setSystemCode("smt");
        // Every column but remark is built with false, and only the two quantity columns also get
        // a default.
        this.addColumn(new Column("nz_id", SmtColumnDescDef.NZ_ID, false));
        this.addColumn(new Column("org_code", SmtColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", SmtColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("pl_code", SmtColumnDescDef.PL_CODE, false));
        this.addColumn(new Column("dev_code", SmtColumnDescDef.DEV_CODE, false));
        this.addColumn(new Column("sub_code", SmtColumnDescDef.SUB_CODE, false));
        this.addColumn(new Column("pos_code", SmtColumnDescDef.POS_CODE, false));
        this.addColumn(new Column("nozzle_code", SmtColumnDescDef.NOZZLE_CODE, false));
        // Both quantities default to BigDecimal.ZERO, matching suck_qty and loss_qty in
        // smt_mo_muinfo and smt_resuck.
        this.addColumn(new Column("suck_qty", SmtColumnDescDef.SUCK_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("loss_qty", SmtColumnDescDef.LOSS_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // nz_id alone is the key, so the same mo_code, location and nozzle_code may repeat across
        // rows. Nothing here makes that combination unique.
        this.addIndex(new Index("pk_smt_pos_nozzle", IndexType.PRIMARY_KEY, new String[]{"nz_id"}));
        this.addIndex(new Index("ix_smt_pos_nozzle_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_smt_pos_nozzle_2", IndexType.NON_UNIQUE, new String[]{"dev_code"}));
        this.addIndex(new Index("ix_smt_pos_nozzle_3", IndexType.NON_UNIQUE, new String[]{"nozzle_code"}));

        // Uses the same monthly partitioning with cycle value 6 as smt_mo_muinfo and smt_queue.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);
    }
}
