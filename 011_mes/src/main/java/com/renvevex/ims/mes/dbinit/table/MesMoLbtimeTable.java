/*
 * Declares the mes_mo_lbtime table to the dbinit framework. The @DbMetaData class extends Table,
 * and its constructor does all the work. It passes the physical name and description to the base
 * class, then registers columns, partition settings and indexes on that base in turn. Each index
 * names its columns by the same string codes used in the addColumn calls above it.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 标签工序时间控制表。
 */
@DbMetaData
public class MesMoLbtimeTable extends Table {

    public MesMoLbtimeTable() {
        super("mes_mo_lbtime", "标签工序时间控制表");
        this.setSystemCode("mes");

        // lbtime_id alone is the primary key below, so each row needs its own lbtime_id value.
        this.addColumn(new Column("lbtime_id", MesColumnDescDef.LBTIME_ID, false));

        // Unlike the sibling tables, org_code here takes its description from BsColumnDescDef
        // rather than MesColumnDescDef.
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));

        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));

        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));

        this.addColumn(new Column("pre_mo_tpwp_id", MesColumnDescDef.PRE_MO_TPWP_ID, false));

        this.addColumn(new Column("pre_lbwp_id", MesColumnDescDef.PRE_LBWP_ID, false));

        this.addColumn(new Column("pre_wp_pbdate", MesColumnDescDef.PRE_WP_PBDATE, false));

        this.addColumn(new Column("pre_wp_pedate", MesColumnDescDef.PRE_WP_PEDATE, false));

        // The ctrl_ columns from here on mirror the pre_ group above, but only ctrl_mo_tpwp_id
        // passes false. The rest use the two-argument constructor.
        this.addColumn(new Column("ctrl_mo_code", MesColumnDescDef.CTRL_MO_CODE));

        this.addColumn(new Column("ctrl_mo_tpwp_id", MesColumnDescDef.CTRL_MO_TPWP_ID, false));

        this.addColumn(new Column("ctrl_wp_code", MesColumnDescDef.CTRL_WP_CODE));

        this.addColumn(new Column("ctrl_wp_pbdate", MesColumnDescDef.CTRL_WP_PBDATE));

        this.addColumn(new Column("ctrl_wp_pedate", MesColumnDescDef.CTRL_WP_PEDATE));

        // addColumn returns the column it added, so this default of 0 is set on the ctrl_wp_rs
        // column itself.
        this.addColumn(new Column("ctrl_wp_rs", MesColumnDescDef.CTRL_WP_RS)).setDefValue(0);

        this.addColumn(new Column("ctrl_lbwp_id", MesColumnDescDef.CTRL_LBWP_ID));

        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // The partition key created_date is not one of the columns added in this constructor.
        // MONTH with a cycle value of 3 matches every sibling table except mes_mo_lbwp_rp, which
        // uses 6.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(3);

        this.addIndex(new Index("pk_mes_mo_lbtime", IndexType.PRIMARY_KEY, "lbtime_id"));
        this.addIndex(new Index("ix_mes_mo_lbtime_1", IndexType.NON_UNIQUE, "mo_code"));
        this.addIndex(new Index("ix_mes_mo_lbtime_2", IndexType.NON_UNIQUE, "lb_code"));
        this.addIndex(new Index("ix_mes_mo_lbtime_3", IndexType.NON_UNIQUE, "ctrl_mo_code"));
    }
}
