/*
 * Declares the schema for table mes_mo_wp_track under system code "smt". It is keyed by wpet_inc
 * like mes_mo_wp_et and repeats that table's org_code, mo_code, et_side, ld_inc, t_qty and et_flag
 * columns with the same defaults, plus a decimal track_qty. The table is partitioned monthly on
 * created_date with cycle value 6 and has an extra index on mo_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MesMoWpTrackTable extends  Table {
    public MesMoWpTrackTable() {
        // super(tableName, description);
        super("mes_mo_wp_track", "工单工序匹配表");
        this.setSystemCode("smt");

        // wpet_inc,org_code,mo_code,et_side,ld_inc
        // t_qty,et_flag,track_qty,remark
        this.addColumn(new Column("wpet_inc", MesColumnDescDef.WPET_INC, false));
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("et_side", MesColumnDescDef.ET_SIDE, false))
            .setDefValue(0);
        this.addColumn(new Column("ld_inc", MesColumnDescDef.LD_INC, false));
        this.addColumn(new Column("t_qty", MesColumnDescDef.T_QTY, false))
            .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("et_flag", MesColumnDescDef.ET_FLAG, false))
            .setDefValue(0);
        // track_qty defaults to BigDecimal.ZERO like t_qty, so both quantities start at decimal
        // zero.
        this.addColumn(new Column("track_qty", MesColumnDescDef.TRACK_QTY, false))
            .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // add index
        // unique
        this.addIndex(new Index("pk_mes_mo_wp_track", IndexType.PRIMARY_KEY,
            new String[] { "wpet_inc" }));
        // non unique
        this.addIndex(new Index("ix_mes_mo_wp_track_1", IndexType.NON_UNIQUE,
            new String[] { "mo_code" }));

        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);
    }
}
