/*
 * Declares the mes_mo_lbwp_acclb table for the mes system by filling the Table base in its
 * constructor. It adds columns first, then monthly partitioning on created_date, then indexes that
 * refer back to the column codes by name. Rows are keyed by lbwp_id plus seq, so one lbwp_id can
 * own many rows told apart by seq.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 标签流转附属标签表
 */
@DbMetaData
public class MesMoLbwpAcclbTable extends Table {

    public MesMoLbwpAcclbTable() {
        super("mes_mo_lbwp_acclb", "标签流转附属标签表");
        this.setSystemCode("mes");

        // lbwp_id and seq together form the primary key, so inserting a repeated pair breaks that
        // key.
        this.addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID, false));

        this.addColumn(new Column("seq", MesColumnDescDef.SEQ, false));

        this.addColumn(new Column("mo_acclb_id", MesColumnDescDef.MO_ACCLB_ID, false));

        this.addColumn(new Column("bs_mo_lb_stdacc_id", MesColumnDescDef.BS_MO_LB_STDACC_ID, false));

        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));

        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));

        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));

        this.addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID, false));

        this.addColumn(new Column("acclb_code", MesColumnDescDef.ACCLB_CODE, false));

        this.addColumn(new Column("mtrl_code", MesColumnDescDef.MTRL_CODE));

        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // These three columns are the only ones in this table given setStore(false), applied
        // through the column that addColumn returns.
        this.addColumn(new Column("mes_mo_lbwp", MesColumnDescDef.MES_MO_LBWP, false)).setStore(false);

        this.addColumn(new Column("mes_mtld_date", MesColumnDescDef.MES_MTLD_DATE, false)).setStore(false);

        this.addColumn(new Column("mes_mtud_date", MesColumnDescDef.MES_MTUD_DATE, false)).setStore(false);

        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(3);

        // The composite key lists lbwp_id before seq, matching the column order above.
        this.addIndex(new Index("pk_mes_mo_lbwp_acclb", IndexType.PRIMARY_KEY, "lbwp_id", "seq"));
        this.addIndex(new Index("ix_mes_mo_lbwp_acclb_1", IndexType.NON_UNIQUE, "acclb_code"));
        // This composite index leads with mo_code, so lookups on mo_code alone, or on mo_code with
        // org_code, can use it. Lookups on org_code alone cannot.
        this.addIndex(new Index("ix_mes_mo_lbwp_acclb_2", IndexType.NON_UNIQUE, "mo_code", "org_code"));
        this.addIndex(new Index("ix_mes_mo_lbwp_acclb_3", IndexType.NON_UNIQUE, "bs_mo_lb_stdacc_id"));
        this.addIndex(new Index("ix_mes_mo_lbwp_acclb_4", IndexType.NON_UNIQUE, "mo_acclb_id"));
        this.addIndex(new Index("ix_mes_mo_lbwp_acclb_5", IndexType.NON_UNIQUE, "lb_code"));
    }
}
